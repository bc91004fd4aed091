package com.zalmetor.zalmetor;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * One row per tip of /v1/tips. Tapping a row opens the tutorial pager on that tip; the pager is
 * built from the whole response given to setSrc, whose "result" lines up with the rows.
 */
public class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<JsonObject> tips;
    /**
     * Null until setSrc is called. A tap before then hands the pager null.
     */
    private JsonObject src;

    /**
     * The list is kept by reference, so the caller fills it and notifies this adapter.
     */
    public HelpAdapter(Context context, ArrayList<JsonObject> set) {
        mContext = context;
        tips = set;
    }

    public void setSrc(JsonObject src) {
        this.src = src;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.help_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Every tip must have a "long_title", or binding throws.
        holder.title.setText(tips.get(position).get("long_title").getAsString());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TutoDialog tutoDialog = new TutoDialog();
                tutoDialog.setJson(src);
                // The position is read at tap time, not at bind time, so it stays right after rows
                // move. During a change it can be RecyclerView.NO_POSITION (-1).
                tutoDialog.setSelect(holder.getAdapterPosition());
                tutoDialog.setScope("all");
                ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(tutoDialog, "TUTO").commitAllowingStateLoss();
            }
        });
    }

    @Override
    public int getItemCount() {
        return tips.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.help_title);
        }
    }
}
