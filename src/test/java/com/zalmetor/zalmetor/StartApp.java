package com.zalmetor.zalmetor;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: opens the app from its launcher against the backend stand-in, then
 * does the steps given in -Dtaps (separated by "|"): "text" taps the view showing that text,
 * "hint=value" types into the field showing that hint. It prints what each screen shows and saves
 * a PNG of the last one as target/screen.png. -Daccount=email:password makes an account first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        backend.BackendServer server = backend.BackendServer.start();
        try {
            String account = System.getProperty("account", "");
            if (account.contains(":"))
                server.store().signUp(login(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1)));
            AppDriver app = new AppDriver().launch(SplashScreenActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            show(app);
            String taps = System.getProperty("taps", "");
            for (String tap : taps.split("\\|")) {
                if (tap.isEmpty())
                    continue;
                if (tap.contains("=")) {
                    System.out.println("> type " + tap);
                    app.type(tap.substring(0, tap.indexOf('=')), tap.substring(tap.indexOf('=') + 1));
                    continue;
                }
                System.out.println("> tap \"" + tap + "\"");
                app.tap(tap);
                app.waitForNext(10000);
                show(app);
            }
            app.savePng(System.getProperty("screen"));
        } finally {
            server.stop();
        }
    }

    /** The body of a sign-up or sign-in by email. */
    static JsonObject login(String email, String password) {
        JsonObject login = new JsonObject();
        login.addProperty("email", email);
        login.addProperty("password", password);
        JsonObject body = new JsonObject();
        body.add("connect_login", login);
        return body;
    }

    private static void show(AppDriver app) {
        System.out.println("== " + app.current.getClass().getSimpleName());
        for (String text : AppDriver.visibleTexts(app.current.getWindow().getDecorView()))
            System.out.println("  " + text);
    }
}
