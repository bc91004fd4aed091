/*
 * Builds a selectable grid of footage from one of several sources, chosen by the string argument
 * kept in content. "SELECTED" reads media URIs handed over by CreateExperienceActivity. "GOPRO"
 * starts a polling thread that reaches a camera over Wi-Fi and scrapes its HTTP listing.
 * "RUSH_LIBRARY" reads the entries of a JSON object, and initLocalGridFiles turns a MediaStore
 * cursor into rows grouped under date headers. All sources fill the footages list given to
 * GridFootageAdapter, and each load ends with notifyDataSetChanged. Most sources also pass the
 * first media to the activity's select fragment through useFirstItemInselectFootageFragment.
 * onResume builds a Dropbox client for the "DROPBOX" source, and the permission helpers swap a
 * prompt and an allow button in and out.
 */
package com.zalmetor.zalmetor;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that onRequestPermissionsResult can hand permission
 * results back to this fragment.
 */
public class GridSelectFootageFragment extends Fragment implements EasyPermissions.PermissionCallbacks {
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Bundle key under which newInstance stores the source string that onCreate copies into
     * content.
     */
    protected static final String ARG_PARAM1 = "param1";
    public static final int MEDIA_TYPE_VIDEO = 2;
    protected static final int REQUEST_CODE_RESOLUTION = 1;
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    protected SharedPreferences prefs;
    protected String accessToken;
    protected GridFootageAdapter gridFootageAdapter;
    protected boolean isInAddDriveProcess;
    protected boolean accountPicking = false;
    protected Button dropboxButton;
    /**
     * Source type that picks the branch in onCreateView and onResume ("SELECTED", "GOPRO",
     * "RUSH_LIBRARY", "DROPBOX", "DRIVE"); initLocalGridFiles also passes it to each local Footage
     * as its type.
     */
    protected String content;
    /**
     * Grid column count, set in onCreateView and reused by the span lookup so that headers fill
     * exactly one row.
     */
    int numberByLine;
    protected Button addDriveButton;
    protected ProgressBar loading;
    protected String source;
    protected RecyclerView recyler;
    protected View view;
    /**
     * Rows shown by the grid: media items mixed with date-header items built from a single string;
     * positions here are the positions the span lookup and adapter see.
     */
    protected ArrayList<Footage> footages;
    protected LinearLayout grid_select_footage_fragment_root;
    protected TextView text2;
    protected TextView text1;
    protected TextView textDropbox1;
    protected TextView textDropbox2;
    protected DbxClientV2 sDbxClient;
    private MixpanelAPI mixpanel;
    private Tracker mTracker;
    private long start;
    private ImageView gopro_connect_image;

    /**
     * Day-of-year of each date header added by initLocalGridFiles, in insertion order; only the
     * last entry is compared, to decide whether a new header is needed.
     */
    private ArrayList<Integer> sections;
    /**
     * Library description for the "RUSH_LIBRARY" source; its "content" member is expected to be an
     * array of footage objects.
     */
    private JsonObject json;
    /**
     * Polling task for the "GOPRO" source; a pass that fails starts a fresh thread running this
     * same object.
     */
    private Runnable goproRunnable;
    private Thread goproThread;

    private Context mActivity;

    /**
     * Stores the source string in the arguments Bundle, so it survives the fragment being
     * recreated.
     */
    public static GridSelectFootageFragment newInstance(String param1) {
        GridSelectFootageFragment fragment = new GridSelectFootageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        fragment.isInAddDriveProcess = false;
        return fragment;
    }

    /**
     * Keeps json in a plain field rather than in the Bundle, so after recreation only content
     * comes back through onCreate.
     */
    public static GridSelectFootageFragment newInstance(String param1, JsonObject json) {
        GridSelectFootageFragment fragment = new GridSelectFootageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        fragment.isInAddDriveProcess = false;
        fragment.json = json;
        return fragment;
    }

