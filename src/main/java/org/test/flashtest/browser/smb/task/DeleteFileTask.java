/*
 * Deletes a list of SMB items one by one in the background, showing a horizontal percentage dialog
 * and reporting success or failure through a TaskWithExtras callback. The constructor shows the
 * dialog. doInBackground runs deleteFiles, whose publishProgress calls reach updateProgress, and
 * onPostExecute passes the result to showResult. deleteFile and the worker write errorMessage,
 * cancelTask sets cancelled and a cancel message, and showResult toasts the message on failure.
 * The list passed in is emptied when the work ends, whatever the result.
 */
package org.test.flashtest.browser.smb.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ToastUtil;

public class DeleteFileTask extends CommonTask {
    private final String tag = DeleteFileTask.class.getSimpleName();

    private final ProgressDialog progressDialog;
    private boolean cancelled = false;
    private ArrayList<SmbFileItem> files;
    private Activity activity;
    private String errorMessage;
    private TaskWithExtras<Boolean> callback;
    private long total = 0;

    public DeleteFileTask(final Activity activity, final ArrayList<SmbFileItem> files, final TaskWithExtras<Boolean> callback) {
        this.activity = activity;
        this.files = files;
        this.callback = callback;

        this.progressDialog = ProgressDialogs.createProgressDialog(this.activity);
        this.progressDialog.setMessage(this.activity.getString(R.string.delete_job));
        this.progressDialog.setMax(100);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask();
            }
        });
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return deleteFiles((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Boolean) result);
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        updateProgress((Long[]) progress);
    }

    protected Boolean deleteFiles(Void... params) {
        boolean result = false;

        try {
            errorMessage = "";
            if (cancelled) {
                return false;
            }
            // total is the item count; an empty list skips the loop and returns true.
            total = files.size();
            boolean failed = false;
            publishProgress(new Long[]{0L, total});
            for (int i = 0; i < total; i++) {
                if (cancelled)
                    break;
                // The loop stops at the first failed deletion, and the items after it are not
                // tried.
                boolean rst = deleteFile(files.get(i));
                if (rst == false) {
                    failed = true;
                    break;
                }
                publishProgress(new Long[]{i + 1L, total});
            }
            // Sent even after a break, so the bar shows 100% before the dialog closes when total
            // is above 0.
            publishProgress(new Long[]{total, total});
            if (cancelled || failed) {
                return false;
            }
            result = true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            ErrorLogger.error(e);
        } finally {
            // 삭제 처리가 끝나면 삭제 아이템들은 수명을 다한것임
            files.clear();
        }
        return result;
    }

    private void cancelTask() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!cancelled) {
            cancelled = true;
            cancel(false);
            progressDialog.dismiss();
        }
    }

    protected void updateProgress(Long... progress) {
        if (total > 0) {
            // Example: 2 of 3 deleted gives (int)(66.67 + 0.5) = 67.
            int progressVal = (int) (100.0 * progress[0] / progress[1] + 0.5);
            progressDialog.setProgress(progressVal);
        }
    }

    /**
     * Runs after the worker. It dismisses the dialog, then passes true to the callback, or toasts
     * any stored message and passes false.
     */
    protected void showResult(Boolean result) {
        progressDialog.dismiss();
        if (result) {
            if (callback != null)
                callback.run(true);
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showMessage(errorMessage);
            }
            if (callback != null)
                this.callback.run(false);
        }
    }

    private boolean deleteFile(SmbFileItem item) {
        boolean result = false;
        try {
            // delete signals failure by throwing, so reaching the next line counts as success.
            item.smbFile.delete();
            result = true;
        } catch (Exception e) {
            ErrorLogger.error(e);
            errorMessage = e.getMessage();
        }
        // A successful delete also fills the empty message, but it is shown only when the overall
        // result is false. A failed delete whose exception had no message gets the generic text.
        if (!cancelled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.msg_failed_to_delete);
        }
        return result;
    }

    private void showMessage(String message) {
        ToastUtil.showToastWithDuration(activity, message, Toast.LENGTH_LONG);
    }

}
