package com.zalmetor.zalmetor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.ion.Ion;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user would: starts an activity, follows the activities it starts, taps views
 * and waits for the backend's answers.
 */
public class AppDriver {
    /**
     * current is the activity on top. below holds the covered activities with the latest last, and
     * they come back in reverse order as the ones above them finish.
     */
    public Activity current;
    private final List<Activity> below = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new IdentityHashMap<>();

    /** Opens the app from its launcher and signs up through its own screens, up to Discover. */
    public static AppDriver signedUp(String name) {
        AppDriver app = new AppDriver().launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        app.tap("Create an account");
        // The tap starts the sign-up screen, and follow moves onto it.
        app.follow();
        app.type("Full name", name);
        app.type("Email", name.replace(" ", "") + "@example.com");
        app.type("Password", "secret1");
        app.tap("Sign up");
        app.assertOpens(DiscoveryActivity.class);
        return app;
    }

    /** Opens the app from its launcher and signs in, up to Discover, with the account that signing up under this name made. */
    public static AppDriver signedIn(String name) {
        AppDriver app = new AppDriver().launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        app.tap("I already have an account");
        app.follow();
        app.type("Email", name.replace(" ", "") + "@example.com");
        app.type("Password", "secret1");
        app.tap("Sign in");
        app.assertOpens(DiscoveryActivity.class);
        return app;
    }

    public AppDriver launch(Class<? extends Activity> cls, Intent intent) {
        // setup runs the activity through create, start and resume before follow checks what it
        // started.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        current = c.get();
        controllers.put(current, c);
        follow();
        return this;
    }

