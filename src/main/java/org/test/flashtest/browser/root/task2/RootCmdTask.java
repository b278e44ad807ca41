/*
 * Runs a caller-supplied list of shell commands in order through RootExecManager, updating a
 * caller-supplied progress dialog. doWork publishes progress before and after each command and
 * stops at the first command that fails, while non-empty command output is shown as a short toast
 * on the UI thread. onResult dismisses the dialog, toasts any errorMessage on failure and reports
 * the result to the callback.
 */
package org.test.flashtest.browser.root.task2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.root.shell.RootExecManager;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;

public class RootCmdTask extends CommonTask {

    private Activity activity;
    private ProgressDialog progressDialog;
    private boolean cancelled;

    private int shellId;
    private int commandCount;

    private String[] commands;

    private TaskWithExtras<Boolean> callback;

    private String errorMessage;

    @Override
    protected Object doInBackground(Object[] params) {
        return doWork((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onResult((Boolean) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Long[]) values);
    }

    /**
     * The dialog is neither created nor shown here, so the caller shows it; commandCount is fixed
     * from the array length at construction.
     */
    public RootCmdTask(Activity activity, ProgressDialog progressDialog, String[] commands, TaskWithExtras<Boolean> callback) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.commands = commands;
        this.commandCount = commands.length;
        this.callback = callback;
    }

    protected Boolean doWork(Void... params) {
        try {
            errorMessage = "";
            if (cancelled)
                return false;

            // Commands run strictly in order; the first one that reports failure ends the loop
            // with false and the rest are never run.
            for (int ii = 0; ii < commandCount; ii++) {
                if (cancelled)
                    break;

                publishProgress(new Long[]{(long) ii, (long) commandCount});
                if (!runCommand(commands[ii]))
                    return false;
                publishProgress(new Long[]{ii + 1L, (long) commandCount});
            }

            if (cancelled)
                return false;

            boolean result = cancelled ? false : true;
            return result;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            ErrorLogger.logException(e);
        }
        return false;
    }

    protected void updateProgress(Long... values) {
        // Rounds to the nearest percent and clamps at 100: with 3 commands, 1 done gives 33.8,
        // shown as 33, and 2 done gives 67.2, shown as 67.
        double p = ((double)100 * values[0]) / values[1] + 0.5;
        p = (p <= 100) ? p : 100;
        progressDialog.setProgress((int) p);
    }

    protected void onResult(Boolean result) {
        progressDialog.dismiss();
        if (result) {
            if (callback != null)
                callback.run(true);
        } else {
            if (!TextUtils.isEmpty(errorMessage))
                showToast(errorMessage);
            callback.run(false);
        }
    }

    /**
     * Each command gets a fresh output builder; non-empty output is shown to the user and an
     * exception counts as failure with its message kept in errorMessage.
     */
    private boolean runCommand(String cmd) {
        boolean result = false;
        try {
            StringBuilder output = new StringBuilder();
            result = RootExecManager.getInstance().runCommand(shellId, new String[]{cmd}, output, 0);
            if (output.length() > 0) {
                postOutput(output.toString());
            }
            ErrorLogger.debug("RootCmdTask", cmd + "--> " + output.toString());
        } catch(Exception e) {
            ErrorLogger.logException(e);
            errorMessage = e.getMessage();
            result = false;
        }
        return result;
    }

    private void showToast(String str) {
        ToastUtil.showToastWithDuration(activity, str, Toast.LENGTH_LONG);
    }

    /**
     * Toasts are posted to the UI thread because runCommand runs in the background; isFinishing is
     * checked both before posting and when the runnable runs.
     */
    private void postOutput(final String output) {
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        ToastUtil.showToastWithDuration(activity, output, Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }
}
