package org.test.flashtest.browser;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zippertools.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.control.StorageCapacityHeaderView;
import org.test.flashtest.browser.copy.FileBrowserShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortcutItem;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.smb.client.SmbConnection;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.tutorial.OutsideTouchListener;
import org.test.flashtest.tutorial.TutorialPopup;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppRestarter;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.otg.OtgFileUtils;
import org.test.flashtest.util.otg.SafFile;
import org.test.flashtest.util.popup.MessagePopup;

public class FileBrowserActivity extends ScrollKeepActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, DropListener {
    private Spinner pathSpinner;
    private ImageView busyIndicator;
    private ImageView emptyIndicator;
    private EditText filterEditText;
    private ViewGroup filterLayout;
    private SwipeRefreshLayout swipeRefresh;
    private ViewGroup selectionBar;
    private ViewGroup bottomBar;
    private ImageView rightIcon;
    private ViewGroup toolbarLayout;
    private Button confirmButton;
    private Button actionButton;
    private LinearLayout contentLayout;
    private StorageCapacityHeaderView storageHeaderView;
    private FileListAdapter fileListAdapter;
    private SimpleFileAdapter simpleFileAdapter;
    private LayoutInflater layoutInflater;
    private int dialogBackgroundColor;
    public File currentDir;
    private FilterTextWatcher searchWatcher;
    private FilterTask currentTask;
    private FolderTask activeTask;
    private ShortCutAdapter shortCutAdapter;
    private DetailFileTask detailTask;
    private DetailFileListTask detailListTask;
    private SmbConnection smbConnection;
    private TutorialPopup tutorialPopup;
    private int dialogTextColor;
    private boolean selectionMode;
    private boolean allSelected;
    private ArrayList<String> selectedPaths;
    private FileIcons iconProvider;
    private BitmapDrawable checkIcon;
    private ImageButton modeButton;
    private int iconState;
    private uk.co.deanwild.materialshowcaseview.f_2 showcaseView;
    private StorageType storageType;
    private File homeDir;
    private File rootDir;
    private File externalFolder;
    private String lastPath2;
    private StorageReceiver mediaReceiver;
    private boolean backPressedOnce;
    private long lastBackPressTime;
    private boolean loadPending;
    private boolean viewReady;
    private int viewMode;
    private boolean getContentMode = false;
    private boolean isDarkTheme = false;
    private String filterText;
    private MotionEvent lastTouchEvent;
    private com.nostra13.universalimageloader.core.d_2 imageLoader;
    private boolean tutorialChecked;

    /**
     * Hides entries whose name starts with a dot. For example, ".nomedia" is rejected and "a.txt"
     * is accepted. An empty name is accepted.
     */
    public static class HiddenFileFilter implements FileFilter {

        @Override
        public boolean accept(File arg0) {
            String filename = arg0.getName();
            if (null == filename || filename.length() < 1) {
                return true;
            }
            if (filename.charAt(0) == '.') {
                return false;
            }
            return true;
        }
    }

    class ItemViewHolder {
        LinearLayout container = null;
        ImageView icon = null;
        TextView label = null;
        ImageView checkView = null;
    }

