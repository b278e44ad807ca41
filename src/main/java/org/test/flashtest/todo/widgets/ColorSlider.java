/*
 * Vertical gradient strip running from startColor at the top to endColor at the bottom that
 * reports the color under the finger. A touch or drag maps y to a fraction of the height and
 * interpolates between the two colors. It notifies onColorChanged only, never onColorReleased.
 */
package org.test.flashtest.todo.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSlider extends View {
    /**
     * Preferred sizes, used when the parent leaves the size open or only caps it; both are 0
     * unless set.
     */
    public int fixedWidth;
    public int fixedHeight;

    private Paint paint;
    private int startColor;
    private int endColor;
    private OnColorChangedListener changeListener;

    public ColorSlider(Context context) {
        super(context);
        initPaint();
    }

    public ColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    void initPaint() {
        startColor = Color.WHITE;
        endColor = Color.BLACK;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The gradient is rebuilt on every draw, so it follows the current height and any colors
        // set since the last draw.
        LinearGradient lg = new LinearGradient(0,0, 0,getHeight(), startColor, endColor, Shader.TileMode.CLAMP);
        paint.setShader(lg);
        canvas.drawRect(0,0, getWidth(), getHeight(), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int preferred = fixedWidth;
        return getMeasurement(measureSpec, preferred);
    }

    private int measureHeight(int measureSpec) {
        int preferred = fixedHeight;
        return getMeasurement(measureSpec, preferred);
    }

    /**
     * Example: an AT_MOST spec of 300 with a preferred size of 40 gives 40, while an EXACTLY spec
     * of 300 gives 300 whatever the preferred size.
     */
    private int getMeasurement(int measureSpec, int preferred) {
        int specSize = MeasureSpec.getSize(measureSpec);
        int measurement = 0;

        switch(MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY:
                // The size of this view has been given.
                measurement = specSize;
                break;
            case MeasureSpec.AT_MOST:
                // Take the minimum of the preferred size and what
                // we were told to be.
                measurement = Math.min(preferred, specSize);
                break;
            default:
                // UNSPECIFIED: the preferred size is used as is.
                measurement = preferred;
                break;
        }
        return measurement;
    }

    public void setColors(int start, int end) {
        startColor = start;
        endColor = end;
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        changeListener = listener;
    }

    private int ave(int a, int b, float p) {
        return Math.round((b-a) * p) + a;
    }

    /**
     * Fractions outside 0..1, which occur when a drag goes above or below the strip, are clamped
     * to the end colors. Inside that range each channel is interpolated; for example, p = 0.5 from
     * 0 to 255 gives 128.
     */
    private int colorAt(int c0, int c1, float p) {
        if (p <= 0) {
            return c0;
        }
        if (p >= 1) {
            return c1;
        }

        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float y = e.getY();

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Example: y = 150 on a 300-pixel strip gives v = 0.5, which is halfway between
                // the two colors.
                float v = y / getHeight();
                int newColor = colorAt(startColor, endColor, v);
                if (changeListener != null)
                    changeListener.onColorChanged(this, newColor);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                // Lifting the finger does nothing, because the last down or move has already
                // reported the color.
                break;

        }
        return true;
    }
}
