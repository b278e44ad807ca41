package org.test.flashtest.fingerpainter.brush;

import android.graphics.Paint;

/**
 * A brush as its preview draws it: the main paint and, for two-layer brushes (neon, outline),
 * the paint drawn with it.
 */
public class Brush {
    public Paint paint;
    public Paint blurPaint;

    public Brush(Paint paint, Paint blurPaint) {
        this.paint = paint;
        this.blurPaint = blurPaint;
    }
}
