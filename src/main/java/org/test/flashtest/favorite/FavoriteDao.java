/*
 * Reads and writes the favorite-folder table through the SQLiteDatabase taken from a
 * FavoriteDatabase at construction. Insert, update and delete return false when there is no helper
 * or it is not open, and otherwise report success based on the database call. queryItems puts the
 * built-in DCIM and Music entries, with ids -1 and -2, ahead of the stored rows, whose
 * autoincrement ids are positive, so the two sets cannot clash.
 */
package org.test.flashtest.favorite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;

import java.util.Vector;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;

public class FavoriteDao {

	private FavoriteDatabase dbHelper;
	private SQLiteDatabase database;

	public static final String TABLE_NAME_SQL = "TB_FAVORITE_INFO";

	private static final String COL_NAME_NAME_SQL = "COL_NAME";

	private static final String COL_FOLDER_NAME_SQL = "COL_FOLDER";

	/**
	 * Expands to CREATE TABLE TB_FAVORITE_INFO (_id integer not null primary key autoincrement,
	 * COL_NAME TEXT, COL_FOLDER TEXT); and FavoriteDatabase runs it when the file is first
	 * created.
	 */
	public static final String CREATE_TABLE_SQL = String.format(
			"CREATE TABLE %s (" + "%s integer not null primary key autoincrement, %s TEXT, %s TEXT"
					+ ");", TABLE_NAME_SQL, BaseColumns._ID, COL_NAME_NAME_SQL, COL_FOLDER_NAME_SQL);

	public FavoriteDao(FavoriteDatabase dbHelper) {
		this.dbHelper = dbHelper;
		if (null != this.dbHelper) {
			// The database handle is read only once, here at construction.
			database = this.dbHelper.getDatabase();
		}
	}

	public boolean insert(String name, String path) {
		boolean result = false;
		if (null == dbHelper) {
			return result;
		}
		if (!dbHelper.isOpen()) {
			return result;
		}
		ContentValues cv = new ContentValues();
		cv.put(COL_NAME_NAME_SQL, name);
		cv.put(COL_FOLDER_NAME_SQL, path);
		long res = database.insert(TABLE_NAME_SQL, null, cv);
		// SQLiteDatabase.insert returns -1 on failure, which is reported as false.
		if (res < 0) {
			return result;
		}
		result = true;
		return result;
	}

	public boolean update(int id, String name, String path) {
		boolean result = false;
		if (null == dbHelper) {
			return result;
		}
		if (!dbHelper.isOpen()) {
			return result;
		}
		ContentValues cv = new ContentValues();
		cv.put(COL_NAME_NAME_SQL, name);
		cv.put(COL_FOLDER_NAME_SQL, path);
		long res = database.update(TABLE_NAME_SQL, cv, BaseColumns._ID + " = ?", new String[] { String.valueOf(id) });
		// The return value is the number of rows changed, so an id with no row gives 0 and false.
		if (res <= 0) {
			return result;
		}
		result = true;
		return result;
	}

	public boolean delete(int id) {
		boolean result = false;
		if (null == dbHelper) {
			return result;
		}
		if (!dbHelper.isOpen()) {
			return result;
		}
		result = true;
		// Success is reported once the database is open, whether or not a row with this id
		// existed.
		database.delete(TABLE_NAME_SQL, BaseColumns._ID + "=" + id, null);
		return result;
	}

	public Vector<FavoriteItem> queryItems(int loadCount, int offset, boolean forceAddAll) {
		Vector<FavoriteItem> items = new Vector<FavoriteItem>();


		final boolean addDCIM, addMusic;//dcim, music을 추가할 것인지 선호값을 받아옴
		// When forceAddAll is false, each built-in entry is added only if its preference is on,
		// and the preference defaults to true.
		if (forceAddAll) {
			addDCIM = true;
			addMusic = true;
		} else {
			addDCIM = PreferenceStore.getBoolean3(ImageViewerApp.instance, "pref_fav_use_dcim", true);//디폴트값 true
			addMusic = PreferenceStore.getBoolean3(ImageViewerApp.instance, "pref_fav_use_muisic", true);//디폴트값 true
		}

		//기본적으로 DCIM, Music을 추가함

		if (addDCIM) {
			String defaultFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM";
			// Asks FileUtils2 for the public DCIM path, with the external storage path plus /DCIM
			// as the default; below FROYO the literal folder name is passed instead of the
			// Environment constant.
			String dcimFolder = FileUtils2.getPublicDirectoryPath(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? Environment.DIRECTORY_DCIM : "DCIM", defaultFolder);
			items.add(new FavoriteItem(-1, ImageViewerApp.getInstance().getString(R.string.photo), dcimFolder));
		}

		if (addMusic) {
			String defaultFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music";
			String musicFolder = FileUtils2.getPublicDirectoryPath(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? Environment.DIRECTORY_MUSIC : "Music", defaultFolder);
			items.add(new FavoriteItem(-2, ImageViewerApp.getInstance().getString(R.string.search_type_music), musicFolder));
		}

		// Without an open database, only the built-in entries are returned.
		if (null == dbHelper) {
			return items;
		}
		if (!dbHelper.isOpen()) {
			return items;
		}
		String sql = String.format("SELECT * FROM %s  ", TABLE_NAME_SQL);
		Cursor cursor = database.rawQuery(sql, null);
		if (null != cursor) {
			try {
				while (cursor.moveToNext()) {
					int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
					String path = cursor.getString(cursor.getColumnIndex(COL_FOLDER_NAME_SQL));
					String name = cursor.getString(cursor.getColumnIndex(COL_NAME_NAME_SQL));

					FavoriteItem tmp = new FavoriteItem(id, name, path);
					items.add(tmp);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			} finally {
				cursor.close();
			}
		}
		return items;
	}

	/**
	 * Works like queryItems, except that the built-in entries follow their on/off preferences.
	 */
	public Vector<FavoriteItem> loadItems(int loadCount, int offset) {
		return queryItems(loadCount, offset, false);
	}
}
