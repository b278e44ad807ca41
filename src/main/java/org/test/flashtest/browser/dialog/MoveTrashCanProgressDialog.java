/*
 * Moves a set of files into a trash can while showing per-item and overall progress.
 * showMoveDialog assigns the callback and the files before show(), because onCreate immediately
 * starts a CalculateUsableSpaceTask on those files. The move task starts only if that check
 * reports enough space. The inner MoveToTrashTask moves each item through TrashEntry, walks
 * directories level by level and queues media-store deletions in batches. When it finishes, it
 * shows a result toast and reports to the callback. The dialog and the task share the running,
 * failed and succeeded flags, the counters and the path map, and cancelling clears running so
 * every loop stops.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtils2;

import trashcan.model.TrashEntry;
import trashcan.storage.TrashFiles;
import trashcan.storage.TrashManager;
import trashcan.task.CalculateUsableSpaceTask;
import trashcan.task.FileTask;

@Deprecated
public class MoveTrashCanProgressDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    private static final String LOG_TAG = MoveTrashCanProgressDialog.class.getSimpleName();

    /**
     * Within this class mode is only assigned in the constructor, which sets MODE_TRASH, so moving
     * files and the result toast only happen under that value.
     */
    public static int MODE_PERMANENT_DELETE = 1;
    public static int MODE_COPY = 2;
    public static int MODE_TRASH = 3;

    /**
     * Tag passed to both wake-lock variants created in acquireWakeLock.
     */
    public final String wakeLockTag = "zipper:MoveTrashCanProgressDialog";

    private int mode;

    private Context context;

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;

    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;

    private Button openButton = null;
    private Button cancelButton = null;

    /**
     * Set in onCreate and cleared by cancel, the close button, the end of runMove and
     * onMoveFinished; the background loops check it before each step to stop early.
     */
    private boolean running = false;
    private MoveToTrashTask moveTask = null;
    private CalculateUsableSpaceTask usableSpaceTask = null;

    /**
     * Written on the background thread by runMove and read in onMoveFinished to choose between the
     * success path and the cancel path.
     */
    private boolean failed = false;
    private String errorMessage = "";

    private TaskWithExtras<Boolean> callback;
    private File[] files;

    /**
     * Passed to the callback when either button is clicked; true only after a run ends neither
     * failed nor cancelled.
     */
    private boolean succeeded = false;
    /**
     * True selects a FULL_WAKE_LOCK, false a PARTIAL_WAKE_LOCK.
     */
    private boolean keepScreenOn = true;
    private PowerManager.WakeLock wakeLock;
    /**
     * Incremented only for items whose move succeeded, then shown in the result toast.
     */
    private int dirCount = 0;
    private int fileCount = 0;
    /**
     * Maps a source directory's absolute path to the trash entry created for it, so children of
     * nested directories are placed under their parent's trash entry; cleared at the start and end
     * of each run.
     */
    private HashMap<String, TrashEntry> pathEntries = new HashMap<String, TrashEntry>();

    private boolean useAltIcon = false;

    public MoveTrashCanProgressDialog(Context context) {
        super(context);
        mode = MODE_TRASH;
        // Back-key cancellation goes through onCancel, which stops both tasks and reports null to
        // the callback.
        setOnCancelListener(this);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is set, so this precedes
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.cmd_progressbar_dialog);

        useAltIcon = ThemeUtils.isLightTheme(getContext());

        // A light theme switches to the alternate info-icon variant.
        int info = DialogHelper.getInfoIcon(0);
        if (useAltIcon) {
            info = DialogHelper.getInfoIcon(2);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, info);

        resizeDialog();

        infoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);

        openButton = (Button) findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        // The open button stays disabled until a run succeeds, and in trash mode it is not shown
        // at all.
        openButton.setEnabled(false);
        if (MODE_TRASH == mode) {
            openButton.setVisibility(View.GONE);
        }

        cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);

        // Both bars work in percent, matching the 0–100 values computed in updateProgress.
        progressBar1.setMax(100);
        progressBar2.setMax(100);

        // Must be true before the space check, because its callback only starts the move while
        // running is set.
        running = true;

        checkUsableSpace();

        acquireWakeLock();
    }

    private void checkUsableSpace() {
        usableSpaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.SpaceCheckCallback() {
            @Override
            public void onResult(boolean fitsIntoSpace) {
                // If the dialog was cancelled while space was being checked, the result is ignored
                // and no move starts.
                if (running) {
                    if (fitsIntoSpace) {
                        moveTask = new MoveToTrashTask(context);
                        moveTask.startTask(new Void[]{(Void) null});
                    } else {
                        ToastUtil.showToastResWithDuration(context, R.string.no_space_fail_use_permanet_delete_instead_recyclebin, Toast.LENGTH_LONG);
                        MoveTrashCanProgressDialog.this.dismiss();
                    }
                }
            }
        });
        // Uses the files assigned by showMoveDialog; a dialog shown without them has nothing to
        // check.
        usableSpaceTask.startTask(files);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The guard makes stopping happen once; later cancels only repeat the callback.
        if (running) {
            running = false;
            if (moveTask != null) {
                moveTask.stopMove();
            }
            if (usableSpaceTask != null) {
                usableSpaceTask.stopTask();
            }
        }
        // Cancelling always reports null, which the callback can tell apart from the true/false
        // sent by the buttons. The failure path of onMoveFinished calls cancel(), so it reaches
        // the callback through here too.
        callback.run(null);
    }

    @Override
    public void onClick(View v) {
        // The open button sets the OPEN_BUTTON extra to true and reports the success flag before
        // dismissing.
        if (openButton == v) {
            callback.putExtra("OPEN_BUTTON", true);
            callback.run(succeeded);
            dismiss();
        }
        // This same button becomes Close after a run; while a run is active it also stops both
        // tasks. It dismisses rather than cancels, so onCancel is not triggered.
        if (cancelButton == v) {
            if (running) {
                running = false;
                if (moveTask != null) {
                    moveTask.stopMove();
                }
                if (usableSpaceTask != null) {
                    usableSpaceTask.stopTask();
                }
            }
            callback.putExtra("OPEN_BUTTON", false);
            callback.run(succeeded);
            dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The wake lock taken in onCreate is held until the dialog stops.
        releaseWakeLock();
    }

    public static MoveTrashCanProgressDialog showMoveDialog(Context context, String title, File[] files, final TaskWithExtras<Boolean> callback) {
        MoveTrashCanProgressDialog dlg = new MoveTrashCanProgressDialog(context);
        // Touching outside the dialog must not cancel a move in progress.
        dlg.setCanceledOnTouchOutside(false);
        // The callback and files must be assigned before show(), since show() runs onCreate, which
        // starts the space check on files.
        dlg.callback = callback;
        dlg.files = files;
        dlg.setTitle(title);
        dlg.show();
        return dlg;
    }

    /**
     * Acquire a wake lock so the device stays awake while the files are moved
     */
    private void acquireWakeLock() {
        try {
            // An existing lock is reused. Reference counting is off, so a single release frees it
            // however many times it was acquired.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (keepScreenOn) {
                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
                } else {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                }
                wakeLock.setReferenceCounted(false);
            }
            // Acquired without a timeout; only releaseWakeLock lets it go.
            wakeLock.acquire();

        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                // Cleared so that a later acquire builds a new lock.
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * resize the width of this dialog window
     */
    private void resizeDialog() {
        try {
            DisplayMetrics outMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(outMetrics);
            // Width is 350dp capped at the screen width minus 10dp. For example, a 640px-wide
            // screen at density 2 gives sw=700 and dw=620, so the width becomes 620px.
            int sw = (int) DisplayUtil.dpToPx(context, 350.0F);
            int dw = outMetrics.widthPixels - (int) DisplayUtil.dpToPx(context, 10.0F);
            sw = Math.min(dw, sw);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = sw;
            getWindow().setAttributes(lp);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * doInBackground, onProgressUpdate and onPostExecute forward to runMove, updateProgress and
     * onMoveFinished. Progress arrays are always {currentTotal, currentDone, totalCount,
     * doneCount}.
     */
    private class MoveToTrashTask extends CommonTask {

        private Context context = null;
        private long currentTotal;
        private long currentDone;
        private String jobTitle;
        private String currentName;

        private long totalCount;
        private long doneCount;

        /**
         * Holds pending media-store delete operations, applied by flushBatch.
         */
        private ArrayList batchOps = new ArrayList();
        private TrashManager trashHelper;
        /**
         * Passed into each TrashEntry.move so a move in progress can see a stop request; stopMove
         * reacts only to its first call.
         */
        private AtomicBoolean cancelFlag = new AtomicBoolean(false);
        private final FileTask.TaskType trashType;

        public MoveToTrashTask(Context context) {
            this.context = context;
            this.trashType = FileTask.TaskType.RECYCLE_BIN;
            this.trashHelper = new TrashManager();
        }

        public void stopMove() {
            if (!cancelFlag.get()) {
                cancelFlag.set(true);
                cancel(false);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runMove((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onMoveFinished((Long) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Long[]) values);
        }

        protected Long runMove(Void... params) {
            // Resets shared state so nothing from an earlier run carries over.
            succeeded = false;
            pathEntries.clear();
            try {
                // Runs the move at minimum thread priority; a failure to change the priority is
                // only logged.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }

            try {
                // Any mode other than trash does no work and ends with failed false.
                if (MODE_TRASH == mode) {
                    moveFiles();
                }
                failed = false;
            } catch (Exception e) {
                failed = true;
                // This message becomes the long toast shown by onMoveFinished on failure.
                errorMessage = e.getMessage();
                ErrorLogger.logError(e);
            } catch (OutOfMemoryError e) {
                failed = true;
                errorMessage = e.getMessage();
                ErrorLogger.logError(e);
                DeviceUtil.requestGc();
            } finally {
                // Cleared on every outcome so that UI handlers and later checks see the task as no
                // longer running.
                running = false;
            }

            // The returned value is always zero; onMoveFinished only passes it on.
            return 0l;
        }

        private void moveFiles() throws IOException {
            // Only the parent of the first file is checked for write access. An empty array or a
            // parent-less first file leaves this false, and the method throws.
            boolean usingVfs = false;
            if (files.length > 0) {
                File pathFile = files[0].getParentFile();
                if (pathFile != null) {
                    if (pathFile.canWrite()) {
                        usingVfs = true;
                    } else {
                        usingVfs = false;
                    }
                }
            }
            if (!usingVfs) {
                throw new IOException(context.getString(R.string.msg_failed_to_move_trash));
            } else {
                currentTotal = 0l;
                currentDone = 0l;
                jobTitle = context.getString(R.string.to_trash_job);
                // Starts as the top-level count; moveTree adds each listed directory's child
                // count. For example, two top-level items, one of them a directory with 3 entries,
                // go from 2 to 5.
                totalCount = files.length;
                doneCount = 0l;
                publishProgress(new Long[]{currentTotal, currentDone, totalCount, doneCount});

                try {
                    for (int i = 0; i < files.length && running; i++) {
                        File file = files[i];
                        boolean deleted = false;
                        if (file.isDirectory()) {
                            deleted = moveTree(file, null);
                        } else {
                            deleted = moveItem(trashHelper.createTrashEntry(trashType, file, null));
                        }
                        // A failed item throws only while still running, which marks the run
                        // failed; a failure caused by cancellation just ends the loop.
                        if (deleted) {
                            TrashFiles.deleteEmptyDirectory(file);
                        } else if (running) {
                            throw new IOException(context.getString(R.string.msg_failed_to_move_trash));
                        }
                    }
                } finally {
                    // The finally block makes sure queued media deletions are applied even when an
                    // item throws.
                    flushBatch();
                }

                publishProgress(new Long[]{currentTotal, currentDone, totalCount, doneCount});
            }
        }

        private void flushBatch() {
            // Errors from applyBatch are only logged, and the list is cleared either way, so
            // failed operations are not retried.
            if (batchOps.size() > 0) {
                try {
                    ContentProviderResult[] result = ImageViewerApp.getInstance().getContentResolver().applyBatch(MediaStore.AUTHORITY, batchOps);
                    if (result != null && result.length > 0) {
                        ErrorLogger.logDebug(LOG_TAG, "" + result[0].count);
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
                batchOps.clear();
            }
        }

        private void showResultMessage() {
            try {
                // A run that moved nothing counts as failed even without an exception, for example
                // when cancelled before the first item.
                if (dirCount == 0 && fileCount == 0) {
                    failed = true;
                }
                String msg = "";
                // Failure takes precedence over cancellation, which takes precedence over success
                // when choosing the message.
                if (failed) {
                    msg = String.format(context.getString(R.string.moved_trash_n_directories_and_n_files_and_failed), dirCount, fileCount);
                } else if (isCancelled()) {
                    msg = String.format(context.getString(R.string.moved_trash_n_directories_and_files_and_canceled), dirCount, fileCount);
                } else {
                    msg = String.format(context.getString(R.string.moved_trash_n_directories_and_n_files), dirCount, fileCount);
                }
                if (msg.length() > 0) {
                    ToastUtil.showToastWithDuration(context, msg, Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }

        protected void updateProgress(Long... values) {
            super.onProgressUpdate(values);
            String text1 = "";
            // The guard avoids division by zero. moveItem sets both values to 1, so the item bar
            // reads 100% with the item name, and stays blank before the first item.
            if (values[0] > 0) {
                double cp1 = ((double) values[1]) / values[0].longValue() * 100.0;
                progressBar1.setProgress((int) cp1);
                text1 = String.format("%s (%d)%%", currentName, (int) cp1);
            }
            infoText1.setText(text1);

            String text2 = "";
            // For example, doneCount 3 of totalCount 5 gives 60% and the text "title (3/5)".
            if (values[2] > 0) {
                double cp2 = ((double) values[3]) / values[2].longValue() * 100.0;
                progressBar2.setProgress((int) cp2);
                text2 = String.format("%s (%d/%d)", jobTitle, values[3], values[2]);
            }
            infoText2.setText(text2);
        }

        protected void onMoveFinished(Long result) {
            super.onPostExecute(result);
            running = false;
            // Setting the flag makes a later stopMove a no-op after the task has finished.
            cancelFlag.set(true);

            cancelButton.setText(context.getString(R.string.close_btn));
            pathEntries.clear();
            if (MODE_TRASH == mode) {
                showResultMessage();
            }
            // On success in trash mode, the callback gets true and the dialog closes, unless the
            // owning Activity is finishing.
            if (!failed && !isCancelled()) {
                succeeded = true;
                openButton.setEnabled(true);

                if (MODE_TRASH == mode
                        && (context == null || !(context instanceof Activity) || !((Activity) context).isFinishing())) {
                    callback.run(true);

                    try {
                        MoveTrashCanProgressDialog.this.dismiss();
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                }
            } else {
                if (context == null || !(context instanceof Activity) || !((Activity) context).isFinishing()) {
                    try {
                        // cancel() fires onCancel, which reports null to the callback; the error
                        // toast uses the dialog's own context.
                        MoveTrashCanProgressDialog.this.cancel();
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                    if (failed && StringUtils.isNotEmpty(errorMessage)) {
                        ToastUtil.showToastWithDuration(MoveTrashCanProgressDialog.this.getContext(), errorMessage, Toast.LENGTH_LONG);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            running = false;
            super.onCancelled();
        }

        // Walks the directory tree breadth-first, creating trash directories as needed
        private boolean moveTree(File top, TrashEntry trashDirectory) throws IOException {
            if (!running) {
                return false;
            }

            // Although named stack, this is used as a FIFO queue: items are taken from the front
            // and subdirectories appended at the back.
            LinkedList<File> stack = new LinkedList<File>();
            stack.add(top);
            TrashEntry entry;
            while (stack.size() > 0) {
                if (!running) {
                    return false;
                }

                File current = stack.removeFirst();
                File[] files = current.listFiles();

                // A non-empty directory is not moved itself. It gets a trash entry registered in
                // pathEntries, its files are moved under that entry and its subdirectories are
                // queued. A directory that is empty, or whose listing is null, is moved whole as a
                // single item.
                if (files != null && files.length > 0) {
                    totalCount += files.length;
                    trashDirectory = createEntry(trashType, current);
                    ErrorLogger.logDebug(LOG_TAG, "1) " + current.getAbsolutePath() + " -> " + trashDirectory.getTargetPath());
                    for (File file : files) {
                        if (!file.isDirectory()) {
                            if (!moveItem(trashHelper.createTrashEntry(trashType, file, trashDirectory))) {
                                return false;
                            }
                        } else {
                            stack.add(file);
                        }

                        if (!running) {
                            return false;
                        }
                    }
                    continue;
                }

                // Compares identity, which holds because top itself is the first object taken from
                // the queue.
                if (top != current) {
                    // The parent's mapped entry is preferred, then the last used trash directory,
                    // then a new entry for the parent. An empty top directory instead uses the
                    // incoming trashDirectory, which is null from moveFiles.
                    entry = trashDirectory;
                    if (current.getParentFile() != null &&
                            pathEntries.containsKey(current.getParentFile().getAbsolutePath())) {
                        entry = pathEntries.get(current.getParentFile().getAbsolutePath());
                    }

                    if (entry == null) {
                        entry = createEntry(trashType, current.getParentFile());
                    }
                    ErrorLogger.logDebug(LOG_TAG, "2) " + current.getAbsolutePath() + " -> " + entry.getTargetPath());
                } else {
                    entry = trashDirectory;
                }

                if (!moveItem(trashHelper.createTrashEntry(trashType, current, entry))) {
                    return false;
                }

                // Later empty directories whose parent has no mapping fall back to this entry.
                trashDirectory = entry;
            }

            return true;
        }

        private TrashEntry createEntry(FileTask.TaskType trashType, File dir) {
            TrashEntry trashDirectory;
            // Nests the new entry under the parent's entry if the parent was already mapped,
            // otherwise creates it with no parent entry. Non-null results are then recorded under
            // dir's path.
            if (dir.getParentFile() != null && pathEntries.containsKey(dir.getParentFile().getAbsolutePath())) {
                trashDirectory = this.trashHelper.createTrashEntry(trashType, dir, pathEntries.get(dir.getParentFile().getAbsolutePath()));
            } else {
                trashDirectory = this.trashHelper.createTrashEntry(trashType, dir, null);
            }

            if (trashDirectory != null) {
                pathEntries.put(dir.getAbsolutePath(), trashDirectory);
            }
            return trashDirectory;
        }

        private boolean moveItem(TrashEntry entry) throws IOException {
            // After cancellation this returns false; callers stop, and moveFiles does not throw
            // because running is already false.
            if (!running) {
                return false;
            }

            // Captured before the move, since the source may no longer exist afterwards.
            boolean isDirectory = entry.getSourceFile().isDirectory();
            boolean success;
            // Counted before the move, so doneCount includes failed attempts.
            doneCount++;
            currentName = entry.getSourceFile().getName();
            currentDone = 1l;
            currentTotal = 1l;
            publishProgress(new Long[]{currentTotal, currentDone, totalCount, doneCount});
            // Existing targets are overwritten; cancelFlag lets the move stop partway.
            success = entry.move(TrashEntry.ConflictMode.OverWrite, cancelFlag);

            if (success) {
                try {
                    // For media files whose source is gone before API 26, a MediaStore delete by
                    // _data path is queued and the batch is flushed once it reaches 100. Otherwise
                    // trashHelper.deleteTrashFile is called on the source.
                    if (TrashFiles.isMediaFile(entry.getSourceFile())) {
                        // Queue removal of the moved file's entry from the media database
                        if (!entry.getSourceFile().exists() && !FileUtils2.isApi26OrLater()) {
                            Uri tableUri = MediaStore.Files.getContentUri("external");
                            ContentProviderOperation deleteOp = ContentProviderOperation
                                    .newDelete(tableUri)
                                    .withSelection("_data=?", new String[]{entry.getSourceFile().getPath()})
                                    .build();
                            batchOps.add(deleteOp);
                            if (batchOps.size() >= 100) {
                                flushBatch();
                            }
                        } else {
                            trashHelper.deleteTrashFile(entry.getSourceFile());
                        }
                    }
                } catch (IOException e) {
                    // An IOException here is only logged; the item still counts as moved.
                    ErrorLogger.logError(e);
                }

                if (isDirectory) {
                    dirCount++;
                } else {
                    fileCount++;
                }
            }

            return success;
        }

    }

}
