/*
 * Detaches a view from its listeners and drawables so they can be released.
 */
package org.test.flashtest.fingerpainter.fonts;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class ViewRecycler {

	/**
	 * remove listeners and drawables attached to the view.
	 */
	public static void recycleView(View view, boolean onlyListeners) {
		// Each listener is cleared in its own try, so one failure does not stop the rest.
		if (onlyListeners) {
			try {
				view.setOnClickListener(null);
			} catch (Throwable e) {
			}
			try {
				view.setOnCreateContextMenuListener(null);
			} catch (Throwable e) {
			}
			try {
				view.setOnFocusChangeListener(null);
			} catch (Throwable e) {
			}
			try {
				view.setOnKeyListener(null);
			} catch (Throwable e) {
			}
			try {
				view.setOnLongClickListener(null);
			} catch (Throwable e) {
			}
			try {
				view.setOnTouchListener(null);
			} catch (Throwable e) {
			}
		}

		// Clearing each drawable's callback breaks its reference back to the view before the
		// drawable is removed.
		Drawable d = view.getBackground();
		if (d != null) {
			d.setCallback(null);
		}
		ImageView imageView;
		// An ImageView loses both its image and its background; other views lose only the
		// background.
		if (view instanceof ImageView) {
			imageView = (ImageView) view;
			d = imageView.getDrawable();
			if (d != null)
				d.setCallback(null);
			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);
		} else {
			view.setBackgroundDrawable(null);
		}
	}

}
