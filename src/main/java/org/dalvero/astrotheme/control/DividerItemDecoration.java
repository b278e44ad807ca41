/*
 * Paints a divider drawable between the items of a RecyclerView laid out by a LinearLayoutManager.
 * getItemOffsets reserves the divider's intrinsic height (vertical lists) or width (horizontal
 * lists) before every item except adapter position 0. onDrawOver then paints the divider on top of
 * the children at those spots. Both steps read the orientation through getOrientation2, which
 * throws for any other layout manager, and a null divider turns both steps off.
 */
package org.dalvero.astrotheme.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;

    public DividerItemDecoration(Context context, AttributeSet attrs) {
        // Takes the divider from the theme's android:listDivider attribute; it is null if the
        // theme does not define one.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    public DividerItemDecoration(Drawable divider) {
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (divider == null) {
            return;
        }
        // Adapter position 0 gets no gap, and so does a view with no adapter position, which
        // reports a negative value.
        if (parent.getChildPosition(view) < 1) {
            return;
        }

        if (getOrientation2(parent) == OrientationHelper.VERTICAL) {
            // Example: a 2-pixel-high divider pushes every item after the first down by 2 pixels.
            outRect.top = divider.getIntrinsicHeight();
        } else {
            outRect.left = divider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent) {
        if (divider == null) {
            super.onDrawOver(c, parent);
            return;
        }

        if (getOrientation2(parent) == LinearLayoutManager.VERTICAL) {
            // Vertical dividers span the full width inside the list's horizontal padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                // Skips by adapter position, matching the gaps reserved in getItemOffsets.
                if (parent.getChildPosition(child) < 1) {
                    continue;
                }
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider ends at the child's top edge minus its top margin and extends upward
                // by the intrinsic height.
                int bottom = child.getTop() - params.topMargin;
                int top = bottom - divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        } else {
            // Horizontal dividers span the full height inside the list's vertical padding.
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            int childCount = parent.getChildCount();
            // Starts at child index 1, so the first child on screen gets no divider whatever its
            // adapter position.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts at the child's left edge minus its left margin and extends
                // rightward by the intrinsic width.
                int left = child.getLeft() - params.leftMargin;
                int right = left + divider.getIntrinsicWidth();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Throws IllegalStateException unless the layout manager is a LinearLayoutManager.
     */
    private int getOrientation2(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }
}
