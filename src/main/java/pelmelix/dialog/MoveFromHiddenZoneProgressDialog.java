/*
 * Progress dialog that takes hidden-zone entries out to a destination folder, moving them when
 * toExternal is set and copying them otherwise. onCreate sets up the dialog and calls startMove,
 * which first runs a free-space check; only if that passes and the dialog is still open does
 * MoveTask start in the background. MoveTask walks each entry, directories breadth first, and
 * publishes progress as three strings: name, total and done. Those counters and the dismissed flag
 * are dialog fields shared with the task. Cancelling stops both tasks, while finishMove reports
 * success or the error through the callbacks and then dismisses.
 */
package pelmelix.dialog;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import pelmelix.data.RelocatedFile;
import trashcan.model.TrashEntry;
import trashcan.model.TrashItem;
import trashcan.model.TrashItemBase;
import trashcan.storage.TrashFiles;
import trashcan.storage.TrashManager;
import trashcan.task.CalculateUsableSpaceTask;

@Deprecated
public class MoveFromHiddenZoneProgressDialog extends ProgressDialog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts at the top-level entry count; tree walks add each directory's children, so the
        // bar's maximum grows as the move runs.
        totalCount = files.size();

        setCancelable(true);
        setMax(totalCount);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Stops whichever task exists, since the space task may still be running or the move task
        // may not have been created yet.
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (spaceTask != null)
                    spaceTask.stopTask();
                if (moveTask != null)
                    moveTask.cancelMove();
            }
        });

        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // isStopped and the space-check callback both read this flag, so closing the
                // dialog halts further work.
                dismissed = true;
            }
        });

        // Must come after the setup above, since startMove reads files and the task builds on
        // totalCount.
        startMove();
    }

    @Deprecated
    class MoveTask extends CommonTask {

        private final String logTag = MoveTask.class.getSimpleName();
        /**
         * Set once the task has finished or been cancelled. It is also handed to each move or copy
         * call, and finishMove skips its callbacks when it is already set.
         */
        private AtomicBoolean finished = new AtomicBoolean(false);
        private TrashManager helper;
        /**
         * Stays empty unless an exception carries a non-empty message; it is shown as a toast only
         * when failed is set.
         */
        private String errorMessage = "";
        private Exception error;
        private boolean failed = false;
        private boolean overwrite = false;

        /**
         * MediaStore delete operations waiting for flushBatch, which applies them in one batch.
         */
        private ArrayList pendingOps = new ArrayList();

        public MoveTask(TrashManager helper, boolean overwrite) {
            this.helper = helper;
            this.overwrite = overwrite;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Bridges the untyped task methods to typed ones; the casts assume the task is started
            // with a Void array and that progress is published as strings.
            return runMove((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishMove((Void) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((String[]) values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The result is always null; the outcome is carried by failed, errorMessage and error
         * instead.
         */
        protected Void runMove(Void... params) {
            moveFiles(files);
            return null;
        }

        protected void updateProgress(String... text) {
            super.onProgressUpdate(text);

            // Expects exactly name, max and progress. Any other shape is ignored, and a
            // non-numeric count is only logged.
            if (text != null && text.length == 3) {
                if (!isStopped()) {
                    try {
                        setMessage(text[0]);
                        setMax(Integer.parseInt(text[1]));
                        setProgress(Integer.parseInt(text[2]));
                    } catch (NumberFormatException e) {
                        ErrorLogger.logException(e);
                    }
                }
            }
        }

        protected void finishMove(Void result) {
            super.onPostExecute(result);

            try {
                // If finished is already set here, cancelMove ran, so neither callback fires,
                // though the dialog is still dismissed.
                if (!finished.get()) {
                    if (failed) {
                        if (StringUtils.isNotEmpty(errorMessage)) {
                            ToastUtil.showToastWithDuration(context, errorMessage, Toast.LENGTH_LONG);
                        }
                        if (error != null) {
                            // error is cleared after use so the callback runs once for it.
                            onError.run(error);
                            error = null;
                        }
                    } else {
                        onSuccess.run(true);
                    }
                }

                dismiss();
            } finally {
                // The finally block marks the task finished and drops the context even if a
                // callback throws.
                finished.set(true);
                context = null;
            }
        }

        /**
         * Returns false for null or empty input or when stopped. An exception is recorded in
         * failed, errorMessage and error rather than rethrown. Queued MediaStore deletions are
         * flushed either way.
         */
        public boolean moveFiles(List<TrashItem> files) {
            if (files == null || files.size() == 0 || isStopped()) {
                return false;
            }

            try {
                // Moving removes the sources; copying leaves them in place.
                if (toExternal) {
                    if (!moveEntriesDeleting(files)) {
                        return false;
                    }
                } else {
                    if (!copyEntries(files)) {
                        return false;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
                failed = true;
                if (StringUtils.isNotEmpty(e.getMessage())) {
                    errorMessage = e.getMessage();
                }
                error = e;
            } finally {
                flushBatch();
            }

            return true;
        }

        private boolean moveEntriesDeleting(List<TrashItem> files) throws IOException {
            for (TrashItem file : files) {
                if (isStopped()) {
                    return false;
                }

                // The target keeps the entry's name inside destDir: an entry "a.jpg" with destDir
                // "/sdcard/out" targets "/sdcard/out/a.jpg".
                RelocatedFile target = new RelocatedFile(file.getFile(), new File(destDir, file.getName()));

                if (file.isDirectory()) {
                    if (!moveTree(target, file)) {
                        return false;
                    }
                } else {
                    if (!moveFile(target)) {
                        return false;
                    }
                }

                // Afterwards the entry's source path is passed to TrashFiles.deleteEmptyDirectory.
                TrashFiles.deleteEmptyDirectory(file.getFile());
            }

            return true;
        }

        private boolean copyEntries(List<TrashItem> files) throws IOException {
            for (TrashItem file : files) {
                if (isStopped()) {
                    return false;
                }

                RelocatedFile target = new RelocatedFile(file.getFile(), new File(destDir, file.getName()));

                if (file.isDirectory()) {
                    if (!copyTree(target, file)) {
                        return false;
                    }
                } else {
                    if (!copyFile(target)) {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Breadth-first walk. queue holds source directories still to visit, itemsForCrypto maps
         * each source path to its TrashItem, which listChildren needs, and destDirs maps it to the
         * matching target path. Files among the children are moved at once; subdirectories are
         * queued with their target path extended by their name.
         */
        private boolean moveTree(TrashItemBase root, TrashItem rootItem) throws IOException {
            LinkedList queue = new LinkedList();
            queue.add(root.getSourceFile());
            HashMap itemsForCrypto = new HashMap();
            itemsForCrypto.put(root.getSourceFile().getAbsolutePath(), rootItem);
            HashMap destDirs = new HashMap();
            destDirs.put(root.getSourceFile().getAbsolutePath(), root.getTargetPath());

            try {
                while (queue.size() > 0) {
                    File dir = (File) queue.removeFirst();

                    TrashItem currentItem = (TrashItem) itemsForCrypto.get(dir.getAbsolutePath());
                    String currentDestPath = (String) destDirs.get(dir.getAbsolutePath());

                    List<TrashItem> children = helper.getCleaner().listChildren(dir, currentItem);

                    if (children == null || children.size() <= 0) {
                        // No children means the current value for dir is a file
                        if (!moveFile(new RelocatedFile(dir, new File(currentDestPath)))) {
                            return false;
                        }
                        continue;
                    }

                    // Example: with total 5 and done 2, a directory with 3 children raises the
                    // total to 8 before any of them is moved.
                    totalCount += children.size();
                    publishProgress(new String[]{dir.getName(), "" + totalCount, "" + doneCount});

                    for (TrashItem cipherEntry : children) {
                        if (!cipherEntry.isDirectory()) {
                            if (!moveFile(new RelocatedFile(
                                    cipherEntry.getFile(),
                                    new File(currentDestPath, cipherEntry.getName())))) {
                                return false;
                            }
                        } else {
                            itemsForCrypto.put(
                                    cipherEntry.getFile().getAbsolutePath(),
                                    cipherEntry);
                            destDirs.put(
                                    cipherEntry.getFile().getAbsolutePath(),
                                    new File(currentDestPath, cipherEntry.getName()).getAbsolutePath());
                            // A subdirectory's item and target path are recorded before it is
                            // queued, so both lookups succeed when it is dequeued.
                            queue.add(cipherEntry.getFile());
                        }

                        // Checked after each child, so a cancel or dismiss stops the walk after at
                        // most one more file.
                        if (isStopped()) {
                            return false;
                        }
                    }
                }
            } finally {
                // The finally block clears the maps on every exit, including early returns and
                // exceptions.
                itemsForCrypto.clear();
                destDirs.clear();
            }

            return true;
        }

        private boolean moveFile(RelocatedFile f) throws IOException {
            ErrorLogger.debug(logTag, f.getSourceFile() + " -> " + f.getTargetFile());
            // Counting and publishing happen before the existence check, so a source that has
            // already disappeared still advances progress and counts as done.
            doneCount++;
            publishProgress(new String[]{f.getTargetFile().getName(), "" + totalCount, "" + doneCount});

            if (f.getSourceFile() != null && f.getSourceFile().exists() == false) {
                return true;
            }

            // The shared finished flag goes along with the conflict mode; without overwrite, the
            // move uses ReqConfirm.
            if (!f.move(overwrite ? TrashEntry.ConflictMode.OverWrite : TrashEntry.ConflictMode.ReqConfirm, finished)) {
                return false;
            }

            // Queue a MediaStore delete when the source no longer exists
            try {
                // If the source still exists after the move, or on API 26 or later, the helper
                // deletes it. Otherwise a delete of the MediaStore row for its old path is queued.
                if (f.getSourceFile().exists()
                        || FileUtils2.isApi26OrLater()) {
                    helper.deleteTrashFile(f.getSourceFile());
                } else {
                    Uri uri = MediaStore.Files.getContentUri("external");
                    // The selection matches rows whose _data column equals the old source path.
                    ContentProviderOperation op = ContentProviderOperation
                            .newDelete(uri)
                            .withSelection("_data=?", new String[]{f.getSourceFile().getPath()})
                            .build();
                    pendingOps.add(op);
                    // The queue is applied each time it reaches 100 operations; the rest is
                    // applied in moveFiles' finally block.
                    if (pendingOps.size() >= 100) {
                        flushBatch();
                    }
                }

                // For media targets, the target path is also passed to the helper's
                // deleteTrashFile.
                if (TrashFiles.isMediaFile(f.getTargetFile())) {
                    helper.deleteTrashFile(new File(f.getTargetPath()));
                }
            } catch (IOException e) {
                // Cleanup failures are only logged; the file still counts as moved.
                ErrorLogger.logException(e);
            }

            return true;
        }

        /**
         * Same breadth-first walk as moveTree, but each file goes through copyFile, so sources
         * stay in place and nothing is queued for MediaStore.
         */
        private boolean copyTree(TrashItemBase root, TrashItem rootItem) throws IOException {
            LinkedList queue = new LinkedList();
            queue.add(root.getSourceFile());
            HashMap itemsForCrypto = new HashMap();
            itemsForCrypto.put(root.getSourceFile().getAbsolutePath(), rootItem);
            HashMap destDirs = new HashMap();
            destDirs.put(root.getSourceFile().getAbsolutePath(), root.getTargetPath());

            try {
                while (queue.size() > 0) {
                    File dir = (File) queue.removeFirst();

                    TrashItem currentItem = (TrashItem) itemsForCrypto.get(dir.getAbsolutePath());
                    String currentDestPath = (String) destDirs.get(dir.getAbsolutePath());

                    List<TrashItem> children = helper.getCleaner().listChildren(dir, currentItem);

                    if (children == null || children.size() <= 0) {
                        // No children means the current value for dir is a file
                        if (!copyFile(new RelocatedFile(dir, new File(currentDestPath)))) {
                            return false;
                        }
                        continue;
                    }

                    totalCount += children.size();
                    publishProgress(new String[]{dir.getName(), "" + totalCount, "" + doneCount});

                    for (TrashItem cipherEntry : children) {
                        if (!cipherEntry.isDirectory()) {
                            if (!copyFile(new RelocatedFile(
                                    cipherEntry.getFile(),
                                    new File(currentDestPath, cipherEntry.getName())))) {
                                return false;
                            }
                        } else {
                            itemsForCrypto.put(
                                    cipherEntry.getFile().getAbsolutePath(),
                                    cipherEntry);
                            destDirs.put(
                                    cipherEntry.getFile().getAbsolutePath(),
                                    new File(currentDestPath, cipherEntry.getName()).getAbsolutePath());
                            queue.add(cipherEntry.getFile());
                        }

                        if (isStopped()) {
                            return false;
                        }
                    }
                }
            } finally {
                itemsForCrypto.clear();
                destDirs.clear();
            }

            return true;
        }

        private boolean copyFile(RelocatedFile f) throws IOException {
            ErrorLogger.debug(logTag, f.getSourceFile() + " -> " + f.getTargetFile());
            doneCount++;
            publishProgress(new String[]{f.getTargetFile().getName(), "" + totalCount, "" + doneCount});

            if (f.getSourceFile() != null && f.getSourceFile().exists() == false) {
                return true;
            }

            // Uses the same conflict mode and shared finished flag as moveFile.
            if (!f.copy(overwrite ? TrashEntry.ConflictMode.OverWrite : TrashEntry.ConflictMode.ReqConfirm, finished)) {
                return false;
            }

            try {
                // As in moveFile, media targets are passed to the helper's deleteTrashFile, and
                // failures are only logged.
                if (TrashFiles.isMediaFile(f.getTargetFile())) {
                    helper.deleteTrashFile(new File(f.getTargetPath()));
                }
            } catch (IOException e) {
                ErrorLogger.logException(e);
            }

            return true;
        }

        /**
         * Applies the queued deletions against the "media" authority. The queue is cleared even
         * when applyBatch throws, so a failed batch is not retried.
         */
        private void flushBatch() {
            if (pendingOps.size() > 0) {
                try {
                    ContentProviderResult[] results = ImageViewerApp.getInstance().getContentResolver()
                            .applyBatch("media", pendingOps);
                    if (results != null && results.length > 0) {
                        // Only the first result's row count is logged.
                        ErrorLogger.debug(logTag, "" + results[0].count);
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
                pendingOps.clear();
            }
        }

        private boolean isStopped() {
            // Work stops if the dialog was dismissed, the finished flag is set or the task was
            // cancelled.
            return dismissed || finished.get() || isCancelled();
        }

        public void cancelMove() {
            // Setting finished lets the loops and the running file operation that holds the flag
            // see the stop; a second call does nothing.
            if (!finished.get()) {
                finished.set(true);
                cancel(false);
            }
        }
    }

    /**
     * Set to null by finishMove once the task is done.
     */
    private Context context;
    private List<TrashItem> files;
    private File destDir;
    /**
     * True selects moving with source deletion, false selects copying; it also decides whether the
     * space check is forced.
     */
    private boolean toExternal;
    private boolean overwrite;
    private CalculateUsableSpaceTask spaceTask;
    private MoveTask moveTask;
    private TaskWithExtras<Boolean> onSuccess;
    private TaskWithExtras<Exception> onError;
    private boolean dismissed;
    /**
     * Raised once per file handled by moveFile or copyFile and published as the progress value.
     */
    private int doneCount;
    private int totalCount;

    /**
     * The constructor only stores its arguments; the work starts in onCreate.
     */
    protected MoveFromHiddenZoneProgressDialog(Context context, List<TrashItem> files, File destDir, boolean toExternal, boolean overwrite, TaskWithExtras<Boolean> onSuccess, TaskWithExtras<Exception> onError) {
        super(context);
        this.context = context;
        this.files = files;
        this.destDir = destDir;
        this.toExternal = toExternal;
        this.overwrite = overwrite;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    private void startMove() {
        // Only the top-level source files go to the space check; the loop ends at whichever of the
        // list or the array runs out first.
        File[] sourceFiles = new File[files.size()];
        int ii = 0;
        for (Iterator<TrashItem> it = files.iterator(); it.hasNext() && ii < sourceFiles.length; ii++) {
            TrashItem f = it.next();
            sourceFiles[ii] = f.getFile();
        }

        this.spaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.SpaceCheckCallback() {
            @Override
            public void onResult(boolean enoughSpace) {
                // A dismissed dialog starts nothing, even when there is enough space.
                if (!dismissed) {
                    if (enoughSpace) {
                        // The move task gets a new TrashManager and the overwrite choice, and it
                        // is started with a one-element Void array holding null, as runMove
                        // expects.
                        moveTask = new MoveTask(new TrashManager(), overwrite);
                        moveTask.startTask(new Void[]{
                            (Void) null
                        });
                    } else {
                        ToastUtil.showToastResWithDuration(context, R.string.no_space_fail, Toast.LENGTH_LONG);
                        dismiss();
                    }
                }
            }
        });

        // The space check is forced when copying, or when the destination lies outside the
        // external storage root. A move to a folder under that root leaves the setting at the
        // task's default.
        if (!toExternal || (destDir != null && !destDir.getAbsolutePath().startsWith(
                Environment.getExternalStorageDirectory().getAbsolutePath()))) {
            this.spaceTask.setSpaceCheckRequired(true);
        }

        this.spaceTask.startTask(sourceFiles);
    }
}
