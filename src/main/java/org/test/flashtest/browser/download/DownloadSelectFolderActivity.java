/*
 * Lets the user browse folders and pick one, returning its absolute path with RESULT_OK under
 * "extra_selected_folder". The starting folder comes from the "extra_current_folder" intent extra;
 * without that extra the activity finishes at once. onCreate binds the views and starts a
 * LoadingTask that resets device caches behind a progress dialog, and on success setupStorage
 * builds the shortcut spinner, file list, folder search and filter box, then opens the start
 * folder. Each folder change goes through changeFolder, which cancels filter work and the running
 * FolderListTask before starting a new one. The newest task's folder field serves as the current
 * folder for back navigation, folder creation, refresh and confirmation, while storageRoot marks
 * where upward navigation stops.
 */
package org.test.flashtest.browser.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortcutItem;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * 다운로드할 경로를 선택 하는 화면 입니다.
 */
public class DownloadSelectFolderActivity extends Activity implements View.OnClickListener {
    /**
     * Set from ThemeUtils.isLightTheme in onCreate; when true, icon theme 2 is used for the filter
     * and shortcut icons, otherwise theme 0.
     */
    private boolean nightMode = false;

    private TextView currentFolderNameView;
    private EditText filterEditText;
    private Spinner shortCutSpinner;
    private FolderSearchAutoCompleteTextView folderSearchView;
    private ImageView folderSearchCancelView;
    private ProgressBar folderSearchProgress;
    private ImageView filterIcon;
    private ViewGroup filterLayout;
    private ListView fileListView;
    private Button copyOkButton;
    private Button copyCancelButton;
    private View createFolderButton;

    private ShortCutAdapter shortCutAdapter;
    private FileListAdapter fileAdapter;
    private FolderSearchAutoCompleteAdapter folderSearchAdapter;
    private AbstractFileComparator thumbnailLoader;
    private VisibleFileFilter visibleFileFilter;

    /**
     * Only the folder handed in by the intent, used as the start folder; the folder on screen
     * afterwards is listTask.folder.
     */
    private File currentFolder;
    private int fileIconSize;
    /**
     * Double-press-to-close state read and written only by onBackPressed, together with
     * lastBackPressTime.
     */
    private boolean backPressedOnce;
    private long lastBackPressTime;
    private SearchTask searchTask;
    private FolderListTask listTask;
    private LoadingTask loadingTask;
    /**
     * Top of the current storage: listFolder adds no ".." row and onKeyUp stops climbing once the
     * listed folder has this path. Reassigned by setupStorage, shortcut selection and folder
     * search clicks.
     */
    private File storageRoot;
    private BitmapDrawable folderIcon;
    private BitmapDrawable fileIcon;
    private BitmapDrawable unknownFileIcon;
    private boolean showHiddenFiles;
    /**
     * Drawable resource ids for the filter icon while the filter box is open (filterOnIcon) and
     * closed (filterOffIcon).
     */
    private int filterOnIcon;
    private int filterOffIcon;
    /**
     * First readable directory in AppSettings.selectedFiles other than the primary external
     * storage. It is set in setupShortCuts and read by setupFolderSearch and the search click
     * handler, so shortcuts must be built first.
     */
    private File externalDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        nightMode = ThemeUtils.isLightTheme(this);

        int iconTheme = 0;
        if (nightMode) {
            iconTheme = 2;
        } else {
            iconTheme = 0;
        }
        filterOnIcon = DialogHelper.getFilterCancelIcon(iconTheme);
        filterOffIcon = DialogHelper.getFilterIcon(iconTheme);

        setContentView(R.layout.download_select_folder_activity);

