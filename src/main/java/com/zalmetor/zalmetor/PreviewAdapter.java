/*
 * RecyclerView adapter for video preview cards. Each card plays its preview URL through a
 * DemoPlayer on a TextureView, draws a bar of colored segments from the preview's distribution,
 * and has post and switch-music buttons. Only the preview at currentPlaying is meant to play:
 * play, pause, changePlay and setProgress reach players through holders, which maps each preview
 * id to its latest bound ViewHolder. Players are prepared on bind and attach, and released on
 * detach, on setPreviews and after a music switch. Preview starts and stops are reported to
 * Mixpanel and Analytics. The context must be a CreateExperienceActivity.
 */
package com.zalmetor.zalmetor;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zalmetor.zalmetor.player.CustomMediaController;
import com.zalmetor.zalmetor.player.DemoPlayer;
import com.zalmetor.zalmetor.player.EventLogger;
import com.zalmetor.zalmetor.player.ExtractorRendererBuilder;
import com.zalmetor.zalmetor.player.HlsRendererBuilder;
import com.google.android.exoplayer.util.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.ViewHolder> {

    /**
     * Adapter positions are indexes into this array. setPreviews replaces it whole, and
     * switchAction replaces single entries.
     */
    private Preview[] previews;
    /**
     * Index of the one preview that should be playing. It is read when binding and attaching to
     * decide whether a player starts.
     */
    public int currentPlaying = 0;
    public Context mContext;
    private final Typeface latoBold;
    /**
     * Its name is written on every card's switch button, so setCurrentMusic must be called before
     * the first bind.
     */
    private Parameter currentMusic;
    /**
     * Keyed by preview id, not by position. An entry is added or replaced on each bind and is
     * never removed here.
     */
    private HashMap<String, ViewHolder> holders;
    private MixpanelAPI mixpanel;
    private final Tracker mTracker;

    public PreviewAdapter(Context context, Preview[] myDataset) {

        previews = myDataset;
        mContext = context;
        holders = new HashMap<>();

        mixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.mix_panel_token));
        // Requires the context to be an Activity whose application is CustomApplication.
        mTracker = ((CustomApplication) ((Activity) mContext).getApplication()).getDefaultTracker();
        latoBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Bold.ttf");
    }



    /**
     * Pauses the current preview's player and stops its progress thread. play does the reverse by
     * starting a new thread. Neither changes currentPlaying.
     */
    public void pause(){
        // The current preview may not be bound yet, for example just after the previews change.
        if (previews.length > 0 && holders.get(previews[currentPlaying].getId()) != null && holders.get(previews[currentPlaying].getId()).player != null) {
            holders.get(previews[currentPlaying].getId()).player.getPlayerControl().pause();
            if(holders.get(previews[currentPlaying].getId()).progressThread != null)
                holders.get(previews[currentPlaying].getId()).progressThread.interrupt();
        }
    }
    public void play(){
        if (previews.length > 0 && holders.get(previews[currentPlaying].getId()) != null && holders.get(previews[currentPlaying].getId()).player != null) {
            holders.get(previews[currentPlaying].getId()).player.getPlayerControl().start();
            holders.get(previews[currentPlaying].getId()).newProgressThread();
        }
    }

    /**
     * Stops old and starts next. The old player is paused, its progress thread interrupted and its
     * controller hidden, and a stop event is sent. The next player is rewound to 0 and started
     * with a new progress thread, and a start event is sent.
     */
    public void changePlay(int next, int old) {
        // Example with 3 previews: old -1 becomes 0, old 5 becomes 2 and next 7 becomes 2. next is
        // clamped only from above.
        if (old < 0) {
            old = 0;
        }
        if (old >= previews.length) {
            old = previews.length - 1;
        }
        if (next >= previews.length) {
            next = previews.length - 1;
        }
        if (previews.length > 0 ) {

            if (holders.get(previews[old].getId()) != null && holders.get(previews[old].getId()).player != null) {
                holders.get(previews[old].getId()).player.getPlayerControl().pause();
                if (holders.get(previews[old].getId()).progressThread != null)
                    holders.get(previews[old].getId()).progressThread.interrupt();
                holders.get(previews[old].getId()).mediaController.hide();
                JSONObject props = new JSONObject();
                try {
                    props.put("preview_id", previews[old].getId());
                    // Positions are in milliseconds and divided with integer division, so 12500 is
                    // sent as 12 seconds.
                    props.put("time_played", (holders.get(previews[old].getId()).player.getCurrentPosition() / 1000));
                    // A duration of -1 is left out of the properties rather than sent as a length.
                    if (holders.get(previews[old].getId()).player.getDuration() != -1)
                        props.put("preview_length", (holders.get(previews[old].getId()).player.getDuration() / 1000));
                    // A preview still at position 0 never sent a stop event, although the
                    // properties were built.
                    if (holders.get(previews[old].getId()).player.getCurrentPosition() > 0) {
                        mixpanel.track("action_edit_preview_stop", props);
                        mTracker.send(new HitBuilders.EventBuilder().setAction("action_edit_preview_stop").build());
                    }
                } catch (JSONException ee) {
                    ee.printStackTrace();
                }

            }


            if (holders.get(previews[next].getId()) != null && holders.get(previews[next].getId()).player != null) {
                // Rewinding to 0 makes a preview played earlier start again from its beginning.
                holders.get(previews[next].getId()).player.seekTo(0);
                holders.get(previews[next].getId()).player.getPlayerControl().start();
                holders.get(previews[next].getId()).newProgressThread();
                holders.get(previews[next].getId()).mediaController.show(500);
                JSONObject props = new JSONObject();
                try {
                    props.put("preview_index", next);
                    props.put("preview_id", previews[next].getId());
                    mixpanel.track( "action_edit_preview_start", props);
                    mTracker.send(new HitBuilders.EventBuilder().setAction("action_edit_preview_start").build());
                } catch (JSONException ee) {
                    ee.printStackTrace();
                }
            }
            // Updated even when next has no bound player. The next bind or attach of that position
            // then prepares it with play set, because both compare the position to currentPlaying.
            currentPlaying = next;

        }
    }

    public String getCurrentPlayingPreviewId(){
        // Returns null when currentPlaying is not a valid index, for example when the array is
        // empty.
        return previews.length > currentPlaying ? previews[currentPlaying].getId(): null;
    }

    public void releaseAllPlayer() {
        for(String key : holders.keySet())
        {
            holders.get(key).releasePlayer();
        }
    }

    public void setCurrentMusic(Parameter currentMusic) {
        this.currentMusic = currentMusic;
    }

    /**
     * loading has a maximum of 100, so a progress of 50 fills half the bar.
     */
    public void setProgress(String id, int progress){
        Log.d("PROGRESSING2", String.valueOf(progress));
        // A preview that is not bound yet has no holder to show the progress.
        if(getCurrentPlaying() >= 0 && holders.get(id) != null) {
            Log.d("PROGRESSING3", String.valueOf(progress));
            holders.get(id).loading.setProgress(progress);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PreviewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
        // The holder gets the adapter's context rather than the parent's, and its media controller
        // and players are built from it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.preview_card, parent, false);
        return new ViewHolder(v, mContext);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Log.d("ONBIND", previews[position].getId());
        // Only the card at currentPlaying is prepared to play; every other card is prepared
        // paused.
        boolean play = false;
        holder.loading.setVisibility(View.VISIBLE);




            if (position == currentPlaying)
                play = true;

            // Without a url no player is prepared here and the loading bar stays visible, which
            // lets setProgress report generation progress on it.
            if (previews[position].getUrl() != null) {

                Log.d("MEDIAPREPARELOGGER", "preview = "+previews[position].getId()+" url "+previews[position].getUrl());
                holder.preparePlayer(play, holder.videoView, previews[position].getUrl());

                holder.loading.setVisibility(View.GONE);
                holder.switchMusicButton.setVisibility(View.VISIBLE);
            }
        holder.mediaController.show(500);
        // Tapping the video toggles the media controller.
        holder.videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(holder.mediaController.isShowing())
                    holder.mediaController.hide();
                else
                    holder.mediaController.show();

            }
        });

            // Each distribution entry has "in" and "out" values and becomes one segment of the
            // bar.
            JsonArray dist = previews[position].getDistribution();
        float totalWeight =0f;

        holder.distribution.removeAllViews();

            if (dist != null) {

                int i;
                for (i = 0; i < dist.size(); i++) {
                    // The weight equals (out - in) / 1000: with in 2000 and out 5000 it is 1 /
                    // (1000 / 3000) = 3. An entry with out equal to in divides by zero to infinity
                    // and gets weight 0.
                    float weight = 1f / (1000f/(dist.get(i).getAsJsonObject().get("out").getAsFloat() - dist.get(i).getAsJsonObject().get("in").getAsFloat()));
                    totalWeight += weight;
                }
                // With the weight sum set to the total, each segment's width is proportional to
                // its length.
                holder.distribution.setWeightSum(totalWeight);
                for (i = 0; i < dist.size(); i++) {

                    View segment = new View(mContext);
                    float weight = 1f / (1000f/(dist.get(i).getAsJsonObject().get("out").getAsFloat() - dist.get(i).getAsJsonObject().get("in").getAsFloat()));
                    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
                    totalWeight+=weight;

                    // A 2 px right margin separates segments; the last one has none.
                    if(i != dist.size() - 1) {
                        ll.setMargins(0, 0, 2, 0);
                    }
                    segment.setLayoutParams(ll);
                    // Segment i takes the color resource of the activity's i-th data entry, so
                    // that list needs at least as many entries as the distribution.
                    segment.setBackgroundColor(ContextCompat.getColor(mContext, ((CreateExperienceActivity)mContext).getDatas().get(i).getColor()));
                    segment.setVisibility(View.VISIBLE);

                    holder.distribution.addView(segment, ll);
                }
            }

        // Any earlier holder stored for this id is replaced, so holders only ever references the
        // most recent binding; its player stops, as a preview bound again (when its url arrives)
        // gets another holder.
        if (holders.get(previews[position].getId()) != null && holders.get(previews[position].getId()) != holder)
            holders.get(previews[position].getId()).releasePlayer();
        holders.put(previews[position].getId(), holder);


        holder.postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CreateExperienceActivity)mContext).postAction();
            }
        });
        holder.switchMusicButton.setText(currentMusic.getName());
        holder.switchMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captures the bind-time position, which switchAction uses as the index into
                // previews.
                holder.switchAction(position);
            }
        });
    }


    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // The player is released when the view leaves the window to free the decoder;
        // onViewAttachedToWindow prepares it again, playing only if it is the current preview.
        holder.releasePlayer();
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        Log.d("PREVIEWADAPTER", "ONATTACHED");
        // Uses the current adapter position as the index into previews; the player starts only if
        // that position is currentPlaying.
        holder.preparePlayer(holder.getAdapterPosition() == currentPlaying, holder.videoView, previews[holder.getAdapterPosition()].getUrl());
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return previews.length;
    }

    public Preview[] getPreviews() {
        return previews;
    }

    /**
     * Releases every player and resets currentPlaying to 0 before swapping, so an old index never
     * points into the new array. It does not notify the RecyclerView of the change.
     */
    public void setPreviews(Preview[] _previews) {
        for (String key : holders.keySet()) {
            holders.get(key).releasePlayer();
        }

        currentPlaying = 0;
        previews = _previews;

    }

    public int getCurrentPlaying() {
        return currentPlaying;
    }

    public boolean isPreviewPlaying(String id) {
        // False when the id has no holder or the holder has no player.
        return holders.get(id) != null && holders.get(id).player != null && holders.get(id).player.getPlayerControl().isPlaying();
    }

    /**
     * Holds one card's views together with its player, event logger, media controller and progress
     * thread. As an inner class it reads previews, latoBold and mContext from the adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private DemoPlayer player;

        public TextureView videoView;
        private final FrameLayout videoLayout;
        private Context hContext;
        private Surface surface;
        public ProgressBar progressBar;
        private LinearLayout distribution;
        public View cache;
        public ProgressBar loading;
        private Button postButton;
        public Button switchMusicButton;
        public SeekThread progressThread;
        private EventLogger eventLogger;
        private CustomMediaController mediaController;

        /**
         * True whenever the player has been created or released but not yet prepared.
         */
        private boolean playerNeedsPrepare;
        private ArrayList<View> views;


        public ViewHolder(View v, Context context) {
            super(v);
            hContext = context;

            videoLayout = v.findViewById(R.id.video_layout);
            videoView = v.findViewById(R.id.preview_texture);

            distribution = v.findViewById(R.id.preview_distribution);

            mediaController = new CustomMediaController(hContext);
            cache = v.findViewById(R.id.cache);
            loading = v.findViewById(R.id.loading);
            loading.setMax(100);
            postButton = v.findViewById(R.id.post);
            postButton.setTypeface(latoBold);

            progressBar = v.findViewById(R.id.preview_progress);



            switchMusicButton = v.findViewById(R.id.switch_music);
            switchMusicButton.setTypeface(latoBold);

            playerNeedsPrepare = true;
            views = new ArrayList<>();
        }



        private void preparePlayer(boolean playWhenReady, final TextureView surfaceView, String uri) {
            if (player == null) {
                // The player type is chosen from the url suffix: "m3u8" uses the HLS builder and
                // "mp4" uses the extractor builder on the parsed Uri.
                if (uri.endsWith("m3u8"))
                    player = new DemoPlayer(new HlsRendererBuilder(hContext, Util.getUserAgent(hContext, "ExoPlayerDemo"), uri));
                else if (uri.endsWith("mp4"))
                    player = new DemoPlayer(new ExtractorRendererBuilder(hContext, Util.getUserAgent(hContext, "ExoPlayerDemo"), Uri.parse(uri)));
                playerNeedsPrepare = true;


                // The controller is wired to the new player's control and anchored to the video
                // layout.
                mediaController.setMediaPlayer(player.getPlayerControl());
                mediaController.setEnabled(true);
                mediaController.setAnchorView(videoLayout, true);
                mediaController.show(500);

                // The event logger receives player, info and internal error events;
                // setHaveToLoop(true) is passed to it before its session starts.
                eventLogger = new EventLogger(player);
                eventLogger.setHaveToLoop(true);
                eventLogger.startSession();
                player.addListener(eventLogger);
                player.setInfoListener(eventLogger);
                player.setInternalErrorListener(eventLogger);
            }
            // A player is prepared only once; later calls only change play-when-ready and the
            // surface listener.
            if (playerNeedsPrepare) {

                player.prepare();
                playerNeedsPrepare = false;
            }
            player.setPlayWhenReady(playWhenReady);
            // Each call installs a new listener that replaces the previous one, and the player
            // gets a surface only when the texture becomes available.
            surfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture ssurface, int width, int height) {
                    surface = new Surface(ssurface);
                    if (player != null) {
                        player.setSurface(surface);
                        // The video is sized to the width and height of the preview at the
                        // holder's current adapter position.
                        player.resize(previews[getAdapterPosition()].getWidth(), previews[getAdapterPosition()].getHeight(), videoView, null);
                        mediaController.show(500);
                        progressBar.setMax(player.getPlayerControl().getDuration());


                        // The old thread is interrupted before it is replaced, so each holder has
                        // one progress thread. A paused card's thread is created but not started.
                        if (progressThread != null)
                            progressThread.interrupt();
                        progressThread = new SeekThread();
                        if(playWhenReady)
                            progressThread.start();

                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });
        }



        /**
         * Does nothing without a player. Otherwise it releases the player, marks it as needing
         * preparation, ends the logger session and stops the progress thread, so the next
         * preparePlayer builds a fresh player.
         */
        public void releasePlayer() {
            if (player != null) {
                player.release();
                player = null;
                playerNeedsPrepare = true;
                eventLogger.endSession();
                eventLogger = null;
                if(progressThread != null)
                    progressThread.interrupt();
            }

        }


        /**
         * Asks the server to regenerate the music of the preview at position, sending the user's
         * header. The URL is built from the host, the activity's video pipeline id and the preview
         * id.
         */
        private void switchAction(final int position) {
            Log.d("Switch music listener", "1");
            Ion.with(mContext)
                    .load("POST", mContext.getString(R.string.host) + "/v2/vp/" + ((CreateExperienceActivity) mContext).getVideoPipeline().getId() + "/previews/" + previews[position].getId() + "/regenerate_music")
                    .setHeader(CustomApplication.header(new User(mContext)))
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, final JsonObject result) {
                            Log.d("Switch", "onCompleted: "+result);

                            // A request failure only prints the stack trace, and a response whose
                            // success is false leaves the card unchanged.
                            if (e != null)
                                e.printStackTrace();
                            else
                                if (result.get("success").getAsBoolean()) {

                                    Log.d("SWITCHMUSIC", result.toString());

                                    // The old player is released before the preview is replaced.
                                    // notifyItemChanged then rebinds the card, which prepares a
                                    // new player for the returned preview's url.
                                    releasePlayer();

                                    previews[position] = new Preview(result.get("result").getAsJsonObject());
                                    notifyItemChanged(position);

                                }
                        }
                    });
        }

        /**
         * Replaces any running thread with one that starts at once, so only one thread updates
         * this card's bar.
         */
        public void newProgressThread(){
            if (progressThread != null)
                progressThread.interrupt();
            progressThread = new SeekThread();
            progressThread.start();
        }

        /**
         * Copies the player position into progressBar in a loop with no sleep, until it is
         * interrupted or an exception is thrown, for example after releasePlayer sets player to
         * null.
         */
        public class SeekThread extends Thread {
            public SeekThread() {
                super(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (!Thread.currentThread().isInterrupted()) {

                                // The maximum is checked again on every pass because the duration
                                // may not be known yet when the surface arrives.
                                if(progressBar.getMax() != player.getPlayerControl().getDuration())
                                    progressBar.setMax(player.getPlayerControl().getDuration());
                                progressBar.setProgress(player.getPlayerControl().getCurrentPosition());
                            }
                        } catch (final Exception e) {
                            Log.d("STACKTRACE", "CATCH");
                            e.printStackTrace();
                        }
                    }
                });
            }

        }


    }
}
