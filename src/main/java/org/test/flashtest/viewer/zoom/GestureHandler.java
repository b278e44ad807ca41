/*
 * Feeds each touch event to an Android GestureDetector that reports to a GestureCallback, then
 * calls the callback's onTouchUp on release, so a listener sees any fling before the up hook;
 * exceptions are logged and the event counts as unconsumed.
 */
package org.test.flashtest.viewer.zoom;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.test.flashtest.util.ErrorLogger;

public class GestureHandler {

	private GestureCallback listener;
	private GestureDetector detector;

	public GestureHandler(Context context, GestureCallback listener) {
		this.listener = listener;
		detector = new GestureDetector(context, this.listener);
	}

	public boolean handleTouchEvent(MotionEvent motionEvent) {
		boolean consumed = false;

		try {
			consumed = detector.onTouchEvent(motionEvent);

			// The action is compared unmasked, so pointer-up events never reach onTouchUp.
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				listener.onTouchUp(motionEvent);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		return consumed;
	}

	public static class GestureCallback extends GestureDetector.SimpleOnGestureListener {

		public void onTouchUp(MotionEvent motionEvent) {

		}
	}

}
