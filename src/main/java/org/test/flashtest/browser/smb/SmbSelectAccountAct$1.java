package org.test.flashtest.browser.smb;

import org.test.flashtest.util.ProgressDialogs;

/**
 * Shows a spinner-style progress dialog (style 0) with message for activity, unless one is already
 * showing. Unlike showProgress, it sets no cancel listener.
 */
class SmbSelectAccountAct$1 implements Runnable
{

    public void run()
    {
        if(activity.progressDialog == null)
        {
            activity.progressDialog = ProgressDialogs.createProgressDialog(activity);
            activity.progressDialog.setProgressStyle(0);
            activity.progressDialog.setMessage(message);
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.show();
        }
    }

    String message;
    SmbSelectAccountAct activity;
}
