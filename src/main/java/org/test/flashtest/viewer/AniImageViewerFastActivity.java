/*
 * Shows the images of one folder, or of a name list passed in the launch intent, as a swipeable
 * pager of full-size pages, with a thumbnail strip and a grid view that a ViewSwitcher swaps in.
 * onCreate resolves the launched file and its folder, either as plain files or as SafFile
 * documents on OTG storage, wires the views, starts two shared loader threads and the auto-hide
 * countdown, and may postpone a shared-element enter transition. onResume then builds
 * ImageAdapter, whose background task lists, sorts and filters the images before filling one items
 * list that the thumbnail strip, the pager adapter and the grid all read. Each page change swaps
 * the selected ViewTouchImage, starts a GIF frame thread or shows the TIFF button, and updates
 * currentIndex and currentFile, which the menu actions, printing and deletion use. Deletions edit
 * the shared list in place and raise the pager's dataChanged flag, so every view rebuilds from the
 * same data.
 */
package org.test.flashtest.viewer;

import android.annotation.TargetApi;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.github.clans.fab.FloatingActionButton;
import com.gif.drawable.core.AnimatedGifDrawable;
import com.tortarel.FiltersActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.control.UnExceptionImageView;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.browser.dialog.confirm.DeleteConfirmDialog;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.browser.sort.CachedFile;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.cropimage.CropImageAct;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.pref.AniImageviewPreferences;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.showcase.ShowcaseStore;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ColorUtils;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUriUtil;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.util.otg.OtgFileUtils;
import org.test.flashtest.util.otg.SafFile;
import org.test.flashtest.util.print.PdfPrinter;
import org.test.flashtest.util.print.PrintSettingDialog;
import org.test.flashtest.viewer.anigif.GifDecoder;
import org.test.flashtest.viewer.grid.ImageGridController2;
import org.test.flashtest.viewer.imgfastloader.GalleryViewPager;
import org.test.flashtest.viewer.imgfastloader.ImageLoaderHost;
import org.test.flashtest.viewer.imgfastloader.ImageLoaderThread;
import org.test.flashtest.viewer.imgfastloader.ImageViewerFragment;
import org.test.flashtest.viewer.text.LongText.control.CustomHiddenMenuImageView;
import org.test.flashtest.viewer.tiff.TiffMultiplePageActivity;
import org.test.flashtest.viewer.zoom.ViewTouchImage;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * 활주 애니메이션 뷰어
 */
public class AniImageViewerFastActivity extends GalaxyMenuAppCompatActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, ImageLoaderHost {
	
	/**
	 * Read from the "aniTransitionOnEnter" extra; setupEnterTransition postpones the
	 * shared-element enter animation only when this is true.
	 */
	private boolean animateOnEnter;
	/**
	 * Starts true to match the FLAG_FULLSCREEN set in onCreate; the fullscreen menu item flips it,
	 * and onPrepareOptionsMenu picks the item icon from it.
	 */
	private boolean fullscreen = true;
	/**
	 * Angle mode passed to ViewTouchImage.setAngle when the "screen_rotate_key" preference
	 * changes; each change is also written back to the AppSettings viewMode value.
	 */
	private int rotateMode;
	/**
	 * Passed to applyOrientation: -1 follows the system auto-rotate setting, 0 uses the sensor, 1
	 * locks portrait and 2 locks landscape.
	 */
	private int orientationMode;
	/**
	 * Upper image size passed to each ImageLoaderThread and to the filter editor: 800, or 1024
	 * when quality is 0 and more than 50 MB is available, or 2048 when quality is 1.
	 */
	private int maxImageSize = 800;
	/**
	 * Pager position of the image on screen; stays -1 until the load task finds the launched file
	 * or a page is selected, and onDestroy sets it back to -1.
	 */
	private int currentIndex = -1;
	/**
	 * Starts from the "selectedImageIndex" extra and is overwritten by the load task when the
	 * launched file's name is matched; the shared-element callback compares it with the pager
	 * position.
	 */
	private int selectedIndex; //선택된 파일의 index
	/**
	 * Either a plain File or a SafFile for OTG storage; menu actions, sharing, deletion and the
	 * info button all act on this file.
	 */
	private File currentFile = null;
	/**
	 * When non-empty, only these names inside imageDir are listed, in this order and without
	 * sorting or type checks.
	 */
	private ArrayList<String> imageNames;
	private File imageDir = null;
	private boolean showHiddenFiles;
	/**
	 * 2 keeps the comparator passed in the intent; any other value drops it so addFiles builds
	 * one, descending when the value is 1; a later change of the preference closes the activity.
	 */
	private int sortOrder = 2;
	private AbstractFileComparator fileSort;
	/**
	 * 0 and 1 select the two size levels described at maxImageSize; any other value leaves
	 * maxImageSize as it was.
	 */
	private int imageQuality;
	/**
	 * Passed to each new non-OTG ImageViewerFragment; toggling it rebuilds all pages so they pick
	 * up the new value.
	 */
	private boolean microscopeMode;
	/**
	 * Time of the last microscope toggle; clicks within 2000 ms of it are ignored.
	 */
	private long lastMicroscopeToggle;

	/**
	 * 0 shows the pager and 1 the grid; the value is also used directly as the ViewSwitcher child
	 * index.
	 */
	private int viewMode;
	private final int initialMode = 1;
	private Gallery thumbGallery;
	private ViewSwitcher viewSwitcher;
	private GalleryViewPager imagePager;
	private ImageGridController2 gridView;
	private ViewTouchImage currentImageView;
	private ViewGroup iconBar;
	private ImageButton listMenuButton;
	private CustomHiddenMenuImageView hiddenMenuButton;
	private ImageView rotateButton;
	private ImageView infoButton;
	private ImageView microscopeButton;
	private TextView zoomValueText;
	private FloatingActionButton tiffFab;
	private DisplayImageOptions displayOptions;
	public ImageAdapter imageAdapter;
	public ImagePagerAdapter pagerAdapter;
	private DetailFileTask detailTask;
	/**
	 * Shared image loader instance used for the thumbnail strip; the microscope toggle clears its
	 * memory cache and onDestroy stops it.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * At most one player is kept; it is stopped before every page change and before switching to
	 * the grid.
	 */
	private GifPlayerThread gifPlayer;
	/**
	 * Countdown that hides the bars; touches reset it to 3 seconds.
	 */
	private AutoHideThread autoHideThread = null;
	private int loaderState = 0;
	/**
	 * Two loader threads handed out in turn by getLoader; each is created with the maxImageSize
	 * known at that time.
	 */
	private ImageLoaderThread[] loaderThreads = new ImageLoaderThread[2];
	/**
	 * Next slot in loaderThreads to hand out; getLoader wraps it to 0 at the end of the array.
	 */
	private int loaderIndex = 0;
	private ProgressDialog progressDialog = null;
	// step 1. transition이 준비되었는지 확인하고 transition animation을 처리한다.
	private AtomicBoolean transitionPending = new AtomicBoolean(false);
	/**
	 * Posts zoom level text onto the main thread through a weak reference to this activity.
	 */
	private ActivityHandler activityHandler;
	/**
	 * Non-null while the tutorial sequence runs; onBackPressed dismisses it before any other back
	 * handling.
	 */
	private MaterialShowcaseSequence tutorialShowcase;
	/**
	 * While true, touches and taps do not reset the hide countdown, so the bars stay up for the
	 * tutorial.
	 */
	private boolean inTutorial;


