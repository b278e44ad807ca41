/*
 * Background task that goes through MediaStore images whose date taken equals their modification
 * time in milliseconds, and sets a new date taken for each existing file. For JPEGs the date comes
 * from EXIF, through the native-backed reader when its library loads or otherwise through the
 * platform ExifInterface. Other files, and JPEGs without an EXIF original date, keep the
 * MediaStore date taken, falling back to date added or the current time. Updates are collected as
 * ContentProviderOperations and applied in one batch at the end. Progress is reported in 10% steps
 * to the owning activity, and a completed run records its time in shared preferences.
 */
package org.dalvero.zipperplus.photocalendar.loader;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.dalvero.media.ExifInterfaceEx;
import org.dalvero.zipperplus.photocalendar.PhotoAlbumTabActivity;
import org.test.flashtest.browser.search.newsearch.MediaSearcher;
import org.test.flashtest.mediascan.MediaScanUtil;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class LoadingDbAscTask extends CommonTask {
    public final String tag = "LoadingDbAscTask";
    private PhotoAlbumTabActivity activity;
    
    private SimpleDateFormat legacyDateFormat = new SimpleDateFormat("yyyy:MM:dd hh:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    
    /**
     * Filled by queueDateUpdate during the scan and emptied by flushUpdates and finishLoading.
     */
    private ArrayList pendingUpdates = new ArrayList();
    
    /**
     * Checked after each row; set by cancelLoading so the scan stops early and skips the final
     * save, flush and 100% report.
     */
    private boolean cancelled = false;

    /**
     * Static, so the result of the last library load attempt is shared by every instance and
     * decides which EXIF reader the scan uses.
     */
    private static boolean exifSupported = true;
    
    /**
     * Parses EXIF date strings as UTC; SimpleDateFormat is not thread-safe, and this instance is
     * shared by all callers of parseExifDate.
     */
    private static SimpleDateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    static {
        exifDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }


    public LoadingDbAscTask(PhotoAlbumTabActivity activity) {
        this.activity = activity;
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Delegates to loadInBackground, which always returns null, so onPostExecute receives
        // null.
        return loadInBackground((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        finishLoading((Void) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }
    
    /**
     * Updates the media store dates of the images (runs in a background thread)
     */
    protected Void loadInBackground(Void... params) {
        // On x86 devices the native library is not loaded at all and the platform ExifInterface is
        // used instead.
        if (FileIntentHelper.isX86Device()) {
            exifSupported = false;
        } else {
            try {
                System.loadLibrary("exif2");
                exifSupported = true;
            } catch (Exception e) {
                ErrorLogger.logError(e);
                exifSupported = false;
            } catch (Error e) {
                ErrorLogger.logError(e);
                exifSupported = false;
            }
        }
        scanImages();
        return null;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.showReadProgress(0);
    }

    protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        // Only the first value is shown, as a percentage from 0 to 100.
        activity.showReadProgress(progress[0]);
    }
    
    protected void finishLoading(Void result) {
        super.onPostExecute(result);
        activity.hideLoading();
        pendingUpdates.clear();
        if (isCancelled()) {
        }
    }
    
    /**
     * Sets the task's own flag, which the scan loop checks, as well as asking the task to cancel.
     */
    public void cancelLoading() {
        cancelled = true;
        this.cancel(true);
    }
    
    private void scanImages() {
        Cursor countCursor = null;
        String[] projection = new String[] {
                MediaStore.Images.Media.DATA
        };
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        
        try {
            // Without media permission no query is made and countCursor stays null.
            if (ActivityUtils.hasMediaPermission(activity)) {
                countCursor = activity.getContentResolver().query(uri, projection, null, null,
                        null);
            }
        } catch (SecurityException e) {
            ErrorLogger.logError(e);
            final SecurityException ex = e;
            // A SecurityException ends the scan: the toast and finishing the activity run on the
            // UI thread because this method runs in the background.
            activity.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    if (StringUtils.isNotEmpty(ex.getMessage())) {
                        ToastUtil.showToastWithDuration(activity, ex.getMessage(), Toast.LENGTH_LONG);
                    }
                    activity.finish();
                }
            });
            return;
        }
        
        if (countCursor != null) {
            countCursor.getCount(); // Forces the query to run
            try {
                countCursor.close();
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }
        
        SharedPreferences sp = activity.getSharedPreferences("SHARED_PREF", Context.MODE_MULTI_PROCESS);
        // Read from preferences but not used to filter the query.
        long lastLoadedTime = sp.getLong("last_loaded_date", 0);
        Cursor cursor = null;
        // Both branches select rows whose date taken equals date_modified in milliseconds.
        // Millisecond-sized values (more than 13 digits) are divided by 1000; the legacy branch
        // does this in the projected columns, the other in the selection and sort.
        if (MediaSearcher.legacyStorage) {
            String[] projectionSup = new String[] { MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, "case when length(datetaken)>13 then datetaken/1000 else datetaken end as datetaken", "case when length(date_added)>13 then date_added/1000 else date_added end as date_added"
                    , MediaStore.Images.Media.DATE_MODIFIED,  MediaStore.Images.Media.MIME_TYPE
            }; // sorted by date added                          
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cursor = activity.getContentResolver().query(uri, projectionSup,
                    "datetaken= (date_modified * 1000)", null, "date_added asc");
        } else {
            String[] projectionNormal = new String[] { MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.MIME_TYPE
            }; // sorted by date added
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cursor = activity.getContentResolver().query(uri, projectionNormal,
                    String.format("(%s)= (date_modified * 1000)", "case when length(datetaken)>13 then datetaken/1000 else datetaken end "),
                    null,
                    String.format("%s asc", "case when length(date_added)>13 then date_added/1000 else date_added end "));
        }
        
        if (cursor != null) {
            int count = cursor.getCount();
            double k = 0.0;
            int prevStep = 0;
            
            String data = null;
            int idColumn = -1;
            int dataColumn = -1;
            int dateTakenColumn = -1;
            int dateAddedColumn = -1;
            int dateModifiedColumn = -1;
            int mimeTypeColumn = -1;
            String mimeType = null;
            
            String strDateTaken = null;
            String strDateAdded = null;
            String strId = null;
            String strDateModified = null;
            
            idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // Looked up by plain name so the aliased columns in the legacy projection are found as
            // well.
            dateTakenColumn = cursor.getColumnIndex("datetaken");
            dateAddedColumn = cursor.getColumnIndex("date_added");
            dateModifiedColumn = cursor.getColumnIndex("date_modified");
            mimeTypeColumn = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
            long time = System.currentTimeMillis();
            try {
                if (cursor.moveToFirst()) {
                    do {
                        k++;
    
                        strId = cursor.getString(idColumn);
                        strDateTaken = cursor.getString(dateTakenColumn);
                        data = cursor.getString(dataColumn);
                        strDateAdded = cursor.getString(dateAddedColumn);
                        strDateModified = cursor.getString(dateModifiedColumn);
                        mimeType = cursor.getString(mimeTypeColumn);
                        try {
                            //check the image file is exists or not
                            boolean isImageExists = false;
                            if (StringUtils.isNotEmpty(data) && new File(data).exists()) {
                                isImageExists = true;
                            }
                            
                            if (!isImageExists) {
                                // In a do-while, continue jumps to the loop condition, so a
                                // missing file also skips the progress log and update for that
                                // row.
                                continue;
                            }
                            
                            Date exifDate = null;
                            boolean useMediaStoreDate = false;
                            //we need to get datetaken data from exif of jpeg files only
                            if (mimeType != null && mimeType.endsWith("jpeg") && StringUtils.isNotEmpty(data)) {
                                // Throws if the date taken is null or not numeric; the per-row
                                // catch below logs it and that row gets no update.
                                long dateTaken = Long.parseLong(strDateTaken);
                                long modified = dateTaken > 1000000000000L ? dateTaken / 1000 : dateTaken;
                                if (exifSupported) {
                                    ExifInterfaceEx exifEx = new ExifInterfaceEx(data, false);
                                    if (exifEx != null) {
                                        exifDate = exifEx.getOriginalDate();
                                        if (exifDate != null) {
                                            long exifTime = exifDate.getTime();
                                            if (exifTime > 1000000000000L) {
                                                exifTime = exifTime / 1000;
                                            }
                                            if (modified > 1000000000000L) {
                                                modified = modified / 1000;
                                            }
                                            // The EXIF original date is queued as the new date
                                            // taken.
                                            queueDateUpdate(exifDate, strId);
                                        } else {
                                            useMediaStoreDate = true;
                                        }
                                    }
                                } else {
                                    // Fallback reader: only a date parsed from the DATETIME tag,
                                    // and only if it is positive, is queued; otherwise the row is
                                    // left unchanged.
                                    ExifInterface defaultExif = new ExifInterface(data);
                                    long time2 = parseExifDate(defaultExif);
                                    if (time2 > 0)
                                        queueDateUpdate(new Date(time2), strId);
                                }
                            } else {
                                useMediaStoreDate = true;
                            }
                            
                            if (useMediaStoreDate) {
                                long date = System.currentTimeMillis();
                                try {
                                    // Date taken is used as stored; date added is taken to be in
                                    // seconds and converted to milliseconds.
                                    if (strDateTaken != null && strDateTaken.length() > 0)
                                        date = Long.parseLong(strDateTaken);
                                    else
                                        date = Long.parseLong(strDateAdded) * 1000;
                                } catch (Exception e) {
                                    ErrorLogger.logError(e);
                                    date = 0;
                                }
									
                                // A parse failure or a non-positive date becomes the current time,
                                // so the row always gets a date.
                                if (date <= 0) {
                                    date = System.currentTimeMillis();
                                }
                                queueDateUpdate(new Date(date), strId);
                            }
                        } catch (Exception e) {
                            ErrorLogger.logError(e);
                        }
                        ErrorLogger.logDebug(tag, "Total: " + count + ",Readed: " + k);
                        // Progress is published once per new tenth, e.g. with 200 rows, row 21
                        // gives 21 / 200 * 100 = 10.5, truncated to 10, step 1, which is above 0
                        // so 10% is sent; rows 22 to 40 then send nothing.
                        int nowProgress = (int) (k / count * 100D);
                        int currentStep = nowProgress / 10;
                        if (currentStep > prevStep) {
                            publishProgress(new Integer[] { nowProgress });
                            prevStep = currentStep;
                        }
                    } while (cursor.moveToNext() && !cancelled);
                }
            } catch (IllegalStateException e) {
                ErrorLogger.logError(e);
            }
            cursor.close();
            
            // The load time is saved only when the scan was not cancelled.
            if (!cancelled) {
                Date curDate = new Date();
                long time2 = curDate.getTime();
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("last_loaded_date", time2);
                editor.apply();
            }
            
            // Queued updates are applied only when the activity reports no external volume;
            // otherwise they are dropped when finishLoading clears the list.
            if (!cancelled && !MediaScanUtil.hasExternalVolume(activity)) {
                flushUpdates();
            }

            ErrorLogger.logDebug(tag, "Compumed time: " + (System.currentTimeMillis() - time));
            
            if (!cancelled) {
                // Guarantees a final 100% report, since the stepped updates can stop short of it.
                publishProgress(new Integer[] { 100 });
            }
        }
    }

    /**
     * Builds an update for one image row: date taken in milliseconds from the given date (0 if
     * null), and date modified set to the current time in seconds, e.g. 1700000000000 ms becomes
     * 1700000000.
     */
    private void queueDateUpdate(Date mStartDate, String strId) {
        try {
            long timeModified = new Date().getTime();
            long timeTaken = mStartDate != null ? mStartDate.getTime() : 0;
            if (timeModified > 1000000000000L) {
                timeModified = timeModified / 1000;
            }
            
            Uri uri2 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // The row id from the cursor is put directly into the selection, without selection
            // arguments.
            String where = MediaStore.Images.Media._ID + "=" + strId;
            
            pendingUpdates.add(ContentProviderOperation.newUpdate(uri2)
                    .withSelection(where, null)
                    .withValue(MediaStore.Images.Media.DATE_TAKEN, timeTaken)
                    .withValue(MediaStore.Images.Media.DATE_MODIFIED, timeModified)
                    .build());
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }
    
    /**
     * Applies all queued operations as one batch; the list is cleared in finally, so a failed
     * batch is logged and not retried.
     */
    private void flushUpdates() {
        try {
            synchronized (this) {
                if (pendingUpdates.size() > 0) {
                    activity.getContentResolver().applyBatch(MediaStore.AUTHORITY, pendingUpdates);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            pendingUpdates.clear();
        }
    }
    
    /**
     * Parse the date from ExifInterface
     */
    public static long parseExifDate(ExifInterface exif) {
        // Returns -1 when the DATETIME tag is missing or cannot be parsed, otherwise the time in
        // milliseconds read as UTC.
        long time = -1;
        String dateTimeString = exif.getAttribute(ExifInterface.TAG_DATETIME);
        if (dateTimeString == null) {
            return -1;
        }
        
        ParsePosition pos = new ParsePosition(0);
        try {
            Date datetime = exifDateFormat.parse(dateTimeString, pos);
            if (datetime == null) {
                return -1;
            }
            time = datetime.getTime();
        } catch (IllegalArgumentException ex) {
        }
        return time;
    }
}
