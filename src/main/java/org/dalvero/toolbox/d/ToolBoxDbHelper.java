/*
 * Opens toolbox.db through one helper shared by the whole process. Its single table keeps one row
 * per tool with the time that tool was last used.
 */
package org.dalvero.toolbox.d;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The toolbox's database: when each tool was last used.
 */
public class ToolBoxDbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "toolbox.db";
	private static final int DB_VERSION = 1;

	private static ToolBoxDbHelper instance;

	/**
	 * Synchronized so two threads cannot each create a helper. Keeping the application context
	 * means no activity passed in is held by the static instance.
	 */
	public static synchronized ToolBoxDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new ToolBoxDbHelper(context.getApplicationContext());
		}
		return instance;
	}

	private ToolBoxDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// UNIQUE on toolItem allows at most one history row per tool.
		db.execSQL("CREATE TABLE ToolBoxHistoryTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, toolItem INTEGER NOT NULL UNIQUE, lastUpdateTime INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the history and recreates the table empty.
		db.execSQL("DROP TABLE IF EXISTS ToolBoxHistoryTable");
		onCreate(db);
	}
}
