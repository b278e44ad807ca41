/*
 * Callback that BasePopup runs on a touch-down before it dismisses.
 */
package org.test.flashtest.tutorial;

public interface OutsideTouchListener {
	public void onOutsideTouch();
}
