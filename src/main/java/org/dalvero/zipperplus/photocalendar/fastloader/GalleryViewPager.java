/*
 * Gives the image viewer's pager a weak link back to its host screen; setContainer records the
 * host without keeping that screen alive.
 */
package org.dalvero.zipperplus.photocalendar.fastloader;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

/**
 * The image viewer's pager, held by a screen that is a FastLoaderHost.
 */
public class GalleryViewPager extends org.test.flashtest.viewer.imgfastloader.GalleryViewPager {

    /**
     * Null until setContainer is called; afterwards get() returns null once the host has been
     * garbage collected.
     */
    private WeakReference<FastLoaderHost> hostRef = null;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContainer(FastLoaderHost host) {
        this.hostRef = new WeakReference<FastLoaderHost>(host);
    }
}
