/*
 * Shows one pane of a two-pane local file browser inside the activity, listing a device directory
 * and letting the user open, mark, drag and send its files. browse and openDirectory replace the
 * FileListAdapter, and its constructor starts a ListLoadTask. That task lists and sorts the
 * entries, wraps them as FileItems in allItems, then copies them into the visible items and
 * restores the scroll position when it finishes. Scroll state is shared through scrollPos,
 * scrollTop and the scrollHistory stack, which item clicks, goUp and refresh fill before calling
 * browse. Row taps and context-menu choices end in handleAction, which starts viewers or hands
 * work to the owning activity. Drag callbacks collect marked items for upload or pasting.
 */
package org.test.flashtest.browser.smb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;

import fc.dialogs.FCContextMenuDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.DropListener;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.browser.dialog.SendConfirmDialog;
import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.browser.smb.control.SmbDraggableListViewEx;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.FileTypes;
import org.test.flashtest.settings.ScrollPosition;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.viewer.comic.ComicViewerActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;

/**
 * Serves as the click listener for the directory label and as the drop callback of
 * SmbDraggableListViewEx; initViews registers this object with the list for both.
 */
public class SmbFileListView implements View.OnClickListener, DropListener {

    /**
     * Tag passed to ErrorLogger with every message logged here.
     */
    private final String TAG = "SmbFileListView";

    private ProgressBar progressBar;
    private SmbDraggableListViewEx listView;
    private TextView dirText;
    private ImageView openDirButton;
    private View listBorder;
    private LayoutInflater inflater;
    private ColorStateList textColors;

    /**
     * homeDir and rootDir are both "/" after resetState; goUp refuses to move above either, and a
     * FileListAdapter omits the ".." row only when its directory equals rootDir.
     */
    private File homeDir;
    private File rootDir;
    /**
     * Directory whose listing is shown; set by restorePath, replaced by openDirectory, written out
     * by savePath.
     */
    private File currentDir;
    /**
     * When false, ListLoadTask lists through hiddenFilter and skips dot-names; resetState sets it
     * to true.
     */
    private boolean showAllFiles;
    private HiddenFileFilter hiddenFilter;
    /**
     * These three flags are handed to setColorScheme, which passes them on to the comparator
     * factory.
     */
    private boolean showSize;
    private boolean showDate;
    private boolean showPermissions;

    /**
     * Read from AppSettings orientation and passed to fillFileInfoWithDefaults for each row that
     * is not yet checked.
     */
    private int viewMode;
    /**
     * A value of 1 selects the left-hand views and the left_path preference key; any other value
     * selects the right-hand ones.
     */
    private int side;

    /**
     * While true, taps on rows toggle marked instead of opening the file, and rows show a check
     * icon.
     */
    private boolean selectionMode;
    private boolean listLoaded;
    /**
     * Holds the previous focus state, so setFocused plays the fade only when the pane goes from
     * unfocused to focused.
     */
    private boolean focused;
    /**
     * Gets one entry pushed for each step into a child folder and one popped for each step back
     * up, so returning to a parent puts its list back where it was.
     */
    private Stack<ScrollPosition> scrollHistory;

    private BitmapDrawable upIcon;
    private BitmapDrawable folderIcon;
    private FileIcons iconProvider;
    private BitmapDrawable selectOnIcon;
    private BitmapDrawable selectOffIcon;
    /**
     * A scrollPos of -1 with a scrollTop of 0 means no saved position; ListLoadTask then scrolls
     * to the pending entry, and onLoaded clamps -1 to row 0.
     */
    private int scrollPos = 0;
    private int scrollTop = 0;

    /**
     * Set by setColorScheme; sorts the raw File array before it is wrapped, so the loaded order is
     * the displayed order.
     */
    private AbstractFileComparator fileSorter;

    private DisplayImageOptions defaultIconOptions;
    private DisplayImageOptions movieIconOptions;
    private DisplayImageOptions audioIconOptions;
    /**
     * Stopped when a different directory opens, on refresh and on cancelLoading, so thumbnail work
     * for the old listing ends.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Replaced on every openDirectory. Most public methods check it for null, but setSelectionMode
     * does not and relies on the browse in resetState having created one.
     */
    public FileListAdapter adapter;

    /**
     * Plays on openDirButton each time the pane gains focus.
     */
    private AlphaAnimation fadeAnimation;
    /**
     * Shared by row taps, which require 1000 ms since the last action, and context-menu choices,
     * which require 500 ms.
     */
    private long lastClickTime = 0L;
    /**
     * actionTime, lastAction and lastModified are recorded by handleAction each time it
     * dispatches.
     */
    private long actionTime;
    private int lastAction;
    private long lastModified;
    /**
     * Recreated by prepareContextMenu for every menu; its tag holds the FileItem the menu was
     * opened for.
     */
    private FCContextMenuDialog contextMenu;
    private TaskWithExtras<Integer> contextMenuListener;
    private SystemDetailDialog detailDialog;
    private TaskWithExtras<Integer> detailListener;

    /**
     * Taken from AppSettings hasPermission and applied to the list view in initViews.
     */
    private boolean dragEnabled;

    private SmbFileBrowserAct2 activity;
    private AccountSelection fileBrowser;

    /**
     * True when ThemeUtils reports a light theme; showStorageList then asks DialogHelper for icon
     * type 2 instead of 0.
     */
    private boolean tablet;

    /**
     * Leaves every view and the activity null, so only the three-argument constructor yields a
     * pane that can browse.
     */
    public SmbFileListView() {

    }

    /**
     * activity, listener and side are stored before initViews, which needs all three to find the
     * side's views and to browse.
     */
    public SmbFileListView(SmbFileBrowserAct2 activity, AccountSelection listener, int side) {
        super();
        this.activity = activity;
        this.fileBrowser = listener;
        this.side = side;

        tablet = ThemeUtils.isLightTheme(activity);

        initViews(this.activity);
    }

