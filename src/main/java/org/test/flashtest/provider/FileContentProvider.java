/*
 * Answers queries with a one-row cursor that describes a file found from the URI path, measured
 * from the filesystem root. The path after the first segment is decoded and made canonical, and it
 * must still start with "/". Whatever projection is asked for, the columns are display name, size
 * and absolute path. Any failure is logged and gives a null cursor. Every other operation is
 * inherited from FileProvider.
 */
package org.test.flashtest.provider;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

import org.test.flashtest.util.ErrorLogger;

public class FileContentProvider extends FileProvider
{

	// The columns returned for every query; the requested projection is ignored.
	private final static String[] DEFAULT_PROJECTION = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
			MediaStore.MediaColumns.DATA };

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		MatrixCursor result = null;
		try
		{
			String encodedPath = uri.getEncodedPath();
			// Drops the first path segment: "/root/sdcard/a%20b.txt" splits at index 5, which
			// leaves "sdcard/a%20b.txt" and decodes to "sdcard/a b.txt". With no second '/', the
			// index is -1 and the whole path is kept.
			int splitIndex = encodedPath.indexOf('/', 1);
			String path = Uri.decode(encodedPath.substring(splitIndex + 1));

			File root = new File("/");
			if (root == null)
			{
				throw new IllegalArgumentException("Unable to find configured root for " + uri);
			}
			File file = new File(root, path);
			try
			{
				// Resolving to the canonical form collapses ".." steps and links before the prefix
				// check.
				file = file.getCanonicalFile();
			}
			catch (IOException e)
			{
				throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
			}

			// Sanity check our target is still under a configured root.
			if (!file.getPath().startsWith(root.getPath()))
			{
				throw new SecurityException("Resolved path jumped beyond configured root");
			}

			// Create a cursor with the default columns.
			String[] cols = new String[DEFAULT_PROJECTION.length];
			Object[] values = new Object[DEFAULT_PROJECTION.length];
			int i = 0;
			for (String col : DEFAULT_PROJECTION)
			{
				if (OpenableColumns.DISPLAY_NAME.equals(col))
				{
					cols[i] = OpenableColumns.DISPLAY_NAME;
					values[i++] = file.getName();
				}
				else if (OpenableColumns.SIZE.equals(col))
				{
					cols[i] = OpenableColumns.SIZE;
					values[i++] = file.length();
				}
				else if (MediaStore.MediaColumns.DATA.equals(col))
				{
					cols[i] = MediaStore.MediaColumns.DATA;
					values[i++] = file.getAbsolutePath();
				}
			}

			// Trims both arrays to the i columns that were filled. When all three names match, i
			// is 3 and the copy keeps the full length.
			cols = truncateStrings(cols, i);
			values = truncateObjects(values, i);
			result = new MatrixCursor(cols, 1);
			result.addRow(values);
		}
		catch (Exception e)
		{
			ErrorLogger.logError(e);
			result = null;
		}
		return result;
	}

	/**
	 * Copies the first len entries. If len is larger than the array, System.arraycopy throws.
	 */
	private static String[] truncateStrings(String[] orig, int len)
	{
		String[] ret = new String[len];
		System.arraycopy(orig, 0, ret, 0, len);
		return ret;
	}

	private static Object[] truncateObjects(Object[] orig, int len)
	{
		Object[] ret = new Object[len];
		System.arraycopy(orig, 0, ret, 0, len);
		return ret;
	}
}
