/*
 * Shows a two-page tutorial of screenshots with captions that the user swipes through. The
 * activity builds a FragmentPagerAdapter whose getItem creates one TutorialPageFragment per page,
 * passing the position, image resource, page count and caption as arguments. Each fragment shows
 * its image and text, and only the last page shows a close button. That button calls back into the
 * hosting activity's finishWithResult. Both Back and the close button end the activity with
 * RESULT_OK and a "result" extra of true. Creating the activity also creates an empty marker file
 * in the storage root.
 */
package org.test.flashtest.quickshortcut;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.io.File;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.InkPageIndicator;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;

public class PermissionMgrTutorialAct extends AppCompatActivity {
    private TutorialPagerAdapter pagerAdapter;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the views inflated afterwards pick
        // it up, and it changes only when clickCount equals exactly 1.
        if (AppSettings.getInstance().clickCount == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifi_tutorial_act_layout1);

        setTitle(R.string.how_to_use);

        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        // The layout may hold either indicator type, so instanceof picks the one to wire up, and
        // the else branch assumes any other view is an InkPageIndicator.
        View indicator = findViewById(R.id.indicator);
        if (indicator instanceof CirclePageIndicator) {
            CirclePageIndicator circlePageIndicator = (CirclePageIndicator) indicator;
            circlePageIndicator.setViewPager(pager);
            // Fill and stroke get the same color, so the outline of each dot matches the fill of
            // the current-page dot.
            circlePageIndicator.setFillColor(Color.parseColor("#0000ff"));
            circlePageIndicator.setStrokeColor(Color.parseColor("#0000ff"));
        } else {
            InkPageIndicator inkPageIndicator = (InkPageIndicator) indicator;
            inkPageIndicator.setViewPager(pager);
        }

        try {
            // createNewFile makes an empty ".permissionExplain" file under StoragePaths.rootDir
            // and returns false without an exception if the file already exists; an I/O failure is
            // only logged, so the tutorial still shows.
            File f = new File(StoragePaths.rootDir, ".permissionExplain");
            f.createNewFile();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies FileIntentHelper's locale override on each configuration change delivered to
        // this activity, for example a rotation.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    @Override
    public void onBackPressed() {
        // Back is handled the same way as the close button, so the caller gets RESULT_OK with
        // result true rather than a cancellation.
        finishWithResult(true);
    }

    /**
     * Private, but the nested TutorialPageFragment can still call it because Java allows a nested
     * class to reach its enclosing class's private members.
     */
    private void finishWithResult(boolean result) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    /**
     * Each page's title, image and caption come from three parallel arrays, and getItem and
     * getPageTitle look them up by page position.
     */
    class TutorialPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        final String[] titles = {
                "ScreenShot-1",
                "ScreenShot-2"
        };

        final int[] icons = {
                R.drawable.permission_mgr_screenshot1,
                R.drawable.permission_mgr_screenshot2
        };

        final String[] descriptions = {
                "Select an applicatin",
                "On/Off permission"
        };

        /**
         * The page count comes from titles alone, so icons and descriptions need at least as many
         * entries or getItem throws ArrayIndexOutOfBoundsException.
         */
        private int count = titles.length;

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            int resId = icons[position];
            String desc = descriptions[position];

            // FragmentPagerAdapter calls getItem only when it has no fragment for that position
            // yet, so each page fragment is built once and then reused.
            return TutorialPageFragment.newInstance(position, resId, count, desc);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside the array, so with two titles position 3 maps to
            // index 1.
            return titles[position % titles.length];
        }

        @Override
        public int getIconResId(int index) {
            // Every page returns the same icon, whatever the index.
            return R.drawable.ab_box;
        }
    }

    /**
     * Must be static and public so the framework can recreate it through its no-argument
     * constructor. In that case its state comes back only from the arguments bundle.
     */
    public static class TutorialPageFragment extends Fragment implements View.OnClickListener {
        int position;
        int resourceId;
        int totalPages;
        String text;

        private ImageView imageView;
        private TextView expTextView;
        private Button closeButton;
        /**
         * Set in onAttach only when the host is this activity; otherwise it stays null and the
         * close button does nothing.
         */
        PermissionMgrTutorialAct activity;

        public static TutorialPageFragment newInstance(int position, int resourceId, int totalPages, String text) {
            TutorialPageFragment f = new TutorialPageFragment();

            // The values go into the arguments rather than fields so they are still available when
            // the fragment is recreated.
            Bundle bundle = new Bundle(1);
            bundle.putInt("pos", position);
            bundle.putInt("resourceid", resourceId);
            bundle.putInt("totalpage", totalPages);
            bundle.putString("text", text);

            f.setArguments(bundle);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the fields keep their defaults of 0 and null.
            if (getArguments() != null) {
                position = getArguments().getInt("pos");
                resourceId = getArguments().getInt("resourceid");
                totalPages = getArguments().getInt("totalpage");
                text = getArguments().getString("text");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof PermissionMgrTutorialAct) {
                activity = (PermissionMgrTutorialAct) context;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflating with a null parent means the layout params on the XML root are not
            // resolved against the container.
            View pageView = inflater.inflate(R.layout.wifi_tutorial_act_page1, null);
            bindViews(pageView);

            return pageView;
        }

        private void bindViews(View view) {
            expTextView = (TextView) view.findViewById(R.id.expTv);
            imageView = (ImageView) view.findViewById(R.id.imageIv);
            closeButton = (Button) view.findViewById(R.id.closeButton);

            expTextView.setText(text);
            imageView.setImageResource(resourceId);

            // With totalPages 2, only position 1 matches 2 - 1 and shows the close button; page 0
            // sets it to GONE, so the button takes no space there.
            if (position == totalPages - 1) {
                closeButton.setOnClickListener(this);
                closeButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Only the close button is registered with this listener, and it reaches the activity
            // only if onAttach stored a reference to it.
            if (closeButton == v) {
                if (activity != null) {
                    activity.finishWithResult(true);
                }
            }
        }
    }
}
