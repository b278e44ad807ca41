/*
 * Stand-in for the photo filters library (com.zomato.photofilters), which no registry serves,
 * written from the photo editor's calls under the names those calls use. The filters work on the
 * bitmap's pixels in Java.
 */
package com.zomato.photofilters.b;

import android.graphics.Bitmap;

/** One entry of the filter list: its name (a), its picture (b) and its filter (c, none for the plain one). */
public class a_2 {
    public String a;
    public Bitmap b;
    public com.zomato.photofilters.imageprocessors.a_2 c;
}
