/*
 * Puts directories before files: compare(dir, file) returns 0 - 1 = -1, so the directory sorts
 * first.
 */
package org.test.flashtest.browser.root.sort;

import org.test.flashtest.browser.root.model.FileItem;

/**
 * The file type comparator.
 *
 */
public class FileComparator implements ItemComparator {

	public int compare(FileItem f1, FileItem f2) {
		int v1 = f1.isDirectory ? 1 : 0;
		int v2 = f2.isDirectory ? 1 : 0;
		return v2 - v1;
	}
}
