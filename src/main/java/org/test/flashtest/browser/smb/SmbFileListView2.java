/*
 * Drives one of the two side-by-side panes of the SMB browser: it lists a remote directory, moves
 * up and down the tree, tracks selection and drag gestures, and opens, downloads or streams the
 * tapped file. showEntry builds a DirectoryAdapter, and the adapter's constructor starts a
 * ListLoadTask. That task hands an SmbListResult to SmbTaskThread, sorts the returned items with
 * the current sorter and moves them through the adapter's pending list into its entries, which
 * getView renders while queuing image and audio thumbnails. Opening runs from onItemClicked or the
 * context-menu callback through openEntry and getLocalPath to either a local copy or an
 * OpenFileTask download, and ends in handleAction. currentEntry, adapter2, the scroll history, the
 * double-tap timestamp and the streaming server are shared across these paths.
 */
package org.test.flashtest.browser.smb;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fc.dialogs.FCContextMenuDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.DropListener;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.browser.smb.account.SmbConnector;
import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.browser.smb.account.SmbListResult;
import org.test.flashtest.browser.smb.sort.SmbSorter;
import org.test.flashtest.browser.smb.control.SmbDraggableListViewEx;
import org.test.flashtest.browser.smb.control.ThumbnailLoader;
import org.test.flashtest.browser.smb.server.SmbHttpServer;
import org.test.flashtest.browser.smb.task.OpenFileTask;
import org.test.flashtest.browser.smb.task.SmbTaskThread;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.BitmapCacheManager;
import org.test.flashtest.settings.FileTypes;
import org.test.flashtest.settings.ScrollPosition;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUriUtil;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.viewer.comic.ComicViewerActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;

/**
 * browser의 두개의 list중에서 하나를 관리하는 view wrapper
 */
public class SmbFileListView2 extends SmbFileListView implements View.OnClickListener, DropListener {
	private final String tag = "FileListView2";
	private SmbFileBrowserAct2 activity2;
	private AccountSelection browserHost;

	private boolean dragEnabled2;

	private BitmapDrawable upIcon2;
	private BitmapDrawable folderIcon2;
	private BitmapDrawable selectedIcon, unselectedIcon;
	public DirectoryAdapter adapter2;
	private ThumbnailLoader thumbLoader;

	private ColorStateList textColors2;

	private SmbFileItem rootEntry;
	private SmbFileItem currentEntry;
	private SmbFileItem virtualRootEntry;
	private Stack<ScrollPosition> dirHistory;

	private FileIcons iconSet;

	private AlphaAnimation fadeAnimation2;

	private int side2;

	private SmbDraggableListViewEx listView2;
	private ProgressBar progressBar3;
	private TextView pathView;
	private ImageView openDirButton2;
	private View borderView;

	private HiddenFileFilter fileFilter;
	private int sortMode;
	private boolean showSelections;
	private boolean showIcons;
	private boolean showSizes;
	private boolean selectMode;
	private boolean pendingSelect;
	private boolean initialized;

	private LayoutInflater inflater2;
	private SmbSorter sorter;
	private int displayMode;
	/** Whether this list is currently shown as focused */
	private boolean dirLoaded;
	private int savedPosition, savedTop;

	private int openMode;
	private long openedModified;
	private long openedTime;

	private FCContextMenuDialog contextMenu2;
	private TaskWithExtras<Integer> menuCallback;
	private long lastClickTime2 = 0;

	/* stream smb */
	private SmbHttpServer streamServer;

	/**
	 * Side 1 binds this pane to the left-hand views; any other value binds the right-hand ones
	 * (see initViews).
	 */
	public SmbFileListView2(SmbFileBrowserAct2 activity, AccountSelection browser, int side) {
		this.activity2 = activity;
		this.browserHost = browser;
		this.side2 = side;
		initViews(activity);
	}

	@Override
	public SmbFileListView asFileList() {
		return asSelf();
	}

	@Override
	public List getSelectedItems() {
		return getSelectedEntries();
	}

