/*
 * Collects a title, description, tags and privacy setting for a video, then either edits, deletes
 * or downloads an existing experience through the REST host, or publishes a new one by handing the
 * form and the footage list to GenerateHDService. On the publish path, each footage typed "GOPRO"
 * is pulled from the camera over Wi-Fi on its own background thread: fetchVideo sends a wake
 * packet, copies a window of samples around the footage's moment into a cache MP4, and retries
 * until the copy succeeds. The last fetch to find every such footage holding an HD file dismisses
 * the shared wait dialog, unbinds the process from the Wi-Fi network and starts the service.
 * Facebook and Twitter toggles go through their SDK logins, whose results come back through
 * onActivityResult.
 */
package com.zalmetor.zalmetor;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs in one of two modes chosen by the "isEdit" extra. In edit mode the extras "id", "title",
 * "description", "tags", "public", "calling", "feed_position" and "download" describe the existing
 * video. Otherwise "video_pipeline_id", "preview_id" and "footages" describe the new one.
 */
public class ShareVideoActivity extends AppCompatActivity {


    private Switch privateButton;
    private LinearLayout privateLinearLayout;
    private EditText title;
    private EditText description;
    private EditText tags;
    /**
     * True means public. The privateButton switch shows the opposite, checked for private. The
     * value changes only through changePrivacy, or in edit mode from the "public" extra.
     */
    private boolean isPublic;
    private Button shareButton;
    private Button deleteButton;
    private ImageButton facebookButton;
    private ImageButton twitterButton;
    private ImageButton instagramButton;
    private ImageButton youtubeButton;
    private CallbackManager callbackManager;
    private TwitterLoginButton twitterLoginButton;

    /**
     * Each flag is flipped by its button and drives that button's gold or grey tint. Only the
     * Facebook and Twitter flags are put into the service intent.
     */
    private boolean shareOnTwitter;
    private boolean shareOnFacebook;
    private boolean shareOnInstagram;
    private boolean shareOnYoutube;
    private MixpanelAPI mixpanel;
    private String videoPipelineId;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private boolean isPublished;
    private ScrollView scrollShare;
    private Handler handler;
    /**
     * Created on the UI thread when publishing with camera footage. It is then updated from the
     * fetch threads through runOnUiThread, and dismissed by the fetch that finds every camera file
     * ready.
     */
    private GoproWaitDialog goproWaitDialog;
    private Runnable checkStatusRunnable;
    private String previewID;
    /**
     * Supplies the request header for the PUT and DELETE calls and stores the Facebook token after
     * a successful login.
     */
    private User currentUser;
    private String stable_SSID;

    private Button downloadButton;

    private Tracker mTracker;

    private boolean rerun = true;

    /**
     * Slot 0 holds the auth token and slot 1 the secret. The array is reallocated on each Twitter
     * click and filled before shareOnTwitter can become true, so startGenerateHDService finds both
     * slots set whenever the flag is on.
     */
    private String[] twitterToken;
    /**
     * Read from the "footages" extra. fetchVideo sets the HD file path and moment on each camera
     * entry, and the whole list is then passed to the service.
     */
    private ArrayList<Footage> footages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both analytics clients are obtained first because every click handler below sends its
        // events through mixpanel and mTracker.
        mixpanel =  MixpanelAPI.getInstance(this, getString(R.string.mix_panel_token));
        CustomApplication application = (CustomApplication ) getApplication();
        //get the tracker
        mTracker = application.getDefaultTracker();

