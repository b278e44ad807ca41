/*
 * Underline span that also sets the text paint's color, so the spanned text and its underline draw
 * in the given color.
 */
package org.test.flashtest.viewer.text.LongText.control;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

public class ColorUnderlineSpan extends UnderlineSpan {
	private int color;
	
	public ColorUnderlineSpan(int color) {
		this.color = color;
	}
	
    @Override
    public void updateDrawState(TextPaint tp) {
        super.updateDrawState(tp);
        tp.setColor(color);
    }
}
