/*
 * Passes touch events to a GestureDetector built around the given listener, then also calls the
 * listener's onActionUp when the event is an ACTION_UP, so one listener gets both gesture
 * callbacks and the finger-lift event.
 */
package org.dalvero.zipperplus.photocalendar.fastloader;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.test.flashtest.util.ErrorLogger;

public class GestureHandler {
    private TouchActionListener listener;
    private GestureDetector gestureDetector;
    
    /**
     * Base listener whose onActionUp does nothing; subclasses override it to react when a touch
     * ends.
     */
    public static class TouchActionListener extends GestureDetector.SimpleOnGestureListener {
        public void onActionUp(MotionEvent ev) {
            // ACTION_UP
        }
    }    
    
    public GestureHandler(Context context, TouchActionListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, this.listener);
    }
    
    /**
     * Returns what the detector reported as consumed; onActionUp is called whatever that result
     * is, and any exception is logged and leads to false.
     */
    public boolean handleTouch(MotionEvent ev) {
        boolean ret = false;
        try {
            ret = gestureDetector.onTouchEvent(ev);
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_UP) {
                listener.onActionUp(ev);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
        return ret;
    }

}
