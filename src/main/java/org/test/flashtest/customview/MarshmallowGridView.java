/*
 * Adds no behaviour to GridView: its three constructors only forward their arguments, so it can
 * stand wherever a GridView can, in code or in a layout.
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The GridView that the app's own grids build on.
 */
public class MarshmallowGridView extends GridView {

    public MarshmallowGridView(Context context) {
        super(context);
    }

    public MarshmallowGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarshmallowGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
