/*
 * Stand-in for the photo filters library (com.zomato.photofilters), which no registry serves,
 * written from the photo editor's calls under the names those calls use. The filters work on the
 * bitmap's pixels in Java.
 */
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/** A filter: a name and its steps, applied in the order they were added. */
public class Filter {

    private final List<SubFilter> subFilters = new ArrayList<SubFilter>();
    private String name;

    public Filter() {
    }

    public Filter(String name) {
        this.name = name;
    }

    /** The filter's name. */
    public String getName() {
        return name;
    }

    /** Adds a step. */
    public void addSubFilter(SubFilter subFilter) {
        subFilters.add(subFilter);
    }

    /** Applies the steps to the bitmap, which must be mutable, and returns it. */
    public Bitmap processFilter(Bitmap bitmap) {
        if (bitmap == null || subFilters.isEmpty()) {
            return bitmap;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            for (SubFilter f : subFilters) {
                c = f.process(c);
            }
            pixels[i] = c;
        }
        if (!bitmap.isMutable()) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
