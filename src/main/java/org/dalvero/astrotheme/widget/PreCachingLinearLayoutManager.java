/*
 * A linear layout manager that lays out extra pixels beyond the visible area and logs, rather than
 * throws, errors during vertical scrolling.
 */
package org.dalvero.astrotheme.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.test.flashtest.util.ErrorLogger;

public class PreCachingLinearLayoutManager extends LinearLayoutManager {
    private RecyclerView.Recycler recycler;
    private Context context;
    /**
     * Only the two-argument constructor sets this. A value of 0 or less means the 600-pixel
     * default is used.
     */
    private int extraLayoutSpace = -1;

    public PreCachingLinearLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    public PreCachingLinearLayoutManager(Context context, int extraLayoutSpace) {
        super(context);
        this.context = context;
        this.extraLayoutSpace = extraLayoutSpace;
    }

    public PreCachingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.context = context;
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        if (extraLayoutSpace > 0) {
            return extraLayoutSpace;
        }
        return 600;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        // Stored after each layout pass, replacing the earlier Recycler.
        this.recycler = recycler;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int ret = 0;
        try {
            // On failure the scroll counts as consuming 0 pixels.
            ret = super.scrollVerticallyBy(dy, recycler, state);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        return ret;
    }
}
