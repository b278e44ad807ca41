/*
 * Runs a two-panel screen for moving files between an SMB share, reached through jcifs, and device
 * storage. onCreate builds an AccountSelection that holds both list views and tracks which one is
 * current. Side 1 (localPanel) lists SmbFileItem entries with share urls. Side 2 (remotePanel) is
 * backed by java.io.File paths. The toolbar, menu and back key all act on the current panel
 * through that manager, and most file operations first show a confirm or choice dialog, then start
 * a task or progress dialog whose callback refreshes one or both panels. The activity also holds
 * the running detail task, the encoding task and the spinner dialog, and onDestroy stops or
 * dismisses each of them.
 */
package org.test.flashtest.browser.smb;

import jcifs.smb.SmbFile;
import jcifs.smb.NtlmPasswordAuthentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import fc.dialogs.FCConfirmDialog;
import fc.dialogs.FCFileCopyMoveDialog;
import fc.util.FilePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.AlzPreviewDialog;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog;
import org.test.flashtest.browser.dialog.SendConfirmDialog;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.browser.dialog.confirm.DeleteConfirmDialog;
import org.test.flashtest.browser.smb.account.SmbConnector;
import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.browser.smb.dialog.SmbDetailDialog;
import org.test.flashtest.browser.smb.dialog.SmbFileDeleteDialog;
import org.test.flashtest.browser.smb.dialog.SmbFileDownloadDialog;
import org.test.flashtest.browser.smb.dialog.SmbFileUploadDialog;
import org.test.flashtest.browser.smb.task.CreateFolderTask;
import org.test.flashtest.browser.smb.task.DeleteFileTask;
import org.test.flashtest.browser.smb.task.DownloadFileTask2;
import org.test.flashtest.browser.smb.task.RenameFileTask;
import org.test.flashtest.browser.smb.task.UploadFileTask2;
import org.test.flashtest.browser.smb.tutorial.SmbTutorialAct;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.serviceback.ServiceBackListener;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.PreferenceUtil;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastPopup;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.util.messages.MessagePopup;
import org.test.flashtest.util.messages.MessageStyle;

/**
 * Activity that serves as the View.OnClickListener for every control wired in initViews; onClick
 * tells them apart by comparing object identity with the stored fields, so a view must be both
 * assigned and registered there before a click on it can do anything.
 */
