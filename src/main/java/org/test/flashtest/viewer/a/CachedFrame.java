/*
 * Holds one frame's image path and a soft-referenced decoded bitmap, so the bitmap can be
 * reclaimed under memory pressure and decoded again on the next request. getBitmap decodes at
 * maxSize. After an OutOfMemoryError it retries at 600, and if that also fails it sets
 * AniImageViewerActivity.sDisableAnimation.
 */
package org.test.flashtest.viewer.a;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.viewer.AniImageViewerActivity;

public class CachedFrame {
    private int index;
    private String path;

    private SoftReference<Bitmap> cache;

    public CachedFrame(String path) {
        this.path = path;
        index=-1;
    }
    public void setPath(String path) {
        this.path = path;
        // Drops the old bitmap so getBitmap decodes from the new path instead of returning a stale
        // image.
        if (cache!=null) {
            cache.clear();
            cache=null;
        }
    }

    public String getPath() {
        return path;
    }
    public boolean isCached() {
        Bitmap bmp=null;
        if (cache!=null)
            bmp=cache.get();
        return bmp!=null;
    }

    public Bitmap getBitmap(Context context, int maxSize) {
        Bitmap bitmap = null;
        if (cache!=null)
            bitmap=cache.get();

        if (bitmap==null) {
            try {
               bitmap=BitmapUtils.decodeSampledNative(context, path, maxSize);
            } catch (OutOfMemoryError oom) {
                try {
                   bitmap=BitmapUtils.decodeSampledNative(context, path, 600);
                } catch (OutOfMemoryError ex) {
                    AniImageViewerActivity.sDisableAnimation = true;
                }
              // A GC is requested after either out-of-memory case.
              DeviceUtil.requestGc();
            }
            // A failed decode is also wrapped, so isCached stays false and the next call tries
            // again.
            cache=new SoftReference<Bitmap>(bitmap);
        }
        return bitmap;
    }
}
