/*
 * Hosts the date calculator screen: a two-page ViewPager of date input fragments under a sliding
 * tab strip, a floating button and an optional banner ad area. onCreate opens a DateListDatabase
 * that stays open for the activity's life, is handed out through getDatabase and is closed in
 * onDestroy. The static dateFormat and dateWithDayFormat are read by other classes such as
 * DateList2, and adjustDateFormat swaps them to day-first patterns when the device's default date
 * pattern starts with "dd".
 */
package org.test.flashtest.datecalculator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.customview.SlidingTabLayout;
import org.test.flashtest.datecalculator.input.DateInputFragment;
import org.test.flashtest.datecalculator.input.DateInputFragment2;
import org.test.flashtest.datecalculator.tutorial.TutorialActivity;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.Logger;
import org.test.flashtest.util.NetworkState;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ViewUtil;

public class DateCalcMainActivity extends AppCompatActivity implements View.OnClickListener {
	private static final String TAG = DateCalcMainActivity.class.getSimpleName();

	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public static SimpleDateFormat dateWithDayFormat = new SimpleDateFormat("yyyy-MM-dd (EEE)");

	private ViewPager viewPager;
	private SlidingTabLayout tabLayout;
	private CircleButton fab;

	private DateListDatabase database;

	private final String prefName = "DateCalc_Setting";
	private final String tutorialKey = "pref_key_launched_tutorial";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datecalc_main);

		fab = (CircleButton) findViewById(R.id.fab);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// With a limit of 2, both of the adapter's two pages stay alive when the user switches
		// tabs, so neither fragment is recreated on a swipe.
		viewPager.setOffscreenPageLimit(2);
		tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
		fab.setOnClickListener(this);

		// Opened here and closed only in onDestroy; getDatabase hands out this same instance, so
		// code that borrows it should not close it.
		database = new DateListDatabase(this);
		database.open();

		setupTabs();
		launchTutorialIfFirst();
		loadAd();
		// Runs before the delayed adapter setup in setupTabs fires, so fragments created by the
		// pager already see the adjusted static formats.
		adjustDateFormat();
	}

	private void setupTabs() {
		tabLayout.setDistributeEvenly(true);
		tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// The adapter is attached through postDelayed, 100 ms after onCreate returns rather than
		// inside it; the isFinishing check skips the setup if the activity is already closing by
		// then.
		tabLayout.postDelayed(new Runnable() {

			@Override
			public void run() {
				// if is finishing do nothing
				if (isFinishing()) {
					return;
				}

				DatePagerAdapter adapter = new DatePagerAdapter(getSupportFragmentManager());
				viewPager.setAdapter(adapter);
				tabLayout.setViewPager(viewPager);
			}
		}, 100);
	}

	/**
	 * The stored flag reads as false when absent, so only the first run starts the tutorial and
	 * stores true with apply, which writes asynchronously; the help menu item opens the tutorial
	 * regardless of the flag.
	 */
	private void launchTutorialIfFirst() {
		SharedPreferences pref = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		boolean launchedTutorial = pref.getBoolean(tutorialKey, false);
		if (!launchedTutorial) {
			Intent intent = new Intent(DateCalcMainActivity.this, TutorialActivity.class);
			startActivity(intent);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(tutorialKey, true);
			editor.apply();
		}
	}

	/**
	 * Hides the ad area when NetworkState reports type 0 or -1 or the Gingerbread check fails;
	 * otherwise it shows the area with the selfAdIv image and adds a smart banner whose listener
	 * toggles that image.
	 */
	private void loadAd() {
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);

		NetworkState ns = NetworkState.getInstance();
		int type = ns.getNetworkType(DateCalcMainActivity.this);
		if (type == 0 || type == -1 || !FileIntentHelper.isGingerbreadOrLater()) {
			adLayout.setVisibility(View.GONE);
		} else {
			adLayout.setVisibility(View.VISIBLE);
			ImageView iv = (ImageView) findViewById(R.id.selfAdIv);
			// The image stays visible until a result arrives: onAdLoaded makes it INVISIBLE, which
			// keeps its layout space, and onAdFailedToLoad shows it again.
			iv.setVisibility(View.VISIBLE);

			try {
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
							ImageView iv = (ImageView) findViewById(R.id.selfAdIv);
							iv.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							Logger.logException(e);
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
							ImageView iv = (ImageView) findViewById(R.id.selfAdIv);
							iv.setVisibility(View.INVISIBLE);
						} catch (Exception e) {
							Logger.logException(e);
						}
					}
				});
				adLayout.addView(adView);

				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.datecalc_main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_help) {
			Intent intent = new Intent(DateCalcMainActivity.this, TutorialActivity.class);
			startActivity(intent);
		}
		// Returns true for every item, so items other than help are consumed without reaching the
		// superclass.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			database.close();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == fab) {
			ViewUtil.sendMenuKeyEvent(DateCalcMainActivity.this);
		}
	}

	public DateListDatabase getDatabase() {
		return database;
	}

	/**
	 * Uses the application instance rather than an activity, so it can run from anywhere; if the
	 * locale's default date format is a SimpleDateFormat whose pattern starts with "dd", both
	 * static formats are replaced, e.g. a default "dd/MM/yyyy" switches dateFormat to
	 * "dd-MM-yyyy", while "M/d/yy" keeps "yyyy-MM-dd". The formats are only ever replaced, never
	 * set back, and an exception leaves them as they were.
	 */
	public static void adjustDateFormat() {
		try {
			final DateFormat defaultFormat = android.text.format.DateFormat.getDateFormat(ImageViewerApp.getInstance());
			if (defaultFormat instanceof SimpleDateFormat) {
				SimpleDateFormat simpleFormat = (SimpleDateFormat) defaultFormat;
				String pattern = simpleFormat.toPattern();
				if (StringUtils.isNotEmpty(pattern) && pattern.startsWith("dd")) {
					dateFormat = new SimpleDateFormat("dd-MM-yyyy");
					dateWithDayFormat = new SimpleDateFormat("(EEE) dd-MM-yyyy");
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Inner, non-static class so its field initializer can call the activity's getString; the two
	 * titles fix getCount at 2, and getItem maps position 0 to DateInputFragment and 1 to
	 * DateInputFragment2, returning null for any other position.
	 */
	class DatePagerAdapter extends FragmentPagerAdapter {
		private String[] titles = { getString(R.string.datecalc_sDay), getString(R.string.datecalc_sNumber) };

		public DatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
				case 0:
					fragment = new DateInputFragment();
					break;
				case 1:
					fragment = new DateInputFragment2();
					break;
				default:
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}
}
