package org.test.flashtest.fingerpainter.brush;

import android.graphics.BlurMaskFilter;

/**
 * The settings of the custom brush: color, stroke width and an optional blur. The presets are
 * 1 pencil, 2 brush, 3 marker and 4 pen.
 */
public class BrushSettings {
    public int color;
    public float strokeWidth;
    public BlurMaskFilter.Blur blurStyle;
    public int blurRadius;

    public BrushSettings(int preset, int color) {
        this.color = color;
        switch (preset) {
            case 1: // pencil: thin and sharp
                strokeWidth = 2;
                setBlur(null, 0);
                break;
            case 2: // brush: wide with soft edges
                strokeWidth = 20;
                setBlur(BlurMaskFilter.Blur.NORMAL, 6);
                break;
            case 3: // marker: wide and sharp
                strokeWidth = 16;
                setBlur(null, 0);
                break;
            default: // pen
                strokeWidth = 6;
                setBlur(null, 0);
                break;
        }
    }

    public BrushSettings(BrushSettings other) {
        this.color = other.color;
        this.strokeWidth = other.strokeWidth;
        this.blurStyle = other.blurStyle;
        this.blurRadius = other.blurRadius;
    }

    public void setBlur(BlurMaskFilter.Blur blurStyle, int blurRadius) {
        this.blurStyle = blurStyle;
        this.blurRadius = blurRadius;
    }

    /**
     * blurStyle: 1 NORMAL, 2 SOLID, 3 OUTER, 4 INNER; any other value means no blur.
     */
    public void setBlurValues(int blurStyle, int blurRadius) {
        switch (blurStyle) {
            case 1:
                setBlur(BlurMaskFilter.Blur.NORMAL, blurRadius);
                break;
            case 2:
                setBlur(BlurMaskFilter.Blur.SOLID, blurRadius);
                break;
            case 3:
                setBlur(BlurMaskFilter.Blur.OUTER, blurRadius);
                break;
            case 4:
                setBlur(BlurMaskFilter.Blur.INNER, blurRadius);
                break;
            default:
                setBlur(null, 0);
                break;
        }
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
