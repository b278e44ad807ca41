package org.test.flashtest.browser;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileFilter;
import org.dalvero.zippertools.R;
import org.test.flashtest.bookmark.ShortcutActivity;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.CopyTypeDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.folder.FolderMediaScanDialog;
import org.test.flashtest.browser.dialog.folder.FolderRemoveDataInMediaDBDialog;
import org.test.flashtest.browser.dialog.folder.MediaScannerSelectDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.mediascan.MediaScanUtil;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.tutorial.zipfileguide.HelpUseGuideAct;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUriUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.viewer.comic.ComicViewerActivity;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;

public class FileBrowserActivity extends ScrollKeepActivity implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, DropListener {

    private EditText filterEdit;
    private ViewGroup headerLayout;
    private ViewGroup footerLayout;
    private Button menuButton;

    private HorizontalScrollView pathScroll;
    private LinearLayout pathLayout;

    private DirectoryAdapter2 listAdapter;
    private DirectoryAdapter gridAdapter;

    public File currentDir;

    private ContextMenuDialog contextMenuDialog;
    private TaskWithExtras<Integer> contextMenuCallback;

    private boolean selectionMode;

    private File rootDir;

    private String lastPath;
    private String lastPath2;

    private boolean autoOpened;

    private MediaEventReceiver mediaReceiver;

