/*
 * Shows the listing of a remote FTP server and lets the user browse, download, upload, rename,
 * delete, stream and open its entries. A Client runs queued FtpTask objects and reports each
 * result back through notifyTaskListeners. Listing results then pass through onFileListLoaded:
 * sortFiles fills filteredItems, and a UI-thread runnable copies that into items, which
 * FileListAdapter renders and fills in lazily. User actions (taps, long presses, toolbar buttons,
 * context menus) show the shared wait dialog and enqueue tasks, and the dialog is dismissed when a
 * task completes. A wake lock is held from onCreate until onDestroy.
 */
package org.nornevio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nornevio.listing.FileEntry;
import org.nornevio.model.FtpFileInfo;
import org.nornevio.model.SessionHolder;
import org.nornevio.stream.StreamServer;
import org.nornevio.task.ChangeDirectoryTask;
import org.nornevio.task.DeleteFileTask2;
import org.nornevio.task.DeleteFolderTask;
import org.nornevio.task.DeleteSelectionTask;
import org.nornevio.task.DownloadFileByNameTask;
import org.nornevio.task.DownloadFileTask;
import org.nornevio.task.DownloadFolderTask;
import org.nornevio.task.DownloadSelectionTask;
import org.nornevio.task.FtpTask;
import org.nornevio.task.GoToParentTask;
import org.nornevio.task.ListCurrentDirectoryTask;
import org.nornevio.task.ListNamesTask;
import org.nornevio.task.LoginTask;
import org.nornevio.task.MakeDirectoryTask;
import org.nornevio.task.RefreshListingTask;
import org.nornevio.task.RenameTask;
import org.nornevio.task.UploadFileTask;
import org.nornevio.task.UploadFolderTask;
import org.nornevio.task.UploadSelectionTask;
import org.nornevio.ui.Client;
import org.nornevio.util.BoundedList;
import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.ScrollKeepListActivity;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortcutItem;
import org.test.flashtest.browser.copy.ShortcutItem.StorageType;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.browser.dialog.SelectFileBrowserDialog;
import org.test.flashtest.browser.root.shell.LsEntry;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.FileTypes;
import org.test.flashtest.tab.ToolbarButton;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUriUtil;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;

/**
 * The activity is its own dialog-cancel, pull-to-refresh, click, log and task listener. Callbacks
 * from Client post their view work with runOnUiThread, so they can arrive on whatever thread
 * Client uses.
 */
public class FtpRemoteSiteActivity extends ScrollKeepListActivity implements DialogInterface.OnCancelListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, FtpLogListener, FtpTaskListener {
    /**
     * Caps how many names a confirmation message lists. With 250 selected entries, the first 200
     * names appear, then a "...more..." line, but all 250 are still passed to the task.
     */
    public final int MAX_LIST_ITEMS = 200;

    /**
     * Tag for ErrorLogger.logInfo, and tag given to the PowerManager wake lock.
     */
    private String logTag = "FtpClient";
    private String wakeLockTag = "zipper:FtpClient";
    private LayoutInflater inflater;

    private Toolbar toolbar;
    private FileListAdapter fileAdapter;
    private ShortCutAdapter shortCutAdapter;
    private HorizontalScrollView bottomBar;
    private FtpToolbarLayout toolbarLayout;
    private View commandLayout;
    private ImageButton popupMenuButton;
    private EditText filterEditText;
    private Spinner shortCutSpinner;
    private ImageView shortCutButton;
    private ImageView filterButton;
    private ViewGroup filterMoveLayout;
    private HorizontalScrollView pathScrollView;
    private LinearLayout pathContainer;

    private FileIcons fileIcons;
    private BitmapDrawable tabCheckIcon;

    private Client ftpClient;
    private boolean multiSelect;
    private boolean allSelected;
    /**
     * items backs the adapter and is changed only inside UI-thread runnables. filteredItems is not
     * filter output: sortFiles fills it as a staging list, and the UI runnable in onFileListLoaded
     * drains it into items.
     */
    private ArrayList<FileEntry> items;
    private ArrayList<FileEntry> filteredItems;
    private ContextMenuDialog contextMenu;
    private TaskWithExtras<Integer> menuCallback;
    private PowerManager.WakeLock wakeLock;

    /**
     * Read from AppSettings in initState. Value 1 picks the full-name row layout in getView and
     * turns on name truncation in fillFileInfo.
     */
    private int viewMode;
    private int filterOnIcon;
    private int filterOffIcon;
    private FilterTextWatcher filterWatcher;

    private final int MODE_NONE_KEY = 1;

    /**
     * Every item-menu action shares the high nibble 0x10, which the menu callback tests first. For
     * example 0x13 & 0xF0 = 0x10, and the exact value then picks the branch. TOPMENU_* values use
     * 0x30 and the open-as codes use 0x40 to 0x43.
     */
    private final int ACTION_DOWNLOAD = 0x10;
    private final int ACTION_RENAME = 0x11;
    private final int ACTION_DELETE = 0x12;
    private final int ACTION_OPEN_AS = 0x13;
    private final int ACTION_SELECT_MENU = 0x14;
    private final int ACTION_MULTI_SELECT = 0x15;

    /**
     * Preference keys for the local folder last chosen for downloads and the folder last browsed
     * for uploads.
     */
    private final String downloadDirKey = "FtpClient_DownloadDir";
    private final String uploadDirKey = "FtpClient_UploadDir";

    /**
     * The single wait dialog. Null means none is showing. The show methods create one only when
     * this is null, so repeated calls don't stack dialogs, and dismissProgress sets it back to
     * null.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Overridden by the "fullawake" intent extra. True gives a screen-bright wake lock, false a
     * partial one.
     */
    private boolean fullAwake = true;
    /**
     * Entry remembered while the user picks another download folder, so downloadFile can run again
     * for it afterwards. It is cleared once the confirmation is accepted or cancelled.
     */
    private FileEntry pendingItem = null;
    /**
     * Recent protocol log lines shown by showLog, in a BoundedList created with capacity 100.
     */
    private BoundedList logBuffer;
    /**
     * True only while waitForResponse is blocked, so notifyResponse calls notify only when a
     * thread is waiting.
     */
    private AtomicBoolean waiting = new AtomicBoolean(false);

    /**
     * Set from ThemeUtils.isLightTheme. When true, icon variant code 2 is requested instead of 0.
     */
    private boolean isLargeScreen = false;
    /**
     * lastFilterText suppresses repeated filtering for unchanged text. filterText is read by
     * filterRunnable when the delayed start fires. filterPending is set while a filter start is
     * scheduled.
     */
    private String lastFilterText = "";
    private String filterText = "";
    private FilterTask filterTask;
    private AtomicBoolean filterPending = new AtomicBoolean(false);
    private StreamServer streamServer;
    private EncodingCheckerTask encodingTask;

    /**
     * Last choices from DetailedSelectDialog, passed back as its defaults next time. The case flag
     * is kept as the string "true" or "false".
     */
    private String searchType = "all";
    private String searchCaseFlag = "false";
    private String searchName = "";
    private String searchExt = "";
    private String searchPath = "";
    /**
     * Set by FileListAdapter.setLoading. The next getCount consumes it and calls
     * notifyDataSetChanged once more.
     */
    protected AtomicBoolean dataChanged = new AtomicBoolean(false);
    protected int highlightColor = FileTypes.highlightColor;

    /**
     * Static shared formatter for modification dates. It is used only from fillFileInfo, which
     * getView calls.
     */
    private static SimpleDateFormat DATE_FORMAT;

    static {
        DATE_FORMAT = new SimpleDateFormat("dd/MM/yy HH:mm");
    }

    /**
     * The lists and log buffer are created here so that each later method can use them without
     * null checks.
     */
    public FtpRemoteSiteActivity() {
        super();

        items = new ArrayList<FileEntry>();
        filteredItems = new ArrayList<FileEntry>();
        logBuffer = new BoundedList(100);
    }

    /**
     * The theme has to be set before super.onCreate and setContentView for it to apply. initViews
     * must run before initShortcuts, which binds to the spinner it finds, and before
     * connectToServer, whose results update those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppSettings.getInstance().clickCount == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);

        // Picks the icon variant for the filter button's on and off states.
        isLargeScreen = ThemeUtils.isLightTheme(this);
        int iconCode = 0;
        if (isLargeScreen) {
            iconCode = 2;
        }
        filterOnIcon = DialogHelper.getFilterCancelIcon(iconCode);
        filterOffIcon = DialogHelper.getFilterIcon(iconCode);

        setContentView(R.layout.ftp_file_browser_list);

        // The intent extra may override the default wake-lock kind before acquireWakeLock reads
        // fullAwake.
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                fullAwake = extras.getBoolean("fullawake", fullAwake);
            }
        }

        initState();
        initViews();
        initShortcuts();
        connectToServer();
        acquireWakeLock();
    }

    /**
     * stopStreaming returns true only when a stream server was running. In that case the user is
     * returning from a player, so the server is shut down and the current directory is listed
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (stopStreaming()) {
            showWaitDialog(getString(R.string.msg_wait_a_moment));
            ftpClient.enqueueTask(new ListCurrentDirectoryTask());
        }
    }

    /**
     * Saving scroll state here lets the list come back at the same place. Stopping the refresh
     * spinner keeps it from staying visible after the user leaves.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveScrollState();
        stopRefreshing();
    }

    /**
     * Releases the wake lock and stream server, clears the log, and closes the FTP client.
     * disconnect also dismisses any wait dialog and empties the list.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
        logBuffer.clear();
        stopStreaming();
        disconnect();
    }

    /**
     * Builds the long-press menu for one entry. "Open as" is offered only for files. The entry is
     * stored as the dialog tag, and the shared menu callback reads it back from there.
     */
    public void showItemMenu(FileEntry item) {
        prepareContextMenu();
        ArrayList<DialogItem> items = new ArrayList<DialogItem>();
        items.add(new DialogItem(getString(R.string.menu_item_multisel), ACTION_MULTI_SELECT, null, null));
        items.add(new DialogItem(getString(R.string.popup_menitem_download), ACTION_DOWNLOAD, null, null));
        items.add(new DialogItem(getString(R.string.popup_menitem_rename), ACTION_RENAME, null, null));
        items.add(new DialogItem(getString(R.string.popup_menitem_delete), ACTION_DELETE, null, null));
        if (item.isFile()) {
            items.add(new DialogItem(getString(R.string.popup_menitem_openas), ACTION_OPEN_AS, null, null));
        }

        contextMenu.setTitleVisible(false);
        contextMenu.setItems(items);
        contextMenu.setTag(item);
        contextMenu.scrollToTop();
        contextMenu.show();
    }

