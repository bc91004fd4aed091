/*
 * Shows a target user's experiences in a list loaded page by page from
 * v1/users/{target_id}/experiences. newInstance and onCreate carry the user id. onCreateView sets
 * up the list over the shared experiences list and attaches two scroll listeners: one supplied by
 * the host ProfileActivity, and one that appends later pages. onResume calls getDataFeed, which
 * replaces the list with the first page and resets page to 1, so every return to the fragment
 * reloads. pause and play forward to the adapter, and updateItem lets the host push changed counts
 * for one entry.
 */
package com.zalmetor.zalmetor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Locale;

public class MyVideoFragment extends Fragment {
    /**
     * Running total of vertical scroll distance in pixels. It is never reset, not even by
     * getDataFeed.
     */
    private int scrolled = 0;
    /**
     * Number of the last page loaded. The first page counts as 1, so scrolling next requests page
     * 2.
     */
    private int page = 1;
    private static final String ARG_PARAM1 = "param1";
    private String target_id;
    /**
     * Typed as Object but filled only with Experience instances, which updateItem casts back.
     */
    private ArrayList<Object> experiences;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private  DiscoverAdapter mAdapter;
    private User currentUser;

    public MyVideoFragment() {
        // Required empty public constructor
    }
    public static MyVideoFragment newInstance(String param1) {
        MyVideoFragment fragment = new MyVideoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            target_id = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_videos, container, false);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setNestedScrollingEnabled(true);
        // Reports vertical scrolling as always possible, whatever the content height.
        mLayoutManager  = new LinearLayoutManager(getActivity()){
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };
        mLayoutManager.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        experiences = new ArrayList<>();
        currentUser = new User(getActivity());
        mAdapter = new DiscoverAdapter(getActivity(),experiences);
        mRecyclerView.setAdapter(mAdapter);
        // The host activity must be a ProfileActivity, or this cast throws ClassCastException.
        mRecyclerView.addOnScrollListener(((ProfileActivity)getActivity()).scrollListener(mAdapter));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrolled += dy;
                // Uses >= with a 10000-pixel step. With page 1, page 2 is requested once scrolled
                // reaches 10000, and page 3 at 20000. Raising page before the request returns
                // keeps the same threshold from firing twice.
                if(scrolled/10000>=page) {
                    page++;
                    JsonObject json = new JsonObject();
                    json.addProperty("page", page);
                    BasicNameValuePair[] pairs = {
                            new BasicNameValuePair("Accept-Language",Locale.getDefault().toString()),
                            new BasicNameValuePair("X-Auth-Token",currentUser.getToken())
                    };
                    Ion.with(getActivity())
                            .load("GET", getString(R.string.host) + "v1/users/" + target_id + "/experiences")
                            .setHeader(CustomApplication.header(currentUser))
                            .setJsonObjectBody(json)
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    if (result != null) {
                                        if (result.get("success").getAsBoolean()) {
                                            for (int i = 0; i < result.get("result").getAsJsonArray().size(); i++) {
                                                // Entries that fail to parse are skipped. Only
                                                // entries actually added are announced, at index
                                                // size-1.
                                                try {
                                                    experiences.add(new Experience(result.get("result").getAsJsonArray().get(i).getAsJsonObject()));
                                                    mAdapter.notifyItemInserted(experiences.size()-1);
                                                } catch (Experience.ExperienceException exc) {
                                                    exc.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                }
            }
        });
        return view;
    }

    /**
     * Loads the first page and replaces the list with it. onResume calls this each time the
     * fragment resumes.
     */
    private void getDataFeed(){
        Log.d("FEED","timeout is set");
        BasicNameValuePair[] pairs = {
                new BasicNameValuePair("Accept-Language",Locale.getDefault().toString()),
                new BasicNameValuePair("X-Auth-Token",currentUser.getToken())
        };
        Ion.with(getActivity())
                .load(getString(R.string.host)+"v1/users/"+target_id+"/experiences")
                .setTimeout(5000)
                .setHeader(CustomApplication.header(currentUser))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Log.d("feed",String.valueOf(result));
                        if(result!=null) {
                            if(result!=null&&result.get("success").getAsBoolean()) {
                                // Back to the first page: the next page that scrolling asks for is
                                // page 2 again.
                                experiences.clear();
                                page = 1;
                                for (int i = 0; i < result.get("result").getAsJsonArray().size(); i++) {
                                    try {
                                        // Parse failures skip just that entry, and the rest of the
                                        // page still loads.
                                        experiences.add(new Experience(result.get("result").getAsJsonArray().get(i).getAsJsonObject()));

                                    } catch (Experience.ExperienceException exc) {
                                        exc.printStackTrace();
                                    }
                                }
                                // A single full refresh follows the batch, because the whole list
                                // was replaced.
                                mAdapter.notifyDataSetChanged();
                            }else if(!result.has("error")){
                                ((FeedActivity)getActivity()).setOffLine();
                                return ;
                            }
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        Log.d("LIFE","grid resume");
        super.onResume();
        // Reloading here means each return to the fragment starts again from the first page.
        getDataFeed();
    }

    /**
     * The adapter exists only after onCreateView, so calls made before then do nothing.
     */
    public void pause(){
        if(mAdapter!=null)
            mAdapter.pause();
    }

    public void play(){
        if(mAdapter!=null)
            mAdapter.play();
    }

    public void updateItem(int position,String likes,int comment,boolean isBookmarked,boolean isCommented){
        // Positions at or beyond the list size are ignored: with 3 items, position 3 changes
        // nothing. A negative position makes get throw IndexOutOfBoundsException.
        if(position<experiences.size()) {
            ((Experience) experiences.get(position)).setNb_likes(likes);
            ((Experience) experiences.get(position)).setNb_comments(comment);
            ((Experience) experiences.get(position)).setBookmarked(isBookmarked);
            ((Experience) experiences.get(position)).setCommented(isCommented);
            // Only this row is rebound to show the new counts and flags.
            mAdapter.notifyItemChanged(position);
        }
    }
}
