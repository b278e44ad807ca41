/*
 * Shows a dialog with two progress bars while an inner background task uploads local files and
 * folders into an SMB folder. showUploadDialog builds the dialog, sets items, target and callback,
 * then shows it. onCreate wires the views and starts UploadTask, which reads the target's names,
 * uploads each top-level entry, and walks folders breadth-first, creating remote directories as it
 * goes. The dialog and the task share the running flag: the cancel paths clear it and the copy
 * loops poll it. The callback receives true on success, null on cancel, and the succeeded flag
 * plus an OPEN_BUTTON extra on a button press.
 */
package org.test.flashtest.browser.smb.task;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.smb.account.SmbConnector;
import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * task for uploading files to remote device
 */
public class UploadFileTask2 extends RoundCornerDialog implements DialogInterface.OnCancelListener,
    android.view.View.OnClickListener {

  private Context context;

  private ArrayList<FileItem> items;
  private TaskWithExtras<Boolean> callback;
  private SmbFileItem smbTarget;

  private TextView infoText1 = null;
  private ProgressBar progressBar1 = null;
  private TextView infoText2 = null;
  private ProgressBar progressBar2 = null;
  private Button openButton = null;
  private Button cancelButton = null;
  /**
   * Cleared by either cancel path and by the task itself; the upload loops stop at their next
   * check.
   */
  private boolean running = false;

  private UploadTask uploadTask = null;

  /**
   * Lowercased names already in the target folder, filled once per run and emptied when the run
   * ends.
   */
  private HashSet<String> existingNames = new HashSet<String>();

  private boolean failed = false;
  private String errorMessage = "";
  private boolean succeeded = false;

  public UploadFileTask2(Context context) {
    super(context);
    setOnCancelListener(this);
    this.context = context;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.cmd_progressbar_dialog);

    int id = DialogHelper.getInfoIcon(0);
    if (ThemeUtils.isLightTheme(getContext())) {
      id = DialogHelper.getInfoIcon(2);
    }
    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, id);
    infoText1 = (TextView) findViewById(R.id.infotext1);
    progressBar1 = (ProgressBar) findViewById(R.id.progress1);
    infoText2 = (TextView) findViewById(R.id.infotext2);
    progressBar2 = (ProgressBar) findViewById(R.id.progress2);
    openButton = (Button) findViewById(R.id.openBtn);
    openButton.setOnClickListener(this);
    openButton.setEnabled(false);
    cancelButton = (Button) findViewById(R.id.cancelBtn);
    cancelButton.setOnClickListener(this);
    progressBar1.setMax(100);
    progressBar2.setMax(100);

    // The task starts here, so callback, items and smbTarget must already be set, as
    // showUploadDialog does before show().
    uploadTask = new UploadTask(context);
    uploadTask.startTask(new Void[] {null});
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    if (uploadTask != null) {
      uploadTask.cancel(true);
      running = false;
    }
    // A null result tells the caller the upload was cancelled rather than finished.
    callback.run(null);
  }

  @Override
  public void onClick(View v) {
    if (openButton == v) {
      callback.putExtra("OPEN_BUTTON", true);
      callback.run(succeeded);
      dismiss();
    }
    if (cancelButton == v) {
      if (uploadTask != null) {
        uploadTask.cancel(true);
        running = false;
      }
      callback.putExtra("OPEN_BUTTON", false);
      callback.run(succeeded);
      dismiss();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  public static UploadFileTask2 showUploadDialog(Context context, String title,
      ArrayList<FileItem> items, SmbFileItem smbTarget, TaskWithExtras<Boolean> callback) {
    UploadFileTask2 task = new UploadFileTask2(context);
    // The left-icon feature has to be requested before onCreate sets the content view, hence
    // before show().
    task.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    task.callback = callback;
    task.items = items;
    task.smbTarget = smbTarget;
    task.setTitle(title);
    task.show();
    return task;
  }

  private class UploadTask extends CommonTask {

    private Context context = null;

    /**
     * Raised to 64535 in transfer when DeviceUtil reports more than 50 for available memory.
     */
    private int bufferSize = 4096;
    private byte[] buffer = null;

    private String currentName;
    /**
     * totalCount starts as the number of selected entries and grows as walkDirectory lists each
     * folder; doneCount counts the files and folders reached.
     */
    private long totalCount;
    private long doneCount;
    private long currentSize;
    private long currentDone;
    private String title;

    public UploadTask(Context context) {
      this.context = context;
    }

    @Override
    protected Object doInBackground(Object[] args) {
      return transfer((Void[]) args);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onProgressUpdate(Object[] values) {
      updateProgress((Long[]) values);
    }

    @Override
    protected void onPostExecute(Object result) {
      finish((Long) result);
    }

    protected Long transfer(Void... params) {
      // Set here on the background side, so a task cancelled before it began never uploads
      // anything.
      running = !isCancelled();
      succeeded = false;
      try {
        if (DeviceUtil.getAvailableMemoryMb(context) > 50) {
          bufferSize = 64535;
        }
        buffer = new byte[bufferSize];
        final int uiTheme = AppSettings.getInstance().uiTheme;
        uploadItems(uiTheme);
        failed = false;
      } catch (Exception e) {
        failed = true;
        errorMessage = e.getMessage();
        ErrorLogger.log(e);
      } catch (OutOfMemoryError e) {
        failed = true;
        errorMessage = e.getMessage();
        ErrorLogger.log(e);
        DeviceUtil.requestGc();
      } finally {
        buffer = null;
        items.clear();
        existingNames.clear();
      }
      running = false;
      // The value carries no meaning; finish reads the failed flag and isCancelled instead.
      return (long) 0;
    }

    private void uploadItems(final int uiTheme) throws IOException {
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
      currentSize = currentDone = 0;
      title = context.getString(R.string.upload) + " " + smbTarget.url;
      totalCount = items.size();
      doneCount = 0;
      // Every progress array holds currentSize, currentDone, totalCount and doneCount, in that
      // order.
      publishProgress(new Long[] {currentSize, currentDone, totalCount, doneCount});
      for (int i = 0; i < items.size(); i++) {
        if (!running)
          break;
        FileItem item = items.get(i);
        File src = item.file;
        if (src.exists()) {
          uploadEntry(src, smbTarget, uiTheme);
        } else {
          // A missing source still counts as done, so the overall bar can reach its total.
          doneCount++;
        }
      }
      publishProgress(new Long[] {currentSize, currentDone, totalCount, doneCount});
    }

    protected void updateProgress(Long... values) {
      super.onProgressUpdate(values);
      String title1 = "";
      // File bar: 3000 of 12000 bytes gives 25%; a zero-length entry with nothing done, such as a
      // folder just reached, shows 100%.
      if (values[0] > 0) {
        double p = (double) values[1] / values[0] * 100.0;
        progressBar1.setProgress((int) p);
        title1 = String.format("%s (%d)%%", currentName, (int) p);
      } else if (values[0] == 0 && values[1] == 0) {
        double p = 100.0;
        progressBar1.setProgress((int) p);
        title1 = String.format("%s (%d)%%", currentName, (int) p);
      }
      infoText1.setText(title1);

      String title2 = "";
      // Overall bar: doneCount over totalCount, so 4 of 10 shows 40% and (4/10) after the title.
      if (values[2] > 0) {
        double p = (double) values[3] / values[2] * 100.0;
        progressBar2.setProgress((int) p);
        title2 = String.format("%s (%d/%d)", title, values[3], values[2]);
      }
      infoText2.setText(title2);
    }

    protected void finish(Long result) {
      super.onPostExecute(result);
      running = false;
      cancelButton.setText(context.getString(R.string.close_btn));
      // Dialog.cancel() also fires onCancel, so a failed or cancelled run reports null to the
      // callback; a failure also shows its error as a toast.
      if (failed || isCancelled()) {
        UploadFileTask2.this.cancel();
        if (failed) {
          ToastUtil.showToastWithDuration(getContext(), errorMessage, Toast.LENGTH_SHORT);
        }
      } else {
        succeeded = true;
        openButton.setEnabled(true);
        callback.run(true);
        dismiss();
      }
    }

    @Override
    protected void onCancelled() {
      running = false;
      super.onCancelled();
    }

    private String uniqueName(String fname, HashSet<String> existingNames) {
      String newName = "";
      String ext = "";
      String orgname = fname;
      int n = fname.lastIndexOf('.');
      // A leading dot does not split here, so .cfg tries .cfg0, .cfg1 and so on, while notes.txt
      // tries notes0.txt. After 50 taken tries it returns an empty string, which callers treat as
      // a skip.
      if (0 < n && n < fname.length() - 1) {
        ext = fname.substring(n + 1);
        orgname = fname.substring(0, n);
      }
      boolean done = false;
      newName = "";
      for (int inc = 0; inc < 50; inc++) {
        newName = orgname + inc;
        if (!TextUtils.isEmpty(ext)) {
          newName += "." + ext;
        }
        if (!existingNames.contains(newName.toLowerCase())) {
          done = true;
          break;
        }
      }
      if (!done) {
        newName = "";
      }
      return newName;
    }

    public void uploadEntry(File srcFile, SmbFileItem target, final int uiTheme)
        throws IOException {
      if (running) {
        if (srcFile.isFile()) {
          // Top-level files are uploaded only when the target is marked as a workgroup; otherwise
          // they are passed over without being counted.
          if (target.isWorkgroup) {
            uploadFile(srcFile, target.url, uiTheme, false);
          }
        } else if (srcFile.isDirectory()) {
          String dirName = srcFile.getName();
          // With uiTheme 2, a clashing folder gets a fresh name checked against the target's
          // listing; otherwise the files merge into any folder of the same name.
          if (2 == uiTheme) {
            dirName = uniqueName(dirName, existingNames);
            if (TextUtils.isEmpty(dirName))
              return;
          }
          String destPath = target.url + "/" + dirName;
          walkDirectory(srcFile, destPath, null, uiTheme, false, false);
        }
      }
    }

    private HashSet<String> namesIn(String destPath) {
      // The target folder reuses the set read at the start. Any deeper folder is listed fresh for
      // each file, and a failed listing gives an empty set, so no clash is seen.
      if (destPath.equals(smbTarget.url)) {
        return existingNames;
      }
      HashSet<String> names = new HashSet<String>();
      try {
        String[] list = new SmbFile(destPath + "/", SmbConnector.getInstance().getSmbFile()).list();
        if (list != null) {
          for (String n : list) {
            names.add(n.toLowerCase());
          }
        }
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
      return names;
    }

    private void uploadFile(File srcFile, String destPath, final int uiTheme, boolean isMove)
        throws IOException {
      // Counted before any skip, so skipped files still advance the overall bar.
      doneCount++;
      currentDone = 0;
      currentSize = srcFile.length();
      currentName = srcFile.getName();
      publishProgress(new Long[] {currentSize, currentDone, totalCount, doneCount});
      String fname = srcFile.getName();
      HashSet<String> destNames = namesIn(destPath);
      boolean samename = destNames.contains(fname.toLowerCase());
      // Opened before the clash check, so each early return below closes it first.
      InputStream input = new FileInputStream(srcFile);
      if (samename) {
        // uiTheme 0 skips a clashing file, 2 renames it, and any other value writes under the same
        // name.
        if (0 == uiTheme) {
          try {
            input.close();
          } catch (Exception ignore) {
          }
          currentDone = currentSize;
          publishProgress(new Long[] {currentSize, currentDone, totalCount, doneCount});
          return;
        } else if (2 == uiTheme) {
          fname = uniqueName(fname, destNames);
          if (TextUtils.isEmpty(fname)) {
            try {
              input.close();
            } catch (Exception ignore) {
            }
            currentDone = currentSize;
            publishProgress(new Long[] {currentSize, currentDone, totalCount, doneCount});
            return;
          }
        }
      }
      OutputStream output = null;
      try {
        SmbFile destFile = new SmbFile(destPath + "/" + fname,
            SmbConnector.getInstance().getSmbFile());
        output = new SmbFileOutputStream(destFile);
        while (true) {
          int len = input.read(buffer);
          // A cleared running flag ends the copy after the current chunk; the bytes written so far
          // remain on the remote side.
          if (len == -1 || !running) {
            break;
          }
          output.write(buffer, 0, len);
          currentDone += len;
          publishProgress(new Long[] {currentSize, currentDone, totalCount, doneCount});
        }
      } finally {
        if (input != null) {
          try {
            input.close();
          } catch (Exception ignore) {
          }
        }
        if (output != null) {
          try {
            output.close();
          } catch (Exception ignore) {
          }
        }
      }
      // Forces the file bar to 100% even if the bytes read differ from the length taken at the
      // start.
      if (running) {
        currentDone = currentSize;
        publishProgress(new Long[] {currentSize, currentDone, totalCount, doneCount});
      }
    }

    private void walkDirectory(File dir, String destPath, FileFilter fileFilter,
        final int uiTheme, boolean includeRoot, boolean isMove) throws IOException {
      // Two queues kept in step pair each local folder with its remote path; polling from the
      // front makes the walk breadth-first.
      Queue<File> stack1 = new LinkedList<File>();
      stack1.add(dir);
      Queue<String> stack2 = new LinkedList<String>();
      stack2.add(destPath);
      while (!stack1.isEmpty() && running) {
        File root = stack1.poll();
        String rootPath = stack2.poll();
        if (root != null && rootPath != null) {
          SmbFile dstFile = new SmbFile(rootPath,
              SmbConnector.getInstance().getSmbFile());
          String rootName = "";
          // Takes the last path segment as the folder's display name, so .../share/docs gives
          // docs.
          for (int i = rootPath.length() - 1; i >= 0; i--) {
            if (rootPath.charAt(i) == '/') {
              if (i < rootPath.length() - 1) {
                rootName = rootPath.substring(i + 1);
                break;
              }
            }
          }
          // A path with no usable segment creates nothing, and its children are not visited.
          if (!TextUtils.isEmpty(rootName)) {
            doneCount++;
            currentName = rootName;
            currentSize = currentDone = 0;
            publishProgress(new Long[] {currentSize, currentDone, totalCount, doneCount});
            if (!dstFile.exists()) {
              // mkdirs runs only for missing folders, so existing remote folders are reused.
              dstFile.mkdirs();
            }

            File[] files = root.listFiles();
            if (files != null) {
              // Each listed child adds one to the overall total, so the bar's total grows as the
              // walk goes deeper.
              totalCount += files.length;
              for (File file : files) {
                if (!running)
                  return;
                if (file.isDirectory()) {
                  stack1.add(file);
                  stack2.add(rootPath + "/" + file.getName());
                } else if (file.isFile()) {
                  uploadFile(file, rootPath, uiTheme, isMove);
                }
              }
            }
          }
        }
      }
    }

  }

}
