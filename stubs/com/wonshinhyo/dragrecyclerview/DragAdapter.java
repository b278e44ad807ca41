/*
 * Stand-in for the DragRecyclerView library (com.wonshinhyo.dragrecyclerview), which no registry
 * serves: written from the toolbox's calls. The adapter of a DragRecyclerView: it holds the
 * items, moves one when it is dragged to another place and tells the OnDragListener.
 */
package com.wonshinhyo.dragrecyclerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class DragAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context context;
    private final List items;
    private boolean editMode;
    private boolean dragEnabled;
    OnDragListener dragListener;
    DragRecyclerView recyclerView;

    public DragAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    /**
     * @return the item at the position, or null outside the list
     */
    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * In edit mode an item is dragged by touching its drag view.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * With dragging on, an item is dragged after a long press.
     */
    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragListener(OnDragListener listener) {
        this.dragListener = listener;
    }

    @SuppressWarnings("unchecked")
    void moveItem(int from, int to) {
        if (from < 0 || to < 0 || from >= items.size() || to >= items.size()) {
            return;
        }
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof DragHolder)) {
            return;
        }
        View dragView = ((DragHolder) holder).getDragView();
        if (dragView == null) {
            return;
        }
        if (editMode) {
            dragView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && recyclerView != null) {
                        recyclerView.startDrag(holder);
                    }
                    return false;
                }
            });
        } else {
            dragView.setOnTouchListener(null);
        }
    }
}
