/*
 * Shows a browsable directory tree in a ListView, under a title bar that shows the current path
 * and how much of its volume is used. The constructor binds the views. A background task then
 * collects root paths from AppSettings.selectedFiles plus "/", and navigates to the initial path
 * on the UI thread. navigateTo and requestLoad queue FileListFilter jobs for one FileLoader
 * thread. That thread lists directories through RootExecManager, keeps a flat depth-tagged list of
 * FileItems, and hands a copy to the adapter through updateList. Tapping the title bar opens a
 * picker of volumes and favorites that reopens the activity at the chosen directory.
 */
package org.test.flashtest.browser.root;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.c.ShortcutDialog;
import org.test.flashtest.browser.root.task.FileListFilter;
import org.test.flashtest.browser.root.shell.RootExecManager;
import org.test.flashtest.favorite.FavoriteActivity;
import org.test.flashtest.favorite.FavoriteDao;
import org.test.flashtest.favorite.FavoriteItem;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;
import fc.util.FilePaths;

/**
 * list와 titlebar 만으로 구성된 view
 */
public class RootFileView implements View.OnClickListener {
	/**
	 * Weak so this view does not keep the activity alive; every method that touches the UI checks
	 * it is non-null and not finishing, often both before and after posting to the UI thread.
	 */
	private WeakReference<RootFileActGroup> activityRef;
	/**
	 * Filled once by loadRoots; navigateTo does nothing while it is empty.
	 */
	private ArrayList<String> rootPaths = new ArrayList<String>();
	private ListView listView;
	private ViewGroup titleBar;
	private TextView currentDirView;
	private TextView dirSizeView;
	private ProgressBar progressBar;
	private ImageView downArrow;

	/**
	 * Created and started lazily by the first requestLoad, then reused for every later job.
	 */
	private FileLoader loader;

	private FileListAdapter adapter;
	private boolean showHidden;
	private NonHiddenDirFilter dirFilter;
	/**
	 * Top of the displayed tree; load stops walking up parents when it reaches this path.
	 */
	private String currentPath;
	/**
	 * Used only to sort each directory listing before its entries are inserted.
	 */
	private AbstractFileComparator fileCache;

