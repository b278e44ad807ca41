/*
 * Single background worker that decodes images for the pager and hands them to the UI thread.
 * Fragments call enqueue, which appends a task and wakes the worker; run takes the newest task,
 * drops older queued tasks for the same image, and calls loadAndShow outside the lock. loadAndShow
 * decodes through Universal Image Loader, or through a region decoder with a small base bitmap
 * when the task asks for it. It then posts a runnable to ImageViewerApp's UI handler that puts the
 * result in the view and hides the progress bar. The running flag and the queue are shared with
 * shutdown, which stops further work and discards pending tasks.
 */
package org.test.flashtest.viewer.imgfastloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ImageUtils;
import org.test.flashtest.viewer.AniImageViewerFastActivity;
import org.test.flashtest.viewer.zoom.ViewTouchImage;

public class ImageLoaderThread extends Thread {
    final String tag = "ImageLoaderThread";
    private DisplayImageOptions displayOptions;
    /**
     * Guarded by this object's monitor. New tasks go to the tail and the worker takes from the
     * tail, so the most recently requested page is decoded first.
     */
    private LinkedList<ImageLoadTask> queue = new LinkedList<ImageLoadTask>();
    private boolean running = true;
    private ImageSize displaySize;
    private ImageSize fallbackSize;
    /**
     * Side of the square target size given to the loader: with 1024, loads are sized against
     * 1024x1024. fallbackSize starts as the same ImageSize object.
     */
    private int maxSize = 1024;
    private WeakReference<Activity> activityRef = null;

    public ImageLoaderThread(Activity activity, int maxSize) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.maxSize = maxSize;
        this.displaySize = new ImageSize(maxSize, maxSize);
        this.fallbackSize= displaySize;
        // One step below normal priority, so decoding competes less with the UI thread.
        setPriority(Thread.NORM_PRIORITY - 1);

