/*
 * Draws a row of dots, one per ViewPager page, and a filled dot over them at the current position.
 * setViewPager registers this view as a page listener and reads the page count and current page.
 * onPageScrolled supplies the page and the scroll fraction, so onDraw can place the filled dot
 * between two dots. onPageSelected rereads the count and snaps the filled dot to a page, and
 * onMeasure sizes the row from the count, radius and gap.
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page: the dot of the current page is filled, the others
 * are faint. The filled dot glides toward the next one while a page is dragged.
 */
public class InkPageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    /**
     * Space between the edges of neighbouring dots, 12 dp; the radius is 4 dp.
     */
    private final float gap;

    private ViewPager viewPager;
    /**
     * Read only in setViewPager and onPageSelected, so a change in the adapter's count shows at
     * the next page selection.
     */
    private int pageCount;
    private int currentPage;
    /**
     * Fraction from 0 to 1 of the way toward page currentPage + 1.
     */
    private float pageOffset;

    public InkPageIndicator(Context context) {
        this(context, null);
    }

    public InkPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InkPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        dotRadius = 4 * density;
        gap = 12 * density;
        unselectedPaint.setColor(0x661565C0);
        selectedPaint.setColor(0xFF1565C0);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        // With no adapter there are no dots, and onDraw draws nothing.
        pageCount = viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
        currentPage = viewPager.getCurrentItem();
        // The measured width depends on the page count, so a new layout is needed as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // E.g. density 1 and 3 pages: 3 × 8 + 2 × 12 = 48 px wide and 8 px tall, plus padding.
        int desiredWidth = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + pageCount * dotRadius * 2 + Math.max(0, pageCount - 1) * gap);
        int desiredHeight = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + dotRadius * 2);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount <= 0) {
            return;
        }
        float totalWidth = pageCount * dotRadius * 2 + (pageCount - 1) * gap;
        // Centres the row inside the padding; a row wider than the view starts left of the
        // padding.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - totalWidth) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float step = dotRadius * 2 + gap;
        for (int i = 0; i < pageCount; i++) {
            canvas.drawCircle(left + dotRadius + i * step, cy, dotRadius, unselectedPaint);
        }
        // E.g. with step 20 px, page 1 and offset 0.5, the filled dot sits halfway between dots 1
        // and 2.
        float selectedX = left + dotRadius + (currentPage + pageOffset) * step;
        canvas.drawCircle(selectedX, cy, dotRadius, selectedPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        if (viewPager != null && viewPager.getAdapter() != null) {
            pageCount = viewPager.getAdapter().getCount();
        }
        currentPage = position;
        pageOffset = 0f;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
