/*
 * Blinks a clock icon in the centre of the view, with the image decoded at reduced resolution.
 * BlinkThread raises the shared frame counter every 100 ms and posts a redraw. onDraw shows the
 * clock only while frame / 5 is even. The bitmap and the thread are created lazily in the first
 * onDraw with a non-zero size, the thread stops after frame 30, and both are released when the
 * view is detached. Because the thread leaves frame at 0, the clock stays visible once the
 * blinking ends.
 */
package tools.ruler.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;

public class TutorialRecordView extends View {

    private Bitmap clockBitmap;
    private BlinkThread animThread;

    public TutorialRecordView(Context context) {
        super(context);
    }

    public TutorialRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialRecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0) return;

        if (clockBitmap == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A sample size of 2 halves the width and height of the decoded image compared with a
            // normal decode, using about a quarter of the memory.
            opts.inSampleSize = 2;
            clockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ruler_ic_clock, opts);
        }
        if (clockBitmap != null && !clockBitmap.isRecycled()) {
            Paint pnt = new Paint();
            pnt.setDither(true);
            pnt.setAntiAlias(true);
            pnt.setFilterBitmap(true);
            int hgap = (getWidth() - clockBitmap.getWidth()) / 2;
            int vgap = (getHeight() - clockBitmap.getHeight()) / 2;
            // Blink: show the clock for five frames, hide it for the next five
            if ((frame / 5) % 2 == 0) {
                canvas.drawBitmap(clockBitmap, hgap, vgap, pnt);
            }
        }
        // Started after the first sized draw, even if the bitmap failed to decode, because run
        // reads the view size once at its start.
        if (animThread == null) {
            animThread = new BlinkThread();
            animThread.launch();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animThread != null) {
            animThread.cancel();
        }
        if (clockBitmap != null && !clockBitmap.isRecycled()) {
            clockBitmap.recycle();
        }
        clockBitmap = null;
    }

    private final int frameCount = 30;
    /**
     * Only changed by the thread. The clock shows for frames 0 to 4, hides for 5 to 9, and so on,
     * showing again at 30 before the reset to 0.
     */
    private int frame = 0;

    class BlinkThread extends Thread {
        long delay = 100;
        boolean running;

        BlinkThread() {
        }

        /**
         * interrupt wakes the thread from sleep, and after the logged exception the cleared
         * running flag ends the loop.
         */
        public void cancel() {
            running = false;
            interrupt();
            TutorialRecordView.this.invalidate();
        }

        public void launch() {
            running = true;
            start();
        }

        @Override
        public void run() {
            final int width = TutorialRecordView.this.getWidth();
            final int height = TutorialRecordView.this.getHeight();
            if (width == 0 || height == 0) {
                return;
            }

            // Each run starts with the clock visible.
            frame = 0;

            while (running && !isInterrupted()) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    ErrorLogger.logException(e);
                }

                TutorialRecordView.this.postInvalidate();

                // The old value is compared, so 31 ticks run, from frame 0 through 30, before the
                // thread ends.
                if (frame++ >= frameCount) {
                    frame = 0;
                    running = false;
                    return;
                }
            }
        }
    }
}
