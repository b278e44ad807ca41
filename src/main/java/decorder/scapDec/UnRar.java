/*
 * Acts as the JNI bridge to the unrar-jni library, which is loaded in the static initializer. The
 * private natives are reached only through the *Task wrappers. Those wrappers return ERAR_FAIL
 * when the load failed, except cancelTask, which returns 0. Each callback logs under TAG and
 * forwards to every ArchiveCallback in the shared listeners vector: file start goes to onFile,
 * file end to onMessage, progress to onProgress, the total count to onError and the info list to
 * onFiles. getFileDescriptor and createFolder provide storage access on Lollipop and later.
 */
package decorder.scapDec;

import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.Vector;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.archive.ArchiveCallback;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;

public class UnRar {
	/**
	 * Result codes that callers compare against native returns. Java itself only ever produces
	 * ERAR_FAIL, and only when the library did not load.
	 */
	public static final int ERAR_SUCCESS = 0;
	public static final int ERAR_END_ARCHIVE = 10;
	public static final int ERAR_NO_MEMORY = 11;
	public static final int ERAR_BAD_DATA = 12;
	public static final int ERAR_BAD_ARCHIVE = 13;
	public static final int ERAR_UNKNOWN_FORMAT = 14;
	public static final int ERAR_EOPEN = 15;
	public static final int ERAR_ECREATE = 16;
	public static final int ERAR_ECLOSE = 17;
	public static final int ERAR_EREAD = 18;
	public static final int ERAR_EWRITE = 19;
	public static final int ERAR_SMALL_BUF = 20;
	public static final int ERAR_UNKNOWN = 21;
	public static final int ERAR_MISSING_PASSWORD = 22;
	public static final int ERAR_EREFERENCE = 23;
	public static final int ERAR_BAD_PASSWORD = 24;
	
	public static final int ERAR_FAIL	= -1;

	private static String TAG = "UnRarJNI";

	/**
	 * sLoaded and gLoadLibFail are both set by the static initializer, in opposite directions.
	 * isLoaded reports the first, and the wrappers test the second.
	 */
	protected static boolean sLoaded = false;
	public static boolean isLoaded() {
		return sLoaded;
	}

	private static boolean gLoadLibFail = false;
	static {
		try {
			System.loadLibrary("unrar-jni");
			sLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			gLoadLibFail = true;
			ErrorLogger.logException(e);
		}
	}

	public static Vector<ArchiveCallback> listeners = new Vector<ArchiveCallback>();

	/**
	 * These natives are private, so callers must go through the *Task wrappers, which check that
	 * the library loaded.
	 */
	private static native int extractRar(String archivePath, String destPath, String password, int destPathIsFile);
	private static native int listRar(String archivePath, String password);
	private static native int selArrExtract(String archivePath, String destPath, String password, long[] idxArray, int selSize);
	private static native int cancel();

	// 풀기용 (확장자 제한은 없음)
	public static int extractRarTask(String archivePath, String destPath, String password, int destPathIsFile) {
		int ret = 0;
		if (!gLoadLibFail) {
			ret = extractRar(archivePath, destPath, password, destPathIsFile);
		} else {
			ret = ERAR_FAIL;
		}
		return ret;
	}

	// 리스트 뽑기용 파일명 (확장자 제한은 없음)
	public static int listRarTask(String archivePath, String password) {
		int ret = 0;
		if (!gLoadLibFail) {
			ret = listRar(archivePath, password);
		} else {
			ret = ERAR_FAIL;
		}
		return ret;
	}

	// 개별파일 풀기용 (확장자 제한은 없음)
	public static int selArrExtractTask(String archivePath, String destPath, String password, long[] idxArray, int selSize) {
		int ret = 0;
		if (!gLoadLibFail) {
			ret = selArrExtract(archivePath, destPath, password, idxArray, selSize);
		} else {
			ret = ERAR_FAIL;
		}
		return ret;
	}

