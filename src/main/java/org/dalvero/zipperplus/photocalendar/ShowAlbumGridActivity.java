/*
 * Shows the photos of one media-store bucket, named by the "Bucket Name" extra, as a list grouped
 * by day, with rows of up to four thumbnails. After a short delay a LoadAlbumTask builds an
 * AlbumGridAdapter, whose loadPhotos queries the bucket's external images newest first and splits
 * them into day-separator entries and photo rows. The task then dismisses the spinner and attaches
 * the adapter to the ListView. Thumbnails load through the shared ImageLoader, and a Handler
 * message refreshes the list when scrolling stops. Tapping a thumbnail opens a detail activity
 * with the row's time range and that photo's id, and cancelLoad stops the query loop early.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * 앨범의 하위 날짜 항목
 *
 */
public class ShowAlbumGridActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, View.OnClickListener, AbsListView.OnScrollListener {
	
	/**
	 * Blocking spinner shown from onCreate until applyAdapter runs; null whenever no dialog is
	 * showing, so showProgress creates at most one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Built and filled by LoadAlbumTask.buildAdapter, and attached to albumList only if the task
	 * was not cancelled; the Handler and cancelLoad both check it for null.
	 */
	public AlbumGridAdapter adapter;
	private LoadAlbumTask loadTask;
	private ListView albumList;

