/*
 * Lays out RecyclerView items in a line while reporting a measured size that wraps the items.
 * onMeasure calls measureItemAt for each adapter position in turn; measureItemAt fetches a view
 * from the recycler, measures it, writes its size with margins into the shared measuredSize array
 * and recycles the view. onMeasure adds sizes along the orientation, takes the first item's size
 * across it, and hands over to LinearLayoutManager's own measuring on an index error or when the
 * total does not fit.
 */
package org.test.flashtest.startpage;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.test.flashtest.util.ErrorLogger;

/**
 * LinearLayoutManager that sizes the RecyclerView to wrap its items by measuring every item.
 * Vertical scrolling is disabled.
 */
public class WrappableLinearLayoutManager extends LinearLayoutManager {

    /**
     * Scratch pair of width and height, overwritten by each measureItemAt call and read right
     * after it, so a value never outlives one loop step.
     */
    private int[] measuredSize = new int[2];

    public WrappableLinearLayoutManager(Context context, int orientation) {
        // The false argument fixes reverseLayout off, so items are laid out from the start edge.
        super(context, orientation, false);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
                          int widthSpec, int heightSpec) {

        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);

        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = 0;
        int height = 0;

        try {
            for (int i = 0; i < getItemCount(); i++) {

                measureItemAt(recycler, i
                        , View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED)
                        , View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED)
                        , measuredSize);
                final int w = measuredSize[0];
                final int h = measuredSize[1];

                // Sum sizes along the orientation, take the first item's size across it
                if (getOrientation() == HORIZONTAL) {
                    width += w;
                    height = (i == 0) ? measuredSize[1] : height;
                } else {
                    // Example, vertical with three items each 100 wide and 40 tall: width stays
                    // 100 from item 0 and height sums to 120.
                    width = (i == 0) ? measuredSize[0] : width ;
                    height += h;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            ErrorLogger.logError(e);
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        // Use the wrapped size only if the items fit in the available space
        if (height < heightSize && width < widthSize) {
            switch (widthMode) {
                // No break here: EXACTLY replaces the wrapped width with the full spec size and
                // falls through into the empty cases, while AT_MOST and UNSPECIFIED keep the
                // wrapped value. Continuing the example with width EXACTLY 300 and height AT_MOST
                // 500, the result is 300 by 120.
                case View.MeasureSpec.EXACTLY:
                    width = widthSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }

            switch (heightMode) {
                case View.MeasureSpec.EXACTLY:
                    height = heightSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }

            setMeasuredDimension(width, height);
        } else {
            // Reached when either total is at or above its limit, since the test above is strict;
            // for example height 120 against heightSize 120 lands here.
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        }
    }

    // Measures the item at the given position and stores its width and height including margins in size
    private void measureItemAt(RecyclerView.Recycler recycler, int index, int widthSpec, int heightSpec, int[] size) {
        final View v = recycler.getViewForPosition(index);
        // The superclass measures the view first; the sizes stored below come from the second
        // measure call made with specs built from widthSpec and heightSpec.
        super.measureChildWithMargins(v, 0, 0);

        if (v != null) {
            final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
            v.measure( ViewGroup.getChildMeasureSpec(widthSpec
                            , getPaddingLeft() + getPaddingRight() + getDecoratedLeft(v) + getDecoratedRight(v)
                            , lp.width)
                    , ViewGroup.getChildMeasureSpec(heightSpec
                            , getPaddingTop() + getPaddingBottom() + getPaddingBottom() + getDecoratedBottom(v)
                            , lp.height));

            // Margins are added on top of the decorated size, so summed items include the space
            // between them.
            size[0] = getDecoratedMeasuredWidth(v) + lp.leftMargin + lp.rightMargin;
            size[1] = getDecoratedMeasuredHeight(v) + lp.bottomMargin + lp.topMargin;

            // Sends the view fetched for measuring back to the recycler once its size is recorded.
            recycler.recycleView(v);
        }
    }

}
