/*
 * Keeps the text at the largest size that fits the view's width. setTextSize records that size as
 * a ceiling. Each change of text or width runs fitText, which steps down from the ceiling until
 * the text is narrow enough or a floor of 8 sp is reached.
 */
package pelmelix.customview;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A single-line text view that shrinks its text, down to a minimum size, until the text fits the
 * view's width.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    /**
     * Ceiling that fitText shrinks from; as a field it is 0 until the constructor body assigns it.
     */
    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            fitText(w);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth());
    }

    private void fitText(int viewWidth) {
        int available = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Before layout the width is 0 and nothing is fitted; onSizeChanged fits again once the
        // width is known. The size check also stops fitting while maxTextSize is still 0 during
        // TextView's own constructor.
        if (available <= 0 || maxTextSize <= 0) {
            return;
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        String text = getText().toString();
        // A copy, so measuring never changes the size the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Shrinks one pixel per pass and measures again.
        while (size > minSize && paint.measureText(text) > available) {
            size -= 1;
            paint.setTextSize(size);
        }
        // Calls super so maxTextSize keeps the ceiling; the override would make the shrunk size
        // the new ceiling. The clamp matters when the floor is fractional: with a floor of 10.5
        // px, size drops from 11 to 10 and is raised back to 10.5.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minSize));
    }
}
