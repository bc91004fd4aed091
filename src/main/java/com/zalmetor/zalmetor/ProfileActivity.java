/*
 * Shows one user's profile. The profile id comes from the launching intent's "id" extra, or else
 * from its link, and onCreate wires the header views, the toolbar and the buttons. Each onResume
 * that finds a network fetches that user, fills the header and sets the follow button's state. The
 * first successful fetch sets target and builds the three-tab pager, so target and the fragment
 * fields are null until then, and anything that reads them depends on that order. The follow
 * button sends a POST or DELETE, then updates the counter, the button's look, the analytics and
 * both follow lists; a request that gets no response is retried.
 */
package com.zalmetor.zalmetor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.ion.Ion;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own toolbar menu listener, and that listener returns false for every item.
 * Profile state is shared between the view fields, target and isFollowed, all of which the network
 * callbacks write on the main thread.
 */
public class ProfileActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {



    private Toolbar toolbar;
    private ImageButton startCreateButton;
    private TextView userName;
    private TextView numberOfSubscribers;
    private TextView numberOfVideos;
    private ImageView profilePicture;
    private ImageView poster;
    private Button followButton;
    /**
     * Whether the current user follows the shown profile. It is set to true from a load response,
     * flipped only after a successful follow request, and decides between POST and DELETE in
     * sendFollow.
     */
    private boolean isFollowed = false;
    private TextView location;
    private TextView description;
    private TextView website;
    private RelativeLayout relativeLayout;
    Typeface latoSemiBold;
    private Typeface latoLight;
    private Typeface latoRegular;
    private Typeface latoMedium;
    /**
     * Built from this activity in onCreate; its id goes into request paths and it is passed to
     * CustomApplication.header for every request.
     */
    private User currentUser;
    /**
     * The loaded profile. It is null until the first successful fetch and is replaced by each
     * later successful onResume fetch.
     */
    private User target;
    /**
     * Id of the profile to show, resolved once in onCreate and used in the GET path on every
     * resume.
     */
    private String userID;
    /**
     * Running sum of vertical scroll from every list that uses scrollListener; only that listener
     * writes it.
     */
    private int scrolled = 0;
    private int posterInit = 0;
    private int nameInit = 0;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MySubscribersFragment subscribersFragment;
    private MySubscribersFragment subscriptionsFragment;
    private MyVideoFragment videoFragment;
    private AppBarLayout collapsingToolbarLayout;
    private MixpanelAPI mixpanel;
    private Tracker mTracker;
    private int currentTab;
    /**
     * Failed follow attempts for the current tap; a tap resets it to 0 and each null response
     * increments it.
     */
    private int followTries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Get the currentUser
        currentUser = new User(this);


