/*
 * Detaches a View from its listeners and drawable callbacks, then removes its drawables. The
 * boolean chooses whether the six listener setters are cleared; the drawable part runs either way.
 */
package org.test.flashtest.resizeimg;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class ViewCleaner {
    public static void clearListeners(View iv, boolean recursive) {
        if (iv == null)
            return;

        // Each setter sits in its own try, so a failure in one still lets the rest run. The flag
        // only controls this step; no child views are visited.
        if (recursive) {
            try {
                iv.setOnClickListener(null);
            } catch (Throwable th) {
            }
            try {
                iv.setOnCreateContextMenuListener(null);
            } catch (Throwable th) {
            }
            try {
                iv.setOnFocusChangeListener(null);
            } catch (Throwable th) {
            }
            try {
                iv.setOnKeyListener(null);
            } catch (Throwable th) {
            }
            try {
                iv.setOnLongClickListener(null);
            } catch (Throwable th) {
            }
            try {
                iv.setOnTouchListener(null);
            } catch (Throwable th) {
            }
        }
        Drawable d = iv.getBackground();
        if (d != null) {
            // Clearing the callback stops the drawable from holding a reference back to this view.
            d.setCallback(null);
        }
        if (iv instanceof ImageView) {
            ImageView imgVw = ((ImageView) iv);
            d = imgVw.getDrawable();
            if (d != null) {
                d.setCallback(null);
            }
            // An ImageView loses both its image and its background; any other view loses only its
            // background.
            imgVw.setImageDrawable(null);
            imgVw.setBackgroundDrawable(null);
        } else {
            iv.setBackgroundDrawable(null);
        }
    }
}
