/*
 * Keeps the arrow's start fixed and rebuilds the whole path on every update, so each drag needs
 * only the new tip. The constructor calls update once, so a fresh arrow already has a path and
 * bounds, though with no head yet.
 */
package org.test.flashtest.fingerpainter.shape;

import android.graphics.Paint;

/**
 * An arrow from the touch-down point to the current point, its head size following the brush
 * size.
 */
public class BrushShape extends BaseShape {
    private final float startX;
    private final float startY;
    private final float headSize;

    public BrushShape(float x, float y, int brushSize, Paint paint) {
        super(paint);
        startX = x;
        startY = y;
        // Twice the brush size, but never under 20: brush 6 gives 20, brush 15 gives 30.
        headSize = Math.max(brushSize * 2f, 20f);
        update(x, y);
    }

    public void update(float x, float y) {
        mPath.reset();
        mPath.moveTo(startX, startY);
        mPath.lineTo(x, y);
        // Direction from start to tip; each wing runs back from the tip at this angle plus or
        // minus a seventh of a half turn, about 25.7 degrees.
        double angle = Math.atan2(y - startY, x - startX);
        double wing = Math.PI / 7;
        // A zero-length arrow gets only its shaft, with no head to point anywhere.
        if (x != startX || y != startY) {
            mPath.moveTo(x, y);
            mPath.lineTo((float) (x - headSize * Math.cos(angle - wing)), (float) (y - headSize * Math.sin(angle - wing)));
            mPath.moveTo(x, y);
            mPath.lineTo((float) (x - headSize * Math.cos(angle + wing)), (float) (y - headSize * Math.sin(angle + wing)));
        }
        setBounds(startX, startY, x, y);
        // The wings can reach up to headSize past the line's box, so the box grows that far on
        // every side to keep them inside the selectable area.
        mBounds.inset((int) -headSize, (int) -headSize);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }
}
