/*
 * Stand-in for the photo filters library (com.zomato.photofilters), which no registry serves,
 * written from the photo editor's calls under the names those calls use. The filters work on the
 * bitmap's pixels in Java.
 */
package com.zomato.photofilters.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/** Collects filter list entries and makes each entry's picture by running its filter on a copy. */
public class ThumbnailsManager {

    private final List<ThumbnailItem> items = new ArrayList<ThumbnailItem>();

    public void addThumb(ThumbnailItem item) {
        items.add(item);
    }

    /** The entries with their filtered pictures; the collection is emptied. */
    public List<ThumbnailItem> processThumbs(Context context) {
        List<ThumbnailItem> result = new ArrayList<ThumbnailItem>(items);
        for (ThumbnailItem item : result) {
            if (item.filter != null && item.image != null) {
                item.image = item.filter.processFilter(item.image.copy(Bitmap.Config.ARGB_8888, true));
            }
        }
        items.clear();
        return result;
    }
}
