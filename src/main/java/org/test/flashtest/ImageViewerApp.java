/*
 * Sets up process-wide state when the application starts. On API 24–28 it turns off the StrictMode
 * check that kills the app for exposed file URIs. It configures the shared image loader, starts
 * the background task queue and opens six databases held in static fields. It then copies stored
 * preferences into the AppSettings singleton, writing defaults first for keys that are absent.
 * Storage cleanup, encoding detection and further preference reads are queued through
 * loadPreferences, so the AppSettings fields set there are filled only when the queue runs that
 * task, not within onCreate. The static instance field and getters give other classes the
 * application object, the queue and the main database, and releaseResources shuts the queue down
 * and closes the databases.
 */
package org.test.flashtest;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.sellatec.appmgr.db.AssociateDbController;
import org.nornevio.DatabaseHelper;
import org.jalvovia.ui.HttpServerService;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.smb.settings.SmbSettingsDbHelper;
import org.test.flashtest.favorite.FavoriteDatabase;
import org.test.flashtest.history.RecentFilesDb;
import org.test.flashtest.minecraft.db.DbManager;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.task.RunnableTaskQueue;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.io.DirectoryCleaner;
import org.test.flashtest.util.locale.LocaleHelper;
import org.test.flashtest.viewer.comic.db.ComicHistoryDb;
import org.test.flashtest.viewer.text.LongText.DialogHelper;
import org.test.flashtest.viewer.text.bookmark.HistoryDatabase;
import org.test.flashtest.webbrowser.BrowserComponentHelper;
import org.test.flashtest.webbrowser.WebBrowserDownloadActivity;

public class ImageViewerApp extends MultiDexApplication {

    /**
     * Opened in initializeApp and cleared in releaseResources; getMainDatabase returns null before
     * opening, after release, or if opening threw.
     */
    private static RecentFilesDb mainDatabase = null;

    /**
     * Opened together with the other databases in initializeApp and set back to null in
     * releaseResources; it stays null until then.
     */
    public static DatabaseHelper ftpManager = null;

    /** favorite db */
    public static FavoriteDatabase favoriteManager = null;

    /** bookmark db */
    public static HistoryDatabase bookmarkManager = null;

    /**
     * Like the other database fields, it is null until initializeApp opens it and again after
     * releaseResources.
     */
    public static ComicHistoryDb comicDatabase = null;

    public static SmbSettingsDbHelper smbManager = null;

    /**
     * Not opened by this class; releaseResources null-checks it before closing, unlike the
     * databases opened in initializeApp.
     */
    public static DbManager minecraftDatabase = null;

    /**
     * Handled like minecraftDatabase: not opened here, and closed in releaseResources only when
     * non-null.
     */
    public static AssociateDbController appManagerDatabase = null;

    /**
     * A single shared queue: started in initializeApp, shut down in releaseResources, and
     * loadPreferences posts its deferred work here.
     */
    private static RunnableTaskQueue backgroundTasks = new RunnableTaskQueue();

    public static AtomicBoolean initialized = new AtomicBoolean();

    public static AtomicBoolean ready = new AtomicBoolean();

    public static AtomicBoolean loaded = new AtomicBoolean(false);


    /**
     * Assigned in onCreate before initializeApp runs, so getInstance already returns this object
     * during initialization, for example when detectDefaultEncoding saves the encoding.
     */
    public static ImageViewerApp instance = null;

    /**
     * Both handlers are made in onCreate with the no-argument constructor, so each is bound to the
     * looper of the thread running onCreate.
     */
    public Handler uiHandler;
    public Handler backgroundHandler;

    public boolean pendingFlag = false;
    public boolean secondaryFlag = false;
    /**
     * Becomes true only when the reflective StrictMode call in initializeApp succeeds on API
     * 24–28; otherwise it keeps false.
     */
    public boolean deathOnFileUriDisabled = false;


