/*
 * Lists one media category (music, photo, video or document) either as folder groups, as one flat
 * list of every file of that kind, or as the files inside one chosen folder, filling the list from
 * MediaSearcher queries run in background tasks. The launch arguments supply the root caption,
 * root path and media type; loadDirectory uses them to choose between CountTask for folder groups
 * and ScanTask for a flat or single-folder list, and both tasks hand their results to the shared
 * adapter when they finish. SummaryTask runs once the activity is ready and puts the category's
 * item count and total size into the action bar subtitle. Tapping a folder group drills into it,
 * and canPop brings the list back to the root and restores the scroll position saved on the way
 * in. Every task keeps a finished flag so that a stopped or superseded task drops its results, and
 * onDestroyView stops all five.
 */
package org.test.flashtest.mediafiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.astrotheme.filelist.FileListAdapter;
import org.dalvero.astrotheme.filelist2.AbstractFileListFragment;
import org.dalvero.zippertools.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.search.newsearch.MediaSearcher;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;

public class MediaFilesFragment extends AbstractFileListFragment {

    /**
     * The ordinal of each constant is the int that newInstance stores under "media_type" and that
     * onCreate maps back through values(), so reordering these constants changes what existing
     * callers open. These ordinals are not the group codes that getTypeCode passes to
     * MediaSearcher.
     */
    public enum MediaType {
        Music, Photo, Video, Document
    }

    /**
     * mediatype must be a MediaType ordinal (0 Music, 1 Photo, 2 Video, 3 Document); any other
     * value makes values()[typecode] in onCreate throw.
     */
    public static MediaFilesFragment newInstance(String title, String rootPath, int mediatype) {
        MediaFilesFragment fragment = new MediaFilesFragment();

        Bundle args = new Bundle();
        args.putString("root_caption", title);
        args.putString("root_path", rootPath);
        args.putInt("media_type", mediatype);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only matters at the root path: true lists folder groups through CountTask, false lists every
     * file of the kind through ScanTask. The group-by-folder menu item flips it.
     */
    private boolean groupByFolder = true;
    private MediaType mediaType;
    /**
     * Built in initFileListResource and passed unchanged to openCachedEntry whenever a file row is
     * opened.
     */
    private AbstractFileComparator thumbConfig;
    /**
     * Read only by CountTask; ScanTask picks its own date-descending order.
     */
    private MediaSearcher.SortOrder sortOrder = MediaSearcher.SortOrder.DATE_DESC;

    /**
     * These hold the most recently started task of each kind so that the matching cancel method
     * can stop it before a new one starts or when the view is destroyed.
     */
    private ScanTask scanTask;
    private CountTask countTask;
    private SummaryTask summaryTask;
    private DetailFileTask detailTask;
    private DetailFileListTask detailListTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // The caption argument is stored in startPath, and the root path becomes the first
            // current directory.
            startPath = getArguments().getString("root_caption");
            rootPath = getArguments().getString("root_path");
            int typecode = getArguments().getInt("media_type");
            mediaType = MediaType.values()[typecode];
            currentDir = new File(rootPath);

            // Runs only when arguments exist, so a fragment created without newInstance gets no
            // thumbConfig and a null mediaType, and loadDirectory then does nothing.
            initFileListResource();
        }

