/*
 * Wraps a native file comparison. The static block loads the fcompare library once and records any
 * failure. After a failure, compare returns false for every pair of paths and isAvailable returns
 * false.
 */
package filecompare.app;

import org.test.flashtest.util.ErrorLogger;

public class FolderCompareJni {

	private static String TAG = "FolderCompareJni";
	private static boolean loadFailed = false;
	
	//load library
	static {
		try {
			System.loadLibrary("fcompare");
		} catch (UnsatisfiedLinkError e) {
			loadFailed = true;
			ErrorLogger.log(e);
		}
	}
	
	public boolean compare(String path_1, String path_2) {
		if (loadFailed)
			return false;
		// Only a native result of 0 counts as identical files; any other value counts as a
		// difference.
		if (compareFiles(path_1, path_2) == 0)
			return true;
		return false;
	}
	
	public static boolean isAvailable() {
		return loadFailed == false;
	}
	
	/**
	 * @return 0: same file
	 */
	public native int compareFiles(String path_1, String path_2);
	
}
