/*
 * Stand-in for Twitter Kit's TwitterLoginButton. The Twitter login service is not rebuilt: a click
 * completes at once with the active session of TwitterCore, or with a new local session (fresh
 * token and secret) that becomes the active one.
 */
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

public class TwitterLoginButton extends Button {

    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText().length() == 0) {
            setText("Log in with Twitter");
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    private void logIn() {
        SessionManager<TwitterSession> sessions = TwitterCore.getInstance().getSessionManager();
        TwitterSession session = sessions.getActiveSession();
        if (session == null) {
            TwitterAuthToken token = new TwitterAuthToken(UUID.randomUUID().toString().replace("-", ""),
                    UUID.randomUUID().toString().replace("-", ""));
            // The user id is the clock time, not a Twitter account id.
            session = new TwitterSession(token, System.currentTimeMillis(), "Twitter user");
            sessions.setActiveSession(session);
        }
        if (callback != null) {
            callback.success(new Result<TwitterSession>(session));
        }
    }

    /**
     * No login screen is started, so there is no result to take.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
