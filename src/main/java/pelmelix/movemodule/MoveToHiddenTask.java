/*
 * Moves a list of names, read from a cached string array and resolved against a writable folder,
 * into a hidden trash area through TrashManager and TrashEntry, reporting progress as it goes.
 * moveToHidden drives the run: it checks the request, loads the names, creates a .nomedia marker,
 * then sends directories through moveTree and plain files through moveEntry. moveTree walks
 * directories breadth first, and resolveEntry with resultCache files each moved item under the
 * entry made for its parent directory. The counters are shared state that dispatch copies into
 * each ProgressEvent for the service and the event bus, while MediaStore deletions are queued and
 * applied in batches by flushBatch.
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
import org.test.flashtest.util.CacheStore;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import trashcan.model.TrashEntry;
import trashcan.storage.TrashFiles;
import trashcan.storage.TrashManager;
import trashcan.task.FileTask;

public class MoveToHiddenTask {

    private static final String TAG = MoveToHiddenTask.class.getSimpleName();

    /**
     * service receives every event synchronously; request supplies the folder, the cache file name
     * and the cancel flag that is polled throughout the run.
     */
    private HiddenzoneService service;
    private HiddenzoneService.WorkInfo request;

    /**
     * Time of the last dispatched event; publishProgress sends an Update only when more than 1000
     * ms have passed since then.
     */
    private long lastUpdate = 0L;

    /**
     * progressMax and progressValue describe the current item only: moveEntry sets the value to 1
     * before a move and to progressMax after it.
     */
    private long progressMax;    // 100 -> 100%
    private long progressValue;
    /**
     * Starts as the number of top-level names and grows as moveTree expands each non-empty
     * directory.
     */
    private long totalCount;    // total
    private long doneCount;    // done
    private String currentName;
    private String title;


    public MoveToHiddenTask(final HiddenzoneService service, final HiddenzoneService.WorkInfo job) {
        this.service = service;
        this.request = job;
        taskType = FileTask.TaskType.HIDDEN_ZONE;
        fileOps = new TrashManager();
    }

    private final FileTask.TaskType taskType;
    /**
     * MediaStore delete operations waiting to be applied; flushed once 30 are queued and again
     * when the main loop ends.
     */
    private ArrayList<ContentProviderOperation> pendingOps = new ArrayList<>();
    /**
     * Maps a source directory's absolute path to the entry created for it, so its children can be
     * moved under that entry; cleared at the start of each run.
     */
    private HashMap<String, TrashEntry> resultCache = new HashMap<>();
    private TrashManager fileOps;

    /**
     * Counts shown in the End message; dirCount rises for each non-empty directory expanded in
     * moveTree and for each directory moved whole by moveEntry.
     */
    private int dirCount = 0;
    private int fileCount = 0;

    /**
     * Always ends with an End event (from the finally block), even on invalid params, a load
     * failure or an early return; those paths report zero counts, and only a load failure an error.
     */
    public void moveToHidden(Context ctx) {
        resultCache.clear();
        boolean isError = false;
        try {
            dispatch(new ProgressEvent(Stage.Start, "", request.cancelFlag.get()));

            if (!StringUtils.isNotEmpty(request.folder) || !StringUtils.isNotEmpty(request.cacheFileName)) {
                // skip due to invalid params
                return;
            }

            boolean canWrite = false;
            File targetHiddenDir = new File(request.folder);
            if (targetHiddenDir != null && targetHiddenDir.canWrite()) {
                canWrite = true;
            }
            // An unwritable folder throws here, is caught below and produces the failed End
            // message.
            if (!canWrite) {
                throw new IOException(ctx.getString(R.string.msg_failed_to_move_hidden_cabinet));
            }

            String[] files = null;
            // If the folder is not a directory, files stays null, the list stays empty and the run
            // finishes with zero items.
            if (targetHiddenDir.exists() && targetHiddenDir.isDirectory()) {
                try {
                    files = CacheStore.loadStringArray(ctx, request.cacheFileName);
                } catch(Exception e) {
                    ErrorLogger.logException(e);
                    isError = true;
                    return;
                }
            }

            if (request.cancelFlag.get()) {
                return;
            }

            boolean bNext = true;
            ArrayList<File> checkedList = new ArrayList<>();
            if (files != null && files.length > 0) {
                for(String name : files) {
                    // Cached names are relative to the target folder.
                    File target = new File(targetHiddenDir, name);
                    checkedList.add(target);
                }
            }

            // 2) move
            progressMax = 100;
            progressValue = 0;
            title = ctx.getString(R.string.to_hidden_cabinet);
            totalCount = checkedList.size();
            doneCount = 0;
            // Since the Start event has just set lastUpdate, this first Update is normally
            // throttled away.
            publishProgress(progressMax, progressValue, totalCount, doneCount);

            try {
                for (int i = 0; i < checkedList.size(); i++) {
                    if (request.cancelFlag.get()) {
                        bNext = false;
                        break;
                    }
                    File file = checkedList.get(i);

                    // add .nomedia
                    if (i == 0) {
                        String path = fileOps.resolvePath(fileOps.getSafePath(file));
                        path += "/.HiddenCabinet";
                        if (StringUtils.isNotEmpty(path)) {
                            File trashPath = new File(path);
                            if (!trashPath.exists()) {
                                trashPath.mkdirs();
                            }
                            File nomediaFile = new File(trashPath, ".nomedia");
                            if (!nomediaFile.exists()) {
                                nomediaFile.createNewFile();
                            }
                        }
                    }

                    boolean bRet = false;
                    if (file.isDirectory()) {
                        bRet = moveTree(file, null);
                    } else {
                        TrashEntry entry = fileOps.createTrashEntry(taskType, file, null);
                        bRet = moveEntry(entry);
                    }
                    // After a successful move, deleteEmptyDirs removes any directory tree left
                    // behind with no files in it.
                    if (bRet) {
                        deleteEmptyDirs(file);
                    } else {
                        // A failed move while not canceled aborts the loop; a failure caused by
                        // canceling is not an error, and the next iteration's flag check ends the
                        // loop.
                        if (!request.cancelFlag.get()) {
                            throw new IOException(ctx.getString(R.string.msg_failed_to_move_hidden_cabinet));
                        }
                    }
                }

            } finally {
                // Applies queued MediaStore deletes even when the loop throws.
                flushBatch();
            }
            // no final progress update when the loop was canceled
            if (bNext) {
                publishProgress(progressMax, progressValue, totalCount, doneCount);
            }

        } catch (Exception e) {
            isError = true;
            ErrorLogger.logException(e);
        } finally {
            // Message priority: any error wins, then cancellation, then normal completion.
            String msg = null;
            if (isError) {
                msg = String.format(ctx.getString(R.string.moved_hidden_n_directories_and_n_files_and_failed), dirCount, fileCount);
            } else {
                msg = request.cancelFlag.get() ?
                        String.format(ctx.getString(R.string.moved_hidden_n_directories_and_files_and_canceled), dirCount, fileCount) :
                        String.format(ctx.getString(R.string.moved_hidden_n_directories_and_n_files), dirCount, fileCount);
            }
            dispatch(new ProgressEvent(Stage.End, msg, request.cancelFlag.get()));
        }

    }

    /**
     * Moves the tree under root one item at a time and returns false as soon as the run is
     * canceled or any move fails.
     */
    private boolean moveTree(File root, TrashEntry parent) throws IOException {
        if (request.cancelFlag.get()) {
            return false;
        }

        // Used as a FIFO queue, so the walk is breadth first and a directory's entry is cached
        // before its subdirectories are visited.
        LinkedList<File> stack = new LinkedList<>();
        stack.add(root);
        while (stack.size() > 0) {
            if (request.cancelFlag.get()) {
                return false;
            }

            File parentFile = stack.removeFirst();
            File[] children = parentFile.listFiles();
            if (children != null && children.length > 0) {
                // create target dir
                doneCount++;
                totalCount += children.length;

                dirCount++;
                // Creates and caches this directory's entry; its files are moved under it, and its
                // subdirectories find it by path later.
                parent = resolveEntry(taskType, parentFile);
                ErrorLogger.logDebug(TAG, "1) " + parentFile.getAbsolutePath() + " -> " + parent.getName());

                // move to target dir
                for (File child : children) {
                    if (!child.isDirectory()) {
                        TrashEntry entry = fileOps.createTrashEntry(taskType, child, parent);
                        if (!moveEntry(entry)) {
                            return false;
                        }
                    } else {
                        stack.add(child);
                    }
                    if (request.cancelFlag.get()) {
                        return false;
                    }
                }
            } else {
                // add dirs to target
                TrashEntry entry = parent;
                // An empty root keeps the caller's parent, which is null from moveToHidden; any
                // other directory looks up its parent's cached entry and creates one if none is
                // cached.
                if (root != parentFile) {
                    if (parentFile.getParentFile() != null && resultCache.containsKey(parentFile.getParentFile().getAbsolutePath())) {
                        entry = resultCache.get(parentFile.getParentFile().getAbsolutePath());
                    }
                    if (entry == null) {
                        entry = resolveEntry(taskType, parentFile.getParentFile());
                    }
                    ErrorLogger.logDebug(TAG, "2) " + parentFile.getAbsolutePath() + " -> " + entry.getName());
                }
                TrashEntry target = fileOps.createTrashEntry(taskType, parentFile, entry);
                if (!moveEntry(target)) {
                    return false;
                }
                // Keeps the entry used here as the default parent for the next directory taken
                // from the queue.
                parent = entry;
            }
        }

        return true;
    }

    /**
     * Creates the entry for f under its parent directory's cached entry when there is one,
     * otherwise with no parent, and caches any non-null result under f's absolute path.
     */
    private TrashEntry resolveEntry(FileTask.TaskType taskType, File f) {
        TrashEntry ret = null;
        if (f.getParentFile() != null && resultCache.containsKey(f.getParentFile().getAbsolutePath())) {
            TrashEntry cachedEntry = resultCache.get(f.getParentFile().getAbsolutePath());
            ret = fileOps.createTrashEntry(taskType, f, cachedEntry);
        } else {
            ret = fileOps.createTrashEntry(taskType, f, null);
        }
        if (ret != null) {
            resultCache.put(f.getAbsolutePath(), ret);
        }
        return ret;
    }

    /**
     * Moves one entry with rename-on-conflict, updates counters and progress, and on success
     * removes the media index entry for the source.
     */
    private boolean moveEntry(TrashEntry entry) throws IOException {
        if (request.cancelFlag.get()) {
            return false;
        }

        // Read before the move, because the source may be gone afterwards.
        boolean isDir = entry.getSourceFile().isDirectory();
        ++doneCount;
        currentName = entry.getSourceFile().getName();
        progressValue = 1;
        progressMax = 100;
        publishProgress(progressMax, progressValue, totalCount, doneCount);

        boolean bRet = entry.move(TrashEntry.ConflictMode.Rename, request.cancelFlag);
        if (bRet) {
            try {
                if (TrashFiles.isMediaFile(entry.getSourceFile())) {
                    // Before API 26, when the source no longer exists, its MediaStore row is
                    // deleted by matching the DATA path; otherwise TrashManager deletes the source
                    // file.
                    if (!entry.getSourceFile().exists() && !FileUtils2.isApi26OrLater()) {
                        Uri externalContentUri = MediaStore.Files.getContentUri("external");
                        pendingOps.add(
                                ContentProviderOperation.newDelete(externalContentUri)
                                        .withSelection(MediaStore.MediaColumns.DATA + "=?", new String[]{entry.getSourceFile().getPath()})
                                        .build()
                        );
                        // Keeps each applyBatch call to at most 30 operations.
                        if (pendingOps != null && pendingOps.size() >= 30) {
                            flushBatch();
                        }
                    } else {
                        fileOps.deleteTrashFile(entry.getSourceFile());
                    }
                }
            } catch(IOException e) {
                // A failure in the media cleanup is logged only; the move still counts as
                // successful.
                ErrorLogger.logException(e);
            }
            if (isDir) {
                dirCount++;
            } else {
                fileCount++;
            }
        }

        progressValue = progressMax;
        publishProgress(progressMax, progressValue, totalCount, doneCount);
        return bRet;
    }

    /**
     * Applies all queued MediaStore deletes in one batch; only the first result's count is logged.
     */
    private void flushBatch() {
        if (pendingOps.size() > 0) {
            try {
                ContentProviderResult[] results = ImageViewerApp.getInstance().getContentResolver()
                        .applyBatch(MediaStore.AUTHORITY, pendingOps);
                if (results != null && results.length > 0) {
                    ErrorLogger.logDebug(TAG, "" + results[0].count);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            // Cleared even when applyBatch throws, so failed operations are dropped rather than
            // retried.
            pendingOps.clear();
        }
    }

    /**
     * Deletes root and all its subdirectories, but only when no regular file exists anywhere below
     * root.
     */
    private void deleteEmptyDirs(File root) {
        if (root != null && root.exists() && root.isDirectory()) {
            LinkedList<File> stack = new LinkedList<>();
            stack.add(root);

            // has files ?
            boolean hasFiles = false;
            // First pass: breadth-first search that stops at the first regular file found.
            while (stack.size() > 0 && !hasFiles) {
                File parentFile = stack.removeFirst();
                File[] children = parentFile.listFiles();
                if (children != null && children.length > 0) {
                    for (File child : children) {
                        if (!child.isDirectory()) {
                            hasFiles = true;
                            break;
                        } else {
                            stack.add(child);
                        }
                    }
                }
            }

            if (!hasFiles) {
                stack.clear();
                stack.add(root);
                // Second pass: lists every directory in breadth-first order, so each parent comes
                // before its children.
                ArrayList<File> dirs = new ArrayList<>();
                while (stack.size() > 0) {
                    File parentFile = stack.removeFirst();
                    dirs.add(parentFile);
                    File[] children = parentFile.listFiles();
                    if (children != null && children.length > 0) {
                        for (File child : children) {
                            if (child.isDirectory()) {
                                stack.add(child);
                            }
                        }
                    }
                }
                // delete
                boolean delError = false;
                // Deletes in reverse order so children go before their parents, stopping at the
                // first failure.
                for (int i = dirs.size() - 1; i >= 0; i--) {
                    File folder = dirs.get(i);
                    if (!folder.delete()) {
                        delError = true;
                        break;
                    }
                }
                dirs.clear();
                if (delError) {
                    ErrorLogger.logDebug(TAG, "Failed to delete empty folder");
                }
            }
        }
    }

    /**
     * The arguments are not read; the text is built from doneCount and totalCount.
     */
    public void publishProgress(Long... values) {
        if ((System.currentTimeMillis() - lastUpdate) > 1000L) {
            // update progress
            int doneProgress = (int)(((double)doneCount/totalCount) * 100);
            String text = String.format("(%d/%d) %d%%", doneCount, totalCount, doneProgress);

            dispatch(new ProgressEvent(Stage.Update, text, request.cancelFlag.get()));
        }
    }


    public enum Stage {
        Start, End, Update
    }

    /**
     * Copies the current counters into the event, then reports it to the service on the calling
     * thread and posts it to the event bus through the UI handler.
     */
    private void dispatch(final ProgressEvent event) {
        event.progressMax = progressMax;
        event.progressValue = progressValue;
        event.totalCount = totalCount;
        event.doneCount = doneCount;
        event.currentName = currentName;
        event.title = title;

        // report to listener:
        service.handleJobEvent(EventBusHelper.EventType.MoveToHidden, event);

        // report to all
        ImageViewerApp.getInstance().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The bus receives the same event object the service saw, delivered later on the
                // UI thread.
                EventBusHelper.postEvent(new EventBusHelper.BusEvent(EventBusHelper.EventType.MoveToHidden, event));
            }
        });
        // Every dispatch, including Start and End, resets the throttle window used by
        // publishProgress.
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * Snapshot of the task's progress fields at dispatch time, plus the stage, a message and the
     * cancel state.
     */
    public static class ProgressEvent {
        public Stage stage;
        public String message;
        public boolean canceled;

        public long progressMax;    // 100 -> 100%
        public long progressValue;
        public long totalCount;    // total
        public long doneCount;    // done
        public String currentName;
        public String title;


        public ProgressEvent(Stage stage, String message, boolean canceled) {
            this.stage = stage;
            this.message = message;
            this.canceled = canceled;
        }

    }

}
