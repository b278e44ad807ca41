/*
 * Places a picture loaded from a file as a resizable shape. The constructor decodes the file
 * through the image loader with a 400 pixel target size and recolours it into bitmap with the
 * given colour and the image's alpha. setEndPoint, called as the drag moves, fits a scaled box of
 * the picture between startPoint and the end point and stores it in destRect and mBounds. draw
 * stretches the whole bitmap into destRect, offset by the summed effect and move values.
 */
package org.test.flashtest.fingerpainter.shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;

public class ImageShape extends BaseShape {
    static final String TAG = ImageShape.class.getSimpleName();

    /**
     * startPoint and endPoint are not created here; both must be assigned before setEndPoint,
     * which writes into endPoint.
     */
    public PointF startPoint;
    public PointF endPoint;
    Bitmap bitmap;
    final int size = 400;
    /**
     * Target rectangle for draw; it stays empty until setEndPoint runs with a bitmap.
     */
    Rect destRect = new Rect();
    public ImageShape(int color, Paint p, File bitmapFile) {
        super(p);
        final Uri data = Uri.fromFile(bitmapFile);
        DisplayImageOptions imageOptions =
                new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .build();
        ImageSize imageSize = new ImageSize(size, size);
        Bitmap bitmapStamp = ImageLoader.getInstance().loadImageSync(data.toString(), imageSize, imageOptions);
        if (bitmapStamp != null && !bitmapStamp.isRecycled()) {
            bitmap = Bitmap.createBitmap(bitmapStamp.getWidth(), bitmapStamp.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            Canvas canvas = new Canvas(bitmap);

            paint.setFilterBitmap(true);
            // DST_IN keeps the solid colour only where the loaded image has alpha, giving a
            // one-colour silhouette; the loaded bitmap is recycled once copied.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawColor(color);
            canvas.drawBitmap(bitmapStamp, 0, 0, paint);
            bitmapStamp.recycle();
        }
    }

    public void setEndPoint(float x, float y) {
        endPoint.x = x;
        endPoint.y = y;
        if (bitmap != null && !bitmap.isRecycled()) {
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();
            float xMulti = (endPoint.x - startPoint.x) / width;
            float yMulti = (endPoint.y - startPoint.y) / height;
            // One factor for both axes keeps the aspect ratio; e.g. a 200x100 bitmap dragged from
            // (0,0) to (100,80) gives factors 0.5 and 0.8, so 0.5 and a 100x50 box.
            float size = Math.min(Math.abs(xMulti), Math.abs(yMulti));
            float newWidth = width * size;
            float newHeight = height * size;
            float left;
            float right;
            float top;
            float bottom;
            // The box is anchored at startPoint and extends toward the drag; dragging to (-100,80)
            // instead gives left -100 and right 0.
            if (startPoint.x <= endPoint.x) {
                left = startPoint.x;
                right = startPoint.x + newWidth;
            } else {
                left = startPoint.x - newWidth;
                right = startPoint.x;
            }
            if (startPoint.y <= endPoint.y) {
                top = startPoint.y;
                bottom = startPoint.y + newHeight;
            } else {
                top = startPoint.y - newHeight;
                bottom = startPoint.y;
            }
            destRect.set((int) left, (int) top, (int) right, (int) bottom);
            mBounds.set((int) left, (int) top, (int) right, (int) bottom);
        } else {
            // Without a usable bitmap the bounds become the rectangle spanning the start and end
            // points.
            mBounds.set((int) startPoint.x, (int) startPoint.y, (int) startPoint.x, (int) startPoint.y);
            mBounds.union((int) endPoint.x, (int) endPoint.y);
        }
    }

    @Override
    public boolean hitTest(int x, int y) {
        // Inclusive box test; only effectX and effectY shift mBounds.
        return x >= mBounds.left + effectX && x <= mBounds.right + effectX && y >=  mBounds.top + effectY && y <= mBounds.bottom + effectY;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled()) {
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();
            Rect src = new Rect(0, 0, (int)width, (int)height);

            // Both branches draw the full bitmap scaled into destRect; the second wraps it in a
            // translation by the summed offsets.
            if (effectX + movedX == 0 && effectY + movedY == 0) {
                canvas.drawBitmap(bitmap, src, destRect, mPaint);
            } else {
                canvas.save();
                final float x = effectX + movedX;
                final float y = effectY + movedY;

                canvas.translate(x, y);
                canvas.drawBitmap(bitmap, src, destRect, mPaint);
                canvas.restore();
            }
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
