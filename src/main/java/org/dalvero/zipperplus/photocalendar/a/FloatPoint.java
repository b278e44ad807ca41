/*
 * Holds a mutable 2D position as two floats that are read separately and reset together.
 */
package org.dalvero.zipperplus.photocalendar.a;

public class FloatPoint {
	private float x;
	private float y;

	public FloatPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
