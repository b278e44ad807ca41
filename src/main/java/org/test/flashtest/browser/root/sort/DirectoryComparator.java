/*
 * Puts files before directories: compare(dir, file) returns 1 - 0 = 1, so the directory sorts
 * later.
 */
package org.test.flashtest.browser.root.sort;

import org.test.flashtest.browser.root.model.FileItem;

/**
 * The directory type comparator.
 *
 */
public class DirectoryComparator implements ItemComparator {

	public int compare(FileItem f1, FileItem f2) {
		int v1 = f1.isDirectory ? 0 : 1;
		int v2 = f2.isDirectory ? 0 : 1;
		return v2 - v1;
	}
}
