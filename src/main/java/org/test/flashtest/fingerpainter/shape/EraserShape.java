package org.test.flashtest.fingerpainter.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.test.flashtest.fingerpainter.path.ShapePath;

/**
 * An eraser stroke: its path drawn with a clearing paint. While erasing, a ring of the eraser's
 * size shows where the finger is.
 */
public class EraserShape extends BaseShape {
    private final Paint cursorPaint;

    public EraserShape(ShapePath path, Paint paint) {
        super(path, paint);
        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(true);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(2);
        cursorPaint.setColor(Color.GRAY);
    }

    public void drawOverlay(Canvas canvas) {
        float radius = Math.max(mPaint.getStrokeWidth() / 2, 2);
        canvas.drawCircle(mPath.getLastX(), mPath.getLastY(), radius, cursorPaint);
    }
}
