package org.test.flashtest.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.browser.sort.CachedFile;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.StringUtils;

public class FileBrowserActivity extends ScrollKeepActivity implements SwipeRefreshLayout.b_2, View.OnClickListener, DropListener {
	private ImageView busyIndicator;
	private ImageView emptyIndicator;

	private DirectoryAdapter2 listAdapter;
	private DirectoryAdapter gridAdapter;

	private LayoutInflater inflater;

	public File currentDir;
	private AbstractFileComparator bookmarkStore;
	private String lastPath;

	private boolean autoOpened;

	private boolean filterEnabled;
	private String filterText;

	public enum StorageType {
		System, Device, SDCard, USB;
	}

	/**
	 * Checks in the background whether a file can be opened as an archive.
	 */
	class ArchiveOpenTask extends CommonTask {
		private boolean cancelled = false;
		private boolean archiveOpened = false;
		private boolean archiveHandled = false;

		/**
		 * Weak reference, so a pending task does not keep the item alive.
		 */
		private WeakReference<FileItem> taskRef;

		public ArchiveOpenTask(FileItem task) {
			taskRef = new WeakReference<FileItem>(task);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Dismissing first keeps at most one progress dialog open.
			dismissProgressDialog();
			showProgressDialog();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return openArchive((Void[]) params);
		}

		protected Void openArchive(Void... params) {
			if (taskRef != null) {
				if (taskRef.get() != null && taskRef.get().file != null) {
					net.a.a.h.c_2 zf = new net.a.a.h.c_2(taskRef.get().file);
					try {
						zf.a();
						archiveOpened = true;
						taskRef.get().fileType = 94;
					} catch (net.a.a.c.a_2 e) {
						ErrorLogger.logError(e);
					}
					// The second check runs only when the first one threw.
					if (!archiveOpened) {
						net.a.a.h.d_2 rf = new net.a.a.h.d_2(taskRef.get().path);
						archiveHandled = rf.a();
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

		protected void finishArchive(Void result) {
			super.onPostExecute(result);
			// No UI work once the activity is finishing.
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
						// autoOpened is a one-shot flag, cleared before it is acted on.
						if (autoOpened) {
							autoOpened = false;
							openFileAs(taskRef.get());
						} else {
							FileIntentHelper.openWithAnyApp(FileBrowserActivity.this, taskRef.get().file, false);
						}
					}
					// Cleared after handling, so the item is used once.
					taskRef.clear();
				}
			}
		}

		public void cancelTask() {
			if (!cancelled) {
				cancelled = true;
				cancel(false);
				dismissProgressDialog();
			}
		}
	}

	private class MediaEventReceiver extends BroadcastReceiver {
		public IntentFilter createMediaFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SHARED);

			// Media broadcasts carry a file: URI. Without this scheme the filter would not match
			// them.
			filter.addDataScheme("file");
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			ErrorLogger.logDebug("FileBrowserActivity", "Received MEDIA event: " + intent);
			// Reloads the saved folder after storage goes away, unless the activity is closing.
			if (!isFinishing()) {
				openSavedFolder();
			}
		}
	}

	public static class HiddenFileFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			String name = pathname.getName();
			// Only a leading '.' hides a file; empty or null names are accepted.
			return name == null || name.length() < 1 || name.charAt(0) != '.';
		}
	}

	private class SearchTask extends CommonTask {
		private boolean cancelled = false;

		private String query;
		/**
		 * Positions in adapter order; the sorted set keeps them ascending and free of duplicates.
		 */
		private SortedSet<Integer> matchPositions = new TreeSet<Integer>();
		private int selectedMatch = -1;

		public SearchTask(String query) {
			// Lower-cased once here, and a null query throws at construction.
			this.query = query.toLowerCase();
		}

		private boolean isStopped() {
			return cancelled || isCancelled() || isFinishing();
		}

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
			boolean matched = false;
			// The mode comes from the vibration setting; any value other than 0, 1 or 2 matches
			// nothing.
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

		protected void showResults(Void result) {
			super.onPostExecute(result);
			if (isStopped()) {
				return;
			}
			// An empty query clears every match mark instead of leaving old ones shown.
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
		 * Moves to the next higher match and wraps to the first. Example: matches {2, 5, 9} with 9
		 * selected give 2. A selection not in the set also restarts at the first.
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
		 * Delayed by 100 ms and posted to the view, so the selection runs after the adapter
		 * change; the check covers the activity finishing meanwhile.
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

	private class SearchTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String query = s.toString();
			// Reschedules only when the text really changed, so repeated callbacks with the same
			// text do nothing.
			if (!query.equals(filterText)) {
				filterText = query;
				schedulePath(query);
			}
		}
	}

	private class FolderScanTask extends CommonTask {
		private FileListAdapter adapter;
		private ArrayList<FileItem> sourceItems;
		private ArrayList<FileItem> collected;
		private Boolean failed = false;
		boolean finished = false;
		private boolean notifyUser;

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

		protected Void collectFiles(Void... params) {
			try {
				for (FileItem source : sourceItems) {
					// Entries with rank above zero were inserted by an earlier expansion and are
					// dropped here, so a rescan starts from the top-level items only.
					if (source.rank <= 0) {
						this.collected.add(source);
					}
				}
				if (!shouldStop() && maxDepth > 0) {
					for (int i = 0; i < collected.size(); i++) {
						FileItem source = collected.get(i);
						// The ".." entry is never expanded, so the scan stays below the shown
						// folder.
						if (source.itemType == 2 && !"..".equals(source.displayName)) {
							// Only files are inserted, right after the folder, so i must jump past
							// them. Example: i = 3, the list grows from 10 to 14, so i becomes 7
							// and the loop's i++ resumes at 8, the first original entry after the
							// folder.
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
						// Names starting with '.' are skipped unless filterEnabled is set.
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
					if (childFile instanceof CachedFile) {
						((CachedFile) childFile).lowerName = null;
					}

					item = new FileItem(childFile);
					// Only files are added, with rank set to their depth. Subfolders are never
					// added themselves; their files are inserted at the same index while depth <
					// maxDepth.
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
				// Set in finally so cancelCollecting has no effect once results are delivered,
				// even if setItems throws.
				finished = true;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			finishCollecting((Void) result);
		}

		@Override
		protected void onCancelled() {
			// Clears the flag set in onPreExecute on the cancel path as well.
			FileBrowserActivity.this.setMainFlag(false);
			super.onCancelled();
		}

		public void cancelCollecting() {
			// Setting failed makes shouldStop true at once, so the recursive scan stops at its
			// next check.
			if (!failed && !finished) {
				cancel(true);
				failed = true;
			}
		}

		private boolean shouldStop() {
			return failed || isCancelled() || isFinishing();
		}
	}
}
