/*
 * Binds a mixed list of video posts, user cards, category carousels and web-view banners to a
 * RecyclerView, choosing each row's layout and holder from the exact class of its item in datas.
 * Each video row's ExperienceHolder owns one HLS player, which preparePlayer builds and which is
 * released when the row's TextureView surface is destroyed. onViewAttachedToWindow prepares and
 * pauses that player, starts it only for currentPlaying, and records the holder in
 * viewHolderArrayList under its adapter position. As the list scrolls, setScrolledFromDiscovery
 * reads that map and the shared cursor fields currentPlaying, whatToPlayNext and whatToPlayPrev to
 * pause one video and move playback down or up, while play, pause and setFullScreen act on the
 * holder at currentPlaying. Clicks open other activities or send follow, bookmark and reshare
 * requests through Ion, whose callbacks update the model objects and views, and many actions are
 * also reported to Mixpanel and the Google Analytics tracker.
 */
package com.zalmetor.zalmetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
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
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * play, pause and setFullScreen do nothing unless viewHolderArrayList holds a holder under
 * currentPlaying. setScrolledFromDiscovery also needs one there before it moves playback, so the
 * host's calls only take effect once rows have been attached.
 */
public class DiscoverAdapter extends RecyclerView.Adapter<DiscoverAdapter.ViewHolder> {
    /**
     * Loaded once from assets in the constructor and set on the text views of the user, web-view
     * and video holders, so a holder never reloads a font.
     */
    public Typeface latoRegular;
    public Typeface latoSemiBold;
    private final Typeface latoBold;
    /**
     * Cast to Activity in the constructor and in click handlers, so it must be one. Its exact
     * class (FeedActivity, ProfileActivity or DiscoveryActivity) picks the screen_id and the
     * category sent with analytics events; any other class leaves screen_id out and the category
     * empty.
     */
    public Context mContext;
    private final Tracker mTracker;
    private final MixpanelAPI mixpanel;
    /**
     * Built from the context. Its id is compared with each video's owner to decide which buttons
     * to show, it is placed in the bookmark request URL, and it supplies the bookmark and reshare
     * request headers; the follow click builds its own User instead.
     */
    private final User currentUser;
    /**
     * The caller's list is kept by reference, so changes the owner makes to it show up in
     * getItemCount and in later binds. The class of each item decides its row type, and positions
     * in it are the keys of viewHolderArrayList.
     */
    private ArrayList<Object> datas;
    /**
     * Maps an adapter position to the holder last attached for it. An entry is cleared when its
     * holder is attached for another row, but a stored holder can still belong to a row that has
     * scrolled away.
     */
    private HashMap<Integer, ViewHolder> viewHolderArrayList;
    /**
     * Adapter position of the video row that should be playing. It starts at 0, is set by the
     * first Experience bind and is moved by setScrolledFromDiscovery.
     */
    public int currentPlaying;
    /**
     * Position of the Experience row that playback moves to when scrolling down, or the last row
     * when no Experience follows; starts at 1.
     */
    public int whatToPlayNext;
    /**
     * Position of the Experience row that playback moves back to when scrolling up; starts at 0
     * and is clamped to 0 at the end of each scroll step taken on a video row.
     */
    public int whatToPlayPrev;
    /**
     * Counts bind calls on Experience rows, rebinds included. The bind that makes it 1 starts
     * playback, the one that makes it 2 sets whatToPlayNext, and setExperienceCount overwrites it.
     */
    private int experienceCount = 0;
    /**
     * Set by setFullScreen and passed as the isFullScreen extra whenever a video's details screen
     * is opened.
     */
    private boolean fullScreen = false;

