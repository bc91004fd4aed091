package com.zalmetor.zalmetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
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

/**
 * Shows a video's comments in a RecyclerView and handles each comment's popup menu, which has
 * reply and delete actions.
 */
public class VideoDetailsCommentAdapter extends RecyclerView.Adapter<VideoDetailsCommentAdapter.ViewHolder> {

    ArrayList<Comment> datas;
    Context mContext;

    public Typeface latoLight, latoRegular;

    /**
     * The logged-in user is read once when the adapter is built, and that user's auth header is
     * sent with every delete request.
     */
    private User currentUser;
    private MixpanelAPI mixpanel;
    private Tracker mTracker;


    public VideoDetailsCommentAdapter(ArrayList<Comment> myDataset, Context context) {
        datas = myDataset;
        mContext = context;

        latoLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Light.ttf");
        latoRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Regular.ttf");

        currentUser = new User(mContext);

        String projectToken = mContext.getString(R.string.mix_panel_token);
        mixpanel = MixpanelAPI.getInstance(mContext, projectToken);
        // The context must be an Activity whose Application is CustomApplication, or this cast
        // fails while the adapter is being built.
        mTracker = ((CustomApplication) ((Activity)mContext).getApplication()).getDefaultTracker();
    }

    @Override
    public VideoDetailsCommentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.comment_card, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.authorFullname.setText(datas.get(position).getName());
        holder.comment.setText(datas.get(position).getComment());
        Log.d("debug_url", datas.get(position).getPicture_url());
        // A picture path starting with "/v1/" is relative to the app's host, so the host string is
        // put in front of it. Any other value is loaded exactly as stored.
        if (datas.get(position).getPicture_url().startsWith("/v1/")) {
            Picasso.with(mContext).load(mContext.getString(R.string.host) + datas.get(position).getPicture_url()).into(holder.authorProfilePicture);
        } else if (datas.get(position).getPicture_url().contains("facebook")) {
            Picasso.with(mContext).load(datas.get(position).getPicture_url()).into(holder.authorProfilePicture);
        } else {
            Picasso.with(mContext).load(datas.get(position).getPicture_url()).into(holder.authorProfilePicture);
        }


        holder.authorFullname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ProfileActivity.class);
                intent.putExtra("id", datas.get(position).getUserID());
                mContext.startActivity(intent);
            }
        });


        // The second menu item is shown only on comments written by the logged-in user, compared
        // by user id. Visibility is set on every bind because holders are reused across comments.
        if (datas.get(position).getUserID().equals(new User(mContext).get_id())) {
            holder.popup.getMenu().getItem(1).setVisible(true);
        } else {
            holder.popup.getMenu().getItem(1).setVisible(false);
        }

        // The listener is replaced on every bind so that it captures the position of the comment
        // now shown in this holder.
        holder.popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                Log.d("ITEM CLICKED", String.valueOf(item.getItemId()));

                switch (item.getItemId()) {
                    // Reply only works when the context is a VideoDetailsActivityV2. The cast
                    // fails in any other activity.
                    case R.id.reply_comment:
                        ((VideoDetailsActivityV2) mContext).reply(datas.get(position).getName());
                        break;


                    case R.id.delete_comment:
                        // The request carries the logged-in user's header. The comment id is taken
                        // from the position captured at bind time.
                        Ion.with(mContext)
                                .load("DELETE", mContext.getString(R.string.host) + "v1/comments/" + datas.get(position).getId())
                                .setHeader(CustomApplication.header(currentUser))
                                .asJsonObject()
                                .setCallback(new FutureCallback<JsonObject>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonObject result) {
                                        // A failed request gives no result and changes nothing;
                                        // only the presence of "success" is checked, not its value.
                                        if (result != null && result.has("success")) {

                                            // Analytics are sent before the comment is removed
                                            // locally. The screen_id is chosen by exact activity
                                            // class, and any other screen sends no screen_id.
                                            JSONObject props = new JSONObject();
                                            try {

                                                props.put("experience_id", datas.get(position).getId());
                                                if (mContext.getClass().equals(FeedActivity.class)) {
                                                    props.put("screen_id", "feed");
                                                } else if (mContext.getClass().equals(ProfileActivity.class)) {
                                                    props.put("screen_id", "profile");
                                                } else if (mContext.getClass().equals(DiscoveryActivity.class)) {
                                                    props.put("screen_id", "search");
                                                }
                                                props.put("video_display_format", "feed");
                                                // This value is the count after the removal that
                                                // follows. For example, 5 comments gives nb_comments
                                                // 4.
                                                props.put("nb_comments", datas.size() - 1);
                                                mixpanel.track("action_video_comment_deleted", props);


                                                mTracker.send(new HitBuilders.EventBuilder()
                                                        .setCategory("feed")
                                                        .setAction("action_video_comment_deleted")
                                                        .build());
                                            } catch (JSONException jsonException) {
                                                // A JSON error only skips analytics; the comment is
                                                // still removed below.
                                                jsonException.printStackTrace();
                                            }

                                            // The bind-time position is removed, and then the
                                            // whole list is redrawn, so every holder rebinds with
                                            // fresh positions.
                                            datas.remove(position);
                                            notifyDataSetChanged();

                                            // When hosted by VideoDetailsActivityV2, the activity
                                            // also rebuilds its own comment list.
                                            if (mContext.getClass().equals(VideoDetailsActivityV2.class)) {
                                                ((VideoDetailsActivityV2) mContext).initCommentsList();
                                            }
                                        }
                                    }
                                });


                        break;
                }
                // Returning false reports the menu click as not consumed by this listener.
                return false;
            }
        });

    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * The holder is an inner class, not a static one, so its constructor can apply the adapter's
     * typefaces once per holder instead of on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView authorFullname;
        public ImageView authorProfilePicture;
        public TextView comment;

        public PopupMenu popup;
        public ImageView more;

        public ViewHolder(View view) {
            super(view);

            authorFullname = (TextView) view.findViewById(R.id.comment_author_fullname);
            authorFullname.setTypeface(latoRegular);
            authorProfilePicture = (ImageView) view.findViewById(R.id.comment_author_profile_picture);
            comment = (TextView) view.findViewById(R.id.comment_comment);
            comment.setTypeface(latoLight);


            more = (ImageView) view.findViewById(R.id.more);
            // The popup is created and inflated once per holder and anchored on the more icon. The
            // bind step only toggles item visibility and swaps the click listener.
            popup = new PopupMenu(view.getContext(), more);


            popup.inflate(R.menu.comment_menu);

            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.d("debug", "item clicked");
                    popup.show();

                }
            });

        }


    }
}
