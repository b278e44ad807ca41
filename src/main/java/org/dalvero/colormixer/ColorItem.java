package org.dalvero.colormixer;

/**
 * One swatch of the colour mixer's palette.
 */
public class ColorItem {
	public final int color;

	public ColorItem(int color) {
		this.color = color;
	}
}
