/*
 * Stand-in for the photo filters library (com.zomato.photofilters), which no registry serves,
 * written from the photo editor's calls under the names those calls use. The filters work on the
 * bitmap's pixels in Java.
 */
package com.zomato.photofilters.b;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/** Collects filter list entries and makes each entry's picture by running its filter on a copy. */
public class b_2 {

    private final List<a_2> items = new ArrayList<a_2>();

    public void a(a_2 item) {
        items.add(item);
    }

    /** The entries with their filtered pictures; the collection is emptied. */
    public List<a_2> a(Context context) {
        List<a_2> result = new ArrayList<a_2>(items);
        for (a_2 item : result) {
            if (item.c != null && item.b != null) {
                item.b = item.c.a(item.b.copy(Bitmap.Config.ARGB_8888, true));
            }
        }
        items.clear();
        return result;
    }
}
