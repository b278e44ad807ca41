/*
 * Holds one dialog list entry as public mutable fields: a label, an integer code, optional summary
 * and detail text, and a normal and a selected icon.
 */
package org.test.flashtest.browser.dialog;

import android.graphics.drawable.BitmapDrawable;

public class DialogItem {
	public CharSequence label;
	public String summary, detail;
	public int code;
	public BitmapDrawable icon;
	public BitmapDrawable selectedIcon;

	/**
	 * Leaves summary and detail null; use the other constructor when they are needed.
	 */
	public DialogItem(CharSequence label,int code, BitmapDrawable icon, BitmapDrawable selectedIcon) {
		this.label = label;
		this.code = code;
		this.icon = icon;
		this.selectedIcon = selectedIcon;
	}
	public DialogItem(int code,CharSequence label,String summary,String detail, BitmapDrawable icon, BitmapDrawable selectedIcon) {
		this.code = code;
		this.label = label;
		this.summary = summary;
		this.detail = detail;
		this.icon = icon;
		this.selectedIcon = selectedIcon;
	}
}
