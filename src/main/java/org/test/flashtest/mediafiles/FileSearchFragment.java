/*
 * Shows file search results in two ways: a quick search run from the action-bar query by a
 * DBFileSearchTask or FastLocalFileSearchTask, and a full search handed to FullSearchService from
 * a floating action menu. Full-search progress arrives as EventBus events on the main thread, and
 * each event reloads the list from a copy of FullSearchService.fileResults. The searching flag
 * ties the parts together: it decides whether the stop popup is shown, whether back stops the
 * service, and whether the status bar stays dark. onStart registers for events and, when the
 * fragment was built with exec_from_srv, reattaches to a running service search or finishes the
 * activity; onStop unregisters.
 */
package org.test.flashtest.mediafiles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.astrotheme.filelist.FileListAdapter;
import org.dalvero.astrotheme.filelist2.AbstractFileListFragment;
import org.dalvero.zippertools.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.search.newsearch.DBFileSearchTask;
import org.test.flashtest.browser.search.newsearch.FastLocalFileSearchTask;
import org.test.flashtest.browser.search.newsearch.MediaSearcher;
import org.test.flashtest.browser.search.newsearch.SearchListener;
import org.test.flashtest.browser.search.newsearch.SearchOptions;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.mediafiles.fullsearch.LocalFileSearchDialog;
import org.test.flashtest.mediafiles.fullsearch.TextSearchOnLocalFileActivity2;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FileSearcher;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;

/**
 * Search screen fragment that reuses the inherited file list, selection mode and fab views, and
 * adds quick and full search plus the stop popup.
 */
public class FileSearchFragment extends AbstractFileListFragment implements View.OnClickListener {
    public static final String TAG4 = FileSearchFragment.class.getSimpleName();

    /**
     * Passed as the first argument of startSearch, which is the result limit, so quick searches
     * run with a limit of -1.
     */
    private final int defaultSearchId = -1;
    private DBFileSearchTask dbSearchTask;
    private FastLocalFileSearchTask fastSearchTask;
    private DetailFileTask detailTask;
    private DetailFileListTask detailListTask;

    /**
     * Set by expandFabMenu and collapseFabMenu; read by canPop, by onClick and by the collapse
     * animation's end callback.
     */
    private boolean fabMenuExpanded = false;

    /**
     * Last query that handleQuery acted on; a query equal to it is ignored, and showStopPopup
     * overwrites it with the full-search keyword.
     */
    private String searchText = "";
    private ViewTreeObserver.OnGlobalLayoutListener messageLayoutListener;
    /**
     * Options of the latest quick search, kept so that it can run again after a delete from
     * selection mode.
     */
    private SearchOptions currentSearch;

    /**
     * True while this fragment treats a FullSearchService search as running; showStopPopup and
     * stopFullSearch do nothing while it is false.
     */
    private boolean searching = false;
    private PopupWindow stopPopup;

    public static FileSearchFragment newInstance() {
        return new FileSearchFragment();
    }

    /**
     * The flag is stored under exec_from_srv and read in onStart to decide whether to reattach to
     * a service search.
     */
    public static FileSearchFragment newInstanceFromSrv(boolean bFromService) {
        FileSearchFragment fragment = new FileSearchFragment();
        Bundle args = new Bundle();
        args.putBoolean("exec_from_srv", bFromService);
        fragment.setArguments(args);
        return fragment;
    }

    public FileSearchFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The instance and its fields, such as searching and searchText, survive activity
        // recreation, but onDestroyView still runs and cancels quick searches and detail tasks.
        setRetainInstance(true);
        initFileListResource();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the inherited filter controls in the address bar, because queries here come only
        // from the action-bar SearchView.
        View addressLayout = view.findViewById(R.id.addressBarLayout);
        if (addressLayout != null) {
            SearchView searchView = (SearchView) addressLayout.findViewById(R.id.filterSearch);
            if (searchView != null) {
                searchView.setVisibility(View.GONE);
            }
            ImageView filterIv = (ImageView) addressLayout.findViewById(R.id.filterIv);
            if (filterIv != null) {
                filterIv.setVisibility(View.GONE);
            }
        }
        // Only the search fab stays visible; the empty view shows until results arrive, and the
        // fab and its two menu rows all route to onClick.
        createFolderFab.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        searchFab.setVisibility(View.VISIBLE);
        searchFab.setOnClickListener(this);
        powerSearchLayout.setOnClickListener(this);
        textSearchLayout.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().getSupportActionBar().setTitle(getString(R.string.search));
        getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBusHelper.register(this);

