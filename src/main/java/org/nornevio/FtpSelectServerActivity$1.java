package org.nornevio;

import android.app.ProgressDialog;

import org.test.flashtest.util.ProgressDialogs;

/**
 * Shows a non-cancelable spinner progress dialog for the activity, but only when none is already
 * showing.
 */
class FtpSelectServerActivity$1 implements Runnable {
    String message;
    FtpSelectServerActivity activity;

    @Override
    public void run() {
        if (activity.progressDialog == null) {
            activity.progressDialog = ProgressDialogs.createProgressDialog(activity);
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activity.progressDialog.setMessage(message);
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.show();
        }
    }
}
