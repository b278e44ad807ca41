/*
 * Unpacks one archive file into a destination folder on a background task, shows per-file and
 * whole-archive progress in a dialog, and reports the outcome through a callback.
 * showExtractDialog checks that the destination is writable, fills the dialog's fields and shows
 * it, and onCreate then builds the views and starts an ExtractTask. The task's runExtraction picks
 * a reader from the integer archiveType, and may switch that type to 87 to retry with the native
 * extractor. The readers share the task's progress fields, which publishProgressThrottled hands to
 * updateProgressView on the UI thread, and they poll the volatile extracting flag so that a cancel
 * from the dialog stops their loops. When an archive turns out to need a password, the run ends
 * quietly, finishExtraction asks for one and starts a fresh ExtractTask over the same dialog
 * fields; success enables the open button, while errors cancel the dialog and show a toast.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.huffman.LhaFile;
import app.huffman.LhaHeader;
import app.huffman.LhaInputStream;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.UnEgg;
import decorder.scapDec.UnRar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.archive.egg.EggArchive;
import org.test.flashtest.archive.egg.EggListener;
import org.test.flashtest.archive.encoded.reader.impl.EncodedArchiveReader;
import org.apache.tools.tar.TarEntry;
import org.test.flashtest.archive.java.lib.tools.tar.ArchiveEntryStream;
import org.apache.tools.tar.TarInputStream;
import org.apache.tools.zip.ZipEncoding;
import org.apache.tools.zip.ZipEncodingHelper;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.test.flashtest.archive.java.lib.tools.zip.encrypted.PasswordException;
import org.test.flashtest.archive.java.lib.tools.zip.encrypted.RarEntry;
import org.test.flashtest.archive.java.lib.tools.zip.encrypted.RarReader;
import org.test.flashtest.archive.ArchiveCallback;
import org.test.flashtest.archive.RarExtractor;
import org.test.flashtest.archive.SevenZipListingExtractor;
import org.test.flashtest.archive.SevenZipExtractor;
import org.test.flashtest.archive.ThreadedZipExtractor;
import org.test.flashtest.archive.ThreadedZipFileExtractor;
import org.test.flashtest.archive.ZipExtractor;
import org.test.flashtest.archive.LegacyZipExtractor;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.mediascan.MediaScanUtil;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;

/**
 * The dialog is its own cancel listener, so every cancel() on it runs onCancel and reports null to
 * the caller's callback. That includes the cancel() that finishExtraction issues on error or on an
 * empty password. Setup fields are filled by showExtractDialog before show(). The result flags are
 * written by the background task and read on the UI thread by finishExtraction.
 */
@SuppressWarnings("deprecation")
public class UnZipProgressDialogEx extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener{

	/**
	 * Also serves as the tag of the wake lock that acquireWakeLock creates.
	 */
	public final String logTag = "zipper:UnZipProgressDialogEx";
	private TextView titleView = null;
	private TextView infoView1 = null;
	private ProgressBar progressBar1 = null;
	private TextView infoView2 = null;
	private ProgressBar progressBar2 = null;
	private Button openButton = null;
	private Button cancelButton = null;
	private CheckBox scanCheckBox = null;
	private Context context = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Only read when the wake lock is first created: true picks a full wake lock, false a partial
	 * one.
	 */
	private boolean keepScreenOn = true;
	
	/**
	 * Written on the UI thread by onCancel, by the cancel button and by finishExtraction, and read
	 * by the worker's copy loops and by the native progress callbacks, hence volatile.
	 * runExtraction sets it to true before any reader starts. Every reader returns at once, or
	 * stops its loop, when it is false.
	 */
	private volatile boolean extracting = false;
	/**
	 * Replaced by a new task each time the user enters a password; the previous task is cancelled
	 * first.
	 */
	private ExtractTask extractTask = null;
	/**
	 * Run at most once, because every caller clears it afterwards: true from the open button,
	 * false from the cancel/close button, null from onCancel.
	 */
	private TaskWithExtras<Boolean> resultCallback = null;
	private boolean cancelRequested = false;
	/**
	 * Set by runExtraction's catch blocks and cleared on a normal finish. finishExtraction reads
	 * it to choose between the success path and a toast with errorMessage.
	 */
	private boolean hasError = false;
	private String errorMessage = "";

	private File archiveFile = null;
	private File destDir = null;
	/**
	 * Chooses the reader in runExtraction. A run can overwrite it with 87, and that changes which
	 * native task cancelExtraction and finishExtraction stop as well as the corrupted-archive
	 * message check.
	 */
	private int archiveType = 0;
	private boolean autoOpen = false;
	/**
	 * Charset used to decode entry names; runExtraction replaces an empty value with UTF-8 before
	 * any reader sees it.
	 */
	private String encoding = "";
	/**
	 * Stays empty until the user answers the prompt from finishExtraction. Several readers reset
	 * it to empty when they find that an archive needs a password, which is what makes that prompt
	 * appear.
	 */
	private String password = "";
	/**
	 * Set by the readers when they meet encryption. Together with an empty password, it makes
	 * finishExtraction ask for a password instead of reporting success.
	 */
	private boolean needsPassword = false;
	/**
	 * Created when first needed in runExtraction. onCancel and onStop cancel its progress monitor
	 * and drop the reference.
	 */
	private net.lingala.zip4j.core.ZipFile zipArchive = null;
	/**
	 * Kept on the dialog across tasks. After a password prompt, the rerun of a split archive
	 * therefore goes straight to the zip4j branch that applies the password.
	 */
	private boolean isSplitArchive = false;
	/**
	 * Only set after a successful run; it gates the media scan in both button handlers.
	 */
	private boolean extractionFinished = false;
	/**
	 * Set by the verify methods when some entry has no matching path under destDir;
	 * finishExtraction then shows a notice.
	 */
	private boolean hasUnextractedFiles = false;
	/**
	 * Time of the last published progress, used by publishProgressThrottled to drop frequent
	 * start/update messages.
	 */
	private long lastProgressTime;
	/**
	 * Set when the 7-Zip attempt at a RAR archive failed fast and extraction moved to
	 * extractRarWithUnrar. A password rerun then also goes through UnRar, and cancelExtraction
	 * cancels UnRar for type 82.
	 */
	private boolean rarFallback = false;
	/**
	 * Last value reported to the UnRar listener's onError; it is passed back as the extractor
	 * option when the rerun after a password prompt uses UnRar.
	 */
	private int rarStatus = 0;
	
