/*
 * Runs file jobs one at a time on an IntentService worker thread and mirrors their progress in a
 * single notification. The jobs are moving items into and out of a hidden area and a trash can,
 * and copying, moving and deleting files. On the main thread, onStart turns each action intent
 * into a WorkInfo, flags any earlier job as cancelled, stores the new job in the static
 * currentWork and attaches it to the intent before the base class queues it. onHandleIntent later
 * reads that WorkInfo back and runs the matching task. Progress objects arrive through
 * handleJobEvent, which picks text and calls showNotification; stopWork removes the notification.
 */
package pelmelix.movemodule;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.NotificationHelper;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.StringUtils;

public class HiddenzoneService extends IntentService {
    private static final String logTag = HiddenzoneService.class.getSimpleName();

    /**
     * Job most recently accepted by onStart, shared by all instances and read by the static
     * isRunning and getRunningCommand. It is replaced on each new job and never set back to null,
     * so after a job ends it stays set with finished or cancelFlag true.
     */
    private static WorkInfo currentWork = null;

    /**
     * Created lazily by the first showNotification call, which on Android O and later also
     * registers the notification channel at that moment; stays null until a notification is shown.
     */
    private NotificationManager notificationManager = null;
    /**
     * True from startForeground until the next stopForegroundNotification, so startForeground runs
     * once per foreground period while later updates only re-post through notify. It only changes
     * when the DeviceUtil device check passes.
     */
    private AtomicBoolean foregroundActive = new AtomicBoolean(false);

