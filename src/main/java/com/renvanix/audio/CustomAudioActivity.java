/*
 * Lets the user pick audio files from the device's MediaStore and returns their paths to the
 * caller. Files are grouped by folder, or by album when showAlbums is set. onCreate builds the
 * views and fills the spinner with the distinct groups. Picking a group cancels the running
 * LoadAudioTask and starts a new one. Each task fills its own AudioAdapter in the background
 * through loadItems and attaches it to the RecyclerView only when done. Selection state lives in
 * each AudioItem. The select button returns the paths of selected files that still exist as the
 * string array extra "extra_select_files".
 */
package com.renvanix.audio;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import android.view.MenuInflater;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import com.renvanix.control.RecyclerPauseOnScrollListener;
import org.dalvero.astrotheme.control.DividerItemDecoration;
import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class CustomAudioActivity extends AppCompatActivity implements View.OnClickListener  {
    private Toolbar toolbar;

    /**
     * Album names, sorted and de-duplicated; a spinner position in album mode indexes this set's
     * iteration order, which matches the array the spinner was built from.
     */
    private Set<String> albumNames = new TreeSet<String>();
    /**
     * Folder paths kept parallel to the folder names shown in the spinner, so spinner position n
     * maps to songPaths.get(n).
     */
    private ArrayList<String> songPaths = new ArrayList<>();

    private RecyclerView recyclerView;

    /**
     * The adapter currently attached to the list. It stays null until the first load task
     * finishes, which is why the menu and the select button check it.
     */
    private AudioAdapter audioAdapter;
    private Button selectButton;
    private Button cancelButton;
    private DisplayImageOptions displayOptions;

    /** Universal Image Loader */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Chooses the grouping mode, and AudioAdapter.loadItems reads it to decide whether its filter
     * is an album name or a folder path; this class never reassigns it, so folder mode is used.
     */
    private boolean showAlbums = false;
    /**
     * The most recently started load, kept so it can be cancelled when another group is picked or
     * the activity is destroyed.
     */
    private LoadAudioTask loadTask;

    private View loadingBar;
    private Spinner albumSpinner;
    /**
     * Placeholder set on every thumbnail before the image loader runs, so a recycled cell does not
     * keep showing the previous item's art.
     */
    private BitmapDrawable audioIcon;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_server_gallery);

        initViews();

        if (showAlbums) {
            loadAlbums();
        } else {
            loadFolders();
        }
        // The audio icon serves as the loading, empty-URI and failure image, and decoded art is
        // cached in memory.
        displayOptions =
                new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.file_audio_icon)
                        .showImageForEmptyUri(R.drawable.file_audio_icon)
                        .showImageOnFail(R.drawable.file_audio_icon)

                        .cacheInMemory(true).build();
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.inflateMenu(R.menu.wt_mainactionbarmenu);
        setSupportActionBar(toolbar);

        selectButton = (Button) findViewById(R.id.selectBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        albumSpinner = (Spinner) findViewById(R.id.albumSpinner);
        albumSpinner.setPrompt(getString(R.string.msg_select_album));

        loadingBar = findViewById(R.id.loadingBar);
        // Shown from the start; it is hidden by onPostExecute, or directly when no group is found.
        loadingBar.setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) findViewById(R.id.phoneImageGrid);
        setupRecyclerView();
        TextView tv = (TextView) loadingBar.findViewById(R.id.common_loadingbar_txt_loading);
        tv.setText(R.string.loading);
        selectButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        audioIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.file_audio_icon);
    }

    private void setupRecyclerView() {
        // Three-column grid.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(new ColorDrawable(0xFF606060));
        recyclerView.addItemDecoration(dividerItemDecoration);
        RecyclerPauseOnScrollListener listener =
                new RecyclerPauseOnScrollListener(imageLoader, true, true);
        recyclerView.addOnScrollListener(listener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wt_file_selector_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu actions act on the adapter currently attached and do nothing before the first
        // load completes; every item is reported as handled.
        switch (item.getItemId()) {
        case R.id.menu_select_all:
            if (audioAdapter != null) {
                audioAdapter.selectAll();
            }
            break;
        case R.id.menu_deselect_all:
            if (audioAdapter != null) {
                audioAdapter.deselectAll();
            }
            break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loadingBar.setVisibility(View.GONE);
        // Cancelling sets the adapter's cancelled flag, so a query still in progress stops after
        // its current row instead of reading the whole cursor.
        if (loadTask != null) {
            loadTask.cancelLoading();
        }
    }

    /**
     * Reads every album name, sorted by name, into albumNames. A failing query is logged and the
     * spinner is built from whatever was collected.
     */
    private void loadAlbums() {
        try {
            ContentResolver resolver = getContentResolver();
            String[] projection =
                new String[] {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM};

            String sortOrder = MediaStore.Audio.Albums.ALBUM + " ASC";
            Cursor cursor = null;
            cursor =

                resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,
                    null, null, sortOrder);
            Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String name =
                        cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
                    int albumId =
                        cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
                    Uri artworkUri = ContentUris.withAppendedId(albumArtUri, albumId);
                    // The TreeSet drops repeated names, for example two albums both called "Live"
                    // appear once, and loadItems then matches tracks from both because it selects
                    // by album name.
                    albumNames.add(name);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        String[] items = new String[albumNames.size()];
        items = albumNames.toArray(items);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this.getApplicationContext(),
                    android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        albumSpinner.setAdapter(adapter);
        albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < albumNames.size()) {
                    // The set is converted on each selection because a Set has no index; its
                    // sorted order is the same order used for the spinner items.
                    String item = (String) albumNames.toArray()[position];
                    // Cancelling the previous task keeps its result from being attached, so a
                    // slower earlier load cannot replace the list for the newly chosen group.
                    if (loadTask != null) {
                        loadTask.cancelLoading();
                    }
                    loadTask = new LoadAudioTask(item);
                    loadTask.startTask((Void) null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Loads the first group right away so the grid is filled without waiting for a selection.
        if (items != null && items.length > 0) {
            loadTask = new LoadAudioTask(items[0]);
            loadTask.startTask((Void) null);
        } else {
            // No group means no task will run, so the loading bar has to be hidden here.
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the folder list from the distinct directories that contain audio files, then loads
     * the first folder.
     */
    private void loadFolders() {
        songPaths.clear();
        Cursor cursor = null;
        ArrayList<String> songNames = new ArrayList<>();
        try {
            ContentResolver resolver = getContentResolver();

                // select only the directory
            String[] projection =
                new String[] {
                "distinct replace(_data, _display_name, '')" };

            String sortOrder = null;

                cursor =

                    resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                        null, null, sortOrder);
            if (cursor != null && cursor.getCount() > 0) {
                // The cursor starts before the first row, so moveToNext alone walks every row.
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    // Empty paths are skipped for both lists together, so songNames and songPaths
                    // stay aligned by index.
                    if (StringUtils.isNotEmpty(path)) {
                        // File.getName ignores the trailing separator, so "/sdcard/Music/" is
                        // shown as "Music" while the full path with its slash is kept as the
                        // filter.
                        String name = new File(path).getName();
                        songNames.add(name);
                        songPaths.add(path);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        String[] items = new String[songNames.size()];
        items = songNames.toArray(items);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this.getApplicationContext(),
                    android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        albumSpinner.setAdapter(adapter);
        albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions index songPaths directly because the spinner items were built
                // in the same order.
                if (position >= 0 && position < songPaths.size()) {
                    if (loadTask != null) {
                        loadTask.cancelLoading();
                    }
                    loadTask = new LoadAudioTask(songPaths.get(position));
                    loadTask.startTask((Void) null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (items != null && items.length > 0) {
            loadTask = new LoadAudioTask(songPaths.get(0));
            loadTask.startTask((Void) null);
        } else {
            loadingBar.setVisibility(View.GONE);
        }

    }

    /**
     * Plain dialog with an OK button; a thumbnail tap uses it to show the track title and its file
     * path.
     */
    private void showMessage(String title, String msg) {
        RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(this);
        builder.setTitle(title).setMessage(msg).setPositiveButton(R.string.ok, null)
                .create().show();
    }

    @Override
    public void onBackPressed() {
        // The fade-in record is static and outlives the activity, so it is cleared here to make
        // thumbnails fade in again on the next visit.
        AnimateFirstDisplayListener.displayedImageUris.clear();
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        }
    }

    @Override
    public void onClick(View v) {
        // Collects the paths of selected items whose files still exist. For example, if three
        // items are selected and one file has since been deleted, a two-element array is returned.
        // With nothing to return, the result is RESULT_CANCELED.
        if (selectButton == v) {
            if (audioAdapter != null) {
                ArrayList<String> items = new ArrayList<String>();
                for (int i = 0; i < audioAdapter.items.size(); i++) {
                    AudioItem item = audioAdapter.items.get(i);
                    if (item.selected && new File(item.path).exists()) {
                        items.add(item.path);
                    }
                }
                if (items.size() > 0) {
                    String[] selections = new String[items.size()];
                    items.toArray(selections);
                    Intent result = new Intent();
                    result.putExtra("extra_select_files", selections);
                    setResult(RESULT_OK, result);
                    items.clear();
                    finish();
                    return;
                }
            }
            setResult(RESULT_CANCELED);
            finish();
        } else if (cancelButton == v) {
            // No result is set here, so the caller receives the activity's default
            // RESULT_CANCELED.
            finish();
        }
    }

    /**
     * Holds the tracks of one group. A LoadAudioTask creates it, fills it off the UI thread and
     * attaches it when done, so each group change gets a fresh adapter.
     */
    class AudioAdapter extends RecyclerView.Adapter<AudioViewHolder> {
        public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Set from the UI thread by cancelLoading and checked after each cursor row in loadItems.
         */
        public boolean cancelled = false;
        private ImageLoadingListener imageListener =
                new AnimateFirstDisplayListener();
        private AtomicBoolean started = new AtomicBoolean(false);
        private LayoutInflater inflater;
        private String filter;

        public AudioAdapter(String filter) {
            inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.filter = filter;
        }


        /**
         * Queries the tracks that match the filter, keeps one item per existing file and then asks
         * for a redraw on the UI thread.
         */
        void loadItems() {
            items.clear();
            Cursor cursor = null;
            try {
                String orderBy = null;
                String selection;
                // Exact, case-insensitive match on the album name. sqlEscapeString quotes the name
                // and doubles any single quote, so a name like "Rock'n Roll" cannot break the SQL.
                if (showAlbums) { // filter is a album name

                    orderBy = MediaStore.Audio.Media._ID;
                    selection =
                        MediaStore.Audio.Media.ALBUM + " = "
                                + DatabaseUtils.sqlEscapeString(filter)
                                + " COLLATE NOCASE";
                } else { // filter is a folder path
                    // The LIKE prefix matches every file under the folder, and the SUBSTR test
                    // drops files in subfolders. With filter "/sdcard/Music/" (14 characters),
                    // SUBSTR starts at 16. "/sdcard/Music/a.mp3" leaves ".mp3", which has no
                    // separator, so it is kept. "/sdcard/Music/Live/x.mp3" leaves "ive/x.mp3", so
                    // it is excluded.
                    orderBy = MediaStore.Audio.Media.DATA + " ASC";
                    selection =
                        MediaStore.Audio.Media.DATA
                                + " like "
                                + DatabaseUtils.sqlEscapeString(filter + "%")
                                + " AND  SUBSTR ("
                                + (MediaStore.Audio.Media.DATA
                                        + ", " + String.valueOf(filter.length() + 2)
                                        + ") NOT LIKE "
                                        + DatabaseUtils.sqlEscapeString("%" + File.separatorChar + "%") + " COLLATE NOCASE");

                }

                final String[] MEDIA_PROJECTION =
                    { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.DISPLAY_NAME,
                            MediaStore.Audio.Media.MIME_TYPE,
                            MediaStore.Audio.Media.ALBUM_ID };
                ContentResolver resolver = getContentResolver();
                cursor =
                    resolver.query(

                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MEDIA_PROJECTION,

                    selection, null, orderBy);

                if (cursor != null) {
                    // Paths already added, so a path returned twice yields only one item.
                    HashSet<String> validItems = new HashSet<String>();
                    try {
                        int indexId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                        int indexData = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                        // The ARTIST column is read through indexAlbum and ends up in item.artist.
                        int indexAlbum =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                        int indexTitle =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                        int indexName =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                        int indexAlbumId =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);

                        if (cursor.moveToFirst()) {
                            do {
                                int id = cursor.getInt(indexId);
                                String path = cursor.getString(indexData);
                                String album = cursor.getString(indexAlbum);
                                String title = cursor.getString(indexTitle);
                                String name = cursor.getString(indexName);

                                int albumId = cursor.getInt(indexAlbumId);
                                Uri uri = null;


                                    File f = new File(path);
                                    // Rows whose file no longer exists on disk are skipped.
                                    if (f.exists() && !validItems.contains(path)) {
                                        validItems.add(path);
                                        AudioItem item = new AudioItem();
                                        item.id = id;
                                        item.path = path;
                                        item.artist = album;
                                        item.title = title;
                                        item.displayName = name;
                                        item.albumId = albumId;
                                        // Album-art content URI built from the track's album id.
                                        // bind loads the thumbnail from it, and a track without
                                        // art falls back to the audio icon through displayOptions.
                                        uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                                                item.albumId);
                                        item.uri = uri;
                                        items.add(item);
                                    }

                            } while (cursor.moveToNext() && !cancelled);
                        }
                        validItems.clear();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } catch (OutOfMemoryError e) {
                        ErrorLogger.log(e);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Posted to the UI thread because loadItems runs in the background; when this runs,
            // the adapter may not be attached to the list yet.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AudioAdapter.this.notifyDataSetChanged();
                }
            });
        }

        /* (non-Javadoc)
         * @see android.support.v7.widget.RecyclerView.Adapter#getItemCount()
         */
        @Override
        public int getItemCount() {
            return items.size();
        }

        /* (non-Javadoc)
         * @see android.support.v7.widget.RecyclerView.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /* (non-Javadoc)
         * @see android.support.v7.widget.RecyclerView.Adapter#onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder, int)
         */
        @Override
        public void onBindViewHolder(AudioViewHolder holder, int position) {
            // Guards against a position outside the list.
            if (position >= 0 && position < items.size()) {
                AudioItem item = items.get(position);
                holder.bind(position, item, imageListener);
            }
        }

        /* (non-Javadoc)
         * @see android.support.v7.widget.RecyclerView.Adapter#onCreateViewHolder(android.view.ViewGroup, int)
         */
        @Override
        public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The RecyclerView attaches the row itself, so the row is not attached to the parent
            // here.
            View view = inflater.inflate(R.layout.wifi_server_audioitem, parent, false);
            AudioViewHolder avh = new AudioViewHolder(view);
            return avh;
        }

        /**
         * Marks every item, shows the count (always items.size()) and rebinds all rows so their
         * checkboxes match.
         */
        public void selectAll() {
            int c = 0;
            for (AudioItem item:items ) {
                item.selected = true;
                c++;
            }
            String msg = String.format("%d items is selected", c);
            ToastUtil.showToastWithDuration(CustomAudioActivity.this, msg, Toast.LENGTH_SHORT);
            notifyDataSetChanged();
        }

        public void deselectAll() {
            int c = 0;
            for (AudioItem item:items ) {
                item.selected = false;
                c++;
            }
            String msg = String.format("%d items is unselected", c);
            ToastUtil.showToastWithDuration(CustomAudioActivity.this, msg, Toast.LENGTH_SHORT);
            notifyDataSetChanged();
        }
    }

    /**
     * One grid cell. Both the thumbnail and the checkbox carry the bound AudioItem as their tag,
     * so one click handler can reach the model.
     */
    class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbImage;
        CheckBox checkBox;
        TextView nameText;

        /**
         * Constructor.
         *
         * @param itemView
         */
        public AudioViewHolder(View itemView) {
            super(itemView);
            thumbImage = (ImageView) itemView.findViewById(R.id.thumbIv);
            checkBox = (CheckBox) itemView.findViewById(R.id.itemCheckBox);
            nameText = (TextView) itemView.findViewById(R.id.nameTv);
        }

        public void bind(int position, AudioItem item, ImageLoadingListener imageListener) {
            thumbImage.setTag(item);
            thumbImage.setOnClickListener(this);
            // The position is stored under a separate key so it does not replace the item tag that
            // onClick reads.
            thumbImage.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));

            checkBox.setTag(item);
            checkBox.setChecked(item.selected);
            checkBox.setOnClickListener(this);

            // Resets the cell to the audio icon before the asynchronous load, so a reused cell
            // does not briefly show another track's art.
            thumbImage.setImageDrawable(audioIcon);
            if (item.uri != null) {
                imageLoader.displayImage(item.uri.toString(),
                        new TaggedImageViewAware(thumbImage, position), displayOptions, imageListener);
            } else if (StringUtils.isNotEmpty(item.path)){
                Uri uri = Uri.fromFile(new File(item.path));
                imageLoader.displayImage(uri.toString(),
                        new TaggedImageViewAware(thumbImage, position), displayOptions, imageListener);
            }

            String displayName = item.title;
            nameText.setText(displayName);
            nameText.setFocusable(true);
            // A TextView has to be selected for marquee ellipsizing, when the layout uses it, to
            // scroll a long title.
            nameText.setSelected(true);
        }

        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            // For the checkbox, the new state comes from item.selected rather than the checkbox.
            // The click has already toggled the checkbox, so setChecked brings it back in line
            // with the model.
            Object tag = v.getTag();
            if (tag != null && tag instanceof AudioItem) {
                AudioItem item = (AudioItem) tag;
                if (v instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) v;
                    if (item.selected) {
                        checkBox.setChecked(false);
                        item.selected = false;
                    } else {
                        checkBox.setChecked(true);
                        item.selected = true;
                    }
                } else if (v instanceof ImageView) {
                    // Tapping the thumbnail shows the track title with its file path.
                    showMessage(item.title, item.path);
                }
            }
        }

    }

    /**
     * Loads one album or folder. The constructor runs on the UI thread and creates the adapter
     * that the background step fills.
     */
    class LoadAudioTask extends CommonTask<Void, Void, Void> {

        /** album name or folder path. */
        private String path;

        private AudioAdapter adapter;

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        /**
         * Constructor.
         * @param path album name or folder path
         */
        public LoadAudioTask(String path) {
            this.path = path;
            adapter = new AudioAdapter(path);
        }

        /**
         * The adapter is filled off the UI thread. It is attached to the RecyclerView
         * only in onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            adapter.loadItems();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadingBar.setVisibility(View.GONE);
            // A cancelled task drops its adapter, while the loading bar is hidden in either case.
            if (!isCancelled()) {
                audioAdapter = adapter;
                recyclerView.setAdapter(audioAdapter);
            }
        }

        /**
         * Sets the adapter flag so the cursor loop stops early, and cancels the task so its
         * adapter is not attached.
         */
        public void cancelLoading() {
            if (adapter != null) {
                adapter.cancelled = true;
            }
            this.cancel(true);
        }
    }


    /**
     * One audio row from MediaStore; selected is the source of truth for the checkbox state.
     */
    class AudioItem {
        int id;
        Uri uri;
        String path;
        String artist;
        String title;
        String displayName;
        int albumId;
        boolean selected;
    }

    /**
     * Fades a thumbnail in only the first time its URI finishes loading. The record is static and
     * shared by every adapter until onBackPressed clears it.
     */
    private static class AnimateFirstDisplayListener
    extends SimpleImageLoadingListener {

        /**
         * Synchronized because it is static and reached from the image loader's completion
         * callbacks.
         */
        static final List<String> displayedImageUris = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView2 = (ImageView) imageView;
                boolean firstDisplay = !displayedImageUris.contains(imageUri);
                if (firstDisplay) {
                    // A URI not seen before fades in over 500 ms.
                    FadeInBitmapDisplayer.animate(imageView2, 500);
                } else {
                    imageView2.setImageBitmap(loadedImage);
                }
                // Recorded after each successful load, so later binds of the same URI set the
                // bitmap without animation.
                displayedImageUris.add(imageUri);
            }
        }
    }
    /* (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's locale override after a configuration change such as rotation.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }
}
