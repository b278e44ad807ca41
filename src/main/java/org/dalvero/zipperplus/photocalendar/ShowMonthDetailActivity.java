/*
 * Shows the photos taken in one calendar month as a swipeable gallery. onCreate reads the Year,
 * Month and ID extras, turns the month into a millisecond range, and starts LoadTask. LoadTask
 * reads saved bucket names from preferences and has a new GalleryAdapter query MediaStore for
 * images in that range. When the task ends, the adapter is attached and the item whose image id
 * equals the ID extra is selected. Each selection updates the date label, the page label and the
 * selected path, which the options menu then uses for file info and note actions.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.util.HashSet;
import java.util.Iterator;

import org.dalvero.zippertools.R;
import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.dalvero.zipperplus.photocalendar.b.PhotoAlbumNotes;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.Logger;
import org.test.flashtest.util.ProgressDialogs;

/**
 * Also registered as the progress dialog's cancel listener; the dialog is made non-cancelable, and
 * onCancel does nothing.
 */
public class ShowMonthDetailActivity extends Activity implements
		DialogInterface.OnCancelListener {

	private int year;
	private int month;
	private int albumId;
	/**
	 * Start of the month (inclusive) and start of the next month (exclusive), in epoch
	 * milliseconds; both bound DATE_TAKEN in the query.
	 */
	private long rangeStart;
	private long rangeEnd;

	private AlbumGallery gallery;
	private TextView infoText;
	private TextView pageText;

	/**
	 * Path and JPEG flag of the item last reported by the selection listener. Before any selection
	 * the path is null, so the menu actions do nothing and the note items stay hidden.
	 */
	private String selectedPath;
	/**
	 * Holds only the id taken from the ID extra; reloadItems compares each row's _ID against it to
	 * choose the starting position.
	 */
	private PhotoItem selectedItem;
	private boolean selectedIsJpeg;

	/**
	 * Bucket display names read from preferences by LoadTask; emptied at the start of each run.
	 */
	private HashSet<String> checkedBuckets;
	public GalleryAdapter adapter;
	private LoadTask loadTask;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageSize maxImageSize;
	private DisplayImageOptions displayOptions;

	private ProgressDialog progressDialog;

	/**
	 * Pattern gives the date, an AM/PM marker and a 12-hour time in the default locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd a h:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		String yearStr = null;
		String monthStr = null;
		String aIdStr = null;
		// Each of the three extras is required; a missing one ends the activity before any layout
		// is set.
		if (!bundle.containsKey("Year")) {
			finish();
			return;
		}
		yearStr = bundle.getString("Year");

		if (!bundle.containsKey("Month")) {
			finish();
			return;
		}
		monthStr = bundle.getString("Month");

		if (!bundle.containsKey("ID")) {
			finish();
			return;
		}
		aIdStr = bundle.getString("ID");

		// A non-numeric extra makes parseInt throw, which is logged and also finishes the
		// activity.
		try {
			int year = Integer.parseInt(yearStr);
			int month = Integer.parseInt(monthStr);
			int albumId = Integer.parseInt(aIdStr);
			this.year = year;
			this.month = month;
			this.albumId = albumId;

			// The deprecated Date constructor takes years since 1900 and a zero-based month, in
			// local time. dFrom is the 1st of the given month. dTo uses the one-based month as a
			// zero-based index, so it is the 1st of the next month. For Month 12, index 12 rolls
			// over to January of the following year.
			Date dFrom = new Date(year - 1900, month - 1, 1);
			Date dTo = new Date(year - 1900, month, 1);
			this.rangeStart = dFrom.getTime();
			this.rangeEnd = dTo.getTime();
			// Only the id matters here; the other fields are placeholders.
			this.selectedItem = new PhotoItem(albumId, "", "", "", false, null);
		} catch (Exception e) {
			Logger.logException(e);
			finish();
			return;
		}

		setContentView(R.layout.show_album_detailpage);

		gallery = (AlbumGallery) findViewById(R.id.gallery);
		infoText = (TextView) findViewById(R.id.infoTv);
		pageText = (TextView) findViewById(R.id.pageTv);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem returns null for an out-of-range position, and in that case the labels
				// are left unchanged.
				PhotoItem item = (PhotoItem) ShowMonthDetailActivity.this.adapter
						.getItem(position);
				if (item != null) {
					if (TextUtils.isEmpty(item.dateText)) {
						ShowMonthDetailActivity.this.infoText
								.setText(getString(R.string.ph_album_unknown_date));
					} else {
						ShowMonthDetailActivity.this.infoText
								.setText(item.dateText);
					}
					// Shows a one-based page counter; position 0 of 5 items reads 1/5.
					ShowMonthDetailActivity.this.pageText
							.setText(position + 1
									+ "/"
									+ ShowMonthDetailActivity.this.adapter
											.getCount());

					ShowMonthDetailActivity.this.selectedPath = item.filePath;
					ShowMonthDetailActivity.this.selectedIsJpeg = item.isJpeg;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		checkedBuckets = new HashSet<String>();
		loadTask = new LoadTask();
		// maxImageSize and displayOptions are set after loading starts. They are read only by
		// getView, which runs only once onPostExecute attaches the adapter.
		loadTask.startTask(new Void[] { null });
		showProgress(getString(R.string.msg_wait_a_moment));

		// Images are decoded at most 800x800. Empty URIs and failures show a transparent drawable,
		// and EXIF orientation is applied.
		maxImageSize = new ImageSize(800, 800);
		displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.circle_menu_transparent)
				.showImageOnFail(R.drawable.circle_menu_transparent).cacheInMemory(true)
				.considerExifParams(true).build();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only when the activity is really closing: the spinner is dismissed and the load is
		// stopped.
		if (this.isFinishing()) {
			dismissProgress();
			if (loadTask != null) {
				loadTask.stopLoading();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.album_detail_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem menuItem = menu.findItem(R.id.menu_shownote);
		// The two note items appear only when the current selection is a JPEG.
		menuItem.setVisible(this.selectedIsJpeg);
		menuItem = menu.findItem(R.id.menu_editnote);
		menuItem.setVisible(this.selectedIsJpeg);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_fileinfo:
			// Each action needs a selected path and does nothing before any selection. True is
			// returned for every item, including unhandled ones.
			if (!TextUtils.isEmpty(selectedPath)) {
				PhotoAlbumNotes.showFileDetail(this, selectedPath);
			}
			break;
		case R.id.menu_editnote:
			if (!TextUtils.isEmpty(selectedPath)) {
				PhotoAlbumNotes.editNote(this, selectedPath);
			}
			break;
		case R.id.menu_shownote:
			if (!TextUtils.isEmpty(selectedPath)) {
				PhotoAlbumNotes.showNoteInfo(this, selectedPath);
			}
			break;
		}
		return true;
	}

	class LoadTask extends CommonTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			checkedBuckets.clear();
			SharedPreferences pref = getSharedPreferences(
					"ShowAlbumActivity", Activity.MODE_PRIVATE);
			// The filter is stored as one string of bucket names joined by the delimiter below.
			// Empty tokens are dropped, so an empty or missing value leaves the set empty and
			// applies no filter.
			String checkedBucketNm = pref.getString(
					"checked_filter_pref_key", "");
			if (!TextUtils.isEmpty(checkedBucketNm)) {
				DelimitedTokenizer tokenizer = new DelimitedTokenizer(
						checkedBucketNm, "!@#$");
				while (tokenizer.hasMoreTokens()) {
					String s = tokenizer.advanceToken();
					if (!TextUtils.isEmpty(s)) {
						checkedBuckets.add(s);
					}
				}
			}

			// A fresh adapter is built and filled here, and it is attached to the gallery only in
			// onPostExecute.
			adapter = new GalleryAdapter();
			adapter.reloadItems();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dismissProgress();
			// A cancelled load never replaces the gallery's adapter; the spinner is dismissed
			// either way.
			if (!isCancelled()) {
				gallery.setAdapter(adapter);
				gallery.setSelection(adapter.selectedPosition);
			}
		}

		public void stopLoading() {
			if (adapter != null) {
				// reloadItems' cursor loop checks only this flag, so setting it ends the scan at
				// the next row.
				adapter.cancelled = true;
			}
			cancel(true);
		}
	}

	private class GalleryAdapter extends BaseAdapter {

		public boolean cancelled;
		public int selectedPosition;
		public ArrayList<PhotoItem> items;
		private ImageView currentView;

		private LayoutInflater inflater;
		private int themeResId;

		public GalleryAdapter() {
			this.cancelled = false;
			this.selectedPosition = 0;
			this.items = new ArrayList<PhotoItem>();
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Reads the first GalleryTheme attribute as a resource id, 0 if unset; the TypedArray
			// is recycled right away.
			TypedArray a = obtainStyledAttributes(R.styleable.GalleryTheme);
			themeResId = a.getResourceId(0, 0);
			a.recycle();
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions yield null rather than throwing; the selection listener and
			// getView both check for that.
			if (position < 0 || position >= getCount()) {
				return null;
			}
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout layout;
			// Reuses the item layout when the gallery hands one back, and inflates a new one
			// otherwise.
			if (convertView == null) {
				layout = (LinearLayout) inflater.inflate(
						R.layout.show_album_detailpage_galleryitem, parent,
						false);
			} else {
				layout = (LinearLayout) convertView;
			}

			try {
				currentView = (ImageView) layout.findViewById(R.id.imgView);
				PhotoItem item = (PhotoItem) getItem(position);
				if (item != null) {
					Uri uri = Uri.fromFile(new File(item.filePath));
					// The file path becomes a file URI string for the loader, with the view
					// wrapped together with its position.
					imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(currentView, position),
							displayOptions, maxImageSize, null, null);
				}
			} catch (Exception e) {
				Logger.logException(e);
			} catch (OutOfMemoryError e) {
				Logger.logException(e);
			}

			return layout;
		}

		public void reloadItems() {
			this.items.clear();

			// query images taken within the month
			ContentResolver cr = getContentResolver();
			String[] projection = new String[] {
					ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns._ID,
					ImageColumns.DATA, ImageColumns.DATE_TAKEN,
					ImageColumns.MIME_TYPE };
			// The bounds are half-open: a photo taken exactly at the next month's start is left
			// out. sqlEscapeString wraps each value in quotes.
			String selection = ImageColumns.DATE_TAKEN + " >= "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(rangeStart))
					+ " AND " + ImageColumns.DATE_TAKEN + " < "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(rangeEnd));

			// The bucket filter is added only for 1 to 19 names; with none, or 20 or more, every
			// bucket in the month is shown. Names are ORed, so two names give AND ( name = 'A' OR
			// name = 'B' ).
			if (checkedBuckets.size() > 0 && checkedBuckets.size() < 20) {
				StringBuilder builder = new StringBuilder();
				Iterator<String> iter = checkedBuckets.iterator();
				while (iter.hasNext()) {
					builder.append(ImageColumns.BUCKET_DISPLAY_NAME);
					builder.append(" = ");
					builder.append(DatabaseUtils.sqlEscapeString(iter.next()));
					if (iter.hasNext()) {
						builder.append(" OR ");
					}
				}
				if (builder.length() > 0) {
					selection += " AND ( ";
					selection += builder.toString();
					selection += " )";
				}
			}

			Cursor cur = null;
			try {
				// Newest photos come first.
				cur = Media.query(cr, Media.EXTERNAL_CONTENT_URI, projection,
						selection, ImageColumns.DATE_TAKEN + " DESC");
			} catch (Exception e) {
				Logger.logException(e);
				// retry without the bucket filter
				cur = Media.query(cr, Media.EXTERNAL_CONTENT_URI, projection,
						ImageColumns.DATE_TAKEN + " >= "
								+ DatabaseUtils
										.sqlEscapeString(String.valueOf(rangeStart))
								+ " AND " + ImageColumns.DATE_TAKEN + " < "
								+ DatabaseUtils
										.sqlEscapeString(String.valueOf(rangeEnd)),
						ImageColumns.DATE_TAKEN + " DESC");
			}

			if (cur != null) {
				int contId = cur.getColumnIndex(ImageColumns._ID);
				int contData = cur.getColumnIndex(ImageColumns.DATA);
				int contDateTaken = cur.getColumnIndex(ImageColumns.DATE_TAKEN);
				int contMimeType = cur.getColumnIndex(ImageColumns.MIME_TYPE);

				try {
					int i = 0;
					while (cur.moveToNext()) {
						// Checked once per row so stopLoading can end a long scan early; items
						// already added stay in the list.
						if (this.cancelled) {
							break;
						}
						String filePath = cur.getString(contData);
						int imageId = cur.getInt(contId);
						String dateTaken = cur.getString(contDateTaken);
						String mimeType = cur.getString(contMimeType);
						boolean isJpeg = false;

						// Any MIME type ending in jpeg, such as image/jpeg, marks the item as
						// JPEG, which shows the note menu items.
						if (mimeType != null && mimeType.endsWith("jpeg")) {
							isJpeg = true;
						}

						String dateStr = "";
						try {
							// DATE_TAKEN is read as text and parsed as epoch milliseconds. A null
							// or non-numeric value leaves the date empty, which the selection
							// listener shows as unknown.
							Date date = new Date(Long.parseLong(dateTaken));
							dateStr = dateFormat.format(date);
						} catch (Exception ex) {
							Logger.logException(ex);
						}

						// The row whose _ID matches the ID extra becomes the initial selection.
						// Without a match the gallery opens at position 0, the newest photo.
						if (selectedItem.imageId == imageId) {
							this.selectedPosition = i;
						}

						Bitmap bitmap = null;

						PhotoItem item;
						if (bitmap != null) {
							bitmap = null;
							item = new PhotoItem(imageId, "", filePath,
									dateStr, isJpeg, new SoftReference<Bitmap>(
											null));
						} else {
							item = new PhotoItem(imageId, "", filePath,
									dateStr, isJpeg, null);
						}
						// i counts added rows, so it equals each item's adapter position.
						this.items.add(item);
						i++;
					}
				} catch (Exception e) {
					Logger.logException(e);
				} catch (OutOfMemoryError e) {
					Logger.logException(e);
					DeviceUtil.requestGc();
				}
				// The cursor is closed after the loop however the loop ended.
				try {
					cur.close();
				} catch (Exception ignore) {
					Logger.logException(ignore);
				}
			}

		}
	}

	/**
	 * Record for one image row; reloadItems passes an empty bucketName and a null bitmapRef.
	 */
	private class PhotoItem {
		public int imageId;
		public String bucketName;
		public String filePath;
		public String dateText;
		public boolean isJpeg;
		public SoftReference<Bitmap> bitmapRef;

		public PhotoItem(int imageId, String bucketNm, String filePath,
				String dateStr, boolean isJpeg, SoftReference<Bitmap> bitmap) {
			this.imageId = imageId;
			this.bucketName = bucketNm;
			this.filePath = filePath;
			this.dateText = dateStr;
			this.isJpeg = isJpeg;
			this.bitmapRef = bitmap;
		}
	}

	private void showProgress(String message) {
		// Only one dialog exists at a time; a call while one is showing keeps the first message.
		if (progressDialog == null) {
			progressDialog = ProgressDialogs.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(this);
			progressDialog.show();
		}
	}

	private void dismissProgress() {
		// Clearing the field lets showProgress create a new dialog later and makes repeated
		// dismissal harmless.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Required by the listener interface; the dialog is non-cancelable and nothing happens here.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
	}

}
