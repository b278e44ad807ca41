/*
 * Serves the media store's queries from one in-memory SQLite table named files. install()
 * registers the provider under the media authority. add() fills the derived columns the way the
 * platform's media scanner would. query() builds the SQL from the caller's projection, selection
 * and sort order, while insert, delete and update act on that table whatever the URI.
 */
package org.test.flashtest;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The device's media store (authority "media") under Robolectric: one SQLite table of files with
 * the columns that the program queries, which takes the program's selection, projection and sort
 * order as the platform's provider does. Like the platform's, it fills each file's bucket (its
 * folder) and its date taken (the file's time), and reports the system's media scanner idle.
 */
public class DeviceMediaStore extends ContentProvider {

    /**
     * Created by onCreate; SQLiteDatabase.create(null) gives an in-memory database that each
     * provider instance owns alone.
     */
    private SQLiteDatabase db;

    public static DeviceMediaStore install() {
        return Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Adds a file that the media scanner has seen, modified now. */
    public long add(File file, int mediaType) {
        // Seconds for date_added and date_modified; date taken is in milliseconds, so it is now *
        // 1000.
        long now = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, file.getName());
        // parent is the hash of the parent path, and bucket_id hashes the lower-cased path, so
        // folders that differ only in case share a bucket.
        values.put(MediaStore.Files.FileColumns.PARENT, file.getParentFile().getAbsolutePath().hashCode());
        values.put(MediaStore.Files.FileColumns.DATE_ADDED, now);
        values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, now);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        values.put(MediaStore.Files.FileColumns.SIZE, file.length());
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.getParentFile().getAbsolutePath().toLowerCase().hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, now * 1000);
        // Calls insert() directly and takes the row id from the URI it returns.
        return ContentUris.parseId(insert(MediaStore.Files.getContentUri("external"), values));
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                + " parent INTEGER, date_added INTEGER, date_modified INTEGER, media_type INTEGER DEFAULT 0,"
                + " format INTEGER DEFAULT 0, mime_type TEXT, _size INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                + " datetaken INTEGER, orientation INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The scanner URI returns an empty cursor with a volume column, which reports that no scan
        // is running.
        if (uri.equals(MediaStore.getMediaScannerUri())) {
            return new MatrixCursor(new String[] {"volume"});
        }
        // For example, projection {_id, _data}, selection "media_type=?" and sort "datetaken DESC"
        // give "SELECT _id, _data FROM files WHERE (media_type=?) ORDER BY datetaken DESC". The
        // parentheses keep an OR in the selection grouped, and rawQuery binds the selection
        // arguments.
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM files"
                + (TextUtils.isEmpty(selection) ? "" : " WHERE (" + selection + ")")
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        return db.rawQuery(sql, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // db.insert returns -1 on failure, so the returned URI then ends in -1.
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The URI is ignored; the selection applies to the whole files table.
        return db.delete("files", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
