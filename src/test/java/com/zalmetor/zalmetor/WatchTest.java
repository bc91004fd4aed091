/*
 * Plays and acts on videos as a signed-in user, with Robolectric's MediaPlayer shadows and the
 * backend from Seed. Each test builds its data by calling the backend directly (signUp, video,
 * call), signs in through the launcher, finds a card in the Discover list with card() and opens
 * its details with details(). Taps go through AppDriver, and results are checked both on screen,
 * by polling with assertBecomes, and on the backend with get(). The players list is handed to
 * AppDriver.twoSecondClips before each test, and assertPlaying and position read its last entry.
 */
package com.zalmetor.zalmetor;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zalmetor.zalmetor.AppDriver.idle;
import static com.zalmetor.zalmetor.Seed.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Watching a video and acting on it (like, comment, reshare, share, download, follow), as a signed-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WatchTest {
    /**
     * Provides the backend; the failure test stops it partway through to make every later request
     * fail.
     */
    @Rule
    public final Seed seed = new Seed();
    /**
     * JUnit makes a new test instance for each test, so each test starts with its own empty list;
     * the last entry is taken as the player now on screen.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void clips() {
        // Runs before the test body, so it is in place before the first screen opens.
        AppDriver.twoSecondClips(players);
    }

    @Test
    public void detailsPlayGoFullScreenAndBackAndListLikersAndComments() throws Exception {
        // Bob owns the video, and Carl bookmarks it and comments on it; like_count reading 1 below
        // shows the backend counts Carl's bookmark as a like.
        JsonObject bob = signUp("Bob Ray"), carl = signUp("Carl Moe"), wave = video(bob, "Big wave", true);
        call("POST", "users/" + id(carl) + "/bookmarks", carl, "{\"experience_id\":\"" + id(wave) + "\"}");
        call("POST", "comment/", carl, "{\"experience_id\":\"" + id(wave) + "\",\"comment\":\"Nice one\"}");
        AppDriver app = details(signIn(signUp("Ann Lee")), "Big wave");
        app.assertShows("Bob Ray", "Nice one", "Carl Moe");
        assertBecomes(app, (TextView) app.current.findViewById(R.id.like_count), "1");
        String url = wave.get("video_url").getAsString();
        assertPlaying(url); // the player (HLS builder over MediaPlayer) plays the video
        // Kept so that later checks can see where the texture view sits: inside root in full
        // screen, elsewhere otherwise.
        View video = app.current.findViewById(R.id.textureView), root = app.current.findViewById(R.id.root_constraint);
        rotate(app, "+land");
        // In landscape the video view is moved into the screen's root, which is the full-screen
        // case.
        assertEquals(root, video.getParent());
        assertPlaying(url);
        // turned back and forth before the video is back in place; each new player goes on where the last one was
        long was = position();
        rotate(app, "+port");
        rotate(app, "+land");
        // >= rather than equality, because the newest player resumes from where the earlier one
        // had reached instead of starting again at zero.
        assertTrue(position() >= was);
        idle(300);
        // After the short wait, the last turn (to landscape) holds, and the video is in root
        // again.
        assertEquals(root, video.getParent());
        // left and back in full screen
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.current);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.current);
        rotate(app, "+port");
        idle(400);
        // After a pause and resume in landscape, turning to portrait takes the video out of root
        // into another parent without detaching it.
        assertTrue(video.getParent() != root && video.getParent() != null);
        assertPlaying(url);
        RecyclerView likers = (RecyclerView) app.current.findViewById(R.id.like_recycler);
        assertEquals(1, likers.getAdapter().getItemCount());
        // The only liker is Carl; touching him shows a line with his zero followers and videos and
        // hides the likers strip.
        app.touch(likers.getChildAt(0));
        app.assertShows("0 followers \u2022 0 videos");
        assertEquals(View.GONE, likers.getVisibility());
        app.current.onBackPressed();
        app.follow();
        // Back from details returns to Discover, the screen the video was opened from.
        assertEquals(DiscoveryActivity.class, app.current.getClass());
    }

    @Test
    public void likersAndCommentsPastTheFirstPageLoadOnScrollAlsoAfterComingBack() throws Exception {
        JsonObject wave = video(signUp("Bob Ray"), "Big wave", true);
        // Eleven fans, one more than the ten likers the strip shows, so both lists have something
        // past their first page.
        for (int i = 1; i <= 11; i++) {
            JsonObject fan = signUp("Fan " + i);
            call("POST", "users/" + id(fan) + "/bookmarks", fan, "{\"experience_id\":\"" + id(wave) + "\"}");
            call("POST", "comment/", fan, "{\"experience_id\":\"" + id(wave) + "\",\"comment\":\"Wave " + i + "\"}");
        }
        AppDriver app = details(signIn(signUp("Ann Lee")), "Big wave");
        // Wave 1 is the comment left out of the first page, so it appears only after scrolling
        // loads more.
        app.assertShows("Wave 2");
        scroll(app, 3);
        app.assertShows("Wave 1");
        // the strip shows the first ten likers
        assertEquals(10, ((RecyclerView) app.current.findViewById(R.id.like_recycler)).getAdapter().getItemCount());
        // Back to the top so the author's name is on screen and can be touched.
        app.current.findViewById(R.id.scrollview).scrollTo(0, 0);
        app.touch(app.current.findViewById(R.id.author_name));
        app.assertOpens(ProfileActivity.class);
        app.current.onBackPressed();
        app.assertOpens(VideoDetailsActivityV2.class);
        app.assertShows(false, "Wave 1"); // the lists start again from their first page
        scroll(app, 3);
        app.assertShows("Wave 1");
    }

    @Test
    public void likeAndUnlikeFromCardAndDetails() throws Exception {
        JsonObject wave = video(signUp("Bob Ray"), "Big wave", true);
        AppDriver app = signIn(signUp("Ann Lee"));
        View like = card(app, "Big wave").findViewById(R.id.card_like_button);
        app.touch(like);
        assertBecomes(app, (TextView) like, "1 like");
        // get with a null viewer reads the video's public count, checking that the backend, not
        // just the card, changed.
        assertEquals(1, get("experiences/" + id(wave), null).get("nb_likes").getAsInt());
        app.touch(like);
        assertBecomes(app, (TextView) like, "0 likes");
        assertEquals(0, get("experiences/" + id(wave), null).get("nb_likes").getAsInt());
        details(app, "Big wave");
        TextView likes = (TextView) app.current.findViewById(R.id.like_count);
        RecyclerView likers = (RecyclerView) app.current.findViewById(R.id.like_recycler);
        app.touch(app.current.findViewById(R.id.like_button));
        assertBecomes(app, likes, "1");
        // Liking from details also adds Ann to the likers strip, and unliking removes her.
        assertEquals(1, likers.getAdapter().getItemCount());
        app.touch(app.current.findViewById(R.id.like_button));
        assertBecomes(app, likes, "0");
        assertEquals(0, likers.getAdapter().getItemCount());
    }

    @Test
    public void commentReplyAndDeleteOnlyOwnComment() throws Exception {
        JsonObject bob = signUp("Bob Ray"), wave = video(bob, "Big wave", true);
        call("POST", "comment/", bob, "{\"experience_id\":\"" + id(wave) + "\",\"comment\":\"Thanks for watching\"}");
        AppDriver app = details(signIn(signUp("Ann Lee")), "Big wave");
        send(app, "Great ride");
        app.assertShows("Great ride");
        PopupMenu bobs = menu(app, "Thanks for watching");
        // On another user's comment, the menu hides delete.
        assertFalse(bobs.getMenu().findItem(R.id.delete_comment).isVisible());
        shadowOf(bobs).getOnMenuItemClickListener().onMenuItemClick(bobs.getMenu().findItem(R.id.reply_comment));
        // Reply fills the field with the author's name and a trailing space, ready for the reply's
        // words.
        assertEquals("Bob Ray ", ((EditText) app.current.findViewById(R.id.edit_comment)).getText().toString());
        send(app, "Bob Ray how cold was it?");
        app.assertShows("Bob Ray how cold was it?");
        PopupMenu mine = menu(app, "Great ride");
        assertTrue(mine.getMenu().findItem(R.id.delete_comment).isVisible());
        shadowOf(mine).getOnMenuItemClickListener().onMenuItemClick(mine.getMenu().findItem(R.id.delete_comment));
        app.assertShows(false, "Great ride");
        app.assertShows("Thanks for watching", "Bob Ray how cold was it?");
        // The backend keeps two comments: Bob's own and the reply; Ann's deleted one is gone.
        assertEquals(2, call("GET", "experiences/" + id(wave) + "/comments", null, null).getAsJsonArray("result").size());
        app.current.onBackPressed();
        // Leaving details reports, through the result intent, that a comment was made, for the
        // screen that opened it.
        assertTrue(shadowOf(app.current).getResultIntent().getBooleanExtra("commented", false));
    }

    @Test
    public void reshareFromCardAndUndoFromDetails() throws Exception {
        JsonObject wave = video(signUp("Bob Ray"), "Big wave", true), ann = signUp("Ann Lee");
        AppDriver app = signIn(ann);
        TextView reshare = (TextView) card(app, "Big wave").findViewById(R.id.reshare_button);
        app.touch(reshare);
        assertBecomes(app, reshare, R.color.following);
        // is_reshared depends on who asks, so Ann is passed as viewer; the details screen must
        // show the same state before undoing.
        assertEquals(1, get("experiences/" + id(wave), ann).getAsJsonObject("user_context").get("is_reshared").getAsInt());
        details(app, "Big wave");
        reshare = (TextView) app.current.findViewById(R.id.reshare_button);
        assertBecomes(app, reshare, R.color.following);
        app.touch(reshare);
        assertBecomes(app, reshare, R.color.separotor);
        assertEquals(0, get("experiences/" + id(wave), ann).getAsJsonObject("user_context").get("is_reshared").getAsInt());
    }

    @Test
    public void failedFollowReshareDeleteAndCommentLeaveTheScreenAsItWas() throws Exception {
        JsonObject wave = video(signUp("Bob Ray"), "Big wave", true), ann = signUp("Ann Lee");
        call("POST", "comment/", ann, "{\"experience_id\":\"" + id(wave) + "\",\"comment\":\"Great ride\"}");
        AppDriver app = details(signIn(ann), "Big wave");
        // The menu is opened while the server still answers; the delete is chosen only after the
        // server is stopped.
        PopupMenu mine = menu(app, "Great ride");
        seed.server.stop(); // each request below fails
        TextView follow = (TextView) app.current.findViewById(R.id.follow_button);
        TextView reshare = (TextView) app.current.findViewById(R.id.reshare_button);
        app.touch(follow);
        app.touch(reshare);
        shadowOf(mine).getOnMenuItemClickListener().onMenuItemClick(mine.getMenu().findItem(R.id.delete_comment));
        send(app, "Nice one");
        final EditText field = (EditText) app.current.findViewById(R.id.edit_comment);
        // Polls until the field holds the unsent text after the send has failed.
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return field.getText().toString().equals("Nice one");
            }
        }, 10000));
        // A further 500 ms lets the other failed requests finish before the screen is checked.
        idle(500);
        // Every control is as before: the Follow label, the not-reshared colour and Ann's own
        // comment still listed.
        assertEquals("Follow", follow.getText().toString());
        assertEquals(app.current.getColor(R.color.separotor), reshare.getCurrentTextColor());
        app.assertShows("Great ride");
    }

    @Test
    public void shareSendsTheLinkFromCardAndDetails() throws Exception {
        // The extra "surf" tag shows in the card's share text but not in the details' share text.
        JsonObject wave = video(signUp("Bob Ray"), "Big wave", true, "surf");
        AppDriver app = signIn(signUp("Ann Lee"));
        app.touch(card(app, "Big wave").findViewById(R.id.card_share_button));
        Intent sent = shadowOf(app.current).getNextStartedActivity();
        // The card's text is the title, the app's tag, the video's tag, two spaces and the API
        // link to the video; the details text drops the video's tag and one space.
        assertEquals(Intent.ACTION_SEND + " Big wave #zalmetor #surf  " + API + "experiences/" + id(wave), sent.getAction() + " " + sent.getStringExtra(Intent.EXTRA_TEXT));
        app.touch(details(app, "Big wave").current.findViewById(R.id.share_button));
        sent = shadowOf(app.current).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " Big wave #zalmetor " + API + "experiences/" + id(wave), sent.getAction() + " " + sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadWritesOwnVideoToTheDownloadFolder() throws Exception {
        JsonObject ann = signUp("Ann Lee"), wave = video(ann, "My wave", true);
        AppDriver app = signIn(ann);
        File dir = new File("/sdcard/Download"), file = new File(dir, id(wave) + ".mp4");
        // made records whether this test created the folder, so cleanup removes only folders the
        // test made.
        boolean made = dir.mkdirs(); // the device's shared storage, on this host
        try {
            app.touch(card(app, "My wave").findViewById(R.id.download_video_button));
            final String done = "Download Completed " + file.getPath();
            assertTrue(app.waitFor(new AppDriver.Condition() {
                public boolean holds() {
                    return done.equals(ShadowToast.getTextOfLatestToast());
                }
            }, 10000));
            byte[] clip = WatchTest.class.getResourceAsStream("/com/zalmetor/zalmetor/player/clip.mp4").readAllBytes();
            // The saved file must be byte for byte the test resource clip.mp4.
            assertTrue(Arrays.equals(clip, Files.readAllBytes(file.toPath())));
        } finally {
            file.delete();
            // dir.delete() fails on a folder that is not empty, and then the parent is left alone
            // too.
            if (made && dir.delete()) dir.getParentFile().delete();
        }
    }

    @Test
    public void followAndUnfollowFromDetailsAndUserCard() throws Exception {
        JsonObject bob = signUp("Bob Ray"), carl = signUp("Carl Moe");
        video(bob, "Big wave", true);
        AppDriver app = details(signIn(signUp("Ann Lee")), "Big wave");
        TextView follow = (TextView) app.current.findViewById(R.id.follow_button);
        app.touch(follow);
        assertBecomes(app, follow, "Following");
        assertEquals(1, get("users/" + id(bob), null).get("nb_followers").getAsInt());
        app.touch(follow);
        assertBecomes(app, follow, "Follow");
        assertEquals(0, get("users/" + id(bob), null).get("nb_followers").getAsInt());
        app.current.onBackPressed();
        app.follow();
        View card = card(app, "Carl Moe");
        // On a user card, the follower count is shown in action_notification.
        TextView count = (TextView) card.findViewById(R.id.action_notification);
        app.touch(card.findViewById(R.id.add_user));
        assertBecomes(app, count, "1");
        assertEquals(1, get("users/" + id(carl), null).get("nb_followers").getAsInt());
        app.touch(card.findViewById(R.id.add_user));
        assertBecomes(app, count, "0");
        assertEquals(0, get("users/" + id(carl), null).get("nb_followers").getAsInt());
    }

    /** Signs in from the launcher with an account made through the backend. */
    private static AppDriver signIn(JsonObject user) {
        // signUp's answer carries the name under result.fullname, and that name is all
        // AppDriver.signedIn is given.
        return AppDriver.signedIn(user.getAsJsonObject("result").get("fullname").getAsString());
    }

    /** Taps the card of this video in Discover and moves to its details. */
    private static AppDriver details(AppDriver app, String title) {
        app.touch(card(app, title));
        app.follow();
        assertEquals(VideoDetailsActivityV2.class, app.current.getClass());
        return app;
    }

    /** The card (video or user) that shows this text, scrolled to the top of the Discover list. */
    private static View card(AppDriver app, String text) {
        RecyclerView list = (RecyclerView) app.current.findViewById(R.id.content_recycler);
        // Scrolls 300 px at a time, waiting 50 ms after each step, up to 30 times (9000 px in
        // all), until some view shows the text; if none does, the next line fails.
        for (int i = 0; i < 30 && app.viewWithText(text) == null; i++, idle(50)) list.scrollBy(0, 300);
        app.assertShows(text);
        View v = app.viewWithText(text);
        while (v.getParent() != list) v = (View) v.getParent();
        // Scrolling by the card's top puts the card at the top of the list; for example, a top of
        // 420 scrolls by 420 px.
        list.scrollBy(0, v.getTop());
        idle(100);
        return v;
    }

    /** Turns the device; the screen handles orientation changes itself (manifest configChanges). */
    private static void rotate(AppDriver app, String qualifiers) {
        // Changes only the qualifiers given, such as +land, on the current configuration.
        RuntimeEnvironment.setQualifiers(qualifiers);
        // Called by hand on the same activity, so views found before the turn stay the ones on
        // screen, which the checks on the video's parent rely on.
        app.current.onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        idle(100);
    }

    /** Scrolls the details page down this many steps, as a finger does. */
    private static void scroll(AppDriver app, int steps) {
        // Each step moves 200 px, with 100 ms after it, so three steps scroll 600 px.
        for (int i = 0; i < steps; i++, idle(100)) app.current.findViewById(R.id.scrollview).scrollBy(0, 200);
    }

    /** Taps the comment field, types, and taps the send icon at its right end. */
    private static void send(AppDriver app, String text) {
        EditText field = (EditText) app.current.findViewById(R.id.edit_comment);
        // A touch at the middle of the field first gives it focus.
        app.touch(field, 0.5f);
        shadowOf(app.current).setCurrentFocus(field); // Robolectric's activity reports only the focus it is told
        field.setText(text);
        // The fraction puts the touch at the centre of the right-hand drawable; for example, a 600
        // px field with a 48 px icon gives 1 - 24/600 = 0.96.
        app.touch(field, 1 - field.getCompoundDrawables()[2].getBounds().width() / 2f / field.getWidth());
    }

    /** Taps the menu button of the comment that shows this text. */
    private static PopupMenu menu(AppDriver app, String comment) {
        app.assertShows(comment);
        View row = app.viewWithText(comment);
        while (row.findViewById(R.id.more) == null) row = (View) row.getParent();
        // The row's top within the list is added to the list's own top, and 200 px is left above,
        // so the menu button is on screen when touched.
        app.current.findViewById(R.id.scrollview).scrollTo(0, ((View) row.getParent()).getTop() + row.getTop() - 200);
        idle(100);
        app.touch(row.findViewById(R.id.more));
        // The tap opened a popup, and Robolectric's latest one is that menu.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Waits until the view's text starts with these words, or its text colour is this colour resource. */
    private static void assertBecomes(final AppDriver app, final TextView v, final Object want) {
        // The failure message is built before the wait, so it shows the text as it was when the
        // wait began.
        assertTrue(v.getText() + " is not " + want, app.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                // A space is added to both sides, so "1" matches "1" or "1 like" but not "10"; an
                // Integer is a colour resource, compared with the text's current colour.
                return want instanceof String ? (v.getText() + " ").startsWith(want + " ")
                        : v.getCurrentTextColor() == app.current.getColor((Integer) want);
            }
        }, 10000));
    }

    private void assertPlaying(String url) {
        // Gives the app 200 ms to make and start its player before the last one is checked.
        idle(200);
        ShadowMediaPlayer last = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, last.getState());
        // The last player must have started, and on this video's URL.
        assertEquals(DataSource.toDataSource(url), last.getDataSource());
    }

    /** Where the last player made is in its clip, in ms. */
    private long position() {
        // The raw position is read from the shadow, in ms.
        return players.get(players.size() - 1).getCurrentPositionRaw();
    }

    private static JsonObject get(String path, JsonObject viewer) throws Exception {
        // Returns the result object of a GET; with a null viewer the request is sent as no user.
        return call("GET", path, viewer, null).getAsJsonObject("result");
    }
}
