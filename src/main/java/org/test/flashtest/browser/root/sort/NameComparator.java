/*
 * Compares lowercased names with String.compareTo; when reversed is false the arguments are
 * swapped and then compared in reverse, giving A to Z, while true gives Z to A.
 */
package org.test.flashtest.browser.root.sort;

import org.test.flashtest.browser.root.model.FileItem;

/**
 * The name type comparator.
 *
 */
public class NameComparator extends BaseComparator {

	public NameComparator() {
	}

	public NameComparator(boolean reversed) {
		super(reversed);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */

	public int compare(FileItem item1, FileItem item2) {
		if (!reversed) {
			final FileItem temp = item1;
			item1 = item2;
			item2 = temp;
		}
		return item2.getName().toLowerCase().compareTo(item1.getName().toLowerCase());
	}

}
