/*
 * Shows a swipeable nine-page tutorial with a page indicator and a close button on the last page.
 * onCreate picks a theme from the app settings, installs the pager adapter and binds whichever
 * indicator view the layout provides. The adapter builds each page fragment from parallel image
 * and text arrays, passing the page index and total count through the fragment's arguments. Each
 * page restores those values in onCreate and fills its image and text in onCreateView. Pressing
 * the close button finishes the host activity.
 */
package com.renvanix.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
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

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.InkPageIndicator;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.FileIntentHelper;

public class TutorialActivity extends AppCompatActivity{

    private TutorialPagerAdapter adapter;
    private ViewPager pager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it is in effect when views are inflated.
        // A clickCount of 1 selects the Black900 style, and any other value keeps the default
        // theme.
        int colorIdx = AppSettings.getInstance().clickCount;
        if (colorIdx==1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifi_tutorial_act_layout1);

        setTitle(R.string.how_to_use);

        adapter = new TutorialPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);

        View indicatorView = findViewById(R.id.indicator);
        // The layout may hold either indicator type. Anything that is not a CirclePageIndicator is
        // cast to InkPageIndicator, so the indicator view must be one of the two.
        if (indicatorView instanceof CirclePageIndicator) {
            CirclePageIndicator indicator = (CirclePageIndicator)indicatorView;
            indicator.setViewPager(pager);
            indicator.setFillColor(Color.parseColor("#0000ff"));
            indicator.setStrokeColor(Color.parseColor("#0000ff"));
        } else {
            InkPageIndicator indicator = (InkPageIndicator)indicatorView;
            indicator.setViewPager(pager);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies FileIntentHelper's locale override each time a configuration change is
        // delivered to this activity, after the superclass has handled it.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    class TutorialPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

        /**
         * drawableIds, descriptions and pageTitles are parallel nine-entry arrays, and pageCount
         * is taken from pageTitles. Adding a page therefore means extending all three, or getItem
         * indexes past the end of a shorter array.
         */
        final int[] drawableIds = {
            R.drawable.wt_tutorial1,
            R.drawable.wt_tutorial2,
            R.drawable.wt_tutorial3,
            R.drawable.wt_tutorial4,
            R.drawable.wt_tutorial5,
            R.drawable.wt_tutorial6,
            R.drawable.wt_tutorial7,
            R.drawable.wt_tutorial8,
            R.drawable.wt_tutorial9,
        };
        /**
         * getString reads the outer activity's resources when the adapter is constructed in
         * onCreate, so the texts follow the locale in effect at that moment.
         */
        final String[] descriptions = {
            getString(R.string.msg_tutorial_step1),
            getString(R.string.msg_tutorial_step2),
            getString(R.string.msg_tutorial_step3),
            getString(R.string.msg_tutorial_step4),
            getString(R.string.msg_tutorial_step5),
            getString(R.string.msg_tutorial_step6),
            getString(R.string.msg_tutorial_step7),
            getString(R.string.msg_tutorial_step8),
            getString(R.string.msg_tutorial_step9),
        };

        final String[] pageTitles = {"Page1", "Page2", "Page3", "Page4", "Page5", "Page6", "Page7", "Page8", "Page9"};
        private int pageCount = pageTitles.length;


        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // FragmentPagerAdapter asks only for positions 0 to getCount() - 1, so pos indexes the
            // arrays directly.
            int resid = drawableIds[pos];
            String str = descriptions[pos];
            return TutorialPageFragment.newInstance(pos, resid, pageCount, str);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps any position inside the array, and for positions below pageCount it
            // changes nothing.
            return pageTitles[position % pageTitles.length];
        }

        @Override
        public int getIconResId(int index) {
            // Every page reports the same icon.
            return R.drawable.ab_box;
        }

    }

    public static class TutorialPageFragment extends Fragment implements View.OnClickListener{

        /**
         * These key names match the literal keys written in newInstance, so the two must change
         * together.
         */
        private String ARG_POS = "pos";
        private String ARG_RESID = "resourceid";
        private String ARG_TOTALPAGE = "totalpage";
        private String ARG_TEXT = "text";

        int position;
        int imageResId;
        int totalPages;
        String text;

        private TextView textView;
        private ImageView imageView;
        private Button closeButton;

        Activity activity;

        public static TutorialPageFragment newInstance(int position, int imageResId, int totalPage, String text) {
            TutorialPageFragment f = new TutorialPageFragment();
            // The capacity of 1 is only an initial size hint, and the Bundle grows to hold all
            // four values.
            Bundle args = new Bundle(1);
            args.putInt("pos", position);
            args.putInt("resourceid", imageResId);
            args.putInt("totalpage", totalPage);
            args.putString("text", text);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments every field keeps its default of 0 or null. In that case position
            // 0 never equals totalPages - 1 = -1, so no close button is shown.
            if (getArguments() != null) {
                position = getArguments().getInt(ARG_POS);
                imageResId = getArguments().getInt(ARG_RESID);
                totalPages = getArguments().getInt(ARG_TOTALPAGE);
                text = getArguments().getString(ARG_TEXT);
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // activity stays null if the attached context is not an Activity, which onClick checks
            // before finishing.
            if (context instanceof Activity) {
                activity = (Activity)context;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.wifi_tutorial_act_page1, null);
            bindViews(view);
            return view;
        }

        private void bindViews(View view) {
            textView = (TextView)view.findViewById(R.id.expTv);
            imageView = (ImageView)view.findViewById(R.id.imageIv);
            closeButton = (Button)view.findViewById(R.id.closeButton);

            textView.setText(this.text);
            imageView.setImageResource(imageResId);
            // Only the last page shows the close button: with 9 pages, position 8 equals
            // totalPages - 1. The other pages use GONE so the hidden button takes no layout space.
            if (position == totalPages - 1) {
                closeButton.setOnClickListener(this);
                closeButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Only a click on this page's close button finishes the host activity.
            if (closeButton == v) {
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    }
}
