/*
 * Orders items by fileSize.
 */
package org.test.flashtest.browser.smb.sort.comparator;

import org.test.flashtest.browser.smb.account.SmbFileItem;

public class SizeComparator extends BaseComparator
{
	public SizeComparator()
	{
		super();
	}

	public SizeComparator(boolean ascending)
	{
		super(ascending);
	}

	@Override
	public int compare(SmbFileItem o1, SmbFileItem o2)
	{
		return compareSize(o1, o2);
	}

	public int compareSize(SmbFileItem i1, SmbFileItem i2)
	{
		// With ascending true, size1 holds the second item's size, so larger files sort first;
		// false swaps the operands to put smaller files first.
		if (!ascending)
		{
			SmbFileItem tmp = i1;
			i1 = i2;
			i2 = tmp;
		}

		long size1 = i2.fileSize;
		long size2 = i1.fileSize;
		return size1 < size2 ? -1 : size1 == size2 ? 0 : 1;
	}
}
