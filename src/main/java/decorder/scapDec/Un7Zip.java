/*
 * Java side of a native 7-Zip and Zip archiver: a static block loads the library, task wrappers
 * call the native extract and list functions, and static callbacks relay file and progress events
 * to registered ArchiveCallback listeners. gLoadLibFail, set during loading, decides whether the
 * wrappers reach native code at all. getFileDescriptor, createFolder and deleteFile perform file
 * operations on paths that need Lollipop SD card access. All state is static and shared by every
 * caller.
 */
package decorder.scapDec;

import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import java.io.File;
import java.util.Vector;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.archive.ArchiveCallback;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;

public class Un7Zip {
	// 7-Zip return codes
	public static final int RESULT_KSUCCESS = 0;
	public static final int RESULT_KWARNING = 1;
	public static final int RESULT_KFATAL_ERROR = 2;

	public static final int RESULT_KUSER_ERROR = 7;
	public static final int RESULT_KMEMORY_ERROR = 8;

	public static final int RESULT_KNOPASSWORD_ERROR = 20;
	public final static int RESULT_KINVALIDPASSWORD_ERROR = 21;

	public final static int RESULT_KUSERBREAK = 255;


	/**
	 * Set by the static block when loading fails; every task wrapper then returns
	 * RESULT_KFATAL_ERROR, and cancelTask returns 0, without touching native code.
	 */
	private static boolean gLoadLibFail = false;
	static {
		try{
			System.loadLibrary("7za");
		}catch(UnsatisfiedLinkError ex){
			gLoadLibFail = true;
			ErrorLogger.logError(ex);

			// The failure is shown as a toast posted to the app's UI handler, so it runs on that
			// handler's thread; x86 devices get an extra line of text.
			ImageViewerApp.instance.uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						String errMsg = ImageViewerApp.instance.getString(R.string.error_failed_to_load_7zip_so);
						if (FileIntentHelper.isX86Device()) {
							errMsg += "\n" + ImageViewerApp.instance.getString(R.string.error_not_support_x86_7zip_so);
						}
						ToastUtil.showToastWithDuration(ImageViewerApp.instance, errMsg, Toast.LENGTH_SHORT);
					}catch(Exception e){
						ErrorLogger.logError(e);
					}
				}
			});
		}
	}

	private static String TAG = "7zaJNI";
	/**
	 * Vector is synchronised, and each callback iterates over a toArray snapshot, so listeners
	 * added or removed during a notification do not affect the current pass.
	 */
	public static Vector<ArchiveCallback> listeners = new Vector<ArchiveCallback>();
	
	/**
	 * notifyStatus and onNotifyValue only log and never reach listeners.
	 */
	public static void notifyStatus(final String[] statusInfos) {
		for (int i = 0; i < statusInfos.length; i++) {
			ErrorLogger.logDebug(TAG, statusInfos[i]);
		}
	}

	public static void onNotifyValue(final String value) {
		ErrorLogger.logDebug(TAG, value);
	}

	/**
	 * Forwards the file name to each listener's onFile; onFileEnd, onProgressUpdate,
	 * onTotalFileCnt and onFileInfoList follow the same snapshot pattern with their own listener
	 * methods.
	 */
	public static void onFileStart(String fileName, int val) {
		ErrorLogger.logDebug(TAG, "onFileStart: " + fileName);

		for (ArchiveCallback listener : listeners.toArray(new ArchiveCallback[0])) {
			listener.onFile(fileName);
		}
	}

	public static void onFileEnd(String fileName, int val) {
		ErrorLogger.logDebug(TAG, "onFileEnd: " + fileName);
		for (ArchiveCallback listener : listeners.toArray(new ArchiveCallback[0])) {
			listener.onMessage(fileName);
		}
	}

	public static void onProgressUpdate(int val) {
		for (ArchiveCallback listener : listeners.toArray(new ArchiveCallback[0])) {
			listener.onProgress(val);
		}
	}

	public static void onTotalFileCnt(int val) {
		ErrorLogger.logDebug(TAG, "onTotalFileCnt: " + val);
		for (ArchiveCallback listener : listeners.toArray(new ArchiveCallback[0])) {
			listener.onError(val);
		}
	}

	public static void onFileInfoList(String[] fileInfoList) {
		ErrorLogger.logDebug(TAG, "onFileInfoList: " + fileInfoList.length);
		for (ArchiveCallback listener : listeners.toArray(new ArchiveCallback[0])) {
			listener.onFiles(fileInfoList);
		}
	}

	/**
	 * Returns a raw descriptor opened read-write through a DocumentFile, or -1 before Lollipop,
	 * without access to the path, when the path is an existing directory, or on any exception.
	 */
	public static int getFileDescriptor(String filePath) {
		int fd = -1;
		try{
			//확장 SDCard 접근 허가가 필요한 경우
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(ImageViewerApp.instance, filePath)) {
				// This inner catch logs a failed document lookup or open and leaves fd at -1.
				try {
					File testFile = new File(filePath);
					if (testFile.exists() == false || testFile.isDirectory() == false) {
						DocumentFile file = null;
						file = LollipopFileUtils.getDocumentFile(ImageViewerApp.instance, new File(filePath), false, true, LollipopFileUtils.DocumentOperation.CREATE_FILE);
						ParcelFileDescriptor descriptor = ImageViewerApp.instance.getContentResolver().openFileDescriptor(file.getUri(), "rw");
						// detachFd hands ownership of the descriptor to the caller, which must
						// close it; the ParcelFileDescriptor no longer closes it.
						fd = descriptor.detachFd();
					}
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
		return fd;
	}

	/**
	 * Returns true when the path is already a directory; otherwise a directory is created only on
	 * Lollipop or later with SD card access, and every other case gives false.
	 */
	public static boolean createFolder(String folderPath) {
		boolean ret = true;
		File file = new File(folderPath);
		//if file not exist or if not folder
		if (file.exists() == false || file.isDirectory() == false) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (SdCardPermissionHelper.hasAccessToPath(ImageViewerApp.instance, folderPath)) {
					try {
						ret = LollipopFileUtils.createDirectory(ImageViewerApp.instance, file);
					} catch (Exception e) {
						ErrorLogger.logError(e);
						ret = false;
					}
				} else {
					ret = false;
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Returns true for a missing path. For an existing one, deletion needs Lollipop and access; an
	 * existing directory then leaves ret true without being deleted, and an exception gives false.
	 */
	public static boolean deleteFile(String filePath) {
		boolean ret = true;
		File file = new File(filePath);
		if (file.exists()) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(ImageViewerApp.instance, filePath)) {
					file = new File(filePath);
					if (file.isFile()) {
						ret = file.delete();
					}
				} else {
					ret = false;
				}
			} catch (Exception e) {
				ErrorLogger.logError(e);
				ret = false;
			}
		}
		return ret;
	}

	public static void addListener(ArchiveCallback listener) {
		// Duplicates, judged by equals, are ignored, so a listener is notified once per event.
		if (listeners.contains(listener) == false) {
			listeners.add(listener);
		}
	}

	public static void removeListener(ArchiveCallback listener) {
		listeners.remove(listener);
	}

	public static void clearListener() {
		listeners.clear();
	}




	/**
	 * Each task wrapper returns RESULT_KFATAL_ERROR when the library failed to load and otherwise
	 * the native result unchanged; the initial -1 is overwritten in both branches.
	 */
	public static int extract7ZipTask(String zip, String dstPath, String passwd, int limit) {
		int ret = -1;
		if (gLoadLibFail == false) {
			ret = extract7Zip(zip, dstPath, passwd, limit);
		} else {
			ret = Un7Zip.RESULT_KFATAL_ERROR;
		}
		return ret;
	}

	public static int extract7ZipPasswordTask(String zip, String dstPath, String filter, String passwd, int limit) {
		int ret = -1;
		if (gLoadLibFail == false) {
			ret = extract7ZipPassword(zip, dstPath, filter, passwd, limit);
		} else {
			ret = Un7Zip.RESULT_KFATAL_ERROR;
		}
		return ret;
	}

	public static int list7ZipTask(String zip, String dstPath, String passwd, int limit) {
		int ret = -1;
		if (gLoadLibFail) {
			ret = Un7Zip.RESULT_KFATAL_ERROR;
		} else {
			ret = list7Zip(zip, dstPath, passwd, limit);
		}
		return ret;
	}

	/**
	 * indices and numIndices are passed to native code as given; the wrapper does not compare
	 * numIndices with the array length.
	 */
	public static int selArrExtractTask(String zip, String dstPath, String filter, String passwd, int id, long[] indices, int numIndices) {
		int ret = -1;
		if (gLoadLibFail) {
			ret = Un7Zip.RESULT_KFATAL_ERROR;
		} else {
			ret = selArrExtract(zip, dstPath, filter, passwd, id, indices, numIndices);
		}
		return ret;
	}

	public static int cancelTask() {
		int cancel = 0;
		if(gLoadLibFail == false){
			cancel = cancel();
		}
		return cancel;
	}


	/**************Zip********************/
	public static int extractZipTask(String zip, String dstPath, String passwd, String mode) {
		int ret = -1;
		if (gLoadLibFail) {
		    ret = Un7Zip.RESULT_KFATAL_ERROR;
		} else {
		    ret = extractZip(zip, dstPath, passwd, mode);
		}
		return ret;
	}

	public static int extractZipPassword2Task(String zip, String dstPath, String filter, String passwd, String mode) {
		int ret = -1;
		if (gLoadLibFail) {
		    ret = Un7Zip.RESULT_KFATAL_ERROR;
		} else {
		    ret = extractZipPassword2(zip, dstPath, filter, passwd, mode);
		}
		return ret;
	}

	public static int listZipTask(String zip, String dstPath, String passwd, String mode) {
		int ret = -1;
		if (gLoadLibFail) {
		    ret = Un7Zip.RESULT_KFATAL_ERROR;
		} else {
		    ret = listZip(zip, dstPath, passwd, mode);
		}
		return ret;
	}

	public static int selArrZipExtractTask(String zip, String dstPath, String filter, String passwd, String mode, long[] indices, int numIndices) {
		int ret = -1;
		if (gLoadLibFail) {
		    ret = Un7Zip.RESULT_KFATAL_ERROR;
		} else {
		    ret = selArrZipExtract(zip, dstPath, filter, passwd, mode, indices, numIndices);
		}
		return ret;
	}

	public native static int a7za_print_usage();
	public native static int archive7ZipPassword(String zipFileName, String fileList, String encrypt, String passwd, String compressLevel, String customRoot);
	public native static int archive7ZipPassword2(String zipFileName, String fileList, String encrypt, String passwd, String compressLevel, String customRoot,
                                                  String zipBaseDir, String extraParam);
	public native static int archiveZipPassword(String zipFileName, String fileList, String encrypt, String passwd, String compressLevel,
                                                String customRoot, String bKeepAndroidHiddenFile, String forceStore, String newId, ArchiveCallback callback);
	public native static int cancel();
	/**
	 * Only these two natives are private, so they are reached only through the task wrappers that
	 * check gLoadLibFail; the public natives can be called directly.
	 */
	private native static int extract7Zip(String zip, String dstPath, String passwd, int limit);
	private native static int extract7ZipPassword(String zip, String dstPath, String filter, String passwd, int limit);
	public native static int extractZip(String zip, String dstPath, String passwd, String mode);
	public native static int extractZipPassword2(String zip, String dstPath, String filter, String passwd, String mode);
	public native static int getProgressValue();
	public native static int list7Zip(String zip, String dstPath, String passwd, int limit);
	public native static int listZip(String zip, String dstPath, String passwd, String mode);
	public native static int selArrExtract(String zip, String dstPath, String filter, String passwd, int id, long[] indices, int numIndices);
	public native static int selArrZipExtract(String zip, String dstPath, String filter, String passwd, String mode, long[] indices, int numIndices);
}
