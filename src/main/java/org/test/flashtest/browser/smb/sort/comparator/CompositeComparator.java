/*
 * Chains comparators and returns the first nonzero result, so later links only break ties that
 * earlier links left.
 */
package org.test.flashtest.browser.smb.sort.comparator;

import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.browser.smb.account.SmbFileItem;

public class CompositeComparator implements FileComparator
{
	/**
	 * Insertion order is precedence order; an empty list makes every pair compare equal.
	 */
	private List<FileComparator> comparators = new ArrayList<FileComparator>();

	/**
	 * Copies the varargs into the list in order; calling with no arguments gives an empty chain.
	 */
	public CompositeComparator(FileComparator... cs)
	{
		for (int i = 0; i < cs.length; i++)
			comparators.add(cs[i]);
	}

	public void add(FileComparator comparator)
	{
		comparators.add(comparator);
	}

	@Override
	public int compare(SmbFileItem o1, SmbFileItem o2)
	{
		return compareChain(o1, o2);
	}

	public int compareChain(SmbFileItem i1, SmbFileItem i2)
	{
		for (FileComparator comparator : comparators)
		{
			int diff = comparator.compare(i1, i2);
			if (diff != 0)
				return diff;
		}
		return 0;
	}
}