    /**
     * The context must be an Activity whose Application is CustomApplication, or the casts below
     * throw ClassCastException. Three Lato font files are read from assets here.
     */
    public DiscoverAdapter(Context context, ArrayList<Object> set) {
        mContext = context;
        datas = set;
        latoRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Regular.ttf");
        latoSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Semibold.ttf");
        latoBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Bold.ttf");
        currentUser = new User(context);
        // A Mixpanel instance keyed by the token string resource, used by every handler in this
        // adapter that tracks an event.
        mixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.mix_panel_token));
        mTracker = ((CustomApplication) ((Activity) mContext).getApplication()).getDefaultTracker();
        // The initial cursor takes the first video to be at row 0 and the next one at row 1; the
        // first Experience bind and setExperienceCount overwrite these values.
        whatToPlayNext = 1;
        whatToPlayPrev = 0;
        viewHolderArrayList = new HashMap<>();
    }

    // Moves playback to the next or previous video card depending on how far the current one has scrolled
    public void setScrolledFromDiscovery() {
        // Nothing moves until a holder is stored for currentPlaying, which happens when that row
        // is attached.
        if (viewHolderArrayList.get(currentPlaying) != null) {
            // A video row at currentPlaying is left based on how far it has scrolled. A non-video
            // row at currentPlaying falls to the else branch, which jumps straight to the next
            // stored video.
            if (viewHolderArrayList.get(currentPlaying).getClass().equals(ExperienceHolder.class)) {
                if (viewHolderArrayList.get(currentPlaying) != null) {
                    // Scrolled-down test: the top of the card's parent goes negative as the row
                    // leaves the top of the list. With a 400px video, a top of -250 gives 250 >
                    // 200, so more than half the video has scrolled away and playback moves
                    // forward. Integer division also makes the threshold 200 for a 401px video.
                    if (-((View) ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).cardView.getParent()).getTop() > ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).videoView.getHeight() / 2) {
                        // The play event is sent only when a holder is stored for the next row; it
                        // reports that row's experience, found through the holder's adapter
                        // position.
                        if (viewHolderArrayList.get(whatToPlayNext) != null) {
                            // If the current holder already has a player, its play-when-ready flag
                            // is set and a play event is built. If not, a player is prepared on
                            // the current holder's TextureView from the next row's video URL.
                            if (((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player != null) {
                                ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player.setPlayWhenReady(true);
                                // experience_id and feed_position come from the next holder's
                                // adapter position; screen_id and the tracker category come from
                                // the activity class.
                                JSONObject props = new JSONObject();
                                try {
                                    props.put("experience_id", ((Experience) datas.get(viewHolderArrayList.get(whatToPlayNext).getAdapterPosition())).getId());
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
                                    mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction("action_video_play").build());
                                } catch (Exception e) {
                                    // Any failure while building or sending the event is printed
                                    // and skipped, so the cursor update below still runs. This
                                    // includes a cast to Experience on a non-video row and an
                                    // index of -1 from a holder with no position.
                                    e.printStackTrace();
                                }
                            } else {
                                ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).preparePlayer(true, ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).videoView, ((Experience) datas.get(whatToPlayNext)).getVideo_url());
                            }
                        }
                        // The video being left is paused and, if it had started, a stop event
                        // reports how long it played.
                        if (((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player != null) {
                            ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player.getPlayerControl().pause();
                            JSONObject props = new JSONObject();
                            try {
                                props.put("experience_id", ((Experience) datas.get(viewHolderArrayList.get(currentPlaying).getAdapterPosition())).getId());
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
                                // Milliseconds become whole seconds by integer division, so 12500
                                // ms is sent as 12.
                                props.put("time_played", (((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player.getCurrentPosition()) / 1000);
                                // video_duration is left out when getDuration returns -1.
                                if(((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player.getDuration() != -1)
                                    props.put("video_duration", (((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player.getDuration()) / 1000);
                                // A video whose position is still 0, one that never advanced,
                                // sends no stop event.
                                if (((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player.getCurrentPosition() > 0) {
                                    mixpanel.track("action_video_stop", props);
                                    mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction("action_video_stop").build());
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Playback moves forward, unless no Experience follows. Prev starts one
                        // below the current row and next one above, before both skip past rows that
                        // are not Experience rows.
                        if (whatToPlayNext < datas.size() && datas.get(whatToPlayNext).getClass().equals(Experience.class))
                            currentPlaying = whatToPlayNext;
                        whatToPlayPrev = currentPlaying - 1;
                        whatToPlayNext = currentPlaying + 1;
                        // If no Experience follows, next stops on the last row.
                        if (whatToPlayNext < datas.size()) {
                            // Example with rows [E, U, C, E] and current 0: next starts at 1,
                            // skips the user row and the category row, and stops at 3.
                            while (!datas.get(whatToPlayNext).getClass().equals(Experience.class) && whatToPlayNext < datas.size() - 1) {
                                whatToPlayNext++;
                            }
                        }
                        // With no Experience above, prev ends at -1; the clamp after this block
                        // turns it into 0.
                        while (whatToPlayPrev >= 0 && !datas.get(whatToPlayPrev).getClass().equals(Experience.class)) {
                            whatToPlayPrev--;
                        }
                    } else if (((View) ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).cardView.getParent()).getTop() > ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).cardView.getHeight()) {
                        // The current player is set to play when ready. The play event for the
                        // next row is built only when the next index and that holder's adapter
                        // position both fall below the map's size.
                        if (((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player != null) {
                            ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player.setPlayWhenReady(true);
                            JSONObject props = new JSONObject();
                            try {
                                if (whatToPlayNext > 0 && whatToPlayNext < viewHolderArrayList.size() && viewHolderArrayList.get(whatToPlayNext).getAdapterPosition() >= 0 && viewHolderArrayList.get(whatToPlayNext).getAdapterPosition() < viewHolderArrayList.size()) {
                                    props.put("experience_id", ((Experience) datas.get(viewHolderArrayList.get(whatToPlayNext).getAdapterPosition())).getId());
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
                                    mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction("action_video_play").build());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The current player is paused before the cursor moves back.
                        if (currentPlaying >= 0 && ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player != null) {
                            ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player.getPlayerControl().pause();
                            JSONObject props = new JSONObject();
                            try {
                                props.put("experience_id", ((Experience) datas.get(viewHolderArrayList.get(currentPlaying).getAdapterPosition())).getId());
                                props.put("feed_position", viewHolderArrayList.get(currentPlaying).getAdapterPosition());
                                if (mContext.getClass().equals(FeedActivity.class)) {
                                    props.put("screen_id", "feed");
                                } else if (mContext.getClass().equals(ProfileActivity.class)) {
                                    props.put("screen_id", "profile");
                                } else if (mContext.getClass().equals(DiscoveryActivity.class)) {
                                    props.put("screen_id", "search");
                                }
                                props.put("time_played", (((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player.getCurrentPosition()) / 1000);
                                if(((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player.getDuration() != -1)
                                    props.put("video_duration", (((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player.getDuration()) / 1000);
                                ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player.getCurrentPosition();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Steps back one video: the previous Experience becomes current, clamped
                        // to row 0, and both neighbours are searched again around it. Example with
                        // rows [E, U, E, E] and prev 0: current becomes 0, prev -1, and next moves
                        // from 1 past the user row to 2.
                        currentPlaying = whatToPlayPrev;
                        if (currentPlaying < 0) {
                            currentPlaying = 0;
                        }
                        whatToPlayPrev = currentPlaying - 1;
                        whatToPlayNext = currentPlaying + 1;
                        // The forward search is skipped when next already sits on the last row, so
                        // next can rest on a last row that is not a video.
                        if (whatToPlayNext < datas.size() - 1) {
                            while (!datas.get(whatToPlayNext).getClass().equals(Experience.class) && whatToPlayNext < datas.size() - 1) {
                                whatToPlayNext++;
                            }
                        }
                        if (whatToPlayPrev < datas.size() - 1) {
                            while (whatToPlayPrev >= 0 && !datas.get(whatToPlayPrev).getClass().equals(Experience.class)) {
                                whatToPlayPrev--;
                            }
                        }
                        // When no earlier Experience exists, prev points at the current row, so a
                        // further scroll up lands on the same video.
                        if (whatToPlayPrev < 0) {
                            whatToPlayPrev = currentPlaying;
                        }

                    }
                }
                // Keeps prev at 0 or above for both scroll directions.
                if (whatToPlayPrev < 0) {
                    whatToPlayPrev = 0;
                }
                // The new current video starts only if its holder is stored and has a player.
                // Otherwise it starts later, when onViewAttachedToWindow finds that its position
                // equals currentPlaying.
                if (viewHolderArrayList.get(currentPlaying) != null && viewHolderArrayList.get(currentPlaying).getClass().equals(ExperienceHolder.class) && ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player != null) {
                    if (!((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player.getPlayerControl().isPlaying()) {
                        ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player.getPlayerControl().start();
                    }
                }
            } else {
                // When currentPlaying holds a non-video row, the stored video holder at
                // whatToPlayNext is started and made current, then next advances to the following
                // Experience or stops at the last row. Example with rows [C, E, U, E], current 0
                // and next 1: current becomes 1 and next moves past row 2 to 3.
                if (viewHolderArrayList.get(whatToPlayNext) != null && viewHolderArrayList.get(whatToPlayNext).getClass().equals(ExperienceHolder.class) && ((ExperienceHolder) viewHolderArrayList.get(whatToPlayNext)).player != null) {
                    ((ExperienceHolder) viewHolderArrayList.get(whatToPlayNext)).player.getPlayerControl().start();
                    currentPlaying = whatToPlayNext;
                    whatToPlayNext++;
                    while (whatToPlayNext < datas.size() - 1 && !datas.get(whatToPlayNext).getClass().equals(Experience.class)) {
                        whatToPlayNext++;
                    }
                }
            }
        }
    }

    /**
     * Undoes pause(): makes the TextureView visible again and sets play-when-ready on the current
     * player, if it has one.
     */
    public void play() {
        if (viewHolderArrayList.get(currentPlaying) != null && viewHolderArrayList.get(currentPlaying).getClass().equals(ExperienceHolder.class)) {
            ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).videoView.setAlpha(1f);
            if (((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player != null)
                ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player.setPlayWhenReady(true);
        }
    }

    /**
     * Turning full screen on opens the details screen for the current video. Turning it off
     * rebinds the rows through notifyDataSetChanged, which runs bind again on the shown holders
     * and so raises experienceCount.
     */
    public void setFullScreen(boolean b) {
        this.fullScreen = b;
        if (b) {
            // The index must be below the map's size and hold a stored holder, which is then cast
            // to ExperienceHolder.
            if (currentPlaying >= 0 && currentPlaying < viewHolderArrayList.size() && viewHolderArrayList.get(currentPlaying) != null)
                ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).loadVideoDetailsActivity();
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Pauses the current player and hides its TextureView with alpha 0; play() reverses both.
     */
    public void pause() {
        if (viewHolderArrayList.get(currentPlaying) != null && viewHolderArrayList.get(currentPlaying).getClass().equals(ExperienceHolder.class)) {

            if (((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player != null)
                ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).player.getPlayerControl().pause();
            ((ExperienceHolder) viewHolderArrayList.get(currentPlaying)).videoView.setAlpha(0f);
        }
    }

    /**
     * viewType comes from getItemViewType: 1 is a video, 2 a user, 3 a category and 4 a web-view
     * banner; any other value leaves holder null. Every holder is built with the adapter's context
     * rather than the parent's.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_card, parent, false);
            holder = new ExperienceHolder(v, mContext);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.discover_user_card, parent, false);
            holder = new UserHolder(v, mContext);
        } else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_card, parent, false);
            holder = new CategoryHolder(v, mContext);
        } else if (viewType == 4) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.discover_webview, parent, false);
            holder = new WebViewHolder(v, mContext);
        }
        return holder;
    }

    /**
     * Dispatches on the holder's exact class. Each bind reads datas at the given position and
     * captures that position in its click listeners.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        if (holder.getClass().equals(UserHolder.class))
            ((UserHolder) holder).bind((UserHolder) holder, position);
        else if (holder.getClass().equals(ExperienceHolder.class)) {
            ((ExperienceHolder) holder).bind((ExperienceHolder) holder, position);
        } else if (holder.getClass().equals(CategoryHolder.class)) {
            ((CategoryHolder) holder).bind((CategoryHolder) holder, position);
        } else if (holder.getClass().equals(WebViewHolder.class)) {
            ((WebViewHolder) holder).bind((WebViewHolder) holder, position);
        }
    }

    /**
     * Nothing happens on detach; a video's player is released instead when its TextureView surface
     * is destroyed.
     */
    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
    }

    /**
     * A row with a valid position gets a player for its video URL; preparePlayer reuses the
     * existing player when the URL matches. The player is then paused and restarted only if this
     * row is currentPlaying.
     */
    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        if (holder.getClass().equals(ExperienceHolder.class) && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            ((ExperienceHolder) holder).preparePlayer(true, ((ExperienceHolder) holder).videoView, ((Experience) datas.get(holder.getAdapterPosition())).getVideo_url());
            ((ExperienceHolder) holder).player.getPlayerControl().pause();
            if (holder.getAdapterPosition() == currentPlaying)
                ((ExperienceHolder) holder).player.getPlayerControl().start();
        }
        // The adapter position can be NO_POSITION (-1) during layout changes. In that case the
        // holder is stored under key -1. It no longer stands for the row it was stored under before.
        for (Map.Entry<Integer, ViewHolder> entry : viewHolderArrayList.entrySet()) {
            // Example: a holder stored under 3 and attached again for row 7 has its entry under 3
            // set to null and is then stored under 7.
            if (entry.getValue() == holder)
                entry.setValue(null);
        }
        viewHolderArrayList.put(holder.getAdapterPosition(), holder);
    }

    /**
     * Counts every item, whatever its class.
     */
    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Matches exact classes, so a subclass of one of these types, or any other class, gets 0; a
     * Category item, for example, gives 3.
     */
    @Override
    public int getItemViewType(int position) {
        int i = 0;
        if (datas.get(position).getClass().equals(Experience.class)) {
            i = 1;
        } else if (datas.get(position).getClass().equals(User.class)) {
            i = 2;
        } else if (datas.get(position).getClass().equals(Category.class)) {
            Log.d("CATEGORY", "RETURN");
            i = 3;
        } else if (datas.get(position).getClass().equals(DiscoveryWebView.class)) {
            i = 4;
        }
        return i;
    }

    /**
     * Resets the counter and the cursor: nb = 0 gives next 1 and prev 0, and the next Experience
     * bind then raises the count to 1, which starts that row's video and sets the cursor from its
     * position. An nb of 1 or more means no bind starts a video this way.
     */
    public void setExperienceCount(int nb) {
        experienceCount = nb;
        whatToPlayNext = experienceCount + 1;
        whatToPlayPrev = experienceCount;
    }


    /**
     * Common base that lets the adapter be typed over all four row holders. The subclasses are
     * inner classes so their binds can read datas, the fonts and the trackers.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View v, Context context) {
            super(v);

        }
    }

    /**
     * Row for a user: name, follower and contribution counts, picture, a follow toggle and a
     * horizontal strip of the user's contents.
     */
    public class UserHolder extends ViewHolder {
        private final CardView card;
        public final ImageView picture;
        public final TextView userName;
        public final TextView message;
        private final ImageView thumb;
        private final ImageView addButton;
        private final RecyclerView videoRecycler;
        public ContentAdapter videoAdapter;

        /**
         * Only looks up views; everything that depends on the data is set in bind, because the
         * holder is reused across user rows.
         */
        public UserHolder(View v, final Context context) {
            super(v, context);
            picture = (ImageView) v.findViewById(R.id.profile_picture);
            userName = (TextView) v.findViewById(R.id.user_notifying);
            message = (TextView) v.findViewById(R.id.action_notification);
            card = (CardView) v.findViewById(R.id.card_view);
            thumb = (ImageView) v.findViewById(R.id.notification_thumb);
            addButton = (ImageView) v.findViewById(R.id.add_user);
            videoRecycler = (RecyclerView) v.findViewById(R.id.video_recycler);
        }

        /**
         * Reads the User at position. The listeners capture position, so a click acts on whatever
         * item sits at that index in datas when the click happens.
         */
        public void bind(final UserHolder holder, final int position) {

            holder.userName.setText(((User) datas.get(position)).getFullName());
            holder.userName.setTypeface(latoSemiBold);
            Log.d("INTERNATIONNAL", ((User) datas.get(position)).getNbFollowers() + "/" + ((User) datas.get(position)).getContribution());
            // Joins the followers and contributions quantity strings with a bullet; each count is
            // passed both as the plural selector and as the format argument.
            holder.message.setText(mContext.getResources().getQuantityString(R.plurals.zalmetor_profile_followers, Integer.valueOf(((User) datas.get(position)).getNbFollowers()), Integer.valueOf(((User) datas.get(position)).getNbFollowers())) + " \u2022 " + mContext.getResources().getQuantityString(R.plurals.zalmetor_profile_contributions, Integer.valueOf(((User) datas.get(position)).getContribution()), Integer.valueOf(((User) datas.get(position)).getContribution())));
            holder.message.setTypeface(latoRegular);
            // A new layout manager and a new ContentAdapter are made on every bind, so a reused
            // holder shows only the current user's contents.
            LinearLayoutManager l = new LinearLayoutManager(mContext);
            l.setOrientation(LinearLayoutManager.HORIZONTAL);
            holder.videoRecycler.setLayoutManager(l);
            Log.d("CONTENTADAPTER", "3");
            holder.videoAdapter = new ContentAdapter(mContext, ((User) datas.get(position)).getContents());
            holder.videoRecycler.setAdapter(holder.videoAdapter);
            // Picasso is called only when the picture URL has more than one character.
            if (((User) datas.get(position)).getPictureUrl(mContext).length() > 1)
                Picasso.with(mContext).load(((User) datas.get(position)).getPictureUrl(mContext)).into(holder.picture);

            holder.thumb.setBackground(ContextCompat.getDrawable(mContext, R.drawable.follow));

            // The follow button shows the following or the follow drawable depending on
            // isFollower.
            if (((User) datas.get(position)).isFollower()) {
                holder.addButton.setBackgroundResource(R.drawable.following);
            } else {
                holder.addButton.setBackgroundResource(R.drawable.follow);
            }
            // thumb is given a drawable and then hidden.
            holder.thumb.setVisibility(View.GONE);
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Follow toggle: a POST follows and a DELETE unfollows, sent to
                    // host/v1/users/{current user id}/follow with followed_user_id in the JSON
                    // body.
                    JsonObject json = new JsonObject();
                    final User currentUser = new User(mContext);
                    json.addProperty("followed_user_id", ((User) datas.get(position)).get_id());
                    String http = "POST";
                    if (((User) datas.get(position)).isFollower())
                        http = "DELETE";
                    Ion.with(mContext).load(http, mContext.getString(R.string.host) + "/v1/users/" + currentUser.get_id() + "/follow").setHeader(CustomApplication.header(currentUser)).setJsonObjectBody(json).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // A failed request gives a null result and changes nothing. Only a
                            // response whose success is true flips isFollower and redraws the
                            // button.
                            if (result == null)
                                return;
                            Log.d("DEBUG", result.toString());
                            if (result.get("success").getAsBoolean()) {
                                ((User) datas.get(position)).setFollower(!((User) datas.get(position)).isFollower());
                                if (((User) datas.get(position)).isFollower()) {
                                    holder.addButton.setBackground(ContextCompat.getDrawable(mContext, R.drawable.following));
                                    // The count text is rewritten only when it contains
                                    // "followers", and its first space-separated word is read as
                                    // the number. For example, "12 followers • 3 contributions"
                                    // becomes "13 followers" after a follow.
                                    if (holder.message.getText().toString().contains("followers"))
                                        holder.message.setText(String.valueOf(Integer.valueOf(holder.message.getText().toString().split(" ")[0]) + 1) + " followers");
                                } else {
                                    holder.addButton.setBackground(ContextCompat.getDrawable(mContext, R.drawable.follow));
                                    if (holder.message.getText().toString().contains("followers"))
                                        holder.message.setText(String.valueOf(Integer.valueOf(holder.message.getText().toString().split(" ")[0]) - 1) + " followers");
                                }
                                // When the host is a NotificationActivity, it is told to update
                                // after the change.
                                if (mContext.getClass().equals(NotificationActivity.class))
                                    ((NotificationActivity) mContext).update();
                            }
                        }
                    });
                }
            });

            // Tapping the card opens that user's profile by id with a left-slide transition.
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mContext, ProfileActivity.class);
                    i.putExtra("id", ((User) datas.get(position)).get_id());
                    ((Activity) mContext).startActivity(i);
                    ((Activity) mContext).overridePendingTransition(com.zalmetor.zalmetor.R.animator.trans_left_in, com.zalmetor.zalmetor.R.animator.trans_left_out);
                }
            });

        }

    }

    /**
     * Row for a category: a label over a horizontal list of its contents. The layout manager is
     * set once here, while bind swaps in a new adapter.
     */
    public class CategoryHolder extends ViewHolder {

        private final TextView label;
        private final RecyclerView contentRecycler;
        public ContentAdapter contentAdapter;

        public CategoryHolder(View v, final Context context) {
            super(v, context);
            label = (TextView) v.findViewById(R.id.category_label);
            contentRecycler = (RecyclerView) v.findViewById(R.id.category_content_recyclerview);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            contentRecycler.setLayoutManager(linearLayoutManager);
        }

        /**
         * A new ContentAdapter is made on each bind for the category's contents.
         */
        public void bind(final CategoryHolder holder, final int position) {
            holder.label.setText(((Category) datas.get(position)).getLabel());
            holder.contentAdapter = new ContentAdapter(mContext, ((Category) datas.get(position)).getContents());
            holder.contentRecycler.setAdapter(holder.contentAdapter);
            holder.contentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Row for a banner that opens WebViewActivity; its icon, text, colours and background come
     * from the DiscoveryWebView item.
     */
    public class WebViewHolder extends ViewHolder {

        private final ImageView icon;
        private final TextView label;
        private final ImageView chevron;
        private final ConstraintLayout layout;

        public WebViewHolder(View v, final Context context) {
            super(v, context);
            icon = (ImageView) v.findViewById(R.id.webview_icon);
            label = (TextView) v.findViewById(R.id.webview_text);
            chevron = (ImageView) v.findViewById(R.id.webview_chevron);
            label.setTypeface(latoBold);
            layout = (ConstraintLayout) v.findViewById(R.id.webview_layout);
        }

        /**
         * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
         * getColor and getBackground must return colour strings such as #RRGGBB.
         */
        public void bind(final WebViewHolder holder, final int position) {
            Picasso.with(mContext).load(((DiscoveryWebView) datas.get(position)).getIcon()).into(icon);
            label.setText(((DiscoveryWebView) datas.get(position)).getMessage());
            label.setTextColor(Color.parseColor(((DiscoveryWebView) datas.get(position)).getColor()));
            layout.setBackgroundColor(Color.parseColor(((DiscoveryWebView) datas.get(position)).getBackground()));
            chevron.setColorFilter(Color.parseColor(((DiscoveryWebView) datas.get(position)).getColor()));
            // The whole DiscoveryWebView item is passed to WebViewActivity as the webview extra.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mContext, WebViewActivity.class);
                    i.putExtra("webview", ((DiscoveryWebView) datas.get(position)));
                    mContext.startActivity(i);
                    ((Activity) mContext).overridePendingTransition(com.zalmetor.zalmetor.R.animator.trans_left_in, com.zalmetor.zalmetor.R.animator.trans_left_out);
                }
            });
        }
    }

    /**
     * Row for a video post, which owns the player lifecycle. preparePlayer builds and prepares a
     * player for a URL, releasePlayer frees it, and playerNeedsPrepare records whether the current
     * player still needs prepare().
     */
    public class ExperienceHolder extends ViewHolder {
        public TextureView videoView;
        public CardView cardView;
        public TextView author, title, description, timeAgo;
        public TextView tags;
        public ImageView authorProfilePicture;
        public TextView xLikes, xComments;
        public TagsAdapter tagsAdapter;
        public Button bookmark_button;
        public Button edit_button;
        public Button comment_button;
        public ImageButton share_button;
        public Button reshare_button;
        private MediaController mediaController;
        /**
         * Created when the TextureView's texture becomes available and released when the texture
         * is destroyed.
         */
        public Surface surface;
        /**
         * Null until preparePlayer runs and again after releasePlayer; the adapter's scroll, play
         * and pause code checks for null before using it.
         */
        private DemoPlayer player;
        /**
         * URL the current player was built for; if the next preparePlayer call brings a different
         * URL, this player is released first.
         */
        private String playerUri;
        private EventLogger eventLogger;
        private boolean playerNeedsPrepare = true;
        /**
         * playerPosition and duration are read from the player by releasePlayer just before it is
         * released.
         */
        private long playerPosition;
        private long duration;
        private Context mmContext;
        private Button downloadButton;
        private View videoCache;
        private LinearLayout ownerLayout;
        private View privateSeparator;
        private TextView textIsPrivate;
        private ImageView imageIsPrivate;
        private TextView sharePrivateText;
        public TagContainerLayout mTagContainerLayout;

        /**
         * Sets up lookups and listeners that do not depend on the row; the comment button, the
         * video and the card all open the details screen.
         */
        public ExperienceHolder(View v, Context context) {
            super(v, context);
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
            privateSeparator = v.findViewById(R.id.private_separator);
            mTagContainerLayout = (TagContainerLayout) v.findViewById(R.id.tags);
            // Tapping a tag chip opens TagActivity for the tag's text; a long press does nothing.
            mTagContainerLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
                @Override
                public void onTagClick(int position, String text) {
                    Intent i = new Intent(mContext, TagActivity.class);
                    i.putExtra("tag", text);
                    mContext.startActivity(i);
                }
                @Override
                public void onTagLongClick(final int position, final String text) {
                }
            });

            bookmark_button = (Button) v.findViewById(R.id.card_like_button);
            edit_button = (Button) v.findViewById(R.id.card_edit_button);
            comment_button = (Button) v.findViewById(R.id.card_comment_button);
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
         * Opens the details screen for this row. The player is paused and its position passed as
         * frame, along with the Experience, the TextureView's drawing cache, the row position, the
         * full-screen flag and the calling class name. Request code 1 means the result goes to the
         * host activity's onActivityResult.
         */
        private void loadVideoDetailsActivity() {
            Intent i = new Intent(mContext, VideoDetailsActivityV2.class);
            if (player != null) {
                player.getPlayerControl().pause();
                Log.d("frame", String.valueOf(player.getCurrentPosition()));
                i.putExtra("frame", player.getCurrentPosition());
            }
            i.putExtra("experience", (Experience) datas.get(getAdapterPosition()));
            i.putExtra("bmp", videoView.getDrawingCache());
            i.putExtra("position", getAdapterPosition());
            i.putExtra("isFullScreen", fullScreen);
            i.putExtra("calling", mContext.getClass().toString());
            ((Activity) mContext).startActivityForResult(i, 1);
        }


        /**
         * Fills the video card from the Experience at position and attaches its click handlers;
         * every call also raises experienceCount.
         */
        public void bind(final ExperienceHolder holder, final int position) {
            experienceCount++;
            Log.d("CURRENTLIKE", ((Experience) datas.get(position)).getNb_likes());
            // Rows owned by the current user show the edit button and owner panel in place of
            // reshare. A private owned video also hides the like and comment buttons and shows the
            // private labels.
            if (((Experience) datas.get(position)).getUser().get_id().equals(currentUser.get_id())) {
                holder.edit_button.setVisibility(View.VISIBLE);
                holder.ownerLayout.setVisibility(View.VISIBLE);
                holder.privateSeparator.setVisibility(View.VISIBLE);
                holder.reshare_button.setVisibility(View.GONE);
                if (((Experience) datas.get(position)).isPublic()) {
                    holder.textIsPrivate.setVisibility(View.GONE);
                    holder.imageIsPrivate.setVisibility(View.GONE);
                    holder.sharePrivateText.setVisibility(View.GONE);
                    holder.bookmark_button.setVisibility(View.VISIBLE);
                    holder.comment_button.setVisibility(View.VISIBLE);
                } else {
                    holder.textIsPrivate.setVisibility(View.VISIBLE);
                    holder.imageIsPrivate.setVisibility(View.VISIBLE);
                    holder.sharePrivateText.setVisibility(View.VISIBLE);
                    holder.bookmark_button.setVisibility(View.GONE);
                    holder.comment_button.setVisibility(View.GONE);
                    holder.reshare_button.setVisibility(View.GONE);
                }
            } else{
                holder.reshare_button.setVisibility(View.VISIBLE);
                holder.edit_button.setVisibility(View.GONE);
                holder.ownerLayout.setVisibility(View.GONE);
                holder.privateSeparator.setVisibility(View.GONE);
                holder.sharePrivateText.setVisibility(View.GONE);
                holder.bookmark_button.setVisibility(View.VISIBLE);
                holder.comment_button.setVisibility(View.VISIBLE);
                holder.reshare_button.setVisibility(View.VISIBLE);
            }

            // Edit opens ShareVideoActivity in edit mode with the video's fields; when the host is
            // a FeedActivity, setEditing(true) is called on its fragment first.
            holder.edit_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mContext.getClass().equals(FeedActivity.class)){
                        (((FeedActivity)mContext).getFragment()).setEditing(true);
                    }
                    Intent i = new Intent(mContext, ShareVideoActivity.class);
                    i.putExtra("id", ((Experience) datas.get(position)).getId());
                    i.putExtra("isEdit", true);
                    i.putExtra("title", ((Experience) datas.get(position)).getTitle());
                    i.putExtra("description", ((Experience) datas.get(position)).getDescription());
                    // Tags are passed as the shown tag text, separated by spaces.
                    i.putExtra("tags", holder.tags.getText().toString());
                    i.putExtra("download", ((Experience) datas.get(position)).getDownload_url());
                    i.putExtra("public", ((Experience) datas.get(position)).isPublic());
                    i.putExtra("feed_position", position);
                    i.putExtra("calling", mContext.getClass().toString());
                    mContext.startActivity(i);
                }
            });
            Picasso.with(mContext).load(((Experience) datas.get(position)).getUser().getPictureUrl(mContext)).into(holder.authorProfilePicture);
            // The player is prepared on bind as well. Because the URL is the same, the later
            // preparePlayer call on attach keeps this player instead of building a second one.
            holder.preparePlayer(true, holder.videoView, ((Experience) datas.get(position)).getVideo_url());

            // The first Experience bound starts playing and anchors the cursor, and the second
            // sets next to its own row. Example with rows [C, E, U, E]: binding row 1 gives
            // current 1, next 2 and prev 1, then binding row 3 sets next to 3.
            if (experienceCount == 1) {
                holder.player.getPlayerControl().start();
                currentPlaying = position;
                whatToPlayNext = position + 1;
                whatToPlayPrev = position;
                JSONObject props = new JSONObject();
                try {
                    props.put("experience_id", ((Experience) datas.get(position)).getId());
                    props.put("feed_position", position);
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
                    mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction("action_video_play").build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (experienceCount == 2) {
                whatToPlayNext = position;
            }
            holder.author.setText(((Experience) datas.get(position)).getUser().getFullName());
            // Empty titles and descriptions are hidden rather than shown blank.
            if (((Experience) datas.get(position)).getTitle().equals("")) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
            }
            holder.title.setText(((Experience) datas.get(position)).getTitle());
            holder.author.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("id", ((Experience) datas.get(position)).getUser().get_id());
                    mContext.startActivity(intent);
                }
            });
            if (((Experience) datas.get(position)).getDescription().equals("")) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setVisibility(View.VISIBLE);
            }
            holder.description.setText(((Experience) datas.get(position)).getDescription());
            // xLikes shows the like-count string passed through Html.fromHtml; the bookmark
            // handler later reads this text back as a number.
            holder.xLikes.setText(Html.fromHtml(((Experience) datas.get(position)).getNb_likes()));
            holder.xComments.setText(Integer.toString(((Experience) datas.get(position)).getNb_comments()));
            holder.tagsAdapter = new TagsAdapter(mContext, ((Experience) datas.get(position)).getTags());
            if(((Experience) datas.get(position)).getTags().size() == 0)
                holder.tags.setVisibility(View.GONE);
            else
                holder.tags.setVisibility(View.GONE);
            // Each tag is followed by a space, so ["sea", "surf"] gives "sea surf ". This text is
            // used in the share message and in the edit extra.
            String tagString = new String();
            for (int i = 0; i < ((Experience) datas.get(position)).getTags().size(); i++) {
                Linkify.addLinks(holder.tags, Linkify.ALL);
                tagString += ((Experience) datas.get(position)).getTags().get(i) + (" ");
            }
            holder.tags.setText(tagString);
            // The chip container is cleared first so a reused holder does not keep the previous
            // row's tags.
            holder.mTagContainerLayout.removeAllTags();
            holder.mTagContainerLayout.setTags(((Experience) datas.get(position)).getTags());
            // The like count is stored as text and parsed with Integer.valueOf, so a non-numeric
            // value throws NumberFormatException here.
            holder.bookmark_button.setText(mContext.getResources().getQuantityString(R.plurals.zalmetor_nb_likes, Integer.valueOf(((Experience) datas.get(position)).getNb_likes()), Integer.valueOf(((Experience) datas.get(position)).getNb_likes())));
            holder.comment_button.setText(mContext.getResources().getQuantityString(R.plurals.zalmetor_nb_comments, ((Experience) datas.get(position)).getNb_comments(), ((Experience) datas.get(position)).getNb_comments()));
            // The bookmark, reshare and comment buttons take their active or idle icon and colour
            // from the item's flags. Both states are set explicitly, so a reused holder is reset.
            if (((Experience) datas.get(position)).isBookmarked()) {
                holder.bookmark_button.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.like_full, 0, 0, 0);
                holder.bookmark_button.setTextColor(ContextCompat.getColor(mContext, R.color.flame));
            } else {
                holder.bookmark_button.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.like_empty, 0, 0, 0);
                holder.bookmark_button.setTextColor(ContextCompat.getColor(mContext, R.color.separotor));

            }

            if (((Experience) datas.get(position)).isReshared()) {
                holder.reshare_button.setTextColor(ContextCompat.getColor(mContext, R.color.following));
                holder.reshare_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reshare_active, 0, 0, 0);
            }
            else {
                holder.reshare_button.setTextColor(ContextCompat.getColor(mContext, R.color.separotor));
                holder.reshare_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reshare, 0, 0, 0);
            }

            if (((Experience) datas.get(position)).isCommented()) {
                holder.comment_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_active, 0, 0, 0);
                holder.comment_button.setTextColor(ContextCompat.getColor(mContext, R.color.following));
            }
            else {
                holder.comment_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment, 0, 0, 0);
                holder.comment_button.setTextColor(ContextCompat.getColor(mContext, R.color.separotor));
            }

            // The text finally set on timeAgo is the view-count plural. It is set only when
            // getCreated_at parses with the UTC pattern below; on a ParseException the error is
            // printed and timeAgo keeps its previous text.
            long time_ago = 0;
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = formatter.parse(((Experience) datas.get(position)).getCreated_at());
                long milliseconds;
                long time;
                time_ago = TimeZone.getDefault().getRawOffset();
                milliseconds = date.getTime();
                time = System.currentTimeMillis() + time_ago - milliseconds;
                time_ago = time / (1000 * 60 * 60 * 24);
                if (time_ago == 0) {
                    time_ago = time / (1000 * 60 * 60);
                    if (time_ago == 0) {
                        time_ago = time / (1000 * 60);
                        if (time_ago == 0) {
                            time_ago = time / (1000);
                        }
                    }
                }
                String.valueOf(time_ago);
                holder.timeAgo.setText(mContext.getResources().getQuantityString(R.plurals.zalmetor_video_views, ((Experience) datas.get(position)).getNb_views(), ((Experience) datas.get(position)).getNb_views()));

            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Bookmark toggle: a DELETE when already bookmarked and a POST otherwise, sent to
            // host/v1/users/{current user id}/bookmarks with experience_id in the body.
            holder.bookmark_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String httpMethod;
                    if (((Experience) datas.get(position)).isBookmarked())
                        httpMethod = "DELETE";
                    else
                        httpMethod = "POST";
                    Log.d("HTTP", httpMethod);
                    JsonObject json = new JsonObject();
                    json.addProperty("experience_id", ((Experience) datas.get(position)).getId());
                    Ion.with(mContext).load(httpMethod,
                            mContext.getString(R.string.host) + "/v1/users/" + currentUser.get_id() + "/bookmarks")
                            .setHeader(CustomApplication.header(currentUser))
                            .setJsonObjectBody(json).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {

                            // Errors are printed, and a null result changes nothing.
                            if (e != null)
                                e.printStackTrace();
                            if (result != null) {
                                // Nothing changes unless success is true; then, after either
                                // branch, the bookmarked flag flips.
                                if (result.get("success").getAsBoolean()) {
                                    // A response carrying a result field is treated as a new like,
                                    // and one without it as an unlike. With likes "5", a like
                                    // stores and shows 6 and an unlike stores and shows 4.
                                    if (result.has("result")) {
                                        ((Experience) datas.get(position)).setNb_likes(String.valueOf(Integer.valueOf(((Experience) datas.get(position)).getNb_likes()) + 1));
                                        holder.bookmark_button.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.like_full, 0, 0, 0);
                                        holder.bookmark_button.setTextColor(ContextCompat.getColor(mContext, R.color.flame));
                                        holder.bookmark_button.setText(mContext.getResources().getQuantityString(R.plurals.zalmetor_nb_likes, Integer.valueOf(((Experience) datas.get(position)).getNb_likes()) + 1));
                                        holder.bookmark_button.setText(mContext.getResources().getQuantityString(R.plurals.zalmetor_nb_likes, Integer.valueOf(((Experience) datas.get(position)).getNb_likes()), Integer.valueOf(((Experience) datas.get(position)).getNb_likes())));
                                        // xLikes is read back as an integer and raised by one.
                                        holder.xLikes.setText(String.valueOf(Integer.valueOf(holder.xLikes.getText().toString()) + 1));
                                        JSONObject props = new JSONObject();
                                        try {
                                            props.put("experience_id", ((Experience) datas.get(position)).getId());
                                            props.put("feed_position", position);
                                            if (mContext.getClass().equals(FeedActivity.class)) {
                                                props.put("screen_id", "feed");
                                            } else if (mContext.getClass().equals(ProfileActivity.class)) {
                                                props.put("screen_id", "profile");
                                            } else if (mContext.getClass().equals(DiscoveryActivity.class)) {
                                                props.put("screen_id", "search");
                                            }
                                            props.put("video_display_format", "feed");
                                            props.put("nb_like", Integer.valueOf(((Experience) datas.get(position)).getNb_likes()));
                                            mixpanel.track("action_video_like", props);
                                            mTracker.send(new HitBuilders.EventBuilder().setCategory("feed").setAction("action_video_like").build());
                                        } catch (JSONException ee) {
                                            ee.printStackTrace();
                                        }
                                    } else {
                                        ((Experience) datas.get(position)).setNb_likes(String.valueOf(Integer.valueOf(((Experience) datas.get(position)).getNb_likes()) - 1));
                                        holder.bookmark_button.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.like_empty, 0, 0, 0);
                                        holder.bookmark_button.setTextColor(ContextCompat.getColor(mContext, R.color.separotor));
                                        // After an unlike, xLikes is set from the stored count.
                                        holder.xLikes.setText(String.valueOf(((Experience) datas.get(position)).getNb_likes()));
                                        holder.bookmark_button.setText(mContext.getResources().getQuantityString(R.plurals.zalmetor_nb_likes, Integer.valueOf(((Experience) datas.get(position)).getNb_likes()), Integer.valueOf(((Experience) datas.get(position)).getNb_likes())));
                                        JSONObject props = new JSONObject();
                                        try {
                                            props.put("experience_id", ((Experience) datas.get(position)).getId());
                                            props.put("feed_position", position);
                                            if (mContext.getClass().equals(FeedActivity.class)) {
                                                props.put("screen_id", "feed");
                                                props.put("video_display_format", "feed");
                                            } else if (mContext.getClass().equals(ProfileActivity.class)) {
                                                props.put("screen_id", "profile");
                                                props.put("video_display_format", "feed");
                                            } else if (mContext.getClass().equals(DiscoveryActivity.class)) {
                                                props.put("screen_id", "search");
                                                props.put("video_display_format", "feed");
                                            }
                                            props.put("nb_like", Integer.valueOf(((Experience) datas.get(position)).getNb_likes()));
                                            mixpanel.track("action_video_unlike", props);
                                            mTracker.send(new HitBuilders.EventBuilder().setCategory("feed").setAction("action_video_unlike").build());
                                        } catch (JSONException ee) {
                                            ee.printStackTrace();
                                        }
                                    }
                                    ((Experience) datas.get(position)).setBookmarked(!((Experience) datas.get(position)).isBookmarked());
                                }
                            }
                        }
                    });
                }
            });
            // Share reports the event first, then starts an ACTION_SEND intent carrying a
            // plain-text message.
            holder.share_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject props = new JSONObject();
                    try {
                        props.put("experience_id", ((Experience) datas.get(position)).getId());
                        if (mContext.getClass().equals(FeedActivity.class)) {
                            props.put("screen_id", "feed");
                            props.put("video_display_format", "feed");
                        } else if (mContext.getClass().equals(ProfileActivity.class)) {
                            props.put("screen_id", "profile");
                            props.put("video_display_format", "feed");
                        } else if (mContext.getClass().equals(DiscoveryActivity.class)) {
                            props.put("screen_id", "search");
                            props.put("video_display_format", "feed");
                        }
                        mixpanel.track("action_video_share", props);
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("feed").setAction("action_video_share").build());
                    } catch (JSONException ee) {
                        ee.printStackTrace();
                    }

                    Intent sharing = new Intent(android.content.Intent.ACTION_SEND);
                    sharing.setType("text/plain");
                    // The shared text joins the title, the #zalmetor tag, the shown tag text, and the
                    // share URL.
                    sharing.putExtra(android.content.Intent.EXTRA_TEXT, ((Experience) datas.get(position)).getTitle() + " #zalmetor " + holder.tags.getText().toString() + " " + ((Experience) datas.get(position)).getShare_url());
                    mContext.startActivity(sharing);
                }
            });
            holder.reshare_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reshare(v, position);
                }
            });
            // Download shows a toast and reports the event. Ion then writes the download URL's
            // content to /sdcard/Download/{id}.mp4 and shows the saved path in a toast, or an
            // error message when no file comes back.
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Toast.makeText(mContext, "Download Start", Toast.LENGTH_SHORT).show();
                    JSONObject props = new JSONObject();
                    try {
                        props.put("experience_id",  ((Experience) datas.get(position)).getId());
                        String callingActivity = mContext.getClass().toString();
                        if (callingActivity.equals(FeedActivity.class.toString()))
                            props.put("screen_id", "feed");
                        else if (callingActivity.equals(ProfileActivity.class.toString()))
                            props.put("screen_id", "profile");
                        else if (callingActivity.equals(DiscoveryActivity.class.toString()))
                            props.put("screen_id", "search");
                        props.put("feed_position", position);
                        mixpanel.track("action_video_download", props);
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("feed").setAction("action_video_download").build());
                    }catch(JSONException ee){
                        ee.printStackTrace();
                    }

                    Ion.with(mContext).load(((Experience) datas.get(position)).getDownload_url())
                            .write(new File("/sdcard/Download/" + ((Experience) datas.get(position)).getId() + ".mp4"))
                            .setCallback(new FutureCallback<File>() {
                                @Override
                                public void onCompleted(Exception e, File file) {
                                    if (e != null)
                                        e.printStackTrace();
                                    if (file != null)
                                        Toast.makeText(mContext, "Download Completed " + file.getPath(), Toast.LENGTH_SHORT).show();
                                    else
                                        Toast.makeText(mContext, "Something went wrong sorry", Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            });
        }

        /**
         * Reshare toggle: a DELETE when already reshared and a POST otherwise, sent to
         * host/v1/experiences/{id}/reshare with no body; v is the reshare button that was clicked.
         */
        private void reshare(final View v, final int position) {
            String httpMethod = new String();
            if (((Experience) datas.get(position)).isReshared())
                httpMethod = "DELETE";
            else
                httpMethod = "POST";
            Ion.with(mContext).load(httpMethod,
                    mContext.getString(R.string.host) + "/v1/experiences/" + ((Experience) datas.get(position)).getId() + "/reshare")
                    .setHeader(CustomApplication.header(currentUser))
                    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    if (result == null)
                        return;
                    Log.d("DEBUG", result.toString());
                    // Only a true success changes state. The flag flips, then the button shows the
                    // active icon, or the idle icon and colour together with an unreshare event.
                    if (result.get("success").getAsBoolean()) {
                        ((Button) v).setTextColor(ContextCompat.getColor(mContext, R.color.following));
                        ((Experience) datas.get(position)).setReshared(!((Experience) datas.get(position)).isReshared());
                        if(((Experience)datas.get(position)).isReshared())
                            ((Button) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.reshare_active, 0, 0, 0);
                        else {
                            ((Button) v).setTextColor(ContextCompat.getColor(mContext, R.color.separotor));
                            ((Button) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.reshare, 0, 0, 0);
                            JSONObject props = new JSONObject();
                            try {
                                props.put("experience_id", ((Experience) datas.get(position)).getId());
                                props.put("feed_position", position);
                                if (mContext.getClass().equals(FeedActivity.class)) {
                                    props.put("screen_id", "feed");
                                } else if (mContext.getClass().equals(ProfileActivity.class)) {
                                    props.put("screen_id", "profile");
                                } else if (mContext.getClass().equals(DiscoveryActivity.class)) {
                                    props.put("screen_id", "search");
                                }
                                // nb_reshare is read from result.user_context.is_reshared in the
                                // response.
                                props.put("nb_reshare", result.get("result").getAsJsonObject().get("user_context").getAsJsonObject().get("is_reshared").getAsInt());
                                props.put("video_display_format", "feed");
                                mixpanel.track("action_video_unreshare", props);
                                mTracker.send(new HitBuilders.EventBuilder().setCategory("feed").setAction("action_video_unreshare").build());
                            } catch (JSONException ee) {
                                ee.printStackTrace();
                            }
                        }
                        // The reshare event is sent only when the flipped flag is now true.
                        if(((Experience)datas.get(position)).isReshared()) {
                        JSONObject props = new JSONObject();
                            try {
                                props.put("experience_id", ((Experience) datas.get(position)).getId());
                                props.put("feed_position", position);
                                if (mContext.getClass().equals(FeedActivity.class)) {
                                    props.put("screen_id", "feed");
                                } else if (mContext.getClass().equals(ProfileActivity.class)) {
                                    props.put("screen_id", "profile");
                                } else if (mContext.getClass().equals(DiscoveryActivity.class)) {
                                    props.put("screen_id", "search");
                                }
                                props.put("nb_reshare", result.get("result").getAsJsonObject().get("user_context").getAsJsonObject().get("is_reshared").getAsInt());
                                props.put("video_display_format", "feed");
                                mixpanel.track("action_video_reshare", props);
                                mTracker.send(new HitBuilders.EventBuilder().setCategory("feed").setAction("action_video_reshare").build());
                            } catch (JSONException ee) {
                                ee.printStackTrace();
                            }
                        }

                    }
                }
            });
        }

        /**
         * Builds the player only if this holder has none for this video. It prepares it once, then
         * leaves it paused. play-when-ready is set first, then pause() overrides it at once.
         */
        private void preparePlayer(boolean playWhenReady, final TextureView surfaceView, final String uri) {
            // A holder reused for another row drops the player of its previous video.
            if (player != null && !TextUtils.equals(uri, playerUri))
                releasePlayer();
            // A new player gets the event logger as its listener, info listener and internal-error
            // listener, and the media controller is pointed at its player control.
            if (player == null) {
                Log.d("Prepared", "inprepare");
                // An HLS stream is built for uri.
                player = new DemoPlayer(new HlsRendererBuilder(mmContext, Util.getUserAgent(mmContext, "ExoPlayerDemo"), uri));
                playerUri = uri;
                mediaController.setMediaPlayer(player.getPlayerControl());
                mediaController.setEnabled(true);
                // The logger session started here is ended in releasePlayer.
                eventLogger = new EventLogger(player);
                eventLogger.startSession();
                player.addListener(eventLogger);
                player.setInfoListener(eventLogger);
                player.setInternalErrorListener(eventLogger);
            }
            // prepare() runs once per player; releasePlayer sets the flag again so the next player
            // is prepared too.
            if (playerNeedsPrepare) {
                player.prepare();
                playerNeedsPrepare = false;
            }
            player.setPlayWhenReady(playWhenReady);
            player.getPlayerControl().pause();
            // The texture listener is replaced on every call, so the listener from the latest
            // call, with that call's uri, handles the surface events.
            surfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    // A new Surface wraps the texture and is given to the player. If the player
                    // was released in the meantime, preparePlayer builds a new one with
                    // play-when-ready off.
                    surface = new Surface(surfaceTexture);
                    if (player != null) {
                        player.setSurface(surface);
                    } else {
                        preparePlayer(false, surfaceView, uri);
                    }
                    Log.d("VIDEOVIEWSIZE", String.valueOf(videoView.getWidth()) + " / " + videoView.getLayoutParams().height);
                    // resize receives the item's stored video width and height together with the
                    // TextureView and the cache view.
                    player.resize(((Experience) datas.get(getAdapterPosition())).getWidth(), ((Experience) datas.get(getAdapterPosition())).getHeight(), videoView, videoCache);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                // Destroying the surface releases the player and the Surface made for it;
                // returning true lets the TextureView free the SurfaceTexture.
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    releasePlayer();
                    ExperienceHolder.this.surface.release();
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });

        }

        /**
         * Saves the duration and position, frees the player and ends the logger session. A second
         * call does nothing because player is then null.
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