    public GridSelectFootageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are restored after recreation, which is why content is read here instead of
        // relying on the factory's fields.
        if (getArguments() != null) {
            content = getArguments().getString(ARG_PARAM1);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Start time used by sendToMixPanel to report how long the list took to load.
        start = System.currentTimeMillis();
        // Both lists are recreated with each new view, so a rebuilt view starts from an empty
        // grid.
        footages = new ArrayList<>();
        sections = new ArrayList<>();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_grid_select_footage, container, false);
        this.view = view;
        grid_select_footage_fragment_root = (LinearLayout) view.findViewById(R.id.grid_select_footage_fragment_root);
        recyler = (RecyclerView) view.findViewById(R.id.recycler_select_grid);
        // The RecyclerView's own size may change with its content, so fixed sizing is turned off.
        recyler.setHasFixedSize(false);

        gridFootageAdapter = new GridFootageAdapter(
                getActivity().getContentResolver(), getActivity(), getActivity().getSupportFragmentManager(), footages, this);
        recyler.setAdapter(gridFootageAdapter);


        // Masks the screen-size bits and compares them with the large bucket: large and xlarge
        // screens get 6 columns, small and normal ones get 4.
        if (((getActivity().getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)) {
            numberByLine = 6;
        } else {
            numberByLine = 4;
        }


        // The number of columns

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), numberByLine);
        // Tells the grid how many columns each position spans, reading the item type from the
        // adapter's dataset.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // Media items take one cell; any other item (such as a date header) takes the whole row.


                int sizeSpan = 0;

                if (gridFootageAdapter.getmDataset().get(position).getType().equals("PICTURE")
                        || gridFootageAdapter.getmDataset().get(position).getType().equals("SELECTED")
                        || gridFootageAdapter.getmDataset().get(position).getType().equals("VIDEO")
                        || gridFootageAdapter.getmDataset().get(position).getType().equals("DRIVE")
                        || gridFootageAdapter.getmDataset().get(position).getType().equals("DROPBOX")
                        || gridFootageAdapter.getmDataset().get(position).getType().equals("GOPRO")
                        || gridFootageAdapter.getmDataset().get(position).getType().equals("RUSH_LIBRARY")) {
                    sizeSpan = 1;
                } else {
                    // Example with 4 columns: a date header at position 0 returns 4 and fills the
                    // first row, and the next four media return 1 each and share the second row.
                    sizeSpan = numberByLine;
                }
                return sizeSpan;


            }

        });

        recyler.setLayoutManager(gridLayoutManager);


        loading = (ProgressBar) view.findViewById(R.id.loading_media_list);

        addDriveButton = (Button) view.findViewById(R.id.add_drive_account);
        text1 = (TextView) view.findViewById(R.id.drive_title);
        text2 = (TextView) view.findViewById(R.id.drive_text);
        gopro_connect_image = (ImageView) view.findViewById(R.id.gopro_connect_image);

        textDropbox1 = (TextView) view.findViewById(R.id.dropbox_title);
        textDropbox2 = (TextView) view.findViewById(R.id.dropbox_text);
        Log.d("GridSelectFootage", "oncreate" + getClass().toString());
        Log.d("DEBUGTIMING", "1" + content);
        // cc is never assigned in this method, so the initLocalGridFiles call at its end finds a
        // null cursor.
        Cursor cc = null;
        // Each URI handed to the activity becomes a VIDEO or PICTURE footage, found through its
        // file path and MediaStore id.
        if (content.equals("SELECTED")) {
            ArrayList<Parcelable> outputUriList = ((CreateExperienceActivity) getActivity()).getFromIntent();
            for (Parcelable parcel : outputUriList) {
                Uri uri = (Uri) parcel;
                Log.d("INPUT URI", uri.toString());
                ContentResolver cR = getActivity().getContentResolver();
                MimeTypeMap.getSingleton();
                // The MIME type from the ContentResolver decides the branch; types that are
                // neither video nor image add nothing.
                String type = cR.getType(uri);
                // A URI with no resolvable type logs "null"; the catch below handles it.
                Log.d("INPUT TYPE", String.valueOf(type));
                try {
                    if (type.startsWith("video")) {
                        // Queries the URI itself for its DATA column to get a file path, then
                        // looks up the MediaStore id for that path.
                        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                        int image_path_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        String sourcepath = cursor.getString(image_path_index);
                        int id = getVideoId(sourcepath, getActivity().getContentResolver());
                        Log.d("INPUT2", sourcepath + " " + id);
                        footages.add(new Footage(id, sourcepath, "VIDEO", getActivity()));
                    } else if (type.startsWith("image")) {
                        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                        int image_path_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        String sourcepath = cursor.getString(image_path_index);
                        int id = getImageId(sourcepath, getActivity().getContentResolver());
                        Log.d("INPUT2", sourcepath + " " + id);
                        footages.add(new Footage(id, sourcepath, "PICTURE", getActivity()));
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Can't find media on this device" , Toast.LENGTH_SHORT).show();

                }
            }
            // Runs after every URI has been tried, so the select fragment receives the full count,
            // or null and 0 when none resolved.
            useFirstItemInselectFootageFragment();
            gridFootageAdapter.notifyDataSetChanged();
            loading.setVisibility(View.GONE);

        } else if (content.equals("GOPRO")) {
            text1.setVisibility(View.VISIBLE);
            text1.setText(R.string.zalmetor_go_pro_connect);
            gopro_connect_image.setVisibility(View.VISIBLE);
            grid_select_footage_fragment_root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gainsboro));
            loading.setVisibility(View.GONE);
            useFirstItemInselectFootageFragment();

            // Keeps polling until a GoPro can be reached, then loads its media
            goproRunnable = new Runnable() {
                public void run() {


                    if (getActivity() != null) {
                        isLastGoproHere();
                        // A reachable camera loads its media; otherwise the prompt is refreshed
                        // and a new pass starts on its own thread, so the loop keeps going while
                        // the fragment has an activity.
                        if (isGoProConnected()) {
                            loadGopro();
                        } else if (isLastGoproHere()) {
                            loadGopro();
                        } else {

                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        text1.setVisibility(View.VISIBLE);
                                        text1.setText(R.string.zalmetor_go_pro_connect);
                                    }
                                });
                            }

                            if (getActivity() != null && GridSelectFootageFragment.this != null) {
                                // Each failing pass spawns the next pass with no pause, so the
                                // pace is set by the request timeout inside isGoProConnected.
                                new Thread(goproRunnable).start();
                            }

                        }
                    }
                }
            };

            // The first polling thread is held in goproThread so that onDestroy can interrupt it.
            goproThread = new Thread(goproRunnable);
            goproThread.start();

        } else if (content.equals("RUSH_LIBRARY")) {
            // json is null once the system has recreated the fragment.
            Log.d("RUSH_LIBRARY", String.valueOf(json));
            // Adds one Footage per element of json's "content" array; the progress bar stays
            // visible when json has no usable content.
            if ((json != null) && (json.has("content")) && (!json.get("content").isJsonNull())) {

                for (int i = 0; i < json.get("content").getAsJsonArray().size(); i++) {
                    footages.add(new Footage(json.get("content").getAsJsonArray().get(i).getAsJsonObject()));
                }
                loading.setVisibility(View.GONE);
                gridFootageAdapter.notifyDataSetChanged();
            }
        }


        // Called with the null cursor from above, so here it returns without touching the list; it
        // only fills the grid when given a real cursor.
        initLocalGridFiles(cc);


        return view;
    }

    /**
     * Rebuilds footages from a MediaStore cursor, inserting a date header before the first item of
     * each new day, then closes the cursor and reports the load.
     */
    protected void initLocalGridFiles(Cursor cc) {
        if (cc != null) {
            // each query (every onResume) lists the files anew
            footages.clear();
            sections.clear();
            cc.moveToFirst();
            while (!cc.isAfterLast()) {
                int image_path_index = cc.getColumnIndex(MediaStore.Images.Media.DATA);
                String path = cc.getString(image_path_index);
                // Rows without a file path are skipped, with no footage and no header.
                if (path == null) {
                    cc.moveToNext();
                    continue;
                }

                // Column 0 is read as the MediaStore id, so the cursor's projection must put the
                // id first.
                int id = cc.getInt(0);
                Log.d("ID", String.valueOf(id));
                Footage f = new Footage(id, path, content, getActivity());
                File file = new File(f.getPath());

                // File.length() is 0 for missing files as well as empty ones, so both are skipped
                // before any header is added for them.
                if (file.length() <= 0) {
                    cc.moveToNext();
                    continue;
                }
                long dateInMillis = cc.getLong(cc.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
                Date d1 = new Date(dateInMillis);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(dateInMillis);
                // Grouping compares day-of-year with the previous header only, so the cursor
                // should be sorted by date: taken on days 45, 45, 46 gives header, item, item,
                // header, item.
                int mDay = calendar.get(Calendar.DAY_OF_YEAR);
                // Header text is the full weekday name, two-digit day, full month name and
                // four-digit year.
                DateFormat dateFormat = new SimpleDateFormat("EEEE dd MMMM yyyy");
                Footage s = new Footage(dateFormat.format(d1));
                // A new date header is added whenever the day changes
                if (sections.size() == 0) {
                    sections.add(mDay);
                    footages.add(s);
                } else if (mDay != sections.get(sections.size() - 1)) {
                    sections.add(mDay);
                    footages.add(s);
                }


                footages.add(f);
                cc.moveToNext();
            }

            // The cursor is closed here, after the last read, so the caller must not close or
            // reuse it.
            gridFootageAdapter.notifyDataSetChanged();
            cc.close();
            loading.setVisibility(View.GONE);
            sendToMixPanel();
        }
    }

    /**
     * Finds the MediaStore video id whose DATA column matches the path, using the path as a LIKE
     * pattern.
     */
    private int getVideoId(String path, ContentResolver cr) {
        Uri videoUri = MediaStore.Video.Media.getContentUri("external");

        String[] projection = {MediaStore.Video.VideoColumns._ID};

        // This will break if we have no matching item in the MediaStore.
        Cursor cursor = cr.query(videoUri, projection, MediaStore.Video.VideoColumns.DATA + " LIKE ?", new String[]{path}, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(projection[0]);
        int videoId = cursor.getInt(columnIndex);

        cursor.close();
        return videoId;
    }

    /**
     * Same lookup as getVideoId, run against the external images table.
     */
    private int getImageId(String path, ContentResolver cr) {
        Uri imageUri = MediaStore.Images.Media.getContentUri("external");

        String[] projection = {MediaStore.Images.ImageColumns._ID};

        // This will break if we have no matching item in the MediaStore.
        Cursor cursor = cr.query(imageUri, projection, MediaStore.Video.VideoColumns.DATA + " LIKE ?", new String[]{path}, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(projection[0]);
        int imageId = cursor.getInt(columnIndex);

        cursor.close();
        return imageId;
    }

    /**
     * Shows the storage prompt with an allow button on a grey background; the button requests
     * READ_EXTERNAL_STORAGE with request code 1.
     */
    protected void showPermissionFileDenied() {
        loading.setVisibility(View.GONE);
        text1.setVisibility(View.VISIBLE);
        text1.setText(R.string.zalmetor_ask_files);
        addDriveButton.setVisibility(View.VISIBLE);
        grid_select_footage_fragment_root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gainsboro));
        addDriveButton.setText(R.string.zalmetor_allow);
        addDriveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        });
    }

    /**
     * Hides the storage prompt and button and restores the white background; the text and listener
     * stay set while hidden.
     */
    protected void hidePermissionFileDenied() {
        loading.setVisibility(View.GONE);
        text1.setVisibility(View.GONE);
        text1.setText(R.string.zalmetor_ask_files);
        addDriveButton.setVisibility(View.GONE);
        grid_select_footage_fragment_root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        addDriveButton.setText(R.string.zalmetor_allow);
        addDriveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        });
    }

    /**
     * Hides the camera prompt and button and restores the white background; its listener asks for
     * the camera and recording permissions with request code 3.
     */
    public void hidePermissionCameraDenied() {
        loading.setVisibility(View.GONE);
        text1.setVisibility(View.GONE);
        text1.setText(R.string.zalmetor_ask_camera);
        addDriveButton.setVisibility(View.GONE);
        grid_select_footage_fragment_root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        addDriveButton.setText(R.string.zalmetor_allow);
        addDriveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, "android.permission.RECORD_VIDEO"}, 3);
            }
        });
    }

    /**
     * Shows the camera prompt with an allow button on a grey background; the button asks for
     * camera, audio and video recording with request code 3.
     */
    public void showPermissionCameraDenied() {
        loading.setVisibility(View.GONE);
        text1.setVisibility(View.VISIBLE);
        text1.setText(R.string.zalmetor_ask_camera);
        addDriveButton.setVisibility(View.VISIBLE);
        grid_select_footage_fragment_root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gainsboro));
        addDriveButton.setText(R.string.zalmetor_allow);
        addDriveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, "android.permission.RECORD_VIDEO"}, 3);
            }
        });
    }

    private boolean isLastGoproHere() {
        if (getActivity() != null) {
            SharedPreferences goProsharedPreferences = getActivity().getSharedPreferences("GOPRO-PREFS", Context.MODE_PRIVATE);
            goProsharedPreferences.getString("lastGopro", null);
        }
        return false;
    }


    /**
     * Sends one "event_edit_select_media" event to Mixpanel, with the source, the number of rows
     * and the load time, and a matching action to the application's analytics tracker.
     */
    protected void sendToMixPanel() {

        mixpanel = MixpanelAPI.getInstance(getActivity(), getActivity().getString(R.string.mix_panel_token));
        mTracker = ((CustomApplication) getActivity().getApplication()).getDefaultTracker();

        JSONObject props = new JSONObject();
        try {
            props.put("source", source);
            // nb_media counts footages.size(), so date headers are included in the number.
            props.put("nb_media", footages.size());
            // Whole seconds since onCreateView, truncated: a load of 3450 ms reports 3.
            props.put("duration", (System.currentTimeMillis() - start) / 1000);
            mixpanel.track("event_edit_select_media", props);

            mTracker.send(new HitBuilders.EventBuilder()
                    .setAction("event_edit_select_media")
                    .build());

        } catch (JSONException ee) {
            ee.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Interrupts the first polling thread; later passes run on other threads and stop on their
        // own once getActivity() returns null.
        if (goproThread != null) {
            goproThread.interrupt();

        }


        super.onDestroy();
    }

    /**
     * Events (Resume)
     */
    public void onResume() {
        super.onResume();
        Log.d("GridSelectFootage", "onresume");
        // A stored token is reused; otherwise the token from a finished Dropbox auth flow is
        // taken, saved under "dropbox-access-token" and used to build the client.
        if (content.equals("DROPBOX")) {

            if (accessToken == null) {
                // Auth.getOAuth2Token returns null until the user has completed the Dropbox login,
                // so nothing is built on a resume before that.
                accessToken = Auth.getOAuth2Token();
                if (accessToken != null) {
                    prefs.edit().putString("dropbox-access-token", accessToken).apply();
                    DbxRequestConfig config = DbxRequestConfig.newBuilder(getString(R.string.dropbox_app_key))
                            .build();
                    sDbxClient = new DbxClientV2(config, accessToken);

                    // The account lookup is a network call, so it runs on its own thread; its
                    // result is only logged.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                Log.d("DROPBOX", sDbxClient.users().getCurrentAccount().getName().getDisplayName());
                            } catch (DbxException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            } else {
                // With a token already held, the client is rebuilt on each resume from the same
                // token.
                DbxRequestConfig config = DbxRequestConfig.newBuilder(getString(R.string.dropbox_app_key))
                        .build();
                sDbxClient = new DbxClientV2(config, accessToken);
            }

        } else if (content.equals("GOPRO")) {
            gridFootageAdapter.notifyDataSetChanged();
        } else if (content.equals("DRIVE")) {
            gridFootageAdapter.notifyDataSetChanged();
        }

    }

    public void onStart() {
        super.onStart();

        Log.d("GridSelectFootage", "onstart");
    }


    public void onPause() {
        super.onPause();
        Log.d("GridSelectFootage", "onpause");
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {

    }

    /**
     * Passes the result to the superclass and then to EasyPermissions, which calls this fragment's
     * PermissionCallbacks methods.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    /**
     * Returns true only when an HTTP request to the camera host on port 8080 returns within 5
     * seconds; interruption or request failure returns false.
     */
    private boolean isGoProConnected() {
        // The polling thread runs on while the fragment detaches: the activity is taken once.
        Context context = getActivity();
        if (context == null)
            return false;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            CreateExperienceActivity activity = (CreateExperienceActivity) context;
            // Passes the camera host and the current Wi-Fi BSSID to the activity's wakeup before
            // the probe is sent.
            CreateExperienceActivity.wakeup( context.getString(R.string.gopro_host), wifiInfo.getBSSID());
            // get() blocks the calling thread until the response or the 5000 ms timeout, which is
            // why this runs only on the polling thread.
            String result = Ion.with(context)
                    .load("http://" + context.getString(R.string.gopro_host) + ":8080")
                    .setTimeout(5000)
                    .asString()
                    .get();
            if (result != null) {
                Log.d("GOPRO", "2");
                // From Android M on, every known network is reported to the system as having
                // working connectivity once the camera has answered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for (Network network : connManager.getAllNetworks()) {
                        connManager.reportNetworkConnectivity(network, true);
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

    /**
     * Fetches the camera's DCIM listing, finds each folder whose name contains "GOPRO", then
     * fetches that folder and adds one footage per MP4 link found.
     */
    public void loadGopro() {
        Log.d("GOPRO", "LOAD");
        // The polling thread may get here once the fragment has detached.
        final Activity activity = getActivity();
        if (activity == null)
            return;
        // Ion callbacks and the polling thread are not the UI thread, so the progress bar is shown
        // through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(View.VISIBLE);

            }
        });
        // Scrapes the camera's HTML directory listing for its media folders
        Ion.with(activity).load("http://" + activity.getString(R.string.gopro_host) + ":8080/videos/DCIM").asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // An error is only printed; the null result then leads to the retry at the end of
                // this callback.
                if (e != null) {
                    e.printStackTrace();
                }
                if (result != null) {
                    Log.d("GOPRO STEP 1", result.length() + result);
                    int lastindex = 0;
                    // Example: for a link ".../videos/DCIM/100GOPRO/", the search stops inside
                    // "100GOPRO", steps back to the opening quote and forward to the slash after
                    // the name.
                    while (lastindex < result.length()) {
                        int index = result.indexOf("GOPRO", lastindex);
                        Log.d("GOPRO INDEX",String.valueOf(index));

                        if (index < 0) {
                            // When no further "GOPRO" is found, the callback returns and the
                            // folders already started keep loading.
                            return;
                        }
                        lastindex = index;
                        while (result.charAt(index) != '\"') {

                            index--;
                        }
                        while (result.charAt(lastindex) != '/') {
                            lastindex++;
                        }

                        //the rootDirectory corresponds to folder chosen from GoPro
                        final String rootDirectory = result.substring(index + 1, lastindex).replace("/videos/DCIM/", "");
                        Log.d("GOPRO STEP 2", rootDirectory +" "+result);

                        if (rootDirectory.isEmpty()) {
                            return;
                        }
                        Log.d("gopro folder", "http://" + activity.getString(R.string.gopro_host) + ":8080/videos/DCIM/" + rootDirectory + "/");
                        // The folder request uses getActivity() again, because the fragment may
                        // have detached while the first listing loaded.
                        if (getActivity() != null) {

                            Ion.with(getActivity()).load("http://" + getString(R.string.gopro_host) + ":8080/videos/DCIM/" + rootDirectory + "/").asString().setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {
                                    if (result != null) {
                                        Log.d("GOPROFOLDER", result);
                                        // Example: for the link
                                        // "/videos/DCIM/100GOPRO/GOPR0001.MP4", the quotes around
                                        // it give that path, and stripping the folder prefix
                                        // leaves "GOPR0001.MP4".
                                        int mp4Index = result.indexOf("MP4");
                                        while (mp4Index >= 0) {
                                            int i = mp4Index;
                                            int fileindex = mp4Index;

                                            while (result.charAt(i) != '\"') {
                                                --i;
                                            }
                                            while (result.charAt(fileindex) != '\"') {
                                                ++fileindex;
                                            }

                                            String fileGoPro = result.substring(i + 1, fileindex);
                                            Log.d("GOPROFILE", fileGoPro);
                                            fileGoPro = fileGoPro.replace("/videos/DCIM/" + rootDirectory + "/", "");
                                            Log.d("GOPROFILE2", fileGoPro);
                                            // Removes every occurrence of this file name from the
                                            // listing, so repeated links to the same file are not
                                            // turned into a second footage.
                                            result = result.replace(fileGoPro, "");
                                            String[] parts = fileGoPro.split("\\.");
                                            Log.d("GOPRO PARTS", parts[0]);
                                            if (getActivity() != null) {
                                                // Example: "GOPR0001.MP4" gives the thumbnail
                                                // ".../GOPR0001.THM", the preview ".../GOPR0001.LRV"
                                                // and the name "GOPR0001.MP4", tagged with the
                                                // activity's camera SSID.
                                                Footage media = new Footage("http://" + getString(R.string.gopro_host) + ":8080/videos/DCIM/" + rootDirectory + "/" + fileGoPro.replace("MP4", "THM"), "http://" + getString(R.string.gopro_host) + ":8080/videos/DCIM/" + rootDirectory + "/" + parts[0] + ".LRV", parts[0] + ".MP4", ((CreateExperienceActivity) getActivity()).getGopro_SSID());
                                                // Inserting at index 0 puts files found later ahead
                                                // of earlier ones, so the grid shows them in reverse
                                                // listing order.
                                                footages.add(0, media);
                                            }
                                            Log.d("GOPRO last", "FOUND FILE: " + fileGoPro);

                                            // Searches on from just past the last match in the
                                            // shortened listing, until no "MP4" remains.
                                            mp4Index = result.indexOf("MP4", mp4Index + 1);
                                        }
                                        // UI updates and the hand-off to the select fragment run
                                        // once per folder, after all of its files have been added.
                                        if (getActivity() != null) {
                                            ((CreateExperienceActivity) getActivity()).setGopro_SSID();
                                            gridFootageAdapter.notifyDataSetChanged();
                                            loading.setVisibility(View.GONE);
                                            text1.setVisibility(View.GONE);
                                            gopro_connect_image.setVisibility(View.GONE);
                                            grid_select_footage_fragment_root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                                            Log.d("GOPROFOOTAGESIZE", String.valueOf(footages.size()));
                                            useFirstItemInselectFootageFragment();
                                        }
                                    }
                                }
                            });

                        }
                    }
                } else {
                    // A null listing retries straight away; the retries end once a listing arrives
                    // or getActivity() returns null.
                    loadGopro();
                }

            }
        });
    }


    public void useFirstItemInselectFootageFragment(){
        // The local lists start with a date header (a footage without id), the others with their
        // first media. Without media, the select fragment is reset with null and 0.
        int first = footages.size() > 0 && footages.get(0).getId() == null ? 1 : 0;
        // Example: [header, a, b] gives first = 1 and passes a with count 2; an empty list or a
        // lone header passes null and 0.
        if(footages.size()>first) {
            ((CreateExperienceActivity) getActivity()).getSelectFootageFragment().useFirstItem(footages.get(first), footages.size() - first);
        }else {
            ((CreateExperienceActivity) getActivity()).getSelectFootageFragment().useFirstItem(null, 0);
        }
    }
}
