/*
 * Runs a batch copy, move or delete of selected paths in a background task while a dialog shows
 * two progress bars: one for bytes of the current item and one for items done out of the total.
 * The static show method sets the operation, target directory, paths and callback before showing
 * the dialog. onCreate then starts FileOperationTask and takes a wake lock. runJob picks a routine
 * by operation type and by whether the paths are plain files or OTG documents, falling back to SAF
 * writers when plain file access fails. The UI and the worker share the volatile running flag,
 * which the loops check so they stop early, and finishJob and the buttons report the outcome
 * through the callback with extras.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.DocumentFileWriter;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;
import org.test.flashtest.util.otg.OtgFileUtils;
import org.test.flashtest.util.otg.SafFile;

/**
 * 대상폴더까지 일괄처리를 보여주는 progress dialog 
 */
public class CmdProgressDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private static final String TAG = CmdProgressDialog.class.getSimpleName();

    /**
     * Used for strings, system services, the content resolver and the SAF helpers. finishJob
     * checks whether it is an Activity that is finishing before touching the dialog.
     */
    private Context context;
    /**
     * Receives the outcome: run(null) on cancel, run(finished) from the buttons and run(true)
     * after a completed delete. The extras STARTED_LOLLIPOP_GRANT_ACT, ERROR_KITKAT_SDCARD and
     * OPEN_BUTTON are put just before those calls.
     */
    private TaskWithExtras<Boolean> callback;
    
    private int operationType;  // 1 : 복사, 2 : 이동, 3 : 삭제
    private String targetDir;
    private ArrayList<String> paths;
    
    /**
     * Compared with DeviceUtil.getMemoryClass in runJob: above 50 the copy buffer grows from 4096
     * to 64535 bytes, otherwise it stays at 4096.
     */
    private final int threshold = 50;

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    
    private Button openButton = null;
    private Button cancelButton = null;

    /**
     * Held from onCreate until onStop. It is created once and is not reference counted, so one
     * release frees it however many times acquire ran.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Set at the start of runJob and cleared by the buttons, onCancel, onCancelled and the end of
     * the job. It is volatile because the UI thread writes it while worker loops read it to stop
     * early.
     */
    private volatile boolean running = false;
    private FileOperationTask task = null;
    /**
     * Set by runJob when any step throws. finishJob then cancels the dialog and toasts
     * errorMessage instead of enabling the open button.
     */
    private boolean failed = false;
    private String errorMessage = "";
    /**
     * Holds the DocumentFileWriter of the latest KitKat fallback write or delete; each fallback
     * replaces it.
     */
    private DocumentFileWriter safFileHandler;
    private boolean finished = false;
    private boolean keepScreenOn = true;
    /**
     * Switched on in moveToDir just before the media database update, so updateProgressView shows
     * the item name and status text without percentages.
     */
    private AtomicBoolean mediaDbUpdating = new AtomicBoolean(false);
    /**
     * Counted in deleteSingle's finally block and shown by showResultMessage, which treats a
     * delete as failed when both counts stay zero.
     */
    private int deletedDirCount = 0;
    private int deletedFileCount = 0;
    /**
     * Set once a permission request screen has been launched; onCancel passes it to the callback
     * as STARTED_LOLLIPOP_GRANT_ACT.
     */
    private boolean lollipopGrantStarted = false;
    /**
     * Keeps the isDirWritable check and the permission request to at most once per dialog; later
     * failures go straight to the SAF write or delete path.
     */
    private boolean lollipopPermissionRequested;
    /**
     * Set when a KitKat SAF fallback fails on a path the helper has access to. finishJob then
     * shows a notice and cancels, and onCancel reports it as ERROR_KITKAT_SDCARD.
     */
    private boolean kitkatSdcardError = false;

    /**
     * Time of the last throttled publish in reportProgress; starting at zero lets the first
     * throttled report through.
     */
    private long lastProgressTime = 0;

    /**
     * Registers itself as cancel listener so a cancel reaches onCancel; show also sets the
     * operation fields, which onCreate reads.
     */
    public CmdProgressDialog(Context context) {
        super(context);
        setOnCancelListener(this);
        this.context = context;
    }

    /**
     * Sets up the window and views, then starts the worker task, so the fields set by show must
     * already hold the operation type, target directory and paths.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The left-icon feature must be requested before super.onCreate and setContentView; the
        // window does not accept feature requests after content is set.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_progressbar_dialog);

        // Icon variant 0 is used for dark themes and 2 for light themes, both taken from
        // DialogHelper.getInfoIcon.
        int iconId = DialogHelper.getInfoIcon(0);
        if(ThemeUtils.isLightTheme(getContext())) {
            iconId = DialogHelper.getInfoIcon(2);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId);

        resizeToScreen();

        infoText1 = (TextView)findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar)findViewById(R.id.progress1);

        infoText2 = (TextView)findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar)findViewById(R.id.progress2);

        openButton = (Button)findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        openButton.setEnabled(false);
        // A delete has nothing to open, so the open button is hidden for operation 3. For copy and
        // move it stays disabled until finishJob sees success.
        if(3 == this.operationType) {
            openButton.setVisibility(View.GONE);
        }

        cancelButton = (Button)findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);

        progressBar1.setMax(100);
        progressBar2.setMax(100);

        // Progress updates write to the views bound above, so the task starts only after they are
        // found.
        task = new FileOperationTask(context);
        task.startTask(new Void[]{null});

        acquireWakeLock();
    }

    /**
     * Stops a running task, then reports null to the callback along with the permission-launch and
     * KitKat error flags. The cancel calls in finishJob also arrive here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if(running) {
            running = false;
            task.cancel(true);
        }
        
        callback.putExtra("STARTED_LOLLIPOP_GRANT_ACT", lollipopGrantStarted);
        callback.putExtra("ERROR_KITKAT_SDCARD", kitkatSdcardError);
        callback.run(null);
    }

    /**
     * Open reports OPEN_BUTTON true and whether the job finished. Cancel stops a running task
     * first and reports OPEN_BUTTON false. Both close with dismiss, so onCancel does not also
     * fire.
     */
    @Override
    public void onClick(View v) {
        if(openButton == v) {
            callback.putExtra("OPEN_BUTTON", true);
            callback.run(finished);
            dismiss();
        }
        if(cancelButton == v) {
            if(running) {
                running = false;
                task.cancel(true);
            }

            callback.putExtra("OPEN_BUTTON", false);
            callback.run(finished);
            dismiss();
        }
    }

    /**
     * Releases the wake lock whenever the dialog stops, whether or not the task is still running.
     */
    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock();
    }

    /**
     * Runs one batch in the background. runJob calls a copy, move or delete routine, which updates
     * the counters below and pushes them through publishProgress or the throttled reportProgress;
     * finishJob then settles the dialog and callback. Every progress call passes four longs:
     * current item bytes total, bytes done, items total and items done.
     */
    private class FileOperationTask extends CommonTask {
        private Context context = null;
        
        //progress 정보
        private long totalItems;
        /**
         * Item counters for the second bar. totalItems starts at the number of selected paths and
         * grows as directories are listed, so the ratio can drop while a folder is expanded.
         */
        private long doneItems;
        /**
         * Byte counters for the first bar. Deletes and moves by rename set both to 1 so the bar
         * reads full.
         */
        private long currentTotalBytes;
        private long currentDoneBytes;
        private String statusTitle;
        /**
         * lastStatusTitle and statusText cache the last title seen and its shortened form, so the
         * text is rebuilt only when statusTitle refers to a new string.
         */
        private String lastStatusTitle;
        private String statusText;
        private String currentItemName;
        /**
         * The same cache for the current item name and its shortened display text.
         */
        private String lastItemName;
        private String currentItemText;
        
        /**
         * Read buffer shared by every copyFile call in a run; runJob allocates it for copy and
         * move only and drops it in its finally block.
         */
        private int bufferSize = 4096;
        private byte[] buffer = null;
        
        /**
         * After one write falls back to SdCardPermissionHelper streams, later files and folders go
         * straight through that helper; the flag is cleared again when the helper fails.
         */
        private boolean useLollipopStream = false;
        private boolean skippedFile = false; // theme 0 kept an existing file in the current entry
        
        public FileOperationTask(Context context) {
            this.context = context;
        }

        /**
         * Runs the whole batch. Any exception or OutOfMemoryError from a routine stops the batch,
         * sets failed and keeps the message for finishJob; the returned value is always 0.
         */
        protected Long runJob(Void... params) {
            running = true;
            finished = false;
            try {
                // The lowest thread priority leaves the UI more CPU during long copies; a failure
                // to set it is only logged.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            } catch(Exception e){
                ErrorLogger.log(e);
            }

            // Clearing the shared document cache means nothing cached by an earlier run is reused
            // in this one.
            LollipopFileUtils.documentCache.clear();

            try {
                if(1 == operationType) {
                    // The buffer size depends on the memory class: a class of 64 exceeds threshold
                    // 50 and gets 64535 bytes, while 48 keeps 4096.
                    int maxMemory = DeviceUtil.getMemoryClass(context);
                    if(maxMemory > threshold) {
                        bufferSize = 64535;
                    }
                    buffer = new byte[bufferSize];

                    // The OTG route is taken when the target or the first selected path is an OTG
                    // path; only the first path is checked, so the rest follow its route.
                    if(OtgFileUtils.isOtgPath(targetDir) || (paths.size() > 0 && OtgFileUtils.isOtgPath(paths.get(0)))) {
                        copyToDirOtg(AppSettings.getInstance().uiTheme);
                    } else {
                        copyToDir(AppSettings.getInstance().uiTheme);
                    }
                } else if(2 == operationType) {
                    // Before a move on Lollipop and later, checks once that the parent of the
                    // first path is writable when the helper reports access to it. If it is not
                    // writable, the permission request is launched and the move aborts with a
                    // permission message.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if(paths.size() > 0) {
                            File tmpFile = new File(paths.get(0));
                            if(SdCardPermissionHelper.hasAccessToPath(context, tmpFile.getParentFile().getAbsolutePath()) && !lollipopPermissionRequested) {
                                lollipopPermissionRequested = true;
                                if(!LollipopFileUtils.isDirWritable(context, tmpFile.getParentFile())) {
                                    //실제 디렉토리를 확인하기 위해 퍼미션을 다시 요청한다.
                                    SdCardPermissionHelper.launchPermissionRequest(context, tmpFile);
                                    lollipopGrantStarted = true;
                                    throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                                }
                            }
                        }
                    }

                    int maxMemory = DeviceUtil.getMemoryClass(context);
                    if(maxMemory > threshold) {
                        bufferSize = 64535;
                    }
                    buffer = new byte[bufferSize];

                    // OTG moves go through copyToDirOtg, which deletes each source once it is
                    // copied.
                    if(OtgFileUtils.isOtgPath(targetDir) || (paths.size() > 0 && OtgFileUtils.isOtgPath(paths.get(0)))) {
                        copyToDirAlt(AppSettings.getInstance().uiTheme);
                    } else {
                        moveToDir(AppSettings.getInstance().uiTheme);
                    }
                } else if(3 == operationType) {
                    // A delete goes to the OTG routine based on the first path only.
                    if(paths.size() > 0 && OtgFileUtils.isOtgPath(paths.get(0))) {
                        deleteItemsOtg();
                    } else {
                        deleteItems();
                    }
                }
                
                failed = false;
            } catch(Exception e) {
                failed = true;
                errorMessage = e.getMessage();
                ErrorLogger.log(e);
            } catch(OutOfMemoryError ex) {
                failed = true;
                errorMessage = ex.getMessage();
                ErrorLogger.log(ex);
                //메모리 부족시 메모리 정리
                DeviceUtil.requestGc();
            } finally {
                // Runs on every outcome: the buffer is dropped and running cleared, so finishJob
                // and the buttons see the job as over.
                buffer = null;
                running = false;
            }

            return 0L;
        }

        /**
         * 선택된 항목을 대상폴더로 복사한다.
         * @throws IOException
         */
        private void copyToDir(int theme) throws IOException {
            // Starts only if the target exists as a readable directory. Each existing entry goes
            // through copyEntry, and a missing one just counts as done. Example: a file and a
            // folder holding three files give totalItems 2, then 5 once the folder is listed, and
            // doneItems ends at 5.
            File targetDirFile = new File(targetDir);
            boolean couldMove = targetDirFile.exists() && targetDirFile.isDirectory() && targetDirFile.canRead();
            if(couldMove == false) {
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }

            //progress 상태설정 및 children module count (all, done)
            currentTotalBytes = 0;
            currentDoneBytes = 0;
            statusTitle = CmdProgressDialog.this.context.getString(R.string.copy_to_prefix)+" "+targetDir;
            totalItems = paths.size();
            doneItems = 0;
            // This publish is not throttled, so the title and zero counts appear before the first
            // item.
            publishProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);

            if(targetDirFile != null && targetDirFile.exists() && targetDirFile.isDirectory()) {
                for(int i=0; i<paths.size() && running==true; i++) {
                    File entry = new File(paths.get(i));
                    if(entry.exists())
                        copyEntry(entry, targetDirFile, theme);
                    else
                        ++doneItems;
                }
            }
            // Final publish, not throttled, so the last counts show even if reportProgress dropped
            // them.
            publishProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);
        }

        /**
         * 선택된 항목을 OTG 디렉토리로 복사한다.
         */
        private void copyToDirOtg(int theme) throws IOException {
            boolean couldMove = false;

            File targetDirFile = new File(targetDir);
            // requestSafIfNeeded returning true means a request was made. The copy can still go
            // ahead if the target turns out to be a readable directory below.
            boolean requested = OtgFileUtils.requestSafIfNeeded(context, targetDir);
            couldMove = !requested;

            // An OTG target that java.io cannot read is replaced by a SafFile built from its
            // DocumentFile, so the checks below and all writes use that SafFile.
            if(!targetDirFile.canRead()) {
                DocumentFile targetDirDoc = OtgFileUtils.getDocumentFile(context, targetDirFile);
                if(targetDirDoc != null) {
                    targetDirFile = new SafFile(context, targetDirDoc.getUri(), targetDirDoc.isDirectory(), targetDirDoc.getName());
                }
            }
            couldMove = (targetDirFile.exists() && targetDirFile.isDirectory() && targetDirFile.canRead()) || couldMove;
            if(couldMove == false) {
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }

            //progress 상태설정 및 children module count (all, done)
            currentTotalBytes = 0;
            currentDoneBytes = 0;
            statusTitle = CmdProgressDialog.this.context.getString(R.string.copy_to_prefix)+" "+targetDir;
            totalItems = paths.size();
            doneItems = 0;
            publishProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);
            
            if(targetDirFile != null && targetDirFile.exists() && targetDirFile.isDirectory()) {
                for(int i=0; i<paths.size() && running==true; i++) {
                    File entry = new File(paths.get(i));
                    // Each unreadable source is resolved to a SafFile the same way; if no document
                    // is found, the whole batch stops with the copy error.
                    if(!entry.canRead()) {
                        DocumentFile targetDirDoc = OtgFileUtils.findDocumentFile(context, entry, false, false, OtgFileUtils.DocOperation.GET);
                        if(targetDirDoc != null) {
                            entry = new SafFile(CmdProgressDialog.this.context, targetDirDoc.getUri(), targetDirDoc.isDirectory(), targetDirDoc.getName());
                        } else {
                            throw new IOException(context.getString(R.string.msg_failed_to_copy));
                        }
                    }
                    if(entry.exists()) {
                        skippedFile = false;
                        String ret = copyEntry(entry, targetDirFile, theme);
                        // A move deletes the source once it is copied whole. A cancel or a file
                        // kept by theme 0 leaves the source in place.
                        if(2 == operationType && ret.length() > 0 && !skippedFile && running)
                            deleteNode(entry);
                    } else
                        ++doneItems;
                }
            }
            publishProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);
        }

        /**
         * 선택된 항목을 대상폴더로 이동한다.
         * @param theme
         * @throws IOException
         */
        private void moveToDir(int theme) throws IOException {
            File targetDirFile = new File(targetDir);

            // Needs a readable target directory, at least one path and a readable parent of the
            // first path. Each entry is first renamed in place; when that fails it is copied,
            // compared with the copy and deleted. The old and new paths collect in pairList for
            // the media update.
            boolean couldMove = targetDirFile.exists() && targetDirFile.isDirectory() && targetDirFile.canRead() && paths.size() > 0;
            if(couldMove) {
                File pathFile = new File(paths.get(0));
                File tFile = pathFile.getParentFile();
                couldMove = tFile != null && tFile.canRead();
            }

            if(couldMove == false) {
                throw new IOException(context.getString(R.string.msg_failed_to_move));
            }

            //progress 상태설정 및 children module count (all, done)
            currentTotalBytes = 0;
            currentDoneBytes = 0;
            statusTitle = CmdProgressDialog.this.context.getString(R.string.move_to_prefix) + " " + targetDir;
            totalItems = paths.size();
            doneItems = 0;
            publishProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);

            // Source and new location of each moved file or folder; updateMediaStore rewrites
            // matching media rows from these.
            ArrayList<FilePair> pairList = new ArrayList<>();

            for(int i=0; i<paths.size() && running==true; i++) {
                File entry = new File(paths.get(i));
                File entryTargetFile = new File(targetDirFile, entry.getName());

                // Counted before the rename so a renamed or skipped item is done. When the rename
                // fails the count is taken back, because copyEntry counts the item itself.
                // Example: with 3 paths, a failing second rename goes to 2, back to 1, then
                // copyFile brings it to 2.
                ++doneItems;
                currentDoneBytes = currentTotalBytes = 1;
                currentItemName = entry.getName();
                reportProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);

                // A path that vanished since selection is counted and skipped.
                if(!entry.exists())
                    continue;

                // Name clashes are resolved here for files only. A folder whose name exists in the
                // target skips the rename and goes to copyEntry, which merges into it unless theme
                // is 2.
                if(!entry.isDirectory()) {
                    //대상에 같은 이름의 파일이 있는 경우 처리
                    if(entryTargetFile.exists() && !entryTargetFile.isDirectory()) {
                        // Theme 0 keeps the existing file and leaves the source untouched.
                        if(theme==0) {  //skip
                            currentDoneBytes = currentTotalBytes;
                            reportProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);
                            continue;
                        } else if(2==theme) {  //rename: 새 이름을 만들어냄.
                            // Theme 2 gets a new name from FileUtils2.generateUniqueNameWithExt in
                            // the same folder, so the rename below targets that name.
                            entryTargetFile = new File(targetDirFile, FileUtils2.generateUniqueNameWithExt(entryTargetFile.getName(), entryTargetFile.getParentFile()));
                        } else if(1==theme) {   //overwrite : 기존파일 지움
                            // Theme 1 removes the old file only when both parent folders are
                            // writable. If the old file stays, the rename is skipped and copyFile
                            // overwrites it instead.
                            if(entry.getParentFile().canWrite() && entryTargetFile.getParentFile().canWrite()) {
                                entryTargetFile.delete();
                            }
                        }
                    }
                }

                boolean moved = false;
                // renameTo is tried only when the target name is free. A rename across storage
                // volumes may fail, and then the copy below takes over.
                if(!entryTargetFile.exists()) {
                    moved = entry.renameTo(entryTargetFile);
                }
                if(!moved) {
                    --doneItems;
                    String ret = copyEntry(entry, targetDirFile, theme);
                    if(running) {
                        boolean fileCopied = false;
                        if(entry.isFile()) {
                            File copiedFile = new File(ret);
                            // A copied file counts as copied only if both files exist, their
                            // lengths match and the paths differ; only then is the pair recorded
                            // and the source deleted.
                            if (entry.exists() == true && copiedFile.exists() == true && entry.length() == copiedFile.length() && !FileUtils2.isSamePath(entry, copiedFile)) {
                                fileCopied = true;
                                pairList.add(new FilePair(entry, copiedFile));
                            }
                        } else if(entry.isDirectory()) {
                            File copiedFile = new File(ret);
                            long entryFilesSize = 0;
                            int entryFileCount = 0;
                            long copyFilesSize = 0;
                            int copyFileCount = 0;

                            // For folders, two breadth-first walks total the file sizes and file
                            // counts of the source and of the copy. The source is deleted only
                            // when both totals match, for example 4 files and 10240 bytes on each
                            // side.
                            Queue<File> queue = new LinkedList<>();
                            queue.add(entry);
                            while(!queue.isEmpty() && running) {
                                File tmp = queue.poll();
                                if(tmp != null) {
                                    File[] files = tmp.listFiles();
                                    if(files != null && files.length > 0) {
                                        for(File f : files) {
                                            if(!running) break;
                                            if(f.isDirectory()) {
                                                queue.add(f);
                                            } else if(f.isFile()) {
                                                entryFilesSize = entryFilesSize + f.length();
                                                ++entryFileCount;
                                            }
                                        }
                                    }
                                }
                            }

                            // The same queue is reused for the walk of the copy.
                            queue.clear();
                            queue.add(copiedFile);
                            while(!queue.isEmpty() && running) {
                                File tmp = queue.poll();
                                if(tmp != null) {
                                    File[] files = tmp.listFiles();
                                    if(files != null && files.length > 0) {
                                        for(File f : files) {
                                            if(!running) break;
                                            if(f.isDirectory()) {
                                                queue.add(f);
                                            } else if(f.isFile()) {
                                                copyFilesSize = copyFilesSize + f.length();
                                                ++copyFileCount;
                                            }
                                        }
                                    }
                                }
                            }

                            if(running && entry.exists() == true && copiedFile.exists() == true && entryFilesSize == copyFilesSize && entryFileCount == copyFileCount && !FileUtils2.isSamePath(entry, copiedFile)) {
                                fileCopied = true;
                                pairList.add(new FilePair(entry, copiedFile));
                            }
                        }
                        if(running && fileCopied) {
                            deleteNode(entry);
                        }
                    }
                } else {
                    // A successful rename records the pair with no copy or delete.
                    pairList.add(new FilePair(entry, entryTargetFile));
                }

                currentDoneBytes = currentTotalBytes;
                reportProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);
            }

            // The media database step runs only when not cancelled, when AppSettings.tipsEnabled
            // is set and when some pair was recorded. Its failure fails the whole move, though the
            // files have already moved.
            if(running) {
                //mediastore db 의 경로 업데이트 처리
                if(AppSettings.getInstance().tipsEnabled) {
                    if(pairList.size() > 0) {
                        try {
                            currentItemName = "";
                            statusTitle = "Updating Media DB...";
                            // Switches updateProgressView to the plain text form for the rest of
                            // the job.
                            mediaDbUpdating.set(true);
                            publishProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);
                            updateMediaStore(pairList);
                        } catch(Exception e) {
                            ErrorLogger.log(e);
                            throw new IOException("Failed to update the media database");
                        } finally {
                            pairList.clear();
                        }
                    }
                }
                if(running) {
                    currentItemName = "";
                    statusTitle = CmdProgressDialog.this.context.getString(R.string.completed);
                    publishProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);
                }
            }
            // Final publish, not throttled, whether or not the job was cancelled.
            publishProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);
        }

        /**
         * Used for OTG moves; all the work happens in copyToDirOtg.
         */
        private void copyToDirAlt(int theme) throws IOException {
            copyToDirOtg(theme);
        }

        /**
         * Requires a readable parent of the first path, then deletes each entry through
         * deleteRecursive; entries that no longer exist count as done.
         */
        private void deleteItems() throws IOException {
            boolean couldMove = false;
            if(paths.size() > 0) {
                File tmp = new File(paths.get(0));
                File tFile = tmp.getParentFile();
                couldMove = tFile!=null && tFile.canRead();
            }
            if(couldMove == false) {
                throw new IOException(context.getString(R.string.msg_failed_to_delete));
            }

            //progress 상태설정 및 children module count (all, done)
            currentTotalBytes = 0;
            currentDoneBytes = 0;
            statusTitle = CmdProgressDialog.this.context.getString(R.string.delete_job);
            totalItems = paths.size();
            doneItems = 0;
            publishProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);

            for(int i = 0; i < paths.size() && running==true; i++) {
                File entry = new File(paths.get(i));
                if(entry.exists())
                    deleteRecursive(entry);
                else
                    ++doneItems;
            }
            publishProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);
        }

        private void deleteItemsOtg() throws IOException {
            //Otg에 있는 파일을 읽기 위해서는 읽기 권한을 얻어야 할때가 있다.
            boolean couldMove = false;
            // A SAF request made by requestSafIfNeeded aborts the delete at once with the delete
            // error.
            boolean requested = OtgFileUtils.requestSafIfNeeded(context, paths.get(0));
            couldMove = !requested;

            if(couldMove == false) {
                throw new IOException(context.getString(R.string.msg_failed_to_delete));
            }

            //progress 상태설정 및 children module count (all, done)
            currentTotalBytes = 0;
            currentDoneBytes = 0;
            statusTitle = CmdProgressDialog.this.context.getString(R.string.delete_job);
            totalItems = paths.size();
            doneItems = 0;
            publishProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);

            for(int i = 0; i < paths.size() && running==true; i++) {
                File entry = new File(paths.get(i));

                // Each path is resolved to a SafFile before deletion. If one cannot be found, the
                // routine returns at once, leaving that path and any later ones in place and
                // skipping the final publish.
                DocumentFile targetDirDoc = OtgFileUtils.findDocumentFile(context, entry, false, false, OtgFileUtils.DocOperation.GET);
                if(targetDirDoc != null) {
                    entry = new SafFile(CmdProgressDialog.this.context, targetDirDoc.getUri(), targetDirDoc.isDirectory(), targetDirDoc.getName());
                } else {
                    return;
                }

                if(entry.exists())
                    deleteRecursive(entry);
                else
                    ++doneItems;
            }
            publishProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);
        }

        /**
         * Rewrites the _data path of image rows in MediaStore for moved items. It first gathers
         * the paths already indexed under the destination, then walks the rows under the source
         * folder. Each row is mapped to its new location through pairList, and an update is queued
         * unless the new path already has a row. All updates go out in one applyBatch; errors are
         * logged and not thrown.
         */
        private void updateMediaStore(ArrayList<FilePair> pairList) {
            if(pairList.size() == 0) return;

            // The source folder comes from the first pair only, and rows are searched under that
            // folder.
            File targetDir = pairList.get(0).sourceFile.getParentFile();
            if(targetDir == null || !targetDir.exists() || !targetDir.isDirectory()) {
                return;
            }
            String parentDirPath = targetDir.getAbsolutePath();

            // Sorted destination paths from the first query, used to skip updates whose new path
            // already has a row.
            SortedSet<String> sortedSet = new TreeSet<>();
            try {
                ContentResolver cr = CmdProgressDialog.this.context.getContentResolver();
                String[] columns = { "bucket_display_name", "_id", "_data", "datetaken"};
                // sqlEscapeString quotes the prefix, so a path with an apostrophe stays literal,
                // and the trailing % makes the LIKE a prefix match.
                String selection = "_data like " + DatabaseUtils.sqlEscapeString(CmdProgressDialog.this.targetDir+"%");
                String sort = "_data ASC";

                Cursor cur = null;
                try {
                    cur = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, sort);
                    if(cur != null) {
                        int idColIdx = cur.getColumnIndex("_id");
                        int dataColIdx = cur.getColumnIndex("_data");
                        while(cur.moveToNext() && running==true) {
                            String data = cur.getString(dataColIdx);
                            int id = cur.getInt(idColIdx);

                            if(!TextUtils.isEmpty(data)) {
                                sortedSet.add(data);
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    if(cur != null) {
                        try {
                            cur.close();
                        } catch(Exception e){
                            ErrorLogger.log(e);
                        }
                    }
                }
            } catch(Exception ex) {
                ErrorLogger.log(ex);
            }

            ContentResolver cr = CmdProgressDialog.this.context.getContentResolver();
            String[] columns = { "bucket_display_name", "_id", "_data", "datetaken"};
            String selection = "_data like " + DatabaseUtils.sqlEscapeString(parentDirPath+"%");
            String sort = "_data ASC";

            Cursor cur = null;
            try {
                cur = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, sort);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            if(cur != null) {
                int bucketColIdx = cur.getColumnIndex("bucket_display_name");
                int idColIdx = cur.getColumnIndex("_id");
                int dataColIdx = cur.getColumnIndex("_data");
                int dateColIdx = cur.getColumnIndex("datetaken");

                try {
                    ArrayList<ContentProviderOperation> operList = new ArrayList<>();
                    while(cur.moveToNext() && running==true) {
                        String bucket = cur.getString(bucketColIdx);
                        String data = cur.getString(dataColIdx);
                        int id = cur.getInt(idColIdx);
                        String date = cur.getString(dateColIdx);

                        // Rows without a bucket name are left as they are.
                        if(bucket==null || bucket.length()==0) {
                            continue;
                        }

                        //이동된 파일 경로와 일치하는 항목 처리
                        boolean pathProcessed = false;
                        for(int i=0; i<pairList.size() && running; i++) {
                            FilePair pair = pairList.get(i);
                            // copied marks a file pair as used, so each moved file updates at most
                            // one row. Folder pairs are not marked and can match many rows.
                            if(pair.copied) continue;

                            if(pair.sourceFile.getAbsolutePath().equals(data)) {
                                pathProcessed = true;

                                if(pair.targetFile.isFile() && pair.targetFile.exists()) {
                                    // A row is updated only when its target now exists as a file
                                    // and has no row of its own yet.
                                    if(!sortedSet.contains(pair.targetFile.getAbsolutePath())) {
                                        queueMediaPathUpdate(operList, String.valueOf(id), pair.targetFile.getAbsolutePath());
                                    }

                                    currentItemName = pair.targetFile.getAbsolutePath();
                                    reportProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);
                                }
                                pair.copied = true;
                                break;
                            }
                        }

                        //이동된 디렉토리 하위에 있는 항목 처리
                        if(!pathProcessed) {
                            for(int i=0; i<pairList.size() && running; i++) {
                                FilePair pair = pairList.get(i);
                                if(pair.copied) continue;

                                if(pair.targetFile.isDirectory()) {
                                    if(!data.startsWith(pair.sourceFile.getAbsolutePath())) {
                                        continue;
                                    }

                                    // The row keeps its path below the source folder. Example:
                                    // with source /a/pics and target /b/pics, row /a/pics/x.jpg
                                    // becomes /b/pics/x.jpg.
                                    String dataFilePath = pair.targetFile.getAbsolutePath()+data.substring(pair.sourceFile.getAbsolutePath().length());
                                    File dataFile = new File(dataFilePath);

                                    if(dataFile.isFile() && dataFile.exists()) {
                                        if(!sortedSet.contains(dataFile.getAbsolutePath())) {
                                            queueMediaPathUpdate(operList, String.valueOf(id), dataFile.getAbsolutePath());
                                        }

                                        currentItemName = dataFile.getAbsolutePath();
                                        reportProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // Skipped after a cancel, so a cancel during the scan writes nothing.
                    if(operList.size() > 0 && running) {
                        ContentProviderResult[] results = CmdProgressDialog.this.context.getContentResolver().applyBatch(MediaStore.AUTHORITY, operList);
                        int successCount = 0;
                        if(results != null) {
                            successCount = results.length;
                        }
                    }
                } catch(Exception e) {
                    ErrorLogger.log(e);
                } catch(OutOfMemoryError e2) {
                    //OutOfMemory 발생시 죽지 않게 예외처리
                    ErrorLogger.log(e2);
                }

                try {
                    cur.close();
                } catch(Exception ex) {
                    ErrorLogger.log(ex);
                }
            }

            sortedSet.clear();
        }

        /**
         * Appends an update for the image row with this _id that sets _data to the new path; if
         * building it fails, the failure is logged and the row is left out.
         */
        private void queueMediaPathUpdate(ArrayList operList, String id, String path) {
            try {
                Uri srcUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String where = MediaStore.Images.Media._ID + "=" + id;
                operList.add(ContentProviderOperation.newUpdate(srcUri)
                        .withSelection(where, null)
                        .withValue("_data", path).build());
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        /**
         * Toasts the delete totals in one of three messages: failed, cancelled or complete.
         * Deleting nothing counts as failed, and since failed stays set, finishJob then closes the
         * dialog through its failure branch.
         */
        private void showResultMessage() {
            try {
                if(deletedDirCount==0 && deletedFileCount==0) {
                    failed = true;
                }

                String msg = "";
                if(failed) {
                    msg = String.format(context.getString(R.string.deleted_n_directories_and_n_files_and_failed), deletedDirCount, deletedFileCount);
                } else {
                    if(isCancelled()) {
                        msg = String.format(context.getString(R.string.deleted_n_directories_and_files_and_canceled), deletedDirCount, deletedFileCount);
                    } else {
                        msg = String.format(context.getString(R.string.deleted_n_directories_and_n_files), deletedDirCount, deletedFileCount);
                    }
                }
                if(msg.length()>0) {
                    ToastUtil.showToastWithDuration(context, msg, Toast.LENGTH_SHORT);
                }
            } catch(Exception e) {
                ErrorLogger.log(e);
            }
        }

        /**
         * Drops updates that arrive within a second of the last published one. Example: reports at
         * 0, 400 and 1200 ms publish only the first and the last, so tight loops cannot flood the
         * UI.
         */
        private void reportProgress(Long... values) {
            long now = System.currentTimeMillis();
            if(now - CmdProgressDialog.this.lastProgressTime > 1000) {
                publishProgress(values);
                CmdProgressDialog.this.lastProgressTime = System.currentTimeMillis();
            }
        }

        /**
         * Builds the two text lines from the fields and the four values. A name or title over 50
         * characters keeps only its last 50, after a leading "...", so a 70-character name shows
         * as "..." plus its final 50 characters.
         */
        protected void updateProgressView(Long... progress) {
            super.onProgressUpdate(progress);

            String itemName = currentItemName;
            // This compares references, so the shortened text is rebuilt only when the field holds
            // a different String object; otherwise the cached text is reused.
            if(lastItemName != currentItemName) {
                lastItemName = currentItemName;
                if(lastItemName!=null && lastItemName.length()>50) itemName = "..."+lastItemName.substring(lastItemName.length()-50);
                else itemName = lastItemName;
                currentItemText = itemName;
            } else {
                itemName = currentItemText;
            }

            String statusTitle2 = statusTitle;
            if(lastStatusTitle != statusTitle) {
                lastStatusTitle = statusTitle;
                if(lastStatusTitle!=null && lastStatusTitle.length()>50) statusTitle2 = "..."+lastStatusTitle.substring(lastStatusTitle.length()-50);
                else statusTitle2 = lastStatusTitle;
                statusText = statusTitle2;
            } else {
                statusTitle2 = statusText;
            }

            // During a move's media update the bars still follow the ratios, but the labels show
            // the bare item name and status.
            if(2 == operationType && mediaDbUpdating.get()) {
                if(progress[0] > 0) {
                    // Bar 1 is bytes done over bytes total; for example, 2048 of 8192 gives 25.
                    double progressPercent = progress[1].longValue() / (double)progress[0].longValue() * 100;
                    progressBar1.setProgress((int)progressPercent);
                }
                if(progress[2] > 0) {
                    double progressPercent = progress[3].longValue() / (double)progress[2].longValue() * 100;
                    progressBar2.setProgress((int)progressPercent);
                }

                infoText1.setText(itemName);
                infoText2.setText(statusTitle2);
            } else {
                String cStr1 = "";
                String cStr2 = "";

                if(progress[0] > 0) {
                    double progressPercent = progress[1].longValue() / (double)progress[0].longValue() * 100;
                    progressBar1.setProgress((int)progressPercent);
                    if(3 == operationType) {
                        cStr1 = String.format("%s", itemName);
                    } else {
                        cStr1 = String.format("%s (%d)%%", itemName, (int)progressPercent);
                    }
                } else {
                    // A zero-byte file in a copy reports 0 of 0 and is shown as 100 percent
                    // instead of a blank line.
                    if(1 == operationType && progress[0]==0 && progress[1]==0) {
                        double progressPercent = 100;
                        progressBar1.setProgress((int)progressPercent);
                        cStr1 = String.format("%s (%d)%%", itemName, (int)progressPercent);
                    }
                }
                infoText1.setText(cStr1);

                if(progress[2] > 0) {
                    double progressPercent = progress[3].longValue() / (double)progress[2].longValue() * 100;
                    progressBar2.setProgress((int)progressPercent);

                    cStr2 = String.format("%s (%d/%d)", statusTitle2, progress[3], progress[2]);
                }
                infoText2.setText(cStr2);
            }
        }

        /**
         * Runs after the worker, in this order: the delete summary, then the KitKat notice, which
         * cancels and returns, then either the failure or cancel handling or the success path.
         */
        protected void finishJob(Long result) {
            super.onPostExecute(result);
            running = false;
            // The cancel button reads Close once nothing is running.
            cancelButton.setText(context.getString(R.string.close_btn));

            if(3 == operationType) {
                showResultMessage();
            }

            // The KitKat SD card notice replaces the rest: cancelling sends the callback null with
            // ERROR_KITKAT_SDCARD set, and no error toast follows.
            if(kitkatSdcardError) {
                try {
                    DialogHelper.showMessageDialog(CmdProgressDialog.this.context, CmdProgressDialog.this.context.getString(R.string.notice_caption), CmdProgressDialog.this.context.getString(R.string.error_file_write_on_externalsdcard_kitkat));
                    CmdProgressDialog.this.cancel();
                    return;
                } catch(Exception e) {
                    ErrorLogger.log(e);
                }
            }

            if(failed || isCancelled()) {
                // The dialog is touched only when the context is not an Activity that is
                // finishing; a null context also passes this test.
                if(CmdProgressDialog.this.context==null || !(CmdProgressDialog.this.context instanceof Activity) || !((Activity)CmdProgressDialog.this.context).isFinishing()) {
                    try {
                        CmdProgressDialog.this.cancel();
                    } catch(Exception e) {
                        ErrorLogger.log(e);
                    }

                    // The error toast uses the dialog's own context and appears only for a failure
                    // that has a message, not for a plain cancel.
                    if(failed && StringUtils.isNotEmpty(errorMessage)) {
                        ToastUtil.showToastWithDuration(CmdProgressDialog.this.getContext(), errorMessage, Toast.LENGTH_SHORT);
                    }
                }
            } else {
                // On success, finished becomes true for the buttons to report. Copy and move wait
                // for the user, while a delete reports true at once and closes.
                finished = true;
                openButton.setEnabled(true);

                if(3 == operationType) {
                    if(CmdProgressDialog.this.context==null || !(CmdProgressDialog.this.context instanceof Activity) || !((Activity)CmdProgressDialog.this.context).isFinishing()) {
                        callback.run(true);
                        try {
                            CmdProgressDialog.this.dismiss();
                        } catch(Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }
            }
        }

        /**
         * Connects CommonTask's Object-typed hooks to the typed runJob, finishJob and
         * updateProgressView.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return this.runJob((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.finishJob((Long)result);
        }

        /**
         * Clears running so loops still running stop at their next check.
         */
        @Override
        protected void onCancelled() {
            running = false;
            super.onCancelled();
        }

        /**
         * The progress values are copied into a Long array; every publish in this class passes
         * four Long values.
         */
        @Override
        protected void onProgressUpdate(final Object[] progress) {
            updateProgressView(java.util.Arrays.copyOf(progress, progress.length, Long[].class));
        }

        /**
         * 파일이나 디렉토리를 target 디렉토리하에 복사한다.
         * @param sourceFile
         * @param target
         * @return 복사된 파일의 전체경로
         * @throws IOException
         */
        public String copyEntry(File sourceFile, File target, int theme) throws IOException {
            // Copies one file or folder into target and returns the path of the copy. It returns
            // an empty string when not running, when theme 0 skipped the file, or when a cancel
            // stopped the copy. For a folder it returns the destination folder path even if some
            // files inside were skipped.
            String fileFullPath = "";

            if(running==false) return fileFullPath;

            // A file copied into a directory keeps its name; any other target is used as the
            // destination path itself.
            if(sourceFile.isFile()) {
                if(target.isDirectory()) {
                    String entryTargetPath = target.getPath() + File.separator + sourceFile.getName();
                    File entryTarget = new File(entryTargetPath);
                    fileFullPath = copyFile(sourceFile, entryTarget, theme, true);
                } else {
                    fileFullPath = copyFile(sourceFile, target, theme, true);
                }
            } else if(sourceFile.isDirectory()) {
                String sourceName = sourceFile.getName();
                // Theme 2 gives the folder a free name. Other themes copy into a folder of the
                // same name, merging with any that exists, and leave file clashes to copyFile.
                if(2 == theme) {
                    sourceName = FileUtils2.generateUniqueName(sourceName, target);
                }

                File targetEntryFile = new File(target, sourceName);
                copyDirectory(sourceFile, targetEntryFile, null, theme, false, true);
                fileFullPath = targetEntryFile.getAbsolutePath();
            }
            return fileFullPath;
        }

        /**
         * 파일을 특정 디렉토리하에 복사한다.
         * @param srcfile 복사할 원본파일
         * @param targetFile 복사될 파일
         * @param theme	0 : 대상파일 존재시 복사안함, 1 : 대상파일 덮어씀, 2 : 대상파일이 존재하면 이름을 변경하여 복사
         * @param preserveFileDate 원본파일의 날짜 유지
         * @throws IOException
         */
        private String copyFile(File srcfile, File targetFile, int theme, boolean preserveFileDate) throws IOException {
            // Copies one file and returns its final path, or an empty string when skipped or
            // cancelled. Before opening anything, it counts the file as one item and resets the
            // byte bar to the file's size.
            ++doneItems;
            currentDoneBytes = 0;
            currentTotalBytes = srcfile.length();
            currentItemName = srcfile.getName();
            reportProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);

            InputStream inputStream = null;
            try {
                // A plain stream is tried first. Only a SafFile source falls back to an OTG input
                // stream; any other source that cannot be opened fails the copy.
                inputStream = new FileInputStream(srcfile);
            }  catch (Exception e) {
                if(srcfile instanceof SafFile) {
                    inputStream = OtgFileUtils.getInputStream(context, srcfile);
                }
            }
            if(inputStream == null) {
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }

            // On an OTG path, a target that java.io cannot see is looked up as a document, so an
            // existing OTG file is still detected and handled by theme.
            if(!targetFile.exists() && OtgFileUtils.isOtgPath(targetFile.getAbsolutePath())) {
                DocumentFile targetDoc = OtgFileUtils.findDocumentFile(CmdProgressDialog.this.context, targetFile, false, false, OtgFileUtils.DocOperation.GET);
                if(targetDoc != null) {
                    targetFile = new SafFile(context, targetDoc.getUri(), false, targetFile.getName());
                }
            }
            // Theme 0 skips and sets skippedFile. Theme 1 leaves targetFile as it is, and the
            // stream below overwrites it. Theme 2 takes a new name in the same folder.
            if(targetFile.exists()) {
                if(theme == 0) {	// skip
                    skippedFile = true;
                    currentDoneBytes = currentTotalBytes;
                    reportProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);
                    inputStream.close();
                    return "";
                } else if(1 == theme) {	//overwrite
                } else if(2 == theme) { 	//rename
                    targetFile = new File(targetFile.getParentFile(), FileUtils2.generateUniqueNameWithExt(targetFile.getName(), targetFile.getParentFile()));
                }
            } else {
                // Parent folders are made only when readable, and a failed mkdirs is ignored here;
                // write problems surface when the stream is opened.
                if(targetFile.getParentFile()!=null && targetFile.getParentFile().canRead()) {
                    targetFile.getParentFile().mkdirs();
                }
            }

            OutputStream outputStream = null;
            try {
                // Streams are tried in this order: the helper stream when an earlier file needed
                // it, otherwise a plain stream. If the plain stream fails, an OTG document, the
                // Lollipop tree permission or the KitKat writer is tried, depending on path and
                // API level.
                if(useLollipopStream) {
                    try {
                        outputStream = SdCardPermissionHelper.openOutputStream(context, targetFile.getParentFile(), targetFile.getName());
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        // A failing helper stream turns the flag off; the stream stays null, so
                        // this file fails below and the next file tries a plain stream.
                        useLollipopStream = false;
                    }
                } else {
                    outputStream = new FileOutputStream(targetFile);
                }
            } catch (Exception ex1) {
                if(OtgFileUtils.isOtgPath(targetFile.getAbsolutePath())) {
                    try {
                        if(targetFile instanceof SafFile && targetFile.exists()) {
                            outputStream = OtgFileUtils.getOutputStream(context, targetFile);
                        } else {
                            DocumentFile[] targetDocs = new DocumentFile[1];
                            // openOutputStream3 returns the new document through targetDocs[0],
                            // and targetFile is rewrapped so the length check after the copy reads
                            // that document.
                            outputStream = OtgFileUtils.openOutputStream3(context, targetFile, targetDocs);
                            targetFile = new SafFile(context, targetDocs[0].getUri(), false, targetFile.getName());
                        }
                    } catch(Exception e) {
                        ErrorLogger.log(e);
                    }
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The writable check runs once per dialog. A launched request throws inside
                    // this try, gets logged and leaves the stream null, so the file fails with the
                    // generic copy error while lollipopGrantStarted stays set. Success turns
                    // helper streams on for later files.
                    boolean couldWrite = SdCardPermissionHelper.hasAccessToPath(context, targetFile.getParentFile().getAbsolutePath());
                    if(couldWrite) {
                        try {
                            if(!lollipopPermissionRequested) {
                                lollipopPermissionRequested = true;

                                if(!LollipopFileUtils.isDirWritable(context, targetFile.getParentFile())) {
                                    //실제 디렉토리를 확인하기 위해 퍼미션을 다시 요청한다.
                                    SdCardPermissionHelper.launchPermissionRequest(context, targetFile);
                                    lollipopGrantStarted = true;
                                    throw new Exception(context.getString(R.string.lollipop_file_write_permission_error));
                                }
                            }
                            outputStream = SdCardPermissionHelper.openOutputStream(context, targetFile.getParentFile(), targetFile.getName());
                            useLollipopStream = true;
                        } catch(Exception e) {
                            ErrorLogger.log(e);
                            outputStream = null;
                        }
                    }
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // If DocumentFileWriter gives no stream on a path the helper has access to,
                    // kitkatSdcardError is set, and finishJob turns it into a notice.
                    safFileHandler = new DocumentFileWriter(CmdProgressDialog.this.context.getContentResolver(), targetFile);
                    try {
                        outputStream = safFileHandler.getOutputStream();
                    } catch (IOException e) {
                        ErrorLogger.log(e);
                    } finally {
                        if(outputStream==null && SdCardPermissionHelper.hasAccessToPath(context, targetFile.getParentFile().getAbsolutePath())) {
                            kitkatSdcardError = true;
                        }
                    }
                }
            }
            // Any route that ends without a stream fails the copy after the input is closed.
            if(outputStream==null) {
                inputStream.close();
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }

            int numByteRead;
            int cnt = 0;
            try {
                while ((numByteRead = inputStream.read(buffer)) != -1 && running){
                    outputStream.write(buffer, 0 , numByteRead );
                    currentDoneBytes += numByteRead;
                    // Reports on the first chunk and every fifth one after it, and reportProgress
                    // further limits these to one a second. With 64535-byte chunks, a report is
                    // tried about every 322675 bytes.
                    if(cnt % 5 == 0) {
                        reportProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);
                    }
                    cnt++;
                }
            } finally {
                inputStream.close();
                outputStream.close();
            }

            String fileFullPath;
            // A cancel during the loop returns an empty string, so copyToDirOtg does not delete
            // the source.
            if(!running) {
                fileFullPath = "";
            } else {
                // A finished copy must match the source length, or the whole batch fails with this
                // message; the date is copied only after this check passes.
                if( srcfile.length() != targetFile.length() )
                    throw new IOException("Failed to copy full contents from '" + srcfile + "' to '" + targetFile + "'" );
                currentDoneBytes = currentTotalBytes;
                reportProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);
                if(preserveFileDate) {
                    targetFile.setLastModified(srcfile.lastModified());
                }
                fileFullPath = targetFile.getAbsolutePath();
            }

            return fileFullPath;
        }

        /**
         * Copies a folder tree breadth first. Two queues advance together, pairing each source
         * folder with its destination path, so items must be added to and polled from both in
         * step. Each folder counts as one item; its files are copied as it is listed, and its
         * subfolders are queued.
         */
        private void copyDirectory(File sourceDir, File destDir, FileFilter filter, int theme, boolean recursive, boolean preserveFileDate) throws IOException  {
            Queue<File> sourceDirQ = new LinkedList<>();
            sourceDirQ.add(sourceDir);

            Queue<String> destPathQ = new LinkedList<>();
            destPathQ.add(destDir.getAbsolutePath());

            while(!sourceDirQ.isEmpty() && running) {
                File tmp = sourceDirQ.poll();
                String targetPath = destPathQ.poll();

                if(tmp == null || targetPath==null) {
                    continue;
                }

                File target = new File(targetPath);
                ++doneItems;
                currentDoneBytes = 0;
                currentTotalBytes = target.length();
                currentItemName = target.getName();
                reportProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);

                // OK, copy the directory, but not its children
                if(!target.exists()) {
                    boolean createDir = false;
                    // On OTG paths the folder is resolved or created as a document and wrapped as
                    // a SafFile, so files copied into it get a document parent; failing to create
                    // it fails the batch.
                    if(OtgFileUtils.isOtgPath(targetPath)) {
                        DocumentFile targetDoc = OtgFileUtils.getDocumentFile(context, target);
                        if(targetDoc != null) {
                            target = new SafFile(context, targetDoc.getUri(), true, target.getName());
                        }
                        try {
                            if(!target.exists()) {
                                createDir = OtgFileUtils.createDirectory(context, target);
                                if(createDir) {
                                    targetDoc = OtgFileUtils.getDocumentFile(context, target);
                                    if(targetDoc != null) {
                                        target = new SafFile(context, targetDoc.getUri(), true, target.getName());
                                    }
                                }
                            } else {
                                createDir = true;
                            }
                        } catch(Exception e){
                            ErrorLogger.log(e);
                        }
                        if(!createDir) {
                            throw new IOException(context.getString(R.string.msg_failed_to_copy));
                        }
                    } else if(useLollipopStream) {
                        try {
                            createDir = SdCardPermissionHelper.hasAccess(context, target);
                        } catch(Exception e){
                            ErrorLogger.log(e);
                        }
                        if(!createDir) {
                            useLollipopStream = false;
                            throw new IOException(context.getString(R.string.msg_failed_to_copy));
                        }
                    } else {
                        // Plain mkdirs comes first. On Lollipop with tree access, hasAccess
                        // decides when the parent is writable; otherwise a permission request is
                        // launched, and its thrown error is caught just below, so the copy ends
                        // with the generic error. On KitKat with access, the batch stops with the
                        // KitKat error.
                        createDir = target.mkdirs();
                        if(!createDir) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                boolean couldWrite = SdCardPermissionHelper.hasAccessToPath(context, target.getParentFile().getAbsolutePath());
                                if(couldWrite) {
                                    try {
                                        boolean isDirWritable = LollipopFileUtils.isDirWritable(context, target.getParentFile());
                                        if(isDirWritable) {
                                            createDir = SdCardPermissionHelper.hasAccess(context, target);
                                        } else {
                                            //실제 디렉토리를 확인하기 위해 퍼미션을 다시 요청한다.
                                            SdCardPermissionHelper.launchPermissionRequest(context, target);
                                            lollipopGrantStarted = true;
                                            throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                                        }
                                    } catch(Exception e){
                                        ErrorLogger.log(e);
                                    }
                                    if(!createDir) {
                                        throw new IOException(context.getString(R.string.msg_failed_to_copy));
                                    }
                                    useLollipopStream = true;
                                }
                            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                boolean couldWrite = SdCardPermissionHelper.hasAccessToPath(context, target.getParentFile().getAbsolutePath());
                                if(couldWrite) {
                                    kitkatSdcardError = true;
                                    throw new IOException(context.getString(R.string.kitkat_file_write_permission_error));
                                }
                            }
                        }
                    }

                    // Only a newly made folder gets the source folder's date.
                    if(preserveFileDate) {
                        target.setLastModified(sourceDir.lastModified());
                    }
                }

                // recurse
                File[] fList = tmp.listFiles();
                if(fList != null) {
                    // Every child is added to totalItems when its folder is listed. Files are then
                    // copied in listing order, and subfolders wait in the queue.
                    totalItems = totalItems + fList.length;
                    for(File f : fList) {
                        if(!running) {
                            break;
                        }
                        if(f.isDirectory()) {
                            sourceDirQ.add(f);
                            destPathQ.add(target.getAbsolutePath() + File.separator + f.getName());
                        } else if(f.isFile()) {
                            File sourceFile = f;
                            File entryTarget = new File(target, f.getName());

                            copyFile(sourceFile, entryTarget, theme, preserveFileDate);
                        }
                    }
                }
            }
        }

        /**
         * 디렉토리나 파일 모두에 대해 재귀적으로 삭제를 수행한다.
         * @param file
         * @return
         * @throws IOException
         */
        public boolean deleteRecursive(File file) throws IOException {
            // Deletes a file, or a whole tree. In a tree, files are deleted as a breadth-first
            // walk finds them, then folders in reverse order of discovery, so each folder is empty
            // when its turn comes. The return value is the deletion result for a file and false
            // for a folder.
            boolean entryDeleted = false;

            if(file == null || !running)
                return entryDeleted;

            if(file.isFile()) {
                // delete regular file
                entryDeleted = deleteSingle(file);
            } else if(file.isDirectory()) {
                // recursively delete contents
                ArrayList<File> dirList = new ArrayList<>();
                Queue<File> queue = new LinkedList<>();
                queue.add(file);
                dirList.add(file);

                while(!queue.isEmpty() && running) {
                    File tmp = queue.poll();
                    if(tmp != null) {
                        File[] files = tmp.listFiles();
                        if (files != null && files.length > 0) {
                            // Children are added to totalItems as each folder is listed, so bar 2
                            // follows the growing count.
                            totalItems = totalItems + (long)files.length;
                            for (File f : files) {
                                if(f.isDirectory()) {
                                    queue.add(f);
                                    dirList.add(f);
                                } else if(f.isFile()) {
                                    deleteRecursive(f);
                                }
                                if(!running) {
                                    break;
                                }
                            }
                        }
                    }
                }

                // Reverse order deletes children before their parents. Example: d, d/e and d/e/f
                // are found in that order and removed as f, e, d.
                for(int i=dirList.size()-1; i>=0 && running; i--) {
                    File f = dirList.get(i);
                    deleteSingle(f);
                }
            }
            return entryDeleted;
        }

        /**
         * Deletes one file or empty folder, counts it as an item and, on success, as a deleted
         * file or folder. The order of attempts is: SafFile delete, helper check, plain delete,
         * the Lollipop tree permission, then the KitKat writer.
         */
        private boolean deleteSingle(File file) throws IOException {
            if(file == null || running==false) {
                return false;
            }

            boolean entryDeleted = false;
            // Read before deleting, since a deleted path no longer reports as a directory and the
            // finally block would count it as a file.
            boolean isDir = file.isDirectory();
            try {
                if(running) Thread.sleep(0);
            } catch(Exception e){
                ErrorLogger.log(e);
            }

            ++doneItems;
            currentItemName = file.getName();
            currentDoneBytes = currentTotalBytes = 1;
            reportProgress(currentTotalBytes, currentDoneBytes, totalItems, doneItems);

            try {
                if(file instanceof SafFile) {
                    entryDeleted = ((SafFile)file).delete();
                    // SAF 파일은 삭제 건수만 반영하고 false 를 리턴한다.
                    return false;
                } else if(useLollipopStream) {
                    // With helper streams on, the result of checkWritable counts as the deletion;
                    // false or an exception turns helper streams off for later items.
                    try {
                        entryDeleted = SdCardPermissionHelper.checkWritable(context, file.getParentFile(), file.getName());
                        if(!entryDeleted) {
                            useLollipopStream = false;
                        }
                    } catch(Exception e){
                        ErrorLogger.log(e);
                        useLollipopStream = false;
                    }
                } else if(file.delete()) {
                    entryDeleted = true;
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //Toast 에러 메시지는 호출한곳에서 출력한다.
                    if(SdCardPermissionHelper.hasAccessToPath(context, file.getParentFile().getAbsolutePath())) {
                        // The once-per-dialog check: an unwritable parent launches the permission
                        // request, and the IOException here stops the whole batch.
                        if(!lollipopPermissionRequested) {
                            lollipopPermissionRequested = true;
                            if(!LollipopFileUtils.isDirWritable(context, file.getParentFile())) {
                                //실제 디렉토리를 확인하기 위해 퍼미션을 다시 요청한다.
                                SdCardPermissionHelper.launchPermissionRequest(context, file);
                                lollipopGrantStarted = true;
                                throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                            }
                        }
                        entryDeleted = SdCardPermissionHelper.checkWritable(context, file.getParentFile(), file.getName());
                        if(entryDeleted) {
                            useLollipopStream = true;
                        }
                    }
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On KitKat, a failed delete on a path the helper has access to sets
                    // kitkatSdcardError and stops the batch from the finally block.
                    safFileHandler = new DocumentFileWriter(CmdProgressDialog.this.context.getContentResolver(), file);
                    try {
                        entryDeleted = safFileHandler.delete();
                    } catch (IOException e) {
                        ErrorLogger.log(e);
                    } finally {
                        if(!entryDeleted && SdCardPermissionHelper.hasAccessToPath(context, file.getParentFile().getAbsolutePath())) {
                            kitkatSdcardError = true;
                            throw new IOException(context.getString(R.string.msg_failed_to_delete));
                        }
                    }
                }
                return entryDeleted;
            } finally {
                // Only successful deletions are counted; the counts feed showResultMessage.
                if(entryDeleted) {
                    if(isDir) {
                        ++deletedDirCount;
                    } else {
                        ++deletedFileCount;
                    }
                }
            }
        }

        /**
         * Removes a moved source after its copy was checked. Children go first through
         * deleteChildren, whose errors are ignored, then the node itself with Lollipop and KitKat
         * fallbacks. Any exception, including the permission error, ends in false, and the callers
         * do not read the result.
         */
        public boolean deleteNode(File node) {
            if(node == null || running==false) {
                return false;
            }

            boolean entryDeleted = false;
            try {
                // recursively delete contents
                if(node.isDirectory())
                    deleteChildren(node);
            } catch(Exception e) {
            }

            try {
                if(node.delete()) {
                    entryDeleted = true;
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //Toast 에러 메시지는 호출한곳에서 출력한다.
                    if(SdCardPermissionHelper.hasAccessToPath(context, node.getParentFile().getAbsolutePath())) {
                        if(!lollipopPermissionRequested) {
                            lollipopPermissionRequested = true;

                            if(!LollipopFileUtils.isDirWritable(context, node.getParentFile())) {
                                //실제 디렉토리를 확인하기 위해 퍼미션을 다시 요청한다.
                                SdCardPermissionHelper.launchPermissionRequest(context, node);
                                lollipopGrantStarted = true;
                                throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                            }
                        }
                        // With tree access the result comes from checkWritable, because the
                        // requested flag is always set by the time this line runs.
                        entryDeleted = true;
                        if(lollipopPermissionRequested) {
                            entryDeleted = SdCardPermissionHelper.checkWritable(context, node.getParentFile(), node.getName());
                        }
                    }
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && SdCardPermissionHelper.hasAccessToPath(context, node.getParentFile().getAbsolutePath())) {
                    safFileHandler = new DocumentFileWriter(CmdProgressDialog.this.context.getContentResolver(), node);
                    try {
                        entryDeleted = safFileHandler.delete();
                    } catch (IOException e) {
                        ErrorLogger.log(e);
                    }
                }
            } catch(Exception e) {
                entryDeleted = false;
            }

            return entryDeleted;
        }

        /**
         * Deletes every child through deleteFileStrict and keeps going after a failure; once all
         * children were tried, the last IOException is rethrown. A missing or non-directory
         * argument throws IllegalArgumentException, and a folder that cannot be listed throws
         * IOException.
         */
        public void deleteChildren(File dir) throws IOException {
            if(running==false) {
                return;
            }

            if (!dir.exists()) {
                throw new IllegalArgumentException(dir + " does not exist");
            }
            if (!dir.isDirectory()) {
                throw new IllegalArgumentException(dir + " is not a directory");
            }

            File[] files = dir.listFiles();
            if (files == null) {
                // null if security restricted
                throw new IOException("Failed to list contents of " + dir);
            }

            IOException exception = null;
            for (int i=0; i<files.length && running; i++) {
                File file = files[i];
                try {
                    deleteFileStrict(file);
                } catch (IOException ioe) {
                    exception = ioe;
                }
            }

            if (null != exception) {
                throw exception;
            }
        }

        /**
         * Folders go to deleteDirectory. If a plain delete of a file fails, Lollipop uses
         * checkWritable, but only after the permission step has run, and KitKat uses the writer;
         * if neither succeeds, this throws.
         */
        public void deleteFileStrict(File file) throws IOException {
            if(running==false) {
                return;
            }
            if (file.isDirectory()) {
                deleteDirectory(file);
            } else {
                // Read before deleting so a failure can tell a missing file, which throws
                // FileNotFoundException, from one that could not be removed.
                boolean filePresent = file.exists();
                if (!file.delete()) {
                    if (!filePresent){
                        throw new FileNotFoundException("File does not exist: " + file);
                    }
                    boolean hasPermission = false;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if(SdCardPermissionHelper.hasAccessToPath(context, file.getParentFile().getAbsolutePath()) && lollipopPermissionRequested) {
                            hasPermission = SdCardPermissionHelper.checkWritable(context, file.getParentFile(), file.getName());
                        }
                    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if(SdCardPermissionHelper.hasAccessToPath(context, file.getParentFile().getAbsolutePath())) {
                            safFileHandler = new DocumentFileWriter(CmdProgressDialog.this.context.getContentResolver(), file);
                            try {
                                hasPermission = safFileHandler.delete();
                            } catch (IOException e) {
                                ErrorLogger.log(e);
                            }
                        }
                    }
                    if(!hasPermission) {
                        String message = "Unable to delete file: " + file;
                        throw new IOException(message);
                    }
                }
            }
        }

        /**
         * A directory that is already gone is not an error. Otherwise its contents go first, and a
         * directory that still cannot be removed throws.
         */
        public void deleteDirectory(File directory) throws IOException {
            if(running==false) {
                return;
            }
            if (!directory.exists()) {
                return;
            }

            // OK, wipe out the forest
            deleteChildren(directory);

            if (! directory.delete()) {
                String message = "Unable to delete directory " + directory + ".";
                throw new IOException(message);
            }
        }
    }

    /**
     * One moved item for updateMediaStore: where it was, where it is now, and whether a media row
     * has already been matched to it.
     */
    class FilePair {
        public File sourceFile;
        public File targetFile;
        /**
         * Starts false and is set by updateMediaStore once a row matched this pair's source path
         * exactly.
         */
        public boolean copied;
        public FilePair(File sourceFile, File targetFile) {
            this.sourceFile = sourceFile;
            this.targetFile = targetFile;
            copied = false;
        }
    }

    /**
     * 복사/이동/삭제 작업을 보여주는 대화상자를 생성한다.
     * @param context Context Instance
     * @return 대화상자 Instance
     */
    public static CmdProgressDialog show(Context context, int operationType, String title, String targetDir, ArrayList<String> paths, TaskWithExtras<Boolean> callback) {
        // Sets the fields before dialog.show, which runs onCreate and starts the task that reads
        // them. A touch outside does not close the dialog.
        CmdProgressDialog dialog = new CmdProgressDialog(context);
        dialog.setCanceledOnTouchOutside(false);

        dialog.operationType = operationType;
        dialog.callback = callback;
        dialog.targetDir = targetDir;
        dialog.paths = paths;

        dialog.setTitle(title);
        dialog.show();

        return dialog;
    }

    private void acquireWakeLock() {
        try {
            if(wakeLock==null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // keepScreenOn picks a lock that keeps the screen on over one that keeps only the
                // CPU running.
                if(keepScreenOn) {
                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:CmdProgressDialog");
                } else {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:CmdProgressDialog");
                }
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
        } catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Set to null after release, so a later acquire builds a new lock.
     */
    private void releaseWakeLock() {
        try {
            if(wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The dialog width is the smaller of 350 dp and the screen width less 10 dp. Example: at 2
     * pixels per dp on a 600-pixel screen, 700 against 580 gives 580.
     */
    private void resizeToScreen() {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);

            int preferredWidth = (int) DisplayUtil.dpToPx(context, 350);
            int adjustedWidth = dm.widthPixels - ((int) DisplayUtil.dpToPx(context, 10));
            float width = Math.min(adjustedWidth, preferredWidth);

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = (int) width;
            getWindow().setAttributes(lp);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
