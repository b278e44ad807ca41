package org.dalvero.colormixer;

import belviren.GridSpacingItemDecoration;

/**
 * Spaces the swatch grid: leftMargin left of every column but the first, spacing above every row
 * but the first.
 */
public class ColorItemDecoration extends GridSpacingItemDecoration {

	public ColorItemDecoration(int leftMargin, int spacing, int spanCount) {
		super(leftMargin, spacing, spanCount);
	}
}
