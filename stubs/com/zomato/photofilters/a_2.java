/*
 * Stand-in for the photo filters library (com.zomato.photofilters), which no registry serves,
 * written from the photo editor's calls under the names those calls use. The filters work on the
 * bitmap's pixels in Java.
 */
package com.zomato.photofilters;

import android.content.Context;

import com.zomato.photofilters.imageprocessors.a.b_2;
import com.zomato.photofilters.imageprocessors.a.c_2;
import com.zomato.photofilters.imageprocessors.a.d_2;

import java.util.ArrayList;
import java.util.List;

/** The ready-made filters that the editor offers beside the plain picture. */
public class a_2 {

    public static List<com.zomato.photofilters.imageprocessors.a_2> a(Context context) {
        List<com.zomato.photofilters.imageprocessors.a_2> pack = new ArrayList<com.zomato.photofilters.imageprocessors.a_2>();

        com.zomato.photofilters.imageprocessors.a_2 bright = new com.zomato.photofilters.imageprocessors.a_2("Bright");
        bright.a(new com.zomato.photofilters.imageprocessors.a.a_2(40));
        pack.add(bright);

        com.zomato.photofilters.imageprocessors.a_2 vivid = new com.zomato.photofilters.imageprocessors.a_2("Vivid");
        vivid.a(new d_2(1.6f));
        vivid.a(new c_2(1.15f));
        pack.add(vivid);

        com.zomato.photofilters.imageprocessors.a_2 contrast = new com.zomato.photofilters.imageprocessors.a_2("Contrast");
        contrast.a(new c_2(1.5f));
        pack.add(contrast);

        com.zomato.photofilters.imageprocessors.a_2 mono = new com.zomato.photofilters.imageprocessors.a_2("Mono");
        mono.a(new d_2(0f));
        pack.add(mono);

        com.zomato.photofilters.imageprocessors.a_2 warm = new com.zomato.photofilters.imageprocessors.a_2("Warm");
        warm.a(new b_2(0xFFFF9900, 0.2f));
        pack.add(warm);

        com.zomato.photofilters.imageprocessors.a_2 cool = new com.zomato.photofilters.imageprocessors.a_2("Cool");
        cool.a(new b_2(0xFF0066FF, 0.2f));
        pack.add(cool);

        com.zomato.photofilters.imageprocessors.a_2 faded = new com.zomato.photofilters.imageprocessors.a_2("Faded");
        faded.a(new c_2(0.7f));
        faded.a(new d_2(0.6f));
        faded.a(new com.zomato.photofilters.imageprocessors.a.a_2(20));
        pack.add(faded);
        return pack;
    }
}
