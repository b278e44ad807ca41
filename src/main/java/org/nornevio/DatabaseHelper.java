/*
 * Holds one writable database for the app: open() gets it from an SQLiteOpenHelper, getDatabase()
 * hands it out, and close() closes the helper and drops the handle. The first time the database
 * file is made, the helper runs ServerInfoDao's create statement. getDatabase() returns null
 * before open() and after close().
 */
package org.nornevio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.nornevio.database.ServerInfoDao;

/**
 * The FTP client's database (the server list, ServerInfoDao). The application opens it at start.
 */
public class DatabaseHelper {
    private static final String DATABASE_NAME = "ftpclient.db";
    private static final int DATABASE_VERSION = 1;

    private final OpenHelper openHelper;
    private SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        openHelper = new OpenHelper(context);
    }

    public void open() {
        // getWritableDatabase creates the file and runs onCreate on first use; it throws if the
        // database cannot be opened.
        database = openHelper.getWritableDatabase();
    }

    public void close() {
        openHelper.close();
        database = null;
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(ServerInfoDao.CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