	public RootFileView(RootFileActGroup activity, ViewGroup root, final String initialPath) {
		this.activityRef = new WeakReference<RootFileActGroup>(activity);

		showHidden = AppSettings.getInstance().allowMove;
		dirFilter = new NonHiddenDirFilter();

		fileCache = AbstractFileComparator.create(32, true, true, true);

		bindViews(root);

		currentPath = "/";
		// 경로 load 작업은 background 에서
		ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
			@Override
			public void run() {
				// The task may run after the activity has gone, so it checks again before doing
				// any work.
				if (activityRef.get() == null || activityRef.get().isFinishing()) {
					return;
				}
				loadRoots();
				// loadRoots always leaves at least "/" in rootPaths, so the navigateTo posted here
				// gets past its empty check.
				activityRef.get().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						navigateTo(initialPath, false);
					}
				});
			}
		});
	}

	private void bindViews(ViewGroup rootView) {
		listView = (ListView) rootView.findViewById(R.id.treeList);
		titleBar = (ViewGroup) rootView.findViewById(R.id.titlebarLayout);
		currentDirView = (TextView) rootView.findViewById(R.id.currentDirTv);
		dirSizeView = (TextView) rootView.findViewById(R.id.dirSizeTv);
		progressBar = (ProgressBar) rootView.findViewById(R.id.loadingProgress);
		downArrow = (ImageView) rootView.findViewById(R.id.downArrowIv);

		// Passes !item.loaded as the directory flag, so an item whose children are not listed yet
		// is opened through the activity, while an already expanded item is collapsed.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileItem item = (FileItem) adapter.getItem(position);
				if (item != null) {
					openItem(item, !item.loaded);
				}
			}

		});

		adapter = new FileListAdapter();
		listView.setAdapter(adapter);

		titleBar.setOnClickListener(this);
	}

	/**
	 * Called from the loader thread around each job, so the visibility change is posted to the UI
	 * thread.
	 */
	public void setLoading(final boolean show) {
		if (activityRef.get() == null || activityRef.get().isFinishing()) {
			return;
		}
		activityRef.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activityRef.get() == null || activityRef.get().isFinishing()) {
					return;
				}
				try {
					progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		});
	}

	public void showPathTitle(final String path) {
		if (activityRef.get() == null || activityRef.get().isFinishing()) {
			return;
		}
		activityRef.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activityRef.get() == null || activityRef.get().isFinishing()) {
					return;
				}
				try {
					updateTitleBar(path);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		});
	}

	/**
	 * The path stored as the tag of currentDirView caches the last shown path, so volume sizes are
	 * queried only when the path changes.
	 */
	private void updateTitleBar(String path) {
		if (!path.equals(currentDirView.getTag())) {
			File dir = new File(path);
			long totalSize = DeviceInfo.totalBytes(dir);
			long freeSize = DeviceInfo.freeBytes(dir);
			long usedPercent = -1;
			long used = -1;
			// DeviceInfo returns -1 for an unknown size; used is derived only when both sizes are
			// known, e.g. total 1000 and free 250 give used 750.
			if (totalSize != -1 && freeSize != -1) {
				used = totalSize - freeSize;
				usedPercent = (long) ((double) used / (double) totalSize * 100d);
			}

			String usedPercentStr = "";
			// The size text needs a positive total; if the free size is unknown, used stays -1 and
			// is shown as 0.
			if (-1 != totalSize && totalSize > 0) {
				usedPercentStr = "(" + Formatter.formatFileSize(activityRef.get(), (used < 0 ? 0 : used)) + "/"
						+ Formatter.formatFileSize(activityRef.get(), totalSize) + ")";
			}

			// update currentdir textview
			currentDirView.setText(path);
			if (usedPercentStr.length() > 0) {
				dirSizeView.setText(" " + usedPercentStr);
			} else {
				dirSizeView.setText("");
			}
			currentDirView.setTag(path);
		}
	}

	/**
	 * Only the first call fills the list; later calls keep it. Existing entries of
	 * AppSettings.selectedFiles come first and "/" is appended last unless already present, so in
	 * navigateTo's prefix search a volume root is tried before "/".
	 */
	private void loadRoots() {
		if (rootPaths.size() <= 0) {
			DeviceInfo.fillVolumeList();
			for (int i = 0; i < AppSettings.selectedFiles.size(); i++) {
				if (AppSettings.selectedFiles.get(i).exists()) {
					rootPaths.add(FilePaths.toPath(AppSettings.selectedFiles.get(i)));
				}
			}
			if (!rootPaths.contains("/")) {
				rootPaths.add("/");
			}
		}
	}

	/**
	 * Finds the root that path belongs to: an exact match sets foundRoot, otherwise the first root
	 * that is a string prefix is used. Example: roots ["/storage/emulated/0", "/"] and path
	 * "/storage/emulated/0/DCIM" give homePath "/storage/emulated/0" with foundRoot false, so the
	 * last job expands DCIM inside the existing tree instead of replacing it.
	 */
	public synchronized void navigateTo(String path, boolean noscroll) {
		if (rootPaths.size() == 0) {
			return;
		}

		boolean foundRoot = false;
		String homePath = "";
		for (int i = 0; i < rootPaths.size(); i++) {
			String rootPath = rootPaths.get(i);
			if (rootPath.equals(path)) {
				foundRoot = true;
				homePath = rootPath;
				break;
			}
		}

		if (!foundRoot) { // 경로가 rootpath 에 포함되는지 확인
			for (int i = 0; i < rootPaths.size(); i++) {
				String rootPath = rootPaths.get(i);
				if (path.startsWith(rootPath)) {
					homePath = rootPath;
					break;
				}
			}
		}

		// If the tree currently starts deeper than the new home root, the home root is reloaded
		// first and pending jobs are cancelled, so the tree starts at the root again.
		if (!TextUtils.isEmpty(currentPath) && !TextUtils.isEmpty(homePath) && currentPath.length() > homePath.length()) {
			showPathTitle(homePath);
			requestLoad(homePath, true, true, noscroll);
		}
		currentPath = homePath;
		showPathTitle(homePath);
		// An empty list has nothing to expand into, so the home root is loaded before the target
		// when scrolling is allowed.
		if (!noscroll && adapter != null) {
			if (adapter.getCount() == 0 && !TextUtils.isEmpty(currentPath)) {
				requestLoad(currentPath, true, true, false);
			}
		}
		// Cancels earlier jobs only when path is itself a root; otherwise it is queued behind them
		// and expands the chain under currentPath.
		requestLoad(path, true, foundRoot, noscroll);
	}

	/**
	 * With clearPrevious, currentPath and the title switch to path at once, before the loader
	 * runs, and enqueue cancels every job still waiting.
	 */
	private synchronized void requestLoad(String path, boolean expand, boolean clearPrevious, boolean noscroll) {
		if (clearPrevious) {
			if (!path.equals(currentPath)) {
				showPathTitle(path);
				this.currentPath = path;
			}
		}
		if (loader == null) {
			loader = new FileLoader();
			loader.startLoader();
		}
		loader.enqueue(new FileListFilter(path, expand, clearPrevious, noscroll));
	}

	/**
	 * Ends the loader thread for good; the screen calls this when it is destroyed.
	 */
	public synchronized void stopLoader() {
		// Sets the flag under the loader's monitor and notifies it, so a thread waiting on an
		// empty queue wakes and exits; a job in progress stops at its next isCancelled check.
		if (loader != null) {
			synchronized (loader) {
				loader.running.set(false);
				loader.notify();
			}
		}
	}

	/**
	 * A loaded item is queued as a collapse job (expand false, no clearing, no scroll), and it is
	 * also opened in the activity when it is not the selected row.
	 */
	synchronized private void openItem(FileItem item, boolean isdir) {
		if (isdir) {
			if (activityRef.get() != null) {
				activityRef.get().openPath(item.file, true);
			}
		} else {
			if (loader != null) {
				loader.enqueue(new FileListFilter(FilePaths.toPath(item.file), isdir, false, true));
			}
			if (!item.selected) {
				if (activityRef.get() != null) {
					activityRef.get().openPath(item.file, true);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (titleBar == v) {
			// 선택한 볼륨으로 변경
			if (activityRef.get() != null) {
				showStoragePicker();
			}
		}
	}

	/**
	 * The picker's first entry is a bold "/", followed by one entry for each
	 * AppSettings.selectedFiles item, with a bold name and its absolute path on a second line.
	 * Favorites are read through FavoriteDao in their saved order; if that fails, the error is
	 * logged and the dialog shows no favorites.
	 */
	public void showStoragePicker() {
		if (activityRef.get() == null || activityRef.get().isFinishing()) {
			return;
		}
		Environment.getExternalStorageDirectory().getAbsolutePath();

		DeviceInfo.fillVolumeList();
		if (AppSettings.selectedFiles.size() == 0) {
			return;
		}

		ArrayList<CharSequence> selectedList = new ArrayList<CharSequence>();
		SpannableStringBuilder boldTextbuilder = new SpannableStringBuilder("/");
		boldTextbuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, boldTextbuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		selectedList.add(boldTextbuilder);

		for (File f : AppSettings.selectedFiles) {
			// The bold span covers only the name, the text before the newline.
			int boldEndPos = f.getName().length();
			boldTextbuilder = new SpannableStringBuilder(f.getName() + "\n" + f.getAbsolutePath());
			boldTextbuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, boldEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			selectedList.add(boldTextbuilder);
		}

		String title = activityRef.get().getString(R.string.file_download_openfolder);

		final ArrayList<String> favoritNameList = new ArrayList<String>();
		final ArrayList<String> favoritePathList = new ArrayList<String>();
		try {
			FavoriteDao db = new FavoriteDao(ImageViewerApp.favoriteManager);
			Vector<FavoriteItem> dbfavoriteList;
			dbfavoriteList = db.loadItems(0, 0);
			FavoriteActivity.sortBySavedOrder(dbfavoriteList);
			for (int ii = 0; ii < dbfavoriteList.size(); ii++) {
				favoritNameList.add(dbfavoriteList.get(ii).name);
				favoritePathList.add(dbfavoriteList.get(ii).path);
			}
			dbfavoriteList.clear();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		// Checked again because the activity may have gone while favorites were loaded.
		if (activityRef == null || activityRef.get() == null) {
			return;
		}

		// The icon resource depends on whether the activity uses a light theme.
		int bookmark_folder = DialogHelper.getInfoIcon(0);
		if (ThemeUtils.isLightTheme(activityRef.get())) {
			bookmark_folder = DialogHelper.getInfoIcon(2);
		}
		Drawable dlg_icon = ResourcesCompat.getDrawable(activityRef.get().getResources(), bookmark_folder, null);

		ShortcutDialog dlg = new ShortcutDialog();
		dlg.show(activityRef.get(), title, selectedList, favoritNameList, dlg_icon, new TaskWithExtras<int[]>() {

			@Override
			public void run(int[] selected) {
				handleResult(selected);
			}

			public void handleResult(int[] selected) {
				// The result is a pair [group, index]. Group 1 is the volume list, where index 0
				// is the prepended "/" and index n maps to selectedFiles[n - 1], e.g. [1, 2] gives
				// selectedFiles.get(1). Group 2 indexes the favorites; any other group opens
				// nothing.
				if (selected == null || selected.length != 2) {
					return;
				}
				File selectedFile = null;
				boolean isSymFolder = false;
				try {
					if (selected[0] == 1) { // storage volume
						isSymFolder = true;
						if (selected[1] == 0) {
							selectedFile = new File("/");
						} else {
							selectedFile = AppSettings.selectedFiles.get(selected[1] - 1);
						}
					} else if (selected[0] == 2) {
						selectedFile = new File(favoritePathList.get(selected[1]));
					}

					// Only an existing directory is opened, and the flag passed to openPath is
					// true only for volume entries.
					if (selectedFile != null && selectedFile.exists() && selectedFile.isDirectory()) {
						if (activityRef.get() != null) {
							activityRef.get().openPath(selectedFile, isSymFolder);
						}
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		});
	}

	/**
	 * Cached on each inflated row through its tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		private View indentView;
		private TextView nameView;
		private ImageView iconView;
	}

	class FileListAdapter extends BaseAdapter {
		/**
		 * The adapter's own list; load always passes a fresh copy, so the loader thread never
		 * edits this list.
		 */
		protected ArrayList<FileItem> items = new ArrayList<FileItem>(150);
		/**
		 * Reads the activity when the adapter is built in bindViews, so the activity must still
		 * exist at that point.
		 */
		private LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private int selectedColor = Color.parseColor("#4f7500");
		private ColorStateList defaultTextColor;

		public FileListAdapter() {
		}

		/**
		 * Marks only the item at index selected; -1 marks none. The scroll waits one second and
		 * puts the row 100 pixels from the top, and it is skipped for index 0 and when noscroll is
		 * set.
		 */
		public void setItems(ArrayList<FileItem> list, final int selected, boolean noscroll) {
			this.items.clear();
			this.items.addAll(list);

			for (int i = 0; i < items.size(); i++) {
				if (selected == i) {
					this.items.get(i).selected = true;
				} else {
					this.items.get(i).selected = false;
				}
			}
			notifyDataSetChanged();

			if (!noscroll && selected > 0) {
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (activityRef.get() == null || activityRef.get().isFinishing()) {
							return;
						}
						listView.setSelectionFromTop(selected, 100);
					}
				}, 1000);
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions return null; both the click handler and getView check for it.
			if (position >= 0 && position < items.size()) {
				return items.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			ViewGroup itemLayout;

			if (convertView == null) {
				itemLayout = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
				vh = new ViewHolder();
				vh.nameView = (TextView) itemLayout.findViewById(R.id.nameTv);
				vh.iconView = (ImageView) itemLayout.findViewById(R.id.iconIv);
				vh.indentView = itemLayout.findViewById(R.id.indentView);
				itemLayout.setTag(vh);

				// Saved from the first inflated row, so a recycled row that was selected can get
				// its normal colors back.
				if (defaultTextColor == null) {
					defaultTextColor = vh.nameView.getTextColors();
				}
			} else {
				itemLayout = (ViewGroup) convertView;
				vh = (ViewHolder) convertView.getTag();
			}

			FileItem item = (FileItem) getItem(position);
			if (item != null) {

				// set item name, color and indent
				vh.nameView.setText(item.file.getName());
				if (item.selected) {
					vh.nameView.setTextColor(selectedColor);
				} else {
					vh.nameView.setTextColor(defaultTextColor);
				}

				// Depth 1 gets no indent and each deeper level adds 10 dp, e.g. depth 3 gives 20
				// dp, converted to pixels below.
				int indent = (item.depth - 1) * 10;
				if (indent > 0) {
					System.out.println(item.file.getName());
				}
				vh.indentView.getLayoutParams().width = (int) DisplayUtil.dpToPx(activityRef.get(), indent);
				// Applying the same params object again makes the new width take effect.
				vh.indentView.setLayoutParams(vh.indentView.getLayoutParams());

			}
			return itemLayout;
		}
	}

	/**
	 * One worker thread. Its queue and its wait/notify calls are guarded by its own monitor. items
	 * is its working copy of the tree, changed only inside load, which run calls.
	 */
	class FileLoader extends Thread {
		LinkedList<FileListFilter> queue;
		AtomicBoolean running;
		ArrayList<FileItem> items = new ArrayList<FileItem>();

		public FileLoader() {
			queue = new LinkedList<FileListFilter>();
			running = new AtomicBoolean(false);
			// One below Thread.NORM_PRIORITY (5).
			setPriority(4);
		}

		public void startLoader() {
			running.set(true);
			start();
		}

		/**
		 * Waits while the queue is empty and ends when running is false, or when it wakes and the
		 * queue is still empty. Each job is taken under the lock but loaded outside it, so enqueue
		 * can add and cancel jobs during a load.
		 */
		@Override
		public void run() {
			try {
				while (true) {
					FileListFilter filter;
					synchronized (FileLoader.this) {
						if (!running.get()) {
							break;
						}
						try {
							if (queue.isEmpty()) {
								FileLoader.this.wait();
							}
						} catch (InterruptedException e) {
							// 아무 작업도 하지 않는다.
						}
						if (!running.get()) {
							break;
						}

						if (queue.isEmpty()) {
							break;
						}
						filter = queue.removeFirst();
					}
					setLoading(true);
					load(filter);
					setLoading(false);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		/**
		 * Has three modes: expand with clearPrevious replaces the tree with the listing of path;
		 * expand without it lists every unloaded directory on the chain down to path; no expand
		 * collapses path. The result goes to the UI only if the job was not cancelled meanwhile.
		 */
		public void load(FileListFilter filter) {
			System.out.println(filter.path);
			if (isCancelled(filter)) {
				return;
			}

			File path = new File(filter.path);

			// An existing non-directory is ignored; a path that does not exist is still processed.
			if (path.exists() && !path.isDirectory()) {
				return;
			}
			showHidden = true;

			int selectedIndex = -1;
			String selectedPath = path.getPath();

			if (filter.expand) {
				try {
					if (!filter.clearPrevious) {
						// Builds the chain of directories from just below currentPath down to the
						// target. Example: currentPath "/storage/emulated/0" and target
						// ".../0/DCIM/Camera" give [".../0/DCIM", ".../0/DCIM/Camera"]. If
						// currentPath is never met, the walk goes up to the filesystem root.
						LinkedList<String> dirList = new LinkedList<String>();
						File rc = path.getParentFile();
						while (rc != null) {
							String tempPath = FilePaths.toPath(rc);
							if (currentPath.equals(tempPath)) {
								break;
							}
							dirList.addFirst(FilePaths.toPath(rc));
							rc = rc.getParentFile();
						}
						dirList.addLast(selectedPath);

						FileItem item = null;
						int startIndex = 0;
						// Each chain entry is searched from the previous match onward, since
						// children always follow their parent. A match that is not loaded yet gets
						// its sorted listing inserted right after it at depth + 1. An entry that
						// is not found leaves startIndex unchanged.
						while (!dirList.isEmpty()) {
							String parent = dirList.removeFirst();
							item = null;
							for (int i = startIndex; i < items.size(); i++) {
								FileItem candidate = items.get(i);
								if (parent.equals(FilePaths.toPath(candidate.file))) {
									item = candidate;
									startIndex = i;
									break;
								}
							}
							if (isCancelled(filter)) {
								return;
							}

							if (item != null && !item.loaded) {
								// listFiles reports success in result[0]; on failure the item
								// stays unloaded, so a later tap tries again.
								boolean[] result = new boolean[1];
								File[] files = RootExecManager.getInstance().listFiles(item.file, result, filter);
								if (result[0]) {
									if (isCancelled(filter)) {
										return;
									}
									if (files != null && files.length > 0) {
										fileCache.sort(files);
										int insertIndex = startIndex + 1;
										int childDepth = item.depth + 1;
										for (int i = 0; i < files.length; i++) {
											items.add(insertIndex++, new FileItem(childDepth, files[i]));
										}
									}
									item.loaded = true;
								}
							}
							// The position of the last chain entry becomes the selected row.
							if (dirList.isEmpty()) {
								selectedIndex = startIndex;
							}
						}
					} else {
						// A failed listing leaves the current tree as it was; a successful one
						// replaces it with depth-1 items.
						boolean[] result = new boolean[1];

						File files[] = RootExecManager.getInstance().listFiles(path, result, filter);
						if (!result[0]) {
							return;
						}
						if (isCancelled(filter)) {
							return;
						}
						fileCache.sort(files);
						if (isCancelled(filter)) {
							return;
						}
						items.clear();

						ArrayList<FileItem> newOnes = new ArrayList<FileItem>();
						if (files != null && files.length > 0) {
							for (int i = 0; i < files.length; i++) {
								newOnes.add(new FileItem(1, files[i]));
							}
						}
						items.addAll(newOnes);
					}
					if (isCancelled(filter)) {
						return;
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			} else {
				// Marks the target not loaded and removes each later item whose path starts with
				// the target plus "/". The slash keeps a sibling such as "/a/bc" when "/a/b" is
				// collapsed, and i-- revisits the index after a removal.
				FileItem item = null;
				boolean selectedFound = false;
				for (int i = 0; i < items.size(); i++) {
					item = items.get(i);
					if (!selectedFound) {
						if (FilePaths.toPath(item.file).equals(selectedPath)) {
							selectedFound = true;
							item.loaded = false; // 다시 불러오도록.
							selectedIndex = i;
						}
					} else {
						if (FilePaths.toPath(item.file).startsWith(selectedPath + "/")) {
							items.remove(i);
							i--;
						}
					}
				}
			}
			// A copy is handed over, so later loader edits cannot change the adapter's list.
			if (!isCancelled(filter)) {
				updateList(new ArrayList<FileItem>(items), selectedIndex, filter.noScroll);
			}
		}

		/**
		 * Stopping the loader counts as cancelling every job.
		 */
		private boolean isCancelled(FileListFilter filter) {
			if (!running.get() || filter.cancelled) {
				return true;
			}
			return false;
		}

		/**
		 * A clearing job flags and drops every job still in the queue; the job already being
		 * loaded is no longer queued, so it is not flagged.
		 */
		public void enqueue(FileListFilter filter) {
			synchronized (FileLoader.this) {
				if (filter.clearPrevious) {
					for (int i = 0; i < queue.size(); i++) {
						queue.get(i).cancelled = true;
					}
					queue.clear();
				}
				queue.add(filter);
				FileLoader.this.notify();
			}
		}
	}

	/**
	 * A row of the flat tree: depth 1 is the top level, loaded means its children are inserted
	 * below it, and selected is set by setItems.
	 */
	class FileItem {
		int depth;
		File file;
		boolean selected;
		boolean loaded;

		public FileItem(int depth, File file) {
			this.depth = depth;
			this.file = file;
		}
	}

	/**
	 * Accepts directories whose name does not start with '.'; an empty name, as File("/") has, is
	 * accepted.
	 */
	class NonHiddenDirFilter implements FileFilter {
		public NonHiddenDirFilter() {
		}

		@Override
		public boolean accept(File pathname) {
			if (pathname.isDirectory()) {
				String name = pathname.getName();
				if (name == null || name.length() < 1 || name.charAt(0) != '.') {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Called from the loader thread, so the adapter update is posted to the UI thread.
	 */
	public void updateList(final ArrayList<FileItem> items, final int selected, final boolean noscroll) {
		if (activityRef.get() == null || activityRef.get().isFinishing()) {
			return;
		}
		activityRef.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activityRef.get() == null || activityRef.get().isFinishing()) {
					return;
				}
				try {
					adapter.setItems(items, selected, noscroll);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		});
	}

}
