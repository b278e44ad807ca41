/*
 * Builds a zip archive from chosen files and folders, reading their contents through a root shell
 * rather than normal file access, while a dialog with two progress bars shows per-file and overall
 * progress. showCreateDialog asks for a name, password and compression level, then constructs the
 * task and starts it; the constructor shows the dialog at once. In the background, createZip opens
 * the archive and calls addToZip for each item, which lists folders with ls, recurses into them
 * and streams each file's bytes into the zip with cat. A volatile cancelled flag is shared by the
 * cancel button, the shell data callback and the recursion, and the archiving loops check it to
 * stop early. finishArchive then dismisses the dialog, shows any error and reports the result to
 * the callback.
 */
package org.test.flashtest.browser.root.task2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.root.model.FileEntry;
import org.test.flashtest.browser.root.shell.LsEntry;
import org.test.flashtest.browser.root.shell.RootExecManager;
import org.test.flashtest.browser.root.shell.command.CommandCallback;
import org.test.flashtest.browser.root.shell.command.RootCommand;
import org.test.flashtest.ext.compress.archive.zip.stream.ZipEntry2;
import org.test.flashtest.ext.compress.archive.zip.stream.ZipOutputStream;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ToastUtil;

/**
 * Background work runs through the CommonTask hooks below: doInBackground calls createZip,
 * progress arrives as four Long values and onPostExecute passes the Boolean result to
 * finishArchive.
 */
public class CreateZipTask extends CommonTask {

    private final String TAG = "CreateZipTask";

    private boolean userCancelled = false;
    /**
     * Written from the UI thread by requestCancel and from the worker thread on errors, and read
     * by both, so it is volatile; an internal error also sets it, which makes createZip return
     * false and delete the partial zip.
     */
    private volatile boolean cancelled = false;
    /**
     * Set when a listing, stream or write fails; finishArchive shows an error toast only if the
     * user did not cancel.
     */
    private boolean hasError = false;
    /**
     * Holds the message of the last exception caught by execLines or execCommand; finishArchive
     * shows it when the result is false.
     */
    private String errorMessage = "";
    private final Dialog progressDialog;
    private Activity activity;

    private File[] files;
    private String zipPath;
    private String password;
    private TaskWithExtras<Boolean> callback;

    private int compressionLevel;
    private int commandId;

    private String currentFileName;
    private long currentFileSize;
    /**
     * Starts as the number of top-level items and grows by each folder's child count as folders
     * are listed, so the overall bar's denominator can rise during the run.
     */
    private long totalFiles;
    private long filesDone;
    private long bytesDone;
    private String zipName;

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;

    private CommandCallback streamCommand;
    private int bufferSize = 1024 * 20;
    private byte[] buffer = null;
    private ZipOutputStream zipStream = null;
    private ArrayList<String> outputLines = new ArrayList<String>();

