/*
 * Base activity that remembers and restores where a file list or grid was scrolled. viewMode 0
 * selects the list view, and any other value selects the grid, which is moved through
 * scrollController. saveScrollState and popScrollState fill savedPosition and savedOffset,
 * pushScrollState stacks the current position for a later return, and restoreScrollPosition
 * applies the saved pair. A configuration change captures the current position and applies it
 * again at once.
 */
package org.test.flashtest.browser;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;

import java.util.Stack;

import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.settings.ScrollPosition;

public abstract class ScrollKeepActivity extends GalaxyMenuAppCompatActivity {
    protected DraggableListView listView;
    protected DraggableGridView gridView;
    protected GridScrollHelper scrollController = null;
    protected int savedPosition = 0;
    protected int savedOffset = 0;
    protected int viewMode;
    protected Stack<ScrollPosition> positionStack;
    protected Rect visibleRect = new Rect();

    protected void saveScrollState() {
        if (viewMode == 0) {
            if (listView != null) {
                savedPosition = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                // The list offset is the first child's top, which is negative when that child is
                // partly scrolled off.
                savedOffset = (v == null) ? 0 : v.getTop();
            }
        } else {
            // Any scroll the controller is running is stopped before the position is read.
            scrollController.stopScroll();
            if (gridView != null) {
                savedPosition = gridView.getFirstVisiblePosition();
                View v = gridView.getChildAt(0);
                if (v != null) {
                    // For the grid, the offset is the top of the first child's visible rect,
                    // meaning how many of its pixels are hidden; this is zero or positive, unlike
                    // the list offset.
                    v.getLocalVisibleRect(visibleRect);
                    savedOffset = visibleRect.top;
                } else {
                    savedOffset = 0;
                }
            }
        }
    }

    /**
     * positionStack must be created before this is called.
     */
    protected void pushScrollState() {
        if (viewMode == 0) {
            if (listView != null) {
                int position = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                int offset = (v == null) ? 0 : v.getTop();
                positionStack.push(new ScrollPosition(position, offset));
            }
        } else if (gridView != null) {
            scrollController.stopScroll();
            int position = gridView.getFirstVisiblePosition();
            View v = gridView.getChildAt(0);
            if (v != null) {
                v.getLocalVisibleRect(visibleRect);
                positionStack.push(new ScrollPosition(position, visibleRect.top));
            } else {
                positionStack.push(new ScrollPosition(position, 0));
            }
        }
    }

    /**
     * -1 marks "no saved position", which restore treats as position 0.
     */
    protected void resetScrollState() {
        savedPosition = -1;
        savedOffset = 0;
    }

    protected void restoreScrollPosition(final boolean listMode, final Boolean cancelled) {
        if (listMode) {
            // Applied now and again after 100 ms, unless by then the activity is finishing or
            // cancelled is true; cancelled is unboxed at that point, so it must not be null.
            listView.setSelectionFromTop(savedPosition >= 0 ? savedPosition : 0, savedOffset);

            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && !cancelled) {
                        listView.setSelectionFromTop(savedPosition < 0 ? 0 : savedPosition, savedOffset);
                    }
                }
            }, 100);
        } else {
            scrollController.scrollToPosition(savedPosition >= 0 ? savedPosition : 0, savedOffset);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (viewMode == 0) {
            savedPosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            savedOffset = (v == null) ? 0 : v.getTop();
            // Reapplying the just-read values keeps the same first item at the same offset after
            // the new configuration.
            listView.setSelectionFromTop(savedPosition, savedOffset);
        } else {
            savedPosition = gridView.getFirstVisiblePosition();
            View v = gridView.getChildAt(0);
            // The grid branch uses the visible rect's top, the same as when saving.
            if (v != null) {
                v.getLocalVisibleRect(visibleRect);
                savedOffset = visibleRect.top;
            } else {
                savedOffset = 0;
            }
            scrollController.scrollToPosition(savedPosition, savedOffset);
        }
    }

    /**
     * An empty stack leaves the saved values unchanged.
     */
    protected void popScrollState() {
        if (!positionStack.isEmpty()) {
            ScrollPosition item = positionStack.pop();
            savedPosition = item.position;
            savedOffset = item.top;
        }
    }
}
