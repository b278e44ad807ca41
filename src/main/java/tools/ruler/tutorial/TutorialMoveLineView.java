/*
 * Animates a vertical black line, with a touch marker below it, sliding right from the centre as
 * if dragged. The frame field is shared: LineAnimThread raises it every 100 ms and posts a redraw,
 * and onDraw shifts both the line and the marker by frame times 10 pixels. The marker bitmap and
 * the thread are created lazily in the first onDraw with a non-zero size. After frame 30 the
 * thread resets frame to 0, which returns both to the centre, and ends. Detaching cancels the
 * thread and recycles the bitmap; animThread stays set, so the slide plays once per view instance.
 */
package tools.ruler.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;

public class TutorialMoveLineView extends View {
    private Bitmap touchBitmap;
    private LineAnimThread animThread;

    public TutorialMoveLineView(Context context) {
        super(context);
    }

    public TutorialMoveLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialMoveLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animThread != null) {
            animThread.cancel();
        }
        if (touchBitmap != null && !touchBitmap.isRecycled()) {
            touchBitmap.recycle();
        }
        touchBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The thread is only created once the view has a size, because run reads the width and
        // height a single time.
        if (getWidth() > 0 && getHeight() > 0) {
            Paint pnt = new Paint();
            pnt.setDither(true);
            pnt.setAntiAlias(true);
            pnt.setFilterBitmap(true);
            pnt.setColor(Color.BLACK);
            pnt.setStrokeWidth(3);
            // A 600 px wide view at frame 12 puts the line at 300 + 120 = 420.
            int x = (getWidth() / 2 + frame * 10);
            canvas.drawLine(x, 0, x, getHeight(), pnt);
            if (touchBitmap == null) {
                touchBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ruler_tutorial_touch2);
            }
            if (animThread == null) {
                animThread = new LineAnimThread();
                animThread.launch();
            }
        }

        if (touchBitmap != null && !touchBitmap.isRecycled()) {
            Paint pnt = new Paint();
            pnt.setDither(true);
            pnt.setAntiAlias(true);
            pnt.setFilterBitmap(true);
            // The marker's left edge is centred and then given the same offset as the line, so the
            // marker's centre follows the line; a marker 80 px wide in a 600 px view starts at
            // 260.
            int x = (((getWidth() - touchBitmap.getWidth()) / 2) + frame * 10);
            // Sits on the bottom edge with a 5 dp margin.
            int y = getHeight() - touchBitmap.getHeight() - dpToPx(5);
            canvas.drawBitmap(touchBitmap, x, y, pnt);
        }
    }

    // Converts density-independent pixels to screen pixels.
    public int dpToPx(double dp) {
        return (int) DisplayUtil.dipToPx(getContext(), (float) dp);
    }

    private final int frameCount = 30;
    /**
     * Only changed by the thread. It stays between 0 and 31, so the slide goes at most about 310
     * px to the right of the centre.
     */
    private int frame = 0;

    class LineAnimThread extends Thread {
        long delay = 100;
        boolean running;

        LineAnimThread() {
        }

        /**
         * interrupt wakes the thread from sleep; after the logged exception, the running flag ends
         * the loop.
         */
        public void cancel() {
            running = false;
            interrupt();
            TutorialMoveLineView.this.invalidate();
        }

        public void launch() {
            running = true;
            start();
        }

        @Override
        public void run() {
            int width = TutorialMoveLineView.this.getWidth();
            int height = TutorialMoveLineView.this.getHeight();
            if (width == 0 || height == 0) {
                return;
            }

            // Each run starts the slide from the centre.
            frame = 0;

            while (running && !isInterrupted()) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    ErrorLogger.logException(e);
                }

                TutorialMoveLineView.this.postInvalidate();

                // The post-increment compares the old value, so ticks run for frame 0 through 30
                // (about 3.1 s) before the reset.
                if (frame++ >= frameCount) {
                    frame = 0;
                    running = false;
                    return;
                }
            }
        }
    }
}
