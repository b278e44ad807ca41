/*
 * An ImageView that plays an animated GIF with android.graphics.Movie. setMovie decodes the file,
 * and onMeasure takes the spec width and a height scaled to match. The first draw after that only
 * switches to a matrix scale type through fitToView; later draws render the frame at movieTime.
 * While not paused, each draw works out movieTime from the uptime clock and schedules the next
 * draw if visible, so playback loops while the view is shown. Layout, screen, view and window
 * visibility callbacks keep visible up to date.
 */
package org.test.flashtest.viewer.anigif;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.test.flashtest.util.ErrorLogger;

public class GifMovieView extends ImageView {

    private Movie movie; // the gif to play
    private float scale;
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Uptime at which movie time 0 fell; 0 means unset, and updateFrameTime then sets it to the
     * current time.
     */
    private long startTime;
    private final Handler handler = new Handler(Looper.getMainLooper()); // attach to the UI thread, if created on worker thread
    /**
     * Position in milliseconds inside the movie. Written by updateFrameTime or setMovieTime and
     * read by drawFrame.
     */
    private int movieTime = 0;
    /**
     * volatile so a value set on another thread is seen by drawing on the UI thread.
     */
    private volatile boolean paused = false; // isPaused
    // gif visibility
    private boolean visible = true;
    /**
     * Built by fitToView and applied to the canvas in drawFrame.
     */
    private Matrix matrix;

    public GifMovieView(Context context) {
        super(context);
        // Layer types exist only from API 11, where the view is put on a software layer for Movie
        // drawing.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovie(File file) {
        try {
            // Movie.decodeStream may reset the stream, so it is buffered and marked with a 16 KB
            // limit.
            InputStream inputStream = new BufferedInputStream(new FileInputStream(file), 16384); // 16k buffer
            inputStream.mark(16384);
            movie = Movie.decodeStream(inputStream);
            inputStream.close();
        } catch (FileNotFoundException e) {
            // If the file can't be opened or read, movie keeps its previous value.
            ErrorLogger.log(e);
        } catch (IOException e) {
            ErrorLogger.log(e);
        }

        // Requests a new measure so onMeasure sizes the view to the new movie.
        requestLayout();
    }

    public void setMovieTime(int time) {
        // Sticks only while paused; an unpaused draw overwrites it through updateFrameTime.
        movieTime = time;
        invalidate();
    }

    public void setPaused(boolean isPaused) {
        this.paused = isPaused;
        // Moves startTime back so playback continues from the held frame. For example, held at 300
        // ms and resumed at uptime 10000, startTime becomes 9700 and the next computed time is
        // 300.
        if (!isPaused) startTime = SystemClock.uptimeMillis() - movieTime;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelInvalidate();
    }

    public void cancelInvalidate() {
        handler.post(invalidateTask);
    }

    /**
     * Called from onDraw only when movie is set. Scales by the width ratio s and centers
     * horizontally, and centers vertically only when s is not larger than the height ratio. For
     * example, a 200x100 movie in a 400x400 view gives s=2 and s1=4, so the translation is (0,
     * 100).
     */
    public void fitToView() {
        setScaleType(ScaleType.MATRIX);
        matrix = new Matrix();
        float s = (float) getWidth() / movie.width();
        float s1 = (float) getHeight() / movie.height();
        matrix.postScale(s, s);
        if (s > s1) {
            matrix.postTranslate(((float) getWidth() - s * movie.width()) / 2F, 0.0F);
        } else {
            matrix.postTranslate(((float) getWidth() - s * movie.width()) / 2F, ((float) getHeight() - s * movie.height()) / 2F);
        }
        setImageMatrix(matrix);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        visible = getVisibility() == VISIBLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured width is the spec size, or 0 when unspecified. Height is the movie height times
        // scale, the spec width divided by the movie width. For example, a 200x100 movie in a
        // 400 spec measures 400x200.
        if (movie != null) {
            int movieWidth = movie.width();
            int movieHeight = movie.height();
            float maximumScaleW = 1F;
            int W = 0;
            if (android.view.View.MeasureSpec.getMode(widthMeasureSpec) != android.view.View.MeasureSpec.UNSPECIFIED) {//fill parent
                W = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
                maximumScaleW = (float) W / movieWidth;
            }
            if (android.view.View.MeasureSpec.getMode(heightMeasureSpec) != android.view.View.MeasureSpec.UNSPECIFIED) {//fill parent
                int H = android.view.View.MeasureSpec.getSize(heightMeasureSpec);
                float maximumScaleH = movieHeight > H ? (float) movieHeight / H : (float) H / movieHeight;
            }
            // only the width ratio determines the scale
            scale = maximumScaleW;
            scaledWidth = (int) (movieWidth * scale);
            scaledHeight = (int) (movieHeight * scale);
            setMeasuredDimension(W, scaledHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private final Runnable invalidateTask = new Runnable() {
        @Override
        public void run() {
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            // setScaleType and setImageMatrix each request a redraw, and that later draw renders
            // the frame.
            if (!ScaleType.MATRIX.equals(getScaleType())) {
                fitToView();
            } else {
                if (!paused) {
                    updateFrameTime();
                    drawFrame(canvas);
                    // Scheduling after each unpaused draw keeps the animation loop running.
                    scheduleRedraw();
                } else {
                    // A paused view draws the held frame once and schedules nothing more until it
                    // is invalidated again.
                    drawFrame(canvas);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void scheduleRedraw() {
        // While hidden the loop stops; a visibility callback restarts it when it sets visible and
        // calls scheduleRedraw.
        if (visible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // From API 16 the redraw is timed to the next display frame.
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    /**
     * Elapsed time since startTime, wrapped by the duration. For example, duration 1200 and
     * elapsed 2500 give movieTime 100. A duration of 0 is treated as 1000 so the modulo never
     * divides by zero.
     */
    private void updateFrameTime() {
        long now = SystemClock.uptimeMillis();

        if (startTime == 0) {
            startTime = now;
        }

        int duration = movie.duration();

        if (duration == 0) {
            duration = 1000;
        }
        movieTime = (int) ((now - startTime) % duration);
    }

    private void drawFrame(Canvas canvas) {
        movie.setTime(movieTime);

        if (getImageMatrix() != null) {
            canvas.save();

            if (matrix != null) {
                // canvas.setMatrix replaces the canvas's current matrix, and restore below brings
                // it back.
                canvas.setMatrix(matrix);
            }

            movie.draw(canvas, 0, 0);

            canvas.restore();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Only the screen being on counts as visible.
        visible = screenState == SCREEN_STATE_ON;
        scheduleRedraw();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == VISIBLE;
        scheduleRedraw();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Window visibility overrides the last value set by the other visibility callbacks.
        visible = visibility == VISIBLE;
        scheduleRedraw();
    }
}
