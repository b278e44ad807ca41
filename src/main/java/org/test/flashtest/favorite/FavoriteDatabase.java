/*
 * Owns the SQLite file that holds favorites and opens it on demand through a nested
 * SQLiteOpenHelper, which creates the table from FavoriteDao.CREATE_TABLE_SQL. open must succeed
 * before FavoriteDao can use getDatabase; it returns itself, or null with both fields reset on any
 * failure.
 */
package org.test.flashtest.favorite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoriteDatabase {

	private final String dbName = "Favoriate.db";

	private final int dbVersion = 1;

	private Context context = null;

	private OpenHelper helper = null;

	private SQLiteDatabase database = null;

	private class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context) {
			super(context, dbName, null, dbVersion);
		}

		public void onCreate(SQLiteDatabase db) {
			db.execSQL(FavoriteDao.CREATE_TABLE_SQL);
		}

		/**
		 * Any version change drops the table and recreates it empty, so stored favorites are lost.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s",
					FavoriteDao.TABLE_NAME_SQL));
			onCreate(db);
		}
	}

	public FavoriteDatabase(Context context) {
		this.context = context;
	}

	public boolean isOpen() {
		if (null == helper || null == database || !database.isOpen()) {
			return false;
		}
		return true;
	}

	public FavoriteDatabase open() {
		if (null == context) {
			return null;
		}
		try {
			// Calling open while already open does nothing and returns this.
			if (!isOpen()) {
				helper = new OpenHelper(context);
				database = helper.getWritableDatabase();
				if (null == database) {
					helper = null;
					return null;
				}
				if (!database.isOpen()) {
					helper = null;
					database = null;
					return null;
				}
			}
		} catch (SQLException e) {
			helper = null;
			database = null;
			return null;
		}
		return this;
	}

	public void close() {
		if (isOpen()) {
			helper.close();
			helper = null;
			database.close();
			database = null;
		}
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}
}