public class SmbFileBrowserAct2 extends GalaxyMenuAppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private LinearLayout panelsLayout;
    private View toolbarLine;
    private ViewGroup toolbarLayout;
    private ImageView selectBtn;
    private ViewGroup selectBtnLayout;
    private ViewGroup deleteBtnLayout;
    private ViewGroup leftMoveBtnLayout;
    private ViewGroup leftCopyBtnLayout;
    private ViewGroup rightMoveBtnLayout;
    private ViewGroup rightCopyBtnLayout;
    private ImageButton leftMaximizeBtn;
    private ImageButton rightMaximizeBtn;
    private ViewGroup leftPanelLayout;
    private ViewGroup rightPanelLayout;
    private ImageView closeBtn;
    private ViewGroup selectMarkLayout;
    private ImageView selectAllBtn;
    private ImageView unSelectAllBtn;
    private ImageView helpBtn;

    /**
     * Side 1 panel. Its entries are SmbFileItem objects whose url is the share path used for
     * uploads and remote creation, and the remote delete, rename and create callbacks refresh it.
     */
    public SmbFileListView2 localPanel;
    /**
     * Side 2 panel. Its display path is wrapped in java.io.File for downloads and local creation,
     * and the local delete, rename and extract callbacks refresh it.
     */
    public SmbFileListView remotePanel;
    /**
     * Owns both panels and the current-panel id (1 or 2), plus a changed flag that onBackPressed
     * uses as a latch so the screen closes only on a second back press.
     */
    private AccountSelection panelManager;
    /**
     * Set only by exitBrowser; when true, onPause skips savePanelState, so leaving through the
     * Exit menu item does not store the panel paths.
     */
    private boolean finishing;

    /**
     * At most one local detail task is kept; showLocalDetails cancels the previous one before
     * replacing it, and onDestroy cancels whatever is left.
     */
    private DetailFileTask detailTask;
    /**
     * Holds the latest check started by detectEncoding; releaseEncodingTask, called from
     * onDestroy, stops it and clears the field.
     */
    private EncodingCheckerTask encodingTask;

    /**
     * Blink pair for the help button: each fade runs 1000 ms, repeats five more times and keeps
     * its last frame because of setFillAfter.
     */
    private AlphaAnimation fadeIn;
    private AlphaAnimation fadeOut;
    /**
     * Preference key recording that the one-time samba explanation popup has already been
     * scheduled.
     */
    private final String explainKey = "explain_samba_protocol";
    /**
     * Non-null exactly while the spinner from showProgress is on screen; showProgress reads null
     * as "free" and hideProgress puts it back to null.
     */
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the app setting clickCount equals 1, a dark theme without an action bar is used;
        // setTheme has to run before super.onCreate and setContentView so the inflated views pick
        // it up.
        if (AppSettings.getInstance().clickCount == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; requesting them after content
        // is added makes Android throw.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.smb_main_layout);
        // initViews assigns helpBtn and the other view fields, so it must come before
        // helpBtn.startAnimation below, which would otherwise dereference a null field.
        initViews();

        // The manager is created first because each panel receives it in its constructor;
        // setNeighbors then links both panels to it, and selectNeighbor(1) makes side 1 the
        // current panel at start.
        panelManager = new AccountSelection();
        localPanel = new SmbFileListView2(this, panelManager, 1);
        remotePanel = new SmbFileListView(this, panelManager, 2);
        panelManager.setNeighbors(localPanel, remotePanel);
        panelManager.selectNeighbor(1);

        // Fades from invisible to opaque in 1000 ms; with a repeat count of 5 it plays six times,
        // about six seconds of blinking, and setFillAfter leaves the button opaque at the end.
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setFillAfter(true);
        fadeIn.setDuration(1000);
        fadeIn.setRepeatCount(5);
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setFillAfter(true);
        fadeOut.setDuration(1000);
        fadeOut.setRepeatCount(5);
        helpBtn.startAnimation(fadeIn);

        // Makes sure the LAN working directory exists; mkdirs also creates any missing parent
        // folders.
        File file = new File(StoragePaths.lanDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Shows the user name of the stored account as an info message.
        loadSambaRoot();

        // The flag is written before the popup is posted, so the explanation is scheduled once per
        // install even if showing it later fails.
        if (!PreferenceUtil.getPrefBoolean(explainKey)) {
            PreferenceUtil.setPrefBoolean(explainKey, true);
            // Posted with a 500 ms delay on the app's UI handler so it shows after the screen has
            // been laid out; an exception while showing it is only logged.
            ImageViewerApp.getInstance().uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        ToastPopup.showPopup(SmbFileBrowserAct2.this, SmbFileBrowserAct2.this.getString(R.string.smg_msg_use_samba_protocol), R.drawable.ic_folder_network_outline_black_96, true);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }, 500);
        }
    }

    /**
     * Looks up all toolbar and panel views from smb_main_layout, installs the toolbar as the
     * support action bar and registers this activity as click listener for the twelve controls
     * that onClick tests.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        // A menu resource is inflated into the toolbar first, but onPrepareOptionsMenu clears the
        // menu and adds its own three items each time it is prepared.
        toolbar.inflateMenu(R.menu.image_resize_menu);
        setSupportActionBar(toolbar);
        initGalaxyMenu();

        panelsLayout = (LinearLayout) findViewById(R.id.panels);

        toolbarLine = findViewById(R.id.toolbarLineView);
        toolbarLayout = (ViewGroup) findViewById(R.id.toolbarLayout);
        selectBtn = (ImageView) findViewById(R.id.selectBtn);
        selectBtnLayout = (ViewGroup) findViewById(R.id.selectBtnLayout);
        deleteBtnLayout = (ViewGroup) findViewById(R.id.deleteBtnLayout);
        leftMoveBtnLayout = (ViewGroup) findViewById(R.id.leftMoveBtnLayout);
        leftCopyBtnLayout = (ViewGroup) findViewById(R.id.leftCopyBtnLayout);
        rightMoveBtnLayout = (ViewGroup) findViewById(R.id.rightMoveBtnLayout);
        rightCopyBtnLayout = (ViewGroup) findViewById(R.id.rightCopyBtnLayout);
        closeBtn = (ImageView) findViewById(R.id.closeBtn);
        selectMarkLayout = (ViewGroup) findViewById(R.id.selectMarkLayout);
        selectAllBtn = (ImageView) findViewById(R.id.selectAllBtn);
        unSelectAllBtn = (ImageView) findViewById(R.id.unSelectAllBtn);
        helpBtn = (ImageView) findViewById(R.id.helpBtn);

        leftMaximizeBtn = (ImageButton) findViewById(R.id.left_maximize_btn);
        rightMaximizeBtn = (ImageButton) findViewById(R.id.right_maximize_btn);

        leftPanelLayout = (ViewGroup) findViewById(R.id.left_panel_layout);
        rightPanelLayout = (ViewGroup) findViewById(R.id.right_panel_layout);

        selectBtnLayout.setOnClickListener(this);
        deleteBtnLayout.setOnClickListener(this);
        leftMoveBtnLayout.setOnClickListener(this);
        leftCopyBtnLayout.setOnClickListener(this);
        rightMoveBtnLayout.setOnClickListener(this);
        rightCopyBtnLayout.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        selectAllBtn.setOnClickListener(this);
        unSelectAllBtn.setOnClickListener(this);
        helpBtn.setOnClickListener(this);

        leftMaximizeBtn.setOnClickListener(this);
        rightMaximizeBtn.setOnClickListener(this);

        // Starts outside selection mode: the select-all bar is hidden and the help button shown,
        // the same state toggleSelectMode returns to when it leaves selection mode.
        selectMarkLayout.setVisibility(View.GONE);
        helpBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the shared NTLM credentials from SmbConnector and shows the user name;
     * MessagePopup.init runs before make. Any exception, including a null credential object on
     * getUsername, is logged and the screen opens without the message.
     */
    private void loadSambaRoot() {
        try {
            NtlmPasswordAuthentication file = SmbConnector.getInstance().getSmbFile();
            MessagePopup.init();
            MessagePopup.make(this, file.getUsername(), MessageStyle.INFO).show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Both panels write their current path through one editor into the activity's private
     * preferences; apply stores both changes in one asynchronous write after each panel has added
     * its entry.
     */
    private void savePanelState() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        localPanel.savePath(e);
        remotePanel.savePath(e);
        e.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FileIntentHelper.applyLocaleOverride(this);
        if (localPanel != null) {
            // Back from a player: the stream server of the panel is stopped. The locale override is
            // reapplied on every resume.
            localPanel.cancelStreaming();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paths are saved on every pause except after exitBrowser; closing through back or the
        // close button still saves, because those call finish without setting the flag.
        if (!finishing)
            savePanelState();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The menu is rebuilt each time it is prepared, so clear prevents duplicate items; ids 6,
        // 7 and 5 are the values onOptionsItemSelected switches on.
        menu.clear();
        menu.add(0, 6, 0, getString(R.string.menu_item_refresh)).setIcon(R.drawable.fc_start);
        menu.add(0, 7, 0, getString(R.string.menu_item_createfolder)).setIcon(R.drawable.smb_create_folder);
        menu.add(0, 5, 0, "Exit").setIcon(R.drawable.fc_exit);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcessed = true;
        // Id 5 exits, 6 refreshes both panels, 7 opens the create dialog; other ids go to the
        // superclass and its result is returned.
        switch (item.getItemId()) {
            case 5:
                exitBrowser();
                break;
            case 6:
                refreshPanels();
                break;
            case 7:
                createFolder();
                break;
            default:
                isProcessed = super.onOptionsItemSelected(item);
                break;
        }
        return isProcessed;
    }

    /**
     * When hosted in a SmbFileBrowserWrapperAct, every key press first syncs the current panel
     * with the pager page: page 0 selects side 1, page 2 selects side 2, and other pages leave the
     * selection alone. The key is then passed to the superclass in every case.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (getWrapper() != null) {
            SmbFileBrowserWrapperAct wraper = getWrapper();
            int position = wraper.getViewPager().getCurrentItem();
            if (position == 0 || position == 2) {
                if (position == 0) {
                    if (getPanelManager().getCurrentId() != 1)
                        getPanelManager().selectNeighbor(1);
                } else {
                    if (getPanelManager().getCurrentId() != 2)
                        getPanelManager().selectNeighbor(2);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back first asks the current panel to go up one folder. Only when it cannot, the first press
     * shows a toast and sets the manager's changed flag, and the next one finishes. Example: at a
     * panel root, press one gives the toast, press two closes the screen.
     */
    @Override
    public void onBackPressed() {
        SmbFileListView view = panelManager.getCurrent();
        boolean goUp = (view != null) ? view.goUp() : false;
        if (!goUp) {
            if (!panelManager.isChanged()) {
                ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, getString(R.string.msg_pressed_backkey_close_wnd), Toast.LENGTH_SHORT);
                panelManager.setChanged(true);
            } else
                finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops both panels' loading, the help blink, the encoding check, any open spinner and the
        // detail task when the activity goes away.
        super.onDestroy();
        localPanel.cancelLoading();
        remotePanel.cancelLoading();
        helpBtn.clearAnimation();
        releaseEncodingTask();
        hideProgress();

        if (detailTask != null) {
            detailTask.cancel();
            detailTask = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the locale override after a configuration change, as onResume does.
        FileIntentHelper.applyLocaleOverride(this);
    }

    /**
     * finishing is set before finish so the onPause that follows skips savePanelState.
     */
    private void exitBrowser() {
        finishing = true;
        finish();
    }

    /**
     * Full refresh of both sides, used after transfers and moves where source and target can both
     * change.
     */
    private void refreshPanels() {
        localPanel.refresh();
        remotePanel.refresh();
    }

    @Override
    public void onClick(View v) {
        // Select toggles selection mode on both panels together; select-all and deselect-all act
        // only on the current panel.
        if (selectBtnLayout == v) {
            toggleSelectMode();
        } else if (closeBtn == v) {
            this.finish();
        } else if (selectAllBtn == v) {
            SmbFileListView fileView = panelManager.getCurrent();
            fileView.selectAll(this);
        } else if (unSelectAllBtn == v) {
            SmbFileListView fileView = panelManager.getCurrent();
            fileView.deselectAll(this);
        } else if (helpBtn == v) {
            // After stopping the blink, the alpha is forced to fully opaque: the float overload on
            // HONEYCOMB and later, the 0-255 int overload with 0xff on older versions.
            helpBtn.clearAnimation();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                helpBtn.setAlpha(1.0f);
            else
                helpBtn.setAlpha(0xff);
            startActivity(new Intent(this, SmbTutorialAct.class));
        } else if (deleteBtnLayout == v) {
            // Delete picks its handler by the current panel's side: side 2 goes to
            // deleteLocalSelected, which works on File paths, side 1 to deleteRemoteSelected,
            // which works on share items; any other side value does nothing.
            SmbFileListView curView = panelManager.getCurrent();
            if (curView != null) {
                int side = curView.getSide();
                if (side == 2)
                    deleteLocalSelected();
                else if (side == 1)
                    deleteRemoteSelected();
            }
        } else if (leftMoveBtnLayout == v) {

        } else if (leftCopyBtnLayout == v) {
            // Left copy downloads the selected share items of side 1 into the folder side 2 is
            // showing.
            downloadSelected();
        } else if (rightMoveBtnLayout == v) {

        } else if (rightCopyBtnLayout == v) {
            // Right copy uploads the marked files of side 2 into the share folder open on side 1.
            pasteToLocal();
        } else if (leftMaximizeBtn == v) {
            // The button's tag stores whether the left panel is maximised; a missing or
            // non-Boolean tag counts as false. Each click flips it: true hides the right panel and
            // shows the overlap icon, false brings it back. Example: first click, tag null, flag
            // true, right panel GONE; second click, tag true, flag false, right panel VISIBLE.
            Object value = leftMaximizeBtn.getTag();
            boolean selected = (value != null && value instanceof Boolean) ? ((Boolean) value).booleanValue() : false;
            boolean flag = false;
            if (!selected)
                flag = true;
            if (flag) {
                leftMaximizeBtn.setImageResource(R.drawable.smb_overlap_rectangle);
                rightPanelLayout.setVisibility(View.GONE);
            } else {
                leftMaximizeBtn.setImageResource(R.drawable.smb_rectangle2);
                rightPanelLayout.setVisibility(View.VISIBLE);
            }
            leftMaximizeBtn.setTag(flag);
        } else if (rightMaximizeBtn == v) {
            // Mirrors the left button: this tag records whether the left panel is hidden, and each
            // click flips it and swaps the icon.
            Object value = rightMaximizeBtn.getTag();
            boolean selected = (value != null && value instanceof Boolean) ? ((Boolean) value).booleanValue() : false;
            boolean flag = false;
            if (!selected)
                flag = true;
            if (flag) {
                rightMaximizeBtn.setImageResource(R.drawable.smb_overlap_rectangle);
                leftPanelLayout.setVisibility(View.GONE);
            } else {
                rightMaximizeBtn.setImageResource(R.drawable.smb_rectangle2);
                leftPanelLayout.setVisibility(View.VISIBLE);
            }
            rightMaximizeBtn.setTag(flag);
        }
    }

    private void deleteLocalSelected() {
        // Gathers the paths of items still marked in the current panel; when that panel is null or
        // nothing is marked, the list stays empty and only a toast is shown.
        final ArrayList<String> selectedPaths = new ArrayList<String>();
        final SmbFileListView curView = panelManager.getCurrent();
        if (curView != null) {
            List<FileItem> list = curView.getSelectedItems();
            if (list != null) {
                for (FileItem item : list) {
                    if (item.marked)
                        selectedPaths.add(item.path);
                }
            }
        }
        if (selectedPaths.size() > 0) {
            // selectedPaths is non-empty only when curView was non-null, so getSide here is
            // reached only with a real view.
            final int side = curView.getSide();
            // first is the user's yes or no. second chooses the way: null or false deletes
            // permanently through CmdProgressDialog, true moves the files with
            // MoveTrashCanProgressDialog. On every answer, including no, curView.refreshList runs
            // after this block, independently of the job's own callback.
            DeleteConfirmDialog dlg = new DeleteConfirmDialog(this, new Callback2<Boolean, Boolean>() {

                @Override
                public void accept(Boolean first, Boolean second) {
                    if (first != null && first.booleanValue()) {
                        // selectedPaths is the list given to setPaths and is checked again at
                        // answer time; if it has become empty, the side's list is refreshed and no
                        // job starts.
                        if (selectedPaths.size() == 0) {
                            if (side == 1)
                                localPanel.refreshList();
                            else
                                remotePanel.refreshList();
                            return;
                        }
                        if (second == null || second.booleanValue() == false) {
                            // Mode 3 with an empty target directory and the delete-job title;
                            // onTaskFinished then chooses between a full refresh and refreshList
                            // from the result.
                            CmdProgressDialog.show(SmbFileBrowserAct2.this, 3, getString(R.string.delete_job), "", selectedPaths, new TaskWithExtras<Boolean>() {
                                @Override
                                public void run(Boolean result) {
                                    onTaskFinished(side, result);
                                }
                            });
                        } else {
                            // The trash dialog works on File objects, so each path string is
                            // wrapped in the same order.
                            File[] files = new File[selectedPaths.size()];
                            for (int i = 0; i < selectedPaths.size(); i++)
                                files[i] = new File(selectedPaths.get(i));
                            MoveTrashCanProgressDialog.showMoveDialog(SmbFileBrowserAct2.this, getString(R.string.to_trash_job), files, new TaskWithExtras<Boolean>() {

                                @Override
                                public void run(Boolean result) {
                                    // Only a successful move calls onTaskFinished; a failed or
                                    // null result relies on the refreshList that follows the
                                    // answer.
                                    if (result != null && result.booleanValue())
                                        onTaskFinished(side, result);
                                }
                            });
                        }
                    }
                    // 폴더 새로 고침
                    curView.refreshList();
                }
            });
            dlg.setPaths(selectedPaths);
            dlg.show();
        } else
            ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
    }

    /**
     * A true result gets the full refresh of the side, a false or null one only refreshList. Side
     * 1 maps to localPanel and any other value to remotePanel.
     */
    private void onTaskFinished(int side, Boolean result) {
        if (result != null && result.booleanValue()) {
            if (side == 1)
                localPanel.refresh();
            else
                remotePanel.refresh();
        } else {
            if (side == 1)
                localPanel.refreshList();
            else
                remotePanel.refreshList();
        }
    }

    /***
     * send the selected files of the right panel to the folder of the left panel.
     */
    private void pasteToLocal() {
        // Takes the selected entries of side 2 through asFileList, keeps the ones still marked and
        // uploads them into side 1's current entry, passing side 2 for later refreshes; an empty
        // selection only shows a toast.
        ArrayList<FileItem> additions = new ArrayList<FileItem>();
        List<FileItem> list = remotePanel.asFileList().getSelectedItems();
        if (list != null) {
            for (FileItem item : list) {
                if (item.marked)
                    additions.add(item);
            }
        }

        if (additions.size() > 0) {
            // getCurrentEntry is the share folder open on side 1; uploadItems does nothing unless
            // that entry has isWorkgroup set.
            uploadItems(additions, localPanel.getCurrentEntry(), 2);
        } else
            ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
    }

    /**
     * Selected share items of side 1, filtered again by their selected flag, are downloaded into
     * the path side 2 displays; downloadItems drops the request when that path is not an existing
     * directory.
     */
    private void downloadSelected() {
        ArrayList<SmbFileItem> additions = new ArrayList<SmbFileItem>();
        List<SmbFileItem> list = localPanel.getSelectedEntries();
        if (list != null) {
            for (SmbFileItem item : list) {
                if (item.selected)
                    additions.add(item);
            }
        }
        if (additions.size() > 0) {
            String path = remotePanel.getDisplayPath();
            File curFolder = new File(path);
            downloadItems(additions, curFolder, 1);
        } else
            ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);

    }

    /**
     * paste files into the target directory.<br>
     * copy or move.
     * to local directory
     */
    public void pasteToDirectory(final ArrayList<FileItem> additions, final File targetCurFolder, final int side) {
        // Runs only for a non-empty list and an existing target directory; any other input returns
        // without a message.
        if (additions.size() > 0 && targetCurFolder.exists() && targetCurFolder.isDirectory()) {
            final String targetDir = FilePaths.getAbsolutePathString(targetCurFolder);
            for (int i = 0; i < additions.size(); i++) {
                FileItem item = additions.get(i);
                // Only the first item's parent is compared with the target, so pasting into the
                // folder the items already sit in is refused. Example: item /sd/a/x.txt with
                // target /sd/a gives equal paths and a toast.
                if (i == 0 && FilePaths.getAbsolutePathString(item.file.getParentFile()).equals(targetDir)) {// 복사하려는 폴더와 현재 보고있는 대상 폴더가 같다.
                    ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                    return;
                }
                // The added slashes keep sibling names apart: folder /sd/a into /sd/ab gives
                // "/sd/ab/", which does not start with "/sd/a/", so it is allowed, while /sd/a/b
                // gives "/sd/a/b/" and is refused.
                if (item.file.isDirectory()) {
                    // A target that is the folder itself or lies below it covers pasting a folder
                    // into itself or into one of its subfolders, which is refused.
                    if ((targetDir + "/").startsWith(FilePaths.getAbsolutePathString(item.file) + "/")) {// 복사하려는 폴더와 하위 폴더에 복사,붙여넣기를 시도릴 경우?
                        ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                        return;
                    }
                }
            }
            // 1 - copy, 2 - move
            FCFileCopyMoveDialog.create(this, getString(R.string.drag_drop_job), targetDir, additions, new TaskWithExtras<Integer>() {
                @Override
                public void run(Integer first) {
                    // A null choice means the dialog was closed without one; then only the
                    // refreshList at the end runs. Otherwise the paths of items still marked
                    // become the source list of the job.
                    if (first != null) {
                        final ArrayList<String> destDirs = new ArrayList<String>();
                        for (int i = 0; i < additions.size(); i++) {
                            if (additions.get(i).marked)
                                destDirs.add(additions.get(i).path);
                        }
                        // Nothing left marked: the side's list refreshes and the early return also
                        // skips the refreshList at the end.
                        if (destDirs.size() == 0) {
                            if (side == 1) {
                                localPanel.refreshList();
                            } else {
                                remotePanel.refreshList();
                            }
                            return;
                        } else if (first.intValue() == 1) {// copy
                            // confirm copy again
                            FCConfirmDialog.showConfirm(SmbFileBrowserAct2.this, getString(R.string.copy), getString(R.string.msg_do_you_want_run), new TaskWithExtras<Boolean>() {

                                @Override
                                public void run(Boolean first) {
                                    if (first != null && first.booleanValue()) {
                                        // Mode 1 copies into targetDir; after a success on side 2,
                                        // that panel reopens the target folder, and both panels
                                        // refresh whatever the result.
                                        CmdProgressDialog.show(SmbFileBrowserAct2.this, 1, getString(R.string.copy_job), targetDir, destDirs, new TaskWithExtras<Boolean>() {
                                            @Override
                                            public void run(Boolean result) {
                                                // destDirs belongs to this one job, so it is emptied
                                                // when the job reports.
                                                destDirs.clear();
                                                if (result != null && result.booleanValue() && side == 2) {
                                                    remotePanel.openDirectory(targetCurFolder, null, true);
                                                }
                                                refreshPanels();
                                            }
                                        });
                                    } else {
                                        if (side == 1) {
                                            localPanel.refreshList();
                                        } else {
                                            remotePanel.refreshList();
                                        }
                                    }
                                }
                            });

                        } else if (first.intValue() == 2) {// move
                            FCConfirmDialog.showConfirm(SmbFileBrowserAct2.this, getString(R.string.move), getString(R.string.msg_do_you_want_run), new TaskWithExtras<Boolean>() {

                                @Override
                                public void run(Boolean first) {
                                    if (first != null && first.booleanValue()) {
                                        // Mode 2 moves into targetDir; when it reports, both
                                        // panels refresh in full, whatever the result.
                                        CmdProgressDialog.show(SmbFileBrowserAct2.this, 2, getString(R.string.move_job), targetDir, destDirs, new TaskWithExtras<Boolean>() {
                                            @Override
                                            public void run(Boolean result) {
                                                destDirs.clear();
                                                refreshPanels();
                                            }
                                        });
                                    } else {
                                        if (side == 1) {
                                            localPanel.refreshList();
                                        } else {
                                            remotePanel.refreshList();
                                        }
                                    }
                                }
                            });
                        }
                    }
                    // Reached for a null choice and after the copy or move confirmation has been
                    // requested, so the side's list refreshes at that point rather than after the
                    // job.
                    if (side == 1) {
                        localPanel.refreshList();
                    } else {
                        remotePanel.refreshList();
                    }
                }
            });
        }
    }

    /**
     * upload local items to remote server.
     */
    public void uploadItems(final ArrayList<FileItem> additions, final SmbFileItem targetItem, final int side) {
        // Upload runs only when there is something to send and the target entry has isWorkgroup
        // set; otherwise the call does nothing. The entry's url is the destination shown in
        // SmbFileUploadDialog.
        if (additions.size() > 0 && targetItem.isWorkgroup) {
            final String targetDir = targetItem.url;
            SmbFileUploadDialog.showUploadDialog(this, getString(R.string.upload) + " ( <-- )", 1, targetDir, additions, new TaskWithExtras<Boolean>() {
                @Override
                public void run(final Boolean first) {
                    if (first != null && first.booleanValue()) {
                        try {
                            // Items still marked after the dialog are the ones sent; the caller's
                            // additions list is cleared here, so callers must not reuse it after
                            // confirmation.
                            final ArrayList<FileItem> list = new ArrayList<FileItem>();
                            for (int i = 0; i < additions.size(); i++) {
                                if (additions.get(i).marked)
                                    list.add(additions.get(i));
                            }
                            additions.clear();
                            // Everything was unmarked in the dialog: no task starts, only the
                            // side's list refreshes.
                            if (list.size() == 0) {
                                if (side == 1) {
                                    localPanel.refreshList();
                                } else {
                                    remotePanel.refreshList();
                                }
                            } else {
                                // UploadFileTask2 sends the files to targetItem; when it reports,
                                // its list is cleared and both panels refresh whatever the result.
                                UploadFileTask2.showUploadDialog(SmbFileBrowserAct2.this, getString(R.string.upload), list, targetItem, new TaskWithExtras<Boolean>() {

                                    @Override
                                    public void run(Boolean result) {
                                        list.clear();
                                        refreshPanels();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // An exception while preparing the upload is logged and, when it
                            // carries a message, shown as a long toast.
                            ErrorLogger.log(e);
                            if (e.getMessage() != null)
                                ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, e.getMessage(), Toast.LENGTH_LONG);
                        }
                    } else {
                        // Declined or closed: only refreshList of the side the caller passed,
                        // which is 2 when coming from pasteToLocal.
                        if (side == 1) {
                            localPanel.refreshList();
                        } else {
                            remotePanel.refreshList();
                        }
                    }
                }
            });
        }
    }

    /**
     * download remote items to local directory.
     */
    public void downloadItems(final ArrayList<SmbFileItem> additions, final File targetCurFolder, final int side) {
        // isDirectory is false for a missing path, so a display path that no longer exists makes
        // the whole call a no-op.
        if (additions.size() > 0 && targetCurFolder.isDirectory()) {
            final String targetDir = targetCurFolder.getAbsolutePath();
            SmbFileDownloadDialog.showDownloadDialog(this, getString(R.string.download) + " ( --> )", 1, targetDir, additions, new TaskWithExtras<Boolean>() {
                @Override
                public void run(final Boolean first) {
                    if (first != null && first.booleanValue()) {
                        try {
                            // The selected flag, which the dialog may have changed, decides what
                            // is downloaded; the caller's list is cleared afterwards.
                            final ArrayList<SmbFileItem> list = new ArrayList<SmbFileItem>();
                            for (int i = 0; i < additions.size(); i++) {
                                if (additions.get(i).selected)
                                    list.add(additions.get(i));
                            }
                            additions.clear();
                            if (list.size() == 0) {
                                if (side == 1) {
                                    localPanel.refreshList();
                                } else {
                                    remotePanel.refreshList();
                                }
                            } else {
                                // DownloadFileTask2 writes the items into targetCurFolder; when it
                                // reports, both panels refresh whatever the result.
                                DownloadFileTask2.create(SmbFileBrowserAct2.this, getString(R.string.download), list, targetCurFolder, new TaskWithExtras<Boolean>() {
                                    @Override
                                    public void run(Boolean result) {
                                        list.clear();
                                        refreshPanels();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                            if (e.getMessage() != null)
                                ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, e.getMessage(), Toast.LENGTH_LONG);
                        }
                    } else {
                        // Declined or closed: only refreshList of the side passed in, which is 1
                        // when coming from downloadSelected.
                        if (side == 1) {
                            localPanel.refreshList();
                        } else {
                            remotePanel.refreshList();
                        }
                    }
                }
            });
        }
    }

    /**
     * get the parent activity
     */
    public SmbFileBrowserWrapperAct getWrapper() {
        // Walks up the chain of embedded parent activities and returns the first
        // SmbFileBrowserWrapperAct, or null when none is found, as for an activity started on its
        // own without a parent.
        Activity parent = getParent();
        boolean success = false;
        while (parent != null) {
            if (parent instanceof SmbFileBrowserWrapperAct) {
                success = true;
                break;
            }
            parent = parent.getParent();
        }
        return success ? (SmbFileBrowserWrapperAct) parent : null;
    }

    public AccountSelection getPanelManager() {
        return panelManager;
    }

    public void sendFiles(File data, boolean includeSubFolder) {
        // Only a single regular file is sent: a null or directory argument leaves the list empty
        // and ends with the no-selection toast. includeSubFolder picks the title and is handed to
        // SendConfirmDialog; the message is the header line followed by the file name.
        ArrayList<File> files = new ArrayList<File>();
        String title = includeSubFolder ? getString(R.string.popup_menitem_sendto_all) : getString(R.string.popup_menitem_sendto);
        StringBuilder sb = new StringBuilder(getString(R.string.msg_sendall_selected_files) + "\n");
        if (data != null && data.isFile()) {
            sb.append(data.getName() + "\n");
            files.add(data);
        }

        if (files.size() == 0) {
            ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        final SendConfirmDialog dlg = new SendConfirmDialog(SmbFileBrowserAct2.this, files, includeSubFolder);
        dlg.show(title, sb.toString());
    }

    public void openSmbFile(final SmbFileItem item, final File file) {
        // Works on a device copy of a share file. A missing file does nothing; with internal
        // viewing off or flags not a handled key, the file goes to any external app. Otherwise the
        // extract-target dialog decides between preview, service extraction and in-app extraction.
        if (!file.exists()) return;
        if (!AppSettings.getInstance().showFiles || !FileIntentHelper.canHandleKey(item.flags)) {
            FileIntentHelper.openWithAnyApp(SmbFileBrowserAct2.this, file, false);
            return;
        }
        // get temp dir.
        String tempdir = PreferenceStore.getStringOrNull(SmbFileBrowserAct2.this, "Pref_ZipPreview_WorkDir");
        // The preview work directory from preferences is used only if it is non-empty and names an
        // existing writable folder; otherwise the Temp folder under external storage is used and
        // created when missing.
        if (tempdir == null || tempdir.length() == 0) {
            tempdir = Environment.getExternalStorageDirectory() + "/Temp";
        } else {
            File _f = new File(tempdir);
            if (!_f.exists() || !_f.isDirectory() || !_f.canWrite()) {
                tempdir = Environment.getExternalStorageDirectory() + "/Temp";
            }
        }
        File _f = new File(tempdir);
        if (!_f.exists()) {
            _f.mkdirs();
        }

        // encoding list
        ArrayList<String> encodingList = new ArrayList<String>();
        // Charset choices for the dialog come from the ftpencoding array, with the app's charset
        // setting as the default.
        String[] charsetArray = getResources().getStringArray(R.array.ftpencoding);
        for (int i = 0; i < charsetArray.length; i++)
            encodingList.add(charsetArray[i]);
        // default encoding
        final String defCharset = AppSettings.getInstance().charset;
        UnZipBrowserDialog.show(this, String.format(getString(R.string.explorer_select_target_folder), getString(R.string.unzip)), tempdir, 4, file, encodingList, defCharset, item.flags,
                new TaskWithExtras<String[]>() {
                    @Override
                    public void run(final String[] args) {
                        // args[0]=target folder, args[2]=run as service
                        if (args != null) {
                            // The callback array selects the action: null cancels, one element
                            // asks for a preview, fewer than three is ignored, and three or more
                            // carry target folder, password in args[1] and the service flag.
                            if (args.length == 1) {// preview only
                                previewSmbFile(item, file);
                                return;
                            }
                            if (args.length < 3) return;
                            File f = new File(args[0]);
                            // The chosen folder must exist, be a directory and be writable;
                            // otherwise a toast is shown and nothing is extracted.
                            if (!f.exists() || !f.isDirectory() || !f.canWrite()) {
                                ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
                                return;
                            }

                            final File outDir = new File(args[0]);
                            final String password = args[1];
                            // Service extraction needs both the exact string "true" in args[2] and
                            // a live UnZipServiceManager instance; anything else uses the in-app
                            // dialog.
                            final boolean runService = "true".equals(args[2]) && UnZipServiceManager.getInstance() != null;
                            if (runService) {
                                // When not bound, a one-shot listener is added before reconnect,
                                // so extraction starts on the next onConnected; both callbacks
                                // remove the listener first, and a finishing activity drops the
                                // request.
                                if (UnZipServiceManager.getInstance().isBound()) {
                                    UnZipServiceManager.getInstance().extractArchive(file, outDir, item.flags, password);
                                } else {
                                    ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, "It's not connected with service\nStart to connect", Toast.LENGTH_LONG);
                                    UnZipServiceManager.getInstance().addListener(new ServiceBackListener() {

                                        @Override
                                        public void onConnected() {
                                            UnZipServiceManager.getInstance().removeListener(this);
                                            if (isFinishing()) return;
                                            UnZipServiceManager.getInstance().extractArchive(file, outDir, item.flags, password);
                                        }

                                        @Override
                                        public void onDisconnected() {
                                            UnZipServiceManager.getInstance().removeListener(this);
                                            if (isFinishing()) return;
                                        }
                                    });
                                    UnZipServiceManager.getInstance().reconnect();
                                }
                            } else {
                                // In-app extraction; after success into a folder that still
                                // exists, that folder is opened in ScrollMain and this screen
                                // finishes once the intent has been started.
                                UnZipProgressDialogEx.showExtractDialog(SmbFileBrowserAct2.this, getString(R.string.unzip), file, outDir, item.flags, password, false, new TaskWithExtras<Boolean>() {
                                    @Override
                                    public void run(Boolean result) {
                                        if (result == null || result.booleanValue() == false) return;
                                        File f = new File(args[0]);
                                        if (!f.exists() || !f.isDirectory()) return;
                                        boolean b = openContainingFolder(f);
                                        if (b) finish();
                                    }
                                });
                            }
                        }
                    }
                });
    }

    public void openLocalFile(final FileItem item, final File file) {// local
        // Same flow as openSmbFile for a device file, keyed by item.fileType; the proposed target
        // is the file's own folder, and a finished in-app extraction refreshes side 2 instead of
        // leaving the screen.
        if (!file.exists()) return;
        if (!AppSettings.getInstance().showFiles || !FileIntentHelper.canHandleKey(item.fileType)) {
            FileIntentHelper.openWithAnyApp(SmbFileBrowserAct2.this, file, false);
            return;
        }
        File parent = file.getParentFile();
        // Extraction is offered only when the file's parent is a directory.
        if (!parent.isDirectory()) return;
        // encoding list
        ArrayList<String> encodingList = new ArrayList<String>();
        String[] charsetArray = getResources().getStringArray(R.array.ftpencoding);
        for (int i = 0; i < charsetArray.length; i++)
            encodingList.add(charsetArray[i]);
        // default encoding
        final String defCharset = AppSettings.getInstance().charset;
        UnZipBrowserDialog.show(this, String.format(getString(R.string.explorer_select_target_folder), getString(R.string.unzip)), parent.getAbsolutePath(), 4, file, encodingList, defCharset, item.fileType,
                new TaskWithExtras<String[]>() {
                    @Override
                    public void run(final String[] args) {
                        // args[0]=target folder, args[2]=run as service
                        if (args != null) {
                            if (args.length == 1) {// preview only
                                previewFile(item, file);
                                return;
                            }
                            if (args.length < 3) return;
                            File f = new File(args[0]);
                            if (!f.exists() || !f.isDirectory() || !f.canWrite()) {
                                ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
                                return;
                            }

                            final File outDir = new File(args[0]);
                            final String password = args[1];
                            final boolean runService = "true".equals(args[2]) && UnZipServiceManager.getInstance() != null;
                            if (runService) {
                                if (UnZipServiceManager.getInstance().isBound()) {
                                    UnZipServiceManager.getInstance().extractArchive(file, outDir, item.fileType, password);
                                } else {
                                    ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, "It's not connected with service\nStart to connect", Toast.LENGTH_LONG);
                                    UnZipServiceManager.getInstance().addListener(new ServiceBackListener() {

                                        @Override
                                        public void onConnected() {
                                            UnZipServiceManager.getInstance().removeListener(this);
                                            if (isFinishing()) return;
                                            UnZipServiceManager.getInstance().extractArchive(file, outDir, item.fileType, password);
                                        }

                                        @Override
                                        public void onDisconnected() {
                                            UnZipServiceManager.getInstance().removeListener(this);
                                            if (isFinishing()) return;
                                        }
                                    });
                                    UnZipServiceManager.getInstance().reconnect();
                                }
                            } else {
                                UnZipProgressDialogEx.showExtractDialog(SmbFileBrowserAct2.this, getString(R.string.unzip), file, outDir, item.fileType, password, false, new TaskWithExtras<Boolean>() {
                                    @Override
                                    public void run(Boolean result) {
                                        if (result == null || result.booleanValue() == false) return;
                                        File f = new File(args[0]);
                                        if (!f.exists() || !f.isDirectory()) return;
                                        // A successful extraction into a folder that still exists
                                        // refreshes side 2 in full.
                                        remotePanel.refresh();
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * preview file
     */
    public void previewSmbFile(final SmbFileItem item, final File file) {
        // The previewer is chosen from numeric flags: 80, 93, 35 and 81 use SevenZipPreviewDialog
        // with a charset, where 35 and 81 get UTF-8 and the others the app charset; 85 uses
        // AlzPreviewDialog; 86, 82 and 92 use SevenZipPreviewDialog with an empty charset. Any
        // other handled flag shows nothing. Example: flag 81 previews as UTF-8 whatever the
        // setting.
        if (!FileIntentHelper.canHandleKey(item.flags)) return;
        // archive types previewed with an encoding
        if (item.flags == 80 || item.flags == 93 || item.flags == 35 || item.flags == 81) {
            String defCharset = AppSettings.getInstance().charset;
            String charset = (item.flags == 35 || item.flags == 81) ? "UTF-8" : defCharset;
            SevenZipPreviewDialog.show(this, file.getName(), file, item.flags, charset, new TaskWithExtras<Boolean>() {
                @Override
                public void run(Boolean result) {

                }
            });
        } else if (item.flags == 85) {
            AlzPreviewDialog.show(this, file.getName(), file, new TaskWithExtras<Boolean>() {
                @Override
                public void run(Boolean result) {

                }
            });
        } else if (item.flags == 86 || item.flags == 82 || item.flags == 92) {
            SevenZipPreviewDialog.show(this, file.getName(), file, item.flags, "", new TaskWithExtras<Boolean>() {
                @Override
                public void run(Boolean result) {

                }
            });
        }
    }

    /**
     * preview file
     */
    public void previewFile(final FileItem item, final File file) {
        // Same mapping as previewSmbFile, keyed by FileItem.fileType instead of SmbFileItem.flags;
        // both tables have to be changed together to give the same behaviour on both sides.
        if (!FileIntentHelper.canHandleKey(item.fileType)) return;
        // archive types previewed with an encoding
        if (item.fileType == 80 || item.fileType == 93 || item.fileType == 35 || item.fileType == 81) {
            String defCharset = AppSettings.getInstance().charset;
            String charset = (item.fileType == 35 || item.fileType == 81) ? "UTF-8" : defCharset;
            SevenZipPreviewDialog.show(this, file.getName(), file, item.fileType, charset, new TaskWithExtras<Boolean>() {
                @Override
                public void run(Boolean result) {

                }
            });
        } else if (item.fileType == 85) {
            AlzPreviewDialog.show(this, file.getName(), file, new TaskWithExtras<Boolean>() {
                @Override
                public void run(Boolean result) {

                }
            });
        } else if (item.fileType == 86 || item.fileType == 82 || item.fileType == 92) {
            SevenZipPreviewDialog.show(this, file.getName(), file, item.fileType, "", new TaskWithExtras<Boolean>() {
                @Override
                public void run(Boolean result) {

                }
            });
        }
    }

    /**
     * open containing folder in the internal storage.
     */
    private boolean openContainingFolder(File file) {
        // A directory opens itself and a file opens its parent; the same path goes into both
        // startpath and browserroot, and the file name into the extra spelled lauchfile. Returns
        // true once the intent is started, false only when getParent gives null, as for a bare
        // relative name like "a.zip".
        boolean flag = false;

        String strStartpath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String browserroot;
        if (file.isDirectory())
            browserroot = file.getAbsolutePath();
        else
            browserroot = file.getParent();

        if (browserroot != null) {
            if (browserroot.contains(strStartpath)) {
            }
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ScrollMain.class);
            intent.putExtra("startpath", browserroot);
            intent.putExtra("browserroot", browserroot);
            intent.putExtra("lauchfile", file.getName());
            startActivity(intent);
            flag = true;
        }

        return flag;
    }

    /**
     * show remote item's details.
     */
    public void showRemoteDetails(final SmbFileItem item) {
        // showProgress returns false while a spinner is already up, so a second request during a
        // running one is dropped. The rows are built on the app's background task queue as two
        // lists that must stay paired by index, and the dialog is shown through runOnUiThread
        // after the spinner is hidden.
        boolean started = showProgress();
        if (started) {
            ImageViewerApp.getBackgroundTasks().enqueue(new Runnable() {
                private Bitmap bitmap = null;

                @Override
                public void run() {
                    bitmap = null;

                    // kind 2 is treated as a folder and kind 1 as a file for the title and for the
                    // size and hash rows; other kinds get the file title and neither row.
                    final String title = (item.kind == 2) ? getString(R.string.folder_details) : getString(R.string.file_details);
                    String summary = item.label;
                    final ArrayList<String> labels = new ArrayList<String>();
                    final ArrayList<String> values = new ArrayList<String>();
                    labels.add(getString(R.string.file_info_path));
                    values.add(item.url);

                    labels.add(getString(R.string.file_info_name));
                    values.add(item.path);

                    // The row titled as the date shows item.label.
                    labels.add(getString(R.string.file_info_date));
                    values.add(summary);

                    if (item.kind == 1) {
                        labels.add(getString(R.string.file_info_size));
                        values.add(Formatter.formatFileSize(SmbFileBrowserAct2.this, item.fileSize));
                    }

                    // Built as d or - followed by r and w only when set, e.g. a readable file that
                    // is not writable shows "-r" and a folder with both shows "drw".
                    String perm = "";
                    perm += (item.kind == 2) ? "d" : "-";
                    perm += item.readable ? "r" : "";
                    perm += item.writable ? "w" : "";
                    labels.add(getString(R.string.file_info_permission));
                    values.add(perm);

                    if (item.kind == 1) {
                        labels.add("Hash");
                        values.add(String.valueOf(item.hash));
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            // The thumbnail is read on the UI thread just before the dialog is
                            // built and may be null.
                            bitmap = item.thumbnail;
                            new SmbDetailDialog().show(SmbFileBrowserAct2.this, title, labels, values, null, bitmap);
                        }
                    });
                }
            });
        }
    }

    /**
     * show file's details
     */
    public void showLocalDetails(final FileItem item) {
        // Cancels the earlier detail task before replacing it, then starts the new one with a
        // single null argument.
        if (detailTask != null) {
            detailTask.cancel();
        }
        detailTask = new DetailFileTask(SmbFileBrowserAct2.this, item);
        detailTask.startTask(new Void[]{null});
    }

    /**
     * confirm item's removing.
     */
    public void confirmDeleteRemote(final SmbFileItem item) {
        // confirm
        DialogHelper.showYesNoDialogSimple(this, getString(R.string.notice_caption), (item.isWorkgroup) ?
                String.format(getString(R.string.msg_folder_delete_question), item.path) + "\n" + getString(R.string.msg_warn_delete_files_in_folder) :
                getString(R.string.msg_file_delete_question) + "\n" + item.path, new TaskWithExtras<Boolean>() {
            // The question depends on isWorkgroup: when set, the folder question plus a warning
            // that its contents go too; otherwise the file question with the path. On yes,
            // DeleteFileTask removes the one item and side 1 refreshes only on success.
            @Override
            public void run(Boolean confirmed) {
                if (confirmed) {
                    // delete task
                    ArrayList<SmbFileItem> list = new ArrayList<SmbFileItem>();
                    list.add(item);
                    DeleteFileTask task = new DeleteFileTask(SmbFileBrowserAct2.this, list, new TaskWithExtras<Boolean>() {
                        @Override
                        public void run(Boolean result) {
                            if (result != null && result.booleanValue()) {
                                localPanel.refresh();
                            }
                        }
                    });
                    task.startTask(new Void[]{null});
                }
            }
        });
    }

    /**
     * confirm item's removing.
     */
    public void confirmDeleteLocal(final FileItem item) {
        // Single-item form of deleteLocalSelected: second picks permanent deletion (null or false)
        // or the trash (true), and only a successful job refreshes side 2. A no answer changes
        // nothing, not even the list.
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(item.path);
        DeleteConfirmDialog dlg = new DeleteConfirmDialog(this, new Callback2<Boolean, Boolean>() {

            @Override
            public void accept(Boolean first, Boolean second) {
                if (first != null && first.booleanValue()) {
                    final ArrayList<String> selectedPaths = new ArrayList<String>();
                    selectedPaths.add(item.path);
                    if (second == null || second.booleanValue() == false) {
                        CmdProgressDialog.show(SmbFileBrowserAct2.this, 3, getString(R.string.delete_job), "", selectedPaths, new TaskWithExtras<Boolean>() {
                            @Override
                            public void run(Boolean result) {
                                if (result != null && result.booleanValue()) {
                                    remotePanel.refresh();
                                }
                            }
                        });
                    } else {
                        File[] files = new File[selectedPaths.size()];
                        for (int i = 0; i < selectedPaths.size(); i++)
                            files[i] = new File(selectedPaths.get(i));
                        MoveTrashCanProgressDialog.showMoveDialog(SmbFileBrowserAct2.this, getString(R.string.to_trash_job), files, new TaskWithExtras<Boolean>() {

                            @Override
                            public void run(Boolean result) {
                                if (result != null && result.booleanValue()) {
                                    remotePanel.refresh();
                                }
                            }
                        });

                    }
                }
            }
        });
        dlg.setPaths(paths);
        dlg.show();
    }

    /**
     * delete the selected items
     */
    private void deleteRemoteSelected() {
        // Items of the current panel with selected set go to SmbFileDeleteDialog; after
        // confirmation, the ones still selected are deleted by DeleteFileTask. Side 1 refreshes
        // right after the answer, and again when the task reports success.
        final ArrayList<SmbFileItem> selectedItems = new ArrayList<SmbFileItem>();
        SmbFileListView curView = panelManager.getCurrent();
        if (curView != null) {
            List<SmbFileItem> list = curView.getSelectedItems();
            if (list != null) {
                for (SmbFileItem item : list) {
                    if (item.selected)
                        selectedItems.add(item);
                }
            }
        }
        if (selectedItems.size() > 0) {
            SmbFileDeleteDialog.showDeleteDialog(SmbFileBrowserAct2.this, getString(R.string.explorer_confirm_delete), selectedItems, new TaskWithExtras<Boolean>() {
                @Override
                public void run(Boolean first) {
                    if (first != null && first.booleanValue()) {
                        final ArrayList<SmbFileItem> list = new ArrayList<SmbFileItem>();
                        for (int i = 0; i < selectedItems.size(); i++) {
                            if (selectedItems.get(i).selected)
                                list.add(selectedItems.get(i));
                        }
                        // The dialog may leave nothing selected; then no task starts and a toast
                        // is shown.
                        if (list.size() > 0) {
                            DeleteFileTask task = new DeleteFileTask(SmbFileBrowserAct2.this, list, new TaskWithExtras<Boolean>() {
                                @Override
                                public void run(Boolean result) {
                                    if (result != null && result.booleanValue()) {
                                        localPanel.refresh();
                                    }
                                }
                            });
                            task.startTask(new Void[]{null});
                        } else
                            ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                        // refresh list
                        localPanel.refresh();
                    }
                }
            });

        } else
            ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
    }

    /**
     * asks for a new name and renames a remote item.
     */
    public void renameRemote(final SmbFileItem item, final boolean refreshUI, final Runnable after) {
        // The field starts with item.path. An invalid or unchanged name does nothing, and after is
        // skipped too. A new name runs RenameFileTask; when it reports, side 1 refreshes only on
        // success with refreshUI set, and after runs whatever the result.
        String title = getString(R.string.title_rename);
        String msg = getString(R.string.msg_enter_new_name);
        String warnStr = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

        DialogHelper.showTextInputDialogDefault(this, title, msg, item.path, warnStr, new TaskWithExtras<String>() {
            @Override
            public void run(String newName) {
                try {
                    if (FileIntentHelper.isValidFileName(newName)) {
                        if (!item.path.equals(newName)) {
                            RenameFileTask task = new RenameFileTask(SmbFileBrowserAct2.this, item, newName, new TaskWithExtras<Boolean>() {
                                @Override
                                public void run(Boolean result) {
                                    if (result != null && result.booleanValue() && refreshUI)
                                        localPanel.refresh();
                                    if (after != null)
                                        after.run();
                                }
                            });
                            task.startTask(new Void[]{null});
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * asks for a new name and renames a local item.
     */
    public void renameLocal(final FileItem item, final boolean refreshUI, final Runnable after) {
        // Renames within the same parent folder: renaming /sd/a/x.txt to y.txt first checks
        // /sd/a/y.txt. If that exists, a toast and no change; otherwise renameFileAndScan runs and
        // side 2 refreshes on success with refreshUI. after runs in both branches once the name is
        // valid and different.
        String title = getString(R.string.title_rename);
        String msg = getString(R.string.msg_enter_new_name);
        String warnStr = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

        DialogHelper.showTextInputDialogDefault(this, title, msg, item.name, warnStr, new TaskWithExtras<String>() {
            @Override
            public void run(String newName) {
                try {
                    if (FileIntentHelper.isValidFileName(newName)) {
                        if (!item.name.equals(newName)) {
                            File pf = item.file.getParentFile();
                            File t = new File(pf, newName);
                            if (t.exists()) {
                                String errorMsg = String.format(getString(R.string.msg_exist_filename), newName);
                                ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, errorMsg, Toast.LENGTH_SHORT);
                            } else {
                                boolean success = FileUtils.renameFileAndScan(SmbFileBrowserAct2.this, item.file, newName, true);
                                if (success && refreshUI)
                                    remotePanel.refresh();
                            }
                            if (after != null)
                                after.run();
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * create a folder or a file, on the local or the remote side.<br>
     */
    public void createFolder() {
        String title = getString(R.string.title_createfolder);
        String msg = getString(R.string.msg_enter_directory_name);
        String warnStr = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

        // One-element arrays let the dialog write the user's choices back before the callback
        // reads them. The local radio starts checked when side 2 is current, the remote one when
        // side 1 is.
        final boolean[] isLocal = new boolean[1];
        if (panelManager.getCurrent().getSide() == 1) {
            isLocal[0] = false;
        } else {
            isLocal[0] = true;
        }
        final boolean[] isFile = new boolean[1];
        showCreateItemDialog(SmbFileBrowserAct2.this, title, msg, "", warnStr, isFile, isLocal, new TaskWithExtras<String>() {
            @Override
            public void run(String newName) {
                try {
                    if (FileIntentHelper.isValidFileName(newName)) {
                        // Local: the name is joined to side 2's display path with one slash, e.g.
                        // "/sd/Download" or "/sd/Download/" with "a" gives "/sd/Download/a". An
                        // existing name gives a toast; otherwise a file or folder is created in
                        // that folder and side 2 refreshes on success.
                        if (isLocal[0]) {// local
                            String basePath = remotePanel.getDisplayPath();
                            String newPath = ((basePath.endsWith("/")) ? basePath : (basePath + "/")) + newName;
                            File newFile = new File(newPath);
                            if (newFile.exists()) {
                                String errorMsg = String.format(getString(R.string.msg_exist_filename), newName);
                                ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, errorMsg, Toast.LENGTH_SHORT);
                            } else if (isFile[0]) {
                                if (FileUtils.createFile(SmbFileBrowserAct2.this, newFile.getParentFile(), newName)) {
                                    remotePanel.refresh();
                                }
                            } else if (FileUtils.createDirectory(SmbFileBrowserAct2.this, newFile.getParentFile(), newName)) {
                                remotePanel.refresh();
                            }
                        } else {// remote
                            // Remote: the same join on side 1's current entry url, then a jcifs
                            // SmbFile with the shared credentials; CreateFolderTask makes a folder
                            // or a file by isFolder, and side 1 refreshes on success.
                            boolean isFolder = !isFile[0];
                            String basePath = localPanel.getCurrentEntry().url;
                            String newPath = ((basePath.endsWith("/")) ? basePath : (basePath + "/")) + newName;
                            SmbFile remoteFile = new SmbFile(newPath, SmbConnector.getInstance().getSmbFile());
                            new CreateFolderTask(SmbFileBrowserAct2.this, remoteFile, isFolder, new TaskWithExtras<Boolean>() {
                                @Override
                                public void run(Boolean result) {
                                    if (result != null && result.booleanValue()) {
                                        localPanel.refresh();
                                    }
                                }
                            }).startTask(new Void[]{null});
                        }
                    }
                } catch (Exception e) {
                    // Errors such as a malformed share url thrown by the SmbFile constructor are
                    // logged and, when they carry a message, shown as a toast.
                    ErrorLogger.log(e);
                    if (!TextUtils.isEmpty(e.getMessage())) {
                        ToastUtil.showToastWithDuration(SmbFileBrowserAct2.this, e.getMessage(), Toast.LENGTH_SHORT);
                    }
                }
            }
        });
    }

    /**
     * create item dialog: local / remote and folder / file choice with a name field.
     */
    private void showCreateItemDialog(final Context context, String title, String labelString, String defaultString, String warnString, final boolean[] isFile, final boolean[] isLocal, final TaskWithExtras<String> callback) {

        // Builds the dialog in code: a local/remote group with ids 10 and 11, a folder/file group
        // with ids 0 and 1, a label, a single-line name field and a warning line. The choices are
        // copied into the flag arrays only on OK, just before the callback receives the text;
        // Cancel and a back-key cancel pass null.
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        // layout params apply to several views
        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Shared 20 px side margins; each child gets its own LayoutParams built from this one.
        mlp.setMargins(20, 0, 20, 0);

        // build a alert dialog
        AlertDialog.Builder adb = new RoundCornerAlertDialogBuilder(context);
        adb.setTitle(title);

        // 플래그 : local / remote && 디렉토리 / 파일
        // a radio button : local
        final RadioGroup typeRadio2 = new RadioGroup(context);
        typeRadio2.setLayoutParams(new LinearLayout.LayoutParams(mlp));
        typeRadio2.setOrientation(RadioGroup.HORIZONTAL);

        RadioButton localRadioButton = new RadioButton(context);
        localRadioButton.setText(R.string.local);
        localRadioButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        localRadioButton.setId(10);
        typeRadio2.addView(localRadioButton);

        View seprate = new View(context);
        // The 20 px spacer with weight 1 takes the free width, pushing the remote button to the
        // far end of the row.
        seprate.setLayoutParams(new LinearLayout.LayoutParams(20, 1, 1));
        typeRadio2.addView(seprate);
        // b radio button : remote
        RadioButton remoteRadioButton = new RadioButton(context);
        remoteRadioButton.setText(R.string.remote);
        remoteRadioButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        remoteRadioButton.setId(11);
        typeRadio2.addView(remoteRadioButton);
        // default check : local when requested, else remote
        if (isLocal[0])
            typeRadio2.check(10);
        else
            typeRadio2.check(11);

        layout.addView(typeRadio2);

        // a radio button : folder
        final RadioGroup typeRadio = new RadioGroup(context);
        typeRadio.setLayoutParams(new LinearLayout.LayoutParams(mlp));
        typeRadio.setOrientation(RadioGroup.HORIZONTAL);

        RadioButton lfRadioButton = new RadioButton(context);
        lfRadioButton.setText(R.string.menu_item_createfolder);
        lfRadioButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Ids 0 and 1 are what the OK handler reads: checked id 0 means folder, any other id means
        // file.
        lfRadioButton.setId(0);
        typeRadio.addView(lfRadioButton);

        View seprate2 = new View(context);
        seprate2.setLayoutParams(new LinearLayout.LayoutParams(20, 1, 1));
        typeRadio.addView(seprate2);
        // b radio button : file
        RadioButton rfRadioButton = new RadioButton(context);
        rfRadioButton.setText(R.string.title_createfile);
        rfRadioButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rfRadioButton.setId(1);
        typeRadio.addView(rfRadioButton);
        // default check : folder
        typeRadio.check(0);

        layout.addView(typeRadio);

        // label
        TextView tv = new TextView(context);
        tv.setText(labelString);
        tv.setTextSize(20.0f);
        tv.setLayoutParams(new LinearLayout.LayoutParams(mlp));
        layout.addView(tv);

        // edit text field
        final EditText editText = new EditText(context);
        // A non-null default is fully selected so typing replaces it; createFolder passes an empty
        // string.
        if (defaultString != null) {
            editText.setText(defaultString);
            editText.setSelection(0, defaultString.length());
        }
        editText.setSingleLine(true);
        editText.setLayoutParams(new LinearLayout.LayoutParams(mlp));
        layout.addView(editText);

        // warning text
        TextView warn = new TextView(context);
        warn.setText(warnString);
        warn.setLayoutParams(new LinearLayout.LayoutParams(mlp));
        layout.addView(warn);

        // set view
        adb.setView(layout);

        // set listener
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    int id = typeRadio.getCheckedRadioButtonId();
                    if (id == 0) {
                        isFile[0] = false;
                    } else {
                        isFile[0] = true;
                    }

                    int id2 = typeRadio2.getCheckedRadioButtonId();
                    if (id2 == 10) {
                        isLocal[0] = true;
                    } else {
                        isLocal[0] = false;
                    }

                    callback.run(editText.getText().toString());
                } else {
                    callback.run(null);
                }
            }
        };
        adb.setPositiveButton(R.string.ok, l);
        adb.setNegativeButton(R.string.cancel, l);
        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
            }
        });
        int defaultIconId = DialogHelper.getInfoIcon(0);
        // A light theme gets info icon variant 2, other themes variant 0.
        int iconId = ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : defaultIconId;
        adb.setIcon(iconId);

        // Created before the editor listener is set so that listener can reach the dialog's OK
        // button.
        final AlertDialog dialog = adb.create();

        // set done action label
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // set input callback
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done clicks OK, so it runs the same handler and flag copying;
                // returning false leaves the default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (b != null)
                            b.performClick();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
                return false;
            }
        });

        // show
        dialog.show();

        // Focus and keyboard are requested 300 ms after show, once the dialog window is on screen.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                // focus the input and show the keypad
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }

    /**
     * Creates and shows a spinner that cannot be cancelled only if none is up, and reports whether
     * it did; callers read false as busy and skip their work.
     */
    private boolean showProgress() {
        boolean started = false;
        if (progressDialog == null) {
            started = true;
            progressDialog = ProgressDialogs.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.reading_a_file));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        return started;
    }

    /**
     * Dismisses the spinner and clears the field; further calls do nothing while it is null.
     */
    final void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Side 1's selection state decides the new mode, which is set on both panels so they stay in
     * step. Entering hides the help button and stops its blink; leaving shows it again without
     * restarting the blink.
     */
    public void toggleSelectMode() {
        boolean toSelectMode = false;
        if (!localPanel.isSelectionMode())
            toSelectMode = true;
        localPanel.setSelectionMode(toSelectMode);
        remotePanel.setSelectionMode(toSelectMode);
        if (toSelectMode) {
            selectMarkLayout.setVisibility(View.VISIBLE);
            helpBtn.setVisibility(View.GONE);
            helpBtn.clearAnimation();
            selectBtn.setBackgroundResource(R.drawable.fc_toolbar_org2_sel2);
        } else {
            selectMarkLayout.setVisibility(View.GONE);
            helpBtn.setVisibility(View.VISIBLE);
            selectBtn.setBackgroundResource(R.drawable.fc_toolbar_org2);
        }
    }

    /**
     * detect a file's encoding.<br>
     * the target file is text file only.
     */
    public void detectEncoding(final File file) {
        // Checks the encoding of a text file; a non-empty result opens the file in the text viewer
        // with that charset unless the activity is finishing.
        encodingTask = new EncodingCheckerTask(this, file, new TaskWithExtras<String>() {
            @Override
            public void run(String result) {
                if (!isFinishing() && StringUtils.isNotEmpty(result)) {
                    FileIntentHelper.openTextWithEncoding(SmbFileBrowserAct2.this, file, result, true);
                }
            }
        });
        encodingTask.start();
    }

    /**
     * Stops the running encoding check and clears the field; nothing happens if none was started.
     */
    private void releaseEncodingTask() {
        if (encodingTask != null) {
            encodingTask.stop();
            encodingTask = null;
        }
    }
}
