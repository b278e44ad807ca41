/*
 * Shows the stopwatch and its lap list as two swipeable pages in a ViewPager. The pager's adapter
 * creates the fragments, and each fragment registers itself with this activity. Lap changes and
 * every arrival on the lap page then reach the lap fragment through onLapTimesChanged. Pages are
 * mapped to pager positions only through the StopwatchPage ordinals.
 */
package org.test.flashtest.stopwatch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import org.dalvero.zippertools.R;
import org.test.flashtest.stopwatch.fragments.LapTimesFragment;
import org.test.flashtest.stopwatch.fragments.StopwatchFragment;

/**
 * The stopwatch of the start page: the watch on its first page, its lap times on the second.
 */
public class UltimateStopwatchActivity extends AppCompatActivity {

  /** the pages, in their order */
  public enum StopwatchPage {
    /**
     * The declaration order is the page order: ordinal 0 is the watch and 1 the lap list. The
     * adapter, the page listener and switchToPage all turn pages into positions by ordinal, so
     * reordering the constants reorders the pages.
     */
    Stopwatch, LapTime
  }

  private ViewPager pager;
  private StopwatchFragment stopwatchFragment;
  /**
   * This stays null until the lap fragment registers in its onActivityCreated. onLapTimesChanged
   * checks for null, so lap changes before that point are dropped.
   */
  private LapTimesFragment lapTimesFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.stwa_main);
    setTitle(R.string.stwa_stopwatch);

    pager = (ViewPager) findViewById(R.id.stwa_pager);
    pager.setAdapter(new StopwatchPagerAdapter(getSupportFragmentManager()));
    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // The list is refreshed each time the lap page is shown, so laps recorded while the watch
        // page was showing appear.
        if (position == StopwatchPage.LapTime.ordinal()) {
          onLapTimesChanged();
        }
      }
    });
  }

  public void switchToPage(StopwatchPage page) {
    pager.setCurrentItem(page.ordinal());
  }

  public void registerStopwatchFragment(StopwatchFragment fragment) {
    stopwatchFragment = fragment;
  }

  public void registerLapTimesFragment(LapTimesFragment fragment) {
    lapTimesFragment = fragment;
  }

  /** a lap was recorded or the laps were cleared: the lap page shows them again */
  public void onLapTimesChanged() {
    if (lapTimesFragment != null) {
      lapTimesFragment.refresh();
    }
  }

  class StopwatchPagerAdapter extends FragmentPagerAdapter {

    StopwatchPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      // Every position other than 0 yields a new lap fragment. The pager asks only for positions
      // below getCount, which are 0 and 1 here.
      return position == StopwatchPage.Stopwatch.ordinal() ? new StopwatchFragment() : new LapTimesFragment();
    }

    @Override
    public int getCount() {
      return StopwatchPage.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return getString(position == StopwatchPage.Stopwatch.ordinal() ? R.string.stwa_stopwatch : R.string.stwa_lap_times);
    }
  }
}
