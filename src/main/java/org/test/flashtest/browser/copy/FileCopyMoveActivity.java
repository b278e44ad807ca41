/*
 * Lets the user pick a destination folder and then passes a set of selected paths and that folder
 * to CmdProgressDialog2.open, with one job code for copy and another for move. onCreate reads the
 * selection from the intent, or from a cached string array, and then starts InitTask. InitTask
 * does its background setup behind a modal progress dialog, and its callback builds the shortcut
 * spinner, the copy-type spinner, the file list, folder search and the name filter before opening
 * the start folder. Every navigation goes through openFolder, which replaces listTask.
 * listTask.folder is the current folder read by back navigation, folder creation, refresh and the
 * OK button. Typing in the filter runs FolderSearchTask over a snapshot of the list rows to select
 * and highlight folders whose names match.
 */
package org.test.flashtest.browser.copy;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.browser.sort.CachedFile;
import org.test.flashtest.customview.roundcorner.RoundCornerSpinner;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.CacheStore;
import org.test.flashtest.util.ColorUtils;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.util.otg.OtgFileUtils;
import org.test.flashtest.util.otg.SafFile;

/**
 * Activity with a single click handler for all of its buttons; the fields hold the selection, the
 * browsing state and the view references that bindViews fills in.
 */
public class FileCopyMoveActivity extends Activity implements View.OnClickListener {
    /**
     * Set in onCreate from the theme in effect. It picks the layout, the icon theme index passed
     * to DialogHelper (2 for light, 0 otherwise) and the adapter text colors.
     */
    private boolean lightTheme = false;

    /**
     * Used with backPressedOnce for the rule that a second back press within 2000 ms closes the
     * screen.
     */
    private long lastBackPressTime;
    private boolean backPressedOnce;

    /**
     * Read in onInitDone from AppSettings sortAscending. When true, FileListLoadTask keeps names
     * that start with a dot.
     */
    private boolean showHidden;
    /**
     * Read from AppSettings fileNameDisplayType and passed to FileUtils2.fillFileInfoWithDefaults
     * when rows are drawn.
     */
    private int sortMode;
    private AbstractFileComparator fileSorter;
    private HiddenFileFilter hiddenFilter;

    /**
     * True for copy and false for move. It chooses the info label, the tag on the info bar and the
     * job code passed to CmdProgressDialog2.
     */
    private boolean isCopy;
    /**
     * Start folder from the intent, or a SafFile wrapper for it. The folder being browsed is held
     * in listTask.folder, not here.
     */
    private File currentFolder;
    /**
     * Absolute paths of the items to copy or move. The progress dialog callbacks empty it once a
     * job reports back.
     */
    private ArrayList<String> selectedPaths;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private FileIcons fileIcons;
    private DisplayImageOptions defaultIconOptions;
    private DisplayImageOptions movieIconOptions;
    private DisplayImageOptions audioIconOptions;
    /**
     * Shared listener passed to displayImage for the image, audio and movie thumbnails.
     */
    private final com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener();

    private TextView folderNameText;
    private Spinner shortCutSpinner;
    private ImageView shortCutButton;
    private FolderSearchAutoCompleteTextView folderSearchView;
    private ImageView folderSearchCancelIcon;
    private ProgressBar folderSearchProgress;
    private TextView copyTypeLabel;
    private RoundCornerSpinner copyTypeSpinner;
    private ImageView filterIcon;
    private EditText filterEdit;
    private ViewGroup filterLayout;
    private ListView fileListView;
    private ViewGroup copyInfoBar;
    private ViewGroup copyInfoLayout;
    private TextView copyInfoText;
    private ImageView copyMoreIcon;
    private TextView sourceFolderText;
    private ImageView createFolderIcon;
    private Button okButton;
    private Button cancelButton;
    private ViewGroup bookmarkButton;
    private HorizontalScrollView pathScrollView;
    private LinearLayout pathContainer;
    private View emptyView;

    private ShortCutAdapter shortCutAdapter;
    private CopyTypeAdapter copyTypeAdapter;
    private FileListAdapter listAdapter;
    private FolderSearchTask searchTask;
    private InitTask initTask;
    private FileListLoadTask listTask;
    private FolderSearchAutoCompleteAdapter folderSearchAdapter;
    /**
     * First directory in AppSettings.selectedFiles that is not the primary storage. It is added as
     * a search root, and browserRoot is set to it for picked paths that lie under it.
     */
    private File externalFolder;
    /**
     * Folder at which upward navigation stops. The '..' row is left out, and the back key falls
     * through to default handling, when listTask.folder equals this folder.
     */
    private File browserRoot;
    /**
     * Drawable ids for the filter icon in its closed and open states, chosen by the dialog theme
     * index.
     */
    private int filterOffIcon;
    private int filterOnIcon;
    /**
     * Typed as Object and cast to ValueAnimator only behind an API 14 check.
     */
    private Object labelColorAnimator;
    /**
     * Original text color of copyTypeLabel, taken on the first window focus so that each new pulse
     * starts from it.
     */
    private Integer labelBaseColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView. clickCount values 2 and 3
        // select the white style without an action bar, and any other value keeps the theme from
        // the manifest.
        switch (AppSettings.getInstance().clickCount) {
            case 2:
            case 3:
                setTheme(R.style.AppCompat_NoActionBar_White);
                break;
            default:
                break;
        }

        // requestWindowFeature must run before any content is set, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        lightTheme = ThemeUtils.isLightTheme(this);
        int dialogTheme = lightTheme ? 2 : 0;
        filterOnIcon = DialogHelper.getFilterCancelIcon(dialogTheme);
        filterOffIcon = DialogHelper.getFilterIcon(dialogTheme);
        if (lightTheme) {
            this.setContentView(R.layout.file_copy_move_activity_light);
        } else {
            this.setContentView(R.layout.file_copy_move_activity);
        }

