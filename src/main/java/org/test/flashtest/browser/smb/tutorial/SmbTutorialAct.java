/*
 * Shows a seven-page swipeable SMB tutorial in a ViewPager and lets the user close it from the
 * last page. onCreate builds a TutorialPagerAdapter and links the pager to whichever page
 * indicator the layout contains. The adapter uses parallel arrays to pick a text, an image and a
 * fragment type for each position. The first six positions become ImagePageFragment pages and the
 * last becomes a ClosingPageFragment. Both fragment types receive their position, page total and
 * text through an arguments Bundle, read it back in onCreate, bind views in onCreateView, and
 * finish the host activity captured in onAttach when the close button is tapped.
 */
package org.test.flashtest.browser.smb.tutorial;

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
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.customview.InkPageIndicator;
import org.test.flashtest.util.FileIntentHelper;

public class SmbTutorialAct extends AppCompatActivity {
    private TutorialPagerAdapter pagerAdapter;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // layout picks it up; any other clickCount keeps the default theme.
        if (AppSettings.getInstance().clickCount == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_tutorial_act_layout1);
        setTitle(R.string.how_to_use);

        // The adapter is created here rather than in a field initializer because its own
        // initializers call getString, which needs the activity's resources to be ready.
        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        View indicator = findViewById(R.id.indicator);
        // The layout may hold either indicator type. Anything that is not a CirclePageIndicator is
        // cast to InkPageIndicator, so the layout must provide one of the two. The circle variant
        // gets the same colour for fill and stroke.
        if (indicator instanceof CirclePageIndicator) {
            CirclePageIndicator i = (CirclePageIndicator) indicator;
            i.setViewPager(pager);
            i.setFillColor(Color.parseColor("#0000ff"));
            i.setStrokeColor(Color.parseColor("#0000ff"));
        } else {
            InkPageIndicator i = (InkPageIndicator) indicator;
            i.setViewPager(pager);
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    /**
     * This is an inner class rather than a static one, so the field initializers below can call
     * the enclosing activity's getString.
     */
    class TutorialPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        /**
         * pageCount comes from this array, so iconResIds and stepTexts need at least as many
         * entries, or getItem throws for the extra positions.
         */
        final String[] pageTitles = new String[] { "Page1", "Page2", "Page3", "Page4", "Page5", "Page6", "Page7" };
        /**
         * The last entry is 0 because the final position is served by ClosingPageFragment, which
         * shows no image.
         */
        final int[] iconResIds = new int[] { R.drawable.smb_tutorial1, R.drawable.smb_tutorial2, R.drawable.smb_tutorial3, R.drawable.smb_tutorial4,
                R.drawable.smb_tutorial5, R.drawable.smb_tutorial6, 0 };
        final String[] stepTexts = new String[] { getString(R.string.smb_msg_tutorial_step1), getString(R.string.smb_msg_tutorial_step2),
                getString(R.string.smb_msg_tutorial_step3), getString(R.string.smb_msg_tutorial_step4), getString(R.string.smb_msg_tutorial_step5),
                getString(R.string.smb_msg_tutorial_step6), getString(R.string.smb_msg_tutorial_step7) };
        private int pageCount = pageTitles.length;

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            int iconResId = iconResIds[position];
            String text = stepTexts[position];
            // With seven titles pageCount is 7. Position 6 yields a ClosingPageFragment with the
            // step7 text. Positions 0 to 5 yield image pages showing smb_tutorial1 to
            // smb_tutorial6 with the matching step text.
            if (position == pageCount - 1) {
                return ClosingPageFragment.newInstance(position, pageCount, text);
            } else {
                return ImagePageFragment.newInstance(position, iconResId, pageCount, text);
            }
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside the array for any non-negative position; for
            // example, position 8 maps to "Page2".
            return pageTitles[position % pageTitles.length];
        }

