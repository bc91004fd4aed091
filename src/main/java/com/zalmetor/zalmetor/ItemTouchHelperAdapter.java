/*
 * Callbacks for moving a list item to another position or dismissing one.
 */
package com.zalmetor.zalmetor;

public interface ItemTouchHelperAdapter {
    void onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
}