    /**
     * Accepts every name that does not start with a dot, so ".nomedia" is rejected and "a.txt"
     * kept. A null or empty name is accepted.
     */
    public static class HiddenFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            String fn = file.getName();
            // Codes 85 and 86 fall in the 80 and 16 groups but do nothing apart from the shared
            // reset.
            if (fn == null || fn.length() < 1 || fn.charAt(0) != '.') {
                return true;
            }
            return false;
        }
    }

    /**
     * Shared by all context menu picks for the 500 ms debounce.
     */
    private long lastClickTime = 0;

    private boolean isDarkTheme = false;

    /**
     * Listens for eject, removal, unmount and share of storage.
     */
    private class MediaEventReceiver extends BroadcastReceiver {
        public IntentFilter createMediaFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file: URI as data. A filter without this scheme would not
            // match intents that have data.
            intentFilter.addDataScheme("file");
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorLogger.logMessage("FileBrowserActivity",
                    "Received MEDIA event: " + intent);
            // Events that arrive while the activity is finishing are ignored.
            if (FileBrowserActivity.this.isFinishing()) {
                return;
            }
            // The event's path is not checked, so a change on any volume reopens the saved folder.
            openSavedFolder();
        }
    }

    // Re-applies the name filter whenever the filter text really changes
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
            // The filter is applied again only when the text differs from filterText. Setting the
            // same text again does not refilter.
            if (!text.equals(filterText)) {
                filterText = text;
                applyNameFilter(text);
            }
        }
    }

    public enum StorageType {
        System, Device, SDCard, USB
    }

    /**
     * Closes any open context menu before building a new one, so at most one stays on screen.
     */
    private void showContextMenu() {
        if (contextMenuDialog != null) {
            try {
                // dismiss may throw if the old dialog's window is already gone. The error is
                // logged so a new menu still opens.
                contextMenuDialog.dismiss();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
        // The callback is created once and reused by every dialog built here. It reads the tagged
        // item from whichever dialog is current when a choice arrives.
        if (contextMenuCallback == null) {
            contextMenuCallback = new TaskWithExtras<Integer>() {
                @Override
                public void run(Integer res) {
                    // The scroll position is saved before any action, so a listing that gets
                    // reloaded can return to the same place.
                    saveScrollState();
                    // A null result means the menu closed without a choice.
                    if (res == null) {
                        FileBrowserActivity.this.contextMenuDialog.reset();
                    } else {
                        // Picks less than 500 ms after the last accepted one are dropped. Only
                        // accepted picks update lastClickTime, so picks at 1000 ms and 1300 ms run
                        // the first only. A dropped pick also returns before the reset at the end.
                        long time = System.currentTimeMillis();
                        if (time - lastClickTime < 500) { // 0.5초내에 클릭되었으면 무시함
                            return;
                        }
                        lastClickTime = time;
                        // Menu codes are grouped by their high four bits. 16 (0x10) and 80 (0x50)
                        // act on the one item stored as the dialog's tag, 48 (0x30) acts on the
                        // marked items, and 64 (0x40) opens the tagged file with another app. For
                        // example, 19 & 0xf0 = 16 and 87 & 0xf0 = 80.
                        if ((res & 0xf0) == 16 || (res & 0xf0) == 80) {
                            final FileItem fitem = (FileItem) contextMenuDialog.getTag();
                            // If any item is marked in the adapter for the current view mode (0 is
                            // the list, anything else the grid), delete goes through
                            // confirmDelete. Otherwise the tagged item is deleted directly.
                            if (19 == res) {
                                boolean hasselitem = false;
                                if (viewMode == 0) {
                                    for (FileItem fitem1 : listAdapter.items) {
                                        if (fitem1.marked) {
                                            hasselitem = true;
                                            break;
                                        }
                                    }
                                } else {
                                    for (FileItem fitem1 : gridAdapter.items) {
                                        if (fitem1.marked) {
                                            hasselitem = true;
                                            break;
                                        }
                                    }
                                }
                                if (hasselitem) {
                                    confirmDelete(fitem);
                                    return;
                                }
                                deleteItem(fitem);
                            } else if (20 == res) {
                                renameFile(fitem, true, null);
                            } else if (25 == res) {
                                showUnzipDialog(fitem);
                            } else if (23 == res) {
                                sendFiles(fitem, false);
                            } else if (80 == res) {
                                sendFiles(fitem, true);
                            } else if (81 == res) {
                                openFile(fitem);
                            } else if (24 == res) {
                                archiveFile(fitem);
                            } else if (16 == res) {
                                // 사용자선택을 받음
                                if (AppSettings.getInstance().orientation == 0) {
                                    CopyTypeDialog selDlg = new CopyTypeDialog();
                                    selDlg.show(FileBrowserActivity.this, getString(R.string.popup_menitem_copy),
                                            new ResultCallback<Integer>() {
                                                @Override
                                                public void accept(Integer type) {
                                                    // The dialog answer can arrive after the activity
                                                    // started finishing. A null type means the dialog
                                                    // closed without a choice.
                                                    if (isFinishing()) return;
                                                    if (type == null) return;

                                                    if (type == 2) {
                                                        selectForCopy(fitem);
                                                    } else {
                                                        copyFile(fitem);
                                                    }
                                                }
                                            }
                                    );
                                } else if (AppSettings.getInstance().orientation == 2) {
                                    selectForCopy(fitem);
                                } else {
                                    copyFile(fitem);
                                }
                            } else if (85 == res) {
                                // nothing to do
                            } else if (17 == res) {
                                // 설저파일에 없으면 이동시키기에 대한 설명서를 보여준다.
                                if (!AppSettings.getInstance().keepScreenOn
                                        && !(new File(StoragePaths.rootPath,
                                        ".moveExplain")).exists()) {
                                    Intent i = new Intent(FileBrowserActivity.this,
                                            HelpUseGuideAct.class);
                                    i.putExtra("intent_help_type", 2);
                                    // Request code 1 is passed, so the guide's result comes back
                                    // through onActivityResult.
                                    startActivityForResult(i, 1);
                                    return;
                                }

                                // 사용자선택을 받음
                                if (AppSettings.getInstance().orientation == 0) {
                                    CopyTypeDialog selDlg = new CopyTypeDialog();
                                    selDlg.show(FileBrowserActivity.this, getString(R.string.popup_menitem_move),
                                            new ResultCallback<Integer>() {
                                                @Override
                                                public void accept(Integer type) {
                                                    if (isFinishing()) return;
                                                    if (type == null) return;

                                                    if (type == 2) {
                                                        selectForMove(fitem);
                                                    } else {
                                                        moveFile(fitem);
                                                    }
                                                }
                                            }
                                    );
                                } else if (AppSettings.getInstance().orientation == 2) {
                                    selectForMove(fitem);
                                } else {
                                    moveFile(fitem);
                                }
                            } else if (86 == res) {
                                // nothing to do
                            } else if (21 == res) {
                                showDetails(fitem);
                            } else if (22 == res) {
                                // Resets before opening and then returns, so the shared reset at
                                // the end is not run a second time.
                                contextMenuDialog.reset();
                                openFileAs(fitem);
                                return;
                            } else if (30 == res) {
                                Intent i = new Intent(FileBrowserActivity.this,
                                        HexViewerActivity.class);
                                i.putExtra("filepath", fitem.path);
                                startActivity(i);
                            } else if (31 == res) {
                                resizeImages(fitem);
                            } else if (82 == res) {
                                Intent i;
                                // Devices on API 11 or newer get the fast comic viewer. Older ones
                                // get the plain viewer.
                                if (Build.VERSION.SDK_INT >= 11) {
                                    i = new Intent(FileBrowserActivity.this,
                                            ComicViewerFastActivity.class);
                                } else {
                                    i = new Intent(FileBrowserActivity.this,
                                            ComicViewerActivity.class);
                                }
                                i.putExtra("imagepath", fitem.path);
                                startActivity(i);
                            } else if (28 == res) {
                                // Shortcuts are made only for items of type 1 or 2. Bookmarks,
                                // .nomedia toggling and folder scans below accept type 2 only.
                                if (fitem.itemType == 2
                                        || fitem.itemType == 1) {
                                    ShortcutActivity.ShortcutEntry[] scItem = new ShortcutActivity.ShortcutEntry[1];
                                    Intent scIntent = ShortcutActivity.createShortcutIntent(
                                            FileBrowserActivity.this, fitem
                                            , FileBrowserActivity.this.rootDir.getAbsolutePath()
                                            , scItem);
                                    // createShortcutIntent fills scItem[0] through this
                                    // one-element array. When it is set, a pinned shortcut is
                                    // requested and the broadcast is skipped. Otherwise the
                                    // returned intent is sent as an INSTALL_SHORTCUT broadcast.
                                    if (scItem[0] != null) {
                                        ShortcutActivity.requestPinnedShortcut(FileBrowserActivity.this
                                                , scItem[0].name, scItem[0].icon, scItem[0].path, scItem[0].intent);
                                        return;
                                    }
                                    scIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                    FileBrowserActivity.this.sendBroadcast(scIntent);
                                }
                            } else if (29 == res) {
                                if (fitem.itemType == 2) {
                                    addBookmark(fitem.path
                                            , fitem.name);
                                }
                            } else if (26 == res) {
                                if (fitem.itemType == 2) {
                                    try {
                                        // Toggles the folder's .nomedia file. sortKey moves by one
                                        // with it and is decremented only when positive, so this
                                        // never drives it below zero. Removing the file offers a
                                        // media scan (true); creating it offers removal of media
                                        // data (false).
                                        if ((new File(fitem.file, ".nomedia")).exists()) {
                                            FileIntentHelper.deleteNoMediaFile(fitem.file);
                                            if (fitem.sortKey > 0) fitem.sortKey--;
                                            // The dialog opens only after the .nomedia change
                                            // succeeded. Any exception skips the dialog and the
                                            // refresh and is only logged.
                                            showMediaScanDialog(fitem.file, true);
                                        } else {
                                            FileIntentHelper.createNoMediaFile(fitem.file);
                                            fitem.sortKey++;
                                            showMediaScanDialog(fitem.file, false);
                                        }
                                        // Only the adapter for the visible view mode is refreshed
                                        // so the changed sortKey shows.
                                        if (viewMode == 0) {
                                            if (listAdapter != null) listAdapter.notifyDataSetChanged();
                                        } else {
                                            if (gridAdapter != null) gridAdapter.notifyDataSetChanged();
                                        }
                                    } catch (Exception e1) {
                                        ErrorLogger.logException(e1);
                                    }
                                }
                            } else if (88 == res) {
                                if (fitem.itemType == 2) {
                                    try {
                                        // A folder scan can throw. The error is logged and the
                                        // menu is still reset.
                                        scanMedia(fitem.file);
                                    } catch (Exception e1) {
                                        ErrorLogger.logException(e1);
                                    }
                                }
                            } else if (87 == res) {
                                // If the editor package is not installed, a dialog offers its
                                // store page. Otherwise its main activity is started explicitly
                                // with the file's URI as data.
                                if (!FileIntentHelper.hasPackageInfo(FileBrowserActivity.this,
                                        "joa.zipper.editor")) {
                                    ErrorLogger.logMessage("FileBrowserActivity", "not found abc editor");
                                    AlertDialog.Builder msg = new RoundCornerAlertDialogBuilder(FileBrowserActivity.this)
                                            .setTitle(R.string.notice_caption)
                                            .setMessage(R.string.msg_no_install_texteditor);
                                    msg.setIcon(android.R.drawable.ic_menu_help);
                                    DialogInterface.OnClickListener installListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            if (i == DialogInterface.BUTTON_POSITIVE) {
                                                Uri uri = Uri.parse("market://details?id=joa.zipper.editor");
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                try {
                                                    // FLAG_ACTIVITY_NO_HISTORY keeps the store page out
                                                    // of the back stack. A missing store app only shows
                                                    // a toast.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                    startActivity(intent);
                                                } catch (ActivityNotFoundException e) {
                                                    ToastUtil.showExceptionToast(FileBrowserActivity.this, e);
                                                } catch (NullPointerException e) {
                                                    ErrorLogger.logException(e);
                                                }
                                            }
                                        }
                                    };
                                    msg.setPositiveButton(R.string.go_market_btn, installListener);
                                    msg.setNegativeButton(R.string.ignore_btn, installListener);
                                    msg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dlg) {
                                        }
                                    });
                                    int infoIcon = DialogHelper.getInfoIcon(0);
                                    // The dark theme uses info icon 2 and the light theme icon 0.
                                    // This call replaces the help icon set earlier.
                                    msg.setIcon(isDarkTheme ? DialogHelper.getInfoIcon(2) : infoIcon);
                                    msg.show();
                                } else {
                                    Intent i = new Intent();
                                    i.setAction(Intent.ACTION_VIEW);
                                    i.setComponent(new ComponentName("joa.zipper.editor", "joa.zipper.editor.Main"));
                                    i.putExtra("extra_no_advertise", true);
                                    i.setData(Uri.parse(FileUriUtil.getUriForFile(fitem.file, i).toString()));
                                    try {
                                        startActivity(i);
                                    } catch (ActivityNotFoundException e) {
                                        ErrorLogger.logException(e);
                                    }
                                }
                            } else if (92 == res) {
                                // The item is marked only if selectionMode is on after
                                // requestMainAction(13), and only when its path is an existing
                                // file or directory.
                                requestMainAction(13);
                                if (selectionMode && (fitem.file.isFile() || fitem.file.isDirectory())) {
                                    fitem.marked = true;
                                    if (viewMode == 0) {
                                        listAdapter.notifyDataSetChanged();
                                    } else {
                                        gridAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        } else if ((res & 0xf0) == 48) {
                            if (48 == res) {
                                // 사용자선택을 받음
                                if (AppSettings.getInstance().orientation == 0) {
                                    CopyTypeDialog selDlg = new CopyTypeDialog();
                                    selDlg.show(FileBrowserActivity.this, getString(R.string.popup_menitem_copy),
                                            new ResultCallback<Integer>() {
                                                @Override
                                                public void accept(Integer type) {
                                                    if (isFinishing()) return;
                                                    if (type == null) return;

                                                    if (type == 2) {
                                                        selectForCopy(null);
                                                    } else {
                                                        copyFile(null);
                                                    }
                                                }
                                            }
                                    );
                                } else if (AppSettings.getInstance().orientation == 2) {
                                    selectForCopy(null);
                                } else {
                                    copyFile(null);
                                }
                            } else if (49 == res) {
                                // 설저파일에 없으면 이동시키기에 대한 설명서를 보여준다.
                                if (!AppSettings.getInstance().keepScreenOn) {
                                    Intent i = new Intent(FileBrowserActivity.this,
                                            HelpUseGuideAct.class);
                                    i.putExtra("intent_help_type", 2);
                                    startActivityForResult(i, 1);
                                    return;
                                }

                                // 사용자선택을 받음
                                if (AppSettings.getInstance().orientation == 0) {
                                    CopyTypeDialog selDlg = new CopyTypeDialog();
                                    selDlg.show(FileBrowserActivity.this, getString(R.string.popup_menitem_move),
                                            new ResultCallback<Integer>() {
                                                @Override
                                                public void accept(Integer type) {
                                                    if (isFinishing()) return;
                                                    if (type == null) return;

                                                    if (type == 2) {
                                                        selectForMove(null);
                                                    } else {
                                                        moveFile(null);
                                                    }
                                                }
                                            }
                                    );
                                } else if (AppSettings.getInstance().orientation == 2) {
                                    selectForMove(null);
                                } else {
                                    moveFile(null);
                                }
                            } else if (50 == res) {
                                // nothing to do
                            } else if (51 == res) {
                                // The batch delete always asks for confirmation, whether or not
                                // anything is marked.
                                confirmDelete(null);
                            } else if (53 == res) {
                                archiveFile(null);
                            } else if (52 == res) {
                                toggleSelectAll();
                            } else if (54 == res) {
                                batchRenameFiles();
                            } else if (58 == res) {
                                batchRenameWithPattern();
                            } else if (56 == res) {
                                batchUnzip();
                            } else if (55 == res) {
                                selectByCondition();
                            } else if (60 == res) {
                                sendFiles(null, true);
                            } else if (61 == res) {
                                sendFiles(null, false);
                            } else if (57 == res) {
                                batchUnzipSelected();
                            } else if (59 == res) {
                                showFileDetails();
                            } else if (62 == res) {
                                // Code 62 is in the batch group but still acts on the item stored
                                // as the dialog's tag.
                                FileItem fitem = (FileItem) contextMenuDialog.getTag();
                                moveToHiddenZone(fitem);
                            }
                        } else if ((res & 0xf0) == 64) {
                            final FileItem fitem = (FileItem) contextMenuDialog.getTag();
                            if (64 == res) {
                                FileIntentHelper.tryOpenWithCustomApp(FileBrowserActivity.this,
                                        fitem.file, true);
                            } else if (65 == res) {
                                FileIntentHelper.openImageViewer(FileBrowserActivity.this,
                                        fitem.file, true);
                            } else if (66 == res) {
                                FileIntentHelper.openAudio(FileBrowserActivity.this,
                                        fitem.file, true);
                            } else if (67 == res) {
                                FileIntentHelper.openVideo(FileBrowserActivity.this,
                                        fitem.file, true);
                            }
                        }
                        // Every handled choice ends here, except the branches that return early:
                        // the debounce, the delete confirmation, the move guide, open-as and the
                        // pinned shortcut.
                        FileBrowserActivity.this.contextMenuDialog.reset();
                    }
                }
            };
        }

        // A new dialog is built on every call with a null tag. Window features must be requested
        // before the dialog's content is set, so requestFeature comes right after construction.
        contextMenuDialog = new ContextMenuDialog(this, null,
                contextMenuCallback);
        contextMenuDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * Offers a choice between a device-wide scan (1) and a folder-level action (2). The default is
     * 2 on API 19 and newer, 1 below. For 2, isMediaScan decides between scanning base and
     * removing its media data.
     */
    private void showMediaScanDialog(final File base, final boolean isMediaScan) {
        int defItem = 1;
        if (Build.VERSION.SDK_INT >= 19) defItem = 2;
        MediaScannerSelectDialog.launch(this,
                getString(R.string.media_scanner_which_type),
                getString(R.string.media_scanner_which_type_sel_msg),
                defItem, isMediaScan,
                new Callback2<Integer, Boolean>() {
                    @Override
                    public void accept(Integer which, Boolean removeSubdir) {
                        // A null choice means the dialog was cancelled and nothing runs.
                        if (which == null) return;
                        if (which == 1) {
                            scanMedia();
                        } else if (which == 2) {
                            if (isMediaScan) {
                                String title = getString(R.string.tooltip_media_scan);
                                FolderMediaScanDialog.show(FileBrowserActivity.this,
                                        title, base, removeSubdir, new TaskWithExtras() {
                                            @Override
                                            public void run(Object result) {
                                                // The folder dialog's result is cast to Boolean and
                                                // then ignored.
                                                handleResult((Boolean) result);
                                            }

                                            public void handleResult(Boolean removeDir) {
                                            }
                                        });
                            } else {
                                showRemoveMediaDataDialog(base, removeSubdir);
                            }
                        }
                    }
                }
        );
    }

    private void scanMedia() {
        MediaScanUtil.showScanDialog(this);
    }

    /**
     * Shows the removal dialog only when base exists and is a directory. For any other path
     * nothing is shown.
     */
    @Deprecated
    private void showRemoveMediaDataDialog(File base, boolean removeSubdir) {
        if (base.exists() && base.isDirectory()) {
            FolderRemoveDataInMediaDBDialog.createAndShow(FileBrowserActivity.this,
                    getString(R.string.popup_menitem_prohibitmediascan), base,
                    removeSubdir, new TaskWithExtras() {
                        @Override
                        public void run(Object result) {
                            handleResult((Boolean) result);
                        }

                        public void handleResult(Boolean removeDir) {
                        }
                    });
        }
    }
}
