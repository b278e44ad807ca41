/*
 * Shows a list of game map worlds found in download folders, a fixed folder under external storage
 * and folders chosen by the user, and lets the user search, select, delete and install them.
 * LoadTask scans those folders. It reads each world's level.dat directly, or through MapImporter
 * for archives, caches archive results through CraftDao, and hands parallel group and info lists
 * to MapListAdapter. Typing in the search field runs SearchTask, which stores matching group
 * positions in searchResults; the adapter highlights those rows and the forward and backward
 * buttons cycle through them. A row's apply button starts InstallTask, which copies the world
 * folder into the game's worlds directory; when a folder of that name already exists, it offers
 * CopyTask to overwrite it or to copy under a new name. Long clicks, checkboxes and the select
 * popup drive a support ActionMode whose title shows the selected count over the total file rows.
 */
package org.test.flashtest.minecraft.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog;
import org.test.flashtest.browser.dialog.confirm.DeleteConfirmDialog;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.minecraft.MineCraftUtilMainActivity;
import org.test.flashtest.minecraft.archive.LevelDatReader;
import org.test.flashtest.minecraft.archive.MapImporter;
import org.test.flashtest.minecraft.browse.FileItem;
import org.test.flashtest.minecraft.db.CraftDao;
import org.test.flashtest.minecraft.db.CraftModel;
import org.test.flashtest.minecraft.db.DbManager;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.ListPopup;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.FileTypes;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import com.renvanix.util.text.StringSplitter;

/**
 * Implements View.OnClickListener itself, so every toolbar, search and progress button wired in
 * onCreateView is routed through the single onClick method, which compares the clicked view
 * against the stored fields.
 */
public class MineCraftMapFragment extends MenuFragment implements View.OnClickListener {

    /**
     * Created in onCreateView. showSearchBar, hideSearchBar and updateSelectionTitle check it for
     * null, while deleteSelected and onDeleteFinished use it directly and so depend on the view
     * having been created.
     */
    private MapListAdapter adapter;
    private ExpandableListView listView;
    private TextView emptyView;

    private ViewGroup progressLayout;
    private TextView progressText;
    private ImageView progressCancel;

    private ImageButton refreshButton;
    private ImageButton deleteButton;
    private ImageButton selectButton;

    private ViewGroup searchLayout;
    private ImageView searchIcon;
    private EditText searchWord;
    private ImageView filterDelete;
    private ImageButton forwardButton;
    private ImageButton backwardButton;
    private ImageButton closeButton;

    /**
     * Each task type is tracked by one field. Every starter stops the previous instance before
     * replacing it, and onDestroyView stops whichever are still set.
     */
    private LoadTask loadTask;
    private InstallTask installTask;
    private CopyTask copyTask;
    /**
     * Shared by LoadTask and InstallTask. Each stores a new importer here while extracting and
     * cancels whatever importer is stored when it starts or stops, so a new scan or install
     * interrupts an extraction begun by the other.
     */
    private MapImporter mapImporter;
    private SearchTask searchTask;

    /**
     * Name of the world data file looked for in each world folder, both when listing worlds and
     * when installing one.
     */
    private final String levelFileName = "level.dat";

    public MineCraftMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Required for onCreateOptionsMenu to be called, which is where the action-bar search
        // button is added.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.mine_craft_util_map_frag, container, false);

        listView = (ExpandableListView) rootView.findViewById(R.id.mapFileList);
        emptyView = (TextView) rootView.findViewById(R.id.emptyTv);
        listView.setEmptyView(emptyView);

        progressLayout = (ViewGroup) rootView.findViewById(R.id.progressStatusLayout);
        progressText = (TextView) rootView.findViewById(R.id.progressStatusTv);
        progressCancel = (ImageView) rootView.findViewById(R.id.progressStatusCancelIv);
        progressCancel.setOnClickListener(this);