    @Override
    public void onCreate() {
        // The handlers are created before the try, so they exist even if initializeApp throws. Any
        // exception from initialization is logged and not rethrown, so the process keeps running
        // with fields that were not reached left at their defaults or null.
        super.onCreate();

        uiHandler = new Handler();
        backgroundHandler = new Handler();
        try {
            instance = this;
            initializeApp();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Android does not call onTerminate on production devices, so releaseResources is not reached
     * this way in normal use.
     */
    @Override
    public void onTerminate() {
        releaseResources();

        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        try {
            // stop() halts the loader's pending tasks before its memory cache is cleared; the disk
            // cache is left untouched.
            ImageLoader.getInstance().stop();
            ImageLoader.getInstance().clearMemoryCache();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * A single try covers every step, so an exception from any close, including one on a field
     * that is still null, skips all later steps and is only logged.
     */
    public void releaseResources() {
        try {
            stopBackgroundTasks();

            mainDatabase.close();
            mainDatabase = null;

            ftpManager.close();
            ftpManager = null;

            favoriteManager.close();
            favoriteManager = null;

            comicDatabase.close();
            comicDatabase = null;

            smbManager.close();
            smbManager = null;

            if (minecraftDatabase != null) {
                minecraftDatabase.CloseDB();
                minecraftDatabase = null;
            }

            if (appManagerDatabase != null) {
                appManagerDatabase.CloseDB();
                appManagerDatabase = null;
            }

            DialogHelper.getInstance(getInstance()).close();
            bookmarkManager = null;

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Steps run in a fixed order: StrictMode, image loader, queue start, databases, version,
     * preference defaults, preference reads, theme, and finally loadPreferences. Because
     * loadPreferences is queued last, its task reads keys only after the defaults above have been
     * written.
     */
    public void initializeApp() {
        // API 24~28 에서 file:// URI 노출 검사를 끈다.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                // disableDeathOnFileUriExposure is not in the public SDK, so it is looked up
                // reflectively. Catching Throwable means any lookup or invoke failure is only
                // logged and leaves deathOnFileUriDisabled false.
                java.lang.reflect.Method disableDeathOnFileUriExposure = StrictMode.class.getMethod(
                        "disableDeathOnFileUriExposure");
                disableDeathOnFileUriExposure.invoke(null);
                deathOnFileUriDisabled = true;
            } catch (Throwable e) {
                ErrorLogger.log(e);
            }
        }

        // 이미지 로딩 라이브러리 설정
        ImageLoader.getInstance().init(
                new ImageLoaderConfiguration.Builder(this)
                        .diskCacheSize(104857600)
                        .diskCacheFileCount(50000).diskCacheExtraOptions((int) DisplayUtil.dpToPx(this, 90.0F), (int) DisplayUtil.dpToPx(this, 90.0F), null)
                        .imageDownloader(new ThumbnailImageDownloader(this))
                        .tasksProcessingOrder(QueueProcessingType.LIFO).build());

        // 비동기 작업 대기열 시작
        backgroundTasks.start();

        // 데이타 베이스 오픈
        try {
            // 주 데이터베이스 관리자 실행
            mainDatabase = new RecentFilesDb(this);
            // The six databases are opened in sequence inside one try; if one throws, the ones
            // after it stay null and only the error is logged.
            mainDatabase.open();

            ftpManager = new DatabaseHelper(this);
            ftpManager.open();

            favoriteManager = new FavoriteDatabase(this);
            favoriteManager.open();

            bookmarkManager = new HistoryDatabase(this);
            bookmarkManager.open();

            comicDatabase = new ComicHistoryDb(this);
            comicDatabase.open();

            smbManager = new SmbSettingsDbHelper(this);
            smbManager.open();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // Stays empty if the package lookup fails; AppSettings.versionName is assigned only on
        // success.
        String version = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            version = info.versionName;
            AppSettings.getInstance().versionName = version;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.log(e);
        }

        // The package name is stored in lastPath, and a match with one fixed package name turns
        // the enabled setting off.
        AppSettings.lastPath = getPackageName();
        if ("org.dalvero.zipperplus".equals(AppSettings.lastPath)) {
            AppSettings.getInstance().enabled = false;
        }

        // 프리퍼런스중에 라인번호 표시 설정이 없으면 참으로 설정한다.
        if (!PreferenceStore.getInstance().hasShowLineNumber(this)) {
            PreferenceStore.getInstance().setShowLineNumber(this, true);
        }

        // Defaults are written only when a key is absent, so a value the user chose is never
        // overwritten. They must be written before the reads further down, so those reads find the
        // defaults.
        if (!PreferenceStore.contains2(this, "pref_show_scrollnumber")) {
            PreferenceStore.setBoolean(this, "pref_show_scrollnumber", true);
        }

        // 프리퍼런스중에 문법 강조 표시 설정이 없으면 참으로 설정한다.
        if (!PreferenceStore.getInstance().hasSyntaxHighlight(this)) {
            PreferenceStore.getInstance().setSyntaxHighlight(this, true);
        }

        // 프리퍼런스중에 폰트 종류가 없으면 설정한다.
        if (!PreferenceStore.getInstance().hasFontType(this)) {
            PreferenceStore.getInstance().setFontType(this, "NORMAL");
        }

        // 프리퍼런스중 폰트 크기를 가져오는데 설정이 없으면 14 로 설정한다.
        if (!PreferenceStore.getInstance().hasFontSize(this)) {
            PreferenceStore.getInstance().setFontSize(this, "14");
        }

        if (!PreferenceStore.contains2(this, "pref_compress_level_key")) {
            // The compress level is stored as the string "-1"; the background task later parses it
            // with Integer.parseInt.
            PreferenceStore.setString(this, "pref_compress_level_key", String.valueOf(-1));
        }

        if (!PreferenceStore.contains2(this, "pref_fast_scrollbar")) {
            // The default is seeded from the current AppSettings.paused value, and the same key is
            // read back into paused further down.
            PreferenceStore.setBoolean(this, "pref_fast_scrollbar", AppSettings.getInstance().paused);
        }

        if (!PreferenceStore.contains2(this, "pref_move_lastpos")) {
            PreferenceStore.setBoolean(this, "pref_move_lastpos", AppSettings.getInstance().scanning);
        }

        // Most reads pass the current AppSettings value as the fallback, so a missing key leaves
        // the built-in value unchanged. For example, without "pref_scrollnumber_font",
        // overlayColor keeps whatever AppSettings already held.
        AppSettings.getInstance().animated = PreferenceStore.getInstance().isShowLineNumber(this);
        AppSettings.getInstance().shortcuts = PreferenceStore.getBoolean3(this, "pref_show_scrollnumber", AppSettings.getInstance().shortcuts);
        AppSettings.getInstance().overlayColor = PreferenceStore.getInt3(this, "pref_scrollnumber_font", AppSettings.getInstance().overlayColor);
        AppSettings.getInstance().dialogs = PreferenceStore.getInstance().isSyntaxHighlight(this);

        AppSettings.getInstance().textStyle = PreferenceStore.getIntFromString(this, "pref_syntax_highlight_theme", AppSettings.getInstance().textStyle);
        AppSettings.getInstance().copying = PreferenceStore.getBoolean3(this, "pref_search_casesensitive", AppSettings.getInstance().copying);
        AppSettings.getInstance().scanning = PreferenceStore.getBoolean3(this, "pref_move_lastpos", AppSettings.getInstance().scanning);
        AppSettings.getInstance().ready = PreferenceStore.getBoolean3(this, "pref_useactionbar", AppSettings.getInstance().ready);
        AppSettings.getInstance().paused = PreferenceStore.getBoolean3(this, "pref_fast_scrollbar", AppSettings.getInstance().paused);

        AppSettings.getInstance().sortMode = PreferenceStore.getInstance().getFontType(this, AppSettings.getInstance().sortMode);
        AppSettings.getInstance().fontSizeText = PreferenceStore.getInstance().getFontSize(this, AppSettings.getInstance().fontSizeText);
        AppSettings.getInstance().selection = PreferenceStore.getInt3(this, "pref_font_textcolor", AppSettings.getInstance().selection);
        AppSettings.getInstance().autoRefresh = PreferenceStore.getBoolean3(this, "pref_use_highlighter_color", AppSettings.getInstance().autoRefresh);
        AppSettings.getInstance().dividerColor = PreferenceStore.getInt3(this, "pref_font_highlightcolor", AppSettings.getInstance().dividerColor);
        AppSettings.getInstance().swipeEnabled = PreferenceStore.getBoolean3(this, "pref_use_underline", AppSettings.getInstance().swipeEnabled);

        AppSettings.getInstance().textTint = PreferenceStore.getInt3(this, "pref_underline_color", AppSettings.getInstance().textTint);
        // Unlike its neighbours, this read falls back to Color.BLACK rather than to the field's
        // current value.
        AppSettings.getInstance().backgroundColor = PreferenceStore.getInt3(this, "pref_back_textcolor", Color.BLACK);
        AppSettings.getInstance().showPreview = PreferenceStore.getInstance().isOpenWithText(this, AppSettings.getInstance().showPreview);
        AppSettings.getInstance().showFolders = PreferenceStore.getInstance().isOpenWithImage(this, AppSettings.getInstance().showFolders);
        AppSettings.getInstance().showFiles = PreferenceStore.getInstance().isOpenWithZip(this, AppSettings.getInstance().showFiles);
        AppSettings.getInstance().defaultPath = PreferenceStore.getInstance().getScreenMode(this, String.valueOf(0));
        AppSettings.getInstance().viewMode = PreferenceStore.getInstance().getScreenRotate(this, 0);
        AppSettings.getInstance().lastPosition = PreferenceStore.getInstance().getScreenOrientation(this, AppSettings.getInstance().lastPosition);

        AppSettings.getInstance().gridColumns = PreferenceStore.getInstance().getImageQuality(this, 0);

        // A stored value that is not a decimal integer makes parseInt throw. Nothing in this
        // method catches it, so the rest of initializeApp, including the loadPreferences call, is
        // skipped and onCreate only logs the error. The same holds for the two parses below.
        AppSettings.getInstance().scrollPos = Integer.parseInt(PreferenceStore.getString2(this, "pref_language_setting", String.valueOf(AppSettings.getInstance().scrollPos)));

        FileIntentHelper.applyLocaleOverride(this);

        AppSettings.getInstance().initDateFormat(this);

        String tmps = PreferenceStore.getString2(this, "fb_viewtype", String.valueOf(0));
        AppSettings.getInstance().iconSize = Integer.parseInt(tmps);

        tmps = PreferenceStore.getString2(this, "fb_start_screen", String.valueOf(0));
        AppSettings.getInstance().maxItems = Integer.parseInt(tmps);

        String strExSD = "";
        // Falls back to "/" when external storage is missing or its path is empty; the result is
        // only the default for the home-directory preference.
        if (Environment.getExternalStorageDirectory() != null && Environment.getExternalStorageDirectory().exists()) {
            strExSD = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        if (TextUtils.isEmpty(strExSD)) {
            strExSD = "/";
        }
        AppSettings.getInstance().theme = PreferenceStore.getString2(this, "fb_home_dir", strExSD);


        if (!PreferenceStore.contains2(this, "fb_enable_dnd")) {
            // These three keys are seeded from current AppSettings values. allowMove is read back
            // just below, while hasPermission and tipsEnabled are read back later inside the
            // queued loadPreferences task.
            PreferenceStore.setBoolean(this, "fb_enable_dnd", AppSettings.getInstance().hasPermission);
        }
        if (!PreferenceStore.contains2(this, "fb_show_hidden")) {
            PreferenceStore.setBoolean(this, "fb_show_hidden", AppSettings.getInstance().allowMove);
        }
        if (!PreferenceStore.contains2(this, "fb_enable_update_gallery_db_move_key")) {
            PreferenceStore.setBoolean(this, "fb_enable_update_gallery_db_move_key",
                    AppSettings.getInstance().tipsEnabled);
        }

        AppSettings.getInstance().allowMove = PreferenceStore.getBoolean3(this, "fb_show_hidden", AppSettings.getInstance().allowMove);
        tmps = PreferenceStore.getString2(this, "fb_file_name_display_type_key", String.valueOf(1));
        AppSettings.getInstance().fileNameDisplayType = Integer.parseInt(tmps);
        tmps = PreferenceStore.getString2(this, "fb_file_name_display_maxlen_key", String.valueOf(100));
        // Unlike the parses above, this one is guarded: a non-numeric stored length is logged and
        // spacing becomes 100.
        try {
            AppSettings.getInstance().spacing = Integer.parseInt(tmps);
        } catch (Exception e) {
            ErrorLogger.log(e);
            AppSettings.getInstance().spacing = 100;
        }

        // Set unconditionally; no preference is read for it.
        AppSettings.getInstance().vibration = 1;
        AppSettings.getInstance().startPage = PreferenceStore.getInt3(this, "pref_leftwing_display_type", 0);
        AppSettings.getInstance().zoomLevel = PreferenceStore.getInt3(this, "pref_righttwing_display_type", AppSettings.getInstance().zoomLevel);
        AppSettings.getInstance().useSystemFont = PreferenceStore.getBoolean3(this, "pref_use_vibrate_hidden_menu_click", AppSettings.getInstance().useSystemFont);

        try {
            // Below KitKat, theme values of 2 or more are reset to 0. Only the value 1 calls
            // setTheme here. For example, a stored "2" becomes 0 on API 18 and stays 2 on API 19,
            // with no setTheme call in either case. If parsing fails, the error is logged and
            // clickCount keeps its earlier value.
            AppSettings.getInstance().clickCount = Integer.parseInt(PreferenceStore.getString2(this, "APP_THEME", "0"));

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                if (AppSettings.getInstance().clickCount >= 2) {
                    AppSettings.getInstance().clickCount = 0;
                }
            }
            if (AppSettings.getInstance().clickCount == 1) {
                setTheme(R.style.AppCompat_Black900);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }


        // 설정 불러오기
        loadPreferences();
    }

    /**
     * Gives other classes the same queue that loadPreferences uses and releaseResources shuts
     * down.
     */
    public static RunnableTaskQueue getBackgroundTasks() {
        return backgroundTasks;
    }

    private void stopBackgroundTasks() {
        backgroundTasks.shutdown();
    }

    // 환경설정 불러오기
    private void loadPreferences() {
        // Only enqueues one Runnable, so none of these assignments has happened when
        // loadPreferences returns. Code that reads these AppSettings fields right after startup
        // can still see their earlier values.
        getBackgroundTasks().enqueue(new Runnable() {
            @Override
            public void run() {
                // 압축파일 유형을 불러옴(기본값)
                AppSettings.getInstance().customFont = PreferenceStore.getString2(ImageViewerApp.this, "pref_archive_type", "zip");

                // 기본값 인코딩을 감지한다.
                detectDefaultEncoding();

                // The key is present because initializeApp writes "-1" when it is absent. A
                // non-numeric stored value still makes parseInt throw inside this Runnable.
                AppSettings.getInstance().lineHeight = Integer.parseInt(PreferenceStore.getString2(ImageViewerApp.this,
                        "pref_compress_level_key", String.valueOf(-1)));
                AppSettings.getInstance().showThumbnails = PreferenceStore.getBoolean3(ImageViewerApp.this,
                        "pref_start_media_scan_extracted", true);
                AppSettings.getInstance().sortAscending = PreferenceStore.getBoolean3(ImageViewerApp.this,
                        "use_turo_archive_zip", false);

                String tmps = PreferenceStore.getString2(ImageViewerApp.this, "fb_how_copy_display_key", String.valueOf(0));
                AppSettings.getInstance().orientation = Integer.parseInt(tmps);

                AppSettings.getInstance().hasPermission = PreferenceStore.getBoolean3(ImageViewerApp.this,
                        "fb_enable_dnd", AppSettings.getInstance().hasPermission);
                AppSettings.getInstance().tipsEnabled = PreferenceStore.getBoolean3(ImageViewerApp.this,
                        "fb_enable_update_gallery_db_move_key", AppSettings.getInstance().tipsEnabled);

                AppSettings.getInstance().keepScreenOn = PreferenceStore.getBoolean3(ImageViewerApp.this,
                        "pref_shown_file_move_user_guide_key", false);

                AppSettings.getInstance().textSize = PreferenceStore.getInt3(ImageViewerApp.this, "sel_file_browser_viwetype_key", 1);
                AppSettings.getInstance().uiTheme = PreferenceStore.getInt3(ImageViewerApp.this, "sel_file_browser_copytype_key", 1);
                AppSettings.getInstance().muted = PreferenceStore.getBoolean3(ImageViewerApp.this, "PREF_USE_CURRENT_FOLDER_FOR_PREVIEW_ZIP", false);
                AppSettings.getInstance().autoHide = PreferenceStore.getBoolean3(ImageViewerApp.this, "pref_checked_msg_root_browser", false);
                AppSettings.getInstance().confirmDelete = PreferenceStore.getBoolean3(ImageViewerApp.this, "pref_checked_msg_transport_act", false);

                // Set to true unconditionally, not read from any preference.
                AppSettings.getInstance().enableDebug = true;
                AppSettings.getInstance().showHidden = PreferenceStore.getBoolean3(ImageViewerApp.this, "pref_shown_zip_user_guide_key", false);
                AppSettings.getInstance().korean = PreferenceStore.getBoolean3(ImageViewerApp.this, "pref_show_password_key", true);

                try {
                    // Both storage directories are ensured before the later cleanup step; a
                    // failure here is logged, and the task continues.
                    FileUtils.ensureWritableDirectory(StoragePaths.rootDir);
                    FileUtils.ensureWritableDirectory(StoragePaths.tempDir);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }

                // 플래쉬 플레이어 설치 유무를 따진다.
                if (Integer.parseInt(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR_MR1 && PreferenceStore.getInstance().isNoFlashDialog(ImageViewerApp.this)) {
                    if (!FileIntentHelper.hasPackageInfo(ImageViewerApp.this, "com.adobe.flashplayer")) {
                        // flash player not installed
                        ErrorLogger.warn("Zipper", "not found adobe flash player");
                        AppSettings.getInstance().useCache = true;
                    }
                }

                try {
                    // Defaults to true, and the same value then enables or disables the download
                    // activity component in the package manager.
                    AppSettings.getInstance().locked = PreferenceStore.getBoolean3(ImageViewerApp.this, "pref_enable_all_filedownload", true);
                    BrowserComponentHelper.setComponentEnabled(getPackageManager(),
                            new ComponentName(ImageViewerApp.this, WebBrowserDownloadActivity.class),
                            AppSettings.getInstance().locked);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }

                try {
                    // The temp directory is wiped and recreated only while HttpServerService does
                    // not report running, so files under tempDir are left in place while it runs.
                    if (!HttpServerService.isRunning()) {
                        try {
                            FileUtils.deleteRecursively(new File(StoragePaths.tempDir));
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                        FileUtils.ensureWritableDirectory(StoragePaths.rootDir);
                        FileUtils.ensureWritableDirectory(StoragePaths.tempDir);
                        FileIntentHelper.createNoMediaFile(new File(StoragePaths.rootDir));
                    }
                    // getDir creates the private directory if needed, so it normally exists, and
                    // its contents are cleaned on every start.
                    File initDir = getDir("TempDir", MODE_PRIVATE);
                    if (initDir.exists()) {
                        try {
                            DirectoryCleaner.clean(initDir);
                        } catch (IOException e) {
                            ErrorLogger.log(e);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }

                // FLAG_DEBUGGABLE is set in debuggable builds; the result is stored in animate.
                boolean runtimeDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? true : false;
                AppSettings.getInstance().animate = runtimeDebug;
            }
        });
    }

    /**
     * A stored ZIP encoding always wins. Otherwise a code is taken from the default locale and
     * kept only if it matches an entry of R.array.ftpencodingvalues, ignoring case; if it doesn't
     * match, UTF-8 is used. The matched code is kept in its original case, so "ABC" matching an
     * entry "abc" is stored as "ABC". The result is saved, so detection runs only until a value is
     * stored.
     */
    private void detectDefaultEncoding() {
        boolean cfound = false;
        String charsetCode = PreferenceStore.getInstance().getZipEncoding(this, "");
        if (TextUtils.isEmpty(charsetCode)) {
            LocaleHelper localeHelper = new LocaleHelper();

            Locale defLocale = Locale.getDefault();
            charsetCode = localeHelper.getLanguageCode(defLocale);
            localeHelper.release();

            if (StringUtils.isNotEmpty(charsetCode)) {
                String languageCode = charsetCode.toLowerCase();
                String[] ftpencodingvalues = getResources().getStringArray(R.array.ftpencodingvalues);
                for (int vi = 0; vi < ftpencodingvalues.length; vi++) {
                    String ev = ftpencodingvalues[vi];
                    if (ev.toLowerCase().equals(languageCode)) {
                        cfound = true;
                        break;
                    }
                }
            }
            if (!cfound) {
                charsetCode = "";
            }
            if (TextUtils.isEmpty(charsetCode)) {
                charsetCode = "UTF-8";
            }

            // getInstance() is this object, because onCreate sets instance before initialization
            // starts.
            PreferenceStore.getInstance().setZipEncoding(ImageViewerApp.getInstance(), charsetCode);
        }
        AppSettings.getInstance().charset = charsetCode;
    }

    /**
     * @return the mainDatabase
     */
    public static RecentFilesDb getMainDatabase() {
        return mainDatabase;
    }

    /**
     * Returns null until onCreate has assigned the instance.
     */
    public static ImageViewerApp getInstance() {
        return instance;
    }
}
