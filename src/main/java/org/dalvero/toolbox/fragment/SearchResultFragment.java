/*
 * Searches files by a keyword typed into the action bar SearchView and shows the matches in the
 * list inherited from AbstractFileListFragment. Creating the options menu expands the search view;
 * each new, distinct query cancels the running DBFileSearchTask and starts another through
 * startSearch. When results arrive they fill the adapter, and a bold "keyword - count" header is
 * placed in pathContainer. Long clicks open an action mode for deleting, detailing, locating,
 * selecting all or sending items, and the last searchOptions is reused to refresh after a delete.
 * The host activity must implement FileLocateListener, and every task is cancelled in
 * onDestroyView.
 */
package org.dalvero.toolbox.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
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
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.astrotheme.filelist.FileListAdapter;
import org.dalvero.astrotheme.filelist2.AbstractFileListFragment;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.search.newsearch.DBFileSearchTask;
import org.test.flashtest.browser.search.newsearch.MediaSearcher;
import org.test.flashtest.browser.search.newsearch.SearchListener;
import org.test.flashtest.browser.search.newsearch.SearchOptions;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;

/**
 * Fragment that searches files by name and lists the results
 */
public class SearchResultFragment extends AbstractFileListFragment {
    /**
     * Log tag used when the search menu item is expanded or collapsed.
     */
    public static final String TAG2 = SearchResultFragment.class.getSimpleName();
    protected File currentDir2;
    /**
     * Search, detail and detail-list tasks are kept in fields so that onDestroyView and a new
     * request can stop them.
     */
    private DBFileSearchTask dbSearchTask;
    private DetailFileTask detailTask;
    private DetailFileListTask detailListTask;
    /**
     * Options of the last non-empty query; the delete action reuses them to run the same search
     * again.
     */
    private SearchOptions searchOptions;

    /**
     * The value -1 is passed both as DBFileSearchTask's file type and inside SearchOptions;
     * startSearch also forces it when only folders are requested.
     */
    private final int noMode = -1;
    /**
     * Zero means no override: onCreateView applies the colour only when it is non-zero.
     */
    private int backgroundColor = 0;

    /**
     * Implemented by the host activity and called by the "open file position" action with the
     * selected file's parent folder and its name.
     */
    public static interface FileLocateListener {
        void onFileLocated(File parentFolder, String filename);
    }

    private FileLocateListener fileLocateListener;

    /**
     * Kept so that each showEmptyMessage call can remove the previous listener before adding a new
     * one; otherwise the listeners would pile up on the parent's ViewTreeObserver.
     */
    private ViewTreeObserver.OnGlobalLayoutListener emptyMessageLayoutListener;

    /**
     * The colour goes into the arguments bundle under "background_color", so a fragment the
     * framework recreates gets it back in onCreate.
     */
    public static SearchResultFragment newInstance(int backgorundColor) {
        SearchResultFragment f = new SearchResultFragment();
        Bundle b = new Bundle();
        b.putInt("background_color", backgorundColor);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key yields 0, which leaves the inherited background untouched.
            backgroundColor = getArguments().getInt("background_color", 0);
            initFileListResource();
        }

        setHasOptionsMenu(true);
        // Retaining the instance keeps the task fields and searchOptions across configuration
        // changes instead of rebuilding them.
        setRetainInstance(true);

