/*
 * Copies one SMB file to a local path on a background task behind a non-cancelable horizontal
 * progress dialog, then reports success or failure through the callback. The constructor builds
 * and shows the dialog. doInBackground fills in the size, calls copyToFile and publishes byte
 * counts that onProgressUpdate turns into a percentage. The dialog's cancel button runs cancelTask
 * on the UI thread, which sets cancelled and closes the shared SMB and file streams so the copy
 * loop ends. onPostExecute deletes the partial local file after any failure or cancel.
 */
package org.test.flashtest.browser.smb.task;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFileInputStream;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.UnknownHostException;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ToastUtil;

public class OpenFileTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = "OpenFileTask";
    private final ProgressDialog progressDialog;
    /**
     * Set from the UI thread by cancelTask and polled by the copy loop and doInBackground; once
     * set, the task can only report false.
     */
    private boolean cancelled;
    private Activity activity = null;
    private TaskWithExtras<Boolean> callback;
    private SmbFileItem entry;
    private String localPath;
    private Long totalSize;
    private String errorMessage;
    private SmbFileInputStream smbInput;
    private FileOutputStream outputStream;

    public OpenFileTask(Activity activity, SmbFileItem entry, String localPath, long totalSize, final TaskWithExtras<Boolean> callback) {
        this.activity = activity;
        this.entry = entry;
        this.localPath = localPath;
        this.totalSize = totalSize;
        this.callback = callback;

        progressDialog = ProgressDialogs.createProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.reading_a_file));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OpenFileTask.this.cancelTask();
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

            // A negative size passed to the constructor means unknown, so the entry's own fileSize
            // is used for the percentage.
            if (totalSize < 0) {
                totalSize = 0L;
                totalSize = entry.fileSize;
            }
            publishProgress(new Long[] { 0L });

            boolean rc = copyToFile(entry, localPath);

            // Pushes the bar to 100% after the copy; skipped for a zero size because
            // onProgressUpdate would ignore it anyway.
            if (totalSize > 0) {
                publishProgress(new Long[] { totalSize });
            }

            if (!rc || cancelled) {
                return false;
            }
            return true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            ErrorLogger.log(e);
        }
        return false;
    }

    /**
     * Runs on the UI thread from the dialog button. It sets the canceled message and flag, closes
     * the dialog, then closes both streams under the task's lock. The next read or write in
     * copyToFile then fails or sees the flag.
     */
    private void cancelTask() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!cancelled) {
            cancelled = true;
            progressDialog.dismiss();
        }
        synchronized (this) {
            if (smbInput != null) {
                try {
                    smbInput.close();
                    smbInput = null;
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        // Rounds to the nearest percent: 333 of 1000 bytes gives 33.3 + 0.5, cast to 33. Sizes of
        // zero or less leave the bar untouched.
        if (totalSize > 0) {
            int percent = (int) ((progress[0] * 100d) / totalSize + 0.5);
            progressDialog.setProgress(percent);
        }
    }

    @Override
    protected void onPostExecute(Boolean r) {
        progressDialog.dismiss();
        if (r == true && !cancelled) {
            if (callback != null) {
                callback.run(true);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showError(errorMessage);
            }
            // Removes the partial or empty local copy so a failed or cancelled open leaves no file
            // at localPath.
            File temp = new File(localPath);
            if (temp.exists()) {
                temp.delete();
            }
            if (callback != null) {
                callback.run(false);
            }
        }
    }

    private boolean copyToFile(SmbFileItem entry, String target) {
        boolean rc = false;
        try {
            this.smbInput = new SmbFileInputStream(entry.smbFile);

            File to = new File(target);
            outputStream = new FileOutputStream(to);
            int bufferSize = 4096;
            // Uses 10 KB when more than 50 MB is reported available, otherwise 4096 bytes.
            if (DeviceUtil.getAvailableMemoryMb(activity) > 50) {
                bufferSize = 10 * 1024;
            }
            byte[] buf = new byte[bufferSize];

            int read = 0;
            long fsize = 0;
            while ((read = smbInput.read(buf)) > 0 && !cancelled) {
                outputStream.write(buf, 0, read);
                fsize += read;
                publishProgress(new Long[] { fsize });
            }
            // A copy counts as successful only if the stream ran out before cancelTask set the
            // flag.
            rc = cancelled ? false : true;
        } catch (SmbException e) {
            ErrorLogger.log(e);
            errorMessage = e.getMessage();
        } catch (UnknownHostException e) {
            ErrorLogger.log(e);
            errorMessage = e.getMessage();
        } catch (Exception e) {
            ErrorLogger.log(e);
            errorMessage = e.getMessage();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (Exception e) {
            }
            try {
                if (smbInput != null) {
                    smbInput.close();
                    smbInput = null;
                }
            } catch (Exception e) {
            }
        }
        // Fills in the generic open-failure text when no exception message was recorded. It is
        // also set after a successful copy, but onPostExecute shows it only on the failure branch.
        if (!cancelled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.msg_failed_to_open);
        }
        return rc;
    }

    private void showError(String errorMsg) {
        ToastUtil.showToastWithDuration(activity, errorMsg, Toast.LENGTH_LONG);
    }
}
