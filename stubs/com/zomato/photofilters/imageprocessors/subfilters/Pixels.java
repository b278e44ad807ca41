/*
 * Stand-in for the photo filters library (com.zomato.photofilters), which no registry serves,
 * written from the photo editor's calls under the names those calls use. The filters work on the
 * bitmap's pixels in Java.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

/** Builds a pixel from its channels, each kept within 0 to 255, keeping the alpha of the old one. */
final class Pixels {
    private Pixels() {
    }

    static int rgb(int old, int r, int g, int b) {
        return (old & 0xff000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
