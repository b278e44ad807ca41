/*
 * Hosts the SMB file browser activity as the middle page of a three-page swipeable pager, with an
 * SMB folder tree on page 0 and a local folder tree on page 2. onCreate starts the SMB task queue,
 * collects the local root paths, runs SmbFileBrowserAct2 inside this group and takes its window as
 * page 1. setCurrentDir and setAccount record the directories and account for the side panels and
 * reload those panels once they exist. The pager creates the side panels lazily from the same
 * fields, under the same lock on this activity. onDestroy stops the queue and cancels panel loads.
 */
package org.test.flashtest.browser.smb;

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
import org.test.flashtest.browser.smb.account.SmbConnector;
import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.browser.smb.task.SmbTaskThread;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;

public class SmbFileBrowserWrapperAct extends ActivityGroup {

	private SmbFileTreeView rightPanel;

	private SmbTreeView leftPanel;

	private View browserView;

	private PageAdapter pagerAdapter;

	private CustomViewPager viewPager;

	private LocalActivityManager activityManager;

	private String smbPath;

	private String smbHost;

	private SmbFileItem currentAccount;

	private String leftDir;

	private String rightDir;

	/**
	 * Paths of the selected files that still exist, in list order, with "/" appended last if
	 * absent; setCurrentDir takes the first matching root, so earlier entries win.
	 */
	private ArrayList<String> rootPaths = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView for it to style this
		// window.
		if (AppSettings.getInstance().clickCount == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fc_main_wrapper_layout);
		activityManager = getLocalActivityManager();
		initSmbTasks();
		loadRootPaths();

