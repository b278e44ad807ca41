package org.test.flashtest.level.model;

/**
 * How the device's body lies, which decides the vial the level shows: LYING (screen facing up or
 * down) shows the round vial that is tilted on both axes, STANDING (on one of its edges) the
 * straight tube that is tilted sideways.
 */
public enum Body {
	LYING, STANDING;

	/**
	 * From the accelerometer's reading (m/s², along the device's x, y and z axes): lying while the
	 * screen is turned less than 45° from the horizontal.
	 */
	public static Body fromGravity(float x, float y, float z) {
		return Math.abs(z) >= Math.sqrt(x * x + y * y) ? LYING : STANDING;
	}
}
