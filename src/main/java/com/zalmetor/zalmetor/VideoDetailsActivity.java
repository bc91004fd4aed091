/*
 * Plays one experience's HLS video on a TextureView and shows its comments and the users who
 * bookmarked (liked) it, lets the user post comments and toggle their own bookmark, and reports
 * these actions to Mixpanel and Google Analytics. onCreate only reads the experience and the
 * analytics clients; init(), run from every onResume, builds the layout, listeners, network loads
 * and player again. onPause keeps the playback position in the intent's "frame" extra and releases
 * the player, so the next init seeks back to it. One RecyclerView and one count label are shared
 * between the comment list and the likers list, which are swapped by changing adapters.
 * onBackPressed hands the updated counts and flags back to the caller as the activity result.
 */
package com.zalmetor.zalmetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmetor.zalmetor.player.CustomMediaController;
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

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetailsActivity extends AppCompatActivity {

    //PLAYER
    private DemoPlayer player;
    /**
     * Created together with each player in preparePlayer and ended and cleared with it in onPause
     * or releasePlayer.
     */
    private EventLogger eventLogger;
    /**
     * True whenever the current player has not had prepare() called yet; set again each time the
     * player is released.
     */
    private boolean playerNeedsPrepare = true;
    private CustomMediaController mediaController;
    /**
     * Wraps the TextureView's SurfaceTexture once it becomes available and is handed to the player
     * as its output.
     */
    private Surface surface;
    /**
     * Captured in init before setFullScreen can replace them, so removeFullScreen can put the
     * video back to its normal size.
     */
    private FrameLayout.LayoutParams defaultSurfaceViewLayoutParams;
    private TextureView surfaceView;
    /**
     * Playback position read from the "frame" extra (0 when absent) and passed to seekTo in
     * preparePlayer; onPause writes the current position back into that extra.
     */
    private long frame;

    private ImageButton back;
    private ProgressBar progress;
    private TextView likeCount;

    //DATA
    private User currentUser;
    private Experience currentExperience;
    /**
     * Set from the "isFullScreen" extra; when true, turning the device to portrait leaves the
     * screen instead of restoring the normal layout.
     */
    private boolean commingFromFullScreen;
    /**
     * Position given by the caller, echoed back in the result intent and in the analytics
     * properties.
     */
    private int position;
    /**
     * Assigned in prepareBookmark and made visible by prepareComments, so prepareBookmark must run
     * first.
     */
    private LinearLayout bottomVideo;
    //COMMENT
    private EditText newComment;
    private ImageButton send;
    private RecyclerView commentRecyclerview;
    private LinearLayoutManager mLayoutManager;
    /**
     * Backing list of commentAdapter; prepareComments makes a new one on each call and new
     * comments are inserted at index 0.
     */
    private ArrayList<Comment> AllComment;
    private VideoDetailsCommentAdapter commentAdapter;
    /**
     * Backing list of likeAdapter, cleared and refilled each time the likers list is opened.
     */
    private ArrayList<Notification> allLikes;
    private NotificationUserAdapter likeAdapter;

    /**
     * Header label shared by both lists: it shows the comment count while comments are listed and
     * the likers count while likers are listed.
     */
    private TextView numberOfComment;
    /**
     * Four avatar slots for the users who bookmarked the experience, filled by the bookmarked_by
     * request in init and by likeListenner.
     */
    private ImageView bookmarker[];
    private ImageButton bookmark;

    private Tracker mTracker;
    /**
     * Holds the caller's Class.toString() value, such as "class " followed by the full class name,
     * and is compared with FeedActivity, DiscoveryActivity and ProfileActivity to choose the
     * analytics screen_id.
     */
    private String callingActivity;

    private MixpanelAPI mixpanel;


    /**
     * No layout is set here; init() does all view work on each onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentUser = new User(this);
        callingActivity = getIntent().getStringExtra("calling");
        // Defaulting to an empty string lets the later equals calls run without a null check.
        if (callingActivity == null) callingActivity = "";

        // The caller must pass a Parcelable "experience" extra; without it the log line below
        // throws.
        currentExperience = getIntent().getExtras().getParcelable("experience");

        Log.d("GCMVIDEODETAILS", currentExperience.getId() + " " + currentExperience.getVideo_url());
        String projectToken = getString(R.string.mix_panel_token);
        mixpanel = MixpanelAPI.getInstance(this, projectToken);

        mTracker = ((CustomApplication) getApplication()).getDefaultTracker();

    }

    /**
     * Called from every onResume, so the content view, all listeners, the three network loads and
     * the player are rebuilt each time the activity comes back to the foreground.
     */
    private void init() {
        // After a pause this is the position onPause stored, so playback resumes where it stopped.
        frame = getIntent().getLongExtra("frame", 0);
        position = getIntent().getIntExtra("position", 0);
        Log.d("details", currentExperience.getVideo_url());

        setContentView(R.layout.activity_video_details);

        //BACK

        back = (ImageButton) findViewById(R.id.video_detail_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //SURFACE
        surfaceView = (TextureView) findViewById(R.id.video_detail_surfaceview);
        // Taken before the full-screen check below, which swaps in MATCH_PARENT params.
        defaultSurfaceViewLayoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();


        commingFromFullScreen = getIntent().getBooleanExtra("isFullScreen", false);
        int nowOrientation = (getResources().getConfiguration()).orientation;
        // The screen starts in full screen either when the caller asked for it or when the device
        // is already landscape.
        if (commingFromFullScreen || nowOrientation == Configuration.ORIENTATION_LANDSCAPE)
            setFullScreen();

        //CONTROLLER
        mediaController = new CustomMediaController(this);
        // The controller is anchored to the video's frame layout so it overlays the video.
        mediaController.setAnchorView((FrameLayout) findViewById(R.id.video_detail_layout), false);
        mediaController.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));

        progress = (ProgressBar) findViewById(R.id.wait);
        newComment = (EditText) findViewById(R.id.new_comment);
        send = (ImageButton) findViewById(R.id.send_comment);
        likeCount = (TextView) findViewById(R.id.video_detail_like_count);
        bookmarker = new ImageView[4];

        bookmarker[0] = (ImageView) findViewById(R.id.first_bookmarker);
        bookmarker[1] = (ImageView) findViewById(R.id.second_bookmarker);
        bookmarker[2] = (ImageView) findViewById(R.id.third_bookmarker);
        bookmarker[3] = (ImageView) findViewById(R.id.fourth_bookmarker);

        // A screen_id is set only when callingActivity matches one of the three known classes; any
        // other value sends the event without it.
        JSONObject props = new JSONObject();
        try {
            props.put("experience_id", currentExperience.getId());
            props.put("feed_position", position);

            if (callingActivity != null) {
                if (callingActivity.equals(FeedActivity.class.toString()))
                    props.put("screen_id", "feed");
                else if (callingActivity.equals(DiscoveryActivity.class.toString()))
                    props.put("screen_id", "search");
                else if (callingActivity.equals(ProfileActivity.class.toString()))
                    props.put("screen_id", "profile");
            } else {
                props.put("screen_id", "notification");
            }

            mixpanel.track("action_video_open", props);

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("feed")
                    .setAction("action_video_open")
                    .build());


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posts the typed text as a new comment; empty text only shows a toast and sends nothing.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newComment.getText().toString().length() > 0) {

                    progress.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                    final JsonObject json = new JsonObject();

                    json.addProperty("experience_id", currentExperience.getId());
                    json.addProperty("comment", newComment.getText().toString());

                    // The input is cleared as soon as the text has been copied into the request
                    // body, so the field is empty while the post is in flight; a failed post puts
                    // the text back.
                    newComment.setText("");


                    // POST to the host's "v1/comment/" with the JSON body {experience_id,
                    // comment}; the callback runs once with either a result or an exception.
                    Ion.with(getApplicationContext())
                            .load("POST", getString(R.string.host) + "v1/comment/")
                            .setHeader(CustomApplication.header(currentUser))
                            .setJsonObjectBody(json)
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {

                                    // The spinner is hidden on every outcome, success or failure.
                                    progress.setVisibility(View.GONE);
                                    // A null result means the request failed; that branch restores
                                    // the typed text from the request body.
                                    if (result != null) {
                                        Log.d("COMMENTING", result.toString());
                                        if (result.has("success")) {
                                            // A response with success false or without a success
                                            // key changes nothing and leaves the input empty.
                                            if (result.get("success").getAsBoolean()) {
                                                // The new comment goes to index 0, so the newest one
                                                // is on top; the scroll and notifyItemInserted(0)
                                                // bring it into view.
                                                AllComment.add(0, new Comment(result.get("result").getAsJsonObject()));
                                                commentRecyclerview.smoothScrollToPosition(0);
                                                commentAdapter.notifyItemInserted(0);
                                                // The label is recounted from AllComment, so after 3
                                                // loaded comments a successful post shows the plural
                                                // string for 4.
                                                numberOfComment.setText(getResources().getQuantityString(R.plurals.zalmetor_nb_comments, AllComment.size(), AllComment.size()));

                                                //ANALYTICS
                                                currentExperience.setNb_comments(currentExperience.getNb_comments() + 1);
                                                currentExperience.setCommented(true);

                                                JSONObject props = new JSONObject();
                                                try {
                                                    props.put("experience_id", currentExperience.getId());
                                                    // This event uses "user_profile" for
                                                    // ProfileActivity, while the open event in init uses
                                                    // "profile".
                                                    if (callingActivity.equals(FeedActivity.class.toString()))
                                                        props.put("screen_id", "feed");
                                                    else if (callingActivity.equals(DiscoveryActivity.class.toString()))
                                                        props.put("screen_id", "search");
                                                    else if (callingActivity.equals(ProfileActivity.class.toString()))
                                                        props.put("screen_id", "user_profile");

                                                    props.put("nb_comments", currentExperience.getNb_comments());

                                                    mixpanel.track("action_video_comment", props);

                                                    mTracker.send(new HitBuilders.EventBuilder()
                                                            .setCategory("feed")
                                                            .setAction("action_video_comment")
                                                            .build());

                                                } catch (JSONException ee) {
                                                    ee.printStackTrace();
                                                }
                                            }
                                        }
                                    } else {
                                        e.printStackTrace();
                                        newComment.setText(json.get("comment").getAsString());
                                    }

                                }
                            });
                } else {
                    Toast.makeText(getApplicationContext(), "Comment shouldn't be empty", Toast.LENGTH_SHORT).show();
                }

            }
        });

        //HIDE BACK BUTTON AFTER A DELAY

        new Handler().postDelayed(new Runnable() {
            public void run() {
                VideoDetailsActivity.this.back.setVisibility(View.GONE);
            }
        }, 2000);

        // prepareBookmark must run before prepareComments because it assigns bottomVideo, which
        // prepareComments dereferences.
        prepareBookmark();

        prepareComments();


        preparePlayer(true, surfaceView, currentExperience.getVideo_url());

        // Loads the users who bookmarked the experience to fill up to four avatar slots and the
        // overflow count.
        Ion.with(getApplicationContext())
                .load("GET", getString(R.string.host) + "v1/experiences/" + currentExperience.getId() + "/bookmarked_by")
                .setHeader(CustomApplication.header(currentUser))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        if (result != null) {
                            Log.d("BOOOKMARKER", String.valueOf(result));

                            // nb_likes is stored as a string and parsed here; with 7 likes the
                            // label shows 3 and only slots 0 to 3 are filled, with 3 likes three
                            // slots are filled and the label stays hidden.
                            int likeTotal = Integer.valueOf(currentExperience.getNb_likes());
                            if (likeTotal > 4) {
                                likeCount.setText(String.valueOf(likeTotal - 4));
                                likeCount.setVisibility(View.VISIBLE);
                                likeCount.setGravity(Gravity.CENTER);
                                likeTotal = 4;
                            }
                            for (int i = 0; i < likeTotal; i++) {
                                // Slots are filled only for users the response actually lists, so
                                // a shorter list than nb_likes leaves the remaining slots hidden.
                                if (i < result.get("result").getAsJsonArray().size()) {
                                    User user = new User(result.get("result").getAsJsonArray().get(i).getAsJsonObject());
                                    Picasso.with(getApplicationContext()).load(user.getPictureUrl(getApplicationContext())).into(bookmarker[i]);
                                    bookmarker[i].setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // init runs on each resume, including the first one after onCreate.
        init();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player is released whenever the activity leaves the foreground. init() in onResume
        // creates and prepares a new one, which goes on from the position kept here.
        if (player != null) {
            getIntent().putExtra("frame", player.getCurrentPosition());
            player.release();
            player = null;
            playerNeedsPrepare = true;
            eventLogger.endSession();
            eventLogger = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The video's opacity is set back to full before the activity leaves.
        surfaceView.setAlpha(1f);
        Intent out = new Intent();
        out.putExtra("position", position);
        // The caller receives the current like and comment counts and flags, including changes
        // made on this screen.
        out.putExtra("likes", currentExperience.getNb_likes());
        out.putExtra("comments", currentExperience.getNb_comments());
        out.putExtra("liked", currentExperience.isBookmarked());
        out.putExtra("commented", currentExperience.isCommented());
        this.setResult(Activity.RESULT_OK, out);
        try {
            // super.onBackPressed can throw IllegalStateException; it is caught and logged so
            // leaving the screen does not crash.
            super.onBackPressed();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("onconfigChange", String.valueOf(newConfig.orientation));

        // When the screen was opened in full screen, turning back to portrait
        // leaves the screen through onBackPressed. Otherwise portrait only restores the normal
        // layout and the comment area.
        if (commingFromFullScreen) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                setFullScreen();
            else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                onBackPressed();
        } else {

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                setFullScreen();
            else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                removeFullScreen();
        }
    }

    /**
     * Logs a fullscreen event, hides the three areas below the video, stretches the video over the
     * whole frame and hides the status and navigation bars. Because init calls it on each resume
     * in landscape, the event is sent again every time.
     */
    private void setFullScreen() {

        JSONObject props = new JSONObject();
        try {
            props.put("experience_id", currentExperience.getId());
            props.put("feed_position", position);

            if (callingActivity.equals(FeedActivity.class.toString()))
                props.put("screen_id", "feed");
            else if (callingActivity.equals(DiscoveryActivity.class.toString()))
                props.put("screen_id", "search");
            else if (callingActivity.equals(ProfileActivity.class.toString()))
                props.put("screen_id", "user_profile");

            mixpanel.track("action_video_fullscreen", props);

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("feed")
                    .setAction("action_video_fullscreen")
                    .build());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        LinearLayout bottom = (LinearLayout) findViewById(R.id.video_detail_bottom_video);
        bottom.setVisibility(View.GONE);
        RelativeLayout bottom2 = (RelativeLayout) findViewById(R.id.video_detail_comment_zone);
        bottom2.setVisibility(View.GONE);
        LinearLayout bottom3 = (LinearLayout) findViewById(R.id.video_detail_comment_count_layout);
        bottom3.setVisibility(View.GONE);

        // MATCH_PARENT in both directions with centered gravity; removeFullScreen undoes this with
        // the params captured in init.
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // Both flags together hide the navigation bar and the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        View decorView = getWindow().getDecorView();

        decorView.setSystemUiVisibility(uiOptions);
    }

    private void removeFullScreen() {
        // Restores the layout params captured in init before any full-screen change.
        surfaceView.setLayoutParams(defaultSurfaceViewLayoutParams);

        LinearLayout bottom = (LinearLayout) findViewById(R.id.video_detail_bottom_video);
        bottom.setVisibility(View.VISIBLE);
        RelativeLayout bottom2 = (RelativeLayout) findViewById(R.id.video_detail_comment_zone);
        bottom2.setVisibility(View.VISIBLE);
        LinearLayout bottom3 = (LinearLayout) findViewById(R.id.video_detail_comment_count_layout);
        bottom3.setVisibility(View.VISIBLE);

        // SYSTEM_UI_FLAG_VISIBLE clears the hide flags set by setFullScreen.
        int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
        View decorView = getWindow().getDecorView();

        decorView.setSystemUiVisibility(uiOptions);

    }


    /**
     * Switches the shared list to comments: it shows the comment symbol, makes bottomVideo visible
     * again, builds new lists and adapters and fetches the comments. It also runs when the comment
     * count bar is tapped in the likers view, so every call starts from empty lists.
     */
    public void prepareComments() {

        findViewById(R.id.list_symbol_comment).setVisibility(View.VISIBLE);
        findViewById(R.id.list_symbol_like).setVisibility(View.GONE);
        bottomVideo.setVisibility(View.VISIBLE);
        numberOfComment = (TextView) findViewById(R.id.comment_number_of_comment);
        // Until the fetch returns, the count comes from the comments already embedded in the
        // experience.
        numberOfComment.setText(getResources().getQuantityString(R.plurals.zalmetor_nb_comments, currentExperience.getComments().size(), currentExperience.getComments().size()));
        commentRecyclerview = (RecyclerView) findViewById(R.id.comment_recyclerview);
        mLayoutManager = new LinearLayoutManager(this);
        commentRecyclerview.setLayoutManager(mLayoutManager);
        // New lists on every call keep comments from doubling when the user switches back from the
        // likers view.
        AllComment = new ArrayList<>();
        allLikes = new ArrayList<>();
        commentAdapter = new VideoDetailsCommentAdapter(AllComment, this);
        likeAdapter = new NotificationUserAdapter(this, allLikes);

        commentRecyclerview.setAdapter(commentAdapter);
        Log.d("debugCOMMENT", String.valueOf(currentExperience.getComments().size()));
        // GET of the experience's comments; on failure the result is null, the list stays empty
        // and the label keeps the embedded count.
        Ion.with(getApplicationContext())
                .load("GET", getString(R.string.host) + "v1/experiences/" + currentExperience.getId() + "/comments")
                .setHeader(CustomApplication.header(currentUser))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        if (result != null) {
                            Log.d("LOADINGCOMMENTs", result.toString());
                            // Comments are appended in the order the server returns them.
                            for (int i = 0; i < result.get("result").getAsJsonArray().size(); i++) {
                                AllComment.add(new Comment(result.get("result").getAsJsonArray().get(i).getAsJsonObject()));
                            }
                            // The fetched list replaces the experience's own comment list, so
                            // later reads of getComments see it.
                            currentExperience.setComments(AllComment);
                            numberOfComment.setText(getResources().getQuantityString(R.plurals.zalmetor_nb_comments, AllComment.size(), AllComment.size()));

                            commentAdapter.notifyDataSetChanged();

                        }

                    }
                });
    }

    /**
     * Creates the player only when none exists and prepares it only when needed, then always seeks
     * to frame and starts playback. It also installs the surface and tap listeners, and is called
     * again from the surface listener when the surface returns after the player was released.
     */
    private void preparePlayer(boolean playWhenReady, final TextureView surfaceView, String uri) {
        if (player == null) {
            Log.d("Prepared", "inprepare");

            // Builds an HLS renderer for the video URL with a user agent string from ExoPlayer's
            // Util.getUserAgent.
            player = new DemoPlayer(new HlsRendererBuilder(this, Util.getUserAgent(this, "ExoPlayerDemo"), uri));
            playerNeedsPrepare = true;

            // The controller is given the new player's controls each time a player is created.
            mediaController.setMediaPlayer(player.getPlayerControl());
            mediaController.setEnabled(true);
            eventLogger = new EventLogger(player);
            eventLogger.startSession();
            player.addListener(eventLogger);
            player.setInfoListener(eventLogger);
            player.setInternalErrorListener(eventLogger);
        }
        // prepare() runs at most once per player; releasing clears the player and sets the flag
        // again.
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        // Seeks to the stored position on every call, which is 0 on a first open.
        player.seekTo(frame);
        player.setPlayWhenReady(true);


        // When the texture becomes available the surface is handed to the player, or, if the
        // player was released in the meantime, a new one is built first.
        surfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                surface = new Surface(surfaceTexture);
                if (player != null) {
                    player.setSurface(surface);
                } else {
                    preparePlayer(true, surfaceView, currentExperience.getVideo_url());
                }

                // Sizes the video view from the experience's width and height.
                player.resize(currentExperience.getWidth(), currentExperience.getHeight(), surfaceView, null);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The player is released with the texture, so the next surface must rebuild it;
                // returning false leaves releasing the SurfaceTexture to the app, per the
                // TextureView contract.
                releasePlayer();
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        // Tapping the video toggles the controller: when hidden it shows with the back button for
        // 2000 ms, when shown it hides with the back button at once.
        surfaceView.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               if (mediaController.isShowing() == false) {
                                                   mediaController.show(2000);
                                                   back.setVisibility(View.VISIBLE);
                                                   new android.os.Handler().postDelayed(
                                                           new Runnable() {
                                                               public void run() {
                                                                   VideoDetailsActivity.this.back.setVisibility(View.GONE);
                                                               }
                                                           },
                                                           2000);
                                               } else {
                                                   mediaController.hide();
                                                   back.setVisibility(View.GONE);

                                               }

                                           }
                                       }

        );

    }

    /**
     * Same teardown as onPause but without saving the position, so a rebuilt player starts from
     * the last value of frame.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            playerNeedsPrepare = true;
            eventLogger.endSession();
            eventLogger = null;
        }
    }

    /**
     * Tints the bookmark button when the experience is already bookmarked and sets up two
     * listeners: the bottom bar opens the likers list and the bookmark button toggles the user's
     * bookmark.
     */
    private void prepareBookmark() {
        bookmark = (ImageButton) findViewById(R.id.video_detail_bookmark);
        if (currentExperience.isBookmarked()) {
            bookmark.setColorFilter(ContextCompat.getColor(this, R.color.coral_red));
        }

        bottomVideo = (LinearLayout) findViewById(R.id.video_detail_bottom_video);
        bottomVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap refetches the likers, so the list reflects the server state at the time
                // of the tap.
                Ion.with(getApplicationContext())
                        .load("GET", getString(R.string.host) + "v1/experiences/" + currentExperience.getId() + "/bookmarked_by")
                        .setHeader(CustomApplication.header(currentUser))
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {

                                if (result != null) {
                                    // Cleared first so repeated opens don't stack duplicates.
                                    allLikes.clear();
                                    for (int i = 0; i < result.get("result").getAsJsonArray().size(); i++) {
                                        allLikes.add(new Notification((result.get("result").getAsJsonArray().get(i).getAsJsonObject()), getApplicationContext()));
                                    }

                                    numberOfComment.setText(getResources().getQuantityString(R.plurals.zalmetor_nb_likes, allLikes.size(), allLikes.size()));
                                    // Swapping the adapter reuses the comment RecyclerView for
                                    // likers; prepareComments swaps it back.
                                    commentRecyclerview.setAdapter(likeAdapter);
                                    likeAdapter.notifyDataSetChanged();
                                    findViewById(R.id.list_symbol_comment).setVisibility(View.GONE);
                                    ImageButton like = (ImageButton) findViewById(R.id.list_symbol_like);
                                    like.setVisibility(View.VISIBLE);
                                    like.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The label changes before the request is sent: with 5
                                            // likers it shows 4 when the experience is bookmarked
                                            // and 6 when it isn't, whatever the server answers.
                                            if (currentExperience.isBookmarked())
                                                numberOfComment.setText(getResources().getQuantityString(R.plurals.zalmetor_nb_likes, allLikes.size() - 1, allLikes.size() - 1));
                                            else
                                                numberOfComment.setText(getResources().getQuantityString(R.plurals.zalmetor_nb_likes, allLikes.size() + 1, allLikes.size() + 1));
                                            likeListenner(v);
                                        }
                                    });


                                    // Hidden while likers are listed; prepareComments shows it
                                    // again.
                                    bottomVideo.setVisibility(View.GONE);
                                    if (currentExperience.isBookmarked()) {
                                        like.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.coral_red));
                                    }

                                    LinearLayout bottom4 = (LinearLayout) findViewById(R.id.video_detail_comment_count_layout);
                                    // Tapping the count bar returns to the comment list by
                                    // rebuilding it through prepareComments.
                                    bottom4.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            prepareComments();
                                        }
                                    });
                                }
                            }
                        });
            }
        });
        bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeListenner(v);
            }
        });


    }

    /**
     * Toggles the user's bookmark: DELETE when the experience is bookmarked, POST otherwise, to
     * the user's bookmarks with the experience id. Analytics are sent before the request with the
     * expected count, so with nb_likes "5" an unlike reports 4 and a like reports 6. On success
     * only the tapped button v changes its tint.
     */
    private void likeListenner(final View v) {
        String httpMethod;
        if (currentExperience.isBookmarked()) {
            httpMethod = "DELETE";
            JSONObject props = new JSONObject();
            try {
                props.put("experience_id", currentExperience.getId());
                if (callingActivity.equals(FeedActivity.class.toString()))
                    props.put("screen_id", "feed");
                else if (callingActivity.equals(DiscoveryActivity.class.toString()))
                    props.put("screen_id", "search");
                else if (callingActivity.equals(ProfileActivity.class.toString()))
                    props.put("screen_id", "user_profile");

                props.put("video_display_format", "opened");
                props.put("feed_position", position);
                props.put("nb_like", Integer.valueOf(currentExperience.getNb_likes()) - 1);

                mixpanel.track("action_video_unlike", props);

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("feed")
                        .setAction("action_video_unlike")
                        .build());

            } catch (JSONException ee) {
                ee.printStackTrace();
            }
        } else {
            httpMethod = "POST";
            JSONObject props = new JSONObject();
            try {
                props.put("experience_id", currentExperience.getId());
                if (callingActivity.equals(FeedActivity.class.toString()))
                    props.put("screen_id", "feed");
                else if (callingActivity.equals(DiscoveryActivity.class.toString()))
                    props.put("screen_id", "search");
                else if (callingActivity.equals(ProfileActivity.class.toString()))
                    props.put("screen_id", "user_profile");

                props.put("video_display_format", "opened");
                props.put("feed_position", position);
                props.put("nb_like", Integer.valueOf(currentExperience.getNb_likes()) + 1);

                mixpanel.track("action_video_like", props);

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("feed")
                        .setAction("action_video_like")
                        .build());

            } catch (JSONException ee) {
                ee.printStackTrace();
            }
        }
        Log.d("HTTP", httpMethod);
        JsonObject json = new JsonObject();
        json.addProperty("experience_id", currentExperience.getId());

        Ion.with(getApplicationContext())
                .load(httpMethod, getString(R.string.host) + "v1/users/" + currentUser.get_id() + "/bookmarks")
                .setHeader(CustomApplication.header(currentUser))
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The error is only printed; the result is still checked below.
                        if (e != null) {
                            e.printStackTrace();
                        }
                        if (result != null) {
                            if (result.get("success").getAsBoolean()) {
                                // a "result" entry means the bookmark was added, otherwise it was removed
                                if (result.has("result")) {

                                    ((ImageButton) v).setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.coral_red));

                                    // nb_likes stays a string, so it is parsed, changed and stored
                                    // back as text.
                                    currentExperience.setNb_likes(String.valueOf(Integer.valueOf(currentExperience.getNb_likes()) + 1));

                                    // Below 4 the new count picks the slot: going from 2 to 3
                                    // likes fills bookmarker[3]; at 4 or more the user's picture
                                    // replaces slot 0.
                                    if (Integer.valueOf(currentExperience.getNb_likes()) >= 4) {
                                        Picasso.with(getApplicationContext()).load(currentUser.getPictureUrl(getApplicationContext())).into(bookmarker[0]);
                                    } else {
                                        int target = Integer.valueOf(currentExperience.getNb_likes());
                                        Picasso.with(getApplicationContext()).load(currentUser.getPictureUrl(getApplicationContext())).into(bookmarker[target]);
                                        bookmarker[target].setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    ((ImageButton) v).clearColorFilter();
                                    currentExperience.setNb_likes(String.valueOf(Integer.valueOf(currentExperience.getNb_likes()) - 1));

                                }
                                // The flag flips only after a successful response, so a failed
                                // request leaves the flag, the count and the tint as they were.
                                currentExperience.setBookmarked(currentExperience.isBookmarked() == false);

                            }
                        }
                    }
                });


    }


    /**
     * Starts a reply: the input gets the name plus a space with the cursor after it, so a
     * five-letter name puts the cursor at 6, then the soft keyboard is forced open.
     */
    public void reply(String name) {
        newComment.setFocusable(true);
        newComment.requestFocus();
        newComment.setText(name + " ");
        newComment.setSelection(name.length() + 1);
        InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // showSoftInput and toggleSoftInput are both called with SHOW_FORCED.
        lManager.showSoftInput(newComment, InputMethodManager.SHOW_FORCED);
        lManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }


}
