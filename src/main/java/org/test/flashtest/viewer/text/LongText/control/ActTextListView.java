/*
 * Tracks at most one checked row itself instead of using ListView's own check state, and asks the
 * adapter given to setAdapter to redraw each time that changes. The adapter is held only weakly,
 * and setting a new adapter clears the checked row back to -1.
 */
package org.test.flashtest.viewer.text.LongText.control;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import org.test.flashtest.viewer.text.LongText.TextListAdapter;

public class ActTextListView extends SwipeEffectListView {
	private WeakReference<TextListAdapter> adapterRef;
	private int checkedPosition = -1;
	
	public ActTextListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ActTextListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActTextListView(Context context) {
		super(context);
	}
	
	@Override
	public void setItemChecked(int position, boolean value) {
		if (value) {
			checkedPosition = position;
		} else {
			if (position == checkedPosition) {
				checkedPosition = -1;
			}
		}
		
		if (adapterRef != null && adapterRef.get() != null) {
			adapterRef.get().notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean isItemChecked(int position) {
		return checkedPosition == position;
	}
	
	public int getLastItemCheckedPosition() {
		return checkedPosition;
	}
	
	public void setAdapter(TextListAdapter adapter) {
		super.setAdapter(adapter);
		this.adapterRef = new WeakReference<TextListAdapter>(adapter);
		this.checkedPosition = -1;
	}

}
