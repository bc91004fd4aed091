/*
 * Displays a paged tutorial inside a dialog, with one TutoPageFragment per element of the "result"
 * array in the JSON passed to setJson and a tab strip of icons kept in step with the pager.
 * Callers set the JSON, and optionally the starting index with setSelect and an analytics scope
 * with setScope, before the dialog is shown. onCreateView builds the pages and tabs, and onResume
 * then selects the starting tab and page. Tab taps and page swipes drive each other. Each
 * selection swaps the tab's icon layout and sends a "screen_help_item" event with the one-based
 * position and the page count.
 */
package com.zalmetor.zalmetor;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;

import org.json.JSONObject;

public class TutoDialog extends DialogFragment {
    private ViewPager mPager;
    private TutoPagerAdapter mPagerAdapter;
    /**
     * Rebuilt in every onCreateView; the pager adapter hands out these instances by position.
     */
    public  ArrayList<TutoPageFragment> tutoPageList;
    JsonObject json;
    String videoUrl;
    String shortTitle;
    String longTitle;
    String description;
    private MixpanelAPI mixpanel;
    private TabLayout tabLayout;
    private String scope = "all";
    /**
     * Index of the page shown first; only that page is flagged to show its video when it is
     * created.
     */
    private int select = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Pass null as the parent view because its going in the dialog layout
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.tuto_dialog, null);
        String projectToken = getString(R.string.mix_panel_token);
        mixpanel = MixpanelAPI.getInstance(getActivity(), projectToken);
        mPager = (ViewPager) view.findViewById(R.id.tuto_pager);
        tutoPageList = new ArrayList<>();

        // setJson must be called before the dialog is shown. The tab loop and getCount read json
        // without a null check, so only this page loop tolerates null. A dialog that the system
        // recreates gets it back from its arguments.
        if (json == null && getArguments() != null) {
            json = new JsonParser().parse(getArguments().getString("json")).getAsJsonObject();
        }
        if (json != null){
            // Pages, tabs and getCount all use this array's size, so there is always one tab per
            // page.
            for (int i =0; i<json.get("result").getAsJsonArray().size();i++){
                TutoPageFragment tutoPageFragment = new TutoPageFragment();
                tutoPageFragment.setJson(json.get("result").getAsJsonArray().get(i).getAsJsonObject());
                if (i==select){
                    tutoPageFragment.makeVideoVisible();
                }
                tutoPageList.add(tutoPageFragment);
            }
        }
        // The child fragment manager keeps the page fragments inside this dialog fragment rather
        // than in the activity.
        mPagerAdapter = new TutoPagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);

        for(int i = 0; i<json.get("result").getAsJsonArray().size(); i++) {
            // Every tab starts with the unselected icon; selection is shown by swapping in a
            // different layout.
            tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tuto_tab_icon));
        }
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mPager.setCurrentItem(tab.getPosition());

                // The current icon view is hidden and replaced by the selected layout;
                // onTabUnselected does the reverse with the plain icon.
                tab.getCustomView().setVisibility(View.GONE);
                tab.setCustomView(R.layout.tuto_tab_icon_selected);
                JSONObject props = new JSONObject();
                try{
                    props.put("scope", scope);
                    // Reported one-based, so the first of four pages is sent as position 1 with
                    // total 4.
                    props.put("item_position", tab.getPosition() + 1);
                    props.put("item_total", mPagerAdapter.getCount());
                    mixpanel.track("screen_help_item", props);
                }catch(Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getCustomView().setVisibility(View.GONE);
                tab.setCustomView(R.layout.tuto_tab_icon);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting the matching tab runs onTabSelected, so a swipe also swaps the icon
                // and logs the event just like a tap.
                TabLayout.Tab tab = tabLayout.getTabAt(position);
                tab.select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        ((Button) view.findViewById(R.id.tuto_got_it)).setOnClickListener(new View.OnClickListener()  {
                                                @Override
                                                public void onClick(View v) {
                                                    // dismissAllowingStateLoss lets the dialog close
                                                    // even after the activity has saved its state, where
                                                    // dismiss would throw.
                                                    TutoDialog.this.dismissAllowingStateLoss();
                                                }
                                            }

        );




        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // select must be below the page count, or getTabAt returns null. The first tab is already
        // selected when the tabs are added, before the listener exists, so for select 0 select()
        // only reaches onTabReselected. The two lines after it swap in the selected icon directly.
        tabLayout.getTabAt(select).getCustomView().setSelected(true);
        tabLayout.getTabAt(select).select();
        tabLayout.getTabAt(select).getCustomView().setVisibility(View.GONE);
        tabLayout.getTabAt(select).setCustomView(R.layout.tuto_tab_icon_selected);
        mPager.setCurrentItem(select);
        Log.d("SIZING", String.valueOf(mPager.getWidth()));
    }

    /**
     * js must be non-null. Keeping it as an argument string lets a dialog rebuilt by the system
     * restore it in onCreateView.
     */
    public void setJson(JsonObject js){
        json = js;
        Bundle args = new Bundle();
        args.putString("json", js.toString());
        setArguments(args);
    }
    public void setSelect(int in){
        select = in;
    }
    public void setScope(String scope){
        this.scope = scope;
    }

    public class TutoPagerAdapter extends FragmentStatePagerAdapter {
        public TutoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instances, so the json and video flag set on them in
            // onCreateView are what the pager shows.
            return tutoPageList.get(position);
        }

        @Override
        public int getCount() {
            // Counts from the JSON rather than tutoPageList; the two agree because one page is
            // built per array element.
            return json.get("result").getAsJsonArray().size();
        }
    }
}
