/*
 * Paints a freehand stroke by stamping a tinted bitmap along the touch path. A constructor loads a
 * stamp image, either an app resource or a file read through the image loader, at brushSize
 * square, and createStamp turns it into a one-colour copy that keeps the image's alpha. addPoint
 * feeds appendPoint, which keeps only points that moved at least 4 pixels and grows mBounds around
 * them. draw then walks neighbouring kept points and stamps copies along each segment, shifted by
 * the summed effect and move offsets.
 */
package org.test.flashtest.fingerpainter.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.util.ArrayList;

public class BrushStroke extends BaseShape {
    /**
     * Minimum change along x or y, in pixels, before appendPoint keeps a new point.
     */
    final float spacing = 4.0f;
    private PointF startPoint;
    private PointF currentPoint;
    private ArrayList<PointF> points = new ArrayList<PointF>();
    /**
     * Last kept point; both start at 0, so the first addPoint is measured against the origin
     * rather than the start point.
     */
    private float lastX, lastY;
    private Bitmap stamp;

    public BrushStroke(Context context, int color, int brushSize, int stampId, float startX, float startY, Paint p) {
        super(p);
        startPoint = new PointF(startX, startY);
        currentPoint = new PointF(startX, startY);

        // Bounds start as an empty rectangle at the start point and are widened only by
        // appendPoint.
        mBounds.set((int) startX, (int) startY, (int) startX, (int) startY);

        Bitmap originalStamp = BitmapFactory.decodeResource(context.getResources(), stampId);
        Bitmap scaledStamp = Bitmap.createScaledBitmap(originalStamp, brushSize, brushSize, true);
        // createScaledBitmap can hand back the same bitmap when no scaling is needed, so the
        // original is recycled only when a separate scaled copy exists.
        if (scaledStamp != originalStamp) {
            if (originalStamp != null && !originalStamp.isRecycled()) {
                originalStamp.recycle();
            }
        }
        createStamp(color, scaledStamp);
    }

    public BrushStroke(Context context, int color, int brushSize, File inFile, float startX, float startY, Paint p) {
        super(p);
        startPoint = new PointF(startX, startY);
        currentPoint = new PointF(startX, startY);

        mBounds.set((int) startX, (int) startY, (int) startX, (int) startY);

        Uri imageURI = Uri.fromFile(inFile);
        DisplayImageOptions imageOptions =
                new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .build();
        ImageSize imageSize = new ImageSize(brushSize, brushSize);
        // If no bitmap comes back, createStamp leaves stamp null and draw paints nothing.
        Bitmap scaledStamp = ImageLoader.getInstance().loadImageSync(imageURI.toString(), imageSize, imageOptions);
        createStamp(color, scaledStamp);
    }

