package org.test.flashtest.viewer.colorpicker.palette;

import android.graphics.Color;

/**
 * Provides matching capability to find colors on a ColorPalette that can be used for an image.
 *
 */
public class ColorMatcher {

  private int index = 0;
  private int color = 0;
  /**
   * 0x200 (512) is above the largest possible RGB distance, about 441.7 for sqrt(3 × 255²), so the
   * first palette entry always replaces it.
   */
  private double distance = 0x200;

  public ColorMatcher() {
  }

  public ColorMatcher(final int color) {
    setColor(color);
  }

  /**
   * Returns the closest color previously set via {@link #setColor(int)} to
   * one on the palette.
   *
   * @return A color that can be used for the image
   */
  public int getPaletteColor() {
    // Index 0 always yields fully transparent, not whatever the palette holds at entry 0.
    return index == 0 ? 0x00000000 : ColorPalette.colors[index];
  }

  /**
   * Returns the index of the closest color previously set via {@link
   * #setColor(int)} to one on the palette.
   *
   * @return The palette index of the closest color
   */
  public int getIndex() {
    return index;
  }

  /**
   * Used to set the color that should be matched. The palette entry with the
   * smallest euclidean RGB distance is chosen.
   *
   * @param color The color to set
   */
  public void setColor(final int color){
    index = 0;
    this.color = color;
    distance = 0x200;

    for (int i = 0; i < ColorPalette.colors.length; i++) {
      final double dist = 
        Math.sqrt(Math.pow(ColorPalette.reds[i] - Color.red  (color), 2) +
          Math.pow(ColorPalette.greens[i] - Color.green(color), 2) +
          Math.pow(ColorPalette.blues[i] - Color.blue (color), 2));

      // Strict comparison keeps the earliest index when two entries are equally close.
      if (dist < distance) {
        distance = dist;
        index = i;
      }
    }
  }

  public int getColor() {
    return color;
  }
}
