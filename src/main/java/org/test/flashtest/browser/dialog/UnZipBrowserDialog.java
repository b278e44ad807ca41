/*
 * Shows a dialog for choosing the folder that an archive is extracted into, browsing the file
 * system in a list or a grid and loading each folder's entries on a background task. The static
 * show method fills the fields that onCreate reads, such as initialPath, sourceFile, actionMode
 * and the encoding list, before the dialog is shown. Each change of folder goes through browse,
 * which replaces the adapter for the active view, updates the shortcut spinner and proposes a new
 * folder name under the current folder. The OK, create-folder and preview buttons report through
 * resultCallback: a destination path with a charset and a background flag, a preview request, or
 * null. A name filter runs on a separate SearchTask and shares filterText, matchPositions and
 * matchIndex with the adapters and the next-match control.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortcutItem;
import org.test.flashtest.browser.copy.ShortcutItem.StorageType;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.ScrollPosition;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.ArchiveNames;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ColorUtils;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;

public class UnZipBrowserDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener
{
    /**
     * Tag that the adapters and the media receiver pass to ErrorLogger with their debug, error and
     * info messages.
     */
    private final String logTag = "UnZipBrowserDialog";

    private Context context;
    /**
     * Receives the outcome. This is a three-entry array of destination path, charset taken from
     * the encoding spinner and the background checkbox state as "true" or "false"; the one-entry
     * array {"preview"} from the preview button; or null when the user cancels, a write check
     * fails or a media event closes the dialog.
     */
    private TaskWithExtras<String[]> resultCallback;
    /**
     * Archive name with its extension cut off, worked out in onCreate. browse derives the proposed
     * new folder name from it, and a null or empty value leaves destinationPath unchanged.
     */
    private String baseName;
    /**
     * Must be set before onCreate runs, because onCreate reads its name to build baseName; show
     * assigns it before calling show().
     */
    private File sourceFile;
    private LayoutInflater inflater;

    private BitmapDrawable listFileIcon;
    private BitmapDrawable listFolderIcon;
    private BitmapDrawable listUnknownIcon;

    private BitmapDrawable gridFileIcon;
    private BitmapDrawable gridFolderIcon;
    private BitmapDrawable gridUnknownIcon;

    /**
     * Read once in onCreate from AppSettings. The value 1 picks the fullname row layouts in list
     * mode, and the value is also passed to FileUtils2.fillFileInfo for each row.
     */
    private int nameDisplayMode;
    /**
     * Fixed to "/" in onCreate. isRootPath compares against it to decide whether a folder gets a
     * ".." row and whether the back key leaves the folder tree.
     */
    private File rootDir;
    /**
     * Folder being shown. onCreate starts it at initialPath, and after that only browse assigns
     * it.
     */
    private File currentDir;
    /**
     * Absolute path of the new folder proposed inside currentDir, recomputed by browse. OK and
     * createFolder create this path and report it when the folder checkbox is ticked.
     */
    private String destinationPath;
    private ListBrowserAdapter listAdapter;
    private GridBrowserAdapter gridAdapter;
    /**
     * True when AppSettings.textSize is 0. It picks which of listView or gridView is visible,
     * which adapter browse replaces and how scroll positions are saved and restored.
     */
    private boolean listMode;
    /**
     * Holds one saved position for each folder entered by tapping it. Going back up with ".." or
     * the back key pops one, so pushes and pops must stay paired for positions to land on the
     * right folder. applyViewMode clears it.
     */
    private Stack<ScrollPosition> scrollStack;
    /**
     * Bit mask tested in collectEntries: bit 2 admits files and bit 4 admits folders. The default
     * 14 (binary 1110) has both bits set, so both pass; show overwrites it through
     * setFileTypeFilter.
     */
    private int typeFilter = 14;
    /**
     * Set by show before onCreate runs. In onCreate and onClick: 35 changes how baseName is cut;
     * 80 saves the charset as soon as the spinner changes; 80, 88 and 87 show the encoding spinner
     * and save the charset on OK; any other value hides the encoding row.
     */
    private int actionMode;
    /**
     * Registered in onCreate. onCancel and onStop set it to null after unregistering, so a second
     * call skips unregisterReceiver, which throws for a receiver that is no longer registered.
     */
    private MediaReceiver mediaReceiver;
    /**
     * The first back press sets it and shows a toast, and a second press while it is still set
     * closes the dialog. Any other key-up and reloadList clear it.
     */
    private boolean backPressedOnce;

    /**
     * When not empty, it takes the place of sourceFile's name as the text that baseName is cut
     * from.
     */
    private String overrideName;

    /**
     * Folder the browser opens in. show sets it before showing the dialog because onCreate builds
     * currentDir from it.
     */
    private String initialPath;

    /**
     * Created once by prepareStorageDialog. It receives -1 for the file system root or an index
     * into AppSettings.selectedFiles.
     */
    private TaskWithExtras<Integer> storageCallback;

    private SystemDetailDialog storageDialog;

    /**
     * Entries for the encoding spinner. show scans it to find the entry matching the previous
     * encoding.
     */
    private ArrayList<String> encodingNames;

    /**
     * Index of the first encodingNames entry that contains the previous encoding, or 0 when none
     * does; onCreate selects it in the spinner.
     */
    private int selectedEncoding;

    /**
     * Holds the primary storage, at most one other storage folder, the root, and at most one
     * trailing NORMAL_FOLDER entry that updateShortcutSelection keeps for the current folder.
     */
    private ShortCutAdapter shortCutAdapter;

    /**
     * Its tag holds the position last selected by code, which the selection listener uses to tell
     * code selections from user ones.
     */
    private Spinner shortCutSpinner;

    private ProgressBar loadingBar;

    private Button okButton;

    private Button cancelButton;

    private ListView listView;

    private GridView gridView;

    private CheckBox folderCreateCheck;

    private CheckBox backgroundCheck;

    private Button createFolderButton;

    private ImageButton optionButton;

    private ImageButton mountListButton;

    private TextView charsetText;

    private Spinner encodingSpinner;

    private AppCompatButton previewButton;

    /**
     * First visible position to restore when a folder finishes loading. resetScrollState sets it
     * to -1, which the load task restores as position 0.
     */
    private int scrollIndex = 0;

    /**
     * Pixel offset restored with scrollIndex. For the list it is the first child's top passed to
     * setSelectionFromTop; for the grid it is the hidden part of the first child, scrolled by
     * smoothScrollBy.
     */
    private int scrollOffset = 0;

    /**
     * filter ui
     */
    private SearchTask searchTask;

    /**
     * Tapping it opens or closes the filter box, and its image switches between filterActiveIcon
     * and filterInactiveIcon.
     */
    private ImageView filterIcon;

    /**
     * Made visible by SearchTask.showResults once a search finds at least one match; each tap
     * jumps to the next match.
     */
    private ViewGroup filterMoveLayout;

    private EditText filterEdit;

    /**
     * Reused by saveScrollState in grid mode so that each push does not allocate a new Rect.
     */
    private Rect tempRect = new Rect();

    /**
     * Index into matchPositions of the match last jumped to; -1 means no jump has been made yet.
     */
    private int matchIndex = -1;

    /**
     * Lowercased keyword that the adapters highlight in displayName. browse and closing the filter
     * reset it to empty, which turns highlighting off.
     */
    private String filterText = "";

    /**
     * Adapter positions whose name contains the keyword, copied from SearchTask.foundPositions in
     * showResults.
     */
    private ArrayList<Integer> matchPositions = new ArrayList<Integer>();

    /**
     * Background color of the matched part of a name; the adapters draw that part's text in black.
     */
    private int highlightColor = 0xff8dfd73;

    private boolean lightTheme = false;

    /**
     * Drawable ids from DialogHelper, chosen in onCreate with theme index 2 for a light theme and
     * 0 otherwise.
     */
    private int filterActiveIcon;

    private int filterInactiveIcon;

    /**
     * Registers the dialog itself as its cancel listener, which runs onCancel. Dialog keeps a
     * single cancel listener, so the listener set in onCreate later takes this one's place.
     */
    public UnZipBrowserDialog(Context ctx)
    {
        super(ctx);
        setOnCancelListener(this);
        this.context = ctx;
    }

    /**
     * Depends on show having filled initialPath, sourceFile, actionMode, encodingNames and
     * selectedEncoding. It inflates the layout for the theme, wires the views, works out baseName
     * and the encoding row, then builds the shortcuts and loads currentDir. setupShortcuts must
     * run before reloadList because browse calls updateShortcutSelection, which reads
     * shortCutAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(ThemeUtils.isLightTheme(context)) {
            setContentView(R.layout.file_browser_unzip_dialog_light);
            lightTheme = true;
        } else {
            setContentView(R.layout.file_browser_unzip_dialog);
            lightTheme = false;
        }
        // Theme index 2 is passed for a light theme and 0 otherwise. setupShortcuts and
        // showStorageDialog use the same mapping.
        filterActiveIcon = DialogHelper.getFilterCancelIcon(lightTheme ? 2 : 0);
        filterInactiveIcon = DialogHelper.getFilterIcon(lightTheme ? 2 : 0);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        int sw = dm.heightPixels;
        // The value passed as width is the screen width less 20 dp, and the height fills the
        // screen. For example, a 1080 px wide screen at density 3 gives 1080 - 60 = 1020 px.
        int sh = dm.widthPixels-(int)DisplayUtil.dpToPx(context, 20.0F);
        getWindow().setLayout(sh, ViewGroup.LayoutParams.MATCH_PARENT);

        // A textSize of 0 selects the list view; any other value selects the grid.
        listMode = (AppSettings.getInstance().textSize == 0);
        nameDisplayMode = AppSettings.getInstance().fileNameDisplayType;
        scrollStack = new Stack<ScrollPosition>();

        shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);
        listView = (ListView) findViewById(R.id.listview);
        gridView = (GridView) findViewById(R.id.gridview);
        folderCreateCheck = (CheckBox) findViewById(R.id.folderCreateChkbx);
        backgroundCheck = (CheckBox) findViewById(R.id.backGroundChkbx);
        createFolderButton = (Button) findViewById(R.id.createFolder);
        optionButton = (ImageButton) findViewById(R.id.optionBtn);
        mountListButton = (ImageButton) findViewById(R.id.mountListBtn);
        charsetText = (TextView) findViewById(R.id.charsetTv);
        encodingSpinner = (Spinner) findViewById(R.id.spinner);
        previewButton = (AppCompatButton) findViewById(R.id.previewInArchiveLayout);

        filterIcon = (ImageView) findViewById(R.id.filterIv);
        filterMoveLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
        filterEdit = (EditText) findViewById(R.id.filterEd);

        // The icon opens or closes the filter, and the move layout cycles through matches; both go
        // through onClick.
        filterIcon.setOnClickListener(this);
        filterMoveLayout.setOnClickListener(this);

        // init filter ui
        filterEdit.setVisibility(View.GONE);
        // Both start hidden. Tapping filterIv shows the box, and the move layout appears only
        // after a search finds matches.
        filterMoveLayout.setVisibility(View.GONE);
        // Starts a new search after each edit once the text reaches two characters and is not all
        // whitespace. Any running search is stopped first so that its results cannot overwrite the
        // new ones.
        filterEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String txt = s.toString();
                // For example, "a" or "  " is ignored and the previous matches and highlighting
                // stay, while "ab" starts a search.
                if (txt.trim().length() == 0 || txt.length() < 2)
                {
                    return;
                }

                if (searchTask != null)
                {
                    searchTask.cancelSearch();
                }
                // Stored lowercased because the adapters look for it in the lowercased displayName
                // and SearchTask looks for it in the lowercased name.
                filterText = txt.toLowerCase();
                matchPositions.clear();
                matchIndex = -1;
                searchTask = new SearchTask(filterText);
                searchTask.startTask();
            }
        });
        // Replaces the listener set in the constructor. From here on, a cancel only stops a
        // running search.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (searchTask != null)
                {
                    searchTask.cancelSearch();
                }
            }
        });

        // Only rows of itemType 2 (folders) navigate. Files, unknown entries, positions without an
        // item and entries whose file no longer exists are ignored.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                try
                {
                    if (pos > -1)
                    {
                        Object object = listAdapter.getItem(pos);
                        if (object == null)
                            return;
                        FileItem item = (FileItem) object;
                        File file = item.file;
                        if (!file.exists())
                            return;

                        // The ".." row restores the position saved when this folder was entered.
                        // Any other folder pushes the current position first, so the stack depth
                        // matches the number of folders entered.
                        if (item.itemType == 2)
                        {
                            resetScrollState();
                            if (item.name.equals(".."))
                            {
                                if (!scrollStack.isEmpty())
                                {
                                    ScrollPosition rs = scrollStack.pop();
                                    scrollIndex = rs.position;
                                    scrollOffset = rs.top;
                                }
                            }
                            else
                            {
                                saveScrollState();
                            }
                            // Passes the folder being left as the target, so the new listing marks
                            // it as expanded when it appears among the entries, which happens when
                            // going up.
                            browse(file, currentDir);
                        }
                    }
                }
                catch (Exception e)
                {
                    ErrorLogger.logException(e);
                }
            }
        });
        // Same navigation as the list handler, read from gridAdapter.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                try
                {
                    if (pos > -1)
                    {
                        Object object = gridAdapter.getItem(pos);
                        if (object == null)
                            return;
                        FileItem item = (FileItem) object;
                        File file = item.file;
                        if (!file.exists())
                            return;

                        if (item.itemType == 2)
                        {
                            resetScrollState();
                            if (item.name.equals(".."))
                            {
                                if (!scrollStack.isEmpty())
                                {
                                    ScrollPosition rs = scrollStack.pop();
                                    scrollIndex = rs.position;
                                    scrollOffset = rs.top;
                                }
                            }
                            else
                            {
                                saveScrollState();
                            }
                            browse(file, currentDir);
                        }
                    }
                }
                catch (Exception e)
                {
                    ErrorLogger.logException(e);
                }
            }
        });

        // Only the view matching listMode stays visible; applyViewMode switches them later.
        if (listMode)
        {
            gridView.setVisibility(View.GONE);
        }
        else
        {
            listView.setVisibility(View.GONE);
        }
        // Both branches enable the checkbox. When no service manager exists yet, startServiceBack
        // creates and binds one first.
        if (UnZipServiceManager.getInstance() != null)
        {
            backgroundCheck.setEnabled(true);
        }
        else
        {
            startServiceBack();
            backgroundCheck.setEnabled(true);
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        createFolderButton.setOnClickListener(this);
        createFolderButton.setEnabled(false);
        createFolderButton.setVisibility(View.GONE);
        // Starts ticked, so OK creates the proposed folder by default. The listener keeps the
        // hidden createFolder button enabled only while the box is ticked.
        folderCreateCheck.setChecked(true);
        folderCreateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                createFolderButton.setEnabled(isChecked);
            }
        });
        optionButton.setOnClickListener(this);
        mountListButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);

        // On Lollipop and later, the preview button starts 90 dp to the right and slides into
        // place 600 ms after onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            previewButton.setTranslationX((int)DisplayUtil.convertDpToPx(90.0F));
            previewButton.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        previewButton.animate().translationX(0f);
                    }
                    catch (Exception e)
                    {
                        ErrorLogger.logException(e);
                    }
                }
            }, 600);
        }

        // With rootDir fixed at "/", isRootPath stops the ".." row and the back-key navigation at
        // the file system root.
        rootDir = new File("/");
        currentDir = new File(initialPath);

        // Registered for the dialog's lifetime; onCancel or onStop unregisters it.
        mediaReceiver = new MediaReceiver();
        context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // init icons
        listFileIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_default_icon);
        listFolderIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.folder_basic);
        listUnknownIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_unknow_icon);

        gridFolderIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.folder_basic);
        gridFileIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_default_icon);
        gridUnknownIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_unknow_icon);

        // overrideName, when not empty, takes the place of the archive file name as the text that
        // baseName is cut from.
        String txt = sourceFile.getName();
        if (!TextUtils.isEmpty(overrideName))
        {
            txt = overrideName;
        }
        // For mode 35 the name is cut at its last dot only when that dot is past the first
        // character. For example, "backup.tar.gz" gives "backup.tar", while ".hidden" and "notes"
        // stay whole. Other modes use ArchiveNames.stripExtension.
        if ((actionMode == 35))
        {
            int pos = txt.lastIndexOf('.');
            if (pos > 0)
            {
                baseName = txt.substring(0, pos);
            }
            else
            {
                baseName = txt;
            }
        } else
        {
            baseName = ArchiveNames.stripExtension(txt);
        }

        // Mode 80 shows the encoding spinner and saves the chosen charset as soon as the selection
        // changes.
        if (actionMode == 80)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, encodingNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            encodingSpinner.setAdapter(adapter);
            encodingSpinner.setSelection(selectedEncoding);

            encodingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // find selected encoding
                    if (encodingSpinner.getSelectedItem() != null)
                    {
                        // Only the part of the entry that extractInsideParentheses returns is
                        // stored. The settings and preference store are written only when that
                        // part is not empty and differs from the current charset.
                        String selected = ZipPreference.extractInsideParentheses((String) encodingSpinner.getSelectedItem());
                        if (StringUtils.isNotEmpty(selected) && !selected.equals(AppSettings.getInstance().charset))
                        {
                            // update preference if changed
                            AppSettings.getInstance().charset = selected;
                            PreferenceStore.getInstance().setZipEncoding(context, String.valueOf(AppSettings.getInstance().charset));
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
        }
        else if ((actionMode == 88) ||
                (actionMode == 87))
        {
            // Modes 88 and 87 show the same spinner without a listener, so their choice is saved
            // only when OK or createFolder reads it.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, encodingNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            encodingSpinner.setAdapter(adapter);
            encodingSpinner.setSelection(selectedEncoding);
        }
        else
        {
            ((LinearLayout)findViewById(R.id.encodingLayout)).setVisibility(View.GONE);
        }

        // Builds the shortcut list before the first load, because browse updates the spinner
        // selection.
        setupShortcuts();
        reloadList();
    }

    /**
     * Every field onCreate reads is assigned before d.show(), because the first show runs
     * onCreate. requestFeature has to come before the content view is set, so it is also called
     * before show. The dialog is made non-cancelable after showing, so back presses go through
     * onKeyDown and onBackPressed.
     */
    public static UnZipBrowserDialog show(Context ctx, String title, String initPath, int typeFilter, File sourceFile, ArrayList<String> encodingList, String oldEncoding,
            int action, TaskWithExtras<String[]> callback)
    {
        final UnZipBrowserDialog d = new UnZipBrowserDialog(ctx);
        d.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        d.initialPath = initPath;
        d.resultCallback = callback;
        d.setTitle(title);
        d.setFileTypeFilter(typeFilter);
        d.sourceFile = sourceFile;
        d.actionMode = action;
        d.encodingNames = encodingList;
        // get selected encoding
        int selected = 0;
        // Takes the first entry containing oldEncoding as a substring. For example, with {"Unicode
        // (UTF-8)", "Korean (EUC-KR)"} and "EUC-KR", selected becomes 1; with no match it stays 0.
        for (int i = 0; i < encodingList.size(); i++)
        {
            if (encodingList.get(i).contains(oldEncoding))
            {
                selected = i;
                break;
            }
        }
        d.selectedEncoding = selected;
        d.show();
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(false);
        return d;
    }

    /**
     * Handles every button in the dialog by view id. The OK, cancel, createFolder and preview
     * cases end by calling resultCallback.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.ok:
            // Dismisses before the write checks, so when a check fails the dialog is already
            // closed and the callback receives null.
            dismiss();
            // On KitKat, when SdCardPermissionHelper reports access to the output folder,
            // writability is checked on a dummy file name inside it. If that check fails, the
            // callback gets null and a confirm dialog explains the error; otherwise control falls
            // through to the result code below.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
            {
                File outputDir = null;
                if (folderCreateCheck.isChecked())
                {
                    if (StringUtils.isNotEmpty(destinationPath))
                    {
                        outputDir = new File(destinationPath);
                    }
                }
                else
                {
                    outputDir = new File(currentDir.getAbsolutePath());
                }

                if (outputDir != null && SdCardPermissionHelper.hasAccessToPath(context, outputDir.getAbsolutePath()))
                {
                    // The current time in the name keeps the dummy path distinct from existing
                    // files.
                    if (!org.test.flashtest.util.lollipop.LollipopFileUtils.isFileWritable(new File(outputDir, "__dummy_" + System.currentTimeMillis() + ".dat")))
                    {
                        resultCallback.run(null);
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                        {
                            DialogHelper.showConfirmDialogRes(context, R.string.app_name, R.string.error_extract_file_write_error_on_externalsdcard_kitkat, null);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            DialogHelper.showConfirmDialogRes(context, R.string.app_name, R.string.error_extract_file_write_error_on_externalsdcard_lollipop, null);
                        }

                        return;
                    }
                }
            } else
            {
                // On other versions, b records that the output folder either exists but cannot be
                // written or could not be created.
                boolean b = false;
                File outputDir = null;
                if (folderCreateCheck.isChecked())
                {
                    if (StringUtils.isNotEmpty(destinationPath))
                    {
                        outputDir = new File(destinationPath);
                    }
                } else
                {
                    outputDir = new File(currentDir.getAbsolutePath());
                }

                // An existing folder is tested with canWriteToDirectory, and an exception there is
                // logged, its message is toasted and null is reported. A missing folder is created
                // inside its parent.
                if (outputDir.exists())
                {
                    try
                    {
                        if (!FileUtils.canWriteToDirectory(context, outputDir))
                        {
                            b = true;
                        }
                    }
                    catch (Exception e)
                    {
                        ErrorLogger.logException(e);
                        if (StringUtils.isNotEmpty(e.getMessage()))
                        {
                            ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
                        }
                        resultCallback.run(null);
                        return;
                    }
                } else
                {
                    if (!FileUtils.createDirectory(context, outputDir.getParentFile(), outputDir.getName()))
                    {
                        b = true;
                    }
                }

                // A failed check shows a permission toast and reports null without building a
                // result.
                if (b)
                {
                    ToastUtil.showToastResWithDuration(context, R.string.lollipop_file_write_permission_error, Toast.LENGTH_SHORT);
                    resultCallback.run(null);
                    return;
                }
            }

            // When the folder checkbox is ticked, destinationPath is created again through
            // FileUtils.createDirectory and its result decides between reporting the path and
            // reporting null.
            if (folderCreateCheck.isChecked())
            {
                if (destinationPath != null && destinationPath.length() > 0)
                {
                    File dir = new File(destinationPath);
                    boolean status = FileUtils.createDirectory(context, dir.getParentFile(), dir.getName());
                    if (status)
                    {
                        // Result layout: index 0 is the output folder, 1 the charset from the
                        // spinner, 2 the background checkbox as "true" or "false". Modes 80, 88
                        // and 87 also save the charset to settings and preferences.
                        String charset = ZipPreference.extractInsideParentheses((String) encodingSpinner.getSelectedItem());
                        String[] r = new String[] { destinationPath, charset, String.valueOf(backgroundCheck.isChecked()) };
                        if ((actionMode == 80) ||
                            (actionMode == 88) ||
                            (actionMode == 87))
                        {
                            AppSettings.getInstance().charset = charset;
                            PreferenceStore.getInstance().setZipEncoding(context, String.valueOf(AppSettings.getInstance().charset));
                        }
                        resultCallback.run(r);
                    }
                    else
                    {
                        resultCallback.run(null);
                    }
                }
            }
            else
            {
                // With the box unticked, the archive goes straight into currentDir, and no folder
                // is created here.
                String charset = ZipPreference.extractInsideParentheses((String) encodingSpinner.getSelectedItem());
                String[] r = new String[] { currentDir.getAbsolutePath(), charset, String.valueOf(backgroundCheck.isChecked()) };
                if ((actionMode == 80) ||
                    (actionMode == 88) ||
                    (actionMode == 87))
                {
                    AppSettings.getInstance().charset = charset;
                    PreferenceStore.getInstance().setZipEncoding(context, String.valueOf(AppSettings.getInstance().charset));
                }
                resultCallback.run(r);
            }
            break;
        // Cancel reports null after closing.
        case R.id.cancel:
            dismiss();
            resultCallback.run(null);
            break;
        // Uses File.mkdirs, which returns false both when the folder cannot be made and when it
        // already exists; either case reports null.
        case R.id.createFolder:
            dismiss();
            if (destinationPath != null && destinationPath.length() > 0)
            {
                File dir = new File(destinationPath);
                boolean status = dir.mkdirs();
                if (status)
                {
                    String charset = ZipPreference.extractInsideParentheses((String) encodingSpinner.getSelectedItem());
                    String[] r = new String[] { destinationPath, charset, String.valueOf(backgroundCheck.isChecked()) };
                    if ((actionMode == 80) ||
                        (actionMode == 88) ||
                        (actionMode == 87))
                    {
                        AppSettings.getInstance().charset = charset;
                        PreferenceStore.getInstance().setZipEncoding(context, String.valueOf(AppSettings.getInstance().charset));
                    }
                    resultCallback.run(r);
                }
                else
                {
                    resultCallback.run(null);
                }
            }
            break;
        // Reports the single entry "preview" instead of a destination.
        case R.id.previewInArchiveLayout:
            dismiss();
            resultCallback.run(new String[] { "preview" });
            break;
        // The option dialog returns the chosen options. Entry 0 becomes textSize (0 for list,
        // other values for grid); it is applied only when at least two entries come back, and then
        // saved under the preference key.
        case R.id.optionBtn:
        {
            UnZipOptionDialog
                    .showDialog(context, UnZipOptionDialog.MODE_OVERWRITE, AppSettings.getInstance().textSize, AppSettings.getInstance().uiTheme, new TaskWithExtras<Integer[]>() {
                        @Override
                        public void run(Integer[] extras)
                        {
                            applyOptions(extras);
                        }

                        public void applyOptions(Integer[] selectedOpts)
                        {
                            if (selectedOpts != null && selectedOpts.length >= 2)
                            {
                                AppSettings.getInstance().textSize = selectedOpts[0];
                                applyViewMode();
                                PreferenceStore.setInt(context, "sel_file_browser_viwetype_key", AppSettings.getInstance().textSize);
                            }
                        }
                    });
            break;
        }
        // Refreshes the volume list in DeviceInfo before the storage dialog reads
        // AppSettings.selectedFiles.
        case R.id.mountListBtn:
            DeviceInfo.fillVolumeList();
            showStorageDialog();
            break;
        // Closing the filter stops any search, clears the keyword and matches, and refreshes the
        // active adapter so highlights disappear. Opening it clears the same state and brings up
        // the keyboard.
        case R.id.filterIv:
            if (filterEdit.getVisibility() == View.VISIBLE)
            {
                filterEdit.setVisibility(View.GONE);
                filterMoveLayout.setVisibility(View.GONE);
                KeyboardUtils.hideKeyboard(context, filterEdit);
                if (searchTask != null)
                {
                    searchTask.cancelSearch();
                }
                filterEdit.setText("");
                filterText = "";
                matchIndex = -1;
                matchPositions.clear();
                filterIcon.setImageResource(filterInactiveIcon);
                if (listMode)
                {
                    listAdapter.notifyDataSetChanged();
                }
                else
                {
                    gridAdapter.notifyDataSetChanged();
                }
            }
            else
            {
                filterEdit.setVisibility(View.VISIBLE);
                KeyboardUtils.showKeyboard(context, filterEdit, true);
                filterEdit.setText("");
                filterText = "";
                matchIndex = -1;
                matchPositions.clear();
                filterIcon.setImageResource(filterActiveIcon);
            }
            break;
        // Advances cyclically through matchPositions. For example, with positions [4, 9, 15] and
        // matchIndex 2, the index wraps to 0 and position 4 is selected. With no matches the index
        // becomes 0, fails the bounds check and nothing moves.
        case R.id.filterMoveLayout:
            matchIndex++;
            if (matchIndex >= matchPositions.size())
            {
                matchIndex = 0;
            }
            if (matchIndex >= 0 && matchIndex < matchPositions.size())
            {
                try
                {
                    if (listMode)
                    {
                        listView.setSelection(matchPositions.get(matchIndex));
                    }
                    else
                    {
                        gridView.setSelection(matchPositions.get(matchIndex));
                    }
                }
                catch (Exception e)
                {
                    ErrorLogger.logException(e);
                }
            }
            break;
        }
    }

    /**
     * Reports null to the caller and unregisters the media receiver if it is still registered.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        resultCallback.run(null);
        if (mediaReceiver != null)
        {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    /**
     * Unregisters the media receiver when the dialog stops, unless onCancel has already done so.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (mediaReceiver != null)
        {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    /**
     * Any key other than back ends the two-press close sequence, so a later back press starts it
     * again.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            // do nothing
            break;
        default:
            backPressedOnce = false;
            break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Back below the root goes up one level. It passes the current folder as the target so it is
     * marked in the parent, and it pops the position saved when the folder was entered. At the
     * root the default handling runs, which leads on key-up to onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean r = false;
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            if (isRootPath(currentDir))
            {
                r = super.onKeyDown(keyCode, event);
            }
            else
            {
                browse(currentDir.getParentFile(), currentDir);
                resetScrollState();
                if (!scrollStack.isEmpty())
                {
                    ScrollPosition rs = scrollStack.pop();
                    scrollIndex = rs.position;
                    scrollOffset = rs.top;
                }
                r = true;
            }
            break;
        default:
            return super.onKeyDown(keyCode, event);
        }
        return r;
    }

    /**
     * The first press only shows a toast. A second press, with no other key or reload in between,
     * dismisses the dialog and reports null.
     */
    @Override
    public void onBackPressed()
    {
        if (!backPressedOnce)
        {
            backPressedOnce = true;
            ToastUtil.showToastResWithDuration(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
        }
        else
        {
            try
            {
                dismiss();
                resultCallback.run(null);
            }
            catch (Exception e)
            {
                ErrorLogger.logException(e);
            }
            // When the dialog was made non-cancelable, as show does, this super call does not
            // cancel it again.
            super.onBackPressed();
        }
    }

    /**
     * Switches between list and grid after the option dialog changes textSize. It reloads only
     * when the adapter for the new mode is missing or shows a folder other than currentDir.
     * needRedraw is always reassigned before it is read.
     */
    private void applyViewMode()
    {
        boolean needRedraw = true;
        listMode = (AppSettings.getInstance().textSize == 0);
        if (listMode)
        {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            if (listAdapter == null || currentDir == null || listAdapter.directory == null || !currentDir.equals(listAdapter.directory))
            {
                needRedraw = true;
            }
            else
            {
                needRedraw = false;
            }

            if (needRedraw)
            {
                reloadList();
            }
        }
        else
        {
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            if (gridAdapter == null || currentDir == null || gridAdapter.directory == null || !currentDir.equals(gridAdapter.directory))
            {
                needRedraw = true;
            }
            else
            {
                needRedraw = false;
            }

            if (needRedraw)
            {
                reloadList();
            }
        }
        // Saved positions belong to the other view type, so they are dropped.
        scrollStack.clear();
    }

    /**
     * Sets the bit mask used in collectEntries: bit 2 for files, bit 4 for folders.
     */
    public void setFileTypeFilter(int filter)
    {
        typeFilter = filter;
    }

    /**
     * Fills the shortcut spinner with the primary external storage, the first other folder from
     * AppSettings.selectedFiles and the root "/". It then installs a listener that browses to a
     * shortcut the user picks.
     */
    private void setupShortcuts()
    {

        int themType = lightTheme ? 2 : 0;
        File extSd = null;
        shortCutAdapter = new ShortCutAdapter(getContext(), 3, true);
        shortCutAdapter.setLightTheme(lightTheme);
        shortCutSpinner.setAdapter(shortCutAdapter);
        ArrayList<ShortcutItem> shortcuts = new ArrayList<ShortcutItem>();
        File primarySd = Environment.getExternalStorageDirectory();
        ShortcutItem s = new ShortcutItem(StorageType.INNER_STORAGE, primarySd.getName(), primarySd.getAbsolutePath(), DialogHelper.getPhoneIcon72(themType));
        shortcuts.add(s);

        // Adds at most one extra storage entry: the first selected folder that is a directory and
        // not the same path as the primary storage.
        if (AppSettings.selectedFiles.size() > 0)
        {
            for(File sf : AppSettings.selectedFiles){
                if(!FileUtils2.isSamePath(sf, primarySd) && sf.isDirectory()) {
                    extSd = sf;
                    s = new ShortcutItem(StorageType.EXTERNAL_STORAGE, extSd.getName(), extSd.getAbsolutePath(), DialogHelper.getSdStorageIcon(themType));
                    shortcuts.add(s);
                    break;
                }
            }
        }

        // root
        File dir = new File("/");
        s = new ShortcutItem(StorageType.SYSTEM_ROOT, "Root", dir.getAbsolutePath(), DialogHelper.getDataUsageIcon(themType));
        shortcuts.add(s);

        shortCutAdapter.replaceItems(shortcuts);

        if (shortcuts.size() > 0)
        {
            shortCutSpinner.setSelection(0);
        }
        shortcuts.clear();

        // Positions selected by code are written to the spinner's tag first, so they never trigger
        // navigation. Until the first tag is set, every selection is ignored.
        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Navigation happens only when the chosen position differs from the tag. browse
                // then sets the tag to the new position through updateShortcutSelection.
                if (shortCutSpinner.getTag() != null && shortCutSpinner.getTag() instanceof Integer)
                {
                    if (((Integer) shortCutSpinner.getTag()).intValue() != position)
                    {
                        ShortcutItem s = (ShortcutItem) shortCutAdapter.getItem(position);
                        if (s != null)
                        {
                            if (s.storageType == StorageType.INNER_STORAGE)
                            {
                                ToastUtil.showToastResWithDuration(getContext(), R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                            }
                            else if (s.storageType == StorageType.EXTERNAL_STORAGE)
                            {
                                ToastUtil.showToastResWithDuration(getContext(), R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                            }
                            File f = new File(s.path);
                            // An unreadable shortcut path is ignored without navigating.
                            if (f.canRead())
                            {
                                resetScrollState();
                                browse(f, null);
                            }
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    /**
     * Selects the spinner entry whose path equals dir. If no entry matches, it shows dir as a
     * trailing NORMAL_FOLDER entry instead. The tag is set before setSelection so the listener
     * treats the change as made by code.
     */
    private void updateShortcutSelection(File dir)
    {
        int position = -1;
        int themType = lightTheme ? 2 : 0;
        if (dir.isDirectory())
        {
            for (int i = 0; i < shortCutAdapter.getCount(); i++)
            {
                ShortcutItem s = (ShortcutItem) shortCutAdapter.getItem(i);
                if (FileUtils2.isSamePathString(dir.getAbsolutePath(), s.path))
                {
                    position = i;
                    break;
                }
            }

            if (position >= 0)
            {
                shortCutSpinner.setTag(Integer.valueOf(position));
                shortCutSpinner.setSelection(position);
            }
            else
            {
                // Removes the previous trailing folder entry before adding the new one, so at most
                // one exists. For example, with [internal, sd, root], entering Download appends a
                // Download entry, and then entering Music replaces it.
                ShortcutItem t = (ShortcutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
                if (t.storageType == StorageType.NORMAL_FOLDER)
                {
                    shortCutAdapter.getItems().remove(t);
                }
                ShortcutItem s = new ShortcutItem(StorageType.NORMAL_FOLDER, dir.getName(), dir.getAbsolutePath(), DialogHelper.getNewFolderIcon(themType), rootDir);
                shortCutAdapter.addItem(s);
                shortCutSpinner.setTag(Integer.valueOf(shortCutAdapter.getCount() - 1));
                shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
            }
        }
    }

    /**
     * Pushes the first visible position and its pixel offset for the active view. The list stores
     * the first child's top, which is zero or negative. The grid stores the top of the child's
     * visible rectangle, which is the number of pixels hidden above it.
     */
    private void saveScrollState()
    {
        int index = 0;
        int top = 0;

        if (listMode)
        {
            // Save Scroll Position
            index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
            scrollStack.push(new ScrollPosition(index, top));
        }
        else
        {
            int vindex = gridView.getFirstVisiblePosition();
            final View view = gridView.getChildAt(0);
            if (view != null)
            {
                view.getLocalVisibleRect(tempRect);
                scrollStack.push(new ScrollPosition(vindex, tempRect.top));
            }
            else
                scrollStack.push(new ScrollPosition(vindex, 0));
        }
    }

    /**
     * -1 makes the next load start at the top, because the restore code turns negative indices
     * into 0.
     */
    private void resetScrollState()
    {
        scrollIndex = -1;
        scrollOffset = 0;
    }

    /**
     * Reloads currentDir with no highlight target and clears the pending back-press state.
     */
    private void reloadList()
    {
        backPressedOnce = false;
        browse(currentDir, null);
    }

    /**
     * Makes dir the current folder and replaces only the active mode's adapter. The old adapter is
     * cancelled so that its load task discards its result through shouldStop. The new adapter
     * starts loading in its constructor.
     */
    private void browse(File dir, File target)
    {
        filterText = "";
        currentDir = dir;
        if (listMode)
        {
            if (listAdapter != null)
            {
                listAdapter.cancelLoad();
            }
            listAdapter = new ListBrowserAdapter(currentDir, target);
        }
        else
        {
            if (gridAdapter != null)
            {
                gridAdapter.cancelLoad();
            }
            gridAdapter = new GridBrowserAdapter(currentDir, target);
        }

        updateShortcutSelection(currentDir);

        // Each folder change derives a unique name from baseName with
        // FileUtils2.generateUniqueName for the new folder, and destinationPath follows it.
        if (baseName != null && baseName.length() > 0)
        {
            // The checkbox label reads "(" + label + ")" + path + separator + name, and start
            // marks where the name begins. For example, a 10-character label and the path
            // "/sdcard" give start = 1 + 10 + 1 + 7 + 1 = 20.
            String uniqueName = FileUtils2.generateUniqueName(baseName, currentDir);
            this.destinationPath = new File(currentDir, uniqueName).getAbsolutePath();
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            sb.append(getContext().getString(R.string.explorer_create_folder));
            sb.append(")");
            sb.append(currentDir.getPath());
            sb.append(File.separator);
            int start = sb.length();
            sb.append(uniqueName);
            int end = sb.length();
            SpannableStringBuilder s;
            try
            {
                s = new SpannableStringBuilder(sb.toString());
                // Only the proposed folder name is drawn bold in the accent color. The color from
                // Color.parseColor is passed as the second argument to
                // ColorUtils.getAccentColorFromAttr.
                if (start > 0 && end > start)
                {
                    int accentColor = ColorUtils.getAccentColorFromAttr(context, Color.parseColor("#FF00C752"));
                    s.setSpan(new ForegroundColorSpan(accentColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    s.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                folderCreateCheck.setText(s);
            }
            catch (Exception e)
            {
                ErrorLogger.logException(e);
            }
        }

    }

    /**
     * Returns true when path equals rootDir. When rootDir is null, it instead treats the primary
     * external storage, its "/mnt/" variant or "//" as the root.
     */
    private boolean isRootPath(File path)
    {
        String fullPath = path.getAbsolutePath();
        if (TextUtils.isEmpty(fullPath))
            return false;

        if (rootDir != null)
        {
            if (path.equals(rootDir))
                return true;
        }
        else
        {

            // For "/mnt/sdcard", substring(4) gives "/sdcard". For "/storage/emulated/0", which
            // has no "/mnt/" prefix, the compared variant becomes "/mnt//storage/emulated/0".
            String primariExternalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
            String mntexternalSdcardPath = "/mnt/" + primariExternalStorage;
            if (primariExternalStorage.startsWith("/mnt/"))
            {
                mntexternalSdcardPath = primariExternalStorage.substring("/mnt/".length() - 1);
            }

            if (fullPath.equals(primariExternalStorage) || fullPath.equals(mntexternalSdcardPath))
            {
                return true;
            }
            else if (fullPath.equals("//"))
            {
                return true;
            }
        }
        return false;
    }

    private abstract class BaseBrowserAdapter extends BaseAdapter
    {
        /**
         * Rows shown by the view. It holds the ".." row from the constructor, and the load task
         * appends allItems to it when it finishes.
         */
        protected ArrayList<FileItem> items;
        /**
         * Filled by collectEntries off the main thread, with folders first and then files, each
         * group sorted by name.
         */
        protected ArrayList<FileItem> allItems;
        protected File directory;
        /**
         * Folder to mark as expanded in the new listing. It is cleared after the first folder with
         * the same name, so at most one row is marked.
         */
        protected File highlightTarget;
        /**
         * Cached from the first name view the adapter fills, so recycled rows get the normal text
         * color back after a row was drawn in the expanded color.
         */
        protected ColorStateList textColors;
        /**
         * A file target is never marked, because collectEntries compares the target only against
         * folders.
         */
        protected boolean targetIsFile;
        /**
         * Set by cancelLoad when browse replaces this adapter. The load task checks it before and
         * after collecting entries, and again before showing them.
         */
        protected boolean cancelled;
    }

    /**
     * Creates the storage dialog and its callback once and reuses both on later calls.
     */
    private void prepareStorageDialog()
    {
        if (storageDialog == null)
        {
            if (storageCallback == null)
            {
                storageCallback = new TaskWithExtras<Integer>() {

                    @Override
                    public void run(Integer result)
                    {
                        try
                        {
                            if (result != null)
                            {
                                File targetPath = null;
                                // -1 selects the file system root. Any other index outside
                                // AppSettings.selectedFiles is ignored, and navigation happens
                                // only to an existing directory.
                                if (result.intValue() == -1)
                                {
                                    targetPath = new File("/");
                                }
                                else
                                {
                                    if (result.intValue() >= AppSettings.selectedFiles.size())
                                        return;
                                    targetPath = AppSettings.selectedFiles.get(result);
                                }
                                if (targetPath != null && targetPath.exists() && targetPath.isDirectory())
                                {
                                    resetScrollState();
                                    browse(targetPath, null);
                                }
                            }
                        } catch (Exception e)
                        {
                            ErrorLogger.logException(e);
                        }
                    }
                };
            }
            storageDialog = new SystemDetailDialog(context, null, storageCallback);
            storageDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        }
    }

    /**
     * Lists the root and each readable folder from AppSettings.selectedFiles, then shows the
     * dialog. It does nothing when the list is empty. Missing icons are logged and left null.
     */
    public void showStorageDialog()
    {
        if (AppSettings.selectedFiles.size() == 0)
            return;

        prepareStorageDialog();
        BitmapDrawable floderIcon = null;
        BitmapDrawable sdcardIcon = null;
        BitmapDrawable internalIcon = null;
        try
        {
            int themType = lightTheme ? 2 : 0;
            floderIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getDataUsageIcon(themType));
            internalIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getPhoneIcon72(themType));
            sdcardIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getSdStorageIcon(themType));
        }
        catch (Exception e)
        {
            ErrorLogger.logException(e);
        }

        ArrayList<DialogItem> items = new ArrayList<DialogItem>();
        for (int i = 0; i < AppSettings.selectedFiles.size(); i++){
            // The root entry is added once, before the first volume, and carries -1 as its index.
            if(i == 0){
                // system root entry, selected with index -1
                File f = new File("/");
                if(f.exists() && f.canRead()){
                    SpannableStringBuilder editName = new SpannableStringBuilder("/");
                    DialogItem e = new DialogItem(editName, -1, floderIcon, null);
                    items.add(e);
                }
            }
            File f = AppSettings.selectedFiles.get(i);
            if (f.exists() && f.canRead())
            {
                BitmapDrawable icon = null;
                // The primary external storage gets the phone icon, and any other volume gets the
                // SD card icon.
                if(FileUtils2.isSameFile(Environment.getExternalStorageDirectory(), f)){
                    icon = internalIcon;
                }
                else
                    icon = sdcardIcon;
                int nlen = f.getName().length();
                SpannableStringBuilder editName = new SpannableStringBuilder(f.getName() + "\n" + f.getAbsolutePath());
                // Each entry carries its index in AppSettings.selectedFiles, so skipping an
                // unreadable volume does not shift the index of later entries that storageCallback
                // looks up.
                DialogItem e = new DialogItem(editName, i, icon, null);
                items.add(e);
            }
        }
        // The callback, items and tag are set again on every show, and the list is scrolled back
        // to the top.
        storageDialog.setCallback(storageCallback);
        storageDialog.setItems(items);
        storageDialog.setTag(null);
        storageDialog.scrollToTop();
        try
        {
            storageDialog.show();
        }
        catch (Exception e)
        {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Adapter for list mode. Rows show an icon, the name with any filter highlight, a size line
     * and an info line.
     */
    private class ListBrowserAdapter extends BaseBrowserAdapter
    {
        protected ImageView iconView;
        protected TextView sizeView;
        protected TextView nameView;
        protected TextView infoView;

        /**
         * Logs the problem and leaves only an empty list when the path is missing or not a folder.
         * Otherwise it adds a ".." row for every folder except the root and starts the load task.
         */
        public ListBrowserAdapter(File targetFile, File target)
        {
            if (target != null)
            {
                targetIsFile = target.isFile();
            }
            cancelled = false;
            items = new ArrayList<FileItem>(150);
            allItems = new ArrayList<FileItem>(150);
            ErrorLogger.logDebug(logTag, "showDirectory( " + targetFile + " )");
            directory = targetFile;
            highlightTarget = target;

            if (!directory.exists())
            {
                ErrorLogger.logError(logTag, "Attepted traversing to non-existing path: " + targetFile);
            }
            else if (!directory.isDirectory())
            {
                ErrorLogger.logError(logTag, "Attempted traversing to non-directory path: " + targetFile);
            }
            else
            {
                boolean isRoot = isRootPath(directory);
                if (!isRoot)
                {
                    // The ".." row points at the parent as a folder (itemType 2). checked is set
                    // so that getView skips fillFileInfo for it, and the click handlers recognize
                    // it by its name "..".
                    FileItem pathItem = new FileItem(directory.getParentFile(), 2, 0, true, "..");
                    pathItem.checked = true;
                    items.add(pathItem);
                }
                // The task attaches this adapter to listView only when loading finishes, so the
                // view keeps showing the previous folder until then.
                DirectoryLoadTask task = new DirectoryLoadTask(listView, this);
                task.startTask((Void) null);
            }
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return (items == null || position < 0 || position >= items.size()) ? null : items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses convertView when given. Otherwise it inflates the row layout for the theme, using
         * the fullname variant when nameDisplayMode is 1.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            RelativeLayout layout;
            if (convertView == null)
            {
                int resId;
                if (!lightTheme)
                {
                    resId = R.layout.file_browser_item;
                    if (nameDisplayMode == 1)
                    {
                        resId = R.layout.file_browser_item_fullname;
                    }
                }
                else
                {
                    resId = R.layout.file_browser_item_light;
                    if (nameDisplayMode == 1)
                    {
                        resId = R.layout.file_browser_item_fullname_light;
                    }
                }

                layout = (RelativeLayout) inflater.inflate(resId, parent, false);
            }
            else
            {
                layout = (RelativeLayout) convertView;
            }

            FileItem item = (FileItem) getItem(position);
            if (item != null)
            {
                // Rows not yet marked checked get their display name, title and summary filled
                // lazily on first display.
                if(!item.checked){
                    FileUtils2.fillFileInfo(context, item, true, nameDisplayMode);
                }

                iconView = (ImageView) layout.findViewById(R.id.file_icon);
                sizeView = (TextView) layout.findViewById(R.id.file_size);
                nameView = (TextView) layout.findViewById(R.id.file_name);
                infoView = (TextView) layout.findViewById(R.id.file_info);

                if(textColors == null){
                    textColors = nameView.getTextColors();
                }

                // highlight text filter
                int idx = -1;
                if (StringUtils.isNotEmpty(filterText)) {
                    idx = item.displayName.toLowerCase().indexOf(filterText);
                }
                // Highlighting is applied only when lowercasing keeps the name's length, so
                // indices in the lowercased text match the original. For example, "Photo.zip" with
                // filter "to" gives idx 2 and endIdx 4. A name starting with "İ" lowercases to a
                // longer string and is shown without a highlight.
                if (idx >= 0 && item.displayName.toLowerCase().length() == item.displayName.length()) {
                    int endIdx = idx + filterText.length();
                    SpannableStringBuilder sb = new SpannableStringBuilder(item.displayName);
                    sb.setSpan(new BackgroundColorSpan(highlightColor), idx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new ForegroundColorSpan(0xff000000), idx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(sb);
                } else {
                    nameView.setText(item.displayName);
                }

                nameView.setTextColor(textColors);

                // itemType 1 is a file with size and info lines, 2 is a folder with the info line
                // only, and any other value gets the unknown icon with both lines hidden.
                if (item.itemType == 1)
                {
                    iconView.setImageDrawable(listFileIcon);

                    sizeView.setText(item.summary);
                    sizeView.setVisibility(View.VISIBLE);

                    infoView.setText(item.title);
                    infoView.setVisibility(View.VISIBLE);
                }
                else if (item.itemType == 2)
                {
                    iconView.setImageDrawable(listFolderIcon);

                    infoView.setText(item.title);
                    infoView.setVisibility(View.VISIBLE);
                    sizeView.setVisibility(View.INVISIBLE);

                    // The folder just left, marked by collectEntries, is drawn in a fixed gold
                    // color.
                    if (item.expanded)
                    {
                        nameView.setTextColor(0xffc0aa2c);
                    }
                }
                else
                {
                    iconView.setImageDrawable(listUnknownIcon);
                    sizeView.setVisibility(View.INVISIBLE);
                    infoView.setVisibility(View.INVISIBLE);
                }
            }

            return layout;
        }

        /**
         * Only sets the flag; the running load task checks it.
         */
        public void cancelLoad()
        {
            cancelled = true;
        }
    }

    /**
     * Adapter for grid mode. It follows the list adapter's loading and highlighting, but each cell
     * has only an icon and a name, and its check mark is always hidden.
     */
    private class GridBrowserAdapter extends BaseBrowserAdapter
    {
        private ImageView iconView;
        private TextView nameView;
        private ImageView checkView;

        public GridBrowserAdapter(File targetFile, File target)
        {
            if (target != null)
            {
                targetIsFile = target.isFile();
            }
            cancelled = false;
            items = new ArrayList<FileItem>(150);
            allItems = new ArrayList<FileItem>(150);
            ErrorLogger.logDebug(logTag, "showDirectory( " + targetFile + " )");
            directory = targetFile;
            highlightTarget = target;

            if (!directory.exists())
            {
                ErrorLogger.logError(logTag, "Attepted traversing to non-existing path: " + targetFile);
            }
            else if (!directory.isDirectory())
            {
                ErrorLogger.logError(logTag, "Attempted traversing to non-directory path: " + targetFile);
            }
            else
            {
                boolean isRoot = isRootPath(directory);
                if (!isRoot)
                {
                    FileItem pathItem = new FileItem(directory.getParentFile(), 2, 0, true, "..");
                    pathItem.checked = true;
                    items.add(pathItem);
                }
                DirectoryLoadTask task = new DirectoryLoadTask(gridView, this);
                task.startTask((Void) null);
            }
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return (items == null || position < 0 || position >= items.size()) ? null : items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            RelativeLayout layout;
            if (convertView == null)
            {
                if (!lightTheme)
                {
                    layout = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item, parent, false);
                }
                else
                {
                    layout = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item_light, parent, false);
                }
            }
            else
            {
                layout = (RelativeLayout) convertView;
            }

            FileItem item = (FileItem) getItem(position);
            if (item != null)
            {
                if(!item.checked){
                    // Passes false where the list adapter passes true, with the same lazy filling
                    // on first display.
                    FileUtils2.fillFileInfo(context, item, false, nameDisplayMode);
                }

                iconView = (ImageView) layout.findViewById(R.id.folderIcon);
                nameView = (TextView) layout.findViewById(R.id.folderName);
                checkView = (ImageView) layout.findViewById(R.id.file_selchk);

                if(textColors == null){
                    textColors = nameView.getTextColors();
                }

                // highlight text filter
                int idx = -1;
                if (StringUtils.isNotEmpty(filterText)) {
                    idx = item.displayName.toLowerCase().indexOf(filterText);
                }
                if (idx >= 0 && item.displayName.toLowerCase().length() == item.displayName.length()) {
                    int endIdx = idx + filterText.length();
                    SpannableStringBuilder sb = new SpannableStringBuilder(item.displayName);
                    sb.setSpan(new BackgroundColorSpan(highlightColor), idx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new ForegroundColorSpan(0xff000000), idx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(sb);
                } else {
                    nameView.setText(item.displayName);
                }

                nameView.setTextColor(textColors);

                if (item.itemType == 1)
                {
                    iconView.setImageDrawable(gridFileIcon);
                }
                else if (item.itemType == 2)
                {
                    iconView.setImageDrawable(gridFolderIcon);
                    if (item.expanded)
                    {
                        nameView.setTextColor(0xffc0aa2c);
                    }
                }
                else
                {
                    iconView.setImageDrawable(gridUnknownIcon);
                }
                checkView.setVisibility(View.GONE);
            }

            return layout;
        }

        public void cancelLoad()
        {
            cancelled = true;
        }
    }

    /**
     * Initializes the unzip service manager with the application instance, then unbinds and binds
     * again so that it holds one fresh binding.
     */
    private void startServiceBack()
    {
        UnZipServiceManager.init(ImageViewerApp.getInstance());
        UnZipServiceManager.getInstance().unbindService();
        UnZipServiceManager.getInstance().bind();
    }

    /**
     * Closes the dialog and reports null when external storage is ejected, removed, unmounted or
     * shared while the dialog is showing.
     */
    private class MediaReceiver extends BroadcastReceiver
    {
        public IntentFilter createFilter()
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file: data URI, and a filter without a matching data scheme
            // would not receive them.
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            ErrorLogger.logInfo(logTag, "Received MEDIA event: " + intent);
            // Acts only while the dialog is showing and the host is not a finishing Activity. A
            // host that is not an Activity also passes.
            if (isShowing())
            {
                if (UnZipBrowserDialog.this.context == null
                        || !(UnZipBrowserDialog.this.context instanceof Activity)
                        || !((Activity) UnZipBrowserDialog.this.context).isFinishing())
                {
                    try
                    {
                        dismiss();
                    }
                    catch (Exception e)
                    {
                        ErrorLogger.logException(e);
                    }
                    resultCallback.run(null);
                }
            }
        }
    }

    /**
     * Loads one folder's entries for an adapter on a background task and attaches the adapter to
     * its view when done. Exactly one of listView or gridView is set, depending on the
     * constructor, and these fields shadow the dialog's own views.
     */
    private class DirectoryLoadTask extends CommonTask<Void, Void, Void>
    {
        BaseBrowserAdapter adapter;
        ListView listView;
        GridView gridView;

        public DirectoryLoadTask(ListView listView, BaseBrowserAdapter adapter)
        {
            this.listView = listView;
            this.adapter = adapter;
        }

        public DirectoryLoadTask(GridView gridView, BaseBrowserAdapter adapter)
        {
            this.gridView = gridView;
            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);

        }

        /**
         * listFiles returns null when the folder cannot be read. Both that case and an empty
         * folder return early, so the view later shows only the ".." row.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            File[] dirFiles = null;
            try
            {
                dirFiles = adapter.directory.listFiles();
            }
            catch (Exception e)
            {
                ErrorLogger.logException(e);
            }
            if (dirFiles == null || dirFiles.length == 0)
                return null;

            if (adapter.cancelled)
                cancel(true);
            else
            {
                collectEntries(dirFiles);
                if (adapter.cancelled)
                    cancel(true);
            }

            return null;
        }

        /**
         * Discards the result when the adapter was replaced or the task was cancelled. Otherwise
         * it hides the loading bar, appends the entries after the ".." row, attaches the adapter
         * and restores the scroll position.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            if (shouldStop())
                return;

            loadingBar.setVisibility(View.GONE);
            adapter.items.addAll(adapter.allItems);

            if (listView != null)
            {
                listView.setAdapter(adapter);
            }
            else
            {
                gridView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();

            if (listView != null)
            {
                // The saved position is applied at once and again 100 ms later, and the second
                // time only if the load has not been superseded.
                listView.setSelectionFromTop(scrollIndex < 0 ? 0 : scrollIndex, scrollOffset);
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (shouldStop())
                            return;

                        listView.setSelectionFromTop(scrollIndex < 0 ? 0 : scrollIndex, scrollOffset);
                        // Clears the task's own listView field, not the dialog's.
                        listView = null;    // free mem
                    }
                }, 100);
            }
            else
            {
                // The grid selects the saved row after 100 ms, then scrolls by the saved pixel
                // offset 50 ms after that, and only when the offset is not zero.
                gridView.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (shouldStop())
                            return;

                        gridView.setSelection(scrollIndex < 0 ? 0 : scrollIndex);
                        if (scrollOffset != 0)
                        { // restore the saved pixel offset after the row selection
                            gridView.postDelayed(new Runnable() {
                                @Override
                                public void run()
                                {
                                    gridView.smoothScrollBy(scrollOffset, 0);
                                }
                            }, 50);
                        }
                    }
                }, 100);
            }
        }

        /**
         * Builds FileItems for entries that pass typeFilter, sorts files and folders separately
         * and appends folders before files to allItems. Entries that are neither a file nor a
         * folder are skipped.
         */
        public void collectEntries(File[] dirFiles)
        {
            List<FileItem> fileList = new ArrayList<FileItem>();
            List<FileItem> dirList = new ArrayList<FileItem>();

            int cnt = 0;
            for (int i = 0; i < dirFiles.length; i++)
            {
                File f = dirFiles[i];
                if (f.isFile())
                {
                    if ((typeFilter & 2) == 2)
                    {
                        FileItem fi = new FileItem(f);
                        fi.itemType = 1;
                        fileList.add(fi);
                    }
                } else if (f.isDirectory())
                {
                    if ((typeFilter & 4) == 4)
                    {
                        FileItem fi = new FileItem(f);
                        fi.itemType = 2;
                        // Marks at most one folder, the first whose name equals a folder target,
                        // then clears the target.
                        if (adapter.highlightTarget != null && !adapter.targetIsFile
                                && adapter.highlightTarget.getName().equals(fi.name))
                        {
                            fi.expanded = true;
                            adapter.highlightTarget = null;
                        }
                        try{
                            // list() returns null for a folder that cannot be read, and in that
                            // case sortKey keeps its default.
                            String[] list = f.list();
                            if(list != null)
                                fi.sortKey = list.length;
                        }
                        catch(Exception e){
                            fi.sortKey = 0;
                            ErrorLogger.logException(e);
                        }
                        dirList.add(fi);
                    }
                }
                cnt++;
            }

            // Compares file names without regard to case. For example, entries b.zip, A, a.txt and
            // c end up ordered as A, c, a.txt, b.zip.
            Comparator<FileItem> compare = new Comparator<FileItem>() {
                public int compare(FileItem i1, FileItem f2)
                {
                    return compareByName(i1, f2);
                }

                public int compareByName(FileItem i1, FileItem f2)
                {
                    int returnVal = i1.file.getName().compareToIgnoreCase(f2.file.getName());
                    return returnVal;
                }
            };

            Collections.sort(fileList, compare);
            Collections.sort(dirList, compare);

            for (FileItem dir : dirList)
            {
                adapter.allItems.add(dir);
            }

            for (FileItem file : fileList)
            {
                adapter.allItems.add(file);
            }
        }

        /**
         * True when this task's adapter was cancelled by browse or the task itself was cancelled.
         */
        private boolean shouldStop()
        {
            return (adapter != null && (adapter.cancelled || isCancelled()));
        }
    }

    /**
     * Finds the positions of rows whose name contains the keyword in the active adapter, on a
     * background task, and then highlights them and jumps to the first one. Each edit of the
     * filter creates a new task and stops the previous one.
     */
    private class SearchTask extends CommonTask<Void, Void, Void>
    {
        private String keyword;
        private int firstMatchPos = -1;
        private boolean stopped = false;
        private ArrayList<Integer> foundPositions = new ArrayList<Integer>();

        public SearchTask(String keyword)
        {
            this.keyword = keyword;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return search(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            showResults(result);
        }

        /**
         * Scans every row of the active mode's adapter and stops early once the task is stopped.
         * Exceptions during the scan are logged, and the positions found so far are kept.
         */
        protected Void search(Void... params)
        {
            if (!isStopped())
            {
                foundPositions.clear();
                if (listMode)
                {
                    if (listAdapter != null)
                    {
                        try
                        {
                            for (int i = 0; i < listAdapter.getCount(); i++)
                            {
                                if (isStopped()) break;
                                FileItem item = (FileItem) listAdapter.getItem(i);
                                // Matches against the lowercased name, while the adapters
                                // highlight within displayName.
                                if (item.name.toLowerCase().contains(keyword))
                                {
                                    if (firstMatchPos == -1)
                                    {
                                        firstMatchPos = i;
                                    }
                                    foundPositions.add(i);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            ErrorLogger.logException(e);
                        }
                    }
                }
                else
                {
                    if (gridAdapter != null)
                    {
                        try
                        {
                            for (int i = 0; i < gridAdapter.getCount(); i++)
                            {
                                if (isStopped()) break;
                                FileItem item = (FileItem) gridAdapter.getItem(i);
                                if (item.name.toLowerCase().contains(keyword))
                                {
                                    if (firstMatchPos == -1)
                                    {
                                        firstMatchPos = i;
                                    }
                                    foundPositions.add(i);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            ErrorLogger.logException(e);
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Publishes the found positions unless the task was stopped. It refreshes the adapter so
         * the highlight is drawn, and after 100 ms jumps to the first match with matchIndex set to
         * 0.
         */
        protected void showResults(Void result)
        {
            super.onPostExecute(result);
            if (!isStopped())
            {
                filterIcon.setImageResource(filterActiveIcon);
                matchPositions.clear();
                matchPositions.addAll(foundPositions);
                matchIndex = -1;
                if (matchPositions.size() > 0)
                {
                    filterMoveLayout.setVisibility(View.VISIBLE);
                }
                if (listMode)
                {
                    listAdapter.notifyDataSetChanged();
                    if (firstMatchPos >= 0)
                    {
                        // With matches [3, 8], the list first shows position 3. The first tap on
                        // the move control goes to 8, and the next tap wraps back to 3.
                        matchIndex = 0;
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                listView.setSelection(firstMatchPos);
                            }
                        }, 100);
                    }
                }
                else
                {
                    gridAdapter.notifyDataSetChanged();
                    if (firstMatchPos >= 0)
                    {
                        matchIndex = 0;
                        gridView.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                gridView.setSelection(firstMatchPos);
                            }
                        }, 100);
                    }
                }
            }
        }

        /**
         * Runs only once. It passes false to cancel, and relies on the stopped flag checked inside
         * the scan loop and again in showResults.
         */
        public void cancelSearch()
        {
            if (!stopped)
            {
                stopped = true;
                cancel(false);
            }
        }

        /**
         * True after cancelSearch or when the task reports itself cancelled.
         */
        private boolean isStopped()
        {
            return stopped == true || isCancelled() == true;
        }
    }

}
