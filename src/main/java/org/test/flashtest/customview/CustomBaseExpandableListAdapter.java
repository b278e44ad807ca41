package org.test.flashtest.customview;

import android.widget.BaseExpandableListAdapter;

/**
 * The base of the app's expandable list adapters: groups and children come from the subclass.
 */
public abstract class CustomBaseExpandableListAdapter extends BaseExpandableListAdapter {
}
