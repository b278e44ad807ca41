package org.test.flashtest.fingerpainter.model;

/**
 * A color of the palette strip.
 */
public class PaletteColor {
    public int color;

    public PaletteColor(int color) {
        this.color = color;
    }
}
