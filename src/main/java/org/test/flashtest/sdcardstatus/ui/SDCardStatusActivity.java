/*
 * Shows one storage's used and free space and lists a folder on it, each row with its size and
 * counts. onCreate picks the root, builds the adapter and starts a FolderSizeWorker that posts to
 * this activity's handler. openStorage and loadFolder fill items, take folder sizes from SizeCache
 * and queue the rest to the worker, whose messages end the loading. finishLoading then sorts the
 * rows largest first and renumbers them, while back, taps and the menu move between folders and
 * storages.
 */
package org.test.flashtest.sdcardstatus.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.sdcardstatus.model.FileEntry;
import org.test.flashtest.sdcardstatus.model.SizeCache;
import org.test.flashtest.sdcardstatus.model.SizeResult;
import org.test.flashtest.sdcardstatus.worker.FolderSizeWorker;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * Storage status: the used and free space of one storage and the files and folders of a folder
 * on it, largest first, each with its size and its share of the used space. Folder sizes are
 * measured by a FolderSizeWorker; tapping a folder opens it.
 *
 * Extras: "extra_start_mountpath" (the storage to open, default the primary storage) and
 * "extra_start_is_external_storage".
 */
public class SDCardStatusActivity extends GalaxyMenuAppCompatActivity implements AdapterView.OnItemClickListener {
	private static final int MENU_STORAGE = 1;
	private static final int MENU_REFRESH = 2;

	/** True while folder sizes are still being measured; the adapter hides sizes meanwhile. */
	public final AtomicBoolean isLoading = new AtomicBoolean(false);

	private TextView storageInfoTv;
	private TextView pathTv;
	private ListView listView;
	private ProgressBar progressBar;

	private File rootDir;
	private File currentDir;
	private final ArrayList<FileEntry> items = new ArrayList<FileEntry>();
	private FileItemAdapter adapter;
	private FolderSizeWorker worker;

	/**
	 * Messages come from the worker, which was given this handler; the finishing check keeps a
	 * late message from touching the views of a closing screen.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			if (msg.what == 1) {
				// arg2 is the number of folders still waiting in the worker; the list is done when
				// every folder of it has its size.
				if (msg.arg2 == 0 && isLoading.get() && allMeasured()) {
					// The isLoading check means a late message cannot sort again after a newer
					// loadFolder has already finished without queuing anything.
					finishLoading();
				}
			} else if (msg.what == 3) {
				// A what of 3 ends the loading without sorting, so the rows stay in listing order;
				// msg.obj, when given, is shown as a long toast.
				isLoading.set(false);
				progressBar.setVisibility(View.GONE);
				if (msg.obj != null) {
					ToastUtil.showToastWithDuration(SDCardStatusActivity.this, msg.obj.toString(), Toast.LENGTH_LONG);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdcardstatus_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.startpage_sdcard_usage);
		initGalaxyMenu();

		storageInfoTv = (TextView) findViewById(R.id.storageInfoTv);
		pathTv = (TextView) findViewById(R.id.pathTv);
		listView = (ListView) findViewById(R.id.list);
		progressBar = (ProgressBar) findViewById(R.id.progress);

		// The extra is used only when it names an existing folder; otherwise the primary external
		// storage is shown.
		String mountPath = getIntent().getStringExtra("extra_start_mountpath");
		if (mountPath != null && mountPath.length() > 0 && new File(mountPath).isDirectory()) {
			rootDir = new File(mountPath);
		} else {
			rootDir = Environment.getExternalStorageDirectory();
		}

		adapter = new FileItemAdapter(this, R.layout.sdcardstatus_file_item, items, !ThemeUtils.isLightTheme(this), null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// Started once here and stopped in onDestroy; every loadFolder reuses the same worker.
		worker = new FolderSizeWorker(handler, false);
		worker.start();

		openStorage(rootDir);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (worker != null) {
			worker.cancel();
			worker.quit();
		}
		// Dropping pending messages after the worker is stopped keeps an already posted message
		// from reaching the destroyed screen.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_STORAGE, 0, R.string.sdcardstatus_select_storage).setIcon(android.R.drawable.ic_menu_save);
		menu.add(0, MENU_REFRESH, 0, R.string.refresh).setIcon(android.R.drawable.ic_menu_rotate);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_STORAGE) {
			showStorageChooser();
			return true;
		} else if (item.getItemId() == MENU_REFRESH) {
			// With the cache cleared, loadFolder queues every subfolder of the current folder
			// again instead of reusing stored sizes.
			SizeCache.getInstance().clear();
			loadFolder(currentDir);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back climbs one folder at a time until the storage root, or a folder with no parent, is
		// reached; only then does it leave the screen.
		if (currentDir != null && rootDir != null && !FileUtils2.isSamePath(currentDir, rootDir) && currentDir.getParentFile() != null) {
			loadFolder(currentDir.getParentFile());
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileEntry entry = adapter.getEntry(position);
		// The ".." row holds the parent folder, so tapping it goes up; mount points of other
		// volumes are not opened from here.
		if (entry != null && entry.file.isDirectory() && !entry.isMountPoint) {
			loadFolder(entry.file);
		}
	}

	/**
	 * Opens a storage at its root and shows its used and free space.
	 */
	private void openStorage(File root) {
		rootDir = root;
		long total = DeviceInfo.totalBytes(root);
		long free = DeviceInfo.freeBytes(root);
		// Example: total 32 GB and free 12 GB give used 20 GB, which goes to the adapter and into
		// the text with both totals; when the sizes can't be read, only the path is shown.
		if (total > 0 && free >= 0) {
			long used = total - free;
			adapter.setAvailableBytes(used);
			storageInfoTv.setText(getString(R.string.used) + ": " + Formatter.formatFileSize(this, used) + " / "
					+ Formatter.formatFileSize(this, total) + "    " + getString(R.string.free) + ": "
					+ Formatter.formatFileSize(this, free));
		} else {
			storageInfoTv.setText(root.getAbsolutePath());
		}
		loadFolder(root);
	}

