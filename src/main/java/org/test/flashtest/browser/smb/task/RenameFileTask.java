/*
 * Renames an entry on an SMB share on a background task behind a spinner progress dialog and
 * reports the result to the callback. doInBackground publishes 0 of 1 before and 1 of 1 after
 * renameEntry. renameEntry builds the destination from the entry's parentPath and the new name and
 * calls renameTo. The dialog's cancel button runs cancelTask, which marks the task cancelled,
 * closes the dialog and reports false right away; renameEntry itself does not check the flag, so a
 * rename already under way is not stopped.
 */
package org.test.flashtest.browser.smb.task;

import jcifs.smb.SmbFile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.smb.account.SmbConnector;
import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ToastUtil;

public class RenameFileTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = "RenameFileTask";
    private final ProgressDialog progressDialog;
    /**
     * Set only by cancelTask; doInBackground checks it before and after the rename to return
     * false.
     */
    private boolean cancelled;
    private Activity activity = null;
    private TaskWithExtras<Boolean> callback;
    private SmbFileItem entry;
    private String newPath;
    private long totalSize;
    private String errorMessage;

    public RenameFileTask(Activity activity, SmbFileItem entry, String newPath, final TaskWithExtras<Boolean> callback) {
        this.activity = activity;
        this.entry = entry;
        this.newPath = newPath;
        this.callback = callback;
        progressDialog = ProgressDialogs.createProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.popup_menitem_rename));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            errorMessage = "";
            if (cancelled) {
                return false;
            }

            // The rename is a single step, so progress is published as steps done out of one.
            totalSize = 1;
            publishProgress(new Long[] { 0L, totalSize });
            // A failed rename returns here without the final progress update; renameEntry has
            // already stored the error text for onPostExecute.
            boolean rc = renameEntry(entry, newPath);
            if (!rc) {
                return false;
            }
            publishProgress(new Long[] { totalSize, totalSize });

            if (cancelled) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            errorMessage = e.getMessage();
            ErrorLogger.log(e);
        }
        return false;
    }

    /**
     * Reports false to the callback immediately; the guard keeps a second tap from reporting
     * twice.
     */
    private void cancelTask() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!cancelled) {
            cancelled = true;
            // this will make onPostExcute not to be called
            cancel(false);
            progressDialog.dismiss();
            if (callback != null) {
                callback.run(false);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        if (totalSize > 0) {
            // Computes done over total steps as a rounded percent: 0 of 1 gives 0, and 1 of 1
            // gives 100.
            int percent = (int) ((progress[0] * 100d) / progress[1] + 0.5);
            progressDialog.setProgress(percent);
        }
    }

    @Override
    protected void onPostExecute(Boolean r) {
        progressDialog.dismiss();
        // On failure the stored message is shown as a long toast before the callback gets false.
        if (r == true) {
            if (callback != null) {
                callback.run(true);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showError(errorMessage);
            }
            if (callback != null) {
                callback.run(false);
            }
        }
    }

    private boolean renameEntry(SmbFileItem entry, String target) {
        boolean rc = false;
        try {
            // The destination is the entry's parentPath, a separator and the new name. It is
            // resolved against the connector's base SmbFile, so newPath is a name within the same
            // folder rather than a full path.
            SmbFile to = new SmbFile(entry.parentPath + File.separator + target, SmbConnector.getInstance().getSmbFile());
            entry.smbFile.renameTo(to);
            rc = true;
        } catch (Exception e) {
            ErrorLogger.log(e);
            errorMessage = e.getMessage();
        }
        // Fills in the generic rename-failure text when no exception message was recorded. It is
        // also set after a successful rename, but it is shown only on the failure branch.
        if (!cancelled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.msg_failed_to_rename);
        }
        return rc;
    }

    private void showError(String errorMsg) {
        ToastUtil.showToastWithDuration(activity, errorMsg, Toast.LENGTH_LONG);
    }
}
