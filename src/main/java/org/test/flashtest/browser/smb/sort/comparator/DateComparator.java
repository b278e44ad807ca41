/*
 * Orders items by their lastModified time, with the direction flag deciding which side counts as
 * greater.
 */
package org.test.flashtest.browser.smb.sort.comparator;

import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.util.ErrorLogger;

public class DateComparator extends BaseComparator
{
	public DateComparator()
	{
		super();
	}

	public DateComparator(boolean ascending)
	{
		super(ascending);
	}

	@Override
	public int compare(SmbFileItem o1, SmbFileItem o2)
	{
		return compareDates(o1, o2);
	}

	public int compareDates(SmbFileItem i1, SmbFileItem i2)
	{
		// With ascending true there is no swap, and time1 below holds the second item's time, so
		// newer items sort first; false swaps the operands so older items sort first.
		if (!ascending)
		{
			SmbFileItem tmp = i1;
			i1 = i2;
			i2 = tmp;
		}

		long time1 = 0, time2 = 0;
		try
		{
			time1 = i2.lastModified;
			time2 = i1.lastModified;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return time1 > time2 ? 1 : ((time1 < time2) ? -1 : 0);
	}
}
