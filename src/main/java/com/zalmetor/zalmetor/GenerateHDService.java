/*
 * Runs the upload of one video pipeline as a started Android service. An intent carries the
 * pipeline id, metadata, sharing choices and footage list, and publish() posts them. The server's
 * requirements then drive one uploadFootage call per footage, which either points the server at a
 * Drive, Dropbox or rushes-library source or prepares a local file and sends it with
 * uploadLocalProcessedFootage. Upload progress, held in sizes and sum, goes out as a local
 * broadcast through sendResult and as the notification built by sendNotification. Publish requests
 * with no response and failed file uploads are re-posted on the shared Handler. Once the server
 * reports no remaining rushes, checkStatusRunnable polls the pipeline status, while a Pusher
 * channel reports finished videos, uploaded rushes and upload errors, and a restart with no intent
 * rebuilds state from the last stored pipeline id.
 */
package com.zalmetor.zalmetor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

import java.io.File;
import java.util.ArrayList;

public class GenerateHDService extends Service {
    /**
     * RESULT is the action of every broadcast from sendResult. It has the same value as MESSAGE,
     * so the action string is also the key of the message extra.
     */
    public static final String RESULT = "BROADCAST";
    public static final String TITLE = "TITLE";
    public static final String MESSAGE = "BROADCAST";

    private VideoPipeline vp;
    /**
     * Gates checkStatusRunnable. It is set to false once the status is completed or aborted, after
     * which any poll already posted does nothing.
     */
    private boolean rerun = true;
    private LocalBroadcastManager broadcaster;
    private Runnable checkStatusRunnable;
    private Handler handler;
    /**
     * last holds the time of the latest broadcast sent. lastCheck holds the time of the latest
     * status request, which the status runnable uses to skip requests closer than ten seconds
     * apart.
     */
    private long last = 0, lastCheck = 0;
    private User currentUser;
    private String previewID;
    private boolean isPublic;
    private String title;
    private String description;
    private String tags;
    private String videoPipelineId;
    private boolean facebook;
    private boolean twitter;
    private String twitterSecret;
    private String twitterToken;
    private Pusher pusher;
    private ArrayList<Footage> footages;
    private ArrayList<Channel> channelList;
    private JsonObject publishResult;
    /**
     * Total bytes of the local files whose first upload has started. It is the divisor of the
     * progress percentage, and a failed upload takes its file length off again before the retry
     * adds it back.
     */
    private long sum;
    /**
     * Each upload adds one zero slot before its request, and the progress callback of requirement
     * i writes slot i. Remote sources leave their slot at 0, and retries add further slots.
     */
    private ArrayList<Integer> sizes;
    private int uploaded;
    private Tracker mTracker;
    private MixpanelAPI mixpanel;
    /**
     * Number of rush_is_uploaded events received since the last initPusher call.
     */
    private int pusherCount;

    private final static int TIME_OUT = 60 * 1000; // 1 minute
    /**
     * Pause before a failed publish or upload is sent again, so that an outage does not turn into
     * a tight request loop.
     */
    private final static int RETRY_DELAY = 10 * 1000;

    /**
     * The system creates services through the no-argument constructor; the name passed here is
     * ignored.
     */
    public GenerateHDService(String name) {
    }

