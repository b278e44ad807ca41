/*
 * Shows two progress bars while HiddenzoneService copies, moves or deletes a list of files, and
 * reports the outcome through a TaskWithExtras<Boolean> callback. open sets the fields, then
 * show() runs onCreate, which builds the views and starts the service with the file list saved
 * through CacheStore. Progress arrives as EventBus events on the main thread while the dialog is
 * started; the End phase records the result, and the dialog then waits for Open or Close, cancels
 * itself on error, user cancel or an SD card write error, or, for a finished delete, reports true
 * and closes. Both dismiss and onCancel stop the service, and a wake lock is held between onStart
 * and onStop.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import pelmelix.movemodule.FileTransferTask;
import pelmelix.movemodule.HiddenzoneService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.CacheStore;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

public class CmdProgressDialog2 extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private static final String TAG = CmdProgressDialog2.class.getSimpleName();

    private Context context;

    // 1 = copy, 2 = move, 3 = delete
    private int operation;

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;

    private Button openButton = null;
    private Button closeButton = null;

    private String destPath;
    /**
     * Full paths of the source entries; for copy and move only their names and the first entry's
     * parent folder reach the service.
     */
    private ArrayList<String> filePaths;

    /**
     * Taken from the End event's result and passed to the callback when Open or Close is clicked.
     */
    private boolean succeeded = false;
    /**
     * Only assigned here, so acquireWakeLock always takes a full wake lock.
     */
    private boolean keepScreenOn = true;
    private PowerManager.WakeLock wakeLock;

    private TaskWithExtras<Boolean> resultCallback;

    /**
     * Copied from the End result and handed to the caller as an extra in onCancel.
     */
    private boolean startedGrantActivity = false;
    private boolean sdcardError = false;

    /**
     * True only after startFileOperation has started the service; stopService checks and clears
     * it, so the service is stopped at most once even when cancel leads into dismiss.
     */
    private boolean serviceStarted = false;

    public CmdProgressDialog2(Context context) {
        super(context);
        setOnCancelListener(this);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_progressbar_dialog);

        int infoIcon = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(getContext())) {
            // Light themes take a different info icon for the title bar.
            infoIcon = DialogHelper.getInfoIcon(2);

        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, infoIcon);
        resizeWidth();

        infoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);

        openButton = (Button) findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        // Stays disabled until an End event reports success.
        openButton.setEnabled(false);

        // nothing to open after a delete
        if (3 == this.operation) {
            // Hidden for delete, whose success closes the dialog by itself.
            openButton.setVisibility(View.GONE);
        }
        closeButton = (Button) findViewById(R.id.cancelBtn);
        closeButton.setOnClickListener(this);

        // Both bars run from 0 to 100, matching the percentages computed in onMessageEvent.
        progressBar1.setMax(100);
        progressBar2.setMax(100);

        try {
            // The service starts from onCreate, so operation, destPath and filePaths must be set
            // before show(). An IOException is logged and, when it has a message, shown as a long
            // toast; the dialog stays open.
            startFileOperation(context, destPath, filePaths);
        } catch (IOException e) {
            ErrorLogger.logException(e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void dismiss() {
        // Dialog.cancel also ends in dismiss, so both closing routes stop the service, and
        // serviceStarted keeps it to one stop.
        super.dismiss();
        stopService();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        stopService();
        // The null result marks a cancel; the two extras tell the caller whether a permission
        // activity was started and whether the SD card write error occurred.
        resultCallback.putExtra("STARTED_LOLLIPOP_GRANT_ACT", startedGrantActivity);
        resultCallback.putExtra("ERROR_KITKAT_SDCARD", sdcardError);
        resultCallback.run(null);
    }

    @Override
    public void onClick(View v) {
        // Both buttons report succeeded and are told apart by the OPEN_BUTTON extra; the callback
        // runs before dismiss.
        if (openButton == v) {
            resultCallback.putExtra("OPEN_BUTTON", true);
            resultCallback.run(succeeded);
            dismiss();
        }
        if (closeButton == v) {
            resultCallback.putExtra("OPEN_BUTTON", false);
            resultCallback.run(succeeded);
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        acquireWakeLock();
        // Registered here and unregistered in onStop, so progress events reach the dialog only
        // while it is started.
        EventBusHelper.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock();
        EventBusHelper.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.BusEvent busEvent) {
        // Events flagged as handled are ignored. Copy and move share one branch; delete has its
        // own because its first bar only jumps to full and a successful delete closes without
        // waiting for a button.
        if (busEvent != null && !busEvent.isHandled()) {

            String msg = "";
            int progress = 0;
            FileTransferTask.JobProgress prog = null;
            switch (busEvent.type) {
                case CopyFile:
                case MoveFile:
                    if (busEvent.data != null && busEvent.data instanceof FileTransferTask.JobProgress) {
                        prog = (FileTransferTask.JobProgress) busEvent.data;
                        ErrorLogger.debug(TAG, prog.phase.name());
                        // Only Start, Update and End update the views; any other phase changes
                        // nothing.
                        switch (prog.phase) {
                            case Start:
                            case Update:
                            case End:
                                if (prog.doneSize > 0) {
                                    // Dividing as double avoids integer truncation to 0; for
                                    // example, 512 of 2048 bytes gives 25. A doneSize of 0 skips
                                    // the bar and blanks the text instead of dividing by zero.
                                    progress = (int) ((prog.doneFiles / (double) prog.doneSize) * 100.0);
                                    progressBar1.setProgress(progress);
                                    msg = String.format("%s (%d)%%", prog.title, progress);
                                } else {
                                    msg = "";
                                }
                                infoText1.setText(msg);

                                if (prog.totalCount > 0) {
                                    // The second bar counts entries: 3 of 12 processed gives (3 /
                                    // 12.0) * 100 = 25 and shows the current name with (3/12). A
                                    // totalCount of 0 blanks the text and leaves the bar as it
                                    // was.
                                    progress = (int) ((prog.processedCount / (double) prog.totalCount) * 100.0);
                                    progressBar2.setProgress(progress);
                                    msg = String.format("%s (%d/%d)", prog.currentName, prog.processedCount, prog.totalCount);
                                } else {
                                    msg = "";
                                }
                                infoText2.setText(msg);

                                if (prog.phase == FileTransferTask.JobPhase.End) {
                                    // 종료 처리한다
                                    succeeded = prog.result.succeeded;
                                    // Result fields are stored before any closing step, so
                                    // onCancel and the button handlers report them.
                                    startedGrantActivity = prog.result.startedGrantActivity;
                                    sdcardError = prog.result.sdcardError;

                                    // From the End phase on, the cancel button reads as a close
                                    // button.
                                    closeButton.setText(context.getString(R.string.close_btn));

                                    // An SD card write error shows a notice and cancels, so
                                    // onCancel reports null with sdcardError set, and the break
                                    // leaves the phase switch. If the notice throws, the exception
                                    // is logged and the error and cancel checks below still run.
                                    if (sdcardError) {// KITKAT External SDcard handling
                                        try {
                                            DialogHelper.showMessageDialog(context,
                                                    context.getString(R.string.notice_caption),
                                                    context.getString(R.string.error_file_write_on_externalsdcard_kitkat));
                                            CmdProgressDialog2.this.cancel();
                                            break;
                                        } catch (Exception e) {
                                            ErrorLogger.logException(e);
                                        }
                                    }

                                    // Errors and user cancels close through cancel, so the caller
                                    // gets null, unless the owning Activity is finishing; a
                                    // non-empty error message then appears as a short toast.
                                    if (prog.result.hasError || prog.cancelled) { // 사용자 취소일 경우 자동으로 닫는다.
                                        if (context instanceof Activity) {
                                            if (ActivityUtils.isFinishing((Activity) context)) {
                                                break;
                                            }
                                        }

                                        try {
                                            CmdProgressDialog2.this.cancel();
                                        } catch (Exception e) {
                                            ErrorLogger.logException(e);
                                        }
                                        if (prog.result.hasError && StringUtils.isNotEmpty(prog.result.errorMessage)) {
                                            ToastUtil.showToastWithDuration(getContext(), prog.result.errorMessage, Toast.LENGTH_SHORT);
                                        }
                                    } else {
                                        // On success both bars are forced full and Open is
                                        // enabled; the dialog then waits for a click to report the
                                        // result.
                                        if (succeeded) {
                                            progressBar1.setProgress(progressBar1.getMax());
                                            progressBar2.setProgress(progressBar2.getMax());
                                            openButton.setEnabled(true);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    break;
                case DeleteFile:
                    if (busEvent.data != null && busEvent.data instanceof FileTransferTask.JobProgress) {
                        prog = (FileTransferTask.JobProgress) busEvent.data;
                        ErrorLogger.debug(TAG, prog.phase.name());
                        switch (prog.phase) {
                            case Start:
                            case Update:
                            case End:
                                if (prog.doneSize > 0) {
                                    // Any doneSize above 0 fills the first bar at once and shows
                                    // only the title, with no percentage.
                                    progressBar1.setProgress(progressBar1.getMax());
                                    msg = prog.title;
                                } else {
                                    msg = "";
                                }
                                infoText1.setText(msg);

                                if (prog.totalCount > 0) {
                                    // Entry count percentage, computed as in the copy and move
                                    // branch.
                                    progress = (int) ((prog.processedCount / (double) prog.totalCount) * 100.0);
                                    progressBar2.setProgress(progress);
                                    msg = String.format("%s (%d/%d)", prog.currentName, prog.processedCount, prog.totalCount);
                                } else {
                                    msg = "";
                                }
                                infoText2.setText(msg);

                                if (prog.phase == FileTransferTask.JobPhase.End) {
                                    // 종료 처리한다
                                    succeeded = prog.result.succeeded;
                                    startedGrantActivity = prog.result.startedGrantActivity;
                                    sdcardError = prog.result.sdcardError;

                                    closeButton.setText(context.getString(R.string.close_btn));

                                    // Same SD card handling as copy and move: notice, cancel, then
                                    // leave the phase switch.
                                    if (sdcardError) {// KITKAT External SDcard handling
                                        try {
                                            DialogHelper.showMessageDialog(context,
                                                    context.getString(R.string.notice_caption),
                                                    context.getString(R.string.error_file_write_on_externalsdcard_kitkat));
                                            CmdProgressDialog2.this.cancel();
                                            break;
                                        } catch (Exception e) {
                                            ErrorLogger.logException(e);
                                        }
                                    }

                                    // Same closing rule as copy and move: cancel unless the owning
                                    // Activity is finishing, then toast a non-empty error message.
                                    if (prog.result.hasError || prog.cancelled) { // 사용자 취소인경우 자동으로 닫는다.
                                        if (context instanceof Activity) {
                                            if (ActivityUtils.isFinishing((Activity) context)) {
                                                break;
                                            }
                                        }

                                        try {
                                            CmdProgressDialog2.this.cancel();
                                        } catch (Exception e) {
                                            ErrorLogger.logException(e);
                                        }
                                        if (prog.result.hasError && StringUtils.isNotEmpty(prog.result.errorMessage)) {
                                            ToastUtil.showToastWithDuration(getContext(), prog.result.errorMessage, Toast.LENGTH_SHORT);
                                        }
                                    } else {
                                        // A finished delete with no error also skips its work when
                                        // the owning Activity is finishing; otherwise it reports
                                        // true and closes, and since dismiss does not run onCancel
                                        // the callback runs only once.
                                        if (context instanceof Activity) {
                                            if (ActivityUtils.isFinishing((Activity) context)) {
                                                break;
                                            }
                                        }
                                        // delete action의경우 완료인경우 자동으로 닫도록 처리함
                                        resultCallback.run(true);
                                        try {
                                            dismiss();
                                        } catch (Exception e) {
                                            ErrorLogger.logException(e);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    break;
            }
        }
    }

    public static void open(Context context, int operation, String title, final String destPath, final ArrayList<String> filePaths, final TaskWithExtras<Boolean> resultCallback) {
        // Usable space on external storage must exceed 2 MiB (1024 * 1024 * 2 = 2,097,152 bytes);
        // with less, or below Android M, CmdProgressDialog.show runs the job instead.
        boolean freeSpace = Environment.getExternalStorageDirectory().getUsableSpace() > (1024 * 1024 * 2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && freeSpace) {
            CmdProgressDialog2 dlg = new CmdProgressDialog2(context);
            dlg.setCanceledOnTouchOutside(false);
            // Fields are set before show() because onCreate reads operation and starts the service
            // with destPath and filePaths.
            dlg.operation = operation;
            dlg.resultCallback = resultCallback;
            dlg.destPath = destPath;
            dlg.filePaths = filePaths;
            dlg.setTitle(title);
            dlg.show();
        } else {
            CmdProgressDialog.show(context, operation, title, destPath, filePaths, resultCallback);
        }
    }

    private void acquireWakeLock() {
        try {
            // The lock object is created once and reused until releaseWakeLock drops it.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                if (keepScreenOn) {
                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:CmdProgressDialog2");
                } else {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:CmdProgressDialog2");
                }
                // Not reference counted, so one release undoes any number of acquire calls, and
                // repeated onStart calls cannot leave the lock held.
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
                // Nulled so the next onStart builds a fresh lock.
                wakeLock = null;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    private void resizeWidth() {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
            int maxSize = (int) DisplayUtil.dpToPx(context, 350f);
            // Width is the smaller of the screen width less 10 dp and 350 dp. For example, if 10
            // dp is 20 px and 350 dp is 700 px on a 1080 px wide screen, the width is min(1060,
            // 700) = 700.
            float width = Math.min((float) displayMetrics.widthPixels - (int) DisplayUtil.dpToPx(context, 10f), maxSize);

            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.width = (int) width;
            getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }


    private void startFileOperation(Context context, String destDirectory, List<String> srcFilePathList) throws IOException {
        // A null or empty list starts nothing and leaves serviceStarted false, so stopService
        // later does nothing.
        if (srcFilePathList == null || srcFilePathList.size() <= 0) return;

        Intent intent = new Intent(context, HiddenzoneService.class);
        switch (operation) {
            case 1:
            case 2: {
                // The source folder is the first entry's parent and each entry is sent by name
                // only, so the list is expected to share that parent. For example, /a/b/x.txt and
                // /a/b/y.txt send /a/b with the names x.txt and y.txt.
                File srcFile = new File(srcFilePathList.get(0));
                File srcDirectory = srcFile.getParentFile();
                if (srcDirectory != null) {
                    String[] filePathArray = new String[srcFilePathList.size()];
                    for (int i = 0; i < srcFilePathList.size(); i++) {
                        File f = new File(srcFilePathList.get(i));
                        filePathArray[i] = f.getName();
                    }
                    if (operation == 1) {
                        // The name list goes through CacheStore under a fixed key instead of the
                        // Intent, and that key is passed as the CacheFileName extra.
                        CacheStore.saveObjectArray(context, "hiddenzone_service_cache_filecopy", filePathArray);

                        intent.setAction(HiddenzoneService.Command.COPY_FILE.getAction());
                        intent.putExtra(HiddenzoneService.ExtraKey.FileCopyDstFolder.getKey(), destDirectory);
                        intent.putExtra(HiddenzoneService.ExtraKey.FileCopySrcFolder.getKey(), srcDirectory.getAbsolutePath());
                        intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getKey(), "hiddenzone_service_cache_filecopy");
                    } else if (operation == 2) {
                        CacheStore.saveObjectArray(context, "hiddenzone_service_cache_filemove", filePathArray);

                        intent.setAction(HiddenzoneService.Command.MOVE_FILE.getAction());
                        intent.putExtra(HiddenzoneService.ExtraKey.FileCopyDstFolder.getKey(), destDirectory);
                        intent.putExtra(HiddenzoneService.ExtraKey.FileCopySrcFolder.getKey(), srcDirectory.getAbsolutePath());
                        intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getKey(), "hiddenzone_service_cache_filemove");
                    }
                }
            }
            break;
            case 3: {
                // Delete keeps full paths and sends no folder extras, only the cache key.
                String[] filePathArray = srcFilePathList.toArray(new String[srcFilePathList.size()]);
                CacheStore.saveObjectArray(context, "hiddenzone_service_cache_filedelete", filePathArray);

                intent.setAction(HiddenzoneService.Command.DELETE_FILE.getAction());
                intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getKey(), "hiddenzone_service_cache_filedelete");
            }
            break;
            default:
                // An unknown operation code returns without starting the service.
                return;
        }
        context.startService(intent);
        // Marks the service as running so dismiss or onCancel will stop it.
        serviceStarted = true;
    }

    private void stopService() {
        if (serviceStarted) {
            serviceStarted = false;
            HiddenzoneService.stop(getContext());
        }
    }

}
