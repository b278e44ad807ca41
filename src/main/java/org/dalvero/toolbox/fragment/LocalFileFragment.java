/*
 * Shows local storage as a browsable file list rooted at a given path, built on the shared
 * file-list fragment base. Tapping a folder walks into it and back navigation climbs toward the
 * root, each time saving or restoring scroll positions in scrollStates; a breadcrumb bar rebuilt
 * on every path change lets the user jump to any ancestor. A long press starts a selection action
 * mode whose commands copy, move, rename, delete, send, bookmark, make a shortcut for or show
 * details of the marked items. A background CapacityTask measures the root's storage and feeds a
 * header that only appears at the root in list layout. The copy/move screen and the bookmark
 * screen report back through onActivityResult with request codes 1 and 2.
 */
package org.dalvero.toolbox.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.dalvero.astrotheme.filelist.FileListAdapter;
import org.dalvero.astrotheme.filelist2.AbstractFileListFragment;
import org.dalvero.toolbox.activity.BookMarkEditActivity;
import org.dalvero.toolbox.activity.ToolboxMainActivity;
import org.dalvero.toolbox.c.ActionCallback;
import org.dalvero.toolbox.shortcut.ShortcutIntentFactory;
import org.dalvero.toolbox.b.FileListType;
import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.bookmark.ShortcutActivity;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.control.StorageCapacityHeaderView;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.CacheStore;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.util.otg.OtgFileUtils;
import org.test.flashtest.util.otg.SafFile;

/**
 * Works on state inherited from the base fragment (currentDir, rootPath, scrollStates, actionMode,
 * fileListAdapter, fileListView), so every navigation step here goes through loadDirectory to keep
 * the header, selection mode and list consistent.
 */
public class LocalFileFragment extends AbstractFileListFragment implements ActionCallback {

    /**
     * Replaced from the "fragment_type" argument in onCreate; onRefresh uses it to pick the
     * snackbar message, and any type other than internal or external SD list skips the capacity
     * refresh.
     */
    private FileListType fragmentType = FileListType.FILE_LIST; // default

    /**
     * The host activity, cast in onAttach; it receives folders or files to locate after copy/move
     * and bookmark results come back.
     */
    private SearchResultFragment.FileLocateListener browserListener;

    /**
     * Kept after menu creation so addBookmark can animate its action view and that view's click
     * can route back to the menu item.
     */
    private MenuItem bookmarkMenuItem;

    /**
     * The most recent capacity task; onRefresh cancels it before starting a new one, so at most
     * one is meant to report at a time.
     */
    private CapacityTask capacityTask;

    /**
     * Header row for the list that shows storage capacity; attached to the adapter only while the
     * root folder is shown.
     */
    private StorageCapacityHeaderView storageHeaderView;

    /**
     * -1 means not measured yet; updateStorageHeader only passes them to the header once both are
     * zero or more.
     */
    private long capacityTotal = -1L, capacityFree = -1L;

    /**
     * Kept so a newer detail request or onDestroyView can stop the running single-item detail
     * task.
     */
    private DetailFileTask detailFileTask;

    /**
     * Same role as detailFileTask, for details over several selected items.
     */
    private DetailFileListTask detailFileListTask;


    /**
     * Packs both paths and the type code into the fragment arguments, so they are available again
     * when the system re-creates the fragment; the start path goes under "root_caption" and is
     * read back into startPath.
     */
    public static LocalFileFragment newInstance(String startPath, String rootPath, FileListType fileListType) {
        LocalFileFragment fragment = new LocalFileFragment();
        Bundle args = new Bundle();
        args.putString("root_caption", startPath);
        args.putString("root_path", rootPath);
        args.putInt("fragment_type", fileListType.getCode());
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the running tasks and cached capacity values across
        // configuration changes instead of rebuilding them.
        setHasOptionsMenu(true);
        setRetainInstance(true);

        if (getArguments() != null) {
            startPath = getArguments().getString("root_caption");
            rootPath = getArguments().getString("root_path");
            // The current type's code is the default, so a missing "fragment_type" argument leaves
            // FILE_LIST in place.
            fragmentType = FileListType.fromCode(getArguments().getInt("fragment_type",
                fragmentType.getCode()));
            // Browsing always begins at the root path, and the list resources are prepared before
            // any view exists.
            currentDir = new File(rootPath);
            initFileListResource();
        }
    }


    @Override
    protected void initFileListResource() {
        super.initFileListResource();
    }


