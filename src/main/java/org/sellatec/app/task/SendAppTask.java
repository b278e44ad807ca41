/*
 * Copies one file to a target path on a background thread while an indeterminate, cancellable
 * progress dialog is shown, then hands the copy to the callback. onPreExecute builds the dialog,
 * and both its Cancel button and a back-key cancel go through cancelTask. doInBackground runs
 * copyFile unless the task has already stopped, and onPostExecute passes the outcome to
 * handleResult. The finished flag is shared by cancelTask and handleResult, so once a cancel has
 * happened the callback is not called.
 */
package org.sellatec.app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.dalvero.zippertools.R;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ProgressDialogs;

public class SendAppTask extends CommonTask<Void, Void, File> {

	private Context context;

	private File sourceFile;
	private File targetFile;

	private ResultCallback<File> callback;

	private ProgressDialog progressDialog;

	/**
	 * Set by cancelTask, or at the end of handleResult; once true, handleResult skips the
	 * dismissal and the callback, and isStopped reports true.
	 */
	private boolean finished = false;

	public SendAppTask(Context context, File sourceFile, File targetFile, ResultCallback<File> callback) {
		this.context = context;
		this.sourceFile = sourceFile;
		this.targetFile = targetFile;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialogs.showProgressDialog(context, "", context.getString(R.string.msg_wait_a_moment));
		progressDialog.setCanceledOnTouchOutside(false);
		// Being cancelable lets the back key fire the OnCancelListener below, which takes the same
		// cancelTask path as the Cancel button.
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.setButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelTask();
			}
		});
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancelTask();
			}
		});
	}

	@Override
	protected File doInBackground(Void... params) {
		// isStopped is checked only before the copy starts, so a cancel that arrives mid-copy does
		// not stop the read/write loop.
		if (!isStopped() && copyFile(sourceFile, targetFile)) {
			return targetFile;
		}
		return null;
	}

	@Override
	protected void onPostExecute(File result) {
		handleResult(result);
	}

	protected void handleResult(File result) {
		super.onPostExecute(result);
		if (!finished) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// A failed copy gives null, so the callback runs only on success and the caller hears
			// nothing on failure.
			if (result != null && result.exists()) {
				callback.accept(result);
			}
		}
		finished = true;
	}

	public void cancelTask() {
		if (!finished) {
			finished = true;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Passing false asks the task to cancel without interrupting the worker thread that is
			// copying.
			cancel(false);
		}
	}

	private boolean copyFile(File srcFile, File destFile) {
		boolean result = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(srcFile), 32768);
			out = new BufferedOutputStream(new FileOutputStream(destFile), 32768);

			byte[] buf = new byte[4096];
			int len;
			// read returns -1 at end of stream; for an empty source the loop exits at once and the
			// copy succeeds with an empty target.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// Reached only after every byte has been written. Errors while closing the input are
			// logged and do not change the result; a failed close of the output fails the copy.
			result = true;
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}

			if (out != null) {
				try {
					// Closing the buffered output flushes its remaining bytes, so a failure here
					// can leave the target incomplete, which is why it resets result.
					out.close();
				} catch (Exception e) {
					result = false;
					ErrorLogger.log(e);
				}
			}
		}
		return result;
	}

	private boolean isStopped() {
		// True after cancelTask has run (finished) or when the task framework reports the task as
		// cancelled.
		return finished || isCancelled();
	}

}
