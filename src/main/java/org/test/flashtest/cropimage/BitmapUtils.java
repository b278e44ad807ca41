package org.test.flashtest.cropimage;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;

import java.io.Closeable;

import org.test.flashtest.util.ProgressDialogs;

public class BitmapUtils {
	/**
	 * Returns a width x height bitmap and overwrites the scale of m. If scaleUp is false and the
	 * input is smaller in either dimension, it is centered unscaled on a transparent bitmap.
	 * Otherwise it is scaled to cover the output and center-cropped.
	 */
	public static Bitmap cropToSize(Matrix m, Bitmap in, int width, int height, boolean scaleUp) {
		final int inWidth = in.getWidth() - width;
		final int inHeight = in.getHeight() - height;

		Bitmap out;
		if (!scaleUp && (inWidth < 0 || inHeight < 0)) {
			// In the case that the image is smaller than the desired
			// output size
			// we draw it centered on a new blank bitmap
			out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(out);

			// The following rect is the area of in - the supplied bitmap -
			// that will be drawn
			int startX = Math.max(0, inWidth / 2);
			int endX = startX + Math.min(width, in.getWidth());

			int startY = Math.max(0, inHeight / 2);
			int endY = startY + Math.min(height, in.getHeight());

			Rect srcRect = new Rect(startX, startY, endX, endY);

			// Insets the destination by half the leftover: 120 source rows in a 200 tall output
			// draw at rows 40 to 160.
			int dstWidth = (width - srcRect.width()) / 2;
			int dstHeight = (height - srcRect.height()) / 2;
			Rect dstRect = new Rect(dstWidth, dstHeight, width - dstWidth, height - dstHeight);

			canvas.drawBitmap(in, srcRect, dstRect, null);
		} else {
			final float inRatio = (float) in.getWidth() / (float) in.getHeight();
			final float outRatio = (float) width / (float) height;

			// Scales by the dimension that leaves the other one at least as large as the output,
			// so the crop below always has enough pixels.
			if (inRatio > outRatio) {
				// output has less aspect ratio - scale the image, trimming off
				// the sides
				final float scale = (float) height / (float) in.getHeight();

				// Scales from 0.9 up to 1 are skipped and the image is used as it is. It is then
				// at most about 11% too large and is simply cropped.
				if (scale < 0.9f || scale > 1f) {
					m.setScale(scale, scale);
				} else {
					m = null;
				}
			} else {
				final float scale = (float) width / (float) in.getWidth();

				if (scale < 0.9f || scale > 1f) {
					m.setScale(scale, scale);
				} else {
					m = null;
				}
			}

			Bitmap scaledBitmap = in;

			if (m != null) {
				scaledBitmap = Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), m, true);
			}

			final int horizExcess = Math.max(0, scaledBitmap.getWidth() - width);
			final int vertExcess = Math.max(0, scaledBitmap.getHeight() - height);

			out = Bitmap.createBitmap(scaledBitmap, horizExcess / 2, vertExcess / 2, width, height);

			// Recycles only the intermediate copy, never the caller's input.
			if (scaledBitmap != in && scaledBitmap != out) {
				scaledBitmap.recycle();
			}
		}

		return out;
	}

	/**
	 * Close closeable and eat the exception.
	 * 
	 * @param closeable
	 *            a closeable
	 */
	public static void closeQuietly(final Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (final Throwable ignore) {
			}
		}
	}

	/**
	 * Shows the dialog on the calling thread and runs job on a new thread. The dialog is dismissed
	 * through handler once the job ends.
	 */
	public static void runWithProgress(MonitoredActivity a, String title, String message, Runnable job, Handler handler) {
		ProgressDialog d = ProgressDialogs.showProgressDialogOptions(a, title, message, true, false);
		new Thread(new ProgressTask(a, job, d, handler)).start();
	}

	/**
	 * Rotate the source image by "angle" degrees.
	 * 
	 * @param source
	 *            a source image
	 * @param angle
	 *            rotation angle in degrees.
	 * @return rotated image
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// Filtered copy sized to the rotated bounds. Source is left untouched and not recycled.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	private static class ProgressTask extends MonitoredActivity.ActivityListener implements Runnable {
		private final MonitoredActivity activity;
		private final ProgressDialog dialog;
		private final Runnable task;
		private final Handler handler;

		public ProgressTask(MonitoredActivity a, Runnable task, ProgressDialog dialog, Handler handler) {
			this.activity = a;
			this.dialog = dialog;
			this.task = task;
			// Registers so the dialog follows the activity: hidden on stop, shown on start,
			// dismissed on destroy.
			a.addLifeCycleListener(this);
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				task.run();
			} finally {
				// In finally so the dialog is dismissed even when the job throws.
				handler.post(dismissTask);
			}
		}

		private final Runnable dismissTask = new Runnable() {

			@Override
			public void run() {
				activity.removeLifeCycleListener(ProgressTask.this);
				// Dismisses only while the dialog still has a window.
				if (dialog.getWindow() != null) {
					dialog.dismiss();
				}
			}
		};

		@Override
		public void onActivityDestroyed(MonitoredActivity activity) {
			// activity destroyed, dismiss the progress dialog
			dismissTask.run();
			// Drops a dismiss already posted by run so it does not run a second time.
			handler.removeCallbacks(dismissTask);
		}

		@Override
		public void onActivityStopped(MonitoredActivity activity) {
			// activity stopped, hide the progress dialog
			dialog.hide();
		}

		@Override
		public void onActivityStarted(MonitoredActivity activity) {
			// activity restarted, show the progress dialog
			dialog.show();
		}
	}
}
