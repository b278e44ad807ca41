/*
 * ViewPager that keeps the page-change listener it is given, so it can call onPageSelected(0)
 * itself when page 0 is selected while page 0 is already current; the listener thus also hears
 * about a selection that does not change the page. It also holds its host weakly, and it logs
 * IllegalArgumentException raised while deciding whether to intercept touches instead of passing
 * it on.
 */
package org.test.flashtest.viewer.imgfastloader;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

import org.test.flashtest.util.ErrorLogger;

public class GalleryViewPager extends ViewPager {
    protected ViewPager.OnPageChangeListener pageChangeListener;

    private WeakReference<org.test.flashtest.viewer.imgfastloader.ImageLoaderHost> containerRef = null;
    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContainer(org.test.flashtest.viewer.imgfastloader.ImageLoaderHost container) {
        this.containerRef = new WeakReference<org.test.flashtest.viewer.imgfastloader.ImageLoaderHost>(container);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
        pageChangeListener = listener;
    }

    @Override
    public void setCurrentItem(int item) {
        // Checked before super.setCurrentItem changes the current item. A listener must already be
        // set when this case arises, because it is called without a null check.
        boolean needCall = (super.getCurrentItem() == 0) && (item == 0);
        super.setCurrentItem(item);
        if (needCall ) {
            pageChangeListener.onPageSelected(0);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        boolean needCall = (super.getCurrentItem() == 0) && (item == 0);
        super.setCurrentItem(item, smoothScroll);
        if (needCall ) {
            pageChangeListener.onPageSelected(0);
        }
    }

    public ViewPager.OnPageChangeListener getPageChangeListener() {
        return pageChangeListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = false;
        try {
            ret = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            ErrorLogger.logError(e);
        }
        return ret;
    }
}
