/*
 * Lazily created singleton around a Universal Image Loader memory cache for bitmaps. The cache
 * size is a tenth of the app's memory class, or of the large memory class when the manifest
 * requests a large heap. putBitmap skips null and recycled bitmaps, and getBitmap and clear pass
 * straight through to the cache.
 */
package org.test.flashtest.settings;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;

import org.test.flashtest.ImageViewerApp;

public class BitmapCacheManager {

    public static BitmapCacheManager instance;

    public final com.nostra13.universalimageloader.cache.memory.MemoryCache cache;

    private BitmapCacheManager(Context context) {
        // Passing 0 always selects the memory-class sizing in createCache.
        cache = createCache(context, 0);
    }

    public static BitmapCacheManager getInstance() {
        // Built on first use from the application instance.
        if (instance == null)
            instance = new BitmapCacheManager(ImageViewerApp.instance);
        return instance;
    }

    private com.nostra13.universalimageloader.cache.memory.MemoryCache createCache(Context context, int diskCacheSize) {
        final int bytes = 1048576; // 1024 * 1024;
        int maxSize = 0;

        if (diskCacheSize == 0) {
            // a tenth of the memory available to the app
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int memoryClass = activityManager.getMemoryClass();
            if (isHoneycombOrLater() && hasLargeHeap(context))
                memoryClass = getLargeMemoryClass(activityManager);

            // Memory class is in megabytes, e.g. 192 gives 192 * 1048576 / 10 = 20132659 bytes.
            maxSize = memoryClass * bytes / 10;
        } else {
            // A nonzero argument is used directly as the size.
            maxSize = diskCacheSize;
        }

        return com.nostra13.universalimageloader.core.DefaultConfigurationFactory.createMemoryCache(ImageViewerApp.instance, maxSize);
    }

    /** Check whether the current Android system is Honeycomb or later. */
    private boolean isHoneycombOrLater() {
        // Android 3.0
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** Check whether the app requests a large heap. */
    @TargetApi(11)
    private boolean hasLargeHeap(Context context) {
        // FLAG_LARGE_HEAP is set when the manifest declares android:largeHeap="true".
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
    }

    @TargetApi(11)
    private int getLargeMemoryClass(ActivityManager activityManager) {
        return activityManager.getLargeMemoryClass();
    }

    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        // Recycled bitmaps are refused, because they can no longer be drawn.
        if (bitmap != null && !bitmap.isRecycled())
            cache.put(key, bitmap);
    }

    public void clear () {
        cache.clear();
    }
}
