/*
 * Moves a set of files and directories into a target directory by running shell commands through
 * RootExecManager, with a two-bar progress dialog shown while it works. The constructor builds and
 * shows the dialog, and the background work in moveAll sends each top-level source to moveFile or
 * moveDirectory. moveDirectory lists a directory with ls, recreates it at the target, copies its
 * owner and mode when known, recurses into its children and finally removes the emptied source
 * with rmdir. The stopped flag is shared by all steps: every failing shell step sets it together
 * with failed, requestCancel sets it from the UI thread, and each step checks it so the walk
 * unwinds. Progress counters are published as a four-value array that updateProgress turns into
 * the two bars, and onResult closes the dialog, reports errors and calls the callback.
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
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.root.model.FileEntry;
import org.test.flashtest.browser.root.shell.LsEntry;
import org.test.flashtest.browser.root.model.OwnerInfo;
import org.test.flashtest.browser.root.shell.RootExecManager;
import org.test.flashtest.browser.root.shell.command.RootCommand;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;

public class FileMoveTask extends CommonTask {
    private final String tag = "FileMoveTask";
    private Activity activity;
    private final Dialog dialog;
    /**
     * Set only by requestCancel; onResult reads it to suppress the "Move Error" toast when the
     * user stopped the job.
     */
    private boolean cancelled = false;
    /**
     * Volatile because requestCancel writes it on the UI thread while the background walk polls
     * it; it means "stop walking" both after a cancel and after a failed shell step.
     */
    private volatile boolean stopped = false;
    /**
     * Set together with stopped whenever a shell step fails; only onResult reads it.
     */
    private boolean failed = false;

    /**
     * Shell id handed to RootExecManager; runCommandLogged uses the current value, while
     * listDirectory passes it and then increments it.
     */
    private int shellId;
    private File[] sourceFiles;
    private String targetDir;

    /**
     * Per-entry progress for the first bar: a file uses its byte length as size, a directory uses
     * size 1 with 0 done.
     */
    private long currentSize, currentDone;
    /**
     * Second-bar counters: totalCount starts at the number of top-level sources and grows as
     * directory contents are found; doneCount rises by one as each entry is started.
     */
    private long totalCount, doneCount;
    private String statusText;
    private String currentName;
    private String errorMessage = "";

    private TaskWithExtras<Boolean> callback;
    /**
     * Path of the entry being worked on, updated just before its shell commands run; starts as the
     * job title text.
     */
    private String lastPath = "";

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;

    /**
     * One line per visited entry, prefixed with one dash per nesting level.
     */
    private ArrayList<String> logLines = new ArrayList<String>();

    /**
     * Adapts the untyped CommonTask callbacks to typed methods, so the task is executed with Void
     * parameters and progress must always be published as Long arrays.
     */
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
     * Creates and shows the dialog immediately, so construction happens on the UI thread before
     * the task is executed.
     */
    public FileMoveTask(Activity activity, File[] sourceFiles, String targetDir, TaskWithExtras<Boolean> callback) {
        this.activity = activity;
        this.sourceFiles = sourceFiles;
        this.targetDir = targetDir;
        this.callback = callback;
        this.shellId = 0;
        this.lastPath = this.activity.getString(R.string.move_job);

        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.cmd_progressbar_dialog);
        infoText1 = (TextView) dialog.findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) dialog.findViewById(R.id.progress1);
        infoText2 = (TextView) dialog.findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) dialog.findViewById(R.id.progress2);
        openButton = (Button) dialog.findViewById(R.id.openBtn);
        // The shared progress layout's open button is hidden; this task only offers cancel.
        openButton.setVisibility(View.GONE);
        cancelButton = (Button) dialog.findViewById(R.id.cancelBtn);
        // Both bars use a 0..100 scale to match the percentages computed in updateProgress.
        progressBar1.setMax(100);
        progressBar2.setMax(100);

        // The cancel button and cancelling the dialog itself (back key) both end up in
        // requestCancel.
        cancelButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {requestCancel();}});
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestCancel();
            }
        });
        dialog.setTitle(R.string.move_job);
        dialog.show();
    }

    /**
     * cancelled is set on every call, but the stopped guard makes cancel(false) and the dismiss
     * happen only once; a shell command already running finishes, and the walk stops at its next
     * check of stopped.
     */
    public void requestCancel() {
        cancelled = true;
        if (!stopped) {
            stopped = true;
            cancel(false);
            dialog.dismiss();
        }
    }

    protected Boolean doWork(Void... params) {
        return moveAll();
    }

    /**
     * values holds {currentSize, currentDone, totalCount, doneCount}; a negative size or total
     * blanks that line and a zero one shows 0%. Example: size 2048 with 1024 done gives 50 and
     * "name (50)%"; total 10 with 3 done gives 30% and "(3/10)" after the status text.
     */
    protected void updateProgress(Long... values) {
        String text = "";
        if (values[0] >= 0) {
            double p = 0;
            if (values[0] > 0)
                p = ((double)values[1] / values[0]) * 100;
            progressBar1.setProgress((int) p);
            text = String.format("%s (%d)%%", currentName, (int) p);
        }
        infoText1.setText(text);
        text = "";
        if (values[2] >= 0) {
            double p = 0;
            if (values[2] > 0)
                p = ((double)values[3] / values[2]) * 100;
            progressBar2.setProgress((int)p);
            text = String.format("%s (%d/%d)", statusText, values[3], values[2]);
        }
        infoText2.setText(text);
    }

    /**
     * A false result covers both cancel and failure; the "Move Error" toast appears only for a
     * failure that was not a cancel, and errorMessage is shown only when some command raised an
     * exception.
     */
    protected void onResult(Boolean result) {
        dialog.dismiss();
        if (!cancelled) {
            if (failed) {
                ToastUtil.showToastWithDuration(activity, "Move Error", Toast.LENGTH_SHORT);
            }
        }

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
     * 전체 파일 이동(백그라운드 실제 이동 명령)
     * @return true : 성공, false : 실패
     */
    private boolean moveAll() {
        // Returns true only when every source was processed without stopped being set and no
        // exception escaped.
        boolean result = false;

        try {
            StringBuilder output = new StringBuilder();
            RootCommand.quote(targetDir);
            // Local count shadows the field and bounds the loop over the top-level sources.
            int totalCount = sourceFiles.length;
            double dispersedTotal = (double)100 / totalCount;

            // The field is seeded with the top-level count; moveDirectory adds each directory's
            // children to it as they are discovered.
            this.totalCount = sourceFiles.length;
            statusText = "";
            for (int ii = 0; ii < totalCount; ii++) {
                if (stopped)
                    break;

                File file = sourceFiles[ii];
                File newDir = new File(targetDir);

                // Each source keeps its own name directly under targetDir.
                File entryInfo = new File(targetDir, file.getName());
                // isDirectory checks the real filesystem through the calling process, not through
                // the shell.
                if (file.isDirectory()) {
                    long t = System.currentTimeMillis();
                    moveDirectory(file, entryInfo, 0);
                    t = System.currentTimeMillis() - t;
                    ErrorLogger.debug(tag, "used time: " + t/1000);
                } else {
                    moveFile(file, entryInfo, 0);
                }
                if (stopped)
                    break;
            }
            // After a cancel or failure the method returns false without running the final
            // command.
            if (stopped)
                return result;

            // A final round trip through the shell; logOutput filters the "Ended" reply so it
            // raises no toast.
            String cmd = "echo Ended";
            runCommand(cmd, output, 60 * 1000);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return false;
        }
        try {
            // Success is simply that nothing set stopped during the walk.
            result = !stopped;
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return result;
    }

    /**
     * 디렉토리 이동
     * @param sourceEntry       이동할 파일 또는 디렉토리 엔트리
     * @param targetParenent        새 디렉토리 엔트리
     * @param level         기록용 로그 레벨
     */
    private void moveDirectory(File sourceEntry, File targetParenent, int level) {
        // Dash prefix gives the log line its nesting depth, e.g. level 2 produces "--".
        StringBuilder spaces = new StringBuilder();
        for (int ii = 0; ii < level; ii++)
            spaces.append("-");
        logLines.add(spaces.toString() + sourceEntry.getPath());

        StringBuilder output = new StringBuilder();
        if (stopped) {
            return;
        }

        // A directory counts as one entry with size 1 and nothing done, so the first bar reads 0%
        // while its contents move.
        doneCount++;
        currentDone = 0;
        currentSize = 1;
        currentName = sourceEntry.getName();
        publishProgress(new Long[]{currentSize, currentDone, totalCount, doneCount});

        ArrayList<String> lines = new ArrayList<String>();
        ArrayList<File> dirs = new ArrayList<File>();

        String targetName = RootCommand.quote(targetParenent.getName());
        // Paths are quoted for the shell so names with spaces or special characters stay one
        // argument.
        String newPath = RootCommand.quote(targetParenent.getPath());
        String path = RootCommand.quote(sourceEntry.getPath());
        ErrorLogger.debug(tag, path);
        lastPath = sourceEntry.getPath();

         // detect the given file is link or not
        if (!listDirectory("ls -a -l " + path, lines)) {
            // A failed listing fails the whole move, not just this directory.
            failed = true;
            stopped = true;
            return;
        }

        // An empty listing is only logged; the walk still creates the target and removes the
        // source.
        if (lines.size() == 0)
            ErrorLogger.error(tag, "************************[check!!! -1]**********************");

        if (!stopped) {
            // A single line starting with 'l' means ls printed the link itself rather than its
            // contents, so the text after "-> " is listed instead. For "lrwxrwxrwx ... data ->
            // /mnt/data", "/mnt/data" is listed; with no arrow the same path is listed again.
            if (lines.size() == 1 && lines.get(0).startsWith("l")) { // link path
                int start = lines.get(0).indexOf("-> ");
                String linkPath = path;
                if (start > -1)
                    linkPath = RootCommand.quote(lines.get(0).substring(start + 3));
                lines.clear();
                if (!listDirectory("ls -a -l " + linkPath, lines)) {
                    failed = true;
                    stopped = true;
                    return;
                }
            }

            if (!stopped) {
                if (lines.size() == 0)
                    ErrorLogger.error(tag, "************************[check!!! -2]**********************");
                else if (lines.size() > 0) {
                    for (int ii = 0; ii < lines.size(); ii++) {
                        if (stopped)
                            break;

                        // remove unwanted lines
                        if (lines.get(ii).length() > 0) {
                            char ch = lines.get(ii).charAt(0);
                            // Only directory, regular file and symlink lines are kept, which drops
                            // the "total" header and device or socket entries.
                            if (ch == 'd' || ch == '-' || ch == 'l') {
                                LsEntry lsInfo = new LsEntry(lines.get(ii));
                                // "." and ".." are skipped so the recursion never revisits this
                                // directory or its parent, and unnamed entries are skipped; each
                                // kept line becomes a FileEntry built from the source directory
                                // and the parsed ls entry.
                                if (lsInfo.isValid() && !".".equals(lsInfo.getName()) && !"..".equals(lsInfo.getName()) && !TextUtils.isEmpty(lsInfo.getName())) {
                                    dirs.add(new FileEntry(sourceEntry, lsInfo));
                                }
                            }
                        }
                    }

                    if (stopped)
                        return;
                }

                // make new target
                String cmd = "mkdir " + newPath;
                // The target directory must be created before any child can be moved into it; a
                // failure here stops everything.
                if (!runCommand(cmd, output, 0)) {
                    failed = true;
                    stopped = true;
                    return;
                }

                if (!stopped) {
                    LsEntry dirInfo = null;
                    // Owner and mode are copied only when the source is a FileEntry carrying ls
                    // attributes; a plain File skips both steps and the new directory keeps
                    // whatever mkdir gave it.
                    if (sourceEntry instanceof FileEntry)
                        dirInfo = ((FileEntry)sourceEntry).getLsEntry();

                    if (dirInfo != null) {
                        // OwnerInfo parses the ls attribute text, and buildOwner and buildMode
                        // produce the chown and chmod arguments.
                        OwnerInfo ownerInfo = new OwnerInfo(dirInfo.getAttributes());
                        //set dir's owner
                        StringBuilder out = ownerInfo.buildOwner();
                        out.append(" ");
                        out.append(newPath);
                        cmd = "chown " + out.toString();
                        if (!runCommand(cmd, output, 0)) {
                            failed = true;
                            stopped = true;
                            return;
                        }

                        //chmod
                        out = ownerInfo.buildMode(ownerInfo);
                        out.append(" ");
                        out.append(newPath);
                        cmd = "chmod " + out.toString();

                        if (!runCommand(cmd, output, 0)) {
                            failed = true;
                            stopped = true;
                            return;
                        }
                    }

                    if (!stopped) {
                        if (!stopped) {
                            // Children are added to the total before they are moved, so the second
                            // bar's denominator keeps pace with what has been discovered.
                            totalCount += dirs.size();
                            for (File file : dirs) {
                                if (stopped)
                                    return;

                                // Each child keeps its name under the new directory.
                                File newFile = new File(targetParenent.getAbsolutePath() + File.separator + file.getName());
                                // Children reported as neither file nor directory are left where
                                // they are.
                                if (file.isFile()) {
                                    moveFile(file, newFile, level);
                                } else if (file.isDirectory()) {
                                    moveDirectory(file, newFile, level + 1);
                                }
                            }
                            if (stopped)
                                return;

                            // Every child has been moved, so the emptied source directory is
                            // removed.
                            cmd = "rmdir " + path;
                            // rmdir only removes an empty directory, so it fails if any child
                            // could not be moved, and that failure stops the job.
                            if (!runCommand(cmd, output, 0)) {
                                failed = true;
                                stopped = true;
                                return;
                            }
                            // Lists are cleared and progress republished so the second bar
                            // reflects the finished subtree.
                            lines.clear();
                            dirs.clear();
                            publishProgress(new Long[]{currentSize, currentDone, totalCount, doneCount});
                        }
                    }
                }
            }
        }
    }

    /**
     * 파일 이동
     * @param sourceEntry       이동할 파일 엔트리
     * @param targetEntry         새 파일 엔트리
     * @param level         기록용 로그 레벨
     */
    private void moveFile(File sourceEntry, File targetEntry, int level) {
        StringBuilder spaces = new StringBuilder();
        for (int ii = 0; ii < level; ii++)
            spaces.append("-");
        logLines.add(spaces.toString() + sourceEntry.getPath());

        if (stopped) {
            return;
        }

        StringBuilder output = new StringBuilder();
        // The file counts as started with 0 of its byte length done until the move has been
        // verified.
        doneCount++;
        currentDone = 0;
        currentName = sourceEntry.getName();
        currentSize = sourceEntry.length();
        publishProgress(new Long[]{currentSize, currentDone, totalCount, doneCount});

        String targetName = RootCommand.quote(targetEntry.getName());
        String newPath = RootCommand.quote(targetEntry.getPath());
        String path = RootCommand.quote(sourceEntry.getPath());

        int kk = 0;
        ErrorLogger.debug(tag, "->" + path);

        LsEntry fileInfo = null;
        if (sourceEntry instanceof FileEntry)
            fileInfo = ((FileEntry)sourceEntry).getLsEntry();

        lastPath = sourceEntry.getPath();
        // mv gets a 10 second timeout; a failing mv marks the job failed but does not return
        // early, so no later step runs because of the else branch.
        String cmd = "mv " + path + " " + newPath;
        if (!runCommand(cmd, output, 10 * 1000)) {
            stopped = true;
            failed = true;
        } else {
            // Even when mv reports success, output mentioning a read-only file system is treated
            // as failure.
            if (output.length() > 0) {
                kk = output.indexOf("Read-only file system");
                if (kk > 0) {
                    stopped = true;
                    failed = true;
                    return;
                }
            }

            // The move is verified by listing the new path without toasting the output; ls must
            // print exactly the unquoted target path, otherwise the job fails.
            cmd = "ls " + newPath;
            output.setLength(0);
            if (!runCommandLogged(cmd, output, 0, false)) {
                stopped = true;
                failed = true;
            } else {
                if (output.length() == 0 || !targetEntry.getPath().equals(output.toString())) {
                    stopped = true;
                    failed = true;
                } else {

                    if (!stopped) {
                        // chown
                        if (fileInfo != null) {
                            // Same owner and mode copy as for directories, only when ls attributes
                            // are known.
                            OwnerInfo ownerInfo = new OwnerInfo(fileInfo.getAttributes());
                            StringBuilder out = ownerInfo.buildOwner();
                            out.append(" ");
                            out.append(newPath);
                            cmd = "chown " + out.toString();
                            if (!runCommand(cmd, output, 0)) {
                                stopped = true;
                                failed = true;
                                return;
                            }

                            if (stopped)
                                return;

                            //chmod
                            out = ownerInfo.buildMode(ownerInfo);
                            out.append(" ");
                            out.append(newPath);
                            cmd = "chmod " + out.toString();
                            if (!runCommand(cmd, output, 0)) {
                                failed = true;
                                stopped = true;
                                return;
                            }
                        }

                        if (!stopped) {
                            // Setting done equal to size fills the first bar to 100% for this
                            // file.
                            currentDone = currentSize;
                            publishProgress(new Long[]{currentSize, currentDone, totalCount, doneCount});

                        }
                    }
                }
            }
        }
    }

    /**
     * 디렉토리 목록 구하기
     * @param cmd       실행할 명령어
     * @param lines      명령 결과
     * @return      true : 성공
     */
    private boolean listDirectory(String cmd, ArrayList<String> lines) {
        // Splits the command output on newlines into lines, which are cleared first; returns the
        // command's own success flag, and an exception returns false with its message in
        // errorMessage. Uses a 120 second timeout and increments shellId after each call.
        boolean result = false;
        try {
            lines.clear();
            StringBuilder output = new StringBuilder();
            result = RootExecManager.getInstance().runCommand(shellId++, new String[]{cmd}, output, 120 * 1000);
            if (result && output.length() > 0) {
                String[] tmp = output.toString().split("\n");
                for (int ii = 0; ii < tmp.length; ii++) {
                    lines.add(tmp[ii]);
                }
            }
            ErrorLogger.debug(tag, cmd + "--> " + output.toString());
        } catch(Exception e) {
            ErrorLogger.logException(e);
            errorMessage = e.getMessage();
        }
        return result;
    }

    /**
     * 명령 실행
     * @param cmd       명령
     * @param output    출력결과
     * @param timeout   명령 대기 시간
     * @return      true : 성공, false : 실패
     */
    private boolean runCommand(String cmd, StringBuilder output, int timeout) {
        // Same as runCommandLogged with output toasting turned on.
        return runCommandLogged(cmd, output, timeout, true);
    }

    /**
     * 명령 실행
     * @param cmd       명령
     * @param output    실행 결과
     * @param timeout   명령 대기 시간
     * @param progress  실행 결과 표시 여부
     * @return      true : 성공, false : 실패
     */
    private boolean runCommandLogged(String cmd, StringBuilder output, int timeout, boolean progress) {
        // The output builder is emptied first so callers can reuse one builder across commands;
        // progress decides whether non-empty output is shown as a toast.
        boolean result = false;
        try {
            if (output.length() > 0)
                output.delete(0, output.length());
            result = RootExecManager.getInstance().runCommand(shellId, new String[]{cmd}, output, timeout);
            if (output.length() > 0 && progress) {
                logOutput(output.toString());
            }
            ErrorLogger.debug(tag, cmd + "--> " + output.toString());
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
     * Skips empty output and the final "Ended" reply; isFinishing is checked again inside the
     * posted runnable because the activity may finish before it runs.
     */
    private void logOutput(final String message) {
        if (!activity.isFinishing() && !TextUtils.isEmpty(message) && !"Ended".equals(message)) {
            System.out.println(message);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing())
                        ToastUtil.showToastWithDuration(activity, message, Toast.LENGTH_SHORT);
                }
            });

        }
    }
}
