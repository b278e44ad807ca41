/*
 * Orders by getLastModified(), oldest first when reversed is false and newest first when true,
 * with equal timestamps returning 0.
 */
package org.test.flashtest.browser.root.sort;

import org.test.flashtest.browser.root.model.FileItem;

/**
 * The last modified time comparator.
 *
 */
public class TimeComparator extends BaseComparator {

	public TimeComparator() {
	}

	public TimeComparator(boolean reversed) {
		super(reversed);
	}

	public int compare(FileItem item1, FileItem item2) {
		if (!reversed) {
			FileItem temp = item1;
			item1 = item2;
			item2 = temp;
		}

		long time1 = item2.getLastModified();
		long time2 = item1.getLastModified();

		return (time1 < time2) ? -1 : (time1 == time2 ? 0 : 1);
	}

}
