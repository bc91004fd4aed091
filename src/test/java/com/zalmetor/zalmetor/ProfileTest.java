/*
 * Robolectric tests that drive the app's profile, edit-profile, notification and push-message
 * screens through AppDriver while a local backend, started for each test by the Seed rule, holds
 * the data. Each test first seeds users, follows, bookmarks and videos over the backend's HTTP API
 * with the statically imported Seed helpers. It then signs in through the launcher and taps, types
 * and scrolls like a user. Screen state is checked by polling with AppDriver.waitFor under a time
 * limit, because backend answers arrive asynchronously. The private helpers at the end wrap the
 * repeated steps: signing in, switching tabs and profile pages, counting menu items and list rows,
 * and answering a gallery pick.
 */
package com.zalmetor.zalmetor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static com.zalmetor.zalmetor.Seed.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles, profile editing and logout, notifications and push messages, as a signed-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileTest {
    /**
     * Seed.API without its /v1/ suffix; poster_url comes back as a path and is prefixed with this,
     * while picture_url is used as given.
     */
    private static final String HOST = "http://127.0.0.1:8089";
    /**
     * Starts the backend before each test and stops it after; tests reach its server field to make
     * an endpoint fail and to count the requests left unanswered.
     */
    @Rule
    public final Seed seed = new Seed();

    /**
     * Bob has one HD video and one follower (Carl) before Ann signs in, so his profile first shows
     * 1 subscriber; Ann's Follow tap must raise that to 2 and flip the button text.
     */
    @Test
    public void authorNameMeTabAndLinksOpenProfilesWithVideosFollowButtonAndPeopleTabs() throws Exception {
        JsonObject bob = signUp("Bob Ray");
        video(bob, "Big wave", true);
        follow(signUp("Carl Moe"), id(bob));
        AppDriver app = signedIn("Ann Lee");
        app.tap("Bob Ray");
        app.assertOpens(ProfileActivity.class, "Bob Ray", "Big wave", "Follow");
        shows(app, R.id.number_of_subscribers, "1");
        app.tap("Follow");
        shows(app, R.id.follow_button, "Following");
        shows(app, R.id.number_of_subscribers, "2");
        assertEquals(2, menuShown(app)); // block, report
        page(app, 1, "Carl Moe");

        tab(app, "Me");
        app.assertOpens(ProfileActivity.class, "Ann Lee", "Edit profile");
        assertEquals(0, menuShown(app));
        // Ann now follows Bob, so her following page lists him with both follows counted and the
        // one video seeded for him.
        page(app, 2, "Bob Ray", "2 followers \u2022 1 video");

        // a link opens a profile by its id, as a query parameter or as the last path segment
        AppDriver linked = new AppDriver();
        for (String link : new String[]{"zalmetor://profile?id=" + id(bob), "zalmetor://profile/" + id(bob)}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            // Resolving through the package manager proves the manifest accepts a browsable view
            // of each link form before the link is launched.
            assertEquals(ProfileActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(view, 0).activityInfo.name);
            // One driver serves both links, so the follow checks below act on the profile opened
            // from the last link.
            linked.launch(ProfileActivity.class, view).assertOpens(ProfileActivity.class, "Bob Ray");
        }

        // with the backend failing (no JSON answer), a tap on Following is sent three times in all, a second apart
        shows(linked, R.id.follow_button, "Following");
        // From here the backend gives no JSON answer on /follow, and unanswered counts each
        // request it drops, which is what the retry assertion reads.
        seed.server.unreachable = "/follow";
        linked.tap("Following");
        // A condition that never holds turns waitFor into a plain 500 ms wait; with 1000 ms of
        // idling per round, five rounds let about 7.5 s pass, enough for retries a second apart to
        // finish before counting.
        for (int i = 0; i < 5; i++, AppDriver.idle(1000)) linked.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return false;
            }
        }, 500);
        assertEquals(3, seed.server.unanswered.get());
        // Every attempt failed, so the button must end on Following, the state the backend still
        // holds.
        shows(linked, R.id.follow_button, "Following");
    }

    /**
     * Fields typed in the editor must come back after the profile reloads, both picked images must
     * reach the backend, and logging out must drop the stored user.
     */
    @Test
    public void editProfileSavesFieldsAvatarAndPosterThenLogsOut() throws Exception {
        AppDriver app = signedIn("Ann Lee");
        // The signed-in user as the app stores it; its id is used later to fetch the profile from
        // the backend.
        User ann = new User(app.current);
        tab(app, "Me");
        app.assertOpens(ProfileActivity.class, "Edit profile");
        app.tap("Edit profile");
        app.assertOpens(EditProfileActivity.class, "Ann Lee");
        app.type("Location", "Paris");
        app.type("Website", "ann.example.com");
        app.tap("Save");
        app.assertOpens(ProfileActivity.class);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.current); // AppDriver leaves the screen below as it was
        // The pause and resume cycle runs the profile screen's resume path, which is where Paris
        // has to appear.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.current);
        app.assertOpens(ProfileActivity.class, "Paris");
        app.tap("ann.example.com");
        assertEquals("http://ann.example.com", shadowOf(app.current).getNextStartedActivity().getDataString());

        app.tap("Edit profile");
        app.assertOpens(EditProfileActivity.class, "Paris");
        assertEquals("", ((android.widget.TextView) app.current.findViewById(R.id.edit_birthday)).getText().toString()); // none was picked
        // With null, pick answers RESULT_CANCELED, so the poster stays unset until the PNG pick
        // below.
        pick(app, R.id.poster, null); // cancelled
        ShadowBitmapFactory.setAllowInvalidImageData(false); // content that is no image decodes to none, as on a phone
        pick(app, R.id.profile_picture, "text"); // nothing changes
        pick(app, R.id.profile_picture, "png");
        pick(app, R.id.poster, "png");
        // A one-element array lets the anonymous condition hand the last fetched profile out to
        // the download loop.
        final JsonObject[] me = new JsonObject[1];
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                me[0] = call("GET", "users/" + ann.get_id(), null, null).getAsJsonObject("result");
                // Holds only once the backend's picture_url no longer ends in /avatar.png and
                // equals what the app stored, and poster_url is no longer JSON null, so both
                // uploads have landed.
                return me[0].get("picture_url").getAsString().equals(new User(app.current).getPictureUrl(app.current)) // kept by the app too
                        && !me[0].get("picture_url").getAsString().endsWith("/avatar.png") && !me[0].get("poster_url").isJsonNull();
            }
        }, 10000));
        for (String url : new String[]{me[0].get("picture_url").getAsString(), HOST + me[0].get("poster_url").getAsString()}) {
            byte[] image = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
            // The first two bytes, high then low, form the marker compared; the stored images are
            // JPEG although a 40x30 PNG was picked.
            assertEquals(0xFFD8, ((image[0] & 0xFF) << 8) | (image[1] & 0xFF)); // JPEG
        }

        app.tap("Log out");
        app.assertOpens(OnBoardingConnexion.class);
        // A User read after logout comes from the onboarding screen, and its missing id shows the
        // session was cleared.
        assertNull(new User(app.current).get_id());
    }

    /**
     * Followers, a bookmark and four upload pipelines are seeded before the notification screen
     * opens, then the lists are paged, dismissed and refreshed empty.
     */
    @Test
    public void notificationsPageOnScrollShowPendingVideosDismissAndEmptyOnRefresh() throws Exception {
        AppDriver app = signedIn("Ann Lee");
        // ann[0] is the user id and ann[1] the token; the Seed helpers accept a raw token as the
        // caller.
        String[] ann = {new User(app.current).get_id(), new User(app.current).getToken()};
        String exp = id(video(ann[1], "Big wave", true));
        JsonObject bob = signUp("Bob Ray");
        // Bob's bookmark of Ann's video is what appears later as the row saying he liked it.
        call("POST", "users/" + id(bob) + "/bookmarks", bob, "{\"experience_id\":\"" + exp + "\"}");
        List<JsonObject> fans = new ArrayList<>();
        // Fifteen follows plus the bookmark make 16 people notifications; 15 show first and the
        // 16th only after scrolling.
        for (int i = 1; i <= 15; i++) fans.add(follow(signUp("Fan " + i), ann[0]));
        // Four pipelines: aborted is deleted on the backend below, empty never gets a clip, first
        // and second get one but no HD cut.
        String aborted = call("POST", "vp", ann[1], "").getAsJsonObject("result").get("tmp_video_id").getAsString();
        String empty = call("POST", "vp", ann[1], "").getAsJsonObject("result").get("tmp_video_id").getAsString(); // no rush yet
        String first = video(ann[1], "Pending one", false).get("tmp_video_id").getAsString();
        String second = video(ann[1], "Pending two", false).get("tmp_video_id").getAsString();
        call("DELETE", "vp/" + aborted, ann[1], null);
        for (String vp : new String[]{aborted, empty, first, second}) new User(app.current).setVideoPipelinedId(vp, app.current); // as GenerateHDService does

        tab(app, "Notifications");
        app.assertOpens(NotificationActivity.class, "Fan 15 started following you", "Making your video in HD", "Uploading your video");
        RecyclerView people = (RecyclerView) app.current.findViewById(R.id.user_notifications);
        RecyclerView pending = (RecyclerView) app.current.findViewById(R.id.processing_notifications);
        count(app, people, 15);
        // Three pending rows, since the deleted pipeline is left out of the four stored ids.
        count(app, pending, 3);
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return new User(app.current).getVideoPipelinedId(app.current).size() == 3; // the aborted one is dropped
            }
        }, 10000));
        // the pending ids are on disk too, where a restart reads them
        String stored = new String(Files.readAllBytes(new File(app.current.getDataDir(), "shared_prefs/USER-PREFS.xml").toPath()));
        // Matching >id< checks each id is a whole XML element text; passing stored as the message
        // prints the file when the check fails.
        assertTrue(stored, stored.contains(">" + first + "<") && stored.contains(">" + second + "<") && !stored.contains(">" + aborted + "<"));

        // Four 100-pixel scrolls move far enough down the list to load the rest, bringing the
        // count from 15 to 16.
        for (int i = 0; i < 4; i++) people.scrollBy(0, 100);
        count(app, people, 16);
        // Scrolling to the last position binds the 16th row, so its text is on screen for
        // assertOpens.
        people.scrollToPosition(15);
        app.assertOpens(NotificationActivity.class, "Bob Ray liked your video Big wave");

        // each row aborts its own video, the later one too once the first is gone; the HD service stops with the last
        View later = pending.getChildAt(1);
        pending.getChildAt(0).findViewById(R.id.uploading_dismiss).performClick();
        count(app, pending, 2);
        // No service is stopped while pending rows remain.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        later.findViewById(R.id.uploading_dismiss).performClick();
        count(app, pending, 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        pending.getChildAt(0).findViewById(R.id.uploading_dismiss).performClick();
        count(app, pending, 0);
        // Only the third dismissal, which empties the list, stops GenerateHDService.
        assertEquals(GenerateHDService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // Removing the bookmark and all 15 follows on the backend means the pull to refresh must
        // replace the list with the empty state.
        call("DELETE", "users/" + id(bob) + "/bookmarks", bob, "{\"experience_id\":\"" + exp + "\"}");
        for (JsonObject fan : fans) call("DELETE", "users/" + id(fan) + "/follow", fan, "{\"followed_user_id\":\"" + ann[0] + "\"}");
        app.pull(R.id.swipe_refresh_layout);
        app.assertOpens(NotificationActivity.class, "No notifications yet");
        // The people adapter itself is emptied, not just hidden behind the empty text.
        assertEquals(0, people.getAdapter().getItemCount());
    }

    /**
     * Three push messages, each with a different target, must each post a notification whose tap
     * opens the matching screen.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void pushMessagesPostNotificationsThatOpenProfileVideoOrTag() throws Exception {
        JsonObject bob = signUp("Bob Ray");
        // The video is tagged surf, the word the third push searches for.
        String exp = id(video(bob, "Big wave", true, "surf"));
        AppDriver app = signedIn("Ann Lee");
        Context ctx = RuntimeEnvironment.getApplication();
        final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each row holds the push's target extra, the activity its notification must open and a
        // text that screen must show.
        Object[][] pushes = {{"user=" + id(bob), ProfileActivity.class, "Bob Ray"},
                {"video=" + exp, VideoDetailsActivityV2.class, "Big wave"}, {"search=surf", TagActivity.class, "#surf"}};
        for (int i = 0; i < pushes.length; i++) { // the last one's picture is missing: it is posted without one
            // n runs 1 to 3 and serves as the id the notification is expected under, the service
            // start id, the message suffix and the sent time.
            final int n = i + 1;
            Intent message = new Intent(ctx, MyGcmListenerService.class).putExtra("from", "12345").putExtra("title", "Zalmetor")
                    .putExtra("message", "News " + n).putExtra("target", (String) pushes[i][0])
                    .putExtra("picture_url", HOST + (n < 3 ? "/v1/media/avatar.png" : "/v1/media/missing.png")).putExtra("google.sent_time", (long) n);
            // The listener service is created and handed the message intent as a command with
            // start id n.
            Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, n);
            assertTrue(app.waitFor(new AppDriver.Condition() {
                public boolean holds() {
                    return shadowOf(nm).getNotification(n) != null;
                }
            }, 10000));
            android.app.Notification posted = shadowOf(nm).getNotification(n);
            assertEquals("News " + n, shadowOf(posted).getContentText().toString());
            // Firing the content intent records the started activity on the application, which is
            // then launched in a new driver to check what it opens.
            posted.contentIntent.send();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            new AppDriver().launch((Class<? extends Activity>) Class.forName(opened.getComponent().getClassName()), opened)
                    .assertOpens((Class<?>) pushes[i][1], (String) pushes[i][2]);
        }
    }

    // ---- driving the app ----

    /** Signs up through the backend and signs in from the launcher. */
    private static AppDriver signedIn(String name) throws Exception {
        // The backend user must exist before AppDriver signs in with that name through the
        // launcher.
        signUp(name);
        return AppDriver.signedIn(name);
    }

    /** Bottom bar tabs are the label's parent. */
    private static void tab(AppDriver app, String label) {
        ((View) app.viewWithText(label).getParent()).performClick();
    }

    /**
     * Polls for up to 10 s until the TextView with this id shows exactly this text, and fails the
     * test otherwise.
     */
    private static void shows(final AppDriver app, final int id, final String text) {
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return ((android.widget.TextView) app.current.findViewById(id)).getText().toString().equals(text);
            }
        }, 10000));
    }

    /**
     * The toolbar menu keeps hidden items too, so only visible ones are counted.
     */
    private static int menuShown(AppDriver app) {
        int shown = 0;
        Toolbar toolbar = (Toolbar) app.current.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getMenu().size(); i++) if (toolbar.getMenu().getItem(i).isVisible()) shown++;
        return shown;
    }

    /** Shows a tab of the profile (0 videos, 1 followers, 2 following) and waits for its texts. */
    private static void page(AppDriver app, int page, String... texts) {
        ((android.support.v4.view.ViewPager) app.current.findViewById(R.id.viewpager)).setCurrentItem(page);
        app.assertOpens(ProfileActivity.class, texts);
    }

    /**
     * Polls the adapter's item count rather than the laid-out children, so rows off screen count
     * as well.
     */
    private static void count(AppDriver app, final RecyclerView list, final int items) {
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return list.getAdapter().getItemCount() == items;
            }
        }, 10000));
    }

    /** Taps the image, and answers the gallery's pick with a "png" or "text" file, or with null cancels it. */
    private static void pick(AppDriver app, int image, String picked) throws Exception {
        app.current.findViewById(image).performClick();
        // The tap must have started an ACTION_GET_CONTENT activity; receiveResult answers that
        // intent as the gallery would.
        Intent gallery = shadowOf(app.current).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The file takes its extension from picked, so a null pick writes picked.null, which only
        // rides along with a cancelled result.
        File file = new File(app.current.getCacheDir(), "picked." + picked);
        // A blank 40x30 RGB image written by ImageIO as PNG; any other value, null included, gets
        // bytes that are no image.
        if ("png".equals(picked)) ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        else Files.write(file.toPath(), "no image".getBytes());
        shadowOf(app.current).receiveResult(gallery, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    // ---- seeding the backend through its HTTP API ----

    private static JsonObject follow(JsonObject who, String whom) {
        // Returns who, so callers can keep each follower's session and later unfollow with its
        // token.
        call("POST", "users/" + id(who) + "/follow", who, "{\"followed_user_id\":\"" + whom + "\"}");
        return who;
    }
}
