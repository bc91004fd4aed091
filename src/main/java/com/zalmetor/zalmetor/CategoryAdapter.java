/*
 * Binds a list of Category objects to category_card rows in a RecyclerView. Each row shows the
 * category label and holds its own horizontal RecyclerView, whose ContentAdapter shows that
 * category's Content items. The inner layout manager is set once per holder in ViewHolder, while
 * each bind installs a new inner adapter, so a reused row shows only the category now at its
 * position.
 */
package com.zalmetor.zalmetor;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    public Typeface latoRegular;
    public Typeface latoSemiBold;
    public Context mContext;

    private ArrayList<Category> categories;

    public CategoryAdapter(Context context, ArrayList<Category> set) {
        super();
        mContext = context;
        categories = set;
        latoRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Regular.ttf");
        latoSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Semibold.ttf");
    }

    @Override
    public CategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.category_card, parent, false);
        return new ViewHolder(v,mContext);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.label.setText(categories.get(position).getLabel());

        // A fresh ContentAdapter on every bind ties the nested list to the category at this
        // position. The holder keeps it in its public contentAdapter field.
        holder.contentAdapter = new ContentAdapter(mContext, categories.get(position).getContents());

        holder.contentRecycler.setAdapter(holder.contentAdapter);

        holder.contentAdapter.notifyDataSetChanged();

    }

    @Override
    public void onViewDetachedFromWindow(final ViewHolder holder) {


    }

    @Override
    public void onViewAttachedToWindow(final ViewHolder holder) {

    }

    @Override
    public int getItemCount() {
        // The category list is held by reference. A caller that changes the list it passed in must
        // notify this adapter.
        return categories.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView label;
        public ContentAdapter contentAdapter;
        private final RecyclerView contentRecycler;

        public ViewHolder(final View v,Context context) {
            super(v);
            label = (TextView) v.findViewById(R.id.category_label);

            contentRecycler = (RecyclerView) v.findViewById(R.id.category_content_recyclerview);

            // Each row gets its own LinearLayoutManager because a layout manager can serve only
            // one RecyclerView. HORIZONTAL makes the content cards scroll sideways inside the row.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);

            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

            contentRecycler.setLayoutManager(linearLayoutManager);
        }
    }
}
