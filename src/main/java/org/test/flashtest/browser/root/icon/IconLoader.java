/*
 * Loads row icons off the UI thread: callers hand FileItems to enqueue(), run() takes the newest
 * one, and loadIcon() extracts an archive's app icon or a cached or decoded thumbnail, then posts
 * it to the UI thread. The queue and running flag are shared between threads and only touched
 * while holding this object's lock. A result is applied only if the row's view is still tagged
 * with the item's position, so recycled rows keep their own image.
 */
package org.test.flashtest.browser.root.icon;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.LinkedList;

import org.test.flashtest.browser.root.model.FileItem;
import org.test.flashtest.settings.BitmapCacheManager;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.Logger;
import org.test.flashtest.util.ThumbnailUtil;

/**
 * apk icon loader or image thumbnail loader
 */
public class IconLoader extends Thread {
	PackageManager packageManager;
	Activity activity;
	/**
	 * Guarded by this; enqueue adds at the tail and run removes from the tail, so the most
	 * recently requested item loads first.
	 */
	LinkedList<FileItem> queue = new LinkedList<FileItem>();

	boolean running = true;
	
	public IconLoader(Activity activity) {
		this.packageManager = activity.getPackageManager();
		this.activity = activity;
		// One below normal priority so decoding yields to the UI thread.
		setPriority(Thread.NORM_PRIORITY - 1);
	}

	@Override
	public void run() {
		try {
			while (true) {
				final FileItem item;
				synchronized (this) {
					if (!running)
						return;
					try {
						// Waits once: after waking, an empty queue ends the thread, which is how
						// stop() shuts it down.
						if (queue.isEmpty())
							wait();
					} catch (InterruptedException e) {
					}
					if (!running)
						return;
					if (queue.isEmpty())
						return;
					item = queue.removeLast();
				}
				// Loading runs outside the lock so enqueue() and stop() are not blocked while
				// decoding.
				loadIcon(item);
			}
		} catch (Exception e) {
			Logger.log(e);
		}
	}

	public void loadIcon(final FileItem item) {
		// No view is left to show a result, so nothing is loaded.
		if (item.imageViewRef == null || item.imageViewRef.get() == null)
			return;
		try {
			if (item.fileType == 35) {// apk
				final PackageInfo info = packageManager.getPackageArchiveInfo(item.getPath(), 0);
				if(info == null || info.applicationInfo == null)
					return;
				// Points the application info at the archive path so the icon is read from the
				// file itself.
				if (info.applicationInfo.publicSourceDir == null) {
					info.applicationInfo.publicSourceDir = item.getPath();
				}

				// Skips the work when the row now shows another position; a null tag makes the
				// unboxing throw, which the catch below logs.
				if (item.position == (Integer) item.imageViewRef.get().getTag()) {
					Drawable icon = packageManager.getApplicationIcon(info.applicationInfo);
					if (icon instanceof BitmapDrawable) {
						item.iconDrawable = (BitmapDrawable) icon;
					} else {
						// Other drawables are drawn into a bitmap of their intrinsic size; a size
						// of -1 makes createBitmap throw, which is logged below.
						Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
								Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
						icon.draw(canvas);
						item.iconDrawable = new BitmapDrawable(bitmap);
					}

					if (item.iconDrawable != null) {
						// draw image in ui thread
						activity.runOnUiThread(new Runnable() {
							public void run() {
								// Checked again on the UI thread because the row may have been
								// rebound after posting.
								if (item.imageViewRef != null && item.imageViewRef.get() != null && item.position == (Integer) item.imageViewRef.get().getTag()) {
									item.imageViewRef.get().setImageDrawable(item.iconDrawable);
								}
							}
						});
					}
				}
			} else {
				Bitmap b;
				// For example type 0x12 & 0xf0 = 0x10 = 16 takes this branch; every other
				// non-archive type gets a 90 by 90 video thumbnail.
				if ((item.fileType & 0xf0) == 16) {// image
					// Thumbnails are cached by path, so a later request for the same file skips
					// decoding.
					b = BitmapCacheManager.getInstance().getBitmap(item.getPath());
					if(b == null){
						b = BitmapUtils.decodeSmallThumbnail(activity,item.getPath());
						if(b != null){
							BitmapCacheManager.getInstance().putBitmap(item.getPath(), b);
						}
					}
				} else {
					b = ThumbnailUtil.createVideoThumbnailSized(item.getPath(), 90, 90);
				}
				if (item.position == (Integer) item.imageViewRef.get().getTag()) {
					if (b != null) {
						item.thumbnail = b;
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (item.imageViewRef != null && item.imageViewRef.get() != null && item.position == (Integer) item.imageViewRef.get().getTag()) {
									item.imageViewRef.get().setImageBitmap(item.thumbnail);
								}
							}
						});
					}
				}
			}
		} catch (Exception e) {
			Logger.log(e);
		} catch (NoSuchMethodError e) {
			Logger.log(e);
		} catch (NoSuchFieldError e) {
			Logger.log(e);
		} catch (OutOfMemoryError e) {
			Logger.log(e);
			// The thread survives the error and goes on to the next item.
			DeviceUtil.requestGc();
		}
	}

	public synchronized void clear() {
		// Only drops pending items; the thread keeps waiting for new ones.
		queue.clear();
	}

	public void enqueue(FileItem item) {
		synchronized (this) {
			if (item != null) {
				// Items with a null or empty path are ignored.
				if (!TextUtils.isEmpty(item.getPath())) {
					queue.add(item);
					notify();
				}
			}
		}
	}

	/**
	 * Stop the thread.
	 * @param interrupt  If true, waits up to five seconds for the thread to finish.
	 */
	public void stop(boolean interrupt) {
		synchronized (this) {
			running = false;
			queue.clear();
			// Wakes a waiting run() so it sees running false and returns; an icon already being
			// loaded still finishes.
			notify();
		}

		if (interrupt) {
			try {
				join(5000);
			} catch (InterruptedException ex) {
				Logger.log(ex);
			}
		}
	}
}
