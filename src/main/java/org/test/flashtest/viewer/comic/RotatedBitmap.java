/*
 * Pairs a bitmap with a rotation angle and keeps the size of its rotated bounding box, recomputed
 * whenever the bitmap or the rotation changes.
 */
package org.test.flashtest.viewer.comic;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;

public class RotatedBitmap {

    private Bitmap bitmap;

    private int bitmapWidth;
    private int bitmapHeight;
    private int rotation;
    private int width;
    private int height;

    public RotatedBitmap(Bitmap bitmap, int degree) {
        // The angle is reduced modulo 360, so 450 becomes 90 and -90 stays -90; setRotation stores
        // its argument as given.
        this.rotation = degree % 360;
        setBitmap(bitmap);
    }

    public void setRotation(int degree) {
        this.rotation = degree;
        updateBounds();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (this.bitmap != null) {
            bitmapWidth = this.bitmap.getWidth();
            bitmapHeight = this.bitmap.getHeight();
            updateBounds();
        }
    }

    /**
     * Width and height come from mapping the bitmap rectangle through the rotation, so 200x100 at
     * 90 degrees gives 100x200 and at 45 degrees about 212x212.
     */
    private void updateBounds() {
        Matrix matrix = new Matrix();
        int halfWidth = bitmapWidth / 2;
        int halfHeight = bitmapHeight / 2;
        matrix.preTranslate(-halfWidth, -halfHeight);
        matrix.postRotate(rotation);
        matrix.postTranslate(halfWidth, halfWidth);
        RectF mappedRect = new RectF(0, 0, bitmapWidth, bitmapHeight);
        matrix.mapRect(mappedRect);
        width = (int) mappedRect.width();
        height = (int) mappedRect.height();
    }
    
    /**
     * Moves the bitmap centre to the origin, rotates, then moves it to the centre of the rotated
     * box so the image lands at 0,0 without clipping; with no rotation the identity matrix is
     * returned.
     */
    public Matrix createMatrix() {
        Matrix matrix = new Matrix();
        if (rotation != 0) {
            matrix.preTranslate(-(bitmapWidth / 2), -(bitmapHeight / 2));
            matrix.postRotate(rotation);
            matrix.postTranslate(width / 2, height / 2);
        }
        return matrix;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void recycle() {
        if (bitmap != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }

            bitmap = null;
        }
    }
}
