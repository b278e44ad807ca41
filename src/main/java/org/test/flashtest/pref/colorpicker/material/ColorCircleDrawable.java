/*
 * Draws a filled circle in one color, with an optional thin ring in a second color, as the swatch
 * background in the color grid. The constructor builds the paints, onBoundsChange sizes the fill
 * and ring rectangles from the drawable bounds, and draw paints the fill oval first and the ring
 * on top of it.
 */
package org.test.flashtest.pref.colorpicker.material;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.test.flashtest.util.DisplayUtil;

public class ColorCircleDrawable extends Drawable {

	private final RectF boundsRect = new RectF();
	private final Paint fillPaint;

	private RectF strokeRect;
	private Paint strokePaint;

	public ColorCircleDrawable(int color, int borderColor) {
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setDither(true);
		fillPaint.setColor(color);
		fillPaint.setStyle(Paint.Style.FILL);

		// A borderColor of 0 leaves strokeRect and strokePaint null, so draw and onBoundsChange
		// skip the ring.
		if (borderColor != 0) {
			strokeRect = new RectF();
			strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG
					| Paint.DITHER_FLAG);
			strokePaint.setColor(borderColor);
			strokePaint.setAntiAlias(true);
			strokePaint.setDither(true);
			strokePaint.setStrokeWidth(DisplayUtil.dpToPx(1.0f));
			strokePaint.setStyle(Paint.Style.STROKE);
		}

	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawOval(boundsRect, fillPaint);
		if (strokePaint != null) {
			canvas.drawOval(strokeRect, strokePaint);
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		boundsRect.set(bounds);
		if (strokeRect != null) {
			strokeRect.set(bounds);
			// The 1dp stroke is centered on the oval path, so insetting by 2px keeps it from being
			// clipped at the edges; bounds 0,0,48,48 give a ring rect of 2,2,46,46.
			strokeRect.inset(2, 2);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		// Only the fill paint takes the alpha, and a redraw is requested only when the value
		// actually changes.
		if (fillPaint.getAlpha() != alpha) {
			fillPaint.setAlpha(alpha);
			invalidateSelf();
		}
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		fillPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Translucent because the corners outside the circle stay transparent.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		fillPaint.setFilterBitmap(filter);
		invalidateSelf();
	}

	@Override
	public void setDither(boolean dither) {
		fillPaint.setDither(dither);
		invalidateSelf();
	}

}
