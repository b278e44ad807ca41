package org.test.flashtest.fingerpainter.path;

import android.graphics.Path;

/**
 * The path of a drawn shape. It remembers where the pen last went, so that a tool can show its
 * cursor there (the eraser does).
 */
public class ShapePath extends Path {
    private float lastX;
    private float lastY;

    public ShapePath() {
        super();
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        lastX = x;
        lastY = y;
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        super.quadTo(x1, y1, x2, y2);
        lastX = x2;
        lastY = y2;
    }

    public float getLastX() {
        return lastX;
    }

    public float getLastY() {
        return lastY;
    }
}
