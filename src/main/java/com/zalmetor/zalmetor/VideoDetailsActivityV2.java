/*
 * Plays one video passed in through the intent and shows its author, title, description, tags,
 * post time, views, likers and comments, with controls to like, follow, reshare, share and
 * comment. onCreate reads the intent extras and builds the horizontal like strip once. Every
 * onResume runs init, which binds the views, builds the HLS player and loads the first page of
 * likes and comments. onPause releases the player and stores the position reached in the intent,
 * so the next init seeks back to it. Full screen moves the texture view and its controller frame
 * between videoContainer and root, and network replies update the shared lists and the counters of
 * currentExperience that onBackPressed hands back to the caller.
 */
package com.zalmetor.zalmetor;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.tallatia.soltag.TagContainerLayout;
import co.tallatia.soltag.TagView;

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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetailsActivityV2 extends AppCompatActivity{

    private EventLogger eventLogger;
    private DemoPlayer player;
    /**
     * True after a player is built or released, so preparePlayer calls prepare exactly once per
     * player instance.
     */
    private boolean playerNeedsPrepare;
    /**
     * Wraps the texture handed to the availability callback and is given to whichever player
     * exists at that moment.
     */
    private Surface surface;
    private TextureView textureView;
    private Toolbar toolbar;
    private FrameLayout frameLayout;
    private Tracker mTracker;
    /**
     * Replaced by a new list, with a new adapter, on every initCommentsList call, so a resume
     * starts the comments over from an empty list.
     */
    private ArrayList<Comment> comments;
    private VideoDetailsCommentAdapter commentsAdapter;
    private TextView authorName, authorInfo, title, description;
    private ImageView authorPicture;
    private TagContainerLayout tagContainerLayout;
    private Button likeButton, shareButton;
    private AppCompatButton reshareButton, followButton;
    /**
     * One list backs both shortLikeAdapter and likeAdapter, so every change to it must notify both
     * adapters.
     */
    private ArrayList<Notification> allLikes;
    /**
     * Playback position in milliseconds that preparePlayer seeks to; init sets it from the intent
     * and releasePlayer sets it from the player.
     */
    private long frame;
    private RecyclerView commentsRecyclerview, likeRecyclerview;
    private LinearLayoutManager mLayoutManager;
    private TextInputEditText editComment;
    private NotificationUserAdapter likeAdapter;
    private TextView commentCount, likeCount;
    private MixpanelAPI mixpanel;
    private CustomMediaController mediaController;
    private NestedScrollView scrollView;
    /**
     * Never null after onCreate; the analytics code compares it with the Class.toString form,
     * which is "class " followed by the fully qualified name.
     */
    private String callingActivity;
    /**
     * Comes from the intent and is only echoed back, as feed_position in analytics and as
     * "position" in the result.
     */
    private int position;
    private Experience currentExperience;
    private User currentUser;
    /**
     * videoContainer is the portrait parent of the texture view, captured in init; root holds the
     * video while in full screen.
     */
    private ConstraintLayout videoContainer, root;
    /**
     * Portrait layout params of the texture view, put back by removeFullScreen when it returns the
     * view to videoContainer.
     */
    private ConstraintLayout.LayoutParams defaultSurfaceViewLayoutParams;
    private ShortLikeAdapter shortLikeAdapter;
    private LinearLayoutManager mmLayoutManager;
    /**
     * Read from the intent extra "isFullScreen"; when it is set, turning back to portrait closes
     * the screen instead of restoring the inline video.
     */
    private boolean commingFromFullScreen;
    /**
     * Running sum of the scroll deltas, used by the scroll listener to decide when to request the
     * next page.
     */
    private int y=0;
    /**
     * Number of the last page requested for likes and comments; page 1 is loaded by initLikeList
     * and initCommentsList.
     */
    private int page = 1;
    /**
     * Shown behind the video in full screen at elevation 99, one below the texture view, so it
     * covers the rest of the layout.
     */
    private View whiteCache;
    private boolean isFullScreen = false;
    private ImageButton back;
    private Typeface latoBold, latoRegular;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The like strip, its adapters and the fonts are built only here, so they outlive the
        // resumes that rebuild everything else in init.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_details_v2);
        currentUser = new User(this);
        callingActivity = getIntent().getStringExtra("calling");
        if(callingActivity==null)
            callingActivity="";
        // The experience extra is read without a check; every later method reads
        // currentExperience.
        currentExperience = getIntent().getExtras().getParcelable("experience");
        commingFromFullScreen = getIntent().getBooleanExtra("isFullScreen", false);
        Log.d("GCMVIDEODETAILS", currentExperience.getId() +" "+currentExperience.getVideo_url());
        String projectToken = getString(R.string.mix_panel_token);
        mixpanel = MixpanelAPI.getInstance(this, projectToken);
        mTracker = ((CustomApplication)getApplication()).getDefaultTracker();

        latoRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        latoBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");

        //Init recycler
        allLikes = new ArrayList<Notification>();
        // Horizontal strip of likers, fed from allLikes by shortLikeAdapter.
        likeRecyclerview = (RecyclerView) findViewById(R.id.like_recycler);
        shortLikeAdapter = new ShortLikeAdapter(this, allLikes);
        mmLayoutManager = new LinearLayoutManager(this);
        mmLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        likeRecyclerview.setLayoutManager(mmLayoutManager);
        likeRecyclerview.setAdapter(shortLikeAdapter);

        likeCount = (TextView) findViewById(R.id.like_count);
        likeCount.setTypeface(latoRegular);
        // Adapter over the same allLikes list; switchRecycler swaps it into the comment recycler
        // to show the full list of likers.
        likeAdapter = new NotificationUserAdapter(this, allLikes);

        // root is the layout that takes the texture view and controller frame in full screen.
        root = (ConstraintLayout) findViewById(R.id.root_constraint);
        whiteCache = findViewById(R.id.white_cache);

    }

    public void onResume() {
        // Calling init on every resume redoes the views, player, lists and the "action_video_open"
        // analytics event each time the screen comes back.
        super.onResume();

        init();
    }
    /**
     * Must run after onCreate has set currentExperience, the fonts and the like adapters, since it
     * reads them all.
     */
    private void init(){
        textureView = (TextureView) findViewById(R.id.textureView);
        frameLayout = (FrameLayout) findViewById(R.id.frame);
        // A new controller is built on every init and anchored to the frame that later moves with
        // the texture view.
        mediaController = new CustomMediaController(this);
        mediaController.setAnchorView((FrameLayout) findViewById(R.id.frame), false);
        mediaController.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The navigation arrow goes through onBackPressed so the result extras are always set.
        toolbar.setNavigationIcon(R.drawable.back);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            toolbar.getNavigationIcon().setTint(ContextCompat.getColor(this, R.color.separotor));
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // entering in full screen; a resume in full screen finds the video already there, and
        // keeps its own container and params from before
        if (!isFullScreen)
            videoContainer = (ConstraintLayout) textureView.getParent();
        // orientation is read from the current configuration, so a screen opened in landscape goes
        // straight to full screen.
        int orientation = this.getResources().getConfiguration().orientation;
        if (!isFullScreen)
            defaultSurfaceViewLayoutParams = (ConstraintLayout.LayoutParams) textureView.getLayoutParams();

        // The layout moves into full screen either when the previous screen was already full
        // screen or when the device starts in landscape.
        if ((commingFromFullScreen || orientation==Configuration.ORIENTATION_LANDSCAPE) && !isFullScreen) {
            setFullScreen();

        }

        // Playback resumes from the position passed in by the caller, in milliseconds. The default
        // of 0 starts the video at the beginning. releasePlayer keeps the position reached here
        // and in the intent, so a rebuilt player goes on from it.
        frame = getIntent().getLongExtra("frame", 0);
        // Only echoed back; it plays no part in playback.
        position = getIntent().getIntExtra("position", 0);
        // Builds or reuses the player and seeks to frame; the video surface is attached now or
        // once the texture becomes available.
        preparePlayer(true, textureView, currentExperience.getVideo_url());
        // preparePlayer installs the same tap handler on the texture view, so both paths lead to
        // controllClick.
        textureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("textureclick", "on click");
                controllClick();
            }
        });

        //content
        scrollView = (NestedScrollView) findViewById(R.id.scrollview);
        authorName = (TextView) findViewById(R.id.author_name);
        authorInfo = (TextView) findViewById(R.id.author_info);
        title = (TextView) findViewById(R.id.title);
        description = (TextView) findViewById(R.id.description);
        authorPicture = (ImageView) findViewById(R.id.author_picture);
        tagContainerLayout = (TagContainerLayout) findViewById(R.id.tags);

        authorName.setTypeface(latoBold);
        // Tapping the author's name opens their profile through goToAuthorProfile.
        authorName.setText(currentExperience.getUser().getFullName());
        authorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAuthorProfile();
            }
        });
        // Picasso loads the picture asynchronously into the view.
        Picasso.with(this).load(currentExperience.getUser().getPictureUrl(this)).into(authorPicture);

        // An empty title or description hides its view, so no blank line is left in the layout.
        if (currentExperience.getTitle().isEmpty()) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setTypeface(latoBold);
            title.setText(currentExperience.getTitle());
        }

        if (currentExperience.getDescription().isEmpty()){
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
            description.setTypeface(latoRegular);
            description.setText(currentExperience.getDescription());
        }


        // Tags are cleared and set again on every init, together with a listener that opens the
        // tapped tag.
        tagContainerLayout.removeAllTags();
        tagContainerLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                // Opens TagActivity with the tapped tag's text as the "tag" extra.
                Intent i = new Intent(getApplicationContext(), TagActivity.class);
                i.putExtra("tag", text);
                startActivity(i);
            }

            @Override
            public void onTagLongClick(int position, String text) {

            }
        });
        tagContainerLayout.setTags(currentExperience.getTags()) ;

        //get post date and duration
        try {
            // created_at is expected in ISO-8601 form with milliseconds and a literal Z, read as
            // UTC.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); //the format of your date
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            // A string that does not match throws ParseException; the catch then leaves authorInfo
            // with whatever text it had before.
            Date date = formatter.parse(currentExperience.getCreated_at());

            int offset = TimeZone.getDefault().getRawOffset();

            // diffTime is the post instant in epoch milliseconds, which the relative span below
            // compares with the current time.
            long diffTime = date.getTime();
            long diff = System.currentTimeMillis() + offset - diffTime;
            long diffDays = diff / (24 * 60 * 60 * 1000);
            long diffHours = diff / (60 * 60 * 1000);
            long diffMinutes = diff / (60 * 1000);
            long diffSeconds = diff / 1000;
            String duration = "";
            if(diffDays==0 && diffHours==0 && diffMinutes==0){
                duration += diffSeconds + " sec ";
            }

            authorInfo.setTypeface(latoRegular);
            // The text is the relative span from the post time to now, a bullet, then the view
            // count through the zalmetor_video_views plural, which uses the count both as the
            // quantity and as the argument.
            authorInfo.setText(DateUtils.getRelativeTimeSpanString(diffTime, System.currentTimeMillis(), 0)
                    + " • "
                    +getResources().getQuantityString(R.plurals.zalmetor_video_views, currentExperience.getNb_views(), currentExperience.getNb_views()));


        } catch (ParseException e) {
            e.printStackTrace();
        }


        //set reshare
        reshareButton = (AppCompatButton) findViewById(R.id.reshare_button);

        //set like and comment button
        likeButton = (Button)findViewById(R.id.like_button);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                like(v);
            }
        });

        // The like button's icon and colour mirror isBookmarked: a full icon in flame colour when
        // liked, an empty one in the separator colour otherwise.
        if(currentExperience.isBookmarked()){
            likeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.like_full, 0, 0, 0);
            likeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.flame));
        }else{
            likeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.like_empty, 0, 0, 0);
            likeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.separotor));
        }

        Log.d("CURRENTLIKE", currentExperience.getNb_likes());

        //set follow button
        followButton = (AppCompatButton) findViewById(R.id.follow_button);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                follow(v);
            }
        });

        // On the viewer's own video the follow and reshare buttons are hidden; their listeners
        // stay attached but cannot be tapped.
        if (currentUser.get_id().equals(currentExperience.getUser().get_id())){
            followButton.setVisibility(View.GONE);
            reshareButton.setVisibility(View.GONE);
        }


        // Follow button text, colour and background follow isFollower; follow() switches them the
        // same way after a successful request.
        if (currentExperience.getUser().isFollower()) {
            followButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.following));
            followButton.setText(R.string.zalmetor_profile_infos_following);
            followButton.setBackground(ContextCompat.getDrawable(this, R.drawable.following_radius_button));
        } else {
            followButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.separotor));
            followButton.setText(R.string.zalmetor_profile_infos_follow);
            followButton.setBackground(ContextCompat.getDrawable(this, R.drawable.radius_button));
        }

        // The reshare look follows isReshared; reshare() flips it after a successful request.
        if(currentExperience.isReshared()) {
            reshareButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.following));
            reshareButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reshare_active, 0, 0, 0);
        }else{
            reshareButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.separotor));
            reshareButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reshare, 0, 0, 0);
        }
        reshareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reshare(v);
            }
        });

        //init list of likes and comments, from their first page again
        page = 1;
        // Both loaders run asynchronously, and their callbacks fill allLikes and comments whenever
        // the replies arrive.
        initLikeList();
        initCommentsList();

        //sharing
        shareButton = (Button) findViewById(R.id.share_button);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Index 0 of getCompoundDrawables is the left drawable, which is tinted here on
            // Lollipop and later.
            shareButton.getCompoundDrawables()[0].setTint(ContextCompat.getColor(this, R.color.separotor) );
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject payload = new JSONObject();
                Intent sharing = new Intent(Intent.ACTION_SEND);
                sharing.setType("text/plain");
                // The shared text is the title, the tag and the share URL; for a title of "Sunset"
                // it reads "Sunset #zalmetor " followed by the URL.
                sharing.putExtra(android.content.Intent.EXTRA_TEXT, currentExperience.getTitle() + " #zalmetor " + currentExperience.getShare_url());
                // ACTION_SEND with type text/plain lets the system offer every app that takes
                // plain text.
                startActivity(sharing);
            }
        });


        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // Adding each delta keeps y equal to the total scroll distance since the listener
                // was attached.
                int dy = scrollY - oldScrollY;
                y = y + dy;
                Log.d("SCROLLING", y + " / 500 >" + page);
                // A new page is requested once y passes 200 times the current page: with page 1
                // the request goes out at y=400 for page 2, with page 2 at y=600 for page 3, so
                // each page needs another 200 pixels.
                if (y / 200 > page) {
                    page++;
                    // The same body, holding the page number, is sent to both the likers and the
                    // comments endpoints.
                    final JsonObject json = new JsonObject();
                    json.addProperty("page", page);
                    Ion.with(getApplicationContext())
                            .load("GET", getString(R.string.host) + "v1/experiences/" + currentExperience.getId() + "/bookmarked_by")
                            .setHeader(CustomApplication.header(currentUser))
                            .setJsonObjectBody(json)
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    if(result!=null){
                                        // Each liker on the new page is appended and both adapters
                                        // are told about the one item inserted at the end.
                                        for(int i=0;i<result.get("result").getAsJsonArray().size();i++){
                                            allLikes.add(new Notification(result.get("result").getAsJsonArray().get(i).getAsJsonObject(), getApplicationContext()));
                                            shortLikeAdapter.notifyItemInserted(allLikes.size()-1);
                                            likeAdapter.notifyItemInserted(allLikes.size()-1);
                                        }
                                    }
                                }
                            });
                    Ion.with(getApplicationContext())
                            .load("GET", getString(R.string.host) + "v1/experiences/" + currentExperience.getId() + "/comments")
                            .setHeader(CustomApplication.header(currentUser))
                            .setJsonObjectBody(json)
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    if (result != null) {
                                        Log.d("LOADINGCOMMENTs", result.toString());
                                        for (int i = 0; i < result.get("result").getAsJsonArray().size(); i++) {
                                            // On later pages, comments whose picture_url is JSON
                                            // null are skipped, while the first page loaded in
                                            // initCommentsList keeps them.
                                            if(!result.get("result").getAsJsonArray().get(i).getAsJsonObject().get("picture_url").isJsonNull()) {
                                                comments.add(new Comment(result.get("result").getAsJsonArray().get(i).getAsJsonObject()));
                                                commentsAdapter.notifyItemInserted(comments.size()-1);
                                            }
                                        }
                                    }
                                }
                            });
                }
            }
        });
        // Analytics for opening the video, sent on every init and so on every resume.
        JSONObject props = new JSONObject();
        try {
            props.put("experience_id", currentExperience.getId());
            props.put("feed_position", position);
            // screen_id is added only when callingActivity matches the toString of one of these
            // three classes; any other value leaves it out.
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
            // The same event goes to Mixpanel with properties and to the analytics tracker with
            // category and action only.
            mixpanel.track("action_video_open", props);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("feed")
                    .setAction("action_video_open")
                    .build()
            );
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Each tap both toggles playback and toggles the controller's visibility.
     */
    private void controllClick(){
        // Display media controller controllers
        if(player.getPlayerControl().isPlaying()) {
            player.getPlayerControl().pause();
        }else {
            player.getPlayerControl().start();
        }
        if(!mediaController.isShowing()) {
            // The controller is shown for 2000 ms, and a posted hide after the same 2000 ms closes
            // it as well.
            mediaController.show(2000);
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    mediaController.hide();
                }
            }, 2000);
        }else{
            // A tap while the controller shows hides it at once.
            mediaController.hide();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape always enters full screen; portrait either closes the screen, when it was
        // opened from full screen, or puts the video back inline.
        super.onConfigurationChanged(newConfig);
        Log.d("onconfigChange", String.valueOf(newConfig.orientation));
        if(commingFromFullScreen){
            if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
                setFullScreen();
            }else if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
                // onBackPressed sets the result extras before the activity finishes.
                onBackPressed();
            }
        }else{
            if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
                setFullScreen();
            }else if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
                // Restores the portrait layout and starts a new player.
                removeFullScreen();
            }
        }
    }

    @Override
    public void onPause() {
        // Releasing here stores the position in frame and in the intent, which init reads again on
        // the next resume.
        super.onPause();
        releasePlayer();
    }

    /**
     * Undoes setFullScreen: the player is released, the views leave root, and after 500 ms they go
     * back into videoContainer with a new player.
     */
    private void removeFullScreen(){
        isFullScreen = false;
        // Releasing before the views move keeps the position reached, which the new player seeks
        // to.
        releasePlayer();
        whiteCache.setVisibility(View.GONE);
        // Removing the texture view from the window destroys its surface texture, which also
        // reaches releasePlayer through the texture listener.
        root.removeView(textureView);
        root.removeView(frameLayout);

        // The move back waits 500 ms; the check inside skips it when setFullScreen has placed the
        // view again in the meantime.
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Turned back to full screen meanwhile: setFullScreen has placed the views.
                if (textureView.getParent() != null)
                    return;
                // Index 0 puts the texture view below its siblings in videoContainer, with the
                // portrait layout params saved in init.
                videoContainer.addView(textureView, 0, defaultSurfaceViewLayoutParams);
                videoContainer.addView(frameLayout);
                // SYSTEM_UI_FLAG_VISIBLE brings back the status and navigation bars hidden by
                // setFullScreen.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                // The texture view has just been attached again, so the surface arrives through
                // the availability callback.
                preparePlayer(true, textureView, currentExperience.getVideo_url());
            }
        }, 500);
    }

    /**
     * Moves the video from videoContainer into root, full height and centred, over the white
     * cache, then starts a new player seeking to the saved position.
     */
    private void setFullScreen(){
        isFullScreen = true;
        // Analytics for full screen; here a profile caller is reported as "user_profile", while
        // init reports "profile".
        JSONObject props = new JSONObject();
        try {
            props.put("experience_id", currentExperience.getId());
            props.put("feed_position", position);
            // callingActivity is never null here, because onCreate replaces a missing extra with
            // an empty string.
            if(callingActivity.equals(FeedActivity.class.toString()))
                props.put("screen_id", "feed");
            else if(callingActivity.equals(DiscoveryActivity.class.toString()))
                props.put("screen_id", "search");
            else if(callingActivity.equals(ProfileActivity.class.toString()))
                props.put("screen_id", "user_profile");
            mixpanel.track("action_video_fullscreen", props);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("feed")
                    .setAction("action_video_fullscreen")
                    .build()
            );
        }catch (JSONException e){
            e.printStackTrace();
        }
        // Hides both the navigation bar and the status bar while the video fills the screen.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int x = size.x;
        int y = size.y;

        // Release first so frame holds the position reached, then detach the views from
        // videoContainer.
        releasePlayer();
        videoContainer.removeView(textureView);
        videoContainer.removeView(frameLayout);

        Log.d("ADDINGVIEW", "COUNT"+root.getId());
        // WRAP_CONTENT width with MATCH_PARENT height, constrained to both the left and the right
        // edge of root, centres the video horizontally at full height.
        ConstraintLayout.LayoutParams csl = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        csl.rightToRight = root.getId();
        csl.leftToLeft = root.getId();
        textureView.setLayoutParams(csl);
        // Elevation 100 keeps the video above whiteCache, which gets 99 below.
        textureView.setElevation(100);

        root.addView(textureView);
        // The controller frame moves with the video so the controller stays anchored to it.
        root.addView(frameLayout);
        whiteCache.setVisibility(View.VISIBLE);
        whiteCache.setElevation(99);

        // In full screen, onSurfaceTextureAvailable skips resize for videos wider than tall.
        preparePlayer(true, textureView, currentExperience.getVideo_url());
    }

    /**
     * Loads the first page of likers, replaces allLikes with it, refreshes both adapters and shows
     * the like count stored in currentExperience.
     */
    private void initLikeList(){
        Ion.with(getApplicationContext())
                .load("GET", getString(R.string.host) + "v1/experiences/" + currentExperience.getId() + "/bookmarked_by")
                .setHeader(CustomApplication.header(currentUser))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if(result!=null){
                            // Clearing before filling means a reload after like() shows only the
                            // first page again.
                            allLikes.clear();
                            for(int i=0;i<result.get("result").getAsJsonArray().size();i++){
                                allLikes.add(new Notification(result.get("result").getAsJsonArray().get(i).getAsJsonObject(), getApplicationContext()));
                            }
                            // Both adapters share allLikes, so both are refreshed.
                            shortLikeAdapter.notifyDataSetChanged();
                            likeAdapter.notifyDataSetChanged();
                            // nb_likes is kept as a String, which setText shows as is; like()
                            // changes it before calling this reload.
                            likeCount.setText(currentExperience.getNb_likes());
                            // Tapping the count or the strip swaps the comment area over to the
                            // full list of likers.
                            likeCount.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switchRecycler();
                                }
                            });
                            likeRecyclerview.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d("CLICK", "IN");
                                    switchRecycler();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * The comment recycler doubles as the list of likers: while the strip shows, a tap puts
     * likeAdapter into it and hides the strip and like count; the next tap puts commentsAdapter
     * back.
     */
    public void switchRecycler(){
        if(likeRecyclerview.getVisibility()==View.VISIBLE){
            // likeAdapter reads the same allLikes as the strip, so the long list matches it
            // without another request.
            commentsRecyclerview.setAdapter(likeAdapter);
            likeAdapter.notifyDataSetChanged();
            likeRecyclerview.setVisibility(View.GONE);
            likeCount.setVisibility(View.GONE);
            // While the likers are shown, the comment count is the control that switches back.
            commentCount.setVisibility(View.VISIBLE);
        }else {
            commentsRecyclerview.setAdapter(commentsAdapter);
            commentsAdapter.notifyDataSetChanged();
            likeRecyclerview.setVisibility(View.VISIBLE);
            likeCount.setVisibility(View.VISIBLE);
            commentCount.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the comment list and adapter, binds the comment field and loads the first page of
     * comments.
     */
    public void initCommentsList(){

        comments = new ArrayList<Comment>();
        commentsRecyclerview = (RecyclerView) findViewById(R.id.comment_recycler);
        // Vertical scrolling is turned off so the outer NestedScrollView scrolls the whole page,
        // comments included.
        mLayoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        // Auto-measure lets the recycler take the full height of its items inside the scroll view.
        mLayoutManager.setAutoMeasureEnabled(true);
        commentsRecyclerview.setLayoutManager(mLayoutManager);
        commentsRecyclerview.setHasFixedSize(false);
        commentsAdapter = new VideoDetailsCommentAdapter(comments, this);
        commentsRecyclerview.setAdapter(commentsAdapter);

        commentCount = (TextView) findViewById(R.id.comment_count);
        commentCount.setTypeface(latoRegular);
        // The plural uses nb_comments both as the quantity and as the argument; sendCommentary
        // updates the same text after a post.
        commentCount.setText(getResources().getQuantityString(R.plurals.zalmetor_nb_comments, currentExperience.getNb_comments(), currentExperience.getNb_comments()));
        commentCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchRecycler();
            }
        });

        //comment
        editComment = (TextInputEditText) findViewById(R.id.edit_comment);

        // a tap on the right-hand drawable sends the comment
        editComment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right drawable; with a field whose
                    // right edge is at 1000 and a 64 px wide icon, a release at raw x 936 or more
                    // sends.
                    if (event.getRawX() >= (editComment.getRight() - editComment.getCompoundDrawables()[2].getBounds().width())) {
                        Log.d("CLICK","RIGHT");
                        sendCommentary();
                        // Returning true consumes the release so it does not reach the text field
                        // as a normal tap.
                        return true;
                    }
                }
                return false;
            }
        });

        // The first page is appended to the new list and shown with one full refresh once it
        // arrives.
        Ion.with(getApplicationContext())
                .load("GET", getString(R.string.host) + "v1/experiences/" + currentExperience.getId() + "/comments")
                .setHeader(CustomApplication.header(currentUser))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if(result!=null){
                            Log.d("LOADINGCOMMENTs", result.toString());
                            for(int i=0;i<result.get("result").getAsJsonArray().size();i++){
                                comments.add(new Comment(result.get("result").getAsJsonArray().get(i).getAsJsonObject()));
                            }
                            commentsAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Full opacity is set again before leaving.
        textureView.setAlpha(1f);
        Intent out = new Intent();
        // The result carries position and the current like count, comment count, liked flag and
        // commented flag, all from currentExperience as updated on this screen.
        out.putExtra("position", position);
        out.putExtra("likes", currentExperience.getNb_likes());
        out.putExtra("comments", currentExperience.getNb_comments());
        out.putExtra("liked", currentExperience.isBookmarked());
        out.putExtra("commented", currentExperience.isCommented());
        setResult(RESULT_OK, out);
        // An IllegalStateException from the default back handling is caught and printed, so the
        // result set above is kept.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a player when none exists, prepares it once, seeks to frame, starts playback and
     * attaches the texture as its video surface, now or when it becomes available.
     */
    private void preparePlayer(boolean playWhenReady, TextureView surfaceView, String uri) {
        if (player == null) {
            Log.d("Prepared", "inprepare");
            // HlsRendererBuilder makes the player stream HLS from the given URL with the user
            // agent derived from the app.
            player = new DemoPlayer(new HlsRendererBuilder(this, Util.getUserAgent(this, "ExoPlayerDemo"),  uri) );
            playerNeedsPrepare = true;
            // The controller drives the player through its player control, so a new player must be
            // bound to it again.
            mediaController.setMediaPlayer(player.getPlayerControl());
            mediaController.setEnabled(true);
            // The logger gets its session and all three listeners; releasePlayer ends the session.
            eventLogger = new EventLogger(player);
            eventLogger.startSession();
            player.addListener(eventLogger);
            player.setInfoListener(eventLogger);
            player.setInternalErrorListener(eventLogger);
        }
        // prepare runs only on a player that has not been prepared yet.
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        // frame is 0 on a fresh open and holds the saved position after a release.
        player.seekTo(frame);
        // Playback always starts as soon as the player is ready; the playWhenReady argument is not
        // read.
        player.setPlayWhenReady(true);
        // Every caller passes textureView, so this checks the same view the listener is set on; a
        // texture that already exists is attached at once.
        if(textureView.getSurfaceTexture()!=null)
            player.setSurface(new Surface(textureView.getSurfaceTexture()));

        // The listener is replaced on every call and covers the case where the texture appears
        // later.
        surfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                Log.d("AVAILABLE", "1");
                surface = new Surface(surfaceTexture);
                if(player!=null){
                    player.setSurface(surface);
                }else{
                    // After a release, for example when the texture was destroyed, a new texture
                    // builds a new player that seeks to the saved frame.
                    preparePlayer(true, surfaceView, currentExperience.getVideo_url());
                }
                // resize runs inline for all videos and in full screen only when the width is at
                // most the height: a 720x1280 video is resized, a 1920x1080 one is not.
                if(!isFullScreen||currentExperience.getWidth()<=currentExperience.getHeight())
                    player.resize(currentExperience.getWidth(), currentExperience.getHeight(), surfaceView, null);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // A destroyed texture releases the player, which saves its position first.
                releasePlayer();
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        // The tap handler is set again here, as in init, so taps always reach controllClick.
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controllClick();
            }
        });
    }

    /**
     * Saves the position, frees the player and ends the logging session; with no player it does
     * nothing, so repeated calls are harmless.
     */
    private void releasePlayer() {
        if (player != null) {
            // the next player goes on from here
            frame = player.getCurrentPosition();
            getIntent().putExtra("frame", frame);
            player.release();
            player = null;
            // Any player built after this must be prepared again.
            playerNeedsPrepare = true;
            eventLogger.endSession();
            eventLogger = null;
        }
    }

    /**
     * Likes or unlikes the video through the user's bookmarks, logs analytics with the expected
     * new count, then on success updates the button, the count and the bookmark flag and reloads
     * the likers.
     */
    private void like(final View view){
        String method;
        // A liked video gets DELETE, any other gets POST, against the same bookmarks URL.
        if(currentExperience.isBookmarked()){
            method = "DELETE";
            JSONObject props = new JSONObject();
            try {
                props.put("experience_id", currentExperience.getId());
                if(callingActivity.equals(FeedActivity.class.toString()))
                    props.put("screen_id", "feed");
                else if(callingActivity.equals(DiscoveryActivity.class.toString()))
                    props.put("screen_id", "search");
                else if(callingActivity.equals(ProfileActivity.class.toString()))
                    props.put("screen_id", "user_profile");
                props.put("video_display_format", "opened");
                props.put("feed_position", position);
                // nb_like is the count the like is expected to produce: with "10" stored, an
                // unlike reports 9 and a like reports 11.
                props.put("nb_like", Integer.valueOf(currentExperience.getNb_likes())-1);
                mixpanel.track("action_video_unlike", props);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("feed")
                        .setAction("action_video_unlike")
                        .build()
                );
            }catch (JSONException ee){
                ee.printStackTrace();
            }
        }else{
            method = "POST";
            JSONObject props = new JSONObject();
            try {
                props.put("experience_id", currentExperience.getId());
                if(callingActivity.equals(FeedActivity.class.toString()))
                    props.put("screen_id", "feed");
                else if(callingActivity.equals(DiscoveryActivity.class.toString()))
                    props.put("screen_id", "search");
                else if(callingActivity.equals(ProfileActivity.class.toString()))
                    props.put("screen_id", "user_profile");
                props.put("video_display_format", "opened");
                props.put("feed_position", position);
                props.put("nb_like", Integer.valueOf(currentExperience.getNb_likes())+1);
                mixpanel.track("action_video_like", props);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("feed")
                        .setAction("action_video_like")
                        .build()
                );
            }catch (JSONException ee){
                ee.printStackTrace();
            }
        }
        Log.d("HTTP", method);
        final JsonObject json = new JsonObject();
        json.addProperty("experience_id", currentExperience.getId());

        // The bookmarks endpoint is keyed by the current user's id, with the video id in the body.
        Ion.with(getApplicationContext())
                .load(method, getString(R.string.host) + "v1/users/" + currentUser.get_id() + "/bookmarks")
                .setHeader(CustomApplication.header(currentUser))
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if(e!=null){
                            e.printStackTrace();
                        }
                        // Only a reply whose success field is true changes any state.
                        if(result!=null && result.get("success").getAsBoolean()){
                            Log.d("LIKERESULT", result.toString());
                            // A reply with a result field is taken as liked; without one it is
                            // taken as unliked.
                            if(result.has("result")) {
                                ((AppCompatButton)view).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.like_full, 0, 0, 0);
                                currentExperience.setNb_likes(String.valueOf(Integer.valueOf(currentExperience.getNb_likes()) + 1));
                                ((AppCompatButton)view).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.flame));
                            }else {
                                ((AppCompatButton) view).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.like_empty, 0, 0, 0);
                                currentExperience.setNb_likes(String.valueOf(Integer.valueOf(currentExperience.getNb_likes()) - 1));
                                ((AppCompatButton) view).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.separotor));
                            }
                            // Reloading the likers after the count change makes initLikeList show
                            // the new count.
                            initLikeList();
                            // The flag is flipped only here, after success, so the next tap picks
                            // the opposite method.
                            currentExperience.setBookmarked(!currentExperience.isBookmarked());
                        }
                    }
                });
    }

    /**
     * Follows or unfollows the video's author, then on success flips isFollower, restyles the
     * button and logs the matching analytics event.
     */
    private void follow (final View v){
        final JsonObject json = new JsonObject();
        // A new User built here, not the field, supplies the id and header for this request.
        User currentUser = new User(this);
        json.addProperty("followed_user_id", currentExperience.getUser().get_id());
        String http = "POST";
        // Following already switches the request to DELETE, which unfollows.
        if(currentExperience.getUser().isFollower()){
            http="DELETE";
        }
        Ion.with(this)
                .load(http, getString(R.string.host)+"/v1/users/"+currentUser.get_id()+"/follow")
                .setHeader(CustomApplication.header(currentUser))
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A failed request gives no result and changes nothing.
                        if (result == null)
                            return;
                        Log.d("DEBUG", result.toString());
                        // isFollower is flipped before the branch, so the branch reads the new
                        // state.
                        if(result.get("success").getAsBoolean()) {
                            ((AppCompatButton)v).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.following));
                            currentExperience.getUser().setFollower(!currentExperience.getUser().isFollower());
                            if(currentExperience.getUser().isFollower()) {
                                followButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.following_radius_button));
                                followButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.following));
                                followButton.setText(R.string.zalmetor_profile_infos_following);
                                JSONObject props = new JSONObject();
                                try {
                                    props.put("followed_id", currentExperience.getUser().get_id());
                                    props.put("screen_id", "feed");
                                    // nb_followers is the stored count plus one, sent as a string;
                                    // the unfollow branch sends the count minus one.
                                    props.put("nb_followers", String.valueOf(Integer.valueOf(currentExperience.getUser().getNbFollowers())+1));
                                    mixpanel.track("action_user_follow", props);
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setAction("action_user_follow")
                                            .build());
                                }catch (JSONException ee){
                                    ee.printStackTrace();
                                }
                            }else {
                                followButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.radius_button));
                                followButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.separotor));
                                followButton.setText(R.string.zalmetor_profile_infos_follow);
                                JSONObject props = new JSONObject();
                                try {
                                    props.put("followed_id", currentExperience.getUser().get_id());
                                    props.put("screen_id", "feed");
                                    props.put("nb_followers", String.valueOf(Integer.valueOf(currentExperience.getUser().getNbFollowers())-1));
                                    mixpanel.track("action_user_unfollow", props);
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setAction("action_user_unfollow")
                                            .build());
                                }catch (JSONException ee){
                                    ee.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Adds or removes a reshare of this video, then on success flips isReshared, restyles the
     * button and logs analytics with a number read from the reply.
     */
    private void reshare(final View v){
        String httpMethod = new String();
        // An existing reshare gets DELETE, otherwise POST.
        if(currentExperience.isReshared()){
            httpMethod = "DELETE";
        }else{
            httpMethod = "POST";
        }
        Ion.with(this)
                .load(httpMethod, getString(R.string.host)+"/v1/experiences/"+currentExperience.getId()+"/reshare")
                .setHeader(CustomApplication.header(currentUser))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A failed request gives no result and changes nothing.
                        if (result == null)
                            return;
                        Log.d("DEBUG", result.toString());
                        if(result.get("success").getAsBoolean()) {
                            ((AppCompatButton) v).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.following));
                            // The flag flips first, so the branch styles the button for the new
                            // state.
                            currentExperience.setReshared(!currentExperience.isReshared());
                            if (!currentExperience.isReshared()) {
                                reshareButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.separotor));
                                reshareButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.reshare, 0, 0, 0);

                                JSONObject props = new JSONObject();
                                try {
                                    props.put("experience_id", currentExperience.getId());
                                    props.put("feed_position", position);
                                    if (callingActivity.equals(FeedActivity.class.toString()))
                                        props.put("screen_id", "feed");
                                    else if (callingActivity.equals(ProfileActivity.class.toString()))
                                        props.put("screen_id", "profile");
                                    else if (callingActivity.equals(DiscoveryActivity.class.toString()))
                                        props.put("screen_id", "search");
                                    // nb_reshare is read from result.user_context.is_reshared in
                                    // the reply, taken as an int.
                                    props.put("nb_reshare", result.get("result").getAsJsonObject().get("user_context").getAsJsonObject().get("is_reshared").getAsInt());
                                    props.put("video_display_format", "feed");
                                    mixpanel.track("action_video_unreshare", props);
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("feed")
                                            .setAction("action_video_unreshare")
                                            .build());
                                } catch (JSONException ee) {
                                    ee.printStackTrace();
                                }

                            } else {
                                reshareButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.following));
                                reshareButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.reshare_active, 0, 0, 0);

                                JSONObject props = new JSONObject();
                                try {
                                    props.put("experience_id", currentExperience.getId());
                                    props.put("feed_position", position);
                                    if (callingActivity.equals(FeedActivity.class.toString()))
                                        props.put("screen_id", "feed");
                                    else if (callingActivity.equals(ProfileActivity.class.toString()))
                                        props.put("screen_id", "profile");
                                    else if (callingActivity.equals(DiscoveryActivity.class.toString()))
                                        props.put("screen_id", "search");
                                    props.put("nb_reshare", result.get("result").getAsJsonObject().get("user_context").getAsJsonObject().get("is_reshared").getAsInt());
                                    props.put("video_display_format", "feed");
                                    mixpanel.track("action_video_reshare", props);
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("feed")
                                            .setAction("action_video_reshare")
                                            .build());
                                } catch (JSONException ee) {
                                    ee.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Posts the typed comment, puts it at the top of the list, raises the comment count and logs
     * analytics; an empty field only shows a toast.
     */
    private void sendCommentary(){
        // Only the length is checked, so a comment of spaces is still sent.
        if(editComment.getText().toString().length()>0) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden through the window token of the view that has focus.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            // The body keeps its own copy of the text, which is what the failure branch restores.
            final JsonObject json = new JsonObject();
            json.addProperty("experience_id", currentExperience.getId());
            json.addProperty("comment", editComment.getText().toString());

            // The field is cleared before the request finishes; a failed send puts the text back.
            editComment.setText("");

            Ion.with(getApplicationContext())
                    .load("POST", getString(R.string.host) + "v1/comment/")
                    .setHeader(CustomApplication.header(currentUser))
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (result != null) {
                                Log.d("COMMENTING", result.toString());
                                if(result.has("success") && result.get("success").getAsBoolean()) {
                                    // The new comment goes to index 0, so the newest shows first,
                                    // and the list is scrolled to it below.
                                    comments.add(0,new Comment(result.get("result").getAsJsonObject()));
                                    commentsAdapter.notifyDataSetChanged();
                                    // The count shown is nb_comments plus one, then the same
                                    // number is stored; with 4 comments the text becomes the
                                    // plural for 5.
                                    commentCount.setText(getResources().getQuantityString(
                                            R.plurals.zalmetor_nb_comments,
                                            currentExperience.getNb_comments() + 1,
                                            currentExperience.getNb_comments() + 1));
                                    currentExperience.setNb_comments(currentExperience.getNb_comments() + 1);
                                    // commented and nb_comments are returned to the caller by
                                    // onBackPressed.
                                    currentExperience.setCommented(true);
                                    // The page scrolls to y=500 and the list to its first item so
                                    // the new comment comes into view.
                                    scrollView.scrollTo(0, 500);
                                    commentsRecyclerview.smoothScrollToPosition(0);

                                    JSONObject props = new JSONObject();
                                    try {
                                        props.put("experience_id", currentExperience.getId());
                                        if (callingActivity.equals(FeedActivity.class.toString()))
                                            props.put("screen_id", "feed");
                                        else if (callingActivity.equals(DiscoveryActivity.class.toString()))
                                            props.put("screen_id", "search");
                                        else if (callingActivity.equals(ProfileActivity.class.toString()))
                                            props.put("screen_id", "user_profile");
                                        // nb_comments has already been raised, so the event
                                        // reports the count including this comment.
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
                            } else {
                                e.printStackTrace();
                                // The text saved in the request body goes back into the field.
                                editComment.setText(json.get("comment").getAsString());
                            }
                        }
                    });
        }else{
            // The toast text is fixed in English.
            Toast.makeText(getApplicationContext(), "Comment shouldn't be empty", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens ProfileActivity with the author's id as the "id" extra.
     */
    private void goToAuthorProfile(){
        Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
        i.putExtra("id", currentExperience.getUser().get_id());
        startActivity(i);
    }

    /**
     * Fills the comment field with the given name and a space, puts the cursor after the space and
     * forces the keyboard open; for "abc" the field reads "abc " with the cursor at 4.
     */
    public void reply(final String name){
        editComment.setFocusable(true);
        editComment.requestFocus();
        editComment.setText(name+" ");
        // The selection is name length plus one, just past the added space.
        editComment.setSelection(name.length()+1);
        InputMethodManager lManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        lManager.showSoftInput(
                editComment,
                InputMethodManager.SHOW_FORCED);

        // toggleSoftInput after showSoftInput forces the keyboard again, here with SHOW_FORCED.
        lManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

}
