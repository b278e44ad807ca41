/*
 * Wraps a bitmap with a rotation angle in degrees and works out the size of its bounds after
 * rotation by mapping the original rectangle through a matrix that rotates about the bitmap's
 * centre. getRotationMatrix builds a drawing matrix that rotates the bitmap about its centre and
 * moves it into those rotated bounds. The bounds are recomputed whenever the bitmap or the
 * rotation changes.
 */
package org.dalvero.zipperplus.photocalendar.fastloader;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;

public class RotatableBitmap {
    private int rotation = 0;
    private Bitmap bitmap;
    
    private int rotatedWidth;
    private int rotatedHeight;
    private int originalWidth;
    private int originalHeight;
    
    public RotatableBitmap(Bitmap bitmap, int rotation) {
        // The constructor reduces the angle to below 360, e.g. 450 becomes 90, while setRotation
        // stores its value unchanged.
        this.rotation = rotation % 360;
        setBitmap(bitmap);
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
        updateBounds();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (this.bitmap != null) {
            originalWidth = bitmap.getWidth();
            originalHeight = bitmap.getHeight();
            updateBounds();
        }
    }
    
    private void updateBounds() {
	    Matrix rotMat = new Matrix();
        // Moves the centre of the bitmap to the origin so postRotate turns it about its centre.
        rotMat.preTranslate(-originalWidth / 2, -originalHeight / 2);
	    rotMat.postRotate(rotation);
	    rotMat.postTranslate(originalWidth/2, originalWidth/2);
		RectF boundingRect = new RectF(0, 0, originalWidth, originalHeight);
		rotMat.mapRect(boundingRect);
		rotatedWidth = (int) boundingRect.width();
		rotatedHeight = (int) boundingRect.height();
	}
	
	/**
	 * Returns the identity matrix when there is no rotation; otherwise the bitmap is rotated about
	 * its centre and then shifted so that centre lands in the middle of the rotated bounds.
	 */
	public Matrix getRotationMatrix() {
        Matrix rotMat = new Matrix();
        if (rotation != 0) {
            rotMat.preTranslate(-originalWidth / 2, -originalHeight / 2);
            rotMat.postRotate(rotation);
            rotMat.postTranslate(rotatedWidth / 2, rotatedHeight / 2);
        }
        return rotMat;
    }
    
    public int getWidth() {
        return isRotated90() ? bitmap.getWidth() : bitmap.getHeight();
    }
    
    public int getHeight() {
        return isRotated90() ? bitmap.getHeight() : bitmap.getWidth();
    }
    
    public void recycle() {
		if (bitmap!=null) {
			// The bitmap is recycled explicitly only below Honeycomb; on newer versions the
			// reference is just dropped.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				if (!bitmap.isRecycled())
					bitmap.recycle();
			}
			bitmap = null;
		}
    }
    
    public boolean isRotated90() {
        // True for odd quarter turns, e.g. 270 / 90 = 3 is odd so true, while 180 / 90 = 2 gives
        // false.
        return (rotation / 90) % 2 != 0;
    }
}
