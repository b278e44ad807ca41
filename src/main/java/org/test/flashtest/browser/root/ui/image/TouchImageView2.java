package org.test.flashtest.browser.root.ui.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture viewer's image: it can be turned in steps, by the angle (0, 90, 180, 270) given.
 */
public class TouchImageView2 extends ImageView {

	private int angle = 0;

	public TouchImageView2(Context context) {
		super(context);
	}

	public TouchImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
		setRotation(angle);
	}
}
