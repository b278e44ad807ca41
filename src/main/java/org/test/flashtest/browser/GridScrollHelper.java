/*
 * Jumps a GridView to a given item and, when a pixel offset is given, scrolls by that offset once
 * the grid reports a scroll change. scrollToPosition registers a one-shot scroll listener for a
 * nonzero offset, then startScroll records the target, calls setSelection and schedules
 * checkRunnable 300 ms later. checkRunnable calls setSelection again while the grid still shows
 * item 0 for a target of 5 or more, and stops after the third retry. The target fields and the
 * scrolling flag are shared by these calls, and stopScroll clears the flag and cancels any pending
 * check.
 */
package org.test.flashtest.browser;

import android.os.Handler;
import android.view.ViewTreeObserver;
import android.widget.GridView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.ErrorLogger;

public class GridScrollHelper {
	private static final String TAG = GridScrollHelper.class.getSimpleName();
	/**
	 * Stays -1 until the first scroll starts.
	 */
	private int targetPosition = -1;
	private int targetOffset = 0;
	private int retryCount = 0;
	/**
	 * Incremented by each call that has a nonzero offset, and each listener captures its own value
	 * to compare against the current one.
	 */
	private int scrollRequest = 0;
	
	private AtomicBoolean scrolling = new AtomicBoolean(false);
	/**
	 * Created with the looper of the constructing thread, so every check runs on that thread.
	 */
	Handler handler = new Handler();

	private GridView gridView;

	public GridScrollHelper(GridView gridView) {
		this.gridView = gridView;
	}

	private void startScroll(int targetPosition, int targetOffset) {
		try {
			this.retryCount = 0;
			this.targetPosition = targetPosition;
			this.targetOffset = targetOffset;
			this.scrolling.set(true);
			// Removes a check left over from an earlier scroll, so only one retry chain runs at a
			// time.
			this.handler.removeCallbacks(checkRunnable);
			this.gridView.setSelection(this.targetPosition);
			this.handler.postDelayed(checkRunnable, 300);
		} catch (Exception e) {
			ErrorLogger.error(e);
		}
	}

	public void stopScroll() {
		try {
			this.scrolling.set(false);
			this.handler.removeCallbacks(checkRunnable);
		} catch (Exception e) {
			ErrorLogger.error(e);
		}
	}

	public void scrollToPosition(final int position, final int offset) {
		if (offset != 0) {
			final ViewTreeObserver observer = this.gridView.getViewTreeObserver();
			final int request = ++this.scrollRequest;
			observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
				@Override
				public void onScrollChanged() {
					observer.removeOnScrollChangedListener(this);
					ErrorLogger.debug(TAG, "onScrollChanged");
					// A later call with an offset starts a new request, so a listener left from an
					// earlier call does nothing.
					if (request == scrollRequest && offset == targetOffset) {
						// Scrolls by offset pixels with a duration of 0.
						gridView.smoothScrollBy(offset, 0);
					}
				}
			});
		}
		startScroll(position, offset);
	}

	Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (scrolling.get()) {
					// The target is copied so the re-post below happens only if the target is
					// unchanged after setSelection.
					int _position = targetPosition;
					int _offset = targetOffset;
					// 설정한값과 다르게 0번째에 있을때
					if (retryCount++ <= 2 && _position >= 5 && gridView.getFirstVisiblePosition() == 0) {
						// retryCount passes the test at 0, 1 and 2, so this runs at most three
						// times per scroll, and never for targets below 5.
						gridView.setSelection(_position);
						if (targetPosition == _position && targetOffset == _offset) {
							handler.postDelayed(checkRunnable, 100);
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.error(e);
			}
		}
	};
}
