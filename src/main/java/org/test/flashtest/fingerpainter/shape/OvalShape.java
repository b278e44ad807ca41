/*
 * Drag updates keep the oval's own rectangle and the selection box in step; drawing works on a
 * shifted copy, so a move never changes the stored rectangle.
 */
package org.test.flashtest.fingerpainter.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * An oval inside bounds, the rectangle dragged from startPoint to endPoint.
 */
public class OvalShape extends BaseShape {
    public PointF startPoint;
    public PointF endPoint;
    public RectF bounds;

    public OvalShape(Paint paint) {
        super(paint);
    }

    public void update(float x, float y) {
        endPoint.x = x;
        endPoint.y = y;
        // Min and max order the corners, so dragging up or left still gives a positive width and
        // height; startPoint, endPoint and bounds must all be set before this runs.
        bounds.set(Math.min(startPoint.x, x), Math.min(startPoint.y, y), Math.max(startPoint.x, x), Math.max(startPoint.y, y));
        setBounds(startPoint.x, startPoint.y, x, y);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        RectF r = new RectF(bounds);
        r.sort();
        r.offset(effectX + movedX, effectY + movedY);
        canvas.drawOval(r, mPaint);
    }
}