	/**
	 * Loads the icons, binds the views for this pane's side, sends item clicks, path clicks and
	 * drop callbacks to this object, and then runs initState. The ThumbnailLoader is created and
	 * started only when initState succeeds; on failure the whole activity is finished.
	 */
	private void initViews(Context context) {
		iconSet = FileIcons.create(context);
		folderIcon2 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_folder);
		upIcon2 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_up);
		selectedIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
		unselectedIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off);
		inflater2 = (LayoutInflater) activity2.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (1 == side2) {
			progressBar3 = (ProgressBar) activity2.findViewById(R.id.left_progress);
			listView2 = (SmbDraggableListViewEx) activity2.findViewById(R.id.left_list);
			pathView = (TextView) activity2.findViewById(R.id.left_dir);
			openDirButton2 = (ImageView) activity2.findViewById(R.id.left_opendir);
			borderView = activity2.findViewById(R.id.left_list_border);
			listView2.setLeftSide(true);
		} else {
			progressBar3 = (ProgressBar) activity2.findViewById(R.id.right_progress);
			listView2 = (SmbDraggableListViewEx) activity2.findViewById(R.id.right_list);
			pathView = (TextView) activity2.findViewById(R.id.right_dir);
			openDirButton2 = (ImageView) activity2.findViewById(R.id.right_opendir);
			borderView = activity2.findViewById(R.id.right_list_border);
			listView2.setLeftSide(false);
		}

		// listeners
		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemClicked(listView2, view, position, id);
			}
		});
		listView2.setFileListview(this);
		listView2.setDropListener(this);

		pathView.setOnClickListener(this);

		// Drag and drop on the list follows the app-wide hasPermission setting as read at this
		// moment.
		dragEnabled2 = AppSettings.getInstance().hasPermission;
		listView2.setEnableDragAndDrop(dragEnabled2);

		// initState's first showEntry passes currentEntry itself, so, with equals being reflexive,
		// the branch that clears thumbLoader's queue is skipped. This matters because thumbLoader
		// is only assigned after initState returns.
		if (!initState()) {
			activity2.finish();
		} else {
			thumbLoader = new ThumbnailLoader(activity2);
			thumbLoader.start();
		}
	}

	/**
	 * Resets the mode flags and builds the three starting items from the connector's URL. It then
	 * picks the sorter, hooks the touch listeners and shows the first listing. If building the
	 * starting items throws, it logs the exception, shows a toast with the message when there is
	 * one, and returns false, and the caller then finishes the activity.
	 */
	private boolean initState() {
		// Defaults
		selectMode = pendingSelect = false;
		initialized = true;
		// sortMode is taken from the orientation setting and is only passed on to
		// FileUtils2.fillSmbFileInfo in getView.
		sortMode = AppSettings.getInstance().orientation;
		
		// Temporary objects
		dirHistory = new Stack<ScrollPosition>();

		// Reset browser view settings
		displayMode = 36;
		showSelections = true;
		showIcons = showSizes = true;

		// rootEntry, virtualRootEntry and currentEntry start as three separate items for the same
		// URL. goUp stops at either root, and getLocalPath strips rootEntry.url to build local
		// paths.
		try {
			String address = SmbConnector.getInstance().getUrl();
			jcifs.smb.NtlmPasswordAuthentication smbFile = SmbConnector.getInstance().getSmbFile();
			virtualRootEntry = new SmbFileItem(smbFile,address, 2, 0, true, address);
			rootEntry = new SmbFileItem(smbFile, address, 2, 0, true, address);
			currentEntry = new SmbFileItem(smbFile, address, 2, 0, true, address);
		} catch (Exception e) {
			ErrorLogger.logException(e);
			if(null!=e.getMessage())
				ToastUtil.showToastWithDuration(activity2, e.getMessage(), Toast.LENGTH_SHORT);

			return false;
		}

		fileFilter = new HiddenFileFilter();
		
		// Create the sorter for the display mode
		setColorScheme(displayMode, showSelections, showIcons, showSizes, false);
		// Listeners
		ListTouchListener ltl = new ListTouchListener();
		// The path bar gets the same listener as the list, so a touch on either one selects this
		// pane.
		getListView().setOnTouchListener(ltl);
		getDirTextView().setOnTouchListener(ltl);
		
		// Initial directory listing
		showEntry(currentEntry, null);

		// The pane starts in the unfocused look; setFocused switches between this look and the
		// highlighted one.
		pathView.setBackgroundColor(Color.BLACK);
		borderView.setVisibility(View.INVISIBLE);
		openDirButton2.setVisibility(View.INVISIBLE);
		// Fades the open-directory button out over one second, and fill-after keeps it invisible
		// afterwards; setFocused starts the animation.
		fadeAnimation2 = new AlphaAnimation(1.0f, 0.0f);
		fadeAnimation2.setFillAfter(true);
		fadeAnimation2.setDuration(1000);
		return true;

	}

	@Override
	public void showStorageList() {
	}

	/**
	 * Saves the first visible row and its pixel offset on dirHistory before entering a
	 * subdirectory. goUp and the '..' row pop this entry to restore the parent's scroll. With no
	 * child views the offset is 0.
	 */
	private void pushScrollPosition() {
		int pos = listView2.getFirstVisiblePosition(), top = 0;
		View v = listView2.getChildAt(0);
		if (null != v) {
			top = v.getTop();
		}
		dirHistory.push(new ScrollPosition(pos, top));
	}

	/**
	 * Records the current scroll in savedPosition/savedTop, so the next ListLoadTask with
	 * restorePosition set returns to it. refresh and the menu callback use this.
	 */
	private void saveScrollPosition() {
		savedPosition = listView2.getFirstVisiblePosition();
		savedTop = 0;
		View v = listView2.getChildAt(0);
		if (null != v) {
			savedTop = v.getTop();
		}
	}

	/**
	 * -1 means no saved row; ListLoadTask maps it to row 0, so a newly opened directory starts at
	 * the top.
	 */
	private void clearScrollPosition() {
		savedPosition = -1;
		savedTop = 0;
	}

	/**
	 * Chooses the sorter for a display mode. Modes 32 to 34 pass the show flags through, and 35
	 * forces icons on. Mode 36, the default set in initState, sorts like 32 with icons, sizes and
	 * selections all on. Any other value leaves the previous sorter in place, which is null before
	 * the first call.
	 */
	private void setColorScheme(int colorMode, boolean showSelections, boolean showIcons, boolean showSizes, boolean viewChanged) {
		switch (colorMode) {
		case 32:
			sorter = SmbSorter.create(32, showIcons, showSizes, showSelections);
			break;
		case 33:
			sorter = SmbSorter.create(33, showIcons, showSizes, showSelections);
			break;
		case 34:
			sorter = SmbSorter.create(34, showIcons, showSizes, showSelections);
			break;
		case 35:
			sorter = SmbSorter.create(35, true, showSizes, showSelections);
			break;
		case 36:
			sorter = SmbSorter.create(32, true, true, true);
			break;
		}
	}

	public void showEntry(SmbFileItem directory, SmbFileItem parent) {
		showEntry(directory, parent, false);
	}

	/**
	 * Switches the pane to directory. parent reaches the adapter only to record whether it was a
	 * file. A null directory just shows a toast. Calling this with the current directory, as
	 * refresh does, reloads the listing but keeps the bitmap cache and thumbnail queue; a
	 * different directory clears both.
	 */
	public void showEntry(SmbFileItem directory, SmbFileItem parent, boolean updating) {
		if (null == directory) {
			ToastUtil.showToastResWithDuration(activity2, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
			return;
		}
		browserHost.setChanged(false);
		pendingSelect = false;
		if (!directory.equals(currentEntry)) {
			BitmapCacheManager.getInstance().clear();
			thumbLoader.clearQueue();
		}
		currentEntry = directory;

		// Cancels the old adapter's load task and empties its lists on a background thread before
		// the new adapter replaces it, so a late result from the old directory is never published.
		if (null != adapter2) {
			adapter2.startLoading(true);
		}
		// The new adapter starts its own listing. Until that load finishes, the list holds only
		// what the constructor added, at most a '..' row.
		adapter2 = new DirectoryAdapter(currentEntry, parent);
		listView2.setAdapter(adapter2);
		getDirTextView().setText(currentEntry.url);
		// side2 == 1 tells the wrapper that this is the left pane.
		if (activity2.getWrapper() != null) {
			activity2.getWrapper().setAccount(directory, rootEntry.url, side2 == 1, updating);
		}
	}

	/**
	 * Handles a single tap. In selection mode only the '..' row navigates, and every other
	 * directory or file row toggles its selected flag. Outside selection mode, directories are
	 * entered or left, and files are opened after a one-second double-tap guard.
	 */
	@Override
	protected void onItemClicked(ListView listView, View view, int position, long id) {
		try {
			SmbFileItem se = (SmbFileItem) adapter2.getItem(position);
			if (null == se)
				return;

			if (selectMode) {
				// Going up in selection mode restores the popped scroll position and shows the
				// '..' item directly instead of calling goUp, with the current directory passed as
				// parent.
				if (se.kind == 2 && se.path.equals("..")) {
					ErrorLogger.debug(tag, "Proceeding to " + se);
					if (!dirHistory.isEmpty()) {
						ScrollPosition sp = dirHistory.pop();
						savedPosition = sp.position;
						savedTop = sp.top;
					}
					showEntry(se, currentEntry);
				} else if (se.kind == 2 || se.kind == 1) {
					se.selected = !se.selected;
					adapter2.notifyDataSetChanged();
				}
			} else {
				// Cancels the running load before any navigation or open, without clearing the
				// entries already listed.
				if (null != adapter2) {
					adapter2.startLoading(false);
				}
				if (se.kind == 2) {
					ErrorLogger.debug(tag, "Proceeding to " + se);
					// Both branches reset savedPosition first. goUp then restores it from the
					// history, while a new subdirectory opens at the top.
					clearScrollPosition();
					if (se.path.equals("..")) {
						goUp();
					} else {
						pushScrollPosition();
						showEntry(se, currentEntry); // If it is a directory
					}
				} else {
					// Ignores a second file tap within 1000 ms of the last one. The timestamp is
					// shared with the menu callback, so a menu choice at t=5000 ms followed by a
					// tap at t=5600 ms drops the tap.
					long thisTime = System.currentTimeMillis();
					if((thisTime-lastClickTime2)<1000){
						return;
					}
					lastClickTime2 = thisTime;
					// Items whose masked flags are 64 or 48 can be streamed; for example flags
					// 0x43 masks to 0x40 = 64.
					if((se.flags&0xf0)==64 || (se.flags&0xf0)==48){
						String path  = getLocalPath(se);
						if (null == path) {
							return;
						}
						File file = new File( path);
						// Same reuse test as openEntry: the local copy counts as current only when
						// it exists, fileSize is positive and equals the local file's length.
						if(file.exists() && se.fileSize>0 && se.fileSize==file.length()){
							openEntry(se, 0);
						}else{
							showStreamingDialog(se, 0);
						}
					}else{
						// Every other file is downloaded if needed and opened through handleAction
						// with type 0, which dispatches on the item's flags.
						openEntry(se, 0);
					}
				}
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Shows or hides this pane's progress bar. ListLoadTask turns it on before listing and off
	 * when it finishes or is cancelled.
	 */
	@Override
	public void setLoading(boolean loading) {
		if (loading) {
			progressBar3.setVisibility(View.VISIBLE);
		} else {
			progressBar3.setVisibility(View.GONE);
		}
	}

	@Override
	public SmbDraggableListViewEx getListView() {
		return listView2;
	}

	public SmbFileListView2 asSelf() {
		return this;
	}

	@Override
	public TextView getDirTextView() {
		return pathView;
	}

	@Override
	public int getSide() {
		return side2;
	}

	@Override
	public String getDisplayPath() {
		return getAbsolutePathString();
	}

	@Override
	public String getAbsolutePathString() {
		if (currentEntry != null) {
			return currentEntry.url;
		}
		return "";
	}

	public SmbFileItem getCurrentEntry() {
		return currentEntry;
	}

	/**
	 * Returns false at either root, or when building the parent item throws. Otherwise it pops the
	 * scroll position saved on the way down and shows a new directory item for
	 * currentEntry.parentPath. That item is marked as root when the path equals rootEntry.url.
	 */
	@Override
	public boolean goUp() {
		try {
			if (rootEntry.equals(currentEntry) || virtualRootEntry.equals(currentEntry))
				return false;
			clearScrollPosition();
			if (!dirHistory.isEmpty()) {
				ScrollPosition sp = dirHistory.pop();
				savedPosition = sp.position;
				savedTop = sp.top;
			}
			boolean isRoot = rootEntry.url.equals(currentEntry.parentPath);
			showEntry(new SmbFileItem(SmbConnector.getInstance().getSmbFile(),currentEntry.parentPath, 2, 0, isRoot,currentEntry.parentPath), currentEntry);
			return true;
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}

		return false;
	}

	public void cancelStreaming(){
		this.cancelStreamServer();
	}

	/**
	 * Reloads the current directory and returns to the same row afterwards, because the scroll is
	 * saved first and the new adapter's task restores positions.
	 */
	@Override
	public void refresh() {
		if (currentEntry != null) {
			saveScrollPosition();
			showEntry(currentEntry,null);
		}
	}

	/**
	 * Stops any streaming server and the thumbnail loader, then cancels the adapter's load and
	 * clears its entries.
	 */
	@Override
	public void cancelLoading() {
		this.cancelStreamServer();
		if (null != thumbLoader) {
			thumbLoader.stop(false);
		}

		if (null != adapter2) {
			adapter2.startLoading(true);
		}
	}

	/**
	 * Stops and forgets the current streaming server if there is one; errors while stopping are
	 * only logged.
	 */
	private void cancelStreamServer(){
		try{
			if(null!=streamServer){
				streamServer.stopServer();
				streamServer = null;
			}
		}catch(Exception e){
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Turning selection mode off clears every entry's selected flag. adapter2 must already exist.
	 */
	@Override
	public void setSelectionMode(boolean activate) {
		selectMode = activate;
		if (!selectMode) {
			adapter2.clearSelection();
		}
		adapter2.notifyDataSetChanged();
	}

	@Override
	public boolean isSelectionMode() {
		return selectMode;
	}

	/**
	 * dirLoaded holds the previous focus state, so the fade of the open-directory button restarts
	 * only when the pane gains focus, not on repeated focused calls.
	 */
	@Override
	public void setFocused(boolean focused) {
		if (focused) {
			pathView.setBackgroundColor(Color.parseColor("#ff80bf00"));
			pathView.setTextColor(Color.BLACK);
			borderView.setVisibility(View.VISIBLE);
			openDirButton2.setVisibility(View.VISIBLE);
			if (!dirLoaded) {
				openDirButton2.clearAnimation();
				if (fadeAnimation2 != null) {
					openDirButton2.startAnimation(fadeAnimation2);
				}
			}
		} else {
			pathView.setBackgroundColor(Color.BLACK);
			pathView.setTextColor(Color.WHITE);
			borderView.setVisibility(View.INVISIBLE);
			openDirButton2.setVisibility(View.INVISIBLE);
			openDirButton2.clearAnimation();

		}
		dirLoaded = focused;
	}

	@Override
	public void setFocusBorder(boolean focused) {
		if (focused) {
			borderView.setVisibility(View.VISIBLE);
			borderView.setBackgroundResource(R.drawable.fc_listview_focus_border);
		} else {
			borderView.setVisibility(View.INVISIBLE);
			borderView.setBackgroundResource(R.drawable.fc_listview_border);
		}
	}

	@Override
	public void selectAll(Context context) {
		if (null != adapter2) {
			adapter2.selectAll();
			adapter2.notifyDataSetChanged();
			ToastUtil.showToastWithDuration(context, context.getString(R.string.select_all), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void deselectAll(Context context) {
		if (null != adapter2) {
			adapter2.clearSelection();
			adapter2.notifyDataSetChanged();
			ToastUtil.showToastWithDuration(context, context.getString(R.string.deselect_all), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Returns the adapter's whole live entry list, including unselected items and any '..' row, or
	 * null before the first adapter exists.
	 */
	public ArrayList getSelectedEntries() {
		if (null == adapter2) {
			return null;
		}
		ArrayList<SmbFileItem> selected = adapter2.getEntries();
		return selected;
	}

	@Override
	public AccountSelection getBrowser() {
		return browserHost;
	}

	/**
	 * Redraws the rows. Setting busy makes the next getCount call notify once more.
	 */
	@Override
	public void refreshList() {
		if (null != adapter2) {
			adapter2.notifyDataSetChanged();
			adapter2.setBusy(true);
		}
	}

	/**
	 * Loads one directory for one adapter. The background step fills only adapter.pending; the
	 * post step copies pending into entries and notifies, so entries change only after the load
	 * completes. Both the task's own cancelled flag and the task's cancellation state are checked.
	 */
	private class ListLoadTask extends CommonTask {
		ListView listView;
		BaseFileAdapter adapter;
		/**
		 * Set by cancelLoad or by any exception during listing. It is checked between the
		 * background steps and again before results are published.
		 */
		boolean cancelled;
		boolean restorePosition;

		public ListLoadTask(ListView listView, BaseFileAdapter adapter, boolean restorePosition) {
			this.listView = listView;
			this.adapter = adapter;
			this.restorePosition = restorePosition;
		}

		public void cancelLoad() {
			if (!cancelled) {
				this.cancel(false);
				cancelled = true;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoading(true);
		}

		/**
		 * Hands an SmbListResult for the adapter's directory to the shared SmbTaskThread and reads
		 * its result once enqueue returns. Only a result code of 1 is used. A null or empty item
		 * array counts as no items, so nothing is added.
		 */
		protected Void doInBackground(Void... params) {
			try {
				SmbListResult result = new SmbListResult(adapter.directory, true, false, false);
				SmbTaskThread.getInstance().enqueue(result);

				if ((1 == result.getResult()) && !cancelled) {
					SmbFileItem[] items = result.items;
					if (items != null && items.length > 0) {
						// Sorting happens before any item reaches pending, so items are published
						// in the sorter's order after the '..' row that the adapter constructor
						// added first.
						sorter.sort(items);
					} else {
						items = null;
					}
					if (!cancelled) {
						if (null != items) {
							for (int i = 0; i < items.length; i++) {
								adapter.pending.add(items[i]);
							}
						}
					}
				}
			} catch (Exception e) {
				this.cancelled = true;
				ErrorLogger.logException(e);
			}
			return null;
		}

		/**
		 * Every task started by DirectoryAdapter has restorePosition set. The position is applied
		 * at once and again 100 ms later, the second time only while the activity is not
		 * finishing. A savedPosition of -1 becomes row 0.
		 */
		protected void onPostExecute(Void result) {
			setLoading(false);
			if (!cancelled && !isCancelled()) {
				adapter.entries.addAll(adapter.pending);
				adapter.notifyDataSetChanged();
				adapter.setBusy(true);
				if (restorePosition) {
					listView2.setSelectionFromTop((savedPosition >= 0) ? savedPosition : 0, savedTop);
					listView2.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!activity2.isFinishing()) {
								listView2.setSelectionFromTop((savedPosition < 0) ? 0 : savedPosition, savedTop);
							}
						}
					}, 100);
				}

				ErrorLogger.info(tag, "[move] mOldScrollPos=" + savedPosition + ",mOldListTop=" + (-savedTop));
			}
		}

		@Override
		protected void onCancelled() {
			setLoading(false);
			super.onCancelled();
		}

		/**
		 * Passes CommonTask's Object-typed callbacks on to the typed versions above.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}
	}

	@Override
	public void onClick(View clicked) {
		if (pathView == clicked) {
			showStorageList();
		}
	}

	/**
	 * Collects every selected entry plus the item at index and passes them to the activity's
	 * downloadItems for targetDir. The item at index is compared by identity. When it is not among
	 * the selected items, a clone marked selected is added, so the live entry's own flag is left
	 * unchanged. Nothing happens if targetDir is missing or not a directory, or if index is out of
	 * range.
	 */
	public void selectFileItems(File targetDir, int index) {
		if (null == adapter2 || !targetDir.exists() || !targetDir.isDirectory())
			return;
		ArrayList<SmbFileItem> totals = new ArrayList<SmbFileItem>();
		//step 1. get selected items.
		ArrayList<SmbFileItem> entries = adapter2.getEntries();
		if (null == entries)
			return;
		for (SmbFileItem item : entries) {
			if (item.selected) {
				totals.add(item);
			}
		}

		//step 2. add to items.
		SmbFileItem current = (SmbFileItem) adapter2.getItem(index);
		if (null == current)
			return;

		boolean containCurrent = false;
		for (int i = 0; i < totals.size(); i++) {
			SmbFileItem item = totals.get(i);
			if (item==current) {
				containCurrent = true;
				break;
			}
		}

		if (!containCurrent) {
			SmbFileItem clone =(SmbFileItem)current.clone();
			clone.selected = true;
			clone.index=current.index;
			clone.flags=current.flags;
			clone.path=current.path;
			totals.add(clone);
		}

		//step 3. transfer files.
		if (totals.size() > 0) {
			activity2.downloadItems(totals, targetDir, side2);
		}
	}

	@Override
	public void onItemMoved(int fromPosition, int toPostion) {
		if (null == adapter2)
			return;
		ArrayList<SmbFileItem> totals = new ArrayList<SmbFileItem>();
		//step 1. get selected items.
		ArrayList<SmbFileItem> entries = adapter2.getEntries();
		if (null == entries)
			return;
		for (SmbFileItem item : entries) {
			if (item.selected) {
				totals.add(item);
			}
		}

		//step 2. add to items.
		SmbFileItem current = (SmbFileItem) adapter2.getItem(fromPosition);
		SmbFileItem abover = (SmbFileItem) adapter2.getItem(toPostion);
		if (null == current || null == abover)
			return;

		boolean containCurrent = false;
		for (int i = 0; i < totals.size(); i++) {
			SmbFileItem item = totals.get(i);
			if (item==current) {
				containCurrent = true;
				break;
			}
		}

		if (!containCurrent) {
			SmbFileItem clone = new SmbFileItem(current.smbFile);
			clone.selected = true;
			totals.add(clone);
		}

		if (totals.size() > 0) {
			return;
		}
	}

	/**
	 * A drop onto a row opens that row's item menu, except on the '..' row or at an invalid
	 * position.
	 */
	@Override
	public void onItemDropped(int position) {
		if (null == adapter2)
			return;
		SmbFileItem current = (SmbFileItem) adapter2.getItem(position);
		if (null == current || current.path.equals("..")) {
			return;
		}
		showItemMenu2(current);
	}

	@Override
	public boolean isDraggable(int pos) {
		return true;
	}

	/**
	 * Turns off paging of the host's view pager while dragging, so horizontal drag motion is not
	 * taken as a page swipe; onDragEnd turns it back on.
	 */
	@Override
	public void onDragStart() {
		if (activity2.getWrapper() != null) {
			activity2.getWrapper().getViewPager().setPagingEnabled(false);
		}
	}

	@Override
	public void onDragEnd() {
		if (activity2.getWrapper() != null) {
			activity2.getWrapper().getViewPager().setPagingEnabled(true);
		}
	}

	/**
	 * Selects this pane in the host on any touch and returns false, so the list still handles the
	 * event.
	 */
	class ListTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			browserHost.select(asSelf());
			return false;
		}

	}

	/**
	 * Accepts files whose name is null, empty or does not start with '.'; for example '.nomedia'
	 * is rejected and 'a.txt' is accepted.
	 */
	class HiddenFileFilter implements FileFilter {

		public HiddenFileFilter() {
		}

		@Override
		public boolean accept(File f) {
			final String nm = f.getName();
			return (null == nm) || (nm.length() < 1) || (nm.charAt(0) != '.');
		}

	}
	/**
	 * State shared by the adapter types: entries is what the list shows, pending receives items
	 * from the background load, and busy triggers one extra notify in getCount.
	 */
	private abstract class BaseFileAdapter extends BaseAdapter {

		protected ArrayList<SmbFileItem> entries;
		protected ArrayList<SmbFileItem> pending;
		protected ArrayList<SmbFileItem> cache;

		protected SmbFileItem directory;
		protected SmbFileItem parent;
		protected boolean loading;
		protected ListLoadTask loadTask;

		protected boolean parentIsFile;

		/**
		 * Row background used for items whose failed flag is set.
		 */
		protected int highlight = FileTypes.highlightColor;

		protected AtomicBoolean busy = new AtomicBoolean(false);

		public void setBusy(boolean busy) {
			this.busy.set(busy);
		}
	}

	/**
	 * Adapter class for browsing directories
	 *
	 */
	private class DirectoryAdapter extends BaseFileAdapter {
		private int depth;
		private int selectedColor;

		/**
		 * Constructor for DirectoryAdapter
		 * 
		 * @param directory	item of the current directory
		 * @param parent	item of the parent, or null if top level
		 */
		public DirectoryAdapter(SmbFileItem directory, SmbFileItem parent) {
			// parentIsFile stays false when there is no parent.
			if (null != parent) {
				parentIsFile = parent.kind == 1;
			}
			this.loading = false;
			this.entries = new ArrayList<SmbFileItem>(150);
			this.pending = new ArrayList<SmbFileItem>(150);
			this.cache = new ArrayList<SmbFileItem>(150);
			this.depth = 0;
			ErrorLogger.debug(tag, side2 + "->showDirectory( " + directory + " )");
			this.directory = directory; // Store directory
			this.parent = parent; // Store parent

			// A non-directory item stops here with the progress bar hidden and no load task, which
			// leaves an empty list.
			if (directory.kind != 2) {
				ErrorLogger.error(tag, "Attempted traversing to non-directory path: " + directory);
				setLoading(false);
				return;
			}
			// True when directory is not rootEntry. Only then is a '..' row pointing at its
			// parentPath added, and only if parentPath is not empty.
			boolean directoryIsRoot = !rootEntry.equals(directory);
			if (directoryIsRoot) {
				try {
					if (!TextUtils.isEmpty(directory.parentPath)) {
						entries.add(new SmbFileItem(SmbConnector.getInstance().getSmbFile(),directory.parentPath, 2, 0, true, directory.parentPath, ".."));
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
			selectedColor = Color.parseColor("#fda226");
			// The load starts as soon as the adapter is built, which is why showEntry cancels the
			// previous adapter first.
			loadTask = new ListLoadTask(listView2, this, true);
			loadTask.startTask(new Void[]{null});
		}

		/**
		 * A busy flag set through setBusy is used up here: the first getCount after it clears the
		 * flag and triggers one more notifyDataSetChanged.
		 */
		@Override
		public int getCount() {
			// Notify once after the busy flag was set
			if (busy.get()) {
				busy.set(false);
				notifyDataSetChanged();
			}
			return entries.size();
		}

		/**
		 * Returns null for any position outside entries. Callers such as onItemClicked and
		 * selectFileItems stop on that null.
		 */
		@Override
		public Object getItem(int position) {
			return ((null != entries) && (entries.size() > position) && (position >= 0)) ? entries.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		/**
		 * Builds one row. It reuses the holder when a row is recycled, fills file details, colours
		 * the row for failed or loading items, picks an icon or thumbnail by kind and flags, and
		 * shows the check box only in selection mode.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup view = null;
			ViewHolder holder = null;
			if (null == convertView) {
				view = (ViewGroup) inflater2.inflate(R.layout.fc_main_list_item, parent, false);
				holder = new ViewHolder();
				holder.thumbView = (ImageView) view.findViewById(R.id.row_image);
				holder.nameView = (TextView) view.findViewById(R.id.top_view);
				holder.detailView = (TextView) view.findViewById(R.id.bottom_view);
				holder.checkView = (ImageView) view.findViewById(R.id.checkIv);
				// The default text colours of the first inflated row are captured once and
				// restored on rows that are not selected.
				if (null == textColors2) {
					textColors2 = holder.nameView.getTextColors();
				}
				view.setTag(holder);

			} else {
				view = (RelativeLayout) convertView;
				holder = (ViewHolder) convertView.getTag();
			}
			SmbFileItem item = (SmbFileItem) getItem(position);
			if (null == item)
				return view;
			// The row position is stored on the item each time the row is drawn.
			item.dbId=position;
			//get file info
			if (!item.checked) {
				// File details are filled only while the item's checked flag is false.
				FileUtils2.fillSmbFileInfo(activity2, item, true, sortMode);
			}

			//file status handle
			if (item.failed) {
				// failed takes precedence over loading; a recycled row with neither has its
				// background removed.
				view.setBackgroundColor(highlight);
			} else if (item.loading) {
				view.setBackgroundColor(Color.GRAY);
			} else {
				if (null != view.getBackground()) {
					view.setBackgroundDrawable(null);
				}
			}

			String text = item.path;
			// fileName
			holder.nameView.setText(text);
			// color scheme
			if (null != textColors2) {
				if (selectMode && item.selected)
					holder.nameView.setTextColor(selectedColor);
				else
					holder.nameView.setTextColor(textColors2);
			}

			holder.thumbView.setTag(position);

			if (item.kind == 1) {
				if ((item.flags & 0xf0) == 16) {
					if (null != item.thumbnail) {
						holder.thumbView.setImageBitmap(item.thumbnail);
					} else {
						holder.thumbView.setImageDrawable(iconSet.imageIcon);
						// An image file without a thumbnail shows the generic image icon and is
						// queued on the ThumbnailLoader with a weak reference to this view.
						item.iconView = new WeakReference<ImageView>(holder.thumbView);
						thumbLoader.enqueue(item);
					}
				} else if ((item.flags & 0xf0) == 48) {
					if (null != item.thumbnail) {
						holder.thumbView.setImageBitmap(item.thumbnail);
					} else {
						holder.thumbView.setImageDrawable(iconSet.audioIcon);
						item.iconView = new WeakReference<ImageView>(holder.thumbView);
						thumbLoader.enqueue(item);
					}
				} else if (item.flags == 35) {
					// Items with flags 35 use their own icon drawable when they have one,
					// otherwise the APK icon.
					if (null != item.iconDrawable) {
						holder.thumbView.setImageDrawable(item.iconDrawable);
					} else {
						holder.thumbView.setImageDrawable(iconSet.apkIcon);
					}
				} else {
					iconSet.showIcon(holder.thumbView, item.flags);
				}
				holder.detailView.setText(item.label);
				holder.detailView.setVisibility(View.VISIBLE);
			} else if (item.kind == 2) {
				// The '..' row gets the up icon and no detail text.
				if (item.path.equals("..")) {
					holder.thumbView.setImageDrawable(upIcon2);
					holder.detailView.setText("");
					holder.detailView.setVisibility(View.VISIBLE);
				} else {
					holder.thumbView.setImageDrawable(folderIcon2);
					holder.detailView.setText(item.label);
					holder.detailView.setVisibility(View.VISIBLE);
					// An expanded directory gets a fixed name colour that overrides the one set
					// above.
					if (item.expanded) {
						holder.nameView.setTextColor(0xffc0aa2c);
					}
				}
			} else {
				holder.thumbView.setImageDrawable(iconSet.unknownIcon);
				holder.detailView.setVisibility(View.INVISIBLE);
			}

			// check
			if (selectMode && !item.isRoot) {
				// Rows whose item is marked root never show a check box.
				holder.checkView.setVisibility(View.VISIBLE);
				if (item.selected) {
					holder.checkView.setImageDrawable(selectedIcon);
				} else {
					holder.checkView.setImageDrawable(unselectedIcon);
				}
			} else {
				holder.checkView.setVisibility(View.GONE);
			}
			return view;
		}

		/**
		 * Cancels the running load task and, if clear is set, releases the
		 * entries in a background thread.
		 */
		public void startLoading(boolean clear) {
			// busy is set in both cases, so the next getCount notifies again. cancelLoad also
			// stops a pending post step from copying pending into entries.
			loading = true;
			if (null != loadTask) {
				loadTask.cancelLoad();
			}
			if (clear) {
				new Thread() {
					@Override
					public void run() {
						//remove entries from bm cache
						for (int i = 0; i < entries.size(); i++) {
							SmbFileItem item = entries.get(i);
							if (null != item.thumbnail) {
								item.thumbnail = null;
							}
						}
						entries.clear();
						pending.clear();
						cache.clear();
					}
				}.start();

			}
			setBusy(true);
		}

		/** clear selection. */
		public void clearSelection() {
			Iterator<SmbFileItem> it = entries.iterator();
			while (it.hasNext()) {
				SmbFileItem sd = it.next();
				sd.selected = false;
			}
		}

		/** Select all entries. */
		public void selectAll() {
			Iterator<SmbFileItem> it = entries.iterator();
			while (it.hasNext()) {
				SmbFileItem sd = it.next();
				// The '..' row is never selected by select-all.
				if (sd.kind == 2 && sd.path.equals("..")) {
					continue;
				} else {
					sd.selected = true;
				}
			}
		}
		
		/**
		 * Returns the live list itself, so any change a caller makes shows up in the list view.
		 */
		public ArrayList<SmbFileItem> getEntries() {
			return entries;
		}
	}

	/**
	 * Keeps a row's four views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		private ImageView thumbView;
		private TextView nameView;
		private TextView detailView;
		private ImageView checkView;
	}

	/**
	 * Opens a remote file for an action type. A local copy is reused when it exists, the remote
	 * fileSize is positive and the lengths match; otherwise OpenFileTask copies the file to the
	 * local path first. Either way se.auth holds the local path before handleAction runs, and the
	 * hex, image and comic viewers read it there. A null local path stops here.
	 */
	private void openEntry(final SmbFileItem se, final int type) {

		String path = getLocalPath(se);
		if (null == path) {
			return;
		}
		File file = new File(path);
		// For example, a fileSize of 2048 with a 2048-byte local file reuses the copy, while a
		// remote size of 0 forces a fresh download.
		final boolean cached = file.exists() && se.fileSize>0 && se.fileSize == file.length();
		if (cached) {
			if(TextUtils.isEmpty(se.auth))
				se.auth = path;
			handleAction(se, file, type);
			return;
		}
		final File localFile = new File(path);
		OpenFileTask task = new OpenFileTask(activity2, se,
				localFile.getAbsolutePath(), se.fileSize,
				new TaskWithExtras<Boolean>() {

					@Override
					public void run(Boolean result) {
						onFinished(result);
					}

					public void onFinished(Boolean result) {
						// Acts only on a true result, and only if the file really exists
						// afterwards.
						if (null != result && result) {
							if(!localFile.exists())
								return;
							se.auth = localFile.getAbsolutePath();
							handleAction(se, localFile, type);
						}
					}
				});
		task.startTask(new Void[]{null});
	}

	/**
	 * Maps a remote item to a file under StoragePaths.lanDir that mirrors its folder below
	 * rootEntry, and creates any missing parent folders; a non-empty se.auth is used as the path
	 * as it is. Example: with parentPath equal to rootEntry.url plus 'docs/' and path 'a.txt',
	 * relative is 'docs/' and a separator goes before it. None goes before the name, because url
	 * already ends in '/', which gives lanDir/docs/a.txt. Returns null when the built path
	 * resolves outside lanDir.
	 */
	private String getLocalPath(SmbFileItem se) {
		//local root path
		File lanRoot = new File(StoragePaths.lanDir);
		if(!lanRoot.exists())
			lanRoot.mkdirs();
		String path = se.auth;

		if(TextUtils.isEmpty(path)){
			String relative = se.parentPath;
			// A parentPath that does not extend rootEntry.url, including the root itself, maps to
			// the top of the lan folder.
			if(se.parentPath.startsWith(rootEntry.url) && se.parentPath.length()>rootEntry.url.length()){
				relative = se.parentPath.substring(rootEntry.url.length());
			}else{
				relative = "";	
			}
			String url = lanRoot.getAbsolutePath();
			if (relative.length() > 0) {
				if (!relative.startsWith("/")) {
					url += File.separator;
				}
				url += relative;
			}
			if (!se.path.startsWith("/") && !url.endsWith("/")) {
				url += File.separator;
			}
			url += se.path;

			if (!isInsideDir(lanRoot, new File(url))) {
				ErrorLogger.error(tag, "Local path outside of lan folder: " + url);
				return null;
			}
			path = url;
		}
		File localfile = new File(path);
		if (null != localfile.getParentFile()) {
			if (!localfile.getParentFile().exists()) {
				localfile.getParentFile().mkdirs();
			}
		}
		return localfile.getAbsolutePath();		
	}

	/**
	 * Compares canonical paths, so '..' segments and symbolic links are resolved first. The
	 * trailing separator on the prefix keeps a sibling such as lanDir2 from matching lanDir. Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * smb audio or video streaming play
	 * @param se
	 * @param type
	 */
	private void showStreamingDialog(final SmbFileItem se, final int type){

		// Offers streaming or download-and-play for a media file. Streaming stops any earlier
		// server and starts a new SmbHttpServer. A worker thread registers the remote file, then
		// the UI thread launches a viewer for a URL built from the server's base URL and the
		// file's encoded path. Download-and-play goes through openEntry with the same type.
		DialogHelper.showTwoButtonDialogCancelable(activity2,
				se.path,
				activity2.getString(R.string.msg_do_you_execute_streaming_play),
				activity2.getString(R.string.streaming),
				new Runnable() {
					@Override
					public void run() {
						if(!activity2.isFinishing()){
							// Each pane keeps one streaming server; the earlier one is stopped
							// before the field is replaced.
							cancelStreamServer();
							try{
								final SmbHttpServer server = new SmbHttpServer();
								streamServer = server;
								new Thread(){
									@Override
									public void run() {
										// setFiles runs off the UI thread, and the intent is built
										// on the UI thread only after setFiles returns.
										server.setFiles(se.smbFile,null);
										activity2.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													if((se.flags&0xf0)==64){
														Intent intent = new Intent(Intent.ACTION_VIEW);
														Uri uri = FileUriUtil.getUriForFile(new File(se.smbFile.getPath()), intent);
														Uri baseUri = Uri.parse(server.getBaseUrl()+uri.getEncodedPath());
														intent.setDataAndType(baseUri,"video/*");
														intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														activity2.startActivity(intent);
													}else if((se.flags&0xf0)==48){
														Intent intent = new Intent(Intent.ACTION_VIEW);
														Uri uri = FileUriUtil.getUriForFile(new File(se.smbFile.getPath()), intent);
														Uri baseUri = Uri.parse(server.getBaseUrl()+uri.getEncodedPath());
														intent.setDataAndType(baseUri,"audio/*");
														intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														activity2.startActivity(intent);
													}
												}catch(ActivityNotFoundException e){
													ErrorLogger.logException(e);
												}

											}
										});
									}
								}.start();
							}catch(IOException e){
								// A server that cannot be created is reported in a long toast
								// carrying its message, when that message is not empty.
								if(StringUtils.isNotEmpty(e.getMessage()))
									ToastUtil.showToastWithDuration(activity2, e.getMessage(), Toast.LENGTH_LONG);
							}
						}
					}
				},
				activity2.getString(R.string.download_and_play),
				new Runnable() {
					@Override
					public void run() {
						if(!activity2.isFinishing()){
							openEntry(se, type);
						}
					}
				}, true);
	}

	/**
	 * Records the open mode, the local file's modification time and the open time in fields, then
	 * acts on type. Each non-zero type comes from a menu id set in showItemMenu2 or showOpenMenu
	 * and selects one action; type 0 picks an opener from the item's flags. An image file without
	 * a thumbnail gets one decoded from the local copy, and the list is redrawn.
	 */
	private void handleAction(final SmbFileItem se, File localPath, int type) {
		openMode = type;
		openedModified = localPath.lastModified();
		openedTime = System.currentTimeMillis();
		switch (type) {
		case 23:
			activity2.sendFiles(localPath, false);
			break;
		case 80:
			activity2.sendFiles(localPath, true);
			break;
		case 25:
			activity2.openSmbFile(se, localPath);
			break;
		case 81:
			activity2.previewSmbFile(se, localPath);
			break;
		case 30:
			Intent intent1 = new Intent(activity2,HexViewerActivity.class);
			intent1.putExtra("filepath", se.auth);
			activity2.startActivity(intent1);
			break;
		case 31:
			Intent intent = new Intent(activity2, ImagePreViewActivity.class);
			intent.putExtra("imagepath", se.auth);
			activity2.startActivity(intent);
			break;
		case 82:
			Intent intent2 = new Intent(activity2, ComicViewerActivity.class);
			intent2.putExtra("imagepath", se.auth);
			activity2.startActivity(intent2);
			break;
		case 64:
			FileIntentHelper.openTextDirect(activity2, localPath, false);
			break;
		case 65:
			FileIntentHelper.openImageViewer(activity2, localPath, false);
			break;
		case 66:
			FileIntentHelper.openAudio(activity2, localPath, false);
			break;
		case 67:
			FileIntentHelper.openVideo(activity2, localPath, true);
			break;
		default:
			break;
		}

		// Type 0 comes from a plain tap. Exact flag values and masked values are tested in a fixed
		// order: flags 97 opens as text because the exact 96/97 test comes before the masked 96
		// test, while 98 masks to 96 and opens as an office document.
		if (type == 0) {
			if (se.flags == 32) {
				FileIntentHelper.openFlash(activity2, localPath, false);
			} else if ((se.flags & 0xf0) == 16) {
				FileIntentHelper.openImageViewer(activity2, localPath, false);
			} else if ((se.flags & 0xf0) == 48) {
				FileIntentHelper.openAudio(activity2, localPath, false);
			} else if ((se.flags & 0xf0) == 64) {
				FileIntentHelper.openVideo(activity2, localPath, false);
			} else if ((se.flags & 0xf0) == 80) {
				activity2.openSmbFile(se, localPath);
			} else if (se.flags == 96 || se.flags == 97) {
				FileIntentHelper.openTextDirect(activity2, localPath, false);
			} else if ((se.flags & 0xf0) == 96) {
				FileIntentHelper.openOfficeDocument(activity2, localPath, se.flags, false);
			} else if (se.flags == 33) {
				FileIntentHelper.openPdf(activity2, localPath, false);
			} else if (se.flags == 35) {
				FileIntentHelper.openApk(activity2, localPath, false);
			} else if (se.flags == 36) {
				FileIntentHelper.openWithChooser(activity2, localPath, false);
			} else if (StringUtils.isNotEmpty(se.extra) && FileIntentHelper.isCodeFile(se.extra)) {
				if (!AppSettings.getInstance().showPreview) {
					FileIntentHelper.openWithAnyApp(activity2, localPath, false);
				} else {
					activity2.detectEncoding(localPath);
				}
			} else {
				FileIntentHelper.openWithAnyApp(activity2, localPath, false);
			}
		}

		// Runs for every type, so opening an image through any menu action can also fill in its
		// missing thumbnail.
		if ((se.flags & 0xf0) == 16) {
			if (se.thumbnail == null) {
				try {
					Bitmap thumb = BitmapUtils.decodeSmallThumbnail(activity2,
							localPath.getAbsolutePath());
					if (thumb != null) {
						se.thumbnail = thumb;
						refreshList();
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
		}
	}

	/**
	 * Shows the open-as submenu with ids 64 to 67. The menu callback sends their masked value 64
	 * to openEntry, and handleAction maps ids 64, 65, 66 and 67 to the text, image, audio and
	 * video openers.
	 */
	public void showOpenMenu(SmbFileItem se) {
		// dismissMenu also creates the dialog that this method fills, so it must come first.
		dismissMenu();
		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem(activity2.getString(R.string.popup_menitem_text), 64,null,null));
		items.add(new DialogItem(activity2.getString(R.string.popup_menitem_image), 65,null,null));
		items.add(new DialogItem(activity2.getString(R.string.popup_menitem_audio), 66,null,null));
		items.add(new DialogItem(activity2.getString(R.string.popup_menitem_video), 67,null,null));
		contextMenu2.setHeaderText(se.path);
		contextMenu2.setTitleVisible(true);
		contextMenu2.setItems(items);
		contextMenu2.setTag(se);
		contextMenu2.scrollToTop();
		contextMenu2.show();
	}

	/**
	 * Builds the item menu in this order: delete, rename and details for every item; open-as and
	 * two send actions for files; extract for masked flags 80 or flags 35, plus content view and
	 * comic view for the listed subset, with no comic view for flags 86; the hex viewer for files,
	 * and resize and comic view for images; multi-select last. Every id falls in 19 to 31 or 80 to
	 * 92, so the callback's masked-16/80 branch handles it.
	 */
	private void showItemMenu2(SmbFileItem se) {
		dismissMenu();
		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem(activity2.getString(R.string.popup_menitem_delete), 19,null,null));
		items.add(new DialogItem(activity2.getString(R.string.popup_menitem_rename), 20,null,null));
		items.add(new DialogItem(activity2.getString(R.string.popup_menitem_detail), 21,null,null));

		if (se.kind == 1) {
			items.add(new DialogItem(activity2.getString(R.string.popup_menitem_openas), 22,null,null));
			items.add(new DialogItem(activity2.getString(R.string.popup_menitem_sendto), 23,null,null));
			items.add(new DialogItem(activity2.getString(R.string.popup_menitem_sendto_all), 80,null,null));
		}

		if(((se.flags & 0xf0) == 80) || se.flags==35){
			items.add(new DialogItem(activity2.getString(R.string.popup_menitem_extractzip), 25,null,null));

			if(se.flags==80 ||
					se.flags==85 ||
					se.flags==86 ||
					se.flags==82 ||
					se.flags==92 ||
					se.flags==93 ||
					se.flags==35 ||
					se.flags==81){
				items.add(new DialogItem(activity2.getString(R.string.popup_menitem_see_content_zip), 81,null,null));
				if(se.flags!=86)
					items.add(new DialogItem(activity2.getString(R.string.popup_menitem_open_comic), 82,null,null));
			}
		}
		if (se.kind == 1) {
			items.add(new DialogItem(activity2.getString(R.string.popup_menitem_hexviewer), 30,null,null));
			// image
			if((se.flags&0xf0)==16){
				items.add(new DialogItem(activity2.getString(R.string.popup_menitem_imgresize), 31,null,null));
				items.add(new DialogItem(activity2.getString(R.string.popup_menitem_open_comic), 82,null,null));
			}
		}

		if(se.kind==2){
		}
		items.add(new DialogItem(activity2.getString(R.string.menu_item_multisel), 92,null,null));

		contextMenu2.setHeaderText(se.path);

		if (se.kind == 1) {
			if ((se.flags & 0xf0) == 16) {
				if (se.thumbnail != null) {
					new BitmapDrawable(se.thumbnail);
				} else {
					BitmapDrawable bdicon = iconSet.imageIcon;
				}
			} else {
				iconSet.getIcon(se.flags);
			}
		} else if (se.kind == 2) {
			BitmapDrawable bdicon = iconSet.folderIcon;
		} else {
			BitmapDrawable bdicon = iconSet.unknownIcon;
		}
		contextMenu2.setTitleVisible(true);
		contextMenu2.setItems(items);
		// The item travels in the dialog's tag, and the callback reads it back with getTag.
		contextMenu2.setTag(se);
		contextMenu2.scrollToTop();
		contextMenu2.show();
	}

	/**
	 * Closes any open menu, creates the callback if it does not exist yet, and then builds a new
	 * dialog bound to it.
	 */
	private void dismissMenu() {
		if (null != contextMenu2) {
			try {
				contextMenu2.dismiss();
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
		// The callback is created once and reused by every dialog built below.
		if (null == menuCallback) {
			menuCallback = new TaskWithExtras<Integer>() {
				@Override
				public void run(Integer obj) {
					onResult(obj);
				}
				public void onResult(Integer id) {
					// The scroll is saved on every menu result, so the next load with
					// restorePosition returns to the current row.
					saveScrollPosition();
					if(null==id){
						contextMenu2.clearState();
					}else{
						long thisTime = System.currentTimeMillis();
						// Drops a second choice made within 500 ms of the last tap or choice;
						// lastClickTime2 is shared with onItemClicked.
						if((thisTime-lastClickTime2)<500){
							return;
						}
						lastClickTime2 = thisTime;
						// Ids are grouped by their high nibble. 16 and 80 cover the item-menu ids
						// (for example 92 is 0x5C, which masks to 80), and 64 covers the open-as
						// ids from showOpenMenu.
						if (((id & 0xf0) == 16) || ((id & 0xf0) == 80)) {
							SmbFileItem se = (SmbFileItem)contextMenu2.getTag();
							if(19 == id){
								activity2.confirmDeleteRemote(se);
							}else if(20 == id){
								activity2.renameRemote(se, true, null);
							}else if(25 == id){
								openEntry(se, id);
							}else if(23 == id){
								openEntry(se, id);
							}else if(80 == id){
								openEntry(se, id);
							}else if(81 == id){
								openEntry(se, id);
							}else if(21 == id){
								activity2.showRemoteDetails(se);
							}else if(22 == id){
								// Open-as replaces this menu with the submenu and returns before
								// the final clearState.
								contextMenu2.clearState();
								showOpenMenu(se);
								return ;
							}else if(30 == id){
								openEntry(se, id);
							}else if(31 == id){
								openEntry(se, id);
							}else if(82==id){
								openEntry(se, id);
							}else if(92==id){
								activity2.toggleSelectMode();
							}
						}else if ((id & 0xf0) == 64) {
							SmbFileItem se = (SmbFileItem)contextMenu2.getTag();
							openEntry(se, id);
						}
						contextMenu2.clearState();
					}
				}
			};
		}
		contextMenu2 = new FCContextMenuDialog(activity2,null,menuCallback);
		// The left-icon window feature is requested on each new dialog before it is shown.
		contextMenu2.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}
}
