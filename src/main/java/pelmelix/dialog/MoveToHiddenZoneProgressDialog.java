/*
 * Shows a modal progress dialog that moves the given files and folders into a ".HiddenCabinet"
 * folder and reports the outcome through a callback. onCreate sizes the window, wires the buttons,
 * starts a free-space check and takes a wake lock. If space is found while the dialog is still
 * running, the inner task walks each folder breadth-first on a background thread and moves every
 * item through a TrashEntry, driving two progress bars. The running flag is shared between the
 * buttons, the cancel listener and the background loops, and stops all of them. entryCache maps
 * directory paths to their entries so that children are linked to the entry of their parent.
 */
package pelmelix.dialog;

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
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

import trashcan.model.TrashEntry;
import trashcan.storage.TrashFiles;
import trashcan.storage.TrashManager;
import trashcan.task.CalculateUsableSpaceTask;
import trashcan.task.FileTask;

@Deprecated
public class MoveToHiddenZoneProgressDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private static final String TAG = MoveToHiddenZoneProgressDialog.class.getSimpleName();

    /**
     * The constructor copies this value into mode, and onCreate, doInBackground and onPostExecute
     * compare mode against it. As long as the field is not changed, the open button is hidden and
     * the hidden-cabinet move path runs.
     */
    public static int MODE_FLAG = 1;
    private Context context;
    private TextView infoText1;
    private ProgressBar progressBar1;
    private TextView infoText2;
    private ProgressBar progressBar2;
    private Button cancelButton;
    private Button openButton;
    /**
     * Set true in onCreate and cleared by cancel, the cancel button, doInBackground's finally
     * block, onPostExecute and onCancelled. Background loops poll it between items to stop early.
     */
    private boolean running;
    private boolean failed;
    private boolean succeeded;
    private boolean keepScreenOn;
    private String errorMessage;
    private int mode;
    /**
     * Receives null from onCancel, the succeeded value from either button along with an
     * OPEN_BUTTON extra, and true after a successful move.
     */
    private TaskWithExtras<Boolean> resultCallback;
    private int fileCount, directoryCount;
    /**
     * Acquired in onCreate and released in onStop. It is created as non-reference-counted, so one
     * release frees it however many times it was acquired.
     */
    private PowerManager.WakeLock wakeLock;
    private File[] files;

    private boolean useDarkIcon;

    private MoveToHiddenZoneTask moveTask;
    private CalculateUsableSpaceTask spaceTask;


    /**
     * Keys are absolute directory paths. Cleared at the start of doInBackground and again in
     * onPostExecute, so entries never carry over between runs.
     */
    private HashMap<String, TrashEntry> entryCache = new HashMap<String, TrashEntry>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this call comes
        // before super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_progressbar_dialog);
        useDarkIcon = ThemeUtils.isLightTheme(getContext());
        // Picks a different info icon variant on light themes, so the icon stays visible against
        // the background.
        int value = DialogHelper.getInfoIcon(0);
        if (useDarkIcon) {
            value = DialogHelper.getInfoIcon(2);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, value);
        adjustDialogWidth();
        infoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);
        openButton = (Button) findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        openButton.setEnabled(false);
        // With mode copied from MODE_FLAG, the open button is removed from the layout. It is still
        // disabled above, until a successful run enables it.
        if (MODE_FLAG == mode) {
            openButton.setVisibility(View.GONE);
        }
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);
        progressBar1.setMax(100);
        progressBar2.setMax(100);
        // Must be true before checkSpace, because the space callback only starts the move while
        // running is still set.
        running = true;
        checkSpace();
        acquireWakeLock();
    }

    private void checkSpace() {
        // The callback can arrive after the user has cancelled. Checking running first keeps a
        // late result from starting a move or dismissing an already closed dialog.
        spaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.SpaceCheckCallback() {
            @Override
            public void onResult(boolean hasSpace) {
                if (running) {
                    if (hasSpace) {
                        moveTask = new MoveToHiddenZoneTask(context);
                        moveTask.startTask(new Void[]{null});
                    } else {
                        ToastUtil.showToastResWithDuration(context, R.string.no_space_fail_use_permanet_delete_instead_recyclebin, Toast.LENGTH_LONG);
                        dismiss();
                    }
                }
            }
        });
        // The space check runs over the same files array that the move task later processes.
        spaceTask.startTask(files);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (running) {
            running = false;
            if (moveTask != null)
                moveTask.cancelTask();
            if (spaceTask != null) {
                spaceTask.stopTask();
            }
        }
        // Reports null on every cancel, whether or not a move had started.
        resultCallback.run(null);
    }

    @Override
    public void onClick(View v) {
        if (openButton == v) {
            // Passes succeeded, which is true only after onPostExecute has finished a move without
            // failure or cancellation. dismiss does not trigger onCancel, so the callback runs
            // only once here.
            resultCallback.putExtra("OPEN_BUTTON", Boolean.valueOf(true));
            resultCallback.run(Boolean.valueOf(succeeded));
            dismiss();
        }
        if (cancelButton == v) {
            if (running) {
                running = false;
                if (moveTask != null)
                    moveTask.cancelTask();
                if (spaceTask != null) {
                    spaceTask.stopTask();
                }
            }
            // The cancel button also serves as "Close" after completion (onPostExecute relabels
            // it). It stops any running work, then reports succeeded with OPEN_BUTTON false.
            resultCallback.putExtra("OPEN_BUTTON", Boolean.valueOf(false));
            resultCallback.run(Boolean.valueOf(succeeded));
            dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releasing here, rather than when the task finishes, ties the wake lock to the dialog
        // being visible.
        releaseWakeLock();
    }

    private void acquireWakeLock()
    {
        try
        {
            if (this.wakeLock == null)
            {
                PowerManager powerManager = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
                if (this.keepScreenOn)
                    this.wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:MoveHiddenFolderProgressDialog");
                else
                    this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:MoveHiddenFolderProgressDialog");
                // Non-reference-counted, so the single release in releaseWakeLock fully frees the
                // lock even if acquire was called more than once.
                this.wakeLock.setReferenceCounted(false);
            }
            this.wakeLock.acquire();
        }
        catch (Exception e)
        {
            ErrorLogger.logException(e);
        }
    }

    private void releaseWakeLock()
    {
        try
        {
            if (this.wakeLock != null)
            {
                // The field is nulled after release, so a later acquireWakeLock builds a fresh
                // lock.
                this.wakeLock.release();
                this.wakeLock = null;
            }
            return;
        }
        catch (Exception e)
        {
            ErrorLogger.logException(e);
        }
    }

    @SuppressWarnings("deprecation")
    private void adjustDialogWidth()
    {
        try
        {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
            // Width is the screen width minus 10dp, capped at 350dp. For example, a 1440px screen
            // at density 3.5 gives 1440−35=1405 against a cap of 1225, so the result is 1225px. A
            // 480px screen at density 1.5 gives 465 against 525, so the result is 465px.
            int maxWidth = (int)DisplayUtil.dpToPx(this.context, 350.0F);
            int width = displayMetrics.widthPixels - (int)DisplayUtil.dpToPx(this.context, 10.0F);
            width = Math.min(width, maxWidth);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = width;
            getWindow().setAttributes(params);
        }
        catch (Exception e)
        {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Registers itself as the cancel listener so that back-press and programmatic cancel() both go
     * through onCancel and reach resultCallback.
     */
    protected MoveToHiddenZoneProgressDialog(Context context, File[] files, TaskWithExtras<Boolean> resultCallback) {
        super(context);
        setOnCancelListener(this);
        this.context = context;
        this.files = files;
        this.resultCallback = resultCallback;
        this.mode = MODE_FLAG;
    }

    @Deprecated
    private class MoveToHiddenZoneTask extends CommonTask<Void, Long, Long>
    {
        private Context context = null;
        private long totalItems;
        private long processedItems;
        private long bytesDone;
        private long itemsDone;
        private final FileTask.TaskType targetZone;
        /**
         * Set once by cancelTask or onPostExecute and passed into TrashEntry.move, so a move in
         * progress receives the cancellation state.
         */
        private AtomicBoolean cancelledFlag = new AtomicBoolean(false);
        private TrashManager trashHelper;
        private String currentName;
        private String currentLabel;
        /**
         * Pending MediaStore deletions, applied in batches of up to 100 and flushed once more when
         * moveFiles ends.
         */
        private ArrayList<ContentProviderOperation> mediaOperations = new ArrayList<ContentProviderOperation>();

        public MoveToHiddenZoneTask(Context context)
        {
            this.context = context;
            this.targetZone = FileTask.TaskType.HIDDEN_ZONE;
            this.trashHelper = new TrashManager();
        }

        /**
         * The flag guards against repeated calls. cancel(false) does not interrupt the worker
         * thread, so the loops depend on running and cancelledFlag to stop.
         */
        public void cancelTask()
        {
            if (!this.cancelledFlag.get())
            {
                this.cancelledFlag.set(true);
                cancel(false);
            }
        }

        @Override
        protected Long doInBackground(Void... params)
        {
            // Reset on the worker thread before the move. Only onPostExecute sets succeeded back
            // to true.
            MoveToHiddenZoneProgressDialog.this.succeeded = false;
            MoveToHiddenZoneProgressDialog.this.entryCache.clear();
            try
            {
                // Lowers the worker thread's priority so that file moving competes less with the
                // UI. A failure here is only logged and the move continues.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            }
            catch (Exception e)
            {
                ErrorLogger.logException(e);
            }

            try
            {

                if (MODE_FLAG == mode)
                {
                    moveFiles();
                }
                failed = false;
            }
            catch (Exception e)
            {
                // Any exception, including the IOExceptions thrown by moveFiles, is turned into
                // failed plus a message that onPostExecute shows as a toast.
                failed = true;
                errorMessage = e.getMessage();
                ErrorLogger.logException(e);
            }
            catch (OutOfMemoryError error)
            {
                failed = true;
                errorMessage = error.getMessage();
                ErrorLogger.logException(error);
                DeviceUtil.requestGc();
            }
            finally
            {
                // Cleared in every case, so any moveEntry or moveTree call still pending sees
                // running false and returns without moving.
                running = false;
            }

            // The result value is unused. Outcome is carried by the failed, succeeded and count
            // fields.
            return Long.valueOf(0L);
        }

        private void moveFiles() throws IOException {
            File firstParent = null;

            // Only the first file's parent is tested for write access, and the move is refused up
            // front if it cannot be written. An empty array leaves firstParent null and also fails
            // here.
            if(files.length > 0) {
                firstParent = files[0].getParentFile();
            }

            boolean canWrite = false;

            if(firstParent!=null && firstParent.canWrite()) {
                canWrite = true;
            }

            if(!canWrite) {
                throw new IOException(context.getString(R.string.msg_failed_to_move_hidden_cabinet));
            }

            this.bytesDone = 0L;
            this.itemsDone = 0L;
            this.currentLabel = MoveToHiddenZoneProgressDialog.this.context.getString(R.string.to_hidden_cabinet);
            // Starts as the number of top-level items. moveTree raises it by each listed child
            // count as folders are opened, so the denominator grows during the walk.
            this.totalItems = MoveToHiddenZoneProgressDialog.this.files.length;
            this.processedItems = 0L;
            // The first publish has bytesDone 0, so the first bar's text stays empty. The second
            // reads "label (0/N)".
            publishProgress(new Long[] { Long.valueOf(this.bytesDone), Long.valueOf(this.itemsDone), Long.valueOf(this.totalItems), Long.valueOf(this.processedItems) });


            try {
                // Stops between top-level items as soon as running is cleared by the user or by a
                // failure.
                for (int i = 0; i < MoveToHiddenZoneProgressDialog.this.files.length && MoveToHiddenZoneProgressDialog.this.running; ++i) {
                    File src = MoveToHiddenZoneProgressDialog.this.files[i];

                    // The target folder is prepared once, from the first source file, before
                    // anything is moved.
                    if(i==0) {

                        // Prepare the hidden cabinet folder and keep media scanners out of it
                        String dstDirPath = this.trashHelper.resolvePath(this.trashHelper.getSafePath(src))+"/.HiddenCabinet";

                        // The suffix is always appended, so this check cannot fail after
                        // concatenation. The folder and its .nomedia marker are created only when
                        // missing.
                        if(StringUtils.isNotEmpty(dstDirPath)) {
                            File dstDir = new File(dstDirPath);

                            if(!dstDir.exists()) {
                                dstDir.mkdirs();
                            }

                            File noMediaFile = new File(dstDir, ".nomedia");

                            if(!noMediaFile.exists()) {
                                noMediaFile.createNewFile();
                            }
                        }

                    }

                    // Directories go through the breadth-first walk with no parent entry. A single
                    // file becomes one entry directly under the target zone.
                    boolean ok = src.isDirectory() ? moveTree(src, null) : moveEntry(this.trashHelper.createTrashEntry(this.targetZone, src, null));


                    // After a successful move, the source is passed to
                    // TrashFiles.deleteEmptyDirectory, which is meant for the emptied source
                    // folder.
                    if(ok) {
                        TrashFiles.deleteEmptyDirectory(src);
                    }
                    else {
                        // A false result while still running means a real move failure, which
                        // aborts the remaining files. A false result caused by cancellation ends
                        // the loop quietly.
                        if (MoveToHiddenZoneProgressDialog.this.running) {
                            throw new IOException(context.getString(R.string.msg_failed_to_move_hidden_cabinet));
                        }
                    }

                }
            } finally {
                // In finally, so that MediaStore deletions already queued are still applied when
                // the loop throws.
                flushMediaOperations();
            }

            // Final publish with the last counters, so the second bar shows processed against
            // total after the loop.
            publishProgress(new Long[] { Long.valueOf(this.bytesDone), Long.valueOf(this.itemsDone), Long.valueOf(this.totalItems), Long.valueOf(this.processedItems) });
        }


        private void flushMediaOperations()
        {
            // Applies the queued deletions in one batch on the "media" authority. Failures are
            // logged, and the list is cleared either way so the same operations are not sent
            // again.
            if (this.mediaOperations.size() > 0)
                try
                {
                    ContentProviderResult[] result = ImageViewerApp.getInstance().getContentResolver().applyBatch("media", this.mediaOperations);
                    if(result!=null && result.length>0) {
                        ErrorLogger.debug(TAG, result[0].count+"");
                    }
                }
                catch (Exception e)
                {
                    ErrorLogger.logException(e);
                }
            this.mediaOperations.clear();
        }

        private void showResultMessage()
        {
            try
            {
                // If nothing was moved, the run is treated as failed even without an exception.
                if ((MoveToHiddenZoneProgressDialog.this.directoryCount == 0) && (MoveToHiddenZoneProgressDialog.this.fileCount == 0))
                    MoveToHiddenZoneProgressDialog.this.failed = true;
                String message;
                if (MoveToHiddenZoneProgressDialog.this.failed)
                {
                    message = String.format(MoveToHiddenZoneProgressDialog.this.context.getString(R.string.moved_hidden_n_directories_and_n_files_and_failed), new Object[] { Integer.valueOf(MoveToHiddenZoneProgressDialog.this.directoryCount), Integer.valueOf(MoveToHiddenZoneProgressDialog.this.fileCount) });
                }
                else if (isCancelled())
                {
                    message = String.format(MoveToHiddenZoneProgressDialog.this.context.getString(R.string.moved_hidden_n_directories_and_files_and_canceled), new Object[] { Integer.valueOf(MoveToHiddenZoneProgressDialog.this.directoryCount), Integer.valueOf(MoveToHiddenZoneProgressDialog.this.fileCount) });
                }
                else
                {
                    message = String.format(MoveToHiddenZoneProgressDialog.this.context.getString(R.string.moved_hidden_n_directories_and_n_files), new Object[] { Integer.valueOf(MoveToHiddenZoneProgressDialog.this.directoryCount), Integer.valueOf(MoveToHiddenZoneProgressDialog.this.fileCount) });
                }
                if (message.length() > 0)
                    ToastUtil.showToastWithDuration(MoveToHiddenZoneProgressDialog.this.context, message, Toast.LENGTH_SHORT);
            }
            catch (Exception e)
            {
                ErrorLogger.logException(e);
            }
        }

        @Override
        protected void onProgressUpdate(Long... values)
        {
            super.onProgressUpdate(values);

            String text1 = "";
            double percent;
            // Values are bytesDone, itemsDone, totalItems and processedItems. moveEntry sets the
            // first two to 1, so this bar reads 100% for each item as it starts (1/1×100).
            if (values[0] > 0L)
            {
                percent = (double) values[1] / values[0] * 100.0D;
                MoveToHiddenZoneProgressDialog.this.progressBar1.setProgress((int)percent);
                text1 = String.format("%s (%d)%%", new Object[] { this.currentName, Integer.valueOf((int)percent) });
            }
            MoveToHiddenZoneProgressDialog.this.infoText1.setText(text1);

            String text2 = "";
            // For example, values {1, 1, 5, 2} give (2/5)×100 = 40 on the second bar and the text
            // "label (2/5)".
            if (values[2] > 0L)
            {
                percent = (double) values[3] / values[2] * 100.0D;
                MoveToHiddenZoneProgressDialog.this.progressBar2.setProgress((int)percent);
                text2 = String.format("%s (%d/%d)", new Object[] { this.currentLabel, values[3], values[2] });
            }
            MoveToHiddenZoneProgressDialog.this.infoText2.setText(text2);

        }

        @Override
        protected void onPostExecute(Long result)
        {
            super.onPostExecute(result);

            // Marks the work finished and sets cancelledFlag, so a later cancelTask call does
            // nothing. The cancel button becomes the close button.
            MoveToHiddenZoneProgressDialog.this.running = false;
            this.cancelledFlag.set(true);
            MoveToHiddenZoneProgressDialog.this.cancelButton.setText(this.context.getString(R.string.close_btn));
            MoveToHiddenZoneProgressDialog.this.entryCache.clear();
            if (MODE_FLAG == MoveToHiddenZoneProgressDialog.this.mode)
                showResultMessage();

            // Success requires neither an exception, nor a count-based failure from
            // showResultMessage, nor task cancellation.
            if ((!MoveToHiddenZoneProgressDialog.this.failed) && (!isCancelled()))
            {

                MoveToHiddenZoneProgressDialog.this.succeeded = true;
                MoveToHiddenZoneProgressDialog.this.openButton.setEnabled(true);

                if (MODE_FLAG == MoveToHiddenZoneProgressDialog.this.mode) {

                    // Proceeds when the context is null, is not an Activity, or is an Activity
                    // that is not finishing. This avoids touching a dialog whose Activity is
                    // closing.
                    if ((MoveToHiddenZoneProgressDialog.this.context == null) || (!(MoveToHiddenZoneProgressDialog.this.context instanceof Activity)) || (!((Activity)MoveToHiddenZoneProgressDialog.this.context).isFinishing()))
                    {
                        // Reports success before dismissing, so the caller gets the result even if
                        // dismiss throws.
                        MoveToHiddenZoneProgressDialog.this.resultCallback.run(true);

                        try {
                            MoveToHiddenZoneProgressDialog.this.dismiss();
                        }
                        catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }

                }



                return;

            }

            if ((MoveToHiddenZoneProgressDialog.this.context == null) || (!(MoveToHiddenZoneProgressDialog.this.context instanceof Activity)) || (!((Activity)MoveToHiddenZoneProgressDialog.this.context).isFinishing()))
            {
                try
                {
                    // cancel() triggers onCancel, which reports null to resultCallback. The error
                    // toast follows only for failures that carry a message.
                    MoveToHiddenZoneProgressDialog.this.cancel();
                }
                catch (Exception e)
                {
                    ErrorLogger.logException(e);
                }

                if ((MoveToHiddenZoneProgressDialog.this.failed) && (StringUtils.isNotEmpty(MoveToHiddenZoneProgressDialog.this.errorMessage))) {
                    ToastUtil.showToastWithDuration(MoveToHiddenZoneProgressDialog.this.getContext(), MoveToHiddenZoneProgressDialog.this.errorMessage, Toast.LENGTH_LONG);
                }

            }

        }

        @Override
        protected void onCancelled()
        {
            // Clears running so that the loops and onClick see the task as stopped after a
            // cancellation.
            MoveToHiddenZoneProgressDialog.this.running = false;
            super.onCancelled();
        }

        private boolean moveTree(File dirFile, TrashEntry parentEntry) throws IOException
        {
            if (MoveToHiddenZoneProgressDialog.this.running)
            {
                // A queue of directories processed in visiting order, so a parent's entry is
                // created and cached before any of its subdirectories are reached.
                LinkedList queue = new LinkedList();
                queue.add(dirFile);
                while (queue.size() > 0)
                {
                    if (!MoveToHiddenZoneProgressDialog.this.running)
                        return false;
                    File currentFile = (File)queue.removeFirst();
                    File[] childFileList = currentFile.listFiles();
                    // A null listing (unreadable folder) is handled the same way as an empty
                    // folder: the folder itself is moved as one entry.
                    if ((childFileList != null) && (childFileList.length > 0))
                    {
                        this.totalItems += childFileList.length;
                        // Creates and caches the entry for this directory, so files inside it and
                        // queued subfolders can link to it through entryCache.
                        parentEntry = createEntry(this.targetZone, currentFile);
                        ErrorLogger.debug(TAG, "1) " + currentFile.getAbsolutePath() + " -> " + parentEntry.getTargetPath());
                        for (File childFile : childFileList)
                        {
                            boolean moved = false;
                            if (!childFile.isDirectory())
                            {
                                // The first failed file move aborts the whole tree and returns
                                // false.
                                if (!moveEntry(this.trashHelper.createTrashEntry(this.targetZone, childFile, parentEntry)))
                                    return moved;

                            }
                            else
                            {
                                // Subdirectories are not moved here. They are queued and handled
                                // either as a new non-empty parent or as an empty leaf.
                                queue.add(childFile);
                            }
                            if (!MoveToHiddenZoneProgressDialog.this.running)
                            {
                                return moved;
                            }
                        }
                    }
                    else
                    {
                        // For the root folder when it is empty, parentEntry is still the caller's
                        // value (null from moveFiles), so it is moved with no parent entry.
                        TrashEntry trashEntry = parentEntry;
                        if (dirFile != currentFile)
                        {
                            // For a nested empty folder, the cached entry of its parent is
                            // preferred. Otherwise an entry for the parent is created and cached.
                            if ((currentFile.getParentFile() != null) && (MoveToHiddenZoneProgressDialog.this.entryCache.containsKey(currentFile.getParentFile().getAbsolutePath())))
                            {
                                trashEntry = MoveToHiddenZoneProgressDialog.this.entryCache.get(currentFile.getParentFile().getAbsolutePath());
                            }
                            if (trashEntry == null)
                                trashEntry = createEntry(this.targetZone, currentFile.getParentFile());
                            ErrorLogger.debug(TAG, "2) " + currentFile.getAbsolutePath() + " -> " + trashEntry.getTargetPath());

                        }
                        if (!moveEntry(this.trashHelper.createTrashEntry(this.targetZone, currentFile, trashEntry)))
                            return false;
                        // Keeps the last used parent entry for the next iteration. Non-empty
                        // folders always replace it with their own entry.
                        parentEntry = trashEntry;
                    }
                }
                return true;
            }
            return false;
        }

        private TrashEntry createEntry(FileTask.TaskType taskType, File file)
        {
            TrashEntry entry = null;
            // Links the new entry to the cached entry of its parent directory when one exists, so
            // nested folders keep their structure under the target. Otherwise it gets no parent.
            if ((file.getParentFile() != null) && (MoveToHiddenZoneProgressDialog.this.entryCache.containsKey(file.getParentFile().getAbsolutePath())))
            {
                entry = this.trashHelper.createTrashEntry(taskType, file, MoveToHiddenZoneProgressDialog.this.entryCache.get(file.getParentFile().getAbsolutePath()));
            }
            else
            {
                entry = this.trashHelper.createTrashEntry(taskType, file, null);
            }
            if (entry != null)
            {
                // Cached under the file's absolute path, which later children look up through
                // getParentFile().
                MoveToHiddenZoneProgressDialog.this.entryCache.put(file.getAbsolutePath(), entry);
            }
            return entry;
        }

        private boolean moveEntry(TrashEntry entry) throws IOException
        {
            boolean moved = false;
            if (MoveToHiddenZoneProgressDialog.this.running)
            {
                boolean isDir = entry.getSourceFile().isDirectory();
                // Counted before the move is attempted, so failed items still advance the second
                // bar.
                this.processedItems += 1L;
                this.currentName = entry.getSourceFile().getName();
                this.itemsDone = 1L;
                this.bytesDone = 1L;

                publishProgress(new Long[] { Long.valueOf(this.bytesDone), Long.valueOf(this.itemsDone), Long.valueOf(this.totalItems), Long.valueOf(this.processedItems) });

                // Moves with overwrite on name conflicts. The shared flag lets a cancel reach the
                // move in progress.
                moved = entry.move(TrashEntry.ConflictMode.OverWrite, this.cancelledFlag);
                if (moved)
                {
                    try
                    {
                        // Only media files need index cleanup, and a cleanup IOException is logged
                        // without turning a successful move into a failure.
                        if (TrashFiles.isMediaFile(entry.getSourceFile())) {

                            // If the source still exists, or on API 26 and later, deleteTrashFile
                            // handles it. Otherwise a delete by file path is queued against the
                            // external Files table.
                            if (entry.getSourceFile().exists() || FileUtils2.isApi26OrLater()) {
                                this.trashHelper.deleteTrashFile(entry.getSourceFile());
                            } else {
                                // Batch MediaStore deletes for entries no longer present on disk
                                Uri tableUri = MediaStore.Files.getContentUri("external");
                                this.mediaOperations.add(ContentProviderOperation.newDelete(tableUri).withSelection("_data=?", new String[] { entry.getSourceFile().getPath() }).build());
                                // Flushes every 100 queued deletions, which bounds the batch size.
                                // The remainder is flushed in moveFiles' finally block.
                                if (this.mediaOperations.size() >= 100)
                                    flushMediaOperations();
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        ErrorLogger.logException(e);
                    }
                    // These counts feed showResultMessage. Only successful moves increase them.
                    if (isDir)
                        MoveToHiddenZoneProgressDialog.this.directoryCount += 1;
                    else
                        MoveToHiddenZoneProgressDialog.this.fileCount += 1;
                }
            }
            return moved;
        }

    }

}