    public HiddenzoneService() {
        // The name given here labels the worker thread the base class creates.
        super("HiddenzoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering before any intent is handled lets onMessageEvent receive a stop event while
        // a job runs; onDestroy unregisters.
        EventBusHelper.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing false leaves the current notification, such as a finished job's last one, on
        // screen after the service leaves foreground; stopWork is the path that removes it.
        stopForegroundNotification(false);

        EventBusHelper.unregister(this);
    }

    /**
     * Runs on the main thread for each start request, before the intent reaches the worker queue.
     * Each job command sets the previous job's cancelFlag, builds a new WorkInfo from the extras,
     * stores it in currentWork and puts it on the intent under "work_info", the key onHandleIntent
     * reads back. An intent with an empty or unknown action only falls through to the base class.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        // The finally block makes the base class queue the intent even when parsing throws, so
        // each start request reaches onHandleIntent. The extra must be added before it, because
        // queuing happens inside super.onStart.
        try {
            if (intent != null && StringUtils.isNotEmpty((intent.getAction()))) {
                Command command = Command.fromAction(intent.getAction());
                if (command != null) {
                    ErrorLogger.log(logTag, "command=" + command.key);
                    switch (command) {
                        // Both cancel commands mark the running job cancelled and drop the
                        // notification and foreground state at once. The CANCEL intent is still
                        // queued to onHandleIntent, which has no case for it, so nothing more runs
                        // there.
                        case CANCEL:
                        case CANCEL_ALL: {
                            // cancel
                            synchronized (HiddenzoneService.class) {
                                if (currentWork != null) currentWork.cancelFlag.set(true);
                            }

                            stopWork();
                            break;
                        }
                        // Flagging the old job and then replacing currentWork means isRunning and
                        // getRunningCommand report the new job from this point on. The folder and
                        // cache-file extras are stored as given, null included.
                        case MOVE_TO_HIDDEN: {
                            synchronized (HiddenzoneService.class) {
                                if (currentWork != null) currentWork.cancelFlag.set(true);
                            }

                            // parsing parameter
                            currentWork = WorkInfo.moveToHidden(command,
                                    intent.getStringExtra(ExtraKey.CurrentFolder.key),
                                    intent.getStringExtra(ExtraKey.CacheFileName.key));

                            // saving state;
                            intent.putExtra("work_info", currentWork);
                            break;
                        }
                        case RESTORE_FROM_HIDDEN: {
                            if (currentWork != null) currentWork.cancelFlag.set(true);

                            // Both flags default to false when the extras are missing, so a bare
                            // restore request carries move and overwrite as false. The target
                            // folder goes into WorkInfo.folder.
                            boolean overwrite = intent.getBooleanExtra(ExtraKey.IsOverWrite.key, false);
                            boolean move = intent.getBooleanExtra(ExtraKey.IsMove.key, false);

                            // parsing parameter
                            currentWork = WorkInfo.restoreFromHidden(command,
                                    intent.getStringExtra(ExtraKey.TargetFolder.key),
                                    intent.getStringExtra(ExtraKey.CacheFileName.key),
                                    move, overwrite
                            );

                            // saving state;
                            intent.putExtra("work_info", currentWork);
                            break;
                        }
                        case MOVE_TO_TRASH_CAN: {
                            synchronized (HiddenzoneService.class) {
                                if (currentWork != null) currentWork.cancelFlag.set(true);
                            }

                            // parsing parameter
                            currentWork = WorkInfo.moveToTrash(command,
                                    intent.getStringExtra(ExtraKey.CurrentFolder.key),
                                    intent.getStringExtra(ExtraKey.CacheFileName.key));

                            // saving state;
                            intent.putExtra("work_info", currentWork);
                            break;
                        }
                        case RESTORE_FROM_TRASH_CAN: {
                            if (currentWork != null) currentWork.cancelFlag.set(true);

                            // Unlike the hidden-area restore, no target folder extra is read here;
                            // only the cache file name and the two flags go into WorkInfo.
                            boolean overwrite = intent.getBooleanExtra(ExtraKey.IsOverWrite.key, false);
                            boolean move = intent.getBooleanExtra(ExtraKey.IsMove.key, false);

                            // parsing parameter
                            currentWork = WorkInfo.restoreFromTrash(command,
                                    intent.getStringExtra(ExtraKey.CacheFileName.key),
                                    move, overwrite
                            );

                            // saving state;
                            intent.putExtra("work_info", currentWork);
                            break;
                        }
                        // Copy and move share one WorkInfo layout: source folder, cache file name,
                        // destination folder and an integer conflict mode whose default, when the
                        // extra is absent, comes from AppSettings. The command stored in WorkInfo
                        // is what tells the two apart later.
                        case COPY_FILE:
                        case MOVE_FILE: {

                            if (currentWork != null) currentWork.cancelFlag.set(true);

                            // parsing parameter
                            currentWork = WorkInfo.fileCopy(command,
                                    intent.getStringExtra(ExtraKey.FileCopySrcFolder.key),
                                    intent.getStringExtra(ExtraKey.CacheFileName.key),
                                    intent.getStringExtra(ExtraKey.FileCopyDstFolder.key),
                                    intent.getIntExtra(ExtraKey.FileCopyOverWriteMode.key, AppSettings.getInstance().uiTheme)
                            );

                            // saving state;
                            intent.putExtra("work_info", currentWork);
                            break;
                        }
                        // Delete carries only the cache file name.
                        case DELETE_FILE: {
                            if (currentWork != null) currentWork.cancelFlag.set(true);

                            // parsing parameter
                            currentWork = WorkInfo.deleteFile(command,
                                    intent.getStringExtra(ExtraKey.CacheFileName.key)
                            );
                            // saving state;
                            intent.putExtra("work_info", currentWork);
                            break;
                        }
                    }
                }
            }
        } finally {
            super.onStart(intent, startId);
        }
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Every job case reads the same "work_info" extra that onStart attached and hands it to a
        // runner on this worker thread. CANCEL and CANCEL_ALL have no case, so workInfo stays null
        // and the tail below is skipped.
        if (intent != null && StringUtils.isNotEmpty((intent.getAction()))) {
            Command command = Command.fromAction(intent.getAction());
            if (command != null) {

                WorkInfo workInfo = null;
                switch (command) {
                    case MOVE_TO_HIDDEN: {
                        workInfo = (WorkInfo) intent.getSerializableExtra("work_info");
                        moveToHidden(workInfo);
                        break;
                    }
                    case RESTORE_FROM_HIDDEN: {
                        workInfo = (WorkInfo) intent.getSerializableExtra("work_info");
                        restoreFromHidden(workInfo);
                        break;
                    }
                    case MOVE_TO_TRASH_CAN: {
                        workInfo = (WorkInfo) intent.getSerializableExtra("work_info");
                        moveToTrash(workInfo);
                        break;
                    }
                    case RESTORE_FROM_TRASH_CAN: {
                        workInfo = (WorkInfo) intent.getSerializableExtra("work_info");
                        restoreFromTrash(workInfo);
                        break;
                    }
                    case COPY_FILE: {
                        workInfo = (WorkInfo) intent.getSerializableExtra("work_info");
                        copyFile(workInfo);
                        break;
                    }
                    case MOVE_FILE: {
                        workInfo = (WorkInfo) intent.getSerializableExtra("work_info");
                        moveFile(workInfo);
                        break;
                    }
                    case DELETE_FILE: {
                        workInfo = (WorkInfo) intent.getSerializableExtra("work_info");
                        deleteFile(workInfo);
                        break;
                    }
                }

                // Marks the job done. Only when the job was not cancelled does it leave foreground
                // here, passing false so the last progress notification stays visible. A cancelled
                // job skips this, leaving foreground handling to the cancel path or to the job
                // that replaced it.
                if (workInfo != null) {
                    workInfo.finished = true;

                    if (!workInfo.cancelFlag.get()) stopForegroundNotification(false);
                }
            }
        }
    }

    /**
     * EventBus calls this on the main thread. It skips events already marked handled and marks a
     * stop event handled once it has set the cancel flag and run stopWork. If that throws, the
     * exception is logged and the event stays unhandled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.BusEvent event) {
        if (event != null && !event.isHandled()) {
            switch (event.type) {
                case StopHiddenzoneService:
                    try {
                        synchronized (HiddenzoneService.class) {
                            if (currentWork != null) currentWork.cancelFlag.set(true);
                        }
                        stopWork();
                        event.markHandled();
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                    break;
            }
        }
    }

    /**
     * Turns a task's progress object into notification text. The event type chooses the title and
     * the expected progress class; an object of another class, or null, is ignored. An empty task
     * message is replaced by a fixed label, and every stage refreshes the notification. End also
     * calls stopWork when the event reports cancellation, so the last notification is removed
     * instead of left behind.
     */
    public void handleJobEvent(EventBusHelper.EventType eventType, Object eventObj) {
        switch (eventType) {
            case MoveToHidden: {
                if (eventObj != null && eventObj instanceof MoveToHiddenTask.ProgressEvent) {
                    String title = getString(R.string.to_hidden_cabinet);
                    String message;
                    MoveToHiddenTask.ProgressEvent progressEvent = (MoveToHiddenTask.ProgressEvent) eventObj;
                    if (StringUtils.isNotEmpty(progressEvent.message)) {
                        message = progressEvent.message;
                    } else {
                        message = getString(R.string.move_job);
                    }
                    switch (progressEvent.stage) {
                        // Start and Update both post under the same notification id, so each call
                        // replaces the previous text and progress bar.
                        case Start: {
                            showNotification(Command.MOVE_TO_HIDDEN, title, message, progressEvent);
                            break;
                        }
                        case Update: {
                            showNotification(Command.MOVE_TO_HIDDEN, title, message, progressEvent);
                            break;
                        }
                        case End: {
                            showNotification(Command.MOVE_TO_HIDDEN, title, message, progressEvent);
                            if (progressEvent.canceled) {
                                stopWork();
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case RestoreFromHidden: {
                if (eventObj != null && eventObj instanceof RestoreTask.RestoreProgressEvent) {
                    RestoreTask.RestoreProgressEvent progressEvent = (RestoreTask.RestoreProgressEvent) eventObj;
                    String title = getString(R.string.hidden_cabinet);
                    String message;
                    if (StringUtils.isNotEmpty(progressEvent.message)) {
                        message = progressEvent.message;
                    } else {
                        // With no message from the task, the event's move flag picks the move
                        // label over the copy label.
                        if (progressEvent.move) {
                            message = getString(R.string.move_job);
                        } else {
                            message = getString(R.string.copy_job);
                        }
                    }
                    switch (progressEvent.stage) {
                        case Start: {
                            showNotification(Command.RESTORE_FROM_HIDDEN, title, message, progressEvent);
                            break;
                        }
                        case Update: {
                            showNotification(Command.RESTORE_FROM_HIDDEN, title, message, progressEvent);
                            break;
                        }
                        // Posts the notification with empty text and then removes it at once
                        // through stopWork, which also takes the service out of foreground.
                        case RequestedConfirmOverWrite: {
                            showNotification(Command.RESTORE_FROM_HIDDEN, title, "", progressEvent);
                            stopWork();
                            break;
                        }
                        case End: {
                            showNotification(Command.RESTORE_FROM_HIDDEN, title, message, progressEvent);
                            if (progressEvent.cancelled) {
                                stopWork();
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case MoveToTrashCan: {
                if (eventObj != null && eventObj instanceof MoveToTrashTask.MoveProgressEvent) {
                    String title = getString(R.string.to_trash_job);
                    String message;
                    MoveToTrashTask.MoveProgressEvent progressEvent = (MoveToTrashTask.MoveProgressEvent) eventObj;
                    if (StringUtils.isNotEmpty(progressEvent.message)) {
                        message = progressEvent.message;
                    } else {
                        message = getString(R.string.move_job);
                    }
                    switch (progressEvent.stage) {
                        case Start: {
                            showNotification(Command.MOVE_TO_TRASH_CAN, title, message, progressEvent);
                            break;
                        }
                        case Update: {
                            showNotification(Command.MOVE_TO_TRASH_CAN, title, message, progressEvent);
                            break;
                        }
                        case End: {
                            showNotification(Command.MOVE_TO_TRASH_CAN, title, message, progressEvent);
                            if (progressEvent.cancelled) {
                                stopWork();
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case RestoreFromTrashCan: {
                if (eventObj != null && eventObj instanceof RestoreJob.ProgressEvent) {
                    RestoreJob.ProgressEvent progressEvent = (RestoreJob.ProgressEvent) eventObj;
                    String title = getString(R.string.recycle_bin);
                    String message;
                    if (StringUtils.isNotEmpty(progressEvent.message)) {
                        message = progressEvent.message;
                    } else {
                        // Here the event's inTrash flag picks the move label over the copy label.
                        // This event class uses phase where the others use stage.
                        if (progressEvent.inTrash) {
                            message = getString(R.string.move_job);
                        } else {
                            message = getString(R.string.copy_job);
                        }
                    }
                    switch (progressEvent.phase) {
                        case Start: {
                            showNotification(Command.RESTORE_FROM_TRASH_CAN, title, message, progressEvent);
                            break;
                        }
                        case Update: {
                            showNotification(Command.RESTORE_FROM_TRASH_CAN, title, message, progressEvent);
                            break;
                        }
                        case RequestedConfirmOverWrite: {
                            showNotification(Command.RESTORE_FROM_TRASH_CAN, title, "", progressEvent);
                            stopWork();
                            break;
                        }
                        case End: {
                            showNotification(Command.RESTORE_FROM_TRASH_CAN, title, message, progressEvent);
                            if (progressEvent.cancelled) {
                                stopWork();
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case CopyFile: {
                if (eventObj != null && eventObj instanceof FileTransferTask.JobProgress) {
                    FileTransferTask.JobProgress jobProgress = (FileTransferTask.JobProgress) eventObj;
                    String title = getString(R.string.copy_job);
                    StringBuilder sbMessage = new StringBuilder();
                    if (StringUtils.isNotEmpty(jobProgress.message)) {
                        sbMessage.append(jobProgress.message);
                    } else {
                        sbMessage.append(getString(R.string.copy_job));
                    }
                    // On Jelly Bean and later the message gains two more lines, the job title and
                    // the current item's name, because showNotification puts this text in an
                    // expanded big-text view and shows only the count in the collapsed line there.
                    // A null title or name is appended as the text null.
                    if (AppSettings.isJellyBeanOrLater()) {
                        sbMessage.append("\n" + jobProgress.title);
                        sbMessage.append("\n" + jobProgress.currentName);
                    }

                    switch (jobProgress.phase) {
                        case Start: {
                            showNotification(Command.COPY_FILE, title, sbMessage.toString(), jobProgress);
                            break;
                        }
                        case Update: {
                            showNotification(Command.COPY_FILE, title, sbMessage.toString(), jobProgress);
                            break;
                        }
                        case End: {
                            showNotification(Command.COPY_FILE, title, sbMessage.toString(), jobProgress);
                            if (jobProgress.cancelled) {
                                stopWork();
                            }
                            break;
                        }
                    }

                }
                break;
            }
            case MoveFile: {
                if (eventObj != null && eventObj instanceof FileTransferTask.JobProgress) {
                    FileTransferTask.JobProgress jobProgress = (FileTransferTask.JobProgress) eventObj;
                    String title = getString(R.string.move_job);
                    StringBuilder sbMessage = new StringBuilder();
                    if (StringUtils.isNotEmpty(jobProgress.message)) {
                        sbMessage.append(jobProgress.message);
                    } else {
                        sbMessage.append(getString(R.string.move_job));
                    }
                    if (AppSettings.isJellyBeanOrLater()) {
                        sbMessage.append("\n" + jobProgress.title);
                        sbMessage.append("\n" + jobProgress.currentName);
                    }
                    switch (jobProgress.phase) {
                        case Start: {
                            showNotification(Command.MOVE_FILE, title, sbMessage.toString(), jobProgress);
                            break;
                        }
                        case Update: {
                            showNotification(Command.MOVE_FILE, title, sbMessage.toString(), jobProgress);
                            break;
                        }
                        case End: {
                            showNotification(Command.MOVE_FILE, title, sbMessage.toString(), jobProgress);
                            if (jobProgress.cancelled) {
                                stopWork();
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case DeleteFile: {
                if (eventObj != null && eventObj instanceof FileTransferTask.JobProgress) {
                    FileTransferTask.JobProgress jobProgress = (FileTransferTask.JobProgress) eventObj;
                    String title = getString(R.string.delete_job);
                    String message;
                    if (StringUtils.isNotEmpty(jobProgress.message)) {
                        message = jobProgress.message;
                    } else {
                        message = getString(R.string.delete_job);
                    }
                    // Delete adds only the job title line, not the current name.
                    if (AppSettings.isJellyBeanOrLater()) {
                        message += "\n" + jobProgress.title;
                    }
                    switch (jobProgress.phase) {
                        case Start: {
                            showNotification(Command.DELETE_FILE, title, message, jobProgress);
                            break;
                        }
                        case Update: {
                            showNotification(Command.DELETE_FILE, title, message, jobProgress);
                            break;
                        }
                        case End: {
                            showNotification(Command.DELETE_FILE, title, message, jobProgress);
                            if (jobProgress.cancelled) {
                                stopWork();
                            }
                            break;
                        }
                    }
                }
                break;
            }
        }
    }


    /**
     * Each runner does nothing for a null WorkInfo. Otherwise it builds a task with this service
     * and the job, calls the task's entry method with the service again, and logs "end" once that
     * call returns on the worker thread.
     */
    private void moveToHidden(WorkInfo workInfo) {
        if (workInfo != null) {
            MoveToHiddenTask task = new MoveToHiddenTask(this, workInfo);
            task.moveToHidden(this);
            ErrorLogger.log(logTag, "end");
        }
    }

    private void restoreFromHidden(WorkInfo workInfo) {
        if (workInfo != null) {
            // The overwrite flag is passed as a separate argument as well as inside workInfo.
            RestoreTask task = new RestoreTask(this, workInfo, workInfo.overwrite);
            task.execute(this);
            ErrorLogger.log(logTag, "end");
        }
    }

    private void moveToTrash(WorkInfo workInfo) {
        if (workInfo != null) {
            MoveToTrashTask task = new MoveToTrashTask(this, workInfo);
            task.execute(this);
            ErrorLogger.log(logTag, "end");
        }
    }

    private void restoreFromTrash(WorkInfo workInfo) {
        if (workInfo != null) {
            RestoreJob task = new RestoreJob(this, workInfo, workInfo.overwrite);
            task.execute(this);
            ErrorLogger.log(logTag, "end");
        }
    }

    private void copyFile(WorkInfo workInfo) {
        if (workInfo != null) {
            FileTransferTask job = new FileTransferTask(this, workInfo);
            job.start(this);
            ErrorLogger.log(logTag, "end");
        }
    }

    private void moveFile(WorkInfo workInfo) {
        if (workInfo != null) {
            // Move uses the same FileTransferTask class as copy but enters through resume, and
            // delete below enters through retry; the command stored in workInfo travels with each.
            FileTransferTask job = new FileTransferTask(this, workInfo);
            job.resume(this);
            ErrorLogger.log(logTag, "end");
        }
    }

    private void deleteFile(WorkInfo workInfo) {
        if (workInfo != null) {
            FileTransferTask job = new FileTransferTask(this, workInfo);
            job.retry(this);
            ErrorLogger.log(logTag, "end");
        }
    }

    /**
     * Posts or replaces the single job notification and puts the service into foreground on the
     * first call of a period. A null text becomes empty. The icon follows the command, and any
     * command without an icon case, such as CANCEL, returns before anything is posted.
     */
    @SuppressLint("NewApi")
    private void showNotification(Command command, String contentTitle, String contentText, Object progressEvent) {
        if (contentText == null) {
            contentText = "";
        }

        // On Android O and later the channel must exist before a notification that names it can
        // post, so it is created here once with low importance, together with the manager.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "tools_channel_id";
                CharSequence channelName = "Tools Channel";
                int importance = NotificationManager.IMPORTANCE_LOW;

                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        int iconID = R.drawable.ic_baseline_lock_white_48;
        Intent notificationIntent = new Intent(this, FileCopyNotificationActivity.class);
        switch (command) {
            case MOVE_TO_HIDDEN:
                break;
            case RESTORE_FROM_HIDDEN:
                iconID = R.drawable.ic_baseline_unlock_open_white_48;
                break;
            case MOVE_TO_TRASH_CAN:
                iconID = R.drawable.ic_trash_can_white_48;
                break;
            case RESTORE_FROM_TRASH_CAN:
                iconID = R.drawable.ic_delete_empty_white_48;
                break;
            case COPY_FILE:
                iconID = R.drawable.ic_file_multiple_white_48;
                break;
            case MOVE_FILE:
                iconID = R.drawable.ic_file_move_white_48;
                break;
            case DELETE_FILE:
                iconID = R.drawable.ic_file_remove_white_48;
                break;
            default:
                return;
        }

        // -1 means no known progress class matched, and then no bar is set. For the five known
        // classes, progress is processed over total as a percentage, truncated by the int cast: 3
        // of 8 gives 37.5, shown as 37, and the count text reads "3/8". With a total of 0, a count
        // of 0 gives NaN, which casts to 0, and any other count gives Infinity, which casts to
        // Integer.MAX_VALUE.
        int progress = -1;
        StringBuilder tmpSb = new StringBuilder();
        if (progressEvent != null) {
            if (progressEvent instanceof FileTransferTask.JobProgress) {
                FileTransferTask.JobProgress jobProgress = (FileTransferTask.JobProgress) progressEvent;
                progress = (int) ((double) jobProgress.processedCount / jobProgress.totalCount * 100.0);
                tmpSb.append(jobProgress.processedCount);
                tmpSb.append("/");
                tmpSb.append(jobProgress.totalCount);
            } else if (progressEvent instanceof MoveToHiddenTask.ProgressEvent) {
                MoveToHiddenTask.ProgressEvent progressEvent2 = (MoveToHiddenTask.ProgressEvent) progressEvent;
                progress = (int) ((double) progressEvent2.doneCount / progressEvent2.totalCount * 100.0);
                tmpSb.append(progressEvent2.doneCount);
                tmpSb.append("/");
                tmpSb.append(progressEvent2.totalCount);
            } else if (progressEvent instanceof RestoreTask.RestoreProgressEvent) {
                RestoreTask.RestoreProgressEvent progressEvent2 = (RestoreTask.RestoreProgressEvent) progressEvent;
                progress = (int) ((double) progressEvent2.processedFiles / progressEvent2.totalFiles * 100.0);
                tmpSb.append(progressEvent2.processedFiles);
                tmpSb.append("/");
                tmpSb.append(progressEvent2.totalFiles);
            } else if (progressEvent instanceof MoveToTrashTask.MoveProgressEvent) {
                MoveToTrashTask.MoveProgressEvent progressEvent2 = (MoveToTrashTask.MoveProgressEvent) progressEvent;
                progress = (int) ((double) progressEvent2.processedFiles / progressEvent2.totalFiles * 100.0);
                tmpSb.append(progressEvent2.processedFiles);
                tmpSb.append("/");
                tmpSb.append(progressEvent2.totalFiles);
            } else if (progressEvent instanceof RestoreJob.ProgressEvent) {
                RestoreJob.ProgressEvent progressEvent2 = (RestoreJob.ProgressEvent) progressEvent;
                progress = (int) ((double) progressEvent2.processedItems / progressEvent2.totalItems * 100.0);
                tmpSb.append(progressEvent2.processedItems);
                tmpSb.append("/");
                tmpSb.append(progressEvent2.totalItems);
            }
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // updates it in place. Tapping the notification opens FileCopyNotificationActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        long when = System.currentTimeMillis();

        // Appends a space and a marker character. This changed title is also what
        // NotificationHelper receives below.
        contentTitle += " \u25BC";

        // This channel id must match the one created above for the notification to post on Android
        // O and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "tools_channel_id")
                .setContentTitle(contentTitle)
                .setSmallIcon(iconID)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setWhen(when);

        if (progress >= 0) {
            notificationBuilder.setProgress(100, progress, false);
        }
        // On Jelly Bean and later the collapsed line shows the count text, which is empty when no
        // progress class matched, and the full message goes into the expanded big-text view.
        // Earlier versions show the message directly.
        if (AppSettings.isJellyBeanOrLater()) {
            notificationBuilder.setContentText(tmpSb);
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(contentText);
            notificationBuilder.setStyle(bigStyle);
        } else {
            notificationBuilder.setContentText(contentText);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(32768);
        }
        Notification notification = notificationBuilder.build();
        NotificationHelper.setNotificationEventInfo(notification, getApplicationContext(), contentTitle, contentText, contentIntent);
        // Auto-cancel is set on the builder and again on the built flags, so tapping the
        // notification removes it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Id 8 is shared with startForeground and with stopWork's cancel, so each post replaces
        // the previous one and stopWork removes whatever is showing.
        notificationManager.notify(8, notification);

        // Called on every update, but foregroundActive lets startForeground run only once per
        // period.
        startForegroundNotification(notification);
    }

    /**
     * Cancels id 8 and leaves foreground with the notification removed.
     */
    private void stopWork() {
        // A local manager, so showNotification still creates the channel on its first call.
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(8);

        // The flag reset inside lets the next showNotification enter foreground again.
        stopForegroundNotification(true);
    }

    /**
     * Sends a CANCEL intent. onStart handles it on the main thread right away, not after the
     * running job, because onStart is not queued behind onHandleIntent.
     */
    public static void cancel(Context context) {
        Intent intent = new Intent(context, HiddenzoneService.class);
        intent.setAction(Command.CANCEL.getAction());
        context.startService(intent);
    }

    /**
     * Returns null when no job was ever accepted, when the last job finished or when it was
     * cancelled.
     */
    public static Command getRunningCommand() {
        return (currentWork != null && !currentWork.finished && !currentWork.cancelFlag.get()) ? currentWork.command : null;
    }

    /**
     * Same test as getRunningCommand: true exactly when that method would return a command.
     */
    public static boolean isRunning() {
        return (currentWork != null && !currentWork.finished && !currentWork.cancelFlag.get());
    }

    /**
     * Enters foreground only on API 14 and later, and only when the DeviceUtil check passes;
     * elsewhere the notification is shown through notify alone. compareAndSet from false to true
     * keeps repeated calls from reaching startForeground again until stopForegroundNotification
     * resets the flag.
     */
    private void startForegroundNotification(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (DeviceUtil.isSamsungDevice()) {
                if (foregroundActive.compareAndSet(false, true)) {
                    startForeground(8, notification);
                }
            }
        }
    }

    /**
     * Uses the same version and device gate as startForegroundNotification. The flag is cleared
     * after stopForeground so the next notification starts foreground again; removeNotification
     * true drops the notification and false keeps it.
     */
    private void stopForegroundNotification(boolean removeNotification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (DeviceUtil.isSamsungDevice()) {
                stopForeground(removeNotification);
                foregroundActive.set(false);
            }
        }
    }

    /**
     * Stops through the event bus rather than through an intent. onMessageEvent on a registered
     * instance runs on the main thread, cancels the job and calls stopWork.
     */
    public static void stop(Context context) {
        EventBusHelper.postEvent(new EventBusHelper.BusEvent(EventBusHelper.EventType.StopHiddenzoneService));
    }


    //==============================================================================================
    // classes
    //==============================================================================================
    public static class WorkInfo implements Serializable {
        /**
         * Holds the job's parameters and is serialized into the start intent under "work_info".
         * Each factory fills only the fields its command uses; for example, restoreFromTrash
         * leaves folder, sourceDir and targetDir null and conflictMode 0.
         */
        public Command command;
        public String sourceDir;
        /**
         * current folder in case of moveToHidden and MoveToTrash
         */
        public String folder;
        public String cacheFileName;
        public String targetDir;
        /**
         * Set only by fileCopy, from the overwrite-mode extra.
         */
        public int conflictMode;
        /**
         * AtomicBoolean is Serializable, so the flag's value travels with the object. The cancel
         * paths set it and isRunning reads it.
         */
        public AtomicBoolean cancelFlag = new AtomicBoolean(false);
        /**
         * Set by onHandleIntent after the runner returns and never cleared, since each new job
         * gets a new WorkInfo.
         */
        public boolean finished;

        public boolean overwrite = false;
        public boolean move = false;

        public static WorkInfo moveToHidden(Command command, String currentFolder, String workFileName) {
            WorkInfo workInfo = new WorkInfo();
            workInfo.command = command;
            workInfo.folder = currentFolder;
            workInfo.cacheFileName = workFileName;
            return workInfo;
        }

        /**
         * Stores the target folder in the folder field, the same field the move factories use for
         * the current folder, so readers tell the two apart by command.
         */
        public static WorkInfo restoreFromHidden(Command command, String targetFolder, String workFileName, boolean move, boolean overwrite) {
            WorkInfo workInfo = new WorkInfo();
            workInfo.command = command;
            workInfo.folder = targetFolder;
            workInfo.cacheFileName = workFileName;
            workInfo.move = move;
            workInfo.overwrite = overwrite;
            return workInfo;
        }

        public static WorkInfo moveToTrash(Command command, String currentFolder, String workFileName) {
            WorkInfo workInfo = new WorkInfo();
            workInfo.command = command;
            workInfo.folder = currentFolder;
            workInfo.cacheFileName = workFileName;
            return workInfo;
        }

        public static WorkInfo restoreFromTrash(Command command, String workFileName, boolean move, boolean overwrite) {
            WorkInfo workInfo = new WorkInfo();
            workInfo.command = command;
            workInfo.cacheFileName = workFileName;
            workInfo.move = move;
            workInfo.overwrite = overwrite;
            return workInfo;
        }

        public static WorkInfo fileCopy(Command command, String srcFolder, String workFileName, String dstFolder, int overwriteMode) {
            WorkInfo workInfo = new WorkInfo();
            workInfo.command = command;
            workInfo.sourceDir = srcFolder;
            workInfo.cacheFileName = workFileName;
            workInfo.targetDir = dstFolder;
            workInfo.conflictMode = overwriteMode;
            return workInfo;
        }

        public static WorkInfo deleteFile(Command command, String workFileName) {
            WorkInfo workInfo = new WorkInfo();
            workInfo.command = command;
            workInfo.cacheFileName = workFileName;
            return workInfo;
        }
    }

    //==============================================================================================
    // enumerations
    //==============================================================================================
    public enum Command {
        /**
         * Each key is an intent action string; fromAction matches it exactly, case included.
         */
        MOVE_TO_HIDDEN("move_to_hidden"),             // move file/folders to hidden cabinet
        RESTORE_FROM_HIDDEN("restore_from_hidden"),   // restore file/folders from hidden cabinet
        MOVE_TO_TRASH_CAN("move_to_trashcan"),                      // move file/folders to trash can
        RESTORE_FROM_TRASH_CAN("restore_from_trashcan"),            // restore files/folders from trash can
        COPY_FILE("copy_file"),                // copy file or directory
        MOVE_FILE("move_file"),                // move file or directory
        DELETE_FILE("delete_file"),                  // delete file or directory
        CANCEL("cancel"),                            // cancel the current job
        CANCEL_ALL("cancel_all");                    // cancel the current job

        private String key;

        Command(String key) {
            this.key = key;
        }

        public String getAction() {
            return this.key;
        }

        /**
         * Linear search over all values. It returns null for an empty or unknown action, which
         * makes onStart and onHandleIntent ignore the intent.
         */
        public static Command fromAction(String action) {
            if (StringUtils.isNotEmpty(action)) {
                for (Command command : Command.values()) {
                    if (command.key.equals(action)) return command;
                }
            }
            return null;
        }
    }

    /**
     * Names of the intent extras that onStart reads; getKey exposes each name so start intents can
     * use the same string.
     */
    public enum ExtraKey {
        CurrentFolder("current_folder"),
        CacheFileName("cache_file"),
        TargetFolder("target_folder"),
        IsOverWrite("is_overwrite"),
        IsMove("is_move"),
        FileCopySrcFolder("src_folder"),
        FileCopyDstFolder("dest_folder"),
        FileCopyOverWriteMode("file_copy_overwrite"),
        FileDeleteFolder("delete_folder");

        private String key;

        ExtraKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }
    }
}
