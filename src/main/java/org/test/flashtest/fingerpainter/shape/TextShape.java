/*
 * Draws a string either along mPath or at a fixed position, shifted by the summed effect and move
 * offsets when they are non-zero.
 */
package org.test.flashtest.fingerpainter.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import org.test.flashtest.fingerpainter.path.ShapePath;

public class TextShape extends BaseShape {

    public PointF position;
    public String text;
    public boolean onPath;

    public TextShape(ShapePath path, Paint paint, boolean inOnPath, float x, float y, String t) {
        super(path, paint);
        onPath = inOnPath;
        position = new PointF(x, y);
        text = t;
    }

    @Override
    public boolean hitTest(int x, int y) {
        // Inclusive box test against mBounds shifted by effectX and effectY only.
        return x >= mBounds.left + effectX && x <= mBounds.right + effectX && y >=  mBounds.top + effectY && y <= mBounds.bottom + effectY;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (effectX + movedX == 0 && effectY + movedY == 0) {
            // With onPath the text starts at the beginning of mPath with zero offsets along and
            // away from it; otherwise position is the baseline origin of the text.
            if (onPath) {
                canvas.drawTextOnPath(text, mPath, 0, 0, mPaint);
            } else {
                canvas.drawText(text, position.x, position.y, mPaint);
            }
        } else {
            canvas.save();
            final float x = effectX + movedX;
            final float y = effectY + movedY;
            canvas.translate(x, y);

            if (onPath) {
                canvas.drawTextOnPath(text, mPath, 0, 0, mPaint);
            } else {
                canvas.drawText(text, position.x, position.y, mPaint);
            }
            canvas.restore();
        }
    }
}
