/*
 * Shows a ZIP archive, read with zip4j, as a folder list in a full-screen dialog and extracts
 * chosen entries into a work folder or into a new folder beside the archive. showDialog sets the
 * archive, charset, operation and callback before show(), and onCreate builds the views, opens the
 * ZipFile and starts a ListLoadTask. That task reads every header once into allEntries and then
 * lists the direct children of the current location. Folder taps, the path bar and the back key
 * call loadFolder again, and typed search text is debounced into a FilterTask over the same
 * allEntries. Tapping a file or pressing OK runs an ExtractTask, which may ask for a password and
 * can open a single extracted file.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.entries.FileEntry;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ArchiveNames;
import org.test.flashtest.util.ColorUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;

public class Zip4jPreviewDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    public final String wakeLockTag = "zipper:Zip4jPreviewDialog";
    /**
     * Set by showDialog; the OK handler compares it with 80 to decide whether the charset picked
     * in the spinner is also saved as the app-wide zip encoding.
     */
    public int operation;

    /**
     * Non-null only while the toolbar's selection action mode is active. It is set in
     * onCreateActionMode and cleared by onDestroyActionMode or finishActionMode, and while it is
     * set, item taps toggle checks instead of navigating.
     */
    protected ActionMode actionMode;
    protected SearchView searchView;
    protected MenuItem searchMenuItem;

    private ViewSwitcher viewSwitcher;
    private ListView listView, searchListView;
    private TextView emptyView;

    private Toolbar toolbar;
    private TextView progressText1;
    private ProgressBar progressBar1;
    private TextView progressText2;
    private ProgressBar progressBar2;
    private ImageButton selectAllBtn, unSelectBtn;

    private Button okBtn;
    private Button cancelBtn;

    private ViewGroup unzipFolderLayout;
    private ImageView filterIconIv;
    private TextView unzipFolderTv;
    private Button unzipFolderBtn;
    private CheckBox useCurrentFolderChk;
    private TextView useCurrentFolderTv;

    private HorizontalScrollView pathScrollView;
    private LinearLayout pathContainer;
    private View pathInfoLayout;

    private TextView charsetTv;
    private Spinner charsetSpinner;

    private View filterInputLayout;
    private EditText filterEd;
    private ImageView filterDelIv;

    private ViewGroup bottomOptLayout, progressLayout, progressContainer, progressBackView;

    private View decorView;

    private LayoutInflater inflater;
    /**
     * Flat list of every archive entry, with folder entries inserted before the first entry that
     * needs them. ListLoadTask.loadAllEntries fills it, and every folder listing and FilterTask
     * read from it. Emptying it makes the next load read the headers again.
     */
    private ArrayList<FileEntry> allEntries;
    /**
     * lastQuery stops the same SearchView text from being handled twice; filterText is the query
     * given to the next FilterTask and the text SearchResultAdapter highlights.
     */
    private String lastQuery = "", filterText = "";
    private AtomicBoolean filterPending = new AtomicBoolean(false);
    private FilterTask filterTask;
    /**
     * Adapter of whichever list is visible. OK, select all and unselect act on it, and
     * setSearchMode switches it between fileListAdapter and searchAdapter.
     */
    private BaseFileAdapter currentAdapter = null;
    private FileListAdapter fileListAdapter;
    private SearchResultAdapter searchAdapter;
    private MediaEventReceiver mediaReceiver;
    private Context context;
    /**
     * Size in bytes of the copy buffer used per read while extracting: 10 × 1024 = 10240.
     */
    private static final int BUFFER_SIZE = 10 * 1024;

    /**
     * Opened in onCreate from archiveFile. ExtractTask sets the password on it and reads entry
     * streams from it, and onStop cancels its progress monitor's tasks.
     */
    private net.lingala.zip4j.core.ZipFile zipFile;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private File archiveFile;
    private String title;
    /**
     * User-chosen extraction folder, saved under Pref_ZipPreview_WorkDir; the checkbox chooses
     * between it and currentFolderDir as the target.
     */
    private File workDir;
    /**
     * Folder beside the archive named after it; created only when an extraction starts.
     */
    private File currentFolderDir;
    /**
     * Password typed for encrypted entries. It is kept between extractions so later ones skip the
     * prompt, and reset to empty when an extraction fails.
     */
    private String password = "";

    /**
     * Gets false when the archive cannot be opened or Cancel is pressed, and null when the dialog
     * is cancelled or a media event closes it.
     */
    private TaskWithExtras<Boolean> resultCallback;

    private ExtractTask extractTask;
    private EncodingCheckerTask encodingCheckerTask;

    /**
     * Charset name taken from inside the parentheses of the selected spinner item; loadAllEntries
     * applies it as the file-name charset before reading headers.
     */
    private String encoding;
    /**
     * Selected spinner position; a callback for the same position does not reload the archive.
     */
    private int encodingIndex;
    private boolean lightTheme;
    /**
     * Measured when the keyboard listener is registered and added back into the visible height, so
     * the status bar alone is not mistaken for a keyboard.
     */
    private int statusBarHeight;
    /**
     * Last keyboard state seen, so the bottom options change visibility only when that state
     * flips.
     */
    private boolean keyboardShown;

    /**
     * Headers in the order zip4j returns them; each FileEntry's fileCount is its index here, and
     * ExtractTask fetches the header by that index.
     */
    private ArrayList<net.lingala.zip4j.model.FileHeader> fileHeaders;

    private FileIcons fileIcons;
    private PowerManager.WakeLock wakeLock;
    /**
     * Tracks whether wakeLock is acquired and not yet released, so onStop, onCancel and the task
     * callbacks release it only when it is held.
     */
    private AtomicBoolean wakeLockHeld = new AtomicBoolean(false);

    /**
     * Set by a back press that had nothing else to undo, so that only a second consecutive press
     * closes the dialog. Item taps, loadFolder and any other key clear it.
     */
    private boolean backKeyPressedOnce = false;
    /**
     * Original colors of useCurrentFolderTv, put back on whichever destination label is not
     * highlighted with the accent color.
     */
    private ColorStateList defaultTextColors;
    /**
     * Set after a successful extraction into the archive's own folder; onStop then posts one
     * RefreshFileBrowser event and clears it.
     */
    private boolean needRefresh = false;
    /**
     * Chooses a full wake lock over a partial one in acquireWakeLock.
     */
    private boolean useFullWakeLock = true;
    /**
     * Soft-input mode the window had before onCreate changed it; onStop restores it.
     */
    private int savedSoftInputMode = 0;

    // hides the bottom options while the soft keyboard takes up the screen
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            boolean keyboardVisible = false;
            try {
                if (decorView != null) {
                    Rect rect = new Rect();
                    decorView.getWindowVisibleDisplayFrame(rect);
                    int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                    // A gap between the screen height and the visible height (visible frame plus
                    // the status bar) larger than a quarter of the screen counts as a keyboard.
                    // With a 2000 px screen, a 60 px status bar and a frame from 60 to 2000 the
                    // gap is 0; a keyboard that lifts rect.bottom to 1200 makes the gap 800, above
                    // 500.
                    if (screenHeight - (rect.bottom - (rect.top - statusBarHeight)) > screenHeight / 4) {
                        keyboardVisible = true;
                    }
                    // Visibility is touched only on a change, not on every layout pass.
                    if (keyboardShown != keyboardVisible) {
                        if (keyboardVisible) {
                            bottomOptLayout.setVisibility(View.GONE);
                        } else {
                            bottomOptLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    keyboardShown = keyboardVisible;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    };

    /**
     * Only stores the context and creates the entry list; everything that needs the archive, title
     * or charset waits for onCreate, which runs after showDialog has set those fields.
     */
    public Zip4jPreviewDialog(Context context) {
        super(context);
        this.context = context;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.allEntries = new ArrayList<FileEntry>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lightTheme = ThemeUtils.isLightTheme(context);
        setContentView(R.layout.zipfile_browser_horz_address_dialog);
        // Makes the dialog window fill the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        try {
            // Saves the current mode so onStop can restore it after this dialog switches to
            // SOFT_INPUT_STATE_UNCHANGED.
            savedSoftInputMode = getWindow().getAttributes().softInputMode;
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fileIcons = FileIcons.create(context);

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        listView = (ListView) findViewById(R.id.listview);
        emptyView = (TextView) findViewById(R.id.emptyView);
        listView.setEmptyView(emptyView);

        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        searchListView = (ListView) findViewById(R.id.searchListview);
        pathScrollView = (HorizontalScrollView) findViewById(R.id.pathHorzSv);
        pathContainer = (LinearLayout) findViewById(R.id.pathContainerLayout);

        pathInfoLayout = findViewById(R.id.pathInfoLayout);
        filterIconIv = (ImageView) findViewById(R.id.filterIconIv);

        unzipFolderTv = (TextView) findViewById(R.id.unzipFolderTv);
        unzipFolderBtn = (Button) findViewById(R.id.unzipFolderBtn);
        unzipFolderLayout = (ViewGroup) findViewById(R.id.unzipFolderLayout);
        useCurrentFolderTv = (TextView) findViewById(R.id.useCurrentFolderTv);
        useCurrentFolderChk = (CheckBox) findViewById(R.id.useCurrentFolderChk);
        useCurrentFolderChk.setOnClickListener(this);
        // Captured before any recoloring below, so it holds the layout's own colors.
        defaultTextColors = useCurrentFolderTv.getTextColors();
        bottomOptLayout = (ViewGroup) findViewById(R.id.bottomOptLayout);
        progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
        // The load indicator and the extraction progress panel both start hidden; ListLoadTask and
        // ExtractTask show them while they run.
        progressLayout.setVisibility(View.GONE);

        progressContainer = (ViewGroup) findViewById(R.id.progressContainer);
        progressContainer.setVisibility(View.GONE);
        progressBackView = (ViewGroup) findViewById(R.id.progressBackView);
        progressText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        progressText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);

        okBtn = (Button) findViewById(R.id.okBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        selectAllBtn = (ImageButton) findViewById(R.id.selectAllBtn);
        unSelectBtn = (ImageButton) findViewById(R.id.unSelectBtn);
        charsetTv = (TextView) findViewById(R.id.charsetTv);
        charsetSpinner = (Spinner) findViewById(R.id.spinner);

        filterInputLayout = findViewById(R.id.filterInputLayout);
        filterInputLayout.setVisibility(View.GONE);
        filterEd = (EditText) findViewById(R.id.filterEd);
        filterDelIv = (ImageView) findViewById(R.id.filterDelIv);

        try {
            TypedValue tv = new TypedValue();
            // Gives the progress overlay the theme's window background so the list does not show
            // through it; if the attribute does not resolve, the layout's own background stays.
            if (context.getTheme().resolveAttribute(android.R.attr.windowBackground, tv, true)) {
                int backgroundColor = tv.data;
                progressBackView.setBackgroundColor(backgroundColor);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        // The spinner items come from the ftpencoding string array, kept in itemList through the
        // adapter.
        ArrayList<String> itemList = new ArrayList<String>();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, itemList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        List<String> strs = Arrays.asList(context.getResources().getStringArray(R.array.ftpencoding));
        itemList.addAll(strs);
        charsetSpinner.setAdapter(adapter);
        charsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Reacts only to a real change of position. Because encodingIndex is set to the
                // starting selection before setSelection, the first callback after setup does
                // nothing. A change empties allEntries and reloads the root with refresh true, so
                // the headers are read again under the new charset, and any open search is
                // collapsed.
                if (encodingIndex != position) {
                    encodingIndex = position;
                    encoding = ZipPreference.extractInsideParentheses((String) charsetSpinner.getSelectedItem());

                    allEntries.clear();
                    loadFolder("", true);

                    if (isSearchExpanded()) {
                        searchView.onActionViewCollapsed();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Picks the first item whose text contains the charset passed to showDialog, or item 0
        // when none matches.
        int selIdx = 0;
        for (int i = 0; i < strs.size(); i++) {
            if (strs.get(i).contains(encoding)) {
                selIdx = i;
                break;
            }
        }
        this.encodingIndex = selIdx;
        charsetSpinner.setSelection(selIdx);
        String lastWorkdirPath = PreferenceStore.getStringOrNull(context, "Pref_ZipPreview_WorkDir");
        // Reuses the last work folder only if it still exists, is a directory and is writable;
        // otherwise it falls back to a Temp folder on external storage, which ExtractTask creates
        // when needed.
        if (lastWorkdirPath == null || lastWorkdirPath.length() == 0) {
            String externalStoragePath = Environment.getExternalStorageDirectory() + "/Temp";
            lastWorkdirPath = externalStoragePath;
        } else {
            File lastWorkdir = new File(lastWorkdirPath);
            if (!lastWorkdir.exists() || !lastWorkdir.isDirectory() || !lastWorkdir.canWrite()) {
                lastWorkdirPath = Environment.getExternalStorageDirectory() + "/Temp";
            }
        }
        workDir = new File(lastWorkdirPath);
        unzipFolderTv.setText(workDir.getAbsolutePath());

        setupListViews();

        if (lightTheme) {
            selectAllBtn.setImageResource(R.drawable.selectall_48_black);
            unSelectBtn.setImageResource(R.drawable.deselect_48_black);
        }

        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        selectAllBtn.setOnClickListener(this);
        unSelectBtn.setOnClickListener(this);
        unzipFolderBtn.setOnClickListener(this);
        pathInfoLayout.setOnClickListener(this);

        toolbar.setTitle(title);
        setupToolbar();

        // The extract-here target is built from the archive's parent and the archive name without
        // its extension, passed through FileUtils2.generateUniqueName; for /sdcard/x.zip the
        // starting name is x.
        currentFolderDir = archiveFile.getParentFile();
        String unzipFolderName = FileUtils2.generateUniqueName(ArchiveNames.stripExtension(archiveFile.getName()), currentFolderDir);
        currentFolderDir = new File(currentFolderDir, unzipFolderName);

        // The checkbox state is kept in AppSettings.muted. The label of the active destination
        // gets the accent color and the other gets the default colors; onClick repeats this when
        // the box is toggled.
        useCurrentFolderChk.setChecked(AppSettings.getInstance().muted);
        if (AppSettings.getInstance().muted) {
            useCurrentFolderTv.setTextColor(ColorUtils.getAccentColorFromAttr(context, Color.parseColor("#ff80bf00")));
            unzipFolderTv.setTextColor(this.defaultTextColors);
        } else {
            unzipFolderTv.setTextColor(ColorUtils.getAccentColorFromAttr(context, Color.parseColor("#ff80bf00")));
            useCurrentFolderTv.setTextColor(this.defaultTextColors);
        }
        useCurrentFolderTv.setText(currentFolderDir.getAbsolutePath());
        useCurrentFolderTv.setSelected(true);

        try {
            // Cancels the tasks of an earlier ZipFile if onCreate runs again on this dialog.
            if (this.zipFile != null) {
                this.zipFile.getProgressMonitor().cancelAllTasks();
            }

            this.zipFile = new net.lingala.zip4j.core.ZipFile(archiveFile);
        } catch (Exception e) {
            // On an open failure, the message is shown when there is one, the caller gets false
            // and the dialog closes before the receiver and keyboard listener are registered; the
            // null checks in onStop cover that case.
            String msg = e.getMessage();
            if (msg != null && msg.length() > 0) {
                ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
            }
            this.resultCallback.run(false);
            dismiss();
            return;
        }

        // Registered only after the archive opened; onStop unregisters it.
        this.mediaReceiver = new MediaEventReceiver();
        context.registerReceiver(this.mediaReceiver, mediaReceiver.createFilter());
        registerKeyboardListener();

        setOnCancelListener(this);
        // The first load uses refresh false, so header names are kept as stored.
        loadFolder("", false);
    }

    private void setupToolbar() {
        if (lightTheme) {
            // Light themes get a fixed light grey toolbar.
            toolbar.setBackgroundColor(0xffebebeb);
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // The toolbar's unzip item runs the same path as the OK button.
                    case R.id.menu_unzip:
                        okBtn.performClick();
                        break;
                }
                return true;
            }
        });
        toolbar.inflateMenu(R.menu.seven_zip_preview_dialog_menu);
        searchMenuItem = toolbar.getMenu().findItem(R.id.menu_search);

        // Submit and text change both go through handleQuery.
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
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

            private void handleQuery(String newText) {
                String text = newText.toString();
                // Text equal to the last handled query is ignored. A new non-empty query ends any
                // selection, switches to the search list and schedules a filter. An empty one
                // returns to the folder list and still schedules a filter run, which then empties
                // the search results after the delay.
                if (!text.equals(Zip4jPreviewDialog.this.lastQuery)) {
                    Zip4jPreviewDialog.this.lastQuery = text;
                    finishActionMode();
                    if (TextUtils.isEmpty(text)) {
                        setSearchMode(false);
                    } else {
                        setSearchMode(true);
                    }
                    scheduleFilter(text);
                }
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                ErrorLogger.logDebug("ZipPreViewDialog", "onMenuItemActionExpand " + item.getItemId());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ErrorLogger.logDebug("ZipPreViewDialog", "onMenuItemActionCollapse " + item.getItemId());
                // Collapsing the search item returns to the folder list.
                setSearchMode(false);
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setSearchMode(false);
                return true;
            }
        });
    }

    private void setupListViews() {
        // Starts with an empty root adapter so the list has one before loadFolder replaces it.
        fileListAdapter = new FileListAdapter("");
        currentAdapter = fileListAdapter;
        listView.setAdapter(fileListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                backKeyPressedOnce = false;
                if (fileListAdapter.getCount() > 0) {
                    final FileEntry entry = (FileEntry) fileListAdapter.getItem(position);
                    // While the selection mode is active the tap toggles the entry; otherwise
                    // folders navigate, with the '..' entry going to its base path, and files are
                    // offered for extract-and-open.
                    if (entry != null && !fileListAdapter.handleSelectModeClick(entry)) {
                        if (entry.directory) {
                            if ("..".equals(entry.path)) {
                                loadFolder(entry.getBasePath(), false);
                            } else {
                                loadFolder(entry.path, false);
                            }
                        } else {
                            String unzipPath;
                            // The confirmation names the folder the file will go to, following the
                            // checkbox.
                            if (useCurrentFolderChk.isChecked()) {
                                unzipPath = currentFolderDir.getAbsolutePath();
                            } else {
                                unzipPath = workDir.getAbsolutePath();
                            }
                            String msg = context.getString(R.string.extract_and_run) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), unzipPath) + ")";
                            DialogHelper.showYesNoDialogSimple(context, context.getString(R.string.confirm), msg,
                                    new TaskWithExtras<Boolean>() {
                                        @Override
                                        public void run(Boolean object) {
                                            if (object != null && object) {
                                                // Any extraction in progress is stopped before the
                                                // new one starts.
                                                if (extractTask != null) {
                                                    extractTask.requestStop();
                                                    extractTask = null;
                                                }
                                                // An encrypted entry with no stored password asks
                                                // for one first; otherwise a single-entry
                                                // ExtractTask runs, which opens the written file
                                                // when it succeeds.
                                                if (entry.marked && TextUtils.isEmpty(password)) {
                                                    ArrayList<FileEntry> selectedList = new ArrayList<FileEntry>();
                                                    selectedList.add(entry);
                                                    askPasswordAndExtract(selectedList, true);
                                                } else {
                                                    ArrayList<FileEntry> selectedList = new ArrayList<FileEntry>();
                                                    selectedList.add(entry);
                                                    extractTask = new ExtractTask(true);
                                                    extractTask.setEntries(selectedList);
                                                    extractTask.startTask((Void) null);
                                                }
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press toggles the entry and starts the selection mode if needed; the
                // event is always consumed.
                if (fileListAdapter != null) {
                    FileEntry entry = (FileEntry) fileListAdapter.getItem(position);
                    if (entry != null) {
                        fileListAdapter.toggleSelection(entry);
                    }
                }
                return true;
            }
        });

        searchAdapter = new SearchResultAdapter();
        searchListView.setAdapter(searchAdapter);
        // Search results come from files only, so a tap goes straight to the extract-and-open
        // confirmation that the folder list uses for files.
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                backKeyPressedOnce = false;
                if (searchAdapter.getCount() > 0) {
                    final FileEntry entry = (FileEntry) searchAdapter.getItem(position);
                    if (entry != null && !searchAdapter.handleSelectModeClick(entry)) {
                        String unzipPath;
                        if (useCurrentFolderChk.isChecked()) {
                            unzipPath = currentFolderDir.getAbsolutePath();
                        } else {
                            unzipPath = workDir.getAbsolutePath();
                        }
                        String msg = context.getString(R.string.extract_and_run) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), unzipPath) + ")";
                        DialogHelper.showYesNoDialogSimple(context, context.getString(R.string.confirm), msg,
                                new TaskWithExtras<Boolean>() {
                                    @Override
                                    public void run(Boolean object) {
                                        if (object != null && object) {
                                            if (extractTask != null) {
                                                extractTask.requestStop();
                                                extractTask = null;
                                            }
                                            if (entry.marked && TextUtils.isEmpty(password)) {
                                                ArrayList<FileEntry> selectedList = new ArrayList<FileEntry>();
                                                selectedList.add(entry);
                                                askPasswordAndExtract(selectedList, true);
                                            } else {
                                                ArrayList<FileEntry> selectedList = new ArrayList<FileEntry>();
                                                selectedList.add(entry);
                                                extractTask = new ExtractTask(true);
                                                extractTask.setEntries(selectedList);
                                                extractTask.startTask((Void) null);
                                            }
                                        }
                                    }
                                });
                    }
                }
            }
        });
        searchListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (searchAdapter != null) {
                    FileEntry entry = (FileEntry) searchAdapter.getItem(position);
                    if (entry != null) {
                        searchAdapter.toggleSelection(entry);
                    }
                }
                return true;
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on the filter runnable, FilterTask and the encoding-check callback do nothing.
        // Closing both adapters below ends any background loop that reads their closed flag.
        this.stopped = true;
        cancelFilter(true);
        if (this.zipFile != null) {
            this.zipFile.getProgressMonitor().cancelAllTasks();
        }
        if (this.extractTask != null) {
            this.extractTask.requestStop();
            this.extractTask = null;
        }
        if (this.fileListAdapter != null) {
            this.fileListAdapter.close(true);
        }
        if (this.searchAdapter != null) {
            this.searchAdapter.close(true);
        }
        // Emptying allEntries means a reopened dialog reads the headers again.
        allEntries.clear();
        if (mediaReceiver != null) {
            // Set to null so a second onStop does not unregister twice.
            context.unregisterReceiver(this.mediaReceiver);
            mediaReceiver = null;
        }
        if (this.wakeLockHeld.get()) {
            releaseWakeLock();
        }
        try {
            // Restores the soft-input mode saved in onCreate.
            getWindow().setSoftInputMode(savedSoftInputMode);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        unregisterKeyboardListener();
        // Posted once and only after an extraction into the archive's own folder.
        if (needRefresh) {
            needRefresh = false;
            EventBusHelper.postEvent(new EventBusHelper.BusEvent(EventBusHelper.EventType.RefreshFileBrowser));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.fileListAdapter != null) {
            this.fileListAdapter.close(true);
        }
        if (this.searchAdapter != null) {
            this.searchAdapter.close(true);
        }
        if (this.wakeLockHeld.get()) {
            releaseWakeLock();
        }
        // The rest of the cleanup happens in onStop; this reports null so the caller can tell a
        // cancel from the false sent by Cancel.
        this.resultCallback.run(null);
    }

    @Override
    public void onClick(View view) {
        if (okBtn == view) {
            // OK does nothing when the visible list is empty.
            if (currentAdapter == null || currentAdapter.getCount() == 0) {
                return;
            }

            // With nothing checked only a notice is shown and nothing is extracted.
            final boolean checked = currentAdapter.getCheckedCount() > 0;
            if (!checked) {
                DialogHelper.showConfirmDialogRes(context, R.string.notice, R.string.no_selected_file, new TaskWithExtras<Boolean>() {
                    @Override
                    public void run(Boolean object) {
                        // nothing to do once the notice is closed
                    }
                });
                return;
            }
            String unzipPath;
            if (useCurrentFolderChk.isChecked()) {
                unzipPath = currentFolderDir.getAbsolutePath();
            } else {
                unzipPath = workDir.getAbsolutePath();
            }
            String msg = context.getString(R.string.want_to_extract_checked_file) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), unzipPath) + ")";
            DialogHelper.showYesNoDialogSimple(context, context.getString(R.string.confirm), msg,
                    new TaskWithExtras<Boolean>() {
                        @Override
                        public void run(Boolean object) {
                            if (object != null && object) {
                                // When operation is 80, a spinner charset that differs from
                                // AppSettings.charset is stored both in AppSettings and through
                                // PreferenceStore.
                                if (operation == 80) {
                                    String selCharset = ZipPreference.extractInsideParentheses((String) charsetSpinner.getSelectedItem());
                                    if (!TextUtils.equals(selCharset, AppSettings.getInstance().charset)) {
                                        encoding = selCharset;
                                        AppSettings.getInstance().charset = encoding;
                                        PreferenceStore.getInstance().setZipEncoding(context, AppSettings.getInstance().charset);
                                    }
                                }
                                if (extractTask != null) {
                                    extractTask.requestStop();
                                    extractTask = null;
                                }
                                // Collects the checked entries of the visible list and notes
                                // whether any is encrypted; in that case a missing password is
                                // asked for before extraction.
                                ArrayList<FileEntry> selectedList = new ArrayList<FileEntry>();
                                boolean hasPasswordProtected = false;
                                for (int i = 0; i < currentAdapter.getCount(); i++) {
                                    FileEntry entry = (FileEntry) currentAdapter.getItem(i);
                                    if (entry != null && entry.checked) {
                                        selectedList.add(entry);
                                        if (!hasPasswordProtected && entry.marked) {
                                            hasPasswordProtected = true;
                                        }
                                    }
                                }
                                if (selectedList.size() > 0) {
                                    if (hasPasswordProtected && TextUtils.isEmpty(password)) {
                                        askPasswordAndExtract(selectedList, false);
                                    } else {
                                        extractTask = new ExtractTask(false);
                                        extractTask.setEntries(selectedList);
                                        extractTask.startTask((Void) null);
                                    }
                                }
                            }
                        }
                    });
        } else if (cancelBtn == view) {
            // Cancel reports false and closes; onStop then tears everything down.
            resultCallback.run(false);
            dismiss();
        } else if (selectAllBtn == view) {
            if (currentAdapter != null) {
                // Checks every selectable entry and opens the selection mode so its title shows
                // the count.
                currentAdapter.checkAll();
                startSelectionMode(currentAdapter);
            }
        } else if (unSelectBtn == view) {
            if (currentAdapter != null) {
                currentAdapter.uncheckAll();
                finishActionMode();
            }
        } else if (unzipFolderBtn == view) {
            // Opens a folder picker starting at the current work folder; its result arrives in the
            // callback below.
            String curPath = workDir.getAbsolutePath();
            CmdBrowserDialog.show(context, context.getString(R.string.fav_select_folder), curPath, 4, "", new File("/"), false, new TaskWithExtras<String[]>() {
                @Override
                public void run(String[] object) {
                    if (object != null && object.length >= 1) {
                        File f = new File(object[0]);
                        // A picked folder is taken only if it exists, is a directory and is
                        // writable, and it is then saved for later dialogs.
                        if (f.exists() && f.isDirectory() && f.canWrite()) {
                            unzipFolderTv.setText(object[0]);
                            workDir = f;
                            PreferenceStore.setString(Zip4jPreviewDialog.this.context, "Pref_ZipPreview_WorkDir", object[0]);
                        } else {
                            ToastUtil.showToastWithDuration(Zip4jPreviewDialog.this.context, Zip4jPreviewDialog.this.context.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
                        }
                    }
                }
            });
        } else if (view == pathInfoLayout) {
            // clicks on the path bar itself are ignored
        } else if (view == filterDelIv) {
            filterEd.setText("");
        } else if (useCurrentFolderChk == view) {
            // The checkbox state is kept in AppSettings.muted and decides the target folder for
            // the next extraction.
            AppSettings.getInstance().muted = useCurrentFolderChk.isChecked();
            if (AppSettings.getInstance().muted) {
                useCurrentFolderTv.setTextColor(ColorUtils.getAccentColorFromAttr(context, Color.parseColor("#ff80bf00")));
                unzipFolderTv.setTextColor(this.defaultTextColors);
            } else {
                unzipFolderTv.setTextColor(ColorUtils.getAccentColorFromAttr(context, Color.parseColor("#ff80bf00")));
                useCurrentFolderTv.setTextColor(this.defaultTextColors);
            }
        }
    }

    private synchronized void setSearchMode(boolean isSearchMode) {
        // Child 1 of the ViewSwitcher is the search list and child 0 the folder list. Each switch
        // unchecks the adapter being left and points currentAdapter at the shown one; a call for
        // the mode already shown does nothing. Leaving search also collapses the SearchView,
        // forgets the last query and cancels filtering.
        if (isSearchMode) {
            if (viewSwitcher.getDisplayedChild() != 1) {
                viewSwitcher.setDisplayedChild(1);
                searchListView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

                if (currentAdapter != null) {
                    currentAdapter.uncheckAll();
                }
                currentAdapter = searchAdapter;
            }
        } else {
            if (viewSwitcher.getDisplayedChild() != 0) {
                if (isSearchExpanded()) {
                    searchView.onActionViewCollapsed();
                }
                viewSwitcher.setDisplayedChild(0);
                searchListView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                lastQuery = "";
                cancelFilter(true);
                if (currentAdapter != null) {
                    currentAdapter.uncheckAll();
                }
                currentAdapter = fileListAdapter;
            }
        }
    }

    private synchronized boolean isSearchExpanded() {
        boolean actionViewExpanded = false;

        // Search counts as open while the SearchView is not iconified.
        if (searchView != null && !searchView.isIconified()) {
            actionViewExpanded = true;
        }
        return actionViewExpanded;
    }

    private void askPasswordAndExtract(final ArrayList<FileEntry> fileEntrys, final boolean isSingle) {
        String msg = context.getString(R.string.msg_inputpassword) + "\n" + context.getString(R.string.msg_archive_file_is_protected_password);
        DialogHelper.showTextInputDialog(context, context.getString(R.string.title_inputpassword), msg, "", "", true, new TaskWithExtras<String>() {
            @Override
            public void run(String object) {
                try {
                    // An empty answer clears the password and only shows a hint, so nothing is
                    // extracted. A non-empty one is stored and a new ExtractTask with the same
                    // entries starts; it applies the password to the ZipFile.
                    if (TextUtils.isEmpty(object)) {
                        password = "";
                        ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
                    } else {
                        password = object;

                        extractTask = new ExtractTask(isSingle);
                        extractTask.setEntries(fileEntrys);
                        extractTask.startTask((Void) null);
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key other than back breaks a pending double back press.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backKeyPressedOnce = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in this order: stop a running extraction, collapse the search, end the
        // selection mode, go up one folder, then warn once. Only a second consecutive press
        // reaches the default handler and closes the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (extractTask != null && extractTask.isRunning()) {
                extractTask.requestStop();
                extractTask = null;
                return true;
            }
            if (isSearchExpanded()) {
                searchView.onActionViewCollapsed();
                return true;
            }
            if (finishActionMode()) {
                return true;
            }
            // Only a listing whose first row is a '..' entry can go up; the root has none.
            if (fileListAdapter.getCount() > 0) {
                FileEntry entry = (FileEntry) fileListAdapter.getItem(0);
                if (entry != null && "..".equals(entry.path)) {
                    loadFolder(entry.getBasePath(), false);
                    return true;
                }
            }
            // The first press only shows a toast; the flag lets the next one through.
            if (!backKeyPressedOnce) {
                backKeyPressedOnce = true;
                ToastUtil.showToastResWithDuration(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void loadFolder(String path, boolean refresh) {
        // path is '' for the root or a prefix such as 'a/b/'; refresh is passed to ListLoadTask
        // and matters only when allEntries is empty and headers are read again.
        backKeyPressedOnce = false;
        // The old adapter is closed first, so a ListLoadTask still filling it stops its scan and
        // skips publishing.
        if (this.fileListAdapter != null) {
            this.fileListAdapter.close(true);
        }
        // The select buttons stay disabled until ListLoadTask.onPostExecute enables them.
        selectAllBtn.setClickable(false);
        unSelectBtn.setClickable(false);

        try {
            String displayPath = path;
            // The path bar always shows a leading slash: '' becomes '/' and 'a/b/' becomes
            // '/a/b/'.
            if (!displayPath.startsWith("/")) {
                displayPath = "/" + displayPath;
            }
            updatePathBar(displayPath);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        this.fileListAdapter = new FileListAdapter(path);
        currentAdapter = fileListAdapter;
        listView.setAdapter(fileListAdapter);
        // The adapter starts empty; the task fills and publishes it.
        ListLoadTask task = new ListLoadTask(listView, fileListAdapter, refresh);
        task.startTask((Void) null);
    }

    private void updatePathBar(String currentPath) {
        // Each non-empty token adds a crumb holding the path up to that token; an empty token adds
        // a root crumb only while the list is still empty.
        pathContainer.removeAllViews();
        ArrayList<File> pathList = new ArrayList<File>();
        if (currentPath.length() > 0) {
            StringBuilder attachPathText = new StringBuilder();
            DelimitedTokenizer tokenizer = new DelimitedTokenizer(currentPath, "/");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                // attachPathText grows by '/' plus each token, so it always holds the path through
                // the token just handled.
                if (StringUtils.isNotEmpty(token)) {
                    if (attachPathText.length() > 0) {
                        pathList.add(new File(attachPathText + "/" + token));
                    } else {
                        pathList.add(new File(token));
                    }
                } else {
                    if (pathList.size() == 0) {
                        File tmpf = new File("/");
                        pathList.add(tmpf);
                    }
                }
                attachPathText.append("/" + token);
            }
        }

        // When no crumb was built, a single root crumb is shown.
        if (pathList.size() == 0) {
            File f = new File("/");
            pathList.add(f);
        }
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < pathList.size(); i++) {
            File f = pathList.get(i);
            View view = inflater.inflate(R.layout.file_browser_include_address_item, null);
            ImageView img_right_arrow = (ImageView) view.findViewById(R.id.rightArrowIv);
            ImageView img_icon = (ImageView) view.findViewById(R.id.iconIv);
            TextView textView = (TextView) view.findViewById(R.id.nameTv);
            String name = f.getName();
            // A root File has an empty name, so its path is shown instead.
            if (TextUtils.isEmpty(name)) {
                name = f.getPath();
            }
            textView.setText(name);
            img_icon.setVisibility(View.GONE);
            // The first crumb has no arrow in front of it, and the last one is colored below.
            if (i == 0) {
                img_right_arrow.setVisibility(View.GONE);
            }
            view.setTag(f);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null && v.getTag() instanceof File) {
                        File f = (File) v.getTag();
                        String path = f.getPath();
                        // Turns a crumb path into a loadFolder location by removing the leading
                        // slash and adding a trailing one: '/a/b' becomes 'a/b/' and the root '/'
                        // becomes '', the archive root.
                        if (path.startsWith("/")) {
                            path = path.substring(1);
                        }
                        if (path.length() > 0 && !path.endsWith("/")) {
                            path = path + "/";
                        }

                        loadFolder(path, false);
                    }
                }
            });

            if (i == pathList.size() - 1) {
                textView.setTextColor(0xff3c9b6f);
            }
            ViewUtil.setViewSelector(view, getContext());
            pathContainer.addView(view);
        }
        // Posted so the scroll runs after the new crumbs are laid out and the row's width is
        // known.
        pathScrollView.post(new Runnable() {
            @Override
            public void run() {
                pathScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Set once in onStop and never cleared; the filter runnable, FilterTask and the encoding-check
     * callback read it to skip late work.
     */
    private boolean stopped = false;

    public static Zip4jPreviewDialog showDialog(Context context, final String title, File targetFile, final int operation, final String encoding, final TaskWithExtras<Boolean> listener) {
        // The fields are set before show() because show() runs onCreate, which reads archiveFile,
        // title, encoding and resultCallback.
        final Zip4jPreviewDialog dlg = new Zip4jPreviewDialog(context);
        dlg.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.resultCallback = listener;
        dlg.archiveFile = targetFile;
        dlg.operation = operation;
        dlg.encoding = encoding;
        dlg.title = title;
        dlg.show();
        return dlg;
    }

    private synchronized void acquireWakeLock() {
        // Created on first use, full or partial according to useFullWakeLock.
        if (this.wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (useFullWakeLock) {
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:Zip4jPreviewDialog");
            } else {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:Zip4jPreviewDialog");
            }
            // Not reference counted, so one release frees it however many acquire calls came
            // before; the load and extraction tasks share this single lock.
            this.wakeLock.setReferenceCounted(false);
        }
        this.wakeLock.acquire();
        this.wakeLockHeld.set(true);
    }

    private synchronized void releaseWakeLock() {
        // The object is dropped after release, so the next acquire creates a fresh one.
        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }
        this.wakeLockHeld.set(false);
    }

    private void registerKeyboardListener() {
        try {
            statusBarHeight = DisplayUtil.getStatusBarHeight(context);
            // Removes any earlier registration first so the listener is attached only once.
            unregisterKeyboardListener();
            decorView = getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    private void unregisterKeyboardListener() {
        if (decorView != null) {
            // removeOnGlobalLayoutListener exists from API 16; older platforms use the deprecated
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            } else {
                decorView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            }
        }
    }

    /**
     * Holds a row's child views in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView iconIv;
        TextView sizeTv;
        TextView nameTv;
        TextView infoTv;
        ImageView lockIv;
        CheckBox selectChk;
    }

    private class MediaEventReceiver extends BroadcastReceiver {
        public IntentFilter createFilter() {
            IntentFilter f = new IntentFilter();

            f.addAction(Intent.ACTION_MEDIA_EJECT);
            f.addAction(Intent.ACTION_MEDIA_REMOVED);
            f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);

            f.addAction(Intent.ACTION_MEDIA_SHARED);

            // Media broadcasts carry a file: URI, and an IntentFilter with no data scheme does not
            // match intents that have data, so these actions only arrive with this scheme added.
            f.addDataScheme("file");

            return f;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            ErrorLogger.logInfo("ZipPreViewDialog", "Received MEDIA event: " + intent);
            Context owner = Zip4jPreviewDialog.this.context;
            // Acts only while the dialog is showing and, when the context is an Activity, only if
            // it is not finishing; the caller then gets null.
            if (isShowing() && (owner == null || !(owner instanceof Activity) || !((Activity) owner).isFinishing())) {
                try {
                    dismiss();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
                Zip4jPreviewDialog.this.resultCallback.run(null);
            }
        }
    }

    /**
     * Builds one folder's listing in the background into adapter.loadedItems and copies it into
     * adapter.items in onPostExecute. It reads the whole archive into allEntries first when that
     * list is empty. The adapter's closed flag, set by loadFolder, onStop or onCancel, stops the
     * scan and the publish.
     */
    private class ListLoadTask extends CommonTask<Void, Void, Void> {
        ListView listView;
        FileListAdapter adapter;
        boolean refresh;
        String[] cache = null;

        public ListLoadTask(ListView listView, FileListAdapter adapter, boolean refresh) {
            this.listView = listView;
            this.adapter = adapter;
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressLayout.setVisibility(View.VISIBLE);
            // The wake lock is held for the whole load and released in onPostExecute or
            // onCancelled.
            acquireWakeLock();
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean isFolder;
            String s2;
            ArrayList<FileEntry> foldList = new ArrayList<FileEntry>();
            ArrayList<FileEntry> fileList = new ArrayList<FileEntry>();
            try {
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
                try {
                    String s1 = adapter.location;
                    // Headers are read only when allEntries is empty: on the first load, after a
                    // charset change and after an interrupted load.
                    if (allEntries.size() == 0) {
                        loadAllEntries();
                    }

                    int icount = allEntries.size();
                    for (int i = 0; i < icount && !adapter.closed; i++) {
                        FileEntry entry = allEntries.get(i);

                        s2 = entry.getPath();
                        if (s1.length() == 0) {
                            // At the root an entry is a direct child if it has no '/' or its first
                            // '/' is its last character. 'a.txt' and 'a/' pass; 'a/b.txt' fails
                            // because its first '/' is at 1, not 6. The empty path never lists
                            // itself.
                            isFolder = (s2.indexOf(File.separator, 0) == s2.length() - 1 || s2.lastIndexOf(File.separator) == -1);
                            if (isFolder && !s1.equals(s2)) {
                                if (entry.isDirectory()) {
                                    entry.setBasePath(s1);
                                    foldList.add(entry);
                                } else {
                                    entry.setBasePath(s1);
                                    fileList.add(entry);
                                }
                            }

                        } else {
                            // Locations that came from a '..' entry lack the trailing slash, so
                            // 'a/b' becomes 'a/b/' before matching.
                            if (!s1.endsWith(File.separator)) {
                                s1 = s1 + File.separator;
                            }
                            int s1Len = s1.length();
                            if (s2.startsWith(s1)) {
                                // Below a location s1 of length n, an entry starting with s1 is a
                                // direct child if its next '/' after s1 is its last character or
                                // its last '/' is the one ending s1. With s1 'a/' (n = 2),
                                // 'a/b.txt' passes the second test, 'a/c/' the first, and
                                // 'a/c/d.txt' fails both, since its next '/' is at 3 and its last
                                // index is 8. The folder's own entry equals s1 and is skipped.
                                isFolder = (s2.indexOf(File.separator, s1Len) == s2.length() - 1 || s2.lastIndexOf(File.separator) == s1Len - 1);
                                if (isFolder && !s1.equals(s2)) {
                                    if (entry.isDirectory()) {
                                        entry.setBasePath(s1);
                                        foldList.add(entry);
                                    } else {
                                        entry.setBasePath(s1);
                                        fileList.add(entry);
                                    }
                                }
                            }
                        }
                    }
                    // Folders come before files; within each group the order of allEntries is
                    // kept.
                    for (int i = 0; i < foldList.size(); i++)
                        adapter.loadedItems.add(foldList.get(i));

                    for (int i = 0; i < fileList.size(); i++)
                        adapter.loadedItems.add(fileList.get(i));

                    // Every non-root listing gets a '..' row first, built with parentOf(s1) as its
                    // last argument; for 'a/b/' that is 'a'. The click handler and the back key
                    // load the base path of a row whose path is '..'.
                    if (s1.length() > 0) {
                        String parent = parentOf(s1);
                        s2 = "..";
                        FileEntry parentEntry = new FileEntry(true, s2, parent);
                        adapter.loadedItems.add(0, parentEntry);
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                    return null;
                }
                // A close that happened during the scan cancels the task so the partial list is
                // not published.
                if (adapter.closed) {
                    this.cancel(true);
                }
            } catch (Exception e) {
                // Any other failure marks the adapter closed, which also blocks publishing.
                adapter.closed = true;
                ErrorLogger.logException(e);
            }
            return null;
        }

        /**
         * Reads all headers with the current charset and turns each into a FileEntry with its
         * header index, sizes, formatted size, modification date, CRC and encryption flag. Parent
         * folders that have no entry yet are added just before the first entry that needs them.
         */
        private void loadAllEntries() {
            allEntries.clear();
            cache = null;

            ArrayList<String> entryFolderList = new ArrayList<String>();
            HashSet<String> entryFolderSet = new HashSet<String>();
            try {
                // The charset must be set before getFileHeaders so names are decoded with it.
                zipFile.setFileNameCharset(encoding);
                fileHeaders = (ArrayList<net.lingala.zip4j.model.FileHeader>) zipFile.getFileHeaders();
                if (fileHeaders != null && fileHeaders.size() > 0) {
                    String entryName;
                    for (int i = 0; i < fileHeaders.size() && !adapter.closed; i++) {
                        net.lingala.zip4j.model.FileHeader fileHeader = fileHeaders.get(i);
                        FileEntry entry = new FileEntry();

                        // The names are re-decoded from the header bytes only on a reload caused
                        // by a charset change, and only for headers where isFileNameUTF8Encoded()
                        // is false. On the first load the stored name is used as it is.
                        if (!fileHeader.isFileNameUTF8Encoded() && refresh) {
                            if (net.lingala.zip4j.util.Zip4jUtil.isSupportedCharset(encoding)) {
                                entryName = fileHeader.getFileName();
                            } else {
                                entryName = fileHeader.getFileName();
                            }
                            if (entryName != null) {
                                // Drops everything up to and including a ':' followed by the
                                // platform separator, so 'C:/dir/a.txt' becomes 'dir/a.txt'.
                                if (entryName.indexOf(":" + System.getProperty("file.separator")) >= 0) {
                                    entryName = entryName.substring(entryName.indexOf(":" + System.getProperty("file.separator")) + 2);
                                }
                                fileHeader.setFileName(entryName);
                            }
                        }

                        entryName = fileHeader.getFileName();
                        entry.setPath(entryName);
                        entry.compressedSize = fileHeader.getCompressedSize();
                        entry.size = fileHeader.getUncompressedSize();
                        entry.label = Formatter.formatFileSize(context, entry.size);

                        if (fileHeader.isDirectory()) {
                            entry.directory = true;
                            // Directory paths get a trailing '/' so they match the folder prefixes
                            // built below and the listing tests in doInBackground.
                            if (!entry.path.endsWith("/")) {
                                entry.path = entry.path + "/";
                            }
                        } else {
                            entry.directory = false;
                        }
                        // The DOS date and time stored in the header is converted to a Java time
                        // before formatting.
                        entry.summary = AppSettings.dateFormat.format(net.lingala.zip4j.util.Zip4jUtil.dosToJavaTme(fileHeader.getLastModFileTime()));
                        entry.crc = fileHeader.getCrc32();
                        // marked is what makes the UI show a lock and ask for a password before
                        // extraction.
                        entry.marked = fileHeader.isEncrypted();
                        // fileCount is the header's index in fileHeaders; ExtractTask uses it to
                        // fetch the header and to sort a selection.
                        entry.fileCount = i;

                        entryFolderList.clear();
                        // Walks up the parents until one is already known. For 'a/b/c.txt' with
                        // nothing seen yet it collects 'a/b/' and then 'a/', stops at '', and
                        // inserts 'a/' and then 'a/b/' before the file; a later 'a/b/d.txt' stops
                        // at once because 'a/b/' is already in the set.
                        String paneTEntryName = parentOf(entry.path);
                        while (paneTEntryName != null && paneTEntryName.length() > 0) {
                            paneTEntryName = paneTEntryName + "/";
                            if (entryFolderSet.contains(paneTEntryName)) {
                                break;
                            }
                            entryFolderList.add(paneTEntryName);
                            paneTEntryName = parentOf(paneTEntryName);
                        }
                        if (entryFolderList.size() > 0) {
                            // Walking the collected list backwards inserts the outermost folder
                            // first.
                            for (int j = entryFolderList.size() - 1; j >= 0; j--) {
                                String name = entryFolderList.get(j);
                                FileEntry folderEntry = new FileEntry(true, name, "");
                                allEntries.add(folderEntry);
                                entryFolderSet.add(entryFolderList.get(j));
                            }
                        }
                        allEntries.add(entry);
                        // The entry's own path is recorded too, so a directory header that comes
                        // before its children prevents an extra folder entry.
                        entryFolderSet.add(entry.path);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            // The lookup collections are cleared only when the load was not interrupted. An
            // interrupted load drops its partial entries so the next load reads them again.
            if (!adapter.closed) {
                entryFolderSet.clear();
                entryFolderList.clear();
            } else {
                allEntries.clear();
            }
        }

        /**
         * Drops one trailing separator, then returns the part before the last separator, or ''
         * when there is none: 'a/b/c.txt' gives 'a/b', 'a/b/' gives 'a', and 'a.txt' gives ''.
         */
        private String parentOf(String name) {
            if (name.endsWith(File.separator)) {
                name = name.substring(0, name.length() - 1);
            }
            int pos = name.lastIndexOf(File.separator);
            if (pos != -1 && pos != name.length() - 1) {
                return name.substring(0, pos);
            }
            return "";
        }

        @Override
        protected void onPostExecute(final Void result) {
            // The wake lock is released and the select buttons enabled before the closed check, so
            // an aborted load leaves neither held nor disabled.
            releaseWakeLock();
            progressLayout.setVisibility(View.GONE);
            selectAllBtn.setClickable(true);
            unSelectBtn.setClickable(true);

            if (adapter.closed || isCancelled()) {
                return;
            }
            // items changes only here, never in doInBackground; setting the adapter again
            // reattaches it to this task's list view.
            adapter.items.addAll(adapter.loadedItems);
            if (listView != null) {
                listView.setAdapter(adapter);
            }

            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Covers the case where the task ends cancelled rather than through onPostExecute.
            if (wakeLockHeld.get()) {
                releaseWakeLock();
            }
        }
    }

    /**
     * Extracts a list of entries one stream at a time into the folder chosen by the checkbox,
     * reporting progress for the current entry and for the batch. A result of 20 means the
     * password was rejected and onPostExecute asks again with the same entries. The constructor
     * takes the wake lock and marks the task running; requestStop asks the copy loop to end.
     */
    private class ExtractTask extends CommonTask<Void, Long, Long> {
        /**
         * File written by a one-entry single run, opened after success.
         */
        private File openTarget;
        private String currentName;

        /**
         * Byte progress of the current entry; onProgressUpdate reads these fields directly rather
         * than the published values.
         */
        private long currentTotal, currentDone;
        private String totalLabel;

        /**
         * Entry-count progress of the whole batch.
         */
        private long totalCount, doneCount;
        private long startTime;
        private boolean succeeded;
        private ArrayList<FileEntry> entries;
        private boolean stopRequested = false;
        private boolean running = false;
        private byte[] readBuffer;
        private byte[] streamBuffer = null;
        /**
         * True when started by tapping one file; success then opens it instead of clearing the
         * selection.
         */
        private boolean single = false;

        public ExtractTask(boolean isSingle) {
            readBuffer = null;
            this.single = isSingle;

            running = true;
            succeeded = true;
            // The wake lock is taken when the task is created, before it starts, and released in
            // onPostExecute or onCancelled.
            acquireWakeLock();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            startTime = System.currentTimeMillis();
            readBuffer = new byte[BUFFER_SIZE];
            streamBuffer = new byte[BUFFER_SIZE];

            progressContainer.setVisibility(View.VISIBLE);
            currentName = "";
            totalLabel = "";
            progressText1.setText("");
            progressText2.setText("");

            progressBar1.setMax(100);
            progressBar2.setMax(100);
            progressBar1.setProgress(0);
            progressBar2.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);

            double ratio;
            String text = "";
            // A zero total leaves the bar as it is and blanks the text, avoiding a division by
            // zero. Percentages are truncated: 2500 of 10000 bytes gives 25 and 'name (25)%', and
            // the second entry of four gives 50 and 'label (2/4)'.
            if (currentTotal > 0) {
                ratio = ((double) currentDone) / currentTotal * 100;
                progressBar1.setProgress((int) ratio);
                text = String.format("%s (%d)%%", currentName, (int) ratio);
            }
            progressText1.setText(text);

            text = "";
            if (totalCount > 0) {
                ratio = ((double) doneCount) / totalCount * 100;
                progressBar2.setProgress((int) ratio);
                text = String.format("%s (%d/%d)", totalLabel, doneCount, totalCount);
            }
            progressText2.setText(text);
        }

        @Override
        protected Long doInBackground(Void... params) {
            // A stop requested before the task ran ends it with 0 and nothing written.
            if (stopRequested) {
                return 0L;
            }
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
            try {
                if (this.entries != null) {
                    totalCount = this.entries.size();
                    doneCount = 0;
                    totalLabel = context.getString(R.string.total_cnt);
                    if (this.entries.size() > 0 && !stopRequested) {
                        // Both candidate folders are created, whichever one the checkbox picks.
                        if (!workDir.exists()) {
                            workDir.mkdirs();
                        }
                        if (!currentFolderDir.exists()) {
                            currentFolderDir.mkdirs();
                        }
                        // A stored password is set on the ZipFile before any entry stream is
                        // opened.
                        if (StringUtils.isNotEmpty(password)) {
                            zipFile.setPassword(password);
                        }

                        File[] extracted = new File[1];
                        totalCount = entries.size();
                        // Shows the batch totals before the first entry starts.
                        publishProgress(currentTotal, currentDone, totalCount, doneCount);
                        for (FileEntry entry : this.entries) {
                            if (stopRequested) {
                                break;
                            }
                            // succeeded is reset for each entry, so after the loop it holds the
                            // outcome of the last entry processed.
                            succeeded = false;
                            // The header is looked up by the entry's index in fileHeaders.
                            net.lingala.zip4j.model.FileHeader fileHeader = fileHeaders.get(entry.fileCount);
                            // doneCount counts the entry being worked on, so the batch bar reads
                            // 100 as soon as the last entry starts.
                            doneCount++;
                            currentName = entry.relativePath;
                            currentTotal = fileHeader.getUncompressedSize();
                            currentDone = 0;

                            publishProgress(currentTotal, currentDone, totalCount, doneCount);

                            int res = extractEntry(extracted, fileHeader, entry.path);
                            if (res == 0) {
                                succeeded = true;
                            } else {
                                succeeded = false;
                                // A wrong password ends the batch at once and returns 20 before
                                // entries is cleared, so onPostExecute can prompt and retry with
                                // the same list.
                                if (21 == res) {
                                    ErrorLogger.logInfo("ZipPreViewDialog", "Invalid Password:");
                                    password = "";
                                    return 20L;
                                }
                            }
                            // Only a one-entry single run records the written file for opening.
                            if (single && this.entries.size() == 1) {
                                this.openTarget = extracted[0];
                            }
                        }
                    }
                    // The list is cleared after a normal run, which is not reached on the password
                    // path.
                    this.entries.clear();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return 0L;
        }

        // returns 0 on success, 21 on a wrong password and 2 on any other failure
        protected int extractEntry(File[] extracted, net.lingala.zip4j.model.FileHeader fileHeader, String entryName) {
            InputStream is = null;
            OutputStream os = null;
            File destFile = null;

            try {
                is = zipFile.getInputStream(fileHeader);

                // getDestFile throws for an entry path that leaves the target folder; that lands
                // in the generic catch below.
                destFile = getDestFile(entryName);

                os = FileUtils.openOutputStream(context, destFile);

                int len = 0;
                int count = 0;

                while ((len = is.read(readBuffer)) != -1
                        && !stopRequested) {
                    os.write(readBuffer, 0, len);
                    currentDone += len;
                    // Publishes after every fourth read: count goes 0, 1, 2, 3, and the read that
                    // sees 3 publishes and resets it, so at most about 40 KiB pass between
                    // updates.
                    if (count++ >= 3) {
                        publishProgress(currentTotal, currentDone, totalCount, doneCount);
                        count = 0;
                    }
                }
                // A stop in mid-copy returns 2 and does not record the file as extracted.
                if (stopRequested) {
                    return 2;
                }
                os.flush();

                // extracted[0] passes the written file back to doInBackground for single-file
                // opening.
                extracted[0] = destFile;

                return 0;
            } catch (net.lingala.zip4j.exception.ZipException ze) {
                ErrorLogger.logException(ze);
                int ec = ze.getCode();
                // A ZipException with code 5 clears the password and returns 21, which
                // doInBackground turns into the retry path; other codes fall through to return 2
                // and keep the password.
                if (ec == 5) {
                    password = "";
                    return 21;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
                // Any other exception, including the out-of-folder rejection, clears the stored
                // password and ends in 2.
                password = "";
            } finally {
                try {
                    // Each stream is closed in its own try, so a failure closing one does not skip
                    // the other.
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    ErrorLogger.logException(e);
                }
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) {
                    ErrorLogger.logException(e);
                }
            }
            return 2;
        }

        /**
         * Maps an archive path onto the chosen base folder, creating the subfolders it needs:
         * 'x/y/z.txt' gives workDir/x/y/z.txt after making workDir/x/y, and 'z.txt' gives
         * workDir/z.txt.
         */
        protected File getDestFile(String filePath) {
            if (!workDir.exists()) {
                workDir.mkdirs();
            }
            if (!currentFolderDir.exists()) {
                currentFolderDir.mkdirs();
            }
            // Same choice between the two folders that the rest of this method makes.
            File baseDir = useCurrentFolderChk.isChecked() ? currentFolderDir : workDir;
            // Checked before any subfolder is made, so a path such as '../z.txt' creates nothing
            // and throws.
            if (!isWithinDir(baseDir, new File(baseDir, filePath))) {
                throw new IllegalArgumentException("Entry is outside of the target folder: " + filePath);
            }
            File destFile;
            // Only a path with a separator needs its folder part created first.
            if (filePath.contains(File.separator)) {
                String subdirName = filePath.substring(0, filePath.lastIndexOf(File.separator));
                String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
                File topdir;
                if (useCurrentFolderChk.isChecked()) {
                    topdir = new File(currentFolderDir, subdirName);
                } else {
                    topdir = new File(workDir, subdirName);
                }
                topdir.mkdirs();
                destFile = new File(topdir, fileName);

            } else {
                if (useCurrentFolderChk.isChecked()) {
                    destFile = new File(currentFolderDir, filePath);
                } else {
                    destFile = new File(workDir, filePath);
                }
            }
            return destFile;
        }

        /**
         * Compares canonical paths, which resolve '..' and symbolic links. A path that cannot be
         * resolved counts as outside.
         */
        private boolean isWithinDir(File baseDir, File file) {
            try {
                String basePath = baseDir.getCanonicalPath();
                String path = file.getCanonicalPath();
                // The base gets a trailing separator before the prefix test, so '/sd/Temp' accepts
                // '/sd/Temp/a' but not '/sd/Temp2/a'; the base itself also passes.
                String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                return path.equals(basePath) || path.startsWith(prefix);
            } catch (IOException e) {
                ErrorLogger.logException(e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);

            progressContainer.setVisibility(View.GONE);
            if (wakeLockHeld.get()) {
                releaseWakeLock();
            }

            try {
                // 20 comes from doInBackground and 21 is accepted too. The prompt appears only
                // while this task is still the dialog's extractTask, so one stopped by back or
                // replaced by a new task does not ask; the lists are redrawn first.
                if ((result == 20 || result == 21) && extractTask != null) {
                    fileListAdapter.notifyDataSetChanged();
                    if (isSearchExpanded()) {
                        searchAdapter.notifyDataSetChanged();
                    }
                    askPasswordAndExtract(this.entries, single);
                    return;
                }

                // Failure is judged from the last entry's outcome, as set in doInBackground.
                if (!succeeded) {
                    ToastUtil.showToastWithDuration(context, context.getString(R.string.failed_to_extract), Toast.LENGTH_SHORT);

                    fileListAdapter.notifyDataSetChanged();
                    if (isSearchExpanded()) {
                        searchAdapter.notifyDataSetChanged();
                    }
                }
                // Cancelled, stopped or failed runs end here without the success steps.
                if (isCancelled() || stopRequested || !succeeded) {
                    return;
                }
                ErrorLogger.logInfo("ZipPreViewDialog", "consumed time: " + ((System.currentTimeMillis() - startTime) / 1000));
                ToastUtil.showToastWithDuration(context, context.getString(R.string.succeed_to_extract), Toast.LENGTH_SHORT);

                // A single run opens the written file when it is a regular file; a multi-entry run
                // clears the checks and ends the selection mode.
                if (single && openTarget != null && openTarget.exists() && openTarget.isFile()) {
                    openFile(openTarget);
                } else if (!single) {
                    currentAdapter.uncheckAll();
                    finishActionMode();
                }

                try {
                    // An extraction next to the archive changes the folder the file browser shows,
                    // so onStop asks it to refresh.
                    if (useCurrentFolderChk.isChecked()) {
                        needRefresh = true;
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            } finally {
                // These flags mark the task finished, so a later requestStop does nothing and the
                // back key no longer sees it as running.
                running = false;
                stopRequested = true;
            }
        }

        /**
         * Hides the progress panel and frees the wake lock when the task ends cancelled.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (wakeLockHeld.get()) {
                releaseWakeLock();
            }
            progressContainer.setVisibility(View.GONE);
            running = false;
        }

        // sorts the entries by their position in the archive
        public void setEntries(ArrayList<FileEntry> fileList) {
            // Pairwise exchange sort of the caller's list in place, O(n²): fileCounts 7, 2, 5
            // become 2, 5, 7. The same list object is kept, so a password retry reuses it.
            for (int i = 0; i < fileList.size(); i++) {
                for (int j = i + 1; j < fileList.size(); j++) {
                    if (fileList.get(i).fileCount > fileList.get(j).fileCount) {
                        FileEntry tmp = fileList.get(i);
                        fileList.set(i, fileList.get(j));
                        fileList.set(j, tmp);
                    }
                }
            }
            entries = fileList;
        }

        public void requestStop() {
            // Sets the flag the copy loop checks and cancels the task with false; repeated calls
            // do nothing.
            if (!stopRequested) {
                stopRequested = true;
                cancel(false);
            }
        }

        /**
         * True from construction until onPostExecute or onCancelled runs.
         */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Rows for one folder listing; location is the prefix ListLoadTask lists the children of.
     */
    private class FileListAdapter extends BaseFileAdapter implements View.OnClickListener {
        private String location;

        public FileListAdapter(String location) {
            this.location = location;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup vg;
            ViewHolder holder;
            // New rows get a ViewHolder in their tag; recycled rows reuse it.
            if (convertView == null) {
                vg = (ViewGroup) Zip4jPreviewDialog.this.inflater.inflate(R.layout.zipfile_browser_item, parent, false);
                holder = new ViewHolder();
                holder.iconIv = (ImageView) vg.findViewById(R.id.file_icon);
                holder.sizeTv = (TextView) vg.findViewById(R.id.file_size);
                holder.nameTv = (TextView) vg.findViewById(R.id.file_name);
                holder.infoTv = (TextView) vg.findViewById(R.id.file_info);
                holder.lockIv = (ImageView) vg.findViewById(R.id.lockIv);
                holder.selectChk = (CheckBox) vg.findViewById(R.id.file_selchk);
                vg.setTag(holder);
            } else {
                vg = (ViewGroup) convertView;
                holder = (ViewHolder) vg.getTag();
            }

            FileEntry entry = (FileEntry) getItem(position);
            if (entry != null) {
                holder.nameTv.setText(entry.relativePath);

                // Folders show no size and no checkbox, so only files can be checked from the row
                // itself.
                if (entry.directory) {
                    holder.sizeTv.setVisibility(View.INVISIBLE);
                    holder.infoTv.setText(entry.summary);
                    holder.infoTv.setVisibility(View.VISIBLE);
                    holder.iconIv.setImageDrawable(fileIcons.folderIcon);
                    holder.selectChk.setVisibility(View.GONE);
                } else {
                    // rank -1 marks an icon type not yet computed; it is worked out from the name
                    // once and cached on the entry.
                    if (entry.rank == -1) {
                        entry.rank = getIconType(entry.relativePath);
                    }
                    holder.sizeTv.setText(entry.label);
                    holder.sizeTv.setVisibility(View.VISIBLE);
                    holder.infoTv.setText(entry.summary);
                    holder.infoTv.setVisibility(View.VISIBLE);
                    holder.selectChk.setVisibility(View.VISIBLE);
                    holder.selectChk.setChecked(entry.checked);
                    // The checkbox carries its row position and this adapter as listener, so
                    // onClick can find the entry.
                    holder.selectChk.setTag(position);
                    holder.selectChk.setOnClickListener(this);

                    fileIcons.showIcon(holder.iconIv, entry.rank);
                }
                if (entry.marked) {
                    holder.lockIv.setVisibility(View.VISIBLE);
                } else {
                    holder.lockIv.setVisibility(View.GONE);
                }
            }
            return vg;
        }

        @Override
        public void onClick(View view) {
            // Copies the checkbox state into the entry, starts the selection mode on the first
            // check and ends it when the count drops to zero, then updates the 'checked/total'
            // title.
            if (view.getId() == R.id.file_selchk) {
                Integer position = (Integer) view.getTag();
                if (position != null) {
                    FileEntry entry = (FileEntry) getItem(position);
                    if (entry != null) {
                        CheckBox chk = (CheckBox) view;
                        entry.checked = chk.isChecked();

                        int checkedCount = fileListAdapter.getCheckedCount();
                        if (checkedCount > 0) {
                            if (actionMode == null) {
                                startSelectionMode(this);
                            }
                        } else {
                            if (actionMode != null) {
                                finishActionMode();
                            }
                        }
                        updateActionModeTitle(checkedCount);
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Rows for search results; items are filled by FilterTask.onPostExecute.
     */
    private class SearchResultAdapter extends BaseFileAdapter implements View.OnClickListener {
        public SearchResultAdapter() {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup vg;
            ViewHolder holder;
            if (convertView == null) {
                vg = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
                holder = new ViewHolder();
                holder.iconIv = (ImageView) vg.findViewById(R.id.file_icon);
                holder.sizeTv = (TextView) vg.findViewById(R.id.file_size);
                holder.nameTv = (TextView) vg.findViewById(R.id.file_name);
                holder.infoTv = (TextView) vg.findViewById(R.id.file_info);
                holder.lockIv = (ImageView) vg.findViewById(R.id.lockIv);
                holder.selectChk = (CheckBox) vg.findViewById(R.id.file_selchk);
                vg.setTag(holder);
            } else {
                vg = (ViewGroup) convertView;
                holder = (ViewHolder) vg.getTag();
            }

            FileEntry entry = (FileEntry) getItem(position);
            if (entry != null) {
                // Shows the full archive path and colors the last case-insensitive match of the
                // trimmed query: for 'docs/Report.txt' and 'rep' the span covers indexes 5 to 8.
                SpannableStringBuilder ssnb = new SpannableStringBuilder(entry.path);
                if (filterText.length() >= 0) {
                    String query = filterText.trim().toLowerCase();
                    int start = entry.path.toLowerCase().lastIndexOf(query);
                    if (start >= 0) {
                        ssnb.setSpan(new ForegroundColorSpan(0xff009688), start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                holder.nameTv.setText(ssnb);

                // Same lazy icon lookup as FileListAdapter; every search row is a file, so the
                // checkbox is always shown.
                if (entry.rank == -1) {
                    entry.rank = getIconType(entry.relativePath);
                }
                holder.sizeTv.setText(entry.label);
                holder.sizeTv.setVisibility(View.VISIBLE);

                holder.infoTv.setText(entry.summary);
                holder.infoTv.setVisibility(View.VISIBLE);

                holder.selectChk.setVisibility(View.VISIBLE);
                holder.selectChk.setChecked(entry.checked);
                holder.selectChk.setTag(position);
                holder.selectChk.setOnClickListener(this);

                fileIcons.showIcon(holder.iconIv, entry.rank);

                if (entry.marked) {
                    holder.lockIv.setVisibility(View.VISIBLE);
                } else {
                    holder.lockIv.setVisibility(View.GONE);
                }
            }
            return vg;
        }

        @Override
        public void onClick(View view) {
            // Same check handling as FileListAdapter, counted over this adapter's items.
            if (view.getId() == R.id.file_selchk) {
                Integer position = (Integer) view.getTag();
                if (position != null) {
                    FileEntry entry = (FileEntry) getItem(position);
                    if (entry != null) {
                        CheckBox chk = (CheckBox) view;
                        entry.checked = chk.isChecked();

                        int countOfSelectedItem = getCheckedCount();
                        if (countOfSelectedItem > 0) {
                            if (actionMode == null) {
                                startSelectionMode(this);
                            }
                        } else {
                            if (actionMode != null) {
                                finishActionMode();
                            }
                        }
                        updateActionModeTitle(countOfSelectedItem);
                    }
                }
            }
        }
    }

    /**
     * Starts a toolbar action mode only if none is active. The title is updated on every call, so
     * a repeated select all refreshes the count.
     */
    protected void startSelectionMode(final BaseFileAdapter adapter) {
        if (actionMode == null) {
            toolbar.startActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // The mode is stored here rather than from startActionMode's return value.
                    actionMode = mode;
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // No menu items are shown or changed; the mode only carries the count title.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Ending the mode, including the user closing it, unchecks the adapter it was
                    // started for.
                    actionMode = null;
                    if (adapter != null) {
                        adapter.uncheckAll();
                    }
                }
            });
        }
        if (adapter != null) {
            updateActionModeTitle(adapter.getCheckedCount());
        }
    }

    /**
     * Returns true when a selection mode was ended, which lets the back key consume the press; the
     * visible list is unchecked too.
     */
    private boolean finishActionMode() {
        boolean cleared = false;

        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            if (currentAdapter != null) {
                currentAdapter.uncheckAll();
            }
            cleared = true;
        }
        return cleared;
    }

    /**
     * Title is 'checked/total', where total counts every row including folders and '..', for
     * example '3/12'.
     */
    private void updateActionModeTitle(int checkedCount) {
        if (actionMode != null) {
            if (currentAdapter != null) {
                actionMode.setTitle(checkedCount + "/" + currentAdapter.getCount());
            } else {
                actionMode.setTitle("");
            }
        }
    }

    /**
     * Replaces any running encoding check. The result opens the file as text with the detected
     * encoding, unless the dialog has stopped or no encoding came back.
     */
    void checkEncodingAndOpen(final File file) {
        if (encodingCheckerTask != null) {
            encodingCheckerTask.stop();
        }
        encodingCheckerTask = new EncodingCheckerTask(context, file, new TaskWithExtras<String>() {
            @Override
            public void run(String object) {
                if (stopped) {
                    return;
                }
                if (StringUtils.isNotEmpty(object)) {
                    FileIntentHelper.openTextWithEncoding(context, file, object, true);
                }
            }
        });
        encodingCheckerTask.start();
    }

    /**
     * Picks a viewer from the code FileUtils2.getFileTypeCode returns; the StringBuilder handed to
     * it is read later as the MIME string. Masking with 0x00f0 compares bits 4 to 7 only, and
     * exact codes 0x0060 and 0x0061 are tested before the 0x0060 group, so those two go to the
     * text viewer and the rest of that group to the office opener.
     */
    public void openFile(final File file) {
        StringBuilder mime = new StringBuilder();
        int fileType = FileUtils2.getFileTypeCode(file, mime);
        if (fileType == 0x0020) {
            FileIntentHelper.openFlash(context, file, true);
        } else if ((fileType & 0x00f0) == 0x0010) {
            FileIntentHelper.openImageViewer(context, file, true);
        } else if ((fileType & 0x00f0) == 0x0030) {
            FileIntentHelper.openAudio(context, file, true);
        } else if ((fileType & 0x00f0) == 0x0040) {
            FileIntentHelper.openVideo(context, file, true);
        } else if (fileType == 0x0060 || fileType == 0x0061) {
            FileIntentHelper.openText(context, file, true);
        } else if ((fileType & 0x00f0) == 0x0060) {
            FileIntentHelper.openOfficeDocument(context, file, fileType, true);
        } else if (fileType == 0x0021) {
            FileIntentHelper.openPdf(context, file, true);
        } else if (fileType == 0x0023) {
            FileIntentHelper.openApk(context, file, false);
        } else if (fileType == 0x0024) {
            FileIntentHelper.openWithChooser(context, file, false);
        } else if (AppSettings.getInstance().showPreview && FileIntentHelper.isCodeFile(mime.toString())) {
            checkEncodingAndOpen(file);
        } else {
            FileIntentHelper.openWithAnyApp(context, file, false);
        }
    }

    /**
     * Shared list state for both lists. The check helpers touch only entries that report
     * isSelectable.
     */
    abstract class BaseFileAdapter extends BaseAdapter {
        /**
         * items is what the list shows and changes only in onPostExecute or UI handlers;
         * loadedItems is filled by the background tasks and copied over when they finish.
         */
        protected ArrayList<FileEntry> items = new ArrayList<FileEntry>(150);
        protected ArrayList<FileEntry> loadedItems = new ArrayList<FileEntry>(150);

        /**
         * Set by close; background loops read it to stop early and skip publishing.
         */
        protected boolean closed;

        // toggles the entry while the selection mode is active; returns whether the click was consumed
        protected boolean handleSelectModeClick(FileEntry entry) {
            // In selection mode the click is consumed even when the entry cannot be selected, so a
            // folder tap does not navigate then.
            boolean isHandled = true;
            if (actionMode != null) {
                if (entry.isSelectable()) {
                    entry.checked = !entry.checked;
                    notifyDataSetChanged();
                    updateActionModeTitle(getCheckedCount());
                }
            } else {
                isHandled = false;
            }
            return isHandled;
        }

        /**
         * Always returns true, so the long press is consumed.
         */
        protected boolean toggleSelection(FileEntry entry) {
            if (entry != null) {
                if (entry.isSelectable()) {
                    entry.checked = !entry.checked;
                    if (actionMode == null) {
                        startSelectionMode(this);
                    }
                    notifyDataSetChanged();
                    updateActionModeTitle(getCheckedCount());
                }
            }
            return true;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, and every caller checks for it.
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id; ids are not stable across reloads.
            return (long) position;
        }

        /**
         * Marks the adapter closed for the tasks reading it; closeForever also empties both lists.
         */
        public void close(boolean closeForever) {
            this.closed = true;

            if (closeForever) {
                items.clear();
                loadedItems.clear();
            }
        }

        /**
         * Uses the lowercased text after the last dot: 'a.TAR.gz' gives 'gz'. A name with no dot
         * or ending in a dot gives 0.
         */
        protected int getIconType(String fileName) {
            int wResId = 0;
            String downName = fileName.toLowerCase();
            int pos = downName.lastIndexOf('.');
            if (pos >= 0 && pos < downName.length() - 1) {
                String ext = downName.substring(pos + 1);
                wResId = FileUtils2.getFileTypeCodeByExtension(ext, downName);
            }
            return wResId;
        }

        /**
         * Non-selectable entries keep whatever checked value they have.
         */
        public void uncheckAll() {
            for (FileEntry entry : this.items) {
                if (entry.isSelectable()) {
                    entry.checked = false;
                }
            }
            notifyDataSetChanged();
        }

        public void checkAll() {
            for (FileEntry entry : this.items) {
                if (entry.isSelectable()) {
                    entry.checked = true;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Counts only selectable checked entries, which is what the OK handler and the title use.
         */
        public int getCheckedCount() {
            int checkCnt = 0;
            for (FileEntry entry : this.items) {
                if (entry.isSelectable() && entry.checked) {
                    checkCnt++;
                }
            }
            return checkCnt;
        }
    }

    /**
     * Runs after the debounce delay and starts a FilterTask for the current filterText. It holds
     * the dialog's lock, the same one scheduleFilter and cancelFilter take, and does nothing once
     * stopped.
     */
    private Runnable filterRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (Zip4jPreviewDialog.this) {
                if (stopped) {
                    return;
                }

                Zip4jPreviewDialog.this.filterTask = new FilterTask();
                Zip4jPreviewDialog.this.filterTask.startTask(filterText);
            }
        }
    };

    /**
     * Each call cancels the pending run and any running task and restarts a 500 ms timer, so
     * typing 'a', 'ab', 'abc' within half a second searches only 'abc'. filterEd only hosts the
     * posted runnable, and removeCallbacks must use the same view.
     */
    private synchronized void scheduleFilter(String filterTxt) {
        cancelFilter(true);
        filterText = filterTxt;
        filterEd.postDelayed(filterRunnable, 500);
        filterPending.set(true);
    }

    /**
     * cancel is passed to requestStop as close, so a closed task never publishes its results.
     */
    private synchronized void cancelFilter(boolean cancel) {
        filterEd.removeCallbacks(filterRunnable);
        if (filterTask != null) {
            filterTask.requestStop(cancel);
            filterTask = null;
        }
        filterPending.set(false);
    }

    /**
     * Filters allEntries by file name in the background into searchAdapter.loadedItems and
     * publishes them in onPostExecute.
     */
    private class FilterTask extends CommonTask<String, Void, Void> {
        private boolean stopRequested = false;
        private boolean closed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A task started after onStop cancels itself at once.
            if (stopped) {
                stopRequested = true;
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            if (!stopped) {
                try {
                    // Staged results from an earlier run are dropped first.
                    searchAdapter.loadedItems.clear();

                    // Matches only the name after the last '/' of non-directory entries,
                    // case-insensitively: 'a/b/Photo.JPG' matches 'photo', while 'photos/x.txt'
                    // does not. A name ending in '/' is compared whole.
                    String filter = params[0].trim().toLowerCase();
                    if (filter != null && filter.length() > 0) {
                        for (int i = 0; i < Zip4jPreviewDialog.this.allEntries.size() && !stopped && !stopRequested; i++) {
                            FileEntry entry = Zip4jPreviewDialog.this.allEntries.get(i);
                            if (!entry.directory) {
                                int pos = entry.relativePath.lastIndexOf("/");
                                String itemName;
                                if (pos < 0) {
                                    itemName = entry.relativePath;
                                } else {
                                    if (entry.relativePath.length() > pos + 1) {
                                        itemName = entry.relativePath.substring(pos + 1);
                                    } else {
                                        itemName = entry.relativePath;
                                    }
                                }
                                if (itemName.toLowerCase().contains(filter)) {
                                    searchAdapter.loadedItems.add(Zip4jPreviewDialog.this.allEntries.get(i));
                                }
                            }
                        }
                    } else {
                        // A blank query marks the run so onPostExecute empties the result list.
                        stopRequested = true;
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A stopped dialog, a cancelled task or a closing request leaves the visible results
            // untouched.
            if (stopped || isCancelled() || closed) {
                return;
            }

            // A scan ended by requestStop or a blank query publishes an empty list instead of
            // partial matches.
            if (stopRequested) {
                searchAdapter.loadedItems.clear();
            }
            // The shown list is replaced as a whole from the staged results.
            searchAdapter.items.clear();
            searchAdapter.items.addAll(searchAdapter.loadedItems);
            searchAdapter.notifyDataSetChanged();
        }

        /**
         * close true also blocks onPostExecute from publishing; the cancel call passes true.
         */
        public void requestStop(boolean close) {
            stopRequested = true;
            closed = close;
            this.cancel(true);
        }
    }
}
