/*
 * Stores a history of opened comic files in one SQLite table, one row per insert holding a path,
 * type, date, size and free text. Every method except the constructor first checks that the
 * helper's database is open, and otherwise returns false, null, an empty list or nothing. Ids
 * autoincrement, so a larger _id means a later insert: listing returns newest first, and trimming
 * drops the oldest rows beyond 50.
 */
package org.test.flashtest.viewer.comic.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import org.test.flashtest.util.ErrorLogger;

public class HistoryTable {

	public static final String CREATE_TABLE_SQL = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT);", "TB_COMIC_HISTORY_INFO",
			"_id", "COL_PATH", "COL_TYPE", "COL_DATE", "COL_SIZE", "COL_ETC");

	private SQLiteDatabase database;
	private ComicHistoryDb dbHelper;

	public HistoryTable(ComicHistoryDb dbHelper) {
		this.dbHelper = dbHelper;
		// The handle is read once here and later calls keep it, while the two path lookups use the
		// helper's database field instead.
		this.database = this.dbHelper.getDatabase();
	}

	/**
	 * True when SQLite returns a row id, since insert yields -1 on failure; nothing stops a second
	 * row with the same path.
	 */
	public boolean insert(int type, String path, long lastModified, long fileSize, String etc) {
		if (!dbHelper.isOpen())
			return false;
		boolean ret = false;
		ContentValues values = new ContentValues();
		values.put("COL_TYPE", type);
		values.put("COL_PATH", path);
		values.put("COL_DATE", lastModified);
		values.put("COL_SIZE", fileSize);
		values.put("COL_ETC", etc);
		long rowId = database.insert("TB_COMIC_HISTORY_INFO", null, values);
		if (rowId >= 0) {
			ret = true;
		}
		return ret;
	}

	/**
	 * True only when a row with this id existed and was overwritten.
	 */
	public boolean update(int id, int type, String path, long lastModified, long fileSize, String etc) {
		if (!dbHelper.isOpen())
			return false;
		boolean ret = false;
		ContentValues values = new ContentValues();
		values.put("COL_TYPE", type);
		values.put("COL_PATH", path);
		values.put("COL_DATE", lastModified);
		values.put("COL_SIZE", fileSize);
		values.put("COL_ETC", etc);
		int ret3 = database.update("TB_COMIC_HISTORY_INFO", values, "_id = ?", new String[] { String.valueOf(id) });
		if (ret3 > 0) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Returns true whenever the database is open, even if no row had this id.
	 */
	public boolean deleteById(int id) {
		if (!dbHelper.isOpen())
			return false;
		boolean ret = true;
		database.delete("TB_COMIC_HISTORY_INFO", "_id=" + id, null);
		return ret;
	}

	public void deleteAll() {
		if (!dbHelper.isOpen())
			return;
		database.delete("TB_COMIC_HISTORY_INFO", null, null);
	}

	/**
	 * On a match, stores the first id in retId[0], which must exist, and returns true; otherwise
	 * retId is left untouched.
	 */
	public boolean findIdByPath(String path, int[] retId) {
		if (!dbHelper.isOpen())
			return false;
		boolean ret = false;
		Cursor cursor = dbHelper.database.query(true, "TB_COMIC_HISTORY_INFO", new String[] { "_id", "COL_PATH" }, "COL_PATH = ?", new String[] { path }, null, null, null, null);
		if (cursor.moveToFirst()) {
			ret = true;
			retId[0] = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return ret;
	}

	/**
	 * Returns null when no row has this path; the cursor is closed even if a column read throws.
	 */
	public HistoryEntry findByPath(String path) {
		if (!dbHelper.isOpen())
			return null;
		HistoryEntry entry = null;
		Cursor cursor = null;
		try {
			cursor = dbHelper.database.query(true, "TB_COMIC_HISTORY_INFO", null, "COL_PATH = ?", new String[] { path }, null, null, null, null);
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				int type = cursor.getInt(cursor.getColumnIndex("COL_TYPE"));
				long date = cursor.getLong(cursor.getColumnIndex("COL_DATE"));
				long size = cursor.getLong(cursor.getColumnIndex("COL_SIZE"));
				String etc = cursor.getString(cursor.getColumnIndex("COL_ETC"));
				entry = new HistoryEntry(id, type, path, date, size, etc);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return entry;
	}

	/**
	 * Reads every row, newest first; a read failure is logged and the rows gathered so far are
	 * returned.
	 */
	public Vector<HistoryEntry> getAll(int offset, int countPerPage) {
		Vector<HistoryEntry> ret = new Vector<HistoryEntry>();
		if (!dbHelper.isOpen())
			return ret;
		String sql = String.format("SELECT * FROM %s ORDER BY %s DESC", "TB_COMIC_HISTORY_INFO", "_id");
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor != null) {
			try {
				int id;
				String path;
				int type;
				long date;
				long size;
				String etc;
				while (cursor.moveToNext()) {
					id = cursor.getInt(cursor.getColumnIndex("_id"));
					path = cursor.getString(cursor.getColumnIndex("COL_PATH"));
					type = cursor.getInt(cursor.getColumnIndex("COL_TYPE"));
					date = cursor.getLong(cursor.getColumnIndex("COL_DATE"));
					size = cursor.getLong(cursor.getColumnIndex("COL_SIZE"));
					etc = cursor.getString(cursor.getColumnIndex("COL_ETC"));
					HistoryEntry entry = new HistoryEntry(id, type, path, date, size, etc);
					ret.add(entry);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			} finally {
				cursor.close();
			}
		}
		return ret;
	}

	// keeps only the 50 newest entries
	public void trimToLimit() {
		if (!dbHelper.isOpen())
			return;
		int total = 0;
		// If counting fails, total stays 0 and nothing is deleted.
		String sql = String.format("SELECT count(*) FROM %s ", "TB_COMIC_HISTORY_INFO");
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					total = cursor.getInt(0);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			} finally {
				cursor.close();
			}
		}
		if (total > 50) {
			try {
				// Deletes the total - 50 smallest ids: with 53 rows the subquery picks the 3
				// oldest, and 50 remain.
				sql = String.format("DELETE FROM %s WHERE %s in (SELECT %s FROM %s ORDER BY %s asc limit %d)", "TB_COMIC_HISTORY_INFO", "_id", "_id",
						"TB_COMIC_HISTORY_INFO", "_id", (total - 50));
				database.execSQL(sql);
			} catch (Exception e) {
				ErrorLogger.log(e);
			} finally {
				cursor.close();
			}
		}
	}
}
