/*
 * A fragment that shows a scrolling video feed from the host's /v1/users/{id}/feed endpoint.
 * onCreateView wires the RecyclerView, adapter, swipe refresh and feed button, and getDataFeed
 * replaces the shared experiences list with the latest feed. The scroll listener appends further
 * pages as scrolling passes each 5000 pixels. Both paths drop items without a non-null video_url.
 * onPause and onResume pause and restart adapter playback through wasPaused, and setEditing(true)
 * makes the next onResume reload the feed.
 */
package com.zalmetor.zalmetor;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Locale;

public class FeedActivityFragment extends Fragment {

	private DiscoverAdapter mAdapter;
	private RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	/**
	 * Shared with the adapter, which is built over this same list: getDataFeed clears and refills
	 * it, paging appends to it, and updateItem casts its entries to Experience and edits them in
	 * place.
	 */
	private ArrayList<Object> experiences;
	/**
	 * Running total of vertical scroll in pixels; upward scrolls give negative dy and lower it,
	 * and a refresh resets page but not this total.
	 */
	public int scrolled=0;
	/**
	 * Count of extra pages already requested; the paging request sends page+1, because the first
	 * feed request sends no page at all.
	 */
	private int page = 0;
	private ImageView profilePicture;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private LinearLayout feedButton;
	private View view;
	private ImageButton startCreateButton;
	private Tracker mTracker;
	/**
	 * Lets onResume tell a return from pause apart from the first resume after creation.
	 */
	private Boolean wasPaused;
	private User currentUser;
	/**
	 * Set from outside through setEditing; when true, the next onResume reloads the feed and
	 * clears the flag.
	 */
	private boolean editing = false;






	private MixpanelAPI mixpanel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {


		View view = inflater.inflate(R.layout.fragment_feed, container, false);
		currentUser = new User(getActivity());
		// The application token can be found in your Mixpanel project settings
		// dashboard.
		String projectToken = getString(R.string.mix_panel_token);
		mixpanel = MixpanelAPI.getInstance(getActivity(), projectToken);

		// The request is asynchronous, so its callback runs after onCreateView has created
		// mAdapter and the refresh layout that it uses.
		getDataFeed();
		mixpanel.track("screen_feed");
		// Obtain the shared Tracker instance.
		CustomApplication application = (CustomApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("screen_feed");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
		// wasPaused stays false until the first onPause, so the first onResume does not call play
		// on the adapter.
		wasPaused = false;

		// changes in content may change the layout size of the RecyclerView
		mRecyclerView.setHasFixedSize(false);

		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);



		experiences = new ArrayList<Object>();

		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);


			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				scrolled = scrolled + dy;

				// Integer division makes the threshold step-wise: with scrolled at 5200 and page
				// 0, 5200 / 5000 = 1 > 0, so page becomes 1 and page 2 is requested; the next
				// request waits until scrolled reaches 10000.
				if(scrolled / 5000 > page){ //LOAD THE NEXT PAGE EVERY 5000 PX SCROLLED

					page++;
					JsonObject pagingObject = new JsonObject();
					pagingObject.addProperty("page", page+1);


					BasicNameValuePair[] headers = new BasicNameValuePair[]{
									new BasicNameValuePair("Accept-Language", Locale.getDefault().toString()),
									new BasicNameValuePair("X-Auth-Token", currentUser.getToken())
					};
					// The page counter is raised before the request, so a failed or null response
					// leaves that page skipped rather than retried.
					Ion.with(getActivity())
									.load("GET", getString(R.string.host)
													+ "/v1/users/" + currentUser.get_id() + "/feed")
									.setTimeout(5000)
									.setHeader(CustomApplication.header(currentUser))
									.setJsonObjectBody(pagingObject)
									.asJsonObject()
									.setCallback(new FutureCallback<JsonObject>() {
										@Override
										public void onCompleted(Exception e, JsonObject result) {

											// Unlike getDataFeed, a failure here does nothing: no
											// offline screen and no token check.
											if (result != null && result.get("success").getAsBoolean())
											{
												Log.d("PAGING", result.get("current_page")+""+result.get("is_last_page"));
												for(int i = 0; i < result.get("result").getAsJsonArray().size(); i++) {

													//ONLY KEEP ITEMS THAT HAVE A VIDEO

													if(result.get("result").getAsJsonArray().get(i).getAsJsonObject().has("video_url") &&
																	!result.get("result").getAsJsonArray().get(i).getAsJsonObject().get("video_url").isJsonNull()){

														try {
															experiences.add(new Experience(result.get("result").getAsJsonArray().get(i).getAsJsonObject()));
															// Inserting one position at a time leaves the
															// positions of items already shown unchanged.
															mAdapter.notifyItemInserted(experiences.size() -1);
														} catch (Experience.ExperienceException e1) {
															e1.printStackTrace();
														}
													}

												}
											}
										}
									});
				}

