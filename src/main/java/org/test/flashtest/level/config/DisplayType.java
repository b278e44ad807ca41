package org.test.flashtest.level.config;

/**
 * How the level shows a tilt (preference "preference_display_type").
 */
public enum DisplayType {
	/** degrees, 0.0° when level */
	ANGLE,
	/** slope in percent, rise over run */
	INCLINATION;

	public String format(float degrees) {
		if (this == INCLINATION) {
			return String.format("%.1f%%", 100 * Math.tan(Math.toRadians(degrees)));
		}
		return String.format("%.1f°", degrees);
	}
}
