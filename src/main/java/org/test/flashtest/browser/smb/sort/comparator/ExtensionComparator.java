/*
 * Orders items by lowercase file extension using plain String ordering, with no direction flag.
 */
package org.test.flashtest.browser.smb.sort.comparator;

import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.util.ErrorLogger;

public class ExtensionComparator implements FileComparator
{
	@Override
	public int compare(SmbFileItem o1, SmbFileItem o2)
	{
		return compareExtensions(o1, o2);
	}

	public int compareExtensions(SmbFileItem i1, SmbFileItem i2)
	{
		String ext1 = extensionOf(i1);
		String ext2 = extensionOf(i2);
		return ext1.compareTo(ext2);
	}

	public static String extensionOf(SmbFileItem item)
	{
		String ext = "";
		String path = item.path;
		try
		{
			int dotPos = path.lastIndexOf('.');
			// Workgroup items get an empty extension, as do paths with no dot or with a trailing
			// dot; for a.TXT the result is txt.
			if (item.isWorkgroup)
				ext = "";
			else if (dotPos >= 0 && dotPos < path.length() - 1)
				ext = path.substring(dotPos + 1).toLowerCase();
		}
		catch (Exception e)
		{
			// A null path makes lastIndexOf throw; the error is logged and the empty extension is
			// returned.
			ErrorLogger.log(e);
		}

		return ext;
	}
}
