/*
 * Callbacks the color views send: live changes and the final release.
 */
package org.test.flashtest.todo.widgets;

import android.view.View;

public interface OnColorChangedListener {
    void onColorChanged(View sender, int newColor);
    void onColorReleased(View sender, int newColor);
}
