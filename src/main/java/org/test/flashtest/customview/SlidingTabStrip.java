/*
 * Draws, under its tab children, an indicator bar beneath the selected tab and a faint full-width
 * line at the bottom. The owner sets selectedPosition and selectionOffset through
 * setIndicatorPosition, and onDraw interpolates the bar's edges and colour between the selected
 * tab and the next one by that offset.
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tabs inside a sliding tab layout. It draws a thin line along its bottom and, under
 * the selected tab, a thicker indicator that slides toward the next tab while a page is dragged.
 */
public class SlidingTabStrip extends LinearLayout {

    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    private final Paint bottomBorderPaint = new Paint();
    private final Paint indicatorPaint = new Paint();
    private final int bottomBorderThickness;
    private final int indicatorThickness;

    /**
     * Never empty, since onDraw indexes it modulo its length.
     */
    private int[] indicatorColors = new int[]{DEFAULT_INDICATOR_COLOR};
    private int selectedPosition;
    private float selectionOffset;

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; without this the indicator and line would never be
        // drawn.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        int foreground = outValue.data;
        // The line uses the theme's foreground colour at low alpha.
        bottomBorderPaint.setColor(Color.argb(0x26, Color.red(foreground), Color.green(foreground), Color.blue(foreground)));

        bottomBorderThickness = (int) (2 * density);
        indicatorThickness = (int) (3 * density);
    }

    /** The indicator takes these colours in turn, one per tab. */
    public void setSelectedIndicatorColors(int... colors) {
        // Null or empty keeps the previous colours, though the strip still redraws.
        if (colors != null && colors.length > 0) {
            indicatorColors = colors;
        }
        invalidate();
    }

    /** Moves the indicator to the tab at position, offset (0..1) of the way toward the next. */
    public void setIndicatorPosition(int position, float offset) {
        selectedPosition = position;
        selectionOffset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int childCount = getChildCount();

        if (childCount > 0 && selectedPosition >= 0 && selectedPosition < childCount) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            // Colours cycle by tab: with two colours, tabs 0, 2 and 4 share the first.
            int color = indicatorColors[selectedPosition % indicatorColors.length];

            // The last tab has no next one, so its indicator never slides or blends.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                int nextColor = indicatorColors[(selectedPosition + 1) % indicatorColors.length];
                if (color != nextColor) {
                    color = blendColors(nextColor, color, selectionOffset);
                }
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation of the edges: offset 0.25 from a tab at 0..100 toward one
                // at 100..250 gives 25..137.
                left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
            }

            indicatorPaint.setColor(color);
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }

        // Drawn after the indicator, the line covers its bottom 2 dp.
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    /** Mixes two colours: ratio 1 gives color1, 0 gives color2. */
    private static int blendColors(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        float r = Color.red(color1) * ratio + Color.red(color2) * inverse;
        float g = Color.green(color1) * ratio + Color.green(color2) * inverse;
        float b = Color.blue(color1) * ratio + Color.blue(color2) * inverse;
        // Alpha is dropped, so the result is opaque; each channel is weighted, so ratio 0.25 with
        // reds 200 and 0 gives red 50.
        return Color.rgb((int) r, (int) g, (int) b);
    }
}
