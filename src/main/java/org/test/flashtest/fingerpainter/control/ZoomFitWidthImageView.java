package org.test.flashtest.fingerpainter.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of the picture preview; the preview dialog sets its matrix to fit the picture
 * to the view's width.
 */
public class ZoomFitWidthImageView extends ImageView {

    public ZoomFitWidthImageView(Context context) {
        super(context);
    }

    public ZoomFitWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomFitWidthImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
