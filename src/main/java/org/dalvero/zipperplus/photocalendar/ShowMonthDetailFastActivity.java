/*
 * Pages full screen through the photos taken in one calendar month, starting at the photo whose id
 * arrives in the intent. onCreate turns the Year and Month extras into a millisecond range and
 * starts three image loader threads. It then starts a LoadTask: its MonthPagerAdapter queries the
 * MediaStore for that range, newest first, and attaches to the pager at the requested photo.
 * Selecting a page updates the date and page text and the path used by the note and file menu
 * items. Zoom callbacks pass through ProgressHandler, which shows zoom text and then hides the
 * controls again.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.dalvero.zipperplus.photocalendar.fastloader.FastLoaderHost;
import org.dalvero.zipperplus.photocalendar.fastloader.GalleryViewPager;
import org.dalvero.zipperplus.photocalendar.fastloader.ImageDetailFragment;
import org.dalvero.zipperplus.photocalendar.fastloader.ImageLoaderThread;
import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.dalvero.zipperplus.photocalendar.b.PhotoAlbumNotes;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ColorUtils;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.viewer.text.LongText.control.CustomHiddenMenuImageView;

public class ShowMonthDetailFastActivity extends BaseShowDetailFastActivity
		implements DialogInterface.OnCancelListener, View.OnClickListener, FastLoaderHost {
	/**
	 * Kept so onDestroy can cancel a load still running; cancelLoad also stops the adapter's
	 * cursor loop.
	 */
	private LoadTask loadTask;
	private int year, month;
	private int albumId;
	public MonthPagerAdapter adapter;
	private long startMillis, endMillis;

	private MediaItem monthItem;

	private TextView infoText;
	private TextView pageText;
	private CustomHiddenMenuImageView hiddenMenuButton;

	private String note;
	private boolean hasNote;

	private ProgressDialog progressDialog;
	private GalleryViewPager pager;

	/**
	 * Bucket display names read from preferences by loadInBackground; loadItems uses them to
	 * restrict the query.
	 */
	private HashSet<String> checkedFilters;

	private ProgressHandler handler;
	private int loaderSize = 1024;
	/**
	 * Handed out round-robin by nextLoader; each thread decodes at loaderSize and is shut down in
	 * onDestroy.
	 */
	private ImageLoaderThread loaders[] = new ImageLoaderThread[3];
	private int loaderIndex = 0;

	private int screenRotation = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		boolean isAlbum = false;

		Bundle bundle = getIntent().getExtras();

		// Any missing extra ends the activity before a layout is set, so no view field is touched
		// afterwards.
		if (!bundle.containsKey("Year")) {
			finish();
			return;
		}

		String tmpyear = bundle.getString("Year");

		if (!bundle.containsKey("Month")) {
			finish();
			return;
		}

		String tmpmonth = bundle.getString("Month");

		if (!bundle.containsKey("ID")) {
			finish();
			return;
		}

		String tmpid = bundle.getString("ID");

		try {
			int tmp_year = Integer.parseInt(tmpyear);
			int tmp_month = Integer.parseInt(tmpmonth);
			int tmp_albumId = Integer.parseInt(tmpid);

			year = tmp_year;
			month = tmp_month;
			albumId = tmp_albumId;

			// The deprecated Date constructor takes years since 1900 and zero-based months, so
			// tmp_month - 1 is the month itself and tmp_month is the next one. Month 12 gives
			// month index 12, which rolls over to January of the following year. That makes
			// [startMillis, endMillis) a half-open range covering the whole month in local time.
			Date d1 = new Date(tmp_year - 1900, tmp_month - 1, 1);
			Date d2 = new Date(tmp_year - 1900, tmp_month, 1);

			startMillis = d1.getTime();
			endMillis = d2.getTime();

			// Only the id is used later: loadItems compares each row's id with it to find the page
			// to open on.
			monthItem = new MediaItem(tmp_albumId, "", "", "", isAlbum, null);
		} catch (Exception e) {
			ErrorLogger.log(e);
			finish();
			return;
		}

		setContentView(R.layout.show_album_detailpage_fast);

		pager = (GalleryViewPager) findViewById(R.id.gallery);

		infoText = (TextView) findViewById(R.id.infoTv);
		pageText = (TextView) findViewById(R.id.pageTv);

		overlayView = (ViewGroup) findViewById(R.id.pageInfoLayout);

		infoText.setTextColor(ColorUtils.getThemeAccentColor(this));

		hiddenMenuButton = (CustomHiddenMenuImageView) findViewById(R.id.hiddenMenuButton);
		hiddenMenuButton.setOnClickListener(this);
		if (hiddenMenuButton.getVisibility() != View.GONE) {
			int tm = (int) DisplayUtil.dipToPixel(this, 30.0f);
			hiddenMenuButton.animateTopMargin(tm);
		}

		pager.setContainer(this);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// getItemAt returns null for an out-of-range position, which leaves the texts
				// unchanged.
				MediaItem tag = (MediaItem) adapter.getItemAt(position);
				if (tag != null) {
					if (TextUtils.isEmpty(tag.date)) {
						infoText.setText(getString(R.string.ph_album_unknown_date));
					} else {
						infoText.setText(tag.date);
					}
					pageText.setText("( " + (position + 1) + "/" + adapter.getCount() + " )");
					note = tag.path;
					// The note menu items are shown only for JPEG pages; onPrepareOptionsMenu
					// reads this flag.
					hasNote = tag.isJpeg;

					scheduleHide();
					showOverlay();

				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Decode size is 1024 unless DeviceUtil reports more than 50 MB available, in which case
		// it is 1600.
		loaderSize = 1024;
		if (ImageViewerApp.getInstance() != null) {
			int memory = DeviceUtil.getAvailableMemoryMb(ImageViewerApp.getInstance());
			if (memory > 50) {
				loaderSize = 1600;
			}
		}

		for (int i = 0; i < loaders.length; i++) {
			loaders[i] = new ImageLoaderThread(this, loaderSize);
			loaders[i].start();
		}

		checkedFilters = new HashSet<String>();

		// The progress dialog is not cancelable, so it stays until onLoadFinished or cancelLoad
		// dismisses it.
		loadTask = new LoadTask();
		loadTask.startTask(new Void[] { null });
		showProgress(getString(R.string.msg_wait_a_moment));

		handler = new ProgressHandler(this);

		screenRotation = PreferenceStore.getInt3(this, "pref_screen_rotate_key", screenRotation);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Teardown order: the dialog, then the load (which also stops the cursor loop), then the
		// loader threads, then pending zoom messages. Nulling handler makes onZoomChanged a no-op
		// afterwards.
		dismissProgress();

		if (loadTask != null) {
			loadTask.cancelLoad();
		}

		if (loaders != null) {
			for (int i = 0; i < loaders.length; i++) {
				if (loaders[i] != null) {
					loaders[i].shutdown(false);
				}
			}
		}

		if (handler != null) {
			handler.removeMessages(1);
			handler.removeMessages(2);
			handler = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.album_detail_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.menu_shownote).setVisible(hasNote);
		menu.findItem(R.id.menu_editnote).setVisible(hasNote);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.menu_editnote:
			// note holds the current page's path, set in onPageSelected; it is still null before
			// any page has been selected.
			if (!TextUtils.isEmpty(note)) {
				PhotoAlbumNotes.editNote(this, note);
			}
			break;
		case R.id.menu_shownote:
			if (!TextUtils.isEmpty(note)) {
				PhotoAlbumNotes.showNoteInfo(this, note);
			}
			break;
		case R.id.menu_fileinfo:
			if (!TextUtils.isEmpty(note)) {
				PhotoAlbumNotes.showFileDetail(this, note);
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void showProgress(String msg) {
		if (progressDialog == null) {
			progressDialog = ProgressDialogs.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(msg);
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

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}

	@Override
	public void onClick(View v) {
		// Sends a menu key event so the options menu opens from the on-screen button; Error is
		// caught as well as Exception.
		if (hiddenMenuButton == v) {
			try {
				if (AppSettings.getInstance().useSystemFont) {
					DeviceUtil.vibrate2();
				}
				ViewUtil.sendMenuKeyEvent(this);
			} catch (Exception e) {
				ErrorLogger.log(e);
			} catch (Error e) {
				ErrorLogger.log(e);
			}
		}
	}

	class LoadTask extends CommonTask {
		boolean cancelled = false;

		@Override
		protected Object doInBackground(Object... params) {
			return loadInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoadFinished((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The adapter is created here, before loadInBackground calls loadItems on it; that
			// call needs it to exist.
			if (!cancelled) {
				adapter = new MonthPagerAdapter(getSupportFragmentManager());
			}
		}

		protected Void loadInBackground(Void... params) {
			if (!cancelled) {
				// Cleared first so a reload does not keep filters from an earlier run.
				checkedFilters.clear();
				SharedPreferences pref = getSharedPreferences("ShowAlbumActivity", MODE_PRIVATE);

				String encodedString = pref.getString("checked_filter_pref_key", "");
				if (!TextUtils.isEmpty(encodedString)) {

					// The saved string joins bucket names with the "!@#$" delimiter; empty tokens
					// are skipped.
					DelimitedTokenizer str = new DelimitedTokenizer(encodedString, "!@#$");
					while (str.hasMoreTokens()) {
						String tmp = str.advanceToken();
						if (!TextUtils.isEmpty(tmp)) {
							checkedFilters.add(tmp);
						}
					}
				}

				if (!cancelled) {
					adapter.loadItems();
				}
			}
			return null;
		}

		protected void onLoadFinished(Void result) {
			super.onPostExecute(result);

			dismissProgress();

			// The pager is attached only if neither this task's own flag nor the base task's
			// cancellation is set. Otherwise the dialog is just dismissed.
			if (!cancelled && !isCancelled()) {
				pager.setAdapter(adapter);
				// Keeps two pages on each side of the current one alive.
				pager.setOffscreenPageLimit(2);
				pager.setCurrentItem(adapter.initialPosition);
			}
		}

		public void cancelLoad() {
			// Runs once; setting adapter.cancelled as well lets loadItems leave its cursor loop
			// early. The dismiss is posted to the UI thread, and skipped while finishing, so the
			// caller may be on any thread.
			if (!cancelled) {
				cancelled = true;

				if (adapter != null) {
					adapter.cancelled = true;
				}

				cancel(false);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							dismissProgress();
						}
					}
				});
			}
		}
	}

	@Override
	public ImageLoaderThread nextLoader() {
		// Synchronized on the activity so concurrent callers each get a distinct step of the
		// rotation. Successive calls return loaders 0, 1, 2, 0, 1…
		synchronized (this) {
			if (loaderIndex >= loaders.length) {
				loaderIndex = 0;
			}

			return loaders[loaderIndex++];
		}
	}

	private ImageDetailFragment getFragmentAt(int position) {
		try {
			if (adapter != null) {
				return (ImageDetailFragment) adapter.getCachedFragment(position);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return null;
	}

	private void setFragmentSelected(boolean isSelected, int position) {
		// Drops a pending hide so a new zoom restarts the three-second timer rather than being cut
		// short.
		handler.removeMessages(2);
		ImageDetailFragment tmp = getFragmentAt(position);
		if (tmp != null) {
			tmp.setControlsVisible(isSelected);
		}
	}

	private void setFragmentText(String text, int position) {
		ImageDetailFragment tmp = getFragmentAt(position);
		if (tmp != null) {
			tmp.setZoomText(text);
		}
	}

	@Override
	public void onZoomChanged(float scaleFactor, int position) {

		if (handler != null) {
			handler.removeMessages(1);
			handler.removeMessages(2);

			// Rounds the scale to one decimal: a scaleFactor of 1.26 gives 10 × 1.31 = 13.1,
			// truncated to 13, then 1.3, so the text is "x1.3". Message 1 shows this text on the
			// page given in arg1.
			Message msg = handler.obtainMessage(1, "x" + ((int) (10 * (0.05 + scaleFactor))) / (float) 10);
			msg.arg1 = position;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onRotationChanged(int degree, int position) {
		// Saved globally for the next launch and, through the adapter, against the current page's
		// path. getItem then reuses it when that page's fragment is recreated.
		screenRotation = degree;
		PreferenceStore.setInt(this, "pref_screen_rotate_key", screenRotation);
		if (adapter != null) {
			adapter.setItemPosition(degree, position);
		}
	}

	private class MediaItem {
		public int id;
		public String bucketName;
		public String path;
		public String date;
		public boolean isJpeg = false;
		public SoftReference<Bitmap> thumbnailRef;

		public MediaItem(final int id, final String bucketName, final String path, final String date,
				final boolean isJpeg, SoftReference<Bitmap> thumbnailRef) {

			this.id = id;
			this.bucketName = bucketName;
			this.path = path;
			this.date = date;
			this.isJpeg = isJpeg;
			this.thumbnailRef = thumbnailRef;
		}
	}

	private class MonthPagerAdapter extends FragmentStatePagerAdapter {
		public boolean cancelled = false;
		public int initialPosition = 0;
		/**
		 * Tracks live fragments by position, because the base adapter gives no lookup;
		 * instantiateItem and destroyItem keep it in step.
		 */
		private SparseArray<Fragment> fragments = new SparseArray<Fragment>();
		// rotation chosen for each image path
		private HashMap<String, Integer> positionsByPath = new HashMap<String, Integer>();

		public ArrayList<MediaItem> items = new ArrayList<MediaItem>();

		public MonthPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public Object getItemAt(int position) {
			if (position >= 0 && position < getCount()) {
				return items.get(position);
			}
			return null;
		}

		@Override
		public Fragment getItem(int position) {
			Integer xxx = positionsByPath.get(items.get(position).path);
			// -1 is passed when no rotation has been chosen for this path.
			int rot = xxx != null ? xxx : -1;
			return ImageDetailFragment.newInstance(ShowMonthDetailFastActivity.this, items.get(position).path,
					position, rot);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment f = (Fragment) super.instantiateItem(container, position);
			fragments.put(position, f);
			return f;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			fragments.remove(position);

			super.destroyItem(container, position, object);
		}

		public Fragment getCachedFragment(int position) {
			return fragments.get(position);
		}

		public void setItemPosition(int pos, int position) {
			if (position >= 0 && position < items.size()) {
				positionsByPath.put(items.get(position).path, pos);
			}
		}

		public void loadItems() {
			items.clear();
			ContentResolver contentResolver = getContentResolver();
			String[] projection = new String[] { Media.BUCKET_DISPLAY_NAME, Media._ID, Media.DATA, Media.DATE_TAKEN,
					Media.MIME_TYPE };

			// Both bounds are bound as quoted string literals through sqlEscapeString. The range
			// starts at startMillis inclusive and stops before endMillis.
			String selection = Media.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(startMillis))
					+ " AND " + Media.DATE_TAKEN + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(endMillis));

			StringBuilder sb = new StringBuilder();
			// A bucket filter is added only for 1 to 19 checked names. With none, or 20 or more,
			// every bucket in the month is returned. The names are joined with OR, for example
			// (bucket = 'A' OR bucket = 'B').
			if (checkedFilters.size() > 0 && checkedFilters.size() < 20) {
				for (Iterator<String> iter = checkedFilters.iterator(); iter.hasNext();) {
					sb.append(Media.BUCKET_DISPLAY_NAME);
					sb.append(" = ");
					sb.append(DatabaseUtils.sqlEscapeString(iter.next()));
					if (iter.hasNext()) {
						sb.append(" OR ");
					}
				}

				if (sb.length() > 0) {
					selection += " AND ( ";
					selection += sb.toString();
					selection += " )";
				}
			}

			Cursor cursor = null;
			try {
				cursor = Media.query(contentResolver, Media.EXTERNAL_CONTENT_URI, projection, selection,
						Media.DATE_TAKEN + " DESC");
			} catch (Exception e) {
				// If the filtered query throws, the query is rerun with only the date range.
				ErrorLogger.log(e);
				// retry without the bucket filter
				selection = Media.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(startMillis))
						+ " AND " + Media.DATE_TAKEN + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(endMillis));
				cursor = Media.query(contentResolver, Media.EXTERNAL_CONTENT_URI, projection, selection,
						Media.DATE_TAKEN + " DESC");
			}

			if (cursor != null) {
				MediaItem item;
				int idcol = cursor.getColumnIndex(Images.Media._ID);
				int colPath = cursor.getColumnIndex(Images.Media.DATA);
				int colDate = cursor.getColumnIndex(Images.Media.DATE_TAKEN);
				int colMimeType = cursor.getColumnIndex(Media.MIME_TYPE);

				int i = 0;
				try {
					// Stops early when the load is cancelled; any rows read so far stay in items.
					while (cursor.moveToNext() && !cancelled) {

						String path = cursor.getString(colPath);
						int photoId = cursor.getInt(idcol);
						String strDate = cursor.getString(colDate);
						String mimetype = cursor.getString(colMimeType);
						// The row counts as JPEG when its MIME type ends in "jpeg", for example
						// "image/jpeg"; a null type counts as not JPEG.
						boolean isJpeg = mimetype != null && mimetype.endsWith("jpeg");

						String displayName = "";
						try {
							// DATE_TAKEN is read as a string and parsed as epoch milliseconds. On
							// failure the item keeps an empty date, shown as the unknown-date
							// text.
							Date d = new Date(Long.parseLong(strDate));
							displayName = dateFormat.format(d);
						} catch (Exception e) {
							ErrorLogger.log(e);
						}

						// The index of the row with the requested id becomes the starting page; if
						// no row matches it stays 0.
						if (monthItem.id == photoId) {
							initialPosition = i;
						}

						if (false) {
							item = new MediaItem(photoId, "", path, displayName, isJpeg, new SoftReference<Bitmap>(null));
						} else {
							item = new MediaItem(photoId, "", path, displayName, isJpeg, null);
						}
						items.add(item);
						i++;
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				} catch (OutOfMemoryError e) {
					ErrorLogger.log(e);
					DeviceUtil.requestGc();
				}
				try {
					cursor.close();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}
	}

	static class ProgressHandler extends Handler {
		/**
		 * Held weakly so queued messages do not keep a destroyed activity alive. Messages are
		 * ignored once the activity is gone or finishing.
		 */
		WeakReference<ShowMonthDetailFastActivity> activityRef;

		ProgressHandler(ShowMonthDetailFastActivity activity) {
			activityRef = new WeakReference<ShowMonthDetailFastActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ShowMonthDetailFastActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				try {
					switch (msg.what) {
					case 1:
						if (msg.obj instanceof String) {
							String strZoom = (String) msg.obj;
							if (!TextUtils.isEmpty(strZoom)) {
								activity.setFragmentText(strZoom, msg.arg1);
								activity.setFragmentSelected(true, msg.arg1);
								// Queues message 2, the hide, three seconds after the controls are
								// shown, for the same position.
								sendMessageDelayed(obtainMessage(2, msg.arg1, 0), 3000);
							}
						}
						break;
					case 2:
						activity.setFragmentSelected(false, msg.arg1);
						break;
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}
	}

}
