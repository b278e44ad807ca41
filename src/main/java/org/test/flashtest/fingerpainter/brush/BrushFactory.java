package org.test.flashtest.fingerpainter.brush;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

/**
 * Builds the paints of the finger paint brushes and shapes.
 */
public class BrushFactory {

    private static Paint stroke(int color, float width) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width);
        return paint;
    }

    private static Paint fill(int color) {
        Paint paint = stroke(color, 2);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        return paint;
    }

    /**
     * Neon: paints[0] is the white core, paints[1] the colored glow drawn under it.
     */
    public static void createNeonPaints(int color, int width, Paint[] paints) {
        paints[0] = stroke(Color.WHITE, Math.max(1, width / 2f));
        paints[1] = stroke(color, width * 1.5f);
        paints[1].setMaskFilter(new BlurMaskFilter(Math.max(1, width / 2f), BlurMaskFilter.Blur.NORMAL));
    }

    /**
     * Outline: paints[0] is the inner line, paints[1] the wider colored edge drawn under it.
     */
    public static void createOutlinePaints(int color, int width, Paint[] paints) {
        paints[0] = stroke(Color.WHITE, width);
        paints[1] = stroke(color, width + 6);
    }

    public static Paint createBlurPaint(int color) {
        return createBlurPaintWithWidth(color, 12);
    }

    public static Paint createBlurPaintWithWidth(int color, int width) {
        Paint paint = stroke(color, width);
        paint.setMaskFilter(new BlurMaskFilter(Math.max(1, width / 2f), BlurMaskFilter.Blur.NORMAL));
        return paint;
    }

    /** A wide, flat, see-through stroke. */
    public static Paint createHighlighterPaint(int color, int width) {
        Paint paint = stroke(color, width);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setAlpha(0x60);
        return paint;
    }

    /** The dashed line along which a text is written. */
    public static Paint createTextPaint(int color) {
        Paint paint = stroke(color, 2);
        paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        return paint;
    }

    public static Paint createArrowPaint(int color) {
        return stroke(color, 6);
    }

    public static Paint createStarPaint(int color) {
        return fill(color);
    }

    public static Paint createHeartPaint(int color) {
        return fill(color);
    }
}
