/*
 * Copies the file named by the launching intent's data URI into StoragePaths.rootExplorerDir and
 * opens the copy in DBViewer. DbCopyTask shows a spinner dialog and reads the source through a
 * StreamTask input stream in 1 KB chunks, writing to a file of the same name. On success it starts
 * DBViewer with the copy's path and the URI path as caption. When the task ends, the dialog is
 * dismissed and this activity finishes whatever the outcome; Back is ignored while the dialog
 * shows, and onDestroy cancels the copy.
 */
package org.test.flashtest.browser.root.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import dk.raldetor.asqlitemanager.DBViewer;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.root.task.StreamTask;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ProgressDialogs;

@Deprecated
public class SqliteViewerAct extends Activity {
	private final String TAG = "SqliteViewerAct";

	/**
	 * Set by copyData from the intent; also used as the viewer caption.
	 */
	private Uri dataUri;
	private DbCopyTask copyTask;
	/**
	 * Shared by openInput and closeResources; the first closeResources call releases it.
	 */
	private StreamTask streamTask;

	/**
	 * Destination copy, set in openOutput and checked before starting the viewer.
	 */
	private File dbFile;

	private Vector<String> entries;

	/**
	 * Null means no dialog is showing; onBackPressed relies on this.
	 */
	private ProgressDialog progressDialog = null;

	public SqliteViewerAct() {
		entries = new Vector<String>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		copyTask = new DbCopyTask();
		copyTask.startTask(new Void[]{null});
	}

	/**
	 * Returns true only when it created a new dialog; an existing one is left as is.
	 */
	private boolean showProgress() {
		boolean bRet = false;
		if (progressDialog == null) {
			bRet = true;
			progressDialog = ProgressDialogs.createProgressDialog(SqliteViewerAct.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.reading_a_file));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		return bRet;
	}

	/**
	 * Resetting to null lets Back work again and allows showProgress to create a new dialog.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	class DbCopyTask extends CommonTask {
		/**
		 * Set by cancelCopy; copyData checks it between steps and before writing each chunk.
		 */
		private boolean cancelled = false;

		@Override
		protected Object doInBackground(Object[] params) {
			return runInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onCopyFinished((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		protected Void runInBackground(Void... params) {
			if (cancelled == false) {

				try {
					// The viewer starts only after a full copy whose destination exists;
					// exceptions are logged and the task still returns, so onCopyFinished runs.
					if (copyData() == true) {
						if (dbFile != null && dbFile.exists()) {
							Intent intent = new Intent(SqliteViewerAct.this, DBViewer.class);
							intent.putExtra("db", dbFile.getPath());
							intent.putExtra("file_caption", dataUri.getPath());
							startActivity(intent);
						}
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}

			}
			return null;
		}

		protected void onCopyFinished(Void result) {
			super.onPostExecute(result);
			dismissProgress();
			// Finishes in every outcome, so this activity lives only for the copy.
			finish();
			if (cancelled == false && isCancelled() == true) {
			}
		}

		public void cancelCopy() {
			if (cancelled == false) {
				cancelled = true;
				cancel(true);
			}
		}

		/**
		 * Returns false for a missing intent, a missing data URI, a cancel, or either stream
		 * failing to open; a cancel inside the try still closes both streams through finally.
		 */
		private boolean copyData() throws IOException {
			boolean bRet = false;
			Intent intent = getIntent();
			if (intent == null) {
				return bRet;
			} else {
				dataUri = intent.getData();
				if (dataUri == null) {
					return bRet;
				}
			}
			if (cancelled == true) return bRet;
			InputStream is = openInput(dataUri);
			if (is == null) return bRet;
			StringBuilder sbOutName = new StringBuilder();
			OutputStream os = openOutput(dataUri, sbOutName);
			if (os == null) {
				closeResources(is);
				return bRet;
			}
			try {
				if (cancelled == true) return bRet;

				// Copies in 1024-byte chunks until read returns -1, e.g. 2500 bytes arrive as
				// 1024, 1024 and 452.
				byte[] buf = new byte[1024];
				int readByte;
				while ((readByte = is.read(buf)) != -1) {
					if (cancelled == true) return bRet;
					os.write(buf, 0, readByte);
				}
				os.flush();
				os.close();
			} finally {
				// Closing the output first also releases streamTask before the input stream is
				// closed.
				closeResources(os);
				closeResources(is);
			}
			return true;
		}

		public InputStream openInput(Uri uri) {
			InputStream is = null;
			try {
				if (uri != null) {
					String filePath = uri.getPath();
					streamTask = new StreamTask(filePath);
					streamTask.start();
					is = streamTask.getInputStream();
					// With no stream, the task is released at once and null makes copyData stop.
					if (is == null) {
						streamTask.release();
					}
				}
			} catch (Throwable e) {
				ErrorLogger.logError(TAG, uri.toString(), e);
			}
			return is;
		}

		public OutputStream openOutput(Uri uri, StringBuilder sbOutPutPath) {
			OutputStream os = null;
			try {
				if (uri != null) {
					String filePath = uri.getPath();
					File srcFile = new File(filePath);

					// If the directory cannot be made, FileOutputStream throws, the error is
					// logged and null is returned.
					File targetpath = new File(StoragePaths.rootExplorerDir);
					if (targetpath.exists() == false) {
						targetpath.mkdirs();
					}
					// Uses the source's file name, so an earlier copy with that name is
					// overwritten.
					dbFile = new File(targetpath, srcFile.getName());
					sbOutPutPath.append(dbFile.getPath());
					os = new FileOutputStream(dbFile);
				}
			} catch (Throwable e) {
				ErrorLogger.logError(TAG, uri.toString(), e);
			}
			return os;
		}

		/**
		 * Releases streamTask on every call, whichever stream is passed.
		 */
		public void closeResources(Closeable c) {
			if (streamTask != null) {
				streamTask.release();
				streamTask = null;
			}
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (copyTask != null) {
			copyTask.cancelCopy();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the progress dialog is up; only the finishing copy ends the
		// activity then.
		if (progressDialog == null) {
			super.onBackPressed();
		}
	}
}
