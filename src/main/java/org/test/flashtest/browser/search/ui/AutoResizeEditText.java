/*
 * An EditText that shrinks its text size in one-pixel steps until the text fits the available
 * width, never going below minTextSize. It grows back to maxTextSize when the text is shortened or
 * cleared. Resizing runs on every text change, width change and measure pass. setTextSize is
 * overridden to skip calls whose size equals the last one set.
 */
package org.test.flashtest.browser.search.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;

public class AutoResizeEditText extends AppCompatEditText {

    private float minTextSize, maxTextSize;

    private float currentTextSize;

    public AutoResizeEditText(Context context) {
        super(context);
        initTextSize(context);
    }

    public AutoResizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextSize(context);
    }

    private void initTextSize(Context context) {
        // The pixel size at construction, such as one set in XML, becomes the upper bound.
        maxTextSize = getTextSize();

        try {
            minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9, getResources().getDisplayMetrics());
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            minTextSize = 15.0F;
        }
    }

    private void resizeText(String str, int viewWidth) {
        // A zero width means the view has not been laid out yet, so there is nothing to fit.
        if (viewWidth <= 0) {
            return;
        }
        if (StringUtils.isEmpty(str)) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
            return;
        }

        // Compound padding covers the padding plus any compound drawables, so fitWidth is the room
        // left for the text itself.
        int fitWidth = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
        float scaledTextSize;
        // reset to max text size then calculate the text size
        scaledTextSize = maxTextSize;
        // Starting from the maximum every time lets the text grow again after characters are
        // deleted.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);

        // adjust text size
        while (scaledTextSize > minTextSize) {
            // measure the text width with the current paint
            float width = getPaint().measureText(str);

            // Each pass measures with the paint updated by the previous setTextSize. With
            // maxTextSize 40 and minTextSize 27, text that first fits at 38 is measured at 40, 39
            // and 38. Text that never fits ends at 27 without being measured there.
            if (width <= fitWidth) {
                break;
            } else {
                scaledTextSize -= 1;
                if (scaledTextSize <= minTextSize) {
                    scaledTextSize = minTextSize;
                    break;
                }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
            }
        }

        // Set the new text size
        setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
    }

    @Override
    public void setTextSize(int unit, float size) {
        // Only the size value is compared, starting from 0, so a repeated call with the same size
        // never reaches the superclass.
        if (currentTextSize != size) {
            currentTextSize = size;
            super.setTextSize(unit, size);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        // Before layout getWidth() is 0, so nothing is resized until onSizeChanged or onMeasure
        // supplies a width.
        resizeText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int width, int height,
                                 int oldWidth, int oldHeight) {
        if (width != oldWidth) {
            resizeText(getText().toString(), width);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the size from the width spec on every measure pass.
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);

        resizeText(getText().toString(), measuredWidth);
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    /**
     * Takes effect on the next resize; nothing is recalculated here.
     */
    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

}
