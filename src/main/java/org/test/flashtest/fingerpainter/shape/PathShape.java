/*
 * Keeps the touch-down point and rebuilds the heart from four cubic curves on every update. The
 * constructor's first update gives a heart of size zero at that point.
 */
package org.test.flashtest.fingerpainter.shape;

import android.graphics.Paint;

/**
 * A heart in the square dragged from the touch-down point to the current point.
 */
public class PathShape extends BaseShape {
    private final float startX;
    private final float startY;

    public PathShape(float x, float y, Paint paint) {
        super(paint);
        startX = x;
        startY = y;
        update(x, y);
    }

    public void update(float x, float y) {
        // The square takes the shorter side of the drag and grows away from the start: start (100,
        // 100) dragged to (40, 180) gives size 60, left 40, top 100.
        float size = Math.min(Math.abs(x - startX), Math.abs(y - startY));
        float left = x >= startX ? startX : startX - size;
        float top = y >= startY ? startY : startY - size;
        float cx = left + size / 2;
        mPath.reset();
        // The outline starts at the dip between the lobes, goes round the left lobe down to the
        // tip at the bottom centre, then back up round the right lobe.
        mPath.moveTo(cx, top + size * 0.3f);
        mPath.cubicTo(cx - size * 0.1f, top, left - size * 0.05f, top, left, top + size * 0.3f);
        mPath.cubicTo(left, top + size * 0.6f, cx - size * 0.2f, top + size * 0.8f, cx, top + size);
        mPath.cubicTo(cx + size * 0.2f, top + size * 0.8f, left + size, top + size * 0.6f, left + size, top + size * 0.3f);
        mPath.cubicTo(left + size * 1.05f, top, cx + size * 0.1f, top, cx, top + size * 0.3f);
        mPath.close();
        setBounds(left, top, left + size, top + size);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }
}
