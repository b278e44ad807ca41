package org.test.flashtest.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.ZipProgressDialogEx;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.serviceback.ServiceBackListener;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CacheStore;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.otg.OtgFileUtils;
import org.test.flashtest.util.otg.SafFile;
import org.test.flashtest.util.popup.MessagePopup;
import org.test.flashtest.util.popup.MessageStyle;

/**
 * Browser screen for files and folders. It handles rename, copy and move marking and pasting,
 * archive creation and the details view for the current folder.
 */
public class FileBrowserActivity extends ScrollKeepActivity implements SwipeRefreshLayout.b_2, View.OnClickListener, DropListener {

    private int displayMode;
    private HiddenFileFilter fileNameFilter;

    /**
     * Rejects only names that start with '.', so ".nomedia" is hidden while "a.txt" is shown. An
     * empty name is accepted.
     */
    public static class HiddenFileFilter implements FileFilter {

        @Override
        public boolean accept(File f) {
            String name=f.getName();
            if (name==null || name.length()<1) return true;
            char ch=name.charAt(0);
            if (ch=='.') return false;
            return true;
        }
    }

    class ItemViewHolder {
        LinearLayout container=null;
        ImageView icon=null;
        TextView label=null;
        ImageView checkView=null;
    }

    private ViewGroup selectionBar;
    private Spinner pathSpinner;
    private TextView copyInfoText;
    private ImageView leftIcon, rightIcon;

    private ViewGroup bottomBar2;

    private HorizontalScrollView pathScroll;
    private LinearLayout pathLayout;
    private DirectoryAdapter2 listAdapter;
    private DirectoryAdapter gridAdapter;

    public File currentDir;

    private boolean selectionMode;
    private ArrayList<String> selectedPaths;

    private AtomicBoolean grantPending;

    /**
     * Reloads the saved folder when storage is ejected, removed, unmounted or shared, so the list
     * never shows entries from a volume that is gone.
     */
    private class MediaEventReceiver extends BroadcastReceiver {

        /**
         * Creates and returns an intent filter for media mount events.
         *
         * @return The intent filter
         */
        public IntentFilter createMediaFilter() {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_SHARED);

            // Media intents carry a file: URI. An IntentFilter that declares no data scheme only
            // matches intents without data, so without this line none of the actions above would
            // be delivered.
            iFilter.addDataScheme("file");

            return iFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorLogger.debug("FileBrowserActivity", "Received MEDIA event: " + intent);
            // The activity may already be closing when the broadcast arrives, and the folder must
            // not be reloaded then.
            if (isFinishing())
                return;