    /**
     * @see android.support.v4.app.Fragment#onViewCreated(View,Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Created before super.onViewCreated, so any updateStorageHeader call made during the base
        // setup finds a header view instead of returning early.
        storageHeaderView = new StorageCapacityHeaderView(getContext());
        storageHeaderView.setRootViewBackgroundColor(Color.TRANSPARENT);

        super.onViewCreated(view, savedInstanceState);

        // The home button is switched to wrap its content so it sizes to the new icon set just
        // below.
        ViewGroup.LayoutParams clp = homeButton.getLayoutParams();
        clp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        clp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        homeButton.setImageResource(R.drawable.ic_home_down_grey);

        // add vertical divider right after homeButton
        View dividerView = new View(getContext());
        dividerView.setBackgroundColor(0x808D8D8D);
        // One density-independent pixel wide and as tall as the parent row.
        dividerView.setLayoutParams(new ViewGroup.LayoutParams((int) DisplayUtil.dpToPx(getContext(), 1),
            ViewGroup.LayoutParams.MATCH_PARENT));
        // The divider is inserted into the home button's own parent directly after it; if the
        // button is not found among the children, no divider is added.
        ViewGroup parent = (ViewGroup) homeButton.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) == homeButton) {
                parent.addView(dividerView, i + 1);
                break;
            }
        }
    }


    /**
     * @see android.support.v4.app.Fragment#onActivityCreated(Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public boolean canPop() {
        // Only when the base has nothing to pop does this fragment treat back as going up one
        // folder.
        boolean ret = super.canPop();
        if (!ret) {
            if (rootPath != null && rootPath.length() > 0 && currentDir != null) {
                File parent = currentDir.getParentFile();
                // Example: root /storage/emulated/0 and current /storage/emulated/0/DCIM loads
                // /storage/emulated/0 and returns true; when current equals the root, the else
                // branch runs and back is not consumed.
                if (parent != null && !rootPath.equals(currentDir.getAbsolutePath())) {
                    final String path = parent.getAbsolutePath();
                    loadDirectory(new File(path), null, new Runnable() {
                        @Override
                        public void run() {
                            if (!isGone()) {
                                // restore scroll position & selection
                                final ScrollState state = scrollStates.get(path);
                                if (state != null) {
                                    scrollStates.remove(path);

                                    // Restored 100 ms after the load completion callback rather
                                    // than inside it, and skipped entirely if the fragment is
                                    // already gone.
                                    fileListView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            state.restorePosition(fileListView);
                                        }
                                    }, 100);
                                }
                            }
                        }
                    });
                    ret = true;
                } else {
                    // At the root there is nothing left to climb to, so all saved positions are
                    // dropped and the false result leaves back handling to the caller.
                    scrollStates.clear();
                }
            }
        }
        return ret;
    }


    /**
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detail tasks hold the activity, so they are stopped together with the view.
        cancelDetailTask();
        cancelDetailListTask();
    }


    /**
     * @see android.support.v4.app.Fragment#onAttach(Context)
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FileLocateListener; otherwise this cast throws
        // ClassCastException during attach.
        browserListener = (SearchResultFragment.FileLocateListener) context;
    }

    /* Menu */

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Cleared before the base inflates into it, so items from an earlier pass are not kept
        // alongside the new ones.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);

        bookmarkMenuItem = menu.findItem(R.id.menu_bookmark);
        bookmarkMenuItem.setVisible(true);
        MenuItem sortItem = menu.findItem(R.id.menu_sort);
        sortItem.setVisible(true);

