/*
 * Moves a list of files and folders into the recycle bin through TrashManager entries; the list
 * holds names relative to request.folder and is read from a cache file. execute walks the
 * top-level items and sends each folder to trashTree, which walks it breadth-first and moves its
 * files and empty folders through trashItem. Folder entries already made are kept in
 * parentEntries, so nested items are placed under their parent's entry. MediaStore deletes for
 * moved media wait in pendingOps, and flushBatch applies them in groups of 30 and once more after
 * the loop. Progress lives in shared counters and goes out through postEvent as a Start event,
 * throttled Update events and one End event.
 */
package pelmelix.movemodule;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.CacheStore;
import trashcan.model.TrashEntry;
import trashcan.storage.TrashFiles;
import trashcan.storage.TrashManager;
import trashcan.task.FileTask;

/**
 * move to trash task
 */
public class MoveToTrashTask {

    private static final String TAG = MoveToTrashTask.class.getSimpleName();

    private HiddenzoneService service;
    private HiddenzoneService.WorkInfo request;
    /**
     * Time of the last posted event in milliseconds. publishProgress sends an Update only after
     * more than a second has passed, and every posted event resets this value, Start and End
     * included.
     */
    private long lastUpdateTime = 0;
    private final FileTask.TaskType backend;
    private TrashManager trashManager;
    /**
     * MediaStore delete operations waiting to be applied. trashItem adds to it, and flushBatch
     * applies and clears it when it holds 30 operations and again when the loop in execute ends.
     */
    private ArrayList<ContentProviderOperation> pendingOps = new ArrayList<>();
    /**
     * Maps the absolute path of each source folder that already has a trash entry to that entry,
     * so a child folder's entry can be chained to its parent's. execute clears it at the start of
     * each run, so entries from an earlier run are never used as parents.
     */
    private HashMap<String, TrashEntry> parentEntries = new HashMap<>();

    /**
     * Counts shown in the End message. A folder with contents is counted in trashTree, an empty
     * folder is counted in trashItem after it moves, and each file is counted in trashItem.
     */
    private int dirCount = 0;
    private int fileCount = 0;

    //==publish progress
    /** title string */
    private String jobName;
    /** current file name */
    private String currentName;
    private long progressMax;
    private long progressValue;
    /**
     * totalFiles starts as the number of top-level items and grows by the child count of each
     * listed folder. processedFiles rises once per listed folder and once per item passed to
     * trashItem, so the two match once every item is handled.
     */
    private long totalFiles;
    private long processedFiles;
    //==

    public MoveToTrashTask(HiddenzoneService service, HiddenzoneService.WorkInfo request) {
        this.service = service;
        this.request = request;
        this.backend = FileTask.TaskType.RECYCLE_BIN;
        trashManager = new TrashManager();
    }

    public enum MoveStage {
        Start,
        End,
        Update
    }

    public static class MoveProgressEvent {
        public MoveStage stage;
        public String message;
        public boolean cancelled;

        public String currentName;
        public long progressMax;
        public long progressValue;
        public String jobName;
        public long totalFiles;
        public long processedFiles;

        public MoveProgressEvent(MoveStage stage, String message, boolean cancelled) {
            this.stage = stage;
            this.message = message;
            this.cancelled = cancelled;
        }
    }

