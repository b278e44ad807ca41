/*
 * Draws a five-pointed star sized by a drag. The constructor builds the star at startPoint with
 * zero size. setEndPoint rebuilds mPath each time the end point moves, picking one of four
 * quadrant layouts so the star sits between the start point and the drag direction, and sets
 * mBounds to the star's box. draw renders mPath with mPaint, shifted by the summed effect and move
 * offsets.
 */
package org.test.flashtest.fingerpainter.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import org.test.flashtest.fingerpainter.path.ShapePath;

public class MarkerShape extends BaseShape {
    private PointF startPoint;
    private PointF endPoint;

    public MarkerShape(float x, float y, Paint p) {
        super(p);
        startPoint = new PointF(x, y);
        endPoint = new PointF(x, y);

        mBounds.set((int) x, (int) y, (int) x, (int) y);

        // Start and end are equal here, so diff and half are 0 and every vertex lands on the start
        // point until setEndPoint runs.
        float diff = Math.min(Math.abs(endPoint.x - startPoint.x), Math.abs(endPoint.y - startPoint.y));
        float half = diff / 2f;
        mPath = new ShapePath();
        // WINDING counts the overlapping centre of the star as inside, so a fill covers the middle
        // pentagon as well as the points.
        mPath.setFillType(Path.FillType.WINDING);
        // Vertices are fractions of diff: x runs from 0.5 to 1.5 and y from 0.5 to 1.45, so the
        // star is diff wide and 0.95 diff tall before the offset is subtracted.
        mPath.moveTo(startPoint.x + diff * 0.5f - half, startPoint.y + diff * 0.84f - half);// top
        mPath.lineTo(startPoint.x + diff * 1.5f - half, startPoint.y + diff * 0.84f - half);// right
        mPath.lineTo(startPoint.x + diff * 0.68f - half, startPoint.y + diff * 1.45f - half);// left bottom
        mPath.lineTo(startPoint.x + diff * 1.0f - half, startPoint.y + diff * 0.50f - half);// top
        mPath.lineTo(startPoint.x + diff * 1.32f - half, startPoint.y + diff * 1.45f - half);// right bottom
        mPath.lineTo(startPoint.x + diff * 0.5f - half, startPoint.y + diff * 0.84f - half);// left
        mPath.close();
    }

