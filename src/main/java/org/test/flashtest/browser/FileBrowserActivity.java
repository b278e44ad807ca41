/*
 * Runs a file browser that shows one folder at a time in a list or a grid, fixed at creation from
 * AppSettings.iconSize, and lets the user navigate, select, open and manage entries. loadFolder
 * swaps in a new DirectoryAdapter2 or DirectoryAdapter, and that adapter's DirectoryLoadTask lists
 * and sorts the folder off the UI thread, then publishes the entries on it. Taps open files by
 * type code. Context-menu codes start copy, move, delete, rename, archive and unzip flows, most of
 * which end in openSavedFolder. currentDir, rootDir, selectionMode and the active adapter are
 * shared by all these paths, which branch on viewMode.
 */
package org.test.flashtest.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.dalvero.zippertools.R;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.bookmark.ShortcutActivity;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.control.StorageCapacityHeaderView;
import org.test.flashtest.browser.copy.FileBrowserShortCutAdapter;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortcutItem;
import org.test.flashtest.browser.dialog.AddBookmarkDialog;
import org.test.flashtest.browser.dialog.AlzPreviewDialog;
import org.test.flashtest.browser.dialog.BatchFileRenameDialog2;
import org.test.flashtest.browser.dialog.BatchFileRenameDialog;
import org.test.flashtest.browser.dialog.BatchUnZipDialog;
import org.test.flashtest.browser.dialog.BookMarkDialog;
import org.test.flashtest.browser.dialog.CmdDndDialog;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.CopyTypeDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.browser.dialog.OpenAsDialog;
import org.test.flashtest.browser.dialog.SendConfirmDialog;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.browser.dialog.Zip4jPreviewDialog;
import org.test.flashtest.browser.dialog.ZipProgressDialogEx;
import org.test.flashtest.browser.dialog.confirm.DeleteConfirmDialog;
import org.test.flashtest.browser.dialog.folder.FolderMediaScanDialog;
import org.test.flashtest.browser.dialog.folder.FolderRemoveDataInMediaDBDialog;
import org.test.flashtest.browser.dialog.folder.MediaScannerSelectDialog;
import org.test.flashtest.browser.dialog.hjsplit.FileJoinDialog;
import org.test.flashtest.browser.feature.core.FeatureController;
import org.test.flashtest.browser.otgtask.MarshMallowOtgFileExecTask;
import org.test.flashtest.browser.smb.streaming.SmbConnection;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.browser.sort.CachedFile;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.favorite.FavoriteDao;
import org.test.flashtest.mediascan.MediaScanUtil;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.serviceback.ServiceBackListener;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.FileTypes;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.systeminfo.SystemInfoAct;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.tutorial.OutsideTouchListener;
import org.test.flashtest.tutorial.TutorialPopup;
import org.test.flashtest.tutorial.zipfileguide.HelpUseGuideAct;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppRestarter;
import org.test.flashtest.util.CacheStore;
import org.test.flashtest.util.ColorUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUriUtil;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;
import org.test.flashtest.util.otg.OtgFileUtils;
import org.test.flashtest.util.otg.OtgMediaExecDialog;
import org.test.flashtest.util.otg.SafFile;
import org.test.flashtest.util.messages.MessagePopup;
import org.test.flashtest.util.messages.MessageStyle;
import org.test.flashtest.viewer.comic.ComicViewerActivity;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;
import pelmelix.activities.SetupPasswordActivity;
import pelmelix.dialog.HiddenZoneConfirmDialog;
import pelmelix.dialog.MoveToHiddenZoneProgressDialog2;
import pelmelix.pin.PasswordStore;

/**
 * 파일탐색기 액티비티
 */
public class FileBrowserActivity extends ScrollKeepActivity implements SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener, DropListener {

