/*
 * Shows an optional intro notice and then builds a tabbed pager of map and talk pages. onCreate
 * shows a linkified notice unless a preference records that it was confirmed with "no more"
 * ticked; the OK button, cancelling the notice, or a failure while building it all lead to
 * setupViews. That wires the ViewPager and SlidingTabLayout and attaches a MainPagerAdapter 100 ms
 * later. The adapter creates two or three MenuFragment pages depending on a settings flag and
 * keeps a position-indexed map of live fragments. Page changes, Back and the menu key are routed
 * through that map. Options-menu items open a folder screen, start an external app, or clear
 * stored search results.
 */
package org.test.flashtest.minecraft;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.SlidingTabLayout;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.minecraft.db.CraftDao;
import org.test.flashtest.minecraft.db.DbManager;
import org.test.flashtest.minecraft.map.GameTalkFragment;
import org.test.flashtest.minecraft.map.MapListFragment;
import org.test.flashtest.minecraft.map.MenuFragment;
import org.test.flashtest.minecraft.map.MineCraftMapFragment;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class MineCraftUtilMainActivity extends AppCompatActivity {

    private MineCraftMapFragment downloadedFragment;
    private MapListFragment installedFragment;
    private GameTalkFragment talkFragment;

    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;

    @Override
    protected void onCreate(Bundle b) {
        // The window feature is requested before super.onCreate and setContentView, as the
        // platform requires features to be set before content.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(b);

        setContentView(R.layout.mine_craft_util_main);

        // The notice returns on every launch until OK is pressed with the checkbox ticked; any
        // other way of closing it leaves the preference unset.
        boolean checked = PreferenceStore.getBoolean3(this, "pref_min_checked_intro_msg", false);
        if (!checked) {
            try {
                String title = getString(R.string.notice_caption);
                String message = getString(R.string.minecraft_intro_explain);
                SpannableString s = new SpannableString(message);
                Linkify.addLinks(s, Linkify.ALL);
                AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this).setTitle(title).setMessage(s);

                LinearLayout linear = new LinearLayout(this);
                // Left padding is 15 dp and the other three sides 10 dp, converted to pixels.
                int round5 = (int) DisplayUtil.dpToPx(10f);
                linear.setPadding((int) DisplayUtil.dpToPx(15f), round5, round5, round5);
                linear.setOrientation(LinearLayout.VERTICAL);
                final AppCompatCheckBox noMore = new AppCompatCheckBox(this);
                noMore.setText(getString(R.string.noMoreSee_cb));
                noMore.setChecked(false);
                linear.addView(noMore);

                builder.setView(linear);

                builder.setIcon(DialogHelper.getInfoIcon(2));

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dia, int which) {
                        // Only a positive button is set, so this is the OK path; the preference is
                        // saved first, then the pages are built.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (noMore.isChecked()) {
                                PreferenceStore.setBoolean(MineCraftUtilMainActivity.this, "pref_min_checked_intro_msg", true);
                            }

                            setupViews();
                        }
                    }
                };

                // Closing the notice with Back still builds the pages, without saving the
                // preference.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setupViews();
                    }
                });

                builder.setPositiveButton(R.string.ok, listener);
                AlertDialog dlg = builder.show();
                // The message view exists only after show(); it needs LinkMovementMethod so the
                // spans added by Linkify respond to taps.
                TextView messageTxt = (TextView) dlg.findViewById(android.R.id.message);
                messageTxt.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (Exception e) {
                // Any failure while building or showing the notice falls back to building the
                // pages at once, so the screen is never left empty.
                ErrorLogger.logError(e);
                setupViews();
            }
        } else {
            setupViews();
        }

    }

    private void setupViews() {

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 2 keeps two pages on each side of the current one, so with at most three
        // pages every page stays instantiated once created.
        viewPager.setOffscreenPageLimit(2);

        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);

        setupPager();

    }

    private void setupPager() {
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

        // The adapter is attached after 100 ms and only if the activity is still open; until then
        // pagerAdapter is null, which onBackPressed and onKeyDown check.
        tabLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
                    viewPager.setAdapter(pagerAdapter);
                    tabLayout.setViewPager(viewPager);
                }
            }
        }, 100);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Starts at -1 so the first selection always passes; a repeat of the same position is
            // ignored.
            private int selectedPage = -1;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (selectedPage != position) {
                    selectedPage = position;
                    int cnt = pagerAdapter.getCount();
                    // Every live fragment is told the new position, not only the selected one;
                    // positions with no instantiated fragment or whose fragment reports
                    // isUnavailable are skipped.
                    for (int i = 0; i < cnt; i++) {
                        MenuFragment frag = pagerAdapter.getFragmentAt(i);
                        if (frag == null || frag.isUnavailable()) {
                            continue;
                        }
                        frag.onPageSelected(position);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    @Override
    public void onBackPressed() {
        // The current page gets first claim on Back: if its fragment is available and isSupported
        // returns true, the press is consumed and the activity stays; in any other case, including
        // before the adapter exists, default handling runs.
        if (pagerAdapter != null) {
            int position = viewPager.getCurrentItem();
            if (position >= 0) {
                MenuFragment frag = pagerAdapter.getFragmentAt(position);
                if (frag != null && !frag.isUnavailable() && frag.isSupported()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed on key-down even when no adapter or fragment exists; when one
        // does, the current page's fragment receives the key through selectSubmenuDelayed. Other
        // keys fall through to default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    if (pagerAdapter != null) {
                        int position = viewPager.getCurrentItem();
                        if (position >= 0) {
                            MenuFragment frag = pagerAdapter.getFragmentAt(position);
                            if (frag != null) {
                                frag.selectSubmenuDelayed(keyCode, event);
                            }
                        }
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Known items report handled; any other ID is left to the superclass.
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_add_map_folder:
                openAddFolder();
                break;
            case R.id.menu_launch_minecraft:
                launchMinecraft();
                break;
            case R.id.menu_delete_search_result:
                confirmDeleteSearchResult();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    public void setDownloadedFragment(MineCraftMapFragment downloadedFragment) {
        this.downloadedFragment = downloadedFragment;
    }

    public void setInstalledFragment(MapListFragment installedFragment) {
        this.installedFragment = installedFragment;
    }

    public void setTalkFragment(GameTalkFragment talkFragment) {
        this.talkFragment = talkFragment;
    }

    private void launchMinecraft() {
        // Targets a fixed external package's launcher activity by explicit component; if that app
        // is not installed, startActivity throws, and the exception is logged and its message
        // toasted when non-empty.
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            String pName = "com.mojang.minecraftpe";
            String aName = "com.mojang.minecraftpe.MainActivity";
            ComponentName component = new ComponentName(pName, aName);
            intent.setComponent(component);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            MineCraftUtilMainActivity.this.startActivity(intent);
        } catch (Exception e) {
            ErrorLogger.logError(e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        }

    }

    private void openAddFolder() {
        Intent intent = new Intent(this, MineCraftAddDownloadFolderActivity.class);
        startActivity(intent);
    }

    private void confirmDeleteSearchResult() {
        // The OK action calls DeleteAll on a CraftDao over the shared app database; the cancel
        // action only returns. Both do nothing once the activity is finishing, and failures are
        // logged.
        DialogHelper.showTwoButtonDialogCancelable(this, getString(R.string.minecraft_delete_search_result), getString(R.string.minecraft_delete_search_result_exp), getString(R.string.ok_btn), new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                try {
                    // The app-wide DbManager is created and opened here if nothing else has done
                    // so yet; later callers reuse the same instance.
                    if (ImageViewerApp.minecraftDatabase == null) {
                        ImageViewerApp.minecraftDatabase = new DbManager(ImageViewerApp.instance);
                        ImageViewerApp.minecraftDatabase.OpenDB();
                    }

                    new CraftDao(ImageViewerApp.minecraftDatabase).DeleteAll();
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        }, getString(R.string.cancel_btn), new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
            }
        }, true);
    }

    /**
     * The title array fixes the page count: three pages when korean2 is set, otherwise two, so the
     * GameTalkFragment page exists only with that flag. activeFragments maps each instantiated
     * position to its fragment.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {
        private String[] pageTitles;

        SparseArray<MenuFragment> activeFragments = new SparseArray<MenuFragment>();


        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
            if (AppSettings.getInstance().korean2) {
                pageTitles = new String[]{getString(R.string.minecraft_util_downloaded_mapfile), getString(R.string.minecraft_installed_maplist), getString(R.string.minecraft_game_talk)};
            } else {
                pageTitles = new String[]{getString(R.string.minecraft_util_downloaded_mapfile), getString(R.string.minecraft_installed_maplist)};
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 2 each create a new fragment; getCount never exceeds three, so the
            // null default is not reached through the pager.
            MenuFragment frag = null;
            switch (position) {
                case 0:
                    frag = new MineCraftMapFragment();
                    break;
                case 1:
                    frag = new MapListFragment();
                    break;
                case 2:
                    frag = new GameTalkFragment();
                    break;
            }
            return frag;
        }

        @Override
        public int getCount() {
            return pageTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Recording here rather than in getItem also captures fragments the FragmentManager
            // restores instead of recreating. The cast holds because getItem only returns
            // MenuFragment subclasses.
            MenuFragment frag = (MenuFragment) super.instantiateItem(container, position);
            activeFragments.put(position, frag);
            return frag;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the entry first makes getFragmentAt return null for a destroyed page.
            activeFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for any position not currently instantiated, which the callers check.
         */
        public MenuFragment getFragmentAt(int pos) {
            return activeFragments.get(pos);
        }
    }
}
