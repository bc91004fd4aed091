/*
 * Checks where the splash launcher lands, depending on whether a user is saved, and that the start
 * command's taps reach the control under a text.
 */
package com.zalmetor.zalmetor;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final Seed seed = new Seed();

    /**
     * Each call launches a new splash screen, so the first test reopens the app before trying each
     * onboarding button.
     */
    private AppDriver open() {
        return new AppDriver().launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void signedOutUserLandsOnOnboardingWhoseButtonsOpenSignInAndSignUp() {
        AppDriver app = open();
        assertEquals(OnBoardingConnexion.class, app.current.getClass());

        app.tap("I already have an account");
        app.follow();
        assertEquals(SignInActivity.class, app.current.getClass());

        app = open();
        app.tap("Create an account");
        app.follow();
        assertEquals(SignUpActivity.class, app.current.getClass());

        app = open();
        app.tap("Terms of use");
        app.follow();
        assertEquals(TosActivity.class, app.current.getClass());
    }

    @Test
    public void signedInUserLandsOnDiscover() {
        // A user saved before launch is what sends the splash screen to Discover instead of
        // onboarding.
        new User("u1", "Ann", "token").saveAsPersonnalUser(RuntimeEnvironment.getApplication());
        assertEquals(DiscoveryActivity.class, open().current.getClass());
    }

    @Test
    public void theStartCommandsTapReachesTheControlUnderItsTextAsAFingerDoes() {
        // The steps sign Ann up through the form, which lands on Discover, whose bottom bar holds
        // the Me tab.
        AppDriver app = open();
        // the bottom bar's tab listens, not the label that shows "Me"
        StartApp.steps(app, "Create an account|Full name=Ann Lee|Email=ann@example.com|Password=secret1|Sign up|Me");
        assertEquals(ProfileActivity.class, app.current.getClass());
    }
}
