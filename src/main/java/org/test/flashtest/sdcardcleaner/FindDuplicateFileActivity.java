/*
 * Shows the duplicate files found under one root directory, passed in the launching intent, as an
 * expandable list and lets the user select and delete copies. onCreate reads the root, and
 * startSearch runs SearchDuplicateFileAsyncTask, whose callback refills the shared groups list and
 * duplicateMap. DuplicateAdapter reads that list and map each time it draws a row. Selection lives
 * in the selected flags of the FileEntry and DuplicateItem objects themselves: selectByRule marks
 * every child of a group but one protected copy, and the action mode title shows the selected
 * count over totalCount. Deletion collects the selected paths, asks for confirmation, runs
 * CmdProgressDialog, then drops entries whose files are gone and restores which groups were
 * expanded and the scroll offset.
 */
package org.test.flashtest.sdcardcleaner;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.confirm.DeleteConfirmDialog;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.sdcardcleaner.callback.BiCallback;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.FileOpenDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.ListPopup;
import org.test.flashtest.sdcardcleaner.model.FileEntry;
import org.test.flashtest.sdcardcleaner.model.ScanSettings;
import org.test.flashtest.sdcardcleaner.task.SearchDuplicateFileAsyncTask;
import org.test.flashtest.sdcardcleaner.task.SearchDuplicateFileAsyncTask.DuplicateItem;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogTask;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.messages.MessagePopup;
import org.test.flashtest.util.messages.MessageStyle;

public class FindDuplicateFileActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener {

	private SwipeRefreshLayout refreshLayout;
	private ExpandableListView listView;
	private DuplicateAdapter adapter;
	private TextView emptyView;
	private ImageButton refreshButton, deleteButton, selectButton;

	private PowerManager.WakeLock wakeLock;
	private SearchDuplicateFileAsyncTask searchTask;
	private SelectTask selectTask;
	private ListPopup selectPopup;

	/**
	 * Group headers in display order; a group's index here is its adapter group position, and each
	 * element is the key for its children in duplicateMap.
	 */
	private ArrayList<FileEntry> groups;
	/**
	 * Children of each group, keyed by the group FileEntry; the adapter returns zero children or
	 * null for a group with no entry here instead of failing.
	 */
	private HashMap<FileEntry, ArrayList<SearchDuplicateFileAsyncTask.DuplicateItem>> duplicateMap;
	/**
	 * Reset to fixed values by startSearch before every scan, so nothing set elsewhere survives a
	 * refresh.
	 */
	private ScanSettings searchOptions;

	private DisplayImageOptions defaultIconOptions, movieIconOptions, audioIconOptions;

	private FileIcons fileIcons;

	/**
	 * Non-null while the contextual action bar is shown; it is the single flag for selection mode,
	 * and while it is set a child click toggles selection instead of opening the open/delete
	 * dialog.
	 */
	protected ActionMode actionMode;

	/**
	 * Lets acquireWakeLock and releaseWakeLock pair up, so repeated acquire calls create at most
	 * one lock until it is released.
	 */
	private AtomicBoolean wakeLockHeld = new AtomicBoolean(false);

	/**
	 * Number of children across all groups, the denominator of the action mode title; recomputed
	 * after each search and after each delete.
	 */
	private int totalCount = 0;

	/**
	 * Its pattern is replaced in onCreate with year-month-day and 24-hour time.
	 */
	private SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance();

	/**
	 * Kept so a new encoding check, and onDestroy, can stop the one still running.
	 */
	private EncodingCheckerTask encodingTask;

	/**
	 * Directories handed to the search; onCreate adds at most one, and an empty list makes the
	 * activity finish at once.
	 */
	private ArrayList<File> rootDirs = new ArrayList<>();

	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Listener with no behaviour, passed to every displayImage call in the adapter.
	 */
	private final com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener();

