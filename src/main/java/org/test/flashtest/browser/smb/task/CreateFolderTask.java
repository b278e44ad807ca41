/*
 * Creates one SMB folder in the background while a spinner dialog is shown, then reports through a
 * TaskWithExtras callback. The constructor builds and shows the dialog, so it must run where
 * Android UI calls are allowed. doInBackground runs createFolder, onProgressUpdate feeds
 * updateProgress, and onPostExecute hands the Boolean to showResult. The worker and the helpers
 * write errorMessage and cancelTask writes cancelled; showResult displays the message only on
 * failure.
 */
package org.test.flashtest.browser.smb.task;

import jcifs.smb.SmbFile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ToastUtil;

public class CreateFolderTask extends CommonTask {
    private final String tag = CreateFolderTask.class.getSimpleName();

    private final ProgressDialog progressDialog;
    /**
     * Set only by cancelTask. createFolder reads it between steps, and the helpers read it to
     * decide whether to store a failure message.
     */
    private boolean cancelled = false;
    private SmbFile folder;
    private Activity activity;
    private String errorMessage;
    private TaskWithExtras<Boolean> callback;
    /**
     * Becomes 1 once work starts; updateProgress skips updates while it is still 0.
     */
    private long total = 0;
    private boolean createParents;

    public CreateFolderTask(final Activity activity, final SmbFile folder, boolean createParents, final TaskWithExtras<Boolean> callback) {
        this.activity = activity;
        this.folder = folder;
        this.createParents = createParents;
        this.callback = callback;

        this.progressDialog = ProgressDialogs.createProgressDialog(this.activity);
        this.progressDialog.setMessage(this.activity.getString(R.string.menu_item_createfolder));
        this.progressDialog.setMax(100);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask();
            }
        });
        // Back-press dismissal is off, so the Cancel button is the only way to stop from the
        // dialog.
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return createFolder((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Boolean) result);
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        updateProgress((Long[]) progress);
    }

    protected Boolean createFolder(Void... params) {
        boolean result = false;

        try {
            errorMessage = "";
            // A cancel before the worker starts returns false, with the cancel message already
            // stored.
            if (cancelled) {
                return false;
            }
            total = 1;
            publishProgress(new Long[]{0L, total});
            // createParents selects mkdirs() through createSingleFolder; otherwise mkdir() is used through
            // createFolderFallback.
            if (createParents) {
                if (!createSingleFolder(folder)) {
                    return false;
                }
            } else if (!createFolderFallback(folder)) {
                return false;
            }
            publishProgress(new Long[]{total, total});
            // A cancel that arrives during the mkdir call still makes the result false, even after
            // the folder was created.
            if (cancelled) {
                return false;
            }
            result = true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            ErrorLogger.error(e);
        }
        return result;
    }

    private void cancelTask() {
        // The message is overwritten on every press, but cancel and dismiss run only once.
        errorMessage = activity.getString(R.string.canceled2);
        if (!cancelled) {
            cancelled = true;
            cancel(false);
            progressDialog.dismiss();
        }
    }

    protected void updateProgress(Long... progress) {
        if (total > 0) {
            // Rounds to the nearest percent: 0 of 1 gives 0 and 1 of 1 gives 100.
            int progressVal = (int) (100.0 * progress[0] / progress[1] + 0.5);
            progressDialog.setProgress(progressVal);
        }
    }

    /**
     * Dismisses the dialog first. It then passes true to the callback, or toasts any stored
     * message and passes false.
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

    private boolean createSingleFolder(SmbFile folder) {
        boolean result = false;
        try {
            // jcifs mkdirs also creates missing parents and signals failure by throwing, so
            // reaching the next line counts as success.
            folder.mkdirs();
            result = true;
        } catch (Exception e) {
            ErrorLogger.error(e);
            errorMessage = e.getMessage();
        }

        // After a success errorMessage is still empty and gets filled here too, but showResult
        // shows it only for a false result. A failure whose exception had no message therefore
        // shows the generic text with the folder path.
        if (!cancelled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = String.format(activity.getString(R.string.error_create_folder), folder.getPath());
        }
        return result;
    }

    private boolean createFolderFallback(SmbFile folder) {
        boolean result = false;

        try {
            // mkdir creates only the last path element, so a missing parent makes it throw.
            folder.mkdir();
            result = true;
        } catch (Exception e) {
            ErrorLogger.error(e);
            errorMessage = e.getMessage();
        }

        // The fallback message is applied the same way as in createSingleFolder.
        if (!cancelled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = String.format(activity.getString(R.string.error_create_folder), folder.getPath());
        }
        return result;
    }

    private void showMessage(String message) {
        ToastUtil.showToastWithDuration(activity, message, Toast.LENGTH_LONG);
    }

}
