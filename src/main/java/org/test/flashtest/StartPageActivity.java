/*
 * Drives the app's start screen: it picks a theme and layout, waits for write-storage permission,
 * then runs InitTask to read storage sizes in a background step before building a two-page
 * ViewPager whose first page holds the storage bars and tool buttons. Clicks registered on this
 * activity go through onClick into handleAction, which opens browser screens (ScrollMain with
 * "browserroot" and "startpath" extras), server and tool activities, storage and OTG choice
 * dialogs, or favorite and tool popups. Numeric tool ids from popups, the drawer and app-shortcut
 * intents all end in launchShortcut. InitTask, StorageStatsTask, RootCheckTask and AdLoadTask
 * share one pattern: a finished flag plus cancellation and activity-finishing checks stop both
 * their background and result steps. Fields such as initialized, extraStorages, itemLoader and the
 * cached menus link lifecycle callbacks, the USB receiver and click handlers, so onResume
 * refreshes nothing until onInitComplete has run.
 */
package org.test.flashtest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.renvanix.TransportMainActivity;

import filecompare.app.FolderCompareWrapperAct;

import help.HelpActivity;

import pelmelix.activities.HiddenZoneActivity;
import pelmelix.activities.SetupPasswordActivity;
import pelmelix.pin.PasswordStore;

import io.fabric.sdk.android.Fabric;

import java.io.DataOutputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import dranoto.activity.GifChooserActivity;

import org.sellatec.app.ApplicationManager;
import org.sellatec.app.ProcessManager;
import org.sellatec.appmgr.DefaultAppTabActivity;
import org.valvolia.FTPServerControlActivity;
import org.nornevio.FtpSelectServerActivity;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jalvovia.ui.HttpServerActivity;
import org.dalvero.appperm.AppPermActivity;
import org.dalvero.zipperplus.photocalendar.PhotoAlbumTabActivity;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.AutoDismissChoiceDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.browser.root.RootFileActGroup;
import org.test.flashtest.browser.smb.SmbSelectAccountAct;
import org.test.flashtest.calc.CalcMain;
import org.test.flashtest.compass.CompassActivity;
import org.test.flashtest.convertimgformat.ConvertImgFormatActivity;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter.PopupItem;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.datecalculator.DateCalcMainActivity;
import org.test.flashtest.favorite.FavoriteActivity;
import org.test.flashtest.favorite.FavoriteDao;
import org.test.flashtest.favorite.FavoriteItem;
import org.test.flashtest.fingerpainter.FingerPaintListActivity;
import org.test.flashtest.level.LevelActivity;
import org.test.flashtest.mediafiles.MediaFileListActivity;
import org.test.flashtest.mediascan.MediaScanUtil;
import org.test.flashtest.minecraft.MineCraftUtilMainActivity;
import org.test.flashtest.netscan.NetScanActivity;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.quickshortcut.PermissionMgrShortCutAct;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.sdcardcleaner.SDCardOptimizerAct;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.StorageLocation;
import org.test.flashtest.settings.StorageLocation.StorageType;
import org.test.flashtest.shortcutmake.CreateShortCutActivity;
import org.test.flashtest.showcase.ShowcaseListener;
import org.test.flashtest.startpage.StartPageButtons;
import org.test.flashtest.startpage.StartPageItemBuilder;
import org.test.flashtest.startpage.StartPageRecentFiles;
import org.test.flashtest.stopwatch.UltimateStopwatchActivity;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.systeminfo.SystemInfoAct;
import org.test.flashtest.systeminfo.SystemNewDetailDialog;
import org.test.flashtest.todo.activities.ToDoWidgetConfigTab;
import org.test.flashtest.todo.activities.ToDoWidgetConfigTab2;
import org.test.flashtest.tutorial.ActionItem;
import org.test.flashtest.tutorial.OutsideTouchListener;
import org.test.flashtest.tutorial.QuickAction;
import org.test.flashtest.tutorial.TutorialPopup;
import org.test.flashtest.unitconverter.ConverterMainActivity;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppRestarter;
import org.test.flashtest.util.CacheCleaner;
import org.test.flashtest.util.ColorUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.HttpPoster;
import org.test.flashtest.util.NetworkState;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.util.messages.MessagePopup;
import org.test.flashtest.util.messages.MessageStyle;
import org.test.flashtest.util.otg.OtgFileUtils;
import org.test.flashtest.viewer.colorpicker.PhotoColorPickerActivity;
import org.test.flashtest.viewer.comic.ComicViewerActivity;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.text.LongText.ActText;
import org.test.flashtest.widgetmemo.MemoWidgetMainAct;

import tools.AccessoryEditActivity;
import tools.protractor.ProtactorActivity;
import tools.ruler.RulerMainActivity;

import trashcan.activities.RecycleBinActivity;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Start page with the storage overview, tool shortcuts and favorites.
 */
public class StartPageActivity extends PermissionBaseActivity implements View.OnClickListener {
    private static final String TAG = StartPageActivity.class.getSimpleName();
    /**
     * Static flag set true in onCreate and false in onDestroy, readable by other classes without
     * holding an instance of this activity.
     */
    public static boolean isActive = false;

    private TextView ftpServerTv;
    private TextView httpServerTv;
    private ViewGroup processMgrLayout;
    private TextView processMgrTv;
    private TextView sdCardUseTv;
    private TextView defaultAppTv;
    private LinearLayout funItemLayout;
    private FloatingActionButton dropdownFab;
    private TextView rootExplorerTv;
    private TextView recycleBinTv;
    private TextView hiddenZoneTv;
    private StartPagerAdapter pagerAdapter;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ProgressBar loadingProgress;
    private ListView drawerMenuLv;
    private ImageView drawerUpIv;
    private View drawerEditBtn;
    private View drawerCloseBtn;
    private DrawerAdapter drawerAdapter;
    private TutorialPopup tutorialPopup;
    private QuickAction ftpMenu;
    private QuickAction favoriteMenu;
    private QuickAction funItemMenu;
    /**
     * One loader shared by showFunItemMenu, showPopupPicker and loadDrawerList; while any of them
     * is still loading, the other two return at once without starting a second load.
     */
    private AccessoryLoader itemLoader;
    private MaterialShowcaseView showcaseView;
    /**
     * Created only on Lollipop and later when page 0 contains a recentRv view; onBackPressed gives
     * it a chance to consume back right after the showcase check.
     */
    private StartPageRecentFiles recentAppsHelper;
    /**
     * Copy of the list last passed to showStorageDialog; the dialog callback reports a position,
     * which indexes into this list, so rows and entries must come from the same items in the same
     * order.
     */
    private List<StorageLocation> storageItems;
    /**
     * Set in InitTask's background step on KitKat and later; when true, the favorite, FTP and tool
     * buttons use ListPopupWindow popups instead of the QuickAction menus.
     */
    private boolean kitKatReady;
    private PopupWindow permissionPopup;
    /**
     * Outline background built once from the first ListPopupWindow whose default background is a
     * GradientDrawable, then reused by both the FTP and the favorite popups.
     */
    private Drawable popupBackground;
    private SystemNewDetailDialog storageHelper;
    /**
     * Created once in prepareStorageDialog and handed to every new storage dialog; it resolves
     * positions through storageItems.
     */
    private TaskWithExtras<Integer> storageListener;
    private SystemDetailDialog otgHelper;
    private TaskWithExtras<Integer> otgListener;
    /**
     * Task references are kept so onPause and onDestroy can cancel them; a new task replaces the
     * field each time one starts.
     */
    private InitTask initTask;
    private RootCheckTask rootCheckTask;
    private StorageStatsTask statsTask;
    private AdLoadTask adTask;
    /**
     * Saved in onCreateOptionsMenu so the hardware menu key handler in onKeyDown can open the
     * settings submenu.
     */
    private Menu optionsMenu;
    private BroadcastReceiver usbReceiver;
    /**
     * Used instead of bindViews when AppSettings clickCount is 3; in that case the view fields
     * that bindViews sets stay null.
     */
    private StartPageButtons fxHelper;
    public ActionMode actionMode;
    private Toolbar toolBar;
    private ViewPager viewPager;
    /**
     * Page 0 of the pager, assigned by StartPagerAdapter.instantiateItem; refreshStorageStats does
     * nothing while it is still null.
     */
    private View pageView;
    private ScrollView scrollView;
    private ProgressBar sdCardProgress;
    private ProgressBar appProgress;
    private TextView appTv;
    private TextView sdCardTv;
    private LinearLayout appLayout;
    private LinearLayout sdCardLayout;
    private TextView systemTv;
    private TextView favoriteTv;
    private TextView downloadTv;
    private TextView aboutTv;
    private TextView systemInfoTv;

    public final int noIndex = -1;
    private String unavailableText = "unavailable";
    private final String updateUrl = "http://update-server.example/android/updateChecker.jsp";
    /**
     * Preference keys written by saveLastUpdateTime, saveNeedUpdate and saveServerVersion from
     * UpdateCheckThread.
     */
    private final String updateTimeKey = "LAST_UPDATE_CHECK_TIME_KEY";
    private final String needUpdateKey = "NEED_UPDATE_KEY";
    private final String serverVersionKey = "SAVED_SERVER_VERSION_KEY";
    private UpdateCheckThread updateThread = null;
    /**
     * Cached secondary storage roots for the storage dialog; null means rebuild on the next
     * dropdown click, which the USB receiver forces on every attach and detach.
     */
    private Vector<File> extraStorages = null;
    /**
     * Filled in the same step as extraStorages from AppSettings.storageRoots, then read again by
     * showOtgDialog and its click listener.
     */
    private Vector<File> otgStorages = null;
    /**
     * Time of the last openSdCardRoot launch, used for its 1000 ms repeat guard.
     */
    private long lastSdCardClick = 0;
    /**
     * Time of the last refreshStorageStats start, used to limit refreshes to one per second.
     */
    private long lastStatsTime = 0;
    /**
     * Set only in the normal start path of onInitComplete; onResume skips the stats refresh and
     * menu reset until it is true.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Popup content widths in pixels; 0 means not yet computed, after which each popup reuses the
     * width it first used.
     */
    private int ftpPopupWidth = 0;
    private int favoritePopupWidth = 0;
    private int shortcutPopupWidth = 0;
    /**
     * Keeps the "USB connected" message to one per attach; the detach branch of the receiver
     * clears it.
     */
    private AtomicBoolean usbNotified = new AtomicBoolean(false);
    private boolean isLightTheme = false;

    /**
     * Action ids of the two QuickAction FTP menu entries, matched in that menu's click listener.
     */
    private static final int QUICK_CLIENT = 1;
    private static final int QUICK_SERVER = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the window and inflated layouts use it;
        // clickCount 1 picks the black theme, 2 and 3 the light one, and any other value keeps the
        // manifest theme.
        switch (AppSettings.getInstance().clickCount) {
            case 1:
                setTheme(R.style.AppCompat_NoActionBar_Black900);
                break;
            case 2:
            case 3:
                setTheme(R.style.Theme_AppCompat_Light_NoActionBar_Dark);
                break;
            default:
                break;
        }

        super.onCreate(savedInstanceState);

        // Lets action modes draw over the toolbar; window features must be requested before
        // setContentView adds content.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

