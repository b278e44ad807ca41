/*
 * Plays an animated GIF inside the zoomable ViewTouchImage by decoding the file into a Movie and
 * drawing the current frame through the image matrix. setMovie loads the file and requests layout;
 * onMeasure then installs a blank bitmap of the movie's size, so the parent lays out and
 * transforms the view as if it showed a still image of that size. Each onDraw picks a frame from
 * elapsed time and, while the view is visible, schedules the next draw, which drives the
 * animation.
 */
package org.test.flashtest.viewer.comic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.test.flashtest.util.ErrorLogger;

public class ViewTouchGifImage extends ViewTouchImage {

    private Movie movie;

    private long startTime;

    private final int defaultDuration = 1000; // 1 sec

    private int currentTime = 0;

    private volatile boolean stopped = false;

    private boolean visible = true;

    public ViewTouchGifImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Needed so onDraw runs at all; frames go through a software layer because Movie drawing
        // needs a software-rendered canvas.
        setWillNotDraw(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public ViewTouchGifImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewTouchGifImage(Context context) {
        this(context, null);
    }

    public void setMovie(File mainFile) {
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(mainFile), 16 * 1024);
            // Marks the buffer start so the decoder can rewind within the 16 KB buffer; if the
            // file is missing, the previous movie is kept.
            is.mark(16 * 1024);
            movie = Movie.decodeStream(is);
        } catch (FileNotFoundException e) {
            ErrorLogger.log(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            int w = movie.width();
            int h = movie.height();
            // The placeholder is made only when no drawable exists; a 320x240 GIF gives a blank
            // 320x240 ARGB_8888 bitmap of about 300 KB, and on OutOfMemoryError measuring goes on
            // without it.
            if (w > 0 && h > 0 && getDrawable() == null) {
                try {
                    Bitmap bmTemp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    setImageBitmap(bmTemp);
                } catch (OutOfMemoryError ex) {
                    ErrorLogger.log(ex);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie != null) {
            if (!stopped) {
                updateTime();
                drawFrame(canvas);
                scheduleRedraw();
            } else {
                drawFrame(canvas);
            }
        }
    }

    @SuppressLint("NewApi")
    private void scheduleRedraw() {
        if (visible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                postInvalidateOnAnimation();
            else
                invalidate();
        }
    }

    /**
     * Frame time is the uptime elapsed since the first draw, modulo the duration: start 5000, now
     * 7300 and duration 1000 give 300. A duration of 0 uses one second, and time keeps advancing
     * while the view is hidden.
     */
    private void updateTime() {
        if (movie != null) {
            long time = SystemClock.uptimeMillis();
            if (startTime == 0) {
                startTime = time;
            }
            int duration = movie.duration();
            if (duration == 0) {
                duration = defaultDuration;
            }
            currentTime = (int) ((time - startTime) % duration);
        }
    }

    private void drawFrame(Canvas canvas) {
        if (movie != null) {
            movie.setTime(currentTime);
            // setMatrix replaces the canvas transform with the image matrix so the frame follows
            // zoom and pan; save and restore undo that for later drawing.
            if (getImageMatrix() != null) {
                canvas.save();
                canvas.setMatrix(getImageMatrix());
                try {
                    movie.draw(canvas, 0, 0);
                } catch (NullPointerException e) {
                    ErrorLogger.log(e);
                }
                canvas.restore();
            }
        }
    }

    /**
     * All three visibility callbacks overwrite the same flag, so the latest one decides; while it
     * is false, scheduleRedraw does nothing and the redraw loop stops until a later change
     * restarts it.
     */
    @SuppressLint("NewApi")
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        visible = screenState == SCREEN_STATE_ON;
        scheduleRedraw();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == VISIBLE;
        scheduleRedraw();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == VISIBLE;
        scheduleRedraw();
    }
}
