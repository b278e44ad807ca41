/*
 * Records opened folders in a table of the shared database owned by RecentFilesDb, keyed by
 * absolute path with a millisecond timestamp. addFolder first tries updateTime, which finds the
 * row through findId and refreshes its time, and inserts a new row only when nothing was updated,
 * so a path normally appears once. trimHistory keeps the 20 newest rows, and getHistory reads rows
 * newest first. Each method checks RecentFilesDb.isReady first and returns false, -1, nothing or
 * an empty list when the database is not open.
 */
package org.test.flashtest.history;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.util.Vector;

import org.test.flashtest.util.ErrorLogger;

/**
 * folder history db
 * 
 */
public class FolderHistoryDb
{
    private static final String TB_FOLDER_OPEN_HISTORY = "TB_FOLDER_OPEN_HISTORY";

    /**
     * Run by RecentFilesDb's open helper when the database is created; the column names here must
     * match the COL_ constants below, and the %S conversion upper-cases its argument, which leaves
     * COL_TIME unchanged.
     */
    public static final String CREATE_TABLE_SQL = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s TEXT, %S INTEGER);", //
            TB_FOLDER_OPEN_HISTORY, //
            "_id", //
            "COL_PATH", //
            "COL_NAME", //
            "COL_TIME" //
    );

    //~~ cols
    private static final String COL_PATH = "COL_PATH";
    private static final String COL_NAME = "COL_NAME";
    private static final String COL_TIME = "COL_TIME";

    private RecentFilesDb recentDb;

    public FolderHistoryDb(RecentFilesDb recentDb)
    {
        this.recentDb = recentDb;
    }

    /**
     * Returns true only when a new row was inserted; when the folder already had a row and its
     * time was refreshed, the result is false although the call did its work.
     */
    public boolean addFolder(File dir)
    {
        if (!recentDb.isReady())
            return false;
        boolean bResult = false;
        if (!updateTime(dir))
        {
            ContentValues values = new ContentValues();
            values.put(COL_PATH, dir.getAbsolutePath());
            values.put(COL_NAME, dir.getName());
            values.put(COL_TIME, System.currentTimeMillis());
            // insert returns the new row id, or -1 on failure, so any non-negative result counts
            // as success.
            long result = recentDb.db.insert(TB_FOLDER_OPEN_HISTORY, null, values);
            if (result >= 0)
                bResult = true;
        }
        return bResult;
    }

    /**
     * True only when the path already has a row and that row got the current time; an unknown path
     * gives false, which addFolder treats as the cue to insert.
     */
    public boolean updateTime(File dir)
    {
        if (!recentDb.isReady())
            return false;
        boolean bResult = false;
        int id = findId(dir);
        if (id >= 0)
        {
            ContentValues values = new ContentValues();
            values.put(COL_TIME, System.currentTimeMillis());

            int result = recentDb.db.update(TB_FOLDER_OPEN_HISTORY, values, "_id = ?", new String[] { String.valueOf(id) });
            if (result > 0)
                bResult = true;
        }
        return bResult;
    }

    /**
     * trim old entry
     */
    public void trimHistory()
    {
        if (!recentDb.isReady())
            return;
        int historyCnt = 0;
        String sql = String.format("SELECT count(*) FROM %s ", TB_FOLDER_OPEN_HISTORY);
        Cursor cursor = recentDb.db.rawQuery(sql, null);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                    historyCnt = cursor.getInt(0);
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }
            finally
            {
                cursor.close();
            }
        }
        // With 25 rows, delCnt is 5 and the subquery picks the 5 ids with the smallest COL_TIME,
        // leaving the 20 most recently opened folders.
        if (historyCnt > 20)
        {
            try
            {
                int delCnt = historyCnt - 20;
                String deleteSql = String.format("DELETE FROM %s WHERE %s in (SELECT %s FROM %s ORDER BY %s asc limit %d)", //
                        TB_FOLDER_OPEN_HISTORY, //
                        "_id", //
                        "_id", //
                        TB_FOLDER_OPEN_HISTORY, //
                        COL_TIME, //
                        delCnt //
                );
                recentDb.db.execSQL(deleteSql);
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }
            finally
            {
                cursor.close();
            }
        }
    }

    /**
     * pageIndex goes straight into the SQL offset, so it counts rows: getHistory(20, 10) returns
     * rows 21 to 30 in newest-first order. COL_NAME is not read back.
     */
    public Vector<FolderHistoryEntry> getHistory(int pageIndex, int loadCountPerPage)
    {
        Vector<FolderHistoryEntry> histories = new Vector<FolderHistoryDb.FolderHistoryEntry>();
        if (!recentDb.isReady())
            return histories;

        int offset = pageIndex;
        int limit = loadCountPerPage;
        String query = String.format("SELECT * FROM %s ORDER BY %s DESC limit %d offset %d", //
                TB_FOLDER_OPEN_HISTORY, //
                COL_TIME, //
                limit, //
                offset //
        );
        Cursor cursor = recentDb.db.rawQuery(query, null);
        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String path = cursor.getString(cursor.getColumnIndex(COL_PATH));
                    long time = cursor.getLong(cursor.getColumnIndex(COL_TIME));

                    FolderHistoryEntry entry = new FolderHistoryEntry(id, path, time);
                    histories.add(entry);
                }
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }
            finally
            {
                cursor.close();
            }
        }
        return histories;
    }

    /**
     * Matches the exact absolute path string, so two spellings of one folder give separate rows;
     * returns the first matching _id, or -1 when none matches or the database is not ready.
     */
    public int findId(File dir)
    {
        int id = -1;
        if (!recentDb.isReady())
            return id;

        Cursor c = recentDb.db.query(true, TB_FOLDER_OPEN_HISTORY, new String[] { "_id", COL_PATH }, COL_PATH + " = ?", //
                new String[] { dir.getAbsolutePath() }, //
                null, null, null, null);
        if (c.moveToFirst())
        {
            id = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();
        return id;
    }

    /**
     * Holder for one row as read by getHistory, with public mutable fields.
     */
    public static class FolderHistoryEntry
    {
        public int id;
        public String path;
        public long time;

        public FolderHistoryEntry(int id, String path, long time)
        {
            this.id = id;
            this.path = path;
            this.time = time;
        }
    }

}
