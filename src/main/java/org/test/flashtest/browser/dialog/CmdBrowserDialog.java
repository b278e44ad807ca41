/*
 * A full-screen dialog for browsing the file system and picking a directory, or a file when the
 * filter bits allow it. It reports the choice through a TaskWithExtras<String[]> callback as
 * {absolute path, background-checkbox state}, or reports null on cancel. The static show()
 * overloads set fields before show(), because onCreate reads them. Every folder change goes
 * through navigateTo, which builds a fresh list or grid adapter whose constructor starts a
 * DirectoryLoadThread; that thread reads and sorts the entries off the UI thread, then installs
 * them and restores the scroll position on the UI thread. A filter box, a shortcut spinner, a
 * volume dialog and a folder-search box all feed back into navigateTo, and a media receiver
 * dismisses the dialog when storage goes away.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortcutItem;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.ScrollPosition;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

public class CmdBrowserDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener,
        View.OnClickListener {
    private final String TAG = CmdBrowserDialog.class.getSimpleName();
    private Context context;
    private boolean lightTheme;
    /**
     * Drawable resource ids for the filter icon while the filter box is open (filterOnIcon) and
     * closed (filterOffIcon); onCreate picks them according to the theme.
     */
    private int filterOnIcon, filterOffIcon;

    /**
     * Directory treated as the top of navigation. While it is non-null, isRootDirectory compares
     * only against it, so Back stops here. Picking a folder-search result replaces it.
     */
    private File rootDir;
    /**
     * When false, onCreate makes the OK button invisible.
     */
    private boolean showCancelButton;
    private String okText;

    /**
     * Text colour for a directory row whose expanded flag is set, which is the folder just left
     * when moving up a level.
     */
    private int highlightColor;
    private File currentDir;
    /**
     * True when AppSettings.textSize is 0. It decides which of listView/gridView and
     * listAdapter/gridAdapter are live.
     */
    private boolean listMode;
    /**
     * Passed to FileUtils2.fillFileInfo. The value 1 also selects the full-name row layouts in the
     * list adapter.
     */
    private int viewType;
    /**
     * Scroll positions pushed when entering a subfolder and popped when going back up, so the
     * parent reopens where it was. switchViewMode clears it because list and grid offsets are not
     * interchangeable.
     */
    private Stack<ScrollPosition> positionHistory;
    /**
     * Bit flags read by loadFiles and by the item-click handlers. 2 lists every file, 8 lists
     * files passing a type-code test, 16 lists files whose extension ends in "ttf", and 4 lists
     * directories. The default 30 sets 2, 4, 8 and 16.
     */
    private int fileFilter = 30;
    private MediaEventReceiver mediaReceiver;
    /**
     * Set by the first Back press that reaches onBackPressed, so a second press closes the dialog.
     * Releasing any other key, or reloading the directory, clears it.
     */
    private boolean backKeyPressed;
    /**
     * Only the adapter for the current mode is rebuilt by navigateTo. The other keeps its last
     * directory, which switchViewMode uses to decide whether a reload is needed.
     */
    private ListDirectoryAdapter listAdapter;
    private GridDirectoryAdapter gridAdapter;

    private ShortCutAdapter shortCutAdapter;
    private LayoutInflater inflater;
    private FileIcons iconProvider;
    /**
     * Created lazily by ensureSystemDetailDialog and reused on later volume-list requests.
     */
    private SystemDetailDialog systemDetailDialog;
    private TaskWithExtras<Integer> systemDetailCallback;
    /**
     * The filter search currently in flight. Each new filter edit stops the old one before
     * replacing it, so stale results are discarded in onPostExecute.
     */
    private FolderSearchTask folderSearchTask;

    //ui
    private Spinner shortCutSpinner;
    private ProgressBar loadingBar;
    private Button okButton;
    private Button cancelButton;
    private ImageButton optionButton;
    private ImageButton mountListButton;
    private Button createFolderButton;
    private ListView listView;
    private GridView gridView;
    private TextView fileInfoText;
    private ScrollView contentScrollView;
    private TextView copyOptionText;
    private CheckBox backgroundCheckBox;
    private ViewGroup copyOptionLayout;
    private ImageView filterIcon;
    private EditText filterEditText;
    private ViewGroup filterMoveLayout;
    /**
     * Scroll target applied by DirectoryLoadThread.finishLoad once a listing is attached. A
     * savedPosition of -1 (from resetScrollPosition) is clamped to 0, meaning the top.
     */
    private int savedPosition = 0;
    private int savedOffset = 0;
    /**
     * Reused by saveScrollPosition in grid mode to avoid allocating a Rect on every folder change.
     */
    private Rect visibleRect = new Rect();
    /**
     * Index into matchPositions of the match last jumped to; -1 means none yet.
     */
    private int matchIndex = -1;
    /**
     * Lower-cased filter text. The adapters highlight any name containing it, and an empty value
     * turns highlighting off.
     */
    private String filterText = "";
    /**
     * Adapter positions whose names contain filterText, filled by FolderSearchTask and cycled
     * through by the filterMoveLayout button.
     */
    private ArrayList<Integer> matchPositions = new ArrayList<Integer>();
    private int highlightBackground = 0xff8dfd73;

    //folder search for folder
    private ViewGroup folderSearchLayout;
    private FolderSearchAutoCompleteTextView folderSearchEditText;
    private ImageView folderSearchCancelIcon;
    private ProgressBar folderSearchProgress;

    /**
     * Both are set by the show() overloads before show(). onCreate turns initialPath into
     * currentDir and shows infoText in the scroll area when it is non-empty.
     */
    private String initialPath, infoText;
    /**
     * Receives {path, "true"/"false"} on a pick or null on cancel. Most paths that run it then set
     * it to null, so a later onCancel or media event does not report a second time.
     */
    private TaskWithExtras<String[]> resultCallback;
    private boolean showCopyOption = true;
    private boolean showBackgroundOption = false;

    /**
     * Defaults that the show() overloads may overwrite before show(): root at "/", OK button
     * visible, and the standard OK label.
     */
    public CmdBrowserDialog(Context context) {
        super(context);
        this.context = context;
        rootDir = new File("/");
        showCancelButton = true;
        okText = context.getString(R.string.ok);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DialogHelper receives 2 for the light theme and 0 otherwise; the same convention is used
        // for every icon lookup in this class.
        lightTheme = ThemeUtils.isLightTheme(context);
        filterOnIcon = DialogHelper.getFilterCancelIcon(lightTheme ? 2 : 0);
        filterOffIcon = DialogHelper.getFilterIcon(lightTheme ? 2 : 0);

        // Layout and highlight colour both follow the theme, and the layout must be set before the
        // findViewById calls below.
        if (!lightTheme) {
            setContentView(R.layout.cmd_browser_dialog);
            highlightColor = 0xffc0aa2c;
        } else {
            setContentView(R.layout.cmd_browser_dialog_light);
            highlightColor = 0xFFff8000;
        }

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // The view mode comes from the stored setting each time the dialog is created; the options
        // dialog can change it later through switchViewMode.
        listMode = AppSettings.getInstance().textSize == 0;
        viewType = AppSettings.getInstance().fileNameDisplayType;
        positionHistory = new Stack<ScrollPosition>();

        shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);
        optionButton = (ImageButton) findViewById(R.id.optionBtn);
        mountListButton = (ImageButton) findViewById(R.id.mountListBtn);
        createFolderButton = (Button) findViewById(R.id.createFolder);
        listView = (ListView) findViewById(R.id.listview);
        gridView = (GridView) findViewById(R.id.gridview);
        fileInfoText = (TextView) findViewById(R.id.fileInfoTv);
        contentScrollView = (ScrollView) findViewById(R.id.scrollView);
        copyOptionText = (TextView) findViewById(R.id.copyOptionTv);
        backgroundCheckBox = (CheckBox) findViewById(R.id.backGroundChkbx);
        copyOptionLayout = (ViewGroup) findViewById(R.id.copyOptionLayout);
        filterIcon = (ImageView) findViewById(R.id.filterIv);
        filterMoveLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
        filterEditText = (EditText) findViewById(R.id.filterEd);
        filterIcon.setOnClickListener(this);
        filterMoveLayout.setOnClickListener(this);
        // The filter box and the jump-to-next-match button start hidden. The filter icon opens the
        // box, and the jump button appears only after a search finds matches.
        filterEditText.setVisibility(View.GONE);
        filterMoveLayout.setVisibility(View.GONE);

        filterEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only text or text under two characters starts no search, and the
                // previous matches stay as they are. For example, "a" or "  " is ignored. This
                // also makes the setText("") calls in onClick harmless.
                String fileNm = editable.toString();
                if (fileNm.trim().length() == 0 || fileNm.length() < 2)
                    return;

                // The previous search is stopped before starting a new one, so its onPostExecute
                // returns early instead of overwriting the newer results.
                if (folderSearchTask != null) {
                    folderSearchTask.stopSearch();
                }
                // Lower-cased because both FolderSearchTask and the adapters' highlighting compare
                // against lower-cased names.
                filterText = fileNm.toLowerCase();
                matchPositions.clear();
                matchIndex = -1;

                folderSearchTask = new FolderSearchTask(filterText);
                folderSearchTask.startTask();
            }
        });

        // Dialog keeps a single cancel listener, so the later setOnCancelListener(this) call
        // replaces this one; onCancel stops the search as well.
        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (folderSearchTask != null) {
                    folderSearchTask.stopSearch();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > -1) {
                    FileItem item = (FileItem) listAdapter.getItem(position);
                    if (item == null || item.file == null)
                        return;
                    File child = item.file;
                    if (child.exists()) {
                        // itemType 2 marks a directory and 1 a file, as assigned in loadFiles and
                        // by the ".." row.
                        if (item.itemType == 2) {
                            // A new folder opens at the top unless a saved position is restored.
                            // The ".." row pops the parent's saved position, while entering a
                            // subfolder pushes the current one so Back or ".." can restore it.
                            resetScrollPosition();
                            if (item.name.equals("..")) {
                                if (!positionHistory.isEmpty()) {
                                    ScrollPosition pos = positionHistory.pop();
                                    savedPosition = pos.position;
                                    savedOffset = pos.top;
                                }
                            } else {
                                saveScrollPosition();
                            }
                            // Passing currentDir as topDir lets the new listing mark the folder
                            // just left. For example, from /a/b clicking ".." lists /a, and the
                            // child "b" is highlighted.
                            navigateTo(child, currentDir);
                        } else if (item.itemType == 1) {
                            // A file row returns a result only when one of the file bits is set;
                            // loadFiles lists files only under those same bits.
                            if ((fileFilter & 2) == 2
                                    || (fileFilter & 8) == 8
                                    || (fileFilter & 0x10) == 16) {
                                // The result is the chosen file's absolute path plus the checkbox
                                // state as the text "true" or "false".
                                String[] results = new String[2];
                                results[0] = child.getAbsolutePath();
                                results[1] = String.valueOf(backgroundCheckBox.isChecked());
                                if (resultCallback != null) {
                                    resultCallback.run(results);
                                    resultCallback = null;
                                }
                                CmdBrowserDialog.this.dismiss();
                            }
                        }
                    }
                }
            }
        });

        // Mirrors the list handler for grid mode, reading rows from gridAdapter instead.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > -1) {
                    FileItem item = (FileItem) gridAdapter.getItem(position);
                    if (item == null || item.file == null)
                        return;
                    File child = item.file;
                    if (child.exists()) {
                        if (item.itemType == 2) {
                            resetScrollPosition();
                            if (item.name.equals("..")) {
                                if (!positionHistory.isEmpty()) {
                                    ScrollPosition pos = positionHistory.pop();
                                    savedPosition = pos.position;
                                    savedOffset = pos.top;
                                }
                            } else {
                                saveScrollPosition();
                            }
                            navigateTo(child, currentDir);
                        } else if (item.itemType == 1) {
                            if ((fileFilter & 2) == 2
                                    || (fileFilter & 8) == 8
                                    || (fileFilter & 0x10) == 16) {
                                String[] results = new String[2];
                                results[0] = child.getAbsolutePath();
                                results[1] = String.valueOf(backgroundCheckBox.isChecked());
                                resultCallback.run(results);
                                CmdBrowserDialog.this.dismiss();
                            }
                        }
                    }
                }
            }
        });

        // Only the view for the current mode is shown; switchViewMode swaps them later.
        if (listMode) {
            gridView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
        }

        setOnCancelListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        optionButton.setOnClickListener(this);
        mountListButton.setOnClickListener(this);
        createFolderButton.setOnClickListener(this);

        // initialPath must already be set by a show() overload, since new File(null) throws.
        currentDir = new File(initialPath);
        // Register for any activity that breaks the need to continue
        // browsing a directory
        mediaReceiver = new MediaEventReceiver();
        // Registered here and unregistered in onCancel or onStop, whichever runs first. Both null
        // the field after unregistering, so the second call skips it.
        context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iconProvider = FileIcons.create(context);
        if (infoText != null && infoText.length() != 0) {
            contentScrollView.setVisibility(View.VISIBLE);
            fileInfoText.setText(infoText);
        } else {
            contentScrollView.setVisibility(View.GONE);
        }
        okButton.setText(okText);
        if (!showCancelButton) {
            okButton.setVisibility(View.INVISIBLE);
        }
        if (!showCopyOption) {
            copyOptionLayout.setVisibility(View.GONE);
        }
        // Set up the title-shortcut panel
        setupShortCuts();
        // setupShortCuts must run first, because navigateTo calls selectShortCut, which reads
        // shortCutAdapter.
        reloadDirectory();
        updateCopyOptionText();
        try {
            // The checkbox is enabled only when an UnZipServiceManager instance exists, and is
            // hidden unless the caller asked for it.
            if (showBackgroundOption) {
                backgroundCheckBox.setVisibility(View.VISIBLE);
                if (UnZipServiceManager.getInstance() != null) {
                    backgroundCheckBox.setEnabled(true);
                } else {
                    backgroundCheckBox.setEnabled(false);
                }
            } else {
                backgroundCheckBox.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * All fields are assigned before show(), because onCreate runs during the first show() and
     * reads them. The window feature is requested before content is set, as Android requires.
     */
    public static CmdBrowserDialog show(Context context, String title, String initDir, int fileFilter, String messageStr,
            boolean showCopyOption, boolean showBackgroundOption, TaskWithExtras<String[]> result) {
        CmdBrowserDialog dialog = new CmdBrowserDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.initialPath = initDir;
        dialog.resultCallback = result;
        dialog.setTitle(title);
        dialog.setFileFilter(fileFilter);
        dialog.infoText = messageStr;
        dialog.showCopyOption = showCopyOption;
        dialog.showBackgroundOption = showBackgroundOption;
        dialog.show();
        return dialog;
    }

    /**
     * Same as the first overload, but the background option keeps its default of false.
     */
    public static CmdBrowserDialog show(Context context, String title, String initDir, int fileFilter, String messageStr,
            boolean showCopyOption, TaskWithExtras<String[]> result) {
        CmdBrowserDialog dialog = new CmdBrowserDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.initialPath = initDir;
        dialog.resultCallback = result;
        dialog.setTitle(title);
        dialog.setFileFilter(fileFilter);
        dialog.infoText = messageStr;
        dialog.showCopyOption = showCopyOption;
        dialog.show();
        return dialog;
    }

    /**
     * Adds a custom OK label and control over whether the OK button is shown.
     */
    public static CmdBrowserDialog show(Context context, String title, String initDir, int fileFilter, String messageStr, String okStr,
            boolean showCancel, boolean showCopyOption, TaskWithExtras<String[]> result) {
        CmdBrowserDialog dialog = new CmdBrowserDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.initialPath = initDir;
        dialog.resultCallback = result;
        dialog.setTitle(title);
        dialog.setFileFilter(fileFilter);
        dialog.infoText = messageStr;
        dialog.showCancelButton = showCancel;
        dialog.okText = okStr;
        dialog.showCopyOption = showCopyOption;
        dialog.show();
        return dialog;
    }

    /**
     * Adds a caller-supplied rootDir, which limits how far Back and ".." climb.
     */
    public static CmdBrowserDialog show(Context context, String title, String initDir, int fileFilter, String messageStr, File rootDir,
            boolean showCopyOption, TaskWithExtras<String[]> result) {
        CmdBrowserDialog dialog = new CmdBrowserDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.initialPath = initDir;
        dialog.resultCallback = result;
        dialog.setTitle(title);
        dialog.setFileFilter(fileFilter);
        dialog.infoText = messageStr;
        dialog.rootDir = rootDir;
        dialog.showCopyOption = showCopyOption;
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // OK returns the directory currently being shown, not a highlighted row.
        case R.id.ok: {
            String[] results = new String[2];
            results[0] = currentDir.getAbsolutePath();
            results[1] = String.valueOf(backgroundCheckBox.isChecked());
            if (resultCallback != null) {
                resultCallback.run(results);
                resultCallback = null;
            }
            CmdBrowserDialog.this.dismiss();
        }
            break;
        // An explicit cancel reports null, the same as a cancel by Back or by touching outside the
        // dialog.
        case R.id.cancel:
            if (resultCallback != null) {
                resultCallback.run(null);
                resultCallback = null;
            }
            CmdBrowserDialog.this.dismiss();
            break;
        // The options dialog returns two values. result[0] is stored in AppSettings.textSize,
        // where 0 means list mode; result[1] is stored in uiTheme, which updateCopyOptionText maps
        // to skip, overwrite or rename. Both are persisted before the view and label are
        // refreshed.
        case R.id.optionBtn:
            UnZipOptionDialog.showDialog(context, UnZipOptionDialog.MODE_COPY, AppSettings.getInstance().textSize,
                    AppSettings.getInstance().uiTheme, new TaskWithExtras<Integer[]>() {
                        @Override
                        public void run(Integer[] result) {
                            onOptionsChanged(result);
                        }

                        public void onOptionsChanged(Integer[] result) {
                            // Anything other than a two-value result is ignored and the settings
                            // stay unchanged.
                            if (result == null || result.length < 2) {
                                return;
                            }
                            AppSettings.getInstance().textSize = result[0];
                            AppSettings.getInstance().uiTheme = result[1];
                            PreferenceStore.setInt(context, "sel_file_browser_viwetype_key", AppSettings.getInstance().textSize);
                            PreferenceStore.setInt(context, "sel_file_browser_copytype_key", AppSettings.getInstance().uiTheme);

                            switchViewMode();

                            updateCopyOptionText();
                        }
                    });
            break;
        case R.id.createFolder: {
            String titleStr = context.getString(R.string.title_createfolder);
            String message = context.getString(R.string.msg_enter_directory_name);
            // The warning lists the characters that are not allowed in a folder name.
            String warning = String.format(context.getString(R.string.msg_warning_new_name), "/:*?<>|");
            DialogHelper.showTextInputDialogDefault(context, titleStr, message, "", warning, new TaskWithExtras<String>() {
                @Override
                public void run(String result) {
                    createFolder(result);
                }

                public void createFolder(String str) {
                    try {
                        // An invalid name is dropped silently, and an existing name only shows a
                        // toast. The listing reloads only when FileUtils.createDirectory reports
                        // success.
                        if (FileIntentHelper.isValidFileName(str)) {
                            String newPath = currentDir + File.separator + str;
                            File f = new File(newPath);
                            if (f.exists()) {
                                String msg = String.format(context.getString(R.string.msg_exist_filename), str);
                                ToastUtil.showToastWithDuration(context, msg, Toast.LENGTH_SHORT);
                            } else {
                                if (FileUtils.createDirectory(context, currentDir, str)) {
                                    reloadDirectory();
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            });

        }
            break;
        // Toggles the filter box. Closing it stops any search, clears the text, matches and
        // highlight state, and redraws the rows so the highlights disappear. Opening it clears
        // stale state and shows the keyboard.
        case R.id.filterIv:
            if (filterEditText.getVisibility() == View.VISIBLE) {
                filterEditText.setVisibility(View.GONE);
                filterMoveLayout.setVisibility(View.GONE);
                KeyboardUtils.hideKeyboard(context, filterEditText);
                if (folderSearchTask != null) {
                    folderSearchTask.stopSearch();
                }
                filterEditText.setText("");
                filterText = "";
                matchIndex = -1;
                matchPositions.clear();
                filterIcon.setImageResource(filterOffIcon);
                if (listMode)
                    listAdapter.notifyDataSetChanged();
                else
                    gridAdapter.notifyDataSetChanged();
            } else {
                filterEditText.setVisibility(View.VISIBLE);
                KeyboardUtils.showKeyboard(context, filterEditText, true);
                filterEditText.setText("");
                filterText = "";
                matchIndex = -1;
                matchPositions.clear();
                filterIcon.setImageResource(filterOnIcon);
            }
            break;
        // Cycles through matches and wraps around. With 3 matches, index 2 advances to 3 and wraps
        // to 0. With no matches the index becomes 0, and the size check skips the jump.
        case R.id.filterMoveLayout:
            matchIndex++;
            if (matchIndex >= matchPositions.size())
                matchIndex = 0;
            if (matchIndex >= 0) {
                try {
                    if (matchIndex < matchPositions.size()) {
                        if (listMode) {
                            listView.setSelection(matchPositions.get(matchIndex));
                        } else {
                            gridView.setSelection(matchPositions.get(matchIndex));
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
            break;
        // The volume list is refreshed before showSystemDetail reads AppSettings.selectedFiles.
        case R.id.mountListBtn:
            DeviceInfo.fillVolumeList();
            showSystemDetail();
            break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Stops the filter search, reports null at most once, and unregisters the media receiver
        // so later media events cannot touch this dialog.
        if (folderSearchTask != null) {
            folderSearchTask.stopSearch();
        }
        if (resultCallback != null) {
            resultCallback.run(null);
            resultCallback = null;
        }
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    protected void onStop() {
        // Also unregisters the receiver when the dialog stops without being cancelled, and empties
        // the adapters' shown lists.
        super.onStop();
        try {
            if (mediaReceiver != null) {
                context.unregisterReceiver(mediaReceiver);
                mediaReceiver = null;
            }
            if (listAdapter != null && listAdapter.items != null) {
                listAdapter.items.clear();
            }
            if (gridAdapter != null && gridAdapter.items != null) {
                gridAdapter.items.clear();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key other than Back cancels the pending "press Back again to close" state.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backKeyPressed = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back first closes an open folder-search box, then climbs one level. Only at the root
            // does it fall through to onBackPressed and its double-press confirmation.
            if (hideFolderSearch()) {
                return true;
            }

            if (!isRootDirectory(currentDir)) {
                // The popped position is assigned after navigateTo. This still takes effect,
                // because finishLoad reaches the UI thread only after this handler returns.
                // Passing currentDir highlights the folder just left.
                navigateTo(currentDir.getParentFile(), currentDir);
                resetScrollPosition();
                if (!positionHistory.isEmpty()) {
                    ScrollPosition pos = positionHistory.pop();
                    savedPosition = pos.position;
                    savedOffset = pos.top;
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The first press only shows a toast; the second, with no other key released in between,
        // closes the dialog.
        if (!backKeyPressed) {
            backKeyPressed = true;
            ToastUtil.showToastResWithDuration(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
            return;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Dismisses the dialog, reporting null, when storage is ejected, removed, unmounted or shared.
     * The "file" data scheme is needed because these broadcasts carry a file URI, and a filter
     * without a scheme would not match them.
     */
    private class MediaEventReceiver extends BroadcastReceiver {

        public IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorLogger.log(TAG, "Received MEDIA event: " + intent);
            // Does nothing when the dialog is already gone or its host activity is finishing.
            if (isShowing()) {
                if (CmdBrowserDialog.this.context != null && CmdBrowserDialog.this.context instanceof Activity) {
                    if (((Activity) CmdBrowserDialog.this.context).isFinishing()) {
                        return;
                    }
                }
                if (resultCallback != null) {
                    resultCallback.run(null);
                    resultCallback = null;
                }

                try {
                    CmdBrowserDialog.this.dismiss();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        }
    }

    /**
     * Re-reads the view mode and swaps the visible view. It reloads only when the adapter for the
     * new mode is missing or was built for a different directory. For example, returning to grid
     * mode while gridAdapter still holds currentDir just redraws it.
     */
    private void switchViewMode() {
        listMode = AppSettings.getInstance().textSize == 0;

        if (listMode) {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            boolean needReload = listAdapter != null && currentDir != null && listAdapter.directory != null
                    && currentDir.equals(listAdapter.directory);
            if (!needReload) {
                needReload = true;
            } else {
                needReload = false;
            }
            if (needReload) {
                reloadDirectory();
            }
        } else {
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            // Re-attaching the existing grid adapter makes the grid rebuild its cells with the
            // current settings.
            if (gridView.getAdapter() != null) {
                GridDirectoryAdapter gds = (GridDirectoryAdapter) gridView.getAdapter();
                gds.notifyDataSetChanged();
                gridView.setAdapter(gds);
            }

            boolean needReload = gridAdapter != null && currentDir != null && gridAdapter.directory != null
                    && currentDir.equals(gridAdapter.directory);
            if (!needReload) {
                needReload = true;
            } else {
                needReload = false;
            }
            if (needReload) {
                reloadDirectory();
            }
        }
        positionHistory.clear();
    }

    /**
     * Sets the bit flags described on fileFilter; they take effect on the next listing.
     */
    public void setFileFilter(int filter) {
        fileFilter = filter;
    }

    /**
     * Scans the names in the current adapter for the lower-cased keyword. doInBackground collects
     * matching positions, and onPostExecute publishes them to matchPositions, redraws the rows for
     * highlighting and scrolls to the first match.
     */
    private class FolderSearchTask extends CommonTask<Void, Void, Void> {

        private String keyword;
        private boolean stopped = false;
        /**
         * Position of the first matching row, used for the initial scroll; -1 when nothing
         * matched.
         */
        private int firstMatch = -1;
        private ArrayList<Integer> found = new ArrayList<Integer>();

        public FolderSearchTask(String keyword) {
            this.keyword = keyword;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isCancelledOrStopped()) {
                found.clear();
                if (listMode) {
                    if (listAdapter != null) {
                        try {
                            for (int i = 0; i < listAdapter.getCount(); i++) {
                                // Checks for a stop on every row, so a search replaced by newer
                                // typing ends early.
                                if (isCancelledOrStopped())
                                    break;
                                FileItem item = (FileItem) listAdapter.getItem(i);
                                if (item.name.toLowerCase().contains(keyword)) {
                                    if (firstMatch == -1) {
                                        firstMatch = i;
                                    }
                                    found.add(i);
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                } else {
                    if (gridAdapter != null) {
                        try {
                            for (int i = 0; i < gridAdapter.getCount(); i++) {
                                if (isCancelledOrStopped())
                                    break;
                                FileItem item = (FileItem) gridAdapter.getItem(i);
                                if (item.name.toLowerCase().contains(keyword)) {
                                    if (firstMatch == -1) {
                                        firstMatch = i;
                                    }
                                    found.add(i);
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A stopped or cancelled search leaves matchPositions alone, so only the newest
            // search's results are shown.
            if (isCancelledOrStopped()) {
                return;
            }
            matchPositions.clear();
            matchPositions.addAll(found);
            filterIcon.setImageResource(filterOnIcon);
            // The jump-to-next button appears only when there is something to jump to.
            if (matchPositions.size() > 0) {
                filterMoveLayout.setVisibility(View.VISIBLE);
            }
            if (listMode) {
                listAdapter.notifyDataSetChanged();
                // The selection is applied 100 ms after notifyDataSetChanged, once the rows have
                // been redrawn.
                if (firstMatch >= 0) {
                    matchIndex = 0;
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelection(firstMatch);
                        }
                    }, 100);
                }
            } else {
                gridAdapter.notifyDataSetChanged();
                if (firstMatch >= 0) {
                    matchIndex = 0;
                    gridView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gridView.setSelection(firstMatch);
                        }
                    }, 100);
                }
            }
        }

        /**
         * Safe to call repeatedly. cancel(false) does not interrupt the worker, so the loop relies
         * on the stopped flag checked in isCancelledOrStopped.
         */
        public void stopSearch() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        private boolean isCancelledOrStopped() {
            return stopped || isCancelled();
        }
    }

    /**
     * One thread per adapter. It reads the adapter's directory into allItems off the UI thread,
     * then on the UI thread appends them to items, attaches the adapter to whichever view it was
     * built with and restores the saved scroll. Exactly one of listView and gridView is set, and
     * finishLoad branches on listView being non-null.
     */
    private class DirectoryLoadThread extends Thread {
        DirectoryAdapterBase adapter;
        ListView listView;
        GridView gridView;

        public DirectoryLoadThread(ListView listView, DirectoryAdapterBase adapter) {
            this.listView = listView;
            this.adapter = adapter;
            // NORM_PRIORITY is 5, so the loader runs at priority 9 to keep listings quick.
            setPriority(Thread.NORM_PRIORITY + 4);
        }

        public DirectoryLoadThread(GridView gridView, DirectoryAdapterBase adapter) {
            this.gridView = gridView;
            this.adapter = adapter;
            setPriority(Thread.NORM_PRIORITY + 4);
        }

        @Override
        public void run() {
            // isStopped is checked between stages, so a load superseded by navigateTo, or whose
            // activity is finishing, exits before touching the UI.
            super.run();
            if (isStopped()) {
                return;
            }
            try {
                sleep(0);
            } catch (InterruptedException e) {
                ErrorLogger.logException(e);
            }
            if (isStopped()) {
                return;
            }
            doLoad((Void) null);
            if (isStopped()) {
                return;
            }
            try {
                sleep(0);
            } catch (InterruptedException e) {
                ErrorLogger.logException(e);
            }
            finishLoad((Void) null);
        }

        /**
         * Shows the progress bar on the UI thread unless the host activity is missing or
         * finishing, or the load has already been cancelled.
         */
        public void showLoading() {
            if (getHostActivity() == null || getHostActivity().isFinishing()) {
                return;
            }
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isStopped()) {
                        try {
                            loadingBar.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                }
            });
        }

        /**
         * listFiles returns null for an unreadable directory. An empty or unreadable directory
         * leaves allItems empty, but run() still calls finishLoad, so the view shows only the ".."
         * row.
         */
        protected Void doLoad(Void... params) {
            File[] children = null;
            try {
                children = adapter.directory.listFiles();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            if (children == null || children.length == 0 || isStopped()) {
                return null;
            }
            try {
                sleep(0);
            } catch (InterruptedException e) {
                ErrorLogger.logException(e);
            }
            loadFiles(children);

            return null;
        }

        /**
         * The adapter is attached only here, so until then the view keeps showing the previous
         * listing. items already holds ".." from the constructor, and the loaded entries are
         * appended after it.
         */
        protected void finishLoad(Void result) {
            if (getHostActivity() == null || getHostActivity().isFinishing()) {
                return;
            }
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isStopped()) {
                        try {
                            loadingBar.setVisibility(View.GONE);
                            adapter.items.addAll(adapter.allItems);
                            if (listView != null) {
                                listView.setAdapter(adapter);
                            } else {
                                gridView.setAdapter(adapter);
                            }

                            if (listView != null) {
                                // The selection is applied at once and again 100 ms later, after
                                // the new rows are laid out. Afterwards the thread's own listView
                                // field, not the dialog's, is cleared.
                                listView.setSelectionFromTop(savedPosition < 0 ? 0 : savedPosition, savedOffset);
                                listView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isStopped()) {
                                            return;
                                        }
                                        listView.setSelectionFromTop(savedPosition < 0 ? 0 : savedPosition, savedOffset);
                                        listView = null;
                                    }
                                }, 100L);
                            } else {
                                // The grid restores the row first, then scrolls forward by the
                                // saved visible-rect top. That value is positive when the first
                                // row was partly scrolled off, so the partial offset comes back.
                                gridView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isStopped()) {
                                            return;
                                        }
                                        gridView.setSelection(savedPosition < 0 ? 0 : savedPosition);
                                        if (savedOffset != 0) {
                                            gridView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    gridView.smoothScrollBy(savedOffset, 0);
                                                }
                                            }, 50);
                                        }
                                    }
                                }, 100L);
                            }
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                }
            });
        }

        /**
         * Files are included according to the first matching file bit (2, then 8, then 16), and
         * directories only when bit 4 is set. Directories are listed first, then files, each
         * sorted by name ignoring case. For example, "b.txt", "A", "a.zip" and "c" with bits 2 and
         * 4 give A, c, a.zip, b.txt.
         */
        public void loadFiles(File[] children) {
            int i = 0;
            List<FileItem> files = new ArrayList<FileItem>();
            List<FileItem> dirs = new ArrayList<FileItem>();

            for (File child : children) {
                if (child.isFile()) {
                    // If we are only showing directories, omit all files.
                    // Also omit any files not matching requested extension (if
                    // set)
                    if ((fileFilter & 2) == 2) {
                        FileItem item = new FileItem(child);
                        item.itemType = 1;
                        files.add(item);
                    } else if ((fileFilter & 8) == 8) {
                        FileItem item = new FileItem(child);
                        int fileType = FileUtils2.getFileTypeCodeOfFile(child);
                        // Only files whose FileUtils2 type code passes this test are listed, and
                        // the code is stored for icon selection.
                        if ((fileType & 0xf0) == 16 && fileType != 20) {
                            item.itemType = 1;
                            item.fileType = fileType;
                            files.add(item);
                        }
                    } else if ((fileFilter & 0x10) == 16) {
                        String extstr = FileUtils2.getFileExtension(child);
                        if (StringUtils.isNotEmpty(extstr)) {
                            extstr = extstr.toLowerCase();
                            // Extensions are lower-cased first, so "font.TTF" matches as well as
                            // "font.ttf".
                            if (extstr.endsWith("ttf")) {
                                FileItem item = new FileItem(child);
                                item.itemType = 1;
                                files.add(item);
                            }
                        }
                    }
                } else if (child.isDirectory()) {
                    // Omit directories if we are only showing files
                    if ((fileFilter & 4) == 4) {
                        FileItem item = new FileItem(child);
                        item.itemType = 2;
                        // The first directory named like parentSelection is marked expanded, so it
                        // is drawn in the highlight colour. parentSelection is then cleared so at
                        // most one row is marked. Nothing is marked when topDir was a file.
                        if (adapter.parentSelection != null && !adapter.showParentOnly) {
                            if (adapter.parentSelection.getName().equals(item.name)) {
                                item.expanded = true;
                                adapter.parentSelection = null;
                            }
                        }
                        dirs.add(item);
                    }
                }
                i++;
            }

            Comparator<FileItem> nameSort = new Comparator<FileItem>() {
                @Override
                public int compare(FileItem object1, FileItem object2) {
                    return compareByName(object1, object2);
                }

                public int compareByName(FileItem object1, FileItem object2) {
                    return object1.file.getName().compareToIgnoreCase(object2.file.getName());
                }
            };

            try {
                sleep(0);
            } catch (InterruptedException e) {
                ErrorLogger.logException(e);
            }
            // Sort each list by name, before adding to the adapter
            Collections.sort(files, nameSort);
            Collections.sort(dirs, nameSort);
            for (FileItem item : dirs) {
                adapter.allItems.add(item);
            }
            for (FileItem item : files) {
                adapter.allItems.add(item);
            }
            try {
                sleep(0);
            } catch (InterruptedException e) {
                ErrorLogger.logException(e);
            }
        }

        /**
         * A load counts as stopped once its adapter is cancelled by a newer navigateTo, or when no
         * live host activity can run UI work.
         */
        private boolean isStopped() {
            boolean stop = (adapter == null || adapter.cancelled);
            if (stop) {
                return stop;
            }
            stop = (getHostActivity() == null || getHostActivity().isFinishing());
            return stop;
        }
    }

    /**
     * List-mode adapter. Constructing it starts loading the directory, and rows are bound with
     * icon, name, size and info text, highlighting any filter match.
     */
    private class ListDirectoryAdapter extends DirectoryAdapterBase {

        private ImageView fileIcon;
        private TextView fileSize;
        private TextView fileName;
        private TextView fileInfo;

        public ListDirectoryAdapter(File dir, File topDir) {
            super();
            if (topDir != null) {
                // showParentOnly is true only when topDir is a file, which disables the expanded
                // marking in loadFiles.
                showParentOnly = topDir.isFile();
            }
            cancelled = false;
            items = new ArrayList<FileItem>(150);
            allItems = new ArrayList<FileItem>(150);
            ErrorLogger.debug(TAG, "showDirectory( " + dir + " )");

            directory = dir;
            parentSelection = topDir;
            // For a missing path or a non-directory, no thread starts. Because the adapter is
            // attached only by finishLoad, the view keeps whatever adapter it had.
            if (!directory.exists()) {
                ErrorLogger.logError(TAG, "Attepted traversing to non-existing path: " + dir);
                return;
            }

            if (!directory.isDirectory()) {
                ErrorLogger.logError(TAG, "Attempted traversing to non-directory path: " + dir);
                return;
            }

            // If we are not at the root, then insert ".." as the first element.
            if (!isRootDirectory(directory)) {
                FileItem item = new FileItem(directory.getParentFile(), 2, 0, true, "..");
                item.checked = true;
                items.add(item);
            }

            DirectoryLoadThread dt = new DirectoryLoadThread(listView, this);
            dt.showLoading();
            dt.start();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int index) {
            // Out-of-range positions return null, which the click handlers and getView treat as
            // nothing to act on.
            return (items == null || index < 0 || index >= items.size()) ? null : items.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            RelativeLayout itemview;
            if (convertView == null) {
                // Rows are inflated only when no recycled view is offered, choosing the theme's
                // layout and the full-name variant when viewType is 1.
                int resid = -1;
                if (!lightTheme) {
                    resid = R.layout.file_browser_item;
                    if (viewType == 1) {
                        resid = R.layout.file_browser_item_fullname;
                    }
                } else {
                    resid = R.layout.file_browser_item_light;
                    if (viewType == 1) {
                        resid = R.layout.file_browser_item_fullname_light;
                    }
                }
                itemview = (RelativeLayout) inflater.inflate(resid, parent, false);
            } else {
                itemview = (RelativeLayout) convertView;
            }

            FileItem readData = (FileItem) getItem(index);
            if (readData == null) {
                return itemview;
            }
            // Rows not yet marked checked get their display fields filled by
            // FileUtils2.fillFileInfo at first display rather than during loading.
            if (!readData.checked) {
                FileUtils2.fillFileInfo(context, readData, true, viewType);
            }

            fileIcon = (ImageView) itemview.findViewById(R.id.file_icon);
            fileSize = (TextView) itemview.findViewById(R.id.file_size);
            fileName = (TextView) itemview.findViewById(R.id.file_name);
            fileInfo = (TextView) itemview.findViewById(R.id.file_info);

            // The original text colours are captured from the first bound row and reapplied on
            // every bind, because a recycled row may still carry the highlight colour.
            if (textColors == null) {
                textColors = fileName.getTextColors();
            }
            int pos = -1;
            if (StringUtils.isNotEmpty(filterText)) {
                pos = readData.displayName.toLowerCase().indexOf(filterText);
            }
            // The highlight is applied only when lower-casing keeps the name's length, so indexes
            // found in the lower-cased text fit the original. For example, filter "port" in
            // "Report.txt" finds index 2 and spans characters 2 to 6.
            if (pos >= 0 && readData.displayName.toLowerCase().length() == readData.displayName.length()) {
                int lastIdx = pos + filterText.length();
                SpannableStringBuilder style = new SpannableStringBuilder(readData.displayName);
                style.setSpan(new BackgroundColorSpan(highlightBackground), pos, lastIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                style.setSpan(new ForegroundColorSpan(0xFF000000), pos, lastIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                fileName.setText(style);

            } else {
                fileName.setText(readData.displayName);
            }
            fileName.setTextColor(textColors);
            // Files show a type icon, size and info; directories show the folder icon and info but
            // hide the size; anything else shows the unknown icon only.
            if (readData.itemType == 1) {
                iconProvider.showIcon(fileIcon, readData.fileType);
                fileSize.setText(readData.summary);
                fileSize.setVisibility(View.VISIBLE);
                fileInfo.setText(readData.title);
                fileInfo.setVisibility(View.VISIBLE);
            } else if (readData.itemType == 2) {
                fileIcon.setImageDrawable(iconProvider.folderIcon);
                fileInfo.setText(readData.title);
                fileInfo.setVisibility(View.VISIBLE);
                fileSize.setVisibility(View.INVISIBLE);
                if (readData.expanded) {
                    fileName.setTextColor(highlightColor);
                }
            } else {
                fileIcon.setImageDrawable(iconProvider.unknownIcon);
                fileSize.setVisibility(View.INVISIBLE);
                fileInfo.setVisibility(View.INVISIBLE);
            }
            return itemview;
        }

        /**
         * Sets the flag that makes this adapter's DirectoryLoadThread treat itself as stopped.
         */
        public void cancelLoading() {
            cancelled = true;
        }

    }

    /**
     * Grid-mode counterpart of ListDirectoryAdapter, with the same loading flow in its
     * constructor; cells show only an icon and a name.
     */
    private class GridDirectoryAdapter extends DirectoryAdapterBase {

        private ImageView folderIcon;
        private TextView folderName;
        private ImageView selectionCheck;

        public GridDirectoryAdapter(File dir, File topDir) {
            super();
            if (topDir != null) {
                showParentOnly = topDir.isFile();
            }
            cancelled = false;
            items = new ArrayList<FileItem>(150);
            allItems = new ArrayList<FileItem>(150);
            ErrorLogger.debug(TAG, "showDirectory( " + dir + " )");

            directory = dir;
            parentSelection = topDir;
            if (!directory.exists()) {
                ErrorLogger.logError(TAG, "Attepted traversing to non-existing path: " + dir);
                return;
            }

            if (!directory.isDirectory()) {
                ErrorLogger.logError(TAG, "Attempted traversing to non-directory path: " + dir);
                return;
            }

            // If we are not at the root, then insert ".." as the first element.
            if (!isRootDirectory(directory)) {
                FileItem item = new FileItem(directory.getParentFile(), 2, 0, true, "..");
                item.checked = true;
                items.add(item);
            }

            DirectoryLoadThread dt = new DirectoryLoadThread(gridView, this);
            dt.showLoading();
            dt.start();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int index) {
            return (items == null || index < 0 || index >= items.size()) ? null : items.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            RelativeLayout itemview;
            if (convertView == null) {
                int resid = -1;
                if (!lightTheme) {
                    resid = R.layout.file_browser_grid_item;
                } else {
                    resid = R.layout.file_browser_grid_item_light;
                }
                itemview = (RelativeLayout) inflater.inflate(resid, parent, false);
            } else {
                itemview = (RelativeLayout) convertView;
            }

            FileItem readData = (FileItem) getItem(index);
            if (readData == null) {
                return itemview;
            }
            if (!readData.checked) {
                FileUtils2.fillFileInfo(context, readData, false, viewType);
            }

            folderIcon = (ImageView) itemview.findViewById(R.id.folderIcon);
            folderName = (TextView) itemview.findViewById(R.id.folderName);
            selectionCheck = (ImageView) itemview.findViewById(R.id.file_selchk);

            if (textColors == null) {
                textColors = folderName.getTextColors();
            }

            int pos = -1;
            if (StringUtils.isNotEmpty(filterText)) {
                pos = readData.displayName.toLowerCase().indexOf(filterText);
            }
            if (pos >= 0 && readData.displayName.toLowerCase().length() == readData.displayName.length()) {
                int lastIdx = pos + filterText.length();
                SpannableStringBuilder style = new SpannableStringBuilder(readData.displayName);
                style.setSpan(new BackgroundColorSpan(highlightBackground), pos, lastIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                style.setSpan(new ForegroundColorSpan(0xFF000000), pos, lastIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                folderName.setText(style);

            } else {
                folderName.setText(readData.displayName);
            }
            folderName.setTextColor(textColors);
            if (readData.itemType == 1) {
                iconProvider.showIcon(folderIcon, readData.fileType);
            } else if (readData.itemType == 2) {
                folderIcon.setImageDrawable(iconProvider.folderIcon);
                if (readData.expanded) {
                    folderName.setTextColor(highlightColor);
                }
            } else {
                folderIcon.setImageDrawable(iconProvider.unknownIcon);
            }
            // The selection check mark in the grid cell is always hidden in this dialog.
            selectionCheck.setVisibility(View.GONE);
            return itemview;
        }

        public void cancelLoading() {
            cancelled = true;
        }

    }

    /**
     * State shared by both adapters and their loader. items is what the view shows; allItems is
     * filled by the loader and appended to items on the UI thread. directory is the folder listed,
     * parentSelection the folder to mark, and cancelled is set when the adapter is replaced.
     */
    private abstract class DirectoryAdapterBase extends BaseAdapter {

        protected ArrayList<FileItem> items;
        protected ArrayList<FileItem> allItems;
        protected File directory, parentSelection;
        protected ColorStateList textColors;
        protected boolean showParentOnly;
        protected boolean cancelled;
    }

    /**
     * The list stores the first visible row and its child's top, which is zero or negative when
     * the row is partly scrolled off; finishLoad passes it to setSelectionFromTop. The grid stores
     * the visible-rect top, which is zero or positive, and finishLoad scrolls forward by it.
     */
    private void saveScrollPosition() {
        if (listMode) {
            // Save selected position
            final int firstPosition = listView.getFirstVisiblePosition();
            final View topView = listView.getChildAt(0);
            final int offset = (topView != null ? topView.getTop() : 0);
            positionHistory.push(new ScrollPosition(firstPosition, offset));
        } else {
            // Save selected position
            int firstPosition = gridView.getFirstVisiblePosition();
            View topView = gridView.getChildAt(0);
            if (topView != null) {
                topView.getLocalVisibleRect(visibleRect);
                positionHistory.push(new ScrollPosition(firstPosition, visibleRect.top));
            } else {
                positionHistory.push(new ScrollPosition(firstPosition, 0));
            }
        }
    }

    /**
     * -1 is clamped to 0 in finishLoad, so the next listing opens at the top.
     */
    private void resetScrollPosition() {
        savedPosition = -1;
        savedOffset = 0;
    }

    /**
     * Re-lists currentDir with no folder to mark, and clears the pending Back-to-close state.
     */
    private void reloadDirectory() {
        backKeyPressed = false;
        navigateTo(currentDir, null);
    }

    /**
     * A null dir is ignored, for example getParentFile() of "/". Otherwise the filter text is
     * cleared, the old adapter for the current mode is cancelled so its loader stops, a new
     * adapter starts loading, the shortcut spinner is synced and the folder-search box is closed.
     */
    private void navigateTo(File dir, File topDir) {
        if (dir != null) {
            filterText = "";
            this.currentDir = dir;
            if (listMode) {
                if (listAdapter != null) {
                    listAdapter.cancelLoading();
                }
                listAdapter = new ListDirectoryAdapter(currentDir, topDir);
            } else {
                if (gridAdapter != null) {
                    gridAdapter.cancelLoading();
                }
                gridAdapter = new GridDirectoryAdapter(currentDir, topDir);
            }
            selectShortCut(currentDir);

            hideFolderSearch();
        }
    }

    /**
     * While rootDir is set, only that exact directory counts as root. When rootDir is null, the
     * external-storage path and a /mnt variant count, so "/mnt/sdcard" also matches "/sdcard", and
     * "/storage/emulated/0" also matches "/mnt//storage/emulated/0".
     */
    private boolean isRootDirectory(File file) {
        String path = file.getAbsolutePath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (rootDir != null) {
            return file.equals(rootDir);
        }
        boolean root = false;
        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String sdMountPath;
        if (sdPath.startsWith("/mnt/")) {
            sdMountPath = sdPath.substring("/mnt/".length() - 1);
        } else {
            sdMountPath = "/mnt/" + sdPath;
        }

        if (path.equals(sdPath) || path.equals(sdMountPath) || path.equals("//")) {
            root = true;
        }

        return root;
    }

    /**
     * AppSettings.uiTheme 0, 1 and 2 select the skip, overwrite and rename labels; any other value
     * hides the text.
     */
    private void updateCopyOptionText() {
        String optionText = "";
        String preStr = context.getString(R.string.file_already_exist) + " ";
        switch (AppSettings.getInstance().uiTheme) {
        case 0:
            optionText = preStr + context.getString(R.string.skip_capital);
            break;
        case 1:
            optionText = preStr + context.getString(R.string.overwrite_capital);
            break;
        case 2:
            optionText = preStr + context.getString(R.string.rename_capital);
            break;
        }
        if (optionText.length() > 0) {
            copyOptionText.setVisibility(View.VISIBLE);
            copyOptionText.setText(optionText);
        } else {
            copyOptionText.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the volume dialog and its callback once. The callback receives -1 for the "/" row or
     * an index into AppSettings.selectedFiles. It navigates only to an existing directory and
     * ignores indexes past the end of the list.
     */
    private void ensureSystemDetailDialog() {
        if (systemDetailDialog == null) {
            if (systemDetailCallback == null) {
                systemDetailCallback = new TaskWithExtras<Integer>() {
                    @Override
                    public void run(Integer result) {
                        onDeviceSelected(result);
                    }

                    public void onDeviceSelected(Integer index) {
                        if (index == null)
                            return;
                        try {
                            File file = null;
                            if (index == -1) {
                                file = new File("/");
                            } else {
                                if (index >= AppSettings.selectedFiles.size()) {
                                    return;
                                }
                                file = AppSettings.selectedFiles.get(index);
                            }
                            if (file != null && file.exists() && file.isDirectory()) {
                                resetScrollPosition();
                                navigateTo(file, null);
                            }
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                };
            }
            systemDetailDialog = new SystemDetailDialog(context, null, systemDetailCallback);
            systemDetailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        }
    }

    /**
     * Builds one row per readable volume, tagged with its index in AppSettings.selectedFiles so
     * the callback can map back, plus a "/" row tagged -1 placed before the first volume. The
     * external-storage directory gets the phone icon and other volumes the SD icon. Nothing is
     * shown when no volumes are known.
     */
    public void showSystemDetail() {
        if (AppSettings.selectedFiles.size() == 0) {
            return;
        }
        ensureSystemDetailDialog();
        BitmapDrawable internalIcon = null;
        BitmapDrawable rootIcon = null;
        BitmapDrawable sdImageDrawable = null;
        try {
            int iconColor = lightTheme ? 2 : 0;
            rootIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getDataUsageIcon(iconColor));
            internalIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getPhoneIcon72(iconColor));
            sdImageDrawable = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getSdStorageIcon(iconColor));
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        ArrayList<DialogItem> lines = new ArrayList<DialogItem>();
        for (int i = 0; i < AppSettings.selectedFiles.size(); i++) {
            if (i == 0) {
                File file = new File("/");
                if (file.exists() && file.canRead()) {
                    SpannableStringBuilder data = new SpannableStringBuilder("/");
                    DialogItem item = new DialogItem(data, -1, rootIcon, null);
                    lines.add(item);
                }
            }
            File file = AppSettings.selectedFiles.get(i);
            if (file.exists() && file.canRead()) {
                BitmapDrawable icon = sdImageDrawable;
                if (FileUtils2.isSameFile(Environment.getExternalStorageDirectory(), file)) {
                    icon = internalIcon;
                }
                // Each row shows the volume name on the first line and its full path on the
                // second.
                int titlePos = file.getName().length();
                SpannableStringBuilder data = new SpannableStringBuilder(file.getName() + "\n" + file.getAbsolutePath());
                DialogItem item = new DialogItem(data, i, icon, null);
                lines.add(item);
            }
        }
        systemDetailDialog.setCallback(systemDetailCallback);
        systemDetailDialog.setItems(lines);
        systemDetailDialog.setTag(null);
        systemDetailDialog.scrollToTop();
        systemDetailDialog.show();
    }

    /**
     * Fills the spinner with internal storage, the first other directory volume, the root "/" and,
     * on API 14 and later, a Search entry. It also installs the selection handler that navigates
     * to the chosen entry.
     */
    private void setupShortCuts() {
        int iconColor = lightTheme ? 2 : 0;
        shortCutAdapter = new ShortCutAdapter(getContext(), 3, true);
        shortCutAdapter.setLightTheme(lightTheme);
        shortCutSpinner.setAdapter(shortCutAdapter);

        ArrayList<ShortcutItem> data = new ArrayList<ShortcutItem>();
        File storageDir = Environment.getExternalStorageDirectory();
        data.add(new ShortcutItem(ShortcutItem.StorageType.INNER_STORAGE, storageDir.getName(), storageDir.getAbsolutePath(), DialogHelper
                .getPhoneIcon72(iconColor)));
        if (AppSettings.selectedFiles.size() > 0) {
            for (File file : AppSettings.selectedFiles) {
                if (FileUtils2.isSamePath(file, storageDir))
                    continue;
                if (file.isDirectory()) {
                    data.add(new ShortcutItem(ShortcutItem.StorageType.EXTERNAL_STORAGE, file.getName(), file.getAbsolutePath(),
                            DialogHelper.getSdStorageIcon(iconColor)));
                    break;
                }
            }
        }
        File file = new File("/");
        data.add(new ShortcutItem(ShortcutItem.StorageType.SYSTEM_ROOT, "Root", file.getAbsolutePath(), DialogHelper
                .getDataUsageIcon(iconColor)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            data.add(new ShortcutItem(ShortcutItem.StorageType.SEARCH_FOLDER, context.getString(R.string.search), "", DialogHelper
                    .getSearchIcon(iconColor)));
        }
        shortCutAdapter.replaceItems(data);

        if (data.size() > 0) {
            shortCutSpinner.setSelection(0);
        }
        data.clear();

        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The tag holds the position last selected by code. An event for that same
                // position, or any event while the tag is still null, is ignored, so the spinner's
                // own setSelection calls in selectShortCut do not trigger a second navigation.
                Object obj = shortCutSpinner.getTag();
                if (obj == null || !(obj instanceof Integer) || (int) ((Integer) obj) == position)
                    return;
                ShortcutItem item = (ShortcutItem) shortCutAdapter.getItem(position);
                if (item != null) {
                    if (item.storageType == ShortcutItem.StorageType.INNER_STORAGE) {
                        ToastUtil.showToastResWithDuration(getContext(), R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                    } else if (item.storageType == ShortcutItem.StorageType.EXTERNAL_STORAGE) {
                        ToastUtil.showToastResWithDuration(getContext(), R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                    } else if (item.storageType == ShortcutItem.StorageType.SEARCH_FOLDER) {
                        showFolderSearch();
                        return;
                    }
                    File file = new File(item.path);
                    // An unreadable shortcut target is skipped, so the listing stays on the
                    // current folder.
                    if (file.canRead()) {
                        resetScrollPosition();
                        navigateTo(file, null);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Selects the spinner entry whose path matches the directory. If none matches, it replaces any
     * trailing NORMAL_FOLDER entry with one for this directory, so at most one such entry sits at
     * the end. The tag is set before setSelection so the listener ignores the resulting event.
     * Non-directories are ignored.
     */
    private void selectShortCut(File file) {
        int iconColor = lightTheme ? 2 : 0;
        if (file.isDirectory()) {
            int selectPos = -1;
            for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                ShortcutItem item = (ShortcutItem) shortCutAdapter.getItem(i);
                if (FileUtils2.isSamePathString(file.getAbsolutePath(), item.path)) {
                    selectPos = i;
                    break;
                }
            }
            if (selectPos >= 0) {
                shortCutSpinner.setTag(selectPos);
                shortCutSpinner.setSelection(selectPos);
            } else {
                ShortcutItem item = (ShortcutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
                if (item.storageType == ShortcutItem.StorageType.NORMAL_FOLDER) {
                    shortCutAdapter.getItems().remove(item);
                }

                item = new ShortcutItem(ShortcutItem.StorageType.NORMAL_FOLDER, file.getName(), file.getAbsolutePath(),
                        DialogHelper.getNewFolderIcon(iconColor), rootDir);
                shortCutAdapter.addItem(item);
                shortCutSpinner.setTag(shortCutAdapter.getCount() - 1);
                shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
            }
        }
    }

    /**
     * Uses the constructor context when it is an Activity, otherwise the base context of the
     * dialog's wrapper. A null result makes DirectoryLoadThread.isStopped report true, so no
     * listing is installed.
     */
    private Activity getHostActivity() {
        Activity activity = null;
        if (context != null && context instanceof Activity) {
            activity = (Activity) context;
        } else {
            Context ctx = getContext();
            if (ctx != null && ctx instanceof ContextWrapper) {
                Context bctx = ((ContextWrapper) ctx).getBaseContext();
                if (bctx != null && bctx instanceof Activity) {
                    activity = (Activity) bctx;
                }
            }
        }
        return activity;
    }

    /**
     * The search layout is inflated from its stub on first use only. The cancel icon clears
     * non-empty text first, and a second tap closes the box.
     */
    private void showFolderSearch() {
        if (folderSearchLayout == null) {
            try {
                View stubView = ((ViewStub) findViewById(R.id.folderSearchStub)).inflate();
                folderSearchLayout = (ViewGroup) stubView.findViewById(R.id.folderSearchLayout);
                folderSearchEditText = (FolderSearchAutoCompleteTextView) stubView.findViewById(R.id.folderSearchEd);
                folderSearchCancelIcon = (ImageView) stubView.findViewById(R.id.folderSearchCancelIv);
                folderSearchProgress = (ProgressBar) stubView.findViewById(R.id.folderSearchPb);
                folderSearchEditText.setDividerHide();

                folderSearchCancelIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (folderSearchEditText.getText().toString().length() > 0) {
                            folderSearchEditText.setText("");
                        } else {
                            hideFolderSearch();
                        }
                    }
                });
                setupFolderSearch();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
        if (folderSearchLayout != null) {
            if (folderSearchLayout.getVisibility() != View.VISIBLE) {
                folderSearchLayout.setVisibility(View.VISIBLE);
            }
            KeyboardUtils.showKeyboard(context, folderSearchEditText, true);
        }
    }

    /**
     * Returns true only when the box was open, which lets onKeyDown consume that Back press. The
     * spinner is re-synced because choosing Search left it pointing at the Search entry.
     */
    private boolean hideFolderSearch() {
        if (folderSearchLayout != null && folderSearchLayout.getVisibility() == View.VISIBLE) {
            try {
                folderSearchEditText.setText("");
                folderSearchLayout.setVisibility(View.GONE);
                KeyboardUtils.hideKeyboard(context, folderSearchEditText);
                if (currentDir != null) {
                    selectShortCut(currentDir);
                }
            } catch (IllegalArgumentException e) {
                ErrorLogger.logException(e);
            }
            return true;
        }
        return false;
    }

    /**
     * Searches under the volumes in AppSettings.selectedFiles and starts suggesting after two
     * characters. Picking a result makes rootDir the external storage when the result lies under
     * it, or "/" otherwise, so Back climbs no further than that volume. The box closes even if
     * navigation fails.
     */
    private void setupFolderSearch() {
        ArrayList<File> rootFolders = new ArrayList<File>();
        DeviceInfo.fillVolumeList();
        for (File file : AppSettings.selectedFiles) {
            rootFolders.add(file);
        }

        FolderSearchAutoCompleteAdapter folderSearchAdapter = new FolderSearchAutoCompleteAdapter(getContext(), folderSearchEditText,
                R.layout.file_copy_folder_search_autocomplete_item);
        folderSearchEditText.setThreshold(2);
        folderSearchEditText.setAdapter(folderSearchAdapter);
        folderSearchEditText.setLoadingIndicator(folderSearchProgress);
        folderSearchEditText.setSearchFolders(rootFolders);
        folderSearchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KeyboardUtils.hideKeyboard(context, folderSearchEditText);
                try {
                    File sdcardDir = Environment.getExternalStorageDirectory();
                    File f = (File) parent.getItemAtPosition(position);
                    if (FileUtils2.getCanonicalPathOrAbsolute(f).startsWith(FileUtils2.getCanonicalPathOrAbsolute(sdcardDir))) {
                        rootDir = sdcardDir;
                    } else {
                        rootDir = new File("/");
                    }
                    resetScrollPosition();
                    navigateTo(f, null);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                } finally {
                    hideFolderSearch();
                }
            }
        });
    }

}
