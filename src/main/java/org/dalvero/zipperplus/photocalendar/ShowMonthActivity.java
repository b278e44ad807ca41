/*
 * Lists photos from the device image store grouped by year and month, each month row showing the
 * first photo's thumbnail and a photo count. onCreate starts LoadMonthsTask and a spinner dialog.
 * The task reads bucket filters from preferences into checkedBuckets, builds a MonthAdapter, and
 * has it scan the media store and decode thumbnails. finishLoad then dismisses the spinner and
 * attaches the adapter, unless the task was cancelled. Cancelling the spinner asks for
 * confirmation and finishes the activity, and onPause then sets the adapter's cancelled flag so
 * the scan loop stops.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;

public class ShowMonthActivity extends Activity implements DialogInterface.OnCancelListener, View.OnClickListener {

	private ListView monthList;

	private LoadMonthsTask loadTask;
	/**
	 * Assigned on the background thread inside loadInBackground, so it stays null until loading
	 * starts; cancelLoad checks for that.
	 */
	public MonthAdapter monthAdapter;

	private ProgressDialog progressDialog;
	/**
	 * Bucket display names read from preferences; loadItems uses them as a filter only when there
	 * are between 1 and 19 of them.
	 */
	private HashSet<String> checkedBuckets;

	private ImageSize thumbnailSize;
	private DisplayImageOptions displayOptions;

	/**
	 * Twelve-hour pattern with an AM/PM marker, giving text such as "2023-05-14 PM 3:07"; shared
	 * by every MonthItem.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_month_listpage);

		checkedBuckets = new HashSet<String>();

		monthList = (ListView) findViewById(R.id.album_list);
		monthList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Separator rows are items too, so tapping a year header opens the grid for the
				// month of that year's newest photo.
				MonthItem mi = (MonthItem) monthAdapter.getItem(position);
				if (mi != null) {
					openMonthGrid(String.valueOf(mi.year), String.valueOf(mi.month), String.valueOf(mi.mediaId));
				}
			}
		});
		loadTask = new LoadMonthsTask();
		loadTask.startTask((Void) null);

		// Only the first call creates a dialog; dismissProgress clears the field so a later call
		// can show a new one.
		showProgress(getString(R.string.msg_wait_a_moment));

		// Thumbnails are decoded to a 90 dp square, cached in memory and rotated by their EXIF
		// orientation.
		int size = (int) DisplayUtil.dpToPx(this, 90.0F);
		thumbnailSize = new ImageSize(size, size);
		displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.considerExifParams(true)
				.build();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a real exit stops the scan; a plain pause leaves loading running.
		if (isFinishing()) {
			dismissProgress();
			if (loadTask != null)
				loadTask.cancelLoad();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void showProgress(String msg) {
		if (progressDialog == null) {
			progressDialog = ProgressDialogs.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(this);
			progressDialog.show();
		}
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The result passed to run is the yes/no choice; only an explicit yes finishes, which
		// reaches onPause and cancels loading.
		DialogHelper.showYesNoDialogSimple(this, getString(R.string.notice), getString(R.string.ph_album_msg_want_to_cancel_close), new TaskWithExtras() {
			@Override
			public void run(Object result) {
				handleResult((Boolean) result);
			}

			public void handleResult(Boolean cancel) {
				if (cancel != null && cancel) {
					ShowMonthActivity.this.finish();
				}
			};
		});
	}

	@Override
	public void onClick(View v) {
		// Only image views that carry a MonthTag open a grid; other clicks are ignored.
		if (v instanceof ImageView) {
			MonthTag tag = (MonthTag) v.getTag();
			if (tag != null) {
				openMonthGrid(String.valueOf(tag.year), String.valueOf(tag.month), String.valueOf(tag.bucket));
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentHelper.applyLocaleOverride(this);
	}

	private void openMonthGrid(String year, String month, String bucketKey) {
		// The extras carry only the keys Year and Month, both as decimal strings such as "2023"
		// and "5".
		Intent intent = new Intent(this, ShowMonthGridActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		Bundle params = new Bundle();
		params.putString("Year", year);
		params.putString("Month", month);
		intent.putExtras(params);
		startActivity(intent);
	}

	/**
	 * One list row: either a month entry or a year separator, told apart by the adapter's
	 * separatorPositions set rather than by any field here.
	 */
	private class MonthItem {
		public int mediaId;
		public String label;
		public long takenTime;
		public int count;
		public Bitmap thumbnail;
		public String formattedDate;
		public int year;
		public int month;

		public MonthItem(int mediaId, String bucketTitle, long takenTime, int count, Bitmap bitmap) {
			this.mediaId = mediaId;
			this.label = bucketTitle;
			this.takenTime = takenTime;
			this.count = count;
			this.thumbnail = bitmap;
			// Year and month come from takenTime on its own, not from the label; if formatting
			// fails they stay 0 and formattedDate stays null.
			try {
				Date dt = new Date(takenTime);
				formattedDate = dateFormat.format(dt);
				year = dt.getYear()+1900;
				month = dt.getMonth()+1;
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	private class MonthTag {
		public int month;
		public int year;
		public int bucket;
	}

	private class MonthAdapter extends BaseAdapter {

		public boolean cancelled = false;
		private ArrayList<MonthItem> items = new ArrayList<MonthItem>();
		/**
		 * Indexes into items that hold year separators; getItemViewType returns 1 for these.
		 */
		private HashSet separatorPositions = new HashSet();
		private LayoutInflater inflater;
		private String monthSuffix;
		private ImageView iconView;
		private TextView nameView;
		private TextView sizeView;
		private TextView separatorView;

		public MonthAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			monthSuffix = getString(R.string.month);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			if (position >= 0 && position < getCount())
				return items.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			if (separatorPositions.contains(position))
				return 1;
			else
				return 0;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types let the ListView recycle only matching layouts, so a recycled
			// convertView always fits the row's type.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup curView = null;
			int itemViewType = getItemViewType(position);
			if (convertView == null) {
				switch (itemViewType) {
					case 0:
						curView = (ViewGroup) inflater.inflate(R.layout.show_month_listrow, parent, false);
						break;
					case 1:
						curView = (ViewGroup) inflater.inflate(R.layout.show_month_list_separator, parent, false);
						break;
				}
			} else {
				curView = (ViewGroup) convertView;
			}

			MonthItem item = (MonthItem) getItem(position);
			if (item != null) {
				switch (itemViewType) {
					case 0:
						// These view fields are shared scratch slots reassigned on every call, not
						// per-row holders.
						iconView = (ImageView) curView.findViewById(R.id.icon);
						nameView = (TextView) curView.findViewById(R.id.name);
						sizeView = (TextView) curView.findViewById(R.id.size);
						iconView.setImageBitmap(item.thumbnail);
						iconView.setVisibility(View.VISIBLE);
						nameView.setText(item.label+monthSuffix);
						sizeView.setText(" ("+String.valueOf(item.count)+")");
						break;
					case 1:
						separatorView = (TextView) curView.findViewById(R.id.separatorBar);
						// An empty label shows the localized unknown-date text instead.
						if (TextUtils.isEmpty(item.label)) {
							separatorView.setText(getString(R.string.ph_album_unknown_date));
						} else {
							separatorView.setText(item.label);
						}
						break;
				}
			}

			return curView;
		}

		public void loadItems() {
			ContentResolver cr = getContentResolver();
			String[] IMAGE_BUCKET_PROJECTION = {
					ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns._ID, ImageColumns.DATA, ImageColumns.DATE_TAKEN
			};
			String where = null;
			// Builds an OR chain with escaped names, for example bucket_display_name = 'Camera' OR
			// bucket_display_name = 'Download'; with no buckets or 20 or more, where stays null
			// and every image is read.
			if (checkedBuckets.size() > 0 && checkedBuckets.size() < 20) {
				StringBuilder sb = new StringBuilder();
				for (Iterator<String> iterator = checkedBuckets.iterator(); iterator.hasNext();) {
					String f = iterator.next();
					sb.append(ImageColumns.BUCKET_DISPLAY_NAME);
					sb.append(" = ");
					sb.append(DatabaseUtils.sqlEscapeString(f));
					if (iterator.hasNext()) {
						sb.append(" OR ");
					}
				}
				if (sb.length() > 0)
					where = sb.toString();
			}
			Cursor manageCursor = null;
			try {
				manageCursor = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_BUCKET_PROJECTION, where, "datetaken DESC,date_added DESC");
			} catch (Exception e) {
				ErrorLogger.log(e);
				// If the filtered query throws, the same query runs again without a filter.
				manageCursor = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_BUCKET_PROJECTION, null, "datetaken DESC,date_added DESC");
			}
			Cursor cursor = manageCursor;
			if (cursor != null) {
				int columnIndexBucketName = cursor.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME);
				int columnIndexMediaId = cursor.getColumnIndex(ImageColumns._ID);
				int columnIndexMediaPath = cursor.getColumnIndex(ImageColumns.DATA);
				int columnIndexDateTaken = cursor.getColumnIndex(ImageColumns.DATE_TAKEN);
				int prevYear = -1;
				int prevMonth = -1;
				MonthItem mi = null;
				try {
					while (cursor.moveToNext()) {
						if (cancelled)
							break;
						String bucketName = cursor.getString(columnIndexBucketName);
						String mediaPath = cursor.getString(columnIndexMediaPath);
						int mediaId = cursor.getInt(columnIndexMediaId);
						String dateTkn = cursor.getString(columnIndexDateTaken);
						File file = null;
						// A row counts only when its path names an existing file; rows with no
						// bucket name or no file are skipped below.
						boolean noMedia = true;
						if (StringUtils.isNotEmpty(mediaPath)) {
							file = new File(mediaPath);
							if (file.exists()) {
								noMedia = false;
							}
						}

						if (bucketName == null || bucketName.length() == 0 || noMedia)
							continue;
						long taken = 0L;
						int year = 0;
						int month = 0;
						// A missing or non-numeric date leaves taken, year and month at 0, so such
						// photos group under year 0.
						try {
							taken = Long.parseLong(dateTkn);
							Date dt = new Date(taken);
							year = dt.getYear()+1900;
							month = dt.getMonth()+1;
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
						// Rows arrive newest first, so a change of year inserts a separator. For
						// photos dated 2023-05, 2023-05, 2023-04 and 2022-12, items become [2023,
						// May(2), Apr(1), 2022, Dec(1)], with separators at positions 0 and 3.
						if (prevYear != year) {
							separatorPositions.add(items.size());
							MonthItem separator = new MonthItem(mediaId, String.valueOf(year), taken, 1, null);
							items.add(separator);
							// a new year always starts a new month row
							prevMonth = -1;
						}
						// Same month as the previous row: bump the current entry; mi is created
						// with count 0 here only if none exists yet, so the increment makes it 1.
						if (prevMonth == month) {
							if (mi == null) {
								Uri uri = Uri.fromFile(file);
								Bitmap bitmap = ImageLoader.getInstance().loadImageSync(uri.toString(), thumbnailSize, displayOptions);
								bitmap = FileIntentHelper.roundCorners(bitmap, true);
								mi = new MonthItem(mediaId, String.valueOf(month), taken, 0, bitmap);
								items.add(mi);
							}
							mi.count++;
						} else {
							// First photo of a new month supplies the row's thumbnail, decoded
							// synchronously on this background thread with rounded corners.
							Uri uri = Uri.fromFile(file);
							Bitmap bitmap = ImageLoader.getInstance().loadImageSync(uri.toString(), thumbnailSize, displayOptions);
							bitmap = FileIntentHelper.roundCorners(bitmap, true);
							mi = new MonthItem(mediaId, String.valueOf(month), taken, 1, bitmap);
							items.add(mi);
							prevMonth = month;
						}
						prevYear = year;
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				} catch (OutOfMemoryError e) {
					ErrorLogger.log(e);
				}
				try {
					cursor.close();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}
	}

	class LoadMonthsTask extends CommonTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishLoad((Void) result);
		}

		protected Void loadInBackground(Void... params) {
			//This method is called on a background thread.
			checkedBuckets.clear();
			// Filters are read from the preferences store named ShowAlbumActivity, so choices
			// saved there apply here.
			SharedPreferences pref = getSharedPreferences("ShowAlbumActivity", Context.MODE_PRIVATE);
			final String DEFAULT_BUCKET_DELIM = "!@#$";
			//get preference
			String selBuckets = pref.getString("checked_filter_pref_key", "");
			if (!TextUtils.isEmpty(selBuckets)) {
				// The stored value is one string split on the delimiter, so "Camera!@#$Download"
				// gives two buckets; empty tokens are dropped.
				DelimitedTokenizer tokenizer = new DelimitedTokenizer(selBuckets, DEFAULT_BUCKET_DELIM);
				while (tokenizer.hasMoreTokens()) {
					String fname = tokenizer.nextToken();
					if (!TextUtils.isEmpty(fname)) {
						checkedBuckets.add(fname);
					}
				}
			}

			//load image files from system
			monthAdapter = new MonthAdapter();
			monthAdapter.loadItems();

			return null;
		}

		protected void finishLoad(Void result) {
			// Runs after the background load; the spinner goes away even when cancelled, but the
			// adapter is attached only if the task was not cancelled.
			super.onPostExecute(result);
			dismissProgress();
			if (!isCancelled()) {
				monthList.setAdapter(monthAdapter);
			}
		}

		public void cancelLoad() {
			if (monthAdapter != null) {
				// Setting the flag makes loadItems break out at its next cursor row, since a
				// running query loop does not respond to the task's cancel on its own.
				monthAdapter.cancelled = true;
			}
			cancel(true);
		}
	}

}
