/*
 * Pager for comic pages that records its adapter and page listener so it can replay page selection
 * and recover from measure failures. Touch interception only passes ACTION_UP through. A
 * setCurrentItem(0) while already on page 0 calls the listener's onPageSelected(0) itself.
 */
package org.test.flashtest.viewer.comic.imgfastloader;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;

public class GalleryViewPager extends ViewPager {
	static final String TAG = GalleryViewPager.class.getSimpleName();

	protected ViewPager.OnPageChangeListener pageListener;
	private ComicViewerFastActivity.PageAdapter adapter;

	public GalleryViewPager(Context context) {
		super(context);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setContainer(ImageLoaderHost container) {
	}

	@Override
	public void setAdapter(PagerAdapter pagerAdapter) {
		super.setAdapter(pagerAdapter);
		// Any adapter other than ComicViewerFastActivity.PageAdapter fails this cast.
		adapter = (ComicViewerFastActivity.PageAdapter) pagerAdapter;
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		super.setOnPageChangeListener(listener);
		pageListener = listener;
	}

	@Override
	public void setCurrentItem(int item) {
		// Computed before the move; the listener is called directly, so it must be set before page
		// 0 is reselected.
		boolean firstPage = (super.getCurrentItem() == 0) && item == 0;
		super.setCurrentItem(item);
		if (firstPage) {
			// We want to force loading onPageSelected's logic
			pageListener.onPageSelected(0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// only ACTION_UP is passed to the pager; touches are never intercepted
		if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			super.onInterceptTouchEvent(ev);
		}
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (IllegalStateException e) {
			ErrorLogger.log(e);
			adapter.setRefreshPending(true);
		}
	}
}