        @Override
        public int getIconResId(int index) {
            // Every page reports the same icon, and the index is ignored.
            return R.drawable.ab_box;
        }

    }

    /**
     * The class is static so the fragment manager can re-create it through the no-argument
     * constructor. Its state travels in the arguments Bundle, which survives that re-creation.
     */
    public static class ImagePageFragment extends Fragment implements View.OnClickListener {
        private final static String BKEY_POSITION = "saved_pos_key";
        private final static String BKEY_RESID = "saved_resid_key";
        private final static String BKEY_TOTAL_PAGE = "saved_total_page_key";
        private final static String BKEY_TEXT = "saved_text_key";

        int pos;
        int resId;
        int totalPages;
        String text = "";
        Activity activity;

        public static ImagePageFragment newInstance(int pos, int resId, int totalPages, String text) {
            ImagePageFragment f = new ImagePageFragment();
            Bundle b = new Bundle(1);
            b.putInt(BKEY_POSITION, pos);
            b.putInt(BKEY_RESID, resId);
            b.putInt(BKEY_TOTAL_PAGE, totalPages);
            b.putString(BKEY_TEXT, text);
            f.setArguments(b);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the fields keep their defaults: position 0, resource 0 and empty
            // text.
            if (getArguments() != null) {
                pos = getArguments().getInt(BKEY_POSITION);
                resId = getArguments().getInt(BKEY_RESID);
                totalPages = getArguments().getInt(BKEY_TOTAL_PAGE);
                text = getArguments().getString(BKEY_TEXT);
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof Activity) {
                // The activity is stored for the close button. It stays null if the host context
                // is not an Activity, and then a tap does nothing.
                activity = (Activity) context;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The view is inflated without a parent; the fragment manager adds the returned view
            // to the pager's container itself.
            View view = inflater.inflate(R.layout.wifi_tutorial_act_page1, null);
            bindViews(view);
            return view;
        }

        private void bindViews(View view) {
            textView = (TextView) view.findViewById(R.id.expTv);
            imageView = (ImageView) view.findViewById(R.id.imageIv);
            closeButton = (Button) view.findViewById(R.id.closeButton);
            textView.setText(text);
            imageView.setImageResource(resId);
            // The button shows only on the final page. The adapter sends that position to
            // ClosingPageFragment, so with totalPages 7 this class only ever receives positions 0
            // to 5, and all of them hide the button.
            if (pos == totalPages - 1) {
                closeButton.setOnClickListener(this);
                closeButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.GONE);
            }
        }

        private TextView textView;
        private ImageView imageView;
        private Button closeButton;

        @Override
        public void onClick(View view) {
            // Only the close button finishes the activity; any other view routed here is ignored.
            if (closeButton == view) {
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * This is the final tutorial page: text plus an always-visible close button. It follows the
     * same argument and attach pattern as ImagePageFragment, but has no image and no
     * position-based visibility.
     */
    public static class ClosingPageFragment extends Fragment implements View.OnClickListener {
        /**
         * These are the same key strings as in ImagePageFragment; they do not clash because each
         * fragment gets its own Bundle.
         */
        private final static String BKEY_POSITION = "saved_pos_key";
        private final static String BKEY_TOTAL_PAGE = "saved_total_page_key";
        private final static String BKEY_TEXT = "saved_text_key";

        int pos;
        int totalPages;
        String text = "";
        Activity activity;

        public static ClosingPageFragment newInstance(int pos, int totalPages, String text) {
            ClosingPageFragment f = new ClosingPageFragment();
            Bundle b = new Bundle(1);
            b.putInt(BKEY_POSITION, pos);
            b.putInt(BKEY_TOTAL_PAGE, totalPages);
            b.putString(BKEY_TEXT, text);
            f.setArguments(b);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                pos = getArguments().getInt(BKEY_POSITION);
                totalPages = getArguments().getInt(BKEY_TOTAL_PAGE);
                text = getArguments().getString(BKEY_TEXT);
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.smb_tutorial_part, null);
            bindViews(view);
            return view;
        }

        private void bindViews(View view) {
            closeButton = (Button) view.findViewById(R.id.closeButton);
            expTv = (TextView) view.findViewById(R.id.expTv);
            expTv.setText(text);
            closeButton.setOnClickListener(this);
            closeButton.setVisibility(View.VISIBLE);
        }

        private TextView expTv;
        private Button closeButton;

        @Override
        public void onClick(View view) {
            if (closeButton == view) {
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    }
}
