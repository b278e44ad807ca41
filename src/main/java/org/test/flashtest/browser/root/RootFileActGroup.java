/*
 * Hosts the root file browser activity inside an ActivityGroup and shows it in a two-page
 * ViewPager. Page 0 is a folder panel built lazily by RootPagerAdapter, and page 1 is the window
 * of the embedded RootFileBrowserAct. onCreate binds views, registers the tab 10 intent, and calls
 * setupToolbar, which wires the toolbar listeners and starts the embedded activity through
 * showActivity. Only after that does setupPager install the adapter, so page 1's view exists when
 * it is first needed. A banner ad is loaded last. Menu, key and back events, as well as toolbar
 * tabs 11 to 17, are forwarded to the current embedded activity. The arrows beside the bottom bar
 * track its scroll position.
 */
package org.test.flashtest.browser.root;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.browser.control.CustomViewPager;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.NetworkState;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.util.FileIntentHelper;

/**
 * Covers the deprecated ActivityGroup, LocalActivityManager and Display size APIs used throughout
 * the class.
 */
@SuppressWarnings("deprecation")
public class RootFileActGroup extends ActivityGroup {
	private LocalActivityManager activityManager;
	private CustomViewPager viewPager;
	private HorizontalScrollView bottomBar;
	private RootToolbarLayout toolbar;
	private TextView infoText;

	/**
	 * Keyed by tab id. Only key 10 is filled, by initRootTab, and setupToolbar passes its title to
	 * LocalActivityManager as the embedded activity's id.
	 */
	protected HashMap<Integer, Intent> intents;
	protected HashMap<Integer, String> titles;

	/**
	 * Folder panel page, inflated on the first instantiateItem call for page 0 and reused on later
	 * calls.
	 */
	private View leftWing;
	/**
	 * Decor view of the embedded activity, set by showActivity and used as page 1.
	 */
	private View rightWing;

	/**
	 * Null until page 0 has been instantiated, so updateFolderPanel and onDestroy skip it before
	 * then.
	 */
	private RootFileView folderPanel;
	private ImageView leftArrow, rightArrow;
	
	private RootPagerAdapter pagerAdapter;
	
	/**
	 * Time of the last toolbar click that was accepted, used for the 500 ms debounce in
	 * setupToolbar.
	 */
	private long _mLastTouchTime = 0;

	private CircleButton fab;

	private ProgressBar loadingBar;

	private AtomicBoolean busy = new AtomicBoolean(false);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme and the window feature are set before super.onCreate and setContentView,
		// because the window feature must be requested before the content view is set.
		if (AppSettings.getInstance().clickCount == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		activityManager = getLocalActivityManager();
		setContentView(R.layout.root_file_actgrp);

		bindViews();

		intents = new HashMap<Integer, Intent>();
		titles = new HashMap<Integer, String>();
		initRootTab();

		setupPager();
		
		// Catches Throwable, not only Exception, so that errors raised from the ads library do not
		// abort onCreate.
		try {

			loadAd();
		} catch (Throwable e) {
			ErrorLogger.logError(e);
		}

		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}

