/*
 * Hosts a two-tab pager for building shortcuts: page 0 is an AppListFragment and page 1 an
 * ActivityListFragment. The inner TabPagerAdapter creates both pages and links them to the
 * SlidingTabLayout. onCreate builds the views and shows the one-time explanation dialog. The
 * adapter is attached about 100 ms later from the tab strip's message queue. The action bar
 * carries a custom view whose search button toggles the search bar of the fragment on the current
 * page. It reaches that fragment through the references passed to setAppFragment and
 * setActivityFragment, and until those are set the button does nothing.
 */
package org.test.flashtest.shortcutmake;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.SlidingTabLayout;
import org.test.flashtest.shortcutmake.applist.ActivityListFragment;
import org.test.flashtest.shortcutmake.applist.AppListFragment;
import org.test.flashtest.util.FileIntentHelper;

public class CreateShortCutActivity extends AppCompatActivity {
    private SlidingTabLayout tabs;
    private ViewPager viewPager;

    /**
     * Set in the constructor to the same preference file name and key that showExplainPopup passes
     * as literals.
     */
    private final String prefName;
    private final String explainPopupKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_shortcut_make_main_activity);
        this.viewPager = ((ViewPager) findViewById(R.id.viewpager));
        // With only two pages, a limit of 2 means neither fragment's page is destroyed when the
        // other tab is shown.
        this.viewPager.setOffscreenPageLimit(2);
        this.tabs = ((SlidingTabLayout) findViewById(R.id.tabs));
        setupViewPager();

        showExplainPopup();
    }

    private void setupViewPager() {
        this.tabs.setDistributeEvenly(true);
        this.tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Every page sets the same title; the check skips the update once the activity is
                // finishing.
                if (!CreateShortCutActivity.this.isFinishing()) {
                    CreateShortCutActivity.this.setActionBarTitle(CreateShortCutActivity.this.getString(R.string.create_cut_appname));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        // the pager adapter is attached slightly later, after the layout is set up
        this.tabs.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may have begun finishing during the delay; the adapter and the tab
                // link are set up only if it has not.
                if (!CreateShortCutActivity.this.isFinishing()) {
                    TabPagerAdapter adapter = new TabPagerAdapter(CreateShortCutActivity.this.getSupportFragmentManager());
                    CreateShortCutActivity.this.viewPager.setAdapter(adapter);
                    CreateShortCutActivity.this.tabs.setViewPager(CreateShortCutActivity.this.viewPager);
                }
            }
        }, 100L);
    }

    private void showExplainPopup() {
        SharedPreferences pref = getSharedPreferences("CreateShortCut_Setting", MODE_PRIVATE);
        // The flag is written as soon as the dialog is shown, so the explanation appears only on
        // the first launch however the dialog is closed; apply() saves it in the background.
        boolean isLaunched = pref.getBoolean("pref_key_launched_explain_popup", false);
        if (!isLaunched) {
            DialogHelper.showMessageDialogSafe(this, getString(R.string.notice_caption), getString(R.string.create_cut_explain_this_function));
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("pref_key_launched_explain_popup", true);

            editor.apply();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    public ViewPager getViewPager() {
        return this.viewPager;
    }

    private AppListFragment appFragment;
    private ActivityListFragment activityFragment;

    public CreateShortCutActivity() {
        this.prefName = "CreateShortCut_Setting";
        this.explainPopupKey = "pref_key_launched_explain_popup";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_for_actionbar_shortcut, menu);
        MenuItem di = menu.findItem(R.id.action_layout);

        // The inflated layout becomes the menu item's action view, and only its search button is
        // wired below.
        View actionBarView = LayoutInflater.from(this).inflate(R.layout.quick_shortcut_make_actionbar, null);
        di.setActionView(actionBarView);

        actionBarView.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggles the search bar of the fragment on the current page
                switch (CreateShortCutActivity.this.viewPager.getCurrentItem()) {
                    case 0:
                        // A fragment not yet registered, or one that isInvalid reports as
                        // unusable, makes the click do nothing; case 1 applies the same rule with
                        // isFragmentGone.
                        if ((CreateShortCutActivity.this.appFragment != null) && (!CreateShortCutActivity.this.appFragment.isInvalid())) {
                            if (!CreateShortCutActivity.this.appFragment.isSearchBarVisible()) {
                                CreateShortCutActivity.this.appFragment.showSearchBar();
                            } else {
                                CreateShortCutActivity.this.appFragment.hideSearchBar();
                            }
                        }
                        break;
                    case 1:
                        if ((CreateShortCutActivity.this.activityFragment != null) && (!CreateShortCutActivity.this.activityFragment.isFragmentGone())) {
                            if (!CreateShortCutActivity.this.activityFragment.isSearchBarVisible()) {
                                CreateShortCutActivity.this.activityFragment.showSearchBar();
                            } else {
                                CreateShortCutActivity.this.activityFragment.hideSearchBar();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds the pages on demand. The count comes from the titles array, so the pager asks only
     * for positions 0 and 1 and the null default is not hit.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private String[] titles;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);

            // The order here must match getItem and the search switch: index 0 is apps, index 1 is
            // activities.
            this.titles = new String[] {
                    CreateShortCutActivity.this.getString(R.string.create_cut_app),
                    CreateShortCutActivity.this.getString(R.string.create_cut_activity) };
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = new AppListFragment();
                    break;
                case 1:
                    fragment = new ActivityListFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return this.titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.titles[position];
        }
    }

    /**
     * Holds the page-0 fragment for the search button; until this is called, clicks on page 0 are
     * ignored, and setActivityFragment does the same for page 1.
     */
    public void setAppFragment(AppListFragment fragment) {
        this.appFragment = fragment;
    }

    public void setActivityFragment(ActivityListFragment fragment) {
        this.activityFragment = fragment;
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }
}
