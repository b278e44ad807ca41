/*
 * Ranks items by the isWorkgroup flag alone: f is 1 for workgroup items and 0 otherwise, and
 * returning f2 - f1 places workgroup items before the rest.
 */
package org.test.flashtest.browser.smb.sort.comparator;

import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.util.ErrorLogger;

public class FolderLastComparator implements FileComparator
{
	@Override
	public int compare(SmbFileItem o1, SmbFileItem o2)
	{
		return compareFolderLast(o1, o2);
	}

	public int compareFolderLast(SmbFileItem i1, SmbFileItem i2)
	{
		int f1 = 0, f2 = 0;
		try
		{
			f1 = i1.isWorkgroup ? 1 : 0;
			f2 = i2.isWorkgroup ? 1 : 0;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return f2 - f1;
	}
}
