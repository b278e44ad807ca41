package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import decorder.scapDec.UnEgg;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.entries.FileEntry;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.archive.egg.EggArchive;
import org.test.flashtest.archive.egg.EggListener;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ArchiveNames;
import org.test.flashtest.util.ColorUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.NumberFormats;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;

/**
 * Full-screen dialog that handles its own button clicks and cancellation; the fields below hold
 * the views found in onCreate plus the state shared by the adapters and the three background
 * tasks.
 */
public class AlzPreviewDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
	private static final String TAG = "ZipPreViewDialog";

	private Context context;
	private Toolbar toolbar;

	private ViewSwitcher viewSwitcher;
	private ListView listView;
	private ListView searchListView;
	private TextView emptyView;
	private MediaEventReceiver mediaReceiver;

	private HorizontalScrollView pathScrollView;
	private LinearLayout pathContainer;
	private ImageView filterIcon;
	private EditText filterEditText;
	private ImageView filterClearIcon;
	private View pathInfoLayout;
	protected SearchView searchView;
	protected MenuItem searchMenuItem;

	private ViewGroup progressLayout;
	private ViewGroup progressContainer;
	private ViewGroup progressBackView;
	private TextView progressInfoText1;
	private TextView progressInfoText2;
	private ProgressBar progressBar1;
	private ProgressBar progressBar2;

	/**
	 * The adapter behind the visible list (browserAdapter while browsing, searchAdapter while
	 * searching); OK, select-all and deselect-all act on it.
	 */
	private EntryAdapter currentAdapter;
	private BrowserAdapter browserAdapter;
	private SearchAdapter searchAdapter;
	private ViewGroup bottomOptionLayout;
	private TextView unzipFolderText;
	private Button unzipFolderButton;
	private ViewGroup unzipFolderLayout;
	private TextView charsetText;
	private Spinner charsetSpinner;
	private CheckBox useCurrentFolderCheck;
	private TextView useCurrentFolderText;

	/**
	 * Target folder used when the "current folder" check box is off; read from preferences in
	 * onCreate and replaced by the folder picker.
	 */
	private File workFolder;
	/**
	 * Target folder used when the check box is on: a new folder next to the archive, named from
	 * the archive name in onCreate.
	 */
	private File currentFolderFile;
	private File archiveFile;
	private String title;
	private Button okButton;
	private Button cancelButton;
	private ImageButton selectAllButton;
	private ImageButton unselectAllButton;

	private ExtractTask extractTask;

	/**
	 * Set by the first back press at the root so that a second back press closes the dialog; most
	 * other interactions reset it.
	 */
	private boolean backKeyPressed;
	/**
	 * Set in onStop; search tasks and the debounced search runnable check it so they do nothing
	 * once the dialog has stopped.
	 */
	private boolean dismissed;
	/**
	 * Set when a successful extraction went into the folder beside the archive, so onStop posts a
	 * file browser refresh.
	 */
	private boolean needsRefresh;
	/**
	 * Chooses a full wake lock instead of a partial one in acquireWakeLock.
	 */
	private boolean keepScreenOn = true;
	private boolean darkTheme;

	private LayoutInflater inflater;
	private FileIcons iconLoader;
	private SimpleDateFormat dateFormat;
	private int bufferSize = 10240;

	private PowerManager.WakeLock wakeLock;
	private final String workDirPrefKey = "Pref_ZipPreview_WorkDir";

	/**
	 * Password sent to the archive on extraction; kept for later extractions once entered and
	 * reset to empty when an extraction fails.
	 */
	private String password = "";
	public final String wakeLockTag = "zipper:AlzPreviewDialog";

	/**
	 * Receives false from the Cancel button and null when the dialog is cancelled or storage is
	 * removed.
	 */
	private TaskWithExtras<Boolean> callback;

	private View decorView;
	private int originalSoftInputMode;
	private int statusBarHeight;
	private boolean keyboardShown;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	/**
	 * Flat list of every archive entry plus synthesized folder entries, built once by the first
	 * ListLoadTask and shared by folder listing and search; cleared in onStop.
	 */
	private ArrayList<FileEntry> allEntries;
	/**
	 * Last query seen from the SearchView; compared against new text so that repeated identical
	 * callbacks do not restart the search.
	 */
	private String searchQuery = "";
	private AtomicBoolean searchPending = new AtomicBoolean(false);
	/**
	 * Text the debounced search runnable reads when it fires, so only the latest query typed
	 * within the delay gets searched.
	 */
	private String searchText = "";
	private static final String NL = "\n";
	private Runnable searchRunnable;
	private SearchTask searchTask;

	private ColorStateList defaultTextColors;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// darkTheme takes the result of ThemeUtils.isLightTheme; when true the toolbar gets a
		// light grey background and the select buttons use the black icons.
		darkTheme = ThemeUtils.isLightTheme(context);

		setContentView(R.layout.zipfile_browser_horz_address_dialog);

		// -1 is MATCH_PARENT for both width and height, making the dialog fill the window.
		getWindow().setLayout(-1, -1);

		try {
			// The original soft input mode is saved so onStop can restore it on the window.
			originalSoftInputMode = getWindow().getAttributes().softInputMode;
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		iconLoader = FileIcons.create(context);

		toolbar = (Toolbar) findViewById(R.id.toolBar);

		listView = (ListView) findViewById(R.id.listview);
		emptyView = (TextView) findViewById(R.id.emptyView);
		listView.setEmptyView(emptyView);

		viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
		searchListView = (ListView) findViewById(R.id.searchListview);

		pathScrollView = (HorizontalScrollView) findViewById(R.id.pathHorzSv);
		pathContainer = (LinearLayout) findViewById(R.id.pathContainerLayout);
		pathInfoLayout = findViewById(R.id.pathInfoLayout);
		filterIcon = (ImageView) findViewById(R.id.filterIconIv);

		unzipFolderText = (TextView) findViewById(R.id.unzipFolderTv);
		unzipFolderButton = (Button) findViewById(R.id.unzipFolderBtn);
		unzipFolderLayout = (ViewGroup) findViewById(R.id.unzipFolderLayout);
		useCurrentFolderText = (TextView) findViewById(R.id.useCurrentFolderTv);
		useCurrentFolderCheck = (CheckBox) findViewById(R.id.useCurrentFolderChk);
		useCurrentFolderCheck.setOnClickListener(this);

		// Default colors are kept so the destination label that is not in use can be put back to
		// normal when the other one is highlighted.
		defaultTextColors = useCurrentFolderText.getTextColors();

		bottomOptionLayout = (ViewGroup) findViewById(R.id.bottomOptLayout);

		progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
		progressLayout.setVisibility(View.GONE);

		progressContainer = (ViewGroup) findViewById(R.id.progressContainer);
		progressContainer.setVisibility(View.GONE);

		progressBackView = (ViewGroup) findViewById(R.id.progressBackView);
		progressInfoText1 = (TextView) findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar) findViewById(R.id.progress1);

		progressInfoText2 = (TextView) findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar) findViewById(R.id.progress2);

		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		selectAllButton = (ImageButton) findViewById(R.id.selectAllBtn);
		unselectAllButton = (ImageButton) findViewById(R.id.unSelectBtn);

		charsetText = (TextView) findViewById(R.id.charsetTv);
		charsetSpinner = (Spinner) findViewById(R.id.spinner);

		filterInputLayout = findViewById(R.id.filterInputLayout);
		filterInputLayout.setVisibility(View.GONE);
		filterEditText = (EditText) findViewById(R.id.filterEd);
		filterClearIcon = (ImageView) findViewById(R.id.filterDelIv);

		// set the background color of progress layout
		try {
			// Paints the progress overlay with the theme's window background so the list does not
			// show through it; if the attribute does not resolve the view keeps its own
			// background.
			TypedValue typedValue = new TypedValue();
			if (context.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true)) {
				int backColor = typedValue.data;
				progressBackView.setBackgroundColor(backColor);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}

		charsetText.setVisibility(View.GONE);
		charsetSpinner.setVisibility(View.GONE);

		// Falls back to Temp under external storage when no folder was saved or the saved one is
		// missing, not a directory or not writable.
		String folderPath = PreferenceStore.getStringOrNull(context, workDirPrefKey);
		if (folderPath == null || folderPath.length() == 0) {
			folderPath = Environment.getExternalStorageDirectory() + "/Temp";
		} else {
			File file = new File(folderPath);
			if (!file.exists() || !file.isDirectory() || !file.canWrite()) {
				folderPath = Environment.getExternalStorageDirectory() + "/Temp";
			}
		}
		workFolder = new File(folderPath);
		unzipFolderText.setText(workFolder.getAbsolutePath());

		// Adapters and listeners must exist before navigateTo replaces the browser adapter at the
		// end of this method.
		setupListViews();

		if (darkTheme) {
			selectAllButton.setImageResource(R.drawable.selectall_48_black);
			unselectAllButton.setImageResource(R.drawable.deselect_48_black);
		}

		// add event listeners
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		unselectAllButton.setOnClickListener(this);
		unzipFolderButton.setOnClickListener(this);
		pathInfoLayout.setOnClickListener(this);

		toolbar.setTitle(title);
		setupToolbar();

		// Builds the sibling target: the archive's parent folder plus a name generated by
		// FileUtils2.generateUniqueName from the archive name without its extension.
		currentFolderFile = archiveFile.getParentFile();
		String folderName = FileUtils2.generateUniqueName(ArchiveNames.stripExtension(archiveFile.getName()), currentFolderFile);
		currentFolderFile = new File(currentFolderFile, folderName);

		// The shared muted setting stores the check box state; whichever destination label is in
		// effect gets the accent color and the other gets the default colors.
		useCurrentFolderCheck.setChecked(AppSettings.getInstance().muted);
		if (AppSettings.getInstance().muted) {
			useCurrentFolderText.setTextColor(ColorUtils.getAccentColorFromAttr(context, Color.parseColor("#ff80bf00")));
			unzipFolderText.setTextColor(defaultTextColors);
		} else {
			unzipFolderText.setTextColor(ColorUtils.getAccentColorFromAttr(context, Color.parseColor("#ff80bf00")));
			useCurrentFolderText.setTextColor(defaultTextColors);
		}

		useCurrentFolderText.setText(currentFolderFile.getAbsolutePath());
		// Selecting the label lets a long path scroll as marquee text if the layout enables it.
		useCurrentFolderText.setSelected(true);

		mediaReceiver = new MediaEventReceiver();
		// Storage eject, removal, unmount or share events close the dialog while it is showing;
		// the receiver is unregistered in onStop.
		context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());

		registerLayoutListener();
		setOnCancelListener(this);

		navigateTo("");
	}

	/**
	 * Sets up the toolbar menu: the unzip item reuses the OK button's click path, and the search
	 * view drives search mode and the debounced search.
	 */
	private void setupToolbar() {
		if (darkTheme) {
			toolbar.setBackgroundColor(0xffebebeb);
		}
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_unzip:
					okButton.performClick();
					break;
				}
				return true;
			}
		});
		toolbar.inflateMenu(R.menu.seven_zip_preview_dialog_menu);

		searchMenuItem = toolbar.getMenu().findItem(R.id.menu_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				applySearchQuery(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				applySearchQuery(newText);
				return true;
			}

			// Ignores text equal to the current query; otherwise finishes any selection mode,
			// switches to the search list for non-empty text or back to browsing for empty text,
			// and schedules a search either way.
			private void applySearchQuery(final String query) {
				String newQuery = query.toString();
				if (!newQuery.equals(searchQuery)) {
					searchQuery = newQuery;
					finishActionMode();
					if (TextUtils.isEmpty(searchQuery)) {
						setSearchMode(false);
					} else {
						setSearchMode(true);
					}
					scheduleSearch(searchQuery);
				}
			}
		});

		// Collapsing the search action view or closing the search box both return to the browse
		// list.
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				ErrorLogger.logDebug(TAG, "onMenuItemActionExpand " + item.getItemId());
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				ErrorLogger.logDebug(TAG, "onMenuItemActionCollapse " + item.getItemId());
				setSearchMode(false);
				return true;
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				setSearchMode(false);
				return true;
			}
		});
	}

	/**
	 * Wires the browse list and the search list; in both, a tap toggles a check while an action
	 * mode is active and otherwise opens a folder or asks to extract and open a single file.
	 */
	private void setupListViews() {
		browserAdapter = new BrowserAdapter("");
		currentAdapter = browserAdapter;
		listView.setAdapter(browserAdapter);

		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				backKeyPressed = false;
				// getItem returns null for an out-of-range position, so a stale position is
				// ignored rather than failing.
				if (browserAdapter.getCount() > 0) {
					FileEntry record = (FileEntry) browserAdapter.getItem(position);
					if (record == null)
						return;

					// While selection mode is active the tap only flips the check and goes no
					// further.
					if (browserAdapter.toggleItem(record))
						return;

					if (record.directory) {
						// The ".." row navigates to its base path; any other folder row navigates
						// to its own archive path.
						if (PARENT_DIR.equals(record.path)) {
							navigateTo(record.getBasePath());
						} else {
							navigateTo(record.path);
						}
					} else {
						// The confirmation names the folder the file will be written to, chosen
						// the same way ExtractTask chooses it.
						String resultDir = useCurrentFolderCheck.isChecked() ? currentFolderFile.getAbsolutePath() : workFolder.getAbsolutePath();

						String msg = context.getString(R.string.extract_and_run) + NL + "("
								+ String.format(context.getString(R.string.unzipped_folder_is), resultDir) + ")";
						DialogHelper.showYesNoDialogSimple(context, context.getString(R.string.confirm), msg, new TaskWithExtras<Boolean>() {
							@Override
							public void run(Boolean obj) {
								if (obj != null && obj) {
									// Only one extraction runs at a time; a running one is
									// cancelled before the new task starts.
									if (extractTask != null) {
										extractTask.cancelExtract();
										extractTask = null;
									}
									ArrayList<FileEntry> records = new ArrayList<FileEntry>();
									// An encrypted entry with no remembered password goes through
									// the password prompt first; otherwise extraction starts at
									// once with runAfter true, so the file is opened once
									// extracted.
									if (record.marked && TextUtils.isEmpty(password)) {
										records.add(record);
										extractWithPassword(records, true);
									} else {
										records.add(record);
										extractTask = new ExtractTask(true);
										extractTask.setEntries(records);
										extractTask.startTask(new Void[]{(Void) null});
									}
								}
							}
						});
					}
				}
			}
		};
		listView.setOnItemClickListener(itemClickListener);

		// A long press toggles the row's check and starts selection mode if needed.
		AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (browserAdapter != null) {
					FileEntry record = (FileEntry) browserAdapter.getItem(position);
					if (record == null)
						return true;
					browserAdapter.selectItem(record);
				}
				return true;
			}
		};
		listView.setOnItemLongClickListener(itemLongClickListener);

		searchAdapter = new SearchAdapter();
		searchListView.setAdapter(searchAdapter);

		// Search results hold only files, so a tap outside selection mode always goes to the
		// extract-and-open confirmation.
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				backKeyPressed = false;
				if (searchAdapter.getCount() > 0) {
					FileEntry record = (FileEntry) searchAdapter.getItem(position);
					if (record == null)
						return;

					if (searchAdapter.toggleItem(record))
						return;

					String resultDir = useCurrentFolderCheck.isChecked() ? currentFolderFile.getAbsolutePath() : workFolder.getAbsolutePath();

					String msg = context.getString(R.string.extract_and_run) + NL + "("
							+ String.format(context.getString(R.string.unzipped_folder_is), resultDir) + ")";
					DialogHelper.showYesNoDialogSimple(context, context.getString(R.string.confirm), msg, new TaskWithExtras<Boolean>() {
						@Override
						public void run(Boolean obj) {
							if (obj != null && obj) {
								if (extractTask != null) {
									extractTask.cancelExtract();
									extractTask = null;
								}
								ArrayList<FileEntry> records = new ArrayList<FileEntry>();
								if (record.marked && TextUtils.isEmpty(password)) {
									records.add(record);
									extractWithPassword(records, true);
								} else {
									records.add(record);
									extractTask = new ExtractTask(true);
									extractTask.setEntries(records);
									extractTask.startTask(new Void[]{(Void) null});
								}
							}
						}
					});
				}
			}
		});
		AdapterView.OnItemLongClickListener searchItemLongClickListener = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (searchAdapter != null) {
					FileEntry record = (FileEntry) searchAdapter.getItem(position);
					if (record == null)
						return true;
					searchAdapter.selectItem(record);
				}
				return true;
			}
		};
		searchListView.setOnItemLongClickListener(searchItemLongClickListener);
	}

	@Override
	protected void onStop() {
		super.onStop();

		dismissed = true;

		cancelSearch(true);

		if (extractTask != null) {
			extractTask.cancelExtract();
			extractTask = null;
		}

		if (browserAdapter != null) {
			browserAdapter.stop(true);
		}
		if (searchAdapter != null) {
			searchAdapter.stop(true);
		}
		allEntries.clear();

		if (mediaReceiver != null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}

		try {
			getWindow().setSoftInputMode(originalSoftInputMode);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}

		unregisterLayoutListener();

		// needsRefresh is cleared before posting so the refresh event is sent once per extraction
		// into the sibling folder.
		if (needsRefresh) {
			needsRefresh = false;
			EventBusHelper.postEvent(new EventBusHelper.BusEvent(EventBusHelper.EventType.RefreshFileBrowser));
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (browserAdapter != null) {
			browserAdapter.stop(true);
		}
		if (searchAdapter != null) {
			searchAdapter.stop(true);
		}
		callback.run(null);
	}

	public void onClick(View src) {
		if (okButton == src) {
			// Nothing happens on an empty list; with no checked entry a notice is shown, otherwise
			// the user confirms the destination first.
			if (currentAdapter == null || currentAdapter.getCount() == 0) {
				return;
			}

			boolean selected = (currentAdapter.countSelected() > 0);
			if (!selected) {
				DialogHelper.showConfirmDialogRes(context, R.string.notice, R.string.no_selected_file, new TaskWithExtras<Boolean>() {
					@Override
					public void run(Boolean obj) {
					}
				});
			} else {
				String resultDir = useCurrentFolderCheck.isChecked() ? currentFolderFile.getAbsolutePath() : workFolder.getAbsolutePath();
				String msg = context.getString(R.string.want_to_extract_checked_file) + NL + "("
						+ String.format(context.getString(R.string.unzipped_folder_is), resultDir) + ")";
				DialogHelper.showYesNoDialogSimple(context, context.getString(R.string.confirm), msg, new TaskWithExtras<Boolean>() {
					@Override
					public void run(Boolean obj) {
						if (obj != null && obj) {
							if (extractTask != null) {
								extractTask.cancelExtract();
								extractTask = null;
							}

							ArrayList<FileEntry> selectedEntries = new ArrayList<FileEntry>();
							boolean hasProected = false;
							// Collects checked entries from the current adapter and notes whether
							// any of them is encrypted, which decides if a password is needed.
							for (int i = 0; i < currentAdapter.getCount(); i++) {
								FileEntry record = (FileEntry) currentAdapter.getItem(i);
								if (record.checked) {
									selectedEntries.add(record);
									if (!hasProected && record.marked) {
										hasProected = true;
									}
								}
							}
							if (selectedEntries.size() > 0) {
								// With an encrypted entry and no remembered password the user is
								// asked first; an empty answer clears the password and only shows
								// a hint, and a non-empty one is remembered and starts the task.
								if (hasProected && TextUtils.isEmpty(password)) {
									String passMsg = context.getString(R.string.msg_inputpassword) + NL
											+ context.getString(R.string.msg_archive_file_is_protected_password);
									DialogHelper.showTextInputDialog(context, context.getString(R.string.title_inputpassword), passMsg, "", "", true,
											new TaskWithExtras<String>() {
												@Override
												public void run(String obj) {
													String pass = obj;
													try {
														if (TextUtils.isEmpty(pass)) {
															password = "";
															ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_inputpassword),
																	Toast.LENGTH_SHORT);
														} else {
															password = pass;
															extractTask = new ExtractTask(false);
															extractTask.setEntries(selectedEntries);
															extractTask.startTask(new Void[]{(Void) null});
														}
													} catch (Exception e) {
														ErrorLogger.logException(e);
													}
												}
											});
								} else {
									// runAfter false: several entries are extracted and nothing is
									// opened, but selection is cleared when the task succeeds.
									extractTask = new ExtractTask(false);
									extractTask.setEntries(selectedEntries);
									extractTask.startTask(new Void[]{(Void) null});
								}
							}
						}
					}
				});
			}
		} else if (cancelButton == src) {
			callback.run(false);
			dismiss();
		} else if (selectAllButton == src) {
			// Select-all also opens the action mode so the title shows the new count; deselect-all
			// closes it.
			if (currentAdapter != null) {
				currentAdapter.selectAll();
				startActionMode(currentAdapter);
			}
		} else if (unselectAllButton == src) {
			if (currentAdapter != null) {
				currentAdapter.deselectAll();
				finishActionMode();
			}
		} else if (unzipFolderButton == src) {
			String curPath = workFolder.getAbsolutePath();
			// The chosen folder is accepted only if it exists, is a directory and is writable, and
			// is then saved as the work folder preference for later dialogs.
			CmdBrowserDialog.show(context, context.getString(R.string.fav_select_folder), curPath, 4, "",
					new File("/"), false, new TaskWithExtras<String[]>() {
						@Override
						public void run(String[] obj) {
							String[] paths = obj;
							if (paths == null || paths.length < 1)
								return;

							File file = new File(paths[0]);
							if (file.exists() && file.isDirectory() && file.canWrite()) {
								unzipFolderText.setText(paths[0]);
								workFolder = file;
								PreferenceStore.setString(context, workDirPrefKey, paths[0]);
							} else {
								ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
							}
						}
					});
		} else if (pathInfoLayout == src) {
			// clicking the path bar does nothing
		} else if (filterClearIcon == src) {
			filterEditText.setText("");
		} else if (useCurrentFolderCheck == src) {
			// Stores the check box state in the shared setting and swaps which destination label
			// is highlighted.
			AppSettings.getInstance().muted = useCurrentFolderCheck.isChecked();
			if (AppSettings.getInstance().muted) {
				useCurrentFolderText.setTextColor(ColorUtils.getAccentColorFromAttr(context, Color.parseColor("#ff80bf00")));
				unzipFolderText.setTextColor(defaultTextColors);
			} else {
				unzipFolderText.setTextColor(ColorUtils.getAccentColorFromAttr(context, Color.parseColor("#ff80bf00")));
				useCurrentFolderText.setTextColor(defaultTextColors);
			}
		}
	}

	/**
	 * Switches the ViewSwitcher between the browse list (child 0) and the search list (child 1),
	 * clearing the checks of the adapter being left; it acts only when the displayed child
	 * actually changes.
	 */
	private synchronized void setSearchMode(boolean enable) {
		if (enable) {
			if (viewSwitcher.getDisplayedChild() != 1) {
				viewSwitcher.setDisplayedChild(1);
				searchListView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				if (currentAdapter != null) {
					currentAdapter.deselectAll();
				}
				currentAdapter = searchAdapter;
			}
		} else {
			if (viewSwitcher.getDisplayedChild() != 0) {
				// Leaving search mode collapses the search view if open, empties the query and
				// cancels any pending or running search.
				if (isSearchViewOpen()) {
					searchView.onActionViewCollapsed();
				}
				viewSwitcher.setDisplayedChild(0);
				searchListView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				searchQuery = "";
				cancelSearch(true);
				if (currentAdapter != null) {
					currentAdapter.deselectAll();
				}
				currentAdapter = browserAdapter;
			}
		}
	}

	private synchronized boolean isSearchViewOpen() {
		return (searchView != null && searchView.isIconified() == false);
	}

	/**
	 * Prompts for the password for encrypted entries; an empty answer shows a hint and starts
	 * nothing, a non-empty one is remembered and passed with the entries to a new ExtractTask.
	 */
	private void extractWithPassword(final ArrayList<FileEntry> entries, final boolean runAfterExtract) {
		String passMsg = context.getString(R.string.msg_inputpassword) + NL + context.getString(R.string.msg_archive_file_is_protected_password);
		DialogHelper.showTextInputDialog(context, context.getString(R.string.title_inputpassword), passMsg, "", "", true, new TaskWithExtras<String>() {
			@Override
			public void run(String obj) {
				String pass = obj;
				try {
					if (TextUtils.isEmpty(pass)) {
						password = "";
						ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
					} else {
						password = pass;
						extractTask = new ExtractTask(runAfterExtract);
						extractTask.setEntries(entries);
						extractTask.startTask(new Void[]{(Void) null});
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
		});
	}

	/**
	 * Any key other than back cancels the pending double-press close.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			backKeyPressed = false;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Back is handled in priority order: cancel a running extraction, collapse search, leave
	 * selection mode, go up one folder when the list starts with "..", and at the root show a hint
	 * on the first press; only a second press reaches the default close.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (extractTask != null && extractTask.isExtracting()) {
				extractTask.cancelExtract();
				extractTask = null;
				return true;
			}
			if (isSearchViewOpen()) {
				searchView.onActionViewCollapsed();
				return true;
			}
			if (finishActionMode()) {
				return true;
			}
			if (browserAdapter.getCount() > 0) {
				FileEntry record = (FileEntry) browserAdapter.getItem(0);
				if (record != null && PARENT_DIR.equals(record.path)) {
					navigateTo(record.getBasePath());
					return true;
				}
			}
			if (!backKeyPressed) {
				backKeyPressed = true;
				ToastUtil.showToastResWithDuration(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stopping the old adapter makes its ListLoadTask break out of the loop and skip publishing;
	 * select buttons stay disabled until the new list is published.
	 */
	public void navigateTo(String path) {
		backKeyPressed = false;
		if (browserAdapter != null) {
			browserAdapter.stop(true);
		}
		selectAllButton.setClickable(false);
		unselectAllButton.setClickable(false);
		try {
			// The address bar always works on a path starting with the separator, so the root path
			// "" is shown as a single "/" crumb.
			String addressPath = path;
			if (!addressPath.startsWith(File.separator)) {
				addressPath = File.separator + addressPath;
			}
			updateAddressBar(addressPath);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		// A new adapter per folder keeps results of an earlier, slower load from landing in the
		// current list.
		browserAdapter = new BrowserAdapter(path);
		currentAdapter = browserAdapter;
		listView.setAdapter(browserAdapter);
		new ListLoadTask(listView, browserAdapter).startTask(new Void[]{(Void) null});
	}

	private static final String PARENT_DIR = "..";

	/**
	 * Rebuilds the breadcrumb row from the path; each crumb carries its File as tag and navigates
	 * to that folder when tapped, and the last crumb is colored to mark the current folder.
	 */
	private void updateAddressBar(String path) {
		pathContainer.removeAllViews();

		ArrayList<File> fileList = new ArrayList<File>();
		if (path.length() > 0) {
			StringBuilder sb = new StringBuilder();
			// Each non-empty segment becomes a File built from the accumulated prefix plus that
			// segment; an empty first token from a leading separator yields the root crumb. For
			// "/a/b" the crumbs are "/", "a" and "b", with paths "/", "/a" and "/a/b" after File
			// collapses the doubled separator.
			DelimitedTokenizer tokenizer = new DelimitedTokenizer(path, File.separator);
			while (tokenizer.hasMoreTokens()) {
				String name = tokenizer.advanceToken();
				if (StringUtils.isNotEmpty(name)) {
					if (sb.length() > 0) {
						fileList.add(new File(sb + File.separator + name));
					} else {
						fileList.add(new File(name));
					}
				} else {
					if (fileList.size() == 0) {
						fileList.add(new File(File.separator));
					}
				}
				sb.append(File.separator + name);
			}
		}
		if (fileList.size() == 0) {
			fileList.add(new File(File.separator));
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < fileList.size(); i++) {
			File file = fileList.get(i);
			View child = inflater.inflate(R.layout.file_browser_include_address_item, null);
			ImageView rightArrowIv = (ImageView) child.findViewById(R.id.rightArrowIv);
			ImageView iconView = (ImageView) child.findViewById(R.id.iconIv);
			TextView nameView = (TextView) child.findViewById(R.id.nameTv);
			String name = file.getName();
			// The root File has an empty name, so its path "/" is shown instead.
			if (TextUtils.isEmpty(name)) {
				name = file.getPath();
			}
			nameView.setText(name);
			iconView.setVisibility(View.GONE);
			if (i == 0) {
				rightArrowIv.setVisibility(View.GONE);
			}

			child.setTag(file);
			child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Converts the crumb back to an archive path: "/a" becomes "a/", while "/"
					// becomes "" which is the root.
					Object tag = v.getTag();
					if (tag != null && tag instanceof File) {
						File file = (File) tag;
						String name = file.getPath();
						if (name.startsWith(File.separator)) {
							name = name.substring(1);
						}
						if (name.length() > 0 && !name.endsWith("/"))
							name += "/";
						navigateTo(name);
					}
				}
			});

			if (i == fileList.size() - 1) {
				nameView.setTextColor(0xff3c9b6f);
			}
			ViewUtil.setViewSelector(child, getContext());
			pathContainer.addView(child);
		}
		// Posted so the scroll runs after the new crumbs are laid out, keeping the current folder
		// in view at the right end.
		pathScrollView.post(new Runnable() {
			@Override
			public void run() {
				pathScrollView.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	/**
	 * The layout listener is created here but registered only in onCreate; allEntries is created
	 * here so onStop can always clear it.
	 */
	public AlzPreviewDialog(Context context) {
		super(context);

		// hide the bottom options while the soft keyboard takes up the screen
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Treats the keyboard as shown when more than a quarter of the screen height is
				// not visible. With a 1920 px screen, a 72 px status bar and a visible frame from
				// 72 to 1000, the hidden part is 1920 - (1000 - 0) = 920, above 480, so the bottom
				// options are hidden; with the frame reaching 1920 the hidden part is 0.
				boolean shown = false;
				View view = decorView;
				try {
					if (view != null) {
						Rect rect = new Rect();
						decorView.getWindowVisibleDisplayFrame(rect);
						int heightPixels = Resources.getSystem().getDisplayMetrics().heightPixels;
						if (heightPixels - (rect.bottom - (rect.top - statusBarHeight)) > heightPixels / 4) {
							shown = true;
						}
						// Visibility changes only when the state flips, so repeated layout passes
						// do not keep setting it.
						if (keyboardShown != shown) {
							if (shown) {
								bottomOptionLayout.setVisibility(View.GONE);
							} else {
								bottomOptionLayout.setVisibility(View.VISIBLE);
							}
						}
						keyboardShown = shown;
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
		};
		allEntries = new ArrayList<FileEntry>();
		this.context = context;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Fields are assigned before show() because show() triggers onCreate, which reads archiveFile
	 * and title.
	 */
	public static AlzPreviewDialog show(Context context, String title, File archiveFile, TaskWithExtras<Boolean> callback) {
		AlzPreviewDialog dialog = new AlzPreviewDialog(context);
		dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.callback = callback;
		dialog.archiveFile = archiveFile;
		dialog.title = title;
		dialog.show();
		return dialog;
	}

	@SuppressWarnings("deprecation")
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (keepScreenOn) {
				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
			} else {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
			}
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	/**
	 * Releasing also drops the instance, so the next extraction creates a new lock.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Removes any earlier registration before adding, so repeated calls do not register the
	 * listener twice; the decor view is kept for removal in onStop.
	 */
	private void registerLayoutListener() {
		try {
			statusBarHeight = DisplayUtil.getStatusBarHeight(context);

			unregisterLayoutListener();

			decorView = getWindow().getDecorView();
			decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	@SuppressWarnings("deprecation")
	private void unregisterLayoutListener() {
		if (decorView != null) {
			// removeOnGlobalLayoutListener exists from Jelly Bean; older releases only have the
			// deprecated removeGlobalOnLayoutListener.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			else
				decorView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		}
	}

	private View filterInputLayout;

	protected ActionMode actionMode;

	/**
	 * Starts an action mode on the toolbar only when none is active; its destruction clears the
	 * checks of the adapter that started it. The title is refreshed in either case.
	 */
	protected void startActionMode(final EntryAdapter adapter) {
		if (actionMode == null) {
			ActionMode.Callback callback = new ActionMode.Callback() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					actionMode = mode;
					return true;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					actionMode = null;
					if (adapter != null) {
						adapter.deselectAll();
					}
				}
			};
			toolbar.startActionMode(callback);
		}
		if (adapter != null)
			updateActionTitle(adapter.countSelected());
	}

	/**
	 * Returns true when an action mode was open, which lets the back key consume the press; the
	 * current adapter's checks are cleared as well.
	 */
	private boolean finishActionMode() {
		boolean ret = false;
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
			if (currentAdapter != null) {
				currentAdapter.deselectAll();
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Shows checked count over total rows, such as "3/12"; the total counts every row of the
	 * current adapter, folders and ".." included.
	 */
	private void updateActionTitle(int selCount) {
		if (actionMode != null) {
			if (currentAdapter != null) {
				actionMode.setTitle(selCount + "/" + currentAdapter.getCount());
			} else {
				actionMode.setTitle("");
			}
		}
	}

	/**
	 * Chooses a viewer from the type code of the lower-cased extension; a name without an
	 * extension or ending in a dot gets code 0 and falls through to the generic opener.
	 */
	public void openFile(File file) {
		String fileName = file.getName();
		String extension = "";
		fileName = fileName.toLowerCase();
		int pos = fileName.lastIndexOf('.');
		if (pos >= 0 && pos < fileName.length() - 1) {
			extension = fileName.substring(pos + 1);
		}
		int fileRank = 0;
		if (extension.length() > 0) {
			fileRank = FileUtils2.getFileTypeCodeByExtension(extension, fileName);
		}
		// Exact codes 32, 33, 35 and 36 and the 0x10, 0x30, 0x40 and 0x60 families pick the
		// opener. Codes 96 and 97 are tested before the 0x60 family, so they go to the text viewer
		// rather than the office document opener.
		if (fileRank == 32) {
			FileIntentHelper.openFlash(context, file, true);
			return;
		} else if ((fileRank & 0xf0) == 16) {
			FileIntentHelper.openImageViewer(context, file, true);
			return;
		} else if ((fileRank & 0xf0) == 48) {
			FileIntentHelper.openAudio(context, file, true);
			return;
		} else if ((fileRank & 0xf0) == 64) {
			FileIntentHelper.openVideo(context, file, true);
			return;
		} else if (fileRank == 96 || fileRank == 97) {
			FileIntentHelper.openText(context, file, true);
			return;
		} else if ((fileRank & 0xf0) == 96) {
			FileIntentHelper.openOfficeDocument(context, file, fileRank, true);
			return;
		} else if (fileRank == 33) {
			FileIntentHelper.openPdf(context, file, true);
			return;
		} else if (fileRank == 35) {
			FileIntentHelper.openApk(context, file, false);
		} else if (fileRank == 36) {
			FileIntentHelper.openWithChooser(context, file, false);
		} else {
			FileIntentHelper.openWithAnyApp(context, file, false);
		}
	}

	/**
	 * Compares canonical paths and appends a separator to the base, so "/sdcard/x2/f" is not
	 * treated as inside "/sdcard/x"; any IOException counts as outside.
	 */
	private boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView icon;
		TextView nameText;
		TextView infoText;
		TextView sizeText;
		CheckBox selectCheck;
		ImageView lockIcon;
	}

	/**
	 * Shared list behaviour for the browse and search adapters: visibleEntries backs the list,
	 * while matchedEntries is filled in the background and copied over on the UI thread.
	 */
	abstract class EntryAdapter extends BaseAdapter {
		protected ArrayList<FileEntry> visibleEntries;
		protected ArrayList<FileEntry> matchedEntries;
		protected boolean stopped;

		public EntryAdapter() {
			visibleEntries = new ArrayList<FileEntry>(150);
			matchedEntries = new ArrayList<FileEntry>(150);
		}

		/**
		 * Returns true only while an action mode is active, telling the caller the tap was used
		 * for selection; non-selectable entries are consumed but left unchanged.
		 */
		protected boolean toggleItem(FileEntry entry) {
			boolean consumed = false;
			if (actionMode != null) {
				consumed = true;
				if (entry.isSelectable()) {
					if (!entry.checked) {
						entry.checked = true;
					} else {
						entry.checked = false;
					}
					notifyDataSetChanged();
					updateActionTitle(countSelected());
				}
			}
			return consumed;
		}

		/**
		 * Always returns true so the long press is consumed; selectable entries flip their check
		 * and an action mode starts if none is open.
		 */
		protected boolean selectItem(FileEntry entry) {
			if (entry != null && entry.isSelectable()) {
				if (!entry.checked) {
					entry.checked = true;
				} else {
					entry.checked = false;
				}
				if (actionMode == null) {
					startActionMode(this);
				}
				notifyDataSetChanged();
				updateActionTitle(countSelected());
			}
			return true;
		}

		@Override
		public int getCount() {
			return visibleEntries.size();
		}

		@Override
		public Object getItem(int position) {
			if (position < 0 || position >= visibleEntries.size())
				return null;
			return visibleEntries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * stopped is read by the load and build loops so they abandon work; with clear true both
		 * lists are emptied as well.
		 */
		public void stop(boolean clear) {
			stopped = true;
			if (clear) {
				visibleEntries.clear();
				matchedEntries.clear();
			}
		}

		/**
		 * Example: "Photo.JPG" looks up "jpg"; "README" and "name." have no usable extension and
		 * return 0.
		 */
		protected int getFileType(String fileName) {
			fileName = fileName.toLowerCase();
			String extension = "";
			int pos = fileName.lastIndexOf('.');
			if (pos >= 0 && pos < fileName.length() - 1) {
				extension = fileName.substring(pos + 1);
				return FileUtils2.getFileTypeCodeByExtension(extension, fileName);
			} else {
				return 0;
			}
		}

		/**
		 * Only selectable entries change, and only visibleEntries is touched, so in search mode
		 * just the shown results are affected.
		 */
		public void selectAll() {
			for (FileEntry record : visibleEntries) {
				if (record.isSelectable()) {
					record.checked = true;
				}
			}
			notifyDataSetChanged();
		}

		public void deselectAll() {
			for (FileEntry record : visibleEntries) {
				if (record.isSelectable()) {
					record.checked = false;
				}
			}
			notifyDataSetChanged();
		}

		public int countSelected() {
			int selected = 0;
			for (FileEntry record : visibleEntries) {
				if (record.isSelectable() && record.checked) {
					selected++;
				}
			}
			return selected;
		}
	}

	private class BrowserAdapter extends EntryAdapter implements View.OnClickListener {
		private String currentPath;

		public BrowserAdapter(String path) {
			super();
			currentPath = path;
		}

		/**
		 * Folders show their summary and folder icon with no size or check box; files get a lazily
		 * computed type code, their size label and a check box tagged with its position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup view;
			ViewHolder holder;
			if (convertView == null) {
				view = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.file_icon);
				holder.sizeText = (TextView) view.findViewById(R.id.file_size);
				holder.nameText = (TextView) view.findViewById(R.id.file_name);
				holder.infoText = (TextView) view.findViewById(R.id.file_info);
				holder.lockIcon = (ImageView) view.findViewById(R.id.lockIv);
				holder.selectCheck = (CheckBox) view.findViewById(R.id.file_selchk);
				view.setTag(holder);
			} else {
				view = (ViewGroup) convertView;
				holder = (ViewHolder) view.getTag();
			}

			FileEntry record = (FileEntry) getItem(position);
			if (record != null) {
				holder.nameText.setText(record.relativePath);
				if (record.directory) {
					holder.sizeText.setVisibility(View.INVISIBLE);
					holder.infoText.setText(record.summary);
					holder.infoText.setVisibility(View.VISIBLE);
					holder.icon.setImageDrawable(iconLoader.folderIcon);
					holder.selectCheck.setVisibility(View.GONE);
				} else {
					// A rank of -1 means not yet computed; it is worked out once from the name and
					// cached on the entry.
					if (record.rank == -1) {
						record.rank = getFileType(record.relativePath);
					}
					holder.sizeText.setText(record.label);
					holder.sizeText.setVisibility(View.VISIBLE);
					holder.infoText.setText(record.summary);
					holder.infoText.setVisibility(View.VISIBLE);
					holder.selectCheck.setVisibility(View.VISIBLE);
					holder.selectCheck.setChecked(record.checked);
					holder.selectCheck.setTag(Integer.valueOf(position));
					holder.selectCheck.setOnClickListener(this);
					iconLoader.showIcon(holder.icon, record.rank);
				}
				// The lock icon marks entries flagged as encrypted in the archive listing.
				if (record.marked) {
					holder.lockIcon.setVisibility(View.VISIBLE);
				} else {
					holder.lockIcon.setVisibility(View.GONE);
				}
			}
			return view;
		}

		@Override
		public void onClick(View view) {
			// The position tag maps the check box back to its entry; the checked count of the
			// browse adapter then opens or closes the action mode and updates its title.
			if (view.getId() == R.id.file_selchk) {
				Integer tag = (Integer) view.getTag();
				if (tag != null) {
					FileEntry record = (FileEntry) getItem(tag);
					if (record != null) {
						record.checked = ((CheckBox) view).isChecked();

						int selected = browserAdapter.countSelected();
						if (selected > 0) {
							if (actionMode == null) {
								startActionMode(this);
							}
						} else if (actionMode != null) {
							finishActionMode();
						}
						updateActionTitle(selected);
						notifyDataSetChanged();
					}
				}
			}
		}
	}

	private class SearchAdapter extends EntryAdapter implements View.OnClickListener {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup view;
			ViewHolder holder;
			if (convertView == null) {
				view = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.file_icon);
				holder.sizeText = (TextView) view.findViewById(R.id.file_size);
				holder.nameText = (TextView) view.findViewById(R.id.file_name);
				holder.infoText = (TextView) view.findViewById(R.id.file_info);
				holder.lockIcon = (ImageView) view.findViewById(R.id.lockIv);
				holder.selectCheck = (CheckBox) view.findViewById(R.id.file_selchk);
				view.setTag(holder);
			} else {
				view = (ViewGroup) convertView;
				holder = (ViewHolder) view.getTag();
			}

			FileEntry record = (FileEntry) getItem(position);
			if (record != null) {
				// The full archive path is shown, with the last case-insensitive occurrence of the
				// trimmed query highlighted; for "docs/report.txt" and "rep" the span covers
				// characters 5 to 8.
				SpannableStringBuilder strBld = new SpannableStringBuilder(record.path);
				if (searchText.length() >= 0) {
					String needle = searchText.trim().toLowerCase();
					int pos = record.path.toLowerCase().lastIndexOf(needle);
					if (pos >= 0) {
						strBld.setSpan(new ForegroundColorSpan(0xff009688), pos, pos + needle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				holder.nameText.setText(strBld);

				if (record.rank == -1) {
					record.rank = getFileType(record.relativePath);
				}
				holder.sizeText.setText(record.label);
				holder.sizeText.setVisibility(View.VISIBLE);
				holder.infoText.setText(record.summary);
				holder.infoText.setVisibility(View.VISIBLE);
				holder.selectCheck.setVisibility(View.VISIBLE);
				holder.selectCheck.setChecked(record.checked);
				holder.selectCheck.setTag(Integer.valueOf(position));
				holder.selectCheck.setOnClickListener(this);
				iconLoader.showIcon(holder.icon, record.rank);

				if (record.marked) {
					holder.lockIcon.setVisibility(View.VISIBLE);
				} else {
					holder.lockIcon.setVisibility(View.GONE);
				}
			}
			return view;
		}

		@Override
		public void onClick(View view) {
			// Same as the browse adapter's handler but counts this adapter's own checks.
			if (view.getId() == R.id.file_selchk) {
				Integer tag = (Integer) view.getTag();
				if (tag != null) {
					FileEntry record = (FileEntry) getItem(tag);
					if (record != null) {
						record.checked = ((CheckBox) view).isChecked();

						int selected = countSelected();
						if (selected > 0) {
							if (actionMode == null) {
								startActionMode(this);
							}
						} else if (actionMode != null) {
							finishActionMode();
						}
						updateActionTitle(selected);
					}
				}
			}
		}
	}

	private class MediaEventReceiver extends BroadcastReceiver {
		public MediaEventReceiver() {
			super();
		}

		/**
		 * The "file" data scheme is required because these media broadcasts carry a file URI;
		 * without it the filter would not match them.
		 */
		public IntentFilter createFilter() {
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
			ErrorLogger.logInfo(TAG, "Received MEDIA event: " + intent);
			// Closes the dialog and reports null while it is showing, unless its context is an
			// Activity that is already finishing.
			if (isShowing() && (AlzPreviewDialog.this.context == null || !(AlzPreviewDialog.this.context instanceof Activity) || !((Activity) AlzPreviewDialog.this.context).isFinishing())) {
				try {
					AlzPreviewDialog.this.dismiss();
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
				callback.run(null);
			}
		}
	}

	/**
	 * Background extraction of a list of entries; onPreExecute checks the destination on the UI
	 * thread, doExtract drives EggArchive while UnEgg callbacks publish progress, and
	 * onExtractDone reports and optionally opens the extracted file.
	 */
	private class ExtractTask extends CommonTask {
		private ArrayList<FileEntry> entries;
		private boolean cancelled;
		private String currentName;
		private long totalBytes;
		private long doneBytes;
		private boolean running;
		private String countLabel;
		private long totalCount;
		private long doneCount;
		private File currentFile;
		/**
		 * True for tap-to-open extractions; the first entry's extracted file is then opened once
		 * the task succeeds.
		 */
		private boolean singleFile;
		private long startTime;
		private boolean success;

		/**
		 * success starts true, so a task cancelled before running ends without a failure message;
		 * the wake lock is taken here, before the task is started.
		 */
		public ExtractTask(boolean runAfter) {
			super();
			cancelled = false;
			singleFile = false;
			running = true;
			success = true;
			this.singleFile = runAfter;
			acquireWakeLock();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startTime = System.currentTimeMillis();
			progressContainer.setVisibility(View.VISIBLE);

			currentName = "";
			countLabel = "";
			progressInfoText1.setText("");
			progressInfoText2.setText("");
			progressBar1.setMax(100);
			progressBar2.setMax(100);
			progressBar1.setProgress(0);
			progressBar2.setProgress(0);

			String extractPath;
			if (useCurrentFolderCheck.isChecked()) {
				extractPath = currentFolderFile.getAbsolutePath();
			} else {
				extractPath = workFolder.getAbsolutePath();
			}
			// On KitKat the destination is test-written with a dummy name when
			// SdCardPermissionHelper reports access, and a failed test shows an explanation and
			// cancels; other releases check or create the folder through FileUtils.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) { //kitkat
				File file = new File(extractPath);
				if (file != null && SdCardPermissionHelper.hasAccessToPath(context, file.getAbsolutePath())) {
					if (!org.test.flashtest.util.lollipop.LollipopFileUtils.isFileWritable(new File(file, "__dummy_" + System.currentTimeMillis() + ".dat"))) {
						if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {//kitkat
							DialogHelper.showConfirmDialogRes(context, R.string.app_name, R.string.error_extract_file_write_error_on_externalsdcard_kitkat, null);
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//lolipop
							DialogHelper.showConfirmDialogRes(context, R.string.app_name, R.string.error_extract_file_write_error_on_externalsdcard_lollipop, null);
						}
						cancelled = true;
					}
				}
			} else {
				File destDir = new File(extractPath);
				if (destDir.exists()) {
					try {
						if (!FileUtils.canWriteToDirectory(context, destDir)) {
							ToastUtil.showToastResWithDuration(context, R.string.lollipop_file_write_permission_error, Toast.LENGTH_SHORT);
							cancelled = true;
							return;
						}
					} catch (Exception e) {
						ErrorLogger.logException(e);
						if (StringUtils.isNotEmpty(e.getMessage())) {
							ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
						}
						cancelled = true;
						return;
					}
				} else {
					// A missing destination is created here, before the background work starts;
					// failure cancels the task with a permission message.
					boolean ret = FileUtils.createDirectory(context, destDir.getParentFile(), destDir.getName());
					if (!ret) {
						ToastUtil.showToastResWithDuration(context, R.string.lollipop_file_write_permission_error, Toast.LENGTH_SHORT);
						cancelled = true;
						return;
					}
				}
			}
		}

		/**
		 * Bar 1 shows the current file's percent and bar 2 the count of files started. With
		 * totalBytes 100 and doneBytes 40 the first line reads "name (40)%"; with 2 of 5 files the
		 * second reads "label (2/5)" and the bar sits at 40.
		 */
		protected void updateProgress(Long... progress) {
			super.onProgressUpdate(progress);
			String info1 = "";
			if (totalBytes > 0) {
				double progressVal = (double) doneBytes / totalBytes * 100.0;
				progressBar1.setProgress((int) progressVal);
				info1 = String.format("%s (%d)%%", currentName, (int) progressVal);
			}
			progressInfoText1.setText(info1);

			info1 = "";
			if (totalCount > 0) {
				double progressVal = (double) doneCount / totalCount * 100.0;
				progressBar2.setProgress((int) progressVal);
				info1 = String.format("%s (%d/%d)", countLabel, doneCount, totalCount);
			}
			progressInfoText2.setText(info1);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return doExtract((Void[]) params);
		}

		@Override
		protected void onProgressUpdate(Object[] progress) {
			updateProgress((Long[]) progress);
		}

		@Override
		protected void onPostExecute(Object object) {
			onExtractDone((Long) object);
		}

		/**
		 * Returns 0 in every case; the outcome is carried in success, which onExtractDone reads.
		 */
		protected Long doExtract(Void... params) {
			if (cancelled)
				return 0L;

			Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);

			try {
				if (entries != null) {
					totalCount = entries.size();
					doneCount = 0;
					countLabel = context.getString(R.string.total_cnt);
					if (entries.size() > 0 && !cancelled) {
						// clearListener is called before this task registers its own listener,
						// since the listener is registered through UnEgg's static methods rather
						// than per archive object.
						UnEgg.clearListener();
						UnEgg.addListener(new EggListener() {
							@Override
							public void onProgress(final int percent) {
								// The callback reports a percent, stored as doneBytes against the
								// totalBytes of 100 set in onFileStart.
								doneBytes = percent;
								publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});
								if (cancelled) {
									UnEgg.cancelTask();
								}
							}

							@Override
							public void onFileStart(final String fileName) {
								currentName = fileName;
								totalBytes = 100;
								boolean found = false;
								for (int i = 0; i < entries.size(); i++) {
									FileEntry record = entries.get(i);
									if (record.path.equalsIgnoreCase(fileName)) {
										if (singleFile && i == 0) {
											String extractPath;
											if (useCurrentFolderCheck.isChecked()) {
												extractPath = currentFolderFile.getAbsolutePath();
											} else {
												extractPath = workFolder.getAbsolutePath();
											}
											File baseDir = new File(extractPath);
											if (!fileName.startsWith("/")) {
												extractPath += "/";
											}
											extractPath += fileName;
											File target = new File(extractPath);
											if (isInsideFolder(baseDir, target)) {
												currentFile = target;
											}
										}
										found = true;
										break;
									}
								}
								if (found) {
									doneCount++;
									doneBytes = 0;
									publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});
								}
								// Cancellation is forwarded to UnEgg from inside the callbacks,
								// since the extract call itself blocks this thread.
								if (cancelled) {
									UnEgg.cancelTask();
								}
							}

							@Override
							public void onFileEnd(String fileName) {
								doneBytes = totalBytes;
								publishProgress(new Long[]{totalBytes, doneBytes, totalCount, doneCount});
								if (cancelled) {
									UnEgg.cancelTask();
								}
							}
						});

						// Each entry's fileCount holds its index in the archive listing from
						// buildEntryList; these indices tell extract which entries to write.
						ArrayList<Long> fileCounts = new ArrayList<Long>();
						for (int i = 0; i < entries.size(); i++) {
							fileCounts.add(Long.valueOf(entries.get(i).fileCount));
						}

						int[] errorStatus = new int[1];
						long[] logicalNums = new long[fileCounts.size()];
						for (int i = 0; i < fileCounts.size(); i++) {
							logicalNums[i] = fileCounts.get(i);
						}

						EggArchive arc = new EggArchive();
						if (arc.openArchive(archiveFile.getAbsolutePath())) {
							// The destination is created again here in case it vanished after
							// onPreExecute; a failure throws so the catch marks the task failed.
							if (useCurrentFolderCheck.isChecked()) {
								if (!currentFolderFile.exists()) {
									if (!FileUtils.createDirectory(context, currentFolderFile.getParentFile(), currentFolderFile.getName())) {
										success = false;
										throw new IOException(context.getString(R.string.error_extract_file));
									}
								}
								arc.outputDir = currentFolderFile.getAbsolutePath();
							} else {
								if (!workFolder.exists()) {
									if (!FileUtils.createDirectory(context, workFolder.getParentFile(), workFolder.getName())) {
										success = false;
										throw new IOException(context.getString(R.string.error_extract_file));
									}
								}
								arc.outputDir = workFolder.getAbsolutePath();
							}
							arc.password = password;
							// A failed extract clears the remembered password so the next attempt
							// prompts again.
							if (!arc.extract(errorStatus, logicalNums)) {
								success = false;
								if (errorStatus[0] == 19) {
								}
								password = "";
							} else {
								success = true;
							}
						} else {
							success = false;
						}
						fileCounts.clear();
					}
					// The entry list is emptied after use; callers pass a new list each time.
					entries.clear();
				}
			} catch (Exception e) {
				success = false;
				ErrorLogger.logException(e);
			}
			return 0L;
		}

		/**
		 * Hides the progress and releases the wake lock first; a failure toast appears even when
		 * the task was also cancelled.
		 */
		protected void onExtractDone(Long counts) {
			super.onPostExecute(counts);
			progressContainer.setVisibility(View.GONE);
			releaseWakeLock();
			try {
				if (!success) {
					ToastUtil.showToastWithDuration(context, context.getString(R.string.failed_to_extract), Toast.LENGTH_SHORT);
				}
				if (isCancelled() || cancelled) {
					return;
				}
				if (!success) {
					return;
				}
				ErrorLogger.logInfo(TAG, "consumed time: " + (System.currentTimeMillis() - startTime) / 1000);
				ToastUtil.showToastWithDuration(context, context.getString(R.string.succeed_to_extract), Toast.LENGTH_SHORT);

				// A single-file run opens the file only if it was recorded and exists as a regular
				// file; a multi-entry run clears the selection and ends selection mode.
				if (singleFile && currentFile != null && currentFile.exists() && currentFile.isFile()) {
					openFile(currentFile);
				} else if (!singleFile) {
					currentAdapter.deselectAll();
					finishActionMode();
				}
				try {
					if (useCurrentFolderCheck.isChecked()) {
						needsRefresh = true;
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			} finally {
				running = false;
				cancelled = true;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A replacement task shares the lock, so it is kept while that task holds it.
			if (extractTask == null || extractTask == this) {
				releaseWakeLock();
			}
			progressContainer.setVisibility(View.GONE);
			running = false;
		}

		public void setEntries(ArrayList<FileEntry> entries) {
			this.entries = entries;
		}

		/**
		 * Sets the flag the UnEgg callbacks poll and asks the task to stop without interrupting
		 * its thread.
		 */
		public void cancelExtract() {
			if (!cancelled) {
				cancelled = true;
				cancel(false);
			}
		}

		public boolean isExtracting() {
			return running;
		}
	}

	/**
	 * Loads the listing for one folder: in the background it builds allEntries if empty and picks
	 * the direct children of the adapter's path, then publishList shows them on the UI thread.
	 */
	private class ListLoadTask extends CommonTask {
		GridView gridView;
		ListView listView;
		BrowserAdapter entryAdapter;

		public ListLoadTask(ListView listView, BrowserAdapter entryAdapter) {
			super();
			this.listView = listView;
			this.entryAdapter = entryAdapter;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressLayout.setVisibility(View.VISIBLE);
		}

		protected Void loadEntries(Void... params) {
			ArrayList<FileEntry> dirs = new ArrayList<FileEntry>();
			ArrayList<FileEntry> files = new ArrayList<FileEntry>();
			try {
				// set the background priority
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);

				try {
					// allEntries is built only once per dialog; later folders reuse it without
					// reading the archive again.
					String dirPath = entryAdapter.currentPath;
					if (allEntries.size() == 0) {
						buildEntryList();
					}
					int cnt = allEntries.size();
					for (int i = 0; i < cnt; i++) {
						if (entryAdapter.stopped) {
							break;
						}
						FileEntry entry = allEntries.get(i);
						String itemPath = entry.getPath();

						// At the root an item is a direct child when it has no separator, such as
						// "a.txt", or its only separator is the trailing one of a folder, such as
						// "docs/".
						if (dirPath.length() == 0) {
							// top
							if (itemPath.indexOf(File.separator, 0) == itemPath.length() - 1 || itemPath.lastIndexOf(File.separator) == -1) {
								if (!dirPath.equals(itemPath)) {
									if (entry.isDirectory()) {
										entry.setBasePath(dirPath);
										dirs.add(entry);
									} else {
										entry.setBasePath(dirPath);
										files.add(entry);
									}
								}
							}
						} else {
							// each folders
							if (!dirPath.endsWith(File.separator))
								dirPath += File.separator;
							// Inside "docs/" (length 5), "docs/x.txt" has its last separator at 4
							// and "docs/sub/" has its next separator at its last character, so
							// both are listed; "docs/sub/y.txt" matches neither test and is
							// skipped.
							int dirPathLen = dirPath.length();
							if (itemPath.startsWith(dirPath)) {
								if (itemPath.indexOf(File.separator, dirPathLen) == itemPath.length() - 1 || itemPath.lastIndexOf(File.separator) == dirPathLen - 1) {
									if (!dirPath.equals(itemPath)) {
										if (entry.isDirectory()) {
											entry.setBasePath(dirPath);
											dirs.add(entry);
										} else {
											entry.setBasePath(dirPath);
											files.add(entry);
										}
									}
								}
							}
						}
					}
					// Folders come first, then files, each in allEntries order.
					for (int i = 0; i < dirs.size(); i++) {
						entryAdapter.matchedEntries.add(dirs.get(i));
					}
					for (int i = 0; i < files.size(); i++) {
						entryAdapter.matchedEntries.add(files.get(i));
					}
					// Below the root a ".." row is inserted at the top, built from the parent
					// path; "docs/sub/" gives "docs" and "docs/" gives "".
					if (dirPath.length() > 0) {
						String parentPath = parentPath(dirPath);
						FileEntry record = new FileEntry(true, PARENT_DIR, parentPath);
						entryAdapter.matchedEntries.add(0, record);
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
					return null;
				}

				// A stopped adapter means the user navigated away, so the task is cancelled and
				// publishList skips the results.
				if (entryAdapter.stopped) {
					cancel(true);
				}
			} catch (Exception e) {
				entryAdapter.stopped = true;
				ErrorLogger.logException(e);
			}
			return null;
		}

		/**
		 * Select buttons are re-enabled even when the results are dropped, so they do not stay
		 * disabled after a superseded load.
		 */
		protected void publishList(Void param) {
			progressLayout.setVisibility(View.GONE);
			selectAllButton.setClickable(true);
			unselectAllButton.setClickable(true);

			if (entryAdapter.stopped || isCancelled())
				return;

			entryAdapter.visibleEntries.addAll(entryAdapter.matchedEntries);
			if (listView != null) {
				listView.setAdapter(entryAdapter);
			} else {
				gridView.setAdapter(entryAdapter);
			}
			entryAdapter.notifyDataSetChanged();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadEntries((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			publishList((Void) result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Builds allEntries from the archive listing; each record is split on "|" into path, used
		 * size, shown size and encryption flag, and missing parent folders are synthesized so
		 * every file has its folder chain in the list.
		 */
		private void buildEntryList() {
			allEntries.clear();
			String entryPath;
			String parentPath;
			ArrayList<String> parents = new ArrayList<String>();
			SortedSet<String> allFolders = new TreeSet<String>();

			String[] fileInfoList = UnEgg.getFileInfoListTask(archiveFile.getAbsolutePath());
			if (fileInfoList != null) {
				for (int n = 0; n < fileInfoList.length; n++) {
					if (entryAdapter.stopped)
						break;
					if (fileInfoList[n] == null || fileInfoList[n].length() == 0)
						continue;
					FileEntry fe = new FileEntry();
					// The index in the listing is stored as the entry's fileCount and later handed
					// to the extractor to select this entry.
					fe.fileCount = n;
					DelimitedTokenizer tokenizer = new DelimitedTokenizer(fileInfoList[n], "|");
					int ordinal = 0;
					String str;
					while (tokenizer.hasMore()) {
						str = tokenizer.nextToken();
						switch (ordinal) {
						case 0: // filename
							fe.setPath(str);
							break;
						case 1:
							fe.usedSize = NumberFormats.parseLongOrZero(str);
							break;
						case 2: // size shown in the list
							fe.totalSize = NumberFormats.parseLongOrZero(str);
							fe.label = Formatter.formatFileSize(context, fe.totalSize);
							break;
						case 3: // encrypted flag, 1 when set
							int bit = NumberFormats.parseIntOrZero(str);
							if (bit == 1) {
								fe.marked = true;
							} else {
								fe.marked = false;
							}
							break;
						}
						ordinal++;
					}
					// Walks up from the entry's parent until a known folder is met; for
					// "a/b/c.txt" with no folders yet it collects "a/b/" then "a/", which are
					// added in reverse so "a/" precedes "a/b/" and the file.
					parents.clear();
					parentPath = parentPath(fe.path);
					while (parentPath != null && parentPath.length() > 0) {
						entryPath = parentPath + "/";
						if (allFolders.contains(entryPath)) {
							break;
						} else {
							parents.add(entryPath);
						}
						parentPath = parentPath(entryPath);
					}
					if (parents.size() > 0) {
						for (int i = parents.size() - 1; i >= 0; i--) {
							FileEntry parentFe = new FileEntry(true, parents.get(i), "");
							allEntries.add(parentFe);
							allFolders.add(parents.get(i));
						}
					}
					allEntries.add(fe);
					// The entry's own path is added to the folder set as well, so an explicit "a/"
					// entry stops later walks and is not synthesized again.
					allFolders.add(fe.path);
				}
				if (!entryAdapter.stopped) {
					allFolders.clear();
					parents.clear();
				} else {
					allEntries.clear();
				}
			}
		}

		/**
		 * Drops a trailing separator, then cuts at the last one: "a/b/c.txt" gives "a/b", "a/"
		 * gives "", and a name without a separator gives "".
		 */
		private String parentPath(String path) {
			if (path.endsWith(File.separator)) {
				path = path.substring(0, path.length() - 1);
			}
			int idx = path.lastIndexOf(File.separator);
			if (idx != -1 && idx != path.length() - 1) {
				return path.substring(0, idx);
			} else {
				return "";
			}
		}
	}

	/**
	 * Matches file names against the query in the background and swaps the results into the search
	 * adapter on the UI thread; cancelled or superseded runs publish nothing.
	 */
	private class SearchTask extends CommonTask {
		private boolean cancelled;
		private boolean cancelWhenDone;

		public SearchTask() {
			super();
			cancelled = false;
			cancelWhenDone = false;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return doSearch((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			publishResults((Void) result);
		}

		/**
		 * Sets the flag the loop polls, then cancels the task with interruption; with
		 * cancelWhenDone true the results are dropped even if the loop had finished.
		 */
		public void cancelSearch(boolean cancelWhenDone) {
			this.cancelled = true;
			this.cancelWhenDone = cancelWhenDone;
			cancel(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dismissed) {
				cancelled = true;
				cancel(true);
			}
		}

		/**
		 * Matching is case-insensitive on the trimmed query and on the last path segment only, so
		 * "rep" matches "docs/report.txt" but "docs" does not; folders are skipped.
		 */
		protected Void doSearch(String... params) {
			if (dismissed)
				return null;
			try {
				searchAdapter.matchedEntries.clear();
				String searchText = params[0].trim().toLowerCase();
				// An empty query marks the run cancelled, which makes publishResults clear the
				// list.
				if (searchText == null || searchText.length() <= 0) {
					cancelled = true;
					return null;
				}

				for (int i = 0; i < allEntries.size(); i++) {
					if (dismissed)
						break;
					if (cancelled)
						break;
					FileEntry entry = allEntries.get(i);
					if (entry.directory)
						continue;

					String relativePath = "";
					int index = entry.relativePath.lastIndexOf("/");
					if (index >= 0 && entry.relativePath.length() > index + 1) {
						relativePath = entry.relativePath.substring(index + 1);
					} else {
						relativePath = entry.relativePath;
					}
					if (relativePath.toLowerCase().contains(searchText)) {
						searchAdapter.matchedEntries.add(allEntries.get(i));
					}
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
			return null;
		}

		/**
		 * Results are replaced as a whole, so the list never mixes entries from two queries.
		 */
		protected void publishResults(Void param) {
			super.onPostExecute(param);
			if (dismissed || isCancelled() || cancelWhenDone)
				return;
			if (cancelled) {
				searchAdapter.matchedEntries.clear();
			}
			searchAdapter.visibleEntries.clear();
			searchAdapter.visibleEntries.addAll(searchAdapter.matchedEntries);
			searchAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Debounces typing: any pending or running search is cancelled, the text is stored, and a
	 * single reused runnable starts a SearchTask 500 ms later with whatever text is current then.
	 */
	private synchronized void scheduleSearch(String text) {
		cancelSearch(true);

		if (searchRunnable == null) {
			searchRunnable = new Runnable() {
				@Override
				public void run() {
					// Synchronized on the dialog, like scheduleSearch and cancelSearch, so a task
					// cannot start while a cancel is in progress; dismissed stops it after onStop.
					synchronized (AlzPreviewDialog.this) {
						if (dismissed)
							return;
						searchTask = new SearchTask();
						searchTask.startTask(new String[]{searchText});
					}
				}
			};
		}
		searchText = text;
		filterEditText.postDelayed(searchRunnable, 500);
		searchPending.set(true);
	}

	/**
	 * Removes the pending delayed runnable and cancels any running task, so nothing from an
	 * earlier query reaches the list.
	 */
	private synchronized void cancelSearch(boolean joinThread) {
		if (searchRunnable != null) {
			filterEditText.removeCallbacks(searchRunnable);
		}
		if (searchTask != null) {
			searchTask.cancelSearch(joinThread);
			searchTask = null;
		}
		searchPending.set(false);
	}

}
