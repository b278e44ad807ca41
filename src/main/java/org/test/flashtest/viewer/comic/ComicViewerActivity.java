/*
 * Shows a comic from a folder or a zip, rar, alz or egg archive one image at a time, with paging,
 * auto-advance, zoom, brightness, orientation, read direction and a per-file history that
 * remembers the last page. LoadComicTask runs openComic off the UI thread to pick a ComicSource by
 * extension, then chooses the first page and queues it on ImageLoaderThread. That thread decodes
 * pages through the reader and calls onBitmapLoaded, which caches a soft reference, shows the page
 * if it is still current and queues one neighbour. Buttons, swipes and AutoMoveThread ticks all
 * end in moveNextPage or movePrevPage; reader, currentPage and forward are shared with the loader
 * thread under lock.
 */
package org.test.flashtest.viewer.comic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.dalvero.zippertools.R;
import org.json.JSONObject;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.viewer.comic.archive.ArchivePageSource;
import org.test.flashtest.viewer.comic.archive.ComicSource;
import org.test.flashtest.viewer.comic.archive.EggComicSource;
import org.test.flashtest.viewer.comic.archive.FolderComicSource;
import org.test.flashtest.viewer.comic.archive.ZipComicSource;
import org.test.flashtest.viewer.comic.archive.ZipPageSource;
import org.test.flashtest.viewer.comic.control.AutoRepeatButtonLayout;
import org.test.flashtest.viewer.comic.db.ComicHistoryDialog;
import org.test.flashtest.viewer.comic.db.HistoryEntry;
import org.test.flashtest.viewer.comic.db.HistoryTable;
import org.test.flashtest.viewer.text.LongText.control.CustomHiddenMenuImageView;

/**
 * comic viewer activity class
 */
public class ComicViewerActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, ViewTouchImage.ImageTouchListener {
    /**
     * The file or folder chosen to open. Its absolute path is the key for history rows, and in
     * folder mode it also becomes the first page shown.
     */
    private File currentFile;
    /**
     * Start folder for the file-open dialog: the chosen path itself for a directory, otherwise its
     * parent. When empty, the external storage root is used instead.
     */
    private String currentFolder;
    /**
     * Entry name (or file path in folder mode) of the page that should be on screen. It is empty
     * after openComic resets it, and onBitmapLoaded only displays a bitmap whose path equals this
     * value, so stale loads are dropped.
     */
    private String currentPage;

    /**
     * Page source for the open comic, or null while openComic replaces it. It is read by the UI
     * thread and the loader thread, and replaced only inside the lock block in openComic.
     */
    private ComicSource reader;
    /**
     * One of the TYPE_ constants, set by createReader and stored with each history row.
     */
    private int readerType;

    /**
     * Double-back-to-exit state: the first press sets this and records backPressTime, and a second
     * press within 2000 ms closes. Menu, clicks and other keys reset it.
     */
    private boolean backPressedOnce;
    private long backPressTime;

    private LoadComicTask loadTask;
    private SaveHistoryTask saveTask;
    private AutoMoveThread autoMoveThread;

    private Handler handler;
    private ImageLoaderThread imageLoader;

    private AbstractFileComparator listSortOptions;

    private DisplayImageOptions displayOptions;
    private ImageSize imageSize;

    /**
     * Pending page names for ImageLoaderThread, guarded by that thread's monitor. enqueueImage
     * clears it before adding, so it holds at most one name and the newest request replaces any
     * older one.
     */
    private ArrayList<String> preloadQueue;
    /**
     * Decoded pages keyed by page path, held through soft references so the runtime may reclaim
     * them under memory pressure. Guarded by synchronizing on the map itself.
     */
    private HashMap<String, SoftReference<Bitmap>> bitmapCache;

    /**
     * Overlay holding the paging buttons. It starts tinted half-black and becomes transparent on
     * the first page move.
     */
    private ViewGroup controlLayout;
    private ViewTouchImage zoomView;
    private AutoRepeatButtonLayout leftButton;
    private AutoRepeatButtonLayout rightButton;
    private CustomHiddenMenuImageView menuButton;
    private TextView pageText;
    private ViewGroup progressLayout;

    public final int TYPE_FOLDER = 1;
    public final int TYPE_ZIP = 2;
    public final int TYPE_ARCHIVE = 3;
    public final int TYPE_IMAGE_FILE = 4;
    public final int TYPE_RAR = 5;

    private final String brightKey = "pref_comic_bright";
    private final String zoomOptKey = "pref_comic_zoomopt";
    private final String orientationKey = "pref_comic_orientation";
    private final String autoMoveUseKey = "pref_comic_automove_use";
    private final String autoMoveSecondsKey = "pref_comic_automove_seconds";
    private final String readDirectionKey = "pref_comic_read_direction";

    private final int DIRECTION_LTR = 0;
    private final int DIRECTION_RTL = 1;

    /**
     * Zoom mode passed to ViewTouchImage: 1, 2, 3 or 0, shown in the zoom dialog at indexes 0, 1,
     * 2 and 3.
     */
    private int zoomOpt = 1;
    /**
     * Screen brightness in percent (0 to 100 when stored), applied to the window by
     * applyBrightness.
     */
    private int brightness = 0;
    /**
     * Orientation choice: -1 follows the system auto-rotate setting, 0 sensor, 1 portrait, 2
     * landscape. The dialog index is this value plus one.
     */
    private int orientation = -1;
    private boolean autoMove = false;
    private int autoMoveSeconds = 5;

    /**
     * Time the current page was last shown or auto-advanced, used as the start of the auto-move
     * wait. Zero means no page has been shown since the last startLoad, and the handler ignores
     * ticks while it is zero.
     */
    private long lastPageTime = 0;
    /**
     * True between onResume and onPause; AutoMoveThread only sends ticks while this is set, so
     * pages do not advance while the activity is hidden.
     */
    private boolean resumed = false;

    private int readDirection = DIRECTION_LTR;

    private boolean restoreLastPosition = true;
    /**
     * Page name read from the history JSON in openComic; LoadComicTask jumps to it when the new
     * reader still contains it.
     */
    private String lastOpenLocation = "";

    private boolean openMenuOnAttach = false;

    /**
     * Direction of the last page move. It decides which edge ViewTouchImage aligns to when a page
     * is shown and which neighbour is preloaded next.
     */
    private boolean forward = true;

    private boolean backgroundCleared = false;
    /**
     * Set after the history table is trimmed once, so later loads in the same activity skip
     * trimTolimit.
     */
    private boolean historySaved = false;

