package org.test.flashtest.level.config;

/**
 * How thick the level's liquid is (preference "preference_viscosity"): the share of the way to its
 * resting place that the bubble covers in one frame.
 */
public enum Viscosity {
	HIGH(0.05f), MEDIUM(0.15f), LOW(0.4f);

	public final float coefficient;

	Viscosity(float coefficient) {
		this.coefficient = coefficient;
	}
}
