/*
 * Stand-in for the DragRecyclerView library (com.wonshinhyo.dragrecyclerview), which no registry
 * serves: written from the toolbox's calls. The view holder of a DragAdapter's item.
 */
package com.wonshinhyo.dragrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class DragHolder extends RecyclerView.ViewHolder {

    public DragHolder(View itemView) {
        super(itemView);
    }

    /**
     * @return the view that starts a drag when touched in edit mode
     */
    public abstract View getDragView();
}
