/*
 * Runs one copy, move or delete job for a service, taking its paths from a cached string array and
 * reporting progress and a final result as JobProgress events. execute chooses a routine by
 * command and by whether the target or first path is an OTG path. The copy, move and delete
 * routines share the byte buffer, progress counters and permission flags held in fields, and they
 * all report through updateProgress, which passes at most one event per second, while a Timer
 * pushes a refresh when nothing has been sent for three seconds. When the plain File API fails,
 * writes and deletes fall back to storage-access helpers, and useSafStream then keeps later
 * operations on that path. Moves try a rename first, otherwise copy, check sizes and delete the
 * source, then rewrite moved image paths in the MediaStore.
 */
package pelmelix.movemodule;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.mediascan.MediaScanner;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.DocumentFileWriter;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.CacheStore;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;
import org.test.flashtest.util.otg.OtgFileUtils;
import org.test.flashtest.util.otg.SafFile;

public class FileTransferTask {
	private static final String TAG = FileTransferTask.class.getSimpleName();

	/**
	 * Receives every Start, Update and End event through handleJobEvent, called on whichever
	 * thread dispatches the event.
	 */
	private HiddenzoneService service;
	/**
	 * Job description read throughout the task: command, sourceDir, targetDir, cacheFileName,
	 * conflictMode, and the cancelFlag that every loop polls between steps.
	 */
	private HiddenzoneService.WorkInfo config;

	/**
	 * Outcome attached to the End event by JobProgress.setResult; Start and Update events carry a
	 * default instance with every flag false and an empty message.
	 */
	public static class JobResult {
		public boolean hasError = false;
		public String errorMessage = "";
		public boolean succeeded = false;
		/**
		 * Filled from lollipopPermissionError, so it is true when a write-permission request was
		 * launched for the volume during this run.
		 */
		public boolean startedGrantActivity = false;
		/**
		 * Filled from kitkatPermissionError, set when a write or delete through DocumentFileWriter
		 * failed on a path that SdCardPermissionHelper reports access to.
		 */
		public boolean sdcardError = false;
	}

	/**
	 * Start is sent once before any work, Update any number of times through updateProgress, and
	 * End once from execute's finally block.
	 */
	public enum JobPhase {
		Start, End, Update;
	}

	/**
	 * Snapshot sent to listeners. The constructor fills only phase, message and the cancel flag;
	 * dispatchProgress copies the counters from the task's fields just before sending.
	 */
	public static class JobProgress {
		public JobPhase phase;
		public String message; // end phase에서는 결과글 메세지로 사용한다
		public boolean cancelled;
		/**
		 * dispatchProgress stores currentFileSize here and currentFileDone in doneFiles, so this
		 * pair holds the current item's size and how much of it is done.
		 */
		public long doneSize;
		public long doneFiles;
		public long totalCount; // all directory count + all file count
		public String title;
		public String currentName;
		public long processedCount; // processed directory count + file count
		public JobResult result = new JobResult();

		public JobProgress(JobPhase phase, String stringMessage, boolean cancelled) {
			this.phase = phase;
			this.message = stringMessage;
			this.cancelled = cancelled;
		}

		/**
		 * Maps the task's flags onto result: lollipopPermissionError becomes startedGrantActivity
		 * and kitkatPermissionError becomes sdcardError.
		 */
		public void setResult(boolean failed, String errorMessage, boolean completed,
				boolean lollipopPermissionError, boolean kitkatPermissionError) {
			result.hasError = failed;
			result.errorMessage = errorMessage;
			result.succeeded = completed;
			result.startedGrantActivity = lollipopPermissionError;
			result.sdcardError = kitkatPermissionError;
		}
	}

	/**
	 * currentName is what the worker is handling now; lastName and displayName let updateProgress
	 * keep its shortened form until currentName is replaced.
	 */
	private String currentName;
	private String lastName;
	private String displayName;
	/**
	 * Progress of the current item: bytes for copied files, a 1-of-100 marker during a rename,
	 * 1-of-1 for each delete.
	 */
	private long currentFileSize;
	private long currentFileDone;

	private String jobTitle;
	private String lastJobTitle;
	private String displayJobTitle;

	/**
	 * Starts at the number of top-level items and grows as copyDirectory and deleteItem list
	 * directory contents, so the percentage can drop mid-job.
	 */
	private long totalCount; // all directory count + all file count
	private long processedCount; // processed directory count + file count

	// lollipop에서 permissino 요청을 이 wrok-cycle에서 측정
	private boolean lollipopPermissionRequested;

	/**
	 * Created lazily on API 26 and later by the copy, move and delete routines and kept for the
	 * life of this instance; stays null on older releases, so every media-scan call is skipped
	 * there.
	 */
	private MediaScanner mediaScanner;

	private final int BATCH_THRESHOLD = 50;

	/**
	 * Set by dispatchProgress; beginMediaUpdate and endMediaUpdate reset it to 0 so their next
	 * update passes the one-second throttle.
	 */
	private long lastUpdateTime; // progress만을 위한 업데이트 시간

	/**
	 * Background refresher started by execute and cancelled in its finally block.
	 */
	private Timer progressTimer = null;

	public FileTransferTask(HiddenzoneService service, HiddenzoneService.WorkInfo info) {
		// Zero makes the first updateProgress call pass the throttle immediately.
		lastUpdateTime = 0;
		this.service = service;
		config = info;
	}

	/**
	 * start, resume and retry all run execute on the same instance, so fields such as
	 * lollipopPermissionRequested and useSafStream carry over between calls.
	 */
	public void start(Context context) {
		execute(context);
	}

	public void resume(Context context) {
		execute(context);
	}

	public void retry(Context context) {
		execute(context);
	}

