/*
 * Shows a scrolling feed of mixed items (experiences, categories, users and web views) fetched
 * from the server's discover endpoint, with a search field that replaces the feed with search
 * results. loadDiscover fetches the first page, the scroll listener appends later pages as the
 * adapter's playing position nears the end, and the text watcher sends queries or falls back to
 * the feed. All three write into discoverList, which the adapter displays, and share the loads
 * counter so that only the reply to the newest feed or search request is applied. Lifecycle
 * methods call the adapter's pause and play, and a returning child screen's likes and comments are
 * written back into the matching item.
 */
package com.zalmetor.zalmetor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.instabug.library.Instabug;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.ion.Ion;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Locale;

import net.equasoft.ratingreminder.RatingReminder;

public class DiscoveryActivity extends AppCompatActivity {

    private DiscoverAdapter discoverAdapter;
    /**
     * Holds Experience, Category, User and DiscoveryWebView objects in display order. The adapter
     * is given this same list in onCreate, so every change here must be followed by a notify call
     * for the rows to match.
     */
    private ArrayList<Object> discoverList;
    private RecyclerView discoverRecycler;

    private ArrayList<Experience> tmpExperiences;
    /**
     * Set only by loadDiscover when there is no connection, and read and cleared in onResume.
     */
    private boolean needToReload = false;
    private boolean wasPaused;
    /**
     * Cleared when a scroll-loaded page reports is_last_page, and set again by each successful
     * feed load.
     */
    private boolean isNotLastPage = true;

    private LinearLayoutManager mLayoutManager;

    private User currentUser;
    private MixpanelAPI mixpanel;
    private Tracker mTracker;

    private ProgressBar loading;

    private SwipeRefreshLayout swipeToRefresh;

    private TextInputEditText search;

    private Point size;

    /**
     * Length of the last page received, starting at 30; the scroll threshold divides by this value
     * minus 5.
     */
    private int elementPerPage=30;

    /**
     * Number of the last page requested; page 1 is the one loadDiscover fetches.
     */
    private int page;

    /**
     * Running sum of vertical scroll deltas, used only in the log line below.
     */
    private int scrolled=0;

    // Counts the feed and search loads sent: only the reply to the latest one is shown, and a page
    // asked for before it is dropped.
    private int loads=0;

    // Refused feed loads sent again in a row.
    private int retries=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws,
        // so this order is required.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.activity_discovery_bis);

        currentUser = new User(this);
        // The registration service is started on every creation of this screen.
        startService(new Intent(this, RegistrationIntentService.class));

        // Tags bug reports, Mixpanel and Google Analytics with the current user's id, then records
        // the screen_search screen view in both analytics tools.
        Instabug.setUserData("user id : "+currentUser.get_id()+" fullname : "+currentUser.getFullName());

        mixpanel = MixpanelAPI.getInstance(DiscoveryActivity.this, getString(R.string.mix_panel_token));
        mixpanel.identify(currentUser.get_id());
        mixpanel.getPeople().identify(currentUser.get_id());
        mixpanel.flush();

        mixpanel.track("screen_search");

        mTracker = ((CustomApplication)this.getApplication()).getDefaultTracker();
        mTracker.setScreenName("screen_search");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        loading = (ProgressBar)findViewById(R.id.loading);

        discoverList = new ArrayList<Object>();

        discoverRecycler = (RecyclerView) findViewById(R.id.content_recycler);

        wasPaused=false;

        LinearLayoutManager customLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        customLinearLayoutManager.setAutoMeasureEnabled(true);

        // The adapter keeps a reference to discoverList itself, which is why later code edits the
        // list and then calls notify methods instead of passing new data.
        discoverAdapter = new DiscoverAdapter(this, discoverList);

        // Declares that content changes do not change the RecyclerView's own size, so item inserts
        // don't trigger a relayout of the view itself.
        discoverRecycler.setHasFixedSize(true);
        discoverRecycler.setLayoutManager(customLinearLayoutManager);
        discoverRecycler.setAdapter(discoverAdapter);

