/*
 * Searches the device's MediaStore for files and folders by name fragment, media type, size and
 * location, lists media folders with their file counts, lists the files inside one folder, and
 * totals sizes and counts. Each public loader builds a selection, its argument array and a sort
 * clause in a private query builder, then passes the cursor to a collector that turns rows into
 * ImageItem or File entries, closes the cursor and returns the list size. Static state shared by
 * all instances steers the SQL: legacyStorage is fixed at class load, parentColumnSupported turns
 * false after a provider rejects files.parent, hasStorageIdColumn is probed lazily before any
 * folder grouping, and the _data probe result is cached. Every builder must keep its placeholders
 * and its argument list in the same order, because values bind by position.
 */
package org.test.flashtest.browser.search.newsearch;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.CrashReporter;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MediaSearcher {
    /**
     * Query builders pass sort.ordinal() to getSortClause or getSortClauseFallback, so the
     * declaration order is part of the contract: 0 gives folder_path ASC, 1 _size DESC, 2
     * date_modified DESC, 3 mime_type ASC, and 4 and 5 fall to the default title. Reordering the
     * constants changes the SQL, while getOrderBy switches on the constants themselves and is not
     * affected.
     */
    public static enum SortOrder {
        NAME_ASC,
        SIZE_DESC,
        DATE_DESC,
        NAME_DESC,
        SIZE_ASC,
        DATE_ASC
    }

    /**
     * Applied by collectMatchingFiles to the lower-cased last path segment after the SQL LIKE has
     * already matched the fragment anywhere; CONTAINS adds no extra check there.
     */
    public static enum MatchMode {
        BEGIN,
        CONTAINS,
        END;

        /**
         * Maps 0, 1 and 2 to BEGIN, CONTAINS and END; any other index returns null, and a null
         * mode passed to collectMatchingFiles keeps every row because it equals neither BEGIN nor
         * END.
         */
        public static MatchMode fromIndex(int index) {
            switch (index) {
                case 0:
                    return BEGIN;
                case 1:
                    return CONTAINS;
                case 2:
                    return END;
            }
            return null;
        }
    }

    /**
     * Null until checkStorageIdColumn runs; each folder loader calls booleanValue() on it right
     * after the probe, so the probe must run first, and a failed probe stores false.
     */
    private static Boolean hasStorageIdColumn;
    /**
     * Starts true and is set to false by the loaders when a query fails with a files.parent column
     * error; nothing in this class sets it back, so every later legacy query derives folder_path
     * from the storage root length instead of a subquery on the parent row.
     */
    public static boolean parentColumnSupported = true;
    /**
     * Set once the _data probe in canAccessDataColumn has completed, so later calls read the
     * cached answer.
     */
    private static AtomicBoolean dataColumnChecked = new AtomicBoolean(false);
    /**
     * Holds the probe result; read only after dataColumnChecked is true.
     */
    private static AtomicBoolean dataColumnAvailable = new AtomicBoolean(false);
    /**
     * True below API 29; on those versions the name column is carved out of _data with substr,
     * otherwise folder_path is simply the full _data value.
     */
    public static boolean legacyStorage = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);

    /**
     * Returns the number of items left in itemList after it has been cleared and refilled, or 0
     * when no cursor was produced, which happens when both includeFiles and includeDocuments are
     * false.
     */
    public int loadFiles(Context context, ArrayList<ImageItem> itemList, String path, File file, boolean searchSubFolder, SortOrder sort, boolean includeFiles, boolean includeDocuments, MatchMode matchMode, int minSize, int maxSize) {
        boolean retry = false;
        Cursor c = null;
        try {
            // The error text is inspected for the three words "no", "column" and "files.parent";
            // only that error leads to a second attempt, and the second call sits outside the try
            // so a repeat failure propagates to the caller.
            c = queryFiles(context, path, file, searchSubFolder, sort, includeFiles, includeDocuments, matchMode, minSize, maxSize);
        } catch (SQLiteException e) {
            String errStr = e.getMessage();
            if (StringUtils.isNotEmpty(errStr)) {
                CrashReporter.logMessage(errStr);
                // providers without a "parent" column: retry without the parent-based folder name
                if (errStr.contains("no") && errStr.contains("column") && errStr.contains("files.parent")) {
                    parentColumnSupported = false;
                    // This second call runs with parentColumnSupported already false, so
                    // queryFiles builds the substr expression from the storage root length instead
                    // of looking up the parent row.
                    c = queryFiles(context, path, file, searchSubFolder, sort, includeFiles, includeDocuments, matchMode, minSize, maxSize);
                    retry = true;
                }
            }
            // An empty message or any other SQL error is rethrown unchanged.
            if (!retry) {
                throw e;
            }
        }
        // collectMatches closes the cursor itself, so it is not closed here.
        if (c != null) {
            return collectMatches(context, itemList, c, path, matchMode);
        }
        return 0;
    }

    /**
     * Type 100 searches rows of media types 1, 2 and 3 together; 102 and 103 become 2 and 3 and
     * also pull in matches from the audio or video tables; other values go straight to
     * queryFilesOfType, which returns null outside 0..3 so the method returns 0.
     */
    public int loadFilesByType(Context context, ArrayList<ImageItem> itemList, String path, File file, boolean searchSubFolder, SortOrder sort, int type, MatchMode matchMode, int minSize, int maxSize) {
        Cursor c;
        boolean retry = false;
        boolean includeAudioVideo = false;
        // Each branch repeats the same one-retry scheme as loadFiles for the files.parent column
        // error.
        if (type == 100) {
            try {
                c = queryMediaFiles(context, path, file, searchSubFolder, sort, type, matchMode, minSize, maxSize);
            } catch (SQLiteException e) {
                String errStr = e.getMessage();
                c = null;
                if (StringUtils.isNotEmpty(errStr)) {
                    CrashReporter.logMessage(errStr);
                    if (errStr.contains("no") && errStr.contains("column") && errStr.contains("files.parent")) {
                        parentColumnSupported = false;
                        c = queryMediaFiles(context, path, file, searchSubFolder, sort, type, matchMode, minSize, maxSize);
                        retry = true;
                    }
                }
                if (!retry) {
                    throw e;
                }
            }
        } else {
            // 102 and 103 also search the audio/video tables by title, album and artist
            if (type == 102) {
                // type is reassigned here, so the checks further down compare against 2 and 3, not
                // 102 and 103.
                type = 2;
                includeAudioVideo = true;
            } else if (type == 103) {
                type = 3;
                includeAudioVideo = true;
            }
            // On this path a null cursor only comes from a type outside 0..3, which makes the
            // method return 0.
            try {
                c = queryFilesOfType(context, path, file, searchSubFolder, sort, type, matchMode, minSize, maxSize);
            } catch (SQLiteException e2) {
                String errStr2 = e2.getMessage();
                c = null;
                if (StringUtils.isNotEmpty(errStr2)) {
                    CrashReporter.logMessage(errStr2);
                    if (errStr2.contains("no") && errStr2.contains("column") && errStr2.contains("files.parent")) {
                        parentColumnSupported = false;
                        c = queryFilesOfType(context, path, file, searchSubFolder, sort, type, matchMode, minSize, maxSize);
                        retry = true;
                    }
                }
                if (!retry) {
                    throw e2;
                }
            }
        }
        if (c != null) {
            // Order matters: collectMatches clears itemList and refills it from the files table
            // first, then the audio or video collector appends only paths not already present.
            if (includeAudioVideo) {
                collectMatches(context, itemList, c, path, matchMode);
                if (type == 2) {
                    collectAudioMatches(context, itemList, path, file, searchSubFolder, sort, type, matchMode, minSize, maxSize);
                } else if (type == 3) {
                    collectVideoMatches(context, itemList, path, file, searchSubFolder, sort, type, matchMode, minSize, maxSize);
                }
                // Returns the combined list size rather than the counts returned by the
                // collectors.
                return itemList.size();
            }
            return collectMatches(context, itemList, c, path, matchMode);
        }
        return 0;
    }

    /**
     * Produces one row per folder: rows are grouped by parent (and storage_id when that column
     * exists), and the aggregate columns give each folder's summed size and file count, with _data
     * coming from one file of the group.
     */
    public int loadAudioFolders(Context context, ArrayList<ImageItem> itemList, SortOrder sort) {
        if (hasStorageIdColumn == null) {
            checkStorageIdColumn(context);
        }
        Uri uri = MediaStore.Files.getContentUri("external");
        StringBuilder where = new StringBuilder();
        ArrayList<String> list = new ArrayList<>();
        String sortBy = getOrderBy(sort);
        // The GROUP BY below refers to columns by position, so parent must stay first and
        // storage_id second whenever it is present.
        list.add("parent");
        if (hasStorageIdColumn.booleanValue()) {
            list.add("storage_id");
        }
        list.add("_data");
        list.add("format");
        list.add("date_modified");
        list.add("_size");
        list.add("_id");
        // The aliases totalsize and totalcount are read by name in collectFolderGroups.
        list.add("sum(_size) totalsize");
        list.add("count(*) totalcount");
        String[] projection = new String[list.size()];
        list.toArray(projection);
        where.append("media_type= ? and ");
        where.append("format != ? and ");
        where.append("_data not like ? and _data not like ? ");
        // closes the provider's selection parenthesis to append a GROUP BY clause
        if (hasStorageIdColumn.booleanValue()) {
            where.append(") GROUP BY 1,(2");
        } else {
            where.append(") GROUP BY (1");
        }
        ContentResolver resolver = context.getContentResolver();
        // Arguments bind in order: media type 2, the excluded folder format code, anything under
        // the Android data directory, and any path containing "/." (a hidden file or folder such
        // as a path through "/.thumbs/").
        String[] selectionArgs = {String.valueOf(2), "12289", StoragePaths.getAndroidDataDir() + "%", "%/.%"};
        // getOrderBy supplies the sort, so the SortOrder constant itself decides the column rather
        // than its ordinal.
        Cursor cursor = resolver.query(uri, projection, where.toString(), selectionArgs, sortBy);
        int ret = 0;
        if (cursor != null) {
            // The media type argument is passed along, but the rows alone decide what is added.
            ret = collectFolderGroups(context, itemList, cursor, 2);
            cursor.close();
        }
        return ret;
    }

    /**
     * Same grouped query as loadAudioFolders, differing only in the media type argument 3.
     */
    public int loadVideoFolders(Context context, ArrayList<ImageItem> itemList, SortOrder sort) {
        if (hasStorageIdColumn == null) {
            checkStorageIdColumn(context);
        }
        Uri uri = MediaStore.Files.getContentUri("external");
        StringBuilder where = new StringBuilder();
        ArrayList<String> list = new ArrayList<>();
        String sortBy = getOrderBy(sort);
        list.add("parent");
        if (hasStorageIdColumn.booleanValue()) {
            list.add("storage_id");
        }
        list.add("_data");
        list.add("format");
        list.add("date_modified");
        list.add("_size");
        list.add("_id");
        list.add("sum(_size) totalsize");
        list.add("count(*) totalcount");
        String[] projection = new String[list.size()];
        list.toArray(projection);
        where.append("media_type= ? and ");
        where.append("format != ? and ");
        where.append("_data not like ? and _data not like ? ");
        if (hasStorageIdColumn.booleanValue()) {
            where.append(") GROUP BY 1,(2");
        } else {
            where.append(") GROUP BY (1");
        }
        ContentResolver resolver = context.getContentResolver();
        // Only the first argument differs from the audio and image variants.
        String[] selectionArgs = {String.valueOf(3), "12289", StoragePaths.getAndroidDataDir() + "%", "%/.%"};
        Cursor cursor = resolver.query(uri, projection, where.toString(), selectionArgs, sortBy);
        int ret = 0;
        if (cursor != null) {
            ret = collectFolderGroups(context, itemList, cursor, 3);
            cursor.close();
        }
        return ret;
    }

    /**
     * Same grouped query as loadAudioFolders with media type 1.
     */
    public int loadImageFolders(Context context, ArrayList<ImageItem> itemList, SortOrder sort) {
        if (hasStorageIdColumn == null) {
            checkStorageIdColumn(context);
        }
        Uri uri = MediaStore.Files.getContentUri("external");
        StringBuilder where = new StringBuilder();
        ArrayList<String> list = new ArrayList<>();
        String sortBy = getOrderBy(sort);
        list.add("parent");
        if (hasStorageIdColumn.booleanValue()) {
            list.add("storage_id");
        }
        list.add("_data");
        list.add("format");
        list.add("date_modified");
        list.add("_size");
        list.add("_id");
        list.add("sum(_size) totalsize");
        list.add("count(*) totalcount");
        String[] projection = new String[list.size()];
        list.toArray(projection);
        where.append("media_type= ? and ");
        where.append("format != ? and ");
        where.append("_data not like ? and _data not like ? ");
        if (hasStorageIdColumn.booleanValue()) {
            where.append(") GROUP BY 1,(2");
        } else {
            where.append(") GROUP BY (1");
        }
        ContentResolver resolver = context.getContentResolver();
        // Media type 1 is the only change from the audio and video folder queries.
        String[] selectionArgs = {String.valueOf(1), "12289", StoragePaths.getAndroidDataDir() + "%", "%/.%"};
        Cursor cursor = resolver.query(uri, projection, where.toString(), selectionArgs, sortBy);
        int ret = 0;
        if (cursor != null) {
            ret = collectFolderGroups(context, itemList, cursor, 1);
            cursor.close();
        }
        return ret;
    }

    /**
     * Groups media type 0 rows whose path ends with one of the document extensions; the extension
     * filter has to be appended before the GROUP BY text so it stays inside the selection's
     * parentheses.
     */
    public int loadDocumentFolders(Context context, ArrayList<ImageItem> itemList, SortOrder sort) {
        int ret = 0;
        if (hasStorageIdColumn == null) {
            checkStorageIdColumn(context);
        }
        Uri uri = MediaStore.Files.getContentUri("external");
        StringBuilder where = new StringBuilder();
        ArrayList<String> list = new ArrayList<>();
        String sortBy = getOrderBy(sort);
        list.add("parent");
        if (hasStorageIdColumn.booleanValue()) {
            list.add("storage_id");
        }
        list.add("_data");
        list.add("format");
        list.add("date_modified");
        list.add("_size");
        list.add("_id");
        list.add("sum(_size) totalsize");
        list.add("count(*) totalcount");
        where.append("media_type= ? and ");
        where.append("format != ? and ");
        where.append("_data not like ? and _data not like ? ");
        // Placeholders bind in this order: the four base values first, then one value per
        // extension, matching the order of the clauses appended to where.
        ArrayList<String> selectionValues = new ArrayList<>();
        selectionValues.add(String.valueOf(0));
        selectionValues.add("12289");
        selectionValues.add(StoragePaths.getAndroidDataDir() + "%");
        selectionValues.add("%/.%");
        StringBuilder selection = new StringBuilder();
        // For a two-entry list the appended text is " and (_data  like ?  or _data  like ? )" with
        // arguments "%" plus each extension, so only paths ending in one of them match.
        ArrayList<String> extList = SearchUtil.getDocumentExtensions();
        selection.append(" and (");
        for (int k = 0; k < extList.size(); k++) {
            if (k != 0) {
                selection.append(" or ");
            }
            selection.append("_data  like ? ");
            selectionValues.add("%" + extList.get(k));
        }
        selection.append(")");
        where.append(selection.toString());
        // Appended after the extension group so the closing parenthesis ends the whole selection,
        // including that group.
        if (hasStorageIdColumn.booleanValue()) {
            where.append(") GROUP BY 1,(2");
        } else {
            where.append(") GROUP BY (1");
        }
        // Arrays are sized from the lists after the loop, so any number of extensions yields a
        // matching placeholder count.
        String[] selectionArrays = new String[selectionValues.size()];
        selectionValues.toArray(selectionArrays);
        String[] projection = new String[list.size()];
        list.toArray(projection);
        Cursor c = context.getContentResolver().query(uri, projection, where.toString(), selectionArrays, sortBy);
        if (c != null) {
            ret = collectFolderGroups(context, itemList, c, 0);
            c.close();
        }
        return ret;
    }

    /**
     * Lists only direct children of folderPath with media type 1; collectAll clears itemList first
     * and stops after 3001 existing files.
     */
    public int loadImageFilesInFolder(Context context, ArrayList<ImageItem> itemList, String folderPath, SortOrder sort) {
        Cursor cursor = queryFolderFilesByName(context.getContentResolver(), folderPath, 1, sort.ordinal());
        return cursor != null ? collectAll(context, itemList, cursor) : 0;
    }

    /**
     * Lists every media type 1 row outside the excluded locations, with no folder restriction.
     */
    public int loadAllImageFiles(Context context, ArrayList<ImageItem> itemList, SortOrder sort) {
        Cursor cursor = queryFolderFiles(context.getContentResolver(), 1, sort.ordinal());
        return cursor != null ? collectAll(context, itemList, cursor) : 0;
    }

    public int loadAudioFilesInFolder(Context context, ArrayList<ImageItem> itemList, String folderPath, SortOrder sort) {
        Cursor cursor = queryFolderFilesByName(context.getContentResolver(), folderPath, 2, sort.ordinal());
        return cursor != null ? collectAll(context, itemList, cursor) : 0;
    }

    public int loadAllAudioFiles(Context context, ArrayList<ImageItem> itemList, SortOrder sort) {
        Cursor cursor = queryFolderFiles(context.getContentResolver(), 2, sort.ordinal());
        return cursor != null ? collectAll(context, itemList, cursor) : 0;
    }

    public int loadVideoFilesInFolder(Context context, ArrayList<ImageItem> itemList, String folderPath, SortOrder sort) {
        Cursor cursor = queryFolderFilesByName(context.getContentResolver(), folderPath, 3, sort.ordinal());
        return cursor != null ? collectAll(context, itemList, cursor) : 0;
    }

    public int loadAllVideoFiles(Context context, ArrayList<ImageItem> itemList, SortOrder sort) {
        Cursor cursor = queryFolderFiles(context.getContentResolver(), 3, sort.ordinal());
        return cursor != null ? collectAll(context, itemList, cursor) : 0;
    }

    /**
     * Document variant: direct children of the folder with media type 0 whose path ends in one of
     * the document extensions.
     */
    public int loadDocumentFilesInFolder(Context context, ArrayList<ImageItem> itemList, String folderPath, SortOrder sort) {
        Cursor cursor = queryFolderFilesByNameFiltered(context.getContentResolver(), folderPath, 0, sort.ordinal());
        return cursor != null ? collectAll(context, itemList, cursor) : 0;
    }

    /**
     * Lists all media type 0 rows with a document extension, across every folder.
     */
    public int loadAllDocumentFiles(Context context, ArrayList<ImageItem> itemList, SortOrder sort) {
        Cursor cursor = queryDocumentsByType(context.getContentResolver(), 0, sort.ordinal());
        return cursor != null ? collectAll(context, itemList, cursor) : 0;
    }

    /**
     * Unlike the other loaders this fills a list of File objects, and the cap comes from the
     * caller: with maxResults 50 the loop stops once the 51st existing file is added.
     */
    public int loadTextFiles(Context context, ArrayList<File> filesList, SortOrder sort, int maxResults) {
        Cursor cursor = queryTextFilesByType(context.getContentResolver(), 0, sort.ordinal());
        return cursor != null ? collectFiles(filesList, cursor, maxResults) : 0;
    }

    /**
     * Returns the summed _size and the count of rows for one media type, adding the document
     * extension filter when mediaType is 0; it returns null when the query throws or yields a null
     * cursor.
     */
    public Pair<Long, Integer> getTotalSizeAndCount(Context context, int mediaType) {
        Uri uri = MediaStore.Files.getContentUri("external");
        try {
            String excludedDir = StoragePaths.getAndroidDataDir() + "%";
            Cursor cursor;
            // Both branches share the same four base conditions and arguments; only type 0 adds
            // the extension group and its extra arguments.
            if (mediaType == 0) {
                StringBuilder where = new StringBuilder().append(" media_type= ? ").append(" and format != ? ")
                        .append(" and _data not like ? ").append(" and _data not like ? ");
                ArrayList<String> argList = new ArrayList<>();
                argList.add(String.valueOf(mediaType));
                argList.add("12289");
                argList.add(excludedDir);
                argList.add("%/.%");
                ArrayList<String> extList = SearchUtil.getDocumentExtensions();
                StringBuilder selection = new StringBuilder();
                selection.append(" and (");
                for (int k = 0; k < extList.size(); k++) {
                    if (k != 0) {
                        selection.append(" or ");
                    }
                    selection.append("_data  like ? ");
                    argList.add("%" + extList.get(k));
                }
                where.append(selection.append(")").toString());
                String[] argArray = new String[argList.size()];
                argList.toArray(argArray);
                // The aliases sum and cnt are the names read back from the cursor below.
                cursor = context.getContentResolver().query(uri, new String[]{"SUM(_size) sum", "COUNT(_size) cnt"},
                        where.toString(), argArray, null);
            } else {
                StringBuilder where = new StringBuilder().append(" media_type= ? ").append(" and format != ? ")
                        .append(" and _data not like ? ").append(" and _data not like ? ");
                ArrayList<String> argList = new ArrayList<>();
                argList.add(String.valueOf(mediaType));
                argList.add("12289");
                argList.add(excludedDir);
                argList.add("%/.%");
                String[] argArray = new String[argList.size()];
                argList.toArray(argArray);
                cursor = context.getContentResolver().query(uri, new String[]{"SUM(_size) sum", "COUNT(_size) cnt"},
                        where.toString(), argArray, null);
            }
            // The finally block closes the cursor on every return inside this block.
            if (cursor != null) {
                try {
                    // A cursor without rows gives the pair (0, 0) instead of null.
                    if (cursor.getCount() <= 0) {
                        return new Pair<>(0L, 0);
                    }
                    if (cursor.moveToFirst()) {
                        long totalSize = cursor.getLong(cursor.getColumnIndex("sum"));
                        int count = cursor.getInt(cursor.getColumnIndex("cnt"));
                        return new Pair<>(totalSize, count);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Any exception, including a SQL error from the provider, is logged and the method
            // falls through to return null.
            ErrorLogger.log(e);
        }
        return null;
    }

    /**
     * Finds folder rows whose name matches path anywhere, using the same one-retry scheme for the
     * files.parent error; the results are not filtered by file existence and are not capped.
     */
    public int loadFilesByName(Context context, ArrayList<ImageItem> filesList, String path, SortOrder sort, MatchMode matchMode) {
        boolean retry = false;
        Cursor cursor = null;
        try {
            // queryByDisplayName selects only rows whose format equals the folder code, so every
            // item is a folder.
            cursor = queryByDisplayName(context, path, sort);
        } catch (SQLiteException e) {
            String errStr = e.getMessage();
            if (StringUtils.isNotEmpty(errStr)) {
                CrashReporter.logMessage(errStr);
                if (errStr.contains("no") && errStr.contains("column") && errStr.contains("files.parent")) {
                    parentColumnSupported = false;
                    cursor = queryByDisplayName(context, path, sort);
                    retry = true;
                }
            }
            if (!retry) {
                throw e;
            }
        }
        if (cursor != null) {
            // collectResults clears filesList before adding, and it closes the cursor.
            return collectResults(context, filesList, cursor);
        }
        return 0;
    }

    /**
     * Below API 29 this returns true without a query; otherwise one row is fetched once and the
     * answer cached in the two static flags.
     */
    public static boolean canAccessDataColumn(Context context) {
        boolean exists = false;
        try {
            // Returns early from inside the try, so the cache flags are untouched on older
            // versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return true;
            }
            // Only the first successful probe queries; if it throws before the flags are set, the
            // catch leaves exists false and the next call probes again.
            if (!dataColumnChecked.get()) {
                // The sort argument "_id LIMIT 1" appends a LIMIT to the ORDER BY, so at most one
                // row is read to learn the column layout.
                Cursor c = context.getContentResolver().query(
                        MediaStore.Files.getContentUri("external"),
                        new String[]{"_id", "_data"},
                        null,
                        null,
                        "_id LIMIT 1"
                );
                if (c != null) {
                    exists = c.getColumnIndex("_data") != -1;
                    c.close();
                }
                // Checked is set before the value, so a reader that sees checked true reads
                // dataColumnAvailable on the next line.
                dataColumnChecked.set(true);
                dataColumnAvailable.set(exists);
            }
            exists = dataColumnAvailable.get();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return exists;
    }

    /**
     * Builds a files-table query that LIKE-matches path against a name column, optionally
     * restricted by size and by folder; returns null when both includeFiles and includeDocuments
     * are false, which loadFiles turns into 0.
     */
    private Cursor queryFiles(Context context, String path, File folderPrefix, boolean searchSubFolder, SortOrder sort, boolean includeFiles, boolean includeDocuments, MatchMode matchMode, int minSize, int maxSize) {
        String pattern;
        // Checked before any other work, so no resolver or pattern is built for an empty request.
        if (!includeFiles && !includeDocuments) {
            return null;
        }
        // pattern is the escaped absolute folder path with a trailing "%", used both as a LIKE
        // prefix and, through its length, to find where the remainder of _data starts.
        if (folderPrefix != null) {
            pattern = SearchUtil.escapeQuery(folderPrefix.getAbsolutePath()) + "%";
        } else {
            pattern = null;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        // The user text is escaped and wrapped in "%" so it matches anywhere in the column; for
        // path "cat" the argument is "%cat%".
        String query = "%" + SearchUtil.escapeQuery(path) + "%";
        StringBuilder sbColumnFolderPath = new StringBuilder();
        // folder_path becomes the file's own name on legacy storage: with parent _data
        // "/sdcard/Music" (length 13) the start is 15, so substr("/sdcard/Music/a.mp3", 15) gives
        // "a.mp3".
        if (legacyStorage) {
            // When parent is 0 the start is the storage root length plus 2, which skips the root
            // and the slash after it.
            if (parentColumnSupported) {
                sbColumnFolderPath.append("substr(");
                sbColumnFolderPath.append(MediaStore.MediaColumns.DATA);
                sbColumnFolderPath.append(",  ");
                sbColumnFolderPath.append("CASE WHEN files.parent = 0 THEN length('" + StoragePaths.getStorageRoot() + "')+2 ");
                sbColumnFolderPath.append("ELSE (select length(_data)+2 from files B where B._id = files.parent)");
                sbColumnFolderPath.append(" END ) ");
            } else {
                // Without the parent column the start is always just past the storage root, so
                // folder_path holds the whole path relative to the root rather than only the name.
                sbColumnFolderPath.append("substr(");
                sbColumnFolderPath.append(MediaStore.MediaColumns.DATA);
                sbColumnFolderPath.append(",  ");
                sbColumnFolderPath.append("length('" + StoragePaths.getStorageRoot() + "')+2 ) ");
            }
        } else {
            // On newer storage folder_path is an alias of the full _data path.
            sbColumnFolderPath.append(MediaStore.MediaColumns.DATA).append(" ");
        }
        sbColumnFolderPath.append("folder_path");
        // The format condition depends on the flags: includeFiles alone excludes rows whose format
        // is the folder code, includeDocuments alone keeps only those rows, and both together add
        // no format condition.
        StringBuilder where = new StringBuilder();
        // 12289 is the MTP format code of folders
        if (!includeDocuments) {
            where.append("format != ? and ");
        } else if (!includeFiles) {
            where.append("format == ? and ");
        }
        // A bound of zero or less disables that side; with minSize 100 and maxSize 0 only "_size
        // >= ?" is added and its argument is "100".
        if (minSize > 0 && maxSize > 0) {
            where.append("_size >= ? and _size <= ? and ");
        } else if (minSize > 0) {
            where.append("_size >= ? and ");
        } else if (maxSize > 0) {
            where.append("_size <= ? and ");
        }
        where.append("_data not like ? and _data not like ? and ");
        // Legacy storage matches against the folder_path alias, while newer storage matches the
        // path relative to the storage root directly in the WHERE clause.
        if (legacyStorage) {
            where.append("folder_path");
            where.append(" like ? escape '|' ");
        } else {
            where.append("substr(_data,  length('" + StoragePaths.getStorageRoot() + "')+2 )  like ? escape '|' ");
        }
        // With searchSubFolder false the remainder of _data after the folder must contain no '/':
        // for folder "/sdcard/Music" the pattern length is 14 so the start is 16, and
        // "/sdcard/Music/sub/b.mp3" yields "ub/b.mp3", which contains '/' and is dropped.
        if (folderPrefix != null) {
            where.append("and _data like ? escape '|' ");
            if (!searchSubFolder) {
                where.append(" and substr ( _data , " + (pattern.length() + 2) + ") not like ?  ");
            }
        }
        String androidDataPattern = StoragePaths.getAndroidDataDir() + "%";
        // Values are added in the same order as the conditions above: format code, sizes, the two
        // exclusions, the search text, then the folder prefix and "%/%".
        ArrayList<String> argList = new ArrayList<>();
        if (!includeDocuments) {
            argList.add("12289");
        } else if (!includeFiles) {
            argList.add("12289");
        }
        if (minSize > 0) {
            argList.add(String.valueOf(minSize));
        }
        if (maxSize > 0) {
            argList.add(String.valueOf(maxSize));
        }
        argList.add(androidDataPattern);
        argList.add("%/.%");
        argList.add(query);
        if (folderPrefix != null) {
            argList.add(pattern);
            if (!searchSubFolder) {
                argList.add("%/%");
            }
        }
        String[] argArray = new String[argList.size()];
        argList.toArray(argArray);
        // The sort clause may name folder_path, which is why the projection defines that alias.
        String orderBy = getSortClause(sort.ordinal());
        // The projection includes folder_path and parent so the sort clause and the legacy name
        // expression can refer to them.
        Cursor cursor = resolver.query(uri, new String[]{
                MediaStore.MediaColumns.DATA,
                "format",
                "media_type",
                sbColumnFolderPath.toString(),
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE,
                "_id",
                "parent"
        }, where.toString(), argArray, orderBy);
        return cursor;
    }

    /**
     * Same shape as queryFiles but restricted to one media type; folder rows are always excluded,
     * and values outside 0..3 return null.
     */
    private Cursor queryFilesOfType(Context context, String path, File folderPrefix, boolean searchSubFolder, SortOrder sort, int mediaType, MatchMode matchMode, int minSize, int maxSize) {
        // loadFilesByType relies on this null to return 0 for unknown types.
        if (mediaType < 0 || mediaType > 3) {
            return null;
        }
        String pattern = folderPrefix != null ? SearchUtil.escapeQuery(folderPrefix.getAbsolutePath()) + "%" : null;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        String query = "%" + SearchUtil.escapeQuery(path) + "%";
        StringBuilder sbColumnFolderPath = new StringBuilder();
        // folder_path is built exactly as in queryFiles; here the WHERE always matches against the
        // alias, so on newer storage the search runs over the full _data path.
        if (legacyStorage) {
            if (parentColumnSupported) {
                sbColumnFolderPath.append("substr(");
                sbColumnFolderPath.append(MediaStore.MediaColumns.DATA);
                sbColumnFolderPath.append(",  ");
                sbColumnFolderPath.append("CASE WHEN files.parent = 0 THEN length('" + StoragePaths.getStorageRoot() + "')+2 ");
                sbColumnFolderPath.append("ELSE (select length(_data)+2 from files B where B._id = files.parent)");
                sbColumnFolderPath.append(" END ) ");
            } else {
                sbColumnFolderPath.append("substr(");
                sbColumnFolderPath.append(MediaStore.MediaColumns.DATA);
                sbColumnFolderPath.append(",  ");
                sbColumnFolderPath.append("length('" + StoragePaths.getStorageRoot() + "')+2 )");
            }
        } else {
            sbColumnFolderPath.append(MediaStore.MediaColumns.DATA).append(" ");
        }
        sbColumnFolderPath.append("folder_path");
        // The first two placeholders are the folder format code and the media type, matching the
        // first two arguments added below.
        StringBuilder where = new StringBuilder();
        where.append("format != ? and ");
        where.append("media_type= ? and ");
        if (minSize > 0 && maxSize > 0) {
            where.append("_size >= ? and _size <= ? and ");
        } else if (minSize > 0) {
            where.append("_size >= ? and ");
        } else if (maxSize > 0) {
            where.append("_size <= ? and ");
        }
        where.append("_data not like ? and _data not like ? and ");
        where.append("folder_path");
        where.append(" like ?  escape '|' ");
        if (folderPrefix != null) {
            where.append("and _data like ?  escape '|' ");
            if (!searchSubFolder) {
                where.append(" and substr ( _data , " + String.valueOf(pattern.length() + 2) + ") not like ? ");
            }
        }
        String androidDataPattern = StoragePaths.getAndroidDataDir() + "%";
        ArrayList<String> argList = new ArrayList<>();
        argList.add("12289");
        argList.add(String.valueOf(mediaType));
        if (minSize > 0) {
            argList.add(String.valueOf(minSize));
        }
        if (maxSize > 0) {
            argList.add(String.valueOf(maxSize));
        }
        argList.add(androidDataPattern);
        argList.add("%/.%");
        argList.add(query);
        if (folderPrefix != null) {
            argList.add(pattern);
            if (!searchSubFolder) {
                argList.add("%/%");
            }
        }
        // The extension group is appended after every other condition, and its arguments go last
        // in the list so positions still line up.
        if (mediaType == 0) {
            StringBuilder selection = new StringBuilder();
            ArrayList<String> extList = SearchUtil.getDocumentExtensions();
            selection.append(" and (");
            for (int k = 0; k < extList.size(); k++) {
                if (k != 0) {
                    selection.append(" or ");
                }
                selection.append("_data  like ? ");
                argList.add("%" + extList.get(k));
            }
            selection.append(")");
            where.append(selection.toString());
        }
        String[] argArray = new String[argList.size()];
        argList.toArray(argArray);
        String orderBy = getSortClause(sort.ordinal());
        Cursor cursor = resolver.query(uri, new String[]{
                MediaStore.MediaColumns.DATA,
                "format",
                "media_type",
                sbColumnFolderPath.toString(),
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE,
                "_id",
                "parent"
        }, where.toString(), argArray, orderBy);
        return cursor;
    }

    /**
     * Only the value 100 is accepted; it selects rows whose media type is 1, 3 or 2 in a single
     * query.
     */
    private Cursor queryMediaFiles(Context context, String path, File folderPrefix, boolean searchSubFolder, SortOrder sort, int mediaType, MatchMode matchMode, int minSize, int maxSize) {
        // Any other value returns null, which makes loadFilesByType return 0.
        if (mediaType != 100) {
            return null;
        }
        String pattern = folderPrefix != null ? SearchUtil.escapeQuery(folderPrefix.getAbsolutePath()) + "%" : null;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        String query = "%" + SearchUtil.escapeQuery(path) + "%";
        StringBuilder sbColumnFolderPath = new StringBuilder();
        if (legacyStorage) {
            if (parentColumnSupported) {
                sbColumnFolderPath.append("substr(");
                sbColumnFolderPath.append(MediaStore.MediaColumns.DATA);
                sbColumnFolderPath.append(",  ");
                sbColumnFolderPath.append("CASE WHEN files.parent = 0 THEN length('" + StoragePaths.getStorageRoot() + "')+2 ");
                sbColumnFolderPath.append("ELSE (select length(_data)+2 from files B where B._id = files.parent)");
                sbColumnFolderPath.append(" END ) ");
            } else {
                sbColumnFolderPath.append("substr(");
                sbColumnFolderPath.append(MediaStore.MediaColumns.DATA);
                sbColumnFolderPath.append(",  ");
                sbColumnFolderPath.append("length('" + StoragePaths.getStorageRoot() + "')+2 )");
            }
        } else {
            sbColumnFolderPath.append(MediaStore.MediaColumns.DATA).append(" ");
        }
        sbColumnFolderPath.append("folder_path");
        // The parenthesised OR keeps the three media type alternatives from binding with the
        // surrounding AND conditions.
        StringBuilder where = new StringBuilder();
        where.append("format != ? and ");
        where.append("( media_type= ? OR media_type = ? OR media_type = ? ) and ");
        if (minSize > 0 && maxSize > 0) {
            where.append("_size >= ? and _size <= ? and ");
        } else if (minSize > 0) {
            where.append("_size >= ? and ");
        } else if (maxSize > 0) {
            where.append("_size <= ? and ");
        }
        where.append("_data not like ? and _data not like ? and ");
        where.append("folder_path");
        where.append(" like ?  escape '|' ");
        if (folderPrefix != null) {
            where.append("and _data like ?  escape '|' ");
            if (!searchSubFolder) {
                where.append(" and substr ( _data , " + String.valueOf(pattern.length() + 2) + ") not like ? ");
            }
        }
        String androidDataPattern = StoragePaths.getAndroidDataDir() + "%";
        ArrayList<String> argList = new ArrayList<>();
        // The three media type values follow the format code, in the same order as the three
        // placeholders in the OR group.
        argList.add("12289");
        argList.add(String.valueOf(1));
        argList.add(String.valueOf(3));
        argList.add(String.valueOf(2));
        if (minSize > 0) {
            argList.add(String.valueOf(minSize));
        }
        if (maxSize > 0) {
            argList.add(String.valueOf(maxSize));
        }
        argList.add(androidDataPattern);
        argList.add("%/.%");
        argList.add(query);
        if (folderPrefix != null) {
            argList.add(pattern);
            if (!searchSubFolder) {
                argList.add("%/%");
            }
        }
        String[] argArray = new String[argList.size()];
        argList.toArray(argArray);
        String orderBy = getSortClause(sort.ordinal());
        Cursor cursor = resolver.query(uri, new String[]{
                MediaStore.MediaColumns.DATA,
                "format",
                "media_type",
                sbColumnFolderPath.toString(),
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE,
                "_id",
                "parent"
        }, where.toString(), argArray, orderBy);
        return cursor;
    }

    /**
     * Searches folder rows by name: on legacy storage folder_path is _display_name when it is
     * non-empty, otherwise the name carved out of _data; there are no size or folder restrictions.
     */
    private Cursor queryByDisplayName(Context context, String path, SortOrder sort) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        String query = "%" + SearchUtil.escapeQuery(path) + "%";
        StringBuilder sbColumnFolderPath = new StringBuilder();
        // The CASE falls back to the substr expression for rows whose _display_name is empty.
        if (legacyStorage) {
            sbColumnFolderPath.append("CASE WHEN length(_display_name) > 0 THEN ");
            sbColumnFolderPath.append(MediaStore.MediaColumns.DISPLAY_NAME);
            sbColumnFolderPath.append(" ELSE ");
            if (parentColumnSupported) {
                sbColumnFolderPath.append("substr(");
                sbColumnFolderPath.append(MediaStore.MediaColumns.DATA);
                sbColumnFolderPath.append(",  ");
                sbColumnFolderPath.append("CASE WHEN files.parent = 0 THEN length('" + StoragePaths.getStorageRoot() + "')+2 ");
                sbColumnFolderPath.append("ELSE (select length(_data)+2 from files B where B._id = files.parent)");
                sbColumnFolderPath.append(" END ) ");
            } else {
                sbColumnFolderPath.append("substr(");
                sbColumnFolderPath.append(MediaStore.MediaColumns.DATA);
                sbColumnFolderPath.append(",  ");
                sbColumnFolderPath.append("length('" + StoragePaths.getStorageRoot() + "')+2 )");
            }
            sbColumnFolderPath.append(" END ");
        } else {
            sbColumnFolderPath.append(MediaStore.MediaColumns.DATA).append(" ");
        }
        sbColumnFolderPath.append("folder_path");
        // "format == ?" with the folder code keeps only folder rows, the reverse of the file
        // searches.
        StringBuilder where = new StringBuilder();
        where.append("format == ? and ");
        where.append("_data not like ? and _data not like ? and ");
        if (legacyStorage) {
            where.append("folder_path");
            where.append(" like ? escape '|' ");
        } else {
            where.append("substr(_data,  length('" + StoragePaths.getStorageRoot() + "')+2 )  like ? escape '|' ");
        }
        String androidDataPattern = StoragePaths.getAndroidDataDir() + "%";
        ArrayList<String> argList = new ArrayList<>();
        // Four values for four placeholders: the format code, the two exclusions and the search
        // text.
        argList.add("12289");
        argList.add(androidDataPattern);
        argList.add("%/.%");
        argList.add(query);
        String[] argArray = new String[argList.size()];
        argList.toArray(argArray);
        String orderBy = getSortClause(sort.ordinal());
        Cursor cursor = resolver.query(uri, new String[]{
                MediaStore.MediaColumns.DATA,
                "format",
                sbColumnFolderPath.toString(),
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE,
                "_id"
        }, where.toString(), argArray, orderBy);
        return cursor;
    }

    /**
     * Searches the audio table by title, album or artist and appends to filesList the paths that
     * exist on disk and are not already listed; returns 0 without querying when mediaType is not
     * 2.
     */
    private int collectAudioMatches(Context context, ArrayList<ImageItem> filesList, String path, File folderPrefix, boolean searchSubFolder, SortOrder sort, int mediaType, MatchMode matchMode, int minSize, int maxSize) {
        if (mediaType != 2) {
            return 0;
        }
        String pattern = folderPrefix != null ? SearchUtil.escapeQuery(folderPrefix.getAbsolutePath()) + "%" : null;
        ContentResolver resolver = context.getContentResolver();
        // The audio table is queried instead of the files table, so the parent-based folder_path
        // expression is not built here.
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String query = "%" + SearchUtil.escapeQuery(path) + "%";
        StringBuilder sbColumnFolderPath = new StringBuilder();
        sbColumnFolderPath.append(MediaStore.MediaColumns.DISPLAY_NAME).append(" ");
        sbColumnFolderPath.append("folder_path");
        // _display_name is aliased as folder_path so the name sort from getSortClause resolves
        // against this table.
        StringBuilder where = new StringBuilder();
        if (minSize > 0 && maxSize > 0) {
            where.append("_size >= ? and _size <= ? and ");
        } else if (minSize > 0) {
            where.append("_size >= ? and ");
        } else if (maxSize > 0) {
            where.append("_size <= ? and ");
        }
        where.append("_data not like ? and _data not like ? and ");
        where.append(" ( ");
        where.append("title");
        where.append(" like ?  escape '|' ");
        where.append(" OR ");
        where.append("album");
        where.append(" like ?  escape '|' ");
        where.append(" OR ");
        where.append("artist");
        where.append(" like ?  escape '|' ");
        where.append(" ) ");
        if (folderPrefix != null) {
            where.append("and _data like ?  escape '|' ");
            if (!searchSubFolder) {
                where.append(" and substr ( _data , " + String.valueOf(pattern.length() + 2) + ") not like ? ");
            }
        }
        String androidDataPattern = StoragePaths.getAndroidDataDir() + "%";
        ArrayList<String> argList = new ArrayList<>();
        if (minSize > 0) {
            argList.add(String.valueOf(minSize));
        }
        if (maxSize > 0) {
            argList.add(String.valueOf(maxSize));
        }
        argList.add(androidDataPattern);
        argList.add("%/.%");
        // The search text is bound three times, once for each of the title, album and artist
        // conditions.
        argList.add(query);
        argList.add(query);
        argList.add(query);
        if (folderPrefix != null) {
            argList.add(pattern);
            if (!searchSubFolder) {
                argList.add("%/%");
            }
        }
        String[] argArray = new String[argList.size()];
        argList.toArray(argArray);
        String orderBy = getSortClause(sort.ordinal());
        // title, album and artist are selected but only _data and _id are read back.
        Cursor cursor = resolver.query(uri, new String[]{
                sbColumnFolderPath.toString(),
                "_data",
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE,
                "_id",
                "title",
                "album",
                "artist"
        }, where.toString(), argArray, orderBy);
        // Counts only items appended here; the item that pushes the list past 1000 is added but
        // breaks out before the increment, so it is not counted.
        int uniqueCount = 0;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    // skip files already found by the files-table query
                    HashSet<String> existing = new HashSet<>();
                    for (ImageItem item : filesList) {
                        existing.add(item.path);
                    }
                    if (cursor.moveToFirst()) {
                        int dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        int idCol = cursor.getColumnIndex("_id");
                        do {
                            String dataPath = cursor.getString(dataCol);
                            int idVal = cursor.getInt(idCol);
                            // The set holds the paths present before this query, so files already
                            // found by the files-table search are not added twice.
                            if (!existing.contains(dataPath)) {
                                File file = new File(dataPath);
                                // MediaStore rows can outlive their files, so only paths that
                                // exist on disk become items.
                                if (file.exists()) {
                                    filesList.add(new ImageItem(null, file, file.getName(), file.getAbsolutePath(), String.valueOf(idVal)));
                                    // Stops once the whole list, including items from the earlier
                                    // query, holds more than 1000 entries.
                                    if (filesList.size() > 1000) {
                                        break;
                                    }
                                    uniqueCount++;
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return uniqueCount;
    }

    /**
     * Video counterpart of collectAudioMatches: the video table is matched on title alone, so only
     * one copy of the search text is bound; returns 0 unless mediaType is 3.
     */
    private int collectVideoMatches(Context context, ArrayList<ImageItem> filesList, String path, File folderPrefix, boolean searchSubFolder, SortOrder sort, int mediaType, MatchMode matchMode, int minSize, int maxSize) {
        if (mediaType != 3) {
            return 0;
        }
        String pattern = folderPrefix != null ? SearchUtil.escapeQuery(folderPrefix.getAbsolutePath()) + "%" : null;
        ContentResolver resolver = context.getContentResolver();
        // Queried from the video table, so the same duplicate check against filesList applies
        // below.
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String query = "%" + SearchUtil.escapeQuery(path) + "%";
        StringBuilder sbColumnFolderPath = new StringBuilder();
        sbColumnFolderPath.append(MediaStore.MediaColumns.DISPLAY_NAME).append(" ");
        sbColumnFolderPath.append("folder_path");
        // Size bounds work as in the other builders: a value of zero or less adds no condition.
        StringBuilder where = new StringBuilder();
        if (minSize > 0 && maxSize > 0) {
            where.append("_size >= ? and _size <= ? and ");
        } else if (minSize > 0) {
            where.append("_size >= ? and ");
        } else if (maxSize > 0) {
            where.append("_size <= ? and ");
        }
        where.append("_data not like ? and _data not like ? and ");
        where.append(" ( ");
        where.append(MediaStore.MediaColumns.TITLE);
        where.append(" like ?  escape '|' ");
        where.append(" ) ");
        if (folderPrefix != null) {
            where.append("and _data like ?  escape '|' ");
            if (!searchSubFolder) {
                where.append(" and substr ( _data , " + String.valueOf(pattern.length() + 2) + ") not like ? ");
            }
        }
        String androidDataPattern = StoragePaths.getAndroidDataDir() + "%";
        ArrayList<String> argList = new ArrayList<>();
        if (minSize > 0) {
            argList.add(String.valueOf(minSize));
        }
        if (maxSize > 0) {
            argList.add(String.valueOf(maxSize));
        }
        argList.add(androidDataPattern);
        argList.add("%/.%");
        // Single text argument because the selection has only the title condition.
        argList.add(query);
        if (folderPrefix != null) {
            argList.add(pattern);
            if (!searchSubFolder) {
                argList.add("%/%");
            }
        }
        String[] argArray = new String[argList.size()];
        argList.toArray(argArray);
        String orderBy = getSortClause(sort.ordinal());
        Cursor cursor = resolver.query(uri, new String[]{
                sbColumnFolderPath.toString(),
                "_data",
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE,
                "_id",
                "title",
                "album",
                "artist"
        }, where.toString(), argArray, orderBy);
        int uniqueCount = 0;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    HashSet<String> existing = new HashSet<>();
                    for (ImageItem item : filesList) {
                        existing.add(item.path);
                    }
                    if (cursor.moveToFirst()) {
                        int dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        int idCol = cursor.getColumnIndex("_id");
                        do {
                            String dataPath = cursor.getString(dataCol);
                            int idVal = cursor.getInt(idCol);
                            if (!existing.contains(dataPath)) {
                                File file = new File(dataPath);
                                if (file.exists()) {
                                    filesList.add(new ImageItem(null, file, file.getName(), file.getAbsolutePath(), String.valueOf(idVal)));
                                    if (filesList.size() > 1000) {
                                        break;
                                    }
                                    uniqueCount++;
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return uniqueCount;
    }

    /**
     * Lists rows of one media type whose _data is a direct child of the folder query, skipping
     * folder rows and the excluded locations.
     */
    private Cursor queryFolderFilesByName(ContentResolver resolver, String query, int mediaType, int sort) {
        Uri uri = MediaStore.Files.getContentUri("external");
        // sqlEscapeString quotes the folder path as a SQL literal so it can be embedded inside
        // Length(); the same path is still bound unquoted as the first argument for the equality
        // test.
        String path = DatabaseUtils.sqlEscapeString(query);
        ArrayList<String> cols = new ArrayList<>();
        ArrayList<String> argList = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        // keeps only direct children of the folder: prefix matches, next char is '/', no further '/'
        if (legacyStorage) {
            cols.add(MediaStore.MediaColumns.DATA);
            // folder_path here is the directory part: for "/sdcard/DCIM/a.jpg" (length 18) and
            // display name "a.jpg" (length 5), substr(_data,0,13) returns the first 12 characters,
            // "/sdcard/DCIM".
            cols.add("substr(_data,0,Length(_data)-Length(_display_name)) folder_path");
            // SQLite treats start 0 as one place before the first character, so
            // substr(_data,0,L+1) returns the first L characters; for folder "/sdcard/DCIM" (L=12)
            // the flags of "/sdcard/DCIM/a.jpg" are "/sdcard/DCIM", "/" and "a.jpg", which passes,
            // while "/sdcard/DCIM/x/b.jpg" leaves "x/b.jpg" and fails.
            cols.add("substr(_data,0,Length(" + path + ")+1) flag0 ");
            cols.add("substr(_data,Length(" + path + ")+1,1) flag1 ");
            cols.add("substr(_data,Length(" + path + ")+2,Length(_data)) flag2 ");
            cols.add(MediaStore.MediaColumns.DATE_MODIFIED);
            cols.add(MediaStore.MediaColumns.SIZE);
            cols.add("_id");
            where.append(" flag0 = ? and flag1 = '/' and replace(flag2,'/','') = flag2 ");
        } else {
            // The non-legacy branch puts the same three expressions directly in the WHERE clause
            // instead of reading them through projection aliases.
            cols.add(MediaStore.MediaColumns.DATA);
            cols.add(MediaStore.MediaColumns.DATE_MODIFIED);
            cols.add(MediaStore.MediaColumns.SIZE);
            cols.add("_id");
            cols.add(MediaStore.MediaColumns.DATA + " folder_path");
            // The four %s slots are filled with flag0, flag1, flag2 and flag2, because the
            // no-slash test compares flag2 with itself after removing '/'.
            String flag0 = "substr(_data,0,Length(" + path + ")+1) ";
            String flag1 = "substr(_data,Length(" + path + ")+1,1) ";
            String flag2 = "substr(_data,Length(" + path + ")+2,Length(_data))";
            String sqlFormat = " %s = ? and %s = '/' and replace(%s,'/','') = %s ";
            where.append(String.format(sqlFormat, flag0, flag1, flag2, flag2));
        }
        where.append(" and media_type= ? ");
        where.append(" and format != ? ");
        where.append(" and _data not like ? ");
        where.append(" and _data not like ? ");
        // Arguments bind in order: the folder path for flag0, the media type, the folder format
        // code and the two exclusions.
        String folderPath = query;
        argList.add(folderPath);
        argList.add(String.valueOf(mediaType));
        argList.add("12289");
        argList.add(StoragePaths.getAndroidDataDir() + "%");
        argList.add("%/.%");
        String[] argArray = new String[argList.size()];
        argList.toArray(argArray);
        String[] finalCols = new String[cols.size()];
        cols.toArray(finalCols);
        // The folder listing methods sort through getSortClauseFallback, so ordinal 0 sorts on
        // folder_path as defined in this projection.
        String orderBy = getSortClauseFallback(sort);
        Cursor cursor = resolver.query(uri, finalCols, where.toString(), argArray, orderBy);
        return cursor;
    }

    /**
     * Lists every row of one media type with no folder restriction; only the folder_path alias
     * changes with legacyStorage.
     */
    private Cursor queryFolderFiles(ContentResolver resolver, int mediaType, int sort) {
        Uri uri = MediaStore.Files.getContentUri("external");
        ArrayList<String> cols = new ArrayList<>();
        cols.add(MediaStore.MediaColumns.DATA);
        // On newer storage folder_path is just the full _data path.
        if (legacyStorage) {
            cols.add("substr(_data,0,Length(_data)-Length(_display_name)) folder_path");
        } else {
            cols.add(MediaStore.MediaColumns.DATA + " folder_path");
        }
        cols.add(MediaStore.MediaColumns.DATE_MODIFIED);
        cols.add(MediaStore.MediaColumns.SIZE);
        cols.add("_id");
        StringBuilder where = new StringBuilder();
        ArrayList<String> argList = new ArrayList<>();
        where.append(" media_type= ? ");
        where.append(" and format != ? ");
        where.append(" and _data not like ? ");
        where.append(" and _data not like ? ");
        argList.add(String.valueOf(mediaType));
        argList.add("12289");
        argList.add(StoragePaths.getAndroidDataDir() + "%");
        argList.add("%/.%");
        String[] argArray = new String[argList.size()];
        argList.toArray(argArray);
        String[] finalCols = new String[cols.size()];
        cols.toArray(finalCols);
        String orderBy = getSortClauseFallback(sort);
        Cursor cursor = resolver.query(uri, finalCols, where.toString(), argArray, orderBy);
        return cursor;
    }

    /**
     * Same direct-child selection as queryFolderFilesByName, narrowed further to paths ending in
     * one of the document extensions.
     */
    private Cursor queryFolderFilesByNameFiltered(ContentResolver resolver, String query, int mediaType, int sort) {
        Uri uri = MediaStore.Files.getContentUri("external");
        String path = DatabaseUtils.sqlEscapeString(query);
        ArrayList<String> cols = new ArrayList<>();
        ArrayList<String> argList = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        if (legacyStorage) {
            cols.add(MediaStore.MediaColumns.DATA);
            cols.add("substr(_data,0,Length(_data)-Length(_display_name)) folder_path");
            cols.add("substr(_data,0,Length(" + path + ")+1) flag0 ");
            cols.add("substr(_data,Length(" + path + ")+1,1) flag1 ");
            cols.add("substr(_data,Length(" + path + ")+2,Length(_data)) flag2 ");
            cols.add(MediaStore.MediaColumns.DATE_MODIFIED);
            cols.add(MediaStore.MediaColumns.SIZE);
            cols.add("_id");
            where.append(" flag0 = ? and flag1 = '/' and replace(flag2,'/','') = flag2 ");
        } else {
            cols.add(MediaStore.MediaColumns.DATA);
            cols.add(MediaStore.MediaColumns.DATE_MODIFIED);
            cols.add(MediaStore.MediaColumns.SIZE);
            cols.add("_id");
            cols.add(MediaStore.MediaColumns.DATA + " folder_path");
            String flag0 = "substr(_data,0,Length(" + path + ")+1) ";
            String flag1 = "substr(_data,Length(" + path + ")+1,1) ";
            String flag2 = "substr(_data,Length(" + path + ")+2,Length(_data))";
            String sqlFormat = " %s = ? and %s = '/' and replace(%s,'/','') = %s ";
            where.append(String.format(sqlFormat, flag0, flag1, flag2, flag2));
        }
        where.append(" and media_type= ? ");
        where.append(" and format != ? ");
        where.append(" and _data not like ? ");
        where.append(" and _data not like ? ");
        String folderPath = query;
        argList.add(folderPath);
        argList.add(String.valueOf(mediaType));
        argList.add("12289");
        argList.add(StoragePaths.getAndroidDataDir() + "%");
        argList.add("%/.%");
        // The extension arguments follow the five base arguments, matching the clause order in
        // where.
        StringBuilder selection = new StringBuilder();
        ArrayList<String> extList = SearchUtil.getDocumentExtensions();
        selection.append(" and (");
        for (int k = 0; k < extList.size(); k++) {
            String ext = extList.get(k);
            if (k != 0) {
                selection.append(" or ");
            }
            selection.append("_data  like ? ");
            argList.add("%" + ext);
        }
        selection.append(")");
        where.append(selection.toString());
        String[] argArray = new String[argList.size()];
        argList.toArray(argArray);
        String[] finalCols = new String[cols.size()];
        cols.toArray(finalCols);
        String orderBy = getSortClauseFallback(sort);
        Cursor cursor = resolver.query(uri, finalCols, where.toString(), argArray, orderBy);
        return cursor;
    }

    /**
     * Lists all rows of one media type ending in a document extension; unlike the sibling
     * builders, folder_path here uses the display-name substr whatever legacyStorage says.
     */
    private Cursor queryDocumentsByType(ContentResolver resolver, int mediaType, int sort) {
        Uri uri = MediaStore.Files.getContentUri("external");
        ArrayList<String> cols = new ArrayList<>();
        cols.add(MediaStore.MediaColumns.DATA);
        // This expression strips the display name from _data, so the name sort orders rows by
        // their directory.
        cols.add("substr(_data,0,Length(_data)-Length(_display_name)) folder_path");
        cols.add(MediaStore.MediaColumns.DATE_MODIFIED);
        cols.add(MediaStore.MediaColumns.SIZE);
        cols.add("_id");
        StringBuilder where = new StringBuilder();
        ArrayList<String> argList = new ArrayList<>();
        where.append(" media_type= ? ");
        where.append(" and format != ? ");
        where.append(" and _data not like ? ");
        where.append(" and _data not like ? ");
        argList.add(String.valueOf(mediaType));
        argList.add("12289");
        argList.add(StoragePaths.getAndroidDataDir() + "%");
        argList.add("%/.%");
        StringBuilder selection = new StringBuilder();
        ArrayList<String> extList = SearchUtil.getDocumentExtensions();
        selection.append(" and (");
        for (int k = 0; k < extList.size(); k++) {
            String ext = extList.get(k);
            if (k != 0) {
                selection.append(" or ");
            }
            selection.append("_data  like ? ");
            argList.add("%" + ext);
        }
        selection.append(")");
        where.append(selection.toString());
        String[] argArray = new String[argList.size()];
        argList.toArray(argArray);
        String[] finalCols = new String[cols.size()];
        cols.toArray(finalCols);
        String orderBy = getSortClauseFallback(sort);
        Cursor cursor = resolver.query(uri, finalCols, where.toString(), argArray, orderBy);
        return cursor;
    }

    /**
     * Lists rows of one media type whose path ends in .txt, .html or .xml, for collectFiles.
     */
    private Cursor queryTextFilesByType(ContentResolver resolver, int mediaType, int sort) {
        Uri uri = MediaStore.Files.getContentUri("external");
        ArrayList<String> cols = new ArrayList<>();
        cols.add(MediaStore.MediaColumns.DATA);
        if (legacyStorage) {
            cols.add("substr(_data,0,Length(_data)-Length(_display_name)) folder_path");
        } else {
            cols.add(MediaStore.MediaColumns.DATA + " folder_path");
        }
        cols.add("_id");
        cols.add("media_type");
        cols.add("format");
        // In SQL, NULL != value is not true, so without the CASE rows with a null format would be
        // dropped; mapping null to 0 keeps them.
        StringBuilder where = new StringBuilder();
        ArrayList<String> argList = new ArrayList<>();
        where.append(" media_type= ? ");
        where.append(" and (case when format IS NOT NULL then format else 0 end) != ?");
        where.append(" and _data not like ? ");
        where.append(" and _data not like ? ");
        argList.add(String.valueOf(mediaType));
        argList.add("12289");
        argList.add(StoragePaths.getAndroidDataDir() + "%");
        argList.add("%/.%");
        // The extension list is fixed here rather than taken from SearchUtil; ".txt" becomes the
        // argument "%.txt".
        ArrayList<String> extList = new ArrayList<>();
        extList.add(".txt");
        extList.add(".html");
        extList.add(".xml");
        StringBuilder selection = new StringBuilder();
        selection.append(" and (");
        for (int k = 0; k < extList.size(); k++) {
            String ext = extList.get(k);
            if (k != 0) {
                selection.append(" or ");
            }
            selection.append("_data  like ? ");
            argList.add("%" + ext);
        }
        selection.append(")");
        where.append(selection.toString());
        String[] argArray = new String[argList.size()];
        argList.toArray(argArray);
        String[] finalCols = new String[cols.size()];
        cols.toArray(finalCols);
        String orderBy = getSortClauseFallback(sort);
        Cursor cursor = resolver.query(uri, finalCols, where.toString(), argArray, orderBy);
        return cursor;
    }

    /**
     * An empty query with CONTAINS applies no name filter, so every existing file is kept, up to
     * the 3000 cap.
     */
    private int collectAll(Context context, ArrayList<ImageItem> imageList, Cursor cursor) {
        return collectMatchingFiles(context, imageList, cursor, "", MatchMode.CONTAINS, 3000);
    }

    /**
     * Caps search results at 1000 and applies the caller's match mode to each file name.
     */
    private int collectMatches(Context context, ArrayList<ImageItem> imageList, Cursor cursor, String query, MatchMode matchMode) {
        return collectMatchingFiles(context, imageList, cursor, query, matchMode, 1000);
    }

    /**
     * Clears imageList, then walks the cursor and adds each row whose name passes the match mode
     * and whose file exists; the cursor is closed here in every case, so callers must not reuse
     * it.
     */
    private int collectMatchingFiles(Context context, ArrayList<ImageItem> imageList, Cursor cursor, String query, MatchMode matchMode, int maxResults) {
        // Cleared before the null check, so a null cursor still leaves the caller with an empty
        // list.
        imageList.clear();
        if (cursor == null) {
            return 0;
        }
        // Both the query and each name are lower-cased, so BEGIN with "IMG" accepts "img_01.jpg".
        String lower = query.toLowerCase();
        try {
            if (cursor.moveToFirst()) {
                int idCol = cursor.getColumnIndex("_id");
                int pathCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                do {
                    String path = cursor.getString(pathCol);
                    // The last segment of the split path is the name being tested; for
                    // "/sdcard/DCIM/a.jpg" it is "a.jpg".
                    String[] parts = path.split("/");
                    if (parts != null && parts.length >= 1) {
                        String name = parts[parts.length - 1];
                        // Defaults to true, so CONTAINS and a null mode keep the row without a
                        // further check.
                        boolean matches = true;
                        if (matchMode == MatchMode.BEGIN) {
                            matches = name.toLowerCase().startsWith(lower);
                        } else if (matchMode == MatchMode.END) {
                            matches = name.toLowerCase().endsWith(lower);
                        }
                        if (matches) {
                            String pathVal = cursor.getString(pathCol);
                            int idVal = cursor.getInt(idCol);
                            File file = new File(pathVal);
                            // Rows whose file no longer exists on disk are skipped and do not
                            // count toward the cap.
                            if (file.exists()) {
                                imageList.add(new ImageItem(null, file, file.getName(), file.getAbsolutePath(), String.valueOf(idVal)));
                                // The check follows the add, so the list ends with maxResults + 1
                                // items when the cap is reached.
                                if (imageList.size() > maxResults) {
                                    break;
                                }
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // The finally block closes the cursor even when a row throws.
            cursor.close();
        }
        return imageList.size();
    }

    /**
     * Clears filesList and fills it with existing non-folder files, stopping once it holds more
     * than maxResults entries.
     */
    private int collectFiles(ArrayList<File> filesList, Cursor cursor, int maxResults) {
        filesList.clear();
        if (cursor == null) {
            return 0;
        }
        try {
            if (cursor.moveToFirst()) {
                int dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int formatCol = cursor.getColumnIndex("format");
                do {
                    String path = cursor.getString(dataCol);
                    String[] parts = path.split("/");
                    // format is read as a string so a null or non-numeric value can fall back to 0
                    // instead of ending the loop.
                    int format = 0;
                    try {
                        String formatVal = cursor.getString(formatCol);
                        if (StringUtils.isNotEmpty(formatVal)) {
                            format = Integer.parseInt(formatVal);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        format = 0;
                    }
                    // Rows with the folder format code are skipped here as well as in the query.
                    if (format != 12289 && parts != null && parts.length >= 1) {
                        File file = new File(cursor.getString(dataCol));
                        if (file.exists()) {
                            filesList.add(file);
                            // Like collectMatchingFiles, the list can end with one item over
                            // maxResults.
                            if (filesList.size() > maxResults) {
                                break;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return filesList.size();
    }

    /**
     * Turns grouped folder rows into ImageItems: each row yields the folder derived from its
     * sample _data path, the folder's file count, and the sample file; the list is cleared first
     * and not capped.
     */
    private int collectFolderGroups(Context context, ArrayList<ImageItem> imageList, Cursor cursor, int mediaType) {
        imageList.clear();
        if (cursor == null) {
            return 0;
        }
        try {
            if (cursor.moveToFirst()) {
                int dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int idCol = cursor.getColumnIndex("_id");
                cursor.getColumnIndex("totalsize");
                int countCol = cursor.getColumnIndex("totalcount");
                do {
                    String path = cursor.getString(dataCol);
                    String[] parts = path.split("/");
                    // At least two segments means the path contains a '/', so lastIndexOf below
                    // returns a valid index.
                    if (parts != null && parts.length >= 2) {
                        // The folder is everything before the last '/': "/sdcard/DCIM/a.jpg" gives
                        // "/sdcard/DCIM", whose name "DCIM" becomes the display name.
                        String folderPath = path.substring(0, path.lastIndexOf("/"));
                        int folderCount = cursor.getInt(countCol);
                        int idValue = cursor.getInt(idCol);
                        File file = new File(folderPath);
                        // folderCount comes from the totalcount aggregate of the grouped row, not
                        // from scanning the folder.
                        ImageItem item = new ImageItem(null, file, file.getName(), folderPath, folderCount, String.valueOf(idValue));
                        // After construction the file field is replaced with the sample file from
                        // the group while the path stays the folder.
                        item.file = new File(path);
                        imageList.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return imageList.size();
    }

    /**
     * Unlike the other collectors, every row is added with no existence check and no cap, and the
     * count argument is 0.
     */
    private int collectResults(Context context, ArrayList<ImageItem> imageList, Cursor cursor) {
        imageList.clear();
        if (cursor == null) {
            return 0;
        }
        try {
            if (cursor.moveToFirst()) {
                int dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int idCol = cursor.getColumnIndex("_id");
                do {
                    String path = cursor.getString(dataCol);
                    int idValue = cursor.getInt(idCol);
                    File file = new File(path);
                    // The raw _data string is stored as the path, not a normalised absolute path.
                    imageList.add(new ImageItem(null, file, file.getName(), path, 0, String.valueOf(idValue)));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return imageList.size();
    }

    /**
     * Maps a SortOrder ordinal to an ORDER BY fragment; ordinal 0 sorts on the folder_path alias,
     * so every query that uses this must define that alias in its projection.
     */
    protected String getSortClause(int idx) {
        switch (idx) {
            case 0:
                // When StoragePaths.isRgsOperator() is true the name sort becomes case-insensitive
                // through LOWER.
                if (StoragePaths.isRgsOperator()) {
                    return "LOWER(" + "folder_path" + ")" + " ASC ";
                }
                return "folder_path ASC ";
            case 1:
                return "_size DESC ";
            case 2:
                return "date_modified DESC ";
            case 3:
                return "mime_type ASC ";
            default:
                return "title";
        }
    }

    /**
     * Same mapping as getSortClause, used by the folder listing and type listing builders.
     */
    protected String getSortClauseFallback(int idx) {
        switch (idx) {
            case 0:
                if (StoragePaths.isRgsOperator()) {
                    return "LOWER(" + "folder_path" + ")" + " ASC ";
                }
                return "folder_path ASC ";
            case 1:
                return "_size DESC ";
            case 2:
                return "date_modified DESC ";
            case 3:
                return "mime_type ASC ";
            default:
                return "title";
        }
    }

    /**
     * Used by the grouped folder queries; it switches on the enum constant, so NAME_DESC, SIZE_ASC
     * and DATE_ASC get their own clauses here, unlike in the ordinal-based mappings.
     */
    private String getOrderBy(SortOrder sort) {
        switch (sort) {
            case NAME_ASC:
                return " _display_name ASC ";
            case SIZE_DESC:
                return " _size DESC ";
            case DATE_DESC:
                return " date_modified DESC ";
            case NAME_DESC:
                return " _display_name DESC ";
            case SIZE_ASC:
                return " _size ASC ";
            case DATE_ASC:
                return " date_modified ASC ";
            default:
                return "";
        }
    }

    /**
     * Learns whether the files table has a storage_id column by reading the column layout of an
     * empty query.
     */
    private void checkStorageIdColumn(Context context) {
        Uri uri = MediaStore.Files.getContentUri("external");
        Cursor cursor = null;
        try {
            // A null projection returns all columns, and "LIMIT 0" appended to the sort order
            // returns no rows, so only the column names are read.
            cursor = context.getContentResolver().query(
                    uri,
                    null,
                    null,
                    null,
                    "_id DESC LIMIT 0"
            );
            // A null cursor throws here, and the catch stores false just as for any other failure.
            hasStorageIdColumn = Boolean.valueOf(cursor.getColumnIndex("storage_id") != -1);
        } catch (Exception e) {
            ErrorLogger.log(e);
            hasStorageIdColumn = Boolean.valueOf(false);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