	/**
	 * Loads the job's paths, dispatches to the routine for the command and volume, and turns any
	 * exception into the failed/errorMessage pair reported in the End event.
	 */
	protected void execute(Context context) {

		// A job already cancelled returns before the timer or any event, so listeners get neither
		// Start nor End for it.
		if (config.cancelFlag.get())
			return;

		try {
			// The timer starts before the Start event so progress keeps refreshing for the whole
			// run, including long single-file copies.
			startProgressTimer();

			// Empties LollipopFileUtils.documentCache before any path lookup in this run.
			LollipopFileUtils.documentCache.clear();

			dispatchProgress(new JobProgress(JobPhase.Start, "", config.cancelFlag.get()), "", "");

			if (config.command == HiddenzoneService.Command.COPY_FILE
					|| config.command == HiddenzoneService.Command.MOVE_FILE) {

				if (!StringUtils.isNotEmpty(config.sourceDir)
						|| !StringUtils.isNotEmpty(config.cacheFileName)
						|| !StringUtils.isNotEmpty(config.targetDir)) {
					// Returning here still runs the finally block, so an incomplete config
					// produces an End event; with nothing failed or cancelled it reports
					// completed.
					return;
				}
				File sourceDir = new File(config.sourceDir);
				String[] filesToCopy = null;
				// Cache entries are names relative to sourceDir; when sourceDir is missing the
				// array stays null and the empty list below ends the run.
				if (sourceDir.exists() && sourceDir.isDirectory()) {
					try {
						filesToCopy = CacheStore.loadStringArray(context, config.cacheFileName);
					} catch (Exception e) {
						ErrorLogger.logError(e);
						return;
					}
				}

				ArrayList<File> fileList = new ArrayList<File>();
				if (filesToCopy != null && filesToCopy.length > 0) {
					for (String jobFullName : filesToCopy) {
						File targetFile = new File(sourceDir, jobFullName);
						fileList.add(targetFile);
					}
				}

				if (fileList.size() == 0)
					return;

				if (config.cancelFlag.get())
					return;

				// A larger copy buffer is used only when DeviceUtil reports more than 50 of
				// available memory; otherwise the 4096-byte default stays.
				if (DeviceUtil.getAvailableMemoryMb(context) > 50)
					bufferSize = 64535;

				// One buffer per run, shared by every copyFile call and set back to null in
				// finally.
				buffer = new byte[bufferSize];

				if (config.command == HiddenzoneService.Command.COPY_FILE) {
					// Only targetDir and the first source path are tested, so the whole list
					// follows the route chosen for them.
					if (OtgFileUtils.isOtgPath(config.targetDir)
							|| (fileList.size() > 0 && OtgFileUtils.isOtgPath(fileList.get(0)
									.getAbsolutePath()))) {
						copyFilesOtg(context, fileList);
					} else {
						copyFiles(context, fileList);
					}
				} else if (config.command == HiddenzoneService.Command.MOVE_FILE) {
					if (OtgFileUtils.isOtgPath(config.targetDir)
							|| (fileList.size() > 0 && OtgFileUtils.isOtgPath(fileList.get(0)
									.getAbsolutePath()))) {
						moveFilesOtg(context, fileList);
					} else {
						// On Lollipop and later, a source on a volume the helper reports access to
						// is probed for writability once per instance before any move starts.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
								&& fileList.size() > 0) {
							File file = fileList.get(0);
							if (SdCardPermissionHelper.hasAccessToPath(context, file
									.getParentFile().getAbsolutePath())) {
								if (!lollipopPermissionRequested) {
									lollipopPermissionRequested = true;
									boolean writable = LollipopFileUtils.isDirWritable(context,
											file.getParentFile());
									if (!writable) {
										SdCardPermissionHelper.launchPermissionRequest(context,
												file);
										// The IOException reaches execute's catch, which records
										// failed and the message; the End result then carries
										// startedGrantActivity = true.
										lollipopPermissionError = true;
										throw new IOException(
												context.getString(R.string.lollipop_file_write_permission_error));
									}
								}
							}
						}

						moveFiles(context, fileList);
					}
				}
			} else if (config.command == HiddenzoneService.Command.DELETE_FILE) {
				// Unlike copy and move, delete entries are used as absolute paths and no sourceDir
				// is needed.
				if (!StringUtils.isNotEmpty(config.cacheFileName)) {
					return;
				}

				String[] filesToCopy = null;

				try {
					filesToCopy = CacheStore.loadStringArray(context, config.cacheFileName);
				} catch (Exception e) {
					ErrorLogger.logError(e);
					return;
				}

				ArrayList<File> fileList = new ArrayList<File>();
				if (filesToCopy != null && filesToCopy.length > 0) {
					for (String jobFullName : filesToCopy) {
						File targetFile = new File(jobFullName);
						fileList.add(targetFile);
					}
				}

				if (fileList.size() == 0)
					return;

				if (config.cancelFlag.get())
					return;

				// OTG handling is chosen from the first path alone.
				if (fileList.size() > 0 && OtgFileUtils.isOtgPath(fileList.get(0).getAbsolutePath())) {
					deleteFilesOtg(context, fileList);
				} else {
					deleteFiles(context, fileList);
				}

			}
		} catch (Exception e) {
			// Any exception from the routines ends the job as failed, with its message passed to
			// listeners in result.errorMessage.
			failed = true;
			errorMessage = e.getMessage();
			ErrorLogger.logError(e);
		} catch (OutOfMemoryError e) {
			// Out-of-memory is treated like any failure, plus a GC request so the End event can
			// still be built.
			failed = true;
			errorMessage = e.getMessage();
			ErrorLogger.logError(e);
			DeviceUtil.requestGc();
		} finally {
			if (progressTimer != null)
				progressTimer.cancel();
			buffer = null;

			String endLogMessage = "";
			if (config.command == HiddenzoneService.Command.DELETE_FILE) {
				// A delete that removed nothing at all is reported as failed, for example when
				// every deleteFile call returned false.
				if (directoryCount == 0 && fileCount == 0) {
					failed = true;
				}
				if (failed) {
					endLogMessage = String.format(
							context.getString(R.string.deleted_n_directories_and_n_files_and_failed),
                            directoryCount, fileCount);
				} else {
					if (config.cancelFlag.get()) {
						endLogMessage = String.format(
								context.getString(R.string.deleted_n_directories_and_files_and_canceled),
                                directoryCount, fileCount);
					} else {
						endLogMessage = String.format(
								context.getString(R.string.deleted_n_directories_and_n_files),
                                directoryCount, fileCount);
					}
				}
			} else if (config.command == HiddenzoneService.Command.COPY_FILE
					|| config.command == HiddenzoneService.Command.MOVE_FILE) {
				if (failed) {
					// Copy and move failures carry no end text; the error is reported only through
					// result.errorMessage.
					endLogMessage = "";
				} else {
					if (config.cancelFlag.get()) {
						endLogMessage = context.getString(R.string.canceled2);
					} else {
						endLogMessage = context.getString(R.string.finished2);
					}
				}
			}

			// completed means neither failed nor cancelled; a cancelled job is neither failed nor
			// completed.
			if (!failed && !config.cancelFlag.get())
				completed = true;

			JobProgress msg = new JobProgress(JobPhase.End, endLogMessage, config.cancelFlag.get());
			msg.setResult(failed, errorMessage, completed, lollipopPermissionError,
					kitkatPermissionError);
			// The End event goes straight to dispatchProgress, skipping updateProgress's throttle
			// and 50-character shortening.
			dispatchProgress(msg, currentName, jobTitle);
		}
	}

	/**
	 * Replaces any earlier timer so only one refresher runs per task.
	 */
	private void startProgressTimer() {
		if (progressTimer != null) {
			progressTimer.cancel();
		}
		progressTimer = new Timer();
		progressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Ticks every 2000 ms after a 2000 ms delay but sends only when the last dispatch
				// is over 3000 ms old; e.g. last event at 10.0 s, tick at 12 s skips, tick at 14 s
				// sends. It runs on the Timer thread, which is why updateProgress is synchronized.
				if ((System.currentTimeMillis() - lastUpdateTime) > 3000) {
					updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
				}
			}
		}, 2000, 2000);
	}

	/**
	 * Default read size; execute may raise it before allocating buffer.
	 */
	private int bufferSize = 4 * 1024;
	private byte[] buffer = null;
	/**
	 * Both counters grow only in deleteFile's finally when a delete returned true, and execute
	 * uses them for the delete End message.
	 */
	private int directoryCount = 0; // 현재 JOB에서 삭제된 directory count, delete중에만 사용함
	private int fileCount = 0; // 현재 JOB에서 삭제된 file count, delete중에만 사용함

	/**
	 * Turned on after a SAF stream opens or a SAF check succeeds, and off again when a SAF
	 * operation fails; copyFile, copyDirectory and deleteFile all test it.
	 */
	private boolean useSafStream = false; // lollipop 권한요청으로 SAF OutputSteram을 사용하는 것

	private boolean lollipopPermissionError = false; // lollipop 권한오류 발생여부

	// 4.4(api 19) 이상에서 접근 권한 오류 발생 여부
	private boolean kitkatPermissionError = false;
	/**
	 * failed, errorMessage and completed are written in execute and read only when the End event
	 * is built.
	 */
	private boolean failed = false;
	private String errorMessage = "";
	private boolean completed = false;
	/**
	 * Set only by copyFile on conflict mode 0; copyFilesOtg clears it before each item and reads
	 * it after copyItem.
	 */
	private boolean skippedFile = false; // conflict mode 0 kept an existing file in the current item

	/**
	 * Copies each listed item into targetDir on regular storage, queueing copied media files for
	 * scanning.
	 */
	private void copyFiles(Context context, ArrayList<File> fileList) throws IOException {
		File destination = new File(config.targetDir);
		// The destination must exist, be a directory and be readable; otherwise the job fails
		// before any progress is sent.
		boolean checkDir = (destination.exists() && destination.isDirectory() && destination
				.canRead());
		if (!checkDir) {
			// destination directory is not valid
			throw new IOException(context.getString(R.string.msg_failed_to_copy));
		}

		if (this.mediaScanner == null) {
			// Api26 이상에서는 별도의 media scanner를 사용한다
			if (FileUtils2.isApi26OrLater()) {
				this.mediaScanner = new MediaScanner();
				this.mediaScanner.startScanning(null);
			}
		}

		{
			this.currentFileSize = 0;
			this.currentFileDone = 0;
			this.jobTitle = context.getString(R.string.copy_to_prefix) + " " + config.targetDir;
			// totalCount starts at the number of top-level items; copyDirectory adds each
			// directory's children as it lists them.
			this.totalCount = fileList.size();
			this.processedCount = 0;

			updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
		}
		if (destination.exists() && destination.isDirectory()) {
			for (File item : fileList) {
				if (config.cancelFlag.get())
					return;

				if (item.exists()) {
					copyItem(context, item, destination, config.conflictMode);
				} else {
					// A listed item that no longer exists still counts as processed, so the
					// percentage can reach 100.
					this.processedCount++;
				}
			}
		}
		if (this.mediaScanner != null) {
			// Gives the media scanner the chance to finish its queued paths before the last
			// progress update.
			this.mediaScanner.waitForComplete(false);
		}

		updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
	}

	/**
	 * Copies items when the source or target is on an OTG volume, wrapping paths in SafFile when
	 * plain File access cannot read them; for a move it also deletes each source after a full
	 * copy.
	 */
	private void copyFilesOtg(Context context, ArrayList<File> fileList) throws IOException {
		File destination = new File(config.targetDir);
		// The result is kept so an unreadable destination fails the job only when a SAF request
		// was made.
		boolean safRequested = OtgFileUtils.requestSafIfNeeded(context, config.targetDir);
		if (!destination.canRead()) {
			android.support.v4.provider.DocumentFile documentFile = OtgFileUtils.getDocumentFile(context,
					destination);
			if (documentFile != null) {
				destination = new SafFile(context, documentFile.getUri(), documentFile.isDirectory(),
						documentFile.getName());
			}
		}
		boolean checkDir = (destination.exists() && destination.isDirectory() && destination
				.canRead());
		// When the destination is invalid but no request was made, no exception is thrown: the
		// loop below is skipped and the job ends with nothing copied.
		if (!checkDir && safRequested) {
			// destination directory is not valid
			throw new IOException(context.getString(R.string.msg_failed_to_copy));
		}

		{
			this.currentFileSize = 0;
			this.currentFileDone = 0;
			this.jobTitle = context.getString(R.string.copy_to_prefix) + " " + config.targetDir;
			this.totalCount = fileList.size();
			this.processedCount = 0;

			updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
		}
		if (destination.exists() && destination.isDirectory()) {
			for (File filepath : fileList) {
				if (config.cancelFlag.get())
					return;

				File item = filepath;
				// An unreadable source is looked up as a document; if none is found the whole job
				// fails with the copy error.
				if (!item.canRead()) {
					android.support.v4.provider.DocumentFile documentFile = OtgFileUtils.findDocumentFile(context,
							item, false, false, OtgFileUtils.DocOperation.GET);
					if (documentFile != null) {
						item = new SafFile(context, documentFile.getUri(), documentFile.isDirectory(),
								documentFile.getName());
					} else {
						String err = context.getString(R.string.msg_failed_to_copy);
						throw new IOException(err);
					}
				}
				if (item.exists()) {
					// Cleared before each item so a file kept in an earlier item does not block
					// deleting this one.
					skippedFile = false;
					String copyPath = copyItem(context, item, destination, config.conflictMode);
					// A move deletes the source once it is copied whole. A cancel or a file kept by
					// conflict mode 0 leaves the source in place.
					if (config.command == HiddenzoneService.Command.MOVE_FILE && copyPath.length() > 0
							&& !skippedFile && !config.cancelFlag.get()) {
						// Because copyFile sets skippedFile for any file kept by conflict mode 0,
						// a directory with even one kept file is left in place in full.
						deleteQuietly(context, item);
					}
				} else {
					this.processedCount++;
				}
			}
		}
		updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
	}

	/**
	 * Moves items by rename when possible, otherwise copies, verifies the copy and deletes the
	 * source, then updates MediaStore paths for everything moved.
	 */
	private void moveFiles(Context context, ArrayList<File> fileList) throws IOException {
		ErrorLogger.logDebug(TAG, "__moveJob");

		File destination = new File(config.targetDir);

		// Besides a valid destination, the first source's parent must be readable; otherwise the
		// job fails before any progress.
		boolean checkDir = (destination.exists() && destination.isDirectory()
				&& destination.canRead() && fileList.size() > 0);
		if (checkDir) {
			// source file들의 directory가 접근권한이 없는 경우 처리불가 따라서 예외처리
			File sourceDir = fileList.get(0).getParentFile();
			if (sourceDir == null || !sourceDir.canRead())
				checkDir = false;
		}
		if (!checkDir) {
			// destination directory is not valid
			throw new IOException(context.getString(R.string.msg_failed_to_move));
		}

		if (this.mediaScanner == null) {
			// Api26 이상에서는 별도의 media scanner를 사용한다
			if (FileUtils2.isApi26OrLater()) {
				this.mediaScanner = new MediaScanner();
				this.mediaScanner.startScanning(null);
			}
		}

		{
			this.currentFileSize = 0;
			this.currentFileDone = 0;
			this.jobTitle = context.getString(R.string.move_to_prefix) + " " + config.targetDir;
			this.totalCount = fileList.size();
			this.processedCount = 0;

			updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
		}

		// Source/target pairs of every finished move, handed to updateMediaDatabase after the
		// loop.
		ArrayList<MovedFilePair> movedList = new ArrayList<MovedFilePair>();
		try {
			for (File item : fileList) {
				if (config.cancelFlag.get())
					return;
				File toFile = new File(destination, item.getName());

				// A rename has no byte progress, so 1 of 100 marks the item as started and the
				// value is set to 100 when it finishes.
				this.currentFileDone = 1;
				this.currentFileSize = 100;
				this.currentName = item.getName();
				updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);

				if (!item.exists()) {
					continue;
				}

				// Conflict modes apply here only when both the item and the existing target are
				// plain files; a directory meeting an existing directory goes to the copy path,
				// which merges into it.
				if (!item.isDirectory() && toFile.exists() && !toFile.isDirectory()) {
					// conflict mode: 0 = keep original, 1 = overwrite, 2 = rename
					switch (config.conflictMode) {
					// Mode 0 leaves both files untouched, adds nothing to movedList and moves on.
					case 0:
						// skip
						this.currentFileDone = this.currentFileSize;
						updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
						continue;
					case 1:
						// Mode 1 removes the target only when both parent directories are
						// writable; if it survives, toFile still exists, the rename is skipped and
						// copyFile handles the overwrite.
						boolean writable = item.getParentFile().canWrite();
						if (writable) {
							writable = toFile.getParentFile().canWrite();
							if (writable) {
								boolean deleted = toFile.delete();
							}
						}

						break;
					case 2:
						// Mode 2 retargets the rename to a free name built by FileUtils2 in the
						// destination.
						File twinFile = new File(destination, FileUtils2.generateUniqueNameWithExt(
								toFile.getName(), toFile.getParentFile()));
						toFile = twinFile;
						break;
					default:
						break;
					}
				}

				boolean renimed = false;
				// Rename is tried only onto a free target; File.renameTo returns false when it
				// cannot move the entry directly, for example across separate volumes, and the
				// copy path then runs.
				if (!toFile.exists()) {
					renimed = item.renameTo(toFile);
					if (renimed) {
						this.processedCount++;

						// Only runs on API 26 and later, where mediaScanner exists, and only for
						// files isMediaFile accepts.
						if (this.mediaScanner != null) {
							// scan both the old and the new path
							if (item.isFile() && isMediaFile(item)) {
								mediaScanner.addItem(item.getAbsolutePath());
								mediaScanner.addItem(toFile.getAbsolutePath());
							}
						}
					}
				}
				if (!renimed) {
					// Copies into destination by the source's own name; copyItem and copyFile redo
					// the conflict handling themselves.
					String copyPath = copyItem(context, item, destination, config.conflictMode);

					if (config.cancelFlag.get())
						return; // 지우기전에 cancel확인 필요

					// The source is deleted only after copySuccess is proved below; a cancelled or
					// unverified copy leaves both sides in place.
					boolean copySuccess = false;
					if (item.isFile()) {
						File newFile = new File(copyPath);
						if (item.exists() && newFile.exists()) {
							long oldFileSize = item.length();
							long newFileSize = newFile.length();
							if (oldFileSize == newFileSize) {
								if (!FileUtils2.isSamePath(item, newFile)) { // 같은 path로 copy되지 않도록!
									copySuccess = true;
									movedList.add(new MovedFilePair(item, newFile));
								}
							}
						}
					} else if (item.isDirectory()) {
						File newDirectory = new File(copyPath);
						// A directory copy is checked by totals only: both trees must hold the
						// same number of files and bytes, e.g. 3 files and 1200 bytes on each
						// side, walked breadth-first.
						long oldDirSize = 0;
						int oldFileCount = 0;
						long newDirSize = 0;
						int newFileCount = 0;

						{
							Queue<File> dirsToScan = new LinkedList<File>();
							dirsToScan.add(item);
							while (!dirsToScan.isEmpty() && !config.cancelFlag.get()) {
								File directory = dirsToScan.poll();
								if (directory != null) {
									File[] files = directory.listFiles();
									if (files != null) {
										for (File file : files) {
											if (config.cancelFlag.get())
												break;
											if (file.isDirectory()) {
												dirsToScan.add(file);
											} else if (file.isFile()) {
												oldDirSize += file.length();
												oldFileCount++;
											}
										}
									}
								}
							}
						}

						{
							Queue<File> dirsToScan = new LinkedList<File>();
							dirsToScan.add(newDirectory);
							while (!dirsToScan.isEmpty() && !config.cancelFlag.get()) {
								File directory = dirsToScan.poll();
								if (directory != null) {
									File[] files = directory.listFiles();
									if (files != null) {
										for (File file : files) {
											if (config.cancelFlag.get())
												break;
											if (file.isDirectory()) {
												dirsToScan.add(file);
											} else if (file.isFile()) {
												newDirSize += file.length();
												newFileCount++;
											}
										}
									}
								}
							}
						}

						// A cancel during either walk leaves partial sums, so the comparison is
						// skipped and the source kept.
						if (!config.cancelFlag.get()) {
							if (item.exists() && newDirectory.exists()) {
								if (oldDirSize == newDirSize && oldFileCount == newFileCount) {
									if (!FileUtils2.isSamePath(item, newDirectory)) { // 같은 path로 copy되지 않도록!
										copySuccess = true;
										movedList.add(new MovedFilePair(item, newDirectory));
									}
								}
							}
						}
					}

					if (!config.cancelFlag.get()) {
						if (copySuccess) {
							// The begin/end pair shows the media-update label and resets
							// lastUpdateTime so both states reach listeners despite the throttle.
							beginMediaUpdate(context);
							deleteQuietly(context, item);
							endMediaUpdate(context);
						}
					}
				} else {
					// Renamed items are recorded with their actual target, including a mode 2
					// name.
					movedList.add(new MovedFilePair(item, toFile));
				}
				this.currentFileDone = this.currentFileSize;
				updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
			}
		} finally {
			if (mediaScanner != null) {
				// Runs even when a cancel returns early or a copy throws, so queued scans are
				// always handed to waitForComplete.
				mediaScanner.waitForComplete(false);
			}
		}
		if (!config.cancelFlag.get()) {
			updateMediaDatabase(context, movedList);

			if (!config.cancelFlag.get()) {
				this.currentName = "";
				this.jobTitle = context.getString(R.string.completed);
				updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
				// The task is not marked completed here; execute sets that in its finally block.
				updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
			}
		}
	}

	/**
	 * Delegates to copyFilesOtg, which deletes each source itself because config.command is
	 * MOVE_FILE.
	 */
	private void moveFilesOtg(Context context, ArrayList<File> fileList) throws IOException {
		copyFilesOtg(context, fileList);
	}

	/**
	 * Deletes the listed paths on regular storage; the job fails up front when the first item's
	 * parent cannot be read.
	 */
	private void deleteFiles(Context context, ArrayList<File> fileList) throws IOException {
		boolean destinationCheck = (fileList.size() > 0) ? (fileList.get(0).getParentFile() != null && fileList
				.get(0).getParentFile().canRead()) : false;

		if (!destinationCheck) {
			// destination directory is not valid
			throw new IOException(context.getString(R.string.msg_failed_to_delete));
		}

		if (this.mediaScanner == null) {
			// Api26 이상에서는 별도의 media scanner를 사용한다
			if (FileUtils2.isApi26OrLater()) {
				this.mediaScanner = new MediaScanner();
				this.mediaScanner.startScanning(null);
			}
		}

		{
			this.currentFileSize = 0;
			this.currentFileDone = 0;
			this.jobTitle = context.getString(R.string.delete_job);
			this.totalCount = fileList.size();
			this.processedCount = 0;

			updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
		}
		try {
			for (File file : fileList) {
				if (config.cancelFlag.get())
					return;
				if (file.exists()) {
					deleteItem(context, file);
				} else {
					// Missing entries count as processed but add nothing to directoryCount or
					// fileCount.
					this.processedCount++;
				}
			}
		} finally {
			if (mediaScanner != null) {
				mediaScanner.waitForComplete(false);
			}
		}

		updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
	}

	/**
	 * Deletes OTG paths through SafFile; a true result from requestSafIfNeeded fails the job at
	 * once.
	 */
	private void deleteFilesOtg(Context context, ArrayList<File> fileList) throws IOException {
		if (OtgFileUtils.requestSafIfNeeded(context, fileList.get(0).getAbsolutePath())) {
			// destination directory is not valid
			throw new IOException(context.getString(R.string.msg_failed_to_delete));
		}
		{
			this.currentFileSize = 0;
			this.currentFileDone = 0;
			this.jobTitle = context.getString(R.string.delete_job);
			this.totalCount = fileList.size();
			this.processedCount = 0;

			updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
		}

		// There is no cancel check here; deleteItem and deleteFile return without deleting once
		// cancelFlag is set.
		for (File filepath : fileList) {
			File item = filepath;
			android.support.v4.provider.DocumentFile documentFile = OtgFileUtils.findDocumentFile(context, item,
					false, false, OtgFileUtils.DocOperation.GET);
			if (documentFile != null) {
				item = new SafFile(context, documentFile.getUri(), documentFile.isDirectory(), documentFile.getName());
			} else {
				// An entry that cannot be found as a document ends the loop silently, leaving
				// later entries undeleted without an error.
				return;
			}

			if (item.exists()) {
				deleteItem(context, item);
			} else {
				this.processedCount++;
			}
		}

		updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
	}

	/**
	 * Rewrites the DATA path of MediaStore image rows whose file was moved, so existing rows point
	 * at the new location; it consumes and clears movedFiles.
	 */
	private void updateMediaDatabase(Context context, ArrayList<MovedFilePair> movedFiles) {
		ErrorLogger.logDebug(TAG, "__updateMediaDatabase");

		SortedSet<String> targetMediaFiles = new TreeSet<String>();
		boolean updating = false;
		try {
			// Nothing is updated unless AppSettings.tipsEnabled is set; finally still clears the
			// list.
			if (!org.test.flashtest.settings.AppSettings.getInstance().tipsEnabled)
				return;

			if (movedFiles.size() == 0)
				return;

			updating = true;
			{
				this.beginMediaUpdate(context);
			}

			// Only images under the first source's parent directory are examined.
			File targetDir = movedFiles.get(0).source.getParentFile();
			if (targetDir == null || !targetDir.exists() || !targetDir.isDirectory())
				return;
			String targetDirPath = targetDir.getAbsolutePath();

			try {
				ContentResolver cr = context.getContentResolver();
				String[] projection = new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
						MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.DATE_TAKEN };
				String selection;
				// The pattern matches every path under targetDir; e.g. targetDir /sdcard/Pics
				// gives the quoted LIKE pattern '/sdcard/Pics/%'.
				selection = MediaStore.Images.Media.DATA + " like "
						+ DatabaseUtils.sqlEscapeString(config.targetDir + "/%");

				// media files already registered under the target directory
				Cursor cur = null;
				try {
					cur = MediaStore.Images.Media.query(cr,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
							MediaStore.Images.Media.DATA + " ASC");
					if (cur != null) {
						int idColumn = cur.getColumnIndex(MediaStore.Images.Media._ID);
						int dataColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);
						// Collects target paths already indexed, so no moved row is pointed at a
						// path that another row already holds.
						while (cur.moveToNext() && !config.cancelFlag.get()) {
							String filepath = cur.getString(dataColumn);
							if (!TextUtils.isEmpty(filepath)) {
								targetMediaFiles.add(filepath);
							}
						}
					}
				} catch (Exception e) {
					ErrorLogger.logError(e);
				} finally {
					if (cur != null) {
						cur.close();
					}

				}

				// Second query: rows still registered under the source directory, ordered by path.
				selection = MediaStore.Images.Media.DATA + " like "
						+ DatabaseUtils.sqlEscapeString(targetDirPath + "/%");

				Cursor cursor;
				try {
					cursor = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							projection, selection, MediaStore.Images.Media.DATA + " ASC");
				} catch (Exception e) {
					ErrorLogger.logError(e);
					cursor = null;
				}
				if (cursor == null)
					return;

				int dispPathCoumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int dataTakeMediaColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
				try {
					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
					// Stops once every pair has been consumed, since no later row can match.
					while (cursor.moveToNext() && movedFiles.size() > 0 && !config.cancelFlag.get()) {
						String dispName = cursor.getString(dispPathCoumn);
						String filepath = cursor.getString(dataColumn);
						String id = "" + cursor.getInt(idColumn);

						// Rows without a bucket display name are left untouched.
						if (dispName == null || dispName.length() == 0)
							continue;

						boolean handledFlag = false;
						for (int i = 0; i < movedFiles.size() && !config.cancelFlag.get(); i++) {
							MovedFilePair mfpair = movedFiles.get(i);
							if (mfpair.done)
								continue;

							String moveFile = mfpair.source.getAbsolutePath();
							// An exact match means this row belongs to a moved file; the update is
							// added only if the new file exists.
							if (moveFile.equals(filepath)) {
								if (mfpair.target.isFile() && mfpair.target.exists()) {
									if (!targetMediaFiles.contains(mfpair.target.getAbsolutePath())) {
										addMediaUpdate(operations, id, mfpair.target.getAbsolutePath());
									}

									this.currentName = mfpair.target.getAbsolutePath();
									updateProgress(currentFileSize, currentFileDone, totalCount,
											processedCount);
								}

								// Removing the pair keeps later rows from scanning it; the loop
								// breaks right after, so the index shift is harmless.
								movedFiles.remove(i);
								mfpair.done = true;
								handledFlag = true;
								break;
							}
						}

						if (!handledFlag) {
							// moved된 file들 중 dir를 찾아 그 하위에 해당하는 media file을 update처리 한다
							for (int i = 0; i < movedFiles.size() && !config.cancelFlag.get(); i++) {
								MovedFilePair mfpair = movedFiles.get(i);
								if (mfpair.done)
									continue;

								// Directory pairs stay in the list and map each row by prefix
								// swap: source /a/dir, target /b/dir, row /a/dir/x.jpg becomes
								// /b/dir/x.jpg.
								if (mfpair.target.isDirectory()
										&& filepath.startsWith(mfpair.source.getAbsolutePath())) {
									File filehandle = new File(mfpair.target.getAbsolutePath()
											+ filepath.substring(mfpair.source.getAbsolutePath()
													.length()));
									if (filehandle.isFile() && filehandle.exists()) {
										if (!targetMediaFiles.contains(filehandle.getAbsolutePath())) {
											addMediaUpdate(operations, id, filehandle.getAbsolutePath());
										}

										this.currentName = filehandle.getAbsolutePath();
										updateProgress(currentFileSize, currentFileDone,
												totalCount, processedCount);
									}
									break;
								}
							}
						}
					}
					// All updates go to the provider in one applyBatch call at the end; nothing is
					// written if the job was cancelled.
					if (operations.size() > 0 && !config.cancelFlag.get()) {
						context.getContentResolver().applyBatch(MediaStore.AUTHORITY, operations);
					}

				} catch (Exception e) {
					ErrorLogger.logError(e);
				} catch (OutOfMemoryError e) {
					ErrorLogger.logError(e);
				}
				try {
					cursor.close();
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
		} finally {
			// Clears the caller's own list, so movedList in moveFiles is empty afterwards.
			movedFiles.clear();
			targetMediaFiles.clear();
			if (updating) {
				this.endMediaUpdate(context);
			}
		}
	}
	
	/**
	 * Adds one update that sets DATA to filepath for the row whose _ID equals id; id comes from
	 * the cursor's integer column.
	 */
	private void addMediaUpdate(ArrayList<ContentProviderOperation> operations, String id, String filepath) {
		try {
			operations.add(ContentProviderOperation.newUpdate(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
					.withSelection(MediaStore.Images.Media._ID + "=" + id, null)
					.withValue(MediaStore.Images.Media.DATA, filepath)
					.build());
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}
	
	
	/**
	 * Shows the media-update label with 0 of 1 done, forcing the update through by clearing
	 * lastUpdateTime.
	 */
	private void beginMediaUpdate(Context context) {
		this.currentName = context.getString(R.string.updating_media_db);
		this.jobTitle = "";
		this.currentFileSize = 1;
		this.currentFileDone = 0;
		this.lastUpdateTime = 0;
		updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
	}
	
	/**
	 * Marks the media update as 1 of 1 done and clears the labels, again bypassing the throttle.
	 */
	private void endMediaUpdate(Context context) {
		this.currentName = "";
		this.jobTitle = "";
		this.currentFileSize = 1;
		this.currentFileDone = 1;
		this.lastUpdateTime = 0;
		updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
	}

	/**
	 * Copies a file or directory into dest and returns the resulting absolute path, or "" when
	 * cancelled or when conflict mode 0 kept an existing file.
	 */
	private String copyItem(Context context, File src, File dest, int conflictMode)
			throws IOException {
		ErrorLogger.logDebug(TAG, "copy");
		String destFullPath = "";
		if (config.cancelFlag.get())
			return destFullPath;
		if (src.isFile()) {
			// src가 file이면, dest가 dir일 경우 내부 file로 복사한다
			if (dest.isDirectory()) {
				String destFullPath2 = dest.getPath() + File.separator + src.getName();
				destFullPath = copyFile(context, src, new File(destFullPath2), conflictMode, true);
			} else {
				destFullPath = copyFile(context, src, dest, conflictMode, true);
			}
		} else if (src.isDirectory()) {
			String newDirName = src.getName();
			// Only mode 2 picks a fresh directory name; other modes copy into an existing
			// same-named directory and apply the mode to each file inside.
			if (2 == conflictMode) {
				newDirName = FileUtils2.generateUniqueName(newDirName, dest);
			}
			File newDirPath = new File(dest, newDirName);
			copyDirectory(context, src, newDirPath, null, conflictMode, false, true);
			// The path is returned even if the tree copied only partly, for example after a
			// cancel.
			destFullPath = newDirPath.getAbsolutePath();
		}
		return destFullPath;
	}

	/**
	 * Streams one file to destFile, resolving conflicts and choosing an output route, then checks
	 * the byte count; returns the written path, or "" when skipped or cancelled.
	 */
	private String copyFile(Context context, File srcFile, File destFile, int conflictMode,
			boolean preserveFileDate) throws IOException {
		ErrorLogger.logDebug(TAG, "copyFile, src=" + srcFile.getAbsolutePath());

		// Counted as processed at entry, whether the copy later succeeds, is skipped or fails.
		this.processedCount++;
		this.currentFileDone = 0;
		this.currentFileSize = srcFile.length();
		this.currentName = srcFile.getName();
		updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);

		FileInputStream fis = null;
		InputStream is = null;
		try {
			fis = new FileInputStream(srcFile);
			is = fis;
		} catch (Exception e) {
			// When a plain stream cannot open, only a SafFile source has a second route through
			// OtgFileUtils.
			if (srcFile instanceof SafFile) {
				is = OtgFileUtils.getInputStream(context, srcFile);
			}
		}
		if (is == null) {
			String err = context.getString(R.string.msg_failed_to_copy);
			throw new IOException(err);
		}

		File destFile2 = destFile;
		// A not-yet-existing OTG target is looked up as a document so the existence test below
		// sees a file reachable only through SAF.
		if (!destFile2.exists() && OtgFileUtils.isOtgPath(destFile2.getAbsolutePath())) {
			android.support.v4.provider.DocumentFile documentFile = OtgFileUtils.findDocumentFile(context,
					destFile2, false, false, OtgFileUtils.DocOperation.GET);
			if (documentFile != null) {
				destFile2 = new SafFile(context, documentFile.getUri(), false, destFile2.getName());
			}
		}
		if (destFile2.exists()) {
			// Mode 0 keeps the existing file: the input is closed, skippedFile tells the caller
			// not to delete the source, and progress jumps to done.
			if (0 == conflictMode) {
				try {
					is.close();
				} catch (IOException e) {
					ErrorLogger.logError(e);
				}
				this.skippedFile = true;
				this.currentFileDone = this.currentFileSize;
				updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
				return ""; // file 복사 x
			} else if (2 == conflictMode) {
				String twinDestFileName = FileUtils2.generateUniqueNameWithExt(destFile2.getName(),
						destFile2.getParentFile());
				File twinDestFile = new File(destFile2.getParentFile(), twinDestFileName);
				destFile2 = twinDestFile;
			}
		} else {
			if (destFile2.getParentFile() != null) {
				if (destFile2.getParentFile().canRead()) {
					if (!destFile2.getParentFile().exists()) {
						destFile2.getParentFile().mkdirs();
					}
				}
			}
		}

		FileOutputStream fos = null;
		OutputStream os = null;
		try {
			// After SAF has worked once, files are opened through it directly; a failure here
			// leaves os null and ends in the copy error below.
			if (useSafStream) {
				try {
					os = SdCardPermissionHelper.openOutputStream(context,
                            destFile2.getParentFile(), destFile2.getName());
				} catch (Exception e) {
					ErrorLogger.logError(e);
					useSafStream = false;
				}
			} else {
				fos = new FileOutputStream(destFile2);
				os = fos;
			}
		} catch (Exception e) {
			// Fallback chain when the plain stream fails: OTG document streams, then Lollipop SAF,
			// then KitKat's DocumentFileWriter.
			if (OtgFileUtils.isOtgPath(destFile2.getAbsolutePath())) {
				// OTG file에 접근
				os = null;
				try {
					if (destFile2 instanceof SafFile && destFile2.exists()) {
						os = OtgFileUtils.getOutputStream(context, destFile2);
					} else {
						android.support.v4.provider.DocumentFile[] documentFiles = new android.support.v4.provider.DocumentFile[1];
						// openOutputStream3 creates the document and stores it in
						// documentFiles[0], whose URI is then used for destFile2.
						os = OtgFileUtils.openOutputStream3(context, destFile2, documentFiles);
						destFile2 = new SafFile(context, documentFiles[0].getUri(), false,
								destFile2.getName());
					}
				} catch (Exception e2) {
					ErrorLogger.logError(e2);
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (SdCardPermissionHelper.hasAccessToPath(context, destFile2.getParentFile()
							.getAbsolutePath())) {
						try {
							// The writability probe runs once per instance; later failures go
							// straight to opening a SAF stream.
							if (!lollipopPermissionRequested) {
								lollipopPermissionRequested = true;

								boolean writable = LollipopFileUtils.isDirWritable(context,
										destFile2.getParentFile());
								if (!writable) {
									SdCardPermissionHelper.launchPermissionRequest(context,
											destFile2);
									lollipopPermissionError = true;
									// This exception is caught a few lines below, so os stays null
									// and the generic copy error is thrown with
									// lollipopPermissionError already set.
									throw new Exception(
											context.getString(R.string.lollipop_file_write_permission_error));
								}
							}

							{
								os = SdCardPermissionHelper.openOutputStream(context,
										destFile2.getParentFile(), destFile2.getName());

								// Later files in this run write through SAF without trying
								// FileOutputStream first.
								useSafStream = true;
							}
						} catch (Exception e2) {
							ErrorLogger.logError(e2);
							os = null;
						}
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					DocumentFileWriter dfw = new DocumentFileWriter(context.getContentResolver(),
							destFile2);
					try {
						os = dfw.openOutputStream();
					} catch (IOException e2) {
						ErrorLogger.logError(e2);
					} finally {
						if (os == null) {
							if (SdCardPermissionHelper.hasAccessToPath(context, destFile2
									.getParentFile().getAbsolutePath())) {
								// A failed open on a path the helper can reach marks a KitKat
								// permission problem for the End result.
								kitkatPermissionError = true;
							}
						}
					}
				}
			}
		}

		// No output route worked: the input is closed and the job fails with the copy error.
		if (os == null) {
			try {
				is.close();
			} catch (IOException e) {
				ErrorLogger.logError(e);
			}
			String err = context.getString(R.string.msg_failed_to_copy);
			throw new IOException(err);
		}

		try {
			// With the 4096-byte default, a 102400-byte file takes 25 reads, and updates are
			// requested on chunks 0, 5, 10, 15 and 20, which the one-second throttle may thin
			// further.
			int cntOfProgress = 0;
			do {
				int readCount;
				if (is != null)
					readCount = is.read(buffer);
				else
					readCount = -1;
				if (readCount == -1) {
					break;
				}
				// Cancel is checked after each read and before its write, leaving a partial target
				// behind.
				if (config.cancelFlag.get()) {
					break;
				}

				os.write(buffer, 0, readCount);

				this.currentFileDone += readCount;
				if (0 == cntOfProgress % 5) {
					updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
				}

				cntOfProgress++;
			} while (true);

		} finally {
			is.close();
			os.close();
			// Only files written through FileOutputStream are queued for scanning; SAF and OTG
			// writes are not.
			if ((os instanceof FileOutputStream) && mediaScanner != null && isMediaFile(destFile2)) {
				mediaScanner.addItem(destFile2.getAbsolutePath());
			}
		}

		// check that the full contents were copied
		String destFullPath;
		// A cancelled copy returns "" so callers never treat a partial file as moved.
		if (config.cancelFlag.get()) {
			destFullPath = "";
		} else if (srcFile.length() != destFile2.length()) {
			throw new IOException("Failed to copy full contents from '" + srcFile + "' to '"
					+ destFile2 + "'");
		} else {
			this.currentFileDone = this.currentFileSize;
			updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);
			if (preserveFileDate) {
				destFile2.setLastModified(srcFile.lastModified());
			}
			destFullPath = destFile2.getAbsolutePath();
		}

		return destFullPath;
	}

	/**
	 * Copies a directory tree breadth-first, creating each target directory before copying the
	 * files found in it.
	 */
	private void copyDirectory(Context context, File srcDir, File destDir, FileFilter filter,
			int conflictMode, boolean copyIfNewFalg, boolean preserveFileDate) throws IOException {
		ErrorLogger.logDebug(TAG, "copyDirectory");
		// The two queues advance in step: the n-th source directory polled always pairs with the
		// n-th destination path.
		Queue<File> isDirsToScan = new LinkedList<File>();
		isDirsToScan.add(srcDir);
		Queue<String> osDirsToScan = new LinkedList<String>();
		osDirsToScan.add(destDir.getAbsolutePath());

		while (!isDirsToScan.isEmpty() && !config.cancelFlag.get()) {
			File isSrcDir = isDirsToScan.poll();
			if (isSrcDir != null) {
				String destDirPath = osDirsToScan.poll();
				if (destDirPath == null)
					continue;

				File isDestDir = new File(destDirPath);

				// Every directory counts as one processed item, matching the child count it added
				// to totalCount when its parent was listed.
				this.processedCount++;
				this.currentFileDone = 0;
				this.currentFileSize = isDestDir.length();
				this.currentName = isDestDir.getName();
				updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);

				if (!isDestDir.exists()) {
					boolean created = false;
					// OTG directories are created as documents and rewrapped as SafFile so the
					// files copied into them resolve through SAF.
					if (OtgFileUtils.isOtgPath(destDirPath)) {
						android.support.v4.provider.DocumentFile documentFile = OtgFileUtils.getDocumentFile(context,
								isDestDir);
						if (documentFile != null) {
							isDestDir = new SafFile(context, documentFile.getUri(), true,
									isDestDir.getName());
						}
						try {
							if (!isDestDir.exists()) {
								created = OtgFileUtils.createDirectory(context, isDestDir);
								if (created) {
									documentFile = OtgFileUtils.getDocumentFile(context, isDestDir);
									if (documentFile != null) {
										isDestDir = new SafFile(context, documentFile.getUri(), true,
												isDestDir.getName());
									}
								}
							} else {
								created = true;
							}
						} catch (Exception e) {
							ErrorLogger.logError(e);
						}
						if (!created) {
							String err = context.getString(R.string.msg_failed_to_copy);
							throw new IOException(err);
						}
					} else {
						// With SAF active, a successful hasAccess on the new directory counts as
						// created.
						if (useSafStream) {
							try {
								created = SdCardPermissionHelper.hasAccess(context, isDestDir);
							} catch (Exception e) {
								ErrorLogger.logError(e);
							}

							if (!created) {
								useSafStream = false;
								String err = context.getString(R.string.msg_failed_to_copy);
								throw new IOException(err);
							}
						} else {
							// When mkdirs fails, Lollipop and later try the SAF route and switch
							// useSafStream on; KitKat with access reports a permission error.
							created = isDestDir.mkdirs();
							if (!created) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									if (SdCardPermissionHelper.hasAccessToPath(context,
                                            isDestDir.getParentFile().getAbsolutePath())) {
										try {
											boolean writable = LollipopFileUtils.isDirWritable(context,
													isDestDir.getParentFile());
											if (!writable) {
												SdCardPermissionHelper.launchPermissionRequest(context,
														isDestDir);
												lollipopPermissionError = true;
												// This exception is caught just below, so created
												// stays false and the generic copy error is what
												// propagates.
												throw new IOException(
														context.getString(R.string.lollipop_file_write_permission_error));
											} else {
												created = SdCardPermissionHelper.hasAccess(context,
														isDestDir);
											}
										} catch (Exception e) {
											ErrorLogger.logError(e);
										}

										if (!created) {
											String err = context.getString(R.string.msg_failed_to_copy);
											throw new IOException(err);
										}

										// SAF OutputStream 사용으로 전환한다
										useSafStream = true;
									}
								} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
										&& SdCardPermissionHelper.hasAccessToPath(context,
												isDestDir.getParentFile().getAbsolutePath())) {
									kitkatPermissionError = true;
									String err = context.getString(R.string.kitkat_file_write_permission_error);
									throw new IOException(err);
								}
							}
						}
					}
					// Only directories created in this pass get the source's modification time.
					if (preserveFileDate) {
						isDestDir.setLastModified(isSrcDir.lastModified());
					}
				}
				File[] isubfiles = isSrcDir.listFiles();
				if (isubfiles != null) {
					// Children are added to totalCount when listed; e.g. 1 of 1 done gives 100%,
					// and listing 4 children makes it 1 of 5, or 20%.
					totalCount += isubfiles.length;
					for (File file : isubfiles) {
						if (config.cancelFlag.get())
							return;
						if (file.isDirectory()) {
							isDirsToScan.add(file);
							osDirsToScan.add(isDestDir.getAbsolutePath() + File.separator
									+ file.getName());
						} else {
							if (file.isFile()) {
								// Files are copied as soon as their directory is listed;
								// subdirectories wait in the queue.
								copyFile(context, file, new File(isDestDir, file.getName()),
										conflictMode, preserveFileDate);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes a file, or a directory with everything below it; for a directory the returned value
	 * stays false even when all deletes work.
	 */
	private boolean deleteItem(Context context, File file) throws IOException {
		boolean ret = false;
		if (file == null)
			return ret;

		if (config.cancelFlag.get())
			return ret;

		if (file.isFile()) {
			ret = deleteFile(context, file);
		} else if (file.isDirectory()) {
			// check directory items
			ArrayList<File> dirsToScan = new ArrayList<File>();
			{
				Queue<File> scanDirs = new LinkedList<File>();
				scanDirs.add(file);
				dirsToScan.add(file);
				while (!scanDirs.isEmpty() && !config.cancelFlag.get()) {
					File directory = scanDirs.poll();
					if (directory != null) {
						File[] files = directory.listFiles();

						if (files != null) {
							// all dir + all files
							this.totalCount += files.length;
							for (File csubfile : files) {
								if (csubfile.isDirectory()) {
									scanDirs.add(csubfile);
									dirsToScan.add(csubfile);
								} else if (csubfile.isFile()) {
									// Files are deleted as found; directories are only recorded,
									// since they must be empty first.
									this.deleteItem(context, csubfile);
								}

								if (config.cancelFlag.get())
									break;
							}
						}
					}
				}
			}

			// Directories are deleted in reverse discovery order, so children go before parents:
			// found /d, /d/a, /d/a/b, deleted b, a, d.
			for (int i = dirsToScan.size() - 1; i >= 0 && !config.cancelFlag.get(); i--) {
				File csubfile = dirsToScan.get(i);
				deleteFile(context, csubfile);
			}
		}

		return ret;
	}

	/**
	 * Deletes one entry through the route that fits it, counting it as processed and, on success,
	 * in directoryCount or fileCount.
	 */
	private boolean deleteFile(Context context, File file) throws IOException {
		ErrorLogger.logDebug(TAG, "__deleteFile");

		boolean ret = false;
		if (file == null)
			return ret;

		if (config.cancelFlag.get())
			return ret;

		// Read before deleting, since isDirectory is false once the entry is gone.
		boolean isDirectory = file.isDirectory();
		this.processedCount++;
		this.currentName = file.getName();
		this.currentFileDone = 1;
		this.currentFileSize = 1;
		updateProgress(currentFileSize, currentFileDone, totalCount, processedCount);

		try {
			// OTG entries resolved as SafFile use their own delete.
			if (file instanceof SafFile) {
				ret = ((SafFile) file).delete();
			} else {
				// Once SAF is active, the result of checkWritable stands as the delete result, and
				// a false result or exception turns SAF off again.
				if (useSafStream) {
					try {
						ret = SdCardPermissionHelper.checkWritable(context,
								file.getParentFile(), file.getName());
						if (!ret) {
							useSafStream = false;
						}
					} catch (Exception e) {
						ErrorLogger.logError(e);
						useSafStream = false;
					}
				} else {
					ret = file.delete();

					if (ret) {
						if (ret && mediaScanner != null && isMediaFile(file)) {
							mediaScanner.addItem(file.getAbsolutePath());
						}
					} else {
						// A failed plain delete on Lollipop and later probes writability once,
						// then tries checkWritable and keeps SAF on if it succeeds.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							if (SdCardPermissionHelper.hasAccessToPath(context,
									file.getParentFile().getAbsolutePath())) {
								if (!lollipopPermissionRequested) {
									lollipopPermissionRequested = true;
									boolean writable = LollipopFileUtils.isDirWritable(context,
											file.getParentFile());
									if (!writable) {
										SdCardPermissionHelper.launchPermissionRequest(context,
												file);
										lollipopPermissionError = true;
										throw new IOException(
												context.getString(R.string.lollipop_file_write_permission_error));
									}
								}

								ret = SdCardPermissionHelper.checkWritable(context,
										file.getParentFile(), file.getName());

								if (ret == true) {
									// SAF OutputStream open check를 사용한다
									useSafStream = true;
								}
							}
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							// On KitKat a failed DocumentFileWriter delete on a reachable volume
							// sets kitkatPermissionError and fails the job.
							DocumentFileWriter dfw = new DocumentFileWriter(
									context.getContentResolver(), file);
							try {
								ret = dfw.delete();
							} catch (IOException e) {
								ErrorLogger.logError(e);
							} finally {
								if (!ret) {
									if (SdCardPermissionHelper.hasAccessToPath(context, file
											.getParentFile().getAbsolutePath())) {
										kitkatPermissionError = true;
										String err = context.getString(R.string.msg_failed_to_delete);
										throw new IOException(err);
									}
								}
							}
						}
					}
				}
			}
		} finally {
			// Counting in finally records a success even when code after it throws.
			if (ret) {
				if (isDirectory)
					directoryCount++;
				else
					fileCount++;
			}
		}

		return ret;
	}

	/**
	 * Deletes a moved source, emptying a directory first; returns false instead of throwing when
	 * anything fails.
	 */
	private boolean deleteQuietly(Context context, File fileOrDirectory) {
		ErrorLogger.logDebug(TAG, "deleteQuietly");
		if (fileOrDirectory == null)
			return false;

		if (config.cancelFlag.get())
			return false;

		try {
			// File.delete cannot remove a non-empty directory, so its contents go first; errors
			// there are ignored and the delete below still runs.
			if (fileOrDirectory.isDirectory()) {
				cleanDirectory(context, fileOrDirectory);
			}
		} catch (Exception ignored) {
		}

		try {
			boolean ret = fileOrDirectory.delete();
			if (ret) {
				if (ret && mediaScanner != null && isMediaFile(fileOrDirectory)) {
					mediaScanner.addItem(fileOrDirectory.getAbsolutePath());
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (SdCardPermissionHelper.hasAccessToPath(context, fileOrDirectory
							.getParentFile().getAbsolutePath())) {
						if (!lollipopPermissionRequested) {
							lollipopPermissionRequested = true;
							boolean writable = LollipopFileUtils.isDirWritable(context,
									fileOrDirectory.getParentFile());
							if (!writable) {
								SdCardPermissionHelper.launchPermissionRequest(context,
										fileOrDirectory);
								lollipopPermissionError = true;
								throw new IOException(
										context.getString(R.string.lollipop_file_write_permission_error));
							}
						}

						// checkWritable runs only after a permission request was made for this
						// instance.
						if (lollipopPermissionRequested) {
							ret = SdCardPermissionHelper.checkWritable(context,
									fileOrDirectory.getParentFile(), fileOrDirectory.getName());
						}
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (SdCardPermissionHelper.hasAccessToPath(context, fileOrDirectory
							.getParentFile().getAbsolutePath())) {
						DocumentFileWriter dfw = new DocumentFileWriter(
								context.getContentResolver(), fileOrDirectory);
						try {
							ret = dfw.delete();
						} catch (IOException e) {
							ErrorLogger.logError(e);
						}
					}
				}
			}
			return ret;
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Removes everything inside directory, going on past failures and throwing the last
	 * IOException once all children were tried.
	 */
	private void cleanDirectory(Context context, File directory) throws IOException {
		ErrorLogger.logDebug(TAG, "cleanDirectory");

		if (config.cancelFlag.get())
			return;

		// Missing or non-directory input is rejected with IllegalArgumentException; deleteQuietly
		// catches it.
		if (!directory.exists()) {
			String message = directory + " does not exist";
			throw new IllegalArgumentException(message);
		}

		if (!directory.isDirectory()) {
			String message = directory + " is not a directory";
			throw new IllegalArgumentException(message);
		}

		File[] files = directory.listFiles();
		if (files == null) {
			// null if security restricted
			throw new IOException("Failed to list contents of " + directory);
		}

		IOException exception = null;
		for (File file : files) {
			if (config.cancelFlag.get())
				break;
			try {
				deleteChild(context, file);
			} catch (IOException ioe) {
				exception = ioe;
			}
		}

		if (exception != null) {
			throw exception;
		}
	}

	/**
	 * Deletes one child: a directory through deleteDirectory, which calls cleanDirectory again, so
	 * the three methods recurse through the tree.
	 */
	private void deleteChild(Context context, File file) throws IOException {
		if (config.cancelFlag.get())
			return;

		if (file.isDirectory()) {
			deleteDirectory(context, file);
		} else {
			// A failed plain delete gets one SAF or DocumentFileWriter try before it is reported
			// as an IOException.
			if (!file.delete()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (SdCardPermissionHelper.hasAccessToPath(context, file.getParentFile()
							.getAbsolutePath())) {
						if (lollipopPermissionRequested) {
							if (SdCardPermissionHelper.checkWritable(context, file.getParentFile(),
									file.getName())) {
								return;
							}
						}
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (SdCardPermissionHelper.hasAccessToPath(context, file.getParentFile()
							.getAbsolutePath())) {
						DocumentFileWriter dfw = new DocumentFileWriter(
								context.getContentResolver(), file);
						try {
							if (dfw.delete()) {
								return;
							}
						} catch (IOException e) {
							ErrorLogger.logError(e);
						}
					}
				}

				String message = "Unable to delete file: " + file;
				throw new IOException(message);
			} else {
				if (mediaScanner != null && isMediaFile(file)) {
					mediaScanner.addItem(file.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * An already missing directory is treated as deleted; otherwise it is emptied and then
	 * removed.
	 */
	private void deleteDirectory(Context context, File directory) throws IOException {
		ErrorLogger.logDebug(TAG, "deleteDirectory");

		if (config.cancelFlag.get())
			return;

		if (!directory.exists()) {
			return;
		}

		cleanDirectory(context, directory);
		if (!directory.delete()) {
			String message = "Unable to delete directory " + directory + ".";
			throw new IOException(message);
		}
	}

	/**
	 * The arguments are not read; the message is built from the fields. Sends at most one event
	 * per second, from the worker or the Timer thread.
	 */
	private synchronized void updateProgress(Long... progress) {
		if ((System.currentTimeMillis() - lastUpdateTime) > 1000) {
			String nextDisplayName;
			// Compares references, so the shortened text is rebuilt whenever a different String
			// object is assigned to currentName.
			if (lastName != this.currentName) {
				lastName = this.currentName;
				// Names over 50 characters keep their last 50 after "...", so a 60-character name
				// loses its first 10.
				if (lastName != null && lastName.length() > 50)
					nextDisplayName = "..." + lastName.substring(lastName.length() - 50);
				else
					nextDisplayName = lastName;

				displayName = nextDisplayName;
			} else
				nextDisplayName = displayName;

			String nextDisplayJobTitle;
			if (lastJobTitle != this.jobTitle) {
				lastJobTitle = this.jobTitle;
				if (lastJobTitle != null && lastJobTitle.length() > 50)
					nextDisplayJobTitle = "..." + lastJobTitle.substring(lastJobTitle.length() - 50);
				else
					nextDisplayJobTitle = lastJobTitle;

				displayJobTitle = nextDisplayJobTitle;
			} else
				nextDisplayJobTitle = displayJobTitle;

			String strProgress = "";
			// Deletes show "7/20"; copies and moves show "(7/20) 35%", the percentage truncated by
			// the int cast.
			if (config.command == HiddenzoneService.Command.DELETE_FILE) {
				strProgress = String.format("%d/%d", processedCount, totalCount);
			} else {
				int progress2 = (int) ((((double) processedCount) / totalCount) * 100);
				strProgress = String.format("(%d/%d) %d%%", processedCount, totalCount, progress2);
			}
			
			final JobProgress msg = new JobProgress(JobPhase.Update, strProgress, config.cancelFlag.get());

			dispatchProgress(msg, nextDisplayName, nextDisplayJobTitle);
		}
	}

	/**
	 * Stamps the task's counters onto msg, hands it to the service on the calling thread, then
	 * posts the same object to the UI thread for EventBus listeners.
	 */
	private synchronized void dispatchProgress(final JobProgress msg, final String currentName, final String jobTitle) {
		msg.doneSize = currentFileSize;
		msg.doneFiles = currentFileDone;
		msg.totalCount = totalCount;
		msg.processedCount = processedCount;
		msg.title = currentName;
		msg.currentName = jobTitle;
		
		switch (config.command) {
		case COPY_FILE:
			service.handleJobEvent(EventBusHelper.EventType.CopyFile, msg);
			break;
		case MOVE_FILE:
			service.handleJobEvent(EventBusHelper.EventType.MoveFile, msg);
			break;
		case DELETE_FILE:
			service.handleJobEvent(EventBusHelper.EventType.DeleteFile, msg);
			break;
		default:
			break;
		}

		ImageViewerApp app = ImageViewerApp.getInstance();
		// Both consumers receive the same msg instance, so changes one makes are visible to the
		// other.
		app.uiHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (config.command) {
				case COPY_FILE:
					EventBusHelper.postEvent(new EventBusHelper.BusEvent(EventBusHelper.EventType.CopyFile, msg));
					break;
				case MOVE_FILE:
					EventBusHelper.postEvent(new EventBusHelper.BusEvent(EventBusHelper.EventType.MoveFile, msg));
					break;
				case DELETE_FILE:
					EventBusHelper.postEvent(new EventBusHelper.BusEvent(EventBusHelper.EventType.DeleteFile, msg));
					break;
				default:
					break;
				}
			}
		});
		
		// Every dispatch restarts the throttle window used by updateProgress and the timer.
		lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * One finished move, from source to target; done marks pairs already matched to a MediaStore
	 * row.
	 */
	class MovedFilePair {
		public File source;
		public File target;
		public boolean done;

		public MovedFilePair(File source, File target) {
			this.source = source;
			this.target = target;
			this.done = false;
		}
	}

	// file type code의 상위 bit로 media file 여부를 확인한다
	private boolean isMediaFile(File f) {
		boolean ret = false;
		if (f.isFile()) {
			// Only the bits masked by 0xF0 of the type code are compared; e.g. a code of 0x31
			// masks to 0x30, which is 48 and accepted. Directories are never media files.
			int fileTypeCode = FileUtils2.getFileTypeCodeOfName(f.getName()) & 0x000000F0;
			switch (fileTypeCode) {
			case 16:
			case 48:
			case 64:
				ret = true;
				break;

			default:
				break;
			}
		}

		return ret;
	}
}
