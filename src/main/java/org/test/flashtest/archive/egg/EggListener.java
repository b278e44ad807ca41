package org.test.flashtest.archive.egg;

/**
 * Receives the events of an egg/alz extraction run by UnEgg.
 */
public interface EggListener {

	void onProgress(int percent);

	void onFileStart(String fileName);

	void onFileEnd(String fileName);
}
