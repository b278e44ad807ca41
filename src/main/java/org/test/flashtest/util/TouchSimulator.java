/*
 * Feeds synthetic motion events to views. One method dispatches a single down or up event at given
 * coordinates. The other drives a view's own touch handler through a down, a small move and a
 * delayed up, so that a long press registers.
 */
package org.test.flashtest.util;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class TouchSimulator {

    public static void dispatchTouch(View target, boolean isTouchDown, float x, float y) {
        // The event time is set 100 ms after the down time, with no meta state, at the given
        // view-local coordinates.
        target.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, (isTouchDown ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP), x, y, 0));
    }

    public static void simulateLongPress(final View view) {

        // Targets the view's centre; a view not yet laid out has zero size, giving (0, 0).
        int width = view.getWidth(), height = view.getHeight();
        final float centerX = width / 2.0f, centerY = height / 2.0f;
        // Every event reuses this down time so the view treats them as one gesture.
        final long downTime = SystemClock.uptimeMillis();
        // simulate a touch down event
        view.onTouchEvent(
                MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, centerX, centerY, 0));
        // simulate a small movement
        view.onTouchEvent(
                MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                        centerX + ViewConfiguration.get(view.getContext()).getScaledTouchSlop() / 2,
                        centerY + ViewConfiguration.get(view.getContext()).getScaledTouchSlop() / 2,
                        0));
        // simulate a touch release event after long press timeout
        view.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Runs after 1.5 times the long-press timeout (750 ms for a 500 ms timeout),
                // leaving the view's long-press check time to fire before the up arrives.
                view.onTouchEvent(
                        MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, centerX, centerY, 0));
            }
        }, (long) (ViewConfiguration.getLongPressTimeout() * 1.5f));
    }
}
