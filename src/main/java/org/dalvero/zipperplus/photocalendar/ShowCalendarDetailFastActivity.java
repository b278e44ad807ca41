/*
 * Shows the photos taken on one calendar day in a swipeable pager. onCreate turns the Year, Month,
 * Day and ID extras into a local-midnight time window, starts three image loader threads and runs
 * LoadTask. LoadTask restores the saved folder filters, queries MediaStore off the UI thread, then
 * attaches the adapter with the requested photo selected. Fragments take loader threads in turn
 * through nextLoader and report zoom and rotation back. Zoom reports pass through ActivityHandler,
 * which shows a zoom label and hides it three seconds later; page changes update the date and page
 * labels and the path the note menu items act on.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.dalvero.zipperplus.photocalendar.fastloader.GalleryViewPager;
import org.dalvero.zipperplus.photocalendar.fastloader.FastLoaderHost;
import org.dalvero.zipperplus.photocalendar.fastloader.ImageDetailFragment;
import org.dalvero.zipperplus.photocalendar.fastloader.ImageLoaderThread;
import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.dalvero.zipperplus.photocalendar.b.PhotoAlbumNotes;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ColorUtils;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.viewer.text.LongText.control.CustomHiddenMenuImageView;

public class ShowCalendarDetailFastActivity extends BaseShowDetailFastActivity implements DialogInterface.OnCancelListener, View.OnClickListener, FastLoaderHost {

    private GalleryViewPager pager;

    public CalendarPagerAdapter adapter;

    private TextView infoText;

    private TextView pageText;

    private CustomHiddenMenuImageView hiddenMenuButton;

    /**
     * Size limit handed to each ImageLoaderThread; onCreate raises it from 1024 to 1600 when more
     * than 50 MB of memory is available.
     */
    private int maxImageSize = 1024;

    private ProgressDialog progressDialog;

    private LoadTask loadTask;

    /**
     * Only its id is meaningful; loadItems compares each row's id to it to find the page to open
     * on.
     */
    private PhotoItem currentItem;

    private int year;

    private int month;

    private int itemId;

    /**
     * Inclusive lower bound on DATE_TAKEN in milliseconds: local midnight of the requested day.
     */
    private long dayStartMillis;

    /**
     * Exclusive upper bound: local midnight of the following day.
     */
    private long dayEndMillis;

    /**
     * Path of the photo on the selected page; the note and file-info menu items do nothing while
     * it is empty.
     */
    private String noteText;

    /**
     * True when the selected photo's MIME type ends in jpeg; decides whether the two note menu
     * items are visible.
     */
    private boolean hasNote;

    /**
     * Bucket names the query is limited to; loadInBackground fills it from preferences when it is
     * still empty.
     */
    private HashSet<String> checkedFilters;

    /**
     * Started in onCreate, shut down in onDestroy, and handed out in turn by nextLoader.
     */
    private ImageLoaderThread[] loaders = new ImageLoaderThread[3];

    /**
     * Slot nextLoader returns next; read and written only inside a block synchronized on the
     * activity.
     */
    private int loaderIndex = 0;

    private ActivityHandler uiHandler;

    /**
     * Persisted under pref_screen_rotate_key, read in onCreate and written by onRotationChanged.
     */
    private int screenRotate = 0;

    /**
     * One MediaStore image row as read by loadItems, which always leaves title empty.
     */
    private class PhotoItem {
        public PhotoItem(int id, String title,String path, String dateText, boolean isJpeg, SoftReference<Bitmap> bitmapRef) {
            this.id = id;
            this.title = title;
            this.path = path;
            this.dateText = dateText;
            this.isJpeg = isJpeg;
            this.bitmapRef = bitmapRef;
        }
        public int id;
        public String title;
        public String path;
        public String dateText;
        public boolean isJpeg;
        public SoftReference<Bitmap> bitmapRef;
    }

    /**
     * Pager adapter over the day's photos; items is filled by loadItems on the background thread
     * before the adapter is attached to the pager.
     */
    private class CalendarPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Set by cancelTask so the cursor loop in loadItems stops at the next row.
         */
        public boolean cancelled = false;
        /**
         * Position of the row whose id matches currentItem; stays 0 when no row matches.
         */
        public int startPosition = 0;

        /**
         * Fragments currently alive, keyed by page position; instantiateItem and destroyItem keep
         * it in step so getCachedFragment can reach a live page for zoom labels.
         */
        private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

        /**
         * Value recorded by onRotationChanged, keyed by file path, so a page rebuilt for the same
         * photo receives it again.
         */
        private HashMap<String, Integer> fragmentIndexes = new HashMap<String, Integer>();

        public ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();

        public CalendarPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Out-of-range positions return null instead of throwing; onPageSelected relies on this.
         */
        public Object getItemAt(int pos) {
            if (pos >= 0 && pos < getCount()) {
                return items.get(pos);
            } else {
                return null;
            }
        }

        @Override
        public Fragment getItem(int position) {
            // A path with no recorded value passes -1 to the new fragment.
            Integer nFragmentIndex = fragmentIndexes.get(items.get(position).path);
            int fragmentIndex = nFragmentIndex != null ? nFragmentIndex : -1;
            return ImageDetailFragment.newInstance(ShowCalendarDetailFastActivity.this, items.get(position).path, position, fragmentIndex);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getCachedFragment(int position) {
            return fragments.get(position);
        }

        /**
         * Positions outside items are ignored, so a late rotation report for a vanished page
         * records nothing.
         */
        public void setFragmentIndex(int fragmentIndex, int currentPosition) {
            if (currentPosition >= 0 && currentPosition < items.size()) {
                fragmentIndexes.put(items.get(currentPosition).path, fragmentIndex);
            }
        }

        /**
         * Clears items and refills them from MediaStore, newest first, for the day window and the
         * optional folder filter.
         */
        public void loadItems() {
            items.clear();
            ContentResolver cr = getContentResolver();
            String[] projection = new String[] {
                    ImageColumns.BUCKET_DISPLAY_NAME,
                    ImageColumns._ID,
                    ImageColumns.DATA,
                    ImageColumns.DATE_TAKEN,
                    ImageColumns.MIME_TYPE
            };
            // Both bounds are quoted with sqlEscapeString, so each comparison is against a quoted
            // number string.
            String where = ImageColumns.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(dayStartMillis)) + " AND " +
                    ImageColumns.DATE_TAKEN + " < "+ DatabaseUtils.sqlEscapeString(String.valueOf(dayEndMillis));
            String selection = where;
            // The folder clause is added only for 1 to 19 names; with none or 20 and more only the
            // date range applies. For names A and B the selection becomes the date range AND (
            // bucket = 'A' OR bucket = 'B' ).
            if (checkedFilters.size() > 0 && checkedFilters.size() < 20) {
                StringBuilder sbBuf = new StringBuilder();
                Iterator<String> iterVal = checkedFilters.iterator();
                while (iterVal.hasNext()) {
                    sbBuf.append(ImageColumns.BUCKET_DISPLAY_NAME);
                    sbBuf.append(" = ");
                    sbBuf.append(DatabaseUtils.sqlEscapeString(iterVal.next()));
                    if (iterVal.hasNext()) {
                        sbBuf.append(" OR ");
                    }
                }
                if (sbBuf.length() > 0) {
                    selection += " AND ( ";
                    selection += sbBuf.toString();
                    selection += " )";
                }
            }
            Cursor cur = null;
            try {
                // If the filtered query throws, the catch logs it and queries the date range
                // alone.
                cur = Media.query(cr, Media.EXTERNAL_CONTENT_URI, projection, selection, ImageColumns.DATE_TAKEN + " DESC");
            } catch (Exception e) {
                ErrorLogger.log(e);
                // retry with the date range only, without the folder filter
                cur = Media.query(cr, Media.EXTERNAL_CONTENT_URI, projection, where, ImageColumns.DATE_TAKEN + " DESC");
            }
            // Position the next row will take in items, used to set startPosition.
            int cnt = 0;
            if (cur != null) {
                int columnId = cur.getColumnIndex(ImageColumns._ID);
                int columnPath = cur.getColumnIndex(ImageColumns.DATA);
                int columnDateTaken = cur.getColumnIndex(ImageColumns.DATE_TAKEN);
                int columnMimeType = cur.getColumnIndex(ImageColumns.MIME_TYPE);
                try {
                    // cancelled is checked on each row, so cancelTask stops the scan early; rows
                    // already read stay in items.
                    while (cur.moveToNext() && !cancelled) {
                        String path = cur.getString(columnPath);
                        int id = cur.getInt(columnId);
                        String dateTaken = cur.getString(columnDateTaken);
                        String mimeType = cur.getString(columnMimeType);

                        boolean isJpeg = false;
                        // A type such as image/jpeg ends in jpeg and sets the flag.
                        if (mimeType != null && mimeType.endsWith("jpeg")) {
                            isJpeg = true;
                        }
                        String sDate = "";
                        try {
                            // DATE_TAKEN is parsed as epoch milliseconds; on failure dateText
                            // stays empty and onPageSelected shows the unknown-date string.
                            sDate = dateFormat.format(new Date(Long.parseLong(dateTaken)));
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                        if (currentItem.id == id) {
                            startPosition = cnt;
                        }
                        PhotoItem item = null;
                        if (item != null) {
                            item = new PhotoItem(id, "", path, sDate, isJpeg, new SoftReference<Bitmap>(null));
                        } else {
                            item = new PhotoItem(id, "", path, sDate, isJpeg, null);
                        }
                        items.add(item);
                        cnt++;
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } catch (OutOfMemoryError e) {
                    ErrorLogger.log(e);
                    DeviceUtil.requestGc();
                }
                // The cursor is closed whether the loop ended normally or by one of the catches.
                try {
                    cur.close();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }

    }

    /**
     * Loads the photo list: onPreExecute creates the adapter, doInBackground fills it,
     * onPostExecute attaches it to the pager.
     */
    class LoadTask extends CommonTask {
        /**
         * Own cancel flag, set only by cancelTask and checked at each step.
         */
        boolean cancelled = false;
        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyResult((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!cancelled) {
                // The adapter must exist before loadInBackground calls loadItems; when already
                // cancelled it is not created and loading is skipped.
                adapter = new CalendarPagerAdapter(getSupportFragmentManager());
            }
        }

        protected Void loadInBackground(Void... params) {
            // Only when no filter is set yet, restores the names saved under
            // checked_filter_pref_key in the ShowAlbumActivity preferences, split on the !@#$
            // delimiter; empty tokens are dropped.
            if (checkedFilters.size() == 0) {
                SharedPreferences pref = getSharedPreferences("ShowAlbumActivity", Activity.MODE_PRIVATE);
                String sVal = pref.getString("checked_filter_pref_key", "");
                if (!TextUtils.isEmpty(sVal)) {
                    DelimitedTokenizer tokens = new DelimitedTokenizer(sVal, "!@#$");
                    while (tokens.hasMoreTokens()) {
                        String name = tokens.advanceToken();
                        if (!TextUtils.isEmpty(name)) {
                            checkedFilters.add(name);
                        }
                    }
                }
            }
            if (!cancelled) {
                adapter.loadItems();
            }
            return null;
        }

        /**
         * Always dismisses the progress dialog, but attaches the adapter only when neither this
         * flag nor the task's own cancel state is set; the pager keeps two pages alive on each
         * side and opens at startPosition.
         */
        protected void applyResult(Void result) {
            super.onPostExecute(result);
            dismissProgress();
            if (!cancelled && !isCancelled()) {
                pager.setAdapter(adapter);
                pager.setOffscreenPageLimit(2);
                pager.setCurrentItem(adapter.startPosition);
            }
        }

        /**
         * The first call marks both the task and the adapter cancelled, calls cancel(false) and
         * dismisses the dialog on the UI thread unless the activity is finishing; later calls do
         * nothing.
         */
        public void cancelTask() {
            if (!cancelled) {
                cancelled = true;
                if (adapter != null) {
                    adapter.cancelled = true;
                }
                cancel(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            dismissProgress();
                        }
                    }
                });
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        // Each of the Year, Month, Day and ID extras must be present; any missing one finishes the
        // activity before a layout is set.
        if (b == null || !b.containsKey("Year")) {
            finish();
            return;
        }
        String sYear = b.getString("Year");
        if (!b.containsKey("Month")) {
            finish();
            return;
        }
        String sMonth = b.getString("Month");
        if (!b.containsKey("Day")) {
            finish();
            return;
        }
        String sDay = b.getString("Day");
        if (!b.containsKey("ID")) {
            finish();
            return;
        }
        String sId = b.getString("ID");

        // All four extras are parsed as integers; a parse failure logs and finishes the activity.
        try {
            int nYear = Integer.parseInt(sYear);
            int nMonth = Integer.parseInt(sMonth);
            int nDay = Integer.parseInt(sDay);
            int id = Integer.parseInt(sId);
            year = nYear;
            this.month = nMonth;
            itemId = id;

            // Local midnight of the given day. The Date constructor takes the year minus 1900 and
            // a 0-based month, while the Month extra is 1-based. The window ends at local midnight
            // of the next day.
            Date today = new Date(nYear - 1900, nMonth - 1, nDay);
            dayStartMillis = today.getTime();
            // Date normalises an overflowing day, so with Month 1 and Day 31 the end is February 1
            // at local midnight.
            dayEndMillis = new Date(nYear - 1900, nMonth - 1, nDay + 1).getTime();
            currentItem = new PhotoItem(id, "", "", "", false, null);
        } catch (Exception e) {
            ErrorLogger.log(e);
            finish();
            return;
        }

        setContentView(R.layout.show_album_detailpage_fast);
        pager = (GalleryViewPager) findViewById(R.id.gallery);

        infoText = (TextView) findViewById(R.id.infoTv);
        pageText = (TextView) findViewById(R.id.pageTv);
        // The date label takes the theme's accent color.
        infoText.setTextColor(ColorUtils.getThemeAccentColor(this));

        overlayView = (ViewGroup) findViewById(R.id.pageInfoLayout);

        hiddenMenuButton = (CustomHiddenMenuImageView) findViewById(R.id.hiddenMenuButton);
        hiddenMenuButton.setOnClickListener(this);
        // A visible menu button is animated to a 30 dp top margin.
        if (hiddenMenuButton.getVisibility() != View.GONE) {
            int oriMargin = (int) DisplayUtil.dpToPx(this, 30);
            hiddenMenuButton.animateTopMargin(oriMargin);
        }

        pager.setContainer(this);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // getItemAt returns null for an invalid position, in which case the labels are
                // left unchanged.
                PhotoItem object = (PhotoItem) adapter.getItemAt(position);
                if (object != null) {
                    if (TextUtils.isEmpty(object.dateText)) {
                        infoText.setText(getString(R.string.ph_album_unknown_date));
                    } else {
                        infoText.setText(object.dateText);
                    }
                    // For the first of twelve photos the label reads ( 1/12 ).
                    pageText.setText("( " + (position + 1) + "/" + adapter.getCount() + " )");

                    // Remembers the page's path and JPEG flag for the options menu, then shows the
                    // overlay and schedules its hiding.
                    noteText = object.path;
                    hasNote = object.isJpeg;
                    scheduleHide();
                    showOverlay();
                }

            }
        });

        // Created empty before LoadTask starts, because loadInBackground reads and fills it.
        checkedFilters = new HashSet<String>();
        maxImageSize = 1024;
        if (ImageViewerApp.getInstance() != null) {
            if (DeviceUtil.getAvailableMemoryMb(ImageViewerApp.getInstance()) > 50) {
                maxImageSize = 1600;
            }
        }

        // Loader threads are started before any fragment exists, so nextLoader always has a
        // running thread to return.
        for (int cnt = 0; cnt < loaders.length; cnt++) {
            loaders[cnt] = new ImageLoaderThread(this, maxImageSize);
            loaders[cnt].start();
        }

        loadTask = new LoadTask();
        // The progress dialog is not cancelable and stays until applyResult or cancelTask
        // dismisses it.
        loadTask.startTask(new Void[]{null});
        showProgress(getString(R.string.msg_wait_a_moment));

        // Created after the task has started; onZoomChanged checks it for null before use.
        uiHandler = new ActivityHandler(this);

        screenRotate = PreferenceStore.getInt3(ShowCalendarDetailFastActivity.this, "pref_screen_rotate_key", screenRotate);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels loading, shuts down every loader thread and drops pending zoom messages so none
        // reaches a fragment after destruction.
        super.onDestroy();
        dismissProgress();
        if (loadTask != null) {
            loadTask.cancelTask();
        }
        if (loaders != null) {
            for (int cnt = 0; cnt < loaders.length; cnt++) {
                if (loaders[cnt] != null) {
                    loaders[cnt].shutdown(false);
                }
            }
        }
        if (uiHandler != null) {
            uiHandler.removeMessages(1);
            uiHandler.removeMessages(2);
            uiHandler = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.album_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem shownote = menu.findItem(R.id.menu_shownote);
        // Showing and editing notes are offered only for JPEG photos; file info stays available
        // for all.
        shownote.setVisible(hasNote);
        MenuItem editnote = menu.findItem(R.id.menu_editnote);
        editnote.setVisible(hasNote);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_shownote:
                if (!TextUtils.isEmpty(noteText)) {
                    PhotoAlbumNotes.showNoteInfo(this, noteText);
                }
                break;

            case R.id.menu_editnote:
                if (!TextUtils.isEmpty(noteText)) {
                    PhotoAlbumNotes.editNote(this, noteText);
                }
                break;

            case R.id.menu_fileinfo:
                if (!TextUtils.isEmpty(noteText)) {
                    PhotoAlbumNotes.showFileDetail(this, noteText);
                }
                break;
        }
        return true;
    }

    private void showProgress(String msg) {
        // Only one dialog exists at a time; calls while one is showing are ignored.
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The locale override is reapplied after every configuration change.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    @Override
    public void onClick(View v) {
        // The hidden menu button opens the options menu by sending a menu key event, vibrating
        // first when the useSystemFont setting is on; errors are logged, not thrown.
        if (hiddenMenuButton == v) {
            try {
                if (AppSettings.getInstance().useSystemFont) {
                    DeviceUtil.vibrate2();
                }
                ViewUtil.sendMenuKeyEvent(this);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } catch (Error e) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    public ImageLoaderThread nextLoader() {
        synchronized (this) {
            if (loaderIndex < loaders.length) {
                return loaders[loaderIndex++];
            } else {
                loaderIndex = 0;
                return loaders[loaderIndex++];
            }
        }
    }

    /**
     * Returns null when there is no adapter, no live fragment at that position, or the cast fails.
     */
    private ImageDetailFragment getFragmentAt(int index) {
        try {
            if (adapter != null) {
                return (ImageDetailFragment) adapter.getCachedFragment(index);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    private void setFragmentSelected(boolean selected, int pos) {
        // Drops any pending hide message first, so a hide queued for an earlier zoom cannot cancel
        // controls just shown.
        uiHandler.removeMessages(2);
        ImageDetailFragment fragment = getFragmentAt(pos);
        if (fragment != null) {
            fragment.setControlsVisible(selected);
        }
    }

    private void setFragmentText(String text, int pos) {
        ImageDetailFragment fragment = getFragmentAt(pos);
        if (fragment != null) fragment.setZoomText(text);
    }

    @Override
    public void onZoomChanged(float scaleRatio, int curPos) {
        if (uiHandler != null) {
            uiHandler.removeMessages(1);
            uiHandler.removeMessages(2);
            // Rounds to one decimal by adding 0.05 and truncating: 1.26 gives 13.1, cast to 13,
            // then 1.3, so the label is x1.3; 1.96 gives x2.0.
            Message msg = uiHandler.obtainMessage(1, "x" + ((int) ((0.05 + scaleRatio) * 10.0) / 10.0f));
            // arg1 carries the page position through to the hide message.
            msg.arg1 = curPos;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Static and holding only a weak reference, so delayed messages do not keep a destroyed
     * activity alive; messages are ignored once the activity is gone or finishing.
     */
    static class ActivityHandler extends Handler {
        WeakReference<ShowCalendarDetailFastActivity> activity;

        ActivityHandler(ShowCalendarDetailFastActivity activity) {
            this.activity = new WeakReference<ShowCalendarDetailFastActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ShowCalendarDetailFastActivity activity = this.activity.get();
            if (activity != null) {
                if (!activity.isFinishing()) {
                    try {
                        switch (msg.what) {
                            case 1: {
                                if (msg.obj instanceof String) {
                                    String obj = (String) msg.obj;
                                    if (!TextUtils.isEmpty(obj)) {
                                        activity.setFragmentText(obj, msg.arg1);
                                        activity.setFragmentSelected(true, msg.arg1);
                                        // Queues a hide for the same page three seconds later; a
                                        // newer zoom report removes it first.
                                        Message hideMsg = obtainMessage(2, msg.arg1, 0);
                                        this.sendMessageDelayed(hideMsg, 3000);
                                    }
                                }
                            }
                            break;

                            case 2: {
                                activity.setFragmentSelected(false, msg.arg1);
                            }
                            break;
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
        }
    }

    @Override
    public void onRotationChanged(int newScreenRotate, int currentPos) {
        // The rotation is persisted and recorded against the current photo's path, so a fragment
        // rebuilt for that photo receives it as its fragment index.
        screenRotate = newScreenRotate;
        PreferenceStore.setInt(ShowCalendarDetailFastActivity.this, "pref_screen_rotate_key", screenRotate);

        if (adapter != null) {
            adapter.setFragmentIndex(newScreenRotate, currentPos);
        }
    }
}
