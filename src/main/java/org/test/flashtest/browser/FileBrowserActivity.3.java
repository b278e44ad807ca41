package org.test.flashtest.browser;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.atomic.AtomicBoolean;
import org.dalvero.zippertools.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.hjsplit.FileJoinDialog;
import org.test.flashtest.browser.otgtask.MarshMallowOtgFileExecTask;
import org.test.flashtest.browser.smb.streaming.SmbConnection;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.otg.OtgMediaExecDialog;
import org.test.flashtest.util.otg.SafFile;

public class FileBrowserActivity extends ScrollKeepActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, FileBrowserListener {

    private Spinner pathSpinner;
    private EditText filterEditText;
    private ViewGroup bottomBar2;

    private Button actionButton;
    private LinearLayout bottomLayout;

    private DirectoryAdapter2 listAdapter;
    private DirectoryAdapter gridAdapter;
    private int backgroundColor;
    public File currentDir;

    private ArchiveOpenTask activeTask;
    private SmbConnection smbConnection;
    private AbstractFileComparator bookmarkStore;
    private boolean showHiddenFiles;
    private int sortType;
    private boolean showDepth;
    private boolean helpShown;
    private boolean sortNatural;

    private boolean selectionMode;
    private boolean allSelected;
    private File rootDir;
    private String lastPath;

    private boolean autoOpened;
    private boolean backPressedOnce;
    private boolean busy;
    private boolean filterEnabled;
    private long lastClickTime = 0L;
    private boolean getContentMode = false;

    private boolean sortUseFolderOption = false;
    private boolean sortFolderAscend = false;
    private boolean sortFolderNatural = false;

    private String filterText;
    private AtomicBoolean loadingFlag;
    private MotionEvent lastTouchEvent;

    private com.nostra13.universalimageloader.core.d_2 imageLoader;

