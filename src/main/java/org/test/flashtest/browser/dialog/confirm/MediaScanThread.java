/*
 * Runs on a background thread to find out whether any file or folder chosen for deletion is
 * indexed in the Android media store. run() queries the external image, audio and video tables in
 * that order for rows whose data path starts with pathPrefix, then compares each row's path with
 * the chosen folders and files. The first match sets the shared found flag, and the scan tells the
 * dialog to show that media is included. Later scans return at once, so showIncludeMedia is called
 * at most once per run. Each step checks shouldStop, so cancel(), the dialog being collected or
 * isCancelled2 on the dialog ends the work early.
 */
package org.test.flashtest.browser.dialog.confirm;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.test.flashtest.util.ErrorLogger;

public class MediaScanThread extends Thread {
    private static final String TAG = MediaScanThread.class.getSimpleName();

    /**
     * Weak so this thread does not keep the dialog alive; once the dialog is collected, shouldStop
     * reports a stop.
     */
    WeakReference<DeleteConfirmDialog> dialogRef;
    private String pathPrefix;
    private ArrayList<File> files;
    private ArrayList<File> folders;
    /**
     * Volatile because cancel() is called from another thread while run() reads the flag.
     */
    private volatile boolean cancelled;
    /**
     * Shared by the three scans: once one scan sets it, the others skip their query entirely.
     */
    private boolean found;


    public MediaScanThread(DeleteConfirmDialog dialog, String pathPrefix, ArrayList<File> files, ArrayList<File> folders) {
        this.dialogRef = new WeakReference<DeleteConfirmDialog>(dialog);
        this.pathPrefix = pathPrefix;
        this.files = files;
        this.folders = folders;
        this.cancelled = false;
        this.found = false;

        // One below normal priority, so the scan yields to the UI thread.
        setPriority(Thread.NORM_PRIORITY - 1);
    }

    /**
     * Only sets the flag; the scan loops see it at their next shouldStop check, after at most one
     * more comparison and sleep.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Latches cancelled to true when the dialog reference is gone or cleared, or when the dialog
     * reports isCancelled2, so every later call returns true without touching the dialog again.
     */
    private boolean shouldStop() {
        if (cancelled) {
            return true;
        }
        if (dialogRef == null || dialogRef.get() == null) {
            cancelled = true;
            return true;
        } else if (dialogRef.get().isCancelled2()) {
            cancelled = true;
            return true;
        }
        return false;
    }

    /**
     * Appends a separator before the prefix test so that sibling names don't match: folder
     * /sdcard/DCIM becomes /sdcard/DCIM/, which matches /sdcard/DCIM/a.jpg but not
     * /sdcard/DCIM2/a.jpg.
     */
    private static boolean isInFolder(String filePath, File folder) {
        String dir = folder.getAbsolutePath();
        if (!dir.endsWith(File.separator)) {
            dir += File.separator;
        }
        return filePath.startsWith(dir);
    }

    @Override
    public void run() {
        // If the dialog is already gone or cancelled, the cleanup below is skipped as well.
        if (shouldStop()) {
            return;
        }
        try {
            scanImages();
            scanAudio();
            scanVideo();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } catch (OutOfMemoryError e) {
            ErrorLogger.logError(e);
        }

        // Drops the lists, the prefix and the dialog reference so they can be collected after the
        // scan; shouldStop then treats the null dialogRef as a stop.
        try {
            files = null;
            folders = null;
            pathPrefix = null;
            if (dialogRef.get() != null) {
                dialogRef.clear();
            }
            dialogRef = null;
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }

    }

    /**
     * Each row is tested against all folders first, then all files. Folders match when the path
     * lies under them, files only by exact absolute path.
     */
    private void scanImages() {
        if (shouldStop()) {
            return;
        }
        // A match found by an earlier scan makes this query unnecessary.
        if (found) {
            return;
        }

        ContentResolver contentResolver = dialogRef.get().getContext().getContentResolver();
        String[] columns = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA };

        // sqlEscapeString quotes the prefix and doubles any single quotes, and the appended %
        // makes LIKE match every path that starts with pathPrefix.
        String selection = MediaStore.Images.ImageColumns.DATA + " like " + DatabaseUtils.sqlEscapeString(pathPrefix + "%");
        String sortOrder = MediaStore.Images.ImageColumns.DATA + " ASC";
        Cursor c = null;

        try {
            // A null cursor skips the loop, and found stays unchanged.
            c = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, null, sortOrder);