        // EXIF orientation is ignored at decode time; rotation is applied afterwards by passing
        // exifAngle to setImageBitmap.
        displayOptions =
                new DisplayImageOptions
                        .Builder()
                        .showImageForEmptyUri(R.drawable.circle_menu_transparent)
                        .showImageOnFail(R.drawable.circle_menu_transparent)
                        .cacheInMemory(true)
                        .considerExifParams(false)
                        .build();
    }

    @Override
    public void run() {
        try {
            while (true) {
                ImageLoadTask task;
                synchronized (this) {
                    if (!running) {
                        return;
                    }
                    try {
                        // Waits until a request arrives or the worker stops. An interrupt that
                        // leaves the queue empty ends the thread for good.
                        while (running && queue.isEmpty()) {
                            wait();
                        }
                    } catch (final InterruptedException e) {}
                    if (running == false) {
                        return;
                    }
                    if (queue.isEmpty()) {
                        return;
                    }
                    task = queue.removeLast();

                    // drop older queued requests for the same image
                    int i = 0;
                    while (i < queue.size()) {
                        ImageLoadTask t = queue.get(i);
                        // SafFile tasks match on URI and path tasks match on path; a SafFile task
                        // never matches a path task.
                        if (task.source != null && t.source != null) {
                            if (task.source.getUri().equals(t.source.getUri())) {
                                queue.remove(i);
                                // Stepping i back offsets the i++ below, so the element that slid
                                // into slot i is checked next. Example: with queue [p1, p2] and a
                                // newer p1 task taken, slot 0 is removed and p2 is then checked at
                                // slot 0.
                                i--;
                            }
                        } else if (task.source == null && t.source == null) {
                            if (task.path.equals(t.path)) {
                                queue.remove(i);
                                i--;
                            }
                        }
                        i++;
                    }
                }
                // Decoding runs outside the lock, so enqueue and shutdown are not blocked by a
                // slow decode.
                loadAndShow(task);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } catch (OutOfMemoryError e) {
            ErrorLogger.logError(e);
        }
    }

    public void loadAndShow(final ImageLoadTask task) {
        // Nothing is decoded once the view has been collected, the task was cancelled, or the
        // worker has stopped.
        if (task.imageRef == null || task.imageRef.get() == null || task.cancelled) {
            return;
        }
        if (running == false) {
            return;
        }

        try {
            final Bitmap bitmap;
            final com.largeimage.region.drawable.RegionDecoderDrawable psdDrawable;
            if (task.source != null) {
                // SafFile tasks load by their URI at displaySize and never use region decoding.
                bitmap = ImageLoader.getInstance().loadImageSync(task.source.getUri().toString(), displaySize, displayOptions);
                psdDrawable = null;
            } else {
                // Region decoding is tried only for path tasks that request it and whose type is
                // neither 20 nor 21. If it fails or yields no base bitmap, the file is loaded
                // plainly at fallbackSize.
                if (task.regionDecode && task.imageType != 21 && task.imageType != 20) {
                    int[] _angle = new int[1];
                    com.largeimage.region.drawable.RegionDecoderDrawable pd = null;
                    try {
                        pd = decodeRegion(ImageViewerApp.instance, task.imageRef.get(), task.path, _angle);
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                    // Set even when decodeRegion failed, so the angle is never left at -1 on this
                    // branch: it holds the clamped EXIF rotation, or 0 if that lookup did not
                    // finish.
                    task.exifAngle = _angle[0];
                    if (pd != null && pd.getBaseBitmap() != null) {
                        bitmap = pd.getBaseBitmap();
                        psdDrawable = pd;
                    } else {
                        psdDrawable = null;
                        final Uri imageUri;
                        // The loader takes URI strings, so the path becomes a file URI.
                        imageUri = Uri.fromFile(new File(task.path));
                        final String imageUriString = imageUri.toString();
                        bitmap = ImageLoader.getInstance().loadImageSync(imageUriString, fallbackSize, displayOptions);
                    }
                } else {
                    psdDrawable = null;
                    final Uri imageUri;
                    imageUri = Uri.fromFile(new File(task.path));
                    final String imageUriString = imageUri.toString();
                    bitmap = ImageLoader.getInstance().loadImageSync(imageUriString, displaySize, displayOptions);
                }
            }

            // Checked again because the fragment may have been destroyed, or the worker shut down,
            // during the decode.
            if (task.cancelled) {
                return;
            }
            if (running == false) {
                return;
            }

            // A failed load only hides the progress bar, and does so on the UI thread.
            if (bitmap == null) {
                ImageViewerApp.instance.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (task.cancelled || running == false) {
                            return;
                        }
                        if (task.imageRef.get() != null && task.imageRef.get().attached.get() == false) {
                            if (task.barRef != null && task.barRef.get() != null) {
                                task.barRef.get().setVisibility(View.GONE);
                            }
                        }
                    }
                });
                return;
            }

            final com.largeimage.region.drawable.RegionDecoderDrawable regionCopy = psdDrawable;
            final Bitmap bitmapCopy = bitmap;
            // An unknown rotation is read from the file's EXIF data. A negative result leaves -1,
            // which then becomes 0.
            if (task.exifAngle == -1) {
                int angle = ImageUtils.getExifRotation(ImageViewerApp.instance, task.path);
                if (angle >= 0) {
                    task.exifAngle = angle;
                }
            }
            if (task.exifAngle == -1) {
                task.exifAngle = 0;
            }

            ErrorLogger.debug("ImageLoaderThread", "path: " + task.path);
            // View changes are posted to the UI handler because views may only be touched on the
            // main thread. The cancel and running checks are repeated there, since time passes
            // before the runnable runs.
            ImageViewerApp.instance.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (task.cancelled || running == false) {
                        return;
                    }
                    if (task.imageRef.get() != null && task.imageRef.get().attached.get() == false) {
                        if (task.barRef != null && task.barRef.get() != null) {
                            task.barRef.get().setVisibility(View.GONE);
                        }
                        if (task.imageRef != null && task.imageRef.get() != null) {
                            // A region drawable was built with the EXIF angle and is set as is. A
                            // plain bitmap gets its rotation through setImageBitmap and smoothing
                            // on its drawable.
                            if (regionCopy != null) {
                                task.imageRef.get().setImageDrawable(regionCopy);
                            } else {
                                task.imageRef.get().setImageBitmap(bitmapCopy, task.exifAngle);
                                if (task.imageRef.get().getDrawable() != null) {
                                    task.imageRef.get().getDrawable().setDither(true);
                                    task.imageRef.get().getDrawable().setFilterBitmap(true);
                                    task.imageRef.get().setDrawingCacheEnabled(true);
                                    task.imageRef.get().setDrawingCacheQuality(ViewTouchImage.DRAWING_CACHE_QUALITY_HIGH);
                                }
                            }
                            // On Marshmallow and later, a host activity still waiting for its
                            // shared-element enter transition is told this page's position once
                            // the image is in place.
                            if (AppSettings.isMarshmallowOrLater() && activityRef != null  && activityRef.get() != null
                                    && activityRef.get() instanceof AniImageViewerFastActivity) {
                                if (((AniImageViewerFastActivity) activityRef.get()).isTransitionPending()) {
                                    ((AniImageViewerFastActivity) activityRef.get()).onEnterTransitionReady(task.position);
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } catch (final OutOfMemoryError e) {
            ErrorLogger.logError(e);
            // After running out of memory the task is dropped and a collection is requested.
            DeviceUtil.requestGc();
        }
    }

    /**
     * Opens a BitmapRegionDecoder on the file, loads a base bitmap at fallbackSize, then wraps
     * both with the clamped EXIF angle, which is also written to angle[0]. On success the returned
     * drawable owns the decoder. The decoder is recycled here when the base bitmap is null
     * (returning null) or when the drawable constructor throws. Errors opening the decoder
     * propagate to the caller.
     */
    private com.largeimage.region.drawable.RegionDecoderDrawable  decodeRegion(Context context, ImageView view, String path, int[] angle) throws Exception {
        int angleExif = ImageUtils.getExifRotation(ImageViewerApp.instance, path);
        if (angleExif < 0) {
            angleExif = 0;
        }
        angle[0] = angleExif;
        BitmapRegionDecoder br = null;
        try {
            br = BitmapRegionDecoder.newInstance(path, false);
        } catch (Exception e) {
            throw e;
        }

        // Unlike displayOptions, these honor EXIF orientation when loading the base bitmap.
        DisplayImageOptions decOptions = new DisplayImageOptions
                .Builder()
                .showImageForEmptyUri(R.drawable.circle_menu_transparent)
                .showImageOnFail(R.drawable.circle_menu_transparent)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();
        Uri imageUri;
        imageUri = Uri.fromFile(new File(path));
        String imageUriString = imageUri.toString();

        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imageUriString, fallbackSize, decOptions);
        if (bitmap == null) {
            br.recycle();
            return null;
        }
        try {
            return new com.largeimage.region.drawable.RegionDecoderDrawable(view, br, bitmap, angleExif);
        } catch (Exception e) {
            br.recycle();
            throw e;
        }
    }

    /**
     * Tasks offered after shutdown are dropped. A single notify suffices because only the worker
     * waits on this monitor.
     */
    public void enqueue(ImageLoadTask t) {
        synchronized (this) {
            if (running) {
                queue.add(t);
                notify();
            }
        }
    }

    /**
     * Drops pending requests and wakes the worker so it exits; results still being decoded are
     * not shown.
     */
    public void shutdown() {
        synchronized (this) {
            running = false;
            queue.clear();
            notify();
        }
    }
}