        String curFolder = null;
        Intent intent = getIntent();
        if (intent != null) {
            curFolder = intent.getStringExtra("extra_current_folder");
        }
        // With no folder extra nothing is bound and no task starts; onDestroy's null checks cover
        // this path.
        if (curFolder == null) {
            finish();
        } else {
            currentFolder = new File(curFolder);
            // Provisional value; setupStorage replaces it once the shortcuts are known.
            storageRoot = Environment.getExternalStorageDirectory();
            fileIconSize = AppSettings.getInstance().iconSize;
            folderIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.folder_basic);
            fileIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.file_default_icon);
            unknownFileIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.file_unknow_icon);

            // Views are bound before loading starts because the LoadingTask callback uses them.
            bindViews();
            loadSystemInfo();
        }

    }

    private void bindViews() {
        currentFolderNameView = (TextView) findViewById(R.id.currentFolderNameTv);
        shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
        folderSearchView = (FolderSearchAutoCompleteTextView) findViewById(R.id.folderSearchEd);
        folderSearchCancelView = (ImageView) findViewById(R.id.folderSearchCancelIv);
        folderSearchProgress = (ProgressBar) findViewById(R.id.folderSearchPb);
        filterIcon = (ImageView) findViewById(R.id.filterIv);
        filterEditText = (EditText) findViewById(R.id.filterEd);
        filterLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
        fileListView = (ListView) findViewById(R.id.fileListView);
        createFolderButton = findViewById(R.id.createFolderBtn);
        copyOkButton = (Button) findViewById(R.id.copyOkBtn);
        copyCancelButton = (Button) findViewById(R.id.copyCancelBtn);

        folderSearchCancelView.setOnClickListener(this);
        filterIcon.setOnClickListener(this);
        filterEditText.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        filterLayout.setOnClickListener(this);
        createFolderButton.setOnClickListener(this);
        copyOkButton.setOnClickListener(this);
        copyCancelButton.setOnClickListener(this);
    }

    /**
     * 기본 시스템 정보를 로딩 합니다.
     */
    private void loadSystemInfo() {
        // The Runnable is run by onLoadDone on the UI thread only when loading neither failed nor
        // was stopped; the isFinishing check skips setup for a closing activity.
        loadingTask = new LoadingTask(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    setupStorage();
                }
            }
        });
        // CommonTask takes a single null Void element as its argument array.
        loadingTask.startTask(new Void[] { null });
    }

    private void setupStorage() {
        // Order matters: setupShortCuts fills externalDir (read by setupFolderSearch) and the
        // shortcut items used below, and setupFileList creates fileAdapter, whose items each
        // SearchTask copies.
        setupShortCuts();
        setupFileList();
        setupFolderSearch();
        setupFilterInput();

        // Despite its name, this object is used only to sort each listFiles result in listFolder.
        thumbnailLoader = AbstractFileComparator.create(32, true, true, true, false,
                false, false, false);
        visibleFileFilter = new VisibleFileFilter();

        // Read from AppSettings.allowMove; when false, listFolder lists through VisibleFileFilter
        // and drops names starting with '.'.
        showHiddenFiles = AppSettings.getInstance().allowMove;

        // The storage root becomes the first non-root shortcut whose path is a string prefix of
        // the start folder. Example: start "/storage/emulated/0/Download" with inner storage
        // shortcut "/storage/emulated/0" gives that shortcut as root.
        File f = null;
        List<ShortcutItem> items = shortCutAdapter.getItems();
        for (ShortcutItem item : items) {
            if (item.storageType == ShortcutItem.StorageType.SYSTEM_ROOT) {
                continue;
            }
            if (currentFolder.getAbsolutePath().startsWith(item.path)) {
                f = new File(item.path);
                break;
            }
        }

        // With no matching shortcut the root is "/", so ".." rows can climb all the way up.
        if (f == null) {
            storageRoot = new File("/");
        } else {
            storageRoot = f;
        }
        openFolder(currentFolder);
    }

    /**
     * Builds the spinner entries in a fixed order: inner storage, at most one external SD entry,
     * "Root", then each readable OTG root.
     */
    private void setupShortCuts() {
        int iconTheme = 0;
        if (nightMode) {
            iconTheme = 2;
        } else {
            iconTheme = 0;
        }
        shortCutAdapter = new ShortCutAdapter(this);
        shortCutSpinner.setAdapter(shortCutAdapter);

        ArrayList<ShortcutItem> items = new ArrayList<ShortcutItem>();

        File path = Environment.getExternalStorageDirectory();
        items.add(new ShortcutItem(ShortcutItem.StorageType.INNER_STORAGE, path.getName(), path.getAbsolutePath(),
                DialogHelper.getPhoneIcon72(iconTheme)));

        List<File> sdroots = AppSettings.selectedFiles;
        // Only the first directory that is not the primary storage is taken; the break also fixes
        // externalDir to that entry.
        if (sdroots.size() > 0) {
            for (File f : sdroots) {
                if (FileUtils2.isSamePath(f, Environment.getExternalStorageDirectory())) {
                    continue;
                }
                if (f.isDirectory()) {
                    items.add(new ShortcutItem(ShortcutItem.StorageType.EXTERNAL_STORAGE, f.getName(), f
                            .getAbsolutePath(), DialogHelper.getSdStorageIcon(iconTheme)));

                    externalDir = new File(f.getAbsolutePath());
                    break;
                }
            }
        }

        path = new File("/");
        items.add(new ShortcutItem(ShortcutItem.StorageType.SYSTEM_ROOT, "Root", path.getAbsolutePath(),
                DialogHelper.getDataUsageIcon(iconTheme)));

        // Entries of AppSettings.storageRoots are added only when they are readable directories.
        for (File file : AppSettings.storageRoots) {
            if (file.isDirectory() && file.canRead()) {
                items.add(new ShortcutItem(ShortcutItem.StorageType.OTG_STORAGE, file.getName(), file
                        .getAbsolutePath(), DialogHelper.getUsbIcon(iconTheme)));
            }
        }

        shortCutAdapter.replaceItems(items);
        items.clear();

        // The spinner tag holds the position last selected by FolderListTask.onPreExecute. An
        // event for that same position is ignored, so the code's own setSelection calls do not
        // reopen a folder; only a different position opens one.
        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object tag = shortCutSpinner.getTag();
                if (tag != null && tag instanceof Integer) {
                    if (((Integer) tag).intValue() != position) {
                        ShortcutItem obj = (ShortcutItem) shortCutAdapter.getItem(position);
                        if (obj == null) {
                            return;
                        }
                        // For the four storage types the shortcut's own path becomes the root; for
                        // the remaining type, the folder entries FolderListTask adds, the root is
                        // the item's file, which that task fills with the storageRoot of its
                        // moment.
                        if (obj.storageType == ShortcutItem.StorageType.SYSTEM_ROOT
                                || obj.storageType == ShortcutItem.StorageType.INNER_STORAGE
                                || obj.storageType == ShortcutItem.StorageType.EXTERNAL_STORAGE
                                || obj.storageType == ShortcutItem.StorageType.OTG_STORAGE) {

                            if (obj.storageType == ShortcutItem.StorageType.INNER_STORAGE) {
                                ToastUtil.showToastResWithDuration(DownloadSelectFolderActivity.this,
                                        R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                            } else if (obj.storageType == ShortcutItem.StorageType.EXTERNAL_STORAGE) {
                                ToastUtil.showToastResWithDuration(DownloadSelectFolderActivity.this,
                                        R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                            }

                            storageRoot = new File(obj.path);
                        } else {
                            if (obj.file != null) {
                                storageRoot = obj.file;
                            }
                        }

                        // Opened with no old folder, so the listing starts at the top.
                        openFolder(new File(obj.path));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Suggestions are searched under the primary external storage and, when readable, externalDir.
     */
    private void setupFolderSearch() {
        ArrayList<File> searchFolders = new ArrayList<File>();
        searchFolders.add(Environment.getExternalStorageDirectory());
        if (externalDir != null && externalDir.isDirectory() && externalDir.canRead()) {
            searchFolders.add(externalDir);
        }

        folderSearchAdapter = new FolderSearchAutoCompleteAdapter(this, folderSearchView,
                R.layout.file_copy_folder_search_autocomplete_item);
        // Suggestions start only once two characters are typed.
        folderSearchView.setThreshold(2);
        folderSearchView.setAdapter(folderSearchAdapter);
        folderSearchView.setLoadingIndicator(folderSearchProgress);
        folderSearchView.setSearchFolders(searchFolders);
        folderSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KeyboardUtils.hideKeyboard(DownloadSelectFolderActivity.this, folderSearchView);
                try {
                    // The root is reset to primary storage and switched to externalDir when the
                    // chosen folder's path starts with it. Example: externalDir "/storage/ABCD"
                    // and target "/storage/ABCD/Music" makes "/storage/ABCD" the root.
                    storageRoot = Environment.getExternalStorageDirectory();

                    File target = (File) parent.getItemAtPosition(position);
                    if (externalDir != null) {
                        if (target.getAbsolutePath().startsWith(externalDir.getAbsolutePath())) {
                            storageRoot = new File(externalDir.getAbsolutePath());
                        }
                    }
                    openFolder(target);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    private void setupFileList() {
        fileAdapter = new FileListAdapter();
        fileListView.setAdapter(fileAdapter);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem selected = (FileItem) fileAdapter.getItem(position);
                if (selected != null) {
                    // item type 2: folder
                    if (selected.itemType == 2) {
                        File oldValue = null;
                        File newValue = null;
                        if (listTask != null) {
                            oldValue = listTask.folder;
                        }
                        // ".." goes to the parent of the folder the current task lists. That
                        // folder is passed as oldFolder so addFiles can scroll to it in the
                        // parent; with no task yet, the tap does nothing.
                        if ("..".equals(selected.name)) {
                            if (oldValue != null) {
                                newValue = oldValue.getParentFile();
                            } else {
                                newValue = null;
                            }
                        } else {
                            // Other folders open by path, and oldValue is still passed: addFiles
                            // matches it by name against the children of the new folder.
                            newValue = new File(selected.path);
                        }

                        if (newValue != null) {
                            changeFolder(newValue, oldValue);
                        }
                    }
                }
            }
        });
    }

    private void setupFilterInput() {
        // The edit text's tag holds the last text processed, so a change notification with
        // unchanged text is skipped. After onClick clears the tag and the text, "" is processed
        // and starts an empty search that clears the highlight.
        filterEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                Object tag = filterEditText.getTag();
                if (tag != null && tag instanceof String) {
                    if (text.equals((String) tag)) {
                        return;
                    }
                }
                filterEditText.setTag(text);
                filterFiles(text);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops every running task; the null checks matter because onCreate returns without binding
     * views when the folder extra is missing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadingTask != null) {
            loadingTask.stopLoading();
        }

        if (listTask != null) {
            listTask.stopListing();
        }

        if (folderSearchView != null) {
            folderSearchView.cancelSearch();
        }

        if (filterEditText != null) {
            cancelPendingWork();
        }
        KeyboardUtils.hideKeyboard(this, folderSearchView);
    }

    /**
     * Opens a folder with no previous folder to scroll back to.
     */
    public void openFolder(File newFolder) {
        changeFolder(newFolder, null);
    }

    /**
     * Filter work is cancelled first because SearchTask positions refer to the old list. Stopping
     * the old listing makes its onListDone discard results, so only the new task fills the
     * adapter; the new task starts at scroll position 0.
     */
    public void changeFolder(File newFolder, File oldFolder) {
        cancelPendingWork();

        if (listTask != null) {
            listTask.stopListing();
        }

        listTask = new FolderListTask(newFolder, oldFolder, 0, 0);
        listTask.startTask(new Void[] { null });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back moves up one level while the listed folder is not storageRoot and its parent is an
        // existing directory, and consumes the event; otherwise the default handling runs, which
        // leads to onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            File parent = null;
            // Shadows the field: this is the folder the current task lists, not the start folder.
            File currentFolder = null;

            if (listTask != null) {
                currentFolder = listTask.folder;
                if (!FileUtils2.isSamePath(storageRoot, currentFolder)) {
                    parent = currentFolder.getParentFile();
                }
            }
            if (parent != null && parent.isDirectory() && parent.exists()) {
                changeFolder(parent, currentFolder);
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms closes the activity. Example: presses at t=0 and t=1500 ms
        // close it; at t=2500 ms the flag is reset and that press counts as a new first press with
        // its own toast.
        if (backPressedOnce && (lastBackPressTime + 2 * 1000) > System.currentTimeMillis()) {
            try {
                super.onBackPressed();
            } catch (Exception e) {
                ErrorLogger.log(e);
                finish();
            }
            return;
        } else {
            backPressedOnce = false;
        }
        if (!backPressedOnce) {
            backPressedOnce = true;
            ToastUtil.showToastResWithDuration(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onClick(View v) {
        if (filterIcon == v) {
            boolean doOpen = true;

            // The icon's tag records whether the filter box is open; a missing tag (first click)
            // means open it.
            Object tag = filterIcon.getTag();
            if (tag != null && tag instanceof Boolean) {
                doOpen = !(Boolean) tag;
            }

            if (doOpen) {
                filterIcon.setImageDrawable(getResources().getDrawable(filterOnIcon));
                filterEditText.setVisibility(View.VISIBLE);
                filterLayout.setVisibility(View.VISIBLE);
                KeyboardUtils.showKeyboard(this, filterEditText, true);
                ToastUtil.showToastResWithDuration(this, R.string.msg_input_filter_for_searching_folder,
                        Toast.LENGTH_SHORT);
            } else {
                filterIcon.setImageDrawable(getResources().getDrawable(filterOffIcon));
                filterEditText.setVisibility(View.GONE);
                filterLayout.setVisibility(View.GONE);
                // Closing clears the highlight, the tag and the text; setText("") then fires
                // afterTextChanged, which with the tag null runs filterFiles("").
                fileAdapter.setFilter("");
                filterEditText.setTag(null);
                filterEditText.setText("");
            }
            filterIcon.setTag(doOpen);
        } else if (filterLayout == v) {
            // Tapping the filter bar jumps to the next folder matched by the latest search.
            if (searchTask != null) {
                searchTask.selectNextMatch();
            }
        } else if (folderSearchCancelView == v) {
            folderSearchView.setText("");
        } else if (createFolderButton == v) {
            createFolder();
        } else if (copyOkButton == v) {
            confirmSelection();
        } else if (copyCancelButton == v) {
            finish();
        }
    }

    /**
     * 선택한 폴더를 전송합니다.
     */
    public void confirmSelection() {
        // With no listing, or a current folder that no longer exists, the activity finishes
        // without setting a result, which Android reports as RESULT_CANCELED.
        File curFolder = null;
        if (listTask != null) {
            curFolder = listTask.folder;
        }
        if (curFolder != null && curFolder.isDirectory() && curFolder.exists()) {
            Intent intent = new Intent();
            intent.putExtra("extra_selected_folder", curFolder.getAbsolutePath());
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    /**
     * 새폴더 생성하는 다이얼로그를 보여 준다.
     */
    public void createFolder() {
        // Does nothing unless the current folder is an existing directory.
        File curFolder = null;
        if (listTask != null) {
            curFolder = listTask.folder;
        }
        if (curFolder == null || !curFolder.isDirectory() || !curFolder.exists()) {
            return;
        }

        String title = getString(R.string.title_createfolder);
        String message = getString(R.string.msg_enter_directory_name);
        String warningMsg = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
        // A one-element array handed to the dialog together with its checkbox, so the callback
        // reads its checkbox state through isFile[0].
        final boolean[] isFile = { false };

        // Captured when the dialog opens, so the new item goes into that folder even if the
        // listing changes before the user confirms.
        final File parentFolder = curFolder;
        DialogHelper.showCheckBoxInputDialog(this, title, message, "", warningMsg, isFile, new TaskWithExtras() {

            @Override
            public void run(Object p) {
                createItem((String) p);
            }

            public void createItem(String fileName) {
                try {
                    // Invalid names are dropped silently, an existing name shows a toast, and a
                    // successful create re-lists the folder; isFile[0] chooses a file over a
                    // directory.
                    if (FileIntentHelper.isValidFileName(fileName)) {
                        if ((new File(parentFolder + File.separator + fileName)).exists()) {
                            String message = String.format(getString(R.string.msg_exist_filename), fileName);
                            ToastUtil.showToastWithDuration(DownloadSelectFolderActivity.this, message,
                                    Toast.LENGTH_SHORT);
                        } else if (isFile[0]) {
                            if (FileUtils.createFile(DownloadSelectFolderActivity.this, parentFolder, fileName)) {
                                refreshFolder();
                            }
                        } else {
                            if (FileUtils.createDirectory(DownloadSelectFolderActivity.this, parentFolder, fileName)) {
                                refreshFolder();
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
     * Re-lists the current folder through openFolder, so scrolling restarts at the top.
     */
    private void refreshFolder() {
        File curFolder = null;
        if (listTask != null) {
            curFolder = listTask.folder;
        }
        if (curFolder == null || !curFolder.isDirectory() || !curFolder.exists()) {
            return;
        }
        openFolder(curFolder);
    }

    /**
     * Debounce: each call cancels the queued runnable and any running search, then schedules a new
     * one in 100 ms. Typing "abc" quickly runs a single search; the runnable reads the box's text
     * when it runs.
     */
    private synchronized void filterFiles(String text) {
        cancelPendingWork();
        filterEditText.postDelayed(searchRunnable, 100);
    }

    /**
     * Runs on the UI thread from postDelayed; it locks the activity like filterFiles and
     * cancelPendingWork do.
     */
    private Runnable searchRunnable = new Runnable() {
        public void run() {
            synchronized (DownloadSelectFolderActivity.this) {
                String text = filterEditText.getText().toString();
                searchTask = new SearchTask(text);
                searchTask.startTask(new Void[] { null });
            }
        }
    };

    /**
     * Removes the queued search runnable and cancels the running SearchTask, dropping the
     * reference to it.
     */
    private synchronized void cancelPendingWork() {
        filterEditText.removeCallbacks(searchRunnable);
        if (searchTask != null) {
            searchTask.cancelSearch();
            searchTask = null;
        }
    }

    /**
     * Fills the display fields of one item and sets checked, so getView calls this only once per
     * item. getView passes fileIconSize as listViewColumns, so spacing truncation applies only
     * when that value is 1. Example: spacing 10 turns "abcdefghijklmno.txt" into "abcdefghij...".
     */
    private void loadFileInfo(Context context, FileItem f, boolean useSpacing, int listViewColumns) {
        f.checked = true;

        Date date = new Date();
        date.setTime(f.file.lastModified());
        String dateStr = AppSettings.dateFormat.format(date);

        // item type 1: file, 2: folder
        if (f.itemType == 1) {
            if (useSpacing && listViewColumns == 1) {
                if (AppSettings.getInstance().spacing > 0) {
                    if (f.name != null && f.name.length() > AppSettings.getInstance().spacing) {
                        f.displayName = f.name.substring(0, AppSettings.getInstance().spacing) + "...";
                    }
                }
            } else if (!useSpacing) {
                if (f.name != null && f.name.length() > 15) {
                    f.displayName = f.name.substring(0, 15) + "...";
                }
            }

            f.title = dateStr;
            f.summary = Formatter.formatFileSize(this, f.file.length());

            String name = f.file.getName().toLowerCase();
            // An extension is taken only when a dot exists and is not the last character:
            // "Photo.JPG" gives "jpg", while "a." and "a" set none.
            int lastDotPos = name.lastIndexOf('.');
            if (0 <= lastDotPos && lastDotPos < name.length() - 1) {
                String extension = name.substring(lastDotPos + 1);
                int fileType = FileUtils2.getFileTypeCodeByExtension(extension, name);
                f.extension = extension;
                f.fileType = fileType;
            }
        } else if (f.itemType == 2) {
            f.title = dateStr;
            try {
                // For folders sortKey becomes the number of entries; when list() returns null,
                // sortKey is left as it was.
                String[] ls = f.file.list();
                if (ls != null) {
                    f.sortKey = ls.length;
                }
            } catch (Exception e) {
                f.sortKey = 0;
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Caches the row's subviews in the row's tag so recycled rows skip findViewById.
     */
    static class FileViewHolder {
        ImageView icon;
        TextView name;
        TextView size;
        TextView info;
    }

    /**
     * 파일리스트 아답터
     */
    class FileListAdapter extends BaseAdapter {
        private ArrayList<FileItem> items;
        /**
         * Set by setItems and setFilter; getCount clears it and calls notifyDataSetChanged one
         * more time.
         */
        private AtomicBoolean dirty;
        private LayoutInflater inflater;
        private String filterText;

        public FileListAdapter() {
            items = new ArrayList<FileItem>();
            dirty = new AtomicBoolean(false);
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(ArrayList<FileItem> items) {
            // A new listing starts with an empty highlight filter.
            filterText = "";
            this.items.clear();
            this.items.addAll(items);

            dirty.set(true);
            notifyDataSetChanged();
        }

        public void setFilter(String filterText) {
            this.filterText = filterText;
            dirty.set(true);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (dirty.get()) {
                dirty.set(false);
                notifyDataSetChanged();
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, which every caller here checks.
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View v;
            FileViewHolder vH;

            if (convertView == null) {
                v = inflater.inflate(R.layout.file_copy_move_list_item, parent, false);
                vH = new FileViewHolder();
                vH.icon = (ImageView) v.findViewById(R.id.file_icon);
                vH.name = (TextView) v.findViewById(R.id.file_name);
                vH.size = (TextView) v.findViewById(R.id.file_size);
                vH.info = (TextView) v.findViewById(R.id.file_info);
                v.setTag(vH);
            } else {
                v = convertView;
                vH = (FileViewHolder) v.getTag();
            }

            FileItem f = (FileItem) getItem(position);
            if (f != null && vH != null) {
                // Details are loaded lazily on first display, on the UI thread.
                if (!f.checked) {
                    loadFileInfo(DownloadSelectFolderActivity.this, f, true, fileIconSize);
                }
                vH.info.setText(f.title);
                vH.size.setText(f.summary);

                SpannableStringBuilder builder = new SpannableStringBuilder(f.name);
                if (f.itemType == 2) {
                    vH.icon.setImageDrawable(folderIcon);

                    // The first case-insensitive match is highlighted only when lowercasing keeps
                    // the name's length, so indices from the lowercase string stay valid. Example:
                    // "MyDocs" with filter "doc" gives index 2 and a green span from 2 to 5 over
                    // "Doc"; an empty filter gives a zero-length span that shows nothing.
                    if (filterText.length() >= 0) {
                        int i = f.name.toLowerCase().indexOf(filterText);
                        if (i >= 0 && f.name.toLowerCase().length() == f.name.length()) {
                            builder.setSpan(
                                new ForegroundColorSpan(Color.GREEN),
                                i, i + filterText.length(),
                                SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                } else if (f.itemType == 1) {
                    vH.icon.setImageDrawable(fileIcon);
                } else {
                    vH.icon.setImageDrawable(unknownFileIcon);
                }
                vH.name.setText(builder);
            }
            return v;
        }
    }

    /**
     * <pre>
     * 지정한 폴더만 filter 한다
     * </pre>
     */
    class SearchTask extends CommonTask {
        private String query;
        /**
         * Positions of matching rows in ascending order; selectedMatch -1 means none has been
         * selected yet.
         */
        private SortedSet<Integer> matchPositions;
        private int selectedMatch;
        private boolean cancelled = false;
        private ArrayList<FileItem> listItems = new ArrayList<FileItem>(fileAdapter.items);

        public SearchTask(String query) {
            matchPositions = new TreeSet<Integer>();
            selectedMatch = -1;
            this.query = query.toLowerCase();
        }

        @Override
        protected Object doInBackground(Object[] aobj) {
            return doSearch((Void[]) aobj);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSearchDone((Void) result);
        }

        protected Void doSearch(Void... params) {
            try {
                // An empty query finds nothing, yet onSearchDone still applies it as the filter,
                // clearing the highlight.
                if (!TextUtils.isEmpty(query)) {
                    int i = 0;
                    while (i < listItems.size()) {
                        if (isStopped()) {
                            matchPositions.clear();
                            return null;
                        }

                        FileItem f = listItems.get(i);
                        // Only directories are matched, by case-insensitive substring. Example:
                        // rows ["..", "Docs", "a.txt", "mydocs"] with query "doc" give positions
                        // {1, 3}.
                        if (f.file.isDirectory()) {
                            if (f.name.toLowerCase().contains(query)) {
                                matchPositions.add(i);
                            }
                        }
                        i++;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        protected void onSearchDone(Void result) {
            super.onPostExecute(result);
            // A stopped search leaves the adapter's filter untouched; otherwise the list scrolls
            // to the first match.
            if (isStopped()) {
                return;
            }

            fileAdapter.setFilter(query);
            if (matchPositions.size() > 0) {
                selectedMatch = matchPositions.first();
                fileListView.setSelection(selectedMatch);
            }
        }

        /**
         * Advances to the next larger matched position and wraps around. Example: with {1, 3, 7},
         * 3 moves to 7 and 7 moves to 1; a selectedMatch that is not in the set restarts at the
         * first. With no matches nothing moves.
         */
        public void selectNextMatch() {
            if (matchPositions.size() > 0) {
                if (matchPositions.contains(selectedMatch)) {
                    for (Iterator<Integer> i = matchPositions.iterator(); i.hasNext();) {
                        // Integer from the iterator is unboxed and compared with the int value.
                        if (i.next() == selectedMatch) {
                            if (i.hasNext()) {
                                selectedMatch = i.next();
                            } else {
                                selectedMatch = matchPositions.first();
                            }
                            break;
                        }
                    }
                } else {
                    selectedMatch = matchPositions.first();
                }
                fileListView.setSelection(selectedMatch);
            }
        }

        private boolean isStopped() {
            if (cancelled || isCancelled()) {
                return true;
            }
            return false;
        }

        /**
         * cancel(false) does not interrupt; the loop in doSearch polls isStopped once per item and
         * onSearchDone returns early.
         */
        public void cancelSearch() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }
    }

    /**
     * 주어진 패스의 파일/폴더 리스트를 추출 한다.
     */
    private class FolderListTask extends CommonTask {
        protected File folder;
        private int scrollPosition = 0;
        private int scrollOffset = 0;
        protected File pendingSelection;

        private ArrayList<FileItem> items;
        private boolean cancelled;

        public FolderListTask(File newFolder, File oldFolder, int scrollPosition, int scrollOffset) {
            this.items = new ArrayList<FileItem>();
            this.folder = newFolder;
            this.pendingSelection = oldFolder;
            this.scrollPosition = scrollPosition;
            this.scrollOffset = scrollOffset;
        }

        @Override
        protected Object doInBackground(Object[] aobj) {
            return listFolder((Void[]) aobj);
        }

        @Override
        protected void onPostExecute(Object result) {
            onListDone((Void) result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work and syncs the spinner and title to
            // the folder. A missing or cancelled folder leaves both unchanged.
            super.onPreExecute();

            if (cancelled || !folder.isDirectory() || !folder.exists()) {
                return;
            }
            int selection = -1;
            for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                ShortcutItem item = (ShortcutItem) shortCutAdapter.getItem(i);
                if (FileUtils2.isSamePathString(folder.getAbsolutePath(), item.path)) {
                    selection = i;
                    break;
                }
            }

            // For a folder with no shortcut, a trailing folder entry (only when it is the last
            // item) is replaced by a new one carrying the current storageRoot. The tag is set
            // before setSelection so the spinner listener ignores the event it triggers.
            if (selection < 0) {
                ShortcutItem item = (ShortcutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
                if (item.storageType == ShortcutItem.StorageType.NORMAL_FOLDER) {
                    shortCutAdapter.getItems().remove(item);

                }
                item = new ShortcutItem(ShortcutItem.StorageType.NORMAL_FOLDER, folder.getName(),
                        folder.getAbsolutePath(), DialogHelper.getNewFolderIcon(0), storageRoot);

                shortCutAdapter.addItem(item);
                shortCutSpinner.setTag(shortCutAdapter.getCount() - 1);
                shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
                currentFolderNameView.setText(item.name);
            } else {
                shortCutSpinner.setTag(selection);
                shortCutSpinner.setSelection(selection);
                ShortcutItem item = (ShortcutItem) shortCutAdapter.getItem(selection);
                if (item != null) {
                    currentFolderNameView.setText(item.name);
                }
            }
        }

        /**
         * Background work with cancellation checks between steps. The ".." row is added before the
         * existence check, so even a vanished folder offers a way up, except at storageRoot.
         */
        protected Void listFolder(Void... params) {
            if (cancelled) {
                return null;
            }

            // add folder for 'parent' folder
            if (!FileUtils2.isSamePath(storageRoot, folder)) {
                // The ".." row points at the parent, has type 2 and is marked checked so
                // loadFileInfo skips it.
                FileItem f = new FileItem(folder.getParentFile(), 2, 0, true, "..");
                f.checked = true;
                items.add(f);
            }

            if (!folder.isDirectory() || !folder.exists()) {
                return null;
            }
            File[] files = null;
            if (showHiddenFiles) {
                files = folder.listFiles();
            } else {
                files = folder.listFiles(visibleFileFilter);
            }
            // An empty or unreadable folder ends with only the ".." row, or nothing at the root.
            if (files == null || files.length == 0) {
                return null;
            }

            if (cancelled) {
                return null;
            }

            // Sorts the array in place with the comparator built in setupStorage.
            thumbnailLoader.sort(files);
            if (cancelled) {
                return null;
            }

            addFiles(files);
            return null;
        }

        /**
         * Entries that are neither file nor directory keep the FileItem default type and get the
         * unknown-file icon in getView.
         */
        private void addFiles(File[] files) {
            int index = 0;

            for (File f : files) {
                if (cancelled) {
                    break;
                }

                FileItem fileItem = new FileItem(f);
                if (f.isFile()) {
                    fileItem.itemType = 1;
                } else if (f.isDirectory()) {
                    fileItem.itemType = 2;
                    // The first child named like the folder left becomes the scroll target;
                    // clearing pendingSelection stops later matches.
                    if (pendingSelection != null && pendingSelection.getName().equals(fileItem.name)) {
                        fileItem.expanded = true;
                        scrollPosition = index;
                        scrollOffset = 0;
                        pendingSelection = null;
                    }
                }

                items.add(fileItem);
                index++;
            }
        }

        /**
         * Runs on the UI thread; a stopped task discards its items. setItems copies the references
         * into the adapter's list, so clearing this list afterwards leaves the adapter filled.
         */
        protected void onListDone(Void result) {
            super.onPostExecute(result);

            if (cancelled) {
                items.clear();
                return;
            }

            fileAdapter.setItems(items);
            items.clear();

            // The scroll is applied at once and again 100 ms later through the list view's message
            // queue, unless the activity is finishing or this task was stopped by then.
            fileListView.setSelectionFromTop(scrollPosition < 0 ? 0 : scrollPosition, scrollOffset);
            fileListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing() || cancelled) {
                        return;
                    }

                    int p = scrollPosition;
                    if (p < 0) {
                        p = 0;
                    }
                    fileListView.setSelectionFromTop(p, scrollOffset);
                }
            }, 100);
        }

        /**
         * cancel(false) does not interrupt; the cancelled flag makes listFolder and addFiles stop
         * at their next check and onListDone discard its result.
         */
        public void stopListing() {
            if (!cancelled) {
                cancel(false);
                cancelled = true;
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog, resets DeviceInfo caches in the background, then
     * dismisses the dialog and either runs onDone or shows the error and finishes.
     */
    private class LoadingTask extends CommonTask {
        private ProgressDialog progressDialog;
        private boolean cancelled = false;
        private Runnable onDone;
        private boolean failed = false;
        private String errorMessage = "";

        public LoadingTask(Runnable runnable) {
            onDone = runnable;
        }

        @Override
        protected Object doInBackground(Object[] aobj) {
            return loadSystemInfoWork((Void[]) aobj);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadDone((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialogs.showProgressDialog(DownloadSelectFolderActivity.this, "",
                    getString(R.string.msg_wait_a_moment));
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            progressDialog.setIndeterminate(true); // false : scrollbar 형태, true : 동심원 형태
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        protected Void loadSystemInfoWork(Void... args) {
            if (isStopped()) {
                return null;
            }

            try {
                DeviceInfo.resetCaches();
            } catch (Exception e) {
                ErrorLogger.log(e);
                // Only an exception with a non-empty message counts as failure; one without a
                // message is logged and loading continues as a success.
                if (StringUtils.isNotEmpty(e.getMessage())) {
                    failed = true;
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        protected void onLoadDone(Void result) {
            super.onPostExecute(result);
            try {
                // The dialog is dismissed before the stop check, so it is closed even when the
                // result is discarded.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            if (isStopped()) {
                return;
            }

            if (failed && StringUtils.isNotEmpty(errorMessage)) {
                ToastUtil.showToastWithDuration(DownloadSelectFolderActivity.this, errorMessage, Toast.LENGTH_LONG);
                finish();
            } else {
                if (onDone != null) {
                    onDone.run();
                }
            }
        }

        /**
         * Called from onDestroy; it also dismisses the dialog, since onLoadDone may never run
         * after cancellation.
         */
        public void stopLoading() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        private boolean isStopped() {
            // isFinishing is included so onDone never runs for a closing activity.
            if (cancelled == true || isCancelled() || isFinishing()) {
                return true;
            }
            return false;
        }
    }

    /**
     * 파일리스트 중 .으로 시작하는 파일은 보여 주지 않는다
     */
    class VisibleFileFilter implements FileFilter {
        @Override
        public boolean accept(File src_file) {
            boolean isVisible = true;

            String name = src_file.getName();
            if (name == null || name.length() < 1) {
                isVisible = true;
            } else {
                char ch = name.charAt(0);
                if (ch == '.') {
                    isVisible = false;
                } else {
                    isVisible = true;
                }
            }

            return isVisible;
        }
    }
}
