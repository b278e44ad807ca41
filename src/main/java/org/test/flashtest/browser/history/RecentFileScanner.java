/*
 * Queries the external media store for files added or modified within the last week and turns them
 * into list items, newest first. Rows are gathered into a reverse-ordered map keyed by their
 * latest timestamp, then appended to the caller's list in map order. Missing files are skipped,
 * and a failure while reading rows is logged with nothing appended.
 */
package org.test.flashtest.browser.history;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.test.flashtest.browser.search.newsearch.SearchUtil;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.ErrorLogger;

public class RecentFileScanner {
	
	/** The filter for excluded formats */
	private final String excludedFormat = "12289";
	

	public void queryRecentFiles(Context context, SimpleDateFormat dateFormat, ArrayList<ImageItem> results) {
		Map<Long, ImageItem> tempMap = new TreeMap<Long, ImageItem>(Collections.reverseOrder());
		
		StringBuilder builder = new StringBuilder();
		// Document branch: rows of no media type, with a format other than excludedFormat, whose
		// path ends in one of the document extensions. Each extension becomes a LIKE '%ext' clause
		// escaped with sqlEscapeString.
		builder.append(MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE)
				.append(" AND ")
				.append(" format ")
				.append(" != ")
				.append(excludedFormat);
		
		ArrayList<String> extensions = SearchUtil.getDocumentExtensions();
		builder.append(" AND ( ");
		for (int i = 0; i < extensions.size(); i++) {
			if (i > 0)
				builder.append(" OR ");
			builder.append(MediaStore.Files.FileColumns.DATA + " like " + DatabaseUtils.sqlEscapeString("%" + extensions.get(i)));
		}
		
		String documentSelection = builder.append(" )").toString();
		String selection = "( (" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
				+ " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
				+ " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO + ")"
				+ " OR ( " + documentSelection
				+ ") ";

		// one week
		long prevDate = (System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 7);
		// The window is 1000*60*60*24*7 = 604,800,000 ms, which fits in an int. Dividing by 1000
		// matches the seconds stored in DATE_ADDED and DATE_MODIFIED.
		selection += ") AND (" + MediaStore.MediaColumns.DATE_ADDED + " >= " + prevDate/1000
				+ " OR " + MediaStore.MediaColumns.DATE_MODIFIED + " >= " + prevDate/1000 + ")";

		final Uri fileThumbURI = MediaStore.Files.getContentUri("external");
		// The limit clause is appended to the sort order, which caps the cursor at 100 rows.
		Cursor cursor = context.getContentResolver().query(fileThumbURI, null, selection, null, "date_added DESC, date_modified DESC  limit 100");

		try {
			if (cursor != null) {
				try {
					String mediaPath;
					String type;
					long dateAdded;
					while (cursor.moveToNext()) {
						cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
						mediaPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
						dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED));
						long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));	
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));	
						// Seconds are scaled to milliseconds for Date; a zero or negative value
						// stays as it is.
						if (dateAdded > 0)
							dateAdded *= 1000;
						if (dateModified > 0)
							dateModified *= 1000;
						final File item = new File(mediaPath);
						if (!item.exists())
							continue;
						// Example: added 1,700,000,000,000 and modified 0 give 1,700,000,000,000;
						// if both are 0 the date text is empty.
						long lastModified = Math.max(dateAdded, dateModified);
						if (lastModified > 0)
							type = dateFormat.format(new Date(lastModified));
						else
							type = "";
						ImageItem f = new ImageItem(null, item, item.getName(), item.getAbsolutePath(), String.valueOf(id));
						f.type = type;

						// The reverse-ordered map yields newest first. Rows of the same time (files
						// saved in one second) each take the next free key below it.
						while (tempMap.containsKey(lastModified))
							lastModified--;
						tempMap.put(lastModified, f);
					}

					// Appends without clearing, so entries already in results stay ahead of the
					// new ones.
					Collection<ImageItem> files = tempMap.values();
					for (ImageItem file : files) {
						results.add(file);
					}
					tempMap.clear();
				} catch (Exception exception) {
					ErrorLogger.log(exception);
				}
			}
		} finally {
			// Errors while closing are logged and not rethrown.
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}
	}
}
