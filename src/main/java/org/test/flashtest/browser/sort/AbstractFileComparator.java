/*
 * Builds one comparator from a sort method code and option flags, then applies it to arrays or
 * lists of files. The shorter create overloads pass false for every option they omit and call the
 * eight-argument version. That version adds exactly one comparator for codes 32 to 35 to a
 * CompositeComparator. For any other code it adds none. sort uses the chain with Arrays.sort or
 * Collections.sort. Both sorts are stable, so an empty chain, whose compare returns 0 for every
 * pair, leaves the order unchanged.
 */
package org.test.flashtest.browser.sort;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.test.flashtest.browser.sort.comparator.CompositeComparator;
import org.test.flashtest.browser.sort.comparator.DateComparator;
import org.test.flashtest.browser.sort.comparator.FileComparator;
import org.test.flashtest.browser.sort.comparator.NameComparator;
import org.test.flashtest.browser.sort.comparator.NaturalOrderComparator;
import org.test.flashtest.browser.sort.comparator.variant1.DirFirstTimeComparator;
import org.test.flashtest.browser.sort.comparator.variant1.DirFirstTimeNestedComparator;
import org.test.flashtest.browser.sort.comparator.variant1.DirFirstTimeOrderComparator;
import org.test.flashtest.browser.sort.comparator.variant2.NestedDirComparator;
import org.test.flashtest.browser.sort.comparator.variant2.NestedDirFileComparator;
import org.test.flashtest.browser.sort.comparator.variant2.NestedFileComparator;
import org.test.flashtest.browser.sort.comparator.variant2.NestedNameComparator;
import org.test.flashtest.browser.sort.comparator.variant3.DirFirstSizeComparator;
import org.test.flashtest.browser.sort.comparator.variant3.DirFirstSizeNestedComparator;
import org.test.flashtest.browser.sort.comparator.variant3.DirFirstSizeOrderComparator;
import org.test.flashtest.browser.sort.comparator.variant3.FileSizeComparator;
import org.test.flashtest.browser.sort.comparator.variant3.FileSizeOnlyComparator;
import org.test.flashtest.browser.sort2.DirFirstExtComparator;
import org.test.flashtest.browser.sort2.ExtendedFileComparator;
import org.test.flashtest.browser.sort2.FileDirFirstComparator;
import org.test.flashtest.browser.sort2.PlainNameComparator;
import org.test.flashtest.browser.sort2.SimpleDirFirstComparator;

/**
 * Sorts arrays and lists of files with a comparator chosen by sort method and options.
 */
public class AbstractFileComparator implements Serializable {

	/**
	 * Set only through the private constructor, which only create calls, so it always holds the
	 * chain built there.
	 */
	private FileComparator reversed;

	private AbstractFileComparator(FileComparator reverse) {
		this.reversed = reverse;
	}

	public void sort(File[] filesOrDirectories) {
		// A null array is ignored, and the range from 0 to length covers the whole array.
		if (filesOrDirectories != null && this.reversed != null) {
			Arrays.sort(filesOrDirectories, 0, filesOrDirectories.length, this.reversed);
		}
	}

	public void sort(List<File> listOfFilesOrDirectories) {
		// Lists of zero or one element are already in order, so they are left alone.
		if (listOfFilesOrDirectories == null || listOfFilesOrDirectories.size() <= 1) {
			// Do nothing.
		} else if (this.reversed != null) {
			Collections.sort(listOfFilesOrDirectories, this.reversed);
		}
	}

	/**
	 * Same as the five-argument form with useNative set to false.
	 */
	public static AbstractFileComparator create(int sortMethod, boolean sortDirectoryLast, boolean caseSensitive, boolean sortDescending) {
		return create(sortMethod, sortDirectoryLast, caseSensitive, sortDescending, false);
	}

	public static AbstractFileComparator create(int sortMethod, boolean sortDirectoryLast, boolean caseSensitive, boolean sortDescending, boolean useNative) {
		return create(sortMethod, sortDirectoryLast, caseSensitive, sortDescending, useNative, false, false, false);
	}

	public static AbstractFileComparator create(int sortMethod, boolean sortDirectoryLast, boolean caseSensitive, boolean sortDescending, boolean useNative, boolean sortSubDir, boolean sortSubForward, boolean addAfter) {
		// Each comparator receives this flag and handles direction itself. Name, date and size
		// comparators swap their arguments when it is false.
		boolean ascending = !sortDescending;
		CompositeComparator chained = new CompositeComparator();
		// With sortDirectoryLast off, each case adds a single plain comparator. With it on,
		// caseSensitive and sortSubDir choose among up to four comparators.
		switch (sortMethod) {
		case 32:
			if (sortDirectoryLast) {
				if (caseSensitive) {
					// sortSubForward is inverted before it is passed, so true here arrives as
					// false in the comparator.
					if (sortSubDir)
						chained.add(new NestedDirFileComparator(ascending, useNative, sortSubForward ? false : true, addAfter));
					else
						chained.add(new NestedFileComparator(ascending, useNative));
				} else {
					if (sortSubDir)
						chained.add(new NestedDirComparator(ascending, useNative, sortSubForward ? false : true, addAfter));
					else
						chained.add(new NestedNameComparator(ascending, useNative));
				}
			} else {
				// useNative picks the digit-aware NaturalOrderComparator, which sorts file9 before
				// file10. Otherwise NameComparator compares whole lowercased names.
				if (useNative) {
					chained.add(new NaturalOrderComparator(ascending));
				} else {
					chained.add(new NameComparator(ascending));
				}
			}
			break;

		case 33:
			if (sortDirectoryLast) {
				if (caseSensitive) {
					if (sortSubDir)
						chained.add(new DirFirstTimeNestedComparator(ascending, sortSubForward ? false : true, addAfter));
					else
						chained.add(new DirFirstTimeOrderComparator(ascending));
				} else {
					// This uses the same comparator and arguments as the case-sensitive branch, so
					// caseSensitive has no effect for code 33 when sortSubDir is set.
					if (sortSubDir)
						chained.add(new DirFirstTimeNestedComparator(ascending, sortSubForward ? false : true, addAfter));
					else
						chained.add(new DirFirstTimeComparator(ascending));
				}
			} else {
				// DateComparator orders by lastModified.
				chained.add(new DateComparator(ascending));
			}
			break;

		case 34:
			if (sortDirectoryLast) {
				if (caseSensitive) {
					if (sortSubDir)
						chained.add(new DirFirstSizeNestedComparator(ascending, sortSubForward ? false : true, addAfter));
					else
						chained.add(new DirFirstSizeOrderComparator(ascending));
				} else {
					if (sortSubDir)
						chained.add(new DirFirstSizeComparator(ascending, sortSubForward ? false : true, addAfter));
					else
						chained.add(new FileSizeComparator(ascending));
				}
			} else {
				chained.add(new FileSizeOnlyComparator(ascending));
			}
			break;

		case 35:
			if (sortDirectoryLast) {
				if (caseSensitive) {
					if (sortSubDir)
						chained.add(new DirFirstExtComparator(ascending, sortSubForward ? false : true, addAfter));
					else
						chained.add(new SimpleDirFirstComparator(ascending));
				} else {
					if (sortSubDir)
						chained.add(new ExtendedFileComparator(ascending, sortSubForward ? false : true, addAfter));
					else
						chained.add(new FileDirFirstComparator(ascending));
				}
			} else {
				chained.add(new PlainNameComparator(ascending));
			}
			break;

		// Unknown codes leave the chain empty, and its compare returns 0 for every pair.
		default:
			break;
		}

		return new AbstractFileComparator(chained);
	}

}
