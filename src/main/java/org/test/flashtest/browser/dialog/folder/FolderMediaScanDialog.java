/*
 * Shows a dialog that scans one folder, or a whole folder tree, for media files, updates the media
 * store and reports progress. The static show method fills the fields, then showDialog builds the
 * dialog and calls bindViews. bindViews either closes the dialog after a second or starts a
 * MediaScanTask. On a background thread the task collects paths and handles missing entries, then
 * passes paths to a ScanProgress, whose scanner callback counts items down and updates the views
 * on the UI thread. Every way of closing ends in finish, which sets the shared cancel flag, stops
 * the task and calls the callback.
 */
package org.test.flashtest.browser.dialog.folder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.mediascan.MediaScanUtil;
import org.test.flashtest.mediascan.MediaScanner;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.FileUtils2;

public class FolderMediaScanDialog {
	/**
	 * Log tag used by every debug line in this class and its inner classes.
	 */
	private final String tag = FolderMediaScanDialog.class.getSimpleName();

	private Activity activity;
	private AlertDialog dialog;
	private TextView infoText1 = null;
	private ProgressBar progressBar = null;
	private ProgressBar loadingBar;
	private TextView infoText2 = null;
	private TextView failCountText = null;
	/**
	 * Gets the closing call from finish with null, and with false first when the negative button
	 * is pressed.
	 */
	private TaskWithExtras<Boolean> callback;
	private MediaScanTask scanTask;
	/**
	 * Guards finish so it runs its body once, though the button, dismiss and cancel listeners can
	 * all reach it.
	 */
	private boolean finished = false;
	/**
	 * Read by the scanner callback and by updateProgress, so that after finish no further
	 * broadcasts or view updates happen.
	 */
	private final AtomicBoolean cancelFlag = new AtomicBoolean(false);
	private boolean recursive = false;
	private File folder;
	private String title;
	/**
	 * Written from the scanner callback when the last item is reported and read on the UI thread
	 * by updateProgress.
	 */
	private String statusText = "";

