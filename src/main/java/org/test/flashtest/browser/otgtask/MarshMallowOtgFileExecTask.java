/*
 * Copies one file, opened through the Storage Access Framework, into a local cache file on a
 * background task, and then gives the local path to a callback. start() builds the task, whose
 * constructor shows a horizontal progress dialog with a Cancel button, and then runs it.
 * doInBackground reuses an existing cache file of the same length; otherwise it checks free space
 * and streams the bytes through copyFile, publishing byte counts that updateProgress turns into
 * percents. finishTask dismisses the dialog, deletes the cache file on failure or cancellation,
 * and reports to the callback. The cancelled flag and the two stream fields are shared between the
 * UI thread and the worker, and both sides close the streams under the object's lock.
 */
package org.test.flashtest.browser.otgtask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.otg.SafFile;

public class MarshMallowOtgFileExecTask extends CommonTask<Void, Long, Boolean> {

	private Activity activity;
	private final ProgressDialog progressDialog;
	/**
	 * Set by cancelTask on the UI thread. The worker checks it before and after the copy and on
	 * every pass of the copy loop.
	 */
	private boolean cancelled;
	private SafFile source;
	private Callback2<Boolean, String> callback;
	private String errorMessage;
	private File target;
	/**
	 * Source size in bytes, read once in doInBackground. updateProgress divides by it and does
	 * nothing while it is 0 or less.
	 */
	private Long totalLength;
	/**
	 * Held as fields, not locals, so that cancelTask can close them from the UI thread while
	 * copyFile is still using them.
	 */
	private InputStream input;
	private FileOutputStream output;

	private MarshMallowOtgFileExecTask(Activity activity, SafFile source, Callback2<Boolean, String> callback) {
		this.activity = activity;
		this.source = source;
		this.callback = callback;

		//progress dialog
		progressDialog = ProgressDialogs.createProgressDialog(activity);
		progressDialog.setMessage(this.activity.getString(R.string.reading_a_file));
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelTask();
			}
		});
		// Back and outside taps cannot dismiss the dialog, so the Cancel button, through
		// cancelTask, is the only way out before the task finishes.
		progressDialog.setCancelable(false);
		// The dialog is shown from the constructor, so start has to be called on the UI thread.
		progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		updateProgress(values);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		finishTask(result);
	}

	public static void start(Activity activity, SafFile source, Callback2<Boolean, String> callback) {
		MarshMallowOtgFileExecTask task = new MarshMallowOtgFileExecTask(activity, source, callback);
		task.startTask((Void) null);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			errorMessage = "";
			if (cancelled) {
				return false;
			}

			totalLength = source.length();
			publishProgress(0L);

			//copy file to temporary folder
			String cachePath = source.getCachePath();

			target = new File(cachePath);
			// Skips the copy when a file already sits at the cache path with the source's length.
			// For example, a 5,000-byte source with a 5,000-byte cached file returns true without
			// reading the source.
			if(!target.isFile() || target.length() != totalLength) {
				boolean isOk = true;
				long freeSpace = DeviceInfo.dataFreeBytes();
				// Fails when free space is -1 or not strictly larger than the file. For example,
				// 1,000 free bytes for a 1,000-byte file fails and sets msg_failed_to_open.
				if (freeSpace == -1L || freeSpace <= totalLength) {
					isOk = false;
				}

				if (isOk) {
					if (!copyFile(source, target)) {
						return false;
					}
				}
				if (!isOk) {
					errorMessage = activity.getString(R.string.msg_failed_to_open);
					return false;
				}
			}

			if (totalLength > 0) {
				// Reports the full length so the bar ends at 100%, including when the copy was
				// skipped.
				publishProgress(totalLength);
			}

			if (cancelled) {
				return false;
			}

			return true;
		} catch (Exception ex) {
			// The exception message may be null. finishTask only shows a toast when the message is
			// not empty.
			errorMessage = ex.getMessage();
			ErrorLogger.logError(ex);
		}
		return false;
	}

	private void cancelTask() {
		// The message is set on every call, so after a cancel finishTask shows the cancelled text
		// and not a copy error.
		errorMessage = activity.getString(R.string.canceled2);
		//cancel current task processing
		if(!cancelled) {
			cancelled = true;
			cancel(false);
			progressDialog.dismiss();
		}
		// Closes the streams on every call, not only the first one, which ends a copy that is
		// still running.
		closeStreams();
	}

	/**
	 * Takes the same lock as the close block in copyFile, so each stream is closed and nulled by
	 * one side only.
	 */
	private synchronized void closeStreams() {
		if(input != null) {
			try {
				input.close();
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
			input = null;
		}
		if(output != null) {
			try {
				output.close();
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
			output = null;
		}
	}

	protected void updateProgress(Long... values) {
		if(totalLength > 0L) {
			long progress = values[0];
			// Rounds to the nearest whole percent. For example, 1,500 of 4,000 bytes gives 37.5 +
			// 0.5, which truncates to 38.
			int percent = (int)(100.0 * (double) progress / (double) totalLength + 0.5);
			progressDialog.setProgress(percent);
		}
	}
	
	protected void finishTask(Boolean result) {
		progressDialog.dismiss();
		try {
			if (!result || cancelled) {
				if (StringUtils.isNotEmpty(errorMessage)) {
					showToast(errorMessage);
				}

				// Deletes whatever is at the cache path, including a partial copy, or a reused
				// cached file when the task was cancelled.
				if(target.exists()) {
					target.delete();
				}
				callback.accept(false, null);
			} else {
				if (callback != null) {
					callback.accept(true, target.getAbsolutePath());
				}
			}
		} finally {
			// Drops the activity reference once the callback has run, whichever branch was taken.
			activity = null;
		}
	}
	
	private boolean copyFile(SafFile src, File dst) {
        boolean copied = true;
        try {
        	input = activity.getContentResolver().openInputStream(src.getUri());
        	output = new FileOutputStream(dst);
            // Uses a 10,240-byte buffer when DeviceUtil.getAvailableMemoryMb returns more than 50,
            // and a 4,096-byte buffer otherwise.
            byte[] buf = new byte[DeviceUtil.getAvailableMemoryMb(activity) > 50 ? 10240 : 4096];
            int len;
            long curLength = 0;
            // Stops when read returns 0 or less, or when cancelled is set. Each chunk publishes
            // the running total, for example 4,096, then 8,192, and so on.
            while ((len = input.read(buf)) > 0 && !cancelled) {
                output.write(buf, 0, len);
                curLength += len;
                publishProgress(curLength);
            }
            // Same lock as closeStreams, so a stream is never closed by both threads at once.
            // Nulling the fields turns the later closeStreams call into a no-op.
            synchronized (MarshMallowOtgFileExecTask.this) {
    			output.close();
    			output = null;
    			input.close();
    			input = null;
            }
        } catch (Exception ex) {
        	ErrorLogger.logError(ex);
			errorMessage = ex.getMessage();
			copied = false;
		} finally {
			// On the exception path this closes whatever stream is still open.
			closeStreams();
		}
        // Fills in a default message whenever the copy was not cancelled and no message was
        // recorded. finishTask only shows it when the result is false.
        if (!cancelled) {
			if(TextUtils.isEmpty(errorMessage)) {
				errorMessage = activity.getString(R.string.msg_failed_to_open);
			}
        }
        return copied;
    }
	private void showToast(String msg) {
		ToastUtil.showToastWithDuration(activity, msg, Toast.LENGTH_LONG);
	}
}