    /**
     * start move to trash can
     * @param context
     */
    public void execute(Context context) {
        // Decides which End message the outer finally builds. It is set by a failed name load or
        // by any exception.
        boolean failed = false;

        try {
            parentEntries.clear();
            //start
            postEvent(new MoveProgressEvent(MoveStage.Start, "", request.cancelFlag.get()));

            // With no folder or no cache name nothing is moved, but the finally block still posts
            // End with zero counts.
            if (StringUtils.isNotEmpty(request.folder) && StringUtils.isNotEmpty(request.cacheFileName)) {
                //enable write?
                File file = new File(request.folder);
                // A source folder that cannot be written fails the whole job before any names are
                // read, through the catch below.
                boolean anyWrite = file != null && file.canWrite();
                if (!anyWrite) {
                    throw new IOException(context.getString(R.string.msg_failed_to_move_trash));
                }

                //load item names
                String[] relativePaths = null;
                // Item names are loaded only when the source is a directory; for a plain-file
                // source the list stays empty and nothing is moved. A load error returns early,
                // and the outer finally posts End with the failed flag.
                if (file.exists() && file.isDirectory()) {
                    try {
                        relativePaths = CacheStore.loadStringArray(context, request.cacheFileName);
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                        failed = true;
                        return;
                    }
                }

                // Returning here skips the move loop; the finally block still posts End, with the
                // cancelled message.
                if (request.cancelFlag.get()) {
                    return;
                }

                ArrayList<File> items = new ArrayList<>();
                File one;

                // Each name is resolved against request.folder. A null or empty list gives zero
                // items, and the job then only reports 0 of 0.
                if (relativePaths != null && relativePaths.length > 0) {
                    for (String item : relativePaths) {
                        one = new File(file, item);
                        items.add(one);
                    }
                }

                //make temp trash job name
                this.progressMax = 100L;
                this.progressValue = 0L;

                this.jobName = context.getString(R.string.to_trash_job);
                this.totalFiles = items.size();
                this.processedFiles = 0;
                // Start was posted a moment ago, so this call usually falls inside the one-second
                // window and sends nothing.
                publishProgress(progressMax, progressValue, totalFiles, processedFiles);

                try {

                    for (int i = 0; i < items.size(); i++) {
                        if (request.cancelFlag.get()) {
                            return;
                        }

                        File lower = items.get(i);
                        TrashEntry trashEntry;
                        boolean result;

                        // A folder goes through trashTree with a null parent entry; a plain file
                        // gets its entry directly and is moved by trashItem.
                        if (lower.isDirectory()) {
                            result = trashTree(lower, null);

                        } else {
                            trashEntry = trashManager.createTrashEntry(backend, lower, null);
                            result = trashItem(trashEntry);
                        }

                        // On success the source path is passed to deleteEmptyDirectory. A failure
                        // raises an IOException unless it came from a cancel, in which case the
                        // next loop check returns.
                        if (result) {
                            TrashFiles.deleteEmptyDirectory(lower);
                        } else if (!request.cancelFlag.get()) {
                            throw new IOException(context.getString(R.string.msg_failed_to_move_trash));
                        }
                    }

                } finally {
                    // Runs on success, cancel and error alike, so operations queued below the
                    // batch limit of 30 are still applied.
                    flushBatch();
                }

                publishProgress(progressMax, progressValue, totalFiles, processedFiles);
            }
        } catch (Exception e) {
            failed = true;
            ErrorLogger.logException(e);

        } finally {
            //progress message
            String stepString;
            // Failure takes precedence over cancel, so a job that failed after a cancel still
            // reports failure. Each message receives the folder count and then the file count.
            if (failed) {
                stepString = String.format(context.getString(R.string.moved_trash_n_directories_and_n_files_and_failed),
                    dirCount, fileCount);
            } else if (request.cancelFlag.get()) {
                stepString = String.format(context.getString(R.string.moved_trash_n_directories_and_files_and_canceled),
                    dirCount, fileCount);
            } else {
                stepString = String.format(context.getString(R.string.moved_trash_n_directories_and_n_files),
                    dirCount, fileCount);
            }

            //end
            postEvent(new MoveProgressEvent(MoveStage.End, stepString, request.cancelFlag.get()));
        }
    }

