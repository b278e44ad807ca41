/*
 * Drives the restore of recycle-bin items. When shown, it first checks usable space for the items'
 * files; if the check passes, it saves the items to a cache file and starts HiddenzoneService with
 * a restore command. Progress comes back as EventBus events while the dialog is started and
 * updates a percent bar; the End phase fires the completion callback and closes the dialog, while
 * an overwrite-confirmation event goes to the error callback. Items, overwrite flag and callbacks
 * must be set before show(), because onCreate reads them. Dismissing or cancelling stops the
 * service if this dialog started it.
 */
package trashcan.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import pelmelix.movemodule.HiddenzoneService;
import pelmelix.movemodule.RestoreJob;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.CacheStore;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import trashcan.model.RecycleBinItem;
import trashcan.exception.TrashOperationException;
import trashcan.task.CalculateUsableSpaceTask;

public class RestoreFileProgressDialog2 extends ProgressDialog {
    private static final String TAG = RestoreFileProgressDialog2.class.getSimpleName();

    private Context context;
    /**
     * Item count taken in onCreate; it is only the initial bar maximum, which the first progress
     * event replaces with 100.
     */
    private int totalCount = 0;
    /**
     * Set by the dismiss listener so that a space-check result arriving after the dialog is gone
     * is ignored.
     */
    private boolean dismissed = false;
    private List<RecycleBinItem> items = new ArrayList<>();
    private boolean overwrite = false;
    private TaskWithExtras<Boolean> completionCallback;
    private TaskWithExtras<Exception> errorCallback;
    /**
     * Kept so that cancelling can stop a space check that is still running.
     */
    private CalculateUsableSpaceTask spaceTask;

    /**
     * True only between a successful startService call and the next stop, so the service is never
     * stopped when this dialog did not start it.
     */
    private boolean serviceStarted = false;

