package org.test.flashtest.viewer.comic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Page view of the comic viewers. It shows one page scaled by a zoom option (0 original size,
 * 1 fit the screen, 2 fit the width, 3 fit the height), pans with a drag, zooms with a pinch or a
 * double tap, and steps through a page larger than the screen one screen at a time (down first,
 * then across) before the viewer turns the page. A horizontal fling that can't pan any further
 * turns the page through the listener.
 */
public class ViewTouchImage extends ImageView {

    /** Page turns asked for by ComicViewerFastActivity's view. */
    public interface PageMoveListener {
        void onNextPage();

        void onPreviousPage();
    }

    /** Page turns asked for by ComicViewerActivity's view. */
    public interface ImageTouchListener {
        void onMoveNextPage();

        void onMovePrevPage();
    }

    /** Part of the screen that one step moves, so that a strip stays in view. */
    private static final float STEP = 0.9f;
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private int zoomOpt = 1;
    private boolean alignEnd = false;
    private float baseScale = 1f;
    private PageMoveListener pageMoveListener;
    private ImageTouchListener imageTouchListener;
    private final GestureHandler gestureHandler;
    private final ScaleGestureDetector scaleDetector;

    public ViewTouchImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
        gestureHandler = new GestureHandler(context, new TouchListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public ViewTouchImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewTouchImage(Context context) {
        this(context, null);
    }

    public void setImageZoomOpt(int zoomOpt) {
        this.zoomOpt = zoomOpt;
        fitImage();
    }

    /**
     * @param alignEnd true shows the next image from its end (bottom, right), as when paging back;
     *                 false from its start.
     */
    public void setStartAligin(boolean alignEnd) {
        this.alignEnd = alignEnd;
    }

    public void setPageMovieListener(PageMoveListener listener) {
        this.pageMoveListener = listener;
    }

    public void setPageMovieListener(ImageTouchListener listener) {
        this.imageTouchListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Scales the image by the zoom option and puts it at its start or end. */
    private void fitImage() {
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
        switch (zoomOpt) {
            case 0:
                baseScale = 1f;
                break;
            case 2:
                baseScale = vw / iw;
                break;
            case 3:
                baseScale = vh / ih;
                break;
            default:
                baseScale = Math.min(vw / iw, vh / ih);
                break;
        }
        matrix.reset();
        matrix.postScale(baseScale, baseScale);
        float cw = iw * baseScale, ch = ih * baseScale;
        float dx = cw <= vw ? (vw - cw) / 2 : (alignEnd ? vw - cw : 0);
        float dy = ch <= vh ? (vh - ch) / 2 : (alignEnd ? vh - ch : 0);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    private RectF contentRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        return r;
    }

    private float getScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Moves the image by dx, dy, kept so that no gap opens where the image is larger than the view. */
    private void panBy(float dx, float dy) {
        RectF r = contentRect();
        if (r == null) {
            return;
        }
        dx = clampShift(dx, r.left, r.right, getWidth());
        dy = clampShift(dy, r.top, r.bottom, getHeight());
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    private static float clampShift(float delta, float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2 - start;
        }
        if (start + delta > 0) {
            return -start;
        }
        if (end + delta < size) {
            return size - end;
        }
        return delta;
    }

    private void zoomBy(float factor, float fx, float fy) {
        float scale = getScale();
        float target = Math.max(baseScale, Math.min(baseScale * MAX_ZOOM, scale * factor));
        factor = target / scale;
        matrix.postScale(factor, factor, fx, fy);
        panBy(0, 0);
    }

    public boolean canMoveNext() {
        RectF r = contentRect();
        return r != null && (r.bottom > getHeight() + 1 || r.right > getWidth() + 1);
    }

    public boolean canMovePrevious() {
        RectF r = contentRect();
        return r != null && (r.top < -1 || r.left < -1);
    }

    /** Shows the next screen of the page: down, and at the bottom the next column from its top. */
    public void moveNext() {
        RectF r = contentRect();
        if (r == null) {
            return;
        }
        if (r.bottom > getHeight() + 1) {
            panBy(0, -getHeight() * STEP);
        } else if (r.right > getWidth() + 1) {
            panBy(-getWidth() * STEP, -r.top);
        }
    }

    /** Shows the previous screen of the page: up, and at the top the previous column from its bottom. */
    public void movePrevious() {
        RectF r = contentRect();
        if (r == null) {
            return;
        }
        if (r.top < -1) {
            panBy(0, getHeight() * STEP);
        } else if (r.left < -1) {
            panBy(getWidth() * STEP, getHeight() - r.bottom);
        }
    }

    public boolean canPanForward() {
        return canMoveNext();
    }

    public boolean canPanBackward() {
        return canMovePrevious();
    }

    public void panForward() {
        moveNext();
    }

    public void panBackward() {
        movePrevious();
    }

    private void turnPage(boolean next) {
        if (next) {
            if (pageMoveListener != null) {
                pageMoveListener.onNextPage();
            }
            if (imageTouchListener != null) {
                imageTouchListener.onMoveNextPage();
            }
        } else {
            if (pageMoveListener != null) {
                pageMoveListener.onPreviousPage();
            }
            if (imageTouchListener != null) {
                imageTouchListener.onMovePrevPage();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureHandler.onTouch(event);
        }
        return true;
    }

    private class TouchListener extends GestureHandler.Listener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            panBy(-distanceX, -distanceY);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (getScale() > baseScale * 1.01f) {
                fitImage();
            } else {
                zoomBy(2f, e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return performClick();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                return false;
            }
            RectF r = contentRect();
            if (r == null) {
                return false;
            }
            if (velocityX < 0 && r.right <= getWidth() + 1) {
                turnPage(true);
                return true;
            }
            if (velocityX > 0 && r.left >= -1) {
                turnPage(false);
                return true;
            }
            return false;
        }
    }
}
