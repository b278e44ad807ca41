/*
 * Clears MediaStore image rows for a folder's files and then rescans those paths. On creation the
 * dialog starts a background task that queries image rows whose path begins with the folder path.
 * It keeps rows that have a bucket name and whose file exists and lies directly in the folder, or
 * at any depth when includeSubFolders is set. It batch-updates each kept row to an empty path with
 * zeroed dates, then hands the paths to MediaScanner. The shared canceled flag lets resultCallback
 * report at most one outcome: null from onCancel (also reached through onStop), false from the
 * cancel button, true when the task finishes.
 */
package org.test.flashtest.browser.dialog.folder;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.mediascan.MediaScanner;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;

/**
 * Build it through createAndShow, which sets folder, resultCallback and includeSubFolders before
 * show(): onCreate dereferences folder, and every result path calls resultCallback directly.
 */
public class FolderRemoveDataInMediaDBDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
	private static final String TAG = FolderRemoveDataInMediaDBDialog.class.getSimpleName();

	private Context context;
	private TaskWithExtras<Boolean> resultCallback;
	private File folder;
	/**
	 * Once-only guard shared by onCancel, onClick and the task's onPostExecute: whichever path
	 * raises it first delivers the result, and later paths report nothing.
	 */
	private AtomicBoolean canceled = new AtomicBoolean(false);
	private boolean includeSubFolders = false;

	private ProgressBar progressBar;
	private TextView infoText = null;
	private Button retryButton = null;
	private Button cancelButton = null;

	private RemoveDataTask removeTask;

	public FolderRemoveDataInMediaDBDialog(Context context) {
		super(context);

		this.context = context;
		this.setOnCancelListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_remove_data_in_medaidb_dialog);

		int normalIcon = DialogHelper.getInfoIcon(0);
		int dialogIcon = ThemeUtils.isLightTheme(getContext()) ? DialogHelper.getInfoIcon(2) : normalIcon;

		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, dialogIcon);

		progressBar = (ProgressBar) findViewById(R.id.loadingBar);
		infoText = (TextView) findViewById(R.id.infotext1);

		retryButton = (Button) findViewById(R.id.openBtn);
		retryButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		cancelButton.setOnClickListener(this);

		progressBar.setVisibility(View.VISIBLE);

		retryButton.setVisibility(View.INVISIBLE);
		cancelButton.setText(R.string.cancel);

		infoText.setText(R.string.reading_a_file);

		removeTask = new RemoveDataTask(context, folder.getAbsolutePath());
		removeTask.startTask((Void) null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping the dialog counts as a cancel; once any result has been delivered, the flag
		// makes this call do nothing.
		onCancel(this);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (!canceled.get()) {
			canceled.set(true);
			if (removeTask != null) {
				removeTask.cancelTask();
			}

			// Null marks work that was abandoned without the cancel button, as distinct from false
			// for the cancel button and true for completion.
			resultCallback.run(null);
		}
	}

	@Override
	public void onClick(View v) {
		if (retryButton == v) {
			if (removeTask == null) {
				removeTask = new RemoveDataTask(context, folder.getAbsolutePath());
				removeTask.startTask((Void) null);
			}
		} else if (cancelButton == v) {
			// compareAndSet lets only the first of this button and the other result paths report;
			// the dismiss below runs regardless, so a second tap still closes the dialog.
			if (canceled.compareAndSet(false, true)) {
				if (removeTask != null) {
					removeTask.cancelTask();
				}
				resultCallback.run(false);
			}
			FolderRemoveDataInMediaDBDialog.this.dismiss();
		}
	}

	/**
	 * Show Folder Remove dialog
	 */
	public static FolderRemoveDataInMediaDBDialog createAndShow(Context context, String title, File folder, boolean includeSubFolders, final TaskWithExtras<Boolean> callback) {
		FolderRemoveDataInMediaDBDialog dialog = new FolderRemoveDataInMediaDBDialog(context);
		// Window features must be requested before content is set, and onCreate sets the content
		// during show(), so this request has to come first.
		dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		dialog.resultCallback = callback;
		dialog.folder = folder;
		dialog.includeSubFolders = includeSubFolders;
		dialog.setTitle(title);
		dialog.show();
		return dialog;
	}

	/**
	 * Runs the query and the updates through CommonTask; its own canceled field, set by
	 * cancelTask, is what the query loop and the apply step poll, separately from the dialog's
	 * flag.
	 */
	class RemoveDataTask extends CommonTask<Void, Void, Void> {

		boolean canceled = false;
		/**
		 * Held weakly so the task does not keep the context alive; the steps return early or skip
		 * their work once it has been collected.
		 */
		WeakReference<Context> contextRef;
		String folderPath;

		/**
		 * pendingOps and fallbackOps get one update per queued row in the same order, and
		 * fallbackOps is applied only if the pendingOps batch throws; removedPaths holds the paths
		 * to rescan after a batch succeeds.
		 */
		ArrayList<ContentProviderOperation> pendingOps = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> fallbackOps = new ArrayList<ContentProviderOperation>();
		ArrayList<String> removedPaths = new ArrayList<String>();

		public RemoveDataTask(Context context, String folderPath) {
			this.contextRef = new WeakReference<Context>(context);
			this.folderPath = folderPath;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			collectRemovableImages();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Raising the flag before dismiss keeps onCancel, which onStop calls, from reporting a
			// second result.
			if (!FolderRemoveDataInMediaDBDialog.this.canceled.get()) {
				FolderRemoveDataInMediaDBDialog.this.canceled.set(true);
				try {
					FolderRemoveDataInMediaDBDialog.this.dismiss();
				} catch (IllegalArgumentException e) {
					// A dismiss that throws IllegalArgumentException is only logged, so true is
					// still delivered.
					ErrorLogger.logError(e);
				}
				resultCallback.run(true);
			}
		}

		/**
		 * The first call requests cancellation and raises the flag that the loop and the apply
		 * step check; repeated calls do nothing.
		 */
		public void cancelTask() {
			if (!canceled) {
				cancel(false);
				canceled = true;
			}
		}

		private void collectRemovableImages() {
			if (contextRef.get() == null) {
				return;
			}

			int folderPathLen = folderPath.length();

			ContentResolver resolver = contextRef.get().getContentResolver();
			String[] IMAGE_PROJECTION = new String[]{MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN};

			StringBuilder whereClause = new StringBuilder();

			// LIKE with a trailing % is only a coarse prefix filter, and the Java checks in the
			// loop decide which rows qualify; sqlEscapeString wraps the value in quotes and
			// doubles any single quote in it.
			whereClause.append(MediaStore.Images.ImageColumns.DATA).append(" like ").append(DatabaseUtils.sqlEscapeString(folderPath + "%"));

			Cursor mediaCursor = null;
			try {
				// Rows come sorted by path; a failed query leaves the cursor null, and the task
				// then goes straight to the apply step with nothing queued, which writes nothing.
				mediaCursor = MediaStore.Images.Media.query(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, whereClause.toString(), MediaStore.Images.ImageColumns.DATA + " ASC");
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}

			if (mediaCursor != null) {
				int idxBucket = mediaCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
				int idxId = mediaCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
				int idxPath = mediaCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				int idxDateTaken = mediaCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);

				String bucketName;
				String path;
				String dateTaken;
				int id;

				try {
					// The task's flag is checked after each moveToNext, so a cancel stops the scan
					// within one row.
					while (mediaCursor.moveToNext() && !canceled) {
						bucketName = mediaCursor.getString(idxBucket);
						path = mediaCursor.getString(idxPath);
						id = mediaCursor.getInt(idxId);
						dateTaken = mediaCursor.getString(idxDateTaken);

						// Rows without a bucket name are never queued.
						if (bucketName == null || bucketName.length() == 0) {
							continue;
						}

						File removeFile = new File(path);
						boolean exists = removeFile.exists();
						if (includeSubFolders) {
							// Requiring a separator after the folder path rejects siblings that
							// the LIKE prefix matched: for /sdcard/DCIM, /sdcard/DCIM/x/b.jpg
							// qualifies but /sdcard/DCIMold/c.jpg does not.
							if (exists && path.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator)) {
								queueRemoval(String.valueOf(id), removeFile);
							}
						} else {
							// Direct children only: /sdcard/DCIM/a.jpg has parent /sdcard/DCIM and
							// is queued, while /sdcard/DCIM/x/b.jpg has parent /sdcard/DCIM/x and
							// is skipped; the length test leaves out a row whose path is the
							// folder path itself.
							if (path.length() > folderPathLen) {
								if (folderPath.equals(removeFile.getParentFile().getAbsolutePath())) {
									if (exists) {
										queueRemoval(String.valueOf(id), removeFile);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// Any exception, and also OutOfMemoryError, ends the scan but keeps what was
					// queued: the cursor is still closed and the queued rows are still applied.
					ErrorLogger.logError(e);
				} catch (OutOfMemoryError e) {
					ErrorLogger.logError(e);
				}

				try {
					mediaCursor.close();
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
			}

			// After a cancel nothing is written, not even rows that were already queued.
			if (!canceled) {
				applyPendingUpdates();
			}
		}

		/**
		 * Queues two alternative updates for one row, both zeroing DATE_TAKEN and DATE_MODIFIED:
		 * pendingOps sets the path to an empty string, and fallbackOps sets it to null. The id
		 * comes from getInt, so the selection is a plain numeric match.
		 */
		private void queueRemoval(String id, File removeFile) {
			try {
				removedPaths.add(removeFile.getAbsolutePath());

				Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				String where = MediaStore.Images.Media._ID + "=" + id;

				pendingOps.add(ContentProviderOperation.newUpdate(baseUri).withSelection(where, null).withValue(MediaStore.Images.ImageColumns.DATE_TAKEN, 0L).withValue(MediaStore.Images.ImageColumns.DATE_MODIFIED, 0L).withValue(MediaStore.Images.ImageColumns.DATA, "").build());

				try {
					fallbackOps.add(ContentProviderOperation.newUpdate(baseUri).withSelection(where, null).withValue(MediaStore.Images.ImageColumns.DATE_TAKEN, 0L).withValue(MediaStore.Images.ImageColumns.DATE_MODIFIED, 0L).withValue(MediaStore.Images.ImageColumns.DATA, null).build());
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}

			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
		}

		private void applyPendingUpdates() {
			boolean successFlag = false;
			try {
				if (contextRef.get() == null) {
					return;
				}
				synchronized (this) {
					if (pendingOps.size() > 0) {
						// All queued updates go to the media authority as one batch; any non-empty
						// result array counts as success, and only the first result is logged.
						ContentProviderResult[] results = contextRef.get().getContentResolver().applyBatch(MediaStore.AUTHORITY, pendingOps);
						if (results != null && results.length > 0) {
							ErrorLogger.logDebug(TAG, "" + results[0]);
							successFlag = true;
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.logError(e);
				// retry with the alternative update set
				if (!canceled) {
					// The fallback batch runs only if the primary batch threw, the task is not
					// cancelled and rows were queued; if it fails too, the failure is logged and
					// successFlag stays false.
					int count = pendingOps.size();
					if (count > 0) {
						try {
							if (fallbackOps.size() > 0) {
								ContentProviderResult[] results = contextRef.get().getContentResolver().applyBatch(MediaStore.AUTHORITY, fallbackOps);
								if (results != null && results.length > 0) {
									ErrorLogger.logDebug(TAG, "" + results[0]);
									successFlag = true;
								}
							}
						} catch (Exception ee) {
							ErrorLogger.logError(ee);
						}
					}
				}
			} finally {
				// Rescanning happens only after a batch succeeded; the lists are cleared on every
				// exit, including the early return when the context is gone, so a later call
				// starts empty.
				if (successFlag) {
					MediaScanner ms = new MediaScanner();
					ms.addItemList(removedPaths);
					ms.waitForComplete(false);
				}

				removedPaths.clear();
				pendingOps.clear();
				fallbackOps.clear();
			}
		}

	}
}
