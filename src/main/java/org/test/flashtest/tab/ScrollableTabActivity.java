/*
 * Hosts the app's child activities inside one window and puts the current child's window view on
 * the middle page of a three-page pager, with a left panel (shortcuts or a folder tree) and a
 * right panel (recent folders or utilities) on either side. A toolbar tab change looks up an
 * intent and an id in tabIntents and tabTitles, starts that child through the LocalActivityManager
 * in switchTab, and rebuilds the pager so page 1 shows the new child. Menu, back and key events
 * are forwarded to whichever child is current. Panel shortcuts open folders in the current
 * FileBrowserActivity, start other screens, or run LoadFoldersTask to list storage volumes in a
 * selection dialog. onCreate does not call setupToolbarListeners, so the toolbar tabs do nothing
 * until that method has been run once after the layout is set.
 */
package org.test.flashtest.tab;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.renvanix.TransportMainActivity;

import filecompare.app.FolderCompareWrapperAct;

import pelmelix.activities.HiddenZoneActivity;
import pelmelix.activities.SetupPasswordActivity;
import pelmelix.pin.PasswordStore;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.sellatec.app.ApplicationManager;
import org.sellatec.app.ProcessManager;
import org.sellatec.appmgr.DefaultAppTabActivity;
import org.valvolia.FTPServerControlActivity;
import org.nornevio.FtpSelectServerActivity;
import org.jalvovia.ui.HttpServerActivity;
import org.dalvero.zipperplus.photocalendar.PhotoAlbumTabActivity;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.HistoryActivity;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.control.CustomViewPager;
import org.test.flashtest.browser.dialog.AutoDismissChoiceDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.favorite.FavoriteActivity;
import org.test.flashtest.favorite.FavoriteDao;
import org.test.flashtest.favorite.FavoriteItem;
import org.test.flashtest.fingerpainter.FingerPaintListActivity;
import org.test.flashtest.mediascan.MediaScanUtil;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.StorageLocation;
import org.test.flashtest.showcase.ShowcaseListener2;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.systeminfo.SystemInfoAct;
import org.test.flashtest.systeminfo.SystemNewDetailDialog;
import org.test.flashtest.util.CacheCleaner;
import org.test.flashtest.util.ColorUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.NetworkState;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.viewer.colorpicker.PhotoColorPickerActivity;
import org.test.flashtest.viewer.comic.ComicViewerActivity;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.text.LongText.ActText;

import trashcan.activities.RecycleBinActivity;

import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * The group relies on ActivityGroup and LocalActivityManager, which Android has deprecated, so the
 * deprecation warnings are suppressed for the whole class.
 */
@SuppressWarnings("deprecation")
public class ScrollableTabActivity extends ActivityGroup
{
	/**
	 * Created the first time pager page 2 is built and null before that. onPageSelected and
	 * setRightWingMode both check for null before using it.
	 */
	private RecentFolderTab rightWingController;

	/**
	 * Taken from getLocalActivityManager() in onCreate. switchTab starts every child activity
	 * through it.
	 */
	private LocalActivityManager localActivityManager;
	private CustomViewPager viewPager;
	/**
	 * Window decor view of the child started last by switchTab. It is what page 1 shows, and it
	 * stays null until switchTab runs for the first time.
	 */
	private View currentTabView;

	/**
	 * The only adapter instance. switchTab assigns it to the pager again so the pager drops its
	 * pages and builds them anew.
	 */
	private TabPagerAdapter pagerAdapter;

	private HorizontalScrollView bottomBar;

	private FileToolbarLayout toolbarLayout;

	/**
	 * Tooltip label for the toolbar. onTabTouch shows it while a tab is pressed, hides it on
	 * release or cancel, and can move it to the other side of its parent.
	 */
	private TextView rightToolbarInfo;

	private ImageView rightArrowView, leftArrowView;

	private CircleButton fab;

	private View separatorView;
	/**
	 * Left panel switcher. Child 0 is the shortcut list and child 1 is the folder tree, as set by
	 * setLeftWingMode.
	 */
	private ViewSwitcher treeSwitcher;
	/**
	 * Right panel switcher. Child 0 is the recent-folder list and child 1 is the utility list, as
	 * set by setRightWingMode.
	 */
	private ViewSwitcher rightTreeSwitcher;
	/**
	 * Left panel inflated once and reused on every later instantiateItem call for page 0, so its
	 * controller and listeners keep their state.
	 */
	private View leftWingView;

	/**
	 * Right panel inflated once and cached, in the same way as leftWingView.
	 */
	private View rightWingView;

	private TextView shortcutTv;
	private ViewGroup folderTreeLayout;
	private TextView folderTreeTv;
	private View folderTreeBarView;

	private TextView recentFolderTv;
	private View recentFolderBarView;

	private FolderTreeTab folderTreeController;

	private ViewGroup shortcutLayout;
	private View shortcutBarView;
	private ViewGroup recentFolderLayout;

	private ViewGroup utilityLayout;
	private TextView utilityTv;
	private View utilityBarView;

	/**
	 * Both values are read from the left panel when it is inflated, but the right panel's mode
	 * switch uses them too. Until page 0 has been built, defaultTextColors is null and
	 * highlightColor is 0.
	 */
	private ColorStateList defaultTextColors;
	private int highlightColor;

	/**
	 * Time of the last toolbar click that was accepted. It is used to drop clicks that come within
	 * 500 ms of it.
	 */
	private long lastTouchTime = 0;

	/**
	 * Storage scan currently running, if any. loadSdCardFolders cancels it before starting a new
	 * one, so at most one scan delivers results.
	 */
	private LoadFoldersTask loadFoldersTask;
	private ProgressBar loadingProgress;

	/**
	 * Copy of the locations last shown in the storage dialog. The selection callback maps the
	 * chosen index back to a path through this list.
	 */
	private List<StorageLocation> storageList;
	/**
	 * Replaced with a new dialog every time dismissStorageDialog runs.
	 */
	private SystemNewDetailDialog detailDialog;
	/**
	 * Built once when first needed and then passed to every new storage dialog.
	 */
	private TaskWithExtras<Integer> driveSelectCallback;

	/**
	 * Non-null while a showcase sequence started by showTutorial is still in use. showTutorial
	 * starts no second sequence while it is set.
	 */
	private uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence showcaseView;

	/**
	 * Keyed by toolbar tab id. Both maps start empty, and onTabChange ignores any tab that lacks
	 * an entry in either of them.
	 */
	protected HashMap<Integer, String> tabTitles;
	protected HashMap<Integer, Intent> tabIntents;

	/**
	 * Set in onCreate from ThemeUtils.isLightTheme(this). When it is true, the "_light" panel
	 * layouts and themeType 2 dialog icons are chosen.
	 */
	protected boolean isDarkTheme = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// setTheme has to run before super.onCreate for the theme to affect this window.
		if (AppSettings.getInstance().clickCount == 1)
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		// Window features must be requested before any content is set, otherwise Android throws,
		// so this call comes before setContentView.
		super.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		localActivityManager = getLocalActivityManager();

		setContentView(R.layout.scrollable_tabact);

		viewPager = (CustomViewPager)findViewById(R.id.viewPager);

		bottomBar	= (HorizontalScrollView)findViewById(R.id.bottomBar);
		toolbarLayout = (FileToolbarLayout)findViewById(R.id.toolbarLayout);
		rightToolbarInfo = (TextView)findViewById(R.id.rightToolbarInfo);
		leftArrowView = (ImageView)findViewById(R.id.leftArrowview);
		rightArrowView = (ImageView)findViewById(R.id.rightArrowview);

		fab = (CircleButton)findViewById(R.id.fab);
		loadingProgress = (ProgressBar)findViewById(R.id.loadingPb);
		separatorView = findViewById(R.id.separatorView);

		isDarkTheme = ThemeUtils.isLightTheme(this);
		// When the flag is set, the tooltip label and the separator get fixed colours in place of
		// the layout's colours.
		if (isDarkTheme)
		{
			rightToolbarInfo.setBackgroundColor(0xff66ff00);
			separatorView.setBackgroundColor(0xffd9d9d9);
		}

