/*
 * Stores Bookmark records in one SQLite table, whose schema is CREATE_TABLE_SQL, through a
 * database handle taken from the helper once, at construction. Every method first asks the helper
 * whether the database is open. If it is not, the method returns false, an empty Vector, null or
 * nothing, and does no SQL. The read methods map each row's six columns onto a new Bookmark in the
 * same way. A line number of -1 splits the rows: getBookmarksByPath leaves those rows out, while
 * findBookmark returns only such a row.
 */
package org.test.flashtest.viewer.text.bookmark;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import org.test.flashtest.util.ErrorLogger;

public class BookmarkDb {

    /**
     * The column and table names here are repeated as literals in every put and getColumnIndex
     * call below, so any rename must change all of them. The autoincrement _id is what becomes
     * Bookmark.id.
     */
    public static final String CREATE_TABLE_SQL = String.format(
            "CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s TEXT);",
            "TB_BOOKMARK",
            "_id",
            "COL_FILEPATH",
            "COL_COMMENT",
            "COL_LINENUM",
            "COL_DISTANCE_FROMTOP",
            "COL_ETC");

    private HistoryDatabase dbHelper;
    private SQLiteDatabase database;

    public BookmarkDb(HistoryDatabase dbHelper) {
        this.dbHelper = dbHelper;
        this.database = dbHelper.getDatabase();
    }

    /**
     * item.id is ignored, and the new row gets a fresh _id from autoincrement. The result is true
     * when insert gives a non-negative row id, since SQLiteDatabase.insert returns -1 on error
     * instead of throwing.
     */
    public boolean addBookmark(Bookmark item) {
        boolean ret = false;
        if (!dbHelper.isDatabaseOpen()) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("COL_FILEPATH", item.filePath);
        values.put("COL_COMMENT", item.comment);
        values.put("COL_LINENUM", item.lineNum);
        values.put("COL_DISTANCE_FROMTOP", item.distanceFromTop);
        values.put("COL_ETC", item.extra);

        long rowId = database.insert("TB_BOOKMARK", null, values);
        if (rowId >= 0) {
            ret = true;
        }

        return ret;
    }

