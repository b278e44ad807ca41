/*
 * Restores recycle-bin items listed in a cached array back to their targets, reporting progress to
 * the owning service and to the event bus. execute loads the items and hands them to moveEntries,
 * which sends directories to moveTree and files to moveFile. All three share the progress
 * counters, and sendEvent copies those counters onto every event it sends. execute, moveEntries,
 * moveTree and moveFile each check info.cancelFlag and stop early when it is set. A
 * TrashOperationException ends the run with a request to confirm overwriting instead of the End
 * phase.
 */
package pelmelix.movemodule;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.CacheStore;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;

import trashcan.model.RecycleBinItem;
import trashcan.model.RestoreNode;
import trashcan.model.TrashEntry.ConflictMode;
import trashcan.model.TrashEntry2;
import trashcan.exception.TrashOperationException;
import trashcan.storage.TrashFiles;
import trashcan.storage.TrashManager;

public class RestoreJob {

    private static final String TAG = RestoreJob.class.getSimpleName();

    /**
     * Start is sent once after the early checks; Update is sent at most about once a second; the
     * finally block in execute then sends either End or RequestedConfirmOverWrite.
     */
    public enum Phase {
        Start,
        End,
        Update,
        RequestedConfirmOverWrite,
    }

    private final boolean enabled = true;

    private HiddenzoneService service;
    private HiddenzoneService.WorkInfo info;

    //progress update
    private long progressMax;
    private long progress;
    private long totalItems;
    private long processedItems;
    private String fileName;
    private String jobTitle;
    private long lastUpdateTime = 0;
    private ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();

    /**
     * Chooses ConflictMode.OverWrite or ConflictMode.ReqConfirm for every move in this job.
     */
    private boolean overwrite = false;

    private TrashManager deleter;

    public RestoreJob(HiddenzoneService service, HiddenzoneService.WorkInfo info, boolean overwrite) {
        this.service = service;
        this.info = info;
        this.overwrite = overwrite;

        deleter = new TrashManager();
    }