    public enum StorageType {
        System,
        Device,
        SDCard,
        USB
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            try {
                // the tutorial is only checked once per activity instance
                if (!isFinishing() && !tutorialChecked) {
                    tutorialChecked = true;
                    View rootView = getWindow().getDecorView().getRootView();
                    // When the tutorial is shown, onBrowserReady is deferred until the popup is
                    // dismissed. Otherwise it runs at once.
                    if (rootView != null && TutorialPopup.shouldShow(this, 7)) {
                        if (tutorialPopup == null) {
                            tutorialPopup = new TutorialPopup(this, 7);
                            tutorialPopup.setOutsideTouchListener(new OutsideTouchListener() {
                                @Override
                                public void onTouchOutside() {
                                    tutorialPopup.dismiss();
                                    tutorialPopup = null;
                                }
                            });
                            tutorialPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    if (!isFinishing()) {
                                        ScrollMain smain = getScrollMain();
                                        if (smain != null) {
                                            smain.onBrowserReady();
                                        }
                                    }
                                }
                            });
                        }
                        if (!tutorialPopup.isShowing()) {
                            tutorialPopup.show(rootView);
                        }
                    } else {
                        ScrollMain smain = getScrollMain();
                        if (smain != null) {
                            smain.onBrowserReady();
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    private void setupStorageList() {
        // Shortcut icons use theme 2 for the dark theme and 0 otherwise.
        int shortcutTheme = isDarkTheme ? 2 : 0;
        shortCutAdapter = new FileBrowserShortCutAdapter(this, 3, true);
        pathSpinner.setAdapter(shortCutAdapter);
        shortCutAdapter.setLightTheme(isDarkTheme);
        ArrayList<ShortcutItem> shortcutItems = new ArrayList<ShortcutItem>();
        File file = Environment.getExternalStorageDirectory();
        shortcutItems.add(new ShortcutItem(ShortcutItem.StorageType.INNER_STORAGE, file.getName(), file.getAbsolutePath(), DialogHelper.getPhoneIcon72(shortcutTheme)));
        // Only the first selected directory that differs from internal storage is listed as
        // external storage and kept in externalFolder. The rest are skipped.
        if (AppSettings.selectedFiles.size() > 0) {
            for (File selected : AppSettings.selectedFiles) {
                if (!FileUtils.isSamePath(selected, file)) {
                    if (selected.isDirectory()) {
                        shortcutItems.add(new ShortcutItem(ShortcutItem.StorageType.EXTERNAL_STORAGE, selected.getName(), selected.getAbsolutePath(),
                                DialogHelper.getSdStorageIcon(shortcutTheme)));
                        externalFolder = new File(selected.getAbsolutePath());
                        break;
                    }
                }
            }
        }

        file = new File("/");
        shortcutItems.add(new ShortcutItem(ShortcutItem.StorageType.SYSTEM_ROOT, "Root", file.getAbsolutePath(), DialogHelper.getDataUsageIcon(shortcutTheme)));

        // OTG
        for (File otgFile : AppSettings.storageRoots) {
            // From M on, OTG roots are listed even when they are not readable as plain files,
            // because access is asked for through SAF when the entry is picked.
            if ((otgFile.isDirectory() && otgFile.canRead()) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                shortcutItems.add(new ShortcutItem(ShortcutItem.StorageType.OTG_STORAGE, otgFile.getName(), otgFile.getAbsolutePath(), DialogHelper.getUsbIcon(shortcutTheme)));
            }
        }

        // The search entry has an empty path. Picking it opens the folder search instead of
        // navigating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            shortcutItems.add(new ShortcutItem(ShortcutItem.StorageType.SEARCH_FOLDER, getString(R.string.search), "", DialogHelper.getSearchIcon(shortcutTheme)));
        }

        shortCutAdapter.replaceItems(shortcutItems);
        // Position 0 is always internal storage, so the spinner starts there.
        if (shortcutItems.size() > 0) {
            pathSpinner.setSelection(0);
        }

        shortcutItems.clear();

        pathSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner tag must hold the shown position as an Integer. While the tag is
                // missing, is not an Integer, or equals the chosen position, the selection is
                // ignored and nothing navigates.
                Object obj = pathSpinner.getTag();
                if (obj == null || !(obj instanceof Integer) || ((Integer) obj).intValue() == position) {
                    return;
                }

                ShortcutItem si = (ShortcutItem) shortCutAdapter.getItem(position);
                if (si != null) {
                    if (si.storageType == ShortcutItem.StorageType.SYSTEM_ROOT || si.storageType == ShortcutItem.StorageType.INNER_STORAGE || si.storageType == ShortcutItem.StorageType.EXTERNAL_STORAGE
                        || si.storageType == ShortcutItem.StorageType.OTG_STORAGE) {
                        if (si.storageType == ShortcutItem.StorageType.INNER_STORAGE) {
                            ToastUtil.showToastResWithDuration(FileBrowserActivity.this, R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                        } else if (si.storageType == ShortcutItem.StorageType.EXTERNAL_STORAGE) {
                            ToastUtil.showToastResWithDuration(FileBrowserActivity.this, R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                        }

                        // Jumping to another storage root drops the saved scroll positions, since
                        // the back history of the previous root no longer applies.
                        resetScrollState();
                        positionStack.clear();

                    } else {
                        if (si.storageType == ShortcutItem.StorageType.SEARCH_FOLDER) {
                            initFolderSearch();
                            return;
                        }
                        if (si.file != null) {
                        }
                    }

                    // Every storage jump resets the root to "/" and the type to System, whichever
                    // entry was picked.
                    rootDir = new File("/");
                    File fileParent = new File(si.path);

                    storageType = StorageType.System;
                    // On M and later, an unreadable OTG root is opened through the Storage Access
                    // Framework. When requestSafIfNeeded returns true, nothing is navigated here.
                    // When it returns false, the granted document tree is wrapped in a SafFile,
                    // and a null tree leaves the current folder as it is.
                    if (si.storageType == ShortcutItem.StorageType.OTG_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !fileParent.canRead()) {
                        boolean requestedAccess = OtgFileUtils.requestSafIfNeeded(FileBrowserActivity.this, si.path);
                        if (!requestedAccess) {
                            android.support.v4.f.a_2 ddDoctree = OtgFileUtils.getDocumentFile(FileBrowserActivity.this, fileParent);
                            if (ddDoctree != null) {
                                navigateToFolder(new SafFile(FileBrowserActivity.this, ddDoctree.a(), true, fileParent.getName()), false);
                            }
                        }
                    } else {
                        navigateToFolder(fileParent, false);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        busyIndicator.setOnClickListener(this);
    }

    private void openSavedFolder() {
        backPressedOnce = false;
        if (lastPath2 != null && lastPath2.length() > 0) {
            try {
                // lastPath2 is resolved relative to currentDir. When it exists, its parent folder
                // is opened together with that entry.
                File lastFile = new File(currentDir, lastPath2);
                if (lastFile.exists()) {
                    navigateWithParent(lastFile.getParentFile(), lastFile, false);
                    return;
                }
            } finally {
                lastPath2 = null;
            }
        }
        navigateToFolder(currentDir, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveScrollState();

        // Pending work is cancelled only when the activity is finishing, so a temporary pause
        // keeps it running.
        if (isFinishing()) {
            cancelPending();
        }

        // The pull-to-refresh spinner is stopped on every pause so it is not left spinning.
        if (swipeRefresh.b()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered only if it was registered.
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
        }
        unregisterUsbReceiver();
        imageLoader.e();
        if (activeTask != null) {
            activeTask.cancelTask();
            activeTask = null;
        }
        if (detailTask != null) {
            detailTask.cancel();
            detailTask = null;
        }
        if (detailListTask != null) {
            detailListTask.cancel();
            detailListTask = null;
        }
        if (shortCutAdapter != null) {
            shortCutAdapter.stopSizeCalculation();
        }
        dismissProgressDialog();
        if (iconProvider != null) {
            iconProvider.clearIcons();
        }
        lastTouchEvent = null;
        cancelEncodingCheck();
        if (positionStack != null) {
            positionStack.clear();
        }
        // A failure while releasing the shared message popup is only logged, so it cannot abort
        // the rest of destruction.
        try {
            MessagePopup.release();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

    }

    private void closeSmbConnection() {
        try {
            // The field is cleared after closing, so later calls do nothing. Close errors are
            // logged rather than thrown.
            if (smbConnection != null) {
                smbConnection.close();
                smbConnection = null;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                ScrollMain smain = getScrollMain();
                if (smain != null) {
                    if (smain.handleBackKey()) {
                        return true;
                    }
                }

                // Back is offered in order to the ScrollMain container, an open showcase,
                // selection mode and the folder search. Only after all of them decline does it
                // walk up the tree.
                if (showcaseView != null) {
                    if (!showcaseView.a()) {
                        showcaseView.c();
                        showcaseView = null;
                        return true;
                    }
                }

                if (selectionMode) {
                    requestMainAction(13);
                    return true;
                }
                if (hideFolderSearch()) {
                    return true;
                }
                // Back climbs one level only while below both rootDir and homeDir. At either of
                // them the key falls through to the default handling.
                if (!rootDir.equals(currentDir) && !homeDir.equals(currentDir)) {
                    if (smain != null && (smain.getPager().getCurrentItem() != 0 || !smain.isDefaultState())) {
                        smain.restoreDefaultState();
                    }
                    // The current folder's scroll state is dropped and the parent's is popped
                    // before the parent is loaded.
                    resetScrollState();
                    popScrollState();
                    loadFolder(currentDir.getParentFile(), currentDir, false, true);
                    return true;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
        // Any key other than back breaks a pending double-back sequence.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressedOnce = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs the key and the current folder. Handling stays with the superclass.
        ErrorLogger.d("FileBrowserActivity", "onKeyDown: " + keyCode + "/" + event + " | " + currentDir);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (AppSettings.getInstance().maxItems == 1) {
            // With maxItems equal to 1, leaving takes two back presses less than 2000 ms apart. A
            // press after that window only shows the toast again and restarts the timer.
            if (backPressedOnce && lastBackPressTime + 2000 > System.currentTimeMillis()) {
                try {
                    super.onBackPressed();
                } catch (Exception e) {
                    // An exception from the framework back handling closes the activity with
                    // finish() instead. It is logged only when animate is set.
                    if (AppSettings.getInstance().animate) {
                        ErrorLogger.logException(e);
                    }
                    finish();
                }
            } else {
                backPressedOnce = false;
            }

            if (!backPressedOnce) {
                backPressedOnce = true;
                ToastUtil.showToastResWithDuration(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
                lastBackPressTime = System.currentTimeMillis();
                return;
            } else {
                // This is reached only when the second press fell inside the window.
                setResult(Activity.RESULT_OK);
            }
        }

        try {
            super.onBackPressed();
        } catch (Exception e) {
            ErrorLogger.logException(e);
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            if (savedInstanceState.containsKey("current_folder")) {
                currentDir = new File(savedInstanceState.getString("current_folder"));
            }
            if (savedInstanceState.containsKey("root_folder")) {
                rootDir = new File(savedInstanceState.getString("root_folder"));
            }
            // This key, including its space, has to match the one written in onSaveInstanceState,
            // or the flag is not restored.
            if (savedInstanceState.containsKey("ic_get_cont entmode")) {
                getContentMode = savedInstanceState.getBoolean("ic_get_cont entmode");
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // currentDir and rootDir must already be set when state is saved, since both are
            // dereferenced here.
            outState.putString("current_folder", currentDir.getAbsolutePath());
            outState.putString("root_folder", rootDir.getAbsolutePath());
            outState.putBoolean("ic_get_cont entmode", getContentMode);
        }

        try {
            super.onSaveInstanceState(outState);
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The locale override is re-applied after every configuration change.
        FileIntentHelper.applyLocaleOverride(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        // From KitKat, the full menu is used with the save and new folder entries hidden. Older
        // versions inflate a separate menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mi.inflate(R.menu.file_browser_menu, menu);
            MenuItem item = menu.findItem(R.id.save);
            if (item != null) {
                item.setEnabled(false);
                item.setVisible(false);
            }
            item = menu.findItem(R.id.new_folder);
            if (item != null) {
                item.setEnabled(false);
                item.setVisible(false);
            }
        } else {
            mi.inflate(R.menu.file_browser_menu_jellybean, menu);
        }
        return true;

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.selectall);
        if (item != null) {
            // The title names the action the next tap performs: select all while not everything is
            // selected.
            if (!allSelected) {
                item.setTitle(getString(R.string.menu_item_selectall));
            } else {
                item.setTitle(getString(R.string.menu_item_deselectall));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.addBookmark:
                if (currentDir != null && currentDir.isDirectory()) {
                    addBookmark(currentDir.getPath(), currentDir.getName());
                }
                break;
            case R.id.close:
                // The activity is finished before the application restart is requested.
                finishWithCode(0);
                AppRestarter.restartApplication(this);
                break;
            case R.id.createfolder:
            case R.id.filesort:
            case R.id.multisel:
            case R.id.refresh:
                // Menu entries forward to requestMainAction: multisel 13, filesort 15,
                // createfolder 17 and refresh 14. Refresh uses the same 14 as pull-to-refresh and
                // refresh events.
                if (item.getItemId() == R.id.multisel) {
                    requestMainAction(13);
                    break;
                }
                if (item.getItemId() == R.id.filesort) {
                    requestMainAction(15);
                    break;
                }
                if (item.getItemId() == R.id.createfolder) {
                    requestMainAction(17);
                    break;
                }
                if (item.getItemId() == R.id.refresh) {
                    requestMainAction(14);
                }
                break;
            case R.id.edit:
                showOptionsMenu();
                break;
            case R.id.info:
                FileIntentHelper.showAppInfoDialog(this);
                break;
            case R.id.preference:
                startActivity(new Intent(this, AllPreferences.class));
                break;
            case R.id.selectall:
                toggleSelectAll();
                break;
            case R.id.update:
                FileIntentHelper.openStoreDetails(this);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == emptyIndicator) {
            boolean show = true;
            Object tag = emptyIndicator.getTag();
            // The tag records whether the filter bar is open. A true tag closes it; null, false or
            // a non-Boolean tag opens it.
            if (tag != null && tag instanceof Boolean) {
                if (!((Boolean) tag)) {
                    show = true;
                } else {
                    show = false;
                }
            } else {
                show = true;
            }

            if (show) {
                emptyIndicator.setImageDrawable(getResources().getDrawable(dialogBackgroundColor));
                filterLayout.setVisibility(View.VISIBLE);
                filterEditText.setVisibility(View.VISIBLE);
                // The watcher is removed before it is added, so repeated taps never register it
                // twice.
                filterEditText.removeTextChangedListener(searchWatcher);
                filterEditText.addTextChangedListener(searchWatcher);
                KeyboardUtils.showKeyboard(this, filterEditText, true);
            } else {
                emptyIndicator.setImageDrawable(getResources().getDrawable(dialogTextColor));
                filterLayout.setVisibility(View.GONE);
                filterEditText.setVisibility(View.GONE);
                // Removing the watcher first keeps setText("") from reaching it. schedulePath("")
                // is called directly instead.
                filterEditText.removeTextChangedListener(searchWatcher);
                filterText = "";
                filterEditText.setTag(null);
                filterEditText.setText("");
                KeyboardUtils.hideKeyboard(this, filterEditText);
                schedulePath("");
            }
            emptyIndicator.setTag(Boolean.valueOf(show));
        } else if (filterLayout == v) {
            if (currentTask != null) {
                currentTask.stop();
            }
        } else if (v == confirmButton) {
            Object obj = selectionBar.getTag();
            if (obj != null && obj instanceof Integer) {
                int intTag = ((Integer) obj).intValue();
                // The selection bar tag picks the paste action: 85 pastes copied items and 86
                // pastes moved ones. Any other tag does nothing.
                if (intTag == 85) {
                    pasteCopied();
                } else if (intTag == 86) {
                    pasteMoved();
                }
            }
        } else if (v == actionButton) {
            selectionBar.setVisibility(View.GONE);
            if (selectedPaths != null) {
                selectedPaths.clear();
            }
        } else if (v == bottomBar) {
            if (selectedPaths != null) {
                StringBuilder sb = new StringBuilder();
                int maxLimit = 200;
                // At most 200 names are listed, one per line, with folders marked. For 250
                // selected paths, the first 200 names appear followed by "...more...".
                for (int i = 0; i < selectedPaths.size() && i < maxLimit; ++i) {
                    File f = new File(selectedPaths.get(i));
                    sb.append(f.getName());
                    if (f.isDirectory()) {
                        sb.append(" (" + getString(R.string.file_info_folder) + ") ");
                    }
                    if (i < selectedPaths.size() - 1) {
                        sb.append("\n");
                    }
                }
                if (selectedPaths.size() >= maxLimit) {
                    sb.append("...more...\n");
                }

                DialogHelper.showMessageDialogSafe(this, getString(R.string.search_select), sb.toString());
            }
        } else if (v == rightIcon) {
            String[] items = getResources().getStringArray(R.array.copytype_for_exist);
            DialogHelper.showSingleChoiceDialog(this, getString(R.string.exist_copy_type_dialogtitle), items, AppSettings.getInstance().uiTheme, new TaskWithExtras() {
                @Override
                public void run(Object data) {
                    applyCopyType((Integer) data);
                }

                public void applyCopyType(Integer which) {
                    if (!isFinishing()) {
                        try {
                            // The chosen index is kept in memory and persisted under
                            // "sel_file_browser_copytype_key". A choice made once the activity is
                            // finishing is dropped.
                            AppSettings.getInstance().uiTheme = which;
                            PreferenceStore.setInt(FileBrowserActivity.this, "sel_file_browser_copytype_key", AppSettings.getInstance().uiTheme);
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                }
            });
        } else if (v == modeButton) {
            // iconState 0 shows the options menu; any other value shows the bookmarks.
            if (iconState == 0) {
                showOptionsMenu();
            } else {
                showBookmarks();
            }
        } else if (v == busyIndicator) {
            pathSpinner.performClick();//open spinner
        }
    }

    @Override
    public void onRefresh() {
        requestMainAction(14);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.BusEvent event) {
        // Runs on the main thread and skips events that are already handled or that arrive after
        // the activity has finished.
        if (event != null && !event.isHandled() && !ActivityUtils.isActivityFinished(this)) {
            switch (event.type) {
                case UnZipCompleted:
                case ArchiveCompleted: {//update FileBrowser.
                    if (event.data != null && event.data instanceof String) {
                        String target = (String) event.data;
                        if (StringUtils.isNotEmpty(target)) {
                            // Only a completion whose target equals currentDir's absolute path
                            // exactly refreshes the list. Work finished in any other folder is
                            // ignored.
                            if (currentDir != null && currentDir.getAbsolutePath().equals(target)) {
                                onRefresh();
                            }
                        }
                    }
                }
                break;
                case RefreshFileBrowser: {
                    if (currentDir != null) {
                        onRefresh();
                    }
                }
                break;
                default:
                    break;
            }
        }

    }

}
