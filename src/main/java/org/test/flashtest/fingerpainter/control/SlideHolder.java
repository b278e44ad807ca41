package org.test.flashtest.fingerpainter.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * A side menu over the content: the first child is the menu, which slides in from the left edge
 * when opened and is hidden when closed; the other children are the content.
 */
public class SlideHolder extends FrameLayout {
    private boolean opened = false;

    public SlideHolder(Context context) {
        super(context);
    }

    public SlideHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View menu = getChildCount() > 1 ? getChildAt(0) : null;
        if (menu != null) {
            menu.setVisibility(View.GONE);
            // the menu is drawn over the content
            menu.bringToFront();
        }
    }

    private View getMenuView() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open() {
        setOpened(true, false);
    }

    public void close() {
        setOpened(false, false);
    }

    public void toggle(boolean animated) {
        setOpened(!opened, animated);
    }

    private void setOpened(boolean open, boolean animated) {
        View menu = getMenuView();
        opened = open;
        if (menu == null) {
            return;
        }
        menu.setVisibility(open ? View.VISIBLE : View.GONE);
        if (animated && open) {
            TranslateAnimation anim = new TranslateAnimation(-menu.getWidth() - getWidth() / 2f, 0, 0, 0);
            anim.setDuration(250);
            menu.startAnimation(anim);
        }
    }
}