    /**
     * Replaces any earlier context menu with a new dialog each time. The callback is made once and
     * reused. It reads the contextMenu field when it runs, so it always acts on the newest dialog
     * and its tag.
     */
    private void prepareContextMenu() {
        if (contextMenu != null) {
            try {
                contextMenu.reset();
                contextMenu.dismiss();
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }

        if (menuCallback == null) {
            menuCallback = new TaskWithExtras<Integer>() {

                @Override
                public void run(Integer action) {
                    // A null action means the menu was closed without a choice.
                    if (action == null) { //hide menu
                        contextMenu.reset();
                    } else {
                        try {
                            FileEntry item = (FileEntry) contextMenu.getTag();
                            // Actions are ignored while the client is disconnected, but the menu
                            // is still reset below.
                            if (ftpClient.isConnected()) {
                                // Dispatches on the high nibble. For example 0x34 & 0xF0 = 0x30
                                // routes TOPMENU_TOGGLE_ALL to the select-menu branch, and 0x42 &
                                // 0xF0 = 0x40 routes an open-as choice to handleMenuAction.
                                if ((action & 0xF0) == 0x10) {
                                    if (action == ACTION_DOWNLOAD) {
                                        downloadFile(item);
                                    } else if (action == ACTION_RENAME) {
                                        renameFile(item);
                                    } else if (action == ACTION_DELETE) {
                                        deleteFiles(item);
                                    } else if (action == ACTION_OPEN_AS) {
                                        // showOpenAsMenu has already replaced contextMenu with a
                                        // new dialog. Returning here keeps the reset below from
                                        // clearing that new menu and its tag.
                                        showOpenAsMenu(item);
                                        return;
                                    } else if (action == ACTION_MULTI_SELECT) {
                                        // Button 12 is the multi-select toggle. Clicking it
                                        // through the toolbar keeps the button state and the
                                        // multiSelect flag in step.
                                        toolbarLayout.performButtonClick(12);
                                    }
                                } else if ((action & 0xF0) == 0x30) {
                                    if (TOPMENU_DELETE == action) {
                                        deleteFiles(null);
                                    } else if (TOPMENU_TOGGLE_ALL == action) {
                                        toggleSelectAll();
                                    } else if (TOPMENU_SELECT_FILES == action) {
                                        showFileSelectDialog();
                                    }
                                } else if ((action & 0xF0) == 0x40) {
                                    handleMenuAction(action, item);
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.logError(e);
                        }
                        // Runs after each handled action, even one that threw, so the dialog's
                        // items and tag do not carry over.
                        contextMenu.reset();
                    }
                }
            };
        }
        contextMenu = new ContextMenuDialog(this, null, menuCallback);
        contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * Handles an "Open as" choice by mapping it to a type code, per the case comments: 0x40 text
     * gives 0x60, 0x41 image gives 0x11. It then opens a folder or downloads the file with that
     * type forced. For example, choosing image gives 0x11, whose high nibble 0x10 makes openFile
     * use the image viewer. Unknown actions return before any dialog is shown.
     */
    private void handleMenuAction(int action, FileEntry item) {
        saveScrollState();

        int typeCode = 0;
        switch (action) {
            case 0x40: //text
                typeCode = 0x60;
                break;
            case 0x41: //image
                typeCode = 0x11;
                break;
            case 0x42: //audio
                typeCode = 0x30;
                break;
            case 0x43: //video
                typeCode = 0x40;
                break;
            default:
                return;
        }

        // The item is null when the menu came from the select menu, and then nothing is done.
        if (item != null) {
            showWaitDialog(getString(R.string.msg_wait_a_moment));
            try {
                if (item.isDirectory()) {
                    String path = "";
                    String name = item.getName();
                    // "." lists the current directory again. ".." goes to the parent unless the
                    // working directory is "/".
                    if (name.equals(".")) {
                        ftpClient.enqueueTask(new ChangeDirectoryTask("."));
                        saveScrollState();
                    } else if (name.equals("..")) {
                        if (!ftpClient.getWorkingDir().equals("/")) {
                            ftpClient.enqueueTask(new GoToParentTask());
                            popScrollState();
                        }
                    } else {
                        // Builds the absolute remote path. For example, parent "/pub" and name
                        // "docs" give "/pub/docs". With an empty parent, path stays empty and no
                        // task is enqueued.
                        String parentPath = item.getParentPath();
                        if (parentPath != null && parentPath.length() > 0) {
                            if (!parentPath.endsWith("/")) {
                                parentPath += "/";
                            }

                            path = parentPath + item.getName();
                        }

                        if (path.length() > 0) {
                            ftpClient.enqueueTask(new ChangeDirectoryTask(path));
                        }
                    }
                } else {
                    File targetDir = getDownloadDirectory();
                    String fileName = item.getName();
                    // Rejects names whose canonical local path would fall outside the temp folder,
                    // such as "../x", and closes the wait dialog it opened.
                    if (!isInsideDirectory(targetDir, fileName)) {
                        dismissProgress();
                        return;
                    }

                    // When this task completes, notifyTaskListeners opens the local copy using the
                    // typeCode given here, which is how the forced type takes effect.
                    ftpClient.enqueueTask(new DownloadFileTask(fileName, targetDir.getAbsolutePath(), item.extension, typeCode, item.getSize()));
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }
    }

    /**
     * Gathers the selected entries plus the optional tapped one into a list. It then asks for
     * confirmation with OK, Cancel and Change buttons. The target is the folder stored under
     * downloadDirKey, or external storage "/Temp" when none is stored.
     */
    public void downloadFile(FileEntry item) {
        if (ftpClient.isConnected()) {
            pendingItem = item;
            String downloadPath = PreferenceStore.getStringOrNull(this, downloadDirKey);
            if (downloadPath == null || downloadPath.length() == 0) {
                downloadPath = Environment.getExternalStorageDirectory() + "/Temp";
            }
            final File downloadDir = new File(downloadPath);
            if (!downloadDir.exists() || !downloadDir.isDirectory()) {
                // A failure here only shows a toast. The OK handler tries again and aborts if it
                // still fails.
                if (!FileUtils.createDirectory(ImageViewerApp.instance, downloadDir.getParentFile(), downloadDir.getName())) {
                    ToastUtil.showToastResWithDuration(this, R.string.failed_to_create_download_folder, Toast.LENGTH_SHORT);
                }
            }

            // Each FtpFileInfo carries the name, a type code (2 for a file, 4 for a directory) and
            // the remote size.
            final ArrayList<FtpFileInfo> list = new ArrayList<FtpFileInfo>();
            String caption = getString(R.string.download);
            String msg = String.format(getString(R.string.ftp_download_confirm_msg) + "\n", downloadDir.getAbsolutePath());
            StringBuilder sb = new StringBuilder(msg);

            if (fileAdapter != null) {
                for (int i = 0; i < fileAdapter.getCount(); i++) {
                    FileEntry aitem = (FileEntry) fileAdapter.getItem(i);
                    if (aitem.selected) {
                        String name = aitem.getName();
                        // "." and ".." are never downloaded. Names that would resolve outside the
                        // target folder are skipped without notice.
                        if (!name.equals(".") && !name.equals("..")) {
                            if (!isInsideDirectory(downloadDir, name)) {
                                continue;
                            }

                            int type = 0;
                            if (aitem.isFile()) {
                                type = 2;
                            } else if (aitem.isDirectory()) {
                                type = 4;
                            } else {
                                continue;
                            }

                            list.add(new FtpFileInfo(name, type, aitem.getSize()));

                            if (list.size() <= MAX_LIST_ITEMS) {
                                sb.append(name);
                                sb.append("\n");
                            }
                        }
                    }
                }
            }

            // The tapped entry is added only if it is not already in the selection. The comparison
            // ignores case, so with "A.txt" selected, a long press on "a.txt" counts as a match
            // and is not added twice.
            if (item != null) {
                String name = item.getName();
                boolean match = false;
                for (FtpFileInfo one : list) {
                    if (name.equalsIgnoreCase(one.getPath())) {
                        match = true;
                        break;
                    }
                }
                if (!match && isInsideDirectory(downloadDir, name)) {
                    sb.append(name);
                    sb.append("\n");

                    int type = 0;
                    if (item.isFile()) {
                        type = 2;
                    } else if (item.isDirectory()) {
                        type = 4;
                    }

                    if (type > 0) {
                        list.add(new FtpFileInfo(name, type, item.getSize()));
                    }
                }
            }
            // Nothing selected and no usable tapped entry: a toast is shown and no dialog opens.
            if (list.size() == 0) {
                ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            } else {
                if (list.size() > MAX_LIST_ITEMS) {
                    sb.append("...more...\n");
                }

                //highlight download location
                int spos = sb.indexOf(downloadDir.getAbsolutePath());
                int epos = 0;
                if (spos > 0) {
                    epos = spos + downloadDir.getAbsolutePath().length();
                }
                SpannableStringBuilder msgSsb = new SpannableStringBuilder(sb.toString());
                if (spos > 0 && epos > spos) {
                    msgSsb.setSpan(new ForegroundColorSpan(Color.parseColor("#00ff00")), spos, epos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // OK handler. It returns if the activity is finishing or the adapter is gone,
                // creates the folder if it is still missing, then enqueues one
                // DownloadSelectionTask for the whole list. The finally block clears pendingItem
                // on every path.
                DialogHelper.showThreeButtonDialog(this, caption, msgSsb, getString(R.string.ok), new Runnable() {

                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }

                        try {
                            if (fileAdapter == null) {
                                return;
                            }

                            if (!downloadDir.exists() || !downloadDir.isDirectory()) { //폴더가 없다면 생성시도
                                if (!FileUtils.createDirectory(ImageViewerApp.instance, downloadDir.getParentFile(), downloadDir.getName())) {
                                    //폴더생성 실패
                                    ToastUtil.showToastResWithDuration(FtpRemoteSiteActivity.this, R.string.failed_to_create_download_folder, Toast.LENGTH_SHORT);
                                    return;
                                }
                            }

                            //request download
                            ftpClient.enqueueTask(new DownloadSelectionTask(list, downloadDir.getAbsolutePath()));
                        } finally {
                            //reset pending item
                            pendingItem = null;
                        }
                    }
                }, getString(R.string.cancel), new Runnable() {

                    @Override
                    public void run() {
                        //reset pending item
                        pendingItem = null;
                    }
                }, getString(R.string.change), new Runnable() {

                    // Change handler. It opens a local folder browser at the download folder, else
                    // at its parent, else at external storage root. If a valid folder is chosen,
                    // it is saved and downloadFile runs again for pendingItem, which reopens the
                    // confirmation with the new path. The rerun happens only when pendingItem is
                    // non-null.
                    @Override
                    public void run() {
                        String targetFolder = downloadDir.getAbsolutePath();
                        File targetFile = new File(targetFolder);
                        if (!targetFile.exists() || !targetFile.isDirectory()) {
                            String msg = String.format(getString(R.string.msg_noexist_folder), targetFile);
                            ToastUtil.showToastWithDuration(FtpRemoteSiteActivity.this, msg, Toast.LENGTH_SHORT);

                            targetFile = targetFile.getParentFile();
                            if (targetFile.exists() && targetFile.isDirectory()) {
                                targetFolder = targetFile.getAbsolutePath();
                            } else {
                                targetFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
                            }
                        }

                        //show local directory browser window
                        CmdBrowserDialog.show(FtpRemoteSiteActivity.this, getString(R.string.fav_select_folder), targetFolder, 4, "", new File("/"), false, new TaskWithExtras<String[]>() {

                            @Override
                            public void run(String[] result) {
                                if (result != null && result.length >= 1) {
                                    File newFolder = new File(result[0]);
                                    if (newFolder.isDirectory() && newFolder.exists()) {
                                        PreferenceStore.setString(FtpRemoteSiteActivity.this, downloadDirKey, newFolder.getAbsolutePath());
                                        if (pendingItem != null) {
                                            downloadFile(pendingItem);
                                        }
                                        return;
                                    }
                                }

                                //reset pending item
                                pendingItem = null;
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Asks for a new name prefilled with the old one. Only names that pass
     * FileIntentHelper.isValidFileName enqueue a RenameTask. On success, the returned listing
     * replaces the list.
     */
    private void renameFile(final FileEntry item) {
        if (ftpClient.isConnected()) {
            String caption = getString(R.string.title_rename);
            String msg = getString(R.string.msg_enter_new_name);
            // The hint names the characters that are not allowed.
            String msg2 = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
            final String oldName = item.getName();
            DialogHelper.showTextInputDialogDefault(this, caption, msg, oldName, msg2, new TaskWithExtras<String>() {

                @Override
                public void run(String result) {
                    try {
                        if (FileIntentHelper.isValidFileName(result)) {
                            showWaitDialog(getString(R.string.msg_wait_a_moment));
                            ftpClient.enqueueTask(new RenameTask(oldName, result));
                        }
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                }
            });
        }
    }

    /**
     * Asks for a folder name and enqueues a MakeDirectoryTask for valid names. The new listing
     * arrives through notifyTaskListeners.
     */
    public void createFolder() {
        saveScrollState();

        String title = getString(R.string.title_createfolder);
        String msg = getString(R.string.msg_enter_directory_name);
        String msg2 = String.format(getString(R.string.msg_warning_new_name),
                "/:*?<>|");

        DialogHelper.showTextInputDialogDefault(this, title, msg, "", msg2, new TaskWithExtras<String>() {

            @Override
            public void run(String result) {
                try {
                    if (FileIntentHelper.isValidFileName(result)) {
                        showWaitDialog(getString(R.string.msg_wait_a_moment));
                        ftpClient.enqueueTask(new MakeDirectoryTask(result));
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        });

    }

    /**
     * Same collection as downloadFile, minus the local-path check and sizes. The tapped entry is
     * merged by exact, case-sensitive name. After confirmation one DeleteSelectionTask removes
     * everything listed, and its result refreshes the list.
     */
    public void deleteFiles(FileEntry item) {
        if (ftpClient.isConnected()) {
            saveScrollState();

            final ArrayList<FtpFileInfo> list = new ArrayList<FtpFileInfo>();
            String msg = getString(R.string.explorer_confirm_delete);
            StringBuilder sb = new StringBuilder(getString(R.string.explorer_confirm_delete_msg) + "\n");
            if (fileAdapter != null) {
                for (int i = 0; i < fileAdapter.getCount(); i++) {
                    FileEntry aitem = (FileEntry) fileAdapter.getItem(i);
                    if (aitem.selected) {
                        String name = aitem.getName();
                        if (!name.equals(".") && !name.equals("..")) {
                            int type = 0;
                            if (aitem.isFile()) {
                                type = 2;
                            } else if (aitem.isDirectory()) {
                                type = 4;
                            } else {
                                continue;
                            }

                            list.add(new FtpFileInfo(name, type));

                            if (list.size() <= MAX_LIST_ITEMS) {
                                sb.append(name);
                                sb.append("\n");
                            }
                        }
                    }
                }
            }

            if (item != null) {
                String name = item.getName();
                boolean match = false;
                for (FtpFileInfo one : list) {
                    if (name.equals(one.getPath())) {
                        match = true;
                        break;
                    }
                }
                // "." and ".." are never offered for deletion, even when tapped directly.
                if (!match && !name.equals(".") && !name.equals("..")) {
                    sb.append(name);
                    sb.append("\n");

                    int type = 0;
                    if (item.isFile()) {
                        type = 2;
                    } else if (item.isDirectory()) {
                        type = 4;
                    }

                    if (type > 0) {
                        list.add(new FtpFileInfo(name, type));
                    }
                }
            }

            if (list.size() == 0) {
                ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            } else {
                if (list.size() > MAX_LIST_ITEMS) {
                    sb.append("...more...\n");
                }

                DialogHelper.showYesNoDialogSimple(this, msg, sb.toString(), new TaskWithExtras<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                        if (result) {
                            // The task is not queued if the adapter has gone by the time the user
                            // answers.
                            if (fileAdapter == null) {
                                return;
                            }

                            ftpClient.enqueueTask(new DeleteSelectionTask(list));
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens a local multi-file picker at the remembered upload folder, falling back to external
     * storage root when that folder is unset or missing. After a confirmation listing the chosen
     * names, it enqueues an UploadSelectionTask into the remote working directory.
     */
    public void uploadFiles(FileEntry item) {
        if (ftpClient.isConnected()) {
            //select local files
            String uploadPath = PreferenceStore.getStringOrNull(this, uploadDirKey);
            if (uploadPath == null || uploadPath.length() == 0) {
                uploadPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                File dir = new File(uploadPath);
                if (!dir.exists() || !dir.isDirectory()) {
                    uploadPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            }
            SelectFileBrowserDialog.show(this, getString(R.string.ftp_select_files_foruploaidg),
                    uploadPath, 14, new File("/"), new Callback2<FtpFileInfo[], String>() {

                        @Override
                        public void accept(FtpFileInfo[] infos, String location) {
                            // A null array means the picker was cancelled. An empty one means the
                            // user confirmed without choosing anything.
                            if (infos == null) {
                                return;
                            }
                            if (infos.length < 1) {
                                ToastUtil.showToastWithDuration(FtpRemoteSiteActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                                return;
                            }
                            // Remembers where the picker ended so the next upload starts there.
                            if (location != null && location.length() > 0) {
                                PreferenceStore.setString(FtpRemoteSiteActivity.this, uploadDirKey, location);
                            }

                            final String msg = getString(R.string.ftp_upload_confirm);
                            String headMsg = String.format(getString(R.string.ftp_upload_confirm_msg) + "\n", ftpClient.getWorkingDir());
                            final StringBuilder sb = new StringBuilder(headMsg);
                            final ArrayList<FtpFileInfo> targetfiles = new ArrayList<FtpFileInfo>();
                            for (int i = 0; i < infos.length; i++) {
                                File one = new File(infos[i].getPath());
                                // Only files and directories are sent, and directories are marked
                                // with the folder label in the message.
                                if (infos[i].isFile() || infos[i].isDirectory()) {
                                    targetfiles.add(infos[i]);
                                    if (targetfiles.size() <= MAX_LIST_ITEMS) {
                                        sb.append(one.getName());
                                        if (infos[i].isDirectory()) {
                                            sb.append("(" + getString(R.string.file_info_folder) + ")");
                                        }
                                        sb.append("\n");
                                    }
                                }
                            }
                            if (targetfiles.size() > MAX_LIST_ITEMS) {
                                sb.append("...more...\n");
                            }
                            DialogHelper.showYesNoDialogSimple(FtpRemoteSiteActivity.this, msg, sb.toString(), new TaskWithExtras<Boolean>() {
                                @Override
                                public void run(Boolean yes) {
                                    if (yes) {
                                        // The working directory is read again when the user
                                        // confirms, not when the picker closed.
                                        ftpClient.enqueueTask(new UploadSelectionTask(targetfiles, ftpClient.getWorkingDir()));
                                    }
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Select-menu actions, all in the 0x30 nibble group tested in the menu callback.
     */
    private static final int TOPMENU_DELETE = 0x33;
    private static final int TOPMENU_TOGGLE_ALL = 0x34;
    private static final int TOPMENU_SELECT_FILES = 0x37;

    /**
     * Menu for the selection as a whole. The toggle label follows allSelected. The tag is set to
     * null so actions work on the adapter's selected flags rather than one entry.
     */
    public void showSelectMenu() {
        prepareContextMenu();
        ArrayList<DialogItem> items = new ArrayList<DialogItem>();
        items.add(new DialogItem(getString(R.string.popup_menitem_delete), TOPMENU_DELETE, null, null));
        if (allSelected) {
            items.add(new DialogItem(getString(R.string.popup_menitem_deselectall), TOPMENU_TOGGLE_ALL, null, null));
        } else {
            items.add(new DialogItem(getString(R.string.popup_menitem_selectall), TOPMENU_TOGGLE_ALL, null, null));
        }
        items.add(new DialogItem(getString(R.string.popup_menitem_selectcondition), TOPMENU_SELECT_FILES, null, null));

        contextMenu.setTitleVisible(false);
        contextMenu.setItems(items);
        contextMenu.setTag(null);
        contextMenu.scrollToTop();
        contextMenu.show();
    }

    /**
     * Offers the four open-as types. Their codes 0x40 to 0x43 reach handleMenuAction through the
     * 0x40 nibble branch. The entry is kept as the tag.
     */
    public void showOpenAsMenu(FileEntry item) {
        prepareContextMenu();
        ArrayList<DialogItem> items = new ArrayList<DialogItem>();
        items.add(new DialogItem(getString(R.string.popup_menitem_text), 0x40, null, null));
        items.add(new DialogItem(getString(R.string.popup_menitem_image), 0x41, null, null));
        items.add(new DialogItem(getString(R.string.popup_menitem_audio), 0x42, null, null));
        items.add(new DialogItem(getString(R.string.popup_menitem_video), 0x43, null, null));

        contextMenu.setTitleVisible(false);
        contextMenu.setItems(items);
        contextMenu.setTag(item);
        contextMenu.scrollToTop();
        contextMenu.show();
    }

    /**
     * In multi-select, BACK turns multi-select off through toolbar button 12 instead of leaving
     * the folder or the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && multiSelect) {
            toolbarLayout.performButtonClick(12);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * When disconnected or at "/", BACK asks whether to close. Otherwise it moves to the parent
     * directory and pops the scroll state pushed on the way down.
     */
    @Override
    public void onBackPressed() {
        try {
            resetScrollState();
            stopRefreshing();

            if (!ftpClient.isConnected()) { //FTP 호스트와 연결끊겨 있을때는
                confirmClose();
            } else {
                if (ftpClient.getWorkingDir().equals("/")) {
                    confirmClose();
                } else {
                    showWaitDialog(getString(R.string.msg_wait_a_moment));
                    ftpClient.enqueueTask(new GoToParentTask());
                    popScrollState();
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /***************** private method **************************/


    private void initState() {
        // positionStack holds the scroll states that pushScrollState and popScrollState use when
        // moving between folders.
        positionStack = new Stack<>();
        viewMode = AppSettings.getInstance().fileNameDisplayType;
    }

    /**
     * Wires the toolbar, list, pull-to-refresh, bottom bar, filter and shortcut views.
     * Pull-to-refresh needs a 100 dp drag and stays disabled until onFileListLoaded first enables
     * it.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.inflateMenu(R.menu.image_resize_menu);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.startpage_ftpclient);

        initGalaxyMenu();

        listView = (ListView) findViewById(android.R.id.list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
        refreshLayout.setOnRefreshListener(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        refreshLayout.setDistanceToTriggerSync((int) (100 * dm.density));
        refreshLayout.setEnabled(false);

        fileAdapter = new FileListAdapter();
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                if (ftpClient.isConnected()) {
                    final FileEntry item = (FileEntry) fileAdapter.getItem(position);
                    if (item != null) {
                        if (item.isDirectory()) {
                            String name = item.getName();
                            // Tapping "." or ".." in multi-select leaves multi-select first.
                            // Because multiSelect is then false, the same tap goes on to navigate.
                            if ((name.equals(".") || name.equals("..")) && multiSelect) {
                                //disable multi select
                                disableMultiSelect(false);
                            }
                        }

                        // In multi-select a tap only flips the entry's selected flag and redraws.
                        // Other entry types are ignored.
                        if (multiSelect) {
                            if (item.isFile() || item.isDirectory()) { //다운로드 가능한 파일에 대해서만
                                //select or deselect a file
                                item.selected = !item.selected;
                                fileAdapter.notifyDataSetChanged();
                            }
                        } else {
                            showWaitDialog(getString(R.string.msg_wait_a_moment));

                            try {
                                if (item.isDirectory()) {
                                    String path = "";
                                    String name = item.getName();
                                    if (name.equals(".")) {
                                        ftpClient.enqueueTask(new ChangeDirectoryTask("."));
                                        saveScrollState();
                                    } else if (name.equals("..")) {
                                        if (!ftpClient.getWorkingDir().equals("/")) {
                                            ftpClient.enqueueTask(new GoToParentTask());
                                            popScrollState();
                                        } else {
                                            dismissProgress();
                                        }
                                    } else {
                                        // The scroll state is pushed before entering a subfolder
                                        // so that ".." or BACK can restore it with popScrollState.
                                        pushScrollState(position);
                                        resetScrollState();

                                        String parentPath = item.getParentPath();
                                        if (StringUtils.isNotEmpty(parentPath)) {
                                            if (!parentPath.endsWith("/")) {
                                                parentPath += "/";
                                            }

                                            path = parentPath + item.getName();
                                        }

                                        if (path.length() > 0) {
                                            ftpClient.enqueueTask(new ChangeDirectoryTask(path));
                                        } else {
                                            dismissProgress();
                                        }
                                    }
                                } else {
                                    File targetDir = getDownloadDirectory();
                                    String fileName = item.getName();
                                    if (!isInsideDirectory(targetDir, fileName)) {
                                        dismissProgress();
                                        return;
                                    }
                                    // Single-file opens use the temp folder from
                                    // getDownloadDirectory, not the download folder the user
                                    // chose.
                                    File targetFile = new File(targetDir.getAbsolutePath() + File.separator + fileName);

                                    // A local copy with the same byte count as the remote entry is
                                    // opened directly without downloading. For example, remote
                                    // 1024 bytes and local 1024 bytes means it opens at once.
                                    if (targetFile.exists() && targetFile.isFile() && targetFile.length() == item.getSize()) {
                                        dismissProgress();

                                        //open downloaded file
                                        openFile(targetFile, item.extension, item.typeCode);
                                    } else if ((item.typeCode & 0xF0) == 0x30 || (item.typeCode & 0xF0) == 0x40) { //audio(0x3X), video(0x4X) file
                                        dismissProgress();
                                        playOrDownloadStream(item, fileName, targetDir);
                                    } else {
                                        ftpClient.enqueueTask(new DownloadFileTask(fileName, targetDir.getAbsolutePath(), item.extension, item.typeCode, item.getSize()));
                                    }
                                }
                            } catch (Exception e) {
                                ErrorLogger.logError(e);
                            }
                        }
                    }
                }
            }

        });
        // Long press always consumes the event and, when connected, shows the item menu.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
                if (ftpClient.isConnected()) {
                    final FileEntry item = (FileEntry) fileAdapter.getItem(position);
                    if (item != null) {
                        try {
                            showItemMenu(item);
                        } catch (Exception e) {
                            ErrorLogger.logError(e);
                        }
                    }
                }
                return true;
            }

        });

        //bottom bar
        bottomBar = (HorizontalScrollView) findViewById(R.id.bottomBar);
        // commandLayout is the multi-select command bar. It stays hidden until toggleMultiSelect
        // shows it.
        toolbarLayout = (FtpToolbarLayout) findViewById(R.id.toolbarLayout);
        commandLayout = findViewById(R.id.commandLayout);
        commandLayout.setVisibility(View.GONE);
        popupMenuButton = (ImageButton) findViewById(R.id.popupMenuBtn);
        popupMenuButton.setOnClickListener(this);
        shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
        shortCutButton = (ImageView) findViewById(R.id.shortCutBtn);
        filterButton = (ImageView) findViewById(R.id.filterIv);
        filterMoveLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
        filterEditText = (EditText) findViewById(R.id.filterEd);
        pathScrollView = (HorizontalScrollView) findViewById(R.id.pathHorzSv);
        pathContainer = (LinearLayout) findViewById(R.id.pathContainerLayout);
        filterButton.setOnClickListener(this);
        filterMoveLayout.setOnClickListener(this);
        shortCutButton.setOnClickListener(this);

        // The filter box and its next-match button appear only after the filter button is pressed.
        filterEditText.setVisibility(View.GONE);
        filterMoveLayout.setVisibility(View.GONE);
        filterWatcher = new FilterTextWatcher();
        // This setting chooses FilterTask's match mode, and 1 selects "contains" matching in
        // matchesFilter.
        AppSettings.getInstance().vibration = 1;

        inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        fileIcons = FileIcons.create(this);
        tabCheckIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.tab_check2_icon);

        initToolbarListener();
    }

    /**
     * Closes any previous client, then creates a new one with this activity as log and task
     * listener. It opens the session kept in SessionHolder. Login success or failure comes back as
     * a LoginTask through notifyTaskListeners.
     */
    private void connectToServer() {
        ErrorLogger.logInfo(logTag, "connect to server");
        showWaitDialog(getString(R.string.msg_wait_a_moment));

        if (ftpClient != null) {
            ftpClient.close();
        }

        ftpClient = new Client(this);
        ftpClient.addLogListener(this);
        ftpClient.addTaskListener(this);

        // 호스트 개방및 로그인
        ftpClient.open(SessionHolder.getInstance().session);
    }

    /**
     * Closes the wait dialog, stops any encoding check, closes the client and empties the list.
     */
    private void disconnect() {
        dismissProgress();
        cancelEncodingCheck();
        if (ftpClient != null) {
            ftpClient.close();
        }

        clearFileList();
    }

    /**
     * The clear is posted to the UI thread because items backs the adapter.
     */
    private synchronized void clearFileList() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                items.clear();
                fileAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * get download folder
     */
    private File getDownloadDirectory() {
        // Local folder used for single-file downloads and opens, taken from StoragePaths.tempDir.
        File targetDir = new File(StoragePaths.tempDir);

        return targetDir;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. With dir
     * /sdcard/tmp, "a.txt" gives /sdcard/tmp/a.txt and passes, while "../x" gives /sdcard/x and
     * fails. The added separator stops /sdcard/tmp2 from passing for base /sdcard/tmp. An empty
     * name resolves to the base itself and fails, and any IOException also gives false.
     */
    private static boolean isInsideDirectory(File dir, String name) {
        try {
            String base = dir.getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (progressDialog != null) {
            DialogHelper.showYesNoDialogSimple(FtpRemoteSiteActivity.this, getString(R.string.notice_caption), getString(R.string.msg_close_question),
                    new TaskWithExtras<Boolean>() {
                        @Override
                        public void run(Boolean result) {
                            if (result) {
                                if (isFinishing()) {
                                    return;
                                }

                                finish();
                            }

                            dismissProgress();
                        }
                    });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ftp_client_menu, menu);
        return true;
    }

    /**
     * Shows only the connect item or only the disconnect item, depending on the client's current
     * state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem connectItem = menu.findItem(R.id.menu_connect);
        MenuItem disconnectItem = menu.findItem(R.id.menu_disconnect);

        if (ftpClient.isConnected()) {
            connectItem.setVisible(false);
            disconnectItem.setVisible(true);
        } else {
            disconnectItem.setVisible(false);
            connectItem.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_close:
            confirmClose();
            break;
        case R.id.menu_connect:
            connect();
            break;
        case R.id.menu_disconnect:
            confirmDisconnect();
            break;
        case R.id.menu_showlog:
            showLog();
            break;
        case R.id.menu_dellog:
            clearLog();
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Must run on the UI thread. If a dialog is already showing, this does nothing, so its message
     * stays unchanged.
     */
    private void showWaitDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }
    }

    /**
     * Same as showWaitDialog but posted to the UI thread. Afterwards it calls notifyResponse to
     * release a thread blocked in waitForResponse.
     */
    private void showWaitDialogOnUi(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = ProgressDialogs.createProgressDialog(FtpRemoteSiteActivity.this);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(msg);
                        progressDialog.setCancelable(true);
                        progressDialog.setOnCancelListener(FtpRemoteSiteActivity.this);
                        progressDialog.show();
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
                notifyResponse();
            }
        });
    }

    /**
     * Safe to call repeatedly. After the first call the field is null and later calls do nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Offers to stream or download an audio or video file. Streaming starts a StreamServer on a
     * new thread using the client's FTP connection. After 500 ms it opens a player at the server's
     * base URL followed by the entry name's encoded path. Downloading enqueues a DownloadFileTask
     * whose completion opens the local copy.
     */
    private void playOrDownloadStream(final FileEntry item, final String fileName, final File targetDir) {
        DialogHelper.showTwoButtonDialogCancelable(this, item.getName(), getString(R.string.msg_do_you_execute_streaming_play),
                getString(R.string.streaming), new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }

                        // Any earlier server is stopped so only one is running, and onResume can
                        // tell by its presence that streaming took place.
                        stopStreaming();

                        //streaming play
                        try {
                            streamServer = new StreamServer();
                            new Thread() {
                                @Override
                                public void run() {
                                    streamServer.start(ftpClient.getFtpClient(), item, null);
                                    listView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isFinishing()) {
                                                return;
                                            }
                                            try {
                                                if ((item.typeCode & 0xF0) == 0x40) { //video
                                                    Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                                                    // FileUriUtil is used here only to get an encoded
                                                    // path for the entry name, which is appended to the
                                                    // server base URL.
                                                    Uri apkUri = FileUriUtil.getUriForFile(new File(item.getName()), videoIntent);
                                                    String videoPath = streamServer.getBaseUrl() + apkUri.getEncodedPath();
                                                    videoIntent.setDataAndType(Uri.parse(videoPath), "video/*");
                                                    videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(videoIntent);
                                                } else if ((item.typeCode & 0xF0) == 0x30) { //audio
                                                    Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                                                    Uri apkUri = FileUriUtil.getUriForFile(new File(item.getName()), videoIntent);
                                                    String videoPath = streamServer.getBaseUrl() + apkUri.getEncodedPath();
                                                    videoIntent.setDataAndType(Uri.parse(videoPath), "audio/*");
                                                    videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(videoIntent);
                                                }
                                            } catch (ActivityNotFoundException e) {
                                                ErrorLogger.logError(e);
                                            }
                                        }
                                    }, 500);
                                }
                            }.start();
                        } catch (IOException e) {
                            if (StringUtils.isNotEmpty(e.getMessage())) {
                                ToastUtil.showToastWithDuration(FtpRemoteSiteActivity.this, e.getMessage(), Toast.LENGTH_LONG);
                            }
                        }
                    }
                }, getString(R.string.download_and_play), new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }

                        //run downlaod task
                        showWaitDialog(getString(R.string.msg_wait_a_moment));
                        ftpClient.enqueueTask(new DownloadFileTask(fileName, targetDir.getAbsolutePath(), item.extension, item.typeCode, item.getSize()));
                    }
                }, true
        );
    }

    /**
     * Returns true only when a server existed and stopping it did not throw. onResume relies on
     * this to decide whether to relist.
     */
    private boolean stopStreaming() {
        boolean ret = false;
        try {
            if (streamServer != null) {
                streamServer.stop();
                streamServer = null;
                ret = true;
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }

        return ret;
    }

    /**
     * Called with a task's listing result, possibly off the UI thread. sortFiles fills
     * filteredItems here on the caller's thread. The UI runnable, posted after clearFileList's own
     * runnable, leaves multi-select, copies the sorted entries into items and marks the adapter
     * for one more refresh. It enables pull-to-refresh and restores the scroll position after
     * layout.
     */
    public void onFileListLoaded(Vector files) {
        if (isFinishing()) {
            return;
        }

        clearFileList();
        allSelected = false;
        filteredItems.clear();

        sortFiles(files);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (multiSelect) {
                    disableMultiSelect(false);
                }
                toolbarLayout.setCheckButton(12, false);

                items.clear();
                items.addAll(filteredItems);
                fileAdapter.notifyDataSetChanged();
                fileAdapter.setLoading(true);
                filteredItems.clear();

                if (!refreshLayout.isEnabled()) {
                    refreshLayout.setEnabled(true);
                }

                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        restoreScrollPosition(Boolean.valueOf(false));
                    }
                });
            }
        });
    }

    /**
     * Splits entries into files (entryType 1) and folders (entryType 2), dropping "." and keeping
     * "..". It sorts each by name ignoring case and appends folders before files into
     * filteredItems. It empties the given vector. For example [b.txt, Docs, ., a.txt, ..] becomes
     * [.., Docs, a.txt, b.txt], since '.' sorts before letters.
     */
    public void sortFiles(Vector files) {
        List<FileEntry> fileList = new ArrayList<FileEntry>();
        List<FileEntry> dirList = new ArrayList<FileEntry>();
        for (int i = 0; i < files.size(); i++) {
            FileEntry entry = (FileEntry) files.get(i);
            if (!entry.isDirectory()) {
                entry.entryType = 1;
                fileList.add(entry);
            } else {
                if (!(".".equals(entry.getName()))) { //filter
                    entry.entryType = 2;
                    dirList.add(entry);
                }
            }
        }
        files.clear();

        Comparator<FileEntry> comparator = new Comparator<FileEntry>() {
            public int compare(FileEntry one, FileEntry two) {
                return compareNames(one, two);
            }

            public int compareNames(FileEntry one, FileEntry two) {
                return one.getName().compareToIgnoreCase(two.getName());
            }
        };
        Collections.sort(fileList, comparator);
        Collections.sort(dirList, comparator);

        for (FileEntry entry : dirList) {
            filteredItems.add(entry);
        }
        for (FileEntry entry : fileList) {
            filteredItems.add(entry);
        }
    }

    /**
     * Fills the display fields once per entry, and infoLoaded stops getView from repeating the
     * work. Files get date, size, lower-case extension and type code. Folders get date and a child
     * count.
     */
    private void fillFileInfo(FileEntry item, int viewMode) {
        item.infoLoaded = true; //mark loaded
        item.displayName = item.getName();

        String dateText = "";
        if (item.getModifiedDate() != null) {
            dateText = DATE_FORMAT.format(item.getModifiedDate());
        }

        if (item.entryType == 1) {
            //file info
            item.dateText = dateText;
            item.sizeText = Formatter.formatFileSize(this, item.getSize());

            String extension = "";
            String fileName = item.getName().toLowerCase();
            int dotPos = fileName.lastIndexOf('.');
            int typeCode = 0;
            // An extension needs a dot that is not the last character. "Movie.MP4" gives "mp4".
            // "archive." gives "" with typeCode 0. ".bashrc" gives "bashrc".
            if (0 <= dotPos && dotPos < fileName.length() - 1) {
                extension = fileName.substring(dotPos + 1);
                typeCode = FileUtils2.getFileTypeCodeByExtension(extension, fileName);
            }
            item.extension = extension;
            item.typeCode = typeCode;

            // With spacing 10, a 21-character name shows its first 10 characters plus "...".
            // Spacing 0 turns truncation off.
            if (viewMode == 1) {
                //compress file name
                if (AppSettings.getInstance().spacing > 0 && fileName.length() > AppSettings.getInstance().spacing) {
                    item.displayName = item.getName().substring(0, AppSettings.getInstance().spacing) + "...";
                }
            }
        } else {
            //folder info
            item.dateText = dateText;

            // If listChildren throws, the count is forced to 0. If it returns null, the count is
            // left as it was.
            try {
                //get files in this folder
                FileEntry[] list = item.listChildren();
                if (list != null) {
                    item.childCount = list.length;
                }
            } catch (Exception e) {
                item.childCount = 0;
                ErrorLogger.logError(e);
            }
        }
    }

    @Override
    public void logMessage(String msg) {
        if (isFinishing()) {
            return;
        }
        logBuffer.add(msg);
    }

    /**
     * Blocks the caller for at most 2 seconds, until notifyResponse. If the UI runnable's notify
     * happens before this wait starts, waiting is still false, nothing is notified, and the full 2
     * seconds pass.
     */
    public synchronized void waitForResponse() {
        waiting.set(true);
        try {
            wait(2000);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        waiting.set(false);
    }

    /**
     * Only wakes a thread that has set waiting. Otherwise the call does nothing.
     */
    public synchronized void notifyResponse() {
        if (waiting.get()) {
            notify();
        }
    }

    /**
     * Server replies are shown as long toasts, posted to the UI thread.
     */
    @Override
    public void logReply(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToastWithDuration(FtpRemoteSiteActivity.this, msg, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Unless the activity is finishing, each completion first closes the wait dialog and refresh
     * spinner, then branches on the task class. Successful tasks that return a listing replace the
     * list with it and update the path bar and shortcuts. Any exception is logged rather than
     * passed back to the client.
     */
    @Override
    public void notifyTaskListeners(final String msg, boolean success, FtpTask ftpTask) {
        if (isFinishing()) {
            return;
        }

        try {
            dismissProgress();
            stopRefreshing();

            // After login, the wait dialog is shown again and this thread pauses briefly for it.
            // Then the first listing is requested and the connection button is checked. A failed
            // login shows an error dialog and unchecks the button.
            if (ftpTask instanceof LoginTask) {
                if (success) {
                    ErrorLogger.logInfo(logTag, "success to login");
                    showWaitDialogOnUi(getString(R.string.msg_wait_a_moment));
                    waitForResponse();
                    ftpClient.enqueueTask(new RefreshListingTask());
                    updatePathAndShortcut(ftpClient.getWorkingDir());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toolbarLayout.setCheckButton(10, true);
                        }
                    });
                } else {
                    ErrorLogger.logInfo(logTag, "failed to login");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 로그인 실패
                            FileIntentHelper.showErrorDialog(
                                    FtpRemoteSiteActivity.this,
                                    getString(R.string.notice_caption),
                                    getString(R.string.ftp_failed_to_login)
                            );
                            toolbarLayout.setCheckButton(10, false);
                        }
                    });
                }
            } else if (ftpTask instanceof RefreshListingTask) {
                if (success) {
                    onFileListLoaded(ftpTask.getResult());
                    updatePathAndShortcut(ftpClient.getWorkingDir());
                }
            } else if (ftpTask instanceof ChangeDirectoryTask) {
                if (success) {
                    onFileListLoaded(ftpTask.getResult());
                    updatePathAndShortcut(ftpClient.getWorkingDir());
                }
            } else if (ftpTask instanceof GoToParentTask) {
                if (success) {
                    onFileListLoaded(ftpTask.getResult());
                    updatePathAndShortcut(ftpClient.getWorkingDir());
                }
            } else if (ftpTask instanceof RenameTask) {
                if (success) {
                    onFileListLoaded(ftpTask.getResult());
                    updatePathAndShortcut(ftpClient.getWorkingDir());
                }
            } else if (ftpTask instanceof MakeDirectoryTask) {
                if (success) {
                    onFileListLoaded(ftpTask.getResult());
                    updatePathAndShortcut(ftpClient.getWorkingDir());
                }
            } else if (ftpTask instanceof DeleteFileTask2) {
                if (success) {
                    onFileListLoaded(ftpTask.getResult());
                    updatePathAndShortcut(ftpClient.getWorkingDir());
                }
            } else if (ftpTask instanceof DeleteFolderTask) {
                if (success) {
                    onFileListLoaded(ftpTask.getResult());
                    updatePathAndShortcut(ftpClient.getWorkingDir());
                }
            } else if (ftpTask instanceof DeleteSelectionTask) {
                if (success) {
                    onFileListLoaded(ftpTask.getResult());
                    updatePathAndShortcut(ftpClient.getWorkingDir());
                }
            } else if (ftpTask instanceof DownloadFileTask) {
                if (success) {
                    DownloadFileTask downloadTask = (DownloadFileTask) ftpTask;
                    File targetFile = new File(downloadTask.targetDir + File.separator + downloadTask.fileName);
                    if (targetFile.exists() && targetFile.isFile()) {
                        //open downloaded file
                        openFile(targetFile, downloadTask.extension, downloadTask.typeCode);
                    }
                }
            } else if (ftpTask instanceof DownloadFileByNameTask || ftpTask instanceof DownloadFolderTask || ftpTask instanceof DownloadSelectionTask) {
                //exit multi select mode
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disableMultiSelect(true);
                    }
                });
            } else if (ftpTask instanceof UploadSelectionTask || ftpTask instanceof UploadFileTask || ftpTask instanceof UploadFolderTask) {
                if (success) {
                    onFileListLoaded(ftpTask.getResult());
                    updatePathAndShortcut(ftpClient.getWorkingDir());
                }
            } else if (ftpTask instanceof ListNamesTask) {
                // Parses each returned line into an LsEntry, keeping only entries that are valid
                // and selectable.
                if (success) {
                    ArrayList<LsEntry> entries = new ArrayList<LsEntry>();

                    Vector<String> files = (Vector<String>) ftpTask.getResult();
                    for (String one : files) {
                        LsEntry entry = new LsEntry(one);
                        if (entry.isValid() && entry.isSelectable()) {
                            entries.add(entry);
                        }
                    }
                    int fileSz = entries.size();
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Strips one trailing separator except from "/", so "/pub/" becomes "/pub". It then rebuilds
     * the path bar and syncs the shortcut spinner on the UI thread. A matching shortcut is
     * selected. Otherwise a NORMAL_FOLDER shortcut named after the last path segment is added.
     */
    private void updatePathAndShortcut(String path) {
        if (StringUtils.isNotEmpty(path)) {
            final String target = path;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String tgt = target;
                    if (tgt.length() > 1 && tgt.charAt(tgt.length() - 1) == File.separatorChar) {
                        tgt = tgt.substring(0, tgt.length() - 1);
                    }
                    //update path bar items
                    try {
                        updatePathBar(tgt);
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }

                    //update shortcut id
                    int sel = -1;
                    for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                        ShortcutItem item = (ShortcutItem) shortCutAdapter.getItem(i);
                        if (FileUtils2.isSamePathString(tgt, item.path)) {
                            sel = i;
                            break;
                        }
                    }

                    if (sel >= 0) { //array 내부에 있다면
                        // The tag is set to the index before setSelection so the spinner listener
                        // sees tag equal to position and does not enqueue another directory
                        // change.
                        shortCutSpinner.setTag(sel);
                        shortCutSpinner.setSelection(sel);
                    } else { //array 내부에 없다면
                        //마지막 arrow item이 자동펼장 디렉토리인지 확인
                        ShortcutItem tfi = (ShortcutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
                        // When the last shortcut is an auto-added folder and there are at least 5
                        // entries, the first auto-added folder is removed before a new one is
                        // added, so they don't pile up.
                        if (tfi.storageType == StorageType.NORMAL_FOLDER && shortCutAdapter.getCount() >= 5) { //자동펼장 디렉토리 라면 엔트리수를 5개로 맞춤
                            for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                                tfi = (ShortcutItem) shortCutAdapter.getItem(i);
                                if (tfi != null && tfi.storageType == StorageType.NORMAL_FOLDER) { //자동펼장 폴더라면 삭제
                                    shortCutAdapter.removeItem(i);
                                    break;
                                }
                            }
                        }

                        //마지막 폴더 이름 가져오기
                        String parentName = "";
                        // Finds the last segment by scanning back from the next-to-last character.
                        // "/pub/docs" gives "docs" and "/ab" gives "ab". "/a" is too short to
                        // scan, so the whole path is used.
                        if (tgt.length() > 2) {
                            for (int i = tgt.length() - 2; i >= 0; i--) {
                                if (tgt.charAt(i) == File.separatorChar) {
                                    parentName = tgt.substring(i + 1);
                                    break;
                                }
                            }
                        }
                        if (TextUtils.isEmpty(parentName)) {
                            parentName = tgt;
                        }

                        int code = 0;
                        if (isLargeScreen) {
                            code = 2;
                        }
                        ShortcutItem newItem = new ShortcutItem(StorageType.NORMAL_FOLDER, parentName, tgt, DialogHelper.getNewFolderIcon(code), null);

                        shortCutAdapter.addItem(newItem);
                        shortCutSpinner.setTag(shortCutAdapter.getCount() - 1);
                        shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the breadcrumb views from a "/"-separated path. Each non-empty token adds the
     * cumulative path so far, and an empty token seen first adds "/", so "/pub/docs" yields crumbs
     * for "/", "/pub" and "/pub/docs". Tapping a crumb enqueues a change to that path.
     */
    private void updatePathBar(String path) {
        pathContainer.removeAllViews();
        ArrayList<File> patharray = new ArrayList<File>();
        if (path.length() > 0) {
            StringBuilder sb = new StringBuilder();
            DelimitedTokenizer dt = new DelimitedTokenizer(path, "/");
            while (dt.hasMoreTokens()) {
                String token = dt.advanceToken();
                if (StringUtils.isNotEmpty(token)) {
                    if (sb.length() > 0) {
                        patharray.add(new File(sb + "/" + token));
                    } else {
                        patharray.add(new File(token));
                    }
                } else {
                    if (patharray.size() == 0) {
                        patharray.add(new File("/"));
                    }
                }
                sb.append("/" + token);
            }
        }
        // A path with no tokens still shows a root crumb.
        if (patharray.size() == 0) {
            patharray.add(new File("/"));
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < patharray.size(); i++) {
            final File item = patharray.get(i);
            View itemv = inflater.inflate(R.layout.file_browser_include_address_item, null);

            ImageView rightIv = (ImageView) itemv.findViewById(R.id.rightArrowIv);
            ImageView iconIv = (ImageView) itemv.findViewById(R.id.iconIv);
            TextView nameTv = (TextView) itemv.findViewById(R.id.nameTv);
            String name = item.getName();
            // The root File has an empty name, so its path "/" is shown instead.
            if (TextUtils.isEmpty(name)) {
                name = item.getPath();
            }
            nameTv.setText(name);

            iconIv.setVisibility(View.GONE);
            // The first crumb has no leading arrow, and the last crumb (the current folder) is
            // drawn in green.
            if (i == 0) {
                rightIv.setVisibility(View.GONE);
            }

            itemv.setTag(item);
            itemv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null && v.getTag() instanceof File) {
                        String p = ((File) v.getTag()).getPath();
                        ftpClient.enqueueTask(new ChangeDirectoryTask(p));
                    }
                }
            });
            if (i == patharray.size() - 1) {
                nameTv.setTextColor(0xFF3C9B6F);
            }
            ViewUtil.setViewSelector(itemv, this);
            pathContainer.addView(itemv);
        }

        // Scrolls after layout so the deepest crumb is visible.
        pathScrollView.post(new Runnable() {
            @Override
            public void run() {
                pathScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Maps toolbar button ids to actions. Button 10 connects or asks to disconnect depending on
     * its checked state. Button 13 runs onRefresh on the app's background executor. Button 12
     * toggles multi-select only while connected and then sets its checked state from the result.
     */
    private void initToolbarListener() {
        toolbarLayout.setOnTabClickListener(new FtpToolbarLayout.OnTabClickListener() {

            @Override
            public void onTabClick(int id, ToolbarButton tb) {
                switch (id) {
                case 10: //host connection
                    if (tb.isChecked()) {
                        confirmDisconnect();
                    } else {
                        connect();
                    }
                    break;
                case 11: //finish
                    confirmClose();
                    break;
                case 15: //create a folder
                    createFolder();
                    break;
                case 13: //refresh current folder
                {
                    ImageViewerApp.getInstance();
                    ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
                        @Override
                        public void run() {
                            onRefresh();
                        }
                    });
                }
                break;
                case 12: //toggle multi select
                    if (ftpClient.isConnected()) {
                        boolean checked = toggleMultiSelect();
                        toolbarLayout.setCheckButton(12, checked);
                    }
                    break;
                case 14: //delete files
                    deleteFiles(null);
                    break;
                case 16: //upload files
                    uploadFiles(null);
                    break;
                case 17: //download files
                    downloadFile(null);
                    break;
                default:
                    break;
                }
            }

        });

    }

    private void initShortcuts() {
        // Starts the spinner with a single Root shortcut. The spinner tag is still unset, so this
        // first selection does not move the remote directory.
        int code = 0;
        if (isLargeScreen) {
            code = 2;
        }

        //initialize shortcut adapter
        shortCutAdapter = new ShortCutAdapter(this, 3, true);
        shortCutSpinner.setAdapter(shortCutAdapter);
        ArrayList<ShortcutItem> array = new ArrayList<ShortcutItem>();

        //add system root directory
        File sysRoot = new File("/");
        ShortcutItem tfi = new ShortcutItem(StorageType.SYSTEM_ROOT, "Root", sysRoot.getAbsolutePath(), DialogHelper.getDataUsageIcon(code));
        array.add(tfi);

        shortCutAdapter.replaceItems(array);
        if (array.size() > 0) {
            shortCutSpinner.setSelection(0);
        }
        array.clear();

        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The listener acts only when the tag holds an index that differs from the new
                // position, and only for folder or root shortcuts. Code selections set the tag
                // first, so only user picks navigate.
                Object obj = shortCutSpinner.getTag();
                if (obj != null && obj instanceof Integer) {
                    int sel = (Integer) obj;
                    if (sel != position) {
                        ShortcutItem item = (ShortcutItem) shortCutAdapter.getItem(position);
                        if (item != null && (item.storageType == StorageType.NORMAL_FOLDER || item.storageType == StorageType.SYSTEM_ROOT)) {
                            String targetDir = item.path;
                            ftpClient.enqueueTask(new ChangeDirectoryTask(targetDir));
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

    }

    /**
     * Opens a local file by its type code, per the inline comments: image, audio and video by high
     * nibble, text for 0x60 and 0x61, other documents in the 0x60 group, PDF 0x21, APK 0x23, data
     * 0x24. Codes whose high nibble is 0x50 are not opened. Code files go through an encoding
     * check first when previews are on.
     */
    public void openFile(final File file, String ext, int typeCode) {
        if (typeCode == 0x20) {
            FileIntentHelper.openFlash(this, file, true);
        } else if ((typeCode & 0xF0) == 0x10) {
            FileIntentHelper.openImageViewer(this, file, true);
        } else if ((typeCode & 0xF0) == 0x30) {
            FileIntentHelper.openAudio(this, file, true);
        } else if ((typeCode & 0xF0) == 0x40) {
            FileIntentHelper.openVideo(this, file, true);
        } else if ((typeCode & 0xF0) != 0x50) {
            if (typeCode == 0x60 || typeCode == 0x61) { //text
                FileIntentHelper.openText(this, file, true);
            } else {
                if ((typeCode & 0xF0) == 0x60) { //other document
                    FileIntentHelper.openOfficeDocument(this, file, typeCode, true);
                    return;
                }
                if (typeCode == 0x21) { //pdf
                    FileIntentHelper.openPdf(this, file, true);
                    return;
                }

                if (typeCode == 0x23) { //apk
                    FileIntentHelper.openApk(this, file, false);
                } else if (typeCode == 0x24) { //data
                    FileIntentHelper.openWithChooser(this, file, false);
                } else {
                    //code files
                    if (FileIntentHelper.isCodeFile(ext)) {
                        if (!AppSettings.getInstance().showPreview) {
                            FileIntentHelper.openWithAnyApp(this, file, true);
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkEncoding(file);
                            }
                        });
                    } else {
                        FileIntentHelper.openWithAnyApp(this, file, false);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The filter button's tag holds the visible state, and no tag counts as hidden, so the
        // first press shows the filter. The watcher is removed before it is added so it is never
        // registered twice. Hiding removes it before clearing the text, then runs an empty filter
        // that clears all highlights.
        if (v == filterButton) {
            boolean newState = true;
            Object obj = filterButton.getTag();
            if (obj != null && obj instanceof Boolean) {
                newState = !(Boolean) obj;
            }

            if (newState) { //show
                filterButton.setImageDrawable(getResources().getDrawable(filterOnIcon));
                filterMoveLayout.setVisibility(View.VISIBLE);
                filterEditText.setVisibility(View.VISIBLE);
                filterEditText.removeTextChangedListener(filterWatcher);
                filterEditText.addTextChangedListener(filterWatcher);
                KeyboardUtils.showKeyboard(this, filterEditText, true);
            } else { //hide
                filterButton.setImageDrawable(getResources().getDrawable(filterOffIcon));
                filterMoveLayout.setVisibility(View.GONE);
                filterEditText.setVisibility(View.GONE);
                filterEditText.removeTextChangedListener(filterWatcher);
                lastFilterText = "";
                filterEditText.setTag(null);
                filterEditText.setText("");
                KeyboardUtils.hideKeyboard(this, filterEditText);
                startFilter("");
            }

            filterButton.setTag(newState);
        } else if (filterMoveLayout == v) {
            //move to next matched item
            if (filterTask != null) {
                filterTask.selectNextMatch();
            }
        } else if (v == popupMenuButton) {
            try {
                showSelectMenu();
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        } else if (v == shortCutButton) {
            shortCutSpinner.performClick();
        }
    }

    /**
     * Called by the swipe gesture or, from the toolbar, on a background thread. It lists the
     * current directory again with ChangeDirectoryTask("."), and does nothing when finishing or
     * disconnected.
     */
    @Override
    public void onRefresh() {
        try {
            if (isFinishing()) {
                return;
            }
            if (!ftpClient.isConnected()) {
                return;
            }
            saveScrollState();
            ftpClient.enqueueTask(new ChangeDirectoryTask("."));
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * After confirmation, disconnects and unchecks the connection button. Nothing happens if the
     * client is already disconnected.
     */
    protected void confirmDisconnect() {
        DialogHelper.showYesNoDialogSimple(this, getString(R.string.notice_caption), getString(R.string.msg_disconnect_question),
                new TaskWithExtras<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                        if (result) {
                            if (ftpClient.isConnected()) {
                                disconnect();
                                toolbarLayout.setCheckButton(10, false);
                            }
                        }
                    }
                });
    }

    protected void connect() {
        connectToServer();
    }

    /**
     * Yes finishes the activity. Either answer dismisses any wait dialog.
     */
    protected void confirmClose() {
        DialogHelper.showYesNoDialogSimple(FtpRemoteSiteActivity.this, getString(R.string.notice_caption), getString(R.string.msg_close_question),
                new TaskWithExtras<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                        if (result) {
                            if (isFinishing()) {
                                return;
                            }

                            finish();
                        }

                        dismissProgress();
                    }
                });
    }

    /**
     * Flips the mode and returns the new state, which the caller uses to set toolbar button 12.
     * Leaving the mode clears selections through disableMultiSelect(true).
     */
    public boolean toggleMultiSelect() {
        multiSelect = !multiSelect;

        if (multiSelect) {
            setBottomBarVisible(true);

            ToastUtil.showToastWithDuration(this, getString(R.string.msg_multi_select_on), Toast.LENGTH_SHORT);
        } else {
            disableMultiSelect(true);
        }

        return multiSelect;
    }

    /**
     * The dialog's five values replace the saved search fields. When the case flag is "true", the
     * name, extension and path criteria select through selectByFilter. Otherwise the type alone
     * selects everything, all files or all folders. For "all", allSelected is forced false so
     * toggleSelectAll selects rather than deselects.
     */
    public void showFileSelectDialog() {
        DetailedSelectDialog.show(this, getString(R.string.file_select_opt), searchType, searchCaseFlag, searchName, searchExt, searchPath, new TaskWithExtras<String[]>() {
            @Override
            public void run(String[] values) {
                if (values == null || values.length != 5) {
                    return;
                }

                searchType = values[0];
                searchCaseFlag = values[1];
                searchName = values[2];
                searchExt = values[3];
                searchPath = values[4];

                if ("true".equals(searchCaseFlag)) {
                    selectByFilter(searchType, searchName, searchExt, searchPath);
                } else {
                    if ("all".equals(searchType)) { //select all files & folder
                        allSelected = false;
                        toggleSelectAll();
                    } else if ("file".equals(searchType)) { //select all files
                        selectFiles();
                    } else if ("folder".equals(searchType)) { //select all folders
                        selectFolders();
                    }
                }
            }
        });
    }

    /**
     * Hides the command bar and shows the "multi-select off" toast. Item selected flags are
     * cleared only when useAnimation is true. Listing reloads pass false, since the entries are
     * replaced anyway.
     */
    private void disableMultiSelect(boolean useAnimation) {
        if (commandLayout.getVisibility() == View.VISIBLE) {
            //hide bottom bar
            setBottomBarVisible(false);
        }
        ToastUtil.showToastWithDuration(this, getString(R.string.msg_multi_select_off), Toast.LENGTH_SHORT);

        if (useAnimation && fileAdapter != null) {
            fileAdapter.clearSelection();
            fileAdapter.notifyDataSetChanged();
        }

        allSelected = false;
        multiSelect = false;
    }

    /**
     * Joins the buffered log lines into one dialog. Nothing is shown when the buffer is empty.
     */
    public void showLog() {
        try {
            Iterator iter = logBuffer.iterator();
            StringBuilder sb = new StringBuilder();
            while (iter.hasNext()) {
                String msg = (String) iter.next();
                sb.append(msg + "\n");
            }
            if (sb.length() > 0) {
                FileIntentHelper.showErrorDialog(FtpRemoteSiteActivity.this, getString(R.string.ftp_menu_item_showlog), sb.toString());
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    public void clearLog() {
        DialogHelper.showYesNoDialogSimple(this, getString(R.string.notice_caption), getString(R.string.msg_delete_qustion), new TaskWithExtras<Boolean>() {
            @Override
            public void run(Boolean yes) {
                if (yes) {
                    try {
                        logBuffer.clear();
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentHelper.applyLocaleOverride(FtpRemoteSiteActivity.this);
    }

    /**
     * Request code 1 returns a chosen local folder. A valid folder is saved as the download folder
     * and the pending download runs again. A cancelled result only clears pendingItem.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        if (1 == requestCode) { //folder select
            if (resultCode == Activity.RESULT_OK) {
                String filePath = result.getStringExtra("extra_selected_folder");
                if (StringUtils.isNotEmpty(filePath)) {
                    File selectedFolder = new File(filePath);
                    if (selectedFolder.isDirectory() && selectedFolder.exists()) {
                        PreferenceStore.setString(this, downloadDirKey, filePath);
                        downloadFile(pendingItem);

                        //reset pending item
                        pendingItem = null;
                    }
                }
            } else {
                //reset pending item
                pendingItem = null;
            }
        }
    }

    /**
     * The lock is created on first use and is not reference-counted, so a single release in
     * onDestroy undoes any number of acquires.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            //lazy loading: first call, create wakeLock via PowerManager.
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (fullAwake) {
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, wakeLockTag);
            } else {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            }
            wakeLock.setReferenceCounted(false);
        }

        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void setBottomBarVisible(boolean visible) {
        if (visible) {
            commandLayout.setVisibility(View.VISIBLE);
        } else {
            commandLayout.setVisibility(View.GONE);
        }
    }

    /**
     * toggle all item selection
     */
    private void toggleSelectAll() {
        // Enters multi-select first through the toolbar button so the button and the flag agree.
        // It then selects all or clears all based on allSelected, and flips allSelected
        // afterwards.
        if (!multiSelect) {
            toolbarLayout.performButtonClick(12);
        }

        if (fileAdapter != null) {
            //select all or unselect all
            if (!allSelected) {
                fileAdapter.selectAllItems();
            } else {
                fileAdapter.clearSelection();
            }
            fileAdapter.notifyDataSetChanged();
        }

        allSelected = !allSelected;
    }

    /**
     * select all files
     */
    private void selectFiles() {
        // Selects every file and deselects every folder, entering multi-select first if needed.
        if (!multiSelect) {
            toolbarLayout.performButtonClick(12);
        }

        if (fileAdapter != null) {
            fileAdapter.selectNonDirectories();
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * select all folders
     */
    private void selectFolders() {
        // Selects every folder and deselects every file, entering multi-select first if needed.
        if (!multiSelect) {
            toolbarLayout.performButtonClick(12);
        }

        if (fileAdapter != null) {
            fileAdapter.selectDirectories();
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * select by filter
     */
    private void selectByFilter(String type, String name, String ext, String path) {
        // Applies the detailed criteria to the selection, entering multi-select first if needed.
        if (!multiSelect) {
            toolbarLayout.performButtonClick(12);
        }

        if (fileAdapter != null) {
            fileAdapter.applySelectFilter(type, name, ext, path);
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * start filter list
     */
    private synchronized void startFilter(String text) {
        // Debounces typing. A pending start and any running FilterTask are cancelled, then a new
        // start is scheduled 100 ms later. Synchronized with filterRunnable so filterText and
        // filterTask change together.
        stopFilter();

        filterText = text;
        filterEditText.postDelayed(filterRunnable, 100);
        filterPending.set(true);
    }

    /**
     * stop filter list if filtering now
     */
    private synchronized void stopFilter() {
        // Removing the posted runnable before cancelling the task keeps a queued start from
        // replacing a cancelled task.
        filterEditText.removeCallbacks(filterRunnable);
        if (filterTask != null) {
            filterTask.cancelFilter();
            filterTask = null;
        }
        filterPending.set(false);
    }

    /**
     * Creates the FilterTask for the latest filterText under the activity lock, so stopFilter can
     * cancel it.
     */
    private Runnable filterRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (FtpRemoteSiteActivity.this) {
                filterTask = new FilterTask(filterText);
                filterTask.startTask(new Void[] { null });
            }
        }
    };

    /**
     * Renders items. The view fields are scratch space reassigned in each getView and hold no
     * state between rows.
     */
    private class FileListAdapter extends BaseAdapter {
        private ImageView iconView;
        private TextView sizeView;
        private TextView nameView;
        private TextView infoView;
        private ImageView checkView;
        private ColorStateList nameColors;

        public FileListAdapter() {
        }

        @Override
        public int getCount() {
            // Consumes the flag set by setLoading. For example, after onFileListLoaded calls
            // setLoading(true), the next getCount triggers exactly one extra notifyDataSetChanged.
            if (dataChanged.get()) {
                dataChanged.set(false);
                notifyDataSetChanged();
            }
            return items.size();
        }

        @Override
        public Object getItem(int index) {
            // Out-of-range positions return null, which click handlers and getView check for.
            return (index < 0 || index >= items.size()) ? null : items.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            RelativeLayout row;
            if (convertView == null) {
                // The layout is picked only when a row is inflated. Recycled rows keep the layout
                // they were made with.
                int layoutId = viewMode == 1 ? R.layout.ftp_file_browser_item_fullname : R.layout.ftp_file_browser_item;
                row = (RelativeLayout) inflater.inflate(layoutId, parent, false);
            } else {
                row = (RelativeLayout) convertView;
            }

            final FileEntry item = (FileEntry) getItem(pos);
            if (item != null) {
                if (!item.infoLoaded) { //set display info
                    fillFileInfo(item, viewMode);
                }

                // Filter matches get the highlight color. Other rows have any background removed
                // so recycled rows don't keep an old highlight.
                if (item.highlighted) {
                    row.setBackgroundColor(highlightColor);
                } else if (row.getBackground() != null) {
                    row.setBackgroundDrawable(null);
                }

                iconView = (ImageView) row.findViewById(R.id.file_icon);
                sizeView = (TextView) row.findViewById(R.id.file_size);
                nameView = (TextView) row.findViewById(R.id.file_name);
                infoView = (TextView) row.findViewById(R.id.file_info);
                checkView = (ImageView) row.findViewById(R.id.file_selchk);

                // The default name colors are captured once so each row can return to them after
                // the special folder color below.
                if (nameColors == null) {
                    nameColors = nameView.getTextColors();
                }

                nameView.setText(item.displayName);
                nameView.setTextColor(nameColors);
                if (item.entryType == 1) { //file
                    //set icon image
                    fileIcons.showIcon(iconView, item.typeCode);
                    sizeView.setText(item.sizeText);
                    sizeView.setVisibility(View.VISIBLE);
                    infoView.setText(item.dateText);
                    infoView.setVisibility(View.VISIBLE);
                } else if (item.entryType == 2) { //folder
                    iconView.setImageDrawable(fileIcons.folderIcon);
                    sizeView.setVisibility(View.INVISIBLE);
                    infoView.setText(item.dateText);
                    infoView.setVisibility(View.VISIBLE);

                    //mark the folder at the saved position
                    if (savedExtra == pos) {
                        nameView.setTextColor(0xFFC0AA2C);
                    }
                } else {
                    iconView.setImageDrawable(fileIcons.unknownIcon);
                    sizeView.setVisibility(View.INVISIBLE);
                    infoView.setVisibility(View.INVISIBLE);
                }

                // Check marks show only in multi-select mode, so selected flags left over after
                // leaving the mode are not drawn.
                if (multiSelect && item.selected) {
                    checkView.setVisibility(View.VISIBLE);
                } else {
                    checkView.setVisibility(View.GONE);
                }
            }

            return row;
        }

        /**
         * deselect all items
         */
        public void clearSelection() {
            // Clears the selected flag of every entry without redrawing. Callers call
            // notifyDataSetChanged.
            for (final FileEntry item : items) {
                item.selected = false;
            }
        }

        /**
         * select all items
         */
        public void selectAllItems() {
            // Selects all files and folders except "." and "..", leaving entries of other types as
            // they are.
            for (final FileEntry item : items) {
                if (item.entryType == 2 || item.entryType == 1) {
                    String name = item.getName();
                    if (item.entryType == 2 && (name.equals(".") || name.equals(".."))) { //제외
                    } else {
                        item.selected = true;
                    }
                }
            }
        }

        /**
         * select files only
         */
        public void selectNonDirectories() {
            // Files become selected and folders deselected, while "." and ".." keep their current
            // flag.
            for (final FileEntry item : items) {
                String name = item.getName();
                if (item.entryType == 2 && (name.equals(".") || name.equals(".."))) { //제외
                } else {
                    if (item.entryType != 2) {
                        item.selected = true;
                    } else {
                        item.selected = false;
                    }
                }
            }
        }

        /**
         * select directories only
         */
        public void selectDirectories() {
            // Folders become selected and files deselected, while "." and ".." keep their current
            // flag.
            for (final FileEntry item : items) {
                String name = item.getName();
                if (item.entryType == 2 && (name.equals(".") || name.equals(".."))) { //제외
                } else {
                    if (item.entryType == 2) {
                        item.selected = true;
                    } else {
                        item.selected = false;
                    }
                }
            }
        }

        /**
         * select by filter
         */
        public void applySelectFilter(String type, String name, String ext, String path) {
            // Within the chosen type, an entry is selected when any non-empty criterion matches,
            // and entries of the other type are deselected. The entry name is lower-cased before
            // comparing, but the criteria are used as given. For example "Report.PDF" with
            // extension "pdf" becomes "report.pdf" and matches. The path criterion is tested as a
            // substring of the name.
            if ("all".equals(type)) {
                for (final FileEntry item : items) {
                    String aname = item.getName();
                    if (item.entryType == 2 && (aname.equals(".") || aname.equals(".."))) { //제외
                    } else {
                        item.selected = false;
                        if (name.length() > 0) {
                            if (item.getName().toLowerCase().startsWith(name)) {
                                item.selected = true;
                            }
                        }
                        if (ext.length() > 0) {
                            if (item.getName().toLowerCase().endsWith(ext)) {
                                item.selected = true;
                            }
                        }
                        if (path.length() > 0) {
                            if (item.getName().toLowerCase().contains(path)) {
                                item.selected = true;
                            }
                        }
                    }
                }
            } else if ("file".equals(type)) {
                for (final FileEntry item : items) {
                    String aname = item.getName();
                    if (item.entryType == 2 && (aname.equals(".") || aname.equals(".."))) { //제외
                    } else {
                        item.selected = false;
                        if (item.entryType != 2) {
                            if (name.length() > 0) {
                                if (item.getName().toLowerCase().startsWith(name)) {
                                    item.selected = true;
                                }
                            }
                            if (ext.length() > 0) {
                                if (item.getName().toLowerCase().endsWith(ext)) {
                                    item.selected = true;
                                }
                            }
                            if (path.length() > 0) {
                                if (item.getName().toLowerCase().contains(path)) {
                                    item.selected = true;
                                }
                            }
                        }
                    }
                }
            } else if ("folder".equals(type)) {
                for (final FileEntry item : items) {
                    String aname = item.getName();
                    if (item.entryType == 2 && (aname.equals(".") || aname.equals(".."))) { //제외
                    } else {
                        item.selected = false;
                        if (item.entryType == 2) {
                            if (name.length() > 0) {
                                if (item.getName().toLowerCase().startsWith(name)) {
                                    item.selected = true;
                                }
                            }
                            if (ext.length() > 0) {
                                if (item.getName().toLowerCase().endsWith(ext)) {
                                    item.selected = true;
                                }
                            }
                            if (path.length() > 0) {
                                if (item.getName().toLowerCase().contains(path)) {
                                    item.selected = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Only records that a refresh is owed. The refresh itself happens on the next getCount.
         */
        public void setLoading(boolean loading) {
            dataChanged.set(loading);
        }
    }

    /**
     * Highlights entries matching the filter text in the background, then redraws and scrolls to
     * the first match. It keeps matching positions sorted so the next-match button can move
     * through them in order.
     */
    private class FilterTask extends CommonTask<Void, Void, Void> {

        private boolean filterCancelled = false;
        private SortedSet<Integer> matchPositions = new TreeSet<Integer>();
        private int currentMatch = -1;
        private String filterText;

        public FilterTask(String text) {
            // Lower-cased once here. The comparisons in matchesFilter also ignore case.
            filterText = text.toLowerCase();
        }

        private boolean shouldStop() {
            // Checked before and during the scan and again after it, so a replaced or cancelled
            // task stops touching the list.
            return (filterCancelled || isCancelled() || isFinishing());
        }

        /**
         * Runs once. Clearing the positions stops a late selectNextMatch on this task from
         * scrolling.
         */
        public void cancelFilter() {
            if (!filterCancelled) {
                filterCancelled = true;
                this.cancel(true);
                matchPositions.clear();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (shouldStop()) {
                return null;
            }
            try {
                // An empty filter skips the scan, and onPostExecute clears the highlights instead.
                if (StringUtils.isNotEmpty(filterText)) {
                    for (int i = 0; i < fileAdapter.getCount(); i++) {
                        final FileEntry item = (FileEntry) fileAdapter.getItem(i);
                        if (shouldStop()) {
                            return null;
                        }
                        String aname = item.getName();
                        if (matchesFilter(aname, filterText)) {
                            item.highlighted = true;
                            matchPositions.add(i);
                        } else {
                            item.highlighted = false;
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
            return null;
        }

        private boolean matchesFilter(String name, String filter) {
            boolean match = false;

            // The mode comes from AppSettings: 0 is prefix, 1 is contains, 2 is suffix, and any
            // other value matches nothing. initViews sets it to 1.
            switch (AppSettings.getInstance().vibration) {
            case 0:
                match = StringUtils.startsWith(name, filter, true); // 시작 문자열
                break;
            case 2:
                match = StringUtils.endsWith(name, filter, true); // 끝 문자열
                break;
            case 1:
                match = StringUtils.containsIgnoreCase(name, filter); // 포함 문자열
                break;
            default:
                break;
            }

            return match;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (shouldStop()) {
                return;
            }
            // Removes every highlight when the filter is empty, since the scan was skipped and old
            // flags would stay.
            boolean emptyFilter = TextUtils.isEmpty(filterText);
            try {
                if (emptyFilter) { //모든 아이템 하일라이트 제거
                    for (int i = 0; i < fileAdapter.getCount(); i++) {
                        FileEntry item = (FileEntry) fileAdapter.getItem(i);
                        item.highlighted = false;
                    }
                }

                synchronized (FtpRemoteSiteActivity.this) {
                    try {
                        fileAdapter.notifyDataSetChanged();

                        //move to first item
                        if (matchPositions.size() > 0) {
                            // Starts at the lowest matching position.
                            currentMatch = matchPositions.first();
                            scrollToPosition(currentMatch);
                        }
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }

        public void selectNextMatch() {
            // Moves to the match after currentMatch, wrapping to the first. For positions {3, 7,
            // 12} and current 12, the next is 3. If currentMatch is no longer a match, it starts
            // again from the first.
            int sz = matchPositions.size();

            if (sz > 0) {
                try {
                    if (matchPositions.contains(currentMatch)) {
                        for (Iterator<Integer> it = matchPositions.iterator(); it.hasNext();) {
                            int pos = it.next();
                            if (pos == currentMatch) {
                                if (it.hasNext()) {
                                    currentMatch = it.next();
                                } else {
                                    currentMatch = matchPositions.first();
                                }
                                break;
                            }
                        }
                    } else {
                        currentMatch = matchPositions.first();
                    }

                    scrollToPosition(currentMatch);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        }

        private void scrollToPosition(final int position) {
            // Posted 100 ms later so the redraw from onPostExecute is applied before setSelection.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    if (listView != null) {
                        listView.setSelection(position);
                    }
                }
            }, 100);
        }
    }

    /**
     * Starts filtering only when the text actually changed, comparing against lastFilterText, so
     * repeated callbacks with the same text don't restart it.
     */
    private class FilterTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            if (!text.equals(lastFilterText)) {
                lastFilterText = text;
                startFilter(text);
            }
        }
    }

    /**
     * Detects the file's text encoding in the background, then opens the file with it. A null or
     * empty result opens nothing. The task is kept so disconnect can stop it.
     */
    void checkEncoding(final File file) {
        encodingTask = new EncodingCheckerTask(this, file, new TaskWithExtras<String>() {

            @Override
            public void run(String encoding) {
                if (isFinishing()) {
                    return;
                }
                if (StringUtils.isNotEmpty(encoding)) {
                    FileIntentHelper.openTextWithEncoding(FtpRemoteSiteActivity.this, file, encoding, true);
                }
            }
        });
        encodingTask.start();
    }

    /**
     * Stops a running encoding check and drops the reference so it is not stopped twice.
     */
    private void cancelEncodingCheck() {
        if (encodingTask != null) {
            encodingTask.stop();
            encodingTask = null;
        }
    }
}
