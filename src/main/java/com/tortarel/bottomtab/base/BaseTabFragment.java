package com.tortarel.bottomtab.base;

/**
 * A page of the photo editor's bottom tabs, told when its tab is chosen and when another is.
 */
public interface BaseTabFragment {
    void onTabSelected();

    void onTabUnselected();
}
