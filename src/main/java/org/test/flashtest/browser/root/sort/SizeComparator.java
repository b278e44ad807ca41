/*
 * Orders by getSize(), smallest first when reversed is false and largest first when true;
 * comparing with > and < avoids the overflow of subtracting longs.
 */
package org.test.flashtest.browser.root.sort;

import org.test.flashtest.browser.root.model.FileItem;

/**
 * The file size type comparator.
 *
 */
public class SizeComparator extends BaseComparator {

	public SizeComparator() {
	}

	public SizeComparator(boolean reversed) {
		super(reversed);
	}

	public int compare(FileItem item1, FileItem item2) {
		if (!reversed) {
			final FileItem temp = item1;
			item1 = item2;
			item2 = temp;
		}
		final long size1 = item2.getSize();
		final long size2 = item1.getSize();

		return (size1 > size2) ? 1 : (size1 < size2 ? -1 : 0);
	}

}
