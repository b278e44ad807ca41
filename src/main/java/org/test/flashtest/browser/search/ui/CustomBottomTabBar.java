/*
 * Draws a horizontal row of text tabs near the bottom of the view, outlines the selected one and
 * reports taps through TabSelectedListener. onDraw lays out each tab and caches its rectangle in
 * tabBounds. The touch handler hit-tests those cached rectangles, so taps do nothing until the
 * first draw after setTabData. setTabData also starts a TabAnimationThread that steps
 * selectedIndex through 0 to 2, one step every 200 ms, then sets it to the thread's restIndex. A
 * tap writes the tapped index into restIndex and stops the loop, so the animation ends on that
 * tab.
 */
package org.test.flashtest.browser.search.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import org.test.flashtest.util.ErrorLogger;

public class CustomBottomTabBar extends View {
    private String[] tabLabels;
    /**
     * Filled by onDraw with one rectangle per tab; entries stay null until a draw lays them out.
     */
    private Rect[] tabBounds;
    private int selectedIndex = 0;
    /**
     * Animation frame i is shown as tab i % animationTabCount.
     */
    private int animationTabCount = 3;

    private TabAnimationThread animationThread;
    private TabSelectedListener listener;

    public interface TabSelectedListener {
        void onTabSelected(int index);
    }

