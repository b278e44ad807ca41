/*
 * Lists the largest files found under one folder given in the launching intent, and lets the user
 * open, sort, select and delete them. onCreate reads the folder, builds the views and image
 * options, then startSearch runs SearchForBigFilesAsyncTask, whose callback refills the shared
 * fileItems list that FileListAdapter renders. Selection is held in each FileEntry's selected flag
 * and is shown through a support action mode whose title counts selected rows against the total.
 * Deletion passes through confirmation dialogs, after which onDeleteFinished drops entries whose
 * files are gone. Sorting reorders fileItems in place before the adapter is told to redraw.
 */
package org.test.flashtest.sdcardcleaner;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog;
import org.test.flashtest.browser.dialog.confirm.DeleteConfirmDialog;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.sdcardcleaner.callback.ItemCallback;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.FileOpenDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.ListPopup;
import org.test.flashtest.sdcardcleaner.dialog.SortTypeSelectDialog;
import org.test.flashtest.sdcardcleaner.model.FileEntry;
import org.test.flashtest.sdcardcleaner.model.ScanSettings;
import org.test.flashtest.sdcardcleaner.sort.FileSorter;
import org.test.flashtest.sdcardcleaner.task.SearchForBigFilesAsyncTask;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.Logger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.messages.MessagePopup;
import org.test.flashtest.util.messages.MessageStyle;

/**
 * The activity is the click listener for the refresh, delete and select buttons and the FAB, and
 * also the swipe-to-refresh listener, so both refresh paths end in startSearch.
 */
