/*
 * Stand-in for the photo filters library (com.zomato.photofilters), which no registry serves,
 * written from the photo editor's calls under the names those calls use. The filters work on the
 * bitmap's pixels in Java.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import com.zomato.photofilters.imageprocessors.SubFilter;

/** Colour overlay: mixes each pixel with a colour by the part given (0 to 1). */
public class ColorOverlaySubFilter implements SubFilter {
    private final int color;
    private final float part;

    public ColorOverlaySubFilter(int color, float part) {
        this.color = color;
        this.part = part;
    }

    @Override
    public int process(int c) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        int cr = (color >> 16) & 0xff, cg = (color >> 8) & 0xff, cb = color & 0xff;
        return Pixels.rgb(c, Math.round(r + (cr - r) * part), Math.round(g + (cg - g) * part), Math.round(b + (cb - b) * part));
    }
}
