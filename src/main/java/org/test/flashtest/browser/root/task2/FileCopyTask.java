/*
 * Copies files and folders with root shell commands while a dialog with two progress bars shows
 * the state of the current item and of the whole job. The constructor builds and shows the dialog.
 * The background step runs copyAll, which hands folders to copyDirectory and other items to
 * copyFile. copyDirectory lists a source folder with `ls -a -l`, creates the target folder, copies
 * owner and mode, and then recurses into the children. copyFile copies bytes with `cat`
 * redirection. The shared flag `stopped` is set by a cancel or by any failed command, and every
 * loop and step checks it so that the rest of the job is skipped.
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

/**
 * 파일 복사 task
 */
public class FileCopyTask extends CommonTask {
    
    private final String logTag = "FileCopyTask";
    
    /**
     * Set only by cancelCopy. onCopyFinished reads it so that a job the user cancelled does not
     * also get the generic error toast.
     */
    private boolean cancelRequested = false;
    /**
     * Volatile because the UI thread writes it in cancelCopy while the background copy reads it.
     * The background also sets it when a command fails.
     */
    private volatile boolean stopped = false;
    /** 에러 발생 여부 */
    private boolean hasError = false;
    /** 에러 메시지 */
    private String errorMessage = "";
    
    private java.io.File[] files;

    private String targetDir;
    private TaskWithExtras<Boolean> callback;
    
    private Activity activity;
    private final Dialog dialog;
    private String lastPath = "";

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;
    
    /**
     * Starts as the number of top-level items and grows by each folder's child count once that
     * folder is listed, so the main bar's ratio can fall. Example: two items, and the first is a
     * folder with three children. After the folder is visited the bar shows 1/2 = 50%. The total
     * then becomes 5, and the first child shows 2/5 = 40%.
     */
    private long totalCount;
    /**
     * Incremented once per file or folder visited.
     */
    private long processedCount;

    /**
     * runCommandForLines passes this index and then increments it. runCommand passes the current
     * value unchanged.
     */
    private int commandIndex;
    
    /**
     * Total and done amounts for the current item, published as the first two progress values and
     * drawn on the upper bar.
     */
    private long currentBytes;
    private long copiedBytes;
    
    private String currentName;
    private String progressLabel;
    
    /**
     * Each visited path, prefixed with one dash per folder depth level.
     */
    private ArrayList<String> entries = new ArrayList<String>();
    
    
    @Override
    protected Object doInBackground(Object[] params) {
        return runCopy((Void[]) params);
    }
    