        // The instance is kept across configuration changes, so the fields, including the task
        // handles and the saved scroll states, survive a rotation.
        setRetainInstance(true);
    }

    @Override
    protected void initFileListResource() {
        super.initFileListResource();
        thumbConfig = AbstractFileComparator.create(33, true, true, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Creating folders has no use in a list built from media queries, so the button from the
        // base layout is hidden.
        createFolderFab.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String typetitle;
        String appName = getContext().getString(R.string.app_name);

        // mediaType is null when no arguments were given; the app name is used as the title
        // instead.
        if (mediaType != null) {
            typetitle = getTypeTitle(mediaType);
        } else {
            typetitle = appName;
        }

        getBaseActivity().getSupportActionBar().setTitle(typetitle);

        // Started with no cancel beforehand, so every call here begins a new summary query.
        startSummary();
    }

    @Override
    public boolean canPop() {
        // A true result means the back press was handled here. If the base class cannot pop and
        // the list is inside a folder, this reloads the root and reports true; at the root it
        // clears the saved scroll states and returns false.
        boolean canPoped = super.canPop();
        if (!canPoped) {
            if (rootPath != null && rootPath.length() > 0) {
                if (currentDir != null) {
                    if (rootPath.equals(currentDir.getAbsolutePath()) == false) {
                        loadDirectory(new File(rootPath), null, new Runnable() {
                            @Override
                            public void run() {
                                if (isGone() == false) {
                                    // The scroll state for the root was saved by onItemClick2
                                    // under the root's absolute path just before drilling into a
                                    // folder, and it is removed here so that it is restored only
                                    // once.
                                    final ScrollState scrollState = scrollStates.get(rootPath);
                                    if (scrollState != null) {
                                        scrollStates.remove(rootPath);
                                        // Posted to the list view with a 100 ms delay so the
                                        // restore runs after this load callback has returned,
                                        // rather than inside it.
                                        fileListView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollState.restorePosition(fileListView);
                                            }
                                        }, 100);
                                    }
                                }
                            }
                        });
                        canPoped = true;
                    } else {
                        scrollStates.clear();
                    }

                }
            }
        }
        return canPoped;
    }

    @Override
    public void onDestroyView() {
        // Stops every background task this fragment may have started, so none of them touches the
        // list or the progress dialog after the view is gone.
        super.onDestroyView();
        cancelDetail();
        cancelDetailList();
        cancelCount();
        cancelScan();
        cancelSummary();
    }

    private String getTypeTitle(final MediaType mediaType) {
        // Stays empty only if a constant falls through to default; a null mediaType would throw at
        // the switch.
        String title = "";
        switch (mediaType) {
            case Photo:
                title = getString(R.string.photo);
                break;
            case Music:
                title = getString(R.string.music);
                break;
            case Video:
                title = getString(R.string.video);
                break;
            case Document:
                title = getString(R.string.document);
                break;
            default:
                break;
        }
        return title;
    }

    // Group codes understood by MediaSearcher: 0 document, 1 photo, 2 music, 3 video
    private int getTypeCode(MediaType mediaType) {
        // -1 means no group code; loadDirectory and SummaryTask both treat it as "do nothing".
        int typecode = -1;

        switch (mediaType) {
            case Photo:
                typecode = 1;
                break;
            case Music:
                typecode = 2;
                break;
            case Video:
                typecode = 3;
                break;
            case Document:
                typecode = 0;
                break;
            default:
                break;
        }

        return typecode;
    }

    @Override
    protected void onPathChanged(File file) {
        // Called directly by loadDirectory for the root and by ScanTask after every scan, so the
        // path bar follows the list that is actually shown.
        currentDir = file;

        String path = file.getAbsolutePath();
        String viewPath;

        // At the root the bar shows the category title instead of the raw path, for example
        // "Photo" rather than the root directory path.
        if (path.equals(rootPath)) {
            viewPath = getTypeTitle(mediaType);
        } else {
            viewPath = path;
        }

        // The path bar always holds a single TextView, rebuilt on each change.
        pathContainer.removeAllViews();
        final int margins = (int) DisplayUtil.dpToPx(5);
        TextView tv = new TextView(pathContainer.getContext());
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, margins, 0);
        tv.setLayoutParams(lp);
        tv.setText(viewPath);
        pathContainer.addView(tv);

        // Posted so the scroll runs after the new TextView has been laid out, which keeps the end
        // of a long path in view.
        pathScrollView.post(new Runnable() {
            @Override
            public void run() {
                pathScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    @Override
    protected void onItemClick2(View view, int position, Object data) {
        if (data instanceof ImageItem) {
            ImageItem item = (ImageItem) data;
            File file = new File(item.path);
            // Rows whose file has since been deleted are ignored.
            if (file.exists() == false) {
                return;
            }

            if (actionMode != null) {
                // position 2 marks a folder row, set by both CountTask and ScanTask; folders
                // cannot be selected.
                if (item.position == 2) {
                    return; // skip folder
                }
                item.selected = !item.selected;
                view.setSelected(item.selected);
                fileListAdapter.notifyDataSetChanged();
                updateSelectionTitle();
                return;
            }
            // A plain tap outside selection mode first ends any selection before opening the row.
            finishSelectionMode(true);

            if (file.isFile()) {
                ImageView iconView = null;
                // The thumbnail view is taken from the row's view holder when there is one,
                // otherwise null is passed.
                Object tag = view.getTag(R.id.itemViewHolder);
                if (tag != null && tag instanceof FileListAdapter.ItemViewHolder) {
                    iconView = ((FileListAdapter.ItemViewHolder) tag).thumbView;
                }
                listScrollController.openCachedEntry(currentDir, item, item.cacheFile, iconView, thumbConfig);
            } else if (file.isDirectory()) {
                // hidden is set only on folder groups built by CountTask, and item.order holds the
                // group code that CountTask stored, so it can be passed straight to startScan. A
                // directory row without that flag does nothing when tapped.
                if (item.hidden) {
                    // The scroll position is saved under the folder being left, which is the root
                    // in the grouped view; canPop reads it back when returning.
                    scrollStates.put(currentDir.getAbsolutePath(), new ScrollState(fileListView));
                    cancelScan();
                    startScan(item.order, file, true, null);
                }
            }
        }
    }

    @Override
    protected boolean onItemLongClick(View view, int position, Object data) {
        if (data instanceof ImageItem) {
            ImageItem item = (ImageItem) data;
            // Folder rows consume the long press without being selected.
            if (item.position == 2) {
                return true;
            }

            item.selected = !item.selected;
            view.setSelected(item.selected);

            // The first long press enters selection mode; later ones only toggle the tapped row.
            if (actionMode == null) {
                startSelectionMode();
            }

            fileListAdapter.notifyDataSetChanged();

            if (fileListAdapter != null) {
                updateSelectionTitle();
            }
        }
        // Always consumes the long press, even for data that is not an ImageItem.
        return true;
    }

    @Override
    protected void onSearchOpened() {
        // Search opens a separate FileSearchFragment through the hosting activity instead of
        // filtering this list.
        FileSearchFragment fragment = FileSearchFragment.newInstance();
        baseActivity.showFragment(fragment, FileSearchFragment.TAG4);
    }

    @Override
    protected void onHomeClick() {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The filter action is hidden and the group-by-folder toggle is shown, because grouping is
        // the only view option this list offers.
        MenuItem menuItem = menu.findItem(R.id.menu_filter);
        if (menuItem != null)
            menuItem.setVisible(false);

        menuItem = menu.findItem(R.id.menu_group_by_folder);
        if (menuItem != null)
            menuItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_group_by_folder:
                groupByFolder = !groupByFolder;
                if (groupByFolder) {
                    // The toast names the mode that is now active: the folder list when grouping
                    // is on, the file list when it is off.
                    ToastUtil.showToastResWithDuration(getContext(), R.string.folder_list, Toast.LENGTH_SHORT);
                } else {
                    ToastUtil.showToastResWithDuration(getContext(), R.string.file_list, Toast.LENGTH_SHORT);
                }
                // Goes back to the root because only the root load looks at groupByFolder;
                // reloading a subfolder would not show the change.
                currentDir = new File(rootPath);
                loadDirectory(currentDir);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void initAdapter() {
        fileListAdapter = new FileListAdapter<>(getContext(), fileListView, fileListResource);
    }

    @Override
    protected void startSelectionMode() {
        actionMode = getBaseActivity().startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.atheme_file_search_menu_on_selectmode, menu);
                // A new action mode always starts with the select-all toggle in its "select"
                // state.
                allSelected = false;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the action mode that the menu was not changed here.
                return false; // Return false if nothing is done.
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_send:
                        if (fileListAdapter != null) {
                            sendSelected(fileListAdapter.getItems());
                        }
                        break;
                    case R.id.menu_delete:
                        if (fileListAdapter != null) {
                            // After the delete the list is refreshed only if the fragment is still
                            // attached.
                            deleteSelected(fileListAdapter.getItems(), new Runnable() {
                                @Override
                                public void run() {
                                    if (isGone() == false) {
                                        onRefresh();
                                    }
                                }
                            });
                        }
                        break;
                    case R.id.menu_select_all:
                        // The same menu item alternates between selecting and clearing every row.
                        if (allSelected == false) {
                            allSelected = true;
                            if (fileListAdapter != null) {
                                fileListAdapter.selectAll();
                            }
                        } else {
                            allSelected = false;
                            if (fileListAdapter != null) {
                                fileListAdapter.deselectAll();
                            }
                        }
                        updateSelectionTitle();
                        break;
                    case R.id.menu_detail:
                        if (fileListAdapter != null) {
                            // Any detail task still running is stopped first. One selected item
                            // gets the single-item detail, several get the list detail, and none
                            // does nothing.
                            cancelDetail();
                            cancelDetailList();
                            ArrayList<ImageItem> result = fileListAdapter.getSelectedItems();
                            if (result.size() == 1) {
                                showDetail(result.get(0));
                            } else if (result.size() > 1) {
                                showDetailList(result);
                            }
                        }
                        break;
                    case R.id.menu_open_filepos:
                        // Acts only when exactly one item is selected and both the activity and
                        // the adapter exist.
                        if (getBaseActivity() == null || fileListAdapter == null || fileListAdapter.getSelectedCount() != 1) {
                            break;
                        }
                        ArrayList<ImageItem> result = fileListAdapter.getSelectedItems();
                        if (result.size() == 1) {
                            ImageItem item1 = result.get(0);
                            if (item1.cacheFile != null) {
                                File parent = item1.cacheFile.getParentFile();
                                if (parent != null && parent.exists()) {
                                    // open browser activity
                                    Intent intent = new Intent(getBaseActivity(), ScrollMain.class);
                                    intent.putExtra("browserroot", parent.getAbsolutePath());
                                    intent.putExtra("startpath", parent.getAbsolutePath());
                                    intent.putExtra("file_to_focus", item1.cacheFile.getName());
                                    // If the intent resolves, the browser is started and selection
                                    // mode ends. Otherwise the same intent is returned as the
                                    // hosting activity's result and that activity finishes; this
                                    // is the only path that returns true.
                                    boolean resolved = intent.resolveActivityInfo(getActivity().getPackageManager(), 0) != null;
                                    if (resolved) {
                                        getBaseActivity().startActivity(intent);
                                        finishSelectionMode(true);
                                    } else {
                                        getActivity().setResult(Activity.RESULT_OK, intent);
                                        getActivity().finish();
                                        return true;
                                    }

                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // However the action mode ends, the handle is cleared and every row is deselected,
                // so the next long press starts a fresh mode.
                actionMode = null;
                allSelected = false;
                if (fileListAdapter != null) {
                    fileListAdapter.deselectAll();
                }
            }
        });

        // Sets the selection title right away so the count shows as soon as the mode opens.
        if (fileListAdapter != null) {
            updateSelectionTitle();
        }
    }

    @Override
    protected void loadDirectory(final File dir, String type, final Runnable action) {
        try {
            if (dir == null || dir.getPath() == null) {
                return;
            }

            if (mediaType == null) {
                return;
            }

            int typecode = getTypeCode(mediaType);
            if (typecode == -1) {
                return;
            }

            finishSelectionMode(true);

            // Compares dir.getPath() with rootPath as strings, so an equal path written
            // differently takes the folder branch.
            if (dir.getPath().equals(rootPath)) {
                // The path bar is updated before the query because CountTask, unlike ScanTask,
                // does not update it when it finishes.
                onPathChanged(dir);
                // Both tasks are stopped because either one may have filled the list last; the
                // folder branch stops only the scan.
                cancelCount();
                cancelScan();

                if (groupByFolder) {
                    startCount(typecode, action);
                } else {
                    startScan(typecode, dir, false, action);
                }
            } else {
                cancelScan();
                startScan(typecode, dir, true, action);
            }
        } finally {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * The previous CountTask is not stopped here; callers do that first.
     */
    private void startCount(int typecode, Runnable onDone) {
        countTask = new CountTask(typecode, onDone);
        countTask.startTask(new Void[]{null});
    }

    private void cancelCount() {
        if (countTask != null) {
            countTask.stopCount();
        }
    }

    private void startScan(int type, File root, boolean byFolder, Runnable onDone) {
        // A failure to create or start the scan is logged and swallowed, so the list keeps its old
        // contents.
        try {
            scanTask = new ScanTask(type, root, byFolder, onDone);
            scanTask.startTask(new Void[]{null});
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void cancelScan() {
        if (scanTask != null) {
            scanTask.stopScan();
        }
    }

    private void startSummary() {
        summaryTask = new SummaryTask(mediaType);
        summaryTask.startTask(new Void[]{null});
    }

    private void cancelSummary() {
        if (summaryTask != null) {
            summaryTask.stopSummary();
        }
    }

    private void showDetail(ImageItem item) {
        detailTask = new DetailFileTask(getBaseActivity(), item);
        detailTask.startTask(new Void[]{null});
    }

    private void cancelDetail() {
        if (detailTask != null) {
            detailTask.stopTask();
        }
    }

    private void showDetailList(ArrayList<ImageItem> result) {
        detailListTask = new DetailFileListTask(getBaseActivity(), result);
        detailListTask.startTask(new Void[]{null});
    }

    private void cancelDetailList() {
        if (detailListTask != null) {
            detailListTask.stopTask();
        }
    }

    /**
     * Loads folder groups for one group code in the background and puts them in the adapter when
     * done. finished is set by stopCount or at the end of onPostExecute, and isStopped also checks
     * cancellation and whether the fragment is gone, so a stopped task leaves the list alone.
     */
    class CountTask extends CommonTask<Void, Void, Void> {

        private ArrayList<ImageItem> results = new ArrayList<>();
        private int typecode;
        private Runnable onDone;
        private boolean finished;

        public CountTask(int typecode, Runnable onDone) {
            this.typecode = typecode;
            this.onDone = onDone;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isStopped() == false) {
                // The progress dialog is skipped if the task was already stopped before it ran.
                baseActivity.showProgress(baseActivity.getString(R.string.msg_wait_a_moment));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStopped() == false) {
                int count = 0;

                MediaSearcher searcher = new MediaSearcher();
                // Group codes follow getTypeCode: 1 image, 2 audio, 3 video, 0 document. Any other
                // code loads nothing, and count stays 0.
                switch (typecode) {
                    case 1:
                        count = searcher.loadImageFolders(baseActivity, results, sortOrder);
                        break;
                    case 2:
                        count = searcher.loadAudioFolders(baseActivity, results, sortOrder);
                        break;
                    case 3:
                        count = searcher.loadVideoFolders(baseActivity, results, sortOrder);
                        break;
                    case 0:
                        count = searcher.loadDocumentFolders(baseActivity, results, sortOrder);
                        break;
                }

                // Items are marked only when the loader reported at least one result.
                if (count > 0) {
                    // add extra info for group count
                    for (int i = 0; i < results.size(); i++) {
                        ImageItem item = results.get(i);
                        // Needed by onItemClick2, which passes order to startScan as the group
                        // code when a folder group is tapped.
                        item.order = typecode; // must be set

                        if (item.cacheFile.isDirectory()) {
                            // position 2 excludes the row from selection and hidden enables
                            // drilling in on tap. Document groups keep whatever count the loader
                            // set, because no code is assigned to them here.
                            item.position = 2;
                            item.hidden = true;
                            switch (typecode) {
                                case 1:
                                    item.count = 26;
                                    break;
                                case 2:
                                    item.count = 58;
                                    break;
                                case 3:
                                    item.count = 74;
                                    break;
                            }
                        } else {
                            // File rows here get -1, unlike ScanTask, which gives them a per-kind
                            // value.
                            item.position = -1;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // The progress dialog is hidden even when the task was stopped, before the stop
                // check, so it never stays on screen.
                baseActivity.hideProgress();

                if (isStopped()) {
                    return;
                }

                fileListAdapter.setItems(results);
                if (results == null || results.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

                // onDone runs only after the items are shown; canPop uses it to restore the scroll
                // position.
                if (onDone != null) {
                    onDone.run();
                }
            } finally {
                // Marking the task finished in finally makes a later stopCount a no-op.
                finished = true;
            }
        }

        private boolean isStopped() {
            return finished || isCancelled() || isGone();
        }

        /**
         * Safe to call repeatedly; only the first call acts. cancel(false) does not interrupt a
         * query that is already running, so the isStopped checks are what make its results get
         * dropped, and the progress dialog is hidden right away instead of at the post step.
         */
        public void stopCount() {
            if (finished == false) {
                finished = true;
                cancel(false);
                baseActivity.hideProgress();
            }
        }
    }

    /**
     * Lists files of one kind in the background, either inside root when byFolder is true or
     * across all folders when it is false, using the same finished and isStopped scheme as
     * CountTask.
     */
    class ScanTask extends CommonTask<Void, Void, Void> {

        private ArrayList<ImageItem> results = new ArrayList<>();
        private int mediaKind;
        private File root;
        private boolean byFolder;
        private Runnable onDone;
        private boolean finished;

        public ScanTask(int mediaKind, File root, boolean byFolder, Runnable onDone) {
            this.mediaKind = mediaKind;
            this.root = root;
            this.byFolder = byFolder;
            this.onDone = onDone;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike CountTask, the progress dialog is shown without checking for a stop first;
            // onPostExecute and stopScan hide it.
            baseActivity.showProgress(baseActivity.getString(R.string.msg_wait_a_moment));
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStopped()) {
                return null;
            }

            MediaSearcher searcher = new MediaSearcher();
            MediaSearcher.SortOrder _sortOrder;
            String path = "";
            // Both branches use date-descending order, so the fragment's sortOrder field does not
            // affect scans; only the folder scan needs the path.
            if (byFolder) {
                _sortOrder = MediaSearcher.SortOrder.DATE_DESC;
                path = root.getAbsolutePath();
            } else {
                _sortOrder = MediaSearcher.SortOrder.DATE_DESC;
            }

            switch (mediaKind) {
                case 1:
                    if (byFolder) {
                        searcher.loadImageFilesInFolder(baseActivity, results, path, _sortOrder);
                    } else {
                        searcher.loadAllImageFiles(baseActivity, results, _sortOrder);
                    }
                    break;
                case 2:
                    if (byFolder) {
                        searcher.loadAudioFilesInFolder(baseActivity, results, path, _sortOrder);
                    } else {
                        searcher.loadAllAudioFiles(baseActivity, results, _sortOrder);
                    }

                    break;
                case 3:
                    if (byFolder) {
                        searcher.loadVideoFilesInFolder(baseActivity, results, path, _sortOrder);
                    } else {
                        searcher.loadAllVideoFiles(baseActivity, results, _sortOrder);
                    }
                    break;
                case 0:
                    if (byFolder) {
                        searcher.loadDocumentFilesInFolder(baseActivity, results, path, _sortOrder);
                    } else {
                        searcher.loadAllDocumentFiles(baseActivity, results, _sortOrder);
                    }
                    break;
            }

            // Checked again after the query so a task stopped while loading skips marking the
            // results.
            if (isStopped()) {
                return null;
            }

            for (ImageItem item : results) {
                // Directories keep the folder marker 2. Files get a per-kind value for codes 1, 2
                // and 3, and -1 otherwise, which covers documents.
                if (item.cacheFile.isDirectory()) {
                    item.position = 2;
                } else {
                    switch (mediaKind) {
                        case 1:
                            item.position = 26;
                            break;
                        case 2:
                            item.position = 58;
                            break;
                        case 3:
                            item.position = 74;
                            break;
                        default:
                            item.position = -1;
                            break;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                baseActivity.hideProgress();

                if (isStopped()) {
                    return;
                }

                fileListAdapter.setItems(results);

                if (results == null || results.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    // A new list is scrolled back to the top; canPop's delayed restore runs later
                    // and can move it again.
                    fileListView.scrollToPosition(0);
                }

                // Updates the path bar to the scanned folder, or to the category title when root
                // is the root path.
                onPathChanged(root);

                if (onDone != null) {
                    onDone.run();
                }
            } finally {
                finished = true;
            }
        }

        private boolean isStopped() {
            return finished || isCancelled() || isGone();
        }

        /**
         * Same idempotent stop as stopCount: cancel(false), then the progress dialog is hidden
         * immediately.
         */
        public void stopScan() {
            if (finished == false) {
                finished = true;
                cancel(false);
                baseActivity.hideProgress();
            }
        }
    }

    /**
     * Fetches the total size and item count for the fragment's category and shows them as the
     * action bar subtitle. This task shows no progress dialog.
     */
    class SummaryTask extends CommonTask<Void, Void, Void> {

        private final String tag = SummaryTask.class.getSimpleName();
        private MediaType mediaType;
        private boolean finished = false;
        private Pair<Long, Integer> summary;

        public SummaryTask(MediaType mediaType) {
            this.mediaType = mediaType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isStopped()) {

            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStopped() == false) {
                int typecode = getTypeCode(mediaType);
                // A category without a group code leaves summary null, and the subtitle is then
                // left unchanged.
                if (typecode != -1) {
                    MediaSearcher searcher = new MediaSearcher();
                    summary = searcher.getTotalSizeAndCount(baseActivity, typecode);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {

                if (isStopped()) {
                    return;
                }

                // first is shown as a file size and second as a count with locale grouping, so
                // 1234 items show as "1,234 (" followed by the formatted size and ")".
                if (summary != null) {
                    String subtitle = String.format("%s (%s)",
                            String.format("%,d", summary.second),
                            Formatter.formatFileSize(baseActivity, summary.first));

                    getBaseActivity().getSupportActionBar().setSubtitle(subtitle);

                }
            } catch (Exception ex) {
                // Any failure while setting the subtitle is logged rather than thrown, and
                // finished is still set.
                ErrorLogger.log(ex);
            } finally {
                finished = true;
            }
        }

        private boolean isStopped() {
            return finished || isCancelled() || isGone();
        }

        /**
         * Only marks and cancels the task; there is no progress dialog to hide.
         */
        public void stopSummary() {
            if (finished == false) {
                finished = true;
                cancel(false);
            }
        }
    }
}
