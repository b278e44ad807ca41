package org.dalvero.astrotheme.sub;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.dalvero.astrotheme.model.FileEntry;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.search.newsearch.SearchUtil;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;

/**
 * Builds a recent-files list from the external MediaStore files table, using two queries off the
 * main thread. The first query filters by media type, searchable extension, date added and
 * dot-folder paths, groups rows by parent and minute of modification, and records up to eight ids
 * per group. The second query fetches those ids and updates the items whose files still exist.
 * Each group then drops items without a file, keeps at most four, and becomes a FileEntry. The
 * entries are sorted in reverse order and passed to the callback in deliverResult.
 */
public class MainFragmentRecentFileTask extends CommonTask {

    final private static String LOG_TAG = MainFragmentRecentFileTask.class.getSimpleName();
    final private String folderFormat = "12289";
    /**
     * Set by cancelTask and after delivery; isStopped combines it with the task's own cancelled
     * state.
     */
    private boolean cancelled = false;
    private Context context;
    private TaskWithExtras<List<FileEntry>> resultCallback;
    /**
     * Filled on the worker thread and read by deliverResult; it is the only output of the task.
     */
    private List<FileEntry> results;
    private final int maxFilesPerGroup = 4;

    public MainFragmentRecentFileTask(Context context, TaskWithExtras<List<FileEntry>> onResult) {
        this.context = context;
        this.resultCallback = onResult;

        results = new ArrayList<>();
    }

    @Override
    protected Object doInBackground(Object[] os) {
        return queryRecent((Void[]) os);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((Void) o);
    }