    public static class HiddenFileFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName();
            // Names not starting with a dot pass, including an empty name and null.
            if(name == null || name.length() < 1 || (name.charAt(0) != '.'))
                return true;
            return false;
        }
    }

    private class FilterTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();
            // Only a real change of text schedules filtering, so setting the same text again does
            // nothing.
            if(!text.equals(filterText)) {
                filterText = text;
                schedulePath(text);
            }
        }
    }

    class ItemViewHolder {
        LinearLayout container = null;
        ImageView icon = null;
        TextView label = null;
        ImageView checkView = null;
    }

    class DetailViewHolder {
        private ImageView icon;
        private TextView sizeText;
        private TextView nameText;
        private TextView detailView;
        private ImageView badgeView;
        private ViewGroup container;
        private ImageView folderDepthIcon;
        private ImageView fileDepthIcon;
    }

    public static enum StorageType {
        System, Device, SDCard, USB
    }

    protected void onFileItemClick(ListView l, View v, int rawPos, long id) {
        backPressedOnce = false;
        int position;
        FileItem cur;
        File path;
        try {
            if(viewMode == 0) {
                // The list position is mapped through getRealPosition before the adapter lookup,
                // because the raw position from the view may differ from the adapter index.
                position = listView.getRealPosition(rawPos);
                cur = (FileItem)listAdapter.getItem(position);
            } else {
                position = gridView.getRealPosition(rawPos);
                cur = (FileItem)gridAdapter.getItem(position);
            }

            if(cur != null) {
                path = cur.file;
            } else
                return;

            if(!path.exists()) {
                ErrorLogger.error("FileBrowserActivity", "Click on non-existing file " + path);
                return;
            }

            // In selection mode only ".." navigates; any other file or folder toggles its mark and
            // nothing is opened.
            if(selectionMode) {
                if (cur.entryType == 2 && cur.name.equals("..")) {
                    ErrorLogger.debug("FileBrowserActivity", "Proceeding to " + path);
                    popScrollState();
                    loadFolder(path, this.currentDir, false, true);
                } else if (path.isFile() || path.isDirectory()) {
                    cur.selected = !cur.selected;
                    if (viewMode == 0) {
                        listAdapter.notifyDataSetChanged();
                    } else {
                        gridAdapter.notifyDataSetChanged();
                    }
                }
                return;
            } else {
                if(viewMode == 0) {
                    if(listAdapter != null) {
                        listAdapter.release(false);
                    }
                } else {
                    if(gridAdapter != null) {
                        gridAdapter.release(false);
                    }
                }
            }

            // For "..", the saved scroll position is popped and true is passed on; any other
            // folder pushes the current position first and passes false.
            if (cur.entryType == 2) {
                ErrorLogger.debug("FileBrowserActivity", "Proceeding to " + cur.file);
                resetScrollState();
                boolean fromTree = true;
                if(cur.name.equals("..")) {
                    popScrollState();
                } else {
                    pushScrollState();
                    fromTree = false;
                }
                loadFolder(cur.file, this.currentDir, false, fromTree);
                return;
            }

            // In content-picking mode, files go to ScrollMain and are not opened here.
            boolean isMainMode = getContentMode;
            if (isMainMode) {
                ScrollMain scrollMain = getScrollMain();
                if (scrollMain != null) {
                    scrollMain.openFolder(path);
                }

                return;
            }

            long now = System.currentTimeMillis();
            // Opens within one second of the last accepted open are dropped. Only accepted clicks
            // move lastClickTime, so clicks at 5000, 5800 and 6100 ms open at 5000 and 6100.
            // Folder and selection clicks return earlier and are not throttled.
            if (now - lastClickTime < 1000L) {
                return;
            } else {
                lastClickTime = now;
            }

            if(path instanceof SafFile) {
                openOtgItem(cur, (SafFile)path);
            } else {
                ImageView imgView = null;
                // A view for the transition is passed only for images, with showFolders on and a
                // visible icon in the row's holder.
                if((cur.fileType & 0xf0) == 16 && AppSettings.getInstance().showFolders) {
                    // The row's tag is either kind of holder depending on the view mode; any other
                    // tag leaves no transition view.
                    if(v.getTag() instanceof DetailViewHolder) {
                        DetailViewHolder tag = (DetailViewHolder) v.getTag();
                        if(tag.icon != null && tag.icon.getVisibility() == View.VISIBLE) {
                            imgView = tag.icon;
                        } else {
                            imgView = null;
                        }
                    } else if(v.getTag() instanceof ItemViewHolder) {
                        ItemViewHolder tag = (ItemViewHolder) v.getTag();
                        if(tag.icon != null && tag.icon.getVisibility() == View.VISIBLE) {
                            imgView = tag.icon;
                        }
                    }
                }
                openFileWithView(cur, path, imgView);
            }
        } catch(Exception e) {
            ErrorLogger.logException(e);
        }
    }

    protected void openOtgItem(final FileItem item, final SafFile path) {
        // Categories 48 and 64 are the audio and video ones opened by openFileWithView.
        if((item.fileType & 0xf0) == 48 || (item.fileType & 0xf0) == 64) {
            // audio and video open from the local cache copy when it is complete
            String cachePath = path.getCachePath();
            File cacheFile = new File(cachePath);
            // The cache copy is used only when it exists and its length equals the source length,
            // and an empty source never uses it. For example, 10 MB cached out of 12 MB is copied
            // again.
            boolean cache = cacheFile.exists() && path.length() > 0 && path.length() == cacheFile.length();
            if(cache) {
                openFile(item, cacheFile);
            } else {
                execOtgItem(item, path);
            }
        } else if((item.fileType & 0xf0) == 16) {
            autoOpened = false;
            // Images are opened straight from the SafFile with no local copy.
            FileIntentHelper.openImageNoTransition(this, path, bookmarkStore, false);
        } else if((item.fileType & 0xf0) == 80) {
            // Category 80 cannot be handled from OTG storage here and only shows a message.
            DialogHelper.showConfirmDialogRes(this, R.string.app_name, R.string.error_extract_file_write_error_on_otg_marshmallow, null);
        } else {
            // Other OTG files are first copied locally; a failed or null result opens nothing.
            MarshMallowOtgFileExecTask.start(this, path, new Callback2<Boolean, String>() {
                @Override
                public void accept(Boolean success, String localPath) {
                    if (success != null && success == true) {
                        File localFile = new File(localPath);
                        openFile(item, localFile);
                    }
                }
            });
        }
    }

    protected void openFile(FileItem item, File path) {
        openFileWithView(item, path, null);
    }

    // the upper four bits of the file type select the file category
    protected void openFileWithView(FileItem item, File path, View view) {
        if(item.fileType == 32) {
            FileIntentHelper.openFlash(this, path, true);
        } else if((item.fileType & 0xf0) == 16) {
            if(autoOpened) {
                autoOpened = false;
                FileIntentHelper.openImageNoTransition(this, path, bookmarkStore, false);
            } else {
                FileIntentHelper.openImageWithTransition(getScrollMain(), path, bookmarkStore, true, view);
            }
        } else if((item.fileType & 0xf0) == 48) {
            FileIntentHelper.openAudio(this, path, true);
        } else if((item.fileType & 0xf0) == 64) {
            FileIntentHelper.openVideo(this, path, true);
        } else if((item.fileType & 0xf0) == 80 || item.fileType == 128) {
            showUnzipDialog(item);
        } else if(item.fileType == 96 || item.fileType == 97) {
            if(autoOpened) {
                // The autoOpened flag is one-shot: every branch that reads it clears it, so only
                // the first open after it is set takes the direct path.
                autoOpened = false;
                FileIntentHelper.openTextDirect(this, path, false);
            } else {
                FileIntentHelper.openText(this, path, true);
            }
        } else if((item.fileType & 0xf0) == 96) {
            // With autoOpened set, this category clears the flag and opens nothing.
            if(autoOpened) {
                autoOpened = false;
            } else {
                FileIntentHelper.openOfficeDocument(this, path, item.fileType, true);
            }
        } else if(item.fileType == 33) {
            FileIntentHelper.openPdf(this, path, true);
        } else if(item.fileType == 35) {
            try {
                if(lastTouchEvent != null) {
                    // getFlags on MotionEvent exists only from API level 9.
                    if (Build.VERSION.SDK_INT >= 9) {
                        // the touch went through an overlay window such as a screen filter
                        boolean hasFlags = (lastTouchEvent.getFlags() & 0x1) != 0;
                        if (hasFlags) {
                            ToastUtil.showToastResWithDuration(this, R.string.msg_clicking_install_not_work_when_using_screenfilter, Toast.LENGTH_LONG);
                        }
                    }
                    // The stored touch is used for one APK open only.
                    lastTouchEvent = null;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            FileIntentHelper.openApk(this, path, false);
        } else if(item.fileType == 36) {
            if(autoOpened) {
                autoOpened = false;
                FileIntentHelper.openTextDirect(this, path, false);
            } else {
                FileIntentHelper.openWithChooser(this, path, false);
            }
        } else if(item.fileType == 113) {
            String name = path.getName();
            // A split first part such as "movie.avi.001" yields "movie.avi.002" as its second
            // part; with no dot after the first character the name stays empty.
            int pos = name.lastIndexOf('.');
            String clone_name = "";
            if(pos > 0)
                clone_name = name.substring(0, pos) + ".002";
            File clone = new File(path.getParentFile(), clone_name);
            // The join dialog is offered only when both parts exist as plain files; otherwise the
            // file is opened like any other.
            if(path.exists() && path.isFile() && clone.exists() && clone.isFile()) {
                FileJoinDialog dlg = new FileJoinDialog(this, path, new Callback2<Boolean, File>() {
                    @Override
                    public void accept(Boolean success, File joinedFile) {
                        try {
                            // The folder is reloaded whenever the joined file exists, but it is
                            // remembered in lastPath only on success.
                            if (joinedFile != null && joinedFile.isFile()) {
                                if (success != null && success == true) {
                                    lastPath = joinedFile.getName();
                                }
                                saveScrollState();
                                openSavedFolder();
                            }
                        } catch(Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                });
                dlg.show();
            } else {
                if(autoOpened) {
                    autoOpened = false;
                    openFileAs(item);
                } else {
                    FileIntentHelper.openWithAnyApp(this, path, false);
                }
            }
        } else if(item.fileType == 144) {
            // Only one archive task runs at a time; a new open cancels the previous one.
            if(activeTask != null) {
                activeTask.cancelTask();
            }
            activeTask = new ArchiveOpenTask(item);
            activeTask.startTask(new Void[]{(Void) null});
        } else {
            if(FileIntentHelper.isCodeFile(item.extension)) {
                if(AppSettings.getInstance().showPreview) {
                    checkEncoding(path);
                } else {
                    if(autoOpened) {
                        autoOpened = false;
                        openFileAs(item);
                    } else {
                        FileIntentHelper.openWithAnyApp(this, path, true);
                    }
                }
            } else {
                if(autoOpened) {
                    autoOpened = false;
                    showOpenAsDialog(item, true);
                } else {
                    FileIntentHelper.openWithAnyApp(this, path, false);
                }
            }
        }
    }

    private void execOtgItem(final FileItem item, final SafFile path) {
        OtgMediaExecDialog dlg = new OtgMediaExecDialog();
        dlg.showMediaExecDialog(this, item, path, new TaskWithExtras() {
            @Override
            public void run(Object result) {
                OtgMediaExecDialog.PlayMode playMode = (OtgMediaExecDialog.PlayMode) result;
                // The dialog may answer after the activity started finishing; nothing is launched
                // then.
                if(isFinishing())
                    return;
                // Any earlier streaming connection is closed before the chosen mode runs, so only
                // one is held at a time.
                closeSmbConnection();
                if(playMode == OtgMediaExecDialog.PlayMode.COPY_AFTER_EXEC) {
                    final FileItem itemCopy = item;
                    MarshMallowOtgFileExecTask.start(FileBrowserActivity.this, path, new Callback2<Boolean, String>() {
                        @Override
                        public void accept(Boolean success, String localPath) {
                            if (success != null && success == true) {
                                File localFile = new File(localPath);
                                openFile(itemCopy, localFile);
                            }
                        }
                    });
                } else if(playMode == OtgMediaExecDialog.PlayMode.JUST_EXEC) {
                    if((item.fileType & 0xf0) == 64) {
                        try {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(path.getUri(), "video/*");
                            // setFlags replaces all flags, so it must come before addFlags or the
                            // read grant would be dropped.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        }
                        catch (Exception e) {
                            ErrorLogger.logException(e);
                            String msg = e.getMessage();
                            if(StringUtils.isNotEmpty(msg)) {
                                ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
                            }
                        }
                    } else if((item.fileType & 0xf0) == 48) {
                        try {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(path.getUri(), "audio/*");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        }
                        catch (Exception e) {
                            ErrorLogger.logException(e);
                            String msg = e.getMessage();
                            if(StringUtils.isNotEmpty(msg)) {
                                ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
                            }
                        }
                    }
                } else if(playMode == OtgMediaExecDialog.PlayMode.STREAMING) {
                    try {
                        // The connection is kept in a field so that a later closeSmbConnection
                        // call can close it; the player receives its URL rather than the SAF uri.
                        smbConnection = new SmbConnection(Environment.getExternalStorageDirectory(), path);
                        if((item.fileType & 0xf0) == 64) {
                            try {
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(smbConnection.getUrl()), "video/*");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                            }
                            catch (Exception e) {
                                ErrorLogger.logException(e);
                                String msg = e.getMessage();
                                if(StringUtils.isNotEmpty(msg)) {
                                    ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
                                }
                            }
                        } else if((item.fileType & 0xf0) == 48) {
                            try {
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(smbConnection.getUrl()), "audio/*");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                            }
                            catch (Exception e) {
                                ErrorLogger.logException(e);
                                String msg = e.getMessage();
                                if(StringUtils.isNotEmpty(msg)) {
                                    ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            }
        });
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }


    public void navigateWithParent(File path, File parentPath, boolean inSelectionMode) {
        // Unlike navigateTo, this drops any saved scroll position before loading.
        resetScrollState();
        this.loadFolder(path, parentPath, inSelectionMode, false);
    }

    public void navigateTo(final File path, boolean inSelectionMode) {
        navigateToFolder(path, inSelectionMode);
    }

    private void navigateToFolder(final File path, boolean inSelectionMode) {
        this.loadFolder(path, null, inSelectionMode, false);
    }

    private void loadFolder(File path, File parentPath, boolean inSelectionMode, boolean isForward) {
        // A null folder cannot be shown, so the activity finishes.
        if(path == null) {
            ToastUtil.showToastResWithDuration(this, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        backPressedOnce = false;
        // A load still in progress is cancelled before a new folder replaces the adapter.
        if(loadingFlag.get()) {
            cancelPending();
        }
        // The field is cleared before setText("") so FilterTextWatcher sees equal text and does
        // not schedule another filter pass.
        if(filterText.length() > 0) {
            filterText = "";
            if(filterEditText.getVisibility() == View.VISIBLE) {
                filterEditText.setText("");
                KeyboardUtils.hideKeyboard(this, filterEditText);
            }
        }

        if(selectionMode) {
            requestMainAction(13);
        } else {
            ScrollMain scrollMain = getScrollMain();
            if (scrollMain != null) {
                scrollMain.openFolderWithFlag(path, inSelectionMode);
            }
        }
        allSelected = false;

        // Reopening the folder already shown skips this call.
        if(!path.equals(currentDir)) {
            imageLoader.e();
        }

        // currentDir must be set before the adapter is built, since the adapter is built from
        // this.currentDir.
        currentDir = path;

        // Only the adapter for the current view mode is rebuilt; the old one is released first.
        if(viewMode == 0) {
            if(listAdapter != null) {
                listAdapter.release(true);
            }
            listAdapter = new DirectoryAdapter2(this.currentDir, parentPath, isForward);
            if(listView != null) {
                listView.setAdapter(listAdapter);
            }
        } else {
            if(gridAdapter != null) {
                gridAdapter.release(true);
            }
            gridAdapter = new DirectoryAdapter(this.currentDir, parentPath, isForward);
            if(gridView != null) {
                gridView.setAdapter(gridAdapter);
            }
        }

        selectFolderInSpinner(currentDir);
        hideFolderSearch();
    }

    public void setPendingPath(String path) {
        File f = new File(path);
        // A path that does not exist leaves rootDir as it was.
        if(f.exists())
            rootDir = new File(path);
    }

    private void finishWithResult(Uri uri, int resultCode) {
        Intent myIntent = getIntent();
        // The launching intent is returned with its data replaced, or cleared when uri is null.
        if(uri != null)
            myIntent.setData(uri);
        else
            myIntent.setData(null);
        setResult(resultCode, myIntent);
        ErrorLogger.info("FileBrowserActivity", "FileBrowser finishing with result " + resultCode + "/" + uri);
        finish();
    }
    private void finishWithCode(int resultCode) {
        finishWithResult((Uri)null, resultCode);
    }

    public void showSortDialog() {
        String title = this.getString(R.string.sort_type);
        String summary = "";
        String[] listItems = {
                this.getString(R.string.popup_menitem_sort_default),
                this.getString(R.string.popup_menitem_sort_name),
                this.getString(R.string.popup_menitem_sort_date),
                this.getString(R.string.popup_menitem_sort_size),
                this.getString(R.string.popup_menitem_sort_type)
        };
        // All five sort entries are offered.
        boolean[] listsChecked = new boolean[] {
                true, true, true, true, true
        };

        DialogHelper.showSortDialogFull(this, title, summary, sortType, listItems, listsChecked,
                showDepth, helpShown, showHiddenFiles,
                sortNatural, true, sortUseFolderOption, sortFolderAscend, sortFolderNatural, new TaskWithExtras<Integer[]>() {
                    @Override
                    public void run(Object v) {
                        Integer[] result = (Integer[])v;
                        // Exactly eight values are expected, in the order assigned below, with 1
                        // meaning true; any other result or a finishing activity leaves the
                        // options unchanged.
                        if(result != null && result.length == 8 && !isFinishing()) {
                            sortType = result[0];
                            showHiddenFiles = result[1] == 1;
                            showDepth = result[2] == 1;
                            helpShown = result[3] == 1;
                            sortNatural = (result[4] == 1);
                            sortUseFolderOption = (result[5] == 1);
                            sortFolderAscend = (result[6] == 1);
                            sortFolderNatural = (result[7] == 1);

                            applySortOptions(sortType, showHiddenFiles, showDepth, helpShown, sortNatural, sortUseFolderOption, sortFolderAscend, sortFolderNatural, true);
                            openSavedFolder();
                        }
                    }
                });
    }

    private void applySortOptions(int sortType, boolean showHidden, boolean showDepth,
                                  boolean preview, boolean sortBaseNatural,
                                  boolean sortUseFolderOption,
                                  boolean sortFolderAscend,
                                  boolean sortFolderNatural, boolean saveOpt) {
        // Only types 32 to 35 and 36 are accepted; any other value returns before preferences or
        // the toolbar are touched.
        switch(sortType) {
            case 32:
                bookmarkStore = AbstractFileComparator.create(32, showDepth, preview,
                        showHidden, sortBaseNatural, sortUseFolderOption, sortFolderAscend, sortFolderNatural);
                break;
            // Date, size and type ordering never use natural name sorting.
            case 33:
                bookmarkStore = AbstractFileComparator.create(33, showDepth, preview,
                        showHidden, false, sortUseFolderOption, sortFolderAscend, sortFolderNatural);
                break;
            case 34:
                bookmarkStore = AbstractFileComparator.create(34, showDepth, preview,
                        showHidden, false, sortUseFolderOption, sortFolderAscend, sortFolderNatural);
                break;
            case 35:
                // This ordering always passes true in the showDepth position, though the
                // preference keeps the value passed in.
                bookmarkStore = AbstractFileComparator.create(35, true, preview,
                        showHidden, false, sortUseFolderOption, sortFolderAscend, sortFolderNatural);
                break;
            // This type builds the type-32 comparator with fixed flags, and only this type gets
            // the plain sort icon below.
            case 36:
                bookmarkStore = AbstractFileComparator.create(32, true, true,
                        true, false, false, false, false);
                // These assignments change only the parameters, so the preferences saved below get
                // false for the three folder options while the fields of the same names keep their
                // earlier values.
                sortUseFolderOption = sortFolderAscend = sortFolderNatural = false;
                break;
            default:
                return;
        }
        if(saveOpt) {
            PreferenceStore.getInstance().setSortType(this, sortType);
            PreferenceStore.getInstance().setShowHidden(this, showHidden);
            PreferenceStore.putBoolean(this, "SORT_BASE_SEPARATE_KEY", showDepth);
            PreferenceStore.putBoolean(this, "SORT_BASE_FOLDERUP_KEY", preview);
            PreferenceStore.putBoolean(this, "SORT_NATURAL_SORT_KEY", sortBaseNatural);
            PreferenceStore.putBoolean(this, "SORT_USE_FOLDER_SORT_OPT", sortUseFolderOption);
            PreferenceStore.putBoolean(this, "SORT_FOLDER_NAME_ASCEND", sortFolderAscend);
            PreferenceStore.putBoolean(this, "SORT_FOLDER_NAME_NATUARAL_SORT", sortFolderNatural);
        }

        ScrollableTabActivity scrollMain = getScrollMain();
        if(scrollMain != null) {
            try {
                if (sortType == 36) {
                    scrollMain.getToolbar().getSortTabButton().setImageButtons(R.drawable.tab_sort_selector, R.drawable.tab_sort_selector);
                } else {
                    scrollMain.getToolbar().getSortTabButton().setImageButtons(R.drawable.tab_sort_chansed_selector, R.drawable.tab_sort_chansed_selector);
                }
                scrollMain.getToolbar().getSortTabButton().refreshImage();
            } catch (NullPointerException e) {
                ErrorLogger.logException(e);
            }
        }
    }

    public void refresh() {
        imageLoader.e();
        // The scroll position is saved before the reload so the same folder reopens at the same
        // place.
        saveScrollState();
        openSavedFolder();
    }

}