	/**
	 * Lists a folder. Files take their own length; each subfolder takes its size from the cache,
	 * or is queued for the worker. Another storage mounted inside the folder is not measured.
	 */
	private void loadFolder(File dir) {
		if (dir == null) {
			return;
		}
		// Cancelled before items is cleared, since any entries still queued belong to the list
		// being replaced.
		worker.cancel();
		currentDir = dir;
		pathTv.setText(dir.getAbsolutePath());
		items.clear();

		// The root gets no ".." row, so tapping never leads above the storage being shown.
		if (!FileUtils2.isSamePath(dir, rootDir) && dir.getParentFile() != null) {
			FileEntry up = new FileEntry(dir.getParentFile(), "..", 0);
			up.hideSize = true;
			up.unselectable = true;
			items.add(up);
		}

		List<File> mounts = new ArrayList<File>();
		try {
			// If reading the volumes fails, mounts stays empty and no folder is marked as a mount
			// point.
			DeviceInfo.fillVolumeList();
			mounts.addAll(AppSettings.selectedFiles);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		ArrayList<FileEntry> toMeasure = new ArrayList<FileEntry>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// index is the row's position when it is added, counting the ".." row.
				FileEntry entry = new FileEntry(f, items.size());
				if (f.isDirectory()) {
					entry.showCount = true;
					for (File m : mounts) {
						// A folder is a mount point when a volume other than the one being shown
						// has the same path.
						if (!FileUtils2.isSamePath(m, rootDir) && FileUtils2.isSamePath(m, f)) {
							entry.isMountPoint = true;
						}
					}
					SizeResult cached = SizeCache.getInstance().get(f.getAbsolutePath());
					if (cached != null) {
						entry.size = cached.size;
						entry.fileCount = cached.fileCount;
						entry.folderCount = cached.folderCount;
						// Counts come from the cache: for example 5 files and 2 folders give
						// totalCount 7.
						entry.totalCount = cached.fileCount + cached.folderCount;
					} else if (!entry.isMountPoint) {
						toMeasure.add(entry);
					}
				} else {
					entry.size = f.length();
				}
				items.add(entry);
			}
		}

		// With nothing to measure the rows are sorted and shown at once; otherwise they appear
		// unsorted while the worker runs and the handler finishes the loading.
		if (toMeasure.isEmpty()) {
			finishLoading();
		} else {
			isLoading.set(true);
			progressBar.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			for (FileEntry entry : toMeasure) {
				worker.submit(entry);
			}
		}
	}

	private boolean allMeasured() {
		for (FileEntry entry : items) {
			// Only folder rows that are not mount points must have a size; files got theirs from
			// length() when listed.
			if (entry.showCount && !entry.isMountPoint && entry.size < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sorts the rows by size, largest first (the ".." row stays on top), and shows the sizes.
	 */
	private void finishLoading() {
		isLoading.set(false);
		progressBar.setVisibility(View.GONE);
		Collections.sort(items, new Comparator<FileEntry>() {
			@Override
			public int compare(FileEntry a, FileEntry b) {
				if ("..".equals(a.name)) {
					return -1;
				}
				if ("..".equals(b.name)) {
					return 1;
				}
				// The larger size comes first and equal sizes fall back to case-insensitive name
				// order: a 100-byte row goes before a 40-byte one, and rows still at -1 sink to
				// the end.
				return a.size < b.size ? 1 : (a.size == b.size ? a.name.compareToIgnoreCase(b.name) : -1);
			}
		});
		// Renumbered after sorting so each index again equals the row's position.
		for (int i = 0; i < items.size(); i++) {
			items.get(i).index = i;
		}
		adapter.notifyDataSetChanged();
		listView.setSelection(0);
	}

	/**
	 * Lets the user pick another storage to show.
	 */
	private void showStorageChooser() {
		final ArrayList<File> roots = new ArrayList<File>();
		try {
			DeviceInfo.fillVolumeList();
			for (File f : AppSettings.selectedFiles) {
				if (f.isDirectory()) {
					roots.add(f);
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		// If no volume folder is found, the primary storage is still offered.
		if (roots.isEmpty()) {
			roots.add(Environment.getExternalStorageDirectory());
		}
		ArrayList<SDCardListPopupAdapter.PopupItem> popupItems = new ArrayList<SDCardListPopupAdapter.PopupItem>();
		for (File f : roots) {
			popupItems.add(new SDCardListPopupAdapter.PopupItem(f.getAbsolutePath(), f.getName(), R.drawable.folder_basic));
		}
		SDCardListPopupAdapter popupAdapter = new SDCardListPopupAdapter(this, R.layout.sdcardstatus_sdcard_popup, popupItems);
		new AlertDialog.Builder(this).setTitle(R.string.sdcardstatus_select_storage)
				.setAdapter(popupAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes popupItems, built in the same order as roots, so it maps
						// straight to a root.
						if (which >= 0 && which < roots.size()) {
							openStorage(roots.get(which));
						}
					}
				}).show();
	}
}
