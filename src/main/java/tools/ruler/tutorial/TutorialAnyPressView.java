/*
 * Animates a tutorial hint: a rectangle image pinned to the top centre and a touch marker that
 * jumps to random points inside it. Both bitmaps are decoded and the animation thread is started
 * lazily in the first onDraw with a non-zero size. RandomMoveThread writes touchX and touchY,
 * which onDraw reads, and requests a redraw every 100 ms. After 31 ticks it puts the marker back
 * at the view centre and stops. onDetachedFromWindow cancels the thread and recycles both bitmaps;
 * animThread is never cleared, so the animation plays at most once per view instance.
 */
package tools.ruler.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;

public class TutorialAnyPressView extends View {
    private Bitmap rectBitmap;
    private Bitmap touchBitmap;
    /**
     * Top-left corner of the marker in view pixels, written by the animation thread and read by
     * onDraw.
     */
    private int touchX, touchY;
    private RandomMoveThread animThread;

    public TutorialAnyPressView(Context context) {
        super(context);
    }

    public TutorialAnyPressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialAnyPressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a laid-out size, nothing is decoded or started; run would also exit at once on a
        // zero width or height.
        if (getWidth() <= 0 || getHeight() <= 0) return;

        if (rectBitmap == null) {
            rectBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ruler_tutorial_rect);
        }
        if (touchBitmap == null) {
            touchBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ruler_tutorial_touch2);
        }
        // Started only here, once the view has a size, because run reads getWidth and getHeight a
        // single time at its start.
        if (animThread == null) {
            animThread = new RandomMoveThread();
            animThread.launch();
        }

        if (rectBitmap != null && !rectBitmap.isRecycled()) {
            Paint pnt = new Paint();
            pnt.setDither(true);
            pnt.setAntiAlias(true);
            pnt.setFilterBitmap(true);
            // Centres the rectangle horizontally, e.g. a 720 px view and a 400 px bitmap give 160.
            // vgap is 0, so the rectangle is pinned to the top; the thread's touchY therefore adds
            // no vertical offset.
            int hgap = (getWidth() - rectBitmap.getWidth()) / 2;
            int vgap = 0;
            canvas.drawBitmap(rectBitmap, hgap, vgap, pnt);
        }
        if (touchBitmap != null && !touchBitmap.isRecycled()) {
            Paint pnt = new Paint();
            pnt.setDither(true);
            pnt.setAntiAlias(true);
            pnt.setFilterBitmap(true);

            // Drawn after the rectangle so the marker lies on top of it.
            canvas.drawBitmap(touchBitmap, touchX, touchY, pnt);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After this, the thread's isRecycled and null checks keep it from using the recycled
        // bitmaps.
        if (animThread != null) {
            animThread.cancel();
        }
        if (rectBitmap != null && !rectBitmap.isRecycled()) {
            rectBitmap.recycle();
        }
        rectBitmap = null;
        if (touchBitmap != null && !touchBitmap.isRecycled()) {
            touchBitmap.recycle();
        }
        touchBitmap = null;
    }

    class RandomMoveThread extends Thread {
        final int frameCount = 30;
        int frame = 0;
        /**
         * Milliseconds between ticks; 31 ticks take about 3.1 s.
         */
        long delay = 100;
        boolean running;
        Random random = new Random();

        RandomMoveThread() {
        }

        /**
         * interrupt wakes the thread from sleep; the exception is logged, the rest of that tick
         * still runs, and the loop then ends because running is false.
         */
        public void cancel() {
            running = false;
            interrupt();
            TutorialAnyPressView.this.invalidate();
        }

        /**
         * Centres the marker right after start; run sleeps before its first move, so this centred
         * position is what the first frames show.
         */
        public void launch() {
            running = true;
            start();
            if (touchBitmap != null && !touchBitmap.isRecycled()) {
                touchX = (TutorialAnyPressView.this.getWidth() - touchBitmap.getWidth()) / 2;
                touchY = (TutorialAnyPressView.this.getHeight() - touchBitmap.getHeight()) / 2;
            }
        }

        @Override
        public void run() {
            final int width = TutorialAnyPressView.this.getWidth();
            final int height = TutorialAnyPressView.this.getHeight();
            if (width == 0 || height == 0) {
                return;
            }
            frame = 0;

            while (running && !isInterrupted()) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    ErrorLogger.logException(e);
                }

                TutorialAnyPressView.this.postInvalidate();
                try {
                    // Every fifth frame the touch marker jumps to a random spot inside the rectangle
                    if (frame % 5 == 0 && touchBitmap != null && !touchBitmap.isRecycled() && rectBitmap != null && !rectBitmap.isRecycled()) {
                        // The random point is clamped so the marker's left and top edges never go
                        // before the rectangle's. Example: rectangle 400x300, marker 80x80, view
                        // 720 wide: xp 20 is raised to 40, so touchX = 40 - 40 + 160 = 160; yp 150
                        // gives touchY = 150 - 40 = 110.
                        int xp = random.nextInt(rectBitmap.getWidth());
                        int yp = random.nextInt(rectBitmap.getHeight());
                        if (xp < touchBitmap.getWidth() / 2) {
                            xp = touchBitmap.getWidth() / 2;
                        }
                        if (yp < touchBitmap.getHeight() / 2) {
                            yp = touchBitmap.getHeight() / 2;
                        }
                        touchX = xp - touchBitmap.getWidth() / 2 + (TutorialAnyPressView.this.getWidth() - rectBitmap.getWidth()) / 2;
                        touchY = yp - touchBitmap.getHeight() / 2;
                    }
                    // The post-increment compares the old value, so ticks run for frame 0 through
                    // 30; moves happen at 0, 5, ..., 30, and the last tick recentres the marker
                    // and ends the thread.
                    if (frame++ >= frameCount) {
                        frame = 0;
                        running = false;
                        if (touchBitmap != null && !touchBitmap.isRecycled()) {
                            touchX = (TutorialAnyPressView.this.getWidth() - touchBitmap.getWidth()) / 2;
                            touchY = (TutorialAnyPressView.this.getHeight() - touchBitmap.getHeight()) / 2;
                        }
                        return;
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                    return;
                }
            }
        }
    }
}
