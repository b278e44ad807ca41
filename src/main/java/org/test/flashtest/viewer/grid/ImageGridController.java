/*
 * Drives the viewer's thumbnail grid for the hosting activity. setItems binds a FileItem list to
 * the inner adapter. The adapter's getView wires each image, check box and name view to this
 * controller's onClick. It also hands items without a cached thumbnail to the two background
 * loader threads in turn. The shared items list and each item's marked flag carry the selection
 * between the click handler, deleteSelected and shareSelected. scrollTo reads items without a null
 * check, so setItems must run before it.
 */
package org.test.flashtest.viewer.grid;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.control.ThumbnailLoadThread;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.viewer.AniImageViewerActivity;

public class ImageGridController implements View.OnClickListener {
	// menu command group mask result and delete command id
	private static final int DIALOG_BUTTON_COMMON = 48;
	/**
	 * 51 is 0x33, and masking it with 0xF0 gives 0x30 = 48, so the delete id passes the group
	 * check in onMenuSelected before the exact-id comparison.
	 */
	private static final int DIALOG_BUTTON_DELETE = 51;

	private AniImageViewerActivity activity;
	private GridView gridView;
	private GridAdapter adapter;
	private ContextMenuDialog contextMenu;
	private TaskWithExtras<Integer> contextMenuCallback;
	public ArrayList<FileItem> items;
	
	/**
	 * Time of the last accepted image tap, used for the 500 ms debounce in onClick.
	 */
	private long lastClickTime = 0;

	private AtomicBoolean pending = new AtomicBoolean(false);
	/**
	 * Two loader threads share the thumbnail work, and nextLoader picks which one gets the next
	 * queued item.
	 */
	private ThumbnailLoadThread[] loaders = new ThumbnailLoadThread[2];
	/**
	 * Wraps to 0 in getView when it reaches loaders.length, so successive enqueues go to loaders
	 * 0, 1, 0, 1 and so on.
	 */
	private int nextLoader = 0;

	public ImageGridController(AniImageViewerActivity activity) {
		this.activity = activity;
		gridView = (GridView) activity.findViewById(R.id.gridview);

		// Threads are started at construction and keep running until cancelLoading calls stop on
		// each.
		for (int i = 0; i < loaders.length; i++) {
			loaders[i] = new ThumbnailLoadThread(activity);
			loaders[i].start();
		}
	}

	/**
	 * The list is held by reference, not copied, so removals done by deleteSelected show up in the
	 * caller's list as well.
	 */
	public void setItems(ArrayList<FileItem> items) {
		this.items = items;
		adapter = new GridAdapter();
		gridView.setAdapter(adapter);
	}
	