        // Reattach path, taken only for fragments made with exec_from_srv; an active FILE_SEARCH
        // brings back the stop popup, and any other state stops the service.
        if (getArguments() != null && getArguments().getBoolean("exec_from_srv", false)) {
            FullSearchService.SearchWork activeSearch = FullSearchService.getActiveSearch();
            if (activeSearch != null && activeSearch.type != null && activeSearch.type == FullSearchService.SearchCommand.FILE_SEARCH) {
                // When searching is already true, for example on a retained instance, no second
                // popup is made here; the posted check in onCreateOptionsMenu handles that case.
                if (!searching) {
                    searching = true;
                    showStopPopup(activeSearch.keyword);
                }
            } else {
                ErrorLogger.logMessage(TAG4, "call FullSearchService.stopMyService");
                FullSearchService.stopSearch(getContext());
            }

            // With a current service search the list shows its results so far; otherwise this
            // screen has nothing to show and the host activity finishes.
            FullSearchService.SearchWork currentSearch = FullSearchService.getCurrentSearch();
            if (searching && currentSearch != null) {
                // The results are copied into a new list, so the adapter holds its own ArrayList
                // rather than the service's collection.
                ArrayList<ImageItem> list = new ArrayList<>();
                list.addAll(FullSearchService.fileResults);
                showSearchResults(currentSearch.keyword, list);
            } else {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the register in onStart, so progress events reach this fragment only while it
        // is started; results found in between show up at the next event.
        EventBusHelper.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the service has stopped while the fragment was away, a null progress restores the
        // status bar and dismisses the popup without the overflow snackbar.
        if (!FullSearchService.isSearching()) { // search service is not running
            onSearchFinished(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the quick search and any detail tasks, and dismisses the popup, before the views
        // they use are gone.
        cancelSearch();
        cancelDetailTask();
        cancelDetailListTask();
        if (stopPopup != null) {
            stopPopup.dismiss();
        }
        getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        if (actionBarSearchView != null) {
            actionBarSearchView.clearFocus();
        }
    }

    @Override
    public boolean canPop() {
        boolean ret = false;

        // Back always stops a running full search first, even when it then only collapses the fab
        // menu.
        stopFullSearch();

        // An open fab menu takes the back press: it collapses and returns true; otherwise super
        // decides, but a true result becomes false while the search view is iconified.
        if (fabMenuExpanded) {
            fabMenuExpanded = false;
            collapseFabMenu();
            ret = true;
        } else {
            ret = super.canPop();
            if (ret && actionBarSearchView != null && actionBarSearchView.isIconified()) {
                ret = false;
            }
        }
        return ret;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The fab toggles the menu; the two menu rows start a full search dialog or open the text
        // search activity.
        if (searchFab == view) {
            if (!fabMenuExpanded) {
                expandFabMenu();
            } else {
                collapseFabMenu();
            }
        } else if (powerSearchLayout == view) {
            // Before the dialog opens, the screen is cleared: no message, no items, an empty query
            // and the empty view shown.
            collapseFabMenu();
            showMessage("");
            fileListAdapter.setItems(null);
            if (actionBarSearchView != null) {
                searchText = "";
                actionBarSearchView.setQuery("", false);
            }
            emptyView.setVisibility(View.VISIBLE);

            LocalFileSearchDialog.show(getBaseActivity())
                    .setListener(new LocalFileSearchDialog.LocalSearchListener() {
                        @Override
                        public void onSearch(String searchText, String path, boolean searchAllStorages, boolean searchSub, boolean ignoreCase, boolean includeFiles,
                                             boolean includeDirs, MediaSearcher.MatchMode matchMode, long minSize, long maxSize) {
                            // The trim applies to the dialog's parameter, which hides the field of
                            // the same name; a text made only of spaces starts nothing.
                            searchText = searchText.trim();
                            if (StringUtils.isNotEmpty(searchText)) {
                                Intent service = new Intent(getContext(), FullSearchService.class);
                                service.setAction(FullSearchService.SearchCommand.FILE_SEARCH.getValue());
                                service.putExtra(FullSearchService.ExtraKey.SEARCH_WORD.getValue(), searchText);
                                service.putExtra(FullSearchService.ExtraKey.TARGET_FOLDER.getValue(), path);
                                service.putExtra(FullSearchService.ExtraKey.ALL_STORAGE_SEARCH.getValue(), searchAllStorages);
                                service.putExtra(FullSearchService.ExtraKey.INCLUDE_SUBFOLDER.getValue(), searchSub);
                                service.putExtra(FullSearchService.ExtraKey.IGNORE_CASE.getValue(), ignoreCase);
                                service.putExtra(FullSearchService.ExtraKey.INCLUDE_FILE.getValue(), includeFiles);
                                service.putExtra(FullSearchService.ExtraKey.INCLUDE_FOLDER.getValue(), includeDirs);
                                // The match mode is sent as its enum ordinal, so the service must
                                // read it back with the same MatchMode order.
                                service.putExtra(FullSearchService.ExtraKey.SEARCH_TEXT_PART.getValue(), matchMode.ordinal());
                                service.putExtra(FullSearchService.ExtraKey.MIN_FILE_SIZE.getValue(), minSize);
                                service.putExtra(FullSearchService.ExtraKey.MAX_FILE_SIZE.getValue(), maxSize);
                                // No file extension filter is sent for this kind of search.
                                service.putExtra(FullSearchService.ExtraKey.FILE_EXTS.getValue(), "");
                                getContext().startService(service);
                                // The service is started before the flag is set, and showStopPopup
                                // needs the flag true to show anything.
                                searching = true;
                                showStopPopup(searchText);
                            }
                        }
                    });
        } else if (textSearchLayout == view) {
            collapseFabMenu();
            if (actionBarSearchView != null) {
                actionBarSearchView.clearFocus();
            }

            // Text search runs in its own activity, and this activity finishes after starting it.
            Intent intent = new Intent(getContext(), TextSearchOnLocalFileActivity2.class);
            intent.putExtra("is_lightmode", true);
            // From Lollipop on, the textSearchFab view is shared with the new activity under the
            // transition name from resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), getView().findViewById(R.id.textSearchFab),
                        getString(R.string.shared_activity_image_trans));
                startActivity(intent, options.toBundle());
            } else {
                startActivity(intent);
            }

            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Override
    protected void onPathChanged(File path) {
    }

    /**
     * Replaces everything in pathContainer with one centered TextView as wide as the container's
     * parent. When the parent has no width yet, the view starts as wrap_content and the layout
     * listener widens it later. The previous listener is removed first, so at most one listener
     * made here stays on the parent's observer across repeated calls.
     */
    private void showMessage(CharSequence str) {
        pathContainer.removeAllViews();

        int parentWidth = 0;
        if (pathContainer.getParent() != null && pathContainer.getParent() instanceof View) {
            final View parentView = (View) pathContainer.getParent();
            parentWidth = parentView.getWidth();
            if (messageLayoutListener != null) {
                parentView.getViewTreeObserver().removeGlobalOnLayoutListener(messageLayoutListener);
            }
            messageLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        // Using a ViewTreeObserver that is no longer alive throws, so the width is
                        // fixed only on a live observer and while the message view still exists.
                        if (parentView.getViewTreeObserver().isAlive() && pathContainer.getChildCount() > 0) {
                            View child = pathContainer.getChildAt(0);
                            if (child != null) {
                                int width = parentView.getWidth();
                                // Only a changed width asks for layout again; otherwise each
                                // layout would start the next one without end.
                                if (width > 0 && child.getLayoutParams().width != width) {
                                    child.getLayoutParams().width = width;
                                    child.requestLayout();
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            };
            parentView.getViewTreeObserver().addOnGlobalLayoutListener(messageLayoutListener);
        }
        // Parent width of 0 means the parent has not been measured yet; for example, 0 gives
        // wrap_content now and the listener later sets 1080 once the parent is 1080 px wide.
        TextView tvView = new TextView(pathContainer.getContext());
        tvView.setGravity(Gravity.CENTER);
        if (parentWidth > 0) {
            tvView.setLayoutParams(new ViewGroup.MarginLayoutParams(parentWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            tvView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        tvView.setText(str);
        pathContainer.addView(tvView);
    }

    @Override
    protected boolean onItemLongClick(final View view, int position, Object obj) {
        if (obj != null && obj instanceof ImageItem) {
            ImageItem imgItem = (ImageItem) obj;
            // Items whose position field is 2 are not selected; a long press shows their detail
            // instead, cancelling any detail task still running.
            if (imgItem.position != 2) {
                imgItem.selected = !imgItem.selected;
                view.setSelected(imgItem.selected);

                // The first long press starts selection mode; later ones only toggle the item and
                // update the title.
                if (actionMode == null) {
                    startSelectionMode();
                }
                fileListAdapter.notifyDataSetChanged();
                if (fileListAdapter != null) {
                    updateSelectionTitle();
                }
            } else if (imgItem.position == 2) {
                if (fileListAdapter != null) {
                    cancelDetailTask();
                    cancelDetailListTask();
                    showFileDetail(imgItem);
                }
            }
        }
        return true;
    }

    @Override
    protected void onItemClick2(final View v, int mainpos, Object obj) {
        if (obj instanceof ImageItem) {
            if (actionBarSearchView != null) {
                actionBarSearchView.clearFocus();
            }
            ImageItem item = (ImageItem) obj;
            File itemFile = new File(item.path);
            // A tap on an item whose file no longer exists does nothing.
            if (itemFile.exists()) {
                // While selection mode is on, a tap toggles selection like a long press, except
                // for position 2 items.
                if (actionMode != null) {
                    if (item.position != 2) {
                        item.selected = !item.selected;
                        v.setSelected(item.selected);
                        fileListAdapter.notifyDataSetChanged();
                        updateSelectionTitle();
                    }
                } else {
                    // A file opens through listScrollController, with the row's thumbnail view
                    // taken from its view holder tag when present; a folder opens a new ScrollMain
                    // rooted at that folder.
                    if (itemFile.isFile()) {
                        finishSelectionMode(true);
                        ImageView thumbIv = null;
                        Object tagObj = v.getTag(R.id.itemViewHolder);
                        if (tagObj != null && tagObj instanceof FileListAdapter.ItemViewHolder) {
                            FileListAdapter.ItemViewHolder holder = (FileListAdapter.ItemViewHolder) tagObj;
                            thumbIv = holder.thumbView;
                        }
                        listScrollController.openCachedEntry(currentDir, item, item.cacheFile, thumbIv, fileListResource.getFileListHelper().getSortOrder());
                    } else if (itemFile.isDirectory()) {
                        Intent intent = new Intent(getBaseActivity(), ScrollMain.class);
                        intent.putExtra("browserroot", itemFile.getAbsolutePath());
                        intent.putExtra("startpath", itemFile.getAbsolutePath());
                        getBaseActivity().startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    protected void onHomeClick() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Builds the search menu and wires the SearchView; actionBarSearchView and searchMenuItem
        // are inherited fields that other methods read.
        inflater.inflate(R.menu.atheme_file_search_menu, menu);
        searchMenuItem = menu.findItem(R.id.menu_search);
        // Both callbacks return true, so the search item is free to expand and collapse; they only
        // log.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                ErrorLogger.logTrace(TAG4, "onMenuItemActionExpand " + item.getItemId());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ErrorLogger.logTrace(TAG4, "onMenuItemActionCollapse " + item.getItemId());
                return true;
            }
        });
        actionBarSearchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        actionBarSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                handleQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                handleQuery(newText);
                return true;
            }

            // Both submit and text change land here, and the equality check keeps a submit of the
            // text just typed from starting the same search again. For example, typing a then ab
            // starts two searches, the second cancelling the first, and submitting ab then does
            // nothing.
            private void handleQuery(String newText) {
                if (!newText.equals(searchText)) {
                    searchText = newText;
                    // Any running quick search is cancelled before a new one starts or the list is
                    // cleared, so late results of an older query do not replace newer ones.
                    cancelSearch();

                    if (StringUtils.isNotEmpty(newText)) {
                        // The options search from the external storage root, match names that
                        // contain the text and sort by name ascending; the other positional values
                        // are passed as shown.
                        currentSearch = new SearchOptions(newText, true, defaultSearchId, true,
                                Environment.getExternalStorageDirectory(), true, MediaSearcher.MatchMode.CONTAINS, MediaSearcher.SortOrder.NAME_ASC, true, false, 0, 0);
                        startSearch(defaultSearchId, currentSearch);
                    } else {
                        showMessage("");
                        fileListAdapter.setItems(null);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        actionBarSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search view leaves the screen: it pops the fragment, or falls back
                // to the activity's back handling.
                if (!popFragment() && baseActivity != null) {
                    baseActivity.onBackPressed();
                }
                return true;
            }
        });
        actionBarSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Clicking the search button in code opens the query field as soon as the menu is built,
        // with the search string as its hint.
        View searchIV = actionBarSearchView.findViewById(R.id.search_button);
        if (searchIV != null) {
            searchIV.performClick();
            View searchAutoTV = actionBarSearchView.findViewById(R.id.search_src_text);
            if (searchAutoTV != null && searchAutoTV instanceof AutoCompleteTextView) {
                ((AutoCompleteTextView) searchAutoTV).setHint(R.string.search);
            }
        }

        // A full search still running after the view was recreated gets its stop bar back.
        actionBarSearchView.post(new Runnable() {
            @Override
            public void run() {
                // The popup comes back only while this fragment still flags a search, is not gone,
                // the service reports searching and no popup is showing.
                if (searching && !isGone() && FullSearchService.isSearching() && (stopPopup == null || !stopPopup.isShowing())) {
                    showStopPopup(searchText);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home pops this fragment, or finishes the activity when there is nothing to pop.
        boolean res = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!popFragment()) {
                    getBaseActivity().finish();
                }
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    protected void initAdapter() {
        // The adapter lists ImageItem rows; its filter is set to the keyword in showSearchResults.
        fileListAdapter = new FileListAdapter<ImageItem>(getContext(), fileListView, fileListResource);
    }

    @Override
    protected void startSelectionMode() {
        // Selection mode menu: delete, detail, open file position, select all and send. The mode
        // is kept in the inherited actionMode field, which item clicks check.
        actionMode = getBaseActivity().startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.atheme_file_search_menu_on_selectmode, menu);
                // Each new mode starts with allSelected false, so the first select-all tap selects
                // everything.
                allSelected = false;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false; // Return false if nothing is done
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_delete:
                        if (fileListAdapter != null) {
                            // Deletion is left to the inherited deleteSelected; the callback
                            // reruns the last quick search to refresh the list.
                            deleteSelected(fileListAdapter.getItems(), new Runnable() {
                                @Override
                                public void run() {
                                    // After a delete, the last quick search, if any, runs
                                    // again, but only while the fragment is still in use.
                                    if (!isGone() && currentSearch != null) {
                                        startSearch(defaultSearchId, currentSearch);
                                    }
                                }
                            });
                        }
                        break;
                    case R.id.menu_detail:
                        if (fileListAdapter != null) {
                            cancelDetailTask();
                            cancelDetailListTask();
                            ArrayList<ImageItem> list = fileListAdapter.getSelectedItems();
                            // One selected item gets the single-file detail, two or more the list
                            // detail, and none nothing.
                            if (list.size() == 1) {
                                showFileDetail(list.get(0));
                            } else if (list.size() > 1) {
                                showFileListDetail(list);
                            }
                        }
                        break;
                    case R.id.menu_open_filepos: {
                        // Works only with exactly one selected item whose cacheFile has an
                        // existing parent folder.
                        if (getBaseActivity() != null && fileListAdapter != null && fileListAdapter.getSelectedCount() == 1) {
                            ArrayList<ImageItem> list = fileListAdapter.getSelectedItems();
                            if (list.size() == 1) {
                                File parentFolder = null;
                                ImageItem imgItem = list.get(0);
                                if (imgItem.cacheFile != null) {
                                    parentFolder = imgItem.cacheFile.getParentFile();
                                    if (parentFolder != null && parentFolder.exists()) {
                                        Intent intent = new Intent(getBaseActivity(), ScrollMain.class);
                                        intent.putExtra("browserroot", parentFolder.getAbsolutePath());
                                        intent.putExtra("startpath", parentFolder.getAbsolutePath());
                                        // ScrollMain opens at the parent folder and gets the file
                                        // name to focus.
                                        intent.putExtra("file_to_focus", imgItem.cacheFile.getName());
                                        boolean isIntentSafe = false;

                                        // resolveActivityInfo gives null when no activity can take
                                        // the intent; then the intent goes back to the caller as a
                                        // RESULT_OK result and this activity finishes.
                                        isIntentSafe = intent.resolveActivityInfo(getActivity().getPackageManager(), 0) != null;

                                        if (isIntentSafe) {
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
                        }
                    }
                    break;
                    case R.id.menu_select_all: {
                        // Select all acts as a toggle: a second tap deselects everything; the
                        // title is updated in both cases.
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
                    }
                    break;
                    case R.id.menu_send:
                        if (fileListAdapter != null) {
                            sendSelected(fileListAdapter.getItems());
                        }
                        break;
                }
                // Every action returns false, including those handled above.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The field is cleared so the next long press starts a new mode, and every item is
                // deselected.
                actionMode = null;
                allSelected = false;
                if (fileListAdapter != null) {
                    fileListAdapter.deselectAll();
                }
            }
        });
        if (fileListAdapter != null) {
            updateSelectionTitle();
        }
    }

    /**
     * Runs one quick search: ends selection mode, shows the progress bar and starts a task that
     * reports through the listener. The MediaStore task is used when
     * MediaSearcher.canAccessDataColumn allows it, and the local file scan otherwise. Any
     * exception is logged and not rethrown.
     */
    private void startSearch(int maxCount, final SearchOptions options) {
        try {
            finishSelectionMode(true);
            emptyView.setVisibility(View.GONE);
            searchProgressBar.setVisibility(View.VISIBLE);
            // A folders-only search always runs with the limit -1; quick searches already pass -1
            // through defaultSearchId.
            if (options.includeFiles == false && options.includeFolders == true) {
                maxCount = -1; // no result limit
            }
            SearchListener listener = new SearchListener() {
                @Override
                public void onResults(ArrayList<ImageItem> list) {
                    // Results that arrive after the activity starts finishing are dropped.
                    if (baseActivity != null && !baseActivity.isFinishing()) {
                        showSearchResults(options.keyword, list);
                    }
                }

                @Override
                public void onProgress(int percent) {

                }
            };

            if (MediaSearcher.canAccessDataColumn(getContext())) {
                dbSearchTask = new DBFileSearchTask(maxCount, options, listener);
                dbSearchTask.startTask(new Void[]{(Void) null});
            } else {
                fastSearchTask = new FastLocalFileSearchTask(maxCount, options, listener);
                fastSearchTask.startTask(new Void[]{(Void) null});
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Fills the list and shows a header of the keyword in bold, a dash and the result count. For
     * example, keyword pic with 1234 items gives pic - 1,234, where the bold span covers the first
     * 3 characters. It also hides the progress bar and shows the empty view only when the list is
     * empty.
     */
    private void showSearchResults(String keyword, ArrayList<ImageItem> list) {
        fileListAdapter.setFilter(keyword);
        fileListAdapter.setItems(list);
        // The %,d format groups digits with the separator of the default locale.
        String countStr = String.format("%,d", list.size());
        String message = String.format("%s - %s", keyword, countStr);
        SpannableStringBuilder spn = new SpannableStringBuilder(message);
        // The span ends at keyword.length(), so the bold part never reaches the count.
        spn.setSpan(new StyleSpan(Typeface.BOLD), 0, keyword.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        showMessage(spn);
        searchProgressBar.setVisibility(View.GONE);

        if (list.size() > 0) {
            if (emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (emptyView.getVisibility() != View.VISIBLE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks whichever quick search task exists to stop and hides the progress bar; the task fields
     * keep their values.
     */
    private void cancelSearch() {
        if (dbSearchTask != null) {
            dbSearchTask.cancelSearch();
        }
        if (fastSearchTask != null) {
            fastSearchTask.cancelSearch();
        }
        searchProgressBar.setVisibility(View.GONE);
    }

    /**
     * Each call replaces detailTask, so callers cancel the previous one first, as the long-press
     * and menu paths do.
     */
    private void showFileDetail(ImageItem item) {
        detailTask = new DetailFileTask(getBaseActivity(), item);
        detailTask.startTask(new Void[]{(Void) null});
    }

    private void cancelDetailTask() {
        if (detailTask != null) {
            detailTask.cancel();
        }
    }

    /**
     * Same pattern as showFileDetail, for several selected items at once.
     */
    private void showFileListDetail(ArrayList<ImageItem> list) {
        detailListTask = new DetailFileListTask(getBaseActivity(), list);
        detailListTask.startTask(new Void[]{(Void) null});
    }

    private void cancelDetailListTask() {
        if (detailListTask != null) {
            detailListTask.cancel();
        }
    }

    /**
     * Rotates the fab by 180 degrees and slides the two menu rows up by 114 dp and 64 dp, so they
     * stack above it.
     */
    private void expandFabMenu() {
        fabMenuExpanded = true;

        searchFab.animate().rotation(180.0F);

        //show two layouts
        powerSearchLayout.setVisibility(View.VISIBLE);
        textSearchLayout.setVisibility(View.VISIBLE);

        powerSearchLayout.animate().translationY(-DisplayUtil.dpToPx(114.0F));
        textSearchLayout.animate().translationY(-DisplayUtil.dpToPx(64.0F));
    }

    /**
     * Slides the rows back and hides them when the text row's animation ends. The listener set
     * here stays on that view's animator for later animations, including the next expand, so it
     * hides the rows only if the menu is still collapsed when an animation ends.
     */
    private void collapseFabMenu() {
        fabMenuExpanded = false;

        searchFab.animate().rotation(0.0F);

        powerSearchLayout.animate().translationY(0.0F);
        textSearchLayout.animate().translationY(0.0F).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!fabMenuExpanded) {
                    powerSearchLayout.setVisibility(View.GONE);
                    textSearchLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Only a search this fragment flagged as running is stopped; the flag clears before the
     * service call.
     */
    private void stopFullSearch() {
        if (searching) {
            searching = false;
            FullSearchService.stopSearch(getContext());
        }
    }

    /**
     * Shows the stop bar only while searching is true. searchText is set to the keyword before
     * setQuery, so the query change that setQuery fires matches it and handleQuery starts no quick
     * search.
     */
    private void showStopPopup(final String keyword) {
        if (searching) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, the status bar stays dark while the full search runs; the stop
                // button and onSearchFinished set it back.
                getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.power_file_search_status_dark_status_bar));
            }

            if (actionBarSearchView != null) {
                actionBarSearchView.clearFocus();
                searchText = keyword;
                actionBarSearchView.setQuery(keyword, false);
                emptyView.setVisibility(View.VISIBLE);
            }

            View view = LayoutInflater.from(getContext()).inflate(R.layout.search_local_file_stop_popup, null);
            TextView keywordTv = (TextView) view.findViewById(R.id.titleTv);
            ImageView stopIv = (ImageView) view.findViewById(R.id.stopIv);

            keywordTv.setText(keyword);
            // The popup gets the theme's action bar height when that attribute resolves to a
            // positive size, and wraps its content otherwise.
            int h = -1;
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                h = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
            if (h > 0) {
                stopPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, h);
            } else {
                stopPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // The popup appears at the top of the window that holds the search view.
            stopPopup.showAtLocation(actionBarSearchView, Gravity.TOP, 0, 0);
            stopPopup.update();

            // Stopping from the popup stops the service, clears the flag and restores the status
            // bar; a failure to dismiss is only logged.
            stopIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FullSearchService.stopSearch(getContext());
                    searching = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                    }

                    try {
                        stopPopup.dismiss();
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Receives bus events on the main thread and handles only FullLocalFileSearch events that
     * carry a FileSearcher.FileSearchProgress. Each of the four statuses reloads the list from a
     * fresh copy of FullSearchService.fileResults, labelled with progress.path; End also calls
     * onSearchFinished.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.BusEvent event) {
        if (event != null && !event.isHandled()) {
            switch (event.type) {
                case FullLocalFileSearch: {
                    if (event.data != null && event.data instanceof FileSearcher.FileSearchProgress) {
                        FileSearcher.FileSearchProgress progress = (FileSearcher.FileSearchProgress) event.data;
                        switch (progress.status) {
                            case Start:
                            case Update:
                            case OverFound:
                            case End: {
                                ArrayList<ImageItem> list = new ArrayList<>();
                                list.addAll(FullSearchService.fileResults);
                                showSearchResults(progress.path, list);
                                if (progress.status == FileSearcher.FileSearchStatus.End) {
                                    onSearchFinished(progress);
                                }
                            }
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Ends the full search display: restores the status bar color from Lollipop on and dismisses
     * the popup; searching is left unchanged here.
     */
    private void onSearchFinished(FileSearcher.FileSearchProgress progress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        try {
            if (stopPopup != null) {
                stopPopup.dismiss();
            }

            if (progress != null && progress.overflow) {
                // The count 1000 is formatted into the limit message, which is shown only when an
                // End progress reports overflow.
                String msg = String.format(getString(R.string.msg_search_result_is_limited_to_maxcount), 1000);
                Snackbar.make(getView(), msg, Snackbar.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
}
