package com.zalmetor.zalmetor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Long-press drag reorders the timeline cards through the adapter. Swiping is off: a card leaves
 * the timeline only through the trash action, which keeps the slot count.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;
    private final Context mContext;
    /**
     * Records whether the current drag moved anything, so a press-and-release with no move does
     * not rebuild the previews.
     */
    private boolean moved;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter, Context context) {
        mAdapter = adapter;
        mContext = context;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // All four directions, so cards can move across columns as well as rows.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // onMove fires for each slot crossed, so one drag can make several moves before clearView.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        moved = true;
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // clearView runs once, when the drag ends.
        super.clearView(recyclerView, viewHolder);
        // The previews follow the timeline order, so a new order asks for new previews.
        if (moved && mContext instanceof CreateExperienceActivity) {
            // Only when hosted by CreateExperienceActivity with a "preview" fragment present.
            CreatePreviewFragment preview = (CreatePreviewFragment) ((CreateExperienceActivity) mContext).getSupportFragmentManager().findFragmentByTag("preview");
            if (preview != null) {
                preview.repost();
            }
        }
        // Reset so the next drag starts clean.
        moved = false;
    }
}
