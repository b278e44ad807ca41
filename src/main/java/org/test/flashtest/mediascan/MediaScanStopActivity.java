/*
 * Shows an untitled screen whose only job is to stop a running media scan. If a FileWalker2
 * instance exists and is running, it asks a yes/no question and stops the walker on yes. Otherwise
 * it cancels the walker's notification and closes at once.
 */
package org.test.flashtest.mediascan;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;

public class MediaScanStopActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is added, so it comes ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        boolean isRunning = false;
        FileWalker2 fwi = FileWalker2.getInstance();
        if (fwi != null && fwi.isRunning()) {
            isRunning = true;
        }
        if (isRunning) {
            DialogHelper.showYesNoDialogSimple(this, getString(R.string.fun_media_scanner), getString(R.string.msg_stop_question), new TaskWithExtras() {
                @Override
                public void run(Object extra) {
                    handleResult((Boolean) extra);
                }

                public void handleResult(Boolean result) {
                    // If the activity is already finishing, the answer is ignored and nothing is
                    // stopped.
                    if (!isFinishing()) {
                        if (result) {
                            // The instance is fetched again because the scan may have ended while
                            // the dialog was open.
                            FileWalker2 fwi = FileWalker2.getInstance();
                            if (fwi != null && fwi.isRunning()) {
                                fwi.stopTask();
                            }
                        }
                        // Reached on both yes and no, so the screen always closes after an answer.
                        finish();
                    }
                }
            });
        } else {
            if (fwi != null) {
                fwi.cancelNotification();
            }
            finish();
        }
    }
}