	/**
	 * Reloads the shown folder when storage media is ejected, removed, unmounted or shared, so the
	 * list follows the storage change. onCreate registers it and onDestroy unregisters it.
	 */
	private class MediaEventReceiver extends BroadcastReceiver {
		/**
		 * Media broadcasts carry a file: URI as their data. Without the "file" data scheme this
		 * filter would match none of the four actions.
		 */
		public IntentFilter createMediaFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SHARED);
			filter.addDataScheme("file");
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			ErrorLogger.logDebug("FileBrowserActivity", "Received MEDIA event: " + intent);
			// Skips the reload on a finishing activity. Otherwise openSavedFolder would build a
			// new adapter and start a load task for a screen that is closing.
			if (!FileBrowserActivity.this.isFinishing()) {
				FileBrowserActivity.this.openSavedFolder();
			}
		}
	}

	/**
	 * Accepts a file unless its name starts with a dot (char 46); null and empty names are
	 * accepted. DirectoryLoadTask passes it to listFiles for SafFile folders while filterEnabled
	 * is false, which applies the same rule the name loops use for plain folders.
	 */
	public static class HiddenFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			String name = file.getName();
			if (name == null || name.length() < 1 || name.charAt(0) != 46) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Feeds filter-box edits into schedulePath. Only afterTextChanged acts, and it compares the
	 * text with lastFilterText, so an event that leaves the text unchanged does not restart the
	 * search.
	 */
	private class SearchTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable editable) {
			String text = editable.toString();
			if (!text.equals(FileBrowserActivity.this.lastFilterText)) {
				FileBrowserActivity.this.lastFilterText = text;
				FileBrowserActivity.this.schedulePath(text);
			}
		}
	}

	/**
	 * Holds the icon, label and check views of one grid cell, so DirectoryAdapter.getView can
	 * reuse a recycled cell without looking up its children again. onFileItemClick also reads icon
	 * from it to find the view for an image transition.
	 */
	class ItemViewHolder {
		LinearLayout container = null;
		ImageView icon = null;
		TextView label = null;
		ImageView checkView = null;
	}

	/**
	 * Kind of storage the browser root lies on. onCreate picks System when rootDir is "/", Device
	 * when it lies under the external storage directory, and SDCard otherwise. The storage spinner
	 * sets it back to System.
	 */
	public enum StorageType {
		System,
		Device,
		SDCard,
		USB
	};

	/**
	 * Storage shortcut spinner filled by setupStorageList. Its tag holds the position last chosen
	 * in code, so the selection listener can tell that change from a user pick.
	 */
	private Spinner pathSpinner;
	/**
	 * Button next to the spinner; onClick opens the spinner through performClick.
	 */
	private ImageView busyIndicator;
	/**
	 * Toggle for the filter bar. Its Boolean tag records whether the bar is shown after the last
	 * toggle, and a missing tag counts as hidden.
	 */
	private ImageView emptyIndicator;
	private EditText filterEditText;
	private ViewGroup filterLayout;
	private SwipeRefreshLayout swipeRefresh;
	private ViewGroup selectionBar;
	private ViewGroup bottomBar;
	/**
	 * Shows "copy" or "move" with the count of held paths while a transfer waits in the selection
	 * bar.
	 */
	private TextView copyInfoText;
	private ImageView leftIcon;
	private ImageView rightIcon;
	/**
	 * Tooltip bar that shows the existing-file policy. showPasteStatus makes it visible and fades
	 * it out after two seconds.
	 */
	private ViewGroup bottomBar2;
	private TextView copyOptionText;
	private Button confirmButton;
	private Button actionButton;
	private View emptyView;
	private HorizontalScrollView pathScroll;
	private LinearLayout pathContainer;
	private StorageCapacityHeaderView storageHeader;
	/**
	 * List adapter, used only while viewMode is 0; gridAdapter is used otherwise. Most methods
	 * repeat the same work for both, picked by viewMode.
	 */
	private DirectoryAdapter2 listAdapter;
	private DirectoryAdapter gridAdapter;
	private LayoutInflater inflater;
	/**
	 * Color both adapters apply to the name of an expanded folder entry, the one that was the
	 * focus target of the last load.
	 */
	private int backgroundColor;
	/**
	 * Drawable resource id for the filter toggle while the bar is open; dialogTextColor holds the
	 * id used while it is closed. Both come from DialogHelper for the theme index.
	 */
	private int dialogBackgroundColor;
	/**
	 * Folder currently listed. It is a SafFile when the folder is reached through the storage
	 * access framework.
	 */
	public File currentDir;
	private FolderSearchAutoCompleteTextView folderSearchEdit;
	private ImageView filterIcon;
	private ProgressBar folderSearchProgress;
	private SearchTextWatcher searchWatcher;
	/**
	 * Search over the loaded names, started by loadRunnable. It is replaced and cancelled under
	 * the activity lock.
	 */
	private SearchTask currentTask;
	/**
	 * USB attach/detach receiver created by registerUsbReceiver. It stays null below API 12.
	 */
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Archive probe started when a type 144 file is tapped. A new tap cancels the previous probe,
	 * and onDestroy cancels the last one.
	 */
	private ArchiveOpenTask activeTask;
	private ShortCutAdapter shortCutAdapter;
	private ContextMenuDialog contextMenuDialog;
	/**
	 * Result handler shared by every ContextMenuDialog. showContextMenu creates it on first use
	 * and hands it to each new dialog.
	 */
	private TaskWithExtras<Integer> contextMenuCallback;
	private DisplayImageOptions thumbOptions;
	private DisplayImageOptions apkOptions;
	private DisplayImageOptions audioImageOptions;
	private DetailFileTask detailTask;
	private DetailFileListTask detailListTask;
	private SmbConnection smbConnection;
	private TutorialPopup tutorialPopup;
	/**
	 * Drawable resource id for the filter toggle while the filter bar is closed.
	 */
	private int dialogTextColor;
	private FeatureController featureController;
	/**
	 * Comparator that sorts folder listings. applySortOptions replaces it whenever the sort
	 * settings change, and both load tasks call its sort method.
	 */
	private AbstractFileComparator bookmarkStore;
	/**
	 * Saved through setSortBaseAsc and passed to the comparator as its fourth flag.
	 */
	private boolean showHiddenFiles;
	private int sortType;
	/**
	 * Saved as SORT_BASE_SEPARATE_KEY and passed to the comparator. The list adapter also reads it
	 * to decide whether to show depth icons.
	 */
	private boolean showDepth;
	/**
	 * Saved as SORT_BASE_FOLDERUP_KEY and passed to the comparator as its third flag.
	 */
	private boolean helpShown;
	private boolean sortNatural;
	/**
	 * True while a tap toggles a row's mark instead of opening it. toggleMultiSelect flips it.
	 */
	private boolean selectionMode;
	/**
	 * Whether the last toggleSelectAll marked every entry. It sets the select-all menu title and
	 * the direction of the next toggle.
	 */
	private boolean allSelected;
	/**
	 * Paths held for a copy or move that waits in the selection bar. markForTransfer fills it; a
	 * finished paste or the cancel button empties it.
	 */
	private ArrayList<String> selectedPaths;
	private FileIcons iconProvider;
	private BitmapDrawable checkIcon;
	private BitmapDrawable sortAscIcon;
	private BitmapDrawable sortDescIcon;
	private BitmapDrawable folderIcon;
	private BitmapDrawable bookmarkIcon;
	private View commandLayout;
	private ImageButton modeButton;
	/**
	 * 0 while modeButton opens the options menu, 1 while it opens the bookmark list. Only
	 * setToolbarIcon changes it.
	 */
	private int iconState;
	private ViewGroup actionBarContainer;
	private uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence showcaseView;
	private EncodingCheckerTask encodingTask;
	private StorageType storageType;
	private File homeDir;
	/**
	 * Upper bound of navigation. A folder equal to rootDir gets no ".." entry, and the back key
	 * stops going up when currentDir equals it or homeDir.
	 */
	private File rootDir;
	/**
	 * First removable storage folder that setupStorageList finds. Folder search also searches it.
	 */
	private File externalFolder;
	/**
	 * Name of a file to open automatically once the next load publishes a folder that contains it.
	 * publishResult clears it after each load.
	 */
	private String lastPath;
	/**
	 * Path, relative to currentDir, of a file to focus on the next openSavedFolder call. It is
	 * cleared after that first use.
	 */
	private String lastPath2;
	/**
	 * publishResult sets this just before it clicks the lastPath file. The open branches that test
	 * it then use their direct variant once and clear it.
	 */
	private boolean autoOpened;
	private MediaEventReceiver mediaReceiver;
	/**
	 * Together with lastBackPressTime, tracks the first press of the two-press exit in
	 * onBackPressed. Most navigation resets it.
	 */
	private boolean backPressedOnce;
	private long lastBackPressTime;
	/**
	 * Drag-and-drop switch for the list or grid. It is copied from AppSettings.hasPermission and
	 * re-synced in onResume.
	 */
	private boolean busy;
	/**
	 * Copied from AppSettings.allowMove. While it is true, names starting with a dot are listed;
	 * otherwise the load tasks skip them.
	 */
	private boolean filterEnabled;
	private HiddenFileFilter fileNameFilter;
	private int displayMode;
	private Toolbar toolbar;
	/**
	 * Time of the last accepted click. Item taps use it for a 1000 ms guard and context menu
	 * choices for a 500 ms guard.
	 */
	private long lastClickTime = 0L;
	/**
	 * When true, tapping a file hands it to ScrollMain.openFolder instead of opening it.
	 */
	private boolean getContentMode = false;
	private boolean isDarkTheme = false;
	private boolean isWhiteTheme = false;
	private boolean sortUseFolderOption = false;
	private boolean sortFolderAscend = false;
	private boolean sortFolderNatural = false;
	private final int modeDefault;
	private final int modeAlternate;
	/**
	 * Bookmark count read on a background thread. While it is positive, the command button can
	 * show the bookmark icon.
	 */
	private int mediaCount;
	/**
	 * Last filter text passed to schedulePath. loadFolder empties it so a new folder starts
	 * unfiltered.
	 */
	private String lastFilterText;
	/**
	 * Query that loadRunnable hands to the next SearchTask. Only the last value set within the
	 * debounce window is used.
	 */
	private String pendingSearchText;
	/**
	 * Raised while a search is queued. loadFolder cancels the pending search when it is set.
	 */
	private AtomicBoolean loadingFlag;
	/**
	 * Set once the USB-connected message has been shown and cleared on detach, so the message
	 * appears once per attachment.
	 */
	private AtomicBoolean scanningFlag;
	/**
	 * Set when an operation started the storage-grant or guide activity, so the next onResume
	 * skips its reload once.
	 */
	private AtomicBoolean grantPending;
	/**
	 * Copy of the most recent touch event. The apk branch of openFileWithView reads its flags and
	 * then drops it.
	 */
	private MotionEvent lastTouchEvent;
	private ProgressDialog progressDialog;
	private ImageLoader imageLoader;
	private boolean tutorialShown;
	/**
	 * State of the select-by-condition dialog kept between calls: the entry kind, whether name
	 * keys are used, and the three name keys.
	 */
	private String filterMode;
	private String hiddenFilesMode;
	private String currentKeyword;
	private String pendingKeyword;
	private String lastKeyword;
	private final int searchDelayMs;
	/**
	 * Pixel size; scrollToItemTop leaves half of it as a gap above the first grid cell. onCreate
	 * sets it to 20 dp.
	 */
	private int iconSizePx;
	private Runnable delayedRunnable;
	/**
	 * schedulePath posts this 100 ms later to start the search for pendingSearchText.
	 * cancelPending removes it again.
	 */
	private Runnable loadRunnable;

	public FileBrowserActivity() {
		modeDefault = 0;
		modeAlternate = 1;
		mediaCount = 0;
		lastFilterText = "";
		pendingSearchText = "";
		loadingFlag = new AtomicBoolean(false);
		scanningFlag = new AtomicBoolean(false);
		grantPending = new AtomicBoolean(false);
		lastTouchEvent = null;
		progressDialog = null;
		// The image loader is the library's shared instance. loadFolder, refresh and onDestroy
		// call stop on it.
		imageLoader = ImageLoader.getInstance();
		tutorialShown = false;
		filterMode = "all";
		hiddenFilesMode = "false";
		currentKeyword = "";
		pendingKeyword = "";
		lastKeyword = "";
		searchDelayMs = 300;
		iconSizePx = 0;
		delayedRunnable = new Runnable() {
			@Override
			public void run() {
				FileBrowserActivity.this.scrollToItemTop();
			}
		};
		loadRunnable = new Runnable() {
			@Override
			public void run() {
				// Holds the activity lock while currentTask is replaced and started. schedulePath,
				// cancelPending and SearchTask.showResults take the same lock.
				synchronized (FileBrowserActivity.this) {
					FileBrowserActivity.this.currentTask = new SearchTask(FileBrowserActivity.this.pendingSearchText);
					FileBrowserActivity.this.currentTask.startTask(new Void[]{(Void) null});
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView to take effect.
		// clickCount 1 picks the Black900 style and 2 or 3 the White style. Only 3 sets
		// isWhiteTheme, which later adds the storage capacity header.
		switch (AppSettings.getInstance().clickCount) {
		case 1:
			setTheme(R.style.AppCompat_NoActionBar_Black900);
			break;
		case 2:
		case 3:
			setTheme(R.style.AppCompat_NoActionBar_White);
			if (AppSettings.getInstance().clickCount == 3) {
				isWhiteTheme = true;
			}
			break;
		default:
			break;
		}
		// Window features must be requested before setContentView, which is why this call comes
		// before the layout is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		// viewMode picks the list (0) or grid layout. busy, filterEnabled and displayMode are
		// snapshots that onResume compares with AppSettings; it finishes the activity when
		// viewMode or displayMode no longer match.
		viewMode = AppSettings.getInstance().iconSize;
		busy = AppSettings.getInstance().hasPermission;
		filterEnabled = AppSettings.getInstance().allowMove;
		displayMode = AppSettings.getInstance().fileNameDisplayType;
		// isDarkTheme takes the result of ThemeUtils.isLightTheme. When it is true, the _light
		// layouts and icon index 2 are used everywhere in this activity.
		isDarkTheme = ThemeUtils.isLightTheme(this);
		int themeIndex = isDarkTheme ? 2 : 0;
		this.dialogBackgroundColor = DialogHelper.getFilterCancelIcon(themeIndex);
		this.dialogTextColor = DialogHelper.getFilterIcon(themeIndex);
		int layoutResId;
		// backgroundColor is only used to color expanded folder names. The layout id combines the
		// theme with viewMode, and 0 picks the list layouts.
		if (isDarkTheme) {
			backgroundColor = -11684180;
			layoutResId = (viewMode == 0) ? R.layout.file_browser_advanced_list_light : R.layout.file_browser_advanced_grid_light;
		} else {
			backgroundColor = -4150740;
			layoutResId = (viewMode == 0) ? R.layout.file_browser_advanced_list : R.layout.file_browser_advanced_grid;
		}
		setContentView(layoutResId);
		toolbar = (Toolbar) findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);
		initGalaxyMenu();

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refreshView);
		swipeRefresh.setOnRefreshListener(this);
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Pull-to-refresh needs a 100 dp drag; at density 2.0 that is 200 pixels.
		swipeRefresh.setDistanceToTriggerSync((int) (metrics.density * 100.0f));
		
		emptyView = findViewById(R.id.emptyView);
		pathSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
		busyIndicator = (ImageView) findViewById(R.id.shortCutBtn);
		emptyIndicator = (ImageView) findViewById(R.id.filterIv);
		filterLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
		filterEditText = (EditText) findViewById(R.id.filterEd);
		selectionBar = (ViewGroup) findViewById(R.id.copyInfoBar);
		bottomBar = (ViewGroup) findViewById(R.id.copyInfoLayout);
		copyInfoText = (TextView) findViewById(R.id.copyInfoTv);
		leftIcon = (ImageView) findViewById(R.id.copyMoreIv);
		confirmButton = (Button) findViewById(R.id.copyOkBtn);
		actionButton = (Button) findViewById(R.id.copyCancelBtn);
		rightIcon = (ImageView) findViewById(R.id.copyOptionBtn);
		bottomBar2 = (ViewGroup) findViewById(R.id.copyOptionToolTipBar);
		copyOptionText = (TextView) findViewById(R.id.copyOptionTv);
		pathScroll = (HorizontalScrollView) findViewById(R.id.pathHorzSv);
		pathContainer = (LinearLayout) findViewById(R.id.pathContainerLayout);
		
		// Only the clickCount 3 theme creates the header. Without it, the grid gets symmetric
		// padding instead and publishResult skips the header update.
		if (isWhiteTheme) {
			storageHeader = new StorageCapacityHeaderView(this);
		}

		emptyIndicator.setOnClickListener(this);
		filterLayout.setOnClickListener(this);

		confirmButton.setOnClickListener(this);
		actionButton.setOnClickListener(this);
		bottomBar.setOnClickListener(this);
		rightIcon.setOnClickListener(this);
		
		selectionBar.setVisibility(View.GONE);

		// Defaults before the intent and saved state are read: homeDir and rootDir are both "/",
		// and the first folder shown is external storage.
		homeDir = new File("/");
		rootDir = new File("/");
		currentDir = Environment.getExternalStorageDirectory();

		// 넘겨받은 폴더정보 처리(입력항목 값검증)
		Intent startIntent = getIntent();
		if (startIntent.hasExtra("startpath")) {
			String startPath = startIntent.getStringExtra("startpath");
			File startDir = new File(startPath);
			// A readable directory is used as it is. Any other non-OTG path shows a toast and
			// finishes. An OTG path is wrapped in a SafFile; if requestSafIfNeeded returns true or
			// no document is found, onCreate returns at once and the setup below does not run for
			// this instance.
			if (startDir.isDirectory() && startDir.exists() && startDir.canRead()) {
				currentDir = startDir;
			} else {
				if (!OtgFileUtils.isOtgPath(startPath)) {
					ToastUtil.showToastWithDuration(this, 
							String.format(getString(R.string.msg_noexist_folder), startPath), Toast.LENGTH_SHORT);
					finish();
					return;
				}

				if (OtgFileUtils.requestSafIfNeeded(this, startPath)) {
					return;
				}

				DocumentFile safRoot = OtgFileUtils.getDocumentFile(this, startDir);
				if (safRoot == null) return;

				currentDir = new SafFile(this, safRoot.getUri(), true, startDir.getName());
			}
		}

		// browserroot sets the navigation bound. A readable directory is used directly, an OTG
		// path goes through SAF, and anything else falls back to a File copy of the current
		// folder's path.
		if (startIntent.hasExtra("browserroot")) {
			String rootPath = startIntent.getStringExtra("browserroot");
			File rootCandidate = new File(rootPath);
			File resolvedRoot;
			if (rootCandidate.isDirectory() && rootCandidate.exists() && rootCandidate.canRead()) {
				rootDir = rootCandidate;
			} else {
				if (OtgFileUtils.isOtgPath(rootPath)) {
					if (OtgFileUtils.requestSafIfNeeded(this, rootPath)) {
						return;
					}
					DocumentFile safRoot = OtgFileUtils.getDocumentFile(this, rootCandidate);
					if (safRoot == null) {
						return;
					}
					resolvedRoot = new SafFile(this, safRoot.getUri(), true, rootCandidate.getName());
				} else {
					resolvedRoot = new File(currentDir.getAbsolutePath());
				}
				rootDir = resolvedRoot;
			}
		}
		
		if (startIntent.hasExtra("lauchfile")) {
			// lauchfile names a file that publishResult opens once the folder loads. It is removed
			// from the intent so later reads of getIntent do not see it again.
			lastPath = startIntent.getStringExtra("lauchfile");
			startIntent.removeExtra("lauchfile");
		}
		
		// file_to_focus becomes lastPath2. Without it, a launch file doubles as the focus target,
		// which openSavedFolder resolves against currentDir.
		if (startIntent.hasExtra("file_to_focus")) {
			lastPath2 = startIntent.getStringExtra("file_to_focus");
			startIntent.removeExtra("file_to_focus");
		} else if (lastPath != null && lastPath.length() > 0) {
			lastPath2 = lastPath;
		}
		
		// Stays false unless the intent sets is_get_contentmode; saved state below can override
		// it.
		getContentMode = startIntent.getBooleanExtra("is_get_contentmode", getContentMode);
		
		// Saved state wins over the intent. The folders come back as plain File objects built from
		// the saved absolute paths.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("current_folder")) {
	    		currentDir = new File(savedInstanceState.getString("current_folder"));
			}
			if (savedInstanceState.containsKey("root_folder")) {
				rootDir = new File(savedInstanceState.getString("root_folder"));
			}
			if (savedInstanceState.containsKey("ic_get_cont entmode")) {
				getContentMode = savedInstanceState.getBoolean("ic_get_cont entmode");
			}
		}

		// onDestroy unregisters both receivers.
		mediaReceiver = new MediaEventReceiver();
		registerReceiver(mediaReceiver, mediaReceiver.createMediaFilter());
		registerUsbReceiver();
		if (viewMode == 0) { // ListView로드
			listView = (DraggableListView) findViewById(R.id.list);
			if (storageHeader != null) {
				listView.attachHeaderView(storageHeader);
			}
			listView.setDropListener(FileBrowserActivity.this);
			// Drag and drop follows busy, which onResume re-syncs.
			listView.setEnableDragAndDrop(busy);
			
			registerForContextMenu(listView);
			// Clicks from either view go through onFileItemClick, which converts the raw position
			// to a data position itself.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listV, View view, int position, long mid) {
					onFileItemClick(listView, view, position, mid);
				}
			});
			
		} else { // GridView로드
			gridView = (DraggableGridView) findViewById(R.id.grid_list);
			if (storageHeader != null) {
				gridView.attachHeaderView(storageHeader);
			} else {
				// Without a header, the grid's left padding is applied on all four sides.
				int padding = gridView.getPaddingLeft();
				gridView.setPadding(padding, padding, padding, padding);
			}
			gridView.setDropListener(FileBrowserActivity.this);
			gridView.setEnableDragAndDrop(busy);
			
			// scrollController is only created for the grid.
			this.scrollController = new GridScrollHelper(this.gridView);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listV, View view, int position, long mid) {
					onFileItemClick(listView, view, position, mid);
				}
			});
		}

		iconProvider = FileIcons.create(this);
		// checkIcon marks the prohibit-scan menu entry. folderIcon and bookmarkIcon are the two
		// faces of the command button that setToolbarIcon switches between.
		checkIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.tab_check2_icon);
		sortAscIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.sort_asc);
		sortDescIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.sort_desc);
		folderIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_popupmenu);
		bookmarkIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_bookmark);
		this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The sort settings default to type 36, the fixed preset in applySortOptions. saveOpt
		// false rebuilds the comparator without writing the values back.
		sortType = PreferenceStore.getInstance().getSortBaseType(this, 36);
		showHiddenFiles = PreferenceStore.getInstance().isSortBaseAsc(this, true);
		showDepth = PreferenceStore.getBoolean3(this, "SORT_BASE_SEPARATE_KEY", true);
		helpShown = PreferenceStore.getBoolean3(this, "SORT_BASE_FOLDERUP_KEY", true);
		sortNatural = PreferenceStore.getBoolean3(this, "SORT_NATURAL_SORT_KEY", false);
		sortUseFolderOption = PreferenceStore.getBoolean3(this, "SORT_USE_FOLDER_SORT_OPT", false);
		sortFolderAscend = PreferenceStore.getBoolean3(this, "SORT_FOLDER_NAME_ASCEND", false);
		sortFolderNatural = PreferenceStore.getBoolean3(this, "SORT_FOLDER_NAME_NATUARAL_SORT", false);
		applySortOptions(sortType, showHiddenFiles, showDepth, helpShown, sortNatural, sortUseFolderOption, sortFolderAscend, sortFolderNatural, false);
		selectionMode = false;
		allSelected = false;
		
		// Classifies rootDir by path. For example, with external storage at /storage/emulated/0, a
		// root under it becomes Device, while "/" stays System.
		storageType = StorageType.System;
		if (rootDir != null) {
			String rootPathRegardless = rootDir.getAbsolutePath();
			if ("/".equals(rootPathRegardless)) {
				storageType = StorageType.System;
			} else if (rootPathRegardless.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
				storageType = StorageType.Device;
			} else {
				storageType = StorageType.SDCard;
			}
		}
		
		
		positionStack = new Stack<>();
		
		iconState = 0;
		
		// The command button bar stays hidden until setToolbarIcon shows it, after multi-select
		// starts or bookmarks are found.
		commandLayout = findViewById(R.id.commandLayout);
		commandLayout.setVisibility(View.GONE);
		modeButton = (ImageButton) findViewById(R.id.popupMenuBtn);
		modeButton.setOnClickListener(this);
		filterEditText.setVisibility(View.GONE);
		filterLayout.setVisibility(View.GONE);
		searchWatcher = new SearchTextWatcher();
		// iconSizePx is 20 dp converted to pixels.
		this.iconSizePx = (int) DisplayUtil.dpToPx(this, 20.0f);
		this.fileNameFilter = new HiddenFileFilter();
		// SearchTask.matchName reads vibration as its match mode, so 1 makes the filter box match
		// names that contain the text.
		AppSettings.getInstance().vibration = 1;
		// The bookmark count is read from the database on a background thread. Only the icon
		// update runs on the UI thread, and only when there is at least one bookmark.
		ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				mediaCount = ImageViewerApp.getMainDatabase().getBookmarks().getBookmarkCount();
				if (mediaCount > 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setToolbarIcon(true, 1);
						}
					});
				}
			}
		});
		// setupStorageList must run before the first load, because loadFolder ends in
		// selectFolderInSpinner, which reads shortCutAdapter. initImageOptions likewise fills the
		// options that getView passes to the image loader.
		setupStorageList();
		initImageOptions();
		// A failure of the first load is logged so onCreate still completes.
		try {
			openSavedFolder();
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}
	
	/**
	 * Builds the three image-loader option sets once, guarded by thumbOptions being null.
	 * apkOptions, which the list adapter uses for video frames, exists only on API 23 and later;
	 * on older versions videos keep the static movie icon.
	 */
	private void initImageOptions() {
		if (thumbOptions == null) {
			thumbOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.file_default_icon)
				.showImageOnFail(R.drawable.file_default_icon)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				apkOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.file_movie_icon)
					.showImageForEmptyUri(R.drawable.file_movie_icon)
					.showImageOnFail(R.drawable.file_movie_icon)
					.cacheInMemory(true)
					.build();
			}
			audioImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.file_audio_icon)
				.showImageForEmptyUri(R.drawable.file_audio_icon)
				.showImageOnFail(R.drawable.file_audio_icon)
				.cacheInMemory(true)
				.build();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A running flag in AppSettings, or a change to the icon size or file-name display setting
		// since onCreate, finishes this instance, because the layout and adapters were chosen from
		// those values.
		if (AppSettings.running.get()) {
			finish();
			return;
		}
		if (viewMode != AppSettings.getInstance().iconSize) {
			finish();
			return;
		}
		if (this.displayMode != AppSettings.getInstance().fileNameDisplayType) {
			finish();
			return;
		}
		
		// Re-applies the drag-and-drop setting to the view in use if it changed while the activity
		// was paused.
		boolean newPermission = AppSettings.getInstance().hasPermission;
		if (busy != newPermission) {
			busy = newPermission;
			if (viewMode == 0) {
				listView.setEnableDragAndDrop(busy);
			} else {
				gridView.setEnableDragAndDrop(busy);
			}
		}
		// Re-enables pull-to-refresh, which onDragStart turns off.
		swipeRefresh.setEnabled(true);
		if (filterEnabled != AppSettings.getInstance().allowMove) {
		    filterEnabled = AppSettings.getInstance().allowMove;
		}

		// After a guide or storage-grant activity, the flag suppresses this one reload and is then
		// cleared. Otherwise the folder reloads on every resume.
		if (grantPending.get()) {
			grantPending.set(false);
		} else {
			// Reads the list adapter's tapCount, its inline expansion depth, before the reload
			// replaces the adapter. postReload then re-runs the expansion on the new adapter once
			// its load finishes.
			int firstVisible = 0;
			if (viewMode == 0 && listAdapter != null) {
				firstVisible = listAdapter.tapCount;
			}
			 
			openSavedFolder();
			
			if (firstVisible > 0 && listAdapter != null) {
				listAdapter.postReload(firstVisible, savedPosition, savedOffset);
			}
		}
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
		// Closes any streaming connection opened for OTG media playback.
		closeSmbConnection();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// EventBus registration is paired with onStop, so events are delivered only between
		// onStart and onStop.
		EventBusHelper.register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBusHelper.unregister(this);
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            try {
                // the tutorial is only checked once per activity instance
                if (!isFinishing() && !tutorialShown) {
                    tutorialShown = true;
                    View rootView = getWindow().getDecorView().getRootView();
                    // Popup 7 is shown when TutorialPopup says it is due. After that popup is
                    // dismissed, or when it is not due, ScrollMain shows its own tutorial.
                    if (rootView != null && TutorialPopup.shouldShow(this, 7)) {
                        if (tutorialPopup == null) {
                            tutorialPopup = new TutorialPopup(this, 7);
                            tutorialPopup.setOutsideTouchListener(new OutsideTouchListener() {
                                @Override
                                public void onOutsideTouch() {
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
                                            smain.showTutorial();
                                        }
                                    }
                                }
                            });
                        }
                        if (!tutorialPopup.isShown()) {
                            tutorialPopup.show(rootView);
                        }
                    } else {
                        ScrollMain smain = getScrollMain();
                        if (smain != null) {
                            smain.showTutorial();
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Fills the storage spinner in this order: internal storage, the first removable folder from
     * AppSettings.selectedFiles, the filesystem root, each OTG root and, on API 14 and later, a
     * search entry. The selection listener opens the chosen storage or folder search.
     */
    private void setupStorageList() {
        int shortcutTheme = isDarkTheme ? 2 : 0;
        shortCutAdapter = new FileBrowserShortCutAdapter(this, 3, true);
        pathSpinner.setAdapter(shortCutAdapter);
        shortCutAdapter.setLightTheme(isDarkTheme);
        ArrayList<ShortcutItem> shortcutItems = new ArrayList<ShortcutItem>();
        File file = Environment.getExternalStorageDirectory();
        shortcutItems.add(new ShortcutItem(ShortcutItem.StorageType.INNER_STORAGE, file.getName(), file.getAbsolutePath(), DialogHelper.getPhoneIcon72(shortcutTheme)));
        if (AppSettings.selectedFiles.size() > 0) {
            // Only the first directory that differs from internal storage is added. It is also
            // kept as externalFolder for folder search.
            for (File selected : AppSettings.selectedFiles) {
                if (!FileUtils2.isSamePath(selected, file)) {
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
            // From API 23 on, OTG roots are listed even when they cannot be read directly, since
            // the selection listener then opens them through SAF.
            if ((otgFile.isDirectory() && otgFile.canRead()) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                shortcutItems.add(new ShortcutItem(ShortcutItem.StorageType.OTG_STORAGE, otgFile.getName(), otgFile.getAbsolutePath(), DialogHelper.getUsbIcon(shortcutTheme)));
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            shortcutItems.add(new ShortcutItem(ShortcutItem.StorageType.SEARCH_FOLDER, getString(R.string.search), "", DialogHelper.getSearchIcon(shortcutTheme)));
        }

        shortCutAdapter.replaceItems(shortcutItems);
        if (shortcutItems.size() > 0) {
            // Position 0 is internal storage. The spinner tag is still null here, so the listener
            // ignores this selection.
            pathSpinner.setSelection(0);
        }

        shortcutItems.clear();

        pathSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object obj = pathSpinner.getTag();
                // The tag holds the position selectFolderInSpinner last set. The event is ignored
                // when the tag is null (no folder shown yet) or equals the chosen position, so
                // selections made in code do not navigate again.
                if (obj == null || !(obj instanceof Integer) || ((Integer) obj).intValue() == position) {
                    return;
                }

                ShortcutItem si = (ShortcutItem) shortCutAdapter.getItem(position);
                if (si != null) {
                    // Picking a storage root shows a toast naming its kind and drops the saved
                    // scroll positions, which belong to the previous tree.
                    if (si.storageType == ShortcutItem.StorageType.SYSTEM_ROOT || si.storageType == ShortcutItem.StorageType.INNER_STORAGE || si.storageType == ShortcutItem.StorageType.EXTERNAL_STORAGE
                        || si.storageType == ShortcutItem.StorageType.OTG_STORAGE) {
                        if (si.storageType == ShortcutItem.StorageType.INNER_STORAGE) {
                            ToastUtil.showToastResWithDuration(FileBrowserActivity.this, R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                        } else if (si.storageType == ShortcutItem.StorageType.EXTERNAL_STORAGE) {
                            ToastUtil.showToastResWithDuration(FileBrowserActivity.this, R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                        }

                        resetScrollState();
                        positionStack.clear();

                    } else {
                        // The search entry only opens the folder search bar. hideFolderSearch
                        // later moves the spinner back to the current folder.
                        if (si.storageType == ShortcutItem.StorageType.SEARCH_FOLDER) {
                            initFolderSearch();
                            return;
                        }
                        if (si.file != null) {
                        }
                    }

                    // Every storage choice resets rootDir to "/", so ".." stays available all the
                    // way up to the filesystem root.
                    rootDir = new File("/");
                    File fileParent = new File(si.path);

                    storageType = StorageType.System;
                    // On API 23 and later, an unreadable OTG root is opened through SAF as a
                    // SafFile. If requestSafIfNeeded starts a permission request, nothing is
                    // opened now.
                    if (si.storageType == ShortcutItem.StorageType.OTG_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !fileParent.canRead()) {
                        boolean requestedAccess = OtgFileUtils.requestSafIfNeeded(FileBrowserActivity.this, si.path);
                        if (!requestedAccess) {
                            DocumentFile ddDoctree = OtgFileUtils.getDocumentFile(FileBrowserActivity.this, fileParent);
                            if (ddDoctree != null) {
                                navigateToFolder(new SafFile(FileBrowserActivity.this, ddDoctree.getUri(), true, fileParent.getName()), false);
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

    /**
     * Reloads currentDir. On the first call after lastPath2 was set, it instead opens that file's
     * parent with the file as focus target. For example, currentDir /sdcard with lastPath2
     * "DCIM/a.jpg" loads /sdcard/DCIM, and the load task records the index of a.jpg as the scroll
     * position. Any reload also cancels a pending two-press exit.
     */
    private void openSavedFolder() {
        backPressedOnce = false;
        if (lastPath2 != null && lastPath2.length() > 0) {
            try {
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
        // Saves the scroll position so the reload in onResume can restore it. A finishing activity
        // also drops any queued search.
        super.onPause();
        saveScrollState();

        if (isFinishing()) {
            cancelPending();
        }

        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases everything this activity started: both receivers, the streaming connection,
        // image loading, the archive, detail and encoding tasks, the storage size calculation, the
        // progress dialog, the cached icons and the position stack.
        super.onDestroy();
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
        }
        unregisterUsbReceiver();
        closeSmbConnection();
        imageLoader.stop();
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
        try {
            MessagePopup.release();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

    }

    /**
     * Tests whether path equals parent or lies below it, comparing on separator boundaries. With
     * parent "/a/b", the paths "/a/b/c" and "/a/b" match but "/a/bc" does not, although a plain
     * startsWith would accept it. A parent of "/" matches every absolute path.
     */
    private static boolean isSameOrChildPath(String path, String parent) {
        String prefix = parent.endsWith(File.separator) ? parent : parent + File.separator;
        return path.equals(parent) || path.startsWith(prefix);
    }

    /**
     * Closes the OTG streaming connection if one is open and forgets it. Errors are only logged.
     */
    private void closeSmbConnection() {
        try {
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
        // Handles back in priority order, each step consuming the key: dismiss ScrollMain's
        // tutorial, dismiss the showcase, leave multi-select, close folder search, then go up one
        // folder. Only at rootDir or "/" does the key fall through to the default handling, which
        // leads to onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                ScrollMain smain = getScrollMain();
                if (smain != null) {
                    if (smain.dismissTutorial()) {
                        return true;
                    }
                }

                if (showcaseView != null) {
                    if (!showcaseView.isFinished()) {
                        showcaseView.dismiss();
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
                // Going up passes the folder just left as the focus target, so its entry is marked
                // expanded and becomes the scroll position when none was saved. The final true
                // keeps the parent out of the recents list.
                if (!rootDir.equals(currentDir) && !homeDir.equals(currentDir)) {
                    // Brings ScrollMain back to its default page when it shows another page or
                    // hides the left tree.
                    if (smain != null && (smain.getPager().getCurrentItem() != 0 || !smain.isLeftTreeShown())) {
                        smain.showDefaultPage();
                    }
                    resetScrollState();
                    popScrollState();
                    loadFolder(currentDir.getParentFile(), currentDir, false, true);
                    return true;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
        // Any other key cancels a pending two-press exit.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressedOnce = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ErrorLogger.debug("FileBrowserActivity", "onKeyDown: " + keyCode + "/" + event + " | " + currentDir);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // With maxItems 1, leaving takes two presses within 2000 ms. The first press shows a toast
        // and records the time; a second press inside the window finishes with RESULT_OK; a later
        // second press starts a new window. Any other value leaves on the first press.
        if (AppSettings.getInstance().maxItems == 1) {
            if (backPressedOnce && lastBackPressTime + 2000 > System.currentTimeMillis()) {
                setResult(Activity.RESULT_OK);
                try {
                    super.onBackPressed();
                } catch (Exception e) {
                    if (AppSettings.getInstance().animate) {
                        ErrorLogger.logException(e);
                    }
                    finish();
                }
                return;
            } else {
                backPressedOnce = false;
            }

            if (!backPressedOnce) {
                backPressedOnce = true;
                ToastUtil.showToastResWithDuration(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
                lastBackPressTime = System.currentTimeMillis();
                return;
            }
        }

        // An exception from the default back handling is logged and the activity finishes anyway.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            ErrorLogger.logException(e);
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the folders and content mode saved by onSaveInstanceState before the base class
        // restores view state.
        if (null != savedInstanceState) {
            if (savedInstanceState.containsKey("current_folder")) {
                currentDir = new File(savedInstanceState.getString("current_folder"));
            }
            if (savedInstanceState.containsKey("root_folder")) {
                rootDir = new File(savedInstanceState.getString("root_folder"));
            }
            if (savedInstanceState.containsKey("ic_get_cont entmode")) {
                getContentMode = savedInstanceState.getBoolean("ic_get_cont entmode");
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the folder and root as absolute paths, so a SafFile comes back as a plain File.
        if (outState != null) {
            outState.putString("current_folder", currentDir.getAbsolutePath());
            outState.putString("root_folder", rootDir.getAbsolutePath());
            outState.putBoolean("ic_get_cont entmode", getContentMode);
        }

        try {
            // A NullPointerException from the base save is logged instead of crashing the
            // activity.
            super.onSaveInstanceState(outState);
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentHelper.applyLocaleOverride(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        // From API 19 the full menu is used with save and new_folder hidden; older versions
        // inflate a separate menu.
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
        // The select-all title follows allSelected, which toggleSelectAll flips.
        MenuItem item = menu.findItem(R.id.selectall);
        if (item != null) {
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
            // Only a directory can be bookmarked from the menu.
            case R.id.addBookmark:
                if (currentDir != null && currentDir.isDirectory()) {
                    addBookmark(currentDir.getPath(), currentDir.getName());
                }
                break;
            case R.id.close:
                // Finishes with result code 0, then asks AppRestarter to restart the app.
                finishWithCode(0);
                AppRestarter.restartApplication(this);
                break;
            case R.id.createfolder:
            case R.id.filesort:
            case R.id.multisel:
            case R.id.refresh:
                // These items are forwarded to ScrollMain's toolbar by code: 13 for multi-select,
                // 15 for sort, 17 for new folder and 14 for refresh.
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
        // Toggles the filter bar. The Boolean tag is the state after the last toggle; a missing or
        // false tag means hidden, so this tap shows the bar.
        if (v == emptyIndicator) {
            boolean show = true;
            Object tag = emptyIndicator.getTag();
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
                // The watcher is removed before it is added, so opening the bar repeatedly does
                // not register it twice.
                filterEditText.removeTextChangedListener(searchWatcher);
                filterEditText.addTextChangedListener(searchWatcher);
                KeyboardUtils.showKeyboard(this, filterEditText, true);
            } else {
                emptyIndicator.setImageDrawable(getResources().getDrawable(dialogTextColor));
                filterLayout.setVisibility(View.GONE);
                filterEditText.setVisibility(View.GONE);
                // The watcher is removed before setText(""), so clearing the field schedules no
                // search. schedulePath("") then runs one empty search, which clears the highlight
                // flags.
                filterEditText.removeTextChangedListener(searchWatcher);
                lastFilterText = "";
                filterEditText.setTag(null);
                filterEditText.setText("");
                KeyboardUtils.hideKeyboard(this, filterEditText);
                schedulePath("");
            }
            emptyIndicator.setTag(Boolean.valueOf(show));
        } else if (filterLayout == v) {
            // Tapping the bar jumps to the next match of the current search, wrapping at the end.
            if (currentTask != null) {
                currentTask.selectNextMatch();
            }
        } else if (v == confirmButton) {
            // The bar tag says whether the held transfer is a copy or a move. With no tag, nothing
            // happens.
            Object obj = selectionBar.getTag();
            if (obj != null && obj instanceof Integer) {
                int intTag = ((Integer) obj).intValue();
                if (intTag == 85) {
                    pasteCopied();
                } else if (intTag == 86) {
                    pasteMoved();
                }
            }
        } else if (v == actionButton) {
            // Cancels the held transfer by hiding the bar and dropping the held paths.
            selectionBar.setVisibility(View.GONE);
            if (selectedPaths != null) {
                selectedPaths.clear();
            }
        } else if (v == bottomBar) {
            // Lists up to 200 held names, with folders tagged, in a message dialog.
            if (selectedPaths != null) {
                StringBuilder sb = new StringBuilder();
                int maxLimit = 200;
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
            // Picks what a paste does when a name already exists. The chosen index is kept in
            // AppSettings.uiTheme and saved under sel_file_browser_copytype_key.
            String[] items = getResources().getStringArray(R.array.copytype_for_exist);
            DialogHelper.showSingleChoiceDialog(this, getString(R.string.exist_copy_type_dialogtitle), items, AppSettings.getInstance().uiTheme, new TaskWithExtras() {
                @Override
                public void run(Object data) {
                    applyCopyType((Integer) data);
                }

                public void applyCopyType(Integer which) {
                    if (!isFinishing()) {
                        try {
                            AppSettings.getInstance().uiTheme = which;
                            PreferenceStore.setInt(FileBrowserActivity.this, "sel_file_browser_copytype_key", AppSettings.getInstance().uiTheme);
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                }
            });
        } else if (v == modeButton) {
            // iconState, set by setToolbarIcon, decides whether the button opens the options menu
            // or the bookmarks.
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
        // Pull-to-refresh goes through the same toolbar action 14 as the refresh menu item.
        requestMainAction(14);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.BusEvent event) {
        // Handles only unhandled events on a live activity. Unzip and archive completions refresh
        // only when their String data equals the shown folder's absolute path; RefreshFileBrowser
        // refreshes whenever a folder is shown.
        if (event != null && !event.isHandled() && !ActivityUtils.isActivityFinished(this)) {
            switch (event.type) {
                case UnZipCompleted:
                case ArchiveCompleted: {//update FileBrowser.
                    if (event.data != null && event.data instanceof String) {
                        String target = (String) event.data;
                        if (StringUtils.isNotEmpty(target)) {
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

    /**
     * Holds the views of one list row for DirectoryAdapter2.getView. The two depth icons belong to
     * the inline expansion display.
     */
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

    /**
     * Handles a tap on a row or cell. In multi-select, ".." still navigates and other entries
     * toggle their mark. Otherwise folders are entered, content mode hands the file to ScrollMain,
     * and files are opened by type after a one-second double-tap guard.
     */
    protected void onFileItemClick(ListView l, View v, int rawPos, long id) {
        backPressedOnce = false;
        int position;
        FileItem cur;
        File path;
        try {
            if(viewMode == 0) {
                // Header rows shift raw positions, so toDataPosition maps them back to an adapter
                // index. An out-of-range index gives a null item, which ends the click.
                position = listView.toDataPosition(rawPos);
                cur = (FileItem)listAdapter.getItem(position);
            } else {
                position = gridView.toDataPosition(rawPos);
                cur = (FileItem)gridAdapter.getItem(position);
            }

            if(cur != null) {
                path = cur.file;
            } else
                return;

            // Files deleted outside the app since the load are ignored.
            if(!path.exists()) {
                ErrorLogger.error("FileBrowserActivity", "Click on non-existing file " + path);
                return;
            }

            if(selectionMode) {
                if (cur.itemType == 2 && cur.name.equals("..")) {
                    ErrorLogger.debug("FileBrowserActivity", "Proceeding to " + path);
                    popScrollState();
                    loadFolder(path, this.currentDir, false, true);
                } else if (path.isFile() || path.isDirectory()) {
                    cur.marked = !cur.marked;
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
                        // release(false) cancels the adapter's load and expansion tasks but keeps
                        // its items, since the same adapter stays on screen when a file is opened.
                        listAdapter.release(false);
                    }
                } else {
                    if(gridAdapter != null) {
                        gridAdapter.release(false);
                    }
                }
            }

            if (cur.itemType == 2) {
                ErrorLogger.debug("FileBrowserActivity", "Proceeding to " + cur.file);
                // Entering a folder pushes the scroll state so it can be restored later. ".." pops
                // it instead and passes true, so going up does not add the parent to recents.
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

            boolean isMainMode = getContentMode;
            if (isMainMode) {
                ScrollMain scrollMain = getScrollMain();
                if (scrollMain != null) {
                    scrollMain.openFolder(path);
                }

                return;
            }

            // A second tap within 1000 ms of the last accepted one is dropped, so a double tap
            // opens a file only once.
            long now = System.currentTimeMillis();
            if (now - lastClickTime < 1000L) {
                return;
            } else {
                lastClickTime = now;
            }

            if(path instanceof SafFile) {
                openOtgItem(cur, (SafFile)path);
            } else {
                ImageView imgView = null;
                // For the image category with showFolders on, the visible icon of either holder
                // kind is passed on for the image transition. Other types open without a view.
                if((cur.fileType & 0xf0) == 16 && AppSettings.getInstance().showFolders) {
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
        // Opens an OTG item by type category. Audio and video prefer a local cache copy, images
        // open through SAF without a transition, category 80 is refused with the OTG write error,
        // and anything else is first copied locally.
        if((item.fileType & 0xf0) == 48 || (item.fileType & 0xf0) == 64) {
            // audio and video open from the local cache copy when it is complete
            String cachePath = path.getCachePath();
            File cacheFile = new File(cachePath);
            // The cache counts only when it exists and its length equals the non-zero source
            // length. For example, a 3 MB partial copy of a 5 MB file goes to execOtgItem instead.
            boolean cache = cacheFile.exists() && path.length() > 0 && path.length() == cacheFile.length();
            if(cache) {
                openFile(item, cacheFile);
            } else {
                execOtgItem(item, path);
            }
        } else if((item.fileType & 0xf0) == 16) {
            autoOpened = false;
            FileIntentHelper.openImageNoTransition(this, path, bookmarkStore, false);
        } else if((item.fileType & 0xf0) == 80) {
            DialogHelper.showConfirmDialogRes(this, R.string.app_name, R.string.error_extract_file_write_error_on_otg_marshmallow, null);
        } else {
            // MarshMallowOtgFileExecTask does the copy; only a true result opens the local path.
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
        // Exact codes are tested before categories wherever they overlap. 96 and 97 would
        // otherwise fall into category 96, since 97 & 0xf0 is 96, and go to the office branch.
        if(item.fileType == 32) {
            FileIntentHelper.openFlash(this, path, true);
        } else if((item.fileType & 0xf0) == 16) {
            // autoOpened is set when publishResult opens the lastPath file. That first open skips
            // the transition and clears the flag, so later taps get the animated open.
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
                autoOpened = false;
                FileIntentHelper.openTextDirect(this, path, false);
            } else {
                FileIntentHelper.openText(this, path, true);
            }
        } else if((item.fileType & 0xf0) == 96) {
            // With autoOpened set, this category clears the flag and opens the document.
            if(autoOpened) {
                autoOpened = false;
                FileIntentHelper.openOfficeDocument(this, path, item.fileType, false);
            } else {
                FileIntentHelper.openOfficeDocument(this, path, item.fileType, true);
            }
        } else if(item.fileType == 33) {
            FileIntentHelper.openPdf(this, path, true);
        } else if(item.fileType == 35) {
            try {
                // The touch-event copy from dispatchTouchEvent is checked once and then discarded,
                // so the warning refers to the tap that opened this file.
                if(lastTouchEvent != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        // the touch went through an overlay window such as a screen filter
                        boolean hasFlags = (lastTouchEvent.getFlags() & 0x1) != 0;
                        if (hasFlags) {
                            ToastUtil.showToastResWithDuration(this, R.string.msg_clicking_install_not_work_when_using_screenfilter, Toast.LENGTH_LONG);
                        }
                    }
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
            // Type 113 tries to join split parts by looking for the same base name with ".002".
            // For "movie.mp4.001" that is "movie.mp4.002". A name with no dot after its first
            // character gives an empty sibling name, which fails the isFile check and falls
            // through to opening the file normally.
            String name = path.getName();
            int pos = name.lastIndexOf('.');
            String clone_name = "";
            if(pos > 0)
                clone_name = name.substring(0, pos) + ".002";
            File clone = new File(path.getParentFile(), clone_name);
            if(path.exists() && path.isFile() && clone.exists() && clone.isFile()) {
                FileJoinDialog dlg = new FileJoinDialog(this, path, new Callback2<Boolean, File>() {
                    @Override
                    public void accept(Boolean success, File joinedFile) {
                        try {
                            if (joinedFile != null && joinedFile.isFile()) {
                                if (success != null && success == true) {
                                    // A successful join sets lastPath to the joined file, so the
                                    // reload opens it.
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
            // Type 144 probes the archive in the background. A probe still running for an earlier
            // tap is cancelled first.
            if(activeTask != null) {
                activeTask.cancelTask();
            }
            activeTask = new ArchiveOpenTask(item);
            activeTask.startTask(new Void[]{(Void) null});
        } else {
            // When showPreview is on, code files open through encoding detection. Otherwise they,
            // like unknown types, go to any app or, when auto-opened, to the open-as choice.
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

    /**
     * Asks how to play an OTG audio or video file: copy it locally and then open it, open the SAF
     * URI directly, or stream it through a local SmbConnection.
     */
    private void execOtgItem(final FileItem item, final SafFile path) {
        OtgMediaExecDialog dlg = new OtgMediaExecDialog();
        dlg.showMediaExecDialog(this, item, path, new TaskWithExtras() {
            @Override
            public void run(Object result) {
                OtgMediaExecDialog.PlayMode playMode = (OtgMediaExecDialog.PlayMode) result;
                if(isFinishing())
                    return;
                // Any previous streaming connection is closed first, so smbConnection holds at
                // most one.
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
                            // The read grant lets the receiving app open the SAF URI.
                            intent.setDataAndType(path.getUri(), "video/*");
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
                        // The streaming connection is built over the external storage directory
                        // and the SafFile; its URL becomes the intent data.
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

    /**
     * Opens path with parentPath as the entry to focus, after clearing the saved scroll position.
     */
    public void navigateWithParent(File path, File parentPath, boolean inSelectionMode) {
        resetScrollState();
        this.loadFolder(path, parentPath, inSelectionMode, false);
    }

    /**
     * Public entry point used by other screens and by onActivityResult. It opens the folder
     * without a focus target.
     */
    public void navigateTo(final File path, boolean inSelectionMode) {
        navigateToFolder(path, inSelectionMode);
    }

    private void navigateToFolder(final File path, boolean inSelectionMode) {
        this.loadFolder(path, null, inSelectionMode, false);
    }

    /**
     * Central navigation step. A null path shows a toast and finishes. Otherwise it cancels any
     * queued search, clears the filter, leaves multi-select or syncs ScrollMain's tree, and swaps
     * in a new adapter whose constructor starts the background load. parentPath becomes the focus
     * target and isForward the adapter's recents flag.
     */
    private void loadFolder(File path, File parentPath, boolean inSelectionMode, boolean isForward) {
        if(path == null) {
            ToastUtil.showToastResWithDuration(this, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        backPressedOnce = false;
        // A queued search refers to the old folder's items, so it is cancelled before those items
        // are replaced.
        if(loadingFlag.get()) {
            cancelPending();
        }
        if(lastFilterText.length() > 0) {
            lastFilterText = "";
            if(filterEditText.getVisibility() == View.VISIBLE) {
                filterEditText.setText("");
                KeyboardUtils.hideKeyboard(this, filterEditText);
            }
        }

        // In multi-select, toolbar action 13 is sent and the tree is not synced. Otherwise
        // ScrollMain's folder tree follows the new path.
        if(selectionMode) {
            requestMainAction(13);
        } else {
            ScrollMain scrollMain = getScrollMain();
            if (scrollMain != null) {
                scrollMain.openFolderInTree(path, inSelectionMode);
            }
        }
        allSelected = false;

        // Image loading stops only when the folder changes, so a refresh of the same folder keeps
        // loads already running.
        if(!path.equals(currentDir)) {
            imageLoader.stop();
        }

        currentDir = path;

        if(viewMode == 0) {
            // release(true) cancels the old adapter's tasks and clears its items on a background
            // thread. The new adapter's constructor starts its own DirectoryLoadTask.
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

        // Updates the breadcrumb and spinner, and closes folder search if it was open.
        selectFolderInSpinner(currentDir);
        hideFolderSearch();
    }

    public void setPendingPath(String path) {
        // Changes rootDir only when the path exists; any other path is ignored.
        File f = new File(path);
        if(f.exists())
            rootDir = new File(path);
    }

    private void finishWithResult(Uri uri, int resultCode) {
        // Sets the uri, or clears the data when it is null, on the launching intent, returns that
        // intent as the result and finishes.
        Intent myIntent = getIntent();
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
        // All five sort choices are offered. The dialog returns eight Integers in the order they
        // are unpacked below.
        String[] listItems = {
                this.getString(R.string.popup_menitem_sort_default),
                this.getString(R.string.popup_menitem_sort_name),
                this.getString(R.string.popup_menitem_sort_date),
                this.getString(R.string.popup_menitem_sort_size),
                this.getString(R.string.popup_menitem_sort_type)
        };
        boolean[] listsChecked = new boolean[] {
                true, true, true, true, true
        };

        DialogHelper.showSortDialogFull(this, title, summary, sortType, listItems, listsChecked,
                showDepth, helpShown, showHiddenFiles,
                sortNatural, true, sortUseFolderOption, sortFolderAscend, sortFolderNatural, new TaskWithExtras() {
                    @Override
                    public void run(Object v) {
                        Integer[] result = (Integer[])v;
                        // A result is applied only when it has all eight values and the activity
                        // is live. Index 0 is the sort type and indexes 1 to 7 are flags where 1
                        // means true. The settings are saved and the folder reloads with the new
                        // comparator.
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
        // Builds the comparator for the sort type. Types 32 to 35 pass the user's flags, with
        // natural order only for 32 and the second flag forced true for 35. Type 36 is a fixed
        // preset built as type 32 with constant flags. Unknown types return before anything is
        // saved or the toolbar is touched.
        switch(sortType) {
            case 32:
                bookmarkStore = AbstractFileComparator.create(32, showDepth, preview,
                        showHidden, sortBaseNatural, sortUseFolderOption, sortFolderAscend, sortFolderNatural);
                break;
            case 33:
                bookmarkStore = AbstractFileComparator.create(33, showDepth, preview,
                        showHidden, false, sortUseFolderOption, sortFolderAscend, sortFolderNatural);
                break;
            case 34:
                bookmarkStore = AbstractFileComparator.create(34, showDepth, preview,
                        showHidden, false, sortUseFolderOption, sortFolderAscend, sortFolderNatural);
                break;
            case 35:
                bookmarkStore = AbstractFileComparator.create(35, true, preview,
                        showHidden, false, sortUseFolderOption, sortFolderAscend, sortFolderNatural);
                break;
            case 36:
                bookmarkStore = AbstractFileComparator.create(32, true, true,
                        true, false, false, false, false);
                // These are the parameters, not the fields. For type 36, false is what gets saved
                // below, while the activity fields keep their values.
                sortUseFolderOption = sortFolderAscend = sortFolderNatural = false;
                break;
            default:
                return;
        }
        // Only calls from the sort dialog save. onCreate passes false because it has just read
        // these values.
        if(saveOpt) {
            PreferenceStore.getInstance().setSortBaseType(this, sortType);
            PreferenceStore.getInstance().setSortBaseAsc(this, showHidden);
            PreferenceStore.setBoolean(this, "SORT_BASE_SEPARATE_KEY", showDepth);
            PreferenceStore.setBoolean(this, "SORT_BASE_FOLDERUP_KEY", preview);
            PreferenceStore.setBoolean(this, "SORT_NATURAL_SORT_KEY", sortBaseNatural);
            PreferenceStore.setBoolean(this, "SORT_USE_FOLDER_SORT_OPT", sortUseFolderOption);
            PreferenceStore.setBoolean(this, "SORT_FOLDER_NAME_ASCEND", sortFolderAscend);
            PreferenceStore.setBoolean(this, "SORT_FOLDER_NAME_NATUARAL_SORT", sortFolderNatural);
        }

        ScrollableTabActivity scrollMain = getScrollMain();
        if(scrollMain != null) {
            try {
                // The sort tab shows its normal icon for preset 36 and the changed icon for any
                // other type. A missing toolbar part is only logged.
                if (sortType == 36) {
                    scrollMain.getToolbar().getSortTabButton().setImageButtons(R.drawable.tab_sort_selector, R.drawable.tab_sort_selector);
                } else {
                    scrollMain.getToolbar().getSortTabButton().setImageButtons(R.drawable.tab_sort_chansed_selector, R.drawable.tab_sort_chansed_selector);
                }
                scrollMain.getToolbar().getSortTabButton().refresh();
            } catch (NullPointerException e) {
                ErrorLogger.logException(e);
            }
        }
    }

    public void refresh() {
        // Stops image loads, saves the scroll position, then reloads the folder.
        imageLoader.stop();
        saveScrollState();
        openSavedFolder();
    }

  public void showUnzipDialog(final FileItem item) {
    // Extraction is refused inside a SafFile folder with the OTG write error.
    boolean isOtg = currentDir instanceof SafFile;
    if (currentDir != null && isOtg) {
      DialogHelper.showConfirmDialogRes(this, R.string.app_name,
          R.string.error_extract_file_write_error_on_otg_marshmallow, null);
      return;
    }

    // When showFiles is off or FileIntentHelper cannot handle the type, the archive goes to
    // another app.
    if (!AppSettings.getInstance().showFiles
        || !FileIntentHelper.canHandleKey(item.fileType)) {
      FileIntentHelper.openWithAnyApp(this, item.file, false);
      return;
    }

    // When korean2 is on and showHidden is off, the extraction guide appears instead of the dialog
    // until the .unzipExplain marker exists. Its request code 1 makes onActivityResult set
    // grantPending, so returning from the guide does not reload.
    if (AppSettings.getInstance().korean2 && !AppSettings.getInstance().showHidden) {
      final File unzipExplain = new File(StoragePaths.rootDir, ".unzipExplain");
      if (!unzipExplain.exists()) {
        Intent intent = new Intent(this, HelpUseGuideAct.class);
        intent.putExtra("intent_help_type", 1);
        startActivityForResult(intent, 1);
        return;
      }
    }

    // Encoding names come from the ftpencoding array, with AppSettings.charset preselected.
    ArrayList<String> encodingList = new ArrayList<String>();
    String[] encodertemp = getResources().getStringArray(R.array.ftpencoding);
    for (int i = 0; i < encodertemp.length; i++) {
      encodingList.add(encodertemp[i]);
    }

    final String charset = AppSettings.getInstance().charset;
    final UnZipBrowserDialog dialog = UnZipBrowserDialog.show(this,
        String.format(getString(R.string.explorer_select_target_folder),
            getString(R.string.unzip)),
        currentDir.getAbsolutePath(), 4,
        item.file, encodingList, charset, item.fileType,
        new TaskWithExtras() {
      @Override
      public void run(Object obj) {
        final String[] result = (String[]) obj;
        if (result != null) {
          // Result shapes: null does nothing, one element ("preview") shows the archive contents,
          // three or more carry [0] target path, [1] charset and [2] "true" for background. Two
          // elements are ignored.
          if (result.length == 1) {
            previewArchive(item);
          } else if (result.length >= 3) {
            final File dest = new File(result[0]);
            // The target is accepted when it is an existing writable folder, unconditionally on
            // API 21 and later, or when SdCardPermissionHelper reports access.
            boolean canWrite = (dest.exists() && dest.isDirectory() && dest.canWrite()) ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                || SdCardPermissionHelper.hasAccessToPath(FileBrowserActivity.this, dest.getAbsolutePath());
            if (!canWrite) {
              String msg = getString(R.string.msg_cannot_write_selectfolder);
              ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
              return;
            }
            boolean background = false;
            // Background extraction also needs the service manager; without it, the foreground
            // progress dialog is used.
            if ("true".equals(result[2]) && UnZipServiceManager.getInstance() != null) {
              background = true;
            }
            if (background) {
              if (getScrollMain() != null) {
                // A bound service extracts at once; otherwise the extraction waits for the service
                // to reconnect.
                if (UnZipServiceManager.getInstance().isBound()) {
                  UnZipServiceManager.getInstance().extractArchive(item.file, dest, item.fileType, result[1]);
                } else {
                  ToastUtil.showToastWithDuration(FileBrowserActivity.this, "It's not connected with service\nStart to connect", Toast.LENGTH_LONG);
                  // The listener is registered before reconnect() so an early callback is not
                  // missed. Whichever of onConnected or onDisconnected fires first removes it, so it
                  // acts at most once, and only onConnected starts the extraction.
                  UnZipServiceManager.getInstance().addListener(new ServiceBackListener() {
                    @Override
                    public void onConnected() {
                      UnZipServiceManager.getInstance().removeListener(this);
                      if (isFinishing()) { return; }
                      UnZipServiceManager.getInstance().extractArchive(item.file, dest, item.fileType, result[1]);
                    }
                    @Override
                    public void onDisconnected() {
                      UnZipServiceManager.getInstance().removeListener(this);
                      if (isFinishing()) { return; }
                    }
                  });
                  UnZipServiceManager.getInstance().reconnect();
                }
              }
            } else {
              UnZipProgressDialogEx.showExtractDialog(FileBrowserActivity.this, getString(R.string.unzip), item.file,
                  dest, item.fileType, result[1], false, new TaskWithExtras() {
                @Override
                public void run(Object object) {
                  Boolean success = (Boolean) object;
                  // On success, the folder state is pushed and the target folder opened if it
                  // exists. Otherwise the current folder reloads.
                  if (success != null && success) {
                    pushScrollState();
                    File targetDir = new File(result[0]);
                    if (targetDir.exists() && targetDir.isDirectory()) {
                      navigateToFolder(targetDir, false);
                    }
                  } else {
                    saveScrollState();
                    openSavedFolder();
                  }
                }
              });
            }
          }
        }
      }
    });
    if (dialog != null) {
      // The showcase runs only for type 80 on Lollipop or later, and only once. It is skipped when
      // it has already fired, when another showcase is active, when the .unzipTutorial marker
      // exists, or when either target view is missing.
      if (item.fileType == 80 &&
          FileIntentHelper.isLollipopOrLater() &&
          !uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence.hasFired(FileBrowserActivity.this, "SHOWCASE_UNZIP_BROWSER_DIALOG") &&
          showcaseView == null &&
          !uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence.hasMarkerFile(FileBrowserActivity.this, StoragePaths.checkDir, ".unzipTutorial", "SHOWCASE_UNZIP_BROWSER_DIALOG")) {
        View target = dialog.findViewById(R.id.createFolder);
        View target2 = dialog.findViewById(R.id.spinner);
        if (target != null && target2 != null) {
          uk.co.deanwild.materialshowcaseview.ShowcaseConfig showcaseConfig = new uk.co.deanwild.materialshowcaseview.ShowcaseConfig();
          showcaseConfig.setDelay(300L);
          // The showcase waits 300 ms and uses the theme accent color for its dismiss text.
          showcaseConfig.setDismissTextColor(ColorUtils.getThemeAccentColor(this));

          showcaseView = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(FileBrowserActivity.this, dialog, "SHOWCASE_UNZIP_BROWSER_DIALOG");
          showcaseView.setConfig(showcaseConfig);

          final String okBtn = getString(R.string.ok);
          final String stopShow = getString(R.string.stop).toUpperCase();
          showcaseView.addSequenceItem(target, "", String.format("\"%s\"\n%s",
              getString(R.string.explorer_create_folder), getString(R.string.unzip_createfolder_explain)),
              okBtn, stopShow, true);
          showcaseView.addSequenceItem(target2, "", String.format("\"%s\"\n%s",
              getString(R.string.character_set), getString(R.string.unzip_charset_explain)),
              okBtn, stopShow, true);
          showcaseView.start();

          // Back key closes the running showcase before the dialog itself
          dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
              if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (showcaseView != null && !showcaseView.isFinished()) {
                  showcaseView.dismiss();
                  showcaseView = null;
                  return true;
                } else {
                  return false;
                }
              }
              return false;
            }
          });
        }
      }
    }
  }

  public void batchUnzip() {
    // Collects the marked items of archive category 80 from the active adapter. With none, a toast
    // explains and no dialog opens.
    final ArrayList<FileItem> selectedItems = new ArrayList<FileItem>();
    if (viewMode == 0) {
      if (listAdapter != null) {
        for (FileItem item : listAdapter.items) {
          if (item.marked && (item.fileType & 0xf0) == 80) {
            selectedItems.add(item);
          }
        }
      }
    } else {
      if (gridAdapter != null) {
        for (FileItem item : gridAdapter.items) {
          if (item.marked && (item.fileType & 0xf0) == 80) {
            selectedItems.add(item);
          }
        }
      }
    }

    if (selectedItems.size() == 0) {
      String msg = getString(R.string.msg_noselect_archive_file);
      ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
    } else {
      ArrayList<String> encodingList = new ArrayList<String>();
      String[] encodertemp = getResources().getStringArray(R.array.ftpencoding);
      for (int i = 0; i < encodertemp.length; i++) {
        encodingList.add(encodertemp[i]);
      }
      final String charset = AppSettings.getInstance().charset;
      final String title = getString(R.string.unzip);
      BatchUnZipDialog.show(this, getScrollMain(), title, selectedItems,
          currentDir.getAbsolutePath(), charset, encodingList, new TaskWithExtras() {
        @Override
        public void run(Object object) {
          // The folder reloads after the dialog reports back, whatever Boolean it passes.
          Boolean dialogStart = (Boolean) object;
          selectedItems.clear();
          saveScrollState();
          openSavedFolder();
        }
      });
    }
  }

  /**
   * Asks for a name and creates it in currentDir, after checking that the name is valid and not
   * taken; for a SafFile folder, SAF entries are checked too. The dialog's checkbox, returned in
   * nomedia[0], switches the call to FileUtils.createFile instead of createDirectory. The folder
   * reloads only when creation succeeds.
   */
  public void createFolder() {
    String title = getString(R.string.title_createfolder);
    String hint = getString(R.string.msg_enter_directory_name);
    String warning = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
    final boolean[] nomedia = new boolean[1];
    DialogHelper.showCheckBoxInputDialog(FileBrowserActivity.this, title, hint, "", warning, nomedia,
        new TaskWithExtras() {
      @Override
      public void run(Object obj) {
        String name = (String) obj;
        try {
          boolean isExist = true;
          if (FileIntentHelper.isValidFileName(name)) {
            File newFile = new File(currentDir + File.separator + name);
            if (newFile.exists()) {
              String msg = String.format(getString(R.string.msg_exist_filename), name);
              ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
            } else if (currentDir instanceof SafFile && OtgFileUtils.exists(FileBrowserActivity.this, newFile.getAbsolutePath())) {
              String msg = String.format(getString(R.string.msg_exist_filename), name);
              ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
            } else {
              isExist = false;
            }
            if (!isExist) {
              if (nomedia[0]) {
                if (FileUtils.createFile(FileBrowserActivity.this, currentDir, name)) {
                  openSavedFolder();
                }
              } else if (FileUtils.createDirectory(FileBrowserActivity.this, currentDir, name)) {
                openSavedFolder();
              }
            }
          }
        } catch (Exception e) {
          ErrorLogger.log(e);
        }
      }
    });
  }

  public void confirmDelete(final FileItem item) {
    // Deletes the marked paths plus item, if item is given and not already included. After
    // confirmation, value2 chooses the trash over deletion, and deletion runs through
    // CmdProgressDialog2 mode 3.
    final ArrayList<String> paths = getSelectedPaths();
    if (item != null && !paths.contains(item.path)) {
      paths.add(item.path);
    }
    if (paths.size() == 0) {
      String msg = this.getString(R.string.msg_noselect_file);
      ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
    } else {
      final DeleteConfirmDialog dialog = new DeleteConfirmDialog(this, new Callback2<Boolean, Boolean>() {
        @Override
        public void accept(Boolean value1, Boolean value2) {
          if (value1 != null && value1) {
            saveScrollState();
            if (viewMode == 0) {
              if (listAdapter != null) {
                boolean moveTrash = value2 != null && value2;
                if (moveTrash) {
                  moveToTrash(paths);
                } else {
                  String title = getString(R.string.delete_job);
                  CmdProgressDialog2.open(FileBrowserActivity.this,
                      3, title, "", paths, new TaskWithExtras() {
                    @Override
                    public void run(Object obj) {
                      Boolean cmdCancelled = (Boolean)obj;
                      Boolean delayRun = (Boolean)getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                      // Refresh is postponed until the storage grant activity returns
                      if (delayRun != null && delayRun && cmdCancelled == null) {
                        grantPending.set(true);
                      } else {
                        openSavedFolder();
                      }
                    }
                  });
                }
              }
            } else {
              // The grid branch repeats the list branch against gridAdapter.
              if (gridAdapter != null) {
                boolean moveTrash = value2 != null && value2;
                if (moveTrash) {
                  moveToTrash(paths);
                } else {
                  String title = getString(R.string.delete_job);
                  CmdProgressDialog2.open(FileBrowserActivity.this,
                      3, title, "", paths, new TaskWithExtras() {
                    @Override
                    public void run(Object obj) {
                      Boolean cmdCancelled = (Boolean)obj;
                      Boolean delayRun = (Boolean)getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                      if (delayRun != null && delayRun && cmdCancelled == null) {
                        grantPending.set(true);
                      } else {
                        openSavedFolder();
                      }
                    }
                  });
                }
              }
            }
          }
        }
      });
      dialog.setPaths(paths);
      dialog.show();
    }
  }

  /** Moves the paths to the recycle bin, then reloads the folder. */
  private void moveToTrash(ArrayList<String> paths) {
    File[] files = new File[paths.size()];
    for (int i = 0; i < paths.size(); i++) {
      files[i] = new File(paths.get(i));
    }
    String title = getString(R.string.to_trash_job);
    MoveTrashCanProgressDialog2.createAndShow(FileBrowserActivity.this, title,
        files, new TaskWithExtras() {
          @Override
          public void run(Object obj) {
            openSavedFolder();
          }
        }
    );
  }

  /**
   * Deletes only the given item and ignores marks. Otherwise it runs the same confirm, trash and
   * delete flow as confirmDelete.
   */
  public void deleteItem(final FileItem item) {
    final ArrayList<String> paths = new ArrayList<String>();
    paths.add(item.path);
    final DeleteConfirmDialog dialog = new DeleteConfirmDialog(this, new Callback2<Boolean, Boolean>() {
      @Override
      public void accept(Boolean value1, Boolean value2) {
        if (value1 != null && value1) {
          saveScrollState();
          if (viewMode == 0) {
            if (listAdapter != null) {
              boolean moveTrash = value2 != null && value2;
              if (moveTrash) {
                moveToTrash(paths);
              } else {
                String title = getString(R.string.delete_job);
                CmdProgressDialog2.open(FileBrowserActivity.this,
                    3, title, "", paths, new TaskWithExtras() {
                  @Override
                  public void run(Object obj) {
                    Boolean cmdCancelled = (Boolean)obj;
                    Boolean delayRun = (Boolean)getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                    if (delayRun != null && delayRun && cmdCancelled == null) {
                      grantPending.set(true);
                    } else {
                      openSavedFolder();
                    }
                  }
                });
              }
            }
          } else {
            if (gridAdapter != null) {
              boolean moveTrash = value2 != null && value2;
              if (moveTrash) {
                moveToTrash(paths);
              } else {
              CmdProgressDialog2.open(FileBrowserActivity.this,
                  3, getString(R.string.delete_job), "", paths, new TaskWithExtras() {
                @Override
                public void run(Object obj) {
                  Boolean cmdCancelled = (Boolean)obj;
                  Boolean delayRun = (Boolean)getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                  if (delayRun != null && delayRun && cmdCancelled == null) {
                    grantPending.set(true);
                  } else {
                    openSavedFolder();
                  }
                }
              });
              }
            }
          }
        }
      }
    });
    dialog.setPaths(paths);
    dialog.show();
  }

  public boolean toggleMultiSelect() {
    // Entering multi-select shows the command button with the folder icon, which opens the options
    // menu. Leaving it, while the button is visible, switches to the bookmark icon if bookmarks
    // exist or hides the button. Leaving also clears every mark and allSelected.
    selectionMode = !selectionMode;
    if (selectionMode) {
      setToolbarIcon(true, 0);
      String msg = getString(R.string.msg_multi_select_on);
      ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
    } else {
      if (commandLayout.getVisibility() == View.VISIBLE) {
        if (mediaCount > 0) {
          setToolbarIcon(true, 1);
        } else {
          setToolbarIcon(false, 0);
        }
      }
      String msg = getString(R.string.msg_multi_select_off);
      ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
      if (viewMode == 0) {
        if (listAdapter != null) {
          listAdapter.clearSelection();
          listAdapter.notifyDataSetChanged();
        }
      } else {
        if (gridAdapter != null) {
          gridAdapter.clearSelection();
          gridAdapter.notifyDataSetChanged();
        }
      }
      allSelected = false;
    }

    return selectionMode;
  }

  public boolean isMultiSelect() {
    return selectionMode;
  }

    /**
     * Asks for a new name and renames item.file inside currentDir. A name taken by another file is
     * refused, but the item's own path counts as free; an invalid name does nothing. The folder
     * reloads only when refresh is set and the rename succeeded. callback runs after any entry
     * unless the activity is finishing or an exception occurs.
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
                            if (FileUtils2.isSamePath(item.file, newFile))
                                fileExists = false;
                        } else if (currentDir instanceof SafFile) {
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
        // Holds the item and the marks for a later paste in another folder.
        markForTransfer(item, true);
    }

    public void copyFile(FileItem mark) {
        // Opens the copy/move screen right away for the item and the marks.
        startTransfer(mark, true);
    }

    /**
     * Replaces the held paths with the marked ones plus item. It then shows the selection bar with
     * the count and tag, flashes the policy tooltip and leaves multi-select. With nothing to hold,
     * a toast appears, and the previous hold has already been cleared.
     */
    private void markForTransfer(FileItem item, boolean isForCopyOrMove) {
        if (selectedPaths != null) {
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
     * Copies the held paths into currentDir through CmdProgressDialog2 mode 1, after the checks
     * below. Any exception is logged and its message shown in a toast.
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

                    // A path that is missing as a plain file is looked up through SAF when it lies
                    // on OTG, so the folder and parent checks see the real item.
                    f = new File(selectedPaths.get(c));
                    if (!f.exists()) {
                        if (OtgFileUtils.isOtgPath(f.getAbsolutePath())) {
                            DocumentFile docFile = OtgFileUtils.findDocumentFile(this, f, false, false, OtgFileUtils.DocOperation.GET);
                            if (docFile != null) {
                                f = new SafFile(this, docFile.getUri(), docFile.isDirectory(), docFile.getName());
                            }
                        }
                    }
                    // The paste is refused when any source already sits in currentDir, or when
                    // currentDir is a marked folder or lies below one. The second rule
                    // keeps a folder from being copied into itself or one of its subfolders.
                    if (f.getParent() != null && currentDir.getAbsolutePath().equals(f.getParentFile().getAbsolutePath())) {
                        check = true;
                        break;
                    } else if (f.isDirectory()) {
                        if (isSameOrChildPath(currentDir.getAbsolutePath(), selectedPaths.get(c))) {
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
                            // When the grant activity was started and there is no result yet, the
                            // bar and paths are kept and grantPending skips the next reload.
                            // Otherwise they are cleared and the folder reloads.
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

    /**
     * Opens FileCopyMoveActivity for the marked items plus mark. If any item has a positive rank,
     * meaning it came from inline expansion, full paths and the open-folder extra are sent;
     * otherwise bare names with the current-folder extra. More than ten names, or any full path,
     * travel through the filecopymove_cache file: three plain names go as an extra, twelve use the
     * cache.
     */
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
            if (fileNameArray.length > 10 || includeDir) {
                try {
                    CacheStore.saveStringArray(this, "filecopymove_cache", fileNameArray);
                } catch (IOException e) {
                    ErrorLogger.logException(e);
                    String msg = e.getMessage();
                    if (StringUtils.isNotEmpty(msg)) {
                        ToastUtil.showToastWithDuration(this, msg, Toast.LENGTH_SHORT);
                    }
                    // If the cache cannot be written, the screen is not opened.
                    return;
                }
            } else {
                intent.putExtra("extra_file_name_array", fileNameArray);
            }
            intent.putExtra("extra_is_copy", copy);
            // Request code 2 brings back the folder to show, handled in onActivityResult.
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Runs the same checks as pasteCopied, then moves the held paths into currentDir through
     * CmdProgressDialog2 mode 2.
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
                            DocumentFile docFile = OtgFileUtils.findDocumentFile(this, f, false, false, OtgFileUtils.DocOperation.GET);
                            if (docFile != null) {
                                f = new SafFile(this, docFile.getUri(), docFile.isDirectory(), docFile.getName());
                            }
                        }
                    }
                    if (f.getParent() != null && currentDir.getAbsolutePath().equals(f.getParentFile().getAbsolutePath())) {
                        check = true;
                        break;
                    } else if (f.isDirectory()) {
                        if (isSameOrChildPath(currentDir.getAbsolutePath(), selectedPaths.get(c))) {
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
        // An archive cannot be written into a SafFile folder, so the OTG error is shown instead.
        if (currentDir != null && currentDir instanceof SafFile) {
            DialogHelper.showConfirmDialogRes(this, R.string.app_name
                    , R.string.error_archive_file_write_error_on_otg_marshmallow, null);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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
        // Every other case goes on to the naming dialog with mark.
        showArchiveDialog(mark);
    }

    public void showArchiveDialog(FileItem mark) {
        // Takes the dialog defaults from AppSettings: charset for the encoding, customFont for the
        // archive type, lineHeight for the compression level and sortAscending for adding
        // directory entries. The source list is the marked paths, with mark first when it is not
        // already included.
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
            // A file's default name drops its extension; a folder keeps its full name.
            if (mark.file==null || !mark.file.isDirectory()) {
                int pos = defItemName.lastIndexOf('.');
                if (pos > 0)
                    defItemName = defItemName.substring(0, pos);
            }
            if (!fileNameList.contains(mark.path)) {
                fileNameList.add(0, mark.path);
            }
        }

        if (fileNameList.size() == 0) {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        } else {
            // Without mark, the name comes from the first path: for a file, the text after the
            // last separator up to its first dot; for a folder, all of it. "/sdcard/trip.v2.jpg"
            // gives "trip", the folder "/sdcard/my.folder" stays "my.folder", and an empty result
            // becomes "Temp".
            if (defItemName==null || defItemName.length()==0) {
                String path = fileNameList.get(0);
                boolean isDirItem=false;
                try {
                    isDirItem=(new File(path)).isDirectory();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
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

        // The extension follows the type (7zip gives .7z, jar gives .jar, anything else .zip), and
        // FileUtils2 makes the name unique within currentDir.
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
        if (fileNameList.size()>=200)
            _tmp+="\n...more...";
        final String fileNameString = _tmp;

        final ArrayList<String> fileNameList2 = fileNameList;
        DialogHelper.showCreateArchiveDialog(this, currentDir, title, msg, defItemName2, info, fileNameString, encodingList, defEncoding, defArchiveTypeExt, defCompLevel, addDirEntry,new TaskWithExtras() {

            @Override
            public void run(Object data) {
                onArchiveOptions((String[]) data);
            }

            public void onArchiveOptions(String[] result) {

                // The dialog returns eight strings: name, a second name, home folder, split size,
                // archiver, compression level, background flag and directory-entry flag. Results
                // of any other shape are ignored.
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

                // Work goes ahead only when the second name is non-empty and the first is a valid
                // file name.
                boolean unzipToFolder = !TextUtils.isEmpty(name2);

                try {
                    if (unzipToFolder && FileIntentHelper.isValidFileName(name)) {
                        String ext = archiverName.equalsIgnoreCase("7zip")?"7z":archiverName.equalsIgnoreCase("jar")?"jar":"zip";
                        String fileName = name + "." + ext;
                        final File resultFile = new File(currentDir.getAbsolutePath() + File.separator + fileName);
                        // An existing archive of that name is not overwritten; the user gets a
                        // toast instead.
                        if (resultFile.exists()) {
                            String err = String.format(getString(R.string.msg_exist_filename), fileName);
                            ToastUtil.showToastWithDuration(FileBrowserActivity.this, err, Toast.LENGTH_SHORT);
                            return;
                        }

                        // A split size or level that cannot be parsed falls back to 0, and a split
                        // size of 0 means no split.
                        long splitLen = 0;
                        if (StringUtils.isNotEmpty(defSplitLenStr)) {
                            try {
                                splitLen = Long.parseLong(defSplitLenStr);
                            } catch (Exception e) {}
                        }

                        int compLevel = 0;
                        if (StringUtils.isNotEmpty(compLevelStr)) {
                            try {
                                compLevel = Integer.parseInt(compLevelStr);
                            } catch (Exception e) {}
                        }

                        // Split sizes from 1 to 102399 bytes are refused, so 102400 (100 KiB) is
                        // the smallest accepted. An entry of "51200" shows the small-split toast.
                        if (splitLen > 0 && splitLen<(100*1024)) {
                            ToastUtil.showToastWithDuration(FileBrowserActivity.this, getString(R.string.msg_small_split_size), Toast.LENGTH_SHORT);
                            return;
                        }

                        // Background mode also needs the service manager; without it, the
                        // foreground dialog runs.
                        boolean useBackground = switchToBackground;
                        if (useBackground) {
                            if (UnZipServiceManager.getInstance()==null) {
                                useBackground = false;
                            }
                        }

                        boolean addDirEntry2=false;
                        if ("true".equals(result[7])) {
                            addDirEntry2 = true;
                        }

                        if (useBackground) {
                            if (getScrollMain()!=null) {
                                if (UnZipServiceManager.getInstance().isBound()) {
                                    UnZipServiceManager.getInstance().extractEntries(resultFile, name2, homeFolder, archiverName, compLevel, splitLen, addDirEntry2, fileNameList2);
                                } else {
                                    ToastUtil.showToastWithDuration(FileBrowserActivity.this, "It's not connected with service\nStart to connect", Toast.LENGTH_LONG);
                                    final int compLevel2=compLevel;
                                    final long splitLen2=splitLen;
                                    final boolean addDirEntry3=addDirEntry2;
                                    UnZipServiceManager.getInstance().addListener(new ServiceBackListener() {
                                        @Override
                                        public void onDisconnected() {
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
                            // The folder reloads right after the work is handed to the service,
                            // before the archive exists.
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
                                    // On success, a popup confirms the archive if the file exists.
                                    // The folder reloads either way.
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
                            // The folder also reloads as soon as the progress dialog is shown, and
                            // again from its callback.
                            openSavedFolder();
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
    }

    /**
     * Shows details of one item. A detail task still running is cancelled and replaced.
     */
    @SuppressWarnings("unchecked")
    public void showDetails(FileItem mark) {
        if (detailTask != null)
            detailTask.cancel();
        detailTask=new DetailFileTask(this, mark);
        detailTask.startTask(new Void[]{null});
    }

    /**
     * Shows details for every item of the active adapter, marked or not. Nothing happens for an
     * empty list.
     */
    public void showFileDetails() {
        ArrayList<FileItem> files = null;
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
            if (detailListTask != null) {
                detailListTask.stopTask();
            }
            detailListTask = new DetailFileListTask(this, files);
            detailListTask.startTask((Void) null);
        }
    }

    /**
     * Renames the marked plain files (itemType 1) in one dialog, leaving folders out. The folder
     * reloads only on a true result.
     */
    public void batchRenameFiles() {
        ArrayList<File> marked = new ArrayList<File>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem item: listAdapter.items) {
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
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        } else {
            BatchFileRenameDialog.showRenameDialog(this, getString(R.string.popup_menitem_batchfilerename), marked, new TaskWithExtras() {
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

    /**
     * Works like batchRenameFiles but also passes marked folders, to the pattern-based rename
     * dialog.
     */
    public void batchRenameWithPattern() {
        ArrayList<File> marked = new ArrayList<File>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem item: listAdapter.items) {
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
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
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

    /**
     * Opens a rename dialog for each marked readable file, walking the list from its end. Only the
     * dialog for the list's last item carries the reload callback; the others rename without
     * reloading.
     */
    public void batchUnzipSelected() {
        ArrayList<FileItem> marked = new ArrayList<FileItem>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem item: listAdapter.items) {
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
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        } else {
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

    /**
     * Moves the marked paths plus clickedItem into the hidden zone. Without a stored password, the
     * user is sent to SetupPasswordActivity with request code 200, and onActivityResult then
     * offers to mail the new PIN. The confirm text lists up to five names, followed by "..." when
     * there are more.
     */
    public void moveToHiddenZone(final FileItem clickedItem) {
        ArrayList<String> filter = getSelectedPaths();
        if (clickedItem != null) {
            if (!filter.contains(clickedItem.path)) {
                filter.add(clickedItem.path);
            }
        }

        if (filter.size() == 0) {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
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
            final File[] children = new File[filter.size()];
            for (int i=0;i<filter.size();i++) {
                children[i] = new File(filter.get(i));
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
        // The previous answers are passed back in, so the dialog reopens with them.
        DetailedSelectDialog.show(this, getString(R.string.file_select_opt), filterMode, hiddenFilesMode, currentKeyword, pendingKeyword, lastKeyword, new TaskWithExtras() {
            @Override
            public void run(Object t) {
                String[] result = (String[]) t;
                // A five-string result is stored. When index 1 is "true", selection goes by name:
                // index 2 is the prefix, 3 the suffix and 4 the contained text, all lowercased
                // because selectByName compares them with lowercased names. Otherwise the kind
                // alone decides: "all" marks everything, "file" only files and "folder" only
                // folders.
                if (result != null && result.length == 5) {
                    filterMode = result[0];
                    hiddenFilesMode = result[1];
                    currentKeyword = result[2];
                    pendingKeyword = result[3];
                    lastKeyword = result[4];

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
                            // allSelected is forced false first, so this toggle selects.
                            allSelected = false;
                            toggleSelectAll();
                        } else if ("file".equals(filterMode)) {
                            // clearSelection marks only files and selectAllItems only folders.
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
     * Shows the spinner dialog only when none exists and returns whether it created one.
     * dismissProgressDialog is the matching release.
     */
    private boolean showProgressDialog() {
        boolean newCreated = false;
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.reading_a_file));
            progressDialog.setCancelable(false);
            progressDialog.show();
            newCreated = true;
        }
        return newCreated;
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showOptionsMenu() {
        // Recreates the context menu dialog, then fills it with the multi-item actions. Their
        // codes lie in 48 to 62 and reach the 48 branch of the callback, except 31, which reaches
        // the 16 branch with a null tag that resizeImages accepts.
        showContextMenu();
        ArrayList<DialogItem> menuList = new ArrayList<DialogItem>();
        menuList.add(new DialogItem(getString(R.string.popup_menitem_copy), 48, null, null));
        menuList.add(new DialogItem(getString(R.string.popup_menitem_move), 49, null, null));
        menuList.add(new DialogItem(getString(R.string.popup_menitem_delete), 51, null, null));
        menuList.add(new DialogItem(getString(R.string.popup_menitem_createzip), 53, null, null));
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
        // Image resizing is offered in multi-select when the folder lists any image item.
        if (hasSelectedDirectory()) {
            menuList.add(new DialogItem(getString(R.string.popup_menitem_imgresize), 31, null, null));
        }
        // Hidden-Zone, external storage only
        if (currentDir != null && currentDir.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            menuList.add(new DialogItem(getString(R.string.to_hidden_cabinet), 62, null, null));
        }
        // A null tag tells the callback that no single item was chosen.
        contextMenuDialog.setTitleVisible(false);
        contextMenuDialog.setItems(menuList);
        contextMenuDialog.setTag((Object) null);
        contextMenuDialog.scrollToTop();
        try {
            contextMenuDialog.show();
        } catch (WindowManager.BadTokenException e) {
            ErrorLogger.error(e);
        }
    }

    public void openFileAs(final FileItem item) {
        showOpenAsDialog(item, false);
    }

    /**
     * Offers text, image, audio and video viewers, plus a fifth "other" entry when isAd is true.
     * The index chosen picks the viewer for item.file. The second callback requests a refresh
     * through toolbar action 14 on a live activity.
     */
    public void showOpenAsDialog(final FileItem item, final boolean isAd) {
        String[] itemStrings = new String[]{
                getString(R.string.popup_menitem_text),
                getString(R.string.popup_menitem_image),
                getString(R.string.popup_menitem_audio),
                getString(R.string.popup_menitem_video),
                getString(R.string.popup_menitem_etc_type)};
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
                            FileIntentHelper.openWithAnyApp(FileBrowserActivity.this, item.file, false);
                            break;
                    }
                }

            }
        }, new TaskWithExtras() {
            @Override
            public void run(Object t) {
                Boolean ok = (Boolean) t;
                if (!isFinishing()) {
                    requestMainAction(14);
                }
            }
        });
    }

    private void showFileContextMenu(FileItem item) {
        // Builds the per-item menu with codes 16 to 31 and 80 to 92. The callback resolves these
        // against the item stored as the dialog tag.
        showContextMenu();

        ArrayList<DialogItem> menuList = new ArrayList<DialogItem>();
        menuList.add(new DialogItem(getString(R.string.menu_item_multisel), 92, null, null));
        menuList.add(new DialogItem(getString(R.string.popup_menitem_copy), 16, null, null));
        menuList.add(new DialogItem(getString(R.string.popup_menitem_move), 17, null, null));

        // Delete and rename are offered only when the item can be read.
        if (item.file.canRead()) {
            menuList.add(new DialogItem(getString(R.string.popup_menitem_delete), 19, null, null));
            menuList.add(new DialogItem(getString(R.string.popup_menitem_rename), 20, null, null));
        }

        menuList.add(new DialogItem(getString(R.string.popup_menitem_detail), 21, null, null));

        // Open-as and both send actions are offered for files only.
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

            // Archive preview is offered for these exact types, and the comic viewer for all of
            // them except 86.
            if (item.fileType == 80 || item.fileType == 85 || item.fileType == 86
                    || item.fileType == 82
                    || item.fileType == 92 || item.fileType == 93
                    || item.fileType == 35 || item.fileType == 81) {
                menuList.add(new DialogItem(getString(R.string.popup_menitem_see_content_zip), 81, null, null));
                if (item.fileType != 86) {
                    menuList.add(new DialogItem(getString(R.string.popup_menitem_open_comic), 82, null, null));
                }
            }
        }

        if (item.itemType == 1) {
            menuList.add(new DialogItem(getString(R.string.popup_menitem_hexviewer), 30, null, null));
            if ((item.fileType & 0xf0) == 16) {
                menuList.add(new DialogItem(getString(R.string.popup_menitem_imgresize), 31, null, null));
                menuList.add(new DialogItem(getString(R.string.popup_menitem_open_comic), 82, null, null));
            }
            menuList.add(new DialogItem(getString(R.string.fun_text_editor), 87, null, null));
        }

        if (item.itemType == 2) {
            menuList.add(new DialogItem(getString(R.string.popup_menitem_bookmark), 29, null, null));
            menuList.add(new DialogItem(getString(R.string.popup_menitem_shortcut), 28, null, null));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                menuList.add(new DialogItem("(" + getString(R.string.file_info_folder) + ")" + getString(R.string.tooltip_media_scan), 88, null, null));
            }
            // The prohibit-scan entry carries the check icon when the folder already holds a
            // .nomedia file.
            if (item.file.canRead()) {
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
        // The title icon is the thumbnail for images that have one, otherwise the type icon,
        // folder icon or unknown icon.
        BitmapDrawable icon = null;
        if (item.itemType == 1) {
            if ((item.fileType & 0xf0) == 16) {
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
        // The dialog is shown only on a live activity, and failures to show it are logged.
        if (!isFinishing()) {
            contextMenuDialog.setIcon(icon);
            contextMenuDialog.setTitleVisible(true);
            contextMenuDialog.setItems(menuList);
            contextMenuDialog.setTag(item);
            contextMenuDialog.scrollToTop();
            try {
                contextMenuDialog.show();
            } catch (Exception e) {
                ErrorLogger.error(e);
            }
        }
    }

    /**
     * Dismisses the previous menu dialog, creates the shared callback on first use and builds a
     * fresh ContextMenuDialog with it. showOptionsMenu and showFileContextMenu both call this
     * before filling the dialog.
     */
    private void showContextMenu() {
        if (contextMenuDialog != null) {
            try {
                contextMenuDialog.dismiss();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
        if (contextMenuCallback == null) {
            contextMenuCallback = new TaskWithExtras<Integer>() {
                @Override
                public void run(Integer res) {
                    // The scroll state is saved before any action, so the reload that follows can
                    // restore it.
                    saveScrollState();
                    // A null result only resets the dialog.
                    if (res == null) {
                        FileBrowserActivity.this.contextMenuDialog.reset();
                    } else {
                        long time = System.currentTimeMillis();
                        if (time - lastClickTime < 500) { // 0.5초내에 클릭되었으면 무시함
                            return;
                        }
                        lastClickTime = time;
                        // The high nibble groups the codes: 16 and 80 act on the tagged item, 48
                        // on the marks, and 64 on the open-as choices.
                        if ((res & 0xf0) == 16 || (res & 0xf0) == 80) {
                            final FileItem fitem = (FileItem) contextMenuDialog.getTag();
                            // When anything is marked, delete covers the marks plus this item;
                            // otherwise it covers only the item.
                            if (19 == res) {
                                boolean hasselitem = false;
                                if (viewMode == 0) {
                                    for (FileItem fitem1 : listAdapter.items) {
                                        if (fitem1.marked) {
                                            hasselitem = true;
                                            break;
                                        }
                                    }
                                } else {
                                    for (FileItem fitem1 : gridAdapter.items) {
                                        if (fitem1.marked) {
                                            hasselitem = true;
                                            break;
                                        }
                                    }
                                }
                                if (hasselitem) {
                                    confirmDelete(fitem);
                                    return;
                                }
                                deleteItem(fitem);
                            } else if (20 == res) {
                                renameFile(fitem, true, null);
                            } else if (25 == res) {
                                showUnzipDialog(fitem);
                            } else if (23 == res) {
                                sendFiles(fitem, false);
                            } else if (80 == res) {
                                sendFiles(fitem, true);
                            } else if (81 == res) {
                                previewArchive(fitem);
                            } else if (24 == res) {
                                archiveFile(fitem);
                            } else if (16 == res) {
                                // 사용자선택을 받음
                                if (AppSettings.getInstance().orientation == 0) {
                                    CopyTypeDialog selDlg = new CopyTypeDialog();
                                    selDlg.show(FileBrowserActivity.this, getString(R.string.popup_menitem_copy),
                                            new ResultCallback<Integer>() {
                                                @Override
                                                public void accept(Integer type) {
                                                    if (isFinishing()) return;
                                                    if (type == null) return;

                                                    if (type == 2) {
                                                        selectForCopy(fitem);
                                                    } else {
                                                        copyFile(fitem);
                                                    }
                                                }
                                            }
                                    );
                                } else if (AppSettings.getInstance().orientation == 2) {
                                    selectForCopy(fitem);
                                } else {
                                    copyFile(fitem);
                                }
                            } else if (85 == res) {
                                // nothing to do
                            } else if (17 == res) {
                                // 설저파일에 없으면 이동시키기에 대한 설명서를 보여준다.
                                if (!AppSettings.getInstance().keepScreenOn
                                        && !(new File(StoragePaths.rootDir,
                                        ".moveExplain")).exists()) {
                                    Intent i = new Intent(FileBrowserActivity.this,
                                            HelpUseGuideAct.class);
                                    i.putExtra("intent_help_type", 2);
                                    startActivityForResult(i, 1);
                                    return;
                                }

                                // 사용자선택을 받음
                                if (AppSettings.getInstance().orientation == 0) {
                                    CopyTypeDialog selDlg = new CopyTypeDialog();
                                    selDlg.show(FileBrowserActivity.this, getString(R.string.popup_menitem_move),
                                            new ResultCallback<Integer>() {
                                                @Override
                                                public void accept(Integer type) {
                                                    if (isFinishing()) return;
                                                    if (type == null) return;

                                                    if (type == 2) {
                                                        selectForMove(fitem);
                                                    } else {
                                                        moveFile(fitem);
                                                    }
                                                }
                                            }
                                    );
                                } else if (AppSettings.getInstance().orientation == 2) {
                                    selectForMove(fitem);
                                } else {
                                    moveFile(fitem);
                                }
                            } else if (86 == res) {
                                // nothing to do
                            } else if (21 == res) {
                                showDetails(fitem);
                            } else if (22 == res) {
                                // Resets the dialog itself and returns, skipping the reset at the
                                // end.
                                contextMenuDialog.reset();
                                openFileAs(fitem);
                                return;
                            } else if (30 == res) {
                                Intent i = new Intent(FileBrowserActivity.this,
                                        HexViewerActivity.class);
                                i.putExtra("filepath", fitem.path);
                                startActivity(i);
                            } else if (31 == res) {
                                resizeImages(fitem);
                            } else if (82 == res) {
                                Intent i;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    i = new Intent(FileBrowserActivity.this,
                                            ComicViewerFastActivity.class);
                                } else {
                                    i = new Intent(FileBrowserActivity.this,
                                            ComicViewerActivity.class);
                                }
                                i.putExtra("imagepath", fitem.path);
                                startActivity(i);
                            } else if (28 == res) {
                                if (fitem.itemType == 2
                                        || fitem.itemType == 1) {
                                    // createShortcutIntent fills scItem[0] when a pinned shortcut
                                    // can be requested. Otherwise the intent is broadcast with the
                                    // launcher's INSTALL_SHORTCUT action.
                                    ShortcutActivity.ShortcutEntry[] scItem = new ShortcutActivity.ShortcutEntry[1];
                                    Intent scIntent = ShortcutActivity.createShortcutIntent(
                                            FileBrowserActivity.this, fitem
                                            , FileBrowserActivity.this.rootDir.getAbsolutePath()
                                            , scItem);
                                    if (scItem[0] != null) {
                                        ShortcutActivity.requestPinnedShortcut(FileBrowserActivity.this
                                                , scItem[0].name, scItem[0].icon, scItem[0].path, scItem[0].intent);
                                        return;
                                    }
                                    scIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                    FileBrowserActivity.this.sendBroadcast(scIntent);
                                }
                            } else if (29 == res) {
                                if (fitem.itemType == 2) {
                                    addBookmark(fitem.path
                                            , fitem.name);
                                }
                            } else if (26 == res) {
                                if (fitem.itemType == 2) {
                                    try {
                                        // Toggles the .nomedia file and adjusts sortKey by one,
                                        // never below 0; the list row shows sortKey as its "N
                                        // Items" count. The media scan dialog follows: scanning
                                        // after deletion, removing database entries after
                                        // creation.
                                        if ((new File(fitem.file, ".nomedia")).exists()) {
                                            FileIntentHelper.deleteNoMediaFile(fitem.file);
                                            if (fitem.sortKey > 0) fitem.sortKey--;
                                            showMediaScanDialog(fitem.file, true);
                                        } else {
                                            FileIntentHelper.createNoMediaFile(fitem.file);
                                            fitem.sortKey++;
                                            showMediaScanDialog(fitem.file, false);
                                        }
                                        if (viewMode == 0) {
                                            if (listAdapter != null) listAdapter.notifyDataSetChanged();
                                        } else {
                                            if (gridAdapter != null) gridAdapter.notifyDataSetChanged();
                                        }
                                    } catch (Exception e1) {
                                        ErrorLogger.logException(e1);
                                    }
                                }
                            } else if (88 == res) {
                                if (fitem.itemType == 2) {
                                    try {
                                        scanMedia(fitem.file);
                                    } catch (Exception e1) {
                                        ErrorLogger.logException(e1);
                                    }
                                }
                            } else if (87 == res) {
                                // When the editor package is missing, a dialog offers its store
                                // page. Otherwise the file opens in the editor's Main component.
                                if (!FileIntentHelper.hasPackageInfo(FileBrowserActivity.this,
                                        "joa.zipper.editor")) {
                                    ErrorLogger.logMessage("FileBrowserActivity", "not found abc editor");
                                    AlertDialog.Builder msg = new RoundCornerAlertDialogBuilder(FileBrowserActivity.this)
                                            .setTitle(R.string.notice_caption)
                                            .setMessage(R.string.msg_no_install_texteditor);
                                    msg.setIcon(android.R.drawable.ic_menu_help);
                                    DialogInterface.OnClickListener installListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            if (i == DialogInterface.BUTTON_POSITIVE) {
                                                Uri uri = Uri.parse("market://details?id=joa.zipper.editor");
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                try {
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                    startActivity(intent);
                                                } catch (ActivityNotFoundException e) {
                                                    ToastUtil.showExceptionToast(FileBrowserActivity.this, e);
                                                } catch (NullPointerException e) {
                                                    ErrorLogger.logException(e);
                                                }
                                            }
                                        }
                                    };
                                    msg.setPositiveButton(R.string.go_market_btn, installListener);
                                    msg.setNegativeButton(R.string.ignore_btn, installListener);
                                    msg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dlg) {
                                        }
                                    });
                                    int infoIcon = DialogHelper.getInfoIcon(0);
                                    msg.setIcon(isDarkTheme ? DialogHelper.getInfoIcon(2) : infoIcon);
                                    msg.show();
                                } else {
                                    Intent i = new Intent();
                                    i.setAction(Intent.ACTION_VIEW);
                                    i.setComponent(new ComponentName("joa.zipper.editor", "joa.zipper.editor.Main"));
                                    i.putExtra("extra_no_advertise", true);
                                    i.setData(Uri.parse(FileUriUtil.getUriForFile(fitem.file, i).toString()));
                                    try {
                                        startActivity(i);
                                    } catch (ActivityNotFoundException e) {
                                        ErrorLogger.logException(e);
                                    }
                                }
                            } else if (92 == res) {
                                requestMainAction(13);
                                // The item is marked only if selectionMode is true once the
                                // toolbar request returns.
                                if (selectionMode && (fitem.file.isFile() || fitem.file.isDirectory())) {
                                    fitem.marked = true;
                                    if (viewMode == 0) {
                                        listAdapter.notifyDataSetChanged();
                                    } else {
                                        gridAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        } else if ((res & 0xf0) == 48) {
                            if (48 == res) {
                                // 사용자선택을 받음
                                if (AppSettings.getInstance().orientation == 0) {
                                    CopyTypeDialog selDlg = new CopyTypeDialog();
                                    selDlg.show(FileBrowserActivity.this, getString(R.string.popup_menitem_copy),
                                            new ResultCallback<Integer>() {
                                                @Override
                                                public void accept(Integer type) {
                                                    if (isFinishing()) return;
                                                    if (type == null) return;

                                                    if (type == 2) {
                                                        selectForCopy(null);
                                                    } else {
                                                        copyFile(null);
                                                    }
                                                }
                                            }
                                    );
                                } else if (AppSettings.getInstance().orientation == 2) {
                                    selectForCopy(null);
                                } else {
                                    copyFile(null);
                                }
                            } else if (49 == res) {
                                // 설저파일에 없으면 이동시키기에 대한 설명서를 보여준다.
                                if (!AppSettings.getInstance().keepScreenOn
                                        && !(new File(StoragePaths.rootDir,
                                        ".moveExplain")).exists()) {
                                    Intent i = new Intent(FileBrowserActivity.this,
                                            HelpUseGuideAct.class);
                                    i.putExtra("intent_help_type", 2);
                                    startActivityForResult(i, 1);
                                    return;
                                }

                                // 사용자선택을 받음
                                if (AppSettings.getInstance().orientation == 0) {
                                    CopyTypeDialog selDlg = new CopyTypeDialog();
                                    selDlg.show(FileBrowserActivity.this, getString(R.string.popup_menitem_move),
                                            new ResultCallback<Integer>() {
                                                @Override
                                                public void accept(Integer type) {
                                                    if (isFinishing()) return;
                                                    if (type == null) return;

                                                    if (type == 2) {
                                                        selectForMove(null);
                                                    } else {
                                                        moveFile(null);
                                                    }
                                                }
                                            }
                                    );
                                } else if (AppSettings.getInstance().orientation == 2) {
                                    selectForMove(null);
                                } else {
                                    moveFile(null);
                                }
                            } else if (50 == res) {
                                // nothing to do
                            } else if (51 == res) {
                                confirmDelete(null);
                            } else if (53 == res) {
                                archiveFile(null);
                            } else if (52 == res) {
                                toggleSelectAll();
                            } else if (54 == res) {
                                batchRenameFiles();
                            } else if (58 == res) {
                                batchRenameWithPattern();
                            } else if (56 == res) {
                                batchUnzip();
                            } else if (55 == res) {
                                selectByCondition();
                            } else if (60 == res) {
                                sendFiles(null, true);
                            } else if (61 == res) {
                                sendFiles(null, false);
                            } else if (57 == res) {
                                batchUnzipSelected();
                            } else if (59 == res) {
                                showFileDetails();
                            } else if (62 == res) {
                                FileItem fitem = (FileItem) contextMenuDialog.getTag();
                                moveToHiddenZone(fitem);
                            }
                        } else if ((res & 0xf0) == 64) {
                            final FileItem fitem = (FileItem) contextMenuDialog.getTag();
                            if (64 == res) {
                                FileIntentHelper.openWithChooser(FileBrowserActivity.this,
                                        fitem.file, true);
                            } else if (65 == res) {
                                FileIntentHelper.openImageViewer(FileBrowserActivity.this,
                                        fitem.file, true);
                            } else if (66 == res) {
                                FileIntentHelper.openAudio(FileBrowserActivity.this,
                                        fitem.file, true);
                            } else if (67 == res) {
                                FileIntentHelper.openVideo(FileBrowserActivity.this,
                                        fitem.file, true);
                            }
                        }
                        // Every handled code, apart from those that returned early, resets the
                        // dialog here.
                        FileBrowserActivity.this.contextMenuDialog.reset();
                    }
                }
            };
        }

        // A new dialog is built on every call, and the left-icon feature is requested on its
        // window before it is shown.
        contextMenuDialog = new ContextMenuDialog(this, null,
                contextMenuCallback);
        contextMenuDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * Lets the user pick how to follow up a .nomedia change; option 2 is the default on API 19 and
     * later, option 1 before. Option 1 opens the general scan dialog. Option 2 scans the folder
     * when isMediaScan is true and otherwise removes its entries from the media database, with
     * removeSubdir covering subfolders.
     */
    private void showMediaScanDialog(final File base, final boolean isMediaScan) {
        int defItem = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) defItem = 2;
        MediaScannerSelectDialog.launch(this,
                getString(R.string.media_scanner_which_type),
                getString(R.string.media_scanner_which_type_sel_msg),
                defItem, isMediaScan,
                new Callback2<Integer, Boolean>() {
                    @Override
                    public void accept(Integer which, Boolean removeSubdir) {
                        if (which == null) return;
                        if (which == 1) {
                            scanMedia();
                        } else if (which == 2) {
                            if (isMediaScan) {
                                String title = getString(R.string.tooltip_media_scan);
                                FolderMediaScanDialog.show(FileBrowserActivity.this,
                                        title, base, removeSubdir, new TaskWithExtras() {
                                            @Override
                                            public void run(Object result) {
                                                handleResult((Boolean) result);
                                            }

                                            public void handleResult(Boolean removeDir) {
                                            }
                                        });
                            } else {
                                showRemoveMediaDataDialog(base, removeSubdir);
                            }
                        }
                    }
                }
        );
    }

    private void scanMedia() {
        MediaScanUtil.showScanDialog(this);
    }

    @Deprecated
    private void showRemoveMediaDataDialog(File base, boolean removeSubdir) {
        if (base.exists() && base.isDirectory()) {
            FolderRemoveDataInMediaDBDialog.createAndShow(FileBrowserActivity.this,
                    getString(R.string.popup_menitem_prohibitmediascan), base,
                    removeSubdir, new TaskWithExtras() {
                        @Override
                        public void run(Object result) {
                            handleResult((Boolean) result);
                        }

                        public void handleResult(Boolean removeDir) {
                        }
                    });
        }
    }

	public void scanMedia(final File file) {
		// The dialog writes its subfolder checkbox into this array, which is read after the user
		// confirms.
		final boolean[] refererences = new boolean[1];
		String title = "(" + getString(R.string.file_info_folder) + ")"
				+ getString(R.string.tooltip_media_scan);
		String msg = getString(R.string.explorer_confirm_execute_msg);
		String checkMsg = getString(R.string.search_include_sub_folder);
		DialogHelper.showCheckBoxDialog(this, title, msg, checkMsg, refererences, false,
				new TaskWithExtras<Boolean>() {
					@Override
					public void run(Boolean result) {
						if (result != null && result) {
							String title = getString(R.string.tooltip_media_scan);
							FolderMediaScanDialog.show(FileBrowserActivity.this, title, file,
									refererences[0], new TaskWithExtras<Boolean>() {
										@Override
										public void run(Boolean result) {

										}
									});
						}
					}

				});
	}

	public void showSystemInfo() {
		ToastUtil.showToastResWithDuration(this, R.string.startpage_systeminfo, Toast.LENGTH_LONG);
		Intent i = new Intent(this, SystemInfoAct.class);
		startActivity(i);
	}

	/**
	 * Sends the marked non-folder items plus fi, when fi is a file not already included. An empty
	 * set shows a toast instead.
	 */
	public void sendFiles(FileItem fi, boolean sendAll) {
		ArrayList<String> selected = new ArrayList<String>();
		String title = sendAll ? getString(R.string.popup_menitem_sendto_all)
				: getString(R.string.popup_menitem_sendto);
		StringBuilder msg = new StringBuilder(getString(R.string.msg_sendall_selected_files) + "\n");
		if (viewMode == 0) {
			if (listAdapter != null) {
				for (FileItem item : listAdapter.items) {
					if (item.marked && !item.file.isDirectory()) {
						// only the first 200 names are listed in the message
						if (selected.size() < 200) {
							msg.append(item.name + "\n");
						}
						selected.add(item.path);
					}
				}
			}
		} else if (gridAdapter != null) {
			for (FileItem item : gridAdapter.items) {
				if (item.marked && !item.file.isDirectory()) {
					if (selected.size() < 200) {
						msg.append(item.name + "\n");
					}
					selected.add(item.path);
				}
			}
		}
		if (fi != null && !fi.file.isDirectory() && !selected.contains(fi.path)) {
			msg.append(fi.name + "\n");
			selected.add(fi.path);
		}
		if (selected.size() == 0) {
			ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		} else {
			// The more marker is added once 200 paths are collected, whether or not all of them
			// fit in the message.
			if (selected.size() >= 200) {
				msg.append("...more...\n");
			}
			ArrayList<File> files = new ArrayList<File>();
			for (int i = 0; i < selected.size(); i++) {
				files.add(new File(selected.get(i)));
			}
			new SendConfirmDialog(this, files, sendAll).show(title, msg.toString());
		}
	}

	/**
	 * Chooses a preview dialog by archive type. Types 35, 81 and 94 are read as UTF-8 and the
	 * other listed types with AppSettings.charset. The 7-Zip preview goes first, and for 80 and 94
	 * a false result falls back to the Zip4j preview. Type 85 uses the ALZ preview, and 86, 82, 92
	 * and 128 use the 7-Zip preview with no encoding.
	 */
	public void previewArchive(final FileItem fi) {
		File file = new File(fi.path);
		if (FileIntentHelper.isArchiveType(fi.fileType)) {
			if (fi.fileType == 80 || fi.fileType == 93 || fi.fileType == 35 || fi.fileType == 81
					|| fi.fileType == 94 || fi.fileType == 88 || fi.fileType == 87) {
				String encoding = AppSettings.getInstance().charset;
				if (fi.fileType == 35 || fi.fileType == 81 || fi.fileType == 94) {
					encoding = "UTF-8";
				}
				if (fi.fileType == 80) {
					// split zip archives ship a ".z01" part next to the main file
					int lastIndexOf = fi.path.lastIndexOf(".");
					// For "/sdcard/a.zip" the first part looked for is "/sdcard/a.z01".
					if (lastIndexOf != -1 && fi.path.length() > lastIndexOf) {
						String firstPart = fi.path.substring(0, lastIndexOf) + ".z01";
						if (new File(firstPart).exists()) {
							try {
								ZipFile zipFile = new ZipFile(fi.file);
								// The Zip4j preview opens only when isSplitArchive() returns true,
								// and the return skips the 7-Zip preview. If it is false or throws,
								// control falls through to the 7-Zip dialog.
								if (zipFile.isSplitArchive()) {
									Zip4jPreviewDialog.showDialog(this, file.getName(), file, fi.fileType, encoding,
											new TaskWithExtras<Boolean>() {
												@Override
												public void run(Boolean result) {
												}
											});
									return;
								}
							} catch (ZipException e) {
								ErrorLogger.log(e);
							}
						}
					}
				}
				SevenZipPreviewDialog.show(this, file.getName(), file, fi.fileType, encoding,
						new TaskWithExtras<Boolean>() {
							@Override
							public void run(Boolean result) {
								// Type 80 falls back with the configured charset and 94 with
								// UTF-8; a null result does nothing.
								if (fi.fileType == 80) {
									if (result != null && !result) {
										File zipFile = new File(fi.path);
										String zipEncoding = AppSettings.getInstance().charset;
										if (zipFile.length() >= -2147483648L) {
											Zip4jPreviewDialog.showDialog(FileBrowserActivity.this, zipFile.getName(),
													zipFile, fi.fileType, zipEncoding,
													new TaskWithExtras<Boolean>() {
														@Override
														public void run(Boolean result) {
														}
													});
										}
									}
								} else if (fi.fileType == 94 && result != null && !result) {
									File zipFile = new File(fi.path);
									Zip4jPreviewDialog.showDialog(FileBrowserActivity.this, zipFile.getName(), zipFile,
											fi.fileType, "UTF-8", new TaskWithExtras<Boolean>() {
												@Override
												public void run(Boolean result) {
												}
											});
								}
							}
						});
			} else if (fi.fileType == 85) {
				AlzPreviewDialog.show(this, file.getName(), file, new TaskWithExtras<Boolean>() {
					@Override
					public void run(Boolean result) {
					}
				});
			} else if (fi.fileType == 86 || fi.fileType == 82 || fi.fileType == 92 || fi.fileType == 128) {
				SevenZipPreviewDialog.show(this, file.getName(), file, fi.fileType, "",
						new TaskWithExtras<Boolean>() {
							@Override
							public void run(Boolean result) {
							}
						});
			}
		}
	}

	/**
	 * Shows the bookmark list. Picking a directory clears the position stack, sets rootDir to
	 * external storage or "/" depending on where the folder lies, and opens it. A missing folder
	 * shows a toast.
	 */
	private void showBookmarks() {
		BookMarkDialog.show(this, getString(R.string.title_bookmark),
				new TaskWithExtras<String[]>() {

					@Override
					public void run(String[] result) {
						if (result != null && result.length >= 1) {
							File selected = new File(result[0]);
							if (selected.exists() && selected.isDirectory()) {
								positionStack.clear();
								if (selected.getAbsolutePath().startsWith(
										Environment.getExternalStorageDirectory().getAbsolutePath())) {
									rootDir = Environment.getExternalStorageDirectory();
								} else {
									rootDir = new File("/");
								}
								navigateToFolder(selected, false);
							} else {
								ToastUtil
										.showToastResWithDuration(FileBrowserActivity.this,
												R.string.msg_noexist_folder_noarg,
												Toast.LENGTH_SHORT);
							}
						} else {
							// An empty result recounts bookmarks in the background and hides the
							// command button when none remain.
							ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
								@Override
								public void run() {
									mediaCount = ImageViewerApp.getMainDatabase().getBookmarks().getBookmarkCount();
									if (mediaCount == 0) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												setToolbarIcon(false, 1);
											}
										});
									}
								}
							});
						}
					}

				});
	}

	/**
	 * Sends the marked image-category files plus fi, when fi is a file, to the resize screen. A
	 * single image also shows a hint that several can be resized together.
	 */
	public void resizeImages(FileItem fi) {
		ArrayList<String> selected = new ArrayList<String>();
		if (viewMode == 0) {
			if (listAdapter == null) {

			} else {
				for (FileItem item : listAdapter.items) {
					if (item.marked && item.file.isDirectory() == false
							&& (item.fileType & 0xf0) == 16) {
						selected.add(item.path);
					}
				}
			}
		} else {
			if (gridAdapter == null) {

			} else {
				for (FileItem item : gridAdapter.items) {
					if (item.marked && item.file.isDirectory() == false
							&& (item.fileType & 0xf0) == 16) {
						selected.add(item.path);
					}
				}
			}
		}
		if (fi != null && fi.file.isDirectory() == false && selected.contains(fi.path) == false) {
			selected.add(fi.path);
		}
		if (selected.size() == 1) {
			ToastUtil.showToastResWithDuration(FileBrowserActivity.this,
					R.string.msg_support_multiple_image_resizer, Toast.LENGTH_LONG);
		}
		if (selected.size() > 0) {
			Intent i = new Intent(this, ImagePreViewActivity.class);
			i.putExtra("imageListPath", selected);
			startActivity(i);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Keeps a copy of every touch event, since the framework may recycle the original after
		// dispatch. The apk branch of openFileWithView reads its flags later.
		this.lastTouchEvent = MotionEvent.obtain(ev);

		boolean result = false;
		try {
			// Exceptions during dispatch are logged, and the event is reported as not handled.
			result = super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return result;
	}

	/**
	 * Marks or unmarks every entry except "..", first entering multi-select through ScrollMain
	 * when needed. Without ScrollMain nothing happens. allSelected flips even when no adapter
	 * exists.
	 */
	private void toggleSelectAll() {
		if (!(selectionMode || requestMainAction(13))) {
			return;
		}

		if (viewMode == 0) {
			if (listAdapter != null) {
				if (!allSelected) {
					listAdapter.selectAll();
				} else {
					listAdapter.clearSelection();
				}
				listAdapter.notifyDataSetChanged();
			}
		} else {
			if (gridAdapter != null) {
				if (!allSelected) {
					gridAdapter.selectAll();
				} else {
					gridAdapter.clearSelection();
				}
				gridAdapter.notifyDataSetChanged();
			}
		}
		allSelected = !allSelected;
	}

	/**
	 * Marks every file and unmarks every folder through selectFiles, entering multi-select first
	 * when needed.
	 */
	private void clearSelection() {
		if (!(selectionMode || requestMainAction(13))) {
			return;
		}

		if (viewMode == 0) {
			if (listAdapter == null) {
				return;
			}
			listAdapter.selectFiles();
			listAdapter.notifyDataSetChanged();
		} else {
			if (gridAdapter == null) {
				return;
			}
			gridAdapter.selectFiles();
			gridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Marks every folder and unmarks every file through selectFolders, entering multi-select first
	 * when needed.
	 */
	private void selectAllItems() {
		if (!(selectionMode || requestMainAction(13))) {
			return;
		}

		if (viewMode == 0) {
			if (listAdapter == null) {
				return;
			}
			listAdapter.selectFolders();
			listAdapter.notifyDataSetChanged();
		} else {
			if (gridAdapter == null) {
				return;
			}
			gridAdapter.selectFolders();
			gridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs selectByName on the active adapter with the kind and the three lowercased keys.
	 */
	private void applyItemInfo(final String fileName, final String extName, final String path,
			final String startsWithKey) {
		if (!(selectionMode || requestMainAction(13))) {
			return;
		}

		if (viewMode == 0) {
			if (listAdapter == null) {
				return;
			}
			listAdapter.selectByName(fileName, extName, path, startsWithKey);
			listAdapter.notifyDataSetChanged();
		} else {
			if (gridAdapter == null) {
				return;
			}
			gridAdapter.selectByName(fileName, extName, path, startsWithKey);
			gridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows or hides ScrollMain's loading indicator. The load and expansion tasks call it around
	 * their work.
	 */
	private void setMainFlag(boolean flag) {
		ScrollMain smain = getScrollMain();
		if (smain != null) {
			smain.setLoading(flag);
		}
	}

	/**
	 * Stores a bookmark after AddBookmarkDialog answers, with both writes on a background thread.
	 * -1 adds it to the bookmark table and, on success, refreshes mediaCount and shows the
	 * bookmark button. -2 inserts it through FavoriteDao.
	 */
	private void addBookmark(final String name, final String path) {
		AddBookmarkDialog dialog = new AddBookmarkDialog();
		dialog.show(this, path, new ResultCallback<Integer>() {

			@Override
			public void accept(Integer result) {
				if (result != null) {
					if (result == -1) {
						ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
							@Override
							public void run() {
								boolean ret = ImageViewerApp.getMainDatabase().getBookmarks().addBookmark(name, path);
								if (ret) {
									try {
										mediaCount = ImageViewerApp.getMainDatabase().getBookmarks().getBookmarkCount();
									} catch (Exception e) {
										ErrorLogger.log(e);
									}
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setToolbarIcon(true, 1);
										}
									});
								}
							}
						});
					} else if (result == -2) {
						ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
							@Override
							public void run() {
								FavoriteDao dao = new FavoriteDao(ImageViewerApp.favoriteManager);
								boolean ret = dao.insert(path, name);
								if (ret) {
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Returns a new list of the active adapter's marked paths, or an empty list. Callers add to it
	 * freely.
	 */
	private ArrayList<String> getSelectedPaths() {
		ArrayList<String> selected = new ArrayList<String>();
		if (viewMode == 0) {
			if (listAdapter != null) {
				selected = listAdapter.getSelectedPaths();
			}
		} else {
			if (gridAdapter != null) {
				selected = gridAdapter.getSelectedPaths();
			}
		}
		return selected;
	}

	private ArrayList<FileItem> getSelectedItems() {
		ArrayList<FileItem> selected = new ArrayList<FileItem>();
		if (viewMode == 0) {
			if (listAdapter != null) {
				selected = listAdapter.getSelectedItems();
			}
		} else {
			if (gridAdapter != null) {
				selected = gridAdapter.getSelectedItems();
			}
		}
		return selected;
	}

	/**
	 * Forwards a toolbar action code to ScrollMain. Returns false when this activity is not hosted
	 * in one.
	 */
	public boolean requestMainAction(int action) {
		boolean ret = false;
		ScrollMain smain = getScrollMain();
		if (smain != null) {
			smain.selectToolbarItem(action);
			ret = true;
		}
		return ret;
	}

	/**
	 * Walks up the parent-activity chain to the hosting ScrollMain and returns null when there is
	 * none.
	 */
	private ScrollMain getScrollMain() {
		ScrollMain main = null;
		boolean flag = false;
		Activity act = this.getParent();
		while (act != null) {
			if (act instanceof ScrollMain) {
				flag = true;
				break;
			}
			act = act.getParent();
		}
		if (flag)
			main = (ScrollMain) act;
		return main;
	}

	/**
	 * Updates the breadcrumb, then points the spinner at the entry for dir. A folder without its
	 * own entry replaces the trailing NORMAL_FOLDER item, so at most one such item sits at the
	 * end. The tag is set before setSelection so the listener recognises the change as made in
	 * code.
	 */
	private void selectFolderInSpinner(File dir) {
		try {
			int iconType = 0;
			if (isDarkTheme) {
				iconType = 2;
			}
			// update text
			updateAddressBar(dir);
			// update spinner
			if (dir.isDirectory()) {
				int position = -1;
				for (int i = 0; i < shortCutAdapter.getCount(); i++) {
					ShortcutItem sItem = (ShortcutItem) shortCutAdapter.getItem(i);
					if (FileUtils2.isSamePathString(dir.getAbsolutePath(), sItem.path)) {
						position = i;
						break;
					}
				}
				if (position >= 0) {
					pathSpinner.setTag(position);
					pathSpinner.setSelection(position);
				} else {
					ShortcutItem lastItem = (ShortcutItem) shortCutAdapter.getItem(shortCutAdapter
							.getCount() - 1);
					if (lastItem.storageType == ShortcutItem.StorageType.NORMAL_FOLDER) {
						shortCutAdapter.getItems().remove(lastItem);
					}
					ShortcutItem si = new ShortcutItem(ShortcutItem.StorageType.NORMAL_FOLDER, dir.getName(),
							dir.getAbsolutePath(), DialogHelper.getNewFolderIcon(iconType), rootDir);
					shortCutAdapter.addItem(si);
					pathSpinner.setTag(shortCutAdapter.getCount() - 1);
					pathSpinner.setSelection(shortCutAdapter.getCount() - 1);
				}
			}
		} catch (NullPointerException e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Rebuilds the breadcrumb with one clickable crumb per non-empty path segment, each holding
	 * the File for the path up to that segment. A path with no segment, such as "/", gets a single
	 * "/" crumb.
	 */
	private void updateAddressBar(File dir) {
		pathContainer.removeAllViews();
		String fullPath = dir.getAbsolutePath();
		ArrayList<File> dirList = new ArrayList<File>();
		if (fullPath.length() > 0) {
			StringBuilder sb = new StringBuilder();
			DelimitedTokenizer st = new DelimitedTokenizer(fullPath, "/");
			while (st.hasMoreTokens()) {
				String token = st.advanceToken();
				if (StringUtils.isNotEmpty(token)) {
					if (sb.length() > 0) {
						dirList.add(new File(sb + "/" + token));
					} else {
						dirList.add(new File(token));
					}
				}
				sb.append("/" + token);
			}
		}
		if (dirList.size() == 0) {
			dirList.add(new File("/"));
		}
		LayoutInflater inflater = LayoutInflater.from(FileBrowserActivity.this);
		for (int i = 0; i < dirList.size(); i++) {
			File file = dirList.get(i);
			View v = inflater.inflate(R.layout.file_browser_include_address_item, null);
			ImageView arrowIv = (ImageView) v.findViewById(R.id.rightArrowIv);
			ImageView iconIv = (ImageView) v.findViewById(R.id.iconIv);
			TextView nameTv = (TextView) v.findViewById(R.id.nameTv);
			String name = file.getName();
			// The root has an empty name, so its path is shown instead.
			if (TextUtils.isEmpty(name)) {
				name = file.getPath();
			}
			nameTv.setText(name);
			iconIv.setVisibility(View.GONE);
			// The first crumb has no arrow; the last, the current folder, gets the highlight
			// color.
			if (i == 0) {
				arrowIv.setVisibility(View.GONE);
			}
			v.setTag(file);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getTag() != null && v.getTag() instanceof File) {
						File file = (File) v.getTag();
						// Jumping to a crumb drops the saved scroll positions, since the stack no
						// longer matches the path.
						if (positionStack != null) {
							positionStack.clear();
							navigateToFolder(file, false);
						}
					}

				}
			});
			if (i == dirList.size() - 1) {
				nameTv.setTextColor(0xff3c9b6f);
			}
			ViewUtil.setViewSelector(v, this);
			pathContainer.addView(v);
		}
		// The scroll is posted so it runs after the new crumbs are laid out, keeping the current
		// folder in view.
		pathScroll.post(new Runnable() {
			@Override
			public void run() {
				pathScroll.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	// true in selection mode when any listed item is of the image type
	private boolean hasSelectedDirectory() {
		if (selectionMode) {
			if (viewMode == 0) {
				if (listAdapter != null) {
					for (FileItem fi : listAdapter.items) {
						if ((fi.fileType & 0xf0) == 16) {
							return true;
						}
					}
				}
			} else {
				if (gridAdapter != null) {
					for (FileItem fi : gridAdapter.items) {
						if ((fi.fileType & 0xf0) == 16) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * When visible is true, shows the command button with the folder icon (stateIndex 0, options
	 * menu) or the bookmark icon (any other index, bookmarks) and records iconState. When it is
	 * false, hides the bar. From API 12 the change fades.
	 */
	private void setToolbarIcon(boolean visible, int stateIndex) {
		if (visible) {
			if (stateIndex == 0) {
				if (modeButton != null) {
					modeButton.setImageDrawable(folderIcon);
				}
				iconState = 0;
			} else {
				if (modeButton != null) {
					modeButton.setImageDrawable(bookmarkIcon);
				}
				iconState = 1;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				setFadeVisible(commandLayout, true);
			} else {
				commandLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				setFadeVisible(commandLayout, false);
			} else {
				commandLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 표시되거나 숨겨질 때 fade animation 효과 적용하기
	 */
	@TargetApi(12)
	private void setFadeVisible(final View view, boolean show) {
		// Showing starts at alpha 0 and fades to 1 over 500 ms. Hiding fades to 0 and sets GONE
		// only when the animation ends.
		try {
			if (show) {
				view.setAlpha(0);
				view.setVisibility(View.VISIBLE);
				view.animate().alpha(1).setDuration(500).setListener(null);
			} else {
				view.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						view.setVisibility(View.GONE);
					}
				});
			}
		} catch (NullPointerException e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Inflates the folder search bar from its stub on first use, then shows it with the keyboard.
	 * The cancel icon clears typed text first and hides the bar when the field is already empty.
	 */
	private void initFolderSearch() {
		if (actionBarContainer == null) {
			try {
				ViewStub stub = (ViewStub) findViewById(R.id.folderSearchStub);
				View inflated = stub.inflate();
				
				actionBarContainer = (ViewGroup) inflated.findViewById(R.id.folderSearchLayout);
				folderSearchEdit = (FolderSearchAutoCompleteTextView) inflated.findViewById(R.id.folderSearchEd);
				filterIcon  = (ImageView) inflated.findViewById(R.id.folderSearchCancelIv);
				folderSearchProgress = (ProgressBar) inflated.findViewById(R.id.folderSearchPb);
				
				folderSearchEdit.setDividerHide();
				filterIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (folderSearchEdit.getText().toString().length() > 0) {
							// reset
							folderSearchEdit.setText("");
						} else {
							hideFolderSearch();
						}
					}
				});
				
				setupFolderSearch();
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
		
		if (actionBarContainer != null) {
			if (actionBarContainer.getVisibility() != View.VISIBLE) {
				actionBarContainer.setVisibility(View.VISIBLE);
			}
			KeyboardUtils.showKeyboard(this, folderSearchEdit, true);
		}
	}

	/**
	 * Hides an open search bar, clears its text and moves the spinner back to the current folder.
	 * It returns whether anything was hidden, which lets the back key consume itself.
	 */
	private boolean hideFolderSearch() {
		if (actionBarContainer != null && actionBarContainer.getVisibility() == View.VISIBLE) {
			try {
				folderSearchEdit.setText("");// hide previous result
				actionBarContainer.setVisibility(View.GONE);
				KeyboardUtils.hideKeyboard(this, folderSearchEdit);
				if (currentDir != null) {
					selectFolderInSpinner(currentDir);
				}
			} catch (IllegalArgumentException e) {
				ErrorLogger.logException(e);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Search covers external storage, plus the removable folder when it is readable, and starts
	 * after two typed characters.
	 */
	private void setupFolderSearch() {
		// setup auto-complete source folders
		ArrayList<File> folders = new ArrayList<File>();
		File extSdFile = Environment.getExternalStorageDirectory();
		folders.add(extSdFile);
		if (externalFolder != null && externalFolder.isDirectory()
				&& externalFolder.canRead()) {
			folders.add(externalFolder);
		}
		
		final FolderSearchAutoCompleteAdapter adapter = new FolderSearchAutoCompleteAdapter(this, folderSearchEdit,
				R.layout.file_copy_folder_search_autocomplete_item);
		folderSearchEdit.setThreshold(2);
		folderSearchEdit.setAdapter(adapter);
		folderSearchEdit.setLoadingIndicator(folderSearchProgress);
		folderSearchEdit.setSearchFolders(folders);
		folderSearchEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				KeyboardUtils.hideKeyboard(FileBrowserActivity.this, folderSearchEdit);
				try {
					File extSdFile = Environment.getExternalStorageDirectory();
					File file = (File) parent.getItemAtPosition(position);

					// rootDir becomes external storage when the picked folder lies under it by
					// canonical path, otherwise "/". The bar is hidden in finally even if
					// navigation fails.
					if (FileUtils2.getCanonicalPathOrAbsolute(file).startsWith(
							FileUtils2.getCanonicalPathOrAbsolute(extSdFile))) {
						rootDir = extSdFile;
					} else {
						rootDir = new File("/");
					}
					resetScrollState();
					navigateToFolder(file, false);
				} catch(Exception e) {
					ErrorLogger.logException(e);
				} finally {
					hideFolderSearch();
				}
			}
		});
	}

	/**
	 * Handles a drag of one entry onto another. Only a directory target is accepted. The dragged
	 * item is added to the marks, and after the checks below the user chooses copy (1) or move (2)
	 * in CmdDndDialog.
	 */
	@Override
	public void onItemMoved(int fromPosition, int toPosition) {
		int f, t;
		// view mode 0: list view
		if (viewMode == 0) {
			f = listView.toDataPosition(fromPosition);
			t = listView.toDataPosition(toPosition);
		} else {
			f = gridView.toDataPosition(fromPosition);
			t = gridView.toDataPosition(toPosition);
		}

		if (f > -1 && t > -1) {
			FileItem fFileItem, tFileItem;
			if (viewMode == 0) {
				fFileItem = (FileItem) listAdapter.getItem(f);
				tFileItem = (FileItem) listAdapter.getItem(t);
			} else {
				fFileItem = (FileItem) gridAdapter.getItem(f);
				tFileItem = (FileItem) gridAdapter.getItem(t);
			}

			// Rows without an item, path or file stop here.
			if (fFileItem == null || tFileItem == null || fFileItem.path == null
					|| tFileItem.file == null)
				return;

			// Dropping on a file does nothing; ".." counts as a directory target.
			if (tFileItem != null && !tFileItem.file.isDirectory()) {
				return;
			}

			// Dropping an item onto itself does nothing.
			if (f != t) {
				final ArrayList<String> selectedList = getSelectedPaths();
				if (fFileItem != null && !selectedList.contains(fFileItem.path)) {
					selectedList.add(fFileItem.path);
				}

				if (selectedList.size() == 0) return;

				boolean sameParent = false;
				// Blocks the drop if any selected item already sits in the target folder, or if
				// the target is a selected folder or lies below one. For example, a selected
				// /sdcard/A with target /sdcard/A/B would move a folder into its own child.
				for (int i = 0; i < selectedList.size(); i++) {
					File f1 = new File(selectedList.get(i));
					//check parent folder
					if (f1.getParent() != null && tFileItem.file.getAbsolutePath().equals(
							f1.getParentFile().getAbsolutePath())) {
						sameParent = true;
						break;
					}
					// check child folder
					if (f1.isDirectory() && isSameOrChildPath(tFileItem.file.getAbsolutePath(),
							selectedList.get(i))) {
						sameParent = true;
						break;
					}
				}

				if (sameParent) {
					ToastUtil.showToastWithDuration(this,
							getString(R.string.msg_paste_otherfolder),
							Toast.LENGTH_SHORT);
					return;
				}
				
				StringBuilder filesName = new StringBuilder();
				// Up to 200 names are listed, with a more marker added once the list reaches 200.
				for (int i = 0; i < selectedList.size() && i < 200; i++) {
					if (i > 0) {
						filesName.append(", ");
					}
					String fname = selectedList.get(i);
					int idx = fname.lastIndexOf(File.separator);
					if (idx > 0) {
						fname = fname.substring(idx + 1);
					}
					filesName.append(fname);
				}
				if (selectedList.size() >= 200) {
					filesName.append("\n" + "...more..."+"\n");
				}

				final String targetPath = tFileItem.file.getAbsolutePath();
				CmdDndDialog.createAndShow(this, getString(R.string.drag_drop_job),
						filesName.toString(), tFileItem.file.getAbsolutePath(), new TaskWithExtras<Integer[]>() {
							@Override
							public void run(final Integer[] choice) {
								onChoice(choice);
							}
							
							public void onChoice(Integer[] choice) {
								if (choice == null || choice.length != 1)
									return;
								
								// 1: copy
								if (1 == choice[0]) {
									CmdProgressDialog2.open(FileBrowserActivity.this,
											1,
											getString(R.string.copy_job), targetPath, selectedList,
											new TaskWithExtras() {
												@Override
												public void run(Object r) {
													onDone((Boolean) r);
												}

												public void onDone(Boolean result) {
													// After success, the OPEN_BUTTON extra opens the
													// target folder, resolved through SAF when it is
													// missing as a plain path on OTG. Otherwise, or on
													// failure, the current folder reloads.
													Boolean showOpenButton = (Boolean) getExtra("OPEN_BUTTON");
													File destFile = new File(targetPath);
													if (result != null && result) {
														if (!destFile.exists()) {
															if (OtgFileUtils.isOtgPath(destFile.getAbsolutePath())) {
																DocumentFile dd = OtgFileUtils.getDocumentFile(FileBrowserActivity.this, destFile);
																if (dd == null) {
																	return;
																}
																destFile = new SafFile(FileBrowserActivity.this, dd.getUri(), true, destFile.getName());
															}
														}
														
														if (showOpenButton != null && showOpenButton) {
															navigateToFolder(destFile, false);
														} else {
															openSavedFolder();
														}
													} else {
														openSavedFolder();
													}
												}
											});

								// 2: move
								} else if (2 == choice[0]) {
									CmdProgressDialog2.open(FileBrowserActivity.this,
											2,
											getString(R.string.move_job), targetPath, selectedList,
											new TaskWithExtras() {
												@Override
												public void run(Object r) {
													onDone((Boolean) r);
												}

												public void onDone(Boolean result) {
													// Same completion handling as the copy branch.
													Boolean showOpenButton = (Boolean) getExtra("OPEN_BUTTON");
													File destFile = new File(targetPath);
													if (result != null && result) {
														if (!destFile.exists()) {
															if (OtgFileUtils.isOtgPath(destFile.getAbsolutePath())) {
																DocumentFile dd = OtgFileUtils.getDocumentFile(FileBrowserActivity.this, destFile);
																if (dd == null) {
																	return;
																}
																destFile = new SafFile(FileBrowserActivity.this, dd.getUri(), true, destFile.getName());
															}
														}
														
														if (showOpenButton != null && showOpenButton) {
															navigateToFolder(destFile, false);
														} else {
															openSavedFolder();
														}
													} else {
														openSavedFolder();
													}
												}
											});
								}
							}
						});
			}
		}
	}

	/**
	 * Shows the existing-file policy in the tooltip bar, then fades the bar out after 2000 ms. An
	 * unknown policy value hides the text but still shows the bar.
	 */
	private void showPasteStatus() {
		String option = "";
		String msg = getString(R.string.file_already_exist) + " ";
		// action taken when the file already exists: 0 skip, 1 overwrite, 2 rename
		switch (AppSettings.getInstance().uiTheme) {
			case 0 :
				option = msg + getString(R.string.skip_capital);
				break;
			case 1 :
				option = msg + getString(R.string.overwrite_capital);
				break;
			case 2 :
				option = msg + getString(R.string.rename_capital);
				break;
			default :
				break;
		}

		if (option.length() > 0) {
			copyOptionText.setVisibility(View.VISIBLE);
			copyOptionText.setText(option);
		} else {
			copyOptionText.setVisibility(View.GONE);
		}
		copyOptionText.setTextColor(ColorUtils.getThemeAccentColor(this));

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// A fade still running from an earlier call is cancelled, so the bar reappears fully.
			if (bottomBar2.getAnimation() != null) {
				bottomBar2.getAnimation().cancel();
			}
		}

		bottomBar2.setVisibility(View.VISIBLE);
		bottomBar2.postDelayed(new Runnable() {
			public void run() {
				// The delayed hide is skipped on a finishing activity.
				if (!isFinishing()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						final Animation an = AnimationUtils.loadAnimation(FileBrowserActivity.this,
								android.R.anim.fade_out);
						an.setFillAfter(true);
						bottomBar2.startAnimation(an);
						an.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {

							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationEnd(Animation animation) {
								if (!isFinishing()) {
									bottomBar2.setVisibility(View.GONE);
								}
							}
						});
					} else {
						bottomBar2.setVisibility(View.GONE);
					}
				}
			}
		}, 2000);
	}

	/**
	 * Paging and pull-to-refresh are turned off during a drag so their gestures do not take it
	 * over. onDragEnd turns both back on.
	 */
	@Override
	public void onDragStart() {
		ScrollMain smain = getScrollMain();
		if (smain != null) {
			smain.getPager().setPagingEnabled(false);
		}
		// don't allow pull-down-refresh
		swipeRefresh.setEnabled(false);
	}

	@Override
	public void onDragEnd() {
		ScrollMain smain = getScrollMain();
		if (smain != null) {
			smain.getPager().setPagingEnabled(true);
		}
		// enable to allow pull-down-refresh
		swipeRefresh.setEnabled(true);
	}

	/**
	 * Request 1 (the guides) only sets grantPending, so onResume skips one reload. Request 2
	 * returns from the copy/move screen with a folder to open, resolved through SAF on OTG, and a
	 * root to adopt when it is an existing directory. Request 200 follows password setup and
	 * offers to mail the new PIN.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == 1) {
			grantPending.set(true);
			return;
		}

		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				String f = intent.getStringExtra("startpath");
				String ff = intent.getStringExtra("browserroot");
				
				if (StringUtils.isNotEmpty(f)) {
					File ftmp = new File(f);
					if (ftmp.isDirectory() && ftmp.exists()) {
						navigateTo(ftmp, false);
					} else if (OtgFileUtils.isOtgPath(f)) {
						DocumentFile dd = OtgFileUtils.getDocumentFile(FileBrowserActivity.this, ftmp);
						if (dd != null) {
							File ddf = new SafFile(FileBrowserActivity.this, dd.getUri(), true,ftmp.getName());
							navigateTo(ddf, false);
						}
					}
				}

				if (StringUtils.isNotEmpty(ff)) {
					File ff2 = new File(ff);
					if (ff2.isDirectory() && ff2.exists()) {
						rootDir = ff2;
					}
				}
			}
		} else if (requestCode == 200) {
			if (RESULT_OK == resultCode && intent != null && StringUtils.isNotEmpty(intent.getStringExtra("save_pin_code"))) {
				final String saved_pin_code = intent.getStringExtra("save_pin_code");
				DialogHelper.showConfirmDialog(this,
						getString(R.string.hidden_cabinet),
						getString(R.string.hidden_zone_pincode_send_to_youremail),
						new TaskWithExtras() {
							@Override
							public void run(Object r) {
								if (isFinishing())
									return;

								Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
								mailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
								mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.hidden_zone_pincode_email_title));
								mailIntent.putExtra(Intent.EXTRA_TEXT, "PinCode: " + saved_pin_code);
								mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								if (mailIntent.resolveActivity(getPackageManager()) != null) {
									startActivity(mailIntent);
								}
							}
						});
			}
		}
	}

	/**
	 * Listens for USB attach and detach from API 12. An attach shows the connected message once,
	 * guarded by scanningFlag; detach clears the flag so the next attach shows it again.
	 */
	private void registerUsbReceiver() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.hardware.usb.action.USB_STATE");
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals("android.hardware.usb.action.USB_STATE")) {
						Bundle extras = intent.getExtras();
						if (extras.getBoolean("connected")) {
						}
					} else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
						// usb attached
						if (!isFinishing()) {
							runOnUiThread(new Runnable() {
								public void run() {
									if (!isFinishing()) {
										try {
											if (!scanningFlag.get()) {
												scanningFlag.set(true);
												MessagePopup.clearAll();
												MessagePopup.makeText(FileBrowserActivity.this, getString(R.string.msg_usb_storage_is_connected),
																	MessageStyle.INFO).show();
											}
										} catch (Exception e) {
											ErrorLogger.logException(e);
										}
									}
								}
							});
						}
					} else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
						scanningFlag.set(false);
					}
				}
			};
			registerReceiver(broadcastReceiver, filter);
		}
	}

	private void unregisterUsbReceiver() {
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
	}

	/**
	 * Debounces loading: each call drops the queued load and any running search, then posts
	 * loadRunnable after 100 ms. Calls within that window leave only the last path in pendingSearchText.
	 * loadingFlag is raised only after the post, and cancelPending clears it again.
	 */
	private synchronized void schedulePath(String path) {
		cancelPending();

		pendingSearchText = path;
		filterEditText.postDelayed(loadRunnable, 100);
		loadingFlag.set(true);
	}

	/**
	 * Takes the same lock as schedulePath. It removes a queued start, cancels the running search
	 * and lowers loadingFlag.
	 */
	private synchronized void cancelPending() {
		filterEditText.removeCallbacks(loadRunnable);

		if (currentTask != null) {
			currentTask.cancelSearch();
			currentTask = null;
		}
		loadingFlag.set(false);
	}

	@Override
	public void onItemDropped(int position) {
		// Opens the per-item context menu for the dropped entry. It ignores "..", positions
		// without an item and files that no longer exist.
		FileItem fitem = null;
		if (viewMode == 0) {
			int pos = listView.toDataPosition(position);
			fitem = (FileItem) listAdapter.getItem(pos);
		} else {
			int pos = gridView.toDataPosition(position);
			fitem = (FileItem) gridAdapter.getItem(pos);
		}

		// Ignore parent folder (..)
		if (fitem == null || fitem.name.equals("..")) {
			return;
		}

		File file = fitem.file;
		if (!file.exists()) {
			ErrorLogger.logError("FileBrowserActivity", "Click on non-existing file " + file);
			return;
		}
		
		showFileContextMenu(fitem);
	}

	/**
	 * Every entry except ".." can be dragged; positions without an item cannot.
	 */
	@Override
	public boolean isDraggable(int position) {
		FileItem fitem = null;
		if (viewMode == 0) {
			int pos = listView.toDataPosition(position);
			fitem = (FileItem) listAdapter.getItem(pos);
		} else {
			int pos = gridView.toDataPosition(position);
			fitem = (FileItem) gridAdapter.getItem(pos);
		}
		if (fitem != null && !fitem.name.equals("..")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scrolls the grid over 300 ms so its first visible cell's top ends half an icon size below
	 * the top. With a top of 60 px and a 40 px icon size, it scrolls by 40. Errors, such as an
	 * empty grid, are logged.
	 */
	@SuppressLint("NewApi")
	private void scrollToItemTop() {
		if (iconSizePx == 0) {
			iconSizePx = (int) DisplayUtil.dipToPx(this, 20);
		}
		try {
			Rect r = new Rect();
			View ff = gridView.getChildAt(0);
			ff.getHitRect(r);
			int offset = r.top - iconSizePx / 2;
			gridView.smoothScrollBy(offset, 300);
		} catch(Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Detects the encoding of a code file in the background, stopping any earlier check, then
	 * opens the file as text in that encoding. An empty result or a finishing activity opens
	 * nothing.
	 */
	void checkEncoding(final File file) {
		
		if (encodingTask != null) {
			encodingTask.stop();
		}
		
		encodingTask = new EncodingCheckerTask(FileBrowserActivity.this, file, new TaskWithExtras() {
			@Override
			public void run(Object r) {
				onEncodingResult((String) r);
			}
			
			public void onEncodingResult(String encoding) {
				if (isFinishing()) {
					//finished
					return;
				}
				
				if (StringUtils.isNotEmpty(encoding)) {
					FileIntentHelper.openTextWithEncoding(FileBrowserActivity.this, file, encoding, true);
				}
			}
		});
		
		encodingTask.start();
	}

	private void cancelEncodingCheck() {
		if (encodingTask != null) {
			encodingTask.stop();
			encodingTask = null;
		}
	}

	/**
	 * Checks in the background whether a file can be opened as an archive.
	 */
	class ArchiveOpenTask extends CommonTask {
		/**
		 * cancelled stops the post-execute work; archiveOpened and archiveHandled record which
		 * Zip4j check succeeded.
		 */
		private boolean cancelled = false;
		private boolean archiveOpened = false;
		private boolean archiveHandled = false;

		/**
		 * The item is held weakly so the task does not keep it alive, and each use checks it for
		 * null.
		 */
		private WeakReference<FileItem> taskRef;

		public ArchiveOpenTask(FileItem task) {
			taskRef = new WeakReference<FileItem>(task);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is recreated, so each probe shows a fresh spinner.
			dismissProgressDialog();
			showProgressDialog();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return openArchive((Void[]) params);
		}

		/**
		 * Runs in the background. If Zip4j can read the headers, the item becomes type 94; failing
		 * that, if Zip4j calls it a valid zip, type 128. Either new type sends later taps straight
		 * to the unzip dialog, since 94 lies in category 80 and 128 is matched exactly.
		 */
		protected Void openArchive(Void... params) {
			if (taskRef != null) {
				if (taskRef.get() != null && taskRef.get().file != null) {
					try {
						new ZipFile(taskRef.get().file).getFileHeaders();
						archiveOpened = true;
						taskRef.get().fileType = 94;
					} catch (ZipException e) {
						ErrorLogger.logError(e);
					}
					if (!archiveOpened) {
						try {
							ZipFile rf = new ZipFile(taskRef.get().path);
							archiveHandled = rf.isValidZipFile();
						} catch (ZipException e) {
							ErrorLogger.logError(e);
						}
						if (archiveHandled) {
							taskRef.get().fileType = 128;
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			finishArchive((Void) result);
		}

		/**
		 * On the UI thread, unless the activity is finishing or the task was cancelled, hides the
		 * spinner. A recognised archive then gets the unzip dialog and a list refresh for its new
		 * type; anything else goes to another app or, when auto-opened, to the open-as dialog.
		 */
		protected void finishArchive(Void result) {
			super.onPostExecute(result);
			if (FileBrowserActivity.this.isFinishing()) {
				return;
			}

			if (!cancelled) {
				dismissProgressDialog();
				if (taskRef.get() != null) {
					if (archiveOpened || archiveHandled) {
						showUnzipDialog(taskRef.get());
						if (viewMode == 0) {
							listAdapter.notifyDataSetChanged();
						} else {
							gridAdapter.notifyDataSetChanged();
						}
					} else {
						if (autoOpened) {
							autoOpened = false;
							openFileAs(taskRef.get());
						} else {
							FileIntentHelper.openWithAnyApp(FileBrowserActivity.this, taskRef.get().file, false);
						}
					}
					taskRef.clear();
				}
			}
		}

		/**
		 * Cancels once, letting a running probe finish, and hides the spinner. The cancelled flag
		 * makes finishArchive skip its work.
		 */
		public void cancelTask() {
			if (!cancelled) {
				cancelled = true;
				cancel(false);
				dismissProgressDialog();
			}
		}
	}

	/**
	 * Matches item names against the filter text off the UI thread. It sets each item's pending
	 * flag, which getView paints in the highlight color, and collects the matching indices for
	 * jumping between them.
	 */
	private class SearchTask extends CommonTask {
		private boolean cancelled = false;

		private String query;
		/**
		 * Adapter indices of matches, kept sorted so next-match walks them in order.
		 */
		private SortedSet<Integer> matchPositions = new TreeSet<Integer>();
		private int selectedMatch = -1;

		public SearchTask(String query) {
			// The query is lowercased once here, and the match helpers are called with
			// ignore-case.
			this.query = query.toLowerCase();
		}

		/**
		 * Stops on its own cancel flag, the task's cancel state or a finishing activity.
		 */
		private boolean isStopped() {
			return cancelled || isCancelled() || isFinishing();
		}

		/**
		 * Interrupts the background work and drops the matches; a second call does nothing more.
		 */
		public void cancelSearch() {
			if (!cancelled) {
				cancelled = true;
				cancel(true);
				matchPositions.clear();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return searchFiles((Void[]) params);
		}

		/**
		 * Walks the active adapter's items, counting every entry including "..", so recorded
		 * indices equal adapter positions. An empty query changes nothing here; showResults then
		 * clears the flags.
		 */
		protected Void searchFiles(Void... params) {
			if (isStopped()) {
				return null;
			}
			try {
				if (StringUtils.isNotEmpty(query)) {
					int i = 0;
					if (viewMode == 0) {
						for (Iterator<FileItem> iterator = listAdapter.items.iterator(); iterator.hasNext();) {
							FileItem fileItem = iterator.next();
							if (isStopped()) {
								return null;
							}
							if (matchName(fileItem.name, query)) {
								fileItem.pending = true;
								matchPositions.add(i);
							} else {
								fileItem.pending = false;
							}
							i++;
						}
					} else {
						for (Iterator<FileItem> iterator = gridAdapter.items.iterator(); iterator.hasNext();) {
							FileItem fileItem = iterator.next();
							if (isStopped()) {
								return null;
							}
							if (matchName(fileItem.name, query)) {
								fileItem.pending = true;
								matchPositions.add(i);
							} else {
								fileItem.pending = false;
							}
							i++;
						}
					}
				}

			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
			return null;
		}

		// 0: starts with, 1: contains, 2: ends with
		private boolean matchName(String name, String query) {
			// A mode other than 0, 1 or 2 matches nothing.
			boolean matched = false;
			int mode = AppSettings.getInstance().vibration;
			switch (mode) {
				case 0:
					matched = StringUtils.startsWith(name, query, true);
					break;
				case 1:
					matched = StringUtils.containsIgnoreCase(name, query);
					break;
				case 2:
					matched = StringUtils.endsWith(name, query, true);
					break;
			}
			return matched;
		}

		@Override
		protected void onPostExecute(Object result) {
			showResults((Void) result);
		}

		/**
		 * Back on the UI thread: an empty query clears every highlight, the adapter redraws, and
		 * the first match is scrolled into view.
		 */
		protected void showResults(Void result) {
			super.onPostExecute(result);
			if (isStopped()) {
				return;
			}
			if (TextUtils.isEmpty(query)) {
				try {
					if (viewMode == 0) {
						for (Iterator<FileItem> iterator = listAdapter.items.iterator(); iterator.hasNext();) {
							FileItem fileItem = iterator.next();
							fileItem.pending = false;
						}
					} else {
						for (Iterator<FileItem> iterator = gridAdapter.items.iterator(); iterator.hasNext();) {
							FileItem fileItem = iterator.next();
							fileItem.pending = false;
						}
					}
				} catch (NullPointerException e) {
					ErrorLogger.logError(e);
				}
			}
			synchronized (FileBrowserActivity.this) {
				try {
					if (viewMode == 0) {
						listAdapter.notifyDataSetChanged();
					} else {
						gridAdapter.notifyDataSetChanged();
					}
					if (matchPositions.size() > 0) {
						selectedMatch = matchPositions.first();
						scrollToMatch(selectedMatch);
					}
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
			}
		}

		/**
		 * Moves to the next match in index order, wrapping to the first. With matches {2, 5, 9}: 5
		 * goes to 9, 9 wraps to 2, and a selection not in the set, such as the initial -1, goes to
		 * 2.
		 */
		public void selectNextMatch() {
			int size = matchPositions.size();
			try {
				if (size > 0) {
					if (matchPositions.contains(selectedMatch)) {
						for (Iterator<Integer> iterator = matchPositions.iterator(); iterator.hasNext();) {
							Integer i = iterator.next();
							if (i == selectedMatch) {
								if (iterator.hasNext()) {
									selectedMatch = iterator.next();
								} else {
									selectedMatch = matchPositions.first();
								}
								break;
							}
						}
					} else {
						selectedMatch = matchPositions.first();
					}
					scrollToMatch(selectedMatch);
				}
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
		}

		/**
		 * The 100 ms delay lets the list or grid lay out the redraw before the jump.
		 */
		private void scrollToMatch(final int position) {
			if (viewMode == 0) {
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing() && listView != null) {
							listView.setSelection(position);
						}
					}
				}, 100);
			} else {
				gridView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing() && gridView != null) {
							gridView.setSelection(position);
						}
					}
				}, 100);
			}
		}
	}

	/**
	 * Expands folders inline. For each top-level folder it inserts the files found up to maxDepth
	 * levels below it, each tagged with its depth in rank, then replaces the adapter's items with
	 * the result.
	 */
	private class FolderScanTask extends CommonTask {
		private FileListAdapter adapter;
		private ArrayList<FileItem> sourceItems;
		private ArrayList<FileItem> collected;
		/**
		 * Doubles as the stop flag: cancelCollecting and exceptions both set it.
		 */
		private Boolean failed = false;
		boolean finished = false;
		private boolean notifyUser;

		/**
		 * Levels below each top-level folder to search; 0 only resets the list to the top-level
		 * entries.
		 */
		private int maxDepth = 0;

		public FolderScanTask(FileListAdapter adapter, ArrayList<FileItem> sourceItems, int maxDepth, boolean notifyUser) {
			this.adapter = adapter;
			this.sourceItems = sourceItems;
			this.maxDepth = maxDepth;
			this.notifyUser = notifyUser;

			this.collected = new ArrayList<FileItem>();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			FileBrowserActivity.this.setMainFlag(true);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return collectFiles((Void[]) params);
		}

		/**
		 * Starts from the entries with rank 0 or less, which drops files added by an earlier
		 * expansion, then expands each folder except "..". With [.., A, B, f.txt] where A holds a1
		 * and a2: at i=1, a1 and a2 land at 2 and 3, the size grows from 4 to 6, i becomes 3, and
		 * the loop goes on to B.
		 */
		protected Void collectFiles(Void... params) {
			try {
				for (FileItem source : sourceItems) {
					if (source.rank <= 0) {
						this.collected.add(source);
					}
				}
				if (!shouldStop() && maxDepth > 0) {
					for (int i = 0; i < collected.size(); i++) {
						FileItem source = collected.get(i);
						if (source.itemType == 2 && !"..".equals(source.displayName)) {
							int beforeSize = this.collected.size();
							addDirectoryContents(source, this.collected, i + 1, 1, maxDepth);
							// skip past the entries just inserted
							i = this.collected.size() - beforeSize + i;
						}
						if (shouldStop()) {
							return null;
						}
					}
				}
			} catch (Exception e) {
				failed = true;
				ErrorLogger.logError(e);
			}
			return null;
		}

		/**
		 * Lists one folder, skipping dot names unless filterEnabled, sorts it with the shared
		 * comparator and inserts its files at index with rank depth. Subfolders are not inserted
		 * themselves; they are only searched while depth is below maxDepth.
		 */
		private void addDirectoryContents(FileItem source, ArrayList<FileItem> collected, int index, int depth, int maxDepth) {
			if (shouldStop()) {
				return;
			}
			if (source.itemType != 2) {
				return;
			}
			File file = source.file;
			String[] childNames = file.list();
			FileItem item;
			CachedFile cachedFile;

			ArrayList<File> list = new ArrayList<File>();
			try {
				File[] sortedFiles = null;
				if (childNames != null && childNames.length > 0) {
					for (String childName : childNames) {
						if (!filterEnabled && childName.length() > 0 && childName.charAt(0) == '.') {
							continue;
						}
						cachedFile = new CachedFile(file, childName);
						list.add(cachedFile);
					}

					if (shouldStop() || list.size() == 0) {
						return;
					}

					sortedFiles = list.toArray(new CachedFile[list.size()]);
					list.clear();
				}
				if (shouldStop()) {
					return;
				}
				bookmarkStore.sort(sortedFiles);
				for (File childFile : sortedFiles) {
					// Clears CachedFile's lower-case name once sorting is done.
					if (childFile instanceof CachedFile) {
						((CachedFile) childFile).lowerName = null;
					}

					item = new FileItem(childFile);
					if (childFile.isFile()) {
						item.itemType = 1;
						item.rank = depth;
						collected.add(index, item);
						index++;
					} else if (childFile.isDirectory()) {
						item.itemType = 2;
						if (depth < maxDepth) {
							addDirectoryContents(item, collected, index, depth + 1, maxDepth);
						}
					}
					if (shouldStop()) {
						return;
					}
				}
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
		}

		/**
		 * Hides the loading indicator and, unless stopped, swaps in the collected items; when
		 * notifyUser is set, it also restores the scroll position. finished is set in finally, so
		 * later cancels do nothing.
		 */
		protected void finishCollecting(Void result) {
			FileBrowserActivity.this.setMainFlag(false);
			try {
				if (!shouldStop()) {
					adapter.setItems(collected);
					if (notifyUser) {
						restoreScrollPosition(true, failed);
					}
				}
			} finally {
				finished = true;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			finishCollecting((Void) result);
		}

		@Override
		protected void onCancelled() {
			FileBrowserActivity.this.setMainFlag(false);
			super.onCancelled();
		}

		/**
		 * Cancels only a task still running. Setting failed also stops the loops through
		 * shouldStop.
		 */
		public void cancelCollecting() {
			if (!failed && !finished) {
				cancel(true);
				failed = true;
			}
		}

		private boolean shouldStop() {
			return failed || isCancelled() || isFinishing();
		}
	}

    /**
     * Loads the contents of a directory in the background and fills the adapter.
     */
    private class DirectoryLoadTask extends CommonTask
    {
        /**
         * Weak hold on the callback postReload attaches; it runs once, after the items are
         * published.
         */
        private WeakReference<Runnable> onCompleteCallback;
        /**
         * restoreScroll comes from the adapter (list true, grid false). noAutoScroll true keeps
         * the folder out of recents.
         */
        private boolean restoreScroll;
        private boolean noAutoScroll;
        /**
         * Header figures for storage roots; freeBytes receives the used byte count computed below.
         */
        private long totalBytes = 0;
        private long freeBytes = 0;
        DraggableGridView gridView;
        FileListAdapter adapter;
        DraggableListView listView;

        /**
         * Set by cancelLoad or by a failure, and checked throughout both phases.
         */
        Boolean cancelled = false;

        // true if the directory matches one of AppSettings.storageRoots
        boolean foundInInternal = false;

        // true if the directory matches one of AppSettings.selectedFiles
        boolean foundInRemovable = false;

        /**
         * Set after publishing, so cancelLoad becomes a no-op.
         */
        boolean finished = false;

        @Override
        protected Object doInBackground(Object[] params)
        {
            return scanDirectory((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            publishResult((Void) result);
        }

        /**
         * Only one of gridView and listView is set; publishResult tells the modes apart by whether
         * listView is null.
         */
        public DirectoryLoadTask(DraggableGridView gridView, FileListAdapter adapter, boolean restoreScroll, boolean noAutoScroll)
        {
            this.gridView = gridView;
            this.adapter = adapter;

            this.restoreScroll = restoreScroll;
            this.noAutoScroll = noAutoScroll;
        }


        public DirectoryLoadTask(DraggableListView listView, FileListAdapter adapter, boolean restoreScroll, boolean noAutoScroll)
        {
            this.listView = listView;
            this.adapter = adapter;

            this.restoreScroll = restoreScroll;
            this.noAutoScroll = noAutoScroll;
        }


        @Override
        protected void onPreExecute()
        {
            // Shows ScrollMain's loading indicator until publishResult or onCancelled hides it.
            super.onPreExecute();

            // show busy indicator
            setMainFlag(true);
        }

        // Methods that run on background thread
        protected Void scanDirectory(Void... params)
        {
            // Background phase. It lists adapter.dir, filters dot names unless filterEnabled,
            // sorts with the shared comparator and builds FileItem entries into adapter.allItems
            // rather than items, which only the UI thread changes. It also records the focus
            // target's index and, for storage roots, capacity figures.
            try
            {
                ArrayList<File> tmp;
                File[] fileNames;

                tmp = new ArrayList<File>();

                File dir = adapter.dir;
                String[] names = dir.list();

                if (names != null && names.length > 0)
                {
                    for (int i = 0, e = names.length; i != e; ++i)
                    {
                        if (filterEnabled)
                        {
                            tmp.add(new CachedFile(dir, names[i]));
                        } else
                        {
                            // Screen out dot files unless requested
                            if (names[i].length() <= 0 || names[i].charAt(0) != '.')
                            {
                                tmp.add(new CachedFile(dir, names[i]));
                            }
                        }
                    }
                    // With nothing left after filtering, the adapter shows only its ".." entry, if
                    // it has one.
                    if (cancelled || tmp.size() == 0)
                        return null;
                    fileNames = tmp.toArray(new CachedFile[tmp.size()]);
                    tmp.clear();
                } else
                {
                    // list() gives nothing here, so such files are listed directly
                    if (dir instanceof SafFile)
                    {
                        // SafFile listings use fileNameFilter to skip dot names, matching the loop
                        // used for plain folders.
                        if (filterEnabled)
                            fileNames = adapter.dir.listFiles();
                        else
                            fileNames = adapter.dir.listFiles(fileNameFilter);
                    } else
                        fileNames = null;

                    if (fileNames == null || fileNames.length == 0)
                    {
                        return null;
                    }
                }
                // Sort them
                bookmarkStore.sort(fileNames);
                // The labelled block lets a cancel skip item building without leaving the method
                // through a return.
                return_if_cancelled:
                {
                    if (cancelled) break return_if_cancelled;
                    // j counts the entries added; it is the index recorded as the saved position.
                    for (int i = 0, k = fileNames.length, j = 0; i < k; i++)
                    {
                        File item = fileNames[i];

                        // release
                        if (item instanceof CachedFile)
                            ((CachedFile) item).lowerName = null;

                        FileItem entry = new FileItem(item);

                        if (item.isFile())
                        {
                            entry.itemType = 1;

                            // When the focus target is a file with this name and no position was
                            // saved, its index becomes the scroll position. Clearing
                            // adapter.rootDir keeps later entries from matching.
                            if (adapter.rootDir != null && adapter.targetIsFile && adapter.rootDir.getName().equals(entry.name))
                            {
                                if (savedPosition == -1
                                        && savedOffset == 0)
                                {
                                    savedPosition = j;
                                    savedOffset = 0;
                                }
                                adapter.rootDir = null; // reset it.
                            }
                        } else if (item.isDirectory())
                        {
                            entry.itemType = 2;
                            // The folder's child count is computed here, on the background thread.
                            FileUtils2.computeItemCount(FileBrowserActivity.this, entry);

                            // A folder focus target, such as the folder just left when going up,
                            // is marked expanded, which getView colors, and becomes the scroll
                            // position when none was saved.
                            if (adapter.rootDir != null && !adapter.targetIsFile && adapter.rootDir.getName().equals(entry.name))
                            {
                                entry.expanded = true;
                                if (savedPosition == -1
                                        && savedOffset == 0)
                                {
                                    savedPosition = j;
                                    savedOffset = 0;
                                }
                                adapter.rootDir = null; // reset it.
                            }
                        }

                        adapter.allItems.add(entry);
                        j++;

                        if (cancelled)
                        {
                            return null;
                        }
                    }

                    // The do-while(false) blocks let a labelled break leave as soon as dir matches
                    // a removable folder or, failing that, a storage root.
                    checkSelected:
                    do
                    {
                        if (AppSettings.selectedFiles.size() > 0)
                        {
                            for (File file : AppSettings.selectedFiles)
                            {
                                if (file.isDirectory())
                                {
                                    if (FileUtils2.isSameFile(dir, file))
                                    {
                                        foundInRemovable = true;
                                        break checkSelected;
                                    }
                                }
                            }
                        }
                    } while (false);

                    checkRoots:
                    do
                    {
                        if (!foundInRemovable)
                        {
                            for (File file : AppSettings.storageRoots)
                            {
                                // from API 23 on, the readable-directory check is skipped
                                if ((file.isDirectory() && file.canRead()) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                {
                                    if (FileUtils2.isSameFile(dir, file))
                                    {
                                        foundInInternal = true;
                                        break checkRoots;
                                    }
                                }
                            }
                        }
                    } while (false);

                    if (!cancelled)
                    {
                        // normal directories -> no space data
                        if (foundInRemovable || foundInInternal)
                        {
                            if (dir.canRead())
                            {
                                try {
                                    long total = DeviceInfo.totalBytes(dir);
                                    long free = DeviceInfo.freeBytes(dir);
                                    // A -1 from either query ends the scan without capacity data;
                                    // the entries built above are still published.
                                    if(total == -1  || free == -1 )
                                        return null;

                                    // For total 64000 and free 16000, used is 48000, which goes
                                    // into freeBytes.
                                    long used = total - free;
                                    if(total < 0 || used < 0 )
                                        return null;

                                    this.totalBytes = total;
                                    this.freeBytes = used;
                                }catch (Exception e)
                                {
                                    ErrorLogger.logException(e);
                                }
                            } else
                            {
                                // An unreadable storage root shows the total from
                                // AppSettings.lastScanTime when that value is positive.
                                if (foundInInternal && AppSettings.lastScanTime > 0)
                                {
                                    this.totalBytes = AppSettings.lastScanTime;
                                }
                            }
                        }
                    }

                }
            } catch (Exception e)
            {
                // Any failure marks the task cancelled, so publishResult publishes nothing.
                cancelled = true;
                ErrorLogger.logException(e);
            }
            return null;
        }

        // Update UI after directory data has been loaded on worker-thread
        protected void publishResult(Void result)
        {
            // UI phase. It always hides the loading and refresh indicators. Unless cancelled, it
            // then appends allItems after the ".." entry, redraws, restores the scroll position,
            // auto-opens lastPath, records the folder in recents, toggles the empty view, updates
            // the storage header and runs the postReload callback.
            try
            {
                setMainFlag(false);
                final Runnable runnable;

                if (swipeRefresh.isRefreshing())
                {
                    swipeRefresh.setRefreshing(false);
                }

                return_if_cancelled:
                {
                    if (cancelled || isCancelled()) break return_if_cancelled;
                    adapter.items.addAll(adapter.allItems);

                    adapter.notifyDataSetChanged();
                    // refreshPending makes the next getCount notify once more.
                    adapter.setRefreshPending(true);

                    restoreScrollPosition(restoreScroll, cancelled);

                    // open the file that was asked for, if it is in this directory
                    if (StringUtils.isNotEmpty(lastPath))
                    {
                        try
                        {
                            int i = 0;
                            for (FileItem item : adapter.items)
                            {
                                if (item.file.isFile() && item.name.equals(lastPath))
                                {
                                    autoOpened = true;
                                    // An unset type is computed first, since openFileWithView
                                    // picks its branch by type.
                                    if (item.fileType == 0)
                                        item.fileType = FileUtils2.getFileTypeCodeOfFile(item.file);
                                    if (listView != null)
                                    {
                                        // The header count is added so performItemClick receives a
                                        // raw position, which onFileItemClick maps back with
                                        // toDataPosition.
                                        int idx = i + listView.getHeaderCount();
                                        View vw = adapter.getView(idx, null, null);
                                        listView.performItemClick(vw, idx, idx);
                                    } else
                                    {
                                        int idx = i + gridView.getHeaderCount();
                                        View vw = adapter.getView(idx, null, null);
                                        gridView.performItemClick(vw, idx, idx);
                                    }
                                    ToastUtil.showToastWithDuration(FileBrowserActivity.this, lastPath, Toast.LENGTH_SHORT);
                                    break;
                                }
                                i++;
                                if (cancelled) break;
                            }
                        } catch (Exception e)
                        {
                            ErrorLogger.logException(e);
                        } finally
                        {
                            // lastPath is cleared even when no match was found, so it applies to
                            // this load only.
                            lastPath = "";
                        }
                    }

                    if (adapter.dir != null && !noAutoScroll)
                    {
                        FileIntentHelper.addToRecents(adapter.dir);
                    }

                    if (FileBrowserActivity.this.emptyView != null)
                    {
                        // The count includes the ".." entry that only a folder below rootDir
                        // has, so the empty view shows when there is no entry besides it.
                        if (adapter.items.size() > (FileBrowserActivity.this.rootDir.equals(adapter.dir) ? 0 : 1))
                        {
                            FileBrowserActivity.this.emptyView.setVisibility(View.GONE);
                        } else
                        {
                            FileBrowserActivity.this.emptyView.setVisibility(View.VISIBLE);
                        }
                    }

                    ErrorLogger.debug("FileBrowserActivity", "[move] mOldScrollPos=" + savedPosition + ",mOldListTop=" + (-savedOffset));

                    // header update
                    if (storageHeader != null)
                    {
                        if (foundInRemovable || foundInInternal)
                        {
                            storageHeader.updateStorage(totalBytes, freeBytes);
                        } else
                        {
                            storageHeader.collapse();
                        }
                    }

                    // The callback runs after items are published, so an expansion it starts sees
                    // the full list.
                    if (onCompleteCallback != null)
                    {
                        runnable = onCompleteCallback.get();
                        if (runnable != null)
                        {
                            runnable.run();
                        }
                    }
                }
            } finally
            {
                // The callback is cleared in finally, so it runs at most once, even when
                // publishing was skipped.
                if (onCompleteCallback != null)
                {
                    onCompleteCallback.clear();
                }
                finished = true;
            }

        }

        @Override
        protected void onCancelled()
        {
            setMainFlag(false);
            super.onCancelled();
        }

        /**
         * Cancels a load still in progress; after completion or an earlier cancel it does nothing.
         */
        public void cancelLoad()
        {
            if (!cancelled && !finished)
            {
                cancel(true);
                cancelled = true;
            }
        }
    }

    /**
     * Adapter for files list.
     */
    private class DirectoryAdapter extends FileListAdapter
    {

        /**
         * Grid adapter. rootDir here is the focus target whose entry is highlighted after loading,
         * not the browser root, and the third argument reaches the load task as noAutoScroll.
         */
        public DirectoryAdapter(File dir, File rootDir, boolean noAutoScroll)
        {
            super();
            if (rootDir != null)
                this.targetIsFile = rootDir.isFile();
            // Both lists start with capacity 150. items is what the grid shows; allItems is the
            // load task's staging list.
            released = false;
            items = new ArrayList<FileItem>(150);
            allItems = new ArrayList<FileItem>(150);

            ErrorLogger.debug("FileBrowserActivity", "showDirectory( " + dir + " )");

            this.dir = dir;
            this.rootDir = rootDir;

            if (!this.dir.exists())
            {
                ErrorLogger.logError("FileBrowserActivity", "Attepted traversing to non-existing path: " + dir);
            } else if (!this.dir.isDirectory())
            {
                ErrorLogger.logError("FileBrowserActivity", "Attempted traversing to non-directory path: " + dir);
            } else
            {
                // Show an entry to the parent folder unless this is the root
                boolean root = FileBrowserActivity.this.rootDir.equals(this.dir);
                if (!root)
                {
                    // checked is set so getView skips filling default info for the ".." entry.
                    FileItem upItem = new FileItem(this.dir.getParentFile(), 2, 0, true, "..");
                    upItem.checked = true;
                    items.add(upItem);
                }

                // Start background loader to gather the folder contents
                scanTask = new DirectoryLoadTask(gridView, this, false, noAutoScroll);
                scanTask.startTask((Void) null);
            }

        }

        @Override
        public int getCount()
        {
            // A pending refresh is delivered here as one extra notifyDataSetChanged on the next
            // count request.
            if (refreshPending.get())
            {
                refreshPending.set(false);
                notifyDataSetChanged();
            }

            return items.size();
        }

        @Override
        public Object getItem(int index)
        {
            // Out-of-range positions return null, which the click and drag handlers treat as no
            // item.
            if (items == null || items.size() <= index || index < 0)
                return null;
            return items.get(index);
        }


        @Override
        public long getItemId(int position)
        {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Builds one grid cell, reusing convertView and its ItemViewHolder when given. The
            // icon is the cached thumbnail, a type icon, or an image load keyed by the position.
            RelativeLayout resultView = null;

            ItemViewHolder holder = null;
            if (convertView == null)
            {
                if (isDarkTheme)
                    resultView = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item_light, parent, false);
                else
                    resultView = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item, parent, false);
                holder = new ItemViewHolder();
                holder.icon = (ImageView) resultView.findViewById(R.id.folderIcon);
                holder.label = (TextView) resultView.findViewById(R.id.folderName);
                holder.checkView = (ImageView) resultView.findViewById(R.id.file_selchk);
                resultView.setTag(holder);
            } else
            {
                resultView = (RelativeLayout) convertView;
                holder = (ItemViewHolder) resultView.getTag();
            }

            FileItem item = (FileItem) getItem(position);

            if (item != null)
            {
                item.index = position;
                // Entries are filled with defaults on first display unless checked is set; the
                // grid passes false where the list passes true.
                if (!item.checked)
                {
                    FileUtils2.fillFileInfoWithDefaults(FileBrowserActivity.this, item, false, displayMode);
                }

                // Search matches get the highlight color and highlighted entries gray; plain
                // entries drop any background left over from reuse.
                if (item.pending)
                {
                    resultView.setBackgroundColor(sortMode);
                } else if (item.highlighted)
                {
                    if (isDarkTheme)
                        resultView.setBackgroundColor(0xffcccccc);
                    else
                        resultView.setBackgroundColor(0xff888888);
                } else
                {
                    if (resultView.getBackground() != null)
                        resultView.setBackgroundDrawable(null);
                }

                holder.label.setText(item.displayName);
                // The position is stored in both tags, and TaggedImageViewAware receives the same
                // position.
                holder.icon.setTag(position);
                holder.icon.setTag(R.id.thumbImageUniversalLoader, position);

                if (item.itemType == 1)
                {
                    int fileType = item.fileType & 0xf0;
                    if (fileType == 16)
                    {
                        if (item.thumbnail != null)
                        {
                            holder.icon.setImageBitmap(item.thumbnail);
                        } else
                        {
                            holder.icon.setImageDrawable(iconProvider.imageIcon);
                            // Type 21 files, and type 16 files over 1 MiB (1048576 bytes), keep
                            // the generic image icon, so a 2 MB type 16 file gets no thumbnail
                            // load.
                            if (item.fileType == 21 || (item.fileType == 16 && item.file.length() > (1024 * 1024)))
                            {
                                // no thumbnail for these
                            } else
                            {
                                holder.icon.setImageDrawable(iconProvider.imageIcon);

                                String imageUri = Uri.fromFile(item.file).toString();
                                imageLoader.displayImage(imageUri, new TaggedImageViewAware(holder.icon, position), thumbOptions, null);
                            }
                        }
                    } else if (fileType == 48)
                    {
                        if (item.thumbnail != null)
                        {
                            holder.icon.setImageBitmap(item.thumbnail);
                        } else
                        {
                            holder.icon.setImageDrawable(iconProvider.audioIcon);

                            String uriStr = Uri.fromFile(item.file).toString();
                            imageLoader.displayImage(uriStr, new TaggedImageViewAware(holder.icon, position), audioImageOptions, null);
                        }
                    } else
                    {
                        if (item.fileType == 35)
                        {
                            if (item.drawable != null)
                            {
                                holder.icon.setImageDrawable(item.drawable);
                            } else
                            {
                                holder.icon.setImageDrawable(iconProvider.apkIcon);

                                imageLoader.displayImage("apk://" + item.path, new TaggedImageViewAware(holder.icon, position), thumbOptions, null);
                            }
                        } else
                        {
                            iconProvider.showIcon(holder.icon, item.fileType);
                        }
                    }
                } else if (item.itemType == 2)
                {
                    holder.icon.setImageDrawable(iconProvider.folderIcon);
                    if (item.expanded)
                    {
                        SpannableString spanStr = new SpannableString(item.displayName);
                        spanStr.setSpan(new ForegroundColorSpan(backgroundColor), 0, item.displayName.length(), 0);
                        holder.label.setText(spanStr);
                    }
                } else
                {
                    holder.icon.setImageDrawable(iconProvider.unknownIcon);
                }

                // The check mark shows only for marked entries in multi-select; INVISIBLE keeps
                // the cell's layout unchanged.
                if (selectionMode && item.marked)
                {
                    holder.checkView.setVisibility(View.VISIBLE);
                } else
                {
                    holder.checkView.setVisibility(View.INVISIBLE);
                }
            }
            return resultView;
        }

        public void clearSelection()
        {
            for (FileItem item : items)
            {
                item.marked = false;
            }
        }

        /**
         * Marks every entry except the ".." link.
         */
        public void selectAll()
        {
            for (FileItem item : items)
            {
                if (item.itemType == 2 && item.name.equals(".."))
                {
                    continue;
                }
                item.marked = true;
            }
        }
    }

    /**
     * State shared by the list and grid adapters: the shown items, the load task's staging list,
     * the folder and its focus target, the two background tasks and the selection helpers.
     */
    private abstract class FileListAdapter extends BaseAdapter {

        protected ArrayList<FileItem> items, allItems;
        protected File dir, rootDir;
        /**
         * Set by release; a postReload callback checks it before expanding.
         */
        protected boolean released;
        protected DirectoryLoadTask scanTask;
        protected boolean targetIsFile;
        /**
         * Background color for search matches, taken from FileTypes.highlightColor.
         */
        protected int sortMode = FileTypes.highlightColor;
        protected FolderScanTask loadTask;

        /**
         * Set when new items arrive; getCount delivers it as an extra notify.
         */
        protected AtomicBoolean refreshPending = new AtomicBoolean(false);

        /**
         * Marks every file and unmarks every folder, leaving ".." alone.
         */
        public void selectFiles() {
            for (FileItem item : items) {
                if (item.itemType == 2 && item.name.equals("..")) {
                    continue;
                }
                if (item.itemType == 2) {
                    item.marked = false;
                } else {
                    item.marked = true;
                }
            }
        }

        public void selectFolders() {
            for (FileItem item : items) {
                if (item.itemType == 2 && item.name.equals("..")) {
                    continue;
                }
                if (item.itemType == 2) {
                    item.marked = true;
                } else {
                    item.marked = false;
                }
            }
        }

        /**
         * Marks entries whose lowercased name starts with the second argument, ends with the third
         * or contains the fourth; empty keys are skipped, so three empty keys mark nothing. The
         * first argument limits matching to files or folders, and every other entry apart from
         * ".." is unmarked. Keys must already be lowercase. With "img", "", ".png", "IMG_1.jpg" is
         * marked by its prefix.
         */
        public void selectByName(String fileType, String startWidth, String endWith, String conatin) {
            if ("all".equals(fileType)) {
                for (FileItem item : items) {
                    if (item.itemType == 2 && item.name.equals("..")) {
                        continue;
                    }
                    item.marked = false;
                    if (startWidth.length() > 0 && item.name.toLowerCase().startsWith(startWidth)) {
                        item.marked = true;
                    }
                    if (endWith.length() > 0 && item.name.toLowerCase().endsWith(endWith)) {
                        item.marked = true;
                    }
                    if (conatin.length() > 0 && item.name.toLowerCase().contains(conatin)) {
                        item.marked = true;
                    }
                }
            } else if ("file".equals(fileType)) {
                for (FileItem item : items) {
                    if (item.itemType == 2 && item.name.equals("..")) {
                        continue;
                    }
                    item.marked = false;
                    if (item.itemType != 2) {
                        if (startWidth.length() > 0 && item.name.toLowerCase().startsWith(startWidth)) {
                            item.marked = true;
                        }
                        if (endWith.length() > 0 && item.name.toLowerCase().endsWith(endWith)) {
                            item.marked = true;
                        }
                        if (conatin.length() > 0 && item.name.toLowerCase().contains(conatin)) {
                            item.marked = true;
                        }
                    }
                }
            } else if ("folder".equals(fileType)) {
                for (FileItem item : items) {
                    if (item.itemType == 2 && item.name.equals("..")) {
                        continue;
                    }
                    item.marked = false;
                    if (item.itemType == 2) {
                        if (startWidth.length() > 0 && item.name.toLowerCase().startsWith(startWidth)) {
                            item.marked = true;
                        }
                        if (endWith.length() > 0 && item.name.toLowerCase().endsWith(endWith)) {
                            item.marked = true;
                        }
                        if (conatin.length() > 0 && item.name.toLowerCase().contains(conatin)) {
                            item.marked = true;
                        }
                    }
                }
            }
        }

        /**
         * Returns a new list on each call, so callers may change it.
         */
        public ArrayList<String> getSelectedPaths() {
            ArrayList<String> result = new ArrayList<String>();
            for (FileItem item : items) {
                if (item.marked) {
                    result.add(item.path);
                }
            }
            return result;
        }

        /**
         * Copies into the existing items list instead of adopting the argument, then flags a
         * refresh.
         */
        public void setItems(ArrayList<FileItem> items) {
            this.items.clear();
            this.items.addAll(items);
            this.notifyDataSetChanged();
            setRefreshPending(true);
        }

        public void setRefreshPending(boolean pending) {
            refreshPending.set(pending);
        }

        public ArrayList<FileItem> getSelectedItems() {
            ArrayList<FileItem> result = new ArrayList<FileItem>();
            for (FileItem item : items) {
                if (item.marked) {
                    result.add(item);
                }
            }
            return result;
        }

        /**
         * Cancels both tasks and marks the adapter released. With release true, it also releases
         * the items and clears both lists on a background thread.
         */
        public void release(boolean release) {
            this.released = true;
            if (loadTask != null) {
                loadTask.cancelCollecting();
            }
            if (scanTask != null) {
                scanTask.cancelLoad();
            }
            if (release) {
                ImageViewerApp.getBackgroundTasks().execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            for (int i = 0, size = items.size(); i < size; i++) {
                                FileItem item = items.get(i);
                                item.release();
                            }
                            items.clear();
                            allItems.clear();
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }

                });
            }
            setRefreshPending(true);
        }

    }

    /**
     * List adapter. Besides building rows, it handles taps on the ".." row's icon, which step the
     * inline expansion depth.
     */
    private class DirectoryAdapter2 extends FileListAdapter implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Expansion depth from 0 to 3, chosen on the ".." icon. onResume reads it to restore the
         * expansion after a reload.
         */
        private int tapCount;

        /**
         * An invalid dir is only logged. The list then stays empty, with no ".." entry and no scan
         * task. rootDir must be non-null because equals is called on it.
         */
        public DirectoryAdapter2(File dir, File rootDir, boolean rememberPath) {
            if (rootDir != null) {
                targetIsFile = rootDir.isFile();

            }
            this.released = false;
            this.items = new ArrayList<FileItem>(150);
            this.allItems = new ArrayList<FileItem>(150);

            ErrorLogger.debug("FileBrowserActivity", "showDirectory( " + dir + " )");

            this.dir = dir;
            this.rootDir = rootDir;

            if (!this.dir.exists()) {
                ErrorLogger.logError("FileBrowserActivity", "Attepted traversing to non-existing path: " + dir);
            } else if (!this.dir.isDirectory()) {
                ErrorLogger.logError("FileBrowserActivity", "Attempted traversing to non-directory path: " + dir);
            } else {
                boolean atRoot = FileBrowserActivity.this.rootDir.equals(this.dir);

                // ".." is added only below the browser's root. checked is set so getView skips
                // fillFileInfoWithDefaults for it. If dir has no parent, the entry's file is null.
                if (!atRoot) {
                    FileItem up = new FileItem(this.dir.getParentFile(), 2, 0, true, "..");
                    up.checked = true;
                    items.add(up);
                }

                // Unlike the grid, the list restores the saved scroll position after loading.
                // rememberPath reaches the task as noAutoScroll.
                scanTask = new DirectoryLoadTask(listView, this, true, rememberPath);
                scanTask.startTask(new Void[]{null});
            }
        }

        @Override
        public int getCount() {
            if (refreshPending.get()) {
                refreshPending.set(false);
                this.notifyDataSetChanged();
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items != null) {
                if (items.size() > position && position >= 0) {
                    return items.get(position);
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds one list row. It picks the row layout by theme and displayMode (1 shows the
            // full name), then sets the depth icons, background, icon, size and info text, and the
            // check badge.
            RelativeLayout row;
            DetailViewHolder holder;

            if (convertView == null) {
                int rid;
                if (isDarkTheme) {
                    if (displayMode == 1) {
                        rid = R.layout.file_browser_item_fullname_light;
                    } else {
                        rid = R.layout.file_browser_item_light;
                    }
                } else {
                    if (displayMode == 1) {
                        rid = R.layout.file_browser_item_fullname;
                    } else {
                        rid = R.layout.file_browser_item;
                    }
                }

                row = (RelativeLayout) inflater.inflate(rid, parent, false);

                holder = new DetailViewHolder();
                holder.icon = ((ImageView) row.findViewById(R.id.file_icon));
                holder.sizeText = ((TextView) row.findViewById(R.id.file_size));
                holder.nameText = (TextView) row.findViewById(R.id.file_name);
                holder.detailView = ((TextView) row.findViewById(R.id.file_info));
                holder.badgeView = ((ImageView) row.findViewById(R.id.file_selchk));
                holder.container = ((ViewGroup) row.findViewById(R.id.iconLayout));
                holder.folderDepthIcon = (ImageView) row.findViewById(R.id.folderDepthIv);
                holder.fileDepthIcon = (ImageView) row.findViewById(R.id.fileDepthIv);
                row.setTag(holder);

            } else {
                row = (RelativeLayout) convertView;
                holder = (DetailViewHolder) convertView.getTag();
            }

            final FileItem item = (FileItem) getItem(position);
            if (item != null) {
                // With showDepth on, row 0 ".." in a list with more rows shows the depth icon and
                // gets the tap and long-press handlers, attached when the icon first becomes
                // visible. Expanded files show a one, two or three-plus arrow by rank.
                if (showDepth) {
                    if (position == 0 && "..".equals(item.displayName) && getCount() > 1) {
                        if (holder.folderDepthIcon.getVisibility() != View.VISIBLE) {
                            holder.folderDepthIcon.setVisibility(View.VISIBLE);
                            holder.container.setOnClickListener(this);
                            holder.container.setOnLongClickListener(this);
                        }
                        if (holder.fileDepthIcon.getVisibility() != View.GONE) {
                            holder.fileDepthIcon.setVisibility(View.GONE);
                        }
                    } else {
                        if (holder.folderDepthIcon.getVisibility() != View.GONE) {
                            holder.folderDepthIcon.setVisibility(View.GONE);
                        }
                        if (item.itemType == 1 && item.rank > 0) {
                            if (isDarkTheme) {
                                if (item.rank == 1) {
                                    holder.fileDepthIcon.setImageResource(R.drawable.fc_depth_arrow_one_48_gray);
                                } else if (item.rank == 2) {
                                    holder.fileDepthIcon.setImageResource(R.drawable.fc_depth_arrow_two_48_gray);
                                } else {
                                    holder.fileDepthIcon.setImageResource(R.drawable.fc_depth_arrow_three_48_gray);
                                }
                            } else {
                                if (item.rank == 1) {
                                    holder.fileDepthIcon.setImageResource(R.drawable.fc_depth_arrow_one_48);
                                } else if (item.rank == 2) {
                                    holder.fileDepthIcon.setImageResource(R.drawable.fc_depth_arrow_two_48);
                                } else {
                                    holder.fileDepthIcon.setImageResource(R.drawable.fc_depth_arrow_three_48);
                                }
                            }
                            if (holder.fileDepthIcon.getVisibility() != View.VISIBLE) {
                                holder.fileDepthIcon.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (holder.fileDepthIcon.getVisibility() != View.GONE) {
                                holder.fileDepthIcon.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                item.index = position;
                if (!item.checked) {
                    FileUtils2.fillFileInfoWithDefaults(FileBrowserActivity.this, item, true, displayMode);
                }

                // Same highlight rule as the grid, with light or normal gray chosen by theme.
                if (item.pending) {
                    row.setBackgroundColor(sortMode);
                } else if (item.highlighted) {
                    if (isDarkTheme) {
                        row.setBackgroundColor(Color.LTGRAY);
                    } else {
                        row.setBackgroundColor(Color.GRAY);
                    }
                } else if (row.getBackground() != null) {
                    row.setBackgroundDrawable(null);
                }

                holder.nameText.setText(item.displayName);
                holder.icon.setTag(position);
                holder.icon.setTag(R.id.thumbImageUniversalLoader, position);
                if (item.itemType == 1) {
                    //  根据不同类型显示不同的图标
                    int styleMask = item.fileType & 0xF0;
                    if (styleMask == 16) {
                        if (item.thumbnail != null) {
                            holder.icon.setImageBitmap(item.thumbnail);
                        } else {
                            holder.icon.setImageDrawable(iconProvider.imageIcon);
                            // Same thumbnail limits as the grid: none for type 21, or for type 16
                            // files over 1 MiB.
                            if (item.fileType != 21
                                    && (item.fileType != 16 || item.file.length() <= 1024 * 1024)) {
                                holder.icon.setImageDrawable(iconProvider.imageIcon);
                                Uri uri = Uri.fromFile(item.file);
                                imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.icon, position), thumbOptions,
                                        null);
                            }
                        }
                    } else if (styleMask == 48) {
                        //  音频，有可能有封面图片？其次是没有封面的图片。
                        if (item.thumbnail != null) {
                            holder.icon.setImageBitmap(item.thumbnail);
                        } else {
                            holder.icon.setImageDrawable(iconProvider.audioIcon);
                            Uri uri = Uri.fromFile(item.file);
                            imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.icon, position), audioImageOptions, null);
                        }
                    } else if(styleMask == 64) {
                        holder.icon.setImageDrawable(iconProvider.movieIcon);
                        //  使用UILoader加载第一帧图片
                        if (apkOptions != null) {
                            Uri uri = Uri.fromFile(item.file);
                            imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.icon, position), apkOptions,
                                    null);
                        }
                    } else if(item.fileType == 35) {
                        //  apk类型
                        if (item.drawable != null) {
                            holder.icon.setImageDrawable(item.drawable);
                        } else {
                            holder.icon.setImageDrawable(iconProvider.apkIcon);
                            //  使用UILoader加载Icon图标
                            imageLoader.displayImage("apk://" + item.path,
                                    new TaggedImageViewAware(holder.icon, position), thumbOptions, null);
                        }
                    } else {
                        iconProvider.showIcon(holder.icon, item.fileType);
                    }

                    holder.sizeText.setText(item.summary);
                    holder.sizeText.setVisibility(View.VISIBLE);
                    holder.detailView.setText(item.title);
                    holder.detailView.setVisibility(View.VISIBLE);
                } else if (item.itemType == 2) {
                    holder.icon.setImageDrawable(iconProvider.folderIcon);
                    // sortKey -1 hides the count; any other value is shown as "N Items".
                    if (item.sortKey == -1) {
                        holder.sizeText.setVisibility(View.INVISIBLE);
                    } else {
                        holder.sizeText.setText(item.sortKey + " Items");
                        holder.sizeText.setVisibility(View.VISIBLE);
                    }

                    holder.detailView.setText(item.title);
                    holder.detailView.setVisibility(View.VISIBLE);
                    // An expanded folder, the focus target, is named in backgroundColor, and a
                    // highlighted one in white.
                    if (item.expanded) {
                        SpannableString text = new SpannableString(item.displayName);
                        text.setSpan(new ForegroundColorSpan(backgroundColor), 0, item.displayName.length(), 0);
                        holder.nameText.setText(text);
                    } else if (item.highlighted) {
                        SpannableString text = new SpannableString(item.displayName);
                        text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, item.displayName.length(), 0);
                        holder.nameText.setText(text);
                    }
                } else {
                    holder.icon.setImageDrawable(iconProvider.unknownIcon);
                    holder.sizeText.setVisibility(View.INVISIBLE);
                    holder.detailView.setVisibility(View.INVISIBLE);
                }

                if (selectionMode && item.marked) {
                    holder.badgeView.setVisibility(View.VISIBLE);
                } else {
                    holder.badgeView.setVisibility(View.GONE);
                }
                // The position tag is written only on rows whose icon area has the handlers, so
                // onClick can check that the tap came from row 0.
                if (holder.container.isClickable()) {
                    holder.container.setTag(R.id.itemViewPosition, position);
                }
            }

            return row;
        }

        public void clearSelection() {
            for (FileItem item : items) {
                item.marked = false;
            }
        }

        public void selectAll() {
            for (FileItem item : items) {
                if (item.itemType == 2 && item.name.equals("..")) {
                    continue;
                }
                item.marked = true;
            }
        }

        /**
         * Attaches a callback to the running load that, once items are published and unless the
         * adapter was released, restores depth pos and expands. Depth 0 attaches nothing.
         */
        public void postReload(final int pos, final int oldVisibleItemCount, final int oldFirstVisibleItemPosition) {
            if (scanTask != null && pos > 0) {
                scanTask.onCompleteCallback = new WeakReference<Runnable>(new Runnable() {

                    @Override
                    public void run() {
                        if (released == false) {
                            tapCount = pos;
                            startLoading(pos, true);
                        }
                    }

                });
            }
        }

        /**
         * Each tap on the ".." icon steps the depth through 1, 2, 3 and back to 0 (after 3 comes
         * 4, which wraps to 0). It then re-expands without scroll restore, vibrates and shows the
         * new depth in a toast.
         */
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.iconLayout:
                    Object obj = v.getTag(R.id.itemViewPosition);
                    if (obj != null && obj instanceof Integer && ((Integer) obj).intValue() == 0) {
                        tapCount++;
                        if (tapCount > 3) {
                            tapCount = 0;
                        }
                        startLoading(tapCount, false);
                        DeviceUtil.vibrate2();
                        ToastUtil.showIconToast(FileBrowserActivity.this, R.drawable.file_tree, String.valueOf(tapCount), Toast.LENGTH_SHORT);
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * A long press resets a non-zero depth to 0, shows it in a toast and reloads the plain
         * list after one second; at depth 0 it does nothing. The press is consumed either way.
         */
        @Override
        public boolean onLongClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.iconLayout:
                    Object obj = v.getTag(R.id.itemViewPosition);
                    if (obj != null && obj instanceof Integer && ((Integer) obj).intValue() == 0) {
                        if (tapCount > 0) {
                            tapCount = 0;
                            DeviceUtil.vibrate2();
                            ToastUtil.showIconToast(FileBrowserActivity.this, R.drawable.file_tree, String.valueOf(tapCount), Toast.LENGTH_SHORT);
                            listView.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    startLoading(tapCount, false);
                                }
                            }, 1000L);
                        }
                    }
                    break;

                default:
                    break;
            }
            return true;
        }

        /**
         * Cancels the previous expansion and starts a new one over the current items with the
         * given depth. showProgress becomes the task's notifyUser, which restores the scroll
         * position.
         */
        private void startLoading(int depth, boolean showProgress) {
            if (loadTask != null) {
                loadTask.cancelCollecting();
            }
            loadTask = new FolderScanTask(this, this.items, depth, showProgress);
            loadTask.startTask(new Void[]{null});
        }

    }

}
