package org.test.flashtest.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.control.TiffThumbnailThread;
import org.test.flashtest.browser.control.UnExceptionImageView;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.pref.AniImageviewPreferences;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.BitmapCacheManager;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.viewer.a.CachedFrame;
import org.test.flashtest.viewer.a.FlipAnimation;
import org.test.flashtest.viewer.grid.ImageGridController;
import org.test.flashtest.viewer.zoom.ViewTouchImage;

/**
 * Image viewer that flips between the images of a directory.
 *
 * <p>
 * Usage example:
 *
 * <code>
 * Intent intent = new Intent(context, AniImageViewerActivity.class);
 * intent.putExtra("showImageFilePath", filePath);
 * intent.putExtra("showImageFileDir", dirPath);
 * intent.putExtra("file_sort", descForTime);
 * intent.putExtra("selectedImageIndex", selectedImageFileIndex);
 * </code>
 *
 * The other images of the specified directory are shown in a gallery
 * strip or in a grid.
 */
public class AniImageViewerActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Flag indicating that no animation is used when switching
	 * images, as selected in the user preferences.
	 */
	public static boolean sDisableAnimation = false;
	/**
	 * Comparator for sorting file items, used to determine display order.
	 */
	private AbstractFileComparator sortOption;
	/**
	 * Animation settings for entering new image (right-to-left).
	 */
	private Animation inAnimation;
	/**
	 * Animation settings for exiting current image (right-to-left).
	 */
	private Animation outAnimation;
	/**
	 * Animation settings for exiting current image (left-to-right).
	 */
	private Animation previousOutAnimation;
	/**
	 * Animation settings for entering previous image (left-to-right).
	 */
	private Animation previousInAnimation;
	/**
	 * Flipper container view for page-turning animations,
	 * containing three image views.
	 */
	private ViewFlipper flipper;
	/**
	 * Index of the ViewTouchImage instance holding the previous image.
	 */
	private int nextPictureIndex;
	/**
	 * Index of the ViewTouchImage instance holding the current visible image.
	 */
	private int currentPictureIndex;
	/**
	 * Index of the ViewTouchImage instance holding the next image.
	 */
	private int prevPictureIndex;

	/**
	 * The model that feeds content into the gallery.
	 */
	public ImageAdapter imageAdapter;
	/**
	 * Gallery for the bottom thumbnail strip.
	 */
	private Gallery gallery;
	/**
	 * Info button at the top-right corner.
	 */
	private ImageView infoButton;
	/**
	 * Icon shown during image loading.
	 */
	private BitmapDrawable loadingIcon;
	/**
	 * Keeps the idle thread running.
	 */
	private boolean isRunning;
	private int idleCounter;
	private DetailFileTask detailTask;

	/**
	 * Switcher between gallery and grid view.
	 */
	private ViewSwitcher viewSwitcher;
	/**
	 * Controller for the grid display mode.
	 */
	private ImageGridController gridView;

	/**
	 * Mode for view 0 or 1
	 */
	private int viewMode;

	private final int startValue = 1;
	/**
	 * Image count above which thumbnails are kept as soft references.
	 */
	public final int fileCountThreshold = 50;
	/**
	 * Set when the directory holds more than {@link #fileCountThreshold}
	 * images; thumbnails are then kept as soft references.
	 */
	public boolean manyImages = false;
	/**
	 * Index of the image to show.
	 */
	private int currentIndex = -1;
	/**
	 * The image file to show.
	 */
	private File currentFile = null;

	/**
	 * Thread that hides the controls after a period without touches.
	 */
	private IdleThread idleThread = null;
	/**
	 * Thumbnail decoder threads; the gallery queues items to them in turn.
	 */
	private TiffThumbnailThread[] decoders = new TiffThumbnailThread[2];
	private int decoderIndex = 0;
	/**
	 * Progress dialog.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Fullscreen mode flag.
	 */
	private boolean fullscreen = true;
	/**
	 * Current directory path.
	 */
	private String directoryPath = "";
	/**
	 * Initial index to start viewing.
	 */
	private int initialIndex = 0;
	/**
	 * Screen rotation angle setting.
	 */
	private int screenRotate = 0;
	/**
	 * Screen orientation setting in preferences.
	 */
	private int settingScreenOrientation = 0;
	/**
	 * Image quality setting in preferences, selecting {@link #imageMaxSize}.
	 */
	private int settingImageQualityIndex = 0;
	/**
	 * Sort type.
	 */
	private int sortType = 2;
	/**
	 * Flag indicating that the flipper is playing the animation.
	 */
	private boolean isFlipping = false;
	/**
	 * Type of animation used in movement between images.
	 */
	private String animationType = "no_use";

	/**
	 * The three image views of the flipper.
	 */
	private ViewTouchImage[] pictureViews = new ViewTouchImage[3];
	/**
	 * Image loaders for each picture view.
	 */
	private CachedFrame[] imageLoaders = new CachedFrame[3];
	/**
	 * Flipping direction:
	 * <ul>
	 * <li> 1: right-to-left
	 * <li> -1: left-to-right
	 * </ul>
	 */
	private int flipDirection = 1;
	/**
	 * Maximum size used when decoding an image.
	 */
	private int imageMaxSize = 800;
	/**
	 * Load task for the image preloaded by {@link #preloadPrevious() preloadPrevious}.
	 */
	private BitmapLoadTask nextLoadTask = null;
	/**
	 * Load task for the image preloaded by {@link #preloadNext() preloadNext}.
	 */
	private BitmapLoadTask prevLoadTask = null;
	/**
	 * Counter reset whenever an image is shown.
	 */
	private int loadCounter = 0;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set fullscreen and no title mode
		// Must be called before setContentView()
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set the content view, then find the views
		setContentView(R.layout.imageview_flip);
		viewSwitcher = (ViewSwitcher)findViewById(R.id.switcher);
		gallery = (Gallery)findViewById(R.id.gallery);
		infoButton = (ImageView)findViewById(R.id.infobtn);

		Intent intent = null;
		// An intent saved under the key "intent" takes precedence over the launching one.
		if(savedInstanceState != null)
			intent = savedInstanceState.getParcelable("intent");

		if(intent == null) {
			// Get the intent that started this activity
			intent = getIntent();
		}

		// Perform validation before we can use the intent
		boolean okFlag = false;


		if(intent.hasExtra("showImageFilePath") &&
				intent.hasExtra("showImageFileDir")) {
			String spath = intent.getStringExtra("showImageFilePath");
			String spath2 = intent.getStringExtra("showImageFileDir");
			// -1 when the extra is missing. The scan later replaces the index by searching for the
			// file name.
			int index = intent.getIntExtra("selectedImageIndex", -1);
			sortOption = (AbstractFileComparator)intent.getSerializableExtra("file_sort");

			// Check the filepath argument
			File file = new File(spath);
			// The activity closes unless the given image is an existing, readable file.
			if(file.isFile() && file.canRead()) {
				try {
					directoryPath = spath2;
					currentFile = file;
					initialIndex = index;
					okFlag = true;
				} catch(Exception e) {
				}
			}
		}

		if(okFlag) {
			// Valid file parameters received

			try {
				String value = String.valueOf(sortType);
				sortType = Integer.parseInt(PreferenceStore.getString2(this, "pref_img_sorts_key", value));
			} catch (Exception e) {
				ErrorLogger.log(e);
			}

			// Check sort options
			if(sortType != 2) {
				// Dropping the intent's comparator makes collectImages build one from sortType, so
				// only sortType 2 keeps it.
				sortOption =  null;
			}

			// Initialize the gallery component
			gallery.setVisibility(View.GONE);
			gallery.setSelected(true);
			// Set options to prevent lag
			gallery.setAnimationCacheEnabled(false);
			gallery.setAnimationDuration(0);
			gallery.setCallbackDuringFling(false);
			// Show the clicked image
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(currentIndex != position) {
						FileItem mi = (FileItem)imageAdapter.getItem(position);
						if(mi != null) {
							try {
								showImage(mi.file, position, false);
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
						}
					}
				}
			});

			// The info button shows the file details
			infoButton.setVisibility(View.GONE);
			infoButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(currentFile != null && currentFile.canRead())
						showFileDetail(currentFile);
				}
			});

			loadingIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.file_loading_icon);

			// Start the idle counter, to update the views
			startIdleThread();

			// register shared preference changed listener
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.registerOnSharedPreferenceChangeListener(this);

			// sDisableAnimation is static and shared by all instances, so each launch resets it.
			sDisableAnimation = false;
			gridView = new ImageGridController(this);

			// Setup image loaders
			currentPictureIndex = 0; // Start with the first image
			pictureViews[currentPictureIndex] = (ViewTouchImage) findViewById(R.id.pic0);
			prevPictureIndex = 1;
			pictureViews[prevPictureIndex] = (ViewTouchImage) findViewById(R.id.pic1);
			nextPictureIndex = 2;
			pictureViews[nextPictureIndex] = (ViewTouchImage) findViewById(R.id.pic2);

			// Initialize the view flipper internals
			flipper = (ViewFlipper)findViewById(R.id.flipper);

			// Integer.parseInt throws for a non-numeric value, and nothing here catches it.
			viewMode = Integer.parseInt(AppSettings.getInstance().defaultPath);
			screenRotate = AppSettings.getInstance().viewMode;
			settingScreenOrientation = AppSettings.getInstance().lastPosition;
			applyOrientation(settingScreenOrientation);
			settingImageQualityIndex = AppSettings.getInstance().gridColumns;
			// Quality 0 gives 800, or 1024 when getMemoryClass reports more than 50. Quality 1
			// gives 2048, and any other index keeps the previous value.
			if(settingImageQualityIndex == 0) {
				imageMaxSize = 800;
				if(ImageViewerApp.getInstance() != null) {
					if(DeviceUtil.getMemoryClass(ImageViewerApp.getInstance()) > 50) {
						imageMaxSize = 1024;
					}
				}
			} else if(settingImageQualityIndex == 1) {
				imageMaxSize = 2048;
			}

			loadAnimationType();

			setViewMode(viewMode);

			// The decoders run before the adapter is created in onResume, so getView always has
			// threads to queue to. onDestroy stops them.
			for(int i = 0;i < decoders.length;i++) {
				decoders[i] = new TiffThumbnailThread(this);
				decoders[i].start();
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is built only on the first resume after creation. showImage runs before it
		// exists, so no neighbours are preloaded yet.
		if(imageAdapter == null) {
			try {
				showImage(currentFile, initialIndex, false);
				imageAdapter = new ImageAdapter(this, new File(directoryPath));
				gallery.setAdapter(imageAdapter);

				gridView.setItems(imageAdapter.items);
			} catch(Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * Switch view mode between slide and grid mode.
	 */
	private void setViewMode(int mode) {
		viewMode = mode;
		viewSwitcher.setDisplayedChild(viewMode);
		if(viewMode == 1) {
			// switch grid view
			if(currentIndex >= 0) {
				gridView.scrollTo(currentIndex);
				gridView.clearChecks();
			}
		} else {
			if(imageAdapter != null)
				imageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Show file detail
	 */
	public void showFileDetail(File file) {
		String ext = FileUtils2.getFileExtension(file);
		if(StringUtils.isNotEmpty(ext)) {
			int fileType = FileUtils2.getFileTypeCodeByExtension(ext, file.getName());
			// Only image type codes (high nibble 1, as in collectImages) get a detail task, and an
			// earlier task is cancelled first.
			if((fileType & 0xf0) == 16) {
				// image file
				if(detailTask != null) {
					detailTask.cancelLoading();
				}

				FileItem mi = new FileItem(file);
				mi.fileType = fileType;
				detailTask = new DetailFileTask(this, mi);
				detailTask.startTask(new Void[] {(Void)null});
			}
		}
	}

	/**
	 * Dismisses the progress dialog, if it is shown.
	 */
	private void dismissProgressDialog() {
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void applyOrientation(int orientation) {
		switch(orientation) {
		// Manual:
		case 1: // portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 2: // landscape
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
			// Automatic:
		case 0: // Auto rotate
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		// -1 follows the system. With auto-rotate off, the current orientation is locked;
		// otherwise the sensor decides. Values outside -1 to 2 change nothing.
		case -1: // As system
			try {
				int sysAutoRotate = Settings.System.getInt(getContentResolver(),
						Settings.System.ACCELEROMETER_ROTATION, 0);
				if(sysAutoRotate == 0) {
					// Sync with default system settings
					Configuration config = getResources().getConfiguration();
					if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					else
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					// Allow auto rotate if system allows it
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			} catch(Exception e) {
				ErrorLogger.log(e);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Resets the idle counter on every touch down.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The action is masked so additional fingers going down are not read as ACTION_DOWN. Only
		// the first finger resets the counter.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			resetIdleCounter();
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	public boolean handleTap(final MotionEvent e) {
		int x = (int)e.getX();
		int y = (int)e.getY();
		resetIdleCounter();

		Rect galleryRect = new Rect();
		gallery.getDrawingRect(galleryRect);
		int[] location = new int[2];
		gallery.getLocationInWindow(location);
		// getDrawingRect gives view-local coordinates. Offsetting by the window location makes the
		// rectangle comparable with the tap position.
		galleryRect.offsetTo(location[0], location[1]);

		Rect infoRect = new Rect();
		infoButton.getDrawingRect(infoRect);
		infoButton.getLocationInWindow(location);
		infoRect.offsetTo(location[0], location[1]);

		// Update views
		if(galleryRect.contains(x, y) || infoRect.contains(x, y)) {
			setControlsVisible(true);
		} else {
			// Taps outside the controls toggle them, while taps on the gallery or the info button
			// only keep them shown.
			if(!infoButton.isShown())
				setControlsVisible(true);
			else
				setControlsVisible(false);
		}
		return true;
	}

	/**
	 * Cancels the load tasks and releases the drawables when the
	 * activity is finishing.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Cancel extra threads if we are going closing the image view
		if(isFinishing()) {

			try {
				if(nextLoadTask != null) {
					nextLoadTask.cancelLoad();
				}
				if(prevLoadTask != null) {
					prevLoadTask.cancelLoad();
				}
			} catch(Exception e) {
				ErrorLogger.log(e);
			} finally {
				nextLoadTask = null;
				prevLoadTask = null;
			}

			try {
				for(ImageView imageV : pictureViews) {
					if(imageV != null) {
						Drawable d = imageV.getDrawable();
						// Clearing the callbacks stops the drawables from invalidating the views.
						if(d != null)
							d.setCallback(null);
					}
				}
			} catch(Exception e) {
				ErrorLogger.log(e);
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * Destroy the activity and cancel any other threads.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		dismissProgressDialog();
		if(detailTask != null) {
			detailTask.cancelLoading();
			detailTask = null;
		}
		if(gridView != null)
			gridView.cancelLoading();

		try {
			for(int i = 0;i < decoders.length;i++) {
				if(decoders[i] != null)
				decoders[i].stop(false);
			}
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
		// Clearing isRunning ends IdleThread's loop even if the interrupt lands between its
		// checks.
		isRunning = false;

		try {
			if(idleThread != null) {
				idleThread.interrupt();
				idleThread = null;
			}
		} catch(Exception e) {
			ErrorLogger.log(e);
		}

		try {
			if(gifThread != null) {
				gifThread.stopPlayback();
				gifThread = null;
			}
		} catch(Exception e) {
			ErrorLogger.log(e);
		}

		try {
			if(nextLoadTask != null) {
				nextLoadTask.cancelLoad();
			}
			if(prevLoadTask != null) {
				prevLoadTask.cancelLoad();
			}
		} catch(Exception e) {
			ErrorLogger.log(e);
		} finally {
			nextLoadTask = null;
			prevLoadTask = null;
		}

		try {
			if(imageAdapter != null) {
				imageAdapter.clearItems();
				imageAdapter = null;
			}
		} catch(Exception e) {
			ErrorLogger.log(e);
		}

		currentIndex = -1;

		DeviceUtil.requestGc();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a configuration change the current image is decoded again, but only once the list
		// is ready and non-empty.
		if(currentIndex >= 0 && hasItemAt(0)) {
			FileItem mi = (FileItem)imageAdapter.getItem(currentIndex);
			if(mi != null) {
				try {
					showImage(mi.file, currentIndex, true, true);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}

		FileIntentHelper.applyLocaleOverride(this);
		applyOrientation(settingScreenOrientation);
	}

	/**
	 * Called on shared preference changed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if("animationtype".equals(key)) {
			loadAnimationType();
		} else if("screen_rotate_key".equals(key)) {
			int angle = PreferenceStore.getInstance().getScreenRotate(this, this.screenRotate);
			if(this.screenRotate != angle) {
				this.screenRotate = angle;
				// The new angle is also stored in AppSettings.viewMode, the field onCreate reads
				// it from, and it is applied to all three slots.
				AppSettings.getInstance().viewMode = this.screenRotate;
				try {
					if(pictureViews[currentPictureIndex] != null)
						pictureViews[currentPictureIndex].setAngle(this.screenRotate);
					if(pictureViews[nextPictureIndex] != null)
						pictureViews[nextPictureIndex].setAngle(this.screenRotate);
					if(pictureViews[prevPictureIndex] != null)
						pictureViews[prevPictureIndex].setAngle(this.screenRotate);
				} catch(Exception e) {
					ErrorLogger.log(e);
				}
			}
		} else if("screen_orientation_key".equals(key)) {
			int orientation = PreferenceStore.getInstance().getScreenOrientation(this, this.settingScreenOrientation);
			if(this.settingScreenOrientation != orientation) {
				this.settingScreenOrientation = orientation;
				AppSettings.getInstance().lastPosition = this.settingScreenOrientation;
				applyOrientation(orientation);
			}
		} else if("pref_image_quality_key".equals(key)) {
			int index = PreferenceStore.getInstance().getImageQuality(this, this.settingImageQualityIndex);
			if(this.settingImageQualityIndex != index) {
				this.settingImageQualityIndex = index;
				AppSettings.getInstance().gridColumns = this.settingImageQualityIndex;
				if(this.settingImageQualityIndex == 0) {
					imageMaxSize = 800;
					if(ImageViewerApp.getInstance() != null) {
						if(DeviceUtil.getMemoryClass(ImageViewerApp.getInstance()) > 50) {
							imageMaxSize = 1024;
						}
					}
				} else if(this.settingImageQualityIndex == 1) {
					imageMaxSize = 2048;
				}
			}
		} else if("pref_img_sorts_key".equals(key)) {
			try {
				String value = String.valueOf(sortType);
				int sort = Integer.parseInt(PreferenceStore.getString2(this, "pref_img_sorts_key", value));
				if(sortType != sort) {
					sortType = sort;
					// A changed sort order closes the viewer instead of re-sorting the open list.
					finish();
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	public void showImage(File file, int index, boolean setGalleryIndex) {
		showImage(file, index, setGalleryIndex, false);
	}

	/**
	 * Show the file specified as the current active image.
	 */
	public void showImage(File file, int index, boolean setGalleryIndex, boolean reloading) {
		Bitmap bitmap = null;

		loadCounter = 0;

		currentFile = file;
		currentIndex = index;

		// Load the current image
		if(imageLoaders[currentPictureIndex] == null) {
			imageLoaders[currentPictureIndex] = new CachedFrame(file.getAbsolutePath());
		} else {
			// The old drawable's callback is cleared before the loader switches to the new path.
			if(pictureViews[currentPictureIndex].getDrawable() != null)
				pictureViews[currentPictureIndex].getDrawable().setCallback(null);
			imageLoaders[currentPictureIndex].setPath(file.getAbsolutePath());
		}

		try {
			bitmap = imageLoaders[currentPictureIndex].getBitmap(getApplicationContext(), imageMaxSize);
		} catch(Exception e) {
			ErrorLogger.log(e);
		}

		// A failed decode passes a null bitmap to the view.
		pictureViews[currentPictureIndex].setImageBitmap(bitmap, screenRotate);

		// Neighbours are preloaded only with three or more images. With two images, both
		// neighbours would be the same file.
		if(hasItemAt(2)) {
			preloadPrevious();
			preloadNext();
		}

		// Update the index towards the proper position
		if(setGalleryIndex) {
			gallery.setSelection(index);
		}

		// Any running gif stops before a new one starts, so at most one GifAnimationThread plays.
		stopGif();

		//start gif animation
		if(file.getAbsolutePath().toLowerCase(Locale.ROOT).endsWith(".gif")) {
			// A gif is recognised by its file extension, ignoring case.
			gifThread = new GifAnimationThread();
			gifThread.startPlayback(new String[] {file.getAbsolutePath()});
		}
	}

	/**
	 * Move to the next image available in this directory and notify
	 * the gallery to move to that position.
	 */
	public void nextImage() {
		showNextImage();
	}

	/**
	 * Show previous image available in this directory.
	 */
	public void previousImage() {
		showPreviousImage();
	}

	/**
	 * The animated path leaves currentIndex alone, and onFlipFinished advances it once the
	 * animation ends. Without animation the index moves and wraps here: with 5 images, index 4
	 * goes to 0.
	 */
	private void showNextImage() {
		// Animate only if the next picture is already loaded
		if(imageLoaders[prevPictureIndex] != null
				&& imageLoaders[prevPictureIndex].isCached()
				&& !sDisableAnimation) {
			stopGif();

			// Swipes that arrive while a flip is running are dropped, not queued.
			if(!isFlipping) {
				isFlipping = true;
				startFlipAnimation(1);
			}
		} else {
			// Update image index first
			if(currentIndex >= 0 && getImageCount() > 1) {
				if(currentIndex + 1 >= imageAdapter.getCount()) {
					currentIndex = 0;
				} else {
					currentIndex++;
				}

				FileItem mi = (FileItem)imageAdapter.getItem(currentIndex);
				if(mi != null) {
					try {
						showImage(mi.file, currentIndex, true);
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			}
		}
	}

	/**
	 * Mirrors showNextImage: the animation depends on the slot at nextPictureIndex, which
	 * preloadPrevious fills. Without animation, index 0 wraps to the last image.
	 */
	private void showPreviousImage() {
		loadCounter = 0;
		// Animate only if the previous picture is already loaded
		if(imageLoaders[nextPictureIndex] != null
				&& imageLoaders[nextPictureIndex].isCached()
				&& !sDisableAnimation) {
			stopGif();

			if(!isFlipping) {
				isFlipping = true;
				startFlipAnimation(-1);
			}
		} else {
			// Update index first
			if(currentIndex >= 0 && getImageCount() > 1) {
				if(currentIndex - 1 < 0) {
					currentIndex = imageAdapter.getCount() - 1;
				} else {
					currentIndex--;
				}

				FileItem mi = (FileItem)imageAdapter.getItem(currentIndex);
				if(mi != null) {
					try {
						showImage(mi.file, currentIndex, true);
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			}
		}
	}

	/**
	 * Called when the flipping animation is finished.
	 */
	private void onFlipFinished() {
		// Check the flip direction and rotate the picture view
		// indices respectively.

		try {
			if(flipDirection == 1) {

				// Set next image index
				if(currentIndex + 1 >= imageAdapter.getCount()) {
					currentIndex = 0;
				} else {
					currentIndex++;
				}

				// Next image
				nextPictureIndex = (nextPictureIndex + 1) % 3;
				currentPictureIndex = (currentPictureIndex + 1) % 3;
				prevPictureIndex = (prevPictureIndex + 1) % 3;

				// If the flipper's displayed child disagrees with the rotated index, the flipper
				// wins and the other two slots are derived from it.
				if(currentPictureIndex != flipper.getDisplayedChild()) {
					currentPictureIndex = flipper.getDisplayedChild();
					prevPictureIndex = (currentPictureIndex + 1) % 3;
					nextPictureIndex = (currentPictureIndex + 2) % 3;
				}

				// Load next picture in the next index (may wrap around here)
				preloadNext();
			} else {

				// Set previous image index
				if(currentIndex - 1 < 0) {
					currentIndex = imageAdapter.getCount() - 1;
				} else {
					currentIndex--;
				}

				// Previous image
				nextPictureIndex = (nextPictureIndex == 0) ? 2 : nextPictureIndex - 1;
				currentPictureIndex = (currentPictureIndex == 0) ? 2 : currentPictureIndex - 1;
				prevPictureIndex = (prevPictureIndex == 0) ? 2 : prevPictureIndex - 1;

				if(currentPictureIndex != flipper.getDisplayedChild()) {
					currentPictureIndex = flipper.getDisplayedChild();
					nextPictureIndex = Math.abs((currentPictureIndex - 1) % 3);
					prevPictureIndex = Math.abs((currentPictureIndex - 2) % 3);
				}

				// Load previous picture from the previous index (may wrap around here)
				preloadPrevious();
			}

			// Synchronize the gallery index
			gallery.setSelection(this.currentIndex);

			stopGif();

			// Start the gif animation of the current file
			if(imageLoaders[currentPictureIndex] != null
					&& imageLoaders[currentPictureIndex].isCached()) {
				String path = imageLoaders[currentPictureIndex].getPath();
				currentFile = new File(path);

				if(path.toLowerCase(Locale.ROOT).endsWith(".gif")) {
					gifThread = new GifAnimationThread();
					gifThread.startPlayback(new String[] {path});
				}
			}
		} catch(Exception e) {
			// Errors during the index rotation are shown as a toast. isFlipping is cleared either
			// way, so the next swipe can animate.
			ErrorLogger.log(e);
			ToastUtil.showToastWithDuration(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT);
		} catch(OutOfMemoryError e) {
			ErrorLogger.log(e);
			ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
			DeviceUtil.requestGc();
		} finally {
			isFlipping = false;
		}

		// set draw option
		for(ViewTouchImage imageV : pictureViews) {
			if(imageV.getDrawable() != null) {
				imageV.getDrawable().setDither(true);
				imageV.getDrawable().setFilterBitmap(true);
				imageV.setDrawingCacheEnabled(true);
				imageV.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			}
		}
	}

	private boolean hasItemAt(int position) {
		// True only when the adapter exists, its ready flag is set, and it has more than position
		// items. hasItemAt(2) thus needs at least three images.
		return imageAdapter != null && imageAdapter.getCount() > position && imageAdapter.ready;
	}

	private int getImageCount() {
		return imageAdapter != null ? imageAdapter.getCount() : 0;
	}

	/**
	 * Called to start the idle counter. Every time the counter drops
	 * below zero, a message will be sent to the {@link #handler handler}.
	 */
	private void startIdleThread() {
		isRunning = true;
		// Counted in IdleThread's one-second ticks, so the controls first hide about a minute
		// after start.
		idleCounter = 60; // Starting counter for control hiding

		// Start the thread
		idleThread = new IdleThread();
		idleThread.start();
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 1 comes from IdleThread and is handled on the thread that created this
			// handler, where the views may be changed.
			switch(msg.what) {
			case 1: // Hide controls
				setControlsVisible(false);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Restarts the idle countdown; the controls are hidden when it runs out.
	 */
	private void resetIdleCounter() {
		// Gives about five seconds until the controls hide, at one tick per second.
		idleCounter = 3;
	}

	/**
	 * Simple method to show controls depending of the visible argument.
	 *
	 * @param visible flag for controls visibility
	 */
	private void setControlsVisible(boolean visible) {
		// infoButton.isShown() serves as the visible state of both controls. The gallery is shown
		// only when there is more than one image.
		if(visible) {
			if(!infoButton.isShown()) {
				if(this.getImageCount() > 1)
					gallery.setVisibility(View.VISIBLE);
				infoButton.setVisibility(View.VISIBLE);
			}
		} else {
			if(infoButton.isShown()) {
				if(this.getImageCount() > 0)
					gallery.setVisibility(View.GONE);
				infoButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns a value indicating whether the viewer is in fullscreen mode.
	 *
	 * @return <code>true</code> when is in fullscreen mode; <code>false</code> otherwise
	 */
	public boolean isFullscreen() {
		return this.fullscreen;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.imageview_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem fullscreenM = menu.findItem(R.id.menu_fullscreen);
		if(fullscreen)
			fullscreenM.setIcon(R.drawable.file_check_icon);
		else
			fullscreenM.setIcon(R.drawable.ic_menu_toggle_holo_light);

		MenuItem thumbM = menu.findItem(R.id.menu_thumbnails);
		MenuItem deleteM = menu.findItem(R.id.menu_delete);
		MenuItem sendM = menu.findItem(R.id.menu_send);

		if(imageAdapter.getCount() > 0)
			thumbM.setEnabled(true);
		else
			thumbM.setEnabled(false);

		if(viewMode == 0) {
			// mode 0
			thumbM.setTitle(R.string.menu_item_thumbnails);
			thumbM.setIcon(R.drawable.ic_menu_thumbnail);
			deleteM.setVisible(true);
			sendM.setVisible(true);
		} else {
			// mode 1
			thumbM.setTitle(R.string.menu_item_gallery);
			thumbM.setIcon(R.drawable.ic_menu_gallery);
			// In grid mode, delete and send are made visible only when there are items. Otherwise
			// their previous visibility stands.
			if(imageAdapter.getCount() > 0) {
				deleteM.setVisible(true);
				sendM.setVisible(true);
			}
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_fullscreen:
			fullscreen = !fullscreen;
			setFullscreen(fullscreen);
			break;
		case R.id.menu_thumbnails:
			boolean mode = viewSwitcher.getDisplayedChild() == 0;
			// Leaving the slide view stops gif playback.
			if(mode) {
				stopGif();
			}
			setViewMode(mode ? 1 : 0);
			break;
		case R.id.menu_delete:
			try {
				if(viewSwitcher.getDisplayedChild() == 0) {
					deleteCurrentImage();
				} else {
					gridView.showContextMenu();
				}
			} catch(Exception e) {
				ErrorLogger.log(e);
			}
			break;
		case R.id.menu_send:
			try {
				if(viewSwitcher.getDisplayedChild() == 0) {
					shareCurrentImage();
				} else {
					gridView.shareSelected();
				}
			} catch(Exception e) {
				ErrorLogger.log(e);
			}
			break;
		case R.id.menu_settings:
			startActivity(new Intent(this, AniImageviewPreferences.class));
			break;
		default:
			break;
		}
		return true;
	}

	private void setFullscreen(boolean fullscreen) {
		// Fullscreen mode switching
		if(fullscreen) {
			// Toggle fullscreen on
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// The two window flags are kept mutually exclusive, and the choice is saved in
			// preferences.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			// Toggle fullscreen off
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().getDecorView().requestLayout();

		PreferenceStore.getInstance().setImgViewFullscreen(this, fullscreen);
	}

	private void shareCurrentImage() {
		try {
			// The path comes from the current slot's loader, not from currentFile.
			File curFile = new File(imageLoaders[currentPictureIndex].getPath());
			if(curFile != null && curFile.exists()) {
				ArrayList<File> files = new ArrayList<File>();
				files.add(curFile);

				FileIntentHelper.sendFiles(this, files, "");
			}
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	private void deleteCurrentImage() {
		try {
			final File curFile = new File(imageLoaders[currentPictureIndex].getPath());
			if(curFile != null && curFile.exists()) {
				final ArrayList<String> srcList = new ArrayList<String>();
				String delTitle = getString(R.string.explorer_confirm_delete);
				StringBuilder delMsg = new StringBuilder(getString(R.string.explorer_confirm_delete_msg) + "\n").append(curFile.getName());
				srcList.add(curFile.getAbsolutePath());
				DialogHelper.showYesNoDialogSimple(this, delTitle, delMsg.toString(), new TaskWithExtras() {

					@Override
					public void run(Object extra) {
						onResult((Boolean)extra);
					}

					public void onResult(Boolean extra) {
						boolean value = extra;
						if(value && extra != null) {
							if(value) {
								CmdProgressDialog2.open(AniImageViewerActivity.this, 3
										, getString(R.string.delete_job), "", srcList, new TaskWithExtras() {

											@Override
											public void run(Object extra) {
												onResult((Boolean)extra);
											}

											public void onResult(Boolean extra) {

												// The delete result can arrive after the activity
												// has started finishing, and then nothing is
												// updated.
												if(!isFinishing()) {
													try {
														if(getImageCount() >= 1) {
															// find index to show move other image after deleting deleted one
															int newIndex = -1;
															for(int i = 0;i < srcList.size();i++) {
																for(int j = 0;j < imageAdapter.items.size();j++) {
																	if(srcList.get(i).equals(imageAdapter.items.get(j).path)) {
																		// Removing the item leaves the following image at
																		// the same index, so newIndex points at it. Example:
																		// after deleting index 2 of 5, the former index 3 is
																		// shown at 2.
																		imageAdapter.items.remove(j);
																		newIndex = j;
																		break;
																	}
																}
															}

															imageAdapter.notifyDataSetChanged();

															if(newIndex >= 0) {
																// Deleting the last position wraps to the first.
																// Example: deleting index 4 of 5 leaves 4 items, and
																// index 4 becomes 0.
																if(newIndex >= imageAdapter.getCount()) {
																	newIndex = 0;
																}

																if(newIndex < imageAdapter.getCount()) {
																	FileItem mi = (FileItem)imageAdapter.getItem(newIndex);
																	if(mi != null) {
																		try {
																			showImage(mi.file, newIndex, true);
																		} catch(Exception e) {
																			ErrorLogger.log(e);
																		}
																	}
																}
															}
														}

														// When the last image is gone, the viewer closes
														// with a message.
														if(getImageCount() == 0) {
															ToastUtil.showToastWithDuration(AniImageViewerActivity.this, getString(R.string.msg_close_imageviewer),
																	Toast.LENGTH_SHORT);
															finish();
														}
													} catch(Exception e) {
														ErrorLogger.log(e);
													} catch(OutOfMemoryError e) {
														ErrorLogger.log(e);
														DeviceUtil.requestGc();
													}
												}
											}
										});
							}
						}
					}
				});
			}
		} catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Load previous image in image queue.
	 */
	private synchronized void preloadPrevious() {
		// Nothing is preloaded before a current index is known.
		if(this.currentIndex == -1)
			return;

		// Wraps to the last image. Example: with 5 images, current 0 preloads index 4.
		int index = this.currentIndex - 1;
		if(index < 0) // If wrapping, go to the last image.
			index = imageAdapter.getCount() - 1;

		//  Cleanup previous drawable (to release the src reference)
		if(pictureViews[nextPictureIndex].getDrawable() != null) {
			if(((BitmapDrawable)pictureViews[nextPictureIndex].getDrawable()).getBitmap() != null) {
				pictureViews[nextPictureIndex].getDrawable().setCallback(null);
			}
		}
		startBitmapLoad(index, nextPictureIndex, true);
	}

	/**
	 * Load next image in image queue.
	 */
	private synchronized void preloadNext() {
		if(this.currentIndex == -1)
			return;

		// Wraps to the first image. Example: with 5 images, current 4 preloads index 0.
		int index = this.currentIndex + 1;
		if(index >= imageAdapter.getCount())
			index = 0; // If wrapping, go to the first image.

		//  Cleanup previous drawable (to release the src reference)
		if(pictureViews[prevPictureIndex].getDrawable() != null) {
			if(((BitmapDrawable)pictureViews[prevPictureIndex].getDrawable()).getBitmap() != null) {
				pictureViews[prevPictureIndex].getDrawable().setCallback(null);
			}
		}
		// The slot at prevPictureIndex receives the following image, and showNextImage checks that
		// same slot before animating. preloadPrevious fills the slot at nextPictureIndex.
		startBitmapLoad(index, prevPictureIndex, false);
	}

	/**
	 * Start flipper animation by the direction.
	 *
	 * @param direction flipping direction
	 */
	private void startFlipAnimation(int direction) {
		switch (direction) {
		case -1: // Previous image
			flipper.setInAnimation(previousInAnimation);
			flipper.setOutAnimation(previousOutAnimation);
			flipper.showPrevious();
			flipDirection = -1;
			break;
		case 1: // Next image
			flipper.setInAnimation(inAnimation);
			flipper.setOutAnimation(outAnimation);
			flipper.showNext();
			flipDirection = 1;
			break;
		default:
			break;
		}
	}

	private void decodeImageAt(int i, int j) {
		if(imageAdapter != null) {
			FileItem mi = (FileItem)imageAdapter.getItem(i);
			if(mi != null) {
				imageLoaders[j] = new CachedFrame(mi.path);
				try {
					imageLoaders[j].getBitmap(getApplicationContext(), imageMaxSize);
				} catch(Exception e) {
					ErrorLogger.log(e);
				}
			}
		}
	}

	/**
	 * Decoder for next or previous images if not already decoded.
	 *
	 * @param position   	item index
	 * @param pictureIndex	picture view index
	 * @param forward   	selects which of the two load tasks is used
	 */
	private void startBitmapLoad(int position, int pictureIndex, boolean forward)
	{
		if(forward) {
			// create and execute task
			if(nextLoadTask != null) {
				nextLoadTask.cancelLoad();
			}
			nextLoadTask = new BitmapLoadTask();
			nextLoadTask.startTask(new Integer[] {position, pictureIndex});
		} else {
			// create and execute task
			if(prevLoadTask != null) {
				prevLoadTask.cancelLoad();
			}
			prevLoadTask = new BitmapLoadTask();
			prevLoadTask.startTask(new Integer[] {position, pictureIndex});
		}
	}

	/**
	 * Reads the user-selected animation off the UI thread, to avoid blocking it, and applies it on
	 * the UI thread.
	 */
	private void loadAnimationType() {
		ImageViewerApp.getBackgroundTasks().execute(new Runnable() {

			@Override
			public void run() {
				final String type = PreferenceStore.getInstance().getAnimationType(AniImageViewerActivity.this, animationType);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						animationType = type;
						applyAnimationType();
					}
				});
			}
		});
	}

	/**
	 * Apply user-selected animation type.
	 */
	private void applyAnimationType() {
		if("translate_both".equals(animationType))
			setPushBothAnimations();
		else if("translate_new".equals(animationType))
			setPushNewAnimations();
		else if("fade".equals(animationType) || "Fade".equals(animationType))
			setFadeAnimations();
		else if("pivot".equals(animationType))
			setPivotAnimations();
		else if("spin".equals(animationType))
			setSpinAnimations();
		else if("carrousel".equals(animationType))
			setCarrouselAnimations();
		else if("no_use".equals(animationType)) {
			// "no_use" only disables animation and leaves the flipper's animations as they were.
			sDisableAnimation = true;
			return;
		}

		// Any other value, an unknown one included, enables animation with the current animation
		// fields.
		sDisableAnimation = false;

		if(flipDirection == 1) {
			flipper.setInAnimation(inAnimation);
			flipper.setOutAnimation(outAnimation);
		} else {
			flipper.setInAnimation(previousInAnimation);
			flipper.setOutAnimation(previousOutAnimation);
		}

		// 0 turns off the persistent drawing cache for the flipper's children.
		flipper.setPersistentDrawingCache(0);

		// Slots whose image is not loaded yet are loaded again. This needs three or more images
		// and a ready adapter.
		if(hasItemAt(2)) {

			if(imageLoaders[prevPictureIndex] != null && !imageLoaders[prevPictureIndex].isCached())
				preloadNext();
			if(imageLoaders[nextPictureIndex] != null && !imageLoaders[nextPictureIndex].isCached())
				preloadPrevious();

		}
	}

	private void setCarrouselAnimations() {
		inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.carrousel_right_in);
		// Only the incoming animations get the listener, so onFlipFinished runs once per flip.
		inAnimation.setAnimationListener(animationListener);
		// The incoming image starts 200 ms after the outgoing one.
		inAnimation.setStartOffset(200);
		outAnimation =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.carrousel_left_out);
		// Animations for the previous image
		previousInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.carrousel_left_in);
		previousInAnimation.setStartOffset(200);
		previousInAnimation.setAnimationListener(animationListener);
		previousOutAnimation =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.carrousel_right_out);
	}

	/**
	 * Fade animations.
	 */
	private void setFadeAnimations() {
		inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		inAnimation.setAnimationListener(animationListener);
		outAnimation =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		// Animations for the previous image
		previousInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		previousInAnimation.setAnimationListener(animationListener);
		// The same fade-out object serves both directions.
		previousOutAnimation =  outAnimation;
	}

	/**
	 * This animation acts like a pivot.
	 */
	private void setPivotAnimations() {
		inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_left_in);
		inAnimation.setAnimationListener(animationListener);
		outAnimation =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_left_out);
		// Animations for the previous image
		previousInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_right_in);
		previousInAnimation.setAnimationListener(animationListener);
		previousOutAnimation =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_right_out);
	}

	/**
	 * The spin animation.
	 */
	private void setSpinAnimations() {
		// Get the width and height to compute transitions
		WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		// The rotation pivots about the centre of the screen.
		float centerX = (float)display.getWidth() / 2.0f;
		float centerY = (float)display.getHeight() / 2.0f;

		// Define 3D flip animations
		inAnimation = new FlipAnimation(90, 0, centerX, centerY, 1000.0f, false);
		inAnimation.setDuration(500);
		inAnimation.setFillAfter(false);
		inAnimation.setFillBefore(true);
		// The incoming half waits 500 ms, the length of the outgoing half, so the two 90-degree
		// turns play one after the other, 1000 ms in total.
		inAnimation.setStartOffset(500);
		inAnimation.setInterpolator(new DecelerateInterpolator());
		inAnimation.setAnimationListener(animationListener);
		outAnimation  = new FlipAnimation(0, -90, centerX, centerY, 1000.0f, true);
		outAnimation.setDuration(500);
		outAnimation.setFillAfter(false);
		outAnimation.setFillBefore(true);
		outAnimation.setInterpolator(new AccelerateInterpolator());

		// Animations for the previous image
		previousInAnimation = new FlipAnimation(-90, 0, centerX, centerY, 1000.0f, false);
		previousInAnimation.setDuration(500);
		previousInAnimation.setFillAfter(false);
		previousInAnimation.setFillBefore(true);
		previousInAnimation.setStartOffset(500);
		previousInAnimation.setInterpolator(new DecelerateInterpolator());
		previousInAnimation.setAnimationListener(animationListener);
		previousOutAnimation  = new FlipAnimation(0, 90, centerX, centerY, 1000.0f, true);
		previousOutAnimation.setDuration(500);
		previousOutAnimation.setFillAfter(false);
		previousOutAnimation.setFillBefore(true);
		previousOutAnimation.setInterpolator(new AccelerateInterpolator());
	}

	/**
	 * These animations push the new image in while the old one
	 * is pushed out.
	 */
	private void setPushBothAnimations() {
		inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_in);
		inAnimation.setAnimationListener(animationListener);
		outAnimation =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_out);
		// Animations for the previous image
		previousInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_right_in);
		previousInAnimation.setAnimationListener(animationListener);
		previousOutAnimation =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_right_out);
	}

	/**
	 * These animations push the new image in while the old
	 * goes to the back.
	 */
	private void setPushNewAnimations() {
		inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_in);
		inAnimation.setAnimationListener(animationListener);
		outAnimation =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_back);
		// Animations for the previous image
		previousInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pull_front);
		previousInAnimation.setAnimationListener(animationListener);
		previousOutAnimation =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_right_out);
	}

	/**
	 * Stops the running gif animation, if any.
	 */
	private void stopGif() {
		if(gifThread != null) {
			gifThread.stopPlayback();
			gifThread = null;
		}
	}

	/**
	 * Listener for animation, which fires when animation ends.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// onFlipFinished runs from the message queue 10 ms later, not inside the animation
			// callback.
			flipper.postDelayed(new Runnable() {

				@Override
				public void run() {
					onFlipFinished();
					isFlipping = false;
				}
			}, 10);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	};

	public class ImageAdapter extends BaseAdapter {
		/**
		 * Set when thumbnail loading has finished.
		 */
		public boolean ready = false;
		/**
		 * Number of scanned image files.
		 */
		private int totalCount = 0;
		/**
		 * Number of pending loader tasks.
		 */
		private int pendingTasks = 3;
		/**
		 * Thumbnail width.
		 */
		private float thumbWidth = 100f;
		/**
		 * Thumbnail height.
		 */
		private float thumbHeight = 66.7f;
		/**
		 * Refresh flag.
		 */
		private AtomicBoolean needsRefresh = new AtomicBoolean(false);
		/**
		 * Parent activity.
		 */
		private Context context;
		/**
		 * Parent directory.
		 */
		private File directory;
		/**
		 * Media items in this parent directory, updated after scanning.
		 */
		public ArrayList<FileItem> items;
		/**
		 * Media item in this parent directory, updated during scanning.
		 */
		private ArrayList<FileItem> scannedItems;
		/**
		 * Default background resource.
		 */
		int emptyBackgroundRes;
		/**
		 * Scans the directory for image files.
		 */
		private FileListTask fileListTask = null;

		/**
		 * Default constructor.
		 *
		 * @param context context
		 * @param directory directory
		 */
		public ImageAdapter(Context context, File directory) {
			this.context = context;
			this.directory = directory;
			this.items = new ArrayList<FileItem>(fileCountThreshold);
			this.scannedItems = new ArrayList<FileItem>(fileCountThreshold);

			TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
			emptyBackgroundRes = a.getResourceId(0, 0);
			a.recycle();

			// Convert size to pixels
			thumbWidth = (int)DisplayUtil.dpToPx(context, thumbWidth);
			thumbHeight = (int)DisplayUtil.dpToPx(context, thumbHeight);

			// read the file names
			fileListTask = new FileListTask();
			// Scanning starts at once. items stays empty until onScanFinished copies scannedItems
			// into it.
			fileListTask.startTask(new Void[] {(Void)null});
		}

		@Override
		public int getCount() {
			// The flag is consumed once, so one refresh request causes one notifyDataSetChanged on
			// the next count query.
			if(needsRefresh.get()) {
				needsRefresh.set(false);
				notifyDataSetChanged();
			}
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			try {
				// Out-of-range positions are logged and return null, which callers check for.
				item = items.get(position);
			} catch(Exception e) {
				ErrorLogger.log(e);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = null;
			try {
				FileItem mi = (FileItem)getItem(position);
				if(convertView == null) {
					imageView = new UnExceptionImageView(context);

					// Set the gallery image layout parameters
					imageView.setLayoutParams(new Gallery.LayoutParams((int)thumbWidth, (int)thumbHeight));
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setBackgroundResource(emptyBackgroundRes);
				} else {
					imageView = (ImageView)convertView;
				}

				// remember the position of this view
				imageView.setTag(position);

				if(mi != null) {
					boolean isSet = false;

					// Check if we already have an icon or image cached
					Bitmap bitmap = BitmapCacheManager.getInstance().getBitmap(mi.path);
					if(bitmap != null) {
						imageView.setImageBitmap(bitmap);
						isSet = true;
					}

					if(!isSet) {

						// queue for processing
						FileItem queueItem = new FileItem(mi.file);
						// The queued item holds the view weakly, so a pending request does not
						// keep a recycled or detached view alive.
						queueItem.iconRef = new WeakReference<ImageView>(imageView);
						queueItem.index = position;
						queueItem.fileType = mi.fileType;
						// Thumbnail requests alternate between the two decoder threads: 0, 1, 0, 1
						// and so on.
						if(decoderIndex >= decoders.length)
							decoderIndex = 0;
						decoders[decoderIndex++].enqueue(queueItem);
					}
				}
			} catch(OutOfMemoryError e) {
				ErrorLogger.log(e);
				DeviceUtil.requestGc();
			}

			return imageView;
		}

		/**
		 * Cancels the scan and clears the items in the background.
		 */
		public void clearItems() {
			if(fileListTask != null) {
				fileListTask.cancelScan();
			}
			new Thread() {

				public void run() {
					for(int i = 0;i < items.size();i++) {
						FileItem fi = items.get(i);
						if(fi.thumbnail != null) {
							fi.thumbnail = null;
						}
					}

					items.clear();
					scannedItems.clear();
				}
			}.start();

			// The next getCount call notifies the views that the list was cleared.
			setNeedsRefresh(true);
		}

		public void setNeedsRefresh(boolean needs) {
			needsRefresh.set(needs);
		}

		final AniImageViewerActivity getActivity() {
			return AniImageViewerActivity.this;
		}

		/**
		 * Thumbnail loader task.
		 */
		private class ThumbnailLoadTask extends CommonTask {
			boolean cancelled;

			/**
			 * Parent {@link ImageAdapter ImageAdapter}.
			 */
			ImageAdapter adapter;

			@Override
			protected Object doInBackground(Object[] params) {
				return loadThumbnails((Void[])params);
			}

			@Override
			protected void onPostExecute(Object ret) {
				onThumbnailsLoaded((Void)ret);
			}

			@Override
			protected void onProgressUpdate(Object[] params) {
				updateViews((Void[])params);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			/**
			 * Asynchronous method to load thumbnails.
			 */
			protected Void loadThumbnails(Void... unused) {
				if(adapter.scannedItems.size() == 0 || cancelled)
					return null;

				// Update image index
				try{
					loadAroundCurrent();
				}
				catch(Exception e)
				{
					ErrorLogger.log(e);
				}
				catch(OutOfMemoryError e)
				{
					ErrorLogger.log(e);
					DeviceUtil.requestGc();
				}
				if(cancelled)
					return null;

				return null;
			}

			/**
			 * Update image views asynchronously.
			 */
			protected void updateViews(Void... unused) {
				if(!this.cancelled)
					this.adapter.notifyDataSetChanged();
			}

			/**
			 * Final step (on UI thread) called by AsyncTask.
			 */
			protected void onThumbnailsLoaded(Void unused) {
				if(cancelled)
					return;

				this.adapter.notifyDataSetChanged();

				// ready becomes true only when the last pending loader finishes. hasItemAt, and so
				// every preload and reload, depends on it.
				if(--this.adapter.pendingTasks == 0) {
					this.adapter.ready = true;
				}
			}

			private void loadAroundCurrent() {
				// Find the current image index around image list
				String fname = this.adapter.getActivity().currentFile.getName();

				for(int j = 0;j < this.adapter.scannedItems.size();j++) {
					FileItem mi = this.adapter.scannedItems.get(j);
					if(mi.file.getName().equals(fname)) {
						this.adapter.getActivity().currentIndex = j;
						break;
					}
				}

				// read ahead and behind image at each step
				int counter = 0;
				int i = (this.adapter.getActivity().currentIndex >= 0) ? this.adapter.getActivity().currentIndex : 0;
				boolean ahead = this.adapter.getActivity().currentIndex < this.adapter.scannedItems.size() - 1;
				// When the current image is last, ahead_index starts past the end, so the behind
				// side is walked from the current item: 4, 3, 2, 1, 0 for 5 items. A currentIndex
				// of -1 (name not found) starts at item 0 and walks forward only.
				int ahead_index = (this.adapter.getActivity().currentIndex >= this.adapter.scannedItems.size() - 1) ? i + 1 : i;
				int behind_index = ahead_index - 1;
				FileItem item;
				// Thumbnails are read outward from the current image, alternating one ahead and
				// one behind until one side runs out. Example with 5 items and current index 2:
				// the order is 2, 1, 3, 0, 4.
				for(int step = 0;step < this.adapter.scannedItems.size() && !this.cancelled;step++) {
					if(ahead) {
						item = this.adapter.scannedItems.get(ahead_index++);
						if(behind_index >= 0)
							ahead = false;
					} else {
						item = this.adapter.scannedItems.get(behind_index--);
						if(ahead_index < this.adapter.scannedItems.size())
							ahead = true;
					}
					try {
						Bitmap bitmap = BitmapCacheManager.getInstance().getBitmap(item.path);
						if(bitmap == null)
							bitmap = BitmapUtils.decodeSmallThumbnail(this.adapter.getActivity(), item.path);
						// Above 50 images, thumbnails are held through a SoftReference so the VM
						// may reclaim them under memory pressure. Smaller sets keep strong
						// references.
						if(this.adapter.getActivity().manyImages)
							item.softThumbnail = new SoftReference<Bitmap>(bitmap);
						else
							item.thumbnail = bitmap;
						// Display the current image using the first sub-sampled image
						if(step == 0) {
							// update UI
							this.adapter.getActivity().runOnUiThread(new Runnable() {

								// Step 0 is the current image, so the gallery refreshes and moves
								// to it without waiting for a batch.
								@Override
								public void run() {
									ThumbnailLoadTask.this.adapter.notifyDataSetChanged();
									ThumbnailLoadTask.this.adapter.getActivity().gallery.setSelection(ThumbnailLoadTask.this.adapter.getActivity().currentIndex);
								}
							});
						}
					} catch(Exception e) {
						ErrorLogger.log(e);
					}

					// Flush ui each 5 iterations
					if(++counter == 5) {
						// Views are refreshed after every 5 thumbnails. A final partial batch is
						// left to onThumbnailsLoaded.
						publishProgress();
						counter = 0;
					}
				}
			}

			/**
			 * Cancels the thumbnail loading.
			 */
			public void cancelLoading() {
				// Calling this again has no effect. loadAroundCurrent checks the flag between
				// steps.
				if(!this.cancelled) {
					this.cancelled = true;
					super.cancel(false);
				}
			}
		}

		/**
		 * File list scanner task.
		 */
		class FileListTask extends CommonTask {
			/**
			 * Task cancelled flag.
			 */
			boolean cancelled = false;
			/**
			 * Thumbnail loader task.
			 */
			ThumbnailLoadTask thumbTask;

			@Override
			protected Object doInBackground(Object[] params) {
				return scanFiles((Void[])params);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected void onPostExecute(Object result) {
				onScanFinished((Void)result);
			}

			/**
			 * Asynchronous method to scan files.
			 */
			protected Void scanFiles(Void... unused) {
				// Search for supported files in this directory
				File[] files = directory.listFiles();
				// listFiles returns null for a missing or unreadable directory, and the scan then
				// ends with no items.
				if(files == null || files.length == 0 || this.cancelled)
					return null;

				// Sort the files and collect the images
				collectImages(files);

				if(scannedItems == null || scannedItems.size() <= 0)
					return null;

				totalCount = scannedItems.size();
				// More than 50 images, not 50 itself, switches thumbnails to soft references.
				if(totalCount > fileCountThreshold)
					manyImages = true;
				else
					manyImages = false;

				if(cancelled)
					return null;

				pendingTasks = 1;

				// Find the index of the current file
				for(int i = 0;i < scannedItems.size();i++) {
					if(cancelled)
						return null;
					FileItem mi = scannedItems.get(i);

					// Matching is by name only. The index passed in the intent is replaced by the
					// position in the sorted list.
					if(mi.file.getName().equals(currentFile.getName())) {
						currentIndex = i;
						break;
					}
				}

				return null;
			}

			/**
			 * Final step (on UI thread) called by AsyncTask.
			 */
			protected void onScanFinished(Void unused) {
				setProgressBarIndeterminateVisibility(false);

				if(cancelled)
					return;

				// With exactly one image, items stays empty. The gallery shows nothing and
				// getImageCount returns 0, so next and previous do nothing.
				if(scannedItems.size() == 1) {
					setControlsVisible(true);
				} else {
					// Update image list
					items.addAll(scannedItems);

					setControlsVisible(true);

					// Attach the adapter to the gallery
					gallery.setAdapter(imageAdapter);
					// Synchronize the index
					if(currentIndex > 0)
						gallery.setSelection(currentIndex);
					notifyDataSetChanged();

					// Load the thumbnails; the last pending loader marks the adapter ready
					synchronized (this) {
						thumbTask = new ThumbnailLoadTask();
						thumbTask.adapter = ImageAdapter.this;
						thumbTask.startTask(new Void[] {(Void)null});
					}

					// Preload previous and next images
					if(items.size() > 2) {
						// Needs three or more images, so the two neighbour slots hold different
						// files.
						preloadPrevious();
						preloadNext();
					}
				}

				// Update idle counter
				resetIdleCounter();
			}

			/**
			 * Sorts the files and collects the image files into
			 * {@link ImageAdapter#scannedItems scannedItems}.
			 *
			 * @param files Files in directory
			 */
			public void collectImages(File[] files) {
				if(files == null || files.length == 0)
					return;

				// Without a comparator from the intent, one is built here, and sortType 1 gives
				// descending order.
				if(sortOption == null) {
					boolean descending = sortType == 1;
					sortOption = AbstractFileComparator.create(32, false, false, true, descending);
				}

				if(sortOption != null) {
					// Files are sorted before filtering, so the gallery order follows the
					// comparator. Directories are dropped by the isFile check below.
					sortOption.sort(files);
				}

				for(File file : files) {
					if(this.cancelled)
						return;
					FileItem mi = new FileItem(file);
					if(file.isFile()) {
						mi.itemType = 1;
						int fileType = FileUtils2.getFileTypeCodeOfFile(file);
						// add only image files
						if((fileType & 0xf0) != 16) {
							fileType = 0;
						}
						mi.fileType = fileType;

						if(fileType != 0) {
							scannedItems.add(mi);
						}
					}
				}

				if(scannedItems != null && scannedItems.size() != 0 && this.cancelled)
					return;

			}

			/**
			 * Cancel scanning procedure.
			 */
			public void cancelScan() {
				// Repeated calls only cancel the thumbnail task again. The progress indicator is
				// hidden on the UI thread unless the activity is finishing.
				if(!cancelled) {
					this.cancelled = true;
					cancel(false);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if(!isFinishing()) {
								setProgressBarIndeterminateVisibility(false);
							}
						}
					});
				}

				synchronized (this) {
					if(thumbTask != null) {
						thumbTask.cancelLoading();
					}
				}
			}
		}
	}

	/**
	 * Idle thread, hiding the controls when no touch arrived for a while.
	 */
	private class IdleThread extends Thread {
		/**
		 * Default constructor.
		 */
		public IdleThread() {}

		@Override
		public void run() {
			try {
				// The loop ends when onDestroy clears isRunning or interrupts the thread. An
				// interrupt during sleep throws and is logged.
				while(isRunning && !this.isInterrupted()) {
					Thread.sleep(1000L);
					try {
						// Hide the views and send update message to the handler
						if(idleCounter < 0) {
							handler.sendEmptyMessage(1);
							idleCounter = 10000;
						}
						idleCounter--;
					} catch(Exception lve) {
						ErrorLogger.log(lve);
					}
				}
			} catch(Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	private GifAnimationThread gifThread;

	/**
	 * Thread that decodes an animated GIF and plays its frames.
	 */
	private class GifAnimationThread extends Thread {
		private final int minFrameDelay = 50;
		private org.test.flashtest.viewer.anigif.GifDecoder decoder;
		public int gifType = 0;
		public int loadState = 0;
		private int frameIndex;
		private String filePath;
		private boolean isPlaying;

		/**
		 * Default constructor.
		 */
		public GifAnimationThread() {
			isPlaying = true;
		}

		public void startPlayback(String[] filesName) {
			isPlaying = true;
			filePath = filesName[0];
			// A Thread can be started only once, so a new GifAnimationThread is created for every
			// gif shown.
			start();
		}

		@Override
		public void run() {
			if(!isPlaying)
				return;

			try {
				gifType = 0;
				loadState = 0;
				this.decoder = new org.test.flashtest.viewer.anigif.GifDecoder();
				frameIndex = 0;

				loadState = 1;
				this.decoder.read(openStream());

				if(!isPlaying)
					return;

				// Animate only if the decoder reported a size
				if(this.decoder.width != 0 && this.decoder.height != 0)
					gifType = 2;
				else
					gifType = 1;

				if(gifType == 2) {
					pictureViews[currentPictureIndex].setAniGifMode(true);
					// Only animate GIFs with more than one frame
					if(decoder.getFrameCount() > 1) {
						// The first frame shown is frame 1, and frame 0 appears only after the
						// first wrap. Every frame is shown through the UI thread.
						frameIndex++;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Bitmap bitmap = decoder.getFrame(frameIndex);
								pictureViews[currentPictureIndex]
										.setImageBitmap(bitmap, screenRotate);
							}
						});

						// Loops until stopPlayback clears isPlaying, so a stop takes effect only
						// after the current sleep.
						while(isPlaying) {
							// Update with the next frame
							Thread.sleep(Math.max(decoder.getDelay(frameIndex),
									minFrameDelay));
							frameIndex++;
							if(frameIndex >= decoder.getFrameCount())
								frameIndex = 0;

							final int nextFrame = frameIndex;
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if(!isPlaying)
										return;
									Bitmap bitmap = decoder.getFrame(nextFrame);
									pictureViews[currentPictureIndex].setAniBitmap(bitmap);
								}
							});
						}
					}
				}
			} catch(Exception e) {
				ErrorLogger.log(e);
			} catch(OutOfMemoryError e) {
				ErrorLogger.log(e);
			} finally {
				isPlaying = false;
				DeviceUtil.requestGc();
			}
		}

		/**
		 * Stop the playback.
		 */
		public void stopPlayback() {
			isPlaying = false;

			pictureViews[currentPictureIndex].setAniGifMode(false);

			if(this.decoder != null) {
				this.decoder.running = false;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						decoder.recycle();
					}
				});
			}
		}

		/**
		 * Opens the stream.
		 */
		private InputStream openStream() {
			InputStream is = null;
			if(filePath != null) {
				try {
					is = new FileInputStream(filePath);
				} catch(FileNotFoundException e) {
					ErrorLogger.log(e);
				}
			}
			return is;
		}
	}

	private class BitmapLoadTask extends CommonTask {
		private boolean cancelled = false;
		private int position;

		@Override
		protected Object doInBackground(Object[] params) {
			return loadBitmap((Integer[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onBitmapLoaded((Boolean)result);
		}

		public BitmapLoadTask() {
		}

		public void cancelLoad() {
			if(!cancelled) {
				cancelled = true;
				super.cancel(false);
			}
		}

		/**
		 * Decodes the image of the given item for the given picture view.
		 */
		protected Boolean loadBitmap(Integer... params) {
			// Retrieve the item index and the index of the
			// picture view that will show it
			int imageIndex = params[0];
			position = params[1];

			// Decode the paths asynchronously
			if(!cancelled) {
				// decodeImageAt replaces the slot's loader with a new CachedFrame for the item on
				// this background thread. onBitmapLoaded then sets its bitmap into the view.
				decodeImageAt(imageIndex, position);
			}
			return true;
		}

		protected void onBitmapLoaded(Boolean result) {
			super.onPostExecute(result);

			// A cancelled task neither re-reads nor replaces the slot's image.
			if(!cancelled && !isCancelled()) {
				try {
					Bitmap bitmap = imageLoaders[position].getBitmap(getApplicationContext(), imageMaxSize);
					pictureViews[position].setImageBitmap(bitmap, screenRotate);
				} catch(Exception e) {
					ErrorLogger.log(e);
				}
			}

			// The field is cleared only if it still points to this task, so a newer task started
			// meanwhile is kept.
			if(nextLoadTask == this) {
				nextLoadTask = null;
			} else if(prevLoadTask == this) {
				prevLoadTask = null;
			}
		}
	}
}
