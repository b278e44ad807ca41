/*
 * Shows two folder trees side by side in a ListView, where row i pairs entry i of the parallel
 * leftItems and rightItems lists, and lets a tap expand or collapse a matched folder pair.
 * updateLists fills or splices those lists under lock. A CompareLoadTask then copies them, builds
 * CompareRow objects with FileItem details off the UI thread and hands them to
 * CompareAdapter.setRows, and bindRow draws each row with icons, depth arrows and a match sign in
 * the divider. RowTouchListener records the touch X before each click, so the click handler and
 * ItemSelector know which half was touched. While comparing is set by attachCompareTask, taps only
 * show a message.
 */
package filecompare.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;

import fc.filecomparator.CompareTask2;
import fc.core.CompareItem;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ToastUtil;

public class FolderCompareView {
	private FolderCompare activity;

	private ListView listView;
	private ProgressBar progressBar;

	/**
	 * Paired by index with rightItems: entry i of each list forms row i, and after a full reload
	 * index 0 is the ".." entry. Both lists are read and spliced under lock.
	 */
	private ArrayList<CompareItem> leftItems;
	private ArrayList<CompareItem> rightItems;
	private CompareAdapter adapter;
	private CompareLoadTask loadTask;
	private CompareTask2 compareTask;
	private ItemSelector selection;
	/**
	 * Guards leftItems and rightItems between the splicing in updateLists and the snapshot taken
	 * in buildRows.
	 */
	private Object lock;

	private String leftPath;
	private String rightPath;
	/**
	 * Raw screen X of the latest touch, written by RowTouchListener before the list dispatches the
	 * click that reads it.
	 */
	private int touchX;
	private int screenWidth;

	/**
	 * File-name display setting passed to fillFileInfoWithDefaults when a row is first bound.
	 */
	private int displayMode;

	private LayoutInflater inflater;
	private FileIcons iconSet;
	private BitmapDrawable folderIcon;
	private BitmapDrawable upIcon;
	private BitmapDrawable folderOpenIcon;

	private DisplayImageOptions defaultOptions;
	private DisplayImageOptions movieOptions;
	private DisplayImageOptions audioOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * True from attachCompareTask until clearCompareTask or resetCompareTask; while set, row
	 * clicks only show a message.
	 */
	private boolean comparing;
	private ProgressDialog progressDialog;

	/**
	 * First visible row and the pixel offset of its view, restored after a reload; -1 means scroll
	 * to the top.
	 */
	private int savedFirstPosition = 0;
	private int savedTopOffset = 0;

	public FolderCompareView(FolderCompare activity, ItemSelector selection, Handler handler) {
		this.activity = activity;
		this.selection = selection;
		lock = new Object();

		leftItems = new ArrayList<CompareItem>();
		rightItems = new ArrayList<CompareItem>();

		// initResources looks views up through activity, so activity must be assigned first and
		// its layout holding cmp_list must already be set.
		initResources(activity);

		AppSettings settings = AppSettings.getInstance();
		displayMode = settings.fileNameDisplayType;
	}

