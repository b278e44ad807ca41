/*
 * Holds a bitmap together with a rotation angle and derives the size of the rotated image and a
 * matrix that draws it rotated. setBitmap records the source width and height and then recomputes
 * the rotated bounds, and setRotation recomputes them as well, so getMatrix always uses the bounds
 * from the most recent of these calls. The constructor reduces the angle modulo 360, but
 * setRotation stores the value it is given unchanged.
 */
package org.test.flashtest.viewer.zoom;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;

public class BitmapRotator {
	private Bitmap bitmap;
	private int rotatedWidth;
	private int rotatedHeight;
	private int originalWidth;
	private int originalHeight;
	private int rotation;

	public BitmapRotator(Bitmap bitmap, int rotation) {
		// Java's remainder keeps the sign, so 450 becomes 90 and -90 stays -90.
		this.rotation = rotation % 360;
		setBitmap(bitmap);
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
		computeRotatedSize();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// With a null bitmap the previous dimensions and rotated size are kept.
		if (this.bitmap != null) {
			originalWidth = bitmap.getWidth();
			originalHeight = bitmap.getHeight();
			computeRotatedSize();
		}
	}

	/**
	 * Maps the bitmap rectangle through a rotation and keeps only the size of the resulting
	 * bounding box, so the translations do not change the result; a 200x100 bitmap at 90 degrees
	 * gives 100x200.
	 */
	private void computeRotatedSize() {
		Matrix m = new Matrix();
		int cx = originalWidth / 2;
		int cy = originalHeight / 2;
		m.preTranslate(-cx, -cy);
		m.postRotate(rotation);
		m.postTranslate(cx, cx);

		RectF bounds = new RectF(0, 0, originalWidth, originalHeight);
		m.mapRect(bounds);
		rotatedWidth = (int) bounds.width();
		rotatedHeight = (int) bounds.height();
	}

	public Matrix getMatrix() {
		Matrix m = new Matrix();
		// An angle of zero returns the identity matrix.
		if (rotation != 0) {
			int cx = originalWidth / 2;
			int cy = originalHeight / 2;
			m.preTranslate(-cx, -cy);
			m.postRotate(rotation);
			// Moves the rotated image's center to the center of the rotated bounds, so the image
			// fills (0,0) to (rotatedWidth, rotatedHeight).
			m.postTranslate(rotatedWidth / 2, rotatedHeight / 2);
		}
		return m;
	}

	public int getDisplayWidth() {
		if (bitmap != null) {
			return isQuarterTurn() ? bitmap.getWidth() : bitmap.getHeight();
		} else {
			return 0;
		}
	}

	public int getDisplayHeight() {
		if (bitmap != null) {
			return isQuarterTurn() ? bitmap.getHeight() : bitmap.getWidth();
		} else {
			return 0;
		}
	}

	public void recycle() {
		if (bitmap != null) {
			// bitmaps are only recycled explicitly before API 11
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			// The reference is cleared on every API level, so the display size getters return 0
			// afterwards.
			bitmap = null;
		}
	}

	public boolean isQuarterTurn() {
		// Integer division counts whole quarter turns: 90 gives 1 (odd, true), 180 gives 2
		// (false), 270 gives 3 (true), and 45 gives 0 (false).
		return (rotation / 90) % 2 != 0;
	}

}
