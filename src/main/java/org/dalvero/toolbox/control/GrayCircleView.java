/*
 * Draws a gray anti-aliased circle in the middle of the view. Its diameter is the view's width
 * minus the left and right padding.
 */
package org.dalvero.toolbox.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GrayCircleView extends View {
	private Paint paint;

	public GrayCircleView(Context context) {
		super(context);
	}

	public GrayCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GrayCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int desiredWidth = getWidth();
		int desiredHeight = getHeight();

		// A view with zero width or height draws nothing, and its paint is not created yet.
		if (desiredWidth > 0 && desiredHeight > 0) {
			// The paint is made on the first draw that has a size and is reused on every later
			// draw.
			if (paint == null) {
				paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
				paint.setColor(Color.GRAY);
			}

			int paddingX = getPaddingLeft() + getPaddingRight();

			// For example, width 100 with 10 padding on each side gives radius 40. Height and
			// vertical padding are not used, so a view shorter than it is wide cuts off the
			// circle.
			int radius = (desiredWidth - paddingX) / 2;

			canvas.drawCircle(desiredWidth / 2, desiredHeight / 2, radius, paint);

		}
	}
}