    /**
     * Always returns null; the result is left in the results field.
     */
    protected Void queryRecent(Void... voids) {
        if (isStopped()) {
            return null;
        }
        try {
            queryRecentFiles(context);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    private void queryRecentFiles(Context context) {
        // The code subtracts this from the millisecond clock, so the window is 864000 ms, which is
        // 864 seconds or 14.4 minutes.
        long lastModifiedTick = 864000L;
        // group items
        LinkedHashMap<String, DirectoryGroup> groupsMap = new LinkedHashMap<>();
        // image items
        ArrayList<ImageItem> items = new ArrayList<ImageItem>();
        try {
            StringBuilder sb = new StringBuilder();
            // The first group accepts rows of type image, video or audio; the second group,
            // appended below, accepts non-folder rows whose path matches an extension.
            sb.append("(").append(MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            sb.append(" OR ").append(MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            sb.append(" OR ").append(MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
            sb.append(")");

            sb.append(" OR ( ");
            StringBuilder fsb = new StringBuilder();
            fsb.append( " format " );
            fsb.append( " != " );
            fsb.append(folderFormat); // exclude folders
            fsb.append( " AND ( " );

            ArrayList<String> exts = SearchUtil.getSearchableExtensions();
            for (int i = 0; i < exts.size(); i++) {
                if (i > 0)
                    fsb.append( " OR " );
                fsb.append( "_data like " );
                // Each pattern is quoted by sqlEscapeString; an extension x becomes _data like
                // '%x', which matches paths that end in x.
                fsb.append( DatabaseUtils.sqlEscapeString("%"+exts.get(i)) );
            }
            sb.append( fsb.toString() + ") " );
            sb.append(")");

            sb.append(" AND (");
            long time = System.currentTimeMillis();
            time -= lastModifiedTick;

            // seconds
            time /= 1000;
            // DATE_ADDED is stored in seconds, hence the division just above.
            sb.append( MediaStore.Files.FileColumns.DATE_ADDED + " >= " + time );
            sb.append(")");

            // exclude hidden paths
            sb.append(" AND ");
            // The pattern '%/.%' matches any path that has a component starting with a dot.
            sb.append("(" + MediaStore.Files.FileColumns.DATA + " not like "
                    + DatabaseUtils.sqlEscapeString("%/.%") + ")");

            // Up to this point the selection's parentheses are balanced; this adds one ")" and one
            // "(". The text therefore forms valid SQL only when the provider wraps the selection
            // in parentheses, which turns it into a GROUP BY on the valMinute alias.
            sb.append(" ) GROUP BY (valMinute");

            Uri queryUri = MediaStore.Files.getContentUri("external");
            // In SQLite, substr(x, 0, n) returns n-1 characters. So valMinute is the first 16
            // characters of the datetime text (down to the minute), then "_", then the parent id.
            // file_ids holds at most 199 characters of comma-joined ids.
            String[] projection = new String[]{
                    MediaStore.Files.FileColumns.PARENT,
                    MediaStore.Files.FileColumns.DATE_ADDED,

                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.DATA,

                    "count(*) total_count",
                    "substr( GROUP_CONCAT(_id, ','), 0, 200) AS file_ids",
                    "(substr( datetime(date_modified,'unixepoch'), 0, 17) || '_' || "
                            + MediaStore.Files.FileColumns.PARENT + ") as valMinute"
            };
            String selection = sb.toString();
            String[] selectionArgs = null;
            // The row limit rides along in the sort-order text.
            String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " desc limit 1000";
            Cursor cursor = context.getContentResolver().query(queryUri, projection,
                    selection, selectionArgs, sortOrder);

            try {
                if (cursor != null) {
                    int iFileId =
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);

                    int iPath =
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);

                    int iParent =
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.PARENT);

                    int iDataAdded =
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED);


                    int iDisplay =
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);

                    int iMinuteValue =
                            cursor.getColumnIndexOrThrow("valMinute");

                    int iTotal =
                            cursor.getColumnIndexOrThrow("total_count");


                    int iFileIds =
                            cursor.getColumnIndexOrThrow("file_ids");


                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(iFileId);
                        String tmp_name = cursor.getString(iDisplay);
                        String tmp_path = cursor.getString(iPath);
                        String tmp_folder = cursor.getString(iParent);
                        long tmp_date = cursor.getLong(iDataAdded);
                        String folderValue = cursor.getString(iMinuteValue);
                        int tmp_count = cursor.getInt(iTotal);
                        String value = cursor.getString(iFileIds);
                        // A length of 199 means the id list may have been cut by substr. Cutting
                        // at the last comma drops a possibly partial id; for example,
                        // "...,4521,45" becomes "...,4521".
                        if (value.length() >= 199) {
                            // the id list may be cut off by substr, drop the last partial id
                            int lastId = value.lastIndexOf(",");
                            if (lastId > 0)
                                value = value.substring(0, lastId);
                        }

                        // Converts seconds to milliseconds; zero or negative values are left as
                        // they are.
                        if (tmp_date > 0) {
                            tmp_date *= 1000;
                        }

                        File file = new File(tmp_path);
                        File parentFolder = file.getParentFile();
                        // A group is kept only when its parent folder exists on disk. Each
                        // valMinute value appears in one row only, because of the GROUP BY.
                        if (parentFolder != null && parentFolder.exists()) {
                            // read up to 8 ids per group
                            DirectoryGroup dirGroup = new DirectoryGroup(parentFolder, tmp_date, value, 8);
                            groupsMap.put(folderValue, dirGroup);
                            items.addAll(dirGroup.files);
                        }

                        // The loop stops once there are 21 groups or more than 900 ids. The id
                        // bound also caps the number of OR terms in the second query.
                        if (groupsMap.size() > 20 || items.size() > 900) {
                            // enough results
                            break;
                        }
                    }
                }
            }  catch ( Exception e ) {
                ErrorLogger.log(e);
            }
            finally {
                if (cursor != null && !cursor.isClosed()) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        if (isStopped()) {
            return;
        }

        // The second query selects each collected id with one OR term, for example "_id = 12 OR
        // _id = 40". The ids came from parseInt, so they are numeric.
        if (items.size() >0) {
            // we have items
            Cursor cursor = null;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    sb.append(" OR ");
                }
                sb.append(MediaStore.Files.FileColumns._ID).append(" = ").append(items.get(i).key);
            }

            String[] projection = new String[]{
                    MediaStore.Files.FileColumns.PARENT,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED,
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.DATA
            };
            String selection = sb.toString();
            String[] selectionArgs = null;

            Uri queryUri = MediaStore.Files.getContentUri("external");
            String sortOrder = null;

            cursor = context.getContentResolver().query(queryUri, projection,
                    selection, selectionArgs, sortOrder);

            try {
                if (cursor != null) {
                    try {
                        // The loop also ends as soon as the task is stopped.
                        while(cursor.moveToNext() && !isStopped()) {
                            int rowId = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                            String tmp_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
                            String tmp_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                            String tmp_folder = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.PARENT));

                            long tmp_date = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));

                            if (tmp_date > 0)
                                tmp_date *= 1000;

                            File file = new File(tmp_path);
                            // Items for rows whose file no longer exists are left as they were
                            // created.
                            boolean bExists = file.exists();

                            String szRowId = String.valueOf(rowId);
                            // update image item file...
                            for (ImageItem item : items) {
                                if (item.key.equals(szRowId)) {
                                    if (bExists) {
                                        int fileTypeCode = FileUtils2.getFileTypeCodeOfFile(file);
                                        item.update(file, file.getName(), file.getAbsolutePath(), fileTypeCode);
                                    }
                                    break;
                                }
                            }

                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
        }

