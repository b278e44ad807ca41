/*
 * Makes a whole LinearLayout act as an auto-repeating button. A touch down clicks once at once,
 * then repeatTask clicks again after initialDelay and every repeatDelay after that. It stops when
 * the finger lifts, the gesture is cancelled or the view is disabled. With both delays at 1000 ms,
 * holding for 3.5 s gives clicks at 0, 1, 2 and 3 s.
 */
package org.test.flashtest.viewer.comic.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class AutoRepeatButtonLayout extends LinearLayout {

    private long initialDelay = 1000;
    private long repeatDelay = 1000;

    private boolean repeating = false;
    private Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            // Disabling the view ends the chain on its next run, without another click.
            if (!isEnabled()) {
                repeating = false;
            }
            if (repeating) {
                // Removing itself first keeps only one pending copy, so repeats never double up.
                removeCallbacks(this);
                performClick();
                postDelayed(this, repeatDelay);
            }
        };
    };

    public AutoRepeatButtonLayout(Context context) {
        super(context);
        setupTouchListener();
    }

    public AutoRepeatButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();
    }

    private void setupTouchListener() {
        repeating = true;

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                // Other actions, such as moves, are ignored but still consumed, because the
                // listener always returns true.
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        repeating = true;
                        removeCallbacks(repeatTask);
                        performClick();
                        postDelayed(repeatTask, initialDelay);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        removeCallbacks(repeatTask);
                        break;
                }
                return true;
            }
        });
    }

    public void startRepeating() {
        repeating = true;
    }

    /**
     * Only clears the flag: the pending task sees it and stops reposting, but the next touch down
     * sets it again.
     */
    public void stopRepeating() {
        repeating = false;
    }
}
