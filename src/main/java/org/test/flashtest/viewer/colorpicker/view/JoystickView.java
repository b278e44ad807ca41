/*
 * Draws a translucent ring with a knob that follows the finger, and while a touch is down it keeps
 * reporting the knob's angle, power and direction. onTouchEvent moves knobX/knobY, clamped inside
 * the ring, and on the first down posts the view itself as a Runnable. run reports through the
 * listener and reposts itself every repeatInterval until held goes false. On release the queued
 * run is removed and the knob goes back to the centre. getAngle, getPower and getDirection work
 * out their values from knobX/knobY and the current size, so they can be read at any time.
 */
package org.test.flashtest.viewer.colorpicker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round joystick: the knob follows the finger inside the ring and, while it is held, the
 * listener hears at every repeat interval (REPEAT_MS unless set) the angle (degrees,
 * counter-clockwise from the right), the power (0 to 100, the knob's distance from the centre)
 * and the direction, one of eight sectors of 45 degrees: 1 and 2 right, 3 and 4 up, 5 and 6
 * left, 7 and 8 down.
 */
public class JoystickView extends View implements Runnable {

    public interface OnJoystickMoveListener {
        void onJoystickMove(int angle, int power, int direction);
    }

    public static final long REPEAT_MS = 100;

    /**
     * Delay between reports while the knob is held; only the two-argument setter changes it, and a
     * value under 10, such as 0, becomes 10, so run never reposts itself without a delay.
     */
    private long repeatInterval = REPEAT_MS;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnJoystickMoveListener listener;
    private float knobX, knobY;
    private boolean held;

    public JoystickView(Context context) {
        this(context, null);
    }

    public JoystickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JoystickView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ringPaint.setColor(Color.argb(0x60, 0x80, 0x80, 0x80));
        ringPaint.setStyle(Paint.Style.FILL);
        knobPaint.setColor(Color.argb(0xC0, 0x30, 0x30, 0x30));
        knobPaint.setStyle(Paint.Style.FILL);
    }

    public void setOnJoystickMoveListener(OnJoystickMoveListener listener) {
        this.listener = listener;
    }

    /** Also sets how often, in ms, the listener hears the held knob. */
    public void setOnJoystickMoveListener(OnJoystickMoveListener listener, long repeatInterval) {
        this.listener = listener;
        this.repeatInterval = Math.max(10, repeatInterval);
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    /**
     * The ring radius is half the shorter side and the knob a third of that, so the knob's centre
     * can travel up to two thirds of the ring radius.
     */
    private float knobRadius() {
        return radius() / 3f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // knobX/knobY are in view pixels, so a new size puts the knob back at the new centre.
        knobX = w / 2f;
        knobY = h / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius(), ringPaint);
        canvas.drawCircle(knobX, knobY, knobRadius(), knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - cx, dy = event.getY() - cy;
                // Farthest the knob centre may go while the knob stays inside the ring; a
                // 180-pixel view gives radius 90, knob 30 and max 60.
                float max = radius() - knobRadius();
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                // Past max, the offset is scaled down along the same line; dist > 0 keeps the
                // division away from zero. For example, dx 80 and dy 60 give dist 100 and become
                // 48 and 36 for max 60.
                if (dist > max && dist > 0) {
                    dx = dx * max / dist;
                    dy = dy * max / dist;
                }
                knobX = cx + dx;
                knobY = cy + dy;
                // Only the first down starts the repeat loop, so later moves don't queue extra
                // runs.
                if (!held) {
                    held = true;
                    post(this);
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing held makes any run that is still queued return without reporting or
                // reposting; removeCallbacks drops the queued one.
                held = false;
                removeCallbacks(this);
                knobX = cx;
                knobY = cy;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Reports the knob's position while it is held. */
    @Override
    public void run() {
        if (!held) {
            return;
        }
        if (listener != null) {
            listener.onJoystickMove(getAngle(), getPower(), getDirection());
        }
        postDelayed(this, repeatInterval);
    }

    public int getAngle() {
        // Screen y grows downward, so the centre minus knobY makes up positive. atan2 gives -180
        // to 180, and adding 360 before the modulo maps that onto 0 to 359; straight down gives
        // -90, which becomes 270.
        double a = Math.toDegrees(Math.atan2(getHeight() / 2f - knobY, knobX - getWidth() / 2f));
        return (int) ((a + 360) % 360);
    }

    public int getPower() {
        float max = radius() - knobRadius();
        if (max <= 0) {
            return 0;
        }
        float dx = knobX - getWidth() / 2f, dy = knobY - getHeight() / 2f;
        // Distance as a percentage of max, capped at 100; with max 60, a knob 30 pixels out gives
        // 50.
        return (int) Math.min(100, 100 * Math.sqrt(dx * dx + dy * dy) / max);
    }

    public int getDirection() {
        // A centred knob has power 0 and is reported with direction 0.
        if (getPower() == 0) {
            return 0;
        }
        // Shifting by 45 before dividing gives sectors of 45 degrees: 315 to 359 is 1, 0 to 44 is
        // 2, 45 to 89 is 3, and so on up to 270 to 314 as 8. For example, angle 100 gives 145 / 45
        // + 1 = 4.
        return ((getAngle() + 45) % 360) / 45 + 1;
    }
}