	private void bindViews() {
		viewPager = (CustomViewPager) findViewById(R.id.viewPager);
		bottomBar = (HorizontalScrollView) findViewById(R.id.bottomBar);
		toolbar = (RootToolbarLayout) findViewById(R.id.toolbarLayout);
		infoText = (TextView) findViewById(R.id.rightToolbarInfo);

		leftArrow = (ImageView) findViewById(R.id.leftArrowview);
		rightArrow = (ImageView) findViewById(R.id.rightArrowview);


		fab = (CircleButton) findViewById(R.id.fab);

		loadingBar = (ProgressBar) findViewById(R.id.loadingPb);

		// Returns false, so the scroll view still scrolls. The arrows are recalculated only when
		// the finger lifts or the gesture is cancelled.
		bottomBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							break;
						case MotionEvent.ACTION_MOVE:
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							updateArrows();
							break;
					}
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}

				return false;
			}
		});

		fab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the menu of the embedded activity. An AppCompatActivity gets a menu key
				// event through ViewUtil, and any other activity gets openOptionsMenu.
				Activity act = getLocalActivityManager().getCurrentActivity();
				if(act != null) {
					if(act instanceof AppCompatActivity) {
						ViewUtil.sendMenuKeyEvent((AppCompatActivity) act);
					} else {
						act.openOptionsMenu();
					}
				}
			}
		});
	}

	private void initRootTab() {
		if(getIntent() != null) {
		}
			//トップページ (tab 10: root browser)
			Intent intent = new Intent(this, RootFileBrowserAct.class);

			// Tab id 10 is the key that setupToolbar later reads to start the browser activity.
			intents.put(10, intent);
			titles.put(10, getString(R.string.pref_fb_root_explorer));


		// setupToolbar also starts the embedded activity, which sets rightWing before setupPager
		// runs.
		setupToolbar();
	}

	private void setupPager() {
		pagerAdapter = new RootPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		// Opens on page 1, the browser, with the folder panel to its left on page 0.
		viewPager.setCurrentItem(1, false);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(final int position) {
			}
		});
	}

	private void loadAd() {
		//adviewの表示
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.adLayout);
		final int networkType = NetworkState.getInstance().getNetworkType(this);
		// The ad area is hidden when the network type is 0 or -1, or when isGingerbreadOrLater
		// returns false.
		if (networkType == 0 || networkType == -1 || !FileIntentHelper.isGingerbreadOrLater()) {
			adLayout.setVisibility(View.GONE);
		} else {
			adLayout.setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.selfAdIv)).setVisibility(View.VISIBLE);
			try {
				// Create the adView.
				AdView adView = new AdView(this);
				adView.setAdSize(AdSize.SMART_BANNER);
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

				adView.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);

						try {
							((ImageView) findViewById(R.id.selfAdIv)).setVisibility(View.VISIBLE);
						} catch (Exception e) {
							ErrorLogger.logError(e);
						}
					}

					@Override
					public void onAdLeftApplication() {
						super.onAdLeftApplication();
					}

					@Override
					public void onAdOpened() {
						super.onAdOpened();
					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						try {
							((ImageView) findViewById(R.id.selfAdIv)).setVisibility(View.INVISIBLE);
						} catch (Exception e) {
							ErrorLogger.logError(e);
						}
					}
				});

				// Add the AdView to the view hierarchy. The view will have no size
				// until the ad is loaded.
				adLayout.addView(adView);

				// Create an ad request.
				AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

				// Start loading the ad in the background.
				AdRequest adRequest = adRequestBuilder.build();
				adView.loadAd(adRequest);
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}

		}
	}

	@Override
	public void onResume() {
		try {
			// Only super.onResume is guarded, so updateArrows still runs if it throws.
			super.onResume();
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
		updateArrows();
	}

	@Override
	protected void onDestroy() {
		if (folderPanel != null) {
			// Stops the folder panel's loader before the group is torn down.
			folderPanel.stopLoader();
		}
		super.onDestroy();
	}
	
	private void updateArrows()
	{
		int orientation = getWindowManager().getDefaultDisplay().getOrientation();
		Display display = getWindowManager().getDefaultDisplay();
		// Derived from display size: equal sides give square, width less than height gives
		// portrait, anything else landscape. For example, 1920 by 1080 is landscape.
		int screenMode = display.getWidth() == display.getHeight() ? Configuration.ORIENTATION_SQUARE : display.getWidth() < display.getHeight() ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		// Both arrows are hidden in landscape.
		if (screenMode == Configuration.ORIENTATION_LANDSCAPE) {
			leftArrow.setVisibility(View.GONE);
			rightArrow.setVisibility(View.GONE);
		} else {
			int left = bottomBar.getScrollX();
			int top = bottomBar.getScrollY();
			ErrorLogger.debug("Zipper","left=" + left + ",top=" + top);
			// In the other modes, scrollX picks the arrows: 0 or less shows only the right one, 1
			// to 179 shows both, and 180 or more shows only the left one.
			if (left <= 0) {
				leftArrow.setVisibility(View.GONE);
				rightArrow.setVisibility(View.VISIBLE);
			} else {
				leftArrow.setVisibility(View.VISIBLE);

				if (left >= 180) {
					rightArrow.setVisibility(View.GONE);
				} else {
					rightArrow.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	

	// tab ids: 11 explorer, 12 select mode, 13 refresh, 14 sort, 15 delete, 16 create folder, 17 create file
	public void setupToolbar() {
		toolbar.setOnTabClickListener(new RootToolbarLayout.OnTabClickListener() {
			@Override
			public void onTabClick(int tab) {
				// Ignores clicks less than 500 ms after the last accepted one, and only accepted
				// clicks move the timestamp. For example, with clicks at 1,000, 1,300 and 1,500
				// ms, the second is dropped and the third is accepted.
				long thisTime = System.currentTimeMillis();
				ErrorLogger.debug("Zipper","thisTime - mLastTouchTime=" + (thisTime - _mLastTouchTime));
				if (thisTime - _mLastTouchTime >= 500L) {
					_mLastTouchTime = thisTime;

					// Each tab acts only when the current embedded activity is a
					// RootFileBrowserAct; otherwise the click does nothing.
					if (tab == 14) {
						Activity cAct = activityManager.getCurrentActivity();
						if (cAct != null && cAct instanceof RootFileBrowserAct) {
							((RootFileBrowserAct) cAct).showSortDialog();
						}
					} else if (tab == 13) {
						Activity cAct = activityManager.getCurrentActivity();
						if (cAct != null && cAct instanceof RootFileBrowserAct) {
							((RootFileBrowserAct) cAct).refresh();
						}
					} else if (tab == 12) {
						Activity cAct = activityManager.getCurrentActivity();
						boolean show = false;
						if (cAct != null && cAct instanceof RootFileBrowserAct) {
							// The return value of toggleSelectMode sets the checked state of tab
							// 12.
							show = cAct instanceof RootFileBrowserAct && ((RootFileBrowserAct) cAct).toggleSelectMode();
							toolbar.setCheckButton(12, show);
						}
					} else if (tab == 16) {
						Activity cAct = activityManager.getCurrentActivity();
						if (cAct != null && cAct instanceof RootFileBrowserAct) {
							((RootFileBrowserAct) cAct).createFolder();
						}
					} else if (tab == 11) {
						Activity cAct = activityManager.getCurrentActivity();
                        if (cAct != null && cAct instanceof RootFileBrowserAct) {
                            ((RootFileBrowserAct) cAct).openExplorer();
                        }

					} else if (tab == 15) {
						Activity cAct = activityManager.getCurrentActivity();
						if (cAct != null && cAct instanceof RootFileBrowserAct) {
							((RootFileBrowserAct) cAct).deleteFiles(null);
						}
					} else if (tab == 17) {
						Activity cAct = activityManager.getCurrentActivity();
						if (cAct != null && cAct instanceof RootFileBrowserAct) {
							((RootFileBrowserAct) cAct).createFile();
						}
					}
				}
			}
		});
		// Shows a tooltip for the touched tab while it is pressed. Returns false, so the touch is
		// not consumed here.
		toolbar.setOnTabTouchListener(new RootToolbarLayout.OnTabTouchListener() {
			@Override
			public boolean onTabTouch(int tab, View v, MotionEvent event) {
				try {
					String info = "";
					if (tab == 14) {
						info = getString(R.string.tooltip_sort);
					} else if (tab == 13) {
						info = getString(R.string.tooltip_refresh);
					} else if (tab == 12) {
						info = getString(R.string.tooltip_select_mode);
					} else if (tab == 16) {
						info = getString(R.string.tooltip_create_folder);
					} else if (tab == 11) {
						info = getString(R.string.tooltip_explorer);
					}else if (tab == 15) {
						info = getString(R.string.tooltip_delete);
					} else if (tab == 17) {
						info = getString(R.string.tootltip_create_file);
					}
					// Any tab id not listed gives empty text, and the else branch below hides the
					// tooltip.
					infoText.setText(info);
					if (!TextUtils.isEmpty(info)) {
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
							case MotionEvent.ACTION_DOWN:
								ViewGroup.LayoutParams layoutParams = infoText.getLayoutParams();
								if (layoutParams instanceof RelativeLayout.LayoutParams) {
									int[] original = new int[2];
									v.getLocationOnScreen(original);
									float x1 = original[0];
									infoText.getLocationOnScreen(original);
									int width = infoText.getWidth();
									// When the tooltip's left edge is closer to the touched tab's
									// left edge than the tooltip's width, it would cover the tab,
									// so it moves to the other parent edge. For example, a tab at
									// x=40 with a 200-pixel tooltip at x=0 gives 40, which is
									// under 200, so the tooltip moves to the right.
									if (Math.abs(original[0] - x1) < width) {
										RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) layoutParams;
										if (rl.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0) {
											rl.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = RelativeLayout.TRUE;
											rl.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = 0;
										} else if (rl.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0) {
											rl.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = RelativeLayout.TRUE;
											rl.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = 0;
										}
										infoText.invalidate();
									}
								}
								infoText.setVisibility(View.VISIBLE);
								break;
							case MotionEvent.ACTION_UP:
								infoText.setVisibility(View.GONE);
								break;
							case MotionEvent.ACTION_CANCEL:
								infoText.setVisibility(View.GONE);
								break;
						}
					} else {
						infoText.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
				return false;
			}
		});
		// Starts the tab 10 activity only when both its intent and its title were registered.
		Intent intent = intents.get(10);
		String title = titles.get(10);
		if (intent != null && title != null) {
			showActivity(title, intent);
		}
	}
	
	public void showActivity(String id, Intent intent) {
		// The id is the tab title, and the returned window's decor view becomes page 1.
		Window window = activityManager.startActivity(id, intent);
		rightWing = window.getDecorView();
		// Setting the adapter again makes the pager rebuild its pages with the new rightWing, and
		// it then returns to page 1.
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(1, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt from the embedded activity each time it is prepared, so
		// it follows that activity's current state.
		menu.clear();
		return activityManager.getCurrentActivity().onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return activityManager.getCurrentActivity().onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return activityManager.getCurrentActivity().onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onBackPressed() {
		// Back, key up and key down are all handed to the current embedded activity, which then
		// decides what happens.
		activityManager.getCurrentActivity().onBackPressed();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return activityManager.getCurrentActivity().onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return activityManager.getCurrentActivity().onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (getLocalActivityManager().getCurrentActivity() != null) {
			Activity activity = getLocalActivityManager().getCurrentActivity();
			// Key events go to the embedded window's callback only when a RootFileBrowserAct with
			// a window callback is current. Otherwise the group handles them itself.
			if (activity != null && activity.getWindow() != null && activity.getWindow().getCallback() != null && activity instanceof RootFileBrowserAct) {
				return activity.getWindow().getCallback().dispatchKeyEvent(event);
			} else {
				return super.dispatchKeyEvent(event);
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateArrows();
	}

	/**
	 * Uses the same size rule as updateArrows. getPageWidth reads it.
	 */
	private int getScreenMode() {
		int orientation = getWindowManager().getDefaultDisplay().getOrientation();
		Display display = getWindowManager().getDefaultDisplay();
		int screenMode = display.getWidth() == display.getHeight() ? Configuration.ORIENTATION_SQUARE : display.getWidth() < display.getHeight() ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		return screenMode;
	}
	
	// インターフェース
	
	public void openPath(File path, boolean addHistory) {
		Activity cAct = getLocalActivityManager().getCurrentActivity();
		if (cAct != null && cAct instanceof RootFileBrowserAct) {
			((RootFileBrowserAct) cAct).openPath(path.getPath(), addHistory);
		}
	}

	// フォルダビュー
	
	public void updateFolderPanel(String path, boolean resetHistory) {
		if (folderPanel != null) {
			folderPanel.navigateTo(path, resetHistory);
		}
	}
	
	public void setToolbarTab(int what) {
		toolbar.selectTab(what);
	}
	
	/**
	 * Two pages: the lazily built folder panel at position 0, and the embedded activity's window
	 * at position 1.
	 */
	private class RootPagerAdapter extends PagerAdapter implements View.OnClickListener {
		private LayoutInflater inflater;
		
		public RootPagerAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount()
		{
			return 2;
		}
		
		@Override
		public Object instantiateItem(View collection, int position)
		{
			View view = null;
			if (position == 0) {
				if (leftWing == null) {
					view = inflater.inflate(R.layout.root_file_actgrp_leftwing, null);
					// The starting path is the embedded browser's currentPath when that is not
					// empty, and "/" otherwise, including when the lookup throws.
					String path = "/";
					try {
						Activity cAct = getLocalActivityManager().getCurrentActivity();
						if (cAct != null && cAct instanceof RootFileBrowserAct) {
							RootFileBrowserAct act = (RootFileBrowserAct) cAct;
							if (!TextUtils.isEmpty(act.currentPath)) {
								path = act.currentPath;
							} else {
								path = "/";
							}
						}
					}
					catch (Exception e) {
						ErrorLogger.logError(e);
					}
					// Created once, together with leftWing. Later calls reuse that view and do not
					// create a new RootFileView.
					folderPanel = new RootFileView(RootFileActGroup.this, (ViewGroup) view, path);
					leftWing = view;
				} else {
					view = leftWing;
				}
			} else if (position == 1) {
				view = rightWing;
			}
			((ViewPager) collection).addView(view, 0);
			return view;
		}
		
		@Override
		public float getPageWidth(int position)
		{
			int width = getScreenMode();
			// Side pages are narrower, 0.7 of the width in landscape and 0.8 otherwise, so part of
			// page 1 stays visible. Page 1 always takes the full width.
			if (width == Configuration.ORIENTATION_LANDSCAPE) {
				if (position == 0 || position == 2) {
					return 0.7F;
				} else {
					return 1.0F;
				}
			} else {
				if (position == 0 || position == 2) {
					return 0.8F;
				} else {
					return 1.0F;
				}
			}
		}
		
		@Override
		public void destroyItem(View collection, int position, Object view)
		{
			((ViewPager) collection).removeView((View) view);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public void onClick(View view)
		{

		}
		
		@Override
		public void finishUpdate(View container) {}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}
		
		/**
		 * Returns no state, so the pager's page state is not restored on recreation.
		 */
		@Override
		public Parcelable saveState() {return null;}
		
		@Override
		public void startUpdate(View container) {}
	}

	public void setLoading(boolean show) {
		// Shows the loading bar when show is true and removes it from the layout (GONE) when
		// false.
		if (show) {
			loadingBar.setVisibility(View.VISIBLE);
		} else {
			loadingBar.setVisibility(View.GONE);
		}
	}
}
