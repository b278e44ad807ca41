/*
 * Uploads a list of local files into one SMB folder as a background task, showing progress in a
 * ProgressDialog and reporting the outcome through a callback. transferFiles reads the target's
 * existing names once, then calls uploadFile for each regular file. updateProgress turns (done,
 * total) pairs into a percentage. finish dismisses the dialog and reports true or false.
 * errorMessage is shared state: uploadFile and transferFiles set it on failure, and finish shows
 * it as a toast.
 */
package org.test.flashtest.browser.smb.task;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;

@Deprecated
@SuppressWarnings("unused")
public class UploadFileTask extends CommonTask {

  @Override
  protected Object doInBackground(Object[] args) {
    return transferFiles((Void[]) args);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void onProgressUpdate(Object[] values) {
    updateProgress((Long[]) values);
  }

  @Override
  protected void onPostExecute(Object result) {
    finish((Boolean) result);
  }

  private Activity activity;
  private ArrayList<FileItem> items;
  private ProgressDialog progressDialog;
  private boolean cancelled;
  private long total;
  private SmbFileItem smbTarget;
  private String errorMessage;
  private TaskWithExtras<Boolean> callback;

  public UploadFileTask(Activity activity, ProgressDialog progressDialog, ArrayList<FileItem> items, SmbFileItem smbTarget, TaskWithExtras<Boolean> callback) {
    this.activity = activity;
    this.progressDialog = progressDialog;
    this.items = items;
    this.smbTarget = smbTarget;
    this.callback = callback;
  }

  protected Boolean transferFiles(Void... params) {
    try {
      errorMessage = "";
      if (cancelled)
        return false;
      // The buffer is 2048 bytes, or 4096 when DeviceUtil reports more than 50 for available
      // memory; one buffer is reused for every file.
      int bufferSize = 2048;
      if (DeviceUtil.getAvailableMemoryMb(activity) > 50) {
        bufferSize = 4096;
      }
      byte[] buffer = new byte[bufferSize];
      total = items.size();
      publishProgress(new Long[] {0l, total});

      // Names are lowercased so clashes are found regardless of case; if listing the target fails,
      // the set stays empty and no name counts as taken.
      HashSet<String> existingNames = new HashSet<String>();
      try {
        String[] names = smbTarget.smbFile.list();
        if (names != null && names.length > 0) {
          for (int i = 0; i < names.length; i++) {
            existingNames.add(names[i].toLowerCase());
          }
        }
      } catch (Exception e) {
        ErrorLogger.log(e);
      }

      for (int i = 0; i < total; i++) {
        if (cancelled)
          break;
        FileItem item = items.get(i);
        File src = item.file;
        if (src.exists()) {
          // Only regular files are uploaded; directories and missing paths are passed over but
          // still advance the progress count.
          if (src.isFile()) {
            // One failed file stops the whole batch and returns false.
            if (!uploadFile(smbTarget, src, buffer, existingNames))
              return false;
          } else if (src.isDirectory()) {
          }
        }
        publishProgress(new Long[] {i + 1l, total});
      }
      publishProgress(new Long[] {total, total});
      existingNames.clear();
      if (cancelled)
        return false;
      return true;
    } catch (Exception e) {
      errorMessage = e.getMessage();
      ErrorLogger.log(e);
      return false;
    } finally {
      // Empties the caller's list on every exit path, success or failure.
      items.clear();
    }
  }

  protected void updateProgress(Long... values) {
    if (total > 0) {
      // Rounds to the nearest percent: 1 of 3 gives 33.33, plus 0.5 truncates to 33; 2 of 3 gives
      // 66.67, which becomes 67.
      double p = 100d * values[0].longValue() / values[1].longValue();
      int n = (int) (p + 0.5);
      progressDialog.setProgress(n);
    }
  }

  protected void finish(Boolean result) {
    progressDialog.dismiss();
    if (result) {
      if (callback != null) {
        callback.run(true);
      }
    } else {
      // After a cancel, errorMessage can still be empty; then no toast appears and only the
      // callback runs.
      if (!TextUtils.isEmpty(errorMessage)) {
        showError(errorMessage);
      }
      if (callback != null) {
        callback.run(false);
      }
    }
  }

  private boolean uploadFile(SmbFileItem target, File src, byte[] buffer,
      HashSet<String> existingNames) {
    String newName;
    SmbFile smbFile;
    InputStream in = null;
    OutputStream out = null;
    boolean uploaded = false;
    final int uiTheme = AppSettings.getInstance().uiTheme;
    try {
      String fname = src.getName();
      // On a name clash, uiTheme 0 skips the file and reports success so the batch goes on; 2
      // picks a new name; any other value keeps the original name.
      if (existingNames.contains(fname.toLowerCase())) {
        if (0 == uiTheme) {
          return true;
        } else if (2 == uiTheme) {
          String ext = "";
          String orgname = fname;
          int n = fname.lastIndexOf('.');
          // Splits at the last dot unless the dot ends the name: report.txt tries report0.txt,
          // report1.txt and so on. A leading dot also splits, so .cfg becomes 0.cfg.
          if (0 <= n && n < fname.length() - 1) {
            ext = fname.substring(n + 1);
            orgname = fname.substring(0, n);
          }
          boolean done = false;
          newName = "";
          for (int inc = 0; inc < 100; inc++) {
            newName = orgname + inc;
            if (!TextUtils.isEmpty(ext)) {
              newName += "." + ext;
            }
            if (!existingNames.contains(newName.toLowerCase())) {
              done = true;
              break;
            }
          }
          // When all 100 candidates are taken, the file is skipped, again reporting success.
          if (!done) {
            return true;
          } else {
            fname = newName;
          }
        }
      }
      smbFile = new SmbFile(target.smbFile, fname);
      in = new FileInputStream(src);
      out = new SmbFileOutputStream(smbFile);
      int len;
      while ((len = in.read(buffer)) != -1) {
        if (cancelled)
          break;
        out.write(buffer, 0, len);
      }
      // This is set even when the loop stopped on cancel; transferFiles then returns false through
      // its own cancelled check.
      uploaded = true;
    } catch (Exception e) {
      ErrorLogger.log(e);
      errorMessage = e.getMessage();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception ignore) {
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (Exception ignore) {
        }
      }
    }
    // An exception without a message leaves errorMessage empty, so a generic resource string is
    // supplied; a cancel leaves it untouched.
    if (!uploaded && !cancelled && TextUtils.isEmpty(errorMessage)) {
      errorMessage = activity.getString(R.string.error_file_uploading);
    }
    return uploaded;
  }

  private void showError(String msg) {
    ToastUtil.showToastWithDuration(activity, msg, Toast.LENGTH_LONG);
  }

}
