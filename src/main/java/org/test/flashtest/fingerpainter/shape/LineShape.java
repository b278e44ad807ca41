/*
 * Keeps only its two end points and draws them directly, not through the path, adding the move
 * offset to both.
 */
package org.test.flashtest.fingerpainter.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

/**
 * A straight line from startPoint to endPoint.
 */
public class LineShape extends BaseShape {
    public PointF startPoint;
    public PointF endPoint;

    /**
     * startPoint and endPoint are not created here, so both must be set before the first update or
     * draw.
     */
    public LineShape(Paint paint) {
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
        canvas.drawLine(startPoint.x + x, startPoint.y + y, endPoint.x + x, endPoint.y + y, mPaint);
    }
}
