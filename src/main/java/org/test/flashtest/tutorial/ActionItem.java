/*
 * Holds the data for one popup menu entry: an action id, title and icon fixed at construction,
 * plus a description, a selected flag and a priority that callers set later. QuickAction reads the
 * title, icon and id when it builds the entry's view, and checks the selected flag when the entry
 * is clicked.
 */
package org.test.flashtest.tutorial;

import android.graphics.drawable.Drawable;

/**
 * Action item, displayed as menu with icon and text.
 *
 */
public class ActionItem {
	private String description;
	private Drawable icon;
	private String title;
	/**
	 * Every constructor overwrites this; the no-argument one passes -1 with a null title and icon.
	 */
	private int actionId = -1;
	private boolean selected;
	private int priority;
	
	/**
	 * Constructor
	 */
	public ActionItem(int actionId, String title, Drawable icon) {
		this.title = title;
		this.icon = icon;
		this.actionId = actionId;
	}
	
	/**
	 * Constructor
	 */	
	public ActionItem(){
		this(-1, null, null);
	}

	/**
	 * Constructor without icon
	 * 
	 * @param actionId action id
	 * @param title title
	 */	
	public ActionItem(int actionId, String title) {
		this(actionId, title, null);
	}

	public String getTitle(){ return this.title; }
	public Drawable getIcon() { return this.icon; }
	public int getActionId() { return actionId; }
	public void setSelected(boolean selected) { this.selected = selected; }
	public boolean isSelected() { return this.selected; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public void setPriority(int pos){ priority = pos; }
	public int getPriority(){ return priority; }
}
