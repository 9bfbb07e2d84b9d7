/*
 * Callbacks for moving an item between positions and dismissing one.
 */
package com.calrelor.audvelapp.customs;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

}
