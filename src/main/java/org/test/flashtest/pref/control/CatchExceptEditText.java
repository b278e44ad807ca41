/*
 * An EditText whose two setSelection overloads log an IndexOutOfBoundsException instead of
 * throwing it, for example for an index past the end of the text.
 */
package org.test.flashtest.pref.control;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import org.test.flashtest.util.ErrorLogger;

public class CatchExceptEditText extends AppCompatEditText {

    public CatchExceptEditText(Context context) {
        super(context);
    }

    public CatchExceptEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CatchExceptEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int start, int stop) {
        // Only IndexOutOfBoundsException is caught; other exceptions still propagate to the
        // caller.
        try {
            super.setSelection(start, stop);
        } catch (IndexOutOfBoundsException e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void setSelection(int index) {
        try {
            super.setSelection(index);
        } catch (IndexOutOfBoundsException e) {
            ErrorLogger.log(e);
        }
    }
}