	/**
	 * Reads the root directory from the intent and, only when there is one, builds the views and
	 * image options and starts the first scan.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this line stays ahead of the
		// layout inflation below.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.sdopt_duplicate_file_finder);

		setContentView(R.layout.sdopt_find_duplicate_file_activity);

		// An absent extra and an empty string are treated alike: no root is added and the activity
		// finishes.
		if (getIntent() != null && getIntent().hasExtra("extra_find_root_directory")) {
			String dirPath = getIntent().getStringExtra("extra_find_root_directory");
			if (!TextUtils.isEmpty(dirPath)) {
				rootDirs.add(new File(dirPath));
			}
		}
		if (rootDirs.size() == 0) {
			finish();
		} else {
			groups = new ArrayList<>();
			duplicateMap = new HashMap<>();
			dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
			searchOptions = new ScanSettings();
			// initViews must run before initImageOptions, which attaches its scroll listener to
			// listView.
			initViews();
			initImageOptions();
			startSearch();
		}
	}

	/**
	 * Builds three option sets: defaultIconOptions caches in memory and on disk, honours EXIF
	 * orientation and fades in over 500 ms, and is used for image and apk thumbnails; the audio
	 * and movie sets cache only in memory and fall back to the audio or movie icon.
	 */
	private void initImageOptions() {
		fileIcons = FileIcons.create(FindDuplicateFileActivity.this);
		defaultIconOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.file_default_icon)
				.showImageOnFail(R.drawable.file_default_icon).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(500)).build();
		movieIconOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.file_movie_icon)
				.showImageForEmptyUri(R.drawable.file_movie_icon).showImageOnFail(R.drawable.file_movie_icon).cacheInMemory(true).build();
		audioIconOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.file_audio_icon)
				.showImageForEmptyUri(R.drawable.file_audio_icon).showImageOnFail(R.drawable.file_audio_icon).cacheInMemory(true).build();
		// Both flags true pause thumbnail loading while the list scrolls and while it flings, and
		// resume it when scrolling stops.
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
	}

	/**
	 * The first back press only closes the action mode and clears the selection; the next one
	 * leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (finishActionMode(true)) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isProcessed = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				isProcessed = super.onOptionsItemSelected(item);
				break;
		}
		return isProcessed;
	}

	/**
	 * Stops the image loader, the encoding check, the search and the selection progress dialog,
	 * and dismisses the select popup, so none of them outlives the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageLoader.stop();
		cancelEncodingCheck();
		if (searchTask != null) {
			searchTask.stopTask();
		}
		if (selectTask != null) {
			selectTask.dismissProgress();
		}
		if (selectPopup != null) {
			selectPopup.dismiss();
			selectPopup = null;
		}
	}

	/**
	 * Looks up the views, attaches the adapter and the three list buttons, and installs the child
	 * click, long click and swipe refresh handlers.
	 */
	private void initViews() {
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
		listView = (ExpandableListView) findViewById(R.id.listView);
		adapter = new DuplicateAdapter();
		listView.setAdapter(adapter);
		emptyView = (TextView) findViewById(R.id.emptyTv);
		refreshButton = (ImageButton) findViewById(R.id.refreshListBtn);
		deleteButton = (ImageButton) findViewById(R.id.deleteListBtn);
		selectButton = (ImageButton) findViewById(R.id.selectListBtn);
		refreshButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);
		listView.setEmptyView(emptyView);

		// Outside action mode a child click opens a dialog offering to open or delete that one
		// file; inside action mode it only flips the child's selected flag.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, final View v, int groupPosition, int childPosition, long id) {
				System.out.println("hello");
				final FileEntry entry = (FileEntry) adapter.getChild(groupPosition, childPosition);
				// A file deleted since the scan is ignored, so the click does nothing for it.
				if (entry != null && entry.file.exists()) {
					if (actionMode != null) {
						entry.selected = !entry.selected;
						adapter.notifyDataSetChanged();
						updateTitle();
						return true;
					}
					FileOpenDeleteConfirmDialog dlg = new FileOpenDeleteConfirmDialog(FindDuplicateFileActivity.this);
					dlg.setFileName(entry.file.getName());
					// A file with no parent shows its own absolute path in the path field.
					if (entry.file.getParentFile() != null) {
						dlg.setFilePath(entry.file.getParentFile().getAbsolutePath());
					} else {
						dlg.setFilePath(entry.file.getAbsolutePath());
					}
					dlg.setFileSize(Formatter.formatFileSize(FindDuplicateFileActivity.this, entry.file.length()));
					dlg.setListener(new FileOpenDeleteConfirmDialog.OnActionListener() {

						@Override
						public void onAction(int action) {
							// 1: open, 2: delete
							if (1 == action) {
								// The row's tag is the ChildViewHolder set in getChildView; its
								// icon becomes the source view for the image open transition.
								ImageView imgView = null;
								Object holder = v.getTag();
								if (holder != null && holder instanceof ChildViewHolder) {
									imgView = ((ChildViewHolder) holder).icon;
								}
								openFile(entry, imgView);
							} else if (2 == action) {
								// A single-file delete still goes through deleteFiles and its
								// confirmation dialog and later list pruning.
								ArrayList<String> fileList = new ArrayList<>();
								fileList.add(entry.file.getAbsolutePath());
								deleteFiles(fileList);
							}
						}
					});
					dlg.show();
				}
				// Returning false leaves the click unconsumed, so the list's own click handling
				// still runs.
				return false;
			}
		});

		// Long pressing a child flips its selection; a long press anywhere, group rows included,
		// then enters action mode and refreshes the count.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// group and child ids equal their positions, so the id is read as a packed position
				int type = ExpandableListView.getPackedPositionType(id);
				if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					int groupPosition = ExpandableListView.getPackedPositionGroup(id);
					int childPosition = ExpandableListView.getPackedPositionChild(id);
					// Guards against the negative positions the packed-position decoding yields
					// for rows that are not children.
					if (groupPosition >= 0 && childPosition >= 0) {
						if (FindDuplicateFileActivity.this.adapter != null) {
							DuplicateItem item = (DuplicateItem) FindDuplicateFileActivity.this.adapter.getChild(groupPosition, childPosition);
							if (item != null) {
								item.selected = !item.selected;
								FindDuplicateFileActivity.this.adapter.notifyDataSetChanged();
							}
						}
					}
				}

				startActionMode();
				updateTitle();
				return true;
			}
		});
		refreshLayout.setOnRefreshListener(this);
	}

	/**
	 * Begins a fresh scan: closes action mode with the selection cleared, fixes the options at 100
	 * percent, no hidden files and recursive, stops any running search and starts a new one.
	 */
	private void startSearch() {
		finishActionMode(true);
		searchOptions.percent = 100.f;
		searchOptions.includeHidden = false;
		searchOptions.recursive = true;
		if (searchTask != null) {
			searchTask.stopTask();
		}
		try {
			// Expansion is tracked by group position, so collapsing every group first keeps the
			// new results from opening at the positions that were open before.
			int groupCount = adapter.getGroupCount();
			if (groupCount > 0) {
				for (int i = 0; i < groupCount; i++) {
					listView.collapseGroup(i);
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		// The empty view stays hidden while scanning and is shown again by the callback only when
		// no groups came back.
		emptyView.setVisibility(View.GONE);
		if (searchTask != null) {
			searchTask.stopTask();
		}
		searchTask = new SearchDuplicateFileAsyncTask(FindDuplicateFileActivity.this,
				searchOptions.percent, searchOptions.includeHidden, searchOptions.recursive, rootDirs,
				new BiCallback<ArrayList<FileEntry>, HashMap<FileEntry, ArrayList<DuplicateItem>>>() {

					@Override
					public void accept(ArrayList<FileEntry> param1, HashMap<FileEntry, ArrayList<DuplicateItem>> param2) {
						// A result that arrives after the activity began finishing is dropped
						// without touching the views.
						if (isFinishing()) {
							return;
						}
						// Both collections are cleared before copying, so a null result leaves an
						// empty list and the empty view appears.
						groups.clear();
						duplicateMap.clear();
						if (param1 != null && param2 != null) {
							groups.addAll(param1);
							duplicateMap.putAll(param2);
						}
						// Arms the adapter's one-shot flag so the next getGroupCount call issues
						// one more notifyDataSetChanged.
						adapter.setRefreshNeeded(true);
						adapter.notifyDataSetChanged();
						try {
							// Sums the child list sizes: groups with 3 and 2 copies give
							// totalCount 5, shown as the denominator in the action mode title.
							int total = 0;
							for (ArrayList<DuplicateItem> v : duplicateMap.values()) {
								total += v.size();
							}
							totalCount = total;
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
						if (groups.size() > 0) {
							emptyView.setVisibility(View.GONE);
						} else {
							emptyView.setVisibility(View.VISIBLE);
						}
						updateTitle();
					}
				});
		searchTask.startTask(new Void[] { null
		});
	}

	/**
	 * Shows a popup of five choices under the select button; indices 0 to 3 are the protection
	 * rules understood by selectByRule and index 4 clears the selection, and the chosen index is
	 * handed to SelectTask as its mode.
	 */
	private void showSelectMenu() {
		// Only one select popup is kept; an earlier one is closed before the new one replaces it.
		if (selectPopup != null) {
			selectPopup.dismiss();
		}
		String title = getString(R.string.select);
		final String[] items = new String[] { getString(R.string.sdopt_menu_item_selall_protect_oldest_file),
				getString(R.string.sdopt_menu_item_selall_protect_oldest_shortest_file),
				getString(R.string.sdopt_menu_item_selall_protect_newest_file),
				getString(R.string.sdopt_menu_item_selall_protect_newest_shortest_file),
				getString(R.string.menu_item_deselectall)
		};
		// The popup size is given in dp and converted to pixels, so it keeps the same physical
		// size across screen densities.
		int height = (int) DisplayUtil.dpToPx(270);
		int width = (int) DisplayUtil.dpToPx(240);
		selectPopup = new ListPopup(FindDuplicateFileActivity.this, R.layout.sdopt_find_large_file_select_popup,
				R.layout.sdopt_find_large_file_select_popup_duplicate_item, width, height);
		selectPopup.setItems(items, null, new ResultCallback<Integer>() {
			@Override
			public void accept(Integer result) {
				selectPopup.dismiss();
				selectPopup = null;
				// A null result means no item was chosen, so no task starts.
				if (result != null) {
					if (selectTask != null) {
						// The previous task's progress dialog is dismissed before a new task takes
						// its place in selectTask.
						selectTask.dismissProgress();
					}
					selectTask = new SelectTask(FindDuplicateFileActivity.this, result, items[result]);
					selectTask.startTask(new Void[] { null
					});
				}
			}
		});
		selectPopup.showAt(selectButton, 0, 20);
	}

	/**
	 * Applies one whole-list selection choice behind a progress dialog, then shows the chosen
	 * label as a message and redraws the list and the title.
	 */
	class SelectTask extends ProgressDialogTask<Void, Void, Void> {

		String label;
		int mode;
		/**
		 * Number of children the chosen rule selected, as returned by applySelectionRule; stays 0
		 * for the clear choice.
		 */
		int resultCount = 0;

		public SelectTask(Context context, int mode, String label) {
			super(context, false);
			this.mode = mode;
			this.label = label;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Modes 0 to 3 apply the matching rule to every group and mode 4 clears all flags; any
			// other value changes nothing.
			switch (mode) {
				case 0:
				case 1:
				case 2:
				case 3:
					if (adapter != null) {
						resultCount = adapter.applySelectionRule(mode);
						// Action mode has to be started on the main thread, so from any other
						// thread the call is posted with runOnUiThread.
						if (Looper.myLooper() == Looper.getMainLooper()) {
							startActionMode();
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									startActionMode();
								}
							});
						}
					}
					break;
				case 4:
					if (adapter != null) {
						adapter.clearSelection();
						// Same main-thread rule as above, for closing the action mode after the
						// flags were cleared.
						if (Looper.myLooper() == Looper.getMainLooper()) {
							finishActionMode(false);
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									finishActionMode(false);
								}
							});
						}
					}
					break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				// A popup failure is logged and does not stop the list refresh that follows.
				MessagePopup.init();
				MessagePopup.show(FindDuplicateFileActivity.this, label, MessageStyle.NORMAL).display();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			// applySelectionRule and clearSelection skip notifyDataSetChanged off the main thread,
			// so the list is refreshed here once the work is done.
			adapter.setRefreshNeeded(true);
			adapter.notifyDataSetChanged();
			updateTitle();
		}
	}

	/**
	 * Adapter over groups and duplicateMap, read live on every call, that also handles clicks on
	 * the group and child checkboxes, whose tags carry the row positions.
	 */
	class DuplicateAdapter extends CustomBaseExpandableListAdapter implements View.OnClickListener {

		/**
		 * One-shot flag: set by setRefreshNeeded, consumed by the next getGroupCount, which then
		 * notifies once more.
		 */
		private AtomicBoolean needsRefresh = new AtomicBoolean(false);

		/**
		 * Opaque yellow-green used behind the file name of an expanded group.
		 */
		private int highlightColor = 0xff99ff00;

		@Override
		public int getGroupCount() {
			// The flag is cleared before notifying, so each setRefreshNeeded(true) produces
			// exactly one extra notification rather than a loop.
			if (needsRefresh.get()) {
				needsRefresh.set(false);
				notifyDataSetChanged();
			}
			return groups.size();
		}

		/**
		 * Returns 0 for a position outside groups or for a group with no child list.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			try {
				if (groupPosition < 0 || groupPosition >= groups.size()) {
					return 0;
				}
				FileEntry group = groups.get(groupPosition);
				ArrayList<DuplicateItem> childList = duplicateMap.get(group);
				if (childList != null) {
					return childList.size();
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			try {
				if (groupPosition < 0 || groupPosition >= groups.size()) {
					return null;
				}
				return groups.get(groupPosition);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return null;
		}

		/**
		 * Returns null for a position outside groups, a group without children or a child index
		 * past the end; a negative child index throws inside the try, is logged and also yields
		 * null.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			try {
				if (groupPosition < 0 || groupPosition >= groups.size()) {
					return null;
				}
				FileEntry group = groups.get(groupPosition);
				ArrayList<DuplicateItem> childList = duplicateMap.get(group);
				if (childList == null) {
					return null;
				}
				if (childPosition < childList.size()) {
					return childList.get(childPosition);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return null;
		}

		/**
		 * Group and child ids are the positions themselves.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Binds a group row: checkbox, grey background when selected, name highlighted while
		 * expanded, parent path, a count column and a type-dependent icon.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			ViewGroup layout = null;
			GroupViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layout = (ViewGroup) inflater.inflate(R.layout.sdopt_find_duplicate_file_list_group, parent, false);
				holder = new GroupViewHolder();
				holder.checkBox = (CheckBox) layout.findViewById(R.id.groupSelChk);
				holder.nameView = (TextView) layout.findViewById(R.id.fileNameTv);
				holder.pathView = (TextView) layout.findViewById(R.id.filePathTv);
				holder.sizeView = (TextView) layout.findViewById(R.id.fileSizeTv);
				holder.icon = (ImageView) layout.findViewById(R.id.fileIconIv);
				layout.setTag(holder);
			} else {
				layout = (ViewGroup) convertView;
				holder = (GroupViewHolder) layout.getTag();
			}
			FileEntry group = (FileEntry) getGroup(groupPosition);
			if (group != null) {
				// The checkbox keeps its group position as its tag, which onClick reads back to
				// find the group.
				holder.checkBox.setTag(Integer.valueOf(groupPosition));
				holder.checkBox.setOnClickListener(this);
				holder.checkBox.setChecked(group.selected);
				if (group.selected) {
					layout.setBackgroundColor(0x80cccccc);
				} else {
					layout.setBackgroundColor(0x00000000);
				}
				// An expanded group's name gets the highlight background with black text over its
				// full length.
				if (listView.isGroupExpanded(groupPosition)) {
					SpannableStringBuilder sb = new SpannableStringBuilder(group.file.getName());
					sb.setSpan(new BackgroundColorSpan(highlightColor), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sb.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.nameView.setText(sb);
				} else {
					holder.nameView.setText(group.file.getName());
				}
				if (group.file.getParentFile() != null) {
					holder.pathView.setText(group.file.getParentFile().getAbsolutePath());
				}
				ArrayList<DuplicateItem> childList = duplicateMap.get(group);
				if (childList != null && childList.size() > 0) {
					int selCnt = 0;
					for (DuplicateItem item : childList) {
						if (item.selected) {
							selCnt++;
						}
					}
					// With 2 of 5 copies selected the column reads 2/5; with none selected it
					// reads just 5.
					if (selCnt > 0) {
						holder.sizeView.setText(selCnt + "/" + String.valueOf(childList.size()));
					} else {
						holder.sizeView.setText(String.valueOf(childList.size()));
					}
				} else {
					holder.sizeView.setText("");
				}
				// The icon is tagged with the position also given to TaggedImageViewAware for the
				// load below.
				holder.icon.setTag(R.id.thumbImageUniversalLoader, groupPosition);

				// Only entries whose state is 1 get a type-specific icon; any other state shows
				// the default icon.
				if (group.state == 1) {
					// For kinds matched by the high nibble a placeholder drawable is set first and
					// the loader then replaces it with a thumbnail of the file.
					if ((group.kind & 0xf0) == 0x10) {
						holder.icon.setImageDrawable(fileIcons.imageIcon);
						Uri uri = Uri.fromFile(group.file);
						imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.icon, groupPosition), defaultIconOptions, imageLoadingListener);
					} else if ((group.kind & 0xf0) == 0x30) {
						holder.icon.setImageDrawable(fileIcons.audioIcon);
						// Audio and video thumbnails are requested only above Froyo; older
						// releases keep the static icon.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
							Uri uri = Uri.fromFile(group.file);
							imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.icon, groupPosition), audioIconOptions, imageLoadingListener);
						}
					} else if ((group.kind & 0xf0) == 0x40) {
						holder.icon.setImageDrawable(fileIcons.movieIcon);
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
							Uri uri = Uri.fromFile(group.file);
							imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.icon, groupPosition), movieIconOptions, imageLoadingListener);
						}
					} else if (group.kind == 35) {
						holder.icon.setImageDrawable(fileIcons.apkIcon);
						imageLoader.displayImage("apk://" + group.file.getAbsolutePath(),
								new TaggedImageViewAware(holder.icon, groupPosition), defaultIconOptions, imageLoadingListener);
					} else {
						fileIcons.showIcon(holder.icon, group.kind);
					}
				} else {
					holder.icon.setImageDrawable(fileIcons.defaultIcon);
				}
			}
			return layout;
		}

		/**
		 * Binds a child row the same way as a group row, adding the precomputed size and date text
		 * from the item.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ViewGroup layout = null;
			ChildViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layout = (ViewGroup) inflater.inflate(R.layout.sdopt_find_duplicate_file_list_child, parent, false);
				holder = new ChildViewHolder();
				holder.checkBox = (CheckBox) layout.findViewById(R.id.fileSelChk);
				holder.icon = (ImageView) layout.findViewById(R.id.fileIconIv);
				holder.nameView = (TextView) layout.findViewById(R.id.fileNameTv);
				holder.pathView = (TextView) layout.findViewById(R.id.filePathTv);
				holder.sizeView = (TextView) layout.findViewById(R.id.fileSizeTv);
				holder.dateView = (TextView) layout.findViewById(R.id.fileDateTv);
				layout.setTag(holder);
			} else {
				layout = (ViewGroup) convertView;
				holder = (ChildViewHolder) layout.getTag();
			}
			DuplicateItem child = (DuplicateItem) getChild(groupPosition, childPosition);
			if (child != null) {
				holder.nameView.setText(child.file.getName());
				if (child.file.getParentFile() != null) {
					holder.pathView.setText(child.file.getParentFile().getAbsolutePath());
				}
				// The default tag carries the group position and the tag under the fileSelChk key
				// carries the child position; onClick needs both to find the item.
				holder.checkBox.setTag(Integer.valueOf(groupPosition));
				holder.checkBox.setTag(R.id.fileSelChk, Integer.valueOf(childPosition));
				holder.checkBox.setOnClickListener(this);
				holder.checkBox.setChecked(child.selected);
				if (child.selected) {
					layout.setBackgroundColor(0x80cccccc);
				} else {
					layout.setBackgroundColor(0x00000000);
				}
				// Size and date strings are taken as already formatted on the item, with no
				// formatting here.
				holder.sizeView.setText(child.extra);
				holder.dateView.setText(child.dateText);
				holder.icon.setTag(R.id.thumbImageUniversalLoader, childPosition);

				if (child.state == 1) {
					if ((child.kind & 0xf0) == 0x10) {
						holder.icon.setImageDrawable(fileIcons.imageIcon);
						Uri uri = Uri.fromFile(child.file);
						imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.icon, childPosition), defaultIconOptions, imageLoadingListener);
					} else if ((child.kind & 0xf0) == 0x30) {
						holder.icon.setImageDrawable(fileIcons.audioIcon);
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
							Uri uri = Uri.fromFile(child.file);
							imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.icon, childPosition), audioIconOptions, imageLoadingListener);
						}
					} else if ((child.kind & 0xf0) == 0x40) {
						holder.icon.setImageDrawable(fileIcons.movieIcon);
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
							Uri uri = Uri.fromFile(child.file);
							imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.icon, childPosition), movieIconOptions, imageLoadingListener);
						}
					} else if (child.kind == 35) {
						holder.icon.setImageDrawable(fileIcons.apkIcon);
						imageLoader.displayImage("apk://" + child.file.getAbsolutePath(),
								new TaggedImageViewAware(holder.icon, childPosition), defaultIconOptions, imageLoadingListener);
					} else {
						fileIcons.showIcon(holder.icon, child.kind);
					}
				} else {
					holder.icon.setImageDrawable(fileIcons.defaultIcon);
				}
			}
			return layout;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public void setRefreshNeeded(boolean needToRefresh) {
			needsRefresh.set(needToRefresh);
		}

		/**
		 * Handles checkbox clicks: a group checkbox selects or clears that group's copies, and a
		 * child checkbox flips one copy and opens or closes action mode.
		 */
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.groupSelChk) {
				Object tag = v.getTag();
				if (tag != null && tag instanceof Integer) {
					final FileEntry group = (FileEntry) getGroup((Integer) tag);
					final ArrayList<DuplicateItem> children = duplicateMap.get(group);
					if (children != null) {
						// The group flag follows the checkbox state the click just produced.
						group.selected = ((CheckBox) v).isChecked();
						if (!group.selected) {
							// Unchecking a group clears every child in it, whatever rule had
							// selected them.
							for (int i = 0; i < children.size(); i++) {
								children.get(i).selected = false;
							}
							updateTitle();
							adapter.setRefreshNeeded(true);
							adapter.notifyDataSetChanged();
						} else {
							startActionMode();
							updateTitle();
							// A group with a single copy gets only its flag set; no rule dialog
							// appears and no child is selected.
							if (children.size() > 1) {
								String title = getString(R.string.select);
								final String[] labels = new String[] { getString(R.string.sdopt_menu_item_selall_protect_oldest_file),
										getString(R.string.sdopt_menu_item_selall_protect_oldest_shortest_file),
										getString(R.string.sdopt_menu_item_selall_protect_newest_file),
										getString(R.string.sdopt_menu_item_selall_protect_newest_shortest_file)
								};
								int initItem = 0;
								// The rule picked last time is stored as the select button's tag
								// and preselected; a missing or out-of-range tag falls back to
								// rule 0.
								Object tag2 = selectButton.getTag();
								if (tag2 != null && tag2 instanceof Integer) {
									int v2 = (Integer) tag2;
									if (v2 < labels.length) {
										initItem = (Integer) v2;
									}
								}
								DialogHelper.showSingleChoiceDialog(FindDuplicateFileActivity.this, title,
										labels, initItem, new TaskWithExtras<Integer>() {
											@Override
											public void run(Integer param) {
												// A cancelled or out-of-range choice leaves the
												// group's children as they are.
												if (param == null || param < 0 || param >= labels.length) {
													return;
												}
												selectButton.setTag(param);
												try {
													MessagePopup.init();
													MessagePopup.show(FindDuplicateFileActivity.this, labels[param],
															MessageStyle.NORMAL).display();
												} catch (Exception e) {
													ErrorLogger.log(e);
												}
												// Applies the rule to this group alone; other groups
												// keep their selection.
												selectByRule(group, children, param);
												updateTitle();
												DuplicateAdapter.this.setRefreshNeeded(true);
												DuplicateAdapter.this.notifyDataSetChanged();
											}
										});
							}
						}
					}
				}
			} else if (id == R.id.fileSelChk) {
				Object tag = v.getTag();
				Object tag2 = v.getTag(R.id.fileSelChk);
				// Both tags must be Integers, otherwise the click is ignored.
				if (tag != null && tag instanceof Integer && tag2 != null && tag2 instanceof Integer) {
					DuplicateItem child = (DuplicateItem) getChild((Integer) tag, (Integer) tag2);
					if (child != null) {
						child.selected = ((CheckBox) v).isChecked();
						// Action mode follows whether any child is selected at all: the last
						// deselection anywhere closes it and clears the remaining flags, group
						// flags included.
						if (adapter.countSelected() > 0) {
							startActionMode();
						} else {
							finishActionMode(true);
						}
						updateTitle();
						notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Runs selectByRule over every group and sums the children it selected; with groups of 3
		 * and 2 copies the result is 2 plus 1, 3.
		 */
		public int applySelectionRule(int rule) {
			int count = 0;
			try {
				for (Entry<FileEntry, ArrayList<DuplicateItem>> entry : duplicateMap.entrySet()) {
					count += selectByRule(entry.getKey(), entry.getValue(), rule);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			setRefreshNeeded(true);
			// notifyDataSetChanged is only called on the main thread; from elsewhere the refresh
			// flag is left for the next getGroupCount.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				notifyDataSetChanged();
			}
			return count;
		}

		/**
		 * Clears the selected flag on every group and every child; notifies on the main thread
		 * only, like applySelectionRule.
		 */
		public void clearSelection() {
			for (FileEntry fe : groups) {
				fe.selected = false;
			}
			try {
				for (Entry<FileEntry, ArrayList<DuplicateItem>> entry : duplicateMap.entrySet()) {
					for (DuplicateItem item : entry.getValue()) {
						item.selected = false;
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			setRefreshNeeded(true);
			if (Looper.myLooper() == Looper.getMainLooper()) {
				notifyDataSetChanged();
			}
		}

		/**
		 * Counts selected children only; group flags do not count, so this is the numerator of the
		 * action mode title.
		 */
		public int countSelected() {
			int count = 0;
			try {
				for (Entry<FileEntry, ArrayList<DuplicateItem>> entry : duplicateMap.entrySet()) {
					for (DuplicateItem item : entry.getValue()) {
						if (item.selected) {
							count++;
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return count;
		}
	}

	/**
	 * Cached view lookups for a group row, stored as the row's tag so a recycled row skips
	 * findViewById.
	 */
	class GroupViewHolder {
		CheckBox checkBox;
		TextView nameView, pathView, sizeView;
		ImageView icon;
	}

	/**
	 * Cached view lookups for a child row; the child click handler reads its icon for the open
	 * transition.
	 */
	class ChildViewHolder {

		CheckBox checkBox;
		ImageView icon;
		TextView nameView;
		TextView pathView;
		TextView sizeView;
		TextView dateView;

	}

	/**
	 * Creates and acquires a full wake lock, keeping screen and CPU on, only when none is held;
	 * synchronized with release so the flag and lock change together.
	 */
	public synchronized void acquireWakeLock() {
		if (wakeLockHeld.get() == false) {
			wakeLockHeld.set(true);
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					"zipper:find_duplicate_file");
			wakeLock.acquire();
		}
	}

	/**
	 * Releases the lock only when the flag says one was acquired, and resets the flag first.
	 */
	public synchronized void releaseWakeLock() {
		if (wakeLockHeld.get() == true) {
			wakeLockHeld.set(false);
			if (wakeLock != null) {
				wakeLock.release();
			}
		}
	}

	/**
	 * The three list buttons are told apart by identity: refresh rescans, delete asks to delete
	 * the selection, select opens the rule popup.
	 */
	@Override
	public void onClick(View v) {
		if (refreshButton == v) {
			startSearch();
		} else if (deleteButton == v) {
			deleteSelected();
		} else if (selectButton == v) {
			showSelectMenu();
		}
	}

	/**
	 * Pulling down the list starts a full rescan, the same as the refresh button.
	 */
	@Override
	public void onRefresh() {
		startSearch();
	}

	/**
	 * Opens the file with the row icon as the source view for transitions.
	 */
	private void openFile(FileEntry entry, View source) {
		boolean used = openFileByType(entry.kind, entry.file, source);
		if (used) {

		}
	}

	/**
	 * Opens a file by its kind: exact values are tested before the high-nibble ranges they fall
	 * in, so 96 or 97 go to the text viewer while 98, also in the 0x60 range, goes to the office
	 * opener. Returns false only when the file is handed to Zipper.
	 */
	private boolean openFileByType(int kind, final File file, View sourceView) {
		boolean used = true;
		if (kind == 32) {
			FileIntentHelper.openFlash(FindDuplicateFileActivity.this, file, true);
		} else if ((kind & 0xf0) == 0x10) {
			FileIntentHelper.openImageWithTransition(FindDuplicateFileActivity.this, file, null, true, sourceView);
		} else if ((kind & 0xf0) == 0x30) {
			FileIntentHelper.openAudio(FindDuplicateFileActivity.this, file, true);
		} else if ((kind & 0xf0) == 0x40) {
			FileIntentHelper.openVideo(FindDuplicateFileActivity.this, file, true);
		} else if ((kind & 0xf0) == 0x50 || kind == 128) {
			FileIntentHelper.openInZipper(FindDuplicateFileActivity.this, file, false);
			used = false;
		} else if (kind == 96 || kind == 97) {
			FileIntentHelper.openText(FindDuplicateFileActivity.this, file, true);
		} else if ((kind & 0xf0) == 0x60) {
			FileIntentHelper.openOfficeDocument(FindDuplicateFileActivity.this, file, kind, true);
		} else if (kind == 33) {
			FileIntentHelper.openPdf(FindDuplicateFileActivity.this, file, true);
		} else if (kind == 35) {
			FileIntentHelper.openApk(FindDuplicateFileActivity.this, file, false);
		} else if (kind == 36) {
			FileIntentHelper.openWithChooser(FindDuplicateFileActivity.this, file, false);
		} else if (kind == 113) {
			// Builds the name of the next part by swapping the last extension for .002, so
			// movie.001 becomes movie.002; a name whose only dot is its first character gets no
			// such name.
			String fname = file.getName();
			int ext = fname.lastIndexOf('.');
			String nextFname = "";
			if (ext > 0) {
				nextFname = fname.substring(0, ext) + ".002";
			}
			File nextFile = new File(file.getParentFile(), nextFname);

			// When both parts exist, the file is opened in Zipper and false is returned.
			if (file.exists() && file.isFile() && nextFile.exists() && nextFile.isFile()) {
				FileIntentHelper.openInZipper(FindDuplicateFileActivity.this, file, false);
				used = false;
			} else {
				FileIntentHelper.openWithAnyApp(FindDuplicateFileActivity.this, file, false);
			}
		} else {
			// Code files open through the encoding check when preview is on; every other kind not
			// matched above goes to the any-app chooser.
			CharSequence type = FileUtils2.getFileExtension(file);
			if (AppSettings.getInstance().showPreview && FileIntentHelper.isCodeFile(type.toString())) {
				// The running check is stopped before a new one starts, so only the latest file
				// can open.
				cancelEncodingCheck();
				checkEncoding(file);
			} else {
				FileIntentHelper.openWithAnyApp(FindDuplicateFileActivity.this, file, false);
			}
		}
		return used;
	}

	/**
	 * Collects the path and name of every selected child, shows the names one per line with the
	 * total count, and passes the paths on to deleteFiles on confirmation.
	 */
	private void deleteSelected() {
		StringBuilder sbMsg = new StringBuilder();
		final ArrayList<String> paths = new ArrayList<>();
		try {
			for (Entry<FileEntry, ArrayList<DuplicateItem>> entry : duplicateMap.entrySet()) {
				for (DuplicateItem item : entry.getValue()) {
					if (item.selected) {
						paths.add(item.file.getAbsolutePath());
						sbMsg.append(item.file.getName() + "\n");
					}
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		// With nothing selected only a short toast appears and no dialog is shown.
		if (paths.size() == 0) {
			ToastUtil.showToastWithDuration(FindDuplicateFileActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		FileDeleteConfirmDialog confirmDlg = new FileDeleteConfirmDialog(FindDuplicateFileActivity.this);
		confirmDlg.setTitleText(getString(R.string.popup_menitem_delete));
		confirmDlg.setMessage(getString(R.string.explorer_confirm_delete_msg));
		confirmDlg.setContentMessage(sbMsg.toString());
		confirmDlg.setSubMessage(getString(R.string.total_cnt) + ": " + paths.size());
		confirmDlg.setOkAction(new Runnable() {
			@Override
			public void run() {
				// A confirmation that arrives while the activity is finishing does nothing.
				if (isFinishing()) {
					return;
				}
				deleteFiles(paths);
			}
		});
		confirmDlg.show();
	}

	/**
	 * Shows a second confirmation; on a true result it runs the delete job on the given paths
	 * through CmdProgressDialog, then prunes the list and restores expansion and scroll.
	 */
	private void deleteFiles(final ArrayList<String> paths) {
		if (paths.size() > 0) {
			DeleteConfirmDialog confirmDlg = new DeleteConfirmDialog(FindDuplicateFileActivity.this, false,
					new Callback2<Boolean, Boolean>() {

						@Override
						public void accept(Boolean result, Boolean moveToTrash) {
							// A null or false result, as when the dialog is cancelled, deletes
							// nothing.
							if (result == null || !result) {
								return;
							}
							if (paths.size() == 0) {
								return;
							}
							CmdProgressDialog.show(FindDuplicateFileActivity.this,
									3, getString(R.string.delete_job), "", paths, new TaskWithExtras<Boolean>() {

										@Override
										public void run(Boolean param) {
											// The list is pruned whatever the job reports, since
											// the check below looks at which files still exist on
											// disk.
											refreshAfterDelete(param);
										}

										public void refreshAfterDelete(Boolean result) {
											if (result != null && result) {
											}
											int sum = 0;
											int selCnt = 0;
											// drop entries whose files no longer exist
											for (ArrayList<DuplicateItem> v : duplicateMap.values()) {
												// After a removal the index steps back so the
												// element that moved into slot i is checked too;
												// removing index 1 of [a,b,c] leaves c at index 1.
												for (int i = 0; i < v.size(); i++) {
													DuplicateItem item = v.get(i);
													if (!item.file.exists()) {
														v.remove(i);
														i--;
													} else {
														sum++;
														if (item.selected) {
															selCnt++;
														}
													}
												}
											}
											// totalCount becomes the number of copies still on
											// disk, e.g. 5 before and 2 deleted gives 3.
											totalCount = sum;
											// Expanded groups are remembered as objects because
											// removing emptied groups shifts positions.
											final ArrayList<FileEntry> expandedGroups = new ArrayList<>();
											for (int i = 0; i < groups.size(); i++) {
												if (listView.isGroupExpanded(i)) {
													expandedGroups.add(groups.get(i));
												}
											}
											try {
												// Removal goes through the iterator so the map is
												// not changed behind its own loop; the matching
												// group is dropped from groups by equals.
												for (Iterator<Entry<FileEntry, ArrayList<DuplicateItem>>> it
														= duplicateMap.entrySet().iterator(); it.hasNext();) {
													Entry<FileEntry, ArrayList<DuplicateItem>> entry = it.next();
													if (entry.getValue().size() == 0) {
														it.remove();
														for (int i = 0; i < groups.size(); i++) {
															if (groups.get(i).equals(entry.getKey())) {
																groups.remove(i);
																break;
															}
														}
													}
												}
											} catch (Exception e) {
												ErrorLogger.log(e);
											}

											updateTitle();

											// Maps each remembered group to its new position; a
											// group dropped above simply has none.
											final ArrayList<Integer> expanded = new ArrayList<>();
											for (int i = 0; i < groups.size(); i++) {
												if (expandedGroups.contains(groups.get(i))) {
													expanded.add(i);
												}
											}
											// The first visible row and its pixel offset are
											// captured before the adapter is set again.
											int pos = listView.getFirstVisiblePosition();
											View v1 = listView.getChildAt(0);
											final int top = (v1 == null) ? 0 : v1.getTop();
											final int position = pos;
											// Setting the adapter again rebuilds the list and
											// drops expansion and scroll, so both are reapplied
											// 200 ms later, skipped if the activity is finishing.
											listView.postDelayed(new Runnable() {
												@Override
												public void run() {
													if (isFinishing()) {
														return;
													}
													for (int i = 0; i < expanded.size(); i++) {
														listView.expandGroup(expanded.get(i));
													}
													listView.setSelectionFromTop(position >= 0 ? position : 0, top);
												}
											}, 200);
											listView.setAdapter(adapter);
										}
									});
						}
					});
			confirmDlg.setPaths(paths);
			confirmDlg.show();
		} else {
			ToastUtil.showToastWithDuration(FindDuplicateFileActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * For a group of two or more copies, marks the group selected, picks one child to protect,
	 * selects every other child and returns how many were selected, size minus one; a single copy
	 * is deselected with its group and 0 is returned. An unknown rule on a larger group sets only
	 * the group flag and returns 0.
	 */
	private static int selectByRule(FileEntry group, ArrayList<DuplicateItem> children, int rule) {
		long protectIndex = 0;
		if (children.size() > 1) {
			group.selected = true;
			int count = 0;
			if (rule == 0) {
				//오래된 파일을 보호한다.
				long lastModified = children.get(0).file.lastModified();
				// Strict comparison keeps the earliest index on ties; times 300, 100, 200 protect
				// index 1 and select 0 and 2. A missing file reads 0 from lastModified and so
				// counts as the oldest.
				for (int i = 1; i < children.size(); i++) {
					if (lastModified > children.get(i).file.lastModified()) {
						lastModified = children.get(i).file.lastModified();
						protectIndex = i;
					}
				}
				count = 0;
				for (int i = 0; i < children.size(); i++) {
					if (i != protectIndex) {
						children.get(i).selected = true;
						count += 1;
					} else {
						children.get(i).selected = false;
					}
				}
				return count;
			} else if (rule == 1) {
				//오래되고 짧은 이름의 파일을 보호한다.
				long lastModified = children.get(0).file.lastModified();
				// The name of the current candidate is tracked so equal times fall back to the
				// shorter name.
				String name = children.get(0).file.getName();
				// Equal times with names of length 9 and 6 protect the 6-character one; equal
				// times and equal lengths keep the earlier index.
				for (int i = 1; i < children.size(); i++) {
					if (lastModified > children.get(i).file.lastModified()) {
						lastModified = children.get(i).file.lastModified();
						name = children.get(i).file.getName();
						protectIndex = i;
					} else if (lastModified == children.get(i).file.lastModified()) {
						if (name.length() > children.get(i).file.getName().length()) {
							name = children.get(i).file.getName();
							protectIndex = i;
						}
					}
				}
				count = 0;
				for (int i = 0; i < children.size(); i++) {
					if (i != protectIndex) {
						children.get(i).selected = true;
						count += 1;
					} else {
						children.get(i).selected = false;
					}
				}
				return count;
			} else if (rule == 2) {
				//새로운 파일을 보호한다.
				long lastModified = children.get(0).file.lastModified();
				// The newest file wins, ties keep the earliest index; times 300, 100, 200 protect
				// index 0.
				for (int i = 1; i < children.size(); i++) {
					if (lastModified < children.get(i).file.lastModified()) {
						lastModified = children.get(i).file.lastModified();
						protectIndex = i;
					}
				}
				count = 0;
				for (int i = 0; i < children.size(); i++) {
					if (i != protectIndex) {
						children.get(i).selected = true;
						count += 1;
					} else {
						children.get(i).selected = false;
					}
				}
				return count;
			} else if (rule == 3) {
				//새롭고 짧은 이름의 파일을 보호한다.
				long lastModified = children.get(0).file.lastModified();
				// Same tie rule as rule 1: among the newest files the shortest name is protected.
				String name = children.get(0).file.getName();
				for (int i = 1; i < children.size(); i++) {
					if (lastModified < children.get(i).file.lastModified()) {
						lastModified = children.get(i).file.lastModified();
						name = children.get(i).file.getName();
						protectIndex = i;
					} else if (lastModified == children.get(i).file.lastModified()) {
						if (name.length() > children.get(i).file.getName().length()) {
							name = children.get(i).file.getName();
							protectIndex = i;
						}
					}
				}
				count = 0;
				for (int i = 0; i < children.size(); i++) {
					if (i != protectIndex) {
						children.get(i).selected = true;
						count += 1;
					} else {
						children.get(i).selected = false;
					}
				}
				return count;
			}
		} else if (children.size() == 1) {
			children.get(0).selected = false;
			group.selected = false;
		}
		return 0;
	}

	/**
	 * Exposes the swipe layout to code outside this class.
	 */
	public SwipeRefreshLayout getRefreshLayout() {
		return refreshLayout;
	}

	/**
	 * Starts the contextual bar only when none is shown; its menu is empty, and when it is
	 * destroyed it clears actionMode and every selection flag.
	 */
	protected void startActionMode() {
		if (null == actionMode) {
			actionMode = startSupportActionMode(new ActionMode.Callback() {

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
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
						adapter.clearSelection();
					}
				}
			});
		}
	}

	/**
	 * Returns true when an action mode was open and is now finished, which lets onBackPressed
	 * consume the key; clearSelection adds an explicit clearSelection call after finishing.
	 */
	private boolean finishActionMode(boolean clearSelection) {
		boolean processed = false;
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
			if (clearSelection) {
				if (adapter != null) {
					adapter.clearSelection();
				}
			}
			processed = true;
		}
		return processed;
	}

	/**
	 * Shows selected over total, e.g. 3/5, or an empty title when total is 0; does nothing without
	 * an action mode.
	 */
	private void updateActionTitle(int cnt, int total) {
		if (actionMode != null) {
			if (total > 0) {
				actionMode.setTitle(cnt + "/" + total);
			} else {
				actionMode.setTitle("");
			}
		}
	}

	/**
	 * Recounts selected children and writes them over totalCount into the action mode title.
	 */
	private void updateTitle() {
		int cnt = 0;
		if (adapter != null) {
			cnt = adapter.countSelected();
		}
		updateActionTitle(cnt, totalCount);
	}

	/**
	 * Stops any earlier check and starts EncodingCheckerTask on the file; only a non-empty
	 * detected encoding, while the activity is not finishing, opens the file as text with it.
	 */
	void checkEncoding(final File file) {
		if (encodingTask != null) {
			encodingTask.stop();
		}
		encodingTask = new EncodingCheckerTask(FindDuplicateFileActivity.this, file, new TaskWithExtras<String>() {

			@Override
			public void run(String param) {
				onEncodingDetected(param);
			}

			public void onEncodingDetected(String encoding) {
				if (StringUtils.isNotEmpty(encoding)) {
					if (!isFinishing()) {
						FileIntentHelper.openTextWithEncoding(FindDuplicateFileActivity.this, file, encoding, true);
					}
				}
			}
		});
		encodingTask.start();
	}

	/**
	 * Stops the running check and forgets it, so a later checkEncoding starts clean.
	 */
	private void cancelEncodingCheck() {
		if (encodingTask != null) {
			encodingTask.stop();
			encodingTask = null;
		}
	}
}
