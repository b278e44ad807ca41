/*
 * Restores items listed in a cache file from the trash into request.folder: it moves them out when
 * request.move is set and copies them otherwise. execute loads the TrashItem array and hands it to
 * moveList or copyList. These walk folders breadth-first in moveTree or copyTree, asking the trash
 * cleaner for each folder's children, and pass each single item to moveFile or copyFile. Name
 * clashes either overwrite or need confirmation, as chosen in the constructor, and a
 * TrashOperationException ends the job with a confirm-overwrite request instead of End. Moves
 * queue MediaStore deletes in pendingOps, applied in groups of 30 and once at the end.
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
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.CacheStore;
import pelmelix.data.RelocatedFile;
import trashcan.model.TrashItem;
import trashcan.model.TrashItemBase;
import trashcan.model.TrashEntry;
import trashcan.exception.TrashOperationException;
import trashcan.storage.TrashFiles;
import trashcan.storage.TrashManager;

public class RestoreTask {

    private static final String TAG = RestoreTask.class.getSimpleName();

    private HiddenzoneService service;
    private HiddenzoneService.WorkInfo request;

    private TrashManager trashManager;
    private final boolean supportsCancel = true;
    /**
     * Time of the last posted event in milliseconds. publishProgress sends an Update only after
     * more than a second has passed, and every posted event resets this value.
     */
    private long lastUpdateTime = 0;

    /**
     * MediaStore delete operations queued by moveFile. flushBatch applies and clears them at 30
     * entries and again in execute's finally.
     */
    private ArrayList<ContentProviderOperation> pendingOps = new ArrayList<>();
    /**
     * Chooses the conflict mode for every move and copy: OverWrite when true, ReqConfirm when
     * false.
     */
    private boolean overwrite = false;

    //==publish progress
    /** title string */
    private String jobName;
    /** current file name */
    private String currentName;
    private long progressMax;
    private long progressValue;
    /**
     * totalFiles starts as the top-level item count and grows by the child count of each listed
     * folder. processedFiles rises once per listed folder and once per item passed to moveFile or
     * copyFile, so the two match once every item is handled. Example: one folder with two files
     * starts at a total of 1, reaches 3 when it is listed, and ends at "(3/3) 100%".
     */
    private long totalFiles;
    private long processedFiles;
    //==

    public RestoreTask(HiddenzoneService service, HiddenzoneService.WorkInfo request, boolean overwrite) {
        this.service = service;
        this.request = request;
        this.overwrite = overwrite;
        trashManager = new TrashManager();
    }

    public void execute(Context context) {
        // Set when a step throws TrashOperationException, so the finally posts
        // RequestedConfirmOverWrite instead of End.
        boolean overwriteReq = false;
        // With no folder, no cache name or a cancel flag already set, execute returns without
        // posting any event, not even Start or End.
        if (StringUtils.isNotEmpty(request.folder) && StringUtils.isNotEmpty(request.cacheFileName)) {
            File targetDir = new File(request.folder);

            if (!request.cancelFlag.get()) {
                try {//start

                    publishEvent(new RestoreProgressEvent(RestoreStage.Start, "", request.move, request.cancelFlag.get()));

                    // load trash item list
                    TrashItem[] items = (TrashItem[])CacheStore.loadObjectArray(context, request.cacheFileName);

                    // A missing or empty list returns at once; the finally below still runs and
                    // posts End with the completed message.
                    if (items == null || items.length == 0) {
                        //nothing
                        return;
                    }

                    List<TrashItem> list = new ArrayList<>();

                    for (TrashItem item : items) {
                        list.add(item);
                    }

                    //make temp trash job name
                    this.progressMax = 100L;
                    this.progressValue = 0L;
                    // The job title follows the mode: move_job for a move, copy_job for a copy.
                    if (request.move) {
                        this.jobName = context.getString(R.string.move_job);
                    } else {
                        this.jobName = context.getString(R.string.copy_job);
                    }

                    this.totalFiles = list.size();
                    this.processedFiles = 0;
                    publishProgress(progressMax, progressValue, totalFiles, processedFiles);

                    // A false result from either list method only stops the remaining items;
                    // execute still posts End with the completed message.
                    if (request.move) {
                        moveList(targetDir, list);
                    } else {
                        copyList(targetDir, list);
                    }

                } catch (Exception e) {
                    ErrorLogger.logException(e);

                    // Only TrashOperationException leads to a confirm request: its detail goes to
                    // the event bus as an OverWriteConfirm event through the UI handler. Any other
                    // exception is only logged.
                    if (e instanceof TrashOperationException) {
                        overwriteReq = true;
                        final TrashOperationException toe = (TrashOperationException)e;
                        ImageViewerApp.getInstance().uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                EventBusHelper.postEvent(new EventBusHelper.BusEvent(EventBusHelper.EventType.OverWriteConfirm_At_HiddenZoneAct, toe.getDetail()));
                            }
                        });
                    }
                } finally {
                    // Flushing comes first, so queued MediaStore deletes for items already moved
                    // are applied before the job reports its end, on success, cancel and error
                    // alike.
                    flushBatch();

                    if (overwriteReq) {
                        publishEvent(new RestoreProgressEvent(RestoreStage.RequestedConfirmOverWrite, "", request.move, request.cancelFlag.get()));
                    } else {
                        publishEvent(new RestoreProgressEvent(RestoreStage.End, context.getString(R.string.completed), request.move, request.cancelFlag.get()));
                    }
                }
            }
        }
    }

    public enum RestoreStage {
        Start,
        End,
        Update,
        RequestedConfirmOverWrite
    }

    /**
     * Snapshot of progress sent to the service and the event bus. publishEvent fills the counter
     * fields just before sending, and move tells listeners which mode the job ran in.
     */
    public static class RestoreProgressEvent {
        public RestoreStage stage;
        public String message;
        public boolean cancelled;
        public boolean move = false;

        public String currentName;
        public long progressMax;
        public long progressValue;
        public String jobName;
        public long totalFiles;
        public long processedFiles;

        public RestoreProgressEvent(RestoreStage stage, String message, boolean move, boolean cancelled) {
            this.stage = stage;
            this.move = move;
            this.message = message;
            this.cancelled = cancelled;
        }
    }

    /**
     * move the items into the target directory
     * @param targetDir
     * @param items
     * @return
     * @throws IOException
     */
    private boolean moveList(File targetDir, List<TrashItem> items) throws IOException {

        // Each top-level item becomes a RelocatedFile from its trash file to targetDir plus the
        // item's name. Folders go to moveTree and files to moveFile. After each success the trash
        // file goes to deleteEmptyDirectory, and the first failure or cancel stops the rest with
        // false.
        boolean result;
        RelocatedFile relocated = null;
        for(TrashItem item : items) {
            if (request.cancelFlag.get()) {
                return false;
            }

            // The target name comes from item.getName(), not from the name of the file in the
            // trash, so the item comes back under its listed name.
            relocated = new RelocatedFile(item.getFile(), new File(targetDir, item.getName()));
            if (item.isDirectory()) {
                result = moveTree(relocated, item);
            } else {
                result = moveFile(relocated);
            }

            if (result) {
                TrashFiles.deleteEmptyDirectory(item.getFile());
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * move with directory tree
     * @param proxy
     * @param child
     * @return
     * @throws IOException
     */
    private boolean moveTree(TrashItemBase proxy, TrashItem child) throws IOException {

        // Breadth-first walk. itemMap keeps the TrashItem for each queued folder path, which
        // listChildren needs, and dirMap keeps that folder's destination path; both start with the
        // top folder and the proxy's target path.
        List<TrashItem> list = null;
        LinkedList<File> files = new LinkedList<>();
        files.add(proxy.getSourceFile());
        //
        HashMap<String, TrashItem> itemMap = new HashMap<>();
        itemMap.put(proxy.getSourceFile().getAbsolutePath(), child);
        //
        HashMap<String, String> dirMap = new HashMap<>();
        dirMap.put(proxy.getSourceFile().getAbsolutePath(), proxy.getTargetPath());

        try {
            File dir;
            String dest;

            while(files.size() > 0) {
                if (request.cancelFlag.get()) {
                    return false;
                }

                dir = files.removeFirst();
                child = itemMap.get(dir.getAbsolutePath());
                dest = dirMap.get(dir.getAbsolutePath());

                // Example: restoring folder item docs into /t, holding a.txt and an empty folder
                // sub. docs is listed and a.txt moves to /t/docs/a.txt; sub is queued with
                // destination /t/docs/sub, and when it lists empty it is moved whole to that path.
                list = trashManager.getCleaner().listChildren(dir, child);

                // A folder with children is not moved itself, only its contents are. moveList then
                // passes the top item's file to deleteEmptyDirectory.
                if (list != null && list.size() > 0) {
                    processedFiles += 1;
                    totalFiles += list.size();

                    for(TrashItem item : list) {
                        RelocatedFile relocated;

                        if (!item.isDirectory()) {
                            relocated = new RelocatedFile(item.getFile(), new File(dest, item.getName()));
                            if (!moveFile(relocated)) {
                                return false;
                            }

                        } else {
                            itemMap.put(item.getFile().getAbsolutePath(), item);
                            dirMap.put(item.getFile().getAbsolutePath(), new File(dest, item.getName()).getAbsolutePath());
                            files.add(item.getFile());
                        }

                        if (request.cancelFlag.get()) {
                            return false;
                        }
                    }

                } else {
                    // An empty folder, or one whose child list is null, is moved whole to its
                    // mapped destination.
                    if (!moveFile(new RelocatedFile(dir, new File(dest)))) {
                        return false;
                    }
                }
            }

        } finally {
            // Both maps are cleared on every exit, cancel and failure returns included.
            itemMap.clear();
            dirMap.clear();
        }

        return true;
    }

    /**
     * restore move
     * @param relocated
     * @return
     * @throws IOException
     */
    private boolean moveFile(RelocatedFile relocated) throws IOException {

        boolean result;

        ErrorLogger.debug(TAG, relocated.getSourceFile() + " -> " + relocated.getTargetFile());
        if (request.cancelFlag.get()) {
            return false;
        }

        // A source that no longer exists counts as done and as a success with no move, so one
        // missing file does not stop the restore.
        if (relocated.getSourceFile() != null && !relocated.getSourceFile().exists()) {
            processedFiles += 1;
            result = true;
        } else {
            processedFiles += 1;
            currentName = relocated.getSourceFile().getName();
            // Per-item progress: 1 of 100 before the move and 100 of 100 after it.
            progressValue = 1;
            progressMax = 100;
            publishProgress(progressMax, progressValue, totalFiles, processedFiles);

            // The conflict mode comes from the overwrite field, and the cancel flag is passed
            // along.
            result = relocated.move(overwrite ? TrashEntry.ConflictMode.OverWrite : TrashEntry.ConflictMode.ReqConfirm, request.cancelFlag);

            if (result) {
                try {
                    File original = relocated.getSourceFile();
                    // After a successful move, the source goes to deleteTrashFile if it still
                    // exists or isApi26OrLater is true. Otherwise a MediaStore delete by the old
                    // DATA path is queued, and the queue is applied once it holds 30.
                    if (original.exists() || FileUtils2.isApi26OrLater()) {
                        trashManager.deleteTrashFile(original);

                    } else {
                        Uri uri = MediaStore.Files.getContentUri("external");
                        pendingOps.add(
                            ContentProviderOperation.newDelete(uri)
                                .withSelection(MediaStore.Files.FileColumns.DATA + "=?", new String[]{original.getPath()})
                                .build()
                        );

                        //checking queue maximum
                        if (pendingOps.size() >= 30) {
                            flushBatch();
                        }
                    }

                    // For a media file the restored target path is also passed to deleteTrashFile.
                    // Errors in this cleanup are only logged and leave result true.
                    if (TrashFiles.isMediaFile(relocated.getTargetFile())) {
                        trashManager.deleteTrashFile(new File(relocated.getTargetPath()));
                    }
                } catch (IOException ioe) {
                    ErrorLogger.logException(ioe);
                }
            }

            //progress event
            progressValue = progressMax;
            publishProgress(progressMax, progressValue, totalFiles, processedFiles);
        }

        return result;
    }

    private boolean copyList(File targetDir, List<TrashItem> items) throws IOException {

        // Same walk as moveList, but each item is copied, so the trash files stay and no
        // deleteEmptyDirectory call follows. The first failure or cancel stops the rest.
        boolean result;
        RelocatedFile relocated = null;
        for(TrashItem item : items) {
            if (request.cancelFlag.get()) {
                return false;
            }

            relocated = new RelocatedFile(item.getFile(), new File(targetDir, item.getName()));
            if (item.isDirectory()) {
                result = copyTree(relocated, item);
            } else {
                result = copyFile(relocated);
            }

            if (!result) {
                return false;
            }
        }

        return true;
    }

    /**
     * copy directory tree
     * @param proxy
     * @param child
     * @return
     * @throws IOException
     */
    private boolean copyTree(TrashItemBase proxy, TrashItem child) throws IOException {

        // Same walk as moveTree with copyFile in place of moveFile. Folders with children are
        // listed, their files are copied under the mapped destination, and empty folders are
        // copied whole.
        List<TrashItem> list = null;
        LinkedList<File> files = new LinkedList<>();
        files.add(proxy.getSourceFile());
        //
        HashMap<String, TrashItem> itemMap = new HashMap<>();
        itemMap.put(proxy.getSourceFile().getAbsolutePath(), child);
        //
        HashMap<String, String> dirMap = new HashMap<>();
        dirMap.put(proxy.getSourceFile().getAbsolutePath(), proxy.getTargetPath());

        try {
            File dir;
            String dest;

            while(files.size() > 0) {
                if (request.cancelFlag.get()) {
                    return false;
                }

                dir = files.removeFirst();
                child = itemMap.get(dir.getAbsolutePath());
                dest = dirMap.get(dir.getAbsolutePath());

                list = trashManager.getCleaner().listChildren(dir, child);

                if (list != null && list.size() > 0) {
                    processedFiles += 1;
                    totalFiles += list.size();

                    for(TrashItem item : list) {
                        RelocatedFile relocated;

                        if (!item.isDirectory()) {
                            relocated = new RelocatedFile(item.getFile(), new File(dest, item.getName()));
                            if (!copyFile(relocated)) {
                                return false;
                            }

                        } else {
                            itemMap.put(item.getFile().getAbsolutePath(), item);
                            dirMap.put(item.getFile().getAbsolutePath(), new File(dest, item.getName()).getAbsolutePath());
                            files.add(item.getFile());
                        }

                        if (request.cancelFlag.get()) {
                            return false;
                        }
                    }

                } else {
                    if (!copyFile(new RelocatedFile(dir, new File(dest)))) {
                        return false;
                    }
                }
            }

        } finally {
            itemMap.clear();
            dirMap.clear();
        }

        return true;
    }

    /**
     * restore copy
     * @param relocated
     * @return
     * @throws IOException
     */
    private boolean copyFile(RelocatedFile relocated) throws IOException {

        boolean result;

        ErrorLogger.debug(TAG, relocated.getSourceFile() + " -> " + relocated.getTargetFile());
        if (request.cancelFlag.get()) {
            return false;
        }

        // A missing source counts as done and as a success with nothing copied.
        if (relocated.getSourceFile() != null && !relocated.getSourceFile().exists()) {
            processedFiles += 1;
            result = true;
        } else {
            processedFiles += 1;
            currentName = relocated.getSourceFile().getName();
            progressValue = 1;
            progressMax = 100;
            publishProgress(progressMax, progressValue, totalFiles, processedFiles);

            // A copy uses the same conflict mode as a move. No MediaStore delete is queued,
            // because the source stays in the trash.
            result = relocated.copy(overwrite ? TrashEntry.ConflictMode.OverWrite : TrashEntry.ConflictMode.ReqConfirm, request.cancelFlag);

            if (result) {
                try {
                    // For a media target the restored path goes to deleteTrashFile; a failure
                    // there is only logged.
                    if (TrashFiles.isMediaFile(relocated.getTargetFile())) {
                        trashManager.deleteTrashFile(new File(relocated.getTargetPath()));
                    }
                } catch (IOException ioe) {
                    ErrorLogger.logException(ioe);
                }
            }

            //progress event
            progressValue = progressMax;
            publishProgress(progressMax, progressValue, totalFiles, processedFiles);
        }

        return result;
    }

    /**
     * Applies every queued delete in one applyBatch call against the MediaStore authority and logs
     * the first result's count. The queue is cleared even if the call throws, so those operations
     * are logged and dropped, not retried.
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
     * Builds "(done/total) percent%" from the counters, for example "(3/12) 25%"; with a total of
     * 0 the rate is NaN and its int cast gives 0%. Nothing is sent within 1000 ms of the last
     * event, so the call in execute right after Start usually posts nothing.
     */
    public void publishProgress(Long... progress) {
        //check event timing to update
        if (System.currentTimeMillis() - lastUpdateTime > 1000) {
            //progress string
            double progressRate = (double)processedFiles / (double)totalFiles;
            int progressInt = (int)(progressRate * 100.0);
            String str = String.format("(%d/%d) %d%%", (processedFiles), (totalFiles), progressInt);

            //update
            publishEvent(new RestoreProgressEvent(RestoreStage.Update, str, request.move, request.cancelFlag.get()));
        }
    }

    /**
     * Copies the counters and names into the event and hands it to the service on the calling
     * thread. It then posts the same object to the event bus through the UI handler.
     */
    private void publishEvent(RestoreProgressEvent event) {
        event.progressMax = progressMax;
        event.progressValue = progressValue;
        event.totalFiles = totalFiles;
        event.processedFiles = processedFiles;
        event.currentName = currentName;
        event.jobName = jobName;

        service.handleJobEvent(EventBusHelper.EventType.RestoreFromHidden, event);

        //send event to event-bus
        final RestoreProgressEvent ev = event;
        ImageViewerApp.getInstance().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBusHelper.postEvent(new EventBusHelper.BusEvent(EventBusHelper.EventType.RestoreFromHidden, ev));
            }
        });

        // Updated after every event, so Start and End also delay the next Update by a second.
        lastUpdateTime = System.currentTimeMillis();
    }
}