    public RestoreFileProgressDialog2(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs during the first show(), so items must be set before then; the bar starts
        // out counting items.
        totalCount = items.size();
        // This replaces the setCancelable(true) done in showRestoreDialog, because show() triggers
        // onCreate after that call.
        setCancelable(false);

        setMax(totalCount);

        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Replaces the null listener set in showRestoreDialog; cancelling stops both a pending
        // space check and a started service.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // stop...
                if (spaceTask != null) {
                    spaceTask.stopTask();
                }

                stopRestoreService();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
            }
        });

        // The platform message view is held to two lines with an end ellipsis, so long progress
        // messages do not grow the dialog.
        TextView messageTextView = (TextView) findViewById(android.R.id.message);
        if (messageTextView != null) {
            messageTextView.setLines(2);
            messageTextView.setEllipsize(TextUtils.TruncateAt.END);
        }

        // The restore starts only from the space-check result, never directly from here.
        startSpaceCheck();
    }

    @Override
    public void dismiss() {
        // Closing also stops the restore service; stopRestoreService does nothing when no service
        // was started.
        super.dismiss();
        stopRestoreService();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscriber is registered only while the dialog is started; onStop unregisters it.
        EventBusHelper.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBusHelper.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.BusEvent event) {
        // An event that another subscriber already marked handled is ignored.
        if(event != null && ! event.isHandled()) {
            switch (event.type) {
                // The service reports an existing target: the event is marked handled, the error
                // callback gets an ALREADY_EXIST exception carrying the event data as a string,
                // and the dialog closes, which also stops the service.
                case OverWriteConfirm_At_RecycleBinAct: {
                    event.markHandled();
                    if (errorCallback != null) {
                        errorCallback.run(new TrashOperationException(TrashOperationException.ErrorType.ALREADY_EXIST, "", (String) event.data));
                    }
                    dismiss();
                    break;
                }
                case RestoreFromTrashCan: {
                    if (event.data != null && event.data instanceof RestoreJob.ProgressEvent) {
                        RestoreJob.ProgressEvent moveEvent = (RestoreJob.ProgressEvent) event.data;
                        ErrorLogger.logDebug(TAG, moveEvent.phase.name());
                        switch (moveEvent.phase) {
                            case Start:
                            case Update:
                            case End:
                                // A zero total would divide by zero, so the message and bar change
                                // only when totalItems is positive.
                                if (moveEvent.totalItems > 0) {
                                    // Percent done; for example, 3 of 12 items gives 25.0, shown
                                    // as 25.
                                    double p = (double) moveEvent.processedItems / moveEvent.totalItems * 100.0;
                                    String progressMsg = String.format("%s (%d/%d)", moveEvent.fileName, moveEvent.processedItems, moveEvent.totalItems);
                                    try {
                                        setMessage(progressMsg);
                                        // The maximum switches from the item count to 100 because
                                        // progress is now given in percent.
                                        setMax(100);
                                        setProgress((int) p);
                                    } catch (NumberFormatException e) {
                                        ErrorLogger.logError(e);
                                    }
                                }
                                // On End, the completion callback and dismiss run 100 ms later on
                                // the UI handler, after the final progress update above.
                                if (moveEvent.phase == RestoreJob.Phase.End) {
                                    ImageViewerApp.getInstance().uiHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            completionCallback.run(true);
                                            dismiss();
                                        }
                                    }, 100);
                                }
                                break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Builds, configures and shows the dialog in one call, and returns it already showing. The
     * cancelable flag and cancel listener set here are overwritten in onCreate, which show()
     * triggers.
     */
    public static RestoreFileProgressDialog2 showRestoreDialog(Context context, CharSequence title, CharSequence message, List<RecycleBinItem> items,
                                                     boolean overwrite,
                                                     TaskWithExtras<Boolean> completionCallback,
                                                     TaskWithExtras<Exception> errorCallback) {
        RestoreFileProgressDialog2 dialog = new RestoreFileProgressDialog2(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setItems(items);
        dialog.setOverwrite(overwrite);
        dialog.setCompletionCallback(completionCallback);
        dialog.setErrorCallback(errorCallback);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();
        return dialog;
    }

    //----------------------------------------------------------
    /**
     * set source items
     * @param items source items
     */
    public void setItems(List<RecycleBinItem> items) {
        this.items = items;
    }

    /**
     * set task completion callback
     * @param completionCallback task completion callback
     */
    public void setCompletionCallback(TaskWithExtras<Boolean> completionCallback) {
        this.completionCallback = completionCallback;
    }

    /**
     * set task error callback
     * @param errorCallback task error callback
     */
    public void setErrorCallback(TaskWithExtras<Exception> errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    //----------------------------------------------------------
    private void startSpaceCheck() {
        // Collects each item's file for the space check. The loop is bounded by both the iterator
        // and the array length, so it stops at whichever ends first.
        Iterator<RecycleBinItem> it = items.iterator();
        File[] targetFiles = new File[items.size()];
        for (int i = 0;  it.hasNext() && i < targetFiles.length; i++) {
            RecycleBinItem item = it.next();
            targetFiles[i] = item.getFile();
        }

        // The result is ignored once the dialog is dismissed. If there is enough space the service
        // starts; otherwise a no-space toast is shown and the dialog closes.
        spaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.SpaceCheckCallback(){
            @Override
            public void onResult(boolean isTrue){
                if (dismissed == false) {
                    if(isTrue == true) {
                        try {
                            startRestoreService(context, items);
                        } catch (IOException e) {
                            ErrorLogger.logError(e);
                            // Only an IOException with a message shows a toast; the dialog
                            // closes either way.
                            if (StringUtils.isNotEmpty(e.getMessage()) == true) {
                                ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_LONG);
                            }
                            dismiss();
                        }
                    } else {
                        ToastUtil.showToastResWithDuration(context, R.string.no_space_fail, Toast.LENGTH_LONG);
                        dismiss();
                    }
                }
            }
        });
        spaceTask.startTask(targetFiles);
    }

    //----------------------------------------------------------
    private void startRestoreService(Context context, List<RecycleBinItem> items) throws IOException {
        // With no items, nothing is cached or started and serviceStarted stays false.
        if (items == null || items.size() <= 0) {
            return;
        }

        // The items reach the service through a cache file saved under this fixed name; only the
        // name goes into the intent.
        String tmpName = "hiddenzone_service_cache_restore_trash";
        CacheStore.saveObjectArray(context, tmpName, items.toArray(new RecycleBinItem[items.size()]));

        Intent intent = new Intent(context, HiddenzoneService.class);
        intent.setAction(HiddenzoneService.Command.RESTORE_FROM_TRASH_CAN.getAction());
        intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getKey(), tmpName);
        intent.putExtra(HiddenzoneService.ExtraKey.IsOverWrite.getKey(), overwrite);
        intent.putExtra(HiddenzoneService.ExtraKey.IsMove.getKey(), true); // always true...
        context.startService(intent);
        // Set only after startService returns, so an IOException from the cache write leaves the
        // flag false.
        serviceStarted = true;
    }

    private void stopRestoreService() {
        if(serviceStarted == true) {
            // Cleared before stopping, so a later dismiss or cancel does not stop the service a
            // second time.
            serviceStarted = false;
            HiddenzoneService.stop(getContext());
        }
    }
}
