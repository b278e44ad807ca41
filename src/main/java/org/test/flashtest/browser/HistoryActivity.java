/*
 * Shows the files the user has opened, read from the app's main database, in a list with a second
 * tab for a recent-media page. When the static reloadOnResume flag is set, onResume calls
 * loadHistory, which clears the list and reads recent files on a background task into recentItems.
 * The task then posts MSG_LOADING_FINISHED to HistoryHandler, whose showLoadedHistory copies those
 * entries into historyItems, the list behind HistoryAdapter. A tap opens the file with a viewer
 * chosen from its numeric type code. A long press opens a context menu whose callback shows
 * details, jumps to the file in the browser tab of a ScrollMain parent, deletes one entry or
 * clears all of them.
 */
package org.test.flashtest.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.browser.history.MeidaRecentFileListPage;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.AppRestarter;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * The activity owns every view, task and list used here; the inner adapter and handler reach its
 * fields directly or through a weak reference.
 */
public class HistoryActivity extends GalaxyMenuAppCompatActivity implements View.OnClickListener {
    /** reload flag */
    public static boolean reloadOnResume = true;

    /** selection tab view id */
    private ViewGroup execHistoryBtn;
    /**
     * selectTab sets this label bold while the history tab is shown and normal otherwise.
     */
    private TextView execHistoryLabel;
    /**
     * Tab button for the recent-file page; onCreate hides it below ICE_CREAM_SANDWICH.
     */
    private ViewGroup recentFileBtn;
    private TextView recentFileLabel;

    /** list view */
    public ListView historyList;
    /** adapter */
    public HistoryAdapter historyAdapter;
    /** display mode */
    private int displayMode;
    /** file icons */
    private FileIcons fileIcons;
    /** img loader options */
    private DisplayImageOptions fileIconOptions;
    /** img loader options */
    private DisplayImageOptions movieIconOptions;
    /** img loader options */
    private DisplayImageOptions audioIconOptions;

    /**
     * A new dialog is built on every long press by prepareContextMenu. Its tag and position carry
     * the pressed item and row into menuCallback, which reads this field when it runs.
     */
    private ContextMenuDialog contextMenu;
    /** ui handler */
    private HistoryHandler uiHandler;

    /** encoding detecting task */
    private EncodingCheckerTask encodingTask;

    /** exit pending */
    private boolean exitPending;
    /** time when pressed exit */
    private long lastBackPressTime;

    /**
     * updateEmptyState shows this view when the adapter has no rows and hides it otherwise.
     */
    private View emptyView;

    /** toolbar */
    private Toolbar toolbar;
    /** callback */
    private TaskWithExtras<Integer> menuCallback;

    /**
     * Child 0 holds the history list and child 1 the recent page; onPrepareOptionsMenu reads the
     * displayed child to choose menu items.
     */
    private ViewSwitcher tabSwitcher;
    /** stub */
    private ViewStub recentStub;

    private MeidaRecentFileListPage recentPage;
    /** ASYNC TASK */
    private DetailFileTask detailTask;
    /**
     * Preference key whose stored true value stops showRecentFileExplain from showing its dialog
     * again.
     */
    private final String explainKey = "see_recent_file_explain";
    /**
     * Taken from the theme after setTheme in onCreate; it picks the light or dark layout.
     */
    private boolean lightTheme = false;

    /**
     * Backing list handed to HistoryAdapter, so adding or removing items here changes the rows
     * after notifyDataSetChanged.
     */
    private Vector<ImageItem> historyItems = new Vector<ImageItem>();
    /**
     * Filled by the background loader in loadHistory. historyItems receives its contents in
     * showLoadedHistory, which runs from the handler's message.
     */
    private Vector<ImageItem> recentItems = new Vector<ImageItem>();

