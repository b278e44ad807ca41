/*
 * Shows the device's MediaStore images in two places: GIFs in a horizontal strip, and all other
 * images in a three-column grid where the user picks up to ten in order. A GalleryLoadTask queries
 * MediaStore off the UI thread and then hands the items to the two adapters on the UI thread.
 * Tapping a strip GIF opens GifPictureActivity, but only after the file is confirmed on disk. Grid
 * taps toggle membership in the shared selectedItems list. Once two or more images are selected,
 * the make button sends their ids and paths to GifEditActivity, and a GIF returned from there is
 * inserted at the front of the strip.
 */
package dranoto.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityManagerCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.devsmart.android.ui.HorizontalListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import dranoto.utils.ImageUtils;
import dranoto.utils.ScreenUtil;
import org.dalvero.zippertools.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class GifChooserActivity extends Activity {
    private final String className = getClass().getCanonicalName();

    /**
     * Upper bound on grid selections, enforced in toggleItem and again in selectItem; reaching it
     * shows a toast instead of adding another item.
     */
    private final int maxSelection = 10;
    private final int gridColumns = 3;
    /**
     * The button bar with the make and reset buttons appears only when at least this many grid
     * images are selected; with fewer, the hint text shows instead.
     */
    private final int minGifCount = 2;
    private final int maxGifCount = maxSelection;

    /**
     * Cap on selectedGifIds: once it holds 30 ids, further GIFs returned from the editor still
     * appear in the strip but their ids are not recorded.
     */
    private final int maxSelectedIds = 30;

    private ImageButton backButton;
    private Button doneButton;
    private TextView titleView;

    private ViewGroup gifContainer;
    private HorizontalListView gifListView;
    private ViewGroup noGifView;

    private GridView imageGrid;
    private ViewGroup noImageView;

    private TextView commentView;
    private ViewGroup buttonBar;
    private Button dranoToButton;
    private Button resetButton;

    private GifListAdapter gifAdapter;
    private GridImageAdapter imageAdapter;

    private GalleryLoadTask loadTask;

    /**
     * Width of one grid column in pixels, derived in onCreate from the screen width minus a 4dp
     * margin, split over gridColumns.
     */
    private int thumbWidth = 0;

    /**
     * Ids of GIFs produced in this session, seeded from the "selected_gifs" extra; a non-empty
     * list enables the done button.
     */
    private ArrayList<String> selectedGifIds = new ArrayList<String>();
    /**
     * Grid items the user has picked, in tap order; an item's index plus one is the number drawn
     * on its cell, and the list is passed in this order to the editor.
     */
    private ArrayList<GifItem> selectedItems = new ArrayList<GifItem>();

    private DisplayImageOptions displayOptions;
    private ImageSize imageSize;
    private BitmapDrawable errorDrawable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this call must stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_gif_chooser);

        setTitle(R.string.mgif_gif_title);

        Intent intent = getIntent();
        if (intent != null) {
            // getStringArrayListExtra returns null when the extra is absent, so the fallback below
            // keeps selectedGifIds non-null for the later size() checks.
            selectedGifIds = intent.getStringArrayListExtra("selected_gifs");
            if (selectedGifIds == null) {
                selectedGifIds = new ArrayList<String>();
            }
        }

        // Example: a 1080px screen at density 3 makes 4dp equal 12px, so (1080 - 12) / 3 gives
        // 356px per column.
        thumbWidth = (ScreenUtil.getScreenWidth(this) - (int) DisplayUtil.dpToPx(4.0F)) / gridColumns;

        backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The back button keeps its finish listener but starts invisible; INVISIBLE still reserves
        // its space in the title bar layout.
        backButton.setVisibility(View.INVISIBLE);

        doneButton = (Button) findViewById(R.id.btn_done);
        // The done button is hidden, yet updateDoneButton still toggles its enabled state from
        // selectedGifIds.
        doneButton.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.titleTv);
        titleView.setText(R.string.mgif_gif_title);

        gifContainer = (ViewGroup) findViewById(R.id.vg_gif);
        gifListView = (HorizontalListView) findViewById(R.id.rv_gif);
        noGifView = (ViewGroup) findViewById(R.id.vg_no_gif);

        imageGrid = (GridView) findViewById(R.id.rv_image);
        noImageView = (ViewGroup) findViewById(R.id.vg_no_image);

        commentView = (TextView) findViewById(R.id.tv_comment);

        buttonBar = (ViewGroup) findViewById(R.id.vg_btn);
        dranoToButton = (Button) findViewById(R.id.btn_make_gif);
        resetButton = (Button) findViewById(R.id.btn_reset_gif);

        dranoToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDranoTo();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset only clears the selection. The grid redraws so the numbered badges and
                // highlights vanish, and updateButtons swaps the button bar back to the hint.
                selectedItems.clear();
                updateButtons();
                imageAdapter.notifyDataSetChanged();
            }
        });

        setupGifList();

        imageAdapter = new GridImageAdapter();
        imageGrid.setAdapter(imageAdapter);

        // Sets the initial button states before any data arrives: the hint is visible and the
        // button bar is hidden because the selection starts empty.
        updateDoneButton();
        updateButtons();

        // Starts the background MediaStore query; the adapters stay empty until it posts its items
        // back to the UI thread.
        loadGifs();

        // Placeholder put on every strip cell before its real image loads, so a recycled view
        // never shows the previous item's bitmap.
        errorDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.gif_image_error, null);

        // Empty or failed loads show the same error image. Bitmaps are cached in memory, and EXIF
        // orientation is applied.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.gif_image_error)
                .showImageOnFail(R.drawable.gif_image_error)
                .cacheInMemory(true).considerExifParams(true)
                .build();
        int cellWidth = (int) getResources().getDimension(R.dimen.mgif_image_cell_width);
        // Square target size for decoding, taken from the cell-width dimension resource and shared
        // by both adapters.
        imageSize = new ImageSize(cellWidth, cellWidth);
    }

    private void setupGifList() {
        gifAdapter = new GifListAdapter();
        gifListView.setAdapter(gifAdapter);
        gifListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GifItem gifItem = (GifItem) parent.getAdapter().getItem(position);
                if (gifItem != null) {
                    // loaded is null until checked. The check resolves the content URI for the id
                    // to a file path and records whether that file exists, so later taps reuse the
                    // stored answer.
                    if (gifItem.loaded == null) {
                        Uri imageContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(gifItem.id));
                        String filePath = ImageUtils.getFilePathFromUri(GifChooserActivity.this, imageContentUri);
                        boolean loaded = (StringUtils.isNotEmpty(filePath) && new File(filePath).exists()) ? true : false;
                        gifItem.loaded = new AtomicBoolean(loaded);
                    }

                    // Only a GIF whose file was found opens GifPictureActivity, which receives a
                    // one-element "image_ids" list.
                    if (gifItem.loaded == null || gifItem.loaded.get()) {
                        ArrayList<String> ids = new ArrayList<String>();
                        ids.add(gifItem.id);

                        Intent intent = new Intent(GifChooserActivity.this, GifPictureActivity.class);
                        intent.putExtra("image_ids", ids);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling the load marks it finished and dismisses its dialog, so no UI update runs
        // against a destroyed activity.
        if (loadTask != null) {
            loadTask.cancelLoad();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result started by startDranoTo (request code 10) is handled. A returned GIF
        // needs both an id and a path; otherwise the result is ignored.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            if (resultCode == RESULT_OK) {
                if (data != null && gifAdapter != null) {
                    String filePath = data.getStringExtra("image_path");
                    String galleryId = data.getStringExtra("image_id");
                    // The "selected_image_ids" extra is read, but its value is not kept.
                    data.getStringArrayListExtra("selected_image_ids");
                    if (StringUtils.isNotEmpty(galleryId) && StringUtils.isNotEmpty(filePath)) {
                        GifItem gifItem = new GifItem(galleryId, new File(filePath), true);
                        // Inserting at index 0 puts the new GIF first, matching the newest-first
                        // order used by queryImages.
                        gifAdapter.insertItem(0, gifItem);
                        if (maxSelectedIds > selectedGifIds.size()) {
                            selectedGifIds.add(galleryId);
                        }

                        // The selection is cleared after a GIF is made, so the grid badges and the
                        // button bar reset before the counts and empty states are refreshed.
                        selectedItems.clear();
                        updateButtons();
                        gifAdapter.notifyDataSetChanged();
                        imageAdapter.notifyDataSetChanged();

                        updateDoneButton();
                        updateGifEmptyState();
                        updateImageEmptyState();
                    }
                }
            }
        }
    }

    private void startDranoTo() {
        // Nothing happens with an empty selection; in practice the button is only visible once
        // minGifCount items are selected.
        if (selectedItems != null && selectedItems.size() > 0) {
            ArrayList<String> imageIds = new ArrayList<String>();
            ArrayList<String> urls = new ArrayList<String>();
            for (GifItem item : selectedItems) {
                imageIds.add(item.id);
                // An empty string stands in for a missing file so that "image_thumb_urls" stays
                // index-aligned with "image_ids".
                if (item.file != null) {
                    urls.add(item.file.getAbsolutePath());
                } else {
                    urls.add("");
                }
            }

            Intent intent = new Intent(GifChooserActivity.this, GifEditActivity.class);
            intent.putExtra("image_ids", imageIds);
            intent.putExtra("image_thumb_urls", urls);
            // Request code 10 is the value onActivityResult checks before accepting a returned
            // GIF.
            startActivityForResult(intent, 10);
        }
    }

    private void loadGifs() {
        loadTask = new GalleryLoadTask();
        // The single null Void element is handed through doInBackground to loadImages, which
        // ignores it.
        loadTask.startTask(new Void[] {(Void) null});
    }

    private void updateButtons() {
        // Example: with one item selected, the hint stays visible and the bar stays gone; the
        // second selection flips both. The visibility checks skip calls that would change nothing.
        if (selectedItems != null && selectedItems.size() >= minGifCount) {
            if (commentView.getVisibility() != View.GONE) {
                commentView.setVisibility(View.GONE);
            }
            if (buttonBar.getVisibility() != View.VISIBLE) {
                buttonBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (commentView.getVisibility() != View.VISIBLE) {
                commentView.setVisibility(View.VISIBLE);
            }
            if (buttonBar.getVisibility() != View.GONE) {
                buttonBar.setVisibility(View.GONE);
            }
        }
    }

    private void updateDoneButton() {
        // A null list is treated the same as an empty one and disables the button.
        if (selectedGifIds != null && selectedGifIds.size() > 0) {
            if (doneButton != null && !doneButton.isEnabled()) {
                doneButton.setEnabled(true);
            }
        } else {
            if (doneButton != null && doneButton.isEnabled()) {
                doneButton.setEnabled(false);
            }
        }
    }

    private void updateGifEmptyState() {
        // Swaps the strip for the "no GIF" view when the adapter is empty; it must run after the
        // adapter's items change.
        if (gifAdapter.getCount() <= 0) {
            noGifView.setVisibility(View.VISIBLE);
            gifListView.setVisibility(View.GONE);
        } else {
            noGifView.setVisibility(View.GONE);
            gifListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same swap for the grid; imageAdapter.getCount also delivers any pending dirty-flag
     * notification.
     */
    private void updateImageEmptyState() {
        if (imageAdapter.getCount() <= 0) {
            noImageView.setVisibility(View.VISIBLE);
            imageGrid.setVisibility(View.GONE);
        } else {
            noImageView.setVisibility(View.GONE);
            imageGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads all MediaStore images once per run. The background step fills items, and a runnable on
     * the UI thread then splits them between the two adapters. finished, isCancelled and the
     * activity's finishing state together stop each stage early.
     */
    private class GalleryLoadTask extends CommonTask {
        ProgressDialog progressDialog;
        /**
         * Chosen in the constructor: on low-memory devices the grid loads small thumbnails instead
         * of full image files.
         */
        boolean lowMemory = false;
        /**
         * Filled on the background thread; read on the UI thread only after the query calls have
         * returned.
         */
        final ArrayList<GifItem> items = new ArrayList<GifItem>();
        /**
         * Set once loading ends or is cancelled. It makes isDone true and stops cancelLoad from
         * running twice.
         */
        boolean finished = false;

        public GalleryLoadTask() {
            ActivityManager mgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // True on every SDK below Lollipop, and on Lollipop or later only when the system
            // reports a low-RAM device.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP || (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && ActivityManagerCompat.isLowRamDevice(mgr))) {
                lowMemory = true;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isDone()) {
                // The wait dialog is created only when the task was not already cancelled or the
                // activity finishing.
                showWaitDialog();
            }
        }

        /**
         * Runs the queries, then posts one runnable that clears both adapters and refills them
         * from items. GIFs go to the strip and everything else to the grid, keeping the query
         * order.
         */
        protected Void loadImages(Void... args) {
            if (!isDone()) {
                // Low-memory mode first builds an image-id to thumbnail-path map so that
                // queryImages can attach thumbnails instead of full files.
                if (lowMemory) {
                    final HashMap<Long, String> thumbnails = new HashMap<Long, String>();
                    queryThumbnails(thumbnails);

                    // Checked again between the two queries, so a cancel during the thumbnail scan
                    // skips the image query.
                    if (isDone()) {
                        return null;
                    }

                    queryImages(thumbnails);
                } else {
                    queryImages(null);
                }

                if (!isDone()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing before refilling lets a repeated load replace the lists
                            // rather than append duplicates.
                            imageAdapter.clearItems();
                            gifAdapter.clearItems();
                            for (GifItem item : items) {
                                if (item.isGif) {
                                    gifAdapter.addItem(item);
                                } else {
                                    imageAdapter.addItem(item);
                                }
                            }
                            imageAdapter.notifyDataSetChanged();
                            gifAdapter.notifyDataSetChanged();
                            updateGifEmptyState();
                            updateImageEmptyState();
                        }
                    });
                }
            }
            return null;
        }

        /**
         * Reads every row of the thumbnail table into the map, keeping only paths whose files
         * exist, so any id in the map points to a real file.
         */
        private void queryThumbnails(final HashMap<Long, String> thumbnails) {
            final Uri thumbUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            final String[] columns = new String[]{MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
            Cursor thumbCursor = getContentResolver().query(thumbUri, columns, null, null, null);
            try {
                if (thumbCursor != null && thumbCursor.moveToFirst()) {
                    do {
                        long imageId = thumbCursor.getLong(thumbCursor.getColumnIndexOrThrow(columns[0]));
                        String filePath = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(columns[1]));

                        // 縮圖有存在的話才記錄在 map 裡
                        File file = new File(filePath);
                        if (file.exists()) {
                            thumbnails.put(imageId, filePath);
                        }
                    } while (thumbCursor.moveToNext());
                }
            } catch (Exception e) {
                // On an exception the rows read so far stay in the map; queryImages treats every
                // missing id as having no thumbnail.
                ErrorLogger.log(e);
            } finally {
                if (thumbCursor != null && !thumbCursor.isClosed()) {
                    try {
                        // Close failures are only logged, so they never escape the finally block.
                        thumbCursor.close();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
        }

        /**
         * Turns each image row into a GifItem. With a thumbnail map, the file is the image's
         * existing thumbnail or null. Without one, the file is the image's own DATA path, with no
         * existence check. A null file makes the adapters load from the content URI instead.
         */
        private void queryImages(HashMap<Long, String> thumbnails) {
            Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] columns = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA};
            // DATE_ADDED DESC puts the newest images first, and the adapters keep that order.
            Cursor cursor = getContentResolver().query(imageUri, columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        long imageId = cursor.getLong(cursor.getColumnIndexOrThrow(columns[0]));
                        String thumb = null;
                        File thumbFile;
                        // Example: an image whose id maps to a thumbnail file that has since been
                        // deleted gets a null file, so its cell loads through the MediaStore URI.
                        if (thumbnails != null) {
                            thumb = thumbnails.get(imageId);
                            if (StringUtils.isNotEmpty(thumb)) {
                                thumbFile = new File(thumb);
                                if (!thumbFile.exists()){
                                    thumbFile = null;
                                }
                            } else {
                                thumbFile = null;
                            }
                        } else {
                            thumb = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            if (StringUtils.isNotEmpty(thumb)) {
                                thumbFile = new File(thumb);
                            } else {
                                thumbFile = null;
                            }
                        }

                        // Only an exact "image/gif" MIME type sends the item to the strip; every
                        // other type, including a null one, goes to the grid.
                        if ("image/gif".equals(cursor.getString(cursor.getColumnIndexOrThrow(columns[1])))) {
                            items.add(new GifItem(String.valueOf(imageId), thumbFile, true));
                        } else {
                            items.add(new GifItem(String.valueOf(imageId), thumbFile, false));
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // A failure partway through keeps the items already added, so the lists may show
                // part of the gallery.
                ErrorLogger.log(e);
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

        @Override
        protected Object doInBackground(Object[] objects) {
            // Bridges the untyped doInBackground to loadImages.
            return loadImages((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object aVoid) {
            // Bridges the untyped onPostExecute to onLoadFinished.
            onLoadFinished((Void) aVoid);
        }

        /**
         * Marks the task finished either way. The dialog is dismissed here only when the task was
         * not already done, since cancelLoad dismisses it itself.
         */
        protected void onLoadFinished(Void v) {
            super.onPostExecute(v);
            if (isDone()) {
                finished = true;
            } else {
                finished = true;
                dismissDialog();
            }
        }

        private boolean isDone() {
            // True once loading ended, the task was cancelled, or the activity is finishing; each
            // stage checks it before doing more work.
            return finished || isCancelled() || GifChooserActivity.this.isFinishing();
        }

        private void showWaitDialog() {
            progressDialog = ProgressDialogs.createProgressDialog(GifChooserActivity.this);
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            // Tapping outside or pressing back cancels the dialog, and its listener then cancels
            // the load unless loading has already ended.
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (!isDone()) {
                        cancelLoad();
                    }
                }
            });
        }

        private void dismissDialog() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        public void cancelLoad() {
            // The finished guard makes repeated calls, from the dialog and from onDestroy, do
            // nothing after the first.
            if (!finished) {
                finished = true;
                dismissDialog();
                // false is passed as the cancel argument; loadImages also stops at its next isDone
                // check.
                cancel(false);
            }
        }
    }

    /**
     * One gallery image: its MediaStore id as a string, the file to display (a thumbnail, the
     * original, or null), and whether it is a GIF. It has no equals override, so contains and
     * indexOf on selectedItems match by reference.
     */
    class GifItem implements Serializable {

        String id;

        File file;

        boolean isGif = false;

        /**
         * Tri-state file check: null means not yet checked, false means missing or still being
         * checked, true means the file exists.
         */
        AtomicBoolean loaded;

        public GifItem(String id, File f, boolean isGifImage) {
            this.id = id;
            this.file = f;
            this.isGif = isGifImage;
        }
    }

    /**
     * Backs the horizontal GIF strip with a list filled by the load task and by onActivityResult;
     * item ids are simply positions.
     */
    class GifListAdapter extends BaseAdapter implements View.OnClickListener {
        private final int viewType = 1;
        private ArrayList<GifItem> items = new ArrayList<GifItem>();

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            return (position >= 0 && position < getCount()) ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GifListViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.gif_item_gallery_gif, parent, false);

                holder = new GifListViewHolder();
                holder.root = (ViewGroup) convertView.findViewById(R.id.vg_root);
                holder.photo = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.countIcon = (ImageView) convertView.findViewById(R.id.iv_count);
                holder.countText = (TextView) convertView.findViewById(R.id.tv_count);

                convertView.setTag(holder);
            } else {
                holder = (GifListViewHolder) convertView.getTag();
            }

            GifItem gifItem = (GifItem) getItem(position);

            holder.photo.setImageDrawable(errorDrawable);

            // With a file, the image loads from a file URI; otherwise it loads from the MediaStore
            // content URI built from the id.
            if (gifItem.file != null) {
                Uri uriTemp = Uri.fromFile(gifItem.file);
                ImageLoader.getInstance().displayImage(uriTemp.toString(), new TaggedImageViewAware(holder.photo, position), displayOptions, imageSize, null, null);
            } else {
                Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gifItem.id);
                ImageLoader.getInstance().displayImage(uri.toString(), new TaggedImageViewAware(holder.photo, position), displayOptions, imageSize, null, null);
            }

            return convertView;
        }

        @Override
        public void onClick(View view) {
            // Handles taps on a photo view whose iv_photo-keyed tag holds a GifItem, using the
            // same existence check and viewer launch as the strip's item listener.
            switch (view.getId()) {
                case R.id.iv_photo:
                    Object tag = view.getTag(R.id.iv_photo);
                    if (tag != null && tag instanceof GifItem) {
                        GifItem item = (GifItem) tag;
                        if (item.loaded == null) {
                            Uri imageContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(item.id));
                            String filePath = ImageUtils.getFilePathFromUri(GifChooserActivity.this, imageContentUri);
                            boolean loaded = (StringUtils.isNotEmpty(filePath) && new File(filePath).exists()) ? true : false;
                            item.loaded = new AtomicBoolean(loaded);
                        }

                        if (item.loaded == null || item.loaded.get()) {
                            ArrayList<String> ids = new ArrayList<String>();
                            ids.add(item.id);

                            Intent intent = new Intent(GifChooserActivity.this, GifPictureActivity.class);
                            intent.putExtra("image_ids", ids);
                            startActivity(intent);
                        }
                    }
                    break;
            }
        }

        public void addItem(GifItem item) {
            items.add(item);
        }

        public void insertItem(int pos, GifItem item) {
            items.add(pos, item);
        }

        public void clearItems() {
            items.clear();
        }

        class GifListViewHolder {
            ViewGroup root;
            ImageView photo;
            ImageView countIcon;
            TextView countText;
        }
    }

    /**
     * Backs the image grid and owns the selection toggling; selection state lives in the
     * activity's selectedItems so that updateButtons and startDranoTo can read it.
     */
    class GridImageAdapter extends BaseAdapter implements View.OnClickListener {

        private final int viewType = 1;
        private ArrayList<GifItem> items = new ArrayList<GifItem>();
        /**
         * Set by notifyDataSetChanged. The next getCount clears it and sends one more change
         * notification.
         */
        private AtomicBoolean dirty = new AtomicBoolean(false);

        @Override
        public int getCount() {
            // A pending dirty flag makes getCount send a second notification before returning the
            // size.
            if (dirty.get()) {
                dirty.set(false);
                super.notifyDataSetChanged();
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return (position >= 0 && position < items.size()) ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.gif_item_grid_item, parent, false);

                holder = new GridViewHolder();
                holder.root = (ViewGroup) convertView.findViewById(R.id.vg_root);
                holder.photo = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.countIcon = (ImageView) convertView.findViewById(R.id.iv_count);
                holder.countText = (TextView) convertView.findViewById(R.id.tv_count);
                holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_check);
                holder.topPadding = convertView.findViewById(R.id.v_top_padding);

                convertView.setTag(holder);
            } else {
                holder = (GridViewHolder) convertView.getTag();
            }

            // Positions 0 and 1 show the top spacer and all others hide it; both branches are
            // needed because cell views are recycled.
            if (position <= 1) {
                holder.topPadding.setVisibility(View.VISIBLE);
            } else {
                holder.topPadding.setVisibility(View.GONE);
            }

            GifItem gifItem = (GifItem) getItem(position);
            if (gifItem != null) {
                if (selectedItems != null && selectedItems.contains(gifItem)) {
                    holder.root.setBackgroundResource(R.drawable.gif_bg_gallery_selected);
                    holder.countIcon.setVisibility(View.VISIBLE);
                    holder.countText.setVisibility(View.VISIBLE);
                    // The badge shows the 1-based selection order; for example, the third item
                    // tapped shows "3".
                    int index = selectedItems.indexOf(gifItem);
                    holder.countText.setText(Integer.toString(index + 1));
                } else {
                    // setBackground exists only from Jelly Bean on, so older versions clear the
                    // background through the older setter.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        holder.root.setBackgroundDrawable(null);
                    } else {
                        holder.root.setBackground(null);
                    }
                    holder.countIcon.setVisibility(View.GONE);
                    holder.countText.setVisibility(View.GONE);
                    holder.countText.setText("");
                    holder.checkIcon.setVisibility(View.GONE);
                }

                // The item is stored under a keyed tag on each bind, so onClick finds the item
                // currently shown in a recycled view.
                holder.photo.setTag(R.id.iv_photo, gifItem);
                holder.photo.setOnClickListener(imageAdapter);

                if (gifItem.file != null) {
                    Uri uri = Uri.fromFile(gifItem.file);
                    ImageLoader.getInstance().displayImage(uri.toString(), new TaggedImageViewAware(holder.photo, position), displayOptions, imageSize, null, null);
                } else {
                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gifItem.id);
                    ImageLoader.getInstance().displayImage(uri.toString(), new TaggedImageViewAware(holder.photo, position), displayOptions, imageSize, null, null);
                }
            }

            return convertView;
        }

        public void addItem(GifItem item) {
            items.add(item);
        }

        public void clearItems() {
            items.clear();
        }

        /**
         * Adds only while under maxSelection and reports whether it did; synchronized together
         * with deselectItem.
         */
        public synchronized boolean selectItem(GifItem item) {
            boolean ret = false;
            if (maxSelection > selectedItems.size()) {
                selectedItems.add(item);
                ret = true;
            }
            return ret;
        }

        public synchronized boolean deselectItem(GifItem item) {
            // Returns false if the item was not selected.
            return selectedItems.remove(item);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_photo:
                    // The selection list is checked before any item is toggled.
                    if (selectedItems == null) {
                        return;
                    }

                    Object tag = view.getTag(R.id.iv_photo);
                    if (tag != null && tag instanceof GifItem) {
                        final GifItem item = (GifItem) tag;
                        if (item.loaded == null) {
                            // Mark the check as pending so further taps wait for its result
                            item.loaded = new AtomicBoolean(false);
                            // Resolve the file path off the UI thread before toggling the selection
                            new Thread() {
                                @Override
                                public void run() {
                                    // The background check is skipped if the activity is already
                                    // finishing, and loaded then stays false.
                                    if (!isFinishing()) {
                                        boolean loaded = false;
                                        try {
                                            Uri imageContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(item.id));
                                            String filePath = ImageUtils.getFilePathFromUri(GifChooserActivity.this, imageContentUri);
                                            loaded = (StringUtils.isNotEmpty(filePath) && new File(filePath).exists()) ? true : false;
                                            // A missing file leaves loaded false, so this and
                                            // every later tap on the item is ignored; only a found
                                            // file toggles it, back on the UI thread.
                                            item.loaded = new AtomicBoolean(loaded);
                                            if (loaded) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        toggleItem(item);
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            // On an exception loaded returns to null, so the next
                                            // tap runs the check again.
                                            item.loaded = null;
                                            ErrorLogger.log(e);
                                        }
                                    }
                                }
                            }.start();
                        } else if (item.loaded == null || item.loaded.get()) {
                            // Already checked and present: toggled at once on the UI thread.
                            toggleItem(item);
                        }
                    }
                    break;
            }
        }

        /**
         * Removes a selected item, or adds an unselected one while under the limit. Either change
         * redraws the grid and updates the buttons.
         */
        private void toggleItem(GifItem item) {
            if (selectedItems.contains(item)) {
                deselectItem(item);
            } else {
                if (maxSelection > selectedItems.size()) {
                    selectItem(item);
                } else {
                    // At the limit the item stays unselected, and the toast names the maximum, for
                    // example 10. The early return skips the redraw because nothing changed.
                    ToastUtil.showToastWithDuration(GifChooserActivity.this,
                            getString(R.string.mgif_cameraroll_select_max, String.valueOf(maxSelection)),
                            Toast.LENGTH_SHORT);
                    return;
                }
            }

            // Redraws every cell so the remaining badges renumber; for example, removing the first
            // of three selections turns "2" and "3" into "1" and "2".
            notifyDataSetChanged();
            updateButtons();
        }

        @Override
        public void notifyDataSetChanged() {
            // The flag is set before notifying, so the getCount call that follows sends one extra
            // notification.
            dirty.set(true);
            super.notifyDataSetChanged();
        }

        class GridViewHolder {
            ViewGroup root;
            ImageView photo;
            ImageView countIcon;
            TextView countText;
            ImageView checkIcon;
            View topPadding;
        }
    }
}
