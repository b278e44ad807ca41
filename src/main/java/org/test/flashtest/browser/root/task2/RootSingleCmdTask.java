/*
 * Runs one shell command through RootExecManager behind its own non-cancelable progress dialog and
 * hands the success flag and the command's output to the callback. The constructor shows the
 * dialog, whose cancel button calls requestCancel. doWork publishes progress around the single
 * command, and onResult dismisses the dialog, toasts any errorMessage on failure and calls the
 * callback.
 */
package org.test.flashtest.browser.root.task2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.root.shell.RootExecManager;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ToastUtil;

public class RootSingleCmdTask extends CommonTask {

    private final String tag = "RootSingleCmdTask";
    private Activity activity;
    private final ProgressDialog progressDialog;
    private boolean cancelled;

    private int shellId;
    private String command;
    /**
     * Fixed at 1, so the loop in doWork runs the command exactly once.
     */
    private int stepCount;
    /**
     * Output of the command, passed to the callback whether it succeeded or not.
     */
    private String lastOutput;

    private String errorMessage;

    private Callback2<Boolean, String> callback;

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

    public RootSingleCmdTask(Activity activity, String title, String command, Callback2<Boolean, String> callback) {
        this.activity = activity;
        this.command = command;
        this.callback = callback;
        this.shellId = 0;
        this.stepCount = 1;
        this.lastOutput = "";

        progressDialog = ProgressDialogs.createProgressDialog(activity);
        progressDialog.setMessage(title);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestCancel();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected Boolean doWork(Void... params) {
        try {
            errorMessage = "";
            if (cancelled)
                return false;

            // With stepCount 1 progress goes from 0 of 1 to 1 of 1, i.e. 0% then 100%.
            for (int ii = 0; ii < stepCount; ii++) {
                if (cancelled)
                    break;
                publishProgress(new Long[]{(long) ii, (long) stepCount});
                if (!runCommand(command))
                    return false;
                publishProgress(new Long[]{ii + 1L, (long) stepCount});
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

    /**
     * The cancel text is stored so onResult can show it; cancel(false) does not stop a command
     * already running.
     */
    private void requestCancel() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!cancelled) {
            cancelled = true;
            cancel(false);
            progressDialog.dismiss();
        }
    }

    protected void updateProgress(Long... values) {
        // Adding 0.5 rounds to the nearest percent: 0 of 1 gives 0 and 1 of 1 gives 100.5, shown
        // as 100.
        double p = ((double)100 * values[0]) / values[1] + 0.5;
        progressDialog.setProgress((int) p);
    }

    protected void onResult(Boolean result) {
        progressDialog.dismiss();
        if (result) {
            if (callback != null)
                callback.accept(true, lastOutput);
        } else {
            if (!TextUtils.isEmpty(errorMessage))
                showToast(errorMessage);
            callback.accept(false, lastOutput);
        }
    }

    /**
     * lastOutput is captured before the result is returned, so the callback gets the output even
     * when the command reports failure.
     */
    private boolean runCommand(String cmd) {
        boolean result = false;
        try {
            StringBuilder output = new StringBuilder();
            result = RootExecManager.getInstance().runCommand(shellId, new String[]{cmd}, output, 0);
            lastOutput = output.toString();
            ErrorLogger.debug(tag, command + "--> " + lastOutput);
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
}
