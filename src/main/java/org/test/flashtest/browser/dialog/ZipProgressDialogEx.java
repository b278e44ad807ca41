/*
 * Runs one archive job behind a progress dialog and reports how it ended. createAndShow stores the
 * options and shows the dialog; onCreate then builds the views, takes a wake lock and starts
 * ZipTask. In the background, runArchive starts a FileScanner, whose folder and file counts come
 * back through progressHandler as the total count. It then picks a writer from the format,
 * password, split size and native flag: a native zip library, zip4j, a streaming ZipOutputStream,
 * a JarOutputStream or a 7-Zip creator. Every writer publishes the same four values (file bytes
 * total, bytes done, total count, done count), and all of them poll the shared running flag that
 * both cancel paths clear.
 */
package org.test.flashtest.browser.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.ZipNative;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.dalvero.zippertools.R;
import org.test.flashtest.archive.ZipNativeListener;
import org.test.flashtest.archive.ArchiveCallback;
import org.test.flashtest.archive.ArchiveCreator;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.control.FileScanner;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;

/**
 * Acts as its own cancel listener and as the click listener for the cancel button, so both ways of
 * ending the job run through the methods below.
 */
public class ZipProgressDialogEx extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
	private final String logTag = "Zip";

	private Context context = null;
	private TextView titleView = null;
	private View progressLayout = null;
	private TextView info1View = null;
	private ProgressBar progressBar1 = null;
	private TextView info2View = null;
	private ProgressBar progressBar2 = null;
	private Button openButton = null;
	private Button cancelButton = null;
	private TextView explainView = null;

	/**
	 * Set true when runArchive starts and cleared by onCancel, onClick, onCancelled and the end of
	 * runArchive; every copy loop, scan loop and engine listener stops once it reads false.
	 */
	private boolean running = false;
	private ZipTask archiveTask = null;
	/**
	 * Written on the background thread and read by finishArchive to choose between the error toast
	 * and dialog and the success path.
	 */
	private boolean hasError = false;
	private String errorMessage = "";
	/**
	 * Set only by finishArchive on success, so that onCancel hands true to the callback instead of
	 * null.
	 */
	private boolean succeeded = false;
	/**
	 * Scanner that counts the sources while archiving runs; it is cancelled on every exit path so
	 * its counting stops with the job.
	 */
	private FileScanner browserControl = null;

	private File archiveFile;
	private String format;
	private String password;
	private String encoding = null;
	/**
	 * Passed unchanged to the native, 7-Zip and stream writers; only the zip4j path maps it, with
	 * 0 meaning store and -1 meaning level 5.
	 */
	private int compressionLevel;
	/**
	 * Any value above zero sends a zip job to zip4j even when useNative is set, and is handed to
	 * 7-Zip as the volume size.
	 */
	private long splitSize;

	private ArrayList<String> sourcePaths;
	private boolean useNative = false;

	/**
	 * Assigned only on the zip4j path; the cancel paths call cancelAllTasks on it when it is set.
	 */
	private ProgressMonitor archiveListener;

	/**
	 * Receives true after a successful close, null after a failed one, and false when the user
	 * presses cancel.
	 */
	private TaskWithExtras<Boolean> resultCallback;

	/**
	 * Always true in the shown code, so acquireWakeLock always asks for a full wake lock.
	 */
	private boolean keepScreenOn = true;
	private PowerManager.WakeLock wakeLock;
	public final String tag = "zipper:ZipProgressDialogEx";

	/**
	 * Registering itself as cancel listener means the cancel() call from finishArchive lands in
	 * onCancel, which delivers the result.
	 */
	public ZipProgressDialogEx(Context context) {
		super(context);
		setOnCancelListener(this);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android only accepts window features before content is added, so this must stay ahead of
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cmd_progressbar_dialog);
		// set to icon at page
		int iconId = DialogHelper.getInfoIcon(0);
		// A light theme swaps in the other info icon variant.
		if (ThemeUtils.isLightTheme(getContext())) {
			iconId = DialogHelper.getInfoIcon(2);
		}
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId);

		applyDialogWidth();

		// acquire the wake lock to keep screen on
		acquireWakeLock();

		titleView = (TextView) findViewById(R.id.progressTitle);
		progressLayout = findViewById(R.id.topPreogressLayout);
		info1View = (TextView) findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar) findViewById(R.id.progress1);
		info2View = (TextView) findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar) findViewById(R.id.progress2);
		openButton = (Button) findViewById(R.id.openBtn);
		openButton.setVisibility(View.GONE);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		explainView = (TextView) findViewById(R.id.subExplainTv);
		cancelButton.setOnClickListener(this);

		// Both bars take a 0 to 100 scale because updateProgressText always sets them to
		// percentages.
		progressBar1.setMax(100);
		progressBar2.setMax(100);
		explainView.setVisibility(View.VISIBLE);
		titleView.setText(R.string.preparing);
		// The explanation string is parsed as HTML; a failure is logged and leaves the view's text
		// as it was.
		try {
			String explainStr = context.getString(R.string.msg_be_closed_when_complete_archive_tag);
			explainView.setText(Html.fromHtml(explainStr));
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}

		// The task is built here, so archiveTask stays null until the dialog is first created;
		// startTask gets a one-element array holding null.
		archiveTask = new ZipTask(context);
		archiveTask.startTask(new Void[]{null});
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Stops the work only while it is still running. When finishArchive triggers this, running
		// is already false, so only the result callback fires.
		if (running) {
			archiveTask.cancel(true);
			running = false;

			if (archiveListener != null) {
				archiveListener.cancelAllTasks();
			}

			if (browserControl != null) {
				browserControl.cancel();
			}
		}
		if (succeeded) {
			resultCallback.run(true);
		} else {
			resultCallback.run(null);
		}
	}

	@Override
	public void onClick(View v) {
		// Stops every engine the same way onCancel does, but reports false and closes with
		// dismiss, which does not call onCancel, so the callback runs once.
		if (cancelButton == v) {
			if (running) {
				archiveTask.cancel(true);
				running = false;
				if (archiveListener != null) {
					archiveListener.cancelAllTasks();
				}

				if (browserControl != null) {
					browserControl.cancel();
				}
			}
			resultCallback.run(false);
			dismiss();
		}
	}

	@Override
	protected void onStop() {
		// Releasing here ties the wake lock's lifetime to the dialog's visibility instead of to
		// the task.
		super.onStop();

		// release the wake lock
		releaseWakeLock();
	}

	/**
	 * Returns null after a toast when the unzip service is bound and ready. Otherwise it copies
	 * every option onto a new dialog before show(), because show() runs onCreate, which starts the
	 * task that reads them.
	 */
	public static ZipProgressDialogEx createAndShow(final Context context, final String dialogTitle, File archiveFile, String encoding, String password, String format, int level,
			long splitSize, final boolean useNative, final ArrayList<String> sourcePaths, TaskWithExtras<Boolean> resultCallback) {
		try {
			if (UnZipServiceManager.getInstance() != null && UnZipServiceManager.getInstance().isBound() && UnZipServiceManager.getInstance().isReady()) {
				ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_doing_archive_work_do_it_again_afterward), Toast.LENGTH_LONG);
				return null;
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}

		ZipProgressDialogEx ft = new ZipProgressDialogEx(context);
		// Touches outside and the back key cannot close the dialog, so the cancel button and
		// finishArchive are the only ways out.
		ft.setCanceledOnTouchOutside(false);
		ft.setCancelable(false);
		ft.resultCallback = resultCallback;
		ft.archiveFile = archiveFile;
		ft.encoding = encoding;
		ft.format = format;
		ft.password = password;
		ft.compressionLevel = level;
		ft.splitSize = splitSize;
		ft.useNative = useNative;
		ft.sourcePaths = sourcePaths;
		ft.setTitle(dialogTitle);
		ft.show();
		return ft;
	}

	@Override
	public void cancel() {
		try {
			// Any exception from the framework close is logged instead of reaching finishArchive.
			super.cancel();
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}

	/**
	 * Creates the lock once; with reference counting turned off, a single release frees it however
	 * many times acquire ran.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
			if (keepScreenOn) {
				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, tag);
			} else {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
			}
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			// Clearing the field lets a later acquire build a new lock.
			wakeLock = null;
		}
	}

	/**
	 * The width is the smaller of the screen width minus 10dp and 350dp. If 10dp comes to 15px and
	 * 350dp to 525px on a 480px-wide screen, the width is min(465, 525) = 465.
	 */
	private void applyDialogWidth() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowMan = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowMan.getDefaultDisplay().getMetrics(metrics);
			int max_width = (int) DisplayUtil.dpToPx(context, 350.0F);
			float width = metrics.widthPixels - (int) DisplayUtil.dpToPx(context, 10.0F);
			width = Math.min(width, max_width);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.width = (int) width;
			getWindow().setAttributes(params);
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}

	/**
	 * Background job whose counters, names and buffers are shared between the worker thread, the
	 * engine listeners and the UI updates.
	 */
	private class ZipTask extends CommonTask {
		private final boolean enabled = true;
		private Context context = null;
		/**
		 * Every publishProgress call sends these four in the order totalBytes, doneBytes,
		 * totalCount, doneCount, which updateProgressText reads as indices 0 to 3.
		 */
		private long totalBytes;
		private long doneBytes;
		private long totalCount;
		private long doneCount;
		private String currentName;
		private String archiveName;
		/**
		 * Overall percent reported by the 7-Zip engine; only the 7-Zip display branch reads it.
		 */
		private int percent;
		private int bufferSize = 20480;
		private int readBufferSize = 20 * 1024;
		/**
		 * Raw names and their shortened forms from the last update; they are compared by
		 * reference, so the shortening reruns only when a new String object is assigned.
		 */
		private String lastName;
		private String lastArchiveName;
		private String lastDisplayName;
		private String lastArchiveDisplayName;
		/**
		 * Allocated in onPreExecute for every format except 7zip, and dropped in finishArchive and
		 * onCancelled.
		 */
		private byte[] transferBuffer = null;
		private byte[] tempBuffer = null;

		/** The exception's message, or the archive error when it has none. */
		private String archiveErrorMessage(Exception e) {
			return TextUtils.isEmpty(e.getMessage()) ? context.getString(R.string.error_archive_zip_file) : e.getMessage();
		}

		/**
		 * Sizes the buffers from available memory: more than 50 MB gives 63535 bytes each,
		 * anything else 4 KiB.
		 */
		public ZipTask(Context context) {
			this.context = context;
			int memSize = DeviceUtil.getAvailableMemoryMb(context);
			if (memSize > 50) {
				bufferSize = 63535;
				readBufferSize = 63535;
			} else {
				bufferSize = 4 * 1024;
				readBufferSize = 4 * 1024;
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runArchive((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishArchive((Long) result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgressText((Long[]) values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (format.equalsIgnoreCase("7zip")) {
				progressBar1.setVisibility(View.GONE);
			} else {
				if (transferBuffer == null) {
					transferBuffer = new byte[bufferSize];
				}
				if (tempBuffer == null) {
					tempBuffer = new byte[readBufferSize];
				}
			}
		}

		/**
		 * Chooses the writer. With a password or a split size: zip goes native only when unsplit,
		 * otherwise to zip4j, and any other format, jar included, goes to 7-Zip. Without either:
		 * zip goes native or streaming, jar goes to archiveAsJar, and anything else to 7-Zip. The
		 * password must be non-null here.
		 */
		protected Long runArchive(Void... params) {
			running = true;

			ZipOutputStream out = null;
			try {
				browserControl = new FileScanner();
				// The scan starts first and runs alongside the archiving, so totalCount stays 0
				// until the scanner's count message arrives.
				browserControl.startScan(progressHandler, sourcePaths, String.class);
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
				archiveName = archiveFile.getName();
				doneCount = 0;
				if (password.length() > 0 || splitSize > 0) {
					if (format.equalsIgnoreCase("zip")) {
						if (useNative) {
							if (splitSize == 0) {
								archiveWithNative();
							} else {
								archiveWithZipLib();
							}
						} else {
							archiveWithZipLib();
						}
					} else {
						// 7zip
						archiveWith7Zip();
					}
				} else {
					if (format.equalsIgnoreCase("zip")) {
						if (useNative) {
							archiveWithNative();
						} else {
							// On FileNotFoundException it retries through the SD card helper on
							// Lollipop and later when the helper can reach the parent folder; if
							// that also fails, the original exception is rethrown.
							try {
								out = new ZipOutputStream(new FileOutputStream(archiveFile));
							} catch (FileNotFoundException e) {
								ErrorLogger.logError(e);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(context, archiveFile.getParentFile().getAbsolutePath())) {
									try {
										out = new ZipOutputStream(SdCardPermissionHelper.openOutputStream(context, archiveFile.getParentFile(), archiveFile.getName()));
									} catch (Exception e1) {
										ErrorLogger.logError(e1);
										out = null;
									}
								} else {
									out = null;
								}
								if (out == null) {
									throw e;
								}
							}
							// With no encoding the stream keeps its own default for entry names.
							if (encoding != null) {
								out.setEncoding(encoding);
							}
							out.setLevel(compressionLevel);
							for (int i = 0; i < sourcePaths.size(); i++) {
								if (!running) {
									break;
								}
								File srcFile = new File(sourcePaths.get(i));
								// Each source becomes a top-level entry because the base path
								// starts empty.
								addFileToZip(out, srcFile, "");
							}
						}
					} else if (format.equalsIgnoreCase("jar")) {
						archiveAsJar();
					} else {
						archiveWith7Zip();
					}
				}
				// Reached only when no writer threw; the writers report failure by throwing with
				// errorMessage as the message.
				hasError = false;
			} catch (OutOfMemoryError e) {
				hasError = true;
				errorMessage = e.getMessage();
				ErrorLogger.logError(e);
				// After running out of memory, a collection is requested before the result is
				// shown.
				DeviceUtil.requestGc();
			} catch (Exception e) {
				hasError = true;
				errorMessage = e.getMessage();
				ErrorLogger.logError(e);
			} finally {
				// A close failure marks the job failed but keeps any earlier, more specific
				// message.
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						ErrorLogger.logError(e);
						hasError = true;
						if (TextUtils.isEmpty(errorMessage)) {
							errorMessage = e.getMessage();
						}
					}
				}
			}
			running = false;

			if (browserControl != null) {
				browserControl.cancel();
			}
			// The returned value carries no information; finishArchive decides the outcome from
			// hasError and isCancelled.
			return Long.valueOf(0L);
		}

		/**
		 * Shortens file and archive names longer than 30 characters to "..." plus their last 30,
		 * so a 40-character name shows characters 11 to 40. The first update also hides the
		 * preparing title.
		 */
		protected void updateProgressText(Long... progress) {
			super.onProgressUpdate(progress);
			if (enabled) {
				String fileName = "";
				String archiveName = "";
				boolean added = false;
				if (lastName != currentName) {
					lastName = currentName;
					if (lastName != null && lastName.length() > 30) {
						fileName = "..." + lastName.substring(lastName.length() - 30);
					} else {
						fileName = lastName;
					}
					lastDisplayName = fileName;
				} else {
					fileName = lastDisplayName;
				}
				if (lastArchiveName != this.archiveName) {
					lastArchiveName = this.archiveName;
					if (lastArchiveName != null && lastArchiveName.length() > 30) {
						archiveName = "..." + lastArchiveName.substring(lastArchiveName.length() - 30);
					} else {
						archiveName = lastArchiveName;
					}
					lastArchiveDisplayName = archiveName;
				} else {
					archiveName = lastArchiveDisplayName;
				}
				if (titleView.getVisibility() != View.GONE)
					titleView.setVisibility(View.GONE);
				// For every format but 7zip, bar 1 shows doneBytes over totalBytes; 5000 of 20000
				// bytes gives 25 and the text "name (25)%". A zero total clears the text.
				if (!format.equalsIgnoreCase("7zip")) {
					double percent = 0;
					if (progress[0] > 0) {
						percent = progress[1] / (double) progress[0] * 100.0;
						progressBar1.setProgress((int) percent);
						info1View.setText(String.format("%s (%d)%%", fileName, (int) percent));
					} else {
						info1View.setText("");
					}

					// set progressBar2
					if (progress[2] > 0) {
						// The count ratio is held at 99 once it reaches 100, so 10 of 10 shows 99
						// and the text "archive (10/10)"; the top layout is shown only when bar 1
						// is also at 97 or more.
						double percent2 = progress[3] / (double) progress[2] * 100.0;
						if (percent2 >= 100) {
							percent2 = 99;
							if (percent >= 97 && progressLayout.getVisibility() != View.VISIBLE) {
								progressLayout.setVisibility(View.VISIBLE);
							}
						}
						progressBar2.setProgress((int) percent2);
						info2View.setText(String.format("%s (%d/%d)", archiveName, progress[3], progress[2]));
						added = true;
					}
					// Clears the count text when the total count is still unknown (zero).
					if (added == false) {
						info2View.setText("");
					}
				} else {
					// 7-Zip supplies no byte counts, so bar 2 follows percent alone and the file
					// line only says it is adding.
					if (fileName != null && fileName.length() > 0) {
						info1View.setText(fileName + " (adding ... )");
					}
					progressBar2.setProgress(percent);
					if (fileName != null && fileName.length() > 0) {
						info2View.setText(archiveName + " (" + percent + "%)");
					} else {
						info2View.setText("");
					}
				}
			}
		}

		/**
		 * Stops the scanner, tells the 7-Zip or native engine to drop leftover work, relabels the
		 * button as Close, then calls cancel(), which leads to onCancel and the result callback. A
		 * failure or cancellation also shows the message as a toast and as a dialog, with the
		 * generic archive error standing in for an empty one.
		 */
		protected void finishArchive(Long result) {
			super.onPostExecute(result);
			running = false;
			if (browserControl != null) {
				browserControl.cancel();
			}
			if (format.equalsIgnoreCase("7zip")) {
				try {
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			} else if (useNative && format.equalsIgnoreCase("zip")) {
				try {
					ZipNative.CancelWrapper();
				} catch (Exception e) {
				}
			}
			cancelButton.setText(context.getString(R.string.close_btn));

			if (hasError || isCancelled()) {
				ZipProgressDialogEx.this.cancel();
				if (TextUtils.isEmpty(errorMessage)) {
					errorMessage = context.getString(R.string.error_archive_zip_file);
				}
				ToastUtil.showToastWithDuration(ZipProgressDialogEx.this.getContext(), errorMessage, Toast.LENGTH_SHORT);
				DialogHelper.showMessageDialogSafe(context, context.getString(R.string.notice_caption), errorMessage);
			} else {
				succeeded = true;
				ZipProgressDialogEx.this.cancel();
			}
			// The buffers are dropped and a collection requested, because the dialog can stay on
			// screen after the job ends.
			transferBuffer = null;
			tempBuffer = null;
			DeviceUtil.requestGc();
		}

		@Override
		protected void onCancelled() {
			running = false;
			if (browserControl != null) {
				browserControl.cancel();
			}
			super.onCancelled();
			transferBuffer = null;
			tempBuffer = null;
		}

		/**
		 * Called from progressHandler with the folder count plus the file count from the scanner.
		 */
		public void setTotalCount(int totalCount) {
			this.totalCount = totalCount;
		}

		/**
		 * Writes a file or folder tree recursively. Sourcing /x/docs with a.txt inside gives the
		 * entries "docs/" and "docs/a.txt". doneCount rises for folders and files alike, matching
		 * a scanner total that adds both.
		 */
		private void addFileToZip(ZipOutputStream zipOutStream, File srcFile, String basePath) throws IOException {
			if (!running) {
				return;
			}
			doneCount++;
			doneBytes = 0L;
			this.currentName = srcFile.getName();
			totalBytes = srcFile.length();
			publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});

			if (srcFile.isDirectory()) {
				String zipPath = null;
				if (basePath.length() == 0) {
					zipPath = srcFile.getName();
				} else {
					zipPath = basePath + "/" + srcFile.getName();
				}

				ZipEntry zipEntry = new ZipEntry(zipPath + "/");
				zipEntry.setTime(srcFile.lastModified());
				zipOutStream.putNextEntry(zipEntry);

				File files[] = srcFile.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					if (!running) {
						break;
					}
					addFileToZip(zipOutStream, files[i], zipPath);
				}
			} else {
				String zipName = null;
				if (basePath.length() == 0) {
					zipName = srcFile.getName();
				} else {
					zipName = basePath + "/" + srcFile.getName();
				}
				ZipEntry zipEntry = new ZipEntry(zipName);
				zipEntry.setTime(srcFile.lastModified());
				zipOutStream.putNextEntry(zipEntry);

				// The entry is already open, so an unreadable file ends up as an empty entry.
				if (!srcFile.canRead()) {
					return;
				}

				FileInputStream fis = new FileInputStream(srcFile);
				try {
				int bytesRead = 0;
				int waitCount = 0;
				// A stop mid-file leaves the entry cut short. The post-increment check publishes
				// on every fifth chunk: waitCount 0 to 3 passes, and 4 triggers publishing and a
				// reset.
				while ((bytesRead = fis.read(transferBuffer)) != -1) {
					if (enabled) {
						if (!running) {
							break;
						}
						zipOutStream.write(transferBuffer, 0, bytesRead);
						doneBytes += bytesRead;
						if (waitCount++ > 3) {
							publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});
							waitCount = 0;
						}
					}
				}
				} finally {
					fis.close();
				}
			}
		}

		/**
		 * Resets the counters and rejects an archive that checkNewArchive refuses, then checks
		 * write permission. It runs createSplitArchive with level, password, split size and
		 * sources while the listener feeds percent and names. A nonzero result or any exception is
		 * raised as a RuntimeException carrying errorMessage.
		 */
		private void archiveWith7Zip() {
			if (!running) {
				return;
			}
			errorMessage = "";
			archiveName = archiveFile.getName();
			doneBytes = 0L;
			totalBytes = 0L;
			doneCount = 0L;
			totalCount = 0L;
			percent = 0;
			publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});
			ArchiveCreator creator = new ArchiveCreator();

			try {
				if (!creator.checkNewArchive(archiveFile.getAbsolutePath())) {
					ErrorLogger.logInfo("Zipper", "7Zip 파일 압축하기 실패");
					return;
				}
				// Applies when the file cannot be written directly on Lollipop or later and the
				// helper covers the parent folder; without tree permission, a permission request
				// starts and the job fails with the permission message.
				if (!org.test.flashtest.util.lollipop.LollipopFileUtils.isFileWritable(archiveFile) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(context, archiveFile.getParentFile().getAbsolutePath())) {
					if (!LollipopFileUtils.hasTreePermission(context, archiveFile)) {
						SdCardPermissionHelper.launchPermissionRequest(context, archiveFile);
						throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
					}
				}

				// Clearing first keeps listeners from an earlier job from receiving this job's
				// callbacks; the finally block clears again.
				Un7Zip.clearListener();
				Un7Zip.addListener(new ArchiveCallback() {
					long lastPublish = 0L;
					final int interval = 300; // millisecond

					@Override
					public void onProgress(int percent) {
						if (ZipTask.this.percent != percent) {
							ZipTask.this.percent = percent;
							publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});
						}
						if (!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onMessage(String message) {
						if (!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFiles(String[] files) {
					}

					@Override
					public void onFile(String file) {
						if (file == null || file.length() == 0) {
							return;
						}
						currentName = file;
						doneCount++;
						long curTime = System.currentTimeMillis();
						// Throttles name updates to one publish per 300 ms, so files reported 100
						// ms apart after a publish are shown only once more than 300 ms have
						// passed.
						if (curTime - lastPublish > interval) {
							publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});
							lastPublish = curTime;
						}
						if (!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onError(int error) {

					}
				});
				long ret = creator.createSplitArchive(compressionLevel, password, splitSize, sourcePaths);
				if (ret != 0) {
					ErrorLogger.logInfo("Zipper", "Failed to Archive (7zip)");
					errorMessage = context.getString(R.string.error_archive_zip_file);
				} else {
					// On success the display is forced to 100 percent and every counted item done.
					percent = 100;
					doneCount = totalCount;
					publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});
				}
			} catch (Exception e) {
				ErrorLogger.logError(e);
				errorMessage = archiveErrorMessage(e);
			} finally {
				try {
					Un7Zip.clearListener();
					// Clears the listener and cancels the engine whether the job succeeded or
					// failed.
					Un7Zip.cancelTask();
				} catch (Exception e2) {
				}
			}
			if (errorMessage.length() > 0) {
				throw new RuntimeException(errorMessage);
			}
		}

		/**
		 * Fixes totalBytes at 100 so doneBytes can carry the engine's percent through bar 1. The
		 * file list is relative to the parent of the first source and joined with "|": /s/a/x.txt
		 * and /s/a/dir give "x.txt|dir". Sources outside that parent are left out.
		 */
		private void archiveWithNative() {
			if (!running) {
				return;
			}
			errorMessage = "";
			archiveName = archiveFile.getName();
			doneBytes = 0L;
			totalBytes = 100L;
			doneCount = 0L;
			totalCount = 0L;
			percent = 0;
			publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});
			String basePath = new File(sourcePaths.get(0)).getParentFile().getAbsolutePath();
			String fileRelPaths = "";
			for (int i = 0; i < sourcePaths.size(); i++) {
				if (sourcePaths.get(i).indexOf(basePath + "/") == 0) {
					if (fileRelPaths.length() > 0) {
						fileRelPaths += "|";
					}
					fileRelPaths += sourcePaths.get(i).substring(basePath.length() + 1);
				}
			}

			try {
				ZipNative.clearListener();
				ZipNative.load();
				ZipNative.listeners.add(new ZipNativeListener() {
					long lastPublish = 0L;
					final int interval = 300; // millisecond

					@Override
					public void onProgressUpdate(int percent) {
						if (doneBytes != percent) {
							doneBytes = percent;
							publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});
						}
						if (!running) {
							ZipNative.CancelWrapper();
						}
					}

					@Override
					public void onFileStart(String currentFile, int returnCode) {
						if (currentFile == null || currentFile.length() == 0) {
							return;
						}
						currentName = currentFile;
						doneCount++;
						long curTime = System.currentTimeMillis();
						if (curTime - lastPublish > interval) {
							publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});
							lastPublish = curTime;
						}
						if (!running) {
							ZipNative.CancelWrapper();
						}
					}
				});

				// A null encoding is replaced with UTF-8, and the field keeps that value.
				if (encoding == null) {
					encoding = "UTF-8";
				}
				int openResult = 0;
				int fd = 0;
				// On the document-tree route the file is created through the helper and opened
				// read-write, and the detached descriptor is passed to the native open; otherwise
				// fd stays 0.
				if (!org.test.flashtest.util.lollipop.LollipopFileUtils.isFileWritable(archiveFile) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(context, archiveFile.getParentFile().getAbsolutePath())) {
					if (!LollipopFileUtils.hasTreePermission(context, archiveFile)) {
						SdCardPermissionHelper.launchPermissionRequest(context, archiveFile);
						throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
					}
					android.support.v4.provider.DocumentFile documentFile = LollipopFileUtils.getDocumentFile(context, archiveFile, false, false, LollipopFileUtils.DocumentOperation.CREATE_FILE);
					ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(documentFile.getUri(), "rw");
					fd = pfd.detachFd();
				}
				openResult = ZipNative.OpenZipFileWrapper(archiveFile.getAbsolutePath(), compressionLevel, fd);
				// Only an open result of 1 goes on to writing; any other value, or a false write
				// result, becomes the generic archive error.
				if (openResult == 1) {
					boolean result = ZipNative.EncryptWrapper(archiveFile.getAbsolutePath(), fileRelPaths, basePath, password, encoding);
					ErrorLogger.logInfo(logTag, "result=" + result);
					if (!result) {
						throw new IOException(context.getString(R.string.error_archive_zip_file));
					}
				} else {
					throw new IOException(context.getString(R.string.error_archive_zip_file));
				}

				totalBytes = 100L;
				doneBytes = 100L;
				doneCount = totalCount;
				publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});
			} catch (Exception e) {
				ErrorLogger.logError(e);
				errorMessage = archiveErrorMessage(e);
			} finally {
				try {
					ZipNative.clearListener();
					ZipNative.CancelWrapper();
					// Listener cleanup, cancel and close run after both success and failure,
					// releasing the native archive.
					ZipNative.CloseWrapper();
				} catch (Exception e2) {
				}
			}
			if (errorMessage.length() > 0) {
				throw new RuntimeException(errorMessage);
			}
		}

		/**
		 * Used for zip jobs that need encryption without the native library, or that need
		 * splitting. Entries are made relative to the parent of the first source, and a missing
		 * parent returns without error.
		 */
		private void archiveWithZipLib() throws Exception {
			errorMessage = "";
			try {
				if (!running) {
					return;
				}
				File parent = new File(sourcePaths.get(0)).getParentFile();
				if (parent == null) {
					return;
				}
				String basePath = parent.getAbsolutePath();

				// Sees one callback when each file starts and others as work completes.
				// setFileName resets the byte counts, and updateWorkCompleted adds to doneBytes;
				// both request cancellation once running is false, and endProgressMonitorError
				// records the failure text.
				archiveListener = new ProgressMonitor() {
					@Override
					public void setPercentDone(int percent) {
						super.setPercentDone(percent);
						ErrorLogger.logInfo(logTag, "percent=" + getPercentDone());
					}

					public void b(String entry) {
						if (!running) {
							cancelAllTasks();
							return;
						}
						doneBytes = totalBytes = 100L;
						publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});
					}

					@Override
					public void setFileName(String name) {
						if (!running) {
							cancelAllTasks();
							return;
						}
						doneBytes = 0L;
						doneCount++;
						currentName = name;
						totalBytes = new File(name).length();
						publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});
					}

					@Override
					public void cancelAllTasks() {
						super.cancelAllTasks();
						ErrorLogger.logInfo(logTag, "cancelled by user");
					}

					@Override
					public void endProgressMonitorError(Throwable throwable) throws ZipException {
						super.endProgressMonitorError(throwable);
						ErrorLogger.logInfo(logTag, "happened to error");
						if (throwable != null && throwable.getMessage() != null && throwable.getMessage().length() > 0) {
							errorMessage = throwable.getMessage();
						} else {
							errorMessage = context.getString(R.string.error_archive_zip_file);
						}
					}

					@Override
					public void updateWorkCompleted(long totalProgress) {
						if (!running) {
							cancelAllTasks();
							return;
						}
						doneBytes += totalProgress;
						publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});
					}

					@Override
					public void endProgressMonitorSuccess() throws ZipException {
						super.endProgressMonitorSuccess();
						ErrorLogger.logInfo(logTag, "completed success");
					}
				};

				ZipFile archiver = new ZipFile(archiveFile);
				// zip4j reports to the ZipFile's own monitor, which is this listener
				java.lang.reflect.Field monitor = ZipFile.class.getDeclaredField("progressMonitor");
				// getDeclaredField throws NoSuchFieldException when the field is missing; that is
				// not a ZipException, so it leaves this method and is caught by runArchive.
				monitor.setAccessible(true);
				monitor.set(archiver, archiveListener);
				if (encoding != null) {
					archiver.setFileNameCharset(encoding);
				}
				// zip4j is given a flat list in which folders appear ahead of their contents.
				ArrayList<File> files = new ArrayList<File>();
				for (int i = 0; i < sourcePaths.size(); i++) {
					File srcFile = new File(sourcePaths.get(i));
					collectFiles(files, srcFile);
				}
				ZipParameters params = new ZipParameters();
				params.setReadHiddenFiles(true);
				params.setDefaultFolderPath(basePath);
				// 0 and 8 are the ZIP store and deflate method numbers; a level of -1 becomes 5,
				// and other values pass through.
				if (compressionLevel == 0) {
					params.setCompressionMethod(0);
				} else {
					params.setCompressionMethod(8);
					if (compressionLevel == -1) {
						params.setCompressionLevel(5);
					} else {
						params.setCompressionLevel(compressionLevel);
					}
				}
				if (password != null && password.length() > 0) {
					params.setEncryptFiles(true);
					params.setEncryptionMethod(0);
					params.setPassword(password);
				}
				if (!running) {
					return;
				}
				// An unsplit job passes false and -1 for the split arguments.
				archiver.createZipFile(files, params, splitSize > 0, splitSize > 0 ? splitSize : -1);
			} catch (ZipException e1) {
				ErrorLogger.logError(e1);
				// A message already recorded by the listener takes priority over the exception's
				// own text.
				if (TextUtils.isEmpty(errorMessage)) {
					errorMessage = archiveErrorMessage(e1);
				}
			}
			if (errorMessage.length() > 0) {
				throw new Exception(errorMessage);
			}
		}

		/**
		 * Writes a JAR whose manifest has only Manifest-Version 1.0, opening the file the same way
		 * as the streaming zip path and falling back to the SD card helper. Entries come from the
		 * flat list collectFiles builds, with paths relative to the parent of the first source.
		 */
		private void archiveAsJar() throws Exception {
			JarOutputStream jos = null;
			errorMessage = "";
			try {
				if (!running) {
					return;
				}
				File parent = new File(sourcePaths.get(0)).getParentFile();
				if (parent == null) {
					return;
				}
				String basePath = parent.getAbsolutePath();

				OutputStream os = null;
				Manifest manifest = new Manifest();
				manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
				try {
					os = new FileOutputStream(archiveFile);
					jos = new JarOutputStream(os, manifest);
				} catch (FileNotFoundException e) {
					ErrorLogger.logError(e);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(context, archiveFile.getParentFile().getAbsolutePath())) {
						try {
							os = SdCardPermissionHelper.openOutputStream(context, archiveFile.getParentFile(), archiveFile.getName());
							jos = new JarOutputStream(os, manifest);
						} catch (Exception e1) {
							ErrorLogger.logError(e1);
							jos = null;
							os = null;
						}
					}
					if (os == null) {
						throw e;
					}
				}

				ArrayList<File> files = new ArrayList<File>();
				for (int i = 0; i < sourcePaths.size(); i++) {
					File srcFile = new File(sourcePaths.get(i));
					collectFiles(files, srcFile);
				}
				if (!running) {
					return;
				}
				for (Iterator<File> it = files.iterator(); it.hasNext();) {
					if (!running) {
						break;
					}
					File file = it.next();
					if (!file.exists()) {
						continue;
					}
					doneBytes = 0L;
					doneCount++;
					currentName = file.getName();
					totalBytes = file.length();
					publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});

					String entryPath = file.getAbsolutePath();
					if (file.isDirectory() && !entryPath.endsWith("/")) {
						entryPath += "/";
					}
					// With base /s/a, file /s/a/dir/x.txt becomes "/dir/x.txt", then "dir/x.txt"
					// once the leading separator is cut; a folder /s/a/dir becomes "dir/".
					entryPath = entryPath.replace(basePath, "");
					entryPath = entryPath.substring(1);
					entryPath = entryPath.replace(File.separatorChar, '/');

					if (!file.isDirectory()) {
						JarEntry jarEntry = new JarEntry(entryPath);
						jarEntry.setTime(file.lastModified());
						jos.putNextEntry(jarEntry);
						BufferedInputStream in = null;
						in = new BufferedInputStream(new FileInputStream(file));
						try {
						int read;
						// Publishes after every chunk, with no throttling as in addFileToZip, and
						// stops after a chunk once running is false.
						while ((read = in.read(transferBuffer)) != -1) {
							jos.write(transferBuffer, 0, read);
							if (!running) {
								break;
							}
							doneBytes += read;
							publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});
						}
						jos.closeEntry();
						} finally {
						if (in != null) {
							try {
								in.close();
							} catch (Exception e) {
							}
						}
						}
					} else {
						JarEntry jarEntry = new JarEntry(entryPath);
						jarEntry.setTime(file.lastModified());
						jos.putNextEntry(jarEntry);
						jos.closeEntry();
					}
					// Each finished entry shows bar 1 as full.
					if (running) {
						doneBytes = totalBytes = 100;
						publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});
					}
				}
			} catch (Exception e) {
				ErrorLogger.logError(e);
				// Exceptions without text leave errorMessage empty, so the method then returns
				// normally.
				if (!TextUtils.isEmpty(e.getMessage())) {
					errorMessage = e.getMessage();
				}
			} finally {
				if (jos != null) {
					try {
						jos.close();
					} catch (Exception e) {
						ErrorLogger.logError(e);
						// A close failure is recorded only when no earlier error was.
						if (errorMessage.length() == 0) {
							errorMessage = archiveErrorMessage(e);
						}
					}
				}
			}
			if (errorMessage.length() > 0) {
				throw new Exception(errorMessage);
			}
		}

		/**
		 * Walks breadth first. The readable source is always added, and below it only readable
		 * folders and regular files, each folder ahead of its contents. For a source r holding
		 * folder s and file f, r comes first, then s and f in listFiles order, then the contents
		 * of s. It stops as soon as running is false.
		 */
		private void collectFiles(ArrayList<File> files, File srcFile) {
			if (srcFile.canRead()) {
				files.add(srcFile);
				if (srcFile.isDirectory()) {
					Queue<File> queue = new LinkedList<File>();
					queue.add(srcFile);
					while (!queue.isEmpty() && running) {
						File file = queue.poll();
						if (file != null) {
							File[] files2 = file.listFiles();
							if (files2 != null) {
								for (File f : files2) {
									if (!running) {
										return;
									}
									if (f.canRead()) {
										if (f.isDirectory()) {
											files.add(f);
											queue.add(f);
										} else {
											if (f.isFile()) {
												files.add(f);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Created with the constructing thread's looper, so scanner messages are handled on that
	 * thread instead of the worker.
	 */
	private final Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// folder and file count reported by the scanner
				case 1: {
					if (archiveTask != null) {
						ErrorLogger.logInfo("chinyh", "MSG_FILE_COUNT: folder=" + msg.arg1 + ", file=" + msg.arg2);
						// The total adds folders and files, so 3 folders and 12 files give 15,
						// matching a doneCount that counts both.
						archiveTask.setTotalCount(msg.arg1 + msg.arg2);
					}
					break;
				}
				// counting completed
				case 2: {
					ErrorLogger.logInfo("chinyh", "MSG_COUNT_COMPLETED");
					break;
				}
			}
		}
	};
}