    /**
     * Fills a new ARGB bitmap with the colour, then draws the source with DST_IN, which keeps the
     * colour but multiplies its alpha by the source's alpha, giving the source's silhouette in one
     * colour. The source is recycled afterwards, so callers must not reuse it.
     */
    private void createStamp(int color, Bitmap bitmapStamp) {
        if (bitmapStamp != null) {
            stamp = Bitmap.createBitmap(bitmapStamp.getWidth(), bitmapStamp.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();

            Canvas canvas = new Canvas(stamp);

            paint.setFilterBitmap(false);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawColor(color);
            canvas.drawBitmap(bitmapStamp, 0, 0, paint);
            if (!bitmapStamp.isRecycled()) {
                bitmapStamp.recycle();
            }
        }
    }

    /**
     * Records the latest touch position even when appendPoint rejects it as too close.
     */
    public void addPoint(final float pointX, final float pointY) {
        currentPoint.x = pointX;
        currentPoint.y = pointY;
        appendPoint(pointX, pointY);
    }

    /**
     * Inclusive test against mBounds shifted by effectX and effectY only; movedX and movedY are
     * not added here.
     */
    @Override public boolean hitTest(int x, int y) {
        return x >= mBounds.left + effectX && x <= mBounds.right + effectX && y >=  mBounds.top + effectY && y <= mBounds.bottom + effectY;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (stamp == null) return;

        // With no net offset the canvas is used as is; otherwise save, translate and restore keep
        // the offset from leaking into later drawing.
        if (effectX + movedX == 0 && effectY + movedY == 0) {
            drawStamps(canvas);
        } else {
            canvas.save();
            final float x = effectX + movedX;
            final float y = effectY + movedY;
            canvas.translate(x, y);
            drawStamps(canvas);
            canvas.restore();
        }
    }

    private void appendPoint(final float pointX, final float pointY) {
        final float diffX = Math.abs(pointX - lastX);
        final float diffY = Math.abs(pointY - lastY);
        Rect boundary = new Rect();

        // Example: last kept (100,100) and new (102,103) give diffs 2 and 3, so the point is
        // dropped; (104,101) passes on x.
        if (diffX >= spacing || diffY >= spacing) {
            PointF p = new PointF(pointX, pointY);
            points.add(p);
            lastX = pointX;
            lastY = pointY;
            // Bounds grow with a 10 pixel margin, on one side per axis per point because of the
            // else-if; e.g. right 50 and x 45 gives 45 > 40, so right becomes 55.
            if (pointX > mBounds.right - 10) {
                mBounds.right = (int) pointX + 10;
            } else if (pointX < mBounds.left + 10) {
                mBounds.left = (int) pointX - 10;
            }
            if (pointY > mBounds.bottom - 10) {
                mBounds.bottom = (int) pointY + 10;
            } else if (pointY < mBounds.top + 10) {
                mBounds.top = (int) pointY - 10;
            }
            // Left and top are clamped at 0, so the bounds never reach negative coordinates.
            if (mBounds.left < 0) mBounds.left = 0;
            if (mBounds.top < 0) mBounds.top = 0;
        }
    }

    /**
     * For each neighbouring pair B, C it evaluates a quadratic Bezier from B to C with their
     * midpoint as control, which traces the straight segment, at evenly spaced t, and draws the
     * stamp with its top-left corner at each sample.
     */
    private void drawStamps(Canvas canvas) {
        PointF mid;
        PointF A, B, C;
        PointF point;

        final int len = points.size();
        if (len > 1) {
            for (int i=1; i < len; i++) {
                B = points.get(i - 1);
                C = points.get(i);
                mid = scale(add(C, B), 0.5f);
                float diffDistance = (float) ((double) stamp.getWidth());
                // Samples per segment are distance divided by stamp width; e.g. B (0,0), C (40,0)
                // and width 10 give 4 samples at t 0, 0.25, 0.5 and 0.75, i.e. x 0, 10, 20 and 30.
                int iterations = (int) (distance(B, C) / diffDistance);
                if (iterations == 0) {
                    // A segment shorter than the stamp width removes C from points and ends this
                    // draw call, so later segments are not drawn in this pass.
                    points.remove(C);
                    return;
                }

                float t = 0;
                for (int j=0; j < iterations; j++) {
                    A = scale(B, (float)Math.pow((1.0f - t), 2.0));
                    float rt = 2.0f * (1.0f - t) * t;
                    A = add(A, scale(mid, rt));
                    A = add(A, scale(C, t * t));
                    point = A;

                    // Rect.contains excludes the right and bottom edges and fails for an empty
                    // rect, so only samples inside mBounds get a stamp.
                    if (mBounds.contains((int) point.x, (int) point.y)) {
                        canvas.drawBitmap(stamp, point.x, point.y, mPaint);
                    }
                    t += 1.0f / iterations;
                }
            }
        }
    }

    /*
     * vector and math
     */
    public PointF add(PointF a, PointF b) {
        // Each vector helper here returns a new PointF or a float and leaves its arguments
        // unchanged.
        return new PointF(a.x + b.x, a.y + b.y);
    }

    public float distance(PointF a, PointF b) {
        return length(subtract(a, b));
    }

    public float dot(PointF a, PointF b) {
        return (a.x * b.x + a.y * b.y);
    }

    public float length(PointF v) {
        return (float) Math.sqrt(lengthSquared(v));
    }

    public float lengthSquared(PointF v) {
        return dot(v, v);
    }

    public PointF scale(PointF a, float b) {
        return (new PointF(a.x * b, a.y * b));
    }

    public PointF subtract(PointF a, PointF b) {
        return (new PointF(a.x - b.x, a.y - b.y));
    }

    public Bitmap getStamp() {
        return stamp;
    }
}