        refreshButton = (ImageButton) rootView.findViewById(R.id.refreshListBtn);
        deleteButton = (ImageButton) rootView.findViewById(R.id.deleteListBtn);
        selectButton = (ImageButton) rootView.findViewById(R.id.selectListBtn);
        refreshButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);

        searchLayout = (ViewGroup) rootView.findViewById(R.id.searchLayout);
        searchIcon = (ImageView) rootView.findViewById(R.id.searchIconIv);
        searchWord = (EditText) rootView.findViewById(R.id.edtSearchWord);
        filterDelete = (ImageView) rootView.findViewById(R.id.filterDelIv);
        filterDelete.setOnClickListener(this);
        forwardButton = (ImageButton) rootView.findViewById(R.id.btnForward);
        forwardButton.setOnClickListener(this);
        backwardButton = (ImageButton) rootView.findViewById(R.id.btnBackward);
        backwardButton.setOnClickListener(this);
        closeButton = (ImageButton) rootView.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);

        adapter = new MapListAdapter(getActivity());
        listView.setAdapter(adapter);

        {// add footer
            // The footer is an empty 60 dp view inside a vertical LinearLayout; DisplayUtil
            // converts the dp value to pixels for this screen, leaving blank space below the last
            // group.
            LinearLayout linearLayout = new LinearLayout(listView.getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            View ev = new View(listView.getContext());
            linearLayout.addView(ev, LinearLayout.LayoutParams.MATCH_PARENT, (int) DisplayUtil.dpToPx(listView.getContext(), 60.0F));
            listView.addFooterView(linearLayout);
        }

        // Child rows only show world info lines; returning true consumes child clicks so tapping
        // them has no further effect.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return true;
            }
        });

        // Outside selection mode this returns false, letting ExpandableListView expand or collapse
        // the group to show its info lines. Inside selection mode a tap toggles the item's
        // selection instead, and returning true suppresses the expand. Positions outside
        // 0..getGroupCount()-1 also return false.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                boolean rv = true;
                if (adapter != null && groupPosition >= 0 && groupPosition < adapter.getGroupCount()) {
                    FileItem item = adapter.getFileItem(groupPosition);
                    if (item != null && actionMode != null) {
                        item.setSelected(!item.getSelected());
                        adapter.notifyDataSetChanged();
                        int selectedCount = adapter.getSelectedCount();
                        updateSelectionTitle(selectedCount);
                    } else
                        rv = false;
                } else
                    rv = false;
                return rv;
            }
        });

        // A long press on a group toggles its selection and opens selection mode when none is
        // active, so the first long press both selects the item and shows the ActionMode title.
        // Long presses whose packed id is not of group type return false and get default handling.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean rv = true;
                int type = ExpandableListView.getPackedPositionType(id);
                if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    int group_position = ExpandableListView.getPackedPositionGroup(id);
                    if (adapter != null && group_position >= 0 && group_position < adapter.getGroupCount()) {
                        FileItem item = adapter.getFileItem(group_position);
                        if (item != null) {
                            item.setSelected(!item.getSelected());
                            if (actionMode == null) {
                                startSelectionMode();
                            }
                            adapter.notifyDataSetChanged();
                            int selectedCount = adapter.getSelectedCount();
                            updateSelectionTitle(selectedCount);
                        } else
                            rv = false;
                    } else
                        rv = false;
                } else
                    rv = false;
                return rv;
            }
        });

        // Removing the built-in indicator leaves expand state to be shown only through the row
        // layouts.
        listView.setGroupIndicator(null);

        // The keyboard's search action behaves like the forward button: it starts a search when
        // none has completed for this text, and otherwise moves to the next match.
        searchWord.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchWord.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean rv = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    forwardButton.performClick();
                    rv = true;
                }
                return rv;
            }
        });

        searchWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts a new search unless the text equals lastSearch. hideSearchBar
                // relies on this by emptying lastSearch before clearing the field, so that
                // clearing starts no search.
                String newText = s.toString();
                if (!lastSearch.equals(newText)) {
                    startSearch(newText);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first scan starts once the activity exists. The activity is then given a reference
        // to this fragment through setDownloadedFragment.
        loadTask = new LoadTask();
        loadTask.startTask(new Void[]{(Void) null});

        ((MineCraftUtilMainActivity) getActivity()).setDownloadedFragment(this);
    }

    /**
     * Stops each task that is still set before the views go away; LoadTask.stopTask and
     * InstallTask.stopTask also cancel the shared mapImporter.
     */
    @Override
    public void onDestroyView() {
        if (loadTask != null)
            loadTask.stopTask();
        if (installTask != null)
            installTask.stopTask();
        if (copyTask != null)
            copyTask.stopTask();
        if (searchTask != null)
            searchTask.stopTask();
        super.onDestroyView();
    }

    /**
     * Returns true only when a selection ActionMode was open and has just been closed with every
     * item deselected; with no ActionMode it returns false and changes nothing.
     */
    @Override
    public boolean isSupported() {
        return finishSelectionMode(true);
    }

    /**
     * Changing pages closes any selection mode and deselects everything, so a selection is not
     * carried over to another page.
     */
    @Override
    public void onPageSelected(int position) {
        finishSelectionMode(true);
    }

    /**
     * Stores the menu in the inherited menu field and gives the action-layout item a custom view
     * whose search button toggles the search bar. The toggle is ignored while isUnavailable()
     * reports true.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_for_actionbar_minecraftmap, menu);
        this.menu = menu;

        // The action view is inflated without a parent, since the menu item becomes its owner
        // through setActionView.
        MenuItem item = menu.findItem(R.id.action_layout);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.mine_craft_util_actionbar, null);
        item.setActionView(v);
        View btnSearch = v.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isUnavailable()) {
                    if (!isSearchBarVisible()) {
                        showSearchBar();
                    } else {
                        hideSearchBar();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (closeButton == v) {
            hideSearchBar();
        } else if (forwardButton == v) {
            String query = searchWord.getEditableText().toString();
            moveSearch(query, true);
        } else if (backwardButton == v) {
            String query = searchWord.getEditableText().toString();
            moveSearch(query, false);
        } else if (filterDelete == v) {
            // The running search is stopped first. setText("") then reaches afterTextChanged, and
            // because lastSearch still holds the old word, startSearch("") runs and empties
            // searchResults, which removes the highlight.
            searchDone = false;
            if (searchTask != null)
                searchTask.stopTask();
            searchWord.setText("");
        } else if (refreshButton == v) {
            // Refreshing ends selection mode with everything deselected and restarts the scan from
            // scratch. The old LoadTask is stopped first, which hides the progress row until the
            // new task shows it again.
            finishSelectionMode(true);
            if (loadTask != null)
                loadTask.stopTask();
            loadTask = new LoadTask();
            loadTask.startTask(new Void[]{(Void) null});
        } else if (deleteButton == v) {
            deleteSelected();
        } else if (selectButton == v) {
            showSelectPopup();
        } else if (progressCancel == v) {
            // The progress row's cancel icon stops only a scan; installs and copies are cancelled
            // through their own progress dialogs.
            if (loadTask != null)
                loadTask.stopTask();
        }
    }

    /**
     * Shows the search row and opens the keyboard on the search field. Nothing happens before
     * onCreateView has created the adapter.
     */
    public void showSearchBar() {
        if (adapter != null) {
            searchLayout.setVisibility(View.VISIBLE);
            KeyboardUtils.showKeyboard(getActivity(), searchWord, true);
        }
    }

    /**
     * Fully resets the search. It stops the task and clears searchResults, so getGroupView drops
     * every highlight on the refresh. It empties lastSearch before clearing the text, so the
     * TextWatcher sees no change and starts no new search.
     */
    public void hideSearchBar() {
        if (adapter != null) {
            searchLayout.setVisibility(View.GONE);
            KeyboardUtils.hideKeyboard(getActivity(), searchWord);

            searchDone = false;
            if (searchTask != null)
                searchTask.stopTask();

            searchResults.clear();
            adapter.notifyDataSetChanged();

            lastSearch = "";
            searchWord.setText("");
            KeyboardUtils.hideKeyboard(getActivity(), searchWord);
        }
    }

    public boolean isSearchBarVisible() {
        return searchLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Called for every text change. Any running search is stopped and searchDone is reset, so
     * forward and backward start a search again until the new one completes. An empty query only
     * clears the results and redraws, leaving searchTask stopped.
     */
    private void startSearch(String query) {
        try {
            if (searchTask != null)
                searchTask.stopTask();
            searchDone = false;

            lastSearch = query;

            if (query.length() > 0) {
                searchResults.clear();
                searchTask = new SearchTask();
                searchTask.startTask(new String[]{query});
            } else {
                searchResults.clear();
                adapter.notifyDataSetChanged();

            }
        } catch (Exception e) {
            // Failures are only logged; the results already cleared stay empty.
            ErrorLogger.log(e);
        }
    }

    /**
     * Set to true only in SearchTask.onPostExecute for a run that was not cancelled. While it is
     * false, forward and backward start a fresh search instead of moving through the results.
     */
    private boolean searchDone = false;
    /**
     * Position within searchResults of the match currently selected in the list; a completed
     * search resets it to 0.
     */
    private int searchIndex = 0;
    /**
     * Group positions of matching file rows, appended by SearchTask and read by getGroupView to
     * decide which rows to highlight. Each Vector method is synchronized on its own.
     */
    private Vector<Integer> searchResults = new Vector<>();
    /**
     * The query most recently started, compared in afterTextChanged so that an unchanged text does
     * not search twice.
     */
    private String lastSearch = "";

    /**
     * Moves between matches or, when the results are stale or incomplete, starts a search for
     * query instead. Any exception is logged and searchDone is cleared, so the next press searches
     * again.
     */
    private void moveSearch(String query, boolean forward) {
        try {
            // stopTask blanks the task's keyword, so a stopped task never matches a non-empty
            // query and forces a new search. A task whose keyword differs from the field text also
            // counts as stale.
            if (searchTask != null && !searchTask.getKeyword().equals(query))
                searchDone = false;
            if (!searchDone) {
                if (searchTask != null)
                    searchTask.stopTask();
                lastSearch = query;

                if (query.length() > 0) {
                    searchResults.clear();
                    searchTask = new SearchTask();
                    searchTask.startTask(new String[]{query});
                }
            } else {
                // The index wraps at both ends. With 3 results, forward from 2 goes to 0 and
                // backward from 0 goes to 2. With no results, backward sets searchIndex to -1, the
                // size check below skips the selection, and a later forward press wraps back to 0.
                if (forward) {
                    if (searchIndex + 1 >= searchResults.size()) {
                        searchIndex = 0;
                    } else {
                        ++searchIndex;
                    }
                } else {
                    if (searchIndex - 1 < 0) {
                        searchIndex = searchResults.size() - 1;
                    } else {
                        --searchIndex;
                    }
                }
                // Guards the get call. The adapter is also refreshed so the highlights match
                // searchResults before the list scrolls to the matching group.
                if (searchResults.size() > 0 && searchResults.size() > searchIndex) {
                    adapter.notifyDataSetChanged();
                    listView.setSelectedGroup(searchResults.get(searchIndex));
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            searchDone = false;
        }
    }

    /**
     * Collects the absolute paths and names of selected, non-locked items, so locked entries are
     * never deleted. The names, one per line, and the total count fill the first confirmation
     * dialog. Only after OK does deleteFiles show the second dialog, which chooses between trash
     * and deletion.
     */
    private void deleteSelected() {
        StringBuilder message = new StringBuilder();
        final ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            FileItem fileItem = adapter.getFileItem(i);
            if (fileItem == null || fileItem.getLocked()) {
                continue;
            } else if (fileItem.getSelected()) {
                paths.add(fileItem.getFile().getAbsolutePath());
                message.append(fileItem.getFile().getName() + "\n");
            }
        }
        // With nothing selected, a toast is shown and no dialog opens.
        if (paths.size() == 0) {
            ToastUtil.showToastWithDuration(getContext(), getString(R.string.msg_noselect_file),
                    Toast.LENGTH_SHORT);
        } else {
            FileDeleteConfirmDialog dlg = new FileDeleteConfirmDialog(getActivity());
            dlg.setTitleText(getString(R.string.popup_menitem_delete));
            dlg.setMessage(getString(R.string.explorer_confirm_delete_msg));
            String msg = message.toString();
            dlg.setContentMessage(msg);
            dlg.setSubMessage(getString(R.string.total_cnt) + ": " + paths.size());
            dlg.setOkAction(new Runnable() {
                @Override
                public void run() {
                    // The dialog may be confirmed after the fragment has gone, so availability is
                    // checked again here.
                    if (isUnavailable())
                        return;
                    deleteFiles(paths);
                }
            });
            dlg.show();
        }
    }

    /**
     * Shows DeleteConfirmDialog for the paths. Its callback receives whether the user confirmed
     * and whether to move the files to trash. Both routes end in onDeleteFinished, which drops
     * list entries whose files no longer exist.
     */
    private void deleteFiles(final ArrayList<String> paths) {
        if (paths.size() > 0) {
            DeleteConfirmDialog dlg = new DeleteConfirmDialog(getActivity(), new Callback2<Boolean, Boolean>() {
                @Override
                public void accept(Boolean ret, Boolean isTrash) {
                    if (ret != null && ret) {
                        if (isUnavailable() || paths.size() == 0)
                            return;
                        // In the trash route, paths are turned into File objects for
                        // MoveTrashCanProgressDialog; the other route passes the path strings to
                        // CmdProgressDialog.
                        if (isTrash != null && isTrash.booleanValue()) {
                            File[] srcs = new File[paths.size()];
                            for (int i = 0; i < paths.size(); i++)
                                srcs[i] = new File(paths.get(i));
                            MoveTrashCanProgressDialog.showMoveDialog(getActivity(), getString(R.string.to_trash_job), srcs,
                                    new TaskWithExtras() {
                                        @Override
                                        public void run(Object extra) {
                                            // The trash route refreshes only when the move reports
                                            // true. The deletion route below refreshes whatever it
                                            // reports, because onDeleteFinished checks file
                                            // existence rather than the result.
                                            Boolean rv = (Boolean) extra;
                                            if (rv != null && rv)
                                                onDeleteFinished(rv);
                                        }
                                    });
                        } else {
                            CmdProgressDialog.show(getActivity(), 3, getString(R.string.delete_job), "",
                                    paths, new TaskWithExtras() {
                                        @Override
                                        public void run(Object extra) {
                                            Boolean rv = (Boolean) extra;
                                            onDeleteFinished(rv);
                                        }
                                    });
                        }
                    }
                }
            });
            dlg.setPaths(paths);
            dlg.show();
        } else {
            ToastUtil.showToastWithDuration(getActivity(), getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Ignores its argument. It walks the groups, drops each non-locked item whose file is gone
     * while keeping childItems in step through removeGroup, and counts the remaining selected
     * items for the ActionMode title.
     */
    private void onDeleteFinished(Boolean result) {
        // remove deleted item and display
        int selectedCount = 0;
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            FileItem fileItem = adapter.getFileItem(i);
            if (fileItem == null || fileItem.getLocked()) {
                continue;
            } else if (!fileItem.getFile().exists()) {
                // After a removal, the next item shifts down into index i, so i is decremented to
                // examine it. If items 3 and 4 were both deleted, removing 3 makes i 2, the loop
                // raises it to 3, and the former item 4 is checked there.
                adapter.removeGroup(i);
                --i;
            } else if (fileItem.getSelected()) {
                ++selectedCount;
            }
        }
        try {
            // The pending flag makes the next getGroupCount call issue one more
            // notifyDataSetChanged, so the list is refreshed again after the removals.
            adapter.setRefreshPending(true);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        updateSelectionTitle(selectedCount);
    }

    /**
     * Only one popup is kept; showSelectPopup dismisses the previous one before creating another.
     */
    private ListPopup listPopup;

    /**
     * Offers select-all and deselect-all. Index 0 selects every non-locked item and opens
     * selection mode, whose title then shows the new count. Index 1 deselects everything and
     * closes selection mode with false, since the adapter is already cleared.
     */
    private void showSelectPopup() {
        if (listPopup != null)
            listPopup.dismiss();
        getString(R.string.select);
        String[] items = new String[]{getString(R.string.menu_item_selectall), getString(R.string.menu_item_deselectall)};
        int[] itemIcons = new int[]{R.drawable.ic_select_all_black_36, R.drawable.ic_deselect_black_36};
        listPopup = new ListPopup(getActivity(), R.layout.sdopt_find_large_file_select_popup,
                R.layout.sdopt_find_large_file_select_popup_item);
        listPopup.setItems(items, itemIcons, new ResultCallback<Integer>() {
            @Override
            public void accept(Integer result) {
                listPopup.dismiss();
                listPopup = null;
                switch (result) {
                    case 0:
                        adapter.selectAll();
                        startSelectionMode();
                        break;
                    case 1:
                        adapter.deselectAll();
                        finishSelectionMode(false);
                        break;
                }
            }
        });
        listPopup.showAt(selectButton, 0, 20);
    }

    /**
     * Non-null while the selection ActionMode is shown. Group taps toggle selection only in that
     * state, and updateSelectionTitle does nothing without it.
     */
    protected ActionMode actionMode;

    /**
     * Starts the support ActionMode once, then refreshes its title with the current selected
     * count. The callback contributes no menu items.
     */
    protected void startSelectionMode() {
        if (actionMode == null) {
            actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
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

                // Runs when the mode closes by any route, including the user dismissing it. It
                // clears the field so the next selection starts a new mode, and it deselects every
                // item.
                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                    if (adapter != null)
                        adapter.deselectAll();
                }
            });
        }

        if (adapter != null) {
            int selected = adapter.getSelectedCount();
            updateSelectionTitle(selected);
        }
    }

    /**
     * finish decides whether items are also deselected here; callers pass false when the adapter
     * has already been cleared. Returns true only when a mode was open.
     */
    private boolean finishSelectionMode(boolean finish) {
        boolean rv = false;
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            if (finish && adapter != null) {
                adapter.deselectAll();
            }
            rv = true;
        }
        return rv;
    }

    /**
     * The title is the selected count over all non-locked rows: "2/5" when two of five file rows
     * are checked. Locked entries are not counted.
     */
    private void updateSelectionTitle(int selected) {
        if (actionMode != null) {
            if (adapter != null) {
                actionMode.setTitle("" + selected + "/" + adapter.getFileCount());
            } else {
                actionMode.setTitle("");
            }
        }
    }

    /**
     * Adapter over two parallel lists. groups holds one FileItem per row, with locked items drawn
     * in the bar layout and the rest as world rows. childItems holds, at the same index, the info
     * lines shown when that group expands. Every change must keep both lists the same length and
     * order.
     */
    class MapListAdapter extends CustomBaseExpandableListAdapter implements View.OnClickListener {

        /**
         * The two view kinds. The chosen value is stored on each row view under the R.id.nameTv
         * tag key, which getGroupView compares when a view is recycled.
         */
        private final int barType = 1;
        private final int rowType = 2;

        private ArrayList<FileItem> groups = null;
        private ArrayList<ArrayList<String>> childItems = null;
        private LayoutInflater inflater = null;
        private int highlightColor = FileTypes.highlightColor;

        /**
         * When set, the next getGroupCount call clears it and calls notifyDataSetChanged once
         * more.
         */
        private AtomicBoolean refreshPending = new AtomicBoolean(false);

        public Object getChild(int groupPosition, int childPosition) {
            return getChildText(groupPosition, childPosition);
        }

        public Object getGroup(int groupPosition) {
            return getFileItem(groupPosition);
        }

        public MapListAdapter(Context context) {
            super();

            inflater = LayoutInflater.from(context);
            groups = new ArrayList<FileItem>();
            childItems = new ArrayList<ArrayList<String>>();
        }

        /**
         * Copies the given lists' elements into the adapter's own lists, so the caller may clear
         * its lists afterwards, as LoadTask.onPostExecute does.
         */
        public void setData(ArrayList<FileItem> groups, ArrayList<ArrayList<String>> childItems) {
            this.groups.clear();
            this.childItems.clear();
            this.groups.addAll(groups);
            this.childItems.addAll(childItems);
            notifyDataSetChanged();
        }

        public void setRefreshPending(boolean pending) {
            refreshPending.set(pending);
        }

        /**
         * Removes the same index from both lists to keep them aligned. The index must be valid, or
         * ArrayList throws.
         */
        public FileItem removeGroup(int groupPosition) {
            childItems.remove(groupPosition);
            return groups.remove(groupPosition);
        }

        /**
         * Returns null for out-of-range positions instead of throwing; the click and selection
         * handlers check for that.
         */
        public FileItem getFileItem(int groupPosition) {
            FileItem fileItem = null;
            if (groupPosition >= 0 && groupPosition < groups.size()) {
                fileItem = groups.get(groupPosition);
            }
            return fileItem;
        }

        /**
         * Besides returning the size, this consumes a refresh flag set by setRefreshPending,
         * selectAll or deselectAll and issues one extra notifyDataSetChanged. The flag is cleared
         * before that call, so a nested getGroupCount does not notify again.
         */
        @Override
        public int getGroupCount() {
            if (refreshPending.get()) {
                refreshPending.set(false);
                notifyDataSetChanged();
            }
            return groups.size();
        }

        /**
         * Counts non-locked groups only; this is the denominator of the ActionMode title.
         */
        public int getFileCount() {
            return countFiles();
        }

        public int countFiles() {
            int cnt = 0;
            for (FileItem f : groups) {
                if (f.getLocked())
                    continue;
                ++cnt;
            }
            return cnt;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Chooses the layout from the item. Locked items get the bar layout with only a name; the
         * others get the row layout with an icon, name, parent folder path, apply button and
         * checkbox. A null item falls back to the row layout and leaves its widgets unfilled.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder groupViewHolder;
            View rowView = convertView;
            FileItem fileItem = getFileItem(groupPosition);
            // folder title bars and file rows use different layouts
            int dataType = rowType;
            if (fileItem != null) {
                if (fileItem.getLocked()) {
                    dataType = barType;
                } else {
                    dataType = rowType;
                }
            }
            // A recycled view built for the other layout is dropped, so a new one is inflated. A
            // bar view's holder has no icon or checkbox, so reusing it for a file row would leave
            // those fields null.
            if (rowView != null) {
                Object tag = rowView.getTag(R.id.nameTv);
                if (tag != null && tag instanceof Integer && dataType != ((Integer) tag).intValue()) {
                    rowView.setTag(null);
                    rowView = null;
                }
            }
            if (rowView != null) {
                groupViewHolder = (GroupViewHolder) rowView.getTag();
            } else {
                groupViewHolder = null;
            }
            if (rowView == null || groupViewHolder == null) {
                groupViewHolder = new GroupViewHolder();
                if (dataType == barType) {
                    rowView = inflater.inflate(R.layout.mine_craft_util_map_downfrag_group_bar, parent, false);
                    groupViewHolder.nameText = (TextView) rowView.findViewById(R.id.nameTv);
                } else {
                    rowView = inflater.inflate(R.layout.mine_craft_util_map_downfrag_group_listrow, parent, false);
                    groupViewHolder.icon = (ImageView) rowView.findViewById(R.id.iconIv);
                    groupViewHolder.nameText = (TextView) rowView.findViewById(R.id.nameTv);
                    groupViewHolder.locationText = (TextView) rowView.findViewById(R.id.locationTv);
                    groupViewHolder.applyButton = (Button) rowView.findViewById(R.id.applyBtn);
                    groupViewHolder.selectCheck = (CheckBox) rowView.findViewById(R.id.fileSelChk);
                }
                rowView.setTag(groupViewHolder);
                // The layout kind is recorded next to the holder, so the recycle check above can
                // compare it later.
                rowView.setTag(R.id.nameTv, Integer.valueOf(dataType));
            }
            if (dataType == barType) {
                if (fileItem != null)
                    groupViewHolder.nameText.setText(fileItem.getTitle());
            } else {
                if (fileItem != null) {
                    // A row shows the file or folder name, its parent folder's path (empty when
                    // there is no parent), and a folder or archive icon chosen by isDirectory.
                    groupViewHolder.nameText.setText(fileItem.getFile().getName());
                    if (fileItem.getFile().getParentFile() != null) {
                        groupViewHolder.locationText.setText(fileItem.getFile().getParentFile().getAbsolutePath());
                    } else {
                        groupViewHolder.locationText.setText("");
                    }
                    if (fileItem.getFile().isDirectory()) {
                        groupViewHolder.icon.setImageResource(R.drawable.folder_basic);
                    } else {
                        groupViewHolder.icon.setImageResource(R.drawable.file_archive_icon);
                    }
                    groupViewHolder.selectCheck.setChecked(fileItem.getSelected());
                    // The group position is stored as a tag on the checkbox and the apply button,
                    // so the adapter's shared onClick can find the item. It is reset on every bind
                    // because views are reused across positions.
                    groupViewHolder.selectCheck.setOnClickListener(this);
                    groupViewHolder.selectCheck.setTag(Integer.valueOf(groupPosition));
                    groupViewHolder.applyButton.setTag(Integer.valueOf(groupPosition));
                    groupViewHolder.applyButton.setOnClickListener(this);
                }
                // Only file rows are highlighted. The background is cleared when one is present,
                // so a reused view or a row that no longer matches loses an earlier highlight.
                if (searchResults.contains(groupPosition)) {
                    rowView.setBackgroundColor(highlightColor);
                } else if (rowView.getBackground() != null) {
                    rowView.setBackgroundDrawable(null);
                }
            }
            return rowView;
        }

        /**
         * Returns null when either index is out of range, rather than throwing.
         */
        public String getChildText(int groupPosition, int childPosition) {
            String item = null;
            if (groupPosition >= 0 && groupPosition < childItems.size() && childPosition >= 0
                    && childPosition < childItems.get(groupPosition).size()) {
                item = childItems.get(groupPosition).get(childPosition);
            }
            return item;
        }

        public int getChildrenCount(int groupPosition) {
            int cnt = 0;
            if (groupPosition >= 0 && groupPosition < childItems.size()) {
                cnt = childItems.get(groupPosition).size();
            }
            return cnt;
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Child views all use one layout, so any recycled view is reused with its ChildViewHolder;
         * each child shows one info line.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ChildViewHolder childViewHolder = null;
            if (rowView == null) {
                childViewHolder = new ChildViewHolder();
                rowView = inflater.inflate(R.layout.mine_craft_util_map_frag_child_listrow, null);
                childViewHolder.infoText = (TextView) rowView.findViewById(R.id.infoTv);
                rowView.setTag(childViewHolder);
            } else {
                childViewHolder = (ChildViewHolder) rowView.getTag();
            }
            childViewHolder.infoText.setText(getChildText(groupPosition, childPosition));
            return rowView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Locked entries are never selected. The refresh flag makes the next getGroupCount notify
         * again after this method's own notifyDataSetChanged.
         */
        public void selectAll() {
            for (FileItem fileItem : groups) {
                if (fileItem.getLocked()) {
                    continue;
                }
                fileItem.setSelected(true);
            }
            setRefreshPending(true);
            notifyDataSetChanged();
        }

        /**
         * Mirrors selectAll; locked entries keep whatever flag they had.
         */
        public void deselectAll() {
            for (FileItem fileItem : groups) {
                if (fileItem.getLocked()) {
                    continue;
                }
                fileItem.setSelected(false);
            }
            setRefreshPending(true);
            notifyDataSetChanged();
        }

        /**
         * Counts selected non-locked items; locked entries are skipped even if their flag is set.
         */
        public int getSelectedCount() {
            int cnt = 0;
            for (FileItem fileItem : groups) {
                if (fileItem.getLocked()) {
                    continue;
                }
                if (fileItem.getSelected()) {
                    ++cnt;
                }
            }
            return cnt;
        }

        /**
         * Handles the two widgets on each row. The apply button asks for confirmation, then starts
         * InstallTask for the row's file or folder, stopping any earlier install. The checkbox
         * copies its checked state to the item. It opens selection mode when at least one item is
         * selected and closes it, deselecting everything, when none is.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.applyBtn) {
                Object posObj = v.getTag();
                if (posObj != null && posObj instanceof Integer) {
                    int position = ((Integer) posObj).intValue();
                    final FileItem fileItem = getFileItem(position);
                    if (fileItem != null) {
                        // The confirmation message shows the full path in quotes, so the user can
                        // see exactly which archive or folder will be installed.
                        String msg = getString(R.string.msg_do_you_apply) + "\n" + "\"" + fileItem.getFile().getAbsolutePath() + "\"";
                        DialogHelper.showYesNoDialogSimple(getActivity(), getString(R.string.notice_caption), msg, new TaskWithExtras() {
                            @Override
                            public void run(Object extra) {
                                Boolean rv = (Boolean) extra;
                                if (rv && !isUnavailable()) {
                                    if (installTask != null)
                                        installTask.stopTask();
                                    installTask = new InstallTask(fileItem.getFile());
                                    installTask.startTask(new Void[]{(Void) null});
                                }
                            }
                        });
                    }
                }
            } else if (v.getId() == R.id.fileSelChk) {
                Object posObj = v.getTag();
                if (posObj != null && posObj instanceof Integer) {
                    int position = ((Integer) posObj).intValue();
                    FileItem fileItem = getFileItem(position);
                    if (fileItem != null) {
                        fileItem.setSelected(((CheckBox) v).isChecked());

                        // The count is taken after the item's flag changes, so unchecking the last
                        // selected item gives 0 and closes the mode.
                        int selectCnt = adapter.getSelectedCount();
                        if (selectCnt > 0) {
                            startSelectionMode();
                        } else {
                            finishSelectionMode(true);
                        }
                        updateSelectionTitle(selectCnt);
                    }
                }
            }
        }
    }

    /**
     * Caches the child row's text view, so recycled child views skip findViewById.
     */
    class ChildViewHolder {
        TextView infoText;
    }

    /**
     * Caches the row widgets. For the bar layout only nameText is set; the other fields stay null
     * and are never touched for bars.
     */
    class GroupViewHolder {
        ImageView icon;
        TextView nameText;
        TextView locationText;
        Button applyButton;
        CheckBox selectCheck;
    }

    /**
     * Scans group names for a keyword without regard to case and stores matching positions in the
     * shared searchResults. The cancelled flag is set by stopTask, and onPreExecute checks it so a
     * task stopped before it starts does not clear the results.
     */
    class SearchTask extends CommonTask<String, Void, Boolean> {
        private boolean cancelled = false;
        private String keyword = "";

        @Override
        protected void onPreExecute() {
            if (!cancelled) {
                searchResults.clear();
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Always returns true; matches are carried only by searchResults, filled one index at a
         * time. For the keyword "Sky", a row named "skyblock.zip" matches because both sides are
         * lower-cased. The loop stops early on cancel, and an exception is logged while the
         * matches found so far are kept.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean rv = false;
            if (isCancelled()) {
                rv = true;
                return rv;
            }

            int index = 0;
            try {
                // The keyword is recorded here, before the scan, so moveSearch can compare it with
                // the field while the search runs.
                keyword = params[0];
                String keywordlower = keyword.toLowerCase();
                if (keywordlower.length() > 0) {
                    int size = adapter.getGroupCount();
                    for (index = 0; index < size; index++) {
                        if (isCancelled())
                            break;
                        FileItem item = adapter.getFileItem(index);
                        // Locked items never match, so results hold positions of file rows only.
                        // The same group indices drive setSelectedGroup and the highlight in
                        // getGroupView.
                        if (!item.getLocked() && item.getFile().getName().toLowerCase().toLowerCase().contains(keywordlower)) {
                            searchResults.add(index);
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            rv = true;
            return rv;
        }

        /**
         * Marks the task as stopped and blanks keyword, so moveSearch treats it as a different
         * search. cancel(false) is requested only if the task is not already cancelled.
         */
        public void stopTask() {
            cancelled = true;
            keyword = "";
            if (!isCancelled())
                cancel(false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled run is routed through onPostExecute. There, isCancelled() clears the
            // results if it is still the current search and leaves searchDone false.
            onPostExecute(false);
        }

        /**
         * For a completed search, this selects the first match and sets searchDone, so the next
         * forward or backward press moves through the results instead of searching again.
         * searchDone is set even when nothing matched.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled()) {
                if (searchTask == this) {
                    searchResults.clear();
                }
                return;
            }
            try {
                if (searchResults.size() > 0) {
                    searchIndex = 0;
                    adapter.notifyDataSetChanged();
                    listView.setSelectedGroup(searchResults.get(searchIndex));
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            searchDone = true;
        }

        /**
         * Returns the keyword of this run. It is empty before doInBackground sets it and after
         * stopTask blanks it.
         */
        public String getKeyword() {
            return keyword;
        }
    }

    /**
     * Installs one world from a file or folder into the game's worlds directory under external
     * storage. Archives are first extracted into a new folder under StoragePaths.tempDir. Then the
     * folder holding level.dat, either the top folder or its first matching subfolder, is copied
     * under its own name. The Integer result selects what onPostExecute shows.
     */
    class InstallTask extends CommonTask<Void, Void, Integer> {
        private ProgressDialog progressDialog;
        private String message;
        private File source;

        /**
         * Result codes from doInBackground: resultCancelled leaves message null, so no toast
         * appears; success and failure each show a toast; resultExists opens the
         * overwrite-or-rename dialog.
         */
        private final int resultCancelled = 0;
        private final int resultSuccess = 1;
        private final int resultFailed = 2;
        private final int resultExists = 3;

        /**
         * Both are set only together with resultExists. foundFolder is the source world folder and
         * existingTarget the clashing folder in the worlds directory; onPostExecute hands both to
         * CopyTask.
         */
        private File foundFolder;
        private File existingTarget;

        /**
         * Set by stopTask or onPostExecute. isStopped checks it alongside isCancelled, and
         * stopTask uses it so the progress indicator is reset and cancel is called at most once.
         */
        private boolean finished = false;

        public InstallTask(File source) {
            this.source = new File(source.getAbsolutePath());
        }

        /**
         * Refuses to start while the archive service is bound and ready: it shows a toast and
         * stops itself. Otherwise it shows a cancelable indeterminate dialog whose cancel stops
         * the task, and it cancels any importer a running scan is using.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isUnavailable()) {
                try {
                    if (UnZipServiceManager.getInstance() != null && UnZipServiceManager.getInstance().isBound()
                            && UnZipServiceManager.getInstance().isReady()) {
                        ToastUtil.showToastWithDuration(getActivity(), getString(R.string.msg_doing_archive_work_do_it_again_afterward),
                                Toast.LENGTH_LONG);
                        stopTask();
                        return;
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }

                getActivity().setProgressBarIndeterminateVisibility(true);

                progressDialog = ProgressDialogs.showProgressDialog(MineCraftMapFragment.this.getActivity(), "", getString(R.string.msg_wait_a_moment));
                progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(true);
                // Cancelling the dialog sets finished through stopTask, which the stop checks in
                // doInBackground see at the next step.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (isUnavailable())
                            return;
                        stopTask();
                    }
                });

                if (mapImporter != null)
                    mapImporter.cancel();
            }
        }

        /**
         * Stop checks sit between the steps, so a cancel takes effect between file operations;
         * every early return reports resultCancelled.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            Integer rv = resultCancelled;
            if (isStopped()) {
                return rv;
            }

            if (isUnavailable())
                return rv;

            // extract archive file
            File unzipTarget = null;
            boolean result = false;
            if (source.exists()) {
                if (source.isFile()) {
                    StringBuilder errMsgBuf = new StringBuilder();
                    // The archive's detected type code and the configured charset are passed to
                    // MapImporter, which needs both to read the archive.
                    int encoding = FileUtils2.getFileTypeCode(source, errMsgBuf);
                    String charset = AppSettings.getInstance().charset;
                    File destFolder = new File(StoragePaths.tempDir);
                    if (!destFolder.exists()) {
                        destFolder.mkdirs();
                    }
                    // generateUniqueName receives the archive name and the temp folder, and the
                    // extraction folder is created with the name it returns.
                    String newName = FileUtils2.generateUniqueName(source.getName(),
                            destFolder);
                    destFolder = new File(destFolder, newName);
                    destFolder.mkdirs();
                    if (!destFolder.isDirectory()) {
                        // 2 is the value of resultFailed, so a temp folder that cannot be created
                        // ends in the failure toast.
                        return 2;
                    }
                    mapImporter = new MapImporter(MineCraftMapFragment.this.getActivity());
                    // Only when checkLevelDat returns true for the archive, its type code, the
                    // charset and the extraction folder is that folder searched for level.dat.
                    if (mapImporter.checkLevelDat(source, encoding, charset, destFolder)) {
                        unzipTarget = destFolder;
                    }
                } else if (source.isDirectory()) {
                    unzipTarget = new File(source.getAbsolutePath());
                }
                if (isStopped()) {
                    return rv;
                }
                if (unzipTarget != null && unzipTarget.isDirectory()) {
                    boolean foundLevelFile = hasLevelFile(unzipTarget);
                    if (isStopped()) {
                        return rv;
                    }
                    File levelFileFolder = unzipTarget;
                    // A world packed inside one extra folder is found by checking each direct
                    // subfolder; the first one holding level.dat is copied, and deeper nesting is
                    // not searched. An archive extracting to x/MyWorld/level.dat therefore
                    // installs MyWorld.
                    if (!foundLevelFile) {
                        // check sub folder
                        File[] folders = unzipTarget.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return pathname.isDirectory();
                            }
                        });
                        if (isStopped()) {
                            return rv;
                        }
                        for (File folder : folders) {
                            if (hasLevelFile(folder)) {
                                foundLevelFile = true;
                                levelFileFolder = folder;
                                break;
                            }
                            if (isStopped()) {
                                return rv;
                            }
                        }
                    }
                    if (isStopped()) {
                        return rv;
                    }
                    // The copy happens only when the worlds directory already exists; otherwise
                    // result stays false and the task reports failure.
                    if (foundLevelFile && levelFileFolder != null && levelFileFolder.isDirectory()) {
                        String targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/games/com.mojang/minecraftWorlds";
                        File targetFolder = new File(targetPath);// /sdcard/games/com.mojang/minecraftWorlds
                        if (targetFolder.exists() && targetFolder.isDirectory()) {
                            File targetFile = new File(targetFolder, levelFileFolder.getName());
                            // An existing world of the same name is never overwritten here. The
                            // task ends with resultExists and leaves the choice to the dialog in
                            // onPostExecute.
                            if (targetFile.exists()) {
                                foundFolder = new File(levelFileFolder.getAbsolutePath());
                                existingTarget = new File(targetFile.getAbsolutePath());
                                rv = resultExists;
                                return rv;
                            }
                            try {
                                result = copyFolder(levelFileFolder, targetFile);
                            } catch (IOException e) {
                                ErrorLogger.log(e);
                                result = false;
                            }
                            if (isStopped()) {
                                return rv;
                            }
                        }
                    }
                }
            }

            // Reached after a copy, or when no level.dat or no worlds directory was found; in
            // those cases result is still false and the code is resultFailed.
            rv = result ? resultSuccess : resultFailed;

            return rv;
        }

        /**
         * True only when level.dat exists as a regular file directly inside the folder.
         */
        private boolean hasLevelFile(File levelFileFolder) {
            boolean rv = false;
            File levelDatFile = new File(levelFileFolder, levelFileName);
            if (levelDatFile.exists() && levelDatFile.isFile()) {
                rv = true;
            }
            return rv;
        }

        /**
         * Breadth-first copy with two queues kept in step: each directory queued in srcFolders has
         * its destination path queued at the same time in targetPaths. For a source World holding
         * level.dat and db/, the first pass creates the target, copies level.dat and queues db
         * with target/db. Stopping ends the loop with true, and doInBackground then reports
         * cancelled. A failed mkdirs returns false, and copyFile errors propagate as IOException.
         */
        private boolean copyFolder(File src, File target) throws IOException {
            Queue<File> srcFolders = new LinkedList<File>();
            Queue<String> targetPaths = new LinkedList<String>();
            srcFolders.add(src);
            targetPaths.add(target.getAbsolutePath());
            while (!srcFolders.isEmpty()) {
                if (isStopped()) {
                    break;
                }
                File src_temp = srcFolders.poll();
                String target_temp = targetPaths.poll();
                if (src_temp == null || target_temp == null)
                    continue;
                File targetFolder = new File(target_temp);
                if (!targetFolder.exists()) {
                    boolean rv = targetFolder.mkdirs();
                    if (!rv) {
                        return false;
                    }
                    targetFolder.setLastModified(src.lastModified());
                }
                // listFiles returns null for a folder that cannot be listed; such a folder is
                // skipped and its contents are not copied.
                File[] childs = src_temp.listFiles();
                if (childs == null)
                    continue;
                for (File child : childs) {
                    if (isStopped()) {
                        break;
                    }
                    if (child.isDirectory()) {
                        srcFolders.add(child);
                        String newPath = targetFolder.getAbsolutePath() + File.separator + child.getName();
                        targetPaths.add(newPath);
                    } else if (child.isFile()) {
                        File newTarget = new File(targetFolder, child.getName());
                        copyFile(child, newTarget, true);
                    }
                }
            }
            return true;
        }

        /**
         * Copies one file in 4096-byte chunks; a 10000-byte file is written as 4096, 4096 and 1808
         * bytes. Returns the target path on completion, or an empty string when stopped part-way,
         * in which case the size check and the timestamp copy are skipped.
         */
        private String copyFile(File src, File target, boolean preserveFileDate) throws IOException {
            String rt = "";

            InputStream fis = new FileInputStream(src);
            if (!target.exists()) {
                target.getParentFile().mkdirs();
            }

            OutputStream fos = null;
            try {
                fos = new FileOutputStream(target);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            // A target that cannot be opened for writing is logged and turned into an IOException
            // after the input is closed, which ends the whole copyFolder run.
            if (fos == null) {
                fis.close();
                throw new IOException("Permission denied");
            }
            try {
                byte[] buff = new byte[4096];
                int nRead = 0;
                while ((nRead = fis.read(buff)) != -1) {
                    fos.write(buff, 0, nRead);
                    if (isStopped()) {
                        break;
                    }
                }
            } finally {
                fis.close();
                fos.close();
            }

            // The length comparison catches a short copy that finished without a stop request,
            // turning it into an IOException.
            if (!isStopped()) {
                // ensure that the target is the same size as the original
                if (src.length() != target.length()) {
                    throw new IOException("Failed to copy full contents from '" + src + "' to '" + target + "'");
                }
                if (preserveFileDate) {
                    target.setLastModified(src.lastModified());
                }
                rt = target.getAbsolutePath();
            }
            return rt;
        }

        /**
         * Once the dialog is dismissed, the result picks a toast or, for resultExists, a
         * three-button dialog. Overwrite starts CopyTask mode 1 into existingTarget, rename starts
         * mode 2, and cancel does nothing. finished is set first, so a later stopTask leaves the
         * progress indicator alone.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (isUnavailable())
                return;
            finished = true;
            if (progressDialog != null)
                progressDialog.dismiss();
            if (result != null) {
                if (result == resultSuccess) {
                    message = getString(R.string.minecraft_succeed_install_mapfile);
                } else if (result == resultFailed) {
                    message = getString(R.string.minecraft_failed_install_mapfile);
                } else if (result == resultExists) {
                    if (copyTask != null)
                        copyTask.stopTask();
                    String dlgMsg = String.format(
                            getString(R.string.minecraft_question_copy_type_when_exist),
                            existingTarget.getName());
                    DialogHelper.showThreeButtonDialog(
                            getActivity(),
                            getString(R.string.copy),
                            dlgMsg,
                            getString(R.string.copytype_for_exist_overwrite),
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (isUnavailable())
                                        return;
                                    if (copyTask != null)
                                        copyTask.stopTask();
                                    copyTask = new CopyTask(1, foundFolder, existingTarget);
                                    copyTask.startTask(new Void[]{(Void) null});
                                }
                            },
                            getString(R.string.cancel),
                            null,
                            getString(R.string.copytype_for_exist_rename),
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (isUnavailable())
                                        return;
                                    if (copyTask != null)
                                        copyTask.stopTask();
                                    copyTask = new CopyTask(2, foundFolder, existingTarget);
                                    copyTask.startTask(new Void[]{(Void) null});
                                }
                            });
                }
            }
            if (StringUtils.isNotEmpty(message)) {
                ToastUtil.showToastWithDuration(getActivity(), message, Toast.LENGTH_SHORT);
            }
            getActivity().setProgressBarIndeterminateVisibility(false);
        }

        /**
         * The UI reset and cancel run only once; the shared importer is asked to cancel on every
         * call.
         */
        public void stopTask() {
            if (!finished) {
                getActivity().setProgressBarIndeterminateVisibility(false);
                finished = true;
                cancel(false);
            }
            if (mapImporter != null)
                mapImporter.cancel();
        }

        /**
         * True after stopTask, after onPostExecute, or once the task is cancelled.
         */
        private boolean isStopped() {
            return finished || isCancelled();
        }
    }

    /**
     * Copies foundFolder into the worlds directory after the user chose how to treat an existing
     * world. Mode 1 writes into the existing folder, replacing files of the same name and leaving
     * other files there. Mode 2 copies into a new folder next to it, named by generateUniqueName.
     * Its copy helpers work like those of InstallTask.
     */
    class CopyTask extends CommonTask<Void, Void, Integer> {
        private ProgressDialog progressDialog;
        private String message;
        private int mode;
        private File source;
        private File target;

        private final int resultCancelled = 0;
        private final int resultSuccess = 1;
        private final int resultFailed = 2;
        private boolean finished = false;

        public CopyTask(int mode, File source, File target) {
            this.mode = mode;
            this.source = new File(source.getAbsolutePath());
            this.target = new File(target.getAbsolutePath());
        }

        /**
         * Shows the same cancelable progress dialog as InstallTask, without the archive-service
         * check or the importer cancel.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isUnavailable())
                return;

            getActivity().setProgressBarIndeterminateVisibility(true);
            progressDialog = ProgressDialogs.showProgressDialog(MineCraftMapFragment.this.getActivity(), "", getString(R.string.msg_wait_a_moment));
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (isUnavailable())
                        return;
                    stopTask();
                }
            });
        }

        /**
         * An IOException is logged and leaves result false, so the task reports failure unless it
         * was stopped in the meantime.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            Integer rv = resultCancelled;
            if (isStopped()) {
                return rv;
            }

            boolean result = false;
            try {
                // mode 2: copy under a new unique name instead of overwriting
                if (mode == 2) {
                    File destFolder = target.getParentFile();
                    String newName = FileUtils2.generateUniqueName(target.getName(), destFolder);
                    target = new File(destFolder, newName);
                }
                if (isStopped()) {
                    return rv;
                }
                result = copyFolder(source, target);
            } catch (IOException ioException) {
                ErrorLogger.log(ioException);
            }
            if (isStopped()) {
                return rv;
            }
            rv = result ? resultSuccess : resultFailed;
            return rv;
        }

        /**
         * Any code other than success or failure, including resultCancelled, leaves message null,
         * so no toast is shown.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (isUnavailable())
                return;
            finished = true;
            if (progressDialog != null)
                progressDialog.dismiss();
            if (result != null) {
                if (result == resultSuccess) {
                    message = getString(R.string.minecraft_succeed_install_mapfile);
                } else if (result == resultFailed) {
                    message = getString(R.string.minecraft_failed_install_mapfile);
                }
            }
            if (StringUtils.isNotEmpty(message)) {
                ToastUtil.showToastWithDuration(getActivity(), message, Toast.LENGTH_SHORT);
            }
            getActivity().setProgressBarIndeterminateVisibility(false);
        }

        /**
         * Resets the progress indicator and requests cancellation once; calls after onPostExecute
         * do nothing.
         */
        public void stopTask() {
            if (!finished) {
                getActivity().setProgressBarIndeterminateVisibility(false);
                finished = true;
                cancel(false);
            }
        }

        private boolean isStopped() {
            return finished || isCancelled();
        }

        /**
         * Same breadth-first copy as InstallTask.copyFolder, checking this task's own stop state.
         */
        private boolean copyFolder(File src, File target) throws IOException {
            Queue<File> srcFolders = new LinkedList<File>();
            Queue<String> targetPaths = new LinkedList<String>();
            srcFolders.add(src);
            targetPaths.add(target.getAbsolutePath());
            while (!srcFolders.isEmpty()) {
                if (isStopped()) {
                    break;
                }
                File src_temp = srcFolders.poll();
                String target_temp = targetPaths.poll();
                if (src_temp == null || target_temp == null)
                    continue;
                File targetFolder = new File(target_temp);
                if (!targetFolder.exists()) {
                    boolean rv = targetFolder.mkdirs();
                    if (!rv) {
                        return false;
                    }
                    targetFolder.setLastModified(src.lastModified());
                }
                File[] childs = src_temp.listFiles();
                if (childs == null)
                    continue;
                for (File child : childs) {
                    if (isStopped()) {
                        break;
                    }
                    if (child.isDirectory()) {
                        srcFolders.add(child);
                        String newPath = targetFolder.getAbsolutePath() + File.separator + child.getName();
                        targetPaths.add(newPath);
                    } else if (child.isFile()) {
                        File newTarget = new File(targetFolder, child.getName());
                        copyFile(child, newTarget, true);
                    }
                }
            }
            return true;
        }

        /**
         * Same chunked copy and size check as InstallTask.copyFile.
         */
        private String copyFile(File src, File target, boolean preserveFileDate) throws IOException {
            String rt = "";

            InputStream fis = new FileInputStream(src);
            if (!target.exists()) {
                target.getParentFile().mkdirs();
            }

            OutputStream fos = null;
            try {
                fos = new FileOutputStream(target);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            if (fos == null) {
                fis.close();
                throw new IOException("Permission denied");
            }
            try {
                byte[] buff = new byte[4096];
                int nRead = 0;
                while ((nRead = fis.read(buff)) != -1) {
                    fos.write(buff, 0, nRead);
                    if (isStopped()) {
                        break;
                    }
                }
            } finally {
                fis.close();
                fos.close();
            }

            if (!isStopped()) {
                // ensure that the target is the same size as the original
                if (src.length() != target.length()) {
                    throw new IOException("Failed to copy full contents from '" + src + "' to '" + target + "'");
                }
                if (preserveFileDate) {
                    target.setLastModified(src.lastModified());
                }
                rt = target.getAbsolutePath();
            }
            return rt;
        }
    }

    /**
     * Builds the list of worlds. onPreExecute opens the shared database and DAO. doInBackground
     * collects candidate folders and turns each world folder or archive holding a readable
     * level.dat into a FileItem plus info lines. onPostExecute hands the collected lists to the
     * adapter. The progress strings are paths shown in the progress row.
     */
    class LoadTask extends CommonTask<Void, String, Void> {
        /**
         * Set by stopTask; isStopped combines it with isCancelled.
         */
        private boolean cancelled = false;

        /**
         * Filled in doInBackground as parallel lists, with item i's info lines at index i, and
         * cleared once they have been passed to the adapter.
         */
        private ArrayList<FileItem> items = new ArrayList<FileItem>();
        private ArrayList<ArrayList<String>> itemInfos = new ArrayList<ArrayList<String>>();
        private String message;

        private CraftDao craftDao;

        private final boolean initialFlag;

        LoadTask() {
            initialFlag = false;
        }

        /**
         * Like InstallTask, this refuses to run while the archive service is busy. It opens the
         * database once and keeps it in ImageViewerApp for later tasks, and calls
         * DeleteForOverSize with 100 before the cached list is read. On any database error
         * craftDao becomes null: the cache lookup then sees an empty list, and the inserts fail
         * inside their own try blocks.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isUnavailable())
                return;
            {
                try {
                    if (UnZipServiceManager.getInstance() != null && UnZipServiceManager.getInstance().isBound()
                            && UnZipServiceManager.getInstance().isReady()) {
                        ToastUtil.showToastWithDuration(getActivity(), getString(R.string.msg_doing_archive_work_do_it_again_afterward),
                                Toast.LENGTH_LONG);
                        stopTask();
                        return;
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
            getActivity().setProgressBarIndeterminateVisibility(true);
            progressText.setText(R.string.msg_wait_a_moment);
            progressLayout.setVisibility(View.VISIBLE);

            if (mapImporter != null)
                mapImporter.cancel();

            try {
                if (ImageViewerApp.minecraftDatabase == null) {
                    ImageViewerApp.minecraftDatabase = new DbManager(ImageViewerApp.instance);
                    ImageViewerApp.minecraftDatabase.OpenDB();
                }
                craftDao = new CraftDao(ImageViewerApp.minecraftDatabase);
                craftDao.DeleteForOverSize(100);
            } catch (Exception e) {
                ErrorLogger.log(e);
                craftDao = null;
            }
        }

        /**
         * Candidate folders come from three sources, each checked to exist: the downloads folder
         * (per storage volume on KitKat and later, otherwise through findDownloadFolder), a fixed
         * folder under external storage, and the user's folders. With no candidates the method
         * returns with empty lists, so onPostExecute empties the adapter.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (isStopped()) {
                return null;
            }

            if (isUnavailable()) {
                return null;
            }

            // Results cached by earlier scans, matched to archives through isEqualFile, so
            // unchanged archives need not be extracted again.
            List<CraftModel> list = (craftDao != null ? craftDao.GetList() : new ArrayList<CraftModel>());

            ArrayList<File> folders = new ArrayList<File>();
            {// add folder
                try {
                    // One map is reused for every level.dat read in this scan.
                    HashMap<String, String> levelInfo = new HashMap<String, String>();
                    if (PreferenceStore.getBoolean3(getActivity(), "pref_mine_use_download_folder", true)) {
                        {// standard download folder from env variable
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                for (String storage : DeviceInfo.getStorageVolumes(true)) {
                                    File dlf = new File(storage, Environment.DIRECTORY_DOWNLOADS);
                                    if (dlf.exists()) {
                                        folders.add(dlf);
                                    }
                                }
                            } else {
                                StringBuilder errBuffer = new StringBuilder();
                                String dlFolder = findDownloadFolder(errBuffer);
                                if (StringUtils.isNotEmpty(dlFolder)) {
                                    File dlf = new File(dlFolder);
                                    if (dlf.isDirectory()) {
                                        folders.add(dlf);
                                    }
                                }
                            }
                        }
                    }
                    if (PreferenceStore.getBoolean3(getActivity(), "pref_mine_use_mcpestore_folder", true)) {
                        File dlf = new File(Environment.getExternalStorageDirectory(), "MCPE STORE");
                        if (dlf != null && dlf.isDirectory() && dlf.exists()) {
                            folders.add(dlf);
                        }
                    }
                    {// folders added by the user
                        String downloadFolders = PreferenceStore.getString2(getActivity(), "pref_mine_download_folders", "");
                        if (StringUtils.isNotEmpty(downloadFolders)) {
                            // The preference holds several folder paths in one string joined by
                            // /##/; each non-empty part that names an existing directory is added.
                            StringSplitter strSplit = new StringSplitter(downloadFolders, "/##/");
                            while (strSplit.hasNext()) {
                                String folder = strSplit.next();
                                if (StringUtils.isNotEmpty(folder)) {
                                    File df = new File(folder);
                                    if (df != null && df.isDirectory() && df.exists()) {
                                        folders.add(df);
                                    }
                                }
                            }
                        }
                    }
                    if (folders.size() == 0) {
                        return null;
                    }
                    items.clear();
                    itemInfos.clear();

                    // Each folder is scanned into its own temporary list, so a folder contributes
                    // entries only when at least one world is found in it.
                    for (File folder : folders) {
                        ArrayList<FileItem> _tempFileitems = new ArrayList<FileItem>();
                        if (isStopped()) {
                            return null;
                        }
                        String path = folder.getAbsolutePath();
                        publishProgress(path);
                        File mainFolder = new File(path);
                        if (!mainFolder.isDirectory() || !mainFolder.exists()) {
                            continue;
                        }
                        File[] archiveFiles = mainFolder.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                boolean rv = false;
                                if (pathname.isDirectory()) {
                                    rv = true;
                                } else {
                                    // Directories always pass. A file passes when it is larger
                                    // than 10 * 1024 = 10240 bytes and smaller than 20 * 1024 *
                                    // 1024 = 20971520 bytes, and its lower-cased name ends in
                                    // .zip, .rar, .7z, .egg or alz. A 5 KB .zip is skipped.
                                    if ((pathname.length() > 10 * 1024) && (pathname.length() < 20 * 1024 * 1024)) {
                                        String name = pathname.getName().toLowerCase();
                                        if (name.endsWith(".zip") || name.endsWith(".rar") || name.endsWith(".7z")
                                                || name.endsWith(".egg") || name.endsWith("alz")) {
                                            rv = true;
                                        }
                                    }
                                }
                                return rv;
                            }
                        });
                        if (isStopped()) {
                            return null;
                        }
                        if (archiveFiles != null && archiveFiles.length > 0) {
                            for (int k = 0; k < archiveFiles.length; k++) {
                                if (isStopped()) {
                                    return null;
                                }
                                // A directory counts as a world when it holds level.dat with a
                                // LevelName; otherwise each of its direct subfolders is checked
                                // the same way.
                                if (archiveFiles[k].isDirectory()) {
                                    publishProgress(archiveFiles[k].getAbsolutePath());
                                    File levelDatFile = new File(archiveFiles[k], levelFileName);
                                    if (levelDatFile.exists() && levelDatFile.isFile()) {
                                        try {
                                            LevelDatReader.readLevelInfo(levelDatFile, levelInfo);
                                            String levelName = levelInfo.get("LevelName");
                                            if (levelName != null) {
                                                ArrayList<String> tempStrings = buildInfoLines(levelInfo);
                                                FileItem fileItem = new FileItem(archiveFiles[k]);
                                                fileItem.setNames(tempStrings);
                                                tempStrings.clear();
                                                _tempFileitems.add(fileItem);
                                            }
                                        } catch (Exception e) {
                                            ErrorLogger.log(e);
                                        }// end of check valid world info
                                    } else {
                                        if (isStopped()) {
                                            return null;
                                        }
                                        File[] files = archiveFiles[k].listFiles(new FileFilter() {
                                            @Override
                                            public boolean accept(File pathname) {
                                                return pathname.isDirectory();
                                            }
                                        });
                                        if (files != null && files.length > 0) {
                                            for (int m = 0; m < files.length; m++) {
                                                publishProgress(files[m].getAbsolutePath());
                                                File mapDatFile = new File(files[m], levelFileName);
                                                if (mapDatFile.exists() && mapDatFile.isFile()) {
                                                    try {
                                                        LevelDatReader.readLevelInfo(mapDatFile, levelInfo);
                                                        String levelName = levelInfo.get("LevelName");
                                                        if (levelName != null) {
                                                            ArrayList<String> tempStrings = buildInfoLines(levelInfo);
                                                            // The item wraps the outer directory
                                                            // archiveFiles[k], not the subfolder that holds
                                                            // level.dat; InstallTask finds that subfolder again
                                                            // when the world is applied. Each matching subfolder
                                                            // adds another item for the same outer directory.
                                                            FileItem fileItem = new FileItem(archiveFiles[k]);
                                                            fileItem.setNames(tempStrings);
                                                            tempStrings.clear();
                                                            _tempFileitems.add(fileItem);
                                                        }
                                                    } catch (Exception e) {
                                                        ErrorLogger.log(e);
                                                    }// end of check valid world info
                                                } else if (isStopped()) {
                                                    return null;
                                                }
                                            }
                                        }
                                        if (isStopped()) {
                                            return null;
                                        }
                                    }// end of sub folders of a directory without level.dat
                                } else {// archive file
                                    // Archives are checked against the cache first and extracted
                                    // only on a miss.
                                    publishProgress(archiveFiles[k].getAbsolutePath());
                                    StringBuilder errMsgBuf = new StringBuilder();
                                    int encoding = FileUtils2.getFileTypeCode(archiveFiles[k], errMsgBuf);
                                    String charset = AppSettings.getInstance().charset;
                                    File workLocation = new File(StoragePaths.tempDir);
                                    if (!workLocation.exists()) {
                                        workLocation.mkdirs();
                                    }
                                    CraftModel savedModel = null;
                                    for (CraftModel craftModel : list) {
                                        if (craftModel.isEqualFile(archiveFiles[k])) {
                                            savedModel = craftModel;
                                            break;
                                        }
                                    }

                                    // A cache hit avoids extraction: an entry whose isMapFile is
                                    // not 1 is skipped, and an entry with saved info lines is
                                    // listed with them. A map entry with no saved lines falls
                                    // through and is extracted again.
                                    if (savedModel != null) {
                                        if (savedModel.isMapFile != 1) { // checked before: not a map file
                                            continue;
                                        }
                                        // checked before as a map file: use the saved info
                                        ArrayList<String> tempStrings = savedModel.toArrayOfMapInfo();
                                        if (tempStrings.size() > 0) {
                                            FileItem fileItem = new FileItem(archiveFiles[k]);
                                            fileItem.setNames(tempStrings);
                                            tempStrings.clear();
                                            _tempFileitems.add(fileItem);
                                            continue;
                                        }
                                    }

                                    // extract level.dat from the archive and read info
                                    File[] dest = new File[1];
                                    // A new importer is stored in the shared field, so stopTask
                                    // and InstallTask can cancel this extraction; extractLevelDat
                                    // reports the extracted file through dest[0].
                                    mapImporter = new MapImporter(MineCraftMapFragment.this.getActivity());
                                    mapImporter.extractLevelDat(archiveFiles[k], encoding, charset, workLocation, dest);
                                    if (dest[0] != null && dest[0].isFile()) {
                                        try {
                                            LevelDatReader.readLevelInfo(dest[0], levelInfo);
                                            String levelName = levelInfo.get("LevelName");
                                            if (levelName != null) {
                                                ArrayList<String> tempStrings = buildInfoLines(levelInfo);
                                                try {
                                                    // A successful read is cached as a map file together
                                                    // with its info lines, using the path, modification
                                                    // time and size. Insert errors, including a null
                                                    // craftDao, are only logged.
                                                    CraftModel craftModel = new CraftModel(System.currentTimeMillis(),
                                                            archiveFiles[k].getAbsolutePath(), archiveFiles[k].lastModified(),
                                                            archiveFiles[k].length(), true);
                                                    craftModel.setMapInfo(tempStrings);
                                                    craftDao.Insert(craftModel);
                                                } catch (Exception e) {
                                                    ErrorLogger.log(e);
                                                }
                                                FileItem fileItem = new FileItem(archiveFiles[k]);
                                                fileItem.setNames(tempStrings);
                                                tempStrings.clear();
                                                _tempFileitems.add(fileItem);
                                            }
                                            // After a successful read the extracted level.dat is
                                            // deleted, whether or not it named a level, and
                                            // continue skips the stop check below. If reading
                                            // throws, nothing is cached, so the archive is tried
                                            // again on the next scan.
                                            dest[0].delete();
                                            continue;
                                        } catch (Exception e) {
                                            ErrorLogger.log(e);
                                        }
                                    } else {// add to skip next time
                                        try {
                                            // An archive with no extractable level.dat is cached
                                            // as not a map, so later scans skip it through the
                                            // isMapFile check above.
                                            CraftModel craftModel = new CraftModel(System.currentTimeMillis(),
                                                    archiveFiles[k].getAbsolutePath(), archiveFiles[k].lastModified(),
                                                    archiveFiles[k].length(), false);
                                            craftDao.Insert(craftModel);
                                        } catch (Exception e) {
                                            ErrorLogger.log(e);
                                        }
                                    }
                                    if (isStopped()) {
                                        return null;
                                    }
                                }
                            }
                        }
                        if (isStopped()) {
                            return null;
                        }
                        {// add to list
                            // A folder with at least one world gets an entry built with true and
                            // its path placed first, and the list is then sorted with FileItem as
                            // the comparator. Info lines are gathered after the sort, so itemInfos
                            // stays aligned with items.
                            if (_tempFileitems.size() > 0) {
                                _tempFileitems.add(0, new FileItem(true, mainFolder.getAbsolutePath()));
                                Collections.sort(_tempFileitems, new FileItem());
                                items.addAll(_tempFileitems);
                                for (FileItem fileItem : _tempFileitems) {
                                    itemInfos.add(fileItem.getNames());
                                }
                                _tempFileitems.clear();
                            }
                        }
                    }// end of folder list
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }// end of add folder

            return null;
        }

        /**
         * Always returns 13 lines in a fixed order. A key missing from levelInfo appears as the
         * text null, as in "Time: null".
         */
        private ArrayList<String> buildInfoLines(HashMap<String, String> levelInfo) {
            ArrayList<String> tempStrings = new ArrayList<String>();
            tempStrings.add("GameType: " + levelInfo.get("GameType"));
            tempStrings.add("LastPlayed: " + levelInfo.get("LastPlayed"));
            tempStrings.add("LevelName: " + levelInfo.get("LevelName"));
            tempStrings.add("Platform: " + levelInfo.get("Platform"));
            tempStrings.add("RandomSeed: " + levelInfo.get("RandomSeed"));
            tempStrings.add("SizeOnDisk: " + levelInfo.get("SizeOnDisk"));
            tempStrings.add("SpawnX: " + levelInfo.get("SpawnX"));
            tempStrings.add("SpawnY: " + levelInfo.get("SpawnY"));
            tempStrings.add("SpawnZ: " + levelInfo.get("SpawnZ"));
            tempStrings.add("StorageVersion: " + levelInfo.get("StorageVersion"));
            tempStrings.add("Time: " + levelInfo.get("Time"));
            tempStrings.add("dayCycleStopTime: " + levelInfo.get("dayCycleStopTime"));
            tempStrings.add("spawnMobs: " + levelInfo.get("spawnMobs"));
            return tempStrings;
        }

        /**
         * When message is empty, the adapter contents are replaced with the collected lists, which
         * setData copies before they are cleared here. The ActionMode title is refreshed because
         * the file count may have changed.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isUnavailable())
                return;

            progressLayout.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(message)) {
                ToastUtil.showToastWithDuration(getActivity(), message, Toast.LENGTH_SHORT);
            } else {
                adapter.setData(items, itemInfos);

                items.clear();
                itemInfos.clear();
            }

            int count = adapter != null ? adapter.getSelectedCount() : 0;
            updateSelectionTitle(count);
            getActivity().setProgressBarIndeterminateVisibility(false);
        }

        /**
         * Hides the progress row and indicator and requests cancellation once. The shared importer
         * is asked to cancel on every call, including an extraction this scan started.
         */
        public void stopTask() {
            if (!cancelled) {
                getActivity().setProgressBarIndeterminateVisibility(false);
                progressLayout.setVisibility(View.GONE);
                cancelled = true;
                cancel(false);
            }
            if (mapImporter != null)
                mapImporter.cancel();
        }

        /**
         * True after stopTask or once the task is cancelled.
         */
        private boolean isStopped() {
            return cancelled || isCancelled();
        }

        /**
         * Shows the folder or archive being examined, followed by " ...".
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (values != null && values.length > 0) {
                progressText.setText("" + values[0] + " ...");
            }
        }

        /**
         * Downloads-folder lookup used before KitKat. With external storage mounted, it first asks
         * FileUtils2.getPublicDirectoryPath, then tries download, Download and DOWNLOAD under the
         * storage root in that order. Next it lists the root for a name equal to download in any
         * case and accepts it only when exactly one entry matches. When nothing is found it
         * returns an empty string and appends a message to errBuffer.
         */
        private String findDownloadFolder(StringBuilder errBuffer) {
            String rv = "";
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // Environment.DIRECTORY_DOWNLOADS exists from Froyo on; earlier releases are given
                // the literal "Download".
                rv = FileUtils2.getPublicDirectoryPath(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? Environment.DIRECTORY_DOWNLOADS : "Download", "");
                if (TextUtils.isEmpty(rv)) {// check /Download, /download, ...
                    String[] names = {"download", "Download", "DOWNLOAD"};
                    boolean found = false;
                    for (String name : names) {
                        String candidate = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + name;
                        if (new File(candidate).exists()) {
                            rv = candidate;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        File[] downloadFiles = Environment.getExternalStorageDirectory().listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                return filename.toLowerCase().equals("download");
                            }
                        });
                        if (downloadFiles != null && downloadFiles.length == 1) {
                            rv = downloadFiles[0].getAbsolutePath();
                        } else {
                            // The message names the first candidate path, so the user sees where a
                            // downloads folder was expected.
                            String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + names[0];
                            errBuffer.append(String.format(getString(R.string.msg_noexist_folder), defaultPath));
                        }
                    }
                }
            } else {// external storage is not mounted
                errBuffer.append(getString(R.string.error_sdcard));
            }
            return rv;
        }
    }
}
