package org.test.flashtest.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * The root of a popup's content: it tells a listener of every key event that reaches it (a popup
 * window gets the Back key here, not in the activity), then handles the event as usual.
 */
public class CustomPopupRelativeLayout extends RelativeLayout {

    public interface KeyEventListener {
        void onKeyEvent(KeyEvent event);
    }

    private KeyEventListener keyEventListener;

    public CustomPopupRelativeLayout(Context context) {
        super(context);
    }

    public CustomPopupRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPopupRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDispatchKeyEventListener(KeyEventListener listener) {
        this.keyEventListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (keyEventListener != null) {
            keyEventListener.onKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }
}
