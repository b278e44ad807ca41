/*
 * Hosts an embedded FolderCompare activity as the middle page of a three-page pager, with
 * FolderTree panels for the left and right sides on pages 0 and 2. initRoots collects the
 * candidate roots from the selected files that still exist, plus "/". showPath maps a file to one
 * of those roots and stores the root and path for its side, reloading the panel if it already
 * exists. Page changes turn drag and drop in the compare lists on or off, and key events go to the
 * embedded compare activity. Panel creation and showPath synchronize on the activity, so they do
 * not interleave.
 */
package filecompare.app;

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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.io.File;
import java.util.ArrayList;

import fc.util.FilePaths;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.control.CustomViewPager;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;

public class FolderCompareWrapperAct extends ActivityGroup {
	
	private CustomViewPager viewPager;
	private FolderPagerAdapter pagerAdapter;
	
	/**
	 * The panels are created in instantiateItem and stay null until the pager builds pages 0 and
	 * 2, so every use checks them for null.
	 */
	private FolderTree leftPanel;
	private FolderTree rightPanel;
	/**
	 * leftRoot and rightRoot are written only by showPath, and instantiateItem calls equals on
	 * them, so showPath must have run for a side before the pager builds that side's page.
	 */
	private String leftRoot;
	private String rightRoot;
	private String leftPath;
	private String rightPath;
	
	/**
	 * The order is the selected files in their original order, then "/". showPath takes the first
	 * prefix match, so earlier entries win and "/" only catches paths that no other root covers.
	 */
	private ArrayList<String> rootPaths = new ArrayList<String>();
	
	//compare activity
	private LocalActivityManager localActivityManager;
	private View compareView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (AppSettings.getInstance().clickCount == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fc_main_wrapper_layout);
		
		localActivityManager = getLocalActivityManager();
		
		initRoots();

		//compare activity
		Intent newCmpActIntent = new Intent(this, FolderCompare.class);
		// The embedded compare activity runs under the id "FolderCompare", and its decor view is
		// reused as pager page 1 rather than being shown on its own.
		Window w = localActivityManager.startActivity("FolderCompare", newCmpActIntent);
		compareView = w.getDecorView();
		
