/*
 * A deprecated JNI binding to the createzips library, which load() brings in on demand. Its
 * private natives are reached only through wrappers that return 0 or false, or do nothing, until
 * loaded is true. Progress and file-start events are forwarded to each ZipNativeListener in the
 * public listeners vector.
 */
package decorder.scapDec;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.archive.ZipNativeListener;

@Deprecated
public class ZipNative {

	public static AtomicBoolean loaded = new AtomicBoolean(false);

	/**
	 * If loadLibrary throws, loaded stays false and the error goes to the caller, so a later call
	 * tries the load again.
	 */
	public static void load() {
		if (!loaded.get()) {
			System.loadLibrary("createzips");
			loaded.set(true);
		}
	}

	public static Vector<ZipNativeListener> listeners = new Vector<ZipNativeListener>();

	public static void onProgressUpdate(int progress) {
		for (ZipNativeListener l : listeners.toArray(new ZipNativeListener[0])) {
			l.onProgressUpdate(progress);
		}
	}

	public static void onFileStart(String filename, int type) {
		for (ZipNativeListener l : listeners.toArray(new ZipNativeListener[0])) {
			l.onFileStart(filename, type);
		}
	}

	/**
	 * File-end events reach no listener.
	 */
	public static void onFileEnd(String filename, int type) {
	}

	public static void clearListener() {
		listeners.clear();
	}

	private static native int OpenZipFile(String szFileName, int nSubDirMode, int filter);
	private static native boolean Encrypt(String szSrcFile, String szInfoFile, String szPwd, String szDestFolder, String charset);
	private static native void Close();
	private static native void Cancel();

	/**
	 * 직접호출 막기위해 wrapper로 감싼다.
	 */
	public static int OpenZipFileWrapper(String szFileName, int nSubDirMode, int filter) {
		// Returns 0 when the library is not loaded, which cannot be told apart from a native
		// result of 0.
		int ret = 0;
		if (loaded.get()) {
			ret = OpenZipFile(szFileName, nSubDirMode, filter);
		}
		return ret;
	}

	public static boolean EncryptWrapper(String szSrcFile, String szInfoFile, String szPwd, String szDestFolder, String charset) {
		// False covers both a library that is not loaded and a native failure.
		boolean ret = false;
		if (loaded.get()) {
			ret = Encrypt(szSrcFile, szInfoFile, szPwd, szDestFolder, charset);
		}
		return ret;
	}

	public static void CloseWrapper() {
		if (loaded.get()) {
			Close();
		}
	}

	public static void CancelWrapper() {
		if (loaded.get()) {
			Cancel();
		}
	}
}
