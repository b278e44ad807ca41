/*
 * Draws a timeline marker: an optional vertical bar centered horizontally and running the full
 * height, plus a circle near the top that hide and show toggle. init reads colors and sizes from
 * the CircleView styleable by index and builds the paints. onSizeChanged works out the bar and
 * circle bounds. onDraw paints the bar first, then the circle, either as a stroke ring with a fill
 * inside it or as a fill alone.
 */
package org.dalvero.astrotheme.control;

import org.dalvero.zippertools.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.test.flashtest.util.DisplayUtil;

public class TimeLineBarView extends View {
    private RectF circleBounds = new RectF();
    private RectF barBounds = new RectF();

    private float radius;
    private int strokeColor;
    private int fillColor;
    private int strokeWidth;
    private boolean solid;


    private Paint strokePaint;
    private Paint fillPaint;

    private int barColor;
    private int barWidth;
    private Paint barPaint;
    private boolean visible = true;

    public TimeLineBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TimeLineBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Attribute indexes used here: 0 stroke color, 1 solid, 2 stroke width, 3 fill color, 4
        // bar color, 5 bar width.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
        strokeWidth = a.getDimensionPixelSize(2, 0);
        strokeColor = a.getColor(0, Color.TRANSPARENT);
        solid = a.getBoolean(1, false);

        // Without a fill color, fillColor keeps its default of 0, which is fully transparent.
        if (a.hasValue(3)) {
            fillColor = a.getColor(3, Color.TRANSPARENT);
        }

        barWidth = a.getDimensionPixelSize(5, 0);
        barColor = a.getColor(4, Color.TRANSPARENT);

        a.recycle();

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);


        // A ring is drawn only when the view is not solid and the stroke width is positive;
        // otherwise strokePaint stays null and the circle is filled only.
        if (!solid && strokeWidth > 0){
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(strokeColor);
        }

        // A bar width of 0 leaves barPaint null, so onDraw draws no bar.
        if (barWidth > 0) {
            barPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            barPaint.setColor(barColor);
            barPaint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // In the layout editor the bounds stay empty, and onDraw also draws nothing.
        if (!isInEditMode()) {
            // Example: a 40x200 px view at density 2 has radius 20 and a top of 6, giving bounds
            // (0,6,40,46), which the inset shrinks to (2,8,38,44).
            radius = Math.min(w, h) / 2.0f;
            int top = (int)DisplayUtil.dpToPx(3.0f);
            circleBounds.set(getWidth() / 2 - radius, top, getWidth() / 2 + radius, top + radius * 2);
            circleBounds.inset(2, 2);

            if (barWidth > 0) {
                // Integer halving: a bar width of 5 gives a halfWidth of 2, so the bar is drawn 4
                // px wide.
                int halfWidth = barWidth / 2;
                barBounds.set(getWidth() / 2 - halfWidth, 0, getWidth() / 2 + halfWidth, getHeight());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isInEditMode()) {
            if (getWidth() <= 0 || getHeight() <= 0) {
                return;
            }
            // The bar is drawn first so the circle covers it.
            if (barPaint != null) {
                canvas.drawRect(barBounds, barPaint);
            }

            if(visible) {
                if (strokePaint != null) {
                    canvas.drawOval(circleBounds, strokePaint);
                    RectF inBounds = new RectF(circleBounds);
                    // The fill oval is shrunk by the stroke width on every side, so it sits inside
                    // the ring.
                    inBounds.inset(strokeWidth, strokeWidth);
                    canvas.drawOval(inBounds, fillPaint);
                } else {
                    canvas.drawOval(circleBounds, fillPaint);
                }
            }
        }
    }

    public void show(){
        visible = true;
        invalidate();
    }

    public void hide(){
        visible = false;
        invalidate();
    }
}
