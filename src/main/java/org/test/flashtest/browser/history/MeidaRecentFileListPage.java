/*
 * Shows a list of files that the media store reports as recently added or changed, and lets the
 * user open them or act on them. init wires the list to an adapter over the shared items vector,
 * then starts FileListTask. The task shows a blocking progress dialog, fills its own results list
 * through RecentFileScanner and marks folders and deferred types. On completion it copies results
 * into items and refreshes the adapter. DataAdapter builds each row and settles an item's type
 * code the first time its row is drawn, choosing a folder icon, a thumbnail request or a stock
 * icon. release stops the task and the shared image loader.
 */
package org.test.flashtest.browser.history;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.HistoryActivity;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.FileUtils2;

@SuppressWarnings("deprecation")
public class MeidaRecentFileListPage implements View.OnClickListener {
	private HistoryActivity activity;

	private ListView listView;
	private View emptyView;

	private DisplayImageOptions thumbOptions;
	private DisplayImageOptions movieOptions;
	private DisplayImageOptions audioOptions;
	
	/**
	 * Backing list of the adapter; it is replaced in full only in publishResults, so rows never
	 * see a half-filled scan.
	 */
	private Vector<ImageItem> items = new Vector<ImageItem>();
	private DataAdapter adapter;
	private FileListTask loadTask;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	/**
	 * Must run before release or any adapter use, because it creates the adapter and the task that
	 * release touches; the view must contain R.id.list and R.id.emptyView.
	 */
	public void init(HistoryActivity activity, View view) {
		this.activity = activity;

		this.listView = (ListView)view.findViewById(R.id.list);
		this.emptyView = view.findViewById(R.id.emptyView);
		initIconOptions();

		initListeners();

		loadTask = new FileListTask();
		loadTask.startTask(new Void[0]);
	}

	@Override
	public void onClick(View v) {}


	public void release () {
		if (loadTask != null)
			loadTask.stop();
		if (adapter != null)
			adapter.refresh();
	}

