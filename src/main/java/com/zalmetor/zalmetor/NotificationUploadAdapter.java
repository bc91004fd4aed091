/*
 * Shows a list of video pipelines as upload cards and lets the user dismiss each one. A card shows
 * an HD upload title with progress text while the pipeline has a progress value, or a
 * waiting-for-publication title with a processing image once it has a message. The dismiss button
 * sends a DELETE for that pipeline to the server. On success, the pipeline is removed from the
 * list and the row is animated out. The list is the same instance the caller passed in, so the
 * caller sees these removals, and the caller must notify the adapter of its own changes.
 */
package com.zalmetor.zalmetor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class NotificationUploadAdapter extends RecyclerView.Adapter<NotificationUploadAdapter.ViewHolder> {

    public Context mContext;
    /**
     * Shared by reference with the caller, and the only source for item count and binding.
     */
    private ArrayList<VideoPipeline> datas;
    /**
     * Loaded once in the constructor and reused for every bind, rather than read from assets for
     * each row.
     */
    private final Typeface latoRegular;
    /**
     * Built once, and used for the auth header of every dismiss request.
     */
    private final User currentUser;

    public NotificationUploadAdapter(Context context, ArrayList<VideoPipeline> set) {
        mContext = context;
        datas = set;
        latoRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Regular.ttf");
        currentUser = new User(mContext);
    }

    @Override
    public NotificationUploadAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_upload_card, parent, false);
        return new ViewHolder(v, mContext);
    }

    @Override
    public void onBindViewHolder(final NotificationUploadAdapter.ViewHolder holder, final int position) {
        holder.title.setTypeface(latoRegular);
        holder.progress.setTypeface(latoRegular);
        Log.d("NOTIFICATIONACTIVITY", "BIND " + datas.get(position).getProgress() + " " + datas.get(position).getMessage());
        // The two checks are independent. If both progress and message are set, the second block
        // runs last, so the waiting title wins and the progress is hidden. If both are null, no
        // visibility is set here.
        if (datas.get(position).getProgress() != null) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(R.string.zalmetor_upload_hd);
            holder.progress.setText(datas.get(position).getProgress());
            holder.progress.setVisibility(View.VISIBLE);
            holder.processingImage.setVisibility(View.GONE);
        }
        if (datas.get(position).getMessage() != null) {
            holder.title.setText(R.string.zalmetor_waiting_publication);
            holder.title.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.GONE);
            holder.processingImage.setVisibility(View.VISIBLE);
        }
        // The row's pipeline is looked up when tapped, as an earlier row may have been removed
        // since this one was bound.
        holder.dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final VideoPipeline pipeline = datas.get(holder.getAdapterPosition());
                // Disabled while the request is in flight so a second tap cannot send another
                // DELETE. It is re-enabled in the callback whatever the outcome.
                holder.dismiss.setEnabled(false);
                Ion.with(mContext)
                        .load("DELETE", mContext.getString(R.string.host) + "v1/vp/" + pipeline.getId())
                        .setHeader(CustomApplication.header(currentUser))
                        .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        holder.dismiss.setEnabled(true);
                        // A failed request gives a null result, so nothing is removed and only the
                        // button is re-enabled.
                        if (result != null) {
                            Log.d("Abort pipeline", result.toString());
                            // The index is searched again because the list may have changed during
                            // the request. For example, with [A, B, C], tap C, then A's delete
                            // finishes first, so C is removed at index 1, not 2. A result of -1
                            // skips removal.
                            int removed = datas.indexOf(pipeline);
                            if (result.get("success").getAsBoolean() && removed >= 0) {
                                datas.remove(removed);
                                notifyItemRemoved(removed);

                                // The HD generation service is stopped by class, which stops every
                                // pipeline it is running, so only once no other one is listed.
                                if (datas.isEmpty()) {
                                    Intent intent = new Intent(mContext, GenerateHDService.class);
                                    mContext.stopService(intent);
                                }

                            }
                        }
                    }
                });
            }
        });
        Log.d("debugBITMAP", "file:/" + datas.get(position).getThumbPath(mContext) + new File(datas.get(position).getThumbPath(mContext)).exists());
        // Loads the local thumbnail file asynchronously. Picasso ties the request to the
        // ImageView, so rebinding a recycled holder replaces the earlier load.
        Picasso.with(mContext).load(new File(datas.get(position).getThumbPath(mContext))).into(holder.thumb);

    }

    @Override
    public void onViewDetachedFromWindow(NotificationUploadAdapter.ViewHolder holder) {
    }

    @Override
    public void onViewAttachedToWindow(NotificationUploadAdapter.ViewHolder holder) {
        Log.d("PREVIEWADAPTER", "ONATTACHED");

    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Looks up each child view once per inflated card so that binds avoid repeated findViewById
     * calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumb;
        private final TextView title;
        private final ImageButton dismiss;
        private final TextView progress;
        private final ImageView processingImage;

        public ViewHolder(View v, Context context) {
            super(v);
            thumb = (ImageView) v.findViewById(R.id.thumb);
            title = (TextView) v.findViewById(R.id.uploading_title);
            dismiss = (ImageButton) v.findViewById(R.id.uploading_dismiss);
            progress = (TextView) v.findViewById(R.id.progress_uploading);
            processingImage = (ImageView) v.findViewById(R.id.processing_image);
        }


    }
}
