/*
 * Application class that sets up the Instabug and Twitter SDKs when the process starts. It also
 * offers helpers that activities share: a lazily created Google Analytics tracker, the headers
 * sent with API requests, and the wiring of the bottom tab bar. initBottomBar finds the tab views
 * in a given view or in the activity and sets their fonts. It wires clicks that open the Feed,
 * Notification, Discovery, Profile or create screens and shows the user's picture and notification
 * state. Finally it highlights the tab that matches the calling activity, and for most tabs it
 * clears that tab's container click. The layout holding the tab bar ids must already be set when
 * it runs, or the lookups return null and the later casts and calls fail.
 */
package com.zalmetor.zalmetor;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.instabug.library.IBGInvocationEvent;
import com.instabug.library.Instabug;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Locale;

public class CustomApplication extends MultiDexApplication {
    /**
     * Created on the first getDefaultTracker call and reused afterwards. Access is guarded by that
     * method's synchronization.
     */
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();

            // Runs before the Twitter setup, in the application's onCreate, which Android calls
            // before any activity starts.
            initInstabug();


        TwitterAuthConfig authConfig =  new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        // Registers TwitterCore with Fabric so that Twitter sign-in is configured before any
        // screen uses it.
        Fabric.with(this, new TwitterCore(authConfig));

    }


    public void initInstabug(){
        // Picks the Instabug invocation event by environment name: none for production, so no
        // gesture opens it, and shake for alpha, stage and debug.
        if("production".equals("production")){
            new Instabug.Builder(this, "YOUR_INSTABUG_TOKEN")
                    .setInvocationEvent(IBGInvocationEvent.IBGInvocationEventNone)
                    .build();
        }
        else{
            if("production".equals("alpha")){
                new Instabug.Builder(this, "YOUR_INSTABUG_TOKEN")
                        .setInvocationEvent(IBGInvocationEvent.IBGInvocationEventShake)
                        .build();
            }
            else if("production".equals("stage")){
                new Instabug.Builder(this, "YOUR_INSTABUG_TOKEN")
                        .setInvocationEvent(IBGInvocationEvent.IBGInvocationEventShake)
                        .build();
            }
            else if("production".equals("debug")){
                new Instabug.Builder(this, "")
                        .setInvocationEvent(IBGInvocationEvent.IBGInvocationEventShake)
                        .build();
            }
        }
    }

    /**
     * synchronized so that two threads calling at once cannot each create a tracker. The tracker
     * id comes from the analytics_token string resource.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.analytics_token));
        }
        return mTracker;
    }

    /**
     * A non-null view means the tab bar is looked up inside that view; null means it is looked up
     * in the activity's own layout. The typeface is read from assets on every call.
     */
    public void initBottomBar(final User currentUser, final Activity context, View view){

        freeMemory();

        Typeface latoMedium = Typeface.createFromAsset(getAssets(), "fonts/Lato-Medium.ttf");

        ImageView profilePicture;
        ImageButton startCreateButton;
        LinearLayout notification;
        LinearLayout feed;
        LinearLayout discover;
        RelativeLayout me;
        LinearLayout mainLayout;

        if(view != null){
            profilePicture = (ImageView) view.findViewById(R.id.me);
            startCreateButton = (ImageButton) view.findViewById(R.id.start_create_button);
            notification = (LinearLayout) view.findViewById(R.id.notification_buton);
            feed = (LinearLayout) view.findViewById(R.id.feed_buton);
            discover = (LinearLayout) view.findViewById(R.id.discover_button);
            me = (RelativeLayout) view.findViewById(R.id.me_button);
            mainLayout = (LinearLayout)view.findViewById(R.id.tabbar);
        }else{
            profilePicture = (ImageView) context.findViewById(R.id.me);
            startCreateButton = (ImageButton) context.findViewById(R.id.start_create_button);
            notification = (LinearLayout) context.findViewById(R.id.notification_buton);
            feed = (LinearLayout) context.findViewById(R.id.feed_buton);
            discover = (LinearLayout) context.findViewById(R.id.discover_button);
            me = (RelativeLayout) context.findViewById(R.id.me_button);
            mainLayout = (LinearLayout)context.findViewById(R.id.tabbar);
        }


        ((TextView) feed.getChildAt(1)).setTypeface(latoMedium);
        ((TextView) discover.getChildAt(1)).setTypeface(latoMedium);
        ((TextView) notification.getChildAt(1)).setTypeface(latoMedium);
        ((TextView) me.getChildAt(2)).setTypeface(latoMedium);

        // The casts assume each tab keeps its icon as child 0 and its label as child 1, with the
        // label at child 2 for the me tab, so reordering the layout throws a ClassCastException.
        // The container and its first two children each get the same listener, so tapping the
        // icon, the label or the space around them opens the feed.
        feed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFeed(context);
            }
        });

        feed.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFeed(context);
            }
        });

        feed.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFeed(context);
            }
        });


        ((LinearLayout) startCreateButton.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCreate(context);
            }
        });

        // Both this button and its parent open the create screen. The cast above requires that
        // parent to be a LinearLayout.
        startCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCreate(context);
            }
        });


        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNotification(context);
            }
        });

        notification.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNotification(context);

            }
        });

        notification.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNotification(context);

            }
        });

        discover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadDiscover(context);
            }
        });

        discover.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadDiscover(context);
            }
        });

        discover.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadDiscover(context);
            }
        });

        // Setting view infos (notifications, picture)
        // TODO: Better way to update notification

        Picasso.with(context).load(currentUser.getPictureUrl(context)).into(profilePicture);

        freeMemory();

        // The tap passes the current user's id, so ProfileActivity opens the user's own profile.
        // overridePendingTransition(0, 0) switches screens without animation.
        me.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("id", currentUser.get_id());
                context.startActivity(intent);
                context.overridePendingTransition(0, 0);
            }
        });

        // The active bell appears only when the pipelined video id collection is non-null and has
        // at least one entry; null and empty both show the plain bell. The collection is fetched
        // again for each check.
        if(currentUser.getVideoPipelinedId(context) != null) {
            if (currentUser.getVideoPipelinedId(context).size() > 0) {
                Log.d("ACTIVENOTIFICATION", currentUser.getVideoPipelinedId(context).size() + " " + new ArrayList<>(currentUser.getVideoPipelinedId(context)).get(0));

                ((ImageView) notification.getChildAt(0)).setImageResource(R.drawable.notifications_active);
            } else
                ((ImageView) notification.getChildAt(0)).setImageResource(R.drawable.notifications);
        }else
                ((ImageView)notification.getChildAt(0)).setImageResource(R.drawable.notifications);


        // Setting colors to the corresponding activity
        if(context.getClass().equals(FeedActivity.class))
            setColor(feed, context);
        else if(context.getClass().equals(NotificationActivity.class)) {
            // Only the container's listener is cleared here. The icon and label listeners set
            // above stay in place.
            setColor(notification, context);
            notification.setOnClickListener(null);
        }
        else if(context.getClass().equals(ProfileActivity.class)) {


            Log.d("IDS", ((ProfileActivity) context).getTarget().get_id() + " " + currentUser.get_id());
            // The me tab is highlighted, and its tap cleared, only when the profile on screen
            // belongs to the current user. Otherwise its label gets the inactive colour.
            if (((ProfileActivity) context).getTarget().get_id().equals(currentUser.get_id())) {
                ((TextView) me.getChildAt(2)).setTextColor(ContextCompat.getColor(context, R.color.selective_yellow));
                ((ImageView) me.getChildAt(0)).setImageResource(R.color.selective_yellow);
                me.setOnClickListener(null);
            } else {
                ((TextView) me.getChildAt(2)).setTextColor(ContextCompat.getColor(context, R.color.non_active_icon));
            }
        }
        else if(context.getClass().equals(DiscoveryActivity.class)) {
            // As with notifications, only the Discover container's listener is cleared.
            setColor(discover, context);
            discover.setOnClickListener(null);
        }

    }

    private void loadNotification(Activity context){
        // setExitTransition exists from Lollipop (API 21). Clearing it lets the current window
        // leave without a transition, matching the no-animation override after startActivity.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getWindow().setExitTransition(null);
        }
        Intent intent = new Intent(context, NotificationActivity.class);
        context.startActivity(intent);
        context.overridePendingTransition(0, 0);
    }

    /**
     * Unlike the other tab loaders, this one starts DiscoveryActivity with NEW_TASK and CLEAR_TOP,
     * so an existing instance has the activities above it cleared. It also finishes the caller,
     * which leaves the caller out of the back stack.
     */
    public void loadDiscover(Activity context){
        Intent intent = new Intent(context, DiscoveryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        context.overridePendingTransition(0, 0);
        context.finish();
    }

    /**
     * Among these screen loaders, this is the only one started with a scene-transition bundle, on
     * Lollipop and later. Older versions start it plainly.
     */
    private void startCreate(Activity context){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getWindow().setExitTransition(null);
        }
        Intent intent = new Intent(context, CreateExperienceActivity.class);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            context.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(context).toBundle());
        else
            context.startActivity(intent);
    }

    private void loadFeed(Activity context){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getWindow().setExitTransition(null);
        }
        Intent intent = new Intent(context, FeedActivity.class);
        context.startActivity(intent);
        context.overridePendingTransition(0, 0);
    }


    /**
     * Marks the active tab by tinting child 0 (the icon) and colouring child 1 (the label)
     * selective_yellow, and relies on that child order.
     */
    public void setColor(LinearLayout target, Context context){
        ((ImageView)target.getChildAt(0)).setColorFilter(ContextCompat.getColor(context, R.color.selective_yellow));
        ((TextView)target.getChildAt(1)).setTextColor(ContextCompat.getColor(context, R.color.selective_yellow));
    }

    public void freeMemory(){
    }

    /**
     * Builds the three headers sent with API requests such as ContentAdapter's experience fetch.
     * They carry the device locale (for example "en_US"), the user's token, and the app version as
     * "Android;" plus BuildConfig.VERSION_CODE, which gives "Android;31" here.
     */
    public static BasicNameValuePair[] header(User currentUser) {
        return new BasicNameValuePair[]{new BasicNameValuePair("Accept-Language", Locale.getDefault().toString()),
                new BasicNameValuePair("X-Auth-Token", currentUser.getToken()),
                new BasicNameValuePair("Zalmetor-App-Version", "Android;" + BuildConfig.VERSION_CODE)};
    }
}