    public boolean updateBookmark(Bookmark item) {
        boolean ret = false;
        if (!dbHelper.isDatabaseOpen()) {
            return false;
        }

        int itemId = item.id;
        ContentValues values = new ContentValues();
        values.put("COL_FILEPATH", item.filePath);
        values.put("COL_COMMENT", item.comment);
        values.put("COL_LINENUM", item.lineNum);
        values.put("COL_DISTANCE_FROMTOP", item.distanceFromTop);
        values.put("COL_ETC", item.extra);

        // The row is matched by item.id as a bound argument. An id with no row affects 0 rows, so
        // the method returns false.
        int aff = database.update("TB_BOOKMARK", values, "_id = ?",
                new String[]{String.valueOf(itemId)});
        if (aff > 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * This reports true whenever the database is open, whatever number of rows the delete removed,
     * because the count that delete returns is not read.
     */
    public boolean deleteBookmark(int itemId) {
        boolean ret = false;
        if (!dbHelper.isDatabaseOpen()) {
            return false;
        }

        database.delete("TB_BOOKMARK", "_id=" + itemId, null);
        ret = true;

        return ret;
    }

    /**
     * Keeps the table at no more than 1000 rows by removing the rows with the lowest _id. With
     * autoincrement, these are the earliest inserted.
     */
    public void trimOldBookmarks() {
        int MAX_HISTORY_TO_KEEP = 1000;
        if (!dbHelper.isDatabaseOpen()) {
            return;
        }

        int totalCount = 0;
        String queryString = String.format("SELECT count(*) FROM %s ", "TB_BOOKMARK");
        Cursor cursor = database.rawQuery(queryString, null);
        // A null cursor, an empty result or an exception leaves totalCount at 0, so no rows are
        // deleted.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    totalCount = cursor.getInt(0);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                cursor.close();
            }
        }

        // Example: 1005 rows give a LIMIT of 1005 - 1000 = 5, so the five smallest _id values are
        // deleted. At exactly 1000 rows, nothing happens.
        if (totalCount > MAX_HISTORY_TO_KEEP) {
            try {
                queryString = String.format("DELETE FROM %s WHERE %s in (SELECT %s FROM %s ORDER BY %s asc limit %d)",
                        "TB_BOOKMARK",
                        "_id",
                        "_id",
                        "TB_BOOKMARK",
                        "_id",
                        totalCount - MAX_HISTORY_TO_KEEP);
                database.execSQL(queryString);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Returns every row in the order SQLite yields them. If a read throws partway through, the
     * rows already read stay in the result, and the cursor is closed in finally.
     */
    public Vector<Bookmark> getAllBookmarks(int start, int end) {
        Vector<Bookmark> fileList = new Vector<Bookmark>();

        if (!dbHelper.isDatabaseOpen()) {
            return fileList;
        }

        String queryString = String.format("SELECT * FROM %s  ", "TB_BOOKMARK");
        Cursor cursor = database.rawQuery(queryString, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String filePath = cursor.getString(cursor.getColumnIndex("COL_FILEPATH"));
                    String comment = cursor.getString(cursor.getColumnIndex("COL_COMMENT"));
                    int lineNum = cursor.getInt(cursor.getColumnIndex("COL_LINENUM"));
                    int distance = cursor.getInt(cursor.getColumnIndex("COL_DISTANCE_FROMTOP"));
                    String extra = cursor.getString(cursor.getColumnIndex("COL_ETC"));

                    fileList.add(new Bookmark(id, filePath, comment, lineNum, distance, extra));
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                cursor.close();
            }
        }
        return fileList;
    }

    public Vector<Bookmark> getBookmarksByPath(String path) {
        Vector<Bookmark> fileList = new Vector<Bookmark>();

        if (!dbHelper.isDatabaseOpen()) {
            return fileList;
        }

        // The path must match exactly, and rows whose line number is -1 are left out. Both values
        // are bound as arguments, so the path is never put into the SQL text.
        String[] args = new String[]{path, String.valueOf(-1)};
        String queryString = String.format("SELECT * FROM %s WHERE %s = ? AND %s != ?",
                "TB_BOOKMARK",
                "COL_FILEPATH",
                "COL_LINENUM");

        Cursor cursor = database.rawQuery(queryString, args);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String filePath = cursor.getString(cursor.getColumnIndex("COL_FILEPATH"));
                    String comment = cursor.getString(cursor.getColumnIndex("COL_COMMENT"));
                    int lineNum = cursor.getInt(cursor.getColumnIndex("COL_LINENUM"));
                    int distance = cursor.getInt(cursor.getColumnIndex("COL_DISTANCE_FROMTOP"));
                    String extra = cursor.getString(cursor.getColumnIndex("COL_ETC"));

                    fileList.add(new Bookmark(id, filePath, comment, lineNum, distance, extra));
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                cursor.close();
            }
        }
        return fileList;
    }

    /**
     * Returns the first row for the path whose line number is -1. It returns null when there is no
     * such row, when the database is closed or when reading throws.
     */
    public Bookmark findBookmark(String path){
        Bookmark item = null;
        if (!dbHelper.isDatabaseOpen()) {
            return item;
        }
        String[] args = new String[]{path, String.valueOf(-1)};
        String queryString = String.format("SELECT * FROM %s WHERE %s = ? AND %s = ?",
                "TB_BOOKMARK",
                "COL_FILEPATH",
                "COL_LINENUM");
        Cursor cursor = database.rawQuery(queryString, args);

        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String filePath = cursor.getString(cursor.getColumnIndex("COL_FILEPATH"));
                    String comment = cursor.getString(cursor.getColumnIndex("COL_COMMENT"));
                    int lineNum = cursor.getInt(cursor.getColumnIndex("COL_LINENUM"));
                    int distance = cursor.getInt(cursor.getColumnIndex("COL_DISTANCE_FROMTOP"));
                    String extra = cursor.getString(cursor.getColumnIndex("COL_ETC"));
                    item = new Bookmark(id, filePath, comment, lineNum, distance, extra);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                cursor.close();
            }
        }
        return item;
    }
}
