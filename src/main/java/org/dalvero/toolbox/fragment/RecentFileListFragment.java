/*
 * Shows the recently used files as a timeline list, fills it through MainFragmentRecentFileTask on
 * pull-to-refresh or onRefresh2, and lets the user act on entries. A search box drives
 * SearchScrollHelper to find matches in the list, with added down and up arrows to step between
 * them. Selection callbacks from TimelineAdapter open an action mode, whose menu copies, moves,
 * renames, deletes, sends or shows details for the chosen items. Copy and move open
 * FileCopyMoveActivity with request code 1, and its result sends the returned folder to the host's
 * FileLocateListener. The host activity must be both a ToolboxMainActivity and a
 * FileLocateListener.
 */
package org.dalvero.toolbox.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dalvero.astrotheme.filelist2.AbstractFileListFragment;
import org.dalvero.astrotheme.model.FileEntry;
import org.dalvero.astrotheme.sub.FileActionHandler;
import org.dalvero.astrotheme.sub.MainFragmentRecentFileTask;
import org.dalvero.astrotheme.sub.SearchScrollHelper;
import org.dalvero.astrotheme.widget.MySwipeRefreshLayout;
import org.dalvero.toolbox.activity.ToolboxMainActivity;
import org.dalvero.toolbox.c.ActionCallback;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.startpage.TimelineAdapter;
import org.test.flashtest.util.CacheStore;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;

