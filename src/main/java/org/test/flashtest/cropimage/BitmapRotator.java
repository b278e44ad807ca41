package org.test.flashtest.cropimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Holds a bitmap and a rotation in degrees, and reports the bounds the bitmap takes once rotated.
 */
public class BitmapRotator {
	private Bitmap bitmap;
	private int rotation;

	public BitmapRotator(Bitmap bitmap) {
		this.bitmap = bitmap;
		rotation = 0;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public int getRotation() {
		return rotation;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Builds a matrix that rotates the bitmap about its center and moves it
	 * into the rotated bounds.
	 * 
	 * @return the rotation matrix, identity when there is no rotation
	 */
	public Matrix getRotationMatrix() {
		Matrix matrix = new Matrix();
		if (rotation != 0) {
			int xTranslation = bitmap.getWidth() / 2;
			int yTranslation = bitmap.getHeight() / 2;

			// Moves the bitmap's center to the origin, rotates about it, then shifts into the
			// rotated bounds. A 200x100 bitmap at 90 goes (-100,-50), rotate, then (+50,+100).
			matrix.preTranslate(-xTranslation, -yTranslation);
			matrix.postRotate(rotation);
			matrix.postTranslate(getRotatedWidth() / 2, getRotatedHeight() / 2);
		}
		return matrix;
	}

	public boolean isQuarterTurn() {
		// Integer division counts whole quarter turns, so 90, 270 and -90 swap width and height,
		// 180 does not, and 45 counts as no turn.
		int quarters = rotation / 90;
		return (quarters % 2) != 0;
	}

	public int getRotatedHeight() {
		return isQuarterTurn() ? bitmap.getWidth() : bitmap.getHeight();
	}

	public int getRotatedWidth() {
		return isQuarterTurn() ? bitmap.getHeight() : bitmap.getWidth();
	}
}
