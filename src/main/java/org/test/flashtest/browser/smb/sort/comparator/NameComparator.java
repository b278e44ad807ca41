/*
 * Orders items by path, case-insensitively through lowercasing.
 */
package org.test.flashtest.browser.smb.sort.comparator;

import org.test.flashtest.browser.smb.account.SmbFileItem;

public class NameComparator extends BaseComparator
{
	public NameComparator()
	{
		super();
	}

	public NameComparator(boolean ascending)
	{
		super(ascending);
	}

	@Override
	public int compare(SmbFileItem o1, SmbFileItem o2)
	{
		return compareNames(o1, o2);
	}

	public int compareNames(SmbFileItem i1, SmbFileItem i2)
	{
		// With ascending true the second path is compared against the first, so paths sort from z
		// to a; false swaps them to give a to z.
		if (!ascending)
		{
			SmbFileItem tmp = i1;
			i1 = i2;
			i2 = tmp;
		}

		return i2.path.toLowerCase().compareTo(i1.path.toLowerCase());
	}
}
