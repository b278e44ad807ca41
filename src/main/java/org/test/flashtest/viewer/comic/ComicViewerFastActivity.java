/*
 * Displays the pages of a comic, either a folder of images or an archive, in a swipeable pager,
 * and remembers for each file where reading stopped. Opening a path runs LoadComicTask. Its
 * background half, loadComic, picks a ComicSource by file extension and opens it. Its UI half
 * builds a PageAdapter, chooses the start page and records the file in the history table. Page
 * fragments fetch images through getLoader and getDecoder, which spread the work over three loader
 * threads. Button, image-view and auto-page turns go through goToNextPage or goToPreviousPage
 * under pageLock, and SaveHistoryTask writes currentPagePath back before another file is opened or
 * the viewer closes on Back.
 */
package org.test.flashtest.viewer.comic;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import dranoto.utils.ImageUtils;

import org.dalvero.zippertools.R;
import org.json.JSONObject;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.entries.NameIndexPair;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.tutorial.OutsideTouchListener;
import org.test.flashtest.tutorial.TutorialPopup;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.viewer.comic.archive.ArchivePageSource;
import org.test.flashtest.viewer.comic.archive.ComicSource;
import org.test.flashtest.viewer.comic.archive.EggComicSource;
import org.test.flashtest.viewer.comic.archive.FolderComicSource;
import org.test.flashtest.viewer.comic.archive.ZipComicSource;
import org.test.flashtest.viewer.comic.archive.ZipPageSource;
import org.test.flashtest.viewer.comic.control.AutoRepeatButtonLayout;
import org.test.flashtest.viewer.comic.db.ComicHistoryDialog;
import org.test.flashtest.viewer.comic.db.HistoryEntry;
import org.test.flashtest.viewer.comic.db.HistoryTable;
import org.test.flashtest.viewer.comic.imgfastloader.GalleryViewPager;
import org.test.flashtest.viewer.comic.imgfastloader.ImageFragment;
import org.test.flashtest.viewer.comic.imgfastloader.ImageLoaderHost;
import org.test.flashtest.viewer.comic.imgfastloader.ImageLoaderThread;
import org.test.flashtest.viewer.text.LongText.control.CustomHiddenMenuImageView;

public class ComicViewerFastActivity extends GalaxyMenuAppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, ViewTouchImage.PageMoveListener, ImageLoaderHost {

	/**
	 * Polls once a second and, while the activity is resumed, posts message 0 to viewerHandler
	 * once autoMoveSeconds have passed since lastPageTime; the handler does the turn on the UI
	 * thread and resets lastPageTime. Example: with autoMoveSeconds 5 and a page shown at time t,
	 * the turn fires at the first poll after t+5000 ms, so 5 to 6 s later.
	 */
	class AutoPageThread extends Thread {
		/**
		 * Cleared by stopAutoPage to end the loop; the thread then exits after its current sleep,
		 * within about a second.
		 */
		public boolean running = false;

		public void startAutoPage() {
			running = true;
			// A Thread can be started only once, so startAutoMove builds a new AutoPageThread for
			// every start instead of reusing one.
			this.start();
		}

		public void stopAutoPage() {
			running = false;
		}

