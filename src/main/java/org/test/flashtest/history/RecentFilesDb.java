/*
 * Owns the SQLite database that holds the recent-files table plus the tables used by BookmarkDao
 * and FolderHistoryDb, which reach it through the public db field. open creates the helper and a
 * writable database, and the data methods check isReady so that calls before open, after close or
 * after a failed open return false, -1, nothing or an empty list. Recent entries store a file path
 * and a text timestamp; addRecent inserts a path or refreshes its timestamp, and getRecentFiles
 * trims the table to 100 rows before returning a page of still-existing files, newest first.
 */
package org.test.flashtest.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.test.flashtest.bookmark.BookmarkDao;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;

/**
 * Recent files db
 * 
 */
public class RecentFilesDb
{
    /**
     * The full format's fixed-width, year-first layout makes text ordering of COL_SAVE_DATE follow
     * time order, which trimRecent and getRecentFiles rely on when they sort that column; the
     * short form is only for display.
     */
    private static SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    private final String dbName = "SwfViewer.db";
    /**
     * Raising this version makes the helper run onUpgrade, which drops and recreates all three
     * tables, so stored history and bookmarks are lost.
     */
    private final int dbVersion = 3;

    //table names
    private static final String TB_LATEST_INFO = "TB_LATEST_INFO";
    private static final String TB_BOOKMARK_INFO = "TB_BOOKMARK_INFO";
    private static final String TB_FOLDER_OPEN_HISTORY = "TB_FOLDER_OPEN_HISTORY";

