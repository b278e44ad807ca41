/*
 * Builds a bar of eleven square image buttons with ids 10 to 20, where ids 10, 11 and 12 act as
 * mutually exclusive tabs and the rest are action buttons. Each button reports clicks and touches
 * back to this layout, which updates tab checks and button visibility before forwarding the id to
 * the registered listeners. Selecting tab 10 shows every button, tab 11 shows only ids 10 to 13,
 * and tab 12 shows only ids 10 to 12. Check state lives in each ToolbarButton; this layout
 * remembers only the last selected tab id.
 */
package org.test.flashtest.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.DisplayUtil;

public class FileToolbarLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
    public interface TabChangeListener {
        public void onTabChange(int checkedId);
    }

    public interface TabClickListener {
        public void onTabClick(int checkedId);
    }

    public interface TabTouchListener {
        public boolean onTabTouch(int checkedId, View v, MotionEvent event);
    }

    public ToolbarButton explorerButton;
    public ToolbarButton searchButton;
    public ToolbarButton historyButton;
    public ToolbarButton checkButton;

    public ToolbarButton refreshButton;
    public ToolbarButton sortButton;
    public ToolbarButton deleteButton;
    public ToolbarButton createFolderButton;
    public ToolbarButton systemButton;
    public ToolbarButton mediaScanButton;
    public ToolbarButton clearCacheButton;

    /**
     * Both are set to 50dp in pixels before any button is created, because createButton reads them
     * for the layout params.
     */
    private int buttonWidth;
    private int buttonHeight;

    private ArrayList<ToolbarButton> buttons = new ArrayList<ToolbarButton>();
    private TabChangeListener tabChangeListener;
    private TabClickListener tabClickListener;
    private TabTouchListener tabTouchListener;

    /**
     * Id of the selected tab; -1 means none, so the first selectTab call always fires onTabChange.
     */
    private int checkedId = -1;

    public FileToolbarLayout(Context context) {
        super(context);
        initButtons(context);
    }

    public FileToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButtons(context);
    }

    public FileToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initButtons(context);
    }

    public void initButtons(Context context) {
        // Must come before the createButton calls, since each one reads buttonWidth and
        // buttonHeight.
        buttonWidth = (int) DisplayUtil.dpToPx(context, 50.0f);
        buttonHeight = (int) DisplayUtil.dpToPx(context, 50.0f);

        // The last argument marks a button checkable; the checkable ones (ids 10 to 13) get
        // separate normal and checked drawables, while action buttons use one selector for both.
        explorerButton = createButton(context, 10, R.drawable.tab_explorer_normal_selector, R.drawable.tab_explorer_ov_icon, true);
        searchButton = createButton(context, 11, R.drawable.tab_search_normal_selector, R.drawable.tab_search_ov_icon, true);
        historyButton = createButton(context, 12, R.drawable.tab_history_normal_selector, R.drawable.tab_history_ov_icon, true);
        checkButton = createButton(context, 13, R.drawable.tab_check_normal_selector, R.drawable.tab_check_checked_selector, true);

        refreshButton = createButton(context, 14, R.drawable.tab_refresh_selector, R.drawable.tab_refresh_selector, false);
        sortButton = createButton(context, 15, R.drawable.tab_sort_selector, R.drawable.tab_sort_selector, false);
        deleteButton = createButton(context, 16, R.drawable.tab_del_selector, R.drawable.tab_del_selector, false);
        createFolderButton = createButton(context, 17, R.drawable.tab_createfolder_selector, R.drawable.tab_createfolder_selector, false);
        systemButton = createButton(context, 18, R.drawable.tab_system_selector, R.drawable.tab_system_selector, false);
        mediaScanButton = createButton(context, 19, R.drawable.tab_mediascan_selector, R.drawable.tab_mediascan_selector, false);
        clearCacheButton = createButton(context, 20, R.drawable.tab_clearcache_selector, R.drawable.tab_clearcache_selector, false);

        // Applies the unchecked background once the drawables are set, since each button starts
        // unchecked.
        for (ToolbarButton v : buttons) {
            v.applyBackground();
        }
    }

    /**
     * Registers this layout as click and touch listener, records the button in buttons, which
     * selectTab and the lookup methods scan, and appends it to the bar at the fixed size.
     */
    private ToolbarButton createButton(Context context, int id, int normalBackground, int checkedBackground, boolean check) {
        ToolbarButton button = new ToolbarButton(context);
        button.setId(id);
        button.setCheckEnable(check);
        button.setOnClickListener(this);
        button.setOnTouchListener(this);
        button.setImageButtons(normalBackground, checkedBackground);
        button.setCheckEnable(check);
        buttons.add(button);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        this.addView(button, param);
        return button;
    }

    @Override
    public void onClick(View v) {
        // Only the three tab ids change the selection; every click, including action buttons and
        // id 13, is then passed to tabClickListener after any selection change.
        int id = v.getId();
        switch (id) {
            case 10: // explorer
            case 11: // search
            case 12: // history
                selectTab(id);
                break;
            default:
                break;
        }
        if (tabClickListener != null) {
            tabClickListener.onTabClick(id);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        // The listener's boolean result is ignored and false is returned, so the button still
        // handles the event and click callbacks still fire.
        if (tabTouchListener != null) {
            tabTouchListener.onTabTouch(id, v, event);
        }
        return false;
    }

    private void selectTab(int id) {
        // Walks every button: the one matching id is checked, the other tab buttons (10, 11, 12)
        // are unchecked, and id 13 and the action buttons keep their check state.
        for (ToolbarButton v : buttons) {
            int vid = v.getId();
            if (vid == id) {
                v.setChecked(true);
                // The change listener fires only when the selection actually moves; reselecting
                // the current tab still reapplies visibility below.
                if (this.checkedId != id) {
                    if (tabChangeListener != null) {
                        tabChangeListener.onTabChange(id);
                    }
                    this.checkedId = id;
                }
                // Example: selecting 11 leaves ids 10 to 13 visible and hides 14 to 20, while
                // selecting 12 also hides 13.
                switch (id) {
                    case 10:
                        for (ToolbarButton btn : buttons) {
                            btn.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 11:
                        for (ToolbarButton btn : buttons) {
                            int btnid = btn.getId();
                            if (btnid == 10 || btnid == 11 || btnid == 12 || btnid == 13) {
                                btn.setVisibility(View.VISIBLE);
                            } else {
                                // INVISIBLE keeps each hidden button's space in the row, so the
                                // visible buttons do not shift position.
                                btn.setVisibility(View.INVISIBLE);
                            }
                        }
                        break;
                    case 12:
                        for (ToolbarButton btn : buttons) {
                            int btnid = btn.getId();
                            if (btnid == 10 || btnid == 11 || btnid == 12) {
                                btn.setVisibility(View.VISIBLE);
                            } else {
                                btn.setVisibility(View.INVISIBLE);
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (vid == 10 || vid == 11 || vid == 12) {
                v.setChecked(false);
            }
        }
    }

    public void setOnTabChangeListener(TabChangeListener listener) {
        this.tabChangeListener = listener;
    }

    public void setOnTabClickListener(TabClickListener listener) {
        this.tabClickListener = listener;
    }

    public void setOnTabTouchListener(TabTouchListener listener) {
        this.tabTouchListener = listener;
    }

    /**
     * 직접 Button 클릭한 효과를 주고 싶을때
     *
     * @param id
     */
    public void clickTab(int id) {
        // performClick runs the normal click path, so onClick updates tabs and notifies
        // tabClickListener as a user tap would; an unknown id does nothing.
        for (ToolbarButton v : buttons) {
            if (id == v.getId()) {
                v.performClick();
                break;
            }
        }
    }

    /**
     * Sets a check state directly without changing selection or visibility and without calling any
     * listener.
     */
    public void setCheckButton(int id, boolean check) {
        for (ToolbarButton v : buttons) {
            if (id == v.getId()) {
                v.setChecked(check);
                break;
            }
        }
    }

    public ToolbarButton getSortTabButton() {
        return sortButton;
    }
}