        //facebook manager
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Registered before the layout is inflated. The callback touches currentUser and
        // facebookButton, which are assigned later in onCreate; that works because it only fires
        // once a login result arrives through onActivityResult. On success the token is stored on
        // the user and the share flag is flipped, while cancel and error leave the flag as it was.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();
                        currentUser.addFBToken(accessToken.getToken(), getApplicationContext());
                        shareOnFacebook = !shareOnFacebook;
                        if (shareOnFacebook) {
                            facebookButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.ucla_gold));
                        } else {
                            facebookButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.ash_grey));
                        }

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException exception) {

                    }
                });


        // Must run before any findViewById below. The TwitterLoginButton is built in code rather
        // than taken from the layout, and serves only as a login trigger through performClick.
        setContentView(R.layout.activity_share_video);
        twitterLoginButton = new TwitterLoginButton(this);

        currentUser = new User(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar.setNavigationIcon(R.drawable.back);

        toolbar.getNavigationIcon().setTint(ContextCompat.getColor(this, R.color.separotor));

        toolbarTitle.setText(getString(R.string.zalmetor_publish_this_version));
        Typeface.createFromAsset(getAssets(), "fonts/Lato-Light.ttf");
        Typeface latoReg = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

        toolbarTitle.setTypeface(latoReg);
        setSupportActionBar(toolbar);

        isPublished = false;

        videoPipelineId = getIntent().getStringExtra("video_pipeline_id");
        previewID = getIntent().getStringExtra("preview_id");
        footages = (ArrayList<Footage>) getIntent().getSerializableExtra("footages");
        // Starts as public with no share target selected. In edit mode isPublic is overwritten
        // from the extras further down.
        isPublic = true;
        shareOnTwitter = false;
        shareOnFacebook = false;
        shareOnInstagram = false;
        shareOnYoutube = false;
        title = (EditText) findViewById(R.id.share_title);
        description = (EditText) findViewById(R.id.share_description);
        tags = (EditText) findViewById(R.id.share_tags);
        privateLinearLayout = (LinearLayout) findViewById(R.id.private_layout);
        privateButton = (Switch) findViewById(R.id.share_private);
        twitterButton = (ImageButton) findViewById(R.id.twitter_button);
        facebookButton = (ImageButton) findViewById(R.id.facebook_button);
        instagramButton = (ImageButton) findViewById(R.id.instagram_button);
        youtubeButton = (ImageButton) findViewById(R.id.youtube_button);
        shareButton = (Button) findViewById(R.id.share_video_button);
        scrollShare = (ScrollView) findViewById(R.id.scroll_share);

        handler = new Handler();


        // All three fields log the action and scroll the form. Returning false leaves the action
        // unconsumed, so the keyboard's default behaviour, such as moving to the next field, still
        // happens.
        title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d("CLICK", actionId + " " + event);
                scrollThisView(v);
                return false;
            }
        });
        description.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d("CLICK", actionId + " " + event);
                scrollThisView(v);
                return false;
            }
        });
        tags.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d("CLICK", actionId + " " + event);
                scrollThisView(v);
                return false;
            }
        });
        // Rewrites the tags field as space-separated hashtags while typing. For example, "cat dog"
        // splits into "cat" and "dog", which become "#cat#dog", then " #cat #dog", and after
        // dropping the first character "#cat #dog".
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("KEYEVENT CHANGED", s.toString());
                // Text ending in a space is left alone so the user can type a separator. Otherwise
                // the rebuilt string, which never ends in a space, would swallow the space at
                // once.
                if(!String.valueOf(s).endsWith(" ")) {
                    String[] all = String.valueOf(s).split(" ");
                    String hashtags = "";
                    for (int i = 0; i < all.length; i++) {
                        // Empty pieces from repeated spaces are skipped. Words that already start
                        // with '#' are kept as typed, so "#cat" does not become "##cat".
                        if (all[i].length() >= 1) {
                            if (all[i].startsWith("#")) {
                                hashtags += all[i];
                            } else {
                                hashtags += "#" + all[i];
                            }
                        }
                    }
                    // Putting a space before every '#' separates the tags, and the leading space
                    // this adds is cut off below. A result of two characters or fewer, such as "
                    // #" from a lone "#", keeps its leading space.
                    hashtags = hashtags.replace("#", " #");
                    if(hashtags.length() > 2) {
                        hashtags = hashtags.substring(1);
                    }
                    // setText calls back into onTextChanged. The second pass rebuilds the same
                    // string, so this equality check ends the loop. Setting the selection keeps
                    // the cursor at the end after the replacement.
                    if (!tags.getText().toString().equals(hashtags) && hashtags.length() > 0) {
                        Log.d("tags", hashtags + hashtags.length());
                        tags.setText(hashtags);
                        tags.setSelection(hashtags.length());
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        tags.addTextChangedListener(textWatcher);

        // Both the row and the switch go through changePrivacy, so the switch's checked state
        // always follows isPublic.
        privateLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePrivacy();
            }
        });

        privateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePrivacy();
            }
        });


        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A fresh array per click; it is filled either from the active session or from the
                // login result before the flag flips.
                twitterToken = new String[2];

                final TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                // With an active session its token and secret are reused, and the flag toggles
                // immediately without a login.
                if (session != null) {
                    Log.d("Twitter","session open");
                    // if you are already logged in, you can use the session

                    twitterToken[0] = session.getAuthToken().token;
                    twitterToken[1] = session.getAuthToken().secret;
                    shareOnTwitter = !shareOnTwitter;
                    if (shareOnTwitter) {
                        twitterButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.ucla_gold));
                    } else {
                        twitterButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.ash_grey));
                    }


                }else{

                    Log.d("Twitter","session not open");
                    // if not logged in, login via button click and retrieve the session yourself
                    twitterLoginButton.setCallback(new Callback<TwitterSession>() {
                        @Override
                        public void success(Result<TwitterSession> tresult) {
                            Log.d("Twitter","result");
                            shareOnTwitter = !shareOnTwitter;
                            twitterToken[0] = tresult.data.getAuthToken().token;
                            twitterToken[1] = tresult.data.getAuthToken().secret;

                            if (shareOnTwitter) {
                                twitterButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.ucla_gold));
                            } else {
                                twitterButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.ash_grey));
                            }
                        }
                        @Override
                        public void failure(TwitterException exception) {
                            Log.d("TWITTERFAIL",exception.toString());
                        }
                    });
                    // Clicking the hidden login button starts the Twitter login flow. Its result
                    // is delivered to the callback above through onActivityResult.
                    twitterLoginButton.performClick();

                }

            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Starts a Facebook login asking for "publish_actions" when there is no current
                // token or the token lacks that permission. In that case the toggle happens later,
                // in the LoginManager callback's onSuccess.
                if (AccessToken.getCurrentAccessToken() == null) {
                    LoginManager.getInstance().logInWithPublishPermissions(
                            ShareVideoActivity.this,
                            Arrays.asList("publish_actions"));
                }else if(!AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions")){
                    LoginManager.getInstance().logInWithPublishPermissions(
                            ShareVideoActivity.this,
                            Arrays.asList("publish_actions"));
                }
                // Toggles right away only when the user already holds a stored Facebook token.
                // Otherwise the click just logs and waits for the login result.
                if(currentUser.getFacebookToken(getApplicationContext()) != null) {
                    shareOnFacebook = !shareOnFacebook;
                    if (shareOnFacebook) {
                        facebookButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.ucla_gold));
                    } else {
                       facebookButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.ash_grey));
                    }
                }else{
                    Log.d("Facebook","demande les facebook token");
                }
            }
        });

        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the flag and the tint change here; shareOnInstagram is not put into the
                // service intent.
                shareOnInstagram = !shareOnInstagram;
                if (shareOnInstagram) {
                    instagramButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.ucla_gold));
                } else {
                    instagramButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.ash_grey));
                }
            }
        });


        youtubeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the flag and the tint change here; shareOnYoutube is not put into the
                // service intent.
                shareOnYoutube = !shareOnYoutube;
                if (shareOnYoutube) {
                    youtubeButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.ucla_gold));
                } else {
                    youtubeButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.ash_grey));
                }
            }
        });
        boolean isEdit = getIntent().getBooleanExtra("isEdit", false);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Edit mode hides the share targets, relabels the toolbar and button, shows the delete
        // button, and fills the form from the intent extras.
        if(isEdit){

            findViewById(R.id.share_shareable).setVisibility(View.GONE);
            findViewById(R.id.share_shareable_title).setVisibility(View.GONE);
            toolbarTitle.setText(R.string.zalmetor_edit_video_title);
            shareButton.setText(R.string.zalmetor_modify_video);

            deleteButton = (Button) findViewById(R.id.delete_video_button);
            downloadButton = (Button) findViewById(R.id.download_video_button);

            deleteButton.setVisibility(View.VISIBLE);
            Log.d("title",getIntent().getStringExtra("title"));
            Log.d("description",getIntent().getStringExtra("description"));


            title.setText(getIntent().getStringExtra("title"));
            description.setText(getIntent().getStringExtra("description"));
            Log.d("SETTAGS",getIntent().getStringExtra("tags"));
            tags.setText(getIntent().getStringExtra("tags"));
            // The "public" extra defaults to false, so a missing extra shows the video as private
            // with the switch checked.
            isPublic = getIntent().getBooleanExtra("public", false);
            if(!isPublic){
                privateButton.setChecked(true);
            }
            shareButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {

                    // The edit request sends the current title, description, privacy and tags as a
                    // JSON body.
                    JsonObject request_body = new JsonObject();
                    request_body.addProperty("title", title.getText().toString());
                    request_body.addProperty("description", description.getText().toString());
                    request_body.addProperty("public", isPublic);

                    JsonArray tagList = new JsonArray();
                    String requestTags = tags.getText().toString();
                    if(requestTags != null){
                        // The tags text is split on '#', and each piece between markers becomes
                        // one entry of the tags array.
                        for (int i = 0; i < requestTags.split("#").length; i++) {
                            tagList.add(requestTags.split("#")[i]);
                        }
                    }


                    request_body.add("tags", tagList);
                    JSONObject props = new JSONObject();

                    try {

                        // Every analytics branch derives screen_id by comparing the "calling"
                        // extra with the toString() of three activity classes. For any other value
                        // screen_id is left out.
                        props.put("experience_id", getIntent().getStringExtra("id"));

                        String calling = getIntent().getStringExtra("calling");
                        if(calling.equals(FeedActivity.class.toString())){
                            props.put("screen_id", "feed");
                        }else if(calling.equals(ProfileActivity.class.toString())){
                            props.put("screen_id", "profile");
                        }else if(calling.equals(DiscoveryActivity.class.toString())){
                            props.put("screen_id", "search");
                        }

                        props.put("feed_position", getIntent().getIntExtra("feed_position", 0));
                        // Each edited_* flag compares the current value with the extra the
                        // activity was opened with, so unchanged fields report false.
                        props.put("edited_title", !title.getText().toString().equals(getIntent().getStringExtra("title")));
                        props.put("edited_description", !description.getText().toString().equals(getIntent().getStringExtra("description")));
                        props.put("edited_tags", !tags.getText().toString().equals(getIntent().getStringExtra("tags")));
                        props.put("edited_privacy", isPublic != getIntent().getBooleanExtra("public", false));
                        mixpanel.track("action_video_edit", props);
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("feed").setAction("action_video_edit").build());

                    } catch(JSONException ee) {
                        ee.printStackTrace();
                    }



                    // PUT to host/v1/experiences/<id> with the user header. A non-null JSON reply
                    // returns to the previous screen; otherwise only the exception is printed and
                    // the user stays here.
                    Ion.with(getApplicationContext())
                            .load("PUT", getString(R.string.host)+"/v1/experiences/" + getIntent().getStringExtra("id"))
                            .setHeader(CustomApplication.header(currentUser))
                            .setJsonObjectBody(request_body)
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    if (result != null) {
                                        onBackPressed();
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }

            });
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Toast.makeText(getApplicationContext(), "Download Start", Toast.LENGTH_SHORT).show();

                    JSONObject props = new JSONObject();

                    try {

                        props.put("experience_id", getIntent().getStringExtra("id"));

                        String calling = getIntent().getStringExtra("calling");
                        if(calling.equals(FeedActivity.class.toString())){
                            props.put("screen_id", "feed");
                        }else if(calling.equals(ProfileActivity.class.toString())){
                            props.put("screen_id", "profile");
                        }else if(calling.equals(DiscoveryActivity.class.toString())){
                            props.put("screen_id", "search");
                        }

                        props.put("feed_position", getIntent().getIntExtra("feed_position", 0));
                        mixpanel.track("action_video_download", props);
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("feed").setAction("action_video_download").build());

                    } catch(JSONException ee) {
                        ee.printStackTrace();
                    }


                    // Streams the URL from the "download" extra into a file named after the
                    // experience id plus ".mp4" in the Download folder. Ion calls back with the
                    // written file or an error.
                    Ion.with(getApplicationContext())
                            .load(getIntent().getStringExtra("download"))
                            .write(new File("/sdcard/Download/"+getIntent().getStringExtra("id")+".mp4"))
                            .setCallback(new FutureCallback<File>() {
                                @Override
                                public void onCompleted(Exception e, File file) {
                                    // The error and the file are checked separately: any exception
                                    // is printed, and the toast depends only on whether a file
                                    // came back.
                                    if(e != null){
                                        e.printStackTrace();
                                    }
                                    if(file != null){
                                        Toast.makeText(getApplicationContext(), "Download Completed "+(file.getPath()), Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(getApplicationContext(), "Something went wrong sorry" , Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }

            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    JSONObject props = new JSONObject();

                    try {

                        props.put("experience_id", getIntent().getStringExtra("id"));

                        String calling = getIntent().getStringExtra("calling");
                        if(calling.equals(FeedActivity.class.toString())){
                            props.put("screen_id", "feed");
                        }else if(calling.equals(ProfileActivity.class.toString())){
                            props.put("screen_id", "profile");
                        }else if(calling.equals(DiscoveryActivity.class.toString())){
                            props.put("screen_id", "search");
                        }

                        props.put("feed_position", getIntent().getIntExtra("feed_position", 0));
                        mixpanel.track("action_video_delete", props);
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("feed").setAction("action_video_delete").build());

                    } catch(JSONException ee) {
                        ee.printStackTrace();
                    }


                    // DELETE on the same experience path. A non-null reply finishes the activity
                    // rather than going back, so the edit screen closes.
                    Ion.with(getApplicationContext())
                            .load("DELETE", getString(R.string.host)+"/v1/experiences/" + getIntent().getStringExtra("id"))
                            .setHeader(CustomApplication.header(currentUser))
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    if (result != null) {
                                        finish();

                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }

            });
        }else {

            shareButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {


                    JSONObject props = new JSONObject();

                    try {
                        // Counts footages whose type is non-null. For example, three footages with
                        // one untyped give rush_count 2.
                        int rushCount = 0;
                        for (int i = 0; i < footages.size(); i++) {
                            if (footages.get(i).getType() != null) {
                                rushCount++;
                            }
                        }
                        props.put("rush_count", rushCount);
                        // The shared_* values are sent as the literal false, whatever the share
                        // toggles hold.
                        props.put("shared_facebook", false);
                        props.put("shared_twitter", false);
                        props.put("shared_instagram", false);

                        mixpanel.track("action_edit_publish", props);
                        // The tracker is fetched again from the application before sending this
                        // event.
                        mTracker = ((CustomApplication) getApplication()).getDefaultTracker();
                        mTracker.send(new HitBuilders.EventBuilder().setAction("action_edit_publish").build());

                    } catch(JSONException ee) {
                        ee.printStackTrace();
                    }
                    // With camera footage the HD fetch runs first; without any, the service starts
                    // immediately.
                    if(hasGoprosFiles()){
                        AlertDialog.Builder builder = new AlertDialog.Builder(ShareVideoActivity.this);

                        builder.setTitle("Gopro Files");
                        builder.setMessage("Do you wish to generate with HD file (slow) or use normal files?" );

                        builder.setPositiveButton("Normal Files", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                for(int i = 0; i < footages.size(); i++){
                                    if(footages.get(i).getType() != null && footages.get(i).getType().equals("GOPRO")){
                                        footages.get(i).prepareGOPRO();
                                    }
                                }
                                startGenerateHDService();
                                dialog.dismiss();
                            }
                        });

                        builder.setNegativeButton("HD Files", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {

                                reconnectToast();

                                SharedPreferences sharedPreferences = getSharedPreferences("GOPRO-PREFS", MODE_PRIVATE);
                                String coneFirstGoproSSID = sharedPreferences.getString("lastGopro", null);

                                goproWaitDialog = new GoproWaitDialog();
                                goproWaitDialog.setAutoDismiss(false);
                                goproWaitDialog.show(getSupportFragmentManager(), goproWaitDialog.getClass().toString());

                                for(int i = 0; i < footages.size(); i++){
                                    if(footages.get(i).getType() != null && footages.get(i).getType().equals("GOPRO")){
                                        preparesGoprosFiles(footages.get(i));
                                    }
                                }

                            }
                        });
                        AlertDialog dialog = builder.create();

                        SharedPreferences sharedPreferences = getSharedPreferences("GOPRO-PREFS", MODE_PRIVATE);
                        String coneFirstGoproSSID = sharedPreferences.getString("lastGopro", null);

                        // The wait dialog does not dismiss itself. It stays up until fetchVideo
                        // dismisses it once the last camera file is ready.
                        goproWaitDialog = new GoproWaitDialog();
                        goproWaitDialog.setAutoDismiss(false);
                        goproWaitDialog.show(getSupportFragmentManager(), goproWaitDialog.getClass().toString());


                        final ConnectivityManager connection_manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

                        // Registers for Wi-Fi networks on API 22 and up. The process binding
                        // inside the callback happens only on API 23 and up.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                            NetworkRequest.Builder nwBuilder = new NetworkRequest.Builder();
                            nwBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                            connection_manager.registerNetworkCallback(nwBuilder.build(), new ConnectivityManager.NetworkCallback() {
                                @Override
                                public void onAvailable(Network network) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // Binding sends this process's network traffic over the
                                        // Wi-Fi network that became available, so requests to the
                                        // camera host do not take another default route. Reporting
                                        // connectivity marks that network as working.
                                        connection_manager.bindProcessToNetwork(network);
                                        connection_manager.reportNetworkConnectivity(connection_manager.getActiveNetwork(), true);
                                        Log.d("NETWORK1", connection_manager.getActiveNetworkInfo().toString());
                                    }
                                }
                            });
                        }

                        // Starts one background fetch per camera footage. Each fetch, on success,
                        // checks whether all are ready, so whichever finishes last starts the
                        // service.
                        for (int i = 0; i < footages.size(); i++) {
                            if (footages.get(i).getType() != null && footages.get(i).getType().equals("GOPRO")) {
                                preparesGoprosFiles(footages.get(i));
                            }
                        }

                    } else {
                        startGenerateHDService();
                    }
                }
            });
        }

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Records the SSID of the Wi-Fi connection at the time the screen is built.
        stable_SSID = wifiInfo.getSSID();
    }

    private void scrollThisView(TextView v){
        // Each field sits in its TextInputLayout's inner frame, and the scroll goes to the layout's
        // bottom edge so the field stays in view above the keyboard.
        scrollShare.scrollTo(0,((TextInputLayout) v.getParent().getParent()).getBottom());
    }

    private void reconnectToast(){
        Toast.makeText(getApplicationContext(), R.string.zalmetor_gopro_reconnect, Toast.LENGTH_LONG).show();
    }

    /**
     * True as soon as one footage is typed "GOPRO". Untyped entries are skipped, and an empty list
     * gives false.
     */
    private boolean hasGoprosFiles(){
        for(int i = 0; i < footages.size(); i++){
            if(footages.get(i).getType() != null && footages.get(i).getType().equals("GOPRO")){
                return true;
            }
        }
        return false;
    }

    /**
     * Called from the UI thread for plain footage, or from a fetch thread once camera files are
     * ready.
     */
    private void startGenerateHDService(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("HDFILE 1 ", "GOPRO :" +footages.get(0).getHDFile());
                // The intent is built and the service started on a separate thread. It reads the
                // form fields and share flags as they stand when that thread runs.
                Intent serviceVideo= new Intent(getApplicationContext(), GenerateHDService.class);

                serviceVideo.putExtra("previewID", previewID);
                serviceVideo.putExtra("isPublic", isPublic);
                serviceVideo.putExtra("title", title.getText().toString());
                serviceVideo.putExtra("description", description.getText().toString());
                serviceVideo.putExtra("tags", tags.getText().toString());
                serviceVideo.putExtra("videoPipelineId", videoPipelineId);
                // The list carries the HD file paths and moments that fetchVideo set on the camera
                // entries.
                serviceVideo.putExtra("footages", footages);
                serviceVideo.putExtra("facebook", shareOnFacebook);
                serviceVideo.putExtra("twitter", shareOnTwitter);

                // Token extras are added only when Twitter sharing is on; that is exactly the case
                // where twitterToken has been filled.
                if(shareOnTwitter){
                    serviceVideo.putExtra("token", twitterToken[0]);
                    serviceVideo.putExtra("secret", twitterToken[1]);
                }

                startService(serviceVideo);
            }
        }).start();
        try {
            // Blocks the calling thread for one second before the dialog or redirect below, so the
            // worker's startService call normally happens first.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = getSharedPreferences("FIRST-LAUNCH",MODE_PRIVATE);
        // The advice dialog appears at most once: the preference defaults to true and is committed
        // as false after showing. It is also skipped whenever camera footage exists, so that path
        // goes straight to notifications.
        boolean advicePublishNotShown = sharedPreferences.getBoolean("advicePublishNotShown", true);
        if(advicePublishNotShown && !hasGoprosFiles()){
            AlertDialog.Builder builder = new AlertDialog.Builder(ShareVideoActivity.this);

            builder.setTitle(R.string.zalmetor_final_tooltip_title);
            builder.setMessage(R.string.zalmetor_final_tooltip_main_title);
            builder.setPositiveButton(R.string.zalmetor_understood, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    redirectToNotifications();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

            // getButton is called after show() because AlertDialog only creates its buttons once
            // the dialog is shown.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.selective_yellow));

            // Dismissing the dialog by any means, not only through its button, also leads to the
            // notifications screen.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    redirectToNotifications();
                }
            });
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("advicePublishNotShown", false);
            editor.commit();
        } else{
            redirectToNotifications();
        }
    }
    private void redirectToNotifications(){
        Intent activity = new Intent(ShareVideoActivity.this, NotificationActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task, this one
        // included, and makes NotificationActivity the new root.
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(activity);
    }

    private void changePrivacy(){
        // Flips the flag and sets the switch to match: checked when the video becomes private,
        // unchecked when it becomes public.
        isPublic = !isPublic;
        if (!isPublic) {
            privateButton.setChecked(true);
        } else {
            privateButton.setChecked(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwards the result to both SDKs so their pending logins complete and fire the callbacks
        // registered in onCreate.
        twitterLoginButton.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void preparesGoprosFiles(final Footage footage){

        // fetchVideo does blocking network and media I/O and may call itself again, so it runs on
        // its own thread rather than the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                fetchVideo(footage);
            }
        }).start();
    }

    /**
     * Turns 12 hex characters into 6 bytes by parsing each pair in base 16. For example,
     * "0A1B2C3D4E5F" gives 10, 27, 44, 61, 78, 95.
     */
    private static byte[] getMacBytes( String macStr) throws IllegalArgumentException
    {
        Log.d("MAC", macStr + " " + macStr.length());
        byte[] macBytes = new byte[6];
        // Wrong lengths and non-hex digits both surface as IllegalArgumentException, which
        // wakeup's catch-all absorbs.
        if(macStr.length() != 12){
            throw new IllegalArgumentException( "Invalid MAC address..." );
        }
        for( int i = 0; i < 6; i++ )
        {
            try {
                macBytes[i] = (byte)Integer.parseInt( macStr.substring(i*2, i*2+2), 16);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException( "Invalid hex digit..." );
            }
        }
        return macBytes;
    }


    /**
     * Builds a wake packet, six 0xff bytes followed by the MAC repeated sixteen times, and sends
     * it by UDP to port 5555 of the given host. Every failure is only printed.
     */
    public static void wakeup( String ipStr, String macStr)
    {
        Log.d("WOL",ipStr + " : " + macStr);
        // A null MAC, for example when no Wi-Fi BSSID is available, returns before any socket
        // work.
        if(macStr == null) return;
        try
        {
            byte[] macBytes = getMacBytes(macStr.replace(":",""));
            // For a 6-byte MAC this gives 6 + 16 * 6 = 102 bytes.
            byte[] bytes = new byte[6 + 16 * macBytes.length];
            for( int i = 0; i < 6; i++) {
                bytes[i] = (byte) 0xff;
            }
            // i takes the values 6, 12, ..., 96, copying the MAC into each 6-byte slot after the
            // 0xff header.
            for ( int i = 6; i < bytes.length; i += macBytes.length) {
                System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
            }

            InetAddress address = InetAddress.getByName(ipStr);
            Log.d("WOL2",address.toString());
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, 5555);
            DatagramSocket socket = new DatagramSocket();
            socket.send(packet);
            Log.d("WOL3",address.toString());

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Copies samples from the camera file into a cache MP4 covering a window around the footage's
     * moment. The moment is scaled by 1000 to microseconds, and the window extends after
     * milliseconds on each side, also scaled to microseconds. On any failure it calls itself again
     * for the same footage; on success it records the file and, if it is the last one, starts the
     * service.
     */
    void fetchVideo(final Footage footage) {
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);


        // The wake packet targets the camera host, using the BSSID of the current Wi-Fi connection
        // as the MAC.
        wakeup(getString(R.string.gopro_host),wifiManager.getConnectionInfo().getBSSID());

        int audioIdx = -1;
        int videoIdx = -1;
        int before = 6000;
        int after = 6000;
        Log.d("WOL3","extract");
        // Stays true unless the copy loop reaches endTime. Ending on end-of-stream, or an
        // exception, counts as a failure and triggers a retry.
        boolean localFail = true;

        MediaExtractor extractor = new MediaExtractor();
        try {
            // For footage flagged as having HD, "LRV" in the URL is replaced with "MP4" so the
            // full-size file is read instead.
            if(footage.hasHD()) {
                extractor.setDataSource(footage.getGoproVideoUrl().replace("LRV", "MP4"));
            } else{
                extractor.setDataSource(footage.getGoproVideoUrl());
            }
            Log.d("WOL3","extract2" + footage.hasHD());
            int trackCount = extractor.getTrackCount();

            for (int i = 0; i < trackCount; i++) {

                final MediaFormat format = extractor.getTrackFormat(i);
                final String mime = format.getString(MediaFormat.KEY_MIME);
                Log.d("GOPRO", "TRACK: " + mime);

                // Keeps the first track whose MIME type contains "video" and the first containing
                // "audio"; later tracks of either kind are ignored.
                if (videoIdx == -1 && mime.contains("video")) {
                    videoIdx = i;
                } else if (audioIdx == -1 && mime.contains("audio")) {
                    audioIdx = i;
                }
            }
            Log.d("WOL3","extract3" + footage.hasHD());


            // Selecting both tracks makes readSampleData return video and audio samples
            // interleaved in time order.
            extractor.selectTrack(videoIdx);
            extractor.selectTrack(audioIdx);
            final MediaFormat mediaFormat = extractor.getTrackFormat(videoIdx);
            final int bufferSize = mediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);

            Log.d("BEFOREAFTER", before + " " + after);

            // One direct buffer, sized by the video track's maximum input size, is reused for
            // every sample.
            final ByteBuffer byteBuffer =
                    ByteBuffer.allocateDirect(bufferSize).
                            order(ByteOrder.nativeOrder());
            final MediaCodec.BufferInfo bufferInfo =
                    new MediaCodec.BufferInfo();

            // With getDuration() = 20000 the window runs from 14,000,000 to 26,000,000 µs, each
            // end snapped to the closest sync frame. endTime is the sample time found after this
            // first seek.
            extractor.seekTo(footage.getDuration() * 1000 + (after * 1000) , MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            final long endTime = extractor.getSampleTime();

            long headTime = (long) (footage.getDuration() * 1000.0 -  (after * 1000)) ;
            // The start is clamped at zero. For example, getDuration() = 3000 gives 3,000,000 -
            // 6,000,000 < 0, so the copy starts at the file's beginning.
            if(headTime < 0) headTime = 0;

            extractor.seekTo(headTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            final MediaMuxer muxer = new MediaMuxer(getCacheDir() + "tmp_HD_" + footage.getDuration()  +".mp4", MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Video is added first and audio second, giving muxer track indices 0 and 1, which the
            // writeSampleData call below relies on.
            muxer.addTrack(extractor.getTrackFormat(videoIdx));
            muxer.addTrack(extractor.getTrackFormat(audioIdx));
            muxer.start();
            long oldProgress = 0;

            // endTime is the dialog's total. Since oldProgress starts at 0, the first delta
            // includes the start time, so the deltas add up to the latest sample time and reach
            // endTime when the loop stops.
            goproWaitDialog.addComplete((int) endTime);

            while (true) {
                bufferInfo.offset = 0;
                // A negative size means the extractor has run out of samples.
                bufferInfo.size = extractor.readSampleData(byteBuffer, 0);
                if (bufferInfo.size < 0) {
                    break;
                } else {

                    final long presentationTimeUs = extractor.getSampleTime();

                    bufferInfo.presentationTimeUs = extractor.getSampleTime();
                    bufferInfo.flags = extractor.getSampleFlags();


                    Log.d("GOPRO", "TIME: " + presentationTimeUs + " INDEX: " + extractor.getSampleTrackIndex() + " READ: " + bufferInfo.size);
                    Log.d("TOTAL", "TIME: " + presentationTimeUs + " / " + endTime);


                    // The running values are copied into final locals so the Runnable posted to
                    // the UI thread sees this sample's numbers.
                    final long progress = oldProgress;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            goproWaitDialog.showProgress();
                            goproWaitDialog.setTextMesage(getString(R.string.zalmetor_gopro_keep_connect));
                            Log.d("TOTAL DETAIL", presentationTimeUs + " " + progress);
                            goproWaitDialog.addProgressing((int) (presentationTimeUs - progress));

                        }
                    });

                    oldProgress = presentationTimeUs;

                    // Samples from the video track go to muxer track 0; every other selected track
                    // goes to 1.
                    muxer.writeSampleData((extractor.getSampleTrackIndex() == videoIdx) ? 0 : 1, byteBuffer, bufferInfo);
                    extractor.advance();


                    // Reaching the end of the window is the only way the copy counts as a success.
                    if (presentationTimeUs >= endTime) {
                        localFail = false;


                        break;
                    }
                }
            }
            // Releasing the muxer finishes the MP4 file. It is reached only when the loop exits
            // without an exception.
            muxer.release();

        } catch (IOException e) {
            e.printStackTrace();
            if(isGoproConnected())  footage.setHasHD(false);
        } catch(IllegalStateException e){
            e.printStackTrace();
        }
        extractor.release();


        // A missing output file or an incomplete copy restarts the whole fetch for this footage.
        if(!(new File(getCacheDir() + "tmp_HD_" + footage.getDuration()  +".mp4").exists()) || localFail){

            Log.e("GOPRO", "TEMP FILE FAIL");

            fetchVideo(footage);
        }else{
            // The HD path and moment are saved on the footage and persisted under its rush id
            // before the readiness check.
            footage.setHDFile(getCacheDir() + "tmp_HD_"+footage.getDuration()  +".mp4");
            footage.setHDMoment(footage.getShortenMoment());
            footage.saveToSharedMemory(this, footage.getRushId());
            Log.d("GOPRO success",footage.getHDFile());

            // Every fetch thread performs this check, so only the fetch that completes the last
            // camera file moves on to the upload.
            if(goprosFilesAreReadyToUpload()){

                if(goproWaitDialog != null){
                    goproWaitDialog.dismiss();
                }


                final ConnectivityManager connection_manager = (ConnectivityManager) getApplication().getSystemService(CONNECTIVITY_SERVICE);

                // bindProcessToNetwork only exists on API >= 23
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                if (currentapiVersion >= android.os.Build.VERSION_CODES.M ) {
                    // Passing null clears the process binding set by the Wi-Fi network callback,
                    // so the service's upload uses the default network.
                    connection_manager.bindProcessToNetwork(null);
                }

                startGenerateHDService();
            }
        }
    }

    /**
     * True when no footage typed "GOPRO" lacks an HD file. Other footage is ignored, and an empty
     * list gives true.
     */
    public boolean goprosFilesAreReadyToUpload(){
        for(int i = 0; i < footages.size(); i++){
            if(footages.get(i).getType() != null && footages.get(i).getType().equals("GOPRO") && footages.get(i).getHDFile() == null) return false;
        }

        return true;
    }

    /**
     * Blocks for up to the 5-second request timeout, so it is called only from fetchVideo's
     * background thread.
     */
    private boolean isGoproConnected(){
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        try {
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // A plain GET to the camera host on port 8080. A timeout or connection failure comes
            // out of get() as an ExecutionException, and the method returns false.
            String result = Ion.with(this)
                    .load("http://" + getString(R.string.gopro_host) + ":8080")
                    .setTimeout(5000)
                    .asString().get();


            if(result != null){
                Log.d("GOPRO", "2");
                // After a reply, on API 23 and up, each known network is reported as having
                // connectivity before returning true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // We look for the available networks
                    final Network[] networks = connManager.getAllNetworks();

                    for (Network nw : networks) {
                        connManager.reportNetworkConnectivity(nw, true);
                    }
                }

                return true;
            }


        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        Log.d("GOPRO", "3");
        return false;

    }
}
