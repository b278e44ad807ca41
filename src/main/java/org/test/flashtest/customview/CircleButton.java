/*
 * An image button that draws a filled circle behind its image and a translucent ring that grows
 * out from under the fill while pressed. setPressed swaps the fill to a slightly lighter colour
 * and runs an ObjectAnimator on the animationProgress property. The property's setter stores the
 * value and invalidates, and onDraw adds that value to the ring radius. Geometry comes from
 * onSizeChanged, and the stroke width from a 4dp default or a styled attribute read in init.
 */
package org.test.flashtest.customview;

import org.dalvero.zippertools.R;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;


public class CircleButton extends ImageView {
	private Paint fillPaint;
	private Paint strokePaint;
	private int centerX;
	private int centerY;
	private int outerRadius;
	private int innerRadius;
	private float animationProgress;
	private int strokeWidth;
	private int pressedColor;
	private int color = Color.BLACK;
	/**
	 * Drives animationProgress by property name through its getter and setter, so those must keep
	 * their names; it exists only on Honeycomb or later, and every use checks the same SDK level.
	 */
	private ObjectAnimator pressAnimator;

	public CircleButton(Context context) {
		super(context);
		init(context, null);
	}

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CircleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// Skips the colour swap while fillPaint is still null, before init has created it.
		if (fillPaint != null) {
			fillPaint.setColor(pressed ? pressedColor : color);
		}
		if (pressed) {
			animatePress();
		} else {
			animateRelease();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The ring is drawn first and the fill over it, so at rest the ring is hidden. With
		// outerRadius 50 and stroke 8, the ring is centred at 38 (spanning 34..42) under a fill of
		// radius 42; fully pressed it centres at 46, spanning 42..50, just inside the view.
		canvas.drawCircle(centerX, centerY, innerRadius + animationProgress, strokePaint);
		canvas.drawCircle(centerX, centerY, outerRadius - strokeWidth, fillPaint);
		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		centerX = w / 2;
		centerY = h / 2;
		outerRadius = Math.min(w, h) / 2;
		// Outer radius minus one and a half strokes, with the half stroke rounded down by integer
		// division.
		innerRadius = (outerRadius - strokeWidth - strokeWidth / 2);
	}

	public float getAnimationProgress() {
		return animationProgress;
	}

	public void setAnimationProgress(float animationProgress) {
		this.animationProgress = animationProgress;
		invalidate();
	}

	public void setColor(int color) {
		this.color = color;
		pressedColor = lighten(color, 10);
		fillPaint.setColor(this.color);
		strokePaint.setColor(this.color);
		// The ring uses the same colour at alpha 75 out of 255.
		strokePaint.setAlpha(75);
		invalidate();
	}

	private void animateRelease() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Release always animates from the full strokeWidth down to 0, whereas press starts
			// from the current progress.
			pressAnimator.setFloatValues(strokeWidth, 0f);
			pressAnimator.start();
		}
	}

	private void animatePress() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			pressAnimator.setFloatValues(animationProgress, strokeWidth);
			pressAnimator.start();
		}
	}

	private void init(Context context, AttributeSet attrs) {
		setFocusable(true);
		setScaleType(ScaleType.CENTER_INSIDE);
		setClickable(true);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);

		strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
				getResources().getDisplayMetrics());

		int color = Color.BLACK;
		if (attrs != null) {
			TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.CircleButton);
			color = styled.getColor(0, Color.BLACK);
			// Indexes 0 and 1 follow the order of attributes in R.styleable.CircleButton; the 4dp
			// default is already converted to pixels.
			strokeWidth = (int) styled.getDimension(1, strokeWidth);
			styled.recycle();
		}
		setColor(color);

		// Applied after the styled value is read, so the paint uses the final width.
		strokePaint.setStrokeWidth(strokeWidth);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int pressDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
			pressAnimator = ObjectAnimator.ofFloat(this, "animationProgress", new float[] { 0f, 0f });
			pressAnimator.setDuration(pressDuration);
		}
	}

	private int lighten(int color, int offset) {
		// Adds offset to each colour channel, capped at 255, and keeps alpha unchanged; black
		// 0xFF000000 becomes 0xFF0A0A0A.
		int a = Math.min(0xFF, Color.alpha(color));
		int r = Math.min(0xFF, Color.red(color) + offset);
		int g = Math.min(0xFF, Color.green(color) + offset);
		int b = Math.min(0xFF, Color.blue(color) + offset);
		return Color.argb(a, r, g, b);
	}
}
