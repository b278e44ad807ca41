/*
 * Serves files whose paths are carried in URIs under BASE_URI. query returns a one-row metadata
 * cursor for an existing regular file, openFile opens a descriptor in read-only or read-write
 * mode, and getType maps the file extension to a MIME type. delete and update return 0 and insert
 * returns null, so nothing can be changed through the cursor side. openFile first tries the raw
 * path and falls back to a URL-decoded one if that path does not exist.
 */
package org.test.flashtest.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.MimeTypeUtil;

public class FileManagerProvider extends ContentProvider
{
	public static final String BASE_URI = String.format("content://%s/", "org.dalvero.zippertools");
	final static String TAG = FileManagerProvider.class.getSimpleName();

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		// the extension is returned without its leading dot
		String ext = getFileExtension(uri.toString());
		// An empty extension skips MimeTypeMap and goes straight to MimeTypeUtil with "". A
		// MimeTypeMap miss also falls through to it.
		if (ext.length() > 0)
		{
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			if (mimeType != null)
				return mimeType;
		}
		String type = MimeTypeUtil.getMimeType(ext);
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (!uri.toString().startsWith(BASE_URI))
		{
			throw new RuntimeException("Unsupported uri");
		}

		if (projection == null || projection.length == 0)
		{
			// With no projection, seven columns are returned. "album" and "artist" always get null
			// through the default branch.
			projection = new String[] { "_data", "mime_type", "_display_name", "_size", "date_modified", "album", "artist" };
		}
		MatrixCursor matrix = new MatrixCursor(projection);

		String filePath = uri.getPath();
		File f = new File(filePath);
		if (f.exists() && (!f.isDirectory()))
		{
			MatrixCursor.RowBuilder row = matrix.newRow();

			// A path ending in '/' gives an index equal to its length, which is rejected as having
			// no file name.
			int idx = filePath.lastIndexOf(File.separatorChar) + 1;
			if (idx >= filePath.length())
			{
				throw new RuntimeException("No file name specified: " + filePath);
			}
			// The "_data" value is what follows the prefix, without a leading '/':
			// ".../sdcard/x.mp3" gives "sdcard/x.mp3".
			String id = uri.toString().substring(BASE_URI.length());
			String mime_type = MimeTypeUtil.getMimeType(getFileExtension(id));
			String _display_name = filePath.substring(idx);
			long _size = f.length();
			long date_modified = f.lastModified();

			// values are filled by column name, not by column position
			for (int i = 0; i < projection.length; i++)
			{
				// String.valueOf turns a null column name into "null", which takes the default
				// branch and adds a null value.
				switch (String.valueOf(projection[i]))
				{
					case "_data":
						row.add(id);
						break;
					case "mime_type":
						row.add(mime_type);
						break;
					case "_display_name":
						row.add(_display_name);
						break;
					case "_size":
						row.add(_size);
						break;
					case "date_modified":
						row.add(date_modified);
						break;
					default:
						row.add(null);
						break;
				}
			}
		}
		return matrix;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException
	{
		if (!uri.toString().startsWith(BASE_URI))
		{
			throw new FileNotFoundException("Unsupported uri: " + uri.toString());
		}

		// "r" opens read-only, while "w", "rw", "wt" and "rwt" open read-write. Truncation is
		// added only when 't' appears together with 'w', so "rwt" gives MODE_READ_WRITE |
		// MODE_TRUNCATE.
		boolean isWrite = (mode.toLowerCase().indexOf('w') >= 0);
		int m = (isWrite) ? ParcelFileDescriptor.MODE_READ_WRITE : ParcelFileDescriptor.MODE_READ_ONLY;
		if (isWrite && mode.toLowerCase().indexOf('t') >= 0)
			m |= ParcelFileDescriptor.MODE_TRUNCATE;
		try
		{
			String path = uri.toString();
			// The path keeps its leading '/': Android 12 and later hand the provider the URI with
			// the "//" after the authority made one '/'.
			if (path.startsWith(BASE_URI))
				path = path.substring(BASE_URI.length() - 1);
			// The raw path is tried first so that a file whose real name contains '%' is still
			// found. Only when it is missing is "/sdcard/a%20b.txt" decoded to "/sdcard/a b.txt".
			// URLDecoder also turns '+' into a space.
			if (!fileExists(path))
			{
				try
				{
					path = URLDecoder.decode(path, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					ErrorLogger.logError(e);
				}
			}
			File f = new File(path);
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, m);
			return pfd;
		}
		catch (Exception e)
		{
			ErrorLogger.logError(e);
			throw new FileNotFoundException("Unsupported uri: " + uri.toString());
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	/**
	 * Returns the text after the last '.', so "a.tar.gz" gives "gz". A dot at the end or no dot
	 * gives "", and null gives null.
	 */
	public String getFileExtension(String filePath)
	{
		if (filePath == null)
		{
			return null;
		}
		else
		{
			int ext = filePath.lastIndexOf(".");
			return (ext >= 0 && ext + 1 < filePath.length()) ? filePath.substring(ext + 1) : "";
		}
	}

	/**
	 * An exception while checking counts as the file not existing.
	 */
	private boolean fileExists(String path)
	{
		try
		{
			if (new File(path).exists())
				return true;
		}
		catch (Exception e)
		{
			ErrorLogger.logError(e);
		}
		return false;
	}
}
