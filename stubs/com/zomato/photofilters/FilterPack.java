/*
 * Stand-in for the photo filters library (com.zomato.photofilters), which no registry serves,
 * written from the photo editor's calls under the names those calls use. The filters work on the
 * bitmap's pixels in Java.
 */
package com.zomato.photofilters;

import android.content.Context;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ColorOverlaySubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter;

import java.util.ArrayList;
import java.util.List;

/** The ready-made filters that the editor offers beside the plain picture. */
public class FilterPack {

    public static List<Filter> getFilterPack(Context context) {
        List<Filter> pack = new ArrayList<Filter>();

        Filter bright = new Filter("Bright");
        bright.addSubFilter(new BrightnessSubFilter(40));
        pack.add(bright);

        Filter vivid = new Filter("Vivid");
        vivid.addSubFilter(new SaturationSubfilter(1.6f));
        vivid.addSubFilter(new ContrastSubFilter(1.15f));
        pack.add(vivid);

        Filter contrast = new Filter("Contrast");
        contrast.addSubFilter(new ContrastSubFilter(1.5f));
        pack.add(contrast);

        Filter mono = new Filter("Mono");
        mono.addSubFilter(new SaturationSubfilter(0f));
        pack.add(mono);

        Filter warm = new Filter("Warm");
        warm.addSubFilter(new ColorOverlaySubFilter(0xFFFF9900, 0.2f));
        pack.add(warm);

        Filter cool = new Filter("Cool");
        cool.addSubFilter(new ColorOverlaySubFilter(0xFF0066FF, 0.2f));
        pack.add(cool);

        Filter faded = new Filter("Faded");
        faded.addSubFilter(new ContrastSubFilter(0.7f));
        faded.addSubFilter(new SaturationSubfilter(0.6f));
        faded.addSubFilter(new BrightnessSubFilter(20));
        pack.add(faded);
        return pack;
    }
}
