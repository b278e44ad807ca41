/*
 * Loads page images on one background thread and hands them to views on the activity's UI thread.
 * Callers enqueue LoadRequests, and run waits on this object's monitor, takes the most recently
 * added request and calls loadImage. GIF targets receive a resolved File through setMovie; others
 * get a bitmap decoded to at most maxSize square, through the comic source or Universal Image
 * Loader. stop clears the queue, wakes the thread and may wait for it. Cancelled requests are
 * dropped before decoding, after decoding and again on the UI thread.
 */
package org.test.flashtest.viewer.comic.imgfastloader;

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
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.viewer.comic.ViewTouchGifImage;
import org.test.flashtest.viewer.comic.archive.ComicSource;
import org.test.flashtest.viewer.comic.archive.FolderComicSource;

public class ImageLoaderThread extends Thread {
	final String TAG = "ImageLoaderThread";

	private LinkedList<LoadRequest> queue = new LinkedList<LoadRequest>();
	/**
	 * Weak so the thread does not keep the activity alive; once it is collected, requests are
	 * skipped.
	 */
	private WeakReference<Activity> hostRef;
	private boolean running = true;
	private int maxSize = 1024 * 1;
	private DisplayImageOptions displayOptions;
	private ImageSize imageSize;

	public ImageLoaderThread(Activity context, int maxSize) {
		hostRef = new WeakReference<Activity>(context);
		this.maxSize = maxSize;
		// One step below Thread.NORM_PRIORITY, which is 5.
		setPriority(4);

		imageSize = new ImageSize(maxSize, maxSize);
		// Failures and empty URIs show a transparent drawable, results are cached in memory, and
		// EXIF orientation is ignored.
		displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.circle_menu_transparent).showImageOnFail(R.drawable.circle_menu_transparent).cacheInMemory(true).considerExifParams(false).build();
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
						while (running && queue.isEmpty())
							wait();
					} catch (InterruptedException ignored) {
					}

					if (!running) {
						return;
					}

					// An empty queue after an interrupt ends the thread instead of waiting again.
					if (queue.isEmpty()) {
						return;
					}
					// Taking from the tail makes the queue last-in first-out: if pages 3, 4 and 5
					// are queued, page 5 loads first.
					request = queue.removeLast();
				}

				loadImage(request);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public void loadImage(final LoadRequest request) {
		if (request.target == null || request.target.get() == null) {
			return;
		}
		if (hostRef.get() == null || request.cancelled || !running)
			return;
		try {
			if (request.target.get() instanceof ViewTouchGifImage) {
				// The GIF path resolves a File and skips bitmap decoding entirely.
				final File file = resolveFile(request.decoder, request.path);
				if (file != null && hostRef.get() != null) {
					hostRef.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (request.cancelled || !running) {
								return;
							}
							try {
								if (request.target != null && request.target.get() != null) {
									((ViewTouchGifImage) request.target.get()).setMovie(file);
								}
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
						}
					});
				}
				return;
			}
			final Bitmap bitmap = decodeBitmap(request.decoder, request.path, maxSize);
			if (request.cancelled || !running) {
				return;
			}
			if (bitmap != null) {
				ErrorLogger.debug(TAG, "path: " + request.path);
				if (hostRef.get() != null)
					hostRef.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// the target may have been recycled
							if (request.cancelled || !running || request.target == null || request.target.get() == null)
								return;
							request.target.get().setImageBitmap(bitmap);
						}
					});
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
		} catch (OutOfMemoryError e) {
			ErrorLogger.log(e);
			DeviceUtil.requestGc();
		} finally {
			// Clears the decoder reference so a finished request no longer holds the comic source.
			request.decoder = null;
		}
	}

	public Bitmap decodeBitmap(ComicSource decoder, String path, int maxSize) {
		Bitmap retBitmap = null;

		// A null decoder or a FolderComicSource means the path is a plain file, read by URI
		// through the shared ImageLoader.
		if (decoder != null && !(decoder instanceof FolderComicSource)) {
			try {
				retBitmap = decoder.loadBitmap(ImageViewerApp.getInstance(), path, displayOptions, imageSize);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		} else {
			Uri uri = Uri.fromFile(new File(path));
			retBitmap = ImageLoader.getInstance().loadImageSync(uri.toString(), imageSize, displayOptions);
		}
		return retBitmap;
	}

	public static File resolveFile(ComicSource decoder, String path) {
		File file = null;

		if (decoder != null && !(decoder instanceof FolderComicSource)) {
			try {
				file = decoder.getFile(ImageViewerApp.getInstance(), path);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		} else {
			file = new File(path);
		}
		return file;
	}

	/**
	 * After stop, requests are silently dropped.
	 */
	public void enqueue(LoadRequest request) {
		synchronized (this) {
			if (running) {
				queue.add(request);

				// Wake up the loader thread
				notify();
			}
		}
	}

	public void stop(boolean wait) {
		synchronized (this) {
			running = false;
			queue.clear();
			notify();
		}
		if (wait) {
			try {
				// Waits at most five seconds for the current load to finish.
				join(5000);
			} catch (InterruptedException e) {
				ErrorLogger.log(e);
			}
		}
	}
}
