/*
 * An ImageView that draws its drawable rotated about the view's centre by the angle last passed to
 * setAngle, which triggers a redraw.
 */
package org.test.flashtest.compass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CompassView extends ImageView {
	private float angle = 0;
	private Drawable compassImage = null;

	public CompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CompassView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The drawable is cached on first draw and bounded to the view's size at that moment;
		// later draws reuse it without refreshing either.
		if (compassImage == null) {
			compassImage = getDrawable();
			compassImage.setBounds(0, 0, getWidth(), getHeight());
		}
		canvas.save();
		canvas.rotate(angle, getWidth() / 2, getHeight() / 2);
		compassImage.draw(canvas);
		canvas.restore();
	}

	/**
	 * Sets the rotation angle and redraws the view.
	 */
	public void setAngle(float angle) {
		this.angle = angle;
		invalidate();
	}
}