	/**
	 * When the library is missing this returns 0 without calling anything, which is the same value
	 * as ERAR_SUCCESS.
	 */
	public static int cancelTask() {
		int ret = 0;
		if (!gLoadLibFail) {
			ret = cancel();
		}
		return ret;
	}
	
	/**
	 * Logs each string as its own debug entry under TAG. A null array throws NullPointerException.
	 */
	public static void notifyStatus(String arr[]) {
		for (int i = 0; i < arr.length; i++) {
			ErrorLogger.logDebug(TAG, arr[i]);
		}
	}
	
	public static void onNotifyValue(String value) {
		ErrorLogger.logDebug(TAG, value);
	}

	public static void onFileStart(String filename, int order) {
		ErrorLogger.logDebug(TAG, "onFileStart: " + filename);
		// Forwards only the file name, to each listener's onFile.
		for (ArchiveCallback l : listeners.toArray(new ArchiveCallback[0])) {
			l.onFile(filename);
		}
	}

	public static void onFileEnd(String filename, int order) {
		ErrorLogger.logDebug(TAG, "onFileEnd: " + filename);
		for (ArchiveCallback l : listeners.toArray(new ArchiveCallback[0])) {
			// The finished file name is delivered through each listener's onMessage.
			l.onMessage(filename);
		}
	}

	public static void onProgressUpdate(int progress) {
		ErrorLogger.logDebug(TAG, "onProgressUpdate: " + progress);
		for (ArchiveCallback l : listeners.toArray(new ArchiveCallback[0])) {
			l.onProgress(progress);
		}
	}

	public static void onTotalFileCnt(int cnt) {
		ErrorLogger.logDebug(TAG, "onTotalFileCnt: " + cnt);
		for (ArchiveCallback l : listeners.toArray(new ArchiveCallback[0])) {
			// The total file count is delivered through each listener's onError(int).
			l.onError(cnt);
		}
	}

	public static void onFileInfoList(String fileInfoList[]) {
		// The log line reads the array length, so a null array throws before any listener is
		// called.
		ErrorLogger.logDebug(TAG, "onFileInfoList: " + fileInfoList.length);
		for (ArchiveCallback l : listeners.toArray(new ArchiveCallback[0])) {
			l.onFiles(fileInfoList);
		}
	}

	/**
	 * Unlike UnEgg, there is no directory check: on Lollipop or later with access to path, it
	 * always resolves a DocumentFile with CREATE_FILE, opens it read-write and detaches the
	 * descriptor for the caller to close. Otherwise, or on any logged exception, it returns -1.
	 */
	public static int getFileDescriptor(String path) {
		int fd = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (SdCardPermissionHelper.hasAccessToPath(ImageViewerApp.instance, path)) {
				try {
					Uri treeUri = null;
					DocumentFile df = LollipopFileUtils.getDocumentFile(ImageViewerApp.instance, new File(path), false, true, LollipopFileUtils.DocumentOperation.CREATE_FILE);
					treeUri = df.getUri();
					fd = ImageViewerApp.instance.getContentResolver().openFileDescriptor(treeUri, "rw").detachFd();
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
		}
		return fd;
	}

	/**
	 * Returns true if path already is a directory, or else the helper's createDirectory result.
	 * Returns false before Lollipop, without access to path, or on any exception.
	 */
	public static boolean createFolder(String path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (SdCardPermissionHelper.hasAccessToPath(ImageViewerApp.instance, path)) {
				try {
					File fl = new File(path);
					if (fl.exists() && fl.isDirectory()) {
						return true;
					} else {
						return LollipopFileUtils.createDirectory(ImageViewerApp.instance, fl);
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
		}
		return false;
	}
	
	public static void addListener(ArchiveCallback l) {
		// Duplicates are detected with equals, so each listener receives an event once.
		if (listeners.contains(l) == false) {
			listeners.add(l);
		}
	}

	public static void removeListener(ArchiveCallback l) {
		listeners.remove(l);
	}

	public static void clearListener() {
		listeners.clear();
	}
}
