/*
 * Robolectric tests that drive the signed-in app through Discover, search, Feed, tag screens, the
 * web banner, the offline screen and the bottom bar, against the server held by the Seed rule.
 * Each test first builds data with Seed helpers such as signUp, video and call, then starts an
 * AppDriver signed in as a fresh user and acts by touching texts, scrolling RecyclerViews and
 * pulling refresh layouts. Playback is checked through the shadow players gathered in players by
 * the @Before hook. Server faults are staged mid-test through seed.server, by setting refused, or
 * by calling reset or stop.
 */
package com.zalmetor.zalmetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.zalmetor.zalmetor.AppDriver.idle;
import static com.zalmetor.zalmetor.Seed.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Discover, search, feed, tags, web banner, offline screen and bottom bar, as a signed-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseTest {
    /**
     * signedIn waits for this text, so seeing it marks Discover as loaded with its feed.
     */
    private static final String BANNER = "New here? See how it works";
    @Rule
    public final Seed seed = new Seed();
    /**
     * Filled through AppDriver.twoSecondClips; assertPlaying scans it, and the feed test clears it
     * so only players made after that point count.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void clips() {
        // Runs before each test body, so the list is hooked up before any screen can make a
        // player.
        AppDriver.twoSecondClips(players);
    }

    @Test
    public void discoverShowsBannerTagsVideosAndPeopleAndReloadsOnPull() throws Exception {
        JsonObject bob = signUp("Bob Ray");
        video(bob, "Big wave", true, "surf");
        AppDriver app = signedIn("Ann Lee");
        app.assertShows(BANNER, "Popular tags", "#surf", "Bob Ray", "Big wave", "0 likes");
        // Items are banner, tags, Big wave, then Bob's person card, so position 3 brings Bob's
        // counts into view.
        list(app, R.id.content_recycler).scrollToPosition(3);
        app.assertShows("0 followers \u2022 1 video");
        String second = video(bob, "Second wave", true).get("video_url").getAsString();
        app.pull(R.id.swipe_refresh_layout); // five items now: banner, tags, two videos and Bob
        app.assertShows("Second wave");
        // After the reload the newer video heads the list and is the one that plays.
        assertPlaying(second);

        seed.server.refused = "/discover/"; // a refused reload is tried again a few times, then the spinner stops
        app.pull(R.id.swipe_refresh_layout);
        final View loading = app.current.findViewById(R.id.loading);
        // Gives the retries up to 10 s to run out before the spinner must be gone.
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() { return loading.getVisibility() == View.GONE; }
        }, 10000));
    }

    @Test
    public void discoverLoadsTheNextPageNearTheEndAndScrollsToTheLastItem() throws Exception {
        JsonObject bob = signUp("Bob Ray");
        String newest = null;
        // newest keeps the last video made, which heads the list after a reload.
        for (int i = 1; i <= 12; i++) newest = video(bob, "Wave " + i, true).get("video_url").getAsString();
        for (int i = 1; i <= 3; i++) signUp("User " + i);
        AppDriver app = signedIn("Ann Lee");
        final RecyclerView list = list(app, R.id.content_recycler);
        // The first page holds 10 items.
        assertEquals(10, list.getAdapter().getItemCount());
        // 60 steps of 400 px carry the list past its end, which asks for the next page.
        for (int i = 0; i < 60; i++) scroll(list, 400);
        // 17 is banner and tags (2), plus twelve videos, plus three people.
        assertEquals(17, list.getAdapter().getItemCount());
        app.assertShows("Wave 1", "User 1");

        final AppDriver.Condition firstPage = new AppDriver.Condition() {
            public boolean holds() { return list.getAdapter().getItemCount() == 10; }
        };
        app.pull(R.id.swipe_refresh_layout); // the first page again: its first video plays
        assertTrue(app.waitFor(firstPage, 10000));
        assertPlaying(newest);
        seed.server.refused = "/discover/"; // a refused page leaves the list as it is
        for (int i = 0; i < 60; i++) scroll(list, 400);
        // Fails if the count leaves 10 within a second, so the refused page must add nothing.
        assertFalse(app.waitFor(new AppDriver.Condition() {
            public boolean holds() { return !firstPage.holds(); }
        }, 1000));
        seed.server.refused = null;
        app.pull(R.id.swipe_refresh_layout); // and paging starts over
        assertTrue(app.waitFor(firstPage, 10000));
        for (int i = 0; i < 60; i++) scroll(list, 400);
        assertEquals(17, list.getAdapter().getItemCount());
    }

    @Test
    public void discoverPlaysTheLastVideoOverThePeopleAfterItAndTheFirstBackAtTheTop() throws Exception {
        JsonObject bob = signUp("Bob Ray");
        List<String> urls = new ArrayList<>();
        // urls.get(0) is Wave 1, the oldest, and urls.get(2) is Wave 3, the newest.
        for (int i = 1; i <= 3; i++) urls.add(video(bob, "Wave " + i, true).get("video_url").getAsString());
        for (int i = 1; i <= 4; i++) signUp("User " + i);
        AppDriver app = signedIn("Ann Lee");
        RecyclerView list = list(app, R.id.content_recycler);
        // 12 steps of 200 px reach the people; the oldest video, last among the videos, is the one
        // still playing.
        for (int i = 0; i < 12; i++) scroll(list, 200);
        app.assertShows("User 1");
        assertPlaying(urls.get(0));
        // Back at the top, the newest video, first in the list, plays again.
        for (int i = 0; i < 12; i++) scroll(list, -200);
        assertPlaying(urls.get(2));
    }

    @Test
    public void searchFindsPeopleByNameAndVideosByTextAndShowsNothingWhenNoneMatch() throws Exception {
        video(signUp("Bob Ray"), "Big wave", true, "surf");
        AppDriver app = signedIn("Ann Lee");
        search(app, "bob");
        // While results show, the banner is hidden.
        app.assertShows(false, BANNER);
        app.assertShows("Bob Ray", "0 followers \u2022 1 video");
        assertNull(app.viewWithText("Big wave"));
        search(app, "wave");
        app.assertShows("Big wave");
        assertNull(app.viewWithText("0 followers \u2022 1 video"));
        search(app, "snow");
        app.assertShows(false, "Big wave");
        for (String typed : new String[]{"sno", "sn", "s", ""}) search(app, typed); // deleted letter by letter at once
        app.assertShows(BANNER, "Big wave");
        final RecyclerView list = list(app, R.id.content_recycler);
        // The restored feed is four items (banner, tags, Big wave, Bob); a stale result from an
        // earlier query landing within 2 s would change the count.
        assertFalse(app.waitFor(new AppDriver.Condition() { // only the last load shows: the feed once
            public boolean holds() { return list.getAdapter().getItemCount() != 4; }
        }, 2000));
    }

    @Test
    public void firstSearchResultShowsTheLikeMadeInItsDetails() throws Exception {
        video(signUp("Bob Ray"), "Big wave", true);
        AppDriver app = signedIn("Ann Lee");
        search(app, "wave");
        app.assertShows(false, BANNER);
        // Kept because app.current moves to the details screen, and the result must be handed back
        // to this activity.
        DiscoveryActivity discover = (DiscoveryActivity) app.current;
        touch(app, "Big wave");
        // Peeked rather than taken, so assertOpens can still follow it; the intent is needed to
        // deliver the result.
        Intent opened = shadowOf(discover).peekNextStartedActivityForResult().intent;
        app.assertOpens(VideoDetailsActivityV2.class);
        touch(app, "Like");
        final TextView likes = (TextView) app.current.findViewById(R.id.like_count);
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() { return likes.getText().toString().equals("1"); }
        }, 10000));
        app.current.onBackPressed();
        // Robolectric does not pass results between activities, so the details screen's result
        // code and intent are fed to Discover by hand.
        shadowOf(discover).receiveResult(opened, shadowOf(app.current).getResultCode(), shadowOf(app.current).getResultIntent());
        // The driver must point at Discover again before asserting on its texts.
        app.current = discover;
        app.assertShows("1 like");
    }

    @Test
    public void feedPlaysTheCardInViewLoadsMoreOnScrollReloadsOnPullAndEndsWithTheSession() throws Exception {
        JsonObject bob = signUp("Bob Ray");
        List<String> urls = new ArrayList<>();
        // Inserting at 0 keeps urls newest first: urls.get(0) is Wave 12.
        for (int i = 1; i <= 12; i++) urls.add(0, video(bob, "Wave " + i, true).get("video_url").getAsString());
        video(signUp("Carl Moe"), "Not followed", true);
        AppDriver app = signedIn("Ann Lee");
        User ann = new User(app.current);
        // Ann follows Bob through the API, so the feed shows Bob's videos and not Carl's.
        call("POST", "users/" + ann.get_id() + "/follow", ann.getToken(), "{\"followed_user_id\":\"" + bob.getAsJsonObject("result").get("id").getAsString() + "\"}");
        // Only players made by the feed screen count from here on.
        players.clear();
        touch(app, "Feed");
        app.assertOpens(FeedActivity.class);
        app.assertShows("Wave 12");
        final RecyclerView list = list(app, R.id.my_recycler_view);
        // A feed page holds 10 cards.
        assertEquals(10, list.getAdapter().getItemCount());
        assertPlaying(urls.get(0));

        View first = list.getChildAt(0);
        while (-first.getTop() <= first.findViewById(R.id.card_video).getHeight() / 2) scroll(list, 100);
        scroll(list, 1);
        assertPlaying(urls.get(1));

        for (int i = 0; i < 60; i++) scroll(list, 100);
        // All twelve of Bob's videos, with Carl's left out.
        assertEquals(12, list.getAdapter().getItemCount());
        assertNull(app.viewWithText("Not followed"));
        video(bob, "Wave 13", true);
        app.pull(R.id.swipeRefreshLayout);
        list.scrollToPosition(0);
        app.assertShows("Wave 13");
        assertTrue(app.waitFor(new AppDriver.Condition() { // the next page, asked for by the scroll, lands first
            public boolean holds() { return list.getAdapter().getItemCount() == 13; }
        }, 10000));

        seed.server.reset(); // the session is gone: the next page brings nothing, the next refresh sends the user back to onboarding
        for (int i = 0; i < 40; i++) scroll(list, 100);
        app.pull(R.id.swipeRefreshLayout);
        app.assertOpens(OnBoardingConnexion.class);
    }

    @Test
    public void feedClosedByTheSystemBeforeItsFailedLoadAnswersOpensNothing() throws Exception {
        AppDriver app = signedIn("Ann Lee");
        // With the server down, the feed's first load can only fail.
        seed.server.stop();
        final CountDownLatch late = new CountDownLatch(1);
        // Blocks Ion's server thread until the latch opens, so the failed answer cannot arrive
        // before the activity is destroyed.
        Ion.getDefault(app.current).getServer().post(new Runnable() { // the network answers late
            public void run() {
                try {
                    late.await();
                } catch (InterruptedException e) {
                }
            }
        });
        final Activity feed;
        try {
            touch(app, "Feed");
            app.assertOpens(FeedActivity.class);
            feed = app.current;
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(feed); // the system reclaims it
        } finally {
            // Opened in finally, so a failed assertion still frees Ion's thread.
            late.countDown();
        }
        // Once no request is pending for the feed, its failed load has answered.
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() { return Ion.getDefault(feed).getPendingRequestCount(feed) == 0; }
        }, 10000));
        // The destroyed feed must not start a screen from that late failure.
        assertNull(shadowOf(feed).getNextStartedActivity());
    }

    @Test
    public void tagsOnTilesAndCardsOpenTheVideosThatCarryThem() throws Exception {
        JsonObject bob = signUp("Bob Ray");
        video(bob, "Old reel", true, "video");
        video(bob, "Calm bay", true, "sea");
        video(bob, "Big wave", true, "surf", "sea");
        signUp("Carl Moe");
        AppDriver app = signedIn("Ann Lee");
        // The tile at index 1 is the one this test expects to show #surf.
        app.touch(list(app, R.id.category_content_recyclerview).getChildAt(1));
        app.assertOpens(TagActivity.class);
        app.assertShows("#surf", "Big wave");
        assertNull(app.viewWithText("Calm bay"));
        touch(app, "#sea");
        app.assertOpens(TagActivity.class);
        app.assertShows("Big wave", "Calm bay");

        // A new launch from the splash screen, still signed in, shows Discover again.
        app = new AppDriver().launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        app.assertShows("Big wave");
        app.touch(list(app, R.id.category_content_recyclerview).getChildAt(2)); // a tag's tile, though its name holds "video"
        app.assertOpens(TagActivity.class);
        app.assertShows("#video", "Old reel");
        app.current.onBackPressed();
        // Follows the back navigation to Discover.
        app.follow();
        list(app, R.id.content_recycler).scrollToPosition(3);
        // Lets the scroll lay out the card at position 3 before its tags are read.
        idle(100);
        // Big wave's card carries #surf then #sea; child 1 is #sea.
        app.touch(((ViewGroup) app.current.findViewById(R.id.tags)).getChildAt(1));
        app.assertOpens(TagActivity.class);
        app.assertShows("#sea", "Big wave", "Calm bay");
    }

    @Test
    public void bannerOpensItsPage() throws Exception {
        AppDriver app = signedIn("Ann Lee");
        touch(app, BANNER);
        app.assertOpens(WebViewActivity.class);
        app.assertShows(BANNER);
        // The WebView loads the welcome page under Seed.API.
        assertEquals(API + "media/welcome.html", shadowOf((WebView) app.current.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void offlineScreenShowsUntilTheNetworkIsBack() throws Exception {
        video(signUp("Bob Ray"), "Big wave", true);
        signedIn("Ann Lee");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be given back later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network makes the device look offline to the app.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppDriver app = new AppDriver().launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(OffLineActivity.class, app.current.getClass());
        touch(app, "Retry");
        // Retry while still offline leaves the offline screen in place.
        assertEquals(OffLineActivity.class, app.current.getClass());
        shadowOf(cm).setActiveNetworkInfo(network);
        touch(app, "Retry");
        app.assertOpens(DiscoveryActivity.class);
        // AppDriver leaves the screen below as it was: it gets the pause and resume it had under the offline screen
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.current);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.current);
        app.assertShows("Big wave");

        // Opening Feed while offline still opens the feed screen, which shows Retry.
        shadowOf(cm).setActiveNetworkInfo(null);
        touch(app, "Feed");
        app.assertOpens(FeedActivity.class);
        shadowOf(cm).setActiveNetworkInfo(network);
        touch(app, "Retry");
        app.assertShows(false, "Retry");
        // After the retry the feed's list is a plain RecyclerView.
        assertEquals(RecyclerView.class, list(app, R.id.my_recycler_view).getClass());

        // With the network present but the server down, Feed goes to the offline screen.
        seed.server.stop();
        touch(app, "Feed");
        app.assertOpens(OffLineActivity.class);
    }

    @Test
    public void bottomBarTabsAndFeedMenuOpenTheirScreens() throws Exception {
        AppDriver app = signedIn("Ann Lee");
        String[] tabs = {"Feed", "Notifications", "Me", "Discover"};
        Class<?>[] screens = {FeedActivity.class, NotificationActivity.class, ProfileActivity.class, DiscoveryActivity.class};
        // Each tab is touched from the screen opened by the tab before it.
        for (int i = 0; i < tabs.length; i++) {
            touch(app, tabs[i]);
            app.assertOpens(screens[i]);
        }
        app.touch(app.current.findViewById(R.id.start_create_button));
        // Create is started but not followed; only the started component is checked.
        assertEquals(CreateExperienceActivity.class.getName(), shadowOf(app.current).getNextStartedActivity().getComponent().getClassName());
        touch(app, "Feed");
        app.assertOpens(FeedActivity.class);
        app.touch(app.current.findViewById(R.id.action_notification));
        app.assertOpens(NotificationActivity.class);
    }

    private AppDriver signedIn(String name) {
        // Waits for the banner so every test starts on a loaded Discover.
        AppDriver app = AppDriver.signedUp(name);
        app.assertShows(BANNER);
        return app;
    }

    private static RecyclerView list(AppDriver app, int id) {
        return (RecyclerView) app.current.findViewById(id);
    }

    private static void touch(AppDriver app, String text) {
        // Checks the text is shown first, so a missing view fails here rather than as a touch on
        // null.
        app.assertShows(text);
        app.touch(app.viewWithText(text));
    }

    private static void search(AppDriver app, String text) {
        ((TextView) app.current.findViewById(R.id.discover_search)).setText(text);
    }

    private static void scroll(RecyclerView list, int dy) {
        list.scrollBy(0, dy);
        // The 50 ms idle after each step lets scroll listeners and paging react before the next
        // step.
        idle(50);
    }

    /** Exactly one player plays, and it plays this video. */
    private void assertPlaying(String url) {
        // The 200 ms idle lets a change of playing card settle before the players are read.
        idle(200);
        List<DataSource> sources = new ArrayList<>();
        for (ShadowMediaPlayer p : players)
            if (p.getState() == ShadowMediaPlayer.State.STARTED) sources.add(p.getDataSource());
        // Exactly one started player; two would mean an old card kept playing.
        assertEquals(1, sources.size());
        assertEquals(DataSource.toDataSource(url), sources.get(0));
    }
}
