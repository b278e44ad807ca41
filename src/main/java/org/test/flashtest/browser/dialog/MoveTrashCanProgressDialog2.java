/*
 * Shows a progress dialog while selected files are moved to the trash can by a background service,
 * and reports the outcome through a callback. Callers go through createAndShow, which sets the
 * callback and file array before show(), because onCreate reads them. onCreate builds the views,
 * first checks free space, then starts HiddenzoneService with the file names stored under a cache
 * key. Progress comes back as EventBus events delivered on the main thread while the dialog is
 * started. The End stage, the buttons and cancel each end in a callback run, and every dismiss
 * stops the service if it was started.
 */
package org.test.flashtest.browser.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import pelmelix.movemodule.HiddenzoneService;
import pelmelix.movemodule.MoveToTrashTask;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.CacheStore;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

import trashcan.task.CalculateUsableSpaceTask;

public class MoveTrashCanProgressDialog2 extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private static final String TAG = MoveTrashCanProgressDialog2.class.getSimpleName();
    /**
     * Tag handed to PowerManager when the wake lock is created.
     */
    public final String wakeLockTag = "zipper:MoveTrashCanProgressDialog2";
    /**
     * Receives the final result: openOnEnd from either button, or null on cancel, with an
     * OPEN_BUTTON extra set only on the button paths.
     */
    private TaskWithExtras<Boolean> callback;
    private Context context;
    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;
    /**
     * True from onCreate until a cancel; the space-check result is ignored once this is false, so
     * a late result cannot start the service.
     */
    private boolean running = false;
    private CalculateUsableSpaceTask spaceTask = null;
    private File[] trashFiles;
    /**
     * Becomes true only when the End progress event arrives, so the cancel button reports false
     * for a move that has not finished.
     */
    private boolean openOnEnd = false;

    private boolean fullWakeLock = true;
    private PowerManager.WakeLock wakeLock;
    private boolean darkMode = false;
    /**
     * Keeps stopService from stopping HiddenzoneService when this dialog never started it.
     */
    private boolean serviceStarted = false;

    /**
     * The dialog cannot be dismissed by touching outside it, so it closes only through the
     * buttons, back/cancel or the space-check result.
     */
    public static MoveTrashCanProgressDialog2 createAndShow(Context context, String msg, File[] trashFiles, TaskWithExtras<Boolean> callback) {
        MoveTrashCanProgressDialog2 progress = new MoveTrashCanProgressDialog2(context);
        progress.setCanceledOnTouchOutside(false);
        progress.callback = callback;
        progress.trashFiles = trashFiles;
        progress.setTitle(msg);
        progress.show();
        return progress;
    }

    public MoveTrashCanProgressDialog2(Context context) {
        super(context);
        setOnCancelListener(this);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_progressbar_dialog);
        darkMode = ThemeUtils.isLightTheme(getContext());
        int icon = DialogHelper.getInfoIcon(0);
        if (darkMode) {
            icon = DialogHelper.getInfoIcon(2);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, icon);
        adjustWidth();
        infoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);

        infoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);

        openButton = (Button) findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        // The open button stays hidden and disabled; the End stage triggers its click path from
        // code instead of the user.
        openButton.setEnabled(false);
        openButton.setVisibility(View.GONE);

        cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);

        progressBar1.setMax(100);
        progressBar2.setMax(100);
        running = true;

        // The move starts only after the space check reports back, so this call runs the whole
        // chain that follows.
        checkUsableSpace();

        acquireWakeLock();
    }

    private void checkUsableSpace() {
        spaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.SpaceCheckCallback() {
            @Override
            public void onResult(boolean valid) {
                // A cancel can arrive while the check is still running; the running flag drops a
                // result that comes after it.
                if (running) {
                    if (valid) {//공간이 충분함
                        try {
                            // After the service starts, the dialog stays open and waits for
                            // progress events.
                            moveToTrashCan(context, trashFiles);
                        } catch (IOException e) {
                            ErrorLogger.logException(e);
                            if (StringUtils.isNotEmpty(e.getMessage())) {
                                ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_LONG);
                                dismiss();
                            }
                        }
                    } else {//공간 부족함
                        ToastUtil.showToastResWithDuration(context, R.string.no_space_fail_use_permanet_delete_instead_recyclebin, Toast.LENGTH_LONG);
                        dismiss();
                    }
                }
            }
        });
        spaceTask.startTask(trashFiles);
    }

    /**
     * For a null or empty array nothing is started, serviceStarted stays false and the dialog
     * stays open with no progress.
     */
    private void moveToTrashCan(Context context, File[] files) throws IOException {
        if (files != null && files.length > 0) {
            File currentFolder = files[0].getParentFile();
            // Only bare names are cached, and the service gets the first file's parent as the one
            // folder, so every name is resolved against that folder.
            String[] filePathArray = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                File targetFile = files[i];
                filePathArray[i] = targetFile.getName();
            }

            // The service is given this key rather than the list itself and reads the names back
            // from CacheStore with it.
            String key = "hiddenzone_service_cache_to_trash";
            CacheStore.saveStringArray(context, key, filePathArray);

            Intent svcIntent = new Intent(context, HiddenzoneService.class);
            svcIntent.setAction(HiddenzoneService.Command.MOVE_TO_TRASH_CAN.getAction());
            svcIntent.putExtra(HiddenzoneService.ExtraKey.CurrentFolder.getKey(), currentFolder.getAbsolutePath());
            svcIntent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getKey(), key);
            context.startService(svcIntent);
            serviceStarted = true;
        }
    }

    private void stopService() {
        if (serviceStarted) {
            serviceStarted = false;
            HiddenzoneService.stop(getContext());
        }
    }

    /**
     * Handles back-press or cancel(): stops the service and the space check once, then always
     * reports null to the callback.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (running) {
            running = false;
            stopService();
            if (spaceTask != null) {
                spaceTask.stopTask();
            }
        }

        callback.run(null);
    }

    /**
     * Every close path goes through here, so a dismiss after a finished move also calls
     * stopService.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        stopService();
    }

    @Override
    public void onClick(View view) {
        if (openButton == view) {
            // Marks the result as coming from the open path; on a normal finish openOnEnd is true
            // here.
            callback.putExtra("OPEN_BUTTON", true);
            callback.run(openOnEnd);
            dismiss();
        }

        if (cancelButton == view) {
            if (running) {
                // The cancel button does not stop the service itself; the dismiss below does that
                // through stopService.
                running = false;
                if (spaceTask != null) {
                    spaceTask.stopTask();
                }
            }

            callback.putExtra("OPEN_BUTTON", false);
            callback.run(openOnEnd);
            dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration only lasts between onStart and onStop, so progress events sent while the
        // dialog is stopped are not received.
        EventBusHelper.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBusHelper.unregister(this);
        // The wake lock is dropped when the dialog stops, not only when it is dismissed.
        releaseWakeLock();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final EventBusHelper.BusEvent event) {
        // Events already marked handled by another subscriber are skipped.
        if (event == null || event.isHandled()) return;

        switch (event.type) {
            case MoveToTrashCan: {
                if (event.data != null && (event.data instanceof MoveToTrashTask.MoveProgressEvent)) {
                    final MoveToTrashTask.MoveProgressEvent progressEvent = (MoveToTrashTask.MoveProgressEvent) event.data;
                    ErrorLogger.debug(TAG, progressEvent.stage.name());
                    switch (progressEvent.stage) {
                        case Start:
                        case Update:
                        case End: {
                            String msg = "";
                            if (progressEvent.progressMax > 0) {
                                // The first bar is set straight to full rather than to a share of
                                // progressMax, and it shows the current file name.
                                progressBar1.setProgress(progressBar1.getMax());
                                msg = progressEvent.currentName;
                            }
                            infoText1.setText(msg);

                            msg = "";
                            if (progressEvent.totalFiles > 0) {
                                // Overall percentage truncated to an int, e.g. 3 of 7 files gives
                                // 42.857, shown as 42.
                                double d = ((double) progressEvent.processedFiles / progressEvent.totalFiles) * 100;
                                int progress = (int) d;
                                progressBar2.setProgress(progress);
                                msg = String.format("%s (%d/%d)", progressEvent.currentName, progressEvent.processedFiles, progressEvent.totalFiles);
                            }
                            infoText2.setText(msg);

                            // On End, a 100 ms delay lets this last update render before the
                            // dialog finishes through the open-button click, which runs the
                            // callback with true and dismisses.
                            if (progressEvent.stage == MoveToTrashTask.MoveStage.End) {
                                infoText2.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        openOnEnd = true;
                                        openButton.performClick();
                                    }
                                }, 100);
                            }
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    //WakeLock
    private void acquireWakeLock() {
        try {
            // The lock object is created once and reused until releaseWakeLock clears it.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (fullWakeLock) {
                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
                } else {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                }
                // Not reference counted, so a single release() undoes any number of acquire()
                // calls.
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Clearing the field means a later acquireWakeLock builds a fresh lock.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    private void adjustWidth() {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
            wm.getDefaultDisplay().getMetrics(dm);
            //화면 너비의 일정 값 적용
            int maxWidth = (int) DisplayUtil.dpToPx(context, 350);
            // Width is the screen minus 10dp, capped at 350dp; e.g. a 640px screen at density 2
            // gives min(640-20, 700) = 620px.
            float screenWidth = Math.min((dm.widthPixels) - ((int) DisplayUtil.dpToPx(context, 10)), maxWidth);
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = (int) screenWidth;
            getWindow().setAttributes(lp);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
}
