/*
 * Builds a chain of item comparators from a sort field code and three flags, then sorts an
 * SmbFileItem array in place with that chain. create maps the codes 32 to 35 onto name, size,
 * last-modified and extension orderings, and can put a comparator keyed on isWorkgroup at the head
 * of the chain. Any other code gives an empty chain. The isDescending flag is inverted once and
 * passed to every direction-aware comparator, so all links in one chain share the same direction.
 */
package org.test.flashtest.browser.smb.sort;

import java.util.Arrays;

import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.browser.smb.sort.comparator.CompositeComparator;
import org.test.flashtest.browser.smb.sort.comparator.DateComparator;
import org.test.flashtest.browser.smb.sort.comparator.ExtensionComparator;
import org.test.flashtest.browser.smb.sort.comparator.FileComparator;
import org.test.flashtest.browser.smb.sort.comparator.FolderFirstComparator;
import org.test.flashtest.browser.smb.sort.comparator.FolderLastComparator;
import org.test.flashtest.browser.smb.sort.comparator.NameComparator;
import org.test.flashtest.browser.smb.sort.comparator.NaturalOrderComparator;
import org.test.flashtest.browser.smb.sort.comparator.SizeComparator;

public class SmbSorter
{
	/**
	 * Never null, since the private constructor is reached only through create, which always
	 * passes a new chain; an empty chain ranks every pair as equal.
	 */
	private FileComparator comparator;

	private SmbSorter(FileComparator comparator)
	{
		this.comparator = comparator;
	}

	public void sort(SmbFileItem[] items)
	{
		if (comparator != null)
		{
			// Arrays.sort on objects is stable, so with an empty chain the items keep their input
			// order; a null array throws here on items.length.
			Arrays.sort(items, 0, items.length, comparator);
		}
	}

	public static SmbSorter create(int sortField, boolean isFolderFirst, boolean isFolderLast, boolean isDescending)
	{
		// Keeps the plain name ordering by passing false for natural order.
		return create(sortField, isFolderFirst, isFolderLast, isDescending, false);
	}

	public static SmbSorter create(int sortField, boolean isFolderFirst, boolean isFolderLast,
                boolean isDescending, boolean isNaturalOrder)
	{
		// The comparators take an ascending flag, so the caller's descending flag is flipped once
		// here.
		boolean ascending = !isDescending;
		CompositeComparator comparator = new CompositeComparator();
		switch (sortField)
		{
			case 32: // name
				// When both flags are set, FolderLastComparator leads the chain; isFolderLast on
				// its own adds no isWorkgroup comparator.
				if (isFolderFirst)
				{
					if (isFolderLast)
					{
						comparator.add(new FolderLastComparator());
						// Natural order compares digit runs by numeric value, so file9 and file10
						// are ordered by number rather than by character code.
						if (isNaturalOrder)
							comparator.add(new NaturalOrderComparator(ascending));
						else
							comparator.add(new NameComparator(ascending));
					}
					else
					{
						comparator.add(new FolderFirstComparator());
						if (isNaturalOrder)
							comparator.add(new NaturalOrderComparator(ascending));
						else
							comparator.add(new NameComparator(ascending));
					}
				}
				else
				{
					if (isNaturalOrder)
						comparator.add(new NaturalOrderComparator(ascending));
					else
						comparator.add(new NameComparator(ascending));
				}
				break;

			case 33: // size
				if (isFolderFirst)
				{
					if (isFolderLast)
					{
						comparator.add(new FolderLastComparator());
						comparator.add(new SizeComparator(ascending));
					}
					else
					{
						comparator.add(new FolderFirstComparator());
						comparator.add(new SizeComparator(ascending));
					}
				}
				else
				{
					comparator.add(new SizeComparator(ascending));
				}
				break;

			case 34: // last modified
				if (isFolderFirst)
				{
					if (isFolderLast)
					{
						comparator.add(new FolderLastComparator());
						comparator.add(new DateComparator(ascending));
						// Name breaks ties between items with the same modification time.
						comparator.add(new NameComparator(ascending));
					}
					else
					{
						comparator.add(new FolderFirstComparator());
						comparator.add(new DateComparator(ascending));
						comparator.add(new NameComparator(ascending));
					}
				}
				// These two are appended after any branch above, so the chain always ends with
				// date then name; when isFolderFirst is set they follow the pair added there and
				// only see items that pair ranked equal.
				comparator.add(new DateComparator(ascending));
				comparator.add(new NameComparator(ascending));
				break;

			case 35: // extension
				if (isFolderFirst)
				{
					if (isFolderLast)
					{
						comparator.add(new FolderLastComparator());
						// ExtensionComparator takes no direction, so extensions always compare the
						// same way and only the name tie-break follows ascending.
						comparator.add(new ExtensionComparator());
						comparator.add(new NameComparator(ascending));
					}
					else
					{
						comparator.add(new FolderFirstComparator());
						comparator.add(new ExtensionComparator());
						comparator.add(new NameComparator(ascending));
					}
				}
				else
				{
					comparator.add(new ExtensionComparator());
					comparator.add(new NameComparator(ascending));
				}
				break;

			// Unknown codes leave the chain empty, so sort keeps the input order.
			default:
				// no-op.
				break;
		}
		return new SmbSorter(comparator);
	}
}