    public GenerateHDService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service runs only as a started service through
        // onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        // Broadcasts sent through this manager stay inside the app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new Handler is made on each start command, on the thread running onStartCommand (the
        // main thread). Every postDelayed retry and status poll in this class runs there.
        handler = new Handler();
        checkStatusRunnable = new Runnable() {
            @Override
            public void run() {
                // Throttle: a poll runs only while rerun is true and more than 10 000 ms have
                // passed since the previous request. For example, a poll posted 100 ms after an
                // upload finishes is dropped if a check ran within the last ten seconds.
                if (rerun && (System.currentTimeMillis() - lastCheck) > 10000) {
                    lastCheck = System.currentTimeMillis();
                    checkVideoPipelineStatus();
                }
            }
        };
        // START_STICKY delivers a null intent when the system restarts a killed service. State is
        // then rebuilt from storage instead of from extras.
        if (intent != null) {
            uploaded = 0;
            previewID = intent.getStringExtra("previewID");
            // isPublic defaults to true and the two network flags default to false when the extras
            // are missing.
            isPublic = intent.getBooleanExtra("isPublic", true);
            title = intent.getStringExtra("title");
            description = intent.getStringExtra("description");
            tags = intent.getStringExtra("tags");
            videoPipelineId = intent.getStringExtra("videoPipelineId");

            sizes = new ArrayList<>();
            footages = (ArrayList<Footage>) intent.getSerializableExtra("footages");
            vp = new VideoPipeline(videoPipelineId, title, description, tags, previewID, isPublic, getApplicationContext());
            currentUser = new User(getApplicationContext());
            // Stores the pipeline id that the null-intent branch reads back through
            // getVideoPipelinedId after a restart.
            currentUser.setVideoPipelinedId(videoPipelineId, getApplicationContext());

            facebook = intent.getBooleanExtra("facebook", false);
            twitter = intent.getBooleanExtra("twitter", false);

            if (twitter) {
                twitterToken = intent.getStringExtra("token");
                twitterSecret = intent.getStringExtra("secret");
            }

            Log.d("debugBITMAP", footages.get(0).getThumbPath());

            // The first footage's thumbnail becomes the pipeline's thumbnail, so the intent must
            // carry at least one footage.
            vp.setThumbPath(footages.get(0).getThumbPath(), getApplicationContext());

            // Uploads start only after publish succeeds, because they need the requirement list
            // from its response.
            publish();
        } else {
            currentUser = new User(getApplicationContext());
            if (currentUser.getVideoPipelinedId(getApplicationContext()) != null) {
                // Copies the stored ids into a list so they can be indexed, then takes the last
                // element in the collection's order.
                videoPipelineId = new ArrayList<String>(currentUser.getVideoPipelinedId(getApplicationContext())).get(currentUser.getVideoPipelinedId(getApplicationContext()).size() - 1);
                vp = new VideoPipeline(videoPipelineId, getApplicationContext());
                title = vp.getTitle();
                description = vp.getDescription();
                previewID = vp.getPreviewID();
                isPublic = vp.isPublic();
                tags = vp.getTags();
                sizes = new ArrayList<>();
                checkVideoPipelineStatus();
            }
        }
        // Runs after both branches so that the channel name uses the videoPipelineId set above.
        initPusher();
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    /**
     * Posts the publish request, then starts one upload per requirement the server returns. On a
     * transport failure (null result) it retries after RETRY_DELAY, with no limit.
     */
    private void publish() {
        // The request body holds preview_id, is_public, a data object with title, description and
        // tags, and a social_networks array with one entry per chosen network.
        JsonObject json = new JsonObject();
        json.addProperty("preview_id", previewID);
        json.addProperty("is_public", isPublic);
        JsonObject data = new JsonObject();
        data.addProperty("title", title);
        data.addProperty("description", description);
        JsonArray tagsList = new JsonArray();
        // Tags are split on '#', so "sun#sea" becomes ["sun", "sea"]. A null tags string sends an
        // empty array.
        if (tags != null) {
            for (int i = 0; i < tags.split("#").length; i++) {
                tagsList.add(tags.split("#")[i]);
            }
        }
        data.add("tags", tagsList);
        json.add("data", data);

        JsonArray social_networks = new JsonArray();
        if (facebook) {
            JsonObject social_network = new JsonObject();
            social_network.addProperty("name", "facebook");
            // Facebook sends its token as a plain string. Twitter sends an object holding the
            // OAuth token and secret that came from the intent.
            social_network.addProperty("token", currentUser.getFacebookToken(getApplicationContext()));
            social_networks.add(social_network);
        }

        if (twitter) {
            JsonObject social_network = new JsonObject();
            social_network.addProperty("name", "twitter");
            JsonObject token = new JsonObject();
            token.addProperty("oauth_token", twitterToken);
            token.addProperty("oauth_token_secret", twitterSecret);
            social_network.add("token", token);
            social_networks.add(social_network);
        }
        json.add("social_networks", social_networks);

        Log.d("SERVICE FINALUPLOADING ", json.toString());

        // POSTs to the pipeline's publish endpoint with the headers that CustomApplication.header
        // builds for the current user.
        Ion.with(getApplicationContext())
                .load("POST", getString(R.string.host) + "/v1/vp/" + videoPipelineId + "/publish")
                .setHeader(CustomApplication.header(currentUser))
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {
                        // A null result means the request itself failed. A response with success
                        // false is neither retried nor followed by uploads.
                        if (result != null) {
                            Log.d("SERVICE PUBLISH RESULT", result.toString());
                            if (result.get("success").getAsBoolean()) {
                                // With no footage list from the intent, one Footage is built per
                                // requirement from its rush id, so the loop below has a footage
                                // for each index.
                                if (footages == null) {
                                    Log.d("GOPRO", "footages are null");
                                    footages = new ArrayList<>();
                                    for (int i = 0; i < result.get("result").getAsJsonObject().get("requirements").getAsJsonArray().size(); i++) {
                                        footages.add(new Footage(getApplicationContext(), result.get("result").getAsJsonObject().get("requirements").getAsJsonArray().get(i).getAsJsonObject().get("id").getAsString()));
                                    }
                                }
                                // sum restarts at 0 for this batch of uploads.
                                sum = 0;
                                publishResult = result;
                                // Footage preparation (trimming, photo preparation) runs on a
                                // separate thread, not in the callback. Requirement i is paired
                                // with footages.get(i), so the list must follow the server's
                                // requirement order and be at least as long.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int i = 0; i < result.get("result").getAsJsonObject().get("requirements").getAsJsonArray().size(); i++) {
                                            uploadFootage(footages.get(i), result, i);
                                        }
                                    }
                                }).start();
                            }
                        } else {
                            Log.d("SERVICE PUBLISH", e.toString());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    publish();
                                }
                            }, RETRY_DELAY);
                        }
                    }
                });
    }

    /**
     * Dispatches on footage type. DRIVE, DROPBOX and RUSH_LIBRARY post a JSON body naming the
     * remote source, so no file bytes leave the device. GOPRO, VIDEO, PICTURE and any other type
     * are prepared locally, saved under requirement i's rush id and sent as a file.
     */
    private void uploadFootage(Footage footage, final JsonObject result, final int i) {
        if (footage.getType().equals("DRIVE")) {
            JsonObject json = new JsonObject();
            JsonObject media = new JsonObject();
            JsonObject source = new JsonObject();

            media.addProperty("source_type", "google_drive");
            media.addProperty("source", footage.getDriveFileID());
            media.addProperty("token", footage.getDriveToken());
            media.addProperty("start_time", footage.getDuration());
            source.addProperty("id", footage.getDriveFileID());
            source.addProperty("absolute_start_time", footage.getDuration());

            // A zero slot keeps remote sources in the progress sum without adding bytes to it.
            sizes.add(0);

            json.add("media", media);
            json.add("source", source);
            // rush_id ties this media to requirement i of the publish response.
            json.addProperty("rush_id", (result.get("result").getAsJsonObject().get("requirements").getAsJsonArray().get(i)).getAsJsonObject().get("id").getAsString());
            Log.d("DRIVEJSON", json.toString());

            Ion.with(getApplicationContext())
                    .load("POST", getString(R.string.host) + "v1/vp/" + videoPipelineId + "/media_hd")
                    .setHeader(CustomApplication.header(currentUser))
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // Remote-source requests are only logged: neither a failure nor
                            // success false is retried.
                            if (result != null) {
                                Log.d("DRIVE RESULT", result.toString());
                                if (result.get("success").getAsBoolean()) {
                                    Log.d("DRIVEHD", result.toString());
                                }
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });
        } else if (footage.getType().equals("DROPBOX")) {
            JsonObject json = new JsonObject();
            JsonObject media = new JsonObject();
            JsonObject source = new JsonObject();

            media.addProperty("source_type", "dropbox");
            media.addProperty("source", footage.getDropboxId());
            // The Dropbox token is read from the "dropbox" preferences; if it was never stored,
            // null is sent.
            media.addProperty("token", getSharedPreferences("dropbox", Context.MODE_PRIVATE)
                    .getString("dropbox-access-token", null));
            media.addProperty("start_time", footage.getDuration());
            source.addProperty("id", footage.getDropboxId());
            source.addProperty("absolute_start_time", footage.getDuration());

            sizes.add(0);

            json.add("media", media);
            json.add("source", source);
            json.addProperty("rush_id", (result.get("result").getAsJsonObject().get("requirements").getAsJsonArray().get(i)).getAsJsonObject().get("id").getAsString());
            Log.d("DROPBOXJSON", json.toString());

            Ion.with(getApplicationContext())
                    .load("POST", getString(R.string.host) + "v1/vp/" + videoPipelineId + "/media_hd")
                    .setHeader(CustomApplication.header(currentUser))
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (result != null) {
                                Log.d("DROPBOXHD RESULT", result.toString());
                                if (result.get("success").getAsBoolean()) {
                                    Log.d("DROPBOXHD", result.toString());
                                }
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });
        } else if (footage.getType().equals("GOPRO")) {
            // GoPro footage is neither trimmed nor prepared, only saved under its rush id before
            // upload.
            footage.saveToSharedMemory(getApplicationContext(), (result.get("result").getAsJsonObject().get("requirements").getAsJsonArray().get(i)).getAsJsonObject().get("id").getAsString());
            uploadLocalProcessedFootage(footage, result, i);
        } else if (footage.getType().equals("RUSH_LIBRARY")) {
            JsonObject json = new JsonObject();
            JsonObject media = new JsonObject();
            JsonObject source = new JsonObject();

            media.addProperty("source_type", "rushes_library");
            media.addProperty("source", footage.getLibID());
            source.addProperty("id", footage.getLibID());

            sizes.add(0);

            json.add("media", media);
            json.add("source", source);
            json.addProperty("rush_id", (result.get("result").getAsJsonObject().get("requirements").getAsJsonArray().get(i)).getAsJsonObject().get("id").getAsString());
            Log.d("rushes_libraryJSON", json.toString());

            Ion.with(getApplicationContext())
                    .load("POST", getString(R.string.host) + "v1/vp/" + videoPipelineId + "/media_hd")
                    .setHeader(CustomApplication.header(currentUser))
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (result != null) {
                                Log.d("rushes_library RESULT", result.toString());
                                if (result.get("success").getAsBoolean()) {
                                    Log.d("rushes_library", result.toString());
                                }
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });
        } else {
            if (footage.getType().equals("VIDEO")) {
                // VIDEO footage is cut to the requirement's in and out points before upload.
                // PICTURE footage goes through preparePhoto, and other types are sent unchanged.
                footage.trimShorten(getApplicationContext(), (result.get("result").getAsJsonObject().get("requirements").getAsJsonArray().get(i)).getAsJsonObject().get("in").getAsFloat(), (result.get("result").getAsJsonObject().get("requirements").getAsJsonArray().get(i)).getAsJsonObject().get("out").getAsFloat());
            } else if (footage.getType().equals("PICTURE")) {
                footage.preparePhoto();
            }
            // Saved under the rush id, the same id that the re-upload paths later pass to the
            // Footage constructor.
            footage.saveToSharedMemory(getApplicationContext(), (result.get("result").getAsJsonObject().get("requirements").getAsJsonArray().get(i)).getAsJsonObject().get("id").getAsString());
            uploadLocalProcessedFootage(footage, result, i);
        }
    }

    /**
     * Works in two modes. With an index and the publish result, it is the first upload of
     * requirement i and is tracked for progress. With both null, it re-uploads one rush known only
     * by its id and sends it without progress tracking.
     */
    private void uploadLocalProcessedFootage(final Footage footage, final JsonObject result, final Integer i) {
        if (i != null && result != null) {
            // The file comes from footages.get(i), not from the footage argument; on the first
            // pass these are the same object.
            File toSend = new File(footages.get(i).getHDFile());
            Log.d("SERVICESUM", "BEFORE " + sum);
            // sum grows as each upload starts, so percentages are measured against the files
            // started so far. For example, with 40 MB started and 10 MB sent, 25 % shows even
            // while a 60 MB file is still being trimmed.
            sum += toSend.length();
            Log.d("SERVICESUM", "AFTER " + sum);
            JsonObject json = new JsonObject();
            final JsonObject media = new JsonObject();
            sizes.add(0);

            media.addProperty("source_type", "file");
            media.addProperty("start_time", footage.getHDMoment());

            json.add("media", media);
            Log.d("SERVICE Upload", media.toString());

            json.addProperty("rush_id", (result.get("result").getAsJsonObject().get("requirements").getAsJsonArray().get(i)).getAsJsonObject().get("id").getAsString());
            Log.d("SERVICE UPLOAD MEDIA", media.toString());
            Log.d("SERVICE UPLOAD JSON", json.toString());
            final int finalI = i;
            Ion.with(getApplicationContext())
                    .load("POST", getString(R.string.host) + "v1/vp/" + videoPipelineId + "/media_hd")
                    .setHeader(CustomApplication.header(currentUser))
                    .uploadProgressHandler(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            // The bytes sent are cast to int before being stored, so a slot holds
                            // at most Integer.MAX_VALUE bytes.
                            sizes.set(finalI, (int) downloaded);
                            int sentBytes = 0;
                            for (int j = 0; j < sizes.size(); j++) {
                                sentBytes += sizes.get(j);
                            }
                            Log.d("SERVICE_RUSHUPloading", sentBytes + " / " + sum + "\n ");
                            // Example: slots 0, 30 000 and 20 000 against a sum of 100 000 give 50
                            // %. The same value goes to the broadcast and to the notification,
                            // whose isUploading flag keeps the service in the foreground.
                            sendResult("upload", String.valueOf((int) (((float) sentBytes / sum) * 100)) + " %");
                            sendNotification("Zalmetor - uploading : " + String.valueOf((int) (((float) sentBytes / sum) * 100)) + " %", false, true);
                        }
                    })
                    .setMultipartFile("file", toSend)
                    .setMultipartParameter("media", media.toString())
                    .setMultipartParameter("rush_id", (result.get("result").getAsJsonObject().get("requirements").getAsJsonArray().get(i)).getAsJsonObject().get("id").getAsString())
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject rresult) {
                            // sentBytes here only feeds the log line below.
                            int sentBytes = 0;
                            // This flag is local to each callback run, so it is always true when
                            // checked. Every failure retries after RETRY_DELAY, with no limit.
                            boolean notReuploaded = true;
                            for (int j = 0; j < sizes.size(); j++) {
                                sentBytes += sizes.get(j);
                            }
                            // On an exception the file's length is taken off sum, because the
                            // retry through uploadLater adds it again when it restarts.
                            if (e != null) {
                                Log.d("SERVICE_RUSH IS NOT UP", e.toString());
                                if (notReuploaded) {
                                    sum = sum - toSend.length();
                                    uploadLater(footage, result, i);
                                    notReuploaded = false;
                                }
                            }
                            if (rresult != null) {
                                Log.d("SERVICE_RUSH IS UP", sentBytes + " / " + sum + "\n " + rresult.toString());
                                // remaining holds one entry per rush and a JSON null marks a rush
                                // as done. All nulls, or an empty array, mean every rush is on the
                                // server.
                                if (rresult.get("success").getAsBoolean()) {
                                    boolean isAllUploaded = true;
                                    // This loop's i is a new local; the i passed to uploadLater
                                    // further down is still the method's index.
                                    for (int i = 0; i < rresult.get("result").getAsJsonObject().get("remaining").getAsJsonArray().size(); i++) {
                                        if (!rresult.get("result").getAsJsonObject().get("remaining").getAsJsonArray().get(i).isJsonNull()) {
                                            isAllUploaded = false;
                                        }
                                    }
                                    if (isAllUploaded) {
                                        sendNotification("Zalmetor - " + getString(R.string.zalmetor_processing_hd), false, false);
                                        // Starts status polling after 100 ms, subject to the
                                        // runnable's ten-second throttle.
                                        handler.postDelayed(checkStatusRunnable, 100);
                                    }
                                } else {
                                    if (notReuploaded) {
                                        sum = sum - toSend.length();
                                        uploadLater(footage, result, i);
                                    }
                                }
                            }
                        }
                    });
        } else {
            // Re-upload mode: without an HD file path nothing is sent and no retry is posted.
            if (footage.getHDFile() != null) {
                Log.d("SERVICEPUSHER", footage.getHDFile());
                File toSend = new File(footage.getHDFile());
                JsonObject media = new JsonObject();
                sizes.add(0);
                media.addProperty("source_type", "file");
                media.addProperty("start_time", footage.getHDMoment());
                // rush_id comes from the footage itself, since there is no publish response to
                // index into.
                Log.d("SERVICE Upload", media.toString() + "    \n " + footage.getRushId());
                Log.d("SERVICE UPLOAD MEDIA", media.toString());
                Ion.with(getApplicationContext())
                        .load("POST", getString(R.string.host) + "v1/vp/" + videoPipelineId + "/media_hd")
                        .setHeader(CustomApplication.header(currentUser))
                        .setMultipartFile("file", toSend)
                        .setMultipartParameter("media", media.toString())
                        .setMultipartParameter("rush_id", footage.getRushId())
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject rresult) {
                                if (e != null) {
                                    Log.d("SERVICE_RUSH IS NOT UP", e.toString());
                                    // There is no check for both an exception and a result here. A
                                    // failed request retries after RETRY_DELAY, with no limit.
                                    uploadLater(footage, result, i);
                                }
                                if (rresult != null) {
                                    if (rresult.get("success").getAsBoolean()) {
                                        boolean isAllUploaded = true;
                                        for (int i = 0; i < rresult.get("result").getAsJsonObject().get("remaining").getAsJsonArray().size(); i++) {
                                            if (!rresult.get("result").getAsJsonObject().get("remaining").getAsJsonArray().get(i).isJsonNull()) {
                                                isAllUploaded = false;
                                            }
                                        }
                                        if (isAllUploaded) {
                                            sendNotification("Zalmetor - " + getString(R.string.zalmetor_processing_hd), false, false);
                                            // Past the status check's 10-second throttle.
                                            handler.postDelayed(checkStatusRunnable, 60 * 1000);
                                        }
                                    } else {
                                        // A rejected re-upload is retried with the same null
                                        // arguments, so it stays in re-upload mode.
                                        uploadLater(footage, result, i);
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Sends the footage again after RETRY_DELAY.
     */
    private void uploadLater(final Footage footage, final JsonObject result, final Integer i) {
        // Posted on the shared Handler, so the removeCallbacksAndMessages call in onDestroy
        // cancels a pending retry.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                uploadLocalProcessedFootage(footage, result, i);
            }
        }, RETRY_DELAY);
    }

    @Override
    public void onDestroy() {
        Log.d("SERVICE", "ON DESTROY");
        if (handler != null) {
            // A null token removes every pending runnable and message: upload retries, publish
            // retries and status polls.
            handler.removeCallbacksAndMessages(null);
        }
        if (pusher != null) {
            pusher.disconnect();
        }
    }

    private void initPusher() {
        // The counter restarts with each new connection.
        pusherCount = 0;
        // The connection of an earlier start command is closed, with its listeners.
        if (pusher != null) {
            pusher.disconnect();
        }

        // Connection settings come from string resources. The port string must parse as an int or
        // Integer.parseInt throws, and the connection is unencrypted.
        pusher = new Pusher(getString(R.string.pusher_key), new PusherOptions().setHost(getString(R.string.pusher_host)).setWsPort(Integer.parseInt(getString(R.string.pusher_port))).setEncrypted(false));
        pusher.connect();

        channelList = new ArrayList<>();


        Log.d("SERVICE pusher", "init");
        // One channel per pipeline, named "tmp-video-" plus its id; all four events below are
        // bound on it.
        Channel channel = pusher.subscribe("tmp-video-" + videoPipelineId);
        channel.bind("video_is_completed", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                Log.d("SERVICE pusher", channelName);
                Log.d("SERVICE pusher", eventName);
                Log.d("SERVICE pusher", data);
                // A finished video clears both the progress notification (id 1) and the ready
                // notification (id 2).
                dismissNotification();
            }
        });

        channel.bind("rush_is_uploaded", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                Log.d("SERVICE pusher", channelName);
                Log.d("SERVICE pusher", eventName);
                Log.d("SERVICE pusher", data);
                pusherCount++;
                // Shows the processing notification once the count of uploaded rushes equals the
                // number of footages. While footages is null it never shows.
                if (footages != null && pusherCount == footages.size()) {
                    sendNotification("Zalmetor - " + getString(R.string.zalmetor_processing_hd), false, false);
                }
            }
        });

        channel.bind("rush_upload_error", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                Log.d("SERVICE pusher", channelName);
                Log.d("SERVICE pusher", eventName);
                Log.d("SERVICE pusher", data);
                // The event data must be JSON with a rush_id field, and that rush is sent again in
                // re-upload mode.
                JsonObject result = new JsonParser().parse(data).getAsJsonObject();
                Log.d("SERVICE PUSSHER", result.get("rush_id").getAsString());
                uploadLocalProcessedFootage(new Footage(getApplicationContext(), result.get("rush_id").getAsString()), null, null);
            }
        });

        channel.bind("error", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                Log.d("SERVICE pusher", channelName);
                Log.d("SERVICE pusher", eventName);
                Log.d("SERVICE pusher", data);
                // A channel error clears the notifications in the same way as a finished video.
                dismissNotification();
            }
        });

        channelList.add(channel);
        pusher.connect();
        Log.d("SERVICE pusher", pusher.getConnection().getState().toString());
    }

    private void dismissNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Ids 1 and 2 are the two notification slots that sendNotification uses.
        mNotificationManager.cancel(2);
        mNotificationManager.cancel(1);
    }

    /**
     * Polls the pipeline status. "completed" or "aborted" stops polling; "published" re-sends
     * rushes that lack an HD copy or whose HD copy failed; any other status polls again in one
     * minute. A failed request polls again in one minute; on success=false, polling stops.
     */
    private void checkVideoPipelineStatus() {
        Log.d("SERVICEPPIPELINE", videoPipelineId + " ");
        Ion.with(this)
                .load("GET", getString(R.string.host) + "v1/vp/" + videoPipelineId + "/status")
                .setHeader(CustomApplication.header(currentUser))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            Log.d("SERVICEFULLRE", result.toString());
                            if (result.get("success").getAsBoolean()) {
                                // Every successful status answer is broadcast under the title
                                // "ready", whatever the status is.
                                sendResult("ready", result.get("result").getAsJsonObject().get("status").getAsString());
                                Log.d("SERVICE PUBLISHSTATUS", result.get("result").getAsJsonObject().get("status").getAsString() + videoPipelineId + "\n" + result);
                                // A pipeline aborted from the notification list ends here too,
                                // as the list stops the service only with its last pipeline.
                                if ((result.get("result").getAsJsonObject().get("status").getAsString().equals("completed") || result.get("result").getAsJsonObject().get("status").getAsString().equals("aborted")) && currentUser.getVideoPipelinedId(getApplicationContext()) != null) {
                                    // Clearing rerun turns any poll still posted into a no-op, and
                                    // no new poll is posted.
                                    rerun = false;

                                    Log.d("SERVICE_PUBLISH_STATUS", "1");
                                    sendResult("ready", result.get("result").getAsJsonObject().get("status").getAsString());
                                } else if (currentUser.getVideoPipelinedId(getApplicationContext()) != null) {
                                    if (result.get("result").getAsJsonObject().get("status").getAsString().equals("published")) {
                                        sendNotification("Zalmetor - " + getString(R.string.zalmetor_processing_hd), false, false);
                                        // Polling resumes when a re-upload reports that all rushes
                                        // are done, or in a minute when none was needed.
                                        checkFilesAreUploaded(result);
                                    } else {
                                        sendNotification("Zalmetor - " + getString(R.string.zalmetor_processing_hd), false, false);
                                        handler.postDelayed(checkStatusRunnable, 60 * 1000);
                                        Log.d("SERVICE_PUBLISH_STATUS", "2");
                                    }
                                } else {
                                    // With no stored pipeline ids the status is not acted on, but
                                    // polling continues every minute.
                                    Log.d("SERVICE_PUBLISH_STATUS", "3");
                                    handler.postDelayed(checkStatusRunnable, 60 * 1000);
                                }
                            }
                        } else {
                            // A failed request keeps polling once a minute, with no limit.
                            handler.postDelayed(checkStatusRunnable, 60 * 1000);
                        }
                    }
                });
    }

    private void checkFilesAreUploaded(JsonObject result) {
        // Records whether any rush went out again. Only if none did does this method schedule the
        // next poll itself.
        boolean resent = false;
        Log.d("CHECKFILES", result.toString());
        // Reading element 0 expects the rushes array to hold at least one rush.
        Log.d("CHECKFILES", result.get("result").getAsJsonObject().get("rushes").getAsJsonArray().get(0).toString());
        for (int i = 0; i < result.get("result").getAsJsonObject().get("rushes").getAsJsonArray().size(); i++) {
            Log.d("CHECKFILESHASHD", String.valueOf(result.get("result").getAsJsonObject().get("rushes").getAsJsonArray().get(i).getAsJsonObject().get("datas").getAsJsonObject().has("hd")));
            if (!result.get("result").getAsJsonObject().get("rushes").getAsJsonArray().get(i).getAsJsonObject().get("datas").getAsJsonObject().has("hd")) {
                // Each Footage is rebuilt from its rush id alone. In re-upload mode, a missing HD
                // file path means that rush is skipped without any retry.
                uploadLocalProcessedFootage(new Footage(getApplicationContext(), result.get("result").getAsJsonObject().get("rushes").getAsJsonArray().get(i).getAsJsonObject().get("id").getAsString()), null, null);
                resent = true;
            } else if (result.get("result").getAsJsonObject().get("rushes").getAsJsonArray().get(i).getAsJsonObject().get("datas").getAsJsonObject().get("hd").getAsJsonObject().get("status").getAsString().equals("postprocessing_error")) {
                uploadLocalProcessedFootage(new Footage(getApplicationContext(), result.get("result").getAsJsonObject().get("rushes").getAsJsonArray().get(i).getAsJsonObject().get("id").getAsString()), null, null);
                resent = true;
            }
        }
        if (!resent) {
            handler.postDelayed(checkStatusRunnable, 60 * 1000);
        }
    }

    /**
     * Broadcasts only when message is non-null. The title parameter, not the field, goes under
     * TITLE, and the pipeline id goes under "vpID".
     */
    public void sendResult(String title, String message) {
        Intent intent = new Intent(RESULT);
        if (message != null) {
            // last records the time of each broadcast actually sent.
            last = System.currentTimeMillis();
            intent.putExtra(TITLE, title);
            intent.putExtra(MESSAGE, message);
            intent.putExtra("vpID", videoPipelineId);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Covers three cases. isReady posts a ready notification (id 2) that opens FeedActivity and
     * removes the progress one. isUploading puts the service in the foreground with notification
     * id 1. Otherwise the service leaves the foreground and id 1 is posted again as a plain
     * notification.
     */
    public void sendNotification(String text, boolean isReady, boolean isUploading) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.icon_notification)
                        .setAutoCancel(true)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(text);
        if (isReady) {
            Intent resultIntent = new Intent(getApplicationContext(), FeedActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            // The back stack built from the activity's declared parent makes Back from the opened
            // screen go to that parent.
            stackBuilder.addParentStack(FeedActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // stopForeground(true) also removes the foreground notification before id 2 is shown.
            stopForeground(true);
            mNotificationManager.cancel(1);
            mNotificationManager.notify(2, mBuilder.build());
        } else {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent resultIntent = new Intent(getApplicationContext(), NotificationActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            stackBuilder.addParentStack(NotificationActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            if (isUploading) {
                // startForeground with the same id on each progress call updates the existing
                // notification instead of adding a new one.
                startForeground(1, mBuilder.build());
            } else {
                stopForeground(true);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(1);
                Notification noti = mBuilder.build();
                // FLAG_ONLY_ALERT_ONCE stops repeated posts of id 1 from sounding or vibrating
                // again while it is showing.
                noti.flags = Notification.FLAG_ONLY_ALERT_ONCE;
                mNotificationManager.notify(1, noti);
            }
        }
    }
}
