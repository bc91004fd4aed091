/*
 * Binds a list of Experience records to video cards in a RecyclerView, each card holding its own
 * DemoPlayer that draws into a TextureView. Attached holders are registered by adapter position,
 * and the scroll hooks setScrolled and setScrolledFromDiscovery read that map to move
 * currentPlaying one card forward or back, starting the incoming card and pausing the outgoing
 * one. Plays, stops, likes, shares and downloads are sent to both Mixpanel and Google Analytics
 * with a screen id taken from the host activity's class. Card buttons toggle bookmarks and
 * reshares through Ion requests and open edit, profile, tag and detail screens.
 */
package com.zalmetor.zalmetor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import co.tallatia.soltag.TagContainerLayout;
import co.tallatia.soltag.TagView;

import com.zalmetor.zalmetor.player.DemoPlayer;
import com.zalmetor.zalmetor.player.EventLogger;
import com.zalmetor.zalmetor.player.HlsRendererBuilder;
import com.google.android.exoplayer.util.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host Context is used both as a Context and as an Activity: it starts activities, requests
 * permissions and is compared by class to pick the analytics screen id, so the adapter must be
 * created from an Activity.
 */
public class FeedCardAdapter extends RecyclerView.Adapter<FeedCardAdapter.ViewHolder> {
    /**
     * The constructor keeps the caller's list object itself, so indexes here are adapter
     * positions, and any change the caller makes to the list needs a matching notify call before a
     * card is rebound.
     */
    public ArrayList<Experience> mDataset;
    public int scrolled;
    public Context mContext;
    public boolean way;
    /**
     * Compared by id against each experience's author in onBindViewHolder to decide the owner
     * controls, and used for the request headers and the bookmarks URL.
     */
    public User currentUser;
    /**
     * Each event tracked in this class goes both to this client and to mTracker, with the same
     * action name.
     */
    private MixpanelAPI mixpanel;
    private Tracker mTracker;
    /**
     * Set through setFullScreen; loadVideoDetailsActivity passes it to the detail screen and uses
     * it to choose between startActivity and startActivityForResult.
     */
    private boolean fullScreen = false;

    /**
     * Loaded once in the constructor and applied by each ViewHolder, which as an inner class reads
     * them from the enclosing adapter.
     */
    public Typeface latoLight;
    public Typeface latoRegular;
    public Typeface latoSemiBold;
    /**
     * Holders keyed by adapter position, written in onViewAttachedToWindow and removed in
     * onViewDetachedFromWindow. A lookup returns null for a position that is not attached, which
     * is why every scroll step checks for null first.
     */
    public HashMap<Integer, ViewHolder> viewHolderArrayList;
    private int surfaceviewSize;
    private int whenToPlaynext;
    /**
     * Position that takes over on a forward scroll, kept at currentPlaying + 1 after each move; it
     * is not capped at the list size, and a position past the end just finds no holder in the map.
     */
    public int whatToPlayNext;
    private int whenToPlayPrev;
    /**
     * Position that takes over on a backward scroll, kept at currentPlaying - 1 but clamped to 0
     * at the end of both scroll hooks, so at the top of the list it equals currentPlaying.
     */
    public int whatToPlayPrev;
    /**
     * Position of the card treated as playing. It starts at 0, moves by one per scroll hook call
     * that crosses a threshold, and is clamped so it does not drop below 0; binding or attaching
     * the holder at this position starts its player.
     */
    public int currentPlaying;

