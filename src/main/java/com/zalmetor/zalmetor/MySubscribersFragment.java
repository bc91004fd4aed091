/*
 * Shows a paged list of users related to a target user, loaded from
 * v1/users/{target_id}/{target_content}. newInstance stores both strings as arguments, and
 * onCreate reads them back. onCreateView builds the list over the shared notifications list, loads
 * the first page through getSubscribers, then attaches a scroll listener that appends further
 * pages. getSubscribers replaces the list and sets page to 1. The listener uses scrolled, page and
 * isLastPage to decide when to fetch the next page. updateList reloads from the first page.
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

public class MySubscribersFragment extends Fragment {
    /**
     * Running total of vertical scroll distance in pixels. It is never reset, including when the
     * list is reloaded.
     */
    private int scrolled = 0;
    /**
     * Number of the last page requested. It starts at 0 and is set to 1 once the first page loads.
     */
    private int page = 0;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private NotificationUserAdapter mAdapter;

    private String target_id;
    private String target_content;
    private ArrayList<Notification> notifications;
    private User currentUser;
    /**
     * Set from the server's "is_last_page" flag, and stops the scroll listener from asking for
     * more pages.
     */
    private boolean isLastPage;
    public MySubscribersFragment() {
        // Required empty public constructor
    }
    /**
     * The first parameter becomes the user id in the URL, and the second becomes the path segment
     * after it.
     */
    public static MySubscribersFragment newInstance(String param1, String param2) {
        MySubscribersFragment fragment = new MySubscribersFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null, and string concatenation then puts "null" into
        // the request URL.
        if (getArguments() != null) {
            target_id = getArguments().getString(ARG_PARAM1);
            target_content = getArguments().getString(ARG_PARAM2);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_my_subscribers, container, false);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager  = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        currentUser = new User(getActivity());
        notifications = new ArrayList<>();
        mAdapter = new NotificationUserAdapter(getActivity(),notifications);
        mRecyclerView.setAdapter(mAdapter);
        // The first page is requested before the scroll listener is attached, so scrolling only
        // ever appends to it.
        getSubscribers();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrolled += dy;
                Log.d("SCROLLING",String.valueOf(scrolled)+" "+page);
                // Integer division sets the threshold. With page 1, the next request fires once
                // scrolled reaches 300, because 300/150 = 2 > 1. Page 3 then needs 450. The page
                // number is raised before the request returns, so later scroll events do not ask
                // for the same page again.
                if(scrolled/150>page&&!isLastPage){
                    JsonObject json = new JsonObject();
                    page++;
                    // The page number is sent in the JSON request body.
                    json.addProperty("page", page);
                    Ion.with(getActivity())
                            .load("GET", getString(R.string.host) + "v1/users/" + target_id + "/" + target_content)
                            .setTimeout(5000)
                            .setHeader(CustomApplication.header(currentUser))
                            .setJsonObjectBody(json)
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    Log.d("subscribers",String.valueOf(result));
                                    if (result != null) {
                                        if (result != null && result.get("success").getAsBoolean()) {
                                            Log.d("Debug",result.toString());
                                            for (int i = 0; i < result.get("result").getAsJsonArray().size(); i++) {
                                                notifications.add(new Notification(result.get("result").getAsJsonArray().get(i).getAsJsonObject(),getActivity()));
                                                // Each appended row is announced separately, so the
                                                // rows already shown are not rebound.
                                                mAdapter.notifyItemInserted(notifications.size()-1);
                                            }
                                            // The flag is updated only on a successful response,
                                            // so a failed page leaves paging enabled.
                                            isLastPage  = result.get("is_last_page").getAsBoolean();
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
     * Loads the first page, replacing whatever the list held. updateList and onCreateView both
     * reach the server through this method.
     */
    private void getSubscribers(){
        if(currentUser!=null){
            BasicNameValuePair[] pairs = {
                    new BasicNameValuePair("Accept-Language",Locale.getDefault().toString()),
                    new BasicNameValuePair("X-Auth-Token",currentUser.getToken())
            };
            Ion.with(this)
                    .load(getString(R.string.host)+"v1/users/"+target_id+"/"+target_content)
                    .setTimeout(5000)
                    .setHeader(CustomApplication.header(currentUser))
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            Log.d("subscribers",String.valueOf(result));
                            if(result!=null) {
                                if (result != null && result.get("success").getAsBoolean()) {
                                    Log.d("Debug", result.toString());
                                    // Clearing before refilling makes a reload replace the list
                                    // rather than append duplicates.
                                    notifications.clear();
                                    for (int i = 0; i < result.get("result").getAsJsonArray().size(); i++) {
                                        notifications.add(new Notification(result.get("result").getAsJsonArray().get(i).getAsJsonObject(), getActivity()));
                                    }
                                    isLastPage = result.get("is_last_page").getAsBoolean();
                                    mAdapter.notifyDataSetChanged();
                                    // Because scrolled is not reset, a long earlier scroll fires
                                    // the next page right away. For example, with scrolled at 900,
                                    // 900/150 = 6 > 1, so the next scroll event requests page 2.
                                    page    = 1;
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        Log.d("LIFE","grid resume");
        super.onResume();
    }

    /**
     * Lets the host reload the list from the first page.
     */
    public void updateList(){
        getSubscribers();
    }
}