        // create the singleton for mixpanel and google analytics
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mix_panel_token));
        // The tracker comes from the application object, so every screen that asks the application
        // gets the same instance.
        mTracker = ((CustomApplication) this.getApplication()).getDefaultTracker();

        // The fonts are loaded once here and reused for the header views, and for website when a
        // profile loads.
        latoSemiBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Semibold.ttf");
        latoLight = Typeface.createFromAsset(getAssets(), "fonts/Lato-Light.ttf");
        latoRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        latoMedium = Typeface.createFromAsset(getAssets(), "fonts/Lato-Medium.ttf");


        // Get the ID of the profile which is displayed
        Intent intent = getIntent();
        // An explicit "id" extra wins; only without it is the launching link parsed.
        userID = intent.getStringExtra("id");
        if(userID == null){
            Uri data;
            data = intent.getData();
            //get the id from the query parameter
            userID = data.getQueryParameter("id");
            //maybe the url in formed with route instead of parameter
            if(userID == null){
                // For a route-style link with path "/users/abc123", split gives ["", "users",
                // "abc123"], so the last element "abc123" is the id. Java's split drops trailing
                // empty strings, so "/users/abc123/" gives the same result.
                String[] splitURl = data.getPath().split("/");
                userID = splitURl[splitURl.length - 1];
            }

        }

        userName = (TextView) findViewById(R.id.name);
        userName.setTypeface(latoSemiBold);
        numberOfVideos = (TextView) findViewById(R.id.number_of_videos);
        numberOfVideos.setTypeface(latoSemiBold);
        numberOfSubscribers = (TextView) findViewById(R.id.number_of_subscribers);
        numberOfSubscribers.setTypeface(latoSemiBold);
        profilePicture = (ImageView) findViewById(R.id.profile_picture);
        poster = (ImageView) findViewById(R.id.poster);
        website = (TextView) findViewById(R.id.website);

        // init toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.back));
        // Drawable.setTint exists only from API 21, so older devices keep the icon's own colour.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            toolbar.getNavigationIcon().setTint(ContextCompat.getColor(this, R.color.white));
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            // The overflow icon may be null, so it is tinted only when present.
            if(null != toolbar.getOverflowIcon()) {
                toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, R.color.white));
            }
        }
        toolbar.setOnMenuItemClickListener(this);
        // onResume later hides menu items 0, 1 and 2 by position, so the order of items in
        // profile_menu decides which ones disappear on the user's own profile.
        toolbar.inflateMenu(R.menu.profile_menu);

        collapsingToolbarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        // The listener only logs the offset against the bar height and changes nothing.
        collapsingToolbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                Log.d("onOffsetChanged", "+ " + verticalOffset + " / " + collapsingToolbarLayout.getHeight());
            }
        });


        startCreateButton = (ImageButton) findViewById(R.id.start_create_button);
        startCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the window's exit transition before the creation screen opens.
                getWindow().setExitTransition(null);
                Intent intent = new Intent(ProfileActivity.this, CreateExperienceActivity.class);
                startActivity(intent);
            }
        });
        followButton = (Button) findViewById(R.id.follow_button);
        // Starts in the "follow" look. The profile response then sets the final text and style.
        followButton.setBackground(ContextCompat.getDrawable(ProfileActivity.this, R.drawable.radius_yellow_button_full));
        followButton.setTypeface(latoMedium);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting here gives each tap its own budget of attempts, however earlier taps
                // ended.
                followTries = 0;
                sendFollow();
            }
        });

        location = (TextView) findViewById(R.id.location);
        location.setTypeface(latoLight);
        description = (TextView) findViewById(R.id.description);
        description.setTypeface(latoRegular);
        website.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // A website saved without its scheme, such as "example.com", opens as http.
                    Uri url = Uri.parse(website.getText().toString());
                    i.setData(url.getScheme() == null ? Uri.parse("http://" + url) : url);
                    startActivity(i);
            }
        });
    }

    @Override
    public void onBackPressed(){
        // Before a profile has loaded, and on the user's own profile, back goes to discovery
        // through the application rather than to the previous screen. Only other users' profiles
        // use the default back behaviour.
        if(currentUser == null || target == null){
            ((CustomApplication) this.getApplication()).loadDiscover(this);
        }else{
            if(currentUser.get_id().equals(target.get_id())) {
                ((CustomApplication) this.getApplication()).loadDiscover(this);
            }else{
                super.onBackPressed();
            }
        }
    }

    /**
     * Any result that carries data is passed on to the video fragment as an update of one item:
     * position, likes, comment count and flags. Missing int extras arrive as -1 and missing
     * booleans as false. videoFragment has to exist by then.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(data != null) {
            videoFragment.updateItem(data.getIntExtra("position", -1), data.getStringExtra("likes"), data.getIntExtra("comments", -1), data.getBooleanExtra("liked", false), data.getBooleanExtra("commented", false));
        }
        super.onActivityResult(requestCode, resultCode,data);
    }

    /**
     * Follows or unfollows target on behalf of currentUser. While target is still null the method
     * does nothing, so taps before the first load are ignored. Example: with isFollowed false it
     * sends POST to host + "/v1/users/<currentUserId>/follow" with body {"followed_user_id":
     * <targetId>}. With isFollowed true the same path gets a DELETE.
     */
    private void sendFollow(){
        JsonObject json = new JsonObject();
        if (target != null) {
        json.addProperty("followed_user_id", target.get_id());


            String http = "POST";
            if(isFollowed){
                http = "DELETE";
            }

            Ion.with(getApplicationContext())
                    .load(http, getString(R.string.host) + "/v1/users/" + currentUser.get_id() +"/follow")
                    .setHeader(CustomApplication.header(currentUser))
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // do stuff with the result or error
                            if (result != null){
                                // A response whose success is false leaves isFollowed, the counter
                                // and the button unchanged and is not retried. Only a null result,
                                // when the request produced no JSON, leads to a retry.
                                if(result.get("success").getAsBoolean()){
                                    // State flips only after the server confirms, so the next tap
                                    // sends the opposite method.
                                    isFollowed = !isFollowed;
                                    if(isFollowed) {
                                        followButton.setText(R.string.zalmetor_profile_infos_following);
                                        followButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                                        followButton.setBackground(null);
                                        followButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.following));
                                        // The counter is adjusted locally from its displayed text
                                        // instead of being fetched again. For example "12" becomes
                                        // "13". The text must therefore hold a plain integer.
                                        numberOfSubscribers.setText(String.valueOf(Integer.valueOf(numberOfSubscribers.getText().toString()) + 1));

                                        JSONObject props = new JSONObject();
                                        try {
                                            props.put("followed_id", target.get_id());
                                            props.put("screen_id", "user_profile");
                                            // Read after the increment, so the event carries the
                                            // new follower count.
                                            props.put("nb_followers", numberOfSubscribers.getText().toString());
                                            mixpanel.track("action_user_follow", props);
                                            // Do Google Analytics Tracking
                                            mTracker.send(new HitBuilders.EventBuilder()
                                                    .setAction("action_user_follow")
                                                    .build());
                                        } catch (JSONException ee) {
                                            ee.printStackTrace();
                                        }
                                    }else{
                                        followButton.setText(R.string.zalmetor_profile_infos_follow);
                                        // The mirror of the follow branch: for example "13"
                                        // becomes "12", read back into nb_followers below.
                                        numberOfSubscribers.setText(String.valueOf(Integer.valueOf(numberOfSubscribers.getText().toString()) - 1));
                                        followButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                                        followButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                                        followButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.radius_yellow_button_full));
                                        JSONObject props = new JSONObject();
                                        try {
                                            props.put("followed_id", target.get_id());
                                            props.put("screen_id", "user_profile");
                                            props.put("nb_followers", numberOfSubscribers.getText().toString());
                                            mixpanel.track("action_user_unfollow", props);
                                            // Do Google Analytics Tracking
                                            mTracker.send(new HitBuilders.EventBuilder()
                                                    .setAction("action_user_unfollow")
                                                    .build());
                                        } catch (JSONException ee) {
                                            ee.printStackTrace();
                                        }
                                        followButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.radius_yellow_button_full));
                                    }
                                    // target is non-null here, and the load callback builds the
                                    // pager right after setting target. Both list fragments
                                    // therefore exist and are refreshed to show the change.
                                    subscribersFragment.updateList();
                                    subscriptionsFragment.updateList();
                                }
                            }else if(++followTries < 3){
                                // When no result arrives, the same request is sent again a second
                                // later, three times in all.
                                followButton.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendFollow();
                                    }
                                }, 1000);
                            }

                        }
                    });
        }
    }
   
    /**
     * Builds a scroll listener for a fragment list. For a DiscoverAdapter it marks the scroll as
     * coming from discovery; scrolled adds up the vertical scroll across all the lists that use
     * this listener.
     */
    public RecyclerView.OnScrollListener scrollListener(final RecyclerView.Adapter adapter){
        // Each call returns a new listener bound to the given adapter, while all of them add into
        // the same scrolled field.
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The exact class is compared, so a subclass of DiscoverAdapter would not be
                // marked.
                if(adapter.getClass().equals(DiscoverAdapter.class)){
                    ((DiscoverAdapter)adapter).setScrolledFromDiscovery();
                }
                scrolled = scrolled + dy;
            }
        };
    }

    /**
     * Needs target to be set, because setupViewPager reads its id. The adapter is attached before
     * setupWithViewPager so the tabs take their titles from its page titles.
     */
    private void initPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("PROFILES", "onresume");
        // Without an active connected network no request is made and OffLineActivity is opened
        // instead. The video fragment is still resumed below in either case.
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if(isConnected) {
            BasicNameValuePair[] basicNameValues = new BasicNameValuePair[2];
            basicNameValues[0] = new BasicNameValuePair("Accept-Language", Locale.getDefault().toString());
            basicNameValues[1] = new BasicNameValuePair("X-Auth-Token", currentUser.getToken());

            // The profile is fetched again on every resume, so counts, follow state and texts
            // refresh after returning from another screen, such as profile editing.
            Ion.with(this)
                    .load("GET", getString(R.string.host) + "/v1/users/" + userID)
                    .setHeader(CustomApplication.header(currentUser))
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // A null result or success false changes nothing and is not retried;
                            // the screen keeps what it showed before.
                            if (result != null) {
                                if (result.get("success").getAsBoolean()) {
                                    target = new User(result.get("result").getAsJsonObject());
                                    // The pager is built only on the first successful load. Later
                                    // loads reuse fragments created with the same id, since userID
                                    // never changes.
                                    if(videoFragment == null){
                                        initPager();
                                    }

                                    Log.d("RESULT", result.toString());

                                    userName.setText(target.getFullName());
                                    ((CustomApplication)getApplication()).initBottomBar(currentUser, ProfileActivity.this, null);
                                    // MemoryPolicy.NO_CACHE makes Picasso skip its memory cache,
                                    // so a picture that changed on the server is not shown from a
                                    // stale cached bitmap.
                                    Picasso.with(getApplicationContext()).load(target.getPictureUrl(getApplicationContext())).memoryPolicy(MemoryPolicy.NO_CACHE).into(profilePicture);

                                    if (!result.get("result").getAsJsonObject().get("poster_url").isJsonNull()) {
                                        String posterURL = result.get("result").getAsJsonObject().get("poster_url").getAsString();
                                        // A server-relative path is prefixed with the host. For
                                        // example "/v1/posters/p.jpg" becomes host +
                                        // "/v1/posters/p.jpg". Any other value is loaded as given.
                                        if (posterURL.startsWith("/v1/")) {
                                            Picasso.with(getApplicationContext()).load(getString(R.string.host) + posterURL).memoryPolicy(MemoryPolicy.NO_CACHE).into(poster);
                                        } else {
                                            if (posterURL.contains("facebook")) {
                                                Picasso.with(getApplicationContext()).load(posterURL).memoryPolicy(MemoryPolicy.NO_CACHE).into(poster);
                                            } else {
                                                Picasso.with(getApplicationContext()).load(posterURL).memoryPolicy(MemoryPolicy.NO_CACHE).into(poster);
                                            }
                                        }
                                    } else {
                                        // With a JSON null poster_url the poster gets a plain
                                        // silver background.
                                        poster.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.silver1));
                                    }

                                    // Tapping the contributions count selects tab 0. The
                                    // subscriber count below selects tab 1. These indices follow
                                    // the order of addFragment in setupViewPager.
                                    numberOfVideos.setText(result.get("result").getAsJsonObject().get("contribution").getAsString());
                                    numberOfVideos.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            viewPager.setCurrentItem(0);
                                        }
                                    });

                                    numberOfSubscribers.setText(result.get("result").getAsJsonObject().get("nb_followers").getAsString());
                                    numberOfSubscribers.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            viewPager.setCurrentItem(1);
                                        }
                                    });



                                    // A JSON null or empty location hides the view, and a
                                    // non-empty one shows it. The text is set in both non-null
                                    // cases, so an empty string also clears older text. Biography
                                    // and website follow the same rule.
                                    if (!result.get("result").getAsJsonObject().get("location").isJsonNull()) {
                                        if(result.get("result").getAsJsonObject().get("location").getAsString().length() > 0){
                                            location.setVisibility(View.VISIBLE);
                                        }else{
                                            location.setVisibility(View.GONE);
                                        }
                                        location.setText(result.get("result").getAsJsonObject().get("location").getAsString());
                                    } else {
                                        location.setVisibility(View.GONE);
                                    }
                                    if (!result.get("result").getAsJsonObject().get("biography").isJsonNull()) {
                                        if(result.get("result").getAsJsonObject().get("biography").getAsString().length() > 0){
                                            description.setVisibility(View.VISIBLE);
                                        }else{
                                            description.setVisibility(View.GONE);
                                        }
                                        description.setText(result.get("result").getAsJsonObject().get("biography").getAsString());
                                    } else {
                                        description.setVisibility(View.GONE);
                                    }
                                    if (!result.get("result").getAsJsonObject().get("website").isJsonNull()) {
                                        if(result.get("result").getAsJsonObject().get("website").getAsString().length() > 0){
                                            website.setVisibility(View.VISIBLE);
                                        }else{
                                            website.setVisibility(View.GONE);
                                        }
                                        website.setTypeface(latoRegular);
                                        website.setText(result.get("result").getAsJsonObject().get("website").getAsString());
                                    } else {
                                        website.setVisibility(View.GONE);
                                    }


                                    // user_context.is_follower gives the starting follow state.
                                    // Both branches set text, text colour and background, so the
                                    // button always matches the response after a load.
                                    if(result.get("result").getAsJsonObject().get("user_context").getAsJsonObject().get("is_follower").getAsBoolean()){
                                        isFollowed = true;
                                        followButton.setText(R.string.zalmetor_profile_infos_following);
                                        followButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                                        followButton.setBackground(null);
                                        followButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.following));
                                    }else{
                                        followButton.setText(R.string.zalmetor_profile_infos_follow);
                                        followButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                                        followButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                                        followButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.radius_yellow_button_full));

                                    }
                                    // On the user's own profile the button becomes an edit-profile
                                    // button and its click listener is replaced, so sendFollow is
                                    // no longer reachable from it. This runs on every successful
                                    // load.
                                    if (target.get_id().equals(currentUser.get_id())) {
                                        followButton.setText(getString(R.string.zalmetor_edit_profile));
                                        followButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent i = new Intent(ProfileActivity.this, EditProfileActivity.class);
                                                startActivity(i);

                                            }
                                        });

                                        // The items are addressed by position, so the menu must
                                        // have at least three items.
                                        toolbar.getMenu().getItem(0).setVisible(false);
                                        toolbar.getMenu().getItem(1).setVisible(false);
                                        toolbar.getMenu().getItem(2).setVisible(false);

                                    }

                                }
                            }
                        }
                    });
        }else{
            Intent intent = new Intent(this, OffLineActivity.class);
            startActivity(intent);
        }

        // videoFragment is null on the first resume because the pager is built later in the
        // callback. On later resumes playback starts without waiting for the fetch.
        if(videoFragment != null){
            videoFragment.play();
        }

    }

    @Override
    public void onPause(){
        super.onPause();
        // Playback is paused whenever the activity leaves the foreground, but only once the pager
        // exists.
        if(videoFragment != null){
            videoFragment.pause();
        }
        Log.d("PROFILES", "onpause");
    }

    @Override
    public void onRestart(){
        super.onRestart();
        Log.d("PROFILES", "onRestart");
        // Android follows onRestart with onStart and onResume, so when the activity returns from
        // being stopped, play() runs here and again in onResume.
        if(videoFragment != null) {
            videoFragment.play();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d("PROFILES", "onDestroy");
    }

	@Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.block:
                Log.d("ITEMCLICK", "block");
                Toast.makeText(ProfileActivity.this, "not implemented", Toast.LENGTH_SHORT).show();
                break;
            case R.id.report:
                Log.d("ITEMCLICK", "report");
                Toast.makeText(ProfileActivity.this, "not implemented", Toast.LENGTH_SHORT).show();
                break;
            case R.id.edit:
                Intent i = new Intent(ProfileActivity.this, EditProfileActivity.class);
                startActivity(i);
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Keeps two parallel lists that addFragment grows together, so a page's index is the same in
     * both. Pages are added once, before the adapter is attached, and getItem is called by
     * FragmentPagerAdapter only for pages it does not yet hold.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * The order of addFragment fixes the tab indices: 0 is contributions, 1 is subscribers, 2 is
     * subscriptions. The counter clicks and the page tracking below rely on those positions. Each
     * fragment is created with the loaded profile's id, so target must be set first.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());


        videoFragment = MyVideoFragment.newInstance(target.get_id());
        adapter.addFragment(videoFragment, getString(R.string.zalmetor_profile_contributions_title));
        subscribersFragment = MySubscribersFragment.newInstance(target.get_id(), "subscribers");
        adapter.addFragment(subscribersFragment, getString(R.string.zalmetor_menu_subscribers));
        subscriptionsFragment = MySubscribersFragment.newInstance(target.get_id(), "subscriptions");
        adapter.addFragment(subscriptionsFragment, getString(R.string.zalmetor_menu_subscriptions));
        viewPager.setAdapter(adapter);
        // The first colour is for unselected tabs, the second for the selected tab.
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.separotor), ContextCompat.getColor(this, R.color.selective_yellow));

        //Sending track
        if(currentUser.get_id().equals(target.get_id())){
            mixpanel.track("screen_self_feed");
            mTracker.setScreenName("screen_self_feed");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }else{
            mixpanel.track("screen_user_feed");
            mTracker.setScreenName("screen_user_feed");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only pages 0 and 1 send a screen view. Selecting page 2 sends nothing.
                if(position == 0) {
                    if(currentUser.get_id().equals(target.get_id())){
                        mixpanel.track("screen_self_feed");
                        mTracker.setScreenName("screen_self_feed");
                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                    }else{
                        mixpanel.track("screen_user_feed");
                        mTracker.setScreenName("screen_user_feed");
                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                    }
                }else if(position == 1){
                    if(currentUser.get_id().equals(target.get_id())){
                        mixpanel.track("screen_self_followers");
                        mTracker.setScreenName("screen_self_followers");
                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                    }else{
                        mixpanel.track("screen_user_followers");
                        mTracker.setScreenName("screen_user_followers");
                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Returns null until the first successful profile load.
     */
    public User getTarget() {
        return target;
    }


    /**
     * Refreshes both follow lists; it needs the pager to have been built, since both fragments are
     * null before the first profile load.
     */
    public void updateSubscribersAndSubscription() {
        subscribersFragment.updateList();
        subscriptionsFragment.updateList();
    }
}