	/**
	 * Loads icons, binds the list and progress bar from the activity's layout, then wires the
	 * listeners; image options are built only on the first call.
	 */
	public void initResources(Context context) {
		iconSet = FileIcons.create(context);
		folderIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_folder);
		upIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_up);
		folderOpenIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_folder_open);

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		listView = (ListView) activity.findViewById(R.id.cmp_list);
		progressBar = (ProgressBar) activity.findViewById(R.id.cmp_progress);

		setupList();
		initImageOptions();
	}

	private void setupList() {
		RowTouchListener touchListener = new RowTouchListener();
		listView.setOnTouchListener(touchListener);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No expanding or collapsing is allowed while a comparison runs.
				if (comparing) {
					ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_it_is_comparing), Toast.LENGTH_SHORT);
				} else {
					CompareRow row = (CompareRow) adapter.getItem(position);
					if (row != null) {
						CompareItem left;
						CompareItem right;
						
						// Touching the right half swaps the roles, so the tapped side's item acts
						// as left; e.g. with a width of 1080 a touch at X 700 passes the right
						// path first to compareSubFolders.
						if (touchX < (screenWidth / 2)) {
							left = row.leftFile;
							right = row.rightFile;
						} else {
							left = row.rightFile;
							right = row.leftFile;
						}
						
						if (left == null || right == null || left.isMissing() || right.isMissing()) {
							return;
						}
						// Children are found by scanning the following rows for the left item's id
						// as parent; finding any means the pair is open, so this click collapses
						// it.
						if (left.getFile().isDirectory() && right.getFile().isDirectory()) {
							ArrayList<CompareRow> folderChildren = new ArrayList<CompareRow>();
							collectChildren(position, row.leftFile.getId(), folderChildren);
							boolean expanded = folderChildren.size() > 0;

							if (expanded) {
								left.setExpanded(false);
								right.setExpanded(false);

								// Child items leave both backing lists as well as the adapter, so
								// a later load task does not bring them back.
								for (int j = 0; j < folderChildren.size(); j++) {
									CompareRow childRow = folderChildren.get(j);
									if (childRow.leftFile != null) {
										leftItems.remove(childRow.leftFile);
									}
									if (childRow.rightFile != null) {
										rightItems.remove(childRow.rightFile);
									}
								}
								adapter.removeRows(folderChildren);
							} else {
								// Asks the activity to compare the pair one level deeper;
								// updateLists with a non-negative anchorPos finds the parent by
								// this same id.
								activity.compareSubFolders(left.getPath(), right.getPath(), row.leftFile.getId(), row.leftFile.getDepth() + 1);
							}
						} else if (left.getFile().isFile() && right.getFile().isFile()) {
						}
					}
				}
			}
		});

		// Width is read once here; the click and touch handlers split the screen at half of it.
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		screenWidth = metrics.widthPixels;
	}

	private void initImageOptions() {
		// Built only once even if initResources runs again. The default options cache in memory
		// and on disk; the movie and audio options cache in memory only and show their type icon
		// while loading.
		if (defaultOptions == null) {
			defaultOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.file_default_icon).showImageOnFail(R.drawable.file_default_icon).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

			movieOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.file_movie_icon).showImageForEmptyUri(R.drawable.file_movie_icon).showImageOnFail(R.drawable.file_movie_icon).cacheInMemory(true).build();

			audioOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.file_audio_icon).showImageForEmptyUri(R.drawable.file_audio_icon).showImageOnFail(R.drawable.file_audio_icon).cacheInMemory(true).build();
		}
	}

	/**
	 * Adds every later row whose left and right parent ids both equal parentId, then recurses from
	 * that row for its own children, so a whole open subtree is collected in list order. The scan
	 * runs to the end of the adapter, and rows with a null side are skipped. Example: folder id 5
	 * at row 2 with child rows 3 and 4, where row 4 is an open folder with child row 5, yields
	 * rows 3, 4, 5.
	 */
	private void collectChildren(int startIndex, int parentId, ArrayList<CompareRow> result) {
		for (int i = startIndex + 1; i < adapter.getCount(); i++) {
			CompareRow row = (CompareRow) adapter.getItem(i);
			if (row == null) {
				continue;
			}
			if (row.leftFile == null || row.rightFile == null) {
				continue;
			}
			if (row.leftFile.getParentId() == parentId && row.rightFile.getParentId() == parentId) {
				result.add(row);
				collectChildren(i, row.leftFile.getId(), result);
			}
		}
	}

	public void setProgressVisible(boolean visible) {
		if (visible) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * -1 makes onLoadFinished scroll to the first row.
	 */
	private void resetScrollPosition() {
		savedFirstPosition = -1;
		savedTopOffset = 0;
	}

	/**
	 * Keeps the first visible row and the pixel top of its view so the list stays in place after
	 * rows are spliced in.
	 */
	private void saveScrollPosition() {
		savedFirstPosition = listView.getFirstVisiblePosition();
		View firstChild = listView.getChildAt(0);
		savedTopOffset = firstChild != null ? firstChild.getTop() : 0;
	}

	public void setRootPaths(String leftItemDir, String rightItemDir) {
		this.leftPath = leftItemDir;
		this.rightPath = rightItemDir;
	}

	public void attachCompareTask(CompareTask2 task) {
		this.compareTask = task;
		this.comparing = true;
	}

	public void clearCompareTask() {
		this.comparing = false;
		this.compareTask = null;
	}

	public void resetCompareTask() {
		this.comparing = false;
		this.compareTask = null;
	}

	/**
	 * A negative anchorPos replaces both lists, each headed by a ".." item for its root path, and
	 * builds a new adapter whose constructor starts loading. A non-negative anchorPos is the id of
	 * a left folder item: the new children are spliced in right after it on each side, the folder
	 * is marked expanded, and a CompareLoadTask rebuilds the rows from the whole lists. List edits
	 * happen under lock; adapter and view work is posted to the UI thread.
	 */
	public void updateLists(ArrayList<CompareItem> newLeftItems, ArrayList<CompareItem> newRightItems, final int anchorPos) {
		synchronized (lock) {
			if (anchorPos < 0) {
				leftItems.clear();
				leftItems.add(new CompareItem("..", leftPath));
				leftItems.addAll(newLeftItems);

				rightItems.clear();
				rightItems.add(new CompareItem("..", rightPath));
				rightItems.addAll(newRightItems);

				resetScrollPosition();

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Stops any splice reload and the old adapter's own load before the new
						// adapter starts another.
						if (loadTask != null) {
							loadTask.cancelLoad();
						}
						if (adapter != null) {
							adapter.finishLoading(true);
						}
						adapter = new CompareAdapter(leftItems, rightItems);
						listView.setAdapter(adapter);
						// anchorPos is negative here, so no row gets the highlight.
						adapter.setSelectedPosition(anchorPos);
					}
				});
			} else {
				// Expanding needs children on both sides; otherwise nothing changes.
				if (newLeftItems.size() == 0 || newRightItems.size() == 0) {
					return;
				}

				int folderIndex = -1;
				for (int i = 0; i < leftItems.size(); i++) {
					CompareItem item = leftItems.get(i);
					if (item.getId() == anchorPos) {
						// Children go right after the matching folder; e.g. an id found at index 3
						// gives folderIndex 4. If the id is not found, folderIndex stays -1 and
						// the call returns.
						folderIndex = i + 1;
						break;
					}
				}
				if (folderIndex <= 0) {
					return;
				}
				leftItems.get(folderIndex - 1).setExpanded(true);
				// The right folder is taken at the same index, relying on the two lists staying
				// paired.
				rightItems.get(folderIndex - 1).setExpanded(true);

				final int selectedIndex = folderIndex - 1;
				int imsertIndex = folderIndex;

				for (int i = 0; i < newLeftItems.size(); i++) {
					if (imsertIndex >= leftItems.size()) {
						leftItems.add(newLeftItems.get(i));
					} else {
						CompareItem existingItem = leftItems.get(imsertIndex);
						CompareItem newItem = newLeftItems.get(i);

						// A child whose path already sits at this slot replaces it in place, so a
						// child present from an earlier expansion is refreshed instead of added
						// twice; any other child is inserted, shifting later items down.
						if (newItem.getPath().equals(existingItem.getPath())) {
							leftItems.set(imsertIndex, newItem);
						} else {
							leftItems.add(imsertIndex, newItem);
						}
					}
					imsertIndex++;
				}

				// The right list is spliced the same way, starting again at folderIndex.
				imsertIndex = folderIndex;
				for (int i = 0; i < newRightItems.size(); i++) {
					if (imsertIndex >= rightItems.size()) {
						rightItems.add(newRightItems.get(i));
					} else {
						CompareItem existingItem = rightItems.get(imsertIndex);
						CompareItem newItem = newRightItems.get(i);

						if (newItem.getPath().equals(existingItem.getPath())) {
							rightItems.set(imsertIndex, newItem);
						} else {
							rightItems.add(imsertIndex, newItem);
						}
					}
					imsertIndex++;
				}

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Saved before the rows change so onLoadFinished can restore the scroll
						// place.
						saveScrollPosition();
						if (adapter != null) {
							// Highlights the row of the folder just expanded.
							adapter.setSelectedPosition(selectedIndex);
							if (loadTask != null) {
								loadTask.cancelLoad();
							}
							// Keeps the existing adapter, so its rows are replaced only when this
							// task finishes.
							loadTask = new CompareLoadTask(adapter, leftItems, rightItems);
							loadTask.startTask(new Void[]{null});
						}
					}
				});
			}
		}
	}

	/**
	 * Rebinds the visible rows; the work is posted to the UI thread, so this can be called from
	 * any thread.
	 */
	public void refreshList() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Stops image loading, empties the adapter at once through setRows and cancels the splice
	 * load; finishLoading(false) only cancels the adapter's own task and marks it dirty.
	 */
	public void clearComparison() {
		imageLoader.stop();

		if (adapter != null) {
			adapter.finishLoading(false);
			adapter.setRows(new ArrayList<CompareRow>());
		}

		if (loadTask != null) {
			loadTask.cancelLoad();
		}

		dismissProgress();
	}

	/**
	 * Like clearComparison, but the rows are cleared through finishLoading(true), which also drops
	 * thumbnails on the UI thread.
	 */
	public void resetToLoading() {
		imageLoader.stop();

		if (adapter != null) {
			adapter.finishLoading(true);
		}

		if (loadTask != null) {
			loadTask.cancelLoad();
		}

		dismissProgress();
	}

	/**
	 * One list row: the paired compare items and their file details, where a details field is null
	 * when that side is missing.
	 */
	class CompareRow {
		CompareItem leftFile;
		CompareItem rightFile;
		FileItem leftInfo;
		FileItem rightInfo;

		CompareRow(CompareItem leftFile, CompareItem rightFile, FileItem leftInfo, FileItem rightInfo) {
			this.leftFile = leftFile;
			this.rightFile = rightFile;
			this.leftInfo = leftInfo;
			this.rightInfo = rightInfo;
		}
	}

	/**
	 * Builds CompareRow objects in the background from snapshots of the item lists, then installs
	 * them in its adapter and restores the saved scroll place. cancelled is its own flag, checked
	 * between items in buildRows and again in onLoadFinished, so a cancelled or failed load never
	 * replaces the adapter's rows.
	 */
	class CompareLoadTask extends CommonTask {
		CompareAdapter adapter;
		ArrayList<CompareRow> rows;
		ArrayList<CompareItem> leftItems;
		ArrayList<CompareItem> rightItems;
		boolean cancelled = false;

		@Override
		protected Object doInBackground(Object[] params) {
			return buildRows((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoadFinished((Void) result);
		}

		public CompareLoadTask(CompareAdapter adapter, ArrayList<CompareItem> leftItems, ArrayList<CompareItem> rightItems) {
			super();
			this.rows = new ArrayList<CompareRow>();
			this.adapter = adapter;
			this.leftItems = leftItems;
			this.rightItems = rightItems;
		}

		/**
		 * Calls cancel only once; later calls do nothing.
		 */
		public void cancelLoad() {
			if (!cancelled) {
				cancel(false);
				cancelled = true;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the progress bar; onLoadFinished and onCancelled hide it.
			setProgressVisible(true);
		}

		protected void onLoadFinished(Void result) {
			setProgressVisible(false);
			// Discards rows from a cancelled or failed build; the task's own flag also covers
			// cancelLoad calls made after the background work has ended.
			if (cancelled || isCancelled()) {
				return;
			}
			adapter.setRows(rows);
			// Restores the saved scroll place now and again 100 ms later unless the activity is
			// finishing by then; a saved -1 maps to the first row.
			listView.setSelectionFromTop(savedFirstPosition >= 0 ? savedFirstPosition : 0, savedTopOffset);
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (activity.isFinishing()) {
						return;
					}
					int targetFirst = savedFirstPosition >= 0 ? savedFirstPosition : 0;
					listView.setSelectionFromTop(targetFirst, savedTopOffset);
				}
			}, 100L);
		}

		@Override
		protected void onCancelled() {
			setProgressVisible(false);
			super.onCancelled();
		}

		/**
		 * Pairs items by index up to the length of the shorter list. Folders also get an item
		 * count through computeItemCount, which runs here off the UI thread. Any exception marks
		 * the task cancelled, so no partial rows are shown.
		 */
		protected Void buildRows(Void... params) {
			try {
				if (cancelled) {
					return null;
				}
				ArrayList<CompareItem> leftSnapshot;
				ArrayList<CompareItem> rightSnapshot;
				// Copied under lock so updateLists can splice the shared lists while this loop
				// runs.
				synchronized (lock) {
					leftSnapshot = new ArrayList<CompareItem>(leftItems);
					rightSnapshot = new ArrayList<CompareItem>(rightItems);
				}
				for (int i = 0; i < leftSnapshot.size(); i++) {
					if (i >= rightSnapshot.size()) {
						break;
					}
					CompareItem left = leftSnapshot.get(i);
					CompareItem right = rightSnapshot.get(i);

					FileItem leftInfo = null;
					FileItem rightInfo = null;

					// item type 1 = file, 2 = folder
					if (!left.isMissing()) {
						leftInfo = new FileItem(left.getFile());
						if (leftInfo.file.isFile()) {
							leftInfo.itemType = 1;
						} else if (leftInfo.file.isDirectory()) {
							leftInfo.itemType = 2;
							FileUtils2.computeItemCount(activity, leftInfo);
						}
					}
					if (!right.isMissing()) {
						rightInfo = new FileItem(right.getFile());
						if (rightInfo.file.isFile()) {
							rightInfo.itemType = 1;
						} else if (rightInfo.file.isDirectory()) {
							rightInfo.itemType = 2;
							FileUtils2.computeItemCount(activity, rightInfo);
						}
					}

					CompareRow row = new CompareRow(left, right, leftInfo, rightInfo);
					rows.add(row);
					if (cancelled) {
						return null;
					}
				}
			} catch (Exception e) {
				cancelled = true;
				ErrorLogger.log(e);
			}
			return null;
		}
	}

	/**
	 * Serves the rows to the ListView and binds each one into a two-sided view. rows changes only
	 * through setRows, removeRows and finishLoading; dirty defers one change notice to the next
	 * getCount call.
	 */
	class CompareAdapter extends BaseAdapter {
		ArrayList<CompareRow> rows;
		ColorStateList defaultTextColor;
		boolean loading;
		CompareLoadTask loadTask;
		int selectedPosition = -1;
		private AtomicBoolean dirty = new AtomicBoolean(false);

		CompareAdapter(ArrayList<CompareItem> leftItems, ArrayList<CompareItem> rightItems) {
			this.rows = new ArrayList<CompareRow>();
			// Each adapter starts its own load for the lists it is given, separate from the outer
			// loadTask.
			loadTask = new CompareLoadTask(this, leftItems, rightItems);
			loadTask.startTask(new Void[]{null});
		}

		public void finishLoading(boolean clearRows) {
			// When clearRows is true, thumbnails are released and rows emptied on the UI
			// thread. setDirty makes the next getCount call notify the list.
			loading = true;
			if (loadTask != null) {
				loadTask.cancelLoad();
			}
			if (clearRows) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < rows.size(); i++) {
							CompareRow row = rows.get(i);
							if (row.leftInfo != null && row.leftInfo.thumbnail != null) {
								row.leftInfo.thumbnail = null;
							}
							if (row.rightInfo != null && row.rightInfo.thumbnail != null) {
								row.rightInfo.thumbnail = null;
							}
						}
						rows.clear();
						notifyDataSetChanged();
					}
				});
			}
			setDirty(true);
		}

		public void setRows(ArrayList<CompareRow> newRows) {
			// Copies newRows, so the task's list and the adapter's list stay separate.
			synchronized (this) {
				rows.clear();
				rows.addAll(newRows);
				notifyDataSetChanged();
			}
		}

		/**
		 * Rows are removed by reference; the passed list is emptied and the highlight is cleared
		 * because positions shift.
		 */
		public void removeRows(ArrayList<CompareRow> rowsToRemove) {
			synchronized (this) {
				for (int i = 0; i < rowsToRemove.size(); i++) {
					rows.remove(rowsToRemove.get(i));
				}
				rowsToRemove.clear();
				selectedPosition = -1;
				notifyDataSetChanged();
			}
		}

		public void setSelectedPosition(int position) {
			this.selectedPosition = position;
		}

		public void setDirty(boolean value) {
			dirty.set(value);
		}

		/**
		 * Sends the pending change notice once, then reports the current size.
		 */
		public int getCount() {
			if (dirty.get()) {
				dirty.set(false);
				notifyDataSetChanged();
			}
			return rows.size();
		}

		public Object getItem(int position) {
			// Past the end this returns null; every caller in this class checks for null.
			if (position < rows.size()) {
				return rows.get(position);
			} else {
				return null;
			}
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;

			if (convertView == null) {
				view = inflater.inflate(R.layout.fc_cmp_item, parent, false);
				holder = new ViewHolder();
				holder.leftTopText = (TextView) view.findViewById(R.id.top_view_left);
				holder.leftBottomText = (TextView) view.findViewById(R.id.bottom_view_left);
				holder.leftIcon = (ImageView) view.findViewById(R.id.row_image_left);
				holder.leftDepthMark = (ImageView) view.findViewById(R.id.depthMarkLeftIv);
				holder.rightTopText = (TextView) view.findViewById(R.id.top_view_right);
				holder.rightBottomText = (TextView) view.findViewById(R.id.bottom_view_right);
				holder.rightIcon = (ImageView) view.findViewById(R.id.row_image_right);
				holder.rightDepthMark = (ImageView) view.findViewById(R.id.depthMarkRightIv);
				holder.divider = (ImageView) view.findViewById(R.id.divider_cmp);
				view.setTag(holder);

				// Captured from the first inflated row so that bindRow can take the selection
				// colour off a recycled row.
				if (defaultTextColor == null) {
					defaultTextColor = holder.leftTopText.getTextColors();
				}
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			CompareRow row = (CompareRow) getItem(position);
			if (row != null) {
				// Both sides bind into the same view and holder.
				bindRow(view, holder, row, true, position);
				bindRow(view, holder, row, false, position);
			}
			return view;
		}

		/**
		 * Fills one side of the row. The divider and background are shared, so the right side,
		 * bound second, decides them.
		 */
		private void bindRow(View view, ViewHolder holder, CompareRow row, boolean isLeft, int position) {
			CompareItem item;
			FileItem info;

			if (isLeft) {
				item = row.leftFile;
				info = row.leftInfo;
			} else {
				item = row.rightFile;
				info = row.rightInfo;
			}

			String name = item.getName();
			TextView bottomText = isLeft ? holder.leftBottomText : holder.rightBottomText;
			TextView topText = isLeft ? holder.leftTopText : holder.rightTopText;
			ImageView icon = isLeft ? holder.leftIcon : holder.rightIcon;
			ImageView depthMark = isLeft ? holder.leftDepthMark : holder.rightDepthMark;

			if (item.isNested()) {
				depthMark.setVisibility(View.VISIBLE);
				// Depths 0 and 1 share the first arrow, each deeper level steps one image up to
				// depth 4, and anything beyond uses the last; e.g. depth 3 shows
				// fc_depth_arrow_two.
				switch (item.getDepth()) {
				case 0:
				case 1:
					depthMark.setImageResource(R.drawable.fc_depth_arrow_zero);
					break;
				case 2:
					depthMark.setImageResource(R.drawable.fc_depth_arrow_one);
					break;
				case 3:
					depthMark.setImageResource(R.drawable.fc_depth_arrow_two);
					break;
				case 4:
					depthMark.setImageResource(R.drawable.fc_depth_arrow_three);
					break;
				default:
					depthMark.setImageResource(R.drawable.fc_depth_arrow_four);
					break;
				}
			} else {
				depthMark.setVisibility(View.GONE);
			}

			if (selectedPosition == position) {
				topText.setTextColor(0xffc0aa2c);
			} else {
				topText.setTextColor(defaultTextColor);
			}

			// The parent entry shows only its name and the up icon, with no divider sign.
			if (name.equals("..")) {
				bottomText.setText("");
				topText.setText(name);
				icon.setImageDrawable(upIcon);
				view.setBackgroundColor(0xff000000);
				holder.divider.setImageBitmap(null);
			} else if (item.isMissing()) {
				bottomText.setText("");
				topText.setText("");
				icon.setImageDrawable(null);
				view.setBackgroundColor(0xff000000);
				holder.divider.setImageResource(R.drawable.fc_unequal_sign);
			} else {
				String bottomInfo = "";
				if (info != null) {
					// Tags the icon with its row position; the loader calls below wrap the icon
					// with the same position.
					icon.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));

					// File details are filled on first display, using displayMode.
					if (!info.checked) {
						FileUtils2.fillFileInfoWithDefaults(activity, info, true, displayMode);
					}

					// Folders show sortKey when it is non-negative and files show their summary;
					// each adds the title on a second line.
					if (info.itemType == 2) {
						bottomInfo = info.sortKey >= 0 ? String.valueOf(info.sortKey) : "";
						bottomInfo += "\n" + info.title;
					} else {
						bottomInfo = info.summary;
						bottomInfo += "\n" + info.title;
					}

					if (info.itemType == 1) {
						// image category: type 16 is only loaded up to 1 MB
						if ((info.fileType & 0xF0) == 16) {
							if (info.thumbnail != null) {
								icon.setImageBitmap(info.thumbnail);
							} else {
								icon.setImageDrawable(iconSet.imageIcon);
								// Other types in the image category load at any size; e.g.
								// fileType 17 passes because 17 & 0xF0 is 16 but 17 is not 16.
								if (info.fileType != 16 || info.file.length() <= 1048576L) {
									Uri imageUri = Uri.fromFile(info.file);
									imageLoader.displayImage(imageUri.toString(), new TaggedImageViewAware(icon, position), defaultOptions, null);
								}
							}
						} else if ((info.fileType & 0xF0) == 48) {
							// audio category
							if (info.thumbnail != null) {
								icon.setImageBitmap(info.thumbnail);
							} else {
								icon.setImageDrawable(iconSet.audioIcon);
								Uri audioUri = Uri.fromFile(info.file);
								imageLoader.displayImage(audioUri.toString(), new TaggedImageViewAware(icon, position), audioOptions, null);
							}
						} else if (info.fileType == 35) {
							// package file: icon comes from the package manager
							if (info.drawable != null) {
								icon.setImageDrawable(info.drawable);
							} else {
								icon.setImageDrawable(iconSet.apkIcon);
								imageLoader.displayImage("apk://" + info.path, new TaggedImageViewAware(icon, position), defaultOptions, null);
							}
						} else {
							iconSet.showIcon(icon, info.fileType);
						}
					} else if (info.itemType == 2) {
						if (info.name.equals("..")) {
							icon.setImageDrawable(upIcon);
						} else if (item.isExpanded()) {
							icon.setImageDrawable(folderOpenIcon);
						} else {
							icon.setImageDrawable(folderIcon);
						}
					} else {
						icon.setImageDrawable(iconSet.unknownIcon);
					}
				}
				bottomText.setText(bottomInfo);
				topText.setText(name);

				// An item that is neither compared nor unsure shows the comparing sign on the
				// equalFiles colour; the other states reset the background to the same constant as
				// the branches above.
				if (item.isCompared()) {
					if (item.isMatched()) {
						holder.divider.setImageResource(R.drawable.fc_equal_sign);
					} else {
						holder.divider.setImageResource(R.drawable.fc_unequal_sign);
					}
					view.setBackgroundColor(0xff000000);
				} else if (item.isUnsure()) {
					holder.divider.setImageResource(R.drawable.fc_question_sign);
					view.setBackgroundColor(0xff000000);
				} else {
					holder.divider.setImageResource(R.drawable.fc_comparing_sign2);
					view.setBackgroundColor(activity.getResources().getColor(R.color.equalFiles));
				}
			}
		}

		class ViewHolder {
			TextView leftTopText;
			TextView leftBottomText;
			ImageView leftIcon;
			ImageView leftDepthMark;
			TextView rightTopText;
			TextView rightBottomText;
			ImageView rightIcon;
			ImageView rightDepthMark;
			ImageView divider;
		}
	}

	/**
	 * Records every touch on the list and moves ItemSelector focus to the touched half; returning
	 * false lets the list still handle scrolling and clicks.
	 */
	private class RowTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			touchX = (int) event.getRawX();
			// side 1 = left half, 2 = right half
			if (touchX < (screenWidth / 2)) {
				selection.selectSide(1);
			} else {
				selection.selectSide(2);
			}
			return false;
		}
	}
}