	public void scrollTo(int position) {
		// Positions at or past the end are ignored, and any exception from setSelection is logged
		// instead of thrown.
		if (position < items.size()) {
			try {
				gridView.setSelection(position);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}
	
	public void clearChecks() {
		try {
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					items.get(i).marked = false;
				}
				// The adapter exists whenever items is non-null, because setItems assigns both;
				// redrawing makes the check boxes match the cleared flags.
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public void cancelLoading() {
		for (int i = 0; i < loaders.length; i++) {
			loaders[i].stop(false);
		}
	}

	@Override
	public void onClick(View v) {
		// CheckBox is a subclass of TextView, so the CheckBox branch must stay ahead of the
		// TextView branch or check box taps would open file details.
		if (v instanceof ImageView) {
			long currentTime = System.currentTimeMillis();
			// Taps closer than 500 ms to the last accepted one are dropped without updating
			// lastClickTime. For example, taps at 1000 and 1300 ms keep only the first.
			if (currentTime - lastClickTime < 500) return;
			lastClickTime = currentTime;

			// The tag holds the adapter position that getView writes on every bind.
			int index = (Integer) v.getTag();
			FileItem fitem = items.get(index);
			
			// The name is lowercased with Locale.ROOT so ".GIF" also matches. On FROYO and later,
			// GIFs go to an animated viewer chosen by SDK level; everything else goes to
			// PreviewActivity along with the fullscreen flag.
			if (fitem.name.toLowerCase(Locale.ROOT).endsWith(".gif") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Intent it = new Intent(activity, GifMovieActivity.class);
					it.putExtra("extra_imgpath", fitem.file.getAbsolutePath());
					activity.startActivity(it);
				} else {
					Intent it = new Intent(activity, GifWebviewActivity.class);
					it.putExtra("extra_imgpath", fitem.file.getAbsolutePath());
					activity.startActivity(it);
				}
				return;
			} else {
				Intent it = new Intent(activity, PreviewActivity.class);
				it.putExtra("extra_imgpath", fitem.file.getAbsolutePath());
				it.putExtra("extra_fullscreen", activity.isFullscreen());
				activity.startActivity(it);
				return;
			}
		} else if (v instanceof CheckBox) {
			int index = (Integer) v.getTag();
			FileItem fitem = items.get(index);
			// Toggles the model flag first, then forces the box to that value so view and model
			// agree.
			fitem.marked = !fitem.marked;
			CheckBox cbox = (CheckBox) v;
			cbox.setChecked(fitem.marked);
		} else if (v instanceof TextView) {
			int index = (Integer) v.getTag();
			FileItem item = items.get(index);
			if (item != null) {
				File f = new File(item.file.getAbsolutePath());
				// Details are shown only for a path that still exists as a regular file.
				if (f.exists() && f.isFile()) {
					activity.showFileDetail(f);
				}
			}
		}
	}

	public void showContextMenu() {
		ensureContextMenu();
		// This local list of menu entries shadows the items field; the single delete entry is
		// handled by the callback from ensureContextMenu.
		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem(activity.getString(R.string.popup_menitem_delete), DIALOG_BUTTON_DELETE, null, null));
		contextMenu.setTitleVisible(false);
		contextMenu.setItems(items);
		contextMenu.setTag(null);
		contextMenu.scrollToTop();
		contextMenu.show();
	}

	public void deleteSelected() {
		if (items != null) {
			final ArrayList<String> paths = new ArrayList<String>();
			String title = activity.getString(R.string.explorer_confirm_delete);
			StringBuilder msg = new StringBuilder(activity.getString(R.string.explorer_confirm_delete_msg) + "\n");
			for (int i = 0; i < items.size(); i++) {
				FileItem item = items.get(i);
				if (item.marked) {
					// The confirmation text lists the marked names, each followed by "/ ".
					msg.append(item.name + "/ ");
					paths.add(item.path);
				}
			}

			// With nothing marked, only a toast is shown and no dialog opens.
			if (paths.size() == 0) {
				ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
				return;
			}

			TaskWithExtras<Boolean> callback = new TaskWithExtras<Boolean>() {
				@Override
				public void run(Boolean param) {
					onConfirm(param);
				}

				public void onConfirm(Boolean okPressed) {
					// A null or false answer from the yes/no dialog cancels.
					if (okPressed == null || okPressed == false)
						return;
		
					TaskWithExtras<Boolean> taskHandler4 = new TaskWithExtras<Boolean>() {
						@Override
						public void run(Boolean param) {
							onConfirm(param);
						}

						public void onConfirm(Boolean okPressed) {
							if (activity.isFinishing())
								return;
							try {
								// For each path, the first item with an equal path is found by
								// linear search and removed. For example, items [a,b,c] with paths
								// [a,c] become [b,c] after a, and then c is found at index 1 and
								// removed.
								for (int i = 0; i < paths.size(); i++) {
									int idx = -1;
									for (int k = 0; k < items.size(); k++) {
										if (paths.get(i).equals(items.get(k).path)) {
											idx = k;
											break;
										}
									}

									if (idx != -1) {
										items.remove(idx);
									}
								}
								// Both the grid adapter and the activity's image adapter are
								// notified, so both views drop the removed entries.
								adapter.notifyDataSetChanged();
								// sync the viewer's image adapter
								activity.imageAdapter.notifyDataSetChanged();

								// refresh the image gallery
								activity.imageAdapter.setNeedsRefresh(true);

								// Once the list is empty the activity closes, since there is
								// nothing left to view.
								if (items.size() <= 0) {
									ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_close_imageviewer), Toast.LENGTH_SHORT);
									activity.finish();
								}
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
						}
					};
		
					// taskHandler4 is passed to the progress dialog together with the collected
					// paths.
					CmdProgressDialog2.open(activity, 3, activity.getString(R.string.delete_job), "", paths, taskHandler4);

				}
			};

			DialogHelper.showYesNoDialogSimple(activity, title, msg.toString(), callback);
		}
	}

