/*
 * Shows a full-screen dialog that lists an archive's contents as a browsable folder tree, lets the
 * user check entries or search them by file name, and extracts the checked entries through the
 * native Un7Zip engine. For some archive types it switches to UnRar when the 7-Zip listing fails
 * quickly. show() must set the archive fields before onCreate reads them. onCreate builds the
 * views and calls navigateTo(""), which starts an ArchiveListTask; that task parses the whole
 * archive into the shared fileEntries list once, then filters it by folder prefix into a fresh
 * DirectoryAdapter. Search queries are debounced into a SearchTask that filters the same list, and
 * ExtractTask extracts under a wake lock, showing two progress bars.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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

import decorder.scapDec.Un7Zip;
import decorder.scapDec.UnRar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.dalvero.zippertools.R;
import org.test.flashtest.archive.ArchiveCallback;
import org.test.flashtest.archive.ArchiveTask;
import org.test.flashtest.archive.RarExtractor;
import org.test.flashtest.archive.SevenZipListingExtractor;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.entries.FileEntry;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.serviceback.UnZipServiceManager;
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
 * Serves as the click listener for every button and checkbox wired in onCreate, and as its own
 * cancel listener, so onClick tells the sources apart by comparing the clicked view against the
 * stored view fields.
 */
public class SevenZipPreviewDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
	protected Context context;
	/**
	 * Also used as the tag of the wake lock created in acquireWakeLock.
	 */
	public final String TAG = "zipper:SevenZipPreviewDialog";
	private LayoutInflater inflater;
	private SimpleDateFormat dateFormat;

	private FileIcons fileIcons;
	private MediaEventReceiver mediaReceiver;
	/**
	 * Gets null on cancel, on the cancel button or on a storage event, and Boolean false when
	 * showListing rejects a failed listing; show() sets it before the dialog is shown.
	 */
	private TaskWithExtras<Boolean> resultCallback;
	/**
	 * Flat list of every entry in the archive, parsed once by loadListing or showRarListing and
	 * reused for every folder view and every search. Clearing it (charset change, onStop) makes
	 * the next ArchiveListTask read the archive again.
	 */
	private ArrayList<FileEntry> fileEntries;
	/**
	 * Numeric archive kind passed by the caller; many branches compare it with fixed codes to pick
	 * the charset spinner, the listing call, the extraction mode and the RAR fallback.
	 */
	public int archiveType;
	private File archiveFile;
	protected SearchView searchView;
	protected MenuItem searchMenuItem;

	private Toolbar toolbar;
	private ViewSwitcher viewSwitcher;
	private View pathInfoLayout;
	private ListView listView;
	private TextView emptyView;
	private ListView searchListView;
	private DirectoryAdapter directoryAdapter;
	private SearchResultAdapter searchAdapter;
	private HorizontalScrollView pathScrollView;
	private LinearLayout pathContainer;
	private TextView unzipFolderText;
	private Button unzipFolderButton;
	private ViewGroup unzipFolderLayout;
	private ViewGroup progressLayout;
	private ViewGroup progressContainer;
	private ViewGroup progressBackView;
	private TextView infoText1;
	private ProgressBar progressBar1;
	private TextView infoText2;
	private ProgressBar progressBar2;
	private Button okButton;
	private Button cancelButton;
	private ImageButton selectAllButton;
	private ImageButton unselectButton;
	private TextView charsetText;
	private Spinner charsetSpinner;

	/**
	 * Folder beside the archive, named from the archive name and made unique in the parent folder;
	 * used instead of outputDirectory while useCurrentFolderChk is checked.
	 */
	private File unzipTargetFile;
	/**
	 * Set by the first unhandled Back press so that the second one closes the dialog; any other
	 * key, item click or navigation resets it.
	 */
	private boolean backPressed;
	private CheckBox useCurrentFolderChk;
	private TextView useCurrentFolderTv;
	private ColorStateList defaultTextColors;
	private ViewGroup bottomOptLayout;
	/**
	 * Keyboard state the layout listener saw last, so bottomOptLayout changes visibility only on
	 * transitions.
	 */
	private boolean keyboardVisible;
	private int statusBarHeight;
	private View decorView;
	/**
	 * Working folder taken from the Pref_ZipPreview_WorkDir preference, or Temp under external
	 * storage when that preference is unset or not a writable directory.
	 */
	private File outputDirectory;

	/**
	 * Spinner position last acted on; onItemSelected compares against it so the programmatic
	 * initial selection does not reload the list.
	 */
	private int charsetIndex;
	private String charsetName;

	private SearchTask searchTask;
	private View filterInputLayout;
	private EditText filterEditText;
	private ImageView filterIcon;
	private ImageView filterDeleteIcon;

	/**
	 * Listings longer than this are parsed in raw engine order, without sorting or synthesized
	 * parent folders, and a row is kept only if its last field was reached.
	 */
	private final int listThreshold = 50000;

	/**
	 * Query last applied from the SearchView, so a submit that repeats the text of the last change
	 * does nothing.
	 */
	private String lastQuery = "";
	/**
	 * Query handed to the delayed search; SearchResultAdapter also highlights it in each row.
	 */
	private String pendingQuery = "";
	/**
	 * Set when a delayed search is posted and cleared by cancelSearch.
	 */
	private AtomicBoolean searchPending = new AtomicBoolean(false);
	protected ActionMode actionMode;

	private ExtractTask extractTask;
	private EntryListAdapter currentAdapter = null;
	/**
	 * Kept across listing and extraction runs; cleared after any failed extraction, so the next
	 * entry marked as locked prompts again.
	 */
	private String password = "";
	/**
	 * Once loadListing sets it, later listings and extractions go through UnRar instead of Un7Zip,
	 * and onStop also cancels UnRar.
	 */
	private boolean useRarFallback = false;
	/**
	 * Set in onStop; the delayed search, SearchTask and the encoding check test it so no work
	 * starts or shows results after the dialog has stopped.
	 */
	private boolean stopped = false;
	/**
	 * Set after a successful extraction into the folder beside the archive; onStop then posts one
	 * RefreshFileBrowser event and resets it.
	 */
	private boolean refreshNeeded = false;
	/**
	 * Chooses FULL_WAKE_LOCK over PARTIAL_WAKE_LOCK in acquireWakeLock; nothing in this class
	 * changes it from true.
	 */
	private boolean useFullWakeLock = true;
	/**
	 * Window soft-input mode saved in onCreate and restored in onStop.
	 */
	private int originalSoftInputMode = 0;
	private boolean lightTheme = false;
	private PowerManager.WakeLock wakeLock;
	private EncodingCheckerTask encodingChecker;

	private String title;

	/**
	 * Stores only the context and empty state; show() sets the archive fields afterwards, and the
	 * views are built later in onCreate.
	 */
	public SevenZipPreviewDialog(Context context) {
		super(context);
		this.context = context;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		fileEntries = new ArrayList<FileEntry>();
	}

	/**
	 * Reads archiveFile, archiveType, charsetName and title, so it depends on show() having set
	 * them before the dialog is shown. It binds every view, sets up the charset spinner,
	 * destinations, toolbar and listeners, and ends by listing the archive root.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lightTheme = ThemeUtils.isLightTheme(context);

		setContentView(R.layout.zipfile_browser_horz_address_dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		try {
			originalSoftInputMode = getWindow().getAttributes().softInputMode;
			// ADJUST_NOTHING keeps the window from resizing when the keyboard opens; the global
			// layout listener hides the bottom options instead.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		fileIcons = FileIcons.create(context);
		toolbar = (Toolbar) findViewById(R.id.toolBar);
		listView = (ListView) findViewById(R.id.listview);
		emptyView = (TextView) findViewById(R.id.emptyView);
		listView.setEmptyView(emptyView);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
		searchListView = (ListView) findViewById(R.id.searchListview);
		pathScrollView = (HorizontalScrollView) findViewById(R.id.pathHorzSv);
		pathContainer = (LinearLayout) findViewById(R.id.pathContainerLayout);
		pathInfoLayout = findViewById(R.id.pathInfoLayout);
		filterIcon = (ImageView)findViewById(R.id.filterIconIv);
		unzipFolderText = (TextView) findViewById(R.id.unzipFolderTv);
		unzipFolderButton = (Button) findViewById(R.id.unzipFolderBtn);
		unzipFolderLayout = (ViewGroup) findViewById(R.id.unzipFolderLayout);
		useCurrentFolderTv = (TextView)findViewById(R.id.useCurrentFolderTv);
		useCurrentFolderChk = (CheckBox)findViewById(R.id.useCurrentFolderChk);
		useCurrentFolderChk.setOnClickListener(this);
		defaultTextColors = useCurrentFolderTv.getTextColors();
		bottomOptLayout = (ViewGroup)findViewById(R.id.bottomOptLayout);
		progressLayout = (ViewGroup)findViewById(R.id.progressLayout);
		// Both overlays start hidden: ArchiveListTask shows progressLayout and ExtractTask shows
		// progressContainer.
		progressLayout.setVisibility(View.GONE);
		progressContainer = (ViewGroup) findViewById(R.id.progressContainer);
		progressContainer.setVisibility(View.GONE);
		progressBackView = (ViewGroup) findViewById(R.id.progressBackView);
		infoText1 = (TextView) findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar) findViewById(R.id.progress1);
		infoText2 = (TextView) findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar) findViewById(R.id.progress2);
		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button)findViewById(R.id.cancelBtn);
		selectAllButton = (ImageButton)findViewById(R.id.selectAllBtn);
		unselectButton = (ImageButton) findViewById(R.id.unSelectBtn);
		charsetText = (TextView)findViewById(R.id.charsetTv);
		charsetSpinner = (Spinner)findViewById(R.id.spinner);
		filterInputLayout = findViewById(R.id.filterInputLayout);
		filterInputLayout.setVisibility(View.GONE);
		filterEditText = (EditText) findViewById(R.id.filterEd);
		filterDeleteIcon = (ImageView) findViewById(R.id.filterDelIv);

		try {
			TypedValue typedValue = new TypedValue();
			// Paints the extraction overlay with the theme's window background so the list beneath
			// does not show through; if the attribute does not resolve, the default background
			// stays.
			boolean resolved = context.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
			if (resolved) {
				progressBackView.setBackgroundColor(typedValue.data);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}

		// Only archive types 80, 93 and 88 get a charset picker; for other types the label and
		// spinner are hidden and charsetName keeps the value passed to show().
		if (archiveType == 80 || archiveType == 93 || archiveType == 88) {
			final List<String> innerList = new ArrayList<String>();
			final ArrayAdapter<String> ad = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, innerList);
			ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Resources res = context.getResources();
			List<String> list = Arrays.asList(res.getStringArray(R.array.ftpencoding));
			innerList.addAll(list);
			charsetSpinner.setAdapter(ad);
			charsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Entry names are decoded with charsetName during listing, so a new charset
					// discards the parsed list and lists the root again; an open search is
					// collapsed because its results point into the old list.
					if (charsetIndex != position) {
						charsetIndex = position;
						charsetName = ZipPreference.extractInsideParentheses((String)charsetSpinner.getSelectedItem());
						fileEntries.clear();
						navigateTo("");
						if (isSearchExpanded()) {
							searchView.onActionViewCollapsed();
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			// Preselects the first encoding whose text contains charsetName, or position 0 if none
			// does. charsetIndex is set to the same position first, so the listener ignores this
			// selection.
			int startIndex = 0;
			for (int i=0; i<list.size(); i++) {
				String s = list.get(i);
				if (s.contains(charsetName)) {
					startIndex = i;
					break;
				}
			}
			charsetIndex = startIndex;
			charsetSpinner.setSelection(startIndex);
		} else {
			charsetText.setVisibility(View.GONE);
			charsetSpinner.setVisibility(View.GONE);
		}
		// The Temp fallback is used when the saved folder is missing, is not a directory or is not
		// writable; the fallback itself is not checked here.
		String savePath = PreferenceStore.getStringOrNull(context, "Pref_ZipPreview_WorkDir");
		if (savePath == null || savePath.length() == 0) {
			savePath = Environment.getExternalStorageDirectory() + "/Temp";
		} else {
			File savePathFile = new File(savePath);
			if (savePathFile.exists() == false || savePathFile.isDirectory() == false || savePathFile.canWrite() == false) {
				savePath = Environment.getExternalStorageDirectory() + "/Temp";
			}
		}
		outputDirectory = new File(savePath);
		unzipFolderText.setText(outputDirectory.getAbsolutePath());
		setupListViews();

		if(lightTheme) {
			selectAllButton.setImageResource(R.drawable.selectall_48_black);
			unselectButton.setImageResource(R.drawable.deselect_48_black);
		}
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		unselectButton.setOnClickListener(this);
		unzipFolderButton.setOnClickListener(this);
		pathInfoLayout.setOnClickListener(this);
		
		toolbar.setTitle(title);
		setupToolbar();
		
		// The folder-beside-archive target takes the archive name through
		// ArchiveNames.stripExtension, and FileUtils2.generateUniqueName makes it unique inside
		// the archive's parent folder.
		unzipTargetFile = archiveFile.getParentFile();
		String fileName = FileUtils2.generateUniqueName(ArchiveNames.stripExtension(archiveFile.getName()), unzipTargetFile);
		unzipTargetFile = new File(unzipTargetFile, fileName);
		// AppSettings.muted holds the checkbox state. The accent colour marks the active
		// destination and the other gets the default colour; onClick repeats the same rule when
		// the box is toggled.
		useCurrentFolderChk.setChecked(AppSettings.getInstance().muted);
		if (AppSettings.getInstance().muted) {
			useCurrentFolderTv.setTextColor(ColorUtils.getAccentColorFromAttr(context, 0xFF80BF00));
			unzipFolderText.setTextColor(defaultTextColors);
		} else {
			unzipFolderText.setTextColor(ColorUtils.getAccentColorFromAttr(context, 0xFF80BF00));
			useCurrentFolderTv.setTextColor(defaultTextColors);
		}
		useCurrentFolderTv.setText(unzipTargetFile.getAbsolutePath());
		useCurrentFolderTv.setSelected(true);

		// The media receiver and the layout listener registered here are both removed in onStop.
		mediaReceiver = new MediaEventReceiver();
		context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
		registerLayoutListener();
		setOnCancelListener(this);
		navigateTo("");
	}
	
	/**
	 * The unzip menu item simply clicks okButton, so the menu and the button share one
	 * confirmation flow; the SearchView callbacks switch search mode on and off.
	 */
	private void setupToolbar() {
		if(lightTheme) {
			toolbar.setBackgroundColor(0xFFEBEBEB);
		}
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch(item.getItemId()) {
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
				applyQuery(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				applyQuery(newText);
				return true;
			}

			// Text changes and submits both end here. A changed query ends selection mode and
			// shows the result list, or the folder list when the query is empty, then schedules a
			// debounced search.
			private void applyQuery(String query) {
				String query2 = query.toString();
				if (!query2.equals(lastQuery)) {
					lastQuery = query2;
					finishSelectionMode();
					if (TextUtils.isEmpty(query2)) {
						setSearchMode(false);
					} else {
						setSearchMode(true);
					}
					scheduleSearch(query2);
				}
			}
		});
        // Collapsing the search action view returns to the folder list; expanding it only logs.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
        		ErrorLogger.logInfo("ZipPreViewDialog", "onMenuItemActionExpand " + item.getItemId());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
        		ErrorLogger.logInfo("ZipPreViewDialog", "onMenuItemActionCollapse " + item.getItemId());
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
	 * Creates the first root adapter (navigateTo replaces it) and wires taps and long presses for
	 * both lists. While selection mode is on, a tap toggles a check; otherwise it opens a folder
	 * or offers to extract one file and open it. A long press toggles the check and starts
	 * selection mode.
	 */
	private void setupListViews() {
		directoryAdapter = new DirectoryAdapter("");
		currentAdapter = directoryAdapter;
		listView.setAdapter(directoryAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				backPressed = false;
				// Uses the directoryAdapter field rather than the listener's argument; navigateTo
				// swaps that field each time the folder changes.
				if (directoryAdapter.getCount() > 0) {
					final FileEntry entry = directoryAdapter.getItem(position);
					if (entry != null) {
						if (!directoryAdapter.handleItemClick(entry)) {
							if (entry.directory) {
								// The ".." row stores the parent folder as its base path, so
								// navigating to getBasePath() moves up one level.
								if ("..".equals(entry.path)) {
									navigateTo(entry.getBasePath());
								} else {
									navigateTo(entry.path);
								}
							} else {
								// The prompt shows the destination the checkbox selects at that
								// moment; ExtractTask checks the box again when it starts.
								String targetDirectory = useCurrentFolderChk.isChecked() ? unzipTargetFile.getAbsolutePath() : outputDirectory.getAbsolutePath();
								String msg = context.getString(R.string.extract_and_run) + "\n("
										+ String.format(context.getString(R.string.unzipped_folder_is), targetDirectory) + ")";
								DialogHelper.showYesNoDialogSimple(context, context.getString(R.string.confirm), msg, new TaskWithExtras() {
									@Override
									public void run(Object o) {
										onConfirmed((Boolean) o);
									}

									public void onConfirmed(Boolean confirmed) {
										if (confirmed != null && confirmed) {
											// Only one extraction runs at a time, so a running
											// task is cancelled before a new one starts.
											if (extractTask != null) {
												extractTask.cancelTask();
												extractTask = null;
											}
											// An entry marked as locked with no stored password
											// asks for one first, and askPasswordAndExtract starts
											// the task; ExtractTask(true) opens the extracted file
											// when it finishes.
											if (entry.marked && TextUtils.isEmpty(password)) {
												ArrayList<FileEntry> list = new ArrayList<FileEntry>();
												list.add(entry);
												askPasswordAndExtract(list, true);
											} else {
												ArrayList<FileEntry> list = new ArrayList<FileEntry>();
												list.add(entry);
												extractTask = new ExtractTask(true);
												extractTask.setEntries(list);
												extractTask.startTask(new Void[] { (Void) null });
											}
										}
									}
								});
							}
						}
					}
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if(directoryAdapter == null)
					return true;
				FileEntry entry = directoryAdapter.getItem(position);
				if(entry != null)
					directoryAdapter.toggleSelection(entry);
				return true;
			}
		});
		searchAdapter = new SearchResultAdapter();
		searchListView.setAdapter(searchAdapter);
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				backPressed = false;
				if (searchAdapter.getCount() > 0) {
					final FileEntry entry = searchAdapter.getItem(position);
					if (entry != null) {
						if (!searchAdapter.handleItemClick(entry)) {
								// Search results never include folders, so there is no navigation
								// branch here.
								String targetDirectory = useCurrentFolderChk.isChecked() ? unzipTargetFile.getAbsolutePath() : outputDirectory.getAbsolutePath();
								String msg = context.getString(R.string.extract_and_run) + "\n("
										+ String.format(context.getString(R.string.unzipped_folder_is), targetDirectory) + ")";
								DialogHelper.showYesNoDialogSimple(context, context.getString(R.string.confirm), msg, new TaskWithExtras() {
									@Override
									public void run(Object o) {
										onConfirmed((Boolean) o);
									}

									public void onConfirmed(Boolean confirmed) {
										if (confirmed != null && confirmed) {
											if (extractTask != null) {
												extractTask.cancelTask();
												extractTask = null;
											}
											if (entry.marked && TextUtils.isEmpty(password)) {
												ArrayList<FileEntry> list = new ArrayList<FileEntry>();
												list.add(entry);
												askPasswordAndExtract(list, true);
											} else {
												ArrayList<FileEntry> list = new ArrayList<FileEntry>();
												list.add(entry);
												extractTask = new ExtractTask(true);
												extractTask.setEntries(list);
												extractTask.startTask(new Void[] { (Void) null });
											}
										}
									}
								});
						}
					}
				}
			}
		});
		searchListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if(searchAdapter == null)
					return true;
				FileEntry entry = searchAdapter.getItem(position);
				if(entry != null)
					searchAdapter.toggleSelection(entry);
				return true;
			}
		});
	}

	/**
	 * Flags the dialog stopped and cancels the queued search and both native engines (UnRar only
	 * when the fallback is active). It then stops extraction and both adapters, drops the parsed
	 * list, removes the receiver and layout listener, restores the soft-input mode, and posts a
	 * browser refresh if one is pending.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stopped = true;
		cancelSearch(true);
		try {
			// Engine errors during teardown are swallowed so the remaining cleanup still runs.
			Un7Zip.clearListener();
			Un7Zip.cancelTask();
		} catch (Exception e) {
		}
		try {
			if (useRarFallback) {
				UnRar.clearListener();
				UnRar.cancelTask();
			}
		} catch (Exception e) {
		}
		if (extractTask != null) {
			extractTask.cancelTask();
			extractTask = null;
		}
		if (directoryAdapter != null) {
			directoryAdapter.stop(true);
		}
		if (searchAdapter != null) {
			searchAdapter.stop(true);
		}
		fileEntries.clear();
		if (mediaReceiver != null) {
			// Nulling the receiver keeps a second onStop from unregistering it twice.
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
		try {
			getWindow().setSoftInputMode(originalSoftInputMode);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		unregisterLayoutListener();
		if (refreshNeeded) {
			refreshNeeded = false;
			EventBusHelper.postEvent(new EventBusHelper.BusEvent(EventBusHelper.EventType.RefreshFileBrowser));
		}
	}

	/**
	 * Stops loading in both adapters and reports null to the caller.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (directoryAdapter != null) {
			directoryAdapter.stop(true);
		}
		if (searchAdapter != null) {
			searchAdapter.stop(true);
		}
		resultCallback.run(null);
	}

	@Override
	public void onClick(View view) {
		if (okButton == view) {
			// With nothing listed in the visible adapter, OK does nothing.
			if (currentAdapter == null || currentAdapter.getCount() == 0)
				return;

			// With no checked entry a notice is shown; otherwise a yes/no prompt that names the
			// destination comes before extraction.
			boolean hasSelection = currentAdapter.countChecked() > 0;
			if(!hasSelection) {
				DialogHelper.showConfirmDialogRes(context, R.string.notice, R.string.no_selected_file, new TaskWithExtras() {
					@Override
					public void run(Object o) {
						onConfirmed((Boolean) o);
					}

					public void onConfirmed(Boolean confirmed) {
					}
				});
			} else {
				String targetDirectory = useCurrentFolderChk.isChecked() ? unzipTargetFile.getAbsolutePath() : outputDirectory.getAbsolutePath();
				String msg = context.getString(R.string.want_to_extract_checked_file) + "\n("
						+ String.format(context.getString(R.string.unzipped_folder_is), targetDirectory) + ")";
				DialogHelper.showYesNoDialogSimple(context, context.getString(R.string.confirm), msg, new TaskWithExtras() {
					@Override
					public void run(Object o) {
						onConfirmed((Boolean) o);
					}

					public void onConfirmed(Boolean confirmed) {
						if (confirmed != null && confirmed) {
							// For type 80, the charset chosen in the spinner becomes the stored
							// zip encoding, written to both AppSettings and PreferenceStore, but
							// only when it differs from the current one.
							if (archiveType == 80) {
								String newCharset = ZipPreference.extractInsideParentheses((String)charsetSpinner.getSelectedItem());
								if (newCharset.equals(AppSettings.getInstance().charset) == false) {
									charsetName = newCharset;
									AppSettings.getInstance().charset = charsetName;
									PreferenceStore.getInstance().setZipEncoding(context, AppSettings.getInstance().charset);
								}						
							}
							if (extractTask != null) {
								extractTask.cancelTask();
								extractTask = null;
							}

							ArrayList<FileEntry> list = new ArrayList<FileEntry>();
							boolean hasPassword = false;
							// Collects the checked rows of the visible adapter in list order; if
							// any of them is marked as locked and no password is stored, the
							// password prompt starts the task instead.
							for (int i = 0; i < currentAdapter.getCount(); i++) {
								FileEntry e = currentAdapter.getItem(i);
								if (e != null && e.checked) {
									list.add(e);
									if (!hasPassword && e.marked) {
										hasPassword = true;
									}
								}
							}

							if (list.size() > 0) {
								if (hasPassword && TextUtils.isEmpty(password)) {
									askPasswordAndExtract(list, false);
								} else {
									extractTask = new ExtractTask(false);
									extractTask.setEntries(list);
									extractTask.startTask(new Void[] { (Void) null });
								}
							}
						}
					}
				});
			}
		} else if (cancelButton == view) {
			// Cancel reports null to the caller before dismissing.
			resultCallback.run(null);
			dismiss();
		} else if (selectAllButton == view) {
			if (currentAdapter != null) {
				// Select-all also opens selection mode with its counter; deselect closes it.
				currentAdapter.checkAll();
				startSelectionMode(currentAdapter);
			}
		} else if (unselectButton == view) {
			if (currentAdapter != null) {
				currentAdapter.uncheckAll();
				finishSelectionMode();
			}
		} else if (unzipFolderButton == view) {
			// A chosen folder must exist, be a directory and be readable. It then becomes
			// outputDirectory and is saved as the working-folder preference; otherwise a toast
			// reports the folder as unusable.
			String folderPath = outputDirectory.getAbsolutePath();
			CmdBrowserDialog.show(context, context.getString(R.string.fav_select_folder), folderPath, 4, "", new File("/"), false,
					new TaskWithExtras() {
						@Override
						public void run(Object o) {
							onDirectoryChosen((String[]) o);
						}

						public void onDirectoryChosen(String[] paths) {
							if (paths != null && paths.length >= 1) {
								File f = new File(paths[0]);
								if (f.exists() && f.isDirectory() && f.canRead()) {
									unzipFolderText.setText(paths[0]);
									outputDirectory = f;
									PreferenceStore.setString(context, "Pref_ZipPreview_WorkDir", paths[0]);
								} else {
									ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
								}
							}
						}
					});
		} else if (view == pathInfoLayout) {
			// the path bar itself has no action
		} else if (view == filterDeleteIcon) {
			filterEditText.setText("");
		} else if (view == useCurrentFolderChk) {
			AppSettings.getInstance().muted = useCurrentFolderChk.isChecked();
			if (AppSettings.getInstance().muted) {
				useCurrentFolderTv.setTextColor(ColorUtils.getAccentColorFromAttr(context, 0xFF80BF00));
				unzipFolderText.setTextColor(defaultTextColors);
			} else {
				unzipFolderText.setTextColor(ColorUtils.getAccentColorFromAttr(context, 0xFF80BF00));
				useCurrentFolderTv.setTextColor(defaultTextColors);
			}
		}
	}

	/**
	 * Switches the ViewSwitcher between the folder list (child 0) and the search results (child
	 * 1), acting only when the displayed child changes. Each switch unchecks the old adapter and
	 * makes the other one current, so OK and select-all work on the visible list. Leaving search
	 * also collapses the SearchView, clears lastQuery and cancels any queued search.
	 */
	private synchronized void setSearchMode(boolean searchMode) {
		if (searchMode) {
			if (viewSwitcher.getDisplayedChild() != 1) {
				viewSwitcher.setDisplayedChild(1);
				searchListView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				if (currentAdapter != null) {
					currentAdapter.uncheckAll();
				}
				currentAdapter = searchAdapter;
			}
		} else {
			if (viewSwitcher.getDisplayedChild() != 0) {
				if (isSearchExpanded()) {
					searchView.onActionViewCollapsed();
				}
				viewSwitcher.setDisplayedChild(0);
				searchListView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				lastQuery = "";
				cancelSearch(true);
				if (currentAdapter != null) {
					currentAdapter.uncheckAll();
				}
				currentAdapter = directoryAdapter;
			}
		}
	}

	private synchronized boolean isSearchExpanded() {
		return (searchView != null && !searchView.isIconified());
	}

	/**
	 * A non-empty answer is stored as the password and starts a new ExtractTask for the given
	 * entries; an empty answer clears the password and only shows a toast, so nothing is
	 * extracted.
	 */
	private void askPasswordAndExtract(final ArrayList<FileEntry> entry, final boolean afterExecute) {
		String msg = context.getString(R.string.msg_inputpassword) + "\n" + context.getString(R.string.msg_archive_file_is_protected_password);
		DialogHelper.showTextInputDialog(context, context.getString(R.string.title_inputpassword), msg, "", "", true, new TaskWithExtras() {
			@Override
			public void run(Object o) {
				onPasswordEntered((String) o);
			}

			public void onPasswordEntered(String input) {
				try {
					if (TextUtils.isEmpty(input)) {
						password = "";
						ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
					} else {
						password = input;
						extractTask = new ExtractTask(afterExecute);
						extractTask.setEntries(entry);
						extractTask.startTask(new Void[] { (Void) null });
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
		});
	}

	/**
	 * Used when a listing needs a password: a non-empty answer is stored and the root is listed
	 * again (fileEntries is still empty, so the archive is re-read); an empty answer leaves the
	 * list empty.
	 */
	private void promptPasswordAndSearch() {
		String msg = context.getString(R.string.msg_inputpassword) + "\n" + context.getString(R.string.msg_archive_file_is_protected_password);
		DialogHelper.showTextInputDialog(context, context.getString(R.string.title_inputpassword), msg, "", "", true, new TaskWithExtras() {
			@Override
			public void run(Object o) {
				onPasswordEntered((String) o);
			}

			public void onPasswordEntered(String input) {
				try {
					if (TextUtils.isEmpty(input)) {
						ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
					} else {
						password = input;
						navigateTo("");
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
		});
	}

	/**
	 * Any key other than Back cancels a pending second-press close.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode != KeyEvent.KEYCODE_BACK) {
			backPressed = false;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Back is handled in this order: cancel a running extraction, collapse search, end selection
	 * mode, go up when the first row is "..", then show a toast once. Only a second Back, when
	 * none of these apply, reaches the default handler and closes the dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (extractTask != null && extractTask.isRunning()) {
				extractTask.cancelTask();
				extractTask = null;
				return true;
			} else {
				if(isSearchExpanded()) {
					searchView.onActionViewCollapsed();
					return true;
				}
				if (finishSelectionMode()) {
					return true;
				}
				// Row 0 is ".." only below the root, because loadEntries inserts it at index 0
				// when the prefix is not empty.
				if (directoryAdapter.getCount() > 0) {
					FileEntry entry = directoryAdapter.getItem(0);
					if (entry != null && "..".equals(entry.path)) {
						navigateTo(entry.getBasePath());
						return true;
					}
				}
				if (backPressed == false) {
					backPressed = true;
					ToastUtil.showToastResWithDuration(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Takes an archive-relative folder such as "docs/img/", or "" for the root. The old adapter is
	 * stopped so its loading loop exits, then the breadcrumb is rebuilt and a new empty adapter is
	 * installed and filled by an ArchiveListTask. The select buttons stay unclickable until
	 * showListing turns them back on.
	 */
	public void navigateTo(String directory) {
		backPressed = false;
		if (directoryAdapter != null) {
			directoryAdapter.stop(true);
		}
		selectAllButton.setClickable(false);
		unselectButton.setClickable(false);
		try {
			// The breadcrumb always gets a leading slash: "docs/img/" is shown as "/docs/img/".
			updateAddressBar(!directory.startsWith("/") ? "/" + directory : directory);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		directoryAdapter = new DirectoryAdapter(directory);
		currentAdapter = directoryAdapter;
		listView.setAdapter(directoryAdapter);
		new ArchiveListTask(listView, directoryAdapter).startTask(new Void[] { (Void) null });
	}

	/**
	 * Splits the path at "/" and adds one clickable item per level. Non-empty tokens become
	 * cumulative paths such as /docs and then /docs/img. An empty token seen before any item adds
	 * the root "/", and if no item was added at all the root is added anyway.
	 */
	private void updateAddressBar(String directory) {
		pathContainer.removeAllViews();
		List<File> pathList = new ArrayList<File>();
		if (directory.length() > 0) {
			DelimitedTokenizer dt = new DelimitedTokenizer(directory, "/");
			StringBuilder buf = new StringBuilder();
			while (dt.hasMoreTokens()) {
				String token = dt.advanceToken();
				if (StringUtils.isNotEmpty(token)) {
					if (buf.length() > 0) {
						pathList.add(new File(buf + "/" + token));
					} else {
						pathList.add(new File(token));
					}
				} else {
					if (pathList.size() == 0) {
						pathList.add(new File("/"));
					}
				}
				buf.append("/" + token);
			}
		}
		if (pathList.size() == 0) {
			pathList.add(new File("/"));
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < pathList.size(); i++) {
			File path = pathList.get(i);
			View layout = inflater.inflate(R.layout.file_browser_include_address_item, null);

			ImageView rightArrowIv = (ImageView) layout.findViewById(R.id.rightArrowIv);
			ImageView iconIv = (ImageView) layout.findViewById(R.id.iconIv);
			TextView nameTv = (TextView) layout.findViewById(R.id.nameTv);

			// File("/") has an empty name, so the root item shows its path "/" instead.
			String name = path.getName();
			if (TextUtils.isEmpty(name)) {
				name = path.getPath();
			}
			nameTv.setText(name);
			iconIv.setVisibility(View.GONE);
			// The first item has no arrow in front of it, and the last item is coloured as the
			// current folder.
			if (i == 0) {
				rightArrowIv.setVisibility(View.GONE);
			}

			layout.setTag(path);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Turns the stored File back into archive form by dropping the leading slash
					// and adding a trailing one, so "/docs" becomes "docs/" and "/" becomes "",
					// the root.
					if (v.getTag() != null && v.getTag() instanceof File) {
						File file = (File) v.getTag();
						String path = file.getPath();
						if (path.startsWith("/")) {
							path = path.substring(1);
						}
						if (path.length() > 0) {
							if (path.endsWith("/") == false) {
								path += "/";
							}
						}
						navigateTo(path);
					}
				}
			});
			if (i == pathList.size() - 1) {
				nameTv.setTextColor(0xFF3C9B6F);
			}
			ViewUtil.setViewSelector(layout, getContext());
			pathContainer.addView(layout);
		}
		// 스크롤 가장 오른쪽으로 이동하기
		pathScrollView.post(new Runnable() {
			@Override
			public void run() {
				pathScrollView.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	/**
	 * Refuses to open while the unzip service reports that it is bound and ready; it shows a toast
	 * and returns null. Otherwise it sets the archive fields before show(), because onCreate reads
	 * them, and returns the shown dialog.
	 */
	public static SevenZipPreviewDialog show(final Context context, String title, File archiveFile, int archiveType, String charsetName, TaskWithExtras<Boolean> resultCallback) {
		try {
			if(UnZipServiceManager.getInstance() != null 
					&& UnZipServiceManager.getInstance().isBound() 
					&& UnZipServiceManager.getInstance().isReady()) {
				ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_doing_archive_work_do_it_again_afterward), Toast.LENGTH_LONG);
				return null;
			}
		} catch(Exception e) {
			ErrorLogger.logException(e);
		}
		
		SevenZipPreviewDialog dlg = new SevenZipPreviewDialog(context);
		dlg.supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		dlg.resultCallback = resultCallback;
		dlg.archiveFile = archiveFile;
		dlg.archiveType = archiveType;
		dlg.charsetName = charsetName;
		dlg.title = title;
		dlg.show();
		return dlg;
	}

	/**
	 * Creates the lock once and makes it non-reference-counted, so repeated acquires are undone by
	 * one release. ExtractTask acquires it in its constructor and releases it on finish or cancel.
	 */
	private synchronized void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (useFullWakeLock) {
				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
			} else {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			}
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	/**
	 * The lock is dropped after release, so the next acquire creates a new one.
	 */
	private synchronized void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Listens for storage eject, removal, unmount and share broadcasts on file URIs while the
	 * dialog is registered.
	 */
	private class MediaEventReceiver extends BroadcastReceiver {
		public IntentFilter createFilter() {
			IntentFilter f = new IntentFilter();
			f.addAction("android.intent.action.MEDIA_EJECT");
			f.addAction("android.intent.action.MEDIA_REMOVED");
			f.addAction("android.intent.action.MEDIA_UNMOUNTED");
			f.addAction("android.intent.action.MEDIA_SHARED");
			f.addDataScheme("file");
			return f;

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			ErrorLogger.logDebug("ZipPreViewDialog", "Received MEDIA event: " + intent);
			// Acts only while the dialog is showing and its owning Activity is not finishing; a
			// failing dismiss is logged, and the caller still gets null.
			if (isShowing()) {
				Context owner = SevenZipPreviewDialog.this.context;
				if (owner == null || !(owner instanceof Activity) || !((Activity) owner).isFinishing()) {
					try {
						dismiss();
					} catch (Exception e) {
						ErrorLogger.logException(e);
					}
					resultCallback.run(null);
				}
			}
		}
	}

	/**
	 * Caches the status-bar height used by the keyboard check and removes any earlier registration
	 * first, so the listener is attached only once.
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

	private void unregisterLayoutListener() {
		if (decorView != null) {
			// removeOnGlobalLayoutListener exists from Jelly Bean on; older releases only have the
			// deprecated name.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			} else {
				decorView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
			}
		}
	}

	// hides the bottom options while the soft keyboard takes a quarter of the screen or more
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			View view = decorView;
			try {
				if (view != null) {
					Rect rect = new Rect();
					decorView.getWindowVisibleDisplayFrame(rect);
					// The status bar counts as visible height. Example: a 2000 px screen, a 50 px
					// status bar and a visible frame from 50 to 1200 give 1200; 2000 − 1200 = 800
					// > 500, so the keyboard counts as shown.
					int displayHeight = rect.bottom - (rect.top - statusBarHeight);
					int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
					boolean keyboardVisible = screenHeight - displayHeight > screenHeight / 4;
					if (SevenZipPreviewDialog.this.keyboardVisible != keyboardVisible) {
						if (keyboardVisible) {
							bottomOptLayout.setVisibility(View.GONE);
						} else {
							bottomOptLayout.setVisibility(View.VISIBLE);
						}
					}

					SevenZipPreviewDialog.this.keyboardVisible = keyboardVisible;
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
	};

	/**
	 * Starts an action mode on the toolbar only when none is open; the mode has no menu items,
	 * only a "checked/total" title. However the mode ends, the adapter it was started for is
	 * unchecked.
	 */
	protected void startSelectionMode(final EntryListAdapter adapter) {
		if (actionMode == null) {
			toolbar.startActionMode(new ActionMode.Callback() {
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
						adapter.uncheckAll();
					}
				}
			});
		}
		if (adapter != null) {
			updateSelectionTitle(adapter.countChecked());
		}
	}

	/**
	 * Returns true only when a mode was open, which lets onKeyDown consume the Back press.
	 */
	private boolean finishSelectionMode() {
		boolean finished = false;
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
			if (currentAdapter != null) {
				currentAdapter.uncheckAll();
			}
			finished = true;
		}
		return finished;
	}

	/**
	 * The title reads, for example, "3/12": checked entries over every row of the current adapter,
	 * folders and ".." included.
	 */
	private void updateSelectionTitle(int count) {
		if (actionMode != null) {
			if (currentAdapter != null) {
				actionMode.setTitle(count + "/" + currentAdapter.getCount());
			} else {
				actionMode.setTitle("");
			}
		}
	}

	/**
	 * Background loader for one folder view. It fills fileEntries from the archive when the list
	 * is empty, then copies the direct children of the adapter's base path into adapter.staging;
	 * showListing on the UI thread moves staging into the visible items.
	 */
	private class ArchiveListTask extends CommonTask {
		/**
		 * Result of the last native listing call; showListing asks for a password when it is 20 or
		 * 21.
		 */
		int resultCode = 0;
		/**
		 * Raw "|"-separated rows the engine delivers through its onFiles callback.
		 */
		String[] listing = null;
		ListView listView;
		DirectoryAdapter adapter;

		@Override
		protected Object doInBackground(Object[] params) {
			return loadEntries((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showListing((Long) result);
		}

		public ArchiveListTask(ListView lv, DirectoryAdapter ad) {
			listView = lv;
			adapter = ad;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressLayout.setVisibility(View.VISIBLE);
		}

		/**
		 * Returns resultCode for showListing. Folders come before files, each group in fileEntries
		 * order, and below the root a ".." row is put first.
		 */
		protected Long loadEntries(Void... params) {
			ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
			ArrayList<FileEntry> dirEntries = new ArrayList<FileEntry>();
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);

				try {
					String prefix = adapter.basePath;
					// fileEntries is shared by every adapter, so the archive is read once until a
					// charset or password change clears it. A listing stopped midway is discarded
					// so the next load starts over.
					if (fileEntries.size() == 0) {
						loadListing();
						if (adapter.stopped) {
							fileEntries.clear();
							cancel(true);
							return Long.valueOf(resultCode);
						}
					}

					int len = fileEntries.size();
					for (int i = 0; i < len && !adapter.stopped; i++) {
						FileEntry entry = fileEntries.get(i);
						String entryPath = entry.getPath();
						if (prefix.length() == 0) {
							// At the root an entry is listed when it has no separator, or its only
							// separator is its last character: "a.txt" and "docs/" qualify,
							// "docs/a.txt" and "docs/x/" do not.
							if ((entryPath.indexOf(File.separator, 0) == entryPath.length() - 1 || entryPath.lastIndexOf(File.separator) == -1)) {
								if (prefix.equals(entryPath)) {

								} else {
									entry.setBasePath(prefix);
									if (entry.isDirectory()) {
										dirEntries.add(entry);
									} else
										entries.add(entry);
								}
							}
						} else {
							if (prefix.endsWith(File.separator) == false) {
								prefix += File.separator;
							}
							int plen = prefix.length();
							// With prefix "docs/" (length 5), "docs/img/" qualifies because its
							// next separator, at 8, is its last character. "docs/a.txt" qualifies
							// because its last separator, at 4, ends the prefix. "docs/img/b.png"
							// fails both tests, and "docs/" itself is skipped by the equality
							// test.
							if (entryPath.startsWith(prefix) && (entryPath.indexOf(File.separator, plen) == entryPath.length() - 1 || entryPath.lastIndexOf(File.separator) == plen - 1)) {
								if (prefix.equals(entryPath)) {

								} else {
									// The base path records the folder the entry was listed under.
									entry.setBasePath(prefix);
									if (entry.isDirectory()) {
										dirEntries.add(entry);
									} else
										entries.add(entry);
								}
							}
						}
					}

					for (int i = 0; i < dirEntries.size(); i++) {
						adapter.staging.add(dirEntries.get(i));
					}
					for (int i = 0; i < entries.size(); i++) {
						adapter.staging.add(entries.get(i));
					}
					if (prefix.length() > 0) {
						// For prefix "docs/img/" parentPath gives "docs"; tapping ".." calls
						// navigateTo("docs"), and the next load appends the separator.
						String prevPath = parentPath(prefix);
						FileEntry entry = new FileEntry(true, ".." , prevPath);
						adapter.staging.add(0, entry);
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
					return Long.valueOf(resultCode);
				}
				if (adapter.stopped) {
					cancel(true);
					return Long.valueOf(resultCode);
				}
			} catch (Exception e) {
				// A failure marks the adapter stopped, so showListing shows nothing.
				adapter.stopped = true;
				ErrorLogger.logException(e);
			}
			return Long.valueOf(resultCode);
		}

		/**
		 * Opens the archive with SevenZipListingExtractor and collects the rows through an Un7Zip
		 * listener. Type 86 lists with the password, types other than 82, 92 and 128 list with
		 * charsetName, and 82/92/128 list with the password unless the RAR fallback is already on.
		 * If that last call returns 20, the method returns at once and leaves fileEntries empty
		 * for the password prompt.
		 */
		private void loadListing() {
			fileEntries.clear();
			listing = null;
			final ArrayList<String> hier = new ArrayList<String>();
			final HashSet<String> checkedHier = new HashSet<String>();

			SevenZipListingExtractor ex = new SevenZipListingExtractor();
			ex.outputDir = archiveFile.getParentFile().getAbsolutePath();
			try {
				if (!ex.openArchive(archiveFile.getAbsolutePath())) {
					ErrorLogger.logDebug("Zipper", "7Zip 파일 목록 조회 실패");
					return;
				}
				Un7Zip.clearListener();
				// Of the callbacks, only onFiles stores anything: it keeps the rows and cancels
				// the engine task if the adapter was stopped meanwhile.
				Un7Zip.addListener(new ArchiveCallback() {
					@Override
					public void onFile(String file) {
					}

					@Override
					public void onMessage(String msg) {
					}

					@Override
					public void onProgress(int perc) {
					}

					@Override
					public void onError(int error) {
					}

					@Override
					public void onFiles(String[] files) {
						listing = files;
						if (adapter.stopped) {
							Un7Zip.cancelTask();
						}
					}
				});
				long startTime = System.currentTimeMillis();
				resultCode = 0;
				if (archiveType == 86) {
					resultCode = ex.listWithPassword(ArchiveTask.MODE_ALL, password);
				} else if (archiveType != 82 && archiveType != 92 && archiveType != 128) {
					resultCode = ex.listZip(charsetName);
				} else {
					if (useRarFallback) {
						listRarArchive();
						return;
					}
					resultCode = ex.listWithPassword(ArchiveTask.MODE_CURRENT, password);
					if (20 == resultCode) {
						return;
					}
				}
				if (resultCode != 0) {
					ErrorLogger.logDebug("Zipper", "Failed to List (7zip)");
					// For types 82, 92 and 128, a 7-Zip failure within two seconds switches to
					// UnRar for the rest of the dialog and lists again; a slower failure just
					// leaves the list empty.
					if ((archiveType == 82 || archiveType == 92 || archiveType == 128)
							&& System.currentTimeMillis() - startTime < 2000L) {
						useRarFallback = true;
						listRarArchive();
					}
					return;
				}
			} catch (Exception e) {
				// An exception sets resultCode to -1 and is logged only when AppSettings.animate
				// is set.
				resultCode = -1;
				try {
					if (AppSettings.getInstance().animate) {
						ErrorLogger.logException(e);
					}
				} catch (Exception | Error ignored) {
				}
			} finally {
				// The listener is always removed and the engine cancelled, so a later listing or
				// extraction starts from a clean engine state.
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e2) {
					ErrorLogger.logException(e2);
				}
			}
			if (listing != null) {
				try {
					// The toast is posted to the UI thread because this code runs in the
					// background task.
					if (context instanceof Activity && context != null) {
						Activity activity = (Activity) context;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtil.showToastWithDuration(context, context.getString(R.string.sorting_file_list), Toast.LENGTH_SHORT);
							}
						});
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
				fileEntries = new ArrayList<FileEntry>(listing.length + 10);
				// Each row is "path|usedSize|totalSize|type|summary|index"; type 1 marks a folder,
				// which gets a trailing "/", and the sixth field is stored in fileCount, later
				// passed to extractSelected. Large listings keep engine order and drop rows that
				// lack the sixth field.
				if (listing.length > listThreshold) {
					for (int i = 0; i < listing.length; i++) {
						if (adapter.stopped)
							break;
						String s = listing[i];
						if (s == null || s.length() == 0)
							continue;
						// A single leading "/" is dropped so paths are archive-relative.
						if (s.charAt(0) == '/' && s.length() > 1) {
							s = s.substring(1, s.length());
						}

						FileEntry f = new FileEntry();
						DelimitedTokenizer dt = new DelimitedTokenizer(s, "|");
						boolean valid = false;
						int index = 0;
						while (dt.hasMore()) {
							String token = dt.nextToken();
							switch (index) {
							case 0:
								f.setPath(token);
								break;
							case 1:
								f.usedSize = NumberFormats.parseLongOrZero(token);
								break;
							case 2:
								f.totalSize = NumberFormats.parseLongOrZero(token);
								f.label = Formatter.formatFileSize(context, f.totalSize);
								break;
							case 3:
								int type = NumberFormats.parseIntOrZero(token);
								if (type == 1) {
									f.directory = true;
									if (f.path.endsWith("/") == false) {
										f.path += "/";
									}
								} else {
									f.directory = false;
								}
								break;
							case 4:
								f.summary = token;
								break;
							case 5:
								f.fileCount = NumberFormats.parseIntOrZero(token);
								valid = true;
								break;
							}
							index++;
						}
						if (valid) {
							fileEntries.add(f);
						}
					}
				} else {
					// Smaller listings are sorted as whole row strings in a TreeSet, which also
					// drops identical rows, and missing parent folders are added.
					SortedSet<String> hierSet = new TreeSet<String>();
					for (int i = 0; i < listing.length; i++) {
						hierSet.add(listing[i]);
					}
					listing = null;

					for (Iterator<String> it = hierSet.iterator(); it.hasNext() && adapter.stopped == false;) {
						String s = it.next();
						if (s == null || s.length() == 0)
							continue;
						if (s.charAt(0) == '/' && s.length() > 1) {
							s = s.substring(1, s.length());
						}

						FileEntry f = new FileEntry();
						DelimitedTokenizer dt = new DelimitedTokenizer(s, "|");
						int index = 0;
						while (dt.hasMore()) {
							String token = dt.nextToken();
							switch (index) {
							case 0:
								f.setPath(token);
								break;
							case 1:
								f.usedSize = NumberFormats.parseLongOrZero(token);
								break;
							case 2:
								f.totalSize = NumberFormats.parseLongOrZero(token);
								f.label = Formatter.formatFileSize(context, f.totalSize);
								break;
							case 3:
								int type = NumberFormats.parseIntOrZero(token);
								if (type == 1) {
									f.directory = true;
									if (f.path.endsWith("/") == false) {
										f.path += "/";
									}
								} else {
									f.directory = false;
								}
								break;
							case 4:
								f.summary = token;
								break;
							case 5:
								f.fileCount = NumberFormats.parseIntOrZero(token);
								break;
							}
							index++;
						}

						// 디렉토리 이면 상위 폴더 체크하기
						hier.clear();
						// Walks up from the entry's parent: "a/b/c.txt" gives "a/b/" and then
						// "a/", and the walk stops at the root or at the first folder already
						// recorded.
						String parent = parentPath(f.path);
						while (parent != null) {
							if (parent.length() > 0) {
								parent += "/";
								if (checkedHier.contains(parent)) {
									break;
								}											
								hier.add(parent);
							} else {
								break;
							}
							parent = parentPath(parent);
						}
						if (hier.size() > 0) {
							// Added in reverse so that "a/" comes before "a/b/" in fileEntries;
							// recording them in checkedHier keeps them from being added twice.
							for (int i = hier.size() - 1; i >= 0; i--) {
								FileEntry dir = new FileEntry(true, hier.get(i), "");
								fileEntries.add(dir);
								checkedHier.add(hier.get(i));
							}
						}

						// checkedHier.add returns false for a path already present, so a folder
						// row that follows its synthesized entry is skipped and repeated paths
						// appear once.
						if (checkedHier.add(f.path)) {
							fileEntries.add(f);
						}
					}
					hierSet.clear();
					hier.clear();
					checkedHier.clear();
				}
			}
		}

		/**
		 * Follows the same flow as loadListing with RarExtractor and UnRar. The stored password is
		 * set before listing, and showRarListing parses the rows.
		 */
		private void listRarArchive() {
			fileEntries.clear();
			listing = null;
			final ArrayList<String> hier = new ArrayList<String>();
			final HashSet<String> checkedHier = new HashSet<String>();

			RarExtractor ex = new RarExtractor();
			ex.outputDir = archiveFile.getAbsolutePath();
			ex.password = password;
			try {
				if (!ex.openArchive(archiveFile.getAbsolutePath())) {
					ErrorLogger.logDebug("Zipper", "Rar 파일 목록 조회 실패");
					return;
				}
				UnRar.clearListener();
				UnRar.addListener(new ArchiveCallback() {
					@Override
					public void onFile(String file) {
					}

					@Override
					public void onMessage(String msg) {
					}

					@Override
					public void onProgress(int perc) {
					}

					@Override
					public void onError(int error) {
					}

					@Override
					public void onFiles(String[] files) {
						listing = files;
						if (adapter.stopped) {
							UnRar.cancelTask();
						}
					}
				});
				resultCode = ex.list();
				if (resultCode != 0) {
					ErrorLogger.logDebug("Zipper", "Failed to List (Rar)");
					return;
				}
			} catch (Exception e) {
				try {
					if (AppSettings.getInstance().animate) {
						ErrorLogger.logException(e);
					}
				} catch (Exception | Error ignored) {
				}
			} finally {
				try {
					UnRar.clearListener();
					UnRar.cancelTask();
				} catch (Exception e2) {
				}
			}
			if (listing != null) {
				showRarListing(hier, checkedHier);
			}
		}

		/**
		 * Parses like loadListing, except RAR rows have seven fields and keep any leading "/". A
		 * nonzero sixth field sets marked, which shows the lock icon and makes extraction ask for
		 * a password first. The seventh field is the index stored in fileCount.
		 */
		private void showRarListing(ArrayList<String> hier, HashSet<String> checkedHier) {
			if (listing == null)
				return;
			try {
				if (context instanceof Activity && context != null) {
					Activity activity = (Activity) context;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.showToastWithDuration(context, context.getString(R.string.sorting_file_list), Toast.LENGTH_SHORT);
						}
					});
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
			fileEntries = new ArrayList<FileEntry>(listing.length + 10);
			if (listing.length > listThreshold) {
				for (int i = 0; i < listing.length; i++) {
					if (adapter.stopped)
						break;
					String s = listing[i];
					if (s == null || s.length() == 0)
						continue;

					FileEntry f = new FileEntry();
					DelimitedTokenizer dt = new DelimitedTokenizer(s, "|");
					boolean valid = false;
					int index = 0;
					while (dt.hasMore()) {
						String token = dt.nextToken();
						switch (index) {
						case 0:
							f.setPath(token);
							break;
						case 1:
							f.usedSize = NumberFormats.parseLongOrZero(token);
							break;
						case 2:
							f.totalSize = NumberFormats.parseLongOrZero(token);
							f.label = Formatter.formatFileSize(context, f.totalSize);
							break;
						case 3:
							int type = NumberFormats.parseIntOrZero(token);
							if (type == 1) {
								f.directory = true;
								if (f.path.endsWith("/") == false) {
									f.path += "/";
								}
							} else {
								f.directory = false;
							}
							break;
						case 4:
							f.summary = token;
							break;
						case 5:
							if (NumberFormats.parseIntOrZero(token) != 0) {
								f.marked = true;
							}
							break;
						case 6:
							f.fileCount = NumberFormats.parseIntOrZero(token);
							valid = true;
							break;
						}
						index++;
					}
					if (valid) {
						fileEntries.add(f);
					}
				}
			} else {
				SortedSet<String> hierSet = new TreeSet<String>();
				for (int i = 0; i < listing.length; i++) {
					hierSet.add(listing[i]);
				}
				listing = null;

				for (Iterator<String> it = hierSet.iterator(); it.hasNext() && adapter.stopped == false;) {
					String s = it.next();
					if (s == null || s.length() == 0)
						continue;

					FileEntry f = new FileEntry();
					DelimitedTokenizer dt = new DelimitedTokenizer(s, "|");
					int index = 0;
					while (dt.hasMore()) {
						String token = dt.nextToken();
						switch (index) {
						case 0:
							f.setPath(token);
							break;
						case 1:
							f.usedSize = NumberFormats.parseLongOrZero(token);
							break;
						case 2:
							f.totalSize = NumberFormats.parseLongOrZero(token);
							f.label = Formatter.formatFileSize(context, f.totalSize);
							break;
						case 3:
							int type = NumberFormats.parseIntOrZero(token);
							if (type == 1) {
								f.directory = true;
								if (f.path.endsWith("/") == false) {
									f.path += "/";
								}
							} else {
								f.directory = false;
							}
							break;
						case 4:
							f.summary = token;
							break;
						case 5:
							if (NumberFormats.parseIntOrZero(token) != 0) {
								f.marked = true;
							}
							break;
						case 6:
							f.fileCount = NumberFormats.parseIntOrZero(token);
							break;
						}
						index++;
					}

					// 디렉토리 이면 상위 폴더 체크하기
					hier.clear();
					String parent = parentPath(f.path);
					while (parent != null) {
						if (parent.length() > 0) {
							parent += "/";
							if (checkedHier.contains(parent)) {
								break;
							}											
							hier.add(parent);
						} else {
							break;
						}
						parent = parentPath(parent);
					}
					if (hier.size() > 0) {
						for (int i = hier.size() - 1; i >= 0; i--) {
							FileEntry dir = new FileEntry(true, hier.get(i), "");
							fileEntries.add(dir);
							checkedHier.add(hier.get(i));
						}
					}

					if (checkedHier.add(f.path)) {
						fileEntries.add(f);
					}
				}
				hierSet.clear();
				hier.clear();
				checkedHier.clear();
			}
		}

		/**
		 * Returns the folder part of a path without its trailing separator, or "" at the top
		 * level: "a/b/c.txt" gives "a/b", "a/b/" gives "a", and "a/" gives "". The second ""
		 * branch covers a path that still ends in a separator after one was removed, such as
		 * "a//".
		 */
		private String parentPath(String s) {
			if (s.endsWith(File.separator)) {
				s = s.substring(0, s.length() - 1);
			}
			int lastIndexOfSeparator = s.lastIndexOf(File.separator);
			if (lastIndexOfSeparator == -1) {
				return "";
			} else if (lastIndexOfSeparator == s.length() - 1) {
				return "";
			} else {
				return s.substring(0, lastIndexOfSeparator);
			}
		}

		/**
		 * Runs on the UI thread: hides the spinner and re-enables the select buttons. It then
		 * shows nothing if the load was stopped, asks for a password on 20 or 21, or copies
		 * staging into items. For types 80, 93 and 35 a nonzero result instead reports false to
		 * the caller and closes the dialog.
		 */
		protected void showListing(Long result) {
			progressLayout.setVisibility(View.GONE);
			selectAllButton.setClickable(true);
			unselectButton.setClickable(true);
			if (adapter.stopped || isCancelled()) {

			} else if (result.longValue() == 20L || result.longValue() == 21L) {
				promptPasswordAndSearch();
			} else if ((archiveType != 80 && archiveType != 93 && archiveType != 35) || resultCode == 0) {
				adapter.items.addAll(adapter.staging);
				if (listView != null) {
					listView.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			} else {
				resultCallback.run(Boolean.valueOf(false));
				dismiss();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Row view cache kept as the row's tag, so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		ImageView icon;
		TextView sizeText;
		TextView nameText;
		TextView infoText;
		ImageView lockIcon;
		CheckBox checkBox;
	}

	/**
	 * Rows for one folder; basePath is its archive-relative path, "" at the root. Folders show
	 * their summary with no size or checkbox. Files show size, icon and a checkbox whose tag
	 * carries the row position for onClick.
	 */
	private class DirectoryAdapter extends EntryListAdapter implements View.OnClickListener {
		private String basePath;

		public DirectoryAdapter(String basePath) {
			this.basePath = basePath;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup rowView;
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = SevenZipPreviewDialog.this.inflater;
				rowView = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) rowView.findViewById(R.id.file_icon);
				holder.sizeText = (TextView) rowView.findViewById(R.id.file_size);
				holder.nameText = (TextView) rowView.findViewById(R.id.file_name);
				holder.infoText = (TextView) rowView.findViewById(R.id.file_info);
				holder.lockIcon = (ImageView)rowView.findViewById(R.id.lockIv);
				holder.checkBox = (CheckBox) rowView.findViewById(R.id.file_selchk);
				rowView.setTag(holder);
			} else {
				rowView = (ViewGroup) convertView;
				holder = (ViewHolder) rowView.getTag();
			}

			FileEntry entry = getItem(position);
			if (entry != null) {
				holder.nameText.setText(entry.relativePath);
				if (entry.directory) {
					holder.sizeText.setVisibility(View.INVISIBLE);
					holder.infoText.setText(entry.summary);
					holder.infoText.setVisibility(View.VISIBLE);
					holder.icon.setImageDrawable(fileIcons.folderIcon);
					holder.checkBox.setVisibility(View.GONE);
				} else {
					// rank starts at -1, is computed once from the name and then cached on the
					// entry.
					if (entry.rank == -1) {
						entry.rank = getFileType(entry.relativePath);
					}
					holder.sizeText.setText(entry.label);
					holder.sizeText.setVisibility(View.VISIBLE);
					holder.infoText.setText(entry.summary);
					holder.infoText.setVisibility(View.VISIBLE);
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setChecked(entry.checked);
					holder.checkBox.setTag(position);
					holder.checkBox.setOnClickListener(this);
					fileIcons.showIcon(holder.icon, entry.rank);
				}
				if(entry.marked) {
					holder.lockIcon.setVisibility(View.VISIBLE);
				} else {
					holder.lockIcon.setVisibility(View.GONE);
				}
			}

			return rowView;
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.file_selchk:
				Integer tag = (Integer) view.getTag();
				if (tag != null) {
					FileEntry entry = getItem(tag);
					if (entry != null) {
						entry.checked = ((CheckBox) view).isChecked();
						// A checkbox click opens selection mode on the first checked file and
						// closes it when none remain.
						int count = directoryAdapter.countChecked();
						if (count > 0) {
							if(actionMode== null)
								startSelectionMode(this);
						} else {
							if(actionMode != null)
								finishSelectionMode();
						}
						updateSelectionTitle(count);
						notifyDataSetChanged();
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Same row layout as DirectoryAdapter, but every row is a file and the name column shows the
	 * full archive path.
	 */
	private class SearchResultAdapter extends EntryListAdapter implements View.OnClickListener {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup rowView;
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = SevenZipPreviewDialog.this.inflater;
				rowView = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) rowView.findViewById(R.id.file_icon);
				holder.sizeText = (TextView) rowView.findViewById(R.id.file_size);
				holder.nameText = (TextView) rowView.findViewById(R.id.file_name);
				holder.infoText = (TextView) rowView.findViewById(R.id.file_info);
				holder.lockIcon = (ImageView)rowView.findViewById(R.id.lockIv);
				holder.checkBox = (CheckBox) rowView.findViewById(R.id.file_selchk);
				rowView.setTag(holder);
			} else {
				rowView = (ViewGroup) convertView;
				holder = (ViewHolder) rowView.getTag();
			}

			FileEntry entry = getItem(position);
			if (entry != null) {
				// Shows the full path and colours the last occurrence of the trimmed, lowercased
				// pendingQuery within the lowercased path.
				SpannableStringBuilder sp = new SpannableStringBuilder(entry.path);
				String query = pendingQuery.trim().toLowerCase();
				if (query.length() >= 0) {
					int rep = entry.path.toLowerCase().lastIndexOf(query);
					if(rep >= 0) {
						sp.setSpan(new ForegroundColorSpan(0xFF009688), rep, rep + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				holder.nameText.setText(sp);
				if (entry.rank == -1) {
					entry.rank = getFileType(entry.relativePath);
				}
				holder.sizeText.setText(entry.label);
				holder.sizeText.setVisibility(View.VISIBLE);
				holder.infoText.setText(entry.summary);
				holder.infoText.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(entry.checked);
				holder.checkBox.setTag(position);
				holder.checkBox.setOnClickListener(this);
				fileIcons.showIcon(holder.icon, entry.rank);
				if(entry.marked) {
					holder.lockIcon.setVisibility(View.VISIBLE);
				} else {
					holder.lockIcon.setVisibility(View.GONE);
				}
			}

			return rowView;
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.file_selchk:
				Integer tag = (Integer) view.getTag();
				if (tag != null) {
					FileEntry entry = getItem(tag);
					if (entry != null) {
						entry.checked = ((CheckBox) view).isChecked();
						int count = countChecked();
						if (count > 0) {
							if(actionMode == null)
								startSelectionMode(this);
						} else {
							if(actionMode != null)
								finishSelectionMode();
						}
						updateSelectionTitle(count);
						notifyDataSetChanged();
					}
				}
				return;
			}
		}

	}
	
	/**
	 * items is what the list shows; staging is filled by a background task and copied into items
	 * on the UI thread. stopped tells the background loops to exit. Only selectable entries take
	 * part in checking and counting.
	 */
	abstract class EntryListAdapter extends BaseAdapter {
		protected boolean stopped;
		protected ArrayList<FileEntry> items = new ArrayList<FileEntry>(150);
		protected ArrayList<FileEntry> staging = new ArrayList<FileEntry>(150);

		/**
		 * While selection mode is on, a tap toggles a selectable entry and is consumed by
		 * returning true; otherwise it returns false so the caller opens or extracts.
		 */
		protected boolean handleItemClick(FileEntry entry) {
			boolean handled = false;
			if(actionMode != null) {
				handled = true;
				if(entry.isSelectable()) {
					entry.checked = !entry.checked;
					notifyDataSetChanged();
					int checkedCount = countChecked();
					updateSelectionTitle(checkedCount);
				}
			}
			return handled;
		}
		
		/**
		 * Always returns true, so the long press is consumed even when the entry cannot be
		 * selected.
		 */
		protected boolean toggleSelection(FileEntry entry) {
			if (entry != null && entry.isSelectable()) {
				entry.checked = !entry.checked;
				if(actionMode == null)
					startSelectionMode(this);
				notifyDataSetChanged();
				int selCount = countChecked();
				updateSelectionTitle(selCount);
			}
			return true;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public FileEntry getItem(int i) {
			// An out-of-range index yields null, which every caller checks.
			return 0 <= i && i < items.size() ? items.get(i) : null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
		
		/**
		 * Clearing staging too means a late showListing has nothing to copy.
		 */
		public void stop(boolean clearList) {
			stopped = true;
			if (clearList) {
				items.clear();
				staging.clear();
			}
		}
		
		/**
		 * Uses the lowercased text after the last dot when that dot is not the final character:
		 * "a.PNG" is looked up as "png", while "README" and "a." give type 0.
		 */
		protected int getFileType(String name) {
			String s = name.toLowerCase();
			int dotPos = s.lastIndexOf('.');
			if (0 <= dotPos && dotPos < s.length() - 1) {
				String ext = s.substring(dotPos + 1);
				return FileUtils2.getFileTypeCodeByExtension(ext, s);
			}
			return 0;
		}
		
		public void uncheckAll() {
			for(FileEntry e: items)
				if(e.isSelectable())
					e.checked = false;
			notifyDataSetChanged();
		}
		
		public void checkAll() {
			for(FileEntry e: items)
				if(e.isSelectable()) {
					e.checked = true;
				}
			notifyDataSetChanged();
		}
		
		public int countChecked() {
			int count = 0;
			for(FileEntry e: items) {
				if(e.isSelectable()) {
					if(e.checked) {
						++count;
					}
				}
			}
			return count;
		}
	}
	
	/**
	 * Extracts one list of entries. The constructor takes the wake lock, onPreExecute checks the
	 * destination on the UI thread, runExtraction picks the engine, the engine callbacks publish
	 * progress, and finishExtraction reports the result, asks again for a password or opens the
	 * single extracted file, then releases the lock.
	 */
	private class ExtractTask extends CommonTask {
		/**
		 * Set by a failed destination check, by cancelTask and at finish; the engine callbacks
		 * cancel the native task once they see it.
		 */
		private boolean aborted = false;
		private boolean running = false;
		private boolean openResult = false;
		private String currentName;
		/**
		 * totalCount and doneCount drive the lower bar (entries finished); unitTotal and unitDone
		 * drive the upper bar (percent of the current file).
		 */
		private long totalCount;
		private long doneCount;
		private long unitTotal;
		private long unitDone;
		private String countLabel;
		/**
		 * Set only for open-after-extract of a single entry, from the destination folder plus the
		 * path the engine reports.
		 */
		private File resultFile;
		private boolean success;
		private ArrayList<FileEntry> entries;
		private long startTime;

		@Override
		protected Object doInBackground(Object[] params) {
			return runExtraction((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishExtraction((Long) result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			showProgress((Long[]) values);
		}

		/**
		 * running is true from construction, so isRunning reports the task as running before
		 * doInBackground starts.
		 */
		public ExtractTask(boolean openResult) {
			this.openResult = openResult;
			this.running = true;
			this.success = true;
			acquireWakeLock();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startTime = System.currentTimeMillis();
			progressContainer.setVisibility(View.VISIBLE);
			currentName = "";
			countLabel = "";
			infoText1.setText("");
			infoText2.setText("");
			progressBar1.setMax(100);
			progressBar2.setMax(100);
			progressBar1.setProgress(0);
			progressBar2.setProgress(0);
			String directoryPath = "";
			if(useCurrentFolderChk.isChecked()) {
				directoryPath = unzipTargetFile.getAbsolutePath();
			} else {
				directoryPath = outputDirectory.getAbsolutePath();
			}
			// On KitKat, a destination the SD-card helper grants access to is probed by a test
			// write of a dummy file. On other releases the folder must be writable if it exists,
			// or be creatable.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
				File file = new File(directoryPath);
				if (file != null && SdCardPermissionHelper.hasAccessToPath(context, file.getAbsolutePath())) {
					File dummyFile = new File(file, "__dummy_" + System.currentTimeMillis() + ".dat");
					if (org.test.flashtest.util.lollipop.LollipopFileUtils.isFileWritable(dummyFile) == false) {
						if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
							DialogHelper.showConfirmDialogRes(context, R.string.app_name, R.string.error_extract_file_write_error_on_externalsdcard_kitkat, null);
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							DialogHelper.showConfirmDialogRes(context, R.string.app_name, R.string.error_extract_file_write_error_on_externalsdcard_lollipop, null);
						}
						aborted = true;
					}
				}
			} else {
				File file = new File(directoryPath);
				// Any failure here sets aborted, so runExtraction returns 0 without touching the
				// archive.
				if (file.exists()) {
					try {
						if (!FileUtils.canWriteToDirectory(context, file)) {
							ToastUtil.showToastResWithDuration(context, R.string.lollipop_file_write_permission_error, Toast.LENGTH_SHORT);
							aborted = true;
						}
					} catch (Exception e) {
						ErrorLogger.logException(e);
						if(StringUtils.isNotEmpty(e.getMessage())) {
							ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
						}
						aborted = true;
					}
				} else {
					if (!FileUtils.createDirectory(context, file.getParentFile(), file.getName())) {
						ToastUtil.showToastResWithDuration(context, R.string.lollipop_file_write_permission_error, Toast.LENGTH_SHORT);
						aborted = true;
					}
				}
			}
		}

		/**
		 * Reads the task fields, not the published values. Example: 37 of 100 on "a.txt" shows
		 * "a.txt (37)%"; 2 of 5 entries shows the count label with "(2/5)" and the bar at 40. A
		 * total of zero leaves that line empty.
		 */
		protected void showProgress(Long... values) {
			super.onProgressUpdate(values);
			String text = "";
			if (unitTotal > 0) {
				double progress = ((double) unitDone / unitTotal) * 100;
				progressBar1.setProgress((int) progress);
				text = String.format("%s (%d)%%", currentName, (int) progress);
			}
			infoText1.setText(text);
			
			text = "";
			if(totalCount > 0) {
				double progress = ((double)doneCount / totalCount) * 100;
				progressBar2.setProgress((int)progress);
				text = String.format("%s (%d/%d)", countLabel, doneCount, totalCount);
			}
			infoText2.setText(text);
		}

		/**
		 * Returns 0 at once when onPreExecute aborted; otherwise raises the thread priority and
		 * dispatches to the active engine.
		 */
		protected Long runExtraction(Void... params) {
			if (aborted) {
				return Long.valueOf(0);
			} else {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
			}
			
			if(useRarFallback) {
				return extractWithRar();
			} else {
				return extractWith7z();
			}
		}
		
		/**
		 * Passes each entry's stored index, already sorted ascending by setEntries, to
		 * extractSelected. Result 0 means success, and 255 also counts as success. 20 marks every
		 * folder row as locked, clears the password and returns 20 so finishExtraction asks again.
		 * Any other result clears the password and fails.
		 */
		private Long extractWith7z() {
			try {
				if (entries != null) {
					totalCount = entries.size();
					doneCount = 0;
					countLabel = context.getString(R.string.total_cnt);
					
					if (entries.size() > 0 && !aborted) {
						ArrayList<Long> selected = new ArrayList<Long>();
						for (int i = 0; i < entries.size(); i++) {
							Long modelIndex = Long.valueOf(entries.get(i).fileCount);
							selected.add(modelIndex);
						}
						
						long[] selectedLongs = new long[selected.size()];
						for (int i = 0; i < selected.size(); i++) {
							selectedLongs[i] = selected.get(i);
						}
						
						// 전체 개수를 실제 추출할 아이템 수로 설정한다.
						totalCount = selectedLongs.length;
						// Publishes zeros for the current file so the count line shows "0/N"
						// before the engine reports anything.
						publishProgress(new Long[] { unitTotal, unitDone, totalCount, doneCount });
						
						SevenZipListingExtractor ex = new SevenZipListingExtractor();
						// A missing destination is created first; failure throws to the outer
						// catch, which logs it and returns 0 with success false.
						if (useCurrentFolderChk.isChecked()) {
							if (!unzipTargetFile.exists()
									&& !FileUtils.createDirectory(context, unzipTargetFile.getParentFile(), unzipTargetFile.getName())) {
								success = false;
								throw new IOException(context.getString(R.string.error_extract_file));
							}
							ex.outputDir = unzipTargetFile.getAbsolutePath();
						} else {
							if (!outputDirectory.exists()
									&& !FileUtils.createDirectory(context, outputDirectory.getParentFile(), outputDirectory.getName())) {
								success = false;
								throw new IOException(context.getString(R.string.error_extract_file));
							}
							ex.outputDir = outputDirectory.getAbsolutePath();
						}
						try {
							if (!ex.openArchive(archiveFile.getAbsolutePath())) {
								ErrorLogger.logDebug("Zipper", "7Zip 파일 압축해제 실패");
								success = false;
								return Long.valueOf(0);
							}
							ex.password = password;
							doneCount = 0;
							Un7Zip.clearListener();
							Un7Zip.addListener(new ArchiveCallback() {
								@Override
								public void onFile(String file) {
									// doneCount rises only for reported files whose path equals an
									// entry's path exactly.
									for (int i = 0; i < entries.size(); i++) {
										if (entries.get(i).path.equals(file)) {
											doneCount++;
											break;
										}
									}
									unitDone = 0;
									unitTotal = 100;
									currentName = file;

									// Example: "/sdcard/Temp" and "docs/a.txt" give
									// "/sdcard/Temp/docs/a.txt"; a reported path that starts with
									// "/" is appended as it is.
									if (openResult && entries.size() == 1) {
										String basePath = "";
										if (useCurrentFolderChk.isChecked()) {
											basePath = unzipTargetFile.getAbsolutePath();
										} else {
											basePath = outputDirectory.getAbsolutePath();
										}
										String outFilePath = basePath;
										if (file.startsWith("/")) {
											outFilePath += file;
										} else {
											outFilePath += "/" + file;
										}
										resultFile = new File(outFilePath);
									}
									publishProgress(new Long[] { unitTotal, unitDone, totalCount, doneCount });
									if (aborted) {
										Un7Zip.cancelTask();
									}
								}

								@Override
								public void onMessage(String msg) {
									// A non-empty message marks the current file as complete.
									if (msg != null && msg.length() > 0) {
										unitDone = unitTotal;
										publishProgress(new Long[] { unitTotal, unitDone, totalCount, doneCount });
									}
									if (aborted) {
										Un7Zip.cancelTask();
									}
								}

								@Override
								public void onProgress(int perc) {
									unitDone = perc;
									publishProgress(new Long[] { unitTotal, unitDone, totalCount, doneCount });
									if (aborted) {
										Un7Zip.cancelTask();
									}
								}

								@Override
								public void onError(int error) {
								}

								@Override
								public void onFiles(String[] files) {
								}
							});
							
							// Type 86 uses MODE_ALL, types 82 and 92 use MODE_CURRENT, and every
							// other type uses MODE_SELECTED.
							int result = ex.extractSelected(selectedLongs,
									archiveType == 86 ? ArchiveTask.MODE_ALL
											: archiveType != 82 && archiveType != 92 ? ArchiveTask.MODE_SELECTED
													: ArchiveTask.MODE_CURRENT,
									charsetName);
							if (result == 0) {
								success = true;
							} else {
								success = false;
								if (20 == result) {
									ErrorLogger.logDebug("Zipper", "Enter Password:");
									ex.setCancelled(true);
									for (int i = 0; i < directoryAdapter.getCount(); i++) {
										FileEntry entry = directoryAdapter.getItem(i);
										if(entry != null) {
											entry.marked = true;
										}
									}
									password = "";
									return Long.valueOf(20);
								} else if (255 == result) {
									success = true;
								} else {
									// 패스워드가 오류라도 불구하고 ZipException 발생이 되지
									// 않는 경우도 있기에 강제로 성공 여부를 false 한다.
									password = "";
								}
							}
							if (success) {
								unitDone = unitTotal = 100;
								doneCount = totalCount;
								publishProgress(new Long[] { unitTotal, unitDone, totalCount, doneCount });
							}
						} catch (Exception e) {
							success = false;
							ErrorLogger.logException(e);
						} finally {
							try {
								Un7Zip.clearListener();
								Un7Zip.cancelTask();
							} catch (Exception e) {
							}
						}
						selected.clear();
					}
					// Reached only when no password is needed; returning 20 above skips this, so
					// finishExtraction can retry with the same entries.
					entries.clear();
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
			return Long.valueOf(0);
		}
		
		/**
		 * Same steps as extractWith7z with RarExtractor and UnRar; extractSelected takes no mode
		 * or charset, and result 21 is handled like 20.
		 */
		private Long extractWithRar() {
			try {
				if (entries != null) {
					totalCount = entries.size();
					doneCount = 0;
					countLabel = context.getString(R.string.total_cnt);
					
					if (entries.size() > 0 && !aborted) {
						ArrayList<Long> selected = new ArrayList<Long>();
						for (int i = 0; i < entries.size(); i++) {
							Long modelIndex = Long.valueOf(entries.get(i).fileCount);
							selected.add(modelIndex);
						}
						
						long[] selectedLongs = new long[selected.size()];
						for (int i = 0; i < selected.size(); i++) {
							selectedLongs[i] = selected.get(i);
						}
						
						// 전체 개수를 실제 추출할 아이템 수로 설정한다.
						totalCount = selectedLongs.length;
						publishProgress(new Long[] { unitTotal, unitDone, totalCount, doneCount });
						
						RarExtractor ex = new RarExtractor();
						if (useCurrentFolderChk.isChecked()) {
							if (!unzipTargetFile.exists()
									&& !FileUtils.createDirectory(context, unzipTargetFile.getParentFile(), unzipTargetFile.getName())) {
								success = false;
								throw new IOException(context.getString(R.string.error_extract_file));
							}
							ex.outputDir = unzipTargetFile.getAbsolutePath();
						} else {
							if (!outputDirectory.exists()
									&& !FileUtils.createDirectory(context, outputDirectory.getParentFile(), outputDirectory.getName())) {
								success = false;
								throw new IOException(context.getString(R.string.error_extract_file));
							}
							ex.outputDir = outputDirectory.getAbsolutePath();
						}
						try {
							if (!ex.openArchive(archiveFile.getAbsolutePath())) {
								ErrorLogger.logDebug("Zipper", "Rar 파일 압축해제 실패");
								success = false;
								return Long.valueOf(0);
							}
							ex.password = password;
							doneCount = 0;
							UnRar.clearListener();
							UnRar.addListener(new ArchiveCallback() {
								@Override
								public void onFile(String file) {
									for (int i = 0; i < entries.size(); i++) {
										if (entries.get(i).path.equals(file)) {
											doneCount++;
											break;
										}
									}
									unitDone = 0;
									unitTotal = 100;
									currentName = file;

									if (openResult && entries.size() == 1) {
										String basePath = "";
										if (useCurrentFolderChk.isChecked()) {
											basePath = unzipTargetFile.getAbsolutePath();
										} else {
											basePath = outputDirectory.getAbsolutePath();
										}
										String outFilePath = basePath;
										if (file.startsWith("/")) {
											outFilePath += file;
										} else {
											outFilePath += "/" + file;
										}
										resultFile = new File(outFilePath);
									}
									publishProgress(new Long[] { unitTotal, unitDone, totalCount, doneCount });
									if (aborted) {
										UnRar.cancelTask();
									}
								}

								@Override
								public void onMessage(String msg) {
									if (msg != null && msg.length() > 0) {
										unitDone = unitTotal;
										publishProgress(new Long[] { unitTotal, unitDone, totalCount, doneCount });
									}
									if (aborted) {
										UnRar.cancelTask();
									}
								}

								@Override
								public void onProgress(int perc) {
									unitDone = perc;
									publishProgress(new Long[] { unitTotal, unitDone, totalCount, doneCount });
									if (aborted) {
										UnRar.cancelTask();
									}
								}

								@Override
								public void onError(int error) {
								}

								@Override
								public void onFiles(String[] files) {
								}
							});
							
							int result = ex.extractSelected(selectedLongs);
							if (result == 0) {
								success = true;
							} else {
								success = false;
								if (20 == result || 21 == result) {
									ErrorLogger.logDebug("Zipper", "Enter Password:");
									ex.setCancelled(true);
									for (int i = 0; i < directoryAdapter.getCount(); i++) {
										FileEntry entry = directoryAdapter.getItem(i);
										if(entry != null) {
											entry.marked = true;
										}
									}
									password = "";
									return Long.valueOf(20);
								} else if (255 == result) {
									success = true;
								} else {
									// 패스워드가 오류라도 불구하고 ZipException 발생이 되지
									// 않는 경우도 있기에 강제로 성공 여부를 false 한다.
									password = "";
								}
							}
							if (success) {
								unitDone = unitTotal = 100;
								doneCount = totalCount;
								publishProgress(new Long[] { unitTotal, unitDone, totalCount, doneCount });
							}
						} catch (Exception e) {
							success = false;
							ErrorLogger.logException(e);
						} finally {
							try {
								UnRar.clearListener();
								UnRar.cancelTask();
							} catch (Exception e) {
							}
						}
						selected.clear();
					}
					entries.clear();
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
			return Long.valueOf(0);
		}

		protected void finishExtraction(Long result) {
			super.onPostExecute(result);
			progressContainer.setVisibility(View.GONE);
			releaseWakeLock();
			try {
				// A password result re-prompts with the same entries while the dialog still holds
				// an extraction task; the rows are refreshed first so the lock icons appear.
				if ((result.longValue() == 20L || result.longValue() == 21L) && extractTask != null) {
					directoryAdapter.notifyDataSetChanged();
					if (isSearchExpanded()) {
						searchAdapter.notifyDataSetChanged();
					}
					askPasswordAndExtract(entries, openResult);
					return;
				}
				String msg = "";
				if (!success) {
					msg = context.getString(R.string.failed_to_extract);
					ToastUtil.showToastWithDuration(context, msg, Toast.LENGTH_SHORT);
					directoryAdapter.notifyDataSetChanged();
					if (isSearchExpanded()) {
						searchAdapter.notifyDataSetChanged();
					}
				}
				// Success is reported only when the task was neither cancelled nor aborted and the
				// engine succeeded.
				if (isCancelled() || aborted || !success) {
					return;
				}
				long consumedTime = System.currentTimeMillis() - startTime;
				ErrorLogger.logDebug("ZipPreViewDialog", "consumed time: " + (consumedTime / 1000));
				msg = context.getString(R.string.succeed_to_extract);
				ToastUtil.showToastWithDuration(context, msg, Toast.LENGTH_SHORT);
				// The file is opened only if it exists as a regular file; a multi-entry extraction
				// instead clears the checks and ends selection mode.
				if (openResult && resultFile != null && resultFile.exists() && resultFile.isFile()) {
					openFile(resultFile);
				} else {
					if(openResult == false) {
						currentAdapter.uncheckAll();
						finishSelectionMode();
					}
				}
				try {
					// A refresh is needed only for the folder beside the archive; onStop posts it.
					if (useCurrentFolderChk.isChecked()) {
						refreshNeeded = true;
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			} finally {
				// Setting aborted at the end makes a later cancelTask on this finished task do
				// nothing.
				running = false;
				aborted = true;
			}
		}

		/**
		 * Releases the wake lock and hides the overlay, since finishExtraction does not run for a
		 * cancelled task.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			releaseWakeLock();
			progressContainer.setVisibility(View.GONE);
			running = false;
		}
		
		/**
		 * Sorts the caller's list in place by fileCount, ascending, with a pairwise swap sort and
		 * keeps that same list: indices [7, 2, 5] become [2, 5, 7].
		 */
		public void setEntries(ArrayList<FileEntry> entries) {
			for (int i = 0; i < entries.size(); i++) {
				for (int j = i + 1; j < entries.size(); j++) {
					if (entries.get(i).fileCount > entries.get(j).fileCount) {
						FileEntry temp = entries.get(i);
						entries.set(i, entries.get(j));
						entries.set(j, temp);
					}
				}
			}
			this.entries = entries;
		}
		
		/**
		 * cancel(false) does not interrupt the background thread; the engine callbacks see aborted
		 * and cancel the native task.
		 */
		public void cancelTask() {
			if (!aborted) {
				aborted = true;
				cancel(false);
			}
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Picks a viewer from the code FileUtils2.getFileTypeCode returns. Some codes are matched
	 * exactly, others by their upper four bits, e.g. 99 & 0xF0 = 96 selects the office branch,
	 * while 96 and 97 are caught first by the text branch. Unmatched code files go through an
	 * encoding check when preview is on.
	 */
	public void openFile(File file) {
		StringBuilder ext = new StringBuilder();
		int code = FileUtils2.getFileTypeCode(file, ext);
		if(code == 32) {
			FileIntentHelper.openFlash(context, file, true);
		} else if((code & 0xF0) == 16) {
			FileIntentHelper.openImageViewer(context, file, true);
		} else if((code & 0xF0) == 48) {
			FileIntentHelper.openAudio(context, file, true);
		} else if((code & 0xF0) == 64) {
			FileIntentHelper.openVideo(context, file, true);
		} else if(code == 96 || code == 97) {
			FileIntentHelper.openText(context, file, true);
		} else if((code & 0xF0) == 96) {
			FileIntentHelper.openOfficeDocument(context, file, code, true);
		} else if(code == 33) {
			FileIntentHelper.openPdf(context, file, true);
		} else if(code == 35) {
			FileIntentHelper.openApk(context, file, false);
		} else if(code == 36) {
			FileIntentHelper.openWithChooser(context, file, false);
		} else {
			if(AppSettings.getInstance().showPreview && FileIntentHelper.isCodeFile(ext.toString())) {
				startEncodingCheck(file);
			} else {
				FileIntentHelper.openWithAnyApp(context, file, false);
			}
		}
	}
	
	/**
	 * Stops any previous check first; the file opens with the detected encoding only if one was
	 * found and the dialog has not stopped.
	 */
	void startEncodingCheck(final File file) {
		if (encodingChecker != null) {
			encodingChecker.stop();
		}
		encodingChecker = new EncodingCheckerTask(context, file, new TaskWithExtras() {
			@Override
			public void run(Object o) {
				onEncodingDetected((String) o);
			}

			public void onEncodingDetected(String encoding) {
				if(!stopped && StringUtils.isNotEmpty(encoding)) {
					FileIntentHelper.openTextWithEncoding(context, file, encoding, true);
				}
			}
		});
		encodingChecker.start();
	}
	
	/**
	 * Debounces the search: each call cancels the queued run and any running task, then posts one
	 * run 500 ms later on filterEditText's handler, so quickly typing "abc" runs one search, for
	 * "abc".
	 */
	private synchronized void scheduleSearch(String query) {
		cancelSearch(true);
		pendingQuery = query;
		filterEditText.postDelayed(pendingSearch, 500);
		searchPending.set(true);
	}

	/**
	 * Runs on the UI thread and locks the dialog like scheduleSearch and cancelSearch, so it
	 * cannot start a task that is being cancelled.
	 */
	private Runnable pendingSearch = new Runnable() {
		@Override
		public void run() {
			synchronized (SevenZipPreviewDialog.this) {
				if (!stopped) {
					searchTask = new SearchTask();
					searchTask.startTask(new String[] { pendingQuery });
				}
			}
		}
	};
	
	/**
	 * With cleanup true, the cancelled task keeps the current results instead of replacing them.
	 */
	private synchronized void cancelSearch(boolean cleanup) {
		filterEditText.removeCallbacks(pendingSearch);
		if (searchTask != null) {
			searchTask.cancelSearch(cleanup);
			searchTask = null;
		}
		searchPending.set(false);
	}

	/**
	 * Its stopped flag is separate from the dialog's; clearResults, set by a cleanup cancel, stops
	 * it from publishing results.
	 */
	private class SearchTask extends CommonTask {
		private boolean stopped = false;
		private boolean clearResults = false;

		/**
		 * Matches, ignoring case, the pattern against the last name segment of file entries only:
		 * "abc" matches "docs/MyAbc.txt", but neither a folder "abc/" nor "abc/x.txt". An empty
		 * pattern sets stopped, so publishResults empties the list.
		 */
		protected Void doSearch(String... params) {
			if (SevenZipPreviewDialog.this.stopped) {
				return null;
			}

			try {
				searchAdapter.staging.clear();
				String pattern = params[0].trim().toLowerCase();

				if (pattern != null && pattern.length() > 0) {
					for (int i = 0; i < fileEntries.size(); i++) {
						if (SevenZipPreviewDialog.this.stopped || stopped) {
							break;
						}
						FileEntry entry = fileEntries.get(i);
						if (entry.directory) {
							continue;
						}
						String matchTarget = entry.relativePath;
						int pos = matchTarget.lastIndexOf("/");
						if (pos >= 0 && entry.relativePath.length() > (pos + 1)) {
							matchTarget = entry.relativePath.substring(pos + 1);
						}
						String compareFileName = matchTarget.toLowerCase();
						if (compareFileName.contains(pattern)) {
							searchAdapter.staging.add(entry);
						}
					}
				} else {
					stopped = true;
				}
			} catch(Exception e) {
				ErrorLogger.logException(e);
			}
			return null;
		}

		/**
		 * Does nothing if the dialog stopped, the task was cancelled or a cleanup was requested;
		 * otherwise it replaces the visible results with staging, emptied first for an empty
		 * query.
		 */
		protected void publishResults(Void result) {
			super.onPostExecute(result);
			if (SevenZipPreviewDialog.this.stopped || isCancelled()) {
				return;
			} else if (clearResults) {
				return;
			} else if (stopped) {
				searchAdapter.staging.clear();
			}

			searchAdapter.items.clear();
			searchAdapter.items.addAll(searchAdapter.staging);
			searchAdapter.notifyDataSetChanged();
		}

		public void cancelSearch(boolean cleanup) {
			stopped = true;
			clearResults = cleanup;
			cancel(true);
		}

		/**
		 * A task started after the dialog stopped cancels itself before doing any work.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (SevenZipPreviewDialog.this.stopped) {
				stopped = true;
				cancel(true);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return doSearch((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			publishResults((Void) result);
		}
	}
}