        size = new Point();
        getWindow().getWindowManager().getDefaultDisplay().getSize(size);

        discoverRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState){
                super.onScrollStateChanged(recyclerView,newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The adapter is told about every scroll event, in either direction and of any
                // distance.
                discoverAdapter.setScrolledFromDiscovery();
                scrolled += dy;

                Log.d("PAGE","scrolled "+scrolled+"page "+page);

                // Load the next page when the playing item gets close to the end of the loaded items
                if( discoverAdapter.currentPlaying / Math.max(1, elementPerPage-5) >= page && isNotLastPage){
                    // Example: with 30 items per page the divisor is 25, so with page at 1 a
                    // request goes out once currentPlaying reaches 25, and with page at 2 once it
                    // reaches 50. An empty page makes elementPerPage 0 and Math.max keeps the
                    // divisor at 1. Page is raised before the request, so a failed or dropped
                    // reply is not asked for again.
                    page ++;
                    JsonObject json = new JsonObject();
                    // The page number travels as a JSON body on the GET request, while the
                    // first-page request in loadDiscover sends no body.
                    json.addProperty("page",page);

                    BasicNameValuePair[] pairs = {new BasicNameValuePair("Accept-Language", Locale.getDefault().toString()), new BasicNameValuePair("X-Auth-Token", currentUser.getToken())};
                    // Copies loads without raising it, so a page request does not make a pending
                    // feed or search reply stale, but its own reply is dropped if a feed reload or
                    // a search starts before it arrives.
                    final int load = loads;
                    Ion.with(getApplicationContext())
                            .load("GET", getString(R.string.host) + "/v2/discover/")
                            .setHeader(CustomApplication.header(currentUser))
                            .setJsonObjectBody(json)
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    if (load != loads) return;
                                    if (result != null && result.get("success").getAsBoolean()) {
                                        // The threshold now uses this page's length, so a short
                                        // final page lowers the divisor for any later check.
                                        elementPerPage = result.get("result").getAsJsonArray().size();
                                        // Once the server reports the last page, no more page
                                        // requests are made from scrolling until the feed is
                                        // loaded again.
                                        isNotLastPage = !result.get("is_last_page").getAsBoolean();
                                        Log.d("DISCOVERSCROLLING",result.get("is_last_page").getAsBoolean()+" "+result.get("result").getAsJsonArray().size());
                                        // Entries are dispatched on their type field; any other
                                        // type is skipped, as is an Experience whose constructor
                                        // throws. Each added row gets its own notifyItemInserted
                                        // so rows already on screen are not rebound.
                                        for (int i = 0; i < result.getAsJsonArray("result").size(); i++) {
                                            if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("Experience")) {
                                                try {
                                                    discoverList.add(new Experience(result.getAsJsonArray("result").get(i).getAsJsonObject().get("data").getAsJsonObject()));
                                                    discoverAdapter.notifyItemInserted(discoverList.size() - 1);
                                                } catch (Experience.ExperienceException e1) {
                                                    e1.printStackTrace();
                                                }
                                            } else if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("Category")) {
                                                discoverList.add(new Category(result.getAsJsonArray("result").get(i).getAsJsonObject()));
                                                discoverAdapter.notifyItemInserted(discoverList.size() - 1);
                                            }else if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("User")) {
                                                Log.d("ELSE", result.getAsJsonArray("result").get(i).getAsJsonObject().toString());
                                                discoverList.add(new User(result.getAsJsonArray("result").get(i).getAsJsonObject().get("data").getAsJsonObject()));
                                                discoverAdapter.notifyItemInserted(discoverList.size() - 1);
                                            }else if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("Webview")) {
                                                try {
                                                    discoverList.add(new DiscoveryWebView(result.getAsJsonArray("result").get(i).getAsJsonObject()));
                                                    discoverAdapter.notifyItemInserted(discoverList.size() - 1);
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                        }

                                    } else if (e != null) {
                                        // A failed page is only logged; page stays advanced and
                                        // the list is left as it was.
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
            }
        });

        // Page starts at 1 because loadDiscover, called below, fetches the first page.
        page = 1;

        LinearLayoutManager customLinearLayoutManagerBis = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        customLinearLayoutManagerBis.setAutoMeasureEnabled(true);

        search = (TextInputEditText)findViewById(R.id.discover_search);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                JsonObject json = new JsonObject();
                Log.d("SEARCHINPUT",search.getText().toString());
                // Example: typing "a" reloads the feed, while "ab" sends a search for "ab"; every
                // keystroke sends a new request.
                if( search.getText().toString().length() > 1 ) {
                    json.addProperty("q", search.getText().toString());
                    BasicNameValuePair[] pairs = {new BasicNameValuePair("Accept-Language", Locale.getDefault().toString()), new BasicNameValuePair("X-Auth-Token", currentUser.getToken())};
                    // Raising loads here makes any pending feed, page or earlier search reply
                    // stale, so fast typing shows only the reply to the last query.
                    final int load = ++loads;
                    Ion.with(getApplicationContext())
                            .load("GET", getString(R.string.host) + "/v2/search/")
                            .setHeader(CustomApplication.header(currentUser))
                            .setJsonObjectBody(json)
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    if (load != loads) return;
                                    if (result != null) {

                                        Log.d("SEARCH", result.toString());

                                        // The list is cleared before success is checked, so a
                                        // reply with success false leaves an empty list and the
                                        // recycler hidden.
                                        discoverList.clear();

                                        if(result.get("success").getAsBoolean()) {
                                            for (int i = 0; i < result.getAsJsonArray("result").size(); i++) {
                                                if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("Experience")) {
                                                    try {
                                                        Experience experience = new Experience(result.getAsJsonArray("result").get(i).getAsJsonObject().get("data").getAsJsonObject());
                                                        // Search results keep only experiences that have a
                                                        // video url, while the feed and page loads add every
                                                        // experience that parses.
                                                        if( experience.getVideo_url() != null ) {
                                                            discoverList.add(experience);
                                                        }
                                                    } catch (Experience.ExperienceException e1) {
                                                        e1.printStackTrace();
                                                    }
                                                } else if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("Category")) {
                                                    discoverList.add(new Category(result.getAsJsonArray("result").get(i).getAsJsonObject()));
                                                }else if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("User")) {
                                                    Log.d("ELSE", result.getAsJsonArray("result").get(i).getAsJsonObject().toString());
                                                    discoverList.add(new User(result.getAsJsonArray("result").get(i).getAsJsonObject().get("data").getAsJsonObject()));
                                                }else if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("Webview")) {
                                                    try {
                                                        discoverList.add(new DiscoveryWebView(result.getAsJsonArray("result").get(i).getAsJsonObject()));
                                                        discoverAdapter.notifyItemInserted(discoverList.size() - 1);
                                                    } catch (Exception e1) {
                                                        e1.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                        // An empty result hides the recycler entirely instead of
                                        // showing an empty list.
                                        if (discoverList.size()==0) {
                                            discoverRecycler.setVisibility(View.GONE);
                                        } else{
                                            discoverRecycler.setVisibility(View.VISIBLE);
                                        }
                                        // Resets the adapter's experience count to 0 and rebinds
                                        // the whole list, the same steps loadDiscover takes after
                                        // a feed load.
                                        discoverAdapter.setExperienceCount(0);
                                        discoverAdapter.notifyDataSetChanged();

                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });
                } else {
                    // Also runs when the field is cleared from onBackPressed, so any text of zero
                    // or one character brings back the feed.
                    loadDiscover();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        };

        search.addTextChangedListener(textWatcher);

        // First feed load; the scroll listener and search watcher are already in place when its
        // reply arrives.
        loadDiscover();

        swipeToRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The refresh spinner is turned off in loadDiscover's callback, on success or once
                // the retries run out.
                loadDiscover();
            }
        });
        if( getIntent().getStringExtra("search") != null ) {
            // setText fires the text watcher, so an extra of two or more characters starts a
            // search whose raised loads number makes the reply to the initial feed load be
            // ignored.
            this.search.setText(getIntent().getStringExtra("search"));
        }
    }

    @Override
    public void onBackPressed()
    {
        // The first back press clears the search, which through the watcher reloads the feed; only
        // a back press with an empty field closes the screen.
        if( search.getText().toString().length() > 0 ){
            search.setText("");
        } else {
            this.finish();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Mixpanel notifications and surveys are checked, and the bottom bar is set up again, on
        // every resume.
        mixpanel.getPeople().showNotificationIfAvailable(this);
        mixpanel.getPeople().showSurveyIfAvailable(this);
        ((CustomApplication)this.getApplication()).initBottomBar(currentUser, DiscoveryActivity.this, null);

        // Set when loadDiscover found no network and opened the offline screen, so returning here
        // (not the first resume after onCreate) retries once and clears the flag.
        if(needToReload && wasPaused) {
            loadDiscover();
            needToReload = false;
        }

        // wasPaused is set in onPause, so playback only resumes on a return from a pause and never
        // on the first resume after onCreate.
        if( wasPaused ) {
            // Rebinding all rows before play lets the adapter restart playback on fresh views
            // after the pause.
            discoverAdapter.notifyDataSetChanged();
            discoverAdapter.play();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The rating reminder is processed on every start, including returns from other screens.
        RatingReminder ratingReminder = new RatingReminder(this);
        ratingReminder.setAppName(getString(R.string.app_name));
        ratingReminder.process();
    }

    @Override
    public void onStop()
    {
        Log.d("LIFECYCLEDISCOVER", "onStop");
        super.onStop();
    }

    @Override
    public void onPause()
    {
        Log.d("LIFECYCLEDISCOVER", "onPause");
        // Playback is paused before the flag is set, so onResume only calls play after a matching
        // pause.
        discoverAdapter.pause();
        // This flag means "has been paused at least once". onResume relies on it
        // to restart playback.
        wasPaused = true;
        super.onPause();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        Log.d("LIFECYCLEDISCOVER", "onRestart");
        // onRestart runs before onStart and onResume, and wasPaused is already true by then, so
        // the notify and play calls happen again in onResume.
        discoverAdapter.notifyDataSetChanged();
        discoverAdapter.play();
    }

    @Override
    public void onDestroy()
    {
        Log.d("LIFECYCLEDISCOVER", "onDestroy");
        // Emptying the list and notifying lets the adapter drop its rows as the screen goes away.
        discoverList.clear();
        discoverAdapter.notifyDataSetChanged();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data!=null) {
            // Missing extras fall back to position -1, which updateItem ignores, comments -1, and
            // false for both flags. The result code is not checked, so any returned intent is
            // applied.
            updateItem(data.getIntExtra("position", -1), data.getStringExtra("likes"), data.getIntExtra("comments", -1), data.getBooleanExtra("liked", false), data.getBooleanExtra("commented", false));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateItem(int position, String likes, int comments, boolean liked, boolean commented){
        // Only positions from 0 up to size-1 are updated. The exact class must be Experience, so a
        // subclass instance would not match.
        if (position >= 0 && position < discoverList.size() && discoverList.get(position).getClass().equals(Experience.class)) {
            ((Experience) discoverList.get(position)).setNb_likes(likes);
            ((Experience) discoverList.get(position)).setNb_comments(comments);
            ((Experience) discoverList.get(position)).setBookmarked(liked);
            ((Experience) discoverList.get(position)).setCommented(commented);
            // Only the changed row is rebound, so other rows keep their state.
            discoverAdapter.notifyItemChanged(position);
        }
    }


    public void loadDiscover(){

        // Reads the active network; a null value means there is no network and counts as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if(networkInfo != null && networkInfo.isConnected()) {
            loading.setVisibility(View.VISIBLE);

            // The list is emptied before the request is sent, so the screen is blank while it runs
            // and again on each retry.
            discoverList.clear();
            discoverAdapter.notifyDataSetChanged();
            BasicNameValuePair[] pairs = {new BasicNameValuePair("Accept-Language", Locale.getDefault().toString()), new BasicNameValuePair("X-Auth-Token", currentUser.getToken())};
            // Raising loads makes any pending page, search or earlier feed reply stale, so only
            // this request's reply fills the list.
            final int load = ++loads;
            Ion.with(this)
                    .load("GET", this.getString(R.string.host) + "/v2/discover/")
                    .setHeader(CustomApplication.header(currentUser))
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (load != loads) return;
                            if (result != null) {

                                Log.d("DISCOVERYYY", result.toString());

                                // When success is false, the same request is sent again at once, up
                                // to three times; then the loading indicators stop.
                                if (result.get("success").getAsBoolean()) {
                                    // Clearing the counter after success lets a later run of
                                    // failures get its full set of retries.
                                    retries = 0;

                                    loading.setVisibility(View.GONE);
                                    discoverRecycler.setVisibility(View.VISIBLE);
                                    for (int i = 0; i < result.getAsJsonArray("result").size(); i++) {
                                        if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("Experience")) {
                                            try {
                                                discoverList.add(new Experience(result.getAsJsonArray("result").get(i).getAsJsonObject().get("data").getAsJsonObject()));
                                            } catch (Experience.ExperienceException e1) {
                                                e1.printStackTrace();
                                            }
                                        } else if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("Category")) {
                                            discoverList.add(new Category(result.getAsJsonArray("result").get(i).getAsJsonObject()));
                                        }else if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("User")) {
                                            Log.d("ELSE", result.getAsJsonArray("result").get(i).getAsJsonObject().toString());
                                            discoverList.add(new User(result.getAsJsonArray("result").get(i).getAsJsonObject().get("data").getAsJsonObject()));
                                        }else if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("Webview")) {
                                            try {
                                                discoverList.add(new DiscoveryWebView(result.getAsJsonArray("result").get(i).getAsJsonObject()));
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    }
                                    // As for search results, the first video of the new list plays.
                                    discoverAdapter.setExperienceCount(0);
                                    discoverAdapter.notifyDataSetChanged();

                                    if (swipeToRefresh.isRefreshing())
                                        swipeToRefresh.setRefreshing(false);

                                    // Sets the page size used by the scroll threshold from the
                                    // first page's length, and paging starts again after it.
                                    elementPerPage = result.get("result").getAsJsonArray().size() ;
                                    // The first page is page 1 again, so the scroll listener's
                                    // next request asks for page 2.
                                    page = 1;
                                    isNotLastPage = true;

                                } else if (retries < 3) {
                                    // Trace: the first failure moves retries from 0 to 1 and
                                    // resends, the second to 2, the third to 3; a fourth failure
                                    // finds 3, resets it and stops, so four requests go out in
                                    // all. Each resend runs all of loadDiscover, so it checks the
                                    // network again, clears the list and takes a new loads number.
                                    retries++;
                                    loadDiscover();
                                } else {
                                    retries = 0;
                                    loading.setVisibility(View.GONE);
                                    swipeToRefresh.setRefreshing(false);
                                }
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });
        } else{
            // onResume checks this flag after the offline screen returns and then loads the feed
            // again.
            needToReload = true;
            startActivity(new Intent(DiscoveryActivity.this,OffLineActivity.class));
        }
    }
}
