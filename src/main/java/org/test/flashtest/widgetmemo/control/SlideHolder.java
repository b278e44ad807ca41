package org.test.flashtest.widgetmemo.control;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * The memo settings' slide-out panel: the content fills the screen and a panel (the child with
 * layout_gravity start) slides in over it from the left edge.
 */
public class SlideHolder extends DrawerLayout {

    public SlideHolder(Context context) {
        super(context);
    }

    public SlideHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isOpened() {
        return isDrawerOpen(GravityCompat.START);
    }

    public void close() {
        closeDrawer(GravityCompat.START);
    }
}
