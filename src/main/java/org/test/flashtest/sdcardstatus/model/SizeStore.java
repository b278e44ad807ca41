package org.test.flashtest.sdcardstatus.model;

import java.util.HashMap;

/**
 * Folder sizes kept under a tag (for example one scan of one storage), by absolute path. A result
 * is found again only under the tag it was stored with.
 */
public class SizeStore {
	private static SizeStore instance;
	private final HashMap<String, SizeResult> results = new HashMap<String, SizeResult>();

	public static synchronized SizeStore getInstance() {
		if (instance == null) {
			instance = new SizeStore();
		}
		return instance;
	}

	public synchronized void put(String path, SizeResult result, String tag) {
		results.put(tag + "\n" + path, result);
	}

	public synchronized SizeResult get(String path, String tag) {
		return results.get(tag + "\n" + path);
	}

	public synchronized void clear() {
		results.clear();
	}
}
