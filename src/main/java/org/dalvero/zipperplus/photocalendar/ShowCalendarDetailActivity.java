/*
 * Shows a swipeable gallery of the device's photos taken on one calendar day and opens it at a
 * chosen image. onCreate reads the Year, Month, Day and ID extras, works out a local-midnight time
 * window, then starts LoadTask, which restores saved album filters and fills a PhotoAdapter from a
 * MediaStore query on a background thread. When loading ends, finishLoad attaches the adapter to
 * the gallery and moves to the target image. Selecting a photo updates the date and page labels
 * and records its path and JPEG flag, which the options menu uses for note and file-detail
 * actions.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.dalvero.zipperplus.photocalendar.b.PhotoAlbumNotes;
import org.dalvero.zippertools.R;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ProgressDialogs;

public class ShowCalendarDetailActivity extends Activity implements DialogInterface.OnCancelListener {

    /**
     * One row of the media query; targetItem reuses this type with only imageId set, so it can be
     * matched against the MediaStore _ID of each row.
     */
    private class PhotoItem {
        public int imageId;
        public String title;
        public String path;
        public String dateText;
        public boolean isJpeg;

        /**
         * Set only for the target image when its sampled decode succeeds; every other row gets
         * null.
         */
        public SoftReference<Bitmap> bitmapRef;

        public PhotoItem(int imageId, String title, String path, String dateText, boolean isJpeg, SoftReference<Bitmap> bref) {
            this.imageId = imageId;
            this.title = title;
            this.path = path;
            this.dateText = dateText;
            this.isJpeg = isJpeg;
            bitmapRef = bref;
        }
    }

    /**
     * Backs the gallery; items and scrollPosition are filled by loadImages on the load thread
     * before finishLoad hands the adapter to the gallery.
     */
    private class PhotoAdapter extends BaseAdapter {
        public ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
        private LayoutInflater inflater;
        private ImageView imageView;

        /**
         * Set by cancelLoad on another thread and checked once per cursor row, so a cancelled load
         * stops early and keeps a partial list.
         */
        public boolean stopped = false;

        /**
         * Index of the target image within items; stays 0 if its ID is not found in the day's
         * results.
         */
        public int scrollPosition = 0;
        private int themeResId = 0;

        public PhotoAdapter() {
            this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // obtain theme resource id
            TypedArray array = obtainStyledAttributes(R.styleable.GalleryTheme);
            // Reads the first attribute of the GalleryTheme styleable, falling back to 0 when the
            // theme does not define it.
            themeResId = array.getResourceId(0, 0);
            array.recycle();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions yield null instead of throwing, so getView and the selection
            // listener both check for null.
            if (position < 0 || position >= getCount()) {
                return null;
            } else {
                return items.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout view = null;
            // Recycles a row view when the gallery offers one; inflating against the parent
            // without attaching gives the row the parent's layout params.
            if (convertView == null) {
                view = (LinearLayout) inflater.inflate(R.layout.show_album_detailpage_galleryitem, parent, false);
            } else {
                view = (LinearLayout) convertView;
            }

            try {
                imageView = (ImageView) view.findViewById(R.id.imgView);
                PhotoItem item = (PhotoItem) getItem(position);
                if (item != null) {
                    String imageUri = Uri.fromFile(new File(item.path)).toString();

                    // Loading is asynchronous at the 800x800 target size; the position tag lets
                    // the loader tell apart recycled views that now show a different row.
                    imageLoader.displayImage(imageUri, new TaggedImageViewAware(imageView, position), displayOptions, imageSize, null, null);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            } catch (OutOfMemoryError e) {
                ErrorLogger.logException(e);
            }

            return view;
        }

        public void loadImages() {
            items.clear();

            ContentResolver cr = getContentResolver();

            String[] projection = { ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns._ID, ImageColumns.DATA, ImageColumns.DATE_TAKEN, ImageColumns.MIME_TYPE };
            // Half-open range [start, end): a photo taken at 23:59:59 is included, one taken
            // exactly at the next midnight is not.
            String whereClause = ImageColumns.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(dayStartMillis)) + " AND " + ImageColumns.DATE_TAKEN + " < "
                    + DatabaseUtils.sqlEscapeString(String.valueOf(dayEndMillis));
            String filteredClause = whereClause;
            // The album filter is applied only for 1 to 19 checked names; with none, or 20 or
            // more, every album's photos for that day are listed.
            if (checkedFilters.size() > 0 && checkedFilters.size() < 20) {
                StringBuilder bquery = new StringBuilder();
                Iterator<String> iter = checkedFilters.iterator();
                // Builds "name = 'A' OR name = 'B'" and wraps it in parentheses, so the ORs cannot
                // bind with the date AND; with {Camera, Screenshots} the clause ends in AND ( ...
                // = 'Camera' OR ... = 'Screenshots' ).
                while (iter.hasNext()) {
                    String item = iter.next();
                    bquery.append(ImageColumns.BUCKET_DISPLAY_NAME);
                    bquery.append(" = ");
                    bquery.append(DatabaseUtils.sqlEscapeString(item));
                    if (iter.hasNext()) {
                        bquery.append(" OR ");
                    }
                }
                if (bquery.length() > 0) {
                    filteredClause += " AND ( ";
                    filteredClause += bquery.toString();
                    filteredClause += " )";
                }
            }
            // Newest first, so position 0 is the latest photo of the day.
            String sortOrder = ImageColumns.DATE_TAKEN + " DESC";

            Cursor picCursor = null;
            try {
                // If the filtered query throws, it is retried with only the date range; an
                // exception from the retry leaves loadImages uncaught.
                picCursor = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, filteredClause, sortOrder);
            } catch (Exception e) {
                ErrorLogger.logException(e);
                // retry without the album filter
                picCursor = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, whereClause, sortOrder);
            }

            if (picCursor != null) {
                int imageIdIdx = picCursor.getColumnIndex(ImageColumns._ID);
                int dataIdx = picCursor.getColumnIndex(ImageColumns.DATA);
                int dateTakenIdx = picCursor.getColumnIndex(ImageColumns.DATE_TAKEN);
                int mimeTypeIdx = picCursor.getColumnIndex(ImageColumns.MIME_TYPE);

                int position = 0;
                try {
                    // stopped is tested after each moveToNext, so cancellation takes effect
                    // between rows.
                    while (picCursor.moveToNext() && !stopped) {
                        PhotoItem newItem = null;
                        String path = picCursor.getString(dataIdx);
                        int imageId = picCursor.getInt(imageIdIdx);
                        String dateTaken = picCursor.getString(dateTakenIdx);
                        String mimeType = picCursor.getString(mimeTypeIdx);

                        boolean isJpeg = false;
                        // MIME types ending in "jpeg", such as image/jpeg, set the flag that later
                        // shows the note menu items.
                        if (mimeType != null && mimeType.endsWith("jpeg")) {
                            isJpeg = true;
                        }

                        String dateText = "";
                        try {
                            // DATE_TAKEN is read as a millisecond string; a null or non-numeric
                            // value leaves dateText empty, which the selection listener shows as
                            // an unknown date.
                            dateText = dateFormat.format(new Date(Long.parseLong(dateTaken)));
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }

                        // When this row is the requested image, its index becomes scrollPosition
                        // and its bitmap is decoded at once, sampled to 800.
                        if (targetItem.imageId == imageId) {
                            Bitmap bitmap = BitmapUtils.decodeSampledNative(ShowCalendarDetailActivity.this, path, 800);
                            scrollPosition = position;
                            if (bitmap != null) {
                                newItem = new PhotoItem(imageId, "", path, dateText, isJpeg, new SoftReference<Bitmap>(bitmap));
                            } else {
                                newItem = new PhotoItem(imageId, "", path, dateText, isJpeg, null);
                            }
                        } else {
                            newItem = new PhotoItem(imageId, "", path, dateText, isJpeg, null);
                        }

                        items.add(newItem);
                        ++position;
                    }

                } catch (Exception e) {
                    ErrorLogger.logException(e);
                } catch (OutOfMemoryError e) {
                    ErrorLogger.logException(e);
                    DeviceUtil.requestGc();
                }

                // The cursor is closed whether the loop finished, was stopped or failed.
                try {
                    picCursor.close();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }

        }

    }

    /**
     * Loads in the background and applies the result on completion; doInBackground and
     * onPostExecute forward to loadInBackground and finishLoad.
     */
    class LoadTask extends CommonTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishLoad((Void) result);
        }

        protected Void loadInBackground(Void... params) {
            // Saved filters are read only when none are set yet; the value is one string split on
            // the literal "!@#$", and empty tokens are dropped.
            if (checkedFilters.size() == 0) {
                SharedPreferences pref = getSharedPreferences("ShowAlbumActivity", Context.MODE_PRIVATE);

                String savedValue = pref.getString("checked_filter_pref_key", "");
                if (!TextUtils.isEmpty(savedValue)) {
                    final String columnSeperator = "!@#$";
                    DelimitedTokenizer qfilterTok = new DelimitedTokenizer(savedValue, columnSeperator);
                    while (qfilterTok.hasMoreTokens()) {
                        String item = qfilterTok.nextToken();
                        if (!TextUtils.isEmpty(item)) {
                            checkedFilters.add(item);
                        }
                    }
                }
            }
            // A fresh adapter is built on each load; it reaches the gallery only in finishLoad.
            adapter = new PhotoAdapter();
            adapter.loadImages();

            return null;
        }

        protected void finishLoad(Void result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed even after cancellation, but the gallery gets the
            // adapter only if the task was not cancelled.
            dismissProgress();
            if (!isCancelled()) {
                gallery.setAdapter(adapter);
                gallery.setSelection(adapter.scrollPosition);
            }
        }
        
        /**
         * Sets the stopped flag before cancelling, so the cursor loop ends even if cancel(true)
         * does not interrupt the running query.
         */
        public void cancelLoad() {
            if (adapter != null) {
                adapter.stopped = true;
            }
            this.cancel(true);
        }
        
    }

    private ImageLoader imageLoader = ImageLoader.getInstance();
    public PhotoAdapter adapter;
    private AlbumGallery gallery;
    private PhotoItem targetItem;
    private TextView infoText;
    private TextView pageText;

    private int year;
    private int month;
    private int itemId;
    /**
     * Bounds of the selected day in local time, in epoch milliseconds, used by loadImages.
     */
    private long dayStartMillis;
    private long dayEndMillis;

    private ProgressDialog progressDialog;
    private LoadTask loadTask;

    private HashSet<String> checkedFilters;
    /**
     * Formats a date, an AM/PM marker, a 12-hour hour and the minutes.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");

    /**
     * Mirror the last selected photo; before any selection they are null and false, which hides
     * the note items.
     */
    private String selectedPath;
    private boolean selectedIsJpeg;

    private ImageSize imageSize;
    private DisplayImageOptions displayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before any content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // Each of the four extras must be present as a string; a missing key or a value that does
        // not parse finishes the activity.
        Bundle b = getIntent().getExtras();
        if (!b.containsKey("Year")) {
            finish();
            return;
        }
        String yearString = b.getString("Year");

        if (!b.containsKey("Month")) {
            finish();
            return;
        }
        String monthString = b.getString("Month");
        if (!b.containsKey("Day")) {
            finish();
            return;
        }
        String dayString = b.getString("Day");

        if (!b.containsKey("ID")) {
            finish();
            return;
        }
        String idString = b.getString("ID");

        try {
            int year = Integer.parseInt(yearString);
            int month = Integer.parseInt(monthString);
            int day = Integer.parseInt(dayString);
            int itemId = Integer.parseInt(idString);

            this.year = year;
            this.month = month;
            this.itemId = itemId;

            // The Date constructor takes year minus 1900 and a zero-based month in local time; day
            // + 1 rolls over month ends, so day 31 of month 1 becomes Date(year - 1900, 0, 32),
            // which normalizes to February 1.
            Date d = new Date(year - 1900, month - 1, day);
            this.dayStartMillis = d.getTime();
            // The window ends at local midnight of the next day.
            dayEndMillis = new Date(year - 1900, month - 1, day + 1).getTime();

            // Only the ID is needed here; loadImages compares it against each row to find the
            // starting position.
            this.targetItem = new PhotoItem(itemId, "", "", "", false, null);

        } catch (Exception e) {
            ErrorLogger.logException(e);
            finish();
            return;
        }

        // set content view
        setContentView(R.layout.show_album_detailpage);

        gallery = (AlbumGallery) findViewById(R.id.gallery);
        infoText = (TextView) findViewById(R.id.infoTv);
        pageText = (TextView) findViewById(R.id.pageTv);

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PhotoItem item = (PhotoItem) adapter.getItem(position);
                if (item != null) {
                    if (TextUtils.isEmpty(item.dateText)) {
                        infoText.setText(getString(R.string.ph_album_unknown_date));
                    } else {
                        infoText.setText(item.dateText);
                    }
                    // Page label is one-based: position 2 of 12 items shows "3/12".
                    pageText.setText((position + 1) + "/" + adapter.getCount());

                    selectedPath = item.path;
                    selectedIsJpeg = item.isJpeg;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Created before the task starts because loadInBackground reads and fills it.
        checkedFilters = new HashSet<String>();

        // Data loading task.
        loadTask = new LoadTask();
        // The task is started before the dialog is shown; showProgress builds a dialog only when
        // none exists.
        loadTask.startTask((Void) null);

        showProgress(getString(R.string.msg_wait_a_moment));

        // Matches the 800 sampling used for the target image; bitmaps are kept in memory and EXIF
        // orientation is honored.
        imageSize = new ImageSize(800, 800);
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.circle_menu_transparent)
                .showImageOnFail(R.drawable.circle_menu_transparent)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Work is torn down only when the activity is finishing, not on an ordinary pause.
        if (isFinishing()) {
            dismissProgress();
            if (loadTask != null) {
                loadTask.cancelLoad();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.album_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem shownote = menu.findItem(R.id.menu_shownote);
        // Both note actions are shown only when the selected photo is a JPEG.
        shownote.setVisible(selectedIsJpeg);

        MenuItem editnote = menu.findItem(R.id.menu_editnote);
        editnote.setVisible(selectedIsJpeg);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int itemId = item.getItemId();

        // Each action needs a selected path; the method returns true for every item, handled or
        // not.
        switch (itemId) {
            case R.id.menu_shownote:
                // ShowNote
                if (!TextUtils.isEmpty(selectedPath)) {
                    PhotoAlbumNotes.showNoteInfo((Context) this, selectedPath);
                }
                break;

            case R.id.menu_editnote:
                // Edit Note
                if (!TextUtils.isEmpty(selectedPath)) {
                    PhotoAlbumNotes.editNote(this, selectedPath);
                }
                break;

            case R.id.menu_fileinfo:
                // File Detail Info
                if (!TextUtils.isEmpty(selectedPath)) {
                    PhotoAlbumNotes.showFileDetail(this, selectedPath);
                }
                break;

            default:
                break;
        }
        return true;
    }

    private void showProgress(String msg) {
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(msg);
            // Not cancelable, so the back key cannot close it and onCancel is not triggered by it.
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field lets showProgress create a new dialog and makes a second dismiss
            // a no-op.
            progressDialog = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The locale override is reapplied after each configuration change.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

}
