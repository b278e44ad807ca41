/*
 * Loads icons and thumbnails for file list items on one background thread and hands them to the UI
 * thread. Callers enqueue items; the run loop takes them newest first under the object's lock, and
 * processTask builds either an APK icon, a cached picture thumbnail or a video thumbnail. A result
 * is applied only while the view's Integer tag still equals the item's dbId, checked before
 * posting and again on the UI thread. stop ends the loop and clears the queue.
 */
package org.test.flashtest.browser.smb.control;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.File;
import java.util.LinkedList;

import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.settings.BitmapCacheManager;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThumbnailUtil;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.DeviceUtil;

public class ThumbnailLoader extends Thread {
    /**
     * Pending items, guarded by this object's monitor; they are added at the tail and taken from
     * the tail, so the newest request runs first: after enqueueing A, B, C the worker takes C,
     * then B, then A.
     */
    LinkedList<SmbFileItem> queue = new LinkedList<SmbFileItem>();
    Activity activity;
    PackageManager packageManager;
    /**
     * Cleared by stop; after that enqueue ignores new items and the worker loop exits at its next
     * check.
     */
    boolean running = true;

    public ThumbnailLoader(Activity activity) {
        packageManager = activity.getPackageManager();
        this.activity = activity;
        // Runs one step below normal priority so decoding competes less with the UI thread.
        setPriority(Thread.NORM_PRIORITY - 1);
    }

    @Override
    public void run() {
        try {
            while (true) {
                SmbFileItem task;

                // thread waits until there are images in the
                // queue to be retrieved
                synchronized (this) {
                    if (!running)
                        break;
                    try {
                        // A single wait, not a loop; the checks below handle a wake-up caused by
                        // stop, by an interrupt (which is swallowed), or with nothing queued.
                        if (queue.isEmpty()) this.wait();
                    } catch (InterruptedException ex) {
                    }

                    if (!running)
                        break;
                    // A wake-up that finds no work goes back to waiting.
                    if (queue.isEmpty())
                        continue;

                    task = queue.removeLast();
                }
                // Done outside the lock so enqueue and stop are not blocked while a thumbnail is
                // decoded.
                processTask(task);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Returns without showing anything if the referenced view is gone, if item.auth does not name
     * an existing regular file, or if the view's tag no longer equals item.dbId; the image itself
     * is read from item.url.
     */
    public void processTask(final SmbFileItem item) {
        if (item.iconView == null || item.iconView.get() == null)
            return;
        try {
            File file = new File(item.auth);
            if (!file.isFile())
                return;

            // 35 marks an APK file; its icon comes from the package archive
            if (item.flags == 35) {
                PackageInfo pkg = packageManager.getPackageArchiveInfo(item.url, 0);
                if (pkg != null && pkg.applicationInfo != null) {
                    // Filled in so the icon lookup has the archive path to read from.
                    if (pkg.applicationInfo.publicSourceDir == null)
                        pkg.applicationInfo.publicSourceDir = item.url;
                    try {
                        // Checked before the icon is loaded so no work is spent on a view that now
                        // shows another item.
                        Object tag = item.iconView.get().getTag();
                        if (tag == null || !(tag instanceof Integer))
                            return;
                        if (((Integer)tag).intValue() != item.dbId)
                            return;
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        return;
                    }
                    
                    Drawable d = packageManager.getApplicationIcon(pkg.applicationInfo);
                    
                    if (d instanceof BitmapDrawable) {
                        item.iconDrawable = (BitmapDrawable)d;
                    } else {
                        // Other drawable types are drawn at their intrinsic size into an ARGB_8888
                        // bitmap so the item always ends up holding a BitmapDrawable; a failure
                        // here falls to the outer handler and is logged.
                        final Bitmap b = Bitmap.createBitmap(
                                d.getIntrinsicWidth(),
                                d.getIntrinsicHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(b);
                        d.setBounds(0, 0, c.getWidth(), c.getHeight());
                        d.draw(c);
                        item.iconDrawable = new BitmapDrawable(b);
                    }

                    if (item.iconDrawable != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (item.iconView == null || item.iconView.get() == null)
                                    return;
                                try {
                                    // Checked again on the UI thread because the view may have
                                    // been rebound between posting and running.
                                    Object tag = item.iconView.get().getTag();
                                    if (tag == null || !(tag instanceof Integer))
                                        return;
                                    if (((Integer)tag).intValue() != item.dbId)
                                        return;
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                    return;
                                }
                                item.iconView.get().setImageDrawable(item.iconDrawable);
                            }
                        });
                    }
                }
            } else {
                Bitmap b = null;
                // 16 in the upper nibble marks a picture
                if ((item.flags & 0xf0) == 16) {
                    // The cache is keyed by url, and a bitmap is stored only when decoding
                    // returned non-null, so a failed decode is tried again on the next request.
                    b = BitmapCacheManager.getInstance().getBitmap(item.url);
                    if (b == null) {
                        b = BitmapUtils.decodeSmallThumbnail(activity, item.url);
                        if (b != null) {
                            BitmapCacheManager.getInstance().putBitmap(item.url, b);
                        }
                    }
                } else {
                    // Any item not matched above gets a 90 by 90 video thumbnail.
                    b = ThumbnailUtil.createVideoThumbnailSized(item.url, 90, 90);
                }
                try {
                    Object tag = item.iconView.get().getTag();
                    if (tag == null || !(tag instanceof Integer))
                        return;
                    if (((Integer)tag).intValue() != item.dbId)
                        return;
                    if (b == null)
                        return;
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    return;
                }

                // Stored on the item for the posted runnable; the null check above means the UI
                // thread never receives a null bitmap.
                item.thumbnail = b;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (item.iconView == null || item.iconView.get() == null)
                            return;
                        try {
                            Object tag = item.iconView.get().getTag();
                            if (tag == null || !(tag instanceof Integer))
                                return;
                            if (((Integer)tag).intValue() != item.dbId)
                                return;
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                            return;
                        }
                        item.iconView.get().setImageBitmap(item.thumbnail);
                    }
                });
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } catch (NoSuchMethodError e) {
            ErrorLogger.log(e);
        } catch (NoSuchFieldError e) {
            ErrorLogger.log(e);
        } catch (OutOfMemoryError e) {
            // On running out of memory the error is logged and a collection is requested; the item
            // is left without a thumbnail.
            ErrorLogger.log(e);
            DeviceUtil.requestGc();
        }
    }
    
    /**
     * Drops pending requests only; an item already taken by the worker still completes.
     */
    public synchronized void clearQueue() {
        queue.clear();
    }

    public void enqueue(SmbFileItem task) {
        // Items with null or empty auth are never queued.
        if (TextUtils.isEmpty(task.auth))
            return;
        synchronized (this) {
            if (running) {
                queue.add(task);
                // Wakes the worker if it is waiting on an empty queue; after stop the item is
                // dropped silently.
                notify();
            }
        }
    }

    /**
     * Signals the worker to exit and discards pending items; with join the caller waits at most
     * 5000 ms for the thread to end, and an interrupt during that wait is logged, not rethrown.
     */
    public void stop(boolean join) {
        synchronized (this) {
            running = false;
            queue.clear();
            notify();
        }
        if (join) {
            try {
                join(5000);
            } catch (InterruptedException e) {
                ErrorLogger.log(e);
            }
        }
    }
}
