/*
 * Shrinks a TextView's text size until its text fits within the width minus padding. Candidates
 * are the theme's large, medium and small text sizes, then 70% of small; they are resolved once
 * into static fields shared by all instances. Each fit tries them largest first on a private paint
 * copy, skips any above the size the view started with, and reruns when the width or text changes.
 */
package org.test.flashtest.unitconverter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FitTextView extends TextView
{
    private final static int[] textSizeAttrs = new int[] { android.R.attr.textSize };

    private Paint paint;
    private float maxTextSize;
    private static int largeTextSize = -1;
    private static int mediumTextSize = -1;
    private static int smallTextSize = -1;
    private static int minTextSize = -1;

    public FitTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (smallTextSize == -1)
        {
            smallTextSize = resolveTextSize(context, android.R.attr.textAppearanceSmall);
            if (minTextSize == -1)
            {
                // For example a small size of 20 px gives a floor of 14 px.
                minTextSize = (int) (smallTextSize * 0.7);
            }
        }
        if (mediumTextSize == -1)
        {
            mediumTextSize = resolveTextSize(context, android.R.attr.textAppearanceMedium);
        }
        if (largeTextSize == -1)
        {
            largeTextSize = resolveTextSize(context, android.R.attr.textAppearanceLarge);
        }

        maxTextSize = getTextSize();
        paint = new Paint();
        // Measuring uses this copy, so trial sizes never touch the paint the view draws with.
        paint.set(getPaint());
    }

    private int resolveTextSize(Context context, final int resid)
    {
        TypedValue tv = new TypedValue();
        // Resolves the text appearance attribute to a style resource id, then reads that style's
        // textSize in pixels, or -1 if it has none.
        context.getTheme().resolveAttribute(resid, tv, true);
        int id = tv.data;
        TypedArray ta = context.obtainStyledAttributes(id, textSizeAttrs);
        int ret = ta.getDimensionPixelSize(0, -1);
        ta.recycle();

        return ret;
    }

    private boolean fitsAtSize(String text, int maxWidth, int size)
    {
        paint.setTextSize(size);
        // Strict comparison: text exactly as wide as the space is treated as not fitting.
        return paint.measureText(text) < maxWidth;
    }

    private void fitTextToWidth(String text, int width)
    {
        // Width is 0 before layout, so nothing happens until onSizeChanged supplies a real width.
        if (width > 0)
        {
            int maxWidth = width - getPaddingLeft() - getPaddingRight();
            if (fitsAtSize(text, maxWidth, largeTextSize) && largeTextSize <= maxTextSize)
            {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
            }
            else if (fitsAtSize(text, maxWidth, mediumTextSize) && mediumTextSize <= maxTextSize)
            {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
            }
            else if (fitsAtSize(text, maxWidth, smallTextSize) && smallTextSize <= maxTextSize)
            {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
            }
            else if (minTextSize < maxTextSize)
            {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if (w != oldw)
        {
            fitTextToWidth(getText().toString(), w);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after)
    {
        fitTextToWidth(text.toString(), getWidth());
    }
}
