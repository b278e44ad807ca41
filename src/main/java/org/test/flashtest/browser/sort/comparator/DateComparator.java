/*
 * Orders files by lastModified, reading each time once per comparison.
 */
package org.test.flashtest.browser.sort.comparator;

import java.io.File;

/**
 * Sort files and directories by date.
 */
public class DateComparator extends BaseFileComparator {

	@Override
	public int compare(Object object1, Object object2) {
		return compareDates((File) object1, (File) object2);
	}

	public DateComparator() {
		super();
	}

	public DateComparator(boolean ascending) {
		super(ascending);
	}

	public int compareDates(File filename1, File filename2) {
		// Swapping the arguments makes descending order the exact mirror of ascending order.
		if (!this.ascending) {
			File temporary = filename2;
			filename2 = filename1;
			filename1 = temporary;
		}
		long date2 = filename2.lastModified();
		long date1 = filename1.lastModified();
		// With ascending true, times 200 for filename1 and 100 for filename2 give -1, so newer
		// files come first.
		return date2 < date1 ? -1 : date2 == date1 ? 0 : 1;
	}
}