		@Override
		public void run() {
			try {
				while (running) {
					if (resumed) {
						long diff = System.currentTimeMillis() - lastPageTime;
						if (diff > autoMoveSeconds * 1000) {
							// Dropping any queued turn first keeps at most one message 0 waiting,
							// so a busy UI thread does not receive a burst of turns.
							viewerHandler.removeMessages(0);
							viewerHandler.sendEmptyMessage(0);
						}
					}
					// Rechecked so a stop that arrives during the poll skips the last sleep.
					if (running) {
						Thread.sleep(1000);
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * Serves one ImageFragment per page of pageSource and keeps the live ones in fragments, keyed
	 * by position, so the activity can reach the view of the page on screen. onComicLoaded builds
	 * a new adapter for every load.
	 */
	public class PageAdapter extends FragmentStatePagerAdapter {
		public boolean autoMoveEnabled = false;
		/**
		 * Start page chosen by onComicLoaded or goToPage; the delayed check in onComicLoaded
		 * compares it with the pager's current item.
		 */
		public int currentPosition = 0;
		/**
		 * Filled in getItem and emptied in destroyItem, so it holds only fragments the pager still
		 * keeps.
		 */
		private SparseArray<Fragment> fragments = new SparseArray<Fragment>();
		/**
		 * Raised by loadComic and refreshPages; the next getCount consumes it and tells the pager
		 * that the data changed.
		 */
		private AtomicBoolean refreshPending = new AtomicBoolean(false);

		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The flag is cleared before notifyDataSetChanged because the pager calls getCount
			// again while it handles the change; with the flag still set, that nested call would
			// start another notification.
			if (refreshPending.get()) {
				refreshPending.set(false);
				try {
					notifyDataSetChanged();
				} catch (IllegalStateException e) {
					ErrorLogger.log(e);
				}
			}

			// Zero while no source is open, which gives the pager an empty list while loadComic
			// has pageSource set to null.
			return pageSource != null ? pageSource.getPageCount() : 0;
		}

		/**
		 * Creates the fragment from the page's entry name, its position and the current zoomOpt,
		 * and registers it for getFragmentAt; needs pageSource to be non-null.
		 */
		@Override
		public Fragment getItem(int pos) {
			ImageFragment fragment = ImageFragment.newInstance(ComicViewerFastActivity.this, pageSource.getEntryName(pos), pos, zoomOpt);
			fragments.put(pos, fragment);
			return fragment;
		}

		/**
		 * Returning POSITION_NONE for a fragment whose page the source no longer has cached makes
		 * the pager destroy and rebuild it on the next notifyDataSetChanged; other objects keep
		 * the default result, which leaves them in place.
		 */
		@Override
		public int getItemPosition(Object object) {
			if (object instanceof ImageFragment) {
				ImageFragment fragment = (ImageFragment) object;
				if (fragment != null && pageSource != null && !pageSource.isPageCached(fragment.position)) {
					return POSITION_NONE;
				}
			}
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			return fragment;
		}

		/**
		 * Removes the entry before the pager releases the fragment, so getFragmentAt stops
		 * returning it.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			fragments.remove(position);
			super.destroyItem(container, position, object);
		}

		/**
		 * Returns null for positions the pager has not created yet or has already destroyed;
		 * updatePageView checks for that.
		 */
		public Fragment getFragmentAt(int position) {
			return fragments.get(position);
		}

		/**
		 * Pushes a zoom mode to the active view of every live fragment. Fragments created later by
		 * getItem read the activity's zoomOpt instead. Any failure, such as a fragment of another
		 * class, is logged and ends the loop.
		 */
		public void updateZoomOpt(int zoomOpt) {
			try {
				for (int i = 0; i < fragments.size(); i++) {
					// fragments are keyed by page position, so walk them by index
					ImageFragment fragment = (ImageFragment) fragments.valueAt(i);
					if (fragment.getActiveView() != null) {
						fragment.getActiveView().setImageZoomOpt(zoomOpt);
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		public void setRefreshPending(boolean refreshPending) {
			this.refreshPending.set(refreshPending);
		}

		/**
		 * Marks a refresh for the next getCount and notifies the pager at once, so fragments whose
		 * pages are no longer cached are rebuilt through getItemPosition.
		 */
		public void refreshPages() {
			refreshPending.set(true);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Rejects a keystroke that would turn the field's text into a number outside the range;
	 * returning null keeps the typed text, and returning an empty string drops it. Example with 1
	 * and 50: field "5" plus typed "0" gives 50 and is kept, while "5" plus "1" gives 51 and is
	 * dropped.
	 */
	class NumberRangeFilter implements InputFilter {
		private int minValue, maxValue;

		public NumberRangeFilter(String min, String max) {
			this.minValue = Integer.parseInt(min);
			this.maxValue = Integer.parseInt(max);
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(dest.toString());
				sb.append(source.toString());
				// Text that does not parse, such as a lone minus sign, throws here and falls
				// through to the rejection.
				int input = Integer.parseInt(sb.toString());
				if (isInRange(minValue, maxValue, input)) {
					return null;
				}
			} catch (NumberFormatException nfe) {
			}
			return ""; // doesn't allow
		}

		/**
		 * Accepts c between a and b in either order, so the bounds may be passed reversed.
		 */
		private boolean isInRange(int a, int b, int c) {
			return b > a ? c >= a && c <= b : c >= b && c <= a;
		}
	}

	/**
	 * Writes the page being read into the history row of file, as JSON under json_last_open_loc;
	 * loadComic reads that key back to restore the position. It only updates an existing row,
	 * which onComicLoaded inserts when a comic opens, so a file without a row gets nothing.
	 */
	class SaveHistoryTask extends CommonTask<Void, Void, Void> {
		private File file;
		private String lastOpenLocation;
		private int sourceType;
		/**
		 * True when the save is part of closing: Back passes true so the activity finishes only
		 * after the row is written.
		 */
		private boolean finishAfterSave = false;

		public SaveHistoryTask(File file, String lastOpenLocation, int sourceType, boolean finishAfterSave) {
			this.file = file;
			this.lastOpenLocation = lastOpenLocation;
			this.sourceType = sourceType;
			this.finishAfterSave = finishAfterSave;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return saveHistory(params);
		}

		protected Void saveHistory(Void... params) {
			try {
				if (file != null && file.exists() && StringUtils.isNotEmpty(lastOpenLocation)) {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("json_last_open_loc", lastOpenLocation);
					HistoryTable table = new HistoryTable(ImageViewerApp.comicDatabase);
					int[] id = new int[1];
					if (table.findIdByPath(file.getAbsolutePath(), id))
						table.update(id[0], sourceType, file.getAbsolutePath(), file.lastModified(), file.length(), jsonObj.toString());
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onHistorySaved(result);
		}

		protected void onHistorySaved(Void result) {
			super.onPostExecute(result);
			// finish runs only after saveHistory has returned, so the write is over before the
			// activity closes, even when it failed and was only logged.
			if (finishAfterSave) {
				finish();
			}
		}

	}

	/**
	 * Opens currentFile off the UI thread, then wires a new PageAdapter and picks the start page
	 * on the UI thread. progressLayout is shown from onPreExecute until onComicLoaded.
	 */
	private class LoadComicTask extends CommonTask<Void, Void, Void> {
		/**
		 * True from onPreExecute until the adapter is set in onComicLoaded or cancelLoad runs;
		 * startLoadComic, onDestroy and Back cancel only a task that reports loading.
		 */
		private boolean loading;

		@Override
		protected Void doInBackground(Void... params) {
			return loadPages(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onComicLoaded(result);
		}

		public LoadComicTask() {
		}

		/**
		 * Tells the current source to cancel its work, then cancels the task; if onComicLoaded
		 * still runs, its isCancelled check skips the page setup.
		 */
		public void cancelLoad() {
			loading = false;
			try {
				if (pageSource != null) {
					pageSource.cancel();
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			super.cancel(false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressLayout.setVisibility(View.VISIBLE);
			loading = true;
		}

		protected Void loadPages(Void... params) {
			// open file
			loadComic();
			return null;
		}

		protected void onComicLoaded(Void result) {
			super.onPostExecute(result);
			// When the activity closes during a load, there is no spinner change and no new
			// adapter.
			if (isFinishing()) {
				return;
			}
			progressLayout.setVisibility(View.GONE);

			if (isCancelled()) {
				return;
			}

			// A fresh adapter per load drops the previous comic's fragments; an offscreen limit of
			// 2 keeps two pages on each side of the current one alive.
			pageAdapter = new PageAdapter(getSupportFragmentManager());
			galleryPager.setAdapter(pageAdapter);
			galleryPager.setOffscreenPageLimit(2);
			loading = false;

			int startPage = 0;
			if (pageSource.getPageCount() > 0) {
				pageTextView.setVisibility(View.VISIBLE);
				showPageNumber();

				// For a folder, the start page is the index of currentFile, which loadComic has
				// turned from a directory into its first image; for an archive it is the first
				// entry. Example: opening the third image of a folder directly starts at index 2.
				if (sourceType == TYPE_FOLDER) {
					currentPagePath = currentFile.getAbsolutePath();
					startPage = pageSource.indexOf(currentPagePath);
				} else {
					currentPagePath = pageSource.getEntryName(0);
					startPage = 0;
				}

				// A saved location found in the new source overrides the start page and shows a
				// toast; one the source no longer holds (indexOf below zero) is ignored without a
				// toast.
				if (restoreLastPosition) {
					if (StringUtils.isNotEmpty(savedLastLocation)) {
						int pos = pageSource.indexOf(savedLastLocation);
						if (pos >= 0) {
							currentPagePath = savedLastLocation;
							startPage = pos;
							ToastUtil.showToastResWithDuration(ComicViewerFastActivity.this, R.string.move_lastpos_automatically_when_open, Toast.LENGTH_SHORT);
						}
					}
				}
				pageAdapter.currentPosition = startPage;
				galleryPager.setCurrentItem(pageAdapter.currentPosition);
				// The fragment may not exist right after setCurrentItem, so it is looked up 1.5 s
				// later; if the pager is no longer on the start page by then, this step is
				// skipped.
				galleryPager.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							try {
								if (pageAdapter == null) {
									return;
								}

								if (pageAdapter.currentPosition == galleryPager.getCurrentItem()) {
									updatePageView(pageAdapter.currentPosition);
								}
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
						}
					}
				}, 1500);

				try {
					// save history
					HistoryTable table = new HistoryTable(ImageViewerApp.comicDatabase);
					// Trimming runs once per activity instance, on the first load with pages, not
					// on every file opened.
					if (!historySaved) {
						historySaved = true;
						table.trimToLimit();
					}
					// The row is written with empty JSON, which clears the stored location.
					// loadComic has already read it into savedLastLocation, and SaveHistoryTask
					// writes the new one when the reader leaves the file.
					int[] id = new int[1];
					if (table.findIdByPath(currentFile.getAbsolutePath(), id))
						table.update(id[0], sourceType, currentFile.getAbsolutePath(), currentFile.lastModified(), currentFile.length(), "");
					else
						table.insert(sourceType, currentFile.getAbsolutePath(), currentFile.lastModified(), currentFile.length(), "");
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
				// With the preference on, auto-paging starts again for each comic that opens with
				// pages.
				if (autoMoveEnabled) {
					startAutoMove();
				}
			} else {
				pageTextView.setVisibility(View.INVISIBLE);
				showToast(getString(R.string.msg_imgfile_not_exist));
			}
		}

		public boolean isLoading() {
			return loading;
		}
	}

	/**
	 * Runs the auto-page turn for message 0 from AutoPageThread on the UI thread. It reaches the
	 * activity only through a WeakReference, so queued messages do not keep a destroyed activity
	 * alive, and it ignores messages once the activity is finishing.
	 */
	static class ViewerHandler extends Handler {
		WeakReference<ComicViewerFastActivity> activityRef;

		ViewerHandler(ComicViewerFastActivity activity) {
			activityRef = new WeakReference<ComicViewerFastActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ComicViewerFastActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				if (msg.what == 0) {
					if (activity.isFinishing()) {
						return;
					}
					// startLoadComic resets lastPageTime to 0, so no turn happens until a page
					// selection or a finished turn stores a real time. AutoPageThread, measuring
					// from 0, keeps posting in the meantime, and each message is dropped here.
					if (activity.lastPageTime == 0) {
						return;
					}
					try {
						// With no pages or no current view the thread is stopped rather than
						// polled again; onComicLoaded or the auto-page dialog starts it anew.
						if (activity.pageSource == null || activity.pageSource.getPageCount() == 0) {
							activity.stopAutoMove();
							return;
						}
						if (activity.currentImageView == null) {
							activity.stopAutoMove();
							return;
						}

						// readDirection 0 goes forward and 1 backward. Either way, it first moves
						// within the current image view when that view reports it can, and turns
						// the page only when it cannot.
						if (activity.readDirection == 0) {
							if (activity.pageSource.getPageCount() > activity.pageSource.indexOf(activity.currentPagePath)) {
								if (activity.currentImageView.canMoveNext()) {
									activity.currentImageView.moveNext();
								} else {
									activity.goToNextPage();
								}
							}
						} else {
							// Going backward does nothing once the current page is at index 0.
							boolean canMove = activity.pageSource.indexOf(activity.currentPagePath) > 0;
							if (canMove) {
								if (activity.currentImageView.canMovePrevious()) {
									activity.currentImageView.movePrevious();
								} else {
									activity.goToPreviousPage();
								}
							}
						}
						// Reset after every attempt, including one that moved nothing, so the next
						// attempt waits another autoMoveSeconds.
						activity.lastPageTime = System.currentTimeMillis();
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			}
		}
	}

	/**
	 * Source kinds passed to createPageSource and stored in sourceType and in each history row.
	 */
	public final int TYPE_FOLDER = 1;

	public final int TYPE_ZIP = 2;
	public final int TYPE_ARCHIVE = 3;
	public final int TYPE_RAR = 4;
	public final int TYPE_EGG = 5;
	/**
	 * Preference keys for the viewer settings read at startup and written from the dialogs.
	 */
	private final String PREF_BRIGHT = "pref_comic_bright";
	private final String PREF_ZOOM_OPT = "pref_comic_zoomopt";
	private final String PREF_ORIENTATION = "pref_comic_orientation";
	private final String PREF_AUTOMOVE_USE = "pref_comic_automove_use";
	private final String PREF_AUTOMOVE_SECONDS = "pref_comic_automove_seconds";

	private final String PREF_READ_DIRECTION = "pref_comic_read_direction";

	private final int TYPE_NONE = 0;
	private final int TYPE_DEFAULT = 1;
	/**
	 * Zoom mode from 0 to 3, pushed to every image view; showZoomDialog lists it in the order 1,
	 * 2, 3, 0.
	 */
	private int zoomOpt = TYPE_DEFAULT;
	/**
	 * Window brightness in percent; applyBrightness divides it by 100 for the window attribute.
	 */
	private int brightness = 0;
	/**
	 * -1 follows the system rotation setting, 0 the sensor, 1 portrait and 2 landscape; see
	 * applyOrientation.
	 */
	private int orientation = -1;
	private boolean autoMoveEnabled = false;
	private int autoMoveSeconds = 5;
	/**
	 * Time of the last page change in milliseconds, used by AutoPageThread; 0 right after a load
	 * starts.
	 */
	private long lastPageTime = 0;
	/**
	 * Set in onResume and cleared in onPause; AutoPageThread posts no turns while it is false.
	 */
	private boolean resumed = false;
	private int readDirection = 0;
	private boolean restoreLastPosition = true;
	private boolean showMenuOnAttach = false;
	private boolean forward = true;
	/**
	 * Becomes true on the first turn through goToNextPage or goToPreviousPage, which clears
	 * controlLayout's dark tint for the rest of the session.
	 */
	private boolean overlayHidden = false;
	private boolean historySaved = false;
	/**
	 * Shared by loadComic on the load thread and the page-turn methods on the UI thread, so a turn
	 * does not run while a load is replacing pageSource and currentPagePath.
	 */
	private Object pageLock = new Object();
	public PageAdapter pageAdapter;
	private GalleryViewPager galleryPager;
	private CustomHiddenMenuImageView hiddenMenuButton;
	/**
	 * Soft references let the VM reclaim these bitmaps under memory pressure.
	 */
	private HashMap<String, SoftReference<Bitmap>> pageCache;
	private int sourceType;
	private TutorialPopup tutorial;
	private Animation fadeAnimation;
	private ViewerHandler viewerHandler;
	private Runnable hidePageNumberTask;
	private boolean tutorialShown = false;
	private AutoPageThread autoPageThread;
	private int bufferSize = 1024;
	private int imageSortMode = 0;
	private LoadComicTask loadTask;
	private AbstractFileComparator browserOptions;
	private File currentFile;
	private boolean backPressPending;
	private long backPressTime;
	private TextView pageTextView;
	private ViewGroup progressLayout;
	private String directoryPath;
	private SaveHistoryTask saveHistoryTask;
	private ArrayList<String> pageList;
	private String savedLastLocation = "";
	private ViewGroup controlLayout;
	private String currentPagePath;
	private AutoRepeatButtonLayout leftButtonLayout;
	private AutoRepeatButtonLayout rightButtonLayout;
	/**
	 * Three decoding threads created and started in onCreate, handed out in turn by getLoader and
	 * stopped in onDestroy.
	 */
	private ImageLoaderThread[] pageLoaders = new ImageLoaderThread[3];
	private ComicSource pageSource;
	/**
	 * Slot that getLoader returns next, guarded by the activity's monitor.
	 */
	private int loaderIndex = 0;
	/**
	 * View of the page on screen, set by updatePageView; the side buttons, the handler and the
	 * brightness dialog act on it.
	 */
	private ViewTouchImage currentImageView;

	/**
	 * Empties the bitmap cache; onDestroy calls it last.
	 */
	public void clearPageCache() {
		pageCache.clear();
	}

	/**
	 * Reads the stored percent, falling back to the window's current value times 100, and writes
	 * it back as a fraction from 0 to 1. Example: 40 gives 0.4, and a stored 0 becomes 0.01 so the
	 * window value is not exactly zero. A window still at its default of -1 (no override) gives
	 * -100 and so -1.0, which leaves the system brightness in charge.
	 */
	private void applyBrightness() {
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		int def = Math.round(layoutParams.screenBrightness * 100);
		brightness = PreferenceStore.getInt3(this, PREF_BRIGHT, def);

		float bright = (float) brightness / 100f;
		if (bright == 0) {
			bright = 0.01f;
		}
		layoutParams.screenBrightness = bright;
		getWindow().setAttributes(layoutParams);
	}

	/**
	 * For -1, if auto-rotate is off (ACCELEROMETER_ROTATION 0), the activity locks to the
	 * orientation it is in now; otherwise it follows the sensor. Values outside -1 to 2 leave the
	 * requested orientation unchanged.
	 */
	private void applyOrientation() {
		switch (orientation) {
			case -1:
				try {
					int ori = android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
					if (ori == 0) {
						Configuration config = getResources().getConfiguration();
						if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
				break;
			case 0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
		}
	}

    /**
     * Clears the old source, builds the reader for the given kind and records the kind in
     * this.sourceType, which onComicLoaded and the history rows read. An unknown kind returns null
     * and leaves sourceType as it was.
     */
    private ComicSource createPageSource(int sourceType) {
        if (pageSource != null) {
            try {
                pageSource.clear();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        ComicSource comicSource = null;
        switch (sourceType) {
            case TYPE_FOLDER:
                comicSource = new FolderComicSource(bufferSize);
                this.sourceType = TYPE_FOLDER;
                break;
            case TYPE_ZIP:
                comicSource = new ZipPageSource(ComicViewerFastActivity.this, bufferSize);
                this.sourceType = TYPE_ZIP;
                break;
            case TYPE_EGG:
                comicSource = new EggComicSource(ComicViewerFastActivity.this, bufferSize);
                this.sourceType = TYPE_EGG;
                break;
            case TYPE_RAR:
                comicSource = new ZipComicSource(bufferSize);
                this.sourceType = TYPE_RAR;
                break;
            case TYPE_ARCHIVE:
                comicSource = new ArchivePageSource(ComicViewerFastActivity.this, bufferSize);
                this.sourceType = TYPE_ARCHIVE;
                break;
        }
        return comicSource;
    }

	/**
	 * Runs under pageLock on the load thread. It resets the current page, reads the saved location
	 * for currentFile, picks a source by extension, falls back to the folder source and opens it.
	 * Example: Vol1.CBZ is lowercased to cbz and gets TYPE_ZIP, while a name with no dot, one
	 * ending in a dot or any other extension gets TYPE_FOLDER. Errors while opening are logged.
	 */
	private void loadComic() {
		synchronized (pageLock) {
			forward = true;
			currentPagePath = "";

			if (!currentFile.exists()) {
				showToast(getString(R.string.msg_file_not_exist));
				return;
			}

			if (pageSource != null) {
				try {
					pageSource.clear();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
			pageSource = null;
			// Raised again after each change to pageSource, so whichever getCount runs next tells
			// the pager the list changed.
			if (pageAdapter != null) {
				pageAdapter.setRefreshPending(true);
			}

			try {
				savedLastLocation = "";
				if (restoreLastPosition) {
					HistoryTable table = new HistoryTable(ImageViewerApp.comicDatabase);
					HistoryEntry entry = table.findByPath(currentFile.getAbsolutePath());
					if (entry != null && StringUtils.isNotEmpty(entry.json)) {
						JSONObject jsonObj = new JSONObject(entry.json);
						savedLastLocation = jsonObj.getString("json_last_open_loc");
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			// Only regular files are checked by extension; a directory gets the folder source.
			if (currentFile.isFile()) {
				String file = currentFile.getName().toLowerCase();
				int pos = file.lastIndexOf('.');
				if ((pos < 0) || (pos >= file.length() - 1)) {
					// invalid
				} else {
					file = file.substring(pos + 1);
					if (file.equals("zip") || file.equals("zipx") || file.equals("cbz") || file.equals("apk")) {
						pageSource = createPageSource(TYPE_ZIP);
					} else if (file.equals("rar") || file.equals("cbr")) {
						pageSource = createPageSource(TYPE_ARCHIVE);
					} else if (file.equals("alz")) {
						pageSource = createPageSource(TYPE_EGG);
					} else if (file.equals("egg")) {
						pageSource = createPageSource(TYPE_EGG);
					}
				}
			}
			if (pageSource == null) {
				pageSource = createPageSource(TYPE_FOLDER);
			}
			if (pageAdapter != null) {
				pageAdapter.setRefreshPending(true);
			}
			try {
				pageSource.setListener(browserOptions);
				pageSource.open(currentFile);
				// A directory is replaced by its first entry, so onComicLoaded starts from that
				// page and later history writes use that file's path.
				if (sourceType == TYPE_FOLDER && currentFile.isDirectory() && pageSource.getPageCount() > 0) {
					currentFile = new File(pageSource.getEntryName(0));
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			if (pageAdapter != null) {
				pageAdapter.setRefreshPending(true);
			}
		}
	}

	/**
	 * Starts a SaveHistoryTask only when position restoring is on, the file still exists, a source
	 * is open and a page path is known. It returns true only when the task has started, which
	 * tells onBackPressed that the task will finish the activity.
	 */
	private boolean startSaveHistory(boolean finishAfterSave) {
		if (restoreLastPosition) {
			try {
				if (currentFile != null && currentFile.exists()) {
					if (pageSource != null && StringUtils.isNotEmpty(currentPagePath)) {
						saveHistoryTask = new SaveHistoryTask(currentFile, currentPagePath, sourceType, finishAfterSave);
						saveHistoryTask.startTask(new Void[] { null });
						return true;
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		return false;
	}

	/**
	 * Cancels a load still in progress, starts a new one and zeroes lastPageTime so auto-paging
	 * waits for the new comic; synchronized so two quick opens cannot both see the old task.
	 */
	private synchronized void startLoadComic() {
		if (loadTask != null) {
			if (loadTask.isLoading())
				loadTask.cancelLoad();
		}
		loadTask = new LoadComicTask();
		loadTask.startTask(new Void[] { null });
		lastPageTime = 0;
	}

	/**
	 * When onCreate had nothing to open, the options menu opens here, once the window exists, so a
	 * file can be picked.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (showMenuOnAttach) {
			try {
				openOptionsMenu();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	/**
	 * The tutorial check runs on the first focus gain of this instance only; tutorialShown is set
	 * before showing, so a failure is not retried.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			try {
				if (isFinishing()) {
					return;
				}
				if (!tutorialShown) {
					tutorialShown = true;
					View rootView = getWindow().getDecorView().getRootView();
					if (rootView != null) {
						if (TutorialPopup.shouldShow(this, 8)) {
							if (tutorial == null) {
								tutorial = new TutorialPopup(this, 8);
								tutorial.setOutsideTouchListener(new OutsideTouchListener() {
									@Override
									public void onOutsideTouch() {
										// Touching outside the popup closes it and drops the
										// reference.
										tutorial.dismiss();
										tutorial = null;
									}
								});
							}
							if (!tutorial.isShown()) {
								tutorial.show(rootView);
							}
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * Tears down in this order: preference listener, repeating buttons, running load, the three
	 * loader threads, queued auto-page messages and the thread, the page-number fade, then the
	 * source and the bitmap cache.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

		leftButtonLayout.stopRepeating();
		rightButtonLayout.stopRepeating();
		if (loadTask != null) {
			if (loadTask.isLoading())
				loadTask.cancelLoad();
			loadTask = null;
		}

		if (pageLoaders != null) {
			for (int i = 0; i < pageLoaders.length; i++) {
				pageLoaders[i].stop(false);
			}
		}

		viewerHandler.removeMessages(0);

		stopAutoMove();
		hidePageNumber();
		try {
			if (pageSource != null) {
				pageSource.clear();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		clearPageCache();
	}

	/**
	 * Any key other than Back cancels a pending first Back press, so closing needs two Back
	 * presses in a row.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			backPressPending = false;
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Two Back presses within 2000 ms close the viewer. Example: a first press at t sets
	 * backPressPending and shows a hint. A second press before t+2000 cancels the load and saves
	 * history, and the save task finishes the activity. A second press after that clears the flag
	 * and falls through to start a new two-press window.
	 */
	@Override
	public void onBackPressed() {
		// double check back press
		if (backPressPending) {
			long gap = backPressTime + 2000;
			long now = System.currentTimeMillis();
			if (gap > now) {
				try {
					if (loadTask != null) {
						if (loadTask.isLoading()) {
							loadTask.cancelLoad();
						}
						loadTask = null;
					}
					// When no save starts, for instance with position restoring off, the default
					// Back handling closes the activity here.
					if (startSaveHistory(true)) {
						// save history will terminate
						return;
					}
					super.onBackPressed();
				} catch (Exception e) {
					// Errors are logged only when the app's animate setting is on; the activity is
					// finished either way.
					if (AppSettings.getInstance().animate) {
						ErrorLogger.log(e);
					}
					finish();
				}
			} else {
				backPressPending = false;
			}
		}
		if (!backPressPending) {
			backPressPending = true;
			ToastUtil.showToastResWithDuration(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
			backPressTime = System.currentTimeMillis();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.comic_viewer_menu, menu);
		return true;
	}

	/**
	 * Opening the menu also cancels a pending first Back press.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		backPressPending = false;
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.menu_setting:
				Intent intent = new Intent(ComicViewerFastActivity.this, ComicViewerPreference.class);
				// Request code 1 makes onActivityResult reread pref_cv_move_lastpos when the
				// settings screen returns.
				startActivityForResult(intent, 1);
				break;

			case R.id.menu_fileopen:
                showOpenSourceDialog(new TaskWithExtras<OpenSource>() {
                    @Override
                    public void run(OpenSource openSource) {
                        if (openSource == null || isFinishing()) {
                            return;
                        }

                        if (openSource == OpenSource.File) {
                            // The browser starts in the directory of the current comic, or at the
                            // external storage root when nothing has been opened yet.
                            if (directoryPath == null || directoryPath.length() == 0) {
                                directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                            }
                            CmdBrowserDialog.show(
                                    ComicViewerFastActivity.this, getString(R.string.file_opens), directoryPath,
                                    30, "",
                                    getString(R.string.open_btn), true, false, new TaskWithExtras<String[]>() {
                                        @Override
                                        public void run(String[] selected) {
                                            if (selected == null || selected.length < 1) {
                                                return;
                                            }
                                            openPath(selected[0]);
                                        }
                                    });
                        } else if (openSource == OpenSource.Album) {
                            // From Lollipop the gallery pick intent is used, and on older versions
                            // a content chooser; they report back through onActivityResult with
                            // 201 and 200.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                openImageFromGallery();
                            } else {
                                openImageFromPicker();
                            }
                        }
                    }
                });
				break;

			case R.id.menu_zoomopt:
				showZoomDialog();
				break;

			case R.id.menu_bright:
				showBrightDialog();
				break;

			case R.id.menu_rotation:
				showOrientationDialog();
				break;

			case R.id.menu_autopage:
				showAutoMoveDialog();
				break;

			case R.id.menu_movepage:
				showMovePageDialog();
				break;

			case R.id.menu_history_list:
				showHistoryList();
				break;

			case R.id.menu_history_delete:
				showClearHistoryDialog();
				break;

			case R.id.menu_read_direction:
				showReadDirectionDialog();
				break;

			default:
				processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}

	/**
	 * Reapplies the app's locale override after each configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}

	/**
	 * Builds and wires the views, starts the three loader threads, loads the saved settings and
	 * opens the intent's imagepath if it exists. Both requestWindowFeature calls come before
	 * setContentView, which Android requires.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		initGalaxyMenu();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.comicviewer_fast_activity);

		controlLayout = (ViewGroup) findViewById(R.id.controlLayout);
		pageTextView = (TextView) findViewById(R.id.pageTv);
		galleryPager = (GalleryViewPager) findViewById(R.id.galleryPager);
		leftButtonLayout = (AutoRepeatButtonLayout) findViewById(R.id.leftBtnLayout);
		rightButtonLayout = (AutoRepeatButtonLayout) findViewById(R.id.rightBtnLayout);
		progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
		hiddenMenuButton = (CustomHiddenMenuImageView) findViewById(R.id.hiddenMenuButton);
		progressLayout.setVisibility(View.GONE);
		pageTextView.setVisibility(View.INVISIBLE);

		leftButtonLayout.setOnClickListener(this);
		rightButtonLayout.setOnClickListener(this);
		hiddenMenuButton.setOnClickListener(this);

		leftButtonLayout.startRepeating();
		rightButtonLayout.startRepeating();

		galleryPager.setContainer(this);
		galleryPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Shows the one-based page label, such as "(3/20)" for position 2 of 20, and restarts
			// its hide timer. It also stamps lastPageTime so auto-paging counts from this page,
			// and makes the new page's view current.
			@Override
			public void onPageSelected(int position) {
				try {
					int finalPosition = galleryPager.getCurrentItem();
					int count = pageSource.getPageCount();
					if (finalPosition < 0 || count < 1) {
					} else {
						pageTextView.setText("(" + (finalPosition + 1) + "/" + count + ")");
						pageTextView.setVisibility(View.VISIBLE);
						showPageNumber();
					}
					lastPageTime = System.currentTimeMillis();

					updatePageView(finalPosition);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		});

		pageList = new ArrayList<String>();
		pageCache = new HashMap<String, SoftReference<Bitmap>>();
		// check available memory cache size
		ImageViewerApp app = ImageViewerApp.getInstance();
		// An available-memory figure above 50 raises bufferSize from 1024 to 1600 for every source
		// and loader created after this point.
		if (app != null) {
			int availMem = DeviceUtil.getAvailableMemoryMb(app);
			if (availMem > 50) {
				bufferSize = 1600;
			}
		}
		// The loaders are running before the load below, so fragments always find one through
		// getLoader.
		for (int i = 0; i < pageLoaders.length; i++) {
			pageLoaders[i] = new ImageLoaderThread(this, bufferSize);
			pageLoaders[i].start();
		}

		currentPagePath = "";
		zoomOpt = PreferenceStore.getInt3(this, PREF_ZOOM_OPT, zoomOpt);
		orientation = PreferenceStore.getInt3(this, PREF_ORIENTATION, orientation);
		autoMoveEnabled = PreferenceStore.getBoolean3(this, PREF_AUTOMOVE_USE, autoMoveEnabled);
		autoMoveSeconds = PreferenceStore.getInt3(this, PREF_AUTOMOVE_SECONDS, autoMoveSeconds);
		readDirection = PreferenceStore.getInt3(this, PREF_READ_DIRECTION, readDirection);
		try {
			// The sort preference is stored as a string; on first run the default 0 is written,
			// and a value that fails to parse is logged and leaves imageSortMode at 0.
			if (PreferenceStore.contains2(this, "pref_cv_img_sorts_key")) {
				String sortMode = PreferenceStore.getString2(this, "pref_cv_img_sorts_key", String.valueOf(imageSortMode));
				this.imageSortMode = Integer.parseInt(sortMode);
			} else {
				// setting save
				PreferenceStore.setString(this, "pref_cv_img_sorts_key", String.valueOf(imageSortMode));
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		// Built once here, so a later change of the sort preference applies only the next time the
		// viewer opens (see onSharedPreferenceChanged).
		browserOptions = AbstractFileComparator.create(32, false, false, true, imageSortMode == 1);
		initHandler();
		applyBrightness();

		applyOrientation();
		// Semi-transparent black (alpha 125 of 255) until the first page turn clears it; the touch
		// listener consumes every touch that lands on controlLayout.
		controlLayout.setBackgroundColor(Color.argb(125, 0, 0, 0));
		controlLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		restoreLastPosition = PreferenceStore.getBoolean3(this, "pref_cv_move_lastpos", restoreLastPosition);
		try {
			Intent intent = getIntent();
			// Without an existing imagepath no load starts, and showMenuOnAttach makes
			// onAttachedToWindow open the menu instead.
			if (intent != null && intent.hasExtra("imagepath")) {
				String path = intent.getStringExtra("imagepath");
				currentFile = new File(path);
				if (currentFile.exists()) {
					if (currentFile.isDirectory()) {
						directoryPath = currentFile.getAbsolutePath();
					} else {
						directoryPath = currentFile.getParentFile().getAbsolutePath();
					}
					startLoadComic();
				}
			}
			if (loadTask == null) {
				showMenuOnAttach = true;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Request 1 is the settings screen. Requests 200 and 201 are the picker and the gallery: their
	 * returned URI is turned into a file path and opened, and an empty path is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			restoreLastPosition = PreferenceStore.getBoolean3(this, "pref_cv_move_lastpos", restoreLastPosition);
		} else if (requestCode == 200 || requestCode == 201) {
			if (resultCode == RESULT_OK) {
				// got from other apps
				ErrorLogger.info("ComicViewerFastActivity", "Select result OK");
				try {
					Uri uri = data.getData();
					String filePath = ImageUtils.getFilePath(this, uri);
					if (StringUtils.isNotEmpty(filePath))
						openPath(filePath);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}
	}

	/**
	 * Only the sort key is watched, and it triggers just a hint that the change applies next time.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("pref_cv_img_sorts_key".equals(key)) {
			ToastUtil.showToastResWithDuration(this, R.string.msg_available_on_nexttime_comicviewer, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Each touch-down while pages exist brings back the page label and restarts its hide timer
	 * before the touch reaches the views. An IllegalArgumentException from dispatch is logged, and
	 * the event counts as handled.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = true;
		try {
			if (ev.getAction() == MotionEvent.ACTION_DOWN && pageSource != null && pageSource.getPageCount() > 0) {
				if (pageTextView.getVisibility() != View.VISIBLE) {
					pageTextView.setVisibility(View.VISIBLE);
				}
				showPageNumber();
			}
			ret = super.dispatchTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			ErrorLogger.log(e);
		}

		return ret;
	}

	/**
	 * The list order is zoom 1, 2, 3, 0, so zoomOpt is mapped to an item index and back; for
	 * example, zoomOpt 0 preselects the fourth item. A choice applies the mode to the current view
	 * and all live fragments, saves it and closes the dialog; OK and Cancel add nothing.
	 */
	private void showZoomDialog() {
		int index = 0;
		switch (zoomOpt) {
			case 1:
				index = 0;
				break;
			case 2:
				index = 1;
				break;
			case 3:
				index = 2;
				break;
			case 0:
				index = 3;
				break;
		}

		String[] items = this.getResources().getStringArray(R.array.zoom_opt);
		AlertDialog.Builder dlgBldr = new RoundCornerAlertDialogBuilder(this);
		dlgBldr.setTitle(R.string.scale_mode);
		dlgBldr.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						zoomOpt = 1;
						if (currentImageView != null) {
							currentImageView.setImageZoomOpt(zoomOpt);
						}
						if (pageAdapter != null) {
							pageAdapter.updateZoomOpt(zoomOpt);
						}
						break;

					case 1:
						zoomOpt = 2;
						if (currentImageView != null) {
							currentImageView.setImageZoomOpt(zoomOpt);
						}
						if (pageAdapter != null) {
							pageAdapter.updateZoomOpt(zoomOpt);
						}
						break;

					case 2:
						zoomOpt = 3;
						if (currentImageView != null) {
							currentImageView.setImageZoomOpt(zoomOpt);
						}
						if (pageAdapter != null) {
							pageAdapter.updateZoomOpt(zoomOpt);
						}
						break;

					case 3:
						zoomOpt = 0;
						if (currentImageView != null) {
							currentImageView.setImageZoomOpt(zoomOpt);
						}
						if (pageAdapter != null) {
							pageAdapter.updateZoomOpt(zoomOpt);
						}
						break;
				}

				PreferenceStore.setInt(ComicViewerFastActivity.this, PREF_ZOOM_OPT, zoomOpt);
				dialog.dismiss();
			}
		});

		dlgBldr.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		dlgBldr.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dlg = dlgBldr.create();
		dlg.show();
	}

	/**
	 * Needs a page on screen, whose drawing is captured as the dialog's preview. A non-null
	 * Integer result becomes the stored percent and is applied at once.
	 */
	private void showBrightDialog() {
		if (currentImageView != null) {
			currentImageView.buildDrawingCache();
			BrightDialog.create(this, "Screen Bright", ja.burhanrashid52.photoeditor.BitmapUtil.createBitmapFromView(currentImageView), brightness, new TaskWithExtras() {
				@Override
				public void run(Object rst) {
					if (isFinishing()) {
						return;
					}
					Integer brightValue = (Integer) rst;
					if (brightValue != null) {
						brightness = brightValue;
						PreferenceStore.setInt(ComicViewerFastActivity.this, PREF_BRIGHT, brightness);
						applyBrightness();
					}
				}
			});
		}
	}

	/**
	 * The item index is orientation + 1, so -1 to 2 map to items 0 to 3; a choice is applied,
	 * saved and the dialog closed.
	 */
	private void showOrientationDialog() {
		String[] items = null;
		int index = orientation + 1;
		items = this.getResources().getStringArray(R.array.imgoritents);
		AlertDialog.Builder dlgBldr = new RoundCornerAlertDialogBuilder(this);
		dlgBldr.setTitle(R.string.pref_imgorient_title);
		dlgBldr.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						orientation = -1;
						break;

					case 1:
						orientation = 0;
						break;

					case 2:
						orientation = 1;
						break;

					case 3:
						orientation = 2;
						break;
				}

				applyOrientation();
				PreferenceStore.setInt(ComicViewerFastActivity.this, PREF_ORIENTATION, orientation);
				dialog.dismiss();
			}
		});

		dlgBldr.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		dlgBldr.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dlg = dlgBldr.create();
		dlg.show();
	}

	/**
	 * Asks for a one-based page from 1 to the page count and moves the pager there. Example:
	 * entering 12 sets currentPagePath to entry 11 and selects position 11. Blank input arrives as
	 * -1 and cancel as null, and both are ignored.
	 */
	private void showMovePageDialog() {
		if (pageSource == null || pageSource.getPageCount() == 0) {
			return;
		}

		int max = pageSource.getPageCount();
		int min = 1;

		String msg = String.format(getString(R.string.msg_input_a_page), min, pageSource.getPageCount());
		showPageInputDialog(ComicViewerFastActivity.this, getString(R.string.move_page), msg, getString(R.string.ok), getString(R.string.cancel), min, max, new TaskWithExtras<Integer>() {
			@Override
			public void run(Integer rst) {
				if (rst != null && rst >= 0) {
					if (pageSource != null && galleryPager != null) {
						currentPagePath = pageSource.getEntryName(rst - 1);
						galleryPager.setCurrentItem(rst - 1);
					}
				}
			}
		});
	}

	/**
	 * The thread is stopped while the dialog is open. OK returns the checkbox state and the
	 * seconds, which are saved before auto-paging starts or stays stopped. Cancel returns null,
	 * and the thread is restarted if auto-paging was enabled.
	 */
	private void showAutoMoveDialog() {
		stopAutoMove();

		String startStopString = autoMoveEnabled ? getString(R.string.start) : getString(R.string.stop);

		int max = 50;
		int min = 1;

		showAutoMoveInputDialog(ComicViewerFastActivity.this, getString(R.string.auto_move_page), startStopString, getString(R.string.cancel), autoMoveEnabled, autoMoveSeconds, min, max, new TaskWithExtras<Integer[]>() {
			@Override
			public void run(Integer[] rst) {
				if (rst != null && rst.length == 2) {
					autoMoveEnabled = (rst[0] == 1);
					autoMoveSeconds = rst[1];
					PreferenceStore.setBoolean(ComicViewerFastActivity.this, PREF_AUTOMOVE_USE, autoMoveEnabled);
					PreferenceStore.setInt(ComicViewerFastActivity.this, PREF_AUTOMOVE_SECONDS, autoMoveSeconds);

					if (autoMoveEnabled) {
						startAutoMove();
					} else {
						stopAutoMove();
					}
				} else if (autoMoveEnabled) {
					startAutoMove();
				}
			}
		});
	}

	/**
	 * Does nothing when the history table is empty. Picking an entry saves the position in the
	 * current comic, then loads the chosen path as openPath does; a path that no longer exists
	 * shows a toast.
	 */
	private void showHistoryList() {
		try {
			final HistoryTable table = new HistoryTable(ImageViewerApp.comicDatabase);
			if (table.getAll(0, 0).size() == 0) {
				return;
			}
			ComicHistoryDialog.show(this, getString(R.string.history_list), new TaskWithExtras() {
				@Override
				public void run(Object rst) {
					String selectedHisory = (String) rst;
					if (selectedHisory != null && selectedHisory.length() != 0) {
						startSaveHistory(false);
						try {
							currentFile = new File(selectedHisory);
							if (currentFile.exists()) {
								if (currentFile.isDirectory()) {
									directoryPath = currentFile.getAbsolutePath();
								} else {
									directoryPath = currentFile.getParentFile().getAbsolutePath();
								}
								startLoadComic();
							} else {
								showToast(getString(R.string.msg_file_not_exist));
							}
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}
				}
			});
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Deletes every history row after confirmation, so all saved reading positions go with it; the
	 * icon follows the light or dark theme.
	 */
	private void showClearHistoryDialog() {
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this).setTitle(getString(R.string.del_history_list)).setMessage(getString(R.string.msg_clear_history))
			.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						HistoryTable historyTable = new HistoryTable(ImageViewerApp.comicDatabase);
						historyTable.deleteAll();
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			}).setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		int alertIcon = DialogHelper.getAlertIcon(0);
		int monoIcon = DialogHelper.getAlertIcon(2);
		builder.setIcon(ThemeUtils.isLightTheme(this) ? monoIcon : alertIcon);
		builder.create().show();
	}

	/**
	 * Item 0 is readDirection 0 and item 1 is 1. A choice is saved at once, and in this class only
	 * ViewerHandler's auto-paging reads it.
	 */
	private void showReadDirectionDialog() {
		int index = 0;
		index = readDirection;
		String[] items = new String[] { getString(R.string.read_from_left_to_right), getString(R.string.read_from_right_to_left) };
		AlertDialog.Builder dlgBldr = new RoundCornerAlertDialogBuilder(this);
		dlgBldr.setTitle(getString(R.string.read_direction));
		dlgBldr.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						readDirection = 0;
						break;
					case 1:
						readDirection = 1;
						break;
				}
				PreferenceStore.setInt(ComicViewerFastActivity.this, PREF_READ_DIRECTION, readDirection);
			}
		});
		dlgBldr.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dlg = dlgBldr.create();
		dlg.show();
	}

	/**
	 * starts the automatic page turning thread
	 */
	private void startAutoMove() {
		// Any running thread is stopped first, so only one poller exists at a time.
		if (autoPageThread != null) {
			stopAutoMove();
		}
		autoPageThread = new AutoPageThread();
		autoPageThread.startAutoPage();
	}

	/**
	 * Signals the thread to exit and drops the reference; does nothing when no thread exists.
	 */
	private synchronized void stopAutoMove() {
		if (autoPageThread != null) {
			autoPageThread.stopAutoPage();
			autoPageThread = null;
		}
	}

	/**
	 * Reports the typed number to callback on OK, -1 when the text does not parse, and null on
	 * Cancel or dismiss. The input filter keeps typed text within min and maxNum.
	 */
	private void showPageInputDialog(Context context, String title, String desc, String ok, String cancel, int min, int maxNum, final TaskWithExtras<Integer> callback) {
		ViewGroup layout = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.comicviewer_pagemove, null, false);
		TextView inputNumExpTv = (TextView) layout.findViewById(R.id.inputNumExpTv);
		inputNumExpTv.setText(desc);
		final EditText inputEd = (EditText) layout.findViewById(R.id.inputNumEd);
		InputFilter filterArray[] = new InputFilter[1];
		filterArray[0] = new NumberRangeFilter(String.valueOf(min), String.valueOf(maxNum));
		inputEd.setFilters(filterArray);

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
		builder.setTitle(title);
		builder.setView(layout);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Integer rst = -1;
					String value = inputEd.getText().toString();
					try {
						rst = Integer.parseInt(value);
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
					callback.run(rst);
				} else {
					callback.run(null);
				}
			}
		};
		builder.setPositiveButton(ok, listener);
		builder.setNegativeButton(cancel, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.run(null);
			}
		});
		int alertIcon = DialogHelper.getInfoIcon(0);
		int monoIcon = DialogHelper.getInfoIcon(2);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? monoIcon : alertIcon);
		builder.create().show();
	}

	/**
	 * The checkbox enables the seconds field and switches the positive button between start and
	 * stop. OK reports 1 or 0 for the checkbox plus the seconds, with 0 seconds when the text does
	 * not parse; Cancel and dismiss report null.
	 */
	private void showAutoMoveInputDialog(Context context, String title, String ok, String cancel, boolean enabled, int seconds, int min, int max, final TaskWithExtras<Integer[]> callback) {
		ViewGroup layout = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.comicviewer_auto_pagemove, null, false);
		final CheckBox autoMoveChk = (CheckBox) layout.findViewById(R.id.autoMoveChk);
		autoMoveChk.setChecked(enabled);
		final EditText secondsEd = (EditText) layout.findViewById(R.id.inputSecondsEd);
		InputFilter filterArray[] = new InputFilter[1];
		filterArray[0] = new NumberRangeFilter(String.valueOf(min), String.valueOf(max));
		secondsEd.setFilters(filterArray);
		secondsEd.setText(String.valueOf(seconds));
		if (autoMoveChk.isChecked()) {
			secondsEd.setEnabled(true);
		} else {
			secondsEd.setEnabled(false);
		}
		autoMoveChk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == autoMoveChk) {
					AlertDialog dlg = (AlertDialog) autoMoveChk.getTag();
					if (autoMoveChk.isChecked()) {
						secondsEd.setEnabled(true);
						if (dlg != null) {
							Button posBtn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
							posBtn.setText(ComicViewerFastActivity.this.getString(R.string.start));
						}
					} else {
						secondsEd.setEnabled(false);
						if (dlg != null) {
							Button posBtn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
							posBtn.setText(ComicViewerFastActivity.this.getString(R.string.stop));
						}
					}
				}
			}
		});

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
		builder.setTitle(title);
		builder.setView(layout);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Integer[] rst = null;
				if (which == DialogInterface.BUTTON_POSITIVE) {
					rst = new Integer[] { autoMoveChk.isChecked() ? 1 : 0, 0 };
					String value = secondsEd.getText().toString();
					try {
						rst[1] = Integer.parseInt(value);
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
				callback.run(rst);
			}
		};
		builder.setPositiveButton(ok, listener);
		builder.setNegativeButton(cancel, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.run(null);
			}
		});
		int alertIcon = DialogHelper.getInfoIcon(0);
		int monoIcon = DialogHelper.getInfoIcon(2);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? monoIcon : alertIcon);
		AlertDialog dlg = builder.create();
		dlg.show();
		// The dialog goes into the checkbox tag after show, because getButton returns the button
		// only once the dialog is shown; clicks before then skip the relabel.
		autoMoveChk.setTag(dlg);
	}

	/**
	 * Cancels any pending hide, then schedules a new one: the label stays fully visible for 1 s,
	 * fades over 3 s and is made invisible at the end. The Runnable is created once and reused so
	 * hidePageNumber's removeCallbacks can find it.
	 */
	private void showPageNumber() {
		hidePageNumber();

		if (hidePageNumberTask == null) {
			hidePageNumberTask = new Runnable() {
				@Override
				public void run() {
					try {
						fadeAnimation = AnimationUtils.loadAnimation(ComicViewerFastActivity.this, android.R.anim.fade_out);
						fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								// hide after fade-out
								try {
									if (isFinishing()) {
										return;
									}
									pageTextView.removeCallbacks(hidePageNumberTask);
									pageTextView.setVisibility(View.INVISIBLE);
								} catch (Exception e) {
									ErrorLogger.log(e);
								}
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}
						});
						fadeAnimation.setDuration(3000);
						pageTextView.startAnimation(fadeAnimation);
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			};
		}
		pageTextView.postDelayed(hidePageNumberTask, 1000);
	}

	/**
	 * Stops the pending hide and any running fade, and detaches the listener so a cancelled fade
	 * does not hide the label; the label's visibility is left as it is.
	 */
	private void hidePageNumber() {
		try {
			if (hidePageNumberTask != null) {
				pageTextView.removeCallbacks(hidePageNumberTask);
			}
			pageTextView.clearAnimation();
			pageTextView.setAnimation(null);
			if (fadeAnimation != null) {
				fadeAnimation.cancel();
				fadeAnimation.setAnimationListener(null);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Hands out the loaders in turn: with three loaders, calls receive 0, 1, 2, 0, 1 and so on.
	 */
	@Override
	public ImageLoaderThread getLoader() {
		synchronized (this) {
			if (loaderIndex >= pageLoaders.length)
				loaderIndex = 0;
			return pageLoaders[loaderIndex++];
		}
	}

	/**
	 * Gives fragments the current source, which may be null while loadComic replaces it.
	 */
	@Override
	public ComicSource getDecoder() {
		return pageSource;
	}

	/**
	 * Called by the image view once updatePageView has made this activity its page-move listener.
	 */
	@Override
	public void onNextPage() {
		goToNextPage();
	}

	private void initHandler() {
		viewerHandler = new ViewerHandler(this);
	}

	/**
	 * Posts to the UI thread so loadComic can call it from the load thread; skipped when the
	 * activity is finishing.
	 */
	private void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				ToastUtil.showToastWithDuration(ComicViewerFastActivity.this, msg, Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * Makes the fragment at position the current page: its view gets the zoom mode and this
	 * activity as page-move listener. Nothing changes when the pager has not created that fragment
	 * yet.
	 */
	private void updatePageView(int position) {
		Fragment fragment = pageAdapter.getFragmentAt(position);
		if (fragment != null && fragment instanceof ImageFragment) {
			ImageFragment imageFragment = (ImageFragment) fragment;
			if (imageFragment != null) {
				currentImageView = imageFragment.getActiveView();
				currentImageView.setImageZoomOpt(zoomOpt);
				currentImageView.setPageMovieListener(this);
			}
		}
	}

	@Override
	public void onPreviousPage() {
		goToPreviousPage();
	}

	/**
	 * Saves the position in the current comic before currentFile is replaced, then loads the new
	 * path; a path that does not exist loads nothing but still replaces currentFile.
	 */
	private void openPath(String path) {
		startSaveHistory(false);
		try {
			currentFile = new File(path);
			if (currentFile.exists()) {
				if (currentFile.isDirectory()) {
					directoryPath = currentFile.getAbsolutePath();
				} else {
					directoryPath = currentFile.getParentFile().getAbsolutePath();
				}
				startLoadComic();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Under pageLock, clears the overlay tint on first use. It then asks the source for the entry
	 * next to currentPagePath, stores it and moves the pager to its index; a null or empty entry
	 * leaves the page unchanged.
	 */
	private void goToPreviousPage() {
		synchronized (pageLock) {
			forward = false;
			if (!overlayHidden) {
				controlLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
				overlayHidden = true;
			}
			String nextPage = pageSource.getNextPage(currentPagePath);
			if (nextPage != null && nextPage.length() > 0) {
				if (galleryPager != null) {
					currentPagePath = nextPage;
					int index = pageSource.indexOf(nextPage);
					galleryPager.setCurrentItem(index);
				}
			}
		}
	}

	/**
	 * Same steps as goToPreviousPage, with forward set to true and the source's other neighbour
	 * lookup.
	 */
	private void goToNextPage() {
		synchronized (pageLock) {
			forward = true;
			if (!overlayHidden) {
				controlLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
				overlayHidden = true;
			}
			String prevPage = pageSource.getPrevPage(currentPagePath);
			if (prevPage != null && prevPage.length() > 0) {
				if (galleryPager != null) {
					currentPagePath = prevPage;
					int index = pageSource.indexOf(prevPage);
					galleryPager.setCurrentItem(index);
				}
			}
		}
	}

	/**
	 * Refreshes the pages, then selects index. With position restoring on, a request for page 0
	 * goes to the saved location instead when the current source still holds it. Errors, such as a
	 * missing adapter, are logged.
	 */
	public void goToPage(int index) {
		try {
			pageAdapter.refreshPages();
			if (restoreLastPosition) {
				if (StringUtils.isNotEmpty(savedLastLocation) && index == 0) {
					int pos = pageSource.indexOf(savedLastLocation);
					if (pos >= 0) {
						currentPagePath = savedLastLocation;
						index = pos;
						pageAdapter.currentPosition = index;
					}
				}
			}
			galleryPager.setCurrentItem(index);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Every click cancels a pending Back press. The hidden menu button sends a menu key event,
	 * with a vibration when AppSettings' useSystemFont flag is set; catching Error too keeps a
	 * failure there from ending the activity. The side buttons move within the current image first
	 * and turn the page only when it cannot move further.
	 */
	@Override
	public void onClick(View v) {
		backPressPending = false;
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
			return;
		}
		if (pageSource == null || pageSource.getPageCount() == 0) {
			return;
		}
		if (leftButtonLayout == v) {
			if (currentImageView != null && currentImageView.canMovePrevious()) {
				currentImageView.movePrevious();
			} else {
				goToPreviousPage();
			}
		} else if (rightButtonLayout == v) {
			if (currentImageView != null && currentImageView.canMoveNext()) {
				currentImageView.moveNext();
			} else {
				goToNextPage();
			}
		}
	}

    /**
     * Choices from showOpenSourceDialog: browse the file system or pick from the picture album.
     */
    enum OpenSource {
        File,
        Album
    }

    /**
     * Shows two rows with icons; each NameIndexPair index holds a drawable id drawn left of the
     * text. Padding is 5 dp cast to pixels, for example 10 px at density 2, where 10.5 is
     * truncated. The callback gets File for row 0 and Album for row 1, unless the activity is
     * finishing.
     */
    private void showOpenSourceDialog(final TaskWithExtras<OpenSource> callback) {
        final NameIndexPair[] items = new NameIndexPair[]{
                new NameIndexPair(getString(R.string.file_info_file), R.drawable.cp_ic_content_file),
                new NameIndexPair(getString(R.string.ph_album_album), R.drawable.cp_ic_content_picture)
        };
        ListAdapter listAdapter = new ArrayAdapter<NameIndexPair>(ComicViewerFastActivity.this, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Use super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].index, 0, 0, 0);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
                int padding = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(padding);
                return v;
            }
        };

        new RoundCornerAlertDialogBuilder(ComicViewerFastActivity.this)
                .setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isFinishing()) {
                            return;
                        }
                        if (which == 0) {
                            callback.run(OpenSource.File);
                        } else if (which == 1) {
                            callback.run(OpenSource.Album);
                        }
                    }
                }).create().show();
    }

    /**
     * Tries three pick intents in turn, each only when the previous one found no activity to
     * handle it: the image directory type, the media store images URI, then any image type. All
     * use request 201; when none resolves, a toast appears if the exception carries a message.
     */
    @TargetApi(21)
    private void openImageFromGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("vnd.android.cursor.dir/image");
            startActivityForResult(intent, 201);
        } catch (android.content.ActivityNotFoundException ex) {
            ErrorLogger.log(ex);
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 201);
            } catch (android.content.ActivityNotFoundException ex2) {
                ErrorLogger.log(ex2);
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 201);
                } catch (android.content.ActivityNotFoundException ex3) {
                    ErrorLogger.log(ex3);
                    if (ex3.getMessage() != null) {
                        ToastUtil.showToastRes(this, R.string.msg_no_found_launcher);
                    }
                }
            }
        }
    }

    /**
     * Opens a chooser over GET_CONTENT for images with request 200; with no handling activity it
     * shows a toast.
     */
    private void openImageFromPicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), 200);
        } catch (ActivityNotFoundException e) {
            ToastUtil.showToastRes(this, R.string.msg_no_found_launcher);
            ErrorLogger.log(e);
        }
    }

}
