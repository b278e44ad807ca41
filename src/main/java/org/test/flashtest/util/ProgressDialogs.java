/*
 * Builds ProgressDialog instances whose device-default theme, light or dark, follows
 * ThemeUtils.isLightTheme for the given context.
 */
package org.test.flashtest.util;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogs {

  /**
   * Returns the dialog unshown, and touches outside it do not close it; the caller sets text and
   * shows it.
   */
  public static ProgressDialog createProgressDialog(Context context) {
    ProgressDialog dlg = null;
    if (ThemeUtils.isLightTheme(context)) {
      dlg = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
    } else {
      dlg = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
    }
    dlg.setCanceledOnTouchOutside(false);
    return dlg;
  }

  /**
   * Shows at once a determinate dialog that the back key cannot cancel. The caller keeps the
   * returned dialog to dismiss it.
   */
  public static ProgressDialog showProgressDialog(Context ctx, CharSequence title, CharSequence message) {
    return showProgressDialogOptions(ctx, title, message, false, false);
  }

  public static ProgressDialog showProgressDialogOptions(Context ctx, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
    ProgressDialog dlg = null;
    if (ThemeUtils.isLightTheme(ctx)) {
      dlg = new ProgressDialog(ctx, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
    } else {
      dlg = new ProgressDialog(ctx, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
    }
    dlg.setCancelable(cancelable);
    dlg.setIndeterminate(indeterminate);
    dlg.setTitle(title);
    dlg.setMessage(message);
    dlg.show();

    return dlg;
  }

}
