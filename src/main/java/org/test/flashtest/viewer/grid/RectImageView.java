/*
 * Image view forced square to its measured width that draws a 2-pixel white border over its image.
 * Drawing is skipped entirely when the bitmap behind the drawable has been recycled. The image is
 * cleared once on detach, and the public detached flag records whether the view is currently
 * attached.
 */
package org.test.flashtest.viewer.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicBoolean;

public class RectImageView extends ImageView {

    public AtomicBoolean detached = new AtomicBoolean(false);

    /**
     * A single paint shared by all instances; the static block configures it once.
     */
    private static final Paint borderPaint = new Paint();
    static {
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
    }
    private final Rect borderRect = new Rect();

    private int viewWidth = 0;
    private int viewHeight = 0;

    public RectImageView(Context context) {
        super(context);
    }

    public RectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Returning before super.onDraw avoids drawing a recycled bitmap, and no border is drawn
        // in that case either.
        if (drawable!=null && drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap()!=null) {
            // 이미지는 있는데, 사용 불가능한 이미지라면 표시하지 않도록한다.
            if (((BitmapDrawable)drawable).getBitmap().isRecycled()) {
                return;
            }
        }
        super.onDraw(canvas);

        viewWidth = getWidth();
        viewHeight = getHeight();

        // The rectangle is inset by one pixel, so the 2-pixel stroke centred on its path covers
        // the outermost two pixels of the view. Example: a 200×200 view draws from (1, 1) to (199,
        // 199).
        if (viewWidth != 0 && viewHeight != 0) {
            borderRect.set(0, 0, viewWidth, viewHeight);
            canvas.drawRect(borderRect.left + 1, borderRect.top + 1, borderRect.right - 1, borderRect.bottom - 1,
                    borderPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is replaced by the measured width, so the view is always square whatever the
        // height spec asks for.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Redraws so the border matches the new size.
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the first detach since the last attach clears the image; onAttachedToWindow resets
        // the flag.
        if (detached.get()==false) {
            detached.set(true);
            setImageBitmap(null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached.set(false);
    }
}
