/*
 * Lists the device's image folders (media-store buckets), each with a rounded thumbnail and a
 * photo count, lets the user narrow the list with a saved folder filter, and opens a tapped folder
 * in ShowAlbumGridActivity. onCreate starts a ScanTask whose background step restores the saved
 * filter, builds an AlbumAdapter and fills it from the media store while a cancelable progress
 * dialog is shown; the adapter is attached to the list when the task completes. The adapter keeps
 * every bucket found in allItems and the buckets passing the filter in filteredItems, and only
 * filteredItems is displayed. The scan, the filter dialog and the adapter share checkedFilters,
 * where an empty set means no filter. Cancelling the progress dialog asks for confirmation before
 * finishing, and finishing stops the scan.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.HashSet;
import java.util.Vector;

import org.dalvero.zippertools.R;
import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class ShowAlbumActivity extends Activity implements DialogInterface.OnCancelListener, View.OnClickListener {
	/**
	 * Preference key under which the checked bucket names are stored as one DELIM-joined string,
	 * in a private preferences file named after this class's simple name.
	 */
	private final static String PREF_KEY_CHECKED_FILTERS = "checked_filter_pref_key";
	private final static String DELIM = "!@#$";
	private ListView albumList;
	private ProgressDialog progressDialog;
	private ScanTask scanTask;
	private LinearLayout emptyView;
	private TextView emptyText;
	private ProgressBar scanProgress;
	/**
	 * Created on the background thread by ScanTask and attached to the list only after the scan
	 * completes, so it is null until then; item clicks can only reach it after it is attached.
	 */
	public AlbumAdapter adapter;
	/**
	 * Bucket names the user left checked; an empty set means every bucket is shown, both during
	 * the scan and after the filter dialog is confirmed.
	 */
	private HashSet<String> checkedFilters;
	/**
	 * Thumbnails are requested as 90 dp squares, converted to pixels for the screen density.
	 */
	private ImageSize imageSize;
	private DisplayImageOptions displayOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_album);

		checkedFilters = new HashSet<String>();

		albumList = (ListView) findViewById(R.id.album_list);
		emptyView = (LinearLayout) findViewById(R.id.empty);
		emptyText = (TextView) findViewById(R.id.empty_text);
		scanProgress = (ProgressBar) findViewById(R.id.scan_progress);

		albumList.setEmptyView(emptyView);
		albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					BucketItem item = (BucketItem) adapter.getItem(position);
					if (item != null) {
						openBucket(item.bucketName);
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}

			}
		});

		int size = (int) DisplayUtil.dpToPixel(this, 90);
		imageSize = new ImageSize(size, size);
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true).build();

		// The scan runs off the UI thread; the progress dialog shown next is dismissed in
		// onPostExecute or when the activity finishes.
		scanTask = new ScanTask();
		scanTask.startTask((Void) null);
		showProgress(getString(R.string.msg_wait_a_moment));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a real finish stops the scan; a pause that is not followed by finishing leaves it
		// running.
		if (isFinishing()) {
			dismissProgress();
			if (scanTask != null) {
				scanTask.cancelScan();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.showalbum_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Returns true for every item, so the event is consumed even for IDs other than the filter
		// entry.
		switch (item.getItemId()) {
		case R.id.menu_filter:
			try {
				showFilterDialog();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			break;
		}

		return true;
	}

	private void showFilterDialog() {
		// This checks the full bucket list, so the dialog still opens while the current filter
		// shows no bucket.
		if (adapter == null || adapter.allItems.size() == 0)
			return;

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.show_album_filter_dlg, null, false);

		final LinearLayout container = (LinearLayout) view.findViewById(R.id.containerLayout);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Builds one checkbox per bucket, tagged with its index in allItems, plus an extra
		// select-all box tagged -1 placed before the first; both dialog buttons find the boxes
		// again through these tags with findViewWithTag.
		for (int i = 0; i < adapter.allItems.size(); i++) {
			final BucketItem bucket = adapter.allItems.get(i);
			if (i == 0) {

				AppCompatCheckBox checkbox = new AppCompatCheckBox(this);
				checkbox.setText(getString(R.string.select_all));
				checkbox.setLayoutParams(params);
				checkbox.setTag(-1);
				checkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (view instanceof CheckBox) {
							boolean checked = ((CheckBox) view).isChecked();
							// Tag -1 lies outside 0..size-1, so the select-all box does not toggle
							// itself here.
							for (int j = 0; j < adapter.allItems.size(); j++) {
								View subview = container.findViewWithTag(j);
								if (subview != null && subview instanceof CheckBox) {

									((CheckBox) subview).setChecked(checked);
								}
							}
						}
					}
				});

				container.addView(checkbox);
			}

			AppCompatCheckBox checkbox = new AppCompatCheckBox(this);
			checkbox.setText(bucket.bucketName);
			checkbox.setLayoutParams(params);
			checkbox.setTag(i);

			// With no saved filter every box starts checked, matching the unfiltered list.
			if (checkedFilters.size() == 0) {
				checkbox.setChecked(true);
			} else {
				if (checkedFilters.contains(bucket.bucketName)) {
					checkbox.setChecked(true);
				}
			}

			container.addView(checkbox);
		}

		AlertDialog.Builder adb = new RoundCornerAlertDialogBuilder(this);
		adb.setIcon(DialogHelper.getInfoIcon(2));
		adb.setTitle(R.string.ph_album_album_filter);
		adb.setView(view);

		adb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Rebuilds the filter from the boxes' text and joins the names with DELIM for
					// storage; a delimiter follows each checked name except one at the last index,
					// so with buckets A, B, C checking A and B stores "A", DELIM, "B", DELIM, and
					// empty tokens are skipped when the string is read back.
					checkedFilters.clear();
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < adapter.allItems.size(); i++) {
						View subview = container.findViewWithTag(i);
						if (subview != null && subview instanceof CheckBox) {
							if (((CheckBox) subview).isChecked()) {
								sb.append(((CheckBox) subview).getText());
								if (i < adapter.allItems.size() - 1) {
									sb.append(DELIM);
								}
								checkedFilters.add(((CheckBox) subview).getText().toString());
							}
						}
					}
					
					SharedPreferences sf = getSharedPreferences(ShowAlbumActivity.class.getSimpleName(), MODE_PRIVATE);
					SharedPreferences.Editor editor = sf.edit();
					editor.putString(PREF_KEY_CHECKED_FILTERS, sb.toString());
					editor.apply();

					adapter.filteredItems.clear();

					// If no box was checked, checkedFilters stays empty, which this condition
					// treats as no filter, so every bucket is listed again rather than none.
					for (int i = 0; i < adapter.allItems.size(); i++) {
						BucketItem item = adapter.allItems.get(i);
						if (checkedFilters.size() == 0 || checkedFilters.contains(item.bucketName)) {
							adapter.filteredItems.add(item);
						}
					}

					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		});
		adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		adb.create().show();
	}

	/**
	 * Runs loadAlbums in the background and, on completion, attaches the new adapter unless the
	 * task was cancelled.
	 */
	class ScanTask extends CommonTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dismissProgress();

			if (!isCancelled()) {
				// Attaching only here keeps the list empty, showing emptyView, until the whole
				// scan is done.
				albumList.setAdapter(adapter);
			}
		}

		protected Void doInBackground(Void... params) {
			loadAlbums(params);
			return null;
		}

		protected Void loadAlbums(Void... params) {
			// Restore the saved filter selection before the first scan
			if (checkedFilters.size() == 0) {
				SharedPreferences sf = getSharedPreferences(ShowAlbumActivity.class.getSimpleName(), MODE_PRIVATE);
				String checked = sf.getString(PREF_KEY_CHECKED_FILTERS, "");
				if (!TextUtils.isEmpty(checked)) {
					DelimitedTokenizer st = new DelimitedTokenizer(checked, DELIM);
					while (st.hasMoreTokens()) {
						String token = st.advanceToken();
						if (!TextUtils.isEmpty(token)) {
							checkedFilters.add(token);
						}
					}
				}
			}

			// A fresh adapter replaces any earlier one; cancelScan can only flag an adapter that
			// already exists.
			adapter = new AlbumAdapter();
			adapter.loadItems();
			return null;
		}

		/**
		 * Sets the adapter's flag so the cursor loop stops before its next row, then cancels the
		 * task; the isCancelled check in onPostExecute keeps a cancelled scan's adapter off the
		 * list.
		 */
		public void cancelScan() {
			if (adapter != null) {
				adapter.cancelled = true;
			}
			cancel(true);
		}

	}

	/**
	 * One media-store bucket: its display name, the path of the first existing image found for it,
	 * that image as a rounded thumbnail, and the number of its rows counted.
	 */
	private class BucketItem {
		public String bucketName;
		public String filePath;
		public Bitmap thumbnail;
		public int count;

		public BucketItem(String name, String filePath, Bitmap bitmap, int count) {
			this.bucketName = name;
			this.filePath = filePath;
			this.thumbnail = bitmap;
			this.count = count;
		}
	}

	private class AlbumAdapter extends BaseAdapter {
		public boolean cancelled = false;
		/**
		 * getCount, getItem and the filter dialog's rebuild all work on these two lists;
		 * filteredItems only ever holds items also in allItems, in the same order.
		 */
		public Vector<BucketItem> allItems = new Vector<BucketItem>();
		public Vector<BucketItem> filteredItems = new Vector<BucketItem>();
		private LayoutInflater inflater;
		private ImageView iconView;
		private TextView nameView;
		private TextView sizeView;

		public AlbumAdapter() {
			this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return filteredItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions give null, which both getView and the click handler check
			// for.
			if (position >= 0 && position < getCount()) {
				return filteredItems.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LinearLayout layout;
			// Recycled rows are reused and refilled; a new row is inflated only when none is
			// offered.
			if (convertView == null) {
				layout = (LinearLayout) inflater.inflate(R.layout.show_album_listrow, parent, false);
			} else {
				layout = (LinearLayout) convertView;
			}
			BucketItem info = (BucketItem) getItem(position);
			if (info != null) {
				iconView = (ImageView) layout.findViewById(R.id.icon);
				nameView = (TextView) layout.findViewById(R.id.name);
				sizeView = (TextView) layout.findViewById(R.id.size);
				iconView.setImageBitmap(info.thumbnail);
				nameView.setText(info.bucketName);
				// Shows the count in parentheses, e.g. a bucket with 12 images shows "(12)".
				sizeView.setText(String.valueOf("(" + info.count) + ")");
			}
			return layout;
		}

		/**
		 * Queries external images sorted by bucket display name and folds consecutive rows with
		 * the same name into one BucketItem, filling allItems and filteredItems as it goes.
		 */
		public void loadItems() {
			allItems.clear();
			filteredItems.clear();

			BucketItem previous = null;
			ContentResolver cr = getContentResolver();

			String[] columns = new String[] { ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns._ID, ImageColumns.BUCKET_ID, ImageColumns.DATA, ImageColumns.DATE_TAKEN };

			final String ORDER_BY = ImageColumns.BUCKET_DISPLAY_NAME;

			Cursor cur = null;
			try {
				cur = Images.Media.query(cr, Images.Media.EXTERNAL_CONTENT_URI, columns, null, ORDER_BY);
				// A null cursor leaves both lists empty.
				if (cur == null) {
					return;
				}

			} catch (final SecurityException ex) {
				// The query throws SecurityException without storage permission; since this runs
				// in the background, the message is toasted and the activity finished on the UI
				// thread.
				ErrorLogger.log(ex);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (StringUtils.isNotEmpty(ex.getMessage())) {
							ToastUtil.showToastWithDuration(ShowAlbumActivity.this, ex.getMessage(), Toast.LENGTH_LONG);
						}
						ShowAlbumActivity.this.finish();
					}
				});
				return;
			}

			int bucketNameColumn = cur.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME);
			int idColumn = cur.getColumnIndex(ImageColumns._ID);
			int dataColumn = cur.getColumnIndex(ImageColumns.DATA);
			int dateColumn = cur.getColumnIndex(ImageColumns.DATE_TAKEN);
			String previousBucketName = "";
			ContentResolver contentResolver = getContentResolver();

			try {
				// Rows are sorted by bucket name, so consecutive rows of one bucket only raise its count
				while (cur.moveToNext() && !cancelled) {
					String bucketName = cur.getString(bucketNameColumn);
					String filePath = cur.getString(dataColumn);
					long fileId = cur.getLong(idColumn);
					String dateMillis = cur.getString(dateColumn);

					// Rows without a bucket name or file path are skipped without updating
					// previousBucketName.
					if (bucketName == null || bucketName.length() == 0 || TextUtils.isEmpty(filePath)) {
						continue;
					}

					// Example: rows A, A, B yield A with count 2, then B with count 1.
					if (previousBucketName.equals(bucketName)) {
						if (previous != null) {
							previous.count += 1;
						}
					} else {
						final File file = new File(filePath);
						// If a bucket's first file no longer exists, the row is skipped and
						// previousBucketName is not updated, so the next row of that bucket is
						// tried as its first; rows A (missing), A (present) yield A with count 1
						// and the second file as thumbnail.
						if (file.exists()) {
							Uri fileUri = Uri.fromFile(file);
							// Blocks this background thread until the image is decoded at the
							// thumbnail size.
							Bitmap bitmap = ImageLoader.getInstance().loadImageSync(fileUri.toString(), imageSize, displayOptions);
							bitmap = FileIntentHelper.roundCorners(bitmap, true);
							previous = new BucketItem(bucketName, filePath, bitmap, 1);
							allItems.add(previous);

							// Same rule as the filter dialog: with an empty filter every bucket is
							// shown.
							if (checkedFilters.size() > 0) {
								if (checkedFilters.contains(bucketName)) {
									filteredItems.add(previous);
								}
							} else {
								filteredItems.add(previous);
							}
						} else {
							continue;
						}
					}
					previousBucketName = bucketName;
				}
			} catch (Exception e1) {
				ErrorLogger.log(e1);
			} catch (OutOfMemoryError e2) {
				ErrorLogger.log(e2);
			}
			try {
				// Reached after the loop in every case, so the cursor is closed whether the scan
				// finished, was cancelled or failed.
				cur.close();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * progress dialog display
	 * 
	 * @param message
	 */
	private void showProgress(String message) {
		// Only one dialog exists at a time; a second call while one is showing keeps the first
		// message.
		if (progressDialog == null) {
			progressDialog = ProgressDialogs.createProgressDialog(ShowAlbumActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(true);
			// Cancelling the dialog with back routes to onCancel below.
			progressDialog.setOnCancelListener(this);
			progressDialog.show();
		}
	}

	/**
	 * progress dialog dismiss
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Nulling lets a later showProgress create a new dialog and makes repeated dismiss
			// calls harmless.
			progressDialog = null;
		}
	}

	/**
	 * Starts the grid screen for one bucket, handing it the name under the extra key "Bucket Name"
	 * and keeping it out of the recents list.
	 */
	private void openBucket(String bucketName) {
		Intent intent = new Intent(this, ShowAlbumGridActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		Bundle bundle = new Bundle();
		bundle.putString("Bucket Name", bucketName);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling has already closed the progress dialog but not stopped the scan; only a yes
		// answer finishes, after which onPause stops the scan, while a no answer lets the scan go
		// on without a dialog.
		DialogHelper.showYesNoDialogSimple(this, getString(R.string.notice), getString(R.string.ph_album_msg_want_to_cancel_close), new TaskWithExtras() {
			
			@Override
			public void run(Object extras) {
				onResult((Boolean) extras);
			}
			
			public void onResult(Boolean result) {
				// A null or false answer keeps the activity open.
				if (result != null && result == true) {
					finish();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies FileIntentHelper's locale override after every configuration change.
		FileIntentHelper.applyLocaleOverride(this);
	}

}