        if (isStopped()) {
            return;
        }

        // Groups are visited in the order they were inserted, which is the first query's sort
        // order.
        if (groupsMap.size() > 0) {
            for (String key : groupsMap.keySet()) {
                DirectoryGroup dirGroup = groupsMap.get(key);
                if (dirGroup != null) {
                    int origin = 0;
                    for (int i = 0; i < dirGroup.files.size(); i++) {
                        if (dirGroup.files.get(i).cacheFile == null) {
                            // file was not found on disk
                            dirGroup.files.remove(i);
                            i--;
                        } else {
                            origin++;
                        }
                    }
                    // For example, 7 files left with a maximum of 4 gives remain 3, so the last
                    // three are removed. That keeps the first four, which are the ids taken from
                    // the end of each id list.
                    int remain = dirGroup.files.size() - maxFilesPerGroup;
                    if (remain > 0) {
                        // keep at most maxFilesPerGroup
                        for (int i = 0; i < remain; i++) {
                            dirGroup.files.remove(dirGroup.files.size() - 1);
                        }
                    }

                    // A group with no surviving files produces no entry.
                    if (dirGroup.files.size() > 0) {
                        FileEntry fe = new FileEntry(dirGroup.directory, dirGroup.lastModified, dirGroup.files);
                        results.add(fe);
                    }
                }
            }
        }

        if (isStopped()) {
            return;
        }
        // reorder latest
        if (results.size() > 0) {
            // Reverses the natural ordering of FileEntry.
            Collections.sort(results, Collections.reverseOrder());
        }

    }

    /**
     * Runs on the main thread and skips the callback when the task is stopped. In any case it then
     * marks the task cancelled, so a later cancelTask does nothing.
     */
    protected void deliverResult(Void result) {
        super.onPostExecute(result);

        try {
            if (isStopped()) {
                return;
            }

            this.resultCallback.run(results);
        } finally {
            cancelled = true;
        }
    }


    /**
     * cancel(false) does not interrupt the worker; the work stops only at the isStopped checks
     * between phases.
     */
    public void cancelTask() {
        if (!cancelled) {
            cancelled = true;
            cancel(false);
        }
    }

    private boolean isStopped() {
        return this.cancelled || this.isCancelled();
    }


    /**
     * One folder's group: the folder, the time added in milliseconds, and placeholder items keyed
     * by MediaStore id, to be filled in by the second query.
     */
    static class DirectoryGroup {
        public File directory;
        public long lastModified;
        public ArrayList<ImageItem> files;

        public DirectoryGroup(File file, long lastModified, String value, int limit) {
            this.directory = file;
            this.lastModified = lastModified;
            this.files = new ArrayList<>();
            String[] ids = value.split("\\,");

            try {
                // Walks the ids from the end, up to the limit; for example, "5,9,12" with limit 8
                // gives the keys 12, 9 and 5. A non-numeric id ends the loop, and the ids already
                // added stay.
                for (int i = ids.length - 1, c = 0; i >= 0 && c < limit ; i--, c++) {
                    int id = Integer.parseInt(ids[i].trim());
                    ImageItem item = new ImageItem();
                    item.key = String.valueOf(id);
                    files.add(item);
                }
            } catch (NumberFormatException e) {
                ErrorLogger.log(e);
            }
        }
    }
}
