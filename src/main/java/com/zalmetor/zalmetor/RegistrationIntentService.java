/*
 * onHandleIntent runs on the IntentService worker thread, where the blocking token request is
 * allowed; on IOException nothing is saved and any earlier token stays in prefs.
 */
package com.zalmetor.zalmetor;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Registers this device for push messages and keeps the token in prefs "GCM-PREFS" under "token".
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // The token is requested for the sender id held in resources, with the GCM scope.
            String token = instanceID.getToken(getString(R.string.gcm_sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.d(TAG, "GCM Registration Token: " + token);
            // apply writes to disk asynchronously.
            getSharedPreferences("GCM-PREFS", MODE_PRIVATE).edit().putString("token", token).apply();
        } catch (IOException e) {
            Log.d(TAG, "Failed to get the GCM token", e);
        }
    }
}
