/*
 * Loads images one at a time on a single background thread for the fast loader pages. Callers
 * enqueue LoadRequests under the thread's monitor; run waits while the queue is empty, always
 * takes the newest request, and loads it outside the lock with the universal image loader, scaled
 * to maxSize. The bitmap is posted to the activity's UI thread and set on the request's view only
 * if the request is still live. shutdown clears the queue, stops the loop and can wait for the
 * thread to end.
 */
package org.dalvero.zipperplus.photocalendar.fastloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ImageUtils;

public class ImageLoaderThread extends Thread{
	
    final String tag = "ImageLoaderThread";
    private WeakReference<Activity> activityRef;
	private LinkedList<LoadRequest> queue = new LinkedList<LoadRequest>();
	/**
	 * Guarded by this object's monitor when written; once false it never becomes true again, so
	 * enqueue then ignores new requests.
	 */
	private boolean running = true;
    private int maxSize = 1024;
	private ImageSize maxImageSize;
    private DisplayImageOptions displayOptions;
    
    public ImageLoaderThread(Activity activity, int maxSize) {
        activityRef = new WeakReference<Activity>(activity);
        this.maxSize = maxSize;
        // Loaded bitmaps are decoded to fit within a square of maxSize on each side.
        maxImageSize = new ImageSize(this.maxSize, this.maxSize);
        // One step below normal priority so decoding competes less with the UI thread.
        setPriority(Thread.NORM_PRIORITY - 1);
        displayOptions = new DisplayImageOptions.Builder()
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
                LoadRequest request;
                synchronized (this) {
                    if (!running) {
                        return;
                    }
                    try {
                        // Waits in a loop so a wake-up with an empty queue waits again, unless
                        // shutdown has cleared running.
                        while (running && queue.isEmpty()) {
                            wait();
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (!running) {
                        return;
                    }
                    // An interrupt that finds the queue empty ends the thread for good, rather
                    // than waiting again.
                    if (queue.isEmpty()) {
                        return;
                    } else {
                        // Takes from the tail, so the most recently enqueued page is loaded first
                        // and older requests wait.
                        request = queue.removeLast();
                    }
                }
                // Runs outside the synchronized block so enqueue and shutdown are not blocked
                // while an image decodes.
                loadImage(request);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        } catch (OutOfMemoryError e) {
            ErrorLogger.logError(e);
        }
    }
    
    public void loadImage(final LoadRequest request) {
        // Skips the request if its view is gone, the activity is gone, it was cancelled, or the
        // thread is shutting down.
        if (request.imageView != null && request.imageView.get() != null && activityRef.get() != null && !request.cancelled && running) {
            try {
                Uri uri = Uri.fromFile(new File(request.path));
                // Blocks this thread until the file is decoded; with the options above, a failed
                // or empty load shows a transparent placeholder.
                final Bitmap bitmap = ImageLoader.getInstance().loadImageSync(uri.toString(), maxImageSize, displayOptions);
                if (!request.cancelled && running) {
                    if (bitmap != null) {
                        // The request's position field carries the rotation here: -1 means unknown
                        // and is replaced by the file's EXIF rotation when that is 0 or more,
                        // otherwise by 0.
                        if (request.position == -1) {
                            int angle = ImageUtils.getExifRotation(ImageViewerApp.instance, request.path);
                            if (angle >= 0) {
                                request.position = angle;
                            }
                        }
                        if (request.position == -1) {
                            request.position = 0;
                        }
                        ErrorLogger.logDebug(tag, "path: " + request.path);
                        if (activityRef.get() != null) {
                            activityRef.get().runOnUiThread(new Runnable() {
                                
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because the page may have
                                    // been destroyed or the loader shut down while the runnable
                                    // waited.
                                    if (!request.cancelled && running && request.imageView != null && request.imageView.get() != null) {
                                        request.imageView.get().setImageBitmap(bitmap, request.position);
                                    }
                                }
                            });
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            } catch (OutOfMemoryError oe) {
                ErrorLogger.logError(oe);
                // On running out of memory the error is logged, a collection is requested, and the
                // thread goes on with the next request.
                DeviceUtil.requestGc();
            }
        }
    }
	
	public void enqueue(LoadRequest request) {
		synchronized (this) {
			// Requests that arrive after shutdown are dropped without notice.
			if (running) {
				queue.add(request);
				notify();
			}
		}
	}
	
	public void shutdown(boolean wait) {
		synchronized (this) {
			running = false;
			// Pending requests are discarded; a load already in progress still finishes, but its
			// result is not shown because running is now false.
			queue.clear();
			notify();
		}
		
		if (wait) {
			try {
			    // Waits at most 5 seconds for run to return, so a slow decode cannot hang the
			    // caller.
			    join(5000);
			} catch (InterruptedException ex) {
				ErrorLogger.logError(ex);
			}
		}
	}

}