	public UnZipProgressDialogEx(Context context) {
		super(context);
		this.setOnCancelListener(this);
		this.context = context;
		isSplitArchive = false;
		needsPassword = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is added, so this has to precede
		// super.onCreate and setContentView. The icon itself can only be set once the content is
		// in place.
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cmd_progressbar_dialog);
		// Icon variant 0 is replaced by variant 2 when the current theme is light.
		int resId = DialogHelper.getInfoIcon(0);
		if (ThemeUtils.isLightTheme(getContext())) {
			resId = DialogHelper.getInfoIcon(2);
		}
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, resId);

		adjustDialogWidth();
		// The lock stays held until onStop or a successful finish, covering the whole background
		// run.
		acquireWakeLock();
		titleView = (TextView)findViewById(R.id.progressTitle);
		infoView1 = (TextView)findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar)findViewById(R.id.progress1);
		infoView2 = (TextView)findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar)findViewById(R.id.progress2);
		scanCheckBox = (CheckBox)findViewById(R.id.startScanningChkbx);
		openButton = (Button)findViewById(R.id.openBtn);
		openButton.setOnClickListener(this);
		// Enabled only by finishExtraction after a successful run, so opening is impossible while
		// extraction is still going.
		openButton.setEnabled(false);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		cancelButton.setOnClickListener(this);
		progressBar1.setMax(100);
		progressBar2.setMax(100);
		titleView.setText(R.string.msg_read_archive_header);
		scanCheckBox.setVisibility(View.VISIBLE);
		scanCheckBox.setText(R.string.msg_start_media_scanner_when_extracted);
		// The checkbox mirrors the showThumbnails setting, and that setting is what the button
		// handlers check before starting a media scan.
		scanCheckBox.setChecked(AppSettings.getInstance().showThumbnails);
		scanCheckBox.setOnClickListener(this);
		extractionFinished = false;
		
		//start extract task
		extractTask = new ExtractTask(context);
		// archiveFile and destDir were assigned by showExtractDialog before show() ran this
		// method. They are passed as task params, but runExtraction itself reads the dialog
		// fields.
		extractTask.startTask(new File[] {archiveFile, destDir});
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Stops native work through cancelExtraction, then clears extracting so that the Java copy
		// loops stop at their next check. The zip4j progress monitor is cancelled separately, and
		// the callback gets null exactly once.
		cancelRequested = true;
		if (extracting) {
			if (extractTask != null) {
				extractTask.cancelExtraction();
			}
			extracting = false;
		}
		if (zipArchive != null) {
			zipArchive.getProgressMonitor().cancelAllTasks();
			zipArchive = null;
		}
		if (resultCallback != null) {
			resultCallback.run(null);
			resultCallback = null;
		}
	}

	@Override
	protected void onStop() {
		// Releases the wake lock and stops any zip4j work whenever the dialog stops. It does not
		// clear extracting or cancel the ExtractTask, so the other readers keep running unless
		// something else stops them.
		releaseWakeLock();
		super.onStop();
		cancelRequested = true;
		if (zipArchive != null) {
			zipArchive.getProgressMonitor().cancelAllTasks();
			zipArchive = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (openButton == v) {
			// With autoOpen, finishExtraction reaches this branch through performClick and no scan
			// is started; a manual click after a finished run scans destDir when the setting
			// allows it.
			if (!autoOpen && extractionFinished) {
				if (AppSettings.getInstance().showThumbnails) {
					MediaScanUtil.scanDirectory(context, destDir);
				}
			}
			
			if (resultCallback != null) {
				resultCallback.run(true);
				resultCallback = null;
			}
			
			try {
				if (isShowing())
					dismiss();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		} else if (cancelButton == v) {
			// Closing mid-run cancels the native task and clears extracting; closing after a
			// finished run only scans and reports false.
			if (extracting) {
				if (extractTask != null) {
					extractTask.cancelExtraction();
				}
				extracting = false;
			}
			
			// Files from a finished run are still scanned when the user chooses close instead of
			// open.
			if (extractionFinished) {
				if (AppSettings.getInstance().showThumbnails) {
					MediaScanUtil.scanDirectory(context, destDir);
				}
			}
			
			if (resultCallback != null) {
				resultCallback.run(false);
				resultCallback = null;
			}
			
			try {
				if (isShowing())
					dismiss();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		} else if (scanCheckBox == v) {
			try {
				// The checkbox change is stored in memory and in preferences, so the next
				// extraction starts with the same choice.
				AppSettings.getInstance().showThumbnails = scanCheckBox.isChecked();
				PreferenceStore.setBoolean(context, "pref_start_media_scan_extracted", AppSettings.getInstance().showThumbnails);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
	}

	/**
	 * Returns the shown dialog, or null when another archive job is active, the destination cannot
	 * be written, or show() throws. The fields must be assigned before show(), because show() runs
	 * onCreate and onCreate starts the extraction from them.
	 */
	public static UnZipProgressDialogEx showExtractDialog(Context context, String title, File archiveFile, File destDir, int archiveType, String encoding, boolean autoOpen, TaskWithExtras<Boolean> callback) {
		try {
			// A bound and ready UnZipServiceManager blocks a second extraction with a toast. An
			// exception thrown by this check is only logged, and the dialog still opens.
			if (UnZipServiceManager.getInstance() != null && UnZipServiceManager.getInstance().isBound() && UnZipServiceManager.getInstance().isReady()) {
				ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_doing_archive_work_do_it_again_afterward), Toast.LENGTH_LONG);
				return null;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
		try {
			// A destination that cannot be written, or an exception while checking it, aborts
			// before any dialog is created; the exception's message is shown when it has one.
			if (!FileUtils.canWriteToDirectory(context, destDir)) {
				ToastUtil.showToastResWithDuration(context, R.string.lollipop_file_write_permission_error, Toast.LENGTH_SHORT);
				return null;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			if (StringUtils.isNotEmpty(e.getMessage())) {
				ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
			}
			return null;
		}
		
		UnZipProgressDialogEx progressDialog = new UnZipProgressDialogEx(context);
		progressDialog.setCanceledOnTouchOutside(false);
		// With both flags off, neither the back key nor an outside touch cancels the dialog; only
		// the buttons and code can end it.
		progressDialog.setCancelable(false);
		progressDialog.resultCallback = callback;
		progressDialog.archiveFile = archiveFile;
		progressDialog.destDir = destDir;
		progressDialog.archiveType = archiveType;
		progressDialog.encoding = encoding;
		progressDialog.autoOpen = autoOpen;
		progressDialog.setTitle(title);
		try {
			progressDialog.show();
		} catch (Exception e) {
			ErrorLogger.log(e);
			// If show() throws, the error is toasted and null is returned, so the caller never
			// gets a dialog that is not showing.
			if (e.getMessage() != null)
				ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
			progressDialog = null;
		}
		return progressDialog;
	}
	
	private void adjustDialogWidth() {
		try {
			DisplayMetrics outMetrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(outMetrics);
			// The width is the smaller of 350 dp and the screen width minus 10 dp. For example, if
			// dpToPx gives 700 and 20 on a 1440-pixel-wide screen, the result is min(1420, 700) =
			// 700 pixels. On a narrow screen the 10 dp margin wins instead.
			int iwidh = (int) DisplayUtil.dpToPx(context, 350.0F);
			float swidth = (float) outMetrics.widthPixels - ((int) DisplayUtil.dpToPx(context, 10.0F));
			swidth = Math.min(swidth, iwidh);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.width = (int) swidth; 
			getWindow().setAttributes(params);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	private boolean isPasswordProtected() {
		// Opens the archive only to read its encryption flag, then closes it. An archive that
		// cannot be opened counts as not protected, and the result is also stored in needsPassword
		// for finishExtraction.
		boolean protect = false;
		EggArchive arc = new EggArchive();
		if (arc.openArchive(archiveFile.getAbsolutePath())) {
			protect = arc.isEncrypted();
		}
		arc.close();
		needsPassword = protect;
		return protect;
	}
	
	private void acquireWakeLock() {
		// The lock is created once and made non-reference-counted, so a single release frees it
		// however many times acquire ran.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (keepScreenOn) {
				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, logTag);
			} else {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
			}
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}
	
	private void releaseWakeLock() {
		// Dropping the reference after release means a later acquireWakeLock builds a fresh lock.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	/**
	 * Background worker on CommonTask: doInBackground runs runExtraction, onProgressUpdate feeds
	 * updateProgressView, and onPostExecute calls finishExtraction. Every publish sends four
	 * values in a fixed order: currentFileSize, currentFileBytes, totalFiles, filesDone. The
	 * worker writes these fields, and the native listeners also write them from their callbacks.
	 */
	private class ExtractTask extends CommonTask {
		/**
		 * Copy-loop throttle: the counter starts at INTERVAL, so the first chunk publishes and
		 * then every fourth chunk does, e.g. chunks 1, 5, 9. Each publish also passes through the
		 * 500 ms throttle.
		 */
		final int INTERVAL = 3;
		private String currentFileName;
		private String lastFileName;
		private String displayFileName;
		/**
		 * Denominator and numerator of the per-file bar. The native paths set the size to 100 so
		 * that the byte field can carry a plain percentage.
		 */
		private long currentFileSize;
		private long currentFileBytes;
		private String archiveName;
		private String lastArchiveName;
		private String displayArchiveName;
		/**
		 * Denominator and numerator of the whole-archive bar. Several readers start totalFiles at
		 * 0 or 1 and learn the real count only from the listener's onError callback.
		 */
		private long totalFiles;
		private long filesDone;
		/**
		 * Both buffer sizes are overwritten in the constructor from the free memory.
		 */
		private int copyBufferSize = 1024*20;
		private int decryptBufferSize = 1024*20;
		private byte[] copyBuffer = null;
		private byte[] decryptBuffer = null;
		private String nameEncoding = null;
		private boolean isFirstAttempt = true;
		/**
		 * Makes cancelExtraction run only once and makes updateProgressView ignore any late
		 * progress.
		 */
		private boolean cancelled = false;
		EncodedArchiveReader archiveReader = null;
		private Context taskContext;
		private ByteArrayOutputStream outputBuffer;
		/**
		 * Maps an entry's stored name to its name decoded with the chosen charset. The zip
		 * scanners fill it, extractZipEntry and verifyZipEntries read it, and runExtraction clears
		 * it on every exit.
		 */
		private HashMap<String, String> decodedNames;
		
		@Override
		protected Object doInBackground(Object[] params) {
			// params is {archiveFile, destDir} as built by whoever starts the task.
			return runExtraction((File[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// runExtraction returns 0L on every path, so the result carries nothing; the outcome
			// travels in hasError, needsPassword and hasUnextractedFiles.
			finishExtraction((Long) result);
		}
		
		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgressView((Long[]) values);
		}
		
		public ExtractTask(Context context) {
			this.taskContext = context;
			outputBuffer = new ByteArrayOutputStream();
			decodedNames = new HashMap<String, String>();
			// More than 50 MB reported free gives 63535-byte copy and decrypt buffers; otherwise
			// 4096-byte ones are used.
			int free = DeviceUtil.getAvailableMemoryMb(context);
			if (free > 50) {
				copyBufferSize = 63535;
				decryptBufferSize = 63535;
			} else {
				copyBufferSize = 1024 * 4;
				decryptBufferSize = 1024 * 4;
			}
		}
		
		public void cancelExtraction() {
			// The cancelled flag makes repeat calls no-ops. Only the native task for the current
			// archiveType is stopped here, while the Java readers stop when the caller clears
			// extracting.
			if (cancelled) {
				return;
			}
			cancelled = true;
			cancel(false);
			// These types run through the shared Un7Zip task. Type 82 also cancels UnRar once
			// rarFallback has moved extraction there.
			if (archiveType == 87 || archiveType == 82 || archiveType == 92 || archiveType == 86) {
				try {
					Un7Zip.cancelTask();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
				if (archiveType == 82) {
					try {
						if (rarFallback) {
							UnRar.cancelTask();
						}
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			} else if (archiveType == 85) {
				try {
					// The Alz/Egg listener is removed before cancelling, so no callback arrives
					// after the cancel.
					UnEgg.clearListener();
					UnEgg.cancelTask();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			titleView.setVisibility(View.VISIBLE);
			// the native Alz/Egg and zip extractors use their own buffers
			if (archiveType != 85 && archiveType != 87) {
				if (copyBuffer == null) {
					copyBuffer = new byte[copyBufferSize];
				}
				if (decryptBuffer == null) {
					decryptBuffer = new byte[decryptBufferSize];
				}
			}
		}

		protected Long runExtraction(File... params) {
			// A task cancelled before it started does nothing and returns the usual 0L.
			if (isCancelled()) {
				return 0L;
			}
			
			if (TextUtils.isEmpty(encoding)) {
				encoding = "UTF-8";
			}
			
			try {
				// Raised priority for the worker thread only; it does not affect the UI thread.
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
				extracting = true;
				// Types 80 and 93 pick between split-zip handling, the native extractor and the
				// Java readers, depending on the password, the split flag and native availability.
				if (archiveType == 80 || archiveType == 93) {
					// True only on reruns whose first run found a split archive; those go to the
					// zip4j branch further down.
					if (!isSplitArchive) {
						if (TextUtils.isEmpty(password)) {
							// a sibling .z01 file marks a split zip archive
							String filename = archiveFile.getAbsolutePath();
							// For example "/sd/a.zip" becomes "/sd/a.z01". The check only runs
							// when there is no password yet.
							int lastDot = filename.lastIndexOf(".");
							if (lastDot!=-1 && filename.length()>lastDot) {
								filename = filename.substring(0, lastDot) + ".z01";
								File file = new File(filename);
								if (file.exists()) {
									if (zipArchive == null) {
										zipArchive = new net.lingala.zip4j.core.ZipFile(archiveFile);
									}
									zipArchive.setFileNameCharset(encoding);
									isSplitArchive = zipArchive.isSplitArchive();
									if (isSplitArchive) {
										// An encrypted split archive stops here with needsPassword
										// set. The prompt's rerun then takes the isSplitArchive
										// branch, which applies the password.
										needsPassword = zipArchive.isEncrypted();
										if (needsPassword) {
											return 0L;
										}
										if (!extractZipArchive(zipArchive, false)) {
											throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
										}
									}
								}
							}
						}
						
						if (!isSplitArchive) {
							boolean nativeLibAvailable = isNativeLibAvailable();
							boolean isX86Art = FileIntentHelper.isX86Device();
							if (nativeLibAvailable && !isX86Art) {
								long start = System.currentTimeMillis();
								// The type is switched before the native call. From here on,
								// cancelExtraction and finishExtraction treat the run as type 87,
								// and the "offset" error check still matches.
								archiveType = 87;
								if (!extractZipWithPassword(encoding, password)) {
									// A native failure that took 2 seconds or more is reported as
									// an error. A quicker failure falls back to the Java readers:
									// extractRar with a password, scanZipEntries without one.
									if (System.currentTimeMillis() - start >= 2000L) {
										throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
									}
									if (!TextUtils.isEmpty(password)) {
										extractRar();
									} else {
										try {
											// Output flag from scanZipEntries. True means an
											// encrypted entry was found and the run should end so
											// that finishExtraction prompts for a password.
											boolean[] isFileListEnc = new boolean[] {false};
											if (!scanZipEntries(isFileListEnc)) {
												throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
											}
											if (isFileListEnc[0]) {
												return 0L;
											}
										} catch (Exception e) {
											ErrorLogger.log(e);
											throw e;
										}
									}
								}
							} else if (!TextUtils.isEmpty(password)) {
								// Without the native library, or on an x86 device, a password goes
								// straight to extractRar.
								extractRar();
							} else {
								try {
									boolean[] isFileListEnc = new boolean[] {false};
									if (!scanZipEntries(isFileListEnc)) {
										throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
									}
									if (isFileListEnc[0]) {
										return 0L;
									}
								} catch (Exception e) {
									ErrorLogger.log(e);
									// Only an IllegalArgumentException from the Java zip reader
									// leads to a native retry under type 87; any other failure is
									// rethrown to the error handlers below.
									if (!(e instanceof IllegalArgumentException)) {
										throw e;
									}
									archiveType = 87;
									if (!extractZipWithPassword(encoding, password)) {
										throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
									}
								}
							}
						}
					} else {
						if (zipArchive == null) {
							zipArchive = new net.lingala.zip4j.core.ZipFile(archiveFile);
						}
						zipArchive.setFileNameCharset(encoding);
						// Encryption is read from the archive itself. With no password yet, the
						// run returns and finishExtraction prompts.
						needsPassword = zipArchive.isEncrypted();
						if (needsPassword) {
							if (TextUtils.isEmpty(password)) {
								return 0L;
							}
							zipArchive.setPassword(password);
						}
						if (!extractZipArchive(zipArchive, needsPassword)) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					}
				} else if (archiveType == 82 || archiveType == 92 || archiveType == 128) {
					// Without a known need for a password, 7-Zip runs with an empty one and may
					// itself set needsPassword. With a password, the reader is UnRar if the
					// earlier run fell back to it and 7-Zip otherwise.
					if (!needsPassword) {
						if (!extractRarWith7Zip("")) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					} else if (rarFallback) {
						if (!extractRarWithUnrar(password, rarStatus)) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					} else if (!extractRarWith7Zip(password)) {
						throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
					}
				} else if (archiveType == 81) {
					extractZipWithJar();
				} else if (archiveType == 83) {
					// Type 83 reads a tar stream straight from the file, and type 84 reads one
					// wrapped in gzip.
					extractStreamArchive(false);
				} else if (archiveType == 84) {
					extractStreamArchive(true);
				} else if (archiveType == 85) {
					int[] error = new int[1];
					// A password skips the encryption probe. Error code 18 adds the
					// error_extract_splitfile_for_lack_files text to the generic message.
					if (!TextUtils.isEmpty(password)) {
						if (!extractAlzEgg(password, error)) {
							String err = UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file);
							if (error[0] == 18) {
								err = err + "( " + UnZipProgressDialogEx.this.context.getString(R.string.error_extract_splitfile_for_lack_files) + " )";
							}
							throw new Exception(err);
						}
					} else {
						// Without a password the archive is probed first; if it is encrypted,
						// needsPassword is already set and the run ends so the prompt can appear.
						if (isPasswordProtected()) {
							return 0L;
						}
						if (!extractAlzEgg(password, error)) {
							String err = UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file);
							if (error[0] == 18) {
								err = err + "( " + UnZipProgressDialogEx.this.context.getString(R.string.error_extract_splitfile_for_lack_files) + " )";
							}
							throw new Exception(err);
						}
					}
				} else if (archiveType == 88) {
					boolean nativeLibAvailable = isNativeLibAvailable();
					boolean isX86Art = FileIntentHelper.isX86Device();
					// With the native library this type is handed to the native zip extractor as
					// type 87; otherwise the Lha reader in extractTarArchive handles it.
					if (nativeLibAvailable && !isX86Art) {
						retryZipExtraction();
					} else {
						if (!extractTarArchive()) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					}
				} else if (archiveType == 89) {
					extractGzipFile();
				} else if (archiveType == 90) {
					boolean nativeLibAvailable = isNativeLibAvailable();
					boolean isX86Art = FileIntentHelper.isX86Device();
					if (nativeLibAvailable && !isX86Art) {
						// The native path unpacks an outer layer to the temp folder and then the
						// inner archive; the Java path expects a bzip2-wrapped tar.
						if (!extractNestedArchive()) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					} else {
						extractBz2Archive();
					}
				} else if (archiveType == 91) {
					boolean nativeLibAvailable = isNativeLibAvailable();
					boolean isX86Art = FileIntentHelper.isX86Device();
					if (nativeLibAvailable && !isX86Art) {
						// The native path uses extractZipSimple; the Java path decompresses a
						// single bzip2 file.
						if (!extractZipSimple()) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					} else {
						extractBz2File();
					}
				} else if (archiveType == 86) {
					if (!extract7zArchive(password)) {
						throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
					}
				} else if (archiveType == 87) {
					if (!extractZipWithPassword(encoding, password)) {
						throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
					}
				} else if (archiveType == 35) {
					// This type always decodes names as UTF-8, whatever encoding the caller
					// passed.
					encoding = "UTF-8";
					if (!extractZipEntries()) {
						throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
					}
				} else if (archiveType == 94) {
					if (zipArchive == null) {
						zipArchive = new net.lingala.zip4j.core.ZipFile(archiveFile);
					}
					zipArchive.setFileNameCharset(encoding);
					needsPassword = zipArchive.isEncrypted();
					if (needsPassword) {
						if (TextUtils.isEmpty(password)) {
							return 0L;
						}
						zipArchive.setPassword(password);
					}
					int[] error = new int[1];
					// The error slot receives the compression method of the last file entry
					// attempted, which is what the check below looks at.
					if (!extractZipArchive(zipArchive, false, error)) {
						// entries with method 14 are retried with the native extractor
						if (error[0] != 14) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
						archiveType = 87;
						if (!extractZipWithPassword(encoding, password)) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					}
				} else if (archiveType == 94 || archiveType == 95 || archiveType == 0) {
					// Types 95 and 0 arrive here: a password goes to extractRar, and without one
					// the zip scanner runs and may stop to ask for a password.
					if (!TextUtils.isEmpty(password)) {
						extractRar();
					} else {
						boolean[] isFileListEnc = new boolean[] {false};
						if (!scanZipEntries(isFileListEnc)) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
						if (isFileListEnc[0]) {
							return 0L;
						}
					}
				}
				extractionFinishedHook();
				hasError = false;
			} catch (PasswordException e) {
				hasError = true;
				errorMessage = UnZipProgressDialogEx.this.context.getString(R.string.password_miss);
				ErrorLogger.log(e);
			} catch (Exception e) {
				hasError = true;
				errorMessage = e.getMessage();
				// For types 80 and 87, a message mentioning "offset" is shown as a
				// corrupted-archive message instead of the raw exception text.
				if ((archiveType == 80 || archiveType == 87) && 
						StringUtils.isNotEmpty(errorMessage) && errorMessage.toLowerCase().contains("offset")) {
					errorMessage = UnZipProgressDialogEx.this.context.getString(R.string.msg_archive_file_is_corrupted);
				}
				ErrorLogger.log(e);
			} catch (OutOfMemoryError e) {
				// Running out of memory is reported like any other error, and a garbage collection
				// is requested.
				hasError = true;
				errorMessage = ImageViewerApp.getInstance().getString(R.string.mgif_gif_complete_err);
				ErrorLogger.log(e);
				DeviceUtil.requestGc();
			} finally {
				// Runs on every exit, including the early returns inside the try, so decoded names
				// never leak into the next task.
				decodedNames.clear();
				try {
					outputBuffer.close();
				} catch (IOException e) {
					ErrorLogger.log(e);
				}
			}
			
			return 0L;
		}
		
		private void extractionFinishedHook() {
		}
		
		private File checkDestination(File file) throws IOException {
			// Both paths are canonicalised, so ".." segments and links are resolved before the
			// comparison. With destDir "/sd/out", the entry "../x" resolves to "/sd/x" and is
			// rejected. The appended separator also keeps "/sd/outside" from matching. Every
			// failure surfaces as the generic extract error.
			String base = destDir.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (!target.equals(base) && !target.startsWith(prefix)) {
				throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
			}
			return file;
		}
		
		private boolean extractZipEntries() throws IOException {
			// Reads every entry with the Ant-style zip reader, decodes the names when the archive
			// does not mark them as UTF-8, extracts the entries in order, and finally checks that
			// each one exists on disk. Returns false when decoding fails or the archive has no
			// entries; I/O and runtime errors are rethrown.
			if (!extracting) return true;
			List<ZipEntry> entries = new ArrayList<ZipEntry>();
			archiveName = archiveFile.getName();
			ZipFile archive = new ZipFile(archiveFile);
			Enumeration entryEnum = archive.getEntries();
			// Ends up holding the flag of the last entry read. Names are therefore decoded only
			// when that last entry lacks the UTF-8 flag.
			boolean isDirAttrVerifiedFieldExist = false;
			while (entryEnum.hasMoreElements() && extracting) {
				ZipEntry entry = (ZipEntry)entryEnum.nextElement();
				entries.add(entry);
				ErrorLogger.debug("Zipper", entry.getName());
				isDirAttrVerifiedFieldExist = entry.getGeneralPurposeBit().usesUTF8ForNames();
			}
			
			if (!isDirAttrVerifiedFieldExist && extracting) {
				if (TextUtils.isEmpty(encoding)) {
					encoding = "UTF-8";
				}
				
				//name encoding
				nameEncoding = encoding;
				ErrorLogger.debug("Zipper", "encoding-->" + nameEncoding);
				// With UTF-8 a decode error aborts the whole scan. With any other charset, a name
				// that fails falls back to a UTF-8 reading of its raw bytes.
				boolean handleUtf8 = "UTF-8".equalsIgnoreCase(nameEncoding);
				try {
					ZipEncoding decoder = ZipEncodingHelper.getZipEncoding(nameEncoding);
					if (handleUtf8) {
						for (int i = 0; i < entries.size() && extracting; i++) {
							ZipEntry entry = entries.get(i);
							decodedNames.put(entry.getName(), decoder.decode(entry.getRawName()));
						}
					} else {
						for (int i = 0; i < entries.size() && extracting; i++) {
							ZipEntry entry = entries.get(i);
							try {
								decodedNames.put(entry.getName(), decoder.decode(entry.getRawName()));
							} catch (Exception e) {
								ErrorLogger.log(e);
								decodedNames.put(entry.getName(), new String(entry.getRawName(), "UTF-8"));
							}
						}
					}
					// An empty entry list lands in the catch below and returns false, which
					// runExtraction turns into the generic error.
					if (entries.size() <= 0 && extracting) {
						throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.msg_get_damaged_archive_header));
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
					ZipFile.closeQuietly(archive);
					entries.clear();
					return false;
				}
			}
			
			totalFiles = (long) entries.size();
			filesDone = 0L;
			try {
				for (int i = 0; i < entries.size() && extracting; i++) {
					// filesDone counts the entry about to be written, so with 10 entries the bar
					// reads 1/10 while the first one is copied.
					filesDone++;
					currentFileBytes = 0L;
					currentFileSize = 0L;
					extractZipEntry(archive, entries.get(i));
				}
			} catch (IOException | RuntimeException e) {
				// The archive is closed before the error travels on to runExtraction's handlers.
				ZipFile.closeQuietly(archive);
				throw e;
			}
			
			if (entries!=null && extracting) {
				// Runs only if the loop was not cancelled; a mismatch only raises the notice, it
				// does not fail the run.
				if (verifyZipEntries(entries)) {
					hasUnextractedFiles = false;
				} else {
					hasUnextractedFiles = true;
				}
			}
			
			ZipFile.closeQuietly(archive);
			entries.clear();
			
			return true;
		}
		
		private boolean verifyZipEntries(List<ZipEntry> entries) {
			// Counts the entries whose decoded path exists under destDir. With 10 entries and 9
			// present, the result is false and the user sees the some-files-not-extracted notice.
			// A cancelled run returns true so that no notice appears.
			int total = entries.size();
			int done = 0;
			try {
				for (int i = 0; i < entries.size() && extracting; i++) {
					ZipEntry zipEntry = entries.get(i);
					if (zipEntry != null) {
						String name = zipEntry.getName();
						if (decodedNames.containsKey(name)) {
							name = decodedNames.get(name);
						}
						File fileNow = new File(destDir + "/" + name);
						if (fileNow.exists()) {
							done++;
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return !extracting || total == done;
		}

		private boolean scanZipEntries(boolean[] isFileListEnc) throws IOException {
			// Same flow as extractZipEntries, except that it stops at the first entry with the
			// encryption bit. It then sets needsPassword, clears the password and returns true
			// with the output flag set. Callers use that flag to end the run and let
			// finishExtraction prompt.
			if (!extracting) return true;
			List<ZipEntry> entries = new ArrayList<ZipEntry>();
			archiveName = archiveFile.getName();
			ZipFile archive = new ZipFile(archiveFile);
			Enumeration entryEnum = archive.getEntries();
			boolean isDirAttrVerifiedFieldExist = false;
			while (entryEnum.hasMoreElements() && extracting) {
				ZipEntry entry = (ZipEntry)entryEnum.nextElement();
				entries.add(entry);
				ErrorLogger.debug("Zipper", entry.getName());
				isDirAttrVerifiedFieldExist = entry.getGeneralPurposeBit().usesUTF8ForNames();
				if (entry.getGeneralPurposeBit().usesEncryption()) {
					// encrypted entry: ask for a password first
					isFileListEnc[0] = true;
					ZipFile.closeQuietly(archive);
					entries.clear();
					needsPassword = true;
					password = "";
					return true;
				}
			}
			
			if (!isDirAttrVerifiedFieldExist && extracting) {
				//name encoding
				nameEncoding = encoding;
				ErrorLogger.debug("Zipper", "encoding-->" + nameEncoding);
				boolean handleUtf8 = "UTF-8".equalsIgnoreCase(nameEncoding);
				try {
					ZipEncoding decoder = ZipEncodingHelper.getZipEncoding(nameEncoding);
					if (handleUtf8) {
						for (int i = 0; i < entries.size() && extracting; i++) {
							ZipEntry entry = entries.get(i);
							decodedNames.put(entry.getName(), decoder.decode(entry.getRawName()));
						}
					} else {
						for (int i = 0; i < entries.size() && extracting; i++) {
							ZipEntry entry = entries.get(i);
							try {
								decodedNames.put(entry.getName(), decoder.decode(entry.getRawName()));
							} catch (Exception e) {
								ErrorLogger.log(e);
								decodedNames.put(entry.getName(), new String(entry.getRawName(), "UTF-8"));
							}
						}
					}
					if (entries.size() <= 0 && extracting) {
						throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.msg_get_damaged_archive_header));
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
					ZipFile.closeQuietly(archive);
					entries.clear();
					return false;
				}
			}
			
			totalFiles = (long) entries.size();
			filesDone = 0L;
			try {
				for (int i = 0; i < entries.size() && extracting; i++) {
					filesDone++;
					currentFileBytes = 0L;
					currentFileSize = 0L;
					extractZipEntry(archive, entries.get(i));
				}
			} catch (IOException | RuntimeException e) {
				ZipFile.closeQuietly(archive);
				throw e;
			}
			
			if (entries!=null && extracting) {
				if (verifyZipEntries(entries)) {
					hasUnextractedFiles = false;
				} else {
					hasUnextractedFiles = true;
				}
			}
			
			ZipFile.closeQuietly(archive);
			entries.clear();
			
			return true;
		}

		private void extractRar() throws IOException {
			// Reads the archive with RarReader using the user's password. An archive that has no
			// encrypted entries is closed and handed to extractZipEntries instead. Entry names are
			// not checked against decodedNames here.
			if (!extracting) return;
			archiveName = archiveFile.getName();
			RarReader archive = new RarReader(archiveFile);
			Enumeration<RarEntry> headEnum = archive.getEntries();
			int entryCount = 0;
			boolean isEncHead = false;
			boolean isEncData = false;
			// The first pass only counts entries and notes whether any has the 0x800 flag or any
			// is encrypted; a second enumeration does the extraction.
			while (headEnum.hasMoreElements() && extracting) {
				RarEntry entry = headEnum.nextElement();
				if (!isEncHead) {
					// 0x800: entry name is stored as UTF-8
					isEncHead = ((entry.getGeneralPurposeFlag() & 0x800) != 0);
				}
				if (!isEncData && entry.isEncrypted()) isEncData = true;
				entryCount++;
			}
			if (isEncData && extracting) {
				// Without the UTF-8 flag, the archive is reopened with the chosen charset so that
				// names decode the same way the password is encoded.
				if (!isEncHead) {
					archive.close();
					nameEncoding = encoding;
					archive = new RarReader(archiveFile, nameEncoding);
				}
				archive.setPassword(password, nameEncoding);
				totalFiles = entryCount;
				filesDone = 0L;
				Enumeration<RarEntry> rarHeaders = archive.getEntries();
				// filesDone is incremented before each entry is written, so the bar shows the
				// entry in progress.
				while(rarHeaders.hasMoreElements() && extracting) {
					filesDone++;
					currentFileBytes = 0L;
					currentFileSize = 0L;
					extractRarEntry(archive, rarHeaders.nextElement());
				}
				if (extracting) {
					if (verifyRarEntries((int) totalFiles, archive.getEntries())) {
						hasUnextractedFiles = false;
					} else {
						hasUnextractedFiles = true;
					}
				}
				archive.close();
			} else {
				archive.close();
				extractZipEntries();
			}
		}

		private boolean verifyRarEntries(int total, Enumeration<RarEntry> headerEnum1) {
			// Walks a fresh enumeration and counts the entries whose stored name exists under
			// destDir. A cancelled run counts as complete.
			int done = 0;
			try {
				while(headerEnum1.hasMoreElements() && extracting) {
					RarEntry rarEntry = headerEnum1.nextElement();
					File fileNow = new File(destDir + "/" + rarEntry.getName());
					if (fileNow.exists()) {
						done++;
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return !extracting || total == done;
		}
		
		private boolean extractZipArchive(net.lingala.zip4j.core.ZipFile archive, boolean needsPassword) throws net.lingala.zip4j.exception.ZipException {
			// Without an error slot the compression method is not reported back.
			return extractZipArchive(archive, needsPassword, null);
		}
		
		private boolean extractZipArchive(net.lingala.zip4j.core.ZipFile archive, boolean needsPassword, int[] error) throws net.lingala.zip4j.exception.ZipException {
			// Copies each zip4j file header to destDir with progress and applies the stored file
			// attributes. Any exception is logged and returns false, so a wrong password or a
			// damaged entry becomes the caller's generic error. When error is given, it ends up
			// holding the compression method of the last file entry attempted.
			if (!extracting) return true;
			archiveName = archiveFile.getName();
			OutputStream out = null;
			
			//name encoding
			nameEncoding = encoding;
			ErrorLogger.debug("Zipper", "encoding-->" + nameEncoding);
			archive.setFileNameCharset(nameEncoding);
			if (needsPassword) {
				archive.setPassword(password);
			}
			
			List headerList = archive.getFileHeaders();
			totalFiles = (long) headerList.size();
			filesDone = 0L;
			try {
				for (int i = 0; i < headerList.size() && extracting; i++) {
					net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader)headerList.get(i);
					if (fileHeader == null) throw new Exception("fileheader is null. Shouldn't be here");
					filesDone++;
					currentFileBytes = 0L;
					currentFileSize = 0L;
					// A name that resolves outside destDir throws here; the outer catch turns that
					// into a false return.
					File unCompressFile = checkDestination(new File(destDir + "/" + fileHeader.getFileName()));
					currentFileName = unCompressFile.getName();
					publishProgressThrottled(ProgressStep.FILE_START, currentFileSize, currentFileBytes, totalFiles, filesDone);
					if (!fileHeader.isDirectory()) {
						File parentFile = unCompressFile.getParentFile();
						// Missing parent folders are created through FileUtils. A failure stops
						// the whole extraction instead of skipping the entry.
						if (!parentFile.exists() && !FileUtils.createDirectory(UnZipProgressDialogEx.this.context, parentFile.getParentFile(), parentFile.getName())) {
							throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
						
						if (error != null) {
							error[0] = fileHeader.getCompressionMethod();
						}
						
						net.lingala.zip4j.io.ZipInputStream in = archive.getInputStream(fileHeader);
						out = null;
						// Output falls back in steps: a plain file stream, then an SD-card stream
						// when the parent is covered by a granted permission, then an alternative
						// path from getSafeFile. If all three fail, out stays null and the write
						// below throws into the catch.
						try {
							out = new FileOutputStream(unCompressFile);
						} catch (FileNotFoundException e) {
							ErrorLogger.log(e);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile().getAbsolutePath())) {
								try {
									out = SdCardPermissionHelper.openOutputStream(taskContext, unCompressFile.getParentFile(), unCompressFile.getName());
								} catch (Exception e2) {
									ErrorLogger.log(e2);
									out = null;
								}
							}
							if (out == null) {
								try {
									unCompressFile = FileUtils2.getSafeFile(fileHeader.getFileName(), destDir, true);
									out = new FileOutputStream(unCompressFile);
								} catch (Exception e2) {
									ErrorLogger.log(e2);
								}
							}
						}
						
						// The per-file bar uses the uncompressed size as its denominator, so with
						// 4 MB of 16 MB copied it shows 25%.
						currentFileSize = getEntrySize(fileHeader);
						try {
							int count;
							int interval = INTERVAL;
							while ((count = in.read(copyBuffer)) != -1 && extracting) {
								out.write(copyBuffer, 0, count);
								currentFileBytes += count;
								if (interval >= INTERVAL) {
									publishProgressThrottled(ProgressStep.FILE_UPDATE, currentFileSize, currentFileBytes, totalFiles, filesDone);
									interval = 0;
								} else {
									interval++;
								}
							}
						} catch (Exception e) {
							// Both streams are closed before rethrowing; the outer catch then
							// returns false.
							try {
								closeStreams(in, out);
							} catch (IOException e2) {
								ErrorLogger.log(e2);
							}
							throw e;
						}
						
						// Forces a full per-file bar for the finished entry, whatever the byte
						// count was.
						currentFileSize = 100;
						currentFileBytes = 100;
						publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
						closeStreams(in, out);
						try {
							// A failure to set timestamps or attributes is only logged, and the
							// file is kept.
							net.lingala.zip4j.unzip.UnzipUtil.applyFileAttributes(fileHeader, unCompressFile);
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					} else {
						// Directory entries are created directly and count toward filesDone like
						// files.
						if (!FileUtils.createDirectory(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile(), unCompressFile.getName())) {
							throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
						
						currentFileSize = 100;
						currentFileBytes = 100;
						publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
					}
				}
				
				if (headerList != null && extracting) {
					// Entries whose path is missing after a complete run raise the notice but
					// still count as success.
					if (verifyZipFileEntries(headerList)) {
						hasUnextractedFiles = false;
					} else {
						hasUnextractedFiles = true;
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
				return false;
			} finally {
				if (headerList != null) {
					headerList.clear();
				}
			}
			return true;
		}
		
		private boolean verifyZipFileEntries(List headerList) {
			int total = headerList.size();
			int done = 0;
			try {
				for (int i = 0; i < headerList.size() && extracting; i++) {
					net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader) headerList.get(i);
					if (fileHeader == null) {
						continue;
					}
					File fileNow = new File(destDir + "/" + fileHeader.getFileName());
					if (fileNow.exists()) {
						done++;
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return !extracting || total == done;
		}
		
		private long getEntrySize(net.lingala.zip4j.model.FileHeader fileHeader) {
			// Used as the per-file denominator in extractZipArchive.
			return fileHeader.getUncompressedSize();
		}
		
		private void closeStreams(net.lingala.zip4j.io.ZipInputStream in, OutputStream out) throws IOException {
			// The output is closed before the input.
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
		}
		
		private boolean extractRarWith7Zip(String password) {
			// Extracts with the native 7-Zip wrapper. Result 20 with an empty password marks the
			// archive as needing one and returns true. Any other failure within 2 seconds switches
			// to extractRarWithUnrar with an empty password and sets rarFallback. A slower
			// failure, or any exception, returns false.
			if (!extracting) return true;
			archiveName = archiveFile.getName();
			try {
				// for "name.partN.rar" with N > 1 start from "name.part1.rar"
				String _fpath = archiveFile.getAbsolutePath();
				// Example: "/sd/a.part3.rar" gives the base "/sd/a.part3" and the item "part3",
				// and since 3 > 1 the search starts from "/sd/a.part1.rar" when that file exists.
				// A bare "part" has no number, so parseInt throws; that is logged and the original
				// file is kept.
				int idx = _fpath.lastIndexOf('.');
				if (idx > 0) {
					String _name = _fpath.substring(0, idx);
					if (_name.length() > 0) {
						int subIdx = _name.lastIndexOf('.');
						if (subIdx > 0 && (idx-subIdx)>=5) {
							String checkItem = _fpath.substring(subIdx+1, idx);
							if (checkItem.startsWith("part") && Integer.parseInt(checkItem.substring("part".length())) > 1) {
								String firstName = _fpath.substring(0, subIdx) + ".part1.rar";
								File firstFile = new File(firstName);
								if (firstFile.exists() && firstFile.isFile()) {
									// Replaces the dialog's archiveFile, so later steps and any
									// rerun also use the first part.
									archiveFile = firstFile;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			
			publishProgressThrottled(ProgressStep.FILE_START, currentFileSize, currentFileBytes, totalFiles, filesDone);
			final SevenZipExtractor extractor = new SevenZipExtractor();
			extractor.outputDir = destDir.getAbsolutePath();
			try {
				if (!extractor.openArchive(archiveFile.getAbsolutePath())) {
					ErrorLogger.debug("Zipper", "Rar \ud30c\uc77c \uc555\ucd95\ud574\uc81c \uc2e4\ud328");
					return false;
				}
				extractor.password = password;
				// Both counters start at zero, and totalFiles stays zero until the listener's
				// onError reports a count, so the whole-archive line is blank until then.
				filesDone = 0L;
				totalFiles = 0L;
				//set listener
				Un7Zip.clearListener();
				Un7Zip.addListener(new ArchiveCallback() {
					
					@Override
					public void onFile(String filename) {
						if (filename == null || filename.length() == 0) return;
						filesDone++;
						//reset stat
						currentFileBytes = 0;
						currentFileSize = 100;
						currentFileName = filename;
						publishProgressThrottled(ProgressStep.FILE_START, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onMessage(String filename) {
						currentFileBytes = currentFileSize;
						publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onProgress(int percentage) {
						// Only a changed percentage is published, so repeated reports do not reach
						// the throttle at all.
						if (currentFileBytes != percentage) {
							currentFileBytes = percentage;
							publishProgressThrottled(ProgressStep.FILE_UPDATE, currentFileSize, currentFileBytes, totalFiles, filesDone);
						}
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onError(int fileCount) {
						// The count delivered through onError becomes the total number of files.
						extractor.option = fileCount;
						totalFiles = extractor.option;
					}
					
					@Override
					public void onFiles(String[] files) {
					}
				});
				long start = System.currentTimeMillis();
				int result = extractor.extract();
				// 20: wrong or missing password
				if (20 == result) {
					if (TextUtils.isEmpty(extractor.password)) {
						needsPassword = true;
						return true;
					}
					ErrorLogger.debug("Zipper", "Failed to Extract (rar)");
					return false;
				}
				if (result != 0) {
					ErrorLogger.debug("Zipper", "Failed to Extract (rar)");
					if (System.currentTimeMillis() - start < 2000L) {
						// quick failure: retry with the unrar library
						rarFallback = true;
						UnZipProgressDialogEx.this.password = "";
						return extractRarWithUnrar("", 0);
					}
					return false;
				}
				currentFileSize = 100;
				currentFileBytes = 100;
				filesDone = totalFiles;
				publishProgressThrottled(ProgressStep.COMPLETE, currentFileSize, currentFileBytes, totalFiles, filesDone);
			} catch (Exception e) {
				ErrorLogger.log(e);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					// The native task is cancelled after every exit, successful or not, so nothing
					// keeps running once this method returns.
					Un7Zip.cancelTask();
				} catch (Exception ex) {
				}
			}
			
			return true;
		}
		
		private boolean extractRarWithUnrar(String password, int option) {
			// Same flow as extractRarWith7Zip, but through the UnRar wrapper and with no further
			// fallback. option is 0 on the first attempt and the stored rarStatus on a password
			// rerun. Exceptions are logged only when AppSettings.animate is set.
			if (!extracting) return true;
			archiveName = archiveFile.getName();
			publishProgressThrottled(ProgressStep.START, currentFileSize, currentFileBytes, totalFiles, filesDone);
			final RarExtractor extractor = new RarExtractor();
			extractor.outputDir = destDir.getAbsolutePath();
			try {
				if (!extractor.openArchive(archiveFile.getAbsolutePath())) {
					ErrorLogger.debug("Zipper", "Rar \ud30c\uc77c \uc555\ucd95\ud574\uc81c \uc2e4\ud328");
					return false;
				}
				extractor.password = password;
				extractor.option = option;
				filesDone = 0L;
				totalFiles = 0L;
				//set listener
				UnRar.clearListener();
				UnRar.addListener(new ArchiveCallback() {
					long lastAt = 0L;
					final int interval = 300;
					
					@Override
					public void onFile(String filename) {
						if (filename == null || filename.length() == 0) return;
						filesDone++;
						//reset stat
						currentFileBytes = 0;
						currentFileSize = 100;
						currentFileName = filename;
						publishProgressThrottled(ProgressStep.FILE_START, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							UnRar.cancelTask();
						}
					}
					
					@Override
					public void onMessage(String filename) {
						currentFileBytes = currentFileSize;
						publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							UnRar.cancelTask();
						}
					}
					
					@Override
					public void onProgress(int percentage) {
						if (currentFileBytes != percentage) {
							currentFileBytes = percentage;
							publishProgressThrottled(ProgressStep.FILE_UPDATE, currentFileSize, currentFileBytes, totalFiles, filesDone);
						}
						if (!extracting) {
							UnRar.cancelTask();
						}
					}

					@Override
					public void onError(int fileCount) {
						extractor.option = fileCount;
						totalFiles = extractor.option;
						// The same count is kept in rarStatus so that a rerun can pass it back as
						// the option.
						rarStatus = fileCount;
					}
					
					@Override
					public void onFiles(String[] files) {
					}
				});
				int result = extractor.extract();
				// 20: wrong or missing password
				if (20 == result) {
					if (TextUtils.isEmpty(extractor.password)) {
						needsPassword = true;
						// Clearing the dialog's password makes finishExtraction show the prompt.
						UnZipProgressDialogEx.this.password = "";
						return true;
					}
					ErrorLogger.debug("Zipper", "Failed to Extract (rar)");
					return false;
				}
				if (result != 0) {
					ErrorLogger.debug("Zipper", "Failed to Extract (rar)");
					return false;
				}
				currentFileSize = 100;
				currentFileBytes = 100;
				filesDone = totalFiles;
				publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
			} catch (Exception e) {
				try {
					if (AppSettings.getInstance().animate) {
						ErrorLogger.log(e);
					}
				} catch (Exception | Error ex) {
				}
				return false;
			} finally {
				try {
					UnRar.clearListener();
					UnRar.cancelTask();
				} catch (Exception ex) {
				}
			}
			
			return true;
		}

		public void extractZipWithJar() throws IOException {
			// Extracts with java.util.jar. Directories are created as they appear, and entry paths
			// go through checkDestination. An I/O failure propagates to runExtraction, and the
			// JarFile is closed on every exit.
			if (!extracting) return;
			archiveName = archiveFile.getName();
			JarFile jarFile = new JarFile(archiveFile);
			try {
				totalFiles = (long) jarFile.size();
				filesDone = 0L;
				Enumeration<JarEntry> entries = jarFile.entries();
				while (entries.hasMoreElements() && extracting) {
					filesDone++;
					currentFileBytes = 0;
					currentFileSize = 100;
					JarEntry entry = entries.nextElement();
					currentFileName = entry.getName();
					if (!entry.isDirectory()) {
						// JarEntry reports -1 for an unknown size. updateProgressView then blanks
						// the per-file line instead of showing a percentage.
						currentFileSize = entry.getSize();
						File unCompressFile = checkDestination(new File(destDir, entry.getName()));
						// The parent folder is requested for every file whether or not it already
						// exists, so createDirectory has to succeed on an existing folder.
						if (!FileUtils.createDirectory(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile().getParentFile(), unCompressFile.getParentFile().getName())) {
							throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
						
						InputStream in = jarFile.getInputStream(entry);
						OutputStream out = null;
						try {
							out = new FileOutputStream(unCompressFile);
						} catch (FileNotFoundException e) {
							ErrorLogger.log(e);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile().getAbsolutePath())) {
								try {
									out = SdCardPermissionHelper.openOutputStream(taskContext, unCompressFile.getParentFile(), unCompressFile.getName());
								} catch (Exception e2) {
									ErrorLogger.log(e2);
									out = null;
								}
							}
						}
						// If no output stream could be opened, out is null and the write throws.
						// The finally block still closes the input and skips the null output.
						try {
							int count;
							int interval = INTERVAL;
							while ((count = in.read(copyBuffer)) != -1 && extracting) {
								out.write(copyBuffer, 0, count);
								currentFileBytes += count;
								if (interval >= INTERVAL) {
									publishProgressThrottled(ProgressStep.FILE_UPDATE, currentFileSize, currentFileBytes, totalFiles, filesDone);
									interval = 0;
								} else {
									interval++;
								}
							}
							out.flush();
						} finally {
							in.close();
							if (out != null) {
								out.close();
							}
						}
					} else {
						File unCompressFile = checkDestination(new File(destDir, entry.getName()));
						if (!FileUtils.createDirectory(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile(), unCompressFile.getName())) {
							throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					}
					
					publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
				}
			} finally {
				jarFile.close();
			}
		}
		
		private void extractStreamArchive(boolean gzip) throws IOException {
			// Only the gzip layer differs; the tar reading is shared with extractBz2Archive
			// through extractTarStream.
			if (!extracting) return;
			
			InputStream archiveInput = new FileInputStream(archiveFile);
			extractTarStream(gzip ? new GZIPInputStream(archiveInput) : archiveInput);
		}
		
		/** Reads a tar from the stream (plain, gzip or bzip2), with UTF-8 names. */
		private void extractTarStream(InputStream tarInput) throws IOException {
			archiveName = archiveFile.getName();
			nameEncoding = "UTF-8";
			TarInputStream inputStreamReader = new TarInputStream(tarInput, nameEncoding);
			try {
				TarEntry entry;
				// totalFiles starts at 1 and grows with filesDone after each entry, so the bar
				// shows n/(n+1) during the run. After three entries it reads 3/4, and the final
				// step sets filesDone to totalFiles, giving 4/4.
				totalFiles = 1;
				filesDone = 0;
				while ((entry = inputStreamReader.getNextEntry()) != null && extracting) {
					// Each entry path is checked before anything is written; a rejected path
					// aborts the whole stream with an IOException.
					File unCompressFile = checkDestination(new File(destDir, entry.getName()));
					File parent = unCompressFile.getParentFile();
					currentFileBytes = 0;
					currentFileSize = entry.getSize();
					currentFileName = unCompressFile.getName();
					publishProgressThrottled(ProgressStep.FILE_START, currentFileSize, currentFileBytes, totalFiles, filesDone);
					
					if (!parent.exists()) {
						if (!FileUtils.createDirectory(UnZipProgressDialogEx.this.context, parent.getParentFile(), parent.getName())) {
							throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					}
					
					if (!entry.isDirectory()) {
						OutputStream out = null;
						try {
							out = new FileOutputStream(unCompressFile);
						} catch (FileNotFoundException e) {
							ErrorLogger.log(e);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile().getAbsolutePath())) {
								try {
									out = SdCardPermissionHelper.openOutputStream(taskContext, unCompressFile.getParentFile(), unCompressFile.getName());
								} catch (Exception e2) {
									ErrorLogger.log(e2);
									out = null;
								}
							}
						}
						InputStream in = null;
						// Each entry is read through a stream limited to the entry's size, on top
						// of the shared tar stream.
						try {
							in = new ArchiveEntryStream(inputStreamReader, entry.getSize());
							int count;
							int interval = INTERVAL;
							while ((count = in.read(copyBuffer)) != -1 && extracting) {
								out.write(copyBuffer, 0, count);
								currentFileBytes += count;
								if (interval >= INTERVAL) {
									publishProgressThrottled(ProgressStep.FILE_UPDATE, currentFileSize, currentFileBytes, totalFiles, filesDone);
									interval = 0;
								} else {
									interval++;
								}
							}
							in.close();
						} finally {
							if (in != null) {
								in.close();
							}
							out.close();
						}
					} else {
						if (!FileUtils.createDirectory(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile(), unCompressFile.getName())) {
							throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					}
					
					filesDone++;
					totalFiles++;
					publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
				}
			} finally {
				inputStreamReader.close();
			}
			
			// The final values are published unthrottled so that the bar ends full.
			filesDone = totalFiles;
			publishProgressThrottled(ProgressStep.COMPLETE, currentFileSize, currentFileBytes, totalFiles, filesDone);
		}
		
		private boolean extractZipWith7Zip(boolean deleteArchive) {
			// Runs the native ZipExtractor on archiveFile. When deleteArchive is true the archive
			// is deleted after a successful extract, which is how extractNestedArchive removes its
			// temporary inner file.
			if (!extracting) return true;
			// The worker may not touch views, so the title change is posted to the UI thread; it
			// is skipped if extraction has stopped by the time it runs.
			ImageViewerApp.instance.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (extracting) {
						titleView.setText(R.string.msg_read_archive_header);
					}
				}
			});
			
			archiveName = archiveFile.getName();
			publishProgressThrottled(ProgressStep.START, currentFileSize, currentFileBytes, totalFiles, filesDone);
			final ZipExtractor extractor = new ZipExtractor();
			extractor.outputDir = destDir.getAbsolutePath();
			try {
				if (!extractor.openArchive(archiveFile.getAbsolutePath())) {
					ErrorLogger.debug("Zipper", "Zip \ud30c\uc77c \uc555\ucd95\ud574\uc81c \uc2e4\ud328");
					return false;
				}
				filesDone = 0L;
				// Replaced by the count that arrives through onError.
				totalFiles = 1L;	//unknown
				//set listener
				Un7Zip.clearListener();
				Un7Zip.addListener(new ArchiveCallback() {
					@Override
					public void onFile(String filename) {
						if (filename == null || filename.length() == 0) return;
						filesDone++;
						//reset stat
						currentFileBytes = 0;
						currentFileSize = 100;
						currentFileName = filename;
						publishProgressThrottled(ProgressStep.FILE_START, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onMessage(String filename) {
						currentFileBytes = currentFileSize;
						publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onProgress(int percentage) {
						currentFileBytes = percentage;
						publishProgressThrottled(ProgressStep.FILE_UPDATE, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onError(int fileCount) {
						extractor.option = fileCount;
						totalFiles = extractor.option;
					}
					
					@Override
					public void onFiles(String[] files) {
					}
				});
				if (extractor.extract() != 0) {
					ErrorLogger.debug("Zipper", "Failed to Extract (7zip)");
					return false;
				}
				
				currentFileSize = 100;
				currentFileBytes = 100;
				filesDone = totalFiles;
				publishProgressThrottled(ProgressStep.COMPLETE, currentFileSize, currentFileBytes, totalFiles, filesDone);
				if (deleteArchive) {
					// Only reached after a zero result; a failed extract keeps the file.
					archiveFile.delete();
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception ex) {
				}
			}
			
			return true;
		}
		
		private boolean extractAlzEgg(String password, int[] result) {
			// Extracts with EggArchive and reports native error codes through result[0]. Code 19
			// marks the archive as needing a password and returns true. A run that reports zero
			// files is treated as a failure.
			if (!extracting) return true;
			archiveName = archiveFile.getName();
			publishProgressThrottled(ProgressStep.START, currentFileSize, currentFileBytes, totalFiles, filesDone);
			EggArchive extractor = new EggArchive();
			extractor.outputDir = destDir.getAbsolutePath();
			try {
				if (!extractor.openArchive(archiveFile.getAbsolutePath())) {
					ErrorLogger.debug("Zipper", "Alz/Egg \ud30c\uc77c \uc555\ucd95\ud574\uc81c \uc2e4\ud328");
					return false;
				}
				extractor.password = password;
				// An encrypted archive with no password ends here as a success with nothing
				// extracted. For the empty-password case, runExtraction runs isPasswordProtected
				// before reaching this method.
				if (extractor.isEncrypted() && TextUtils.isEmpty(extractor.password)) {
					ErrorLogger.debug("Zipper", "Enter Password:");
					return true;
				}
				totalFiles = extractor.fileCount;
				filesDone = 0L;
				//set listener
				UnEgg.clearListener();
				UnEgg.addListener(new EggListener() {
					
					@Override
					public void onProgress(int percentage) {
						currentFileBytes = percentage;
						publishProgressThrottled(ProgressStep.FILE_UPDATE, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							UnEgg.cancelTask();
						}
					}

					@Override
					public void onFileStart(String filename) {
						filesDone++;
						//reset stat
						currentFileBytes = 0;
						currentFileSize = 100;
						currentFileName = filename;
						publishProgressThrottled(ProgressStep.FILE_START, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							UnEgg.cancelTask();
						}
					}
					
					@Override
					public void onFileEnd(String filename) {
						currentFileBytes = currentFileSize;
						publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							UnEgg.cancelTask();
						}
					}
				});
				if (!extractor.extract(result)) {
					// 19: password required
					if (result[0] == 19) {
						needsPassword = true;
						// Clearing the dialog's password makes finishExtraction show the prompt.
						UnZipProgressDialogEx.this.password = "";
						return true;
					}
					ErrorLogger.debug("Zipper", "Failed to Extract (Alz/Egg):");
					return false;
				}
				filesDone = totalFiles;
				// filesDone is set first, but zero files still returns false.
				if (totalFiles == 0L) {
					ErrorLogger.debug("Zipper", "Failed to Extract (Alz/Egg):");
					return false;
				}
				publishProgressThrottled(ProgressStep.COMPLETE, currentFileSize, currentFileBytes, totalFiles, filesDone);
			} catch (Exception e) {
				ErrorLogger.log(e);
				return false;
			} finally {
				try {
					UnEgg.clearListener();
					UnEgg.cancelTask();
				} catch (Exception e) {
				}
			}
			
			return true;
		}
		
		private boolean extractTarArchive() {
			// Reads the archive with the Lha classes: one pass counts the entries, a second
			// streams them to disk. Folders come from each entry's path and both paths go through
			// checkDestination. Any IOException, including a rejected path, is logged and returns
			// false.
			if (!extracting) return true;
			LhaInputStream tarInputStream = null;
			filesDone = 0L;
			totalFiles = 0L;
			currentFileBytes = 0L;
			currentFileSize = 0L;
			archiveName = archiveFile.getName();
			try {
				// LhaHeader.encoding is static, so it is set before both the counting pass and the
				// streaming pass read names.
				LhaHeader.encoding = encoding;
				//count how many files exists in tarball.
				LhaFile counter = new LhaFile(archiveFile);
				totalFiles = counter.size();
				counter.close();
				tarInputStream = new LhaInputStream(new FileInputStream(archiveFile));
				LhaHeader entry;
				while ((entry = tarInputStream.getNextEntry()) != null && extracting) {
					filesDone++;
					currentFileBytes = 0;
					currentFileSize = entry.getSize();
					currentFileName = entry.getName();
					publishProgressThrottled(ProgressStep.FILE_START, currentFileSize, currentFileBytes, totalFiles, filesDone);
					String entryName = entry.getName();
					
					String fpath = entry.getPath();
					String pathNow;
					// An entry without a path goes straight into destDir; otherwise its path is
					// appended to destDir and created when missing.
					if (fpath != null && fpath.length() > 0) {
						pathNow = destDir + File.separator + fpath;
					} else {
						pathNow = destDir.getAbsolutePath();
					}
					File pathFile = checkDestination(new File(pathNow));
					if (!pathFile.exists() || !pathFile.isDirectory()) {
						if (!FileUtils.createDirectory(UnZipProgressDialogEx.this.context, pathFile.getParentFile(), pathFile.getName())) {
							throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					}
					
					File newFile = checkDestination(new File(pathNow, entryName));
					OutputStream out = null;
					try {
						try {
							out = new FileOutputStream(newFile);
						} catch (FileNotFoundException e) {
							ErrorLogger.log(e);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(UnZipProgressDialogEx.this.context, newFile.getParentFile().getAbsolutePath())) {
								try {
									out = SdCardPermissionHelper.openOutputStream(taskContext, newFile.getParentFile(), newFile.getName());
								} catch (Exception e2) {
									ErrorLogger.log(e2);
									out = null;
								}
							}
						}
						int interval = INTERVAL;
						int length;
						while ((length = tarInputStream.read(copyBuffer)) != -1 && extracting) {
							out.write(copyBuffer, 0, length);
							currentFileBytes += length;
							if (interval >= INTERVAL) {
								publishProgressThrottled(ProgressStep.FILE_UPDATE, currentFileSize, currentFileBytes, totalFiles, filesDone);
								interval = 0;
							} else {
								interval++;
							}
						}
						// Setting both values to 1 shows a full per-file bar for the finished
						// entry.
						currentFileSize = 1;
						currentFileBytes = 1;
						publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
					} catch (IOException e) {
						ErrorLogger.log(e);
						throw e;
					} finally {
						if (out != null) {
							out.close();
						}
					}
				}
			} catch (IOException e) {
				ErrorLogger.log(e);
				return false;
			} finally {
				if (tarInputStream != null) {
					try {
						tarInputStream.close();
					} catch (Exception e) {
					}
				}
			}
			return true;
		}
		
		private boolean retryZipExtraction() throws Exception {
			// Switches the run to type 87, so cancellation and cleanup target the native zip task,
			// and turns a native failure into an exception instead of a false return.
			if (!extracting) return true;
			archiveType = 87;
			if (!extractZipWithPassword(encoding, password)) {
				throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
			}
			return true;
		}
		
		private boolean extract7zArchive(String password) {
			// Extracts with SevenZipListingExtractor. With no password, result 20 marks the
			// archive as encrypted and returns true so the prompt can appear. With a password, any
			// non-zero result returns false. Exceptions are logged only when AppSettings.animate
			// is set.
			if (!extracting) return true;
			archiveName = archiveFile.getName();
			publishProgressThrottled(ProgressStep.START, currentFileSize, currentFileBytes, totalFiles, filesDone);
			final SevenZipListingExtractor extractor = new SevenZipListingExtractor();
			extractor.outputDir = destDir.getAbsolutePath();
			try {
				if (!extractor.openArchive(archiveFile.getAbsolutePath())) {
					ErrorLogger.debug("Zipper", "7Zip \ud30c\uc77c \uc555\ucd95\ud574\uc81c \uc2e4\ud328");
					return false;
				}
				extractor.password = password;
				filesDone = 0L;
				totalFiles = 0L;
				//set listener
				Un7Zip.clearListener();
				Un7Zip.addListener(new ArchiveCallback() {
					long lastAt = 0L;
					final int interval = 300;
					
					@Override
					public void onFile(String filename) {
						filesDone++;
						//reset stat
						currentFileBytes = 0;
						currentFileSize = 100;
						currentFileName = filename;
						publishProgressThrottled(ProgressStep.FILE_START, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onMessage(String filename) {
						currentFileBytes = currentFileSize;
						publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onProgress(int percentage) {
						if (currentFileBytes != percentage) {
							currentFileBytes = percentage;
							publishProgressThrottled(ProgressStep.FILE_UPDATE, currentFileSize, currentFileBytes, totalFiles, filesDone);
						}
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onError(int fileCount) {
						extractor.option = fileCount;
						totalFiles = extractor.option;
						// Unlike the other listeners, the count callback also checks for
						// cancellation.
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onFiles(String[] files) {
					}
				});
				if (TextUtils.isEmpty(extractor.password)) {
					int result = extractor.extract();
					// 20: wrong or missing password
					if (20 == result) {
						ErrorLogger.debug("Zipper", "Enter Password:");
						extractor.setEncrypted(true);
						needsPassword = true;
						return true;
					}
					if (result == 0) {
						currentFileSize = 100;
						currentFileBytes = 100;
						filesDone = totalFiles;
						publishProgressThrottled(ProgressStep.COMPLETE, currentFileSize, currentFileBytes, totalFiles, filesDone);
						return true;
					}
					return false;
				}
				if (extractor.extract() != 0) {
					ErrorLogger.debug("Zipper", "Failed to Extract (7zip)");
					return false;
				}
				currentFileSize = 100;
				currentFileBytes = 100;
				filesDone = totalFiles;
				publishProgressThrottled(ProgressStep.COMPLETE, currentFileSize, currentFileBytes, totalFiles, filesDone);
			} catch (Exception e) {
				if (AppSettings.getInstance().animate) {
					ErrorLogger.log(e);
				}
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception ex) {
				}
			}
			
			return true;
		}
		
		private boolean extractZipWithPassword(String encoding, String password) {
			// Runs LegacyZipExtractor with the given charset and password. With no password,
			// result 20 marks the archive as needing one and returns true. With a password, any
			// non-zero result returns false. Exceptions are logged and return false.
			if (!extracting) return true;
			archiveName = archiveFile.getName();
			publishProgressThrottled(ProgressStep.START, currentFileSize, currentFileBytes, totalFiles, filesDone);
			final LegacyZipExtractor extractor = new LegacyZipExtractor();
			extractor.outputDir = destDir.getAbsolutePath();
			try {
				if (!extractor.openArchive(archiveFile.getAbsolutePath())) {
					ErrorLogger.debug("Zipper", "Zip \ud30c\uc77c \uc555\ucd95\ud574\uc81c \uc2e4\ud328");
					return false;
				}
				extractor.password = password;
				extractor.charset = encoding;
				filesDone = 0L;
				totalFiles = 0L;
				//set listener
				Un7Zip.clearListener();
				Un7Zip.addListener(new ArchiveCallback() {
					long lastAt = 0L;
					final int interval = 300;
					
					@Override
					public void onFile(String filename) {
						if (filename == null || filename.length() == 0) return;
						filesDone++;
						//reset stat
						currentFileBytes = 0;
						currentFileSize = 100;
						currentFileName = filename;
						publishProgressThrottled(ProgressStep.FILE_START, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onMessage(String filename) {
						currentFileBytes = currentFileSize;
						publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onProgress(int percentage) {
						if (currentFileBytes != percentage) {
							currentFileBytes = percentage;
							publishProgressThrottled(ProgressStep.FILE_UPDATE, currentFileSize, currentFileBytes, totalFiles, filesDone);
						}
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onError(int fileCount) {
						extractor.option = fileCount;
						totalFiles = extractor.option;
					}
					
					@Override
					public void onFiles(String[] files) {
					}
				});
				if (TextUtils.isEmpty(extractor.password)) {
					int result = extractor.extract();
					// 20: wrong or missing password
					if (20 == result) {
						ErrorLogger.debug("Zipper", "Enter Password:");
						extractor.setEncrypted(true);
						needsPassword = true;
						return true;
					}
					if (result == 0) {
						currentFileSize = 100;
						currentFileBytes = 100;
						filesDone = totalFiles;
						publishProgressThrottled(ProgressStep.COMPLETE, currentFileSize, currentFileBytes, totalFiles, filesDone);
						return true;
					}
					return false;
				}
				if (extractor.extract() != 0) {
					ErrorLogger.debug("Zipper", "Failed to Extract (7zip)");
					return false;
				}
				currentFileSize = 100;
				currentFileBytes = 100;
				filesDone = totalFiles;
				publishProgressThrottled(ProgressStep.COMPLETE, currentFileSize, currentFileBytes, totalFiles, filesDone);
			} catch (Exception e) {
				ErrorLogger.log(e);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception ex) {
				}
			}
			
			return true;
		}

		private void extractGzipFile() throws IOException {
			// Decompresses a single gzip file into destDir. The output name is the archive name
			// without its last extension, made unique in destDir: "log.txt.gz" gives "log.txt",
			// adjusted if that name is taken. A name with no dot, or ending in a dot, is kept
			// whole.
			if (!extracting) return;
			nameEncoding = encoding;
			archiveName = archiveFile.getName();
			String _name = archiveName;
			int idx = archiveName.lastIndexOf('.');
			if (idx>=0 && idx<archiveName.length()-1) {
				_name = archiveName.substring(0, idx);
			}
			_name = FileUtils2.generateUniqueNameWithSuffix(_name, "", destDir);
			File unCompressFile = new File(destDir, _name);
			// If even the generated name exists, nothing is written and no completion is
			// published.
			if (!unCompressFile.exists()) {
				InputStream in = new GZIPInputStream(new FileInputStream(archiveFile));
				// currentFileSize is not set here, so on a fresh task it stays 0 and the per-file
				// line stays blank. The whole-archive counts go 0/1, then 1/2, and end at 2/2.
				totalFiles = 1;
				filesDone = 0;
				if (extracting) {
					OutputStream out = null;
					try {
						out = new FileOutputStream(unCompressFile);
					} catch (FileNotFoundException e) {
						ErrorLogger.log(e);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile().getAbsolutePath())) {
							try {
								out = SdCardPermissionHelper.openOutputStream(taskContext, unCompressFile.getParentFile(), unCompressFile.getName());
							} catch (Exception e2) {
								ErrorLogger.log(e2);
								out = null;
							}
						}
					}
					try {
						int count;
						int interval = INTERVAL;
						while ((count = in.read(copyBuffer)) != -1 && extracting) {
							out.write(copyBuffer, 0, count);
							currentFileBytes += count;
							if (interval >= INTERVAL) {
								publishProgressThrottled(ProgressStep.FILE_UPDATE, currentFileSize, currentFileBytes, totalFiles, filesDone);
								interval = 0;
							} else {
								interval++;
							}
						}
						in.close();
					} finally {
						if (in != null) {
							in.close();
						}
						out.close();
					}
					filesDone++;
					totalFiles++;
					publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
				}
				
				filesDone = totalFiles;
				publishProgressThrottled(ProgressStep.COMPLETE, currentFileSize, currentFileBytes, totalFiles, filesDone);
			}
		}

		private void extractBz2File() throws Exception {
			// Checks the two header bytes and then decompresses the rest into one output file,
			// named the same way as in extractGzipFile.
			if (!extracting) return;
			nameEncoding = encoding;
			archiveName = archiveFile.getName();
			FileInputStream fis = new FileInputStream(archiveFile);
			int b1 = fis.read();
			int b2 = fis.read();
			// bzip2 streams start with "BZ"
			if (b1 != 'B') {
				fis.close();
				throw new Exception("Invalid bz2 file");
			}
			if (b2 != 'Z') {
				fis.close();
				throw new Exception("Invalid bz2 file");
			}
			
			String _name = archiveName;
			int idx = archiveName.lastIndexOf('.');
			if (idx>=0 && idx<archiveName.length()-1) {
				_name = archiveName.substring(0, idx);
			}
			_name = FileUtils2.generateUniqueNameWithSuffix(_name, "", destDir);
			File unCompressFile = new File(destDir, _name);
			if (!unCompressFile.exists()) {
				// The two header bytes are already consumed when the stream is handed to the
				// decompressor.
				org.apache.tools.bzip2.CBZip2InputStream in = new org.apache.tools.bzip2.CBZip2InputStream(fis, true);
				totalFiles = 1;
				filesDone = 0;
				if (extracting) {
					OutputStream out = null;
					try {
						out = new FileOutputStream(unCompressFile);
					} catch (FileNotFoundException e) {
						ErrorLogger.log(e);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile().getAbsolutePath())) {
							try {
								out = SdCardPermissionHelper.openOutputStream(taskContext, unCompressFile.getParentFile(), unCompressFile.getName());
							} catch (Exception e2) {
								ErrorLogger.log(e2);
								out = null;
							}
						}
					}
					try {
						int count;
						int interval = INTERVAL;
						while ((count = in.read(copyBuffer)) != -1 && extracting) {
							out.write(copyBuffer, 0, count);
							currentFileBytes += count;
							if (interval >= INTERVAL) {
								publishProgressThrottled(ProgressStep.FILE_UPDATE, currentFileSize, currentFileBytes, totalFiles, filesDone);
								interval = 0;
							} else {
								interval++;
							}
						}
						in.close();
					} finally {
						if (in != null) {
							in.close();
						}
						out.close();
					}
					filesDone++;
					totalFiles++;
					publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
				}
				
				filesDone = totalFiles;
				publishProgressThrottled(ProgressStep.COMPLETE, currentFileSize, currentFileBytes, totalFiles, filesDone);
			}
		}

		private boolean extractZipSimple() {
			// Runs ThreadedZipExtractor into destDir. Unlike the other native paths, filesDone is
			// counted when a file ends (onMessage) rather than when it starts.
			if (!extracting) return true;
			archiveName = archiveFile.getName();
			publishProgressThrottled(ProgressStep.START, currentFileSize, currentFileBytes, totalFiles, filesDone);
			final ThreadedZipExtractor extractor = new ThreadedZipExtractor();
			extractor.outputDir = destDir.getAbsolutePath();
			try {
				if (!extractor.openArchive(archiveFile.getAbsolutePath())) {
					ErrorLogger.debug("Zipper", "Zip \ud30c\uc77c \uc555\ucd95\ud574\uc81c \uc2e4\ud328");
					return false;
				}
				filesDone = 0L;
				totalFiles = 1L;	//unknown
				//set listener
				Un7Zip.clearListener();
				Un7Zip.addListener(new ArchiveCallback() {
					
					@Override
					public void onFile(String filename) {
						if (filename == null || filename.length() == 0) return;
						//reset stat
						currentFileBytes = 0;
						currentFileSize = 100;
						currentFileName = filename;
						publishProgressThrottled(ProgressStep.FILE_START, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onMessage(String filename) {
						filesDone++;
						currentFileBytes = currentFileSize;
						publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onProgress(int percentage) {
						currentFileBytes = percentage;
						publishProgressThrottled(ProgressStep.FILE_UPDATE, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onError(int fileCount) {
						extractor.option = fileCount;
						totalFiles = extractor.option;
					}
					
					@Override
					public void onFiles(String[] files) {
					}
				});
				if (extractor.extract() != 0) {
					ErrorLogger.debug("Zipper", "Failed to Extract (7zip)");
					return false;
				}
				
				currentFileSize = 100;
				currentFileBytes = 100;
				filesDone = totalFiles;
				publishProgressThrottled(ProgressStep.COMPLETE, currentFileSize, currentFileBytes, totalFiles, filesDone);
			} catch (Exception e) {
				ErrorLogger.log(e);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception ex) {
				}
			}
			return true;
		}

		private void extractBz2Archive() throws Exception {
			// After the "BZ" check the rest of the stream is read as a tar through
			// extractTarStream, with the header bytes already consumed.
			if (!extracting) return;
			FileInputStream fis = new FileInputStream(archiveFile);
			int b1 = fis.read();
			int b2 = fis.read();
			// bzip2 streams start with "BZ"
			if (b1 != 'B') {
				fis.close();
				throw new Exception("Invalid bz2 file");
			}
			if (b2 != 'Z') {
				fis.close();
				throw new Exception("Invalid bz2 file");
			}
			extractTarStream(new org.apache.tools.bzip2.CBZip2InputStream(fis, true));
		}

		// unpacks the outer layer into the temp folder, then extracts the inner archive
		private boolean extractNestedArchive() {
			if (!extracting) return true;
			// The outer layer is written to the shared temp folder; if that folder cannot be made
			// into a directory, the method returns false at once.
			File tempDir = new File(StoragePaths.tempDir);
			if (!tempDir.exists()) {
				tempDir.mkdirs();
			}
			if (!tempDir.isDirectory()) return false;
			
			archiveName = archiveFile.getName();
			publishProgressThrottled(ProgressStep.START, currentFileSize, currentFileBytes, totalFiles, filesDone);
			final ThreadedZipFileExtractor extractor = new ThreadedZipFileExtractor();
			extractor.outputDir = tempDir.getAbsolutePath();
			try {
				if (!extractor.openArchive(archiveFile.getAbsolutePath())) {
					ErrorLogger.debug("Zipper", "Zip \ud30c\uc77c \uc555\ucd95\ud574\uc81c \uc2e4\ud328");
					return false;
				}
				filesDone = 0L;
				totalFiles = 1L;	//unknown
				//set listener
				Un7Zip.clearListener();
				Un7Zip.addListener(new ArchiveCallback() {
					
					@Override
					public void onFile(String filename) {
						if (filename == null || filename.length() == 0) return;
						filesDone++;
						//reset stat
						currentFileBytes = 0;
						currentFileSize = 100;
						currentFileName = filename;
						publishProgressThrottled(ProgressStep.FILE_START, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							Un7Zip.cancelTask();
						}
						
						// The first file name reported becomes the output file, and later files do
						// not replace it. That file is the one treated below as the inner archive.
						File outputDir = new File(extractor.outputDir);
						if (outputDir.exists() && outputDir.isDirectory() && extractor.getOutputFile() == null) {
							File outputFile = new File(outputDir, filename);
							extractor.setOutputFile(outputFile);
						}
					}

					@Override
					public void onMessage(String filename) {
						currentFileBytes = currentFileSize;
						publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onProgress(int percentage) {
						currentFileBytes = percentage;
						publishProgressThrottled(ProgressStep.FILE_UPDATE, currentFileSize, currentFileBytes, totalFiles, filesDone);
						if (!extracting) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onError(int fileCount) {
						extractor.option = fileCount;
						totalFiles = extractor.option;
					}
					
					@Override
					public void onFiles(String[] files) {
					}
				});
				if (extractor.extract() != 0) {
					ErrorLogger.debug("Zipper", "Failed to Extract (7zip)");
					return false;
				}
				
				currentFileSize = 100;
				currentFileBytes = 100;
				filesDone = totalFiles;
				publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
				
				File file = extractor.getOutputFile();
				// Only a non-empty regular file is extracted further; otherwise the run ends after
				// the outer layer with success.
				if (file!=null && file.exists() && file.isFile() && file.length()>0) {
					// Replaces the dialog's archiveFile with the temp file.
					// extractZipWith7Zip(true) then extracts it into destDir and deletes it.
					archiveFile = new File(file.getAbsolutePath());
					currentFileBytes = 0L;
					currentFileSize = 0L;
					filesDone = 0L;
					totalFiles = 1L;
					publishProgressThrottled(ProgressStep.FILE_UPDATE, currentFileSize, currentFileBytes, totalFiles, filesDone);
					if (!extractZipWith7Zip(true)) {
						return false;
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception ex) {
				}
			}
			
			return true;
		}

		private boolean isNativeLibAvailable() {
			// The probe runs only once per process: the first call sets pendingFlag and tries to
			// load the Un7Zip class, and a failure sets secondaryFlag. Later calls return the
			// cached outcome. Without an app instance the library is assumed present.
			boolean available = false;
			if (ImageViewerApp.instance != null) {
				if (!ImageViewerApp.instance.pendingFlag) {
					ImageViewerApp.instance.pendingFlag = true;
					try {
						Class.forName("decorder.scapDec.Un7Zip");
						available = true;
					} catch (Exception e) {
						ErrorLogger.log(e);
						ImageViewerApp.instance.secondaryFlag = true;
					} catch (Error e) {
						ErrorLogger.log(e);
						ImageViewerApp.instance.secondaryFlag = true;
					}
				} else {
					if (ImageViewerApp.instance.secondaryFlag) {
						available = false;
					} else {
						available = true;	//initialized state
					}
				}
			} else {
				available = true;
			}
			return available;
		}
		
		protected void updateProgressView(Long... progress) {
			double percent = 0.0;
			super.onProgressUpdate(progress);
			// Progress that arrives after cancellation is ignored.
			if (!cancelled && !isCancelled()) {
				//update progress
				String display_text;
				// The trimmed name is recomputed only when the field holds a different string
				// object. For example, a 40-character name is shown as "..." followed by its last
				// 30 characters.
				if (lastFileName != currentFileName) {
					lastFileName = currentFileName;
					//trim filename
					if (lastFileName!=null && lastFileName.length()>30) {
						display_text = "..."+lastFileName.substring(lastFileName.length()-30);
					} else {
						display_text = lastFileName;
					}
					displayFileName = display_text;
				} else {
					display_text = displayFileName;
				}
				// progress[0] is the size and progress[1] the bytes done: 500 of 2000 shows 25%. A
				// size of 0 or -1 blanks the line, and a negative ratio is shown as 0.
				if (progress[0] > 0) {
					if (titleView.getVisibility() != View.GONE) {
						titleView.setVisibility(View.GONE);
					}
					double ratio = ((double)progress[1] / (double)progress[0].longValue()) * 100;
					if (!(ratio < 0.0)) percent = ratio;
					progressBar1.setProgress((int) percent);
					infoView1.setText(String.format("%s (%d)%%", display_text, (int) percent));
				} else {
					infoView1.setText("");
				}
				
				//update progress(entire files)
				String display_text3;
				if (lastArchiveName != archiveName) {
					lastArchiveName = archiveName;
					//trim filename
					if (lastArchiveName!=null && lastArchiveName.length()>30) {
						display_text3 = "..."+lastArchiveName.substring(lastArchiveName.length()-30);
					} else {
						display_text3 = lastArchiveName;
					}
					displayArchiveName = display_text3;
				} else {
					display_text3 = displayArchiveName;
				}
				// progress[3] of progress[2] files: 3 of 12 gives a 25% bar and the text "(3/12)".
				// A total of 0 blanks the line.
				if (progress[2] > 0) {
					double ratio = ((double)progress[3] / (double)progress[2].longValue()) * 100;
					progressBar2.setProgress((int) ratio);
					infoView2.setText(String.format("%s (%d/%d)", display_text3, progress[3], progress[2]));
				} else {
					infoView2.setText("");
				}
			}
		}
		
		// start and update messages are sent at most every 500 ms
		private void publishProgressThrottled(ProgressStep step, Long... values) {
			// START, FILE_END and COMPLETE always go through and restart the timer. A FILE_START
			// within 500 ms of the previous FILE_END is therefore dropped.
			if (ProgressStep.FILE_UPDATE == step || ProgressStep.FILE_START == step) {
				if ( (System.currentTimeMillis() - lastProgressTime) < 500L )
					return;
			}
			lastProgressTime = System.currentTimeMillis();
			publishProgress(values);
		}
		
		protected void finishExtraction(Long result) {
			// Clears extracting and stops any native task left for the final archiveType. Then it
			// decides between asking for a password, showing success and reporting an error. If
			// the owning activity is finishing, it only frees the buffers.
			super.onPostExecute(result);
			extracting = false;
			if (archiveType == 85) {
				try {
					UnEgg.cancelTask();
				} catch (Exception e) {
				}
			} else if (archiveType == 86) {
				try {
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			} else if (archiveType == 87) {
				try {
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			} else if (archiveType == 82) {
				try {
					Un7Zip.cancelTask();
				} catch (Exception ex) {
				}
			}
			
			if (UnZipProgressDialogEx.this.context != null && UnZipProgressDialogEx.this.context instanceof Activity) {
				if (((Activity)UnZipProgressDialogEx.this.context).isFinishing()) {
					onFinished();
					return;
				}
			}
			
			if (!hasError && !isCancelled()) {
				// A clean run that flagged encryption, with no password known yet, asks for one
				// instead of showing success.
				if (needsPassword && TextUtils.isEmpty(password)) {
					String msg = UnZipProgressDialogEx.this.context.getString(R.string.msg_inputpassword);
					msg += "\n" + UnZipProgressDialogEx.this.context.getString(R.string.msg_archive_file_is_protected_password);
					DialogHelper.showTextInputDialog(UnZipProgressDialogEx.this.context,
							UnZipProgressDialogEx.this.context.getString(R.string.title_inputpassword), msg,
							"", "",
							true,
							new TaskWithExtras<String>(){
								@Override
								public void run(String txt) {
									try {
										// Ignored when the owning activity is finishing. An empty
										// answer cancels the dialog, which reports null through
										// onCancel.
										if (UnZipProgressDialogEx.this.context==null || !(UnZipProgressDialogEx.this.context instanceof Activity) || !((Activity)UnZipProgressDialogEx.this.context).isFinishing()) {
											if (TextUtils.isEmpty(txt)) {
												UnZipProgressDialogEx.this.cancel();
											} else {
												password = txt;
												if (extractTask != null) {
													extractTask.cancelExtraction();
												}
												// The new task reruns runExtraction on the same
												// archiveFile and destDir, now with the password and
												// with the split and fallback flags from the earlier
												// run.
												extractTask = new ExtractTask(UnZipProgressDialogEx.this.context);
												extractTask.startTask(new File[] {archiveFile, destDir});
											}
										}
									} catch (Exception e) {
										ErrorLogger.log(e);
									}
								}
							});
				} else {
					// Success turns cancel into close and enables open; a missing-files notice can
					// appear on top of that.
					cancelButton.setText(taskContext.getString(R.string.close_btn)); 
					openButton.setEnabled(true);
					extractionFinished = true;
					if (hasUnextractedFiles) {
						try {
							DialogHelper.showMessageDialogSafe(UnZipProgressDialogEx.this.context, UnZipProgressDialogEx.this.context.getString(R.string.notice), UnZipProgressDialogEx.this.context.getString(R.string.error_zipfile_some_file_not_extracted));
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}
					
					releaseWakeLock();
					if (autoOpen) {
						// autoOpen clicks open immediately, which reports true and dismisses the
						// dialog without a media scan.
						openButton.performClick();
					}
				}
			} else {
				try {
					// cancel() runs onCancel, which reports null to the callback before the toast
					// appears.
					UnZipProgressDialogEx.this.cancel();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
				
				if (TextUtils.isEmpty(errorMessage)) {
					errorMessage = UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file);
				}
				ToastUtil.showToastWithDuration(UnZipProgressDialogEx.this.getContext(), errorMessage, Toast.LENGTH_SHORT);
			}
			onFinished();
		}
		
		private void onFinished() {
			// Dropping the buffers and requesting a collection frees the copy memory once the
			// dialog's work is over.
			copyBuffer = null;
			decryptBuffer = null;
			DeviceUtil.requestGc();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			copyBuffer = null;
			decryptBuffer = null;
		}
		
		private void extractZipEntry(ZipFile archive, ZipEntry zipEntry) throws IOException {
			// Writes one entry using its decoded name when there is one; a decoded name ending in
			// "/" is treated as a folder. The output falls back through the same three steps as
			// extractZipArchive.
			String filePath = zipEntry.getName();
			boolean isDir = false;
			if (decodedNames.containsKey(filePath)) {
				filePath = decodedNames.get(filePath);
				if (filePath.endsWith("/")) {
					isDir = true;
				}
			}
			currentFileName = filePath;
			publishProgressThrottled(ProgressStep.FILE_START, currentFileSize, currentFileBytes, totalFiles, filesDone);
			// A name that resolves outside destDir aborts the entry, and the IOException reaches
			// the caller's rethrow.
			File unCompressFile = checkDestination(new File(destDir + "/" + filePath));
			ErrorLogger.debug("Zipper", "unCompressFile:" + unCompressFile);
			if (!zipEntry.isDirectory() && !isDir) {
				if (!unCompressFile.getParentFile().exists()) {
					if (!FileUtils.createDirectory(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile().getParentFile(), unCompressFile.getParentFile().getName())) {
						throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
					}
				}
				
				currentFileSize = zipEntry.getSize();
				OutputStream out = null;
				try {
					out = new FileOutputStream(unCompressFile);
				} catch (FileNotFoundException e) {
					ErrorLogger.log(e);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile().getAbsolutePath())) {
						try {
							out = SdCardPermissionHelper.openOutputStream(taskContext, unCompressFile.getParentFile(), unCompressFile.getName());
						} catch (Exception e2) {
							ErrorLogger.log(e2);
							out = null;
						}
					}
					if (out == null) {
						try {
							unCompressFile = FileUtils2.getSafeFile(filePath, destDir, true);
							out = new FileOutputStream(unCompressFile);
						} catch (Exception e2) {
							ErrorLogger.log(e2);
						}
					}
				}
				
				InputStream read = archive.getInputStream(zipEntry);
				try {
					int length;
					int interval = INTERVAL;
					// The loop stops on any non-positive count, or as soon as extracting is
					// cleared, which leaves a partial file behind.
					while ((length = read.read(copyBuffer)) > 0 && extracting) {
						out.write(copyBuffer, 0, length);
						currentFileBytes += length;
						if (interval >= INTERVAL) {
							publishProgressThrottled(ProgressStep.FILE_UPDATE, currentFileSize, currentFileBytes, totalFiles, filesDone);
							interval = 0;
						} else {
							interval++;
						}
					}
				} finally {
					read.close();
					if (out != null) {
						out.close();
					}
				}
			} else {
				// making a directory
				if (!FileUtils.createDirectory(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile(), unCompressFile.getName())) {
					throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
				}
			}
			currentFileBytes = 100;
			currentFileSize = 100;
			// Every entry ends with an unthrottled COMPLETE step set to 100/100, so the per-file
			// bar shows full between entries.
			publishProgressThrottled(ProgressStep.COMPLETE, currentFileSize, currentFileBytes, totalFiles, filesDone);
		}

		private void extractRarEntry(RarReader archive, RarEntry rarEntry) throws IOException {
			// Works like extractZipEntry for RarReader entries, using the stored name as is; a
			// name ending in "/" marks a folder.
			String filePath = rarEntry.getName();
			boolean isDir = filePath.endsWith("/");
			currentFileName = filePath;
			publishProgressThrottled(ProgressStep.FILE_START, currentFileSize, currentFileBytes, totalFiles, filesDone);
			File unCompressFile = checkDestination(new File(destDir + "/" + filePath));
			ErrorLogger.debug("Zipper", "unCompressFile:" + unCompressFile);
			if (!rarEntry.isDirectory() && !isDir) {
				if (!unCompressFile.getParentFile().exists()) {
					if (!FileUtils.createDirectory(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile().getParentFile(), unCompressFile.getParentFile().getName())) {
						throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
					}
				}
				
				currentFileSize = rarEntry.getSize();
				OutputStream out = null;
				try {
					out = new FileOutputStream(unCompressFile);
				} catch (FileNotFoundException e) {
					ErrorLogger.log(e);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile().getAbsolutePath())) {
						try {
							out = SdCardPermissionHelper.openOutputStream(taskContext, unCompressFile.getParentFile(), unCompressFile.getName());
						} catch (Exception e2) {
							ErrorLogger.log(e2);
							out = null;
						}
					}
					if (out == null) {
						try {
							unCompressFile = FileUtils2.getSafeFile(filePath, destDir, true);
							out = new FileOutputStream(unCompressFile);
						} catch (Exception e2) {
							ErrorLogger.log(e2);
						}
					}
				}
				
				// The reader is given decryptBuffer alongside the entry, and the decrypted bytes
				// are then copied through copyBuffer.
				InputStream read = archive.getInputStream(rarEntry, decryptBuffer);
				try {
					int length;
					int interval = INTERVAL;
					while ((length = read.read(copyBuffer)) > 0 && extracting) {
						out.write(copyBuffer, 0, length);
						currentFileBytes += length;
						if (interval >= INTERVAL) {
							publishProgressThrottled(ProgressStep.FILE_UPDATE, currentFileSize, currentFileBytes, totalFiles, filesDone);
							interval = 0;
						} else {
							interval++;
						}
					}
				} finally {
					read.close();
					if (out != null) {
						out.close();
					}
				}
			} else {
				// making a directory
				if (!FileUtils.createDirectory(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile(), unCompressFile.getName())) {
					throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
				}
			}
			currentFileBytes = 100;
			currentFileSize = 100;
			publishProgressThrottled(ProgressStep.FILE_END, currentFileSize, currentFileBytes, totalFiles, filesDone);
		}
		
	}
	
	/**
	 * Only FILE_START and FILE_UPDATE are subject to the 500 ms throttle; the other steps always
	 * publish.
	 */
	enum ProgressStep {
		START,
		FILE_START,
		FILE_UPDATE,
		FILE_END,
		COMPLETE
	}

}
