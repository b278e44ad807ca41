package org.test.flashtest.pref.widget;

public interface OnStateChangeListener {

    /**
     * Called when the checked state of switch button has been changed
     *
     * @param view      Pick Icon View
     * @param isChecked true if the state is checked, false otherwise
     */
    void onStateChanged(PickIconView view, boolean isChecked);

}
