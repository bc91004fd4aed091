/*
 * Shows one experience's video, its comments and a bookmark toggle inside FeedActivity. prepare()
 * must be called before the view is created: onCreateView reads the stored experience and attaches
 * the stored, externally supplied player to this fragment's surface, then starts playback.
 * Comments load asynchronously into a list shared with VideoDetailsCommentAdapter. A new comment
 * is inserted at the top of that same list, and the bookmark button toggles through POST or
 * DELETE.
 */
package com.zalmetor.zalmetor;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;

import com.zalmetor.zalmetor.player.DemoPlayer;
import com.zalmetor.zalmetor.player.EventLogger;
import com.zalmetor.zalmetor.player.HlsRendererBuilder;
import com.google.android.exoplayer.util.Util;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class VideoDetailsFragment extends Fragment {

    private View view;


    private DemoPlayer player;
    private MediaController mediaController;
    private EventLogger eventLogger;
    private boolean playerNeedsPrepare = true;

    private SurfaceView surfaceView;
    private User currentUser;
    private Experience currentExperience;
    private Surface surface;
    private TextView numberOfComment;
    /**
     * This is the exact list held by commentAdapter. Items are added here and then announced to
     * the adapter, so the two never hold separate copies.
     */
    private ArrayList<Comment> AllComment;
    private VideoDetailsCommentAdapter commentAdapter;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView commentRecyclerview;

    private ImageButton bookmark;
    private ImageButton back;
    /**
     * The playback position passed to prepare. onCreateView only logs it.
     */
    private long frame;

    private EditText newComment;
    private ImageButton send;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host activity must be a FeedActivity, because the next line casts it to hide the
        // toolbar.
        view = inflater.inflate(R.layout.activity_video_details, container, false);

        ((FeedActivity) getActivity()).hideToolbar();

        currentUser = new User(getActivity());

        // currentExperience is set only by prepare(). Without that call, this line fails on a null
        // experience.
        Log.d("details", currentExperience.getVideo_url());

        back = (ImageButton) view.findViewById(R.id.video_detail_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is handed to the activity, which decides what to pop or close.
                getActivity().onBackPressed();
            }
        });

        surfaceView = (SurfaceView) view.findViewById(R.id.video_detail_surfaceview);
        mediaController = new MediaController(getActivity());

        newComment = (EditText) view.findViewById(R.id.new_comment);
        send = (ImageButton) view.findViewById(R.id.send_comment);

        // Each tap posts the current text with the experience id as a new comment for the
        // logged-in user. The text is sent as typed.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JsonObject json = new JsonObject();
                json.addProperty("experience_id", currentExperience.getId());
                json.addProperty("comment", newComment.getText().toString());

                Ion.with(getActivity())
                        .load("POST", getString(R.string.host) + "v1/comment/")
                        .setHeader(CustomApplication.header(currentUser))
                        .setJsonObjectBody(json)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // a failed request delivers no result
                                if (result == null) {
                                    return;
                                }
                                Log.d("CLICK", result.toString());
                                if (result.has("success")) {
                                    // The comment appears only when the response reports success
                                    // as true. Any other response leaves the input text in place.
                                    if (result.get("success").getAsBoolean()) {

                                        // The server's returned comment object is added at index
                                        // 0, and notifyItemInserted(0) names that same index so
                                        // the adapter animates the new top row.
                                        AllComment.add(0, new Comment(result.get("result").getAsJsonObject()));

                                        commentRecyclerview.smoothScrollToPosition(0);

                                        commentAdapter.notifyItemInserted(0);

                                        newComment.setText("");

                                        InputMethodManager inputManager = (InputMethodManager)
                                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                                        inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                                0);


                                    }
                                }
                            }
                        });

            }
        });


        // The player came from prepare() and is only pointed at this fragment's surface here.
        // playWhenReady then starts or resumes playback.
        surface = surfaceView.getHolder().getSurface();
        player.setSurface(surface);
        Log.d("frame2", String.valueOf(frame));
        player.setPlayWhenReady(true);


        // Both setups look up views in the inflated layout, so they must run after inflation. They
        // run before the view is returned.
        prepareBookmark();
        prepareComments();

        return view;
    }

    private void prepareComments() {

        //comments recyclerview setup
        numberOfComment = (TextView) view.findViewById(R.id.comment_number_of_comment);
        // The count first comes from the comments already cached on the experience. It is replaced
        // once the fetch below completes.
        numberOfComment.setText(currentExperience.getComments().size() + " comments");

        commentRecyclerview = (RecyclerView) view.findViewById(R.id.comment_recyclerview);
        mLayoutManager = new LinearLayoutManager(getActivity());
        commentRecyclerview.setLayoutManager(mLayoutManager);


        // The list starts empty and is shared with the adapter, so the adapter shows nothing until
        // the request callback fills it.
        AllComment = new ArrayList<Comment>();

        commentAdapter = new VideoDetailsCommentAdapter(AllComment, getActivity());
        commentRecyclerview.setAdapter(commentAdapter);

        Log.d("debugCOMMENT", String.valueOf(currentExperience.getComments().size()));

        Ion.with(getActivity())
                .load("GET", getString(R.string.host) + "v1/experiences/" + currentExperience.getId() + "/comments")
                .setHeader(CustomApplication.header(currentUser))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // a failed request delivers no result
                        if (result == null) {
                            return;
                        }
                        Log.d("COMMENTS", result.toString());

                        // Each object in the response's "result" array is appended in server order
                        // after any comments already in the list.
                        for (int i = 0; i < result.get("result").getAsJsonArray().size(); i++) {
                            AllComment.add(new Comment(result.get("result").getAsJsonArray().get(i).getAsJsonObject()));
                        }
                        // The filled list is stored back on the experience, and the count text
                        // follows it. For example, 3 fetched comments show "3 comments".
                        currentExperience.setComments(AllComment);
                        numberOfComment.setText(AllComment.size() + " comments");
                        commentAdapter.notifyDataSetChanged();

                    }
                });


    }

    private void preparePlayer(boolean playWhenReady, SurfaceView sv, String urlVideo) {


        if (player == null) {
            Log.d("Prepared", "inprepare");

            player = new DemoPlayer(new HlsRendererBuilder(getActivity(), Util.getUserAgent(getActivity(), "ExoPlayerDemo"), urlVideo));
            mediaController.setMediaPlayer(player.getPlayerControl());
            mediaController.setEnabled(true);
            eventLogger = new EventLogger(player);
            eventLogger.startSession();
            player.addListener(eventLogger);
            player.setInfoListener(eventLogger);
            player.setInternalErrorListener(eventLogger);


        }

        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }

        surface = sv.getHolder().getSurface();
        player.setSurface(surface);
        Log.d("frame2", String.valueOf(frame));
        player.seekTo(frame);

        player.setPlayWhenReady(playWhenReady);
    }


    private void prepareBookmark() {


        bookmark = (ImageButton) view.findViewById(R.id.video_detail_bookmark);

        // Only the bookmarked state is tinted here. An unbookmarked button keeps its layout
        // appearance.
        if (currentExperience.isBookmarked()) {
            bookmark.setColorFilter(getActivity().getColor(R.color.coral_red));
        }


        bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String httpMethod;

                // DELETE removes the bookmark and POST adds it. The choice is read from the
                // experience on each tap, so it follows the last successful toggle.
                if (currentExperience.isBookmarked()) {
                    httpMethod = "DELETE";
                } else {
                    httpMethod = "POST";
                }

                Log.d("HTTP", httpMethod);
                JsonObject json = new JsonObject();
                json.addProperty("experience_id", currentExperience.getId());

                Ion.with(getActivity())
                        .load(httpMethod, getString(R.string.host) + "v1/users/" + currentUser.get_id() + "/bookmarks")
                        .setHeader(CustomApplication.header(currentUser))
                        .setJsonObjectBody(json)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {

                                if (e != null) {
                                    e.printStackTrace();
                                }
                                // a failed request delivers no result
                                if (result == null) {
                                    return;
                                }
                                Log.d("result", result.toString());

                                // The "success" key is read directly, and a true value is required
                                // before anything changes.
                                if (result.get("success").getAsBoolean()) {

                                    // The tint depends on whether the response has a "result"
                                    // field, not on the method that was sent. A response without
                                    // it resets the tint to white and sets the like drawable as
                                    // the background.
                                    if (result.has("result")) {
                                        bookmark.setColorFilter(getActivity().getColor(R.color.coral_red));
                                    } else {
                                        bookmark.setColorFilter(getActivity().getColor(R.color.white));
                                        bookmark.setBackground(getActivity().getDrawable(R.drawable.like));

                                    }
                                    // Flipping the local flag after success makes the next tap
                                    // send the opposite method.
                                    currentExperience.setBookmarked(!currentExperience.isBookmarked());
                                }
                            }
                        });

            }
        });
    }

    /**
     * This must be called before the fragment's view is created. It stores the experience to show,
     * the playback position and the player that onCreateView attaches to its surface.
     */
    public void prepare(Experience currentExperience, long frame, DemoPlayer player) {
        this.currentExperience = currentExperience;
        this.frame = frame;
        this.player = player;
    }


}
