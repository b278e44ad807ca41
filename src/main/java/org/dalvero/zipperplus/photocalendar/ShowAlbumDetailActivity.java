/*
 * Shows every image in one media-store bucket as a swipeable gallery, newest first, opening at the
 * photo whose ID came with the intent. onCreate checks and parses the intent extras, wires the
 * selection listener and starts LoadAlbumTask, which builds a GalleryAdapter off the UI thread by
 * querying MediaStore; onPostExecute then attaches the adapter and jumps to the matching position.
 * Selecting a photo updates the date and page labels and records currentPath and currentJpeg,
 * which the options menu reads to show note actions and to hand the path to PhotoAlbumNotes.
 * Finishing the activity stops the load through a flag that the query loop checks on each row.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.dalvero.zipperplus.photocalendar.b.PhotoAlbumNotes;
import org.dalvero.zippertools.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ProgressDialogs;

public class ShowAlbumDetailActivity extends Activity implements DialogInterface.OnCancelListener {
	private AlbumGallery gallery;
	private TextView infoText;
	private TextView pageText;
	private LoadAlbumTask loadTask = null;
	/**
	 * Assigned on the background thread in doInBackground and read by the selection listener and
	 * cancelLoad; it stays null until the task runs.
	 */
	public GalleryAdapter adapter = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Only its id is read, by reloadAlbum, to find the position the gallery opens at.
	 */
	private PhotoItem initialItem = null;
	/**
	 * onCreate orders the two times, so startTime is never above endTime; extras of 500 and 200
	 * give 200 and 500.
	 */
	private long startTime = 0;
	private long endTime = 0;
	private int albumId = 0;
	private String bucketName = null;
	private String currentPath = null;
	private boolean currentJpeg = false;
	/**
	 * The "a" pattern adds the AM/PM marker in the default locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageSize imageSize;
	private DisplayImageOptions displayOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// Each of the four extras is required; a missing key finishes the activity before any
		// layout is set.
		if (!bundle.containsKey("Bucket Name")) {
			finish();
			return;
		}
		bucketName = bundle.getString("Bucket Name");

		if (!bundle.containsKey("Start Time")) {
			finish();
			return;
		}
		String sTime = bundle.getString("Start Time");

		if (!bundle.containsKey("End Time")) {
			finish();
			return;
		}
		String eTime = bundle.getString("End Time");

		if (!bundle.containsKey("ID")) {
			finish();
			return;
		}
		String strID = bundle.getString("ID");

		// All three values arrive as strings; any that fails to parse is logged and ends the
		// activity.
		try {
			long st = Long.parseLong(sTime);
			long et = Long.parseLong(eTime);
			int id = Integer.parseInt(strID);
			startTime = Math.min(st, et);
			endTime = Math.max(st, et);
			albumId = id;
			// Placeholder item carrying only the ID to match against query rows.
			initialItem = new PhotoItem(id, "", "", "", false, null);
		} catch (Exception e) {
			ErrorLogger.log(e);
			finish();
			return;
		}

		setContentView(R.layout.show_album_detailpage);

		gallery = (AlbumGallery) findViewById(R.id.gallery);
		infoText = (TextView) findViewById(R.id.infoTv);
		pageText = (TextView) findViewById(R.id.pageTv);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// getItem returns null for out-of-range positions, hence the check below.
				PhotoItem item = (PhotoItem) adapter.getItem(position);
				if (item != null) {
					if (TextUtils.isEmpty(item.dateText)) {
						infoText.setText(getString(R.string.ph_album_unknown_date));
					} else {
						infoText.setText(item.dateText);
					}

					// Page text is 1-based: position 0 of 12 items shows "1/12".
					pageText.setText(String.valueOf(position + 1) + "/" + adapter.getCount());

					// These two fields drive onPrepareOptionsMenu and onMenuItemSelected.
					currentPath = item.path;
					currentJpeg = item.jpeg;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// imageSize and displayOptions are set after the task starts, yet are ready in time,
		// because getView only runs after onPostExecute, which reaches the main thread after
		// onCreate returns.
		loadTask = new LoadAlbumTask();
		loadTask.startTask(new Void[]{null});
		showProgress(getString(R.string.msg_wait_a_moment));

		// Images are decoded for an 800x800 target, cached in memory and rotated by their EXIF
		// data.
		imageSize = new ImageSize(800, 800);
		displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.circle_menu_transparent)
				.showImageOnFail(R.drawable.circle_menu_transparent)
				.cacheInMemory(true)
				.considerExifParams(true)
				.build();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a finishing activity stops the load; an ordinary pause lets it continue.
		if (isFinishing()) {
			hideProgress();
			if (loadTask != null) {
				loadTask.cancelLoad();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.album_detail_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Note actions appear only for JPEGs; before any selection currentJpeg is false, so they
		// stay hidden.
		menu.findItem(R.id.menu_shownote).setVisible(currentJpeg);
		menu.findItem(R.id.menu_editnote).setVisible(currentJpeg);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_fileinfo:
			// Each action does nothing until a selection has set a non-empty path.
			if (!TextUtils.isEmpty(currentPath)) {
				PhotoAlbumNotes.showFileDetail(this, currentPath);
			}
			break;
		case R.id.menu_shownote:
			if (!TextUtils.isEmpty(currentPath)) {
				PhotoAlbumNotes.showNoteInfo(this, currentPath);
			}
			break;
		case R.id.menu_editnote:
			if (!TextUtils.isEmpty(currentPath)) {
				PhotoAlbumNotes.editNote(this, currentPath);
			}
			break;
		}
		// Returning true consumes every item id, including ones not handled above.
		return true;
	}

	private void showProgress(String msg) {
		// The null guard keeps dialogs from stacking; hideProgress clears the field so a later
		// call can create a new one.
		if (progressDialog == null) {
			progressDialog = ProgressDialogs.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(msg);
			// The dialog cannot be cancelled by the user, so onCancel has nothing to do.
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(this);
			progressDialog.show();
		}
	}

	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	private class GalleryAdapter extends BaseAdapter {
		public boolean cancelled = false;
		/**
		 * Index of the photo matching initialItem; stays 0 when no row matches.
		 */
		public int selectedPosition = 0;
		private int themeResId;
		public ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
		private LayoutInflater inflater;
		private ImageView imageView;

		public GalleryAdapter() {
			// Reads the first GalleryTheme attribute, with 0 when it is absent.
			TypedArray a = obtainStyledAttributes(R.styleable.GalleryTheme);
			themeResId = a.getResourceId(0, 0);
			a.recycle();

			inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			if (position >= 0 && position < getCount()) {
				return items.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout itemView = null;
			// Reuses a recycled row view when the gallery supplies one and inflates a new one
			// otherwise.
			if (convertView == null) {
				itemView = (LinearLayout) inflater.inflate(R.layout.show_album_detailpage_galleryitem, parent, false);
			} else {
				itemView = (LinearLayout) convertView;
			}

			try {
				imageView = (ImageView) itemView.findViewById(R.id.imgView);
				PhotoItem item = (PhotoItem) getItem(position);
				if (item != null) {
					Uri uri = Uri.fromFile(new File(item.path));
					// Files load by file URI; the position tag lets the loader tell apart requests
					// for a reused view.
					imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(imageView, position), displayOptions, imageSize, null, null);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			} catch (OutOfMemoryError e) {
				ErrorLogger.log(e);
			}

			return itemView;
		}

		public void reloadAlbum() {
			// Runs on the background thread and refills the list from scratch on each call.
			items.clear();
			Cursor c = null;
			String[] thumbColumns = {MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE};
			// sqlEscapeString quotes the bucket name, so names with apostrophes still form a valid
			// selection.
			String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = " + DatabaseUtils.sqlEscapeString(bucketName);
			ContentResolver cr = getContentResolver();

			c = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, thumbColumns,
					selection, MediaStore.Images.Media.DATE_TAKEN + " DESC");
			if (c != null) {
				int idx_id = c.getColumnIndex(MediaStore.Images.Media._ID);
				int idx_path = c.getColumnIndex(MediaStore.Images.Media.DATA);
				int idx_date = c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
				int idx_mime = c.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);

				int i = 0;
				try {
					// cancelled is checked before each row, so a cancel keeps only the rows read
					// so far.
					while (c.moveToNext() && cancelled == false) {
						boolean jpeg = false;
						String path = c.getString(idx_path);
						int id = c.getInt(idx_id);
						String dateStr = c.getString(idx_date);
						String mime = c.getString(idx_mime);
						// Any MIME type ending in "jpeg", such as image/jpeg, marks the photo as a
						// JPEG.
						if (mime != null && mime.endsWith("jpeg")) {
							jpeg = true;
						}
						String dateText = "";
						try {
							// A null or non-numeric DATE_TAKEN leaves dateText empty, which the
							// listener shows as an unknown date.
							dateText = dateFormat.format(new Date(Long.parseLong(dateStr)));
						} catch (Exception e) {
							ErrorLogger.log(e);
						}

						// i counts rows added, so selectedPosition equals the item's index; if the
						// ID repeated, the last match would win.
						if (initialItem.id == id) {
							selectedPosition = i;
						}

						PhotoItem item = null;
						item = new PhotoItem(id, "", path, dateText, jpeg, null);
						items.add(item);
						i++;
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				} catch (OutOfMemoryError oome) {
					// Items added before the error stay in the list.
					ErrorLogger.log(oome);
					DeviceUtil.requestGc();
				}

				try {
					// Closed in its own try so a close error is logged without losing the list.
					c.close();
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
		}
	}

	/**
	 * Asynchronous task to load album.
	 */
	class LoadAlbumTask extends CommonTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Created here, so the adapter constructor's style and inflater lookups run on the
			// background thread.
			adapter = new GalleryAdapter();

			adapter.reloadAlbum();

			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			super.onPostExecute(params);
			hideProgress();
			// The dialog is always dismissed, but the adapter is attached only when the task was
			// not cancelled.
			if (!isCancelled()) {
				gallery.setAdapter(adapter);
				gallery.setSelection(adapter.selectedPosition);
			}
		}

		/**
		 * The flag is set first so the running query loop stops at its next row, then the task
		 * itself is cancelled.
		 */
		public void cancelLoad() {
			if (adapter != null) {
				adapter.cancelled = true;
			}
			cancel(true);
		}
	}

	/**
	 * Both constructor calls here pass an empty label and a null thumbnail.
	 */
	private class PhotoItem {
		public int id;
		public String label;
		public String path;
		public String dateText;
		public boolean jpeg;
		public SoftReference<Bitmap> thumbnail;

		public PhotoItem(int id, String label, String path, String dateText, boolean jpeg, SoftReference<Bitmap> thumbnail) {
			this.id = id;
			this.label = label;
			this.path = path;
			this.dateText = dateText;
			this.jpeg = jpeg;
			this.thumbnail = thumbnail;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the app's locale override after each configuration change.
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}
}
