/*
 * Binds user notifications to cards showing the creator's name and picture, the message, and an
 * action that depends on the target's runtime class. An Experience target shows a thumbnail, and a
 * User target shows a follow/unfollow button. Taps on the creator's name or picture open the
 * creator's profile. Taps on the thumbnail or card open the target and record a view event. The
 * follow button sends POST or DELETE to the current user's follow endpoint. On success it flips
 * the notification's follower flag, swaps the drawable, records analytics, adjusts an "N
 * followers" message and asks NotificationActivity or ProfileActivity to refresh. The context must
 * be an Activity, because the constructor and the handlers cast it.
 */
package com.zalmetor.zalmetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUserAdapter extends RecyclerView.Adapter<NotificationUserAdapter.ViewHolder> {
    /**
     * Shared with the caller by reference. Every handler reads it again at the position captured
     * at bind time.
     */
    private ArrayList<Notification> datas;
    public Context mContext;
    public Typeface latoRegular;
    public Typeface latoSemiBold;
    /**
     * Keyed by the token string resource, and used for both follow and view events.
     */
    private MixpanelAPI mixpanel;
    private Tracker mTracker;

    public NotificationUserAdapter(Context context, ArrayList<Notification> set) {
        mContext = context;
        datas = set;
        latoRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Regular.ttf");
        latoSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Semibold.ttf");
        mixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.mix_panel_token));
        // The cast requires an Activity context whose application is CustomApplication, or
        // construction fails with ClassCastException.
        mTracker = ((CustomApplication) ((Activity) mContext).getApplication()).getDefaultTracker();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_user_card, parent, false);
        return new ViewHolder(v, mContext);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
    }

    /**
     * Opens the creator's profile by passing the creator id as the "id" extra, with the slide-in
     * transition. It relies on a non-null creator, and it is only wired up in the branch where one
     * exists.
     */
    private void redirectToCreator(int position) {
        Intent i = new Intent(mContext, ProfileActivity.class);
        i.putExtra("id", datas.get(position).getCreator().get_id());
        ((Activity) mContext).startActivity(i);
        ((Activity)mContext).overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.userName.setTypeface(latoSemiBold);
        holder.message.setText(datas.get(position).getMessage());
        holder.message.setTypeface(latoRegular);
        if (datas.get(position).getCreator() != null) {
            holder.userName.setText(datas.get(position).getCreator().getFullName());
            // The picture is only loaded for a non-empty URL. Otherwise the recycled view's picture
            // is cleared.
            if (datas.get(position).getCreator().getPictureUrl(mContext) != null && !datas.get(position).getCreator().getPictureUrl(mContext).isEmpty()) {
                Picasso.with(mContext).load(datas.get(position).getCreator().getPictureUrl(mContext)).into(holder.picture);
            } else {
                // The pending load is cancelled first so that a slower request from an earlier
                // binding cannot land after the grey fill.
                Picasso.with(mContext).cancelRequest(holder.picture);
                holder.picture.setImageResource(R.color.ash_grey);
            }
            holder.picture.setVisibility(View.VISIBLE);
            holder.userName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NotificationUserAdapter.this.redirectToCreator(position);

                }
            });
            holder.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NotificationUserAdapter.this.redirectToCreator(position);

                }
            });
        } else {
            holder.userName.setText("");
            // INVISIBLE rather than GONE keeps the picture's space, so the name and message stay
            // in the same place.
            holder.picture.setVisibility(View.INVISIBLE);
        }
        if (datas.get(position).getTarget() != null) {
            // The class is compared exactly, so a subclass of Experience or User matches neither
            // branch, and the button and thumb visibilities are then left as they were.
            if (datas.get(position).getTarget().getClass().equals(Experience.class)) {
                Picasso.with(mContext).load(((Experience) datas.get(position).getTarget()).getThumbnail()).into(holder.thumb);
                holder.addButton.setVisibility(View.GONE);
                holder.thumb.setVisibility(View.VISIBLE);
            } else if (datas.get(position).getTarget().getClass().equals(User.class)) {
                holder.addButton.setVisibility(View.VISIBLE);
                // The drawable reflects the stored flag. True shows the following state, and false
                // shows the follow state.
                if (datas.get(position).isFollower()) {
                    holder.addButton.setBackgroundResource(R.drawable.following);
                } else {
                    holder.addButton.setBackgroundResource(R.drawable.follow);

                }
                holder.thumb.setVisibility(View.GONE);
                // When the target is the signed-in user, the button is hidden so the user cannot
                // follow themselves. The current user is read fresh on each bind.
                if (((User) datas.get(position).getTarget()).get_id().equals(new User(mContext).get_id())) {
                    holder.addButton.setVisibility(View.GONE);
                } else {
                    holder.addButton.setVisibility(View.VISIBLE);
                }
            }

        } else {
            // A recycled row keeps neither the button nor the thumb of an earlier target.
            holder.addButton.setVisibility(View.GONE);
            holder.thumb.setVisibility(View.GONE);
        }
        // The listener is attached whatever the target type is. A tap on an Experience target or
        // on no target would fail the cast to User, but the button is GONE in those cases.
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsonObject json = new JsonObject();
                final User currentUser = new User(mContext);
                json.addProperty("followed_user_id", ((User) datas.get(position).getTarget()).get_id());
                // The verb comes from the stored flag. A notification whose isFollower() is true
                // sends DELETE to unfollow, otherwise POST to follow.
                String http = "POST";
                if (datas.get(position).isFollower()) {
                    http = "DELETE";
                }
                // The URL is host + "/v1/users/<current user id>/follow", with the target id in
                // the JSON body.
                Ion.with(mContext)
                        .load(http, mContext.getString(R.string.host) + "/v1/users/" + currentUser.get_id() + "/follow")
                        .setHeader(CustomApplication.header(currentUser))
                        .setJsonObjectBody(json)
                        .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // On a failed request the flag and the button are left untouched.
                        if (result == null) {
                            return;
                        }
                        Log.d("DEBUG", result.toString());
                        if (result.get("success").getAsBoolean()) {
                            // The flag flips only after the server confirms, so the next tap picks
                            // the opposite verb.
                            datas.get(position).setFollower(!datas.get(position).isFollower());
                            if (datas.get(position).isFollower()) {
                                holder.addButton.setBackground(ContextCompat.getDrawable(mContext, R.drawable.following));

                                JSONObject props = new JSONObject();
                                try {
                                    props.put("followed_id", ((User) datas.get(position).getTarget()).get_id());
                                    // The screen_id comes from the exact host activity class. Any
                                    // other host sends the event without a screen_id.
                                    if (mContext.getClass().equals(ProfileActivity.class)){

                                        props.put("screen_id", "user_profile");
                                    }
                                    else if (mContext.getClass().equals(NotificationActivity.class)){

                                        props.put("screen_id", "notification");
                                    }
                                    else if (mContext.getClass().equals(VideoDetailsActivityV2.class)){
                                        props.put("screen_id", "feed");
                                    }
                                    // The count sent is the target's stored count plus one, as a
                                    // string. For example, "41" becomes "42".
                                    props.put("nb_followers",String.valueOf(Integer.valueOf(((User) datas.get(position).getTarget()).getNbFollowers()) + 1));

                                    mixpanel.track("action_user_follow", props);

                                    // Analytics
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setAction("action_user_follow")
                                            .build());
                                } catch (JSONException ee) {
                                    ee.printStackTrace();
                                }
                                // Only text holding "followers" is changed. The leading number is
                                // parsed and incremented, so "12 followers" splits to "12" and
                                // becomes "13 followers".
                                if (holder.message.getText().toString().contains("followers")) {
                                    holder.message.setText(String.valueOf(Integer.valueOf(holder.message.getText().toString().split(" ")[0]) + 1) + " followers");
                                }

                            } else {
                                holder.addButton.setBackground(ContextCompat.getDrawable(mContext, R.drawable.follow));
                                JSONObject props = new JSONObject();
                                try {
                                    props.put("followed_id", ((User) datas.get(position).getTarget()).get_id());
                                    if (mContext.getClass().equals(ProfileActivity.class)){
                                        props.put("screen_id", "user_profile");
                                    }
                                    else if (mContext.getClass().equals(NotificationActivity.class)){
                                        props.put("screen_id", "notification");
                                    }
                                    else if (mContext.getClass().equals(VideoDetailsActivityV2.class)){
                                        props.put("screen_id", "feed");
                                    }
                                    // The count sent is the stored count minus one. For example,
                                    // "41" becomes "40".
                                    props.put("nb_followers",String.valueOf(Integer.valueOf(((User) datas.get(position).getTarget()).getNbFollowers()) - 1));
                                    mixpanel.track("action_user_unfollow", props);

                                    // Analytics
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setAction("action_user_unfollow")
                                            .build());
                                } catch (JSONException ee) {
                                    ee.printStackTrace();
                                }
                                if (holder.message.getText().toString().contains("followers")) {
                                    // The leading number is decremented, so "12 followers" becomes
                                    // "11 followers".
                                    holder.message.setText(String.valueOf(Integer.valueOf(holder.message.getText().toString().split(" ")[0]) - 1) + " followers");
                                }

                            }
                            // Only these two host classes are asked to refresh. In other
                            // activities the change stays local to this row.
                            if (mContext.getClass().equals(NotificationActivity.class)) {
                                ((NotificationActivity) mContext).update();
                            } else if (mContext.getClass().equals(ProfileActivity.class)) {
                                ((ProfileActivity) mContext).updateSubscribersAndSubscription();
                            }
                        }
                    }
                });
            }
        });
        // The cast to Experience assumes that target, and the thumb is only made visible for
        // Experience targets. The event is logged after navigation has started, and any exception
        // while building it is caught and printed.
        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, VideoDetailsActivityV2.class);
                i.putExtra("experience", ((Experience) datas.get(position).getTarget()));
                i.putExtra("frame", 0);
                // Carries Class.toString(), such as "class
                // com.zalmetor.zalmetor.NotificationActivity", not the bare class name.
                i.putExtra("calling", mContext.getClass().toString());
                ((Activity) mContext).startActivity(i);
                ((Activity) mContext).overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
                JSONObject props = new JSONObject();
                try {
                    props.put("notification_id", datas.get(position).get_id());
                    // Any target that is not exactly an Experience is logged as a User.
                    if (datas.get(position).getTarget().getClass().equals(Experience.class)) {
                        props.put("target_type", "Experience");
                        props.put("target_id", ((Experience) datas.get(position).getTarget()).getId());
                    }
                    else {
                        props.put("target_type", "User");
                        props.put("target_id", ((User) datas.get(position).getTarget()).get_id());
                    }
                    mixpanel.track("action_notification_view", props);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notifications without a creator or without a target ignore card taps altogether.
                if (datas.get(position).getCreator() != null && datas.get(position).getTarget() != null) {
                    // A User target opens its profile. An Experience target opens video details
                    // without the "frame" and "calling" extras that the thumb tap sends. Any other
                    // class opens nothing.
                    if (datas.get(position).getTarget().getClass().equals(User.class)) {
                        Intent i = new Intent(mContext, ProfileActivity.class);
                        i.putExtra("id", ((User) datas.get(position).getTarget()).get_id());
                        ((Activity) mContext).startActivity(i);
                        ((Activity)mContext).overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);

                    } else if (datas.get(position).getTarget().getClass().equals(Experience.class)) {
                        Intent i = new Intent(mContext, VideoDetailsActivityV2.class);
                        i.putExtra("experience", (Experience) datas.get(position).getTarget());
                        ((Activity) mContext).startActivity(i);
                        ((Activity)mContext).overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);

                    }
                    // The view event is recorded for every card tap that passed the null checks,
                    // even when no screen was opened. A cast failure in the else branch is caught
                    // below.
                    JSONObject props = new JSONObject();
                    try {
                        props.put("notification_id", datas.get(position).get_id());
                        if (datas.get(position).getTarget().getClass().equals(Experience.class)) {
                            props.put("target_type", "Experience");
                            props.put("target_id", ((Experience) datas.get(position).getTarget()).getId());
                        }
                        else {
                            props.put("target_type", "User");
                            props.put("target_id", ((User) datas.get(position).getTarget()).get_id());
                        }
                        mixpanel.track("action_notification_view", props);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Caches the card's child views once per inflation. The picture, name and message are public,
     * while the card, thumb and button stay private to this adapter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView picture;
        public final TextView userName;
        public final TextView message;
        private final CardView card;
        private final ImageView thumb;
        private final ImageView addButton;

        public ViewHolder(View v, Context context) {
            super(v);
            picture = (ImageView) v.findViewById(R.id.profile_picture);
            userName = (TextView) v.findViewById(R.id.user_notifying);
            message = (TextView) v.findViewById(R.id.action_notification);
            card = (CardView) v.findViewById(R.id.card_view);
            thumb = (ImageView) v.findViewById(R.id.notification_thumb);
            addButton = (ImageView) v.findViewById(R.id.add_user);
        }


    }
}