    public void setEndPoint(float x, float y) {
        endPoint.x = x;
        endPoint.y = y;
        mPath.reset();
        // The star is sized by the shorter drag side so it fits both; e.g. start (100,100) and end
        // (160,140) give diff 40 and half 20.
        float diff = Math.min(Math.abs(endPoint.x - startPoint.x), Math.abs(endPoint.y - startPoint.y));
        float half = diff / 2f;

        // The four >= tests together cover every pair of points, so one branch always runs, and
        // equal coordinates go to the earliest match. Dragging down-right, subtracting half puts
        // the star's top-left at startPoint; with the example numbers mBounds becomes
        // (100,100,140,138).
        if (endPoint.x >= startPoint.x && endPoint.y >= startPoint.y) {
            mPath.moveTo(startPoint.x + diff * 0.5f - half, startPoint.y + diff * 0.84f - half);// top
            mPath.lineTo(startPoint.x + diff * 1.5f - half, startPoint.y + diff * 0.84f - half);// right
            mPath.lineTo(startPoint.x + diff * 0.68f - half, startPoint.y + diff * 1.45f - half);// left bottom
            mPath.lineTo(startPoint.x + diff * 1.0f - half, startPoint.y + diff * 0.50f - half);// top
            mPath.lineTo(startPoint.x + diff * 1.32f - half, startPoint.y + diff * 1.45f - half);// right bottom
            mPath.lineTo(startPoint.x + diff * 0.5f - half, startPoint.y + diff * 0.84f - half);// left

            mBounds.set((int) (startPoint.x + diff * 0.5f - half),
                    (int) (startPoint.y + diff * 0.5f - half),
                    (int) (startPoint.x + diff * 1.5f - half),
                    (int) (startPoint.y + diff * 1.45f - half)
            );
        } else if (startPoint.x >= endPoint.x && startPoint.y >= endPoint.y) {
            // Dragging up-left, offsets equal to the largest fractions 1.5 and 1.45 put the star's
            // bottom-right at startPoint. The same vertices are traversed in reverse order, which
            // WINDING fills the same way.
            float offsetX = diff * 1.5f;
            float offsetY = diff * 1.45f;
            mPath.moveTo(startPoint.x + diff * 1.5f - offsetX, startPoint.y + diff * 0.84f - offsetY);// top right
            mPath.lineTo(startPoint.x + diff * 0.5f - offsetX, startPoint.y + diff * 0.84f - offsetY);// left
            mPath.lineTo(startPoint.x + diff * 1.32f - offsetX, startPoint.y + diff * 1.45f - offsetY);// right bottom
            mPath.lineTo(startPoint.x + diff * 1.0f - offsetX, startPoint.y + diff * 0.50f - offsetY);// top
            mPath.lineTo(startPoint.x + diff * 0.68f - offsetX, startPoint.y + diff * 1.45f - offsetY);// left bottom
            mPath.lineTo(startPoint.x + diff * 1.5f - offsetX, startPoint.y + diff * 0.84f - offsetY);// top right

            mBounds.set((int) (startPoint.x + diff * 0.5f - offsetX),
                    (int) (startPoint.y + diff * 0.5f - offsetY),
                    (int) (startPoint.x + diff * 1.5f - offsetX),
                    (int) (startPoint.y + diff * 1.45f - offsetY)
            );
        } else if (startPoint.x >= endPoint.x && endPoint.y >= startPoint.y) {
            // Dragging down-left, the 1.5 diff x offset puts the right edge at startPoint.x and
            // the 0.5 diff y offset puts the top at startPoint.y.
            float offsetX = diff * 1.5f;
            float offsetY = diff * 0.5f;
            mPath.moveTo(startPoint.x + diff * 1.5f - offsetX, startPoint.y + diff * 0.84f - offsetY);// top right
            mPath.lineTo(startPoint.x + diff * 0.5f - offsetX, startPoint.y + diff * 0.84f - offsetY);// left
            mPath.lineTo(startPoint.x + diff * 1.32f - offsetX, startPoint.y + diff * 1.45f - offsetY);// right bottom
            mPath.lineTo(startPoint.x + diff * 1.0f - offsetX, startPoint.y + diff * 0.50f - offsetY);// top
            mPath.lineTo(startPoint.x + diff * 0.68f - offsetX, startPoint.y + diff * 1.45f - offsetY);// left bottom
            mPath.lineTo(startPoint.x + diff * 1.5f - offsetX, startPoint.y + diff * 0.84f - offsetY);// top right

            mBounds.set((int) (startPoint.x + diff * 0.5f - offsetX),
                    (int) (startPoint.y + diff * 0.5f - offsetY),
                    (int) (startPoint.x + diff * 1.5f - offsetX),
                    (int) (startPoint.y + diff * 1.45f - offsetY)
            );
        } else if (endPoint.x >= startPoint.x && startPoint.y >= endPoint.y) {
            // Dragging up-right, the left edge sits at startPoint.x and the bottom, fraction 1.45,
            // at startPoint.y.
            float offsetX = diff * 0.5f;
            float offsetY = diff * 1.45f;
            mPath.moveTo(startPoint.x + diff * 0.5f - offsetX, startPoint.y + diff * 0.84f - offsetY);// top
            mPath.lineTo(startPoint.x + diff * 1.5f - offsetX, startPoint.y + diff * 0.84f - offsetY);// right
            mPath.lineTo(startPoint.x + diff * 0.68f - offsetX, startPoint.y + diff * 1.45f - offsetY);// left bottom
            mPath.lineTo(startPoint.x + diff * 1.0f - offsetX, startPoint.y + diff * 0.50f - offsetY);// top
            mPath.lineTo(startPoint.x + diff * 1.32f - offsetX, startPoint.y + diff * 1.45f - offsetY);// right bottom
            mPath.lineTo(startPoint.x + diff * 0.5f - offsetX, startPoint.y + diff * 0.84f - offsetY);// left

            mBounds.set((int) (startPoint.x + diff * 0.5f - offsetX),
                    (int) (startPoint.y + diff * 0.5f - offsetY),
                    (int) (startPoint.x + diff * 1.5f - offsetX),
                    (int) (startPoint.y + diff * 1.45f - offsetY)
            );
        }
        // The last lineTo already returns to the first vertex; close marks the contour closed so a
        // stroked outline joins there rather than ending.
        mPath.close();
    }

    @Override
    public boolean hitTest(int x, int y) {
        // Inclusive box test; only effectX and effectY shift mBounds, not movedX and movedY.
        return x >= mBounds.left + effectX && x <= mBounds.right + effectX && y >=  mBounds.top + effectY && y <= mBounds.bottom + effectY;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // Translation is applied only when the summed offsets are non-zero, inside save and
        // restore so later drawing is unaffected.
        if (effectX + movedX == 0 && effectY + movedY == 0) {
            canvas.drawPath(mPath, mPaint);
        } else {
            canvas.save();
            final float x = effectX + movedX;
            final float y = effectY + movedY;

            canvas.translate(x, y);
            canvas.drawPath(mPath, mPaint);
            canvas.restore();
        }
    }
}
