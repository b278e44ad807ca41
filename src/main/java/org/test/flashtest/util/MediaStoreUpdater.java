/*
 * Updates the media store after a file or folder has been renamed. For a folder, each row at or
 * under the old path is rewritten to the new path. For a file, the old row is deleted and the new
 * path is handed to the media scanner. Null arguments return at once, and failures are logged, not
 * thrown.
 */
package org.test.flashtest.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Keeps the media store in step with a renamed file or folder: its rows (a folder's with all the
 * rows under it) are pointed at the new path, and a file is scanned again under its new name.
 */
public class MediaStoreUpdater {

    public static void updateMediaStore(Context context, File oldFile, File newFile) {
        if (context == null || oldFile == null || newFile == null) {
            return;
        }
        String oldPath = oldFile.getAbsolutePath();
        String newPath = newFile.getAbsolutePath();
        ContentResolver cr = context.getContentResolver();
        Uri filesUri = MediaStore.Files.getContentUri("external");
        try {
            // The new file is checked because the old path no longer exists once the rename is
            // done.
            if (newFile.isDirectory()) {
                // The first condition matches the folder's own row, and the LIKE pattern with "/%"
                // matches only the rows inside it.
                Cursor cursor = cr.query(filesUri, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA},
                        MediaStore.MediaColumns.DATA + "=? OR " + MediaStore.MediaColumns.DATA + " LIKE ?",
                        new String[]{oldPath, oldPath + "/%"}, null);
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            long id = cursor.getLong(0);
                            String data = cursor.getString(1);
                            // The substring below assumes the old path is a prefix, so any row
                            // without it is skipped.
                            if (data == null || !data.startsWith(oldPath)) {
                                continue;
                            }
                            ContentValues values = new ContentValues();
                            // Example: oldPath /sdcard/A, newPath /sdcard/B and data
                            // /sdcard/A/x.jpg give /sdcard/B/x.jpg.
                            values.put(MediaStore.MediaColumns.DATA, newPath + data.substring(oldPath.length()));
                            cr.update(filesUri, values, MediaStore.MediaColumns._ID + "=?", new String[]{String.valueOf(id)});
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } else {
                cr.delete(filesUri, MediaStore.MediaColumns.DATA + "=?", new String[]{oldPath});
                // The scan runs asynchronously, with no client callback, and adds the file back
                // under its new path.
                MediaScannerConnection.scanFile(context, new String[]{newPath}, null, null);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }
}