		Intent i = new Intent(this, SmbFileBrowserAct2.class);
		// The browser runs as a child of this group, and its decor view is the view shown as page
		// 1.
		Window w = activityManager.startActivity("SmbFileBrowserAct2", i);
		browserView = w.getDecorView();
		findViews();
		setupPager();
	}

	private void initSmbTasks() {
		SmbTaskThread.init();
		SmbTaskThread.getInstance().startQueue();
		smbPath = SmbConnector.getInstance().getUrl();
		smbHost = SmbConnector.getInstance().getUrl();
	}

	private void findViews() {
		viewPager = (CustomViewPager) findViewById(R.id.viewPager);
	}

	private void loadRootPaths() {
		// get volume list
		DeviceInfo.fillVolumeList();

		// Entries whose file no longer exists are skipped, e.g. a selected folder on a removed
		// volume.
		for (int i = 0; i < AppSettings.selectedFiles.size(); i++) {
			if (AppSettings.selectedFiles.get(i).exists()) {
				File f = AppSettings.selectedFiles.get(i);
				rootPaths.add(FilePaths.getPath(f));
			}
		}

		// "/" ends with "/", so it prefix-matches any absolute path and serves as the fallback
		// root in setCurrentDir.
		if (!rootPaths.contains("/")) {
			rootPaths.add("/");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Either panel is null if its page was never instantiated.
		SmbTaskThread.getInstance().stopQueue(true);
		if (leftPanel != null) {
			leftPanel.cancelLoading();
		}
		if (rightPanel != null) {
			rightPanel.cancelLoad();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Keys go straight to the embedded browser's window callback so it handles them, Back
		// included; otherwise the group's default dispatch runs.
		if (getLocalActivityManager().getCurrentActivity() != null) {
			Activity act = getLocalActivityManager().getCurrentActivity();
			if (act != null && act.getWindow() != null) {
				if (act.getWindow().getCallback() != null && act instanceof SmbFileBrowserAct2) {
					return act.getWindow().getCallback().dispatchKeyEvent(event);
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	};

	/**
	 * Callers must handle null, which is returned whenever the current child is not the browser.
	 */
	public SmbFileBrowserAct2 getCurrentBrowser() {
		Activity act = getLocalActivityManager().getCurrentActivity();
		if (act instanceof SmbFileBrowserAct2) {
			return (SmbFileBrowserAct2) act;
		} else {
			return null;
		}
	}

	private void setupPager() {
		pagerAdapter = new PageAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		// Opens on the browser page without animation.
		viewPager.setCurrentItem(1, false);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				try {
					// Drag and drop is enabled only on page 1.
					if (position != 0 && position != 2) {
						// 좌우 화면에서는 dnd를 활성화하지 않는다.
						SmbFileBrowserAct2 browser = getCurrentBrowser();
						if (browser != null) {
							browser.localPanel.getListView().setEnableDragAndDrop(true);
							browser.remotePanel.getListView().setEnableDragAndDrop(true);
						}
					} else {
						SmbFileBrowserAct2 browser = getCurrentBrowser();
						if (browser != null) {
							browser.localPanel.getListView().setEnableDragAndDrop(false);
							browser.remotePanel.getListView().setEnableDragAndDrop(false);
						}
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});

	}

	public void setCurrentDir(File dir, boolean isLocalCall, boolean isMove) {
		boolean startwith = false;
		String dirPath = FilePaths.getPath(dir);
		String newLeftDir = "";
		// 등록된 루트가 유사하면 이동 시작점의 루트를 결정한다.
		for (int i = 0; i < rootPaths.size(); i++) {
			String root = rootPaths.get(i);
			if (root.equals(dirPath)) {
				startwith = true;
				newLeftDir = root;
				break;
			}
		}
		if (!startwith) {
			for (int i = 0; i < rootPaths.size(); i++) {
				String root = rootPaths.get(i);
				if (dirPath.startsWith(root) && (root.endsWith("/") || dirPath.startsWith(root + "/"))) {
					newLeftDir = root;
					break;
				}
			}
		}
		// 왼쪽화면 경로의 길이가 현재화면의길이보다 아래이면(위로이동)
		synchronized (this) {
			// The lock keeps leftDir and rightDir consistent with instantiateItem, which reads
			// them to build page 2. When the new root is shorter, the panel loads that root first
			// and then the requested directory.
			if (TextUtils.isEmpty(leftDir) == false && TextUtils.isEmpty(newLeftDir) == false) {
				if (leftDir.length() > newLeftDir.length()) {
					if (rightPanel != null) {
						rightPanel.showCurrentDir(newLeftDir);
						rightPanel.loadDir(newLeftDir, true, true, isMove);
					}
				}
			}
			leftDir = newLeftDir;
			rightDir = dirPath;
			if (rightPanel != null) {
				rightPanel.showCurrentDir(newLeftDir);
				// The third argument is true only when dirPath exactly equals a registered root.
				rightPanel.loadDir(rightDir, true, startwith, isMove);
			}
		}
	}

	public void setAccount(SmbFileItem account, String url, boolean isLocalCall, boolean isbackkey) {
		// isSameHome is true when the requested url is the account's own home url; the same test
		// is repeated when page 0 is created.
		boolean isSameHome = (url.equals(account.url));
		currentAccount = account;
		synchronized (this) {
			this.smbPath = url;
			this.smbHost = account.url;

			if (leftPanel != null) {
				leftPanel.setCurrentDir(url);
				leftPanel.loadDirectory(account, true, isSameHome, isbackkey);
			}
		}
	}

	public CustomViewPager getViewPager() {
		return viewPager;
	}

	private class PageAdapter extends PagerAdapter implements View.OnClickListener {
		private LayoutInflater inflater;

		public PageAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Fixed pages: 0 SMB tree, 1 browser, 2 local tree.
			return 3;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ViewGroup layout = null;
			View ret = null;
			synchronized (SmbFileBrowserWrapperAct.this) {
				if (position == 0) {
					layout = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing, null);
					ret = layout;
					try {
						leftPanel = new SmbTreeView(SmbFileBrowserWrapperAct.this, layout, 1,
								smbPath);
						// If setAccount ran before this page existed, the stored account is loaded
						// now.
						if (currentAccount != null) {
							final boolean isSameHome = (smbPath.equals(currentAccount.url));
							leftPanel.loadDirectory(currentAccount, true, isSameHome, false);
						}
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				} else if (position == 1) {
					ret = browserView;
				} else if (position == 2) {
					layout = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing, null);
					ret = layout;
					// The local tree is built from the root and directory last recorded by
					// setCurrentDir.
					rightPanel = new SmbFileTreeView(SmbFileBrowserWrapperAct.this, layout,
							2, leftDir);
					rightPanel.loadDir(rightDir, true, leftDir.equals(rightDir), false);
				}
			}
			((ViewPager) container).addView(ret, 0);
			return ret;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity comparison suffices.
			return view == object;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores what it receives.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public float getPageWidth(int position) {
			// Side pages take 80% of the width, so part of the neighbouring page stays visible.
			if (position == 0 || position == 2) {
				return 0.8f;
			} else {
				return 1.0f;
			}
		}

		@Override
		public void onClick(View v) {
		}
	}
}
