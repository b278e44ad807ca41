/*
 * Stores folder bookmarks as rows of a SQLite table reached through the shared RecentFilesDb, one
 * row per folder with an autoincrement id and a display name. Every public method first checks
 * database.isReady() and, when it is not ready, returns a neutral result: false, 0 or an empty
 * vector. Folder lookups go through findIdByFolder, which both hasBookmark and removeBookmark
 * reuse, and addBookmark consults hasBookmark so a folder already present is not inserted again.
 * Both listing methods return rows newest first by sorting ids in descending order.
 */
package org.test.flashtest.bookmark;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.test.flashtest.history.RecentFilesDb;
import org.test.flashtest.util.ErrorLogger;

public class BookmarkDao {
    /**
     * Expands to a table TB_BOOKMARK_INFO with columns _id, COL_FOLDER and COL_NAME; COL_FOLDER
     * has no unique constraint, so one row per folder holds only because addBookmark checks before
     * inserting.
     */
    public static final String CREATE_TABLE_SQL = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s TEXT);", "TB_BOOKMARK_INFO",
            "_id", "COL_FOLDER", "COL_NAME");
    /**
     * Its db handle is used directly by every query below, so each access is guarded by isReady().
     */
    private RecentFilesDb database;

    public BookmarkDao(RecentFilesDb database) {
        this.database = database;
    }

    /**
     * Add the bookmark info to db
     *
     * @param folderName
     * @param fileName
     * @return true if success false otherwise
     */
    public boolean addBookmark(String folderName, String fileName) {
        boolean ret = false;
        if (database.isReady()) {
            if (!hasBookmark(folderName)) { //add only if it doesnt already have
                ContentValues initialValues = new ContentValues();
                initialValues.put("COL_FOLDER", folderName);
                initialValues.put("COL_NAME", fileName);
                // SQLiteDatabase.insert returns the new row id, or -1 on error, so a non-negative
                // value means success; an existing folder or an unready database also leaves the
                // result false.
                ret = database.db.insert("TB_BOOKMARK_INFO", null, initialValues) >= 0;
            }
        }
        return ret;
    }

    /**
     * Remove the bookmark info from db
     *
     * @param folderName
     * @return true if a bookmark was removed
     */
    public boolean removeBookmark(String folderName) {
        boolean ret = false;

        if (database.isReady()) {
            // Only the first row matching the folder is found, so this deletes at most one row per
            // call.
            int idx = findIdByFolder(folderName);
            if (idx >= 0) {
                // The id is an int read back from the table, so concatenating it into the where
                // clause injects no caller text.
                database.db.delete("TB_BOOKMARK_INFO", "_id=" + idx, null);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Deletes in chunks of maxParams folders, one IN query per chunk; for 5 folders, fullBatch is
     * 2 and remain is 1, so it deletes [0,1], then [2,3], then [4]. An empty list runs no query,
     * and the result is true whenever the database is ready, whatever was deleted.
     */
    public boolean removeBookmarks(ArrayList<String> folderNameList) {
        if (database.isReady()) {
            int maxParams = 2;
            int fullBatch = folderNameList.size() / maxParams;
            int remain = folderNameList.size() % maxParams;
            String[] sArr = null;

            for (int i = 0; i < fullBatch; i++) {
                int offset = i * maxParams;
                // One array is reused for every full chunk because deleteByFolders finishes with
                // it before the next fill.
                if (sArr == null) {
                    sArr = new String[maxParams];
                }
                for (int j = 0; j < maxParams; j++) {
                    sArr[j] = folderNameList.get(offset + j);
                }
                deleteByFolders(sArr);
            }
            if (remain > 0) {
                // The remainder gets its own exact-length array because the placeholder count is
                // taken from the array length.
                sArr = new String[remain];
                int offset = fullBatch * maxParams;
                for (int i = 0; i < remain; i++) {
                    sArr[i] = folderNameList.get(offset + i);
                }
                deleteByFolders(sArr);
            }
            return true;
        }
        return false;
    }

    private boolean deleteByFolders(String[] sArr) {
        // Builds one placeholder per folder, for example two folders give "COL_FOLDER in (?,?)",
        // and binds the names as arguments; the deleted-row count is ignored.
        List<String> pairs = Collections.nCopies(sArr.length, "?");
        String strPair = TextUtils.join(",", pairs);
        String sql = String.format("%s in (%s)", "COL_FOLDER", strPair);
        database.db.delete("TB_BOOKMARK_INFO", sql, sArr);
        return true;
    }

    private int findIdByFolder(String folderName) {
        int idx = -1;
        if (database.isReady()) {
            // Distinct query with the folder bound as a selection argument, returning -1 when
            // nothing matches or the database is not ready.
            Cursor c = database.db.query(true, "TB_BOOKMARK_INFO", new String[] { "_id", "COL_FOLDER" }, "COL_FOLDER = ?",
                    new String[] { folderName }, null, null, null, null);

            if (c.moveToFirst()) {
                idx = c.getInt(c.getColumnIndex("_id"));
            }
            c.close();
        }
        return idx;
    }

    /**
     * Check if it already has bookmark info
     *
     * @param folderName
     * @return true if a bookmark exists for the folder
     */
    public boolean hasBookmark(String folderName) {
        int idx = findIdByFolder(folderName);
        // Any real id is at least 1 because SQLite autoincrement starts there, so only the -1
        // sentinel means absent.
        return idx > -1;
    }

    /**
     * Newest first, skipping rows whose folder is no longer a directory on disk; skipped rows do
     * not count toward either cap, and a cap of 0 or less is ignored, so limit 0 with maxBookmarks
     * 10 returns up to 10.
     */
    public Vector<BookmarkEntry> getExistingBookmarks(int limit, int maxBookmarks) {
        Vector<BookmarkEntry> data = new Vector<BookmarkEntry>();
        if (database.isReady()) {
            String sql = String.format("SELECT * FROM %s ORDER BY %s DESC", "TB_BOOKMARK_INFO", "_id");
            Cursor c = database.db.rawQuery(sql, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        int idx = c.getInt(c.getColumnIndex("_id"));
                        String folder = c.getString(c.getColumnIndex("COL_FOLDER"));
                        String name = c.getString(c.getColumnIndex("COL_NAME"));
                        File f = new File(folder);
                        if (!f.isDirectory()) {
                            continue;
                        }
                        data.add(new BookmarkEntry(idx, folder, name));
                        if ((limit > 0 && data.size() >= limit) || (maxBookmarks > 0 && data.size() >= maxBookmarks)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A failure mid-read is logged and the entries gathered so far are still
                    // returned.
                    ErrorLogger.log(e);
                } finally {
                    c.close();
                }
            }
        }
        return data;
    }

    /**
     * Same ordering as getExistingBookmarks but with no disk check and no cap.
     */
    public Vector<BookmarkEntry> getAllBookmarks() {
        Vector<BookmarkEntry> data = new Vector<BookmarkEntry>();
        if (database.isReady()) {
            String sql = String.format("SELECT * FROM %s ORDER BY %s DESC", "TB_BOOKMARK_INFO", "_id");
            Cursor c = database.db.rawQuery(sql, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        int idx = c.getInt(c.getColumnIndex("_id"));
                        String folder = c.getString(c.getColumnIndex("COL_FOLDER"));
                        String name = c.getString(c.getColumnIndex("COL_NAME"));
                        File f = new File(folder);
                        data.add(new BookmarkEntry(idx, folder, name));
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    c.close();
                }
            }
        }
        return data;
    }

    public int getBookmarkCount() {
        int count = 0;
        if (database.isReady()) {
            // Counts by fetching every row and reading the cursor's row count.
            String sql = String.format("SELECT * FROM %s  ", "TB_BOOKMARK_INFO");
            Cursor c = database.db.rawQuery(sql, null);
            if (c != null) {
                try {
                    count = c.getCount();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    c.close();
                }
            }
        }
        return count;
    }
}
