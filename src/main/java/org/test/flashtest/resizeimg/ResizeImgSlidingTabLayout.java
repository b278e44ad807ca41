/*
 * Draws a horizontally scrolling row of text tabs inside a SlidingTabStrip. setTabTitles rebuilds
 * the tabs from a string array and tags each one with its index. Clicking a tab marks it selected,
 * which means selected state, bold text and the indicator moved to it, and then notifies the
 * listener. selectedTab is kept across rebuilds, and the scroll position is moved so that the
 * selected tab sits near the left edge.
 */
package org.test.flashtest.resizeimg;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pelmelix.customview.AutoResizeTextView;

import org.test.flashtest.customview.SlidingTabStrip;
import org.test.flashtest.util.DisplayUtil;

public class ResizeImgSlidingTabLayout extends HorizontalScrollView {
    public interface TabSelectListener {
        void onTabSelected(int index);
    }

    /**
     * 24dp in pixels; the gap left before a selected tab that is not the first one.
     */
    private int scrollOffset;
    /**
     * Keys run from 0 to n-1 as set by setTabTitles, and populateTabs walks them in key order.
     */
    private SparseArray<String> tabTitles = new SparseArray<>();
    private TabSelectListener listener;
    private int selectedTab = 0;
    private boolean distributeEvenly;

    /**
     * The single direct child of this HorizontalScrollView; every tab view is added to it.
     */
    private final SlidingTabStrip tabStrip;

    public ResizeImgSlidingTabLayout(Context context) {
        this(context, null);
    }

    public ResizeImgSlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResizeImgSlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        scrollOffset = (int) DisplayUtil.dpToPx(context, 24);

        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Has effect only on tabs built afterwards, because populateTabs is the only place that reads
     * it.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Old tab views and titles are removed first, so repeated calls replace the tabs instead of
     * appending to them. The listener is replaced even when the new one is null.
     */
    public void setTabTitles(final String[] titles, TabSelectListener listener) {
        tabStrip.removeAllViews();
        tabTitles.clear();

        this.listener = listener;

        for (int i = 0; i < titles.length; i++) {
            this.tabTitles.put(i, titles[i]);
        }

        populateTabs();
    }

    /**
     * Moves the indicator with a zero offset and restyles the tabs but does not scroll. With an
     * out-of-range index no child matches, so every tab is shown unselected.
     */
    public void setSelectedTab(int index)
    {
        selectedTab = index;
        tabStrip.setIndicatorPosition(index, 0f);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(index == i);
            if(tabStrip.getChildAt(i) instanceof TextView) {
                if (index == i) {
                    ((TextView) tabStrip.getChildAt(i)).setTypeface(null, Typeface.BOLD);
                } else {
                    ((TextView) tabStrip.getChildAt(i)).setTypeface(null, Typeface.NORMAL);
                }
            }
        }
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    // default to TextView
    protected TextView createTabView(final Context context) {
        AutoResizeTextView textView = new AutoResizeTextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        textView.setPadding((int) DisplayUtil.dpToPx(context, 5), 0, (int) DisplayUtil.dpToPx(context, 5), 0);
        textView.setSingleLine();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // If we're running on Honeycomb or newer, then we can use the Theme's
            // selectableItemBackground to ensure that the View has a pressed state
            TypedValue outValue = new TypedValue();
            // With resolveRefs set to true, outValue.resourceId holds the drawable resource of the
            // theme's selectable background.
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            textView.setBackgroundResource(outValue.resourceId);

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        }

        return textView;
    }

    private void populateTabs() {
        for (int i = 0; i < tabTitles.size(); i++) {
            int key = tabTitles.keyAt(i);
            String title = tabTitles.get(key);
            final TextView tabView = createTabView(getContext());
            if(distributeEvenly) {
                // A width of 0 with a weight of 1 on every tab splits the strip's width equally
                // among them.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }
            // The tag is the loop index, which equals the key because the keys run 0..n-1; the
            // click handler reads it back as the tab index.
            tabView.setTag(i);
            tabView.setText(title);
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the listener is null, clicks do nothing at all, and the selection does
                    // not change either.
                    if(listener != null) {
                        Object tag = v.getTag();
                        if (tag != null && tag instanceof Integer) {
                            // The selection is updated before the callback, so the listener
                            // already sees the new index from getSelectedTab.
                            setSelectedTab((int) tag);
                            listener.onTabSelected((int) tag);
                        }
                    }
                }
            });
            tabStrip.addView(tabView);
            // selectedTab survives from before the rebuild, so if it is beyond the new tab count
            // no tab is bold and scrollToTab returns early.
            if (i == selectedTab) {
                tabView.setSelected(true);
                tabView.setTypeface(null, Typeface.BOLD);
            } else {
                tabView.setSelected(false);
                tabView.setTypeface(null, Typeface.NORMAL);
            }
        }
        tabStrip.setIndicatorPosition(selectedTab, 0f);
        scrollToTab(selectedTab, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        // The scroll is repeated when the view is attached to a window, in addition to the one
        // done in populateTabs.
        super.onAttachedToWindow();

        if (tabTitles != null) {
            // Now update the scroll position to match the selected tab
            scrollToTab(selectedTab, 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // Returns without scrolling when there are no tabs or the index is outside the strip.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Example: a tab at index 2 with left 300px and a zero positionOffset, at density 2 so
            // scrollOffset is 48, gives scrollTo(252). Index 0 with a zero offset scrolls to its
            // own left edge with no gap.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= scrollOffset;
            }

            // HorizontalScrollView clamps scrollTo to its scrollable range, so a target near the
            // end stops at the last position.
            scrollTo(targetScrollX, 0);
        }
    }
}