    /**
     * Moves on to the activity most recently started, if any (the one it covers is paused), or back
     * to the one below when the current one finishes (it resumes). Outside apps and the system are
     * answered as they would answer: Facebook's login activity, Google's account picker, the
     * Dropbox site, and the system's permission request, which the user allows.
     */
    @SuppressWarnings("unchecked")
    public boolean follow() {
        boolean moved = false;
        Intent next;
        // Each started intent is taken only once. Outside apps are answered on the spot and the
        // loop goes on with the same current activity.
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            try {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    // the user allows them
                    String[] asked = next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    // Granting the permissions on the shadow application makes later permission
                    // checks pass too, not just this one result.
                    shadowOf(current.getApplication()).grantPermissions(asked);
                    // The results array is all zeros, which is PERMISSION_GRANTED, with one entry
                    // per name asked for.
                    covered(next, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]));
                    continue;
                }
                if (GooglePlayServices.PICKER.equals(next.getAction())) {
                    covered(next, GooglePlayServices.picked(current));
                    continue;
                }
                if (next.getData() != null && next.getData().toString().startsWith(DropboxSite.CONNECT)) {
                    // The Dropbox site comes back through a new intent to the current activity,
                    // not through an activity result.
                    controllers.get(current).newIntent(DropboxSite.answer(next.getData()));
                    continue;
                }
                if (next.getComponent().getClassName().equals("com.facebook.FacebookActivity")) {
                    covered(next, com.facebook.login.LoginAnswer.to(next));
                    continue;
                }
                // Any other intent must name a component class that can be loaded here, and
                // anything else fails as "cannot follow".
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                // The covered screen is paused unless it is already finishing.
                if (controllers.containsKey(current) && !current.isFinishing()) controllers.get(current).pause();
                // It goes on the stack even when it is finishing; the loop below passes over
                // finishing ones.
                below.add(current);
                ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup();
                current = c.get();
                controllers.put(current, c);
                moved = true;
            } catch (Exception e) {
                throw new AssertionError("cannot follow " + next, e);
            }
        }
        // Finishing activities are popped until a running one is on top, but the bottom one stays
        // current even if it is finishing.
        while (current.isFinishing() && !below.isEmpty()) {
            current = below.remove(below.size() - 1);
            // Only a screen that is still running gets resumed.
            if (controllers.containsKey(current) && !current.isFinishing()) controllers.get(current).resume();
            moved = true;
        }
        return moved;
    }

    /** The system recreates the current screen (a rotation, or a restore after the process was killed). */
    public void recreate() {
        // recreate gives a new instance, so the controller is filed again under it.
        ActivityController<? extends Activity> c = controllers.remove(current);
        current = c.recreate().get();
        controllers.put(current, c);
    }

    /** The system or another app covers the current screen (it pauses) and answers; then the screen resumes. */
    private void covered(Intent request, Intent result) {
        covered(request, Activity.RESULT_OK, result);
    }

    /**
     * When the current activity has no controller, the result is delivered without a pause and
     * resume.
     */
    private void covered(Intent request, int code, Intent result) {
        ActivityController<? extends Activity> c = controllers.get(current);
        if (c != null) c.pause();
        shadowOf(current).receiveResult(request, code, result);
        if (c != null) c.resume();
    }

    /** The user backs out of the app or system screen that the current screen started last, such as a picker. */
    public void backOut() {
        // This takes the started intent that follow has not already consumed.
        Intent request = shadowOf(current).getNextStartedActivity();
        assertTrue("no screen started on " + current.getClass().getSimpleName(), request != null);
        covered(request, Activity.RESULT_CANCELED, null);
    }

    /** Lets background work and the main looper run until the condition holds or time runs out. */
    public boolean waitFor(Condition condition, long millis) {
        // The wait uses wall-clock time because background threads run in real time, while the
        // main looper only runs when idled here.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The main looper runs first, so a condition already met by posted work ends the wait
            // without sleeping.
            ShadowLooper.idleMainLooper();
            if (condition.holds())
                return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
            wakeIon();
        }
        // One last run after time is up lets work that arrived during the final sleep still count.
        ShadowLooper.idleMainLooper();
        return condition.holds();
    }

    /**
     * Ion's network thread (AndroidAsync 2.2.1) can miss the wake-up of a request posted while it
     * goes back to its selector (selectNow clears it), and the request then waits for the next
     * socket event or timeout, tens of seconds at times. On a phone other traffic wakes it soon;
     * while a test waits, a task posted every 50 ms does.
     */
    private static void wakeIon() {
        AsyncServer server = Ion.getDefault(RuntimeEnvironment.getApplication()).getServer();
        // Nothing is posted to a server that has stopped.
        if (server.isRunning())
            server.post(NOTHING);
    }

    /**
     * The task does nothing; posting it is what wakes the network thread.
     */
    private static final Runnable NOTHING = new Runnable() {
        public void run() {
        }
    };

    /** Waits until the current activity starts another one, and moves to it. */
    public boolean waitForNext(long millis) {
        return waitFor(new Condition() {
            public boolean holds() {
                // follow returns true once it has moved to another activity, and that ends the
                // wait.
                return follow();
            }
        }, millis);
    }

    /** Waits until this screen is on top and shows every text. */
    public void assertOpens(final Class<?> screen, final String... texts) {
        assertTrue(screen.getSimpleName() + " " + String.join(", ", texts) + " not shown, on " + current.getClass().getSimpleName(), waitFor(new Condition() {
            public boolean holds() {
                // Calling follow inside the wait lets a screen started by a background answer
                // become current.
                follow();
                for (String t : texts) if (viewWithText(t) == null) return false;
                return current.getClass() == screen;
            }
        }, 10000));
    }

    /** Waits until each text is shown. */
    public void assertShows(String... texts) {
        assertShows(true, texts);
    }

    /** Waits until each text is shown (or until none is). */
    public void assertShows(final boolean shown, String... texts) {
        for (final String text : texts)
            assertTrue(text + (shown ? " not in " : " in ") + visibleTexts(current.getWindow().getDecorView()), waitFor(new Condition() {
                public boolean holds() {
                    return (viewWithText(text) != null) == shown;
                }
            }, 10000));
    }

    /** A finger's tap on the middle of the view. */
    public void touch(View v) {
        touch(v, 0.5f);
    }

    /** A finger's tap on the view, this far across it (0 to 1) and halfway down. */
    public void touch(View v, float across) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The point is in window coordinates: a view at x 10 and 200 wide, tapped at 0.25, gets x
        // = 10 + 50 = 60.
        float x = at[0] + v.getWidth() * across, y = at[1] + v.getHeight() / 2f;
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as a finger does through the input pipeline
        long now = SystemClock.uptimeMillis();
        View root = v.getRootView();
        // Down and up at the same point 50 ms apart count as a tap rather than a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // This runs the click posted on the up event, along with 100 ms of work after it.
        idle(100);
    }

    /** Pull to refresh: Robolectric draws no frames, so the spinner never hands over to the app's listener; the test does. */
    public void pull(int id) throws Exception {
        // mListener is a private field of SwipeRefreshLayout, read by reflection, so a rename of
        // that field breaks this.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(current.findViewById(id))).onRefresh();
    }

    /** Robolectric's MediaPlayer does not decode: every clip lasts 2 s; each player made goes into players. */
    public static void twoSecondClips(final List<ShadowMediaPlayer> players) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Each clip lasts 2000 ms and prepares with no delay.
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                // Players are added in the order they were created.
                players.add(shadow);
            }
        });
    }

    /** Runs the main looper's work due in the next ms milliseconds of its clock. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The view that shows this text (or is described by it), in the window on top first. */
    public View viewWithText(String text) {
        return viewWithText(text, false);
    }

    /**
     * The view that shows this text (or is described by it), in the window on top first; with
     * control, a control there (a view clickable itself or inside a clickable parent, such as a
     * bottom bar's tab) comes before a plain label, as the user means the one that answers a tap.
     */
    public View viewWithText(String text, boolean control) {
        // Windows are searched top first. With control, each window is searched for a control
        // before a plain label.
        for (View window : windows()) {
            View found = find(window, text, false, control);
            if (found == null && control) found = find(window, text, false, false);
            if (found != null) return found;
        }
        return null;
    }

    /** The current screen's window and the dialogs and popups above it, the top one first. */
    public List<View> windows() {
        // mViews is WindowManagerGlobal's list of root views, in the order the windows were added.
        List<View> roots = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
        View screen = current.getWindow().getDecorView();
        List<View> shown = new ArrayList<>();
        Object token = ((WindowManager.LayoutParams) screen.getLayoutParams()).token;
        // Only windows added since the current screen are taken. indexOf gives -1 when the screen
        // is not listed, and max then takes the whole list.
        for (View root : roots.subList(Math.max(0, roots.indexOf(screen)), roots.size())) {
            // its dialogs, and popups over it; not another screen (a finished one stays until it is destroyed)
            Object owner = ((WindowManager.LayoutParams) root.getLayoutParams()).token;
            // Adding at index 0 puts the newest window first.
            if (root.isShown() && (owner == token || owner == screen.getWindowToken())) shown.add(0, root);
        }
        // The screen's own window is always returned, last, even when it is hidden or not listed.
        if (!shown.contains(screen)) shown.add(screen);
        return shown;
    }

    /** Taps the view that shows this text, a clickable one first (a title may show the button's text). */
    public void tap(String text) {
        // Only the current screen's own window is searched for a clickable TextView; dialogs are
        // reached through viewWithText.
        View v = find(current.getWindow().getDecorView(), text, true, false);
        if (v == null)
            v = viewWithText(text);
        if (v == null)
            throw new AssertionError("no view shows \"" + text + "\" on " + current.getClass().getSimpleName());
        // performClick bypasses touch handling, and the main looper then runs whatever the click
        // posted.
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the field that shows this hint, or had it before it was filled. */
    public void type(String hint, String value) {
        // Fields are matched by hint, and a filled EditText still matches its hint, so a field can
        // be typed into again.
        View v = viewWithText(hint);
        if (v == null)
            throw new AssertionError("no field shows \"" + hint + "\" on " + current.getClass().getSimpleName());
        ((TextView) v).setText(value);
    }

    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    public void savePng(String path) throws Exception {
        View root = current.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws when either
        // side is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(path);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** With clickable, only a TextView clickable itself; with control, only a view clickable itself or inside a clickable parent. */
    private static View find(View v, String text, boolean clickable, boolean control) {
        // Subtrees that are hidden or gone are never searched.
        if (v.getVisibility() != View.VISIBLE)
            return null;
        // Inside a clickable view control is cleared for the whole subtree, so its labels count as
        // part of that control.
        control &= !v.isClickable(); // this view and those inside it are a control's
        // A TextView matches by its text, or by its hint when it is empty or is an EditText.
        if (!control && v instanceof TextView && (!clickable || v.isClickable()) && (text.equals(((TextView) v).getText().toString())
                || (((TextView) v).getText().length() == 0 || v instanceof EditText) && ((TextView) v).getHint() != null
                && text.equals(((TextView) v).getHint().toString())))
            return v;
        // A view that is not a TextView matches by content description, but never in a clickable
        // or control search.
        if (!control && !clickable && !(v instanceof TextView) && v.getContentDescription() != null && text.equals(v.getContentDescription().toString()))
            return v;
        // The search is depth first with children in order, and the first match wins.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, clickable, control);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence h = ((TextView) v).getHint();
            // An empty field is listed by its hint in brackets, such as "[Email]", so failure
            // messages show which fields are still empty.
            if (t != null && t.length() > 0)
                out.add(t.toString());
            else if (h != null && h.length() > 0)
                out.add("[" + h + "]");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    public interface Condition {
        boolean holds();
    }
}
