/*
 * Shows a three-column grid of the device's videos from MediaStore, each with a checkbox. It
 * returns the chosen file paths to the caller as a String array extra. onCreate builds the views
 * and starts a LoadVideosTask. The task's background step creates the VideoAdapter and runs
 * loadVideos, which queries MediaStore and posts the finished list to the UI thread. The task's
 * post-execute step then attaches the adapter unless the task was cancelled. The adapter field is
 * shared by the task, the menu and the select button, and those read paths check it for null
 * because it exists only once the task has created it.
 */
package com.renvanix.video;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.renvanix.control.RecyclerPauseOnScrollListener;
import org.dalvero.astrotheme.control.DividerItemDecoration;
import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ToastUtil;

public class CustomVideoActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private Button selectButton;
    private Button cancelButton;
    private RecyclerView recyclerView;
    private LoadVideosTask loadTask;
    private VideoAdapter adapter;
    /**
     * Placeholder put into every thumbnail view on bind, so a recycled row never shows the
     * previous video's image while the new one loads.
     */
    private BitmapDrawable defaultThumb;
    private View loadingView;
    private DisplayImageOptions displayOptions;
    /**
     * Shared ImageLoader singleton, used both for binding thumbnails and by the grid's scroll
     * listener.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_server_video);
        initViews();
        // Loading starts before displayOptions is assigned just below, and bindItem reads
        // displayOptions, so no row may be bound before onCreate finishes.
        startLoading();

        // The movie icon stands in while loading, for an empty URI and on failure, and loaded
        // bitmaps are kept in the memory cache.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.file_movie_icon)
                .showImageForEmptyUri(R.drawable.file_movie_icon)
                .showImageOnFail(R.drawable.file_movie_icon)
                .cacheInMemory(true)
                .build();
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.inflateMenu(R.menu.wt_mainactionbarmenu);
        setSupportActionBar(toolbar);
        selectButton = (Button) findViewById(R.id.selectBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        loadingView = findViewById(R.id.loadingBar);
        // The loading bar stays visible until the task's post-execute step or onDestroy hides it.
        loadingView.setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) findViewById(R.id.phoneImageGrid);
        setupRecyclerView();

        TextView loadingTv = (TextView) loadingView.findViewById(R.id.common_loadingbar_txt_loading);
        loadingTv.setText(R.string.loading);

        selectButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The cast assumes the movie icon resource is a bitmap drawable.
        defaultThumb = (BitmapDrawable) getResources().getDrawable(R.drawable.file_movie_icon);
    }

    private void setupRecyclerView() {
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 3);
        this.recyclerView.setLayoutManager(layoutManager);
        // item의 구분선 설정
        final int fadedGrey = 0xff606060;
        final ColorDrawable divider = new ColorDrawable(fadedGrey);
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(divider);
        recyclerView.addItemDecoration(itemDecoration);

        RecyclerView.OnScrollListener scrollListener =
                new RecyclerPauseOnScrollListener(imageLoader, true, true);
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wt_file_selector_menu, menu);
        return true;
    }

    /**
     * Both actions check adapter for null, because it is created only by the background task.
     * Every item id, known or not, is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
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
     * cancelLoad sets the adapter's stop flag before cancelling, so a query loop still in progress
     * stops after its current row.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        loadingView.setVisibility(View.GONE);
        if (loadTask != null) {
            loadTask.cancelLoad();
        }
    }

    /**
     * The array always holds one empty string, so the check always passes and the task always gets
     * an empty folder string.
     */
    private void startLoading() {
        String[] params = {""};
        if (params != null && params.length > 0) {
            loadTask = new LoadVideosTask(params[0]);
            loadTask.startTask(new Void[]{null});
        }
    }

    /**
     * Thumbnail taps use this to show a video's title and path, with an OK button that has no
     * listener.
     */
    private void showErrorDialog(String title, String message) {
        new RoundCornerAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }

    @Override
    public void onBackPressed() {
        // Clearing the static list of shown URIs makes thumbnails fade in again the next time this
        // screen opens.
        ThumbnailLoadListener.loadedUris.clear();
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            default:
                break;
        }
    }

    /**
     * Select returns only items that are checked and whose file still exists. For example, if
     * three items are checked and one file was deleted after loading, the extra holds two paths.
     * If nothing qualifies, the result is RESULT_CANCELED. Cancel just finishes, which leaves the
     * activity's default result.
     */
    @Override
    public void onClick(View v) {
        if (selectButton == v) {
            ArrayList<String> list = new ArrayList<String>();
            if (adapter != null) {
                for (int i = 0; i < adapter.items.size(); i++) {
                    VideoItem item = adapter.items.get(i);
                    if (item.selected) {
                        File file = new File(item.path);
                        if (file.exists()) {
                            list.add(item.path);
                        }
                    }
                }
            }
            if (list.size() > 0) {
                String[] paths = new String[list.size()];
                list.toArray(paths);
                Intent intent = new Intent();
                intent.putExtra("extra_select_files", paths);
                setResult(RESULT_OK, intent);
                list.clear();
                finish();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (cancelButton == v) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the locale override after a configuration change.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    /**
     * Wraps the MediaStore scan so it runs off the UI thread, with the loading bar shown around
     * it.
     */
    class LoadVideosTask extends CommonTask {

        private String folder;

        public LoadVideosTask(String folder) {
            this.folder = folder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingView.setVisibility(View.VISIBLE);
        }

        /**
         * Runs on the worker thread: it assigns the activity's adapter field there and fills it.
         * loadVideos itself hands the new list over to the UI thread.
         */
        protected Void queryVideos(Void... params) {

            adapter = new VideoAdapter(folder);
            adapter.loadVideos();

            return null;
        }

        /**
         * Hides the loading bar even when cancelled, but attaches the adapter only when not
         * cancelled.
         */
        protected void showResults(Void result) {
            super.onPostExecute(result);
            loadingView.setVisibility(View.GONE);

            if (!isCancelled()) {
                recyclerView.setAdapter(adapter);
            }
        }

        /**
         * Sets the stop flag first, so the query loop ends on its own regardless of whether
         * cancel(true) interrupts the worker.
         */
        public void cancelLoad() {
            if (adapter != null) {
                adapter.stopRequested = true;
            }
            cancel(true);
        }

        /**
         * Bridges the untyped task methods to the typed query and result helpers.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return queryVideos((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((Void) result);
        }

    }

    class VideoAdapter extends RecyclerView.Adapter {

        /**
         * Replaced as a whole on the UI thread when loading ends. The select button and the
         * select-all and deselect-all actions read it.
         */
        public ArrayList<VideoItem> items = new ArrayList<VideoItem>();
        /**
         * Set from cancelLoad and checked once per media row in loadVideos.
         */
        public boolean stopRequested = false;
        private ImageLoadingListener thumbListener;
        private String folder;
        private LayoutInflater inflater;

        public VideoAdapter(String folder) {
            thumbListener = new ThumbnailLoadListener();
            inflater = (LayoutInflater) CustomVideoActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.folder = folder;
        }

        /**
         * Walks every external video row ordered by _ID and keeps only those whose file exists.
         * Each kept video gets one more query for its thumbnail. Any exception or OutOfMemoryError
         * is logged, and the rows gathered before the failure are still published.
         */
        void loadVideos() {
            final ArrayList<VideoItem> loaded = new ArrayList<VideoItem>();

            String[] thumbCols = new String[]{MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};
            String[] mediaCols = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.MIME_TYPE};

            ContentResolver resolver = getContentResolver();

            Cursor mediaCursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaCols, null, null, MediaStore.Video.Media._ID);
            if (mediaCursor != null) {
                try {
                    int idColumn = mediaCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                    int dataColumn = mediaCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    int titleColumn = mediaCursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
                    if (mediaCursor.moveToFirst()) {
                        do {
                            int videoId = mediaCursor.getInt(idColumn);
                            String data = mediaCursor.getString(dataColumn);
                            String title = mediaCursor.getString(titleColumn);

                            File file = new File(data);
                            if (file.exists()) {
                                VideoItem item = new VideoItem();
                                item.id = videoId;
                                item.path = data;
                                item.title = title;

                                // The id is a plain int joined into the clause. For example, video
                                // 42 gives "video_id=42".
                                String whereClause = MediaStore.Video.Thumbnails.VIDEO_ID + "=" + videoId;

                                Cursor thumbCursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbCols, whereClause, null, null);
                                if (thumbCursor != null) {
                                    try {
                                        // Only the first thumbnail row is used. With no row,
                                        // thumbUri stays null and bindItem falls back to the video
                                        // file's own URI.
                                        if (thumbCursor.moveToFirst()) {
                                            int thumbColumn = thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA);
                                            String thumbPath = thumbCursor.getString(thumbColumn);
                                            item.thumbUri = Uri.fromFile(new File(thumbPath));
                                        }
                                    } finally {
                                        thumbCursor.close();
                                    }
                                }
                                loaded.add(item);
                            }

                        } while (mediaCursor.moveToNext() && !stopRequested);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } catch (OutOfMemoryError e) {
                    ErrorLogger.log(e);
                } finally {
                    mediaCursor.close();
                }
            }

            // loadVideos runs on the worker thread, so the new list and the change notification are
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Swapping the list and notifying on the UI thread keeps RecyclerView from
                    // seeing the list change while it lays out.
                    items = loaded;
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Every view type inflates the same row layout.
         */
        public VideoViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.wifi_server_audioitem, parent, false);
            VideoViewHolder holder = new VideoViewHolder(view);
            return holder;
        }

        public void bindHolder(VideoViewHolder holder, int position) {
            // Positions outside the current list are ignored, leaving the row unbound.
            if (position >= 0 && position < items.size()) {
                VideoItem item = items.get(position);
                holder.bindItem(position, item, thumbListener);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((VideoViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Ids equal positions, so they change whenever the list is replaced.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The count always equals the list size. For example, 12 videos give "12 items is
         * selected". notifyDataSetChanged rebinds every checkbox to the new state.
         */
        public void selectAll() {
            int count = 0;
            for (VideoItem item : items) {
                item.selected = true;
                count++;
            }
            String msg = String.format("%d items is selected", count);
            ToastUtil.showToastWithDuration(CustomVideoActivity.this, msg, Toast.LENGTH_SHORT);
            notifyDataSetChanged();
        }

        public void deselectAll() {
            int count = 0;
            for (VideoItem item : items) {
                item.selected = false;
                count++;
            }
            String msg = String.format("%d items is unselected", count);
            ToastUtil.showToastWithDuration(CustomVideoActivity.this, msg, Toast.LENGTH_SHORT);
            notifyDataSetChanged();
        }
    }

    /**
     * The holder is the click listener for both its thumbnail and its checkbox, and onClick tells
     * them apart by view type.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbView;
        TextView nameView;
        CheckBox checkBox;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.thumbIv);
            checkBox = (CheckBox) itemView.findViewById(R.id.itemCheckBox);
            nameView = (TextView) itemView.findViewById(R.id.nameTv);
        }

        public void bindItem(int position, VideoItem item, ImageLoadingListener listener) {
            // The plain tag carries the item for onClick, while the keyed tag stores the position
            // under the image-loader id.
            thumbView.setTag(item);
            thumbView.setOnClickListener(this);
            thumbView.setTag(R.id.thumbImageUniversalLoader, position);

            checkBox.setTag(item);
            checkBox.setChecked(item.selected);
            checkBox.setOnClickListener(this);

            // Reset before the async load, so the old bitmap is cleared on a recycled row.
            thumbView.setImageDrawable(defaultThumb);
            // Uses the MediaStore thumbnail file when one was found, and otherwise passes the
            // video file's URI to the loader.
            if (item.thumbUri != null) {
                imageLoader.displayImage(item.thumbUri.toString(), new TaggedImageViewAware(thumbView, position), displayOptions, listener);
            } else {
                Uri fuUri = Uri.fromFile(new File(item.path));
                imageLoader.displayImage(fuUri.toString(), new TaggedImageViewAware(thumbView, position), displayOptions, listener);
            }

            String title = item.title;
            nameView.setText(title);
            nameView.setFocusable(true);
            nameView.setSelected(true);
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof VideoItem) {
                VideoItem item = (VideoItem) tag;
                if (v instanceof CheckBox) {
                    CheckBox chkBox = (CheckBox) v;
                    // The new state is taken from item.selected, not from the checkbox. The
                    // checkbox is then set to match, so the view and the model stay in step. For
                    // example, an unselected item becomes checked and selected.
                    if (item.selected) {
                        chkBox.setChecked(false);
                        item.selected = false;
                    } else {
                        chkBox.setChecked(true);
                        item.selected = true;
                    }

                } else if (v instanceof ImageView) {
                    showErrorDialog(item.title, item.path);
                }
            }
        }
    }

    /**
     * Holds one MediaStore video row. thumbUri stays null when the video has no thumbnail row, and
     * selected is toggled by the checkbox and by the select-all and deselect-all actions.
     */
    class VideoItem {
        int id;
        String title;
        String path;
        boolean selected;
        Uri thumbUri;
    }

    /**
     * Each adapter creates its own listener, but all of them share the static synchronized list of
     * URIs that have already completed.
     */
    private static class ThumbnailLoadListener extends SimpleImageLoadingListener {
        static final List<String> loadedUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // The first completion for a URI fades the view in over 500 ms, and later
                // completions set the bitmap directly. The URI is appended on every completion.
                boolean firstDisplay = !loadedUris.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                } else {
                    imageView.setImageBitmap(loadedImage);
                }
                loadedUris.add(imageUri);
            }
        }
    }
}
