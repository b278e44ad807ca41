/*
 * Stand-in for the DragRecyclerView library (com.wonshinhyo.dragrecyclerview), which no registry
 * serves: written from the toolbox's calls. Hears of an item's drag.
 */
package com.wonshinhyo.dragrecyclerview;

public interface OnDragListener {

    /**
     * An item at the position was picked up.
     */
    void onDragStart(int position);

    /**
     * The dragged item moved from one position to another.
     */
    void onMove(int fromPosition, int toPosition);

    /**
     * The dragged item was let go: it moved from the first position to the second.
     */
    void onDrop(int fromPosition, int toPosition);
}
