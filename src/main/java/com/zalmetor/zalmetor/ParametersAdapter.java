/*
 * Backs a grid of parameters in which each cell shows a parameter's name and its icon. The icon is
 * loaded from the parameter's icon string with Picasso, or cleared when that string is empty. Item
 * ids are simply positions.
 */
package com.zalmetor.zalmetor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ParametersAdapter extends BaseAdapter {

    private ArrayList<Parameter> mDatas;
    private Context mContext;

    /**
     * Keeps the caller's list as given. getCount and getView read it directly, so the caller's
     * later changes show up on the next layout pass.
     */
    public ParametersAdapter(Context context, ArrayList<Parameter> parameters) {
        mContext = context;
        mDatas = parameters;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int i) {
        return mDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View row = view;

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            row = inflater.inflate(R.layout.grid_parameter, viewGroup, false);
        }

        // A fresh holder is built and both views are looked up again on every call, even for a
        // recycled row; the tag is then overwritten.
        ViewHolder holder = new ViewHolder();
        holder.textView = row.findViewById(R.id.parameter_title);
        holder.imageView = row.findViewById(R.id.parameter_image);

        holder.textView.setText( mDatas.get(i).getName() );

        // getIcon must not return null, because an empty string is what marks "no icon".
        if(!mDatas.get(i).getIcon().isEmpty()){

            Picasso.with(mContext)
                    .load(mDatas.get(i).getIcon())
                    .into(holder.imageView);
        }else{
            // Resource 0 clears the image, so a recycled row does not keep showing the previous
            // parameter's icon.
            holder.imageView.setImageResource(0);
        }
        row.setTag(holder);
        return row;
    }

    static class ViewHolder {
        TextView textView;
        ImageView imageView;
    }
}
