/*
 * Stand-in for the photo filters library (com.zomato.photofilters), which no registry serves,
 * written from the photo editor's calls under the names those calls use. The filters work on the
 * bitmap's pixels in Java.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import com.zomato.photofilters.imageprocessors.SubFilter;

/** Brightness: adds the amount (-255 to 255) to each channel. */
public class BrightnessSubFilter implements SubFilter {
    private final int amount;

    public BrightnessSubFilter(int amount) {
        this.amount = amount;
    }

    @Override
    public int process(int c) {
        return Pixels.rgb(c, ((c >> 16) & 0xff) + amount, ((c >> 8) & 0xff) + amount, (c & 0xff) + amount);
    }
}