            openSavedFolder();

        }
    }

    /**
     * Asks for a new name and renames the item inside currentDir. The callback runs after every
     * non-failing attempt, even when the name is invalid or already taken. It is skipped when an
     * exception is caught.
     */
    public void renameFile(final FileItem item, final boolean refresh, final Runnable callback) {

        String title = getString(R.string.title_rename);
        String msg = getString(R.string.msg_enter_new_name);
        String info = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
        DialogHelper.showTextInputDialogDefault(this, title, msg, item.name, info, new TaskWithExtras() {
            @Override
            public void run(Object data) {
                String s = (String)data;
                onNameEntered(s);
            }

            public void onNameEntered(String newFileName) {
                try {
                    if (isFinishing())
                        return;
                    if (FileIntentHelper.isValidFileName(newFileName)) {
                        File newFile = new File(currentDir + File.separator + newFileName);
                        boolean fileExists = false;
                        if (newFile.exists()) {
                            fileExists = true;
                            // A target that resolves to the item itself is not a conflict. This
                            // lets an unchanged name go through.
                            if (FileUtils2.isSamePath(item.file, newFile))
                                fileExists = false;
                        } else if (currentDir instanceof SafFile) {
                            // The plain File check found nothing, and a SafFile folder can hold
                            // entries that File cannot see. The check is repeated through
                            // OtgFileUtils with the same rule about the item itself.
                            if (OtgFileUtils.exists(FileBrowserActivity.this, newFile.getAbsolutePath())) {
                                fileExists = true;
                                if (FileUtils2.isSamePath(item.file, newFile))
                                    fileExists = false;
                            }
                        }
                        if (fileExists) {
                            String err = String.format(getString(R.string.msg_exist_filename), newFileName);
                            ToastUtil.showToastWithDuration(FileBrowserActivity.this, err, Toast.LENGTH_SHORT);
                        } else {
                            boolean res = FileUtils.renameFileAndScan(FileBrowserActivity.this, item.file, newFileName, true);
                            // The folder is reloaded only when the rename succeeded and the caller
                            // asked for a refresh.
                            if (res && refresh)
                                openSavedFolder();
                        }
                    }
                    if (callback != null)
                        callback.run();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }

            }
        });

    }

    public void selectForCopy(FileItem item) {
        markForTransfer(item, true);
    }

    public void copyFile(FileItem mark) {
        startTransfer(mark, true);
    }

    /**
     * Records the paths to paste later and shows the selection bar. A single item is added to the
     * current selection only once. With nothing selected, only a toast is shown and the previous
     * marks stay cleared.
     */
    private void markForTransfer(FileItem item, boolean isForCopyOrMove) {
        if (selectedPaths != null) {
            // The previous marks are dropped first, so a new copy or move never carries paths over
            // from an earlier one.
            selectedPaths.clear();
        }

        ArrayList<String> tmpSelectedFilePathList = getSelectedPaths();
        if (item != null) {
            if (!tmpSelectedFilePathList.contains(item.path)) {
                tmpSelectedFilePathList.add(item.path);
            }
        }

        if (tmpSelectedFilePathList.size() == 0)
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        else {
            selectedPaths = tmpSelectedFilePathList;
            // the tag marks a pending copy (85) or move (86)
            if (isForCopyOrMove) {
                copyInfoText.setText(getString(R.string.popup_menitem_copy) + " " + getString(R.string.total_cnt) + ":" + selectedPaths.size());
                selectionBar.setTag(Integer.valueOf(85));
            } else {
                copyInfoText.setText(getString(R.string.popup_menitem_move) + " " + getString(R.string.total_cnt) + ":" + selectedPaths.size());
                selectionBar.setTag(Integer.valueOf(86));
            }
            selectionBar.setVisibility(View.VISIBLE);
            showPasteStatus();
            if (selectionMode) {
                requestMainAction(13);
            }
        }
    }

    /**
     * Copies the marked paths into currentDir through a progress dialog. The selection stays in
     * place when the paste is refused or is waiting for a storage grant.
     */
    public void pasteCopied() {
        try {
            if (selectedPaths.size() == 0) {
                ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                selectionBar.setVisibility(View.GONE);
            } else {
                File f;
                int c = 0;
                boolean check = false;
                while (c < selectedPaths.size()) {

                    f = new File(selectedPaths.get(c));
                    // A marked path that File cannot find may live on OTG storage. In that case it
                    // is resolved to its document so that the parent and directory checks below
                    // see the real entry.
                    if (!f.exists()) {
                        if (OtgFileUtils.isOtgPath(f.getAbsolutePath())) {
                            android.support.v4.f.a_2 docFile = OtgFileUtils.getDocumentId(this, f, false, false, OtgFileUtils.DocOperation.GET);
                            if (docFile != null) {
                                f = new SafFile(this, docFile.a(), docFile.c(), docFile.b());
                            }
                        }
                    }
                    // The paste is refused when any source already sits in currentDir, or when
                    // currentDir's path contains the path of a marked folder. The second rule
                    // keeps a folder from being copied into itself or one of its subfolders.
                    if (f.getParent() != null && currentDir.getAbsolutePath().equals(f.getParentFile().getAbsolutePath())) {
                        check = true;
                        break;
                    } else if (f.isDirectory()) {
                        if (currentDir.getAbsolutePath().contains(selectedPaths.get(c))) {
                            check = true;
                            break;
                        }
                    }
                    c++;
                }
                if (check) {
                    ToastUtil.showToastWithDuration(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                } else {
                    CmdProgressDialog2.open(this, 1, getString(R.string.copy_job), currentDir.getAbsolutePath(), selectedPaths, new TaskWithExtras() {
                        @Override
                        public void run(Object data) {
                            Boolean result = (Boolean)data;
                            onPasteDone(result);
                        }

                        public void onPasteDone(Boolean result) {
                            Boolean startedLollipopGrantFlow=(Boolean)getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                            // A null result after the Lollipop grant screen was started means the
                            // job waits for permission. The marks are kept and grantPending is
                            // set, so the paste can continue after the grant. Any other result
                            // clears the marks and reloads the folder.
                            if (startedLollipopGrantFlow!=null && startedLollipopGrantFlow && result==null) {
                                grantPending.set(true);
                            } else {
                                selectionBar.setVisibility(View.GONE);
                                selectedPaths.clear();
                                openSavedFolder();
                            }

                        }
                    });
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            if (e.getMessage() != null)
                ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    @Deprecated
    public void selectForMove(FileItem item) {
        markForTransfer(item, false);
    }

    public void moveFile(FileItem mark) {
        startTransfer(mark, false);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void startTransfer(FileItem mark, boolean copy) {
        ArrayList<FileItem> selectedItems = getSelectedItems();
        if (mark != null) {
            if (!selectedItems.contains(mark)) {
                selectedItems.add(mark);
            }
        }
        if (selectedItems.size() == 0) {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        } else {
            boolean includeDir = false;
            for (FileItem fi : selectedItems) {
                if (fi.rank > 0) {
                    includeDir = true;
                    break;
                }
            }
            ArrayList l = new ArrayList();
            for (FileItem fi : selectedItems) {
                if (includeDir) {
                    l.add(fi.path);
                } else {
                    l.add(fi.name);
                }
            }
            String[] fileNameArray = new String[l.size()];
            l.toArray(fileNameArray);
            Intent intent = new Intent(this, FileCopyMoveActivity.class);
            if (includeDir) {
                intent.putExtra("extra_open_folder", currentDir.getAbsolutePath());
            } else {
                intent.putExtra("extra_current_folder", currentDir.getAbsolutePath());
            }
            // More than 10 entries, or any full paths, go through CacheStore instead of an intent
            // extra, which keeps the intent small. For example, 11 plain names are cached, while
            // 10 are sent as "extra_file_name_array".
            if (fileNameArray.length > 10 || includeDir) {
                try {
                    CacheStore.saveStringArray(this, "filecopymove_cache", fileNameArray);
                } catch (IOException e) {
                    ErrorLogger.logException(e);
                    String msg = e.getMessage();
                    if (StringUtils.isNotEmpty(msg)) {
                        ToastUtil.showToastWithDuration(this, msg, Toast.LENGTH_SHORT);
                    }
                    // The target activity would find no list, so it is not started when the cache
                    // cannot be written.
                    return;
                }
            } else {
                intent.putExtra("extra_file_name_array", fileNameArray);
            }
            intent.putExtra("extra_is_copy", copy);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Same flow as pasteCopied, but the job is started as a move (type 2). The same refusal rules
     * apply to sources in currentDir and to a folder moved into itself.
     */
    public void pasteMoved() {
        try {
            if (selectedPaths.size() == 0) {
                ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                selectionBar.setVisibility(View.GONE);
            } else {
                File f;
                int c = 0;
                boolean check = false;
                while (c < selectedPaths.size()) {
                    f = new File(selectedPaths.get(c));
                    if (!f.exists()) {
                        if (OtgFileUtils.isOtgPath(f.getAbsolutePath())) {
                            android.support.v4.f.a_2 docFile = OtgFileUtils.getDocumentId(this, f, false, false, OtgFileUtils.DocOperation.GET);
                            if (docFile != null) {
                                f = new SafFile(this, docFile.a(), docFile.c(), docFile.b());
                            }
                        }
                    }
                    if (f.getParent() != null && currentDir.getAbsolutePath().equals(f.getParentFile().getAbsolutePath())) {
                        check = true;
                        break;
                    } else if (f.isDirectory()) {
                        if (currentDir.getAbsolutePath().contains(selectedPaths.get(c))) {
                            check = true;
                            break;
                        }
                    }
                    c++;
                }
                if (check) {
                    ToastUtil.showToastWithDuration(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                } else {
                    CmdProgressDialog2.open(this, 2, getString(R.string.move_job), currentDir.getAbsolutePath(), selectedPaths, new TaskWithExtras() {
                        @Override
                        public void run(Object data) {
                            Boolean result = (Boolean)data;
                            onPasteDone(result);
                        }

                        public void onPasteDone(Boolean result) {
                            Boolean startedLollipopGrantFlow=(Boolean)getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                            if (startedLollipopGrantFlow!=null && startedLollipopGrantFlow && result==null) {
                                grantPending.set(true);
                            } else {
                                selectionBar.setVisibility(View.GONE);
                                selectedPaths.clear();
                                openSavedFolder();
                            }

                        }
                    });
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            if (e.getMessage() != null)
                ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_LONG);
        }
    }



    public void archiveFile(final FileItem mark) {
        // Archives cannot be written into a SafFile folder. A message is shown and the dialog is
        // never opened.
        if (currentDir != null && currentDir instanceof SafFile) {
            DialogHelper.showConfirmDialogRes(this, R.string.app_name
                    , R.string.error_archive_file_write_error_on_otg_marshmallow, null);
            return;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            String path = null;
            if (mark == null) {
                if (viewMode == 0) {
                    for (FileItem mi : listAdapter.items) {
                        if (mi.marked) {
                            path = mi.path;
                            break;
                        }
                    }
                } else {
                    for (FileItem mi : gridAdapter.items) {
                        if (mi.marked) {
                            path = mi.path;
                            break;
                        }
                    }
                }
            } else {
                path = mark.path;
            }
        }
        showArchiveDialog(mark);
    }

    /**
     * Builds the defaults for the archive dialog: name, encoding, type, level and directory
     * entries. It then starts the archive in the foreground or through the background service.
     */
    public void showArchiveDialog(FileItem mark) {
        String title = getString(R.string.title_createzip);
        String msg = getString(R.string.msg_enter_new_name);
        String info = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

        final ArrayList<String> encodingList = new ArrayList<String>();
        String[] list = getResources().getStringArray(R.array.ftpencoding);
        for (int c = 0; c < list.length; c++)
            encodingList.add(list[c]);

        String defItemName = "";
        String defEncoding = AppSettings.getInstance().charset;
        String defArchiveTypeExt = AppSettings.getInstance().customFont;
        int defCompLevel = AppSettings.getInstance().lineHeight;
        boolean addDirEntry=AppSettings.getInstance().sortAscending;
        ArrayList<String> fileNameList = getSelectedPaths();

        if (mark!=null) {
            defItemName = mark.name;
            if (mark.file==null || !mark.file.isDirectory()) {
                // For files, only the last extension is stripped: "photo.jpg" becomes "photo". The
                // rule pos > 0 keeps ".nomedia" whole. Folder names are left as they are.
                int pos = defItemName.lastIndexOf('.');
                if (pos > 0)
                    defItemName = defItemName.substring(0, pos);
            }
            if (!fileNameList.contains(mark.path)) {
                // The clicked item goes first, so it drives the default name and leads the list of
                // names shown in the dialog.
                fileNameList.add(0, mark.path);
            }
        }

        if (fileNameList.size() == 0) {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        } else {
            if (defItemName==null || defItemName.length()==0) {
                String path = fileNameList.get(0);
                boolean isDirItem=false;
                try {
                    isDirItem=(new File(path)).isDirectory();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
                // Without a mark, the name comes from the first path and is cut at the first dot
                // after the last separator. "/sdcard/doc.tar.gz" gives "doc", and a folder keeps
                // its full name. A path whose only separator is at index 0, such as "/x", yields
                // nothing and ends up as "Temp".
                int pos = path.lastIndexOf(File.separator);
                if (pos > 0) {
                    int pos2=path.indexOf('.', pos+1);
                    if (pos2>pos+1 && !isDirItem)
                        defItemName = path.substring(pos + 1,pos2);
                    else if (path.length()>pos+1)
                        defItemName = path.substring(pos + 1);
                }
                if (TextUtils.isEmpty(defItemName))
                    defItemName="Temp";
            }
        }

        // The extension follows the archive type: "7zip" gives ".7z", "jar" gives ".jar", and
        // anything else gives ".zip". The base name is made unique against the files in
        // currentDir.
        final String defItemName2=FileUtils2.generateUniqueNameWithSuffix(defItemName,
                "."+(defArchiveTypeExt.equalsIgnoreCase("7zip")?"7z":defArchiveTypeExt.equalsIgnoreCase("jar")?"jar":"zip"),
                currentDir);

        // list at most 200 selected names in the dialog
        String _tmp="";
        for (int c=0;c<fileNameList.size() && c<200;c++) {
            String zipFileName2 = fileNameList.get(c);
            int idx=zipFileName2.lastIndexOf(File.separator);
            if (idx>0)
                zipFileName2=zipFileName2.substring(idx+1);
            if (c==0)
                _tmp+=zipFileName2;
            else
                _tmp+=", "+zipFileName2;
        }
        // The marker is added whenever the list holds 200 or more entries.
        if (fileNameList.size()>=200)
            _tmp+="\n...more...";
        final String fileNameString = _tmp;

        final ArrayList<String> fileNameList2 = fileNameList;
        DialogHelper.showCreateArchiveDialog(this, currentDir, title, msg, defItemName2, info, fileNameString, encodingList, defEncoding, defArchiveTypeExt, defCompLevel, addDirEntry,new TaskWithExtras<String[]>() {

            @Override
            public void run(Object data) {
                onArchiveOptions((String[]) data);
            }

            public void onArchiveOptions(String[] result) {

                // The dialog must return exactly 8 fields: name, name2, folder, split length,
                // archiver, level, background flag and directory-entry flag. Anything else is
                // ignored.
                if (result==null || result.length!=8)
                    return;

                final String name = result[0];
                final String name2 = result[1];
                final String homeFolder = result[2];
                final String defSplitLenStr = result[3];
                final String archiverName = result[4];
                final String compLevelStr = result[5];
                final boolean switchToBackground = "true".equals(result[6]);

                if (TextUtils.isEmpty(name))
                    return;

                boolean unzipToFolder = !TextUtils.isEmpty(name2);

                try {
                    // Nothing is started unless result[1] is non-empty and the name passes the
                    // file-name check.
                    if (unzipToFolder && FileIntentHelper.isValidFileName(name)) {
                        String ext = archiverName.equalsIgnoreCase("7zip")?"7z":archiverName.equalsIgnoreCase("jar")?"jar":"zip";
                        String fileName = name + "." + ext;
                        final File resultFile = new File(currentDir.getAbsolutePath() + File.separator + fileName);
                        // An existing archive with the same name is never overwritten. Only a
                        // toast is shown.
                        if (resultFile.exists()) {
                            String err = String.format(getString(R.string.msg_exist_filename), fileName);
                            ToastUtil.showToastWithDuration(FileBrowserActivity.this, err, Toast.LENGTH_SHORT);
                            return;
                        }

                        long splitLen = 0;
                        if (StringUtils.isNotEmpty(defSplitLenStr)) {
                            try {
                                // An unparsable split length stays 0. The same fallback applies to
                                // the level below.
                                splitLen = Long.parseLong(defSplitLenStr);
                            } catch (Exception e) {}
                        }

                        int compLevel = 0;
                        if (StringUtils.isNotEmpty(compLevelStr)) {
                            try {
                                compLevel = Integer.parseInt(compLevelStr);
                            } catch (Exception e) {}
                        }

                        // A split length from 1 to 102399 bytes (100 * 1024 = 102400) is rejected.
                        // A value of 0 or below passes through.
                        if (splitLen > 0 && splitLen<(100*1024)) {
                            ToastUtil.showToastWithDuration(FileBrowserActivity.this, getString(R.string.msg_small_split_size), Toast.LENGTH_SHORT);
                            return;
                        }

                        boolean useBackground = switchToBackground;
                        if (useBackground) {
                            // Without a service manager instance, the background request falls
                            // back to the foreground dialog.
                            if (UnZipServiceManager.getInstance()==null) {
                                useBackground = false;
                            }
                        }

                        boolean addDirEntry2=false;
                        if ("true".equals(result[7])) {
                            addDirEntry2 = true;
                        }

                        if (useBackground) {
                            // The job is queued only when getScrollMain() is non-null. The folder
                            // is reloaded in either case.
                            if (getScrollMain()!=null) {
                                if (UnZipServiceManager.getInstance().isBound()) {
                                    UnZipServiceManager.getInstance().extractEntries(resultFile, name2, homeFolder, archiverName, compLevel, splitLen, addDirEntry2, fileNameList2);
                                } else {
                                    ToastUtil.showToastWithDuration(FileBrowserActivity.this, "It's not connected with service\nStart to connect", Toast.LENGTH_LONG);
                                    // The anonymous listener can capture only final values, so the
                                    // parsed settings are copied here.
                                    final int compLevel2=compLevel;
                                    final long splitLen2=splitLen;
                                    final boolean addDirEntry3=addDirEntry2;
                                    UnZipServiceManager.getInstance().addListener(new ServiceBackListener() {
                                        @Override
                                        public void onConnectFailed() {
                                            // The listener removes itself on either outcome, so
                                            // one reconnect triggers at most one job.
                                            UnZipServiceManager.getInstance().removeListener(this);
                                            if (FileBrowserActivity.this.isFinishing())
                                                return;
                                        }

                                        @Override
                                        public void onConnected() {
                                            UnZipServiceManager.getInstance().removeListener(this);
                                            if (FileBrowserActivity.this.isFinishing())
                                                return;
                                            UnZipServiceManager.getInstance().extractEntries(resultFile, name2, homeFolder, archiverName, compLevel2, splitLen2, addDirEntry3, fileNameList2);
                                        }
                                    });
                                    UnZipServiceManager.getInstance().reconnect();
                                }
                            }
                            openSavedFolder();
                        } else {
                            ZipProgressDialogEx.createAndShow(FileBrowserActivity.this
                                    , getString(R.string.do_archive)
                                    , resultFile
                                    , name2
                                    , homeFolder
                                    , archiverName
                                    , compLevel
                                    , splitLen
                                    , addDirEntry2
                                    , fileNameList2
                                    , new TaskWithExtras() {

                                @Override
                                public void run(Object data) {
                                    Boolean result = (Boolean)data;
                                    onArchiveFinished(result);
                                }

                                public void onArchiveFinished(Boolean result) {
                                    if (result!=null && result) {
                                        try {
                                            if (resultFile.exists() && resultFile.isFile()) {
                                                MessagePopup.init();
                                                MessagePopup.create(FileBrowserActivity.this, getString(R.string.msg_created_archive_file), MessageStyle.DEFAULT).show();
                                            }
                                        } catch (Exception e) {
                                            ErrorLogger.logException(e);
                                        }
                                    }
                                    openSavedFolder();
                                }
                            });
                            // The folder is reloaded right after the dialog opens and again when
                            // the job reports back. A true result that left a regular file also
                            // shows a confirmation popup.
                            openSavedFolder();
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
    }

    private DetailFileTask detailTask;

    @SuppressWarnings("unchecked")
    public void showDetails(FileItem mark) {
        // Any earlier details task is cancelled first, so at most one task started here is active
        // at a time.
        if (detailTask != null)
            detailTask.cancel();
        detailTask=new DetailFileTask(this, mark);
        detailTask.startTask(new Void[]{null});
    }
}
