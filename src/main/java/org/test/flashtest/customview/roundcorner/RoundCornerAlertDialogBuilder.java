/*
 * Alert dialog builder whose create() applies the ViewUtil popup background to each dialog it
 * builds, before the caller shows it.
 */
package org.test.flashtest.customview.roundcorner;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ViewUtil;

/**
 * AlertDialog.Builder with round corner.
 */
public class RoundCornerAlertDialogBuilder extends AlertDialog.Builder {

    public RoundCornerAlertDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        try {
            Drawable bg = ViewUtil.createPopupBackground(getContext());
            if (bg != null) {
                // On an exception or a null drawable the dialog is still returned, with its
                // default background.
                dialog.getWindow().setBackgroundDrawable(bg);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return dialog;
    }
}
