/*
 * Stand-in for the photo filters library (com.zomato.photofilters), which no registry serves,
 * written from the photo editor's calls under the names those calls use. The filters work on the
 * bitmap's pixels in Java.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import com.zomato.photofilters.imageprocessors.SubFilter;

/** Contrast: spreads each channel from the middle grey by the factor (1 leaves it). */
public class ContrastSubFilter implements SubFilter {
    private final float factor;

    public ContrastSubFilter(float factor) {
        this.factor = factor;
    }

    @Override
    public int process(int c) {
        return Pixels.rgb(c, Math.round((((c >> 16) & 0xff) - 128) * factor + 128),
                Math.round((((c >> 8) & 0xff) - 128) * factor + 128), Math.round(((c & 0xff) - 128) * factor + 128));
    }
}
