/*
 * Shows the user's favorite folders in a drag-sortable list and lets them add, rename, delete and
 * reorder entries, and switch the built-in DCIM and Music entries on or off. LoadTask reads rows
 * through FavoriteDao, applies the order saved in preferences and copies the result into the items
 * vector that backs FavoriteAdapter. Each add, edit or delete writes through FavoriteDao and then
 * calls reloadItems, which stops any running load before starting a new one. Drag-and-drop only
 * reorders the in-memory list; SaveOrderTask writes that order to preferences when Back is pressed
 * and then closes the activity.
 */
package org.test.flashtest.favorite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;
import java.util.Vector;

import org.dalvero.zippertools.R;
import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class FavoriteActivity extends Activity implements View.OnClickListener {
	private Button addButton;
	private DragSortListView listView;
	private FavoriteAdapter adapter;
	/**
	 * Backs the adapter directly, so LoadTask refills this same vector in place and then notifies
	 * the adapter; the field is never replaced.
	 */
	private Vector<FavoriteItem> items = new Vector<FavoriteItem>();
	private LoadTask loadTask;
	private String deleteLabel;
	private String modifyLabel;
	private ImageView handleView;
	/**
	 * Set by the first Back press; while it is non-null, later presses are ignored, so the order
	 * is saved and finish runs only once.
	 */
	private SaveOrderTask saveTask;

	private boolean darkTheme = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme must be set before super.onCreate and setContentView to take effect;
		// clickCount 1 picks the black theme, 2 or 3 the light one, and any other value keeps the
		// default theme.
		switch (AppSettings.getInstance().clickCount) {
			case 1:
				setTheme(R.style.AppCompat_NoActionBar_Black900);
				break;
			case 2:
			case 3:
				setTheme(R.style.Theme_AppCompat_Light_NoActionBar_Dark);
				break;
			default:
				break;
		}

		super.onCreate(savedInstanceState);
		// Holds the result of ThemeUtils.isLightTheme; when true, the header handle and every row
		// handle use the gray drag drawable.
		darkTheme = ThemeUtils.isLightTheme(this);

		setContentView(R.layout.favorite_list);

		deleteLabel = getString(R.string.delete);
		modifyLabel = getString(R.string.modify);

		addButton = (Button) findViewById(R.id.addBtn);
		// The list and adapter must exist before reloadItems, because the load result is copied
		// into the adapter's backing vector.
		setupList();
		reloadItems();

		addButton.setOnClickListener(this);
	}

	private void setupList() {
		listView = (DragSortListView) findViewById(R.id.list);
		handleView = (ImageView) findViewById(R.id.dragHandleIv);
		adapter = new FavoriteAdapter(this, R.layout.bookmark_list_row, items);
		listView.setAdapter(adapter);

		DragSortController controller = createDragController(listView);
		listView.setFloatViewManager(controller);
		listView.setOnTouchListener(controller);
		listView.setDragEnabled(true);
		// The adapter is also the drop listener, so a drop moves the item inside the same vector
		// the list draws from.
		listView.setDropListener(adapter);

		//dark module일 때
		if (darkTheme) {
			handleView.setImageResource(R.drawable.favorite_list_drag_gray_handler);
		}
	}

	private void reloadItems() {
		// Stopping the previous task first keeps an older load from overwriting newer results in
		// applyLoaded.
		cancelLoad();
		loadTask = new LoadTask();
		loadTask.startTask(new Void[] { null });
	}

	private void cancelLoad() {
		if (loadTask != null) {
			loadTask.stop();
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not call super, because the order must be saved before the activity closes;
		// SaveOrderTask.finishSave calls finish.
		if (saveTask == null) {
			saveTask = new SaveOrderTask();
			saveTask.startTask(new Void[] { null });
		}
	}

	@Override
	public void onClick(View src) {
		// ToggleButton is a Button subclass, so the toggle branch has to be tested before the
		// generic Button branch below.
		if (addButton == src) {
			String title = getString(R.string.fav_add);
			String nameLabel = getString(R.string.name);
			String nameHint = "";
			String pathLabel = getString(R.string.folder);
			String pathHint = "";
			try {
				DialogHelper.showMultiInputDialog(this, title, nameLabel, nameHint, pathLabel, pathHint, new TaskWithExtras<String[]>() {
					@Override
					public void run(String[] result) {
						// The result is used only when it holds exactly a name and a folder, both
						// non-blank after trimming; the list reloads only when the insert
						// succeeds.
						if (result != null && result.length == 2) {
							String name = result[0];
							String path = result[1];
							name = name.trim();
							path = path.trim();
							if (name.length() > 0 && path.length() > 0) {
								FavoriteDao fav = new FavoriteDao(ImageViewerApp.favoriteManager);
								if (fav.insert(name, path)) {
									reloadItems();
								}
							}
						}
					}
				});
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		} else if (src instanceof ToggleButton) {
			ToggleButton toggle = (ToggleButton) src;
			// The tag is the row position set in getView; ids -1 and -2 are the built-in DCIM and
			// Music entries from FavoriteDao.queryItems, whose on/off state is kept in preferences
			// rather than in the table.
			int index = (Integer) toggle.getTag();
			FavoriteItem item = adapter.getItem(index);
			item.checked = toggle.isChecked();

			if (item.id == -1) {
				PreferenceStore.setBoolean(ImageViewerApp.instance, "pref_fav_use_dcim", item.checked);
			} else if (item.id == -2) {
				PreferenceStore.setBoolean(ImageViewerApp.instance, "pref_fav_use_muisic", item.checked);
			}

		} else if (src instanceof Button) {
			try {
				Button btn = (Button) src;
				// Edit and delete buttons are told apart by their label text, which getView sets
				// to modifyLabel and deleteLabel.
				String text = btn.getText().toString();

				if (deleteLabel.equals(text)) {
					int index = (Integer) btn.getTag();
					FavoriteItem item = adapter.getItem(index);
					if (item != null) {
						FavoriteDao fav = new FavoriteDao(ImageViewerApp.favoriteManager);
						// FavoriteDao.delete returns true whenever the database is open, so the
						// list reloads even if no row matched the id.
						if (fav.delete(item.id)) {
							reloadItems();
						}
					}
				} else if (modifyLabel.equals(text)) {
					int index = (Integer) btn.getTag();
					final FavoriteItem item = adapter.getItem(index);
					if (item != null) {
						String title = getString(R.string.fav_edit);
						String nameLabel = getString(R.string.name);
						// The dialog is pre-filled with the current name and path; the row is
						// updated by id, so an edit keeps the entry's place in the saved order.
						String nameHint = item.name;
						String pathLabel = getString(R.string.folder);
						String pathHint = item.path;
						try {
							DialogHelper.showMultiInputDialog(this, title, nameLabel, nameHint, pathLabel, pathHint, new TaskWithExtras<String[]>() {
								@Override
								public void run(String[] result) {
									if (result != null && result.length == 2) {
										String name = result[0];
										String path = result[1];
										name = name.trim();
										path = path.trim();
										if (name.length() > 0 && path.length() > 0) {
											FavoriteDao fav = new FavoriteDao(ImageViewerApp.favoriteManager);
											if (fav.update(item.id, name, path)) {
												reloadItems();
											}
										}
									}
								}
							});
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
					}
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	private DragSortController createDragController(DragSortListView lv) {
		int clickDragId = R.id.dragHandleIv;

		DragSortController controller = new DragSortController(lv);
		// Dragging starts only from the row's handle view; sorting is on and removal is off, so
		// entries leave the list only through the delete button.
		controller.setDragHandleId(clickDragId);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(2);
		controller.setRemoveMode(1);
		controller.setBackgroundColor(Color.parseColor("#C0C0C0"));
		return controller;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the load so its result is not applied after the screen is gone.
		if (loadTask != null) {
			loadTask.stop();
		}
	}

	class ViewHolder {
		TextView nameView;
		TextView pathView;
		Button changeButton;
		Button deleteButton;
		ToggleButton useToggle;
		ImageView handleView;
	}

	/**
	 * Turns the shared items vector into rows and, as the drop listener, applies drag-and-drop
	 * moves to that same vector.
	 */
	private class FavoriteAdapter extends ArrayAdapter<FavoriteItem> implements DragSortListView.DropListener {
		private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public FavoriteAdapter(Context context, int resource, List<FavoriteItem> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout item = null;
			ViewHolder holder = null;
			// Rows are recycled: a row is inflated and its child views cached in a ViewHolder tag
			// only when convertView is null.
			if (convertView == null) {
				item = (LinearLayout) inflater.inflate(R.layout.favorite_list_row, parent, false);

				holder = new ViewHolder();
				holder.nameView = (TextView) item.findViewById(R.id.nameTv);
				holder.handleView = (ImageView) item.findViewById(R.id.dragHandleIv);
				holder.pathView = (TextView) item.findViewById(R.id.pathTv);
				holder.changeButton = (Button) item.findViewById(R.id.changeBtn);
				holder.deleteButton = (Button) item.findViewById(R.id.deleteBtn);
				holder.useToggle = (ToggleButton) item.findViewById(R.id.useToggleBtn);

				//dark module 일 때
				if (darkTheme) {
					holder.handleView.setImageResource(R.drawable.favorite_list_drag_gray_handler);
				}

				item.setTag(holder);

			} else {
				item = (LinearLayout) convertView;
				holder = (ViewHolder) item.getTag();
			}

			FavoriteItem fav = getItem(position);
			if (fav != null) {
				holder.nameView.setText(fav.name);
				holder.nameView.setSelected(true);

				holder.pathView.setText(fav.path);

				holder.changeButton.setText(modifyLabel);
				// Positions are tagged again on every bind because a recycled row may now show a
				// different position; onClick reads them back to find the item.
				holder.changeButton.setTag(Integer.valueOf(position));
				holder.deleteButton.setText(deleteLabel);
				holder.deleteButton.setTag(Integer.valueOf(position));

				holder.changeButton.setOnClickListener(FavoriteActivity.this);
				holder.deleteButton.setOnClickListener(FavoriteActivity.this);

				holder.useToggle.setOnClickListener(FavoriteActivity.this);

				// Negative ids mark the built-in entries, which show only the toggle; both
				// branches set every visibility because a recycled row may come from the other
				// kind.
				if (fav.id < 0) {
					holder.deleteButton.setVisibility(View.GONE);
					holder.changeButton.setVisibility(View.GONE);
					holder.useToggle.setVisibility(View.VISIBLE);
					holder.useToggle.setTag(Integer.valueOf(position));
					if (fav.checked) {
						holder.useToggle.setChecked(true);
					} else {
						holder.useToggle.setChecked(false);
					}
				} else {
					holder.deleteButton.setVisibility(View.VISIBLE);
					holder.changeButton.setVisibility(View.VISIBLE);
					holder.useToggle.setVisibility(View.GONE);
				}
			}
			return item;
		}

		@Override
		public void drop(int from, int to) {
			// Example: with [A, B, C], drop(0, 2) removes A to give [B, C], then inserts it at 2
			// to give [B, C, A]; a drop in place or on a one-item list is ignored.
			if (getCount() > 1 && from != to) {
				FavoriteItem item = getItem(from);
				remove(item);
				insert(item, to);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Loads favorites for display behind a non-cancelable wait dialog and copies the result into
	 * the activity's items vector.
	 */
	class LoadTask extends CommonTask {
		private ProgressDialog Dialog;
		private boolean cancelled = false;
		/**
		 * Shadows the activity's items field; it holds the freshly loaded list until applyLoaded
		 * copies it over.
		 */
		private Vector<FavoriteItem> items = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// No dialog is shown when the activity is already finishing, so applyLoaded may find
			// it null.
			if (isFinishing())
				return;
			Dialog = ProgressDialogs.showProgressDialog(FavoriteActivity.this, "", getString(R.string.msg_wait_a_moment));
			Dialog.setMessage(FavoriteActivity.this.getString(R.string.msg_wait_a_moment));
			Dialog.setIndeterminate(true);
			Dialog.setCanceledOnTouchOutside(false);
			Dialog.setCancelable(false);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyLoaded((Void) result);
		}

		protected Void loadInBackground(Void... params) {
			if (isStopped() || isFinishing())
				return null;
			try {
				FavoriteDao fav = new FavoriteDao(ImageViewerApp.favoriteManager);
				// forceAddAll true includes the DCIM and Music entries even when they are switched
				// off, so the user can switch them back on; their checked state comes from
				// preferences and defaults to true.
				items = fav.queryItems(0, 0, true);
				for (FavoriteItem item : items) {
					if (item.id == -1) {
						item.checked = PreferenceStore.getBoolean3(ImageViewerApp.instance, "pref_fav_use_dcim", true);
					} else if (item.id == -2) {
						item.checked = PreferenceStore.getBoolean3(ImageViewerApp.instance, "pref_fav_use_muisic", true);
					}
				}
				sortBySavedOrder(items);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		protected void applyLoaded(Void result) {
			super.onPostExecute(result);
			if (isFinishing())
				return;
			// The dialog is dismissed before the stop check, so a stopped load still removes its
			// own dialog.
			if (Dialog != null) {
				Dialog.dismiss();
			}
			if (isStopped())
				return;

			// Cleared and refilled in place because the adapter holds this same vector.
			FavoriteActivity.this.items.clear();
			if (items != null) {
				FavoriteActivity.this.items.addAll(items);
			}

			FavoriteActivity.this.adapter.notifyDataSetChanged();
		}

		/**
		 * Marks the task stopped and requests cancellation with false, so a running background
		 * step is not interrupted; applyLoaded then discards its result.
		 */
		public void stop() {
			if (!cancelled) {
				cancelled = true;
				this.cancel(false);
			}
		}

		private boolean isStopped() {
			return cancelled || isCancelled();
		}
	}

	/**
	 * Reorders items in place to follow the comma-separated id list saved by SaveOrderTask. Each
	 * listed id found in items moves to the next front slot; ids not found are skipped without
	 * using a slot, and unlisted items keep their relative order after the listed ones. Example:
	 * ids [-1, -2, 3, 5] with order "3,-1,5" become [3, -1, -2, 5], then stay [3, -1, -2, 5], then
	 * become [3, -1, 5, -2].
	 */
	public static void sortBySavedOrder(Vector<FavoriteItem> items) {
		if (items == null || items.size() == 0)
			return;
		String order = PreferenceStore.getString2(ImageViewerApp.instance, "pref_fav_list_order", "");
		if (StringUtils.isNotEmpty(order)) {
			int insertIndex = 0;
			DelimitedTokenizer tk = new DelimitedTokenizer(order, ",");
			while (tk.hasMore()) {
				String s = tk.nextToken();
				if (StringUtils.isNotEmpty(s)) {
					try {
						int id = Integer.parseInt(s);
						for (int i = 0; i < items.size(); i++) {
							FavoriteItem item = items.get(i);
							if (item.id == id) {
								items.remove(i);
								items.add(insertIndex++, item);
								break;
							}
						}
					} catch (NumberFormatException ex) {
						// A non-numeric token is logged and skipped, and the remaining tokens are
						// still applied.
						ErrorLogger.log(ex);
					}
				}
			}
		}
	}

	/**
	 * favorite에서 변경한 순서를 저장하는 쓰레드
	 */
	class SaveOrderTask extends CommonTask {
		private ProgressDialog Dialog;
		private boolean cancelled = false;
		private Vector<FavoriteItem> items = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Dialog = ProgressDialogs.showProgressDialog(FavoriteActivity.this, "", getString(R.string.msg_wait_a_moment));
			Dialog.setMessage(FavoriteActivity.this.getString(R.string.msg_wait_a_moment));
			Dialog.setIndeterminate(true);
			Dialog.setCanceledOnTouchOutside(false);
			Dialog.setCancelable(false);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return saveOrder((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishSave((Void) result);
		}

		protected Void saveOrder(Void... params) {
			if (isStopped() || isFinishing())
				return null;
			try {
				// Writes the ids in the current adapter order, so rows -1, -2, 7, 3 give
				// "-1,-2,7,3"; with an empty list nothing is written and the previously saved
				// order stays.
				if (adapter != null && adapter.getCount() > 0) {
					StringBuilder sb = new StringBuilder();
					int count = adapter.getCount();
					for (int k = 0; k < count; k++) {
						FavoriteItem item = adapter.getItem(k);
						if (k > 0) {
							sb.append(",");
						}
						sb.append(String.valueOf(item.id));
					}
					PreferenceStore.setString(ImageViewerApp.instance, "pref_fav_list_order", sb.toString());
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		protected void finishSave(Void result) {
			super.onPostExecute(result);
			try {
				if (isFinishing())
					return;
				if (Dialog != null) {
					Dialog.dismiss();
				}
			} finally {
				// finish runs in finally so the activity closes even when it was already finishing
				// or dismissing the dialog throws.
				FavoriteActivity.this.finish();
			}
		}

		private boolean isStopped() {
			return cancelled || isCancelled();
		}
	}
}
