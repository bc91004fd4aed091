/*
 * Shows the first onboarding screen, which has three entry points: a terms-of-service link, a
 * create-account button and an existing-account button. Each tap records a screen view with the
 * application's Analytics tracker and then starts the matching activity. The terms tap is also
 * sent to Mixpanel. Only the sign-up transition gets a custom slide animation.
 */
package com.zalmetor.zalmetor;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class OnBoardingConnexion extends AppCompatActivity {

    private Button createAnAccount;
    private Button alreadyHaveAnAccount;
    private TextView tos;
    private Tracker mTracker;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding_connexion);

        createAnAccount = (Button) findViewById(R.id.buttonCreateAccount);
        alreadyHaveAnAccount = (Button) findViewById(R.id.buttonAlreadyHaveAccount);
        tos = (TextView) findViewById(R.id.tos);

        // createFromAsset throws if the font file is missing from assets. The medium face goes on
        // both buttons and the light face goes on the terms link.
        Typeface latoMedium = Typeface.createFromAsset(getAssets(), "fonts/Lato-Medium.ttf");
        Typeface latoLight = Typeface.createFromAsset(getAssets(), "fonts/Lato-Light.ttf");

        tos.setTypeface(latoLight);

        String projectToken = getString(R.string.mix_panel_token);
        // Declared final so the terms click listener can capture it. The project token comes from
        // string resources.
        final MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, projectToken);
        // The cast requires the application class to be CustomApplication. All three listeners
        // share this tracker.
        mTracker = ((CustomApplication)getApplication()).getDefaultTracker();

        tos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mixpanel.track("screen_login_tos");
                // The screen name is set on the tracker before the hit is built, so the screen
                // view that follows carries it. The name then stays on the tracker for later hits.
                mTracker.setScreenName("screen_login_tos");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                Intent i = new Intent(OnBoardingConnexion.this, TosActivity.class);
                startActivity(i);
            }
        });

        createAnAccount.setTypeface(latoMedium);
        createAnAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTracker.setScreenName("screen_login_new");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                Intent intent = new Intent(OnBoardingConnexion.this, SignUpActivity.class);
                startActivity(intent);
                // This is called right after startActivity so the left-slide animations replace
                // the default transition for this launch only.
                overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
            }
        });

        alreadyHaveAnAccount.setTypeface(latoMedium);
        alreadyHaveAnAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTracker.setScreenName("screen_login_existing");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                Intent intent = new Intent(OnBoardingConnexion.this, SignInActivity.class);
                startActivity(intent);
            }
        });

    }

}