	/**
	 * Each option set is built once and kept, so a repeated call keeps the first ones. Thumbnails
	 * use memory and disk caching and honour EXIF orientation; movie and audio rows show their
	 * stock icon while loading, when empty and on failure, with memory caching only.
	 */
	private void initIconOptions() {
		if (thumbOptions == null) {
			thumbOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.file_default_icon)
			.showImageOnFail(R.drawable.file_default_icon)
			.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.build();
		}
		if (movieOptions == null) {
			movieOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.file_movie_icon)
			.showImageForEmptyUri(R.drawable.file_movie_icon)
			.showImageOnFail(R.drawable.file_movie_icon)
			.cacheInMemory(true)
					.build();
		}
		if (audioOptions == null) {
			audioOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.file_audio_icon)
			.showImageForEmptyUri(R.drawable.file_audio_icon)
			.showImageOnFail(R.drawable.file_audio_icon)
			.cacheInMemory(true)
					.build();
		}
	}

	private void initListeners () {
		adapter = new DataAdapter(activity, R.layout.search_list_row, items);
		listView.setAdapter(adapter);

		// Opens only entries whose path still points to an existing regular file; a file removed
		// since the scan is ignored silently.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				if (index > -1) {
					ImageItem f = adapter.getItem(index);
					if (f != null) {
						File realFile = new File(f.path);
						if (realFile.exists() && realFile.isFile()) {
							activity.openFile(f, realFile);
						}
					}
				}
			}
		});

		// Returning true consumes the long press even when no item is found, so no plain click
		// follows it.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
				if (index > -1) {
					ImageItem f = adapter.getItem(index);
					if (f != null) {
						activity.showContextMenu(f, -1);
					}
				}
				return true;
			}
		});
	}

	/**
	 * onPreExecute shows the dialog, doInBackground scans into results, and onPostExecute hands
	 * over to publishResults. The finished flag, set by stop or at the end of publishResults,
	 * makes isStopped true and later stop calls no-ops.
	 */
	class FileListTask extends CommonTask<Void, Void, Void> {
		private ProgressDialog pd;
		private boolean finished;
		private ArrayList<ImageItem> results = new ArrayList<ImageItem>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Back presses and outside taps can't close the dialog, so it stays until
			// publishResults or stop dismisses it.
			pd = ProgressDialogs.showProgressDialog(activity, "", activity.getString(R.string.msg_wait_a_moment));
			pd.setMessage(activity.getString(R.string.msg_wait_a_moment));
			pd.setIndeterminate(true);
			pd.setCanceledOnTouchOutside(false);
			pd.setCancelable(false);
		}

		@Override
		protected void onPostExecute(Void result) {
			publishResults(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (isStopped()) return null;
			try {
				RecentFileScanner scanner = new RecentFileScanner();
				scanner.queryRecentFiles(activity, dateFormat, results);

				if (isStopped()) return null;

				// 2 marks a directory, -1 means the file type is resolved later in getView
				for (ImageItem item : results) {
					if (item.cacheFile.isDirectory()) {
						item.position = 2;
					} else {
						item.position = -1;
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}

			return null;
		}

		protected void publishResults(Void result) {
			super.onPostExecute(result);
			try {
				// The dialog is dismissed before the stop check, so it closes on both paths.
				if (pd != null) {
					pd.dismiss();
				}
				if (isStopped()) return;

				// Clearing and then adding swaps the whole list at once; results is emptied
				// afterwards so the task keeps no second copy.
				items.clear();
				items.addAll(results);
				results.clear();

				adapter.notifyDataSetChanged();
				// Passing true arms refreshPending, so the next getCount call triggers one more
				// notifyDataSetChanged.
				adapter.updateEmptyView(true);
			} finally {
				// Set in finally so that a stop after a finished or failed publish does nothing.
				finished = true;
			}

		}

		private boolean isStopped() {
			return finished || isCancelled();
		}

		public void stop() {
			if (!finished) {
				finished = true;
				// cancel(false) doesn't interrupt a running scan; doInBackground checks isStopped
				// between its steps, and publishResults drops the results.
				cancel(false);
				if (pd != null) {
					pd.dismiss();
				}
			}


		}
	}


	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView size;
		TextView path;
		ImageView checkBox;
	}

	public class DataAdapter extends ArrayAdapter<ImageItem> {
		LayoutInflater inflater;
		private FileIcons iconSet;
		/**
		 * Set by updateEmptyView and consumed by the first getCount call that sees it.
		 */
		AtomicBoolean refreshPending = new AtomicBoolean(false);

		public DataAdapter(Activity context, int textViewResourceId, List<ImageItem> files) {
			super(context, textViewResourceId, files);
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.iconSet = FileIcons.create(context);
		}

		/**
		 * Only stops the shared image loader; the list data is left as it is.
		 */
		public void refresh() {
			imageLoader.stop();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 0 picks the standard row layout and any other value picks the full-name layout.
			int nameMode = AppSettings.getInstance().fileNameDisplayType;
			RelativeLayout layout = null;
			ViewHolder holder;
			if (convertView == null) {
				if (nameMode == 0)
					layout = (RelativeLayout)inflater.inflate(R.layout.search_list_row, parent, false);
				else
					layout = (RelativeLayout)inflater.inflate(R.layout.search_list_row_fullname, parent, false);

				holder = new ViewHolder();
				holder.icon = (ImageView)layout.findViewById(R.id.file_icon);
				holder.name = (TextView)layout.findViewById(R.id.file_name);
				holder.path = (TextView)layout.findViewById(R.id.file_path);
				holder.size = (TextView)layout.findViewById(R.id.file_size);
				holder.checkBox = (ImageView)layout.findViewById(R.id.file_selchk);
				layout.setTag(holder);
			} else {
				layout = (RelativeLayout)convertView;
				holder = (ViewHolder)layout.getTag();
			}

			ImageItem f = null;
			try {
				// A position beyond the current list size leaves f null, and the row is returned
				// without being filled.
				if (position < super.getCount()) {
					f = getItem(position);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				ErrorLogger.log(e);
				f = null;
			}
			if (f != null) {
				f.index = position;
				// The row position is stored on the icon both as its plain tag and under the
				// loader's tag key, and the same position goes with each load request.
				holder.icon.setTag(position);
				holder.icon.setTag(R.id.thumbImageUniversalLoader, position);

				if (f.position == 2) {
					holder.icon.setImageDrawable(iconSet.folderIcon);
				} else {
					if (f.position == -1) {
						// The code is resolved once and stored in f.position, so later draws skip
						// the lookup. Example: "Report.PDF" has its dot at index 6 and gives
						// extension "pdf"; "notes." ends with the dot, so its code stays 0.
						int position2 = 0;
						int i = f.name.lastIndexOf('.');
						if (i >= 0 && i < f.name.length() - 1) {
							String name = f.name.toLowerCase();
							String extension = name.substring(i + 1);
							position2 = FileUtils2.getFileTypeCodeByExtension(extension, name);
						}
						f.position = position2;
					}
					// the high nibble of the type code holds the group: 16 image, 48 audio, 64 video
					if ((f.position & 0xf0) == 16) {
						// A bitmap the item already holds is reused; otherwise the stock image
						// icon shows until the loader delivers.
						if (f.softBitmap != null && f.softBitmap.get() != null) {
							holder.icon.setImageBitmap(f.softBitmap.get());
						} else {
							holder.icon.setImageDrawable(iconSet.imageIcon);
							// Only type code 16 is size-limited: such files over 1 MiB (1,048,576
							// bytes) keep the stock icon and are never loaded.
							if (f.position != 16 || f.cacheFile.length() <= (1024 * 1024)) {
								String uri = Uri.fromFile(f.cacheFile).toString();
								imageLoader.displayImage(uri, new TaggedImageViewAware(holder.icon, position), thumbOptions, null);
							}
						}
					} else if ((f.position & 0xf0) == 48) {
						holder.icon.setImageDrawable(iconSet.audioIcon);
						String uri = Uri.fromFile(f.cacheFile).toString();
						imageLoader.displayImage(uri, new TaggedImageViewAware(holder.icon, position), audioOptions, null);
					} else if ((f.position & 0xf0) == 64) {
						String uri = Uri.fromFile(f.cacheFile).toString();
						imageLoader.displayImage(uri, new TaggedImageViewAware(holder.icon, position), movieOptions, null);
					} else if (f.position == 35) {
						if (f.drawable != null) {
							holder.icon.setImageDrawable(f.drawable);
						} else {
							holder.icon.setImageDrawable(iconSet.apkIcon);
							imageLoader.displayImage("apk://" + f.path, new TaggedImageViewAware(holder.icon, position), thumbOptions, null);
						}
					} else {
						iconSet.showIcon(holder.icon, f.position);
					}
				}
				// With spacing 10, "holiday_photo.jpg" shows as "holiday_ph..."; a spacing of 0 or
				// less, or a name no longer than the spacing, leaves the name whole.
				if (nameMode == 1) {
					String old = f.name;
					if (AppSettings.getInstance().spacing > 0 && old != null && old.length() > AppSettings.getInstance().spacing) {
						old = old.substring(0, AppSettings.getInstance().spacing) + "...";
					}
					holder.name.setText(old);
				} else
					holder.name.setText(f.name);

				// The type field holds the formatted date from the scan, shown in the size slot.
				holder.size.setText(f.type);
				holder.path.setText(f.path);
				holder.path.setSelected(true);
				holder.checkBox.setVisibility(View.GONE);
			}
			return layout;
		}

		@Override
		public int getCount() {
			// Fires one extra change notification the first time the list asks for its size after
			// updateEmptyView(true).
			if (refreshPending.get()) {
				refreshPending.set(false);
				notifyDataSetChanged();
			}
			return super.getCount();
		}

		/**
		 * Shows the empty placeholder from the current count, whatever the force flag.
		 */
		public void updateEmptyView(boolean force) {
			refreshPending.set(force);
			if (super.getCount() > 0) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}
}
