/*
 * Draws a hue ring around a filled disc in the current color and turns touches into color picks. A
 * touch or drag anywhere outside the disc maps its angle around the center to a hue interpolated
 * from hueColors, then reports it through onColorChanged. Pressing inside the disc draws a
 * highlight ring around it, and lifting the finger inside the disc reports the current color
 * through onColorReleased.
 */
package org.test.flashtest.todo.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorCircle extends View {

    private Paint ringPaint;
    private Paint indicatorPaint;
    private float radius;
    /**
     * Seven stops whose first and last entries are equal, so both the sweep gradient and colorAt
     * join seamlessly at angle zero.
     */
    private int[] hueColors;
    private boolean pressed;
    private boolean inside;
    private OnColorChangedListener changeListener;

    public ColorCircle(Context context) {
        super(context);
        initPaints();
    }

    public ColorCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    void initPaints() {
        hueColors = new int[7];
        hueColors[0] = 0xffff0000;
        hueColors[1] = 0xffff00ff;
        hueColors[2] = 0xff0000ff;
        hueColors[3] = 0xff00ffff;
        hueColors[4] = 0xff00ff00;
        hueColors[5] = 0xffffff00;
        hueColors[6] = 0xffff0000;

        // Centered at the origin because onDraw translates the canvas to the view center before
        // drawing the ring.
        SweepGradient sg = new SweepGradient(0,0, hueColors, null);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setShader(sg);
        ringPaint.setStyle(Paint.Style.STROKE);

        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This width sets the gap between the disc and the ring, and also the offset of the
        // highlight ring in onDraw.
        indicatorPaint.setStrokeWidth(5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example with a 500-pixel view: radius is 100, so inner is 100 + 5*2 = 110 and outer is
        // 250. The ring stroke is then 140 wide and is drawn at radius 180, covering 110 to 250.
        float outer = Math.min(getWidth(), getHeight()) / 2;
        float inner = radius + indicatorPaint.getStrokeWidth() *2;

        canvas.translate(getWidth()/2, getHeight()/2);

        ringPaint.setStrokeWidth(outer - inner);
        canvas.drawCircle(0, 0, (outer + inner) / 2, ringPaint);
        canvas.drawCircle(0, 0, radius, indicatorPaint);
        if (pressed) {
            // The highlight temporarily switches the shared paint to stroke and changes its alpha.
            // Restoring the saved color afterwards also restores the alpha, so the next fill of
            // the disc is unaffected.
            int colr = indicatorPaint.getColor();
            indicatorPaint.setStyle(Paint.Style.STROKE);
            if (inside)
                indicatorPaint.setAlpha(0xff);
            else
                indicatorPaint.setAlpha(0x80);
            canvas.drawCircle(0, 0, radius + indicatorPaint.getStrokeWidth(), indicatorPaint);
            indicatorPaint.setStyle(Paint.Style.FILL);
            indicatorPaint.setColor(colr);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        // The radius is 0.4 of half the side, that is one fifth of it; a 500-pixel square gives
        // 100. The view is always measured square, using the smaller of the two spec sizes.
        radius = 0.4f * w / 2;
        setMeasuredDimension(w, w);
    }

    public void setColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public int getColor() {
        return indicatorPaint.getColor();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.changeListener = listener;
    }

    private int ave(int a, int b, float p) {
        return Math.round((b-a) * p) + a;
    }

    /**
     * Interpolates linearly between evenly spaced stops and clamps at both ends. Example with
     * seven stops: pos 0.25 gives p = 1.5, so i = 1 and the result lies halfway between stops 1
     * and 2; a channel going from 0 to 255 becomes round(127.5) = 128.
     */
    private int colorAt(int[] colors, float pos) {
        if (pos <= 0) {
            return colors[0];
        }
        if (pos >= 1) {
            return colors[colors.length-1];
        }
        float p = pos * (colors.length-1);
        int i = (int)p;
        p -= i;

        int c0 = colors[i];
        int c1 = colors[i+1];

        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The coordinates are taken relative to the center; paint is true when the touch lies on
        // or inside the disc.
        float x = e.getX() - getWidth() / 2;
        float y = e.getY() - getHeight() / 2;
        boolean paint = PointF.length(x, y) <= radius;

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = paint;
                if (pressed) {
                    inside = true;
                    invalidate();
                    break;
                }
                // touched on the ring: pick the hue right away

            case MotionEvent.ACTION_MOVE:
                // While pressed on the disc, moves only track whether the finger is still inside,
                // and redraw when that changes so the highlight alpha switches.
                if (pressed) {
                    if (inside != paint) {
                        inside = paint;
                        invalidate();
                    }
                } else {
                    // atan2 gives -π..π; dividing by 2π gives -0.5..0.5, and negative values are
                    // shifted up by 1, so v runs 0..1 around the circle. A touch straight below
                    // the center gives π/2, so v = 0.25.
                    float a = (float)Math.atan2(y, x);
                    float v = a / (float)Math.PI / 2;
                    if (v < 0) v += 1;
                    int newColor = colorAt(hueColors, v);
                    indicatorPaint.setColor(newColor);
                    if (changeListener != null)
                        changeListener.onColorChanged(this, newColor);
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (pressed) {
                    // released
                    if (paint && changeListener != null)
                        changeListener.onColorReleased(this, indicatorPaint.getColor());
                    pressed = false;
                    invalidate();
                }
                break;
        }
        // Consuming every event keeps the down, move and up events coming to this view.
        return true;
    }
}
