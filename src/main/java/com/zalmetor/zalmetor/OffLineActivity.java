/*
 * Offline screen that hosts OfflineFragment and the bottom bar. When started with a true "toCheck"
 * extra, it also shows a vertical list of upload pipelines through NotificationUploadAdapter,
 * starting from an empty list. A click passed to the fragment checks connectivity and leaves the
 * screen only when a network is connected or connecting. Otherwise the screen stays.
 */
package com.zalmetor.zalmetor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

public class OffLineActivity extends AppCompatActivity{
    private OfflineFragment offLineFragment;
    private Boolean toCheck;
    private User currentUser;
    private ArrayList<VideoPipeline> pipelines;
    private NotificationUploadAdapter notificationProcessingAdapter;
    private RecyclerView processingNotification;
    private TextView processingTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.activity_offline);
        // Found in the inflated layout, so this must follow setContentView.
        offLineFragment = (OfflineFragment) getFragmentManager().findFragmentById(R.id.offline);
        currentUser = new User(this);
        ((CustomApplication)getApplication()).initBottomBar(currentUser, this, null);
        // Defaults to false, so the processing list views are neither looked up nor set up unless
        // the caller asks.
        toCheck = getIntent().getBooleanExtra("toCheck", false);
        if (toCheck) {
            // The adapter holds this same list instance, so later additions here need notify calls
            // to appear.
            pipelines = new ArrayList<VideoPipeline>();
            processingTitle = (TextView) findViewById(R.id.processing_title);
            processingNotification = (RecyclerView) findViewById(R.id.processing_notifications);
            processingNotification.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            notificationProcessingAdapter = new NotificationUploadAdapter(this, pipelines);
            processingNotification.setAdapter(notificationProcessingAdapter);

        }
        offLineFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("OFFLINE", "IN CLICK");
                ConnectivityManager cm =
                        (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when there is no default network, which counts
                // as offline.
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnectedOrConnecting();
                if (isConnected) {
                    // Returns to the previous screen only once a connection exists. Taps made
                    // while offline do nothing.
                    onBackPressed();
                }

            }
        });

    }
}
