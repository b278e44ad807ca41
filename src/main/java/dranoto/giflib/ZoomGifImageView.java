/*
 * Draws the base view's movie scaled by fitScale() times a zoom factor held in [1, MAX_ZOOM] and
 * shifted by a pan offset, and changes both from touch input. onTouchEvent feeds every event to a
 * ScaleGestureDetector and, outside a pinch, to a GestureDetector. Their callbacks change zoom or
 * pan, clamp the pan through clampPan and invalidate. drawMovie reads the same three values on the
 * next draw, and resetZoom sets them back.
 */
package dranoto.giflib;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A GifImageView that zooms with a pinch or a double tap (up to MAX_ZOOM) and pans with a drag.
 */
public class ZoomGifImageView extends GifImageView {

    public static final float MAX_ZOOM = 4f;

    /**
     * Multiplies fitScale(), so 1 is the fitted size; setZoom keeps it from going below that.
     */
    private float zoom = 1f;
    /**
     * Offset in pixels of the movie's centre from the view's centre; clampPan keeps it within half
     * the overhang on each axis.
     */
    private float panX, panY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomGifImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomGifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector go on to report scrolls and double
                // taps for this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous position minus the current one, so subtracting it
                // moves the picture with the finger.
                panX -= distanceX;
                panY -= distanceY;
                clampPan();
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles: any zoom above about 1 goes back to 1, otherwise it goes to 2.
                setZoom(zoom > 1.01f ? 1f : 2f);
                return true;
            }
        });
    }

    /** Fits the movie again at zoom 1 and redraws. */
    public void resetZoom() {
        zoom = 1f;
        panX = panY = 0;
        invalidate();
    }

    public void setZoom(float value) {
        zoom = Math.max(1f, Math.min(MAX_ZOOM, value));
        clampPan();
        invalidate();
    }

    private void clampPan() {
        if (movie == null) {
            panX = panY = 0;
            return;
        }
        float scale = fitScale() * zoom;
        // Pan may reach half of how far the scaled movie overhangs the view; e.g. 1600 px wide in
        // a 1080 px view gives ±260, and a movie narrower than the view gets 0.
        float maxX = Math.max(0, (movie.width() * scale - getWidth()) / 2f);
        float maxY = Math.max(0, (movie.height() * scale - getHeight()) / 2f);
        panX = Math.max(-maxX, Math.min(maxX, panX));
        panY = Math.max(-maxY, Math.min(maxY, panY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // The gesture detector is skipped during a pinch, so the fingers' movement doesn't also
        // pan.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void drawMovie(Canvas canvas) {
        float scale = fitScale() * zoom;
        canvas.save();
        // Centres the scaled movie in the view, then adds the pan.
        canvas.translate((getWidth() - movie.width() * scale) / 2f + panX, (getHeight() - movie.height() * scale) / 2f + panY);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
    }
}
