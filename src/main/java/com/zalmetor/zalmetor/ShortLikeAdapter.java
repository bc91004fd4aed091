/*
 * Binds the profile pictures of up to ten notification creators into a RecyclerView, each loaded
 * by Picasso from the creator's picture URL. Tapping a picture or its LinearLayout parent calls
 * switchRecycler on the hosting VideoDetailsActivityV2, so the context must be that activity. The
 * constructor also sets up Mixpanel and the application's analytics tracker from the same context.
 */
package com.zalmetor.zalmetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ShortLikeAdapter extends RecyclerView.Adapter<ShortLikeAdapter.ViewHolder> {

    private ArrayList<Notification> datas;
    private MixpanelAPI mixpanel;
    public Context mContext;
    private Tracker mTracker;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView picture;

        public ViewHolder(View v,Context mContext) {
            super(v);
            picture = (ImageView) v.findViewById(R.id.profile_picture);




        }
    }


    /**
     * The context is cast to Activity to reach CustomApplication's default tracker, so a context
     * that is not an activity fails here.
     */
    public ShortLikeAdapter(Context act, ArrayList<Notification> set) {
        mContext = act;
        datas = set;

        mixpanel = MixpanelAPI.getInstance(act, act.getString(R.string.mix_panel_token));

        mTracker = ((CustomApplication) ((Activity) mContext).getApplication()).getDefaultTracker();

    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.short_like_picture, parent, false);


        return new ViewHolder(v,mContext);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        final int max_nbr=10;

        // The strip shows the first 10 only (getItemCount); the full list is the likers' list.
        if(position<max_nbr){
            // Picasso loads asynchronously and, on a recycled holder, replaces the earlier request
            // for the same ImageView.
            Picasso.with(mContext).load(datas.get(position).getCreator().getPictureUrl(mContext)).into(holder.picture);
            holder.picture.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    Log.d("CLICK", "2");
                    ((VideoDetailsActivityV2)mContext).switchRecycler();
                }
            });
            ((LinearLayout)holder.picture.getParent()).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                   ((VideoDetailsActivityV2)mContext).switchRecycler();
                }
            });
        }

    }
    private void redirectToCreator(int position){
        Intent i = new Intent(mContext, ProfileActivity.class);
        i.putExtra("id", datas.get(position).getCreator().get_id());
        ((Activity)mContext).startActivity(i);
        ((Activity)mContext).overridePendingTransition(R.animator.trans_left_in, R.animator.trans_left_out);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder){
    }


    @Override
    public void onViewAttachedToWindow(ViewHolder holder){
    }

    @Override
    public int getItemCount() {

        // Caps the strip at ten rows: 25 notifications give 10 rows, and 3 give 3.
        return Math.min(datas.size(), 10);
    }
}