	public FolderMediaScanDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Call after callback, folder, recursive and title are set, which the static show method does.
	 * The view is bound, and the task may be started, before builder.show assigns dialog; the
	 * delayed dismiss runs only after one second, when dialog is already set.
	 */
	public void showDialog() {
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
		builder.setTitle(title);
		int iconId = DialogHelper.getInfoIcon(0);
		if (ThemeUtils.isLightTheme(activity)) {
			iconId = DialogHelper.getInfoIcon(2);
		}
		builder.setIcon(iconId);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.folder_media_scanner_dialog, null);
		builder.setView(v);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The button path calls the callback twice: first with false here, then with
					// null from finish.
					callback.putExtra("OPEN_BUTTON", false);
					callback.run(false);
					finish();
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
		});
		builder.setCancelable(true);
		bindViews(v);
		dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
		// A dismiss from any source, including onPostExecute, goes through finish, so the callback
		// always gets its null call once.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
	}

	private void bindViews(View v) {
		loadingBar = (ProgressBar) v.findViewById(R.id.loadingBar);
		infoText1 = (TextView) v.findViewById(R.id.infotext1);
		progressBar = (ProgressBar) v.findViewById(R.id.progress1);
		infoText2 = (TextView) v.findViewById(R.id.infotext2);
		failCountText = (TextView) v.findViewById(R.id.failCntTv);

		progressBar.setMax(100);

		// A null, missing or non-directory folder gives no scan; the dialog closes itself after
		// 1000 ms.
		if (folder != null && folder.exists() && folder.isDirectory()) {
			// When isScanRunning returns true, no task is made and the dialog shows the message
			// and closes after one second.
			if (isScanRunning()) {
				ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_mediascanner_is_running_close_photoalbum), Toast.LENGTH_SHORT);
				// 강제로 닫는다.
				loadingBar.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							dialog.dismiss();
						} catch (Exception e) {
							ErrorLogger.logException(e);
						}
					}
				}, 1000);
			} else {
				scanTask = new MediaScanTask(recursive, folder);
				scanTask.startTask((Void) null);
			}
		} else {
			// 강제로 닫는다.
			loadingBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						ErrorLogger.logException(e);
					}
				}
			}, 1000);
		}
	}

	public AtomicBoolean getCancelFlag() {
		return cancelFlag;
	}

	/**
	 * Order matters: the flag is set before requestCancel, so callbacks still in flight return
	 * early, and the callback then runs just once.
	 */
	private void finish() {
		if (!finished) {
			finished = true;
			getCancelFlag().set(true);
			if (scanTask != null) {
				scanTask.requestCancel();
			}
			callback.run(null);
		}
	}

	/**
	 * Factory that must be used instead of the bare constructor, since showDialog and finish need
	 * the callback and folder set first.
	 */
	public static FolderMediaScanDialog show(Activity activity, String title, File folder, boolean recursive, TaskWithExtras<Boolean> callback) {
		FolderMediaScanDialog fd = new FolderMediaScanDialog(activity);
		fd.callback = callback;
		fd.folder = folder;
		fd.recursive = recursive;
		fd.title = title;
		fd.showDialog();
		return fd;
	}

	/**
	 * Returns false when the activity is finishing, so a closing activity never takes the "already
	 * running" branch.
	 */
	private boolean isScanRunning() {
		if (ActivityUtils.isFinishing(activity)) {
			return false;
		}
		return MediaScanUtil.hasExternalVolume(activity);
	}

	/**
	 * Counts paths given to the scanner and paths it has reported back; pendingCount drops toward
	 * zero while totalCount only grows.
	 */
	class ScanProgress {
		private MediaScanner scanner;
		private int pendingCount = 0;
		private int totalCount = 0;

		/**
		 * Both counters go up by the list size whether or not a scanner exists, so a later count
		 * shows these items as pending.
		 */
		public synchronized void addPaths(ArrayList<String> files) {
			pendingCount += files.size();
			totalCount += files.size();
			if (scanner != null) {
				scanner.addItemList(files);
			}
		}

		/**
		 * Used when a path no longer exists on disk on API 26 or later; the path is handed to the
		 * scanner rather than deleted.
		 */
		public synchronized void addFile(File file) {
			pendingCount ++;
			totalCount ++;
			if (scanner != null) {
				scanner.addItem(file.getAbsolutePath());
			}
		}

		/**
		 * Starts the scanner once; a second call keeps the existing scanner and listener.
		 */
		private void startFileWalker() {
			ErrorLogger.logDebug(tag, "__startFileWalkerThread()");
			if (scanner == null) {
				scanner = new MediaScanner();
				scanner.startScanning(new org.test.flashtest.mediascan.MediaScanner.ScanListener() {
					@Override
					public void onScanned(String filePath, Uri contentUri, int itemRemainer) {
						ErrorLogger.logDebug(tag, "scanNext: " + filePath);
						if (ActivityUtils.isFinishing(activity)) {
							return;
						}
						if (getCancelFlag().get()) {
							return;
						}
						boolean ret = false;
						synchronized (ScanProgress.this) {
							if (pendingCount > 0) {
								pendingCount--;
								ret = true;
							}
						}
						if (!ret) {
							return;
						}

						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);

						activity.sendBroadcast(intent);
						// itemRemainer of zero means the scanner's queue is empty, so the status
						// line switches to the finished text.
						if (itemRemainer == 0) {
							statusText = activity.getString(R.string.finished2);
						}
						updateProgress();
					}
				});
			}
		}

		private void stopFileWalker() {
			ErrorLogger.logDebug(tag, "__stopFileWalkerThread()");
			if (scanner != null) {
				scanner.stopScanning();
			}
		}

		/**
		 * Blocks the background thread inside doInBackground until the scanner finishes its queue,
		 * so onPostExecute runs only after scanning.
		 */
		private void pauseFileWalker() {
			if (scanner != null) {
				scanner.waitComplete();
			}
		}

		public void updateProgress() {
			if (ActivityUtils.isAlive(activity)) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getCancelFlag().get()) {
							return;
						}

						// Share of reported items, e.g. total 40 and pending 10 gives 30/40 =
						// 0.75, so 75. With total 0 the double division gives NaN, which Java
						// casts to 0.
						final int percent = (int) (((double) (totalCount - pendingCount) / (double) totalCount) * 100);
						progressBar.setProgress(percent);
						infoText1.setText(statusText);
						infoText2.setText((totalCount - pendingCount) + "/" + totalCount);

						// Once nothing is pending, the negative button is relabelled as a close
						// button; it still runs the same cancel handler.
						if (pendingCount <= 0) {
							Button btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
							if (btn != null) {
								btn.setText(R.string.close_btn);
							}
						}
					}
				});
			}
		}

	}

	/**
	 * Runs the scan: onPreExecute starts the scanner on the UI thread, doInBackground collects and
	 * queues work and then waits, and onPostExecute stops the scanner and closes the dialog.
	 */
	class MediaScanTask extends CommonTask<Void, Void, Void> {
		private Boolean cancelled = new Boolean(false);
		private ArrayList<String> foundPaths = new ArrayList<String>();
		private boolean recursive = false;
		private File folder;
		private ScanProgress walker;

		public MediaScanTask(boolean recursive, File folder) {
			this.recursive = recursive;
			this.folder = folder;
			walker = new ScanProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			walker.startFileWalker();
			loadingBar.setVisibility(View.VISIBLE);
			infoText1.setText(activity.getString(R.string.calculating));
			infoText2.setText("");
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A cancel before the task begins skips all collecting; onPostExecute still stops the
			// scanner.
			if (isCancelled() || cancelled) {
				return null;
			}

			// 미디어 파일을 수집한다
			collectFiles(foundPaths);
			deleteMissingMedia();
			// Paths are handed over only after collection and missing-entry handling finish, so
			// the first count includes the whole batch.
			walker.addPaths(foundPaths);

			walker.pauseFileWalker();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			walker.stopFileWalker();
			// After a cancel the views are left alone and no toast is shown; finish has already
			// run in that case.
			if (isCancelled() || cancelled) {
				return;
			}

			loadingBar.setVisibility(View.GONE);
			// The application context is used for the string and toast so the message shows even
			// if the dialog is gone.
			String msg = ImageViewerApp.instance.getString(R.string.ms_completed_mediascan);
			ToastUtil.showToastWithDuration(ImageViewerApp.instance, msg, Toast.LENGTH_LONG);

			try {
				// 종료한다.
				if (dialog.isShowing()) {
					// Dismissing sets off the dismiss listener and so finish, which calls the
					// callback with null.
					dialog.dismiss();
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}

		public void requestCancel() {
			if (!cancelled) {
				cancelled = true;
				// cancel(false) does not interrupt the worker; the loops in collectFiles and
				// deleteMissingMedia check cancelled and stop by themselves.
				this.cancel(false);
			}
			// The scanner is stopped on every call, even when the task was already cancelled.
			walker.stopFileWalker();
		}

		private void collectFiles(ArrayList<String> files) {
			if (cancelled) {
				return;
			}
			// The result list is cleared, so repeated calls do not add on to it.
			files.clear();
			// Breadth-first walk: subfolders are queued as they are found, and the walk ends when
			// the queue is empty or on cancel.
			if (recursive) {
				Queue<File> folders = new LinkedList<File>();
				folders.add(folder);
				while (!folders.isEmpty() && !cancelled) {
					File parentFolder = folders.poll();
					if (parentFolder == null) {
						continue;
					}
					// nomedia 폴더나 .로 시작하는 폴더는 제외한다
					boolean nomedia = new File(parentFolder, ".nomedia").exists();
					// A skipped folder is not listed, so its whole subtree is left out; this holds
					// for the start folder too.
					if (nomedia || parentFolder.getName().startsWith(".")) {
						continue;
					}

					File[] subFolders = parentFolder.listFiles();
					if (subFolders != null && subFolders.length > 0) {
						HashSet<String> dbRows = new HashSet<String>();
						// Local list that hides the task's field of the same name; only the
						// entries MediaScanUtil returns are added to files.
						ArrayList<String> foundPaths = new ArrayList<String>();

						for (File f : subFolders) {
							if (cancelled) {
								return;
							}
							if (f.isDirectory()) {
								folders.add(f);
							} else if (f.isFile() && f.length() != 0 && isMediaFile(f)) {
								foundPaths.add(f.getAbsolutePath());
							}
						}
						if (foundPaths.size() > 0 && !cancelled) {
							dbRows.addAll(foundPaths);
							foundPaths.clear();
							foundPaths = MediaScanUtil.collectStaleEntries(ImageViewerApp.getInstance(), parentFolder, dbRows);
							if (foundPaths.size() > 0 && !cancelled) {
								files.addAll(foundPaths);
							}
						}
					}

					try {
						// Pauses for 10 ms after each folder, including skipped ones; an interrupt
						// is logged and the walk goes on.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						ErrorLogger.logException(e);
					}
				}
			} else {
				// 현재 폴더가 nomedia이거나 .으로시작하는 폴더는 빼준다
				boolean ignoreFolder = false;
				ignoreFolder = new File(folder, ".nomedia").exists();
				if (!ignoreFolder) {
					ignoreFolder = folder.getName().startsWith(".");
				}
				if (!ignoreFolder) {
					File[] mediaFiles = folder.listFiles(new FileFilter() {

						@Override
						public boolean accept(File pathname) {
							return pathname.isFile() && pathname.length() > 0 && isMediaFile(pathname);
						}

					});

					if (!cancelled && mediaFiles != null && mediaFiles.length > 0) {
						HashSet<String> dbRows = new HashSet<String>();
						ArrayList<String> foundPaths = new ArrayList<String>();
						for (File f : mediaFiles) {
							dbRows.add(f.getAbsolutePath());
						}
						foundPaths = MediaScanUtil.collectStaleEntries(ImageViewerApp.getInstance(), folder, dbRows);
						if (foundPaths.size() > 0 && !cancelled) {
							files.addAll(foundPaths);
						}
					}
				}
			}
		}

		/** 삭제된 파일을 db에서 삭제한다 */
		private void deleteMissingMedia() {
			if (cancelled) {
				return;
			}

			ArrayList<String> dbFiles = new ArrayList<String>();
			// Fills dbFiles with paths from the store under folder; the current value of cancelled
			// is passed once, so a later cancel is seen only by the checks after it.
			MediaScanUtil.appendStaleFilesFiltered(activity.getApplicationContext(), folder, dbFiles, recursive, cancelled);

			if (cancelled) {
				return;
			}

			if (dbFiles.size() > 0) {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				// 파일이 있는지 확인한다
				for (int i = 0; i < dbFiles.size(); i++) {
					if (cancelled) {
						break;
					}

					File file = new File(dbFiles.get(i));
					// Only paths whose file is gone are handled; paths that still exist are left
					// alone.
					if (!file.exists()) {
						// From API 26 the path goes to the scanner and is counted in the progress;
						// earlier versions delete the store row by its DATA column.
						if (FileUtils2.isApi26OrLater()) {
							walker.addFile(file);
						} else {
							ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(MediaStore.Files.getContentUri("external")).withSelection(MediaStore.MediaColumns.DATA + "=?", new String[] { file.getPath() });
							ops.add(op.build());

							// apply
							if (ops.size() > 100) {
								applyDeletes(ops);
								ops.clear();
							}
						}
					}
				}

				// The last partial batch is applied unless a cancel came first.
				if (!cancelled && ops.size() > 0) {
					applyDeletes(ops);
					ops.clear();
				}
			}
		}

		/**
		 * A failed batch is logged and skipped, so the remaining deletes continue.
		 */
		private void applyDeletes(ArrayList<ContentProviderOperation> ops) {
			if (ops.size() > 0) {
				try {
					// applying deletes
					ContentResolver resolver = ImageViewerApp.getInstance().getContentResolver();
					ContentProviderResult[] result = resolver.applyBatch(MediaStore.AUTHORITY, ops);
					if (result != null && result.length > 0) {
						ErrorLogger.logDebug(tag, "" + result.length);
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
				ops.clear();
			}
		}

	}

	/**
	 * Keeps bits 4 to 7 of the file type code and accepts only three of those group codes;
	 * directories always return false.
	 */
	private boolean isMediaFile(File file) {
		if (file.isFile()) {
			final int code = FileUtils2.getFileTypeCodeOfName(file.getName()) & 0xf0;
			switch (code) {
				case 16:
				case 48:
				case 64:
					return true;
			}
		}
		return false;
	}
}
