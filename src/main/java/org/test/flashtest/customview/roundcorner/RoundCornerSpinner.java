/*
 * Spinner that, in each of its four constructors, sets its popup background to the drawable from
 * ViewUtil.createSpinnerBackground right after the superclass constructor runs.
 */
package org.test.flashtest.customview.roundcorner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ViewUtil;

/**
 * Spinner with round corner.
 */
public class RoundCornerSpinner extends AppCompatSpinner {

    public RoundCornerSpinner(Context context) {
        super(context);
        applyPopupBackground(context);
    }

    /**
     * The mode argument goes straight to AppCompatSpinner, which uses it to choose between a
     * dialog popup and a dropdown popup.
     */
    public RoundCornerSpinner(Context context, int mode) {
        super(context, mode);
        applyPopupBackground(context);

    }

    public RoundCornerSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyPopupBackground(context);
    }

    public RoundCornerSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyPopupBackground(context);
    }

    private void applyPopupBackground(Context context) {
        // Errors are logged so that construction still succeeds, leaving the default popup
        // background; a null drawable leaves that background unchanged too.
        try {
            Drawable bg = ViewUtil.createSpinnerBackground(context);
            if (bg != null) {
                setPopupBackgroundDrawable(bg);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
