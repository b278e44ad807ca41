/*
 * Shows a month calendar of the device's photos, with a list of the photos taken on the selected
 * day below it. A touch listener turns taps and swipes on the CalendarView into month shifts, a
 * date-picker dialog or a day selection. reloadImages cancels any running LoadImagesTask and
 * starts a new one. That task queries MediaStore for images taken inside the view's month range,
 * optionally limited to saved bucket names, and fills two day-keyed tables on its background
 * thread. When loading ends, the calendar is redrawn and GalleryAdapter is pointed at the selected
 * day's list, and loadThumbnail decodes a day's first photo on request. Tapping a row opens a
 * detail activity, and the edit button on JPEG rows edits a note stored through AlbumNoteStore.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.dalvero.zipperplus.photocalendar.a.FloatPoint;
import org.dalvero.zipperplus.photocalendar.b.AlbumNote;
import org.dalvero.zipperplus.photocalendar.b.AlbumNoteStore;
import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.dalvero.zipperplus.photocalendar.view.CalendarView;
import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;

public class ShowCalendarActivity extends Activity implements View.OnClickListener
{
    /**
     * The calendar grid; its hit rectangles, year/month/day fields and month millisecond range
     * drive the touch listener, the date dialog and the media query.
     */
    private CalendarView calendarView;
    /**
     * Made visible in onPreExecute and hidden again in onLoadFinished.
     */
    public ProgressBar progressBar;
    public ListView listView;
    public GalleryAdapter adapter;

    /**
     * Position of the last ACTION_DOWN; ACTION_UP measures the swipe distance from it. Holds (-1,
     * -1) until the first touch.
     */
    private FloatPoint touchPoint;
    /**
     * The most recently started load; reloadImages and onDestroy cancel it before it is replaced
     * or the activity goes away.
     */
    private LoadImagesTask loadTask;
    /**
     * Day of month mapped to the first item met for that day. Because the query sorts by
     * DATE_TAKEN descending, this is the day's latest photo and the one loadThumbnail decodes.
     */
    private Hashtable<Integer, CalendarItem> itemsByDay;
    /**
     * Day of month mapped to every kept photo of that day, in descending time order;
     * GalleryAdapter shows one of these lists at a time.
     */
    private Hashtable<Integer, ArrayList<CalendarItem>> itemListsByDay;
    /**
     * Bucket display names that restrict the query. They are read from preferences only while the
     * set is empty, so they load once unless nothing was stored.
     */
    private HashSet<String> filterBuckets;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Square target size of 90 dp in pixels, used for both list rows and calendar thumbnails.
     */
    private ImageSize thumbnailSize;
    private DisplayImageOptions displayOptions;

    /**
     * Puts the AM/PM marker first, so 14:05 shows as "PM 2:05", with the marker text following the
     * default locale.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("a h:mm");

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(org.dalvero.zippertools.R.layout.show_calendar);

        filterBuckets = new HashSet<String>();

        calendarView = (CalendarView) findViewById(R.id.calendarView);
        progressBar = (ProgressBar)findViewById(R.id.image_loading);
        listView = (ListView)findViewById(R.id.calendar_list);

        // MULTIPLY with a light grey tints the spinner's own colours rather than replacing them.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFC0C0C0, PorterDuff.Mode.MULTIPLY);

        calendarView.requestFocus();
        calendarView.setFocusableInTouchMode(true);
        calendarView.setFocusable(true);
        calendarView.setActivity(this);
        calendarView.setDrawingCacheEnabled(true);
        // Only ACTION_DOWN and ACTION_UP are consumed; every other action returns false.
        calendarView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean ret = true;
                final int action = event.getAction();
                final int x = (int)event.getX();
                final int y = (int)event.getY();

                switch (action & MotionEvent.ACTION_MASK)
                {
                case MotionEvent.ACTION_DOWN:
                    {
                        touchPoint.setPosition(x, y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    {
                        // Button and title hits are tested before swipes, so a gesture that ends
                        // on a button counts as a press however far it moved.
                        if (calendarView.prevButtonRect.contains(x, y))
                        {
                            calendarView.shiftMonth( -1);
                        }
                        else if (calendarView.nextButtonRect.contains(x, y))
                        {
                            calendarView.shiftMonth(1);
                        }
                        else if (calendarView.titleHitRect.contains(x, y))
                        {
                            // Dialog id 1 is the date picker built in onCreateDialog.
                            showDialog(1);
                        }
                        else
                        {
                            // A gesture counts as a swipe once it moves more than 50 pixels.
                            // Horizontal movement is tested first, so a diagonal drag of (+60,
                            // +80) goes back one month rather than forward a year. A rightward
                            // drag goes back a month and a leftward drag goes forward one.
                            if (x - touchPoint.getX() > 50)
                            {
                                calendarView.shiftMonth( -1);
                            }
                            else if (x - touchPoint.getX() < -50)
                            {
                                calendarView.shiftMonth(1);
                            }
                            else if (event.getY() - touchPoint.getY() > 50)
                            {
                                // A downward drag of more than 50 pixels moves forward twelve
                                // months, and an upward drag moves back twelve.
                                calendarView.shiftMonth(12);
                            }
                            else if (event.getY() - touchPoint.getY() < -50)
                            {
                                calendarView.shiftMonth( -12);
                            }
                            else
                            {
                                // Anything shorter is a tap, and its cell comes from integer
                                // division: with 100-pixel tiles, a tap at x=250, y=130 selects
                                // column 2, row 1.
                                final int column = (int) (x / calendarView.getTileWidth());
                                final int row = (int) (y / calendarView.getTileHeight());
                                calendarView.setSelection(column, row);
                            }
                        }
                    }
                    break;
                default:
                    ret = false;
                    break;
                }
                return ret;
            }
        });

        // The adapter starts with no items, so getCount is 0 until a load calls setDayItems.
        adapter = new GalleryAdapter();
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView parent, View v, int pos, long id)
            {
                // getItem returns null for a position outside the current day's list, and that
                // case is ignored here.
                CalendarItem item = (CalendarItem)adapter.getItem(pos);
                if (item != null)
                {
                    try
                    {
                        // Date counts years from 1900 and months from 0, so the extras carry the
                        // full year and a 1-based month; for example, month index 0 becomes "1".
                        Date d = new Date(item.timestamp);
                        String year = String.valueOf(d.getYear() + 1900);
                        String month = String.valueOf(d.getMonth() + 1);
                        String day = String.valueOf(d.getDate());
                        String imageId = String.valueOf(item.id);

                        startDetailActivity(year, month, day, imageId);
                    }
                    catch (Exception e)
                    {
                        ErrorLogger.log(e);
                    }
                }
            }
        });
        listView.setDrawSelectorOnTop(false);
        ViewUtil.setListSelector(listView, this);

        // Assigned after the listener is installed; touch events can only be delivered after
        // onCreate returns.
        touchPoint = new FloatPoint( -1, -1);

        itemsByDay = new Hashtable<Integer, CalendarItem>();
        itemListsByDay = new Hashtable<Integer, ArrayList<CalendarItem>>();

        Calendar today = Calendar.getInstance();
        calendarView.setToday(today, this);

        // 90 dp is converted to pixels for this screen. The options keep decoded images in memory,
        // so rows and calendar cells reuse them, and honour EXIF orientation.
        int gapW = (int)DisplayUtil.dpToPixel(this, 90.0F);
        thumbnailSize = new ImageSize(gapW, gapW);
        displayOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .considerExifParams(true)
        .build();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        try
        {
            // Cancelling sets the task's flag, which ends its cursor loop at the next row. Any
            // failure during teardown is only logged.
            itemsByDay.clear();
            if (loadTask != null)
            {
                loadTask.cancelLoad();
            }
            calendarView.clear();
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;

        switch (id)
        {
        // Id 1 is the only dialog created here; any other id yields null. Managed dialogs are
        // built once per id, so this initial date is used only the first time.
        case 1:
            dlg = new DatePickerDialog
            (this, dateSetListener,
             calendarView.year, calendarView.month, calendarView.day);
            break;
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
        // onPrepareDialog runs before every showing, so the picker reopens at the calendar's
        // current year, month and day rather than the date it was first built with.
        case 1:
            ((DatePickerDialog) dialog).updateDate(calendarView.year, calendarView.month, calendarView.day);
            break;
        }
    }

    /**
     * Stores the picked date in the view, then applies that month to it.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            calendarView.year = year;
            calendarView.month = monthOfYear;
            calendarView.day = dayOfMonth;

            Calendar c = Calendar.getInstance();
            // The calendar handed to applyCalendar points at day 1 of the chosen month, with weeks
            // starting on Sunday; the picked day survives only in calendarView.day.
            c.set(year, monthOfYear, 1);
            c.setFirstDayOfWeek(Calendar.SUNDAY);
            calendarView.applyCalendar(c, true);
        }
    };

    public void onClick(View v)
    {
        // Within the shown code, only the row edit buttons get this activity as their click
        // listener, and getView tags each one with its row position as an Integer.
        if (v instanceof ImageView)
        {
            Integer tag = (Integer)v.getTag();
            if (tag != null)
            {
                try
                {
                    int pos = tag.intValue();
                    CalendarItem item = (CalendarItem)adapter.getItem(pos);
                    File file = new File(item.path);
                    // The note dialog opens only when the photo still exists as a regular file;
                    // with no stored note, it opens with empty text.
                    if (file.exists() && file.isFile())
                    {
                        // A fresh read, so the dialog shows the stored note even if the row's
                        // cached text is older.
                        AlbumNote note = AlbumNoteStore.readNote(file.getAbsolutePath());
                        showNoteDialog(pos, (note != null) ? note.message : "", file);
                    }
                }
                catch (Exception e)
                {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.showcalendar_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId())
        {
        // Jumps back to the current date. Every menu item, handled or not, reports true.
        case R.id.menu_today:
            try
            {
                Calendar today = Calendar.getInstance();
                calendarView.year = today.get(Calendar.YEAR);
                calendarView.month = today.get(Calendar.MONTH);
                calendarView.day = today.get(Calendar.DAY_OF_MONTH);
                calendarView.applyCalendar(today, true);
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }
            break;
        }
        return true;
    }

    private void startDetailActivity(String year, String month, String day, String imageId)
    {
        Intent intent;
        // On API 11 and later the fast detail activity is used, otherwise the older one; both get
        // the same extras and the flag that keeps them out of recent tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            intent = new Intent(this, ShowCalendarDetailFastActivity.class);
        }
        else
        {
            intent = new Intent(this, ShowCalendarDetailActivity.class);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // Year, 1-based month, day of month and the MediaStore _ID, all as strings.
        Bundle extras = new Bundle();
        extras.putString("Year", year);
        extras.putString("Month", month);
        extras.putString("Day", day);
        extras.putString("ID", imageId);

        intent.putExtras(extras);

        startActivity(intent);
    }

    public void reloadImages()
    {
        // Both day tables are cleared at once so the previous range's photos are not served while
        // the new load runs.
        itemsByDay.clear();
        itemListsByDay.clear();

        if (loadTask != null)
        {
            loadTask.cancelLoad();
        }
        // start async task
        loadTask = new LoadImagesTask();
        // The single null Void argument is passed through doInBackground to loadImages unchanged.
        loadTask.startTask(new Void[]{null});
    }


    /**
     * doInBackground and onPostExecute only forward to loadImages and onLoadFinished. The task
     * writes both day tables from its background thread, and the UI reads them only after
     * onLoadFinished.
     */
    class LoadImagesTask extends CommonTask
    {
        /**
         * Set by cancelLoad and polled on every cursor row, so the loop stops at the next row
         * after a cancel.
         */
        private boolean cancelled;

        public LoadImagesTask()
        {
            super();
            cancelled = false;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Runs on the background thread: it loads the bucket filter if needed, then fills the day
         * tables through queryMedia.
         */
        protected Void loadImages(Void... unused) // background thread
        {
            // The filter comes from the "ShowAlbumActivity" preferences. There,
            // "checked_filter_pref_key" holds bucket names joined by "!@#$", so
            // "Camera!@#$Screenshots" yields two buckets, and empty tokens are dropped.
            if (filterBuckets.size() == 0)
            {
                //load stored bucket filter.
                SharedPreferences settings = getSharedPreferences("ShowAlbumActivity", Context.MODE_PRIVATE);
                String checkedBuckets = settings.getString("checked_filter_pref_key", "");
                if (!TextUtils.isEmpty(checkedBuckets))
                {
                    DelimitedTokenizer tokenizer = new DelimitedTokenizer(checkedBuckets, "!@#$");
                    while (tokenizer.hasMoreTokens())
                    {
                        final String bucket = tokenizer.advanceToken();
                        if (!TextUtils.isEmpty(bucket))
                        {
                            filterBuckets.add(bucket);
                        }
                    }
                }
            }

            queryMedia();
            return null;
        }

        protected void onLoadFinished(Void unused) // ui thread
        {
            super.onPostExecute(unused);

            // The spinner is hidden in every case. The calendar is redrawn and the list switched
            // to the selected day only when the task was not cancelled.
            progressBar.setVisibility(View.INVISIBLE);

            if (isCancelled() == false)
            {
                calendarView.invalidate();
                adapter.setDayItems(calendarView.selectedDay);
            }
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            return loadImages((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onLoadFinished((Void)result);
        }

        /**
         * Sets the flag that the cursor loop polls, then asks CommonTask to cancel with
         * interruption allowed.
         */
        public void cancelLoad()
        {
            this.cancelled = true;
            cancel(true);
        }

        private void queryMedia()
        {
            ContentResolver resolver = getContentResolver();

            final String[] STORE_IMAGES =
            {
                Images.Media.BUCKET_DISPLAY_NAME,
                Images.Media._ID,
                Images.Media.DATA,
                Images.Media.DATE_TAKEN,
                Images.Media.MIME_TYPE
            };

            // The range is half-open, so a photo taken exactly at monthEndMillis falls outside it.
            // Both millisecond values are passed through sqlEscapeString as quoted literals.
            String initWhere = Images.Media.DATE_TAKEN + " >= " +
                               DatabaseUtils.sqlEscapeString(String.valueOf(calendarView.monthStartMillis)) +
                               " AND " +
                               Images.Media.DATE_TAKEN + " < " +
                               DatabaseUtils.sqlEscapeString(String.valueOf(calendarView.monthEndMillis));
            String strWhere = initWhere;

            //apply filter bucket folder
            if (filterBuckets.size() > 0 && filterBuckets.size() < 20)
            {
                StringBuilder buf = new StringBuilder();
                Iterator<String> iter = filterBuckets.iterator();
                while (iter.hasNext())
                {
                    buf.append(Images.Media.BUCKET_DISPLAY_NAME);
                    buf.append(" = ");
                    buf.append(DatabaseUtils.sqlEscapeString(iter.next()));

                    if (iter.hasNext())
                    {
                        buf.append(" OR ");
                    }
                }
                if (buf.length() > 0)
                {
                    strWhere += (" AND ( ");
                    strWhere += buf.toString();
                    strWhere += " )";
                }
            }

            Cursor cur = null;
            try
            {
                // Sorting by DATE_TAKEN descending makes the first row seen for each day its
                // latest photo.
                cur = Images.Media.query(resolver, Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES, strWhere, Images.Media.DATE_TAKEN + " DESC");
            }
            catch (Exception e)
            {
                // If the filtered query throws, it is retried once with only the date range, so
                // the month still shows its photos unfiltered.
                ErrorLogger.log(e);
                //try once again.
                strWhere = initWhere;
                cur = Images.Media.query(resolver, Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES, strWhere, Images.Media.DATE_TAKEN + " DESC");
            }

            if (cur != null)
            {
                final int column_index_id = cur.getColumnIndex(Images.Media._ID);
                final int column_index_path = cur.getColumnIndex(Images.Media.DATA);
                final int column_index_created = cur.getColumnIndex(Images.Media.DATE_TAKEN);
                final int column_index_mimeType = cur.getColumnIndex(Images.Media.MIME_TYPE);

                try
                {
                    // Cleared again right before filling, so the tables hold only rows from this
                    // cursor.
                    itemsByDay.clear();
                    itemListsByDay.clear();

                    int count = 0;
                    while (cur.moveToNext() && cancelled == false)
                    {
                        String bucket = "";
                        int id = -1;
                        String path = "";
                        String created = "";
                        String mimeType = "";
                        long ct = 0;
                        boolean isJpeg = false;

                        path = cur.getString(column_index_path);
                        id = cur.getInt(column_index_id);
                        // DATE_TAKEN is read as a string and parsed. A null or unparsable value
                        // leaves day at 0, and the row is skipped below.
                        created = cur.getString(column_index_created);

                        int day = 0;
                        try
                        {
                            ct = Long.parseLong(created);
                            Date ts = new Date(ct);
                            // Day of month in the default time zone, from 1 to 31; it keys both
                            // tables.
                            day = ts.getDate();
                        }
                        catch (Exception e)
                        {
                            ErrorLogger.log(e);
                        }

                        mimeType = cur.getString(column_index_mimeType);
                        // Only MIME types ending in "jpeg", such as "image/jpeg", mark the item as
                        // JPEG, and only JPEG rows show the note edit button.
                        if (mimeType != null && mimeType.endsWith("jpeg"))
                        {
                            isJpeg = true;
                        }

                        // A row is kept only with a parsed day and a non-empty path naming an
                        // existing, non-empty file.
                        if (day > 0 && StringUtils.isNotEmpty(path))
                        {
                            File f = new File(path);
                            if (f.isFile() && f.length() != 0)
                            {
                                final CalendarItem item = new CalendarItem(id, bucket, path, ct, isJpeg, null);
                                // Only the first row per day becomes the thumbnail item. Photos of
                                // day 5 at 14:30 and 09:10 arrive in that order, so 14:30 is kept
                                // here, and both go into the list with 14:30 first.
                                if (!itemsByDay.containsKey(day))
                                {
                                    itemsByDay.put(day, item);
                                }

                                //item list by day
                                ArrayList<CalendarItem> dayItems = itemListsByDay.get(day);
                                if (dayItems == null)
                                {
                                    dayItems = new ArrayList<ShowCalendarActivity.CalendarItem>();
                                    itemListsByDay.put(day, dayItems);
                                }
                                dayItems.add(item);
                            }
                        }

                        ++count;
                    }
                }
                catch (Exception e)
                {
                    ErrorLogger.log(e);
                }
                catch (OutOfMemoryError e)
                {
                    // Running out of memory ends the loop, keeping the rows already stored, and
                    // asks for a garbage collection.
                    ErrorLogger.log(e);
                    DeviceUtil.requestGc();
                }

                try
                {
                    // The cursor is closed whether the loop finished, was cancelled or failed.
                    cur.close();
                    cur = null;
                }
                catch (Exception e)
                {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    /**
     * One photo row. note is null until the note has been looked up; after that it holds the note
     * text, or "" when there is none, so getView does not read it again.
     */
    private class CalendarItem
    {
        public int id;
        public String bucket;
        public String path;
        public boolean isJpeg;
        public long timestamp;
        public String note;

        public CalendarItem(int id, String bucket, String path, long timestamp, boolean isJpeg, Bitmap selIcon)
        {
            this.id = id;
            this.bucket = bucket;
            this.path = path;
            this.timestamp = timestamp;
            this.isJpeg = isJpeg;
            this.note = null;
        }
    }

    /**
     * Returns the day's latest photo, decoded synchronously at thumbnailSize through the shared
     * image loader and its memory cache, so it blocks the calling thread. A day without photos
     * gives null.
     */
    public Bitmap loadThumbnail(int day)
    {
        if (itemsByDay.containsKey(day))
        {
            final CalendarItem item = itemsByDay.get(day);
            if (item != null)
            {
                Uri uri = Uri.fromFile(new File(item.path));
                return imageLoader.loadImageSync(uri.toString(), thumbnailSize, displayOptions);
            }
        }
        return null;
    }

    /**
     * Pre-fills the editor with the current note. On OK, trimmed non-blank text is written as a
     * new note stamped with the current time, and blank text deletes the stored note. The row's
     * cached note is updated and the list refreshed, with a toast, only when the store reports
     * success. Cancel does nothing.
     */
    private void showNoteDialog(final int position, String initialText, final File file)
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.album_input_note, null);

        final AppCompatEditText editText = (AppCompatEditText)v.findViewById(R.id.noteEdit);
        editText.setText(initialText);
        final String path = file.getAbsolutePath();

        AlertDialog.Builder alertDialogBuilder = new RoundCornerAlertDialogBuilder(this);
        alertDialogBuilder.setTitle(getString(R.string.ph_album_msg_input_a_note));
        alertDialogBuilder.setView(v);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                try
                {
                    final String msg = editText.getText().toString().trim();
                    if (msg.length() > 0)
                    {
                        AlbumNote note = new AlbumNote(System.currentTimeMillis(), msg, "");
                        boolean saved = AlbumNoteStore.writeNote(path, note);
                        if (saved)
                        {
                            CalendarItem item = (CalendarItem)adapter.getItem(position);
                            item.note = msg;
                            adapter.notifyDataSetChanged();

                            //show toast for stored msg.
                            ToastUtil.showToastWithDuration(ShowCalendarActivity.this, getString(R.string.ph_album_msg_save_a_note), Toast.LENGTH_SHORT);
                        }
                    }
                    else
                    {
                        boolean deleted = AlbumNoteStore.deleteNote(path);
                        if (deleted)
                        {
                            CalendarItem item = (CalendarItem)adapter.getItem(position);
                            // "" rather than null marks the note as known to be absent, so getView
                            // does not look it up again.
                            item.note = "";
                            adapter.notifyDataSetChanged();

                            //show toast for deleted msg.
                            ToastUtil.showToastWithDuration(ShowCalendarActivity.this, getString(R.string.ph_album_msg_delete_a_note), Toast.LENGTH_SHORT);
                        }
                    }
                }
                catch (Exception ex)
                {
                    ErrorLogger.log(ex);
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Shows the list held in items, which setDayItems replaces with one of itemListsByDay's lists.
     * A day without photos leaves items null and the list empty. Row positions serve as both item
     * ids and edit-button tags.
     */
    public class GalleryAdapter extends BaseAdapter
    {
        public boolean showEditButtons = false;
        public int columnCount = 0;
        private ArrayList<CalendarItem> items = null;

        private LayoutInflater inflater;
        /**
         * These hold the views of the row most recently bound and are reassigned on every getView
         * call.
         */
        private ImageView iconView;
        private TextView dateView;
        private TextView messageView;
        private ImageView editButton;

        GalleryAdapter()
        {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        public int getCount()
        {
            int count = 0;
            try
            {
                if (items != null)
                {
                    count = items.size();
                }
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }
            return count;
        }

        public Object getItem(int pos)
        {
            Object value = null;
            // Out-of-range positions return null, and while items is null every position is out of
            // range.
            if (pos >= 0 && pos < getCount())
            {
                try
                {
                    if (items != null)
                    {
                        value = items.get(pos);
                    }
                }
                catch (Exception e)
                {
                    ErrorLogger.log(e);
                }
            }
            return value;
        }

        public long getItemId(int pos)
        {
            return pos;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            LinearLayout layout;

            // A row is inflated only when no recycled view is offered.
            if (convertView == null)
            {
                layout = (LinearLayout)inflater.inflate(R.layout.show_calendar_listrow, parent, false);
            }
            else
            {
                //reuse the view
                layout = (LinearLayout)convertView;
            }

            try
            {
                iconView = (ImageView)layout.findViewById(R.id.icon);
                dateView = (TextView)layout.findViewById(R.id.date);
                messageView = (TextView)layout.findViewById(R.id.message);
                editButton = (ImageView)layout.findViewById(R.id.editBtn);

                CalendarItem item = (CalendarItem)getItem(position);
                if (item != null)
                {
                    String path = item.path;
                    if (StringUtils.isNotEmpty(path))
                    {
                        Uri uri = Uri.fromFile(new File(path));
                        // The thumbnail loads asynchronously, and the row position is handed to
                        // TaggedImageViewAware along with the view.
                        imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(iconView, position), displayOptions, thumbnailSize, null, null);

                        iconView.setFocusable(false);
                        iconView.setSelected(false);

                        String date = "";
                        String msg = "";
                        try
                        {
                            Date ts = new Date(item.timestamp);
                            date = timeFormat.format(ts);
                            // The first binding of an item reads its note from AlbumNoteStore and
                            // caches the message, or "", on the item; later bindings reuse the
                            // cached text.
                            if (item.note == null)
                            {
                                AlbumNote note = AlbumNoteStore.readNote(path);
                                if (note != null)
                                {
                                    item.note = note.message;
                                }
                                if (item.note == null)
                                {
                                    item.note = "";
                                }
                            }
                            msg = item.note;
                        }
                        catch (Exception e)
                        {
                            ErrorLogger.log(e);
                        }

                        dateView.setText(date);
                        messageView.setText(msg);

                        if (item.isJpeg)
                        {
                            // a recycled row may have hidden the button
                            editButton.setVisibility(View.VISIBLE);
                            // The position tag tells onClick which row's item to edit. INVISIBLE
                            // on non-JPEG rows keeps the button's space, so row layouts line up.
                            editButton.setTag(Integer.valueOf(position));
                            editButton.setOnClickListener(ShowCalendarActivity.this);
                        }
                        else
                        {
                            editButton.setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                    {
                        // A row whose item has an empty path has its image cleared.
                        iconView.setImageBitmap(null);
                    }
                }
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }
            catch (OutOfMemoryError e)
            {
                ErrorLogger.log(e);
            }
            return layout;
        }

        /**
         * The swap is posted to the UI thread, so this can be called from any thread, and it is
         * skipped once the activity is finishing. The day's list is shared rather than copied, so
         * notes cached on its items persist across day switches until the next reload.
         */
        public void setDayItems(final int day)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (isFinishing() == false)
                    {
                        try
                        {
                            items = itemListsByDay.get(day);
                            notifyDataSetChanged();
                        }
                        catch (Exception e)
                        {
                            ErrorLogger.log(e);
                        }
                    }
                }
            });
        }
    }
}
