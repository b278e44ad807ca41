/*
 * Lists the empty folders found under one root directory given in the launching intent, and lets
 * the user select and delete them. startSearch runs SearchForEmptyFolderAsyncTask, and its
 * callback copies the results into fileItems, which FileListAdapter renders. Taps, long presses,
 * checkbox clicks and the select popup all change the selected flag on those shared FileEntry
 * objects. They also open or close a support action mode whose title shows the selected count
 * against the total. Deletions go through two confirmation dialogs and CmdProgressDialog.
 * Afterwards fileItems is checked against the disk, so entries whose folders are gone are dropped.
 */
package org.test.flashtest.sdcardcleaner;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.confirm.DeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.callback.ItemCallback;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.FileOpenDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.ListPopup;
import org.test.flashtest.sdcardcleaner.dialog.SortTypeSelectDialog;
import org.test.flashtest.sdcardcleaner.model.FileEntry;
import org.test.flashtest.sdcardcleaner.model.ScanSettings;
import org.test.flashtest.sdcardcleaner.sort.FileSorter;
import org.test.flashtest.sdcardcleaner.task.SearchForEmptyFolderAsyncTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.messages.MessagePopup;
import org.test.flashtest.util.messages.MessageStyle;

public class FindEmptyFolderActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private FileListAdapter adapter;
    private TextView emptyView;

    private ImageButton refreshButton;
    private ImageButton deleteButton;
    private ImageButton selectButton;
    private com.github.clans.fab.FloatingActionButton fab;
    private ListPopup selectPopup;

    /**
     * Shared by the activity and the adapter; it is only created once a root directory is known,
     * so every method that touches it depends on onCreate having taken the non-finishing branch.
     */
    private ArrayList<FileEntry> fileItems;
    /**
     * Holds at most one directory, taken from the launching intent; an empty list makes onCreate
     * finish the activity.
     */
    private ArrayList<File> rootDirs = new ArrayList<File>();
    private ScanSettings searchOptions;
    /**
     * Kept so a running search can be stopped before a new one starts or when the activity is
     * destroyed.
     */
    private SearchForEmptyFolderAsyncTask searchTask;

    /**
     * Null whenever selection mode is not shown; several methods use this null check to decide
     * whether to start, update or close the mode.
     */
    protected android.support.v7.view.ActionMode actionMode;

    private BitmapDrawable folderIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this call must stay above
        // it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.sdopt_empty_folder_finder);
        setContentView(R.layout.sdopt_find_empty_folder_activity);

        // Only a non-empty string extra becomes a root; a missing or empty value leaves rootDirs
        // empty, and the activity closes without building its views.
        if (getIntent() != null && getIntent().hasExtra("extra_find_root_directory")) {
            String value = getIntent().getStringExtra("extra_find_root_directory");
            if (!TextUtils.isEmpty(value)) {
                rootDirs.add(new File(value));
            }
        }

        if (rootDirs.size() == 0) {
            finish();
        } else {
            fileItems = new ArrayList<FileEntry>();
            searchOptions = new ScanSettings();
            initViews();
            loadFolderIcon();
            startSearch();
        }
    }

    private void loadFolderIcon() {
        // Loaded once and reused for every row, since every entry shown is a folder.
        folderIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.folder_basic);
    }

    @Override
    public void onBackPressed() {
        // A back press that closes selection mode is consumed here; the activity itself finishes
        // only when no action mode was open.
        boolean isdone = closeActionMode();
        if (!isdone) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the background search so its callback does not keep filling the list after the
        // activity is gone; the callback also checks isFinishing for the same reason.
        if (searchTask != null) {
            searchTask.stopTask();
        }
        if (selectPopup != null) {
            selectPopup.dismiss();
            selectPopup = null;
        }
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);

        emptyView = (TextView) findViewById(R.id.emptyTv);
        refreshButton = (ImageButton) findViewById(R.id.refreshListBtn);
        deleteButton = (ImageButton) findViewById(R.id.deleteListBtn);
        selectButton = (ImageButton) findViewById(R.id.selectListBtn);
        fab = (com.github.clans.fab.FloatingActionButton) findViewById(R.id.fab);
        // Hidden until the first search result arrives, so sorting cannot be opened on an empty
        // list.
        fab.setVisibility(View.INVISIBLE);

        refreshButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        fab.setOnClickListener(this);

        // The ListView shows emptyView on its own whenever the adapter count is zero; startSearch
        // and the result callback also set its visibility directly.
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                System.out.print(position);
                final FileEntry entry = (FileEntry) adapter.getItem(position);
                // The folder is checked on disk again at click time because it may have gained
                // files since the scan. listFiles returning null (not a directory or not readable)
                // is treated the same as an empty folder.
                if (entry != null && entry.file.exists()) {
                    File[] files = entry.file.listFiles();
                    if (files != null && files.length > 0) {
                        String s = getString(R.string.sdopt_folder_is_not_empty, entry.file.getAbsolutePath());
                        ToastUtil.showToastWithDuration(FindEmptyFolderActivity.this, s, Toast.LENGTH_SHORT);
                    } else {

                        // In selection mode a tap toggles the row's selection and refreshes the
                        // count in the title instead of offering single-item deletion.
                        if (actionMode != null) {
                            entry.selected = (entry.selected) ? false : true;
                            adapter.notifyDataSetChanged();
                            int cnt = adapter.countSelected();
                            updateActionModeTitle(cnt);

                        } else {
                            FileOpenDeleteConfirmDialog dlg = new FileOpenDeleteConfirmDialog(FindEmptyFolderActivity.this);
                            dlg.setFileName(entry.file.getName());
                            // A folder with no parent (a filesystem root) shows its own absolute
                            // path in the path field instead of its parent's.
                            if (entry.file.getParentFile() != null) {
                                dlg.setFilePath(entry.file.getParentFile().getAbsolutePath());
                            } else {
                                dlg.setFilePath(entry.file.getAbsolutePath());
                            }
                            // The size field is given a fixed text because folders listed here
                            // have no content size.
                            dlg.setFileSize("N/A");

                            dlg.hideOpenButton();

                            dlg.setListener(new FileOpenDeleteConfirmDialog.OnActionListener() {
                                @Override
                                public void onAction(int action) {
                                    switch (action) {
                                        // 2: deletion confirmed
                                        case 2: {
                                            ArrayList<String> paths = new ArrayList<String>();
                                            // Deletion of a single tapped folder goes through
                                            // deleteFiles, so it gets the same second confirmation
                                            // and background deletion as a batch.
                                            paths.add(entry.file.getAbsolutePath());
                                            deleteFiles(paths);
                                        }
                                        break;
                                    }
                                }
                            });
                            dlg.show();
                        }
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                FileEntry entry = (FileEntry) adapter.getItem(position);
                if (entry != null && entry.file.exists()) {
                    File[] files = entry.file.listFiles();
                    // A long press on a folder that is no longer empty returns false, so the event
                    // is not consumed and no selection starts.
                    if (files != null && files.length > 0) {
                        String s = String.format(getString(R.string.sdopt_folder_is_not_empty), entry.file.getAbsolutePath());
                        ToastUtil.showToastWithDuration(FindEmptyFolderActivity.this, s, Toast.LENGTH_SHORT);
                        return false;
                    } else {
                        // The flag is toggled before the action mode is started, so the count that
                        // startActionMode puts in the title already includes this entry.
                        entry.selected = (entry.selected) ? false : true;

                        if (actionMode == null) {
                            startActionMode();
                        }
                        adapter.notifyDataSetChanged();
                        int cnt = 0;
                        if (adapter != null) {
                            cnt = adapter.countSelected();
                            updateActionModeTitle(cnt);
                        }
                    }
                }

                return true;
            }
        });

        refreshLayout.setOnRefreshListener(this);
    }

    private void startSearch() {
        closeActionMode();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Result limit falls back to 1000 when the preference holds text that does not parse as an
        // integer; the parse error is logged and the search still runs.
        int count = 1000;
        try {
            count = Integer.parseInt(pref.getString("sdopt_empty_folder_count_for_search", String.valueOf(1000)));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // This stored boolean, default true, is passed to the task unchanged as includeHidden.
        boolean include_hidden = pref.getBoolean("sdopt_protect_hidden_file", true);
        pref.getBoolean("sdopt_protect_nomedia_file", true);

        searchOptions.maxResults = count;
        // Percent is always fixed at 100 here; only the count and hidden flag come from
        // preferences.
        searchOptions.percent = (float) 100;
        searchOptions.includeHidden = include_hidden;

        emptyView.setVisibility(View.GONE);
        // Any earlier search is stopped first, so two tasks never deliver results into the same
        // list.
        if (searchTask != null) {
            searchTask.stopTask();
        }
        searchTask = new SearchForEmptyFolderAsyncTask(this, searchOptions.maxResults, searchOptions.percent, searchOptions.includeHidden, rootDirs, new ItemCallback<ArrayList<FileEntry>>() {
            @Override
            public void accept(ArrayList<FileEntry> searchResultList) {
                // Results arriving after the activity starts finishing are dropped, so views are
                // not touched while it is closing.
                if (!isFinishing()) {
                    // The list is replaced rather than appended to, so a refresh shows only the
                    // latest scan.
                    fileItems.clear();
                    fileItems.addAll(searchResultList);
                    // Setting the pending flag before notifying makes the adapter fire one more
                    // change notification on its next getCount call; see getCount.
                    adapter.setRefreshPending(true);
                    adapter.notifyDataSetChanged();
                    fab.setVisibility(View.VISIBLE);

                    if (searchResultList.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        searchTask.startTask((Void) null);
    }

    private void showSelectPopup() {
        // An already open popup is dismissed first, so only one select popup exists at a time.
        if (selectPopup != null) {
            selectPopup.dismiss();
        }
        String strTitle = getString(R.string.select);
        String[] menuItems = new String[]{
                getString(R.string.menu_item_selectall),
                getString(R.string.menu_item_deselectall)
        };
        int[] menuItemIconRes = new int[]{
                R.drawable.ic_select_all_black_36,
                R.drawable.ic_deselect_black_36
        };

        selectPopup = new ListPopup(this, R.layout.sdopt_find_large_file_select_popup, R.layout.sdopt_find_large_file_select_popup_item);
        selectPopup.setItems(menuItems, menuItemIconRes, new ResultCallback<Integer>() {
            @Override
            public void accept(Integer which) {
                // The popup closes itself before acting, and the field is cleared so onDestroy
                // does not dismiss it a second time.
                selectPopup.dismiss();
                selectPopup = null;

                switch (which) {
                    // Index 0 is the select-all entry and index 1 the deselect-all entry, matching
                    // the order of menuItems above.
                    case 0:
                        adapter.selectAll();
                        int cnt = adapter.countSelected();
                        // Select all opens selection mode if it is not already open and shows, for
                        // example, 12/12 when twelve folders are listed.
                        startActionMode();
                        updateActionModeTitle(cnt);
                        break;
                    case 1:
                        for (FileEntry e : fileItems) {
                            e.selected = false;
                        }
                        adapter.setRefreshPending(true);
                        adapter.notifyDataSetChanged();
                        closeActionMode();
                        updateActionModeTitle(0);
                        break;
                }
            }
        });
        selectPopup.showAt(selectButton, 0, 20);
    }

    private void showSortDialog() {
        SortTypeSelectDialog dialog = new SortTypeSelectDialog(this);
        String title = getString(R.string.sort_type);
        dialog.setTitleText(title);
        dialog.setListener(new SortTypeSelectDialog.OnSortSelectedListener() {
            @Override
            public void onSortSelected(boolean isDescending, int sortOption) {
                FileSorter bsort = null;
                StringBuilder sb = new StringBuilder();
                // Each case pairs a FileSorter option with the label shown in the info popup; the
                // second argument to forOption is the negation of isDescending. An unknown option
                // leaves bsort null, and nothing is sorted.
                switch (sortOption) {
                    case 1:
                        bsort = FileSorter.forOption(34, !isDescending);
                        sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_size), isDescending ? getString(R.string.descending) : getString(R.string.ascending)));
                        break;
                    case 2:
                        bsort = FileSorter.forOption(33, !isDescending);
                        sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_date), isDescending ? getString(R.string.descending) : getString(R.string.ascending)));
                        break;
                    case 3:
                        bsort = FileSorter.forOption(32, !isDescending);
                        sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_name), isDescending ? getString(R.string.descending) : getString(R.string.ascending)));
                        break;
                    case 4:
                        bsort = FileSorter.forOption(35, !isDescending);
                        sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_type), isDescending ? getString(R.string.descending) : getString(R.string.ascending)));
                        break;
                }
                if (bsort != null && fileItems != null) {
                    try {
                        if (sb.length() > 0) {
                            // Earlier message popups are cancelled so repeated sorts show only the
                            // newest label; a failure in showing the message is logged and does
                            // not stop the sort.
                            MessagePopup.cancelAll();
                            MessagePopup.make(FindEmptyFolderActivity.this, sb.toString(), MessageStyle.INFO).show();
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    // Sorting reorders fileItems in place, and the adapter reads that same list,
                    // so a notification is enough to redraw it.
                    bsort.sort(fileItems);
                    adapter.setRefreshPending(true);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // The dialog is configured to hide its size and type sort choices before it is shown.
        dialog.setHideSizeSort(true);
        dialog.setHideTypeSort(true);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by reference, since one listener serves the three toolbar buttons
        // and the floating button.
        if (refreshButton == v) {
            startSearch();
        } else if (deleteButton == v) {
            deleteSelected();
        } else if (selectButton == v) {
            showSelectPopup();
        } else if (fab == v) {
            showSortDialog();
        }
    }

    @Override
    public void onRefresh() {
        // A swipe gesture starts the same full rescan as the refresh button.
        startSearch();
    }

    private void deleteSelected() {
        StringBuilder sb = new StringBuilder();
        final ArrayList<String> paths = new ArrayList<String>();
        // Absolute paths go to the deletion, and the names, one per line, make up the text shown
        // in the confirmation dialog.
        for (FileEntry f : fileItems) {
            if (f.selected) {
                paths.add(f.file.getAbsolutePath());
                sb.append(f.file.getName() + "\n");
            }
        }

        // With nothing selected, a toast is shown and no dialog opens.
        if (paths.size() == 0) {
            ToastUtil.showToastWithDuration(FindEmptyFolderActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        FileDeleteConfirmDialog dlg = new FileDeleteConfirmDialog(FindEmptyFolderActivity.this);
        dlg.setTitleText(getString(R.string.popup_menitem_delete));
        dlg.setMessage(getString(R.string.explorer_confirm_delete_msg));
        dlg.setContentMessage(sb.toString());
        dlg.setSubMessage(getString(R.string.total_cnt) + ": " + paths.size());
        dlg.setOkAction(new Runnable() {
            @Override
            public void run() {
                // The isFinishing check skips the deletion when the activity is closing by the
                // time the user confirms.
                if (!isFinishing()) {
                    deleteFiles(paths);
                }
            }
        });
        dlg.show();
    }

    private void deleteFiles(final ArrayList<String> paths) {
        if (paths.size() > 0) {
            // Second confirmation step; deletion only starts when the dialog reports runInBg as
            // true, and any other answer leaves the files and the list unchanged.
            DeleteConfirmDialog cdlg = new DeleteConfirmDialog(FindEmptyFolderActivity.this, false, new Callback2<Boolean, Boolean>() {
                @Override
                public void accept(Boolean runInBg, Boolean close_on_finish) {
                    if (runInBg != null && runInBg.booleanValue()) {
                        if (paths.size() == 0) {
                            return;
                        }
                        // Paths are handed to CmdProgressDialog, which reports back through the
                        // TaskWithExtras callback with a Boolean result.
                        CmdProgressDialog.show(FindEmptyFolderActivity.this, 3, getString(R.string.delete_job), "", paths, new TaskWithExtras() {
                            @Override
                            public void run(Object extras) {
                                onDeleted((Boolean) extras);
                            }

                            public void onDeleted(final Boolean result) {
                                if (result != null && result.booleanValue()) {

                                }

                                // Refreshing the list does not depend on the reported result: each
                                // entry is checked on disk, so partly failed deletions still leave
                                // the list matching the filesystem.
                                int cnt = 0;
                                for (int i = 0; i < fileItems.size(); i++) {
                                    FileEntry e = fileItems.get(i);
                                    if (!e.file.exists()) {
                                        // Decrementing i after removing keeps the loop from
                                        // skipping the entry that moved into slot i. For example,
                                        // with [A,B,C] and A deleted, i goes from 0 to -1, then
                                        // back to 0, which now holds B.
                                        fileItems.remove(i);
                                        i--;
                                    } else if (e.selected) {
                                        cnt++;
                                    }
                                }

                                adapter.setRefreshPending(true);
                                adapter.notifyDataSetChanged();
                                // Selected folders that survived keep selection mode open with an
                                // updated title, such as 1/4; if none survived, the mode is
                                // closed.
                                if (cnt > 0) {
                                    updateActionModeTitle(cnt);
                                } else {
                                    closeActionMode();
                                }
                            }

                        });
                    }
                }
            });
            cdlg.setPaths(paths);
            cdlg.show();
        } else {
            ToastUtil.showToastWithDuration(FindEmptyFolderActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Reads fileItems directly from the enclosing activity and serves as click listener for every
     * row checkbox it binds.
     */
    class FileListAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Set by callers right before notifyDataSetChanged to ask for one extra redraw cycle.
         */
        private AtomicBoolean refreshPending = new AtomicBoolean(false);

        @Override
        public int getCount() {
            // A pending refresh triggers one extra change notification
            if (refreshPending.get()) {
                // The flag is cleared before notifying, so the extra notification happens once per
                // request; clearing it afterwards would let each getCount trigger another
                // notification without end.
                refreshPending.set(false);
                notifyDataSetChanged();
            }
            return fileItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null rather than throwing, and every caller checks for
            // null.
            if (position >= 0 && position < fileItems.size()) {
                return fileItems.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable across sorting or removal.
            return position;
        }

        public void setRefreshPending(boolean pending) {
            refreshPending.set(pending);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup viewGroup = null;
            ViewHolder holder = null;
            // Rows are inflated only when the list has no recycled view to offer; a recycled view
            // brings its ViewHolder in its tag, so the child lookups are not repeated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) FindEmptyFolderActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                viewGroup = (ViewGroup) inflater.inflate(R.layout.sdopt_find_large_file_list, parent, false);
                holder = new ViewHolder();
                holder.checkBox = (CheckBox) viewGroup.findViewById(R.id.fileSelChk);
                holder.icon = (ImageView) viewGroup.findViewById(R.id.fileIconIv);
                holder.nameText = (TextView) viewGroup.findViewById(R.id.fileNameTv);
                holder.pathText = (TextView) viewGroup.findViewById(R.id.filePathTv);
                holder.sizeText = (TextView) viewGroup.findViewById(R.id.fileSizeTv);
                holder.dateText = (TextView) viewGroup.findViewById(R.id.fileDateTv);

                // The size column in the shared row layout is hidden, since folders here have no
                // size to show.
                holder.sizeText.setVisibility(View.GONE);
                viewGroup.setTag(holder);
            } else {
                viewGroup = (ViewGroup) convertView;
                holder = (ViewHolder) viewGroup.getTag();
            }
            FileEntry entry = (FileEntry) getItem(position);
            if (entry != null) {
                // The current position is stored on the checkbox so onClick can find the entry; it
                // is rewritten on every bind because recycled rows move between positions.
                holder.checkBox.setTag(position);
                holder.checkBox.setOnClickListener(this);
                holder.nameText.setText(entry.file.getName());
                if (entry.file.getParentFile() != null) {
                    holder.pathText.setText(entry.file.getParentFile().getAbsolutePath());
                }
                // Checkbox state and background are both set from entry.selected on every bind, so
                // recycled rows never keep an earlier row's selection look.
                holder.checkBox.setChecked(entry.selected);

                if (entry.selected) {
                    viewGroup.setBackgroundColor(0x80CCCCCC);
                } else {
                    viewGroup.setBackgroundColor(Color.TRANSPARENT);
                }
                holder.dateText.setText(entry.dateText);
                holder.icon.setImageDrawable(folderIcon);
            }
            return viewGroup;
        }

        @Override
        public void onClick(View v) {
            // Only the row checkboxes use this listener, and the id check guards against any other
            // view.
            if (v.getId() == R.id.fileSelChk) {
                Object obj = v.getTag();
                if (obj != null && (obj instanceof Integer)) {
                    int pos = (Integer) obj;
                    FileEntry entry = (FileEntry) getItem(pos);
                    if (entry != null) {
                        // The checkbox's new checked state becomes the entry's flag, so the data
                        // follows the user's click instead of being toggled blindly.
                        entry.selected = ((CheckBox) v).isChecked();

                        int cnt = countSelected();
                        // Checking the first box opens selection mode and clearing the last one
                        // closes it; in between only the title changes.
                        if (cnt > 0) {
                            if (actionMode == null) {
                                startActionMode();
                            }
                        } else {
                            if (actionMode != null) {
                                closeActionMode();
                            }
                        }
                        updateActionModeTitle(cnt);
                        notifyDataSetChanged();
                    }
                }
            }
        }

        public void selectAll() {
            for (FileEntry e : fileItems) {
                e.selected = true;
            }
            // Both bulk methods set the pending flag so the list redraws fully after every row
            // changes.
            this.setRefreshPending(true);
            this.notifyDataSetChanged();
        }

        /**
         * Called from onDestroyActionMode and closeActionMode, so leaving selection mode in any
         * way clears every selection flag.
         */
        public void deselectAll() {
            for (FileEntry e : fileItems) {
                e.selected = false;
            }
            this.setRefreshPending(true);
            this.notifyDataSetChanged();
        }

        /**
         * Counts by scanning the whole list, so its cost grows with the number of results; callers
         * use it after every selection change.
         */
        public int countSelected() {
            int cnt = 0;
            for (FileEntry e : fileItems) {
                if (e.selected) {
                    cnt++;
                }
            }
            return cnt;
        }
    }

    /**
     * Caches a row's child views so getView does not look them up again on recycled rows.
     */
    class ViewHolder {
        CheckBox checkBox;
        ImageView icon;
        TextView nameText;
        TextView pathText;
        TextView sizeText;
        TextView dateText;
    }

    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    protected void startActionMode() {
        // Only one action mode is created at a time; later calls just refresh the title from the
        // current selection count.
        if (actionMode == null) {
            actionMode = startSupportActionMode(new android.support.v7.view.ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                    // An empty menu is accepted, so the mode only shows its title and close
                    // control.
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
                    // Runs when the user closes the mode from the action bar; clearing the field
                    // here keeps the null checks elsewhere correct, and deselecting keeps the list
                    // in step with the closed mode.
                    actionMode = null;
                    if (adapter != null) {
                        adapter.deselectAll();
                    }
                }
            });
        }
        if (adapter != null) {
            int cnt = adapter.countSelected();
            updateActionModeTitle(cnt);
        }
    }

    /**
     * Returns true only when a mode was open and got closed, which is how onBackPressed decides
     * whether to consume the back press.
     */
    private boolean closeActionMode() {
        boolean ret = false;
        if (actionMode != null) {
            actionMode.finish();
            // The field is also cleared here, so code that runs right after this call sees no open
            // mode.
            actionMode = null;
            if (adapter != null) {
                adapter.deselectAll();
            }
            ret = true;
        }
        return ret;
    }

    /**
     * The title reads selected over total; for example three selected out of twelve listed folders
     * shows 3/12. With no mode open, nothing happens.
     */
    private void updateActionModeTitle(int selectedNumber) {
        if (actionMode != null) {
            if (adapter != null) {
                // Reading the total through getCount can also trigger a pending refresh
                // notification.
                actionMode.setTitle(selectedNumber + "/" + adapter.getCount());
            } else {
                actionMode.setTitle("");
            }
        }
    }
}
