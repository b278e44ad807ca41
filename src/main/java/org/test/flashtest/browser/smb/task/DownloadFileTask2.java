/*
 * Shows a dialog that copies a list of SMB entries into a local directory on a background task and
 * reports the outcome through a TaskWithExtras callback. create stores the entries, target
 * directory and callback, then shows the dialog; onCreate binds the views and starts the inner
 * DownloadTask. The task copies single files with downloadFile and folder trees with downloadTree.
 * It publishes four numbers (file size, bytes done, total items, items done) that drive the two
 * progress bars. The dialog and task share the running, failed, errorMessage and succeeded fields,
 * and the storage flags decide how later files are written.
 */
package org.test.flashtest.browser.smb.task;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;

public class DownloadFileTask2 extends RoundCornerDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;
    private TaskWithExtras<Boolean> callback;
    /**
     * Set at the start of doInBackground and cleared by either cancel path and at the end; every
     * copy loop checks it, so a cancel stops work between chunks, children and entries.
     */
    private boolean running = false;
    private DownloadTask task = null;
    private Context context;
    private ArrayList<SmbFileItem> entries;
    private File targetDir;
    /**
     * failed and errorMessage are written on the background thread and read in onPostExecute to
     * choose between closing with a toast and reporting success.
     */
    private boolean failed = false;
    private String errorMessage = "";
    /**
     * Passed to the callback when a button closes the dialog; it is only set to true in
     * onPostExecute after a run that neither failed nor was cancelled.
     */
    private boolean succeeded = false;
    /**
     * Once true, openOutput writes through SdCardPermissionHelper instead of FileOutputStream for
     * the rest of the run; ensureDirectory and openOutput set it after a plain write fails on a
     * path the helper can reach.
     */
    private boolean useLollipopStream = false;
    private boolean permissionDenied = false;
    /**
     * Limits the writability check and permission prompt in openOutput to the first failing file
     * of a run, so a folder with many files prompts at most once there.
     */
    private boolean permissionAsked = false;

    public DownloadFileTask2(Context context) {
        super(context);
        // Back presses and outside touches arrive in onCancel, so they stop the task the same way
        // the cancel button does.
        this.setOnCancelListener(this);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.cmd_progressbar_dialog);
        int resid = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(getContext())) {
            resid = DialogHelper.getInfoIcon(2);
        }
        this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, resid);

        this.infoText1 = (TextView) this.findViewById(R.id.infotext1);
        this.progressBar1 = (ProgressBar) this.findViewById(R.id.progress1);
        this.infoText2 = (TextView) this.findViewById(R.id.infotext2);
        this.progressBar2 = (ProgressBar) this.findViewById(R.id.progress2);
        this.openButton = (Button) this.findViewById(R.id.openBtn);
        this.openButton.setOnClickListener(this);
        this.openButton.setEnabled(false);

        this.cancelButton = (Button) this.findViewById(R.id.cancelBtn);
        this.cancelButton.setOnClickListener(this);

        this.progressBar1.setMax(100);
        this.progressBar2.setMax(100);

        // The task starts here, after the views it updates have been found; onCreate itself runs
        // from the show call in create.
        this.task = new DownloadTask(context);
        this.task.startTask(new Void[] { null });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Stop the task in every case. After completion the cancel has no effect, so the callback
        // just gets null.
        if (this.task != null) {
            this.task.cancel(true);
            this.running = false;
        }
        callback.run(null);
    }

    @Override
    public void onClick(View v) {
        // The open button is enabled only after a successful run, so this branch passes
        // OPEN_BUTTON true together with the succeeded flag.
        if (openButton == v) {
            callback.putExtra("OPEN_BUTTON", true);
            callback.run(succeeded);
            this.dismiss();
        }
        // Stops a running task first so no further progress touches the dismissed dialog, then
        // reports OPEN_BUTTON false with the current succeeded flag.
        if (cancelButton == v) {
            if (this.task != null) {
                this.task.cancel(true);
                this.running = false;
            }
            callback.putExtra("OPEN_BUTTON", false);
            callback.run(succeeded);
            this.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public static DownloadFileTask2 create(Context context, String title, ArrayList<SmbFileItem> entries, File targetDir, TaskWithExtras<Boolean> callback) {
        DownloadFileTask2 v = new DownloadFileTask2(context);
        // requestFeature has to run before show, because show triggers onCreate and
        // setContentView, after which Android rejects window feature requests; the left icon set
        // in onCreate depends on it.
        v.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        v.callback = callback;
        v.entries = entries;
        v.targetDir = targetDir;
        v.setTitle(title);
        v.show();
        return v;
    }

    private class DownloadTask extends CommonTask<Void, Long, Long> {

        private String currentName;
        private long currentFileSize;
        private long currentFileDone;
        private String statusText;
        private long totalItems;
        private long doneItems;
        private Context context = null;
        /**
         * Grown to 64535 in doInBackground when more than 50 MB is reported available; the single
         * buffer is reused by every downloadFile call and released when the run ends.
         */
        private int bufferSize = 4096;
        private byte[] buffer = null;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Long doInBackground(Void... params) {
            running = !isCancelled();
            succeeded = false;
            try {
                if (DeviceUtil.getAvailableMemoryMb(context) > 50) {
                    bufferSize = 64535;
                }
                buffer = new byte[bufferSize];

                // The uiTheme setting value is used as the conflict mode: 0 keeps existing files,
                // 2 writes under a unique name, and any other value overwrites, since
                // FileOutputStream truncates.
                int mode = AppSettings.getInstance().uiTheme;
                downloadRoot(mode);

                failed = false;
            } catch (Exception e) {
                failed = true;
                errorMessage = e.getMessage();
                ErrorLogger.log(e);
            } catch (OutOfMemoryError err) {
                failed = true;
                errorMessage = err.getMessage();
                ErrorLogger.log(err);
                DeviceUtil.requestGc();
            } finally {
                buffer = null;
            }
            running = false;
            return 0L;
        }

        private void downloadRoot(int mode) throws IOException {

            // The target must exist, be a directory and be readable; otherwise the run fails with
            // the copy-failure message before any progress is published.
            boolean canWrite = targetDir.exists() && targetDir.isDirectory() && targetDir.canRead();
            if (!canWrite) {
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }

            currentFileSize = 0L;
            currentFileDone = 0L;
            statusText = DownloadFileTask2.this.context.getString(R.string.download) + " " + targetDir.getAbsolutePath();
            // Starts as the number of top-level entries; downloadTree adds each listed child, so
            // the total grows while folders are walked.
            totalItems = entries.size();
            doneItems = 0L;
            publishProgress(new Long[] { currentFileSize, currentFileDone, totalItems, doneItems });

            if (targetDir.exists() && targetDir.isDirectory()) {
                for (int i = 0; i < entries.size(); i++) {
                    if (!running) {
                        break;
                    }
                    SmbFileItem entry = entries.get(i);
                    downloadEntry(entry, targetDir, mode);
                }
            }

            // Final publish so the bars show the last counts even when the loop ended early or a
            // file finished without a closing update.
            publishProgress(new Long[] { currentFileSize, currentFileDone, totalItems, doneItems });
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            super.onProgressUpdate(progress);

            String statusText1 = "";
            if (progress[0] > 0) {
                double ratio = ((double) progress[1] / (double) progress[0]) * 100;
                progressBar1.setProgress((int) ratio);
                statusText1 = String.format("%s (%d)%%", currentName, (int) ratio);
            } else if (progress[0] == 0 && progress[1] == 0) {
                double ratio = 100.0;
                progressBar1.setProgress((int) ratio);
                statusText1 = String.format("%s (%d)%%", currentName, (int) ratio);
            }
            infoText1.setText(statusText1);

            String statusText2 = "";
            if (progress[2] > 0) {
                double ratio = ((double) progress[3] / (double) progress[2]) * 100;
                progressBar2.setProgress((int) ratio);
                // Because totalItems grows as folders are listed, this percentage can drop during
                // a tree download, for example from 3/4 to 3/10.
                statusText2 = String.format("%s (%d/%d)", statusText, progress[3], progress[2]);
            }
            infoText2.setText(statusText2);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            running = false;
            cancelButton.setText(context.getString(R.string.close_btn));

            // cancel() fires onCancel, which stops the task and calls the callback with null, so
            // failure and cancellation both reach the caller as null rather than false.
            if (failed || isCancelled()) {
                DownloadFileTask2.this.cancel();
                if (failed) {
                    ToastUtil.showToastWithDuration(getContext(), errorMessage, Toast.LENGTH_SHORT);
                }
                return;
            }

            // Success reports true to the callback and dismisses at once, so the enabled open
            // button is not shown to the user on this path.
            succeeded = true;
            openButton.setEnabled(true);
            callback.run(true);
            dismiss();
        }

        @Override
        protected void onCancelled() {
            running = false;
            super.onCancelled();
        }

        /**
         * Entries whose isWorkgroup flag is clear are copied as single files to targetDir joined
         * with entry.path; entries with the flag set are copied recursively with downloadTree. A
         * target that resolves outside targetDir is skipped without an error.
         */
        public void downloadEntry(SmbFileItem entry, File targetDir, int mode) throws IOException {

            if (!running) {
                return;
            }

            if (!entry.isWorkgroup) {
                if (targetDir.isDirectory()) {
                    File target = new File(targetDir, entry.path);
                    if (!isInsideDir(targetDir, target)) {
                        return;
                    }
                    downloadFile(entry.smbFile, target, mode, false);
                } else {
                    // Reached only when targetDir is not a directory, in which case the file is
                    // written to that path itself.
                    downloadFile(entry.smbFile, targetDir, mode, false);
                }
            } else {
                File target = null;
                String entryName = entry.path;
                // mode 2: store under a new, unused name
                if (2 == mode) {
                    entryName = FileUtils2.generateUniqueName(entryName, targetDir);
                }
                target = new File(targetDir, entryName);
                if (!isInsideDir(targetDir, target)) {
                    return;
                }
                downloadTree(entry.smbFile, target, null, mode, false, false);
            }
        }

        /**
         * Compares canonical paths so ".." segments and links are resolved first. With base
         * /sdcard/Dl the prefix is /sdcard/Dl/: /sdcard/Dl/a.txt passes, while /sdcard/Dl itself
         * and /sdcard/Dl/../x (which is /sdcard/x) fail.
         */
        private boolean isInsideDir(File baseDir, File f) throws IOException {
            String basePath = baseDir.getCanonicalPath();
            String path = f.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return path.startsWith(prefix) && path.length() > prefix.length();
        }

        private void downloadFile(SmbFile entry, File target, int mode, boolean overwrite) throws IOException {
            // An item counts as done as soon as it starts, including files skipped in mode 0, so
            // the items bar runs slightly ahead of the actual bytes.
            doneItems++;
            currentFileDone = 0L;
            currentFileSize = entry.length();
            currentName = entry.getName();
            publishProgress(new Long[] { currentFileSize, currentFileDone, totalItems, doneItems });
            if (target.exists()) {
                // mode 0: keep the existing file, mode 2: write under a new name
                if (mode == 0) {
                    // The skipped file is shown as fully done so the top bar reaches 100% before
                    // the next entry.
                    currentFileDone = currentFileSize;
                    publishProgress(new Long[] { currentFileSize, currentFileDone, totalItems, doneItems });
                    return;
                } else if (2 == mode) {
                    // The new name is generated inside the same parent folder, leaving the
                    // existing file untouched.
                    target = new File(target.getParentFile(), FileUtils2.generateUniqueNameWithExt(target.getName(), target.getParentFile()));
                }
            } else {
                if (!target.getParentFile().exists()) {
                    // May switch useLollipopStream on, which changes how openOutput below and all
                    // later files are written.
                    ensureDirectory(context, target.getParentFile());
                }
            }

            // Opened before the try block, so if it fails the SMB input is never opened and the
            // IOException ends the whole run.
            OutputStream os = openOutput(context, target);
            SmbFileInputStream is = null;
            try {
                is = new SmbFileInputStream(entry);
                int len = -1;
                // Each chunk read is written and published before running is checked again, so a
                // cancel takes effect at the next read.
                while ((len = is.read(buffer)) != -1 && running) {
                    os.write(buffer, 0, len);
                    currentFileDone += len;
                    publishProgress(new Long[] { currentFileSize, currentFileDone, totalItems, doneItems });
                }
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception e) {
                }
            }
            // A cancelled copy leaves the bar at the bytes actually written instead of jumping to
            // 100%.
            if (running) {
                currentFileDone = currentFileSize;
                publishProgress(new Long[] { currentFileSize, currentFileDone, totalItems, doneItems });
            }
        }

        /**
         * Walks the remote folder breadth-first with two queues kept in step: the SMB folder and
         * the local path it maps to. Each folder counts as one item and creates its local
         * directory; its files are copied at once and its subfolders queued.
         */
        private void downloadTree(SmbFile entry, File target, FileFilter ff, int mode, boolean needZip, boolean unzip) throws IOException {

            LinkedList<SmbFile> queue = new LinkedList<SmbFile>();
            queue.add(entry);
            LinkedList<String> targetQueue = new LinkedList<String>();
            targetQueue.add(target.getAbsolutePath());

            while (!queue.isEmpty() && running) {
                SmbFile parent = queue.poll();

                String path = targetQueue.poll();
                if (parent == null || path == null) {
                    continue;
                }
                File targetParent = new File(path);

                doneItems++;
                currentFileDone = 0L;
                currentFileSize = targetParent.length(); /* just a dummy length */
                currentName = targetParent.getName();
                publishProgress(new Long[] { currentFileSize, currentFileDone, totalItems, doneItems });

                if (!targetParent.exists()) {
                    ensureDirectory(context, targetParent);
                }

                // A null listing leaves the folder empty locally and moves on to the next queued
                // folder.
                SmbFile[] children = parent.listFiles();
                if (children != null) {
                    totalItems += children.length;
                    for (SmbFile file : children) {
                        if (!running) {
                            return;
                        }
                        if (file.isDirectory()) {
                            // Child names that would resolve outside the current local folder are
                            // skipped.
                            if (!isInsideDir(targetParent, new File(targetParent, file.getName()))) {
                                continue;
                            }
                            queue.add(file);
                            targetQueue.add(targetParent.getAbsolutePath() + File.separator + file.getName());
                        } else if (file.isFile()) {
                            File tf = new File(targetParent, file.getName());
                            if (!isInsideDir(targetParent, tf)) {
                                continue;
                            }
                            downloadFile(file, tf, mode, unzip);
                        }

                    }
                }
            }
        }

        /**
         * When mkdirs fails on Lollipop and later, it falls back to SD-card access: if the helper
         * can reach the parent, the folder must be writable there, and useLollipopStream is set so
         * later writes go through the helper. A not-writable folder starts the permission request,
         * and its IOException is caught below, so the copy-failure IOException is thrown instead.
         */
        private boolean ensureDirectory(Context c, File f) throws IOException {
            boolean r = f.mkdirs();
            if (!r) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // If the helper has no access to the parent, r stays false and the method
                    // returns without throwing; the later openOutput call then decides whether the
                    // copy fails.
                    boolean hasAccess = SdCardPermissionHelper.hasAccessToPath(c, f.getParentFile().getAbsolutePath());
                    if (hasAccess) {
                        try {
                            boolean isWritable = LollipopFileUtils.isDirWritable(c, f.getParentFile());
                            if (!isWritable) {
                                SdCardPermissionHelper.launchPermissionRequest(c, f);
                                permissionDenied = true;
                                throw new IOException(c.getString(R.string.lollipop_file_write_permission_error));
                            } else {
                                r = SdCardPermissionHelper.hasAccess(c, f);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }

                        if (!r) {
                            throw new IOException(c.getString(R.string.msg_failed_to_copy));
                        } else {
                            useLollipopStream = true;
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    throw new IOException(c.getString(R.string.msg_failed_to_copy));
                }
            }
            return r;
        }

        /**
         * Writes through the SD-card helper once useLollipopStream is set, otherwise through a
         * plain FileOutputStream. If the plain stream fails on Lollipop and later and the helper
         * can reach the folder, it retries through the helper and keeps that mode for later files.
         * Any path that ends with no stream throws the copy-failure IOException.
         */
        private OutputStream openOutput(Context c, File f) throws IOException {
            OutputStream os = null;
            try {
                if (useLollipopStream) {
                    try {
                        os = SdCardPermissionHelper.openOutputStream(c, f.getParentFile(), f.getName());
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        // The flag is cleared so the next file tries a plain FileOutputStream;
                        // this file still fails below because os stays null.
                        useLollipopStream = false;
                    }
                } else {
                    os = new FileOutputStream(f);
                }
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    boolean hasAccess = SdCardPermissionHelper.hasAccessToPath(c, f.getParentFile().getAbsolutePath());
                    if (hasAccess) {
                        try {
                            if (!permissionAsked) {
                                permissionAsked = true;
                                boolean isWritable = LollipopFileUtils.isDirWritable(c, f.getParentFile());
                                if (!isWritable) {
                                    SdCardPermissionHelper.launchPermissionRequest(c, f);
                                    permissionDenied = true;
                                    // This exception is caught just below and logged, so the
                                    // helper stream is not opened and the copy-failure IOException
                                    // is thrown.
                                    throw new Exception(c.getString(R.string.lollipop_file_write_permission_error));
                                }
                            }

                            os = SdCardPermissionHelper.openOutputStream(c, f.getParentFile(), f.getName());
                            useLollipopStream = true;
                        } catch (Exception e2) {
                            ErrorLogger.log(e2);
                        }
                    }
                }
            }
            if (os == null) {
                throw new IOException(c.getString(R.string.msg_failed_to_copy));
            }
            return os;
        }

    }
}
