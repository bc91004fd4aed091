package com.zalmetor.zalmetor;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Discover, search, feed, tags, web banner, offline screen and bottom bar, as a signed-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseTest {
    private static final String API = "http://127.0.0.1:8089/v1/", BANNER = "New here? See how it works";
    private backend.BackendServer server;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        server = backend.BackendServer.start();
        // Robolectric's MediaPlayer does not decode: every clip lasts 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void discoverShowsBannerTagsVideosAndPeopleAndReloadsOnPull() throws Exception {
        JsonObject bob = signUp("Bob Ray");
        video(bob, "Big wave", "surf");
        AppDriver app = signedIn("Ann Lee");
        assertShows(app, BANNER, "Popular tags", "#surf", "Bob Ray", "Big wave", "0 likes");
        list(app, R.id.content_recycler).scrollToPosition(3);
        assertShows(app, "0 followers \u2022 1 video");
        video(bob, "Second wave");
        pull(app, R.id.swipe_refresh_layout);
        assertShows(app, "Second wave");
    }

    @Test
    public void discoverLoadsTheNextPageNearTheEndAndScrollsToTheLastItem() throws Exception {
        JsonObject bob = signUp("Bob Ray");
        for (int i = 1; i <= 12; i++) video(bob, "Wave " + i);
        for (int i = 1; i <= 3; i++) signUp("User " + i);
        AppDriver app = signedIn("Ann Lee");
        RecyclerView list = list(app, R.id.content_recycler);
        assertEquals(10, list.getAdapter().getItemCount());
        for (int i = 0; i < 60; i++) scroll(list, 400);
        assertEquals(17, list.getAdapter().getItemCount());
        assertShows(app, "Wave 1", "User 1");
    }

    @Test
    public void searchFindsPeopleByNameAndVideosByTextAndShowsNothingWhenNoneMatch() throws Exception {
        video(signUp("Bob Ray"), "Big wave", "surf");
        AppDriver app = signedIn("Ann Lee");
        search(app, "bob");
        assertGone(app, BANNER);
        assertShows(app, "Bob Ray", "0 followers \u2022 1 video");
        assertNull(app.viewWithText("Big wave"));
        search(app, "wave");
        assertShows(app, "Big wave");
        assertNull(app.viewWithText("0 followers \u2022 1 video"));
        search(app, "snow");
        assertGone(app, "Big wave");
        search(app, "");
        assertShows(app, BANNER, "Big wave");
    }

    @Test
    public void firstSearchResultShowsTheLikeMadeInItsDetails() throws Exception {
        video(signUp("Bob Ray"), "Big wave");
        AppDriver app = signedIn("Ann Lee");
        search(app, "wave");
        assertGone(app, BANNER);
        DiscoveryActivity discover = (DiscoveryActivity) app.current;
        touch(app, "Big wave");
        Intent opened = shadowOf(discover).peekNextStartedActivityForResult().intent;
        assertOpens(app, VideoDetailsActivityV2.class);
        touch(app, "Like");
        idle(1000);
        app.current.onBackPressed();
        shadowOf(discover).receiveResult(opened, shadowOf(app.current).getResultCode(), shadowOf(app.current).getResultIntent());
        app.current = discover;
        assertShows(app, "1 like");
    }

    @Test
    public void feedPlaysTheCardInViewLoadsMoreOnScrollReloadsOnPullAndEndsWithTheSession() throws Exception {
        JsonObject bob = signUp("Bob Ray");
        List<String> urls = new ArrayList<>();
        for (int i = 1; i <= 12; i++) urls.add(0, video(bob, "Wave " + i));
        video(signUp("Carl Moe"), "Not followed");
        AppDriver app = signedIn("Ann Lee");
        User ann = new User(app.current);
        call("POST", "users/" + ann.get_id() + "/follow", ann.getToken(), "{\"followed_user_id\":\"" + bob.getAsJsonObject("result").get("id").getAsString() + "\"}");
        players.clear();
        touch(app, "Feed");
        assertOpens(app, FeedActivity.class);
        assertShows(app, "Wave 12");
        RecyclerView list = list(app, R.id.my_recycler_view);
        assertEquals(10, list.getAdapter().getItemCount());
        assertPlaying(urls.get(0));

        View first = list.getChildAt(0);
        while (-first.getTop() <= first.findViewById(R.id.card_video).getHeight() / 2) scroll(list, 100);
        scroll(list, 1);
        assertPlaying(urls.get(1));

        for (int i = 0; i < 60; i++) scroll(list, 100);
        assertEquals(12, list.getAdapter().getItemCount());
        assertNull(app.viewWithText("Not followed"));
        video(bob, "Wave 13");
        pull(app, R.id.swipeRefreshLayout);
        list.scrollToPosition(0);
        assertShows(app, "Wave 13");

        server.reset(); // the session is gone: the next refresh sends the user back to onboarding
        pull(app, R.id.swipeRefreshLayout);
        assertOpens(app, OnBoardingConnexion.class);
    }

    @Test
    public void tagsOnTilesAndCardsOpenTheVideosThatCarryThem() throws Exception {
        JsonObject bob = signUp("Bob Ray");
        video(bob, "Calm bay", "sea");
        video(bob, "Big wave", "surf", "sea");
        signUp("Carl Moe");
        AppDriver app = signedIn("Ann Lee");
        touch(app, list(app, R.id.category_content_recyclerview).getChildAt(1));
        assertOpens(app, TagActivity.class);
        assertShows(app, "#surf", "Big wave");
        assertNull(app.viewWithText("Calm bay"));
        touch(app, "#sea");
        assertOpens(app, TagActivity.class);
        assertShows(app, "Big wave", "Calm bay");

        app = new AppDriver().launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        assertShows(app, "Big wave");
        list(app, R.id.content_recycler).scrollToPosition(3);
        idle(100);
        touch(app, ((ViewGroup) app.current.findViewById(R.id.tags)).getChildAt(1));
        assertOpens(app, TagActivity.class);
        assertShows(app, "#sea", "Big wave", "Calm bay");
    }

    @Test
    public void bannerOpensItsPage() throws Exception {
        AppDriver app = signedIn("Ann Lee");
        touch(app, BANNER);
        assertOpens(app, WebViewActivity.class);
        assertShows(app, BANNER);
        assertEquals(API + "media/welcome.html", shadowOf((WebView) app.current.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void offlineScreenShowsUntilTheNetworkIsBack() throws Exception {
        video(signUp("Bob Ray"), "Big wave");
        signedIn("Ann Lee");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        AppDriver app = new AppDriver().launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(OffLineActivity.class, app.current.getClass());
        touch(app, "Retry");
        assertEquals(OffLineActivity.class, app.current.getClass());
        shadowOf(cm).setActiveNetworkInfo(network);
        touch(app, "Retry");
        assertOpens(app, DiscoveryActivity.class);
        // AppDriver leaves the screen below as it was: it gets the pause and resume it had under the offline screen
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.current);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.current);
        assertShows(app, "Big wave");

        shadowOf(cm).setActiveNetworkInfo(null);
        touch(app, "Feed");
        assertOpens(app, FeedActivity.class);
        shadowOf(cm).setActiveNetworkInfo(network);
        touch(app, "Retry");
        assertGone(app, "Retry");
        assertEquals(RecyclerView.class, list(app, R.id.my_recycler_view).getClass());

        server.stop();
        touch(app, "Feed");
        assertOpens(app, OffLineActivity.class);
    }

    @Test
    public void bottomBarTabsAndFeedMenuOpenTheirScreens() throws Exception {
        AppDriver app = signedIn("Ann Lee");
        String[] tabs = {"Feed", "Notifications", "Me", "Discover"};
        Class<?>[] screens = {FeedActivity.class, NotificationActivity.class, ProfileActivity.class, DiscoveryActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            touch(app, tabs[i]);
            assertOpens(app, screens[i]);
        }
        touch(app, app.current.findViewById(R.id.start_create_button));
        assertEquals(CreateExperienceActivity.class.getName(), shadowOf(app.current).getNextStartedActivity().getComponent().getClassName());
        touch(app, "Feed");
        assertOpens(app, FeedActivity.class);
        touch(app, app.current.findViewById(R.id.action_notification));
        assertOpens(app, NotificationActivity.class);
    }

    private AppDriver signedIn(String name) {
        AppDriver app = new AppDriver().launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        app.tap("Create an account");
        app.follow();
        app.type("Full name", name);
        app.type("Email", name.replace(" ", "") + "@example.com");
        app.type("Password", "secret1");
        app.tap("Sign up");
        assertOpens(app, DiscoveryActivity.class);
        assertShows(app, BANNER);
        return app;
    }

    private static void assertOpens(final AppDriver app, final Class<?> screen) {
        assertTrue(screen.getSimpleName() + " not opened from " + app.current.getClass().getSimpleName(), app.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                app.follow();
                return app.current.getClass() == screen;
            }
        }, 10000));
    }

    private static void assertShows(AppDriver app, String... texts) {
        for (String text : texts)
            assertTrue(text + " not in " + AppDriver.visibleTexts(app.current.getWindow().getDecorView()), shown(app, text, true));
    }

    private static void assertGone(AppDriver app, String text) {
        assertTrue(text + " still shown", shown(app, text, false));
    }

    /** Waits until a view shows the text (or none does). */
    private static boolean shown(final AppDriver app, final String text, final boolean shown) {
        return app.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return (app.viewWithText(text) != null) == shown;
            }
        }, 10000);
    }

    private static RecyclerView list(AppDriver app, int id) {
        return (RecyclerView) app.current.findViewById(id);
    }

    private static void touch(AppDriver app, String text) {
        assertShows(app, text);
        touch(app, app.viewWithText(text));
    }

    /** A finger's tap on the middle of the view. */
    private static void touch(AppDriver app, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        View root = app.current.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
        idle(100);
    }

    private static void search(AppDriver app, String text) {
        ((TextView) app.current.findViewById(R.id.discover_search)).setText(text);
    }

    /** Pull to refresh: Robolectric draws no frames, so the spinner never hands over to the app's listener; the test does. */
    private static void pull(AppDriver app, int id) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(app.current.findViewById(id))).onRefresh();
    }

    private static void scroll(RecyclerView list, int dy) {
        list.scrollBy(0, dy);
        idle(50);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Exactly one player plays, and it plays this video. */
    private void assertPlaying(String url) {
        idle(200);
        List<DataSource> sources = new ArrayList<>();
        for (ShadowMediaPlayer p : players)
            if (p.getState() == ShadowMediaPlayer.State.STARTED) sources.add(p.getDataSource());
        assertEquals(1, sources.size());
        assertEquals(DataSource.toDataSource(url), sources.get(0));
    }

    /** Seeds through the backend's HTTP API as the app does: signs a user up; answers the session (result.id, auth_token). */
    private static JsonObject signUp(String name) throws Exception {
        return call("POST", "users", null, "{\"fullname\":\"" + name + "\",\"connect_login\":{\"email\":\""
                + name.replace(" ", "") + "@example.com\",\"password\":\"secret1\"}}");
    }

    /** Makes a public video as the app does (pipeline, one moment, preview, publish, HD cut); answers its video_url. */
    private static String video(JsonObject owner, String title, String... tags) throws Exception {
        String token = owner.get("auth_token").getAsString();
        String vp = call("POST", "vp", token, null).getAsJsonObject("result").get("tmp_video_id").getAsString();
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        clip.write("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"clip.mp4\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        clip.write(BrowseTest.class.getResourceAsStream("/com/zalmetor/zalmetor/player/clip.mp4").readAllBytes());
        clip.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        String rush = call("POST", "vp/" + vp + "/media", token, clip.toByteArray()).getAsJsonObject("result").get("rush_id").getAsString();
        String preview = call("POST", "vp/" + vp + "/previews/list", token, "{\"rushes\":[{\"id\":\"" + rush + "\"}]}")
                .getAsJsonArray("result").get(0).getAsJsonObject().get("id").getAsString();
        call("POST", "vp/" + vp + "/publish", token, "{\"preview_id\":\"" + preview + "\",\"data\":{\"title\":\"" + title
                + "\",\"description\":\"\",\"tags\":[\"" + String.join("\",\"", tags) + "\"]}}");
        call("POST", "vp/" + vp + "/media_hd", token, "{\"rush_id\":\"" + rush + "\"}");
        String experience = call("GET", "vp/" + vp + "/status", token, null).getAsJsonObject("result").get("experience_id").getAsString();
        return call("GET", "experiences/" + experience, token, null).getAsJsonObject("result").get("video_url").getAsString();
    }

    /** A request with a JSON body (String), a multipart body (bytes) or none; answers the successful reply. */
    private static JsonObject call(String method, String path, String token, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("X-Auth-Token", token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", body instanceof String ? "application/json" : "multipart/form-data; boundary=b");
            c.getOutputStream().write(body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body);
        }
        JsonObject answer = new JsonParser().parse(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        assertTrue(answer.toString(), answer.get("success").getAsBoolean());
        return answer;
    }
}