    /**
     * move file with tree
     * @param parent - top most parent
     * @param trashEntry - trash entry
     * @return false on fail
     * @throws IOException
     */
    private boolean trashTree(File parent, TrashEntry trashEntry) throws IOException {
        //walk the tree breadth-first
        if (request.cancelFlag.get()) {
            return false;
        }

        // Queue of folders still to visit. It starts with the top folder, and each subfolder is
        // appended when its parent is listed.
        LinkedList<File> files = new LinkedList<>();
        files.add(parent);
        File dir;
        File[] child;

        while (files.size() > 0) {
            if (request.cancelFlag.get()) {
                return false;
            }

            dir = files.removeFirst();
            // A folder with contents is not moved itself. It gets an entry registered in
            // parentEntries, its files move under that entry, and its subfolders wait in the
            // queue. Example: for /s/a holding x.txt and folder b, /s/a gets entry A, x.txt moves
            // under A, and b is listed later with its own entry chained to A.
            if ((child=dir.listFiles()) != null && child.length > 0) {
                processedFiles += 1;
                totalFiles += child.length;
                dirCount++;
                trashEntry = createEntry(backend, dir);
                ErrorLogger.debug(TAG, "1) " + dir.getAbsolutePath() + " -> " + trashEntry.getTargetPath());

                for (File f : child) {

                    if (!f.isDirectory()) {
                        TrashEntry fEntry = trashManager.createTrashEntry(backend, f, trashEntry);
                        // One failed file stops the whole walk; execute then throws unless the job
                        // was cancelled.
                        if (!trashItem(fEntry)) {
                            return false;
                        }

                    } else {
                        files.add(f);
                    }

                    if (request.cancelFlag.get()) {
                        return false;
                    }
                }

            } else {

                // An empty folder, or one whose listing is null, is moved whole. For a folder
                // below the top, its parent's entry is looked up in parentEntries; if that is
                // missing, the last entry made is used, and if both are missing a new entry is
                // made for the parent.
                if (parent != dir) {
                    TrashEntry fEntry = null;

                    if (dir.getParentFile() != null && parentEntries.containsKey(dir.getParentFile().getAbsolutePath())) {
                        fEntry = parentEntries.get(dir.getParentFile().getAbsolutePath());
                    } else {
                        fEntry = trashEntry;
                    }

                    if (fEntry == null) {
                        fEntry = createEntry(backend, dir.getParentFile());
                    }

                    ErrorLogger.debug(TAG, "2) " + dir.getAbsolutePath() + " -> " + fEntry.getTargetPath());
                    trashEntry = fEntry;
                }

                // When the top folder itself lists nothing, trashEntry is still the null argument,
                // so the folder is moved as a top-level entry.
                if (!trashItem(trashManager.createTrashEntry(backend, dir, trashEntry))) {
                    return false;
                }
            }
        }

        // true means every visited item moved; execute then passes the top folder to
        // deleteEmptyDirectory.
        return true;
    }

    /**
     * Makes a folder's trash entry, chained to its parent folder's entry when that parent is
     * already registered. The result is stored under the folder's absolute path; a null entry is
     * returned but not stored.
     */
    private TrashEntry createEntry(FileTask.TaskType backend, File parent) {
        TrashEntry trashEntry = null;

        if (parent.getParentFile() != null && parentEntries.containsKey(parent.getParentFile().getAbsolutePath())) {
            trashEntry = trashManager.createTrashEntry(backend, parent, parentEntries.get(parent.getParentFile().getAbsolutePath()));
        } else {
            trashEntry = trashManager.createTrashEntry(backend, parent, null);
        }

        if (trashEntry != null) {
            parentEntries.put(parent.getAbsolutePath(), trashEntry);
        }

        return trashEntry;
    }

