/*
 * Stand-in for the photo filters library (com.zomato.photofilters), which no registry serves,
 * written from the photo editor's calls under the names those calls use. The filters work on the
 * bitmap's pixels in Java.
 */
package com.zomato.photofilters.utils;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.Filter;

/** One entry of the filter list: its name (filterName), its picture (image) and its filter (filter, none for the plain one). */
public class ThumbnailItem {
    public String filterName;
    public Bitmap image;
    public Filter filter;
}
