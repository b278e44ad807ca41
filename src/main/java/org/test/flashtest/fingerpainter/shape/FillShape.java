package org.test.flashtest.fingerpainter.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Fills the whole picture with the paint's color; the point is where the user touched.
 */
public class FillShape extends BaseShape {
    public float x;
    public float y;

    public FillShape(Paint paint) {
        super(paint);
    }

    public void update(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint(mPaint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);
    }
}
