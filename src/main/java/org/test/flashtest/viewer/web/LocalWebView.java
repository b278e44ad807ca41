/*
 * Web view that takes part in nested scrolling as a child, so a scrolling parent can take part of
 * each vertical drag. onTouchEvent turns each single-finger drag into a pre-scroll offered to the
 * parent, this view's own scroll, and a report of what was left over. All NestedScrollingChild
 * methods forward to a NestedScrollingChildHelper that tracks the parent. It also opens intent:
 * and market: links as activities, falling back to another page when none can take them, and
 * carries a popup-window flag for its users.
 */
package org.test.flashtest.viewer.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.net.URISyntaxException;

import org.test.flashtest.util.Logger;
import org.test.flashtest.util.StringUtils;

public class LocalWebView extends WebView implements NestedScrollingChild {
    /**
     * Reused buffers the helper fills, with index 1 holding the vertical value: scrollConsumed
     * with how far the parent scrolled, scrollOffset with how far this view moved in its window.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Last finger Y, corrected for this view's own movement so the next delta does not count that
     * movement again.
     */
    private int lastTouchY;
    /**
     * Total distance this view has moved in its window during the current gesture; reset on each
     * down and added to incoming events so their coordinates stay steady while the view shifts.
     */
    private int nestedOffsetY;

    private NestedScrollingChildHelper childHelper;
    public LocalWebView(Context context) {
        this(context, null);
    }

    public LocalWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public LocalWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        childHelper = new NestedScrollingChildHelper(this);
        // The helper must exist before this call, since the override forwards to it.
        setNestedScrollingEnabled(true);
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    private boolean popupWindow;
    public boolean isPopupWindow() {
        return popupWindow;
    }
    public void setPopupWindow(boolean popupWindow) {
        this.popupWindow = popupWindow;
    }

    public boolean handleIntentUrl(Context context, String intentUrl) {
        // The scheme check is case-insensitive; any other URL returns false so the caller can load
        // it normally, while these two schemes return true even when launching fails.
        if (!TextUtils.isEmpty(intentUrl) && (intentUrl.toLowerCase().startsWith("intent:") || intentUrl.toLowerCase().startsWith("market:"))) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(intentUrl, 0);
                if (intent != null) {
                    // BROWSABLE plus a cleared component and selector stop the parsed intent from
                    // naming a specific component, so only activities that accept browsable links
                    // can receive it.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    context.startActivity(intent);
                }
            } catch (ActivityNotFoundException | URISyntaxException e) {
                Logger.log(e);
                // On a parse error intent is still null and the fallback returns false at once;
                // when no activity matches, the parsed intent's package decides the fallback.
                openIntentFallback(context, this, intent);
            } catch (Exception e) {
                Logger.log(e);
            }
            return true;
        } else {
            return false;
        }
    }

    // Opens the fallback URL for Samsung Pass, otherwise the market page of the intent's package
    private boolean openIntentFallback(Context context, WebView view, Intent intent) {
        // handleIntentUrl ignores the result; it only reports whether an activity was started.
        if (intent == null) {
            return false;
        }
        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
        String intentPackageName = intent.getPackage();
        // Without a package there is nothing to fall back to, so the fallback URL extra is not
        // used alone.
        if (context == null || TextUtils.isEmpty(intentPackageName)) {
            return false;
        }

        final String SAMSUNG_SAMSUNGPASS_PACKAGE_NAME = "com.samsung.android.samsungpass";
        Intent intentOpenMarket = null;
        // One named package opens its browser_fallback_url extra instead; every other package
        // opens its store details page through a market link.
        if (StringUtils.isNotEmpty(SAMSUNG_SAMSUNGPASS_PACKAGE_NAME) && intentPackageName.equals(SAMSUNG_SAMSUNGPASS_PACKAGE_NAME)) {
            intentOpenMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
        } else {
            intentOpenMarket = new Intent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intentPackageName)));
        }

        if (intentOpenMarket != null) {
            try {
                context.startActivity(intentOpenMarket);
                return true;
            } catch (Exception e) {
                Logger.log(e);
            }
        }

        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Copy taken before the offset below, so it stays in raw coordinates; only moves shift it,
        // and it is recycled on every return path.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        // Multi-touch, such as a pinch zoom, goes straight to WebView without nested scrolling.
        if (event.getPointerCount() > 1) {
            trackedEvent.recycle();
            return super.onTouchEvent(event);
        }

        int touchY = (int) event.getY();
        event.offsetLocation(0, nestedOffsetY);

        boolean returnValue = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = touchY;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, which scrolls the content down.
                int deltaY = lastTouchY - touchY;
                // The parent gets first pick; whatever it consumes is removed from the delta this
                // view handles.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                lastTouchY = touchY - scrollOffset[1];
                int oldY = getScrollY();
                // Clamped only at 0. Example: scrollY 10 and deltaY -30 give newScrollY 0,
                // dyConsumed -10 and dyUnconsumed -20, which the parent is then offered.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // If the parent's scroll moved this view, the tracked event and last Y shift by
                // the same amount so the next delta stays right.
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastTouchY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // Moves go to WebView as the tracked copy, which holds only the offsets applied in
                // this event.
                returnValue = super.onTouchEvent(trackedEvent);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
        }

        trackedEvent.recycle();
        return returnValue;
    }


    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

}
