/*
 * Supplies the five rows of a fixed edit menu to a RecyclerView, each a label and an icon taken
 * from two parallel arrays by position. A tap calls the matching action on the hosting
 * CreateExperienceActivity and then hides the menu through showEdit(false), so the Context passed
 * in must be that activity. The last row gets a background with rounded bottom corners.
 */
package com.zalmetor.zalmetor;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class EditionAdapter extends RecyclerView.Adapter<EditionAdapter.ViewHolder> {

    /**
     * Parallel arrays: drawables[i] is the icon for items[i], and the click switch uses the same
     * indexes, so all three must change together.
     */
    private String[] items;
    private int[] drawables;
    private final Context mContext;

    public EditionAdapter(Context context) {
        mContext = context;
        items = new String[] {"Audio", "Climax", "Move Marker", "Reorder", "Delete"};
        drawables = new int[] {R.drawable.audio_edit, R.drawable.climax_edit, R.drawable.move_marker_edit, R.drawable.reorder_edit, R.drawable.delete_edit};
    }

    @Override
    public EditionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(EditionAdapter.ViewHolder holder, final int position) {
        holder.label.setText(items[position]);
        holder.icon.setImageDrawable(ContextCompat.getDrawable(mContext, drawables[position]));
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions 0, 1, 2 and 4 each call one action; any tap then hides the menu.
                switch (position) {
                    case 0:
                        ((CreateExperienceActivity)mContext).audioAction();
                        break;
                    case 1:
                        ((CreateExperienceActivity)mContext).climaxAction();
                        break;
                    case 2:
                        ((CreateExperienceActivity)mContext).editAction();
                        break;
                    case 4:
                        ((CreateExperienceActivity)mContext).deleteAction();
                        break;
                }
                ((CreateExperienceActivity)mContext).showEdit(false);
            }
        });

        // Compared with items.length - 1 so the rounding follows whichever row is last.
        if (position == items.length - 1) {
            holder.view.setBackground(
                ContextCompat.getDrawable(mContext, R.drawable.white_background_bottom_radius)
            );
        }
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView icon;
        public TextView label;

        public ViewHolder(View v) {
            super(v);
            view = v;
            icon = (ImageView)v.findViewById(R.id.edit_icon);
            label = (TextView)v.findViewById(R.id.edit_text);
            // Loads the bold font from the assets for each new holder.
            Typeface latoBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Bold.ttf");
            label.setTypeface(latoBold);
        }
    }
}
