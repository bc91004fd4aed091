package com.zalmetor.zalmetor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher: a signed-in user goes to Discover, everyone else to the onboarding screen.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        // A user saved at sign-in or sign-up has an id. Without one, onboarding opens.
        if (new User(this).get_id() != null)
            intent = new Intent(this, DiscoveryActivity.class);
        else
            intent = new Intent(this, OnBoardingConnexion.class);
        startActivity(intent);
        // Finished so back from the next screen does not return here.
        finish();
    }
}
