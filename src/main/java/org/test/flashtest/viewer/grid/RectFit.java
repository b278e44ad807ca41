/*
 * Scales a rectangle uniformly so it fits inside another rectangle while keeping its aspect ratio.
 * fitToWindow uses the display size minus the top of the window's visible frame as the container.
 */
package org.test.flashtest.viewer.grid;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

public class RectFit {
	
	/**
	 * The smaller of the two axis ratios bounds both sides. For example, content 4000x3000 in a
	 * 1080x1920 container gives scales 0.27 and 0.64, so the result is 1080x810 at 0,0.
	 */
	public static Rect fitInside(Rect container, Rect content) {
		float aspectRatio = (float) content.width() / content.height();
		float scaleX = (float) container.width() / content.width();
		float scaleY = (float) container.height() / content.height();
		float scale = Math.min(scaleX, scaleY);

		int width = Math.round(content.width() * scale);
		int height = Math.round(content.height() * scale);

		return new Rect(0, 0, width, height);
	}
	
	/**
     * Fit rectangle into current window visible frame.
     */
	public static Rect fitToWindow(Window window, Rect rect) {
		WindowManager wm = window.getWindowManager();
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		return fitToVisibleFrame(window, metrics, rect);
	}

    /**
     * Fit rectangle into current window visible frame.
     */
	private static Rect fitToVisibleFrame(Window window, DisplayMetrics metrics, Rect rect) {
		Rect r = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(r);
		// The visible frame's top offset is treated as the status bar height and subtracted from
		// the full display height.
		int statusBarHeight = r.top;

		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels - statusBarHeight;
		return fitInside(new Rect(0, 0, screenWidth, screenHeight), rect);
	}

}
