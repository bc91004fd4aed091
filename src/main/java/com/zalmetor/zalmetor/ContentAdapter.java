/*
 * Binds one category's Content items to content_card views and routes taps by each item's schema
 * string. The text before the first "=" picks the target. Edit and video kinds fetch the
 * experience with Ion and open VideoDetailsActivityV2, user kinds open ProfileActivity, and search
 * kinds open TagActivity; each passes on the text after the first "=". Images load through
 * Picasso, and the title is hidden for video items. CategoryAdapter creates one of these for each
 * category row.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ViewHolder> {

    public Typeface latoRegular;
    public Typeface latoSemiBold;
    public Context mContext;

    private ArrayList<Content> contents;

    public ContentAdapter(Context context, ArrayList<Content> set) {
        super();
        mContext = context;
        contents = set;
        latoRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Regular.ttf");
        latoSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Semibold.ttf");
    }

    @Override
    public ContentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_card, parent, false);
        return new ViewHolder(v,mContext);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        if (contents.get(position).getTitle().equals("")){
            holder.title.setText("");
            holder.title.setVisibility(View.VISIBLE);
        }
        else{
            holder.title.setText(contents.get(position).getTitle());
            holder.title.setVisibility(View.VISIBLE);
        }

        // Visibility is settled here, after the text has been set above. A kind containing
        // "video", as in "video=42", hides the title, and any other kind shows it, even with an
        // empty title.
        if (contents.get(position).getSchemaUrl().split("=")[0].contains("video")){
            holder.title.setVisibility(View.GONE);
        }
        else{
            holder.title.setVisibility(View.VISIBLE);
        }


        // With no picture a recycled holder's old image, or its pending load, is replaced by the
        // placeholder.
        if(contents.get(position).getPictureUrl() != null)
            Picasso.with(mContext).load(contents.get(position).getPictureUrl()).into(holder.image);
        else
            Picasso.with(mContext).load((String) null).placeholder(R.color.ash_grey).into(holder.image);

        // The listener reads contents.get(position) when tapped, using the position captured at
        // this bind. Each bind replaces the previous listener, so a reused card routes to its
        // current item.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Built on every tap, so the request header carries the token current at that
                // moment through CustomApplication.header.
                final User currentUser = new User(mContext);

                String schema = contents.get(position).getSchemaUrl();
                // the kind before the first "=", e.g. "search" in "search=%23video"
                String kind = schema.split("=")[0];

                // "edit" and "video" both open the experience screen; "edit" is tested first, so a
                // kind with both words goes this way.
                if (kind.contains("edit") || kind.contains("video")){

                    // Example: "video=42" requests host + "/v1/experiences/42". split("=")[1]
                    // keeps only the text up to any second "=", and a schema with nothing after
                    // the first "=" throws an ArrayIndexOutOfBoundsException.
                    Ion.with(mContext)
                            .load("GET", mContext.getString(R.string.host) + "/v1/experiences/" + schema.split("=")[1])
                            .setHeader(CustomApplication.header(currentUser))
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, final JsonObject result) {
                                    // request failed, nothing to open
                                    if (result == null)
                                        return;
                                    Log.d("RESULT",result.toString());
                                    Intent i = new Intent(mContext, VideoDetailsActivityV2.class);
                                    // If the result cannot be turned into an Experience, the trace
                                    // is printed and the activity still starts, without the
                                    // "experience" extra.
                                    try {
                                        i.putExtra("experience", new Experience(result.get("result").getAsJsonObject()));
                                    } catch (Experience.ExperienceException e1) {
                                        e1.printStackTrace();
                                    }
                                    // The extra holds the launching context's class string, for
                                    // example "class com.zalmetor.zalmetor.FeedActivity".
                                    i.putExtra("calling", mContext.getClass().toString());
                                    mContext.startActivity(i);

                                }
                            });
                }else if(kind.contains("user") ){
                    // For "user=17", ProfileActivity receives id "17".
                    Intent i = new Intent(mContext,ProfileActivity.class);
                    i.putExtra("id",schema.split("=")[1]);
                    mContext.startActivity(i);
                }else if(kind.contains("search")){
                    // For "search=%23video", TagActivity receives the still-encoded tag
                    // "%23video". A kind containing none of edit, video, user or search makes the
                    // tap do nothing.
                    Intent i = new Intent(mContext,TagActivity.class);
                    i.putExtra("tag",schema.split("=")[1]);
                    mContext.startActivity(i);
                }
            }
        });

    }

    @Override
    public void onViewDetachedFromWindow(final ViewHolder holder) {


    }

    @Override
    public void onViewAttachedToWindow(final ViewHolder holder) {

    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView image;
        private final TextView title;
        private LinearLayout root;

        public ViewHolder(final View v,Context context) {
            super(v);

            image = (ImageView) v.findViewById(R.id.content_image);

            title = (TextView) v.findViewById(R.id.content_title);

            // The card's root LinearLayout is the tap target wired in onBindViewHolder.
            root = (LinearLayout) v.findViewById(R.id.content_root);
        }
    }
}
