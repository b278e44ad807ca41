/*
 * Adds nothing to ListView: each of its three constructors forwards its arguments unchanged, so it
 * works in code or inflated from a layout just as a ListView does.
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The ListView that the app's own list views build on.
 */
public class MarshmallowListView extends ListView {

    public MarshmallowListView(Context context) {
        super(context);
    }

    public MarshmallowListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarshmallowListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
