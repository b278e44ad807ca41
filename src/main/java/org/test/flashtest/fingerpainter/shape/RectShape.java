/*
 * Keeps two corners and draws the rectangle from them directly, not through the path, adding the
 * move offset to both; startPoint and endPoint must be set before update or draw.
 */
package org.test.flashtest.fingerpainter.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

/**
 * A rectangle with corners startPoint and endPoint.
 */
public class RectShape extends BaseShape {
    public PointF startPoint;
    public PointF endPoint;

    public RectShape(Paint paint) {
        super(paint);
    }

    public void update(float x, float y) {
        endPoint.x = x;
        endPoint.y = y;
        setBounds(startPoint.x, startPoint.y, x, y);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        final float x = effectX + movedX;
        final float y = effectY + movedY;
        // Min and max order the corners, so a rectangle dragged up or left still draws, while the
        // stored points stay as dragged.
        canvas.drawRect(Math.min(startPoint.x, endPoint.x) + x, Math.min(startPoint.y, endPoint.y) + y,
                Math.max(startPoint.x, endPoint.x) + x, Math.max(startPoint.y, endPoint.y) + y, mPaint);
    }
}
