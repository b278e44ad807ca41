/*
 * Shared base that holds the direction flag subclasses read; the no-argument constructor sets it
 * false.
 */
package org.test.flashtest.browser.smb.sort.comparator;

public abstract class BaseComparator implements FileComparator
{
	protected boolean ascending;

	public BaseComparator()
	{
		this(false);
	}

	public BaseComparator(boolean ascending)
	{
		this.ascending = ascending;
	}
}
