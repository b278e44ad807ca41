/*
 * Holds one matched line from a text search: the file, its line number, the line text and an
 * optional label. The instance also serves as a Comparator, so a list of entries can be sorted by
 * file name and then by line.
 */
package org.test.flashtest.browser.stringsearch;

import java.io.File;
import java.util.Comparator;

public class FileLineEntry implements Comparator {
	public File file;
	public int lineNumber;
	public CharSequence text;
	public String label;

	@Override
	public int compare(Object obj1, Object obj2) {
		// Both arguments must be FileLineEntry instances, or the cast throws ClassCastException.
		return compareByNameThenLine((FileLineEntry) obj1, (FileLineEntry) obj2);
	}

	public FileLineEntry() {
		this(null, 0, null);
	}

	public FileLineEntry(File file, int lineNumber, CharSequence text) {
		this.file = file;
		this.lineNumber = lineNumber;
		this.text = text;
	}

	public FileLineEntry(File file, int lineNumber, CharSequence text, String label) {
		this.file = file;
		this.lineNumber = lineNumber;
		this.text = text;
		this.label = label;
	}

	public int compareByNameThenLine(FileLineEntry entry1, FileLineEntry entry2) {
		int nameOrder = entry1.file.getName().compareToIgnoreCase(entry2.file.getName());
		if (nameOrder == 0) {
			return entry1.lineNumber - entry2.lineNumber;
		} else {
			return nameOrder;
		}
	}
}