        Intent intent = this.getIntent();
        String startPath = null;
        String[] selected = null;
        if (intent != null) {
            // Extras read here are the copy or move flag, the source folder, and either bare names
            // inside that folder or full paths.
            isCopy = intent.getBooleanExtra("extra_is_copy", false);
            startPath = intent.getStringExtra("extra_current_folder");

            selected = intent.getStringArrayExtra("extra_file_name_array");
            // If the extra array is missing or empty, the selection is loaded from the
            // 'filecopymove_cache' store, and a load failure is only logged.
            if (selected == null || selected.length == 0) {
                try {
                    selected = CacheStore.loadStringArray(this, "filecopymove_cache");
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        }

        // With nothing to copy or move the screen closes before any view is bound. onDestroy then
        // runs with null views and tasks, which its null checks cover.
        if (selected == null || selected.length == 0) {
            finish();
            return;
        }

        selectedPaths = new ArrayList<String>();

        // With a source folder, each selected entry is a name inside it and is joined to its
        // absolute path. Without one, entries are used as full paths, and browsing starts at
        // external storage or at extra_open_folder.
        if (StringUtils.isNotEmpty(startPath)) {
            currentFolder = new File(startPath);

            // An unreadable OTG path triggers a SAF permission request. If that launches another
            // activity this one finishes; otherwise the folder is replaced by a SafFile over its
            // DocumentFile uri.
            if (!currentFolder.canRead() && OtgFileUtils.isOtgPath(startPath)) {
                boolean startActivity = OtgFileUtils.requestSafIfNeeded(this, startPath);
                if (startActivity) {
                    finish();
                    return;
                }

                android.support.v4.provider.DocumentFile documentFolder = OtgFileUtils.getDocumentFile(this, currentFolder);
                if (documentFolder != null) {
                    currentFolder = new SafFile(this, documentFolder.getUri(), true, currentFolder.getName());
                }
            }

            // Example: folder /sdcard/DCIM and name a.jpg give /sdcard/DCIM/a.jpg.
            for (int i = 0; i < selected.length; i++) {
                selectedPaths.add(currentFolder.getAbsolutePath() + File.separator + selected[i]);
            }
        } else {
            currentFolder = Environment.getExternalStorageDirectory();

            // intent is non-null here, because a null intent leaves selected null and returns
            // above.
            String path = intent.getStringExtra("extra_open_folder");
            if (StringUtils.isNotEmpty(path)) {
                currentFolder = new File(path);
            }
            for (int i = 0; i < selected.length; i++) {
                selectedPaths.add(selected[i]);
            }
        }

        // Provisional root. onInitDone replaces it with the first shortcut path that the current
        // folder lies under.
        browserRoot = Environment.getExternalStorageDirectory();

        // Views must be bound before initImageOptions, which sets the scroll listener on
        // fileListView, and before the InitTask callback uses them.
        bindViews();
        initImageOptions();
        startInit();
    }

    /**
     * bind views
     */
    private void bindViews() {
        // The same ids are looked up whichever layout onCreate inflated, so both layouts must
        // contain every one of them.
        folderNameText = (TextView) this.findViewById(R.id.currentFolderNameTv);

        shortCutSpinner = (Spinner) this.findViewById(R.id.shortCutSpinner);
        shortCutButton = (ImageView) this.findViewById(R.id.shortCutBtn);

        folderSearchView = (FolderSearchAutoCompleteTextView) this.findViewById(R.id.folderSearchEd);
        folderSearchCancelIcon = (ImageView) this.findViewById(R.id.folderSearchCancelIv);
        folderSearchProgress = (ProgressBar) this.findViewById(R.id.folderSearchPb);

        copyTypeLabel = (TextView) this.findViewById(R.id.copyTypeTv);
        copyTypeSpinner = (RoundCornerSpinner) this.findViewById(R.id.copyTypeSpinner);

        filterIcon = (ImageView) this.findViewById(R.id.filterIv);
        filterEdit = (EditText) this.findViewById(R.id.filterEd);
        filterLayout = (ViewGroup) this.findViewById(R.id.filterMoveLayout);
        fileListView = (ListView) this.findViewById(R.id.fileListView);

        copyInfoBar = (ViewGroup) this.findViewById(R.id.copyInfoBar);
        copyInfoLayout = (ViewGroup) this.findViewById(R.id.copyInfoLayout);
        copyInfoText = (TextView) this.findViewById(R.id.copyInfoTv);
        copyMoreIcon = (ImageView) this.findViewById(R.id.copyMoreIv);

        sourceFolderText = (TextView) this.findViewById(R.id.copySourceFolderTv);
        createFolderIcon = (ImageView) this.findViewById(R.id.createFolderIv);
        okButton = (Button) this.findViewById(R.id.copyOkBtn);
        cancelButton = (Button) this.findViewById(R.id.copyCancelBtn);
        bookmarkButton = (ViewGroup) this.findViewById(R.id.bookMarkBtn);
        pathScrollView = (HorizontalScrollView) this.findViewById(R.id.pathHorzSv);
        pathContainer = (LinearLayout) this.findViewById(R.id.pathContainerLayout);
        emptyView = this.findViewById(R.id.emptyView);

        folderSearchCancelIcon.setOnClickListener(this);

        filterIcon.setOnClickListener(this);
        // The filter field and its bar start hidden; clicking filterIcon toggles them.
        filterEdit.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        filterLayout.setOnClickListener(this);
        copyInfoLayout.setOnClickListener(this);
        createFolderIcon.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        shortCutButton.setOnClickListener(this);
        // The bookmark button stays hidden until InitTask finishes without failure.
        bookmarkButton.setVisibility(View.GONE);
    }

    /**
     * Builds one DisplayImageOptions per thumbnail kind. The movie and audio options show their
     * type icon while loading, for an empty uri and on failure; the default options cover only an
     * empty uri and failure.
     */
    private void initImageOptions() {
        fileIcons = FileIcons.create(this);

        defaultIconOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.file_default_icon)
                .showImageOnFail(R.drawable.file_default_icon)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();

        movieIconOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.file_movie_icon)
                .showImageForEmptyUri(R.drawable.file_movie_icon)
                .showImageOnFail(R.drawable.file_movie_icon)
                .cacheInMemory(true)
                .build();

        audioIconOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.file_audio_icon)
                .showImageForEmptyUri(R.drawable.file_audio_icon)
                .showImageOnFail(R.drawable.file_audio_icon)
                .cacheInMemory(true)
                .build();

        // With both flags true, PauseOnScrollListener pauses image loading during scrolling and
        // during flings.
        fileListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
    }

    /**
     * Starts initialization values
     */
    private void startInit() {
        // The callback is skipped if the activity is already finishing, so setup never runs
        // against a closing screen.
        initTask = new InitTask(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onInitDone();
                }
            }
        });
        initTask.startTask(new Void[]{null});
    }

    /**
     * Runs on the UI thread after InitTask. setupShortCuts must come before the root search below
     * and before openFolder, whose list task reads shortCutAdapter in onPreExecute.
     */
    private void onInitDone() {
        setupShortCuts();
        setupCopyType();
        setupFileList();
        setupFolderSearch();
        setupFilterInput();
        // Built with fixed flags. FileListLoadTask.loadInBackground sorts the listed File array
        // with it.
        fileSorter = AbstractFileComparator.create(32, true, true, true, false, false, false, false);
        hiddenFilter = new HiddenFileFilter();
        // Both values must be set before openFolder, because the list task reads showHidden and
        // the adapter reads sortMode.
        showHidden = AppSettings.getInstance().sortAscending;
        sortMode = AppSettings.getInstance().fileNameDisplayType;

        // Picks as browserRoot the first shortcut, other than '/', whose path is a prefix of the
        // current folder. '/' is skipped because it prefixes every path, and it is used only as
        // the fallback.
        File currentFolder1 = null;
        for (ShortcutItem item: shortCutAdapter.getItems()) {
            if (item.storageType == ShortcutItem.StorageType.SYSTEM_ROOT) continue;
            if (currentFolder.getAbsolutePath().startsWith(item.path)) {
                currentFolder1 = new File(item.path);
                break;
            }
        }
        if (currentFolder1 == null) {
            currentFolder1 = new File("/");
        }
        browserRoot = currentFolder1;

        // The info bar shows the operation name and the selection count, and its tag stores a
        // character code that differs for copy and move.
        if (isCopy) {
            copyInfoText.setText(getString(R.string.popup_menitem_copy) + " " + getString(R.string.total_cnt) + ":" + selectedPaths.size());
            copyInfoBar.setTag(Integer.valueOf('U'));
        } else {
            copyInfoText.setText(getString(R.string.popup_menitem_move) + " " + getString(R.string.total_cnt) + ":" + selectedPaths.size());
            copyInfoBar.setTag(Integer.valueOf('V'));
        }
        // Shows the source folder, which stays fixed while the browsed folder changes.
        sourceFolderText.setText(currentFolder.getAbsolutePath());
        openFolder(currentFolder);
    }

    /**
     * Builds shortcuts in a fixed order: internal storage first, then at most one external folder,
     * then '/', then the storage roots.
     */
    private void setupShortCuts() {
        int theme = lightTheme ? 2 : 0;
        shortCutAdapter = new ShortCutAdapter(this);
        shortCutAdapter.setLightTheme(lightTheme);
        shortCutSpinner.setAdapter(shortCutAdapter);

        ArrayList<ShortcutItem> shortcuts = new ArrayList<ShortcutItem>();
        File storage = Environment.getExternalStorageDirectory();
        shortcuts.add(new ShortcutItem(ShortcutItem.StorageType.INNER_STORAGE, storage.getName(), storage.getAbsolutePath(), DialogHelper.getPhoneIcon72(theme)));

        // Only the first directory that is not the primary storage becomes the external shortcut;
        // the loop breaks after adding it.
        if (AppSettings.selectedFiles.size() > 0) {
            for (File f: AppSettings.selectedFiles) {
                if (FileUtils2.isSamePath(f, Environment.getExternalStorageDirectory())) continue;

                if (f.isDirectory()) {
                    shortcuts.add(new ShortcutItem(ShortcutItem.StorageType.EXTERNAL_STORAGE, f.getName(), f.getAbsolutePath(), DialogHelper.getSdStorageIcon(theme)));
                    externalFolder = new File(f.getAbsolutePath());
                    break;
                }
            }
        }

        storage = new File("/");
        shortcuts.add(new ShortcutItem(ShortcutItem.StorageType.SYSTEM_ROOT, "Root", storage.getAbsolutePath(), DialogHelper.getDataUsageIcon(theme)));

        for (File f: AppSettings.storageRoots) {
            // Since && binds tighter than ||, on Android M and later every storage root is added
            // even when unreadable, and access is requested through SAF when it is picked. Below M
            // a root must be a readable directory.
            if (f.isDirectory() && f.canRead() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                shortcuts.add(new ShortcutItem(ShortcutItem.StorageType.OTG_STORAGE, f.getName(), f.getAbsolutePath(), DialogHelper.getUsbIcon(theme)));
            }
        }

        shortCutAdapter.replaceItems(shortcuts);
        shortcuts.clear();

        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The tag holds the position set in FileListLoadTask.onPreExecute. A selection
                // equal to it is the echo of that setSelection and is ignored. Before any tag is
                // set, every selection is ignored.
                Object obj = shortCutSpinner.getTag();
                if (obj != null && obj instanceof Integer && ((Integer)obj).intValue() != position) {
                    ShortcutItem si = (ShortcutItem) shortCutAdapter.getItem(position);
                    if (si != null) {
                        // For storage shortcuts, browserRoot becomes the shortcut path. A
                        // NORMAL_FOLDER item carries the root saved when it was created, in
                        // si.file.
                        if (si.storageType == ShortcutItem.StorageType.SYSTEM_ROOT
                                || si.storageType == ShortcutItem.StorageType.INNER_STORAGE
                                || si.storageType == ShortcutItem.StorageType.EXTERNAL_STORAGE
                                || si.storageType == ShortcutItem.StorageType.OTG_STORAGE) {
                            if (si.storageType == ShortcutItem.StorageType.INNER_STORAGE) {
                                ToastUtil.showToastResWithDuration(FileCopyMoveActivity.this, R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                            } else if (si.storageType == ShortcutItem.StorageType.EXTERNAL_STORAGE) {
                                ToastUtil.showToastResWithDuration(FileCopyMoveActivity.this, R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                            }
                            browserRoot = new File(si.path);
                        } else if (si.file != null) {
                            browserRoot = si.file;
                        }

                        // For OTG on M and later, nothing opens if requestSafIfNeeded launched the
                        // grant screen; otherwise the folder opens through a SafFile when a
                        // DocumentFile is found.
                        if (si.storageType == ShortcutItem.StorageType.OTG_STORAGE) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                boolean started = OtgFileUtils.requestSafIfNeeded(FileCopyMoveActivity.this, si.path);
                                if (!started) {
                                    File tf = new File(si.path);
                                    android.support.v4.provider.DocumentFile df = OtgFileUtils.getDocumentFile(FileCopyMoveActivity.this, tf);
                                    if (df != null) {
                                        SafFile sf = new SafFile(FileCopyMoveActivity.this, df.getUri(), true, tf.getName());
                                        openFolder(sf);
                                    }
                                }
                            } else {
                                openFolder(new File(si.path));
                            }
                        } else {
                            openFolder(new File(si.path));
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void setupCopyType() {
        // Fills the copy-type spinner from the copytype_for_exist array. The initial selection is
        // the index in AppSettings uiTheme, which the OK handler stores.
        String[] types = getResources().getStringArray(R.array.copytype_for_exist);
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(types));

        copyTypeAdapter = new CopyTypeAdapter(this);
        copyTypeAdapter.setLightTheme(lightTheme);
        copyTypeSpinner.setAdapter(copyTypeAdapter);

        copyTypeAdapter.setItems(list);
        copyTypeSpinner.setSelection(AppSettings.getInstance().uiTheme);
    }

    private void setupFolderSearch() {
        ArrayList<File> roots = new ArrayList<File>();
        // The search roots are the primary storage plus the external folder when it is a readable
        // directory.
        roots.add(Environment.getExternalStorageDirectory());

        if (externalFolder != null && externalFolder.isDirectory() && externalFolder.canRead()) {
            roots.add(externalFolder);
        }

        folderSearchAdapter = new FolderSearchAutoCompleteAdapter(this, folderSearchView, R.layout.file_copy_folder_search_autocomplete_item);
        // Suggestions start after two typed characters.
        folderSearchView.setThreshold(2);
        folderSearchView.setAdapter(folderSearchAdapter);
        folderSearchView.setLoadingIndicator(folderSearchProgress);
        folderSearchView.setSearchFolders(roots);
        folderSearchView.setDividerHide();
        folderSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                KeyboardUtils.hideKeyboard(FileCopyMoveActivity.this, folderSearchView);
                try {
                    // A picked result resets browserRoot to the primary storage, or to the
                    // external folder when the result lies under it, so that back navigation stops
                    // at the top of that storage.
                    browserRoot = Environment.getExternalStorageDirectory();
                    File path = (File) parent.getItemAtPosition(pos);
                    if (externalFolder != null && path.getAbsolutePath().startsWith(externalFolder.getAbsolutePath())) {
                        browserRoot = new File(externalFolder.getAbsolutePath());
                    }
                    openFolder(path);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
    }

    private void setupFileList() {
        listAdapter = new FileListAdapter();
        fileListView.setAdapter(listAdapter);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem item = (FileItem) listAdapter.getItem(position);
                if (item != null) {
                    // Only rows with itemType 2, which FileListLoadTask sets for directories,
                    // navigate; file rows ignore clicks.
                    if (item.itemType == 2) {
                        File curFolder = null;
                        if (listTask != null) {
                            curFolder = listTask.folder;
                        }

                        File newFolder = null;
                        // '..' resolves against the folder of the current list task, not the
                        // item's own file, and the current folder is passed along as fromFolder.
                        if ("..".equals(item.name) ) {
                            if (curFolder != null) {
                                newFolder = curFolder.getParentFile();
                            }
                        } else {
                            if (item.file != null) {
                                newFolder = item.file;
                            } else {
                                newFolder = new File(item.path);
                            }
                        }

                        if (newFolder != null) {
                            openFolder(newFolder, curFolder);
                        }
                    }
                }
            }
        });
    }

    private void setupFilterInput() {
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The last text handled is kept in the tag so that an afterTextChanged call with
                // unchanged text does not schedule another search. Clearing the tag first, as
                // closing the filter does, forces one.
                String text = s.toString();
                Object lastObj = filterEdit.getTag();
                if (lastObj == null || !(lastObj instanceof String) || !text.equals((String)lastObj)) {
                    filterEdit.setTag(text);
                    onFilterChanged(text);
                }
            }
        });
    }

    /**
     * assign a color animation to a {@link TextView}
     * @param startColor   the color to start from
     * @param endColor     the color to end at
     * @param textView     the textView whose color will change
     * @param duration     time in millis of the color animation
     * @return The value animator
     */
    private Object animateTextColor(int startColor,
                                    int endColor, final TextView textView, long duration) {
        // Returns null below API 14 or if any step throws, and callers store the result as it is.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Integer start = startColor;
                // The key values start, end, start move the color to the accent and back within
                // one duration, so the animation ends on the original color.
                ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), start, endColor, start);
                colorAnim.setDuration(duration);
                colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Updates stop touching the view once the activity is finishing.
                        if (!isFinishing()) {
                            textView.setTextColor((Integer) animation.getAnimatedValue());
                        }
                    }
                });
                colorAnim.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });

                colorAnim.start();
                return colorAnim;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window gains focus, the copy-type label pulses again: the previous
        // animation is cancelled and a new 4000 ms one starts.
        if (hasFocus) {
            // Read only once, so that later focus changes cannot pick up a color from the middle
            // of an animation.
            if (labelBaseColor == null) {
                labelBaseColor = copyTypeLabel.getCurrentTextColor();
            }
            // The cast is reached only on API 14 and later, where animateTextColor can have
            // returned a ValueAnimator.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && labelColorAnimator != null) {
                ((ValueAnimator) labelColorAnimator).cancel();
            }
            labelColorAnimator = animateTextColor(labelBaseColor, ColorUtils.getThemeAccentColor(this), copyTypeLabel, 4000);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops image loading and cancels the init task, the list task, the suggestion search and
        // any pending or running filter search. Each task checks its cancelled flag in later steps
        // and returns early.
        super.onDestroy();
        imageLoader.stop();
        if (initTask != null) {
            initTask.cancelInit();
        }
        if (listTask != null) {
            listTask.cancelLoad();
        }
        if (folderSearchView != null) {
            folderSearchView.cancelSearch();
        }
        cancelPendingTasks();
    }

    public void openFolder(File toFolder) {
        // Opens with no origin folder.
        openFolder(toFolder, null);
    }

    public void openFolder(File toFolder, File fromFolder) {
        // Pending or running filter searches are dropped because their matches are positions in
        // the old list. The previous load is cancelled, so only the newest task delivers items.
        cancelPendingTasks();
        if (listTask != null) {
            listTask.cancelLoad();
        }
        // The new task becomes listTask at once, so listTask.folder names the target even before
        // loading finishes. Each load starts at row 0 with no offset.
        listTask = new FileListLoadTask(toFolder, fromFolder, 0, 0);
        listTask.startTask(new Void[]{null});
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back goes to the parent folder unless listTask.folder already equals browserRoot. It
        // returns true when it navigates; otherwise the event goes to default handling, which
        // leads to onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            File curFolder = null;
            File newFolder = null;
            if (listTask != null) {
                curFolder = listTask.folder;
                if (!FileUtils2.isSamePath(browserRoot, curFolder)) {
                    newFolder = curFolder.getParentFile();
                } else {
                    newFolder = null;
                }
            }

            if (newFolder != null) {
                // A parent that is an existing directory opens directly. An OTG parent opens
                // through SAF if a DocumentFile is found, and otherwise the key falls through.
                if (newFolder.isDirectory() && newFolder.exists()) {
                    openFolder(newFolder, curFolder);
                    return true;
                } else if (OtgFileUtils.isOtgPath(newFolder.getAbsolutePath())) {
                    android.support.v4.provider.DocumentFile documentFile = OtgFileUtils.getDocumentFile(FileCopyMoveActivity.this, newFolder);
                    if (documentFile != null) {
                        SafFile sf = new SafFile(FileCopyMoveActivity.this, documentFile.getUri(), true, newFolder.getName());
                        openFolder(sf, curFolder);
                        return true;
                    }
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Closes only on a second press within 2000 ms of the first; otherwise it shows a hint and
        // records the time. Example: presses at t=0 and t=1500 close the screen, while presses at
        // t=0 and t=2500 only show the hint again.
        if (backPressedOnce && lastBackPressTime + 2000 > System.currentTimeMillis()) {
            try {
                // Any exception from the default handling is logged, and finish is called instead.
                super.onBackPressed();
            } catch (Exception e) {
                ErrorLogger.logException(e);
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
            // filterIcon's tag holds whether the filter bar is open. With no tag yet it counts as
            // closed, so the first click opens the bar.
            Object obj = filterIcon.getTag();
            boolean cancelFilter = true;
            if (obj != null && obj instanceof Boolean) {
                if (((Boolean)obj).booleanValue()) {
                    cancelFilter = false;
                } else {
                    cancelFilter = true;
                }
            }

            if (cancelFilter) {
                filterIcon.setImageDrawable(getResources().getDrawable(filterOnIcon));
                filterEdit.setVisibility(View.VISIBLE);
                filterLayout.setVisibility(View.VISIBLE);
                KeyboardUtils.showKeyboard(this, filterEdit, true);
                ToastUtil.showToastResWithDuration(this, R.string.msg_input_filter_for_searching_folder, Toast.LENGTH_SHORT);
            } else {
                filterIcon.setImageDrawable(getResources().getDrawable(filterOffIcon));
                filterEdit.setVisibility(View.GONE);
                filterLayout.setVisibility(View.GONE);
                // Closing clears the highlight and then the tag before setText(""), so the watcher
                // sees a change and schedules an empty search, which matches nothing.
                listAdapter.setFilter("");
                filterEdit.setTag(null);
                filterEdit.setText("");
            }
            filterIcon.setTag(Boolean.valueOf(cancelFilter));
        } else if (filterLayout == v) {
            // Tapping the filter bar selects the next matching folder from the last search,
            // wrapping to the first.
            if (searchTask != null) {
                searchTask.selectNextMatch();
            }
        } else if (folderSearchCancelIcon == v) {
            folderSearchView.setText("");
        } else if (copyInfoLayout == v) {
            if (selectedPaths != null) {
                StringBuilder sb = new StringBuilder();

                // Lists at most 200 names, marking folders, and adds a '...more...' line when the
                // selection has 200 or more entries.
                for (int i = 0; i < selectedPaths.size() && i < 200; i++) {
                    File tf = new File(selectedPaths.get(i));
                    sb.append(tf.getName());
                    if (tf.isDirectory()) {
                        sb.append(" (" + getString(R.string.file_info_folder) + ") ");
                    }
                    if (i < selectedPaths.size() - 1) {
                        sb.append("\n");
                    }
                }

                if (selectedPaths.size() >= 200) {
                    sb.append("...more...\n");
                }

                DialogHelper.showMessageDialogSafe(this, getString(R.string.search_select), sb.toString());
            }
        } else if (createFolderIcon == v) {
            createFolder();
        } else if (okButton == v) {
            // Spinner positions 0, 1 and 2 map to the same number and any other position maps to
            // 0. The value is persisted and put in AppSettings only when it differs from the
            // stored one, before the job starts.
            if (copyTypeSpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {

                int sel = 0;
                switch (copyTypeSpinner.getSelectedItemPosition()) {
                    case 1:
                        sel = 1;
                        break;
                    case 2:
                        sel = 2;
                        break;
                    case 0:
                    default:
                        sel = 0;
                        break;
                }

                if (sel != AppSettings.getInstance().uiTheme) {
                    PreferenceStore.setInt(this, "sel_file_browser_copytype_key", sel);
                    AppSettings.getInstance().uiTheme = sel;
                }

                startCopyOrMove();
            }
        } else if (cancelButton == v) {
            this.finish();
        } else if (bookmarkButton == v) {
            // A picked bookmark opens only if it is an existing directory, with browserRoot set to
            // the storage it lies under.
            BookmarkFolderDialog dialog = new BookmarkFolderDialog();
            dialog.show(FileCopyMoveActivity.this, new TaskWithExtras() {
                @Override
                public void run(Object obj) {
                    String path = (String) obj;
                    if (isFinishing()) return;

                    try {
                        if (StringUtils.isNotEmpty(path)) {
                            File f = new File(path);
                            if (f.isDirectory()) {
                                browserRoot = Environment.getExternalStorageDirectory();
                                if (externalFolder != null && f.getAbsolutePath().startsWith(externalFolder.getAbsolutePath())) {
                                    browserRoot = new File(externalFolder.getAbsolutePath());
                                }
                                openFolder(f);
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            });
        } else if (v == shortCutButton) {
            // The shortcut button opens the spinner dropdown.
            shortCutSpinner.performClick();
        }
    }

    public void startCopyOrMove() {

        File dest = null;
        // The destination is the folder in the current list task, and nothing happens unless it is
        // a directory.
        if (listTask != null) {
            dest = listTask.folder;
        }

        if (dest == null || !dest.isDirectory()) return;

        try {
            boolean ex = dest.exists();
            if (ex) {
                // An empty selection shows a message and closes the screen.
                if (selectedPaths.size() == 0) {
                    ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                    this.finish();
                    return;
                }

                // Rejects the job when any selected item sits directly in the destination, or when
                // the destination is a selected folder or lies inside one. Example: selecting /a/b
                // and choosing /a/b/c matches the prefix '/a/b/', while /a/bc does not, because of
                // the separator.
                boolean findParent = false;
                for (int i = 0; i < selectedPaths.size(); i++) {
                    File f = new File(selectedPaths.get(i));
                    // A missing OTG path is looked up through SAF, so that getParent and
                    // isDirectory below act on the document.
                    if (!f.exists() && OtgFileUtils.isOtgPath(f.getAbsolutePath())) {
                        android.support.v4.provider.DocumentFile documentFile = OtgFileUtils.findDocumentFile(this, f, false, false, OtgFileUtils.DocOperation.GET);
                        if (documentFile != null) {
                            f = new SafFile(FileCopyMoveActivity.this, documentFile.getUri(), documentFile.isDirectory(), documentFile.getName());
                        }
                    }
                    String destPath = dest.getAbsolutePath();
                    String selPath = selectedPaths.get(i);
                    if (f.getParent() != null && destPath.equals(f.getParentFile().getAbsolutePath())) {
                        findParent = true;
                    } else if (f.isDirectory() && (destPath.equals(selPath) || destPath.startsWith(selPath + File.separator))) {
                        // the target folder is the selected folder itself or lies inside it
                        findParent = true;
                    }

                    if (findParent) {
                        break;
                    }
                }
                if (findParent) {
                    ToastUtil.showToastWithDuration(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                } else {
                    final File target = dest;
                    if (isCopy) {
                        // Job code 1 means copy and 2 means move, and the callback runs when the
                        // dialog reports back.
                        CmdProgressDialog2.open(this, 1, getString(R.string.copy_job), dest.getAbsolutePath(), selectedPaths, new TaskWithExtras() {
                            @Override
                            public void run(Object result) {
                                // When the dialog sets STARTED_LOLLIPOP_GRANT_ACT and the result
                                // is null, the callback returns early; the selection is kept and
                                // the activity stays open.
                                Boolean isStarted = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                                if (isStarted != null && isStarted.booleanValue() && result == null) {
                                    return;
                                }

                                // Copy also returns early for ERROR_KITKAT_SDCARD with a null
                                // result.
                                Boolean error = (Boolean) getExtra("ERROR_KITKAT_SDCARD");
                                if (error != null && error.booleanValue() && result == null) {
                                    return;
                                }

                                if (selectedPaths != null) {
                                    selectedPaths.clear();
                                }

                                // When OPEN_BUTTON is set, the destination and the browser root
                                // are returned to the caller as 'startpath' and 'browserroot' with
                                // RESULT_OK. Otherwise the activity finishes without setting a
                                // result.
                                Boolean openButtonPressed = (Boolean) getExtra("OPEN_BUTTON");
                                if (openButtonPressed != null && openButtonPressed.booleanValue()) {
                                    Intent data = new Intent();
                                    data.putExtra("startpath", target.getAbsolutePath());
                                    if (browserRoot != null) {
                                        data.putExtra("browserroot", browserRoot.getAbsolutePath());
                                    }
                                    setResult(RESULT_OK, data);
                                }

                                FileCopyMoveActivity.this.finish();
                            }
                        });
                    } else {
                        // Move follows the copy path but has no ERROR_KITKAT_SDCARD check.
                        CmdProgressDialog2.open(this, 2, getString(R.string.move_job), dest.getAbsolutePath(), selectedPaths, new TaskWithExtras() {
                            @Override
                            public void run(Object result) {
                                Boolean isStarted = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                                if (isStarted != null && isStarted.booleanValue() && result == null) {
                                    return;
                                }

                                if (selectedPaths != null) {
                                    selectedPaths.clear();
                                }

                                Boolean openButtonPressed = (Boolean) getExtra("OPEN_BUTTON");
                                if (openButtonPressed != null && openButtonPressed.booleanValue()) {
                                    Intent data = new Intent();
                                    data.putExtra("startpath", target.getAbsolutePath());
                                    if (browserRoot != null) {
                                        data.putExtra("browserroot", browserRoot.getAbsolutePath());
                                    }
                                    setResult(RESULT_OK, data);
                                }

                                FileCopyMoveActivity.this.finish();
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // A failure is logged, and its message, when there is one, is shown as a long toast.
            ErrorLogger.logException(e);
            if (e.getMessage() != null) {
                ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    public void createFolder() {
        // Works only when the listed folder is an existing directory. The dialog asks for a name
        // and also shows a checkbox.
        File curFolder = null;
        if (listTask != null) {
            curFolder = listTask.folder;
        }

        if (curFolder == null || !(curFolder.isDirectory() && curFolder.exists())) return;
        final File target = curFolder;

        String title = getString(R.string.title_createfolder);
        String message = getString(R.string.msg_enter_directory_name);
        // The warning message is formatted with the characters listed here.
        String warningMessage = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
        // A one-element array, so that the dialog can store the checkbox state for the callback to
        // read.
        final boolean[] dirChecked = new boolean[1];

        DialogHelper.showCheckBoxInputDialog(this, title, message, "", warningMessage, dirChecked, new TaskWithExtras() {
            @Override
            public void run(Object result) {
                String value = (String) result;
                try {
                    if (FileIntentHelper.isValidFileName(value)) {
                        File f = new File(target + File.separator + value);
                        // An existing entry with that name only shows a toast.
                        if (f.exists()) {
                            String s = String.format(getString(R.string.msg_exist_filename), value);
                            ToastUtil.showToastWithDuration(FileCopyMoveActivity.this, s, Toast.LENGTH_SHORT);
                        } else {
                            // A checked box creates a file and an unchecked box creates a folder;
                            // on success the list is reloaded.
                            if (dirChecked[0]) {
                                boolean ret = FileUtils.createFile(FileCopyMoveActivity.this, target, value);
                                if (ret) {
                                    refreshFolder();
                                }
                            } else {
                                boolean ret = FileUtils.createDirectory(FileCopyMoveActivity.this, target, value);
                                if (ret) {
                                    refreshFolder();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
    }

    private void refreshFolder() {
        // Reloads by reopening listTask.folder, which resets the list to its top row.
        File curFolder = null;
        if (listTask != null) {
            curFolder = listTask.folder;
        }
        if (curFolder != null && curFolder.isDirectory() && curFolder.exists()) {
            openFolder(curFolder);
        }
    }

    /**
     * @param newText
     */
    private synchronized void onFilterChanged(String newText) {
        // Each change drops the pending search and any running one, then schedules a new search
        // 100 ms later, so a burst of quick typing runs only the last one.
        cancelPendingTasks();
        filterEdit.postDelayed(searchRunnable, 100);
    }

    /**
     * Reads the field when it runs, not the text passed to onFilterChanged, and synchronizes on
     * the activity like the schedule and cancel paths.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (FileCopyMoveActivity.this) {
                String query = filterEdit.getText().toString();
                searchTask = new FolderSearchTask(query);
                searchTask.startTask(new Void[]{null});
            }
        }
    };

    /**
     * Called by openFolder, onFilterChanged and onDestroy. The null check covers onDestroy after
     * onCreate finished before bindViews.
     */
    private synchronized void cancelPendingTasks() {
        if (filterEdit != null && searchRunnable != null) {
            filterEdit.removeCallbacks(searchRunnable);
        }
        if (searchTask != null) {
            searchTask.cancelSearch();
            searchTask = null;
        }
    }

    /**
     * Rebuilds the clickable path bar for the given folder
     */
    private void updateAddressBar(File folder) {
        // Splits the absolute path on '/' and adds a File for each non-empty part, joined to the
        // text before it. When no part is found, a single '/' crumb is shown.
        pathContainer.removeAllViews();
        String absolutePath = folder.getAbsolutePath();
        ArrayList<File> pathList = new ArrayList<File>();
        if (absolutePath.length() > 0) {
            StringBuilder sb = new StringBuilder();
            DelimitedTokenizer tokenizer = new DelimitedTokenizer(absolutePath, "/");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (StringUtils.isNotEmpty(token)) {
                    if (sb.length() > 0) {
                        pathList.add(new File(sb + "/" + token));
                    } else {
                        pathList.add(new File(token));
                    }
                }
                sb.append("/" + token);
            }
        }
        if (pathList.size() == 0) {
            pathList.add(new File("/"));
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < pathList.size(); i++) {
            File pathFile = pathList.get(i);
            View itemView = inflater.inflate(R.layout.file_browser_include_address_item, null);
            ImageView arrowView = (ImageView) itemView.findViewById(R.id.rightArrowIv);
            ImageView iconView = (ImageView) itemView.findViewById(R.id.iconIv);
            TextView nameView = (TextView) itemView.findViewById(R.id.nameTv);
            String name = pathFile.getName();
            // getName is empty for '/', so the root shows its path instead.
            if (TextUtils.isEmpty(name)) {
                name = pathFile.getPath();
            }
            nameView.setText(name);
            iconView.setVisibility(View.GONE);
            // The first crumb has no arrow, and the last crumb, the current folder, gets a fixed
            // text color.
            if (i == 0) {
                arrowView.setVisibility(View.GONE);
            }
            itemView.setTag(pathFile);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() != null && view.getTag() instanceof File) {
                        File tag = (File) view.getTag();
                        openFolder(tag);
                    }
                }
            });
            if (i == pathList.size() - 1) {
                nameView.setTextColor(-12805265);
            }
            ViewUtil.setViewSelector(itemView, this);
            pathContainer.addView(itemView);
        }

        // Posted so that the scroll runs after the new crumbs are added, keeping the current
        // folder visible at the right end.
        pathScrollView.post(new Runnable() {
            @Override
            public void run() {
                pathScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Accepts names that are empty or do not start with '.'. FileListLoadTask uses it for SafFile
     * listings when hidden files are off.
     */
    class HiddenFileFilter implements FileFilter {
        public HiddenFileFilter() {
        }

        @Override
        public boolean accept(File pathname) {
            String filename = pathname.getName();
            return (filename == null || filename.length() < 1 || filename.charAt(0) != '.');
        }
    }

    /**
     * Adapter of the list view
     */
    class FileListAdapter extends BaseAdapter {
        /**
         * Replaced as a whole by setItems. FolderSearchTask copies it, so search indices match
         * list rows.
         */
        private ArrayList<FileItem> entries = new ArrayList<FileItem>();
        private LayoutInflater inflater;
        /**
         * Set by setItems and setFilter. The next getCount clears it and notifies once more.
         */
        private AtomicBoolean dataChanged = new AtomicBoolean(false);

        /**
         * Lower-cased query whose first occurrence in each folder name is highlighted. setItems
         * resets it to empty.
         */
        private String filter;

        public FileListAdapter() {
            inflater = (LayoutInflater) FileCopyMoveActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(ArrayList<FileItem> items) {
            filter = "";
            // The old items are released before the list is cleared. The new ones are copied from
            // the caller's list, which the caller clears afterwards.
            for (FileItem item: entries) {
                item.release();
            }
            entries.clear();
            entries.addAll(items);

            dataChanged.set(true);
            notifyDataSetChanged();
        }

        public void setFilter(String filter) {
            this.filter = filter;
            dataChanged.set(true);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (dataChanged.get()) {
                dataChanged.set(false);
                notifyDataSetChanged();
            }
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= entries.size()) {
                return null;
            }
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.file_copy_move_list_item, parent, false);
                holder = new ListItemHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.file_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.file_name);
                holder.sizeView = (TextView) convertView.findViewById(R.id.file_size);
                holder.infoView = (TextView) convertView.findViewById(R.id.file_info);
                convertView.setTag(holder);
            } else {
                holder = (ListItemHolder) convertView.getTag();
            }

            // The row position is stored on the icon under thumbImageUniversalLoader, and the same
            // position is given to TaggedImageViewAware for each load.
            holder.iconView.setTag(R.id.thumbImageUniversalLoader, position);

            FileItem item = (FileItem) getItem(position);
            if (item != null && holder != null) {
                // Items not yet marked checked are filled in through
                // FileUtils2.fillFileInfoWithDefaults at draw time. The '..' item is created
                // checked and skips this.
                if (!item.checked) {
                    FileUtils2.fillFileInfoWithDefaults(FileCopyMoveActivity.this, item, false, sortMode);
                }

                holder.infoView.setText(item.title);

                SpannableStringBuilder name = new SpannableStringBuilder(item.name);

                if (item.itemType == 2) {
                    holder.iconView.setImageDrawable(fileIcons.folderIcon);

                    int start = -1;
                    if (filter.length() >= 0) {
                        // Highlights only when lower-casing keeps the name's length, because the
                        // index comes from the lower-cased string but is applied to the original.
                        // Example: name 'MyPhotos' and filter 'pho' give a span from 2 to 5.
                        start = item.name.toLowerCase().indexOf(filter);
                        if (start >= 0 && item.name.toLowerCase().length() == item.name.length()) {
                            name.setSpan(new ForegroundColorSpan(0xFF00FF00), start, start + filter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    // A sortKey of -1 leaves the size column empty; any other value is shown as an
                    // item count.
                    if (item.sortKey == -1) {
                        holder.sizeView.setText("");
                    } else {
                        holder.sizeView.setText(item.sortKey + " Items");
                    }
                } else if (item.itemType == 1) {
                    holder.sizeView.setText(item.summary);
                    if ((item.fileType & 0xF0) == 0x10) {
                        holder.iconView.setImageDrawable(fileIcons.imageIcon);

                        {
                            Uri uri = Uri.fromFile(item.file);
                            imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.iconView, position), defaultIconOptions, imageLoadListener);
                        }
                    } else if ((item.fileType & 0xF0) == 0x30) {
                        holder.iconView.setImageDrawable(fileIcons.audioIcon);

                        // Audio and movie thumbnails are loaded only above API level 8.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                            Uri uri = Uri.fromFile(item.file);
                            imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.iconView, position), audioIconOptions, imageLoadListener);
                        }
                    } else if ((item.fileType & 0xF0) == 0x40) {
                        holder.iconView.setImageDrawable(fileIcons.movieIcon);

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                            Uri uri = Uri.fromFile(item.file);
                            imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.iconView, position), movieIconOptions, imageLoadListener);
                        }
                    } else if (item.fileType == 35) {
                        holder.iconView.setImageDrawable(fileIcons.apkIcon);
                        imageLoader.displayImage("apk://" + item.path, new TaggedImageViewAware(holder.iconView, position), defaultIconOptions, null);
                    } else {
                        fileIcons.showIcon(holder.iconView, item.fileType);
                    }
                } else {
                    // Rows that are neither a file nor a folder get the unknown icon.
                    holder.iconView.setImageDrawable(fileIcons.unknownIcon);
                }

                holder.nameView.setText(name);
            }

            return convertView;
        }
    }

    /**
     * Loads the listing of one folder through CommonTask. The activity reads folder as the current
     * folder even while the load runs, and cancelled is checked in each phase so that a replaced
     * task delivers nothing.
     */
    private class FileListLoadTask extends CommonTask {
        protected File folder;
        protected File parent;
        private boolean cancelled;
        private int selectedPosition = 0;
        private int scrollOffset = 0;
        private ArrayList<FileItem> items = new ArrayList<FileItem>();

        public FileListLoadTask(File folder, File parent, int selectedPosition, int scrollOffset) {
            this.folder = folder;
            this.parent = parent;
            this.selectedPosition = selectedPosition;
            this.scrollOffset = scrollOffset;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Before loading, updates the breadcrumb bar and matches the shortcut spinner to the
            // folder.
            if (cancelled) return;

            emptyView.setVisibility(View.GONE);

            if (folder.isDirectory() && folder.exists()) {
                updateAddressBar(folder);

                // If the folder equals a shortcut path, that shortcut is selected. Otherwise the
                // NORMAL_FOLDER entry at the end, if there is one, is replaced by one for this
                // folder that carries the current browserRoot.
                int index = -1;
                int len = shortCutAdapter.getCount();
                for (int i = 0; i < len; i++) {
                    ShortcutItem item = (ShortcutItem) shortCutAdapter.getItem(i);
                    if (FileUtils2.isSamePathString(folder.getAbsolutePath(), item.path)) {
                        index = i;
                        break;
                    }
                }

                if (index >= 0) {
                    // The tag is set before setSelection, so the spinner listener sees the same
                    // position and does not reopen the folder.
                    shortCutSpinner.setTag(Integer.valueOf(index));
                    shortCutSpinner.setSelection(index);
                    ShortcutItem si = (ShortcutItem) shortCutAdapter.getItem(index);
                    if (si != null) {
                        folderNameText.setText(si.name);
                    }
                } else {
                    // Only the last entry is checked, because this branch is the only place
                    // NORMAL_FOLDER items are added, and it removes the previous one first.
                    ShortcutItem tempItem = (ShortcutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
                    if (tempItem.storageType == ShortcutItem.StorageType.NORMAL_FOLDER) {
                        shortCutAdapter.getItems().remove(tempItem);
                    }

                    int theme = lightTheme ? 2 : 0;
                    ShortcutItem item = new ShortcutItem(ShortcutItem.StorageType.NORMAL_FOLDER, folder.getName(), folder.getAbsolutePath(), DialogHelper.getNewFolderIcon(theme), browserRoot);
                    shortCutAdapter.addItem(item);

                    shortCutSpinner.setTag(Integer.valueOf(shortCutAdapter.getCount() - 1));
                    shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
                    folderNameText.setText(item.name);
                }
            }
        }

        protected Void loadInBackground(Void... params) {
            if (cancelled) return null;

            // When the folder differs from browserRoot, a '..' row for the parent comes first. It
            // is marked checked so that getView skips filling its info.
            if (!FileUtils2.isSamePath(browserRoot, folder)) {
                FileItem item = new FileItem(folder.getParentFile(), 2, 0, true, "..");
                item.checked = true;
                items.add(item);
            }

            if (folder.isDirectory() && folder.exists()) {
                File files[] = null;

                ArrayList<CachedFile> fol = new ArrayList<CachedFile>();
                String[] names = null;
                t: {
                    // list() is tried first, and each kept name is wrapped as a CachedFile. If it
                    // yields no names and the folder is a SafFile, listFiles is used instead. If
                    // every name is hidden, files stays null and only the '..' row remains.
                    names = folder.list();
                    if (names != null && names.length > 0) {
                        // A zero-length name is kept even when hidden files are off.
                        for (int i = 0, z = names.length; i < z; ++i)
                            if (showHidden || ((names[i].length() <= 0) || (names[i].charAt(0) != '.'))) {
                                fol.add(new CachedFile(folder, names[i]));
                            }
                        if (cancelled || fol.size() == 0) {
                            break t;
                        }
                        files = new File[fol.size()];
                        files = fol.toArray(files);
                        fol.clear();
                        break t;
                    }

                    if (folder instanceof SafFile) {
                        if (showHidden) {
                            files = folder.listFiles();
                        } else {
                            files = folder.listFiles(hiddenFilter);
                        }
                    }
                    if (files == null || files.length == 0) {
                        break t;
                    }
                }

                if (files == null || files.length == 0) {
                    return null;
                }

                // Sorts in place, then wraps each entry: files get itemType 1, directories get
                // itemType 2 plus an item count, and any other entry keeps the FileItem default.
                fileSorter.sort(files);
                int cnt = 0;
                for (File f: files) {
                    // The cached lowerName is cleared once sorting is done.
                    if (f instanceof CachedFile) {
                        ((CachedFile)f).lowerName = null;
                    }

                    FileItem item = new FileItem(f);
                    if (f.isFile()) {
                        item.itemType = 1;
                    } else if (f.isDirectory()) {
                        item.itemType = 2;
                        FileUtils2.computeItemCount(FileCopyMoveActivity.this, item);
                    }
                    items.add(item);
                    cnt++;
                }
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // CommonTask's generic entry point delegates to the typed loader.
            return this.loadInBackground((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadDone((Void) result);
        }

        protected void onLoadDone(Void result) {
            super.onPostExecute(result);

            // A cancelled load discards its items and leaves the current list as it is.
            if (cancelled) {
                items.clear();
                return;
            }

            if (emptyView != null) {
                // The threshold of more than one item treats a list holding only the '..' row as
                // empty.
                if (items.size() > 1) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            // setItems copies the references into the adapter's list, so clearing the task's list
            // afterwards leaves the adapter intact.
            listAdapter.setItems(items);
            items.clear();

            fileListView.setSelectionFromTop(selectedPosition >= 0 ? selectedPosition: 0, scrollOffset);

            // The position is applied again 100 ms later, unless the activity is finishing or the
            // task was cancelled.
            fileListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing() || cancelled) return;
                    fileListView.setSelectionFromTop(selectedPosition >= 0 ? selectedPosition: 0, scrollOffset);
                }
            }, 100);
        }

        public void cancelLoad() {
            // The flag is checked in each phase, so a load whose background step is already
            // running still delivers nothing.
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }
    }

    /**
     * Runs background setup behind a progress dialog and runs the callback only when the task was
     * neither stopped nor failed with a message.
     */
    private class InitTask extends CommonTask {
        private boolean cancelled = false;
        private boolean failed = false;
        private String errorMessage = "";
        private int count = 0;
        private Runnable callback;
        private ProgressDialog progressDialog;

        public InitTask(Runnable callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be closed by touch or back; it closes when the task ends or when
            // onDestroy cancels the task.
            progressDialog = ProgressDialogs.showProgressDialog(FileCopyMoveActivity.this, "", getString(R.string.msg_wait_a_moment));
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        protected Void initInBackground(Void... params) {
            if (isInitStopped()) return null;

            try {
                // Reads the bookmark count into count, and a failure is only logged.
                count = ImageViewerApp.getMainDatabase().getBookmarks().getBookmarkCount();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }

            try {
                // A failed cache reset with a non-empty message marks the task as failed. On the
                // UI thread that message is shown and the activity closes.
                DeviceInfo.resetCaches();
            } catch (Exception e) {
                ErrorLogger.logException(e);
                if (StringUtils.isNotEmpty(e.getMessage())) {
                    failed = true;
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return this.initInBackground((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onInitPostExecute((Void) result);
        }

        protected void onInitPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // The dialog is dismissed first, so it is closed even when the task was stopped.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }

            if (isInitStopped()) return;

            if (failed) {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    ToastUtil.showToastWithDuration(FileCopyMoveActivity.this, errorMessage, Toast.LENGTH_LONG);
                    finish();
                    return;
                }
            }

            // On success the bookmark button appears and the setup callback runs.
            bookmarkButton.setVisibility(View.VISIBLE);
            if (callback != null) {
                callback.run();
            }
        }

        public void cancelInit() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        private boolean isInitStopped() {
            // Stopped when this task's own flag is set, when the task was cancelled, or when the
            // activity is finishing.
            if (cancelled || isCancelled() || isFinishing()) {
                return true;
            }
            return false;
        }
    }

    /**
     * finds the list positions of folders whose names contain the query
     */
    class FolderSearchTask extends CommonTask {
        private boolean cancelled = false;
        private String query;
        /**
         * Matching row indices in ascending order, used by selectNextMatch.
         */
        private SortedSet<Integer> matches = new TreeSet<Integer>();
        private int currentMatch = -1;
        /**
         * Copies the adapter entries when the task is constructed, so the background loop works on
         * a fixed list even if setItems runs meanwhile.
         */
        private ArrayList<FileItem> listItems = new ArrayList<FileItem>(listAdapter.entries);

        public FolderSearchTask(String query) {
            // Lower-cased once, to match the lower-cased names in the loop and in the adapter
            // highlight.
            this.query = query.toLowerCase();
        }

        protected Void searchInBackground(Void... params) {
            try {
                if (!TextUtils.isEmpty(query)) {
                    FileItem item;
                    for (int i = 0; i < listItems.size(); i++) {
                        if (isSearchStopped()) {
                            matches.clear();
                            return null;
                        }

                        item = listItems.get(i);
                        // Only directories can match. Indices are list rows, so when a '..' row is
                        // present it is row 0.
                        if (item.file.isDirectory()) {
                            String name = item.name.toLowerCase();
                            if (name.contains(query)) {
                                matches.add(i);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return this.searchInBackground((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSearchPostExecute((Void) result);
        }

        protected void onSearchPostExecute(Void result) {
            super.onPostExecute(result);

            if (isSearchStopped()) {
                return;
            }

            // The query becomes the highlight even when nothing matched, and the first match, if
            // any, is selected.
            listAdapter.setFilter(query);

            if (matches.size() > 0) {
                currentMatch = matches.first().intValue();
                fileListView.setSelection(currentMatch);
            }
        }

        /**
         * Moves to the match after currentMatch and wraps to the first. Example: with matches {2,
         * 5, 9}, currentMatch 9 gives 2; a currentMatch not in the set restarts at the first.
         */
        public void selectNextMatch() {
            if (matches.size() > 0) {
                if (matches.contains(currentMatch)) {
                    Iterator<Integer> itr = matches.iterator();
                    int ix;
                    while (itr.hasNext()) {
                        ix = itr.next().intValue();

                        if (ix == currentMatch) {
                            if (itr.hasNext()) {
                                currentMatch = itr.next().intValue();
                            } else {
                                currentMatch = matches.first().intValue();
                            }
                            break;
                        }
                    }
                } else {
                    currentMatch = matches.first().intValue();
                }
                fileListView.setSelection(currentMatch);
            }
        }

        private boolean isSearchStopped() {
            if (cancelled || isCancelled())
                return true;
            else
                return false;
        }

        public void cancelSearch() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }
    }

    /**
     * Row views cached in the row's tag, so getView looks them up only when inflating.
     */
    class ListItemHolder {
        ImageView iconView;
        TextView nameView;
        TextView sizeView;
        TextView infoView;
    }

    /**
     * String adapter for the copy-type spinner. The closed view is tinted by theme, and the
     * dropdown uses its own layout.
     */
    class CopyTypeAdapter extends BaseAdapter implements SpinnerAdapter {
        private ArrayList<String> items = new ArrayList<String>();
        private LayoutInflater inflater;
        private boolean lightTheme = false;

        public CopyTypeAdapter(Context context) {
            inflater = (LayoutInflater) FileCopyMoveActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(ArrayList<String> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int index) {
            if (index < 0 || index >= items.size()) {
                return null;
            }
            return items.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                tv = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
                // The color is set only when a view is inflated, and recycled views keep it.
                // setLightTheme must therefore run before the spinner first draws, as it does in
                // setupCopyType.
                if (!lightTheme) {
                    tv.setTextColor(getResources().getColor(R.color.abs__primary_text_holo_dark));
                } else {
                    tv.setTextColor(getResources().getColor(R.color.abs__primary_text_holo_light));
                }
            } else {
                tv = (TextView) convertView;
            }

            String item = (String) getItem(position);
            if (item != null) {
                tv.setText(item);
            }

            return tv;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                tv = (TextView) inflater.inflate(R.layout.file_copy_spinner_dropdown_item, parent, false);
            } else {
                tv = (TextView) convertView;
            }

            String item = (String) getItem(position);
            if (item != null) {
                tv.setText(item);
            }

            return tv;
        }

        public void setLightTheme(boolean lightTheme) {
            this.lightTheme = lightTheme;
        }
    }
}
