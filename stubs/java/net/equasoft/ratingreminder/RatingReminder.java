/*
 * Stand-in for RatingReminder: counts launches and, once the count reaches the threshold, asks the
 * user a single time to rate the app in the store.
 */
package net.equasoft.ratingreminder;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RatingReminder {

    private static final int LAUNCHES_BEFORE_ASKING = 5;

    private final Context context;
    private final SharedPreferences prefs;
    private String appName;

    public RatingReminder(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("RatingReminder", Context.MODE_PRIVATE);
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void process() {
        if (prefs.getBoolean("asked", false)) {
            return;
        }
        int launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putInt("launches", launches).apply();
        if (launches < LAUNCHES_BEFORE_ASKING) {
            return;
        }
        prefs.edit().putBoolean("asked", true).apply();
        new AlertDialog.Builder(context)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy " + appName + ", would you take a moment to rate it?")
                .setPositiveButton("Rate it", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No store app on this device.
                        }
                    }
                })
                .setNegativeButton("No, thanks", null)
                .show();
    }
}
