package org.test.flashtest.browser;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pelmelix.activities.SetupPasswordActivity;
import pelmelix.dialog.HiddenZoneConfirmDialog;
import pelmelix.dialog.MoveToHiddenZoneProgressDialog2;
import pelmelix.pin.PasswordStore;

import java.io.File;
import java.util.ArrayList;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.BatchFileRenameDialog;
import org.test.flashtest.browser.dialog.BatchFileRenameDialog2;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.browser.dialog.OpenAsDialog;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class FileBrowserActivity extends ScrollKeepActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, DropListener {

    private ImageView parentDirIcon;
    private ImageView clearFilterButton;
    private EditText filterEdit;
    private ViewGroup selectionBar;
    private ViewGroup bottomBar;
    private TextView copyInfoText;
    private ImageView leftIcon;
    private TextView copyOptionText;
    private LinearLayout toolbarLayout;

    private DirectoryAdapter2 listAdapter;
    private DirectoryAdapter gridAdapter;

    public File currentDir;
    private ContextMenuDialog contextMenuDialog;
    private DetailFileListTask detailListTask;

    private boolean allSelected;

    // icon provider which gives icon according to file type
    private FileIcons iconProvider;

    private BitmapDrawable checkIcon;

    private String lastPath;
    private String lastPath2;

    private boolean autoOpened;

    // progress dialog for loading a file
    private ProgressDialog progressDialog;

    // options of the detailed select dialog
    private String filterMode;
    private String hiddenFilesMode;
    private String currentKeyword;
    private String pendingKeyword;
    private String lastKeyword;

    private class MediaEventReceiver extends BroadcastReceiver {
        public IntentFilter createMediaFilter() {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_MEDIA_EJECT);
            f.addAction(Intent.ACTION_MEDIA_REMOVED);
            f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            f.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media events carry a file: URI in their data. A filter with no data scheme does not
            // match intents that have data, so without this line none of these actions would reach
            // the receiver.
            f.addDataScheme("file");
            return f;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorLogger.debug("FileBrowserActivity", "Received MEDIA event: " + intent);
            // A finishing activity ignores the event instead of reloading a folder nobody will
            // see.
            if (FileBrowserActivity.this.isFinishing()) {
                return;
            }
            // On any eject, removal, unmount or share, the listing is reloaded, because files
            // under the lost mount may no longer be reachable.
            openSavedFolder();
        }
    }

    private class FilterTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();
            // only react when the filter text really changed
            if (!text.equals(filterText)) {
                filterText = text;
                schedulePath(text);
            }
        }
    }

    public enum StorageType {
        System,
        Device,
        SDCard,
        USB
    }

    public void showFileDetails() {
        ArrayList<FileItem> files = null;
        // viewMode 0 reads the list adapter; any other value reads the grid adapter.
        if (viewMode == 0) {
            if (listAdapter != null) {
                files = listAdapter.items;
            }
        } else {
            if (gridAdapter != null) {
                files = gridAdapter.items;
            }
        }
        if (files != null && files.size() > 0) {
            // Any detail task still running is stopped before a new one replaces it. With no
            // items, or a null adapter for the current view mode, nothing starts and the old task
            // keeps running.
            if (detailListTask != null) {
                detailListTask.stopTask();
            }
            detailListTask = new DetailFileListTask(this, files);
            detailListTask.startTask((Void) null);
        }
    }

    public void batchRenameFiles() {
        ArrayList<File> marked = new ArrayList<File>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem item: listAdapter.items) {
                    // Only itemType 1 entries are collected, so marked folders are left out of
                    // this rename.
                    if (item.marked && item.itemType == 1) {
                        marked.add(item.file);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem item: gridAdapter.items) {
                    if (item.marked && item.itemType == 1) {
                        marked.add(item.file);
                    }
                }
            }
        }

        if (marked.size() == 0) {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), 0);
        } else {
            BatchFileRenameDialog.showRenameDialog(this, getString(R.string.popup_menitem_batchfilerename), marked, new TaskWithExtras() {
                @Override
                public void run(Object t) {
                    Boolean result = (Boolean) t;
                    // The folder is reloaded only on Boolean.TRUE. A null or false result leaves
                    // the listing as it is.
                    if (result != null && result) {
                        openSavedFolder();
                    }
                }
            });

        }
    }

    public void batchRenameWithPattern() {
        ArrayList<File> marked = new ArrayList<File>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem item: listAdapter.items) {
                    // Unlike batchRenameFiles, itemType 2 entries are collected as well.
                    if (item.marked && (item.itemType == 1 ||item.itemType == 2)) {
                        marked.add(item.file);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem item: gridAdapter.items) {
                    if (item.marked && (item.itemType == 1 ||item.itemType == 2)) {
                        marked.add(item.file);
                    }
                }
            }
        }

        if (marked.size() == 0) {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), 0);
        } else {
            BatchFileRenameDialog2.createDialog(this, getString(R.string.popup_menitem_batchfilerename2), marked, new TaskWithExtras() {
                @Override
                public void run(Object t) {
                    Boolean result = (Boolean) t;
                    if (result != null && result) {
                        openSavedFolder();
                    }
                }
            });

        }
    }

    public void batchUnzipSelected() {
        ArrayList<FileItem> marked = new ArrayList<FileItem>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem item: listAdapter.items) {
                    // Unreadable files are skipped even when marked. If all of them are skipped,
                    // the "no selection" toast is shown.
                    if (item.marked && item.itemType == 1 && item.file.canRead()) {
                        marked.add(item);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem item: gridAdapter.items) {
                    if (item.marked && item.itemType == 1 && item.file.canRead()) {
                        marked.add(item);
                    }
                }
            }
        }

        if (marked.size() == 0) {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), 0);
        } else {
            // Walks the marked items from last to first. Only the first call issued, for the last
            // marked item, carries the refresh callback, so openSavedFolder is requested at most
            // once for the whole batch.
            for (int i=marked.size()-1;i>=0;i--) {
                if (i == marked.size()-1) {
                    renameFile(marked.get(i), false, new Runnable() {
                        @Override
                        public void run() {
                            openSavedFolder();
                        }
                    });
                } else {
                    renameFile(marked.get(i), false, null);
                }
            }
        }
    }

    public void moveToHiddenZone(final FileItem clickedItem) {
        ArrayList<String> filter = getSelectedPaths();
        // The long-pressed item is merged into the selection only when its path is not already
        // there, so it is never moved twice.
        if (clickedItem != null) {
            if (!filter.contains(clickedItem.path)) {
                filter.add(clickedItem.path);
            }
        }

        if (filter.size() == 0) {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), 0);
        } else if(!PasswordStore.getInstance().hasPassword()){
            DialogHelper.showConfirmDialog(this,
                    getString(R.string.hidden_cabinet),
                    String.format(getString(R.string.hidden_zone_require_pincode),getString(R.string.hidden_cabinet)),
                    new TaskWithExtras() {
                        @Override
                        public void run(Object t) {
                            if (!isFinishing()) {
                                Intent settingsIntent = new Intent(FileBrowserActivity.this, SetupPasswordActivity.class);
                                startActivityForResult(settingsIntent, 200);
                            }

                        }
                    });

        } else {
            StringBuilder files = new StringBuilder();
            // Final so the nested confirm and progress callbacks can use the same File array that
            // was built for the preview.
            final File[] children = new File[filter.size()];
            for (int i=0;i<filter.size();i++) {
                children[i] = new File(filter.get(i));
                // The preview lists at most five names, one per line. With seven paths it shows
                // five "- name" lines, and "..." is appended straight after the fifth name with no
                // newline.
                if (i < 5) {
                    if (files.length() > 0) {
                        files.append("\n");
                    }
                    files.append("- " + children[i].getName());
                }
            }
            if (children.length > 5) {
                files.append("...");
            }

            HiddenZoneConfirmDialog hiddenZoneConfirmDialog = new HiddenZoneConfirmDialog();
            hiddenZoneConfirmDialog.show(this, files.toString(), new TaskWithExtras() {
                @Override
                public void run(Object t) {
                    Boolean result = (Boolean) t;
                    // check user response
                    if(result != null && result){
                        MoveToHiddenZoneProgressDialog2.showDialog(FileBrowserActivity.this, getString(R.string.to_hidden_cabinet), children, new TaskWithExtras() {
                            @Override
                            public void run(Object t) {
                                openSavedFolder();
                            }
                        });
                    }
                }
            });

        }
    }

    public void selectByCondition() {
        DetailedSelectDialog.showDialog(this, getString(R.string.file_select_opt), filterMode, hiddenFilesMode, currentKeyword, pendingKeyword, lastKeyword, new TaskWithExtras<String[]>() {
            @Override
            public void run(Object t) {
                String[] result = (String[]) t;
                // Any result that is null or does not have exactly five entries is ignored, and
                // the stored options stay unchanged.
                if (result != null && result.length == 5) {
                    filterMode = result[0];
                    hiddenFilesMode = result[1];
                    currentKeyword = result[2];
                    pendingKeyword = result[3];
                    lastKeyword = result[4];

                    // The keyword branch runs only when hiddenFilesMode is exactly the string
                    // "true". Keywords are lowercased, and a null or empty keyword is passed on as
                    // "".
                    if ("true".equals(hiddenFilesMode)) {
                        String showFiles = "";
                        String started = "";
                        String ended = "";
                        if (StringUtils.isNotEmpty(currentKeyword)) {
                            started = currentKeyword.toLowerCase();
                        }
                        if (StringUtils.isNotEmpty(pendingKeyword)) {
                            showFiles = pendingKeyword.toLowerCase();
                        }
                        if (StringUtils.isNotEmpty(lastKeyword)) {
                            ended = lastKeyword.toLowerCase();
                        }

                        applyItemInfo(filterMode, started, showFiles, ended);

                    } else {
                        if ("all".equals(filterMode)) {
                            // allSelected is reset first, so toggleSelectAll acts from the
                            // not-all-selected state whatever the previous selection was.
                            allSelected = false;
                            toggleSelectAll();
                        } else if ("file".equals(filterMode)) {
                            clearSelection();
                        } else if ("folder".equals(filterMode)) {
                            selectAllItems();
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true only when this call created and showed the dialog. A dialog that is already
     * open is reused and gives false, so a caller can tell whether it opened it.
     */
    private boolean showProgressDialog() {
        boolean newCreated = false;
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.reading_a_file));
            // Not cancelable, so it stays up until dismissProgressDialog is called.
            progressDialog.setCancelable(false);
            progressDialog.show();
            newCreated = true;
        }
        return newCreated;
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so the next showProgressDialog builds a new dialog instead of reusing the
            // dismissed one.
            progressDialog = null;
        }
    }

    public void showOptionsMenu() {
        showContextMenu();
        ArrayList<DialogItem> menuList = new ArrayList<DialogItem>();
        menuList.add(new DialogItem(getString(R.string.popup_menitem_copy), 48, null, null));
        menuList.add(new DialogItem(getString(R.string.popup_menitem_move), 49, null, null));
        menuList.add(new DialogItem(getString(R.string.popup_menitem_delete), 51, null, null));
        menuList.add(new DialogItem(getString(R.string.popup_menitem_createzip), 53, null, null));
        // "Select all" and "Deselect all" share id 52. Only the label follows allSelected, so the
        // handler for 52 decides the actual action.
        if (allSelected) {
            menuList.add(new DialogItem(getString(R.string.popup_menitem_deselectall), 52, null, null));
        } else {
            menuList.add(new DialogItem(getString(R.string.popup_menitem_selectall), 52, null, null));
        }
        menuList.add(new DialogItem(getString(R.string.popup_menitem_selectcondition), 55, null, null));
        menuList.add(new DialogItem(getString(R.string.popup_menitem_batchfilerename), 54, null, null));
        menuList.add(new DialogItem(getString(R.string.popup_menitem_batchfilerename2), 58, null, null));
        menuList.add(new DialogItem(getString(R.string.popup_menitem_batchunzip), 56, null, null));
        menuList.add(new DialogItem(getString(R.string.popup_menitem_rename), 57, null, null));
        menuList.add(new DialogItem(getString(R.string.popup_menitem_sendto), 61, null, null));
        menuList.add(new DialogItem(getString(R.string.popup_menitem_sendto_all), 60, null, null));
        menuList.add(new DialogItem(getString(R.string.popup_menitem_detail), 59, null, null));
        // The resize entry is added only when hasSelectedDirectory() returns true.
        if (hasSelectedDirectory()) {
            menuList.add(new DialogItem(getString(R.string.popup_menitem_imgresize), 31, null, null));
        }
        // Hidden-Zone, external storage only
        if (currentDir != null && currentDir.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            menuList.add(new DialogItem(getString(R.string.to_hidden_cabinet), 62, null, null));
        }
        contextMenuDialog.setTitleVisible(false);
        contextMenuDialog.setItems(menuList);
        contextMenuDialog.setTag((Object) null);
        contextMenuDialog.scrollToTop();
        // show() throws BadTokenException when the activity's window token is no longer valid. It
        // is logged so the menu call does not crash the activity.
        try {
            contextMenuDialog.show();
        } catch (WindowManager.BadTokenException e) {
            ErrorLogger.error(e);
        }
    }


    public void openFileAs(final FileItem item) {
        showOpenAsDialog(item, false);
    }

    public void showOpenAsDialog(final FileItem item, final boolean isAd) {
        String[] itemStrings = new String[]{
                getString(R.string.popup_menitem_text),
                getString(R.string.popup_menitem_image),
                getString(R.string.popup_menitem_audio),
                getString(R.string.popup_menitem_video),
                getString(R.string.popup_menitem_etc_type)};
        // Without isAd, only four choices are offered, so the "other" case (index 4) can be chosen
        // only when isAd is true.
        if (!isAd) {
            itemStrings = new String[]{
                    getString(R.string.popup_menitem_text),
                    getString(R.string.popup_menitem_image),
                    getString(R.string.popup_menitem_audio),
                    getString(R.string.popup_menitem_video)};
        }
        OpenAsDialog.show(this, "", itemStrings, item, -1, new TaskWithExtras() {
            @Override
            public void run(Object t) {
                Integer which = (Integer) t;
                if (which != null && !isFinishing()) {
                    switch (which) {
                        case 0: // text
                            FileIntentHelper.openText(FileBrowserActivity.this, item.file, true);
                            break;
                        case 1: // image
                            FileIntentHelper.openImageViewer(FileBrowserActivity.this, item.file, true);
                            break;
                        case 2: // audio
                            FileIntentHelper.openAudio(FileBrowserActivity.this, item.file, true);
                            break;
                        case 3: // video
                            FileIntentHelper.openVideo(FileBrowserActivity.this, item.file, true);
                            break;
                        case 4: // other
                            // This is the only choice that passes false as the last flag; the four
                            // typed viewers pass true.
                            FileIntentHelper.openWithAnyApp(FileBrowserActivity.this, item.file, false);
                            break;
                    }
                }

            }
        }, new TaskWithExtras() {
            @Override
            public void run(Object t) {
                Boolean ok = (Boolean) t;
                // The Boolean from this second callback is not checked. requestMainAction(14) runs
                // whenever the activity is still alive.
                if (!isFinishing()) {
                    requestMainAction(14);
                }
            }
        });
    }


    private void showFileContextMenu(FileItem item) {
        showContextMenu();

        ArrayList<DialogItem> menuList = new ArrayList<DialogItem>();
        menuList.add(new DialogItem(getString(R.string.menu_item_multisel), 92, null, null));
        menuList.add(new DialogItem(getString(R.string.popup_menitem_copy), 16, null, null));
        menuList.add(new DialogItem(getString(R.string.popup_menitem_move), 17, null, null));

        // Delete and rename are offered only for readable files.
        if (item.file.canRead()) {
            menuList.add(new DialogItem(getString(R.string.popup_menitem_delete), 19, null, null));
            menuList.add(new DialogItem(getString(R.string.popup_menitem_rename), 20, null, null));
        }

        menuList.add(new DialogItem(getString(R.string.popup_menitem_detail), 21, null, null));

        // Open-as and send-to entries are added only for itemType 1.
        if (item.itemType == 1) {
            menuList.add(new DialogItem(getString(R.string.popup_menitem_openas), 22, null, null));
            menuList.add(new DialogItem(getString(R.string.popup_menitem_sendto), 23, null, null));
            // Sends files to various services
            menuList.add(new DialogItem(getString(R.string.popup_menitem_sendto_all), 80, null, null));
        }

        menuList.add(new DialogItem(getString(R.string.popup_menitem_createzip), 24, null, null));

        // archive types
        if ( (item.fileType & 0xf0) == 80 ||
                (item.fileType & 0xf0) == 128 ||
                (item.fileType == 35)
                ) {
            menuList.add(new DialogItem(getString(R.string.popup_menitem_extractzip), 25, null, null));

            if (item.fileType == 80 || item.fileType == 85 || item.fileType == 86
                    || item.fileType == 82
                    || item.fileType == 92 || item.fileType == 93
                    || item.fileType == 35 || item.fileType == 81) {
                menuList.add(new DialogItem(getString(R.string.popup_menitem_see_content_zip), 81, null, null));
                // fileType 86 can be browsed as an archive but gets no comic entry.
                if (item.fileType != 86) {
                    menuList.add(new DialogItem(getString(R.string.popup_menitem_open_comic), 82, null, null));
                }
            }
        }

        if (item.itemType == 1) {
            menuList.add(new DialogItem(getString(R.string.popup_menitem_hexviewer), 30, null, null));
            // Masking with 0xf0 selects the whole 16–31 range, so both resize and comic entries
            // appear for every fileType in it.
            if ((item.fileType & 0xf0) == 16) {
                menuList.add(new DialogItem(getString(R.string.popup_menitem_imgresize), 31, null, null));
                menuList.add(new DialogItem(getString(R.string.popup_menitem_open_comic), 82, null, null));
            }
            menuList.add(new DialogItem(getString(R.string.fun_text_editor), 87, null, null));
        }

        if (item.itemType == 2) {
            menuList.add(new DialogItem(getString(R.string.popup_menitem_bookmark), 29, null, null));
            menuList.add(new DialogItem(getString(R.string.popup_menitem_shortcut), 28, null, null));
            // The folder media scan entry is shown only on API level 8 and above.
            if (Build.VERSION.SDK_INT >= 8) {
                menuList.add(new DialogItem("(" + getString(R.string.file_info_folder) + ")" + getString(R.string.tooltip_media_scan), 88, null, null));
            }
            if (item.file.canRead()) {
                // The check icon shows whether a ".nomedia" file already exists in the folder,
                // which marks media scanning as prohibited there.
                File f = new File(item.file, ".nomedia");
                menuList.add(new DialogItem(getString(R.string.popup_menitem_prohibitmediascan), 26, f.exists() ? checkIcon : null, null));
            }
        } else {
            menuList.add(new DialogItem(getString(R.string.popup_menitem_shortcut), 28, null, null));
        }
        // Hidden-Zone, external storage only
        if (currentDir != null && currentDir.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            menuList.add(new DialogItem(getString(R.string.to_hidden_cabinet), 62, null, null));
        }

        contextMenuDialog.setTitleText(item.file.getName());
        BitmapDrawable icon = null;
        if (item.itemType == 1) {
            if ((item.fileType & 0xf0) == 16) {
                // Items in the 16–31 fileType range use their own thumbnail when one is loaded,
                // and the generic image icon otherwise.
                if (item.thumbnail != null) {
                    BitmapDrawable bd = new BitmapDrawable(item.thumbnail);
                    icon = bd;
                } else {
                    icon = iconProvider.imageIcon;
                }
            } else {
                icon = iconProvider.getIcon(item.fileType);
            }
        } else if (item.itemType == 2) {
            icon = iconProvider.folderIcon;
        } else {
            icon = iconProvider.unknownIcon;
        }
        // The menu is filled and shown only while the activity is not finishing. Any failure from
        // show() is logged rather than rethrown.
        if (!isFinishing()) {
            contextMenuDialog.setIcon(icon);
            contextMenuDialog.setTitleVisible(true);
            contextMenuDialog.setItems(menuList);
            // The clicked item is stored as the tag so the selection handler knows which file the
            // menu refers to. showOptionsMenu sets a null tag instead.
            contextMenuDialog.setTag(item);
            contextMenuDialog.scrollToTop();
            try {
                contextMenuDialog.show();
            } catch (Exception e) {
                ErrorLogger.error(e);
            }
        }
    }

}