		// Recomputes the scroll arrows when a finger leaves the bottom bar or the gesture is
		// cancelled. The listener returns false, so the scroll view still handles the touch and
		// scrolls normally.
		bottomBar.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				try
				{
					int action = event.getAction();
					switch (action & MotionEvent.ACTION_MASK)
					{
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							updateArrows();
							break;
					}
				}
				catch (Exception e)
				{
					ErrorLogger.logError(e);
				}
				return false;
			}
		});
		// The floating button opens the current child's options menu. AppCompatActivity children
		// get a simulated menu key through ViewUtil instead of openOptionsMenu.
		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Activity act = getCurrentActivity();
				if (act != null)
				{
					if (act instanceof AppCompatActivity)
						ViewUtil.sendMenuKeyEvent((AppCompatActivity) act);
					else
						act.openOptionsMenu();
				}
			}
		});

		tabIntents = new HashMap<>();
		tabTitles = new HashMap<>();
		setupPager();

		// Catching Throwable means that errors as well as exceptions thrown while setting up ads
		// are only logged, and onCreate still completes.
		try
		{
			setupAds();
		}
		catch (Throwable e)
		{
			ErrorLogger.logError(e);
		}
	}

	private void setupPager()
	{
		// The adapter always has three pages. The pager starts on page 1, the child view, without
		// animation, so the side panels are reached by swiping.
		pagerAdapter = new TabPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(1, false);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// When the right panel comes into view with the recent-folder list showing, the
				// list is scrolled to its top and reloaded if RecentFolderTab.refreshing is set.
				if (position == 2)
				{
					if (rightTreeSwitcher != null && rightTreeSwitcher.getDisplayedChild() == 0 && rightWingController != null)
					{
						rightWingController.getListView().setSelection(0);
						if (RecentFolderTab.refreshing)
							rightWingController.loadRecentFolders();
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
	}

	private void setupAds()
	{
		LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);

		boolean isAdEnabled = false;
		// Ads are enabled only when getNetworkType returns neither 0 nor -1 and the device runs
		// Gingerbread or later. In every other case the ad layout is set to GONE and takes no
		// space.
		int networkType = NetworkState.getInstance().getNetworkType(this);
		if (networkType != 0 && networkType != -1)
		{
			if (FileIntentHelper.isGingerbreadOrLater())
				isAdEnabled = true;
		}

		if (isAdEnabled)
		{
			layout.setVisibility(View.VISIBLE);
			loadAd(layout);
		}
		else
		{
			layout.setVisibility(View.GONE);
		}
	}

	private void loadAd(LinearLayout layout)
	{
		try
		{
			// Stops here when the activity is already finishing, so no ad view is attached to a
			// window that is going away.
			if (isFinishing()) return;

			ImageView selfADImageView = (ImageView)findViewById(R.id.selfAdIv);
			// The selfAdIv image is shown before any ad arrives. onAdLoaded makes it INVISIBLE,
			// which keeps its space, and onAdFailedToLoad shows it again.
			selfADImageView.setVisibility(View.VISIBLE);

			// The inner catch logs failures while building or loading the AdView. The outer catch
			// covers the lookup of the image view.
			try
			{
				AdView adView = new AdView(this);
				adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				adView.setAdListener(new AdListener()
				{
					@Override
					public void onAdClosed()
					{
						super.onAdClosed();
					}

					@Override
					public void onAdFailedToLoad(int errorCode)
					{
						super.onAdFailedToLoad(errorCode);
						try
						{
							ImageView selfADImageView = (ImageView)findViewById(R.id.selfAdIv);
							selfADImageView.setVisibility(View.VISIBLE);
						}
						catch (Exception e)
						{
							ErrorLogger.logError(e);
						}
					}

					@Override
					public void onAdLeftApplication()
					{
						super.onAdLeftApplication();
					}

					@Override
					public void onAdOpened()
					{
						super.onAdOpened();
					}

					@Override
					public void onAdLoaded()
					{
						super.onAdLoaded();
						try
						{
							ImageView selfADImageView = (ImageView)findViewById(R.id.selfAdIv);
							selfADImageView.setVisibility(View.INVISIBLE);
						}
						catch (Exception e)
						{
							ErrorLogger.logError(e);
						}
					}
				});
				// The view is attached to the layout before the request is sent, so the listener
				// callbacks find the activity's views.
				layout.addView(adView);

				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
			catch (Exception e)
			{
				ErrorLogger.logError(e);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.logError(e);
		}
	}

	@Override
	public void onResume()
	{
		// If super.onResume throws, the error is logged and super.onRestart is tried as a
		// fallback. In every case the arrows are then updated for the current scroll position and
		// orientation.
		try
		{
			super.onResume();
		}
		catch (Exception e)
		{
			ErrorLogger.logError(e);
			try
			{
				super.onRestart();
			}
			catch (Exception ee)
			{
				ErrorLogger.logError(ee);
			}
		}
		updateArrows();
	}
	
	@Override
	protected void onDestroy()
	{
		// The folder tree's loader is stopped before the group is torn down. The controller is
		// null if the left panel was never built.
		if (folderTreeController != null)
			folderTreeController.stopLoader();
		super.onDestroy();
	}

	/**
	 * Shows or hides the two scroll hints for the bottom bar from its horizontal scroll offset. In
	 * landscape both are hidden. Otherwise an offset of 0 shows only the right arrow, 1 to 179
	 * shows both, and 180 or more shows only the left arrow; for example an offset of 200 hides
	 * the right one.
	 */
	private void updateArrows()
	{
		int screenMode = getScreenMode();
		if (screenMode == 2)	// landscape
		{
			leftArrowView.setVisibility(View.GONE);
			rightArrowView.setVisibility(View.GONE);
		}
		else
		{
			int left = bottomBar.getScrollX();
			int top = bottomBar.getScrollY();
			ErrorLogger.debug("Zipper", "left=" + left + ",top=" + top);
			if (left <= 0)
			{
				leftArrowView.setVisibility(View.GONE);
				rightArrowView.setVisibility(View.VISIBLE);
			}
			else
			{
				leftArrowView.setVisibility(View.VISIBLE);
				if (left >= 180)
					rightArrowView.setVisibility(View.GONE);
				else
					rightArrowView.setVisibility(View.VISIBLE);
			}
		}
	}

	// 3: square, 1: portrait, 2: landscape
	private int getScreenMode()
	{
		Display display = getWindowManager().getDefaultDisplay();
		
		int screenMode = display.getOrientation();
		// Compares the display width with its height. A 720x1280 display gives 1, 1280x720 gives
		// 2, and 800x800 gives 3.
		screenMode = display.getWidth() == display.getHeight() ? 3 : (display.getWidth() < display.getHeight() ? 1 : 2);
		return screenMode;
	}

	/**
	 * Registers the tab-change, click and touch listeners on the toolbar and then selects tab 10.
	 * It must run after onCreate has set the layout, because it uses toolbarLayout.
	 */
	public void setupToolbarListeners()
	{
		toolbarLayout.setOnTabChangeListener(new FileToolbarLayout.TabChangeListener()
		{
			@Override
			public void onTabChange(int clickedTab)
			{
				Activity currentAct = getCurrentActivity();
				if (currentAct != null)
				{
					// FileBrowserActivity에서 이동 후 MultiSelect 모드인 경우에는 MultiSelect 모드를 풀어준다.
					if (currentAct instanceof FileBrowserActivity)
					{
						FileBrowserActivity fileBrowserActivity = (FileBrowserActivity)currentAct;
						if (fileBrowserActivity.isMultiSelect())
						{
							toolbarLayout.clickTab(13);
						}
					}
					else if (currentAct instanceof SearchActivity)
					{
						if (((SearchActivity)currentAct).isMultiSelect())
							toolbarLayout.clickTab(13);
					}
				}

				// A tab switches only when both an intent and a title were registered for its id.
				// Otherwise nothing is started.
				Intent intent = tabIntents.get(clickedTab);
				String tabTitle = tabTitles.get(clickedTab);
				if (intent != null && tabTitle != null)
					switchTab(tabTitle, intent);
			}
		});

		toolbarLayout.setOnTabClickListener(new FileToolbarLayout.TabClickListener()
		{
			@Override
			public void onTabClick(int id)
			{
				// Clicks are debounced. With one accepted at t=1000 ms, a click at 1300 is ignored
				// and one at 1500 is accepted. lastTouchTime moves only on accepted clicks, so a
				// burst of fast taps does not keep pushing the window forward.
				long thisTime = System.currentTimeMillis();

				ErrorLogger.debug("Zipper", "thisTime - mLastTouchTime=" + (thisTime - lastTouchTime));
				if ((thisTime - lastTouchTime) >= 500)
				{
					lastTouchTime = thisTime;

					if (id == 15)	// sort
					{
						Activity currentAct = getCurrentActivity();
						if (currentAct != null && currentAct instanceof FileBrowserActivity)
						{
							FileBrowserActivity fileBrowserActivity = (FileBrowserActivity)currentAct;
							fileBrowserActivity.showSortDialog();
						}
					}
					else if (id == 14)	// refresh
					{
						Activity currentAct = getCurrentActivity();
						if (currentAct != null && currentAct instanceof FileBrowserActivity)
						{
							FileBrowserActivity fileBrowserActivity = (FileBrowserActivity)currentAct;
							fileBrowserActivity.refresh();
						}
					}
					else if (id == 13)	// multi select mode
					{
						Activity currentAct = getCurrentActivity();
						if (currentAct != null && currentAct instanceof FileBrowserActivity || currentAct instanceof SearchActivity)
						{
							// The toggle's return value decides whether check button 13 shows its
							// checked or its unchecked state.
							boolean changeIconToAllCancel = false;

							if (currentAct instanceof FileBrowserActivity)
							{
								FileBrowserActivity fileBrowserActivity = (FileBrowserActivity)currentAct;
								changeIconToAllCancel = fileBrowserActivity.toggleMultiSelect();
							}
							else if (currentAct instanceof SearchActivity)
							{
								if (((SearchActivity)currentAct).toggleMultiSelect())
									changeIconToAllCancel = true;
								else
									changeIconToAllCancel = false;
							}

							toolbarLayout.setCheckButton(13, changeIconToAllCancel);
						}
					}
					else if (id == 17)	// create folder
					{
						Activity currentAct = getCurrentActivity();
						if (currentAct != null && currentAct instanceof FileBrowserActivity)
						{
							FileBrowserActivity fileBrowserActivity = (FileBrowserActivity)currentAct;
							fileBrowserActivity.createFolder();
						}
					}
					else if (id == 16)	// delete
					{
						Activity currentAct = getCurrentActivity();
						if (currentAct != null && currentAct instanceof FileBrowserActivity)
						{
							FileBrowserActivity fileBrowserActivity = (FileBrowserActivity)currentAct;
							fileBrowserActivity.confirmDelete(null);
						}
					}
					else if (id == 18)	// system info
					{
						Activity currentAct = getCurrentActivity();
						if (currentAct != null && currentAct instanceof FileBrowserActivity)
						{
							FileBrowserActivity fileBrowserActivity = (FileBrowserActivity)currentAct;
							fileBrowserActivity.showSystemInfo();
						}
					}
					else if (id == 19)	// media scan
					{
						MediaScanUtil.showScanDialog(ScrollableTabActivity.this);
					}
					else if (id == 20)	// clear cache
					{
						String msg = getString(R.string.warning);
						String body = getString(R.string.clear_cache_warn);
						// The dialog passes a Boolean to run. The cache is cleared only when the
						// user answers yes.
						DialogHelper.showYesNoDialogSimple(ScrollableTabActivity.this, msg, body, new TaskWithExtras() {
							public void run(Object data) {
								Boolean yes = (Boolean)data;
								handleResult(yes);
							}
							public void handleResult(Boolean result) {
								if (result)
									clearCache();
							}
						});
					}
				}
			}
		});

		toolbarLayout.setOnTabTouchListener(new FileToolbarLayout.TabTouchListener()
		{
			@Override
			public boolean onTabTouch(int tabItemId, View view, MotionEvent event)
			{
				// Tab ids 10 to 20 each map to a tooltip string. Any other id leaves tip empty,
				// and the label is hidden.
				try
				{
					String tip = "";
					switch (tabItemId)
					{
						case 10:
							tip = getString(R.string.tooltip_explorer);
							break;
						case 11:
							tip = getString(R.string.tooltip_search);
							break;
						case 12:
							tip = getString(R.string.tooltip_history);
							break;
						case 13:
							tip = getString(R.string.tooltip_select_mode);
							break;
						case 14:
							tip = getString(R.string.tooltip_refresh);
							break;
						case 15:
							tip = getString(R.string.tooltip_sort);
							break;
						case 16:
							tip = getString(R.string.tooltip_delete);
							break;
						case 17:
							tip = getString(R.string.tooltip_create_folder);
							break;
						case 18:
							tip = getString(R.string.tooltip_system_info);
							break;
						case 19:
							tip = getString(R.string.tooltip_media_scan);
							break;
						case 20:
							tip = getString(R.string.tooltip_clear_cache);
							break;
					}

					rightToolbarInfo.setText(tip);

					if (!TextUtils.isEmpty(tip))
					{
						int action = event.getAction();
						switch (action & MotionEvent.ACTION_MASK)
						{
							case MotionEvent.ACTION_DOWN:
								// On press, if the pressed tab's left edge is within one label
								// width of the label's left edge, the label's parent alignment is
								// flipped from left to right or the other way. For example, a
								// label at x=0 that is 300 px wide and a tab at x=120 give |0-120|
								// < 300, so the label moves to the right side.
								ViewGroup.LayoutParams params = rightToolbarInfo.getLayoutParams();
								if (params instanceof RelativeLayout.LayoutParams)
								{
									int[] location = new int[2];
									view.getLocationOnScreen(location);
									float x = location[0];
									rightToolbarInfo.getLocationOnScreen(location);
									RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)params;
									int viewWidth = rightToolbarInfo.getWidth();
									if (Math.abs(location[0] - x) < viewWidth)
									{
										if (lp.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0)
										{
											lp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = RelativeLayout.TRUE;
											lp.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = 0;
										}
										else if (lp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0)
										{
											lp.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = RelativeLayout.TRUE;
											lp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = 0;
										}
										rightToolbarInfo.invalidate();
									}
								}
								rightToolbarInfo.setVisibility(View.VISIBLE);
								break;
							case MotionEvent.ACTION_UP:
								rightToolbarInfo.setVisibility(View.GONE);
								break;
							case MotionEvent.ACTION_CANCEL:
								rightToolbarInfo.setVisibility(View.GONE);
								break;
						}
					}
					else
					{
						rightToolbarInfo.setVisibility(View.GONE);
					}
				}
				catch (Exception e)
				{
					ErrorLogger.logError(e);
				}

				// Returning false lets the touch carry on to the toolbar's normal click handling.
				return false;
			}
		});

		// FileBrowser 버튼을 선택 상태로 설정한다.
		toolbarLayout.clickTab(10);
	}

	/**
	 * Clears animation and focus on the outgoing child view, then starts or brings up the child
	 * registered under id. Setting the adapter again makes the pager rebuild its pages, so page 1
	 * now returns the new decor view, and the pager jumps back to page 1.
	 */
	public void switchTab(String id, Intent intent)
	{
		if (currentTabView != null)
		{
			currentTabView.clearAnimation();
			currentTabView.clearFocus();
		}
		currentTabView = localActivityManager.startActivity(id, intent).getDecorView();
		viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(1, false);
	}

	public CustomViewPager getPager()
	{
		return viewPager;
	}
	
	@Override
	public Activity getCurrentActivity()
	{
		return getLocalActivityManager().getCurrentActivity();
	}

	public void selectToolbarItem(int id)
	{
		toolbarLayout.clickTab(id);
	}

	public FileToolbarLayout getToolbar()
	{
		return toolbarLayout;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is cleared and rebuilt from the current child every time it is about to show,
		// so it always matches the child on screen. It returns false, meaning no menu, when there
		// is no child.
		menu.clear();
		return getCurrentActivity() != null ? getCurrentActivity().onCreateOptionsMenu(menu) : false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return getCurrentActivity() != null ? getCurrentActivity().onCreateOptionsMenu(menu) : false;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		return getCurrentActivity() != null ? getCurrentActivity().onMenuItemSelected(featureId, item) : false;
	}

	/**
	 * Back is forwarded only to the child and super is not called, so the group does nothing on
	 * back by itself.
	 */
	@Override
	public void onBackPressed()
	{
		if (getCurrentActivity() != null)
			getCurrentActivity().onBackPressed();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return getCurrentActivity() != null ? getCurrentActivity().onKeyUp(keyCode, event) : false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return getCurrentActivity() != null ? getCurrentActivity().onKeyDown(keyCode, event) : false;
	}

	/**
	 * For HistoryActivity, SearchActivity and FileBrowserActivity children, key events go straight
	 * to the child window's callback and skip the group's own onKeyDown and onKeyUp. Any other
	 * child, or a missing window or callback, falls back to normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (getCurrentActivity() != null)
		{
			Activity subActivity = getCurrentActivity();
			if (subActivity != null && subActivity.getWindow() != null && subActivity.getWindow().getCallback() != null)
			{
				if (subActivity instanceof HistoryActivity || subActivity instanceof SearchActivity || subActivity instanceof FileBrowserActivity)
					return subActivity.getWindow().getCallback().dispatchKeyEvent(event);
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// After a rotation the arrows are recomputed, because landscape hides them, and the locale
		// override is applied again.
		super.onConfigurationChanged(newConfig);
		updateArrows();
		FileIntentHelper.applyLocaleOverride(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 200 is the one used when starting SetupPasswordActivity from the left
		// panel. Only a RESULT_OK reply with a non-empty "save_pin_code" extra leads to the
		// confirmation dialog.
		if (requestCode == 200)
		{
			if (RESULT_OK == resultCode && data != null && StringUtils.isNotEmpty(data.getStringExtra("save_pin_code")))
			{
					final String pin = data.getStringExtra("save_pin_code");
					String title = getString(R.string.hidden_cabinet);
					String msg = getString(R.string.hidden_zone_pincode_send_to_youremail);
					DialogHelper.showConfirmDialog(ScrollableTabActivity.this, title, msg, new TaskWithExtras()
					{
						@Override
						public void run(Object data)
						{
							if (!isFinishing())
							{
								Intent intent = new Intent(Intent.ACTION_SENDTO);
								intent.setData(Uri.parse("mailto:")); // only email apps should handle this
								intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.hidden_zone_pincode_email_title));
								intent.putExtra(Intent.EXTRA_TEXT, "PinCode: " + pin);
								// The intent is started only if some activity can handle it, which
								// avoids ActivityNotFoundException on devices without a mail app.
								if (intent.resolveActivity(getPackageManager()) != null)
								{
									startActivity(intent);
								}
							}
						}
					});
			}
		}
	}

	private void clearCache()
	{
		// The result message is shown through runOnUiThread, so the toast appears on the UI thread
		// whichever thread CacheCleaner calls back on. Nothing is shown when the activity is
		// finishing or the message is empty.
		CacheCleaner.clearCache(new Callback2<Boolean, String>()
		{
			@Override
			public void accept(Boolean result, final String msg)
			{
				if (!isFinishing() && StringUtils.isNotEmpty(msg))
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							ToastUtil.showToastWithDuration(ScrollableTabActivity.this, msg, Toast.LENGTH_LONG);
						}
					});
				}
			}
		});
	}

	public boolean isLeftTreeShown()
	{
		// Returns true only once the left panel exists and its folder tree child is the one
		// displayed.
		return treeSwitcher != null && treeSwitcher.getDisplayedChild() == 1;
	}

	public void showDefaultPage()
	{
		viewPager.setCurrentItem(1, false);
	}

	private void openFolder(File target)
	{
		openFolderInBrowser(target, false);
	}

	/**
	 * A missing target produces a toast. An existing one is opened only when the current child is
	 * a FileBrowserActivity, and any other child ignores the request without a message.
	 */
	public void openFolderInBrowser(File target, boolean isGoPreviousFolder)
	{
		if (!target.exists())
		{
			// 존재하지 않는 폴더인 경우
			String msg = String.format(getString(R.string.msg_noexist_folder), target);
			ToastUtil.showToastWithDuration(ScrollableTabActivity.this, msg, Toast.LENGTH_SHORT);
		}
		else
		{
			Activity act = getCurrentActivity();
			if (act != null)
			{
				if (act instanceof FileBrowserActivity)
				{
					FileBrowserActivity browserAct = (FileBrowserActivity)act;
					browserAct.navigateTo(target, isGoPreviousFolder);
					browserAct.setPendingPath("/");
				}
			}
		}
	}

	public void openFolderInTree(File target, boolean isGoPreviousFolder)
	{
		// Does nothing unless the folder tree controller exists and the tree child is the one
		// displayed.
		if (folderTreeController != null && treeSwitcher.getDisplayedChild() == 1)
			folderTreeController.openDirectory(target.getAbsolutePath(), isGoPreviousFolder);
	}

	private void openDownloads()
	{
		// Without mounted external storage there is nowhere to look, so the method shows an error
		// toast and returns.
		boolean sdcardState = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!sdcardState)
		{
			ToastUtil.showToastResWithDuration(this, R.string.error_sdcard, Toast.LENGTH_SHORT);
			return;
		}

		// The path is tried in order: the public downloads directory from FileUtils2, then the
		// first of three spellings that exists under the storage root, and finally the root joined
		// with DIRECTORY_DOWNLOADS, whether or not that folder exists.
		String path = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			path = FileUtils2.getPublicDirectoryPath(Environment.DIRECTORY_DOWNLOADS, "");
		}
		else
		{
			path = FileUtils2.getPublicDirectoryPath("Download", "");
		}
		// 경로를 얻지 못한 경우 외부 저장소 바로 아래의 다운로드 폴더를 찾는다.
		if (TextUtils.isEmpty(path))
		{
			String[] downloadDirnames = { "download", "Download", "DOWNLOAD" };
			for (int i = 0; i < downloadDirnames.length; i++)
			{
				String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + downloadDirnames[i];
				if (new File(downloadPath).exists())
				{
					path = downloadPath;
					break;
				}
			}
		}

		if (TextUtils.isEmpty(path))
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;

		// 외장 SD카드가 있는 경우 저장할 저장장치를 선택하도록 요청한다.
		File selectedDir = chooseDownloadFolder(new File(path), new ResultCallback<String>()
		{
			public void accept(String data)
			{
				File selDir = new File(data);
				openFolder(selDir);
			}
		});

		// A null result means a choice dialog was shown and its callback will open the folder, so
		// nothing more happens here.
		if (selectedDir != null)
		{
			if (!selectedDir.exists())
			{
				// 존재하지 않는 폴더인 경우
				String msg = String.format(getString(R.string.msg_noexist_folder), selectedDir.getAbsolutePath());
				ToastUtil.showToastWithDuration(ScrollableTabActivity.this, msg, Toast.LENGTH_SHORT);
			}
			else
			{
				openFolder(selectedDir);
			}
		}
	}

	private void showFavorites()
	{
		final String title = getString(R.string.startpage_favorite);
		FavoriteDao dao = new FavoriteDao(ImageViewerApp.favoriteManager);
		// loadItems(0, 0) supplies the list of favourites, which is then sorted into its saved
		// order. With no favourites no dialog is shown.
		final Vector<FavoriteItem> favorites = dao.loadItems(0, 0);
		FavoriteActivity.sortBySavedOrder(favorites);
		if (favorites.size() == 0)
			return;
		// names follows the order of favorites, so the dialog's which index selects the matching
		// item.
		String[] names = new String[favorites.size()];

		for (int i = 0; i < favorites.size(); i++)
		{
			names[i] = favorites.get(i).name;
		}

		RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(this);
		builder.setTitle(title);
		builder.setItems(names, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which >= 0 && which < favorites.size())
				{
					FavoriteItem item = favorites.get(which);
					File selDir = new File(item.path);
					// Entries whose id is -1 go through chooseDcimFolder, so on devices with two
					// storage volumes the user picks which volume's folder to open.
					if (item.id == -1)
					{
						// 외장 SD카드가 있는 경우 저장할 저장장치를 선택하도록 요청한다.
						File dcimDir = new File(item.path);
						selDir = chooseDcimFolder(dcimDir, new ResultCallback<String>()
						{
							public void accept(String data)
							{
								File selDir = new File(data);
								openFolder(selDir);
							}
						});
						if (selDir == null) // the choice dialog opens the folder
							return;
					}

					openFolder(selDir);
				}
			}
		});
		builder.create().show();
	}

	private void loadSdCardFolders()
	{
		// Cancelling the previous task marks it aborted, so its finishLoading will not show a
		// second dialog.
		if(loadFoldersTask != null)
			loadFoldersTask.cancelLoading();

		loadFoldersTask = new LoadFoldersTask();
		loadFoldersTask.startTask(new Void[]{ null });
	}

	private void showToolsMenu()
	{
		String title = getString(R.string.tools);
		// The position of each entry must match the switch cases below and the upper bound of 9
		// checked in onClick. Adding an entry means changing all three.
		String[] itemNames = {
			getString(R.string.fun_photo_calendar),
			getString(R.string.fun_image_resize),
			getString(R.string.fun_comic_viewer),
			getString(R.string.fun_media_scanner),
			getString(R.string.menu_item_clearcache),
			getString(R.string.text_viewer),
			getString(R.string.menu_item_file_share),
			getString(R.string.menu_item_folder_compare),
			getString(R.string.title_activity_color_picker),
			getString(R.string.finger_painter)
		};

		RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(this);
		builder.setTitle(title);
		builder.setItems(itemNames, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which >= 0 && which <= 9)
				{
					Intent intent;

					switch (which)
					{
						// PhotoAlbumTabActivity
						case 0:
							intent = new Intent(ScrollableTabActivity.this, PhotoAlbumTabActivity.class);
							startActivity(intent);
							break;

						// ImagePreViewActivity
						case 1:
							intent = new Intent(ScrollableTabActivity.this, ImagePreViewActivity.class);
							startActivity(intent);
							break;

						// ComicViewerActivity
						case 2:
							// On Honeycomb or later the ComicViewerFastActivity variant is started
							// in place of ComicViewerActivity.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								intent = new Intent(ScrollableTabActivity.this, ComicViewerFastActivity.class);
							else
								intent = new Intent(ScrollableTabActivity.this, ComicViewerActivity.class);
							startActivity(intent);
							break;

						// ScanAct
						case 3:
							MediaScanUtil.showScanDialog(ScrollableTabActivity.this);
							break;

						case 4:
						{
							String msg = getString(R.string.warning);
							String body = getString(R.string.clear_cache_warn);
							DialogHelper.showYesNoDialogSimple(ScrollableTabActivity.this, msg, body, new TaskWithExtras()
							{
								public void run(Object data)
								{
									Boolean yes = (Boolean) data;
									handleResult(yes);
								}

								public void handleResult(Boolean result)
								{
									if (result)
										clearCache();
								}
							});
							break;
						}

						case 5: // ActText
							intent = new Intent(ScrollableTabActivity.this, ActText.class);
							startActivity(intent);
							break;

						// TransportMainActivity
						case 6:
						{
							// While AppSettings.confirmDelete is false, a notice with a checkbox
							// is shown first. The activity starts only when the user confirms, and
							// a ticked box sets the flag in memory and persists
							// "pref_checked_msg_transport_act".
							if (!AppSettings.getInstance().confirmDelete)
							{
								// A one-element array lets the anonymous callback read the
								// checkbox state that is shared with showCheckBoxDialog.
								final boolean noMoreSee[] = new boolean[1];
								String title = getString(R.string.notice_caption);
								String msg = getString(R.string.msg_exp_file_transport_act);
								DialogHelper.showCheckBoxDialog(ScrollableTabActivity.this, title, msg, getString(R.string.noMoreSee_cb), noMoreSee, true, new TaskWithExtras()
								{
									public void run(Object data)
									{
										Boolean yes = (Boolean) data;
										handleResult(yes);
									}

									public void handleResult(Boolean result)
									{
										if (result != null && result)
										{
											if (noMoreSee[0])
											{
												AppSettings.getInstance().confirmDelete = true;
												PreferenceStore.setBoolean(ScrollableTabActivity.this, "pref_checked_msg_transport_act", true);
											}
											Intent intent = new Intent(ScrollableTabActivity.this, TransportMainActivity.class);
											startActivity(intent);
										}
									}
								});
							}
							else
							{
								intent = new Intent(ScrollableTabActivity.this, TransportMainActivity.class);
								startActivity(intent);
							}
							break;
						}

						// FolderCompareWrapperAct
						case 7:
							intent = new Intent(ScrollableTabActivity.this, FolderCompareWrapperAct.class);
							startActivity(intent);
							break;

						// PhotoColorPickerActivity
						case 8:
							intent = new Intent(ScrollableTabActivity.this, PhotoColorPickerActivity.class);
							startActivity(intent);
							break;

						// FingerPainter
						case 9:
							intent = new Intent(ScrollableTabActivity.this, FingerPaintListActivity.class);
							startActivity(intent);
							break;
					}
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Below KitKat, or with fewer than two volumes, dcimDir comes back unchanged. Only the first
	 * two volumes are checked. If both have a DCIM directory, a choice dialog opens and null is
	 * returned, and the picked path reaches callback later. If only the second has one, that
	 * directory is returned. If only the first or neither does, dcimDir is returned as it was.
	 */
	private File chooseDcimFolder(File dcimDir, final ResultCallback<String> callback)
	{
		File resultDir = dcimDir;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			ArrayList<String> paths = new ArrayList<>();
			paths.addAll(DeviceInfo.getStorageVolumes(true));
			if (paths.size() > 1 && !isFinishing())
			{
				final File dcim0 = new File(paths.get(0), "DCIM");
				File dcim1 = new File(paths.get(1), "DCIM");
				// paths is cleared and refilled with the DCIM directories that exist, in volume
				// order. In the two-choice branch both exist, so dialog index 0 and 1 line up with
				// paths.
				paths.clear();
				boolean exist0 = false;
				boolean exist1 = false;
				if (dcim0 != null && dcim0.exists() && dcim0.isDirectory())
				{
					exist0 = true;
					paths.add(dcim0.getAbsolutePath());
				}
				if (dcim1 != null && dcim1.exists() && dcim1.isDirectory())
				{
					exist1 = true;
					paths.add(dcim1.getAbsolutePath());
				}

				if (exist0 && exist1)
				{
					String title = "";
					String[] items = {
						getString(R.string.sdopt_internal_sd_card),
						getString(R.string.sdopt_external_sd_card)
					};

					int themeType;
					if (isDarkTheme)
						themeType = 2;
					else
						themeType = 0;

					// 아이콘 이미지 지정
					int[] iconResIDs = {
						DialogHelper.getPhoneIcon48(themeType),
						DialogHelper.getSdStorageIcon48(themeType)
					};

					// A value of -1 means not loaded yet. The stored "fb_choosed_dcim_folder"
					// index, default 0, is then read once and kept in AppSettings.selectedIndex as
					// the preselected choice.
					if (AppSettings.getInstance().selectedIndex == -1)
						AppSettings.getInstance().selectedIndex = PreferenceStore.getInt3(ScrollableTabActivity.this, "fb_choosed_dcim_folder", 0);
					AutoDismissChoiceDialog.create(ScrollableTabActivity.this, title, items, iconResIDs, AppSettings.getInstance().selectedIndex, new TaskWithExtras()
					{
						public void run(Object data)
						{
							Integer which = (Integer)data;
							handleResult(which);
						}

						public void handleResult(Integer which)
						{
							// The index is range-checked against paths and ignored while
							// finishing. A valid choice is persisted and cached before the
							// callback opens the folder.
							if (which != null && !isFinishing() && which >= 0 && which < paths.size())
							{
								// 선택한 저장장치를 기억한다.
								PreferenceStore.setInt(ScrollableTabActivity.this, "fb_choosed_dcim_folder", which);
								AppSettings.getInstance().selectedIndex = which;

								String path = paths.get(which);
								callback.accept(path);
							}
						}
					});
					resultDir = null;
				}
				else if (exist1)  // dcim0이 없는 경우  dcim1로 대체
				{
					resultDir = dcim1;
				}
			}
		}

		return resultDir;
	}

	/**
	 * Follows the same rules as chooseDcimFolder for the Downloads directory on the first two
	 * volumes. It stores its choice under "fb_choosed_download_folder" and AppSettings.focusIndex.
	 */
	private File chooseDownloadFolder(File downloadDir, final ResultCallback<String> callback)
	{
		File resultDir = downloadDir;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			ArrayList<String> paths = new ArrayList<>();
			paths.addAll(DeviceInfo.getStorageVolumes(true));
			if (paths.size() > 1 && !isFinishing())
			{
				final File dir0 = new File(paths.get(0), Environment.DIRECTORY_DOWNLOADS);
				File dir1 = new File(paths.get(1), Environment.DIRECTORY_DOWNLOADS);
				// paths is refilled with only the directories that exist, so the dialog's indices
				// match the entries in the two-choice branch.
				paths.clear();
				boolean exist0 = false;
				boolean exist1 = false;
				if (dir0 != null && dir0.exists() && dir0.isDirectory())
				{
					exist0 = true;
					paths.add(dir0.getAbsolutePath());
				}
				if (dir1 != null && dir1.exists() && dir1.isDirectory())
				{
					exist1 = true;
					paths.add(dir1.getAbsolutePath());
				}

				if (exist0 && exist1)
				{
					String title = "";
					String[] items = {
						getString(R.string.sdopt_internal_sd_card),
						getString(R.string.sdopt_external_sd_card)
					};

					int themeType;
					if (isDarkTheme)
						themeType = 2;
					else
						themeType = 0;

					// 아이콘 이미지 지정
					int[] iconResIDs = {
						DialogHelper.getPhoneIcon48(themeType),
						DialogHelper.getSdStorageIcon48(themeType)
					};

					if (AppSettings.getInstance().focusIndex == -1)
						AppSettings.getInstance().focusIndex = PreferenceStore.getInt3(ScrollableTabActivity.this, "fb_choosed_download_folder", 0);
					AutoDismissChoiceDialog.create(ScrollableTabActivity.this, title, items, iconResIDs, AppSettings.getInstance().focusIndex, new TaskWithExtras()
					{
						public void run(Object data)
						{
							Integer which = (Integer) data;
							handleResult(which);
						}

						public void handleResult(Integer which)
						{
							if (which != null && !isFinishing() && which >= 0 && which < paths.size())
							{
								// 선택한 저장장치를 기억한다.
								PreferenceStore.setInt(ScrollableTabActivity.this, "fb_choosed_download_folder", which);
								AppSettings.getInstance().focusIndex = which;

								String path = paths.get(which);
								callback.accept(path);
							}
						}
					});
					resultDir = null;
				}
				else if (exist1)  // dir0이 없는 경우  dir1로 대체
				{
					resultDir = dir1;
				}
			}
		}

		return resultDir;
	}

	/**
	 * Shows or hides the loadingPb progress bar.
	 */
	public void setLoading(boolean loading)
	{
		if (loading)
		{
			loadingProgress.setVisibility(View.VISIBLE);
		}
		else
		{
			loadingProgress.setVisibility(View.GONE);
		}
	}

	public void showStorageDialog(List<StorageLocation> locations)
	{
		// dismissStorageDialog also builds a new detailDialog, so detailDialog is never null
		// further down in this method.
		dismissStorageDialog();

		BitmapDrawable usbmdrawable=null;
		BitmapDrawable sdcardmdrawable=null;
		BitmapDrawable gphonemdrawable=null;
		try
		{
			// Icon loading failures are logged and leave the drawables null, and the items are
			// still built.
			int themeType;
			if (isDarkTheme)
				themeType = 2;
			else
				themeType = 0;
			usbmdrawable=(BitmapDrawable)getResources().getDrawable(DialogHelper.getUsbIcon(themeType));
			sdcardmdrawable=(BitmapDrawable)getResources().getDrawable(DialogHelper.getPhoneIcon72(themeType));
			gphonemdrawable=(BitmapDrawable)getResources().getDrawable(DialogHelper.getSdStorageIcon(themeType));
		}
		catch (Exception e)
		{
			ErrorLogger.logError(e);
		}

		ArrayList<DialogItem> items = new ArrayList<>();
		// Each DialogItem keeps its index in locations. OTG_STORAGE_POPUP entries get no item, but
		// storageList keeps every location, so a chosen index still points at the right entry.
		for (int i = 0; i < locations.size(); i++)
		{
			StorageLocation location = locations.get(i);
			if (StorageLocation.StorageType.INNER_STORAGE == location.type)
				items.add(new DialogItem(i, location.name, getString(R.string.internal_sdcard), location.label, sdcardmdrawable, null));
			else if (StorageLocation.StorageType.EXTERNAL_STORAGE == location.type)
				items.add(new DialogItem(i, location.name, getString(R.string.external_stroage), location.label, gphonemdrawable, null));
			else if (StorageLocation.StorageType.OTG_STORAGE == location.type)
				items.add(new DialogItem(i, location.name, "OTG", location.label, usbmdrawable, null));
		}

		// The locations are copied because the caller, LoadFoldersTask, clears its list right
		// after this returns. Without the copy the selection callback would find an empty list.
		if(storageList == null)
			storageList = new ArrayList<>();
		else
			storageList.clear();
		storageList.addAll(locations);

		detailDialog.setCallback(driveSelectCallback);
		detailDialog.setItems(items);
		detailDialog.setTag(null);
		detailDialog.scrollToTop();
		detailDialog.show();
	}

	/**
	 * Dismisses any open storage dialog, creates the shared selection callback the first time, and
	 * always builds a new dialog. requestFeature has to run here, before the dialog's content is
	 * set, or Android throws.
	 */
	private void dismissStorageDialog()
	{
		try
		{
			if (detailDialog != null)
				detailDialog.dismiss();
		}
		catch (Exception e)
		{
			ErrorLogger.logError(e);
		}

		if(driveSelectCallback == null)
		{
			driveSelectCallback = new TaskWithExtras() {
				@Override
				public void run(Object data) {
					Integer index = (Integer) data;
					handleResult(index);
				}

				public void handleResult(Integer which) {
					if (which != null) {
						File target = null;
						try {
							// The index is bounds-checked against storageList. The OTG popup entry
							// has an empty path and is ignored, and other entries are opened only
							// if they exist as directories.
							if (storageList != null && storageList.size() > which) {
								StorageLocation item = storageList.get(which);
								if (item.type == StorageLocation.StorageType.OTG_STORAGE_POPUP)
									return;
								target = new File(item.path);
							}
							if (target != null && target.exists() && target.isDirectory())
								openFolder(target);
						} catch (Exception e) {
							ErrorLogger.logError(e);
						}
					}
				}
			};
		}

		detailDialog = new SystemNewDetailDialog(this, driveSelectCallback);
		detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}
	
	public void showTutorial()
	{
		// Starts the sequence only on Lollipop or later, when it has not fired before, is not
		// already running, and no marker file under StoragePaths.checkDir records it.
		if(FileIntentHelper.isLollipopOrLater() && !uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence.hasFired(ScrollableTabActivity.this, "SHOWCASE_SCROLLMAIN_TOOLBAR") && showcaseView == null && !uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence.hasMarkerFile(this, StoragePaths.checkDir, ".scrollMainTutorial" ,"SHOWCASE_SCROLLMAIN_TOOLBAR"))
		{
			ShowcaseConfig config = new ShowcaseConfig();
			config.setDelay(300L);
			config.setDismissTextColor(ColorUtils.getThemeAccentColor(ScrollableTabActivity.this));

			showcaseView = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(this, "SHOWCASE_SCROLLMAIN_TOOLBAR");
			showcaseView.setConfig(config);

			// Eleven steps follow in toolbar order. Each one puts the tooltip name in quotes on
			// the first line and its explanation on the next.
			showcaseView.addSequenceItem(toolbarLayout.explorerButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_explorer), getString(R.string.tooltip_explorer_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			showcaseView.addSequenceItem(toolbarLayout.searchButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_search), getString(R.string.tooltip_search_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			showcaseView.addSequenceItem(toolbarLayout.historyButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_history), getString(R.string.tooltip_history_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			showcaseView.addSequenceItem(toolbarLayout.checkButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_select_mode), getString(R.string.tooltip_select_mode_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			showcaseView.addSequenceItem(toolbarLayout.refreshButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_refresh), getString(R.string.tooltip_refresh_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			showcaseView.addSequenceItem(toolbarLayout.sortButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_sort), getString(R.string.tooltip_sort_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			showcaseView.addSequenceItem(toolbarLayout.deleteButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_delete), getString(R.string.tooltip_delete_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			showcaseView.addSequenceItem(toolbarLayout.createFolderButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_create_folder), getString(R.string.tooltip_create_folder_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			showcaseView.addSequenceItem(toolbarLayout.systemButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_system_info), getString(R.string.tooltip_system_info_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			showcaseView.addSequenceItem(toolbarLayout.mediaScanButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_media_scan), getString(R.string.tooltip_media_scan_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			showcaseView.addSequenceItem(toolbarLayout.clearCacheButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_clear_cache), getString(R.string.tooltip_clear_cache_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);

			showcaseView.setOnItemDismissedListener(new ShowcaseListener2());
			showcaseView.start();
		}
	}
	
	/**
	 * Returns true only when a running sequence was dismissed here, which tells the caller whether
	 * anything was closed. The field is cleared so showTutorial could start again.
	 */
	public boolean dismissTutorial()
	{
		if (showcaseView != null && !showcaseView.isFinished())
		{
			showcaseView.dismiss();
			showcaseView = null;
			return true;
		}
		return false;
	}

	/**
	 * Scans storage volumes off the UI thread behind a cancelable progress dialog and hands the
	 * list to showStorageDialog. Cancellation is tracked by its own cancelled flag, by the task's
	 * cancel state and by the activity finishing. Any of these stops the work at the next check
	 * and suppresses the dialog.
	 */
	class LoadFoldersTask extends CommonTask
	{
		private ProgressDialog progressDialog;
		private boolean cancelled = false;
		private List<StorageLocation> folders = new ArrayList<>();

		@Override
		protected Object doInBackground(Object[] params)
		{
			// The array passed from loadSdCardFolders is a Void[], so the cast holds.
			return collectStorages((Void[])params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// collectStorages always returns null, and the results travel through the folders
			// field.
			finishLoading((Void)result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			progressDialog = ProgressDialogs.showProgressDialog(ScrollableTabActivity.this, "", getString(R.string.msg_wait_a_moment));
			progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// A cancel that arrives while the activity is finishing is ignored.
					if (isFinishing()) return;
					cancelLoading();
				}
			});
		}

		protected Void collectStorages(Void... params)
		{
			if (isAborted())
				return null;

			try
			{
				File externalDir;
				Vector<File> extSdcardFiles = new Vector<>();
				Vector<File> extOTGcardFiles = new Vector<>();

				// The volume cache is refreshed before the lists are read, and then the abort flag
				// is checked again because the refresh may take some time.
				DeviceInfo.refreshVolumeCache();
				if (isAborted())
					return null;

				// append SD card
				String outerExternalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
				// Selected files are listed as external SD entries, except the one whose path
				// equals the primary storage root, which is already listed as internal.
				for (int i = 0; i < AppSettings.selectedFiles.size(); i++)
				{
					File file = AppSettings.selectedFiles.get(i);
					if (!outerExternalDir.equals(file.getAbsolutePath()))
					{
						extSdcardFiles.add(file);
					}
				}

				// Every entry in AppSettings.storageRoots becomes an OTG candidate, and
				// readability is checked later.
				for (File file : AppSettings.storageRoots)
				{
					extOTGcardFiles.add(file);
				}

				// Two decimal places are kept, so 37.5 is shown as "37.50".
				DecimalFormat df = new DecimalFormat("##0.00");

				// -1 marks a value as unknown. The checks below skip the percentage or the whole
				// size label when values stay unknown.
				long total=-1;
				long freeSpace=-1;
				long usedSpace=-1;
				double percentage=-1;
				String fullSize = "";

				// Internal Storage
				externalDir = Environment.getExternalStorageDirectory();
				total = DeviceInfo.externalTotalBytes();
				freeSpace = DeviceInfo.externalFreeBytes();

				// compute available % size
				if (total!=-1 && freeSpace!=-1)
				{
					usedSpace = total-freeSpace;
					percentage = (double) usedSpace / total * 100;
				}

				// Disk full %
				if (-1 == total || total < 0)
				{
				}
				else
				{
					// If free is unknown while total is known, used stays -1 and is clamped to 0
					// here. Percentage then also stays -1, so only "(0 B/total)"-style sizes are
					// shown.
					if (usedSpace < 0)
						usedSpace = 0;
					fullSize = "(" + Formatter.formatFileSize(ScrollableTabActivity.this, usedSpace) + "/" + Formatter.formatFileSize(ScrollableTabActivity.this, total) + ")";
					if (percentage >= 0)
						fullSize += ", " + getString(R.string.used) + ":" + df.format(percentage) + "%";
				}
				// The internal storage entry is added first, so it is the first item of the
				// dialog.
				folders.add(new StorageLocation(StorageLocation.StorageType.INNER_STORAGE, externalDir.getName(), externalDir.getAbsolutePath(), fullSize));

				// extSdcardFiles
				for (File file : extSdcardFiles)
				{
					// The values are reset for every volume so that one drive's figures cannot
					// carry over to the next.
					usedSpace=-1;
					percentage=-1;
					fullSize = "";

					total = DeviceInfo.totalBytes(file);
					freeSpace = DeviceInfo.freeBytes(file);

					// compute available % size
					if (total!=-1 && freeSpace!=-1)
					{
						usedSpace = total-freeSpace;
						percentage = (double) usedSpace / total * 100;
					}

					// Disk full %
					if (-1 == total || total < 0)
					{
					}
					else
					{
						if (usedSpace < 0)
							usedSpace = 0;
						fullSize = "(" + Formatter.formatFileSize(ScrollableTabActivity.this, usedSpace) + "/" + Formatter.formatFileSize(ScrollableTabActivity.this, total) + ")";
						if (percentage >= 0)
							fullSize += ", " + getString(R.string.used) + ":" + df.format(percentage) + "%";
					}
					folders.add(new StorageLocation(StorageLocation.StorageType.EXTERNAL_STORAGE, file.getName(), file.getAbsolutePath(), fullSize));
				}

				// ExternalOTGcardFiles
				if (extOTGcardFiles.size() > 0) // otg
				{
					// From Honeycomb MR1 on, readable OTG directories are listed with their sizes.
					// The popup entry is added whenever any OTG root exists, whatever the API
					// level.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
					{
						for (File file : extOTGcardFiles)
						{
							if (file.isDirectory() && file.canRead())
							{
								usedSpace=-1;
								percentage=-1;
								fullSize = "";

								total = DeviceInfo.totalBytes(file);
								freeSpace = DeviceInfo.freeBytes(file);
								// compute available % size
								if (total!=-1 && freeSpace!=-1)
								{
									usedSpace = total-freeSpace;
									percentage = (double) usedSpace / total * 100;
								}

								// Disk full %
								if (-1 == total || total < 0)
								{
								}
								else
								{
									if (usedSpace < 0)
										usedSpace = 0;
									fullSize = "(" + Formatter.formatFileSize(ScrollableTabActivity.this, usedSpace) + "/" + Formatter.formatFileSize(ScrollableTabActivity.this, total) + ")";
									if (percentage >= 0)
										fullSize += ", " + getString(R.string.used) + ":" + df.format(percentage) + "%";
								}
								folders.add(new StorageLocation(StorageLocation.StorageType.OTG_STORAGE, file.getName(), file.getAbsolutePath(), fullSize));
							}
						}
					}

					String otgName = getString(R.string.otg_other_drives);
					folders.add(new StorageLocation(StorageLocation.StorageType.OTG_STORAGE_POPUP, otgName, "",""));
				}
			}
			catch (Exception e)
			{
				ErrorLogger.logError(e);
			}

			return null;
		}

		protected void finishLoading(Void result)
		{
			// The progress dialog is dismissed even when the task was aborted. After that an
			// aborted task shows nothing.
			super.onPostExecute(result);

			try
			{
				if (progressDialog != null)
				{
					if (progressDialog.isShowing())
						progressDialog.dismiss();
				}
			}
			catch (Exception e)
			{
				ErrorLogger.logError(e);
			}

			if (isAborted())
				return;

			if (folders.size() > 0)
			{
				showStorageDialog(folders);
				// Clearing is fine because showStorageDialog has already copied the list into
				// storageList.
				folders.clear();
			}
		}

		/**
		 * True once cancelLoading ran, the task was cancelled, or the activity is finishing.
		 */
		private boolean isAborted()
		{
			return cancelled || isCancelled() || isFinishing();
		}

		/**
		 * Only the first call takes effect. cancel(false) does not interrupt the background
		 * thread, so collectStorages stops at its next isAborted check.
		 */
		public void cancelLoading()
		{
			if (!cancelled)
			{
				cancelled = true;

				cancel(false);
				try
				{
					if (progressDialog != null)
					{
						if (progressDialog.isShowing())
							progressDialog.dismiss();
					}
				}
				catch (Exception e)
				{
					ErrorLogger.logError(e);
				}
			}
		}
	}

	/**
	 * Pager view BaseAdapter
	 */
	private class TabPagerAdapter extends PagerAdapter implements View.OnClickListener
	{
		private LayoutInflater inflater;

		public TabPagerAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return 3;
		}

		@SuppressWarnings("deprecation")
		@Override
		public Object instantiateItem(View view, int position)
		{
			View v = null;
			if (position == 0)
			{
				if (leftWingView == null)
				{
					if (isDarkTheme)
						v = inflater.inflate(R.layout.scrollable_tabact_leftwing_light, null);
					else
						v = inflater.inflate(R.layout.scrollable_tabact_leftwing, null);
					((TextView)v.findViewById(R.id.favoriateTv)).setOnClickListener(this);
					((TextView)v.findViewById(R.id.systemFolderTv)).setOnClickListener(this);
					((ImageView)v.findViewById(R.id.favoriateSettingIv)).setOnClickListener(this);
					((TextView)v.findViewById(R.id.downloadTv)).setOnClickListener(this);
					((TextView)v.findViewById(R.id.photoTv)).setOnClickListener(this);
					((TextView)v.findViewById(R.id.sdcardTv)).setOnClickListener(this);
					((TextView)v.findViewById(R.id.toolsTv)).setOnClickListener(this);
					((TextView)v.findViewById(R.id.recyclebinTv)).setOnClickListener(this);
					TextView hiddenTv = (TextView)v.findViewById(R.id.hiddenZonTv);
					hiddenTv.setOnClickListener(this);
					treeSwitcher = (ViewSwitcher)v.findViewById(R.id.treeSwitcher);
					// The switcher starts at the stored startPage. Clicking the matching header
					// below runs setLeftWingMode, which styles the headers and stores the choice
					// again, so the header views and colours must be found before performClick.
					treeSwitcher.setDisplayedChild(AppSettings.getInstance().startPage);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						hiddenTv.setVisibility(View.GONE);

					shortcutLayout = (ViewGroup)v.findViewById(R.id.shortcutLayout);
					shortcutTv = (TextView)v.findViewById(R.id.shortcutTv);

					shortcutBarView = v.findViewById(R.id.shortcutBarView);

					folderTreeLayout = (ViewGroup)v.findViewById(R.id.folderTreeLayout);
					folderTreeTv = (TextView)v.findViewById(R.id.folderTreeTv);
					folderTreeBarView = v.findViewById(R.id.folderTreeView);

					defaultTextColors = shortcutTv.getTextColors();
					highlightColor = ColorUtils.getThemeAccentColor(ScrollableTabActivity.this);
					shortcutLayout.setOnClickListener(this);
					folderTreeLayout.setOnClickListener(this);
					if (AppSettings.getInstance().startPage == 0)
						shortcutLayout.performClick();
					else
						folderTreeLayout.performClick();

					// The folder tree starts at the current FileBrowserActivity's directory if
					// there is one, and otherwise at the external storage root.
					String startFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
					try
					{
						Activity act = getCurrentActivity();
						if (act != null && act instanceof FileBrowserActivity)
						{
							FileBrowserActivity fileAct = (FileBrowserActivity)act;
							if (fileAct.currentDir != null)
								startFolder = fileAct.currentDir.getAbsolutePath();
						}
					}
					catch (Exception e)
					{
						ErrorLogger.logError(e);
					}
					folderTreeController = new FolderTreeTab(ScrollableTabActivity.this, (ViewGroup)v, startFolder, isDarkTheme);

					leftWingView = v;
				}
				else
				{
					v = leftWingView;
				}
			}
			else if (position == 1)
			{
				// Page 1 is whatever switchTab last set as currentTabView.
				v = currentTabView;
			}
			else if (position == 2)
			{
				if (rightWingView == null)
				{
					if (isDarkTheme)
						v = inflater.inflate(R.layout.scrollable_tabact_rightwing_light, null);
					else
						v = inflater.inflate(R.layout.scrollable_tabact_rightwing, null);
					rightTreeSwitcher = (ViewSwitcher)v.findViewById(R.id.treeSwitcher);
					// The same start-up sequence as the left panel, driven by
					// AppSettings.zoomLevel and setRightWingMode.
					rightTreeSwitcher.setDisplayedChild(AppSettings.getInstance().zoomLevel);

					recentFolderLayout = (ViewGroup)v.findViewById(R.id.recentFolderLayout);
					recentFolderTv = (TextView)v.findViewById(R.id.recentFolderTv);
					recentFolderBarView = v.findViewById(R.id.recentFolderBarView);

					utilityLayout = (ViewGroup)v.findViewById(R.id.utilityLayout);
					utilityTv = (TextView)v.findViewById(R.id.utilityTv);
					utilityBarView = v.findViewById(R.id.utilityBarView);

					recentFolderLayout.setOnClickListener(this);
					utilityLayout.setOnClickListener(this);

					if (AppSettings.getInstance().zoomLevel == 0)
						recentFolderLayout.performClick();
					else
						utilityLayout.performClick();

					((TextView)v.findViewById(R.id.installedAppTv)).setOnClickListener(this);
					((TextView)v.findViewById(R.id.ftpClientTv)).setOnClickListener(this);
					((TextView)v.findViewById(R.id.ftpServerTv)).setOnClickListener(this);
					((TextView)v.findViewById(R.id.httpServerTv)).setOnClickListener(this);
					TextView taskKillerTv = (TextView)v.findViewById(R.id.taskKillerTv);
					taskKillerTv.setOnClickListener(this);
					// The task killer entry is hidden on Marshmallow and later.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						taskKillerTv.setVisibility(View.GONE);
					((TextView)v.findViewById(R.id.sdcardStatusTv)).setOnClickListener(this);
					((TextView)v.findViewById(R.id.defaultAppTv)).setOnClickListener(this);
					((TextView)v.findViewById(R.id.systemInfoTv)).setOnClickListener(this);

					rightWingController = new RecentFolderTab(ScrollableTabActivity.this, (ViewGroup)v, isDarkTheme);

					rightWingView = v;
				}
				else
				{
					v = rightWingView;
				}
			}

			((ViewPager)view).addView(v, 0);
			return v;
		}

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			// Cached panel views are removed from the pager here and added again on the next
			// instantiateItem. An IllegalArgumentException from the removal is logged instead of
			// being thrown.
			try
			{
				((ViewPager)container).removeView((View)object);
			}
			catch (IllegalArgumentException e)
			{
				ErrorLogger.logError(e);
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public void finishUpdate(View container)
		{
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		/**
		 * No pager state is saved, so the pages are rebuilt from the cached fields.
		 */
		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public void startUpdate(View container)
		{
		}

		// side pages take part of the screen width
		@Override
		public float getPageWidth(int position)
		{
			// In landscape a side panel takes 70% of the pager width, otherwise 80%, and page 1
			// always takes the full width. For example, on a 1080 px portrait screen a side panel
			// is 864 px wide.
			if (getScreenMode() == 2)
			{
				if (position == 0 || position == 2)
				{
					return (float)0.7;
				}
			}
			else
			{
				if (position == 0 || position == 2)
				{
					return (float)0.8;
				}
			}

			return 1;
		}

		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			if(id == R.id.favoriateTv)
			{
				showFavorites();
			}
			else if(id == R.id.systemFolderTv)
			{
				// Opens the file system root in the current browser child.
				File target = new File("/");
				openFolder(target);
			}
			else if(id == R.id.favoriateSettingIv)
			{
				Intent intent = new Intent(ScrollableTabActivity.this, FavoriteActivity.class);
				startActivity(intent);
			}
			else if(id == R.id.downloadTv)
			{
				openDownloads();
			}
			else if(id == R.id.photoTv)
			{
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM";
				File dcimDir = new File(path);
				// A null result means the choice dialog is open and its callback will open the
				// folder.
				dcimDir = chooseDcimFolder(dcimDir,new ResultCallback<String>()
				{
					public void accept(String data)
					{
						File selDir = new File(data);
						openFolder(selDir);
					}
				});
				if (dcimDir != null)
				{
					File target = dcimDir;
					openFolder(target);
				}
			}
			else if(id == R.id.sdcardTv)
			{
				loadSdCardFolders();
			}
			else if(id == R.id.toolsTv)
			{
				showToolsMenu();
			}
			else if(id == R.id.installedAppTv)
			{
				// ApplicationManager
				Intent intent = new Intent(ScrollableTabActivity.this, ApplicationManager.class);
				startActivity(intent);
			}
			else if (id == R.id.ftpClientTv)
			{
				// FtpSelectServerActivity
				Intent intent = new Intent(ScrollableTabActivity.this, FtpSelectServerActivity.class);
				startActivity(intent);
			}
			else if (id == R.id.ftpServerTv)
			{
				// FTPServerControlActivity
				Intent intent = new Intent(ScrollableTabActivity.this, FTPServerControlActivity.class);
				startActivity(intent);
			}
			else if (id == R.id.httpServerTv)
			{
				// HttpServerActivity
				Intent intent = new Intent(ScrollableTabActivity.this, HttpServerActivity.class);
				startActivity(intent);
			}
			else if (id == R.id.taskKillerTv)
			{
				// ProcessManager
				Intent intent = new Intent(ScrollableTabActivity.this, ProcessManager.class);
				startActivity(intent);
			}
			else if (id == R.id.sdcardStatusTv)
			{
				// SDCardStatusActivity
				Intent intent = new Intent(ScrollableTabActivity.this, SDCardStatusActivity.class);
				startActivity(intent);
			}
			else if (id == R.id.defaultAppTv)
			{
				// DefaultAppTabActivity
				Intent intent = new Intent(ScrollableTabActivity.this, DefaultAppTabActivity.class);
				startActivity(intent);
			}
			else if (id == R.id.systemInfoTv)
			{
				// SystemInfoAct
				Intent intent = new Intent(ScrollableTabActivity.this, SystemInfoAct.class);
				startActivity(intent);
			}
			else if (id == R.id.recyclebinTv)
			{
				Intent intent = new Intent(ScrollableTabActivity.this, RecycleBinActivity.class);
				startActivity(intent);
			}
			else if (id == R.id.hiddenZonTv)
			{
				// With a stored password the hidden area opens at once. Otherwise a confirmation
				// leads to SetupPasswordActivity with request code 200, whose result
				// onActivityResult handles.
				if (PasswordStore.getInstance().hasPassword())
				{
					Intent intent = new Intent(ScrollableTabActivity.this, HiddenZoneActivity.class);
					startActivity(intent);
				}
				else
				{
					String title = getString(R.string.hidden_cabinet);
					String body = String.format(getString(R.string.hidden_zone_require_pincode), getString(R.string.hidden_cabinet));
					DialogHelper.showConfirmDialog(ScrollableTabActivity.this, title, body, new TaskWithExtras()
					{
						@Override
						public void run(Object data)
						{
							if (!isFinishing())
								startActivityForResult(new Intent(ScrollableTabActivity.this, SetupPasswordActivity.class), 200);
						}
					});
				}
			}
			else if (id == R.id.shortcutLayout)
			{
				// A NullPointerException while switching modes is logged so a click on a partly
				// built panel cannot crash the activity.
				try
				{
					setLeftWingMode(true);
				}
				catch (NullPointerException ne)
				{
					ErrorLogger.logError(ne);
				}
			}
			else if (id == R.id.folderTreeLayout)
			{
				try
				{
					setLeftWingMode(false);
				}
				catch (NullPointerException ne)
				{
					ErrorLogger.logError(ne);
				}

			}
			else if (id == R.id.recentFolderLayout)
			{
				try
				{
					setRightWingMode(true);
				}
				catch (NullPointerException ne)
				{
					ErrorLogger.logError(ne);
				}
			}
			else if (id == R.id.utilityLayout)
			{
				try
				{
					setRightWingMode(false);
				}
				catch (NullPointerException ne)
				{
					ErrorLogger.logError(ne);
				}
			}
		}

		/**
		 * Highlights the chosen header and shows its bar, dims the other one, and switches the
		 * panel. The choice is written to AppSettings.startPage and persisted as
		 * "pref_leftwing_display_type". Nothing happens until the left panel exists.
		 */
		private void setLeftWingMode(boolean mode)
		{
			// mode
			// true  - shortcut
			// false - folderTree

			if (treeSwitcher != null)
			{
				if (mode)
				{
					shortcutTv.setTextColor(highlightColor);
					shortcutBarView.setVisibility(View.VISIBLE);

					folderTreeTv.setTextColor(defaultTextColors);
					folderTreeBarView.setVisibility(View.INVISIBLE);

					treeSwitcher.setDisplayedChild(0);
					AppSettings.getInstance().startPage = 0;
					PreferenceStore.setInt(ScrollableTabActivity.this, "pref_leftwing_display_type", 0);
				}
				else
				{
					shortcutTv.setTextColor(defaultTextColors);
					shortcutBarView.setVisibility(View.INVISIBLE);

					folderTreeTv.setTextColor(highlightColor);
					folderTreeBarView.setVisibility(View.VISIBLE);

					treeSwitcher.setDisplayedChild(1);
					AppSettings.getInstance().startPage = 1;
					PreferenceStore.setInt(ScrollableTabActivity.this, "pref_leftwing_display_type", 1);
				}
			}
		}

		/**
		 * Works like setLeftWingMode for the right panel and persists the choice as
		 * "pref_righttwing_display_type". It also returns early when the recent-folder header
		 * views are missing. Choosing the recent list scrolls it to the top and reloads it when
		 * RecentFolderTab.refreshing is set.
		 */
		private void setRightWingMode(boolean mode)
		{
			// mode
			// true - recentFolder view
			// false - utility view

			if (rightTreeSwitcher != null)
			{
				if( recentFolderTv == null || recentFolderBarView == null)
					return;

				if (mode)
				{
					recentFolderTv.setTextColor(highlightColor);
					recentFolderBarView.setVisibility(View.VISIBLE);

					utilityTv.setTextColor(defaultTextColors);
					utilityBarView.setVisibility(View.INVISIBLE);

					rightTreeSwitcher.setDisplayedChild(0);
					AppSettings.getInstance().zoomLevel = 0;
					PreferenceStore.setInt(ScrollableTabActivity.this, "pref_righttwing_display_type", 0);

					if (rightWingController != null)
					{
						rightWingController.getListView().setSelection(0);
						if (RecentFolderTab.refreshing)
							rightWingController.loadRecentFolders();
					}
				}
				else
				{
					// defaultTextColors is null until the left panel has been built, so the reset
					// is skipped in that case.
					if (defaultTextColors != null)
						recentFolderTv.setTextColor(defaultTextColors);
					recentFolderBarView.setVisibility(View.INVISIBLE);

					utilityTv.setTextColor(highlightColor);
					utilityBarView.setVisibility(View.VISIBLE);

					rightTreeSwitcher.setDisplayedChild(1);
					AppSettings.getInstance().zoomLevel = 1;
					PreferenceStore.setInt(ScrollableTabActivity.this, "pref_righttwing_display_type", 1);
				}
			}
		}
	}
}
