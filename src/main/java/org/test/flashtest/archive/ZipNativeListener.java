package org.test.flashtest.archive;

/**
 * Receives the progress of the native zip libraries (ZipNative, UnZipNative).
 */
public interface ZipNativeListener {

	void onProgressUpdate(int progress);

	void onFileStart(String fileName, int type);
}