    /**
     * move
     * @param trashEntry trash entry
     * @return false on fail
     * @throws IOException
     */
    private boolean trashItem(TrashEntry trashEntry) throws IOException {

        if (request.cancelFlag.get()) {
            return false;
        }

        // Read before the move, because afterwards the source path may no longer exist and
        // isDirectory would then report false.
        boolean isDir = trashEntry.getSourceFile().isDirectory();
        processedFiles++;
        boolean result;
        currentName = trashEntry.getSourceFile().getName();
        // Each item shows as 1 of 100 before the move and 100 of 100 after it. These are per-item
        // values, not job-wide ones.
        progressValue = 1;
        progressMax = 100;
        publishProgress(progressMax, progressValue, totalFiles, processedFiles);

        // The move uses the Rename conflict mode and receives the cancel flag.
        result = trashEntry.move(TrashEntry.ConflictMode.Rename, request.cancelFlag);

        if (result) {
            try {
                // Only media files get MediaStore cleanup. If the source no longer exists and
                // isApi26OrLater is false, a delete by DATA path is queued; otherwise the source
                // path goes to deleteTrashFile.
                if (TrashFiles.isMediaFile(trashEntry.getSourceFile())) {
                    File original = trashEntry.getSourceFile();

                    if (!original.exists() && !FileUtils2.isApi26OrLater()) {
                        Uri uri = MediaStore.Files.getContentUri("external");
                        pendingOps.add(
                            ContentProviderOperation.newDelete(uri)
                                .withSelection(MediaStore.Files.FileColumns.DATA + "=?", new String[]{original.getPath()})
                                .build()
                        );

                        //checking queue maximum
                        if (pendingOps.size() >= 30) {
                            // Applying every 30 operations keeps each batch bounded; whatever
                            // remains is applied by the finally in execute.
                            flushBatch();
                        }

                    } else {
                        trashManager.deleteTrashFile(trashEntry.getSourceFile());
                    }
                }
            } catch (IOException ioe) {
                // A cleanup error is only logged; the move still counts and result stays true.
                ErrorLogger.logException(ioe);
            }

            if (isDir) {
                dirCount++;
            } else {
                fileCount++;
            }
        }


        progressValue = progressMax;
        publishProgress(progressMax, progressValue, totalFiles, processedFiles);
        return result;
    }

    /**
     * Applies all queued operations in one applyBatch call on the MediaStore authority through the
     * application's ContentResolver and logs only the first result's row count. The list is
     * cleared even when the batch throws, so failed operations are logged and dropped, not
     * retried.
     */
    private void flushBatch() {
        if (pendingOps.size() > 0) {
            try {
                ContentProviderResult[] updateResult = ImageViewerApp.getInstance().getContentResolver().applyBatch(MediaStore.AUTHORITY, pendingOps);

                if (updateResult != null && updateResult.length > 0) {
                    ErrorLogger.debug(TAG, updateResult[0].count + "");
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }

            pendingOps.clear();
        }
    }

    /**
     * Builds "(done/total) percent%" from the shared counters, for example "(3/12) 25%". With a
     * total of 0 the rate is NaN, and its int cast gives 0%. Nothing is sent within 1000 ms of the
     * last posted event.
     */
    public void publishProgress(Long... progress) {
        //check event timing to update
        if (System.currentTimeMillis() - lastUpdateTime > 1000) {
            //progress string
            double progressRate = (double)processedFiles / (double)totalFiles;
            int progressInt = (int)(progressRate * 100.0);
            String str = String.format("(%d/%d) %d%%", (processedFiles), (totalFiles), progressInt);

            //update
            postEvent(new MoveProgressEvent(MoveStage.Update, str, request.cancelFlag.get()));
        }
    }

    /**
     * Copies the current counters and names into the event and hands it to the service on the
     * calling thread. It then posts the same object to the event bus through the UI handler.
     */
    private void postEvent(MoveProgressEvent event) {
        event.currentName = currentName;
        event.progressMax = progressMax;
        event.progressValue = progressValue;
        event.totalFiles = totalFiles;
        event.processedFiles = processedFiles;
        event.jobName = jobName;

        service.handleJobEvent(EventBusHelper.EventType.MoveToTrashCan, event);

        //send event to event-bus
        final MoveProgressEvent ev = event;
        ImageViewerApp.getInstance().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBusHelper.postEvent(new EventBusHelper.BusEvent(EventBusHelper.EventType.MoveToTrashCan, ev));
            }
        });

        // Set after every event, so Start and End also hold off the next Update for a second.
        lastUpdateTime = System.currentTimeMillis();
    }
}
