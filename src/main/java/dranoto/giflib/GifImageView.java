/*
 * Draws a decoded Movie scaled to fit and centred, and keeps redrawing while animating is set.
 * setGifBytes decodes the bytes and resets the clock. startAnimation begins a redraw loop that
 * onDraw keeps alive with postInvalidateOnAnimation, and stopAnimation ends it after the frame
 * being drawn. Frame time comes from currentTime, which wraps elapsed uptime around the movie's
 * duration.
 */
package dranoto.giflib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Plays a GIF given as bytes with android.graphics.Movie, scaled to fit the view and centred.
 */
public class GifImageView extends ImageView {

    public interface OnGifLoadListener {
        void onLoaded();
    }

    protected Movie movie;
    private OnGifLoadListener loadListener;
    private boolean animating;
    /**
     * This is the uptime at the first frame drawn; 0 means the clock has not started.
     */
    private long startTime;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnGifImageLoadListener(OnGifLoadListener listener) {
        this.loadListener = listener;
    }

    /** Decodes the GIF; the listener then hears that it is loaded. */
    public void setGifBytes(byte[] bytes) {
        movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        // Clearing the start time makes the next draw begin the new GIF at time 0.
        startTime = 0;
        requestLayout();
        invalidate();
        if (loadListener != null) {
            loadListener.onLoaded();
        }
    }

    public Movie getMovie() {
        return movie;
    }

    public void startAnimation() {
        animating = true;
        invalidate();
    }

    /**
     * The clock keeps running while the animation is stopped, so after startAnimation it continues
     * at the elapsed time, not at the paused frame.
     */
    public void stopAnimation() {
        animating = false;
    }

    public void release() {
        animating = false;
        movie = null;
    }

    /** Time within the animation to draw now. */
    protected int currentTime() {
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        int duration = movie.duration();
        // A duration of 0 is treated as one second so the modulo never divides by zero; with a
        // 1000 ms duration and 2500 ms elapsed, the frame at 500 ms is drawn.
        if (duration <= 0) {
            duration = 1000;
        }
        return (int) ((now - startTime) % duration);
    }

    /** Scale that fits the movie into the view. */
    protected float fitScale() {
        // Until both the view and the movie have a size, the movie is drawn unscaled.
        if (movie == null || movie.width() <= 0 || movie.height() <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return 1f;
        }
        // The smaller ratio keeps the whole frame visible; a 100x100 movie in a 300x200 view is
        // scaled by 2.
        return Math.min(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no movie, whether never set or released, the view draws as a plain ImageView.
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        movie.setTime(currentTime());
        drawMovie(canvas);
        if (animating) {
            postInvalidateOnAnimation();
        }
    }

    protected void drawMovie(Canvas canvas) {
        float scale = fitScale();
        canvas.save();
        // Centres the scaled frame; for a 300x200 view and a scale of 2, the offset is 50 px
        // across and 0 down.
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
    }
}
