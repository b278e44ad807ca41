/*
 * List-only form of the scroll-keeping base activity. It saves the first visible position and its
 * top offset, pushes them onto a stack with a caller-chosen extra value, and restores them through
 * setSelectionFromTop, once at once and again after 100 ms. savedExtra carries the extra value of
 * the last popped entry and is -1 after a reset. stopRefreshing hides the swipe-refresh indicator
 * on the UI thread.
 */
package org.test.flashtest.browser;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import java.util.Stack;

import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.settings.ScrollPosition;

public abstract class ScrollKeepListActivity extends GalaxyMenuAppCompatActivity {
    protected ListView listView;
    protected SwipeRefreshLayout refreshLayout;
    protected int savedPosition = 0;
    protected int savedOffset = 0;
    /**
     * -1 means that no extra value was restored.
     */
    protected int savedExtra = -1;
    protected Stack<ScrollPosition> positionStack;
    protected Rect visibleRect = new Rect();

    protected void saveScrollState() {
        savedPosition = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        savedOffset = (v == null) ? 0 : v.getTop();
    }

    /**
     * The extra value is stored alongside the position and comes back in savedExtra after
     * popScrollState.
     */
    protected void pushScrollState(int extra) {
        int position = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int offset = (v == null) ? 0 : v.getTop();
        positionStack.push(new ScrollPosition(position, offset, extra));
    }

    protected void resetScrollState() {
        savedPosition = -1;
        savedOffset = 0;
        savedExtra = -1;
    }

    /**
     * cancelled is unboxed inside the delayed task, so it must not be null; a negative
     * savedPosition restores to the top.
     */
    protected void restoreScrollPosition(final Boolean cancelled) {
        listView.setSelectionFromTop(savedPosition >= 0 ? savedPosition : 0, savedOffset);

        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !cancelled) {
                    listView.setSelectionFromTop(savedPosition < 0 ? 0 : savedPosition, savedOffset);
                }
            }
        }, 100);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        savedPosition = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        savedOffset = (v == null) ? 0 : v.getTop();
        listView.setSelectionFromTop(savedPosition, savedOffset);
    }

    /**
     * An empty stack leaves all three saved values as they were.
     */
    protected void popScrollState() {
        if (!positionStack.isEmpty()) {
            ScrollPosition item = positionStack.pop();
            savedPosition = item.position;
            savedOffset = item.top;
            savedExtra = item.extra;
        }
    }

    /**
     * Can be called from any thread; the check and the reset run on the UI thread and are skipped
     * while the activity is finishing.
     */
    protected void stopRefreshing() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }
}