public class RecentFileListFragment extends AbstractFileListFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, ActionCallback,
        TimelineAdapter.ItemActionListener,
        TimelineAdapter.SelectionCallback {
    public static final String TAG3 = RecentFileListFragment.class.getSimpleName();
    /**
     * Non-null exactly while selection mode is active, which is what isSelectionMode reports; it
     * is set by startSelectionMode and cleared by finishSelectionMode and onDestroyActionMode.
     */
    protected ActionMode actionMode2;

    /**
     * The arguments bundle is empty; the fragment reads nothing from it.
     */
    public static RecentFileListFragment newInstance() {
        RecentFileListFragment fragment = new RecentFileListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set in onAttach and cleared in onDetach; loadRecentFiles tests it for null so no load starts
     * while the fragment is detached.
     */
    private ToolboxMainActivity activity;
    /**
     * Receives the folders to open, both from title clicks and from the copy/move screen's result.
     */
    private SearchResultFragment.FileLocateListener fragmentCallback;

    /**
     * The task currently loading the list; starting a new load cancels the previous one first.
     */
    private MainFragmentRecentFileTask recentFileTask;

    private DetailFileTask detailFileTask;
    private DetailFileListTask detailFileListTask;

    private TimelineAdapter adapter;

    /**
     * Shared loader for item thumbnails; it is stopped in onDestroy.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions defaultIconOptions;
    private DisplayImageOptions audioIconOptions;
    private DisplayImageOptions movieIconOptions;

    /**
     * Decides what the select-all item does next: false means select everything, true means clear
     * the selection. It is reset whenever an action mode is created or destroyed.
     */
    protected boolean allSelected2 = false;


    public RecentFileListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // A retained instance keeps its fields and tasks across configuration changes, while the
        // views are built again in onCreateView and onViewCreated.
        setRetainInstance(true);

        // Must run before onViewCreated, which passes the three icon option sets to
        // TimelineAdapter; building them later would hand the adapter null options.
        initFileListResource();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.recent_file_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // These view fields are declared in AbstractFileListFragment, which uses them in its own
        // code such as the filter button handling.
        homeButton = (ImageView) view.findViewById(R.id.homeIv);
        pathScrollView = (HorizontalScrollView) view.findViewById(R.id.pathHorzSv);
        pathContainer = (LinearLayout) view.findViewById(R.id.pathContainerLayout);
        listTypeButton = (ImageView) view.findViewById(R.id.listTypeIv);
        filterButton = (ImageView) view.findViewById(R.id.filterIv);
        filterSearchView = (SearchView) view.findViewById(R.id.filterSearch);
        fileListView = (RecyclerView) view.findViewById(R.id.fileListRv);
        emptyView = (ImageView) view.findViewById(R.id.emptyView);
        refreshLayout = (MySwipeRefreshLayout) view.findViewById(R.id.refreshView);


        listTypeButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        listTypeButton.setOnClickListener(this);
        ViewUtil.setBorderlessSelector(listTypeButton, getContext());
        filterButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        filterButton.setOnClickListener(this);
        ViewUtil.setBorderlessSelector(filterButton, getContext());
        filterSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // A blank or whitespace-only query is not passed on, so clearing the box does not
                // start a new search; the adapter's query is reset to an empty string only in
                // collapseFilterSearch.
                if (adapter != null) {
                    if (newText.trim().length() > 0) {
                        filterController.search(newText);
                    }
                }
                // Returning false lets SearchView keep its default handling of the text change.
                return false;
            }
        });
        filterSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return false;
            }
        });
        // The arrows are added only when the SearchView's first child is a LinearLayout, so a
        // different internal layout leaves the search box without them instead of failing on a
        // cast.
        if (filterSearchView.getChildCount() > 0 && filterSearchView.getChildAt(0) instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) filterSearchView.getChildAt(0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            ImageView iv = new ImageView(getContext());
            iv.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
            iv.setLayoutParams(lp);
            iv.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
            ViewUtil.setBorderlessSelector(iv, getContext());
            // The down arrow moves to the next match and the up arrow to the previous one, both
            // through filterController.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (filterController != null) {
                        filterController.selectNext();
                    }
                }
            });
            ImageView iv2 = new ImageView(getContext());
            iv2.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
            iv2.setLayoutParams(lp);
            iv2.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
            ViewUtil.setBorderlessSelector(iv2, getContext());
            iv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (filterController != null) {
                        filterController.selectPrevious();
                    }
                }
            });
            ll.addView(iv);
            ll.addView(iv2);
        }

        // The list has no folder to return to and uses a single layout, so the home and list-type
        // buttons are hidden; onHomeClick is empty.
        homeButton.setVisibility(View.GONE);
        listTypeButton.setVisibility(View.GONE);

        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        // The list does not scroll on its own inside nested scrolling and its size may change as
        // items are set, so it measures its content instead of keeping a fixed size.
        lm.setAutoMeasureEnabled(true);
        adapter = new TimelineAdapter(getContext(), this, imageLoader, defaultIconOptions, audioIconOptions, movieIconOptions, this);
        fileListView.setLayoutManager(lm);
        fileListView.setNestedScrollingEnabled(false);
        fileListView.setHasFixedSize(false);
        fileListView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The pull distance is 100 dp converted to pixels and truncated, e.g. density 2.75 gives
        // 275 px, density 1.5 gives 150 px.
        refreshLayout.setDistanceToTriggerSync((int) (100 * dm.density));
        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);

        refreshLayout.setRecyclerView(fileListView);

        updatePathLabel(getString(R.string.startpage_latest_file));
        // Both helpers need the adapter and list view, so they are created last; the search
        // listener and onFileAction use them.
        this.filterController = new SearchScrollHelper(this, fileListView, adapter);
        this.listScrollController = new FileActionHandler(this, fileListView);
    }


    /**
     * The default options cache in memory and on disk and honour EXIF orientation, while the audio
     * and movie options also show their icon while loading and cache only in memory.
     */
    @Override
    protected void initFileListResource() {
        super.initFileListResource();
        int defaultRes = R.drawable.file_default_icon;
        defaultIconOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(defaultRes)
                .showImageOnFail(defaultRes)
                .cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).build();

        int audioRes = R.drawable.file_audio_icon;
        audioIconOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(audioRes)
                .showImageForEmptyUri(audioRes)
                .showImageOnFail(audioRes)
                .cacheInMemory(true)
                .build();
        int movieRes = R.drawable.file_movie_icon;
        movieIconOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(movieRes)
                .showImageForEmptyUri(movieRes)
                .showImageOnFail(movieRes)
                .cacheInMemory(true)
                .build();
    }

    /**
     * A back request first closes an open selection mode and reports true; only when no mode was
     * active does the base class decide.
     */
    @Override
    public boolean canPop() {
        boolean poped = false;
        if (!finishSelectionMode(true)) {
            poped = super.canPop();
        } else {
            poped = true;
        }
        return poped;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException if the host activity lacks either type.
        this.activity = (ToolboxMainActivity) context;
        this.fragmentCallback = (SearchResultFragment.FileLocateListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pending thumbnail loads and cancels any detail task still running before the
        // fragment goes.
        imageLoader.stop();

        cancelDetailFileTask();
        cancelDetailFileListTask();
    }

    /**
     * Both refresh entry points, this one and the swipe gesture's onRefresh, reload the same list.
     */
    @Override
    public void onRefresh2() {
        loadRecentFiles();
    }

    @Override
    public void onReset() {
        finishSelectionMode(true);
    }

    /**
     * Only the filter button is handled, by the base class; the list-type button also has this
     * listener but is hidden and falls to the default case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filterIv:
                super.onClick(v);
                break;
            default:
                break;
        }
    }


    @Override
    public void onRefresh() {
      loadRecentFiles();
    }

    /**
     * Collapses the search first so the new list is not shown with an old query. If the activity
     * is missing or not ready it only stops the spinner and returns. Otherwise it shows the
     * spinner, cancels any earlier task and starts a new one whose callback fills the adapter.
     */
    private void loadRecentFiles() {
        collapseFilterSearch();
        if (activity == null || !activity.isReady()) {
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
             return;
        }
        if (refreshLayout.isRefreshing() == false) {
            refreshLayout.setRefreshing(true);
        }
        if (recentFileTask != null) {
            recentFileTask.cancelTask();
        }
        recentFileTask = new MainFragmentRecentFileTask(getContext(), new TaskWithExtras() {
            @Override
            public void run(Object arg) {
                showRecentFiles((List<FileEntry>) arg);
            }

            public void showRecentFiles(List<FileEntry> files) {
                // The callback can arrive after the fragment has left; isGone guards the view
                // access below.
                if (isGone()) {
                    return;
                }
                try {
                    // A null or empty result shows the empty image, but the list is still handed
                    // to the adapter so old entries are replaced.
                    if (files == null || files.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }

                    adapter.setItems(files);
                    fileListView.requestLayout();
                } finally {
                    if (refreshLayout.isRefreshing() == true) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }
        });
        recentFileTask.startTask((Void) null);
        // The scroll to the top runs right after the task starts, not when its results arrive.
        fileListView.getLayoutManager().scrollToPosition(0);
    }

    /**
     * Replaces the path bar's content with one centred label. If the scroll view around the
     * container already has a width, the label takes that width; otherwise it wraps its text, and
     * the global layout listener widens it once the scroll view is measured. E.g. width 0 when the
     * view is first built gives WRAP_CONTENT, and a later pass with width 1080 sets the label to
     * 1080.
     */
    private void updatePathLabel(CharSequence title) {
        pathContainer.removeAllViews();
        int linearLayoutWidth = 0;
        if (pathContainer.getParent() != null && pathContainer.getParent() instanceof View) {
            final View hScrollView = (View) pathContainer.getParent();
            linearLayoutWidth = hScrollView.getWidth();
            hScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        // The listener stays registered, so it runs on every layout pass; the
                        // observer and child checks keep it from touching a dead observer or an
                        // empty container.
                        if (hScrollView.getViewTreeObserver().isAlive() && pathContainer.getChildCount() > 0) {
                            View layoutView = pathContainer.getChildAt(0);
                            if (layoutView != null) {
                                int hScrollWidth = hScrollView.getWidth();
                                // A width of 0 means the view is not measured yet, so the child is
                                // left as it is; a width it already has asks no new layout.
                                if (hScrollWidth > 0 && layoutView.getLayoutParams().width != hScrollWidth) {
                                    layoutView.getLayoutParams().width = hScrollWidth;
                                    layoutView.requestLayout();
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            });
        }

        TextView tv = new TextView(pathContainer.getContext());
        tv.setGravity(Gravity.CENTER);
        ViewGroup.MarginLayoutParams anotherContainer;
        if (linearLayoutWidth > 0) {
            anotherContainer = new ViewGroup.MarginLayoutParams(linearLayoutWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            anotherContainer = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        tv.setLayoutParams(anotherContainer);
        tv.setText(title);
        pathContainer.addView(tv);
    }

    /**
     * These three methods answer TimelineAdapter's selection callbacks, with selection state held
     * only in actionMode2.
     */
    @Override
    public void enterSelectionMode() {
        startSelectionMode();
    }

    @Override
    public void updateSelectionUi() {
        updateSelectionTitle();
    }

    @Override
    public boolean isSelectionMode() {
        return actionMode2 != null;
    }

    /**
     * Every tap is reported as handled. During selection nothing opens; otherwise only a regular
     * file is opened through listScrollController with the current sort order, and a folder is
     * ignored.
     */
    @Override
    public boolean onFileAction(File internalPath, ImageItem item, File fileRealPath, View view,
                                AbstractFileComparator comparator) {
        if (isSelectionMode()) {
            return true;
        }

        if (fileRealPath.isFile()) {
            listScrollController.openCachedEntry(internalPath,
                    item, fileRealPath, view, fileListResource.getFileListHelper().getSortOrder());
        }

        return true;
    }

    @Override
    public void onFileClick(File file) {
    }


    /**
     * The folder is handed to the host along with the file's path, so the host can open that
     * folder at the file.
     */
    @Override
    public void onTitleClick(String folderPath, String fileRealPath) {
        File f = new File(folderPath);
        this.fragmentCallback.onFileLocated(f, fileRealPath);
    }

    /**
     * These base-class hooks do nothing here: the adapter is built in onViewCreated and taps reach
     * the fragment through the adapter's listener methods.
     */
    @Override
    protected void initAdapter() {
    }

    @Override
    protected void onPathChanged(File newPath) {

    }

    @Override
    protected boolean onItemLongClick(View view, int position, Object tag) {
        return false;
    }

    @Override
    protected void onItemClick2(View view, int position, Object tag) {

    }

    @Override
    protected void onHomeClick() {

    }

    /**
     * Opens the support action mode with the select-mode menu; the title is set straight away to
     * the current selected/total count.
     */
    @Override
    protected void startSelectionMode() {
        actionMode2 = getBaseActivity().startSupportActionMode(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.localfile_menu_on_selectmode, menu);
                allSelected2 = false;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The menu is not changed after creation, so false is returned.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    // The toggle follows allSelected2, not the real selection: with 3 of 10 picked
                    // by hand, a tap selects all 10 and the next tap clears them.
                    case R.id.menu_select_all: {
                        if (!allSelected2) {
                            allSelected2 = true;
                            if (adapter != null) {
                                adapter.selectAll();
                            }
                        } else {
                            allSelected2 = false;
                            if (adapter != null) {
                                adapter.deselectAll();
                            }
                        }
                        updateSelectionTitle();
                        break;
                    }
                    case R.id.menu_delete: {
                        if (adapter != null) {
                            // The list is reloaded after deletion only if the fragment is still
                            // present.
                            deleteSelected(adapter.getAllImages(), new Runnable() {
                                @Override
                                public void run() {
                                    if (!isGone()) {
                                        onRefresh();
                                    }
                                }
                            });
                        }
                        break;
                    }
                    case R.id.menu_send: {
                        if (adapter != null) {
                            sendSelected(adapter.getAllImages());
                        }
                        break;
                    }
                    case R.id.menu_detail: {
                        if (adapter != null) {
                            // Earlier detail tasks are cancelled first; one selected item shows
                            // its own details, several show a combined list, and none shows
                            // nothing.
                            cancelDetailFileTask();
                            cancelDetailFileListTask();
                            ArrayList<ImageItem> selectedItems = adapter.getSelectedItems();
                            if (selectedItems.size() == 1) {
                                showFileDetail(selectedItems.get(0));
                            } else if (selectedItems.size() > 1) {
                                showFileListDetail(selectedItems);
                            }
                        }
                        break;
                    }
                    case R.id.menu_copy: {
                        // The copy screen opens at the folder of the first selected item, or at
                        // external storage when nothing is selected; startCopyMoveActivity then
                        // reports the empty selection.
                        ArrayList<ImageItem> items = adapter.getSelectedItems();

                        File paste;
                        File erDir = Environment.getExternalStorageDirectory();
                        if (items.size() > 0) {
                            ImageItem firstItem = items.get(0);
                            paste = firstItem.file.getParentFile();
                        } else {
                            paste = erDir;
                        }

                        copyFiles(paste.getAbsolutePath(), items);

                        break;
                    }
                    case R.id.menu_move: {
                        // Same choice of starting folder as copy, but the files are moved.
                        ArrayList<ImageItem> items = adapter.getSelectedItems();

                        File paste;
                        File erDir = Environment.getExternalStorageDirectory();
                        if (items.size() > 0) {
                            ImageItem firstItem = items.get(0);
                            paste = firstItem.file.getParentFile();
                        } else {
                            paste = erDir;
                        }

                        moveFiles(paste.getAbsolutePath(), items);
                        break;
                    }
                    case R.id.menu_rename: {
                        ArrayList<ImageItem> items = adapter.getSelectedItems();

                        renameFiles(items);

                        break;
                    }
                    default:
                        break;

                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode2 = null;
                allSelected2 = false;
                if (adapter != null) {
                    adapter.deselectAll();
                }
            }
        });
        if (adapter != null) {
            updateSelectionTitle();
        }

    }

    /**
     * Returns true only if a mode was active and has been closed; updateAdapter also clears the
     * adapter's selection here.
     */
    @Override
    protected boolean finishSelectionMode(boolean updateAdapter) {
        boolean finished = false;
        if (actionMode2 != null) {
            actionMode2.finish();
            actionMode2 = null;
            if (updateAdapter && adapter != null) {
                adapter.deselectAll();
            }
            finished = true;
        }
        return finished;
    }

    /**
     * The title reads selected/total, e.g. 3 of 12 items selected shows "3/12".
     */
    @Override
    protected void updateSelectionTitle() {
        if (actionMode2 != null) {
            if (adapter != null) {
                actionMode2.setTitle(adapter.countSelected() + "/" + adapter.getItemCount());
            } else {
                actionMode2.setTitle("");
            }
        }
    }

    /**
     * After the base class collapses the search box, the adapter's query is set to an empty
     * string.
     */
    @Override
    protected void collapseFilterSearch() {
        super.collapseFilterSearch();
        if (adapter != null) {
            adapter.setSearchQuery("");
        }
    }


    /**
     * Each detail task is kept in its field so the next detail request or onDestroy can cancel it.
     */
    private void showFileDetail(ImageItem item) {
        detailFileTask = new DetailFileTask(getBaseActivity(), item);
        detailFileTask.startTask((Void) null);
    }

    private void cancelDetailFileTask() {
        if (detailFileTask != null) {
            detailFileTask.cancel();
        }
    }

    private void showFileListDetail(ArrayList<ImageItem> items) {
        detailFileListTask = new DetailFileListTask(getBaseActivity(), items);
        detailFileListTask.startTask((Void) null);
    }

    private void cancelDetailFileListTask() {
        if (detailFileListTask != null) {
            detailFileListTask.cancel();
        }
    }

    /**
     * Selection mode ends right after the copy screen is started; the item list was already taken
     * from the adapter.
     */
    public void copyFiles(String pastePath, ArrayList<ImageItem> items) {
        startCopyMoveActivity(pastePath, items, true);
        finishSelectionMode(true);
    }

    public void moveFiles(String pastePath, ArrayList<ImageItem> items) {
        startCopyMoveActivity(pastePath, items, false);
        finishSelectionMode(true);
    }

    /**
     * Collects absolute paths, since recent files can come from different folders. No paths shows
     * a toast and opens nothing. More than 10 paths go to a cache file named filecopymove_cache
     * instead of the intent, e.g. 11 files use the cache and 10 use the array extra. If saving the
     * cache fails, the error is logged, its message toasted when non-empty, and nothing opens.
     * Request code 1 is the one onActivityResult handles.
     */
    private void startCopyMoveActivity(String pastePath, ArrayList<ImageItem> items, boolean isCopy) {
        List<String> selectedFiles = new ArrayList<>();
        if (items != null) {
            for (ImageItem img : items) {
                // Recent files may sit in different folders, so full paths go to the copy/move
                // screen, which opens at pastePath.
                selectedFiles.add(img.file.getAbsolutePath());
            }
        }
        if (selectedFiles.size() == 0) {
            ToastUtil.showToastWithDuration(getContext(),
                    getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        } else {
            String[] fileNames = new String[selectedFiles.size()];
            selectedFiles.toArray(fileNames);

            Intent intent = new Intent(getContext(), FileCopyMoveActivity.class);

            intent.putExtra("extra_open_folder", pastePath);
            // Large selections are handed over through a cache file instead of the intent
            if (fileNames.length > 10) {
                try {
                    CacheStore.saveStringArray(getContext(), "filecopymove_cache", fileNames);
                } catch (IOException e) {
                    ErrorLogger.log(e);
                    String msg = e.getMessage();
                    if (StringUtils.isNotEmpty(msg)) {
                        ToastUtil.showToastWithDuration(getContext(), msg, Toast.LENGTH_SHORT);
                    }
                    return;
                }
            } else {
                intent.putExtra("extra_file_name_array", fileNames);
            }
            intent.putExtra("extra_is_copy", isCopy);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Opens one rename dialog per item, walking from the last to the first. Only the last item
     * gets an onDone that reloads the list, and every call passes refresh false. E.g. for items a,
     * b, c only c gets the reload. Its dialog opens first, so when dialogs stack it is answered
     * last and the reload follows the others.
     */
    public void renameFiles(ArrayList<ImageItem> items) {
        if (items.size() == 0) {
            ToastUtil.showToastWithDuration(getContext(),
                    getString(R.string.msg_noselect_file),
                    Toast.LENGTH_SHORT);
        } else {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (i == items.size() - 1) {
                    renameFile(items.get(i), false, new Runnable() {
                        @Override
                        public void run() {
                            onRefresh();
                        }
                    });
                } else {
                    renameFile(items.get(i), false, null);
                }

            }
        }
    }

    /**
     * The dialog starts with the current name and its warning lists the characters a name may not
     * hold. An invalid name renames nothing. A name taken by a different path shows a toast and
     * renames nothing, while the item's own path passes the check. The list reloads on success
     * only when refresh is true. onDone runs after any of these outcomes, but not when the
     * fragment is gone or an exception is logged.
     */
    public void renameFile(final ImageItem item, final boolean refresh, final Runnable onDone) {
        String title = getString(R.string.title_rename);
        String message = getString(R.string.msg_enter_new_name);
        String warn = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
        DialogHelper.showTextInputDialogDefault(getContext(), title, message, item.name, warn, new TaskWithExtras() {
            @Override
            public void run(Object extra) {
                String newName = (String) extra;
                renameTo(newName);
            }

            public void renameTo(String newName) {
                try {
                    if (isGone()) {
                        return;
                    }
                    if (FileIntentHelper.isValidFileName(newName)) {
                        File newFile = new File(item.file.getParentFile(), newName);
                        boolean checkExist;
                        if (newFile.exists() && !FileUtils2.isSamePath(item.file, newFile)) {
                            String errorMsg = String.format(getString(R.string.msg_exist_filename), newName);
                            ToastUtil.showToastWithDuration(getContext(), errorMsg, Toast.LENGTH_SHORT);
                            checkExist = true;
                        } else {
                            checkExist = false;
                        }

                        if (!checkExist) {
                            boolean result = FileUtils.renameFileAndScan(getContext(), item.file, newName, true);
                            if (result && refresh) {
                                onRefresh();
                            }
                        }
                    }
                    if (onDone != null) {
                        onDone.run();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }


    /**
     * Only a successful result for request code 1, the copy/move screen, is handled: a non-empty
     * startpath extra is sent to the host as the folder to open, with no file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    if (data != null && data.hasExtra("startpath")) {
                        String pastePath = data.getStringExtra("startpath");
                        if (StringUtils.isNotEmpty(pastePath) && this.fragmentCallback != null) {
                            this.fragmentCallback.onFileLocated(new File(pastePath), null);
                        }
                    }
                }
                break;
            }
        }
    }
}
