/*
 * Shows the images of one MediaStore bucket in a swipeable pager, opening at the image whose id
 * came in the launching intent. onCreate checks the intent extras, wires the pager, starts the
 * image loader threads and runs LoadTask. LoadTask's background step fills PhotoPagerAdapter from
 * a MediaStore query, and its finishing step attaches the adapter and jumps to the initial
 * position. Page fragments report zoom and rotation back through the FastLoaderHost callbacks.
 * Zoom text goes through UiHandler to the matching fragment and is hidden again after a delay,
 * while rotations are kept per file path and saved as a preference.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.dalvero.zipperplus.photocalendar.fastloader.FastLoaderHost;
import org.dalvero.zipperplus.photocalendar.fastloader.GalleryViewPager;
import org.dalvero.zipperplus.photocalendar.fastloader.ImageDetailFragment;
import org.dalvero.zipperplus.photocalendar.fastloader.ImageLoaderThread;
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

public class ShowAlbumDetailFastActivity extends BaseShowDetailFastActivity implements DialogInterface.OnCancelListener, View.OnClickListener, FastLoaderHost {
	private String bucketName;
	private long minTime;
	private long maxTime;
	/**
	 * Media id of the image to open first; only its mediaId is copied into initialItem, which
	 * loadPhotos compares against each row.
	 */
	private int startItemId;
	/**
	 * Longest image edge passed to every ImageLoaderThread; onCreate raises it from 1024 to 1600
	 * when more than 50 MB of memory is available.
	 */
	private int maxImageSize = 1024;
	private GalleryViewPager viewPager;
	/**
	 * Stays null until LoadTask.onPreExecute creates it, so callers such as getPageFragment and
	 * onRotationChanged check for null first.
	 */
	public PhotoPagerAdapter pagerAdapter;
	private PhotoItem initialItem;
	private ProgressDialog progressDialog;
	private LoadTask loadTask;

	private TextView infoText;
	private TextView pageText;
	private CustomHiddenMenuImageView hiddenMenuButton;

	/**
	 * Path and JPEG flag of the page last selected in the pager; the options menu reads them to
	 * decide which note actions to show and which file to act on.
	 */
	private String currentFilePath;
	private boolean isJpeg;

	/**
	 * Holds the activity only weakly, so delayed messages can't keep a finished activity alive.
	 * Message 1 carries zoom text in obj and the page position in arg1; message 2 hides that
	 * page's controls.
	 */
	static class UiHandler extends Handler {
		WeakReference<ShowAlbumDetailFastActivity> activityRef;

		UiHandler(ShowAlbumDetailFastActivity activity) {
			activityRef = new WeakReference<ShowAlbumDetailFastActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ShowAlbumDetailFastActivity activity = activityRef.get();
			if (activity != null) {
				// Skips messages that arrive after finish(), when the fragments may already be
				// gone.
				if (!activity.isFinishing()) {
					try {
						switch (msg.what) {
							case 1: {
								if (msg.obj instanceof String) {
									String message = (String) msg.obj;
									if (!TextUtils.isEmpty(message)) {
										activity.setPageMessage(message, msg.arg1);
										activity.setPageInfoVisible(true, msg.arg1);

										// 고정된 시간이후에 hide 시킨다.
										Message newMsg = obtainMessage(2, msg.arg1, 0);
										sendMessageDelayed(newMsg, 3000);
									}
								}
								break;
							}
							case 2:
								activity.setPageInfoVisible(false, msg.arg1);
								break;
						}
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			}
		}
	}

	private UiHandler uiHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each extra is required: if the bucket name, start time, end time or ID is missing, the
		// activity finishes before any layout is set.
		Bundle b = getIntent().getExtras();
		if (!b.containsKey("Bucket Name")) {
			finish();
			return;
		}
		bucketName = b.getString("Bucket Name");

		long nMinTime = 0;
		long nMaxTime = 0;
		int nStartItemId = 0;

		if (!b.containsKey("Start Time")) {
			finish();
			return;
		}
		String strMinTime = b.getString("Start Time");
		if (!b.containsKey("End Time")) {
			finish();
			return;
		}
		String strMaxTime = b.getString("End Time");
		if (!b.containsKey("ID")) {
			finish();
			return;
		}
		String strStartItemId = b.getString("ID");

		try {
			nMinTime = Long.parseLong(strMinTime);
			nMaxTime = Long.parseLong(strMaxTime);
			nStartItemId = Integer.parseInt(strStartItemId);
			// The two times are stored in order whichever way they arrive; for example, a start of
			// 500 and an end of 200 give minTime 200 and maxTime 500.
			minTime = Math.min(nMinTime, nMaxTime);
			maxTime = Math.max(nMinTime, nMaxTime);
			startItemId = nStartItemId;
			initialItem = new PhotoItem(startItemId, "", "", "", false, null);
		} catch (Exception e) {
			ErrorLogger.log(e);
			finish();
			return;
		}

		setContentView(R.layout.show_album_detailpage_fast);

		viewPager = (GalleryViewPager) findViewById(R.id.gallery);
		overlayView = (ViewGroup) findViewById(R.id.pageInfoLayout);
		infoText = (TextView) findViewById(R.id.infoTv);
		pageText = (TextView) findViewById(R.id.pageTv);

		// set colors
		infoText.setTextColor(ColorUtils.getThemeAccentColor(this));

		hiddenMenuButton = (CustomHiddenMenuImageView) findViewById(R.id.hiddenMenuButton);
		hiddenMenuButton.setOnClickListener(this);
		// The margin animation runs only when the layout has not hidden the button.
		if (hiddenMenuButton.getVisibility() != View.GONE) {
			int mtop = (int) DisplayUtil.dpToPx(this, 30f);
			hiddenMenuButton.animateTopMargin(mtop);
		}

		viewPager.setContainer(this);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// getPhotoItem returns null for an out-of-range position, so the text is updated
				// only for a real page.
				PhotoItem item = (PhotoItem) pagerAdapter.getPhotoItem(position);
				if (item != null) {
					if (TextUtils.isEmpty(item.dateText)) {
						infoText.setText(getString(R.string.ph_album_unknown_date));
					} else {
						infoText.setText(item.dateText);
					}
					// Shows the 1-based page number over the total; for example, position 2 of 10
					// photos reads "( 3/10 )".
					pageText.setText("( " + (position + 1) + "/" + pagerAdapter.getCount() + " )");
					currentFilePath = item.filePath;
					// The options menu reads this flag in onPrepareOptionsMenu to show or hide the
					// note items for the newly selected page.
					isJpeg = item.isJpeg;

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

		// start loader threads
		maxImageSize = 1024;
		if (ImageViewerApp.getInstance() != null && DeviceUtil.getAvailableMemoryMb(ImageViewerApp.getInstance()) > 50) {
			maxImageSize = 1600;
		}
		// Fills every slot of loaderThreads before any fragment can ask nextLoader for one, so
		// nextLoader never returns null while the activity is alive.
		for (int i = 0; i < loaderThreads.length; i++) {
			loaderThreads[i] = new ImageLoaderThread(this, maxImageSize);
			loaderThreads[i].start();
		}

		// The spinner dialog is not cancelable; it goes away in onLoadFinished or cancelLoading.
		loadTask = new LoadTask();
		loadTask.startTask(new Void[] { null });
		showProgressDialog(getString(R.string.msg_wait_a_moment));

		uiHandler = new UiHandler(this);

		// Reads the last rotation saved by onRotationChanged, keeping the current value as the
		// default.
		screenRotation = PreferenceStore.getInt3(this, "pref_screen_rotate_key", screenRotation);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
		// Teardown order: stop the photo query, shut down the loader threads, then drop pending
		// zoom messages. Nulling uiHandler makes onZoomChanged ignore any later zoom reports.
		if (loadTask != null) {
			loadTask.cancelLoading();
		}
		if (loaderThreads != null) {
			for (int i = 0; i < loaderThreads.length; i++) {
				if (loaderThreads[i] != null) {
					loaderThreads[i].shutdown(false);
				}
			}
		}
		if (uiHandler != null) {
			uiHandler.removeMessages(1);
			uiHandler.removeMessages(2);
		}
		uiHandler = null;
	}

	/**
	 * Two cancel flags exist: its own cancelled field and the task's isCancelled(). cancelLoading
	 * sets both and also stops the adapter's cursor loop.
	 */
	class LoadTask extends CommonTask {
		boolean cancelled = false;

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoadFinished((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!cancelled) {
				pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
			}
		}

		protected Void loadInBackground(Void... params) {
			if (!cancelled) {
				pagerAdapter.loadPhotos();
			}
			return null;
		}

		protected void onLoadFinished(Void param) {
			super.onPostExecute(param);
			// The dialog is dismissed even when loading was cancelled; the adapter is attached
			// only if neither cancel flag is set.
			dismissProgressDialog();
			if (!cancelled && !isCancelled()) {
				viewPager.setAdapter(pagerAdapter);
				// Keeps two pages on each side of the current one alive, so neighbouring images
				// stay loaded while swiping.
				viewPager.setOffscreenPageLimit(2);
				viewPager.setCurrentItem(pagerAdapter.initialPosition);
			}
		}

		public void cancelLoading() {
			if (!cancelled) {
				cancelled = true;
				if (pagerAdapter != null) {
					pagerAdapter.cancelled = true;
				}
				// Passing false lets a running query finish its current row; the loop stops
				// because pagerAdapter.cancelled is checked for every row.
				cancel(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							dismissProgressDialog();
						}
					}
				});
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
		// The note items are shown only when the selected page is a JPEG; file info is always
		// offered.
		menu.findItem(R.id.menu_shownote).setVisible(isJpeg);
		menu.findItem(R.id.menu_editnote).setVisible(isJpeg);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_fileinfo: {
				if (!TextUtils.isEmpty(currentFilePath)) {
					PhotoAlbumNotes.showFileDetail(this, currentFilePath);
				}
				break;
			}
			case R.id.menu_editnote: {
				if (!TextUtils.isEmpty(currentFilePath)) {
					PhotoAlbumNotes.editNote(this, currentFilePath);
				}
				break;
			}
			case R.id.menu_shownote: {
				if (!TextUtils.isEmpty(currentFilePath)) {
					PhotoAlbumNotes.showNoteInfo(this, currentFilePath);
				}
				break;
			}
		}
		return true;
	}

	private void showProgressDialog(String msg) {
		// Creates a dialog only when none is showing, so repeated calls never stack dialogs;
		// dismissProgressDialog resets the field so a later call can show one again.
		if (progressDialog == null) {
			progressDialog = ProgressDialogs.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(this);
			progressDialog.show();
		}
	}

	private void dismissProgressDialog() {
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
		if (hiddenMenuButton == v) {
			try {
				// Exceptions and Errors from the vibration or the menu-key call are both logged,
				// so a failure there never escapes the click handler.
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

	private class PhotoItem {
		public int mediaId;
		public String title;
		public String filePath;
		public String dateText;
		public boolean isJpeg;
		public SoftReference<Bitmap> thumbnailRef;

		public PhotoItem(int mediaId, String title, String filePath, String dateText, boolean isJpeg, SoftReference<Bitmap> thumbnailRef) {
			super();
			this.mediaId = mediaId;
			this.title = title;
			this.filePath = filePath;
			this.dateText = dateText;
			this.isJpeg = isJpeg;
			this.thumbnailRef = thumbnailRef;
		}
	}

	/**
	 * The state-saving pager adapter destroys off-screen fragments. Rotations are therefore kept
	 * by file path in rotationByPath, and live fragments are tracked by position in
	 * cachedFragments so the zoom handler can reach them.
	 */
	private class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		public ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
		public boolean cancelled = false;
		public int initialPosition = 0;

		private SparseArray<Fragment> cachedFragments = new SparseArray<Fragment>();
		private HashMap<String, Integer> rotationByPath = new HashMap<String, Integer>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		public Object getPhotoItem(int position) {
			if (position >= 0 && position < getCount()) {
				return photos.get(position);
			} else {
				return null;
			}
		}

		@Override
		public Fragment getItem(int position) {
			// -1 is passed when no rotation has been recorded for this file.
			int rotation = -1;
			Integer lastRotation = rotationByPath.get(photos.get(position).filePath);
			if (lastRotation != null) {
				rotation = lastRotation;
			}
			return ImageDetailFragment.newInstance(ShowAlbumDetailFastActivity.this, photos.get(position).filePath, position, rotation);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			// Records the fragment the base class returns, whether new or restored, so
			// getCachedFragment matches what the pager shows.
			cachedFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			cachedFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		public Fragment getCachedFragment(int position) {
			return cachedFragments.get(position);
		}

		public void setRotationFor(int rotation, int position) {
			// Positions outside the photo list are ignored, so a late report from a stale fragment
			// can't throw.
			if (position >= 0 && position < photos.size()) {
				rotationByPath.put(photos.get(position).filePath, rotation);
			}
		}

		public void loadPhotos() {
			photos.clear();

			ContentResolver cr = getContentResolver();
			String[] projections = new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE };

			// The bucket name goes through sqlEscapeString, so quotes in a folder name can't break
			// the selection; rows come newest first by DATE_TAKEN.
			String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = " + DatabaseUtils.sqlEscapeString(bucketName);

			Cursor c = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projections, selection, MediaStore.Images.Media.DATE_TAKEN
					+ " DESC");
			if (c != null) {
				int columnMediaId = c.getColumnIndex(MediaStore.Images.Media._ID);
				int columnPath = c.getColumnIndex(MediaStore.Images.Media.DATA);
				int columnDate = c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
				int columnMimeType = c.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
				try {
					int index = 0;
					// Cancellation is checked once per row. An exception or OutOfMemoryError ends
					// the loop but keeps the photos already added, and the cursor is still closed
					// below.
					while (c.moveToNext() && !cancelled) {
						String path = c.getString(columnPath);
						int mediaId = c.getInt(columnMediaId);
						String date = c.getString(columnDate);
						String mimeType = c.getString(columnMimeType);
						// Only a MIME type ending in "jpeg" counts as JPEG, for example
						// "image/jpeg"; a null type counts as not JPEG.
						boolean isJpeg = mimeType != null && mimeType.endsWith("jpeg");

						String dateText = "";
						try {
							// DATE_TAKEN is read as epoch milliseconds. An empty or non-numeric
							// value is logged and leaves dateText empty, which onPageSelected
							// shows as an unknown date.
							Date pDate = new Date(Long.parseLong(date));
							dateText = dateFormat.format(pDate);
						} catch (Exception e1) {
							ErrorLogger.log(e1);
						}
						// If no row matches the requested id, initialPosition stays 0 and the
						// pager opens at the newest photo.
						if (initialItem.mediaId == mediaId) {
							initialPosition = index;
						}
						PhotoItem item = null;
						if (item != null) {
							item = new PhotoItem(mediaId, "", path, dateText, isJpeg, new SoftReference<Bitmap>(null));
						} else {
							item = new PhotoItem(mediaId, "", path, dateText, isJpeg, null);
						}
						photos.add(item);
						index++;
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				} catch (OutOfMemoryError e) {
					ErrorLogger.log(e);
					DeviceUtil.requestGc();
				}

				try {
					c.close();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}
	}

	// image loader thread
	private ImageLoaderThread[] loaderThreads = new ImageLoaderThread[3];
	private int nextLoaderIndex = 0;

	@Override
	public ImageLoaderThread nextLoader() {
		// Hands out the three loader threads in turn (0, 1, 2, then 0 again). The lock keeps
		// concurrent callers from reading or moving the index at the same time.
		synchronized (this) {
			if (nextLoaderIndex >= loaderThreads.length)
				nextLoaderIndex = 0;
			return loaderThreads[nextLoaderIndex++];
		}
	}

	/*
	 * show zoom text on view
	 */
	private ImageDetailFragment getPageFragment(int position) {
		ImageDetailFragment f = null;
		try {
			if (pagerAdapter != null) {
				// The cast assumes every page fragment is an ImageDetailFragment, which getItem
				// ensures. A position that isn't currently alive gives null.
				f = (ImageDetailFragment) pagerAdapter.getCachedFragment(position);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return f;
	}

	private void setPageInfoVisible(boolean visibleFlag, int position) {
		// Removing the pending hide first means a show can't be cancelled by an older timer.
		uiHandler.removeMessages(2);
		ImageDetailFragment f = getPageFragment(position);
		if (f != null) {
			f.setControlsVisible(visibleFlag);
		}
	}

	private void setPageMessage(String msg, int position) {
		ImageDetailFragment f = getPageFragment(position);
		if (f != null) {
			f.setZoomText(msg);
		}
	}

	/**
	 * fragment에서 zoom 비율을 보내준다.
	 */
	@Override
	public void onZoomChanged(float zoom, int position) {
		// Drops queued show and hide messages so only the newest zoom is displayed.
		if (uiHandler != null) {
			uiHandler.removeMessages(1);
			uiHandler.removeMessages(2);

			// Rounds the zoom to the nearest tenth for non-negative values; for example, 1.26
			// gives (int)(10 × 1.31) = 13, which is shown as "x1.3".
			int irZoom = (int) (10.0 * (0.05 + zoom));
			float fZoom = irZoom / 10f;
			Message msg = uiHandler.obtainMessage(1, "x" + fZoom);
			msg.arg1 = position;
			uiHandler.sendMessage(msg);
		}
	}

	private int screenRotation = 0;

	@Override
	public void onRotationChanged(int rotation, int position) {
		// The rotation is both saved as a global preference and recorded for this page's file, so
		// a recreated fragment for the same file gets it back through getItem.
		screenRotation = rotation;
		// save preference
		PreferenceStore.setInt(this, "pref_screen_rotate_key", screenRotation);
		if (pagerAdapter != null) {
			pagerAdapter.setRotationFor(rotation, position);
		}
	}
}
