/*
 * Shows one chosen footage item in a dialog so the user can pick a moment in it and drop a
 * numbered, colored marker there. onCreateView moves the activity's timeline and edit recyclers
 * into the dialog. It then sets up a VideoView, or an ImageView for still pictures, from the
 * footage type string, and each video source gets its own prepared, info and error listeners. A
 * SeekThread polls the player every 50 ms to move the seek bar and the chrono text, and it is
 * restarted after drags, after resume and after a new prepare. placeMarker colors a pin and a bar
 * from the activity's current slot and hands the footage to the activity, while onDismiss puts the
 * borrowed recyclers back in the activity layout.
 */
package com.zalmetor.zalmetor;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMarkerFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Set in onAttach from the host context, which must implement the interface or onAttach
     * throws, and cleared in onDetach; onButtonPressed skips the call while it is null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Built in onCreate with the pattern "#00.###", which pads whole numbers to at least two
     * digits, so 5 formats as "05" and 42 as "42"; milliSecondToMinutes formats every part of the
     * chrono text with it.
     */
    DecimalFormat nft ;

    private View cache;
    private View editCache;
    private View editCacheBottom;

    /**
     * The most recently created instance: newInstance dismisses the one already stored before
     * replacing it, onDismiss sets it back to null, and getSingleton hands it to callers.
     */
    private static AddMarkerFragment singleton = null;

    private VideoView videoView;

    /**
     * Pins placed in this dialog, keyed by the footage color resource id. placeMarker creates the
     * map on first use and adds to it, and delete hides, removes and renumbers entries by those
     * color keys.
     */
    private HashMap<Integer, TextView> markers;

    /**
     * Its max is the footage duration in milliseconds and its progress the playback position, so a
     * progress value can be passed straight to seekTo.
     */
    private SeekBar seekBarTwo;

    /**
     * Built in code rather than inflated; placeMarker, onResume and updateTextCursor set its
     * 1-based slot number and color.
     */
    private TextView cursorText;

    private Tracker mTracker;

    /**
     * The activity's timeline recycler, moved into this dialog's layout while it is open and moved
     * back by onDismiss.
     */
    private RecyclerView tl;

    private ViewGroup tlParent;

    /**
     * Captured before the timeline is detached, so onDismiss can re-add it to the activity layout
     * with its original layout parameters.
     */
    private ViewGroup.LayoutParams tlLayoutParams;

    /**
     * Captured for the edit recycler for the same reason, and used by onDismiss when it re-adds
     * that recycler.
     */
    private ViewGroup.LayoutParams editLayoutParams;

    /**
     * The current polling thread. Every place that starts a new one first interrupts the old one
     * or relies on toUpdate to end it, so one thread at a time normally drives the seek bar.
     */
    private Thread seekbarThread;

    /**
     * Loop condition shared by every SeekThread: true from onCreateView and onResume, false from
     * onPause, which ends all running loops together.
     */
    private boolean toUpdate;

    /**
     * Footage set by editFootage; while it is non-null, onResume switches the dialog to moving
     * that existing marker instead of placing a new one.
     */
    private Footage toEdit;

    private Button placeMarkerButton;
    private ImageView imageView;

    private ViewGroup root;

    private LinearLayout parent;

    private RecyclerView edit;
    private TextView chrono;

    private RelativeLayout gradLayout;

    private Button selectAnotherFootageButton;

    /**
     * Duration in milliseconds, read from file metadata for VIDEO, from the stored Drive duration
     * for DRIVE, and from the prepared player for the other video types; the seek bar max and the
     * chrono total both come from it.
     */
    private long timeInmillisec;

    private MixpanelAPI mixpanel;

    /**
     * Index passed through to the activity's editMarker together with toEdit, set by editFootage.
     */
    private int editPosition;

    private boolean paused;

    private boolean videoViewIsOn = true;

    // Set once the player is prepared, cleared when it fails: only a player that played is reopened.
    private boolean prepared;

    /**
     * Kept so onDismiss can unregister the same callback object that the GOPRO branch registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Key under which newInstance stores the footage Parcelable in the arguments Bundle and
     * onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "id";

    /**
     * The item being shown. onCreate restores it from the arguments, and most methods here branch
     * on its type string.
     */
    private Footage footage;

    /**
     * The open dialog, if any, is dismissed before the new instance becomes the stored singleton,
     * so other code reaching getSingleton finds the newest dialog.
     */
    public static AddMarkerFragment newInstance(Footage item) {

        if (singleton != null) {
            singleton.dismiss();
        }

        AddMarkerFragment fragment = new AddMarkerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, item);
        fragment.setArguments(args);
        singleton = fragment;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style has to be set here, before the dialog is built, for the dialog to appear
        // without a title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        if (getArguments() != null) {

            // onCreateView reads this footage right away, so the fragment must be created through
            // newInstance, which always supplies the arguments.
            footage = getArguments().getParcelable(ARG_PARAM1);
            nft = new DecimalFormat("#00.###");
            Log.d("COLORS FOOTAGE INIT", String.valueOf(footage.getColor()) + footage.getPath());

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("ADDMARKERLIFECYCLE", "ONCREATE");
        final View view = inflater.inflate(R.layout.fragment_add_marker, container, false);

        parent = (LinearLayout) view.findViewById(R.id.root_add_marker);
        root = (ViewGroup) view.findViewById(R.id.target_layout);

        // The host must be a CreateExperienceActivity; every cast in this class relies on that.
        tl = ((CreateExperienceActivity)getActivity()).getTimeline();
        tl.setVisibility(View.VISIBLE);

        getActivity().findViewById(R.id.media_picker_text).setVisibility(View.GONE);

        edit = ((CreateExperienceActivity)getActivity()).getEditRecycler();

        // A view can have only one parent, so each recycler is removed from the activity layout
        // before it is added to this dialog's root, and addView would throw otherwise. The edit
        // recycler is removed from the timeline's parent, so both must sit in that same parent.
        tlLayoutParams = tl.getLayoutParams();
        tlParent = (ViewGroup) tl.getParent();
        tlParent.removeView(tl);

        editLayoutParams = edit.getLayoutParams();

        tlParent.removeView(edit);

        videoView = (VideoView) view.findViewById(R.id.videoView);

        root.addView(tl);
        root.addView(edit);

        // Set before any SeekThread starts, or its loop would end on its first check.
        toUpdate = true;

        chrono = (TextView) view.findViewById(R.id.chrono);

        // Ties the video view to the footage path as its shared-element transition name.
        ViewCompat.setTransitionName(videoView, footage.getPath());

        imageView = (ImageView) view.findViewById(R.id.imageView);

        seekBarTwo = (SeekBar) view.findViewById(R.id.seekbar_two);
        seekBarTwo.setProgressTintList(ContextCompat.getColorStateList(getContext(), R.color.gainsboro));

        cursorText = new TextView(getActivity());

        placeMarkerButton = (Button) view.findViewById(R.id.button_place_marker);

        cache = view.findViewById(R.id.cache);
        editCache = view.findViewById(R.id.edit_cache);
        editCacheBottom = view.findViewById(R.id.edit_cache_bottom);

        gradLayout = (RelativeLayout) view.findViewById(R.id.markers_layout);

        // Each touch toggles play and pause. Returning false does not consume the event, so the
        // VideoView's own touch handling still runs.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();

                }

                return false;
            }
        });

        // The default prepared listener, used for VIDEO. The DRIVE, DROPBOX, GOPRO and
        // RUSH_LIBRARY branches below replace it, since a VideoView holds only one prepared
        // listener.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                videoView.start();
                // Undoes the setZOrderOnTop(true) made when the source was set, once the video is
                // ready to play.
                videoView.setZOrderOnTop(false);
                videoView.setBackgroundColor(Color.TRANSPARENT);
                prepared = true;

                // A player prepared again after an error replaces the polling thread of its
                // first run.
                if (seekbarThread != null) {
                    seekbarThread.interrupt();
                }
                seekbarThread = new SeekThread();
                seekbarThread.start();

            }

        });

        // The shared error listener; the GOPRO branch replaces it with its own.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                Log.d("ONERROR", "onerror");
                // The player is reset and then resumed rather than the error being passed on.
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and does not call a completion listener. A file that fails again before it is
                // prepared is not reopened, or an unplayable one would be reopened endlessly.
                mp.reset();
                videoView.setZOrderOnTop(false);
                videoView.setBackgroundColor(Color.TRANSPARENT);
                if (prepared) {
                    prepared = false;
                    videoView.resume();
                }
                return true;
            }
        });


        // A still picture gets no player, seek bar or marker bars, and the button text changes to
        // choosing the picture itself as the marker.
        if (footage.getType().equals("PICTURE")) {
            Log.d("debug", footage.getPath());

            imageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.INVISIBLE);

            BitmapWorker.bitmapLoader(footage.getPath(), imageView, 344, 194);

            seekBarTwo.setVisibility(View.GONE);
            gradLayout.setVisibility(View.GONE);

            placeMarkerButton.setText(R.string.zalmetor_choose_as_marker);
        }
        else if (footage.getType().equals("VIDEO")) {
            // The duration is read synchronously from the file's metadata, before the player has
            // prepared, so the seek bar max is known right away. The polling thread for this type
            // is started later by the default prepared listener.
            videoView.resume();
            videoView.setVideoPath(footage.getPath());
            videoView.setZOrderOnTop(true);
            videoView.setBackgroundColor(Color.TRANSPARENT);

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(footage.getPath());
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                // release is declared to throw IOException, so it is wrapped.
                retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }

            timeInmillisec = Long.parseLong( time );
            // The cast keeps the seek bar in int milliseconds; a 90 000 ms clip gives a max of
            // 90000, and a clip longer than Integer.MAX_VALUE ms would not fit.
            seekBarTwo.setMax((int) timeInmillisec);
            footage.setTotalTimeInMillisec(timeInmillisec);

            // The thumb takes the color of the activity's current slot, read from datas at index
            // currentFootage, and only while the slot count is below MAX_FOOTAGE.
            if (((CreateExperienceActivity)getActivity()).getDatas().size() > 0 && ((CreateExperienceActivity)getActivity()).currentFootage < CreateExperienceActivity.MAX_FOOTAGE) {
                seekBarTwo.setThumbTintList(ContextCompat.getColorStateList(getActivity(), ((CreateExperienceActivity)getActivity()).getDatas().get(((CreateExperienceActivity)getActivity()).currentFootage).getColor()));

            }

            // Only the video branches register this fragment for seek bar changes, since pictures
            // hide the seek bar.
            seekBarTwo.setOnSeekBarChangeListener(this);
            gradLayout.setVisibility(View.VISIBLE);
        }
        else if (footage.getType().equals("DRIVE")) {
            // A non-empty stored duration marks a Drive video, while an empty one is handled as a
            // picture in the else branch.
            if (footage.getDriveDuration().length() > 0) {
                final Map<String, String> header = new HashMap<>();
                Log.d("LAGG", "1");
                // The bearer token from the activity goes into the request headers, and the files
                // endpoint with alt=media returns the file content instead of its metadata.
                header.put("Authorization", "Bearer " + ((CreateExperienceActivity)getActivity()).getDriveToken());

                videoView.resume();
                videoView.setZOrderOnTop(true);
                videoView.setBackgroundColor(Color.TRANSPARENT);
                videoView.setVideoURI(Uri.parse("https://www.googleapis.com/drive/v3/files/" + footage.getDriveFileID() + "?alt=media"), header);
                Log.d("LAGG", "2");

                // Placing a marker is blocked until the first video frame renders.
                placeMarkerButton.setEnabled(false);

                ProgressBar loadingBar = (ProgressBar) view.findViewById(R.id.loading_drive);
                loadingBar.setVisibility(View.VISIBLE);

                // Replaces the default listener, so Drive playback does not loop and this prepare
                // starts no new polling thread; the thread is started below, before the player has
                // prepared.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        videoView.start();
                        prepared = true;

                        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                Log.d("VIDEOVIEW PLAYER", "what " + what + " extra " + extra);


                                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                    ((ProgressBar) view.findViewById(R.id.loading_drive)).setVisibility(View.INVISIBLE);
                                    placeMarkerButton.setEnabled(true);

                                }

                                // The retriever is made on the first info event only, and the
                                // footage keeps it for the frames of its cards.
                                if (footage.getMediaMetadataRetriever() == null) {
                                    MediaMetadataRetriever m = new MediaMetadataRetriever();
                                    // The retriever uses the same authorization header as the
                                    // player.
                                    m.setDataSource("https://www.googleapis.com/drive/v3/files/" + footage.getDriveFileID() + "?alt=media", header);

                                    Log.d("LAGG", "3");

                                    footage.setMediaMetadataRetriever(m);
                                }
                                return false;

                            }
                        });
                    }
                });
                seekBarTwo.setOnSeekBarChangeListener(this);
                // Drive videos take their length from the stored duration string instead of the
                // player, so the seek bar max is set before prepare.
                timeInmillisec = Long.parseLong(footage.getDriveDuration());
                seekBarTwo.setMax((int) timeInmillisec);

                if (((CreateExperienceActivity) getActivity()).currentFootage < CreateExperienceActivity.MAX_FOOTAGE) {
                    seekBarTwo.setThumbTintList(ContextCompat.getColorStateList(getActivity(), ((CreateExperienceActivity) getActivity()).getDatas().get(((CreateExperienceActivity) getActivity()).currentFootage).getColor()));

                }

                seekbarThread = new SeekThread();
                seekbarThread.start();

                gradLayout.setVisibility(View.VISIBLE);

            } else {
                // Drive pictures are loaded from the footage path with Picasso into the image
                // view.
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.INVISIBLE);

                final Map<String, String> header = new HashMap<>();
                header.put("Authorization", "Bearer " + ((CreateExperienceActivity) getActivity()).getDriveToken());

                Picasso.with(getActivity()).load(Uri.parse(footage.getPath())).into(imageView);

                seekBarTwo.setVisibility(View.GONE);
                gradLayout.setVisibility(View.GONE);

                placeMarkerButton.setText(R.string.zalmetor_choose_as_marker);
            }

        } else if (footage.getType().equals("DROPBOX")) {
            Log.d("DROPBOX URL" ,footage.getPath());
            // DROPBOX footage is played from its path as a URI, with no headers and without the
            // resume and z-order calls of the other branches.
            videoView.setVideoURI(Uri.parse(footage.getPath()));
            final MediaMetadataRetriever m = new MediaMetadataRetriever();

            ProgressBar loadingBar = (ProgressBar) view.findViewById(R.id.loading_drive);
            loadingBar.setVisibility(View.VISIBLE);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();
                    prepared = true;

                    // The duration is known only once the player has prepared, so the seek bar max
                    // is set here and not before.
                    timeInmillisec = mp.getDuration();

                    seekBarTwo.setMax((int) timeInmillisec);

                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            Log.d("VIDEOVIEW PLAYER", "what " + what + " extra " + extra);


                            Map<String, String> header = new HashMap<>();
                            // The retriever fetches the file on the first info event only.
                            if (footage.getMediaMetadataRetriever() != m) {
                                m.setDataSource(footage.getPath(), header);

                                footage.setMediaMetadataRetriever(m);
                            }

                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                ((ProgressBar) view.findViewById(R.id.loading_drive)).setVisibility(View.INVISIBLE);

                            }
                            return false;

                        }
                    });
                }
            });



            if (((CreateExperienceActivity)getActivity()).currentFootage < CreateExperienceActivity.MAX_FOOTAGE) {
                seekBarTwo.setThumbTintList(ContextCompat.getColorStateList(getActivity(), ((CreateExperienceActivity)getActivity()).getDatas().get(((CreateExperienceActivity)getActivity()).currentFootage).getColor()));

            }

            seekBarTwo.setOnSeekBarChangeListener(this);

            seekbarThread = new SeekThread();
            seekbarThread.start();

            gradLayout.setVisibility(View.VISIBLE);
        } else if (footage.getType().equals("GOPRO")) {

            // The connectivity service is taken from the application context.
            final ConnectivityManager connection_manager = (ConnectivityManager) getActivity().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

            // On API levels above Lollipop, a Wi-Fi network callback binds the whole process to
            // that network on M and later. This sends the camera's stream traffic over Wi-Fi even
            // when another network is the default. onDismiss unregisters the callback and undoes
            // the binding with bindProcessToNetwork(null).
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
                NetworkRequest.Builder request = new NetworkRequest.Builder();

                request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                connection_manager.registerNetworkCallback(request.build(), networkCallback = new ConnectivityManager.NetworkCallback() {

                    @Override
                    public void onAvailable(Network network) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connection_manager.bindProcessToNetwork(network);
                            // Reports the active network as having working connectivity after the
                            // process has been bound to the Wi-Fi network.
                            connection_manager.reportNetworkConnectivity(connection_manager.getActiveNetwork(), true);
                            Log.d("NETWORK1", connection_manager.getActiveNetworkInfo().toString());
                        }
                    }
                });
            }

            videoView.resume();
            videoView.setZOrderOnTop(true);
            videoView.setBackgroundColor(Color.TRANSPARENT);

            WifiManager wifiMan = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();

            // Passes the configured host string and the BSSID of the Wi-Fi the device is connected
            // to.
            CreateExperienceActivity.wakeup(getString(R.string.gopro_host), wifiInfo.getBSSID());


            Log.d("GOPROURL", footage.getGoproVideoUrl());

            // The video URI is set from a separate thread while the loading bar is shown below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    videoView.setVideoURI(Uri.parse(footage.getGoproVideoUrl()));

                }
            }).start();
            ProgressBar loadingBar = (ProgressBar) view.findViewById(R.id.loading_drive);
            loadingBar.setVisibility(View.VISIBLE);
            // Unlike the other sources, this listener builds the retriever at prepare time, turns
            // looping on, and sets videoViewIsOn back to true so polling resumes after an error.
            // It does not set prepared.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();

                    MediaMetadataRetriever m = new MediaMetadataRetriever();
                    final Map<String, String> header = new HashMap<>();
                    m.setDataSource(footage.getGoproVideoUrl(), header);

                    footage.setMediaMetadataRetriever(m);

                    timeInmillisec = mp.getDuration();

                    seekBarTwo.setMax((int) timeInmillisec);

                    ((ProgressBar) view.findViewById(R.id.loading_drive)).setVisibility(View.INVISIBLE);

                    videoViewIsOn = true;

                    mp.setLooping(true);

                }
            });

            // This listener does not reset the player. Returning false leaves the error to
            // VideoView's own handling, and clearing videoViewIsOn stops the polling thread from
            // reading the player meanwhile.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    videoViewIsOn = false;
                    return false;
                }
            });

            if (((CreateExperienceActivity)getActivity()).currentFootage < CreateExperienceActivity.MAX_FOOTAGE) {
                seekBarTwo.setThumbTintList(ContextCompat.getColorStateList(getActivity(), ((CreateExperienceActivity)getActivity()).getDatas().get(((CreateExperienceActivity)getActivity()).currentFootage).getColor()));

            }

            seekBarTwo.setOnSeekBarChangeListener(this);

            seekbarThread = new SeekThread();
            seekbarThread.start();

            gradLayout.setVisibility(View.VISIBLE);
        } else if (footage.getType().equals("RUSH_LIBRARY")) {
            // start is called before the player has prepared; VideoView keeps the request and
            // plays once it is ready, and the prepared listener below calls start again.
            videoView.resume();
            videoView.setVideoURI(Uri.parse(footage.getLibSD()));
            videoView.setZOrderOnTop(true);
            videoView.setBackgroundColor(Color.TRANSPARENT);
            videoView.start();

            final MediaMetadataRetriever m = new MediaMetadataRetriever();
            // The retriever is filled at once, but it is handed to the footage only on the first
            // rendered frame.
            m.setDataSource(footage.getLibSD(), new HashMap<String, String>());

            ProgressBar loadingBar = (ProgressBar) view.findViewById(R.id.loading_drive);
            loadingBar.setVisibility(View.VISIBLE);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();
                    prepared = true;

                    timeInmillisec = mp.getDuration();

                    seekBarTwo.setMax((int) timeInmillisec);


                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            Log.d("VIDEOVIEW PLAYER", "what " + what + " extra " + extra);

                            // Looping is set on each info event, not once at prepare.
                            mp.setLooping(true);

                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                Map<String, String> header = new HashMap<>();
                                footage.setMediaMetadataRetriever(m);

                                ((ProgressBar) view.findViewById(R.id.loading_drive)).setVisibility(View.INVISIBLE);

                            }
                            return false;

                        }
                    });
                }
            });

            if (((CreateExperienceActivity)getActivity()).currentFootage < CreateExperienceActivity.MAX_FOOTAGE) {
                seekBarTwo.setThumbTintList(ContextCompat.getColorStateList(getActivity(), ((CreateExperienceActivity)getActivity()).getDatas().get(((CreateExperienceActivity)getActivity()).currentFootage).getColor()));

            }

            seekBarTwo.setOnSeekBarChangeListener(this);

            seekbarThread = new SeekThread();
            seekbarThread.start();

            gradLayout.setVisibility(View.VISIBLE);
        }

        // Going back to footage selection is just a dismiss; onDismiss re-enables the selection
        // screen and restores the activity layout.
        selectAnotherFootageButton = (Button) view.findViewById(R.id.select_another_footage_button);
        selectAnotherFootageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

            }
        });

        // The place button takes the current slot's color, under the same guard as the thumb tint
        // above.
        if (((CreateExperienceActivity)getActivity()).getDatas().size() > 0 && ((CreateExperienceActivity)getActivity()).currentFootage < CreateExperienceActivity.MAX_FOOTAGE) {
            placeMarkerButton.setBackgroundTintList(ContextCompat.getColorStateList(getActivity(), ((CreateExperienceActivity)getActivity()).getDatas().get(((CreateExperienceActivity)getActivity()).currentFootage).getColor()));

        }

        // A marker is placed only while the number of selected footage is below MAX_FOOTAGE. The
        // button is disabled and playback paused first, so a second tap cannot add another marker
        // at a moved position; addMarker receives the button.
        placeMarkerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (((CreateExperienceActivity)getActivity()).getNumberOfFootageSelected() < CreateExperienceActivity.MAX_FOOTAGE) {
                    placeMarkerButton.setEnabled(false);
                    videoView.pause();

                    CustomApplication app = (CustomApplication) getActivity().getApplication();
                    app.freeMemory();

                    placeMarker( footage);

                }
            }
        });

        // Opening the dialog is reported once to Mixpanel and once to Google Analytics.
        mixpanel = MixpanelAPI.getInstance(getActivity(), getString(R.string.mix_panel_token));

        mTracker = ((CustomApplication) getActivity().getApplication()).getDefaultTracker();

        JSONObject props = new JSONObject();

        try {

            // Types with no branch here, such as GOPRO and RUSH_LIBRARY, send the initial value as
            // their source.
            String source = "";

            if (footage.getType().equals("VIDEO")) {
                source = "local_videos";
            } else if (footage.getType().equals("PICTURE")) {
                source = "local_pictures";
            } else if (footage.getType().equals("CAMERA")) {
                source = "camera";
            } else if (footage.getType().equals("DRIVE")) {
                source = "gdrive";
            } else if (footage.getType().equals("DROPBOX")) {
                source = "dropbox";
            }

            props.put("source", source);

            mixpanel.track("screen_edit_moment", props);

            mTracker.send(new HitBuilders.EventBuilder()
                    .setAction("screen_edit_moment")
                    .build());

        } catch (JSONException e) {
            e.printStackTrace();
        }



        // Both typefaces are created from the app's assets each time the view is built.
        Typeface latoBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
        Typeface latoRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        placeMarkerButton.setTypeface(latoBold);
        selectAnotherFootageButton.setTypeface(latoBold);
        chrono.setTypeface(latoRegular);

        return view;

    }

    /**
     * Records the moment in analytics, colors the footage from the activity's current slot, builds
     * a pin and a colored bar at the thumb position, hands the footage to the activity, then moves
     * the thumb and button to the next slot's color or closes the dialog when no slot is left.
     */
    private void placeMarker(final Footage footage) {
        // The map is created lazily on the first marker placed in this dialog.
        if (markers == null)
            markers = new HashMap<>();

        JSONObject props = new JSONObject();

        try {

            String source = new String();

            String type = new String();

            if (footage.getType().equals("VIDEO")) {
                source = "local_videos";
                type = "video";
            } else if (footage.getType().equals("PICTURE")) {
                source = "local_pictures";
                type = "picture";
            } else if (footage.getType().equals("CAMERA")) {
                source = "camera";
                type = "video";
            } else if (footage.getType().equals("DRIVE")) {
                source = "gdrive";
                type = "video";
            } else if (footage.getType().equals("DROPBOX")) {
                source = "dropbox";
                type = "video";
            } else if (footage.getType().equals("GOPRO")) {
                source = "gopro";
                type = "video";
            }

            props.put("source", source);

            props.put("type", type);

            // The date is the path's last-modified time; for a path that is not an existing local
            // file, lastModified gives 0, so the date is the epoch.
            props.put("video_date", new Date(new File(footage.getPath()).lastModified()));

            // Both lengths are whole seconds by integer division, so 95 400 ms reports "95".
            props.put("video_length", String.valueOf(timeInmillisec / 1000));

            props.put("time_selected", String.valueOf(videoView.getCurrentPosition() / 1000));

            Log.d("MIXPANELVALUE", String.valueOf(((CreateExperienceActivity)getActivity()).getNumberOfFootageSelected()));

            // The moment being placed is not counted yet, hence the plus one.
            props.put("moment_amt_in_footage", String.valueOf(((CreateExperienceActivity)getActivity()).getNumberOfFootageSelected() + 1));

            mixpanel.track("action_edit_moment_selected", props);

            mTracker.send(new HitBuilders.EventBuilder()
                    .setAction("action_edit_moment_selected")
                    .build());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("COLORS o", String.valueOf(((CreateExperienceActivity)getActivity()).currentFootage));

        // The footage takes the current slot's color and number, so the pin, the bar and the
        // stored footage all share that slot's color.
        footage.setColor(((CreateExperienceActivity)getActivity()).getDatas().get(((CreateExperienceActivity)getActivity()).currentFootage).getColor());

        footage.setMarkerNumber(((CreateExperienceActivity)getActivity()).currentFootage);

        TextView pin = new TextView(getActivity());

        // mutate gives this pin its own drawable state, so the color filter does not tint other
        // users of pin_v1.
        Drawable d1 = ContextCompat.getDrawable(getActivity(), R.drawable.pin_v1).mutate();

        d1.setColorFilter(ContextCompat.getColor(getActivity(), footage.getColor()), PorterDuff.Mode.SRC_IN);

        pin.setBackground(d1);

        // The pin text is the 1-based slot number: currentFootage 0 shows "1".
        pin.setText(String.valueOf(((CreateExperienceActivity)getActivity()).currentFootage + 1));
        pin.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        pin.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(seekBarTwo.getThumb().getIntrinsicWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);

        int marg = seekBarTwo.getThumb().getBounds().left + seekBarTwo.getThumbOffset() / 2;
        lp.setMargins(marg, 0, 0, 0);
        lp.addRule(RelativeLayout.RIGHT_OF, pin.getId());

        // Pins are keyed by color, so a later pin with the same color replaces the earlier entry,
        // and delete looks pins up by color.
        markers.put(footage.getColor(), pin);

        View grad = new View(getActivity());
        grad.setBackgroundColor(ContextCompat.getColor(getActivity(), footage.getColor()));

        // The bar is as wide as the thumb and 1.5 times the seek bar height, for example 60 px for
        // a 40 px seek bar. Its left margin is the thumb's left bound plus half the thumb offset,
        // so it lands under the thumb's current position.
        RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(seekBarTwo.getThumb().getIntrinsicWidth(), seekBarTwo.getHeight() * 3 / 2);
        int margl = seekBarTwo.getThumb().getBounds().left + seekBarTwo.getThumbOffset() / 2;
        ll.setMargins(margl, 0, 0, 0);
        ll.addRule(RelativeLayout.RIGHT_OF, grad.getId());


        gradLayout.addView(grad, ll);

        footage.addMarker(pin, grad);


        // The video types hand the activity a clone taken at the current playback position, so
        // each marker keeps its own copy. A picture hands over this same footage object at
        // position 0.
        if (footage.getType().equals("VIDEO")) {

            ((CreateExperienceActivity) getActivity()).addMarker((Footage) footage.clone(), videoView.getCurrentPosition(), videoView, placeMarkerButton);

        }
        else if (footage.getType().equals("PICTURE")) {

            ((CreateExperienceActivity)getActivity()).addMarker(footage, 0,videoView, placeMarkerButton);

        } else if (footage.getType().equals("DRIVE")) {

            ((CreateExperienceActivity)getActivity()).addMarker((Footage)footage.clone(), videoView.getCurrentPosition(),videoView, placeMarkerButton);

        }
        else if (footage.getType().equals("DROPBOX")) {

            ((CreateExperienceActivity)getActivity()).addMarker((Footage)footage.clone(),videoView.getCurrentPosition(), videoView, placeMarkerButton);
        }
        else if (footage.getType().equals("GOPRO")) {

            ((CreateExperienceActivity)getActivity()).addMarker((Footage)footage.clone(),videoView.getCurrentPosition(), videoView, placeMarkerButton);
        }
        else if (footage.getType().equals("RUSH_LIBRARY")) {

            ((CreateExperienceActivity)getActivity()).addMarker((Footage)footage.clone(),videoView.getCurrentPosition(), videoView, placeMarkerButton);
            videoView.setVideoURI(null);
        }

        // While at least one slot remains after the current one, the thumb and cursor text switch
        // to the next slot's color and number; with currentFootage 1 they take datas[2]'s color
        // and the text "3". Otherwise the dialog closes and the selection fragment is resumed.
        if (((CreateExperienceActivity)getActivity()).currentFootage < CreateExperienceActivity.MAX_FOOTAGE - 1) {

            Drawable dd = ContextCompat.getDrawable(getActivity(), R.drawable.pin_v1);

            dd.setColorFilter(ContextCompat.getColor(getActivity(), ((CreateExperienceActivity)getActivity()).getDatas().get(((CreateExperienceActivity)getActivity()).currentFootage + 1).getColor()), PorterDuff.Mode.SRC_IN);

            seekBarTwo.setThumbTintList(ContextCompat.getColorStateList(getActivity(), ((CreateExperienceActivity)getActivity()).getDatas().get(((CreateExperienceActivity)getActivity()).currentFootage + 1).getColor()));

            cursorText.setText(String.valueOf(((CreateExperienceActivity)getActivity()).currentFootage + 2));
            cursorText.setTextColor(ContextCompat.getColor(getActivity(), ((CreateExperienceActivity)getActivity()).getDatas().get(((CreateExperienceActivity)getActivity()).currentFootage + 1).getColor()));

        }
        else {
            dismiss();
            ((CreateExperienceActivity)getActivity()).selectFootageFragment.onResume();
        }

        // The button is tinted for the next slot only when that slot index is still below
        // MAX_FOOTAGE.
        if (((CreateExperienceActivity)getActivity()).currentFootage + 1 < CreateExperienceActivity.MAX_FOOTAGE) {
            placeMarkerButton.setBackgroundTintList(ContextCompat.getColorStateList(getActivity(), ((CreateExperienceActivity)getActivity()).getDatas().get(((CreateExperienceActivity)getActivity()).currentFootage + 1).getColor()));

        }
    }

    /**
     * A polling thread, built from a Runnable passed to the Thread constructor. Each instance
     * copies the player position into the seek bar and, through milliSecondToMinutes, into the
     * chrono text until toUpdate is cleared or it is interrupted.
     */
    private class SeekThread extends Thread {
        public SeekThread() {
            super(new Runnable() {
                @Override
                public void run() {

                    try {
                        // It updates every 50 ms, so the UI thread is not flooded with text
                        // changes, until toUpdate becomes false, which onPause sets, or the thread
                        // is interrupted. Any exception thrown by the view calls ends the loop for
                        // good, and the catch only logs it.
                        while (toUpdate && !Thread.currentThread().isInterrupted()) {
                            Thread.sleep(50);
                            // For GOPRO footage, videoViewIsOn is set to false by the error
                            // listener. That stops progress updates while the player is in error,
                            // and the prepared listener sets it back to true. The other sources
                            // keep its initial value of true.
                            if (seekBarTwo != null && videoViewIsOn) {
                                    // Progress and position are both in milliseconds, matching the
                                    // seek bar max set from timeInmillisec.
                                    seekBarTwo.setProgress(videoView.getCurrentPosition());
                                    // The position and the total are passed as ints;
                                    // milliSecondToMinutes posts the text to the UI thread itself.
                                    milliSecondToMinutes(videoView.getCurrentPosition(), (int) timeInmillisec);
                            }
                        }
                    } catch (Exception e) {
                        Log.d("STACKTRACE", "CATCH");
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // The thread is restarted only if onPause stopped it. On the first resume after
        // onCreateView, toUpdate is already true and the thread started there is left running.
        if (toUpdate == false) {
            toUpdate = true;

            if (seekbarThread != null && seekbarThread.isAlive()) {
                seekbarThread.interrupt();
            }

            seekbarThread = new SeekThread();
            seekbarThread.start();

        }

        paused = false;

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(seekBarTwo.getThumb().getIntrinsicWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.setMargins(seekBarTwo.getThumb().getBounds().left + seekBarTwo.getThumb().getIntrinsicWidth() / 2, 10, 0, 0);

        // onPause removes every bar from gradLayout, so each datas entry with the same path as
        // this footage has its bar detached from any current parent and added back. Its pin is
        // removed only when its parent is exactly a RelativeLayout.
        ArrayList<Footage> datas = ((CreateExperienceActivity)getActivity()).getDatas();

        for (int i = 0 ; i < datas.size(); i++) {
            if ( datas.get(i).getPath() != null && datas.get(i).getPath().equals(footage.getPath())) {
                if (datas.get(i).getMarker() != null && datas.get(i).getMarker().getParent() != null && datas.get(i).getMarker().getParent().getClass().equals(RelativeLayout.class)) {
                    ((RelativeLayout) datas.get(i).getMarker().getParent()).removeView(datas.get(i).getMarker());
                }

                if (datas.get(i).getGradient().getParent() != null) {
                    ((ViewGroup) datas.get(i).getGradient().getParent()).removeView(datas.get(i).getGradient());
                }
                gradLayout.addView(datas.get(i).getGradient());
            }

        }

        Log.d("ADDMARKERLIFECYCLE", "ONRESUME");
        // Pictures keep the video view invisible, so only video footage restarts playback here.
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.start();
        }

        // In edit mode, the player is moved to the marker's stored position and paused, and the
        // cursor, thumb and button take that marker's color. The button then moves the marker
        // instead of placing a new one.
        if (toEdit != null) {

            Log.d("ISRESUMED", String.valueOf(toEdit.getMarkerNumber()));

            videoView.seekTo(toEdit.getDuration());
            videoView.pause();

            cursorText.setText(toEdit.getMarker().getText());
            cursorText.setTextColor(ContextCompat.getColor(getActivity(), toEdit.getColor()));

            Drawable dd = ContextCompat.getDrawable(getActivity(), R.drawable.pin_v1);

            dd.setColorFilter(ContextCompat.getColor(getActivity(), toEdit.getColor()), PorterDuff.Mode.SRC_IN);

            seekBarTwo.setThumbTintList(ContextCompat.getColorStateList(getActivity(), toEdit.getColor()));

            placeMarkerButton.setBackgroundTintList(ContextCompat.getColorStateList(getActivity(), toEdit.getColor()));

            placeMarkerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(seekBarTwo.getThumb().getIntrinsicWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);

                    RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(seekBarTwo.getThumb().getIntrinsicWidth(), seekBarTwo.getHeight() * 3 / 2);
                    // The bar's left margin is the layout width scaled by the progress fraction:
                    // width 1000 px, progress 30 000 and max 120 000 give 250 px.
                    int margl = (gradLayout.getWidth() * seekBarTwo.getProgress() / seekBarTwo.getMax()) ;
                    ll.setMargins(margl, 0, 0, 0);
                     ll.addRule(RelativeLayout.RIGHT_OF, toEdit.getGradient().getId());

                    // The bar is already a child of gradLayout, so it is removed and re-added with
                    // the new parameters.
                    gradLayout.removeView(toEdit.getGradient());
                    gradLayout.addView(toEdit.getGradient(), ll);


                    // The video sources store the playback position, PICTURE stores 0.
                    if (footage.getType().equals("VIDEO") || footage.getType().equals("GOPRO") || footage.getType().equals("DRIVE") || footage.getType().equals("DROPBOX") || footage.getType().equals("RUSH_LIBRARY")) {

                        ((CreateExperienceActivity)getActivity()).editMarker(toEdit, videoView.getCurrentPosition() , editPosition);

                    } else if (footage.getType().equals("PICTURE")) {

                        ((CreateExperienceActivity)getActivity()).editMarker(toEdit, 0, editPosition);

                    }
                    
                    // After the edit, the thumb returns to the current slot's color while slots
                    // remain; otherwise the dialog closes and the selection fragment is resumed.
                    if (((CreateExperienceActivity)getActivity()).currentFootage < CreateExperienceActivity.MAX_FOOTAGE) {

                        Drawable dd = ContextCompat.getDrawable(getActivity(), R.drawable.pin_v1);

                        dd.setColorFilter(ContextCompat.getColor(getActivity(), ((CreateExperienceActivity)getActivity()).getDatas().get(((CreateExperienceActivity)getActivity()).currentFootage).getColor()), PorterDuff.Mode.SRC_IN);

                        seekBarTwo.setThumbTintList(ContextCompat.getColorStateList(getActivity(), ((CreateExperienceActivity)getActivity()).getDatas().get(((CreateExperienceActivity)getActivity()).currentFootage).getColor()));
                    }
                    else {
                        dismiss();
                        ((CreateExperienceActivity)getActivity()).selectFootageFragment.onResume();
                    }

                    videoView.pause();

                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cleared so getSingleton no longer returns a dialog that is going away.
        singleton = null;

        // This releases the Wi-Fi callback and the process binding to the camera's Wi-Fi, which
        // were set when the GOPRO footage was opened, and then reconnects Pusher.
        if (footage.getType().equals("GOPRO")) {
            ConnectivityManager connection_manager = (ConnectivityManager) getActivity().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (networkCallback != null) {
                connection_manager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                connection_manager.bindProcessToNetwork(null);

                ((CreateExperienceActivity)getActivity()).initPusher();
            }
        }

        // Interrupting ends the current polling loop; the onPause call at the end also clears
        // toUpdate for any other thread.
        if (seekbarThread != null && seekbarThread.isAlive()) {
            seekbarThread.interrupt();
        }

        ((ViewGroup) tl.getParent()).removeView(tl);
        ((ViewGroup) edit.getParent()).removeView(edit);

        // The selection screen is re-enabled and resumed and the toolbar title reset, and a
        // preview fragment that is current is told to repost.
        if (getActivity() != null) {

            ((CreateExperienceActivity) getActivity()).getSelectFootageFragment().enableButton();
            ((CreateExperienceActivity)getActivity()).getSelectFootageFragment().onResume();
            ((CreateExperienceActivity)getActivity()).getToolbarTitle().setText(getString(R.string.zalmetor_title_select_moment));
            if (((CreateExperienceActivity)getActivity()).getCurrentFragment().getClass().equals(CreatePreviewFragment.class)) {
                ((CreatePreviewFragment)((CreateExperienceActivity)getActivity()).getCurrentFragment()).repost();
            }
        }

        ((ViewGroup) getActivity().findViewById(R.id.create_video_root)).addView(tl, 2, tlLayoutParams);
        ((ViewGroup) getActivity().findViewById(R.id.create_video_root)).addView(edit, 3, editLayoutParams);
        // onPause is called directly here, which stops polling, pauses the player and clears the
        // marker bars.
        onPause();

    }

    @Override
    public void onPause() {

        Log.d("LIFE", "ADDMARKER pause");
        // Polling stops in two ways: the current thread is interrupted, and every thread sees
        // toUpdate go false.
        paused = true;

        if (seekbarThread != null && seekbarThread.isAlive()) {
            seekbarThread.interrupt();
        }

        // The flag also stops any other SeekThread still running.
        toUpdate = false;

        videoView.pause();



        // All marker bars are removed; onResume adds back those whose footage path matches.
        gradLayout.removeAllViews();

        super.onPause();
    }

    /**
     * Forwards the URI to the host listener, and does nothing once onDetach has cleared it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * Implemented by the host context; onAttach rejects any context that does not implement it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // The seek bar's progress is written both by the polling thread and by the user. Only the
        // user's changes reach seekTo: the thread's setProgress calls, which may still be pending
        // while the user drags, are not fed back into the player.
        if (fromUser) {
            videoView.seekTo(progress);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d("SEEKBAR", "START");
        videoView.pause();
        // The thread, if the player has started one, is interrupted, which ends its loop, and then
        // dropped until the drag ends.
        if (seekbarThread != null) {
            seekbarThread.interrupt();
        }
        seekbarThread = null;
    }

    /**
     * After the drag, polling restarts with a new thread and playback resumes from the position
     * that onProgressChanged already sought to. If toUpdate is false at that point, the new loop
     * ends at once.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d("SEEKBAR", "Stop");

        seekbarThread = new SeekThread();
        seekbarThread.start();
        videoView.start();
    }

    /**
     * deleted holds the color keys of the pins to drop. Each pin is first hidden, then removed
     * from the map, and the pins that remain are renumbered by their index in datas plus one; if
     * datas holds colors A then C, C's pin reads "2".
     */
    public void delete(ArrayList<Integer> deleted, ArrayList<Footage> datas) {

        for (Integer integer : deleted) {
            Log.d("DELETE PRE", String.valueOf(integer));
        }

        Log.d("DELETE", "IN FRAGMENT"+ String.valueOf(deleted.size()));

        for (int i = 0 ; i < deleted.size(); i++) {
            Log.d("DELETE ONE", String.valueOf(deleted.get(i)) + " " + i);
            // Hiding and removing run in separate passes, so the removal pass can still log each
            // pin's text before its entry goes.
            markers.get(deleted.get(i)).setVisibility(View.GONE);
        }

        for (int i = 0; i < deleted.size(); i++) {
            Log.d("DELETE TWO", String.valueOf(deleted.get(i)) + " " + i + "removing :" + markers.get(deleted.get(i)).getText());
            markers.remove(deleted.get(i));
            Log.d("DELETE POST", String.valueOf(markers.size()));

        }

        for (int i = 0 ; i < datas.size(); i ++) {

            if (markers.get(datas.get(i).getColor()) != null) {
                markers.get(datas.get(i).getColor()).setText(String.valueOf(i + 1));
            }
        }


    }


    /**
     * Only stores the target and its index; the switch to edit mode takes effect on the next
     * onResume, which reads toEdit.
     */
    public void editFootage(Footage footage, int position) {

        toEdit = footage;
        editPosition = position;

        if (toEdit.getType().equals("GOPRO")) {
            Log.d("EDIT", "GOPRO1");
        }
    }

    /**
     * Shows the 1-based number of the activity's current slot, so currentFootage 2 displays "3".
     */
    public void updateTextCursor() {
        cursorText.setText(String.valueOf(((CreateExperienceActivity)getActivity()).currentFootage + 1));
    }

    /**
     * true dims the dialog with the cache drawable, hides both buttons and pauses and hides the
     * video, and a tap on the parent asks the activity to call back with false. false restores a
     * white background, shows the buttons and the video, restarts playback, and replaces the tap
     * handler with one that does nothing.
     */
    public void showEdit(boolean b) {
        if (b == true) {

            parent.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.cache));
            placeMarkerButton.setVisibility(View.INVISIBLE);
            selectAnotherFootageButton.setVisibility(View.INVISIBLE);

            if (videoView != null) {
                videoView.pause();
                videoView.setVisibility(View.INVISIBLE);
            }

            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CreateExperienceActivity) getActivity()).showEdit(false);
                }
            });

        } else {
            if (parent != null) {
                parent.setBackground(null);
                if (getActivity() != null)
                    parent.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            }
            placeMarkerButton.setVisibility(View.VISIBLE);
            selectAnotherFootageButton.setVisibility(View.VISIBLE);

            if (videoView != null) {
                videoView.start();
                videoView.setVisibility(View.VISIBLE);
            }

            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

        }
    }

    /**
     * Splits both times into whole minutes and seconds by integer division and formats each part
     * with nft. For example, 75 300 and 184 000 give "01:15/03:04". SeekThread calls this off the
     * UI thread, so the text is posted to the UI thread.
     */
    public void milliSecondToMinutes(int tMilli, int tTotal) {
        int seconds = (tMilli / 1000) % 60 ;
        int minutes = ((tMilli / 1000) / 60);

        int tSeconds = (tTotal / 1000) % 60 ;
        int tMinutes = ((tTotal / 1000) / 60);

        final String out = nft.format(minutes) + ":" +nft.format(seconds) + "/" + nft.format(tMinutes) + ":" + nft.format(tSeconds);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chrono.setText(out);

            }
        });
    }

    /**
     * Returns the instance stored by newInstance, or null once onDismiss has run.
     */
    public static AddMarkerFragment getSingleton() {
        return singleton;
    }
}