    private final String createTableSql = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s TEXT);",
            TB_LATEST_INFO,
            "_id",
            "COL_URI",
            "COL_SAVE_DATE");

    private Context context = null;
    private RecentFilesDbHelper helper = null;
    /**
     * Public so the DAO classes can run queries on it directly; null until open succeeds and again
     * after close.
     */
    public SQLiteDatabase db = null;

    private BookmarkDao bookmarks;
    private FolderHistoryDb folderHistory;

    /**
     * Both DAOs are built before any database exists; they keep this instance and check isReady on
     * each call, so open may come later.
     */
    public RecentFilesDb(Context context)
    {
        this.context = context;
        bookmarks = new BookmarkDao(this);
        folderHistory = new FolderHistoryDb(this);
    }

    public boolean isReady()
    {
        return (helper != null && db != null && db.isOpen());
    }

    /**
     * Returns this on success or when already open, and null on failure; each failure path resets
     * helper and db to null so isReady stays false.
     */
    public RecentFilesDb open()
    {
        if (context == null)
            return null;
        try
        {
            if (!isReady())
            {
                helper = new RecentFilesDbHelper(context);
                db = helper.getWritableDatabase();

                if (db == null)
                {
                    helper = null;
                    return null;
                }
                if (!db.isOpen())
                {
                    helper = null;
                    db = null;
                    return null;
                }
            }
        }
        catch (SQLException ex)
        {
            helper = null;
            db = null;
            return null;
        }
        return this;
    }

    public void close()
    {
        if (isReady())
        {
            helper.close();
            helper = null;
            db.close();
            db = null;
        }
    }

    public BookmarkDao getBookmarks()
    {
        return bookmarks;
    }

    public FolderHistoryDb getFolderHistory()
    {
        return folderHistory;
    }

    /**
     * An existing path makes this return false instead of adding a second row.
     */
    private boolean insertRecent(Uri uri, String now)
    {
        if (!isReady())
            return false;
        String dbPath = toDbPath(uri.getPath());
        if (exists(TB_LATEST_INFO, dbPath))
            return false;
        boolean bResult = false;
        ContentValues values = new ContentValues();
        values.put("COL_URI", dbPath);
        values.put("COL_SAVE_DATE", now);
        long result = db.insert(TB_LATEST_INFO, null, values);
        if (result >= 0)
            bResult = true;
        return bResult;
    }

    /**
     * Insert and update share one timestamp string; the update matches on uri.getPath(), which
     * equals the stored value because toDbPath returns its argument unchanged.
     */
    public boolean addRecent(Uri uri)
    {
        if (!isReady())
            return false;
        String now = fullDateFormat.format(new Date());
        boolean bResult = false;
        if (!containsUri(uri))
        {
            bResult = insertRecent(uri, now);
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put("COL_SAVE_DATE", now);

            int result = db.update(TB_LATEST_INFO, values, "COL_URI = ?", new String[] { uri.getPath() });
            if (result > 0)
                bResult = true;
        }
        return bResult;
    }

    /**
     * Returns true whenever the database is ready, whether or not a row with that id existed.
     */
    public boolean removeById(String key)
    {
        if (!isReady())
            return false;
        db.delete(TB_LATEST_INFO, "_id = ?", new String[] { key });
        return true;
    }

    public void clearAll()
    {
        if (!isReady())
            return;
        db.delete(TB_LATEST_INFO, null, null);
    }

    /**
     * trim old entry
     */
    public void trimRecent()
    {
        if (!isReady())
            return;
        int historyCnt = 0;
        String sql = String.format("SELECT count(*) FROM %s ", TB_LATEST_INFO);
        Cursor cursor = db.rawQuery(sql, null);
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
        // With 130 rows, delCnt is 30 and the 30 oldest by COL_SAVE_DATE are deleted, keeping 100.
        if (historyCnt > 100)
        {
            try
            {
                int delCnt = historyCnt - 100;
                String deleteSql = String.format("DELETE FROM %s WHERE %s in (SELECT %s FROM %s  ORDER BY %s asc limit %d)",
                        TB_LATEST_INFO,
                        "_id",
                        "_id",
                        TB_LATEST_INFO,
                        "COL_SAVE_DATE",
                        delCnt);
                db.execSQL(deleteSql);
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

    public boolean containsUri(Uri uri)
    {
        if (!isReady())
            return false;
        int id = findId(TB_LATEST_INFO, toDbPath(uri.getPath()));
        if (id >= 0)
            return true;
        return false;
    }

    /**
     * Trimming first keeps the table at 100 rows or fewer when read. Rows whose file no longer
     * exists are skipped but stay in the table, so a page can hold fewer than limit items even
     * when later rows exist.
     */
    public Vector<ImageItem> getRecentFiles(int offset, int limit)
    {
        Vector<ImageItem> files = new Vector<ImageItem>();
        if (!isReady())
            return files;

        trimRecent();

        String query = String.format("SELECT * FROM %s ORDER BY %s desc limit ? offset ? ", //
                TB_LATEST_INFO, //
                "COL_SAVE_DATE");
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(limit), String.valueOf(offset) });
        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    String uri = cursor.getString(cursor.getColumnIndex("COL_URI"));
                    String saveDate = cursor.getString(cursor.getColumnIndex("COL_SAVE_DATE"));
                    String key = cursor.getString(cursor.getColumnIndex("_id"));

                    // A failure on one row, such as an unparsable saved date, is logged and drops
                    // only that row; the loop goes on.
                    try
                    {
                        File f = new File(uri);
                        if (f.exists())
                        {
                            ImageItem img = new ImageItem();
                            img.name = f.getName();
                            img.path = f.getAbsolutePath();
                            img.key = key;
                            //set type
                            String name = img.name.toLowerCase();
                            // An extension is used only when a dot exists and is not the last
                            // character: "clip.swf" gives "swf", while "README" or "file." get
                            // type code 0.
                            int i = name.lastIndexOf('.');
                            if (i >= 0 && i < name.length() - 1)
                            {
                                img.position = FileUtils2.getFileTypeCodeByExtension(name.substring(i + 1), name);
                            }
                            else
                            {
                                img.position = 0;
                            }
                            // The stored full timestamp is parsed back and reformatted to month,
                            // day, hour and minute, which is what the type field carries.
                            Date date = fullDateFormat.parse(saveDate);
                            img.type = shortDateFormat.format(date);
                            img.ready = true;
                            files.add(img);
                        }
                    }
                    catch (Exception e)
                    {
                        ErrorLogger.log(e);
                    }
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
        return files;
    }

    /**
     * Works for any table name but expects a COL_URI column; returns the first matching _id, or -1
     * when none matches or the database is not ready.
     */
    public int findId(String table, String path)
    {
        int id = -1;
        if (!isReady())
            return id;

        Cursor c = db.query(true, table, new String[] { "_id", "COL_URI" }, "COL_URI = ?", //
                new String[] { path }, //
                null, null, null, null);
        if (c.moveToFirst())
        {
            id = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();
        return id;
    }

    public boolean exists(String table, String path)
    {
        return findId(table, path) > -1;
    }

    /**
     * Returns the path unchanged; insertRecent, containsUri and the update in addRecent all depend
     * on stored paths equalling uri.getPath().
     */
    public String toDbPath(String path)
    {
        return path;
    }

    /**
     * onCreate runs when the helper opens a database file that has no tables yet and builds all
     * three tables.
     */
    private class RecentFilesDbHelper extends SQLiteOpenHelper
    {
        public RecentFilesDbHelper(Context context)
        {
            super(context, dbName, null, dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(createTableSql);
            db.execSQL(BookmarkDao.CREATE_TABLE_SQL);
            db.execSQL(FolderHistoryDb.CREATE_TABLE_SQL);
        }

        /**
         * Any version change drops all three tables and rebuilds them, discarding data; a failed
         * drop is logged and onCreate still runs.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            try
            {
                db.execSQL(String.format("DROP TABLE IF EXISTS %s", TB_LATEST_INFO));
                db.execSQL(String.format("DROP TABLE IF EXISTS %s", TB_BOOKMARK_INFO));
                db.execSQL(String.format("DROP TABLE IF EXISTS %s", TB_FOLDER_OPEN_HISTORY));
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }
            //re create
            onCreate(db);
        }
    }

}
