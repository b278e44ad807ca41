/*
 * Reads and writes rows of the open-file history table through the SQLiteDatabase held by
 * HistoryDatabase. Each method first asks HistoryDatabase whether the database is open; if it is
 * not, the method returns false, null or an empty list without running any SQL. Rows map
 * one-to-one onto HistoryEntry objects. insert and update copy path, name, date and etc into
 * ContentValues, and getAll and findByPath read them back by column name. The constants at the end
 * name the table and columns and supply the CREATE TABLE statement that the database helper runs.
 */
package org.test.flashtest.viewer.text.bookmark;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.Vector;

import org.test.flashtest.util.ErrorLogger;

public class HistoryDao {

    private HistoryDatabase historyDb;
    /**
     * Taken once in the constructor, so HistoryDatabase.open() must succeed before this object is
     * built; otherwise getDatabase() returns null and this field stays null.
     */
    private SQLiteDatabase database;

    public HistoryDao(HistoryDatabase historyDb) {
        this.historyDb = historyDb;
        database = historyDb.getDatabase();
    }

    /**
     * The index field is not written because _ID is an autoincrement key and SQLite assigns it.
     * SQLiteDatabase.insert returns the new row id, or -1 on failure, so any value of 0 or more
     * counts as success.
     */
    public boolean insert(HistoryEntry history) {
        boolean res = false;
        if (historyDb.isDatabaseOpen()) {
            ContentValues values = new ContentValues();
            values.put(HISTORY_COL_FILEPATH, history.path);
            values.put(HISTORY_COL_NAME, history.name);
            values.put(HISTORY_COL_DATE, history.date);
            values.put(HISTORY_COL_ETC, history.etc);

            long l = database.insert(HISTORY_TABLE, null, values);
            if (l >= 0) {
                res = true;
            }
        }
        return res;
    }

    /**
     * Matches the row whose _ID equals history.index, binding the value as a query argument. It
     * returns true only if at least one row changed; an index whose row was already deleted gives
     * count 0 and false.
     */
    public boolean update(HistoryEntry history) {
        boolean res = false;
        if (historyDb.isDatabaseOpen()) {
            int index = history.index;

            ContentValues values = new ContentValues();
            values.put(HISTORY_COL_FILEPATH, history.path);
            values.put(HISTORY_COL_NAME, history.name);
            values.put(HISTORY_COL_DATE, history.date);
            values.put(HISTORY_COL_ETC, history.etc);

            String whereClause = HISTORY_ID + " = ?";
            String[] selectionArgs = { String.valueOf(index) };
            int count = database.update(HISTORY_TABLE, values, whereClause, selectionArgs);
            if (count > 0) {
                res = true;
            }
        }
        return res;
    }

    /**
     * Returns true whenever the database is open, whatever the number of rows the delete actually
     * removed.
     */
    public boolean delete(int index) {
        if (!historyDb.isDatabaseOpen()) {
            return false;
        }

        String whereClause = HISTORY_ID + "=" + index;
        database.delete(HISTORY_TABLE, whereClause, null);
        return true;
    }
    
    public void deleteAll() {
        if (historyDb.isDatabaseOpen()) {
            // A null where clause makes SQLite delete every row of the table.
            database.delete(HISTORY_TABLE, null, null);
        }
        
    }

    /**
     * Returns entries newest first by ordering on the date column in descending order. If reading
     * a row throws, the error is logged and the entries read so far are returned. The finally
     * block closes the cursor on every path.
     */
    public Vector<HistoryEntry> getAll(int offset, int limit) {
        Vector<HistoryEntry> list = new Vector<HistoryEntry>();
        if (historyDb.isDatabaseOpen()) {
            String sql = String.format("SELECT * FROM %s  ORDER BY %s DESC",
                    HISTORY_TABLE, HISTORY_COL_DATE);
            Cursor c = database.rawQuery(sql, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        int index = c.getInt(c.getColumnIndex(HISTORY_ID));
                        String path = c.getString(c.getColumnIndex(HISTORY_COL_FILEPATH));
                        String name = c.getString(c.getColumnIndex(HISTORY_COL_NAME));
                        long date = c.getLong(c.getColumnIndex(HISTORY_COL_DATE));
                        String etc = c.getString(c.getColumnIndex(HISTORY_COL_ETC));
                        HistoryEntry history = new HistoryEntry(index, name, path, date, etc);
                        list.add(history);
                    }

                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    c.close();
                }
            }
        }

        return list;
    }
    
    /**
     * Binds path as a query argument and builds an entry from the first matching row only. It
     * returns null when no row matches, when the database is closed, or when reading the row
     * throws.
     */
    public HistoryEntry findByPath(String path) {
        HistoryEntry history = null;
        if (historyDb.isDatabaseOpen()) {
            String[] selectionArgs = { path };
            String sql = String.format("SELECT * FROM %s WHERE %s = ?",
                    HISTORY_TABLE, HISTORY_COL_FILEPATH);
            Cursor c = database.rawQuery(sql, selectionArgs);
            if (c != null) {
                try {
                    if (c.moveToNext()) {
                        int index = c.getInt(c.getColumnIndex(HISTORY_ID));
                        // Overwrites the parameter with the stored value, which equals the one
                        // searched for because the WHERE clause matched it.
                        path = c.getString(c.getColumnIndex(HISTORY_COL_FILEPATH));
                        String name = c.getString(c.getColumnIndex(HISTORY_COL_NAME));
                        long date = c.getLong(c.getColumnIndex(HISTORY_COL_DATE));
                        String etc = c.getString(c.getColumnIndex(HISTORY_COL_ETC));
                        history = new HistoryEntry(index, name, path, date, etc);
                    }

                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    c.close();
                }
            }
        }

        return history;
    }

    public static final String HISTORY_TABLE = "TB_HISTORY_OPEN";
    /**
     * BaseColumns._ID ("_id") is the usual key column name that Android cursor adapters expect.
     */
    public static final String HISTORY_ID = BaseColumns._ID;
    public static final String HISTORY_COL_NAME = "COL_NAME";
    public static final String HISTORY_COL_FILEPATH = "COL_FILEPATH";
    public static final String HISTORY_COL_DATE = "COL_DATE";
    public static final String HISTORY_COL_ETC = "COL_ETC";
    /**
     * HistoryDatabase's helper runs this in onCreate. The date column is INTEGER so it can hold
     * the long that getAll sorts by, and _ID autoincrement supplies HistoryEntry.index.
     */
    public static final String createSql = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s TEXT, %s INTEGER, %s TEXT);",
            HISTORY_TABLE, HISTORY_ID, HISTORY_COL_NAME, HISTORY_COL_FILEPATH, HISTORY_COL_DATE, HISTORY_COL_ETC);
}
