/*
 * Search view that starts iconified and collapses itself when Back is released, before the input
 * method handles the key.
 */
package org.dalvero.toolbox.control;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;

public class CustomSearchView extends SearchView {
	public CustomSearchView(Context context) {
		super(context);
		setIconifiedByDefault(true);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Acting only on ACTION_UP means it collapses once per press. The event is still passed on
		// afterwards.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			this.onActionViewCollapsed();
		}
		return super.dispatchKeyEventPreIme(event);
	}
}
