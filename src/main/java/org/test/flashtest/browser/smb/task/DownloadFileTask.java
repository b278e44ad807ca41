/*
 * Copies SMB items into a local directory in the background, keeping each item's relative path
 * under targetDir, and reports through a TaskWithExtras callback. The ProgressDialog comes from
 * the caller; this class only sets its progress and dismisses it in showResult. doInBackground
 * runs downloadFiles, which shares one buffer across all downloadFile calls, and onPostExecute
 * passes the result to showResult. The item list is cleared when the work ends, whatever the
 * outcome.
 */
package org.test.flashtest.browser.smb.task;

import jcifs.smb.SmbFileInputStream;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ToastUtil;

@Deprecated
public class DownloadFileTask extends CommonTask {

    private ProgressDialog progressDialog;
    private boolean cancelled = false;
    private ArrayList<SmbFileItem> files;
    private File targetDir;
    private Activity activity;
    private String errorMessage;
    private TaskWithExtras<Boolean> callback;
    private long total = 0;

    public DownloadFileTask(Activity activity, ProgressDialog progressDialog, ArrayList<SmbFileItem> files, File targetDir, TaskWithExtras<Boolean> callback) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.files = files;
        this.targetDir = targetDir;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return downloadFiles((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Boolean) result);
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        updateProgress((Long[]) progress);
    }

    protected Boolean downloadFiles(Void... params) {
        boolean result = false;

        try {
            errorMessage = "";
            if (cancelled) {
                return false;
            }

            // One buffer serves the whole batch: 4096 bytes when getAvailableMemoryMb reports more
            // than 50, otherwise 2048.
            byte[] buffer = new byte[DeviceUtil.getAvailableMemoryMb(activity) > 50 ? 4096 : 2048];
            total = (long) files.size();
            publishProgress(new Long[]{0L, total});
            for (int i = 0; i < total; i++) {
                if (cancelled)
                    break;
                SmbFileItem item = files.get(i);
                // Workgroup entries are not copied but still count toward progress.
                if (item.isWorkgroup == false) {
                    boolean rst = downloadFile(targetDir, item, buffer);
                    if (rst == false) {
                        // A failed item ends the whole batch at once; the finally block still
                        // clears the list, and showResult gets false.
                        return false;
                    }
                }
                publishProgress(new Long[]{i + 1L, total});
            }
            publishProgress(new Long[]{total, total});
            if (cancelled) {
                return false;
            }
            result = true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            ErrorLogger.error(e);
        } finally {
            // 다운로드가 끝나면 다운로드 아이템들은 수명을 다한것임
            files.clear();
        }
        return result;
    }

    protected void updateProgress(Long... progress) {
        if (total > 0) {
            // Example: 3 of 4 items gives 75.
            int progressVal = (int) (100.0 * progress[0] / progress[1] + 0.5);
            progressDialog.setProgress(progressVal);
        }
    }

    protected void showResult(Boolean result) {
        // The caller's dialog is closed here on both outcomes.
        progressDialog.dismiss();
        if (result) {
            if (callback != null)
                callback.run(true);
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showMessage(errorMessage);
            }
            if (this.callback != null)
                this.callback.run(false);
        }
    }

    private boolean downloadFile(File basePath, SmbFileItem item, byte[] buffer) {
        boolean result = true;
        int len;
        InputStream input = null;
        OutputStream output = null;
        // The conflict policy is read once per file from the uiTheme field of AppSettings.
        int fileConflictPolicy = AppSettings.getInstance().uiTheme;
        try {
            // item.path is resolved under basePath, so nested paths land in matching subfolders.
            File targetFile = new File(basePath, item.path);

            if (targetFile.exists()) {
                // 0: skip the existing file, 2: save under a unique name, otherwise overwrite
                if (0 == fileConflictPolicy) {
                    return true;
                } else if (2 == fileConflictPolicy) {
                    // The new name is chosen inside the same parent folder, so the existing file
                    // is left as it is.
                    targetFile = new File(targetFile.getParentFile(), FileUtils2.generateUniqueNameWithExt(targetFile.getName(), targetFile.getParentFile()));
                }
            } else {
                // Parents are created only when the target is new.
                targetFile.getParentFile().mkdirs();
            }

            input = new SmbFileInputStream(item.smbFile);
            output = new FileOutputStream(targetFile);//overwrite policy
            // Each pass writes only the len bytes that the read returned, until the read returns
            // -1.
            while ((len = input.read(buffer)) != -1 && !cancelled) {
                output.write(buffer, 0, len);
            }
        } catch (Exception e) {
            ErrorLogger.error(e);
            errorMessage = e.getMessage();
            result = false;
        } finally {
            // Each stream is closed in its own try, so a failed input close does not leave the
            // output open; close errors are ignored.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                }
            }
        }
        // A success also fills the empty message, but it is shown only on a false result. A
        // failure whose exception had no message gets the generic download error.
        if (!cancelled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.error_file_downloading);
        }
        return result;
    }

    private void showMessage(String message) {
        ToastUtil.showToastWithDuration(activity, message, Toast.LENGTH_LONG);
    }

}
