/*
 * Stand-in for the photo filters library (com.zomato.photofilters), which no registry serves,
 * written from the photo editor's calls under the names those calls use. The filters work on the
 * bitmap's pixels in Java.
 */
package com.zomato.photofilters.imageprocessors;

/** One step of a Filter: changes the colour of each pixel. */
public interface SubFilter {
    /** The new colour of a pixel given as 0xAARRGGBB. */
    int process(int color);
}
