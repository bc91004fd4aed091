/*
 * Supplies a grid of text cells, one per string, each inflated from a tag layout and drawn in a
 * bundled Lato font. The constructor sets larger to the square of the longest string's length,
 * with a floor of 1. getView then raises larger to a cell's measured width whenever that width is
 * greater.
 */
package com.zalmetor.zalmetor;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TagsAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<String> mDataSet;
    public int larger;
    public Typeface latoRegular;

    public TagsAdapter(Context context, ArrayList<String> datas) {
        mContext = context;
        mDataSet = datas;
        // Loaded once per adapter, so every cell shares one Typeface instead of reading the asset
        // for each row.
        latoRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Regular.ttf");
        larger = 1;
        // Example: for "art" and "music" the longest length is 5, so larger ends as 25; an empty
        // list leaves it at 1.
        for (int i =0; i<datas.size(); i++){
            if (larger < datas.get(i).length()){
                larger = datas.get(i).length();
            }
        }
        larger = larger * larger;

    }

    @Override
    public int getCount() {
        return mDataSet.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the string; the text is only reachable through the list passed
        // to the constructor.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // A new view is inflated on every call; convertView is not reused.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gridview_tag_element, parent, false);
        TextView text = (TextView)v.findViewById(R.id.gridTagText);
        Log.d("grid","in");
        text.setText(mDataSet.get(position));
        text.setTypeface(latoRegular);
        // getWidth returns 0 for a view not yet laid out, so with a freshly inflated cell this
        // check does not raise larger.
        Log.d("LARGER", String.valueOf(text.getWidth()));
        if (larger < text.getWidth()){
            larger = text.getWidth();
        }
        return v;
    }

}
