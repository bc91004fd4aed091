/*
 * Shows a paged list of server-generated video previews for the activity's video pipeline, with
 * grid dialogs to pick the music and mood they are built from. getParameters fixes a default music
 * and mood and starts checkStatusRunnable, which calls checkVideoPipelineStatus every 10 seconds.
 * Once all selected footage is uploaded, previewsList's answer feeds previewsGenerate, whose
 * answer feeds previewsAreReady to fill previews and the tabs. Polling stops when every generated
 * entry has a url; repost clears that state and restarts it after a music or mood change or a
 * resume. setPreview merges single previews pushed in as JSON, and arrow and gear animations loop
 * on shared flags.
 */
package com.zalmetor.zalmetor;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.instabug.library.Instabug;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CreatePreviewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CreatePreviewFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the pipeline id; the requests in this class read
     * the id from the activity's getVideoPipeline() instead.
     */
    private static final String ARG_PARAM1 = "videoPipelineId";

    /**
     * The pager's adapter; every time previews is reallocated it is handed over through
     * setPreviews, so the adapter and this fragment work on the same array.
     */
    public PreviewAdapter mAdapter;
    private RecyclerViewPager mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Previews shown in the pager, one per tab. Length 0 means nothing is ready yet, and the page
     * listener, the tab listener and onPause test that before touching the adapter. Entries are
     * replaced in place as urls arrive.
     */
    private Preview[] previews;
    private ParametersAdapter musicAdapter;
    private ParametersAdapter moodAdapter;
    private ImageButton music_image;
    private ImageButton mood_image;
    private TextView music_text;
    private TextView mood_text;
    private LinearLayout moodLayout;
    private LinearLayout musicLayout;
    private int x;
    /**
     * Index of the page last selected; updated by the page listener and clamped to the list size
     * in previewsList.
     */
    private int currentPreview=0;
    private Handler handler;
    private ArrayList<Footage> rushes;
    /**
     * Status poll that reschedules itself every 10 s while rerun is true; built in onCreateView.
     */
    private Runnable checkStatusRunnable;
    private Thread checkVideoPipelineStatusThread;
    private Handler goproHandler;
    private Runnable goproRunnable;
    private TabLayout tabLayout;
    private ArrayList<Parameter> musics;
    private ArrayList<Parameter> moods;
    private User currentUser;
    /**
     * Set by onPause and not reset in this class, so every resume after the first pause goes
     * through repost.
     */
    private boolean paused=false;
    private Tracker mTracker;
    private TextView status;
    /**
     * Answer array of the previews/list request. Null means no list for the current music and
     * mood, which is what makes checkVideoPipelineStatus request one.
     */
    private JsonArray previewsList;
    /**
     * Answer array of the previews/generate request; previewsAreReady reads the url of each entry
     * from it.
     */
    private JsonArray previewsGenerate;
    /**
     * Copies of the last list and generate answers in which every url was set; previewsGenerate
     * drops a new answer equal to oldPreviewGenerate.
     */
    private JsonArray oldPreviewsList;
    private JsonArray oldPreviewGenerate;
    /**
     * Read by checkStatusRunnable after each poll: true reschedules it, false ends the loop.
     * repost sets it, previewsAreReady clears it when all urls are present.
     */
    private boolean rerun;
    private TextView swipeForNext;
    private ImageView engine1;
    private ImageView engine2;
    private ImageView arrow;
    /**
     * Loop flags read when an animation cycle ends. Starting the gears clears the arrow flag and
     * starting the arrow clears the gear flag, so at most one keeps looping.
     */
    private boolean arrowHaveTobeAnimate;
    private boolean engineHaveToBeAnimate;
    private ConstraintLayout animateLayout;
    private Typeface latoRegular;
    private Typeface latoBold;
    private int numberOfFootage;
    private RelativeLayout vParameters;
    private MixpanelAPI mixpanel;

    public CreatePreviewFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the pipeline id, the footage list under "footages" and the footage count into the
     * arguments, so Android can rebuild the fragment with the empty constructor.
     */
    public static CreatePreviewFragment newInstance(String videoPipelineId,ArrayList<Footage> footage,int numberOfFootage) {
        CreatePreviewFragment fragment = new CreatePreviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, videoPipelineId);
        args.putParcelableArrayList("footages",footage);
        args.putInt("numberOfFootage",numberOfFootage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment was built with the empty constructor instead of newInstance;
        // numberOfFootage then stays 0.
        if (getArguments() != null) {
            numberOfFootage=getArguments().getInt("numberOfFootage");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_create_preview, container, false);
        mood_image = (ImageButton) view.findViewById(R.id.mood_image);
        music_image = (ImageButton) view.findViewById(R.id.music_image);
        mood_text = (TextView) view.findViewById(R.id.mood_text);
        moodLayout = (LinearLayout) view.findViewById(R.id.mood_layout);
        musicLayout = (LinearLayout) view.findViewById(R.id.music_layout);
        music_text = (TextView) view.findViewById(R.id.music_text);
        currentUser = new User(getActivity());
        // The music and mood lists come from the host activity, so this fragment only works inside
        // CreateExperienceActivity; the casts throw otherwise.
        musics = ((CreateExperienceActivity)getActivity()).getMusics();
        moods = ((CreateExperienceActivity)getActivity()).getMoods();
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        // An empty array, not null, so the length checks in the listeners and in onPause hold
        // before the server has answered.
        previews=new Preview[0];
        mAdapter = new PreviewAdapter(getActivity(),previews);
        musicAdapter = new ParametersAdapter(getActivity(),musics);
        moodAdapter = new ParametersAdapter(getActivity(),moods);
        mRecyclerView = (RecyclerViewPager) view.findViewById(R.id.list);
        // One fling moves at most one page, keeping the page index and the tab row one step apart
        // at a time.
        mRecyclerView.setSinglePageFling(true);
        swipeForNext=(TextView)view.findViewById(R.id.swipe_for_next);
        status=(TextView)view.findViewById(R.id.preview_status);
        animateLayout=(ConstraintLayout)view.findViewById(R.id.animation_layout);
        vParameters=(RelativeLayout)view.findViewById(R.id.parameters);
        ((CreateExperienceActivity)getActivity()).setCurrentFragment(this);
        // Records the screen view in Mixpanel; the same event names are reused later for music,
        // mood and load actions.
        mixpanel = MixpanelAPI.getInstance(getActivity(), getString(R.string.mix_panel_token));
        mixpanel.track("screen_edit_preview");
        // Obtain the shared Tracker instance.
        mTracker = ((CustomApplication)getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("screen_feed");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        LinearLayoutManager layout=new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layout);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        });
        // Keeps the tab row, the adapter's playing item and the activity's selected preview id in
        // step with the visible page. The guard skips negative old positions and calls made while
        // previews is empty, such as after repost.
        mRecyclerView.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {
                Instabug.log("Preview scrool from : "+oldPosition+" to  "+newPosition);
                Log.d("test", "oldPosition:" + oldPosition + " newPosition:" + newPosition);
                if(oldPosition>=0 && previews.length>0){
                    mAdapter.changePlay(newPosition, oldPosition);
                    currentPreview = newPosition;
                    // Selecting the tab runs onTabSelected, which smooth-scrolls the pager to the
                    // page it is already on and swaps the tab icon.
                    tabLayout.getTabAt(newPosition).select();
                    ((CreateExperienceActivity)getActivity()).selectedPreviewId(mAdapter.getCurrentPlayingPreviewId());
                }
            }
        });
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setSelectedTabIndicatorHeight(0);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs are cleared and rebuilt by repost and by each rebuild of previews, so this
                // guard ignores a selection while there are no previews or the position has no
                // matching preview.
                if (previews.length>0 && tab.getPosition() >= 0 && tab.getPosition() < previews.length) {

                    mRecyclerView.smoothScrollToPosition(tab.getPosition());
                    // The selected and unselected tabs swap between two custom layouts,
                    // preview_tab_icon_selected and preview_tab_icon.
                    tab.getCustomView().setVisibility(View.GONE);
                    tab.setCustomView(R.layout.preview_tab_icon_selected);
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getCustomView().setVisibility(View.GONE);
                tab.setCustomView(R.layout.preview_tab_icon);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Nested scrolling stays off until previews exist; each rebuild of previews turns it back
        // on.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            }
        });
        x=0;
        // Created on the main thread in onCreateView, so every status poll and every callback
        // posted here runs on the UI thread.
        handler =new Handler();
        rerun=true;
        // checkVideoPipelineStatus only starts an asynchronous request, so rerun is read before
        // that request answers; a tick whose answer finishes the previews still posts one more
        // tick, which then ends the loop.
        checkStatusRunnable=new Runnable() {
            @Override
            public void run() {
                checkVideoPipelineStatus();
                if (rerun){
                    handler.postDelayed(this, 10000);
                }else{
                    handler.removeCallbacks(checkStatusRunnable);
                }
            }
        };

        // The label, the icon and the surrounding layout all open the same music dialog, and the
        // three below do the same for mood.
        music_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicAction();
            }
        });
        music_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicAction();
            }
        });
        musicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicAction();
            }
        });
        moodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moodAction();
            }
        });
        mood_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moodAction();
            }
        });
        mood_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moodAction();
            }
        });

        // With gopro files pending, goproRunnable asks the activity every 2000 ms whether they can
        // be uploaded, passing status so the activity can show progress. When they can, the
        // process network binding is cleared and initPusher is called; both steps run only on API
        // 23 and up.
        if(((CreateExperienceActivity)getActivity()).haveGoproFile()){
            status.setText(getString(R.string.zalmetor_dl_from_gopro));
            goproHandler = new Handler();
            goproRunnable = new Runnable() {
                @Override
                public void run() {
                    if(((CreateExperienceActivity)getActivity()).goprosFilesAreReadyToUpload(status)){
                        ConnectivityManager connection_manager = (ConnectivityManager) getActivity().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                            // Passing null clears any network the process was bound to, so later
                            // requests go over the default network.
                            connection_manager.bindProcessToNetwork(null);
                            ((CreateExperienceActivity) getActivity()).initPusher();
                        }
                    }else{
                        goproHandler.postDelayed(goproRunnable, 2000);
                    }

                }
            };
            // The first check runs at once; later ones follow only while
            // goprosFilesAreReadyToUpload returns false.
            goproHandler.post(goproRunnable);
        }else{
            ConnectivityManager connection_manager = (ConnectivityManager) getActivity().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                connection_manager.bindProcessToNetwork(null);
                ((CreateExperienceActivity) getActivity()).initPusher();
            }
        }
        // Only a fresh creation picks the parameters and starts the status loop; when restored
        // from saved state this call is skipped and nothing here starts the polling.
        if(savedInstanceState==null) {
            getParameters();
        }
        engine1=(ImageView) view.findViewById(R.id.animation_engine_1);
        engine2=(ImageView) view.findViewById(R.id.animation_engine_2);
        arrow=(ImageView) view.findViewById(R.id.animation_arrow);

        // Starts the upload arrow loop; no other method starts it, so it goes on past the first
        // cycle only if arrowHaveTobeAnimate is true when a cycle ends.
        animateArrow();
        latoRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
        latoBold=Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
        mood_text.setTypeface(latoBold);
        music_text.setTypeface(latoBold);

        swipeForNext.setTypeface(latoRegular);

        return view;
    }

    /**
     * Opens a three-column grid dialog over musicAdapter. Picking an item stores its index in the
     * activity, shows its name and icon, restarts preview generation through repost, tells the
     * adapter the new music, records an analytics event and closes the dialog.
     */
    private void musicAction() {

        TextView title = new TextView(getActivity());
        title.setTextColor(ContextCompat.getColor(getActivity(),R.color.aurometalsaurus));
        LinearLayoutCompat.LayoutParams lp = new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        // Converts 150 dp to pixels for the current screen; at a density of 2.0 this gives 300 px.
        int marginInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
        lp.setMargins(marginInPx,marginInPx,marginInPx,marginInPx);
        title.setLayoutParams(lp);
        title.setText("Select a music genre");
        final DialogPlus dialog = DialogPlus.newDialog(getActivity())
                .setAdapter(musicAdapter)
                .setHeader(R.layout.select_music_title)
                .setContentHolder(new GridHolder(3))
                .setContentHeight(LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
                .setExpanded(false)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        ((CreateExperienceActivity)getActivity()).setSelectedMusic(position);
                        music_text.setText(musics.get(position).getName());
                        // Picasso resizes the icon to the button's current size, so the button
                        // must already be laid out, which it is once the dialog can be opened.
                        if(!musics.get(position).getIcon().isEmpty()){
                            Picasso.with(getActivity())
                                    .load(musics.get(position).getIcon())
                                    .resize(music_image.getWidth(),music_image.getHeight()).centerInside()
                                    .into(music_image);
                        }
                        // repost runs before setCurrentMusic, so the adapter already holds the
                        // empty previews array when it gets the new music.
                        repost();
                        mAdapter.setCurrentMusic(musics.get(position));
                        JSONObject props = new JSONObject();
                        try {
                            props.put("changed_attribute", "music");
                            // JSONObject.put can throw JSONException, which is why the tracking
                            // calls sit inside the try; a failure is only printed.
                            mixpanel.track("action_edit_preview_change", props);
                            mTracker.send(new HitBuilders.EventBuilder().setAction("action_edit_preview_change").build());

                        } catch (JSONException ee) {
                            ee.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();

    }
    /**
     * Mood counterpart of musicAction: stores the picked mood index in the activity, shows its
     * name and icon and calls repost. Unlike the music dialog it passes nothing to the adapter.
     */
    private void moodAction() {
        TextView title = new TextView(getActivity());
        title.setTextColor(ContextCompat.getColor(getActivity(),R.color.aurometalsaurus));
        LinearLayoutCompat.LayoutParams lp = new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        int marginInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
        lp.setMargins(marginInPx,marginInPx,marginInPx,marginInPx);
        title.setLayoutParams(lp);
        title.setText("Select an emotion");
        final DialogPlus dialog = DialogPlus.newDialog(getActivity())
                .setAdapter(moodAdapter)
                .setHeader(R.layout.select_mood_title)
                .setContentHolder(new GridHolder(3))
                .setContentHeight(LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
                .setExpanded(false)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        ((CreateExperienceActivity)getActivity()).setSelectedMood(position);
                        mood_text.setText(moods.get(position).getName());
                                if(!moods.get(position).getIcon().isEmpty()){
                                    Picasso.with(getActivity())
                                            .load(moods.get(position).getIcon())
                                            .resize(mood_image.getWidth(),mood_image.getHeight()).centerInside()
                                            .into(mood_image);
                                }
                                repost();
                        JSONObject props = new JSONObject();
                        try {
                            props.put("changed_attribute", "mood");
                            mixpanel.track("action_edit_preview_change", props);
                            mTracker.send(new HitBuilders.EventBuilder().setAction("action_edit_preview_change").build());

                        } catch (JSONException ee) {
                            ee.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();

    }


    /**
     * rotation sets an absolute angle, so the legs run engine1 0 to 360 then 360 to -360, and on
     * the next call -360 to 360; engine2 mirrors it. Each leg lasts 1000 ms.
     */
    private void animateGears(){

        // Stops the arrow loop at the end of its current cycle.
        arrowHaveTobeAnimate=false;
        ViewPropertyAnimator engine1Anim = engine1.animate().rotation(360).setDuration(1000);
        final ViewPropertyAnimator engine2Anim = engine2.animate().rotation(-360).setDuration(1000);
        engine1Anim.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // View.animate returns the view's single ViewPropertyAnimator, so this second leg
                // sets its own listener, replacing the one that started it.
                final ViewPropertyAnimator rengine1Anim = engine1.animate().rotation(-360).setDuration(1000);
                final ViewPropertyAnimator rengine2Anim = engine2.animate().rotation(360).setDuration(1000);
                rengine1Anim.setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // The gears loop only while engineHaveToBeAnimate is true, which
                        // checkVideoPipelineStatus and previewsAreReady set and every rebuild of
                        // previews or animateArrow clears.
                        if(engineHaveToBeAnimate){
                            animateGears();
                        }

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        engine1Anim.start();
        engine2Anim.start();

    }

    /**
     * Waits 1000 ms, moves the arrow up 50 px over 1000 ms, then back down 50 px over 500 ms, so
     * each cycle ends at its start offset. Starting it stops the gear loop at the end of that
     * loop's cycle.
     */
    private void animateArrow(){
        engineHaveToBeAnimate=false;
        ViewPropertyAnimator arrowAnim =arrow.animate().translationYBy(-50).setDuration(1000).setStartDelay(1000);
        arrowAnim.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The return leg is started from the first leg's end, so the two never overlap.
                ViewPropertyAnimator returnAnim =arrow.animate().translationYBy(50).setDuration(500);
                returnAnim.setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // arrowHaveTobeAnimate is set by checkVideoPipelineStatus or setUploaded
                        // while footage is uploading.
                        if(arrowHaveTobeAnimate){
                            animateArrow();
                        }

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                returnAnim.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        arrowAnim.start();
    }

    /**
     * Stops the status loop by removing its pending post, without clearing rerun; requests already
     * sent can still answer. Players are released so no video plays off screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The adapter is paused only when there are previews to pause.
        if(previews.length>0) {
            mAdapter.pause();
        }
        handler.removeCallbacks(checkStatusRunnable);
        paused=true;
        mAdapter.releaseAllPlayer();
        Log.d("LIFECREATEPREVIEWFRAG","pause");
    }

    /**
     * Keeps the screen on while previews play. After a pause the previews are rebuilt from scratch
     * through repost, because onPause released the players and stopped polling.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mAdapter.play();
        if(paused){
            repost();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops waiting for the camera's files once the screen is gone.
        if(goproHandler!=null){
            goproHandler.removeCallbacks(goproRunnable);
        }
    }


    /**
     * Fixes the music and mood, shows them and starts the status loop. A selection of -1 is
     * replaced by a random index; with 5 moods, nextInt(5) gives 0 to 4, and an empty list makes
     * nextInt throw IllegalArgumentException.
     */
    public void getParameters(){

        final BasicNameValuePair[] pairs = {
                new BasicNameValuePair("Accept-Language", Locale.getDefault().toString()),
                new BasicNameValuePair("X-Auth-Token", currentUser.getToken()),
        };
        // Refetches both lists when either is null, and rebuilds the adapters so the dialogs use
        // these lists.
        if(moods==null || musics==null) {
            musics = ((CreateExperienceActivity) getActivity()).getMusics();
            moods = ((CreateExperienceActivity) getActivity()).getMoods();
        }

        musicAdapter = new ParametersAdapter(getActivity(), musics);
        moodAdapter = new ParametersAdapter(getActivity(), moods);

        Random r = new Random();
        if(((CreateExperienceActivity) getActivity()).getSelectedMood()==-1) {
            ((CreateExperienceActivity) getActivity()).setSelectedMood(r.nextInt(moods.size()));
        }
        if(((CreateExperienceActivity) getActivity()).getSelectedMusic()==-1) {
                ((CreateExperienceActivity) getActivity()).setSelectedMusic(r.nextInt(musics.size()));
        }
        // An empty icon url is skipped, because Picasso rejects an empty path.
        if(!moods.get( ((CreateExperienceActivity) getActivity()).getSelectedMood() ).getIcon().isEmpty()) {
            Picasso.with(getActivity())
                    .load((moods.get( ((CreateExperienceActivity) getActivity()).getSelectedMood() ).getIcon()))
                    .into(mood_image);
        }

        // The music icon is loaded only when its url is longer than one character.
        if(musics.get( ((CreateExperienceActivity)getActivity()).getSelectedMusic()).getIcon().length()>1) {
            Picasso.with(getActivity())
                    .load(musics.get( ((CreateExperienceActivity)getActivity()).getSelectedMusic()).getIcon())
                    .into(music_image);
        }
        // Indexes come from the activity, so they must lie within the lists; the random pick above
        // keeps that for -1.
        mood_text.setText(moods.get( ((CreateExperienceActivity) getActivity()).getSelectedMood() ).getName());
        music_text.setText(musics.get( ((CreateExperienceActivity)getActivity()).getSelectedMusic() ).getName());
        mAdapter.setCurrentMusic(musics.get( ((CreateExperienceActivity)getActivity()).getSelectedMusic() ));
        // post queues the first poll instead of running it here, so it starts after the current UI
        // work.
        handler.post(checkStatusRunnable);

    }

    /**
     * Restarts generation for a new music or mood: stops the loop, asks Ion to cancel the requests
     * it holds for the activity, shows the waiting layout and empties the previews, players and
     * tabs. The old answer copies are kept, so an unchanged generate answer is still dropped.
     */
    public void repost(){
        rerun=true;
        handler.removeCallbacks(checkStatusRunnable);
        Ion.getDefault(getActivity()).cancelAll(getActivity());
        animateLayout.setVisibility(View.VISIBLE);
        status.setVisibility(View.VISIBLE);
        // With previewsList null the next status answer requests a new list when all footage is
        // uploaded.
        previewsList=null;
        previewsGenerate=null;
        previews=new Preview[0];
        mAdapter.setPreviews(previews);
        mAdapter.releaseAllPlayer();
        tabLayout.removeAllTabs();
        mAdapter.notifyDataSetChanged();
        handler.post(checkStatusRunnable);
    }

    /**
     * Nothing is sent when the fragment is detached. On a successful answer it compares the
     * uploaded and selected footage counts held by the activity, and asks for the list, or for
     * generation once the list exists.
     */
    public void checkVideoPipelineStatus(){
        if(getActivity()!=null) {
            Ion.with(getActivity())
                    .load("GET", getString(R.string.host) + "v1/vp/" + ((CreateExperienceActivity) getActivity()).getVideoPipeline().getId() + "/status")
                    .setHeader(CustomApplication.header(currentUser))
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e != null) {
                                e.printStackTrace();
                            }

                            if (result != null) {
                                if (result.get("success").getAsBoolean()) {
                                    Log.d("STATUS", result.toString());
                                    if (((CreateExperienceActivity) getActivity()).getNumberOfUploadedFootage() == ((CreateExperienceActivity) getActivity()).getNumberOfFootageSelected()) {
                                        // The list is requested only once per cycle; previewsList
                                        // is set asynchronously, so the block at 638 sees it on a
                                        // later tick, 10 s on.
                                        if (previewsList == null) {
                                            status.setText(R.string.zalmetor_generating_preview);
                                            engineHaveToBeAnimate = true;
                                            animateGears();
                                            previewsList();
                                        }
                                    } else {
                                        if (((CreateExperienceActivity) getActivity()).getNumberOfUploadedFootage() != ((CreateExperienceActivity) getActivity()).getNumberOfFootageSelected()) {
                                            status.setText(R.string.zalmetor_files_uploading);
                                            arrowHaveTobeAnimate = true;
                                        }
                                    }
                                    // Requests a fresh generate answer and, if an earlier one is
                                    // held, shows it at once through previewsAreReady.
                                    if (previewsList != null) {
                                        previewsGenerate();
                                        if (previewsGenerate != null) {
                                            previewsAreReady();
                                        }
                                    }
                                } else {
                                    // A false success flag, like a missing answer below, sends a
                                    // new request at once without delay, alongside the 10 s loop.
                                    Log.d("PIPELINESTATUS", String.valueOf(result));
                                    checkVideoPipelineStatus();
                                }

                            } else {
                                checkVideoPipelineStatus();
                            }
                        }
                    });
        }
    }


    /**
     * Rebuilds previews and the tabs when the count changed, then fills in every entry whose url
     * the server now has. After the rebuild previews has exactly previewsGenerate.size() entries,
     * so the loop below can index both.
     */
    private void previewsAreReady(){
        Log.d("previewGENERATESTATUS", String.valueOf(previewsGenerate));
        if(previews.length==0 || previews.length != previewsGenerate.size() ) {
            previews = new Preview[previewsGenerate.size()];
            tabLayout.removeAllTabs();
            for (int j = 0; j < previewsGenerate.size(); j++) {
                tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.preview_tab_icon));
            }
            mRecyclerView.setVisibility(View.VISIBLE);
            swipeForNext.setVisibility(View.VISIBLE);
            mAdapter.setPreviews(previews);
            status.setVisibility(View.GONE);
            animateLayout.setVisibility(View.GONE);
            arrowHaveTobeAnimate = false;
            engineHaveToBeAnimate = false;
            for (int i = 0; i < previewsGenerate.size(); i++) {
                previews[i] = new Preview(previewsGenerate.get(i).getAsJsonObject());
            }
            mAdapter.notifyDataSetChanged();
            mRecyclerView.setNestedScrollingEnabled(true);
            animateLayout.setVisibility(View.GONE);
        }
            boolean allGenerated = true;
        int generatePreviews = 0;
            for (int i = 0; i <  previewsGenerate.size(); i++) {
                generatePreviews++;
                // Only entries without a url locally and with a non-null url in the answer are
                // replaced and redrawn, so finished previews keep playing.
                if (previews[i].getUrl() == null && !previewsGenerate.get(i).getAsJsonObject().get("url").isJsonNull() ) {
                    previews[i] = new Preview(previewsGenerate.get(i).getAsJsonObject());
                    Log.d("itemCHanged", previews[i].getId());
                    mAdapter.notifyItemChanged(i);
                    ((CreateExperienceActivity)getActivity()).selectedPreviewId(mAdapter.getCurrentPlayingPreviewId());
                }
                // generatePreviews ends as the number of entries with a url; with urls [a, null,
                // c] it is 2 and allGenerated is false.
                if (previewsGenerate.get(i).getAsJsonObject().get("url").isJsonNull()) {
                    allGenerated = false;
                    generatePreviews--;
                }
            }
            // When every url is present the loop is told to stop and the answers move to the old
            // copies. A later tick that finds all footage uploaded asks for the list again, and
            // the oldPreviewGenerate check drops an unchanged generate answer.
            if (allGenerated) {
                rerun = false;
                oldPreviewsList = previewsList;
                oldPreviewGenerate = previewsGenerate;
                previewsList = null;
                previewsGenerate = null;
                ((CreateExperienceActivity)getActivity()).selectedPreviewId(mAdapter.getCurrentPlayingPreviewId());
                Log.d("STATUS", "END");
            } else {
                // Some previews are still rendering, so the gear loop runs again until the next
                // status tick.
                status.setText(R.string.zalmetor_generating_preview);
                engineHaveToBeAnimate=true;
                animateGears();
            }

    }

    /**
     * Needs previewsList to be non-null; its callers check that first. Sends the ids of the listed
     * previews and hands a successful answer to previewsAreReady unless it equals the last
     * complete one.
     */
    public void previewsGenerate(){
        final JsonObject json = new JsonObject();
        JsonArray preview_ids = new JsonArray();
        for(int i=0;i<previewsList.size();i++){
            preview_ids.add(previewsList.get(i).getAsJsonObject().get("id").getAsString());
        }
        json.add("preview_ids",preview_ids);
        Instabug.log("previewGenerate asking "+json.toString());
        Ion.with(this)
                .load("POST", getString(R.string.host) + "/v1/vp/" + ((CreateExperienceActivity) getActivity()).getVideoPipeline().getId() + "/previews/generate")
                .setHeader(CustomApplication.header(currentUser))
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Log.d("previewGENERAte", String.valueOf(result));
                        if (e != null) {
                            e.printStackTrace();
                        }


                        if (result != null) {
                            if (result.get("success").getAsBoolean()) {
                                // Gson's JsonArray.equals compares the elements, so an answer
                                // identical to the finished set does not rebuild the previews
                                // again.
                                if(!result.get("result").getAsJsonArray().equals(oldPreviewGenerate)) {
                                    previewsGenerate = result.get("result").getAsJsonArray();
                                    Instabug.log("previewGenerate " + previewsGenerate.toString());
                                    previewsAreReady();
                                }
                            }
                        } else {
                            // A missing answer is retried at once, as long as a repost has not
                            // cleared the list meanwhile.
                            if (previewsList != null) {
                                previewsGenerate();
                            }
                        }
                    }
                });

    }

    /**
     * Sends the usable rushes and the selected mood and music ids to obtain the preview list. A
     * footage counts only with a non-null, non-empty rush id and a duration of at least 0; of four
     * footages, one with a null id and one with duration -1, two are sent.
     */
    public void previewsList(){
        JsonObject json = new JsonObject();
        ArrayList<Footage> footages = ((CreateExperienceActivity) getActivity()).getDatas();
        JsonArray Jrushes = new JsonArray();
        for (int i = 0; i < footages.size(); i++) {
            if (footages.get(i).getRushId() != null) {
                if (!footages.get(i).getRushId().isEmpty()) {
                    if (footages.get(i).getDuration() >= 0) {
                        JsonObject rush = new JsonObject();
                        rush.addProperty("id", footages.get(i).getRushId());
                        rush.addProperty("climax", footages.get(i).isClimax());
                        rush.addProperty("soundtrack", footages.get(i).isAudiOn());
                        Jrushes.add(rush);
                    }
                }
            } else {
                // Footages without a rush id are only logged, with their duration.
                Log.d("RUSH_ID NULL", i + " : " + String.valueOf(footages.get(i).getDuration()));
            }
        }

        json.add("rushes", Jrushes);
        json.addProperty("mood", moods.get(((CreateExperienceActivity) getActivity()).getSelectedMood()).getId());
        json.addProperty("music", musics.get(((CreateExperienceActivity) getActivity()).getSelectedMusic()).getId());
        Instabug.log("previewList asking "+json.toString());
        Ion.with(this)
                .load("POST", getString(R.string.host) + "/v1/vp/" + ((CreateExperienceActivity) getActivity()).getVideoPipeline().getId() + "/previews/list")
                .setHeader(CustomApplication.header(currentUser))
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Log.d("previewLIST", String.valueOf(result        ));
                        if (e != null) {
                            e.printStackTrace();
                        }

                        if (result != null) {
                            if (result.get("success").getAsBoolean()) {
                                ((CreateExperienceActivity) getActivity()).initPusher();
                                previewsList = result.get("result").getAsJsonArray();
                                // Generation is requested right away, without waiting for the next
                                // status tick.
                                previewsGenerate();
                                mixpanel.track("action_edit_preview_load");
                                mTracker.send(new HitBuilders.EventBuilder().setAction("action_edit_preview_load").build());
                                Instabug.log("previewList "+previewsList.toString());
                                // Rebuilds only when the count changed. The entries come from the
                                // list answer, so their urls are later filled by previewsAreReady
                                // or setPreview.
                                if (previews.length == 0 || previews.length != previewsList.size()) {
                                    previews = new Preview[previewsList.size()];
                                    for (int i = 0; i < previews.length; i++) {
                                        previews[i] = new Preview(previewsList.get(i).getAsJsonObject());
                                    }
                                    tabLayout.removeAllTabs();
                                    for (int j = 0; j < previewsList.size(); j++) {
                                        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.preview_tab_icon));
                                    }
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                    swipeForNext.setVisibility(View.VISIBLE);
                                    mAdapter.setPreviews(previews);
                                    status.setVisibility(View.GONE);
                                    animateLayout.setVisibility(View.GONE);
                                    arrowHaveTobeAnimate = false;
                                    engineHaveToBeAnimate = false;
                                    mAdapter.changePlay(currentPreview,0);
                                    mAdapter.notifyDataSetChanged();
                                    mRecyclerView.setNestedScrollingEnabled(true);
                                    // Keeps the page index inside the new list; with
                                    // currentPreview 4 and three previews it becomes 2.
                                    if (currentPreview >= previewsList.size()) {
                                        currentPreview = previewsList.size() - 1;
                                    }
                                    mRecyclerView.scrollToPosition(currentPreview);
                                    mAdapter.changePlay(currentPreview, 0);
                                    animateLayout.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // A missing answer is requested again at once, with no delay.
                            previewsList();
                        }
                    }
                });
    }

    /**
     * Merges one preview given as a JSON string into previews by id. A changed or first url
     * replaces the entry, and the redraw and selected-id update are posted to the UI thread, so it
     * can be called from any thread. The activity must be exactly CreateExperienceActivity for the
     * redraw to happen.
     */
    public void setPreview(String data){
        JsonObject result = new JsonParser().parse(data).getAsJsonObject();
        Log.d("ContentPreviewDEBUG", result.toString());
        final Preview preview = new Preview(result);
        for (int i = 0; i < previews.length; i++) {
            if (previews[i] != null) {
                if (previews[i].getId().equals(preview.getId())) {
                    if (previews[i].getUrl() == null) {

                        previews[i] = preview;
                        final int finalI = i;
                        if(getActivity()!=null && getActivity().getClass().equals(CreateExperienceActivity.class)) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.notifyItemChanged(finalI);
                                    if(getActivity()!=null) {
                                        ((CreateExperienceActivity) getActivity()).selectedPreviewId(mAdapter.getCurrentPlayingPreviewId());
                                    }
                                }
                            });
                        }
                    } else {
                        // An entry with the same url is left alone, so a repeated message does not
                        // restart its player.
                        if (!previews[i].getUrl().equals(preview.getUrl())) {
                            previews[i] = preview;
                            final int finalI = i;
                            if(getActivity()!=null && getActivity().getClass().equals(CreateExperienceActivity.class)) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mAdapter.notifyItemChanged(finalI);
                                        ((CreateExperienceActivity) getActivity()).selectedPreviewId(mAdapter.getCurrentPlayingPreviewId());
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
        // With no previews yet, they are built on the UI thread from previewsList, if one exists,
        // and the incoming preview is put in slot 0 whatever its id, then reported to the activity
        // as selected.
        if(previews.length==0){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(previewsList!=null){
                        previews = new Preview[previewsList.size()];
                        tabLayout.removeAllTabs();
                        for (int j = 0; j < previewsList.size(); j++) {
                            tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.preview_tab_icon));
                        }
                        mRecyclerView.setVisibility(View.VISIBLE);
                        swipeForNext.setVisibility(View.VISIBLE);
                        mAdapter.setPreviews(previews);
                        status.setVisibility(View.GONE);
                        animateLayout.setVisibility(View.GONE);
                        arrowHaveTobeAnimate = false;
                        engineHaveToBeAnimate = false;
                        for (int i = 0; i < previewsList.size(); i++) {
                            previews[i] = new Preview(previewsList.get(i).getAsJsonObject());
                        }
                        previews[0] = preview;
                        ((CreateExperienceActivity) getActivity()).selectedPreviewId(preview.getId());
                        mAdapter.notifyDataSetChanged();
                        mRecyclerView.setNestedScrollingEnabled(true);
                        // Unlike the other rebuilds, this one leaves animateLayout visible at its
                        // end.
                        animateLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Lets the activity stop all players without going through onPause.
     */
    public void releasePlayers(){
        mAdapter.releaseAllPlayer();
    }

    /**
     * Shows the uploading text and keeps the arrow loop going; the loop must still be running for
     * this to animate.
     */
    public void setUploaded() {
        status.setText(R.string.zalmetor_files_uploading);
        arrowHaveTobeAnimate = true;
    }

    /**
     * Asks the adapter whether the preview with this id is the one playing.
     */
    public boolean isSelectedPreviewPlaying(String id){
        return mAdapter.isPreviewPlaying(id);
    }

    public void pausePlaying(){
        mAdapter.pause();
    }

    public void playPlaying(){
        mAdapter.play();
    }

    /**
     * Forwards a progress value for the preview with this id to the adapter, after logging it.
     */
    public void setProgress(String id,int progress) {
        Log.d("PROGRESSING1",String.valueOf(progress));
    mAdapter.setProgress(id,progress);

}
}
