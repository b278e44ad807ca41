package org.dalvero.zipperplus.photocalendar.fastloader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.test.flashtest.viewer.zoom.ViewTouchImage;

/**
 * The zoomable image of an image page. Each time a touch ends it tells the hosting screen
 * (a FastLoaderHost) the page's zoom.
 */
public class TouchImageView extends ViewTouchImage {

    private int pagePosition;

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param position the page this view shows
     */
    public void setPosition(int position) {
        this.pagePosition = position;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean handled = super.onTouch(view, motionEvent);
        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                && getContext() instanceof FastLoaderHost) {
            ((FastLoaderHost) getContext()).onZoomChanged(getScale(), pagePosition);
        }
        return handled;
    }
}