		// bindViewPager has to run before setupPager, which uses viewPager.
		bindViewPager();
		setupPager();
	}

	private void bindViewPager() {
		viewPager = (CustomViewPager) findViewById(R.id.viewPager);
	}

	private void initRoots() {
		DeviceInfo.fillVolumeList();
		// Selected files that no longer exist are skipped, and each remaining file is turned into
		// a path string with FilePaths.toPath.
		for (int i = 0; i < AppSettings.selectedFiles.size(); i++) {
			if (AppSettings.selectedFiles.get(i).exists()) {
				rootPaths.add(FilePaths.toPath(AppSettings.selectedFiles.get(i)));
			}
		}
		// "/" is added only when no selected file already produced it, so the list holds one
		// catch-all root with no duplicate.
		if (!rootPaths.contains("/")) rootPaths.add("/");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (leftPanel != null) leftPanel.stopLoader();
		if (rightPanel != null) rightPanel.stopLoader();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key events are forwarded to the embedded FolderCompare window so that its own key
		// handling runs. When some other activity is current, or it has no window or callback, the
		// group handles the event itself.
		if (getLocalActivityManager().getCurrentActivity() != null) {
			Activity cur = getLocalActivityManager().getCurrentActivity();
			if (cur != null && cur.getWindow() != null && cur.getWindow().getCallback() != null && cur instanceof FolderCompare) {
				return cur.getWindow().getCallback().dispatchKeyEvent(event);
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentHelper.applyLocaleOverride((ContextWrapper)this);
	}

	/**
	 * Returns null when the current embedded activity is not a FolderCompare.
	 */
	public FolderCompare getCurrentCompare() {
		Activity act = getLocalActivityManager().getCurrentActivity();
		if (act instanceof FolderCompare) {
			return (FolderCompare) act;
		}
		return null;
	}
	
	private void setupPager() {
		pagerAdapter = new FolderPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		// The pager opens on the compare page without animation. The side panels are reached by
		// swiping.
		viewPager.setCurrentItem(1, false);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				try {
					// Drag and drop in both compare lists is turned off while a side panel is
					// shown and turned back on for the compare page. An exception from the lists
					// is logged so that a page change never crashes the activity.
					if (position == 0 || position == 2) {
						FolderCompare cmp = getCurrentCompare();
						if (cmp != null) {
							cmp.leftSide.getListView().setEnableDragAndDrop(false);
							cmp.rightSide.getListView().setEnableDragAndDrop(false);
						}
					} else {
						FolderCompare cmp = getCurrentCompare();
						if (cmp != null) {
							cmp.leftSide.getListView().setEnableDragAndDrop(true);
							cmp.rightSide.getListView().setEnableDragAndDrop(true);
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
	}

	private class FolderPagerAdapter extends PagerAdapter implements View.OnClickListener {

		private LayoutInflater inflater;
		public FolderPagerAdapter(Context c) {
			inflater = LayoutInflater.from(c);
		}
		
		@Override
		public void startUpdate(View container) {
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View v = null;
			// Uses the same lock as showPath, so a panel is never created with a root and path
			// that showPath is still updating.
			synchronized (FolderCompareWrapperAct.this) {
				if (position == 0) {
					ViewGroup group = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing, null);
					v = group;
					leftPanel = new FolderTree(FolderCompareWrapperAct.this, group, 1, leftRoot);
					// The third argument is true only when the stored path is the root itself.
					leftPanel.requestLoad(leftPath, true, leftRoot.equals(leftPath) ? true : false, false);
				} else if (position == 1) {
					v = compareView;
				} else if (position == 2) {
					ViewGroup group = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing, null);
					v = group;
					rightPanel = new FolderTree(FolderCompareWrapperAct.this, group, 2, rightRoot);
					rightPanel.requestLoad(rightPath, true, rightRoot.equals(rightPath) ? true : false, false);
				}
			}
			((ViewPager) container).addView(v, 0);
			
			return v;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public float getPageWidth(int position) {
            // Side pages take 80% of the pager width, so part of the compare page stays visible
            // next to them.
            return position == 0 || position == 2 ? 0.8f : 1;
        }
		
		@Override
		public void onClick(View v) {
		}
	}

	/**
	 * Example: with rootPaths ["/sdcard/a", "/"], the file /sdcard/a/b has no exact match, so the
	 * prefix search picks "/sdcard/a" and isRoot stays false. If a root equals the path, isRoot is
	 * true. root stays empty only if no root is a prefix of the path.
	 */
	public void showPath(File f, boolean isLeft, boolean isPreload) {
		String destPath = FilePaths.toPath(f);
		// exact root match first, otherwise the first root that contains the path
		String root = "";
		boolean isRoot = false;
		for (int i = 0; i < rootPaths.size(); i++) {
			if (rootPaths.get(i).equals(destPath)) {
				root = rootPaths.get(i);
				isRoot = true;
				break;
			}
		}
		if (!isRoot) {
			for (int i = 0; i < rootPaths.size(); i++) {
				if (destPath.startsWith(rootPaths.get(i))) {
					root = rootPaths.get(i);
					break;
				}
			}			
		}
		
		synchronized (this) {
			if (isLeft) {
				// When the new root is shorter than the current one, for example "/" replacing
				// "/sdcard/a" (1 < 9), the panel first loads the new root before loading the
				// target path.
				if (!TextUtils.isEmpty(leftRoot) && !TextUtils.isEmpty(root) && leftRoot.length() > root.length()) {
					if (leftPanel != null) {						
						leftPanel.refreshDirInfoAsync(root);
						leftPanel.requestLoad(root, true, true, isPreload);
					}
				}
				// These values are stored even when the panel is null, so that instantiateItem can
				// build the panel at this location later.
				leftRoot = root;
				leftPath = destPath;
				if (leftPanel != null) {
					leftPanel.refreshDirInfoAsync(leftRoot);
					leftPanel.requestLoad(leftPath, true, isRoot, isPreload);
				}
			} else {
				if (!TextUtils.isEmpty(rightRoot) && !TextUtils.isEmpty(root) && rightRoot.length() > root.length()) {
					if (rightPanel != null) {
						rightPanel.refreshDirInfoAsync(root);
						rightPanel.requestLoad(root, true, true, isPreload);
					}
				}
				rightRoot = root;
				rightPath = destPath;
				if (rightPanel != null) {
					rightPanel.refreshDirInfoAsync(rightRoot);
					rightPanel.requestLoad(rightPath, true, isRoot, isPreload);
				}
			}
		}
	}
	
	public CustomViewPager getViewPager() {
		return viewPager;
	}
}
