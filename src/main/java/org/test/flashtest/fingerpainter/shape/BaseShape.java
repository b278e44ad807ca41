package org.test.flashtest.fingerpainter.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.test.flashtest.fingerpainter.path.ShapePath;

/**
 * A shape of the drawing: a path drawn with a paint (and an optional outline paint under it).
 * mBounds is its area, used to select it; a selected shape can be moved, which shifts it by
 * effectX/effectY (moves already made) plus movedX/movedY (the move in progress). Freehand lines
 * (this class itself) can't be selected.
 */
public class BaseShape {
    public ShapePath mPath;
    public Paint mPaint;
    public Paint mOutlinePaint;
    public Rect mBounds = new Rect();
    public float effectX;
    public float effectY;
    public float movedX;
    public float movedY;
    /** True once the shape is drawn into the picture and kept for undo. */
    public boolean committed;

    private float moveStartX;
    private float moveStartY;

    public BaseShape(Paint paint) {
        this(new ShapePath(), paint, null);
    }

    public BaseShape(ShapePath path, Paint paint) {
        this(path, paint, null);
    }

    public BaseShape(ShapePath path, Paint paint, Paint outlinePaint) {
        mPath = path;
        mPaint = paint;
        mOutlinePaint = outlinePaint;
    }

    /** Whether (x, y) lies on the shape as it is shown now. */
    public boolean hitTest(int x, int y) {
        return x >= mBounds.left + effectX && x <= mBounds.right + effectX && y >= mBounds.top + effectY && y <= mBounds.bottom + effectY;
    }

    public boolean isSelectable() {
        return false;
    }

    /** Whether the shape is still the one being drawn or edited, not yet part of the picture. */
    public boolean isActive() {
        return !committed;
    }

    public void beginMove(float x, float y) {
        moveStartX = x;
        moveStartY = y;
        movedX = 0;
        movedY = 0;
    }

    public void move(float x, float y) {
        movedX = x - moveStartX;
        movedY = y - moveStartY;
    }

    public void endMove() {
        effectX += movedX;
        effectY += movedY;
        movedX = 0;
        movedY = 0;
    }

    public void draw(Canvas canvas) {
        final float x = effectX + movedX;
        final float y = effectY + movedY;
        canvas.save();
        canvas.translate(x, y);
        if (mOutlinePaint != null) {
            canvas.drawPath(mPath, mOutlinePaint);
        }
        canvas.drawPath(mPath, mPaint);
        canvas.restore();
    }

    /** Frames a selectable shape that is not yet part of the picture. */
    public void drawSelection(Canvas canvas, Paint selectionPaint) {
        if (isSelectable() && !committed) {
            final float x = effectX + movedX;
            final float y = effectY + movedY;
            canvas.drawRect(mBounds.left + x, mBounds.top + y, mBounds.right + x, mBounds.bottom + y, selectionPaint);
        }
    }

    /** Sets mBounds to the rectangle spanned by two points, widened by the stroke. */
    protected void setBounds(float x1, float y1, float x2, float y2) {
        int pad = (int) Math.ceil(mPaint != null ? mPaint.getStrokeWidth() / 2 + 1 : 1);
        mBounds.set((int) Math.min(x1, x2) - pad, (int) Math.min(y1, y2) - pad, (int) Math.max(x1, x2) + pad,
                (int) Math.max(y1, y2) + pad);
    }
}
