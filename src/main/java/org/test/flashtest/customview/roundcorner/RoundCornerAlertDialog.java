/*
 * Alert dialog that, once created, replaces its window background with the drawable from
 * ViewUtil.createPopupBackground, logging any failure and keeping the default background then.
 */
package org.test.flashtest.customview.roundcorner;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ViewUtil;

/**
 * AlertDialog with round corner.
 */
public class RoundCornerAlertDialog extends AlertDialog {

    public RoundCornerAlertDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first so the window is set up before its background is replaced.
        super.onCreate(savedInstanceState);
        try {
            Drawable bg = ViewUtil.createPopupBackground(getContext());
            if (bg != null) {
                getWindow().setBackgroundDrawable(bg);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
