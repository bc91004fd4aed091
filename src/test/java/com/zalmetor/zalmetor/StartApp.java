package com.zalmetor.zalmetor;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/**
 * The README's start command: opens the app from its launcher against the backend and GoPro
 * stand-ins, then does the steps given in -Dtaps (separated by "|"): "text" taps, as a finger does,
 * the view showing that text (or described by it), in the window on top, a control before a plain
 * label; "hint=value" types into the field showing that hint. It prints what each screen and its
 * dialogs show once their frames have run, and each toast, and saves a PNG of the last screen as
 * target/screen.png. -Daccount=email:password makes an account first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        backend.BackendServer server = backend.BackendServer.start();
        gopro.GoproCamera camera = gopro.GoproCamera.start();
        try {
            String account = System.getProperty("account", "");
            // The email runs up to the first colon; the password is the rest and may contain
            // colons itself.
            if (account.contains(":"))
                server.store().signUp(login(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1)));
            AppDriver app = new AppDriver().launch(SplashScreenActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            steps(app, System.getProperty("taps", ""));
            app.savePng(System.getProperty("screen"));
        } finally {
            camera.stop();
            server.stop();
        }
    }

    /** Shows the screen, then does each step and shows what follows. */
    static void steps(AppDriver app, String taps) {
        // Counting from now, a toast shown during launch is not printed.
        show(app, ShadowToast.shownToastCount());
        for (String tap : taps.split("\\|")) {
            // An empty step, from an unset -Dtaps or a doubled "|", is skipped.
            if (tap.isEmpty())
                continue;
            // Any step with "=" types, so tap text cannot contain "="; the value starts after the
            // first "=" and may hold more.
            if (tap.contains("=")) {
                System.out.println("> type " + tap);
                app.type(tap.substring(0, tap.indexOf('=')), tap.substring(tap.indexOf('=') + 1));
                continue;
            }
            System.out.println("> tap \"" + tap + "\"");
            // Counted before the tap, so show prints only a toast this step caused.
            int toasts = ShadowToast.shownToastCount();
            View v = app.viewWithText(tap, true);
            if (v == null)
                throw new AssertionError("no view shows \"" + tap + "\" on " + app.current.getClass().getSimpleName());
            app.touch(v);
            // the user looks at the screen a moment (a list's item, say, answers once its pressed state has shown)
            AppDriver.idle(500);
            // a new screen gets a moment more to load what it shows
            if (app.waitForNext(10000))
                app.waitForNext(3000);
            show(app, toasts);
        }
    }

    /**
     * Runs the screen's pending frames as a phone's display does, one each 15 ms of the clock and
     * of real time, for 600 ms: what arrived while the step waited is laid out and drawn, and what
     * that starts (a thumbnail's load) lands.
     */
    private static void display() {
        // 600 / 15 = 40 frames. Both clocks move, because work on real threads (a thumbnail's
        // load) finishes only in real time.
        for (int ms = 0; ms < 600; ms += 15) {
            AppDriver.idle(15);
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                // Stops early when the thread is interrupted.
                return;
            }
        }
    }

    /** The body of a sign-up or sign-in by email. */
    static JsonObject login(String email, String password) {
        JsonObject login = new JsonObject();
        login.addProperty("email", email);
        login.addProperty("password", password);
        JsonObject body = new JsonObject();
        // The backend reads the fields nested as {"connect_login":{"email":...,"password":...}}.
        body.add("connect_login", login);
        return body;
    }

    /** Prints the texts of the screen and of the windows above it, and a toast shown since there were this many. */
    private static void show(AppDriver app, int toasts) {
        display();
        System.out.println("== " + app.current.getClass().getSimpleName());
        List<View> windows = app.windows();
        Collections.reverse(windows);
        for (View window : windows)
            for (String text : AppDriver.visibleTexts(window))
                System.out.println("  " + text);
        // Only the latest toast is printed, even if the step showed several.
        if (ShadowToast.shownToastCount() > toasts)
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    }
}
