/*
 * Runs the move of selected files into the hidden zone behind a progress dialog. On creation it
 * checks that enough space is free. If so, it stores the file names in CacheStore and starts
 * HiddenzoneService with the parent folder and the cache key. It then shows MoveToHidden progress
 * events from the event bus in two bars. The calculating flag decides whether the space result is
 * still acted on, moveStarted decides whether dismiss must stop the service, and a wake lock is
 * held from creation until the dialog stops. Create it through showDialog so that files and
 * callback are set before show runs onCreate.
 */
package pelmelix.dialog;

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
import pelmelix.movemodule.MoveToHiddenTask;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.CacheStore;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

import trashcan.task.CalculateUsableSpaceTask;

public class MoveToHiddenZoneProgressDialog2 extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    static final private String TAG = MoveToHiddenZoneProgressDialog2.class.getSimpleName();

    /**
     * mode is initialised from this value and never reassigned in this class, so onCreate normally
     * hides the open button.
     */
    public static int DEFAULT_MODE = 1;

    /**
     * Set once the service has been started; stopMoveService clears it, so each start leads to at
     * most one stop request.
     */
    private boolean moveStarted;

    public final String wakeLockTag = "zipper:MoveHiddenFolderProgressDialog";

    private Context context;

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;

    private Button openButton = null;
    private Button cancelButton = null;
    private TaskWithExtras<Boolean> callback;
    /**
     * True from onCreate until the user cancels; while it stays true, the result of the space
     * check is still acted on.
     */
    private boolean calculating = false;
    /**
     * Handed to the callback as its result; it becomes true only when the End progress event
     * arrives.
     */
    private boolean openRequested;

    private CalculateUsableSpaceTask spaceTask = null;

    private int mode = DEFAULT_MODE;
    /**
     * Picks a full wake lock instead of a partial one; nothing in this class sets it to false.
     */
    private boolean keepScreenOn = true;
    private PowerManager.WakeLock wakeLock;

    /**
     * Assigned by showDialog before show(); both the space check and moveFilesToHidden read it.
     */
    private File[] files;

    private boolean darkTheme = false;

    public MoveToHiddenZoneProgressDialog2(Context context) {
        super(context);
        setOnCancelListener(this);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The left-icon feature has to be requested before content is set, so this call comes
        // before super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_progressbar_dialog);

        // darkTheme receives the result of ThemeUtils.isLightTheme; when it is true, info icon
        // variant 2 replaces variant 0.
        darkTheme = ThemeUtils.isLightTheme(getContext());
        int icon = DialogHelper.getInfoIcon(0);
        if (darkTheme) {
            icon = DialogHelper.getInfoIcon(2);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, icon);

        adjustDialogWidth();

        infoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);
        openButton = (Button) findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        openButton.setEnabled(false);
        if (DEFAULT_MODE == mode) {
            openButton.setVisibility(View.GONE);
        }
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);

        progressBar1.setMax(100);
        progressBar2.setMax(100);

        // The flag must be true before the check starts, or the callback would ignore the result
        // and no move would begin.
        calculating = true;
        startSpaceCheck();

        acquireWakeLock();
    }

    private void startSpaceCheck() {
        // With enough space the callback starts the move; otherwise it shows a toast and
        // dismisses. After a cancel, calculating is false and a late result is dropped.
        spaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.SpaceCheckCallback() {
            @Override
            public void onResult(boolean result) {
                if (calculating) {
                    if (result) {
                        try {
                            moveFilesToHidden(context, files);
                        } catch (IOException e) {
                            ErrorLogger.logException(e);
                            String msg = e.getMessage();
                            if (StringUtils.isNotEmpty(msg)) {
                                ToastUtil.showToastWithDuration(context, msg, Toast.LENGTH_LONG);
                                dismiss();
                            }
                        }
                    } else {
                        ToastUtil.showToastResWithDuration(context, R.string.no_space_fail_use_permanet_delete_instead_recyclebin, Toast.LENGTH_LONG);
                        dismiss();
                    }
                }
            }
        });
        spaceTask.startTask(files);
    }

    /**
     * Does nothing for a null or empty array. The parent of the first file serves as the source
     * folder for every name, so all files are taken to share one directory. For example,
     * /sdcard/a/x.txt and /sdcard/a/y.jpg give the folder /sdcard/a and the names [x.txt, y.jpg].
     * The names go through CacheStore under a fixed key, and the intent carries only the folder
     * path and that key.
     */
    private void moveFilesToHidden(Context context, File[] files) throws IOException {
        if (files != null && files.length > 0) {
            File parent = files[0].getParentFile();
            String[] names = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                names[i] = files[i].getName();
            }
            String key = "hiddenzone_service_cache_to_hidden";
            CacheStore.saveStringArray(context, key, names);
            Intent intent = new Intent(context, HiddenzoneService.class);
            intent.setAction(HiddenzoneService.Command.MOVE_TO_HIDDEN.getAction());
            intent.putExtra(HiddenzoneService.ExtraKey.CurrentFolder.getKey(), parent.getAbsolutePath());
            intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getKey(), key);
            context.startService(intent);
            // Set only after startService returns, so an IOException from the cache write leaves
            // it false and dismiss will not try to stop a service that never started.
            moveStarted = true;
        }
    }

    private void stopMoveService() {
        if (moveStarted) {
            moveStarted = false;
            HiddenzoneService.stop(getContext());
        }
    }

    /**
     * Every dismiss path, whether a button, a failed space check or a cancel, also stops the move
     * service if this dialog started it.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        stopMoveService();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (calculating) {
            calculating = false;
            stopMoveService();
            if (spaceTask != null) {
                spaceTask.stopTask();
            }
        }
        if (callback != null) {
            callback.run(null);
            callback = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (openButton == v) {
            if (callback != null) {
                callback.putExtra("OPEN_BUTTON", true);
                callback.run(openRequested);
                callback = null;
            }
            dismiss();
        }
        // Unlike onCancel, this path leaves stopping the service to dismiss, which stops it only
        // if it was started.
        if (cancelButton == v) {
            if (calculating) {
                calculating = false;
                if (spaceTask != null) {
                    spaceTask.stopTask();
                }
            }
            if (callback != null) {
                callback.putExtra("OPEN_BUTTON", false);
                callback.run(openRequested);
                callback = null;
            }
            dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop, so progress events arrive only while the
        // dialog is on screen.
        EventBusHelper.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBusHelper.unregister(this);
        // Releasing here balances acquireWakeLock in onCreate, so the device can sleep again once
        // the dialog is gone.
        releaseWakeLock();
    }

    /**
     * Runs on the main thread, so views can be changed directly. Only MoveToHidden events whose
     * data is a ProgressEvent are handled. The item bar is just filled to its max whenever
     * progressMax is positive. The overall bar shows doneCount as a percentage of totalCount; for
     * example 3 of 8 gives 37.5, truncated to 37.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.BusEvent event) {
        if (event == null || event.isHandled()) {
            return;
        }
        switch (event.type) {
            case MoveToHidden:
                if (event.data != null && event.data instanceof MoveToHiddenTask.ProgressEvent) {
                    MoveToHiddenTask.ProgressEvent evt = (MoveToHiddenTask.ProgressEvent) event.data;
                    ErrorLogger.logDebug(TAG, evt.stage.name());
                    switch (evt.stage) {
                        case Start:
                        case Update:
                        case End:
                            {
                                String progressText = "";
                                if (evt.progressMax > 0) {
                                    progressBar1.setProgress(progressBar1.getMax());
                                    progressText = evt.currentName;
                                }
                                infoText1.setText(progressText);

                                String totalText = "";
                                if (evt.totalCount > 0) {
                                    double dp = ((double) evt.doneCount / (double) evt.totalCount) * 100.0d;
                                    progressBar2.setProgress((int) dp);
                                    totalText = String.format("%s (%d/%d)", evt.title, evt.doneCount, evt.totalCount);
                                }
                                infoText2.setText(totalText);

                                // At End the open button is clicked through a runnable posted 100
                                // ms later. That reports true through the callback and dismisses
                                // the dialog, which also stops the service.
                                if (evt.stage == MoveToHiddenTask.Stage.End) {
                                    infoText2.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            openRequested = true;
                                            openButton.performClick();
                                        }
                                    }, 100L);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The fields are set before show() because show runs onCreate, and onCreate starts the space
     * check with files. Touches outside the dialog do not cancel it.
     */
    public static MoveToHiddenZoneProgressDialog2 showDialog(Context context, String msg, File[] files, TaskWithExtras<Boolean> callback) {
        MoveToHiddenZoneProgressDialog2 dlg = new MoveToHiddenZoneProgressDialog2(context);
        dlg.setCanceledOnTouchOutside(false);
        dlg.callback = callback;
        dlg.files = files;
        dlg.setTitle(msg);
        dlg.show();
        return dlg;
    }

    /**
     * The lock is created once and reused. It is not reference-counted, so one release undoes any
     * number of acquires. Failures are logged and ignored, and the dialog then runs without a
     * lock.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (keepScreenOn) {
                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
                } else {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                }
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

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

    private void adjustDialogWidth() {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
            // The width is the screen width minus a 10dp margin, capped at 350dp. For example, a
            // 1080px-wide screen at density 3 gives min(1080 - 30, 1050) = 1050px.
            int dialogMaxWidth = (int) DisplayUtil.dipToPixel(context, 350.0F);
            int margin = (int) DisplayUtil.dipToPixel(context, 10.0F);
            float newWidth = Math.min((float) dm.widthPixels - margin, dialogMaxWidth);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = (int) newWidth;
            getWindow().setAttributes(params);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
}