    /**
     * Finds the views for this side, wires listeners, then calls resetState. resetState calls
     * browse, which uses listView and dirText, so the lookups must come first.
     */
    private void initViews(Context context) {
        this.iconProvider = FileIcons.create(context);
        this.folderIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_folder);
        this.upIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_up);
        this.selectOnIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
        this.selectOffIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off);

        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Side 1 binds the left_* views, any other side the right_* views; the list is told its
        // side through setLeftSide.
        if (1 == this.side) {
            this.progressBar = (ProgressBar) this.activity.findViewById(R.id.left_progress);
            this.listView = (SmbDraggableListViewEx) this.activity.findViewById(R.id.left_list);
            this.dirText = (TextView) this.activity.findViewById(R.id.left_dir);
            this.openDirButton = (ImageView) this.activity.findViewById(R.id.left_opendir);
            this.listBorder = this.activity.findViewById(R.id.left_list_border);
            this.listView.setLeftSide(true);
        } else {
            this.progressBar = (ProgressBar) this.activity.findViewById(R.id.right_progress);
            this.listView = (SmbDraggableListViewEx) this.activity.findViewById(R.id.right_list);
            this.dirText = (TextView) this.activity.findViewById(R.id.right_dir);
            this.openDirButton = (ImageView) this.activity.findViewById(R.id.right_opendir);
            this.listBorder = this.activity.findViewById(R.id.right_list_border);
            this.listView.setLeftSide(false);
        }

        // Row taps are routed to onItemClicked with this pane's list view.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SmbFileListView.this.onItemClicked(SmbFileListView.this.listView, view, position, id);
            }
        });

        // add listener for drag and drop
        this.listView.setFileListview(this);
        // Drops and drag start/end on the list come back to onItemMoved, onItemDropped,
        // onDragStart and onDragEnd here.
        this.listView.setDropListener(this);

        // A tap on the directory label opens the storage list through onClick.
        this.dirText.setOnClickListener(this);

        this.dragEnabled = AppSettings.getInstance().hasPermission;
        this.listView.setEnableDragAndDrop(this.dragEnabled);

        resetState();

        // init icons
        initIcons();
    }

    /**
     * Sets defaults, installs the touch listener, restores the saved path and starts the first
     * load. restorePath overwrites the currentDir assigned just above, and browse then opens that
     * restored directory.
     */
    private void resetState() {
        this.selectionMode = false;
        this.listLoaded = false;

        this.showAllFiles = true;
        this.viewMode = AppSettings.getInstance().orientation;
        this.scrollHistory = new Stack<ScrollPosition>();
        // Mode 36 makes setColorScheme build the comparator with code 32 and all three flags true.
        this.layoutMode = 36;
        this.showSize = true;
        this.showDate = true;
        this.showPermissions = true;
        this.homeDir = new File("/");
        this.rootDir = new File("/");
        // Only a default until restorePath runs a few lines below; restorePath itself falls back
        // to external storage when nothing is saved.
        this.currentDir = Environment.getExternalStorageDirectory();
        this.hiddenFilter = new HiddenFileFilter();

        setColorScheme(this.layoutMode, this.showSize, this.showDate, this.showPermissions, false);

        // One listener instance serves both the list and the label, so a touch on either selects
        // this pane.
        FileListTouchListener touchListener = new FileListTouchListener();
        getListView().setOnTouchListener(touchListener);
        getDirTextView().setOnTouchListener(touchListener);

        restorePath(); // restore directory path
        browse(this.currentDir, null);

        // Starts in the unfocused look that setFocused(false) also applies.
        this.dirText.setBackgroundColor(Color.BLACK);
        this.listBorder.setVisibility(View.INVISIBLE);
        this.openDirButton.setVisibility(View.INVISIBLE);

        // Alpha goes from 1 to 0 over 1000 ms; fillAfter keeps the final frame, so the open-folder
        // button stays faded after each focus gain.
        this.fadeAnimation = new AlphaAnimation(1.0F, 0.0F);
        this.fadeAnimation.setFillAfter(true);
        this.fadeAnimation.setDuration(1000L);
    }

    /**
     * Builds the image-loader options once, guarded by defaultIconOptions. The default options
     * cache in memory and on disk, honour EXIF orientation and fall back to the default file icon
     * for an empty URI or a failed load. Movie and audio options show their own icon while
     * loading, for an empty URI and on failure, and cache only in memory.
     */
    private void initIcons() {
        // 그림파일,오디오,동영상 아이콘을 표시하기 위한 DisplayImageOption
        if (this.defaultIconOptions == null) {
            this.defaultIconOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.file_default_icon)
                    .showImageOnFail(R.drawable.file_default_icon)
                    .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

            this.movieIconOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.file_movie_icon)
                    .showImageForEmptyUri(R.drawable.file_movie_icon)
                    .showImageOnFail(R.drawable.file_movie_icon)
                    .cacheInMemory(true).build();

            this.audioIconOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.file_audio_icon)
                    .showImageForEmptyUri(R.drawable.file_audio_icon)
                    .showImageOnFail(R.drawable.file_audio_icon)
                    .cacheInMemory(true).build();
        }
    }

    /**
     * Creates the storage listener and dialog once and reuses them on later calls.
     */
    private void initDetailDialog() {
        if (this.detailDialog == null) {
            if (this.detailListener == null) {
                // The listener maps the chosen tag to a directory: -1 means "/", any other value
                // is an index into AppSettings.selectedFiles, matching the tags showStorageList
                // gives its rows.
                this.detailListener = new TaskWithExtras<Integer>() {

                    @Override
                    public void run(Integer value) {
                        onSelected(value);
                    }

                    public void onSelected(Integer value) {
                        if (value != null) {
                            try {
                                File target = null;
                                if (value == -1) {
                                    target = new File("/");
                                } else {
                                    // An index at or past the current size of selectedFiles
                                    // returns without browsing.
                                    if (value >= AppSettings.selectedFiles.size()) {
                                        return;
                                    }
                                    target = AppSettings.selectedFiles.get(value);
                                }
                                // Only an existing directory is opened; clearing the scroll first
                                // makes the new listing start at row 0, because -1 is clamped to 0
                                // in onLoaded.
                                if (target != null && target.exists() && target.isDirectory()) {
                                    SmbFileListView.this.clearScrollPosition();
                                    SmbFileListView.this.browse(target, null);
                                }
                            } catch (Exception e) {
                                // Failures while resolving or opening the target are logged and
                                // otherwise ignored.
                                ErrorLogger.logException(e);
                            }
                        }
                    }
                };
            }
            this.detailDialog = new SystemDetailDialog(this.activity, null, this.detailListener);
            // requestFeature is called right after construction, before the dialog is first shown.
            this.detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        }
    }

    /**
     * Fills and shows the dialog listing the "/" root and the directories in
     * AppSettings.selectedFiles.
     */
    public void showStorageList() {
        // With no entries in selectedFiles nothing is shown, not even the root row.
        if (AppSettings.selectedFiles.size() == 0) {
            return;
        }

        initDetailDialog();

        int type = 0;
        if (this.tablet) {
            type = 2;
        }

        BitmapDrawable prImg = null;
        BitmapDrawable appImg = null;
        BitmapDrawable sdImg = null;
        // If loading an icon fails, the error is logged and the remaining icons stay null, so rows
        // are built without them.
        try {
            prImg = (BitmapDrawable) this.activity.getResources().getDrawable(DialogHelper.getDataUsageIcon(type));
            appImg = (BitmapDrawable) this.activity.getResources().getDrawable(DialogHelper.getPhoneIcon72(type));
            sdImg = (BitmapDrawable) this.activity.getResources().getDrawable(DialogHelper.getSdStorageIcon(type));
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        ArrayList<DialogItem> list = new ArrayList<DialogItem>();
        for (int i = 0; i < AppSettings.selectedFiles.size(); i++) {
            // The root row is added once, before the first entry, and only when "/" exists and is
            // readable; its tag is -1.
            if (i == 0) {
                File rootDir = new File("/");
                if (rootDir.exists() && rootDir.canRead()) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder("/");
                    DialogItem item = new DialogItem(ssb, -1, prImg, null);
                    list.add(item);
                }
            }

            File curDir = AppSettings.selectedFiles.get(i);
            // Missing or unreadable entries are skipped, but every row keeps i as its tag, so rows
            // still point at the right element; with entry 1 unreadable, the tags are -1, 0, 2.
            if (curDir.exists() && curDir.canRead()) {

                // An entry that is the external storage directory gets the phone icon; any other
                // entry gets the SD icon.
                boolean isInPhone = FileUtils2.isSameFile(Environment.getExternalStorageDirectory(), curDir);

                BitmapDrawable img = (isInPhone) ? appImg : sdImg;
                curDir.getName().length();
                // The row label has two lines: the folder name, then its absolute path.
                SpannableStringBuilder ssb = new SpannableStringBuilder(
                        curDir.getName() + "\n" + curDir.getAbsolutePath());
                DialogItem item = new DialogItem(ssb, i, img, null);
                list.add(item);
            }
        }

        // Callback, items and tag are set again before each show because the dialog object is
        // reused.
        this.detailDialog.setCallback(this.detailListener);
        this.detailDialog.setItems(list);
        this.detailDialog.setTag(null);
        this.detailDialog.scrollToTop();
        this.detailDialog.show();
    }

    /**
     * Records the first visible row and the pixel top of the first child view (0 when no child
     * exists) on the stack, for a later ".." tap or goUp to pop.
     */
    private void pushScrollPosition() {
        int position = this.listView.getFirstVisiblePosition();
        View topview = this.listView.getChildAt(0);
        int top = (topview != null) ? topview.getTop() : 0;
        this.scrollHistory.push(new ScrollPosition(position, top));
    }

    /**
     * Stores the same two values in scrollPos and scrollTop rather than on the stack; the next
     * onLoaded scrolls to them, which is how refresh and context-menu actions keep the list in
     * place.
     */
    private void saveScrollPosition() {
        this.scrollPos = this.listView.getFirstVisiblePosition();
        View topview = this.listView.getChildAt(0);
        this.scrollTop = (topview != null) ? topview.getTop() : 0;
    }

    /**
     * Sets the no-saved-position marker (-1, 0) that lets ListLoadTask scroll to a pending entry.
     */
    private void clearScrollPosition() {
        this.scrollPos = -1;
        this.scrollTop = 0;
    }

    private int layoutMode;

    /**
     * Changes only fileSorter. Modes 32 to 34 pass the mode and flags on; 35 forces the first flag
     * to true; 36 uses code 32 with all flags true; any other mode leaves the sorter as it was.
     */
    private void setColorScheme(int mode, boolean showSize, boolean showDate, boolean showPermissions, boolean compactList) {
        switch (mode) {
            case 32:
                this.fileSorter = AbstractFileComparator.create(32, showDate, showPermissions, showSize);
                break;
            case 33:
                this.fileSorter = AbstractFileComparator.create(33, showDate, showPermissions, showSize);
                break;
            case 34:
                this.fileSorter = AbstractFileComparator.create(34, showDate, showPermissions, showSize);
                break;
            case 35:
                this.fileSorter = AbstractFileComparator.create(35, true, showPermissions, showSize);
                break;
            case 36:
                this.fileSorter = AbstractFileComparator.create(32, true, true, true);
                break;
            default:
                break;
        }
    }

    /**
     * Opens dir as a normal navigation, so the wrapper is told fromHistory is false.
     */
    public void browse(File dir, File pending) {
        openDirectory(dir, pending, false);
    }

    /**
     * Swaps in a new adapter for dir; pending names the entry the new listing should mark and
     * scroll to, for example the folder just left.
     */
    public void openDirectory(File dir, File pending, boolean fromHistory) {
        // A null dir, such as the parent of "/", shows a toast and leaves the current listing as
        // it is.
        if (dir == null) {
            ToastUtil.showToastResWithDuration(this.activity, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
            return;
        }

        this.fileBrowser.setChanged(false);

        this.listLoaded = false;

        // Re-opening the same directory does not stop the image loader here; refresh stops it
        // itself before calling browse.
        if (!dir.equals(this.currentDir)) {
            // 디렉토리가 변경되면 imageloader task를 캔슬한다.
            this.imageLoader.stop();
        }
        this.currentDir = dir;

        // The old adapter's load task is cancelled and its lists emptied before it is replaced, so
        // a late onLoaded cannot publish into it.
        if (this.adapter != null) {
            this.adapter.reset(true);
        }
        // show items in dir
        this.adapter = new FileListAdapter(this.currentDir, pending);
        // The new adapter's constructor has already started loading; until onLoaded runs, the list
        // shows only the ".." row, if there is one.
        this.listView.setAdapter(this.adapter);

        getDirTextView().setText(this.currentDir.getAbsolutePath());

        // The wrapper is told whether this is the left pane (side 1) and whether the move came
        // from history.
        if (this.activity.getWrapper() != null) {
            this.activity.getWrapper().setCurrentDir(dir, this.side == 1, fromHistory);
        }
    }

    /**
     * Handles a row tap: navigation for folders, a mark toggle in selection mode, and the default
     * open action for files.
     */
    protected void onItemClicked(ListView l, View v, int position, long id) {
        try {
            FileItem item = (FileItem) this.adapter.getItem(position);
            if (item == null) {
                return;
            }
            File file = item.file;

            // A row whose file has disappeared is only logged; the listing is not reloaded.
            if (!file.exists()) {

                ErrorLogger.logError(TAG, "Click on non-existing file " + file);

            } else if (this.selectionMode) {

                // In selection mode ".." still navigates. It pops the history without clearing
                // first, so with an empty stack the last saved position stays in effect.
                if ((item.itemType == 2) && item.name.equals("..")) {
                    ErrorLogger.debug(TAG, "Proceeding to " + file);
                    if (!this.scrollHistory.isEmpty()) {
                        ScrollPosition sp = this.scrollHistory.pop();
                        this.scrollPos = sp.position;
                        this.scrollTop = sp.top;
                    }
                    browse(file, this.currentDir);
                } else if (file.isFile() || file.isDirectory()) {
                    item.marked = !item.marked;
                    this.adapter.notifyDataSetChanged();
                }

            } else {

                // reset(false) cancels any load still running but keeps the rows already shown.
                if (this.adapter != null) {
                    this.adapter.reset(false);
                }

                // Folders clear the scroll position, then either pop the history for ".." or push
                // the current position before going into a child. The folder just left is passed
                // as pending, so going up from /a/b to /a marks entry b as expanded.
                if (item.itemType == 2) {
                    ErrorLogger.debug(TAG, "Proceeding to " + file);
                    clearScrollPosition();

                    if (item.name.equals("..")) {
                        if (!this.scrollHistory.isEmpty()) {
                            ScrollPosition sp = this.scrollHistory.pop();
                            this.scrollPos = sp.position;
                            this.scrollTop = sp.top;
                        }
                    } else {
                        pushScrollPosition();
                    }
                    browse(file, this.currentDir);
                } else {

                    // Taps on files less than 1000 ms after the last tap or menu action are
                    // dropped; a second tap 400 ms after the first does nothing.
                    long curtime = System.currentTimeMillis();
                    // 빠른 연속 동작을 방지하기 위해
                    if ((curtime - this.lastClickTime) < 1000) {
                        return;
                    }
                    this.lastClickTime = curtime;

                    // Action code 0 falls through every switch case in handleAction to the default
                    // open-by-type branch.
                    handleAction(item, item.file, 0);
                }


            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * The progress bar is GONE rather than INVISIBLE when loading ends, so it takes no layout
     * space.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            this.progressBar.setVisibility(View.VISIBLE);
        } else {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Rejects names beginning with '.', and accepts names that are empty.
     */
    class HiddenFileFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName();
            if ((name == null) || (name.length() < 1)) {
                return true;
            } else {
                return (name.charAt(0) != '.');
            }
        }
    }

    /**
     * Lists, sorts and wraps the adapter's directory in loadFiles, then publishes the result in
     * onLoaded. Its own cancelled flag is checked between entries, so a cancelled load stops at
     * the next check.
     */
    private class ListLoadTask extends CommonTask {
        ListView listView;
        BaseFileAdapter adapter;
        boolean scrollOnLoad;
        boolean cancelled;

        public ListLoadTask(ListView listview, BaseFileAdapter adapter, boolean scroll) {
            this.listView = listview;
            this.adapter = adapter;
            this.scrollOnLoad = scroll;
        }

        /**
         * Calls cancel(false) at most once; loadFiles then stops at its next check of cancelled.
         */
        public void cancelTask() {
            if (!this.cancelled) {
                cancel(false);
                this.cancelled = true;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setLoading(true);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFiles((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoaded((Void) result);
        }

        /**
         * Always returns null; the results go into adapter.allItems, and any scroll target into
         * the outer scrollPos and scrollTop.
         */
        protected Void loadFiles(Void... args) {

            int selCount = 0;
            int i = 0;

            try {
                File[] entries;
                if (SmbFileListView.this.showAllFiles) {
                    entries = this.adapter.dir.listFiles();
                } else {
                    entries = this.adapter.dir.listFiles(SmbFileListView.this.hiddenFilter);
                }

                // A null array, which File.listFiles returns when the directory cannot be listed,
                // or an empty one adds nothing, so only the ".." row is shown.
                if ((entries == null) || (entries.length == 0)) {
                    return null;
                }

                if (this.cancelled) {
                    return null;
                }
                // Sorting happens before wrapping, so allItems, and later items, follow the
                // comparator's order.
                SmbFileListView.this.fileSorter.sort(entries);

                int size = entries.length;
                for (i = 0; i < size; ++i) {
                    File entry = entries[i];

                    FileItem item = new FileItem(entry);
                    // Regular files get type 1 and directories type 2; elsewhere these two values
                    // decide the icon, navigation and menu entries.
                    if (entry.isFile()) {
                        item.itemType = 1;

                        // The first file whose name matches the pending file becomes the scroll
                        // target, but only when no saved position exists; clearing pendingFile
                        // means later entries cannot match.
                        if (this.adapter.pendingFile != null
                                && this.adapter.pendingIsFile
                                && this.adapter.pendingFile.getName().equals(item.name)) {

                            if ((SmbFileListView.this.scrollPos == -1) && (SmbFileListView.this.scrollTop == 0)) {
                                SmbFileListView.this.scrollPos = selCount;
                                SmbFileListView.this.scrollTop = 0;
                            }
                            this.adapter.pendingFile = null;
                        }

                    } else if (entry.isDirectory()) {
                        item.itemType = 2;

                        // Item counts are computed here for each directory, before the row is
                        // displayed.
                        FileUtils2.computeItemCount(SmbFileListView.this.activity, item);

                        // A matching pending directory is flagged expanded, which getView draws in
                        // a different title colour.
                        if (this.adapter.pendingFile != null && !this.adapter.pendingIsFile && this.adapter.pendingFile.getName().equals(item.name)) {
                            item.expanded = true;
                            if (SmbFileListView.this.scrollPos == -1 && SmbFileListView.this.scrollTop == 0) {
                                SmbFileListView.this.scrollPos = selCount;
                                SmbFileListView.this.scrollTop = 0;
                            }

                            this.adapter.pendingFile = null;
                        }
                    }

                    // Entries go into allItems, not items, so the visible list stays unchanged
                    // until onLoaded copies them over.
                    this.adapter.allItems.add(item);
                    selCount++;

                    if (this.cancelled) {
                        return null;
                    }
                }
                if (this.cancelled) {
                }
            } catch (Exception e) {
                // An exception marks the task cancelled, so onLoaded publishes nothing from the
                // partly filled list.
                this.cancelled = true;
                ErrorLogger.logException(e);
                return null;
            }

            return null;
        }

        /**
         * Hides the progress bar in every case, then returns if either the task's own flag or the
         * framework reports cancellation.
         */
        protected void onLoaded(Void result) {
            setLoading(false);
            if (this.cancelled) {
                return;
            }
            if (isCancelled()) {
                return;
            }

            // Loaded entries are appended after the ".." row that the adapter constructor already
            // placed in items.
            this.adapter.items.addAll(this.adapter.allItems);

            this.adapter.notifyDataSetChanged();
            // setBusy(true) makes the next getCount call notifyDataSetChanged once more.
            this.adapter.setBusy(true);

            // restore scroll position
            if (this.scrollOnLoad) {
                // A missing position (-1) is clamped to row 0; scrollTop is applied as the first
                // row's pixel offset.
                int recalculatedScrollPos = (SmbFileListView.this.scrollPos >= 0) ? SmbFileListView.this.scrollPos : 0;

                this.listView.setSelectionFromTop(recalculatedScrollPos, SmbFileListView.this.scrollTop);

                // The same scroll is applied again 100 ms later, reading scrollPos and scrollTop
                // at that time; it is skipped when the activity is finishing.
                SmbFileListView.this.listView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!SmbFileListView.this.activity.isFinishing()) {
                            int recalculatedScrollPos = (SmbFileListView.this.scrollPos < 0) ? 0 : SmbFileListView.this.scrollPos;
                            SmbFileListView.this.listView.setSelectionFromTop(recalculatedScrollPos, SmbFileListView.this.scrollTop);
                        }
                    }
                }, 100);

            }

            ErrorLogger.log(TAG, "[move] mOldScrollPos=" + SmbFileListView.this.scrollPos + ",mOldListTop=" + (-SmbFileListView.this.scrollTop));
        }

        /**
         * Cancellation also hides the progress bar, since onPostExecute will not run.
         */
        @Override
        protected void onCancelled() {
            setLoading(false);
            super.onCancelled();
        }
    }

    /**
     * items is what the list shows; allItems is filled by ListLoadTask; pendingFile is the entry
     * to mark and scroll to; busy asks getCount for one extra refresh.
     */
    private abstract class BaseFileAdapter extends BaseAdapter {
        protected ArrayList<FileItem> items;
        protected ArrayList<FileItem> allItems;
        protected File dir;
        protected File pendingFile;
        protected boolean cancelled;
        protected ListLoadTask loadTask;
        protected boolean pendingIsFile;

        /**
         * Background colour for rows whose pending flag is set.
         */
        protected int highlightColor = FileTypes.highlightColor;
        protected AtomicBoolean busy = new AtomicBoolean(false);

        public void setBusy(boolean newValue) {
            BaseFileAdapter.this.busy.set(newValue);
        }

    }

    /**
     * Constructing an instance starts loading its directory; openDirectory creates one for each
     * directory it opens.
     */
    private class FileListAdapter extends BaseFileAdapter {

        private int loadCount;
        private int selectedTextColor;

        public FileListAdapter(File dir, File pending) {
            // pendingIsFile is set only when there is a pending entry; otherwise it keeps its
            // default value.
            if (pending != null) {
                this.pendingIsFile = pending.isFile();
            }
            this.cancelled = false;
            // Both lists start with room for 150 items.
            this.items = new ArrayList<FileItem>(150);
            this.allItems = new ArrayList<FileItem>(150);
            this.loadCount = 0;

            ErrorLogger.debug(TAG, SmbFileListView.this.side + "->" + "showDirectory( " + dir + " )");
            this.dir = dir;
            this.pendingFile = pending;

            // A missing path or a path that is not a directory starts no load, hides the progress
            // bar and leaves the list empty, without even a ".." row.
            if (!this.dir.exists()) {
                ErrorLogger.logError(TAG, "Attepted traversing to non-existing path: " + this.dir);
                setLoading(false);
            } else if (!this.dir.isDirectory()) {
                ErrorLogger.logError(TAG, "Attempted traversing to non-directory path: " + this.dir);
                setLoading(false);
            } else {
                // Every directory except rootDir gets a ".." row at index 0 that points to the
                // parent and has type 2, so taps on it navigate like any folder.
                boolean hasParent = SmbFileListView.this.rootDir.equals(this.dir) ? false : true;

                if (hasParent) {
                    this.items.add(new FileItem(this.dir.getParentFile(), 2, 0, true, ".."));
                }

                // Colour used for the name of a marked row while selection mode is on.
                this.selectedTextColor = Color.parseColor("#fda226");

                // The task is given the pane's list view and asked to restore scrolling when it
                // finishes.
                this.loadTask = new ListLoadTask(SmbFileListView.this.listView, this, true);
                this.loadTask.startTask(new Void[]{null});
            }
        }

        /**
         * A pending busy flag is cleared before notifyDataSetChanged, so it triggers exactly one
         * extra refresh and not a loop.
         */
        @Override
        public int getCount() {
            if (this.busy.get()) {
                this.busy.set(false);
                notifyDataSetChanged();
            }
            return this.items.size();
        }

        /**
         * Returns null for any position outside the list; onItemClicked, the drag callbacks and
         * getView all check for that.
         */
        @Override
        public Object getItem(int position) {
            if ((this.items != null) && (this.items.size() > position) && (position >= 0)) {
                return this.items.get(position);
            } else {
                return null;
            }
        }

        /**
         * The row position doubles as the item id.
         */
        @Override
        public long getItemId(int position) {

            return position;
        }

        /**
         * Binds a FileItem to a row: background, name colour, icon or thumbnail, second line and
         * check icon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup vg;
            ViewHolder viewHolder;

            // New rows are inflated and get a ViewHolder tag; textColors is captured once from the
            // first row so later rows can return to the theme colours.
            if (convertView == null) {
                vg = (ViewGroup) SmbFileListView.this.inflater.inflate(R.layout.fc_main_list_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) vg.findViewById(R.id.row_image);
                viewHolder.topText = (TextView) vg.findViewById(R.id.top_view);
                viewHolder.bottomText = (TextView) vg.findViewById(R.id.bottom_view);
                viewHolder.checkIcon = (ImageView) vg.findViewById(R.id.checkIv);

                if (SmbFileListView.this.textColors == null) {
                    SmbFileListView.this.textColors = viewHolder.topText.getTextColors();
                }
                vg.setTag(viewHolder);
            } else {
                // Recycled rows are cast to RelativeLayout, so the root of fc_main_list_item must
                // be one.
                vg = (RelativeLayout) convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }

            FileItem file = (FileItem) getItem(position);

            if (file != null) {
                // Each bind records the item's current row index on the item.
                file.index = position;

                // Items not yet marked checked have their details filled in here, using viewMode.
                if (!file.checked) {
                    FileUtils2.fillFileInfoWithDefaults(SmbFileListView.this.activity, file, true, SmbFileListView.this.viewMode);
                }

                // Background priority is pending, then highlighted, then none; the clearing branch
                // removes colour left by whatever row last used this recycled view.
                if (file.pending) {
                    vg.setBackgroundColor(this.highlightColor);

                } else if (file.highlighted) {
                    vg.setBackgroundColor(Color.GRAY);

                } else if (vg.getBackground() != null) {
                    vg.setBackgroundDrawable(null);
                }

                String fileName = file.name;
                viewHolder.topText.setText(fileName);

                // The marked colour applies only in selection mode; other rows get the captured
                // theme colours back.
                if (SmbFileListView.this.textColors != null) {
                    if (SmbFileListView.this.selectionMode && file.marked) {
                        viewHolder.topText.setTextColor(this.selectedTextColor);
                    } else {
                        viewHolder.topText.setTextColor(SmbFileListView.this.textColors);
                    }
                }

                // The row position is set as the plain tag and under thumbImageUniversalLoader,
                // and is also given to TaggedImageViewAware for thumbnail loads.
                viewHolder.icon.setTag(position);
                viewHolder.icon.setTag(R.id.thumbImageUniversalLoader, position);
                if (file.itemType == 1) {
                    // Types whose high nibble is 16 show a cached thumbnail or load one. Type 21
                    // (21 & 0xF0 = 16) never loads, and type 16 loads only up to 1 MiB (1048576
                    // bytes), with the image icon shown in the meantime.
                    if ((file.fileType & 0xF0) == 16) {
                        if (file.thumbnail != null) {
                            viewHolder.icon.setImageBitmap(file.thumbnail);
                        } else {
                            viewHolder.icon.setImageDrawable(SmbFileListView.this.iconProvider.imageIcon);
                            // check size to 1M
                            if (file.fileType != 21
                                    && (file.fileType != 16 || file.file.length() <= 1 * 1024 * 1024)) {

                                Uri thumbUri = Uri.fromFile(file.file);
                                SmbFileListView.this.imageLoader.displayImage(thumbUri.toString(), new TaggedImageViewAware(viewHolder.icon, position), SmbFileListView.this.defaultIconOptions);
                            }
                        }

                    } else if ((file.fileType & 0xF0) == 48) {

                        // Types whose high nibble is 48 show the audio icon and ask the loader for
                        // artwork, which falls back to that same icon on failure.
                        if (file.thumbnail != null) {
                            viewHolder.icon.setImageBitmap(file.thumbnail);
                        } else {
                            viewHolder.icon.setImageDrawable(SmbFileListView.this.iconProvider.audioIcon);
                            Uri thumbUri = Uri.fromFile(file.file);
                            SmbFileListView.this.imageLoader.displayImage(thumbUri.toString(), new TaggedImageViewAware(viewHolder.icon, position), SmbFileListView.this.audioIconOptions);
                        }

                    } else if (file.fileType == 35) {

                        if (file.drawable != null) {
                            viewHolder.icon.setImageDrawable(file.drawable);
                        } else {
                            // Type 35 shows the placeholder, then reads the icon from the archive.
                            // sourceDir and publicSourceDir are set to the file so loadIcon can
                            // resolve the archive's resources. Only a BitmapDrawable is kept on
                            // the item; any other kind is read again on each bind.
                            viewHolder.icon.setImageDrawable(SmbFileListView.this.iconProvider.apkIcon);
                            // the package's own icon, read from the archive and kept on the item
                            PackageManager pm = SmbFileListView.this.activity.getPackageManager();
                            PackageInfo info = pm.getPackageArchiveInfo(file.path, 0);
                            if (info != null && info.applicationInfo != null) {
                                info.applicationInfo.sourceDir = file.path;
                                info.applicationInfo.publicSourceDir = file.path;
                                Drawable icon = info.applicationInfo.loadIcon(pm);
                                viewHolder.icon.setImageDrawable(icon);
                                if (icon instanceof BitmapDrawable) {
                                    file.drawable = (BitmapDrawable) icon;
                                }
                            }
                        }

                    } else {
                        // All remaining file types get the icon FileIcons chooses for their type.
                        SmbFileListView.this.iconProvider.showIcon(viewHolder.icon, file.fileType);
                    }

                    viewHolder.bottomText.setText(file.title);
                    viewHolder.bottomText.setVisibility(View.VISIBLE);

                } else if (file.itemType == 2) {
                    // The ".." row shows the up icon with an empty but visible second line.
                    if (file.name.equals("..")) {
                        viewHolder.icon.setImageDrawable(SmbFileListView.this.upIcon);

                        viewHolder.bottomText.setText("");
                        viewHolder.bottomText.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.icon.setImageDrawable(SmbFileListView.this.folderIcon);
                        viewHolder.bottomText.setText(file.title);
                        viewHolder.bottomText.setVisibility(View.VISIBLE);

                        // This overrides the name colour chosen a few lines above, so a pending
                        // folder keeps its highlight colour even when not marked.
                        if (file.expanded) {
                            viewHolder.topText.setTextColor(0xffc0aa2c);
                        }
                    }
                } else {
                    // Items of any other type get the unknown icon and an invisible second line
                    // that still keeps its space.
                    viewHolder.icon.setImageDrawable(SmbFileListView.this.iconProvider.unknownIcon);
                    viewHolder.bottomText.setVisibility(View.INVISIBLE);
                }

                // Check icons appear only in selection mode and only for items not flagged hidden.
                if (SmbFileListView.this.selectionMode && !file.hidden) {
                    viewHolder.checkIcon.setVisibility(View.VISIBLE);
                    if (!file.marked) {
                        viewHolder.checkIcon.setImageDrawable(SmbFileListView.this.selectOffIcon);
                    } else {
                        viewHolder.checkIcon.setImageDrawable(SmbFileListView.this.selectOnIcon);
                    }
                } else {
                    viewHolder.checkIcon.setVisibility(View.GONE);
                }
            }

            return vg;
        }

        /**
         * Always cancels loading; with stop true it also drops thumbnails and empties both lists.
         * setBusy(true) then makes the next getCount trigger a redraw.
         */
        public void reset(boolean stop) {
            this.cancelled = true;
            if (this.loadTask != null) {
                this.loadTask.cancelTask();
            }

            if (stop) {
                try {
                    for (FileItem fileItem : this.items) {
                        fileItem.thumbnail = null;
                    }

                    this.items.clear();

                    this.allItems.clear();

                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }

            setBusy(true);
        }

        /**
         * Clears marks in the visible list only; callers must call notifyDataSetChanged
         * themselves.
         */
        public void clearSelection() {
            for (FileItem fileItem : this.items) {
                fileItem.marked = false;
            }
        }

        /**
         * Marks every row except ".." so that uploads, pastes and sends never include the parent.
         */
        public void selectAllItems() {
            for (FileItem fileItem : this.items) {
                if (fileItem.itemType == 2 && fileItem.name.equals("..")) {
                    continue;
                }
                fileItem.marked = true;

            }
        }

        /**
         * Returns the live list, so changes made by callers show in the adapter.
         */
        public ArrayList<FileItem> getItems() {
            return this.items;
        }

    }

    /**
     * Holds the row's subviews so recycled rows skip findViewById.
     */
    class ViewHolder {
        private ImageView icon;
        private TextView topText;
        private TextView bottomText;
        private ImageView checkIcon;
    }

    /**
     * Writes the current absolute path, or null when there is none, under left_path for side 1 and
     * right_path otherwise; the caller commits the editor.
     */
    public void savePath(SharedPreferences.Editor editor) {
        String value = null;
        if (this.currentDir != null) {
            value = this.currentDir.getAbsolutePath();
        }
        if ((this.side == 1)) {
            editor.putString("left_path", value);
        } else {
            editor.putString("right_path", value);
        }
    }

    /**
     * Reads the side's key from the activity's private preferences; a missing or empty value falls
     * back to external storage.
     */
    private void restorePath() {
        SharedPreferences prefs = this.activity.getPreferences(Context.MODE_PRIVATE);
        String path;
        if ((this.side == 1)) {
            path = prefs.getString("left_path", null);
        } else {
            path = prefs.getString("right_path", null);
        }
        if (TextUtils.isEmpty(path)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        this.currentDir = new File(path);
    }

    public int getSide() {
        return this.side;
    }

    /**
     * Prefers the canonical path and falls back to the absolute path when resolving fails and an
     * empty string comes back.
     */
    public String getDisplayPath() {
        String repr = getCanonicalPathString();
        return (TextUtils.isEmpty(repr)) ? getAbsolutePathString() : repr;
    }

    public String getAbsolutePathString() {
        return (this.currentDir != null) ? this.currentDir.getAbsolutePath() : "";
    }

    /**
     * An IOException from getCanonicalPath is logged and turned into an empty string.
     */
    public String getCanonicalPathString() {
        if (this.currentDir != null) {
            try {
                return this.currentDir.getCanonicalPath();
            } catch (IOException e) {
                ErrorLogger.logException(e);
            }
        }

        return "";
    }

    /**
     * Returns false at rootDir or homeDir. Otherwise it restores the popped scroll position, or
     * leaves the no-position marker when the stack is empty, and opens the parent with the current
     * folder as pending.
     */
    public boolean goUp() {
        try {
            if (this.rootDir.equals(this.currentDir) || this.homeDir.equals(this.currentDir)) {
                return false;
            }
            clearScrollPosition();
            if (!this.scrollHistory.isEmpty()) {
                ScrollPosition sp = this.scrollHistory.pop();
                this.scrollPos = sp.position;
                this.scrollTop = sp.top;
            }
            browse(this.currentDir.getParentFile(), this.currentDir);
            return true;
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        return false;
    }

    /**
     * Saves the current position so the reload's onLoaded puts the list back, and passes no
     * pending entry so nothing is re-marked.
     */
    public void refresh() {
        if (this.currentDir != null) {
        	this.imageLoader.stop();
            saveScrollPosition();
            browse(this.currentDir, null);
        }
    }

    /**
     * Stops thumbnail loading and cancels and empties the current listing.
     */
    public void cancelLoading() {
        this.imageLoader.stop();
        if (this.adapter != null) {
            this.adapter.reset(true);
        }
    }

    public SmbDraggableListViewEx getListView() {
        return this.listView;
    }

    /**
     * Focus colours the label and shows the border and button; the fade restarts only when focus
     * is newly gained, so repeated calls with true do not replay it.
     */
    public void setFocused(boolean foc) {
        if (foc) {
            this.dirText.setBackgroundColor(Color.parseColor("#ff80bf00"));
            this.dirText.setTextColor(Color.BLACK);
            this.listBorder.setVisibility(View.VISIBLE);
            this.openDirButton.setVisibility(View.VISIBLE);
            if (!this.focused) {
                this.openDirButton.clearAnimation();
                this.openDirButton.startAnimation(this.fadeAnimation);
            }

        } else {
            this.dirText.setBackgroundColor(Color.BLACK);
            this.dirText.setTextColor(Color.WHITE);
            this.listBorder.setVisibility(View.INVISIBLE);
            this.openDirButton.setVisibility(View.INVISIBLE);
            this.openDirButton.clearAnimation();
        }

        this.focused = foc;
    }

    /**
     * Switches the border drawable as well as its visibility, so focused and unfocused borders
     * look different.
     */
    public void setFocusBorder(boolean focus) {
        if (focus) {
            this.listBorder.setVisibility(View.VISIBLE);
            this.listBorder.setBackgroundResource(R.drawable.fc_listview_focus_border);
        } else {
            this.listBorder.setVisibility(View.INVISIBLE);
            this.listBorder.setBackgroundResource(R.drawable.fc_listview_border);
        }
    }

    /**
     * Leaving selection mode clears every mark; the redraw then hides the check icons.
     */
    public void setSelectionMode(boolean mode) {
        this.selectionMode = mode;
        if (!this.selectionMode) {
            this.adapter.clearSelection();
        }
        this.adapter.notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return this.selectionMode;
    }

    /**
     * Marks every row except ".." and confirms with a toast using the given context.
     */
    public void selectAll(Context context) {
        if (this.adapter != null) {
            this.adapter.selectAllItems();
            this.adapter.notifyDataSetChanged();
            ToastUtil.showToastWithDuration(context, context.getString(R.string.select_all), Toast.LENGTH_SHORT);
        }
    }

    public void deselectAll(Context context) {
        if (this.adapter != null) {
            this.adapter.clearSelection();
            this.adapter.notifyDataSetChanged();
            ToastUtil.showToastWithDuration(context, context.getString(R.string.deselect_all), Toast.LENGTH_SHORT);
        }
    }

    public SmbFileListView asFileList() {
        return this;
    }

    /**
     * Returns every row, marked or not, in a read-only wrapper, or null before any adapter exists;
     * sendFiles filters the rows by marked.
     */
    public List getSelectedItems() {
        return (this.adapter != null) ? Collections.unmodifiableList(this.adapter.getItems()) : null;
    }

    public TextView getDirTextView() {
        return this.dirText;
    }

    public AccountSelection getBrowser() {
        return this.fileBrowser;
    }

    /**
     * Redraws the rows and arms the busy flag so the next getCount refreshes once more.
     */
    public void refreshList() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
            this.adapter.setBusy(true);
        }
    }

    /**
     * Only the directory label is handled; a tap there opens the storage list.
     */
    @Override
    public void onClick(View v) {
        if (this.dirText == v) {
            this.showStorageList();
        }
    }

    /**
     * Any touch on the list or the label makes this pane the selected one; returning false lets
     * the same event go on to scrolling and clicks.
     */
    class FileListTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            SmbFileListView.this.fileBrowser.select(asFileList());
            return false;
        }
    }

    /**
     * Uploads the marked items plus the row at pos to db through the activity.
     */
    public void transferSelected(SmbFileItem db, int pos) {
        if (this.adapter == null) {
            return;
        }

        ArrayList<FileItem> selItems = new ArrayList<FileItem>();
        boolean added = false;
        ArrayList<FileItem> items = this.adapter.getItems();
        if (items != null) {
            for (FileItem fileItem : items) {
                if (fileItem.marked) {
                    selItems.add(fileItem);
                }
            }
            FileItem startItem = (FileItem) this.adapter.getItem(pos);
            if (startItem != null) {
                for (int i = 0; i < selItems.size(); i++) {
                    // Compares by identity, so only the same FileItem instance counts as already
                    // marked.
                    if (selItems.get(i) == startItem) {
                        added = true;
                        break;
                    }
                }
                if (!added) {
                    // An unmarked start row is uploaded as a marked copy carrying the file, sort
                    // key, type and name, and the original row stays unmarked; with 2 marked rows,
                    // dragging a third uploads 3 items.
                    FileItem copyItem = new FileItem(startItem.file);
                    copyItem.marked = true;
                    copyItem.sortKey = startItem.sortKey;
                    copyItem.fileType = startItem.fileType;
                    copyItem.name = startItem.name;
                    selItems.add(copyItem);
                }

                if (selItems.size() > 0) {
                    this.activity.uploadItems(selItems, db, this.side);
                }
            }
        }
    }

    /**
     * Pastes the marked items, plus the dragged row, into the target row's file through the
     * activity.
     */
    @Override
    public void onItemMoved(int fromPos, int toPos) {
        if (this.adapter == null) {
            return;
        }
        ArrayList<FileItem> selItems = new ArrayList<FileItem>();
        boolean added = false;
        ArrayList<FileItem> items = this.adapter.getItems();
        if (items != null) {
            for (FileItem fileItem : items) {
                if (fileItem.marked) {
                    selItems.add(fileItem);
                }
            }
        }
        FileItem startItem = (FileItem) this.adapter.getItem(fromPos);
        FileItem targetItem = (FileItem) this.adapter.getItem(toPos);

        // Nothing happens when either position is outside the list.
        if (startItem == null || targetItem == null) {
            return;
        }

        for (int i = 0; i < selItems.size(); i++) {
            if (selItems.get(i) == startItem) {
                added = true;
                break;
            }
        }

        if (!added) {
            // An unmarked start row is sent as a new FileItem that carries only its file and a
            // marked flag.
            startItem = new FileItem(startItem.file);
            startItem.marked = true;
            selItems.add(startItem);
        }

        if (selItems.size() > 0) {
            this.activity.pasteToDirectory(selItems, targetItem.file, this.side);
        }

    }

    /**
     * Dropping a row onto itself opens the item menu, except for ".." and positions outside the
     * list.
     */
    @Override
    public void onItemDropped(int position) {
        if (this.adapter == null) {
            return;
        }

        final FileItem item = (FileItem) this.adapter.getItem(position);
        if (item == null || item.name.equals("..")) {
            return;
        }

        showItemMenu(item);
    }

    /**
     * Every row, including "..", may start a drag.
     */
    @Override
    public boolean isDraggable(int pos) {
        return true;
    }

    /**
     * Paging in the wrapper's view pager is switched off during a drag so the horizontal motion
     * stays in the list, and onDragEnd switches it back on.
     */
    @Override
    public void onDragStart() {
        if (this.activity.getWrapper() != null) {
            this.activity.getWrapper().getViewPager().setPagingEnabled(false);
        }
    }

    @Override
    public void onDragEnd() {
        if (this.activity.getWrapper() != null) {
            this.activity.getWrapper().getViewPager().setPagingEnabled(true);
        }
    }

    /**
     * Records the action code, the file's timestamp and the time, then dispatches: the switch
     * handles the viewer, menu and send codes, and code 0 takes the default action chosen by file
     * type.
     */
    private void handleAction(FileItem res, File file, int what) {
        this.lastAction = what;
        this.lastModified = file.lastModified();
        this.actionTime = System.currentTimeMillis();

        switch (what) {
            case 30: {
                Intent i = new Intent(this.activity, HexViewerActivity.class);
                i.putExtra("filepath", res.path);
                this.activity.startActivity(i);
                break;
            }
            case 31: {
                Intent iv = new Intent(this.activity, ImagePreViewActivity.class);
                iv.putExtra("imagepath", res.path);
                this.activity.startActivity(iv);
                break;
            }
            case 82: {
                Intent iv = new Intent(this.activity, ComicViewerActivity.class);
                iv.putExtra("imagepath", res.path);
                this.activity.startActivity(iv);
                break;
            }
            case 65: {
                FileIntentHelper.openImageViewer(this.activity, file, false);
                break;
            }
            case 66: {
                FileIntentHelper.openAudio(this.activity, file, false);
                break;
            }
            case 67: {
                FileIntentHelper.openVideo(this.activity, file, true);
                break;
            }
            case 25: {
                this.activity.openLocalFile(res, file);
                break;
            }
            case 81: {
                this.activity.previewFile(res, file);
                break;
            }
            case 23: {
                sendFiles(res, false);
                break;
            }
            case 80: {
                sendFiles(res, true);
                break;
            }
            case 64: {
                FileIntentHelper.openTextDirect(this.activity, file, false);
                break;
            }
        }

        // default action
        if (what == 0) {
            // The order matters: type 32 is tested before its group, and 96 and 97 are tested
            // before the high-nibble 96 group, because 97 & 0xF0 = 96 would otherwise open as an
            // office document.
            if (res.fileType == 32) {
                FileIntentHelper.openFlash(this.activity, file, false);
            } else if ((res.fileType & 0xF0) == 16) {
                FileIntentHelper.openImageViewer(this.activity, file, false);
            } else if ((res.fileType & 0xF0) == 48) {
                FileIntentHelper.openAudio(this.activity, file, false);
            } else if ((res.fileType & 0xF0) == 64) {
                FileIntentHelper.openVideo(this.activity, file, false);
            } else if ((res.fileType & 0xF0) == 80) {
                this.activity.openLocalFile(res, file);
            } else if (res.fileType == 96 || res.fileType == 97) {
                FileIntentHelper.openTextDirect(this.activity, file, false);
            } else if ((res.fileType & 0xF0) == 96) {
                FileIntentHelper.openOfficeDocument(this.activity, file, res.fileType, false);
            } else if (res.fileType == 33) {
                FileIntentHelper.openPdf(this.activity, file, false);
            } else if (res.fileType == 35) {
                FileIntentHelper.openApk(this.activity, file, false);
            } else if (res.fileType == 36) {
                FileIntentHelper.openWithChooser(this.activity, file, false);
            } else {
                // For other types, files whose extension counts as code go to detectEncoding when
                // showPreview is on; all remaining files open with any app.
                if (StringUtils.isNotEmpty(res.extension)
                        && FileIntentHelper.isCodeFile(res.extension)
                ) {
                    if (AppSettings.getInstance().showPreview == false) {
                        FileIntentHelper.openWithAnyApp(this.activity, file, false);
                    } else {
                        this.activity.detectEncoding(file);
                    }
                } else {
                    FileIntentHelper.openWithAnyApp(this.activity, file, false);
                }
            }
        }

    }

    /**
     * Offers the open-as choices, codes 64 to 67, which the menu listener passes to handleAction's
     * matching cases.
     */
    public void showOpenMenu(FileItem item) {
        prepareContextMenu();

        ArrayList<DialogItem> menu = new ArrayList<DialogItem>();
        menu.add(new DialogItem(this.activity.getString(R.string.popup_menitem_text), 64, null, null));
        menu.add(new DialogItem(this.activity.getString(R.string.popup_menitem_image), 65, null, null));
        menu.add(new DialogItem(this.activity.getString(R.string.popup_menitem_audio), 66, null, null));
        menu.add(new DialogItem(this.activity.getString(R.string.popup_menitem_video), 67, null, null));

        this.contextMenu.setHeaderText(item.name);
        this.contextMenu.setTitleVisible(true);
        this.contextMenu.setItems(menu);
        this.contextMenu.setTag(item);
        this.contextMenu.scrollToTop();
        this.contextMenu.show();
    }

    /**
     * Builds the long-press menu for item; each code here is matched by the listener created in
     * prepareContextMenu.
     */
    private void showItemMenu(FileItem item) {
        prepareContextMenu();

        ArrayList<DialogItem> menu = new ArrayList<DialogItem>();
        menu.add(new DialogItem(this.activity.getString(R.string.popup_menitem_delete), 19, null, null));
        menu.add(new DialogItem(this.activity.getString(R.string.popup_menitem_rename), 20, null, null));
        menu.add(new DialogItem(this.activity.getString(R.string.popup_menitem_detail), 21, null, null));

        // Open-as and the two send entries are offered for files only.
        if (item.itemType == 1) {
            menu.add(new DialogItem(this.activity.getString(R.string.popup_menitem_openas), 22, null, null));
            menu.add(new DialogItem(this.activity.getString(R.string.popup_menitem_sendto), 23, null, null));
            menu.add(new DialogItem(this.activity.getString(R.string.popup_menitem_sendto_all), 80, null, null));
        }

        // Archive types (high nibble 80) and type 35 can be extracted; a listed subset can also be
        // browsed, and all of that subset except 86 can also open as a comic.
        if (((item.fileType & 0xF0) == 80)
                || (item.fileType == 35)) {
            menu.add(new DialogItem(this.activity.getString(R.string.popup_menitem_extractzip), 25, null, null));

            if (item.fileType == 80
                    || item.fileType == 85
                    || item.fileType == 86
                    || item.fileType == 82
                    || item.fileType == 92
                    || item.fileType == 93
                    || item.fileType == 35
                    || item.fileType == 81
            ) {
                menu.add(new DialogItem(this.activity.getString(R.string.popup_menitem_see_content_zip), 81, null, null));
                if (item.fileType != 86) {
                    menu.add(new DialogItem(this.activity.getString(R.string.popup_menitem_open_comic), 82, null, null));
                }
            }
        }

        // Every file gets the hex viewer; image-group files also get resize and comic viewing.
        if (item.itemType == 1) {
            menu.add(new DialogItem(this.activity.getString(R.string.popup_menitem_hexviewer), 30, null, null));
            if ((item.fileType & 0xF0) == 16) {
                menu.add(new DialogItem(this.activity.getString(R.string.popup_menitem_imgresize), 31, null, null));
                menu.add(new DialogItem(this.activity.getString(R.string.popup_menitem_open_comic), 82, null, null));
            }
        }

        if (item.itemType == 2) {
        }

        // Multi-select is offered for every item, files and folders alike.
        menu.add(new DialogItem(this.activity.getString(R.string.menu_item_multisel), 92, null, null));

        // The header shows the item's name, and the item is kept as the dialog's tag so the
        // listener knows its target.
        this.contextMenu.setHeaderText(item.name);
        if (item.itemType == 1) {
            BitmapDrawable headerIcon = null;
            if ((item.fileType & 0xF0) == 16) {
                if (item.thumbnail != null) {
                    headerIcon = new BitmapDrawable(item.thumbnail);
                } else {
                    headerIcon = this.iconProvider.imageIcon;
                }
            } else {
                headerIcon = this.iconProvider.getIcon(item.fileType);
            }
        } else if (item.itemType == 2) {
            BitmapDrawable headerIcon = this.folderIcon;
        } else {
            BitmapDrawable headerIcon = this.iconProvider.unknownIcon;
        }
        this.contextMenu.setTitleVisible(true);
        this.contextMenu.setItems(menu);
        this.contextMenu.setTag(item);
        this.contextMenu.scrollToTop();
        this.contextMenu.show();
    }

    /**
     * Dismisses any open menu, creates the shared listener once, then builds a new dialog.
     * requestFeature runs before the dialog is first shown.
     */
    private void prepareContextMenu() {
        if (this.contextMenu != null) {
            try {
                this.contextMenu.dismiss();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
        if (this.contextMenuListener == null) {
            this.contextMenuListener = new TaskWithExtras<Integer>() {

                @Override
                public void run(Integer value) {
                    onSelected(value);
                }

                public void onSelected(Integer value) {
                    // The position is saved before anything else, so an action that reloads the
                    // listing keeps the scroll.
                    saveScrollPosition();
                    if (value == null) {
                        SmbFileListView.this.contextMenu.clearState();
                        return;
                    }
                    long curtime = System.currentTimeMillis();
                    // 빠른 연속 동작을 방지하기 위해
                    if ((curtime - SmbFileListView.this.lastClickTime) < 500) {
                        return;
                    }
                    SmbFileListView.this.lastClickTime = curtime;

                    // Codes 16 to 31 and 80 to 95 take this branch (23 & 0xF0 = 16, 92 & 0xF0 =
                    // 80); codes 64 to 79 take the open-as branch below.
                    if ((value & 0xF0) == 16
                            || (value & 0xF0) == 80) {

                        final FileItem item = (FileItem) SmbFileListView.this.contextMenu.getTag();

                        if (19 == value.intValue()) {
                            SmbFileListView.this.activity.confirmDeleteLocal(item);
                        } else if (20 == value.intValue()) {
                            SmbFileListView.this.activity.renameLocal(item, true, null);
                        } else if (25 == value.intValue()) {
                            handleAction(item, item.file, value.intValue());
                        } else if (23 == value.intValue()) {
                            handleAction(item, item.file, value.intValue());
                        } else if (80 == value.intValue()) {
                            handleAction(item, item.file, value.intValue());
                        } else if (81 == value.intValue()) {
                            handleAction(item, item.file, value.intValue());
                        } else if (21 == value.intValue()) {
                            SmbFileListView.this.activity.showLocalDetails(item);
                        } else if (22 == value.intValue()) {
                            // showOpenMenu replaces contextMenu with a new dialog, so the early
                            // return stops the trailing clearState from acting on that new menu.
                            SmbFileListView.this.contextMenu.clearState();
                            SmbFileListView.this.showOpenMenu(item);
                            return;
                        } else if (30 == value.intValue()) {
                            handleAction(item, item.file, value.intValue());
                        } else if (31 == value.intValue()) {
                            handleAction(item, item.file, value.intValue());
                        } else if (82 == value.intValue()) {
                            handleAction(item, item.file, value.intValue());
                        } else if (92 == value.intValue()) {
                            // The activity switches selection mode for the whole view.
                            SmbFileListView.this.activity.toggleSelectMode();
                        }
                    } else if ((value & 0xF0) == 64) {
                        // Each open-as code goes straight to handleAction's matching case.
                        FileItem item = (FileItem) SmbFileListView.this.contextMenu.getTag();
                        handleAction(item, item.file, value.intValue());
                    }

                    SmbFileListView.this.contextMenu.clearState();
                }
            };
        }
        // A new dialog is made for every menu and shares the one listener.
        this.contextMenu = new FCContextMenuDialog(this.activity, null, this.contextMenuListener);
        this.contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * 파일 공유.
     */
    public void sendFiles(FileItem selItem, boolean isall) {
        // Shares files through the SendConfirmDialog, titled for one file or for all.
        if (this.activity == null || this.activity.isFinishing()) {
            return;
        }
        // These are all visible rows; only marked rows that are not directories are collected
        // below.
        List selItems = getSelectedItems();

        if (selItems == null || selItems.size() == 0) {
            return;
        }

        ArrayList<String> paths = new ArrayList<String>();
        // 제목매기기
        String dlgTitle = null;
        if (isall) {
            dlgTitle = this.activity.getString(R.string.popup_menitem_sendto_all);
        } else {
            dlgTitle = this.activity.getString(R.string.popup_menitem_sendto);
        }

        StringBuilder sb = new StringBuilder(this.activity.getString(R.string.msg_sendall_selected_files) + "\n");

        for (int i = 0; i < selItems.size(); i++) {
            FileItem selItem2 = (FileItem) selItems.get(i);
            if (selItem2.marked && !selItem2.file.isDirectory()) {
                // Only the first 200 file names go into the message text, but every path is kept;
                // with 250 marked files, 200 names are listed and 250 files are sent.
                if (paths.size() < 200) {
                    sb.append(selItem2.file.getName() + "\n");
                }
                paths.add(selItem2.file.getAbsolutePath());
            }
        }

        // The menu's own file is added when it is not a directory and is not already in the list,
        // so it is sent even when it is unmarked.
        if (selItem != null && !selItem.file.isDirectory()) {
            if (!paths.contains(selItem.file.getAbsolutePath())) {
                sb.append(selItem.file.getName() + "\n");
                paths.add(selItem.file.getAbsolutePath());
            }
        }

        // With no files to send, a toast is shown and no dialog opens.
        if (paths.size() == 0) {
            ToastUtil.showToastWithDuration(this.activity, this.activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        // A trailing marker line is added once the name list has reached the 200 cap.
        if (paths.size() >= 200) {
            sb.append("...more...\n");
        }

        // selection file를 설정한다.
        ArrayList<File> sendFiles = new ArrayList<File>();
        for (int i = 0; i < paths.size(); i++) {
            sendFiles.add(new File(paths.get(i)));
        }

        // Paths are turned back into File objects for the dialog, in the same order they were
        // collected.
        SendConfirmDialog dialog = new SendConfirmDialog(this.activity, sendFiles, isall);
        dialog.show(dlgTitle, sb.toString());
    }
}
