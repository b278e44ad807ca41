/*
 * Forwards touch events to a GestureDetector that reports gestures to the given Listener, whose
 * inherited handlers return false unless overridden.
 */
package org.test.flashtest.viewer.comic;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.test.flashtest.util.ErrorLogger;

public class GestureHandler {

    private GestureDetector detector;

    private Listener listener;

    public GestureHandler(Context ctx, Listener listener) {
        this.listener = listener;
        this.detector = new GestureDetector(ctx, this.listener);
    }

    /**
     * Returns whether the detector consumed the event; an exception from it is logged and reported
     * as false.
     */
    public boolean onTouch(MotionEvent event) {
        boolean result = false;
        try {
            result = detector.onTouchEvent(event);
            event.getAction();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return result;
    }

    public static class Listener extends GestureDetector.SimpleOnGestureListener {

    }

}