            if (c != null) {
                int mediaIdIndex = c.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                int dataIndex = c.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

                while (c.moveToNext()) {
                    if (found) {
                        break;
                    }
                    String filePath = c.getString(dataIndex);
                    ErrorLogger.debug(TAG, "[Img] filePath=" + filePath);

                    //path가 비어 있으면 루프를 끝냄.
                    if (TextUtils.isEmpty(filePath)) {
                        break;
                    }
                    //폴더를 먼저 확인한다.
                    for (int i = 0; i < folders.size(); i++) {
                        if (found) {
                            break;
                        }
                        if (isInFolder(filePath, folders.get(i))) {
                            found = true;
                            break;
                        }
                        if (shouldStop()) {
                            break;
                        }
                        // Sleeping a millisecond after each comparison throttles the scan; an
                        // interrupt throws InterruptedException, which the catch below logs, and
                        // this scan ends.
                        Thread.sleep(1);
                    }
                    // Stopping here prevents the file loop from running for a row after a stop was
                    // seen in the folder loop.
                    if (shouldStop()) {
                        break;
                    }
                    for (int j = 0; j < files.size(); j++) {
                        if (found) {
                            break;
                        }
                        if (filePath.equals(files.get(j).getAbsolutePath())) {
                            found = true;
                            break;
                        }
                        if (shouldStop()) {
                            break;
                        }
                        Thread.sleep(1);
                    }
                }
            }
            // A match is not reported if the dialog was cancelled or collected during the loop.
            if (shouldStop()) {
                return;
            }
            if (found) {
                dialogRef.get().showIncludeMedia(true);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            // The cursor is closed on every path, including an early return or an exception.
            if (c != null)
                c.close();
        }
    }

    /**
     * Works like scanImages but over the audio table: folders are checked first, then files, with
     * the same stop checks.
     */
    private void scanAudio() {
        if (shouldStop()) {
            return;
        }
        if (found) {
            return;
        }

        ContentResolver contentResolver = dialogRef.get().getContext().getContentResolver();
        String[] columns = new String[] { MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.DATA };
        String selection = MediaStore.Audio.AudioColumns.DATA + " like " + DatabaseUtils.sqlEscapeString(pathPrefix + "%");
        String sortOrder = MediaStore.Audio.AudioColumns.DATA + " ASC";
        Cursor c = null;

        try {
            c = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection, null, sortOrder);

            if (c != null) {
                int mediaIdIndex = c.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
                int dataIndex = c.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
                while (c.moveToNext()) {
                    if (found) {
                        break;
                    }
                    String filePath = c.getString(dataIndex);

                    ErrorLogger.debug("devuser", "[Audio] filePath=" + filePath);

                    //path가 비어 있으면 루프를 끝냄.
                    if (TextUtils.isEmpty(filePath)) {
                        break;
                    }

                    //폴더를 먼저 확인한다.
                    for (int i = 0; i < folders.size(); i++) {
                        if (found) {
                            break;
                        }
                        if (isInFolder(filePath, folders.get(i))) {
                            found = true;
                            break;
                        }
                        if (shouldStop()) {
                            break;
                        }
                        Thread.sleep(1);
                    }
                    if (shouldStop()) {
                        break;
                    }
                    for (int j = 0; j < files.size(); j++) {
                        if (found) {
                            break;
                        }
                        if (filePath.equals(files.get(j).getAbsolutePath())) {
                            found = true;
                            break;
                        }
                        if (shouldStop()) {
                            break;
                        }
                        Thread.sleep(1);
                    }
                }
            }
            if (shouldStop()) {
                return;
            }
            if (found) {
                dialogRef.get().showIncludeMedia(true);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            if (c != null)
                c.close();
        }

    }


    /**
     * Works like scanImages but over the video table; it runs last, so it only queries when
     * neither earlier scan found a match.
     */
    private void scanVideo() {
        if (shouldStop()) {
            return;
        }
        if (found) {
            return;
        }

        ContentResolver contentResolver = dialogRef.get().getContext().getContentResolver();
        String[] columns = new String[] { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA };
        String selection = MediaStore.Video.VideoColumns.DATA + " like " + DatabaseUtils.sqlEscapeString(pathPrefix + "%");
        String sortOrder = MediaStore.Video.VideoColumns.DATA + " ASC";
        Cursor c = null;

        try {
            c = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, selection, null, sortOrder);

            if (c != null) {
                int mediaIdIndex = c.getColumnIndex(MediaStore.Video.VideoColumns._ID);
                int dataIndex = c.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
                while (c.moveToNext()) {
                    if (found) {
                        break;
                    }
                    String filePath = c.getString(dataIndex);

                    ErrorLogger.debug("devuser", "[Video] filePath=" + filePath);

                    //path가 비어 있으면 루프를 끝냄.
                    if (TextUtils.isEmpty(filePath)) {
                        break;
                    }

                    //폴더를 먼저 확인한다.
                    for (int i = 0; i < folders.size(); i++) {
                        if (found) {
                            break;
                        }
                        if (isInFolder(filePath, folders.get(i))) {
                            found = true;
                            break;
                        }
                        if (shouldStop()) {
                            break;
                        }
                        Thread.sleep(1);
                    }
                    if (shouldStop()) {
                        break;
                    }
                    for (int j = 0; j < files.size(); j++) {
                        if (found) {
                            break;
                        }
                        if (filePath.equals(files.get(j).getAbsolutePath())) {
                            found = true;
                            break;
                        }
                        if (shouldStop()) {
                            break;
                        }
                        Thread.sleep(1);
                    }
                }
            }
            if (shouldStop()) {
                return;
            }
            if (found) {
                dialogRef.get().showIncludeMedia(true);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            if (c != null)
                c.close();
        }

    }

}