public class FindLargeFileActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Wired to this activity's onRefresh in initViews and handed out through getRefreshView.
     */
    private SwipeRefreshLayout refreshView;
    private ListView listView;
    private FileListAdapter adapter;

    private ImageButton refreshButton;
    private ImageButton deleteButton;
    private ImageButton selectButton;
    private FloatingActionButton fab;

    private ListPopup selectPopup;

    /**
     * Search roots: onCreate adds at most one, taken from the intent extra, and finishes the
     * activity if the list stays empty.
     */
    private ArrayList<File> rootFiles = new ArrayList<>();

    /**
     * The current search; startSearch cancels it before starting a replacement, and onDestroy
     * cancels it when the activity goes away.
     */
    private SearchForBigFilesAsyncTask searchTask;

    /**
     * The single list that the adapter, sorter, selection code and delete code all read and
     * change. It is created once in onCreate and afterwards only cleared, refilled, sorted or
     * pruned in place, so the adapter always sees the same object.
     */
    private ArrayList<FileEntry> fileItems;
    /**
     * One instance is reused for every search; startSearch overwrites each of its fields before it
     * starts a task.
     */
    private ScanSettings searchOptions;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * A listener with no custom behaviour, passed to every displayImage call in getView.
     */
    private final ImageLoadingListener imageLoadingListener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener();

    /**
     * The three option sets differ only in their fallback icon. The default set backs image and
     * apk thumbnails; the other two back audio and video thumbnails.
     */
    private DisplayImageOptions defaultIconOptions;
    private DisplayImageOptions movieIconOptions;
    private DisplayImageOptions audioIconOptions;

    private FileIcons fileIcons;

    /**
     * Holds the pending text-encoding probe, if any; it is stopped before a new probe replaces it
     * and when the activity is destroyed.
     */
    private EncodingCheckerTask encodingChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this call must stay above
        // it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.sdopt_find_large_file_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.sdopt_large_file_finder);

        // With a missing or empty extra nothing is added, the check below finds an empty list, and
        // the activity finishes without building any views.
        if(getIntent() != null && getIntent().hasExtra("extra_find_root_directory")) {
            String path = getIntent().getStringExtra("extra_find_root_directory");
            if(!TextUtils.isEmpty(path)) {
                rootFiles.add(new File(path));
            }
        }

        if(rootFiles.size() == 0) {
            finish();
        } else {
            fileItems = new ArrayList<>();
            searchOptions = new ScanSettings();
            // initViews has to run before initImageOptions, because initImageOptions attaches a
            // scroll listener to listView, which initViews assigns.
            initViews();
            initImageOptions();
            startSearch();
        }
    }

    private void initImageOptions() {
        // Builds the static icons and the thumbnail options that getView uses. Thumbnails are kept
        // in the loader's memory cache, and a failed or empty load falls back to a category icon.
        fileIcons = FileIcons.create(this);
        defaultIconOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.file_default_icon)
                .showImageOnFail(R.drawable.file_default_icon)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();

        movieIconOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.file_movie_icon)
                .showImageForEmptyUri(R.drawable.file_movie_icon)
                .showImageOnFail(R.drawable.file_movie_icon)
                .cacheInMemory(true)
                .build();

        audioIconOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.file_audio_icon)
                .showImageForEmptyUri(R.drawable.file_audio_icon)
                .showImageOnFail(R.drawable.file_audio_icon)
                .cacheInMemory(true)
                .build();

        // With both flags true, the image loader pauses while the list scrolls or flings and
        // resumes when it settles, so thumbnail decoding does not compete with scrolling.
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode if it is open. Default back handling runs only when
        // finishActionMode reports that no mode was active.
        boolean moveToBack = true;
        if(finishActionMode()) {
            moveToBack = false;
        }
        if(moveToBack) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;
        switch (item.getItemId()) {
            // The action-bar up arrow closes the activity instead of going to a parent screen.
            case android.R.id.home:
                finish();
                break;
            default:
                b = super.onOptionsItemSelected(item);
                break;
        }
        return b;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown stops the image loader, drops any pending encoding probe, cancels the search
        // and dismisses the select popup so that none of them outlives the window.
        imageLoader.stop();
        cancelEncodingCheck();
        if(searchTask != null) {
            searchTask.cancel();
        }
        if(selectPopup != null) {
            selectPopup.dismiss();
            selectPopup = null;
        }
    }

    private void initViews() {
        refreshView = (SwipeRefreshLayout) findViewById(R.id.refreshView);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);

        refreshButton = (ImageButton) findViewById(R.id.refreshListBtn);
        deleteButton = (ImageButton) findViewById(R.id.deleteListBtn);
        selectButton = (ImageButton) findViewById(R.id.selectListBtn);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The FAB, which is the only way to open the sort dialog, stays hidden until the first
        // search result arrives.
        fab.setVisibility(View.INVISIBLE);

        refreshButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        fab.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Taps on rows whose file no longer exists on disk are ignored. In selection mode
                // a tap toggles the row and refreshes the title count; otherwise a dialog offers
                // to open or delete the file.
                final FileEntry entry = (FileEntry) adapter.getItem(position);
                if(entry != null) {
                    if(entry.file.exists()) {
                        if(actionMode != null) {
                            entry.selected = !entry.selected;
                            adapter.notifyDataSetChanged();
                            int selCnt = adapter.getSelectedCount();
                            updateActionModeTitle(selCnt);
                        } else {
                            FileOpenDeleteConfirmDialog dialog = new FileOpenDeleteConfirmDialog(FindLargeFileActivity.this);
                            dialog.setFileName(entry.file.getName());
                            // A file with no parent shows its own absolute path in the dialog
                            // instead of a folder path.
                            if(entry.file.getParentFile() != null) {
                                dialog.setFilePath(entry.file.getParentFile().getAbsolutePath());
                            } else {
                                dialog.setFilePath(entry.file.getAbsolutePath());
                            }
                            dialog.setFileSize(Formatter.formatFileSize(FindLargeFileActivity.this, entry.file.length()));
                            dialog.setListener(new FileOpenDeleteConfirmDialog.OnActionListener() {
                                @Override
                                public void onAction(int which) {
                                    // 1: open the file, 2: delete the file
                                    if(1 == which) {
                                        // The row's ViewHolder supplies the icon view, which
                                        // openFile passes along for image opening; if the tag is
                                        // missing, null is passed.
                                        Object obj = view.getTag();
                                        ImageView iconIv = null;
                                        if(obj != null && obj instanceof ViewHolder) {
                                            ViewHolder holder = (ViewHolder)obj;
                                            iconIv = holder.fileIconView;
                                        }
                                        openFileItem(entry, iconIv);
                                    } else if(2 == which) {
                                        // A single-file delete still goes through deleteFiles, so
                                        // the user is asked again through DeleteConfirmDialog
                                        // before anything is removed.
                                        ArrayList<String> paths = new ArrayList<String>();
                                        paths.add(entry.file.getAbsolutePath());
                                        deleteFiles(paths);
                                    }
                                }
                            });
                            dialog.show();
                        }
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press toggles the row before selection mode starts, so the count that
                // startSelectionMode reads already includes this row. Returning true consumes the
                // press, so the item click listener does not also fire.
                FileEntry entry = (FileEntry) adapter.getItem(position);
                if(entry != null) {
                    if(entry.file.exists()) {
                        entry.selected = !entry.selected;
                        if(actionMode == null) {
                            startSelectionMode();
                        }
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            int selCnt = adapter.getSelectedCount();
                            updateActionModeTitle(selCnt);
                        }
                    }
                }
                return true;
            }
        });

        refreshView.setOnRefreshListener(this);
    }

    /**
     * Runs a fresh scan. It first leaves selection mode, which clears all selections, then reads
     * limits from the default shared preferences and starts a new task whose callback replaces the
     * list contents.
     */
    private void startSearch() {
        finishActionMode();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The minimum size and the percent are fixed here; only the result count and the two flags
        // come from preferences.
        long minSize = 1048576L;
        int maxResult = 100;
        boolean protectHidden = true;
        boolean protectNomedia = true;
        try {
            // The count preference is stored as a string. A non-numeric value such as "abc" throws
            // NumberFormatException, which is logged, and maxResult keeps its default of 100.
            maxResult = Integer.parseInt(prefs.getString("sdopt_large_file_count_for_search", String.valueOf(100)));
        } catch (Exception e) {
            Logger.logError(e);
        }
        protectHidden = prefs.getBoolean("sdopt_protect_hidden_file", true);
        protectNomedia = prefs.getBoolean("sdopt_protect_nomedia_file", true);

        float percent = 100;

        searchOptions.maxResults = maxResult;
        searchOptions.minSize = minSize;
        searchOptions.percent = percent;
        searchOptions.includeHidden  = protectHidden;
        searchOptions.includeDirs    = protectNomedia;

        // Any earlier search is cancelled before a new one is started, so only the newest task is
        // held in searchTask.
        if(searchTask != null) {
            searchTask.cancel();
        }
        searchTask = new SearchForBigFilesAsyncTask(this, searchOptions.maxResults, searchOptions.minSize, searchOptions.percent, searchOptions.includeHidden, searchOptions.includeDirs, rootFiles, new ItemCallback<ArrayList<FileEntry>>() {
            @Override
            public void accept(ArrayList<FileEntry> fileEntries) {
                // Results are ignored once the activity is finishing. Otherwise they are copied
                // into the existing fileItems instead of replacing the reference, because the
                // adapter reads that field directly.
                if(!isFinishing()) {
                    fileItems.clear();
                    fileItems.addAll(fileEntries);

                    // Setting needsRefresh makes the adapter's next getCount call issue one more
                    // notifyDataSetChanged.
                    adapter.setNeedsRefresh(true);
                    adapter.notifyDataSetChanged();
                    fab.setVisibility(View.VISIBLE);
                }
            }
        });
        // The task is started with an argument array holding one null element.
        searchTask.startTask(new Void[]{null});
    }

    /**
     * Shows a two-item popup anchored under the select button. Index 0 selects every row and
     * enters selection mode; index 1 clears every row and leaves selection mode.
     */
    private void showSelectPopup() {
        if(selectPopup != null) {
            selectPopup.dismiss();
        }

        getString(R.string.select);
        String[] items = new String[]{
                getString(R.string.menu_item_selectall),
                getString(R.string.menu_item_deselectall),
        };
        final int[] icons = new int[]{
                R.drawable.ic_select_all_black_36,
                R.drawable.ic_deselect_black_36,
        };

        selectPopup = new ListPopup(this, R.layout.sdopt_find_large_file_select_popup, R.layout.sdopt_find_large_file_select_popup_item);
        selectPopup.setItems(items, icons, new ResultCallback<Integer>() {
            @Override
            public void accept(Integer integer) {
                // The popup is dismissed and its reference cleared before acting, so a later
                // showSelectPopup or onDestroy finds nothing stale to dismiss.
                selectPopup.dismiss();
                selectPopup = null;
                switch (integer) {
                    case 0:
                        // selectAll runs before startSelectionMode, so the title already shows the
                        // full count; for 12 rows it reads "12/12".
                        adapter.selectAll();
                        int selCnt = adapter.getSelectedCount();
                        startSelectionMode();
                        updateActionModeTitle(selCnt);
                        break;
                    case 1:
                        for (FileEntry entry : fileItems) {
                            entry.selected = false;
                        }
                        adapter.setNeedsRefresh(true);
                        adapter.notifyDataSetChanged();
                        finishActionMode();
                        updateActionModeTitle(0);
                        break;
                }
            }
        });
        selectPopup.showAt(selectButton, 0, 20);
    }

    /**
     * Maps the dialog's choices 1 to 4 to a FileSorter and a label. Any other value leaves sorter
     * null, so the list is neither relabelled nor reordered.
     */
    private void showSortDialog() {
        SortTypeSelectDialog dialog = new SortTypeSelectDialog(this);
        dialog.setTitleText(getString(R.string.sort_type));
        dialog.setListener(new SortTypeSelectDialog.OnSortSelectedListener() {
            @Override
            public void onSortSelected(boolean checked, int sortType) {
                FileSorter sorter = null;
                StringBuilder sb = new StringBuilder();
                switch (sortType) {
                    case 1:
                        // The sorter receives the negation of checked, while the label says
                        // descending when checked is true. For example, sortType 1 with checked
                        // true builds the size label with the descending string and calls
                        // forOption(34, false).
                        sorter = FileSorter.forOption(34, !checked);
                        sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_size), (checked ? getString(R.string.descending) : getString(R.string.ascending))));
                        break;
                    case 2:
                        sorter = FileSorter.forOption(33, !checked);
                        sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_date), (checked ? getString(R.string.descending) : getString(R.string.ascending))));
                        break;
                    case 3:
                        sorter = FileSorter.forOption(32, !checked);
                        sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_name), (checked ? getString(R.string.descending) : getString(R.string.ascending))));
                        break;
                    case 4:
                        sorter = FileSorter.forOption(35, !checked);
                        sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_type), (checked ? getString(R.string.descending) : getString(R.string.ascending))));
                        break;
                }

                if(sorter != null && fileItems != null) {
                    // A failure while showing the label is only logged, so the sort still runs.
                    try {
                        if(sb.length() > 0) {
                            // Earlier message popups are dismissed first, so repeated sorts do not
                            // stack labels on screen.
                            MessagePopup.dismissAll();
                            MessagePopup.showMessage(FindLargeFileActivity.this, sb.toString(), MessageStyle.DEFAULT).show();
                        }
                    } catch (Exception e) {
                        Logger.logError(e);
                    }

                    // Sorting happens in place on fileItems. Selection flags move with their
                    // entries because they live in each FileEntry.
                    sorter.sort(fileItems);
                    adapter.setNeedsRefresh(true);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if(refreshButton == v) {
            startSearch();
        } else if(deleteButton == v) {
            deleteSelected();
        } else if(selectButton == v) {
            showSelectPopup();
        } else if(fab == v) {
            showSortDialog();
        }
    }

    @Override
    public void onRefresh() {
        startSearch();
    }

    /**
     * Adapter over the outer fileItems list. It keeps no copy, so every change to that list must
     * be followed by notifyDataSetChanged.
     */
    class FileListAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Set after bulk changes and consumed by getCount.
         */
        private AtomicBoolean needsRefresh = new AtomicBoolean(false);
        private PackageManager packageManager = getPackageManager();

        @Override
        public Object getItem(int position) {
            // An out-of-range position returns null; every caller in this class checks for null
            // before using the entry.
            if(position >= 0 && position < fileItems.size()) {
                return fileItems.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id equals the position, so ids change whenever the list is sorted or pruned.
            return position;
        }

        @Override
        public int getCount() {
            // When the flag is set, getCount clears it and notifies once more before returning the
            // size. The flag is cleared first because the list view's observer calls getCount
            // again during that notification, and a set flag would recurse.
            if(needsRefresh.get()) {
                needsRefresh.set(false);
                notifyDataSetChanged();
            }
            return fileItems.size();
        }

        public void setNeedsRefresh(boolean b) {
            needsRefresh.set(b);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup rowView = null;
            ViewHolder holder = null;

            // A row is inflated only when no recycled view is offered. The ViewHolder stored as
            // the row's tag avoids repeating findViewById on each bind.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = (ViewGroup) inflater.inflate(R.layout.sdopt_find_large_file_list, parent, false);

                holder = new ViewHolder();
                holder.checkBox = (CheckBox) rowView.findViewById(R.id.fileSelChk);
                holder.fileIconView = (ImageView) rowView.findViewById(R.id.fileIconIv);
                holder.fileNameView = (TextView) rowView.findViewById(R.id.fileNameTv);
                holder.filePathView = (TextView) rowView.findViewById(R.id.filePathTv);
                holder.fileSizeView = (TextView) rowView.findViewById(R.id.fileSizeTv);
                holder.fileDateView = (TextView) rowView.findViewById(R.id.fileDateTv);
                rowView.setTag(holder);
            } else {
                rowView = (ViewGroup)convertView;
                holder = (ViewHolder)rowView.getTag();
            }

            FileEntry entry = (FileEntry) getItem(position);
            if(entry != null) {
                // The position is stored on the checkbox so the adapter's shared onClick can find
                // the entry. It is reset on every bind because rows are recycled across positions.
                holder.checkBox.setTag(Integer.valueOf(position));
                holder.checkBox.setOnClickListener(this);

                holder.fileNameView.setText(entry.file.getName());
                if(entry.file.getParentFile() != null) {
                    holder.filePathView.setText(entry.file.getParentFile().getAbsolutePath());
                }
                holder.fileSizeView.setText(Formatter.formatFileSize(FindLargeFileActivity.this, entry.file.length()));
                holder.checkBox.setChecked(entry.selected);
                // Both branches set the background, because a recycled row may still carry the
                // highlight of a previously selected entry.
                if(entry.selected) {
                    rowView.setBackgroundColor(0x80cccccc);
                } else {
                    rowView.setBackgroundColor(0x0);
                }
                holder.fileDateView.setText(entry.dateText);

                // The position is stored under the loader's tag key and also given to
                // TaggedImageViewAware, which ties each thumbnail request to the row it was
                // started for.
                holder.fileIconView.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));
                // the upper nibble of the kind selects the file category
                if(entry.state == 1) {
                    // Each category branch first sets a static icon, so the row shows something
                    // while the thumbnail loads and a recycled row never keeps the previous file's
                    // picture.
                    if((entry.kind & 0xf0) == 16) {
                        holder.fileIconView.setImageDrawable(fileIcons.imageIcon);
                        Uri uri = Uri.fromFile(entry.file);
                        imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.fileIconView, position), defaultIconOptions, imageLoadingListener);
                    } else if((entry.kind & 0xf0) == 48) {
                        holder.fileIconView.setImageDrawable(fileIcons.audioIcon);
                        // Audio and video thumbnails are requested only above FROYO; on older
                        // versions the static icon stays.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                            Uri uri = Uri.fromFile(entry.file);
                            imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.fileIconView, position), audioIconOptions, imageLoadingListener);
                        }
                    } else if((entry.kind & 0xf0) == 64) {
                        holder.fileIconView.setImageDrawable(fileIcons.movieIcon);
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                            Uri uri = Uri.fromFile(entry.file);
                            imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.fileIconView, position), movieIconOptions, imageLoadingListener);
                        }
                    } else if(entry.kind == 35) {
                        holder.fileIconView.setImageDrawable(fileIcons.apkIcon);
                        imageLoader.displayImage("apk://" + entry.file.getAbsolutePath(), new TaggedImageViewAware(holder.fileIconView, position), defaultIconOptions, imageLoadingListener);
                    } else {
                        // Remaining kinds in state 1 are passed whole to FileIcons.showIcon, which
                        // picks their icon.
                        fileIcons.showIcon(holder.fileIconView, entry.kind);
                    }
                } else if(entry.state == 2) {
                    holder.fileIconView.setImageDrawable(fileIcons.folderIcon);
                } else {
                    holder.fileIconView.setImageDrawable(fileIcons.unknownIcon);
                }
            }
            return  rowView;
        }

        @Override
        public void onClick(View view) {
            // Copies the checkbox state into the entry. Selection mode starts when the first row
            // is selected and finishes when the last one is cleared; for example, unchecking the
            // only selected row gives a count of 0 and ends the action mode.
            if(view.getId() == R.id.fileSelChk) {
                Object obj = view.getTag();
                if(obj != null && obj instanceof Integer) {
                    Integer pos = (Integer) obj;
                    FileEntry entry = (FileEntry) getItem(pos);
                    if (entry != null) {
                        entry.selected = ((CheckBox) view).isChecked();
                        int selCnt = getSelectedCount();
                        if(selCnt > 0) {
                            if(actionMode == null) {
                                startSelectionMode();
                            }
                        } else {
                            if (actionMode != null) {
                                finishActionMode();
                            }
                        }
                        updateActionModeTitle(selCnt);
                        notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Marks every entry selected and sets needsRefresh so that getCount notifies once more.
         */
        public void selectAll() {
            for (FileEntry entry : fileItems) {
                entry.selected = true;
            }
            setNeedsRefresh(true);
            notifyDataSetChanged();
        }

        /**
         * Clears every entry. The destroy callback of the action mode and finishActionMode both
         * call this method, so leaving selection mode always leaves nothing selected.
         */
        public void deselectAll() {
            for (FileEntry entry : fileItems) {
                entry.selected = false;
            }
            setNeedsRefresh(true);
            notifyDataSetChanged();
        }

        public int getSelectedCount() {
            // Counts selections with a full scan of fileItems on each call, so the result always
            // matches the current flags.
            int cnt = 0;
            for (FileEntry entry1 : fileItems) {
                if (entry1.selected) {
                    ++cnt;
                }
            }
            return cnt;
        }
    }

    /**
     * A per-row cache of child views, stored as the row's tag; onItemClick also reads it to get
     * the icon view.
     */
    public class ViewHolder {
        CheckBox checkBox;
        ImageView fileIconView;
        TextView fileNameView;
        TextView filePathView;
        TextView fileSizeView;
        TextView fileDateView;
    }

    private void openFileItem(FileEntry entry, View view) {
        // Delegates to openFile and passes the row's icon view, or null.
        if(openFile(entry.kind, entry.file, view)) {
        }
    }

    private boolean openFile(int kind, File file, View view) {
        // Dispatches on kind, and the order of the branches matters. Kinds 96 and 97 are matched
        // before the general upper-nibble 96 branch, so 97 opens as text while 98 (98 & 0xf0 = 96)
        // opens as an office document. Only the two Zipper branches return false.
        boolean b = true;
        if(kind == 32) {
            FileIntentHelper.openFlash(this, file, true);
        } else if((kind & 0xf0) == 16) {
            FileIntentHelper.openImageWithTransition(this, file, null, true, view);
        } else if((kind & 0xf0) == 48) {
            FileIntentHelper.openAudio(this, file, true);
        } else if((kind & 0xf0) == 64) {
            FileIntentHelper.openVideo(this, file, true);
        } else if((kind & 0xf0) == 80 || kind == 128) {
            FileIntentHelper.openInZipper(this, file, false);
            b = false;
        } else if(kind == 96 || kind == 97) {
            FileIntentHelper.openText(this, file, true);
        } else if((kind & 0xf0) == 96) {
            FileIntentHelper.openOfficeDocument(this, file, kind, true);
        } else if(kind == 33) {
            FileIntentHelper.openPdf(this, file, true);
        } else if(kind == 35) {
            FileIntentHelper.openApk(this, file, false);
        } else if(kind == 36) {
            FileIntentHelper.openWithChooser(this, file, false);
        } else if(kind == 113) {
            // For kind 113 the sibling name swaps the last extension for ".002", so "movie.001"
            // gives "movie.002". When both files exist the file is opened in Zipper and false is returned. A
            // name with no dot after its first character leaves fname2 empty, the pair test fails,
            // and the file opens with any app.
            String fileName = file.getName();
            int dotIdx = fileName.lastIndexOf('.');
            String fname2 = "";
            if (dotIdx > 0) {
                fname2 = fileName.substring(0, dotIdx) + ".002";
            }
            File file2 = new File(file.getParentFile(), fname2);
            if(file.exists() && file.isFile() && file2.exists() && file2.isFile()) {
                FileIntentHelper.openInZipper(this, file, false);
                b = false;
            } else {
                FileIntentHelper.openWithAnyApp(this, file, false);
                b = true;
            }
        } else {
            // For any other kind, when previews are enabled and the extension counts as a code
            // file, the encoding is probed before opening; otherwise the file opens with any app.
            String ext = FileUtils2.getFileExtension(file);
            if(AppSettings.getInstance().showPreview && FileIntentHelper.isCodeFile(ext.toString())) {
                cancelEncodingCheck();
                checkEncodingAndOpen(file);
            } else {
                FileIntentHelper.openWithAnyApp(this, file, false);
            }
        }
        return b;
    }

    private void deleteSelected() {
        // Collects the path and name of each selected entry; the names are joined one per line.
        // Two selected files "a.mp4" and "b.zip" give "a.mp4\nb.zip\n" and a total count of 2.
        final StringBuilder msg = new StringBuilder();
        final ArrayList<String> paths = new ArrayList<String>();
        for (FileEntry entry1 : fileItems) {
            if (entry1.selected) {
                paths.add(entry1.file.getAbsolutePath());
                msg.append(entry1.file.getName() + "\n");
            }
        }

        if(paths.size() == 0) {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        } else {
            FileDeleteConfirmDialog dialog = new FileDeleteConfirmDialog(this);
            dialog.setTitleText(getString(R.string.popup_menitem_delete));
            dialog.setMessage(getString(R.string.explorer_confirm_delete_msg));
            dialog.setContentMessage(msg.toString());
            dialog.setSubMessage(getString(R.string.total_cnt) + ": " + paths.size());
            dialog.setOkAction(new Runnable() {
                @Override
                public void run() {
                    // If the activity is already finishing when the user confirms, nothing is
                    // deleted.
                    if(!isFinishing()) {
                        deleteFiles(paths);
                    }
                }
            });
            dialog.show();
        }
    }

    private void deleteFiles(final ArrayList<String> paths) {
        // Asks again through DeleteConfirmDialog. A null or false accept, or an empty path list,
        // stops here; when withRoot is true the files are moved by MoveTrashCanProgressDialog, and
        // otherwise a CmdProgressDialog job runs on the paths.
        if (paths.size() > 0 ) {
            final DeleteConfirmDialog dialog = new DeleteConfirmDialog(this, new Callback2<Boolean, Boolean>() {
                @Override
                public void accept(Boolean accept, Boolean withRoot) {
                    if(accept == null || !accept || paths.size() == 0) {
                        return;
                    }

                    if(withRoot != null && withRoot) {
                        File[] files = new File[paths.size()];
                        for(int i = 0; i < paths.size(); i++) {
                            files[i] = new File(paths.get(i));
                        }
                        MoveTrashCanProgressDialog.showMoveDialog(FindLargeFileActivity.this, getString(R.string.to_trash_job), files, new TaskWithExtras<Boolean>() {
                            @Override
                            public void run(Boolean result) {
                                if(isFinishing()) {
                                    return;
                                }
                                // On the trash path the list is pruned only when the move reports
                                // true and the activity is still alive.
                                if(result != null && result) {
                                    onDeleteFinished(result);
                                }
                            }
                        });
                    } else {
                        CmdProgressDialog.show(FindLargeFileActivity.this, 3, getString(R.string.delete_job), "", paths, new TaskWithExtras<Boolean>() {
                            @Override
                            public void run(Boolean result) {
                                // On the command path onDeleteFinished runs for any result,
                                // because it prunes by checking each file's existence rather than
                                // by trusting the result.
                                onDeleteFinished(result);
                            }
                        });
                    }
                }
            });

            dialog.setPaths(paths);
            dialog.show();
        } else {
            ToastUtil.showToastWithDuration(FindLargeFileActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Brings the list in line with the disk after a delete: it removes entries whose files no
     * longer exist, counts the selected entries that remain, and writes that count into the
     * action-mode title.
     */
    private void onDeleteFinished(Boolean result) {
        if(result != null && result) {
        }
        int sel = 0;
        for(int i = 0; i < fileItems.size(); i++) {
            FileEntry entry = fileItems.get(i);
            if(!entry.file.exists()) {
                fileItems.remove(i);
                // Stepping i back makes the loop examine the element that shifted into slot i. For
                // [A, B, C] with A gone, A is removed at index 0, i becomes -1, and the loop's
                // increment brings it back to 0, so B is checked next.
                --i;
            } else if(entry.selected){
                ++sel;
            }
        }
        adapter.setNeedsRefresh(true);
        adapter.notifyDataSetChanged();
        updateActionModeTitle(sel);
    }

    public SwipeRefreshLayout getRefreshView() {
        // Gives outside code access to the swipe layout that this activity listens to.
        return refreshView;
    }

    /* actionMode */
    protected ActionMode actionMode;

    /**
     * Starts the support action mode only once. Its destroy callback clears the reference and
     * deselects every row, so closing the mode from its own close button also clears the
     * selection. The title is then refreshed from the current count.
     */
    protected void startSelectionMode() {
        if (actionMode == null) {
            actionMode = startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Returning true lets the mode start; no menu items are added, so the mode
                    // serves only as a title bar.
                    return true;
                }
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }
                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                    if(adapter != null) {
                        adapter.deselectAll();
                    }
                }
            });
        }
        if(adapter != null) {
            int selCnt = adapter.getSelectedCount();
            updateActionModeTitle(selCnt);
        }
    }

    private boolean finishActionMode() {
        // Returns true only when a mode was open, which is what onBackPressed relies on. The
        // reference and the selections are cleared here as well as in the destroy callback.
        boolean b = false;
        if(actionMode != null) {
            actionMode.finish();
            actionMode = null;
            if(adapter != null) {
                adapter.deselectAll();
            }
            b = true;
        }
        return b;
    }

    private void updateActionModeTitle(int selCount) {
        // Does nothing outside selection mode. Inside it, the title is the selected count over the
        // row count; 3 selected out of 40 rows reads "3/40". The getCount call here may also
        // consume a pending needsRefresh.
        if(actionMode != null) {
            if(adapter != null) {
                int total = adapter.getCount();
                actionMode.setTitle(selCount + "/" + total);
            } else {
                actionMode.setTitle("");
            }
        }
    }

    /**
     * check text encoding and open file
     * @param file target text file
     */
    void checkEncodingAndOpen(final File file) {
        // The previous probe is stopped so that only the latest request can open a file.
        if(encodingChecker != null) {
            encodingChecker.stop();
        }
        encodingChecker = new EncodingCheckerTask(FindLargeFileActivity.this, file, new TaskWithExtras<String>() {
            @Override
            public void run(String encoding) {
                // A file opens only for a non-empty encoding while the activity is alive; a null
                // or empty result opens nothing.
                if (StringUtils.isNotEmpty(encoding) && !isFinishing()) {
                    FileIntentHelper.openTextWithEncoding(FindLargeFileActivity.this, file, encoding, true);
                }
            }
        });
        encodingChecker.start();
    }

    /**
     * stop text encoding task
     */
    private void cancelEncodingCheck() {
        // Used before starting a new probe and in onDestroy; clearing the field lets the next
        // probe start from nothing.
        if(encodingChecker != null) {
            encodingChecker.stop();
            encodingChecker = null;
        }
    }
}