        // The light layout is chosen from the resolved theme, so it follows the clickCount switch
        // above.
        if (ThemeUtils.isLightTheme(this)) {
            isLightTheme = true;
            setContentView(R.layout.start_page_wrapper_light);

            // Toolbar elevation shadows need Lollipop, so older versions show the separate shadow
            // view from the light layout instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                View shadowView = findViewById(R.id.toolBarShadow);
                if (shadowView != null) {
                    shadowView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            setContentView(R.layout.start_page_wrapper);
        }
        // AppSettings.running is cleared here; if it is set again later, onResume finishes this
        // activity.
        isActive = true;
        AppSettings.running.set(false);

        // Crash reporting setup failures are only logged and do not stop the screen from starting.
        try {
            Fabric.with(this, new Crashlytics());
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        toolBar = (Toolbar) findViewById(R.id.toolBar);
        // The toolbar becomes the support action bar, so the options menu and the drawer toggle
        // both work through it.
        toolBar.inflateMenu(R.menu.image_resize_menu);
        setSupportActionBar(toolBar);

        // The navigation drawer exists only on Jelly Bean and later and only when the layout has
        // drawer_layout; otherwise drawerLayout stays null and the tool button falls back to
        // popups.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawerLayout != null) {
                // ActionBarDrawerToggle ties together the proper interactions
                // between the sliding drawer and the action bar app icon
                drawerToggle = new ActionBarDrawerToggle(
                        this,                  /* host Activity */
                        drawerLayout,          /* DrawerLayout object */
                        R.string.drawer_open,  /* "open drawer" description */
                        R.string.drawer_close  /* "close drawer" description */
                ) {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                        // The drawer list is loaded lazily on first open, because drawerAdapter is
                        // only created by loadDrawerList; later opens just scroll the list back to
                        // the top.
                        if (drawerAdapter == null) {
                            loadDrawerList();
                        } else {
                            drawerMenuLv.setSelectionFromTop(0, 0);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        super.onDrawerClosed(drawerView);
                    }
                };
                drawerToggle.setDrawerIndicatorEnabled(true);
                drawerLayout.setDrawerListener(drawerToggle);

                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(true);

                drawerMenuLv = (ListView) findViewById(R.id.drawerListView);
                drawerUpIv = (ImageView) findViewById(R.id.drawerUpIv);
                drawerEditBtn = findViewById(R.id.drawerEditBtn);
                drawerCloseBtn = findViewById(R.id.drawerCloseBtn);
                loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);

                // When scrolling stops, the up arrow fades in if the list is past its first item
                // and fades out at the top; fadeView relies on the view animation API from API 12.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    drawerMenuLv.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            int first = view.getFirstVisiblePosition();
                            int count = view.getChildCount();
                            if (scrollState == SCROLL_STATE_IDLE) {
                                if (count > 0 && first > 0) {
                                    fadeView(drawerUpIv, true);
                                } else {
                                    fadeView(drawerUpIv, false);
                                }
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        }
                    });
                }
                // Both buttons route through onClick: edit opens the tool editor as shortcut 100,
                // and close runs exitApp.
                drawerEditBtn.setOnClickListener(this);
                drawerCloseBtn.setOnClickListener(this);
            }
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);

        // The localized text replaces the default before InitTask can start, because
        // StorageStatsTask reads it while building its summaries.
        unavailableText = getString(R.string.unavailable);

        // All remaining setup waits for write-storage permission: when it is missing, runIfAllowed
        // requests it, and the grant event handled in onMessageEvent starts InitTask instead.
        runIfAllowed(new Runnable() {
            @Override
            public void run() {
                if (!ActivityUtils.isActivityAlive(StartPageActivity.this)) {
                    initTask = new InitTask();
                    initTask.startTask(new Void[] {null});
                }
            }
        });
    }

    /**
     * Receives bus events only between onStart and onStop, when this activity is registered. A
     * write-storage grant removes the hint banner and starts InitTask, the same work onCreate
     * starts when the permission is already present.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.BusEvent event) {
        if (event != null && !event.isHandled() && !ActivityUtils.isActivityAlive(this)) {
            switch (event.type) {
                case GrantedWriteExternalStorage:
                    dismissWriteAccessHint();
                    initTask = new InitTask();
                    initTask.startTask(new Void[] {null});
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the main thread once InitTask is done. setupPager creates the pages first, then ads
     * load and the unzip service binds; maxItems 1 skips the start page and opens the browser,
     * otherwise the USB receiver, the initialized flag and the tutorial are set up.
     */
    private void onInitComplete() {
        setupPager();

        try {
            loadAds();
        } catch (Throwable e1) {
            ErrorLogger.logException(e1);
        }
        initServices();

        ImageViewerApp.initialized.set(true);

        // Request code 1 matters: onActivityResult finishes this screen when that browser returns,
        // so the start page never shows in this mode; "/" is the last fallback when no external
        // storage directory exists.
        if (AppSettings.getInstance().maxItems == 1) { // open the file browser directly
            File file = new File(AppSettings.getInstance().theme);
            if (!file.exists()) { // fall back to the external storage root
                String sdcardPath = "";
                if (Environment.getExternalStorageDirectory() != null && Environment.getExternalStorageDirectory().exists()) {
                    sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                if (TextUtils.isEmpty(sdcardPath)) {
                    sdcardPath = "/";
                }
                file = new File(sdcardPath);
            }

            Intent i = new Intent(this, ScrollMain.class);

            String path = file.getAbsolutePath();
            i.putExtra("browserroot", path);
            i.putExtra("startpath", path);
            startActivityForResult(i, 1);
        } else {
            try {
                // Only this path registers the USB receiver; unregisterUsbReceiver skips the call
                // when the receiver was never created.
                registerUsbReceiver();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }

            initialized.set(true);

            showTutorial();
        }
    }

    @Override
    protected void onResume() {
        // A failing super.onResume is logged and super.onRestart is attempted instead, so the rest
        // of onResume still runs.
        try {
            super.onResume();
        } catch (Exception e) {
            ErrorLogger.logException(e);
            try {
                super.onRestart();
            } catch (Exception e1) {
                ErrorLogger.logException(e1);
            }
        }

        if (AppSettings.running.get()) {
            finish();
            return;
        }

        // After init, each return refreshes storage figures (throttled), reapplies the locale
        // override and drops the cached favorite menu so showFavoriteMenu rebuilds it with the
        // current favorites.
        if (initialized.get()) {
            refreshStorageStats();

            FileIntentHelper.applyLocaleOverride(this);

            if (favoriteMenu != null) { // rebuild the favorite menu when coming back
                try {
                    favoriteMenu.dismiss();
                    favoriteMenu = null;
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // The stats task is cancelled so its result step skips writing views while paused;
        // onResume starts a fresh one.
        super.onPause();

        if (statsTask != null) {
            statsTask.cancelTask();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the init, root check and ad tasks and removes the USB receiver; the stats task
        // was already cancelled in onPause.
        isActive = false;

        if (initTask != null) {
            initTask.cancelTask();
        }

        if (rootCheckTask != null) {
            rootCheckTask.cancelTask();
        }

        if (adTask != null) {
            adTask.cancelTask();
        }

        unregisterUsbReceiver();

        try {
            MessagePopup.dismissAll();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bus registration covers only the started state, so a permission grant posted while
        // stopped is not delivered to onMessageEvent.
        EventBusHelper.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBusHelper.unregister(this);

        // The permission banner is a popup window attached to this activity, so it is removed
        // whenever the screen stops.
        dismissWriteAccessHint();
    }

    @Override
    public int getContainerId() {
        return 0;
    }

    /**
     * Page 1 is a narrow side panel: when a swipe settles on it, openSdCardRoot jumps back to page
     * 0 and opens the external storage browser.
     */
    private void setupPager() {
        pagerAdapter = new StartPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Stays -1 until a page is selected; only settling while the last selected page is 1
            // triggers the browser.
            private int lastPosition = -1;

            @Override
            public void onPageSelected(int position) {
                lastPosition = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (lastPosition == 1) {
                        openSdCardRoot();
                    }
                }
            }
        });
    }

    /**
     * Looks up page 0's views; it needs pageView from the pager adapter and must run before
     * setClickListeners, which uses every field set here.
     */
    private void bindViews() {
        scrollView = (ScrollView) pageView.findViewById(R.id.scrollView);

        sdCardTv = (TextView) pageView.findViewById(R.id.sdcard_tv);
        sdCardProgress = (ProgressBar) pageView.findViewById(R.id.sdcard_pb);
        dropdownFab = (FloatingActionButton) pageView.findViewById(R.id.dropdownIv);
        appTv = (TextView) pageView.findViewById(R.id.app_tv);
        appProgress = (ProgressBar) pageView.findViewById(R.id.app_pb);
        appLayout = (LinearLayout) pageView.findViewById(R.id.app_layout);
        sdCardLayout = (LinearLayout) pageView.findViewById(R.id.sdcard_layout);
        systemTv = (TextView) pageView.findViewById(R.id.system_tv);
        favoriteTv = (TextView) pageView.findViewById(R.id.favoriate_tv);
        downloadTv = (TextView) pageView.findViewById(R.id.download_tv);
        aboutTv = (TextView) pageView.findViewById(R.id.about_tv);
        systemInfoTv = (TextView) pageView.findViewById(R.id.systeminfo_tv);
        ftpServerTv = (TextView) pageView.findViewById(R.id.ftpserver_tv);
        httpServerTv = (TextView) pageView.findViewById(R.id.httpserver_tv);
        processMgrLayout = (ViewGroup) pageView.findViewById(R.id.processmgr_layout);
        processMgrTv = (TextView) pageView.findViewById(R.id.processmgr_tv);
        sdCardUseTv = (TextView) pageView.findViewById(R.id.sdcarduse_tv);
        defaultAppTv = (TextView) pageView.findViewById(R.id.defaultapp_tv);
        rootExplorerTv = (TextView) pageView.findViewById(R.id.rootexplorer_tv);
        recycleBinTv = (TextView) pageView.findViewById(R.id.recyclebin_tv);
        hiddenZoneTv = (TextView) pageView.findViewById(R.id.hiddenzone_tv);
        funItemLayout = (LinearLayout) pageView.findViewById(R.id.funItem_Layout);
        // The process manager entry is hidden on Marshmallow and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            processMgrLayout.setVisibility(View.GONE);
        }

        // The dropdown button spins for 2 seconds after binding and then switches to its normal
        // state.
        dropdownFab.postDelayed(new Runnable() {
            @Override
            public void run() {
                dropdownFab.setIndeterminate(false);
            }
        }, 2000);

        try {
            // Progress tint lists need Lollipop; the light theme uses dark grey and the dark theme
            // green for both bars.
            int progressBarColor = isLightTheme ? 0xff444444 : 0xff56d79b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sdCardProgress.setProgressTintList(ColorStateList.valueOf(progressBarColor));
                appProgress.setProgressTintList(ColorStateList.valueOf(progressBarColor));
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        // Before Ice Cream Sandwich the hidden zone entry and its divider bar are removed from the
        // page.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            hiddenZoneTv.setVisibility(View.GONE);
            pageView.findViewById(R.id.recyclebin_hiddenzon_bar).setVisibility(View.GONE);
        }
    }

    /**
     * Every listener is this activity, so onClick dispatches by view id in handleAction; a new
     * button needs both a listener here and a branch there.
     */
    private void setClickListeners() {
        appLayout.setOnClickListener(this);
        sdCardLayout.setOnClickListener(this);
        systemTv.setOnClickListener(this);
        favoriteTv.setOnClickListener(this);
        downloadTv.setOnClickListener(this);
        aboutTv.setOnClickListener(this);
        systemInfoTv.setOnClickListener(this);
        ftpServerTv.setOnClickListener(this);
        httpServerTv.setOnClickListener(this);
        processMgrTv.setOnClickListener(this);
        sdCardUseTv.setOnClickListener(this);
        defaultAppTv.setOnClickListener(this);
        funItemLayout.setOnClickListener(this);

        dropdownFab.setOnClickListener(this);

        rootExplorerTv.setOnClickListener(this);
        recycleBinTv.setOnClickListener(this);
        hiddenZoneTv.setOnClickListener(this);
    }

    /**
     * Any running ad task is cancelled before a new one starts, so only the latest decides whether
     * the ad area shows.
     */
    private void loadAds() {
        if (adTask != null) {
            adTask.cancelTask();
        }
        adTask = new AdLoadTask();
        try {
            adTask.startTask(new Void[] {null});
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Skips when page 0 does not exist yet or a refresh started less than a second ago; for
     * example calls at 10.0 s and 10.6 s start one task, and a call at 11.2 s starts another. A
     * running task is cancelled first so only the newest writes the views.
     */
    private void refreshStorageStats() {
        if (pageView == null) {
            return;
        }

        if (System.currentTimeMillis() - lastStatsTime < 1000) {
            return;
        }

        lastStatsTime = System.currentTimeMillis();
        if (statsTask != null) {
            statsTask.cancelTask();
        }
        statsTask = new StorageStatsTask();
        statsTask.startTask(new Void[] {null});
    }

    @Override
    public void onClick(View v) {
        handleAction(v.getId(), v);
    }

    /**
     * Dispatch for every registered click id; it can also be called directly with a view id.
     * clickedView is the anchor for the FTP, favorite and tool popups.
     */
    public void handleAction(int whichAction, View clickedView) {
        // The storage dialog lists internal storage first, then secondary volumes, then OTG
        // volumes, plus a final entry that opens the OTG-only dialog whenever any OTG root is
        // known.
        if (whichAction == R.id.dropdownIv) {
            try {
                // The volume lists are built once and reused until the USB receiver sets
                // extraStorages back to null; entries equal to the primary external storage path
                // are skipped so internal storage is not listed twice.
                if (extraStorages == null) {
                    extraStorages = new Vector<File>();
                    otgStorages = new Vector<File>();

                    DeviceInfo.refreshVolumeCache();

                    final String innerPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    for (int i = 0; i < AppSettings.selectedFiles.size(); i++) {
                        File ff = AppSettings.selectedFiles.get(i);
                        if (!innerPath.equals(ff.getAbsolutePath())) {
                            extraStorages.add(ff);
                        }
                    }
                    for (File f : AppSettings.storageRoots) {
                        otgStorages.add(f);
                    }
                }

                List<StorageLocation> items = new ArrayList<StorageLocation>();
                DecimalFormat df = new DecimalFormat("##0.00");

                {
                    // Worked case: total 64 GB and free 16 GB give 48 GB used and 75.00%. A size
                    // of -1 means unknown and leaves the summary empty; a total of 0 gives a NaN
                    // percentage, which fails percent >= 0, so only the size pair is shown.
                    long percentUseValue = -1;
                    long total = -1;
                    long free = -1;
                    double percent = -1;
                    String s = "";
                    File f = Environment.getExternalStorageDirectory();
                    total = DeviceInfo.externalTotalBytes();
                    free = DeviceInfo.externalFreeBytes();
                    if (total != -1 && free != -1) {
                        percentUseValue = total - free;
                        percent = (double) percentUseValue / (double) total * 100;
                    }
                    if (-1 != total && total >= 0) {
                        // When free is unknown, used stays -1 and is shown as 0, and percent stays
                        // -1 so no percentage is added.
                        percentUseValue = percentUseValue < 0 ? 0 : percentUseValue;
                        s = "(" + Formatter.formatFileSize(StartPageActivity.this, percentUseValue) + "/" + Formatter.formatFileSize(StartPageActivity.this, total) + ")";
                        if (percent >= 0) {
                            s += ", " + getString(R.string.used) + ":" + df.format(percent) + "%";
                        }
                    }
                    StorageLocation sl = new StorageLocation(StorageType.INNER_STORAGE, f.getName(), f.getAbsolutePath(), s);
                    items.add(sl);
                }

                // Secondary volumes follow the same summary rules, measured with
                // DeviceInfo.totalBytes and freeBytes on each volume root.
                for (File ff : extraStorages) {
                    long percentUseValue = -1;
                    long total = -1;
                    long free = -1;
                    double percent = -1;
                    String s = "";

                    total = DeviceInfo.totalBytes(ff);
                    free = DeviceInfo.freeBytes(ff);
                    if (total != -1 && free != -1) {
                        percentUseValue = total - free;
                        percent = (double) percentUseValue / (double) total * 100;
                    }
                    if (-1 != total && total >= 0) {
                        percentUseValue = percentUseValue < 0 ? 0 : percentUseValue;
                        s = "(" + Formatter.formatFileSize(StartPageActivity.this, percentUseValue) + "/" + Formatter.formatFileSize(StartPageActivity.this, total) + ")";
                        if (percent >= 0) {
                            s += ", " + getString(R.string.used) + ":" + df.format(percent) + "%";
                        }
                    }
                    StorageLocation sl = new StorageLocation(StorageType.EXTERNAL_STORAGE, ff.getName(), ff.getAbsolutePath(), s);
                    items.add(sl);
                }

                // OTG roots are listed one by one only on API 12 and later and only when they are
                // readable directories, yet the extra entry that opens showOtgDialog is added
                // whenever otgStorages is not empty.
                if (otgStorages.size() > 0) {
                    int versionSdk = Build.VERSION.SDK_INT;
                    if (versionSdk >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        for (File ff : otgStorages) {
                            if (ff.isDirectory() && ff.canRead()) {
                                long percentUseValue = -1;
                                long total = -1;
                                long free = -1;
                                double percent = -1;
                                String s = "";
                                total = DeviceInfo.totalBytes(ff);
                                free = DeviceInfo.freeBytes(ff);
                                if (total != -1 && free != -1) {
                                    percentUseValue = total - free;
                                    percent = (double) percentUseValue / (double) total * 100;
                                }
                                if (-1 != total && total >= 0) {
                                    percentUseValue = percentUseValue < 0 ? 0 : percentUseValue;
                                    s = "(" + Formatter.formatFileSize(StartPageActivity.this, percentUseValue) + "/" + Formatter.formatFileSize(StartPageActivity.this, total) + ")";
                                    if (percent >= 0) {
                                        s += ", " + getString(R.string.used) + ":" + df.format(percent) + "%";
                                    }
                                }
                                StorageLocation sl = new StorageLocation(StorageType.OTG_STORAGE, ff.getName(), ff.getAbsolutePath(), s);
                                items.add(sl);
                            }
                        }
                    }
                    String title = getString(R.string.otg_other_drives);
                    // Its empty path is never opened: the storage dialog listener sends this type
                    // to showOtgDialog instead.
                    StorageLocation sy = new StorageLocation(StorageType.OTG_STORAGE_POPUP, title, "", "");
                    items.add(sy);
                }
                showStorageDialog(items);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        } else if (whichAction == R.id.favoriate_tv) {
            // KitKat and later get the list popup, reloaded from the favorites store on each
            // click; older versions use the QuickAction menu, which showFavoriteMenu builds only
            // while favoriteMenu is null.
            if (kitKatReady) {
                showShortcutPopup(clickedView);
            } else {
                showFavoriteMenu();
                if (favoriteMenu != null) {
                    favoriteMenu.show(favoriteTv);
                }
            }
        } else if (whichAction == R.id.download_tv) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // The public Downloads path is tried first; if it is empty, three spellings of a
                // download folder under the storage root are tried, and if none exists the default
                // Downloads path is used anyway and checked for existence below.
                String downloadPath = FileUtils2.getPublicDirectoryPath(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? Environment.DIRECTORY_DOWNLOADS : "Download", "");

                if (TextUtils.isEmpty(downloadPath)) {
                    String[] dirNames = new String[] { "download", "Download", "DOWNLOAD" };
                    for (int i = 0; i < dirNames.length; i++) {
                        String candidate = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dirNames[i];
                        File ff = new File(candidate);
                        if (ff.exists() && ff.isDirectory()) {
                            downloadPath = candidate;
                            break;
                        }
                    }
                }
                if (TextUtils.isEmpty(downloadPath)) {
                    downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;
                }

                File file = new File(downloadPath);
                // chooseDownloadFolder returns null after showing a choice dialog; its callback
                // then opens the chosen folder, so nothing further happens here.
                file = chooseDownloadFolder(file, new ResultCallback<String>() {
                    @Override
                    public void accept(String selectedPath) {
                        Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
                        intent.putExtra("browserroot", selectedPath);
                        intent.putExtra("startpath", selectedPath);
                        startActivity(intent);
                    }
                });
                if (file != null) {
                    if (!file.exists()) {
                        ToastUtil.showToastWithDuration(this, String.format(getString(R.string.msg_noexist_folder), file.getAbsolutePath()), Toast.LENGTH_SHORT);
                        return;
                    }

                    Intent intent = new Intent(this, ScrollMain.class);
                    intent.putExtra("browserroot", file.getAbsolutePath());
                    intent.putExtra("startpath", file.getAbsolutePath());
                    startActivity(intent);
                }
            } else {
                ToastUtil.showToastResWithDuration(this, R.string.error_sdcard, Toast.LENGTH_SHORT);
            }
        } else if (whichAction == R.id.ftpserver_tv) {
            // kitKatReady selects the list popup; otherwise the QuickAction menu is built once and
            // kept for later clicks.
            if (kitKatReady) {
                showFtpPopup(clickedView);
                return;
            }

            if (ftpMenu == null)
                showFtpMenu();

            ftpMenu.show(clickedView);
        } else if (whichAction == R.id.systeminfo_tv) {
            Intent intent = new Intent(this, SystemInfoAct.class);
            startActivity(intent);
        } else if (whichAction == R.id.about_tv) {
            FileIntentHelper.showAppInfoDialog(this);
        } else if (whichAction == R.id.drawerCloseBtn) {
            exitApp();
        } else if (whichAction == R.id.drawerEditBtn) {
            launchShortcut(100);
        } else if (whichAction == R.id.httpserver_tv) {
            Intent intent = new Intent(this, HttpServerActivity.class);
            startActivity(intent);
        } else if (whichAction == R.id.processmgr_tv) {
            Intent intent = new Intent(this, ProcessManager.class);
            startActivity(intent);
        } else if (whichAction == R.id.app_layout) {
            Intent intent = new Intent(this, ApplicationManager.class);
            startActivity(intent);
        } else if (whichAction == R.id.system_tv) {
            Intent intent = new Intent(this, ScrollMain.class);
            String startpath = "/";
            intent.putExtra("browserroot", startpath);
            intent.putExtra("startpath", startpath);
            startActivity(intent);
        } else if (whichAction == R.id.sdcard_layout) {
            openSdCardRoot();
        } else if (whichAction == R.id.sdcarduse_tv) {
            Intent intent = new Intent(this, SDCardStatusActivity.class);
            startActivity(intent);
        } else if (whichAction == R.id.defaultapp_tv) {
            Intent intent = new Intent(this, DefaultAppTabActivity.class);
            startActivity(intent);
        } else if (whichAction == R.id.funItem_Layout) { // fun menu
            // With a drawer, the button opens it from the left edge, Gravity.LEFT being 3. Without
            // one, the cached QuickAction is shown unless the orientation changed since it was
            // built, in which case it is discarded and rebuilt.
            if (drawerLayout != null) {
                drawerLayout.openDrawer(3);
            } else {
                if (funItemMenu != null) {
                    int currentOrientation = 1;
                    try {
                        currentOrientation = getResources().getConfiguration().orientation;
                        // The layout's tag holds the orientation recorded when the menu was built
                        // or last shown.
                        Object tag = funItemLayout.getTag();
                        if (tag != null && tag instanceof Integer) {
                            int oldOrientation = (Integer) tag;
                            if (oldOrientation != currentOrientation) { // dismiss menu when screen rotated.
                                funItemMenu.dismiss();
                                funItemMenu = null;
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                    if (funItemMenu != null) { // menu not yet dismissed
                        funItemMenu.show(clickedView);
                        funItemLayout.setTag(currentOrientation);
                    }
                }

                // A null menu here means none was built yet or it was just discarded; with
                // kitKatReady the uncached list popup is used, otherwise showFunItemMenu builds
                // and shows a new menu.
                if (funItemMenu == null) {
                    if (kitKatReady) {
                        showPopupPicker(clickedView);
                        return;
                    }

                    showFunItemMenu();
                }
            }
        } else if (whichAction == R.id.rootexplorer_tv) {
            // AppSettings.autoHide records the choice to skip the root warning; ticking the box
            // also stores it in the "pref_checked_msg_root_browser" preference.
            if (!AppSettings.getInstance().autoHide) {
                // A one-element array lets the dialog write the checkbox state that the result
                // callback later reads.
                final boolean checked[] = new boolean[1];
                DialogHelper.showCheckBoxDialog(this, getString(R.string.notice_caption), getString(R.string.msg_root_user_only),
                        getString(R.string.noMoreSee_cb), checked, true, new TaskWithExtras() {
                            @Override
                            public void run(Object param) {
                                onResult((Boolean) param);
                            }

                            public void onResult(Boolean ok) {
                                if (ok != null && ok) {
                                    if (checked[0]) {
                                        AppSettings.getInstance().autoHide = true;
                                        PreferenceStore.setBoolean(StartPageActivity.this, "pref_checked_msg_root_browser", true);
                                    }
                                    openRootBrowser();
                                }
                            }
                        });
            } else {
                openRootBrowser();
            }
        } else if (whichAction == R.id.recyclebin_tv) {
            Intent intent = new Intent(this, RecycleBinActivity.class);
            startActivity(intent);
        } else if (whichAction == R.id.hiddenzone_tv) {
            // Without a saved password the user is asked to set one; SetupPasswordActivity answers
            // under request code 200, which onActivityResult handles.
            if (PasswordStore.getInstance().hasPassword()) {
                Intent intent = new Intent(this, HiddenZoneActivity.class);
                startActivity(intent);
            } else {
                DialogHelper.showConfirmDialog(this, getString(R.string.hidden_cabinet), String.format(getString(R.string.hidden_zone_require_pincode), getString(R.string.hidden_cabinet)),
                        new TaskWithExtras() {
                            @Override
                            public void run(Object param) {
                                if (!isFinishing()) {
                                    Intent intent = new Intent(StartPageActivity.this, SetupPasswordActivity.class);
                                    startActivityForResult(intent, 200);
                                }
                            }
                        });
            }
        }
    }

    /**
     * The pager is switched back to page 0 before the repeat check, so a swipe to page 1 always
     * snaps back even when the launch itself is suppressed.
     */
    private void openSdCardRoot() {
        viewPager.setCurrentItem(0, false);
        if (System.currentTimeMillis() - lastSdCardClick < 1000) { // prevent double click
            return;
        }
        lastSdCardClick = System.currentTimeMillis();
        requestPermission(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Opens the file browser at the given path.
     */
    public void requestPermission(String path) {
        // Any launch failure is logged, and its message, when there is one, is shown as a long
        // toast.
        try {
            Intent intent = new Intent(this, ScrollMain.class);
            String startpath = path;
            intent.putExtra("browserroot", startpath);
            intent.putExtra("startpath", startpath);
            startActivity(intent);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so onKeyDown can open the settings submenu from the hardware menu key.
        getMenuInflater().inflate(R.menu.startpage_menu, menu);
        optionsMenu = menu;

        try {
            // The overflow icon is mutated before the black multiply filter so other users of the
            // same drawable keep their colours.
            if (isLightTheme) {
                MenuItem item = menu.findItem(R.id.menu_setting_submenu);
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha, null);
                if (drawable != null) {
                    drawable = drawable.mutate();
                    drawable.setColorFilter(0xff000000, PorterDuff.Mode.MULTIPLY);
                    item.setIcon(drawable);
                }
            } else {
                MenuItem item = menu.findItem(R.id.menu_setting_submenu);
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha, null);
                if (drawable != null) {
                    item.setIcon(drawable);
                }
            }

            // The help entry is visible only when AppSettings korean2 is set, and search is hidden
            // below KitKat.
            if (AppSettings.getInstance().korean2) {
                menu.findItem(R.id.menu_help).setVisible(true);
            } else {
                menu.findItem(R.id.menu_help).setVisible(false);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                menu.findItem(R.id.menu_search).setVisible(false);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentHelper.applyLocaleOverride(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home button first; every other item, even an unknown id, is
        // reported as consumed.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
        case R.id.preference:
            Intent intent = new Intent(this, AllPreferences.class);
            startActivity(intent);
            break;
        case R.id.info:
            FileIntentHelper.showAppInfoDialog(this);
            break;
        case R.id.update:
            FileIntentHelper.openStoreDetails(this);
            break;
        case R.id.menu_help:
            Intent helpIntent = new Intent(this, HelpActivity.class);
            startActivity(helpIntent);
            break;
        case R.id.menu_search:
            Intent searchIntent = new Intent(this, MediaFileListActivity.class);
            searchIntent.putExtra("go_search_page", true);
            startActivity(searchIntent);
            break;
        default:
            break;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in this order: a visible showcase, the recent files panel, then an open
        // drawer; only when none applies does the activity close and exitApp run.
        if (showcaseView != null && showcaseView.isShowing()) {
            showcaseView.hide();
            showcaseView = null;
            return;
        }
        if (recentAppsHelper != null) {
            boolean result = recentAppsHelper.handleBackPressed();
            if (result) {
                return;
            }
        }

        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return;
        }

        // A failing super.onBackPressed is logged, and exitApp still runs afterwards.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        exitApp();
    }

    /**
     * Clears ImageViewerApp.initialized; when the unzip service is bound and ready it is unbound
     * and the activity finishes, otherwise AppRestarter is tried and the activity finishes only if
     * that returns false.
     */
    private void exitApp() {
        ImageViewerApp.initialized.set(false);

        if (UnZipServiceManager.getInstance() != null && UnZipServiceManager.getInstance().isBound() && UnZipServiceManager.getInstance().isReady()) {
            UnZipServiceManager.getInstance().unbindService();
            finish();
        } else {
            if (AppRestarter.restartApplication(this)) {
                return;
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the direct browser launch from onInitComplete, so its return closes the
        // start page; request 2 is the tool editor, whose OK result reloads the drawer list.
        if (requestCode == 1) {
            finish();
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            if (!isFinishing() && drawerLayout != null) {
                loadDrawerList();
            }
        } else if (requestCode == 200 && RESULT_OK == resultCode && data != null
                && StringUtils.isNotEmpty(data.getStringExtra("save_pin_code"))) {
            // A newly set PIN returned by SetupPasswordActivity can be sent by mail after
            // confirmation; resolveActivity skips the launch when no app can take the intent.
            final String saved = data.getStringExtra("save_pin_code");
            DialogHelper.showConfirmDialog(this, getString(R.string.hidden_cabinet), getString(R.string.hidden_zone_pincode_send_to_youremail),
                    new TaskWithExtras() {
                        @Override
                        public void run(Object param) {
                            if (!isFinishing()) {
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.hidden_zone_pincode_email_title));
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, "PinCode: " + saved);

                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is always consumed; when the options menu exists, the settings submenu
        // opens 300 ms later through a post on the scroll view, unless the activity is finishing
        // by then.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    try {
                        if (optionsMenu != null) {
                            scrollView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    try {
                                        optionsMenu.performIdentifierAction(R.id.menu_setting_submenu, 0);
                                    } catch (Exception e) {
                                        ErrorLogger.logException(e);
                                    }
                                }
                            }, 300);
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The toast is posted with runOnUiThread so it works whichever thread delivers the result; an
     * empty message or a finishing activity shows nothing.
     */
    private void clearCache() {
        CacheCleaner.clearCache(new Callback2<Boolean, String>() {
            @Override
            public void accept(Boolean result, final String message) {
                if (!isFinishing() && StringUtils.isNotEmpty(message)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToastWithDuration(StartPageActivity.this, message, Toast.LENGTH_LONG);
                        }
                    });
                }
            }
        });
    }

    /**
     * apply() writes the preference asynchronously; these three helpers are called from
     * UpdateCheckThread.
     */
    private void saveLastUpdateTime(long updateTime) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putLong(updateTimeKey, updateTime);
        editor.apply();
    }

    private void saveNeedUpdate(boolean needUpdate) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(needUpdateKey, needUpdate);
        editor.apply();
    }

    private void saveServerVersion(int serverVersion) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // The int version is stored with putLong, so it has to be read back as a long.
        editor.putLong(serverVersionKey, serverVersion);
        editor.apply();
    }

    /**
     * Builds the pre-KitKat FTP menu, which handleAction keeps reusing; the listener matches
     * QUICK_CLIENT and QUICK_SERVER by action id, not by position.
     */
    private void showFtpMenu() {
        ActionItem ftpClientItem = new ActionItem(QUICK_CLIENT, getString(R.string.startpage_ftpclient), getResources().getDrawable(R.drawable.ftp_client));
        ActionItem ftpServerItem = new ActionItem(QUICK_SERVER, getString(R.string.startpage_ftpserver), getResources().getDrawable(R.drawable.ftp_server));

        ftpServerItem.setSelected(true);
        ftpClientItem.setSelected(true);

        ftpMenu = new QuickAction(this, 0);

        ftpMenu.addActionItem(ftpClientItem);
        ftpMenu.addActionItem(ftpServerItem);

        ftpMenu.setOnItemClickListener(new QuickAction.OnItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                ftpMenu.getActionItem(pos);
                if (actionId == QUICK_CLIENT) {
                    Intent intent = new Intent(StartPageActivity.this, FtpSelectServerActivity.class);
                    startActivity(intent);
                    ftpMenu.dismiss();
                } else if (actionId == QUICK_SERVER) {
                    Intent intent = new Intent(StartPageActivity.this, FTPServerControlActivity.class);
                    startActivity(intent);
                    ftpMenu.dismiss();
                }
            }
        });

        ftpMenu.setOutsideTouchListener(new QuickAction.DismissCallback() {
            @Override
            public void onDismissed() {
            }
        });
    }

    /**
     * The width starts at 70% of the screen, for example 756 px on a 1080 px screen, and is then
     * reused from ftpPopupWidth. Position 0 opens the FTP client server list and position 1 the
     * FTP server control.
     */
    private void showFtpPopup(View parent) {
        ArrayList<String> items = new ArrayList<String>();
        items.add(getString(R.string.startpage_ftpclient));
        items.add(getString(R.string.startpage_ftpserver));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, items);

        int width = ftpPopupWidth;
        if (width == 0) {
            width = (int) (DisplayUtil.getScreenWidth(this) * 0.7);
        }

        final ListPopupWindow popup = new ListPopupWindow(this);
        popup.setAdapter(adapter);
        popup.setWidth(ListPopupWindow.WRAP_CONTENT);
        popup.setHeight(ListPopupWindow.WRAP_CONTENT);
        popup.setAnchorView(parent);
        popup.setModal(true);
        try {
            // The outline background replaces the default only when that default is a
            // GradientDrawable; failures keep the default background.
            if (popup.getBackground() instanceof GradientDrawable) {
                if (popupBackground == null) {
                    popupBackground = ViewUtil.createOutlineDrawable(this, popup.getBackground());
                }
                if (popupBackground != null) {
                    popup.setBackgroundDrawable(popupBackground);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        if (width > 0) {
            ftpPopupWidth = width;
            popup.setContentWidth(width);
        }
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    Intent intent = new Intent(StartPageActivity.this, FtpSelectServerActivity.class);
                    startActivity(intent);
                } else if (position == 1) {
                    Intent intent = new Intent(StartPageActivity.this, FTPServerControlActivity.class);
                    startActivity(intent);
                }
                popup.dismiss();
            }
        });

        popup.show();
    }

    /**
     * Loads the tool list and shows the menu anchored to funItemLayout when it arrives, storing
     * the current orientation in the layout's tag so handleAction can discard it after rotation.
     * Action id 100 is appended as the edit entry, and the loaded list is cleared in finally.
     */
    private void showFunItemMenu() {
        if (itemLoader != null && itemLoader.isLoading()) {
            return;
        }

        itemLoader = new AccessoryLoader(this);
        itemLoader.startLoading(new ResultCallback<List<ActionItem>>() {
            @Override
            public void accept(List<ActionItem> list) {
                try {
                    if (isFinishing()) {
                        return;
                    } else {
                        int currentOrientation = 1;
                        try {
                            currentOrientation = getResources().getConfiguration().orientation;
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                        funItemLayout.setTag(currentOrientation);

                        funItemMenu = new QuickAction(StartPageActivity.this, 1);
                        for (ActionItem item : list) {
                            funItemMenu.addActionItem(item);
                        }

                        ActionItem editAction = new ActionItem(100, getString(R.string.menu_item_edit), getResources().getDrawable(R.drawable.tools_setting_48));
                        funItemMenu.addActionItem(editAction);

                        funItemMenu.setOnItemClickListener(new QuickAction.OnItemClickListener() {
                            @Override
                            public void onItemClick(QuickAction source, int pos, int actionId) {
                                // A chosen tool launches and the menu is discarded, so the next
                                // click loads the list again.
                                launchShortcut(actionId);

                                if (funItemMenu != null) {
                                    funItemMenu.dismiss();
                                    funItemMenu = null;
                                }
                            }
                        });

                        funItemMenu.setOutsideTouchListener(new QuickAction.DismissCallback() {
                            @Override
                            public void onDismissed() {
                            }
                        });

                        funItemMenu.show(funItemLayout);
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                } finally {
                    if (list != null) {
                        list.clear();
                    }
                }
            }
        });
    }

    /**
     * Shows the same tool list as showFunItemMenu in a list popup; ids 11, 100, 20, 24 and 23 get
     * white icons and every other id gets an icon resource of 0.
     */
    private void showPopupPicker(final View parent) {
        if (itemLoader != null && itemLoader.isLoading()) { // prevent double click
            return;
        }

        itemLoader = new AccessoryLoader(this);
        itemLoader.startLoading(new ResultCallback<List<ActionItem>>() {
            @Override
            public void accept(final List<ActionItem> list) {
                try {
                    if (isFinishing()) {
                        return;
                    } else {
                        // The edit entry is appended to the loaded list itself, so popup positions
                        // and list indexes match one to one.
                        list.add(new ActionItem(100, getString(R.string.menu_item_edit), getResources().getDrawable(R.drawable.tools_setting_48)));

                        ArrayList<PopupItem> items = new ArrayList<PopupItem>();
                        for (ActionItem item : list) {
                            if (item.getActionId() == 11) {
                                items.add(new PopupItem(item.getTitle(), R.drawable.tool_calendar_white));
                            } else if (item.getActionId() == 100) {
                                items.add(new PopupItem(item.getTitle(), R.drawable.tool_setting_white));
                            } else if (item.getActionId() == 20) {
                                items.add(new PopupItem(item.getTitle(), R.drawable.tool_text_white));
                            } else if (item.getActionId() == 24) {
                                items.add(new PopupItem(item.getTitle(), R.drawable.tool_spray_white));
                            } else if (item.getActionId() == 23) {
                                items.add(new PopupItem(item.getTitle(), R.drawable.tool_spoiler_white));
                            } else {
                                items.add(new PopupItem(item.getTitle(), 0));
                            }
                        }

                        ListPopupTextIconAdapter adapter = new ListPopupTextIconAdapter(StartPageActivity.this, items);
                        int width = shortcutPopupWidth;
                        if (width == 0) {
                            width = (int) (DisplayUtil.getScreenWidth(StartPageActivity.this) * 0.7);
                        }
                        final ListPopupWindow popup = new ListPopupWindow(StartPageActivity.this);
                        popup.setAdapter(adapter);
                        popup.setWidth(ListPopupWindow.WRAP_CONTENT);
                        popup.setHeight(ListPopupWindow.WRAP_CONTENT);
                        popup.setAnchorView(parent);
                        popup.setModal(true);
                        if (width > 0) {
                            shortcutPopupWidth = width;
                            popup.setContentWidth(width);
                        }
                        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // A click clears the list, so any later click on the same popup
                                // fails this bounds check and only dismisses it.
                                if (position >= 0 && position < list.size()) {
                                    ActionItem item = list.get(position);
                                    launchShortcut(item.getActionId());

                                    list.clear();
                                }
                                popup.dismiss();
                            }
                        });

                        popup.show();
                    }
                } catch (Exception e) {
                    // On failure the loaded list is cleared here, because this path has no finally
                    // block.
                    ErrorLogger.logException(e);
                    if (list != null) {
                        list.clear();
                    }
                }
            }
        });
    }

    /**
     * Maps a tool id to its screen; ids not listed do nothing. Ids 14, 16 and 27 open separately
     * installed packages by explicit component with "extra_no_advertise", and show a store dialog
     * when the package is missing. Id 100 opens the tool editor with request code 2.
     */
    private void launchShortcut(int shortcutId) {
        int actionId = shortcutId;
        if (actionId == 11) {
            Intent intent = new Intent(this, PhotoAlbumTabActivity.class);
            startActivity(intent);
        } else if (actionId == 14) {
            if (!FileIntentHelper.hasPackageInfo(this, "org.dalvero.photomap")) {
                ErrorLogger.logMessage("Zipper", "not found photo map");
                // This icon is replaced by the later setIcon call, which picks the info icon
                // variant for the current theme.
                AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this).setTitle(R.string.notice_caption).setMessage(R.string.msg_no_install_photomap);
                builder.setIcon(android.R.drawable.ic_menu_help);
                DialogInterface.OnClickListener marketHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // Both dialog buttons share this handler; only the positive one opens the
                        // store page.
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            Uri uri = Uri.parse("market://details?id=org.dalvero.photomap");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                // The store page is started without history, so it does not remain
                                // in the back stack after the user leaves it.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                ToastUtil.showToastWithDuration(StartPageActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                };
                builder.setPositiveButton(R.string.go_market_btn, marketHandler);
                builder.setNegativeButton(R.string.ignore_btn, marketHandler);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                int icon = DialogHelper.getInfoIcon(0);
                if (ThemeUtils.isLightTheme(this)) {
                    icon = DialogHelper.getInfoIcon(2);
                }
                builder.setIcon(icon);
                builder.show();
            } else {
                try {
                    Intent intentMain = new Intent();
                    intentMain.setComponent(new ComponentName("org.dalvero.photomap", "org.dalvero.zipperplus.photomap.PhotoMap2"));
                    intentMain.putExtra("extra_no_advertise", true);
                    startActivity(intentMain);
                } catch (ActivityNotFoundException e) {
                    ErrorLogger.logException(e);
                    if (StringUtils.isNotEmpty(e.getMessage())) {
                        ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_LONG);
                    }
                }
            }
        } else if (actionId == 15) {
            Intent intent = new Intent(this, ImagePreViewActivity.class);
            startActivity(intent);
        } else if (actionId == 16) {
            if (!FileIntentHelper.hasPackageInfo(this, "joa.zipper.editor")) {
                ErrorLogger.logMessage("Zipper", "not found abc editor");
                AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this).setTitle(R.string.notice_caption).setMessage(R.string.msg_no_install_texteditor);
                builder.setIcon(android.R.drawable.ic_menu_help);
                DialogInterface.OnClickListener marketHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            Uri uri = Uri.parse("market://details?id=joa.zipper.editor");
                            Intent intentMarket = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                intentMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(intentMarket);
                            } catch (ActivityNotFoundException e) {
                                ToastUtil.showToastWithDuration(StartPageActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                };
                builder.setPositiveButton(R.string.go_market_btn, marketHandler);
                builder.setNegativeButton(R.string.ignore_btn, marketHandler);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                int icon = DialogHelper.getInfoIcon(0);
                if (ThemeUtils.isLightTheme(this)) {
                    icon = DialogHelper.getInfoIcon(2);
                }
                builder.setIcon(icon);
                builder.show();
            } else {
                Intent intentMain = new Intent();
                intentMain.setComponent(new ComponentName("joa.zipper.editor", "joa.zipper.editor.Main"));
                intentMain.putExtra("extra_no_advertise", true);
                startActivity(intentMain);
            }
        } else if (actionId == 17) {
            // Honeycomb and later get the faster comic viewer; older versions use the basic one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Intent intent = new Intent(this, ComicViewerFastActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ComicViewerActivity.class);
                startActivity(intent);
            }
        } else if (actionId == 20) {
            Intent intent = new Intent(this, ActText.class);
            startActivity(intent);
        } else if (actionId == 18) {
            MediaScanUtil.showScanDialog(this);
        } else if (actionId == 19) {
            String msg = getString(R.string.clear_cache_warn);
            // Cache clearing starts only after a yes answer; the result arrives through
            // clearCache's callback.
            DialogHelper.showYesNoDialogSimple(this, getString(R.string.warning), msg, new TaskWithExtras() {
                @Override
                public void run(Object param) {
                    onResult((Boolean) param);
                }

                public void onResult(Boolean ok) {
                    if (ok) {
                        clearCache();
                    }
                }
            });
        } else if (actionId == 21) {
            // AppSettings.confirmDelete records the choice to skip this notice; ticking the box
            // also persists it under "pref_checked_msg_transport_act".
            if (!AppSettings.getInstance().confirmDelete) {
                final boolean checked[] = new boolean[1];
                DialogHelper.showCheckBoxDialog(this, getString(R.string.notice_caption), getString(R.string.msg_exp_file_transport_act),
                        getString(R.string.noMoreSee_cb), checked, true, new TaskWithExtras() {
                            @Override
                            public void run(Object param) {
                                onResult((Boolean) param);
                            }

                            public void onResult(Boolean ok) {
                                if (ok != null && ok) {
                                    if (checked[0]) {
                                        AppSettings.getInstance().confirmDelete = true;
                                        PreferenceStore.setBoolean(StartPageActivity.this, "pref_checked_msg_transport_act", true);
                                    }
                                    Intent intent = new Intent(StartPageActivity.this, TransportMainActivity.class);
                                    startActivity(intent);
                                }
                            }
                        });
            } else {
                Intent intent = new Intent(StartPageActivity.this, TransportMainActivity.class);
                startActivity(intent);
            }
        } else if (actionId == 22) {
            Intent intent = new Intent(this, FolderCompareWrapperAct.class);
            startActivity(intent);
        } else if (actionId == 23) {
            Intent intent = new Intent(this, PhotoColorPickerActivity.class);
            startActivity(intent);
        } else if (actionId == 24) {
            Intent intent = new Intent(this, FingerPaintListActivity.class);
            startActivity(intent);
        } else if (actionId == 25) {
            Intent intent = new Intent(this, MemoWidgetMainAct.class);
            startActivity(intent);
        } else if (actionId == 29) {
            // Honeycomb and later use the second to-do configuration screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Intent intent = new Intent(this, ToDoWidgetConfigTab2.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ToDoWidgetConfigTab.class);
                startActivity(intent);
            }
        } else if (actionId == 30) {
            Intent intent = new Intent(this, CalcMain.class);
            startActivity(intent);
        } else if (actionId == 36) {
            Intent intent = new Intent(this, ConverterMainActivity.class);
            startActivity(intent);
        } else if (actionId == 31) {
            Intent intent = new Intent(this, UltimateStopwatchActivity.class);
            startActivity(intent);
        } else if (actionId == 32) {
            Intent intent = new Intent(this, DateCalcMainActivity.class);
            startActivity(intent);
        } else if (actionId == 26) {
            Intent intent = new Intent(this, SmbSelectAccountAct.class);
            startActivity(intent);
        } else if (actionId == 27) {
            if (!FileIntentHelper.hasPackageInfo(this, "org.dalvero.purchasedapp")) {
                ErrorLogger.logMessage("Zipper", "not found photo map");
                AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this).setTitle(R.string.notice_caption).setMessage(R.string.msg_no_install_paidapps);
                builder.setIcon(android.R.drawable.ic_menu_help);
                DialogInterface.OnClickListener marketHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            Uri uri = Uri.parse("market://details?id=org.dalvero.purchasedapp");
                            Intent intentMarket = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                intentMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(intentMarket);
                            } catch (ActivityNotFoundException e) {
                                ToastUtil.showToastWithDuration(StartPageActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                };
                builder.setPositiveButton(R.string.go_market_btn, marketHandler);
                builder.setNegativeButton(R.string.ignore_btn, marketHandler);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                int icon = DialogHelper.getInfoIcon(0);
                if (ThemeUtils.isLightTheme(this)) {
                    icon = DialogHelper.getInfoIcon(2);
                }
                builder.setIcon(icon);
                builder.show();
            } else {
                Intent intentMain = new Intent();
                intentMain.setComponent(new ComponentName("org.dalvero.purchasedapp", "org.dalvero.purchasedapp.PurchaseMainActivity"));
                intentMain.putExtra("extra_no_advertise", true);
                startActivity(intentMain);
            }
        } else if (actionId == 28) {
            // Marshmallow and later open the runtime permission screen; older versions open the
            // shortcut-based manager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(this, AppPermActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, PermissionMgrShortCutAct.class);
                startActivity(intent);
            }
        } else if (actionId == 33) {
            Intent intent = new Intent(this, CreateShortCutActivity.class);
            startActivity(intent);
        } else if (actionId == 34) {
            Intent intent = new Intent(this, CompassActivity.class);
            startActivity(intent);
        } else if (actionId == 35) {
            Intent intent = new Intent(this, LevelActivity.class);
            startActivity(intent);
        } else if (actionId == 39) {
            Intent intent = new Intent(this, MineCraftUtilMainActivity.class);
            startActivity(intent);
        } else if (actionId == 37) {
            Intent intent = new Intent(this, NetScanActivity.class);
            startActivity(intent);
        } else if (actionId == 38) {
            Intent intent = new Intent(this, SDCardOptimizerAct.class);
            startActivity(intent);
        } else if (actionId == 12) {
            Intent intent = new Intent(this, GifChooserActivity.class);
            startActivity(intent);
        } else if (actionId == 40) {
            Intent intent = new Intent(this, ProtactorActivity.class);
            startActivity(intent);
        } else if (actionId == 41) {
            Intent intent = new Intent(this, RulerMainActivity.class);
            startActivity(intent);
        } else if (actionId == 42) {
            Intent intent = new Intent(this, ConvertImgFormatActivity.class);
            startActivity(intent);
        } else if (actionId == 100) {
            Intent intent = new Intent(this, AccessoryEditActivity.class);
            startActivityForResult(intent, 2);

            // Opening the editor also discards the tool menu, so it is rebuilt with the edited
            // list next time.
            if (funItemMenu != null) {
                funItemMenu.dismiss();
                funItemMenu = null;
            }
        }
    }

    /**
     * Builds the pre-KitKat favorite menu in saved order. Each entry's action id is its list index
     * and its priority encodes the kind: 1 photo (id -1), 2 music (id -2), 3 folder (id 0 or
     * more), 5 the edit entry; the description carries the path the listener opens.
     */
    private void showFavoriteMenu() {
        if (favoriteMenu == null) {
            FavoriteDao dao = new FavoriteDao(ImageViewerApp.favoriteManager);
            Vector<FavoriteItem> list = dao.loadItems(0, 0);
            // Loading may take long enough for the activity to finish, in which case no menu is
            // built.
            if (isFinishing()) {
                return;
            }
            FavoriteActivity.sortBySavedOrder(list);
            if (isFinishing()) {
                return;
            }
            favoriteMenu = new QuickAction(this, 1);

            for (int i = 0; i < list.size(); i++) {
                FavoriteItem item = list.get(i);
                ActionItem action = null;
                if (item.id < 0) {
                    if (item.id == -1) {
                        action = new ActionItem(i, getString(R.string.photo), getResources().getDrawable(R.drawable.fav_photo));
                        action.setPriority(1);
                    } else if (item.id == -2) {
                        action = new ActionItem(i, getString(R.string.search_type_music), getResources().getDrawable(R.drawable.fav_music));
                        action.setPriority(2);
                    }
                } else {
                    action = new ActionItem(i, item.name, getResources().getDrawable(R.drawable.fav_folder));
                    action.setPriority(3);
                }
                action.setSelected(true);
                action.setDescription(item.path);
                favoriteMenu.addActionItem(action);
            }
            // The entries now live in the menu, so the loaded list is cleared.
            list.clear();

            ActionItem editAction = new ActionItem(-1, "[ " + getString(R.string.edit) + " ]     ", getResources().getDrawable(R.drawable.fav_edit));
            editAction.setSelected(true);
            editAction.setDescription("");
            editAction.setPriority(5);
            favoriteMenu.addActionItem(editAction);

            favoriteMenu.setOnItemClickListener(new QuickAction.OnItemClickListener() {
                @Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
                    ActionItem actionItem = favoriteMenu.getActionItem(pos);

                    // The priority set above tells the edit entry from folders; other entries with
                    // an empty path only close the menu.
                    int type = actionItem.getPriority();
                    if (type == 5) {
                        Intent intent = new Intent(StartPageActivity.this, FavoriteActivity.class);
                        startActivity(intent);
                    } else {
                        String path = actionItem.getDescription();
                        if (!TextUtils.isEmpty(path)) {
                            File file = new File(path);
                            if (!file.exists() || !file.isDirectory()) {
                                String message = String.format(getString(R.string.msg_noexist_folder), actionItem.getTitle());
                                ToastUtil.showToastWithDuration(StartPageActivity.this, message, Toast.LENGTH_SHORT);
                            } else {
                                Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
                                final String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                                // Photo and music favorites use the folder itself as browser root;
                                // ordinary folders use the primary or secondary storage that
                                // contains them, or "/" otherwise, while startpath stays at the
                                // folder.
                                if (type == 1 || type == 2) { // photo or music favorite
                                    intent.putExtra("browserroot", file.getAbsolutePath());
                                } else {
                                    if (type == 4) {
                                        intent.putExtra("browserroot", file.getAbsolutePath());
                                    } else {
                                        if (DeviceInfo.isOnExternalStorage(file)) {
                                            intent.putExtra("browserroot", sdPath);
                                        } else if (DeviceInfo.isOnSecondaryStorage(file)) {
                                            intent.putExtra("browserroot", DeviceInfo.getSecondaryStoragePath());
                                        } else {
                                            intent.putExtra("browserroot", "/");
                                        }
                                    }
                                }
                                intent.putExtra("startpath", file.getAbsolutePath());
                                startActivity(intent);
                            }
                        }
                    }
                    favoriteMenu.dismiss();
                }
            });

            favoriteMenu.setOutsideTouchListener(new QuickAction.DismissCallback() {
                @Override
                public void onDismissed() {
                }
            });
        }
    }

    /**
     * Reloads favorites on every click, appends a synthetic edit entry with id -3 and no path, and
     * maps ids to themed icons: -1 image, -2 music, -3 settings, anything else folder.
     */
    private void showShortcutPopup(View parent) {
        FavoriteDao dao = new FavoriteDao(ImageViewerApp.favoriteManager);
        final Vector<FavoriteItem> list = dao.loadItems(0, 0);
        if (isFinishing()) {
            return;
        }
        FavoriteActivity.sortBySavedOrder(list);

        if (!FileIntentHelper.isActivityAlive(this)) {
            return;
        }

        list.add(new FavoriteItem(-3, getString(R.string.edit), null));

        ArrayList<PopupItem> favoriteItems = new ArrayList<PopupItem>();
        if (isLightTheme) {
            for (FavoriteItem item : list) {
                if (item.id == -1) {
                    favoriteItems.add(new PopupItem(item.name, R.drawable.tool_image_black));
                } else if (item.id == -2) {
                    favoriteItems.add(new PopupItem(item.name, R.drawable.tool_music_black));
                } else if (item.id == -3) { // setting
                    favoriteItems.add(new PopupItem(item.name, R.drawable.tool_setting_black));
                } else {
                    favoriteItems.add(new PopupItem(item.name, R.drawable.tool_folder_black));
                }
            }
        } else {
            for (FavoriteItem item : list) {
                if (item.id == -1) {
                    favoriteItems.add(new PopupItem(item.name, R.drawable.tool_image_white));
                } else if (item.id == -2) {
                    favoriteItems.add(new PopupItem(item.name, R.drawable.tool_music_white));
                } else if (item.id == -3) { // setting
                    favoriteItems.add(new PopupItem(item.name, R.drawable.tool_setting_white));
                } else {
                    favoriteItems.add(new PopupItem(item.name, R.drawable.tool_folder_white));
                }
            }
        }
        ListPopupTextIconAdapter adapter = new ListPopupTextIconAdapter(this, favoriteItems);

        int width = favoritePopupWidth;
        if (width == 0) {
            width = (int) (DisplayUtil.getScreenWidth(this) * 0.7);
        }

        final ListPopupWindow popup = new ListPopupWindow(this);
        popup.setAdapter(adapter);
        popup.setWidth(ListPopupWindow.WRAP_CONTENT);
        popup.setHeight(ListPopupWindow.WRAP_CONTENT);
        popup.setAnchorView(parent);
        popup.setModal(true);
        try {
            if (popup.getBackground() instanceof GradientDrawable) {
                if (popupBackground == null) {
                    popupBackground = ViewUtil.createOutlineDrawable(this, popup.getBackground());
                }
                if (popupBackground != null) {
                    popup.setBackgroundDrawable(popupBackground);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        if (width > 0) {
            favoritePopupWidth = width;
            popup.setContentWidth(width);
        }
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks resolve against the list this popup was built from; the edit entry has no
                // path and so reaches the id -3 branch.
                if (position >= 0 && position < list.size()) {
                    final FavoriteItem item = list.get(position);
                    if (StringUtils.isNotEmpty(item.path)) {
                        File file = new File(item.path);
                        if (!file.exists() || !file.isDirectory()) {
                            String message = String.format(getString(R.string.msg_noexist_folder), item.name);
                            ToastUtil.showToastWithDuration(StartPageActivity.this, message, Toast.LENGTH_SHORT);
                        } else {
                            Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
                            final String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                            // For the photo favorite, chooseDcimFolder returns null once it has
                            // shown a storage choice; its callback opens the chosen folder, so
                            // this popup just closes.
                            if (item.id == -1) {
                                // the DCIM folder may exist on more than one storage
                                file = chooseDcimFolder(file, new ResultCallback<String>() {
                                    @Override
                                    public void accept(String selectedPath) {
                                        Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
                                        intent.putExtra("browserroot", selectedPath);
                                        intent.putExtra("startpath", selectedPath);
                                        startActivity(intent);
                                    }
                                });
                                if (file == null) {
                                    popup.dismiss();
                                    return;
                                }
                                String s = file.getAbsolutePath();
                                intent.putExtra("browserroot", s);
                            } else if (item.id == -2) {
                                intent.putExtra("browserroot", file.getAbsolutePath());
                            } else {
                                // Ordinary folders get the storage that contains them as browser
                                // root, or "/" when neither storage does.
                                if (DeviceInfo.isOnExternalStorage(new File(item.path))) {
                                    intent.putExtra("browserroot", sdPath);
                                } else if (DeviceInfo.isOnSecondaryStorage(new File(item.path))) {
                                    intent.putExtra("browserroot", DeviceInfo.getSecondaryStoragePath());
                                } else {
                                    intent.putExtra("browserroot", "/");
                                }
                            }
                            intent.putExtra("startpath", file.getAbsolutePath());
                            startActivity(intent);
                        }
                    } else if (item.id == -3) { // setting
                        Intent intent = new Intent(StartPageActivity.this, FavoriteActivity.class);
                        startActivity(intent);
                    }
                }
                popup.dismiss();
            }
        });

        // The popup is shown only while the activity is still alive; show failures are logged.
        if (FileIntentHelper.isActivityAlive(this)) {
            try {
                popup.show();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Fills the drawer with the tool list, showing the progress bar while loading.
     * StartPageItemBuilder turns the ActionItems into PopupItems whose value is the tool id passed
     * to launchShortcut; it runs on first drawer open and after the tool editor returns OK.
     */
    private void loadDrawerList() {
        if (itemLoader != null && itemLoader.isLoading()) {
            return;
        }
        loadingProgress.setVisibility(View.VISIBLE);

        itemLoader = new AccessoryLoader(this);
        itemLoader.startLoading(new ResultCallback<List<ActionItem>>() {
            @Override
            public void accept(List<ActionItem> list) {
                if (!isFinishing()) {
                    loadingProgress.setVisibility(View.GONE);
                    if (list != null) {
                        ArrayList<PopupItem> items = new ArrayList<PopupItem>();
                        StartPageItemBuilder builder = new StartPageItemBuilder();
                        builder.addIconItems(StartPageActivity.this, isLightTheme, list, items);

                        drawerAdapter = new DrawerAdapter(items);
                        drawerMenuLv.setAdapter(drawerAdapter);
                        drawerMenuLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if (position >= 0 && position < drawerAdapter.getCount()) {
                                    PopupItem item = (PopupItem) drawerAdapter.getItem(position);
                                    launchShortcut(item.value);
                                }
                            }
                        });
                        // New contents start at the top, so the up arrow is hidden until the user
                        // scrolls again.
                        drawerMenuLv.setSelectionFromTop(0, 0);
                        drawerUpIv.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Returns the folder to open, or null after showing a choice. On KitKat and later with at
     * least two volumes, DCIM is checked on the first two: both present shows a dialog and returns
     * null, only the second returns that folder, otherwise the given file comes back unchanged.
     */
    private File chooseDcimFolder(File file, final ResultCallback<String> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final ArrayList paths = new ArrayList();
            paths.addAll(DeviceInfo.getStorageVolumes(true));
            if (paths.size() > 1 && !isFinishing()) {
                File firstDir = new File((String) paths.get(0), Environment.DIRECTORY_DCIM);
                File secondDir = new File((String) paths.get(1), Environment.DIRECTORY_DCIM);
                // paths is reused to hold only existing DCIM folders, so when both exist index 0
                // is the first volume and index 1 the second, matching the internal and external
                // dialog labels.
                paths.clear();
                boolean hasFirst = false;
                if (firstDir.exists() && firstDir.isDirectory()) {
                    paths.add(firstDir.getAbsolutePath());
                    hasFirst = true;
                }
                boolean hasSecond = false;
                if (secondDir.exists() && secondDir.isDirectory()) {
                    paths.add(secondDir.getAbsolutePath());
                    hasSecond = true;
                }
                if (hasFirst && hasSecond) {
                    // A selectedIndex of -1 means the remembered choice is not loaded yet in this
                    // process; it is read from "fb_choosed_dcim_folder" with 0 as default and
                    // preselected in the dialog.
                    if (AppSettings.getInstance().selectedIndex == -1) {
                        AppSettings.getInstance().selectedIndex = PreferenceStore.getInt3(this, "fb_choosed_dcim_folder", 0);
                    }
                    int iconTheme = isLightTheme ? 2 : 0;
                    AutoDismissChoiceDialog.create(this, "",
                            new String[] { getString(R.string.sdopt_internal_sd_card), getString(R.string.sdopt_external_sd_card) },
                            new int[] { DialogHelper.getPhoneIcon48(iconTheme), DialogHelper.getSdStorageIcon48(iconTheme) },
                            AppSettings.getInstance().selectedIndex,
                            new TaskWithExtras() {
                                @Override
                                public void run(Object param) {
                                    onResult((Integer) param);
                                }

                                public void onResult(Integer which) {
                                    // A valid choice is saved to the preference and to AppSettings
                                    // before the callback opens it; out-of-range or null answers
                                    // do nothing.
                                    if (which != null && !isFinishing() && which.intValue() >= 0 && which.intValue() < paths.size()) {
                                        PreferenceStore.setInt(StartPageActivity.this, "fb_choosed_dcim_folder", which.intValue());
                                        AppSettings.getInstance().selectedIndex = which;
                                        String selectedPath = (String) paths.get(which);
                                        callback.accept(selectedPath);
                                    }
                                }
                            });
                    file = null;
                } else if (hasSecond) {
                    file = secondDir;
                }
            }
        }
        return file;
    }

    /**
     * Same rules as chooseDcimFolder for the Downloads folder, remembering the choice in
     * AppSettings.focusIndex and the "fb_choosed_download_folder" preference.
     */
    private File chooseDownloadFolder(File file, final ResultCallback<String> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final ArrayList paths = new ArrayList();
            paths.addAll(DeviceInfo.getStorageVolumes(true));
            if (paths.size() > 1 && !isFinishing()) {
                File firstDir = new File((String) paths.get(0), Environment.DIRECTORY_DOWNLOADS);
                File secondDir = new File((String) paths.get(1), Environment.DIRECTORY_DOWNLOADS);
                paths.clear();
                boolean hasFirst = false;
                if (firstDir.exists() && firstDir.isDirectory()) {
                    paths.add(firstDir.getAbsolutePath());
                    hasFirst = true;
                }
                boolean hasSecond = false;
                if (secondDir.exists() && secondDir.isDirectory()) {
                    paths.add(secondDir.getAbsolutePath());
                    hasSecond = true;
                }
                if (hasFirst && hasSecond) {
                    if (AppSettings.getInstance().focusIndex == -1) {
                        AppSettings.getInstance().focusIndex = PreferenceStore.getInt3(this, "fb_choosed_download_folder", 0);
                    }
                    int iconTheme = isLightTheme ? 2 : 0;
                    AutoDismissChoiceDialog.create(this, "",
                            new String[] { getString(R.string.sdopt_internal_sd_card), getString(R.string.sdopt_external_sd_card) },
                            new int[] { DialogHelper.getPhoneIcon48(iconTheme), DialogHelper.getSdStorageIcon48(iconTheme) },
                            AppSettings.getInstance().focusIndex,
                            new TaskWithExtras() {
                                @Override
                                public void run(Object param) {
                                    onResult((Integer) param);
                                }

                                public void onResult(Integer which) {
                                    if (which != null && !isFinishing() && which.intValue() >= 0 && which.intValue() < paths.size()) {
                                        PreferenceStore.setInt(StartPageActivity.this, "fb_choosed_download_folder", which.intValue());
                                        AppSettings.getInstance().focusIndex = which;
                                        String selectedPath = (String) paths.get(which);
                                        callback.accept(selectedPath);
                                    }
                                }
                            });
                    file = null;
                } else if (hasSecond) {
                    file = secondDir;
                }
            }
        }
        return file;
    }

    /**
     * Turns each StorageLocation into a dialog row whose id is its list position, with a phone, SD
     * card or USB icon, then copies the list into storageItems so the listener maps a position
     * back to a path. Icon loading failures leave the icons null.
     */
    public void showStorageDialog(List<StorageLocation> items) {
        prepareStorageDialog();
        BitmapDrawable usbDrawable = null;
        BitmapDrawable phoneDrawable = null;
        BitmapDrawable sdcardDrawable = null;
        BitmapDrawable usbWhiteDrawable = null;
        try {
            int lightValue = 0;
            if (isLightTheme) {
                lightValue = 2;
            }
            usbWhiteDrawable = (BitmapDrawable) getResources().getDrawable(DialogHelper.getUsbIcon(lightValue));
            phoneDrawable = (BitmapDrawable) getResources().getDrawable(DialogHelper.getPhoneIcon48(lightValue));
            sdcardDrawable = (BitmapDrawable) getResources().getDrawable(DialogHelper.getSdStorageIcon(lightValue));
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        // Both OTG row kinds use the same USB icon.
        usbDrawable = usbWhiteDrawable;

        List<DialogItem> dlgItemList = new ArrayList<DialogItem>();
        for (int i = 0; i < items.size(); i++) {
            StorageLocation item = items.get(i);
            if (item.type == StorageType.INNER_STORAGE) {
                DialogItem dlgItem = new DialogItem(i, item.name, getString(R.string.internal_sdcard), item.label, phoneDrawable, null);
                dlgItemList.add(dlgItem);
            } else if (item.type == StorageType.EXTERNAL_STORAGE) {
                DialogItem dlgItem = new DialogItem(i, item.name, getString(R.string.external_stroage), item.label, sdcardDrawable, null);
                dlgItemList.add(dlgItem);
            } else if (item.type == StorageType.OTG_STORAGE) {
                DialogItem dlgItem = new DialogItem(i, item.name, "OTG", item.label, usbDrawable, null);
                dlgItemList.add(dlgItem);
            } else if (item.type == StorageType.OTG_STORAGE_POPUP) {
                DialogItem dlgItem = new DialogItem(i, item.name, "", "", usbWhiteDrawable, null);
                dlgItemList.add(dlgItem);
            }
        }
        if (storageItems == null) {
            storageItems = new ArrayList<StorageLocation>();
        } else {
            storageItems.clear();
        }
        storageItems.addAll(items);
        storageHelper.setCallback(storageListener);
        storageHelper.setItems(dlgItemList);
        storageHelper.setTag(null);
        storageHelper.scrollToTop();
        storageHelper.show();
    }

    /**
     * Dismisses any previous dialog and creates a new one on each call, with a listener created
     * only once. A chosen position opens showOtgDialog for the OTG entry, otherwise opens the path
     * only if it is an existing directory.
     */
    private void prepareStorageDialog() {
        try {
            if (storageHelper != null) {
                storageHelper.dismiss();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        if (storageListener == null) {
            storageListener = new TaskWithExtras() {
                @Override
                public void run(Object param) {
                    onResult((Integer) param);
                }

                public void onResult(Integer which) {
                    if (which != null) {
                        File folder = null;
                        try {
                            if (storageItems != null && storageItems.size() > which) {
                                StorageLocation item = storageItems.get(which);
                                if (item.type == StorageType.OTG_STORAGE_POPUP) {
                                    showOtgDialog();
                                    return;
                                }
                                folder = new File(item.path);
                            }
                            if (folder != null && folder.exists() && folder.isDirectory()) {
                                requestPermission(folder.getAbsolutePath());
                            }
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                }
            };
        }
        storageHelper = new SystemNewDetailDialog(this, storageListener);
        // The left-icon window feature is requested on the fresh dialog before any content is
        // shown, since window features cannot be requested afterwards.
        storageHelper.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * Initializes the unzip service manager with the application object, then unbinds any existing
     * binding before binding again.
     */
    public void initServices() {
        UnZipServiceManager.init(ImageViewerApp.getInstance());
        UnZipServiceManager.getInstance().unbindService();
        UnZipServiceManager.getInstance().bind();
    }

    /**
     * Lists every known OTG root with a size line under its name; for example a 32 GB drive with 8
     * GB free shows 24 GB used of 32 GB and 75.00%. Unlike the storage dialog, unreadable roots
     * are listed too.
     */
    private void showOtgDialog() {
        try {
            if (otgHelper != null) {
                otgHelper.dismiss();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        ArrayList<String> names = new ArrayList<String>();
        DecimalFormat df = new DecimalFormat("##0.00");
        for (int i = 0; i < otgStorages.size(); i++) {
            File file = otgStorages.get(i);
            String name = file.getName();
            long total = DeviceInfo.totalBytes(file);
            long free = DeviceInfo.freeBytes(file);
            long percentUseValue;
            double percent;
            if (total != -1 && free != -1) {
                percentUseValue = total - free;
                percent = (double) percentUseValue / (double) total * 100;
            } else {
                percentUseValue = -1;
                percent = -1;
            }
            if (-1 != total && total >= 0) {
                if (percentUseValue < 0) {
                    percentUseValue = 0;
                }
                String s = "(" + Formatter.formatFileSize(this, percentUseValue) + "/" + Formatter.formatFileSize(this, total) + ")";
                name = name + "\n " + s;
                if (percent >= 0) {
                    name = name + ", " + getString(R.string.used) + ":" + df.format(percent) + "%";
                }
            }
            names.add(name);
        }
        if (otgListener == null) {
            otgListener = new TaskWithExtras() {
                @Override
                public void run(Object param) {
                    onResult((Integer) param);
                }

                public void onResult(Integer which) {
                    if (which != null && otgStorages != null && otgStorages.size() != 0) {
                        try {
                            if (which.intValue() >= 0 && which.intValue() < otgStorages.size()) {
                                File file = otgStorages.get(which);
                                // Precedence groups this as an existing directory, or an OTG path
                                // for which requestSafIfNeeded returns false; either case opens
                                // the path, and any other case opens nothing here.
                                if (file != null && file.exists() && file.isDirectory()
                                        || file != null && OtgFileUtils.isOtgPath(file.getAbsolutePath())
                                        && !OtgFileUtils.requestSafIfNeeded(StartPageActivity.this, file.getAbsolutePath())) {
                                    requestPermission(file.getAbsolutePath());
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                }
            };
        }
        otgHelper = new SystemDetailDialog(this, null, otgListener);
        otgHelper.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        BitmapDrawable usbDrawable = null;
        try {
            usbDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.usb_gray);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        List<DialogItem> dlgItemList = new ArrayList<DialogItem>();
        for (int i = 0; i < otgStorages.size(); i++) {
            // Row i shows otgStorages entry i, the same index the listener uses to pick the file.
            dlgItemList.add(new DialogItem(names.get(i), i, usbDrawable, null));
        }
        otgHelper.setCallback(otgListener);
        otgHelper.setItems(dlgItemList);
        otgHelper.setTag(null);
        otgHelper.scrollToTop();
        otgHelper.show();
    }

    /**
     * ImageViewerApp.loaded marks that the root check already ran in this process, so later calls
     * open the root browser directly; the first call runs RootCheckTask, which opens it
     * afterwards.
     */
    private void openRootBrowser() {
        if (ImageViewerApp.loaded.get()) {
            Intent intent = new Intent(this, RootFileActGroup.class);
            startActivity(intent);
        } else {
            ImageViewerApp.loaded.set(true);
            rootCheckTask = new RootCheckTask();
            rootCheckTask.startTask(new Void[] {null});
        }
    }

    /**
     * Registered only on API 12 and later. An attach shows the connected message once until a
     * detach clears usbNotified, and both events set extraStorages to null so the next dropdown
     * click rereads the volume lists.
     */
    private void registerUsbReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.hardware.usb.action.USB_STATE");
            intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            usbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals("android.hardware.usb.action.USB_STATE")) {
                        // the connection state is read but not used
                        intent.getExtras().getBoolean("connected");
                    } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing()) {
                                        try {
                                            if (!usbNotified.get()) {
                                                usbNotified.set(true);
                                                extraStorages = null;
                                                MessagePopup.dismissAll();
                                                MessagePopup.showMessage(StartPageActivity.this, getString(R.string.msg_usb_storage_is_connected), MessageStyle.INFO).show();
                                            }
                                        } catch (Exception e) {
                                            ErrorLogger.logException(e);
                                        }
                                    }
                                }
                            });
                        }
                    } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                        usbNotified.set(false);
                        extraStorages = null;
                    }
                }
            };
            registerReceiver(usbReceiver, intentFilter);
        }
    }

    /**
     * Nothing is unregistered when the receiver was never created, as in the direct-browser start
     * path.
     */
    private void unregisterUsbReceiver() {
        if (usbReceiver == null) {
            return;
        }
        unregisterReceiver(usbReceiver);
    }

    /**
     * Fading in starts from alpha 0 and makes the view visible first; fading out sets GONE when
     * the 500 ms animation ends. The listener is reset to null on fade-in so the fade-out listener
     * is not carried over.
     */
    @TargetApi(12)
    private void fadeView(final View view, boolean show) {
        if (show) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate()
                    .alpha(1f)
                    .setDuration(500)
                    .setListener(null);
        } else {
            view.animate()
                    .alpha(0f)
                    .setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Runs r at once when write-storage permission is present; otherwise shows a toast and the
     * banner and requests the permission one second later through the application's UI handler. r
     * itself is not run later; the grant event in onMessageEvent does that work.
     */
    private void runIfAllowed(Runnable r) {
        if (hasWriteStoragePermission()) {
            r.run();
        } else {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_clicking_not_work_when_using_screenfilter), Toast.LENGTH_LONG);
            showWriteAccessHint();

            ImageViewerApp.getInstance().uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestWriteStoragePermission();
                }
            }, 1000);
        }
    }

    /**
     * Builds a bold white-on-grey banner with an info icon and shows it below the toolbar, offset
     * by the toolbar height plus 5 dp. It is built inside a post on the toolbar, so the height is
     * read after onCreate returns; no new banner is built while permissionPopup is set.
     */
    private void showWriteAccessHint() {
        if (permissionPopup == null) {
            toolBar.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!ActivityUtils.isActivityAlive(StartPageActivity.this)) {
                            TextView tv = new TextView(StartPageActivity.this);
                            tv.setBackgroundColor(0xff444444);
                            tv.setTextColor(Color.WHITE);
                            tv.setGravity(Gravity.CENTER);
                            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            tv.setText(R.string.lollipop_please_write_access_grant);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            tv.setTypeface(null, Typeface.BOLD);

                            Drawable drawable = getResources().getDrawable(R.drawable.ic_info_48);
                            int h = drawable.getIntrinsicHeight();
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), h);
                            tv.setCompoundDrawables(drawable, null, null, null);

                            int padding = (int) DisplayUtil.dpToPx(StartPageActivity.this, 5);
                            tv.setPadding(padding, padding, padding, padding);
                            tv.setCompoundDrawablePadding(padding);

                            permissionPopup = new PopupWindow(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            permissionPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            permissionPopup.showAsDropDown(toolBar, 0, toolBar.getHeight() + (int) DisplayUtil.dpToPxWithSystemMetrics(5));
                            permissionPopup.setFocusable(true);
                            permissionPopup.update();
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            });
        }
    }

    /**
     * The popup is dismissed and cleared only when it is showing.
     */
    private void dismissWriteAccessHint() {
        try {
            if (permissionPopup != null && permissionPopup.isShowing()) {
                permissionPopup.dismiss();
                permissionPopup = null;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Needs sdCardTv from bindViews; with the clickCount 3 layout it stays null and no tutorial
     * runs. Tutorial step 1 appears when shouldShow allows; touching outside dismisses it and
     * chains to the storage-list showcase, which otherwise runs directly.
     */
    private void showTutorial() {
        if (sdCardTv == null) {
            return;
        }
        try {
            boolean show = TutorialPopup.shouldShow(this, 1);
            if (show) {
                if (tutorialPopup == null) {
                    tutorialPopup = new TutorialPopup(StartPageActivity.this, 1);
                    tutorialPopup.setOutsideTouchListener(new OutsideTouchListener() {
                        @Override
                        public void onOutsideTouch() {
                            tutorialPopup.dismiss();
                            tutorialPopup = null;

                            if (!isFinishing()) {
                                showSdCardShowcase();
                            }
                        }
                    });
                }
                if (!tutorialPopup.isShown()) {
                    tutorialPopup.show(sdCardTv);
                }
            } else {
                showSdCardShowcase();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Highlights the dropdown button once, on Lollipop and later; it skips when the sequence
     * already fired, a showcase exists or sdCardTv is missing.
     */
    private void showSdCardShowcase() {
        if (!FileIntentHelper.isLollipopOrLater()) {
            return;
        }

        boolean should = !uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence.hasFired(this, "STARTPAGE_SDCARD_LIST");
        if (!should) {
            return;
        }

        if (showcaseView != null) {
            return;
        }
        if (sdCardTv == null) {
            return;
        }
        sdCardTv.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                try {
                    if (showcaseView == null) {
                        // showcaseView is checked again after the 100 ms delay, and a marker file
                        // under StoragePaths.checkDir also stops the showcase.
                        if (uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence.hasMarkerFile(StartPageActivity.this, StoragePaths.checkDir, ".startPageTutorial", "STARTPAGE_SDCARD_LIST")) {
                            return;
                        }
                        showcaseView = new MaterialShowcaseView.Builder(StartPageActivity.this)
                                .setTarget(dropdownFab)
                                .setDismissText(getString(R.string.ok))
                                .setSkipText(getString(R.string.stop).toUpperCase())
                                .setContentText(String.format("\"%s\"\n%s", getString(R.string.storage_list), getString(R.string.storage_list_explain)))
                                .setDelay(100)
                                .setFadeDuration(500)
                                .singleUse("STARTPAGE_SDCARD_LIST")
                                .setDismissTextColor(ColorUtils.getThemeAccentColor(StartPageActivity.this))
                                .setDismissOnTouch(true)
                                .setListener(new ShowcaseListener())
                                .show();
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        }, 100);
    }

    private void handleAppShortcut(Intent intent) {
        if (intent != null && intent.getData() != null) {
            String dataString = intent.getDataString();
            if (StringUtils.isNotEmpty(dataString) && dataString.startsWith("zipper://app_shortcut")) {
                String path = intent.getData().getQuery();
                try {
                    int shortcutId = Integer.parseInt(path);
                    switch (shortcutId) {
                        case 14:
                            launchShortcut(shortcutId);
                            break;
                        case 16:
                            launchShortcut(shortcutId);
                            break;
                        case 18:
                            launchShortcut(shortcutId);
                            break;
                        case 19:
                            launchShortcut(shortcutId);
                            break;
                        case 27:
                            launchShortcut(shortcutId);
                            break;
                        default:
                            break;
                    }
                } catch (NumberFormatException e) {
                    ErrorLogger.logException(e);
                }
            }
        }
    }

    /**
     * Cached child views of one drawer row, stored as the row's tag.
     */
    class ViewHolder {
        private TextView titleView;
        private ImageView iconView;
    }

    /**
     * Copies the given items at construction, so later changes to the source list do not affect
     * the drawer.
     */
    class DrawerAdapter extends BaseAdapter {
        List<PopupItem> items = new ArrayList<PopupItem>();
        private LayoutInflater inflater;

        public DrawerAdapter(List<PopupItem> origin) {
            items.addAll(origin);
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the click listener in loadDrawerList works from the
            // position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            ViewGroup row;
            // A recycled row reuses the holder from its tag instead of looking up its children
            // again.
            if (convertView == null) {
                row = (ViewGroup) inflater.inflate(R.layout.start_page_drawer_listitem, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) row.findViewById(R.id.titleTv);
                holder.iconView = (ImageView) row.findViewById(R.id.iconIv);
                row.setTag(holder);
            } else {
                row = (ViewGroup) convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            PopupItem item = (PopupItem) getItem(position);
            if (item != null) {
                holder.titleView.setText(item.text);
                // An icon resource of 0 or less clears the image, so a recycled row does not keep
                // the previous row's icon.
                if (item.iconRes > 0) {
                    holder.iconView.setImageResource(item.iconRes);
                } else {
                    holder.iconView.setImageBitmap(null);
                }
            }
            return row;
        }
    }

    /**
     * Decides in its background step whether to show an ad: only with a network type other than 0
     * and -1 and on Gingerbread or later. The result step either shows adLayout with a new banner
     * or hides it.
     */
    class AdLoadTask extends CommonTask {
        boolean showAd = false;
        boolean finished = false;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAdInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onAdLoadDone((Void) result);
        }

        protected Void loadAdInBackground(Void... params) {
            if (!isTaskDone()) {
                int networkType = NetworkState.getInstance().getNetworkType(StartPageActivity.this);
                if (networkType != 0 && networkType != -1 && FileIntentHelper.isGingerbreadOrLater()) {
                    showAd = true;
                } else {
                    showAd = false;
                }
            }
            return null;
        }

        protected void onAdLoadDone(Void result) {
            // The base result handler runs first; the ad is inserted only when the task was not
            // cancelled and the activity is not finishing.
            super.onPostExecute(result);
            if (!isTaskDone()) {
                LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
                if (showAd) {
                    adLayout.setVisibility(View.VISIBLE);
                    insertAdView(adLayout);
                } else {
                    adLayout.setVisibility(View.GONE);
                }
                finished = true;
            }
        }

        private void insertAdView(LinearLayout adLayout) {
            try {
                if (!isFinishing()) {
                    // The built-in selfAdIv image is visible until a banner loads, turns invisible
                    // on load and becomes visible again on a load failure.
                    ImageView selfIv = (ImageView) findViewById(R.id.selfAdIv);
                    selfIv.setVisibility(View.VISIBLE);

                    AdView adView = new AdView(StartPageActivity.this);
                    adView.setAdSize(AdSize.SMART_BANNER);
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            try {
                                ImageView selfIv = (ImageView) findViewById(R.id.selfAdIv);
                                selfIv.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                ErrorLogger.logException(e);
                            }
                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            try {
                                ImageView selfIv = (ImageView) findViewById(R.id.selfAdIv);
                                selfIv.setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                ErrorLogger.logException(e);
                            }
                        }
                    });
                    // Older banners are removed first, so repeated loadAds calls leave one AdView
                    // in the layout.
                    if (adLayout.getChildCount() > 0) {
                        adLayout.removeAllViews();
                    }
                    adLayout.addView(adView);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            } catch (Throwable e) {
                ErrorLogger.logException(e);
            }
        }

        /**
         * finished covers both normal completion and cancelTask, so either stops further work.
         */
        private boolean isTaskDone() {
            return finished || isCancelled() || isFinishing();
        }

        /**
         * Cancels without interrupting the running step; the finished flag makes the result step
         * skip its work.
         */
        public void cancelTask() {
            if (!finished) {
                finished = true;
                cancel(false);
            }
        }
    }

    /**
     * Computes used/total text and percentages for external storage and the data partition, and
     * writes them to the page 0 views in showStorageStats. InitTask also calls both methods
     * directly on an instance it never starts.
     */
    private class StorageStatsTask extends CommonTask {
        String appTmpValue;
        String sdcardTmpValue;
        boolean finished = false;
        /**
         * Stay -1 when sizes are unknown, and that value is passed to the progress bars as is.
         */
        int appPersent = -1;
        int sdcardPersent = -1;

        @Override
        protected Object doInBackground(Object[] params) {
            return computeStorageStats((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showStorageStats((Void) result);
        }

        protected Void computeStorageStats(Void... params) {
            if (!isTaskStopped()) {
                long total = -1;
                long free = -1;
                long percentUseValue = -1;
                double percentUse = -1;
                String percentUseValueUnit;

                String sdTotal = unavailableText;
                String sdFree = unavailableText;
                {
                    total = DeviceInfo.externalTotalBytes();
                    if (total != -1) {
                        sdTotal = Formatter.formatFileSize(StartPageActivity.this, total);
                    }
                    free = DeviceInfo.externalFreeBytes();
                    if (free != -1) {
                        sdFree = Formatter.formatFileSize(StartPageActivity.this, free);
                    }
                }
                sdcardTmpValue = "(" + unavailableText + ")";
                // Both sizes must be positive: 32 GB total and 8 GB free give 24 GB used and 75%,
                // cast to int, so 74.9% shows as 74%. A volume reporting 0 free also keeps the
                // unavailable text.
                if (total > 0 && free > 0) {
                    percentUseValue = total - free;
                    percentUseValueUnit = Formatter.formatFileSize(StartPageActivity.this, percentUseValue);
                    percentUse = ((double) percentUseValue / (double) total) * 100;
                    sdcardTmpValue = String.format("(%s/%s) %d%%", percentUseValueUnit, sdTotal, (int) percentUse);
                    sdcardPersent = (int) percentUse;
                }

                String appTotal = unavailableText;
                String appFree = unavailableText;
                {
                    // total and free are reused for the data partition, with the same rules as
                    // external storage.
                    total = DeviceInfo.dataTotalBytes();
                    if (total != -1) {
                        appTotal = Formatter.formatFileSize(StartPageActivity.this, total);
                    }
                    free = DeviceInfo.dataFreeBytes();
                    if (free != -1) {
                        appFree = Formatter.formatFileSize(StartPageActivity.this, free);
                    }
                }
                appTmpValue = "(" + unavailableText + ")";
                if (total > 0 && free > 0) {
                    percentUseValue = total - free;
                    percentUseValueUnit = Formatter.formatFileSize(StartPageActivity.this, percentUseValue);
                    percentUse = ((double) percentUseValue / (double) total) * 100;
                    appTmpValue = String.format("(%s/%s) %d%%", percentUseValueUnit, appTotal, (int) percentUse);
                    appPersent = (int) percentUse;
                }
            }
            return null;
        }

        /**
         * The null checks let this run before page 0 has bound its views; finished is set in
         * finally so the task counts as done even when a view update throws.
         */
        protected void showStorageStats(Void result) {
            super.onPostExecute(result);
            if (!isTaskStopped()) {
                try {
                    if (appProgress != null) {
                        appProgress.setMax(100);
                        appProgress.setProgress(appPersent);
                    }
                    if (sdCardProgress != null) {
                        sdCardProgress.setMax(100);
                        sdCardProgress.setProgress(sdcardPersent);
                    }
                    if (sdCardTv != null) {
                        sdCardTv.setText(getString(R.string.startpage_sdcard) + sdcardTmpValue);
                    }
                    if (appTv != null) {
                        appTv.setText(getString(R.string.startpage_application) + appTmpValue);
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                } finally {
                    finished = true;
                }
            }
        }

        private boolean isTaskStopped() {
            return finished || isCancelled() || isFinishing();
        }

        public void cancelTask() {
            if (!finished) {
                finished = true;
                cancel(false);
            }
        }
    }

    /**
     * Shows a cancelable spinner, tests for root in the background, then opens the root browser
     * whether or not root was found, with a toast when it was not. Cancelling the spinner cancels
     * the task, so no browser opens then.
     */
    private class RootCheckTask extends CommonTask {
        private ProgressDialog progress;
        boolean finished = false;
        boolean isRooted = false;

        @Override
        protected Object doInBackground(Object[] params) {
            return checkRootInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRootCheckDone((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isTaskStopped()) {
                progress = ProgressDialogs.createProgressDialog(StartPageActivity.this);
                progress.setMessage(getString(R.string.msg_wait_a_moment));
                progress.setIndeterminate(true);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setCancelable(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelTask();
                    }
                });
                progress.show();
            }
        }

        protected Void checkRootInBackground(Void... params) {
            if (!isTaskStopped()) {
                isRooted = hasRootIndicators();
            }
            return null;
        }

        protected void onRootCheckDone(Void result) {
            super.onPostExecute(result);
            try {
                if (progress != null) {
                    progress.dismiss();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            if (!isTaskStopped()) {
                if (!isRooted) {
                    ToastUtil.showToastWithDuration(StartPageActivity.this, getString(R.string.msg_not_rooted_device), Toast.LENGTH_SHORT);
                }
                Intent intent = new Intent(StartPageActivity.this, RootFileActGroup.class);
                startActivity(intent);
            }
        }

        /**
         * The checks run in order and stop at the first true one, so su is executed only when the
         * build tags and the Superuser.apk file show nothing.
         */
        private boolean hasRootIndicators() {
            return hasTestKeys() || hasSuperuserApk() || runSuCommand();
        }

        private boolean hasTestKeys() {
            String buildTags = Build.TAGS;
            return buildTags != null && buildTags.contains("test-keys");
        }

        private boolean hasSuperuserApk() {
            boolean value;
            try {
                value = (new File("/system/app/Superuser.apk")).exists();
            } catch (Exception e) {
                ErrorLogger.logException(e);
                value = false;
            }
            return value;
        }

        /**
         * Starts su, writes an echo and an exit command and counts exit code 0 as root; any
         * failure, including su not starting, counts as not rooted.
         */
        private boolean runSuCommand() {
            Process process = null;
            DataOutputStream os = null;
            boolean result;
            try {
                process = Runtime.getRuntime().exec("su");
                os = new DataOutputStream(process.getOutputStream());
                os.writeBytes("echo hello!\n");
                os.writeBytes("exit\n");
                os.flush();

                try {
                    process.waitFor();
                    result = process.exitValue() == 0;
                } catch (InterruptedException e) {
                    ErrorLogger.logException(e);
                    result = false;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
                result = false;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                    }
                }
            }
            if (process != null) {
                // wait until the process has exited, destroying it after about 300 tries
                boolean exited = false;
                int tries = 0;
                while (!exited) {
                    try {
                        // exitValue throws IllegalThreadStateException while the process still
                        // runs; each failed try sleeps 10 ms, so 300 tries wait roughly 3 seconds
                        // before destroy.
                        if (tries++ >= 300) {
                            try {
                                process.destroy();
                            } catch (Exception e) {
                                ErrorLogger.logException(e);
                            }
                            exited = true;
                        }
                        process.exitValue();
                        exited = true;
                    } catch (IllegalThreadStateException e) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
            }
            return result;
        }

        private boolean isTaskStopped() {
            return finished || isCancelled() || isFinishing();
        }

        public void cancelTask() {
            if (!finished) {
                finished = true;
                cancel(false);
            }
        }
    }

    /**
     * Two pages: page 0 is the start page chosen by theme and clickCount, page 1 the side panel.
     * Creating page 0 also sets the outer pageView and binds its views, so handleAction and the
     * stats task find those fields only after the pager creates it.
     */
    private class StartPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public StartPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(View pager, int position) {
            View pageView = null;
            if (position == 0) {
                if (isLightTheme) {
                    // clickCount 3 uses the fx layout, which StartPageButtons drives.
                    if (AppSettings.getInstance().clickCount == 3) {
                        pageView = inflater.inflate(R.layout.start_page_fx, null);
                    } else {
                        pageView = inflater.inflate(R.layout.start_page_light, null);
                    }
                } else {
                    pageView = inflater.inflate(R.layout.start_page, null);
                }

                StartPageActivity.this.pageView = pageView;

                // Only the non-fx layouts bind views, set click listeners and start a stats
                // refresh here.
                if (AppSettings.getInstance().clickCount == 3) {
                    fxHelper = new StartPageButtons(StartPageActivity.this);
                    fxHelper.initViews(pageView);
                } else {
                    bindViews();

                    setClickListeners();

                    refreshStorageStats();
                }

                // The recent files panel is set up only when the chosen layout contains recentRv.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pageView.findViewById(R.id.recentRv) != null) {
                    recentAppsHelper = new StartPageRecentFiles(StartPageActivity.this);
                    recentAppsHelper.setupRecentView(pageView);
                }
            } else if (position == 1) {
                // The side panel has no bound views; settling on it is handled by the page change
                // listener in setupPager.
                pageView = inflater.inflate(R.layout.start_page_rightwing, null);
            }

            ((ViewPager) pager).addView(pageView, 0);

            return pageView;
        }

        @Override
        public void destroyItem(View pager, int position, Object view) {
            ((ViewPager) pager).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void finishUpdate(View container) {
        }

        /**
         * No state is saved or restored, so the pager starts from page 0 again after recreation.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public float getPageWidth(int position) {
            // Page 1 takes 80% of the pager width, so part of page 0 stays visible while it is
            // selected.
            if (position > 0) {
                return 0.8f;
            }
            return 1.0f;
        }
    }

    /**
     * Posts the package name to updateUrl and parses a reply holding "version=" followed by a
     * comma and "package="; the last check time, the update flag and the server version are saved
     * at the end, and any exception is logged with nothing saved.
     */
    @Deprecated
    private class UpdateCheckThread extends Thread {
        StartPageActivity activity;

        @Override
        public void run() {
            try {
                boolean needUpdate = false;
                String appPackage = activity.getPackageName();
                PackageInfo pinfo = activity.getPackageManager().getPackageInfo(appPackage, 0);
                int myVersionCode = pinfo.versionCode;
                int serverVersion = myVersionCode;

                String webResult = fetchUpdateInfo(activity);
                if (!TextUtils.isEmpty(webResult)) {
                    // For a reply "version=57, package=x.y", versionEnd is the comma and the
                    // version text is "57"; when the package text matches this package ignoring
                    // case and 57 exceeds the installed versionCode, needUpdate becomes true. A
                    // non-numeric version throws and nothing is saved.
                    int versionStart = webResult.indexOf("version=");
                    int packageStart = webResult.indexOf("package=");
                    if (versionStart != -1 && packageStart != -1) {
                        int versionEnd = webResult.indexOf(",", versionStart);
                        if (versionEnd > versionStart) {
                            String currentVersionString = webResult.substring(versionStart + "version=".length(), versionEnd).trim();
                            // Everything after "package=" is taken, so the package value has to
                            // come last in the reply.
                            String serverPackage = webResult.substring(packageStart + "package=".length()).trim();
                            if (appPackage.equalsIgnoreCase(serverPackage)) {
                                serverVersion = Integer.parseInt(currentVersionString);

                                if (serverVersion > myVersionCode) {
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }

                activity.saveLastUpdateTime(System.currentTimeMillis());
                activity.saveNeedUpdate(needUpdate);
                activity.saveServerVersion(serverVersion);
                ErrorLogger.logMessage(ImageViewerApp.class.getSimpleName(), "update = " + needUpdate);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        private String fetchUpdateInfo(Context ctx) {
            HttpPoster poster = new HttpPoster();
            Map<String, String> params = new HashMap<String, String>();
            params.put("package", ctx.getPackageName());
            String result = poster.post(updateUrl, params, null);
            return result;
        }
    }

    /**
     * Refreshes the volume cache and computes storage stats in its background step, then on the
     * main thread runs onInitComplete, app-shortcut handling, the stats display and the locale
     * override, in that order.
     */
    private class InitTask extends CommonTask {
        private ProgressDialog progress;
        private StorageStatsTask statsTask;
        private boolean finished = false;
        private boolean hasError = false;
        private String errorMessage = "";

        @Override
        protected Object doInBackground(Object[] params) {
            return initInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onInitDone((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isTaskStopped()) {
                try {
                    progress = ProgressDialogs.createProgressDialog(StartPageActivity.this);
                    progress.setMessage(getString(R.string.msg_wait_a_moment));
                    progress.setIndeterminate(true);
                    progress.setCanceledOnTouchOutside(false);
                    progress.setCancelable(false);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        }

        protected Void initInBackground(Void... params) {
            if (!isTaskStopped()) {
                try {
                    DeviceInfo.refreshVolumeCache();

                    // The private StorageStatsTask only holds results: its compute method runs
                    // here on this task's background step, and its display method runs in
                    // onInitDone after the pager exists.
                    statsTask = new StorageStatsTask();
                    statsTask.computeStorageStats(new Void[] {null});
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                    // Only exceptions with a message are reported to the user, as a toast in
                    // onInitDone.
                    if (StringUtils.isNotEmpty(e.getMessage())) {
                        hasError = true;
                        errorMessage = e.getMessage();
                    }
                }
                // kitKatReady is set here, before onInitComplete builds the page, so the buttons
                // read its final value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    kitKatReady = true;
                }
            }
            return null;
        }

        protected void onInitDone(Void result) {
            super.onPostExecute(result);
            try {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }

            // A cancelled or finished task, or a finishing activity, stops here after the dialog
            // is dismissed.
            if (isTaskStopped()) {
                return;
            }

            if (hasError && StringUtils.isNotEmpty(errorMessage)) {
                ToastUtil.showToastWithDuration(StartPageActivity.this, errorMessage, Toast.LENGTH_LONG);
            }
            try {
                // onInitComplete comes first because it creates the pager; handleAppShortcut may
                // then launch a tool from the intent that started this activity.
                onInitComplete();
                handleAppShortcut(getIntent());

                statsTask.showStorageStats((Void) null);

                FileIntentHelper.applyLocaleOverride(StartPageActivity.this);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        public void cancelTask() {
            if (!finished) {
                finished = true;
                cancel(false);
            }
        }

        private boolean isTaskStopped() {
            return finished || isCancelled() || isFinishing();
        }
    }
}