				if(dy > 0) {
					mAdapter.setScrolledFromDiscovery();
				} else {
					mAdapter.setScrolledFromDiscovery();
				}
			}
		});


		// specify an adapter
		mAdapter = new DiscoverAdapter(getActivity(), experiences);
		mRecyclerView.setAdapter(mAdapter);

		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh items
				mixpanel.track("action_feed_refresh");
				mTracker.send(new HitBuilders.EventBuilder()
								.setCategory("feed")
								.setAction("action_feed_refresh")
								.build());
				// page is reset right after the asynchronous request starts; scrolled keeps its
				// total, so at 12000 the next scroll event gives 12000 / 5000 = 2 > 0 and requests
				// page 2 again.
				getDataFeed();
				page = 0;
			}
		});

		startCreateButton = (ImageButton) view.findViewById(R.id.start_create_button);
		feedButton = (LinearLayout) view.findViewById(R.id.feed_buton);

		feedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps back to the top and resets the adapter's playback indices so that the
				// first item plays and the second is queued next.
				mRecyclerView.scrollToPosition(0);
				mAdapter.notifyDataSetChanged();
				mAdapter.currentPlaying = 0;
				mAdapter.whatToPlayNext = 1;
				mAdapter.whatToPlayPrev = 0;
			}
		});


		// Stored so that onResume can hand the inflated layout to the bottom bar setup.
		this.view = view;

		//FORCE PORTRAIT, THEN FREE THE ORIENTATION AGAIN AFTER 5 SECONDS

		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			// A feed opened in landscape is forced to portrait; the background thread releases the
			// lock after five seconds if the fragment is still attached.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(5000);
						if(getActivity() != null) {
							getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}





		return view;
	}

	public void onResume() {
		super.onResume();

		//CALLING THE BOTTOM BAR LITNEER PASSING IN THE VIEW

		((CustomApplication) getActivity().getApplication()).initBottomBar(currentUser, getActivity(), view);


		if(wasPaused) {
			Log.d("FEEDACTIVTIYFRAG", "ONRESUME");

			// Playback restarts only after a real pause, matching the pause call in onPause.
			mAdapter.notifyDataSetChanged();
			mAdapter.play();

		}

		if(editing) {

			// Refetches the whole feed after an edit instead of patching single items.
			getDataFeed();
			editing = false;

		}


	}

	public void onPause() {
		super.onPause();
		// Stops playback before the fragment leaves the screen; onResume only calls play when this
		// flag is set.
		mAdapter.pause();
		wasPaused = true;
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d("onconfigChange", String.valueOf(newConfig.orientation) );


		//control the orientation for full screen here
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Turning to landscape switches the adapter to full screen and then asks for portrait
			// again, so the device rotation drives full screen on and off.
			mAdapter.setFullScreen(true);
			//change requested orienatino
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			//change back to loose freeness
			mAdapter.setFullScreen(false);

			//here, get back to loose freeness
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(5000);
						if(getActivity() != null) {
							getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();

		}
	}

	/**
	 * Fetches the first page of the feed and replaces the list; it is called on creation, on swipe
	 * refresh and after an edit.
	 */
	private void getDataFeed(){
		/* REQUEST THE FEED */
		//REQUEST THE LATEST PAGE COMING AFTER A REFRESH;

		Log.d("FEED", "timeout is set");

		Ion.with(getActivity())
						.load(getString(R.string.host) + "v1/users/" + currentUser.get_id() + "/feed")
						.setTimeout(5000)
						.setHeader(CustomApplication.header(currentUser))
						.asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception e, JsonObject result) {
								// the user has left the screen: there is nothing to show or open
								if(getActivity() == null)
									return;

								if(result != null) {
									if (result != null && result.get("success").getAsBoolean()) {
										/* REPLACE THE RESULTS AND NOTIFY DATA SET CHANGE */
										experiences.clear();
										for(int i = 0; i < result.get("result").getAsJsonArray().size(); i++) {

											//ONLY KEEP ITEMS THAT HAVE A VIDEO

											if(result.get("result").getAsJsonArray().get(i).getAsJsonObject().has("video_url") &&
															!result.get("result").getAsJsonArray().get(i).getAsJsonObject().get("video_url").isJsonNull()){

												try {
													experiences.add(new Experience(result.get("result").getAsJsonArray().get(i).getAsJsonObject()));


												} catch (Experience.ExperienceException e1) {
													e1.printStackTrace();
												}
											}

										}
										// A full change notification is needed because the list
										// was emptied and rebuilt, not appended.
										mAdapter.notifyDataSetChanged();
										//AFTER fetching the data stop the swipe refreshing
										if(mSwipeRefreshLayout.isRefreshing()) {
											mSwipeRefreshLayout.setRefreshing(false);
										}
									} else if(result.has("error") && (result.get("error").getAsJsonArray().get(0).getAsString().equals("Token invalid or expired"))){

										startActivity(new Intent(getActivity(), OnBoardingConnexion.class));
									}
								} else {

									// A null result means the request failed or timed out; the
									// refresh spinner is stopped and the offline screen opens.
									mSwipeRefreshLayout.setRefreshing(false);

									getActivity().startActivity(new Intent(getActivity(), OffLineActivity.class));
								}
							}
						});
	}

	//THIS UPDATES THE SPECIFIC ITEM FOR ONE BY ONE UPDATE RATHER THAN A FULL REFRESH
	public void updateItem(int position, String likes, int comments, boolean liked, boolean commented) {
		// Positions beyond the current list are ignored, for example when a refresh has shortened
		// the list since the item was opened.
		if (position < experiences.size()) {
			((Experience)experiences.get(position)).setNb_likes(likes);
			((Experience)experiences.get(position)).setNb_comments(comments);
			((Experience)experiences.get(position)).setBookmarked(liked);
			((Experience)experiences.get(position)).setCommented(commented);
			// Rebinds only this row, so the other rows and their playback are not redrawn.
			mAdapter.notifyItemChanged(position);
		}

	}

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	public boolean isEditing() {
		return editing;
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
	}
}
