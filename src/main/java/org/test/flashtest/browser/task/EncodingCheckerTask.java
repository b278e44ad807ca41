/*
 * Detects the text encoding of a Uri or a file in the background while a non-cancelable spinner
 * dialog is shown. Call start to run the task. detectEncoding returns "UTF-8" unless detection
 * succeeds, and it records the message of any exception. deliverResult dismisses the dialog,
 * toasts any error and passes the encoding to the callback. It then marks the task finished and
 * drops the context and callback. stop dismisses the dialog and cancels the task, and because
 * finished is set, a later delivery does nothing.
 */
package org.test.flashtest.browser.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.util.CharsetDetector;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class EncodingCheckerTask extends CommonTask {
	private ProgressDialog progressDialog;

	/**
	 * Held weakly, so the task does not keep an activity alive. Work and UI steps are skipped once
	 * the context is collected.
	 */
	private WeakReference<Context> contextRef;
	/**
	 * Each constructor sets only one of uri and file. detectEncoding checks the uri first.
	 */
	private Uri uri;
	private File file;
	private TaskWithExtras<String> callback;

	private String errorMessage;
	private boolean hasError;

	/**
	 * Set by deliverResult and stop, so a result is delivered at most once and stop does nothing
	 * after completion.
	 */
	private boolean finished = false;

	@Override
	protected Object doInBackground(Object[] params) {
		return detectEncoding((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((String) result);
	}

	public EncodingCheckerTask(Context ctx, Uri uri, TaskWithExtras<String> callback) {
		this.contextRef = new WeakReference<Context>(ctx);
		this.uri = uri;
		this.callback = callback;
	}

	public EncodingCheckerTask(Context ctx, File targetFile, TaskWithExtras<String> callback) {
		this.contextRef = new WeakReference<Context>(ctx);
		this.file = targetFile;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();

		// No dialog is created if the context is already gone. Later dismissal tolerates a null
		// dialog.
		if (contextRef.get() != null) {
			progressDialog = ProgressDialogs.createProgressDialog(contextRef.get());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(contextRef.get().getString(R.string.reading_a_file));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * detects the text encoding of the uri or file in background
	 * 
	 * @param param
	 *            not used
	 * @return the detected encoding, "UTF-8" if none could be detected
	 */
	protected String detectEncoding(Void... param) {
		// The "UTF-8" default is returned when the context is gone or detection throws.
		String encoding = "UTF-8";
		try {
			if (contextRef.get() != null) {
				if (uri != null) {
					encoding = new CharsetDetector().detectEncoding(uri);
				} else {
					encoding = new CharsetDetector().detectFileEncoding(file.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			// Only exceptions that carry a message raise the error flag, so a message-less failure
			// returns "UTF-8" silently.
			if (StringUtils.isNotEmpty(e.getMessage())) {
				hasError = true;
				errorMessage = e.getMessage();
			}
		}
		return encoding;
	}

	protected void deliverResult(String result) {
		super.onPostExecute(result);

		try {
			// After stop or a cancel, the result is discarded. The finally block below still
			// clears references.
			if (isFinishedOrCancelled()) {
				return;
			}

			dismissProgress();

			// show result
			if (contextRef.get() != null && callback != null) {
				if (hasError) {
					// The toast uses the application instance, so it does not depend on the weakly
					// held context.
					ToastUtil.showToastWithDuration(ImageViewerApp.getInstance(), errorMessage, Toast.LENGTH_SHORT);
				}
				callback.run(result);
			}
		} finally {
			finished = true;
			if (contextRef != null) {
				contextRef.clear();
				contextRef = null;
			}

			callback = null;
		}
	}

	private void dismissProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	private boolean isFinishedOrCancelled() {
		return finished || isCancelled();
	}

	public void start() {
		// A single null argument is passed, and detectEncoding ignores it.
		super.startTask(new Void[] { null });
	}

	public void stop() {
		if (!finished) {
			dismissProgress();
			finished = true;
			// cancel(false) does not interrupt detection that is already running. The finished
			// flag makes deliverResult drop its result.
			cancel(false);
		}
	}

}
