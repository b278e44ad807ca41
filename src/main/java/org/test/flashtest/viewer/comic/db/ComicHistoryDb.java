/*
 * Opens and closes the comic history SQLite database through a SQLiteOpenHelper. open creates the
 * helper and a writable database only when none is open, and returns this on success. When the
 * database cannot be obtained, open resets both fields and returns null, so isOpen stays false. On
 * first creation the table is built from HistoryTable's SQL.
 */
package org.test.flashtest.viewer.comic.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * @remarks not thread-safe
 *
 */
public class ComicHistoryDb {
    private final String databaseName = "ComicHistory.db";
    private final int databaseVersion = 1;
    private Context context = null;
    private DatabaseHelper helper = null;
    public SQLiteDatabase database = null;

    public ComicHistoryDb(Context c) {
        context = c;
    }

    public boolean isOpen() {
        return (helper != null && database != null && database.isOpen());
    }

    public ComicHistoryDb open() {
        if (context == null) {
            return null;
        }

        try {
            if (!isOpen()) {
                helper = new DatabaseHelper(context);
                database = helper.getWritableDatabase();
                if (database == null) {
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
            // The helper is closed before the database handle. Both fields are nulled, so a later
            // open starts fresh.
            helper.close();
            helper = null;
            database.close();
            database = null;
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, databaseName, null, databaseVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(HistoryTable.CREATE_TABLE_SQL);
        }

        /**
         * Any version change drops the history table and rebuilds it empty, so stored history is
         * lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", "TB_COMIC_HISTORY_INFO"));
            onCreate(db);
        }

    }
}
