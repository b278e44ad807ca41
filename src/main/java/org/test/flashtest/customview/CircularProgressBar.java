/*
 * Draws a progress ring. The constructor sets up a track paint and a progress paint, both strokes
 * 4 dp wide. Each setter stores its value or changes a paint, then calls invalidate so the next
 * onDraw uses it. onDraw fits the largest square inside the padding and draws the track circle,
 * when shown, and then the progress arc over it.
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress (0..100), over a faint full-circle
 * track when the track is shown.
 */
public class CircularProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean showTrack = true;
    /**
     * Kept in 0..100 by setProgress; it starts at 0, so at first only the track is drawn.
     */
    private int progress;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Converts 4 dp to pixels, e.g. 8 px at density 2.0.
        float strokeWidth = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(0x33888888);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(0xFF1E88E5);
    }

    public void setRoundedEdges(boolean rounded) {
        // A ROUND cap extends each end of the arc by half the stroke width; BUTT ends it flat at
        // the exact angle.
        progressPaint.setStrokeCap(rounded ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        invalidate();
    }

    public void setShowTrack(boolean showTrack) {
        this.showTrack = showTrack;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /** The filled part, in percent; values outside 0..100 are clamped. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on its path, so insetting by half its width keeps the whole ring
        // inside the padding. The track uses the same inset because both paints get the same width
        // in the constructor.
        float inset = progressPaint.getStrokeWidth() / 2f;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        // E.g. a 200x100 px view with no padding and an 8 px stroke: the inset bounds are 4..196
        // by 4..96 and size is 92, so the square becomes 54..146 by 4..96, centred at (100, 50).
        float size = Math.min(bounds.width(), bounds.height());
        bounds.set(bounds.centerX() - size / 2f, bounds.centerY() - size / 2f,
                bounds.centerX() + size / 2f, bounds.centerY() + size / 2f);
        if (showTrack) {
            canvas.drawArc(bounds, 0, 360, false, trackPaint);
        }
        // The arc starts at -90 degrees, which is 12 o'clock, and a positive sweep runs clockwise;
        // progress 25 gives a 90-degree sweep that ends at 3 o'clock.
        canvas.drawArc(bounds, -90, 360f * progress / 100f, false, progressPaint);
    }
}
