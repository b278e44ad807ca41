/*
 * Chooses and shows one fragment from the launching intent's extras. A non-negative "media_type"
 * is taken as an ordinal of MediaType and opens a MediaFilesFragment with a matching title and
 * folder. Without that extra, a true "go_search_page" opens FileSearchFragment instead, noting
 * whether a service started it. Any other intent finishes the activity. Later intents from the
 * service only update the search fragment's arguments, and Back is consumed by the current
 * fragment or the back stack before the default handling runs.
 */
package org.test.flashtest.mediafiles;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.astrotheme.filelist2.BaseFragment;
import org.dalvero.zippertools.R;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.util.ErrorLogger;

public class MediaFileListActivity extends BaseActivity {

	private final String tag = MediaFileListActivity.class.getSimpleName();

	private DrawerLayout drawerLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atheme_activity_file_list);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		// The drawer is kept shut, so this screen never offers drawer navigation.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		MediaFilesFragment.MediaType type = null;
		Intent intent = getIntent();
		// When "media_type" is present, the search-page extra is never checked, even if it is set
		// too.
		if (intent.hasExtra("media_type")) {
			int iv = intent.getIntExtra("media_type", -1);
			// A value of -1 (also the default) leaves type null, which ends the activity below.
			if (iv >= 0) {
				type = MediaFilesFragment.MediaType.values()[iv];
			}
		} else if (intent.hasExtra("go_search_page") && intent.getBooleanExtra("go_search_page", false)) {
			setupToolbar();
			boolean bFromSrv = false;
			// A launch from the search service also clears that service's notification.
			if (intent.getBooleanExtra("exec_from_srv", false)) {
				bFromSrv = true;
				FullSearchService.cancelNotification(this);
			}

			Fragment fragment = FileSearchFragment.newInstanceFromSrv(bFromSrv);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.fragment, fragment);
			ft.commitAllowingStateLoss();
			// Running pending transactions right away makes the fragment available as soon as
			// onCreate returns.
			fm.executePendingTransactions();
			return;
		}

		// Reached when neither a usable media type nor the search page was requested.
		if (type == null) {
			finish();
			return;
		}

		setupToolbar();
		Fragment fragment = null;

		String titleName = "";
		String dirPath = "";
		switch (type) {
			case Document:
				titleName = getString(R.string.document);
				dirPath = "/path/document";
				break;
			case Music:
				titleName = getString(R.string.music);
				dirPath = "/path/music";
				break;
			case Video:
				titleName = getString(R.string.video);
				dirPath = "/path/video";
				break;
			case Photo:
				titleName = getString(R.string.photo);
				dirPath = "/path/photo";
				break;
			default:
				break;
		}

		// The ordinal is passed on so the fragment can rebuild the same MediaType, e.g. Music
		// gives its ordinal.
		fragment = MediaFilesFragment.newInstance(titleName, dirPath, type.ordinal());
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment, fragment);
		ft.commitAllowingStateLoss();
		fm.executePendingTransactions();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the service flag matters here; the shown fragment is not replaced, but a
		// FileSearchFragment gets new arguments marking the service launch.
		if (intent != null && intent.getBooleanExtra("exec_from_srv", false)) {
			FullSearchService.cancelNotification(this);
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
			if (fragment instanceof FileSearchFragment) {
				FileSearchFragment fileSearchFragment = (FileSearchFragment) fragment;
				Bundle bundle = new Bundle();
				bundle.putBoolean("exec_from_srv", true);
				fileSearchFragment.setArguments(bundle);
			}
		}
	}

	@Override
	public int getContainerId() {
		return R.id.fragment;
	}

	@Override
	public void onBackPressed() {
		boolean bDelegated = false;
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
		if (fragment != null && fragment instanceof BaseFragment) {
			BaseFragment baseFragment = (BaseFragment) fragment;
			// When the fragment reports it can pop, Back is counted as handled and nothing else
			// runs.
			if (baseFragment.canPop()) {
				bDelegated = true;
			}
		}
		if (!bDelegated) {
			int idx = getSupportFragmentManager().getBackStackEntryCount();
			ErrorLogger.log(tag, "getBackStackEntryCount() ->" + idx);
			// Otherwise a non-empty back stack is popped, and only when that also does not handle
			// it does the default Back behaviour close the activity.
			if (idx > 0) {
				bDelegated = popFragment(R.id.fragment);
			}
		}
		if (!bDelegated) {
			super.onBackPressed();
		}
	}

	protected void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// The home button stays enabled while the up arrow is hidden.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
}
