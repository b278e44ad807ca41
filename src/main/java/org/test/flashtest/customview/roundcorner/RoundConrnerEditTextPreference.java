/*
 * Edit-text preference whose dialog window gets the popup background built by ViewUtil once the
 * dialog is shown. The four constructors only forward to the superclass, so all of the extra
 * behaviour lives in showDialog.
 */
package org.test.flashtest.customview.roundcorner;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ViewUtil;

/**
 * EditTextPreference(Dialog) with round corner.
 */
public class RoundConrnerEditTextPreference extends EditTextPreference {

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public RoundConrnerEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public RoundConrnerEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RoundConrnerEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundConrnerEditTextPreference(Context context) {
        super(context);
    }

    @Override
    protected void showDialog(Bundle state) {
        // The superclass call creates and shows the dialog, so the window exists only after it;
        // that is why the background is swapped in afterwards, behind null checks.
        super.showDialog(state);
        if (getDialog() != null && getDialog().getWindow() != null) {
            // A failure while building or applying the background is logged and the dialog keeps
            // its default background, as it also does when the drawable is null.
            try {
                Drawable bg = ViewUtil.createPopupBackground(getContext());
                if (bg != null) {
                    getDialog().getWindow().setBackgroundDrawable(bg);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
}