    @Override
    public void onCreate(Bundle savedInstanceState) {
		// The theme is picked before super.onCreate and setContentView so the inflated views take
		// it; the AppSettings clickCount value 1 gives the black theme, 2 or 3 the white one, and
		// any other value keeps the manifest theme.
		switch (AppSettings.getInstance().clickCount) {
			case 1:
				this.setTheme(R.style.AppCompat_NoActionBar_Black900);
				break;
			case 2:
			case 3:
				this.setTheme(R.style.AppCompat_NoActionBar_White);
				break;
		}

    	super.onCreate(savedInstanceState);

    	//상태바를 없애기 위해 setContentView()전에 호출
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    //타이틀만 없애기 위해 setContentView()전에 호출
        requestWindowFeature(Window.FEATURE_NO_TITLE);

    	// Both window flags above are set before this call, as the original comments require.
    	setContentView(R.layout.imageview_flip_fast);
    	
		viewSwitcher = (ViewSwitcher)findViewById(R.id.switcher);
    	thumbGallery = (Gallery)findViewById(R.id.gallery);
    	iconBar = (ViewGroup)findViewById(R.id.iconBarLayout);
    	listMenuButton = (ImageButton)findViewById(R.id.listMenuBtn);
    	infoButton = (ImageView)findViewById(R.id.infobtn);
    	rotateButton = (ImageView)findViewById(R.id.rotateIv);
    	zoomValueText = (TextView)findViewById(R.id.zoomValueTv);
		microscopeButton = (ImageView)findViewById(R.id.microscopeIv);
		
    	hiddenMenuButton = (CustomHiddenMenuImageView)findViewById(R.id.hiddenMenuButton);
    	tiffFab = (FloatingActionButton)findViewById(R.id.tiffFab);
    	
		// Set only when both path extras exist and either the path is a readable file, or OTG
		// documents are found for both the file and its folder; otherwise the activity finishes
		// below without building its views.
		boolean fileSelected = false;
		Intent launchIntent = getIntent();
		if (launchIntent.hasExtra("showImageFilePath") &&
				launchIntent.hasExtra("showImageFileDir")){
			String imagePath = launchIntent.getStringExtra("showImageFilePath");
			String rootPath = launchIntent.getStringExtra("showImageFileDir");
			int selectedIdx = launchIntent.getIntExtra("selectedImageIndex", -1);
			
			// This comparator is kept only while the sort preference is 2; see sortOrder.
			fileSort = (AbstractFileComparator)launchIntent.getSerializableExtra("file_sort");
			animateOnEnter = launchIntent.getBooleanExtra("aniTransitionOnEnter", false);
			imageNames = launchIntent.getStringArrayListExtra("imageNameList");

			File imgFile = new File(imagePath);
			// A plain readable file: the folder path is taken as given, and the launch index from
			// the extras is kept.
			if (imgFile.isFile() && imgFile.canRead()){
				try {
					imageDir = new File(rootPath);
					currentFile = imgFile;
					selectedIndex = selectedIdx;
					fileSelected = true;
				} catch (Exception e) {/**/}
			} else {
				try {
					// For OTG paths the image is wrapped as a SafFile; imgFile is then reused for
					// the folder path, so the folder SafFile takes its name from rootPath.
					if (OtgFileUtils.isOtgPath(imagePath)){
						android.support.v4.provider.DocumentFile tempDF = OtgFileUtils.findDocumentFile(this, imgFile, false, false, OtgFileUtils.DocOperation.GET);
						if (tempDF != null) {
							currentFile = new SafFile(this, tempDF.getUri(), true, imgFile.getName());
							imgFile = new File(rootPath);
							tempDF = OtgFileUtils.getDocumentFile(this, imgFile);
							if (tempDF != null){
								imageDir = new SafFile(this, tempDF.getUri(), true, imgFile.getName());
								fileSelected = true;
							}
						}
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}
		
		// onDestroy null-checks the detail task, grid, loader threads, timer, GIF player and
		// adapter, so it copes with this early finish before they exist.
		if (!fileSelected) {
			finish();
		} else {
	        initGalaxyMenu();
			showHiddenFiles = AppSettings.getInstance().allowMove;
			try {
				// On a parse error the exception is logged and sortOrder keeps its default of 2.
				sortOrder = Integer.parseInt(PreferenceStore.getString2(this, "pref_img_sorts_key", String.valueOf(sortOrder)));
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			
			if (sortOrder != 2)
				fileSort = null;

	        // The strip stays hidden until setBarsVisible(true) shows it, and then only when there
	        // is more than one image.
	        thumbGallery.setVisibility(View.GONE);
	        thumbGallery.setSelected(true);

			// Disables the strip's animation cache, animation duration and fling callbacks.
			thumbGallery.setAnimationCacheEnabled(false);
			thumbGallery.setAnimationDuration(0);
			thumbGallery.setCallbackDuringFling(false);

	        // Tapping a thumbnail stops any GIF first, so the old player does not draw into the
	        // outgoing view; the pager's onPageSelected does the rest of the page switch.
	        thumbGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	@Override
	        	public void onItemClick(AdapterView parent, View view, final int position, long id) {
					if (imagePager.getCurrentItem()!=position){
						stopGifPlayer();
						if (imagePager.getCurrentItem()!=position){
							imagePager.setCurrentItem(position, true);
	        			}
	        		}
	        	}
	        });
	        
	        // Invisible rather than gone, so the bar keeps its layout space; the load task shows
	        // it once images are listed.
	        iconBar.setVisibility(View.INVISIBLE);
			infoButton.setOnClickListener(this);

			rotateButton.setOnClickListener(this);

			hiddenMenuButton.setOnClickListener(this);

			microscopeButton.setOnClickListener(this);

			tiffFab.setOnClickListener(this);
			tiffFab.setVisibility(View.GONE);

			// The first countdown runs 60 seconds; finishing the load resets it to 3.
			startAutoHideThread();

			// Unregistered in onDestroy; changes arrive in onSharedPreferenceChanged while the
			// activity lives.
			PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
			
			//UI Components type별 객체 생성
			gridView = new ImageGridController2(this);
			// The grid controller is built before the pager so setViewMode below can reach it.
			imagePager = (GalleryViewPager)findViewById(R.id.galleryPager);
			imagePager.setContainer(this);
			
			// Keeps two pages alive on each side, the same five-page window that the rotate
			// preference handler walks through.
			imagePager.setOffscreenPageLimit(2);
			imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		        @Override
		        public void onPageSelected(int position) {
					// The order matters: the old GIF stops and the old view is unselected before
					// the new view is selected and a new player starts, because GifPlayerThread
					// draws into whatever currentImageView holds.
					try {
						// The TIFF button is hidden on every page change and shown again only for
						// type 20 pages.
						if (tiffFab.getVisibility()==View.VISIBLE){
							tiffFab.setVisibility(View.GONE);
						}

						int curIdx = imagePager.getCurrentItem();
			        	stopGifPlayer();
	
			        	// Only instantiated pages are in the cache; when the page's fragment is
			        	// not there yet, nothing below runs and currentIndex and currentFile keep
			        	// their old values.
			        	Fragment f = pagerAdapter.getCachedFragment(curIdx);
			        	if (f != null) {
			        		if (f instanceof ImageViewerFragment) {
				        		ImageViewerFragment fragView = (ImageViewerFragment) f;
				        		if (fragView != null) {
				        			if (currentImageView != null) {
										currentImageView.onUnselected();
									}
				        			currentImageView = fragView.getImageView();
				        			if (currentImageView != null)
										currentImageView.onSelected();

									FileItem currentItem = (FileItem) imageAdapter.getItem(position);
									if (currentItem != null) {
										// Type 16 gets a fresh GifPlayerThread, since a thread can
										// start only once; type 20 shows the TIFF button only when
										// the native TIFF library loaded and the device is not
										// x86.
										if (currentItem.fileType == 16) {
											gifPlayer = new GifPlayerThread();
											gifPlayer.startPlayback(new String[]{currentItem.path});
										} else if (currentItem.fileType == 20) {
											if (!FileIntentHelper.isX86Device() && TiffBitmapFactory.gLoadLibSuccess){
												tiffFab.setVisibility(View.VISIBLE);
											}
										}
						        		// These are what the menu, info button, printing and
						        		// configuration changes act on afterwards.
						        		currentFile = currentItem.file;
										currentIndex = position;
						        		
						    	        // The selection is set only when it differs, so the strip
						    	        // is not reset to the same item on each page change.
						    	        if (thumbGallery.getSelectedItemPosition()!=position) {
						    	        	thumbGallery.setSelection(position);
						    	        }
						        	}
				        		}
			        		}
			        	}
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
		        }

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
		    });
			
			// The AppSettings defaultPath value is parsed as the start mode, 0 for the pager or 1
			// for the grid.
			viewMode = Integer.parseInt(AppSettings.getInstance().defaultPath);
			rotateMode = AppSettings.getInstance().viewMode;
			orientationMode = AppSettings.getInstance().lastPosition;
			// Orientation is applied before the images load, so the first layout already uses it.
			applyOrientation(orientationMode);
			imageQuality = AppSettings.getInstance().gridColumns;
			// Example: quality 0 with 80 MB available gives 1024 and shows the microscope button;
			// quality 0 with 40 MB gives 800 and keeps it hidden; quality 1 gives 2048.
			if (imageQuality == 0){
				maxImageSize = 800;
				if (ImageViewerApp.getInstance()!=null) {
					if (DeviceUtil.getAvailableMemoryMb(ImageViewerApp.getInstance()) > 50) {
						maxImageSize = 1024;
						microscopeButton.setVisibility(View.VISIBLE);
					}
				}
			} else if (imageQuality == 1)
				maxImageSize = 2048;

			// Adapters do not exist yet here, so grid mode selects nothing while currentIndex is
			// -1 and pager mode skips both refreshes.
			setViewMode(viewMode);
			
			// 이미지 로더 옵션 초기화
			displayOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.circle_menu_transparent)
					.showImageOnFail(R.drawable.circle_menu_transparent).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true).build();
			// Both threads start now and run until onDestroy shuts them down.
			for (int loop=0; loop<loaderThreads.length; loop++) {
				loaderThreads[loop] = new ImageLoaderThread(this, maxImageSize);
				loaderThreads[loop].start();
			}
			
			activityHandler = new ActivityHandler(this);
			
			// Called last because it posts its timeout onto imagePager and reads currentFile.
			setupEnterTransition();
		}
    }
    
    /**
     * Runs only with the launch flag, on Marshmallow or later, and when the launched file exists;
     * the enter animation is then held until onEnterTransitionReady reports the current page, or
     * until the 3 second timeout.
     */
    private void setupEnterTransition(){
		if (animateOnEnter && AppSettings.isMarshmallowOrLater() && currentFile != null && currentFile.exists()){
			supportPostponeEnterTransition();

			setEnterSharedElementCallback(new SharedElementCallback() {
				@Override
				public void onMapSharedElements(List<String> names,
						Map<String, View> sharedElements) {
					// With no image view yet, the mapping is emptied so nothing animates; when the
					// pager has moved away from the launch index, the shared name is remapped onto
					// the current view; when they match, the default mapping is kept.
					try {
						if (currentImageView == null) {
							names.clear();
							sharedElements.clear();
						} else if (selectedIndex != imagePager.getCurrentItem()) {
							names.clear();
							names.add(getString(R.string.shared_element_to_ani_imageviewer));
							sharedElements.clear();
							sharedElements.put(getString(R.string.shared_element_to_ani_imageviewer),
									currentImageView);
						}
					} catch (Exception e){
						ErrorLogger.log(e);
					}
				}
			});

			// step 2. transition animation 준비시작
			transitionPending.set(true);
			
			// 3초동안만 transition animation 준비를 기다린다.
			imagePager.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The animation starts only if still pending, so it does not start twice after
					// onEnterTransitionReady already started it.
					if (!AniImageViewerFastActivity.this.isFinishing() && transitionPending.get()){
						// transition animation 준비가 3초 이내 되지 않았더라도 애니매이션 시작
						supportStartPostponedEnterTransition();
						// 애니매이션 취소 처리
						transitionPending.set(false);
					}
				}
			}, 3000);
		}
    }
    
    /**
     * Any value other than -1, 0, 1 or 2 leaves the requested orientation unchanged.
     */
    private void applyOrientation(int orientationMode){
		switch (orientationMode){
			case -1:{
				try {
					int state = android.provider.Settings.System.getInt(this
							.getContentResolver(),
							android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);

					// A missing ACCELEROMETER_ROTATION setting reads as 0, so auto-rotate off
					// locks the screen to its present orientation; with it on, the sensor decides.
					if (state == 0) {
						if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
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
			}
			case 0:{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			}
			case 1:{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			}
			case 2:{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			}
		}
    }
	
	@Override
	protected void onResume() {
		super.onResume();

		// The adapter is built once, on the first resume; later resumes do not reload the folder.
		if (imageAdapter == null) {
			try {
				// The constructor starts the background load right away; its items list is the
				// same object handed to the pager and grid below, so removals through it reach all
				// three views.
				imageAdapter = new ImageAdapter(this, imageDir);
				thumbGallery.setAdapter(imageAdapter);
				pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
				pagerAdapter.setItems(imageAdapter.items);
				imagePager.setAdapter(pagerAdapter);
				gridView.setItems(imageAdapter.items);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes a running tutorial, then in grid mode leaves selection mode or returns
		// to the pager, then hides visible bars, and only then leaves the activity.
		if (tutorialShowcase != null && !tutorialShowcase.isFinished()){
			tutorialShowcase.dismiss();
			tutorialShowcase = null;
			inTutorial = false;
			setBarsVisible(false);
			return;
		} else if (viewMode==1) {
			// stopSelectionMode returns false when there was no selection to end, and only then
			// does the grid switch back to the pager.
			if (!gridView.stopSelectionMode()){
				setViewMode(0);
			}
		} else {
			if (infoButton.isShown()){
				setBarsVisible(false);
			} else {
				try {
					// If the normal back handling throws, the activity is still closed with
					// finish.
					super.onBackPressed();
				} catch (Exception e) {
					ErrorLogger.log(e);
					finish();
				}
			}
		}
	}
	
	/**
	 * Grid mode scrolls to the current image and clears any selection; pager mode refreshes both
	 * adapters so pages reflect edits made in the grid.
	 */
	private void setViewMode(int mode){
		viewMode = mode;
		viewSwitcher.setDisplayedChild(viewMode);
		
		if (viewMode==1) {
			if (currentIndex>=0) {
				gridView.selectPosition(currentIndex);
				gridView.clearSelection();
			}
		} else {
			if (imageAdapter != null)
				imageAdapter.notifyDataSetChanged();
			if (pagerAdapter != null)
				pagerAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Starts the detail task only for type codes whose high nibble is 16, for example 18 (0x12 &
	 * 0xf0 = 0x10) passes and 36 (0x24) does not; a file with no extension does nothing.
	 */
	public void loadFileDetail(File file){
		String ext = FileUtils2.getFileExtension(file);
		if (StringUtils.isNotEmpty(ext)) {
			int fileType = FileUtils2.getFileTypeCodeByExtension(ext, file.getName());
			if ((fileType & 0xf0) == 16) {
				// Only one detail task runs at a time; the previous one is stopped before a new
				// one starts.
				if (detailTask!=null) {
					detailTask.stopTask();
				}
				FileItem f = new FileItem(file);
				f.fileType = fileType;
				detailTask = new DetailFileTask(this, f);
				detailTask.startTask(new Void[]{null});
			}
		}
	}
	
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The action is masked so pointer-index bits are dropped; every first finger down resets
		// the hide countdown to 3 seconds unless the tutorial runs.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				if (!inTutorial) {
					resetHideTimer(3);
				}
				break;
			}
		}
		try {
			// Exceptions from child views are swallowed and the event is reported unhandled; they
			// are logged only when the AppSettings animate value is true.
			return super.dispatchTouchEvent(event);
		} catch (Exception e){
			if (AppSettings.getInstance().animate){
				ErrorLogger.log(e);
			}
		}
		return false;
	}

	/**
	 * Taps on the thumbnail strip or info button keep the bars up; taps anywhere else toggle them,
	 * and the tap is always reported as handled.
	 */
	public boolean handleTap(MotionEvent event) {
		int x = (int)event.getX(), y = (int)event.getY();
		if (!inTutorial) {
			resetHideTimer(3);
		}
		
		// Each drawing rect is moved to its view's window position, for example a strip at window
		// y 1000 with height 150 covers y 1000 to 1150, so a tap at y 1050 counts as on the strip;
		// the location array is reused for both views.
		Rect thumbGalleryRect = new Rect();
		thumbGallery.getDrawingRect(thumbGalleryRect);
		int[] location = new int[2];
		thumbGallery.getLocationInWindow(location);
		thumbGalleryRect.offsetTo(location[0], location[1]);
		
		Rect infoButtonRect = new Rect();
		infoButton.getDrawingRect(infoButtonRect);
		infoButton.getLocationInWindow(location);
		infoButtonRect.offsetTo(location[0], location[1]);
		
		if (!thumbGalleryRect.contains(x, y)
				&& !infoButtonRect.contains(x, y)) {
			if (!iconBar.isShown()){
				setBarsVisible(true);
			} else {
				setBarsVisible(false);
			}
		} else {
			setBarsVisible(true);
		}
		return true;
	}
    
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void finishAfterTransition() {
		// If the transition finish throws, a plain finish still closes the activity.
		try {
			super.finishAfterTransition();
		} catch (Exception e) {
			finish();
		}
	}

    @Override
    protected void onDestroy() {
		// Teardown dismisses dialogs and tasks, stops the image loader and GIF drawables, shuts
		// the loader threads, stops the countdown and GIF player, and clears the adapter, each
		// step guarded so one failure does not skip the rest.
		super.onDestroy();
		
		dismissProgress();
		if (detailTask != null) {
			detailTask.stopTask();
			detailTask = null;
		}
		
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

		try {
			if (gridView!=null)
				gridView.clearImageCache();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
		// Stops the shared image loader and releases every AnimatedGifDrawable.
		imageLoader.stop();
		AnimatedGifDrawable.releaseAll();
		for (int loop=0; loop<loaderThreads.length; loop++) {
			if (loaderThreads[loop] != null) {
				loaderThreads[loop].shutdown();
			}
		}
		
		try {
			if (autoHideThread != null) {
				autoHideThread.stopCountdown();
				autoHideThread = null;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
		try {
			if (gifPlayer != null) {
				gifPlayer.stopPlayback();
				gifPlayer = null;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
		try {
			if (imageAdapter != null) {
				// clearItems cancels the load and empties the list on a separate thread.
				imageAdapter.clearItems();
				imageAdapter = null;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
		currentIndex = -1;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// hasImageAt(0) requires a finished, non-empty load; the current position is shown again
    	// and the strip selection resynced.
    	if (currentIndex>=0  && hasImageAt(0)) {
    		FileItem item = (FileItem) imageAdapter.getItem(currentIndex);
			if (item != null) {
				try {
					showImageAt(item.file, currentIndex, true, true);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
    	}

		// The locale override and orientation are reapplied after every configuration change; with
		// mode -1 and auto-rotate off this re-locks to the new orientation.
		FileIntentHelper.applyLocaleOverride(this);
		applyOrientation(orientationMode);
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("animationtype".equals(key)) {
			// 애니메이션 타입 변경은 처리하지 않는다.
		} else if ("screen_rotate_key".equals(key)){
			// Each branch compares the new preference value with the cached one and acts only on a
			// change, also copying it back into AppSettings.
			int newValue = PreferenceStore.getInstance().getScreenRotate(this, rotateMode);
			if (rotateMode != newValue) {
				rotateMode = newValue;
				AppSettings.getInstance().viewMode = rotateMode;
				try {
					if (currentImageView != null)
						currentImageView.setAngle(rotateMode);
					// Besides the current view, cached pages from currIdx-2 to currIdx+2 get the
					// new angle, matching the offscreen limit of 2; for example at index 0 with 4
					// pages, positions 0, 1 and 2 are updated.
					if (pagerAdapter!=null && pagerAdapter.getCount()>1) {
						int currIdx = imagePager.getCurrentItem();
						int[] gap = new int[]{currIdx-2, currIdx-1, currIdx, currIdx+1, currIdx+2};
						for (int i=0; i<gap.length; i++) {
							if (gap[i]>=0 && gap[i]<pagerAdapter.getCount()) {
								ImageViewerFragment f = (ImageViewerFragment)pagerAdapter.getCachedFragment(gap[i]);
								if (f!=null) {
									ViewTouchImage bandedImageView = f.getImageView();
									if (bandedImageView != null) {
										bandedImageView.setAngle(rotateMode);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		} else if ("screen_orientation_key".equals(key)){
			// A new orientation mode is applied at once through applyOrientation.
			int newValue = PreferenceStore.getInstance().getScreenOrientation(this, orientationMode);
			if (orientationMode != newValue) {
				orientationMode = newValue;
				AppSettings.getInstance().lastPosition = orientationMode;
				applyOrientation(orientationMode);
			}
		} else if ("pref_image_quality_key".equals(key)){
			// The size rules are the same as in onCreate; the new maxImageSize reaches later uses
			// such as the filter editor extra.
			int newValue = PreferenceStore.getInstance().getImageQuality(this, imageQuality);
			if (imageQuality != newValue){
				imageQuality = newValue;
				AppSettings.getInstance().gridColumns = imageQuality;
				if (imageQuality == 0){
					maxImageSize = 800;
					if (ImageViewerApp.getInstance() != null
							&& DeviceUtil.getAvailableMemoryMb(ImageViewerApp.getInstance()) > 50)
						maxImageSize = 1024;
				} else if (imageQuality == 1)
					maxImageSize = 2048;
			}
		} else if ("pref_img_sorts_key".equals(key)){
			try {
				int newValue = Integer.parseInt(PreferenceStore.getString2(this, "pref_img_sorts_key", String.valueOf(sortOrder)));
				// Any change of sort order closes the viewer, since the list order is fixed once
				// the load task has run.
				if (sortOrder != newValue){
					sortOrder = newValue;
					finish();
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
    }
    
    /**
     * Delegates with force set to false.
     */
    public void showImage(File file, int position, boolean startThread) {
		showImageAt(file, position, startThread, false);
	}

	/**
	 * The strip selection moves only when startThread is true; the pager always moves, and its
	 * page listener does the remaining switch.
	 */
	public void showImageAt(File file, int position, boolean startThread, boolean force) {
		if (startThread)
    		thumbGallery.setSelection(position);
		imagePager.setCurrentItem(position);
	}
    
	/**
	 * Also false while the background load runs, because loaded is set only when it finishes.
	 */
	private boolean hasImageAt(int position){
		return imageAdapter != null && imageAdapter.getCount() > position && imageAdapter.loaded;
	}
	
	/**
	 * Returns 0 before onResume has built the adapter.
	 */
	private int getImageCount() {
		return (imageAdapter != null ? imageAdapter.getCount() : 0);
	}
    
    /**
     * The thread starts with 60 seconds and runs until onDestroy stops it.
     */
    private void startAutoHideThread() {
    	autoHideThread = new AutoHideThread(60);
    	autoHideThread.start();
    }
    
    /**
     * Resetting also wakes the thread if it is waiting after hiding the bars, so the countdown
     * runs again.
     */
    private void resetHideTimer(int newCount) {
		if (autoHideThread != null)
			autoHideThread.resetCountdown(newCount);
    }
    
    /**
     * 갤러리,아이콘 목록을 보이게 만든다.
     * @param show
     */
    private void setBarsVisible(boolean show) {
    	// The icon bar's own visibility is the state flag, so nothing happens when it already
    	// matches; the strip appears only with more than one image and is hidden only when there
    	// is at least one.
    	if (show){
	        if (!iconBar.isShown()) {
	        	if (getImageCount()>1) {
		        	thumbGallery.setVisibility(View.VISIBLE);
		        	if (imageAdapter!=null)
		        		imageAdapter.notifyDataSetChanged();
	        	}
				iconBar.setVisibility(View.VISIBLE);
	        }
    	} else {
    		if (iconBar.isShown()) {
	    		if (getImageCount()>0){
	    			thumbGallery.setVisibility(View.GONE);
	    		}
	    		iconBar.setVisibility(View.INVISIBLE);
    		}
    	}
    }
    
    public boolean isFullscreen() {
    	// Reflects the menu toggle; the initial window flag set in onCreate matches its starting
    	// value.
    	return fullscreen;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.imageview_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The fullscreen item icon shows the toggle's state.
		MenuItem item = menu.findItem(R.id.menu_fullscreen);
		if (fullscreen)
			item.setIcon(R.drawable.file_check_icon);
		else
			item.setIcon(R.drawable.ic_menu_toggle_holo_light);
		final MenuItem gridMenu = menu.findItem(R.id.menu_thumbnails);
		final MenuItem deleteMenu = menu.findItem(R.id.menu_delete);
		final MenuItem sendMenu = menu.findItem(R.id.menu_send);
		final MenuItem resizeMenu = menu.findItem(R.id.menu_resize);
		final MenuItem cropMenu = menu.findItem(R.id.menu_crop);
		final MenuItem resetMenu = menu.findItem(R.id.menu_deselect_all);
		final MenuItem printMenu = menu.findItem(R.id.menu_print);
		final MenuItem editMenu = menu.findItem(R.id.menu_edit);

		// The thumbnails item is enabled only when images are listed; imageAdapter must already
		// exist here.
		if (imageAdapter.getCount()>0) {
			gridMenu.setEnabled(true);
		} else {
			gridMenu.setEnabled(false);
		}
		
		// In pager mode, single-image actions are shown; the edit item shows only after the native
		// filter library has loaded, and print only when the system supports printing.
		if (viewMode==0) {
			gridMenu.setTitle(R.string.menu_item_thumbnails);
			gridMenu.setIcon(R.drawable.ic_menu_thumbnail);
			deleteMenu.setVisible(true);
			sendMenu.setVisible(true);
			resizeMenu.setEnabled(true);
			cropMenu.setEnabled(true);
			resizeMenu.setVisible(true);
			cropMenu.setVisible(true);
			resetMenu.setVisible(false);

			// 네이티브 로드 후에만 보이도록 한다.
			if (FiltersActivity.isNativeLoaded()) {
				editMenu.setVisible(true);
			} else {
				editMenu.setVisible(false);
			}

			if (android.support.v4.print.PrintHelper.systemSupportsPrint())
				printMenu.setVisible(true);
			else
				printMenu.setVisible(false);
		} else {
			// In grid mode the item switches back to the gallery; resize, crop and print are
			// hidden because they act on one image.
			gridMenu.setTitle(R.string.menu_item_gallery);
			gridMenu.setIcon(R.drawable.ic_menu_gallery);
			
			// With an empty list only the deselect item is hidden; delete and send keep their
			// previous visibility.
			if (imageAdapter.getCount() > 0){
				deleteMenu.setVisible(true);
				sendMenu.setVisible(true);
				resetMenu.setVisible(true);
			} else {
				resetMenu.setVisible(false);
			}
			resizeMenu.setEnabled(false);
			cropMenu.setEnabled(false);
			resizeMenu.setVisible(false);
			cropMenu.setVisible(false);
			printMenu.setVisible(false);
			editMenu.setVisible(true);
		}
		return true;
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu id, known or not, is reported as handled.
		return onMenuAction(item.getItemId());
	}

	public boolean onMenuAction(int menuId){
		switch(menuId){
		case R.id.menu_edit:
		{
			// 필터편집 클릭
			Intent i = new Intent(this, FiltersActivity.class);
			// The editor gets the current file's path and the current maxImageSize.
			i.putExtra("image_path", currentFile.getAbsolutePath());
			i.putExtra("image_size", maxImageSize);
			startActivity(i);
			break;
		}
		case R.id.menu_settings:
			//설정
			startActivity(new Intent(this, AniImageviewPreferences.class));
			break;
		case R.id.menu_resize:
			if (currentFile != null && currentFile.isFile()){
				Intent intent = new Intent(this, ImagePreViewActivity.class);
				intent.putExtra("imagepath", currentFile.getAbsolutePath());
				startActivity(intent);
			}
			break;
		case R.id.menu_crop:
			// Request code 1 marks the crop result that onActivityResult reads back.
			if (currentFile!=null && currentFile.isFile()){
				//크롭 액티비티를 리턴 받을 준비를 한다.
				Intent intent = new Intent(this, CropImageAct.class);
				intent.setDataAndType(FileUriUtil.getUriForFile(currentFile, intent), "image/*");
				intent.putExtra("image-path", currentFile.getAbsolutePath());
				intent.putExtra("crop", true);
				intent.putExtra("scale", false);
				intent.putExtra("scaleUpIfNeeded", false);
				intent.putExtra("return-data", false);
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.menu_print:
			printImage();
			break;
		case R.id.menu_fullscreen:
			// The new state is applied to the window and stored by setFullscreen.
			fullscreen = !fullscreen;
			setFullscreen(fullscreen);
			break;
		case R.id.menu_thumbnails:
			// The displayed switcher child decides the direction; the GIF player stops before the
			// grid covers the pager.
			boolean makeVisible = (viewSwitcher.getDisplayedChild() == 0) ? true : false;
			if (makeVisible){
				stopGifPlayer();
			}
			
			setViewMode((makeVisible ? 1 : 0));
			
			break;
		case R.id.menu_send:
			try {
				// With the pager shown only the current file is sent or deleted; with the grid
				// shown the grid's selection is.
				if (viewSwitcher.getDisplayedChild()==0){
					shareImage();
				} else {
					gridView.shareSelectedFiles();
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			break;
		case R.id.menu_deselect_all:
			if (viewSwitcher.getDisplayedChild()==1){
				gridView.resetSelection();
			}
			break;
		case R.id.menu_delete:
			try {
				if (viewSwitcher.getDisplayedChild()==0){
					deleteImage();
				} else {
					gridView.deleteSelectedSafely();
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			break;
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the crop request; its result URI arrives as the intent's action
		// string.
		switch (requestCode) {
	      case 1:
	      	if (resultCode == RESULT_OK) {
	      		String uriString = data.getAction();
	      		if (!TextUtils.isEmpty(uriString)) {
		      		Uri resultUri = Uri.parse(uriString);
		      		new File(resultUri.getPath());
	      		}
	      	}
	        break;
		}
	    super.onActivityResult(requestCode, resultCode, data);
	}
	    
	private void setFullscreen(boolean fullscreen) {
		if (fullscreen) {
	    	// One flag is added and the opposite one cleared, so the two never both apply.
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// The layout request makes the decor view re-measure for the changed flag, and the choice
		// is saved through PreferenceStore.
		getWindow().getDecorView().requestLayout();
		PreferenceStore.getInstance().setImgViewFullscreen(this, fullscreen);
	}

	private void shareImage(){
		try {
			// Sends a one-file list, and only when the current file still exists.
			if (currentFile!=null && currentFile.exists()){
				ArrayList<File> flist = new ArrayList<File>();
				flist.add(currentFile);
				FileIntentHelper.sendFiles(this, flist, "");
				flist = null;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Asks for confirmation, then moves the file to the trash or deletes it through a progress
	 * dialog; the shared list is updated only after that job reports back.
	 */
	private void deleteImage() {
		try {
			if (currentFile != null && currentFile.exists()) {
				final ArrayList<String> paths = new ArrayList<String>();
				paths.add(currentFile.getAbsolutePath());
				DeleteConfirmDialog confirmDlg = new DeleteConfirmDialog(this,
						new Callback2<Boolean, Boolean>() {
							@Override
							public void accept(final Boolean delete, Boolean deleteToTrash) {
								// A null or false answer means the dialog was cancelled, and
								// nothing changes.
								if (delete == null || !delete) return;

								// The trash path takes File objects rebuilt from the stored paths.
								if (deleteToTrash != null && deleteToTrash) {
									File[] files = new File[paths.size()];
									for (int i = 0; i < paths.size(); i++) {
										files[i] = new File(paths.get(i));
									}
									MoveTrashCanProgressDialog2.createAndShow(AniImageViewerFastActivity.this,
														getString(R.string.to_trash_job), files, new TaskWithExtras() {
												@Override
												public void run(Object param) {
													onResult((Boolean) param);
												}

												public void onResult(Boolean result) {
													// The job may report after the user has left, so a
													// finishing activity skips the list update.
													if (isFinishing())
														return;
													// After moving to the trash, images are removed from
													// the list only on a true result.
													if (result != null && result)//성공
														removeDeletedImages(paths, result);
												}
											});
								} else {
									CmdProgressDialog2.open(AniImageViewerFastActivity.this,
											3, getString(R.string.delete_job),
											"", paths, new TaskWithExtras() {
												@Override
												public void run(Object param) {
													onResult((Boolean) param);
												}

												public void onResult(Boolean result) {
													if (isFinishing())
														return;
													// After plain deletion the list is updated with the
													// confirm answer, which is true here, whatever the
													// job result.
													removeDeletedImages(paths, delete);
												}
											});
								}
							}
						});
				confirmDlg.setPaths(paths);
				confirmDlg.show();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Removes the first matching entry for each path and remembers the index of the last removal;
	 * that index then points at the next image, wrapping to 0 past the end.
	 */
	private void removeDeletedImages(ArrayList<String> paths, Boolean result) {
		try {
			if (getImageCount() >= 1){
				int deletedIndex = -1;
				// Example: with 5 images, deleting index 2 shows the former index 3 at position 2,
				// while deleting index 4 leaves 4 images, so index 4 wraps and the first image is
				// shown.
				for (int i=0; i<paths.size(); i++) {
					for (int ii=0; ii<imageAdapter.items.size(); ii++) {
						if (paths.get(i).equals(imageAdapter.items.get(ii).path)) {
							imageAdapter.items.remove(ii);
							deletedIndex = ii;
							break;
						}
					}
				}
				
	        	// The flag makes the pager's next getCount call notifyDataSetChanged again, and
	        	// getItemPosition drops fragments whose file is gone so they are rebuilt.
	        	pagerAdapter.dataChanged.set(true);
	        	pagerAdapter.notifyDataSetChanged();
	        	imageAdapter.notifyDataSetChanged();
	        	gridView.notifyDataChanged();
	        	
	        	if (deletedIndex>=0){
	        		if (deletedIndex >= imageAdapter.getCount()){
	        			deletedIndex = 0;
	        		}
	        		if (deletedIndex < imageAdapter.getCount()){
						final FileItem item = (FileItem) imageAdapter.getItem(deletedIndex);
						if (item != null) {
							try {
								showImage(item.file, deletedIndex, true);
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
						}
					}
				}
			}
			// Once the list is empty a toast is shown and the viewer closes.
			if (getImageCount()==0){
				ToastUtil.showToastWithDuration(this, getString(R.string.msg_close_imageviewer), Toast.LENGTH_SHORT);
				this.finish();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} catch (OutOfMemoryError e){
			ErrorLogger.log(e);
			DeviceUtil.requestGc();
		}
	}
	
	@Override
	public void onClick(View view) {
		if (infoButton == view) {
			// Details load only for a readable current file.
			if (currentFile != null && currentFile.canRead()) {
				loadFileDetail(currentFile);
			}
		} else if (rotateButton == view) {
			rotateNext();
		} else if (hiddenMenuButton == view){
			try {
				// Vibrates when the AppSettings useSystemFont value is set, then sends a menu key
				// event to open the options menu.
				if (AppSettings.getInstance().useSystemFont)
					DeviceUtil.vibrate2();
				ViewUtil.sendMenuKeyEvent(this);
			} catch (Exception e) {
				ErrorLogger.log(e);
			} catch (Error e) {
				ErrorLogger.log(e);
			}
		} else if (microscopeButton == view){
			//2초 이내에는 버튼을 비활성화 시킨다.
			if (System.currentTimeMillis() - lastMicroscopeToggle > 2000) {
				// Clears cached bitmaps so the next decode is not served from memory, since the
				// loaders decode with the new mode.
				try {
					imageLoader.clearMemoryCache();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}

				//실제 Microscope mode 적용
				microscopeMode = !microscopeMode;
				if (microscopeMode) {
					microscopeButton.setImageResource(R.drawable.ic_zoom_60_cyan);
					ToastUtil.showToastResWithDuration(this, R.string.imageview_explain_microscope_button, Toast.LENGTH_LONG);
				} else {
					microscopeButton.setImageResource(R.drawable.ic_zoom_60);
				}

				// Re-setting the adapter rebuilds every page through getItem, which passes the new
				// microscopeMode, and the saved page is restored.
				if (currentImageView != null)
					currentImageView.onUnselected();
				final int page = imagePager.getCurrentItem();
				imagePager.setAdapter(null);
				imagePager.setAdapter(pagerAdapter);
				imagePager.setCurrentItem(page);
				// The delayed call re-runs the page selection logic so currentImageView and the
				// GIF or TIFF state match the rebuilt fragments.
				imagePager.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing() && imagePager.getPageChangeListener() != null) {
							imagePager.getPageChangeListener().onPageSelected(page);
						}
					}
				}, 500);
				// The lockout starts only after a toggle that ran.
				lastMicroscopeToggle = System.currentTimeMillis();
			}
		} else if (tiffFab == view){
			// Needs a cached fragment for the current page; the TIFF page viewer opens with the
			// item path and stays out of recent tasks.
			if (currentFragmentView() != null){
				int position = imagePager.getCurrentItem();
				FileItem item = (FileItem) imageAdapter.getItem(position);
				if (item != null) {
					Intent intent = new Intent(this, TiffMultiplePageActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					Bundle extras = new Bundle();
					extras.putString("imagepath", item.path);
					intent.putExtras(extras);
					startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Safe to call with no player; afterwards a new GifPlayerThread is needed to play again.
	 */
	private void stopGifPlayer() {
		if (gifPlayer != null) {
			gifPlayer.stopPlayback();
			gifPlayer = null;
		}
	}

	/**
	 * Prints the bitmap now on screen: a BitmapDrawable's bitmap or an AnimatedGifDrawable's
	 * current frame; any other drawable, or a null bitmap, prints nothing.
	 */
	@TargetApi(19)
	private void printImage() {
		try {
			ImageViewerFragment fragView = currentFragmentView();
			if (fragView != null) {
				int position = imagePager.getCurrentItem();
				FileItem item = (FileItem) imageAdapter.getItem(position);
				if (item != null) {
					Bitmap bitmap = null;
					if (fragView.imageView.getDrawable() instanceof BitmapDrawable) {
						BitmapDrawable drawable = (BitmapDrawable) fragView.imageView.getDrawable();
						bitmap = drawable != null && drawable.getBitmap() != null ? drawable.getBitmap() : null;
					} else if (fragView.imageView.getDrawable() instanceof AnimatedGifDrawable) {
						AnimatedGifDrawable drawable = (AnimatedGifDrawable) fragView.imageView.getDrawable();
						if (drawable != null && drawable.getCurrentBitmap() != null) {
							bitmap = drawable.getCurrentBitmap();
						}
					}
					if (bitmap != null) {
						// The PDF gets a unique name made from the image's base name with a .pdf
						// extension, in the image's folder.
						final String pdfPath = FileUtils2.getUniqueFilePath(FileUtils2.splitNameAndExtension(item.file)[0], ".pdf",
								item.file.getParentFile());
						PrintSettingDialog dialog = new PrintSettingDialog(this, R.style.Theme_AppCompat_Light_Dialog);
						dialog.setShowMargins(true);
						final Bitmap printBitmap = bitmap;
						dialog.setOnSettingListener(new PrintSettingDialog.OnSettingListener() {
							@Override
							public void onSettingSelected(int left, int top, int right, int bottom, int printMode) {
								// The margins chosen in the dialog are in dp and are converted to
								// pixels before the bitmap is scaled to fit the page.
								PrintAttributes.Margins margins = new PrintAttributes.Margins(
										(int) DisplayUtil.dpToPixels(AniImageViewerFastActivity.this, left),
										(int) DisplayUtil.dpToPixels(AniImageViewerFastActivity.this, top),
										(int) DisplayUtil.dpToPixels(AniImageViewerFastActivity.this, right),
										(int) DisplayUtil.dpToPixels(AniImageViewerFastActivity.this, bottom));
								PdfPrinter printer = new PdfPrinter(AniImageViewerFastActivity.this);
								printer.setScaleType(PdfPrinter.SCALE_FIT);
								printer.setPrintMode(printMode);
								printer.printBitmap(pdfPath, printBitmap, margins, null);
							}

							@Override
							public void onCustomSizeSelected(int left, int top, int right, int bottom, int width, int height) {
							}
						});
						dialog.show();
					}
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Decodes a whole GIF on its own thread, then loops posting frames to the main thread until
	 * stopPlayback clears playing; as a Thread it can start only once, so each page gets a new
	 * instance.
	 */
	private class GifPlayerThread extends Thread {
		/**
		 * Minimum time in ms between frames: a frame delay of 20 is raised to 50, while 100 stays
		 * 100.
		 */
		private final int frameDelay = 50;
		private GifDecoder gifDecoder;
		private String gifPath;
		private boolean playing;
		private int frameIndex;
		/**
		 * 0 before decoding, 2 when the decoder reports a non-zero size, 1 otherwise; only mode 2
		 * plays.
		 */
		public int gifMode = 0;
		public int frameCount = 0;
		
		public GifPlayerThread() {
			playing = true;
		}
		
		/**
		 * Only the first path is used; calling this a second time on the same instance makes start
		 * throw.
		 */
		public void startPlayback(String[] paths) {
			playing = true;
			gifPath = paths[0];
			start();
		}
		
		@Override
		public void run() {
			if (!playing)
				return;
			
			try {
				gifMode = 0;
				frameCount = 0;
				gifDecoder = new GifDecoder();
				frameIndex = 0;
				frameCount = 1;
				// openGifStream returns null when the path is null or missing; any exception is
				// logged and ends playback.
				gifDecoder.read(openGifStream());
				
				// Decoding can take long, so playback may have been stopped meanwhile and the loop
				// is skipped.
				if (!playing)
					return;
				
				if (gifDecoder.width != 0 && gifDecoder.height != 0) {
					gifMode = 2;
				} else {
					gifMode = 1;
				}
				// A non-null current view is needed because frames are drawn into it.
				if (gifMode == 2 &&
						currentImageView!=null) {
					currentImageView.setAniGifMode(true);
					// Only GIFs with more than one frame animate; the first frame shown is frame
					// 1, then the loop sleeps that frame's delay and advances.
					if (gifDecoder.getFrameCount() > 1) {
						frameIndex++;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Bitmap bitmap = gifDecoder.getFrame(frameIndex);
								currentImageView.setGifInitBitmap(bitmap, 0);
							}
						});
								
						while (playing) {
							Thread.sleep(Math.max(gifDecoder.getDelay(frameIndex), (long) frameDelay));
							frameIndex++;
							// The index wraps so playback loops, for example with 3 frames it runs
							// 1, 2, 0, 1.
							if (frameIndex >= gifDecoder.getFrameCount())
								frameIndex = 0;
							// A final copy pins the frame that was current when posting, as
							// frameIndex keeps moving on this thread.
							final int nextFrame = frameIndex;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Frames queued before a stop are dropped rather than drawn.
									if (!playing || currentImageView == null)
										return;
									Bitmap bitmap = gifDecoder.getFrame(nextFrame);
									currentImageView.setAniBitmap(bitmap);
								}
							});
						}
					}
				}
				playing = false;
			} catch (Exception e) {
				ErrorLogger.log(e);
				playing = false;
			} catch (OutOfMemoryError e) {
				ErrorLogger.log(e);
				playing = false;
			} finally {
				// Garbage collection is requested after every run, whether it ended normally, by
				// exception or out of memory.
				DeviceUtil.requestGc();
			}
		}
		
		public void stopPlayback() {
			// Called on the main thread; clearing playing ends the loop at its next check.
			playing = false;
			if (currentImageView != null) {
				currentImageView.setAniGifMode(false);
				if (gifDecoder != null) {
					// The decoder is released in a posted runnable, so frame runnables already
					// queued, which now skip drawing, run before the release.
					gifDecoder.running = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							gifDecoder.release();
						}
					});
				}
			}
		}
		
		private InputStream openGifStream() {
			if (gifPath != null){
				try {
					return new FileInputStream(gifPath);
				} catch (FileNotFoundException e){
					ErrorLogger.log(e);
				}
			}
			return null;
		}
	}
	
	/**
	 * Counts down once a second; when remainingSeconds drops below 0 it posts a hide message and
	 * waits until resetCountdown or stopCountdown wakes it.
	 */
	private class AutoHideThread extends Thread {
		private int remainingSeconds;
		private boolean running = true;
		public AutoHideThread(int seconds) {
			remainingSeconds = seconds;
		}
		
		@Override
		public void run() {
			try {
				// running is cleared only by stopCountdown, which also interrupts the thread.
				while (running && !this.isInterrupted()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						ErrorLogger.log(e);
					}
					try {
						// Example: after resetCountdown(3) the ticks go 3 to 2, 2 to 1, 1 to 0, 0
						// to -1, and the fifth tick hides the bars, so about 5 seconds pass; a 60
						// count gives about 62.
						if (remainingSeconds < 0) {
							autoHideHandler.sendEmptyMessage(1);
							// The wait is on this thread object, the same monitor that
							// resetCountdown and stopCountdown notify.
							synchronized (this) {
								try {
									wait();
								} catch (InterruptedException e) {
									ErrorLogger.log(e);
								}
							}
						} else {
							remainingSeconds--;
						}
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		/**
		 * The monitor is held so the new count and the wake-up are seen together; notify does
		 * nothing when the thread is only sleeping.
		 */
		public void resetCountdown(int newseconds) {
			synchronized (this) {
				remainingSeconds = newseconds;
				notify();
			}
		}
		
    	/**
    	 * Clears the flag, wakes a waiting thread, and interrupts a sleeping one so the loop ends
    	 * quickly.
    	 */
    	public void stopCountdown() {
			running = false;
			synchronized (this) {
				notify();
			}
			this.interrupt();
		}
    }
    
    /**
     * Created on the main thread with the activity, so the hide runs there; only message 1 is
     * handled.
     */
    Handler autoHideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setBarsVisible(false);
				break;
			}
		}
	};
	
	/**
	 * Feeds the thumbnail strip and owns the items list that the pager adapter and grid share;
	 * LoadImagesTask fills pendingItems in the background and moves them into items on the main
	 * thread.
	 */
	public class ImageAdapter extends BaseAdapter {
		private File directory;
		/**
		 * The one list read by the strip, the pager and the grid; removeDeletedImages edits it in
		 * place.
		 */
		public ArrayList<FileItem> items;
		private ArrayList<FileItem> pendingItems;
		private LoadImagesTask loadTask;
		private Context context;
		/**
		 * Becomes true when a load finishes uncancelled, even when no images were found.
		 */
		public boolean loaded = false;
		private int loadedCount = 0;
		private int batchSize = 3;
		/**
		 * Sizes in dp, turned into whole pixels in the constructor; at density 2.0 they become 200
		 * by 133.
		 */
		private float thumbWidth = 100, thumbHeight = 66.7f;
		int backgroundResId;
		
		public ImageAdapter(Context c, File directory) {
			context = c;
			this.directory = directory;
			items = new ArrayList<FileItem>(50);
			pendingItems = new ArrayList<FileItem>(50);
			// Background resource from the first Gallery1 style attribute, 0 when the theme
			// defines none.
			TypedArray styledAttrs = obtainStyledAttributes(R.styleable.Gallery1);
			backgroundResId = styledAttrs.getResourceId(0, 0);
			styledAttrs.recycle();
			
			thumbWidth = (int)DisplayUtil.dpToPixels(context, thumbWidth);
			thumbHeight = (int)DisplayUtil.dpToPixels(context, thumbHeight);
			
			// Loading starts as soon as the adapter exists.
			loadTask = new LoadImagesTask();
			loadTask.startTask(new Void[]{null});
		}

		/**
		 * Returns null for positions outside the list instead of throwing, so callers check for
		 * null.
		 */
		@Override
		public Object getItem(int position) {
			try {
				if (position >= 0 && position < items.size()) {
					return items.get(position);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		/**
		 * Reuses the recycled view when given, otherwise builds a fixed-size thumbnail; the image
		 * loader then fills it asynchronously.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			try {
				FileItem item = (FileItem)getItem(position);
				ImageView thumbImage = null;
				
				if (convertView == null) {
					thumbImage = new UnExceptionImageView(context);
					thumbImage.setLayoutParams(new Gallery.LayoutParams((int)thumbWidth, (int)thumbHeight));
					thumbImage.setScaleType(ImageView.ScaleType.FIT_XY);
					thumbImage.setBackgroundResource(backgroundResId);
				} else {
					view = convertView;
					thumbImage = (ImageView)view;
				}
				
				// The position is stored both as the plain tag and under the loader key, and
				// TaggedImageViewAware gets it too.
				thumbImage.setTag(position);
				thumbImage.setTag(R.id.thumbImageUniversalLoader, position);
				if (item != null) {
					Uri uri = Uri.fromFile(item.file);
					imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(thumbImage, position), displayOptions, (ImageLoadingListener) null);
				}
				view = thumbImage;
			} catch (OutOfMemoryError e) {
				ErrorLogger.log(e);
				DeviceUtil.requestGc();
			}
			return view;
		}
			
		/**
		 * The load is cancelled first so it stops adding items; the release and clearing then run
		 * on a separate thread.
		 */
		public void clearItems() {
			if (loadTask!=null) {
				loadTask.cancelLoad();
			}
			new Thread(){
				@Override
				public void run() {
					try {
						for (int loop=0; loop<items.size(); loop++) {
							FileItem item = items.get(loop);
							if (item.thumbnail != null){
								item.thumbnail = null;
							}
							item.release();
						}
						items.clear();
						pendingItems.clear();
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
					// Marks the pager data as changed so its next getCount refreshes it.
					if (pagerAdapter!=null)
						pagerAdapter.dataChanged.set(true);
				}
			}.start();
		}
			
		class LoadImagesTask extends CommonTask {
			boolean cancelled = false;
	
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Turns on the window's indeterminate progress indicator while listing.
				setProgressBarIndeterminateVisibility(true);
			}
			
			@Override
			protected Object doInBackground(Object[] params) {
				return loadImages((Void[]) params);
			}
			
			@Override
			protected void onPostExecute(Object result) {
				onLoadFinished((Void)result);
			}
			
			/**
			 * Builds pendingItems from either the folder listing or the intent's name list, then
			 * finds the launched file's position.
			 */
			protected Void loadImages(Void... params) {
				if (imageNames == null || imageNames.size() == 0) {
					File[] files;
					if (directory instanceof SafFile){
						files = directory.listFiles();
					} else {
						ArrayList<File> items2 = new ArrayList<File>();
						String[] fileItems = directory.list();
						if (fileItems !=null){
							try {
								if (fileItems.length > 0) {
									for (int i = 0, l = fileItems.length; i < l; i++){
										// Names starting with a dot are skipped unless
										// showHiddenFiles is set, so ".nomedia" is left out; empty
										// names are kept.
										if (showHiddenFiles || fileItems[i].length() <= 0 || fileItems[i].charAt(0) != '.'){
											items2.add(new CachedFile(directory, fileItems[i]));
										}
									}
								}
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
						}
						if (items2.size() > 0){
							files = items2.toArray(new CachedFile[items2.size()]);
							items2.clear();
						} else {
							files = null;
						}
						items2 = null;
					}
					
					// Nothing found, or cancelled, leaves pendingItems empty, and onLoadFinished
					// then adds nothing.
					if (files == null || files.length == 0 || cancelled) {
						return null;
					}
					addFiles(files);
				} else {
					// Name list entries are added only when they exist as files, all with type 18,
					// unsorted.
					for (String path : imageNames){
						File file = new File(directory, path);
						if (file.exists() && file.isFile()){
							FileItem fileItem = new FileItem(file);
							fileItem.itemType = 1;
							fileItem.fileType = 18;
							pendingItems.add(fileItem);
						}
					}
				}

				if (!cancelled) {
					if (pendingItems!=null && pendingItems.size()>0) {
						loadedCount = pendingItems.size();
						batchSize = 1;
						for (int loop=0; loop<pendingItems.size(); loop++){
							if (!cancelled) {
								// The first item with the same file name as currentFile sets both
								// indexes; only the name is compared, not the folder.
								if (pendingItems.get(loop).file.getName().equals(currentFile.getName()))
								{
									currentIndex = loop;
									selectedIndex = loop;
									break;
								}
							}
						}
					}
				}
				return null;
			}

			/**
			 * Runs on the main thread; a cancelled load changes nothing and leaves loaded false.
			 */
			protected void onLoadFinished(Void v) {
				setProgressBarIndeterminateVisibility(false);
				if (!cancelled) {
					if (pendingItems.size() >= 1)
					{
						// Moving the items and re-setting the strip's adapter happen here, on the
						// main thread, where the views read the list.
						items.addAll(pendingItems);
						setBarsVisible(true);
						thumbGallery.setAdapter(imageAdapter);
						if (pagerAdapter!=null)
				        	pagerAdapter.dataChanged.set(true);
						
						// The pager jumps to the launched image without animation, and the strip
						// selects it too.
						if (currentIndex >= 0){
							if (pagerAdapter!=null) {
								pagerAdapter.notifyDataSetChanged();
								imagePager.setCurrentItem(currentIndex, false);
				        	}
				        	thumbGallery.setSelection(currentIndex);
						}
	
						notifyDataSetChanged();
					}
					// After loading the bars hide 3 seconds later, unless the tutorial starts and
					// extends the countdown.
					resetHideTimer(3);
					showTutorial();
					
					loaded = true;
				}
			}
			
			/**
			 * Sorts the listing, keeps files whose type code's high nibble is 16, and puts the
			 * launched file first when its own type falls outside that group.
			 */
			public void addFiles(File[] files) {
				if (files == null || files.length == 0)
					return;
	
				// With no comparator from the intent, one is built once, descending when sortOrder
				// is 1.
				if (fileSort == null){
					boolean sortDescend = (sortOrder == 1);
					fileSort = AbstractFileComparator.create(32, false, false, true, sortDescend);
				}
				fileSort.sort(files);
				
				for (File file : files) {
					if (cancelled) {
						return;
					}
					
					// The sort runs before this field is reset.
					if (file instanceof CachedFile){
						((CachedFile)file).lowerName = null;
					}
					
					FileItem fileItem = new FileItem(file);
					if (file.isFile()) {
						fileItem.itemType = 1;
						int fileType = FileUtils2.getFileTypeCodeOfFile(file);
						// Example: code 0x12 keeps its type, while code 0x21 becomes 0 and the
						// file is left out.
						if ((fileType & 0xf0) != 16) {
							fileType = 0;
						}
						fileItem.fileType = fileType;
						if (fileType != 0) {
							pendingItems.add(fileItem);
						}
					}
				}
	
				if (pendingItems != null) {
					// The launched file is inserted at index 0 with type 18 when its type is not
					// in the group, so it still shows; the name search then finds it at 0.
					if (currentFile != null && currentFile.isFile()){
						int cFileType = (FileUtils2.getFileTypeCodeOfFile(currentFile) & 0xf0);
						if (cFileType != 16){
							FileItem fileItem = new FileItem(currentFile);
							fileItem.fileType = 18;
							pendingItems.add(0, fileItem);
						}
					}
				}
				
				if (pendingItems!=null && pendingItems.size()!=0 && cancelled) {
					return;
				}
			}
			
			public void cancelLoad() {
				if (!cancelled) {
					// Repeated calls do nothing; cancel(false) does not interrupt, so the listing
					// loops check the cancelled flag instead.
					cancelled = true;
					cancel(false);
					// The progress indicator is turned off on the main thread unless the activity
					// is finishing.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing())
								setProgressBarIndeterminateVisibility(false);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Creates one ImageViewerFragment per entry in the shared list and remembers which fragments
	 * are alive for each position.
	 */
	public class ImagePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Holds only fragments the pager has instantiated and not destroyed, which is at most the
		 * current page and two on each side.
		 */
		private SparseArray<Fragment> fragmentCache =
		           new SparseArray<Fragment>();
		public ArrayList<FileItem> items;
		public boolean reloading = false;
		/**
		 * Set by code that changes the list; getCount consumes it.
		 */
		public AtomicBoolean dataChanged = new AtomicBoolean(false);
		/**
		 * Maps an image path to the value returned by its fragment's rotateNext, so a rebuilt page
		 * keeps it.
		 */
		private HashMap<String, Integer> itemIndexByPath = new HashMap<String, Integer>();
		
	    public ImagePagerAdapter(FragmentManager fm) {
	        super(fm);
	    }
	    
	    public void setItems(ArrayList<FileItem> newItems) {
	    	items = newItems;
	    }

        @Override
        public Fragment getItem(int position) {
        	int rotateMode = -1;
			// -1 is passed when the image has no stored value.
			Integer rotateModeInteger = itemIndexByPath.get(items.get(position).path);
			if (rotateModeInteger != null) {
				rotateMode = rotateModeInteger;
			}

			String imageTransitionName = "";
        	// Only the page at currentIndex gets the shared-element name, and only on Marshmallow
        	// or later.
        	if (AniImageViewerFastActivity.this.currentIndex == position
        			&& AppSettings.isMarshmallowOrLater()){
        		imageTransitionName = getString(R.string.shared_element_to_ani_imageviewer);
        	}

			// OTG items get a document-based fragment; others get type, path, stored value and
			// microscopeMode.
			if (items.get(position).file instanceof SafFile) {
				return ImageViewerFragment.newOtgInstance(AniImageViewerFastActivity.this, (SafFile)items.get(position).file,
						position, rotateMode, imageTransitionName);
			} else {
				return ImageViewerFragment.newInstance(AniImageViewerFastActivity.this, items.get(position).fileType,
						items.get(position).path, position, rotateMode, imageTransitionName, microscopeMode);
			}
        }
        
        /**
         * 파일이 없어진 경우 POSITION_NONE을 반환하여 페이지를 다시 만들도록 한다.
         */
        @Override
        public int getItemPosition(Object object) {
			// A fragment whose path is no longer a file returns POSITION_NONE, so the pager drops
			// and rebuilds that page; all others use the default answer.
			if (object instanceof ImageViewerFragment){
				ImageViewerFragment ivf = (ImageViewerFragment)object;
				if (ivf != null && !TextUtils.isEmpty(ivf.imageData)){
					File file = new File(ivf.imageData);
					if (!file.isFile() || !file.exists()) {
						return POSITION_NONE;
					}
				}
			}
        	return super.getItemPosition(object);
        }
        
        @Override
        public int getCount() {
			// The flag is cleared before notifyDataSetChanged, which calls getCount again, so the
			// refresh runs once and does not loop.
			if (dataChanged.get()) {
				dataChanged.set(false);
				notifyDataSetChanged();
			}
        	return (items!=null ? items.size() : 0);
        }
        
		@Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // The cache is filled here and emptied in destroyItem, keeping it in step with the
            // pager.
            fragmentCache.put(position, fragment);
            return fragment;
        }
		
		@Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }
		
		public Fragment getCachedFragment(int position) {
			return fragmentCache.get(position);
		}
		
		/**
		 * Rotates the current page and stores its new value by path for later rebuilds.
		 */
		public void saveCurrentPosition() {
			try {
				final int currIndex = imagePager.getCurrentItem();
				if (currIndex >= 0) {
					ImageViewerFragment ivf = (ImageViewerFragment)fragmentCache.get(currIndex);
					if (ivf != null) {
						int rotateMode = ivf.rotateNext();
						itemIndexByPath.put(ivf.imageData, rotateMode);
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}
	
	/**
	 * Hands out the loader threads in turn, 0, 1, 0, 1; the lock keeps the index update atomic.
	 */
	@Override
	public ImageLoaderThread getLoader() {
		synchronized (this) {
			if (loaderIndex >= loaderThreads.length) {
				loaderIndex = 0;
			}
			return loaderThreads[loaderIndex++];
		}
	}
	
	/**
	 * Null when the current page is not cached or the lookup fails.
	 */
	private ImageViewerFragment currentFragmentView() {
		ImageViewerFragment imgFragView = null;
		try {
			imgFragView = getFragmentAt(imagePager.getCurrentItem());
		} catch (Exception e){
			ErrorLogger.log(e);
		}
		return imgFragView;
	}
	
	/**
	 * A failed cast or lookup is logged and gives null.
	 */
	private ImageViewerFragment getFragmentAt(int tag) {
		try {
			if (pagerAdapter != null){
				return (ImageViewerFragment)pagerAdapter.getCachedFragment(tag);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return null;
	}

	/**
	 * Static with a weak reference so a queued message does not hold on to a closed activity;
	 * messages that arrive while it finishes are dropped.
	 */
	static class ActivityHandler extends Handler {
		WeakReference<AniImageViewerFastActivity> activityRef;
		
		ActivityHandler(AniImageViewerFastActivity activity){
			activityRef = new WeakReference<AniImageViewerFastActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AniImageViewerFastActivity theActivity = activityRef.get();
			if (theActivity != null && !theActivity.isFinishing()){
				try {
					switch (msg.what){
						case 1:
							// Message 1 carries the zoom text, and arg1 the duration.
							if (msg.obj instanceof String){
								String text = (String)msg.obj;
								if (!TextUtils.isEmpty(text)){
									theActivity.showZoomText(text, msg.arg1);
								}
							}
							break;
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}
	}

	/**
	 * The duration argument is not used here.
	 */
	private void showZoomText(String text, int duration){
		zoomValueText.setText(text);
	}
	
	/**
	 * ZoomView에서 확대/축소 비율을 전달 받아서 글자로 비율을 표시해 준다.
	 * @param level
	 */
	public void showZoomLevel(float level, int duration){
		// Pending messages 1 and 2 are removed so only the latest level shows; the text keeps one
		// decimal, rounded down, after adding 0.05, for example level 1.26 gives 13.1, then 13,
		// then "x1.3".
		if (activityHandler != null) {
			activityHandler.removeMessages(1);
			activityHandler.removeMessages(2);
			Message msg = activityHandler
					.obtainMessage(1, "x" + (int) (10.0 * (0.05 + level)) / 10.0F);
			msg.arg1 = duration;
			activityHandler.sendMessage(msg);
		}
	}
	
	/**
	 * The current page rotates and its new value is kept by path in the pager adapter.
	 */
	public void rotateNext() {
		if (pagerAdapter != null) {
			pagerAdapter.saveCurrentPosition();
		}
	}

	//현재 transition animation이 준비 되었는지 확인 한다.
	// animation시작가능 여부를 조사한다.
	public boolean isTransitionPending(){
		// Lets fragments check whether the enter animation is still postponed.
		return transitionPending.get();
	}
	
	// index에 해당되는 animation 준비가 완료 되었을 경우 호출한다.
	public void onEnterTransitionReady(int index){
		// 현재 표시된 index에 해당되는 위치에서 animation 준비가 완료 된 경우
		if (index == currentIndex){
			// animation 중복처리를 방지하기 위하여 처리한다.
			transitionPending.set(false);
			
			// animation을 시작한다.
			imagePager.post(new Runnable() {
				@Override
				public void run() {
					// Only the page at currentIndex starts the animation, one message later, and
					// not once the activity is finishing; the 3 second timeout stays as the
					// fallback.
					if (!isFinishing()) {
						supportStartPostponedEnterTransition();
					}
				}
			});
		}
	}
	
	/**
	 * Shown only on Lollipop or later and only once, while neither the showcase record nor the
	 * marker file exists; the bars stay up with a 60 second countdown during it.
	 */
	private void showTutorial(){
		if (!FileIntentHelper.isLollipopOrLater())
			return;
		
		if (!MaterialShowcaseSequence.hasFired(this, "SHOWCASE_IMAGEVIEW")
				&& tutorialShowcase == null
				&& !MaterialShowcaseSequence.hasMarkerFile(this, StoragePaths.checkDir, ".imageViewTutorial", "SHOWCASE_IMAGEVIEW")
				) {
			inTutorial = true;
			setBarsVisible(true);
			resetHideTimer(60);
			
			ShowcaseConfig showcaseConfig = new ShowcaseConfig();
			showcaseConfig.setDelay(300L); // delay between each showcase view
			showcaseConfig.setDismissTextColor(ColorUtils.getThemeAccentColor(this));
			
			tutorialShowcase = new MaterialShowcaseSequence(AniImageViewerFastActivity.this, "SHOWCASE_IMAGEVIEW");
			tutorialShowcase.setConfig(showcaseConfig);
			
			tutorialShowcase.addSequenceItem(infoButton, "",
					getString(R.string.imageview_explain_info_button),
					getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			
			tutorialShowcase.addSequenceItem(rotateButton, "",
					getString(R.string.imageview_explain_rotate_button),
					getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			
			tutorialShowcase.addSequenceItem(listMenuButton, "",
					getString(R.string.msg_click_this_area_opne_menu),
					getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			
			// The microscope step is added only when its button is visible, which depends on the
			// memory check in onCreate.
			if (microscopeButton.getVisibility() == View.VISIBLE){
				tutorialShowcase.addSequenceItem(microscopeButton, "",
						getString(R.string.imageview_explain_microscope_button),
						getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			}
			
			tutorialShowcase.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
				@Override
				public void onDismiss(MaterialShowcaseView showcaseView, int itemCount) {
					try {
						if (!isFinishing()){
							// 튜토리얼이 끝나면 아이콘 바를 숨긴다.
							if (itemCount == 2) {
								// When the listener reports itemCount 2, the tutorial state ends
								// and the bars are hidden.
								inTutorial = false;
								setBarsVisible(false);
							}

							// A skipped step is also recorded through ShowcaseStore.
							if (showcaseView != null && showcaseView.wasSkipped()){
								ShowcaseStore.markShowcaseSeen();
							}
						}
					} catch (Exception e){
						ErrorLogger.log(e);
					}
				}
			});
			
			tutorialShowcase.start();
		}
	}
}
