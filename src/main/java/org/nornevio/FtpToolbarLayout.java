/*
 * Builds a horizontal strip of eight ToolbarButtons in code, each 50 dp square, and forwards every
 * click to one OnTabClickListener with the button's id and the button. The buttons also stay in a
 * list, so a caller can find one by id to click it from code or to set its checked look. Each
 * button gets a normal and a checked drawable; for some the two are the same image, so checking
 * them shows no change.
 */
package org.nornevio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.tab.ToolbarButton;
import org.test.flashtest.util.DisplayUtil;

/**
 * The bottom toolbar of the remote file browser: a row of fixed-size buttons whose clicks go to the
 * listener with the button's id. 10 connection (checked while connected), 11 close, 12 multi-select
 * (checked while on), 13 refresh, 14 delete, 15 new folder, 16 upload, 17 download.
 */
public class FtpToolbarLayout extends LinearLayout implements View.OnClickListener {

    public interface OnTabClickListener {
        void onTabClick(int id, ToolbarButton tb);
    }

    private OnTabClickListener tabClickListener;
    private ArrayList<ToolbarButton> buttons = new ArrayList<ToolbarButton>();
    /**
     * In pixels; set at the start of initButtons, before createButton reads them for each button's
     * layout params.
     */
    private int buttonWidth, buttonHeight;

    public FtpToolbarLayout(Context context) {
        super(context);
        initButtons(context);
    }

    public FtpToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButtons(context);
    }

    public FtpToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initButtons(context);
    }

    private void initButtons(Context context) {
        // Converts 50 dp to pixels so the buttons have the same physical size at any screen
        // density; at a density of 2.0 this gives 100 px.
        buttonWidth = (int) DisplayUtil.dpToPx(context, 50.0f);
        buttonHeight = (int) DisplayUtil.dpToPx(context, 50.0f);

        // Buttons are added to the layout in this order, so ids 10 to 17 run across it in that
        // order.
        createButton(context, 10, R.drawable.ic_lan_connect, R.drawable.icon_lan_connect_black_48dp);
        createButton(context, 11, R.drawable.fc_exit, R.drawable.fc_exit);
        createButton(context, 12, R.drawable.tab_check_normal_selector, R.drawable.tab_check_checked_selector);
        createButton(context, 13, R.drawable.tab_refresh_selector, R.drawable.tab_refresh_selector);
        createButton(context, 14, R.drawable.tab_del_selector, R.drawable.tab_del_selector);
        createButton(context, 15, R.drawable.tab_createfolder_selector, R.drawable.tab_createfolder_selector);
        createButton(context, 16, R.drawable.ftp_tab_upload_icon, R.drawable.ftp_tab_upload_icon);
        createButton(context, 17, R.drawable.ab_download, R.drawable.ab_download);

        for (ToolbarButton b : buttons) {
            b.applyBackground();
        }
    }

    private void createButton(Context context, int id, int normalBackground, int checkedBackground) {
        ToolbarButton button = new ToolbarButton(context);
        button.setId(id);
        // Every button can be checked, including those whose two drawables are the same.
        button.setCheckEnable(true);
        button.setOnClickListener(this);
        button.setImageButtons(normalBackground, checkedBackground);
        buttons.add(button);
        addView(button, new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
    }

    @Override
    public void onClick(View v) {
        if (tabClickListener != null) {
            // The layout registers itself as click listener only on the buttons that createButton
            // makes, so v's id is one of 10 to 17.
            tabClickListener.onTabClick(v.getId(), (ToolbarButton) v);
        }
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        // Only one listener is held; a new one replaces the old, and clicks made while it is null
        // are dropped.
        this.tabClickListener = listener;
    }

    /** Clicks a button as a tap would, so the listener runs */
    public void performButtonClick(int id) {
        // Searches the eight buttons by id; an id with no button does nothing.
        for (ToolbarButton b : buttons) {
            if (b.getId() == id) {
                // performClick goes through onClick, so the listener gets the same id and button
                // as for a tap.
                b.performClick();
                break;
            }
        }
    }

    /** Changes only how a button looks; no listener runs */
    public void setCheckButton(int id, boolean checked) {
        for (ToolbarButton b : buttons) {
            if (b.getId() == id) {
                // An id with no button does nothing.
                b.setChecked(checked);
                break;
            }
        }
    }
}
