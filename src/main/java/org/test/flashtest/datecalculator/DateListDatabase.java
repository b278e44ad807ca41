package org.test.flashtest.datecalculator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

/**
 * Thin wrapper over the dateList table; open must be called before any other method.
 */
public class DateListDatabase {
	public static final String KEY_ID = "_id";
	/** The display title of the entry.(user title) */
	public static final String KEY_NAME = "name";
	/** From date */
	public static final String KEY_FROMDATE = "fromDate";
	/** To date */
	public static final String KEY_TODATE = "toDate";
	/** count days */
	public static final String KEY_DAYS = "days";
	/** count weeks */
	public static final String KEY_WEEK = "weeks";
	/** count month */
	public static final String KEY_MONTH = "months";
	/** internal title */
	public static final String KEY_TITLE = "tities";
	/** the display contents of the entry. */
	public static final String KEY_CONTENTS = "contents";

	public static final String KEY_TODATEISTODAY = "TodateIsToday";

	public static final String KEY_FROMDATEISTODAY = "FromDateIsToday";

	private static final String DATABASE_NAME = "DayAct.db";
	private static final String DATABASE_TABLE = "dateList";
	/**
	 * Any version change drops the table, so all saved entries are lost on upgrade.
	 */
	private static final int DATABASE_VERSION = 3;

	private SQLiteDatabase db;
	private Context context = null;
	private DatabaseHelper helper;

	/**
	 * Constructor - takes the context to allow the database to be opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public DateListDatabase(Context ctx) {
		context = ctx;
	}

	public void close() {
		helper.close();
	}

	/**
	 * Create a new entry. If the entry is successfully created return the new rowId, otherwise return -1 to indicate failure.
	 * 
	 * @return the new rowId or -1
	 */
	public long insertEntry(String title, String from, String to, String day, int week, int month, boolean FromDate, boolean ToDate) {
		// Empty title or dates are refused with -1, the same value insert returns on failure.
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) {
			return -1;
		}

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, title);
		initialValues.put(KEY_FROMDATE, from);
		initialValues.put(KEY_TODATE, to);
		initialValues.put(KEY_DAYS, day);
		initialValues.put(KEY_WEEK, week);
		initialValues.put(KEY_MONTH, month);
		// The internal title joins title and day, e.g. "Trip" and "12" give "Trip - 12".
		initialValues.put(KEY_TITLE, title + " - " + day);
		initialValues.put(KEY_CONTENTS, from + " ~ " + to);
		// Flags are stored as 1 or 0, and readers treat only 1 as set.
		initialValues.put(KEY_FROMDATEISTODAY, FromDate ? 1 : 0);
		initialValues.put(KEY_TODATEISTODAY, ToDate ? 1 : 0);

		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete the entry with the given rowId
	 * 
	 * @param rowId id of entry to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteEntry(long rowId) {
		return db.delete(DATABASE_TABLE, KEY_ID + "=" + rowId, null) > 0;
	}

	/**
	 * delete all entries
	 * 
	 * @return true if deleted all, false otherwise
	 */
	public boolean deleteAll() {
		// Returns false when the table was already empty.
		return db.delete(DATABASE_TABLE, null, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all entries in the database
	 * 
	 * @return Cursor over all entries
	 */
	public Cursor queryAll() {
		// _id must be selected for CursorAdapter; rows come newest first by id.
		return db.query(DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME, KEY_FROMDATE, KEY_TODATE, KEY_DAYS, KEY_WEEK, KEY_MONTH, KEY_TITLE, KEY_CONTENTS, KEY_TODATEISTODAY, KEY_FROMDATEISTODAY }, null, null, null, null, KEY_ID + " DESC");
	}

	public int count() {
		Cursor cur = db.rawQuery("SELECT COUNT(*) FROM " + DATABASE_TABLE, null);
		// COUNT(*) always yields exactly one row, even for an empty table.
		cur.moveToFirst();
		int count = cur.getInt(0);
		cur.close();
		return count;
	}

	/**
	 * Returns this so calls can be chained; each call creates a new helper.
	 */
	public DateListDatabase open() {
		helper = new DatabaseHelper(context);
		db = helper.getWritableDatabase();
		return this;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + DATABASE_TABLE + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT NOT NULL," + KEY_FROMDATE + " TEXT," + KEY_TODATE + " TEXT," + KEY_DAYS + " TEXT," + KEY_WEEK + " INTEGER," + KEY_MONTH + " INTEGER," + KEY_TITLE + " TEXT," + KEY_CONTENTS + " TEXT" + ", " + KEY_TODATEISTODAY + " INTEGER" + ", " + KEY_FROMDATEISTODAY + " INTEGER" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}
}
