/*
 * Image button that keeps its own checked flag and swaps its background between two resource ids
 * when that flag changes. Callers set the ids with setImageButtons, then call setChecked, refresh
 * or applyBackground to apply the matching one.
 */
package org.test.flashtest.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ToolbarButton extends ImageButton {

	/**
	 * Zero means unset; updateBackground then leaves the current background alone.
	 */
	private int normalBackground = 0;
	private int checkedBackground = 0;
	private boolean checkEnabled;
	private boolean checked;

	public ToolbarButton(Context context) {
		super(context);
		this.init(context);
	}

	public ToolbarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	public ToolbarButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.init(context);
	}

	private void init(Context context) {

	}

	public void setImageButtons(int normalBackground, int checkedBackground) {
		this.normalBackground = normalBackground;
		this.checkedBackground = checkedBackground;
	}

	/**
	 * Updates the background at once; this flag is kept in this class, apart from the view's
	 * drawable state.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		this.updateBackground();
	}
	
	public boolean isChecked() {
		return this.checked;
	}

	public void setCheckEnable(boolean check) {
		checkEnabled = check;
	}

	public void refresh() {
		this.updateBackground();
	}

	private void updateBackground() {
		if (this.checked) {
			// Only positive ids are applied, so a button without a checked image keeps its
			// previous background when checked.
			if (this.checkedBackground > 0) {
				this.setBackgroundResource(this.checkedBackground);
			}
		} else {
			if (this.normalBackground > 0) {
				this.setBackgroundResource(this.normalBackground);
			}
		}
	}

	public void applyBackground() {
		this.updateBackground();
	}
}
