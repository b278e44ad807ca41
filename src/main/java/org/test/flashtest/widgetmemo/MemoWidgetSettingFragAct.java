/*
 * Hosts the settings screen for one memo widget as two pager tabs: an edit fragment at position 0
 * and a display fragment at position 1, both built for the widget id and size type from the
 * launching intent. The pager adapter keeps the activity's two fragment fields pointing at
 * whatever instances the pager currently holds, and page changes copy the memo text or the display
 * title into a shared text view. Back presses close the slide panel first, then let either
 * fragment consume the press. Without a widget id extra the activity finishes at once.
 */
package org.test.flashtest.widgetmemo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.viewpagerindicator.IconPagerAdapter;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.SlidingTabLayout;
import org.test.flashtest.widgetmemo.setting.MemoSettingFragment;
import org.test.flashtest.widgetmemo.setting.MemoSettingFragment2;
import org.test.flashtest.widgetmemo.control.SlideHolder;

public class MemoWidgetSettingFragAct extends AppCompatActivity implements View.OnClickListener {

    private ViewPager pager;
    private SlidingTabLayout tabLayout;

    private SettingPagerAdapter pagerAdapter;
    /**
     * Shows the edit fragment's memo text while tab 0 is current and the display fragment's title
     * while tab 1 is current.
     */
    public TextView contentTextView;

    /**
     * Tab titles in pager order; their count is the pager's page count, and icons must have the
     * same length and order.
     */
    public String[] initTabData;
    public int[] icons;

    private boolean isLollipop = false;

    //parameters
    private int widgetId;
    private int sizeType;
    /**
     * Chooses the starting tab: 1 opens position 0, 2 opens position 1, and any other value leaves
     * the pager on its first page.
     */
    private int widgetType = 1;

    private SlideHolder slideHolder;

    private MemoSettingFragment2 editFragment;
    private MemoSettingFragment displayFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_memo_setting_wrapper);

        // Presence of the extra is what counts, so a widget id of 0 is still accepted.
        boolean hasWidgetId = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("INTENT_WIDGET_ID")) {
                widgetId = intent.getIntExtra("INTENT_WIDGET_ID", 0);
                hasWidgetId = true;
            }

            if (intent.hasExtra("INTENT_SIZE_TYPE")) {
                sizeType = intent.getIntExtra("INTENT_SIZE_TYPE", sizeType);
            }

            if (intent.hasExtra("INTENT_WIDGET_TYPE")) {
                widgetType = intent.getIntExtra("INTENT_WIDGET_TYPE", widgetType);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isLollipop = true;
        }

        if (!hasWidgetId) {
            finish();
        } else {
            // Tab data must be loaded before initViews, because the adapter's getCount reads
            // initTabData as soon as it is set on the pager.
            loadTabData();
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Priority order: an open slide panel is closed first, then the edit fragment and then the
        // display fragment get a chance to keep the screen open; only if neither does does the
        // activity go back.
        if (slideHolder.isOpened()) {
            slideHolder.close();
        } else {
            if (editFragment != null && editFragment.confirmCloseIfChanged()) {
                // do nothing
            } else if (displayFragment != null && displayFragment.hasUnsavedChanges()) {
                // do nothing
            } else {
                super.onBackPressed();
            }
        }
    }

    private void initViews() {
        pager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (SlidingTabLayout) findViewById(R.id.tab);
        contentTextView = (TextView) findViewById(R.id.inputContentTv);
        slideHolder = (SlideHolder) findViewById(R.id.slideHolder);

        // The adapter assigns editFragment and displayFragment as pages are built, which is what
        // lets the listener and the delayed task below reach them.
        pagerAdapter = new SettingPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(pager);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Either fragment field can be null while its page is not attached, so each branch
                // checks before reading from it.
                if (position == 0) {
                    if (editFragment != null) {
                        contentTextView.setText(editFragment.getMemoData().text);
                    }
                } else if (position == 1) {
                    if (displayFragment != null) {
                        contentTextView.setText(displayFragment.getSettings().title);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Selecting page 0 when it is already current fires no page-change callback, so this fills
        // the text view 1000 ms later for whichever page is current, skipping the work if the
        // activity is already finishing.
        tabLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    int currentpos = pager.getCurrentItem();
                    if (currentpos == 0) {
                        if (editFragment != null) {
                            contentTextView.setText(editFragment.getMemoData().text);
                        }
                    } else if (currentpos == 1) {
                        if (displayFragment != null) {
                            contentTextView.setText(displayFragment.getSettings().title);
                        }
                    }
                }
            }
        }, 1000);

        if (1 == widgetType) {
            pager.setCurrentItem(0);
        } else if (2 == widgetType) {
            pager.setCurrentItem(1);
        }
    }

    private void loadTabData() {
        initTabData = new String[]{getString(R.string.dday_Memo), getString(R.string.dday_display_normal)};
        icons = new int[]{R.drawable.widget_memo_m_icon, R.drawable.widget_memo_d_icon};
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * The result code is always RESULT_OK; success or failure travels only in the boolean "result"
     * extra.
     */
    public void finishWithResult(boolean isOK) {
        Intent retIntent = new Intent();
        retIntent.putExtra("result", isOK);
        setResult(RESULT_OK, retIntent);
        finish();
    }

    /**
     * Records a font under its name as "size,time,type,path"; for size 14, type 2 and path
     * "/a.ttf" the value is "14,<current millis>,2,/a.ttf". Saving the same font name again
     * overwrites the earlier entry.
     */
    public void saveHistory(String fontName, int fontSize, int fontType, String fontPath) {
        SharedPreferences shPref = getSharedPreferences("history", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shPref.edit();
        String val = String.format("%d,%d,%d,%s", fontSize, System.currentTimeMillis(), fontType, fontPath);
        editor.putString(fontName, val);
        editor.apply();
    }

    class SettingPagerAdapter extends FragmentPagerAdapter implements
            IconPagerAdapter {

        public SettingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter can hand back a fragment already held by the FragmentManager
         * without calling getItem, so the fields are updated here to track the live instance.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                editFragment = (MemoSettingFragment2) item;
            } else if (position == 1) {
                displayFragment = (MemoSettingFragment) item;
            }
            return item;
        }

        /**
         * Reuses the field's fragment when one exists; otherwise creates it with this widget's id
         * and size type.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            if (position == 0) {
                if (editFragment == null) {
                    editFragment = MemoSettingFragment2.newInstance(widgetId, sizeType);
                }
                fragment = editFragment;
            } else if (position == 1) {
                if (displayFragment == null) {
                    displayFragment = MemoSettingFragment.newInstance(widgetId, sizeType);
                }
                fragment = displayFragment;
            }

            return fragment;
        }

        /**
         * Clearing the field makes the listener and the delayed task skip this page until
         * instantiateItem sets it again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            if (position == 0) {
                editFragment = null;
            } else if (position == 1) {
                displayFragment = null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return initTabData[position];
        }

        @Override
        public int getCount() {
            return initTabData.length;
        }

        /**
         * The index maps straight into icons, so it shares initTabData's range.
         */
        @Override
        public int getIconResId(int index) {
            return icons[index];
        }
    }
}
