/*
 * Builds and shows a two-button confirmation dialog with optional title, message and dismiss
 * action, returning it already shown so the caller can close it later.
 */
package org.test.flashtest.viewer.web;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.test.flashtest.util.StringUtils;

public class DialogFactory {
    public static Dialog showConfirmDialog(Context context, String title, String message, String okLabel, final Runnable okAction, String cancelLabel, final Runnable cancelAction, final Runnable dismissAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null or empty title or message is left out instead of being set as blank text.
        if (StringUtils.isNotEmpty(title)) {
            builder.setTitle(title);
        }
        if (StringUtils.isNotEmpty(message)) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Each action may be null; the button then only closes the dialog.
                if (okAction != null) {
                    okAction.run();
                }
            }
        });
        builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        });
        // The dismiss listener is only added when there is an action; it runs after either button
        // as well as on any other dismissal.
        if (dismissAction != null) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissAction != null) {
                        dismissAction.run();
                    }
                }
            });
        }
        Dialog dlg = builder.create();
        // Touches outside the dialog no longer close it, so the user has to pick a button or use
        // back.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();

        return dlg;
    }
}
