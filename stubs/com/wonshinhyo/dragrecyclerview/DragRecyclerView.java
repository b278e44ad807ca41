/*
 * Stand-in for the DragRecyclerView library (com.wonshinhyo.dragrecyclerview), which no registry
 * serves: written from the toolbox's calls. A RecyclerView whose DragAdapter's items the user
 * reorders by dragging: by a long press when dragging is on, or by touching an item's drag view
 * while the adapter is in edit mode.
 */
package com.wonshinhyo.dragrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;

public class DragRecyclerView extends RecyclerView {

    private final ItemTouchHelper touchHelper = new ItemTouchHelper(new DragCallback());

    public DragRecyclerView(Context context) {
        this(context, null);
    }

    public DragRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchHelper.attachToRecyclerView(this);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof DragAdapter) {
            ((DragAdapter) adapter).recyclerView = this;
        }
    }

    void startDrag(ViewHolder holder) {
        touchHelper.startDrag(holder);
    }

    private DragAdapter dragAdapter() {
        Adapter adapter = getAdapter();
        return adapter instanceof DragAdapter ? (DragAdapter) adapter : null;
    }

    private class DragCallback extends ItemTouchHelper.Callback {
        private int fromPosition = -1;
        private int toPosition = -1;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
            DragAdapter adapter = dragAdapter();
            if (adapter == null || !(adapter.isEditMode() || adapter.isDragEnabled())) {
                return 0;
            }
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            DragAdapter adapter = dragAdapter();
            return adapter != null && adapter.isDragEnabled();
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void onSelectedChanged(ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                fromPosition = viewHolder.getAdapterPosition();
                toPosition = fromPosition;
                DragAdapter adapter = dragAdapter();
                if (adapter != null && adapter.dragListener != null) {
                    adapter.dragListener.onDragStart(fromPosition);
                }
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder source, ViewHolder target) {
            DragAdapter adapter = dragAdapter();
            if (adapter == null) {
                return false;
            }
            int from = source.getAdapterPosition();
            int to = target.getAdapterPosition();
            adapter.moveItem(from, to);
            toPosition = to;
            if (adapter.dragListener != null) {
                adapter.dragListener.onMove(from, to);
            }
            return true;
        }

        @Override
        public void onSwiped(ViewHolder viewHolder, int direction) {
        }

        @Override
        public void clearView(RecyclerView recyclerView, ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            DragAdapter adapter = dragAdapter();
            if (fromPosition >= 0 && adapter != null && adapter.dragListener != null) {
                adapter.dragListener.onDrop(fromPosition, toPosition);
            }
            fromPosition = -1;
            toPosition = -1;
        }
    }
}
