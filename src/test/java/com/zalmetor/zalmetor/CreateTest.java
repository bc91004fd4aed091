package com.zalmetor.zalmetor;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import gopro.GoproCamera;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Making a video from the launcher as a signed-in user: footage, moments, previews, publish, HD, edit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CreateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public final Seed seed = new Seed();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private File clip;

    @Before
    public void start() throws Exception {
        // A 14 s, 64x36 clip with a key frame every second.
        clip = film("clip.mp4", "64x36");
        AppDriver.twoSecondClips(players);
        // The gallery source reads MediaStore only with this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // the gallery: MediaStore holds one video, the clip
        Gallery.path = clip.getPath();
        // Gallery answers MediaStore's queries in place of the device's media store.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    @Test
    public void aMarkerOnAGalleryVideoUploadsItsTrimmedTranscodedMoment() throws Exception {
        final AppDriver app = create("Ann Lee");
        // the source tells its one video, below its date
        app.assertShows("1 footage");
        // Item 0 is the date header, so the video is item 1.
        JsonObject rush = moment(app, 1, clip.getPath(), 3000);
        assertEquals(3000, rush.get("start_time").getAsInt());
        // the gallery still shows its one video under its date
        assertEquals(2, ((RecyclerView) app.current.findViewById(R.id.recycler_select_grid)).getAdapter().getItemCount());
        String info = probe(sd(rush));
        // cut around the moment (3 s before and after, at key frames) and made 320x180
        assertTrue(info, info.contains("width=320") && info.contains("height=180"));
        // Key frames come every second, so a cut of 3 s on each side, widened to key frames, stays
        // under 8 s.
        assertTrue(info, Double.parseDouble(info.replaceAll("(?s).*duration=([0-9.]+).*", "$1")) < 8);
        // a moment placed while the video cannot be read is cut once it can
        File away = new File(tmp.getRoot(), "away.mp4");
        // With the file moved away, the first cut cannot read it.
        assertTrue(clip.renameTo(away));
        place(app, 1, clip.getPath(), 5000);
        // Gives the failed try time to happen while the file is away.
        Thread.sleep(2000);
        assertTrue(away.renameTo(clip));
        assertEquals(2, rushes(app, 2).size());
        // a portrait video is made 100x180: the encoder takes even sizes only
        Gallery.path = film("portrait.mp4", "36x64").getPath();
        // Switching to another source and back makes the gallery query MediaStore again and pick
        // up the new path.
        pick(app, "Pictures");
        pick(app, "Videos");
        info = probe(sd(moment(app, 1, Gallery.path, 4000)));
        // 36x64 scaled to a height of 180 gives 101.25 wide; the even size taken is 100.
        assertTrue(info, info.contains("width=100") && info.contains("height=180"));
    }

    @Test
    public void aMomentWhoseUploadFailsIsSentAgainAfterAPause() throws Exception {
        final AppDriver app = create("Ann Lee");
        // the backend cannot be reached for the pipeline's uploads
        seed.server.unreachable = "/vp/";
        place(app, 1, clip.getPath(), 3000);
        // The first upload is dropped, and no second one comes within 2 s.
        assertSteady(app, seed.server.unanswered);
        // Past the pause, the upload is sent again.
        AppDriver.idle(5000);
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() { return seed.server.unanswered.get() > 1; }
        }, 10000));
    }

    @Test
    public void aMarkerMovedAlongTheSeekBarFromItsCardUploadsTheMomentFromThere() throws Exception {
        // Counted before the marker dialog opens, so only its own thread is added later.
        int threads = seekThreads();
        final AppDriver app = create("Ann Lee");
        moment(app, 1, clip.getPath(), 3000);
        AddMarkerFragment marker = moveMarker(app);
        SeekBar bar = (SeekBar) marker.getView().findViewById(R.id.seekbar_two);
        VideoView video = (VideoView) marker.getView().findViewById(R.id.videoView);
        // a tap on the bar before the player is ready seeks there
        app.touch(bar, 0.25f);
        assertEquals(bar.getProgress(), video.getCurrentPosition());
        MediaPlayer player = prepare(marker, clip.getPath());
        // the clip plays on; the bar's updates still pending while the finger holds it do not pull the player back
        video.seekTo(5000);
        // Waits up to 5 s for the bar to catch up with the player.
        for (int i = 0; i < 100 && bar.getProgress() != 5000; i++) Thread.sleep(50);
        finger(bar, MotionEvent.ACTION_DOWN);
        AppDriver.idle(100);
        finger(bar, MotionEvent.ACTION_UP);
        assertEquals(bar.getProgress(), video.getCurrentPosition());
        // the player fails and is opened again: one thread follows it
        shadowOf(video).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        prepare(marker, clip.getPath());
        // Waits up to 5 s for the old thread to end and the new one to start.
        for (int i = 0; i < 100 && seekThreads() != threads + 1; i++) Thread.sleep(50);
        assertEquals(threads + 1, seekThreads());
        int before = rushes(app, 0).size(), at = bar.getProgress();
        marker.getView().findViewById(R.id.button_place_marker).performClick();
        // cut from the key frame (one a second) 3 s or more before the moment
        assertEquals(3000 + at % 1000, rushes(app, before + 1).get(before).getAsJsonObject().get("start_time").getAsInt());
    }

    @Test
    public void previewsOfTheMomentPlayAndFollowTheChosenMood() throws Exception {
        final AppDriver app = create("Ann Lee");
        String moment = sd(moment(app, 1, clip.getPath(), 3000));
        previews(app);
        assertPlaying(moment);
        // by one player, though its preview was shown again once its video was ready
        int playing = 0;
        for (ShadowMediaPlayer p : players) if (p.getState() == ShadowMediaPlayer.State.STARTED && DataSource.toDataSource(moment).equals(p.getDataSource())) playing++;
        assertEquals(1, playing);
        // a moment picked for editing pauses it, and no progress thread runs on while it is paused
        View card = ((RecyclerView) app.current.findViewById(R.id.selected_footage_recycler)).getChildAt(0);
        // A tap on the card picks it, and the next tap lets it go; six taps leave it unpicked, so
        // it plays again.
        for (int i = 0; i < 6; i++) {
            card.performClick();
            AppDriver.idle(100);
            // After each picking tap (i even), no progress thread may stay alive.
            if (i % 2 == 0) assertTrue(app.waitFor(new AppDriver.Condition() {
                public boolean holds() {
                    for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof PreviewAdapter.ViewHolder.SeekThread) return false;
                    return true;
                }
            }, 2000));
        }
        assertPlaying(moment);
        TextView mood = (TextView) app.current.findViewById(R.id.mood_text);
        // The mood that is not shown now.
        String other = mood.getText().toString().equals("Epic") ? "Chill" : "Epic";
        app.touch(mood);
        AppDriver.idle(1000);
        // The mood chooser is the first AdapterView found in the window.
        AdapterView<?> grid = grid(app.current.getWindow().getDecorView());
        for (int i = 0; i < grid.getChildCount(); i++)
            if (AppDriver.visibleTexts(grid.getChildAt(i)).contains(other)) grid.performItemClick(grid.getChildAt(i), i, 0);
        app.assertShows("Swipe for the next version");
        assertEquals(other, mood.getText().toString());
        assertPlaying(moment);
    }

    @Test
    public void aMomentMadeTheClimaxIsCutLongerInThePreviewsAndDeletingTheLastGoesBackToTheFootage() throws Exception {
        final AppDriver app = create("Ann Lee");
        moment(app, 1, clip.getPath(), 3000);
        previews(app);
        final RecyclerView timeline = (RecyclerView) app.current.findViewById(R.id.selected_footage_recycler);
        timeline.getChildAt(0).performClick();
        AppDriver.idle(100);
        app.touch(app.viewWithText("Climax"));
        final RecyclerView versions = (RecyclerView) app.current.findViewById(R.id.list);
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                Preview[] shown = ((PreviewAdapter) versions.getAdapter()).getPreviews();
                // A climax moment starts 3000 ms earlier in the first preview's distribution.
                return shown.length > 0 && shown[0].getDistribution().get(0).getAsJsonObject().get("in").getAsInt() == -3000;
            }
        }, 20000));
        timeline.getChildAt(0).performClick();
        AppDriver.idle(100);
        ((View) app.viewWithText("Delete").getParent()).performClick();
        // a tap on the card as it goes, before the timeline is laid out again, does nothing
        timeline.getChildAt(0).performClick();
        app.assertShows("Videos");
        // the slots left empty keep no climax mark
        for (int i = 0; i < timeline.getChildCount(); i++)
            assertEquals(View.GONE, timeline.getChildAt(i).findViewById(R.id.is_climax).getVisibility());
    }

    @Test
    public void aPublishedPrivateVideoIsMadeFromItsHdMomentOnceTheServiceUploadsIt() throws Exception {
        final AppDriver app = create("Ann Lee");
        moment(app, 1, clip.getPath(), 3000);
        JsonObject video = publish(app, "Big wave", true);
        // Typed as "#surf", the tag is stored without its #.
        assertEquals("[\"surf\"]", video.get("tags").toString());
        assertEquals("At dawn", video.get("description").getAsString());
        // The private switch publishes it as not public.
        assertEquals(false, video.get("public").getAsBoolean());
    }

    @Test
    public void offlineTheHdServiceRetriesAfterAPauseAndOnceRestartedSendsTheMomentAgainAndSeesTheVideoMade() throws Exception {
        final AppDriver app = create("Ann Lee");
        moment(app, 1, clip.getPath(), 3000);
        // Read now, while the create screen is current.
        final String vp = ((CreateExperienceActivity) app.current).getVideoPipeline().getId();
        Intent start = share(app, "Big wave", false);
        // Realtime connections open before the service starts.
        final int connections = seed.server.realtimeConnections();
        final List<String> told = new ArrayList<>();
        // Collects the messages the HD service broadcasts to the screens.
        LocalBroadcastManager.getInstance(app.current).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { told.add(intent.getStringExtra(GenerateHDService.MESSAGE)); }
        }, new IntentFilter(GenerateHDService.RESULT));
        // the publish, and then the HD upload, are sent again only after a pause
        seed.server.unreachable = "/publish";
        ServiceController<GenerateHDService> service = Robolectric.buildService(GenerateHDService.class, start).create().startCommand(0, 1);
        // The publish is dropped once and not tried again at once.
        assertRefused(app, 1);
        seed.server.unreachable = "/media_hd";
        // After the pause, the publish goes through and the HD upload is the one dropped.
        AppDriver.idle(10000);
        assertRefused(app, 2);
        // the system ends the service, then restarts it (it is sticky) once the network is back
        service.destroy();
        seed.server.unreachable = null;
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app.current, GenerateHDService.class);
        // The service finds itself listed as running, as after a system restart.
        shadowOf((ActivityManager) app.current.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // The system restarts a sticky service with a null intent.
        Robolectric.buildService(GenerateHDService.class).create().get().onStartCommand(null, 0, 1);
        assertEquals("uploaded", completed(app, vp).getAsJsonArray("rushes").get(0).getAsJsonObject()
                .getAsJsonObject("datas").getAsJsonObject("hd").get("status").getAsString());
        // its next status check tells the screens the video is made
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                // Each check moves the clock a minute, to the service's next status check.
                AppDriver.idle(60000);
                return told.contains("completed");
            }
        }, 10000));
        // the ended service's realtime connection is closed
        assertTrue(app.waitFor(new AppDriver.Condition() {
            // Only the restarted service's connection is added to those open before.
            public boolean holds() { return seed.server.realtimeConnections() == connections + 1; }
        }, 10000));
    }

    @Test
    public void anOwnVideoIsEditedAndDeletedFromItsCard() throws Exception {
        final AppDriver app = create("Ann Lee");
        moment(app, 1, clip.getPath(), 3000);
        JsonObject video = publish(app, "Big wave", false);
        // Kept before leaving the screen that holds the signed-in user.
        String token = new User(app.current).getToken();
        editFromDiscover(app);
        ((TextView) app.current.findViewById(R.id.share_title)).setText("Bigger wave");
        app.tap("Save changes");
        assertTrue(app.waitFor(new AppDriver.Condition() {
            // Follows each screen the save opens until Discover is current.
            public boolean holds() { app.follow(); return app.current instanceof DiscoveryActivity; }
        }, 10000));
        assertEquals("Bigger wave", Seed.call("GET", "experiences/" + video.get("id").getAsString(), token, null).getAsJsonObject("result").get("title").getAsString());
        editFromDiscover(app);
        app.tap("Delete");
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() { app.follow(); return app.current instanceof DiscoveryActivity; }
        }, 10000));
        // The deleted video is asked for once more, and the backend answers that it failed.
        HttpURLConnection c = (HttpURLConnection) new URL(Seed.API + "experiences/" + video.get("id").getAsString()).openConnection();
        c.setRequestProperty("X-Auth-Token", token);
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"success\":false"));
    }

    @Test
    public void theFirstVideoTutorialShowsItsTipsAndHelpListsEveryTip() throws Exception {
        final AppDriver app = create("Ann Lee");
        app.waitFor(new AppDriver.Condition() {
            public boolean holds() { return ((CreateExperienceActivity) app.current).getSupportFragmentManager().findFragmentByTag("TUTO") != null; }
        }, 10000);
        TutoDialog tuto = (TutoDialog) ((CreateExperienceActivity) app.current).getSupportFragmentManager().findFragmentByTag("TUTO");
        AppDriver.idle(500);
        assertEquals(Arrays.asList("Pick your best moments", "Open a video and place a marker on each moment you want in your edit.", "Choose your edit",
                "We cut your moments to music; swipe the previews and keep the one you like.", "Got it"), AppDriver.visibleTexts(tuto.getView()));
        tuto.getView().findViewById(R.id.tuto_got_it).performClick();
        AppDriver.idle(100);
        // Got it closes the tutorial, whether it is still being removed or already gone.
        assertTrue(tuto.isRemoving() || !tuto.isAdded());
        ((Toolbar) app.current.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_help, 0);
        app.assertOpens(HelpActivity.class);
        app.assertShows("Pick your best moments", "Choose your edit", "Publish and share");
        // a tip opens the tutorial, which the screen shows again once the system recreates it
        app.touch(app.viewWithText("Choose your edit"));
        // The system destroys and recreates the help screen.
        app.recreate();
        AppDriver.idle(500);
        tuto = (TutoDialog) ((HelpActivity) app.current).getSupportFragmentManager().findFragmentByTag("TUTO");
        assertTrue(tuto.getDialog().isShowing());
        assertTrue(AppDriver.visibleTexts(tuto.getView()).contains("We cut your moments to music; swipe the previews and keep the one you like."));
        tuto.getView().findViewById(R.id.tuto_got_it).performClick();
        AppDriver.idle(100);
        // back from help (the screen resumes), the gallery still shows its one video under its date
        app.current.onBackPressed();
        app.assertOpens(CreateExperienceActivity.class);
        AppDriver.idle(100);
        // The date header and the one video.
        assertEquals(2, ((RecyclerView) app.current.findViewById(R.id.recycler_select_grid)).getAdapter().getItemCount());
    }

    @Test
    public void aGoproClipsMomentIsCutFromItsLowResolutionCopyAndPublishingFetchesItsHdCut() throws Exception {
        // Stopped in finally, so the camera's port is free for the next test.
        GoproCamera camera = GoproCamera.start();
        try {
            final AppDriver app = create("Ann Lee");
            source(app, "GoPro");
            ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.current.getSystemService(Context.CONNECTIVITY_SERVICE));
            // leaving the source, the app no longer follows Wi-Fi networks for the camera
            pick(app, "Videos");
            // No network callbacks are left once another source is picked.
            assertEquals(0, network.getNetworkCallbacks().size());
            source(app, "GoPro");
            // The callbacks the GoPro source registers for itself.
            int callbacks = network.getNetworkCallbacks().size();
            // the camera is out of reach a while: the cut is tried again after a pause, and made once it is back
            camera.stop();
            AtomicInteger tries = new AtomicInteger();
            int before = rushes(app, 0).size();
            // Holds the camera's port while the camera is stopped; it is closed before the camera
            // starts again on that same port.
            try (ServerSocket away = dropping(GoproCamera.PORT, "GOPR0002.LRV", tries)) {
                // the camera's clips, the last one first
                place(app, 0, "http://127.0.0.1:8080/videos/DCIM/100GOPRO/GOPR0002.LRV", 1000);
                // The cut is tried once and then waits.
                assertSteady(app, tries);
            }
            camera = GoproCamera.start();
            // With the camera back, the moment is uploaded after the pause.
            JsonObject rush = rushes(app, before + 1).get(before).getAsJsonObject();
            // the marker dialog no longer follows the camera's Wi-Fi once closed
            assertEquals(callbacks, network.getNetworkCallbacks().size());
            // from the start to the key frame 3 s after the moment, out of the 320x180 copy
            String info = probe(sd(rush));
            // The moment is at 1 s, and the key frame 3 s after it ends the cut at 4 s.
            assertTrue(info, info.contains("width=320") && info.contains("duration=4.0"));
            // the HD cut, 6 s after the moment, out of the camera's own 640x360 file
            info = probe(publish(app, "Big wave", false).get("video_url").getAsString());
            // The HD cut ends 6 s after the 1 s moment, at 7 s.
            assertTrue(info, info.contains("width=640") && info.contains("duration=7.0"));
        } finally {
            camera.stop();
        }
    }

    @Test
    public void dropboxSignsInListsTheAccountsVideosSendsAMomentByReferenceAndKeepsTheToken() throws Exception {
        final AppDriver app = create("Ann Lee");
        RecyclerView grid = source(app, "Dropbox", "Link Dropbox");
        // The first file the Dropbox listing shows.
        Footage first = ((GridFootageAdapter) grid.getAdapter()).getmDataset().get(0);
        JsonObject rush = moment(app, 0, first.getPath(), 1000);
        assertEquals("dropbox", rush.get("source_type").getAsString());
        // the backend fetched the whole file from Dropbox
        assertTrue(probe(sd(rush)).contains("duration=14.0"));
        // the marker moved from its card sends the moment again from there
        AddMarkerFragment marker = moveMarker(app);
        prepare(marker, first.getPath());
        playTo(marker, 1500);
        marker.getView().findViewById(R.id.button_place_marker).performClick();
        // The second moment, placed at 1500 ms, comes second.
        assertEquals(1500, rushes(app, 2).get(1).getAsJsonObject().get("start_time").getAsInt());
        marker.getView().findViewById(R.id.select_another_footage_button).performClick();
        AppDriver.idle(100);
        // a later visit lists the files at once, with the token kept
        pick(app, "Pictures");
        source(app, "Dropbox");
        assertNull(app.viewWithText("Link Dropbox"));
        // without the service, the listing fails and says so
        seed.server.stop();
        pick(app, "Pictures");
        pick(app, "Dropbox");
        assertFailed(app);
    }

    @Test
    public void driveListsTheChosenAccountsVideosSendsAMomentByReferenceAndSignsOut() throws Exception {
        final AppDriver app = create("Ann Lee");
        RecyclerView grid = source(app, "Drive", "Add account");
        app.assertShows(GooglePlayServices.ACCOUNT);
        Footage first = ((GridFootageAdapter) grid.getAdapter()).getmDataset().get(0);
        // The Drive file's download URL the player is given.
        String media = "https://www.googleapis.com/drive/v3/files/" + first.getDriveFileID() + "?alt=media";
        // the first token asked is refused: the moment is sent with the next one
        GooglePlayServices.SignIn.refusing = 1;
        JsonObject rush = moment(app, 0, media, 1000);
        assertEquals("google_drive", rush.get("source_type").getAsString());
        assertTrue(probe(sd(rush)).contains("duration=14.0"));
        // a later info event of the clip's player keeps the retriever made on the first
        MediaMetadataRetriever retriever = first.getMediaMetadataRetriever();
        for (ShadowMediaPlayer p : players)
            if (DataSource.toDataSource(media).equals(p.getDataSource())) p.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertSame(retriever, first.getMediaMetadataRetriever());
        // a later Create lists the kept account's videos at once, and signing out brings the button back
        app.current.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.assertOpens(DiscoveryActivity.class);
        app.touch(app.current.findViewById(R.id.start_create_button));
        app.assertOpens(CreateExperienceActivity.class);
        source(app, "Drive");
        app.assertShows("Signed in as", GooglePlayServices.ACCOUNT);
        app.touch(app.viewWithText("Sign out"));
        app.assertShows("Add account");
        app.assertShows(false, GooglePlayServices.ACCOUNT);
        // backing out of the account picker, it stays closed until the button opens it again
        app.touch(app.viewWithText("Add account"));
        app.backOut();
        // After backing out, the picker is not opened again on its own.
        assertNull(shadowOf(app.current).peekNextStartedActivity());
        seed.server.stop();
        app.touch(app.viewWithText("Add account"));
        // The picker opens, though the listing after it fails.
        assertEquals(GooglePlayServices.PICKER, shadowOf(app.current).peekNextStartedActivity().getAction());
        // without the service, the listing fails and says so
        app.follow();
        assertFailed(app);
    }

    /** The source stops loading and tells that its listing failed. */
    private static void assertFailed(final AppDriver app) {
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return "Something went wrong".equals(ShadowToast.getTextOfLatestToast())
                        && app.current.findViewById(R.id.loading_media_list).getVisibility() == View.GONE;
            }
        }, 10000));
    }

    /** Opens the edit screen from the own video's card in Discover. */
    private static void editFromDiscover(final AppDriver app) {
        // Only when the driver is on another screen.
        if (!(app.current instanceof DiscoveryActivity)) app.touch(app.viewWithText("Discover"));
        app.assertOpens(DiscoveryActivity.class);
        final RecyclerView list = (RecyclerView) app.current.findViewById(R.id.content_recycler);
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                // Each check scrolls 200 px further, until the own card's edit button is on
                // screen.
                list.scrollBy(0, 200);
                View edit = app.current.findViewById(R.id.card_edit_button);
                return edit != null && edit.isShown();
            }
        }, 10000));
        app.current.findViewById(R.id.card_edit_button).performClick();
        app.assertOpens(ShareVideoActivity.class);
    }

    /** Creates the video from the moments placed, posts and publishes it; the system runs the HD service. Answers the video made. */
    private JsonObject publish(final AppDriver app, String title, boolean makePrivate) throws Exception {
        // Read before share leaves the create screen.
        final String vp = ((CreateExperienceActivity) app.current).getVideoPipeline().getId();
        // the system runs the service the screen started
        Robolectric.buildService(GenerateHDService.class, share(app, title, makePrivate)).create().startCommand(0, 1);
        final String token = new User(app.current).getToken();
        JsonObject status = completed(app, vp);
        // The HD moment has been uploaded.
        assertEquals("uploaded", status.getAsJsonArray("rushes").get(0).getAsJsonObject().getAsJsonObject("datas").getAsJsonObject("hd").get("status").getAsString());
        JsonObject video = Seed.call("GET", "experiences/" + status.get("experience_id").getAsString(), token, null).getAsJsonObject("result");
        assertEquals(title, video.get("title").getAsString());
        return video;
    }

    /** Creates the video from the moments placed, posts and publishes it; answers the HD service's start that the screen asks for. */
    private Intent share(AppDriver app, String title, boolean makePrivate) {
        previews(app);
        app.tap("Post");
        app.assertOpens(ShareVideoActivity.class);
        TextView field = (TextView) app.current.findViewById(R.id.share_title);
        field.setText(title);
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        ((TextView) app.current.findViewById(R.id.share_description)).setText("At dawn");
        ((TextView) app.current.findViewById(R.id.share_tags)).setText("#surf");
        if (makePrivate) app.touch(app.current.findViewById(R.id.share_private));
        app.tap("Publish");
        // the advice after publishing, shown once, and not while the HD cuts come from a GoPro
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.assertOpens(NotificationActivity.class);
        Intent started;
        // Skips the other services the app started until the HD one.
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(GenerateHDService.class.getName()));
        return started;
    }

    /** Waits until the backend has made the pipeline's video, and answers its status. */
    private static JsonObject completed(AppDriver app, final String vp) {
        final String token = new User(app.current).getToken();
        final JsonObject[] status = new JsonObject[1];
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                // Asks the backend for the pipeline's status on every check.
                status[0] = Seed.call("GET", "vp/" + vp + "/status", token, null).getAsJsonObject("result");
                return status[0].get("status").getAsString().equals("completed");
            }
        }, 20000));
        return status[0];
    }

    /** The backend has left this many requests unanswered, and the app sends no other at once. */
    private void assertRefused(AppDriver app, final int count) {
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() { return seed.server.unanswered.get() == count; }
        }, 20000));
        // A second of quiet shows no further request was sent at once.
        assertTrue(String.valueOf(seed.server.unanswered.get()), !app.waitFor(new AppDriver.Condition() {
            public boolean holds() { return seed.server.unanswered.get() > count; }
        }, 1000));
    }

    /** Creates the video from the moments placed and waits until a preview plays. */
    private void previews(AppDriver app) {
        app.tap("Create");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.assertShows("Swipe for the next version");
    }

    /** The first list or grid in this view. */
    private static AdapterView<?> grid(View v) {
        // Depth first: the first AdapterView found in child order is the one returned.
        if (v instanceof AdapterView) return (AdapterView<?>) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AdapterView<?> found = grid(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A player plays this video. */
    private void assertPlaying(final String url) {
        // A fresh driver, used only for its wait.
        assertTrue(url, new AppDriver().waitFor(new AppDriver.Condition() {
            public boolean holds() {
                for (ShadowMediaPlayer p : players)
                    if (p.getState() == ShadowMediaPlayer.State.STARTED && DataSource.toDataSource(url).equals(p.getDataSource())) return true;
                return false;
            }
        }, 10000));
    }

    /**
     * Places a marker this far into the grid's item (its player plays this source, whose frame at
     * the moment the retriever has) and closes the marker dialog; answers the uploaded moment.
     */
    private JsonObject moment(AppDriver app, int item, String source, int ms) throws Exception {
        int before = rushes(app, 0).size();
        place(app, item, source, ms);
        // The new moment comes after those that were there before.
        return rushes(app, before + 1).get(before).getAsJsonObject();
    }

    /** Places a marker this far into the grid's item, whose player plays this source, and closes the marker dialog. */
    private void place(AppDriver app, int item, String source, int ms) throws Exception {
        AddMarkerFragment marker = openMarker(app, item, source);
        playTo(marker, ms);
        // the frame the timeline shows for the moment
        ShadowMediaMetadataRetriever.addFrame(source, ms * 1000L, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        marker.getView().findViewById(R.id.button_place_marker).performClick();
        // Lets the upload of the moment start before the dialog closes.
        AppDriver.idle(600);
        marker.getView().findViewById(R.id.select_another_footage_button).performClick();
        AppDriver.idle(100);
    }

    /** A server on this port that answers no request, as a host out of reach; counts those asking for path. */
    private static ServerSocket dropping(int port, final String path, final AtomicInteger count) throws Exception {
        // Loopback only, on the given port, with a backlog of 50.
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try (Socket s = server.accept()) {
                        // the request (a GET) is read, then the connection closed with no answer
                        s.setSoTimeout(1000);
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                        String line = in.readLine(), header;
                        while ((header = in.readLine()) != null && !header.isEmpty()) ;
                        // Only requests whose first line names the path are counted.
                        if (line != null && line.contains(path)) count.incrementAndGet();
                    } catch (Exception closedOrSilent) {
                    }
                }
            }
        }).start();
        return server;
    }

    /** Once a first try is made, no other comes for the next 2 s (a failed step waits before it is tried again). */
    private static void assertSteady(AppDriver app, final AtomicInteger tries) throws Exception {
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() { return tries.get() > 0; }
        }, 20000));
        // a try may take two connections
        Thread.sleep(500);
        final int made = tries.get();
        // Waits up to 2 s for a change; the count is checked just after.
        app.waitFor(new AppDriver.Condition() {
            public boolean holds() { return tries.get() != made; }
        }, 2000);
        assertEquals(made, tries.get());
    }

    /** Taps the grid's item (the gallery's video is 1, below its date); the first time, the tips come first. */
    private AddMarkerFragment openMarker(AppDriver app, int item, String source) throws Exception {
        final RecyclerView grid = (RecyclerView) app.current.findViewById(R.id.recycler_select_grid);
        // The grid must show the item before it can be tapped.
        final int count = item + 1;
        app.waitFor(new AppDriver.Condition() {
            public boolean holds() { return grid.getChildCount() >= count; }
        }, 10000);
        app.touch(grid.getChildAt(item).findViewById(R.id.gridFootage));
        // The tips show over the grid the first time only.
        if (app.current.findViewById(R.id.tuto_place_button).getVisibility() == View.VISIBLE)
            app.tap(app.current.getString(R.string.zalmetor_understood));
        AddMarkerFragment marker = dialog(app);
        prepare(marker, source);
        return marker;
    }

    /** Selects the timeline's first moment and opens its marker dialog with Move Marker. */
    private static AddMarkerFragment moveMarker(AppDriver app) {
        ((RecyclerView) app.current.findViewById(R.id.selected_footage_recycler)).getChildAt(0).performClick();
        AppDriver.idle(100);
        app.touch(app.viewWithText("Move Marker"));
        return dialog(app);
    }

    private static AddMarkerFragment dialog(AppDriver app) {
        // The marker dialog is shown under the tag "Add".
        AddMarkerFragment marker = (AddMarkerFragment) ((CreateExperienceActivity) app.current).getSupportFragmentManager().findFragmentByTag("Add");
        // a phone's dialog theme makes the dialog wide; Robolectric sizes it to nothing
        marker.getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        AppDriver.idle(100);
        return marker;
    }

    /** The player has the source ready and draws its first frame; answers the player. */
    private static MediaPlayer prepare(AddMarkerFragment marker, String source) throws Exception {
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(source);
        player.prepare();
        // Robolectric's VideoView prepares nothing, so its listener is called with a player made
        // here.
        shadowOf((VideoView) marker.getView().findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(player);
        // The first frame is drawn.
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        AppDriver.idle(100);
        return player;
    }

    /** A finger goes down on (or up from) the bar three quarters across it. */
    private static void finger(View bar, int action) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() * 0.75f, bar.getHeight() / 2f, 0));
    }

    /** The marker dialogs' threads that follow their players. */
    private static int seekThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getClass().getName().equals(AddMarkerFragment.class.getName() + "$SeekThread")) n++;
        return n;
    }

    /** The clip has played this far (Robolectric's VideoView does not play by itself). */
    private static void playTo(AddMarkerFragment marker, int ms) {
        ((VideoView) marker.getView().findViewById(R.id.videoView)).seekTo(ms);
        AppDriver.idle(100);
    }

    /** Waits until the pipeline has this many moments uploaded, and answers them. */
    private JsonArray rushes(AppDriver app, final int count) throws Exception {
        final CreateExperienceActivity create = (CreateExperienceActivity) app.current;
        final JsonArray[] rushes = new JsonArray[1];
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                // Asks the backend for the pipeline's moments on every check.
                rushes[0] = Seed.call("GET", "vp/" + create.getVideoPipeline().getId() + "/status", new User(create).getToken(), null)
                        .getAsJsonObject("result").getAsJsonArray("rushes");
                return rushes[0].size() >= count;
            }
        }, 20000));
        return rushes[0];
    }

    /** Picks this footage source in the list of sources. */
    private static void pick(AppDriver app, String name) {
        app.touch(app.current.findViewById(R.id.select_footage_type_spinner));
        AppDriver.idle(100);
        app.touch(app.viewWithText(name));
        AppDriver.idle(500);
    }

    /** Picks this footage source, taps these buttons, and waits until the grid shows two items with their thumbnails. */
    private static RecyclerView source(final AppDriver app, String name, String... buttons) {
        pick(app, name);
        for (String button : buttons) {
            app.assertShows(button);
            app.touch(app.viewWithText(button));
        }
        final RecyclerView grid = (RecyclerView) app.current.findViewById(R.id.recycler_select_grid);
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                app.follow();
                AppDriver.idle(20);
                // Every shown item must have its thumbnail.
                for (int i = 0; i < grid.getChildCount(); i++)
                    if (((ImageView) grid.getChildAt(i).findViewById(R.id.gridFootage)).getDrawable() == null) return false;
                // The date header and one video, or the two files of a cloud account.
                return grid.getChildCount() == 2;
            }
        }, 30000));
        return grid;
    }

    /** The URL of the moment's upload. */
    private static String sd(JsonObject rush) {
        return rush.getAsJsonObject("datas").getAsJsonObject("sd").get("url").getAsString();
    }

    /** ffprobe's sizes and duration of the video at this URL. */
    private String probe(String url) throws Exception {
        File got = tmp.newFile();
        Files.write(got.toPath(), new URL(url).openStream().readAllBytes());
        // Prints the width and height of each stream and the file's duration.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=width,height", got.getPath()).start();
        return new String(probe.getInputStream().readAllBytes());
    }

    /** A 14 s tiny clip of this size, longer than 12 s so a moment is cut out of it. */
    private File film(String name, String size) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // 10 frames a second with a key frame every 10 frames, which is one a second; exit code 0
        // means the file was made.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=10", "-t", "14",
                "-g", "10", "-pix_fmt", "yuv420p", f.getPath()).start().waitFor());
        // Robolectric's retriever reads no file, so it is told the duration: 14000 ms.
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "14000");
        return f;
    }

    private AppDriver create(String name) {
        AppDriver app = AppDriver.signedUp(name);
        app.touch(app.current.findViewById(R.id.start_create_button));
        app.assertOpens(CreateExperienceActivity.class);
        return app;
    }

    /** MediaStore's videos: the clip, taken now. */
    public static class Gallery extends ContentProvider {
        static String path;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns the gallery source reads.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN});
            // Only video queries get the row, so any other query finds nothing.
            if (uri.toString().contains("video")) c.addRow(new Object[]{1, path, System.currentTimeMillis()});
            return c;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