    /**
     * Fonts are read from the app's assets once per adapter; the counters start with card 0
     * playing and card 1 next.
     */
    public FeedCardAdapter(ArrayList<Experience> myDataset, Context context, User user) {
        mDataset = myDataset;
        mContext = context;
        currentUser = user;
        latoLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Light.ttf");
        latoRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Regular.ttf");
        latoSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Semibold.ttf");
        scrolled = 0;
        viewHolderArrayList = new HashMap<>();
        whenToPlaynext = 0;
        whenToPlayPrev = 0;
        whatToPlayNext = 1 ;
        whatToPlayPrev = 0;
        currentPlaying = 0;
        // MixpanelAPI.getInstance returns the library's instance for this token, which is looked
        // up from the string resources.
        mixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.mix_panel_token));
        // Casts the Context to Activity and its Application to CustomApplication, so a
        // non-Activity context or a different Application class fails here with a
        // ClassCastException.
        mTracker = ((CustomApplication) ((Activity) mContext).getApplication()).getDefaultTracker();


    }


    /**
     * Forward: if the current card's parent top is above its own parent's top by more than half
     * the video height, the next card is set to play, the current one paused, and currentPlaying
     * goes up by one. Example: video height 600 and parent top -350 give 350 > 300, so card 2
     * hands over to 3. Backward: if the parent top is greater than the previous card's height, the
     * mirror steps run and currentPlaying goes down by one. Each call moves at most one step,
     * however far the list has scrolled since the last call.
     */
    public void setScrolled(boolean way){
        // When the current position has no attached holder nothing moves; only the prev clamp and
        // the flag assignment at the end still run.
        if(viewHolderArrayList.get(currentPlaying) != null){
            if(-((View) viewHolderArrayList.get(currentPlaying).cardView.getParent()).getTop() > viewHolderArrayList.get(currentPlaying).videoView.getHeight()/2) {
                // The next card is started only if it is attached and already has a player;
                // otherwise currentPlaying still advances below, and the player is started when a
                // holder is later bound or attached at that position.
                if(viewHolderArrayList.get(whatToPlayNext) != null) {
                    if (viewHolderArrayList.get(whatToPlayNext).player != null) {
                        viewHolderArrayList.get(whatToPlayNext).player.setPlayWhenReady(true);
                        JSONObject props = new JSONObject();
                        try {
                            // The experience id is read at the holder's own adapter position
                            // rather than at whatToPlayNext, so the event names the card that
                            // holder shows even if the two differ.
                            props.put("experience_id", mDataset.get(viewHolderArrayList.get(whatToPlayNext).getAdapterPosition()).getId());
                            props.put("feed_position", viewHolderArrayList.get(whatToPlayNext).getAdapterPosition());
                            // The category stays empty and screen_id is left out when the host is
                            // none of the three activity classes; the exact class comparison also
                            // means a subclass of one of them does not match.
                            String category = new String();

                            if (mContext.getClass().equals(FeedActivity.class)) {
                                category = "feed";
                                props.put("screen_id", "feed");
                            } else if (mContext.getClass().equals(ProfileActivity.class)) {
                                category = "profile";
                                props.put("screen_id", "profile");
                            } else if (mContext.getClass().equals(DiscoveryActivity.class)) {
                                category = "search";
                                props.put("screen_id", "search");
                            }
                            // Any exception while building or sending the event is printed and
                            // swallowed, so a tracking failure does not stop the hand-over below.
                            mixpanel.track("action_video_play", props);
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(category)
                                    .setAction("action_video_play")
                                    .build());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                // The outgoing card is paused, not released, so its player object is kept and can
                // resume if the user scrolls back; release happens only when the view detaches.
                if(viewHolderArrayList.get(currentPlaying).player != null) {
                    viewHolderArrayList.get(currentPlaying).player.getPlayerControl().pause();
                    JSONObject props = new JSONObject();
                    try {
                        props.put("experience_id",mDataset.get(viewHolderArrayList.get(currentPlaying).getAdapterPosition()).getId());
                        props.put("feed_position", viewHolderArrayList.get(currentPlaying).getAdapterPosition());
                        String category = new String();

                        if(mContext.getClass().equals(FeedActivity.class)){
                            category = "feed";
                            props.put("screen_id", "feed");
                        }
                        else if(mContext.getClass().equals(ProfileActivity.class)){
                            category = "profile";
                            props.put("screen_id", "profile");
                        }
                        else if(mContext.getClass().equals(DiscoveryActivity.class)){
                            category = "search";
                            props.put("screen_id", "search");
                        }
                        // Position and duration are reported in whole seconds by integer division:
                        // 12,345 ms becomes 12.
                        props.put("time_played", viewHolderArrayList.get(currentPlaying).player.getCurrentPosition() / 1000);
                        // video_duration is left out of the event when the player reports -1.
                        if(viewHolderArrayList.get(currentPlaying).player.getDuration() != -1)
                            props.put("video_duration", viewHolderArrayList.get(currentPlaying).player.getDuration() / 1000);
                        // The stop event is sent only if playback had advanced past 0 ms, so a
                        // card that was paused before it ever played reports nothing.
                        if (viewHolderArrayList.get(currentPlaying).player.getCurrentPosition() > 0) {
                            mixpanel.track("action_video_stop", props);
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(category)
                                    .setAction("action_video_stop")
                                    .build());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The counters move even if the next card had no holder or no player. Example:
                // from 3 this gives current 4, prev 3, next 5.
                currentPlaying ++;
                whatToPlayPrev = currentPlaying-1;
                whatToPlayNext = currentPlaying+1;
            }
            else if (viewHolderArrayList.get(whatToPlayPrev) != null && ((View) viewHolderArrayList.get(currentPlaying).cardView.getParent()).getTop() > viewHolderArrayList.get(whatToPlayPrev).cardView.getHeight()){
                // The previous card is started only if its holder already has a player.
                if(viewHolderArrayList.get(whatToPlayPrev).player != null) {
                    viewHolderArrayList.get(whatToPlayPrev).player.setPlayWhenReady(true);
                    JSONObject props = new JSONObject();
                    try {
                        props.put("experience_id",mDataset.get(viewHolderArrayList.get(whatToPlayPrev).getAdapterPosition()).getId());
                        props.put("feed_position", viewHolderArrayList.get(whatToPlayPrev).getAdapterPosition());
                        String category = new String();

                        if(mContext.getClass().equals(FeedActivity.class)){
                            category = "feed";
                            props.put("screen_id", "feed");
                        }
                        else if(mContext.getClass().equals(ProfileActivity.class)){
                            category = "profile";
                            props.put("screen_id", "profile");
                        }
                        else if(mContext.getClass().equals(DiscoveryActivity.class)){
                            category = "search";
                            props.put("screen_id", "search");
                        }
                        mixpanel.track("action_video_play", props);
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(category)
                                .setAction("action_video_play")
                                .build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(viewHolderArrayList.get(currentPlaying).player != null) {
                    viewHolderArrayList.get(currentPlaying).player.getPlayerControl().pause();
                    JSONObject props = new JSONObject();
                    try {
                        // The stop event for the outgoing card is built only for 0 <
                        // currentPlaying < size, so leaving card 0 backwards sends no stop event;
                        // the pause above still happens.
                        if(currentPlaying > 0 && currentPlaying < mDataset.size()) {
                            props.put("experience_id",mDataset.get(viewHolderArrayList.get(currentPlaying).getAdapterPosition()).getId());
                            props.put("feed_position", viewHolderArrayList.get(currentPlaying).getAdapterPosition());
                            String category = new String();

                            if (mContext.getClass().equals(FeedActivity.class)) {
                                category = "feed";
                                props.put("screen_id", "feed");
                            } else if (mContext.getClass().equals(ProfileActivity.class)) {
                                category = "profile";
                                props.put("screen_id", "profile");
                            } else if (mContext.getClass().equals(DiscoveryActivity.class)) {
                                category = "search";
                                props.put("screen_id", "search");
                            }
                            props.put("time_played", viewHolderArrayList.get(currentPlaying).player.getCurrentPosition() / 1000);
                            if(viewHolderArrayList.get(currentPlaying).player.getDuration() != -1)
                                props.put("video_duration", viewHolderArrayList.get(currentPlaying).player.getDuration() / 1000);
                            if (viewHolderArrayList.get(currentPlaying).player.getCurrentPosition() > 0) {
                                mixpanel.track("action_video_stop", props);
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory(category)
                                        .setAction("action_video_stop")
                                        .build());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Stepping back from 0 stays at 0; prev then becomes -1 and is clamped below,
                // while next becomes 1.
                currentPlaying --;
                if(currentPlaying < 0) {
                    currentPlaying = 0;
                }
                whatToPlayPrev = currentPlaying-1;
                whatToPlayNext = currentPlaying+1;
            }
        }
        // Runs after either branch, and also when no holder was attached, keeping whatToPlayPrev a
        // non-negative map key.
        if(whatToPlayPrev < 0)
            whatToPlayPrev = 0;
        this.way = way;
    }

    /**
     * Same hand-over as setScrolled, but measured with the card's position on screen and a quarter
     * of the video height as the forward threshold. Example: with a 400 px video and the card's
     * top at y = -120, 120 > 100 moves forward; with the previous card 700 px tall and the card's
     * top at y = 750, it moves back. Unlike setScrolled, it prepares the next card if it has no
     * player, and it ends by starting whatever card is current if it is not already playing.
     */
    public void setScrolledFromDiscovery() {

        // Stays {0, 0} when the current card is not attached, but the check below then skips both
        // branches anyway.
        int [] loc = new int[2];
        if (viewHolderArrayList.get(currentPlaying) != null) {
            viewHolderArrayList.get(currentPlaying).cardView.getLocationOnScreen(loc);
        }
        if(viewHolderArrayList.get(currentPlaying) != null){
            // loc[1] is the card's top on screen; a negative value means it has scrolled above the
            // screen's top edge.
            if(-loc[1] > viewHolderArrayList.get(currentPlaying).videoView.getHeight()/4) {
                if(viewHolderArrayList.get(whatToPlayNext) != null) {
                    if (viewHolderArrayList.get(whatToPlayNext).player != null) {

                        viewHolderArrayList.get(whatToPlayNext).player.setPlayWhenReady(true);
                        JSONObject props = new JSONObject();
                        try {
                            props.put("experience_id", mDataset.get(viewHolderArrayList.get(whatToPlayNext).getAdapterPosition()).getId());
                            props.put("feed_position", viewHolderArrayList.get(whatToPlayNext).getAdapterPosition());
                            String category = new String();

                            if (mContext.getClass().equals(FeedActivity.class)) {
                                category = "feed";
                                props.put("screen_id", "feed");
                            } else if (mContext.getClass().equals(ProfileActivity.class)) {
                                category = "profile";
                                props.put("screen_id", "profile");
                            } else if (mContext.getClass().equals(DiscoveryActivity.class)) {
                                category = "search";
                                props.put("screen_id", "search");
                            }
                            mixpanel.track("action_video_play", props);
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(category)
                                    .setAction("action_video_play")
                                    .build());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // With no player yet, the next card is prepared with playWhenReady true,
                        // its URL looked up at index whatToPlayNext directly; preparePlayer leaves
                        // it paused, and the start at the end of this method runs it once
                        // currentPlaying has moved onto it.
                        viewHolderArrayList.get(whatToPlayNext).preparePlayer(true, viewHolderArrayList.get(whatToPlayNext).videoView, mDataset.get(whatToPlayNext).getVideo_url());

                        JSONObject props = new JSONObject();
                        try {
                            // In this branch the event built is a stop event for the outgoing card
                            // at currentPlaying, not a play event for the card just prepared.
                            props.put("experience_id", mDataset.get(viewHolderArrayList.get(currentPlaying).getAdapterPosition()).getId());
                            props.put("feed_position", viewHolderArrayList.get(currentPlaying).getAdapterPosition());
                            String category = new String();

                            if (mContext.getClass().equals(FeedActivity.class)) {
                                category = "feed";
                                props.put("screen_id", "feed");
                            } else if (mContext.getClass().equals(ProfileActivity.class)) {
                                category = "profile";
                                props.put("screen_id", "profile");
                            } else if (mContext.getClass().equals(DiscoveryActivity.class)) {
                                category = "search";
                                props.put("screen_id", "search");
                            }
                            props.put("time_played", viewHolderArrayList.get(currentPlaying).player.getCurrentPosition() / 1000);
                            if (viewHolderArrayList.get(currentPlaying).player.getDuration() != -1)
                                props.put("video_duration", viewHolderArrayList.get(currentPlaying).player.getDuration() / 1000);
                            if (viewHolderArrayList.get(currentPlaying).player.getCurrentPosition() > 0) {
                                mixpanel.track("action_video_stop", props);
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory(category)
                                        .setAction("action_video_stop")
                                        .build());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The outgoing card is paused whether or not any event was logged above.
                if(viewHolderArrayList.get(currentPlaying).player != null)
                 viewHolderArrayList.get(currentPlaying).player.getPlayerControl().pause();
                currentPlaying ++;
                whatToPlayPrev = currentPlaying-1;
                whatToPlayNext = currentPlaying+1;
            }
            else if (viewHolderArrayList.get(whatToPlayPrev) != null && loc[1] > viewHolderArrayList.get(whatToPlayPrev).cardView.getHeight()){
                if(viewHolderArrayList.get(whatToPlayPrev).player != null) {
                    viewHolderArrayList.get(whatToPlayPrev).player.setPlayWhenReady(true);
                    JSONObject props = new JSONObject();
                    try {
                        // The play event is only logged when the next index and its adapter
                        // position both fall inside the list.
                        if(whatToPlayNext > 0 && whatToPlayNext<mDataset.size() && viewHolderArrayList.get(whatToPlayNext).getAdapterPosition() >= 0 && viewHolderArrayList.get(whatToPlayNext).getAdapterPosition() < mDataset.size()) {
                            props.put("experience_id", mDataset.get(viewHolderArrayList.get(whatToPlayNext).getAdapterPosition()).getId());
                            props.put("feed_position", viewHolderArrayList.get(whatToPlayNext).getAdapterPosition());
                            String category = new String();

                            if (mContext.getClass().equals(FeedActivity.class)) {
                                category = "feed";
                                props.put("screen_id", "feed");
                            } else if (mContext.getClass().equals(ProfileActivity.class)) {
                                category = "profile";
                                props.put("screen_id", "profile");
                            } else if (mContext.getClass().equals(DiscoveryActivity.class)) {
                                category = "search";
                                props.put("screen_id", "search");
                            }
                            mixpanel.track("action_video_play", props);
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(category)
                                    .setAction("action_video_play")
                                    .build());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // currentPlaying is kept non-negative by the clamps in both hooks, so this check
                // comes down to whether the outgoing card has a player.
                if(currentPlaying >=0 && viewHolderArrayList.get(currentPlaying).player!=null) {
                    viewHolderArrayList.get(currentPlaying).player.getPlayerControl().pause();
                    JSONObject props = new JSONObject();
                    try {
                        props.put("experience_id",mDataset.get(viewHolderArrayList.get(currentPlaying).getAdapterPosition()).getId());
                        props.put("feed_position", viewHolderArrayList.get(currentPlaying).getAdapterPosition());
                        String category = new String();

                        if(mContext.getClass().equals(FeedActivity.class)){
                            category = "feed";
                            props.put("screen_id", "feed");
                        }
                        else if(mContext.getClass().equals(ProfileActivity.class)){
                            category = "profile";
                            props.put("screen_id", "profile");
                        }
                        else if(mContext.getClass().equals(DiscoveryActivity.class)){
                            category = "search";
                            props.put("screen_id", "search");
                        }
                        props.put("time_played", viewHolderArrayList.get(currentPlaying).player.getCurrentPosition() / 1000);
                        if(viewHolderArrayList.get(currentPlaying).player.getDuration() != -1)
                            props.put("video_duration", viewHolderArrayList.get(currentPlaying).player.getDuration() / 1000);
                        if (viewHolderArrayList.get(currentPlaying).player.getCurrentPosition() > 0) {
                            mixpanel.track("action_video_stop", props);
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(category)
                                    .setAction("action_video_stop")
                                    .build());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Clamped the same way as in setScrolled; prev becomes -1 here and is clamped
                // after the branch.
                currentPlaying --;
                if(currentPlaying < 0) {
                    currentPlaying = 0;
                }
                whatToPlayPrev = currentPlaying-1;
                whatToPlayNext = currentPlaying+1;
            }
        }
        if(whatToPlayPrev < 0)
            whatToPlayPrev = 0;
        // After a move, the new current card is started if attached and not already playing; if it
        // is not attached yet, its bind or attach starts it.
        if(viewHolderArrayList.get(currentPlaying) != null) {
            if (viewHolderArrayList.get(currentPlaying).player != null) {
                if(!viewHolderArrayList.get(currentPlaying).player.getPlayerControl().isPlaying())
                    viewHolderArrayList.get(currentPlaying).player.getPlayerControl().start();
            }
        }
    }
    /**
     * Turning full screen on opens the detail screen for the current card, but only when its index
     * is in range and its holder is attached. Turning it off rebinds the cards through
     * notifyDataSetChanged, and each bind prepares a player and starts the one at currentPlaying.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if(fullScreen) {
            if (currentPlaying >=0 && currentPlaying < mDataset.size() && viewHolderArrayList.get(currentPlaying) != null) {
                viewHolderArrayList.get(currentPlaying).loadVideoDetailsActivity();
            }
        }
        else{
            notifyDataSetChanged();
        }


    }
    /**
     * Pauses the current card, reports a stop event and hides its video by setting alpha to 0; the
     * video is hidden even when the holder has no player. play() is the counterpart that restores
     * the alpha.
     */
    public  void  pause(){
        if(viewHolderArrayList.get(currentPlaying) != null) {
            if (viewHolderArrayList.get(currentPlaying).player != null) {
                viewHolderArrayList.get(currentPlaying).player.getPlayerControl().pause();
                JSONObject props = new JSONObject();
                try {
                    // Here the experience id comes from the list at currentPlaying, while
                    // feed_position is still the holder's adapter position.
                    props.put("experience_id",mDataset.get(currentPlaying).getId());
                    props.put("feed_position", viewHolderArrayList.get(currentPlaying).getAdapterPosition());
                    String category = new String();

                    if(mContext.getClass().equals(FeedActivity.class)){
                        category = "feed";
                        props.put("screen_id", "feed");
                    }
                    else if(mContext.getClass().equals(ProfileActivity.class)){
                        category = "profile";
                        props.put("screen_id", "profile");
                    }
                    else if(mContext.getClass().equals(DiscoveryActivity.class)){
                        category = "search";
                        props.put("screen_id", "search");
                    }
                    props.put("time_played", viewHolderArrayList.get(currentPlaying).player.getCurrentPosition() / 1000);
                    if(viewHolderArrayList.get(currentPlaying).player.getDuration() != -1)
                        props.put("video_duration", viewHolderArrayList.get(currentPlaying).player.getDuration() / 1000);
                    if (viewHolderArrayList.get(currentPlaying).player.getCurrentPosition() > 0) {
                        mixpanel.track("action_video_stop", props);
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(category)
                                .setAction("action_video_stop")
                                .build());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Hiding uses alpha rather than visibility, so the video view keeps its place in the
            // layout.
            viewHolderArrayList.get(currentPlaying).videoView.setAlpha(0f);
        }
    }
    /**
     * Only makes the current card's video visible again; it does not start playback, which needs
     * getPlayerControl().start() as done on bind, attach or in setScrolledFromDiscovery.
     */
    public void play(){
        if(viewHolderArrayList.get(currentPlaying) != null) {
            viewHolderArrayList.get(currentPlaying).videoView.setAlpha(1f);
        }
    }



    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feed_card, parent, false);
        // The holder constructor sets the fonts and the click listeners that do not depend on
        // position; everything tied to a position is set again in onBindViewHolder because holders
        // are reused.
        ViewHolder vh = new ViewHolder(v, mContext);

        Log.d("MATH_CREATE", "in");


        return vh;
    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element


        Log.d("VIDEOVIEWSIZE",  "BIND");
        // The width is reset to MATCH_PARENT on each bind; the cast below requires the video
        // view's parent in the feed_card layout to be a LinearLayout.
        ViewGroup.LayoutParams videoViewLayoutParams = holder.videoView.getLayoutParams();

        videoViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        ((LinearLayout)holder.videoView.getParent()).updateViewLayout(holder.videoView, videoViewLayoutParams);

        // Ownership is decided by comparing the author's id with the current user's id. Owners get
        // the edit button and owner layout and no reshare button; a private owned card also hides
        // bookmark and comment and shows the private labels.
        if(mDataset.get(position).getUser().get_id().equals(currentUser.get_id())){
            holder.edit_button.setVisibility(View.VISIBLE);
            holder.ownerLayout.setVisibility(View.VISIBLE);
            holder.reshare_button.setVisibility(View.GONE);
            if(mDataset.get(position).isPublic()){
                holder.textIsPrivate.setVisibility(View.GONE);
                holder.imageIsPrivate.setVisibility(View.GONE);
                holder.sharePrivateText.setVisibility(View.GONE);
                holder.bookmark_button.setVisibility(View.VISIBLE);
                holder.comment_button.setVisibility(View.VISIBLE);


            }
            else {
                holder.textIsPrivate.setVisibility(View.VISIBLE);
                holder.imageIsPrivate.setVisibility(View.VISIBLE);
                holder.sharePrivateText.setVisibility(View.VISIBLE);
                holder.bookmark_button.setVisibility(View.GONE);
                holder.comment_button.setVisibility(View.GONE);
                holder.reshare_button.setVisibility(View.GONE);

            }

        }
        else {
            // Cards by other users show reshare, bookmark and comment, and hide the owner controls
            // and the share-private text.
            holder.reshare_button.setVisibility(View.VISIBLE);
            holder.edit_button.setVisibility(View.GONE);
            holder.ownerLayout.setVisibility(View.GONE);
            holder.sharePrivateText.setVisibility(View.GONE);
            holder.bookmark_button.setVisibility(View.VISIBLE);
            holder.comment_button.setVisibility(View.VISIBLE);
        }
        // The listener captures position as it was at bind time, so after the list changes the
        // card must be rebound for the click to use the right item. Before the edit screen opens,
        // a FeedActivity host has its fragment put in editing mode.
        holder.edit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mContext.getClass().equals(FeedActivity.class)){
                    ((FeedActivity) mContext).getFragment().setEditing(true);
                }
                Intent i = new Intent(mContext, ShareVideoActivity.class);

                i.putExtra("id", mDataset.get(position).getId());
                i.putExtra("isEdit", true);
                i.putExtra("title", mDataset.get(position).getTitle());
                i.putExtra("description", mDataset.get(position).getDescription());
                // Tags are passed as the joined text built further down in this method, not as a
                // list.
                i.putExtra("tags", holder.tags.getText().toString());
                i.putExtra("download", mDataset.get(position).getDownload_url());
                i.putExtra("public", mDataset.get(position).isPublic());
                i.putExtra("feed_position", position);
                // feed_position and calling carry the card's index and the host class name to the
                // edit screen.
                i.putExtra("calling", mContext.getClass().toString());


                mContext.startActivity(i);
            }
        });
        // Picasso loads the author's picture asynchronously into the reused ImageView.
        Picasso.with(mContext)
                .load(mDataset.get(position)
                        .getUser()
                        .getPictureUrl(mContext))
                .into(holder.authorProfilePicture);

        // preparePlayer creates the holder's player only when it has none and prepares it once
        // until released, then leaves it paused; so after this line holder.player is non-null, and
        // only the card at currentPlaying is started and reports a play event.
        holder.preparePlayer(true, holder.videoView, mDataset.get(position).getVideo_url());
        if(position == currentPlaying){
            holder.player.getPlayerControl().start();
            JSONObject props = new JSONObject();
            try {
                props.put("experience_id", mDataset.get(position).getId());
                props.put("feed_position", position);
                String category = new String();

                if(mContext.getClass().equals(FeedActivity.class)){
                    category = "feed";
                    props.put("screen_id", "feed");
                }
                else if(mContext.getClass().equals(ProfileActivity.class)){
                    category = "profile";
                    props.put("screen_id", "profile");
                }
                else if(mContext.getClass().equals(DiscoveryActivity.class)){
                    category = "search";
                    props.put("screen_id", "search");
                }
                mixpanel.track("action_video_play", props);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction("action_video_play")
                        .build());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        holder.author.setText(mDataset.get(position).getUser().getFullName());
        // An empty title or description hides its view; the text is still set so the view is right
        // if shown later.
        if(mDataset.get(position).getTitle().equals(""))
            holder.title.setVisibility(View.GONE);
        else
            holder.title.setVisibility(View.VISIBLE);
        holder.title.setText(mDataset.get(position).getTitle());
        holder.author.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ProfileActivity.class);
                intent.putExtra("id", mDataset.get(position).getUser().get_id());
                mContext.startActivity(intent);

            }
        });
        if(mDataset.get(position).getDescription().equals(""))
            holder.description.setVisibility(View.GONE);
        else
            holder.description.setVisibility(View.VISIBLE);
        holder.description.setText(mDataset.get(position).getDescription());

        // The like count arrives as a String and is shown through Html.fromHtml; the bookmark
        // callback later parses this view's text with Integer.valueOf, so it must stay a plain
        // integer.
        holder.xLikes.setText(Html.fromHtml(mDataset.get(position).getNb_likes()));
        holder.xComments.setText(Integer.toString(mDataset.get(position).getNb_comments()));
        holder.tagsAdapter = new TagsAdapter(mContext, mDataset.get(position).getTags());
        if(  mDataset.get(position).getTags().size() == 0)
            holder.tags.setVisibility(View.GONE);
        else
            holder.tags.setVisibility(View.GONE);

        // Tags are joined with a space after each one, e.g. ["#run", "#city"] gives "#run #city "
        // with a trailing space; the string feeds the tags view, the edit intent and the share
        // text.
        String tagString = new String();

        for (int i = 0; i< mDataset.get(position).getTags().size(); i++){
            Linkify.addLinks(holder.tags, Linkify.ALL);
            tagString += mDataset.get(position).getTags().get(i) + " " ;
        }
        holder.tags.setText(tagString);
        // Old chips are removed first because a reused holder still shows the previous card's
        // tags.
        holder.mTagContainerLayout.removeAllTags();
        holder.mTagContainerLayout.setTags(mDataset.get(position).getTags());
        // The bookmark button is drawn as a like: filled icon and flame color when bookmarked,
        // empty icon and separator color otherwise.
        if(mDataset.get(position).isBookmarked()){
            holder.bookmark_button.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.like_full, 0, 0, 0);
            holder.bookmark_button.setTextColor(ContextCompat.getColor(mContext, R.color.flame));

        }
        else {
            holder.bookmark_button.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.like_empty, 0, 0, 0);
            holder.bookmark_button.setTextColor(ContextCompat.getColor(mContext, R.color.separotor));
        }
        // isReshared and isCommented pick the active icon and following color; each state sets
        // icon and color in both branches, so a reused holder does not keep the previous card's
        // look.
        if(mDataset.get(position).isReshared()){
            holder.reshare_button.setTextColor(ContextCompat.getColor(mContext, R.color.following));
            holder.reshare_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reshare_active, 0, 0, 0);


        }else {
            holder.reshare_button.setTextColor(ContextCompat.getColor(mContext, R.color.separotor));
            holder.reshare_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reshare, 0,0,0);
        }

        if(mDataset.get(position).isCommented()){
            holder.comment_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_active, 0, 0, 0);
            holder.comment_button.setTextColor(ContextCompat.getColor(mContext, R.color.following));
        }
        else {
            holder.comment_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment, 0, 0, 0);
            holder.comment_button.setTextColor(ContextCompat.getColor(mContext, R.color.separotor));
        }
        try {
            // created_at is parsed as UTC with milliseconds and a literal Z suffix; a
            // ParseException skips the timestamp line, leaving whatever text the reused holder
            // had.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = formatter.parse(mDataset.get(position).getCreated_at());
            int gmtOffset = java.util.TimeZone.getDefault().getRawOffset();
            long milliseconds = date.getTime();
            long time_ago = (System.currentTimeMillis() + gmtOffset - milliseconds);
            time_ago = time_ago/(24*3600*1000);
            if (time_ago == 0){
                time_ago = ((System.currentTimeMillis() + gmtOffset - milliseconds))/(3600*1000);

                if (time_ago == 0) {
                    time_ago = ((System.currentTimeMillis() + gmtOffset - milliseconds))/(60*1000);

                    if (time_ago == 0)
                        time_ago = ((System.currentTimeMillis() + gmtOffset - milliseconds))/(1000);
                }
            }

            String timeago = String.valueOf(time_ago);

            // The label is the relative span from the parsed time to now with no minimum
            // resolution, a bullet, then the view count through a plurals resource that picks the
            // form from the same number it prints.
            holder.timeAgo.setText(DateUtils.getRelativeTimeSpanString(milliseconds, System.currentTimeMillis(), 0) + " " + '\u2022' + " " + mContext.getResources().getQuantityString(R.plurals.zalmetor_video_views, mDataset.get(position).getNb_views(), mDataset.get(position).getNb_views()));

        } catch (ParseException e) {
            e.printStackTrace();
        }


        // The click sends DELETE when the card is bookmarked and POST otherwise to the user's
        // bookmarks endpoint, with the experience id as JSON body; the local state changes only
        // after a successful reply.
        holder.bookmark_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String httpMethod;

                if (mDataset.get(position).isBookmarked()) {
                    httpMethod = "DELETE";
                } else {
                    httpMethod = "POST";
                }
                Log.d("HTTP", httpMethod);


                JsonObject json = new JsonObject();
                json.addProperty("experience_id", mDataset.get(position).getId());
                Ion.with(mContext)
                        .load(httpMethod, mContext.getString(R.string.host) + "/v1/users/" + currentUser.get_id() + "/bookmarks")
                        .setHeader(CustomApplication.header(currentUser))
                        .setJsonObjectBody(json)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // A failed request only prints the error; with a null result
                                // nothing on the card changes, so the next tap sends the same
                                // method again.
                                if (e != null) {
                                    e.printStackTrace();
                                }
                                if (result != null) {
                                    // The reply must carry a boolean success field. A successful
                                    // reply without a result field is handled as an unlike, one
                                    // with it as a like, whichever method was sent.
                                    if (result.get("success").getAsBoolean()) {
                                        if (!result.has("result")) {
                                            holder.bookmark_button.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.like_empty, 0, 0, 0);
                                            holder.bookmark_button.setTextColor(ContextCompat.getColor(mContext, R.color.separotor));
                                            // Counts move by one in both the view and the model,
                                            // e.g. "5" becomes "4"; both values are parsed as
                                            // integers.
                                            holder.xLikes.setText(String.valueOf(Integer.valueOf(holder.xLikes.getText().toString()) - 1));
                                            mDataset.get(position).setNb_likes(String.valueOf(Integer.valueOf(mDataset.get(position).getNb_likes()) - 1));
                                            JSONObject props = new JSONObject();
                                            try {
                                                props.put("experience_id", mDataset.get(position).getId());
                                                props.put("feed_position", position);

                                                if(mContext.getClass().equals(FeedActivity.class)){
                                                    props.put("screen_id", "feed");
                                                    props.put("video_display_format", "feed");
                                                }
                                                else if(mContext.getClass().equals(ProfileActivity.class)){
                                                    props.put("screen_id", "profile");
                                                    props.put("video_display_format", "feed");
                                                }
                                                else if(mContext.getClass().equals(DiscoveryActivity.class)){
                                                    props.put("screen_id", "search");
                                                    props.put("video_display_format", "feed");
                                                }
                                                // nb_like is the count after the change has been
                                                // applied to the model.
                                                props.put("nb_like", Integer.valueOf(mDataset.get(position).getNb_likes()));

                                                mixpanel.track("action_video_unlike", props);
                                                mTracker.send(new HitBuilders.EventBuilder()
                                                        .setCategory("feed")
                                                        .setAction("action_video_unlike")
                                                        .build());
                                            } catch (JSONException ee) {
                                                ee.printStackTrace();
                                            }
                                        } else {
                                            holder.bookmark_button.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.like_full, 0, 0, 0);
                                            holder.bookmark_button.setTextColor(ContextCompat.getColor(mContext, R.color.flame));
                                            mDataset.get(position).setNb_likes(String.valueOf(Integer.valueOf(mDataset.get(position).getNb_likes()) + 1));
                                            holder.xLikes.setText(String.valueOf(Integer.valueOf(holder.xLikes.getText().toString()) + 1));
                                            JSONObject props = new JSONObject();
                                            try {
                                                props.put("experience_id", mDataset.get(position).getId());
                                                props.put("feed_position", position);

                                                if(mContext.getClass().equals(FeedActivity.class)){
                                                    props.put("screen_id", "feed");
                                                }
                                                else if(mContext.getClass().equals(ProfileActivity.class)){
                                                    props.put("screen_id", "profile");

                                                }
                                                else if(mContext.getClass().equals(DiscoveryActivity.class)){
                                                    props.put("screen_id", "search");

                                                }
                                                props.put("video_display_format", "feed");
                                                props.put("nb_like", Integer.valueOf(mDataset.get(position).getNb_likes()));
                                                mixpanel.track("action_video_like", props);
                                                mTracker.send(new HitBuilders.EventBuilder()
                                                        .setCategory("feed")
                                                        .setAction("action_video_like")
                                                        .build());
                                            } catch (JSONException ee) {
                                                ee.printStackTrace();
                                            }
                                        }
                                        // The flag is flipped last, so the next tap picks the
                                        // opposite HTTP method.
                                        mDataset.get(position).setBookmarked(!mDataset.get(position).isBookmarked());
                                    }
                                }
                            }
                        });
            }
        });
        // Logs the share, then hands the text to an app that handles ACTION_SEND with text/plain.
        holder.share_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject props = new JSONObject();
                try {
                    props.put("experience_id", mDataset.get(position).getId());
                    if(mContext.getClass().equals(FeedActivity.class)){
                        props.put("screen_id", "feed");
                        props.put("video_display_format", "feed");
                    }
                    else if(mContext.getClass().equals(ProfileActivity.class)){
                        props.put("screen_id", "profile");
                        props.put("video_display_format", "feed");
                    }
                    else if(mContext.getClass().equals(DiscoveryActivity.class)){
                        props.put("screen_id", "search");
                        props.put("video_display_format", "feed");
                    }

                    mixpanel.track("action_video_share", props);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("feed")
                            .setAction("action_video_share")
                            .build());
                } catch (JSONException ee) {
                    ee.printStackTrace();
                }
                Intent sharing = new Intent(android.content.Intent.ACTION_SEND);
                sharing.setType("text/plain");
                // The share text is the title, #zalmetor, the joined tags and the share URL,
                // separated by spaces.
                String body = mDataset.get(position).getTitle() + " " + "#zalmetor" + " " + holder.tags.getText().toString() + " " + mDataset.get(position).getShare_url();
                // Add data to the intent, the receiving app will decide
                // what to do with it.
                sharing.putExtra(Intent.EXTRA_TEXT, body);
                mContext.startActivity(sharing);

            }
        });

        holder.reshare_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reshare gets the tapped view, which it casts to Button to restyle, and the
                // bind-time position.
                reshare(v, position);
            }
        });
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download only runs with storage write permission. Without it, the permission
                // is requested with request code 1, and the user has to tap again after granting it.
                if (ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // This toast shows at once; a second toast reports the saved path or a failure
                    // when the write ends.
                    Toast.makeText(mContext, "Download Start", Toast.LENGTH_SHORT).show();
                    JSONObject props = new JSONObject();
                    try {
                        props.put("experience_id", mDataset.get(position).getId());

                        // Here the host is matched by comparing class name strings, which picks
                        // the same screen id as the class equality used elsewhere.
                        String callingActivity = mContext.getClass().toString();
                        if (callingActivity.equals(FeedActivity.class.toString())) {
                            props.put("screen_id", "feed");
                        } else if (callingActivity.equals(ProfileActivity.class.toString())) {
                            props.put("screen_id", "profile");
                        } else if (callingActivity.equals(DiscoveryActivity.class.toString())) {
                            props.put("screen_id", "search");
                        }
                        props.put("feed_position", position);
                        mixpanel.track("action_video_download", props);
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("feed")
                                .setAction("action_video_download")
                                .build());
                    } catch (JSONException ee) {
                        ee.printStackTrace();
                    }

                    // Ion downloads the item's download URL straight into a file named after the
                    // experience id under /sdcard/Download, so repeated downloads of the same card
                    // target the same path.
                    Ion.with(mContext)
                            .load(mDataset.get(position).getDownload_url())
                            .write(new File("/sdcard/Download/" + mDataset.get(position).getId() + ".mp4"))
                            .setCallback(new FutureCallback<File>() {
                                @Override
                                public void onCompleted(Exception e, File file) {
                                    // The callback prints any error and then picks the toast by
                                    // whether a File came back.
                                    if (e != null) {
                                        e.printStackTrace();
                                    }
                                    if (file != null) {
                                        Toast.makeText(mContext, "Download Completed " + file.getPath(), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(mContext, "Something went wrong sorry", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                } else {
                    ((Activity) mContext).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }

            }
        });

    }

    /**
     * Toggles the reshare on the server: DELETE when already reshared, POST otherwise, to the
     * experience's reshare endpoint. A null reply is ignored; on success the model flag is flipped
     * and the button restyled from the new value. The view must be the reshare Button, and
     * position is the bind-time value captured by its listener.
     */
    private void reshare(final View v, final int position ) {
        String httpMehod = new String();
        if(mDataset.get(position).isReshared()){
            httpMehod = "DELETE";
        }
        else
            httpMehod = "POST";
        Ion.with(mContext)
                .load(httpMehod, mContext.getString(R.string.host) + "/v1/experiences/" + mDataset.get(position).getId() + "/reshare")
                .setHeader(CustomApplication.header(currentUser))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result == null) {
                            return;
                        }
                        Log.d("DEBUG", result.toString());
                        // The success field must be present in the reply; the color set right
                        // after is replaced in both branches that follow.
                        if(result.get("success").getAsBoolean()){
                            ((Button) v).setTextColor(ContextCompat.getColor(mContext, R.color.following));
                            mDataset.get(position).setReshared(!mDataset.get(position).isReshared());
                            if(mDataset.get(position).isReshared()){
                                ((Button) v).setTextColor(ContextCompat.getColor(mContext, R.color.following));
                                ((Button) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.reshare_active, 0, 0, 0);
                            }
                            else {
                                ((Button) v).setTextColor(ContextCompat.getColor(mContext, R.color.separotor));
                                ((Button) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.reshare, 0, 0, 0);
                            }
                        }
                    }
                });


    }
    /**
     * When a card leaves the window its player is released and the holder is dropped from the map,
     * so the scroll hooks and pause() see null for that position. The video height is stored
     * before release.
     */
    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        Log.d("onviewdetached", String.valueOf(holder.author.getText()));
        surfaceviewSize = holder.videoView.getHeight();
        // releasePlayer nulls the player and sets playerNeedsPrepare, so the next attach or bind
        // builds and prepares a new one.
        holder.releasePlayer();
        // the holder will show another position once it is attached again
        viewHolderArrayList.values().remove(holder);

    }
    /**
     * Each attach prepares a player for the holder's current position, pauses it, and starts it
     * only if that position is currentPlaying. Example: with currentPlaying 4, attaching position
     * 4 starts at once while 5 stays paused. The holder is then registered, replacing any holder
     * stored at that position.
     */
    @Override
    public void onViewAttachedToWindow (ViewHolder holder){
        Log.d("onviewatached", holder.author.getText()+""+holder.getAdapterPosition());
        holder.preparePlayer(true, holder.videoView, mDataset.get(holder.getAdapterPosition()).getVideo_url());
        holder.player.getPlayerControl().pause();
        if(holder.getAdapterPosition() == currentPlaying) {
            holder.player.getPlayerControl().start();
        }
        viewHolderArrayList.put(holder.getAdapterPosition(), holder);

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * True until prepare() runs on the current player; releasePlayer sets it back so a newly
         * created player is prepared once.
         */
        private boolean playerNeedsPrepare = true;
        /**
         * Null before the first prepare and after each release.
         */
        private DemoPlayer player;
        /**
         * One logging session per player, started when the player is created and ended in
         * releasePlayer.
         */
        private EventLogger eventLogger;
        public CardView cardView;
        public TextView author;
        public TextView title;
        public TextView description;
        public TextView timeAgo;
        public ImageView authorProfilePicture;
        public TextureView videoView;
        /**
         * Wraps the TextureView's SurfaceTexture; a new one is made each time the texture becomes
         * available and released when it is destroyed.
         */
        public Surface surface;
        /**
         * Passed to the player's resize together with the video view.
         */
        private View videoCache;
        private long duration;
        private long playerPosition;
        /**
         * Given the new player's control each time preparePlayer builds a player.
         */
        private MediaController mediaController;
        public TextView xLikes;
        public TextView xComments;
        public TextView tags;
        public TagContainerLayout mTagContainerLayout;
        public Button bookmark_button;
        public Button edit_button;
        public Button comment_button;
        public ImageButton share_button;
        public Button reshare_button;
        private Button downloadButton;
        private LinearLayout ownerLayout;
        private TextView textIsPrivate;
        private ImageView imageIsPrivate;
        private TextView sharePrivateText;
        public TagsAdapter tagsAdapter;

        /**
         * The Context passed in by the adapter, the same object held in mContext.
         */
        private Context mmContext;

        /**
         * Looks up the card views once and applies the adapter's fonts and the
         * position-independent listeners; tag taps open TagActivity for the tapped text, while the
         * comment button, the video and the card all open the detail screen.
         */
        public ViewHolder(final View v, Context context) {
            super(v);
            mmContext = context;
            cardView = (CardView) v.findViewById(R.id.card_view);
            author = (TextView) v.findViewById(R.id.card_author_fullname);
            author.setTypeface(latoSemiBold);
            title = (TextView) v.findViewById(R.id.card_title);
            title.setTypeface(latoRegular);
            description = (TextView) v.findViewById(R.id.card_description);
            description.setTypeface(latoRegular);
            timeAgo = (TextView) v.findViewById(R.id.card_time_ago);
            timeAgo.setTypeface(latoRegular);
            authorProfilePicture = (ImageView) v.findViewById(R.id.card_author_profile_picture);
            videoView = (TextureView) v.findViewById(R.id.card_video);
            videoCache = v.findViewById(R.id.video_cache);
            duration = 0;
            mediaController = new MediaController(mmContext);
            xLikes = (TextView) v.findViewById(R.id.card_x_likes);
            xLikes.setTypeface(latoRegular);
            xComments = (TextView) v.findViewById(R.id.card_x_comments);
            xComments.setTypeface(latoRegular);
            tags = (TextView) v.findViewById(R.id.card_tags);
            tags.setTypeface(latoSemiBold);
            mTagContainerLayout = (TagContainerLayout) v.findViewById(R.id.tags);

             // Long clicks on tags do nothing.
             mTagContainerLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
                 @Override
                 public void onTagClick(int position, String text) {
                     Intent i = new Intent(mContext, TagActivity.class);
                     i.putExtra("tag", text);
                     mContext.startActivity(i);
                 }

                 @Override
                 public void onTagLongClick(int position, String text) {

                 }
             });
            bookmark_button = (Button) v.findViewById(R.id.card_like_button);
            edit_button = (Button) v.findViewById(R.id.card_edit_button);
            comment_button = (Button) v.findViewById(R.id.card_comment_button);
            // Comment, video and card taps all go to loadVideoDetailsActivity, which reads
            // getAdapterPosition at tap time rather than a bound position.
            comment_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    loadVideoDetailsActivity();


                }
            });
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    loadVideoDetailsActivity();


                }
            });
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        loadVideoDetailsActivity();


                }
            });
            share_button = (ImageButton) v.findViewById(R.id.card_share_button);
            reshare_button = (Button) v.findViewById(R.id.reshare_button);

            downloadButton = (Button) v.findViewById(R.id.download_video_button);
            ownerLayout = (LinearLayout) v.findViewById(R.id.owner_layout);
            textIsPrivate = (TextView) v.findViewById(R.id.text_is_private);
            imageIsPrivate = (ImageView) v.findViewById(R.id.image_is_private);
            sharePrivateText = (TextView) v.findViewById(R.id.share_private_video);
        }

        /**
         * Creates the player only when the holder has none, prepares it only when
         * playerNeedsPrepare is set, then applies playWhenReady followed by a pause through the
         * player control, so a caller that wants playback calls start() afterwards. Each call also
         * installs a new texture listener on surfaceView, replacing the earlier one.
         */
        private void preparePlayer(boolean playWhenReady, final TextureView surfaceView, final String uri) {
            if (player == null) {
                Log.d("Prepared", "inprepare");
                // The player is built from an HlsRendererBuilder for the item's URL, with a user
                // agent made by ExoPlayer's Util.getUserAgent.
                player = new DemoPlayer(new HlsRendererBuilder(mmContext, Util.getUserAgent(mmContext, "ExoPlayerDemo"), uri));
                mediaController.setMediaPlayer(player.getPlayerControl());
                mediaController.setEnabled(true);
                eventLogger = new EventLogger(player);
                eventLogger.startSession();
                player.addListener(eventLogger);
                player.setInfoListener(eventLogger);
                player.setInternalErrorListener(eventLogger);

            }
            // Prepare runs once per player; calling preparePlayer again on a live player only
            // updates playWhenReady, the pause and the listener.
            if (playerNeedsPrepare) {
                player.prepare();
                playerNeedsPrepare = false;
            }
            player.setPlayWhenReady(playWhenReady);
            player.getPlayerControl().pause();
            surfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    // A fresh Surface is made when the texture appears and handed to the player;
                    // if the player was released meanwhile, it is rebuilt paused with
                    // playWhenReady false.
                    surface = new Surface(surfaceTexture);
                    if(player != null ) {
                        player.setSurface(surface);
                    }
                    else {
                        preparePlayer(false, surfaceView, uri);
                    }
                    // resize uses the item's stored width and height, looked up at the holder's
                    // adapter position, to size videoView and videoCache.
                    player.resize(mDataset.get(getAdapterPosition()).getWidth(),
                            mDataset.get(getAdapterPosition()).getHeight(), videoView, videoCache);
                }
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

                    releasePlayer();
                    // The player is released first so that it never holds a dead surface; then the
                    // Surface made for it, and returning true lets the TextureView release the
                    // SurfaceTexture.
                    ViewHolder.this.surface.release();
                    return true;
                }
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }

        /**
         * Pauses playback and passes the current frame position, the experience, the video view's
         * drawing cache, the position and the full-screen flag to the detail screen. In
         * full-screen mode it starts the screen plainly; otherwise it uses startActivityForResult
         * with request code 1, so the host activity's onActivityResult receives the reply.
         */
        private void loadVideoDetailsActivity(){
            Intent i = new Intent(mContext, VideoDetailsActivityV2.class);
            if(player != null ) {
                player.getPlayerControl().pause();
                Log.d("frame", String.valueOf(player.getCurrentPosition()));
                // frame is set only when a player exists, so the detail screen gets no frame extra
                // for a released card.
                i.putExtra("frame",player.getCurrentPosition());
            }
            // The experience at the holder's adapter position at tap time is put in the intent;
            // position carries the same index.
            i.putExtra("experience", mDataset.get(getAdapterPosition()));
            i.putExtra("bmp", videoView.getDrawingCache());
            i.putExtra("position", getAdapterPosition());
            i.putExtra("isFullScreen", fullScreen);
            i.putExtra("calling",mContext.getClass().toString());
            TextureView videoView = this.videoView;
            if(fullScreen) {
                mContext.startActivity(i);
            }
            else {
                ((Activity) mContext).startActivityForResult(i, 1);
            }
        }

        /**
         * Does nothing without a player. Duration and position are read first, while the player is
         * still live; then the fields are reset so preparePlayer builds and prepares a new one,
         * and the logger session is closed.
         */
        private void releasePlayer() {
            if (player != null) {
                duration = player.getDuration();
                playerPosition = player.getCurrentPosition();
                player.release();
                player = null;
                playerNeedsPrepare = true;
                eventLogger.endSession();
                eventLogger = null;
            }
        }

    }
}