    /**
     * Returns without sending any event when there is no cache name or the job is already
     * cancelled. Once Start has been sent, the finally block always sends a closing phase, even
     * when the cache holds no items.
     */
    public void execute(final Context context) {
        if (StringUtils.isEmpty(info.cacheFileName))
            return;

        if (info.cancelFlag.get()) {
            // Cancelled
            return;
        }

        boolean confirmNeeded = false;
        try {
            sendEvent(new ProgressEvent(Phase.Start, "", info.move, info.cancelFlag.get()));

            // The cast below expects a RecycleBinItem[]; any other stored type throws
            // ClassCastException, which the catch logs before End is sent.
            Object val = CacheStore.loadObjectArray(context, info.cacheFileName);
            RecycleBinItem[] parcelables = null;
            if (val != null) {
                parcelables = (RecycleBinItem[]) val;
            }

            if (parcelables == null || parcelables.length == 0) {
                return;
            }

            List<RecycleBinItem> items = new ArrayList<>();
            for (RecycleBinItem it : parcelables) {
                items.add(it);
            }

            /* progress update */
            progressMax = 100;
            progress = 0;

            jobTitle = context.getString(R.string.move_job);
            // Starts as the top-level count and grows in moveTree as directories are expanded, so
            // the reported percentage can drop during a run.
            totalItems = items.size();
            processedItems = 0;
            publishProgress(progressMax, progress, totalItems, processedItems);

            moveEntries(items);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            // Only this exception type switches the closing phase to RequestedConfirmOverWrite.
            // Its detail is posted through the app's uiHandler as an
            // OverWriteConfirm_At_RecycleBinAct bus event.
            if (e instanceof TrashOperationException) {
                final TrashOperationException ex = (TrashOperationException) e;
                // ask the user whether to overwrite
                confirmNeeded = true;
                ImageViewerApp.getInstance().uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        EventBusHelper.postEvent(new EventBusHelper.BusEvent(
                                EventBusHelper.EventType.OverWriteConfirm_At_RecycleBinAct,
                                ex.getDetail()));
                    }
                });

            }
        } finally {
            flushBatch();

            if (confirmNeeded) {
                sendEvent(new ProgressEvent(Phase.RequestedConfirmOverWrite, "", info.move,
                        info.cancelFlag.get()));
            } else {
                sendEvent(new ProgressEvent(Phase.End, context.getString(R.string.completed),
                        info.move, info.cancelFlag.get()));
            }
        }

    }

    /**
     * Stops at the first failed or cancelled item and leaves the later items untouched. After each
     * item succeeds, empty directories are removed, starting from the TrashEntry2 original file
     * when there is one and from the entry's absolute path otherwise.
     */
    private boolean moveEntries(List<RecycleBinItem> applications) throws IOException {
        for (RecycleBinItem app : applications) {
            if (info.cancelFlag.get()) {
                // cancelled
                return false;
            }

            boolean res;
            if (app.isDirectory()) {
                res = moveTree(new RestoreNode(app));
            } else {
                res = moveFile(new RestoreNode(app));
            }
            if (!res) {
                return false;
            }
            File orgPath = null;
            if (app.getEntry() instanceof TrashEntry2) {
                TrashEntry2 entry = app.getEntry();
                orgPath = entry.getOriginalFile();
            }
            // remove directories left empty by the move
            TrashFiles.deleteEmptyDirectory(orgPath != null ? orgPath
                    : new File(app.getEntry().getAbsolutePath()));
        }
        return true;
    }

    /**
     * Moves an entry and everything below it, breadth first.
     */
    private boolean moveTree(RestoreNode node) throws IOException {
        // A FIFO queue makes the walk breadth first. For example, a directory with two files and
        // one subdirectory adds 1 to processedItems and 3 to totalItems; it moves the files at
        // once and queues the subdirectory.
        LinkedList<RestoreNode> workerList = new LinkedList<RestoreNode>();
        workerList.add(node);

        while (workerList.size() > 0) {
            if (info.cancelFlag.get()) {
                // cancelled
                return false;
            }

            final RestoreNode fn = workerList.removeFirst();
            final RestoreNode[] children = fn.listChildren();
            // A node with no children, whether a file or an empty directory, goes to moveFile as a
            // single entry.
            if (children != null && children.length > 0) {// if directory
                processedItems += 1;
                totalItems += children.length;
                for (RestoreNode child : children) {
                    if (!child.isDirectory()) {
                        if (!moveFile(child)) {
                            return false;
                        }
                    } else {
                        workerList.add(child);
                    }

                    if (info.cancelFlag.get()) {
                        // cancelled
                        return false;
                    }
                }

            } else { // if file
                if (!moveFile(fn)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A source that no longer exists is counted as processed and treated as success, so it does
     * not stop the job.
     */
    private boolean moveFile(RestoreNode app) throws IOException {
        ErrorLogger.debug(TAG, app.getSourceFile() + " -> " + app.getTarget());
        if (info.cancelFlag.get()) {
            // cancelled
            return false;
        }
        else if (app.getSourceFile() != null && !app.getSourceFile().exists()) {
            processedItems += 1;
            return true;
        }

        processedItems += 1;
        fileName = app.getSourceFile().getName();
        progress = 1;
        progressMax = 100;
        publishProgress(progressMax, progress, totalItems, processedItems);

        // The cancel flag is passed along so the move itself can observe cancellation.
        boolean res = app.move(overwrite ? ConflictMode.OverWrite : ConflictMode.ReqConfirm, info.cancelFlag);
        if (res) {
            try {
                // After a successful move to a media target, the trash copy at the source path is
                // deleted. An IOException here is only logged, so the move still counts as
                // successful.
                if (TrashFiles.isMediaFile(app.getTarget())) {
                    deleter.deleteTrashFile(new File(app.getSourcePath()));
                }
            } catch (IOException e) {
                ErrorLogger.logException(e);
            }
        }

        progress = progressMax;
        publishProgress(progressMax, progress, totalItems, processedItems);
        return res;
    }

    /**
     * Applies the pending operations to the "media" authority. Errors are logged, and the list is
     * cleared either way.
     */
    private void flushBatch() {
        if (batchOperations.size() > 0) {
            try {

                ContentProviderResult[] result = ImageViewerApp.getInstance().getContentResolver()
                        .applyBatch("media", batchOperations);
                if (result != null && result.length > 0) {
                    ErrorLogger.debug(TAG, result[0].count + "");
                }

            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            batchOperations.clear();
        }
    }

    /**
     * The percentage comes from the fields, not from the arguments. For example, 3 processed of 8
     * total gives 37.5, which is truncated to "(3/8) 37%". An Update is skipped if any event went
     * out within the last 1000 ms.
     */
    public void publishProgress(Long... progress) {
        if (System.currentTimeMillis() - lastUpdateTime > 1000) {
            double pp = (double) processedItems / (double) totalItems * 100;
            int ppi = (int) pp;
            String msg = String.format("(%d/%d) %d%%",
                    processedItems, totalItems, ppi);
            sendEvent(new ProgressEvent(Phase.Update, msg, info.move, info.cancelFlag.get()));
        }
    }

    /**
     * Stamps the current counters on the event, hands it straight to the service, and then posts
     * the same object to the bus through uiHandler.
     */
    private void sendEvent(final ProgressEvent event) {
        event.progressMax = progressMax;
        event.progress = progress;
        event.totalItems = totalItems;
        event.processedItems = processedItems;
        event.fileName = fileName;
        event.jobTitle = jobTitle;

        service.handleJobEvent(EventBusHelper.EventType.RestoreFromTrashCan, event);
        ImageViewerApp.getInstance().uiHandler.post(new Runnable() {

            @Override
            public void run() {
                EventBusHelper.postEvent(new EventBusHelper.BusEvent(
                        EventBusHelper.EventType.RestoreFromTrashCan,
                        event));
            }
        });
        // Every phase resets the throttle, so a Start event suppresses Update events for about the
        // next second.
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * inTrash carries info.move, and the counter fields are filled by sendEvent rather than by the
     * constructor.
     */
    public static class ProgressEvent {
        public Phase phase;
        public boolean inTrash = false;

        public String message;
        public boolean cancelled;

        public long progressMax;
        public long progress;
        public long processedItems;
        public long totalItems;
        public String fileName;
        public String jobTitle;
        public ProgressEvent(Phase phase, String msg, boolean inTrash, boolean cancelled) {
            this.phase = phase;
            this.inTrash = inTrash;
            this.message = msg;
            this.cancelled = cancelled;
        }
    }
}
