/*
 * Callback hooks an archive or extract job can report through: progress, one file name, several
 * names, an error code and a text message.
 */
package org.test.flashtest.archive;

/**
 * 압축/압축풀기 할때 콜백용 인터페이스
 */
public interface ArchiveCallback {

	void onProgress(int progress);
	
	void onFile(String name);
	
	void onFiles(String[] names);
	
	void onError(int errorCode);
	
	void onMessage(String message);
}