    public CreateZipTask(Activity activity, File[] files, String zipPath, int level, String password,
            TaskWithExtras<Boolean> callback) {
        this.activity = activity;
        this.files = files;
        this.zipPath = zipPath;
        this.compressionLevel = level;
        this.password = password;
        this.callback = callback;
        this.commandId = 0;

        // With more than 50 MB of memory free the chunk size is 20 KB, otherwise 4 KB.
        if (DeviceUtil.getAvailableMemoryMb(this.activity) > 50)
            bufferSize = 1024 * 20;
        else
            bufferSize = 1024 * 4;

        // The dialog is built and shown inside the constructor, so the task must be created on the
        // UI thread.
        progressDialog = new Dialog(activity);
        progressDialog.setContentView(R.layout.cmd_progressbar_dialog);
        this.infoText1 = (TextView) progressDialog.findViewById(R.id.infotext1);
        this.progressBar1 = (ProgressBar) progressDialog.findViewById(R.id.progress1);
        this.infoText2 = (TextView) progressDialog.findViewById(R.id.infotext2);
        this.progressBar2 = (ProgressBar) progressDialog.findViewById(R.id.progress2);
        this.openButton = (Button) progressDialog.findViewById(R.id.openBtn);
        this.openButton.setVisibility(View.GONE);
        this.cancelButton = (Button) progressDialog.findViewById(R.id.cancelBtn);
        this.progressBar1.setMax(100);
        this.progressBar2.setMax(100);

        // set the cancel button
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestCancel();
            }
        });

        // set the cancel listener
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestCancel();
            }
        });

        // show the progress dialog
        progressDialog.setTitle(R.string.do_archive);
        progressDialog.show();
    }

    /**
     * Safe to call repeatedly: userCancelled is always set, so no error toast follows, but the
     * task cancel and the dialog dismiss run only on the first call that finds cancelled still
     * false.
     */
    public void requestCancel() {
        userCancelled = true;
        if (!cancelled) {
            cancelled = true;
            cancel(false);
            progressDialog.dismiss();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Parameters are cast to Void[], which matches the single (Void) null passed to startTask.
        return archiveInBackground((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        finishArchive((Boolean) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Long[]) values);
    }

    protected Boolean archiveInBackground(Void... params) {
        return createZip();
    }

    /**
     * arguments length must be 4
     * 
     * @param values
     *            0:curent file size, 1:readed size of current file, 2:total files, 3:done files
     */
    protected void updateProgress(Long... values) {
        String strInfo = "";
        if (values[0] > 0) {
            double percent = 100 * ((double) values[1] / (double) values[0]);
            progressBar1.setProgress((int) percent);
            strInfo = String.format("%s (%d)%%", currentFileName, (int) percent);
        }

        infoText1.setText(strInfo);

        strInfo = "";
        if (values[2] > 0) {
            double percent = 100 * ((double) values[3] / (double) values[2]);
            progressBar2.setProgress((int) percent);
            strInfo = String.format("%s (%d/%d)", zipName, values[3], values[2]);
        }
        infoText2.setText(strInfo);
    }

    protected void finishArchive(Boolean result) {
        progressDialog.dismiss();
        // Clears the buffer reference so the array can be garbage collected once the task is over.
        buffer = null;

        if (!userCancelled && hasError) {
            ToastUtil.showToastWithDuration(activity, "Create Zip Error", Toast.LENGTH_SHORT);
        }

        // The callback receives true on success; on failure any recorded exception message is
        // toasted before the callback receives false.
        if (result) {
            if (callback != null) {
                callback.run(true);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage))
                showToast(errorMessage);
            callback.run(false);
        }

        // terminate
        DeviceUtil.requestGc();
    }

    private boolean createZip() {
        boolean ret = false;
        StringBuilder sb = new StringBuilder();
        try {
            File zipFile = new File(zipPath);
            // Only the top-level count is known here; addToZip adds each folder's children as it
            // finds them.
            totalFiles = files.length;
            zipName = zipFile.getName();

            // The archive itself is written with a plain FileOutputStream, so the target folder
            // must be writable without root; only the source files are read through the shell.
            zipStream = new ZipOutputStream(new FileOutputStream(zipPath));
            if (password != null) {
                zipStream.setPassword(password);
            }
            zipStream.setLevel(compressionLevel);

            for (int i = 0; i < files.length; i++) {
                if (cancelled)
                    break;

                // The boolean from addToZip is ignored here; failures surface through the
                // cancelled flag checked on the next pass.
                addToZip(zipStream, files[i], "");
            }

            if (cancelled)
                return ret;

            if (cancelled)
                return ret;
            
            // Runs one more shell command with a 60 second timeout after all entries are written.
            // Its return value is not checked, but any output it produces is shown as a toast by
            // execCommand.
            execCommand("echo Ended", sb, 60 * 1000);

            if (cancelled)
                return ret;

            ret = true;
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } finally {
            // The stream is flushed and closed in every case, and when ret is still false (error,
            // cancel or exception) the partial zip is deleted so no broken archive is left behind.
            if (zipStream != null) {
                try {
                    zipStream.flush();
                    zipStream.close();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
                if (!ret)
                    new File(zipPath).delete();
            }
        }
        return ret;
    }

    /**
     * Collects the inputs for the archive dialog and starts a CreateZipTask from its result; files
     * must hold at least one entry because files[0] supplies the suggested name.
     */
    public static void showCreateDialog(final Activity activity, final File[] files, final String curPath,
            final TaskWithExtras<Boolean> callback) {
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        final String title = activity.getString(R.string.title_createzip);
        final String message = activity.getString(R.string.msg_enter_new_name);
        String warnningMessage = activity.getString(R.string.msg_warning_new_name);
        // The characters that may not appear in a file name are formatted into the warning text
        // shown by the dialog.
        warnningMessage = String.format(warnningMessage, "/:*?<>|");

        ArrayList<String> encodings = new ArrayList<String>();
        String[] encodingArray = activity.getResources().getStringArray(R.array.ftpencoding);
        final int count = encodingArray.length;
        for (int i = 0; i < count; i++) {
            encodings.add(encodingArray[i]);
        }

        final String zipFileNameMs = AppSettings.getInstance().charset;
        String fontName = AppSettings.getInstance().customFont;
        int height = AppSettings.getInstance().lineHeight;
        boolean ascending = AppSettings.getInstance().sortAscending;
        String suggestName = "";
        if ("" == null || "".length() == 0) {
            // suggest name
            String firstName = files[0].getName();
            // The suggested name is the text before the first dot, used only when that dot is
            // neither first nor last: "photo.jpg" gives "photo", while ".bashrc" or "notes" fall
            // back to "Temp".
            int pos = firstName.indexOf('.');
            if (pos > 0 && pos < firstName.length() - 1)
                suggestName = firstName.substring(0, pos);
            if (TextUtils.isEmpty(suggestName))
                suggestName = "Temp";
        }
        final File curDir = new File(curPath);
        // The suggestion, with ".zip" appended and the current folder, goes through
        // FileUtils2.generateUniqueNameWithSuffix before the dialog shows it.
        suggestName = FileUtils2.generateUniqueNameWithSuffix(suggestName, "." + "zip", curDir);

        StringBuilder sb = new StringBuilder();
        // Builds a comma-separated list of the last path segments, so "/sdcard/a.txt" and
        // "/sdcard/b" become "a.txt, b".
        for (int i = 0; i < files.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            String name = files[i].getPath();
            int pos = name.lastIndexOf(File.separator);
            if (pos > 0) {
                name = name.substring(pos + 1);
            }
            sb.append(name);
        }
        String addmessage = sb.toString();

        final TaskWithExtras<String[]> zipnameCallback = new TaskWithExtras<String[]>() {
            @Override
            public void run(String[] results) {
                onResult(results);
            }

            public void onResult(String[] results) {
                // The dialog must return exactly eight fields: index 0 is the name, index 1 the
                // password and index 5 the compression level. An empty name or password ends the
                // flow without starting a task.
                if (results == null || results.length != 8 || TextUtils.isEmpty(results[0])) {
                    return;
                }
                if (TextUtils.isEmpty(results[1])) {
                    return;
                }
                try {
                    String name = results[0];
                    if (!FileIntentHelper.isValidFileName(name))
                        return;

                    // The activity is held only weakly, so the task is not started if the activity
                    // has been collected or is finishing by the time the dialog returns.
                    if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing())
                        return;
                    String targetFileName = results[0] + ".zip";
                    File _newFile = new File(curPath + File.separator + targetFileName);
                    // An existing zip with the chosen name is never overwritten; the user just
                    // gets a toast.
                    if (_newFile.exists()) {
                        String strFormat = activityRef.get().getString(R.string.msg_exist_filename);
                        String msg = String.format(strFormat, targetFileName);
                        ToastUtil.showToastWithDuration(activityRef.get(), msg, Toast.LENGTH_SHORT);

                    } else {
                        // An empty or unparseable level leaves the compression level at 0.
                        int level = 0;
                        if (!TextUtils.isEmpty(results[5])) {
                            try {
                                level = Integer.parseInt(results[5]);
                            } catch (Exception e) {
                            }
                        }
                        new CreateZipTask(activityRef.get(), files, _newFile.getAbsolutePath(), level,
                                results[1], callback).startTask((Void) null);
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        };

        DialogHelper.showCreateArchiveDialogFull(activity, curDir, title, message, suggestName, warnningMessage,
                addmessage, encodings, zipFileNameMs, fontName, height, ascending, false, false, false, false, false,
                zipnameCallback);
    }

    /**
     * Adds one file or folder under the zip-relative path, recursing into folders. A top-level
     * folder "docs" holding "a.txt", added with an empty path, produces the entries "docs/" and
     * "docs/a.txt". Returns false on cancel or error.
     */
    private boolean addToZip(ZipOutputStream zipStream, File file, String path) throws IOException {
        if (cancelled)
            return false;

        // Each file or folder counts as one finished item, and the byte count restarts for the new
        // item's progress bar.
        filesDone++;
        bytesDone = 0;
        currentFileName = file.getName();
        currentFileSize = file.length();
        publishProgress(new Long[] { currentFileSize, bytesDone, totalFiles, filesDone });

        if (file.isDirectory()) {
            String curPath;
            if (path.length() == 0) {
                curPath = file.getName();
            } else {
                curPath = path + "/" + file.getName();
            }

            // A trailing slash on the entry name marks it as a folder in the zip.
            ZipEntry2 zipEntry = new ZipEntry2(curPath + "/");
            zipEntry.setTime(file.lastModified());
            zipStream.putNextEntry(zipEntry);

            ArrayList<String> lines = new ArrayList<String>();
            ArrayList<FileEntry> children = new ArrayList<FileEntry>();
            String path2 = RootCommand.quote(file.getPath());
            // Folder contents come from ls run through the root shell on the quoted path, so
            // folders the app cannot read directly can still be archived; a failed listing stops
            // the whole archive.
            if (!execLines("ls -a -l " + path2, lines)) {
                hasError = true;
                cancelled = true;
                return false;
            }

            if (lines.size() == 0) {
                ErrorLogger.logWarning(TAG, "************************[check!!! -1]**********************");
            }

            if (cancelled)
                return false;

            // the directory is a symbolic link: list its target instead
            if (lines.size() == 1 && lines.get(0).startsWith("l")) {
                int pos = lines.get(0).indexOf("-> ");
                if (pos > -1) {
                    path2 = RootCommand.quote(lines.get(0).substring(pos + "-> ".length()));
                }

                lines.clear();
                if (!execLines("ls -a -l " + path2, lines)) {
                    hasError = true;
                    cancelled = true;
                    return false;
                }
            }

            if (cancelled)
                return false;

            if (lines.size() == 0) {
                ErrorLogger.logWarning(TAG, "************************[check!!! -2]**********************");
            }

            for (int i = 0; i < lines.size(); i++) {
                if (cancelled)
                    return false;

                if (lines.get(i).length() > 0) {
                    char type = lines.get(i).charAt(0);
                    // Only folders, regular files and links are kept; other entry types, "." and
                    // ".." and entries without a name are skipped.
                    if (type == 'd' || type == '-' || type == 'l') {
                        LsEntry entry = new LsEntry(lines.get(i));
                        if (entry.isValid() && !".".equals(entry.getName()) && !"..".equals(entry.getName())
                                && !TextUtils.isEmpty(entry.getName())) {
                            children.add(new FileEntry(file, entry));
                        }
                    }
                }
            }

            if (cancelled)
                return false;

            // Children are added to the overall total before recursion so the item counter never
            // passes the total.
            totalFiles += children.size();
            for (int i = 0; i < children.size(); i++) {
                if (cancelled)
                    break;

                // ignore error in derectory
                addToZip(zipStream, children.get(i), curPath);
            }
        } else {
            String name;
            if (path.length() == 0) {
                name = file.getName();
            } else {
                name = path + "/" + file.getName();
            }
            ZipEntry2 zipEntry = new ZipEntry2(name);
            zipEntry.setTime(file.lastModified());
            zipStream.putNextEntry(zipEntry);

            // write content
            if (file.length() > 0) {
                if (!streamFile(file, zipStream)) {
                    hasError = true;
                    cancelled = true;
                    return false;
                }
            }
        }

        return true;
    }

    private boolean execLines(String command, ArrayList<String> outputLines) {
        boolean ret = false;
        try {
            outputLines.clear();

            StringBuilder sb = new StringBuilder();
            // Each listing takes a fresh command id from commandId and may run for up to two
            // minutes; output is split on newlines into the caller's list, which is cleared first
            // so a failure leaves it empty.
            ret = RootExecManager.getInstance().runCommand(commandId++, new String[] { command }, sb, 120 * 1000);
            if (ret && sb.length() > 0) {
                String lines[] = sb.toString().split("\n");
                for (int i = 0; i < lines.length; i++) {
                    outputLines.add(lines[i]);
                }
            }

            ErrorLogger.logDebug(TAG, command + "--> " + sb.toString());
        } catch (Exception e) {
            ErrorLogger.logException(e);
            errorMessage = e.getMessage();
        }
        return ret;
    }

    private boolean execCommand(String command, StringBuilder sb, int timeout) {
        boolean success = false;
        try {
            if (sb.length() > 0)
                sb.delete(0, sb.length());
            // Unlike execLines and streamFile, this reuses the current commandId without advancing
            // it.
            success = RootExecManager.getInstance().runCommand(commandId, new String[] { command }, sb, timeout);
            // Any output from the command is shown to the user as a short toast on the UI thread.
            if (sb.length() > 0)
                showToastOnUiThread(sb.toString());

            ErrorLogger.logDebug(TAG, command + "--> " + sb.toString());
        } catch (Exception e) {
            ErrorLogger.logException(e);
            errorMessage = e.getMessage();
            success = false;
        }
        return success;
    }

    private boolean streamFile(File file, final ZipOutputStream stream) {
        boolean ret = false;
        try {
            // The file is read by running cat on its quoted path in the root shell, with the file
            // length passed as the expected size; bytes arrive in chunks through onData.
            String command = "cat " + RootCommand.quote(file.getPath());
            streamCommand = new CommandCallback(commandId++, file.length(), command) {
                @Override
                public void onData(byte[] data, int start, int length, boolean end) {
                    // Stops writing once the command reports done or stopped, or once the archive
                    // has been cancelled.
                    if (done || stopped || CreateZipTask.this.cancelled)
                        return;

                    try {
                        // A write error is logged and stops the whole archive. The chunk is still
                        // passed to super.onData.
                        stream.write(data, start, length);
                        // Each chunk advances the current file's byte count and publishes
                        // progress, which drives the first bar.
                        bytesDone = bytesDone + length;
                        publishProgress(new Long[] { currentFileSize, bytesDone, totalFiles, filesDone });
                    } catch (IOException e) {
                        ErrorLogger.logException(e);
                        CreateZipTask.this.hasError = true;
                        CreateZipTask.this.cancelled = true;
                    }

                    super.onData(data, start, length, end);
                }

                @Override
                public void onTimeout() {
                    // A timeout is only logged; it does not set the error or cancel flags.
                    ErrorLogger.logDebug(TAG, "onTimeout");
                }
            };
            // The return value reports only whether the shell accepted the command; write errors
            // during streaming are seen later through the cancelled flag.
            if (!RootExecManager.getInstance().execute(streamCommand)) {
                ErrorLogger.logDebug(TAG, "Fail (" + command + ")");
            } else {
                ret = true;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        return ret;
    }

    private void showToast(String message) {
        ToastUtil.showToastWithDuration(activity, message, Toast.LENGTH_LONG);
    }

    /**
     * The finishing check is made before posting and again when the runnable runs, because the
     * activity may finish in between.
     */
    private void showToastOnUiThread(final String message) {
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        ToastUtil.showToastWithDuration(activity, message, Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }
}
