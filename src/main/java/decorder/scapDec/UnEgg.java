/*
 * Wraps a native egg-archive library that is loaded once, when the class initializes. Each *Task
 * method calls its native counterpart only if that load succeeded; otherwise it returns
 * RESULT_ERROR, or null for the file-info list. Per-file and progress callbacks are passed to
 * every EggListener in the shared static listeners vector. Callers fill that vector through
 * addListener and empty it through removeListener or clearListener. On Lollipop and later,
 * getFileDescriptor and createFolder reach storage through the permission helpers.
 */
package decorder.scapDec;

import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import java.io.File;
import java.util.Vector;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.archive.egg.EggListener;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;

public class UnEgg {
	/**
	 * Status codes that callers compare against native results. The only one produced in Java is
	 * RESULT_ERROR, which the wrappers return when the library failed to load.
	 */
	public static final int RESULT_ERROR = -1;
	public static final int Result_Success = 0;
	public static final int Result_Skip = 1;
	public static final int Result_NeedMoreStream = 18;
	public static final int Result_NoPassword = 19;
	public static final int Result_InvaildPassword = 20;

	/**
	 * Set only by the static initializer and never reset, so after a failed load every wrapper
	 * below skips its native call for the life of the class.
	 */
	private static boolean gLoadLibFail = false;
	static {
		try {
			System.loadLibrary("egg");
		} catch (UnsatisfiedLinkError e) {
			gLoadLibFail = true;
			ErrorLogger.logException(e);
			// The toast is posted to the app's UI handler and runs on that handler's thread, not
			// on the thread that triggered class loading. Any exception while building or showing
			// it is only logged.
			ImageViewerApp.instance.uiHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						String msg = ImageViewerApp.instance.getString(R.string.error_failed_to_load_egg_so);
						if (FileIntentHelper.isX86Device()) {
							msg += ("\n" + ImageViewerApp.instance.getString(R.string.error_not_support_x86_7zip_so));
						}
						ToastUtil.showToastWithDuration(ImageViewerApp.instance, msg, Toast.LENGTH_SHORT);
					} catch (Exception e) {
						ErrorLogger.logException(e);
					}
				}
			});
			String msg = e.getMessage();
			if (msg == null)
				msg = "";
			new Exception(msg);
		}
	}

	/**
	 * Shared by every caller. Each dispatch method loops over a toArray snapshot, so a listener
	 * may add or remove listeners during a callback without disturbing the loop.
	 */
	public static Vector<EggListener> listeners = new Vector<EggListener>();

	// 리스트 뽑기용 파일명 (확장자 제한은 없음)
	public static int printListTask(String argv, int[] nargcArray) {
		int ret = 0;
		if (!gLoadLibFail) {
			// nargcArray is passed unchanged as the native parameter named charset.
			ret = printList(argv, nargcArray);
		} else {
			ret = RESULT_ERROR;
		}
		return ret;
	}

	public static String[] getFileInfoListTask(String argv) {
		String[] ret = null;
		if (!gLoadLibFail) {
			// A null result means either a failed library load or a null native result; callers
			// cannot tell the two apart.
			ret = getFileInfoList(argv);
		} else {
			ret = null;
		}
		return ret;
	}

	// 풀기용 (확장자 제한은 없음)
	public static int extractTask(String argv, String argv2, String psw, String encStr) {
		int ret = 0;
		if (!gLoadLibFail) {
			ret = extract(argv, argv2, psw, encStr);
		} else {
			ret = RESULT_ERROR;
		}
		return ret;
	}

	// 개별파일 풀기용 (확장자 제한은 없음)
	public static int selExtractTask(String argv, String argv2, String psw, String encStr, int idx) {
		int ret = 0;
		if (!gLoadLibFail) {
			ret = selExtract(argv, argv2, psw, encStr, idx);
		} else {
			ret = RESULT_ERROR;
		}
		return ret;
	}

	// 개별파일 배열압축풀기용 (확장자 제한은 없음)
	public static int selArrExtractTask(String argv, String argv2, String psw, String encStr, long[] idxArray, int selSize) {
		int ret = 0;
		if (!gLoadLibFail) {
			ret = selArrExtract(argv, argv2, psw, encStr, idxArray, selSize);
		} else {
			ret = RESULT_ERROR;
		}
		return ret;
	}

	public static int cancelTask() {
		int ret = 0;
		if (!gLoadLibFail) {
			// Returns RESULT_ERROR when the library is missing, so a cancel with nothing to cancel
			// reads as an error.
			ret = cancel();
		} else {
			ret = RESULT_ERROR;
		}
		return ret;
	}

	/**
	 * Logs each status string as its own debug entry under the UnEgg tag. A null array throws
	 * NullPointerException.
	 */
	public static void notifyStatus(String arr[]) {
		for (int i = 0; i < arr.length; i++) {
			ErrorLogger.logDebug("UnEgg", arr[i]);
		}
	}

	public static void onFileStart(String filename) {
		ErrorLogger.logDebug("UnEgg", "onFileStart " + filename);
		for (EggListener l : listeners.toArray(new EggListener[0])) {
			l.onFileStart(filename);
		}
	}

	public static void onFileEnd(String filename) {
		ErrorLogger.logDebug("UnEgg", "onFileEnd " + filename);
		for (EggListener l : listeners.toArray(new EggListener[0])) {
			l.onFileEnd(filename);
		}
	}

	public static void onProgressUpdate(int progress) {
		for (EggListener l : listeners.toArray(new EggListener[0])) {
			l.onProgress(progress);
		}
	}

	public static native int printList(String file, int[] charset);
	public static native String[] getFileInfoList(String file);
	public static native int extract(String file, String keyword, String psw, String encoding);
	public static native int selExtract(String file, String keyword, String psw, String encoding, int idx);
	public static native int selArrExtract(String file, String keyword, String psw, String encoding, long idxArray[], int selSize);
	public static native int cancel();

	/**
	 * Returns -1 before Lollipop, or when access to path is not granted. Returns 0 for an existing
	 * directory without opening anything. Otherwise it resolves a DocumentFile with the
	 * CREATE_FILE operation, opens it read-write and detaches the raw descriptor, which the caller
	 * then owns and must close. Any exception, including one from a null DocumentFile, is logged
	 * and leaves the result at -1.
	 */
	public static int getFileDescriptor(String path) {
		int fd = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (SdCardPermissionHelper.hasAccessToPath(ImageViewerApp.instance, path)) {
				try {
					File fl = new File(path);
					if (fl.exists() && fl.isDirectory()) {
						fd = 0;
					} else {
						Uri treeUri = null;
						DocumentFile df = LollipopFileUtils.getDocumentFile(ImageViewerApp.instance, new File(path), false, true, LollipopFileUtils.DocumentOperation.CREATE_FILE);
						treeUri = df.getUri();
						fd = ImageViewerApp.instance.getContentResolver().openFileDescriptor(treeUri, "rw").detachFd();
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
		}
		return fd;
	}

	/**
	 * Returns true if path is already a directory, or else the result of the helper's
	 * createDirectory. Returns false before Lollipop, without access to path, or on any exception.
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

	public static void addListener(EggListener l) {
		// Duplicates are detected with equals, so registering the same listener twice still gives
		// one callback per event.
		if (listeners.contains(l) == false) {
			listeners.add(l);
		}
	}

	public static void removeListener(EggListener l) {
		listeners.remove(l);
	}

	public static void clearListener() {
		listeners.clear();
	}

}
