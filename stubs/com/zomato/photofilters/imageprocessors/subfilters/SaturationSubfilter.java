/*
 * Stand-in for the photo filters library (com.zomato.photofilters), which no registry serves,
 * written from the photo editor's calls under the names those calls use. The filters work on the
 * bitmap's pixels in Java.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import com.zomato.photofilters.imageprocessors.SubFilter;

/** Saturation: moves each channel from the pixel's grey by the factor (0 grey, 1 leaves it). */
public class SaturationSubfilter implements SubFilter {
    private final float factor;

    public SaturationSubfilter(float factor) {
        this.factor = factor;
    }

    @Override
    public int process(int c) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        float grey = 0.299f * r + 0.587f * g + 0.114f * b;
        return Pixels.rgb(c, Math.round(grey + (r - grey) * factor), Math.round(grey + (g - grey) * factor),
                Math.round(grey + (b - grey) * factor));
    }
}
