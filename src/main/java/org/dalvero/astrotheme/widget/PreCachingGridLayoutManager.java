/*
 * A grid layout manager that derives its span count from the RecyclerView's size and a fixed
 * column width. It also lays out extra space beyond the screen, so items are ready before they
 * scroll in. The constructor starts with one span and registers a global-layout listener that
 * recomputes the count on every layout pass. Scroll errors are logged instead of thrown.
 */
package org.dalvero.astrotheme.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import org.test.flashtest.util.ErrorLogger;

public class PreCachingGridLayoutManager extends GridLayoutManager {
    private RecyclerView recyclerView;
    private Context context;

    private int columnWidth;
    private int extraLayoutSpace = -1;

    public PreCachingGridLayoutManager(Context context, RecyclerView recyclerView, int columnWidth) {
        super(context, 1);
        this.context = context;
        this.recyclerView = recyclerView;
        this.columnWidth = columnWidth;

        this.recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (PreCachingGridLayoutManager.this.recyclerView.getViewTreeObserver().isAlive()) {
                    int width = getWidth();
                    int height = getHeight();

                    // The pass is skipped until the view has a size and a positive column width is
                    // set.
                    if (PreCachingGridLayoutManager.this.columnWidth > 0 && width > 0 && height > 0) {
                        int totalSpace;
                        if (getOrientation() == GridLayoutManager.VERTICAL) {
                            totalSpace = width - getPaddingRight() - getPaddingLeft();
                        } else {
                            totalSpace = height - getPaddingTop() - getPaddingBottom();
                        }
                        // At least one span is kept. For example, width 1080 with 20 px padding on
                        // each side gives 1040 / 250 = 4 spans for a 250 px column.
                        final int spanCount = Math.max(1, totalSpace / PreCachingGridLayoutManager.this.columnWidth);
                        // a count it already has asks no new layout
                        if (spanCount != getSpanCount()) {
                            setSpanCount(spanCount);
                            requestLayout();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // Nothing in this class changes extraLayoutSpace from -1, so the result is 600 pixels.
        if (this.extraLayoutSpace > 0) {
            return this.extraLayoutSpace;
        }

        return 600;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int ret = 0;
        try {
            // An exception from the parent scroll is logged and 0 is returned, meaning no distance
            // was consumed.
            ret = super.scrollVerticallyBy(dy, recycler, state);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return ret;
    }
}
