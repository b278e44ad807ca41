package org.test.flashtest.customview.roundcorner;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ViewUtil;

/**
 * Dialog with round corner.
 */
public class RoundCornerDialog extends Dialog {

    public RoundCornerDialog(Context context) {
        super(context);
    }

    /**
     * The background is set after super.onCreate. A null drawable keeps the default window
     * background, and any failure is logged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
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
