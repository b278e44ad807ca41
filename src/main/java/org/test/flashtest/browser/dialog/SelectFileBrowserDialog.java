/*
 * Shows a file and folder picker dialog and reports the user's choice through a `Callback2`,
 * either as an array of `FtpFileInfo` plus the current directory path, or as (null, null) on
 * cancel, empty selection or a media event. `showWithOptions` sets the start path, filter, root
 * and callback before `show()`, and `onCreate` then builds the views, registers a media receiver
 * and loads the first directory. Each call to `navigateTo` replaces the `DirectoryAdapter`, which
 * lists the folder in a background task and publishes folders before files. Scroll positions are
 * pushed when entering a subfolder and popped when going back, and a spinner of storage shortcuts
 * follows the current directory.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.nornevio.model.FtpFileInfo;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortcutItem;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.ScrollPosition;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * UI for selecting files and folders
 */
public class SelectFileBrowserDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private final String TAG = SelectFileBrowserDialog.class.getSimpleName();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Copied from the app settings in `onCreate`; a value of 1 makes `getView` inflate the
     * full-name row layout.
     */
    private int nameDisplayMode;
    /**
     * Holds the result of `ThemeUtils.isLightTheme`, and picks icon state 2 instead of 0 for the
     * title and shortcut icons.
     */
    private boolean isLargeScreen;

    private Spinner shortCutSpinner;
    private ShortCutAdapter shortCutAdapter;

    private Button okButton;
    private Button cancelButton;
    private ListView fileListView;
    private ScrollView infoScroll;
    private TextView fileInfoView;
    private String infoText; // to be displayed on fileInfoView for information
    /**
     * The adapter for the current directory; `navigateTo` replaces it on every directory change,
     * after cancelling the old one's load.
     */
    private DirectoryAdapter fa;
    /**
     * Must be non-null once shown, since the OK, cancel, back-cancel and media paths all call it
     * without a check.
     */
    private Callback2<FtpFileInfo[], String> callback;
    private File currentDir;
    private String initialPath; // initial path to display

    // last touch x; taps within 100px of the right edge of the list are ignored
    private int touchX = 0;

    private FileIcons icons;
    /**
     * Holds one entry per subfolder entered through the list, so that going back up restores where
     * the parent listing was scrolled.
     */
    private Stack<ScrollPosition> positionStack;
    /**
     * Read by `publishResults`; -1 (set by `resetScrollPosition`) is treated as the top of the
     * list.
     */
    private int savedFirstVisible = 0;
    private int savedOffset = 0;
    private MediaEventReceiver mediaReceiver;

    /**
     * The 2 bit lists files and the 4 bit lists directories; the default 14 has both set.
     */
    private int fileFilterMask = 14;
    private boolean showCheckboxes = true;
    /**
     * Defaults to "/" in the constructor but `showWithOptions` overwrites it, possibly with null,
     * which switches `isRootDir` to its external-storage comparison.
     */
    private File rootDir;
    /**
     * First back press only shows a toast; it is cleared by any other key release and by `reload`.
     */
    private boolean backPressedOnce;

    /**
     * Creates a new instance
     * 
     * @param context
     */
    public SelectFileBrowserDialog(Context context) {
        super(context);
        setOnCancelListener(this);
        this.context = context;
        rootDir = new File("/");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before `super.onCreate` and `setContentView` add
        // content, or Android throws.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);

        isLargeScreen = ThemeUtils.isLightTheme(getContext());
        setContentView(R.layout.select_file_browser_dialog);
        int icon = isLargeScreen ? DialogHelper.getAlertIcon(2) : DialogHelper.getAlertIcon(0);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, icon);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        nameDisplayMode = AppSettings.getInstance().fileNameDisplayType;

        positionStack = new Stack<ScrollPosition>();

        // Single-line marquee with a repeat limit of -1 scrolls a long title indefinitely; marquee
        // only runs while the view is focused, hence the focus request.
        TextView tv = (TextView) findViewById(android.R.id.title);
        if (tv != null) {
            try {
                tv.setSingleLine(true);
                tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                tv.setMarqueeRepeatLimit(-1);
                tv.setFocusable(true);
                tv.setFocusableInTouchMode(true);
                tv.requestFocus();
            } catch (Exception e) {
                org.test.flashtest.util.ErrorLogger.logException(e);
            }
        }

        this.shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);
        fileListView = (ListView) findViewById(R.id.listview);
        fileInfoView = (TextView) findViewById(R.id.fileInfoTv);
        infoScroll = (ScrollView) findViewById(R.id.scrollView);

        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps whose last recorded x is within 100px of the list's right edge,
                // e.g. width 1080 and touchX 1000 gives 80 and the click is dropped; the touch
                // listener below supplies `touchX`.
                int w = fileListView.getWidth();
                if (w > 0 && touchX > 0) {
                    if (w - touchX < 100) {
                        return;
                    }
                }

                if (position > -1) {
                    FileItem item = (FileItem) fa.getItem(position);
                    if (item == null) {
                        return;
                    }
                    File file = item.file;
                    if (file.exists()) {
                        // Only folder rows (type 2) react to a row click; files are chosen through
                        // their checkboxes.
                        if (item.itemType == 2) {
                            resetScrollPosition();
                            // For "..", the position pushed when this folder was entered is popped
                            // so the parent reopens where it was; any other folder first pushes
                            // the current position.
                            if (item.name.equals("..")) {
                                // back
                                if (!positionStack.isEmpty()) {
                                    ScrollPosition sp = positionStack.pop();
                                    savedFirstVisible = sp.position;
                                    savedOffset = sp.top;
                                }
                            } else {
                                saveScrollPosition();
                            }
                            navigateTo(file, currentDir);
                        }
                    }
                }
            }
        });

        fileListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // save the touch position
                touchX = (int) event.getX();
                // Returning false lets the list still process the touch as a normal click.
                return false;
            }
        });

        setOnCancelListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // `initialPath` must be set before the dialog is shown, because a null path makes the
        // `File` constructor throw; `showWithOptions` sets it.
        currentDir = new File(initialPath);

        mediaReceiver = new MediaEventReceiver();
        // The matching `unregisterReceiver` happens in `onCancel` or `onStop`, whichever runs
        // first, since both null the field afterwards.
        context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        icons = FileIcons.create(context);

        // The info panel is hidden entirely when there is no text, so it takes no space.
        if (TextUtils.isEmpty(infoText)) {
            infoScroll.setVisibility(View.GONE);
        } else {
            infoScroll.setVisibility(View.VISIBLE);
            fileInfoView.setText(infoText);
        }

        // Shortcuts must exist before `reload`, because `navigateTo` calls `highlightShortcut`,
        // which reads the shortcut adapter.
        initShortcuts();
        reload();
    }

    /**
     * Creates a default dialog and shows it
     * 
     * @param context The calling context
     * @param title Dialog title
     * @param initialDirectoryOrFile Initial directory to display
     * @param fileFilter Bit mask of the entries to list (2: files, 4:
     *            directories)
     * @param rootDir Directory above which the back key does not navigate
     * @param callback Callback to return selection
     */
    public static SelectFileBrowserDialog show(Context context, String title, String initialDirectoryOrFile, int fileFilter, File rootDir, Callback2<FtpFileInfo[], String> callback) {
        SelectFileBrowserDialog dlg = showWithOptions(context, title, initialDirectoryOrFile, fileFilter, rootDir, true, callback);
        return dlg;
    }

    /**
     * Fields are assigned before `show()` because `onCreate`, triggered by the first show, reads
     * `initialPath`, the filter and the flags.
     */
    public static SelectFileBrowserDialog showWithOptions(Context context, String title, String initialDirectoryOrFile, int fileFilter, File rootDir, boolean showCheckboxes,
            Callback2<FtpFileInfo[], String> callback) {
        SelectFileBrowserDialog dlg = new SelectFileBrowserDialog(context);
        dlg.setCanceledOnTouchOutside(false);
        dlg.initialPath = initialDirectoryOrFile;
        dlg.callback = callback;
        dlg.setTitle(title);
        dlg.setFileFilter(fileFilter);
        dlg.rootDir = rootDir;
        dlg.showCheckboxes = showCheckboxes;

        dlg.show();
        return dlg;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        default:
            break;
        case R.id.ok:
            ArrayList<FtpFileInfo> selectedFileList = new ArrayList<FtpFileInfo>();
            if (fa != null) {
                // Walks every row in the adapter, so only rows already published by the load task
                // can be part of the selection.
                for (int i = 0; i < fa.getCount(); i++) {
                    FileItem item = (FileItem) fa.getItem(i);
                    if (item == null)
                        continue;
                    if (item.marked) {
                        if (item.file.canRead()) {
                            String fileItemName = item.name;
                            String filepath = item.path;
                            // Skips "." and ".." so that navigation rows are never returned even
                            // if marked.
                            if (fileItemName.equals(".") || fileItemName.equals(".."))
                                continue;
                            // Type 2 marks a file and 4 a directory, matching the filter bits; an
                            // entry that is now neither is silently dropped.
                            if (item.file.isFile()) {
                                selectedFileList.add(new FtpFileInfo(filepath, 2, item.size));
                            } else if (item.file.isDirectory()) {
                                selectedFileList.add(new FtpFileInfo(filepath, 4, item.size));
                            }
                        }
                    }
                }
            }

            // Example: two readable marked files give a two-element array plus the current
            // directory path; nothing marked gives (null, null), the same as cancel.
            if (selectedFileList.size() > 0) {
                FtpFileInfo[] files = selectedFileList.toArray(new FtpFileInfo[selectedFileList.size()]);
                callback.accept(files, currentDir.getAbsolutePath());
            } else {
                callback.accept(null, null);
            }
            dismiss();
            break;
        case R.id.cancel:
            callback.accept(null, null);
            dismiss();
            break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reports no selection when the dialog is cancelled, e.g. by the back key, and releases
        // the media receiver.
        callback.accept(null, null);
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any other key release re-arms the two-press back confirmation.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressedOnce = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ErrorLogger.debug(TAG, "onKeyDown: " + keyCode + "/" + event + " | " + currentDir);
        // Back inside the tree moves to the parent and consumes the event; at the root, or at a
        // directory with no parent, the base class handles it, leading to `onBackPressed`.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isRootDir(currentDir) && currentDir.getParentFile() != null) {
            navigateTo(currentDir.getParentFile(), currentDir);
            // The scroll values are reset and popped after `navigateTo`; this still applies
            // because they are read only when the new adapter publishes its entries.
            resetScrollPosition();
            if (!positionStack.isEmpty()) {
                ScrollPosition sp = positionStack.pop();
                savedFirstVisible = sp.position;
                savedOffset = sp.top;
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        // The first press only warns with a toast; a second press in a row closes the dialog.
        if (!backPressedOnce) {
            backPressedOnce = true;
            ToastUtil.showToastResWithDuration(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
            return;
        }

        super.onBackPressed();
    }

    /**
     * Sets the file filter for display.
     * 
     * @param filter
     */
    public void setFileFilter(int filter) {
        this.fileFilterMask = filter;
    }

    private void initShortcuts() {
        // State 2 selects the alternate icon set under the light theme, 0 otherwise.
        int state = isLargeScreen ? 2 : 0;
        shortCutAdapter = new ShortCutAdapter(getContext(), 3, true);
        shortCutAdapter.setLightTheme(isLargeScreen);
        shortCutSpinner.setAdapter(shortCutAdapter);

        ArrayList<ShortcutItem> list = new ArrayList<ShortcutItem>();
        File file = Environment.getExternalStorageDirectory();
        ShortcutItem item = new ShortcutItem(ShortcutItem.StorageType.INNER_STORAGE, file.getName(), file.getAbsolutePath(), DialogHelper.getPhoneIcon72(state));
        list.add(item);

        boolean isAddedExtStorage = false;
        File extStorageFilePath = null;
        // The first directory in the app's selected list that is not the internal storage path is
        // offered as the external card shortcut, and only that one is added.
        if (AppSettings.selectedFiles.size() > 0) {
            for (File f : AppSettings.selectedFiles) {
                if (FileUtils2.isSamePath(f, file))
                    continue;
                if (f.isDirectory()) {
                    // external sdcard
                    extStorageFilePath = f;
                    isAddedExtStorage = true;
                    break;
                }
            }
        }

        if (isAddedExtStorage && extStorageFilePath != null) {
            ShortcutItem item2 = new ShortcutItem(ShortcutItem.StorageType.EXTERNAL_STORAGE, extStorageFilePath.getName(), extStorageFilePath.getAbsolutePath(), DialogHelper.getSdStorageIcon(state));
            list.add(item2);
        }
        file = new File("/");
        ShortcutItem item3 = new ShortcutItem(ShortcutItem.StorageType.SYSTEM_ROOT, "Root", file.getAbsolutePath(), DialogHelper.getDataUsageIcon(state));
        list.add(item3);

        // The spinner tag is still unset here, so this initial `setSelection(0)` does not trigger
        // navigation in the listener below.
        shortCutAdapter.replaceItems(list);
        if (list.size() > 0) {
            shortCutSpinner.setSelection(0);
        }
        list.clear();

        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The tag holds the position `highlightShortcut` last selected; only a user choice
                // that differs from it navigates, so programmatic selections do not loop back into
                // `navigateTo`.
                Object tag = shortCutSpinner.getTag();
                if (tag != null && tag instanceof Integer) {
                    int tagPos = ((Integer) tag).intValue();
                    if (tagPos != position) {
                        ShortcutItem shortcut = (ShortcutItem) shortCutAdapter.getItem(position);
                        if (shortcut != null) {
                            if (shortcut.storageType == ShortcutItem.StorageType.INNER_STORAGE) {
                                ToastUtil.showToastResWithDuration(getContext(), R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                            } else if (shortcut.storageType == ShortcutItem.StorageType.EXTERNAL_STORAGE) {
                                ToastUtil.showToastResWithDuration(getContext(), R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                            }
                            File file = new File(shortcut.path);
                            // Unreadable shortcut targets are ignored, leaving the current listing
                            // in place.
                            if (file.canRead()) {
                                resetScrollPosition();
                                navigateTo(file, null);
                            }
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void highlightShortcut(File dir) {
        int state = isLargeScreen ? 2 : 0;
        int position = -1;
        // Only directories are matched; when no shortcut path equals `dir`, the directory is added
        // as a trailing `NORMAL_FOLDER` entry.
        if (dir.isDirectory()) {
            for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                ShortcutItem shortcut = (ShortcutItem) shortCutAdapter.getItem(i);
                if (FileUtils2.isSamePathString(dir.getAbsolutePath(), shortcut.path)) {
                    position = i;
                    break;
                }
            }

            if (position >= 0) {
                shortCutSpinner.setTag(Integer.valueOf(position));
                shortCutSpinner.setSelection(position);
            } else {
                // Any previous `NORMAL_FOLDER` at the end is removed first, so at most one such
                // entry exists; e.g. [internal, Root] plus /a/b becomes [internal, Root, b] with
                // tag 2.
                ShortcutItem lastShortcut = (ShortcutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
                if (lastShortcut.storageType == ShortcutItem.StorageType.NORMAL_FOLDER) {
                    shortCutAdapter.getItems().remove(lastShortcut);
                }
                ShortcutItem normalFolder = new ShortcutItem(ShortcutItem.StorageType.NORMAL_FOLDER, dir.getName(), dir.getAbsolutePath(), DialogHelper.getNewFolderIcon(state), rootDir);
                shortCutAdapter.addItem(normalFolder);

                // The tag is set before `setSelection` so the selection listener sees an equal
                // position and does nothing.
                shortCutSpinner.setTag(Integer.valueOf(shortCutAdapter.getCount() - 1));
                shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
            }
        }
    }

    private void reload() {
        backPressedOnce = false;
        // Passing null as the old directory means no row is highlighted in the first listing.
        navigateTo(currentDir, null);
    }

    /**
     * change the directory to dir. highlight oldDir in the new listing
     * 
     * @param dir
     * @param oldDir
     */
    private void navigateTo(File dir, File oldDir) {
        currentDir = dir;

        if (fa != null) {
            // Marks the old adapter cancelled so its background load neither publishes nor resets
            // the list view for a directory no longer shown.
            fa.cancelLoad();
        }

        // The adapter starts its own load in its constructor; until that publishes, the list shows
        // at most the ".." row.
        fa = new DirectoryAdapter(currentDir, oldDir);
        fileListView.setAdapter(fa);

        if (currentDir != null) {
            highlightShortcut(currentDir);
        }
    }

    private void saveScrollPosition() {
        int position = fileListView.getFirstVisiblePosition();
        View v = fileListView.getChildAt(0);
        // The pixel top of the first visible child is kept so the restore is exact, not just to
        // the nearest row.
        int offset = (v != null) ? v.getTop() : 0;
        ScrollPosition sp = new ScrollPosition(position, offset);
        positionStack.push(sp);
    }

    private void resetScrollPosition() {
        // -1 means "no saved position", and `publishResults` then scrolls to row 0 with offset 0.
        savedFirstVisible = -1;
        savedOffset = 0;
    }

    /**
     * Returns whether the specified path represents the root directory.
     * 
     * @param file The path to check
     * @return true if root directory
     */
    private boolean isRootDir(File file) {
        String path = file.getAbsolutePath();
        if (TextUtils.isEmpty(path))
            return false;

        // When a root directory is configured, only exact `File` equality with it counts as root.
        if (this.rootDir != null) {
            if (file.equals(this.rootDir)) {
                return true;
            }
        } else {
            // Without a configured root, the external storage path, or a variant with or without a
            // "/mnt/" prefix, and the literal "//" count as root.
            String extStorage = Environment.getExternalStorageDirectory().getAbsolutePath();

            String extStorage2 = extStorage;
            if (extStorage.startsWith("/mnt/")) {
                extStorage2 = extStorage.substring("/mnt/".length() - 1);
            } else {
                extStorage2 = "/mnt/" + extStorage;
            }
            if (path.equals(extStorage) || path.equals(extStorage2)) {
                return true;
            } else if (path.equals("//")) {
                return true;
            }
        }

        return false;
    }

    private class MediaEventReceiver extends BroadcastReceiver {
        /**
         * Listens for eject, removal, unmount and share of storage; the "file" data scheme is
         * required because these media intents carry a file URI.
         */
        public IntentFilter createFilter() {
            IntentFilter result = new IntentFilter();
            result.addAction(Intent.ACTION_MEDIA_EJECT);
            result.addAction(Intent.ACTION_MEDIA_REMOVED);
            result.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            result.addAction(Intent.ACTION_MEDIA_SHARED);
            result.addDataScheme("file");
            return result;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorLogger.info(TAG, "Received MEDIA event: " + intent);
            // Ignores events when the dialog is hidden or the owning activity is already
            // finishing.
            if (!isShowing()) {
                return;
            }
            if (SelectFileBrowserDialog.this.context != null) {
                if (SelectFileBrowserDialog.this.context instanceof Activity) {
                    if (((Activity) SelectFileBrowserDialog.this.context).isFinishing()) {
                        return;
                    }
                }
            }
            // Reports no selection and closes the dialog; the dismiss is wrapped because the
            // window may already be gone.
            callback.accept(null, null);
            try {
                dismiss();
            } catch (Exception e) {
                org.test.flashtest.util.ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Lists one directory for the list view; the ".." row is added at once, and the other entries
     * are built into `pendingEntries` off the list and copied into `entries` when the load task
     * publishes.
     */
    private class DirectoryAdapter extends BaseAdapter implements View.OnClickListener {
        private File directory;
        private ArrayList<FileItem> entries;
        private ArrayList<FileItem> pendingEntries;
        private boolean cancelled;
        protected boolean fileMode;
        // folder to highlight after directory change (not used when it is a file)
        protected File pendingSelection;
        private ImageView iconView;
        private TextView nameView;
        private TextView infoView;
        private TextView sizeView;
        private CheckBox selectCheckBox;
        private ColorStateList textColors;

        /**
         * Creates a new instance
         * 
         * @param directory The directory to display
         * @param selectionHint If not null and a directory, the entry with
         *            the same name is highlighted.
         */
        public DirectoryAdapter(File directory, File selectionHint) {
            // When the previous location was a file, `fileMode` disables highlighting it in the
            // new listing.
            if (selectionHint != null) {
                fileMode = selectionHint.isFile();
            }
            cancelled = false;
            entries = new ArrayList<FileItem>(150);
            pendingEntries = new ArrayList<FileItem>(150);
            ErrorLogger.debug(TAG, "showDirectory( " + directory + " )");
            this.directory = directory;
            pendingSelection = selectionHint;
            if (!this.directory.exists()) {
                ErrorLogger.error(TAG, "Attepted traversing to non-existing path: " + directory);
            } else if (!this.directory.isDirectory()) {
                ErrorLogger.error(TAG, "Attempted traversing to non-directory path: " + directory);
            } else {
                // The ".." row is added only below the root and when a parent exists, and always
                // sits at index 0 ahead of the loaded entries.
                boolean allowGoUp = !isRootDir(directory) && this.directory.getParentFile() != null;
                if (allowGoUp)
                    entries.add(new FileItem(this.directory.getParentFile(), 2, 0, true, ".."));
                // A missing or non-directory path is only logged, leaving an empty list with no
                // ".." row.
                new DirectoryLoadTask(this).startTask((Void) null);
            }
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null, which every caller here checks for.
            if (position < 0 || position >= entries.size())
                return null;
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout layout;
            // Recycled rows are reused as they are, so a change of `nameDisplayMode` only affects
            // newly inflated rows.
            if (convertView == null) {
                int resId = R.layout.select_file_browser_item;
                if (nameDisplayMode == 1) {
                    resId = R.layout.select_file_browser_item_fullname;
                }

                layout = (RelativeLayout) inflater.inflate(resId, parent, false);
            } else {
                layout = (RelativeLayout) convertView;
            }

            FileItem item = (FileItem) getItem(position);
            if (item != null) {
                // Only items whose `checked` flag is still false are passed to `fillFileInfo` to
                // fill their title, summary and file type.
                if (!item.checked) {
                    FileUtils2.fillFileInfo(context, item, true, nameDisplayMode);
                }

                iconView = (ImageView) layout.findViewById(R.id.file_icon);
                sizeView = (TextView) layout.findViewById(R.id.file_size);
                nameView = (TextView) layout.findViewById(R.id.file_name);
                infoView = (TextView) layout.findViewById(R.id.file_info);
                selectCheckBox = (CheckBox) layout.findViewById(R.id.file_selchk);

                // The default name colours are captured once, so recycled rows that showed the
                // highlight colour get them back.
                if (textColors == null) {
                    textColors = nameView.getTextColors();
                }

                String fileName = item.name;
                nameView.setText(fileName);
                nameView.setTextColor(textColors);

                // Files show a type icon, size summary and info text; folders show the folder icon
                // and no size; anything else gets the unknown icon and no checkbox.
                if (item.itemType == 1) {
                    int fileType = item.fileType & 0xF0;
                    icons.showIcon(iconView, item.fileType);
                    sizeView.setText(item.summary);
                    sizeView.setVisibility(View.VISIBLE);
                    infoView.setText(item.title);
                    infoView.setVisibility(View.VISIBLE);
                    selectCheckBox.setVisibility(View.VISIBLE);
                } else if (item.itemType == 2) {
                    iconView.setImageDrawable(icons.folderIcon);
                    infoView.setText(item.title);
                    infoView.setVisibility(View.VISIBLE);
                    sizeView.setVisibility(View.INVISIBLE);

                    // The ".." row never gets a checkbox; other folders get one only when
                    // `showCheckboxes` is set.
                    if (!fileName.equals("..")) {
                        if (showCheckboxes) {
                            selectCheckBox.setVisibility(View.VISIBLE);
                        } else {
                            selectCheckBox.setVisibility(View.GONE);
                        }
                        infoView.setVisibility(View.VISIBLE);
                    } else {
                        selectCheckBox.setVisibility(View.GONE);
                        infoView.setVisibility(View.INVISIBLE);
                    }

                    // Drawn in a fixed highlight colour for the folder matching the previous
                    // directory, flagged by `sortAndAdd`.
                    if (item.expanded) {
                        nameView.setTextColor(0xFFC0AA2C);
                    }
                } else {
                    iconView.setImageDrawable(icons.unknownIcon);
                    sizeView.setVisibility(View.INVISIBLE);
                    infoView.setVisibility(View.INVISIBLE);
                    selectCheckBox.setVisibility(View.GONE);
                }

                // The row position in the tag lets `onClick` find the item, and the checked state
                // is reapplied from `marked` because views are recycled.
                selectCheckBox.setTag(Integer.valueOf(position));
                selectCheckBox.setOnClickListener(this);
                if (item.marked) {
                    selectCheckBox.setChecked(true);
                } else {
                    selectCheckBox.setChecked(false);
                }
            }

            return layout;
        }

        @Override
        public void onClick(View v) {
            if (v instanceof CheckBox) {
                try {
                    CheckBox cb = (CheckBox) v;
                    Integer tag = (Integer) cb.getTag();
                    if (tag != null) {
                        FileItem item = (FileItem) getItem(tag.intValue());
                        if (item != null) {
                            // Storing the state on the item, not the view, is what the OK handler
                            // later reads.
                            item.marked = cb.isChecked();
                        }
                    }
                } catch (Exception e) {
                    org.test.flashtest.util.ErrorLogger.logException(e);
                }
            }
        }

        public void cancelLoad() {
            // Checked by the load task before and after sorting and again before publishing.
            cancelled = true;
        }

        private class DirectoryLoadTask extends CommonTask {
            private DirectoryAdapter owner;

            @Override
            protected Object doInBackground(Object[] params) {
                return loadFiles((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                publishResults((Void) result);
            }

            public DirectoryLoadTask(DirectoryAdapter owner) {
                this.owner = owner;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected Void loadFiles(Void... params) {
                File[] files = null;
                try {
                    // A listing error is logged and treated like an empty directory.
                    files = directory.listFiles();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
                // An empty or unreadable directory skips sorting and publishes nothing beyond the
                // ".." row.
                if ((files != null) && (files.length != 0)) {
                    if (cancelled) {
                        cancel(true);
                    } else {
                        sortAndAdd(files);
                        if (cancelled) {
                            cancel(true);
                        }
                    }
                }
                return null;
            }

            protected void publishResults(Void result) {
                if (!isStopped()) {
                    // Appends after the ".." row, then re-sets this adapter on the list in case it
                    // was replaced meanwhile.
                    entries.addAll(pendingEntries);
                    fileListView.setAdapter(owner);
                    notifyDataSetChanged();
                    // The same position is applied again 100 ms later, unless the load was stopped
                    // by then.
                    fileListView.setSelectionFromTop((savedFirstVisible < 0) ? 0 : savedFirstVisible, savedOffset);
                    fileListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isStopped()) {
                                fileListView.setSelectionFromTop((savedFirstVisible < 0) ? 0 : savedFirstVisible, savedOffset);
                            }
                        }
                    }, 100L);
                }
                // Drops the adapter reference once results are published or discarded.
                owner = null;
            }

            /**
             * Sorts folders and files separately and adds all folders before all files; e.g.
             * "b.txt", "A" (folder), "a.txt" becomes A, a.txt, b.txt.
             */
            public void sortAndAdd(File[] files) {
                List<FileItem> fileList = new ArrayList<FileItem>();
                List<FileItem> folderList = new ArrayList<FileItem>();
                int listCount = Array.getLength(files);
                for (int i = 0; i < listCount; i++) {
                    if (files[i].isFile()) {
                        if ((fileFilterMask & 2) == 2) {
                            FileItem item = new FileItem(files[i]);
                            item.itemType = 1;
                            fileList.add(item);
                        }
                    } else if (files[i].isDirectory()) {
                        if ((fileFilterMask & 4) == 4) {
                            FileItem item = new FileItem(files[i]);
                            item.itemType = 2;
                            try {
                                String[] list = files[i].list();
                                if (list != null) {
                                    // Holds the child count, left 0 when it cannot be listed; the
                                    // comparator below does not use it.
                                    item.sortKey = list.length;
                                }
                            } catch (Exception e) {
                                item.sortKey = 0;
                                ErrorLogger.logException(e);
                            }
                            // Only the first folder whose name equals the previous directory's
                            // name is flagged, since the selection is cleared on a match.
                            if (pendingSelection != null && !fileMode) {
                                if (pendingSelection.getName().equals(item.name)) {
                                    item.expanded = true;
                                    pendingSelection = null;
                                }
                            }
                            folderList.add(item);
                        }
                    }
                }
                // Compares names case-insensitively, so "apple" precedes "Banana".
                Comparator<FileItem> cmp = new Comparator<FileItem>() {
                    @Override
                    public int compare(FileItem object1, FileItem object2) {
                        return compareItems(object1, object2);
                    }

                    public int compareItems(FileItem lhs, FileItem rhs) {
                        String leftName = lhs.file.getName();
                        String rightName = rhs.file.getName();
                        return leftName.compareToIgnoreCase(rightName);
                    }
                };
                Collections.sort(fileList, cmp);
                Collections.sort(folderList, cmp);

                for (FileItem item : folderList) {
                    pendingEntries.add(item);
                }
                for (FileItem item : fileList) {
                    pendingEntries.add(item);
                }
            }

            private boolean isStopped() {
                // True when this adapter was replaced through `cancelLoad` or when the task itself
                // was cancelled.
                return (cancelled || isCancelled()) ? true : false;
            }
        }
    }
}
