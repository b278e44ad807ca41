/*
 * Draws the chosen colour as a rectangle inset by a border of 2 density-independent pixels, lays a
 * translucent white veil over it while disabled, and frames it with a grey stroke. setFillColor
 * and setEnabled both invalidate the view, so the next draw reflects the change. The fill starts
 * as white.
 */
package org.test.flashtest.widgetmemo.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A swatch of the chosen colour in the memo and to-do settings: a rectangle filled with it and
 * framed, greyed while disabled.
 */
public class SelectedColorRectView extends View {
    private int fillColor = Color.WHITE;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SelectedColorRectView(Context context) {
        super(context);
    }

    public SelectedColorRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectedColorRectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The border is 2 dp in pixels, for example 4 px at density 2. The fill is inset by the
        // whole border.
        float border = 2 * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawRect(border, border, getWidth() - border, getHeight() - border, paint);
        if (!isEnabled()) {
            // Translucent white (alpha 0xAA) over the fill makes the colour look faded while the
            // view is disabled.
            paint.setColor(0xAAFFFFFF);
            canvas.drawRect(border, border, getWidth() - border, getHeight() - border, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        paint.setColor(isEnabled() ? Color.DKGRAY : Color.LTGRAY);
        // A stroke is centred on its path, so insetting by half the border puts the frame's outer
        // edge on the view's edge. At density 2, a 4 px stroke at 2 covers 0 to 4, exactly where
        // the fill begins.
        canvas.drawRect(border / 2, border / 2, getWidth() - border / 2, getHeight() - border / 2, paint);
    }
}
