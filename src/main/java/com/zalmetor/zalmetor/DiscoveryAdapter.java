/*
 * Adapter for a list whose rows are themselves lists, each shown in its own nested RecyclerView.
 * Binding a row looks at the class of that row's first element, copies the row into a typed list
 * and attaches a new feed, user or category adapter with a vertical layout manager. The two Lato
 * typefaces are loaded from assets once, at construction.
 */
package com.zalmetor.zalmetor;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class DiscoveryAdapter extends RecyclerView.Adapter<DiscoveryAdapter.ViewHolder> {

    public Context mContext;
    /**
     * Each inner list must hold a single element type. The raw ArrayList type does not check this,
     * so a row that mixes types fails on the cast of the first element of a different type.
     */
    private ArrayList<ArrayList> datas;
    public Typeface latoRegular;
    public Typeface latoSemiBold;


    public DiscoveryAdapter(Context context, ArrayList<ArrayList> set) {
        mContext = context;
        datas = set;
        this.latoRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Regular.ttf");
        this.latoSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Semibold.ttf");
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final RecyclerView rc;

        public ViewHolder(View v, Context context) {
            super(v);
            rc = (RecyclerView) v.findViewById(R.id.discover_data_recycler);
        }
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {

    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.discover_card, parent, false);

        return new ViewHolder(v, mContext);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each row holds a list of a single type; the first element decides which adapter to use
        if (datas.get(position).get(0).getClass().equals(Experience.class)) {
            holder.rc.setLayoutManager(new LinearLayoutManager(mContext));
            ArrayList<Experience> experiences = new ArrayList<>();
            for (int i = 0; i < datas.get(position).size(); i++) {
                experiences.add((Experience) datas.get(position).get(i));
            }
            // A new layout manager, adapter and User are created on every bind, so nothing set on
            // the row's previous nested adapter carries over when a holder is reused.
            holder.rc.setAdapter(new FeedCardAdapter(experiences, mContext, new User(mContext)));
        } else if (datas.get(position).get(0).getClass().equals(User.class)) {
            holder.rc.setLayoutManager(new LinearLayoutManager(mContext));
            ArrayList<User> users = new ArrayList<>();
            for (int i = 0; i < datas.get(position).size(); i++) {
                users.add((User) datas.get(position).get(i));
            }
            holder.rc.setAdapter(new UserAdapter(mContext, users));
        } else if (datas.get(position).get(0).getClass().equals(Category.class)) {
            holder.rc.setLayoutManager(new LinearLayoutManager(mContext));
            ArrayList<Category> categories = new ArrayList<>();
            for (int i = 0; i < datas.get(position).size(); i++) {
                categories.add((Category) datas.get(position).get(i));
            }
            holder.rc.setAdapter(new CategoryAdapter(mContext, categories));
        }
    }

    @Override
    public int getItemCount() {
        // Counts rows, each of which is a whole inner list, not the items inside them.
        return datas.size();
    }
}
