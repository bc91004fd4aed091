/*
 * Main feed screen: shows the online feed fragment or an offline fragment in one container, picked
 * from the current network state. From the offline state, a tap on the offline view checks
 * connectivity again and swaps the feed fragment back in. It also handles the notification toolbar
 * item, back navigation out of a tagged "details" fragment, and results from child activities.
 * Those results are forwarded to the feed fragment through updateItem. A local broadcast receiver
 * is registered only between onStart and onStop.
 */
package com.zalmetor.zalmetor;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Explode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class FeedActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {
    private Toolbar toolbar;
    private ImageView profilePicture;
    private ImageView poster;
    private User currentUser;
    private FeedActivityFragment fragment;
    private OfflineFragment offLineFragment;

    private BroadcastReceiver receiver;
    private MixpanelAPI mixpanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // Content transitions must be requested before setContentView, since window features
        // cannot be added once content is set.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.activity_feed);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_feed);
        toolbar.setOnMenuItemClickListener(this);

        toolbar.setLogo(ContextCompat.getDrawable(this,R.drawable.logo_feed));
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP){
            // Drawable.setTint exists only from Lollipop on, so older devices keep the logo's own
            // colour.
            toolbar.getLogo().setTint(ContextCompat.getColor(this,R.color.separotor));

        }

        FragmentManager fragmentManager = getFragmentManager();
        android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragment = new FeedActivityFragment();
        offLineFragment = new OfflineFragment();
        ConnectivityManager cm =
                (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as offline; connecting counts as online.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if(isConnected){
            fragmentTransaction.add(R.id.container, fragment);

        }else{
            fragmentTransaction.add(R.id.container, offLineFragment);

        }
        fragmentTransaction.commit();
        Log.d("HOST", getString(R.string.host));

        // Only logs the "BROADCAST" extra of each intent it receives; it takes no other action.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("BROADCAST");
                Log.d("ACTIVITYBROADCAST", message);
                if (!message.isEmpty()){
                }
            }
        };
        currentUser = new User(this);
        // Mixpanel is created with the token from resources; the user id and both distinct ids are
        // only logged here.
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mix_panel_token));
        Log.d("ACTVTUSERID", currentUser.get_id() + " " + mixpanel.getPeople().getDistinctId() +" " +mixpanel.getDistinctId());


    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log.d("CLICK", "1");
        if (item.getItemId() == R.id.action_notification){
            Log.d("CLICK", "2");
            this.startActivity(new Intent(this, NotificationActivity.class));
            overridePendingTransition(R.animator.trans_left_in,R.animator.trans_left_out);

        }
        // Returning false reports the click as not consumed, even after the notification screen
        // has started.
        return false;
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Registered here and unregistered in onStop, so broadcasts reach the receiver only while
        // the activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver), new IntentFilter("BROADCAST"));
    }

    @Override
    protected void onStop() {
        // Unregister since the activity is no longer visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_feed, menu);
        return true;
    }
    public void onBackPressed() {
        // When a fragment tagged "details" exists, it and everything above it on the back stack
        // are popped and the toolbar hidden by hideToolbar is shown again; otherwise the
        // application object decides where to go.
        if(getFragmentManager().findFragmentByTag("details")!=null){
            getFragmentManager().popBackStack("details",FragmentManager.POP_BACK_STACK_INCLUSIVE);
            toolbar.setVisibility(View.VISIBLE);
        }else{
            ((CustomApplication)getApplication()).loadDiscover(this);
        }


    }
    public void onResume(){
        super.onResume();
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP){
            getWindow().setEnterTransition(new Explode());
            getWindow().setExitTransition(new Explode());
        }
        // The offline view exists only while the offline fragment is shown; each resume attaches a
        // retry click handler to it.
        if(findViewById(R.id.offline_fragment_root)!= null){
            ((LinearLayout)findViewById(R.id.offline_fragment_root)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("OFFLINE", "IN CLICK");
                    ConnectivityManager cm =
                            (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null &&
                            activeNetwork.isConnectedOrConnecting();
                    if(isConnected){

                        FragmentManager fragmentManager = getFragmentManager();
                        android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.container, fragment);
                        // Allows state loss because the click can come after the activity state
                        // has been saved, where a plain commit would throw.
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }
            });
        }
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data != null) {
            // Missing extras fall back to -1 for position and comment count and false for both
            // flags; updateItem receives those values as they are.
            fragment.updateItem(data.getIntExtra("position", -1), data.getStringExtra("likes"), data.getIntExtra("comments", -1), data.getBooleanExtra("liked", false), data.getBooleanExtra("commented", false));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    public void hideToolbar(){
        // The toolbar is made visible again in onBackPressed when the details fragment is popped.
        toolbar.setVisibility(View.GONE);
    }
    public void setOffLine(){
        // A new offline fragment replaces whatever is in the container, and the listener is set on
        // it directly rather than through findViewById.
        offLineFragment = new OfflineFragment();
        FragmentManager fragmentManager = getFragmentManager();
        android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, offLineFragment);
        fragmentTransaction.commit();
        offLineFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("OFFLINE", "IN CLICK");
                ConnectivityManager cm =
                        (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnectedOrConnecting();
                // Swaps back to the same feed fragment instance created in onCreate only when the
                // network is up again; otherwise the tap does nothing.
                if(isConnected){

                    FragmentManager fragmentManager = getFragmentManager();
                    android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.container, fragment);
                    fragmentTransaction.commit();
                }
            }
        });
    }

    /**
     * Exposes the feed fragment created in onCreate, whether or not it is currently attached.
     */
    public FeedActivityFragment getFragment() {
        return fragment;
    }

}
