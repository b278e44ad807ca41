/*
 * Shows an indeterminate progress dialog while the task runs, from onPreExecute until
 * onPostExecute or onCancelled. canceledFlag is set from the UI thread, by the back key or by
 * stopTask, and read in the background through isCanceled. stopTask also calls cancel(false),
 * after which AsyncTask calls onCancelled in place of onPostExecute. Both paths close the dialog.
 */
package org.test.flashtest.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A CommonTask that shows a progress dialog while it runs. Where the dialog may be cancelled, the
 * back key raises canceledFlag (read by the task's steps through isCanceled) and the task still
 * finishes through onPostExecute, which closes the dialog.
 */
public abstract class ProgressDialogTask<Params, Progress, Result> extends CommonTask<Params, Progress, Result> {
    protected Context context;
    /**
     * Atomic because it is written on the UI thread and read by the background steps.
     */
    protected final AtomicBoolean canceledFlag = new AtomicBoolean(false);
    private final boolean cancelable;
    private final String message;
    private ProgressDialog progressDialog;

    public ProgressDialogTask(Context context, boolean cancelable) {
        this(context, cancelable, null);
    }

    public ProgressDialogTask(Context context, boolean cancelable, String message) {
        this.context = context;
        this.cancelable = cancelable;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A task stopped before it starts shows no dialog.
        if (canceledFlag.get()) {
            return;
        }
        // No dialog is shown over an activity that is finishing or destroyed.
        if (context instanceof Activity && ActivityUtils.isFinishing(context)) {
            return;
        }
        progressDialog = new ProgressDialog(context);
        if (message != null) {
            progressDialog.setMessage(message);
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(cancelable);
        // Touches outside the dialog never cancel it, so only the back key can, and only when
        // cancelable is set.
        progressDialog.setCanceledOnTouchOutside(false);
        if (cancelable) {
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    canceledFlag.set(true);
                }
            });
        }
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        dismissProgress();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        dismissProgress();
    }

    public boolean isCanceled() {
        // True after either the back key or stopTask, or after a cancel of the AsyncTask made
        // elsewhere.
        return canceledFlag.get() || isCancelled();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            // A failure while dismissing is logged instead of thrown.
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            // Cleared so that a second call, from stopTask and then onCancelled, does nothing.
            progressDialog = null;
        }
    }

    /**
     * Stops the task: its steps see isCanceled, the dialog closes and no result is delivered.
     */
    public void stopTask() {
        canceledFlag.set(true);
        dismissProgress();
        // false does not interrupt a running doInBackground, so the steps must poll isCanceled to
        // end early.
        cancel(false);
    }

    public void stop() {
        stopTask();
    }

    public void cancel() {
        stopTask();
    }

    public void cancelTask() {
        stopTask();
    }

    public void cancelLoading() {
        stopTask();
    }
}
