package org.test.flashtest.viewer.text.bookmark;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the TextViewer.db connection, which holds both the bookmark and history tables. Call open()
 * before building a DAO, because HistoryDao reads getDatabase() once.
 */
public class HistoryDatabase {

    /**
     * The name of the database.
     */
    private final String databaseName = "TextViewer.db";

    /**
     * The version of this database.
     */
    private final int databaseVersion = 2;

    private Context context = null;
    private DbOpenHelper helper = null;
    private SQLiteDatabase database = null;

    /**
     * Stores the context; the database is opened later by {@link #open()}.
     * 
     * @param context Context to access the database
     */
    public HistoryDatabase(Context context) {
        this.context = context;
    }

    public boolean isDatabaseOpen() {
        // helper and database stay null until open() succeeds and are cleared again on any
        // failure. That makes this the single test callers rely on.
        if (helper != null && database != null && database.isOpen()) {
            return true;
        }
        return false;
    }

    /**
     * This method opens the database: If not already open, create a
     * DatabaseHelper, creates the database, upgrade it if the version has changed
     * 
     * @return Returns null on error - database not opened, this otherwise
     */
    public HistoryDatabase open() {

        // Without a context no helper can be built, so null signals failure.
        if (context == null) {
            return null;
        }

        try {
            // Calling this again while the database is open keeps the existing connection and just
            // returns this.
            if (!isDatabaseOpen()) {
                helper = new DbOpenHelper(context);
                database = helper.getWritableDatabase();
                // Every failure path clears the fields, so isDatabaseOpen() stays false and DAOs
                // turn into no-ops.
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
        } catch (Exception e) {
            helper = null;
            database = null;
            return null;
        }
        return this;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * This inner class create, manage and upgrade the database.
     */
    private class DbOpenHelper extends SQLiteOpenHelper {

        /**
         * The constructor to init the super class.
         * 
         * @param context The Context within which to work, used to create the
         *        DB
         */
        public DbOpenHelper(Context context) {
            // Raising databaseVersion runs onUpgrade, which discards all stored bookmarks and
            // history.
            super(context, databaseName, null, databaseVersion);
        }

        /**
         * Sets the database up with all required tables. Called by the parent
         * class on initialization, if the database doesn't already exists
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(BookmarkDb.CREATE_TABLE_SQL);
            db.execSQL(HistoryDao.createSql);
        }

        /**
         * Upgrade the database by dropping both tables and creating them again.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Both tables are dropped before onCreate because the history CREATE TABLE fails on a
            // table that already exists.
            String sql = String.format("DROP TABLE IF EXISTS %s", "TB_BOOKMARK");
            db.execSQL(sql);
            String sql2 = String.format("DROP TABLE IF EXISTS %s", HistoryDao.HISTORY_TABLE);
            db.execSQL(sql2);
            onCreate(db);
        }
    }
}
