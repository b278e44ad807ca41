/*
 * Shows progress for background file jobs: copy, move, delete, move into or restore from the
 * hidden zone, and move into or restore from the recycle bin. While started, it receives progress
 * events over the event bus, sets the title from the job type and fills two bars with labels, the
 * first for the current item and the second for the overall count. On resume, if HiddenzoneService
 * reports no running command, the activity cancels the service and finishes. The cancel button,
 * relabelled Close when a job ends, does the same.
 */
package pelmelix.movemodule;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * File Copy Notification Activity
 *
 */
public class FileCopyNotificationActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = FileCopyNotificationActivity.class.getSimpleName();

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button cancelButton = null;

    private boolean active = false;


    public FileCopyNotificationActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // clickCount values 2 and 3 switch to the light-dark theme, and any other value keeps the
        // default. setTheme must run before super.onCreate to affect the window.
        switch (AppSettings.getInstance().clickCount) {
            case 2:
            case 3:
                setTheme(R.style.Theme_AppCompat_Light_Dark);
                break;
        }

        super.onCreate(savedInstanceState);
        // The value comes from the theme applied just above, so it reflects the clickCount choice.
        active = ThemeUtils.isLightTheme(this);

        setContentView(R.layout.file_copy_notification_activity);

        infoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);

        cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; updates sent while the activity is
        // stopped are missed, and the bars catch up with the next event.
        EventBusHelper.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBusHelper.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null running command means nothing is in progress. The activity asks the service to
        // cancel and closes, rather than waiting for events that may not come.
        if (HiddenzoneService.getRunningCommand() == null) {
            HiddenzoneService.cancel(this);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The same button serves as Close after End; pressing it asks the service to cancel even
        // when the job has already finished, then leaves.
        if (cancelButton == v) {
            HiddenzoneService.cancel(this);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.BusEvent event) {
        if (event == null || event.isHandled()) {
            return;
        }
        switch (event.type) {
            // Copy and move share one rendering path; the inner switch only picks the title.
            case CopyFile:
            case MoveFile:
                if (event.data != null && event.data instanceof FileTransferTask.JobProgress) {
                    switch (event.type) {
                        case CopyFile:
                            setTitle(R.string.copy_job);
                            break;
                        case MoveFile:
                            setTitle(R.string.move_job);
                            break;
                        default:
                            break;
                    }
                    FileTransferTask.JobProgress jobProgress = (FileTransferTask.JobProgress) event.data;
                    ErrorLogger.logDebug(TAG, jobProgress.phase.name());
                    FileTransferTask.JobPhase phase = jobProgress.phase;
                    switch (phase) {
                        case Start:
                        case Update:
                        case End:
                            {
                                String progressText = "";
                                if (jobProgress.doneSize > 0) {
                                    // The item bar divides doneFiles by doneSize, and the guard
                                    // above keeps a zero divisor out. For example, 250 over 1000
                                    // sets the bar to 25 and the label to the title followed by
                                    // (25)%.
                                    double progress = ((double) jobProgress.doneFiles / (double) jobProgress.doneSize) * 100.0d;
                                    progressBar1.setProgress((int) progress);
                                    progressText = String.format("%s (%d)%%", jobProgress.title, (int) progress);
                                }
                                infoText1.setText(progressText);

                                String totalProgressText = "";
                                if (jobProgress.totalCount > 0) {
                                    double totalProgress = ((double) jobProgress.processedCount / (double) jobProgress.totalCount) * 100.0d;
                                    progressBar2.setProgress((int) totalProgress);
                                    // The overall label pairs the current item name with the
                                    // processed and total counts.
                                    totalProgressText = String.format("%s (%d/%d)", jobProgress.currentName, jobProgress.processedCount, jobProgress.totalCount);
                                }
                                infoText2.setText(totalProgressText);
                                // At End the button becomes Close. A toast appears only when the
                                // result has an error with a non-empty message. The early break,
                                // taken when there is no error and no cancel, just leaves the
                                // phase switch.
                                if (phase == FileTransferTask.JobPhase.End) {
                                    cancelButton.setText(getString(R.string.close_btn));
                                    if (!jobProgress.result.hasError && !jobProgress.cancelled) {
                                        break;
                                    } else if (jobProgress.result.hasError && StringUtils.isNotEmpty(jobProgress.result.errorMessage)) {
                                        ToastUtil.showToastWithDuration(this, jobProgress.result.errorMessage, Toast.LENGTH_SHORT);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Delete events have no byte progress. The first bar is filled to its max whenever
            // doneSize is positive, and its label shows the job title.
            case DeleteFile:
                if (event.data != null && event.data instanceof FileTransferTask.JobProgress) {
                    setTitle(R.string.delete_job);
                    FileTransferTask.JobProgress jobProgress = (FileTransferTask.JobProgress) event.data;
                    ErrorLogger.logDebug(TAG, jobProgress.phase.name());
                    FileTransferTask.JobPhase phase = jobProgress.phase;
                    switch (phase) {
                        case Start:
                        case Update:
                        case End:
                            {
                                String progressText = "";
                                if (jobProgress.doneSize > 0) {
                                    progressBar1.setProgress(progressBar1.getMax());
                                    progressText = jobProgress.title;
                                }
                                infoText1.setText(progressText);

                                String totalProgressText = "";
                                if (jobProgress.totalCount > 0) {
                                    // The overall bar works as for copy and move; for example 1 of
                                    // 4 gives 25.
                                    double totalProgress = ((double) jobProgress.processedCount / (double) jobProgress.totalCount) * 100.0d;
                                    progressBar2.setProgress((int) totalProgress);
                                    totalProgressText = String.format("%s (%d/%d)", jobProgress.currentName, jobProgress.processedCount, jobProgress.totalCount);
                                }
                                infoText2.setText(totalProgressText);
                                // This End handling matches copy and move: the button is
                                // relabelled, and only an error with a message produces a toast.
                                if (phase == FileTransferTask.JobPhase.End) {
                                    cancelButton.setText(getString(R.string.close_btn));
                                    if (!jobProgress.result.hasError && !jobProgress.cancelled) {
                                        break;
                                    } else if (jobProgress.result.hasError && StringUtils.isNotEmpty(jobProgress.result.errorMessage)) {
                                        ToastUtil.showToastWithDuration(this, jobProgress.result.errorMessage, Toast.LENGTH_SHORT);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            // For hidden-zone moves the item bar is only filled, never graded, and End relabels
            // the button without any toast.
            case MoveToHidden:
                if (event.data != null && event.data instanceof MoveToHiddenTask.ProgressEvent) {
                    setTitle(R.string.to_hidden_cabinet);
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

                                String totalProgressText = "";
                                if (evt.totalCount > 0) {
                                    double totalProgress = ((double) evt.doneCount / (double) evt.totalCount) * 100.0d;
                                    progressBar2.setProgress((int) totalProgress);
                                    // Here the label starts with the job title instead of the item
                                    // name, with doneCount over totalCount.
                                    totalProgressText = String.format("%s (%d/%d)", evt.title, evt.doneCount, evt.totalCount);
                                }
                                infoText2.setText(totalProgressText);

                                if (evt.stage == MoveToHiddenTask.Stage.End) {
                                    cancelButton.setText(getString(R.string.close_btn));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Restore events carry only file counts, so only the second bar and label change; the
            // first bar and label keep whatever an earlier event set.
            case RestoreFromHidden:
                if (event.data != null && event.data instanceof RestoreTask.RestoreProgressEvent) {
                    setTitle(R.string.hidden_cabinet);
                    RestoreTask.RestoreProgressEvent evt = (RestoreTask.RestoreProgressEvent) event.data;
                    ErrorLogger.logDebug(TAG, evt.stage.name());
                    switch (evt.stage) {
                        case Start:
                        case Update:
                        case End:
                            {
                                String totalProgressText = "";
                                if (evt.totalFiles > 0) {
                                    double totalProgress = ((double) evt.processedFiles / (double) evt.totalFiles) * 100.0d;
                                    progressBar2.setProgress((int) totalProgress);
                                    totalProgressText = String.format("%s (%d/%d)", evt.jobName, evt.processedFiles, evt.totalFiles);
                                }
                                infoText2.setText(totalProgressText);

                                if (evt.stage == RestoreTask.RestoreStage.End) {
                                    cancelButton.setText(getString(R.string.close_btn));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Trash moves fill the item bar when progressMax is positive and grade the overall bar
            // by processedFiles over totalFiles; for example 7 of 10 gives 70.
            case MoveToTrashCan:
                if (event.data != null && event.data instanceof MoveToTrashTask.MoveProgressEvent) {
                    setTitle(R.string.to_trash_job);
                    MoveToTrashTask.MoveProgressEvent evt = (MoveToTrashTask.MoveProgressEvent) event.data;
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

                                String totalProgressText = "";
                                if (evt.totalFiles > 0) {
                                    double totalProgress = ((double) evt.processedFiles / (double) evt.totalFiles) * 100.0d;
                                    progressBar2.setProgress((int) totalProgress);
                                    totalProgressText = String.format("%s (%d/%d)", evt.jobName, evt.processedFiles, evt.totalFiles);
                                }
                                infoText2.setText(totalProgressText);

                                // End only relabels the button; a trash move never shows an error
                                // toast here.
                                if (evt.stage == MoveToTrashTask.MoveStage.End) {
                                    cancelButton.setText(getString(R.string.close_btn));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Recycle-bin restores count items rather than files; for example 2 of 3 gives 66.66,
            // shown as 66, and the first bar is left untouched.
            case RestoreFromTrashCan:
                if (event.data != null && event.data instanceof RestoreJob.ProgressEvent) {
                    setTitle(R.string.recycle_bin);
                    RestoreJob.ProgressEvent evt = (RestoreJob.ProgressEvent) event.data;
                    ErrorLogger.logDebug(TAG, evt.phase.name());
                    switch (evt.phase) {
                        case Start:
                        case Update:
                        case End:
                            {
                                String totalProgressText = "";
                                if (evt.totalItems > 0) {
                                    double totalProgress = ((double) evt.processedItems / (double) evt.totalItems) * 100.0d;
                                    totalProgressText = String.format("%s (%d/%d)", evt.jobTitle, evt.processedItems, evt.totalItems);
                                    // The bar is set after the label text is built; neither
                                    // depends on the other, so the order has no effect.
                                    progressBar2.setProgress((int) totalProgress);
                                }
                                infoText2.setText(totalProgressText);

                                if (evt.phase == RestoreJob.Phase.End) {
                                    cancelButton.setText(getString(R.string.close_btn));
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
}
