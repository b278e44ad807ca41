/*
 * An ImageView that sizes its height from the drawable's aspect ratio and the width it is given,
 * and draws a light grey 5-pixel border around its bounds. onMeasure takes the offered width and
 * scales the drawable's intrinsic height to match; with no drawable, or one whose intrinsic width
 * is zero, it falls back to the normal ImageView measuring. onDraw draws the image first, then the
 * outline on top.
 */
package com.renvanix.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class FitWidthImgView extends ImageView {

	private Rect bounds;
	private Paint borderPaint;

	public FitWidthImgView(Context context) {
		super(context);
		bounds = new Rect();
		initPaint(context);
	}

	public FitWidthImgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bounds = new Rect();
		initPaint(context);
	}

	public FitWidthImgView(Context context, AttributeSet attrs, int defstyle) {
		super(context, attrs, defstyle);
		bounds = new Rect();
		initPaint(context);
	}

	private void initPaint(Context context) {
		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setDither(true);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.parseColor("#d2d2d2"));
		borderPaint.setStrokeWidth(5f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final Drawable d = getDrawable();
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int intrinsicWidth = d.getIntrinsicWidth();
		// Guards the division below against a zero width.
		if (intrinsicWidth == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// For example, a 200x100 drawable offered a width of 600 gets a measured height of 300;
		// the height spec is ignored.
		int desiredHeight = d.getIntrinsicHeight() * width / intrinsicWidth;
		setMeasuredDimension(width, desiredHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		// Bounds are refreshed on every draw, so the border follows size changes.
		bounds.set(0, 0, w, h);
		canvas.drawRect(bounds, borderPaint);
	}

}
