/*
 * A deprecated JNI binding to the unzips library, loaded in a static initializer with no catch. A
 * load failure therefore aborts class initialization, and later uses of the class fail. All
 * natives are public and are called directly. Progress and file-start events go to each
 * ZipNativeListener in the public listeners vector, which callers fill directly, since the class
 * has no add method.
 */
package decorder.scapDec;

import java.util.Vector;

import org.test.flashtest.archive.ZipNativeListener;

@Deprecated
public class UnZipNative {

	static {
		System.loadLibrary("unzips");
	}

	public static native int OpenZipFile(String szFileName);
	public static native int ZipOpenFile(String szFileName,int nMode);
	public static native void ListZip(String szFileName);
	public static native int GetInZipCount();
	public static native String GetZipFileInfo(int index,String strCharset);

	/**
	 * File 압축 해제
	 */
	public static native String Extract(int _index,String _encoding); 

	/**
	 * 암호 체크
	 */
	public static native boolean ExtractPassword(int _index,
			String psw,boolean encrypted,String outpath);
	public static native void Close();
	public static native void ZipClose();
	public static native boolean ZipEncrypt(String szSrcFile,
			String szInfoFile,String szPwd,String szDestFolder,String charset);
	public static native void ZipCancel();
	public static native void Cancel();

	public static Vector<ZipNativeListener> listeners = new Vector<ZipNativeListener>();

	public static void onProgressUpdate(int progress) {
		// Loops over a toArray snapshot, so listeners can change during dispatch.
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
}