    public CustomBottomTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupTouchListener(context);
    }

    public CustomBottomTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupTouchListener(context);
    }

    private void setupTouchListener(Context context) {
        setWillNotDraw(false);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is handled, and returning false leaves the event unconsumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if (tabBounds == null) {
                        return false;
                    }
                    for (int i = 0; i < tabBounds.length; i++) {
                        // Rect.contains includes the left edge and excludes the right, so a point
                        // on the edge that two adjacent tabs share selects only the right-hand
                        // tab.
                        if (tabBounds[i] != null && tabBounds[i].contains(x, y)) {
                            TabAnimationThread thread = animationThread;
                            if (thread != null) {
                                // Locking the thread pairs with its synchronized read at the end
                                // of run(), so the thread sees the new restIndex. stopAnimation
                                // then ends the frame loop and the thread applies restIndex.
                                synchronized (thread) {
                                    thread.restIndex = i;
                                    thread.stopAnimation();
                                }
                            }
                            selectedIndex = i;
                            invalidate();

                            // Called for every tap on a tab, including a tab that is already
                            // selected.
                            if (listener != null) {
                                listener.onTabSelected(selectedIndex);
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    public void setTabData(String[] tabData) {
        // The labels are copied, so later changes to the caller's array do not change the tabs.
        this.tabLabels = new String[tabData.length];
        for (int i = 0; i < tabLabels.length; i++) {
            this.tabLabels[i] = tabData[i];
        }

        // Fresh bounds hold only nulls, so taps are ignored until onDraw runs again.
        this.tabBounds = new Rect[tabLabels.length];

        selectedIndex = 0;

        if (animationThread != null) {
            animationThread.stopAnimation();
        }
        // Each call starts a new animation thread from index 0.
        animationThread = new TabAnimationThread(selectedIndex);
        animationThread.start();

        invalidate();
    }

    public void setTabSelectedListener(TabSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // With fewer than two labels nothing is drawn and tabBounds is not filled, so taps are
        // ignored.
        if (width <= 0 || tabLabels == null || tabLabels.length <= 1) {
            return;
        }

        // tab background draw area
        int marginRight = dpToPx(getResources(), 5);
        int tabBgRight = width - marginRight;

        int marginBottom = dpToPx(getResources(), 5);
        int tabBgBottom = height - marginBottom;

        int selectedTabRectSize = dpToPx(getResources(), 2);
        int tabRectHeight = dpToPx(getResources(), 30);
        int tabRectWidth = dpToPx(getResources(), 70);
        int separatorWidth = dpToPx(getResources(), 10);
        int tabBarStartOffset = dpToPx(getResources(), 20);

        float selectedTabTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics());

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.WHITE);
        paint.setTextSize(selectedTabTextSize);
        paint.setShader(null);

        Paint strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStrokeWidth(4);
        strokePaint.setXfermode(null);
        strokePaint.setShader(null);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);

        // Tabs are 70dp wide and 30dp tall and end 5dp above the bottom. The first starts 25dp
        // from the left, and each later tab starts at the previous tab's right edge. At density
        // 2.0 the tabs span x 50 to 190, 190 to 330 and so on.
        int top = tabBgBottom - tabRectHeight;
        int left = tabBarStartOffset + marginRight;
        for (int i = 0; i < tabLabels.length; i++) {
            strokePaint.setXfermode(null);
            Rect currentTabBounds = new Rect(left, top, left + tabRectWidth, tabBgBottom);

            if (selectedIndex == i) {
                // draw selected tab
                canvas.drawLine(currentTabBounds.left, currentTabBounds.top, currentTabBounds.left, currentTabBounds.bottom, strokePaint);
                canvas.drawLine(currentTabBounds.left, currentTabBounds.bottom, currentTabBounds.right, currentTabBounds.bottom, strokePaint);
                canvas.drawLine(currentTabBounds.right, currentTabBounds.bottom, currentTabBounds.right, top, strokePaint);

                // With the three sides above, these lines run along the top edge from the left
                // margin to the right margin, except across the selected tab, which is left open
                // at the top.
                canvas.drawLine(marginRight, currentTabBounds.top, currentTabBounds.left, currentTabBounds.top, strokePaint);
                canvas.drawLine(currentTabBounds.right, currentTabBounds.top, tabBgRight, currentTabBounds.top, strokePaint);
            } else {
                // draw separator
                canvas.drawLine(left, currentTabBounds.top + (currentTabBounds.height() - separatorWidth) / 2,
                        left, currentTabBounds.top + (currentTabBounds.height() + separatorWidth) / 2,
                        strokePaint);
            }

            if (i == tabLabels.length - 1) {
                // draw the end special separator
                canvas.drawLine(currentTabBounds.right, currentTabBounds.top + (currentTabBounds.height() - separatorWidth) / 2,
                        currentTabBounds.right, currentTabBounds.top + (currentTabBounds.height() + separatorWidth) / 2,
                        strokePaint);
            }

            String str = tabLabels[i];
            Rect textBounds = new Rect();
            // The text is centered by offsetting the tab's center by the center of the measured
            // text bounds, which also accounts for the baseline.
            paint.getTextBounds(str, 0, str.length(), textBounds);
            if (selectedIndex == i) {
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            } else {
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            }

            canvas.drawText(str,
                    currentTabBounds.centerX() - textBounds.exactCenterX(),
                    currentTabBounds.centerY() - textBounds.exactCenterY(),
                    paint
            );

            // calculate next tab bounds
            left = currentTabBounds.right;

            // A copy is cached for hit-testing by the touch listener.
            tabBounds[i] = new Rect(currentTabBounds);
        }

        if (false) {
            Paint bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setDither(true);
            bitmapPaint.setFilterBitmap(true);
            canvas.drawBitmap(null, 0f, 0f, bitmapPaint);
        }
    }

    class TabAnimationThread extends Thread {
        private final int frameCount = 3;

        private volatile boolean running = false;

        private int restIndex = 0;

        public TabAnimationThread(int restIndex) {
            this.restIndex = restIndex;
        }

        @Override
        public synchronized void start() {
            running = true;
            super.start();
        }

        /**
         * Only ends the frame loop; run() still sets selectedIndex to restIndex and redraws before
         * it exits.
         */
        public void stopAnimation() {
            running = false;
        }

        @Override
        public void run() {
            int i = 0;
            for (; i < frameCount; i++) {
                if (!running) {
                    break;
                }

                selectedIndex = i % animationTabCount;
                // postInvalidate is used because this runs off the UI thread.
                postInvalidate();
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }

            synchronized (this) {
                selectedIndex = restIndex;
            }
            postInvalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the frame loop when the view leaves the window; the thread still makes its final
        // restIndex update.
        if (animationThread != null) {
            animationThread.stopAnimation();
        }
    }

    public static int dpToPx(Resources resources, float dp) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Truncates toward zero: 5dp at density 1.5 is 7.5 and becomes 7 px.
        return (int)(dp * metrics.density);
    }
}
