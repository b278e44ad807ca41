/*
 * Animates a row of colour stripes by shifting them sideways a little each frame. A Runnable
 * reposts itself every FRAME_DELAY ms while running is true, advancing shift and invalidating, and
 * onDraw turns shift into a pixel offset.
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin indeterminate loading bar: coloured stripes run across it while the animation is on.
 */
public class RainbowProgresssBar extends View {

    private static final int[] COLORS = {0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA};
    private static final long FRAME_DELAY = 30;

    private final Paint paint = new Paint();
    private boolean running;
    private float shift;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // A frame posted before stopAnimation ends the loop here instead of reposting.
            if (!running) {
                return;
            }
            // Shift stays in [0,1): 0.02 per frame gives one full cycle every 50 frames, about 1.5
            // s at 30 ms each.
            shift += 0.02f;
            if (shift >= 1f) {
                shift -= 1f;
            }
            invalidate();
            postDelayed(this, FRAME_DELAY);
        }
    };

    public RainbowProgresssBar(Context context) {
        this(context, null);
    }

    public RainbowProgresssBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RainbowProgresssBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void startAnimation() {
        // Without the guard, a second start would run two loops at once and double the speed.
        if (!running) {
            running = true;
            post(frame);
        }
    }

    public void stopAnimation() {
        running = false;
        removeCallbacks(frame);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending frame so the loop stops reposting once the view leaves its window.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        if (width <= 0) {
            return;
        }
        float stripe = width / (float) COLORS.length;
        float start = shift * width;
        // Twice the colours, starting one width left of start, keep 0..width covered at any shift:
        // width 600 and shift 0.5 give stripes of 100 from -300 to 900.
        for (int i = 0; i < COLORS.length * 2; i++) {
            float left = start - width + i * stripe;
            paint.setColor(COLORS[i % COLORS.length]);
            canvas.drawRect(left, 0, left + stripe, getHeight(), paint);
        }
    }
}
