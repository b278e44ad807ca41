/*
 * Image span that reuses its drawable through a weak cache and adopts the text's own font metrics,
 * so the image does not change line height. draw then shifts the image vertically relative to the
 * line.
 */
package org.test.flashtest.browser.dialog.d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class DrawableImageSpan extends ImageSpan {
    private WeakReference<Drawable> cachedDrawable;

    public DrawableImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = loadDrawable();
        Rect rect = d.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            fm.ascent = pfm.ascent;
            fm.descent = pfm.descent;
            fm.top = pfm.top;
            fm.bottom = pfm.bottom;
        }
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = loadDrawable();
        canvas.save();
        int renderHeight = b.getIntrinsicHeight();
        int lineHeight = paint.getFontMetricsInt().descent - paint.getFontMetricsInt().ascent;
        int describeDiff = bottom - b.getBounds().bottom;
        // For example, intrinsic height 40 and line height 30 give 5. Adding bottom minus the
        // bounds' bottom, say 100 - 40 = 60, gives a y translation of 65.
        int transY = (renderHeight - lineHeight) / 2;
        transY += describeDiff;
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    /**
     * Returns the cached drawable until it is garbage collected, then reloads it through
     * getDrawable and caches the new one.
     */
    private Drawable loadDrawable() {
        Drawable drawable = null;
        if (cachedDrawable != null) {
            drawable = cachedDrawable.get();
        }
        if (drawable == null) {
            drawable = getDrawable();
            cachedDrawable = new WeakReference<Drawable>(drawable);
        }
        return drawable;
    }
}
