package com.zalmetor.zalmetor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.AccessToken;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in jobs, from the launcher against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Gives each test its backend through seed.server; the Facebook profile test stops it so that
     * later requests fail.
     */
    @Rule
    public final Seed seed = new Seed();

    @Before
    public void account() {
        // Made through the store directly, not through the app, so every test starts with this
        // email taken and its password known as secret1.
        seed.server.store().signUp(StartApp.login("ann@example.com", "secret1"));
    }

    /**
     * Each call launches the splash screen afresh; follow() moves the driver onto the activity the
     * tap started, so the returned driver's current is the chosen screen.
     */
    private AppDriver open(String way) {
        AppDriver app = new AppDriver().launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        app.tap(way);
        app.follow();
        return app;
    }

    /**
     * The preferences file the app writes on sign-in; a key it never wrote reads as null here,
     * which the refused cases assert for the token.
     */
    private static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("USER-PREFS", 0);
    }

    /** Taps, then waits for the backend's answer: the next screen, or a message on this one. */
    private void tapAndWait(final AppDriver app, String text, final String message) {
        app.tap(text);
        // The assertion fails if neither outcome comes within 10000 ms; with message null, only a
        // change of screen ends the wait, which is how the success paths call it.
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                AppDriver.idle(50); // time passes, as on a device: a message queued behind an older one gets its turn
                // && binds tighter than ||, so the message is looked up only when one was passed,
                // and only once follow() has reported no new screen.
                return app.follow() || message != null && app.viewWithText(message) != null;
            }
        }, 10000));
    }

    @Test
    public void createAccountLandsOnDiscoverSignedIn() {
        AppDriver app = open("Create an account");
        app.type("Full name", "Bob Lee");
        app.type("Email", "bob@example.com");
        app.type("Password", "secret3");
        tapAndWait(app, "Sign up", null);
        assertEquals(DiscoveryActivity.class, app.current.getClass());
        assertEquals("Bob Lee", saved().getString("fullname", null));
        assertNotNull(saved().getString("token", null));
    }

    @Test
    public void emptyOrRefusedSignUpIsToldAndNothingSaved() {
        AppDriver app = open("Create an account");
        tapAndWait(app, "Sign up", "Please fill in every field");
        AppDriver.idle(3000); // the message's time runs out, as on a device

        // This email is the one account() signed up, so the backend refuses it even though every
        // field is filled this time.
        app.type("Full name", "Ann Again");
        app.type("Email", "ann@example.com");
        app.type("Password", "other");
        tapAndWait(app, "Sign up", "This email is already used");
        assertEquals(SignUpActivity.class, app.current.getClass());
        assertNull(saved().getString("token", null));
    }

    @Test
    public void signInByEmailAfterAWrongPassword() {
        AppDriver app = open("I already have an account");
        app.type("Email", "ann@example.com");
        app.type("Password", "wrong");
        tapAndWait(app, "Sign in", "Wrong email/password");
        assertEquals(SignInActivity.class, app.current.getClass());
        assertNull(saved().getString("token", null));

        // Only the password is typed again; the email from the failed attempt is reused.
        app.type("Password", "secret1");
        tapAndWait(app, "Sign in", null);
        assertEquals(DiscoveryActivity.class, app.current.getClass());
        assertNotNull(saved().getString("token", null));
    }

    @Test
    public void recoveredPasswordSignsInThenMustBeChanged() {
        AppDriver app = open("I already have an account");
        app.tap("Forgot your password?");
        app.follow();
        app.type("Email", "ann@example.com");
        tapAndWait(app, "Send", null);
        assertEquals("Check your email for a temporary password.", ShadowToast.getTextOfLatestToast());
        assertEquals(SignInActivity.class, app.current.getClass());

        app.type("Email", "ann@example.com");
        // The temporary password is read from the store's mailbox map, keyed by email, as the user
        // would read it in the mail.
        app.type("Password", seed.server.store().mailbox.get("ann@example.com"));
        tapAndWait(app, "Sign in", null);
        // A temporary password signs the user in only as far as ForgotPasswordActivity, where a
        // new one must be set before the feed opens.
        assertEquals(ForgotPasswordActivity.class, app.current.getClass());
        app.type("New password", "secret2");
        tapAndWait(app, "Let me in", null);
        assertEquals(FeedActivity.class, app.current.getClass());
        seed.server.store().signIn(StartApp.login("ann@example.com", "secret2")); // fails unless kept
    }

    @Test
    public void facebookLoginLandsOnDiscover() {
        AppDriver app = open("I already have an account");
        tapAndWait(app, "Continue with Facebook", null);
        assertEquals(DiscoveryActivity.class, app.current.getClass());
        // The token the Facebook SDK holds after the login is the same one the app saved as
        // fbToken.
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), saved().getString("fbToken", null));
        assertEquals("Facebook user", saved().getString("fullname", null));
    }

    @Test
    public void facebookLoginWhoseProfileCannotBeReadIsTold() throws Exception {
        AppDriver app = open("I already have an account");
        AccessToken.setCurrentAccessToken(null); // signed out of Facebook, whatever test ran before
        AppDriver.idle(100);
        app.tap("Continue with Facebook");
        // The tap only starts the Facebook login activity; its result is delivered by hand below,
        // built by LoginAnswer from that started intent.
        Intent login = shadowOf(app.current).getNextStartedActivity();
        Intent answer = com.facebook.login.LoginAnswer.to(login);
        seed.server.stop(); // the profile request after the login fails
        // The result comes after the server is stopped, so the login itself succeeds and only the
        // profile request that follows it fails.
        shadowOf(app.current).receiveResult(login, Activity.RESULT_OK, answer);
        // Waits on the toast rather than on a new screen, because the app stays on sign-in, as the
        // next assertion checks.
        assertTrue(app.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return "Something went wrong".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000));
        assertEquals(SignInActivity.class, app.current.getClass());
    }

    @Test
    public void twitterLoginLandsOnDiscover() {
        AppDriver app = open("I already have an account");
        tapAndWait(app, "Log in with Twitter", null);
        assertEquals(DiscoveryActivity.class, app.current.getClass());
        assertEquals("Twitter user", saved().getString("fullname", null));
    }

    @Test
    public void termsScreenShowsTheTerms() {
        AppDriver app = open("Terms of use");
        // The expected text comes from the app's own string resource, so this check still holds if
        // the terms' wording changes.
        assertNotNull(app.viewWithText(app.current.getString(R.string.tos_text)));
    }
}
