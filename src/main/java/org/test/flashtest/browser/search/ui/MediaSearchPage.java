/*
 * Drives the media tab of SearchActivity: it shows file counts and total sizes for the music,
 * image, video and document groups, runs keyword searches typed into two side-by-side edit boxes,
 * and lets the user drill from a media group into its folders and then into the files of one
 * folder. attach must run first, because it binds every view, installs the text watchers, creates
 * the SearchHandler and the list adapter, and then starts the usage task. Typing posts a delayed
 * message to SearchHandler, which starts a database or file-system search task. Every task writes
 * into foundItems, and the handler copies that into items, the list the adapter shows. Back
 * presses walk up the folder levels using a stack of saved scroll positions, and release cancels
 * every task and drops the activity reference.
 */
package org.test.flashtest.browser.search.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.browser.search.SearchSorter;
import org.test.flashtest.browser.search.newsearch.DBFileSearchTask;
import org.test.flashtest.browser.search.newsearch.FastLocalFileSearchTask;
import org.test.flashtest.browser.search.newsearch.MediaSearcher;
import org.test.flashtest.browser.search.newsearch.MediaSearcher.MatchMode;
import org.test.flashtest.browser.search.newsearch.MediaSearcher.SortOrder;
import org.test.flashtest.browser.search.newsearch.SearchListener;
import org.test.flashtest.browser.search.newsearch.SearchOptions;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.settings.ScrollPosition;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.messages.MessagePopup;
import org.test.flashtest.util.messages.MessageStyle;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MediaSearchPage implements OnClickListener {
	private final String TAG = "SearchMediaFilePage";
	/**
	 * Message codes for SearchHandler: 11 carries finished keyword results, 12 carries a running
	 * hit count in arg1 (a negative count blanks the label), and 13 carries media-folder or
	 * folder-content results.
	 */
	final int MSG_SEARCH_RESULTS = 11;
	final int MSG_RESULT_COUNT = 12;
	final int MSG_FOLDER_RESULTS = 13;
	/**
	 * A delayed-search message is sent only once the trimmed text has at least MIN_QUERY_LENGTH
	 * characters, and it fires SEARCH_DELAY_MS after the last keystroke. Each new keystroke
	 * removes the pending message, so typing "abc" quickly starts one search, not three.
	 */
	final int MSG_DELAYED_SEARCH = 100;
	final int SEARCH_DELAY_MS = 750;
	final int MIN_QUERY_LENGTH = 2;
	private ViewGroup groupLayout;
	private ViewGroup musicGroup;
	private TextView musicCountText;
	private TextView musicSizeText;
	private ViewGroup imageGroup;
	private TextView imageCountText;
	private TextView imageSizeText;
	private ViewGroup videoGroup;
	private TextView videoCountText;
	private TextView videoSizeText;
	private ViewGroup docGroup;
	private TextView docCountText;
	private TextView docSizeText;
	private ProgressBar loadProgress;
	/**
	 * At most one instance of each task is tracked. Each start method replaces the field, so the
	 * matching cancel method reaches only the most recent task.
	 */
	private MediaUsageTask usageTask;
	private MediaFolderTask mediaFolderTask;
	private FolderSearchTask folderSearchTask;

	private LayoutInflater inflater;
	private ViewGroup searchContainer;
	private ViewGroup listContainer;
	private EditText searchEdit;
	private EditText rightSearchEdit;
	private ProgressBar searchProgress;
	private ImageView cancelIcon;
	public Button settingButton;
	private ImageView sortIcon;
	private TextView foundCountText;
	private ImageButton popupMenuButton;
	private ListView listView;
	private View emptyView;
	/**
	 * Backed by the items vector. items is changed only on the main thread (in the handler, the
	 * sort callback, selection toggles and clearResults), and each change is followed by
	 * notifyDataSetChanged.
	 */
	private SearchActivity.DataAdapter adapter;
	/**
	 * Pixel widths of the two search boxes and their shared container. savedRightWidth always
	 * holds the narrow 30% share, whichever box is narrow at the time, and the expand animations
	 * use it as the collapsed width of the box that loses focus.
	 */
	private int leftEdWidth;
	private int rightEdWidth;
	private int containerWidth;
	private int savedRightWidth;

	/**
	 * Kept as a field because its search type is changed when a media group is tapped, and reset
	 * to 100 when the main page is shown.
	 */
	private SearchTextWatcher rightWatcher;

	private FastLocalFileSearchTask fastSearchTask;
	private DBFileSearchTask dbSearchTask;
	private SearchHandler handler;
	private SearchActivity activity;
	/**
	 * Tracks whether the last select-all action (menu id 52) selected or deselected everything. It
	 * also picks the label of that entry in the list menu.
	 */
	private boolean allSelected;
	/**
	 * The dialog is rebuilt on every menu request by prepareContextMenu, but it keeps reusing this
	 * one lazily created callback.
	 */
	private ContextMenuDialog contextMenu;
	private TaskWithExtras<Integer> contextMenuCallback;

	private PageMode mode = PageMode.MAIN;
	private enum PageMode {
		MAIN,
		SEARCH,
	}

	/**
	 * Records what the list currently holds. onBackPressed reloads the folder list only when this
	 * is FILES_IN_MEIDA_FOLDER_LIST, and in every other state back returns to the main page.
	 */
	private ListState listState = ListState.NOTHING;
	private enum ListState {
		NOTHING,
		SEARCH_LIST,
		MEDIA_FOLDER_LIST,
		FILES_IN_MEIDA_FOLDER_LIST,
	}

	/**
	 * Built on a background thread by createSearchCondition and shared by both text watchers and
	 * the settings dialog. Until it is built, afterTextChanged ignores all input.
	 */
	private SearchOptions condition;
	/**
	 * Makes the search summary popup appear only on the first search after attach or after the
	 * settings dialog is opened, not on every keystroke-driven search.
	 */
	private boolean summaryShown = false;
	private boolean useDarkIcon = false;


	/**
	 * Preference keys under which the settings dialog saves its choices and from which
	 * createSearchCondition reads them back. Two more keys are written inline further down.
	 */
	private final String FILENAME_OPTION_KEY = "MEDIA_SEARCH_FILENAME_OPTION";
	private final String FILE_SCOPE_KEY = "MEDIA_SEARCH_FILE_SCOPE_KEY";
	private final String TYPE_KEY = "MEDIA_SEARCH_TYPE_KEY";
	private final String TARGET_FOLDER_KEY = "MEDIA_SEARCH_TARGET_FOLDER_KEY";
	private final String USE_FILESIZE_LIMIT_KEY = "MEDIA_SEARCH_USE_FILESIZE_LIMIT_KEY";
	private final String FILESIZE_MIN_KEY = "MEDIA_SEARCH_FILESIZE_MIN_SIZE_KEY";
	private final String FILESIZE_MAX_KEY = "MEDIA_SEARCH_FILESIZE_MAX_SIZE_KEY";

	/** item list */
	private Vector<ImageItem> items = new Vector<ImageItem>();
	/** found item list for load the listview */
	private Vector<ImageItem> foundItems = new Vector<ImageItem>();

	/**
	 * For each media group, first holds the total size in bytes (it is formatted with
	 * formatFileSize) and second holds the file count. A group responds to taps only when first is
	 * above zero.
	 */
	private Pair<Long, Integer> musicUsage;
	private Pair<Long, Integer> videoUsage;
	private Pair<Long, Integer> imageUsage;
	private Pair<Long, Integer> docUsage;

	/**
	 * One ScrollPosition is pushed each time the user opens a media folder, and one is popped when
	 * back returns to the folder list, so the list reopens where the user left it.
	 */
	private Stack<ScrollPosition> positionStack;

	/**
	 * Sort dialog state. resetSearchOptions restores the defaults before each folder load, and the
	 * sorter built from these values is applied again to later keyword results in SearchHandler.
	 */
	private boolean sortOpt2;
	private boolean sortOpt3;
	private boolean sortOpt4;
	private boolean sortOpt5;
	private int sortType;
	private SearchSorter sorter;

	/**
	 * Passed to every folder and folder-content query. No code here changes it after
	 * initialisation.
	 */
	private SortOrder sortOrder = SortOrder.DATE_DESC;

	/**
	 * Does nothing; all wiring waits for attach, because the views and the context come from the
	 * activity.
	 */
	public MediaSearchPage() {
	}

	/**
	 * The order of the calls below matters. setPage(MAIN) simulates a click on the cancel icon,
	 * which runs clearResults and so needs the handler from initSearchState and the adapter from
	 * initListView, and it also uses rightWatcher from setupSearchWatchers.
	 */
	public void attach(SearchActivity activity) {
		this.activity = activity;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		useDarkIcon = ThemeUtils.isLightTheme(activity);

		searchContainer = (ViewGroup) this.activity.findViewById(R.id.mediaSearchVg);
		searchEdit = (EditText) this.activity.findViewById(R.id.mediaSearchEd);
		rightSearchEdit = (EditText) this.activity.findViewById(R.id.mediaSearchRightEd);
		searchProgress = (ProgressBar) this.activity.findViewById(R.id.mediaSearchPb);
		cancelIcon = (ImageView) this.activity.findViewById(R.id.mediaSearchCancelIv);
		settingButton = (Button) this.activity.findViewById(R.id.mediaSearchSettingBtn);
		sortIcon = (ImageView) this.activity.findViewById(R.id.mediaSearchSortIv);
		foundCountText = (TextView) this.activity.findViewById(R.id.mediaSearchFoundCntTv);
		popupMenuButton = (ImageButton) this.activity.findViewById(R.id.mediaSearchPopupMenuBtn);

		listContainer = (ViewGroup) this.activity.findViewById(R.id.mediaSearchLvContainer);
		listView = (ListView) this.activity.findViewById(R.id.mediaSearchLv);
		emptyView = this.activity.findViewById(R.id.mediaSearchEmptyView);

		groupLayout = (ViewGroup) this.activity.findViewById(R.id.mediaGrpLayout);
		musicGroup = (ViewGroup) this.activity.findViewById(R.id.musicVg);
		musicCountText = (TextView) this.activity.findViewById(R.id.musicFileCntTv);
		musicSizeText = (TextView) this.activity.findViewById(R.id.musicFileSizeTv);

		imageGroup = (ViewGroup) this.activity.findViewById(R.id.imageVg);
		imageCountText = (TextView) this.activity.findViewById(R.id.imageFileCntTv);
		imageSizeText = (TextView) this.activity.findViewById(R.id.imageFileSizeTv);

		videoGroup = (ViewGroup) this.activity.findViewById(R.id.videoVg);
		videoCountText = (TextView) this.activity.findViewById(R.id.videoFileCntTv);
		videoSizeText = (TextView) this.activity.findViewById(R.id.videoFileSizeTv);

		docGroup = (ViewGroup) this.activity.findViewById(R.id.docVg);
		docCountText = (TextView) this.activity.findViewById(R.id.docFileCntTv);
		docSizeText = (TextView) this.activity.findViewById(R.id.docFileSizeTv);

		loadProgress = (ProgressBar) this.activity.findViewById(R.id.mediaSearchLoadPb);

		musicGroup.setOnClickListener(this);
		imageGroup.setOnClickListener(this);
		videoGroup.setOnClickListener(this);
		docGroup.setOnClickListener(this);

		cancelIcon.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		sortIcon.setOnClickListener(this);
		popupMenuButton.setOnClickListener(this);

		// The result list stays hidden until a search or a folder load switches the page to
		// SEARCH.
		listContainer.setVisibility(View.GONE);
		searchProgress.setVisibility(View.INVISIBLE);

		setupSearchWatchers();

		initSearchState();
		initListView();

		// enter main page
		setPage(PageMode.MAIN);

		// Fills the four media group tiles asynchronously while a progress bar is shown.
		startUsageTask();
	}

	/**
	 * Both edit boxes feed the same search pipeline. The left watcher keeps type -1, so it uses
	 * condition.fileType, while the right watcher carries an explicit type that changes with the
	 * chosen media group.
	 */
	private void setupSearchWatchers() {
		rightWatcher = new SearchTextWatcher(rightSearchEdit);
		rightWatcher.setSelectedType(100);
		searchEdit.addTextChangedListener(new SearchTextWatcher(searchEdit));
		rightSearchEdit.addTextChangedListener(rightWatcher);
		searchEdit.requestFocus();

		// keep the 70/30 split between the two edit boxes when the container is resized
		searchContainer
				.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						// Reacts only after layoutSearchBoxes has set containerWidth (it is above
						// zero) and only when the width has really changed, as on rotation. The
						// box that is wider now keeps the 70% share: a container resized to 1200
						// px gives widths of 840 and 360.
						if (containerWidth > 0 && searchContainer.getWidth() != containerWidth) {
							containerWidth = searchContainer.getWidth();

							// Compares the current widths to find out which box has
							// focus-expanded, so that a resize does not swap the wide and narrow
							// boxes.
							if (searchEdit.getWidth() > rightSearchEdit.getWidth()) {
								leftEdWidth = (int) (containerWidth * .7f);
								rightEdWidth = containerWidth - leftEdWidth;
								savedRightWidth = rightEdWidth;
							} else {
								rightEdWidth = (int) (containerWidth * .7f);
								leftEdWidth = containerWidth - rightEdWidth;
								savedRightWidth = leftEdWidth;
							}
							// The layout params are changed in place, so requestLayout is needed
							// for the new width to take effect.
							LayoutParams params = searchEdit.getLayoutParams();
							params.width = leftEdWidth;
							searchEdit.requestLayout();
							params = rightSearchEdit.getLayoutParams();
							params.width = rightEdWidth;
							rightSearchEdit.requestLayout();
						}
					}
				});

		// A one-shot listener that waits until the container has a measured width, makes the first
		// 70/30 split, and then removes itself. The focus listener is attached only at that point,
		// so expansion never runs with zero widths.
		ViewTreeObserver vto = searchEdit.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				layoutSearchBoxes();
				// removeOnGlobalLayoutListener exists from API 16. Older platforms only have the
				// deprecated removeGlobalOnLayoutListener.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					searchEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					searchEdit.getViewTreeObserver().removeGlobalOnLayoutListener(
							this);
				}
				searchEdit.setSingleLine();
				searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) expandLeftEdit();
					}
				});
			}
		});

		// Same one-shot pattern for the right box. It attaches the focus listener that widens the
		// right box once layout has happened.
		vto = rightSearchEdit.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					rightSearchEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					rightSearchEdit.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				rightSearchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) expandRightEdit();
					}
				});
			}
		});
	}

	/**
	 * Makes the initial split with the left box wide. For a 1001 px container, 1001 × 0.7
	 * truncates to 700, the right box gets 301, and 301 is remembered as savedRightWidth.
	 */
	private void layoutSearchBoxes() {
		containerWidth = searchContainer.getWidth();

		leftEdWidth = (int) (containerWidth * .7f);
		rightEdWidth = containerWidth - leftEdWidth;
		savedRightWidth = rightEdWidth;

		LayoutParams params = searchEdit.getLayoutParams();
		params.width = leftEdWidth;
		searchEdit.requestLayout();
		params = rightSearchEdit.getLayoutParams();
		params.width = rightEdWidth;
		rightSearchEdit.requestLayout();
	}

	/**
	 * Creates the back stack, sets the default sort and creates the handler on the calling thread.
	 * Preference reads for the search condition run on a separate thread, and text changes that
	 * arrive before it finishes are ignored because condition is still null.
	 */
	private void initSearchState() {
		positionStack = new Stack<ScrollPosition>();
		resetSearchOptions();
		handler = new SearchHandler();
		if (condition == null) {
			new Thread() {
				public void run() {
					createSearchCondition();
				}
			}.start();
		}
	}

	/**
	 * Builds the search condition from stored preferences. The keyword starts empty and is filled
	 * in later by the text watchers. Keyword searches always use NAME_ASC here, whatever sortOrder
	 * holds.
	 */
	private void createSearchCondition() {
		SortOrder _sortOrder = SortOrder.NAME_ASC;
		MatchMode matchMode = MatchMode.CONTAINS;
		// Match mode is stored as an enum ordinal. Any stored value other than BEGIN or END,
		// including a stale one, falls back to CONTAINS.
		int tmp1 = PreferenceStore.getInt3(activity, FILENAME_OPTION_KEY, MatchMode.CONTAINS.ordinal());
		if (tmp1 == MatchMode.BEGIN.ordinal()) {
			matchMode = MatchMode.BEGIN;
		} else if (tmp1 == MatchMode.END.ordinal()) {
			matchMode = MatchMode.END;
		} else {
			matchMode = MatchMode.CONTAINS;
		}

		boolean includeFiles = true;
		boolean includeDirs = true;
		// Scope codes: 0 means files and folders, 1 means folders only, 2 means files only, and
		// unknown values mean both. This matches the mapping the settings dialog saves.
		switch (PreferenceStore.getInt3(activity, FILE_SCOPE_KEY, 0)) {
			case 0:
				includeFiles = true;
				includeDirs = true;
				break;
			case 1:
				includeFiles = false;
				includeDirs = true;
				break;
			case 2:
				includeFiles = true;
				includeDirs = false;
				break;
			default:
				includeFiles = true;
				includeDirs = true;
				break;
		}

		// The stored value is the spinner position from the settings dialog, and
		// activity.toSearchType converts it to the search type used by the tasks.
		int type = PreferenceStore.getInt3(activity, TYPE_KEY, 0);
		int ftype = activity.toSearchType(type);

		boolean useDefRoot = PreferenceStore.getBoolean3(activity, "MEDIA_SEARCH_ALL_STORAGE_KEY", true);
		String rootStr = PreferenceStore.getString2(activity, TARGET_FOLDER_KEY,
				Environment.getExternalStorageDirectory().getAbsolutePath());
		File rootFile = new File(rootStr);

		// Sizes are stored in KB and passed on in bytes. A maximum that does not exceed the
		// minimum clears both limits: min 100 and max 500 give 102400 and 512000 bytes, while min
		// 100 and max 50 give 0 and 0.
		boolean useFileSizeLimit = PreferenceStore.getBoolean3(activity, USE_FILESIZE_LIMIT_KEY, false);
		int minSizeKB = PreferenceStore.getInt3(activity, FILESIZE_MIN_KEY, 0);
		int maxSizeKB = PreferenceStore.getInt3(activity, FILESIZE_MAX_KEY, 0);
		int minFileSizeByte = 0;
		int maxFileSizeByte = 0;
		if (useFileSizeLimit) {
			if (minSizeKB > 0) {
				minFileSizeByte = minSizeKB * 1024;
			}
			if (maxSizeKB > 0) {
				if (maxSizeKB > minSizeKB) {
					maxFileSizeByte = maxSizeKB * 1024;
				} else {
					maxFileSizeByte = minFileSizeByte = 0;
				}
			}
		}
		boolean recursive = PreferenceStore.getBoolean3(activity, "MEDIA_SEARCH_INCLUDE_SUBFORLDER_KEY", true);
		condition = new SearchOptions("", true, ftype, useDefRoot, rootFile,
				recursive, matchMode, _sortOrder,
				includeFiles, includeDirs, minFileSizeByte, maxFileSizeByte);
	}

	/**
	 * Click, long-click and scroll listeners all read rows through the adapter. Each one checks
	 * that the file still exists, because the list can hold entries deleted since the search ran.
	 */
	private void initListView() {
		adapter = new SearchActivity.DataAdapter(activity, R.layout.search_list_row, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position > -1) {
					try {
						ImageItem info = adapter.getItem(position);
						// activity is null after release, so a late click is dropped.
						if (info == null || activity == null) {
							return;
						}
						File f = new File(info.path);
						// In multi-select mode a tap on a file toggles its selection instead of
						// opening it. Folders are ignored while multi-selecting.
						if (f.exists() && f.isFile()) {
							if (activity.multiSelectMode) {
								info.selected = !info.selected;
								adapter.notifyDataSetChanged();
							} else {
								activity.openItem(info, f);
							}
						} else if (f.exists() && f.isDirectory() && !activity.multiSelectMode) {
							// hidden is set only on folder rows produced by MediaFolderTask. Such
							// rows drill into that folder's media files, and other folders open in
							// the file browser.
							if (info.hidden) {
								// media list
								cancelFolderTask();
								// info.order holds the media type copied in by MediaFolderTask, so
								// the folder's files are loaded with the same type as the list
								// they came from.
								startFolderTask(info.order, f.getAbsolutePath());
								// The current scroll position is pushed for the back press, and
								// the restore fields are reset so the file list opens at the top
								// (restoreLeft -1 is treated as 0 by the handler).
								saveScrollPosition(position);
								resetRestorePosition();
							} else {
								activity.openFolderInBrowser(f);
							}
						}
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			}
		});
		// Only existing files get the item menu. A missing path shows an error dialog, and folders
		// do nothing. Returning true in every case keeps the click listener from also firing.
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position > -1) {
					ImageItem info = adapter.getItem(position);
					if (info != null) {
						File f = new File(info.path);
						if (!f.exists()) {
							FileIntentHelper.showErrorDialog(activity,
									activity.getString(R.string.error_title),
									activity.getString(R.string.msg_file_not_exist));
						} else if (f.isFile()) {
							showItemMenu(info, position);
						}
					}
				}
				return true;
			}
		});

		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				try {
					int pos = view.getFirstVisiblePosition();
					int children = view.getChildCount();
					// State 0 is SCROLL_STATE_IDLE. The adapter is also refreshed when the visible
					// range runs past the adapter count, which can happen right after the backing
					// list shrinks.
					if (scrollState == 0 || (pos + children) > adapter.getCount()) {
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
	}

	/**
	 * Animates the left box to the wide width and the right box to the narrow one, then sets the
	 * real widths. The scale is visual only. For a 1000 px container with savedRightWidth 300, a
	 * left box of 300 px scales by 700/300 ≈ 2.33, and a right box of 700 px scales by 300/700 ≈
	 * 0.43.
	 */
	private void expandLeftEdit() {
		// Already wider than its recorded wide width, so it is expanded and no animation is
		// needed.
		if (searchEdit.getWidth() > leftEdWidth) return;
		final float targetW = containerWidth - savedRightWidth;
		final float scaleX = (targetW / searchEdit.getWidth());
		Animation anim = new ScaleAnimation(
				1.0f, scaleX,
				1.0f, 1.0f);
		anim.setDuration(200);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The layout params change is posted instead of being run inside the animation
				// callback, so the relayout happens in a later main-thread pass.
				searchEdit.postDelayed(new Runnable() {
					@Override
					public void run() {
						LayoutParams params = searchEdit
								.getLayoutParams();
						params.width = (int) targetW;
						searchEdit.requestLayout();
						params = rightSearchEdit.getLayoutParams();
						params.width = savedRightWidth;
						rightSearchEdit.requestLayout();
					}
				}, 0);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		float scaleX2 = (savedRightWidth / (float) rightSearchEdit
				.getWidth());
		// The pivot is the box's right edge (RELATIVE_TO_SELF 1.0), so the right box shrinks
		// toward the edge of the screen while the left box grows from its own left edge.
		Animation anim2 = new ScaleAnimation(
				1.0f, scaleX2,
				1.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim2.setDuration(200);
		anim2.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// Clearing both boxes first stops a half-finished animation from the other direction
		// before the new pair starts.
		searchEdit.clearAnimation();
		rightSearchEdit.clearAnimation();
		searchEdit.startAnimation(anim);
		rightSearchEdit.startAnimation(anim2);
	}

	/**
	 * Mirror of expandLeftEdit. The right box grows from its right-edge pivot to containerWidth −
	 * savedRightWidth, the left box shrinks to savedRightWidth, and the real widths are applied
	 * once the left box's animation ends.
	 */
	private void expandRightEdit() {
		if (rightSearchEdit.getWidth() > rightEdWidth) return;
		final float targetW = containerWidth - savedRightWidth;
		final float scaleX = (targetW / (float) rightSearchEdit.getWidth());
		Animation anim = new ScaleAnimation(
				1.0f, scaleX,
				1.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(200);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		float scaleX2 = savedRightWidth
						/ (float) searchEdit.getWidth();
		Animation anim2 = new ScaleAnimation(
				1.0f, scaleX2,
				1.0f, 1.0f);
		anim2.setDuration(200);
		anim2.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				searchEdit.postDelayed(new Runnable() {
					@Override
					public void run() {
						LayoutParams params = rightSearchEdit
								.getLayoutParams();
						params.width = (int) targetW;
						rightSearchEdit.requestLayout();
						params = searchEdit.getLayoutParams();
						params.width = savedRightWidth;
						searchEdit.requestLayout();
					}
				}, 0);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		searchEdit.clearAnimation();
		rightSearchEdit.clearAnimation();
		searchEdit.startAnimation(anim2);
		rightSearchEdit.startAnimation(anim);
	}

	/**
	 * Cancels all four kinds of task, then nulls activity. Callbacks that arrive later, such as
	 * listener results, handler messages and the background preference save, check for a null
	 * activity and return.
	 */
	public void release() {
		cancelSearches();
		cancelUsageTask();
		cancelMediaFolderTask();
		cancelFolderTask();

		if (adapter != null) {
			adapter.clearCache();
		}
		activity = null;
	}

	public void focusSearchBox() {
		searchEdit.requestFocus();
	}

	public void restoreSearchFocus() {
		searchEdit.requestFocus();
	}

	/**
	 * what == 1 controls the list-menu button, and it is shown only on the search page. Leaving
	 * selection mode clears every row's selected flag and resets allSelected, so the next
	 * select-all starts from "select".
	 */
	public void setSelectMode(int what, boolean select) {
		if (select) {
			if (what == 1 && this.mode == PageMode.SEARCH) {
				popupMenuButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (what == 1) {
				popupMenuButton.setVisibility(View.GONE);
			}
			if (adapter != null) {
				Iterator<ImageItem> iter = this.items.iterator();
				while (iter.hasNext()) {
					iter.next().selected = false;
				}
				adapter.notifyDataSetChanged();
			}
			allSelected = false;
		}
	}

	public void refreshList() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The Void array only matches the varargs signature of startTask; the tasks ignore their
	 * parameters.
	 */
	private void startUsageTask() {
		usageTask = new MediaUsageTask();
		usageTask.startTask(new Void[] {
				(Void) null
		});
	}

	private void cancelUsageTask() {
		if (usageTask != null) {
			usageTask.cancelUsage();
		}
	}

	/**
	 * Resets the sort settings before loading, so a sort chosen on a previous list does not carry
	 * over to this media group.
	 */
	private void startMediaFolderTask(int order) {
		resetSearchOptions();
		mediaFolderTask = new MediaFolderTask(order);
		mediaFolderTask.startTask(new Void[] {
				(Void) null
		});
	}

	private void cancelMediaFolderTask() {
		if (mediaFolderTask != null) {
			mediaFolderTask.cancelMediaSearch();
		}
	}

	private void startFolderTask(int order, String path) {
		resetSearchOptions();
		try {
			folderSearchTask = new FolderSearchTask(order, path);
			folderSearchTask.startTask(new Void[] {
					(Void) null
			});
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	private void cancelFolderTask() {
		if (folderSearchTask != null) {
			folderSearchTask.cancelFolderSearch();
		}
	}

	/**
	 * Drops thumbnail references before clearing the list. An already empty list sends nothing.
	 * Otherwise a count of -1 is posted, which SearchHandler turns into a blank found-count label.
	 */
	public void clearResults() {
		if (adapter != null) {
			adapter.trimCache();
		}
		try {
			// Drawing is switched off while the bitmap references are cleared and switched back on
			// before the list is emptied.
			listView.setWillNotDraw(true);
			int len = items.size();
			for (int i = 0; i < len; i++) {
				ImageItem item = items.get(i);
				if (item != null) {
					if (item.bitmap != null) {
						item.bitmap = null;
					}
				}
			}
			listView.setWillNotDraw(false);
			if (len > 0) {
				items.clear();
				adapter.notifyDataSetChanged();
				adapter.setNotifyPending(true);
				Message msg = handler.obtainMessage(MSG_RESULT_COUNT, -1, 0);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * When external storage cannot be read, the empty view is shown and no task starts. Otherwise
	 * the summary popup appears only if none has been shown since the last settings dialog.
	 */
	private void startSearch(int searchType, SearchOptions condition) {
		clearResults();
		if (!FileUtils2.isExternalStorageReadable()) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			runSearch(searchType, condition);
			if (!summaryShown) {
				summaryShown = true;
				showSearchSummary();
			}
		}
	}

	/**
	 * Runs a keyword search. Results and progress come back through the listener, which may run
	 * off the main thread, so they go through the handler before they touch items.
	 */
	private void runSearch(int searchType, final SearchOptions condition) {
		try {
			emptyView.setVisibility(View.GONE);
			int fType = searchType;
			// With a folders-only scope the media type is overridden to -1, so the task is not
			// limited to one file type.
			if (!condition.includeFiles && condition.includeFolders) {
				fType = -1;
			}
			setPage(PageMode.SEARCH);
			searchProgress.setVisibility(View.VISIBLE);
			SearchListener listener = new SearchListener() {
				@Override
				public void onResults(ArrayList<ImageItem> results) {
					if (activity == null || activity.isFinishing()) {
						return;
					}
					// foundItems is the hand-off buffer between the tasks and the handler, which
					// copies it into items when it processes MSG_SEARCH_RESULTS.
					foundItems.clear();
					foundItems.addAll(results);
					Message msg = handler.obtainMessage(MSG_SEARCH_RESULTS);
					msg.setData(new Bundle());
					handler.sendMessage(msg);

					listState = ListState.SEARCH_LIST;
					listView.setTag(null);
					// The search has finished, so cancelling here mainly hides the progress
					// spinner and marks the tasks as cancelled.
					cancelSearches();

					if (results.size() > 0) {
						emptyView.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onProgress(int count) {
					if (activity == null || activity.isFinishing()) {
						return;
					}
					// Count messages still waiting are removed, so only the newest progress count
					// is shown when updates arrive faster than the handler can run.
					handler.removeMessages(MSG_RESULT_COUNT);
					Message msg = handler.obtainMessage(MSG_RESULT_COUNT, count, 0);
					handler.sendMessage(msg);
				}
			};
			// Queries the media database when MediaSearcher reports that the data column is
			// readable, and otherwise falls back to the file-system search task. Both tasks take
			// the same listener.
			if (MediaSearcher.canAccessDataColumn(activity)) {
				dbSearchTask = new DBFileSearchTask(fType,
						condition, listener);
				dbSearchTask.startTask(new Void[] {
						(Void) null
				});
			} else {
				fastSearchTask = new FastLocalFileSearchTask(fType,
						condition, listener);
				fastSearchTask.startTask(new Void[] {
						(Void) null
				});
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Safe to call repeatedly and before any search has started, because each task is checked for
	 * null. The spinner is hidden in every case.
	 */
	private void cancelSearches() {
		searchProgress.setVisibility(View.INVISIBLE);
		if (dbSearchTask != null) {
			dbSearchTask.cancelSearch();
		}
		if (fastSearchTask != null) {
			fastSearchTask.cancelSearch();
		}
	}

	/**
	 * Fills a dialog from the shared condition and from the stored size preferences. Only the OK
	 * button writes back: it changes condition in place, so the next search uses the new values,
	 * and it saves them to preferences on a background thread.
	 */
	private void showSearchSettings() {
		activity.hideKeyboard(searchEdit);

		String title = activity.getString(R.string.search_search_setting);
		final ScrollView view = (ScrollView) inflater.inflate(R.layout.search_media_dialog, null, false);
		final LinearLayout linear = (LinearLayout) view.findViewById(R.id.search_dlg_linear);

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
		builder.setTitle(title);

		// activity.toMediaType converts the search type back into a spinner position, the reverse
		// of toSearchType.
		int selectFileType = activity.toMediaType(condition.fileType);
		final Spinner typeSpinner = (Spinner) linear.findViewById(R.id.selectMediaTypeSpn);
		final IcsSpinnerAdapter adapter = new IcsSpinnerAdapter(activity,
				android.R.layout.simple_spinner_item, activity.searchTypeNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
		adapter.setLightTheme(useDarkIcon);
		typeSpinner.setAdapter(adapter);
		typeSpinner.setSelection(selectFileType);

		final TextView folderText = (TextView) linear.findViewById(R.id.selectFolderTv);
		folderText.setText(condition.rootDir.getAbsolutePath());
		folderText.setSelected(true);

		final RadioGroup matchGroup = (RadioGroup) linear.findViewById(R.id.searchTextPartRG);
		switch (condition.matchMode) {
			case BEGIN:
				matchGroup.check(R.id.beginRB);
				break;
			case CONTAINS:
				matchGroup.check(R.id.containsRB);
				break;
			case END:
				matchGroup.check(R.id.endRB);
				break;
			default:
				break;
		}

		final CheckBox sufolderChk = (CheckBox) linear.findViewById(R.id.includeSubFolderCk);
		sufolderChk.setChecked(condition.recursive);

		final RadioGroup targetGroup = (RadioGroup) linear.findViewById(R.id.targetRG);
		if (condition.includeFiles && condition.includeFolders) {
			targetGroup.check(R.id.allRB);
		} else if (condition.includeFiles) {
			targetGroup.check(R.id.fileRB);
		} else if (condition.includeFolders) {
			targetGroup.check(R.id.folderRB);
		}

		final CheckBox fileSizeLimitChk = (CheckBox) linear.findViewById(R.id.fileSizeLimitChk);
		final EditText minFileSizeEd = (EditText) linear.findViewById(R.id.minFileSizeEd);
		final EditText maxFileSizeEd = (EditText) linear.findViewById(R.id.maxFileSizeEd);
		// The size fields show the raw KB values last stored, even when the saved condition
		// cleared them because the maximum did not exceed the minimum.
		final boolean useFileSizeLimit = PreferenceStore.getBoolean3(activity, USE_FILESIZE_LIMIT_KEY, false);
		int minSizeKb = PreferenceStore.getInt3(activity, FILESIZE_MIN_KEY, 0);
		int maxSizeKb = PreferenceStore.getInt3(activity, FILESIZE_MAX_KEY, 0);
		if (useFileSizeLimit) {
			fileSizeLimitChk.setChecked(true);
			minFileSizeEd.setEnabled(true);
			maxFileSizeEd.setEnabled(true);
			if (minSizeKb >= 0) {
				minFileSizeEd.setText(String.valueOf(minSizeKb));
			}
			if (maxSizeKb >= 0) {
				maxFileSizeEd.setText(String.valueOf(maxSizeKb));
			}
		} else {
			fileSizeLimitChk.setChecked(false);
			minFileSizeEd.setEnabled(false);
			maxFileSizeEd.setEnabled(false);
		}
		fileSizeLimitChk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fileSizeLimitChk.isChecked()) {
					minFileSizeEd.setEnabled(true);
					maxFileSizeEd.setEnabled(true);
				} else {
					minFileSizeEd.setEnabled(false);
					maxFileSizeEd.setEnabled(false);
				}
			}
		});

		final Button selectFolderButton = (Button) linear.findViewById(R.id.selectFolderBtn);
		selectFolderButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the stored root folder no longer exists, the picker starts from the
				// external storage root instead.
				if (!condition.rootDir.exists()) {
					condition.rootDir = Environment.getExternalStorageDirectory();
					folderText.setText(condition.rootDir.getAbsolutePath());
				}

				// The picked folder is written to condition.rootDir as soon as it is chosen,
				// before OK is pressed.
				TaskWithExtras<String[]> task = new TaskWithExtras<String[]>() {
					public void run(String[] data) {
						if (data != null && data.length >= 1) {
							condition.rootDir = new File(data[0]);
							folderText.setText(condition.rootDir.getAbsolutePath());
						}
					};
				};
				CmdBrowserDialog.show(activity,
						activity.getString(R.string.search_search_folder),
						condition.rootDir.getAbsolutePath(), 4,
						"", false, task);
			}
		});

		final CheckBox allStorageChk = (CheckBox) linear.findViewById(R.id.allStorageSearchChk);
		allStorageChk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (allStorageChk.isChecked()) {
					selectFolderButton.setEnabled(false);
				} else {
					selectFolderButton.setEnabled(true);
				}
			}
		});
		if (condition.useDefaultRoot) {
			allStorageChk.setChecked(true);
			selectFolderButton.setEnabled(false);
		} else {
			selectFolderButton.setEnabled(true);
		}

		// The same listener is used for both buttons. Only BUTTON_POSITIVE applies changes, so
		// Cancel closes the dialog without changing anything.
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					condition.useDefaultRoot = allStorageChk.isChecked();
					condition.recursive = sufolderChk.isChecked();

					// targets
					switch (targetGroup.getCheckedRadioButtonId()) {
						case R.id.allRB:
							condition.includeFiles = true;
							condition.includeFolders = true;
							break;
						case R.id.fileRB:
							condition.includeFiles = true;
							condition.includeFolders = false;
							break;
						case R.id.folderRB:
							condition.includeFiles = false;
							condition.includeFolders = true;
							break;
						default:
							break;
					}
					switch (matchGroup.getCheckedRadioButtonId()) {
						case R.id.beginRB:
							condition.matchMode = MatchMode.BEGIN;
							break;
						case R.id.containsRB:
							condition.matchMode = MatchMode.CONTAINS;
							break;
						case R.id.endRB:
							condition.matchMode = MatchMode.END;
							break;
						default:
							break;
					}

					boolean useFileSizeLimit = fileSizeLimitChk.isChecked();
					int minSizeKB = 0;
					int maxSizeKB = 0;
					if (useFileSizeLimit) {
						String minStr = minFileSizeEd.getText().toString().trim();
						if (minStr.length() > 0) {
							// Text that is not a number is logged and counts as 0, so "abc" in the
							// minimum field removes the lower limit.
							try {
								minSizeKB = Integer.parseInt(minStr);
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
						}
						String maxStr = maxFileSizeEd.getText().toString().trim();
						if (maxStr.length() > 0) {
							try {
								maxSizeKB = Integer.parseInt(maxStr);
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
						}
						if (minSizeKB > 0) {
							condition.minSize = (minSizeKB * 1024);
						} else {
							condition.minSize = 0;
						}
						// Same rule as createSearchCondition: min 200 and max 150 clear both
						// limits, and an empty maximum clears only the upper one.
						if (maxSizeKB > 0) {
							if (maxSizeKB > minSizeKB) {
								condition.maxSize = (maxSizeKB * 1024);
							} else {
								condition.maxSize = 0;
								condition.minSize = 0;
							}
						} else {
							condition.maxSize = 0;
						}
					} else {
						condition.minSize = 0;
						condition.maxSize = 0;
						minSizeKB = 0;
						maxSizeKB = 0;
					}

					// The spinner position is converted only when one is selected, so an invalid
					// position keeps the previous type.
					if (typeSpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
						condition.fileType = activity.toSearchType(typeSpinner.getSelectedItemPosition());
					}

					// Copied into final locals so the background runnable saves the KB values that
					// were typed, not the byte values put into condition.
					final int minSize = minSizeKB;
					final int maxSize = maxSizeKB;
					// Saving to preferences runs off the main thread and is skipped when the
					// activity has finished or been released by then.
					ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
						@Override
						public void run() {
							if (activity != null && !activity.isFinishing()) {
								PreferenceStore.setBoolean(activity, "MEDIA_SEARCH_ALL_STORAGE_KEY",
										allStorageChk.isChecked());
								PreferenceStore.setString(activity, TARGET_FOLDER_KEY,
										condition.rootDir.getAbsolutePath());
								PreferenceStore.setBoolean(activity, "MEDIA_SEARCH_INCLUDE_SUBFORLDER_KEY",
										condition.recursive);
								// Inverse of the scope mapping in createSearchCondition: files
								// only saves as 2 and folders only as 1.
								int scope = 0;
								if (condition.includeFiles && condition.includeFolders) {
									scope = 0;
								} else if (condition.includeFiles) {
									scope = 2;
								} else if (condition.includeFolders) {
									scope = 1;
								}
								PreferenceStore.setInt(activity, FILENAME_OPTION_KEY, condition.matchMode.ordinal());
								PreferenceStore.setInt(activity, FILE_SCOPE_KEY, scope);
								PreferenceStore.setBoolean(activity, USE_FILESIZE_LIMIT_KEY, useFileSizeLimit);
								PreferenceStore.setInt(activity, FILESIZE_MIN_KEY, minSize);
								PreferenceStore.setInt(activity, FILESIZE_MAX_KEY, maxSize);
								PreferenceStore.setInt(activity, TYPE_KEY, activity.toMediaType(condition.fileType));
							}
						}
					});
				}
			}
		};
		builder.setPositiveButton(R.string.ok, positiveListener);
		builder.setNegativeButton(R.string.cancel, positiveListener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		builder.setView(view);
		if (useDarkIcon) {
			builder.setIcon(DialogHelper.getInfoIcon(2));
		} else {
			builder.setIcon(DialogHelper.getInfoIcon(0));
		}
		builder.show();
		// Lets the next search show the summary popup again, so the user sees the new settings
		// take effect.
		summaryShown = false;
	}

	/**
	 * Builds a multi-line summary of the search root, recursion, type, match mode with keyword,
	 * and size range. Types 0 to 3 have labels, and any other type omits the type line. A size
	 * range shows only its set ends, for example "100 KB ~ " with no maximum.
	 */
	private void showSearchSummary() {
		try {
			final StringBuilder sb = new StringBuilder();
			sb.append(activity.getString(R.string.search_folder));
			if (condition.useDefaultRoot) {
				sb.append(" " + activity.getString(R.string.search_search_all_storage));
			} else {
				sb.append(" " + condition.rootDir.getAbsolutePath());
			}
			if (condition.recursive) {
				sb.append("\n");
				sb.append("(" + activity.getString(R.string.search_include_sub_folder) + ")");
			}
			sb.append("\n");
			switch (condition.fileType) {
				case 0:
					sb.append(activity.getString(R.string.search_search_type));
					sb.append(activity.getString(R.string.search_type_text));
					sb.append("\n");
					break;
				case 1:
					sb.append(activity.getString(R.string.search_search_type));
					sb.append(activity.getString(R.string.search_type_image));
					sb.append("\n");
					break;
				case 2:
					sb.append(activity.getString(R.string.search_search_type));
					sb.append(activity.getString(R.string.search_type_music));
					sb.append("\n");
					break;
				case 3:
					sb.append(activity.getString(R.string.search_search_type));
					sb.append(activity.getString(R.string.search_type_video));
					sb.append("\n");
					break;
				default:
					break;
			}

			switch (condition.matchMode) {
				case BEGIN:
					sb.append(activity.getString(R.string.search_begin_with)
							+ " " + condition.keyword);
					break;
				case END:
					sb.append(activity.getString(R.string.search_end_with)
							+ " " + condition.keyword);
					break;
				case CONTAINS:
					sb.append(activity.getString(R.string.search_contains_with)
							+ " " + condition.keyword);
					break;
				default:
					break;
			}

			if (condition.minSize > 0 || condition.maxSize > 0) {
				StringBuilder sb3 = new StringBuilder();
				sb3.append(activity.getString(R.string.file_size) + ": ");
				if (condition.minSize > 0) {
					sb3.append(android.text.format.Formatter.formatFileSize(activity, condition.minSize));
				}
				sb3.append(" ~ ");
				if (condition.maxSize > 0) {
					sb3.append(android.text.format.Formatter.formatFileSize(activity, condition.maxSize));
				}
				sb.append("\n");
				sb.append(sb3.toString());
			}

			// Earlier popups are cancelled first, so rapid searches do not stack summaries.
			MessagePopup.cancelAll();
			MessagePopup.make(activity, sb.toString(), MessageStyle.INFO)
					.show();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Switching to MAIN replays the cancel-icon click, which clears both text boxes, the count and
	 * the results, and it restores the right box's default type and hint. Switching to SEARCH only
	 * swaps which container is visible.
	 */
	private void setPage(PageMode mode) {
		if (mode == PageMode.MAIN) {
			cancelIcon.performClick();
			listContainer.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			groupLayout.setVisibility(View.VISIBLE);
			rightWatcher.setSelectedType(100);
			rightSearchEdit.setHint(R.string.search_type_image_video_audio);
		} else if (mode == PageMode.SEARCH) {
			listContainer.setVisibility(View.VISIBLE);
			groupLayout.setVisibility(View.GONE);
		}
		this.mode = mode;
	}

	@Override
	public void onClick(View v) {
		// Each media group responds only when its usage shows a nonzero size. Clearing both boxes
		// first fires the watchers with empty text, which cancels any pending or running keyword
		// search before the folder list loads.
		if (musicGroup == v) {
			if (musicUsage != null && musicUsage.first > 0) {
				searchEdit.setText("");
				rightSearchEdit.setText("");
				rightSearchEdit.setHint(R.string.search_type_music_name);
				rightSearchEdit.requestFocus();
				rightWatcher.setSelectedType(102);
				cancelMediaFolderTask();
				startMediaFolderTask(2);
			}
		} else if (imageGroup == v) {
			if (imageUsage != null && imageUsage.first > 0) {
				searchEdit.setText("");
				rightSearchEdit.setText("");
				rightSearchEdit.setHint(R.string.search_type_image_name);
				rightSearchEdit.requestFocus();
				rightWatcher.setSelectedType(1);
				cancelMediaFolderTask();
				startMediaFolderTask(1);
			}
		} else if (videoGroup == v) {
			if (videoUsage != null && videoUsage.first > 0) {
				searchEdit.setText("");
				rightSearchEdit.setText("");
				rightSearchEdit.setHint(R.string.search_type_video_name);
				rightSearchEdit.requestFocus();
				rightWatcher.setSelectedType(103);
				cancelMediaFolderTask();
				startMediaFolderTask(3);
			}
		} else if (docGroup == v) {
			if (docUsage != null && docUsage.first > 0) {
				searchEdit.setText("");
				rightSearchEdit.setText("");
				rightSearchEdit.setHint(R.string.search_type_document_name);
				rightSearchEdit.requestFocus();
				rightWatcher.setSelectedType(0);
				cancelMediaFolderTask();
				startMediaFolderTask(0);
			}
		} else if (popupMenuButton == v) {
			showListMenu();
		} else if (cancelIcon == v) {
			cancelSearches();
			searchEdit.setText("");
			rightSearchEdit.setText("");
			foundCountText.setText("");
			sortIcon.setVisibility(View.GONE);
			clearResults();
			activity.hideKeyboard(searchEdit);
		} else if (settingButton == v) {
			showSearchSettings();
		} else if (sortIcon == v) {
			// Sorting is offered only when the list has rows. The callback checks again, because
			// the list can be cleared while the dialog is open.
			if (items.size() == 0) {
				return;
			}
			String title = activity
					.getString(R.string.sort_type);
			String[] names = new String[] {
					activity
							.getString(R.string.popup_menitem_sort_default),
					activity
							.getString(R.string.popup_menitem_sort_name),
					activity
							.getString(R.string.popup_menitem_sort_date),
					activity
							.getString(R.string.popup_menitem_sort_size),
					activity
							.getString(R.string.popup_menitem_sort_type),
			};
			boolean[] orders = new boolean[] {
					false, true, true, true, false
			};
			TaskWithExtras<Integer[]> task = new TaskWithExtras<Integer[]>() {
				public void run(Integer[] options) {
					// The dialog reports five values: the sort type followed by four flags, where
					// 1 means set.
					if (options != null && options.length == 5) {
						if (items.size() == 0) {
							return;
						}
						sortType = options[0];
						sortOpt2 = options[1].intValue() == 1;
						sortOpt3 = options[2].intValue() == 1;
						sortOpt4 = options[3].intValue() == 1;
						sortOpt5 = options[4].intValue() == 1;
						// The sorter is rebuilt from the new options and applied at once.
						// SearchHandler also applies it to later keyword results.
						synchronized (this) {
							sorter = activity.create(sortType,
									sortOpt2, sortOpt3, sortOpt4, sortOpt5);
							if (sorter != null) {
								sorter.sort(items);
								adapter.notifyDataSetChanged();
							}
						}
					}
				};
			};
			DialogHelper.showSortDialog(activity, title, "", sortType, names,
					orders, sortOpt3, sortOpt4, sortOpt2, sortOpt5, task);
		}
	}

	/**
	 * Returns false on the main page so the activity handles back itself. From a folder's file
	 * list it reloads that media type's folder list, using the type stored in the list tag, and
	 * restores the scroll position saved when the folder was opened. From any other list it goes
	 * back to the main page.
	 */
	public boolean onBackPressed() {
		if (mode == PageMode.MAIN) {
			return false;
		}

		cancelMediaFolderTask();
		cancelFolderTask();
		// The restore fields are reset first, so an empty position stack leaves them at the
		// defaults and the reload starts at the top.
		resetRestorePosition();
		if (listState == ListState.FILES_IN_MEIDA_FOLDER_LIST) {
			Object tag = listView.getTag();
			if (tag != null && tag instanceof Integer) {
				if (!positionStack.isEmpty()) {
					ScrollPosition scrollPosition = positionStack.pop();
					restoreLeft = scrollPosition.position;
					restoreTop = scrollPosition.top;
					// restoreIndex is the row that was tapped. MediaFolderTask marks that row with
					// loaded = true when it rebuilds the list.
					restoreIndex = scrollPosition.extra;
				}
				int order = ((Integer) tag).intValue();
				startMediaFolderTask(order);
				return true;
			}
		}
		setPage(PageMode.MAIN);

		return true;
	}

	public void onConfigChanged(Configuration configuration) {
	}

	/**
	 * Reads the totals for media types 2, 1, 3 and 0, which feed the music, image, video and
	 * document tiles. It stops between queries once cancelled, then shows the results on the main
	 * thread. A pair is written only when its query ran, so a tile keeps its old text when the
	 * task is cancelled early.
	 */
	class MediaUsageTask extends CommonTask {
		private final String TAG = "MediaUsageReadTask";
		private boolean cancelled = false;

		@Override
		protected Object doInBackground(Object[] params) {
			return loadUsageInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onUsageLoaded((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isStopped()) {
				loadProgress.setVisibility(View.VISIBLE);
			}
		}

		protected Void loadUsageInBackground(Void... params) {
			if (!isStopped()) {
				MediaSearcher searcher = new MediaSearcher();
				musicUsage = searcher.getTotalSizeAndCount(activity, 2);
				if (isStopped()) {
					cancelled = true;
				} else {
					imageUsage = searcher.getTotalSizeAndCount(activity, 1);
					if (isStopped()) {
						cancelled = true;
					} else {
						videoUsage = searcher.getTotalSizeAndCount(activity, 3);
						if (isStopped()) {
							cancelled = true;
						} else {
							docUsage = searcher.getTotalSizeAndCount(activity, 0);
							if (isStopped()) {
								cancelled = true;
							}
						}
					}
				}
			}
			return null;
		}

		protected void onUsageLoaded(Void result) {
			super.onPostExecute(result);
			loadProgress.setVisibility(View.GONE);
			if (isStopped()) {
				cancelled = true;
			} else {
				if (musicUsage != null) {
					musicSizeText.setText(android.text.format.Formatter
							.formatFileSize(activity, musicUsage.first));
					musicCountText.setText(String.valueOf(musicUsage.second));
				}
				if (imageUsage != null) {
					imageSizeText.setText(android.text.format.Formatter
							.formatFileSize(activity, imageUsage.first));
					imageCountText.setText(String.valueOf(imageUsage.second));
				}
				if (videoUsage != null) {
					videoSizeText.setText(android.text.format.Formatter
							.formatFileSize(activity, videoUsage.first));
					videoCountText.setText(String.valueOf(videoUsage.second));
				}
				if (docUsage != null) {
					docSizeText.setText(android.text.format.Formatter
							.formatFileSize(activity, docUsage.first));
					docCountText.setText(String.valueOf(docUsage.second));
				}
			}
		}

		/**
		 * Combines the local flag set by cancelUsage with the task's own isCancelled state.
		 */
		private boolean isStopped() {
			return cancelled || isCancelled();
		}

		/**
		 * The flag makes repeated calls do nothing. The progress bar is hidden at once instead of
		 * waiting for the post-execute step.
		 */
		public void cancelUsage() {
			if (!cancelled) {
				cancelled = true;
				cancel(false);
				loadProgress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Loads the folder list for one media type behind a modal, non-cancellable progress dialog,
	 * marks the folder rows for drill-in, and publishes them with MSG_FOLDER_RESULTS. The list tag
	 * then holds the media type, for use by onBackPressed.
	 */
	class MediaFolderTask extends CommonTask {
		private boolean cancelled;
		private ProgressDialog progressDialog;
		private ArrayList<ImageItem> results;
		private int mediaType;

		{
			cancelled = false;
			results = new ArrayList<ImageItem>();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return searchMediaInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onMediaSearchFinished((Void) result);
		}

		public MediaFolderTask(int mediaType) {
			this.mediaType = mediaType;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialogs.showProgressDialog(activity, "",
					activity.getString(R.string.msg_wait_a_moment));
			progressDialog
					.setMessage(activity.getString(R.string.msg_wait_a_moment));
			progressDialog
					.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
		}

		protected Void searchMediaInBackground(Void... params) {
			if (!isStopped()) {
				MediaSearcher searcher = new MediaSearcher();
				int counts = 0;
				// Reads the page-wide sort order into a local variable once for the whole
				// background run.
				SortOrder sortOrder = MediaSearchPage.this.sortOrder;
				switch (mediaType) {
					case 2:
						counts = searcher.loadAudioFolders(activity, results, sortOrder);
						break;
					case 1:
						counts = searcher.loadImageFolders(activity, results, sortOrder);
						break;
					case 3:
						counts = searcher.loadVideoFolders(activity, results, sortOrder);
						break;
					case 0:
						counts = searcher.loadDocumentFolders(activity, results, sortOrder);
						break;
				}
				// Rows are marked only when the query reports at least one folder, and an empty
				// result is published unchanged.
				if (counts > 0) {
					for (int i = 0; i < results.size(); i++) {
						ImageItem info = results.get(i);
						// order is what the row click listener passes to FolderSearchTask, so each
						// folder keeps its media type.
						info.order = mediaType;
						if (info.cacheFile.isDirectory()) {
							info.position = 2;
							// hidden = true is what the row click listener checks to open the
							// folder's media files instead of the file browser.
							info.hidden = true;
							// When returning from a folder, restoreIndex is the index of the
							// folder that was opened. For example, opening row 5 and pressing back
							// marks the new row 5 as loaded.
							if (restoreIndex >= 0) {
								if (i == restoreIndex) {
									info.loaded = true;
								}
							}
							switch (mediaType) {
								case 2:
									info.count = 58;
									break;
								case 1:
									info.count = 26;
									break;
								case 3:
									info.count = 74;
									break;
							}
						} else {
							info.position = -1;
						}
					}
				}
			}
			return null;
		}

		/**
		 * The progress dialog is dismissed in every case. Results are dropped if the task was
		 * cancelled meanwhile, and otherwise the page switches to SEARCH with the list in the
		 * media-folder state.
		 */
		protected void onMediaSearchFinished(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (isStopped()) {
				cancelled = true;
			} else {
				foundItems.clear();
				foundItems.addAll(results);
				Message msg = handler.obtainMessage(MSG_FOLDER_RESULTS);
				msg.setData(new Bundle());
				handler.sendMessage(msg);
				setPage(PageMode.SEARCH);
				listState = ListState.MEDIA_FOLDER_LIST;
				listView.setTag(Integer.valueOf(mediaType));
			}
		}

		private boolean isStopped() {
			return cancelled || isCancelled();
		}

		/**
		 * Marks the task cancelled and dismisses its dialog at once. A second call does nothing.
		 */
		public void cancelMediaSearch() {
			if (!cancelled) {
				cancelled = true;
				cancel(false);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Loads the media files inside one folder, chosen by path and media type, behind a modal
	 * progress dialog. It then publishes them with MSG_FOLDER_RESULTS and moves the list into the
	 * files-in-folder state that onBackPressed uses.
	 */
	class FolderSearchTask extends CommonTask {
		private boolean cancelled;
		private ProgressDialog progressDialog;
		private ArrayList<ImageItem> results;
		private String targetPath;
		private int searchType;

		{
			cancelled = false;
			results = new ArrayList<ImageItem>();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return searchInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onFolderSearchFinished((Void) result);
		}

		public FolderSearchTask(int searchType, String targetPath) {
			this.searchType = searchType;
			this.targetPath = targetPath;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialogs.showProgressDialog(activity, "",
					activity.getString(R.string.msg_wait_a_moment));
			progressDialog
					.setMessage(activity.getString(R.string.msg_wait_a_moment));
			progressDialog
					.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
		}

		protected Void searchInBackground(Void... params) {
			if (!isStopped()) {
				MediaSearcher searcher = new MediaSearcher();
				SortOrder sortOrder = MediaSearchPage.this.sortOrder;
				switch (searchType) {
					case 2:
						searcher.loadAudioFilesInFolder(activity, results, targetPath, sortOrder);
						break;
					case 1:
						searcher.loadImageFilesInFolder(activity, results, targetPath, sortOrder);
						break;
					case 3:
						searcher.loadVideoFilesInFolder(activity, results, targetPath, sortOrder);
						break;
					case 0:
						searcher.loadDocumentFilesInFolder(activity, results, targetPath, sortOrder);
						break;
				}
				// Checked again after the query, so a task cancelled during loading skips marking
				// the rows.
				if (!isStopped()) {
					Iterator<ImageItem> iter = results.iterator();
					while (iter.hasNext()) {
						ImageItem info = iter.next();
						// Subfolders get the same position value as the folder rows in
						// MediaFolderTask. Files get a position value set by media type, and types
						// without their own case get -1.
						if (info.cacheFile.isDirectory()) {
							info.position = 2;
						} else {
							switch (searchType) {
								case 2:
									info.position = 48;
									break;
								case 1:
									info.position = 18;
									break;
								case 3:
									info.position = 64;
									break;
								default:
									info.position = -1;
									break;
							}
						}
					}
				}
			}
			return null;
		}

		protected void onFolderSearchFinished(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (isStopped()) {
				cancelled = true;
			} else {
				foundItems.clear();
				foundItems.addAll(results);
				Message msg = handler.obtainMessage(MSG_FOLDER_RESULTS);
				msg.setData(new Bundle());
				handler.sendMessage(msg);
				// The list tag keeps the media type, so back can rebuild the folder list for the
				// same type.
				listState = ListState.FILES_IN_MEIDA_FOLDER_LIST;
				listView.setTag(Integer.valueOf(searchType));
			}
		}

		private boolean isStopped() {
			return cancelled || isCancelled();
		}

		public void cancelFolderSearch() {
			if (!cancelled) {
				cancelled = true;
				cancel(false);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * selectedType -1 means the watcher uses condition.fileType at the time of each keystroke. Any
	 * other value forces that type, as set when a media group is chosen.
	 */
	class SearchTextWatcher implements TextWatcher {
		private EditText editText;
		private int selectedType = -1;

		public SearchTextWatcher(EditText editText) {
			this.editText = editText;
		}

		public void setSelectedType(int selectedType) {
			this.selectedType = selectedType;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/**
		 * Every edit cancels the pending delayed search and any running one. A new search is
		 * queued only when the trimmed text reaches MIN_QUERY_LENGTH: typing "a" clears the
		 * previous search, and "ab" starts a new one 750 ms after the last keystroke. The
		 * untrimmed text is stored as the keyword in the shared condition.
		 */
		@Override
		public void afterTextChanged(Editable e) {
			if (condition == null) {
				return;
			}
			String text = e.toString();

			handler.removeMessages(MSG_DELAYED_SEARCH);
			cancelSearches();
			if (text.trim().length() >= MIN_QUERY_LENGTH) {
				int searchType = selectedType != -1 ? selectedType
						: condition.fileType;
				condition.keyword = text;
				handler.sendMessageDelayed(
						handler.obtainMessage(MSG_DELAYED_SEARCH, searchType,
								0, condition), SEARCH_DELAY_MS);
			}
		}
	}

	/**
	 * Runs on the thread that created it in initSearchState. This is where task results reach
	 * items and the views.
	 */
	class SearchHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (activity == null || activity.isFinishing()) {
					return;
				}
				// Both result codes replace items with foundItems. Only keyword results are
				// re-sorted with the active sorter, because folder lists arrive already ordered by
				// sortOrder.
				switch (msg.what) {
					case MSG_SEARCH_RESULTS:
					case MSG_FOLDER_RESULTS:
						synchronized (this) {
							items.clear();
							items.addAll(foundItems);
							if (msg.what == MSG_SEARCH_RESULTS
									&& sorter != null) {
								sorter.sort(items);
							}
							adapter.notifyDataSetChanged();
							adapter.setNotifyPending(true);
						}
						// The scroll position is applied now and again 100 ms later, so it still
						// holds after the rows are laid out. A restoreLeft of -1 is treated as row
						// 0.
						listView.setSelectionFromTop(restoreLeft >= 0 ? restoreLeft : 0, restoreTop);
						listView.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (activity == null || activity.isFinishing()) {
									return;
								}
								listView.setSelectionFromTop(
										restoreLeft < 0 ? 0 : restoreLeft,
										restoreTop);
							}
						}, 100);
						// The count label is updated only for non-empty results, so an empty
						// result keeps the blank label that clearResults set.
						if (items.size() > 0) {
							foundCountText.setText(String.valueOf(items.size()));
						}
						// Limits for the notice: 1000 for keyword results and 3000 for folder
						// results. When foundItems reaches the limit, a toast shows that number.
						int limit = 1000;
						if (msg.what == MSG_SEARCH_RESULTS) {
							limit = 1000;
						} else if (msg.what == MSG_FOLDER_RESULTS) {
							limit = 3000;
						}
						if (foundItems.size() >= limit) {
							String text = String
									.format(activity
											.getString(R.string.msg_search_result_is_limited_to_maxcount),
											limit);
							ToastUtil.showToastWithDuration(activity,
									text, Toast.LENGTH_SHORT);
						}
						sortIcon.setVisibility(View.VISIBLE);
						if (activity.multiSelectMode) {
							popupMenuButton.setVisibility(View.VISIBLE);
						} else {
							popupMenuButton.setVisibility(View.GONE);
						}
						break;
					case MSG_RESULT_COUNT:
						int count = msg.arg1;
						if (count < 0) {
							foundCountText.setText("");
						} else {
							foundCountText.setText(String.valueOf(count));
						}
						break;
					// Cancels the search again, since a search may have started between the time
					// the message was queued and now, and then starts the new one. arg1 carries
					// the search type and obj the shared condition.
					case MSG_DELAYED_SEARCH:
						SearchOptions c = (SearchOptions) msg.obj;
						int searchType = msg.arg1;
						cancelSearches();
						startSearch(searchType, c);
						break;
					default:
						break;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * Builds the menu for one file row from what the file allows, and tags the dialog with the row
	 * so the callback knows its target. Delete and rename are offered only when the file is
	 * readable and either writable or, on Lollipop and later, on external storage.
	 */
	private void showItemMenu(ImageItem item, int position) {
		prepareContextMenu();
		File file = new File(item.path);
		if (file.exists()) {
			ArrayList<DialogItem> _items = new ArrayList<DialogItem>();
			if (file.isFile()) {
				_items.add(new DialogItem(
						activity
								.getString(R.string.menu_item_multisel),
						92, null,
						null));
			}
			_items.add(new DialogItem(activity
					.getString(R.string.popup_menitem_copy),
					16, null, null));
			_items.add(new DialogItem(activity
					.getString(R.string.popup_menitem_move),
					17, null, null));
			if (file.canRead() && (file.canWrite() || LollipopFileUtils.isLollipopOrLater() && LollipopFileUtils.isOnExternalStorage(activity, file))) {
				_items.add(new DialogItem(
						activity.getString(R.string.popup_menitem_delete),
						19, null, null));
				_items.add(new DialogItem(
						activity.getString(R.string.popup_menitem_rename),
						20, null, null));
			}
			_items.add(new DialogItem(activity
					.getString(R.string.popup_menitem_detail),
					21, null, null));
			if (file.isFile()) {
				_items.add(new DialogItem(
						activity.getString(R.string.popup_menitem_openas),
						22, null, null));
				_items.add(new DialogItem(
						activity.getString(R.string.popup_menitem_sendto),
						23, null, null));
				_items.add(new DialogItem(
						activity.getString(R.string.popup_menitem_sendto_all),
						80, null,
						null));
				_items.add(new DialogItem(
						activity.getString(R.string.popup_menitem_openfilepos),
						27, null, null));
			}
			if (item != null) {
				if (file.isFile()) {
					contextMenu.setTitleText(file.getName());
				} else {
					contextMenu.setTitleText(file.getName());
				}
				BitmapDrawable icon = null;
				if (file.isFile()) {
					// Rows whose position masks to 16, meaning values 16 to 31, use their cached
					// thumbnail while the soft reference still holds one, and fall back to the
					// adapter's image icon otherwise.
					if ((item.position & 0xf0) == 16) {
						if (item.softBitmap == null || item.softBitmap.get() == null) {
							icon = adapter.iconProvider.imageIcon;
						} else {
							icon = new BitmapDrawable(item.softBitmap.get());
						}
					} else {
						icon = adapter.iconProvider.getIcon(item.position);
					}
				} else {
					if (file.isDirectory()) {
						icon = adapter.iconProvider.folderIcon;
					} else {
						icon = adapter.iconProvider.defaultIcon;
					}
				}
				contextMenu.setIcon(icon);
			} else {
				contextMenu.setTitleText("Edit");
			}
			if (activity != null && !activity.isFinishing()) {
				contextMenu.setTitleVisible(true);
				contextMenu.setItems(_items);
				contextMenu.setTag(item);
				contextMenu.scrollToTop();
				try {
					contextMenu.show();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}
	}

	/**
	 * Dismisses any open menu and builds a new dialog each time, while one callback is created
	 * once and reused. The left-icon window feature is requested right after the dialog is
	 * constructed.
	 */
	private void prepareContextMenu() {
		if (contextMenu != null) {
			try {
				contextMenu.dismiss();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		if (contextMenuCallback == null) {
			contextMenuCallback = new TaskWithExtras<Integer>() {
				@Override
				public void run(final Integer res) {
					// A null result means the menu closed without a choice, so the dialog is only
					// reset.
					if (res == null) {
						contextMenu.reset();
						return;
					}
					// Ids are grouped by their high nibble. 16 to 31 act on the tagged row: 19 &
					// 0xf0 = 16, so 19 is delete. 48 to 63 act on the whole list with no row: 52 &
					// 0xf0 = 48, so 52 is select-all. 64 to 79 are the open-as choices, and 80 to
					// 95 hold send-all and id 92.
					if ((res.intValue() & 0xf0) == 16) {
						ImageItem item = (ImageItem) contextMenu.getTag();
						File file = new File(item.path);
						if (19 == res.intValue()) {
							activity.deleteItems(item, items);
						} else if (20 == res.intValue()) {
							activity.showRenameDialog(item, file);
						} else if (25 == res.intValue()) {
						} else if (23 == res.intValue()) {
							activity.sendItems(item, items, false);
						} else if (24 == res.intValue()) {
						} else if (16 == res.intValue()) {
							activity.copyItems(item, items);
						} else if (17 == res.intValue()) {
							activity.moveItems(item, items);
						} else if (21 == res.intValue()) {
							activity.showDetail(item);
						} else if (22 == res.intValue()) {
							// Switches to the open-as submenu. prepareContextMenu replaces
							// contextMenu, so returning early keeps the new menu from being reset
							// right after it is shown.
							contextMenu.reset();
							showOpenAsMenu(item);
							return;
						} else if (27 == res.intValue()) {
							activity.openFileInBrowser(file.getParentFile(), file);
						}
					} else if ((res.intValue() & 0xf0) == 48) {
						if (48 == res.intValue()) {
							activity.copyItems(null, items);
						} else if (49 == res.intValue()) {
							activity.moveItems(null, items);
						} else if (50 == res.intValue()) {
						} else if (51 == res.intValue()) {
							activity.deleteItems(null, items);
						} else if (52 == res.intValue()) {
							if (!activity.multiSelectMode) {
								activity.exitMultiSelect();
							}
							// Select-all skips directories, so only file rows change, and
							// allSelected flips so the next menu offers the opposite action.
							if (items != null) {
								Iterator<ImageItem> iter = items.iterator();
								boolean select = !allSelected;
								while (iter.hasNext()) {
									ImageItem info = iter.next();
									if (info.cacheFile.isDirectory()) {
										continue;
									}
									info.selected = select;
								}
								adapter.notifyDataSetChanged();
							}
							allSelected = !allSelected;
						}
					} else if ((res.intValue() & 0xf0) == 64) {
						ImageItem item = (ImageItem) contextMenu.getTag();
						File file = new File(item.path);
						if (64 == res.intValue()) {
							FileIntentHelper.openText(activity, file, true);
						} else if (65 == res.intValue()) {
							FileIntentHelper.openImageViewer(activity, file, true);
						} else if (66 == res.intValue()) {
							FileIntentHelper.openAudio(activity, file, true);
						} else if (67 == res.intValue()) {
							FileIntentHelper.openVideo(activity, file, true);
						}
					} else if ((res.intValue() & 0xf0) == 80) {
						ImageItem item = (ImageItem) contextMenu.getTag();
						if (80 == res.intValue()) {
							activity.sendItems(item, items, true);
						} else if (92 == res.intValue()) {
							activity.exitMultiSelect();
						}
					}
					contextMenu.reset();
				}
			};
		}
		contextMenu = new ContextMenuDialog(activity, null, contextMenuCallback);
		contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	/**
	 * Shows a submenu of ids 64 to 67, which the shared callback sends to the FileIntentHelper
	 * open methods for the tagged row.
	 */
	private void showOpenAsMenu(ImageItem item) {
		prepareContextMenu();
		ArrayList<DialogItem> mitems = new ArrayList<DialogItem>();
		mitems.add(new DialogItem(activity.getString(R.string.popup_menitem_text),
				64, null, null));
		mitems.add(new DialogItem(activity.getString(R.string.popup_menitem_image),
				65, null, null));
		mitems.add(new DialogItem(activity.getString(R.string.popup_menitem_audio),
				66, null, null));
		mitems.add(new DialogItem(activity.getString(R.string.popup_menitem_video),
				67, null, null));
		contextMenu.setTitleVisible(false);
		contextMenu.setItems(mitems);
		contextMenu.setTag(item);
		contextMenu.scrollToTop();
		contextMenu.show();
	}

	/**
	 * Actions on the whole list. The null tag tells the callback there is no single target row,
	 * and it calls the activity with a null item. The select-all entry shows the deselect label
	 * after the list was fully selected.
	 */
	private void showListMenu() {
		prepareContextMenu();
		ArrayList<DialogItem> mitems = new ArrayList<DialogItem>();
		mitems.add(new DialogItem(activity.getString(R.string.popup_menitem_copy),
				48, null, null));
		mitems.add(new DialogItem(activity.getString(R.string.popup_menitem_move),
				49, null, null));
		if (allSelected) {
			mitems.add(new DialogItem(activity
					.getString(R.string.popup_menitem_deselectall),
					52, null, null));
		} else {
			mitems.add(new DialogItem(activity.getString(R.string.popup_menitem_selectall),
					52, null, null));
		}
		mitems.add(new DialogItem(activity.getString(R.string.popup_menitem_delete),
				51, null, null));
		contextMenu.setTitleVisible(false);
		contextMenu.setItems(mitems);
		contextMenu.setTag(null);
		contextMenu.scrollToTop();
		contextMenu.show();
	}

	/**
	 * Stores the first visible row, the pixel offset of its top edge, and the row that was tapped,
	 * so back can restore both the scroll position and the marked folder.
	 */
	private void saveScrollPosition(int selectedIndex) {
		int left = listView.getFirstVisiblePosition();
		View view = listView.getChildAt(0);
		int top = view != null ? view.getTop() : 0;
		positionStack.push(new ScrollPosition(left, top, selectedIndex));
	}

	/**
	 * Filled by onBackPressed from the position stack and read by SearchHandler and
	 * MediaFolderTask. A restoreLeft of -1 means start at the top, and a restoreIndex of -1 means
	 * no row is marked.
	 */
	private int restoreLeft = 0;
	private int restoreTop = 0;
	private int restoreIndex = -1;
	private void resetRestorePosition() {
		restoreLeft = -1;
		restoreTop = 0;
		restoreIndex = -1;
	}

	/**
	 * Default sort options applied before each folder load. These are the values the sort dialog
	 * starts from until the user changes them.
	 */
	private void resetSearchOptions() {
		/** items sorting */
		this.sortType = 33;
		this.sortOpt2 = false;
		this.sortOpt3 = false;
		this.sortOpt4 = true;
		this.sortOpt5 = false;
	}
}