    /**
     * Guards replacing the reader in openComic against the loader thread and the UI runnable in
     * onBitmapLoaded, which both use the reader and currentPage.
     */
    private Object lock = new Object();

    private int imgSortMode = 0;
    /**
     * Target decode size in pixels, raised to 1600 when the device reports more than 50 MB
     * available. It is passed to every reader constructor and to imageSize.
     */
    private int cacheSize = 1024;
    private boolean useDarkTheme = false;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle icicle) {
        // Window features are requested here because they must be set before setContentView; the
        // indeterminate progress feature backs the setProgressBarIndeterminateVisibility calls
        // made while a page decodes.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(icicle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        useDarkTheme = ThemeUtils.isLightTheme(this);

        setContentView(R.layout.comicviewer_activity);

        controlLayout = (ViewGroup) findViewById(R.id.controlLayout);
        pageText = (TextView) findViewById(R.id.pageTv);
        zoomView = (ViewTouchImage) findViewById(R.id.zoomview);
        leftButton = (AutoRepeatButtonLayout) findViewById(R.id.leftBtnLayout);
        rightButton = (AutoRepeatButtonLayout) findViewById(R.id.rightBtnLayout);
        progressLayout = (ViewGroup) findViewById(R.id.progressLayout);

        menuButton = (CustomHiddenMenuImageView) findViewById(R.id.hiddenMenuButton);

        progressLayout.setVisibility(View.GONE);
        pageText.setVisibility(View.INVISIBLE);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        // The side buttons repeat their click while held, so holding one keeps panning or paging;
        // onDestroy stops the repetition.
        leftButton.startRepeating();
        rightButton.startRepeating();

        preloadQueue = new ArrayList<String>();
        bitmapCache = new HashMap<String, SoftReference<Bitmap>>();

        if (ImageViewerApp.getInstance() != null && DeviceUtil.getAvailableMemoryMb(ImageViewerApp.getInstance()) > 50) {
            cacheSize = 1600;
        }

        // The loader thread is started before any comic is opened; it blocks in wait until the
        // first page name is queued.
        imageLoader = new ImageLoaderThread();
        imageLoader.startLoader();

        this.currentPage = "";

        this.zoomOpt = PreferenceStore.getInt3(this, zoomOptKey, zoomOpt);
        this.orientation = PreferenceStore.getInt3(this, orientationKey, orientation);
        this.autoMove = PreferenceStore.getBoolean3(this, autoMoveUseKey, autoMove);
        this.autoMoveSeconds = PreferenceStore.getInt3(this, autoMoveSecondsKey, autoMoveSeconds);
        this.readDirection = PreferenceStore.getInt3(this, readDirectionKey, readDirection);

        zoomView.setImageZoomOpt(zoomOpt);
        zoomView.setPageMovieListener(this);

        try {
            // The image sort mode is kept as a string preference. If missing, the default "0" is
            // written so the settings screen has a value; a parse failure keeps the default and is
            // only logged.
            if (PreferenceStore.contains2(this, "pref_cv_img_sorts_key")) {
                this.imgSortMode = Integer.parseInt(PreferenceStore.getString2(this, "pref_cv_img_sorts_key", String.valueOf(this.imgSortMode)));
            }
            else {
                PreferenceStore.setString(this, "pref_cv_img_sorts_key", String.valueOf(this.imgSortMode));
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }

        // The comparator is built once here from imgSortMode, so a later change of the sort
        // preference only takes effect the next time the viewer is opened, as
        // onSharedPreferenceChanged tells the user.
        this.listSortOptions = AbstractFileComparator.create(32, false, false, true, imgSortMode == 1);

        createHandler();

        applyBrightness();
        applyOrientation();

        this.controlLayout.setBackgroundColor(Color.argb(125, 0, 0, 0));
        // Consuming every touch on the control overlay keeps taps on its empty areas from reaching
        // the image view below.
        this.controlLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        this.restoreLastPosition = PreferenceStore.getBoolean3(this, "pref_cv_move_lastpos", this.restoreLastPosition);

        try {
            // A path passed in the "imagepath" extra is opened right away; a path that does not
            // exist is ignored and loadTask stays null.
            if (getIntent() != null && getIntent().hasExtra("imagepath")) {
                File tFile = new File(getIntent().getStringExtra("imagepath"));
                this.currentFile = tFile;
                if (this.currentFile.exists()) {
                    if (this.currentFile.isDirectory()) {
                        this.currentFolder = this.currentFile.getAbsolutePath();
                    }
                    else {
                        this.currentFolder = this.currentFile.getParentFile().getAbsolutePath();
                    }

                    startLoad();
                }
            }
            // openOptionsMenu needs an attached window. So when no comic is being loaded, the menu
            // is opened from onAttachedToWindow rather than here.
            if (this.loadTask == null) {
                this.openMenuOnAttach = true;
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.registerOnSharedPreferenceChangeListener(this);

        // Both sides are cacheSize, so pages are decoded for a square bound such as 1600 by 1600;
        // failed or empty loads show a transparent drawable.
        imageSize = new ImageSize(this.cacheSize, this.cacheSize);
        displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.circle_menu_transparent).showImageOnFail(R.drawable.circle_menu_transparent).cacheInMemory(true).considerExifParams(false).build();

    }

    /**
     * Marks the activity visible so AutoMoveThread may send page-advance ticks again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
    }

    /**
     * Clearing the flag pauses auto-advance without stopping the thread; its timer keeps running
     * from lastPageTime.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.resumed = false;
    }

    /**
     * create handler
     */
    private void createHandler() {
        // Message 0 is the auto-move tick from AutoMoveThread. Each tick first pans within a
        // zoomed page and only changes page when no pan is left, then resets lastPageTime so the
        // next tick waits the full interval. An empty or missing reader stops auto-move.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    if (isFinishing() || lastPageTime == 0) {
                        return;
                    }
                    try {
                        if (reader != null && reader.getPageCount() != 0) {
                            if (readDirection == DIRECTION_LTR) {
                                // Left-to-right reading goes on through moveNextPage while the
                                // current page index is below the page count; right-to-left uses
                                // movePrevPage and stops once the index reaches 0.
                                if (reader.getPageCount() > reader.indexOf(currentPage)) {
                                    if (zoomView.canPanForward()) {
                                        zoomView.panForward();
                                    }
                                    else {
                                        moveNextPage();
                                    }
                                }
                            }
                            else {
                                if (reader.indexOf(currentPage) > 0) {
                                    if (zoomView.canPanBackward()) {
                                        zoomView.panBackward();
                                    }
                                    else {
                                        movePrevPage();
                                    }
                                }
                            }
                            lastPageTime = System.currentTimeMillis();
                        }
                        else {
                            stopAutoMove();
                        }
                    }
                    catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
        };

    }

    /**
     * create page source
     */
    private ComicSource createReader(int type) {
        // The field reader (not the local of the same name below) is cleared first so the old
        // source can release its resources before a new one is built. An unknown type yields null.
        if (reader != null) {
            try {
                reader.clear();
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        ComicSource reader = null;
        switch (type) {
            case TYPE_FOLDER:
                reader = new FolderComicSource(cacheSize);
                readerType = TYPE_FOLDER;
                break;
            case TYPE_ZIP:
                reader = new ZipPageSource(this, cacheSize);
                readerType = TYPE_ZIP;
                break;
            case TYPE_ARCHIVE:
                reader = new EggComicSource(this, cacheSize);
                readerType = TYPE_ARCHIVE;
                break;
            case TYPE_IMAGE_FILE:
                reader = new ZipComicSource(cacheSize);
                readerType = TYPE_IMAGE_FILE;
                break;
            case TYPE_RAR:
                reader = new ArchivePageSource(this, cacheSize);
                readerType = TYPE_RAR;
                break;
        }

        return reader;
    }

    /**
     * open comic
     */
    private void openComic() {
        // Runs on the LoadComicTask background thread. It holds lock for the whole switch so the
        // loader thread and UI runnable never see a half-opened reader.
        synchronized (lock) {
            forward = true;
            this.currentPage = "";

            if (!this.currentFile.exists()) {
                showToast(getString(R.string.msg_file_not_exist));
                return;
            }
            if (reader != null) {
                try {
                    reader.clear();
                }
                catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
            reader = null;

            try {
                // The saved position is read from the history row before
                // LoadComicTask.onPostExecute overwrites that row's JSON with an empty string, so
                // it must happen here.
                lastOpenLocation = "";
                if (restoreLastPosition) {
                    HistoryTable historyTable = new HistoryTable(ImageViewerApp.comicDatabase);
                    HistoryEntry entry = historyTable.findByPath(this.currentFile.getAbsolutePath());
                    if (entry != null && StringUtils.isNotEmpty(entry.json)) {
                        JSONObject j = new JSONObject(entry.json);
                        lastOpenLocation = j.getString("json_last_open_loc");
                    }
                }
            }
            catch (Exception e1) {
                ErrorLogger.log(e1);
            }

            // The extension is the lowercased text after the last dot. For "Vol1.CBZ" idx is 4 and
            // ext becomes "cbz", giving TYPE_ZIP; for "name." the dot is the last character, so no
            // reader is chosen here and the file falls through to the folder case.
            if (this.currentFile.isFile()) {

                String ext = this.currentFile.getName().toLowerCase();
                int idx = ext.lastIndexOf('.');
                if (idx >= 0 && idx < ext.length() - 1) {
                    ext = ext.substring(idx + 1);
                    if (ext.equals("zip") || ext.equals("zipx") || ext.equals("cbz") || ext.equals("apk")) {
                        reader = createReader(TYPE_ZIP);
                    }
                    else if (ext.equals("rar") || ext.equals("cbr")) {
                        reader = createReader(TYPE_RAR);
                    }
                    else if (ext.equals("alz")) {
                        reader = createReader(TYPE_ARCHIVE);
                    }
                    else if (ext.equals("egg")) {
                        reader = createReader(TYPE_ARCHIVE);
                    }
                }
            }

            // Directories, plain images and unknown extensions end here. On Honeycomb and later
            // they are handed to ComicViewerFastActivity with the same path and this activity
            // finishes; older systems use a folder source.
            if (reader == null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    Intent i = new Intent(this, ComicViewerFastActivity.class);
                    i.putExtra("imagepath", this.currentFile.getAbsolutePath());
                    startActivity(i);

                    finish();
                    return;
                }
                reader = createReader(TYPE_FOLDER);
            }
            // Failures while opening are only logged; LoadComicTask then sees the reader's page
            // count and reports when no image is found.
            try {
                reader.setListener(this.listSortOptions);
                reader.open(this.currentFile);
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * start load task
     */
    private synchronized void startLoad() {
        // Synchronized so two quick open requests cannot both start tasks. A running load is
        // cancelled first, and lastPageTime is set to 0 so auto-move ticks are ignored until the
        // new comic shows its first page.
        if (loadTask != null && loadTask.isLoading()) {
            loadTask.cancelLoad();
        }

        loadTask = new LoadComicTask();
        loadTask.startTask((Void) null);
        this.lastPageTime = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttachedToWindow() {
        // Opens the options menu when onCreate found nothing to load, giving the user the
        // file-open entry at once.
        super.onAttachedToWindow();
        if (openMenuOnAttach) {
            try {
                openOptionsMenu();
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

        /**
         * Tears down everything onCreate and later actions started: the preference listener, the
         * repeating buttons, any running load, pending auto-move messages and both worker threads,
         * then releases the reader and drops cached bitmaps.
         */
        @Override
        protected void onDestroy() {
            super.onDestroy();
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.unregisterOnSharedPreferenceChangeListener(this);

            leftButton.stopRepeating();
            rightButton.stopRepeating();
            if (loadTask != null && loadTask.isLoading()) {
                loadTask.cancelLoad();
            }
            loadTask = null;
            handler.removeMessages(0);

            stopAutoMove();
            if (imageLoader != null) {
                imageLoader.stopLoader();
                imageLoader = null;
            }
            try {
                if (reader != null) {
                    reader.clear();
                }
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }

            clearBitmapCache();

        }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The locale override is applied again because a configuration change can reset the
        // resources to the system locale.
        super.onConfigurationChanged(newConfig);
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key other than back breaks a double-back sequence, so the next back press only shows
        // the hint again.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressedOnce = false;
        }
        return super.onKeyUp(keyCode, event);

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // A second press within 2000 ms of the first closes the viewer. Example: first press at
        // t=0 shows the hint; a press at t=1500 closes; a press at t=2500 instead resets and shows
        // the hint again with a new window. When history is kept, SaveHistoryTask saves the page
        // and finishes afterwards; saveTask is started only once, so more presses while it runs do
        // nothing new.
        if (backPressedOnce && backPressTime + 2000 > System.currentTimeMillis()) {
            try {
                if (loadTask != null && loadTask.isLoading()) {
                    loadTask.cancelLoad();
                }
                loadTask = null;

                if (restoreLastPosition && reader != null) {
                    if (saveTask == null) {
                        saveTask = new SaveHistoryTask();
                        saveTask.startTask((Void) null);
                    }
                }
                else {
                    super.onBackPressed();
                }
            }
            catch (Exception e) {
                if (AppSettings.getInstance().animate) {
                    ErrorLogger.log(e);
                }
                finish();
            }
        }
        else {
            backPressedOnce = false;
        }
        // Reached after the first press or an expired one, and also skipped after a successful
        // second press, since the flag is still set then.
        if (!backPressedOnce) {
            backPressedOnce = true;
            ToastUtil.showToastResWithDuration(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
            backPressTime = System.currentTimeMillis();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.comic_viewer_menu, menu);
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Opening the menu counts as another action, so a back press that closes the menu does not
        // count as the second of a pair.
        backPressedOnce = false;
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.menu_autopage:
                showAutoMoveOptions();
                break;
            case R.id.menu_bright:
                showBrightnessDialog();
                break;

            case R.id.menu_fileopen:

                // The file browser starts in the folder of the current comic, or at the external
                // storage root before any file was opened.
                if (this.currentFolder == null || this.currentFolder.length() == 0) {
                    this.currentFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
                }

                CmdBrowserDialog.show(this, getString(R.string.file_opens), this.currentFolder, 30, "", getString(R.string.open_btn), true, false, new TaskWithExtras<String[]>() {

                    // Only the first selected path is used. It is handled like the intent path in
                    // onCreate: a missing file is ignored, otherwise currentFolder is updated and
                    // a new load starts.
                    public void onFilesSelected(String[] files) {
                        if (files == null || files.length < 1) {
                            return;
                        }
                        try {
                            File f = new File(files[0]);
                            currentFile = f;
                            if (currentFile.exists()) {
                                if (currentFile.isDirectory()) {
                                    currentFolder = currentFile.getAbsolutePath();
                                }
                                else {
                                    currentFolder = currentFile.getParentFile().getAbsolutePath();
                                }

                                startLoad();
                            }
                            return;
                        }
                        catch (Exception e) {
                            ErrorLogger.log(e);
                        }

                    }

                    @Override
                    public void run(String[] extras) {

                        onFilesSelected(extras);
                    }
                });

                break;
            case R.id.menu_zoomopt:
                showZoomOptions();
                break;
            case R.id.menu_setting:
                Intent i = new Intent(this, ComicViewerPreference.class);
                startActivityForResult(i, 1);
                break;
            case R.id.menu_movepage:
                showMovePageDialog();
                break;
            case R.id.menu_rotation:
                showOrientationDialog();
                break;
            case R.id.menu_history_list:
                showHistoryDialog();
                break;
            case R.id.menu_history_delete:
                confirmClearHistory();
                break;
            case R.id.menu_read_direction:
                showReadDirectionDialog();
                break;

            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the settings screen started from the menu; only the
        // remember-last-position flag is reread here, since other values are read where they are
        // used.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                this.restoreLastPosition = PreferenceStore.getBoolean3(this, "pref_cv_move_lastpos", this.restoreLastPosition);
                break;
        }
    }

    /**
     * The sort mode is only read in onCreate, so a change here just tells the user it applies next
     * time.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        if ("pref_cv_img_sorts_key".equals(key)) {
            ToastUtil.showToastResWithDuration(this, R.string.msg_available_on_nexttime_comicviewer, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Called on the loader thread, or on the UI thread from moveNextPage and movePrevPage when the
     * bitmap was cached. Every bitmap is cached, but only the one for currentPage is shown;
     * preloaded neighbours just fill the cache and do not queue further pages.
     */
    public void onBitmapLoaded(final String imgpath, final Bitmap bmp) {
        if (imgpath != null && imgpath.length() > 0) {
            synchronized (bitmapCache) {
                bitmapCache.put(imgpath, new SoftReference<Bitmap>(bmp));
            }
            if (imgpath.equals(this.currentPage)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            if (reader != null) {
                                // Forward moves align the new page to one edge and backward moves
                                // to the other, so the reader continues panning from the side it
                                // came from.
                                if (forward) {
                                    zoomView.setStartAligin(false);
                                }
                                else {
                                    zoomView.setStartAligin(true);
                                }
                                zoomView.setImageBitmap(bmp);
                                ComicViewerActivity.this.setProgressBarIndeterminateVisibility(false);
                                int index = reader.indexOf(ComicViewerActivity.this.currentPage);
                                int count = reader.getPageCount();
                                // The counter is one-based: index 0 of 12 pages shows "(1/12)".
                                // Pages the reader no longer finds (index -1) leave the counter
                                // unchanged.
                                if (index >= 0 && count >= 1) {
                                    ++index;
                                    pageText.setText("(" + index + "/" + count + ")");                                    
                                }
                                // Showing a page restarts the auto-move wait and also ends the
                                // zero state set by startLoad, which lets the handler act on
                                // ticks.
                                lastPageTime = System.currentTimeMillis();
                            }
                        }
                    }
                });

                synchronized (lock) {
                    if (reader != null) {
                        //preload
                        if (forward) {
                            imageLoader.enqueueImage(reader.getPrevPage(imgpath));
                        }
                        else {
                            imageLoader.enqueueImage(reader.getNextPage(imgpath));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null both when the path was never cached and when the soft reference has been
     * cleared, so callers must be ready to queue a load either way.
     */
    public Bitmap getCachedBitmap(String fname) {
        synchronized (bitmapCache) {
            if (bitmapCache.containsKey(fname)) {
                return bitmapCache.get(fname).get();
            }
        }
        return null;
    }

    public void clearBitmapCache() {
        synchronized (bitmapCache) {
            bitmapCache.clear();
        }
    }

    /**
     * show zoom option dialog
     */
    private void showZoomOptions() {
        // Maps the stored zoom mode to its list position: mode 1 is index 0, 2 is 1, 3 is 2 and 0
        // is 3. Any other stored value selects index 0.
        int optsiontindex = 0;
        switch (this.zoomOpt) {
            case 0:
                optsiontindex = 3;
                break;
            case 2:
                optsiontindex = 1;
                break;
            case 3:
                optsiontindex = 2;
                break;
        }

        String[] options = getResources().getStringArray(R.array.zoom_opt);

        AlertDialog.Builder dialog = new RoundCornerAlertDialogBuilder(this);
        dialog.setTitle(R.string.scale_mode);
        dialog.setSingleChoiceItems(options, optsiontindex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing an item applies the mode to the view at once, stores it and closes the
                // dialog; OK and Cancel do nothing further, so Cancel does not undo an earlier
                // choice.
                switch (which) {
                    case 0:
                        zoomView.setImageZoomOpt(1);
                        zoomOpt = 1;
                        break;
                    case 1:
                        zoomView.setImageZoomOpt(2);
                        zoomOpt = 2;
                        break;
                    case 2:
                        zoomView.setImageZoomOpt(3);
                        zoomOpt = 3;
                        break;
                    case 3:
                        zoomView.setImageZoomOpt(0);
                        zoomOpt = 0;
                        break;

                }
                PreferenceStore.setInt(ComicViewerActivity.this, zoomOptKey, zoomOpt);
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //NOP
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //NOP
            }
        });
        dialog.create().show();
    }

    /**
     * The drawing cache is built so the current page can be copied into a bitmap and shown in the
     * dialog as a preview of the brightness level.
     */
    private void showBrightnessDialog() {
        zoomView.buildDrawingCache();
        BrightDialog.create(this, "Screen Bright", ja.burhanrashid52.photoeditor.BitmapUtil.createBitmapFromView(zoomView), brightness, new TaskWithExtras() {
            @Override
            public void run(Object result) {
                onBrightnessChanged((Integer) result);
            }

            public void onBrightnessChanged(Integer bright) {
                // A result of null, or one arriving after the activity started finishing, is
                // ignored. Otherwise the value is stored first, because applyBrightness rereads it
                // from preferences.
                if (isFinishing() || bright == null) {
                    return;
                }
                brightness = bright;
                PreferenceStore.setInt(ComicViewerActivity.this, brightKey, brightness);
                applyBrightness();
            }
        });
    }

    /**
     * The dialog position is orientation plus one, so -1 (follow system) is item 0 and 2
     * (landscape) is item 3. A choice is applied and saved at once.
     */
    private void showOrientationDialog() {
        int orientationIndex = orientation + 1;
        String[] orientationorton = getResources().getStringArray(R.array.imgoritents);

        AlertDialog.Builder build = new RoundCornerAlertDialogBuilder(this);
        build.setTitle(R.string.pref_imgorient_title);
        build.setSingleChoiceItems(orientationorton, orientationIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        orientation = -1;
                        break;
                    case 1:
                        orientation = 0;
                        break;
                    case 2:
                        orientation = 1;
                        break;
                    case 3:
                        orientation = 2;
                        break;
                }
                applyOrientation();
                PreferenceStore.setInt(ComicViewerActivity.this, orientationKey, orientation);
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // NOP
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // NOP
            }
        });
        build.create().show();
    }

    private void showMovePageDialog() {
        // Does nothing when no comic with pages is open, so the page range shown is never 1 to 0.
        if (reader == null || reader.getPageCount() == 0) {
            return;
        }
        int pageno = reader.getPageCount();
        String msg = String.format(getString(R.string.msg_input_a_page), 1, reader.getPageCount());
        showPageMoveDialog(this, getString(R.string.move_page), msg, getString(R.string.ok), getString(R.string.cancel), 1, pageno, new TaskWithExtras() {
            @Override
            public void run(Object result) {
                onPageEntered((Integer) result);
            }

            // The number entered is one-based and becomes entry index pgNo - 1; page 3 loads
            // getEntryName(2). A negative value (the -1 sent when the field cannot be parsed) or
            // null (cancel) leaves the page unchanged.
            public void onPageEntered(Integer pgNo) {
                if (pgNo != null) {
                    if (pgNo < 0) {
                        return;
                    }
                    if (reader != null) {
                        ComicViewerActivity.this.currentPage = reader.getEntryName(pgNo - 1);
                        imageLoader.enqueueImage(ComicViewerActivity.this.currentPage);
                    }
                }
            }
        });
    }

    private void showAutoMoveOptions() {
        //pause auto move
        stopAutoMove();

        // Auto-move stays stopped while the dialog is open. It restarts if the dialog confirms
        // with the checkbox on, or is cancelled while auto-move is enabled.
        String okbtntext = autoMove ? getString(R.string.start) : getString(R.string.stop);

        // Seconds are limited to 1 through 50 by the input filter.
        showAutoPageMoveDialog(this, getString(R.string.auto_move_page), okbtntext, getString(R.string.cancel), autoMove, autoMoveSeconds, 1, 50, new TaskWithExtras<Integer[]>() {
            @Override
            public void run(Integer[] result) {
                onAutoMoveOptions(result);
            }

            // A two-item result comes from OK: item 0 is 1 when the checkbox was on, item 1 the
            // seconds. Both are saved, then auto-move starts or stays stopped. Null comes from
            // Cancel or dismissal.
            public void onAutoMoveOptions(Integer[] moveStatus) {
                if (moveStatus != null && moveStatus.length == 2) {
                    autoMove = (moveStatus[0] == 1);
                    autoMoveSeconds = moveStatus[1];
                    PreferenceStore.setBoolean(ComicViewerActivity.this, autoMoveUseKey, autoMove);
                    PreferenceStore.setInt(ComicViewerActivity.this, autoMoveSecondsKey, autoMoveSeconds);

                    if (autoMove) {
                        startAutoMove();
                    }
                    else {
                        stopAutoMove();
                    }
                }
                else if (autoMove) {
                    startAutoMove();
                }
            }
        });
    }

    private void showHistoryDialog() {
        try {
            HistoryTable historyTable = new HistoryTable(ImageViewerApp.comicDatabase);
            // With no history rows the menu entry does nothing instead of showing an empty list.
            if (historyTable.getAll(0, 0).size() == 0) {
                return;
            }

            ComicHistoryDialog.show(this, getString(R.string.history_list), new TaskWithExtras() {
                @Override
                public void run(Object result) {
                    onHistorySelected((String) result);
                }

                // The chosen path is opened like a browsed file; a path that no longer exists only
                // shows a toast.
                public void onHistorySelected(String history) {
                    if (history != null && history.length() != 0) {
                        try {
                            File f = new File(history);
                            currentFile = f;
                            if (currentFile.exists()) {
                                if (currentFile.isDirectory()) {
                                    currentFolder = currentFile.getAbsolutePath();
                                }
                                else {
                                    currentFolder = currentFile.getParentFile().getAbsolutePath();
                                }

                                startLoad();
                            }
                            else {
                                showToast(getString(R.string.msg_file_not_exist));
                            }
                            return;
                        }
                        catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }

                }
            });

        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void confirmClearHistory() {
        AlertDialog.Builder dialog = new RoundCornerAlertDialogBuilder(this);
        dialog.setTitle(getString(R.string.del_history_list));
        dialog.setMessage(getString(R.string.msg_clear_history));
        dialog.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Deletes every history row, which also drops the saved last-page positions.
                try {
                    HistoryTable historyTable = new HistoryTable(ImageViewerApp.comicDatabase);
                    historyTable.deleteAll();
                }
                catch (Exception e) {
                    ErrorLogger.log(e);
                }

            }
        });

        dialog.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    private void showReadDirectionDialog() {
        String[] directs = new String[] { getString(R.string.read_from_left_to_right), getString(R.string.read_from_right_to_left) };

        AlertDialog.Builder dialog = new RoundCornerAlertDialogBuilder(this);
        dialog.setTitle(getString(R.string.read_direction));
        // The list index equals the direction constant (0 for left-to-right, 1 for right-to-left),
        // so readDirection selects the current item directly. A choice is saved at once and only
        // affects auto-move ticks.
        dialog.setSingleChoiceItems(directs, readDirection, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        readDirection = DIRECTION_LTR;
                        break;
                    case 1:
                        readDirection = DIRECTION_RTL;
                        break;
                }
                PreferenceStore.setInt(ComicViewerActivity.this, readDirectionKey, readDirection);
            }
        }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //NOP
            }
        });
        dialog.create().show();

    }

    /**
     * apply brighness
     */
    private void applyBrightness() {
        // The stored percentage wins; the current window value is only the default. Example: a
        // stored 40 becomes 0.4f. A stored 0 is raised to 0.01f so the screen is not set to the
        // lowest level.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        brightness = PreferenceStore.getInt3(this, brightKey, Math.round(params.screenBrightness * 100));
        final float bright = brightness / 100f;
        params.screenBrightness = bright == 0 ? 0.01f : bright;
        getWindow().setAttributes(params);
    }

    /**
     * apply orientation
     */
    private void applyOrientation() {
        switch (orientation) {
            case -1:
                // follow the system auto-rotate setting
                try {
                    // With system auto-rotate off, the activity locks to whichever of portrait or
                    // landscape the device is in now; with it on, the sensor decides.
                    if (Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
                        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                        else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }
                    else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }
                catch (Exception e) {
                    ErrorLogger.log(e);
                }
                break;
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    /**
     * Queues a page through the loader thread, replacing any page still waiting there.
     */
    public void requestImageLoad(String fname) {
        imageLoader.enqueueImage(fname);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Any tap cancels a pending double-back sequence. Page buttons do nothing until a comic
        // with pages is loaded.
        backPressedOnce = false;
        if (menuButton == v) {
            try {
                if (AppSettings.getInstance().useSystemFont) {
                    DeviceUtil.vibrate2();
                }
                openOptionsMenu();
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
            catch (Error err) {
                ErrorLogger.log(err);
            }
        }
        else {
            if (reader == null || reader.getPageCount() == 0) {
                return;
            }

            // A zoomed page is panned before the page changes, so the side buttons step through a
            // large page first and move to the neighbour only once its edge is reached.
            if (leftButton == v) {
                if (zoomView.canPanBackward()) {
                    zoomView.panBackward();
                }
                else {
                    movePrevPage();
                }

            }
            else if (rightButton == v) {
                if (zoomView.canPanForward()) {
                    zoomView.panForward();
                }
                else {
                    moveNextPage();
                }
            }
        }

    }

    /**
     * Moves forward using the reader's getPrevPage neighbour. A cached bitmap is shown at once
     * through onBitmapLoaded; otherwise the progress spinner is shown and the page is queued. When
     * the reader returns null or empty there is no further page and nothing changes.
     */
    private void moveNextPage() {
        forward = true;
        // The half-black overlay tint is removed on the first move only, keeping the buttons
        // visible until the user has paged once.
        if (!backgroundCleared) {
            controlLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
            backgroundCleared = true;
        }

        String prev = reader.getPrevPage(currentPage);
        if (prev != null && prev.length() > 0) {
            Bitmap bmp = getCachedBitmap(prev);
            if (bmp != null) {
                currentPage = prev;
                onBitmapLoaded(prev, bmp);
            }
            else {
                currentPage = prev;
                setProgressBarIndeterminateVisibility(true);
                imageLoader.enqueueImage(currentPage);
            }
        }
    }

    /**
     * Mirror of moveNextPage using getNextPage and forward = false, so the page is aligned and
     * preloaded for backward reading.
     */
    private void movePrevPage() {
        forward = false;
        if (!backgroundCleared) {
            controlLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
            backgroundCleared = true;
        }

        String next = reader.getNextPage(currentPage);
        if (next != null && next.length() > 0) {
            Bitmap bmp = getCachedBitmap(next);
            if (bmp != null) {
                currentPage = next;
                onBitmapLoaded(next, bmp);
            }
            else {
                currentPage = next;
                setProgressBarIndeterminateVisibility(true);
                imageLoader.enqueueImage(currentPage);
            }
        }
    }

    /**
     * Posted to the UI thread because openComic calls it from the background task; a finishing
     * activity shows nothing.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    ToastUtil.showToastWithDuration(ComicViewerActivity.this, msg, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Any previous thread is told to stop before a new one starts, so only the newest thread keeps
     * sending ticks.
     */
    private void startAutoMove() {
        if (autoMoveThread != null) {
            autoMoveThread.stopThread();
        }
        autoMoveThread = new AutoMoveThread();
        autoMoveThread.startThread();
    }

    /**
     * Only signals the thread; it leaves its loop at its next check, after up to one second of
     * sleep.
     */
    private synchronized void stopAutoMove() {
        if (autoMoveThread != null) {
            autoMoveThread.stopThread();
            autoMoveThread = null;
        }
    }

    /**
     * Single worker that decodes pages one at a time off the UI thread. It sleeps on its own
     * monitor until enqueueImage adds a name and calls notify.
     */
    class ImageLoaderThread extends Thread {
        boolean running = false;

        public ImageLoaderThread() {
        }

        /**
         * A Thread can be started only once, so the running flag keeps a second call from calling
         * start again.
         */
        public void startLoader() {
            if (!running) {
                running = true;
                start();
            }
        }

        public void stopLoader() {
            interruptLoader();
        }

        /**
         * Clears the flag, wakes a waiting run loop and interrupts a blocking call, so the loop
         * exits at its next running check; a decode already in progress still finishes.
         */
        public void interruptLoader() {
            try {
                synchronized (this) {
                    running = false;
                    notify();
                    interrupt();
                }
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        public void enqueueImage(String fname) {
            synchronized (this) {
                preloadQueue.clear();
                if (!preloadQueue.contains(fname)) {
                    preloadQueue.add(fname);
                    notify();
                }
            }
        }

        @Override
        public void run() {
            while (true) {
                String imgname;
                synchronized (this) {
                    if (!running) {
                        break;
                    }
                    // An interrupt while waiting is swallowed on purpose: the running check right
                    // after decides whether to stop. The empty check after it covers a wake-up
                    // with nothing queued.
                    try {
                        if (preloadQueue.isEmpty()) {
                            wait();
                        }
                    }
                    catch (InterruptedException ie) {
                    }
                    if (!running) {
                        break;
                    }
                    if (preloadQueue.isEmpty()) {
                        continue;
                    }
                    // The name is taken out while holding the monitor, but the decode runs outside
                    // it so enqueueImage can replace the queue meanwhile.
                    imgname = preloadQueue.remove(0);
                }

                if (imgname != null) {
                    loadBitmap(imgname);
                }
            }

            running = false;
            preloadQueue.clear();
        }

        /**
         * Decoding failures and out-of-memory errors are only logged, so the loader keeps running
         * and the page simply stays unshown.
         */
        public void loadBitmap(String imgpath) {
            try {
                Bitmap bmp = reader.loadBitmap(ImageViewerApp.getInstance(), imgpath, displayOptions, imageSize);
                if (bmp != null) {
                    onBitmapLoaded(imgpath, bmp);
                }
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
            catch (OutOfMemoryError e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Saves the current page as JSON under "json_last_open_loc" on an existing history row for
     * currentFile, then finishes the activity whether or not saving worked.
     */
    class SaveHistoryTask extends CommonTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            finish();
        }

        public SaveHistoryTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (currentFile != null && currentFile.exists()) {
                    if (StringUtils.isNotEmpty(currentPage)) {
                        JSONObject obj = new JSONObject();
                        obj.put("json_last_open_loc", currentPage);

                        HistoryTable historyTable = new HistoryTable(ImageViewerApp.comicDatabase);
                        int[] rowid = new int[1];
                        // Only an existing row is updated; LoadComicTask inserts the row when the
                        // comic is opened, so a comic that never loaded has no row and no position
                        // is stored.
                        if (historyTable.findIdByPath(currentFile.getAbsolutePath(), rowid)) {
                            historyTable.update(rowid[0], readerType, currentFile.getAbsolutePath(), currentFile.lastModified(), currentFile.length(), obj.toString());
                        }
                    }
                }
            }
            catch (Exception e) {
                try {
                    ErrorLogger.log(e);
                }
                catch (Exception e1) {
                    ErrorLogger.log(e1);
                }
            }

            return null;
        }

    }

    /**
     * Background load of a comic: onPreExecute shows the progress overlay, doInBackground runs
     * openComic, and onPostExecute chooses the start page, queues it and writes the history row.
     */
    private class LoadComicTask extends CommonTask<Void, Void, Void> {
        private boolean loading;

        public LoadComicTask() {
        }

        /**
         * Clears the flag, asks the reader to stop its work and cancels the task without
         * interrupting its thread, so openComic may still run to its end.
         */
        public void cancelLoad() {
            loading = false;
            try {
                if (reader != null) {
                    reader.cancel();
                }
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
            cancel(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            openComic();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
            loading = true;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isFinishing()) {
                progressLayout.setVisibility(View.GONE);
                if (!isCancelled()) {
                    loading = false;
                    if (reader.getPageCount() > 0) {
                        pageText.setVisibility(View.VISIBLE);

                        // Folder sources start at the file that was opened, while archive sources
                        // start at their first entry; a remembered position still present in the
                        // reader overrides both.
                        if (readerType == TYPE_FOLDER) {
                            currentPage = currentFile.getAbsolutePath();
                        }
                        else {
                            currentPage = reader.getEntryName(0);
                        }
                        //move to last open location
                        if (restoreLastPosition && StringUtils.isNotEmpty(lastOpenLocation) && reader.indexOf(lastOpenLocation) >= 0) {
                            currentPage = lastOpenLocation;
                            ToastUtil.showToastResWithDuration(ComicViewerActivity.this, R.string.move_lastpos_automatically_when_open, Toast.LENGTH_SHORT);
                        }
                        imageLoader.enqueueImage(currentPage);
                        // The row's JSON is written as an empty string here, which clears the
                        // stored position; SaveHistoryTask writes the current page back only when
                        // the viewer is closed by a double back press.
                        try {
                            HistoryTable historyTable = new HistoryTable(ImageViewerApp.comicDatabase);
                            if (!historySaved) {
                                // The history table is trimmed to its limit once per activity, on
                                // the first successful load.
                                historySaved = true;
                                historyTable.trimToLimit();
                            }
                            int[] rowid = new int[1];
                            if (historyTable.findIdByPath(currentFile.getAbsolutePath(), rowid)) {
                                historyTable.update(rowid[0], readerType, currentFile.getAbsolutePath(), currentFile.lastModified(), currentFile.length(), "");
                            }
                            else {
                                historyTable.insert(readerType, currentFile.getAbsolutePath(), currentFile.lastModified(), currentFile.length(), "");
                            }
                        }
                        catch (Exception e) {
                            ErrorLogger.log(e);
                        }

                        if (autoMove) {
                            startAutoMove();
                        }
                    }
                    else {
                        pageText.setVisibility(View.INVISIBLE);
                        showToast(getString(R.string.msg_imgfile_not_exist));
                    }
                }
            }
        }

        public boolean isLoading() {
            return loading;
        }

    }

    /**
     * Polls once a second and, while the activity is resumed and more than autoMoveSeconds have
     * passed since lastPageTime, posts message 0 to the handler. With 5 seconds the check becomes
     * true about 6 seconds after a page is shown, since the poll is coarse.
     */
    class AutoMoveThread extends Thread {
        public boolean running = false;

        public AutoMoveThread() {

        }

        public void startThread() {
            running = true;
            start();
        }

        public void stopThread() {
            running = false;
        }

        @Override
        public void run() {
            try {
                while (running) {
                    if (resumed) {
                        if (System.currentTimeMillis() - lastPageTime > autoMoveSeconds * 1000) {
                            // Any pending tick is removed before posting, so at most one tick is
                            // queued even if the UI thread is slow.
                            handler.removeMessages(0);
                            handler.sendEmptyMessage(0);
                        }
                    }
                    if (running) {
                        Thread.sleep(1000);
                    }
                }
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

    }

    /**
     * Swipe callback from ViewTouchImage; it changes page directly without panning first.
     */
    @Override
    public void onMoveNextPage() {
        //move next page
        moveNextPage();
    }

    @Override
    public void onMovePrevPage() {
        //move prev page
        movePrevPage();
    }

    /**
     * Builds a number-entry dialog limited to minVal through maxVal. The callback gets the parsed
     * number on OK, -1 when the text is empty or unparsable, and null on Cancel or dismissal.
     */
    private void showPageMoveDialog(Context c, String title, String msg, String okText, String cancelText, int minVal, int maxVal, final TaskWithExtras<Integer> callback) {
        final ViewGroup layout = (ViewGroup) ((LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.comicviewer_pagemove, null, false);
        TextView maxtext = (TextView) layout.findViewById(R.id.inputNumExpTv);
        maxtext.setText(msg);
        final EditText input = (EditText) layout.findViewById(R.id.inputNumEd);
        InputFilter filter = new PageNumberFilter(String.valueOf(minVal), String.valueOf(maxVal));
        input.setFilters(new InputFilter[] { filter });

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(c);
        builder.setTitle(title);
        builder.setView(layout);

        DialogInterface.OnClickListener onDialog = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String numstr = input.getText().toString();
                    int pageno = -1;
                    try {
                        pageno = Integer.parseInt(numstr);
                    }
                    catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    callback.run(Integer.valueOf(pageno));
                }
                else {
                    callback.run(null);
                }
            }
        };
        builder.setPositiveButton(okText, onDialog);
        builder.setNegativeButton(cancelText, onDialog);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
            }
        });

        // The icon variant follows useDarkTheme, which onCreate sets from ThemeUtils.isLightTheme.
        if (useDarkTheme)
            builder.setIcon(DialogHelper.getInfoIcon(2));
        else
            builder.setIcon(DialogHelper.getInfoIcon(0));

        builder.show();
    }

    /**
     * Builds the auto-move dialog: a checkbox enables the seconds field and retitles the OK button
     * between start and stop. The callback gets {checked ? 1 : 0, seconds} on OK, with seconds 0
     * if the text cannot be parsed, or null on Cancel or dismissal.
     */
    private void showAutoPageMoveDialog(Context c, String title, String okText, String cancelText, boolean autoMoveUse, int seconds, int minVal, int maxVal, final TaskWithExtras<Integer[]> callback) {
        final ViewGroup layout = (ViewGroup) ((LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.comicviewer_auto_pagemove, null, false);

        final CheckBox moveCheck = (CheckBox) layout.findViewById(R.id.autoMoveChk);
        moveCheck.setChecked(autoMoveUse);
        final EditText secondsInput = (EditText) layout.findViewById(R.id.inputSecondsEd);
        InputFilter filter = new PageNumberFilter(String.valueOf(minVal), String.valueOf(maxVal));
        secondsInput.setFilters(new InputFilter[] { filter });
        secondsInput.setText(String.valueOf(seconds));
        if (moveCheck.isChecked()) {
            secondsInput.setEnabled(true);
        }
        else {
            secondsInput.setEnabled(false);
        }

        moveCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == moveCheck) {
                    // The dialog is read from the checkbox tag because it is only created after
                    // this listener; before the tag is set the button title is left as is.
                    AlertDialog dialog = (AlertDialog) moveCheck.getTag();
                    if (moveCheck.isChecked()) {
                        secondsInput.setEnabled(true);
                        if (dialog != null) {
                            Button okbtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            okbtn.setText(getString(R.string.start));
                        }
                    }
                    else {
                        secondsInput.setEnabled(false);
                        if (dialog != null) {
                            Button okbtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            okbtn.setText(getString(R.string.stop));
                        }
                    }
                }
            }
        });

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(c);
        builder.setTitle(title);
        builder.setView(layout);

        DialogInterface.OnClickListener onDialog = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Integer[] moveStatus = new Integer[2];
                    moveStatus[0] = moveCheck.isChecked() ? 1 : 0;
                    moveStatus[1] = 0;
                    try {
                        int second = Integer.parseInt(secondsInput.getText().toString());
                        moveStatus[1] = second;
                    }
                    catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    callback.run(moveStatus);
                }
                else {
                    callback.run(null);
                }
            }
        };
        builder.setPositiveButton(okText, onDialog);
        builder.setNegativeButton(cancelText, onDialog);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
            }
        });

        if (useDarkTheme)
            builder.setIcon(DialogHelper.getInfoIcon(2));
        else
            builder.setIcon(DialogHelper.getInfoIcon(0));

        // The dialog is stored in the checkbox tag after show, since the checkbox listener needs
        // it to change the OK button's text.
        AlertDialog dialog = builder.create();
        dialog.show();
        moveCheck.setTag(dialog);

    }

    /**
     * Blocks any edit that would leave the field outside minVal to maxVal. It appends the typed
     * text to the current text and tests that number; null keeps the edit and "" drops it.
     */
    class PageNumberFilter implements InputFilter {
        private int minVal;
        private int maxVal;

        public PageNumberFilter(String min, String max) {
            minVal = Integer.parseInt(min);
            maxVal = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // Example with range 1 to 50: text "5" plus typed "0" gives 50 and is kept, while
                // "5" plus "1" gives 51 and is dropped. Text that does not parse, such as a lone
                // "-", is also dropped.
                String newVal = dest.toString();
                newVal += source.toString();
                int input = Integer.parseInt(newVal);
                if (isInRange(minVal, maxVal, input)) {
                    return null;
                }
            }
            catch (NumberFormatException nfe) {
            }
            return "";
        }

        /**
         * Accepts the bounds in either order, so (1, 50) and (50, 1) both allow 1 through 50
         * inclusive.
         */
        private boolean isInRange(int a, int b, int c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

}
