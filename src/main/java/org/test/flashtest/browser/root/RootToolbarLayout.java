/*
 * Builds a toolbar of eight ToolbarButton views with fixed ids 10 to 17, each sized 50 by 50 via
 * DisplayUtil.dipToPixel, and forwards their clicks and touches to optional listeners as that id.
 * Each constructor calls initButtons, which creates, registers and lays out the buttons. selectTab
 * and setCheckButton later find a button by searching the shared buttons list for a matching id.
 */
package org.test.flashtest.browser.root;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.tab.ToolbarButton;
import org.test.flashtest.util.DisplayUtil;

public class RootToolbarLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

	private OnTabChangeListener tabChangeListener;
	private OnTabClickListener tabClickListener;
	private OnTabTouchListener tabTouchListener;

	/**
	 * Holds buttons in creation order, which is also their order in the layout; selectTab and
	 * setCheckButton search this list rather than the child views.
	 */
	private ArrayList<ToolbarButton> buttons = new ArrayList<ToolbarButton>();

	/**
	 * Must be set before any createButton call, because createButton reads them for each button's
	 * layout params.
	 */
	private int buttonWidth, buttonHeight;

	private ToolbarButton rootButton, explorerButton, checkButton, sortButton, deleteButton, createFolderButton, createFileButton, refreshButton;

	public RootToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initButtons(context);
	}

	public RootToolbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initButtons(context);
	}

	public RootToolbarLayout(Context context) {
		super(context);
		initButtons(context);
	}

	public void initButtons(Context context) {

		buttonWidth = (int) DisplayUtil.dipToPixel(context, 50);
		buttonHeight = (int) DisplayUtil.dipToPixel(context, 50);

		int rootButtonNomarlId = R.drawable.tab_root_ov_icon;
		int rootButtonCheckId = R.drawable.tab_root_ov_icon;

		int fileManagerButtonNomarlId = R.drawable.tab_explorer_normal_selector;
		int fileManagerButtonCheckId = R.drawable.tab_explorer_ov_icon;

		int checkButtonNormalId = R.drawable.tab_check_normal_selector;
		int checkButtonChectId = R.drawable.tab_check_checked_selector;

		int refreshButtonNormalId = R.drawable.tab_refresh_selector;
		int refreshButtonCheckId = R.drawable.tab_refresh_selector;

		int sortButtonNormalId = R.drawable.tab_sort_selector;
		int sortButtonCheckId = R.drawable.tab_sort_selector;

		int deleteButtonNormalId = R.drawable.tab_del_selector;
		int deleteButtonCheckId = R.drawable.tab_del_selector;

		int createFolderButtonNormalId = R.drawable.tab_createfolder_selector;
		int createFolderButtonCheckId = R.drawable.tab_createfolder_selector;

		int createFileButtonNormalId = R.drawable.tab_createfile_selector;
		int createFileButtonCheckId = R.drawable.tab_createfile_selector;

		// The ids 10 through 17 are the values listeners receive and that selectTab and
		// setCheckButton match against; every button is created with checking disabled.
		rootButton = createButton(context, 10, rootButtonNomarlId, rootButtonCheckId, false);
		explorerButton = createButton(context, 11, fileManagerButtonNomarlId, fileManagerButtonCheckId, false);
		checkButton = createButton(context, 12, checkButtonNormalId, checkButtonChectId, false);
		refreshButton = createButton(context, 13, refreshButtonNormalId, refreshButtonCheckId, false);
		sortButton = createButton(context, 14, sortButtonNormalId, sortButtonCheckId, false);
		deleteButton = createButton(context, 15, deleteButtonNormalId, deleteButtonCheckId, false);
		createFolderButton = createButton(context, 16, createFolderButtonNormalId, createFolderButtonCheckId, false);
		createFileButton = createButton(context, 17, createFileButtonNormalId, createFileButtonCheckId, false);

		// Runs only after all eight buttons exist, so every entry in the list gets its background.
		for (ToolbarButton b : buttons) {
			b.applyBackground();
		}
	}

	private ToolbarButton createButton(Context context, int id, int normalIconId, int checkIconId, boolean usingCheckImageButton) {
		ToolbarButton button = new ToolbarButton(context);
		button.setId(id);
		button.setCheckEnable(usingCheckImageButton);
		button.setOnClickListener(this);
		button.setOnTouchListener(this);

		button.setImageButtons(normalIconId, checkIconId);
		button.setCheckEnable(usingCheckImageButton);

		// Registering the button here is what makes it reachable by id from selectTab and
		// setCheckButton.
		buttons.add(button);

		addView(button, new LinearLayout.LayoutParams(buttonWidth, buttonHeight));

		return button;
	}

	/**
	 * Reports the clicked view's id; when no click listener is set, the click is dropped.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (tabClickListener != null) {
			tabClickListener.onTabClick(id);
		}
	}

	/**
	 * Always returns false, whatever the touch listener returns, so the button still processes the
	 * event and its click handling can still fire.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		if (tabTouchListener != null) {
			tabTouchListener.onTabTouch(id, v, event);
		}

		return false;
	}

	public void setOnTabChangeListener(OnTabChangeListener tabChangeListener) {
		this.tabChangeListener = tabChangeListener;
	}

	public void setOnTabClickListener(OnTabClickListener tabClickListener) {
		this.tabClickListener = tabClickListener;
	}

	public void setOnTabTouchListener(OnTabTouchListener tabTouchListener) {
		this.tabTouchListener = tabTouchListener;
	}

	/**
	 * performClick goes through onClick, so a click listener receives this id just as for a tap;
	 * stops at the first match, and an unknown id does nothing.
	 */
	public void selectTab(int selectID) {
		for (ToolbarButton b : buttons) {
			if (selectID == b.getId()) {
				b.performClick();
				break;
			}
		}
	}

	/**
	 * Uses the same first-match lookup as selectTab; an id outside 10 to 17 changes nothing.
	 */
	public void setCheckButton(int id, boolean checked) {
		for (ToolbarButton b : buttons) {
			if (id == b.getId()) {
				b.setChecked(checked);
				break;
			}
		}
	}

	public interface OnTabChangeListener {

	}

	public interface OnTabClickListener {
		public void onTabClick(int id);
	}

	/**
	 * The boolean returned by onTabTouch is not used by onTouch.
	 */
	public interface OnTabTouchListener {
		public boolean onTabTouch(int id, View v, MotionEvent event);
	}

}
