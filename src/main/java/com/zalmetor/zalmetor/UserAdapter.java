/*
 * Binds a list of User objects to user cards in a RecyclerView. Each card shows the user's name, a
 * pluralized followers and contributions line, the profile picture, a nested horizontal list of
 * the user's contents, and a follow button. Every bind wires two click handlers. The button sends
 * a follow or unfollow request for the logged-in user and, on success, flips that user's follower
 * flag in the shared list and updates the card in place. The card opens ProfileActivity. The
 * constructor's context is cast to Activity on a card click, so it must be one.
 */
package com.zalmetor.zalmetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {

    /**
     * The list is held by reference, not copied, and follow clicks change its User objects in
     * place, so the caller's list sees the new follower flags.
     */
    private ArrayList<User> datas;
    public Context mContext;

    public Typeface latoRegular, latoSemiBold;

    public UserAdapter(Context context, ArrayList<User> set) {
        mContext = context;
        datas = set;

        // Both typefaces are built once per adapter and reused on every bind instead of being read
        // from assets for each card.
        latoRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Regular.ttf");
        latoSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Semibold.ttf");
    }

    @Override
    public UserAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.discover_user_card, parent, false);

        return new ViewHolder(v, mContext);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.userName.setText(datas.get(position).getFullName());
        holder.userName.setTypeface(latoSemiBold);

        Log.d("INTERNATIONNAL", datas.get(position).getNbFollowers() + "/" + datas.get(position).getContribution());
        // Each count is passed twice to getQuantityString: first to choose the plural form, then
        // as the format argument that fills in the number. The two parts are joined with a bullet.
        holder.message.setText(mContext.getResources().getQuantityString(R.plurals.zalmetor_profile_followers, Integer.valueOf(datas.get(position).getNbFollowers()), Integer.valueOf(datas.get(position).getNbFollowers()))
                + " \u2022 " +
                mContext.getResources().getQuantityString(R.plurals.zalmetor_profile_contributions, Integer.valueOf(datas.get(position).getContribution()), Integer.valueOf(datas.get(position).getContribution())));

        holder.message.setTypeface(latoRegular);


        // A new horizontal layout manager and ContentAdapter are built on every bind, so a
        // recycled card always gets the nested list of the user now bound to it.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        holder.videoRecycler.setLayoutManager(layoutManager);
        holder.videoAdapter = new ContentAdapter(mContext, datas.get(position).getContents());
        holder.videoRecycler.setAdapter(holder.videoAdapter);


        //profile picture; without one, a recycled card's picture is cleared
        if (datas.get(position).getPictureUrl(mContext).length() > 1) {
            Picasso.with(mContext)
                    .load(datas.get(position).getPictureUrl(mContext))
                    .into(holder.picture);
        } else {
            // Cancelling stops a load started by an earlier bind of this recycled view from
            // finishing later and overwriting the grey placeholder.
            Picasso.with(mContext).cancelRequest(holder.picture);
            holder.picture.setImageResource(R.color.ash_grey);
        }


        // The thumb gets a background but is then hidden below, so it never shows on these cards.
        holder.thumb.setBackground(ContextCompat.getDrawable(mContext, R.drawable.follow));

        // The button image reflects the follower flag stored in the list, so a recycled card shows
        // the state of the user now bound to it.
        if (datas.get(position).isFollower()) {
            holder.addButton.setBackgroundResource(R.drawable.following);
        } else {
            holder.addButton.setBackgroundResource(R.drawable.follow);
        }

        holder.thumb.setVisibility(View.GONE);
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JsonObject json = new JsonObject();
                User currentUser = new User(mContext);
                json.addProperty("followed_user_id", datas.get(position).get_id());
                // POST follows the user. The flag check below switches to DELETE when the user is
                // already followed, so each click toggles the current state.
                String httpMethod = "POST";

                if (datas.get(position).isFollower()) {
                    httpMethod = "DELETE"; //unfollow
                }

                // The URL names the logged-in user's follow collection, and the JSON body carries
                // the id of the user being followed or unfollowed.
                Ion.with(mContext)
                        .load(httpMethod, mContext.getString(R.string.host) + "/v1/users/" + currentUser.get_id() + "/follow")
                        .setHeader(CustomApplication.header(currentUser))
                        .setJsonObjectBody(json)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                Log.d("DEBUG", String.valueOf(result));
                                // The follow state changes only when the response explicitly
                                // reports success as true. A failed request or a false flag leaves
                                // both the list and the card unchanged.
                                if (result != null && result.has("success") && result.get("success").getAsBoolean()) {

                                    // Flipping the flag in the list makes the next click pick the
                                    // opposite HTTP method and keeps later binds consistent.
                                    datas.get(position).setFollower(!datas.get(position).isFollower());

                                    if (datas.get(position).isFollower()) {
                                        holder.addButton.setBackground(ContextCompat.getDrawable(mContext, R.drawable.following));

                                        if (holder.message.getText().toString().contains("followers")) {
                                            // The first space-separated word of the text is read
                                            // as the count, and the whole line is replaced. For
                                            // example, "12 followers • 3 contributions" becomes
                                            // "13 followers", and the contributions part is
                                            // dropped until the next bind.
                                            holder.message.setText(String.valueOf(Integer.valueOf(holder.message.getText().toString().split(" ")[0]) + 1) + " followers");
                                        }
                                    } else {
                                        holder.addButton.setBackground(ContextCompat.getDrawable(mContext, R.drawable.follow));

                                        if (holder.message.getText().toString().contains("followers")) {
                                            holder.message.setText(String.valueOf(Integer.valueOf(holder.message.getText().toString().split(" ")[0]) - 1) + " followers");
                                        }
                                    }

                                    // The exact class is compared, so a subclass of
                                    // NotificationActivity is not refreshed.
                                    if (mContext.getClass().equals(NotificationActivity.class)) {
                                        ((NotificationActivity) mContext).update();
                                    }
                                }
                            }
                        });


            }
        });

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the user's id is sent. The profile screen gets everything else itself from
                // that id.
                Intent intent = new Intent(mContext, ProfileActivity.class);
                intent.putExtra("id", datas.get(position).get_id());
                ((Activity) mContext).startActivity(intent);
                ((Activity) mContext).overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
            }
        });

    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {

    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {


        public final ImageView picture;
        public final TextView userName;
        public final TextView message;

        private final CardView card;
        private final ImageView thumb;
        private final ImageView addButton;

        private final RecyclerView videoRecycler;

        public ContentAdapter videoAdapter;

        public ViewHolder(View v, Context context) {
            super(v);
            picture = (ImageView) v.findViewById(R.id.profile_picture);
            userName = (TextView) v.findViewById(R.id.user_notifying);
            message = (TextView) v.findViewById(R.id.action_notification);
            card = (CardView) v.findViewById(R.id.card_view);
            thumb = (ImageView) v.findViewById(R.id.notification_thumb);
            addButton = (ImageView) v.findViewById(R.id.add_user);
            videoRecycler = (RecyclerView) v.findViewById(R.id.video_recycler);


        }

    }


}
