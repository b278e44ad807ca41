/*
 * A RecyclerView whose three constructors each read four drawables from the MyRecyclerView
 * styleable and build a FastScroller from them. setupAttributes obtains the attributes and passes
 * them to initFastScroller, which needs all four drawables and adds pixel sizes from dimension
 * resources. Any failure along the way is logged rather than thrown, so the list still works, only
 * without a fast scroller.
 */
package org.dalvero.astrotheme.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;

/**
 * A RecyclerView subclass that enables using a drawable to visualize a position.
 */
public class FastScrollRecyclerView extends RecyclerView {

    public FastScrollRecyclerView(Context context) {
        super(context);
        setupAttributes(context, null, 0);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAttributes(context, attrs, 0);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupAttributes(context, attrs, defStyle);
    }

    private void setupAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            final TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.MyRecyclerView,
                    defStyle,
                    0
            );
            try {

            // Drawables are read by styleable index. The thumbs must be StateListDrawable, and a
            // mismatch throws ClassCastException at the cast below, which the outer handler
            // catches.
            final Drawable verticalThumbDrawable = a.getDrawable(3);
            final Drawable verticalTrackDrawable = a.getDrawable(4);
            final Drawable horizontalThumbDrawable = a.getDrawable(1);
            final Drawable horizontalTrackDrawable = a.getDrawable(2);

            initFastScroller((StateListDrawable) verticalThumbDrawable,
                    verticalTrackDrawable,
                    (StateListDrawable) horizontalThumbDrawable,
                    horizontalTrackDrawable);
            } finally {
                // recycle runs even when initFastScroller throws, so the TypedArray is returned
                // before the exception reaches the logger.
                a.recycle();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    void initFastScroller(StateListDrawable verticalThumbDrawable, Drawable verticalTrackDrawable,
                          StateListDrawable horizontalThumbDrawable, Drawable horizontalTrackDrawable) {
        // A missing drawable in either direction throws here. When called from setupAttributes,
        // the exception is caught and logged.
        if (verticalThumbDrawable == null || verticalTrackDrawable == null
                || horizontalThumbDrawable == null || horizontalTrackDrawable == null) {
            throw new IllegalArgumentException(
                    "Trying to set fast scroller without both required drawables.");
        }

        // The thickness and minimum range are pixel sizes and the margin a pixel offset, all taken
        // from dimension resources.
        Resources resources = getContext().getResources();
        new FastScroller(this, verticalThumbDrawable, verticalTrackDrawable,
                horizontalThumbDrawable, horizontalTrackDrawable,
                resources.getDimensionPixelSize(R.dimen.fastscroll_default_thickness),
                resources.getDimensionPixelSize(R.dimen.fastscroll_minimum_range),
                resources.getDimensionPixelOffset(R.dimen.fastscroll_margin));
    }
}
