/*
 * Shows a list of footage cards in a RecyclerView and edits that list in place for drag, swipe and
 * toolbar actions. Each Footage is one of three kinds by id: -1 is an empty numbered slot, -2 is
 * the "+" slot that returns to selection, and any other id is real media whose thumbnail source
 * depends on its type. onBindViewHolder writes the holder, check icon and label views back into
 * each Footage, and delete, unSelectAll and the worker threads later reach the views through those
 * references. Selection lives in each Footage's toEdit flag; tapping a card sets it, and setAudio,
 * setClimax, delete and getSelected read it.
 */
package com.zalmetor.zalmetor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class FootageAdapter extends RecyclerView.Adapter<FootageAdapter.ViewHolder> implements ItemTouchHelperAdapter {
    /**
     * The caller's list is kept as is, so every edit here changes that list, and the notify calls
     * keep the RecyclerView in step with it.
     */
    private ArrayList<Footage> mDatas;
    /**
     * Must be a CreateExperienceActivity, since the click handler casts it to call
     * returnToselectionFragment and showEdit, and the bind worker threads cast it to Activity to
     * post to the UI thread.
     */
    private final Context mContext;
    private MixpanelAPI mixpanel;

    public FootageAdapter(ArrayList<Footage> datas, Context context) {
        mDatas = datas;
        mContext = context;
        // The token comes from resources; the instance tracks the edit events sent by onItemMove
        // and by a tap on the "+" slot.
        mixpanel = MixpanelAPI.getInstance(context,context.getString(R.string.mix_panel_token));

    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.footage_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the card from the list and notifies, nothing more: unlike delete, it does not
        // stop the card's processing thread or append a replacement.
        mDatas.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // A move is refused when either end is an empty slot (-1) or the "+" slot (-2), so
        // dragging never picks up or lands on those slots.
        if (mDatas.get(fromPosition).getId() != -1 && mDatas.get(toPosition).getId() != -1 && mDatas.get(fromPosition).getId() != -2 && mDatas.get(toPosition).getId() != -2) {
            // Swapping neighbour by neighbour shifts the cards in between by one instead of
            // exchanging just the two ends: moving 1 to 3 in [A,B,C,D] gives [A,C,B,D] and then
            // [A,C,D,B].
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mDatas, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mDatas, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }
        // The order-change event is tracked on every call, including a refused move.
        JSONObject props = new JSONObject();
        try {
            props.put("changed_attribute", "order");
            mixpanel.track("action_edit_preview_change", props);
        }catch (JSONException ee){
            ee.printStackTrace();
        }
    }

    /**
     * Flips the audio flag of each selected card and rebinds that card so its audio icon and edit
     * text follow the new flag.
     */
    public void setAudio() {
        for (int i = 0; i < mDatas.size(); i++) {
            if (mDatas.get(i).isToEdit()) {
                mDatas.get(i).setAudiOn(!mDatas.get(i).isAudiOn());
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Same flip for the climax flag, with a rebind of each selected card.
     */
    public void setClimax() {
        for (int i = 0; i < mDatas.size(); i++) {
            if (mDatas.get(i).isToEdit()) {
                mDatas.get(i).setClimax(!mDatas.get(i).isClimax());
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Removes every selected card and appends one replacement per removed card, so the list keeps
     * its length, and returns the removed cards' colors in removal order. Walking from the end
     * keeps the indices not yet visited valid while items are removed. Each selected card must
     * already have been bound, since its holder's image view is cleared before the holder link is
     * dropped.
     */
    public ArrayList<Integer> delete(boolean isInPreviews) {
        ArrayList<Integer> removed = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        for (int i = mDatas.size() - 1; i > -1; i--) {
            Log.d("delete for", String.valueOf(mDatas.get(i).isToEdit()));
            if (mDatas.get(i).isToEdit()) {
                Log.d("delete", String.valueOf(i));
                // Before removal the card's processing thread is stopped, its marker deleted and
                // its id set to -1, the id of an empty slot, and its grid view is hidden.
                mDatas.get(i).killProcessingThread();
                colors.add(mDatas.get(i).getColor());
                // removed and colors get the same values: colors feeds the replacements and
                // removed is returned.
                removed.add(mDatas.get(i).getColor());
                mDatas.get(i).getHolder().surfaceView.setBackground(null);
                mDatas.get(i).getHolder().surfaceView.setImageBitmap(null);
                mDatas.get(i).setHolder(null);
                mDatas.get(i).deleteMarker();
                mDatas.get(i).setId(-1);
                if (mDatas.get(i).getGridDrawable() != null) {
                    mDatas.get(i).getGridDrawable().setVisibility(View.GONE);
                }
                mDatas.remove(i);
            }
        }
        // Checks whether a "+" slot is still in the list, so that a second one is not added.
        boolean thereIsAlreadyAnAddElement = false;
        for (int i = 0; i < mDatas.size(); i++) {
            if (mDatas.get(i).getId() == -2) {
                thereIsAlreadyAnAddElement = true;
            }
        }
        for (int i = 0; i < removed.size(); i++) {
            Log.d("TRASH", String.valueOf(i) + isInPreviews);
            // In previews, the first replacement becomes the "+" slot when none is left; the
            // others are built with just the removed color. Example: cards 1 and 3 selected in a
            // list of five with no "+" slot: index 3 and then index 1 are removed, removed holds
            // [color3, color1], and the list ends with Footage(color3, -2) and then
            // Footage(color1).
            if (isInPreviews && i == 0 && !thereIsAlreadyAnAddElement) {
                Log.d("TRASH", String.valueOf(i));
                mDatas.add(new Footage(colors.get(i), -2));
            } else {
                mDatas.add(new Footage(colors.get(i)));
            }
        }
        // A notify for the whole list, since removals and appends happened at several positions.
        notifyDataSetChanged();
        return removed;
    }


    /**
     * Index of the first selected card, or -1 when none is selected.
     */
    public int getSelected() {
        for (int i = 0; i < mDatas.size(); i++) {
            if (mDatas.get(i).isToEdit()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears every selection flag and hides the check icons through the views stored on each
     * Footage, without notifying the adapter; a card whose icon was never stored keeps its view
     * until it is rebound.
     */
    public void unSelectAll() {
        Log.d("Unselectall", "1");
        for (Footage f : mDatas) {
            f.setToEdit(false);
            if (f.getToEditIcon() != null) {
                f.getToEditIcon().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebinds every card, which starts the frame loading again for VIDEO and DRIVE cards.
     */
    public void onResume() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Log.d("NOTIFY_PATH", position + "iN" + mDatas.get(position).getId() +  mDatas.get(position).isToEdit() );
        // A recycled holder keeps the previous card's views, so the overlays are hidden first and
        // each branch shows only what its kind needs.
        holder.surfaceView.setBackground(null);
        holder.degrade.setVisibility(View.GONE);

        holder.progressCache.setVisibility(View.GONE);
        holder.cache.setVisibility(View.GONE);
        holder.isAudioOn.setVisibility(View.GONE);
        holder.isClimax.setVisibility(View.GONE);
        holder.editText.setVisibility(View.GONE);
        // Empty slot: one at index 0 or right after media is shown as a grey numbered card; one
        // after the "+" slot or after another empty slot has its root hidden. Example: [media, -1,
        // -1] shows the slot labelled 2 and hides the one labelled 3.
        if (mDatas.get(position).getId() == -1) {
            if (position == 0) {
                holder.surfaceView.setBackground(null);
                holder.surfaceView.setImageBitmap(null);
                holder.surfaceView.setBackgroundColor(ContextCompat.getColor(mContext,R.color.gainsboro));
                holder.textView.setTextColor(ContextCompat.getColor(mContext,R.color.gainsboro));
                holder.view.setBackgroundColor(ContextCompat.getColor(mContext,R.color.gainsboro));
                holder.root.setVisibility(View.VISIBLE);
            } else {
                if (mDatas.get(position - 1).getId() == -2) {
                    holder.surfaceView.setBackground(null);
                    holder.surfaceView.setImageBitmap(null);
                    holder.view.setBackgroundColor(ContextCompat.getColor(mContext,R.color.gainsboro));
                    holder.textView.setTextColor(ContextCompat.getColor(mContext,R.color.gainsboro));
                    holder.root.setVisibility(View.GONE);
                } else if (mDatas.get(position - 1).getId() != -1) {
                    holder.surfaceView.setImageBitmap(null);
                    holder.surfaceView.setBackgroundColor(ContextCompat.getColor(mContext,R.color.gainsboro));
                    holder.textView.setTextColor(ContextCompat.getColor(mContext,R.color.gainsboro));
                    holder.view.setBackgroundColor(ContextCompat.getColor(mContext,R.color.gainsboro));
                    holder.root.setVisibility(View.VISIBLE);
                } else {
                    // On API 21 and up the rectangle is tinted grey; below that it keeps its own
                    // color.
                    Drawable d1 = ContextCompat.getDrawable(mContext, R.drawable.rectangle);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            d1.setTint(ContextCompat.getColor(mContext,R.color.gainsboro));
                    }
                    holder.surfaceView.setBackground(d1);
                    holder.view.setBackgroundColor(ContextCompat.getColor(mContext,R.color.gainsboro));
                    holder.textView.setTextColor(ContextCompat.getColor(mContext,R.color.gainsboro));

                    holder.root.setVisibility(View.GONE);
                }
            }
            holder.view.setVisibility(View.VISIBLE);
            holder.textView.setVisibility(View.VISIBLE);
            // The label is one-based: position 0 shows "1".
            holder.textView.setText(String.valueOf(position + 1));
        } else if (mDatas.get(position).getId() == -2) {
            holder.surfaceView.setBackground(null);
            holder.surfaceView.setImageBitmap(null);
            holder.surfaceView.setBackground(ContextCompat.getDrawable(mContext,R.drawable.rectangle_yellow));
            holder.view.setVisibility(View.GONE);
            holder.textView.setTextColor(ContextCompat.getColor(mContext, R.color.selective_yellow));
            holder.textView.setText("+");
            holder.textView.setVisibility(View.VISIBLE);
            holder.root.setVisibility(View.GONE);
        } else {
            holder.editText.setVisibility(View.VISIBLE);
            holder.degrade.setVisibility(View.VISIBLE);
            holder.root.setVisibility(View.VISIBLE);
            // Cards without a rush id show the cache overlay; the DRIVE, DROPBOX and RUSH_LIBRARY
            // branches hide it again.
            if (mDatas.get(position).getRushId() == null) {
                holder.cache.setVisibility(View.VISIBLE);
            }
            // The worker threads below keep the card bound now, not its index, which a delete or
            // a move changes meanwhile.
            final Footage footage = mDatas.get(position);
            if (mDatas.get(position).getType().equals("PICTURE")) {


                // A recycled holder may still hold a video frame, which would cover the thumbnail.
                holder.surfaceView.setImageBitmap(null);
                // The Footage id serves as the MediaStore image id, and its micro thumbnail
                // becomes the background.
                holder.surfaceView.setBackground(new BitmapDrawable(mContext.getResources(), MediaStore.Images.Thumbnails.getThumbnail(
                        mContext.getContentResolver(), mDatas.get(position).getId(),
                        MediaStore.Images.Thumbnails.MICRO_KIND, null)));

                holder.view.setBackgroundColor(ContextCompat.getColor(mContext, mDatas.get(position).getColor()));
                // Hands the audio and climax icon views to the Footage, as every media branch
                // does.
                mDatas.get(position).setAudioIcon(holder.isAudioOn);
                mDatas.get(position).setClimaxIcon(holder.isClimax);

            } else if (mDatas.get(position).getType().equals("VIDEO")) {
                holder.surfaceView.setBackground(null);
                holder.surfaceView.setBackgroundColor(ContextCompat.getColor(mContext,R.color.gainsboro));
                // The frame is decoded on a worker thread. It is drawn only if this holder still
                // shows the card once it is ready, as a recycled holder shows another card.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MediaMetadataRetriever m = new MediaMetadataRetriever();
                        m.setDataSource(footage.getPath());
                        if (footage.getSelectedMomentImage() == null) {
                            // getFrameAtTime takes microseconds, so getDuration() is multiplied by
                            // 1000: a value of 3000 asks for 3,000,000 µs, or 3 s, and
                            // OPTION_CLOSEST_SYNC returns the key frame nearest that time.
                            final Bitmap bmp = m.getFrameAtTime(footage.getDuration() * 1000,
                                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                            if (footage.getType() != null) {
                                // The decoded frame is cached on the Footage, so a later bind
                                // takes the else branch and draws it without decoding again.
                                footage.setSelectedMomentImage(bmp, (Activity) mContext);
                                try {
                                    m.release();
                                } catch (java.io.IOException e) {
                                    e.printStackTrace();
                                }
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (footage.getHolder() == holder) {
                                            holder.surfaceView.setImageBitmap(bmp);
                                        }
                                    }
                                });
                            }

                        }else{
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (footage.getHolder() == holder) {
                                        holder.surfaceView.setImageBitmap(footage.getSelectedMomentImage());
                                    }
                                }
                            });
                        }
                    }
                }).start();

                mDatas.get(position).setAudioIcon(holder.isAudioOn);
                mDatas.get(position).setClimaxIcon(holder.isClimax);

                ScaleAnimation animation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f,
                        holder.root.getWidth() / 2, holder.root.getHeight() / 2);
                animation.setDuration(500);

                holder.view.setBackgroundColor(ContextCompat.getColor(mContext, mDatas.get(position).getColor()));
            } else if (mDatas.get(position).getType().equals("DRIVE")) {
                mDatas.get(position).setAudioIcon(holder.isAudioOn);
                mDatas.get(position).setClimaxIcon(holder.isClimax);
                holder.surfaceView.setBackgroundColor(ContextCompat.getColor(mContext,R.color.gainsboro));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Wait until the remote retriever is ready
                        while (footage.getMediaMetadataRetriever() == null) {
                            try {
                                // Polls every 500 ms with no time limit; an interrupt is only
                                // printed and polling goes on.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Same microsecond time as for VIDEO, but OPTION_CLOSEST returns the frame
                        // nearest that time, not only a key frame, at a higher decoding cost.
                        final Bitmap bmp = footage.getMediaMetadataRetriever().getFrameAtTime(footage.getDuration() * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                        footage.setSelectedMomentImage(bmp, (Activity) mContext);
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (footage.getHolder() == holder) {
                                    holder.surfaceView.setImageBitmap(bmp);
                                }
                            }
                        });
                    }
                }).start();
                holder.cache.setVisibility(View.GONE);
                holder.view.setBackgroundColor(ContextCompat.getColor(mContext, mDatas.get(position).getColor()));
            } else if (mDatas.get(position).getType().equals("DROPBOX")) {
                mDatas.get(position).setAudioIcon(holder.isAudioOn);
                mDatas.get(position).setClimaxIcon(holder.isClimax);
                // DROPBOX, GOPRO and RUSH_LIBRARY cards draw their cached frame at once on the UI
                // thread; a null frame leaves the image view empty.
                holder.surfaceView.setImageBitmap(mDatas.get(position).getSelectedMomentImage());
                holder.cache.setVisibility(View.GONE);
                holder.view.setBackgroundColor(ContextCompat.getColor(mContext, mDatas.get(position).getColor()));
            } else if (mDatas.get(position).getType().equals("GOPRO")) {
                holder.surfaceView.setImageBitmap(mDatas.get(position).getSelectedMomentImage());
                mDatas.get(position).setAudioIcon(holder.isAudioOn);
                mDatas.get(position).setClimaxIcon(holder.isClimax);
                holder.view.setBackgroundColor(ContextCompat.getColor(mContext, mDatas.get(position).getColor()));
            } else if (mDatas.get(position).getType().equals("RUSH_LIBRARY")) {
                mDatas.get(position).setAudioIcon(holder.isAudioOn);
                mDatas.get(position).setClimaxIcon(holder.isClimax);
                holder.surfaceView.setImageBitmap(mDatas.get(position).getSelectedMomentImage());
                holder.cache.setVisibility(View.GONE);
                holder.view.setBackgroundColor(ContextCompat.getColor(mContext, mDatas.get(position).getColor()));
            }

            // For media the number label is hidden and the color bar shown, but the label view is
            // still handed to the Footage.
            holder.textView.setVisibility(View.GONE);
            holder.view.setVisibility(View.VISIBLE);

            mDatas.get(position).setLabel(holder.textView);
            // Audio off shows the audio icon and hides the edit text; a climax card also hides the
            // edit text, so the edit text stays only on cards with audio on and no climax.
            if(mDatas.get(position).isAudiOn()){
                holder.isAudioOn.setVisibility(View.GONE);
            }else{
                holder.editText.setVisibility(View.GONE);
                holder.isAudioOn.setVisibility(View.VISIBLE);
            }
            if(mDatas.get(position).isClimax()){
                holder.isClimax.setVisibility(View.VISIBLE);
                holder.editText.setVisibility(View.GONE);
            }else{
                holder.isClimax.setVisibility(View.GONE);
            }
        }
        // Runs for all three kinds: the check icon follows the toEdit flag.
        mDatas.get(position).setToEditIcon(holder.isCheck);
        if (!mDatas.get(position).isToEdit()) {
            holder.isCheck.setVisibility(View.GONE);
        } else {
            holder.isCheck.setVisibility(View.VISIBLE);
        }
        // Set last, once the bind is complete; the worker threads compare this link before
        // drawing, and delete clears it.
        mDatas.get(position).setHolder(holder);
    }

    public void computeHolderSize(FootageAdapter.ViewHolder holder) {
        int totalWidth = mContext.getResources().getDisplayMetrics().widthPixels;

        int totalMargin = (int) (8 * mContext.getResources().getDisplayMetrics().density + 0.5) * 5 +
                (int) (16 * mContext.getResources().getDisplayMetrics().density + 0.5) * 2;

        int w = (totalWidth - totalMargin) / 5;
    }

    @Override
    public int getItemCount() {
        // The count includes empty slots and the "+" slot.
        return mDatas.size();
    }


    /**
     * Holds one card's child views; the adapter reads the fields directly, and delete reaches them
     * through the holder stored on each Footage.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View root;
        public ImageView surfaceView;
        public ImageView degrade;
        private TextView textView;
        private View view;
        private View isCheck;
        private ImageView isAudioOn;
        private ImageView isClimax;
        public View progressCache;
        public View cache;
        public TextView editText;

        /**
         * The click listener is set once per holder and reads the current adapter position on each
         * tap, so it follows recycling and moves.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            surfaceView = (ImageView) itemView.findViewById(R.id.footage_surfaceview);
            degrade = (ImageView) itemView.findViewById(R.id.degrade_bas);

            textView = (TextView) itemView.findViewById(R.id.footage_text);
            view = itemView.findViewById(R.id.footage_bar);
            isCheck = itemView.findViewById(R.id.is_check);
            isAudioOn = (ImageView) itemView.findViewById(R.id.is_audio_on);
            isClimax = (ImageView) itemView.findViewById(R.id.is_climax);
            progressCache = itemView.findViewById(R.id.footage_progress_cache);

            cache = itemView.findViewById(R.id.footage_cache);
            editText = (TextView) itemView.findViewById(R.id.edit_text);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the add slot goes back to selection; tapping a placeholder, or a card
                    // being removed or changed (it has no position), does nothing; tapping media
                    // toggles its selection.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (mDatas.get(getAdapterPosition()).getId() == -2) {
                        JSONObject props = new JSONObject();
                        try {
                            props.put("changed_attribute", "video_added");
                            mixpanel.track("action_edit_preview_change", props);
                        }catch (JSONException ee){
                            ee.printStackTrace();
                        }
                        ((CreateExperienceActivity) mContext).returnToselectionFragment();
                    } else if (mDatas.get(getAdapterPosition()).getId() != -1) {
                        boolean switchToolbar = false;
                        // After the flag is toggled, the check icon and edit text of this holder
                        // are stored on the Footage again, since the holder may now show a
                        // different card than when it was first bound.
                        mDatas.get(getAdapterPosition()).setToEdit(!mDatas.get(getAdapterPosition()).isToEdit());
                        mDatas.get(getAdapterPosition()).setToEditIcon(isCheck);
                        mDatas.get(getAdapterPosition()).setEditText(editText);
                        // selectedCount counts the selected cards but is never read; only
                        // switchToolbar, which is true when any card is selected, reaches showEdit.
                        int selectedCount = 0;
                        for (int i = 0; i < mDatas.size(); i++) {
                            if (mDatas.get(i).isToEdit()) {
                                switchToolbar = true;
                                selectedCount++;
                            }
                        }
                        ((CreateExperienceActivity) mContext).showEdit(switchToolbar);
                        // The check icon is updated directly, without a notify, to match the new
                        // flag.
                        if (mDatas.get(getAdapterPosition()).isToEdit()) {
                            isCheck.setVisibility(View.VISIBLE);
                        } else {
                            isCheck.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }


    }
}