	/**
	 * Only the first marked file is shared. If none is marked, or it no longer exists, a toast is
	 * shown instead.
	 */
	public void shareSelected() {
		if (items != null) {
			File file = null;
			for (int i = 0; i < items.size(); i++) {
				FileItem w = items.get(i);
				if (w.marked) {
					file = new File(w.path);
					break;
				}
			}
			
			if (file == null || file.exists() == false) {
				ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
				return;
			}
			
			ArrayList<File> list = new ArrayList<File>();
			list.add(file);
			FileIntentHelper.sendFiles(activity, list, "");
		}
	}

	/**
	 * The callback and the dialog are built once and reused by later showContextMenu calls.
	 */
	private void ensureContextMenu() {
		if (contextMenu == null) {
			if (contextMenuCallback == null) {
				contextMenuCallback = new TaskWithExtras<Integer>() {
					@Override
					public void run(Integer param) {
						onMenuSelected(param);
					}

					public void onMenuSelected(Integer cmd) {
						// A null command only resets the menu.
						if (cmd == null) {
							contextMenu.reset();
							return;
						}

						// The low four bits are masked off to get the command group before the
						// exact id is compared.
						int btn = cmd & 0xF0;
						if (btn == DIALOG_BUTTON_COMMON) {
							if (DIALOG_BUTTON_DELETE == cmd) {
								try {
									deleteSelected();
								} catch (Exception e) {
									ErrorLogger.log(e);
								}
							}
						}
						contextMenu.reset();
					}
				};
			}
			contextMenu = new ContextMenuDialog(activity, null, contextMenuCallback);
			// Called right after construction and before show(), since Android requires window
			// features to be requested before content is added.
			contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		}
	}

	/**
	 * Reads the controller's items list directly, so any change to that list needs
	 * notifyDataSetChanged.
	 */
	class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New cells are inflated and wired to the listener once; recycled cells get their
			// holder back from the view tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.grid_item, null);
				holder = new ViewHolder();
				holder.thumbnail = (RectImageView) convertView.findViewById(R.id.grid_item_image);
				holder.thumbnail.setOnClickListener(ImageGridController.this);
				holder.check = (CheckBox) convertView.findViewById(R.id.grid_item_check);
				holder.check.setOnClickListener(ImageGridController.this);
				holder.name = (TextView) convertView.findViewById(R.id.grid_item_name);
				holder.name.setOnClickListener(ImageGridController.this);
				holder.busy = (android.widget.ProgressBar) convertView.findViewById(R.id.grid_item_busy);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			FileItem item = items.get(position);
			// The cached bitmap is shown only while the soft reference still holds it; otherwise
			// the cell is cleared and the item is queued for loading.
			if (item.softThumbnail != null && item.softThumbnail.get() != null) {
				holder.thumbnail.setVisibility(View.VISIBLE);
				holder.busy.setVisibility(View.GONE);
				holder.thumbnail.setImageBitmap(item.softThumbnail.get());
			} else {
				holder.thumbnail.setVisibility(View.VISIBLE);
				holder.busy.setVisibility(View.GONE);
				holder.thumbnail.setImageDrawable(null);
				// The item keeps its position and only a weak reference to the cell's image view,
				// so a recycled cell is not held alive by the queue.
				item.index = position;
				holder.thumbnail.setTag(position);
				item.iconRef = new WeakReference<>(holder.thumbnail);
				if (nextLoader >= loaders.length)
					nextLoader = 0;
				loaders[nextLoader++].enqueue(item);
			}
			// Tags are rewritten on every bind because recycled views still carry the position of
			// their previous item.
			holder.thumbnail.setTag(position);

			holder.check.setTag(position);
			holder.check.setChecked(item.marked);

			holder.name.setText(item.file.getName());
			holder.name.setTag(position);
			return convertView;
		}

		private class ViewHolder {
			RectImageView thumbnail = null;
			CheckBox check = null;
			TextView name = null;
			ProgressBar busy = null;
		}
	}

}
