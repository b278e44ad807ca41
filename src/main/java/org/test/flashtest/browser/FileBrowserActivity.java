package org.test.flashtest.browser;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.control.StorageCapacityHeaderView;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.feature.core.FeatureController;
import org.test.flashtest.browser.smb.connection.SmbConnection;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.tutorial.TutorialPopup;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.otg.OtgFileUtils;
import org.test.flashtest.util.otg.SafFile;

/**
 * 파일탐색기 액티비티
 */
public class FileBrowserActivity extends ScrollKeepActivity implements SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener, DropListener {

	/**
	 * Reloads the saved folder when storage is ejected, removed, unmounted or shared.
	 */
	private class MediaEventReceiver extends BroadcastReceiver {
		public IntentFilter createMediaFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SHARED);
			// Media intents carry a file: URI. Without this scheme, the filter would not match
			// them.
			filter.addDataScheme("file");
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			ErrorLogger.logDebug("FileBrowserActivity", "Received MEDIA event: " + intent);
			// No reload is done while the activity is finishing.
			if (!FileBrowserActivity.this.isFinishing()) {
				FileBrowserActivity.this.openSavedFolder();
			}
		}
	}

	/**
	 * Hides dot-prefixed files.
	 */
	public static class HiddenFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			String name = file.getName();
			// Returns false only for names starting with '.' (code 46). Null or empty names are
			// accepted.
			if (name == null || name.length() < 1 || name.charAt(0) != 46) {
				return true;
			}
			return false;
		}
	}

	private class SearchTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable editable) {
			String text = editable.toString();
			// This skips a new search when the text did not change, for example when the same
			// value is set again.
			if (!text.equals(FileBrowserActivity.this.lastFilterText)) {
				FileBrowserActivity.this.lastFilterText = text;
				FileBrowserActivity.this.requestSearch(text);
			}
		}
	}

	class ItemViewHolder {
		LinearLayout layout = null;
		ImageView icon = null;
		TextView name = null;
		ImageView extraIcon = null;
	}

	public enum StorageType {
		System,
		Device,
		SDCard,
		USB
	};

	private Spinner pathSpinner;
	private ImageView busyIndicator;
	private ImageView emptyIndicator;
	private EditText filterEditText;
	private ViewGroup filterLayout;
	private SwipeRefreshLayout swipeRefresh;
	private ViewGroup selectionBar;
	private ViewGroup bottomBar;
	private TextView copyInfoText;
	private ImageView leftIcon;
	private ImageView rightIcon;
	private ViewGroup bottomBar2;
	private TextView copyOptionText;
	private Button confirmButton;
	private Button actionButton;
	private View emptyView;
	private HorizontalScrollView pathScroll;
	private LinearLayout pathContainer;
	private StorageCapacityHeaderView storageHeader;
	private DirectoryAdapter2 listAdapter;
	private DirectoryAdapter gridAdapter;
	private LayoutInflater inflater;
	private int backgroundColor;
	private int dialogBackgroundColor;
	public File currentDir;
	private FolderSearchAutoCompleteTextView folderSearchEdit;
	private ImageView filterIcon;
	private ProgressBar folderSearchProgress;
	private SearchTextWatcher searchWatcher;
	private SearchTask currentTask;
	private BroadcastReceiver broadcastReceiver;
	private ArchiveOpenTask activeTask;
	private ShortCutAdapter shortCutAdapter;
	private ContextMenuDialog contextMenuDialog;
	private TaskWithExtras<Integer> contextMenuCallback;
	private DisplayImageOptions thumbOptions;
	private DisplayImageOptions apkOptions;
	private DisplayImageOptions audioImageOptions;
	private DetailFileTask detailTask;
	private DetailFileListTask detailListTask;
	private SmbConnection smbConnection;
	private TutorialPopup tutorialHelper;
	private int dialogTextColor;
	private FeatureController featureController;
	private boolean showHiddenFiles;
	private int sortType;
	private boolean showDepth;
	private boolean helpShown;
	private boolean sortNatural;
	private boolean selectionMode;
	private boolean allSelected;
	private ArrayList<String> selectedPaths;
	private FileIcons iconProvider;
	private BitmapDrawable checkIcon;
	private BitmapDrawable sortAscIcon;
	private BitmapDrawable sortDescIcon;
	private BitmapDrawable folderIcon;
	private BitmapDrawable bookmarkIcon;
	private View commandLayout;
	private ImageButton modeButton;
	private int iconState;
	private ViewGroup actionBarContainer;
	private uk.co.deanwild.materialshowcaseview.f_2 showcaseView;
	private EncodingCheckerTask encodingTask;
	private StorageType storageType;
	private File homeDir;
	private File rootDir;
	private File externalFolder;
	private String lastPath;
	private String lastPath2;
	private boolean autoOpened;
	private MediaEventReceiver mediaReceiver;
	private boolean backPressedOnce;
	private long lastBackPressTime;
	private boolean busy;
	private boolean filterEnabled;
	private HiddenFileFilter fileNameFilter;
	private int displayMode;
	private Toolbar toolbar;
	private long lastClickTime = 0L;
	private boolean getContentMode = false;
	private boolean isDarkTheme = false;
	private boolean isWhiteTheme = false;
	private boolean sortUseFolderOption = false;
	private boolean sortFolderAscend = false;
	private boolean sortFolderNatural = false;
	private final int modeDefault;
	private final int modeAlternate;
	private int mediaCount;
	private String lastFilterText;
	private String pendingSearchText;
	private AtomicBoolean searchBusy;
	private AtomicBoolean taskBusy;
	private AtomicBoolean grantPending;
	private MotionEvent lastTouchEvent;
	private ProgressDialog progressDialog;
	private ImageLoader imageLoader;
	private boolean tutorialShown;
	private String queryScope;
	private String queryFlag;
	private String queryText;
	private String queryExtension;
	private String queryFolder;
	private final int searchDelayMs;
	private int iconSizePx;
	private Runnable delayedRunnable;
	private Runnable searchRunnable;

	public FileBrowserActivity() {
		modeDefault = 0;
		modeAlternate = 1;
		mediaCount = 0;
		lastFilterText = "";
		pendingSearchText = "";
		searchBusy = new AtomicBoolean(false);
		taskBusy = new AtomicBoolean(false);
		grantPending = new AtomicBoolean(false);
		lastTouchEvent = null;
		progressDialog = null;
		imageLoader = ImageLoader.getInstance();
		tutorialShown = false;
		queryScope = "all";
		queryFlag = "false";
		queryText = "";
		queryExtension = "";
		queryFolder = "";
		// The delay in milliseconds before a search is run.
		searchDelayMs = 300;
		iconSizePx = 0;
		delayedRunnable = new Runnable() {
			@Override
			public void run() {
				FileBrowserActivity.this.onDelayElapsed();
			}
		};
		searchRunnable = new Runnable() {
			@Override
			public void run() {
				// The task is built from pendingSearchText as it is when the runnable runs, not
				// when it was posted. Locking the activity keeps the swap of currentTask atomic
				// for code that also locks on it.
				synchronized (FileBrowserActivity.this) {
					FileBrowserActivity.this.currentTask = new SearchTask(FileBrowserActivity.this.pendingSearchText);
					FileBrowserActivity.this.currentTask.startTask(new Void[]{(Void) null});
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView, or the views are
		// inflated with the old theme. Value 3 also sets isWhiteTheme, which adds the storage
		// header below.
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
		// Window features must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		viewMode = AppSettings.getInstance().iconSize;
		busy = AppSettings.getInstance().hasPermission;
		filterEnabled = AppSettings.getInstance().allowMove;
		displayMode = AppSettings.getInstance().displayOption;
		isDarkTheme = ThemeUtils.isLightTheme(this);
		// The dialog helpers take index 2 for this theme and 0 otherwise.
		int themeIndex = isDarkTheme ? 2 : 0;
		this.dialogBackgroundColor = DialogHelper.getFilterCancelIcon(themeIndex);
		this.dialogTextColor = DialogHelper.getFilterIcon(themeIndex);
		int layoutResId;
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
		setupToolbar();

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refreshView);
		swipeRefresh.setOnRefreshListener(this);
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// The pull distance scales with density. 100 dp is 200 px at density 2.0.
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

		homeDir = new File("/");
		rootDir = new File("/");
		currentDir = Environment.getExternalStorageDirectory();

		// 넘겨받은 폴더정보 처리(입력항목 값검증)
		Intent startIntent = getIntent();
		if (startIntent.hasExtra("startpath")) {
			String startPath = startIntent.getStringExtra("startpath");
			File startDir = new File(startPath);
			// The start folder is used only if it is a readable directory. A non-OTG path that
			// fails this check shows a toast and closes the activity. The return keeps the rest of
			// setup from running on a finishing activity.
			if (startDir.isDirectory() && startDir.exists() && startDir.canRead()) {
				currentDir = startDir;
			} else {
				if (!OtgFileUtils.isOtgPath(startPath)) {
					ToastUtil.showToastWithDuration(this, 
							String.format(getString(R.string.msg_noexist_folder), startPath), Toast.LENGTH_SHORT);
					finish();
					return;
				}

				// When a storage access request is started, onCreate returns at once. The
				// receiver, list or grid, icons and folder load below are then not set up in this
				// instance.
				if (OtgFileUtils.requestSafIfNeeded(this, startPath)) {
					return;
				}

				android.support.v4.f.a_2 safRoot = OtgFileUtils.getDocumentFile(this, startDir);
				// With no document for the path, onCreate also stops here without finishing.
				if (safRoot == null) return;

				currentDir = new SafFile(this, safRoot.a(), true, startDir.getName());
			}
		}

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
					android.support.v4.f.a_2 safRoot = OtgFileUtils.getDocumentFile(this, rootCandidate);
					if (safRoot == null) {
						return;
					}
					resolvedRoot = new SafFile(this, safRoot.a(), true, rootCandidate.getName());
				} else {
					// This falls back to the current folder's path, so "startpath" must be
					// processed before "browserroot". If the current folder is a SafFile, the root
					// becomes a plain File with the same path.
					resolvedRoot = new File(currentDir.getAbsolutePath());
				}
				rootDir = resolvedRoot;
			}
		}
		
		if (startIntent.hasExtra("lauchfile")) {
			lastPath = startIntent.getStringExtra("lauchfile");
			// The extra is removed so later reads of this intent in this instance don't open the
			// file again.
			startIntent.removeExtra("lauchfile");
		}
		
		if (startIntent.hasExtra("file_to_focus")) {
			lastPath2 = startIntent.getStringExtra("file_to_focus");
			startIntent.removeExtra("file_to_focus");
		} else if (lastPath != null && lastPath.length() > 0) {
			lastPath2 = lastPath;
		}
		
		getContentMode = startIntent.getBooleanExtra("is_get_contentmode", getContentMode);
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("current_folder")) {
	    		currentDir = new File(savedInstanceState.getString("current_folder"));
			}
			if (savedInstanceState.containsKey("root_folder")) {
				rootDir = new File(savedInstanceState.getString("root_folder"));
			}
			// The key, including its space, must match the one used when state is saved. Saved
			// values are applied after the intent extras, so a restored folder or root overrides
			// "startpath" and "browserroot". Restored paths always come back as plain File
			// objects.
			if (savedInstanceState.containsKey("ic_get_cont entmode")) {
				getContentMode = savedInstanceState.getBoolean("ic_get_cont entmode");
			}
		}

		mediaReceiver = new MediaEventReceiver();
		registerReceiver(mediaReceiver, mediaReceiver.createMediaFilter());
		// A viewMode of 0 loads the list. Any other value loads the grid. Only the chosen one of
		// listView and gridView is assigned.
		if (viewMode == 0) { // ListView로드
			listView = (DraggableListView) findViewById(R.id.list);
			if (storageHeader != null) {
				listView.attachHeaderView(storageHeader);
			}
			listView.setDropListener(FileBrowserActivity.this);
			listView.setEnableDragAndDrop(busy);
			
			registerForContextMenu(listView);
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
				// Without a header, top and bottom padding are made equal to the left padding.
				int padding = gridView.getPaddingLeft();
				gridView.setPadding(padding, padding, padding, padding);
			}
			gridView.setDropListener(FileBrowserActivity.this);
			gridView.setEnableDragAndDrop(busy);
			
			this.scrollController = new GridScrollHelper(this.gridView);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listV, View view, int position, long mid) {
					onFileItemClick(listView, view, position, mid);
				}
			});
		}

		iconProvider = FileIcons.create(this);
		checkIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.tab_check2_icon);
		sortAscIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.sort_asc);
		sortDescIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.sort_desc);
		folderIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_popupmenu);
		bookmarkIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_bookmark);
		this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		
		// Storage type comes only from the root path. "/" is System, a path under external storage
		// is Device, and anything else is SDCard. USB is never assigned here. Example: with
		// external storage at /storage/emulated/0, a root of /storage/emulated/0/Download gives
		// Device.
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
		
		commandLayout = findViewById(R.id.commandLayout);
		commandLayout.setVisibility(View.GONE);
		modeButton = (ImageButton) findViewById(R.id.popupMenuBtn);
		modeButton.setOnClickListener(this);
		filterEditText.setVisibility(View.GONE);
		filterLayout.setVisibility(View.GONE);
		searchWatcher = new SearchTextWatcher();
		this.iconSizePx = (int) DisplayUtil.dpToPx(this, 20.0f);
		this.fileNameFilter = new HiddenFileFilter();
		AppSettings.getInstance().vibration = 1;
		// The database count runs off the main thread. The toolbar is then updated through
		// runOnUiThread. The isFinishing check skips the query when the activity is already
		// closing.
		ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				mediaCount = ImageViewerApp.getMainDatabase().getFileDao().getCount();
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
		setupStorageList();
		initImageOptions();
		// A failure in the first folder load is logged, and the activity stays open.
		try {
			loadInitialFolder();
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}
	
	private void initImageOptions() {
		// The options are built once per instance. apkOptions is set only on API 23 and above, and
		// stays null below that.
		if (thumbOptions == null) {
			thumbOptions = new DisplayImageOptions.Builder()
				.b(R.drawable.file_default_icon)
				.c(R.drawable.file_default_icon)
				.a()
				.b()
				.c(true)
				.c();
			if (Build.VERSION.SDK_INT >= 23) {
				apkOptions = new DisplayImageOptions.Builder()
					.c(R.drawable.file_movie_icon)
					.b(R.drawable.file_movie_icon)
					.c(R.drawable.file_movie_icon)
					.a()
					.c();
			}
			audioImageOptions = new DisplayImageOptions.Builder()
				.c(R.drawable.file_audio_icon)
				.b(R.drawable.file_audio_icon)
				.c(R.drawable.file_audio_icon)
				.a()
				.c();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The layout and adapters are chosen once in onCreate from these settings. If any setting
		// changed while paused, the activity finishes instead of showing a stale layout.
		if (AppSettings.running.get()) {
			finish();
			return;
		}
		if (viewMode != AppSettings.getInstance().iconSize) {
			finish();
			return;
		}
		if (this.displayMode != AppSettings.getInstance().displayOption) {
			finish();
			return;
		}
		
		boolean newPermission = AppSettings.getInstance().hasPermission;
		// Drag and drop follows the current setting without recreating the view. Only the view
		// matching viewMode exists, so only that one is updated.
		if (busy != newPermission) {
			busy = newPermission;
			if (viewMode == 0) {
				listView.setEnableDragAndDrop(busy);
			} else {
				gridView.setEnableDragAndDrop(busy);
			}
		}
		swipeRefresh.setEnabled(true);
		if (filterEnabled != AppSettings.getInstance().allowMove) {
		    filterEnabled = AppSettings.getInstance().allowMove;
		}

		// Right after a permission grant, one reload is skipped and the flag is cleared. The next
		// resume reloads as usual.
		if (grantPending.get()) {
			grantPending.set(false);
		} else {
			int firstVisible = 0;
			// The adapter's count must be read before openSavedFolder rebuilds the list. The saved
			// scroll position is restored only when it was above zero.
			if (viewMode == 0 && listAdapter != null) {
				firstVisible = listAdapter.tapCount;
			}
			 
			openSavedFolder();
			
			if (firstVisible > 0 && listAdapter != null) {
				listAdapter.postReload(firstVisible, savedPosition, savedOffset);
			}
		}
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
		closeSmbConnection();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration here is paired with unregistration in onStop. Events are received only
		// while the activity is started.
		EventBusHelper.register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBusHelper.unregister(this);
	}

}
