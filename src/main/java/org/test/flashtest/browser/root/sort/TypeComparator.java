/*
 * Orders by extension with String.compareTo, case-sensitive and always ascending; a null extension
 * throws.
 */
package org.test.flashtest.browser.root.sort;

import org.test.flashtest.browser.root.model.FileItem;

/**
 * The file extension type comparator.
 *
 */
public class TypeComparator implements ItemComparator {

	public int compare(FileItem f1, FileItem f2) {
		return f1.extension.compareTo(f2.extension);
	}

}