        // bookmark menu item shown as an ActionView
        ImageView bookmarkIv = new ImageView(getContext());
        // The custom ImageView replaces the item's own button, with a 5 dp right margin from
        // DisplayUtil.
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = (int) DisplayUtil.dpToPixel(5);
        bookmarkIv.setLayoutParams(lp);
        bookmarkIv.setImageResource(R.drawable.ic_bookmark_outline_black_36px);
        bookmarkIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An action view takes over the item's click, so the tap is forwarded to the menu
                // to reach onOptionsItemSelected as a normal selection would.
                menu.performIdentifierAction(bookmarkMenuItem.getItemId(), 0);
            }
        });
        ViewUtil.setBorderlessSelector(bookmarkIv, getContext());

        bookmarkMenuItem.setActionView(bookmarkIv);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        View itemView;
        switch (item.getItemId()) {
        case R.id.menu_bookmark:
            // Request code 2 is matched in onActivityResult to open the bookmark the user picked.
            startActivityForResult(new Intent(getContext(), BookMarkEditActivity.class), 2);
            break;
        case R.id.menu_sort:
            // The item has a view in the activity only when it sits in the action bar; from the
            // overflow menu there is none, so the popup is placed under the address bar at the top
            // right instead.
            itemView = getActivity().findViewById(item.getItemId());
            if (itemView != null) {
                showSortPopup(itemView, true, Gravity.NO_GRAVITY);
            } else {
                itemView = getView().findViewById(R.id.addressBarLayout);
                showSortPopup(itemView, false, Gravity.TOP | Gravity.RIGHT);
            }
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /* UI */

    @Override
    protected void onPathChanged(final File path) {
        // Rebuilds the whole breadcrumb bar on every path change, one clickable crumb per
        // non-empty path segment.
        pathContainer.removeAllViews();
        String currentPath = path.getAbsolutePath();
        ArrayList<File> paths = new ArrayList<File>();
        if (currentPath.length() > 0) {
            StringBuilder pathBuilder = new StringBuilder();
            // Each non-empty segment becomes a File for the prefix ending at it, while pathBuilder
            // grows with every token so later crumbs carry the full prefix; for
            // /storage/emulated/0 the crumbs are named storage, emulated and 0.
            DelimitedTokenizer st = new DelimitedTokenizer(currentPath, "/");
            while (st.hasMoreTokens()) {
                String folderName = st.advanceToken();
                if (StringUtils.isNotEmpty(folderName)) {
                    if (pathBuilder.length() > 0) {
                        paths.add(new File(pathBuilder + "/" + folderName));
                    } else {
                        paths.add(new File(folderName));
                    }
                }
                pathBuilder.append("/" + folderName);
            }
        }
        // A path with no non-empty segment, such as "/", still gets one crumb for the file system
        // root.
        if (paths.size() == 0) {
            paths.add(new File("/"));
        }

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        for (int i = 0; i < paths.size(); i++) {
            File p = paths.get(i);
            View frame = layoutInflater.inflate(R.layout.file_browser_include_address_item, null);
            ImageView rightArrowIv = (ImageView) frame.findViewById(R.id.rightArrowIv);
            ImageView itemIv = (ImageView) frame.findViewById(R.id.iconIv);
            TextView nameTv = (TextView) frame.findViewById(R.id.nameTv);
            String name = p.getName();
            // The root File has an empty name, so its path is shown as the label instead.
            if (TextUtils.isEmpty(name)) {
                name = p.getPath();
            }
            nameTv.setText(name);
            itemIv.setVisibility(View.GONE);
            // The first crumb has nothing before it, so its leading arrow is hidden.
            if (i == 0)
                rightArrowIv.setVisibility(View.GONE);
            // The tag carries the crumb's target folder to the shared click listener below.
            frame.setTag(p);
            frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() != null && view.getTag() instanceof File) {
                        File path = (File) view.getTag();
                        // Jumping several levels at once makes the saved positions of the skipped
                        // folders meaningless, so all of them are cleared.
                        scrollStates.clear();
                        loadDirectory(path);
                    }
                }
            });

            // last item
            if (i == paths.size() - 1) {
                // The last crumb is the folder currently shown and gets a distinct text color.
                nameTv.setTextColor(0xFF3C9B6F);
            }
            ViewUtil.setViewSelector(frame, getContext());
            pathContainer.addView(frame);
        }
        // Scrolling is posted so it runs after the new crumbs are laid out, keeping the deepest
        // folder visible.
        pathScrollView.post(new Runnable() {
            @Override
            public void run() {
                pathScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }


    @Override
    protected void onItemClick2(View v, int pos, Object item) {
        if (item instanceof FileItem) {
            FileItem browserItem = (FileItem) item;
            // Items whose file vanished since the list was built are ignored.
            if (browserItem.file.exists()) {
                if (actionMode != null) {
                    // check list
                    browserItem.marked = !browserItem.marked;
                    v.setSelected(browserItem.marked);
                    fileListAdapter.notifyDataSetChanged();
                    updateSelectionTitle();
                } else {
                    // Any leftover selection mode is ended before leaving the current folder or
                    // opening a file.
                    finishSelectionMode(true);
                    if (browserItem.file.isFile()) {
                        // pass the thumbnail view to the opener
                        ImageView thumbView = null;
                        // The holder is read from a tag on the row view; when it is missing the
                        // opener simply gets a null thumbnail view.
                        Object viewHolder = v.getTag(R.id.itemViewHolder);
                        if (viewHolder != null && viewHolder instanceof FileListAdapter.ItemViewHolder) {
                            FileListAdapter.ItemViewHolder holder = (FileListAdapter.ItemViewHolder) viewHolder;
                            thumbView = holder.thumbView;
                        }
                        // The current folder and sort order go with the entry so the opener can
                        // work within the folder's listing in its displayed order.
                        listScrollController.openEntry(currentDir, browserItem, browserItem.file, thumbView,
                            fileListResource.getFileListHelper().getSortOrder());
                    } else if (browserItem.file.isDirectory()) {
                        // save scroll position & selection
                        scrollStates.put(currentDir.getAbsolutePath(),
                            new ScrollState(fileListView));
                        loadDirectory(browserItem.file);
                    }
                }
            }
        }
    }


    @Override
    protected boolean onItemLongClick(View v, int position, Object item) {
        if (item instanceof FileItem) {
            FileItem browserItem = (FileItem) item;
            // A long press toggles the mark on any row, then starts selection mode only if it is
            // not already active.
            browserItem.marked = !browserItem.marked;
            v.setSelected(browserItem.marked);

            if (actionMode == null) {
                startSelectionMode();
            }
            fileListAdapter.notifyDataSetChanged();
            updateSelectionTitle();
        }
        // Always consumed, so a long press never also triggers a normal click.
        return true;
    }


    @Override
    protected void onSearchOpened() {
        // get default background color from theme.
        TypedValue colorType = new TypedValue();
        Resources.Theme theme = getActivity().getTheme();
        // The window background attribute resolves to a color only for plain color themes; a
        // drawable background leaves the white default in bgColor.
        theme.resolveAttribute(android.R.attr.windowBackground, colorType, true);
        int bgColor = -1; // white
        if (colorType.type >= TypedValue.TYPE_FIRST_COLOR_INT
            && colorType.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            bgColor = colorType.data;
        }
        SearchResultFragment fragment = SearchResultFragment.newInstance(bgColor);
        // The search results fragment is shown through the base activity under TAG2, painted with
        // the resolved background color.
        baseActivity.showFragment(fragment, SearchResultFragment.TAG2);
    }


    @Override
    protected void onHomeClick() {
        showHomePopup();
    }

    /* Methods */

    @Override
    protected void initAdapter() {
        // The adapter is bound to the list view and the shared resource that carries the sort
        // helper used across this file.
        fileListAdapter = new FileListAdapter<>(getContext(), fileListView, fileListResource);
    }


    @Override
    protected void startSelectionMode() {
        // The returned mode is stored in actionMode, whose non-null value is what onItemClick2 and
        // onItemLongClick test to know selection mode is on.
        actionMode = getBaseActivity().startSupportActionMode(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.localfile_menu_on_selectmode, menu);
                // Each new selection mode starts with select-all armed to select rather than
                // deselect.
                allSelected = false;
                return true;
            }


            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False means the menu needs no update when the mode is invalidated.
                return false;
            }


            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                case R.id.menu_select_all:
                    // The same item toggles: first press selects every item, the next deselects
                    // all, and so on.
                    if (!allSelected) {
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
                        // Any running detail task is stopped before a new one starts; with no
                        // items selected nothing new is started.
                        cancelDetailTask();
                        cancelDetailListTask();
                        ArrayList<FileItem> items = fileListAdapter.getSelectedItems();
                        // One selected item gets the single-file detail task, two or more get the
                        // list task.
                        if (items.size() == 1) {
                            FileItem item2 = items.get(0);
                            startDetailTask(item2);
                        } else if (items.size() > 1) {
                            startDetailListTask(items);
                        }
                    }
                    break;
                case R.id.menu_copy: {
                    ArrayList<FileItem> items = fileListAdapter.getSelectedItems();
                    // Copy and move both use the current folder as the source and end selection
                    // mode in their helpers.
                    copyFiles(currentDir.getAbsolutePath(), items);
                }
                    break;
                case R.id.menu_move: {
                    ArrayList<FileItem> items = fileListAdapter.getSelectedItems();
                    moveFiles(currentDir.getAbsolutePath(), items);
                }
                    break;
                case R.id.menu_create_shortcut: {
                    ArrayList<FileItem> items = fileListAdapter.getSelectedItems();
                    // Only the first selected item gets a shortcut, and selection mode ends even
                    // when nothing was selected.
                    if (items != null && items.size() > 0) {
                        createShortcut(items.get(0));
                    }
                    finishSelectionMode(true);
                }
                    break;
                case R.id.menu_rename: {
                    ArrayList<FileItem> items = fileListAdapter.getSelectedItems();
                    // renameFiles shows a toast and does nothing else when the list is empty.
                    renameFiles(items);
                }
                    break;
                case R.id.menu_bookmark: {
                    ArrayList<FileItem> items = fileListAdapter.getSelectedItems();
                    if (items != null && items.size() > 0) {
                        // As with shortcuts, only the first selected item is bookmarked.
                        addBookmark(items.get(0));
                    }
                    finishSelectionMode(true);
                }
                    break;
                case R.id.menu_delete:
                    if (fileListAdapter != null) {
                        // The full item list is handed over rather than getSelectedItems; the list
                        // is refreshed afterwards only if the fragment is still showing.
                        deleteSelected(fileListAdapter.getItems(),
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (!isGone()) {
                                        // need to refresh list
                                        onRefresh2();
                                    }
                                }
                            });
                    }
                    break;
                case R.id.menu_send:
                    if (fileListAdapter != null) {
                        sendSelected(fileListAdapter.getItems());
                    }
                    break;
                }
                // Returns false for every item, including those it handled above.
                return false;
            }


            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing actionMode here is what turns taps back into normal navigation; marks
                // are wiped so the next mode starts empty.
                actionMode = null;
                allSelected = false;
                if (fileListAdapter != null) {
                    fileListAdapter.deselectAll();
                }
            }
        });

        // Sets the initial title, showing the item that the long press just marked.
        if (fileListAdapter != null) {
            updateSelectionTitle();
        }
    }


    /**
     * @see org.dalvero.astrotheme.filelist2.AbstractFileListFragment#loadDirectory(File, String, Runnable)
     */
    @Override
    protected void loadDirectory(File directory, String findText, Runnable afterFinished) {
        // Every folder change ends selection mode and swaps the header first, so marks and the
        // capacity row never carry over to another folder.
        finishSelectionMode(true);
        updateStorageHeader(directory);
        super.loadDirectory(directory, findText, afterFinished);
    }


    private void showHomePopup() {
        // Autocomplete searches primary storage and, when the host reports a readable external SD
        // directory, that directory too.
        final ArrayList<File> searchFolderList = new ArrayList<>();
        searchFolderList.add(Environment.getExternalStorageDirectory());
        final ToolboxMainActivity activity = (ToolboxMainActivity) baseActivity;
        if (activity.getExternalSdDir() != null && activity.getExternalSdDir().isDirectory()
            && activity.getExternalSdDir().canRead()) {
            searchFolderList.add(activity.getExternalSdDir());
        }
        // inflate content view
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.local_file_fragment_home_popup, null);
        final PopupWindow popup = new PopupWindow(contentView,
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Dropped 5 dp below the home button, full width.
        popup.showAsDropDown(homeButton, 0, (int) DisplayUtil.dpToPx(getContext(), 5));
        // Focus is set after showing, and update applies that change to the already shown window
        // so the search field can take input.
        popup.setFocusable(true);
        popup.update();

        final FolderSearchAutoCompleteTextView folderSearchEd = (FolderSearchAutoCompleteTextView) contentView
                .findViewById(R.id.folderSearchEd);
        final ImageView folderSearchCancelIv = (ImageView) contentView.findViewById(R.id.folderSearchCancelIv);
        final ProgressBar folderSearchPb = (ProgressBar) contentView.findViewById(R.id.folderSearchPb);
        final ViewGroup homeVg = (ViewGroup) contentView.findViewById(R.id.homeVg);

        // setup folder search function
        FolderSearchAutoCompleteAdapter adapter = new FolderSearchAutoCompleteAdapter(getContext(), folderSearchEd,
                R.layout.file_copy_folder_search_autocomplete_item);
        // Suggestions start after two typed characters.
        folderSearchEd.setThreshold(2);
        folderSearchEd.setAdapter(adapter);
        folderSearchEd.setLoadingIndicator(folderSearchPb);
        folderSearchEd.setSearchFolders(searchFolderList);
        folderSearchEd.setDividerHide();
        folderSearchEd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    popup.dismiss();
                    final File item = (File) adapterView.getItemAtPosition(position);

                    // The path is navigated here when the picked folder's path starts with
                    // rootPath. Anything else is handed to the activity to locate.
                    if (item.getAbsolutePath().startsWith(rootPath)) {
                        // Folders under this fragment's root are browsed in place; others go to
                        // the host to locate.
                        navigateTo(item.getAbsolutePath());
                    } else {
                        activity.onFileLocated(item, null);
                    }
                } catch (Exception e) {
                    // Failures are logged and swallowed so the popup never crashes the screen.
                    ErrorLogger.log(e);
                }
            }
        });
        folderSearchCancelIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel icon works in two steps: with text present it clears the field, and
                // on an empty field it closes the popup.
                if (TextUtils.isEmpty(folderSearchEd.getText().toString())) {
                    try {
                        popup.dismiss();
                        return;
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
                folderSearchEd.setText("");
            }
        });
        homeVg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home row reloads from the root path before the popup closes.
                reloadCurrentFolder();
                try {
                    popup.dismiss();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }


    /**
     * sort popup
     */
    private void showSortPopup(View anchorView, boolean isDrop, int gravity) {
        // get default background color from theme
        TypedValue colorType = new TypedValue();
        Resources.Theme theme = getActivity().getTheme();
        theme.resolveAttribute(android.R.attr.windowBackground, colorType, true);
        // White is the fallback when the theme's window background is not a plain color.
        int bgColor = Color.WHITE;
        if (colorType.type >= TypedValue.TYPE_FIRST_COLOR_INT
            && colorType.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            bgColor = colorType.data;
        }
        // inflate and init content view.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.local_file_fragment_sort_popup, null);
        // The resolved theme color is painted on the content, while the popup's own background
        // stays transparent.
        contentView.setBackgroundColor(bgColor); // paint background color
        final PopupWindow popup = new PopupWindow(contentView,
            (int) DisplayUtil.dpToPx(getContext(), 200), ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Under an action bar item the popup drops 5 dp below it; otherwise it is placed at the
        // anchor's bottom edge in window coordinates, using the given gravity.
        if (isDrop) {
            popup.showAsDropDown(anchorView, 0, (int) DisplayUtil.dpToPx(getContext(), 5));
        } else {
            int[] xy = new int[2];
            anchorView.getLocationInWindow(xy); // get (x, y)
            // Example: an address bar at window y 200 and 48 px tall gives a y offset of 248.
            popup.showAtLocation(anchorView, gravity, 0, xy[1] + anchorView.getHeight());
        }
        popup.setFocusable(true);
        popup.update();

        final RadioButton defaultSortRB = (RadioButton) contentView.findViewById(R.id.defaultSortRB);
        final RadioGroup sortByRG = (RadioGroup) contentView.findViewById(R.id.sortByRG);
        final RadioButton sortByNameRB = (RadioButton) contentView.findViewById(R.id.sortByNameRB);
        final RadioButton sortByDateRB = (RadioButton) contentView.findViewById(R.id.sortByDateRB);
        final RadioButton sortBySizeRB = (RadioButton) contentView.findViewById(R.id.sortBySizeRB);
        final RadioButton sortByTypeRB = (RadioButton) contentView.findViewById(R.id.sortByTypeRB);
        final RadioGroup sortDirectRG = (RadioGroup) contentView.findViewById(R.id.sortDirectRG);
        final RadioButton sortAscRB = (RadioButton) contentView.findViewById(R.id.sortAscRB);
        final RadioButton sortDescRB = (RadioButton) contentView.findViewById(R.id.sortDescRB);
        // init status
        if (fileListResource.getFileListHelper().getSortMode() == 36) { // default (no sort)
            defaultSortRB.setChecked(true);
        } else {
            defaultSortRB.setChecked(false);
            // sort-direction
            if (fileListResource.getFileListHelper().getFolderFirst()) {
                sortDirectRG.check(R.id.sortAscRB);
            } else {
                sortDirectRG.check(R.id.sortDescRB);
            }

            // sort-type
            switch (fileListResource.getFileListHelper().getSortMode()) {
            case 32: // by name
                sortByRG.check(R.id.sortByNameRB);
                break;
            case 33: // by date
                sortByRG.check(R.id.sortByDateRB);
                break;
            case 34: // by size
                sortByRG.check(R.id.sortBySizeRB);
                break;
            case 35: // by type
                sortByRG.check(R.id.sortByTypeRB);
                break;
            }
        }

        // One listener serves all seven radios; each click recomputes the full sort mode from the
        // two groups and applies it at once.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                case R.id.defaultSortRB:
                    // The default choice closes the popup right away, unlike the other choices
                    // which leave it open for further tweaks.
                    popup.dismiss();
                    fileListResource.getFileListHelper().changeSortMode(36, true);
                    onRefresh2();
                    break;
                default:
                    // Any other choice unchecks the default; since it sits outside the two groups
                    // this is done by hand.
                    defaultSortRB.setChecked(false);
                    boolean ascending = fileListResource.getFileListHelper().getFolderFirst();
                    int sortType = fileListResource.getFileListHelper().getSortMode();
                    // When a sort type is picked first and no direction is checked yet, the
                    // current direction is filled in so both groups have a value.
                    switch (view.getId()) {
                    case R.id.sortByNameRB:
                    case R.id.sortByDateRB:
                    case R.id.sortBySizeRB:
                    case R.id.sortByTypeRB:
                        if (ascending) {
                            sortDirectRG.check(R.id.sortAscRB);
                        } else {
                            sortDirectRG.check(R.id.sortDescRB);
                        }
                        break;
                    }
                    // Likewise a direction picked first restores the current sort type in the
                    // other group; the 32 to 35 codes map to name, date, size and type as in the
                    // earlier switch.
                    switch (view.getId()) {
                    case R.id.sortAscRB:
                    case R.id.sortDescRB:
                        switch (sortType) {
                        case 32:
                            sortByRG.check(R.id.sortByNameRB);
                            break;
                        case 33:
                            sortByRG.check(R.id.sortByDateRB);
                            break;
                        case 34:
                            sortByRG.check(R.id.sortBySizeRB);
                            break;
                        case 35:
                            sortByRG.check(R.id.sortByTypeRB);
                            break;
                        }
                        break;
                    }
                    // The final values are read back from the groups; if neither type radio is
                    // checked, sortType keeps the helper's current mode.
                    int checkId = sortDirectRG.getCheckedRadioButtonId();
                    ascending = (checkId == R.id.sortAscRB);
                    checkId = sortByRG.getCheckedRadioButtonId();
                    switch (checkId) {
                    case R.id.sortByNameRB:
                        sortType = 32;
                        break;
                    case R.id.sortByDateRB:
                        sortType = 33;
                        break;
                    case R.id.sortBySizeRB:
                        sortType = 34;
                        break;
                    case R.id.sortByTypeRB:
                        sortType = 35;
                        break;
                    }
                    // The new mode is applied and the list reloads while the popup stays open.
                    fileListResource.getFileListHelper().changeSortMode(sortType, ascending);
                    onRefresh2();
                    break;
                }
            }
        };

        defaultSortRB.setOnClickListener(listener);
        sortByNameRB.setOnClickListener(listener);
        sortByDateRB.setOnClickListener(listener);
        sortBySizeRB.setOnClickListener(listener);
        sortByTypeRB.setOnClickListener(listener);
        sortAscRB.setOnClickListener(listener);
        sortDescRB.setOnClickListener(listener);
    }


    private void addBookmark(FileItem browserItem) {
        String path = browserItem.file.getAbsolutePath();
        String name = browserItem.file.getName();
        // Removing first means bookmarking the same path again leaves one entry with the latest
        // name.
        ImageViewerApp.getMainDatabase().getBookmarks().removeBookmark(path);

        ImageViewerApp.getMainDatabase().getBookmarks().addBookmark(path, name);

        // notification effect
        if (bookmarkMenuItem.getActionView() != null) {
            bookmarkMenuItem.getActionView().clearAnimation();
        }
        // Grows the bookmark icon to twice its size about its center over one second as a visual
        // confirmation.
        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setInterpolator(new AccelerateInterpolator());
        scaleAnim.setDuration(1000);
        bookmarkMenuItem.getActionView().startAnimation(scaleAnim);
    }


    private void reloadCurrentFolder() {
        if (StringUtils.isNotEmpty(rootPath)) {
            File f = new File(rootPath);
            if (f.exists()) {
                // always reload from root path.
                scrollStates.clear();
                loadDirectory(f);
            }
        }
    }


    /* Detail Files async task */

    private void startDetailTask(FileItem file) {
        detailFileTask = new DetailFileTask(getBaseActivity(), file);
        // The task gets a single null argument; its field lets cancelDetailTask stop it later.
        detailFileTask.startTask(new Void[]{null});
    }


    private void cancelDetailTask() {
        if (detailFileTask != null) {
            detailFileTask.stopTask();
        }
    }


    private void startDetailListTask(ArrayList<FileItem> files) {
        detailFileListTask = new DetailFileListTask(getBaseActivity(), files);
        detailFileListTask.startTask(new Void[]{null});
    }


    private void cancelDetailListTask() {
        if (detailFileListTask != null) {
            detailFileListTask.stopTask();
        }
    }

    /* Capacity Task Methods */

    private void startCapacityTask() {
        // With no root path there is nothing to measure and the task is not created.
        if (StringUtils.isNotEmpty(rootPath)) {
            capacityTask = new CapacityTask();
            capacityTask.startTask(new String[]{rootPath});
        }
    }


    private void cancelCapacityTask() {
        // Safe to call before any task was started; CapacityTask.cancelTask ignores tasks that
        // already finished.
        if (capacityTask != null)
            capacityTask.cancelTask();
    }


    private void updateStorageHeader(File currentDir) {
        if (storageHeaderView == null || currentDir == null)
            return;

        // The header is removed first and then added back only when every condition below holds.
        fileListAdapter.setHeaderView(null);
        // It appears only when a root path is set, the list uses the linear layout and the folder
        // shown is exactly the root.
        if (!StringUtils.isNotEmpty(rootPath) || !useLinearLayout
            || !rootPath.equals(currentDir.getAbsolutePath())) {
            return;
        }
        fileListAdapter.setHeaderView(storageHeaderView);
        // Values still at -1 are not shown; the task's result updates the header directly once it
        // arrives.
        if (capacityTotal >= 0 && capacityFree >= 0) {
            // storage capacity
            storageHeaderView.updateStorage(capacityTotal, capacityFree);
        }
    }


    public void resetToRootFolder() {
        // currentDir is reset to the root before loading, which also rebuilds the breadcrumbs and
        // header.
        currentDir = new File(rootPath);
        loadDirectory(currentDir);
    }


    public void copyFiles(String startPath, ArrayList<FileItem> items) {
        startCopyMoveActivity(startPath, items, true);
        // Selection mode ends right after starting the activity; when nothing is selected only the
        // toast appears and the mode still ends.
        finishSelectionMode(true);
    }


    public void moveFiles(String startPath, ArrayList<FileItem> items) {
        startCopyMoveActivity(startPath, items, false);
        finishSelectionMode(true);
    }


    private void startCopyMoveActivity(String startPath, ArrayList<FileItem> items, boolean isCopy) {
        // Only names are passed; the copy/move screen resolves them against startPath, the folder
        // they were selected in.
        ArrayList<String> fnames = new ArrayList<String>();
        if (items != null) {
            for (FileItem fi : items) {
                fnames.add(fi.name);
            }
        }
        if (fnames.size() == 0) {
            ToastUtil.showToastWithDuration(getContext(),
                getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        } else {
            String[] selFileNames = new String[fnames.size()];
            fnames.toArray(selFileNames);
            Intent intent = new Intent(getContext(), FileCopyMoveActivity.class);
            intent.putExtra("extra_current_folder", startPath);
            // larger name lists go through a cache file instead of the intent
            if (selFileNames.length > 10) {
                // Example: 11 selected names go to the "filecopymove_cache" store and the intent
                // carries no name array, while 10 names travel in the intent extra; on a cache
                // write failure the activity is not started.
                try {
                    CacheStore.saveStringArray(getContext(), "filecopymove_cache", selFileNames);
                } catch (IOException e) {
                    ErrorLogger.log(e);
                    String errmsg = e.getMessage();
                    if (StringUtils.isNotEmpty(errmsg)) {
                        ToastUtil.showToastWithDuration(getContext(), errmsg, Toast.LENGTH_SHORT);
                    }
                    return;
                }
            } else {
                intent.putExtra("extra_file_name_array", selFileNames);
            }
            intent.putExtra("extra_is_copy", isCopy);
            // Request code 1 is matched in onActivityResult, which locates the folder the other
            // screen reports back.
            startActivityForResult(intent, 1);
        }
    }


    private void createShortcut(FileItem browserItem) {
        Intent shortcutIntent = null;
        ShortcutActivity.ShortcutEntry[] entry = new ShortcutActivity.ShortcutEntry[1];
        // The factory fills entry[0] when a pinned shortcut can be requested; otherwise the
        // returned intent is sent as the launcher broadcast.
        shortcutIntent = ShortcutIntentFactory.createShortcutIntent(baseActivity, browserItem, entry);

        if (entry[0] != null) {
            ShortcutActivity.requestPinnedShortcut(baseActivity, entry[0].name, entry[0].icon,
                entry[0].path, entry[0].intent);
        } else {
            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            baseActivity.sendBroadcast(shortcutIntent);
        }
    }


    public void renameFiles(final ArrayList<FileItem> items) {
        if (items.size() == 0) {
            ToastUtil.showToastWithDuration(getContext(),
                getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        // Walks from last to first, so the last item is handled first and is the only one given
        // the refresh callback; the others pass neither refresh nor callback.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (i == items.size() - 1) {
                renameFile(items.get(i), false, new Runnable() {
                    @Override
                    public void run() {
                        onRefresh2();
                    }
                });
            } else {
                renameFile(items.get(i), false, null);
            }
        }
    }


    /**
     * Opens a text input dialog prefilled with the current name; the rename runs only when the
     * dialog hands back a new name through run.
     */
    public void renameFile(final FileItem item, final boolean refresh, final Runnable onDone) {
        final String title = getString(R.string.title_rename);
        final String msg = getString(R.string.msg_enter_new_name);
        final String edittext = item.name;
        // The warning text lists the characters a name may not contain.
        final String warn_msg = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

        DialogHelper.showTextInputDialogDefault(getContext(), title, msg,
            edittext, warn_msg, new TaskWithExtras() {
            @Override
            public void run(Object newFileName) {
                renameTo((String) newFileName);
            }


            public void renameTo(String newName) {
                try {
                    // A dialog can outlive the fragment, so a confirm after it is gone does
                    // nothing, not even onDone.
                    if (isGone()) {
                        return;
                    }
                    if (FileIntentHelper.isValidFileName(newName)) {
                        boolean exist = false;
                        File path2 = new File(currentDir + File.separator + newName);
                        // Renaming to a path that exists but is the same file is allowed, so only
                        // a clash with a different file is refused with a toast.
                        if (path2.exists() && !FileUtils2.isSamePath(item.file, path2)) {
                            exist = true;
                            String errmsg = String.format(getString(R.string.msg_exist_filename),
                                newName);
                            ToastUtil.showToastWithDuration(getContext(), errmsg, Toast.LENGTH_SHORT);
                        }
                        if (!exist) {
                            // The list refreshes only on a successful rename with refresh
                            // requested; renameFiles passes false and refreshes through onDone
                            // instead.
                            if (FileUtils.renameFileAndScan(getContext(), item.file, newName, true)
                                && refresh) {
                                onRefresh2();
                            }
                        }
                    }
                    // onDone runs after both success and refusal, including an invalid name, so a
                    // batch refresh still happens.
                    if (onDone != null) {
                        onDone.run();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }


    @Override
    protected void onCreateFolder() {
        final String title = getString(R.string.title_createfolder);
        final String msg = getString(R.string.msg_enter_directory_name);
        final String edittext = "";
        final String warn_msg = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
        // A one-element array lets the dialog report its checkbox state back into this method's
        // scope.
        final boolean[] checkedValue = new boolean[1];

        DialogHelper.showCheckBoxInputDialog(getContext(), title, msg, edittext, warn_msg, checkedValue,
            new TaskWithExtras() {
                @Override
                public void run(Object newFileName) {
                    createFolder((String) newFileName);
                }


                public void createFolder(String newFolder) {
                    try {
                        if (FileIntentHelper.isValidFileName(newFolder)) {
                            boolean exist = false;
                            // The new name is resolved against the current folder; an existing
                            // entry of either kind blocks creation with a toast.
                            File path2 = new File(currentDir + File.separator + newFolder);
                            if (path2.exists()) {
                                exist = true;
                                String errmsg = String.format(getString(R.string.msg_exist_filename),
                                    newFolder);
                                ToastUtil.showToastWithDuration(getContext(), errmsg, Toast.LENGTH_SHORT);
                            } else if (currentDir instanceof SafFile
                                && OtgFileUtils.exists(getContext(), path2.getAbsolutePath())) {
                                exist = true;
                                String errmsg = String.format(getString(R.string.msg_exist_filename),
                                    newFolder);
                                ToastUtil.showToastWithDuration(getContext(), errmsg, Toast.LENGTH_SHORT);
                            }
                            if (!exist) {
                                // The checkbox chooses between an empty file and a directory; the
                                // list refreshes only when creation succeeds.
                                if (checkedValue[0]) {
                                    // create empty file
                                    if (FileUtils.createFile(getContext(), currentDir, newFolder)) {
                                        onRefresh2();
                                    }
                                } else {
                                    // create directory
                                    if (FileUtils.createDirectory(getContext(), currentDir, newFolder)) {
                                        onRefresh2();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            });
    }


    /**
     * Shows which storage is listed and reloads the capacity header.
     */
    @Override
    public void onRefresh() {
        // Both storage types show which storage is listed and restart the capacity measurement;
        // other types do nothing here.
        if (fragmentType == FileListType.FILE_LIST) { // internal storage
            Snackbar.make(getView(), R.string.sdcard_status_it_is_internal_storage, Snackbar.LENGTH_SHORT).show();
            cancelCapacityTask();
            startCapacityTask();
        } else if (fragmentType == FileListType.EXTERNAL_SD_FILE_LIST) {
            Snackbar.make(getView(), R.string.sdcard_status_it_is_external_sdcard, Snackbar.LENGTH_SHORT).show();
            cancelCapacityTask();
            startCapacityTask();
        }
    }


    /**
     * Leaves selection mode.
     */
    @Override
    public void onReset() {
        finishSelectionMode(true);
    }


    @Override
    protected void onSelectModeChanged(boolean show) {
        // Selection mode changes also re-evaluate whether the capacity header should show.
        super.onSelectModeChanged(show);
        if (fileListAdapter != null) {
            updateStorageHeader(currentDir);
        }
    }


    /**
     * @see
     * android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are acted on; cancelled screens leave the list as it is.
        switch (resultCode) {
        case Activity.RESULT_OK:
            switch (requestCode) {
            case 1:
                // The copy/move screen may return the folder it ended in, which the host is asked
                // to locate.
                if (data != null && data.hasExtra("startpath")) {
                    String startpath = data.getStringExtra("startpath");
                    if (StringUtils.isNotEmpty(startpath)) {
                        if (browserListener != null) {
                            File startpathFile = new File(startpath);
                            browserListener.onFileLocated(startpathFile, null);
                        }
                    }
                }
                break;
            case 2:
                if (data != null && data.hasExtra("selected_file_on_bookmark")) {
                    String fpath = data.getStringExtra("selected_file_on_bookmark");
                    if (StringUtils.isNotEmpty(fpath)) {
                        if (browserListener != null) {
                            File tmp = new File(fpath);
                            // A bookmarked folder is located through the host, while a bookmarked
                            // file is opened directly from its parent folder.
                            if (tmp.isDirectory()) {
                                browserListener.onFileLocated(tmp, null);
                            } else {
                                FileItem bi = new FileItem(tmp);
                                // The item is marked as type 1 and its file info filled in before
                                // opening, as list rows would be.
                                bi.itemType = 1;
                                FileUtils2.fillFileInfo(ImageViewerApp.getInstance(), bi, true, 0);
                                listScrollController.openEntry(tmp.getParentFile(), bi, tmp, null,
                                    fileListResource.getFileListHelper().getSortOrder());
                            }
                        }
                    }
                }
                break;
            }
            break;
        }
    }

    /* CapacityTask */

    class CapacityTask extends CommonTask {
        /**
         * Set when the result is applied or the task is cancelled; once true, cancelTask does
         * nothing and the background steps stop early.
         */
        private boolean finished = false;

        /**
         * Written in the background by computeCapacity and read on the main thread by
         * applyCapacity after the task ends.
         */
        private long totalBytes = 0, freeBytes = 0;


        @Override
        protected Object doInBackground(Object[] params) {
            // The generic params are cast to the path array that startCapacityTask passes, whose
            // single element is the root path.
            return computeCapacity((String[]) params);
        }


        @Override
        protected void onPostExecute(Object result) {
            applyCapacity((Boolean) result);
        }


        /**
         * Returns a three-way result: false when stopped, null when the root cannot be read or is
         * not a folder, true when both sizes were measured.
         */
        protected Boolean computeCapacity(String... params) {
            // In case task was canceled in early stage.
            if (isStopped()) {
                return false;
            }

            File rootDir = new File(params[0]);
            if (!rootDir.canRead() || !rootDir.isDirectory()) {
                return null;
            }

            totalBytes = DeviceInfo.totalBytes(rootDir);
            // Checked again between the two measurements so a cancel during the first one skips
            // the second.
            if (isStopped()) {
                return false;
            }

            freeBytes = DeviceInfo.freeBytes(rootDir);
            return true;
        }


        protected void applyCapacity(Boolean result) {
            super.onPostExecute(result);
            try {
                if (result != null && result) {
                    final long usedBytes = totalBytes - freeBytes;
                    // Results are ignored unless the total is non-negative and free space does not
                    // exceed it.
                    if (totalBytes >= 0 && usedBytes >= 0) {
                        capacityTotal = totalBytes;
                        capacityFree = usedBytes;
                        if (storageHeaderView != null) {
                            storageHeaderView.updateStorage(capacityTotal, capacityFree);
                        }
                    }
                }
            } finally {
                // finished is set even if updating the header throws, so a later cancelTask
                // becomes a no-op.
                finished = true;
            }

        }


        public void cancelTask() {
            if (!finished) {
                finished = true;
                // Cancels without interrupting, so a measurement already under way runs to its end
                // and isStopped then stops the rest.
                cancel(false);
            }
        }


        private boolean isStopped() {
            // Covers both this task's own flag and the cancellation state of the underlying task.
            return finished || isCancelled();
        }
    }

}
