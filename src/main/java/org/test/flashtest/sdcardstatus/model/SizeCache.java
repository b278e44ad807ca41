package org.test.flashtest.sdcardstatus.model;

import java.util.HashMap;

/**
 * Folder sizes measured in this process, by absolute path, so a folder shown again needs no new
 * scan.
 */
public class SizeCache {
	private static SizeCache instance;
	private final HashMap<String, SizeResult> results = new HashMap<String, SizeResult>();

	public static synchronized SizeCache getInstance() {
		if (instance == null) {
			instance = new SizeCache();
		}
		return instance;
	}

	public synchronized void put(String path, SizeResult result) {
		results.put(path, result);
	}

	public synchronized SizeResult get(String path) {
		return results.get(path);
	}

	public synchronized void clear() {
		results.clear();
	}
}
