/*
 * Starts media scans and finds media-store entries whose files no longer exist on disk.
 * scanDirectory and showScanDialog act only on the main thread. From KitKat on they run a
 * FileWalker2 over a path; on older versions they broadcast ACTION_MEDIA_MOUNTED for the whole
 * external storage. The stale-entry helpers query MediaStore with a LIKE on the stored path and
 * test each returned path with File.exists. The removeStale* methods share one caller-owned
 * HashSet: a missing path is added and an existing one is removed. The append* methods gather
 * missing paths into a new list and add them to the caller's list.
 */
package org.test.flashtest.mediascan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.folder.MediaScannerLaunchDialog;
import org.test.flashtest.settings.AppSettings;
import trashcan.recyclebin.RecycleBinManager;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;

public class MediaScanUtil {


    /**
     * directory scan (does nothing when not called on the main thread)
     *
     * @param context context
     * @param dir     target directory
     */
    public static void scanDirectory(Context context, File dir) {
        // Defaults: subfolders are included and a toast is shown.
        scanDirectory(context, dir, true, true);
    }

    public static void scanDirectory(Context context, File dir, boolean includeSubFolder, boolean showToast) {
        try {
            // Off the main thread the call returns silently. If the looper check itself throws,
            // the exception is only logged and the scan still goes ahead.
            if (Looper.myLooper() != Looper.getMainLooper())
                return;
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
        // A null, missing or non-directory dir does nothing, and so does external storage that is
        // not mounted.
        if (dir != null && dir.exists() && dir.isDirectory()) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // includeSubFolder and showToast matter only on this branch. The older branch
                    // ignores them and dir, and rescans the storage root.
                    new FileWalker2(includeSubFolder, showToast, new String[]{dir.getAbsolutePath()}).startTask((Void) null);
                } else {
                    try {
                        // Both Exception and Error are caught and logged, so a failed broadcast
                        // never reaches the caller.
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    } catch (Exception ex) {
                        ErrorLogger.error(ex);
                    } catch (Error ex) {
                        ErrorLogger.error(ex);
                    }
                }
            }
        }
    }

    /**
     * Main thread only. Choice 1 rescans the whole external storage root. Any other
     * non-null choice starts a MediaScanner2 scan, unless a FileWalker2 is running, the recycle
     * bin is busy, or hasExternalVolume reports a volume; all three cases show the same message.
     */
    public static void showScanDialog(final Activity activity) {
        try {
            if (Looper.myLooper() != Looper.getMainLooper())
                return;
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }

        // The dialog starts from the saved scanMode, and the choice comes back as an Integer
        // through run.
        MediaScannerLaunchDialog.launch(activity, activity.getString(R.string.explorer_confirm_execute), AppSettings.getInstance().scanMode, new TaskWithExtras() {

            @Override
            public void run(Object extra) {
                onSelected((Integer) extra);
            }

            public void onSelected(Integer res) {
                // A null choice ends the call with no scan and no message.
                if (res == null)
                    return;
                // A choice that arrives after the activity began finishing is dropped.
                if (activity.isFinishing())
                    return;

                // res is unboxed here, so the Integer's value is compared, not its identity.
                if (res == 1) {
                    // rescan the whole external storage
                    boolean mediaScanFailed = false;

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // This full rescan always recurses and shows a toast, whatever the
                            // settings hold.
                            new FileWalker2(true, true, new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()}).startTask((Void) null);
                        } else {
                            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                        }
                    } catch (Exception ex) {
                        ErrorLogger.error(ex);
                        mediaScanFailed = true;
                    } catch (Error ex) {
                        ErrorLogger.error(ex);
                        mediaScanFailed = true;
                    }

                    // A failed rescan request is reported only through this toast.
                    if (mediaScanFailed)
                        ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_failed_mediascan), Toast.LENGTH_SHORT);
                } else {
                    // own scan, unless something else is already busy
                    FileWalker2 fwi = FileWalker2.getInstance();
                    // The checks run in order and the first match wins, so hasExternalVolume
                    // queries the content resolver only when no walker is running and the recycle
                    // bin is idle.
                    if (fwi != null && fwi.isRunning()) {
                        ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_mediascanner_is_running_close_photoalbum), Toast.LENGTH_SHORT);
                    } else if (RecycleBinManager.isBusy()) {
                        ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_mediascanner_is_running_close_photoalbum), Toast.LENGTH_SHORT);
                    } else if (hasExternalVolume(activity)) {
                        ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_mediascanner_is_running_close_photoalbum), Toast.LENGTH_SHORT);
                    } else {
                        new MediaScanner2(activity).startScan();
                    }
                }
            }
        });
    }

    /**
     * Asks the media scanner URI for its volume column. The result is true only when there is
     * exactly one row whose value equals "external" or "external_sd", ignoring case; for example,
     * a single row "EXTERNAL" gives true. A null cursor, zero rows or several rows give false.
     */
    public static boolean hasExternalVolume(Context context) {
        boolean ret = false;
        Cursor csr = context.getContentResolver().query(MediaStore.getMediaScannerUri(), new String[]{"volume"}, null, null, null);
        if (csr != null) {
            if (csr.getCount() == 1) {
                // moveToFirst is needed before reading, since a new cursor sits before the first
                // row.
                csr.moveToFirst();
                String volume = csr.getString(0);
                if ("external".equalsIgnoreCase(volume) || "external_sd".equalsIgnoreCase(volume)) {
                    ret = true;
                } else {
                    ret = false;
                }
            } else {
                ret = false;
            }
            csr.close();
        }

        return ret;
    }

    /**
     * Fills staleItems, which may hold entries from earlier calls, then returns them copied into a
     * list. Because the source is a HashSet, the list order is not sorted. Entries already in the
     * set stay unless the queries find their files present.
     */
    public static ArrayList<String> collectStaleEntries(final Context context, final File scanRootDir, final HashSet<String> staleItems) {
        ArrayList<String> ret = new ArrayList<>();

        // collect stale items
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // ICE_CREAM_SANDWICH
            MediaScanUtil.removeStaleFiles(context, scanRootDir, staleItems);
        } else {
            // Before Ice Cream Sandwich there is no Files table here, so images, videos and audio
            // are checked by three separate queries on the same set.
            removeStaleImages(context, scanRootDir, staleItems);
            removeStaleVideos(context, scanRootDir, staleItems);
            removeStaleAudio(context, scanRootDir, staleItems);
        }

        // The root is logged even when nothing is stale.
        ErrorLogger.debug("MediaScanUtilNoUI", scanRootDir.getAbsolutePath());
        // log stale items
        if (staleItems.size() > 0) {
            // The start marker appears only when the set is non-empty, while the end marker is
            // always written.
            ErrorLogger.debug("MediaScanUtilNoUI", "[Start] -------------------------------------------->>");
        }
        for (String item : staleItems) {
            ret.add(item);
            ErrorLogger.debug("MediaScanUtilNoUI", item);
        }
        ErrorLogger.debug("MediaScanUtilNoUI", "[End] <<--------------------------------------------");

        return ret;
    }

    /**
     * Checks image entries that lie directly inside scanRootDir and updates staleItems in place.
     * If the query or the column lookup fails, the failure is logged and the set is left as the
     * rows before it made it.
     */
    public static void removeStaleImages(final Context context, final File scanRootDir, final HashSet<String> staleItems) {
        Cursor csr = null;
        try {
            String[] projection = new String[]{
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_MODIFIED
            };

            String scanRootPath = scanRootDir.getAbsolutePath();

            // The root is quoted through sqlEscapeString, so it is matched as a SQL string and
            // does not end the clause.
            String selection = MediaStore.Images.Media.DATA + " like "
                    + DatabaseUtils.sqlEscapeString(scanRootPath + "%");

            // only files directly inside the root directory
            selection += " AND "
                    + " "
                    + " SUBSTR (" + MediaStore.Images.Media.DATA + ", " + String.valueOf(scanRootPath.length() + 2) + ") NOT LIKE "
                    + DatabaseUtils.sqlEscapeString("%" + File.separatorChar + "%");

            // SQLite's substr is 1-based, so starting at length+2 skips the root and its
            // separator. For the root "/sdcard/DCIM" (12 chars), start 14 turns
            // "/sdcard/DCIM/a.jpg" into "a.jpg", which is kept, and "/sdcard/DCIM/sub/b.jpg" into
            // "sub/b.jpg", which is dropped.
            csr = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, MediaStore.Images.Media.DATA + " ASC");

            int idxPath = csr.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
            int count = csr.getCount();
            int counter = 0;
            String path = null;
            // A missing file marks its path stale. A present file clears a path that an earlier
            // pass had marked, so the set ends up holding only paths missing in every check.
            while (csr.moveToNext()) {
                counter++;
                try {
                    path = csr.getString(idxPath);

                    File file = new File(csr.getString(idxPath));
                    if (!file.exists()) {
                        staleItems.add(path);
                    } else {
                        if (staleItems.contains(path)) {
                            staleItems.remove(path);
                            ErrorLogger.debug("MediaScanUtilNoUI", "(Exist) " + path);
                        }
                    }
                } catch (Exception ex) {
                    // A bad row is logged and skipped, and the loop goes on with the next row.
                    ErrorLogger.error(ex);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        } finally {
            if (csr != null)
                csr.close();
        }
    }

    /**
     * Same direct-child check and set update as removeStaleImages, run against the video table.
     */
    public static void removeStaleVideos(final Context context, final File scanRootDir, final HashSet<String> staleItems) {
        Cursor csr = null;
        try {
            String[] projection = new String[]{
                    MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.VideoColumns.DATE_MODIFIED
            };

            String scanRootPath = scanRootDir.getAbsolutePath();

            String selection = MediaStore.Video.VideoColumns.DATA + " like "
                    + DatabaseUtils.sqlEscapeString(scanRootPath + "%");

            // only files directly inside the root directory
            selection += " AND "
                    + " "
                    + " SUBSTR (" + MediaStore.Video.VideoColumns.DATA + ", " + String.valueOf(scanRootPath.length() + 2) + ") NOT LIKE "
                    + DatabaseUtils.sqlEscapeString("%" + File.separatorChar + "%");

            // Rows come back sorted by path, ascending.
            csr = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, null, MediaStore.Video.VideoColumns.DATA + " ASC");

            int idxPath = csr.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
            int count = csr.getCount();
            int counter = 0;
            String path = null;
            while (csr.moveToNext()) {
                counter++;
                try {
                    path = csr.getString(idxPath);

                    File file = new File(csr.getString(idxPath));
                    if (!file.exists()) {
                        staleItems.add(path);
                    } else {
                        if (staleItems.contains(path)) {
                            staleItems.remove(path);
                            ErrorLogger.debug("MediaScanUtilNoUI", "(Exist) " + path);
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.error(ex);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        } finally {
            if (csr != null)
                csr.close();
        }
    }

    /**
     * Same direct-child check and set update as removeStaleImages, run against the audio table.
     */
    public static void removeStaleAudio(final Context context, final File scanRootDir, final HashSet<String> staleItems) {
        Cursor csr = null;
        try {
            String[] projection = new String[]{
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.DATE_MODIFIED
            };

            String scanRootPath = scanRootDir.getAbsolutePath();

            String selection = MediaStore.Audio.AudioColumns.DATA + " like "
                    + DatabaseUtils.sqlEscapeString(scanRootPath + "%");

            // only files directly inside the root directory
            selection += " AND "
                    + " "
                    + " SUBSTR (" + MediaStore.Audio.AudioColumns.DATA + ", " + String.valueOf(scanRootPath.length() + 2) + ") NOT LIKE "
                    + DatabaseUtils.sqlEscapeString("%" + File.separatorChar + "%");

            csr = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, MediaStore.Audio.AudioColumns.DATA + " ASC");

            int idxPath = csr.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
            int count = csr.getCount();
            int counter = 0;
            String path = null;
            while (csr.moveToNext()) {
                counter++;
                try {
                    path = csr.getString(idxPath);

                    File file = new File(csr.getString(idxPath));
                    if (!file.exists()) {
                        staleItems.add(path);
                    } else {
                        if (staleItems.contains(path)) {
                            staleItems.remove(path);
                            ErrorLogger.debug("MediaScanUtilNoUI", "(Exist) " + path);
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.error(ex);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        } finally {
            if (csr != null)
                csr.close();
        }
    }

    /**
     * Checks entries in the Files table directly inside scanRootDir, restricted to the image,
     * audio and video media types. It uses the same add-missing, remove-present rule on
     * staleItems.
     */
    public static void removeStaleFiles(final Context context, final File scanRootDir, final HashSet<String> staleItems) {
        Cursor csr = null;
        try {
            String[] projection = new String[]{
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DATE_MODIFIED
            };

            String scanRootPath = scanRootDir.getAbsolutePath();

            String selection = MediaStore.Files.FileColumns.DATA + " like "
                    + DatabaseUtils.sqlEscapeString(scanRootPath + "%");

            // "%/." matches any path with a segment that starts with a dot. For example,
            // "/sdcard/.thumbs/a.jpg" is excluded.
            selection += " AND "
                    + " "
                    // skip hidden files and folders
                    + MediaStore.Files.FileColumns.DATA + " NOT LIKE "
                    + DatabaseUtils.sqlEscapeString("%/.%")
                    + " AND "
                    // skip entries of format 12289
                    + "format != 12289"
                    + " AND ( " + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") ";

            // only files directly inside the root directory
            selection += " AND "
                    + " "
                    + " SUBSTR (" + MediaStore.Files.FileColumns.DATA + ", " + String.valueOf(scanRootPath.length() + 2) + ") NOT LIKE "
                    + DatabaseUtils.sqlEscapeString("%" + File.separatorChar + "%");

            // Queries the "external" volume of the Files table.
            csr = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selection, null, MediaStore.Files.FileColumns.DATA + " ASC");

            int idxPath = csr.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            int count = csr.getCount();
            int counter = 0;
            String path = null;
            while (csr.moveToNext()) {
                counter++;
                try {
                    path = csr.getString(idxPath);

                    File file = new File(csr.getString(idxPath));
                    if (!file.exists()) {
                        staleItems.add(path);
                        // Unlike the per-type methods, this one also logs each path it marks
                        // missing.
                        ErrorLogger.debug("MediaScanUtilNoUI", "(UnExist) " + path);
                    } else {
                        if (staleItems.contains(path)) {
                            staleItems.remove(path);
                            ErrorLogger.debug("MediaScanUtilNoUI", "(Exist) " + path);
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.error(ex);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        } finally {
            if (csr != null)
                csr.close();
        }
    }

    /**
     * From Ice Cream Sandwich on, appends every missing image, video or audio path at any depth
     * under the root, since there is no direct-child clause. Below that version dest comes back
     * unchanged. The same list object is returned.
     */
    public static ArrayList<String> appendStaleFiles(final Context context, final File scanRootDir, ArrayList<String> dest, AtomicBoolean stopped) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ArrayList<String> stales = queryStaleFiles(context, scanRootDir, stopped);
            dest.addAll(stales);
        }
        return dest;
    }

    private static ArrayList<String> queryStaleFiles(final Context context, final File scanRootDir, AtomicBoolean stopped) {
        Cursor c = null;
        ArrayList<String> list = new ArrayList<>();
        try {
            String sel = "";

            // The root is written into the SQL inline, while the other values are bound as ?
            // arguments. The five arguments below must stay in placeholder order: hidden-path
            // pattern, format, then the three media types.
            sel = MediaStore.Files.FileColumns.DATA + " like " + DatabaseUtils.sqlEscapeString(scanRootDir.getAbsolutePath() + "%");
            String order = MediaStore.Files.FileColumns.DATA + " ASC";
            String and = " and ";
            String notLike = "_data NOT LIKE ?";
            String format = "format != ?";

            sel = sel + and + notLike + and + format + and
                    + "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "= ?" + " OR " //
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?" + " OR " //
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?" + ")";
            ArrayList<String> args = new ArrayList<String>();
            args.add("%/.%");
            args.add("12289");
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
            String[] selectionArgs = new String[args.size()];
            args.toArray(selectionArgs);

            // A null projection returns all columns; only the path column is read.
            c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), null, sel, selectionArgs, order);

            int idxData = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            while (c.moveToNext()) {
                try {
                    // stopped is checked before each row, so setting it from another thread ends
                    // the scan and keeps the paths found so far.
                    if (stopped.get()) {
                        break;
                    }
                    String data = c.getString(idxData);
                    File f = new File(c.getString(idxData));
                    if (!f.exists()) {
                        list.add(data);
                    }
                } catch (Exception ex) {
                    ErrorLogger.error(ex);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return list;
    }

    /**
     * Works like appendStaleFiles, but binds the root as an argument, lets recursive choose
     * whether subfolders count, and takes stopped as a plain value.
     */
    public static ArrayList<String> appendStaleFilesFiltered(final Context context, final File scanRootDir, ArrayList<String> dest, boolean recursive, Boolean stopped) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ArrayList<String> stales = queryStaleFilesFiltered(context, scanRootDir, recursive, stopped);
            dest.addAll(stales);
        }
        return dest;
    }

    private static ArrayList<String> queryStaleFilesFiltered(final Context context, final File scanRootDir, boolean recursive, Boolean stopped) {
        Cursor c = null;
        ArrayList<String> list = new ArrayList<String>();
        try {
            String sel = "";

            String rootPath = scanRootDir.getAbsolutePath();
            // escape '|' makes '|' the escape character for this LIKE pattern.
            sel = MediaStore.Files.FileColumns.DATA + " like  ? " + " escape '|' ";
            String order = MediaStore.Files.FileColumns.DATA + " ASC";
            String and = " and ";
            String notLike = "_data NOT LIKE ? ";
            String format = "format != ? ";

            sel = sel + and + notLike;
            // The non-recursive clause and its "%/%" argument are added under the same test, which
            // keeps placeholders and arguments aligned. That gives seven arguments when recursive
            // is false and six when it is true.
            if (!recursive) {
                // Same 1-based start at rootPath.length()+2 as the direct-child filters above,
                // here matching a literal '/'.
                sel += " and " + "substr ( _data , " + String.valueOf(rootPath.length() + 2) + ") not like ? ";
            }
            sel = sel + and + format
                    + and
                    + "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "= ?" + " OR " //
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?" + " OR " //
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?" + ")";
            ArrayList<String> args = new ArrayList<String>();
            args.add(rootPath + "%");
            args.add("%/.%");
            if (!recursive) {
                args.add("%/%");
            }
            args.add("12289");
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
            String[] selectionArgs = new String[args.size()];
            args.toArray(selectionArgs);

            c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), null, sel, selectionArgs, order);

            int idxData = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            while (c.moveToNext()) {
                try {
                    // stopped cannot change during the loop, so true collects nothing and false
                    // reads every row.
                    if (stopped) {
                        break;
                    }
                    String data = c.getString(idxData);

                    File f = new File(c.getString(idxData));
                    if (!f.exists()) {
                        list.add(data);
                    }
                } catch (Exception ex) {
                    ErrorLogger.error(ex);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return list;
    }
}
