/*
 * Shows a discovery screen with three vertically stacked lists (experiences, categories and
 * users), filled from the server's discover endpoint and replaced by search results as the user
 * types. The activity owns the three lists and the adapters built over them; each network callback
 * clears or appends to a list and then notifies that list's adapter. loadDiscover does the first
 * load, pull-to-refresh, the reload when the search field empties and the reload after returning
 * from the offline screen, and each successful load resets paging. Scrolling the feed appends
 * further pages, and a detail screen's result updates one feed item in place.
 */
package com.zalmetor.zalmetor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.widget.NestedScrollView;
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
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.ion.Ion;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Locale;

public class DiscoveryActivityOld extends AppCompatActivity {

    //Tracker mixpanel
    private MixpanelAPI mixpanel;
    private RecyclerView experienceRecycler;
    private RecyclerView categoryRecycler;
    private RecyclerView userRecycler;
    private FeedCardAdapter experienceAdapter;
    private UserAdapter userAdapter;
    private CategoryAdapter categoryAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Feed items, given to experienceAdapter when it is built; the code here changes this list and
     * then calls a notify method on that adapter so the rows match.
     */
    private ArrayList<Experience> experiences;
    /**
     * Category items, given to categoryAdapter; changes here are followed by a notify call on that
     * adapter.
     */
    private ArrayList<Category> categories;
    /**
     * User items, given to userAdapter; changes here are followed by a notify call on that
     * adapter.
     */
    private ArrayList<User> users;
    /**
     * Built from this activity's context; its token goes out as the X-Auth-Token header on the
     * discover, page and search requests.
     */
    private User currentUser;
    private Category trending;
    private Category discover;
    private ArrayList<Experience> tmpExperiences;
    private TextInputEditText search;
    private Tracker mTracker;
    private ProgressBar loading;
    /**
     * Highest feed page requested so far; 1 means only the first load has happened, and each
     * successful loadDiscover sets it back to 1.
     */
    private int page;
    private NestedScrollView scrollDiscovery;
    /**
     * Running sum of the feed list's vertical scroll deltas; scrolling up subtracts. It is
     * compared with page to decide when to fetch the next page, and it returns to 0 when
     * loadDiscover succeeds.
     */
    private int scrolled = 0;
    private SwipeRefreshLayout swipeToRefresh;
    /**
     * Set when loadDiscover finds no connection and opens the offline screen; onResume reloads
     * once when it is true.
     */
    private boolean needToReload = false;
    /**
     * Count of retries after discover replies with success false; it goes back to 0 on success or
     * after the third retry also fails.
     */
    private int retries = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features such as content transitions must be requested before setContentView, so
        // this call has to stay above it.
        this.getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.activity_discovery);

        //Mixpanel
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mix_panel_token));
        mixpanel.track("screen_search");

        //GoogleAnalytics
        mTracker = ((CustomApplication) getApplication()).getDefaultTracker();
        mTracker.setScreenName("screen_feed");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        currentUser = new User(DiscoveryActivityOld.this);
        experiences = new ArrayList<>();
        categories = new ArrayList<>();
        users = new ArrayList<>();

        loading = (ProgressBar) findViewById(R.id.loading);

        /* feed */
        experienceRecycler = (RecyclerView) findViewById(R.id.experiences);
        page = 1;
        experienceAdapter = new FeedCardAdapter(experiences, this, currentUser);
        LinearLayoutManager customLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Auto-measure lets the list size itself to its content inside the outer NestedScrollView.
        // Nested scrolling starts off; the outer scroll listener turns it on once the view scrolls
        // past the top of this list.
        customLinearLayoutManager.setAutoMeasureEnabled(true);
        experienceRecycler.setHasFixedSize(true);
        experienceRecycler.setLayoutManager(customLinearLayoutManager);
        experienceRecycler.setAdapter(experienceAdapter);
        experienceRecycler.setNestedScrollingEnabled(false);
        experienceRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);


            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                experienceAdapter.setScrolledFromDiscovery();
                // dy is positive when scrolling down, so scrolling back up lowers the total and
                // delays the next fetch.
                scrolled += dy;
                // Load the next page every 10000 scrolled pixels
                if (scrolled / 10000 >= page) {
                    page++;
                    final JsonObject json = new JsonObject();
                    json.addProperty("page", page);
                    // Headers carry the device locale and the user token; the page number travels
                    // in a JSON body.
                    BasicNameValuePair[] bvp = {new BasicNameValuePair("Accept-Language", Locale.getDefault().toString()), new BasicNameValuePair("X-Auth-Token", currentUser.getToken())};
                    Ion.with(getApplicationContext()).load("GET", getString(R.string.host) + "/v2/discover/").setHeader(bvp).setJsonObjectBody(json).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (result != null && result.get("success").getAsBoolean()) {
                                Log.d("DISCOVER", result.toString());
                                // Each item is routed by its type field, and items of any other
                                // type are skipped. Every item that is added gets its own insert
                                // notification at the end of its list, so rows already shown keep
                                // their positions.
                                for (int i = 0; i < result.getAsJsonArray("result").size(); i++) {
                                    if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("Experience")) {
                                        try {
                                            experiences.add(new Experience(result.getAsJsonArray("result").get(i).getAsJsonObject().get("data").getAsJsonObject()));
                                            experienceAdapter.notifyItemInserted(experiences.size() - 1);
                                        } catch (Experience.ExperienceException e1) {
                                            // An experience whose data fails to parse is skipped,
                                            // and the rest of the page is still added.
                                            e1.printStackTrace();
                                        }
                                    } else if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("Category")) {
                                        // A category is built from the whole item, not from its
                                        // data object as experiences and users are.
                                        categories.add(new Category(result.getAsJsonArray("result").get(i).getAsJsonObject()));
                                        categoryAdapter.notifyItemInserted(categories.size() - 1);
                                    } else if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("User")) {
                                        users.add(new User(result.getAsJsonArray("result").get(i).getAsJsonObject().get("data").getAsJsonObject()));
                                        userAdapter.notifyItemInserted(users.size() - 1);
                                    }
                                }
                            } else if (e != null) {
                                // When there is no result, the exception is only printed; with it
                                // or a refusal the page counter stays raised, so that page is not
                                // requested again.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

        /* categories */
        categoryRecycler = (RecyclerView) findViewById(R.id.category_recycler);
        categoryAdapter = new CategoryAdapter(this, categories);
        LinearLayoutManager customLinearLayoutManagerBis = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        customLinearLayoutManagerBis.setAutoMeasureEnabled(true);
        categoryRecycler.setHasFixedSize(true);
        categoryRecycler.setLayoutManager(customLinearLayoutManagerBis);
        categoryRecycler.setAdapter(categoryAdapter);
        categoryRecycler.setNestedScrollingEnabled(false);

        /* Users */
        userAdapter = new UserAdapter(this, users);
        userRecycler = (RecyclerView) findViewById(R.id.user_recycler);
        LinearLayoutManager customLinearLayoutManagerTer = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        customLinearLayoutManagerTer.setAutoMeasureEnabled(true);
        userRecycler.setHasFixedSize(true);
        userRecycler.setLayoutManager(customLinearLayoutManagerTer);
        userRecycler.setAdapter(userAdapter);
        userRecycler.setNestedScrollingEnabled(false);

        scrollDiscovery = (NestedScrollView) findViewById(R.id.scroll_discovery);
        scrollDiscovery.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Once the outer view has scrolled past the top of the feed list, the feed takes
                // nested scrolling; above that point the outer view keeps it. The adapter is also
                // told of every scroll change here, as well as from the feed's own listener.
                if (scrollY > experienceRecycler.getTop()) {
                    experienceRecycler.setNestedScrollingEnabled(true);
                } else {
                    experienceRecycler.setNestedScrollingEnabled(false);
                }
                experienceAdapter.setScrolledFromDiscovery();
            }
        });

        ((CustomApplication) getApplication()).initBottomBar(currentUser, DiscoveryActivityOld.this, null);

        search = (TextInputEditText) findViewById(R.id.discover_search);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every text change, so each keystroke sends its own search request. The
                // query is kept in json so the callback can compare it with the field's current
                // text.
                final JsonObject json = new JsonObject();
                Log.d("SEARCHINPUT", search.getText().toString());
                if (search.getText().toString().length() > 0) {
                    json.addProperty("q", search.getText().toString());
                    BasicNameValuePair[] bvp = {new BasicNameValuePair("Accept-Language", Locale.getDefault().toString()), new BasicNameValuePair("X-Auth-Token", currentUser.getToken())};
                    // The query goes in a JSON body under the key q, with the same locale and
                    // token headers as the discover requests.
                    Ion.with(getApplicationContext()).load("GET", getString(R.string.host) + "/v2/search/").setHeader(bvp).setJsonObjectBody(json).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // A reply to an earlier query than the one in the field is dropped.
                            if (!json.get("q").getAsString().equals(search.getText().toString())) return;
                            if (result != null && result.get("success").getAsBoolean()) {
                                Log.d("SEARCH", result.toString());
                                // Search results replace all three lists instead of appending to
                                // them, and paging state is left untouched.
                                experiences.clear();
                                categories.clear();
                                users.clear();
                                for (int i = 0; i < result.getAsJsonArray("result").size(); i++) {
                                    if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("Experience")) {

                                        try {
                                            Experience experience = new Experience(result.getAsJsonArray("result").get(i).getAsJsonObject().get("data").getAsJsonObject());
                                            // Only experiences that have a video URL are kept from
                                            // a search, unlike discover loads, which keep every
                                            // experience that parses.
                                            if (experience.getVideo_url() != null) {
                                                experiences.add(experience);
                                            }
                                        } catch (Experience.ExperienceException e1) {
                                            e1.printStackTrace();
                                        }
                                    } else if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("Category")) {
                                        categories.add(new Category(result.getAsJsonArray("result").get(i).getAsJsonObject()));
                                    } else if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("User")) {
                                        Log.d("ELSE", result.getAsJsonArray("result").get(i).getAsJsonObject().toString());
                                        users.add(new User(result.getAsJsonArray("result").get(i).getAsJsonObject().get("data").getAsJsonObject()));
                                    }
                                }

                                // With no playable experiences the feed list is hidden; the next
                                // successful loadDiscover shows it again.
                                if (experiences.size() == 0) {
                                    experienceRecycler.setVisibility(View.GONE);
                                } else {
                                    experienceRecycler.setVisibility(View.VISIBLE);
                                }
                                experienceAdapter.notifyDataSetChanged();
                                categoryAdapter.notifyDataSetChanged();
                                userAdapter.notifyDataSetChanged();
                            } else if (e != null) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // An emptied field brings back the discover content, which also resets paging
                    // and scroll totals.
                    loadDiscover();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        search.addTextChangedListener(textWatcher);
        // The first load starts once the search listener is attached. swipeToRefresh is assigned
        // after this call and is read only inside the request callback.
        loadDiscover();
        swipeToRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDiscover();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the offline screen triggers one reload; the flag is cleared after
        // loadDiscover returns.
        if (needToReload) {
            loadDiscover();
            needToReload = false;
        }
    }

    @Override
    public void onStop() {
        Log.d("LIFECYCLEDISCOVER", "onStop");
        super.onStop();
    }

    @Override
    public void onPause() {
        Log.d("LIFECYCLEDISCOVER", "onPause");
        // Playback in the feed is paused whenever the screen leaves the foreground.
        experienceAdapter.pause();
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.d("LIFECYCLEDISCOVER", "onRestart");
        // Redraws the playing row and its neighbours from one before to two after, then resumes
        // play. For example, with currentPlaying 5, rows 4, 5, 6 and 7 are redrawn.
        experienceAdapter.notifyItemChanged(experienceAdapter.currentPlaying);
        experienceAdapter.notifyItemChanged(experienceAdapter.currentPlaying - 1);
        experienceAdapter.notifyItemChanged(experienceAdapter.currentPlaying + 1);
        experienceAdapter.notifyItemChanged(experienceAdapter.currentPlaying + 2);
        experienceAdapter.play();

    }

    @Override
    public void onDestroy() {
        Log.d("LIFECYCLEDISCOVER", "onDestroy");
        // The feed list is emptied and the adapter told, so no rows stay bound when the activity
        // goes away.
        experiences.clear();
        experienceAdapter.notifyDataSetChanged();
        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Missing extras fall back to position -1 and comments -1; updateItem ignores the -1
        // position. A screen closed with no result gives no data intent.
        if (data != null)
            updateItem(data.getIntExtra("position", -1), data.getStringExtra("likes"), data.getIntExtra("comments", -1), data.getBooleanExtra("liked", false), data.getBooleanExtra("commented", false));
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the likes text, comment count and flags returned by a detail screen onto the
     * experience at position, then redraws only that row. Positions outside 0 to size minus 1
     * change nothing. The liked flag is stored through setBookmarked.
     */
    private void updateItem(int position, String likes, int comments, boolean liked, boolean commented) {
        if (position >= 0 && position < experiences.size()) {
            experiences.get(position).setNb_likes(likes);
            experiences.get(position).setNb_comments(comments);
            experiences.get(position).setBookmarked(liked);
            experiences.get(position).setCommented(commented);
            this.experienceAdapter.notifyItemChanged(position);
        }
    }

    /**
     * The connection is checked first; with none, no request is made, the reload flag is set and
     * the offline screen opens. With a connection, the spinner shows and the first discover page
     * is fetched with no body. On success this replaces all three lists and stops pull-to-refresh.
     */
    public void loadDiscover() {
        ConnectivityManager cm = (ConnectivityManager) DiscoveryActivityOld.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) {
            loading.setVisibility(View.VISIBLE);
            BasicNameValuePair[] bvp = {new BasicNameValuePair("Accept-Language", Locale.getDefault().toString()), new BasicNameValuePair("X-Auth-Token", currentUser.getToken())};
            Ion.with(DiscoveryActivityOld.this).load("GET", getString(R.string.host) + "/v2/discover/").setHeader(bvp).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // A null result leaves the lists as they were and prints the exception that
                    // Ion passes along.
                    if (result != null) {
                        // When the response says success is false, the whole load is retried at
                        // once, up to three times; then the loading indicators stop.
                        if (result.get("success").getAsBoolean()) {
                            retries = 0;
                            // The spinner is hidden on success. A request with no answer leaves
                            // it showing and leaves the pull-to-refresh indicator running.
                            loading.setVisibility(View.GONE);
                            experiences.clear();
                            categories.clear();
                            users.clear();
                            // Paging starts again after the first page.
                            page = 1;
                            scrolled = 0;
                            Log.v("DISCOVER", result.toString());
                            for (int i = 0; i < result.getAsJsonArray("result").size(); i++) {
                                // Unlike page loads, items are collected first and each adapter
                                // gets a single full refresh after the loop.
                                if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("Experience")) {
                                    try {
                                        experiences.add(new Experience(result.getAsJsonArray("result").get(i).getAsJsonObject().get("data").getAsJsonObject()));
                                    } catch (Experience.ExperienceException e1) {
                                        e1.printStackTrace();
                                    }
                                } else if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("Category")) {
                                    categories.add(new Category(result.getAsJsonArray("result").get(i).getAsJsonObject()));
                                } else if (result.getAsJsonArray("result").get(i).getAsJsonObject().get("type").getAsString().equals("User")) {
                                    Log.d("ELSE", result.getAsJsonArray("result").get(i).getAsJsonObject().toString());
                                    users.add(new User(result.getAsJsonArray("result").get(i).getAsJsonObject().get("data").getAsJsonObject()));
                                }
                            }
                            // Shown again here because a search with no playable experiences may
                            // have hidden it.
                            experienceRecycler.setVisibility(View.VISIBLE);
                            experienceAdapter.notifyDataSetChanged();
                            categoryAdapter.notifyDataSetChanged();
                            userAdapter.notifyDataSetChanged();
                            // Stops the pull-to-refresh spinner when this load came from a swipe;
                            // a load started by other means leaves it alone.
                            if (swipeToRefresh.isRefreshing()) swipeToRefresh.setRefreshing(false);
                        } else if (retries < 3) {
                            retries++;
                            // The retry goes through loadDiscover again, so it rechecks the
                            // connection and may open the offline screen instead of requesting.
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
        } else {
            needToReload = true;
            startActivity(new Intent(DiscoveryActivityOld.this, OffLineActivity.class));
        }
    }
}
