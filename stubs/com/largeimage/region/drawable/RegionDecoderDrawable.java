/*
 * Stand-in for the large-image region drawable library (com.largeimage.region.drawable), which no
 * registry serves: written from the image viewer's calls. It draws a preview bitmap stretched to
 * the full image size and, once the view zooms in past the preview's resolution, decodes the
 * visible part of the image at the needed resolution from the BitmapRegionDecoder in the
 * background and draws that over the preview. angle is the EXIF rotation (0, 90, 180, 270).
 */
package com.largeimage.region.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

public class RegionDecoderDrawable extends Drawable {

    private final WeakReference<View> viewRef;
    private final BitmapRegionDecoder decoder;
    private final Bitmap baseBitmap;
    private final int angle;
    private final int imageWidth, imageHeight;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    private Bitmap regionBitmap;
    private Rect regionRect;
    private Rect pendingRect;
    private int pendingSample;

    public RegionDecoderDrawable(View view, BitmapRegionDecoder decoder, Bitmap baseBitmap, int angle) {
        this.viewRef = new WeakReference<View>(view);
        this.decoder = decoder;
        this.baseBitmap = baseBitmap;
        this.angle = ((angle % 360) + 360) % 360;
        this.imageWidth = decoder.getWidth();
        this.imageHeight = decoder.getHeight();
    }

    public Bitmap getBaseBitmap() {
        return baseBitmap;
    }

    private boolean swapped() {
        return angle == 90 || angle == 270;
    }

    @Override
    public int getIntrinsicWidth() {
        return swapped() ? imageHeight : imageWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return swapped() ? imageWidth : imageHeight;
    }

    /** Maps image coordinates to the drawable's (rotated) coordinates. */
    private Matrix rotation() {
        Matrix m = new Matrix();
        m.postRotate(angle);
        switch (angle) {
            case 90:
                m.postTranslate(imageHeight, 0);
                break;
            case 180:
                m.postTranslate(imageWidth, imageHeight);
                break;
            case 270:
                m.postTranslate(0, imageWidth);
                break;
            default:
                break;
        }
        return m;
    }

    @Override
    public void draw(Canvas canvas) {
        if (baseBitmap == null || baseBitmap.isRecycled()) {
            return;
        }
        Matrix toDrawable = rotation();
        canvas.save();
        canvas.concat(toDrawable);
        canvas.drawBitmap(baseBitmap, null, new Rect(0, 0, imageWidth, imageHeight), paint);
        if (regionBitmap != null && !regionBitmap.isRecycled() && regionRect != null) {
            canvas.drawBitmap(regionBitmap, null, regionRect, paint);
        }
        canvas.restore();
        requestRegion(canvas, toDrawable);
    }

    /** Starts a decode of the visible part when the screen shows more detail than the preview holds. */
    private void requestRegion(Canvas canvas, Matrix toDrawable) {
        Matrix total = new Matrix(canvas.getMatrix());
        total.preConcat(toDrawable);
        float[] v = new float[9];
        total.getValues(v);
        float scale = (float) Math.sqrt(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_X] + v[Matrix.MSKEW_Y] * v[Matrix.MSKEW_Y]);
        float baseScale = baseBitmap.getWidth() / (float) imageWidth;
        if (scale <= baseScale * 1.2f) {
            return;
        }
        Matrix inverse = new Matrix();
        if (!total.invert(inverse)) {
            return;
        }
        Rect clip = canvas.getClipBounds();
        RectF visible = new RectF(clip);
        inverse.mapRect(visible);
        Rect wanted = new Rect();
        visible.roundOut(wanted);
        if (!wanted.intersect(0, 0, imageWidth, imageHeight)) {
            return;
        }
        int sample = 1;
        while (scale * sample * 2 <= 1f) {
            sample *= 2;
        }
        if ((regionRect != null && regionRect.contains(wanted) && pendingSample == sample) || wanted.equals(pendingRect)) {
            return;
        }
        pendingRect = wanted;
        pendingSample = sample;
        final Rect rect = new Rect(wanted);
        final int inSample = sample;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = inSample;
                    synchronized (decoder) {
                        if (!decoder.isRecycled()) {
                            bitmap = decoder.decodeRegion(rect, options);
                        }
                    }
                } catch (Throwable e) {
                    bitmap = null;
                }
                final Bitmap decoded = bitmap;
                View view = viewRef.get();
                if (view != null && decoded != null) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!rect.equals(pendingRect)) {
                                decoded.recycle();
                                return;
                            }
                            if (regionBitmap != null) {
                                regionBitmap.recycle();
                            }
                            regionBitmap = decoded;
                            regionRect = rect;
                            invalidateSelf();
                        }
                    });
                }
            }
        }).start();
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
