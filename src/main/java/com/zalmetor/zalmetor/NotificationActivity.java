/*
 * Shows the signed-in user's notifications and the status of their video pipelines in three
 * stacked lists, and reloads both on every resume. Notifications come from a GET to the user's
 * notifications endpoint: a full reload replaces the list, while scrolling past a pixel threshold
 * appends the next page. Each pipeline id stored for the user is checked against a status
 * endpoint, and unfinished pipelines fill the list that both pipeline adapters share. A local
 * broadcast receiver, registered only between onStart and onStop, then updates each pipeline's
 * progress or message as upload and processing events arrive.
 */
package com.zalmetor.zalmetor;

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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Locale;

public class NotificationActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView noNotificationTextView;
    private SwipeRefreshLayout swipeToRefresh;
    private TextView processingTitle, uploadingTitle;
    private TextView toolbarTitle;
    /**
     * Sent as per_page on a full reload. It starts at 15, and after each scroll load it becomes
     * the number of notifications held, so a later refresh asks for everything already shown (15
     * loaded plus 15 appended gives 30).
     */
    private int perPages = 15;

    /**
     * Backing list of notificationUserAdapter. A full reload clears and refills it, and paging
     * appends to it.
     */
    private ArrayList<Notification> notifications;

    private User currentUser;

    private RecyclerView processingNotification;
    private NotificationUploadAdapter notificationProcessingAdapter;

    private RecyclerView uploadNotification;
    private NotificationUploadAdapter notificationUploadAdapter;

    private RecyclerView userNotification;
    private NotificationUserAdapter notificationUserAdapter;

    /**
     * Both pipeline adapters share this list, so any change is seen
     * by both.
     */
    private ArrayList<VideoPipeline> pipelines;

    /**
     * Highest page already requested. It is set to 1 only in onCreate, so it is not reset by the
     * reloads that run in onResume.
     */
    private int page;

    private MixpanelAPI mixpanel;

    /**
     * Running sum of vertical scroll deltas in pixels, so scrolling back up lowers it again. It
     * starts at 0 and is never reset.
     */
    private int scrolled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        this.page = 1;
        this.currentUser = new User(this);
        String projectToken = getString(R.string.mix_panel_token);
        // The "screen_notifications" event is tracked once per creation of the activity, not once
        // per resume.
        this.mixpanel = MixpanelAPI.getInstance(this, projectToken);
        this.mixpanel.track("screen_notifications");


        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        this.toolbar.setNavigationIcon(R.drawable.back);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.toolbar.getNavigationIcon().setTint(ContextCompat.getColor(this, R.color.separotor));
        }
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        this.notifications = new ArrayList<>();
        this.noNotificationTextView = (TextView) findViewById(R.id.no_notification);
        this.uploadNotification = (RecyclerView) this.findViewById(R.id.upload_notifications);
        this.processingNotification = (RecyclerView) this.findViewById(R.id.processing_notifications);
        this.uploadingTitle = (TextView) this.findViewById(R.id.uploading_title);
        this.processingTitle = (TextView) this.findViewById(R.id.processing_title);

        ArrayList<String> tmp = new ArrayList<>();
        this.pipelines = new ArrayList<>();
        tmp.add("1");
        tmp.add("2");
        this.userNotification = (RecyclerView) this.findViewById(R.id.user_notifications);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        LinearLayoutManager layoutManager2  = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        LinearLayoutManager layoutManager3  = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        this.userNotification.setLayoutManager(layoutManager1);
        this.uploadNotification.setLayoutManager(layoutManager2);
        this.processingNotification.setLayoutManager(layoutManager3);
        // The receiver and checkPipelines notify only notificationProcessingAdapter when a
        // pipeline entry changes.
        this.notificationUploadAdapter = new NotificationUploadAdapter(this, this.pipelines);
        this.notificationProcessingAdapter = new NotificationUploadAdapter(this, this.pipelines);


        this.notificationUserAdapter = new NotificationUserAdapter(this, this.notifications);

        this.uploadNotification.setAdapter(this.notificationUploadAdapter);
        this.processingNotification.setAdapter(this.notificationProcessingAdapter);
        this.userNotification.setAdapter(this.notificationUserAdapter);
        // Paging depends on accumulated scroll distance, not on which item is last visible.
        this.userNotification.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                scrolled=scrolled+dy;

                Log.d("SCROLLING",String.valueOf(scrolled) + " " + userNotification.getHeight());

                // Each 100 pixels of net scroll beyond the current page number triggers one load.
                // With page 1, a total of 199 gives 1 and nothing happens, while 200 gives 2 and
                // requests page 2. page is raised before the request is sent, so a page whose
                // response fails is not requested again.
                if(scrolled/100 > page){
                    page++;
                    Log.d("PAGING",String.valueOf(page));

                    // The body carries page and a locale property but no per_page, and the headers
                    // come from CustomApplication.header.
                    JsonObject object = new JsonObject();
                    object.addProperty("page", page);
                    object.addProperty("Accept-Language", Locale.getDefault().toString());
                    BasicNameValuePair[] headers = new BasicNameValuePair[]{
                            new BasicNameValuePair("Accept-Language", Locale.getDefault().toString()),
                            new BasicNameValuePair("X-Auth-Token", currentUser.getToken())
                    };
                    Ion.with(getApplicationContext())
                            .load("GET",getString(R.string.host)+"/v1/users/" + currentUser.get_id() + "/notifications")
                            .setHeader(CustomApplication.header(currentUser))
                            .setJsonObjectBody(object)
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    if(result != null){
                                        if(result.get("success").getAsBoolean()){
                                            for (int i = 0; i < result.get("result").getAsJsonArray().size(); i++) {
                                                Log.d("Notification " + i, result.get("result").getAsJsonArray().get(i).getAsJsonObject().toString());
                                                // Appends without clearing the list and notifies
                                                // each insertion, so the rows already shown keep
                                                // their positions.
                                                notifications.add(new Notification(result.get("result").getAsJsonArray().get(i).getAsJsonObject(), getApplicationContext()));
                                                notificationUserAdapter.notifyItemInserted(notifications.size() - 1);
                                            }
                                            perPages = notifications.size();
                                        }
                                    }
                                }
                            });
                }
            }
        });

        // The receiver is created in onCreate so that it exists before onStart registers it.
        // Intents carry TITLE, BROADCAST (a progress string) and vpID, and only pipelines whose id
        // equals vpID are touched.
        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String title = intent.getStringExtra("TITLE");
                String progress = intent.getStringExtra("BROADCAST");
                String vpId = intent.getStringExtra("vpID");



                if(title.equals("upload")){

                    for (int i = 0; i < pipelines.size(); i++) {
                        if(pipelines.get(i).getId().equals(vpId)){
                            processingTitle.setText(R.string.zalmetor_upload_hd);
                            pipelines.get(i).setProgress(progress);
                            // Only an exact "100%" keeps the pipeline's current message; any other
                            // progress value clears it.
                            if(!progress.equals("100%")){
                                pipelines.get(i).setMessage(null);
                            }
                            notificationProcessingAdapter.notifyItemChanged(i);
                        }
                    }

                } else if (title.equals("ready")){

                    // A "ready" event reloads the notification list and switches the matching
                    // pipeline from a progress value to the processing message.
                    getNotifications();

                    for (int i = 0; i < pipelines.size(); i++) {
                        if(pipelines.get(i).getId().equals(vpId)){
                            pipelines.get(i).setProgress(null);
                            processingTitle.setText(R.string.zalmetor_processing_hd);
                            pipelines.get(i).setMessage(getString(R.string.zalmetor_processing_hd));
                            notificationProcessingAdapter.notifyItemChanged(i);
                        }
                    }

                } else if (title.equals("processing")){

                    for (int i = 0; i < pipelines.size(); i++) {
                        if(pipelines.get(i).getId().equals(vpId)){
                            processingTitle.setText(R.string.zalmetor_processing_hd);
                            pipelines.get(i).setProgress(progress);
                            if(!progress.equals("100%")){
                                pipelines.get(i).setMessage(null);
                            }
                            notificationProcessingAdapter.notifyItemChanged(i);
                        }
                    }

                } else {

                    // Any TITLE other than the three handled above hides the upload section
                    // instead of updating a pipeline.
                    uploadingTitle.setVisibility(View.GONE);
                    uploadNotification.setVisibility(View.GONE);

                }
            }
        };

        // Pull to refresh runs a full reload, and the spinner is stopped only inside a successful
        // response.
        this.swipeToRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        this.swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getNotifications();
            }
        });
    }

    @Override
    public void onBackPressed(){
        CustomApplication app = (CustomApplication) this.getApplication();
        app.loadDiscover(this);
    }

    @Override
    public void onResume(){
        // Pipelines are rebuilt before the notifications reload. Both steps run on every resume,
        // including the first one after onCreate.
        super.onResume();
        CustomApplication app = (CustomApplication) this.getApplication();
        app.initBottomBar(currentUser,this,null);
        checkPipelines();
        getNotifications();
    }

    private void getNotifications(){

        // Without an active, connected network no request is made, and OffLineActivity is opened
        // with toCheck set to true instead.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {

            final JsonObject object = new JsonObject();
            // per_page is sent in the JSON body of a GET request, and no page property is
            // included.
            object.addProperty("per_page", perPages);
            BasicNameValuePair[] headers = new BasicNameValuePair[]{
                    new BasicNameValuePair("Accept-Language", Locale.getDefault().toString()),
                    new BasicNameValuePair("X-Auth-Token", this.currentUser.getToken())
            };
            Ion.with(this)
                    .load("GET",getString(R.string.host) + "/v1/users/" + currentUser.get_id() + "/notifications")
                    .setHeader(CustomApplication.header(this.currentUser))
                    .setJsonObjectBody(object)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if(result != null){
                                if(result.get("success").getAsBoolean()){
                                    // The list is cleared only after a successful response, so a
                                    // null or unsuccessful result leaves the previous rows on
                                    // screen.
                                    notifications.clear();
                                    for (int i = 0; i < result.get("result").getAsJsonArray().size(); i++) {
                                        Log.d("Notification " + i, result.get("result").getAsJsonArray().get(i).getAsJsonObject().toString());
                                        notifications.add(new Notification(result.get("result").getAsJsonArray().get(i).getAsJsonObject(),getApplicationContext()));
                                    }
                                    notificationUserAdapter.notifyDataSetChanged();


                                    if(notifications.size() == 0){
                                        noNotificationTextView.setVisibility(View.VISIBLE);
                                    } else {
                                        noNotificationTextView.setVisibility(View.GONE);
                                    }

                                    if(swipeToRefresh.isRefreshing()){
                                        swipeToRefresh.setRefreshing(false);
                                    }

                                }
                            }
                        }
                    });
        } else {
            Intent offline = new Intent(this, OffLineActivity.class);
            offline.putExtra("toCheck",true);
            startActivity(offline);
        }
    }

    private BroadcastReceiver receiver;

    @Override
    protected void onStart(){
        super.onStart();
        // Listens for the "BROADCAST" action only while the activity is started, because onStop
        // unregisters the receiver. Pipeline state from the stopped period is fetched again by
        // checkPipelines on the next resume.
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver), new IntentFilter("BROADCAST")
        );
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

    /**
     * Public hook that runs the same full reload that onResume performs as its second step.
     */
    public void update(){
        getNotifications();
    }

    /**
     * Empties the pipeline list and hides the processing title, then sends one status request per
     * stored pipeline id. Responses are handled as they arrive, so the list follows response
     * order, not stored order. Pipelines whose status is "completed" or "aborted" are removed from
     * the user's stored ids and never shown.
     */
    private void checkPipelines(){
        this.pipelines.clear();
        this.processingTitle.setVisibility(View.GONE);
        this.notificationProcessingAdapter.notifyDataSetChanged();
        if(this.currentUser.getVideoPipelinedId(this) != null){
            final ArrayList<String> videoPipelineIds = new ArrayList<>(this.currentUser.getVideoPipelinedId(this));
            for (int i = 0; i < videoPipelineIds.size(); i++) {
                final String videoPipelineId = videoPipelineIds.get(i);
                final VideoPipeline vp = new VideoPipeline(videoPipelineId, getApplicationContext());
                BasicNameValuePair[] headers = new BasicNameValuePair[]{
                        new BasicNameValuePair("Accept-Language", Locale.getDefault().toString()),
                        new BasicNameValuePair("X-Auth-Token", this.currentUser.getToken())
                };
                com.koushikdutta.ion.Ion.with(this)
                        .load("GET",getString(R.string.host)+"v1/vp/"+videoPipelineId+"/status")
                        .setHeader(CustomApplication.header(this.currentUser))
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                if(result != null) {
                                    if(result.get("success").getAsBoolean()){
                                        Log.d("RESULTBMP",result.get("result").getAsJsonObject().get("status").getAsString());
                                        if (!result.get("result").getAsJsonObject().get("status").getAsString().equals("completed")
                                                && !result.get("result").getAsJsonObject().get("status").getAsString().equals("aborted")) {

                                            // A pipeline whose rushes all have hd data gets the
                                            // processing message; otherwise its message stays as
                                            // the VideoPipeline constructor left it.
                                            if(checkFilesAreUploaded(result)){
                                                vp.setMessage(getString(R.string.zalmetor_processing_hd));
                                            }

                                            pipelines.add(vp);
                                            notificationProcessingAdapter.notifyDataSetChanged();

                                            // Adding a live pipeline shows the processing title
                                            // and hides the upload list.
                                            if(pipelines.size() > 0 && uploadingTitle != null && processingTitle != null){
                                                processingTitle.setVisibility(View.VISIBLE);
                                                uploadNotification.setVisibility(View.GONE);
                                            }



                                        } else {
                                            currentUser.removePipelineId(videoPipelineId, getApplicationContext());
                                        }
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * True only when every rush has an "hd" entry in its datas, and so for no rush at all.
     */
    private boolean checkFilesAreUploaded(JsonObject result) {
        boolean areAllUploaded = true;
        Log.d("CHECKFILES",result.toString());
        Log.d("CHECKFILES",result.get("result").getAsJsonObject().get("rushes").getAsJsonArray().toString());
        // A single rush without "hd" makes the result false, yet the loop still scans every rush.
        // For example, three rushes with hd on only two of them give false.
        for (int i = 0; i < result.get("result").getAsJsonObject().get("rushes").getAsJsonArray().size(); i++) {
            Log.d("CHECKFILESHASHD",String.valueOf(result.get("result").getAsJsonObject().get("rushes").getAsJsonArray().get(i).getAsJsonObject().get("datas").getAsJsonObject().has("hd")));
            if(!result.get("result").getAsJsonObject().get("rushes").getAsJsonArray().get(i).getAsJsonObject().get("datas").getAsJsonObject().has("hd")){
                areAllUploaded = false;
            }
        }
        return areAllUploaded;
    }

}
