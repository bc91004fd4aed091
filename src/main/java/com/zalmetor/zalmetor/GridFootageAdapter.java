/*
 * Fills a RecyclerView grid with Footage tiles, choosing how to draw each tile from its type
 * string. Each bind clears the recycled tile, adds one colored dot for every entry of the host
 * activity's getDatas() with the same path, and then loads a thumbnail. MediaStore ids are read on
 * worker threads, URL and file sources go through Picasso once the tile has a width, and unknown
 * types become text headers. A tap on a media tile opens an AddMarkerFragment unless the
 * activity's footage limit is reached. The context must be a CreateExperienceActivity, because it
 * is cast to that class throughout.
 */
package com.zalmetor.zalmetor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class GridFootageAdapter extends RecyclerView.Adapter<GridFootageAdapter.ViewHolder> {

    /**
     * The constructor replaces this with the caller's list, so the adapter and the caller share
     * one list object and changes made by either side are seen by both.
     */
    private ArrayList<Footage> mDataset = new ArrayList<>();
    ContentResolver contentResolver;
    private final Context mContext;
    private final FragmentManager mSupportFragmentManager;
    private Typeface latoRegular;
    private final GridSelectFootageFragment parent;

    /**
     * Appends at the end and reports the insert at the new last index, e.g. size 3 after adding
     * gives index 2.
     */
    public void add(Footage item) {
        mDataset.add(item);
        notifyItemInserted(mDataset.size() - 1);
    }

    /**
     * Removes the first item that equals the argument; if no item matches, indexOf gives -1 and
     * ArrayList.remove(-1) throws IndexOutOfBoundsException.
     */
    public void remove(Footage item) {
        int position = mDataset.indexOf(item);
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * The typeface is loaded from assets once and applied to every holder's text view as it is
     * created.
     */
    public GridFootageAdapter(ContentResolver contentResolver, Context context, FragmentManager mSupportFragmentManager, ArrayList<Footage> mDataset, GridSelectFootageFragment parent) {
        this.contentResolver = contentResolver;
        mContext = context;
        this.mSupportFragmentManager = mSupportFragmentManager;
        this.mDataset = mDataset;
        latoRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Regular.ttf");
        this.parent = parent;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public GridFootageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                            int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_footage_item, parent, false);
        return new ViewHolder(v);
    }


    // Replace the contents of a view (invoked by the layout manager)
    @SneakyThrows
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Holders are recycled, so every bind first undoes what an earlier item may have left:
        // visibility, dots, overlays and the old layout listener.
        holder.text.setVisibility(View.GONE);
        holder.image.setVisibility(View.VISIBLE);

        holder.momentAddedLayout.removeAllViews();
        // Removes the listener added by the previous bind of this holder, so an earlier item's
        // thumbnail load cannot fire into this tile.
        holder.image.removeOnLayoutChangeListener(holder.layoutListener);
        holder.selected.setVisibility(View.GONE);
        holder.cache.setVisibility(View.GONE);

        // Each entry in getDatas() whose path equals this item's path adds one 12dp dot tinted
        // with that entry's color, with a 4dp right margin; two matching entries give two dots. An
        // item with a null path never matches.
        for (int i = 0; i < ((CreateExperienceActivity) mContext).getDatas().size(); i++) {

            if (mDataset.get(position).getPath() != null && mDataset.get(position).getPath().equals(((CreateExperienceActivity) mContext).getDatas().get(i).getPath())) {

                final CircleImageView dot = new CircleImageView(mContext);
                Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.circle);
                drawable.setTint(ContextCompat.getColor(mContext, ((CreateExperienceActivity) mContext).getDatas().get(i).getColor()));
                dot.setBackground(drawable);
                ((CreateExperienceActivity) mContext).getDatas().get(i).setGridDrawable(dot);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.twelve_dp), mContext.getResources().getDimensionPixelSize(R.dimen.twelve_dp));
                params.setMargins(0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.four_dp), 0);
                holder.momentAddedLayout.addView(dot, params);

                holder.momentAddedLayout.setVisibility(View.VISIBLE);
                holder.selected.setVisibility(View.VISIBLE);
                holder.cache.setVisibility(View.VISIBLE);
            }
        }

        // PICTURE, SELECTED and VIDEO show a grey placeholder first, then fetch a MediaStore micro
        // thumbnail by the item's id on a new thread, because getThumbnail blocks.
        if (mDataset.get(position).getType().equals("PICTURE")) {
            holder.image.setImageResource(R.color.ash_grey);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // The id is narrowed with intValue before it is passed to the MediaStore
                        // call.
                        final Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, mDataset.get(position).getId().intValue(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                // the tile may show another item by now
                                if (holder.getAdapterPosition() != position)
                                    return;
                                if (thumbnail != null)
                                    holder.image.setImageBitmap(thumbnail);
                                else
                                    holder.image.setImageResource(R.color.ash_grey);
                            }
                        });
                    } catch (final Exception e) {
                        // This runs on the worker thread: the view is set on the UI thread.
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                holder.image.setImageResource(R.color.ash_grey);
                            }
                        });
                    }
                }

            });
            thread.start();
        } else if (mDataset.get(position).getType().equals("SELECTED")) {
            holder.image.setImageResource(R.color.ash_grey);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        final Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, mDataset.get(position).getId().intValue(), MediaStore.Video.Thumbnails.MICRO_KIND, null);

                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                // the tile may show another item by now
                                if (holder.getAdapterPosition() != position)
                                    return;
                                if (thumbnail != null)
                                    holder.image.setImageBitmap(thumbnail);
                                else
                                    holder.image.setImageResource(R.color.ash_grey);
                            }
                        });
                    } catch (final Exception e) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                holder.image.setImageResource(R.color.ash_grey);
                            }
                        });
                    }
                }

            });
            thread.start();
        } else if (mDataset.get(position).getType().equals("VIDEO")) {
            holder.image.setImageResource(R.color.ash_grey);
            Thread thread = new Thread(new Runnable() {

                public void run() {
                    try {
                        final Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, mDataset.get(position).getId().intValue(), MediaStore.Video.Thumbnails.MICRO_KIND, null);

                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                // the tile may show another item by now
                                if (holder.getAdapterPosition() != position)
                                    return;
                                if (thumbnail != null)
                                    holder.image.setImageBitmap(thumbnail);
                                else
                                    holder.image.setImageResource(R.color.ash_grey);
                            }
                        });
                    } catch (final Exception e) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                holder.image.setImageResource(R.color.ash_grey);
                            }
                        });
                    }
                }

            });
            thread.start();
        } else if (mDataset.get(position).getType().equals("DRIVE")) {
            Log.d("DRIVESIZE", holder.image.getLayoutParams().width + " " + holder.image.getWidth());
            if (holder.image.getWidth() > 0) {
                Picasso.with(mContext).load(mDataset.get(position).getPath()).resize(holder.image.getWidth(), holder.image.getWidth()).centerCrop().into(holder.image);
            }

            // The holder keeps its one listener, which the next bind removes.
            holder.image.addOnLayoutChangeListener(holder.layoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    ((RelativeLayout) holder.image.getParent()).getLayoutParams().height = right;
                    Log.d("DRIVEPICASSO" + position, mDataset.get(position).getPath() + " " + holder.image.getWidth() + " l " + left + " r " + right);
                    Picasso.with(mContext).load(mDataset.get(position).getPath()).resize(holder.image.getWidth(), holder.image.getWidth()).centerCrop().into(holder.image);
                }
            });

        } else if (mDataset.get(position).getType().equals("DROPBOX")) {
            // Write out the contents of that file to disk in our local cache directory
            try {
                // The cache file is named by the Dropbox file id. The thumbnail's stream can be
                // read once, on the first bind: a later bind of the item uses the file.
                final File file = new File(mContext.getCacheDir(), mDataset.get(position).getDropboxId() + ".png");
                // An existing cache file leaves outfile null, so the copy is skipped and the
                // stream is not read on this bind.
                OutputStream outfile = file.exists() ? null : new FileOutputStream(file);
                if (outfile != null) try {
                    // Transfer bytes from inputStream to outputStream
                    byte[] buffer = new byte[4096];
                    int n;
                    // Copies in 4096-byte chunks until read returns -1; the final chunk is written
                    // with its actual length n.
                    while ((n = mDataset.get(position).getDropboxFilemetadata().getInputStream().read(buffer)) != -1) {
                        outfile.write(buffer, 0, n);
                    }
                    outfile.flush();
                } finally {
                    try {
                        outfile.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The image is loaded from the cache file only when a layout change happens; there
                // is no immediate load, unlike the DRIVE branch.
                holder.image.addOnLayoutChangeListener(holder.layoutListener = new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        Picasso.with(mContext).load(file).resize(holder.image.getWidth(), holder.image.getWidth()).centerCrop().into(holder.image);
                    }
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Runs on every DROPBOX bind, even when the copy was skipped, and closes the
                // item's stream on a separate thread rather than the UI thread.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            mDataset.get(position).getDropboxFilemetadata().getInputStream().close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                });
                thread.start();
            }
        } else if (mDataset.get(position).getType().equals("GOPRO")) {
            if (holder.image.getWidth() > 0) {
                Picasso.with(mContext).load(mDataset.get(position).getGoproThumbnailUrl()).resize(holder.image.getWidth(), holder.image.getWidth()).centerCrop().into(holder.image, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        holder.loadStartingThumb(position);
                    }
                });
            }

            holder.image.addOnLayoutChangeListener(holder.layoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    ((RelativeLayout)holder.image.getParent()).getLayoutParams().height = right;
                    // The listener repeats the same load with the same error fallback, so a tile
                    // laid out after binding still gets its thumbnail.
                    Picasso.with(mContext).load(mDataset.get(position).getGoproThumbnailUrl()).resize(holder.image.getWidth(), holder.image.getWidth()).centerCrop().into(holder.image, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            holder.loadStartingThumb(position);
                        }
                    });
                }
            });

        } else if (mDataset.get(position).getType().equals("RUSH_LIBRARY")) {
            if (holder.image.getWidth() > 0) {
                Picasso.with(mContext).load(mDataset.get(position).getLibThumbnail()).resize(holder.image.getWidth(), holder.image.getWidth()).centerCrop().into(holder.image);
            }

            holder.image.addOnLayoutChangeListener(holder.layoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    ((RelativeLayout)holder.image.getParent()).getLayoutParams().height = right;
                    Picasso.with(mContext).load(mDataset.get(position).getLibThumbnail()).resize(holder.image.getWidth(), holder.image.getWidth()).centerCrop().into(holder.image);
                }
            });

        } else {
            holder.text.setText(mDataset.get(position).getType());
            holder.text.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
        }

        // Only these six types get a click listener; SELECTED and header types are not in the
        // list.
        if (mDataset.get(position).getType().equals("PICTURE") || mDataset.get(position).getType().equals("VIDEO") || mDataset.get(position).getType().equals("DRIVE") || mDataset.get(position).getType().equals("DROPBOX") || mDataset.get(position).getType().equals("GOPRO") || mDataset.get(position).getType().equals("RUSH_LIBRARY")){
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The count is read when the tile is tapped, not when it is bound, so the
                    // limit reflects markers added since the bind.
                    int currentFootage = ((CreateExperienceActivity)mContext).currentFootage;

                    if (currentFootage < ((CreateExperienceActivity) mContext).MAX_FOOTAGE) {

                        AddMarkerFragment addMarkerDialog = AddMarkerFragment.newInstance(mDataset.get(position));
                        ((CreateExperienceActivity) mContext).setAddMarkerDialog(addMarkerDialog);

                        // "addMarker" defaults to true, so the first tap on a fresh install shows
                        // the tips. After that the flag is stored as false with a synchronous
                        // commit, and later taps show the dialog directly.
                        SharedPreferences sharedPref = mContext.getSharedPreferences("FIRST-LAUNCH", Context.MODE_PRIVATE);
                        if (sharedPref.getBoolean("addMarker", true)) {
                            ((CreateExperienceActivity) mContext).showAddMarkerTips(addMarkerDialog, mSupportFragmentManager);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean("addMarker", false);
                            editor.commit();
                        } else {
                            addMarkerDialog.show(mSupportFragmentManager, "Add");
                        }
                    } else {
                        // The limit message is filled with MAX_FOOTAGE as text.
                        Toast.makeText(mContext, mContext.getString(R.string.zalmetor_limit_rush, String.valueOf(((CreateExperienceActivity) mContext).MAX_FOOTAGE)), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @SneakyThrows
    private Bitmap retriveVideoFrameFromVideo(String videoPath) {
        Log.d("GOPROFRAMEPATH", videoPath);
        Bitmap bmp = null;
        MediaMetadataRetriever m = new MediaMetadataRetriever();

        Map<String, String> header = new HashMap<>();
        m.setDataSource(videoPath, header);

        bmp = m.getFrameAtTime(10);
        try {
            m.release();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        return bmp;

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public ArrayList<Footage> getmDataset() {
        return mDataset;
    }

    /**
     * Swaps the list without notifying observers, so the grid shows the new data only after a
     * later notify call.
     */
    public void setmDataset(ArrayList<Footage> mDataset) {
        this.mDataset = mDataset;
    }

    /**
     * An inner class, so each holder can reach the adapter's typeface, dataset and context.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView text;
        public LinearLayout momentAddedLayout;
        public ImageView selected;
        public ImageView cache;
        /**
         * Holds the one layout listener added by the latest bind, so the next bind can remove
         * exactly that listener.
         */
        public View.OnLayoutChangeListener layoutListener;

        public ViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.gridFootage);
            text = (TextView) v.findViewById(R.id.gridSection);
            momentAddedLayout = (LinearLayout) v.findViewById(R.id.moment_added_layout);
            selected = (ImageView) v.findViewById(R.id.moment_selected);
            text.setTypeface(latoRegular);
            cache = (ImageView) v.findViewById(R.id.grid_cache);
        }

        /**
         * Fallback for a GOPRO tile whose thumbnail failed to load, chosen by the filename prefix.
         * Any prefix other than the two checked leaves the tile unchanged.
         */
        public void loadStartingThumb(final int position) {

            Log.d("GOPROPB", mDataset.get(position).getGoproFilename() + position);

            if (mDataset.get(position).getGoproFilename().startsWith("GP")) {

                // Takes the first four characters of the filename and replaces every occurrence of
                // them in the thumbnail URL with "GOPR"; e.g. filename "GP010123.MP4" gives head
                // "GP01". The new URL is stored on the item, so later binds use it.
                String head = mDataset.get(position).getGoproFilename().substring(0, 4);

                Log.d("GOPROPB HEAD", head);
                Log.d("GOPROPB BODY", mDataset.get(position).getGoproThumbnailUrl().replace(head, "GOPR"));

                mDataset.get(position).setGoproThumbnailUrl(mDataset.get(position).getGoproThumbnailUrl().replace(head, "GOPR"));

                Picasso.with(mContext).load(mDataset.get(position).getGoproThumbnailUrl()).resize(image.getWidth(), image.getWidth()).centerCrop().into(image, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Moves this item just before the first later item with the same URL.
                        // Removing at position shifts that item down to x-1, so inserting at x-1
                        // places the moved item in front of it; e.g. position 2 and a match at 5
                        // put the moved item at 4.
                        for (int x = position + 1; x<mDataset.size(); x++){
                            if (mDataset.get(x).getGoproThumbnailUrl().equals(mDataset.get(position).getGoproThumbnailUrl())) {
                                mDataset.add(x-1, mDataset.remove(position));
                            }
                        }
                    }

                    @Override
                    public void onError() {
                        // If the rewritten URL also fails, the tile is left grey.
                        image.setImageResource(R.color.ash_grey);
                    }
                });

            } else if (mDataset.get(position).getGoproFilename().startsWith("G0")) {
                // Walks forward from the next index on a new thread, because Picasso's get()
                // blocks and cannot run on the UI thread.
                Thread thread = new Thread(new Runnable() {
                    public void run() {

                        Log.d("GOPROPB","2");

                        boolean looking = true;
                        int current = position;

                        // Use the thumbnail of the next footage that has one
                        while (looking){
                            try {
                                Log.d("GOPROPB","looking"+current);

                                current += 1;

                                // A load that throws IOException does not end the loop; the next
                                // pass moves on to the following index.
                                final Bitmap thumbnail = Picasso.with(mContext).load(mDataset.get(current).getGoproThumbnailUrl()).resize(image.getWidth(), image.getWidth()).centerCrop().get();

                                if (thumbnail != null){

                                    // The first later item that yields a bitmap lends its URL to
                                    // this item, and the bitmap is then set on the UI thread.
                                    mDataset.get(position).setGoproThumbnailUrl(mDataset.get(current).goproThumbnailUrl);
                                    ((CreateExperienceActivity)mContext).runOnUiThread(new Runnable() {
                                        public void run() {
                                            image.setImageBitmap(thumbnail);
                                        }
                                    });

                                    looking = false;
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                });
                thread.start();
            }
        }
    }

}
