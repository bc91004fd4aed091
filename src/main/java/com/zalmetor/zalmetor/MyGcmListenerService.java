/*
 * Turns incoming push messages into system notifications that open a screen chosen by the
 * message's "target". onMessageReceived reads the message, target, title (default "Zalmetor") and
 * picture_url. It stores the send time in the id field and passes these values to
 * sendNotification. sendNotification picks the destination from the target, using the text after
 * "=" as an id or tag. It hands an Intent to buildNotification, which wraps it in a PendingIntent,
 * loads the picture on a worker thread and posts the notification under id.
 */
package com.zalmetor.zalmetor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * This value serves as both the notification id and the PendingIntent request code. It is
     * overwritten for each message and read later by buildNotification.
     */
    private int id = 0;
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String target = data.getString("target");
        String title = data.getString("title","Zalmetor");
        String picture_url = data.getString("picture_url");
        Log.d("GCMDATA",data.toString());
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        // The send time is a long, and the int cast keeps only its low 32 bits, so messages sent
        // at different times usually get different ids. When the key is absent, the id is 0.
        id = (int)data.getLong("google.sent_time",0);
        sendNotification(message,target,title,picture_url);
    }

    /**
     * Create and show a notification for the received GCM message, opening the screen named by the target.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message, String target,String title, String picture_url) {
        final User currentUser = new User(getApplicationContext());
        // When the target is null, or contains none of the words checked below, no notification is
        // posted.
        if(target!=null){
            // to the video experience
            if(target.contains("edit")||target.contains("video")){
                Ion.with(getApplicationContext())
                        .load("GET",getApplicationContext().getString(R.string.host)+"/v1/experiences/"+target.split("=")[1])
                        .setHeader(CustomApplication.header(currentUser))
                        .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A notification is posted only when the request succeeds and the response
                        // has success set to true.
                        if(result!=null&&result.get("success").getAsBoolean()){
                            Intent intent = new Intent(getApplicationContext(),VideoDetailsActivityV2.class);
                            // If the experience cannot be built, the error is printed and the
                            // notification is still posted, but its Intent carries no "experience"
                            // extra.
                            try {
                                intent.putExtra("experience",new Experience(result.get("result").getAsJsonObject()));
                            } catch (Experience.ExperienceException e1) {
                                e1.printStackTrace();
                            }
                            // Cancels any notification with id 2 before this one is posted.
                            dismissNotification();
                            buildNotification(intent,message,title,picture_url);

                        }
                    }
                });
            }else if(target.contains("user")){
                Intent intent = new Intent(getApplicationContext(),ProfileActivity.class);
                // For "user=abc" the profile screen receives "abc" as its "id" extra.
                intent.putExtra("id",target.split("=")[1]);
                buildNotification(intent,message,title,picture_url);
            }else if(target.contains("search")){
                Intent intent = new Intent(getApplicationContext(),TagActivity.class);
                intent.putExtra("tag",target.split("=")[1]);
                buildNotification(intent,message,title,picture_url);
            }
        }
    }

    private void dismissNotification(){
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
    }

    private void buildNotification(final Intent intent,final String message,final String title,final String pictureUrl){
        // If the target activity is already in the task, the activities above it are cleared when
        // the notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android matches PendingIntents by Intent and request code. With flags 0, a matching
        // existing PendingIntent is returned unchanged, including its old extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, id /* Request code */, intent,
                0);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Picasso's get() loads the image synchronously and must not run on the main thread, so
        // the build and post happen on this worker thread.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // A picture that cannot be loaded leaves the notification without it.
                Bitmap picture = null;
                try {
                    picture = Picasso.with(getApplicationContext()).load(pictureUrl).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.icon_notification)
                        .setLargeIcon(picture)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                android.app.Notification notification = notificationBuilder.build();
                // Posting with an id that is already shown replaces that notification rather than
                // adding another.
                notificationManager.notify(id, notification);
                RemoteViews expandedView = notification.contentView;

            }
        });
        worker.start();
    }
}
