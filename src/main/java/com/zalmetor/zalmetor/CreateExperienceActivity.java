/*
 * Lets the user pick a short moment from each of up to MAX_FOOTAGE videos or pictures, sends each
 * one to the server, and hands the chosen server preview to ShareVideoActivity. At start,
 * getParameters reads the slot count and the before/after window, fills datas with placeholder
 * slots and calls createVideoPipeline. The pipeline id it gets names both the upload URLs and the
 * Pusher channel that reports ready previews. addMarker puts a chosen moment into the slot at
 * currentFootage and starts prepareVideo on a worker thread, which ends in uploadFootage or a
 * server-side media request. datas, currentFootage and uploadedFootage are shared by the adapter,
 * the fragments and these callbacks.
 */
package com.zalmetor.zalmetor;

import android.Manifest;
import android.animation.Animator;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.gson.JsonObject;
import com.instabug.library.Instabug;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.squareup.picasso.Picasso;
import com.zplesac.connectionbuddy.ConnectionBuddy;
import com.zplesac.connectionbuddy.ConnectionBuddyConfiguration;
import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.OutputFormatUnavailableException;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateExperienceActivity extends AppCompatActivity implements AddMarkerFragment.OnFragmentInteractionListener, Toolbar.OnMenuItemClickListener, ConnectivityChangeListener {

    /**
     * Footage type tags. Each value is compared with Footage.getType() in addMarker and
     * prepareVideo to choose how the moment is drawn and how its media reaches the server.
     */
    public static final String CAMERA = "CAMERA";
    public static final String SELECTED = "SELECTED";
    public static final String VIDEO = "VIDEO";
    public static final String PICTURE = "PICTURE";
    public static final String DROPBOX = "DROPBOX";
    public static final String DRIVE = "DRIVE";
    public static final String GOPRO = "GOPRO";
    public static final String RUSH_LIBRARY = "RUSH_LIBRARY";
    /**
     * Number of timeline slots. It is static and mutable: getParameters overwrites it with the
     * server's moment_count and onRestoreInstanceState with the saved value, and
     * initSelectedFootage creates that many placeholders.
     */
    public static int MAX_FOOTAGE = 5;
    /**
     * Slot colors, used in turn: slot i gets colors[i % 12], so slot 13 takes colors[1]. addMarker
     * copies the placeholder's color onto the footage that replaces it, so a slot keeps its color.
     */
    public static int[] colors = {R.color.footage_a, R.color.footage_b, R.color.footage_c, R.color.footage_d, R.color.footage_e, R.color.footage_f, R.color.footage_g, R.color.footage_h, R.color.footage_i, R.color.footage_j, R.color.footage_k, R.color.footage_l};

    /**
     * SSID recorded by setGopro_SSID, which also stores it under lastGopro in GOPRO-PREFS.
     */
    private String gopro_SSID;

    public SelectFootageFragment selectFootageFragment;
    private CreatePreviewFragment createPreviewFragment;

    private AddMarkerFragment addMarkerFragment;

    private FootageAdapter mAdapter;

    private RecyclerView.LayoutManager mLayoutManager;

    private JsonObject params;

    /**
     * Index of the next slot addMarker fills, and so the count of moments placed. It is raised
     * only when the marker animation ends and lowered by deleteAction.
     */
    public int currentFootage;
    /**
     * Count of footage the server has accepted. allFootageUploaded compares it with
     * currentFootage; editMarker and deleteAction lower it when a rush is dropped.
     */
    public int uploadedFootage;
    private TextView toolbarTitle;
    private Toolbar toolbar;
    private RecyclerView selectedFootageRecylerview;
    /**
     * Timeline slots, shared with FootageAdapter. It starts as MAX_FOOTAGE placeholders, and
     * addMarker replaces entries in place rather than appending.
     */
    ArrayList<Footage> datas;
    private LinearLayoutManager editLayoutManager;
    private EditionAdapter editAdapter;
    private Button postButton;
    private View whiteBar;
    public User currentUser;
    private Typeface latoBold;
    private Typeface latoRegular;
    private View triangle;
    /**
     * Local toggles flipped by audioAction and climaxAction alongside the adapter's own setAudio
     * and setClimax calls.
     */
    private boolean setAudioOff = true;
    private boolean setClimaxOn = true;
    /**
     * -1 means no music or mood chosen; in this class only the setters below change these values.
     */
    private int selectedMusic = -1;
    private int selectedMood = -1;
    private AudioManager audio;
    private Channel channel;
    private Pusher pusher;
    private ArrayList<Channel> channelList;
    /**
     * True until the Pusher connection reports CONNECTED. initPusher builds a new connection only
     * while it is true, and a DISCONNECTED state or an error carrying an exception sets it back.
     */
    private boolean pusherIsLost = true;
    /**
     * Milliseconds kept after and before the chosen moment, read from moment_capture_ms in the
     * parameters response; the VIDEO trim and fetchVideo both use them.
     */
    private int after;
    private int before;
    private RecyclerView editRecycler;
    private View editSeparator;
    private GoogleAccountCredential driveCredential;
    /**
     * Filled on a background thread by setDriveCredential; null until getToken has returned.
     */
    private String driveToken;
    private ArrayList<Footage> driveFilesList;
    private ArrayList<Parameter> moods;
    private ArrayList<Parameter> musics;
    private View root;
    /**
     * Media shared into this activity through Intent.EXTRA_STREAM, either a list or a single item
     * wrapped in a list; null when none was sent.
     */
    private ArrayList<Parcelable> fromIntent;
    private MixpanelAPI mixpanel;
    private Tracker mTracker;
    /**
     * Id of the preview the user last chose; postAction passes it to ShareVideoActivity.
     */
    private String currentPlayingPreviewId;
    /**
     * Fragment last shown in the bottom container, set through setCurrentFragment; many methods
     * branch on its exact class.
     */
    private Fragment currentFragment;
    private VideoPipeline videoPipeline;
    /**
     * SSID of the Wi-Fi in use when the pipeline was created.
     */
    private String stable_SSID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Network change events reach onConnectionChange between onStart and onStop; only reliable
        // mobile and Wi-Fi changes are reported.
        ConnectionBuddyConfiguration networkInspectorConfiguration = new ConnectionBuddyConfiguration.Builder(this).registerForMobileNetworkChanges(true).registerForWiFiChanges(true).notifyOnlyReliableEvents(true).build();
        ConnectionBuddy.getInstance().init(networkInspectorConfiguration);
        // Content transitions must be requested before setContentView, or requestFeature throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.activity_create_experience);
        Log.d("CREATEEXPE", "1");

        Instabug.log("Create Experience Activity");


        // Mixpanel and the Google Analytics tracker each record the screen view.
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mix_panel_token));
        mixpanel.track("screen_edit_playlist");

        mTracker = ((CustomApplication) getApplication()).getDefaultTracker();
        mTracker.setScreenName("screen_feed");

        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        root = findViewById(R.id.create_video_root);
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.create_experience);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbar.setNavigationIcon(R.drawable.close);
        toolbarTitle.setText(getString(R.string.zalmetor_title_select_moment));
        // Built from the stored session; its token goes into the header of every request below.
        currentUser = new User(this);
        datas = new ArrayList<>();
        selectedFootageRecylerview = findViewById(R.id.selected_footage_recycler);
        Log.d("INTENTING", getIntent().toString());
        // A multi-item share carries a list under EXTRA_STREAM; a single share carries one
        // Parcelable, which is wrapped so callers get either a list or null.
        fromIntent = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (fromIntent == null && getIntent().getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            fromIntent = new ArrayList<>();
            fromIntent.add(getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        }


        // Clears old cached media off the main thread. Only files ending in .mp4 or .png whose
        // last change is more than 604800 seconds (7 days) old are deleted, and only when external
        // storage may be read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File dir = new File(getCacheDir().getPath());
                    Log.d("CREATEDIRECTORY", String.valueOf(dir.mkdir()));
                    if (dir.listFiles() != null) {
                        // Seconds since the epoch; a file changed 8 days ago is 691200 seconds
                        // old, past the 604800 limit, so it is deleted.
                        long currentSeconds = System.currentTimeMillis() / 1000;
                        for (int i = 0; i < dir.listFiles().length - 1; i++) {
                            if (dir.listFiles()[i].lastModified() / 1000 < currentSeconds - (60 * 60 * 24 * 7))
                                if (dir.listFiles()[i].getPath().endsWith(".mp4")) {
                                    Log.d("DELETING", String.valueOf(dir.listFiles()[i].getPath() + dir.listFiles()[i].delete()));
                                } else if (dir.listFiles()[i].getPath().endsWith(".png")) {
                                    Log.d("DELETING", String.valueOf(dir.listFiles()[i].getPath() + dir.listFiles()[i].delete()));
                                }
                        }
                    }
                }
            }
        }).start();
        // Shows the first-launch tips unless they were shown before.
        tuto();

        initEditRecycler();

        // On a fresh start the parameters request builds the slots and the pipeline; after
        // recreation onRestoreInstanceState rebuilds them from the bundle instead.
        if (savedInstanceState == null) {
            getParameters();
        }

        postButton = findViewById(R.id.post_button);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postAction();
            }
        });

        // Posted so the root has been measured: before layout its width and height are 0.
        root.post(new Runnable() {
            @Override
            public void run() {


                // The reveal grows from the bottom center, with a radius reaching a top corner so
                // it covers the view: a 1080 x 1920 root gives cx 540, cy 1920 and a radius of
                // about 1994.5.
                int cx = root.getWidth() / 2;
                int cy = root.getHeight();

                float finalRadius = (float) Math.hypot(cx, cy);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Animator anim = ViewAnimationUtils.createCircularReveal(root, cx, cy, 0, finalRadius);
                    anim.setDuration(500);

                    root.setVisibility(View.VISIBLE);

                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    anim.start();
                } else {
                    root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                    root.setVisibility(View.VISIBLE);
                }

            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setOnMenuItemClickListener(this);

        if (savedInstanceState != null) {
            Log.d("createexperience", "Having saved instrance");
        } else {
            Log.d("createexperience", "No saveInstance");
        }
        ((CustomApplication) getApplication()).freeMemory();
    }

    /**
     * Runs only when the activity is recreated from a bundle. It rebuilds the timeline and reads
     * back every key onSaveInstanceState wrote, then reconnects Pusher and refreshes a visible
     * preview fragment.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d("createexperience", "On restore");
        super.onRestoreInstanceState(savedInstanceState);

        // initSelectedFootage builds the adapter and touch helper and appends placeholders sized
        // by the current static MAX_FOOTAGE, before the saved count is read below.
        initSelectedFootage();
        findViewById(R.id.media_picker_text).setVisibility(View.GONE);
        selectedFootageRecylerview.setVisibility(View.VISIBLE);
        // The saved slots replace the placeholders that initSelectedFootage added, in the same
        // list, so the adapter shown is the one its touch helper drags and swipes.
        datas.clear();
        datas.addAll(savedInstanceState.<Footage>getParcelableArrayList("datas"));


        currentUser = savedInstanceState.getParcelable("user");

        videoPipeline = savedInstanceState.getParcelable("videopipeline");

        musics = savedInstanceState.getParcelableArrayList("music");
        moods = savedInstanceState.getParcelableArrayList("mood");

        // Restored after the slots are built; the slots themselves come from the saved datas.
        MAX_FOOTAGE = savedInstanceState.getInt("max_footage");

        currentFootage = savedInstanceState.getInt("currentFootage");
        uploadedFootage = savedInstanceState.getInt("uploadedFootage");
        currentPlayingPreviewId = savedInstanceState.getString("currentPlayingPreviewId");
        after = savedInstanceState.getInt("after");
        before = savedInstanceState.getInt("before");
        mAdapter.notifyDataSetChanged();
        // initPusher connects only when videoPipeline is non-null and no connection is live.
        initPusher();
        // Precondition: currentFragment is non-null here, as its class is read directly.
        Log.d("onrestore cur frag", currentFragment.getClass().toString());
        // A restored preview fragment requests its parameters again.
        if (currentFragment.getClass().equals(CreatePreviewFragment.class)) {
            ((CreatePreviewFragment) currentFragment).getParameters();

        }

    }

    /**
     * Writes the state onRestoreInstanceState reads back; the keys must stay the same in both
     * methods.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d("createexperience", "onsaveInstance");
        savedInstanceState.putParcelableArrayList("datas", datas);
        savedInstanceState.putParcelable("user", currentUser);
        savedInstanceState.putParcelable("videopipeline", videoPipeline);
        savedInstanceState.putParcelableArrayList("music", musics);
        savedInstanceState.putParcelableArrayList("mood", moods);
        savedInstanceState.putInt("max_footage", MAX_FOOTAGE);
        savedInstanceState.putInt("currentFootage", currentFootage);
        savedInstanceState.putInt("uploadedFootage", uploadedFootage);
        savedInstanceState.putString("currentPlayingPreviewId", currentPlayingPreviewId);
        savedInstanceState.putInt("after", after);
        savedInstanceState.putInt("before", before);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Requires the preview fragment to be current, as it is cast without a check. Stops its
     * players, records the publish event, frees memory and opens ShareVideoActivity with the
     * pipeline id, the chosen preview id and the slot list.
     */
    public void postAction() {
        ((CreatePreviewFragment) currentFragment).releasePlayers();

        Instabug.log("Post button pressed video pipeline id : " + videoPipeline.getId() + " preview id " + currentPlayingPreviewId);

        JSONObject props = new JSONObject();

        try {
            // preview_index is the adapter position the preview fragment is playing.
            props.put("preview_index", ((CreatePreviewFragment) currentFragment).mAdapter.currentPlaying);
            props.put("preview_id", currentPlayingPreviewId);
            mixpanel.track("screen_edit_publish", props);
            mTracker.setScreenName("screen_self_edit");

            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        ((CustomApplication) getApplication()).freeMemory();
        Intent intent = new Intent(this, ShareVideoActivity.class);
        intent.putExtra("video_pipeline_id", videoPipeline.getId());
        intent.putExtra("preview_id", currentPlayingPreviewId);
        intent.putExtra("footages", datas);
        startActivity(intent);
        // Slides the new screen in from the left.
        overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
    }

    /**
     * With fewer than three moments chosen, warns once per install before creating. The flag is
     * written as soon as the dialog shows, so later calls go straight to createButtonAction
     * whichever button is pressed.
     */
    public void createButtonListener() {
        if (getNumberOfFootageSelected() < 3) {
            SharedPreferences sharedPref = getSharedPreferences("FIRST-LAUNCH", Context.MODE_PRIVATE);
            if (sharedPref.getBoolean("adviceNumberNotShown", true)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.zalmetor_popin_one_moment_message);
                int createLabel;
                // Exactly one moment uses the one-moment label; zero or two use the two-moment
                // label.
                if (getNumberOfFootageSelected() == 1) {
                    createLabel = R.string.zalmetor_popin_one_moment_create;
                } else {
                    createLabel = R.string.zalmetor_popin_two_moments_create;
                }
                builder.setPositiveButton(createLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        createButtonAction();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.zalmetor_choose_another_media, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Changes fragment only when the selection fragment is not already
                        // current.
                        if (currentFragment != selectFootageFragment) {
                            returnToselectionFragment();
                        }


                        dialog.dismiss();
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.selective_yellow));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.selective_yellow));
                // Written whether the user creates, goes back or dismisses the dialog another way.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("adviceNumberNotShown", false);
                editor.commit();

            } else {
                createButtonAction();
            }
        } else {
            createButtonAction();
        }
    }


    /**
     * Lazily creates the selection fragment with the current parameters and adds it to the bottom
     * container; later calls return the same instance without adding it again.
     */
    public SelectFootageFragment getSelectFootageFragment() {

        if (selectFootageFragment != null) {
            return selectFootageFragment;
        } else {
            selectFootageFragment = SelectFootageFragment.newInstance();
            selectFootageFragment.setParameter(params);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Slide slide = new Slide(Gravity.BOTTOM);
                slide.setDuration(500);
                selectFootageFragment.setAllowEnterTransitionOverlap(true);
                selectFootageFragment.setEnterTransition(slide);
            }

            android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // commitAllowingStateLoss lets this run after state is saved, at the cost of losing
            // the transaction if the activity is then recreated.
            ft.add(R.id.bottom_fragment_container, selectFootageFragment).commitAllowingStateLoss();

            return selectFootageFragment;
        }
    }

    /**
     * Looks up the file path in the MediaStore DATA column for a content URI. The cursor is
     * managed by the activity, and the first row is read, so the URI must match a row.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        startManagingCursor(cursor);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Opens the preview fragment for the slots filled so far. First, if slots remain, the first
     * slot whose id is -1 or -2 gets id -2 and is redrawn; the set flag leaves later ones
     * unchanged. With ids 7, -1, -1 only index 1 becomes -2.
     */
    private void createButtonAction() {
        Instabug.log("Create button pressed ");

        for (Footage footage : datas) {
            if (footage.getRushId() != null) {
                Log.d("RUSHID", footage.getRushId());
            }
        }

        if (currentFootage < MAX_FOOTAGE) {
            boolean set = false;
            for (int i = 0; i < datas.size(); i++) {
                if ((datas.get(i).getId() == -1 || datas.get(i).getId() == -2) && !set) {
                    datas.get(i).setId(-2);
                    mAdapter.notifyItemChanged(i);
                    set = true;
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide(Gravity.TOP);
            slide.setDuration(500);
            slide.setInterpolator(new DecelerateInterpolator());
            // The preview is built from the pipeline id, the live slot list and currentFootage,
            // the number of moments placed.
            createPreviewFragment = CreatePreviewFragment.newInstance(videoPipeline.getId(), datas, currentFootage);
            createPreviewFragment.setEnterTransition(slide);
        } else {
            createPreviewFragment = CreatePreviewFragment.newInstance(videoPipeline.getId(), datas, currentFootage);

        }


        ((CustomApplication) getApplication()).freeMemory();

        // Tagged and stacked as preview: onMenuItemClick, deleteAction, climaxAction and
        // audioAction look it up by that tag to call repost.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.bottom_fragment_container, createPreviewFragment, "preview").addToBackStack("preview")
                .commit();

    }

    /**
     * Also registers this activity again as the toolbar's item listener, as the toolbar's menu is
     * inflated separately in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_experience, menu);

        toolbar.setOnMenuItemClickListener(this);
        return true;
    }

    /**
     * Shows the first-video tips until they load once. The request is a GET with a JSON body
     * naming the first_video category. On success the flag is cleared before the dialog is added;
     * on a null result tuto calls itself again at once, with no pause or limit.
     */
    private void tuto() {

        final SharedPreferences sharedPref = getSharedPreferences(
                "FIRST-LAUNCH", Context.MODE_PRIVATE);

        if (sharedPref.getBoolean("isFirstLaunch", true)) {
            JsonObject json = new JsonObject();
            json.addProperty("category", "first_video");
            Ion.with(this).load("GET", getString(R.string.host) + "/v1/tips").setHeader(CustomApplication.header(currentUser)).setJsonObjectBody(json).asJsonObject().setCallback(
                    new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (result != null) {
                                Log.d("TUTORIAL", result.toString());
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putBoolean("isFirstLaunch", false);
                                editor.commit();
                                TutoDialog tutoDialog = new TutoDialog();
                                tutoDialog.setJson(result);
                                tutoDialog.setScope("first_video");
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                fragmentManager.beginTransaction().add(tutoDialog, "TUTO").commitAllowingStateLoss();
                            } else {
                                tuto();
                            }
                        }
                    }
            );
        }
    }


    /**
     * Opens a Pusher connection for the current pipeline. It does nothing before
     * createVideoPipeline has set videoPipeline, or while pusherIsLost is false, so repeated calls
     * do not open a second live connection.
     */
    public void initPusher() {
        if (videoPipeline != null && pusherIsLost) {
            // Key, host and port come from string resources; the port string must parse as an int,
            // and the socket is unencrypted.
            pusher = new Pusher(getString(R.string.pusher_key), new PusherOptions().setHost(getString(R.string.pusher_host)).setWsPort(Integer.parseInt(getString(R.string.pusher_port))).setEncrypted(false));
            pusher.connect();
            channelList = new ArrayList<>();
            // The channel is named after the pipeline id, e.g. tmp-video-abc for id abc, so the id
            // must already be set.
            channel = pusher.subscribe("tmp-video-" + videoPipeline.getId());
            channel.bind("rush_is_uploaded", new SubscriptionEventListener() {
                @Override
                public void onEvent(String channelName, String eventName, final String data) {


                }
            });
            channel.bind("rush_upload_error", new SubscriptionEventListener() {
                @Override
                public void onEvent(String channelName, String eventName, String data) {
                }
            });
            // Of the four bound events, only preview_is_ready has a handler that acts; the other
            // three are received and ignored.
            channel.bind("preview_is_ready", previewIsReadyEvent);

            channel.bind("error", new SubscriptionEventListener() {
                @Override
                public void onEvent(String channelName, String eventName, String data) {
                }
            });

            channelList.add(channel);

            pusher.connect();
            // The state listener keeps pusherIsLost current: DISCONNECTED sets it, CONNECTED
            // clears it, and any other state leaves it unchanged.
            pusher.connect(new ConnectionEventListener() {
                @Override
                public void onConnectionStateChange(ConnectionStateChange change) {
                    Log.d("pusher change", change.toString() + change.getCurrentState().toString());
                    if (change.getCurrentState().equals(ConnectionState.DISCONNECTED)) {
                        pusherIsLost = true;
                    } else if (change.getCurrentState().equals(ConnectionState.CONNECTED)) {
                        pusherIsLost = false;
                    }
                }

                @Override
                public void onError(String message, String code, Exception e) {
                    Log.d("pusher error", message + " " + code);
                    // Only errors that carry an exception mark the connection as lost.
                    if (e != null) {
                        pusherIsLost = true;
                        e.printStackTrace();
                    }
                }
            });

            Log.d("pusher", pusher.getConnection().getState().toString());
        }
    }

    /**
     * Fetches the session parameters and drives setup: moment count, capture window, music and
     * mood lists, then the placeholder slots and the pipeline. musics and moods are reset before
     * the request, and a request failing with an exception is sent again immediately.
     */
    private void getParameters() {
        musics = new ArrayList<>();
        moods = new ArrayList<>();
        Ion.with(this).load("GET", getString(R.string.host) + "v1/vp/parameters").setHeader(CustomApplication.header(currentUser)).asJsonObject().setCallback(
                new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {
                        // After the retry is sent the callback falls through; the setup below runs
                        // only for a non-null result.
                        if (e != null) {
                            e.printStackTrace();
                            getParameters();
                        }
                        Log.d("PARAMETERS", String.valueOf(result));
                        if (result != null) {

                            // Expects result.moment_count as an int and
                            // result.moment_capture_ms.before and after in ms; a missing key
                            // throws inside this callback.
                            MAX_FOOTAGE = result.get("result").getAsJsonObject().get("moment_count").getAsInt();

                            before = result.get("result").getAsJsonObject().get("moment_capture_ms").getAsJsonObject().get("before").getAsInt();

                            after = result.get("result").getAsJsonObject().get("moment_capture_ms").getAsJsonObject().get("after").getAsInt();


                            // Kept for the selection fragment, which createVideoPipeline or
                            // getSelectFootageFragment may create later.
                            params = result;

                            if (selectFootageFragment != null) {
                                selectFootageFragment.setParameter(params);
                            }
                            int i;
                            for (i = 0; i < result.get("result").getAsJsonObject().get("musics").getAsJsonArray().size(); i++) {
                                Parameter music = new Parameter(result.get("result").getAsJsonObject().get("musics").getAsJsonArray().get(i).getAsJsonObject());
                                musics.add(music);
                                // Icons are prefetched into Picasso's cache so they appear without
                                // delay later; empty icon strings are skipped.
                                if (!music.getIcon().isEmpty()) {
                                    Picasso.with(getApplicationContext()).load(music.getIcon()).fetch();
                                }

                            }

                            for (i = 0; i < result.get("result").getAsJsonObject().get("moods").getAsJsonArray().size(); i++) {
                                Parameter mood = new Parameter(result.get("result").getAsJsonObject().get("moods").getAsJsonArray().get(i).getAsJsonObject());
                                moods.add(mood);
                                if (!mood.getIcon().isEmpty()) {
                                    Picasso.with(getApplicationContext()).load(mood.getIcon()).fetch();
                                }
                            }

                            // Slots are built only now, once MAX_FOOTAGE holds the server's value.
                            initSelectedFootage();


                            // Both counters restart at 0 for the new pipeline.
                            currentFootage = 0;
                            uploadedFootage = 0;
                            createVideoPipeline();

                        }
                    }
                }
        );
    }

    /**
     * Sets up the vertical list of edit options, which showEdit shows and hides.
     */
    private void initEditRecycler() {
        editRecycler = findViewById(R.id.edit_parameters_recycler);
        editSeparator = findViewById(R.id.edit_separator);
        editLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        editRecycler.setLayoutManager(editLayoutManager);
        editAdapter = new EditionAdapter(this);
        editRecycler.setAdapter(editAdapter);
        editRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press on empty space, with no item under the touch, closes the edit panel;
                // returning false still lets the list handle the event.
                if (event.getAction() == MotionEvent.ACTION_DOWN && editRecycler.findChildViewUnder(event.getX(), event.getY()) == null) {
                    showEdit(false);
                }
                return false;
            }
        });

    }

    /**
     * Asks the server for a new pipeline id. videoPipeline is replaced at once, so it is non-null
     * but without an id until the response arrives. On success it connects Pusher, records the
     * SSID and adds the selection fragment; a null result sends the request again immediately, and
     * success false ends here.
     */
    private void createVideoPipeline() {
        videoPipeline = new VideoPipeline();
        Ion.with(this).load("POST", getString(R.string.host) + "v1/vp").setHeader("X-Auth-Token", currentUser.getToken()).asJsonObject().setCallback(
                new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            if (result.get("success").getAsBoolean()) {
                                videoPipeline.setId(result.get("result").getAsJsonObject().get("tmp_video_id").getAsString());
                                Log.d("VIDEOPIPELINE", videoPipeline.getId());
                                Instabug.log("Get video pipeline id : " + videoPipeline.getId() + " user id : " + currentUser.get_id() + " fullname : " + currentUser.getFullName());

                                initPusher();

                                WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                stable_SSID = wifiInfo.getSSID();

                                final android.os.Handler handler = new Handler();
                                // Posted to this thread's looper, so the fonts and the fragment
                                // are set up after the current callback returns.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        latoRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
                                        latoBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
                                        toolbarTitle.setTypeface(latoRegular);

                                        // Always makes a new selection fragment here, replacing
                                        // any instance getSelectFootageFragment made earlier.
                                        selectFootageFragment = SelectFootageFragment.newInstance();
                                        selectFootageFragment.setParameter(params);

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            Slide slide = new Slide(Gravity.BOTTOM);
                                            slide.setDuration(500);
                                            selectFootageFragment.setAllowEnterTransitionOverlap(true);
                                            selectFootageFragment.setEnterTransition(slide);
                                        }


                                        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                        ft.add(R.id.bottom_fragment_container, selectFootageFragment).commitAllowingStateLoss();

                                    }
                                });
                            }
                        } else {
                            createVideoPipeline();
                        }

                    }
                }
        );
    }

    /**
     * Builds the horizontal timeline: appends MAX_FOOTAGE colored placeholders to datas, binds
     * FootageAdapter to that same list and attaches drag and swipe handling. It appends without
     * clearing, so a caller restoring a saved list clears datas afterward.
     */
    private void initSelectedFootage() {
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        selectedFootageRecylerview.setLayoutManager(mLayoutManager);
        // Keeps up to 20 off-screen slot views, so scrolling back reuses them instead of
        // rebinding.
        selectedFootageRecylerview.setItemViewCacheSize(20);
        for (int i = 0; i < MAX_FOOTAGE; i++) {
            datas.add(new Footage(colors[i % colors.length]));
        }
        mAdapter = new FootageAdapter(datas, this);
        selectedFootageRecylerview.setAdapter(mAdapter);

        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(mAdapter, this);

        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(selectedFootageRecylerview);

    }

    /**
     * Back steps out in order: a slot selection is cleared first; from the marker or preview
     * fragment it returns to the selection fragment; from the selection fragment it asks before
     * finishing. Nothing happens while currentFragment is null, and the default back runs only
     * while no adapter exists.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment != null) {
            Instabug.log("On back pressed current fragment name " + currentFragment.getClass().getName());
            if (mAdapter != null) {
                if (mAdapter.getSelected() != -1) {
                    mAdapter.unSelectAll();
                    switchToolbar(false, 0);
                    showEdit(false);
                } else if (currentFragment.getClass().equals(AddMarkerFragment.class)) {
                    android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.bottom_fragment_container, selectFootageFragment).commit();
                    selectFootageFragment.onResume();
                    postButton.setVisibility(View.GONE);
                } else if (currentFragment.getClass().equals(CreatePreviewFragment.class)) {
                    android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.bottom_fragment_container, selectFootageFragment).commit();
                    selectFootageFragment.onResume();
                    postButton.setVisibility(View.GONE);
                } else {
                    Log.d("back", "out");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.zalmetor_close_edit_title);
                    builder.setMessage(R.string.zalmetor_close_edit_message);
                    // The close button only dismisses the dialog; the confirm button, set as the
                    // negative one, finishes the activity.
                    builder.setPositiveButton(R.string.zalmetor_close_edit_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.zalmetor_close_edit_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    // Button colors can only be set after show, once the buttons exist.
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.selective_yellow));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.selective_yellow));
                }
            } else {
                super.onBackPressed();
            }
        }

    }

    @Override
    public void onPause() {
        Log.d("CREATEE", "onpause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Ends the connectivity registration made in onStart.
     */
    @Override
    public void onStop() {
        Log.d("CREATEE", "onstop");
        super.onStop();
        ConnectionBuddy.getInstance().unregisterFromConnectivityEvents(this);
    }

    @Override
    public void onDestroy() {
        Log.d("CREATEE", "ondestroy");
        // Disconnect from the Pusher servers
        if (pusher != null) {
            pusher.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Resumes the slot views and registers for connectivity events; onStop undoes the
     * registration.
     */
    @Override
    protected void onStart() {
        Log.d("CREATEEE", "onstart");
        super.onStart();
        if (mAdapter != null) {
            Log.d("CREATEPAUSE", "onresume");
            mAdapter.onResume();
        }

        ConnectionBuddy.getInstance().registerForConnectivityEvents(this, this);
    }

    /**
     * Volume keys always adjust the music stream and show the volume UI; they are consumed here.
     * Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        Log.d("KEYYY", keyCode + " " + event.toString());
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: // increase volume
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN: // decrease volume
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;

            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Only logs the type, state and strength of each network change.
     */
    @Override
    public void onConnectionChange(ConnectivityEvent event) {
        Instabug.log("CONNECTIONCHANGE_TYPE " + event.getType().toString());
        Instabug.log("CONNECTIONCHANGE_STATE " + event.getState().toString());
        Instabug.log("CONNECTIONCHANGE_STRE " + event.getStrength().toString());
    }


    @Override
    public void onFragmentInteraction(Uri uri) {

    }


    /**
     * Puts a chosen moment, position in ms, into the slot at currentFootage, animating a copy from
     * the player to that slot. The slot's data is replaced and processing starts when the
     * animation begins; currentFootage is raised and the button enabled again when it ends. Needs
     * currentFootage to index a slot with a bound holder and the timeline to have a child.
     */
    public void addMarker(final Footage footage, final int position, final VideoView vView, final Button button) {

        Log.d("ONCLICK", position + footage.getPath());
        // Screen positions: vid for the player, correc for the container the overlay is added to,
        // dest for the target slot.
        int vid[] = new int[2];
        int dest[] = new int[2];
        int correc[] = new int[2];
        vView.getLocationOnScreen(vid);
        final RelativeLayout target = (RelativeLayout) root.getParent();
        target.getLocationOnScreen(correc);
        dest[0] = 0;
        datas.get(currentFootage).getHolder().surfaceView.getLocationOnScreen(dest);


        // When the target slot is off screen, the timeline scrolls to it and the destination is
        // estimated from the timeline's bounds: a quarter slot in from the left, or two slots in
        // from the right for the last slot, at its vertical center.
        if (!datas.get(currentFootage).getHolder().surfaceView.isAttachedToWindow()) {
            if (currentFootage < MAX_FOOTAGE - 1) {
                selectedFootageRecylerview.smoothScrollToPosition(currentFootage);
                dest[0] = selectedFootageRecylerview.getLeft() + selectedFootageRecylerview.getChildAt(0).getWidth() / 4;
            } else {
                selectedFootageRecylerview.smoothScrollToPosition(currentFootage + 1);
                dest[0] = selectedFootageRecylerview.getRight() - selectedFootageRecylerview.getChildAt(0).getWidth() * 2;
            }

            dest[1] = selectedFootageRecylerview.getTop() + selectedFootageRecylerview.getHeight() / 2;
        }

        // Scale from player to slot size: a 1000 px wide player and a 200 px wide slot give 0.2.
        float scaleX = (float) selectedFootageRecylerview.getChildAt(0).getWidth() / (float) vView.getWidth();
        float scaleY = (float) selectedFootageRecylerview.getChildAt(0).getHeight() / (float) vView.getHeight();

        final ImageView tmpAnim = new ImageView(this);


        // The overlay starts exactly over the player, placed by margins equal to the player's
        // screen position minus the container's.
        RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(vView.getWidth(), vView.getHeight());
        ll.setMargins(vid[0] - correc[0], vid[1] - correc[1], 0, 0);

        tmpAnim.setLayoutParams(ll);
        target.addView(tmpAnim, ll);

        // The overlay's look depends on the type: a dim black box for videos, the picture itself,
        // or the frame at the moment for Dropbox, GOPRO and library rushes.
        if (footage.getType().equals(VIDEO)) {
            tmpAnim.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            tmpAnim.setAlpha(0.5f);

        } else if (footage.getType().equals(PICTURE)) {
            BitmapWorker.bitmapLoader(footage.getPath(), tmpAnim, 100, 100);

        } else if (footage.getType().equals(DRIVE)) {
            // A Drive item with a duration is drawn as a video; one without is loaded as an image
            // from its path.
            if (footage.getDriveDuration().length() > 0) {
                tmpAnim.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
                tmpAnim.setAlpha(0.5f);
            } else {
                Picasso.with(this).load(footage.getPath()).into(tmpAnim);
            }

        } else if (footage.getType().equals(DROPBOX)) {
            // getFrameAtTime takes microseconds, so a moment at 2500 ms is read at 2,500,000.
            footage.setSelectedMomentImage(footage.getMediaMetadataRetriever().getFrameAtTime(position * 1000), this);
            tmpAnim.setImageBitmap(footage.getSelectedMomentImage());
        } else if (footage.getType().equals(GOPRO)) {
            footage.setSelectedMomentImage(footage.getMediaMetadataRetriever().getFrameAtTime(position * 1000), this);
            tmpAnim.setImageBitmap(footage.getSelectedMomentImage());
        } else if (footage.getType().equals(RUSH_LIBRARY)) {
            footage.setSelectedMomentImage(footage.getMediaMetadataRetriever().getFrameAtTime(position * 1000), this);
            tmpAnim.setImageBitmap(footage.getSelectedMomentImage());
        }

        Instabug.log("Adding marker on " + footage.getPath() + " file lenght " + new File(footage.getPath()).length() + " selected time : " + footage.getDuration() + " total time a " + footage.getTotalTimeInMillisec());
        Log.d("ADDING", "Adding marker on " + footage.getPath() + " file lenght " + new File(footage.getPath()).length() + " selected time : " + footage.getDuration() + " total time a " + footage.getTotalTimeInMillisec());

        // The correction terms cancel, so the shift is dest minus vid: a player at x 40 and a slot
        // at x 600 move by 560.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, dest[0] - correc[0] - (vid[0] - correc[0]), 0, dest[1] - correc[1] - (vid[1] - correc[1]));
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, scaleX, 1, scaleY);

        scaleAnimation.setDuration(500);
        translateAnimation.setDuration(500);

        // true makes the scale and translation share one interpolator.
        AnimationSet set = new AnimationSet(true);

        set.addAnimation(scaleAnimation);
        set.addAnimation(translateAnimation);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The moment is stored in the duration field; getNumberOfFootageSelected counts a
                // slot once this is 0 or more.
                footage.setDuration(position);
                // The slot index is captured now because currentFootage advances only in
                // onAnimationEnd; processing and uploads keep this saved index.
                final int keepingPosition = currentFootage;
                prepareVideo(footage, footage, keepingPosition);
                // The footage takes the placeholder's color before it replaces the placeholder in
                // datas.
                footage.setColor(datas.get(currentFootage).getColor());
                datas.set(currentFootage, footage);
                mAdapter.notifyItemChanged(currentFootage);
                mAdapter.notifyItemChanged(currentFootage + 1);
                // Pictures and library rushes return to the selection fragment as soon as the
                // animation starts, stacked under the footage tag.
                if (footage.getType().equals(PICTURE) || footage.getType().equals(RUSH_LIBRARY)) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.bottom_fragment_container, selectFootageFragment, "footage").addToBackStack("footage")
                            .commitAllowingStateLoss();
                    selectFootageFragment.onResume();
                }

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                vView.start();
                tmpAnim.setVisibility(View.GONE);
                tmpAnim.setImageBitmap(null);
                target.removeView(tmpAnim);
                // Advances only after the animation, so calls made during it still target the same
                // slot.
                currentFootage++;
                button.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }


        });
        tmpAnim.startAnimation(set);

    }

    /**
     * Prepares one footage on a new worker thread attached to it, so the footage can stop it.
     * Local pictures and videos end in uploadFootage; Drive, Dropbox and library items become
     * server-side media requests; GOPRO items go through fetchVideo. In every call shown, tmp and
     * footage are the same object, so changes through either are seen by both.
     */
    private void prepareVideo(final Footage tmp, final Footage footage, final int keepingPosition) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {


                if (footage.getType().equals(PICTURE)) {
                    footage.preparePhoto();
                    uploadFootage(footage, keepingPosition);
                } else if (footage.getType().equals(VIDEO)) {
                    // Cuts the window around the moment once; editMarker clears the trimmed flag
                    // so a moved moment is cut again.
                    if (!tmp.isTrimmed()) {
                        tmp.trim(getApplicationContext(), before, after);
                    }


                    ContentResolver resolver = getApplicationContext().getContentResolver();
                    ParcelFileDescriptor parcelFileDescriptor = null;

                    try {
                        // The transcoder reads the cut through a file descriptor opened read-only.
                        parcelFileDescriptor = resolver.openFileDescriptor(Uri.parse("file://" + tmp.getShortenFile()), "r");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // Without the cut there is nothing to transcode: it is made again a few
                        // seconds later.
                        tmp.isTrimmed(false);
                        if (waitBeforeRetry()) {
                            prepareVideo(tmp, footage, keepingPosition);
                        }
                        return;
                    }
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();


                    MediaTranscoder.Listener listener = new MediaTranscoder.Listener() {
                        @Override
                        public void onTranscodeProgress(double progress) {
                            Log.d("onTranscode", "onTranscodeProgress : " + progress);
                            // Footage ids -1 and -3 get no progress display; any other id shows
                            // it.
                            if (footage.getId() != -1 && footage.getId() != -3) {
                                try {
                                    footage.setTranscodeProgress(progress);

                                    footage.getLabel().setVisibility(View.VISIBLE);
                                    footage.getHolder().cache.setVisibility(View.VISIBLE);
                                    footage.getHolder().progressCache.setVisibility(View.VISIBLE);
                                    footage.getLabel().setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));

                                    footage.getLabel().setVisibility(View.VISIBLE);
                                    // Transcoding fills the first half of the slot's progress:
                                    // progress 0.6 shows 30% and, for a 200 px slot, sets a 200 *
                                    // 50 * 0.6 / 100 = 60 px bar.
                                    footage.getLabel().setText(String.valueOf((int) (50 * progress)) + "%");
                                    footage.getHolder().progressCache.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), footage.getColor()));
                                    ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams((int) (footage.getHolder().surfaceView.getWidth() * 50 * progress / 100), ViewGroup.LayoutParams.MATCH_PARENT);
                                    footage.getHolder().progressCache.getLayoutParams().width = (int) (footage.getHolder().surfaceView.getWidth() * 50 * progress / 100);
                                    Instabug.log("Transcoding footage " + footage.getPath() + " progress " + progress);

                                } catch (Exception e) {
                                    Log.d("UPDATEONTRANSCODE", "CATCHING EXCEPTION ON VISIBILITY UPDATE");
                                    e.printStackTrace();

                                }
                            }
                        }

                        @Override
                        public void onTranscodeCompleted() {
                            Log.d("onTranscode", "onTranscodeCompleted");
                            Instabug.log("Transcoding footage " + footage.getPath() + "onTranscodeCompleted");
                            // Marking it transcoded also ends the stall watcher's loop.
                            footage.isTranscoded(true);
                            uploadFootage(footage, keepingPosition);
                        }

                        @Override
                        public void onTranscodeCanceled() {
                            Log.d("onTranscode", "onTranscodeCanceled");
                            Instabug.log("Transcoding footage " + footage.getPath() + "onTranscodeCanceled");
                        }

                        @Override
                        public void onTranscodeFailed(Exception exception) {
                            Instabug.log("Transcoding footage " + footage.getPath() + "onTranscodeFailer e =" + exception.toString());
                            Log.d("onTranscode", String.valueOf(exception));
                            // When the output format is unavailable, FFmpeg makes the file
                            // instead; this block is synchronized on the listener.
                            if (exception.getClass().equals(OutputFormatUnavailableException.class)) {
                                synchronized (this) {
                                    Log.d("TRANSCODING", "FFMPEG");
                                    FFmpeg ffmpeg = FFmpeg.getInstance(CreateExperienceActivity.this.getApplicationContext());
                                    try {
                                        // Loads the FFmpeg binary; its outcome is only logged.
                                        ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                                            @Override
                                            public void onStart() {
                                            }

                                            @Override
                                            public void onFailure() {
                                                Log.d("FFMPEG LOAD", "FAIL");
                                            }

                                            @Override
                                            public void onSuccess() {
                                                Log.d("FFMPEG LOAD", "SUCCESS");
                                            }

                                            @Override
                                            public void onFinish() {
                                                Log.d("FFMPEG LOAD", "FInish");
                                            }
                                        });
                                    } catch (FFmpegNotSupportedException e) {
                                        // Handle if FFmpeg is not supported by device
                                        e.printStackTrace();
                                    }

                                    try {
                                        // Scales to 180 px high with an even width that keeps the
                                        // aspect (-2), using libx264 at the ultrafast preset. The
                                        // output adds ffmpeg_transcode before .mp4, so clip.mp4
                                        // becomes clipffmpeg_transcode.mp4.
                                        String cmd = " -i " + tmp.getShortenFile() + " -strict -2 -vf scale=-2:180 -preset ultrafast  -c:v libx264 " + tmp.getShortenFile().replace(".mp4", "ffmpeg_transcode.mp4");
                                        ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                                            @Override
                                            public void onStart() {
                                            }

                                            @Override
                                            public void onProgress(String message) {
                                                Log.d("FFMPEG PROGRESS 1", message);
                                                // Progress lines carry time=HH:MM:SS.xx and the
                                                // seconds field drives the display: time=00:00:07.00
                                                // gives 7 * 50 / 14 = 25.0, cut to its first two
                                                // characters as 25%, and a 200 * 50 * 7 / 1400 = 50
                                                // px bar on a 200 px slot.
                                                if (message.split("time=").length > 1) {
                                                    Log.d("FFMPEG_PARSING", message.split("time=")[1].split(" ")[0].split(":")[2]);
                                                    if (footage.getId() != -1 && footage.getId() != -3) {
                                                        footage.getLabel().setVisibility(View.VISIBLE);
                                                        footage.getHolder().cache.setVisibility(View.VISIBLE);
                                                        footage.getLabel().setVisibility(View.VISIBLE);
                                                        footage.getLabel().setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                                                        footage.getLabel().setText(String.valueOf((Float.valueOf(message.split("time=")[1].split(" ")[0].split(":")[2])) * 50 / 14).substring(0, 2) + "%");
                                                        footage.getHolder().progressCache.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), footage.getColor()));
                                                        ConstraintLayout.LayoutParams rl = new ConstraintLayout.LayoutParams((int) (footage.getHolder().surfaceView.getWidth() * 50 * Float.valueOf(message.split("time=")[1].split(" ")[0].split(":")[2]) / 1400), ViewGroup.LayoutParams.MATCH_PARENT);
                                                        footage.getHolder().progressCache.setLayoutParams(rl);
                                                    }
                                                }

                                            }

                                            @Override
                                            public void onFailure(String message) {
                                                Log.d("FFMPEG FAIL 1", message);
                                                // As on other failures, the untranscoded cut is uploaded.
                                                tmp.setTranscodeFile(tmp.getShortenFile());
                                                footage.isTranscoded(true);
                                                uploadFootage(footage, keepingPosition);
                                            }

                                            @Override
                                            public void onSuccess(String message) {
                                                Log.d("FFMPEG SUCCESS 1", message);
                                                // The FFmpeg output replaces the MediaTranscoder
                                                // path as the file to upload.
                                                tmp.setTranscodeFile(tmp.getShortenFile().replace(".mp4", "ffmpeg_transcode.mp4"));
                                                Log.d("FFMPEG SUCCESS 1", tmp.getTranscodeFile());
                                                uploadFootage(footage, keepingPosition);
                                            }

                                            @Override
                                            public void onFinish() {
                                                Log.d("FFMPEG SUCCESS 1", "finish");
                                            }
                                        });
                                    } catch (FFmpegCommandAlreadyRunningException e) {
                                        // If FFmpeg is already busy with another footage, this one
                                        // uploads its untranscoded cut.
                                        Log.d("FFMPEGUSED", "already using");
                                        e.printStackTrace();
                                        tmp.setTranscodeFile(tmp.getShortenFile());
                                        footage.isTranscoded(true);
                                        uploadFootage(footage, keepingPosition);
                                    }
                                }
                            } else if (exception.getClass().equals(IOException.class)) {
                                Log.d("TRANSCODING", "RECURSIVELY WAITING");
                                prepareVideo(tmp, footage, keepingPosition);
                            } else {
                                // Any other failure uploads the untranscoded cut.
                                Log.d("TRANSCODING", "NO TRANSCODE" + exception.toString());
                                tmp.setTranscodeFile(tmp.getShortenFile());
                                footage.isTranscoded(true);

                                uploadFootage(footage, keepingPosition);
                            }
                        }
                    };

                    Log.d("PREPAREVIDEOSHORTENFILE", tmp.getShortenFile() + " => " + tmp.getShortenFile().replace(".mp4", "_transcode.mp4"));
                    // Transcodes to a copy named with _transcode before .mp4, using
                    // Export320x180Strategy; the returned future is kept on the footage.
                    tmp.setTranscoder(MediaTranscoder.getInstance().transcodeVideo(fileDescriptor, tmp.getShortenFile().replace(".mp4", "_transcode.mp4"), new Export320x180Strategy(), listener));

                    // Stall watcher: every 5 s it compares the transcode progress, and if it has
                    // not moved and the file is still not transcoded, it stops the processing
                    // thread and uploads the untranscoded cut. Setting transcoded ends its loop.
                    tmp.setTranscoderDeamon(new Thread(
                            new Runnable() {

                                @Override
                                public void run() {
                                    while (!footage.isTranscoded()) {
                                        Log.d("DEAMON", "1");
                                        double oldProgress = footage.getTranscodeProgress();
                                        try {
                                            Log.d("DEAMON", "2");
                                            Thread.sleep(5000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        Log.d("DEAMON", "3");
                                        if (!footage.isTranscoded() && oldProgress == footage.getTranscodeProgress()) {
                                            Log.d("DEAMON", "4");
                                            // not answering anymore
                                            footage.killProcessingThread();
                                            tmp.setTranscodeFile(tmp.getShortenFile());
                                            footage.isTranscoded(true);
                                            uploadFootage(footage, keepingPosition);
                                        }
                                    }
                                }
                            }
                    ));

                    // The default upload path is the _transcode copy; the fallbacks above replace
                    // it with the cut or the FFmpeg output.
                    tmp.setTranscodeFile(tmp.getShortenFile().replace(".mp4", "_transcode.mp4"));
                } else if (footage.getType().equals(DRIVE)) {

                    // The server fetches the file from Drive itself: the request names the file, a
                    // token and the moment as start_time, and no file is uploaded from the device.
                    JsonObject json = new JsonObject();
                    JsonObject media = new JsonObject();
                    JsonObject source = new JsonObject();
                    media.addProperty("source_type", "google_drive");
                    media.addProperty("source", footage.getDriveFileID());
                    try {
                        // getToken blocks, which this worker thread allows.
                        footage.setDriveToken(getDriveCredential().getToken());
                        media.addProperty("token", getDriveCredential().getToken());
                    } catch (IOException | GoogleAuthException e) {
                        e.printStackTrace();
                        // Without a token the server cannot fetch the file: the token is asked
                        // again a few seconds later.
                        if (waitBeforeRetry()) {
                            prepareVideo(tmp, footage, keepingPosition);
                        }
                        return;
                    }

                    media.addProperty("start_time", footage.getDuration());
                    source.addProperty("id", footage.getDriveFileID());
                    source.addProperty("absolute_start_time", footage.getDuration());
                    json.add("media", media);
                    json.add("source", source);
                    Log.d("DRIVEJSON", source.toString());

                    Ion.with(getApplicationContext()).load("POST", getString(R.string.host) + "v1/vp/" + getVideoPipeline().getId() + "/media").setHeader(CustomApplication.header(currentUser)).setJsonObjectBody(json).asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception
                                                                e, JsonObject result) {
                                    if (result != null) {
                                        Log.d("DRIVE RESULT", result.toString());
                                        // Only a success response stores the rush id and counts
                                        // the footage; a failed request or success false is logged
                                        // and not sent again.
                                        if (result.get("success").getAsBoolean()) {
                                            footage.setRushId(result.get("result").getAsJsonObject().get("rush_id").getAsString());
                                            uploadedFootage++;
                                        }

                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });
                } else if (footage.getType().equals(DROPBOX)) {

                    JsonObject json = new JsonObject();
                    JsonObject media = new JsonObject();
                    JsonObject source = new JsonObject();
                    // The server fetches from Dropbox using the lower-case path and the token
                    // stored under dropbox-access-token, which is null when none was saved.
                    media.addProperty("source_type", "dropbox");
                    media.addProperty("source", footage.getDropboxFilemetadata().getResult().getPathLower());
                    media.addProperty("token", getSharedPreferences("dropbox",
                            Context.MODE_PRIVATE).getString("dropbox-access-token", null));
                    media.addProperty("start_time", footage.getDuration());
                    source.addProperty("id", footage.getDropboxFilemetadata().getResult().getId());
                    source.addProperty("absolute_start_time", footage.getDuration());
                    json.add("media", media);
                    json.add("source", source);
                    Log.d("DROPBOX", source.toString());

                    Ion.with(getApplicationContext()).load("POST", getString(R.string.host) + "v1/vp/" + getVideoPipeline().getId() + "/media").setHeader(CustomApplication.header(currentUser)).setJsonObjectBody(json).asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception
                                                                e, JsonObject result) {
                                    if (result != null) {
                                        Log.d("DROPBOX RESULT", result.toString());
                                        if (result.get("success").getAsBoolean()) {
                                            footage.setRushId(result.get("result").getAsJsonObject().get("rush_id").getAsString());
                                            uploadedFootage++;
                                        }

                                    } else {
                                        e.printStackTrace();

                                    }
                                }
                            });
                } else if (footage.getType().equals(GOPRO)) {
                    // fetchVideo runs on this worker thread, so its blocking reads and retry waits
                    // stay off the main thread.
                    fetchVideo(footage, keepingPosition);
                } else if (footage.getType().equals(RUSH_LIBRARY)) {

                    // Library rushes are referenced only by library id, with no start time.
                    JsonObject json = new JsonObject();
                    JsonObject media = new JsonObject();
                    JsonObject source = new JsonObject();
                    media.addProperty("source_type", "rushes_library");
                    media.addProperty("source", footage.getLibID());
                    source.addProperty("id", footage.getLibID());
                    json.add("media", media);
                    json.add("source", source);
                    Log.d("DROPBOX", json.toString());

                    Ion.with(getApplicationContext()).load("POST", getString(R.string.host) + "v1/vp/" + getVideoPipeline().getId() + "/media").setHeader(CustomApplication.header(currentUser)).setJsonObjectBody(json).asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception
                                                                e, JsonObject result) {
                                    if (result != null) {
                                        Log.d("RUSHES_LIBRARY RESULT", result.toString());
                                        if (result.get("success").getAsBoolean()) {
                                            footage.setRushId(result.get("result").getAsJsonObject().get("rush_id").getAsString());
                                            uploadedFootage++;
                                        }

                                    } else {
                                        e.printStackTrace();

                                    }
                                }
                            });
                }
            }

        });


        // Attached before start, so the footage holds the thread that killProcessingThread in the
        // stall watcher stops.
        footage.attachProcessingThread(t);
        t.start();
    }

    /** The pause before a failed cut, token or upload of a footage is tried again. */
    private static final int RETRY_DELAY = 5000;

    /**
     * Waits RETRY_DELAY on a footage's worker thread before a failed step is tried again. Answers
     * false when the thread is interrupted, as deleting the footage does: the step is then dropped.
     */
    private static boolean waitBeforeRetry() {
        try {
            Thread.sleep(RETRY_DELAY);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Parses a MAC written as 12 hex digits without separators into 6 bytes, e.g. a1b2c3d4e5f6
     * gives a1, b2, c3, d4, e5, f6. Any other length or a non-hex pair throws
     * IllegalArgumentException.
     */
    private static byte[] getMacBytes(String mac) throws IllegalArgumentException {
        Log.d("MAC", mac + " " + mac.length());
        byte[] bytes = new byte[6];
        if (mac.length() == 12) {
            for (int i = 0; i < 6; i++) {
                try {
                    // Values above 0x7f wrap to negative bytes with the same bits, e.g. 0xa1
                    // becomes -95.
                    bytes[i] = (byte) Integer.parseInt(mac.substring(i * 2, i * 2 + 2), 16);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid hex digit...");
                }
            }
        } else {
            throw new IllegalArgumentException("Invalid MAC address...");
        }
        return bytes;
    }

    // Sends a wake-on-LAN magic packet (6 x 0xff followed by the MAC repeated 16 times)
    public static void wakeup(String broadcastIP, String mac) {
        // A null MAC sends nothing. Colons are stripped first, so aa:bb:cc:dd:ee:ff is accepted,
        // and any parse, lookup or socket error is caught and logged.
        Log.d("WOL", broadcastIP + " : " + mac);
        if (mac != null) {
            try {
                byte[] macBytes = getMacBytes(mac.replace(":", ""));
                // 6 sync bytes plus 16 copies of the 6 MAC bytes make 102 bytes, with copies at
                // offsets 6, 12 and so on up to 96.
                byte[] bytes = new byte[6 + 16 * macBytes.length];
                for (int i = 0; i < 6; i++) {
                    bytes[i] = (byte) 0xff;
                }
                for (int i = 6; i < bytes.length; i += macBytes.length) {
                    System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
                }
                InetAddress address = InetAddress.getByName(broadcastIP);
                Log.d("WOL2", address.toString());
                // Sent over UDP to port 5555 of the given address.
                DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, 5555);
                DatagramSocket socket = new DatagramSocket();
                socket.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies only the window around the chosen moment from the remote video into a local cache
     * file, without re-encoding. It then hands that file to uploadFootage. On any failure it calls
     * itself again a few seconds later.
     */
    void fetchVideo(final Footage footage, final int keepingPosition) {

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        // The BSSID of the current Wi-Fi is used as the MAC to wake, at the host named by
        // gopro_host.
        wakeup(getString(R.string.gopro_host), wifiManager.getConnectionInfo().getBSSID());


        int videoTrackIdx = -1;
        int audioTrackIdx = -1;
        MediaExtractor extractor = new MediaExtractor();

        boolean loop = true;
        long start = 0;
        try {
            extractor.setDataSource(footage.getGoproVideoUrl());

            int numTracks = extractor.getTrackCount();
            // Takes the first video track and the first audio track by MIME type; both must exist
            // for the selection below.
            for (int i = 0; i < numTracks; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                Log.e("GOPRO", "TRACK: " + mime);
                if (videoTrackIdx == -1 && mime.contains("video")) {
                    videoTrackIdx = i;
                } else if (audioTrackIdx == -1 && mime.contains("audio")) {
                    audioTrackIdx = i;
                }
            }

            extractor.selectTrack(videoTrackIdx);
            extractor.selectTrack(audioTrackIdx);

            MediaFormat mediaFormat = extractor.getTrackFormat(videoTrackIdx);

            // One buffer sized for the largest video sample is reused for audio and video samples
            // alike.
            int bufferSize = mediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            Log.d("BEFOREAFTER", before + " " + after);
            ByteBuffer inputBuffer = ByteBuffer.allocateDirect(bufferSize).order(
                    ByteOrder.nativeOrder());
            MediaCodec.BufferInfo bufferInfo = new
                    MediaCodec.BufferInfo();

            // The end is the sync sample nearest the moment plus after, in microseconds: a moment
            // at 10000 ms with after 3000 seeks to 13,000,000.
            extractor.seekTo((footage.getDuration() * 1000) + after * 1000,
                    MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            long endTimeUs = extractor.getSampleTime();

            // The start is the moment minus before, floored at 0: with before 5000, a moment at
            // 10000 ms starts at 5,000,000 µs and one at 2000 ms starts at 0.
            start = (long) ((footage.getDuration() * 1000.0) - before * 1000);
            if (start < 0) {
                start = 0;
            }

            extractor.seekTo(start,
                    MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            MediaMuxer
                    muxer = new MediaMuxer(getCacheDir() + "tmp_" + footage.getDuration() + ".mp4",
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Tracks are added video first, so the muxer index is 0 for video and 1 for audio,
            // matching the choice made for each sample below.
            muxer.addTrack(extractor.getTrackFormat(videoTrackIdx));
            muxer.addTrack(extractor.getTrackFormat(audioTrackIdx));

            muxer.start();


            // Copies samples unchanged until the first sample at or past endTimeUs is written;
            // reaching the end of the stream breaks out with loop still true.
            while (loop) {
                bufferInfo.offset = 0;
                bufferInfo.size = extractor.readSampleData(inputBuffer, 0);
                if (bufferInfo.size < 0) {
                    break;
                } else {
                    bufferInfo.presentationTimeUs = extractor.getSampleTime();
                    bufferInfo.flags = extractor.getSampleFlags();
                    long presentationTimeUs = extractor.getSampleTime();
                    Log.d("GOPRO", "TIME: " + presentationTimeUs
                            + " INDEX: " + extractor.getSampleTrackIndex()
                            + " READ: " + bufferInfo.size);
                    muxer.writeSampleData(
                            extractor.getSampleTrackIndex() == videoTrackIdx ?
                                    0 : 1, inputBuffer, bufferInfo);
                    extractor.advance();
                    if (presentationTimeUs >= endTimeUs) {
                        loop = false;
                    }
                }
            }
            muxer.release();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("CATCH1", e.toString());
        } catch (IllegalStateException ee) {
            ee.printStackTrace();
            Log.d("CATCH2", ee.toString());
        }

        // Released after success and after a caught error alike.
        extractor.release();
        // Success needs the file and a loop ended by reaching endTimeUs; reaching the end of the
        // stream first counts as failure and is retried.
        if (new File(getCacheDir() + "tmp_" + footage.getDuration() +
                ".mp4").exists() && !loop) {
            Log.e("GOPRO", "TEMP FILE SUCCESS");
            footage.setShortenFile(getCacheDir() + "tmp_" +
                    footage.getDuration() + ".mp4");

            // This source is not transcoded: the cut itself is uploaded.
            footage.setTranscodeFile(getCacheDir() + "tmp_" + footage.getDuration()
                    + ".mp4");

            // Offset of the moment within the cut, in ms: 10000 - 5,000,000 / 1000 = 5000.
            footage.setShortenMoment(footage.getDuration() - start / 1000);

            uploadFootage(footage, keepingPosition);
        } else {
            Log.e("GOPRO", "TEMP FILE FAIL");
            if (waitBeforeRetry()) {
                fetchVideo(footage, keepingPosition);
            }

        }
    }


    /**
     * Shows (true) or hides (false) the edit options and keeps an open marker dialog in step.
     * Showing pauses a playing preview; hiding clears the slot selection and resumes the preview
     * only while AddMarkerFragment.getSingleton() returns null. currentFragment must be set.
     */
    public void showEdit(boolean switchToolbar) {
        if (switchToolbar) {

            editRecycler.setVisibility(View.VISIBLE);
            editSeparator.setVisibility(View.VISIBLE);
            if (addMarkerFragment != null && addMarkerFragment.isVisible()) {
                addMarkerFragment.showEdit(true);
            }
            if (currentFragment.getClass().equals(CreatePreviewFragment.class)) {
                ((CreatePreviewFragment) currentFragment).pausePlaying();
            }
        } else {
            editRecycler.setVisibility(View.GONE);
            editSeparator.setVisibility(View.GONE);
            if (addMarkerFragment != null && addMarkerFragment.isVisible()) {
                addMarkerFragment.showEdit(false);
            }
            mAdapter.unSelectAll();
            if (currentFragment.getClass().equals(CreatePreviewFragment.class) && AddMarkerFragment.getSingleton() == null) {

                ((CreatePreviewFragment) currentFragment).playPlaying();
            }
        }
    }

    /**
     * change=true switches to the yellow selection toolbar. selectedCount > 1 hides menu item 1,
     * and selectedCount == 1 shows it. change=false restores the normal toolbar to suit the
     * current fragment.
     */
    public void switchToolbar(boolean change, int selectedCount) {
        Log.d("SWITCH", String.valueOf(change));
        // The title's visibility is the toolbar's mode, visible for normal and gone for selection,
        // so each branch runs only from its matching mode.
        if (change && toolbarTitle.getVisibility() == View.VISIBLE) {
            Animation animation = new AlphaAnimation(0, 1);
            animation.setDuration(300);
            toolbar.startAnimation(animation);
            toolbarTitle.setVisibility(View.GONE);
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.select_footage_menu);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.selective_yellow));
            toolbar.setNavigationIcon(R.drawable.back);
            toolbar.getNavigationIcon().setTint(ContextCompat.getColor(this, R.color.white));

            // Tints the first five items, so select_footage_menu must hold at least five.
            for (int i = 0; i < 5; i++) {
                toolbar.getMenu().getItem(i).getIcon().setTint(ContextCompat.getColor(this, R.color.white));
            }
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle("");
        } else if (change && toolbarTitle.getVisibility() == View.GONE && selectedCount > 1) {
            toolbar.getMenu().getItem(1).setVisible(false);
        } else if (change && toolbarTitle.getVisibility() == View.GONE && selectedCount == 1) {
            toolbar.getMenu().getItem(1).setVisible(true);
        } else if (!change && toolbarTitle.getVisibility() == View.GONE) {
            Animation animation = new AlphaAnimation(0, 1);
            animation.setDuration(300);
            toolbar.startAnimation(animation);
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.create_experience);
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            toolbar.getNavigationIcon().setTint(ContextCompat.getColor(this, R.color.grey));

            // Back in normal mode, the navigation icon follows the current fragment.
            if (currentFragment.getClass().equals(AddMarkerFragment.class)) {
                toolbar.setNavigationIcon(R.drawable.back);
                toolbar.getNavigationIcon().setTint(ContextCompat.getColor(this, R.color.white));
                prepareAddMarkerToolbar();
            } else if (currentFragment.getClass().equals(SelectFootageFragment.class)) {
                toolbar.setNavigationIcon(R.drawable.close);
            } else {
                toolbar.setNavigationIcon(R.drawable.back);
                toolbar.getNavigationIcon().setTint(ContextCompat.getColor(this, R.color.grey));
                toolbarTitle.setTextColor(ContextCompat.getColor(this, R.color.grey));
                toolbar.getNavigationIcon().setTint(ContextCompat.getColor(this, R.color.grey));
            }
        }
    }

    /**
     * Restores the normal toolbar.
     */
    public void clearMenu() {
        switchToolbar(false, 0);
    }

    /**
     * Puts the selection fragment back without a back stack entry, calls its onResume directly and
     * hides the post button. selectFootageFragment must already exist.
     */
    public void returnToselectionFragment() {
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.bottom_fragment_container, selectFootageFragment).commit();
        selectFootageFragment.onResume();
        postButton.setVisibility(View.GONE);
    }

    /**
     * Uploads the prepared file as multipart form data with "source" and "media" JSON fields. On
     * success it stores the rush id and increments uploadedFootage. On a failed or unsuccessful
     * response it uploads again a few seconds later, unless the footage id is -1.
     */
    public void uploadFootage(final Footage footage, final int current) {
        Instabug.log("Uploading footage " + footage.getPath());
        // Sends the transcode path, which for GOPRO footage and the fallbacks is the cut itself.
        File toSend = new File(footage.getTranscodeFile());
        JsonObject json = new JsonObject();
        JsonObject media = new JsonObject();
        JsonObject source = new JsonObject();
        // source holds the local path and the moment in ms; media.start_time is the moment's
        // offset within the cut.
        source.addProperty("id", footage.getPath());
        source.addProperty("absolute_start_time", (footage.getDuration()));
        media.addProperty("source_type", "file");

        media.addProperty("start_time", footage.getShortenMoment());

        json.add("media", media);
        json.addProperty("file", "file://" + footage.getTranscodeFile());
        List lm = new ArrayList<Object>();

        lm.add("file");
        lm.add(String.valueOf(footage.getShortenMoment()));
        Map<String, List<String>> mapa = new HashMap<String, List<String>>();
        mapa.put("media", lm);


        Ion.with(this).load("POST", getString(R.string.host) + "v1/vp/" + videoPipeline.getId() + "/media").setHeader(CustomApplication.header(currentUser)).uploadProgressHandler(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                // Ids -1 and -3 get no progress display.
                if (footage.getId() != -1 && footage.getId() != -3) {
                    try {
                        footage.getLabel().setVisibility(View.VISIBLE);

                        // Uploading fills the second half: with 300 of 1000 bytes sent, integer
                        // math gives 50 + 30000 / 1000 / 2 = 65%, and a 200 px slot gets 100 + 200
                        // * 15 / 100 = 130 px. A total of 0 throws ArithmeticException, which the
                        // catch logs.
                        footage.getLabel().setText(String.valueOf(50 + 100 * downloaded / total / 2) + "%");
                        footage.getLabel().setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        footage.getHolder().progressCache.setVisibility(View.VISIBLE);
                        footage.getHolder().progressCache.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), footage.getColor()));
                        int progressWidth = (int) ((footage.getHolder().surfaceView.getWidth() / 2) + (footage.getHolder().surfaceView.getWidth() * (50 * downloaded / total)) / 100);
                        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(progressWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                        footage.getHolder().progressCache.getLayoutParams().width = progressWidth;

                    } catch (Exception e) {
                        Log.d("UPDATEONUPLOAD", "CATCHING EXCEPTION ON VISIBILITY UPDATE");
                        e.printStackTrace();
                    }
                }
            }
        }).setMultipartFile("file", toSend).setMultipartParameter("source", source.toString()).setMultipartParameter("media", media.toString())
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (result != null) {
                    // Expects result.rush_id on success; getNumberOfUploadedFootage counts slots
                    // holding one.
                    if (result.get("success").getAsBoolean()) {
                        Log.d("RUSHID UPDATE", result.get("result").getAsJsonObject().get("rush_id").getAsString());
                        footage.setRushId(result.get("result").getAsJsonObject().get("rush_id").getAsString());
                        Instabug.log("Uploaded footage " + footage.getPath() + "rush id : " + footage.getRushId());
                        try {
                            footage.getHolder().progressCache.setVisibility(View.GONE);
                            footage.getHolder().cache.setVisibility(View.GONE);
                            footage.getLabel().setVisibility(View.GONE);
                        } catch (Exception ee) {
                            Log.d("UPDATEONUPLOADCOMPLETE", "CATCHING EXCEPTION ON VISIBILITY UPDATE");
                            ee.printStackTrace();
                        }
                        Log.d("POST", footage.getRushId());
                        uploadedFootage++;
                        // Tells an open preview fragment that one more footage is on the server.
                        if (currentFragment.getClass().equals(CreatePreviewFragment.class)) {
                            ((CreatePreviewFragment) currentFragment).setUploaded();
                        }
                    } else {
                        // Retries RETRY_DELAY later, with no limit. Only an id of -1 stops the
                        // retries.
                        if (footage.getId() != -1) {
                            uploadLater(footage, current);
                        }
                    }
                } else {
                    Log.d("DEBUGON EXCEPTION", e.toString());

                    if (footage.getId() != -1) {
                        uploadLater(footage, current);
                    }
                }
            }
        });
    }

    /**
     * Uploads the footage again RETRY_DELAY later, on the main thread, so a server that keeps
     * failing is not called in a tight loop.
     */
    private void uploadLater(final Footage footage, final int current) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                uploadFootage(footage, current);
            }
        }, RETRY_DELAY);
    }

    /**
     * Returns the live list, not a copy; changes show in the timeline once the adapter is
     * notified.
     */
    public ArrayList<Footage> getDatas() {
        return datas;
    }

    /**
     * True when every placed moment has been accepted, e.g. 3 placed and 3 uploaded; it depends on
     * both counters being kept in step by this class.
     */
    public boolean allFootageUploaded() {
        return currentFootage == uploadedFootage;
    }


    /**
     * Runs the chosen action, then asks an open preview fragment, found by its preview tag, to
     * repost. Returns false, so the click is not reported as consumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log.d("ToolbarClick", "CLICKED2");
        switch (item.getItemId()) {
            case R.id.action_help:
                Log.d("HELP", "help");
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                break;
            case R.id.action_edit:
                editAction();
                break;
            case R.id.action_audio:
                audioAction();
                break;
            case R.id.action_climax:
                climaxAction();
                break;
            case R.id.action_trash:
                deleteAction();
                break;
            default:
                break;
        }
        if (getSupportFragmentManager().findFragmentByTag("preview") != null) {
            ((CreatePreviewFragment) getSupportFragmentManager().findFragmentByTag("preview")).repost();
        }
        return false;
    }

    /**
     * Removes the selected slots through the adapter, passing true when the preview is current.
     * Both counters drop by the number removed: with 4 placed and 1 deleted, currentFootage
     * becomes 3 and the first 3 slots are renumbered 1, 2, 3.
     */
    public void deleteAction() {
        Log.d("TRASH", String.valueOf(currentFragment.getClass().equals(CreatePreviewFragment.class)));

        ArrayList<Integer> deleted = mAdapter.delete(currentFragment.getClass().equals(CreatePreviewFragment.class));
        currentFootage = currentFootage - deleted.size();
        uploadedFootage = uploadedFootage - deleted.size();

        Instabug.log("delete" + deleted.size());
        for (int i = 0; i < currentFootage; i++) {
            Log.d("DELETE", String.valueOf(i));
            datas.get(i).setMarkerText(i + 1);
        }

        clearMenu();
        showEdit(false);

        JSONObject props = new JSONObject();

        try {
            props.put("changed_attribute", "video_deleted");
            mixpanel.track("action_edit_preview_change", props);
            mTracker.send(new HitBuilders.EventBuilder().setAction("action_edit_preview_change").build());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no moment left while in the preview, returns to the selection fragment.
        if (currentFootage == 0 && currentFragment.getClass().equals(CreatePreviewFragment.class)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.bottom_fragment_container, selectFootageFragment, "footage").addToBackStack("footage")
                    .commit();
            selectFootageFragment.onResume();
            postButton.setVisibility(View.GONE);
        } else {
            if (currentFragment.getClass().equals(AddMarkerFragment.class)) {
                ((AddMarkerFragment) currentFragment).updateTextCursor();
            }
        }
        if (getSupportFragmentManager().findFragmentByTag("preview") != null) {
            ((CreatePreviewFragment) getSupportFragmentManager().findFragmentByTag("preview")).repost();
        }
    }

    /**
     * Toggles the climax setting on the adapter, records the change and asks an open preview to
     * repost.
     */
    public void climaxAction() {
        Instabug.log("climax");
        JSONObject props = new JSONObject();

        try {
            props.put("changed_attribute", "climax");
            mixpanel.track("action_edit_preview_change", props);
            mTracker.send(new HitBuilders.EventBuilder().setAction("action_edit_preview_change").build());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAdapter.setClimax();
        setClimaxOn = !setClimaxOn;
        if (getSupportFragmentManager().findFragmentByTag("preview") != null) {
            ((CreatePreviewFragment) getSupportFragmentManager().findFragmentByTag("preview")).repost();
        }
    }

    /**
     * Toggles the background audio setting on the adapter, records the change and asks an open
     * preview to repost.
     */
    public void audioAction() {

        Instabug.log("audio");

        JSONObject props = new JSONObject();

        try {
            props.put("changed_attribute", "audio_background");
            mixpanel.track("action_edit_preview_change", props);
            mTracker.send(new HitBuilders.EventBuilder().setAction("action_edit_preview_change").build());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAdapter.setAudio();
        setAudioOff = !setAudioOff;
        if (getSupportFragmentManager().findFragmentByTag("preview") != null) {
            ((CreatePreviewFragment) getSupportFragmentManager().findFragmentByTag("preview")).repost();
        }
    }

    /**
     * Opens the marker dialog on the selected slot so its moment can be moved. A slot must be
     * selected, as the index from getSelected is used directly. GOPRO footage first shows a toast
     * asking to reconnect.
     */
    public void editAction() {

        int toEdit = mAdapter.getSelected();

        if (datas.get(toEdit).getType().equals(GOPRO)) {
            Log.d("GOPRO", "EDIT 00");
            android.os.Handler handler = new android.os.Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CreateExperienceActivity.this, R.string.zalmetor_gopro_reconnect, Toast.LENGTH_SHORT).show();
                }
            });
        }


        Instabug.log("edit footage " + datas.get(toEdit).getPath());
        AddMarkerFragment markerFragment = AddMarkerFragment.newInstance(datas.get(toEdit));
        markerFragment.editFootage(datas.get(toEdit), toEdit);


        // Remembered so showEdit can reach the dialog.
        setAddMarkerDialog(markerFragment);

        markerFragment.show(getSupportFragmentManager(), "Add");
        postButton.setVisibility(View.GONE);

        mAdapter.unSelectAll();
        showEdit(false);
    }

    /**
     * Stores the chosen preview id when it is non-null. Every branch hides the post button.
     */
    public void selectedPreviewId(String currentPlayingPreviewId) {

        if (currentPlayingPreviewId != null) {
            this.currentPlayingPreviewId = currentPlayingPreviewId;
            if (currentFragment.getClass().equals(CreatePreviewFragment.class)) {
                if (((CreatePreviewFragment) currentFragment).isSelectedPreviewPlaying(currentPlayingPreviewId)) {
                    postButton.setVisibility(View.GONE);
                } else
                    postButton.setVisibility(View.GONE);
            } else {
                postButton.setVisibility(View.GONE);
            }
        } else {
            postButton.setVisibility(View.GONE);
        }


    }

    /**
     * Handles preview_is_ready from Pusher, ignored unless the preview fragment is current. The
     * post button is changed through runOnUiThread, while setPreview is called directly on the
     * thread that delivers the event, with its data.
     */
    private SubscriptionEventListener previewIsReadyEvent = new SubscriptionEventListener() {
        @Override
        public void onEvent(String channelName, String eventName, final String data) {
            Log.d("pusher", channelName);
            Log.d("pusher", eventName);
            Log.d("pusher", data);
            if (currentFragment.getClass().equals(CreatePreviewFragment.class)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread, as the current fragment may change
                        // before the runnable runs.
                        if (currentFragment.getClass().equals(CreatePreviewFragment.class)) {
                            if (((CreatePreviewFragment) currentFragment).isSelectedPreviewPlaying(currentPlayingPreviewId)) {
                                postButton.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                ((CreatePreviewFragment) currentFragment).setPreview(data);
            }

        }
    };

    /**
     * Records the fragment now shown and sets title, triangle, navigation icon and colors to match
     * it. The background turns white only when no slot is selected, so a selection toolbar keeps
     * its yellow.
     */
    public void setCurrentFragment(Fragment currentFragment) {
        this.currentFragment = currentFragment;
        if (currentFragment.getClass().equals(CreatePreviewFragment.class)) {
            toolbarTitle.setText(R.string.zalmetor_choose_your_edit);
            ((RelativeLayout) findViewById(R.id.triangle_layout)).setVisibility(View.GONE);
        } else {
            toolbarTitle.setText(R.string.zalmetor_title_select_moment);
            ((RelativeLayout) findViewById(R.id.triangle_layout)).setVisibility(View.VISIBLE);

        }
        if (currentFragment.getClass().equals(AddMarkerFragment.class)) {
            prepareAddMarkerToolbar();
        } else {

            if (currentFragment.getClass().equals(SelectFootageFragment.class)) {
                toolbar.setNavigationIcon(R.drawable.close);
            } else {
                toolbar.setNavigationIcon(R.drawable.back);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolbar.getNavigationIcon().setTint(ContextCompat.getColor(this, R.color.grey));
            }
            if (mAdapter != null) {
                if (mAdapter.getSelected() == -1) {
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                }
            } else {
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            }
            toolbarTitle.setTextColor(ContextCompat.getColor(this, R.color.grey));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A gone title means the selection toolbar is showing, so the icon is tinted
                // white.
                if (toolbarTitle.getVisibility() == View.GONE) {
                    toolbar.getNavigationIcon().setTint(ContextCompat.getColor(this, R.color.white));

                } else {
                    toolbar.getNavigationIcon().setTint(ContextCompat.getColor(this, R.color.grey));
                }
            }
        }
    }

    private void prepareAddMarkerToolbar() {
    }

    /**
     * Moves the moment of slot toEditPosition to currentPosition ms. The clone and the stored slot
     * both lose their rush id, trim, transcode and image; uploadedFootage drops by one; the clone
     * is then processed and uploaded again. Pictures return to the selection fragment.
     */
    public void editMarker(Footage clone, int currentPosition, int toEditPosition) {
        Log.d("EDITPOSITION", String.valueOf(currentPosition));
        clone.setDuration(currentPosition);
        clone.setRushId(null);
        clone.isTrimmed(false);
        clone.isTranscoded(false);
        clone.setSelectedMomentImage(null, this);
        datas.get(toEditPosition).setDuration(currentPosition);
        datas.get(toEditPosition).setRushId(null);
        datas.get(toEditPosition).isTrimmed(false);
        datas.get(toEditPosition).isTranscoded(false);
        datas.get(toEditPosition).setSelectedMomentImage(null, this);
        mAdapter.notifyItemChanged(toEditPosition);
        uploadedFootage--;
        prepareVideo(clone, clone, toEditPosition);
        if (clone.getType().equals(PICTURE)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.bottom_fragment_container, selectFootageFragment, "footage").addToBackStack("footage")
                    .commit();
        }
    }

    /**
     * Counts slots whose stored moment is 0 or more.
     */
    public int getNumberOfFootageSelected() {
        int count = 0;
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).getDuration() >= 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts slots holding a rush id; editMarker clears it, so an edited slot stops counting until
     * uploaded again.
     */
    public int getNumberOfUploadedFootage() {
        int count = 0;
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).getRushId() != null) {
                count++;
            }
        }
        return count;
    }

    public int getSelectedMusic() {
        return selectedMusic;
    }

    public void setSelectedMusic(int selectedMusic) {
        this.selectedMusic = selectedMusic;
    }

    public int getSelectedMood() {
        return selectedMood;
    }

    public void setSelectedMood(int selectedMood) {
        this.selectedMood = selectedMood;
    }

    public TextView getToolbarTitle() {
        return toolbarTitle;
    }

    public VideoPipeline getVideoPipeline() {
        return videoPipeline;
    }

    public void setVideoPipeline(VideoPipeline videoPipeline) {
        this.videoPipeline = videoPipeline;
    }

    /**
     * Stores the credential and fetches its token on a background thread, since getToken blocks;
     * on failure driveToken keeps its previous value.
     */
    public void setDriveCredential(final GoogleAccountCredential driveCredential) {
        this.driveCredential = driveCredential;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    driveToken = driveCredential.getToken();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (GoogleAuthException e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    public GoogleAccountCredential getDriveCredential() {
        return driveCredential;
    }

    public String getDriveToken() {
        return driveToken;
    }


    /**
     * False while any GOPRO slot has no local cut yet. Otherwise it sets status, when given, to
     * the connect-to-internet message and returns true; with no GOPRO slots that happens at once.
     */
    public boolean goprosFilesAreReadyToUpload(TextView status) {
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).getType() != null && datas.get(i).getType().equals(GOPRO)) {
                if (datas.get(i).getShortenFile() == null) {
                    return false;
                }
            }
        }
        if (status != null) {
            status.setText(R.string.zalmetor_connect_device_internet);
        }
        return true;
    }

    /**
     * True if any slot holds GOPRO footage; slots with no type are skipped.
     */
    public boolean haveGoproFile() {

        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).getType() != null && datas.get(i).getType().equals(GOPRO)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uploads every GOPRO slot, passing its index; each needs the transcode path fetchVideo sets.
     */
    public void uploadGoprosFiles() {
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).getType() != null && datas.get(i).getType().equals(GOPRO)) {
                uploadFootage(datas.get(i), i);
            }
        }
    }

    public String getGopro_SSID() {
        return gopro_SSID;
    }

    /**
     * Records the SSID of the current Wi-Fi and persists it under lastGopro; commit writes
     * synchronously.
     */
    public void setGopro_SSID() {
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        Log.d("wifiInfo", wifiInfo.toString());
        Log.d("SSID", wifiInfo.getSSID());
        gopro_SSID = wifiInfo.getSSID();
        SharedPreferences sharedPref = getSharedPreferences("GOPRO-PREFS",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("lastGopro", getGopro_SSID());
        editor.commit();
    }

    public String getStable_SSID() {
        return stable_SSID;
    }

    public void setStable_SSID(String stable_SSID) {
        this.stable_SSID = stable_SSID;
    }

    public void setDriveFilesList(ArrayList<Footage> driveFilesList) {
        this.driveFilesList = driveFilesList;
    }

    public ArrayList<Footage> getDriveFilesList() {
        // Returns a shallow copy: the list is new but the Footage objects are shared; null when no
        // list was set.
        return driveFilesList != null ? (ArrayList<Footage>) driveFilesList.clone() : null;
    }

    public ArrayList<Parameter> getMoods() {
        return moods;
    }

    public ArrayList<Parameter> getMusics() {
        return musics;
    }

    public ArrayList<Parcelable> getFromIntent() {
        return fromIntent;
    }

    public RecyclerView getTimeline() {
        return selectedFootageRecylerview;
    }

    public RecyclerView getEditRecycler() {
        return editRecycler;
    }

    public void setAddMarkerDialog(AddMarkerFragment addMarkerFragment) {
        this.addMarkerFragment = addMarkerFragment;
    }

    /**
     * Shows the tip overlay; its button hides the overlay and then opens the marker dialog with
     * the given manager.
     */
    public void showAddMarkerTips(final AddMarkerFragment markerFragment, final FragmentManager mSupportFragmentManager) {

        Button button = (Button) findViewById(R.id.tuto_place_button);
        button.setTypeface(latoBold);
        button.setVisibility(View.VISIBLE);
        findViewById(R.id.tuto_place_icon).setVisibility(View.VISIBLE);
        TextView text = (TextView) findViewById(R.id.tuto_text);
        text.setTypeface(latoBold);
        text.setVisibility(View.VISIBLE);
        findViewById(R.id.tuto_cache).setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAddMarkerTips();
                markerFragment.show(mSupportFragmentManager, "Add");

            }
        });
    }

    /**
     * Hides the four tip views that showAddMarkerTips made visible.
     */
    public void hideAddMarkerTips() {
        findViewById(R.id.tuto_place_button).setVisibility(View.GONE);
        findViewById(R.id.tuto_place_icon).setVisibility(View.GONE);
        findViewById(R.id.tuto_text).setVisibility(View.GONE);
        findViewById(R.id.tuto_cache).setVisibility(View.GONE);
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

}