        initFileListResource();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (backgroundColor != 0) {
            v.setBackgroundColor(backgroundColor);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        {
            // hide layout of search view
            View v = view.findViewById(R.id.addressBarLayout);
            if (v != null) {
                SearchView filterSearch = (SearchView) v.findViewById(R.id.filterSearch);
                if (filterSearch != null)
                    filterSearch.setVisibility(View.GONE);
            }

            // homeButton and createFolderFab are base-class fields read after super.onViewCreated;
            // if either were null here this would throw.
            homeButton.setVisibility(View.GONE);
            createFolderFab.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Turns on the up arrow, which onOptionsItemSelected handles as android.R.id.home;
        // onDestroyView turns it off again.
        getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping all three tasks here keeps their callbacks from working with a list view that
        // no longer exists.
        cancelSearch();
        cancelDetail();
        cancelDetailList();

        getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        if (actionBarSearchView != null) {
            actionBarSearchView.clearFocus();
        }
    }

    @Override
    public boolean canPop() {
        boolean canPop = super.canPop();

        // Refuses to pop while the search view is iconified, even if the base class would allow
        // it; the result is true only when the base allows it and the view is expanded or absent.
        if (canPop && actionBarSearchView != null && actionBarSearchView.isIconified()) {
            return false;
        }

        return canPop;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host context does not implement FileLocateListener.
        fileLocateListener = (FileLocateListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        fileLocateListener = null;
    }

    @Override
    protected void onPathChanged(File path) {
    }

    /**
     * Replaces pathContainer's content with one centred TextView stretched to the parent's width.
     * If the parent is not yet measured (width 0), the view starts as WRAP_CONTENT; the layout
     * listener then widens it once the parent has a width, e.g. 0 then 1080 gives a
     * 1080-pixel-wide label.
     */
    private void showEmptyMessage(CharSequence text) {
        // clean path container
        pathContainer.removeAllViews();

        // fit content view to parent width
        int cellWidth = 0;
        if (pathContainer.getParent() != null && pathContainer.getParent() instanceof View) {
            final View parent = (View) pathContainer.getParent();
            cellWidth = parent.getWidth();
            if (emptyMessageLayoutListener != null) {
                // removeGlobalOnLayoutListener is the older name for removing a listener; it drops
                // the listener added by the previous call.
                parent.getViewTreeObserver().removeGlobalOnLayoutListener(emptyMessageLayoutListener);
            }
            emptyMessageLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        if (parent.getViewTreeObserver().isAlive() && pathContainer.getChildCount() > 0) {
                            View v = pathContainer.getChildAt(0);
                            if (v != null) {
                                int w = parent.getWidth();
                                // Changing the width only when it differs avoids requesting layout
                                // again on every global layout pass.
                                if (w > 0 && v.getLayoutParams().width != w) {
                                    v.getLayoutParams().width = w;
                                    v.requestLayout();
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.printException(e);
                    }
                }
            };
            parent.getViewTreeObserver().addOnGlobalLayoutListener(emptyMessageLayoutListener);
        }

        TextView tv = new TextView(pathContainer.getContext());
        tv.setGravity(Gravity.CENTER);
        // MarginLayoutParams are used so pathContainer can accept the params whatever margins its
        // layout type supports.
        tv.setLayoutParams(cellWidth > 0 ? new ViewGroup.MarginLayoutParams(cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT) : new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setText(text);

        pathContainer.addView(tv);
    }

    /**
     * Long Click event listener
     */
    @Override
    protected boolean onItemLongClick(View view, int position, Object item) {
        // Items whose position field equals 2 are left out of selection; any other item toggles
        // its selected flag and the row's selected state.
        if (item != null && item instanceof ImageItem) {
            ImageItem ii = (ImageItem) item;
            if (ii.position == 2) {
                // this item can't be selected
            } else {
                ii.selected = !ii.selected;
                view.setSelected(ii.selected);
                // The first selected item opens the action mode; later long clicks only toggle the
                // selection.
                if (actionMode == null) {
                    startSelectionMode();
                }
                fileListAdapter.notifyDataSetChanged();
                if (fileListAdapter != null)
                    updateSelectionTitle();
            }
        }

        return true;
    }

    /**
     * Click event listener
     */
    @Override
    protected void onItemClick2(View view, int position, Object item) {
        // While the action mode is active a click toggles selection like a long click; otherwise
        // clicking an existing regular file ends the selection mode and opens it. Paths that no
        // longer exist are ignored.
        if (item instanceof ImageItem) {
            if (actionBarSearchView != null) {
                actionBarSearchView.clearFocus();
            }

            ImageItem ii = (ImageItem) item;
            File srcFile = new File(ii.path);
            if (srcFile.exists()) {
                if (actionMode != null) {
                    if (ii.position == 2) {
                        // this item can't be selected
                    } else {
                        ii.selected = !ii.selected;
                        view.setSelected(ii.selected);
                        fileListAdapter.notifyDataSetChanged();
                        updateSelectionTitle();
                    }
                } else {
                    if (srcFile.isFile()) {
                        finishSelectionMode(true);
                        ImageView imageView = null;
                        // The thumbnail view comes from the row's view holder tag, if present, and
                        // is handed to openCachedEntry along with the current sort order.
                        Object tag = view.getTag(R.id.itemViewHolder);
                        if (tag != null && tag instanceof FileListAdapter.ItemViewHolder) {
                            imageView = ((FileListAdapter.ItemViewHolder) tag).thumbView;
                        }
                        listScrollController.openCachedEntry(currentDir2, ii, ii.cacheFile, imageView, fileListResource.getFileListHelper().getSortOrder());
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
        // Clearing first drops items that other menus contributed, so only the search menu is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.atheme_file_search_menu, menu);
        searchMenuItem = menu.findItem(R.id.menu_search);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                ErrorLogger.log(TAG2, "onMenuItemActionExpand " + item.getItemId());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ErrorLogger.log(TAG2, "onMenuItemActionCollapse " + item.getItemId());
                return true;
            }
        });

        actionBarSearchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        actionBarSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Remembers the last query so that repeated callbacks with the same text run no second
            // search: after typing "ab", submitting "ab" does nothing, because the text-change
            // callback already searched for it.
            private String lastQuery = "";

            @Override
            public boolean onQueryTextSubmit(String newText) {
                search(newText);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                collapseFilterSearch();
                search(newText);
                return true;
            }

            private void search(String keyword) {
                String newQuery = keyword.toString();
                // Any new text, including the empty string, cancels the running search before
                // starting another or clearing the list.
                if (!newQuery.equals(lastQuery)) {
                    lastQuery = newQuery;
                    // filter result
                    cancelSearch();
                    if (StringUtils.isNotEmpty(newQuery)) {
                        // Builds a name search for the keyword with CONTAINS matching and
                        // ascending name order, passing the external storage directory among its
                        // options.
                        searchOptions = new SearchOptions(newQuery, true, noMode, true, Environment.getExternalStorageDirectory(), true, MediaSearcher.MatchMode.CONTAINS, MediaSearcher.SortOrder.NAME_ASC, true, false, 0, 0);
                        startSearch(noMode, searchOptions);
                    } else {
                        // clear search result
                        showEmptyMessage("");
                        fileListAdapter.setItems((ArrayList<ImageItem>) null);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // closeButtonListener
        actionBarSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // back to previous fragment
                popFragment();
                return true;
            }
        });

        // SearchClick
        actionBarSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // modify inner widget
        View v = actionBarSearchView.findViewById(R.id.search_button);
        if (v != null) {
            v.performClick();
            v = actionBarSearchView.findViewById(R.id.search_src_text);
            if (v != null && v instanceof AutoCompleteTextView) {
                ((AutoCompleteTextView) v).setHint(R.string.search);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // If there is nothing to pop back to, the hosting activity is finished instead.
                if (!popFragment()) {
                    getBaseActivity().finish();
                }
                ret = true;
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
        // Selection-mode actions work on the adapter's selected items; destroying the mode clears
        // every selection.
        actionMode = getBaseActivity().startSupportActionMode(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.atheme_file_search_menu_on_selectmode, menu);
                allSelected = false;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the action mode that the menu was not changed on
                // preparation.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_delete:
                        if (fileListAdapter != null) {
                            // After deletion the same search runs again, unless the fragment is
                            // gone, so removed files drop out of the list.
                            deleteSelected(fileListAdapter.getItems(), new Runnable() {
                                @Override
                                public void run() {
                                    if (!isGone()) {
                                        startSearch(noMode, searchOptions);
                                    }
                                }
                            });
                        }
                        break;
                    case R.id.menu_detail:
                        if (fileListAdapter != null) {
                            cancelDetail();
                            cancelDetailList();
                            // Exactly one selected item shows a single detail; two or more show
                            // the list version; none does nothing.
                            ArrayList<ImageItem> selectedList = fileListAdapter.getSelectedItems();
                            if (selectedList.size() == 1) {
                                showDetail(selectedList.get(0));
                            } else if (selectedList.size() > 1) {
                                showDetailList(selectedList);
                            }
                        }
                        break;
                    case R.id.menu_open_filepos:
                        if (getBaseActivity() == null) {
                            return false;
                        }

                        // Works only with exactly one selected item that has a cache file whose
                        // parent folder exists; it reports that folder and the file name to the
                        // host, ends selection mode and pops this fragment.
                        if (fileListAdapter != null && fileListAdapter.getSelectedCount() == 1) {
                            ArrayList<ImageItem> selected = fileListAdapter.getSelectedItems();
                            if (selected.size() == 1) {
                                ImageItem ii = selected.get(0);
                                if (ii.cacheFile != null) {
                                    File parent = ii.cacheFile.getParentFile();
                                    if (parent != null && parent.exists()) {
                                        if (fileLocateListener != null) {
                                            fileLocateListener.onFileLocated(parent, ii.cacheFile.getName());
                                        }
                                        finishSelectionMode(false);
                                        popFragment();
                                    }
                                }
                            }
                        }

                        break;
                    case R.id.menu_select_all:
                        // The same action toggles between selecting and clearing everything,
                        // tracked by allSelected.
                        if (!allSelected) {
                            allSelected = true;
                            if (fileListAdapter != null)
                                fileListAdapter.selectAll();
                        } else {
                            allSelected = false;
                            if (fileListAdapter != null)
                                fileListAdapter.deselectAll();
                        }
                        updateSelectionTitle();
                        break;
                    case R.id.menu_send:
                        if (fileListAdapter != null) {
                            sendSelected(fileListAdapter.getItems());
                        }
                        break;
                    default:
                        break;
                }
                // Every action returns false, including the ones handled above.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing the reference lets the next long click start a fresh action mode.
                actionMode = null;
                allSelected = false;
                if (fileListAdapter != null)
                    fileListAdapter.deselectAll();
            }
        });

        if (fileListAdapter != null)
            updateSelectionTitle();
    }

    /**
     * Starts one background search and shows its results. Selection mode is ended first, because
     * the selected items belong to the list about to be replaced.
     */
    private void startSearch(int fileType, final SearchOptions options) {
        try {
            finishSelectionMode(true);
            emptyView.setVisibility(View.GONE);

            // A folders-only search overrides the requested file type with noMode.
            if (!options.includeFiles && options.includeFolders) {
                fileType = noMode;
            }

            dbSearchTask = new DBFileSearchTask(fileType, options, new SearchListener() {
                @Override
                public void onResults(ArrayList<ImageItem> items) {
                    // Results are dropped once the hosting activity is missing or finishing.
                    if (baseActivity != null && !baseActivity.isFinishing()) {
                        fileListAdapter.setItems(items);
                        // Header text is the keyword, a dash and the count with grouping
                        // separators, e.g. "cat - 1,234", and the keyword part is bold.
                        String msg = String.format("%s - %s", options.keyword, String.format("%,d", items.size()));
                        SpannableStringBuilder builder = new SpannableStringBuilder(msg);
                        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, options.keyword.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        showEmptyMessage(builder);

                        if (items.size() > 0)
                            emptyView.setVisibility(View.GONE);
                        else
                            emptyView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onProgress(int size) {
                    // Progress updates cause no UI change; the only check is whether the activity
                    // is finishing.
                    if (baseActivity != null && baseActivity.isFinishing()) {
                        // ignore if activity is finished
                        return;
                    }
                }
            });
            dbSearchTask.startTask((Void) null);
        } catch (Exception e) {
            ErrorLogger.printException(e);
        }
    }

    private void cancelSearch() {
        // Null-safe: it does nothing before the first search, and the field keeps pointing at the
        // cancelled task.
        if (dbSearchTask != null) {
            dbSearchTask.cancelSearch();
        }
    }

    private void showDetail(ImageItem ii) {
        // A new task replaces any earlier one; the menu handler cancels the previous tasks before
        // calling this.
        detailTask = new DetailFileTask(getBaseActivity(), ii);
        detailTask.startTask((Void) null);
    }

    private void cancelDetail() {
        if (detailTask != null) {
            detailTask.stopTask();
        }
    }

    private void showDetailList(ArrayList<ImageItem> ii) {
        // Shows details for a list of two or more selected items in one task.
        detailListTask = new DetailFileListTask(getBaseActivity(), ii);
        detailListTask.startTask((Void) null);
    }

    private void cancelDetailList() {
        if (detailListTask != null) {
            detailListTask.stopTask();
        }
    }
}
