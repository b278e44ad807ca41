/*
 * Replaces a file by running shell commands through RootExecManager: the existing target is
 * renamed to a ".bak" backup in its directory and the source file's contents are written to the
 * target path with cat. The constructor shows a non-cancelable horizontal progress dialog whose
 * cancel button calls requestCancel. doWork runs the steps in order, publishing step/stepCount
 * progress and checking cancelled between steps. onResult dismisses the dialog, toasts any
 * errorMessage and passes the success flag with the last shell output to the callback.
 */
package org.test.flashtest.browser.root.task2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.root.model.FileItem;
import org.test.flashtest.browser.root.shell.RootExecManager;
import org.test.flashtest.browser.root.shell.command.RootCommand;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ToastUtil;

public class FileSaveTask extends CommonTask {

    private final String tag = "FileSaveTask";
    private Activity activity;
    private final ProgressDialog progressDialog;
    private boolean cancelled;

    private int shellId;
    private File sourceFile;
    private FileItem target;
    /**
     * Denominator for the step progress; doWork publishes steps 0, 1, 2 and finally 5.
     */
    private int stepCount;
    /**
     * Output of the most recent shell command; it is what the callback receives.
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

    public FileSaveTask(Activity activity, String saveTitle, FileItem targetFile, File sourceFile, Callback2<Boolean, String> callback) {
        this.activity = activity;
        this.callback = callback;
        this.shellId = 0;
        this.stepCount = 5;
        this.lastOutput = "";

        this.target = targetFile;
        this.sourceFile = sourceFile;

        progressDialog = ProgressDialogs.createProgressDialog(activity);
        progressDialog.setMessage(saveTitle);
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

            if (!cancelled) {
                if (!sourceFile.exists())
                    return false;

                StringBuilder output = new StringBuilder();
                String cmd = null;
                publishProgress(new Long[]{0L, (long) stepCount});

                // 백업 파일 확장자 처리
                String name = target.getFileName();
                // Backup name replaces the extension: "config.xml" becomes "config.bak", "script"
                // becomes "script.bak", and "name." (dot at the end) becomes "name.bak".
                int kk = name.lastIndexOf('.');
                String bakName = null;
                if (kk >= 0 && kk < name.length() - 1) {
                    bakName = name.substring(0, kk + 1) + "bak";
                } else {
                    if (!name.endsWith("."))
                        name = name + ".";
                    bakName = name + "bak";
                }
                publishProgress(new Long[]{1L, (long) stepCount});

                if (cancelled)
                    return false;

                String path = target.getParentDir();
                // Guarantees exactly one separator between the parent directory and the backup
                // name.
                if (!path.endsWith("/"))
                    path = path + "/";
                String backupPath = path + bakName;

                // 백업 파일이 존재하는지 확인
                cmd = "ls " + RootCommand.quote(backupPath);
                // A failed ls aborts before anything is changed.
                if (!runCommand(cmd, output))
                    return false;
                if (output.length() > 0) {
                    // 백업 파일이 존재하면 삭제
                    if (output.toString().equalsIgnoreCase(backupPath)) {
                        cmd = "rm -r " + RootCommand.quote(backupPath);
                        if (!runCommand(cmd, output))
                            return false;
                    }
                }

                if (cancelled)
                    return false;
                publishProgress(new Long[]{2L, (long) stepCount});

                // 백업 처리
                cmd = "mv " + RootCommand.quote(target.getFullPath()) + " " + RootCommand.quote(backupPath);
                // After this rename the original exists only under the backup name.
                if (!runCommand(cmd, output))
                    return false;
                if (output.length() > 0)
                    ToastUtil.showToastWithDuration(activity, output.toString(), Toast.LENGTH_LONG);

                // A cancel after the backup step renames the backup back to the original path
                // before returning false.
                if (cancelled) {
                    runCommand("mv " + RootCommand.quote(backupPath) + " " + RootCommand.quote(target.getFullPath()), output);
                    return false;
                }

                // 신규 파일 생성
                cmd = "cat " + RootCommand.quote(sourceFile.getAbsolutePath()) + "  > " + RootCommand.quote(target.getFullPath());

                // The redirection is done by the shell with a 30 second timeout; if it fails, the
                // method returns false with the original still under the backup name.
                if (!runCommand(cmd, output, 30 * 1000))
                    return false;
                if (output.length() > 0)
                    ToastUtil.showToastWithDuration(activity, output.toString(), Toast.LENGTH_LONG);

                // Publishing stepCount of stepCount drives the bar to 100%.
                publishProgress(new Long[]{(long)stepCount, (long) stepCount});
            }

            boolean result = cancelled ? false : true;
            return result;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            ErrorLogger.logException(e);
        }
        return false;
    }

    /**
     * errorMessage is set on every call so onResult can show the cancel text; cancel(false) lets a
     * running command finish and doWork stops at its next check.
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
        // Adding 0.5 rounds to the nearest percent and results over 100 are clamped: step 2 of 5
        // gives 40.5, shown as 40.
        double p = ((double)100 * values[0]) / values[1] + 0.5;
        p = (p <= 100) ? p : 100;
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
            if (callback != null)
                callback.accept(false, lastOutput);
        }
    }

    private boolean runCommand(String cmd, StringBuilder output) {
        return runCommand(cmd, output, 0);
    }

    /**
     * Clears output before running and records it in lastOutput; an exception counts as failure
     * and its message becomes errorMessage.
     */
    private boolean runCommand(String cmd, StringBuilder output, int timeout) {
        boolean result = false;
        try {
            if (output.length() > 0)
                output.delete(0, output.length());
            result = RootExecManager.getInstance().runCommand(shellId, new String[]{cmd}, output, timeout);
            lastOutput = output.toString();
            ErrorLogger.debug(tag, cmd + "--> " + lastOutput);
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
