/*
 * A single tutorial page that shows a long title and description from its JSON and loops the video
 * at "video_url" in a VideoView sized to 16:9. setJson must be called before the page is created,
 * and the JSON is also saved in the arguments so a recreated page can restore it. The video height
 * is measured once from the first laid-out view and kept in a static field that all pages share.
 * onStart points the player at the URL. setUserVisibleHint, which the pager calls as pages change,
 * shows and starts the video or hides it.
 */
package com.zalmetor.zalmetor;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class TutoPageFragment extends Fragment {

    JsonObject json;
    private VideoView videoView;
    private ProgressBar progress;
    private boolean videoVisible;
    /**
     * Shared by all pages for the life of the process; 0 means no width has been measured yet.
     */
    private static int height = 0;


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_tuto_page, container, false);

        progress = (ProgressBar) rootView.findViewById(R.id.wait_tuto);
        videoView = (VideoView) rootView.findViewById(R.id.tuto_video);
        Log.d("TUTO","CREATE TutoPageFragment");
        // Places the video surface on top of the window so it is drawn over the other views.
        videoView.setZOrderOnTop(true);

        if (height == 0){
            // The width is only known after layout, so the height is set in a posted runnable; a
            // 1080-pixel-wide view gets 1080 * 9 / 16 = 607 with integer division.
            videoView.post(new Runnable() {
                               public void run() {
                                   LinearLayout.LayoutParams vl = (LinearLayout.LayoutParams) videoView.getLayoutParams();
                                   vl.height = videoView.getWidth() * 9/16 ;

                                   ((LinearLayout) videoView.getParent()).updateViewLayout(videoView, vl);
                                   height = videoView.getWidth() * 9/16;
                               }
                           }
            );
        }
        else{
            // Pages created after the first measurement use the stored height at once, without
            // waiting for layout.
            LinearLayout.LayoutParams vl = (LinearLayout.LayoutParams) videoView.getLayoutParams();
            vl.height = height;
            ((LinearLayout) videoView.getParent()).updateViewLayout(videoView, vl);
        }

        // A page that the system recreates gets its json back from its arguments.
        if (json == null && getArguments() != null) {
            json = new JsonParser().parse(getArguments().getString("json")).getAsJsonObject();
        }
        ((TextView)rootView.findViewById(R.id.tuto_long_title)).setText(json.get("long_title").getAsString());
        ((TextView)rootView.findViewById(R.id.tuto_description)).setText(json.get("description").getAsString());

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("STARTTUTO", json.toString());

        // Only the page flagged by makeVideoVisible is shown here; other pages rely on play() to
        // become visible.
        if (videoVisible){
            videoView.setVisibility(View.VISIBLE);
        }

        Map<String, String> headers = new HashMap<>();
        // The spinner stays up until the stream is prepared, then the video loops and the spinner
        // is hidden.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d("ONPREPAREd", json.toString());
                mp.setLooping(true);
                mp.start();
                progress.setVisibility(View.GONE);
            }
        });
        Log.d("URI",Uri.parse(json.get("video_url").getAsString()).toString());
        // onStart runs each time the page starts, so the source is set and loaded again whenever
        // the page comes back.
        videoView.setVideoURI(Uri.parse(json.get("video_url").getAsString()));
        Log.d("TUTOVISIBILITY", String.valueOf(videoView.getVisibility()));
    }


    public void setJson(JsonObject result) {
        json = result;
        Bundle args = new Bundle();
        args.putString("json", result.toString());
        setArguments(args);
    }

    public void play(){
        if(videoView != null) {
            // Same sizing as in onCreateView, for the case where the page becomes visible before
            // any height was stored.
            if (height == 0){
                videoView.post(new Runnable() {
                                   public void run() {
                                       LinearLayout.LayoutParams vl = (LinearLayout.LayoutParams) videoView.getLayoutParams();
                                       vl.height = videoView.getWidth() * 9/16 ;

                                       ((LinearLayout) videoView.getParent()).updateViewLayout(videoView, vl);
                                       height = videoView.getWidth() * 9/16;
                                   }
                               }
                );
            }
            else{
                LinearLayout.LayoutParams vl = (LinearLayout.LayoutParams) videoView.getLayoutParams();
                vl.height = height;
                ((LinearLayout) videoView.getParent()).updateViewLayout(videoView, vl);
            }

            videoView.setVisibility(View.VISIBLE);
            videoView.start();

        }
    }

    public void pause(){
        Log.d("TUTO","PAUSE");
        if (videoView != null){
            Log.d("TUTO","PAUSE IN");
            // Hides the view without calling pause on the VideoView.
            videoView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible is false until the view is created and attached, so hints sent earlier are
        // ignored; for the starting page, makeVideoVisible and onStart do that work instead.
        if (isVisible()) {
            if (!isVisibleToUser) {
                pause();
            }
            if (isVisibleToUser) {
                play();

            }
        }
    }

    /**
     * Only sets a flag that onStart reads, so it has an effect only when called before the page
     * starts; TutoDialog calls it for its starting page.
     */
    public void makeVideoVisible() {
        Log.d("TUTO", "MAKEVISIBLE");
        videoVisible = true;
     }
}
