/*
 * Stand-in for the animated GIF drawable library (com.gif.drawable.core, also named
 * com.animated.gif.drawable by the zoom view), which no registry serves: written from the image
 * viewers' calls. It plays the frames of a GIF decoded by the app's own GifDecoder, each for its
 * delay; release frees the frames and releaseAll those of every drawable still alive.
 */
package com.gif.drawable.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import org.test.flashtest.viewer.anigif.GifDecoder;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AnimatedGifDrawable extends Drawable implements Animatable, Runnable {

    private static final List<WeakReference<AnimatedGifDrawable>> live = new ArrayList<WeakReference<AnimatedGifDrawable>>();

    private final GifDecoder decoder = new GifDecoder();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int frameIndex;
    private boolean running;

    public AnimatedGifDrawable(InputStream in) {
        decoder.read(in);
        synchronized (live) {
            live.add(new WeakReference<AnimatedGifDrawable>(this));
        }
    }

    /** Frees the frames of every drawable that is still alive. */
    public static void releaseAll() {
        synchronized (live) {
            for (WeakReference<AnimatedGifDrawable> ref : live) {
                AnimatedGifDrawable d = ref.get();
                if (d != null) {
                    d.release();
                }
            }
            live.clear();
        }
    }

    public void release() {
        stop();
        decoder.release();
    }

    public Bitmap getCurrentBitmap() {
        return decoder.getFrame(frameIndex);
    }

    @Override
    public int getIntrinsicWidth() {
        return decoder.width;
    }

    @Override
    public int getIntrinsicHeight() {
        return decoder.height;
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap frame = getCurrentBitmap();
        if (frame != null && !frame.isRecycled()) {
            canvas.drawBitmap(frame, null, getBounds(), paint);
        }
    }

    @Override
    public void start() {
        if (!running && decoder.getFrameCount() > 1) {
            running = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + decoder.getDelay(frameIndex));
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        if (!running || decoder.getFrameCount() == 0) {
            return;
        }
        frameIndex = (frameIndex + 1) % decoder.getFrameCount();
        invalidateSelf();
        scheduleSelf(this, SystemClock.uptimeMillis() + decoder.getDelay(frameIndex));
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
