/*
 * An EditText that draws a blue rule under each text row, enough rows to fill the view height or
 * to cover every text line, whichever is more. For example, a height of 400 and a line height of
 * 40 give 10 rules, but 15 text lines give 15.
 */
package org.test.flashtest.tutorial.zipfileguide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class LineEditText extends EditText {

    // we need this constructor for LayoutInflater
    public LineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initializers run before this body, so mLinePaint already exists here.
        mLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mLinePaint.setColor(Color.BLUE);
    }

    private Rect mRect = new Rect();

    private Paint mLinePaint = new Paint();

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getHeight() / getLineHeight();
        if (getLineCount() > count) {
            count = getLineCount();
        }
        Rect r = mRect;
        Paint paint = mLinePaint;
        // The rules start one pixel below the first baseline and step by getLineHeight(); they are
        // drawn before super.onDraw so the text paints over them.
        int baseline = getLineBounds(0, r);

        for (int i = 0; i < count; i++) {
            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
            baseline = baseline + getLineHeight();
        }
        super.onDraw(canvas);
    }
}