    private ProgressDialog loadingDialog = null;
    /**
     * Shared loader instance; loadHistory and onDestroy stop its pending work before the list is
     * rebuilt or torn down.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView to take effect. A
        // clickCount of 1 picks the black theme, 2 or 3 pick the white one, and any other value
        // keeps the default.
        switch (AppSettings.getInstance().clickCount) {
            case 1: {
                setTheme(R.style.AppCompat_NoActionBar_Black900);
                break;
            }
            case 2:
            case 3: {
                setTheme(R.style.AppCompat_NoActionBar_White);
                break;
            }
            default: {
                break;
            }
        }
        super.onCreate(savedInstanceState);
        // Read after setTheme, so it reflects the theme chosen above and decides which layout is
        // inflated.
        lightTheme = ThemeUtils.isLightTheme(this);
        if (lightTheme) {
            setContentView(R.layout.history_list_light);
        } else {
            setContentView(R.layout.history_list);
        }

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        initGalaxyMenu();

        execHistoryBtn = (ViewGroup) findViewById(R.id.execHistorySelBtn);
        recentFileBtn = (ViewGroup) findViewById(R.id.recentlyFileListSelBtn);
        tabSwitcher = (ViewSwitcher) findViewById(R.id.viewswitcher);
        recentStub = (ViewStub) findViewById(R.id.stub);

        execHistoryLabel = (TextView) findViewById(R.id.execHistorySelTv);
        recentFileLabel = (TextView) findViewById(R.id.recentlyFileListSelTv);

        execHistoryBtn.setOnClickListener(this);
        recentFileBtn.setOnClickListener(this);
        fileIcons = FileIcons.create(this);
        historyList = (ListView) findViewById(R.id.list);
        emptyView = findViewById(R.id.emptyView);
        // The recent-file tab is offered only on ICE_CREAM_SANDWICH or newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            recentFileBtn.setVisibility(View.VISIBLE);
        } else {
            recentFileBtn.setVisibility(View.GONE);
        }
        // Goes through onClick to select the history tab at startup, which shows child 0 and bolds
        // its label.
        execHistoryBtn.performClick();
        setupListView();

        initDisplayOptions();
        // onResume runs after onCreate, so the handler exists before loadHistory posts to it.
        uiHandler = new HistoryHandler(this);
    }

    /**
     * Builds the three option sets once, guarded by fileIconOptions being null. The image options
     * set no loading placeholder, so the icon getView assigns first stays until the thumbnail
     * arrives. The audio and movie options show their type icon while loading, on an empty URI and
     * on failure.
     */
    private void initDisplayOptions() {
        if (fileIconOptions == null) {
            fileIconOptions = new DisplayImageOptions.Builder() //
                    .showImageForEmptyUri(R.drawable.file_default_icon) //
                    .showImageOnFail(R.drawable.file_default_icon) //
                    .cacheInMemory(true) //
                    .considerExifParams(true) //
                    .build();

            movieIconOptions = new DisplayImageOptions.Builder() //
                    .showImageOnLoading(R.drawable.file_movie_icon) //
                    .showImageForEmptyUri(R.drawable.file_movie_icon) //
                    .showImageOnFail(R.drawable.file_movie_icon) //
                    .cacheInMemory(true) //
                    .build();

            audioIconOptions = new DisplayImageOptions.Builder() //
                    .showImageOnLoading(R.drawable.file_audio_icon) //
                    .showImageForEmptyUri(R.drawable.file_audio_icon) //
                    .showImageOnFail(R.drawable.file_audio_icon) //
                    .cacheInMemory(true) //
                    .build();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so rows inflated after a settings change use the new name
        // layout.
        displayMode = AppSettings.getInstance().fileNameDisplayType;
        // Resetting here means a back press made before leaving the screen cannot complete the
        // double-press exit.
        exitPending = false;
        // The flag is cleared after loading, so returning from a viewer keeps the list as it is.
        // onDestroy sets it again so the next instance reloads.
        if (reloadOnResume) {
            loadHistory();
            reloadOnResume = false;
        }

        // Reapplies the app's locale override each time the screen returns.
        FileIntentHelper.applyLocaleOverride(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tear-down order: dialogs first, then the detail task, then loader work, then the recent
        // page, icons, encoding task and bitmaps.
        dismissLoading();
        if (detailTask != null) {
            detailTask.cancelTask();
            detailTask = null;
        }
        imageLoader.stop();
        if (recentPage != null) {
            recentPage.release();
            recentPage = null;
        }
        // The flag is static and outlives this instance, so it is set here to make the next
        // instance load from the database.
        reloadOnResume = true;

        if (fileIcons != null) {
            fileIcons.clearIcons();
        }

        // cancel encoding task, if any
        cancelEncodingTask();

        // Drops the decoded bitmaps held by history items so they are not kept after the screen is
        // gone.
        clearThumbnails();
    }

    /**
     * when back key pressed.
     */
    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms close the screen. Example: a press at t=0 with exitPending
        // false sets it, shows the toast and stores 0. A press at t=1500 passes 0+2000 > 1500 and
        // calls super. A press at t=2500 instead fails the check, clears the flag, and the block
        // below shows the toast again and restarts the window.
        if (exitPending && (lastBackPressTime + 2000) > System.currentTimeMillis()) {
            try {
                // If the default back handling throws, the activity is finished anyway. The error
                // is logged only when the animate setting is on.
                super.onBackPressed();
            } catch (Exception e) {
                if (AppSettings.getInstance().animate) {
                    ErrorLogger.log(e);
                }
                finish();
            }
        } else {
            // The window has expired, so the next block starts a fresh one.
            exitPending = false;
        }

        if (!exitPending) {
            exitPending = true;
            ToastUtil.showToastResWithDuration(HistoryActivity.this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
            lastBackPressTime = System.currentTimeMillis();
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing any key other than back cancels a pending double-press exit.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;

            default: {
                exitPending = false;
                break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both branches leave the key to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                break;
            }

            default: {
                break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history_browser, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clear-all is shown only on the history tab. Close is always shown, and info and update
        // are always hidden.
        if (tabSwitcher.getDisplayedChild() == 0) {
            menu.findItem(R.id.deleteall).setVisible(true);
            menu.findItem(R.id.close).setVisible(true);
            menu.findItem(R.id.info).setVisible(false);
            menu.findItem(R.id.update).setVisible(false);
        } else {
            menu.findItem(R.id.deleteall).setVisible(false);
            menu.findItem(R.id.close).setVisible(true);
            menu.findItem(R.id.info).setVisible(false);
            menu.findItem(R.id.update).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.deleteall: {
                confirmClearHistory();
                break;
            }

            case R.id.info: {
                FileIntentHelper.showAppInfoDialog(this);
                break;
            }

            case R.id.update: {
                FileIntentHelper.openStoreDetails(this);
                break;
            }

            // Finishes this screen and then restarts the whole application through AppRestarter.
            case R.id.close: {
                finish();
                AppRestarter.restartApplication(this);
                break;
            }
        }
        return true;
    }

    /**
     * when an element of view clicked.
     */
    public void onClick(View v) {
        // The displayed child is set here and again inside selectTab; the tab button's id decides
        // the styling.
        if (execHistoryBtn == v) {
            tabSwitcher.setDisplayedChild(0);
            selectTab(execHistoryBtn.getId());

        } else if (recentFileBtn == v) {
            tabSwitcher.setDisplayedChild(1);
            selectTab(recentFileBtn.getId());
        }
    }

    private void selectTab(int selectedId) {
        // Both tabs are first reset to normal type and unselected, then only the chosen one is
        // marked.
        execHistoryLabel.setTypeface(null, Typeface.NORMAL);
        recentFileLabel.setTypeface(null, Typeface.NORMAL);
        execHistoryBtn.setSelected(false);
        recentFileBtn.setSelected(false);

        switch (selectedId) {
            case R.id.execHistorySelBtn: {
                tabSwitcher.setDisplayedChild(0);
                execHistoryBtn.setSelected(true);
                execHistoryLabel.setTypeface(null, Typeface.BOLD);
                break;
            }
            case R.id.recentlyFileListSelBtn: {
                tabSwitcher.setDisplayedChild(1);
                recentFileBtn.setSelected(true);
                // A ViewStub can be inflated only once, so the recent page is built on the first
                // visit and reused afterwards.
                if (recentPage == null) {
                    final View panel = recentStub.inflate();
                    recentPage = new MeidaRecentFileListPage();
                    recentPage.init(this, panel);
                }
                // Runs on every visit to the recent tab; the dialog appears until its confirmation
                // has been stored.
                showRecentFileExplain();
                recentFileLabel.setTypeface(null, Typeface.BOLD);
                break;
            }
        }
    }

    /**
     * Custom Adapter for history list view.
     *
     */
    private class HistoryAdapter extends ArrayAdapter<ImageItem> {
        /** refresh flag */
        protected AtomicBoolean pendingRefresh = new AtomicBoolean(false);
        /**
         * Obtained from the activity and used to inflate rows in getView.
         */
        private LayoutInflater inflater;

        /**
         * Constructor.
         *
         * @param context
         * @param textViewResourceId
         */
        public HistoryAdapter(Context context, int textViewResourceId, List<ImageItem> values) {
            super(context, textViewResourceId, values);
            inflater = (LayoutInflater) HistoryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The row layout is chosen from displayMode only when a new row is inflated. A recycled
         * row keeps the layout it was created with, and its ItemViewHolder is recovered from the
         * row's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout itemLayout;
            ItemViewHolder viewHolder;
            if (convertView == null) {
                if (displayMode == 0) {
                    itemLayout = (RelativeLayout) inflater.inflate(R.layout.history_list_row, parent, false);
                } else {
                    itemLayout = (RelativeLayout) inflater.inflate(R.layout.history_list_row_fullname, parent, false);
                }

                viewHolder = new ItemViewHolder();
                viewHolder.thumbnail = (ImageView) itemLayout.findViewById(R.id.file_icon);
                viewHolder.nameView = (TextView) itemLayout.findViewById(R.id.file_name);
                viewHolder.pathView = (TextView) itemLayout.findViewById(R.id.file_path);
                viewHolder.sizeView = (TextView) itemLayout.findViewById(R.id.file_size);
                itemLayout.setTag(viewHolder);
            } else {
                itemLayout = (RelativeLayout) convertView;
                viewHolder = (ItemViewHolder) itemLayout.getTag();
            }
            final ImageItem item = getItem(position);
            if (item != null) {
                // Stores the row position on the item itself each time the row is bound.
                item.index = position;
                // Both tags hold the row position, the same value passed to TaggedImageViewAware
                // for every loader request below.
                viewHolder.thumbnail.setTag(position);
                viewHolder.thumbnail.setTag(R.id.thumbImageUniversalLoader, position);
                // the upper four bits of the file type code give its category
                if ((item.position & 0xf0) == 16) {
                    // A bitmap still held by the item is used directly; otherwise the generic
                    // image icon is shown and a thumbnail may be requested.
                    if (item.softBitmap != null && item.softBitmap.get() != null) {
                        viewHolder.thumbnail.setImageBitmap(item.softBitmap.get());
                    } else {
                        viewHolder.thumbnail.setImageDrawable(fileIcons.imageIcon);

                        // Start image task.
                        boolean useThumbnailTask = true;
                        // Only the exact code 16 gets the size check, not the other codes in its
                        // group. Example: a 2 MB file with code 16 exceeds 1,048,576 bytes and
                        // keeps the generic icon, while a 2 MB file with code 17 still loads a
                        // thumbnail.
                        if (item.position == 16) {
                            File file = new File(item.path);
                            if (file.isFile() && file.length() > 1024 * 1024) {
                                // if the original file size is greater than 1MB,
                                // then we display just basic icon
                                useThumbnailTask = false;
                            }
                        }
                        if (useThumbnailTask) {
                            // The file URI string is the request passed to the image loader.
                            Uri uri = Uri.fromFile(new File(item.path));
                            imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(viewHolder.thumbnail, position), fileIconOptions, null);
                        }
                    }
                } else if ((item.position & 0xf0) == 48) {
                    // The type icon is set first, and the audio options show the same icon while
                    // loading or when loading fails.
                    viewHolder.thumbnail.setImageDrawable(fileIcons.audioIcon);
                    Uri uri = Uri.fromFile(new File(item.path));
                    imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(viewHolder.thumbnail, position), audioIconOptions, null);
                } else if ((item.position & 0xf0) == 64) {
                    viewHolder.thumbnail.setImageDrawable(fileIcons.movieIcon);
                    Uri uri = Uri.fromFile(new File(item.path));
                    imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(viewHolder.thumbnail, position), movieIconOptions, null);
                } else if (item.position == 35) {
                    viewHolder.thumbnail.setImageDrawable(fileIcons.apkIcon);
                    imageLoader.displayImage("apk://" + item.path, new TaggedImageViewAware(viewHolder.thumbnail, position), fileIconOptions, null);
                } else {
                    // Every remaining code takes its static icon from FileIcons.
                    fileIcons.showIcon(viewHolder.thumbnail, item.position);
                }

                // In mode 1 the name is cut to the spacing setting plus "...". Example: with
                // spacing 10, "holiday_photo.jpg" (17 characters) becomes "holiday_ph...". A
                // spacing of 0 or less leaves names whole.
                if (displayMode == 1) {
                    String name = item.name;
                    if (AppSettings.getInstance().spacing > 0 && name != null && name.length() > AppSettings.getInstance().spacing) {
                        name = name.substring(0, AppSettings.getInstance().spacing) + "...";
                    }
                    viewHolder.nameView.setText(name);
                } else {
                    viewHolder.nameView.setText(item.name);
                }
                viewHolder.pathView.setText(item.path);
                viewHolder.pathView.setSelected(true);
                // The third line shows the item's type field.
                viewHolder.sizeView.setText(item.type);
            }

            return itemLayout;
        }

        @Override
        public int getCount() {
            // The flag is cleared before notifyDataSetChanged, so a getCount triggered by that
            // notification does not notify again.
            if (pendingRefresh.get()) {
                pendingRefresh.set(false);
                notifyDataSetChanged();
            }
            return super.getCount();
        }

        /**
         * update empty state: empty, has item(s).
         * @param isPending : true to refresh the list on the next count query.
         */
        public void updateEmptyState(boolean isPending) {
            // super.getCount is used here so that checking the size does not consume the pending
            // refresh flag set on the line above.
            pendingRefresh.set(isPending);
            if (super.getCount() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * List view item ViewHolder.
     *
     */
    class ItemViewHolder {
        /**
         * Views found once per inflated row and reused whenever the row is recycled.
         */
        ImageView thumbnail;
        TextView nameView;
        TextView pathView;
        TextView sizeView;
    }


    /**
     * initialize list view.
     */
    private void setupListView() {
        // The adapter wraps historyItems itself, so edits to that Vector appear after
        // notifyDataSetChanged.
        historyAdapter = new HistoryAdapter(this, R.layout.history_list_row, historyItems);
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against negative positions before reading the adapter.
                if (position > -1) {
                    final ImageItem item = historyAdapter.getItem(position);
                    if (item != null) {
                        final File file = new File(item.path);
                        openFile(item, file);
                    }
                }
            }
        });
        historyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > -1) {
                    final ImageItem item = historyAdapter.getItem(position);
                    if (item != null) {
                        // While the activity is finishing the long press is not consumed and no
                        // menu is shown. Otherwise it is consumed, even when the row had no item.
                        if (isFinishing()) {
                            return false;
                        }
                        showContextMenu(item, position);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Start the file detail task.
     * @param item : target item
     */
    private void startDetailTask(ImageItem item) {
        // A newer detail request cancels the previous task, so only the latest one is kept in the
        // field.
        if (detailTask != null) {
            detailTask.cancelTask();
        }
        detailTask = new DetailFileTask(this, item);
        detailTask.startTask((Void) null);
    }

    /**
     * open file.
     * @param item
     * @param file
     */
    public void openFile(final ImageItem item, final File file) {
        // Missing paths and anything that is not a regular file are ignored. The checks run in
        // order, so exact codes such as 32, 96 and 97 win over their groups, and codes 33, 35 and
        // 36 are matched one by one after the group tests.
        if (file.exists() && file.isFile()) {
            // the upper four bits of the file type code give its category
            if (item.position == 32) {
                FileIntentHelper.openFlash(this, file, false);
            } else if ((item.position & 0xf0) == 16) {
                FileIntentHelper.openImageViewer(this, file, false);
            } else if ((item.position & 0xf0) == 48) {
                FileIntentHelper.openAudio(this, file, false);
            } else if ((item.position & 0xf0) == 64) {
                FileIntentHelper.openVideo(this, file, false);
            } else if ((item.position & 0xf0) == 80) {
                // Codes in the 0x50 group ask whether to open the file's location in the browser
                // tab.
                confirmOpenFolder(file);
            } else if (item.position == 96 || item.position == 97) {
                FileIntentHelper.openText(this, file, false);
            } else if ((item.position & 0xf0) == 96) {
                FileIntentHelper.openOfficeDocument(this, file, item.position, false);
            } else if (item.position == 33) {
                FileIntentHelper.openPdf(this, file, false);
            } else if (item.position == 35) {
                FileIntentHelper.openApk(this, file, false);
            } else if (item.position == 36) {
                FileIntentHelper.openWithChooser(this, file, false);
            } else {
                // Any other code uses an outside app, unless previews are on and the extension
                // counts as a code file; then the encoding is detected first and the file opens as
                // text.
                boolean openByIntent = true;
                if (AppSettings.getInstance().showPreview) {
                    String fileExt = FileUtils2.getFileExtension(file);
                    if (StringUtils.isNotEmpty(fileExt) && FileIntentHelper.isCodeFile(fileExt.toString())) {
                        checkEncodingAndOpen(file);
                        openByIntent = false;
                    }
                }

                if (openByIntent) {
                    FileIntentHelper.openWithAnyApp(this, file, false);
                }
            }
        }
    }

    /**
     * prepare context menu.
     */
    private void prepareContextMenu() {
        // A previous dialog is dismissed before a new one replaces it. Dismiss failures are only
        // logged.
        if (contextMenu != null) {
            try {
                contextMenu.dismiss();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        if (menuCallback == null) {
            // The callback is created once and reused. It reads the contextMenu field when it
            // runs, so it always acts on the dialog built most recently.
            menuCallback = new TaskWithExtras<Integer>() {
                @Override
                public void run(Integer val) {
                    // A null value only resets the dialog.
                    if (val == null) {
                        contextMenu.reset();
                        return;
                    }
                    // The 0x10 group covers per-file actions: 21 starts the detail task and 27
                    // switches to the browser tab and selects the file inside its parent folder.
                    // Both depend on a ScrollMain ancestor for the jump.
                    if ((val.intValue() & 0xf0) == 0x10) {
                        final ImageItem item = (ImageItem) contextMenu.getTag();
                        final File file = new File(item.path);
                        if (21 == val.intValue()) {
                            startDetailTask(item);
                        } else if (27 == val.intValue()) {
                            final ScrollMain main = getScrollMain();
                            if (main != null) {
                                selectMainTab(FIND_MAIN_TAB_ID);
                                Activity current = main.getLocalActivityManager().getCurrentActivity();
                                if (current != null && current instanceof FileBrowserActivity) {
                                    ((FileBrowserActivity) current).navigateWithParent(file.getParentFile(), file, false);
                                }
                            }

                        }
                    } else if ((val.intValue() & 0xf0) == 0x70) {
                        // The 0x70 group edits the history: 112 asks to clear everything and 113
                        // deletes the pressed entry.
                        if (112 == val.intValue()) {
                            confirmClearHistory();
                        } else if (113 == val.intValue()) {
                            final ImageItem item = (ImageItem) contextMenu.getTag();
                            final int index = contextMenu.getPosition();
                            if (item != null && index >= 0) {
                                // An entry without a database key is left in both the database and
                                // the list.
                                if (StringUtils.isNotEmpty(item.key)) {
                                    try {
                                        ImageViewerApp.getMainDatabase().removeById(item.key);
                                        // The stored position is the adapter row, which matches
                                        // the index in historyItems because the adapter wraps that
                                        // Vector. The database row is removed first, so a failure
                                        // there leaves the list untouched.
                                        historyItems.remove(index);
                                        historyAdapter.notifyDataSetChanged();
                                        historyAdapter.updateEmptyState(true);
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    }
                                }
                            }
                        }
                    }
                    // Every handled value ends by resetting the dialog.
                    contextMenu.reset();
                }

            };
        }
        contextMenu = new ContextMenuDialog(this, null, menuCallback);
        // The left-icon feature is requested right after construction, before the dialog is shown.
        contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * show context menu.
     * @param item
     * @param index
     */
    public void showContextMenu(final ImageItem item, int index) {
        prepareContextMenu();

        final File file = new File(item.path);
        ArrayList<DialogItem> menuItems = new ArrayList<DialogItem>();
        // Detail and locate entries are offered only when the file still exists. The delete and
        // clear entries are added when the row index is 0 or more.
        if (file.exists()) {
            menuItems.add(new DialogItem(getString(R.string.popup_menitem_detail), 21, null, null));
            menuItems.add(new DialogItem(getString(R.string.popup_menitem_openfilepos), 27, null, null));
        }

        if (index >= 0) {
            menuItems.add(new DialogItem(getString(R.string.popup_menuitem_clear_item), 113, null, null));
            menuItems.add(new DialogItem(getString(R.string.popup_menuitem_clear_history), 112, null, null));
        }

        if (item != null) {
            // Icon choice: images in the 0x10 group use the item's bitmap when present, other
            // files use their type icon, existing directories use the folder icon, other existing
            // paths use the unknown icon and missing paths use the default icon.
            BitmapDrawable fileIcon;
            contextMenu.setTitleText(file.getName());
            if (file.exists()) {
                if (file.isFile()) {
                    if ((item.position & 0xf0) == 16) {
                        if (item.bitmap != null) {
                            fileIcon = new BitmapDrawable(item.bitmap);
                        } else {
                            fileIcon = fileIcons.imageIcon;
                        }
                    } else {
                        fileIcon = fileIcons.getIcon(item.position);
                    }
                } else {
                    if (file.isDirectory()) {
                        fileIcon = fileIcons.folderIcon;
                    } else {
                        fileIcon = fileIcons.unknownIcon;
                    }
                }
            } else {
                fileIcon = fileIcons.defaultIcon;
            }
            contextMenu.setIcon(fileIcon);
        } else {
            contextMenu.setTitleText("Edit");
        }
        // The dialog is filled and shown only while the activity is not finishing; a failed show
        // is only logged.
        if (!isFinishing()) {
            contextMenu.setTitleVisible(true);
            contextMenu.setItems(menuItems);
            contextMenu.setTag(item);
            contextMenu.setPosition(index);
            contextMenu.scrollToTop();
            try {
                contextMenu.show();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * dismiss loading dialog safety.
     */
    private void dismissLoading() {
        // Dismisses and forgets the loading dialog if one is stored.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void clearThumbnails() {
        // Drops each item's decoded bitmap so a reload or tear-down does not keep them.
        for (int i = 0; i < historyItems.size(); ++i) {
            ImageItem item = historyItems.get(i);
            if (item.bitmap != null) {
                item.bitmap = null;
            }
        }
    }

    /**
     * load history items.
     */
    private void loadHistory() {
        // Pending loads are stopped and the list is emptied before reading, so old rows and
        // thumbnails do not show during the load.
        imageLoader.stop();
        clearThumbnails();
        historyItems.clear();
        historyAdapter.notifyDataSetChanged();
        historyAdapter.updateEmptyState(true);

        // Load recent items
        recentItems.clear();
        // The loading dialog stays up until showLoadedHistory removes it or the user cancels it.
        showDialog(DIALOG_LOADING);

        ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {
                // The database read is skipped once the activity is finishing.
                if (!isFinishing()) {
                    Vector<ImageItem> values = ImageViewerApp.getMainDatabase().getRecentFiles(0, 100);
                    recentItems.addAll(values);
                    // Any queued finish message is removed first, so at most one is pending.
                    uiHandler.removeMessages(MSG_LOADING_FINISHED);
                    Message.obtain(uiHandler, MSG_LOADING_FINISHED).sendToTarget();
                }
            }
        });
    }

    private void showLoadedHistory() {
        // Copies the freshly read entries into the adapter's list and refreshes both the rows and
        // the empty view.
        removeDialog(DIALOG_LOADING);
        historyItems.clear();
        historyItems.addAll(recentItems);
        historyAdapter.notifyDataSetChanged();
        historyAdapter.updateEmptyState(true);
    }

    /** MSGS */
    private static final int MSG_LOADING_FINISHED = 11;

    /**
     * UI Handler
     */
    static class HistoryHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while messages are pending. Messages
         * that arrive after it is gone or finishing are ignored.
         */
        WeakReference<HistoryActivity> activityRef;

        HistoryHandler(HistoryActivity activity) {
            activityRef = new WeakReference<HistoryActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final HistoryActivity activity = activityRef.get();
            // Errors while applying the result are logged rather than thrown on the main thread.
            if (activity != null && !activity.isFinishing()) {
                try {
                    switch (msg.what) {
                        case MSG_LOADING_FINISHED: {
                            activity.showLoadedHistory();
                            break;
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    /** DIALOG IDS */
    public static final int DIALOG_LOADING = 10;

    /**
     * Only the loading dialog is built here. Cancelling it removes the dialog, so the next
     * showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_LOADING: {
                ProgressDialog progressDialog = ProgressDialogs.createProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.progressbar_loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(DIALOG_LOADING);
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        FileIntentHelper.applyLocaleOverride(this);
    }

    /**
     * Passed to selectToolbarItem on the ScrollMain parent when jumping to a file's location.
     */
    public static final int FIND_MAIN_TAB_ID = 10;

    public void selectMainTab(int tabId) {
        final ScrollMain main = getScrollMain();
        if (main != null) {
            main.selectToolbarItem(tabId);
        }
    }

    /**
     * Walks up the parent chain and returns the first ScrollMain ancestor, or null when the
     * activity runs without one.
     */
    private ScrollMain getScrollMain() {
        Activity act;
        ScrollMain main = null;

        boolean found = false;
        act = getParent();
        while (act != null) {
            if (act instanceof ScrollMain) {
                found = true;
                break;
            }
            act = act.getParent();
        }
        if (found) {
            main = (ScrollMain) act;
        }
        return main;
    }

    /**
     * if you point-out the folder-item, then show the confirm-dialog, and open the folder automatically.
     * @param folder
     */
    public void confirmOpenFolder(final File folder) {
        // On yes, switches the main toolbar tab. If the current child is a FileBrowserActivity, it
        // navigates to the parent folder with the target selected. On no, nothing happens.
        TaskWithExtras<Boolean> confirmCallback = new TaskWithExtras<Boolean>() {

            @Override
            public void run(Boolean val) {
                if (val) {
                    final ScrollMain main = getScrollMain();
                    if (main != null) {
                        selectMainTab(FIND_MAIN_TAB_ID);
                        Activity current = main.getLocalActivityManager().getCurrentActivity();
                        if (current != null && current instanceof FileBrowserActivity) {
                            ((FileBrowserActivity) current).navigateWithParent(folder.getParentFile(), folder, false);
                        }
                    }
                }
            }
        };

        String caption = getString(R.string.explorer_confirm_open_folder);
        String message = getString(R.string.explorer_confirm_open_folder_msg);
        DialogHelper.showYesNoDialogSimple(this, caption, message, confirmCallback);
    }

    /**
     * check the encoding-type of the text-file, and then open.
     */
    void checkEncodingAndOpen(final File file) {
        // A running check is stopped so that only the newest file gets opened.
        if (encodingTask != null) {
            encodingTask.stop();
        }

        encodingTask = new EncodingCheckerTask(this, file, new TaskWithExtras<String>() {
            @Override
            public void run(String encoding) {
                // The file opens only when a non-empty encoding comes back and the activity is not
                // finishing.
                if (!isFinishing() && StringUtils.isNotEmpty(encoding)) {
                    FileIntentHelper.openTextWithEncoding(HistoryActivity.this, file, encoding, false);
                }
            }
        });
        encodingTask.start();
    }

    /**
     * cancel ecoding-task if encoding task is exists.
     */
    private void cancelEncodingTask() {
        // Stops the running check and clears the field.
        if (encodingTask != null) {
            encodingTask.stop();
            encodingTask = null;
        }
    }

    /**
     * confirm clear history.
     */
    private void confirmClearHistory() {
        // On OK the database is cleared first, then the list and the empty view are updated;
        // Cancel only closes the dialog.
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this)
                .setTitle(getString(R.string.notice_caption))
                .setMessage(getString(R.string.msg_clear_history))
        .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ImageViewerApp.getMainDatabase().clearAll();
                historyItems.clear();
                historyAdapter.notifyDataSetChanged();
                historyAdapter.updateEmptyState(true);
            }
        })
        .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        /* set theme */
        int icon = DialogHelper.getAlertIcon(0);
        // The light theme uses a different alert icon variant.
        if (ThemeUtils.isLightTheme(this)) {
            icon = DialogHelper.getAlertIcon(2);
        }
        builder.setIcon(icon);

        // show dialog
        builder.show();
    }


    /**
     * show the explanation of the recent file list until it has been confirmed.
     */
    private void showRecentFileExplain() {
        // The explanation is shown until its callback stores true under explainKey. The callback
        // stores true whenever it runs and the activity is not finishing.
        final boolean ignore = PreferenceStore.getBoolean3(this, explainKey, false);
        if (!ignore) {
            TaskWithExtras<Boolean> action = new TaskWithExtras<Boolean>() {

                @Override
                public void run(Boolean val) {
                    if (!isFinishing()) {
                        PreferenceStore.setBoolean(HistoryActivity.this, explainKey, true);
                    }
                }
            };

            String title = getString(R.string.recently_added_list);
            String msg = getString(R.string.recently_file_list_explain);
            DialogHelper.showConfirmDialog(this, title, msg, action);
        }
    }
}
