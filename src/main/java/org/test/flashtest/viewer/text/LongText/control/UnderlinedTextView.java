/*
 * Text view that, once enableUnderline is called, draws a stroke under each laid-out line from
 * that line's left edge to its right. enableUnderline builds the paint and an offset from the font
 * metrics that lifts the stroke off the extra line spacing, and onDraw draws the strokes after the
 * text.
 */
package org.test.flashtest.viewer.text.LongText.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;

import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;

public class UnderlinedTextView extends AppCompatTextView {
	private boolean underlineEnabled;
	private Paint underlinePaint;
	private Rect bounds;
	private int descentOffset;
	private int color;
	private int strokeWidth;

	public UnderlinedTextView(Context context) {
		this(context, null);
	}

	public UnderlinedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UnderlinedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void enableUnderline(int color) {
		// The stroke width is fixed at 1 dp on the first call.
		if (this.strokeWidth == 0) {
			this.strokeWidth = (int) DisplayUtil.dpToPx(1f);
		}
		
		// A new paint is built only the first time or when the color changes, since this is the
		// only place its color is set.
		if (this.bounds == null || this.color != color) {
			this.bounds = new Rect();
			this.underlinePaint = new Paint();
			this.underlinePaint.setStyle(Paint.Style.STROKE);
			this.underlinePaint.setColor(color);
			this.underlinePaint.setStrokeWidth(this.strokeWidth);
		}
		
		Paint.FontMetricsInt fmi = getPaint().getFontMetricsInt();
		// Offset subtracted from a line's bottom; for example, ascent -28, descent 7, bottom 8 and
		// line height 46 give |36 - 46| - 1 = 9, so the stroke sits 9 px above the line bottom.
		this.descentOffset = Math.abs(fmi.bottom - fmi.ascent - getLineHeight()) - (fmi.bottom - fmi.descent);
		this.color = color;
		this.underlineEnabled = true;
		invalidate();
	}
	
	public void disableUnderline() {
		this.underlineEnabled = false;
		invalidate();
	}

	public boolean isUnderlineEnabled() {
		return this.underlineEnabled;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.underlineEnabled && !TextUtils.isEmpty(getText())) {
			try {
				int lineCount = getLineCount();
				Layout layout = getLayout();
				int paddingTop = getPaddingTop();
				int paddingLeft = getPaddingLeft();
				for (int i = 0; i < lineCount; i++) {
					// Layout positions are shifted by the padding into view coordinates.
					float lineLeft = layout.getLineLeft(i) + paddingLeft;
					float lineRight = layout.getLineRight(i) + paddingLeft;
					int lineBottom = layout.getLineBottom(i) + paddingTop;
					// The last line uses its bottom without the offset.
					if (i < lineCount - 1) {
						lineBottom -= this.descentOffset;
					}
					canvas.drawLine(lineLeft, lineBottom, lineRight, lineBottom, this.underlinePaint);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

}