	private String bucketName;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Formats each photo's full date and time into PhotoItem.dateText.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");
	/**
	 * Day key for grouping: photos whose dates format to the same string share one separator and
	 * its following rows.
	 */
	private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd E");
	private DisplayImageOptions displayOptions;
	private ImageSize imageSize;
	/**
	 * Receives message 0 from onScrollStateChanged and calls notifyDataSetChanged on the adapter.
	 */
	private Handler handler;
	private boolean scrolling = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_album_gridpage);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle param = getIntent().getExtras();
		// The bucket name is the only query key, so without it there is nothing to show and the
		// activity closes.
		if (!param.containsKey("Bucket Name")) {
			finish();
		} else {
			bucketName = param.getString("Bucket Name");

			albumList = (ListView) findViewById(R.id.album_list);
			albumList.setOnScrollListener(this);
			
			getSupportActionBar().setTitle(bucketName);
			displayOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.build();
			// Square 140dp target size for thumbnails.
			int itemWidth = (int) DisplayUtil.dpToPx(this, 140);
			imageSize = new ImageSize(itemWidth, itemWidth);
			try {
				// The load is deferred by 300 ms; the runnable rechecks isFinishing so a screen
				// closed during the delay never starts the query.
				albumList.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							if (isFinishing() == false) {
								loadTask = new LoadAlbumTask();
								loadTask.startTask(new Void[]{null});
							}						
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}
				}, 300);
			} catch (Exception e) {
				ErrorLogger.log(e);
				if (StringUtils.isNotEmpty(e.getMessage())) {
					ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
				}
			}
			createHandler();
			// Shown right after the load is posted; applyAdapter dismisses it when loading ends,
			// and onPause dismisses it if the activity finishes first.
			showProgress(getString(R.string.msg_wait_a_moment));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a finishing activity dismisses the spinner and cancels the load; a plain pause lets
		// loading go on.
		if (isFinishing()) {
			dismissProgress();
			if (loadTask != null) {
				loadTask.cancelLoad();
			}			
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancelLoad();
		}		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return (result);
	}
	
	private void showProgress(String msg) {
		// Does nothing while a dialog already exists, so repeated calls keep the first message.
		if (progressDialog == null) {
			progressDialog = ProgressDialogs.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(msg);
			// Not cancelable by the user, so onCancel below has nothing to handle.
			progressDialog.setCancelable(false);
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
	
	private void createHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 0:
					if (!isFinishing() && adapter != null)
						adapter.notifyDataSetChanged();
					break;
				}
			}
		};
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}
	
	@Override
	public void onClick(View v) {
		// Only the thumbnail cells (ViewGroups tagged in getView) carry a GroupTag; the times and
		// id are passed on as strings.
		if (v instanceof ViewGroup) {
			GroupTag tag = (GroupTag) v.getTag();
			if (tag != null)
				openAlbumDetail(bucketName, String.valueOf(tag.startTime), String.valueOf(tag.endTime), String.valueOf(tag.id));
		}
	}

	private void openAlbumDetail(String bucketName, String startTime, String endTime, String id) {
		Intent intent;
		// Honeycomb and later get the fast detail activity; older platforms get the plain one.
		// Both receive the same four extras.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			intent = new Intent(this, ShowAlbumDetailFastActivity.class);
		} else {
			intent = new Intent(this, ShowAlbumDetailActivity.class);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		Bundle param = new Bundle();
		param.putString("Bucket Name", bucketName);
		param.putString("Start Time", startTime);
		param.putString("End Time", endTime);
		param.putString("ID", id);
		intent.putExtras(param);
		startActivity(intent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// On idle, pending refreshes are dropped, then one runs now and one 200 ms later, so the
		// visible rows are redrawn after the list settles.
		if (scrollState == SCROLL_STATE_IDLE) {
			scrolling = false;
			handler.removeMessages(0);
			handler.sendEmptyMessage(0);
			handler.sendEmptyMessageDelayed(0, 200);
		} else {
			scrolling = true;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Holds a flat list of DateSection entries: a separator entry whose label is the day, followed
	 * by rows of at most four photos of that day. separatorPositions records which indices are
	 * separators, and getItemViewType uses it to choose the layout.
	 */
	private class AlbumGridAdapter extends BaseAdapter  {
		private TextView sectionLabel;
		public boolean cancelled = false;
		private LayoutInflater inflater;

		private HashMap<String,DateSection> sectionsByKey = new HashMap<String,DateSection>();
		private ArrayList<DateSection> dateSections = new ArrayList<DateSection>();
		/**
		 * Indices in dateSections that are separator entries; filled with boxed Integers, which
		 * contains(position) matches by value.
		 */
		private HashSet separatorPositions = new HashSet();

		public AlbumGridAdapter() {
			super();
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return dateSections.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions yield null, which getView treats as "leave the view as is".
			return (position >= 0 && position < getCount()) ? dateSections.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			if (separatorPositions.contains(position)) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public int getViewTypeCount() {
			// Two types let the ListView pass back only a recycled view of the same kind, so
			// convertView always matches the layout for this position.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DateSection imageRow;
			ViewGroup view = null;
			int type = getItemViewType(position);
			if (convertView == null) {
				switch(type) {
					case 0:
						view = (ViewGroup) inflater.inflate(R.layout.show_album_grid_item , parent, false);
						break;

					case 1:
						view = (ViewGroup) inflater.inflate(R.layout.show_album_grid_seprator, parent, false);
						break;
				}				
			} else {
				view = (ViewGroup)convertView;
			}

			imageRow = (DateSection) getItem(position);
			if (imageRow != null) {
				switch(type) {
					case 0:
						LinearLayout imgLayout1 = (LinearLayout) view.findViewById(R.id.imgLayout1);
						LinearLayout imgLayout2 = (LinearLayout) view.findViewById(R.id.imgLayout2);
						LinearLayout imgLayout3 = (LinearLayout) view.findViewById(R.id.imgLayout3);
						LinearLayout imgLayout4 = (LinearLayout) view.findViewById(R.id.imgLayout4);
						ImageView img1 = (ImageView) view.findViewById(R.id.img1);
						ImageView img2 = (ImageView) view.findViewById(R.id.img2);
						ImageView img3 = (ImageView) view.findViewById(R.id.img3);
						ImageView img4 = (ImageView) view.findViewById(R.id.img4);

						// Cell k of the row shows photo k; a row never has more than four photos,
						// because loadPhotos starts a new row at four.
						for (int k = 0;k < imageRow.photos.size();k++) {
							PhotoItem photoItem = imageRow.photos.get(k);
							LinearLayout imgLayout = null;
							ImageView imageView = null;
							switch (k) {
								case 0:
									imgLayout = imgLayout1;
									imageView = img1;
									break;

								case 1:
									imgLayout = imgLayout2;
									imageView = img2;
									break;

								case 2:
									imgLayout = imgLayout3;
									imageView = img3;
									break;

								case 3:
									imgLayout = imgLayout4;
									imageView = img4;
									break;
							}

							if (StringUtils.isNotEmpty(photoItem.path)) {
								// Token is the digits of k followed by the digits of position,
								// e.g. k=2, position=15 gives "215" and so 215.
								int loadingToken = Integer.parseInt("" + k + position);
								Uri imageUri = Uri.fromFile(new File(photoItem.path));
								imageLoader.displayImage(imageUri.toString(), new TaggedImageViewAware(imageView, loadingToken), displayOptions, null);
							} else {
								imageView.setImageBitmap(null);
							}
							imgLayout.setVisibility(View.VISIBLE);
							imgLayout.setOnClickListener(ShowAlbumGridActivity.this);
							// Every cell of a row carries the row's first and last dateTaken; with
							// newest-first order the first is the latest time. Only the id differs
							// per cell.
							imgLayout.setTag(new GroupTag(photoItem.id, imageRow.photos.get(0).dateTaken, imageRow.photos.get(imageRow.photos.size() - 1).dateTaken));
							imgLayout.setFocusable(true);
							imgLayout.setClickable(true);
						}

						// Cells past the last photo are cleared and made INVISIBLE, so they keep
						// their space and a recycled row shows no stale images.
						for (int k = imageRow.photos.size();k < 4;k++) {
							switch (k) {
								case 0:
									img1.setImageBitmap(null);
									imgLayout1.setVisibility(View.INVISIBLE);
									break;

								case 1:
									img2.setImageBitmap(null);
									imgLayout2.setVisibility(View.INVISIBLE);
									break;

								case 2:
									img3.setImageBitmap(null);
									imgLayout3.setVisibility(View.INVISIBLE);
									break;

								case 3:
									img4.setImageBitmap(null);
									imgLayout4.setVisibility(View.INVISIBLE);
									break;
							}
						}
						break;

					case 1:
						sectionLabel = (TextView) view.findViewById(R.id.separatorBar);
						// An empty label comes from a photo whose date could not be parsed, so it
						// is shown as the unknown-date text.
						if (TextUtils.isEmpty(imageRow.label)) {
							sectionLabel.setText(getString(R.string.ph_album_unknown_date));
						} else {
							sectionLabel.setText(imageRow.label);
						}
						break;
				}
			}
			return view;
		}

		public void loadPhotos() {
			ContentResolver resolver = getContentResolver();
			String[] colums = new String[] {
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DATE_TAKEN
			};
			// The bucket name is quoted with sqlEscapeString before it goes into the selection,
			// and rows come back sorted by DATE_TAKEN descending.
			String select = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = " + DatabaseUtils.sqlEscapeString(bucketName);
			Cursor cursor = MediaStore.Images.Media.query(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, colums, select, MediaStore.Images.Media.DATE_TAKEN + " DESC");

			if (cursor != null) {
				int iBUCKET_DISPLAY_NAME = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				int iID = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				int iDATA = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int iDATE_TAKEN = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

				try {
					int id;
					String path;
					String dateTaken;
					String bucket;
					DateSection rowItem = null;
					String rowDateStr = "";

					// Checked per row, so cancelLoad stops the scan at the next record and keeps
					// the sections built so far.
					while (cursor.moveToNext() && cancelled == false) {
						bucket = cursor.getString(iBUCKET_DISPLAY_NAME);
						path = cursor.getString(iDATA);
						id = cursor.getInt(iID);
						dateTaken = cursor.getString(iDATE_TAKEN);

						if (bucket != null && bucket.length() != 0 && StringUtils.isNotEmpty(path)) {
							// check if file exist
							File file = new File(path);
							// Rows whose file is missing, is not a regular file or is empty are
							// skipped and never appear in the grid.
							if (file.isFile() && file.length() != 0) {
								long dateTimeVal = 0;
								String dateStr = "";
								try {
									// If DATE_TAKEN is null or not a number, dateTimeVal stays 0
									// and dateStr stays "", so such photos are grouped under an
									// empty label.
									dateTimeVal = Long.parseLong(dateTaken);
									dateStr = dayFormat.format(new Date(dateTimeVal));
								} catch (Exception e) {
									ErrorLogger.log(e);
								}

								// A new day, or the first photo (rowItem null, since rowDateStr
								// starts as ""), adds a separator entry and then a fresh photo
								// row. Example: five photos on day A, then one on day B, give
								// [sepA, 4 photos, 1 photo, sepB, 1 photo], with separators at 0
								// and 3.
								if (rowItem == null || rowDateStr.equals(dateStr) == false) {
									separatorPositions.add(dateSections.size());
									rowItem = new DateSection(dateStr);
									dateSections.add(rowItem);

									rowItem = new DateSection(dateStr);
									dateSections.add(rowItem);
									rowDateStr = dateStr;
								} else if (rowItem != null && rowItem.photos.size() >= 4) {
									rowItem = new DateSection(dateStr);
									dateSections.add(rowItem);
								}

								PhotoItem photoItem = new PhotoItem(id, "", path, dateTimeVal, null);
								rowItem.photos.add(photoItem);
							}
						}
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

	/**
	 * doInBackground builds and fills the adapter through buildAdapter, and onPostExecute hands
	 * the result to applyAdapter.
	 */
	class LoadAlbumTask extends CommonTask {
		@Override
		protected Object doInBackground(Object[] params) {
			return buildAdapter((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyAdapter((Void)result);
		}

		protected Void buildAdapter(Void... params) {
			adapter = new AlbumGridAdapter();
			adapter.loadPhotos();
			return null;
		}
		
		protected void applyAdapter(Void result) {
			super.onPostExecute(result);
			dismissProgress();
			// A cancelled task still dismisses the spinner but does not attach the partly filled
			// adapter.
			if (! isCancelled()) {
				albumList.setAdapter(adapter);
			}
		}

		/**
		 * Sets the adapter's flag first, so loadPhotos' loop stops even if cancel(true) does not
		 * interrupt it.
		 */
		public void cancelLoad() {
			if (adapter != null) {
				adapter.cancelled = true;
			}
			cancel(true);
		}
	}

	/**
	 * One list entry: either a separator, where only label is used, or a row of up to four photos
	 * of that day.
	 */
	private class DateSection {
		public String label;
		public ArrayList<PhotoItem> photos;

		public DateSection(String label) {
			this.label = label;
			photos = new ArrayList<PhotoItem>();
		}
	}

	/**
	 * One image row from the media store; title and dateText are set but not read by the grid, and
	 * thumbImg is ignored.
	 */
	private class PhotoItem {
		public int id;
		public String title;
		public String path;
		public long dateTaken;
		public String dateText;

		public PhotoItem(int id, String title, String path, long dateTaken, Bitmap thumbImg) {
			this.id = id;
			this.title = title;
			this.path = path;
			this.dateTaken = dateTaken;

			try {
				dateText = dateTimeFormat.format(new Date(dateTaken));
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * Tag on a thumbnail cell: the photo's media id and the dateTaken of the first and last photo
	 * in its row.
	 */
	private class GroupTag {
		public int id;
		public long startTime;
		public long endTime;

		public GroupTag(int id, long startTime, long endTime) {
			this.id = id;
			this.startTime = startTime;
			this.endTime = endTime;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's locale override after a configuration change, since the activity
		// handles such changes without being recreated.
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}

}