    @Override
    protected void onPostExecute(Object result) {
        onCopyFinished((Boolean) result);
    }
    
    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Long[]) values);
    }
    
    
    /**
     * Creates and shows the dialog at construction, so this must run on the UI thread. The dialog
     * is visible before the background work starts.
     */
    public FileCopyTask(Activity activity, File[] files, String targetDir, TaskWithExtras<Boolean> callback) {
        this.activity = activity;
        this.files = files;
        this.targetDir = targetDir;
        this.callback = callback;
        this.commandIndex = 0;
        // Placeholder text, later replaced by the path currently being processed.
        lastPath = this.activity.getString(org.dalvero.zippertools.R.string.copy_job);

        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.cmd_progressbar_dialog);
        infoText1 = (TextView) dialog.findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) dialog.findViewById(R.id.progress1);
        infoText2 = (TextView) dialog.findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) dialog.findViewById(R.id.progress2);
        openButton = (Button) dialog.findViewById(R.id.openBtn);
        openButton.setVisibility(View.GONE);
        cancelButton = (Button) dialog.findViewById(R.id.cancelBtn);

        // Both bars use 0 to 100 because updateProgress feeds them whole percentages.
        progressBar1.setMax(100);
        progressBar2.setMax(100);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelCopy();
            }
        });

        // Back-key or outside-touch cancellation takes the same path as the Cancel button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancelCopy();
            }
        });
        dialog.setTitle(R.string.copy_job);

        dialog.show();
    }
    
    /**
     * 작업 취소 처리
     */
    public void cancelCopy() {
        // Recorded even when the job has already stopped on an error, so that error toast is
        // suppressed as well.
        cancelRequested = true;
        // Only the first effective call requests cancel(false) and dismisses the dialog.
        // cancel(false) does not interrupt a command already in progress; the loops notice
        // `stopped` when that command returns.
        if (!stopped) {
            stopped = true;
            this.cancel(false);
            dialog.dismiss();
        }
    }


    /**
     * 실제 복사 작업 처리
     * 
     * @param params
     * @return 성공 여부
     */
    protected Boolean runCopy(Void... params) {
        boolean taskSucess = copyAll();
        return taskSucess;
    }
    
    
    /**
     * 작업 진행률을 화면에 표시
     * 
     * @param values
     */
    protected void updateProgress(Long... values) {
        // Values are [current item total, current item done, total count, processed count].
        // Example: 512 of 2048 gives 25, shown as "name (25)%". A total of zero gives 0% instead
        // of dividing by zero, and a negative total blanks the text.
        String sub
        = "";
        if (values[0] >= 0) {
            double pr = 0;
            if (values[0] > 0) {
                pr = (double) values[1] / values[0] * 100.0;
            }
            progressBar1.setProgress((int) pr);
            sub = String.format("%s (%d)%%", currentName, (int)pr);
        }
        infoText1.setText(sub);

        String main = "";
        if (values[2] >= 0) {
            double pr = 0;
            if (values[2] > 0) {
                pr = (double) values[3] / values[2] * 100.0;
            }
            progressBar2.setProgress((int) pr);
            // progressLabel is set to an empty string in copyAll, so this shows just the counts,
            // for example " (3/10)".
            main = String.format("%s (%d/%d)", progressLabel, values[3], values[2]);
        }
        infoText2.setText(main);
    }
    
    
    /**
     * 복사 작업 완료 처리
     * 
     * @param result 성공/실패 여부
     */
    protected void onCopyFinished(Boolean result) {
        // Dismissal is guarded because the dialog's window may already be gone, which throws
        // IllegalArgumentException.
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            ErrorLogger.logException(e);
        }
        if (cancelRequested == false) {
            if (hasError == true) {
                ToastUtil.showToastWithDuration(activity, "Copy Error", Toast.LENGTH_SHORT);
            }
        }
        if (result) {
            if (callback != null) {
                callback.run(Boolean.TRUE);
            }
        } else {
            // errorMessage is filled only when a command throws, so an ordinary command failure
            // ends with the callback alone.
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            if (callback != null) {
                callback.run(Boolean.FALSE);
            }
        }
    }



    /**
     * 전체 파일을 복사한다.
     * 
     * @return 복사 성공  여부
     */
    private boolean copyAll() {
        boolean result = false;
        try {
            StringBuilder out = new StringBuilder();
            RootCommand.quote(targetDir);
            int sz = files.length;
            double pr = (100.0D / (double) sz);
            totalCount = files.length;
            progressLabel = "";
            // The loop condition and the check after each item both end the job as soon as any
            // step sets `stopped`.
            for (int i = 0; i < sz && !stopped; i++) {
                File f = files[i];

                File td = new File(targetDir);
                // Each item keeps its own name directly under targetDir.
                File tf = new File(targetDir, f.getName());

                if (f.isDirectory()) {
                    long start = System.currentTimeMillis();
                    copyDirectory(f, tf, 0);
                    // Elapsed time in whole seconds, because of integer division.
                    ErrorLogger.debug(logTag, "used time: " + (System.currentTimeMillis() - start)/1000);
                } else {
                    copyFile(f, tf, 0);
                }

                if (stopped) {
                    return false;
                }
            }

            if (stopped) {
                return false;
            }

            // A last short command with a 60-second limit. Its result is ignored, and
            // showMessageOnUi filters out its "Ended" output; success then depends only on
            // `stopped`.
            runCommand("echo Ended", out, 60000);

            if (!stopped) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return result;
        }
    }
    
    
    /**
     * 폴더를 복사한다.
     * 
     * @param file 원본 폴더 정보
     * @param toFile 복사될 대상 위치 정보
     */
    private void copyDirectory(File file, File toFile, int depth) {
        // One dash per recursion level, for the entries log.
        StringBuilder tab = new StringBuilder();
        for (int i=0; i<depth; i++) {
            tab.append("-");
        }
        entries.add(tab.toString() + file.getPath()); 
        
        boolean result = false;
        StringBuilder out = new StringBuilder();
        if (stopped) {
            return;
        }

        processedCount++;
        // A folder has no byte size, so 1 serves as its total and is never marked done. The upper
        // bar therefore shows 0% while a folder is processed.
        currentBytes = copiedBytes = 0;
        currentBytes = 1;
        currentName = file.getName();
        publishProgress(new Long[]{currentBytes, copiedBytes, totalCount, processedCount});

        ArrayList<String> tmpArray = new ArrayList<String>();
        ArrayList<File> children = new ArrayList<File>();
        String toName = RootCommand.quote(toFile.getName());
        String toDir = RootCommand.quote(toFile.getPath());
        String fromDir = RootCommand.quote(file.getPath());

        ErrorLogger.debug(logTag, fromDir);

        lastPath = file.getPath();
        result = runCommandForLines("ls -a -l " + fromDir, tmpArray);

        // A failed listing is treated as fatal. Empty output is only logged, and the copy
        // continues with an empty folder.
        if (result == false) {
            hasError = true;
            stopped = true;
            return;
        }
        if (tmpArray.size() == 0) {
            ErrorLogger.error(logTag, "************************[check!!! -1]**********************");
        }
        
        if (stopped) {
            return;
        }

        // A lone line whose mode starts with 'l' means the path is a symlink listed as itself. The
        // text after "-> " is listed instead; without an arrow, the same path is listed again.
        if (tmpArray.size() == 1 && tmpArray.get(0).startsWith("l")) {
            int p;
            String link = "";
            if ((p = tmpArray.get(0).indexOf("-> ")) > -1) {
                link = RootCommand.quote(tmpArray.get(0).substring(p + 3));
            } else {
                link = fromDir;
            }
            tmpArray.clear();
            result = runCommandForLines("ls -a -l " + link, tmpArray);
            if (result == false) {
                hasError = true;
                stopped = true;
                return;
            }
        }

        if (stopped) {
            return;
        }

        if (tmpArray.size() == 0) {
            ErrorLogger.error(logTag, "************************[check!!! -2]**********************");
        }

        for (int i=0; i<tmpArray.size(); i++) {
            String s;
            if (stopped) {
                return;
            }
            if ((s = tmpArray.get(i)).length() > 0) {
                char c = s.charAt(0);
                // Only lines whose mode column starts with directory, regular-file or symlink
                // markers are parsed. Summary lines and other entry types are skipped.
                if (c == 'd' || c == '-' || c == 'l') {
                    LsEntry le = new LsEntry(tmpArray.get(i));
                    if (le.isValid() == true) {
                        String alias =le.getName(); 
                        if (".".equals(alias) || "..".equals(alias) || TextUtils.isEmpty(alias)) {
                            continue;
                        }
                        // Each child carries its parsed listing line, which later supplies the
                        // owner and mode for chown and chmod.
                        children.add(new FileEntry(file, le));
                    }
                }
            }
        }

        if (stopped) {
            return;
        }

        // 대상 경로에 폴더 생성
        result = runCommand("mkdir " + toDir, out, 0);
        // A failed mkdir stops the whole job, so nothing is copied into a folder that could not be
        // created.
        if (result == false) {
            hasError = true;
            stopped = true;
            return;
        }

        if (stopped) {
            return;
        }

        LsEntry le = null;
        // Only items built from a listing carry an LsEntry. Top-level items that aren't FileEntry
        // are copied without chown or chmod.
        if (file instanceof FileEntry) {
            FileEntry fe = (FileEntry) file;
            le = fe.getLsEntry();
        }
        if (le != null) {
            OwnerInfo oi = new OwnerInfo(le.getAttributes());

            result = runCommand("chown " + oi.buildOwner().append(" ").append(toDir).toString(), out, 0);
            if (result == false) {
                hasError = true;
                stopped = true;
                return;
            }
            result = runCommand("chmod " + oi.buildMode(oi).append(" ").append(toDir).toString(), out, 0);
            if (result == false) {
                hasError = true;
                stopped = true;
                return;
            }
        }

        if (stopped) {
            return;
        }

        // Children are counted only now, so the main bar's total grows as folders are opened.
        totalCount += children.size();
        for (File fch : children) {
            if (!stopped) { 
                File to = new File(toFile.getAbsolutePath() + File.separator + fch.getName());
                // Children that report neither file nor folder are skipped.
                if (fch.isFile()) {
                    copyFile(fch, to, depth);
                } else if (fch.isDirectory()) {
                    copyDirectory(fch, to, depth+1);
                }
            } else {
                return;
            }
        }
        tmpArray.clear();
        children.clear();
        // Republishes after the whole subtree so the main bar reflects the children just
        // processed.
        publishProgress(new Long[]{currentBytes, copiedBytes, totalCount, processedCount});
    }

    
    
    /**
     * 파일을 복사한다.
     * 
     * @param f 원본 파일 정보
     * @param tf 대상 위치 정보
     */
    private void copyFile(File f, File tf, int depth) {
        
        StringBuilder tab = new StringBuilder();
        for (int i=0; i<depth; i++) {
            tab.append("-");
        }
        entries.add(tab.toString() + f.getPath()); 

        if (stopped) {
            return;
        }
        StringBuilder out = new StringBuilder();

        processedCount++;
        currentBytes = copiedBytes = 0;
        currentName = f.getName();
        // The upper bar stays at 0% until the copy finishes, then jumps to 100% when copiedBytes
        // is set at the end. A zero length shows 0% throughout.
        currentBytes = f.length();
        publishProgress(new Long[]{currentBytes, copiedBytes, totalCount, processedCount});
        
        String toName = RootCommand.quote(tf.getName());
        String toFile = RootCommand.quote(tf.getPath());
        String fromFile = RootCommand.quote(f.getPath());
        ErrorLogger.debug(logTag, "->" + fromFile);

        LsEntry le = null;
        if (f instanceof FileEntry) {
            FileEntry fe = (FileEntry) f;
            le = fe.getLsEntry();
        }

        lastPath = f.getPath();
        // A failed result stops the job. Output carrying the read-only file system message also
        // stops it with an error.
        if (runCommand("cat " + fromFile + "  > " + toFile, out, 120000) == false) {
            stopped = true;
            hasError = true;
            return;
        } else {
            if (out.length() > 0) {
                if (out.indexOf("Read-only file system") > 0) {
                    stopped = true;
                    hasError = true;
                    return;
                }
            }
        }
        
        if (stopped) {
            return;
        }

        if (le != null) {
            OwnerInfo oi = new OwnerInfo(le.getAttributes());

            // runCommand clears `out` first, so this check sees only chown's output.
            if (runCommand("chown " + oi.buildOwner().append(" ").append(toFile).toString(), out, 0) == false) {
                stopped = true;
                hasError = true;
                return;
            }
            if (stopped) {
                return;
            }
            if (runCommand("chmod " + oi.buildMode(oi).append(" ").append(toFile).toString(), out, 0) == false) {
                hasError = true;
                stopped = true;
                return;
            }
        }
        if (stopped) {
            return;
        }

        // Marks the item complete, which shows 100% on the upper bar.
        copiedBytes = currentBytes;
        publishProgress(new Long[]{currentBytes, copiedBytes, totalCount, processedCount});
    }
    
    /**
     * 명령어를 실행
     */
    private boolean runCommandForLines(String cmdStr, ArrayList<String> tmpArray) {
        boolean result = false;
        try {
            // The list is cleared first, so on failure the caller gets an empty list.
            tmpArray.clear();
            StringBuilder out = new StringBuilder();

            // Uses a 120-second limit. Unlike runCommand, this does not toast the output, because
            // listings are parsed rather than shown.
            result = RootExecManager.getInstance().runCommand(commandIndex++, new String[] { cmdStr }, out, 120000);
            if (result && out.length() > 0) {
                // Splits on newlines only after a successful, non-empty run. String.split drops
                // trailing empty strings.
                String[] arr = out.toString().split("\n");
                for (int i=0; i<arr.length; i++) {
                    tmpArray.add(arr[i]);
                }
            }
            ErrorLogger.debug(logTag, cmdStr + "--> " + out.toString());
        } catch (Exception e) {
            ErrorLogger.logException(e);
            this.errorMessage = e.getMessage();
        }
        return result;
    }
    
    
    /**
     * 명령어를 실행
     */
    private boolean runCommand(String cmdStr, StringBuilder out, int timeout) {
        boolean result = false;
        try {
            // Clears `out` so the caller sees only this command's output.
            if (out.length() > 0) {
                out.delete(0, out.length());
            }
            result = RootExecManager.getInstance().runCommand(commandIndex, new String[] { cmdStr }, out, timeout);
            // Any output from chown, chmod, cat or mkdir is shown to the user as a toast.
            if (out.length() > 0) {
                this.showMessageOnUi(out.toString());
            }
            ErrorLogger.debug(logTag, cmdStr + "--> " + out.toString());
        } catch (Exception e) {
            ErrorLogger.logException(e);
            result = false;
            this.errorMessage = e.getMessage();
        }
        return result;
    }
    
    
    /**
     * 메시지를 팝업 보여준다.
     * 
     * @param msg 메시지
     */
    private void showToast(String msg) {
        ToastUtil.showToastWithDuration(activity, msg, Toast.LENGTH_LONG);
    }
    
    
    /**
     * UI 쓰레드에서 메시지를 팝업 보여준다.
     * 
     * @param str
     */
    private void showMessageOnUi(final String str) {
        // Runs on the background thread, so the toast is posted to the UI thread. Empty text, the
        // final "Ended" echo and chmod refusals are not shown.
        if (!activity.isFinishing()) {
            if (!TextUtils.isEmpty(str) && !"Ended".equals(str) && !str.startsWith("Unable to chmod")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the activity can finish between posting and
                        // running.
                        if (!activity.isFinishing()) {
                            ToastUtil.showToastWithDuration(activity, str, Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        }
    }
}
