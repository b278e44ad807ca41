/*
 * Lets the user pick image files from the device's media store, one album at a time. Album names
 * come from a media query and fill a spinner. Each selection cancels the running LoadImagesTask
 * and starts a new one, which builds a fresh GalleryAdapter on a worker thread and installs it in
 * the three-column grid only if it was not cancelled. Thumbnails are drawn by the shared
 * ImageLoader, and FadeInDisplayListener's static list records which URIs have already faded in.
 * Checkboxes and the menu set each item's selected flag, and the Select button returns the paths
 * of selected files that still exist.
 */
package com.renvanix.album;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.renvanix.control.RecyclerPauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.dalvero.astrotheme.control.DividerItemDecoration;
import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class CustomGalleryActivity extends AppCompatActivity implements View.OnClickListener {
    /** The gridview used in activity */
    private RecyclerView grid = null;
    private Toolbar toolbar;
    /** select and cancel buttons */
    private Button selectButton, cancelButton;

    /** The adapter for gridview */
    private GalleryAdapter adapter = null;

    /** loading bar */
    private View loadingBar;

    private Spinner albumSpinner;
    /**
     * TreeSet collapses the one-row-per-image query result into one entry per album name and keeps
     * them sorted, so spinner positions and bucketNames.toArray() indexes refer to the same names.
     */
    private Set<String> bucketNames = new TreeSet<String>();

    /** image load task */
    private LoadImagesTask loadTask = null;

    /**
     * One image loader instance is shared by the grid's scroll listener and every ThumbHolder.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    /**
     * Placeholder put into each thumbnail view before its real image is requested, so a recycled
     * cell does not keep showing the previous item's bitmap.
     */
    private BitmapDrawable defBmp;

    /**
     * One image row from the media query; selected is changed by the row checkbox and by
     * select/deselect all, and onClick reads it when Select is pressed.
     */
    class GalleryItem {
        int id;
        String name;
        String path;
        Uri uri;
        boolean selected;
    }

    /**
     * AsyncTask for image load.
     */
    class LoadImagesTask extends CommonTask {
        private String bucketName;
        /**
         * Volatile because it is written on the worker thread in loadInBackground and read on the
         * UI thread by cancelLoad and showResult.
         */
        private volatile GalleryAdapter loadAdapter;

        public LoadImagesTask(String bucketName) {
            this.bucketName = bucketName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background step, so the bar is visible for every
            // album switch and not only for the first load.
            loadingBar.setVisibility(View.VISIBLE);
        }

        /**
         * The adapter is published to loadAdapter before loadItems starts, so a cancelLoad
         * arriving mid-query can set its cancelled flag and stop the cursor loop early.
         */
        protected Void loadInBackground(Void... params) {
            GalleryAdapter loading = new GalleryAdapter(bucketName);
            loadAdapter = loading;
            loading.loadItems();
            return null;
        }

        /**
         * The loading bar is hidden in every case, but the new adapter replaces the grid's adapter
         * only when this task was not cancelled, so a superseded album's results cannot overwrite
         * the current one.
         */
        protected void showResult(Void result) {
            super.onPostExecute(result);
            loadingBar.setVisibility(View.GONE);
            if (!isCancelled()) {
                adapter = loadAdapter;
                grid.setAdapter(adapter);
            }
        }

        /**
         * Cancelling takes two steps: the adapter flag stops the row loop after the current row,
         * and cancel(true) marks the task itself so showResult skips installing the adapter.
         */
        public void cancelLoad() {
            if (loadAdapter != null) {
                loadAdapter.cancelled = true;
            }
            this.cancel(true);
        }

        /**
         * These two overrides adapt the untyped task callbacks to the Void-typed methods above.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Void) result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews must run before loadAlbums, because loadAlbums fills albumSpinner and may hide
        // loadingBar.
        setContentView(R.layout.wifi_server_gallery);
        initViews();
        loadAlbums();
        // Thumbnails use the error drawable both for an empty URI and for a failed load, are
        // cached in memory and on disk, and are rotated according to their EXIF data.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.gif_image_error)
                .showImageOnFail(R.drawable.gif_image_error)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
    }

    private void initViews() {
        // setup actionbar menu
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.inflateMenu(R.menu.wt_mainactionbarmenu);
        setSupportActionBar(toolbar);

        // setup buttons
        selectButton = (Button) findViewById(R.id.selectBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);

        albumSpinner = (Spinner) findViewById(R.id.albumSpinner);
        albumSpinner.setPrompt(getString(R.string.msg_select_album));

        // setup gridview
        loadingBar = findViewById(R.id.loadingBar);
        // The bar stays visible until the first album's task finishes, or until loadAlbums finds
        // no albums and hides it.
        loadingBar.setVisibility(View.VISIBLE);
        grid = (RecyclerView) findViewById(R.id.phoneImageGrid);
        setupGrid();
        TextView loadingText = (TextView) loadingBar.findViewById(R.id.common_loadingbar_txt_loading);
        loadingText.setText(R.string.loading);

        selectButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The cast requires this drawable resource to be a bitmap drawable; it becomes the
        // placeholder set in ThumbHolder.bind.
        defBmp = (BitmapDrawable) getResources().getDrawable(R.drawable.gif_image_error);
    }

    private void setupGrid() {
        // The grid shows three thumbnails per row.
        GridLayoutManager llm = new GridLayoutManager(this, 3);

        grid.setLayoutManager(llm);
        ColorDrawable cd = new ColorDrawable(0xFF606060);
        DividerItemDecoration did = new DividerItemDecoration(cd);
        grid.addItemDecoration(did);
        RecyclerPauseOnScrollListener onScroll =
                new RecyclerPauseOnScrollListener(imageLoader, true, true);
        grid.addOnScrollListener(onScroll);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wt_file_selector_menu, menu);
        return true;
    }

    /**
     * adapter is null until the first load finishes, so both menu actions do nothing before then;
     * true is returned for any item, including unhandled ones.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_select_all:
                if (adapter != null) {
                    adapter.selectAll();
                }
                break;

            case R.id.menu_deselect_all:
                if (adapter != null) {
                    adapter.deselectAll();
                }
                break;
        }
        return true;
    }

    /**
     * Cancels the running load so its query loop stops instead of filling an adapter that will
     * never be shown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        loadingBar.setVisibility(View.GONE);
        if (loadTask != null) {
            loadTask.cancelLoad();
        }
    }

    /**
     * Reads the album name of every external image sorted ascending, so an album with 40 images
     * yields 40 rows but only one entry in bucketNames. Any query failure is logged, and the
     * spinner is still built from whatever names were collected.
     */
    private void loadAlbums() {
        // get bucket names
        try {
            final ContentResolver cr = getContentResolver();
            final String[] PROJECTION = { Media.BUCKET_DISPLAY_NAME, };
            Cursor bCursor = Media.query(cr, Media.EXTERNAL_CONTENT_URI, PROJECTION, null,
                    Media.BUCKET_DISPLAY_NAME + " ASC");
            if (bCursor != null) {
                if (bCursor.moveToFirst()) {
                    do {
                        String sbucketName = bCursor.getString(0);
                        bucketNames.add(sbucketName);
                    } while (bCursor.moveToNext());
                }
            }
            bCursor.close();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // toArray follows the TreeSet's sorted order, which is the same order the selection
        // listener indexes with bucketNames.toArray()[pos].
        String[] sNames = new String[bucketNames.size()];
        sNames = bucketNames.toArray(sNames);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),
                android.R.layout.simple_spinner_item, sNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        albumSpinner.setAdapter(spinnerArrayAdapter);
        // Each selection cancels the running task before starting a new one, so at most one load
        // can still install its adapter.
        albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String bucketName = (String) bucketNames.toArray()[pos];
                if (loadTask != null) {
                    loadTask.cancelLoad();
                }
                loadTask = new LoadImagesTask(bucketName);
                loadTask.startTask(new Void[] { (Void) null });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // With at least one album, the first name is loaded straight away. With none, no task will
        // hide the loading bar, so it is hidden here.
        if (sNames != null && sNames.length > 0) {
            loadTask = new LoadImagesTask(sNames[0]);
            loadTask.startTask(new Void[] { (Void) null });
        } else {
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shown when a thumbnail is tapped, with the file name as the title and its full path as the
     * message.
     */
    private void showMessage(String title, String msg) {
        RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(this);
        builder.setTitle(title).setMessage(msg).setPositiveButton(R.string.ok, null).create().show();
    }

    @Override
    public void onBackPressed() {
        // The static fade-in record is cleared only on back press, so the next picker opened after
        // that fades every thumbnail in again.
        FadeInDisplayListener.displayedImages.clear();
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * No request code is handled; every result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            default:
                break;
        }
    }

    /**
     * Select gathers the items whose flag is set, in grid order, and keeps only files that still
     * exist. If three are selected and one was deleted since loading, two paths are returned as a
     * String array under "extra_select_files" with RESULT_OK. If none remain, the result is
     * RESULT_CANCELED. Cancel finishes without setting a result here.
     */
    @Override
    public void onClick(View view) {
        if (selectButton == view) {
            ArrayList<String> selected = new ArrayList<String>();
            if (adapter != null) {
                for (int i = 0; i < adapter.items.size(); i++) {
                    GalleryItem item = adapter.items.get(i);
                    if (item.selected) {
                        if (new File(item.path).exists()) {
                            selected.add(item.path);
                        }
                    }
                }
            }
            if (selected.size() > 0) {
                String[] items = new String[selected.size()];
                selected.toArray(items);
                Intent intent = new Intent();
                intent.putExtra("extra_select_files", items);

                setResult(Activity.RESULT_OK, intent);
                selected.clear();
                finish();
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else if (cancelButton == view) {
            finish();
        }
    }

    /**
     * the holder for gallery item
     */
    class ThumbHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        ImageView thumbView;

        CheckBox checkBox;
        TextView nameView;

        /**
         * Thumbnails are center-cropped to fill their cell.
         */
        public ThumbHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.thumbIv);
            checkBox = (CheckBox) itemView.findViewById(R.id.itemCheckBox);
            nameView = (TextView) itemView.findViewById(R.id.nameTv);
            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        /**
         * Both the image and the checkbox carry the item as their tag, so the holder's single
         * onClick can find the row's item. The position is stored under a second tag key. The
         * item's uri is preferred, and a non-empty path is turned into a file URI otherwise. With
         * neither, only the placeholder is shown.
         */
        public void bind(int idx, GalleryItem item, ImageLoadingListener loadingListner) {
            thumbView.setTag(item);
            thumbView.setOnClickListener(this);
            thumbView.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(idx));
            checkBox.setTag(item);
            checkBox.setChecked(item.selected);
            checkBox.setOnClickListener(this);
            // load image
            thumbView.setImageDrawable(defBmp);
            if (item.uri != null) {
                imageLoader.displayImage(item.uri.toString(), new TaggedImageViewAware(thumbView, idx), options, loadingListner);
            } else if (StringUtils.isNotEmpty(item.path)) {
                Uri uri = Uri.fromFile(new File(item.path));
                imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(thumbView, idx), options, loadingListner);
            }
            nameView.setText(item.name);
            nameView.setFocusable(true);
            nameView.setSelected(true);
        }

        /**
         * A CheckBox has already toggled itself by the time this runs, so the new state is taken
         * from item.selected and forced onto the box, keeping the view and the model in step.
         */
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            if (tag != null && (tag instanceof GalleryItem)) {
                GalleryItem item = (GalleryItem) tag;
                if (view instanceof CheckBox) {
                    CheckBox cb = (CheckBox) view;
                    if (item.selected) {
                        cb.setChecked(false);
                        item.selected = false;
                    } else {
                        cb.setChecked(true);
                        item.selected = true;
                    }
                } else if (view instanceof ImageView) {
                    showMessage(item.name, item.path);
                }
            }
        }
    }

    /**
     * image loading listener
     */
    private static class FadeInDisplayListener extends SimpleImageLoadingListener {
        /**
         * A static, synchronized list shared by every adapter and every activity instance. It
         * gains one entry per completed load, repeats included, until onBackPressed clears it.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Only the first completed load of a URI fades in, over 500 ms. Later loads of the
                // same URI, such as after scrolling back, set the bitmap directly.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                } else {
                    imageView.setImageBitmap(loadedImage);
                }
                displayedImages.add(imageUri);
            }
        }
    }

    /**
     * Grid Adapter
     */
    class GalleryAdapter extends RecyclerView.Adapter<ThumbHolder> {
        /**
         * Filled on the worker thread by loadItems and read on the UI thread by binding and by
         * onClick. cancelled is set from the UI thread by cancelLoad.
         */
        public ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
        public boolean cancelled = false;
        private String bucketName;
        private ImageLoadingListener loadingListener = new FadeInDisplayListener();
        private LayoutInflater inflater = null;

        public GalleryAdapter(String bucketName) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.bucketName = bucketName;
        }

        /**
         * This method is called on worker thread
         */
        void loadItems() {
            // The album name is escaped with sqlEscapeString and compared with COLLATE NOCASE, so
            // "Camera" also matches rows stored as "camera". Rows come in _ID order, and rows
            // whose file no longer exists on disk are skipped. If an exception or OutOfMemoryError
            // occurs, it is logged and the items read so far are kept. The cursor is closed in
            // every case. notifyDataSetChanged is posted to the UI thread even after cancellation.
            items.clear();

            String[] projection = { Media._ID, Media.DATA };
            String whereClause = Media.BUCKET_DISPLAY_NAME + " = " +
                    DatabaseUtils.sqlEscapeString(bucketName) + " COLLATE NOCASE";
            String orderBy = Media._ID;
            final ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI, projection, whereClause, null, orderBy);
            if (cursor != null) {
                int idIdx = cursor.getColumnIndex(Media._ID);
                int pathIdx = cursor.getColumnIndex(Media.DATA);
                int id;
                String path;
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            id = cursor.getInt(idIdx);
                            path = cursor.getString(pathIdx);
                            File f = new File(path);
                            if (f.exists()) {
                                GalleryItem gi = new GalleryItem();
                                gi.id = id;
                                gi.path = path;
                                gi.name = f.getName();
                                gi.uri = Uri.fromFile(f);
                                items.add(gi);
                            }
                        } while (cursor.moveToNext() && !cancelled);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } catch (OutOfMemoryError e) {
                    ErrorLogger.log(e);
                } finally {
                    cursor.close();
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GalleryAdapter.this.notifyDataSetChanged();
                }
            });
        }

        public ThumbHolder createHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.wifi_server_audioitem, parent, false);
            ThumbHolder vh = new ThumbHolder(view);
            return vh;
        }

        public void bindHolder(ThumbHolder holder, int position) {
            // Bind requests outside the current item range are ignored and leave the holder as it
            // was.
            if (position >= 0 && position < items.size()) {
                holder.bind(position, items.get(position), loadingListener);
            }
        }

        @Override
        public void onBindViewHolder(ThumbHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public long getItemId(int position) {
            // Ids are only positions; stable ids are not enabled.
            return position;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Marks every item, reports the count, and rebinds so the checkboxes update; with 12 items
         * the toast reads "12 items is selected".
         */
        public void selectAll() {
            int count = 0;
            for (GalleryItem item : items) {
                item.selected = true;
                count++;
            }
            String msg = String.format("%d items is selected", count);
            ToastUtil.showToastWithDuration(CustomGalleryActivity.this, msg, Toast.LENGTH_SHORT);
            notifyDataSetChanged();
        }

        public void deselectAll() {
            int count = 0;
            for (GalleryItem item : items) {
                item.selected = false;
                count++;
            }
            String msg = String.format("%d items is unselected", count);
            ToastUtil.showToastWithDuration(CustomGalleryActivity.this, msg, Toast.LENGTH_SHORT);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's locale override after each configuration change.
        FileIntentHelper.applyLocaleOverride(this);
    }

}
