/*
 * Edit text that tells a listener whenever the back key reaches it before the input method, then
 * lets the normal key handling go on.
 */
package org.test.flashtest.viewer.web;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class BackKeyDetectEditText extends AppCompatEditText {
    private BackKeyListener backKeyListener;

    public BackKeyDetectEditText(Context context) {
        super(context);
    }

    public BackKeyDetectEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackKeyDetectEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme sees the key before the soft keyboard takes it; since the event action is
        // not checked, the listener runs for both the press and the release of back.
        if (keyCode == KeyEvent.KEYCODE_BACK && backKeyListener != null) {
            backKeyListener.onBackKeyPressed();
        }
        // Super still runs, so normal back handling still takes place after the listener.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setBackKeyListener(BackKeyListener listener) {
        this.backKeyListener = listener;
    }


    public interface BackKeyListener {
        void onBackKeyPressed();
    }
}
