package org.test.flashtest.fingerpainter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.test.flashtest.util.ErrorLogger;

/**
 * The background layer under the drawing. backgroundMode: 0 none, 1 the host's background color
 * (FingerPaint.bgColor), 2 the image at backgroundImagePath, scaled to fit and centered.
 */
public class BackView extends View {
    public int backgroundMode = 0;
    public String backgroundImagePath = "";
    private Bitmap backgroundBitmap;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    public BackView(Context context) {
        super(context);
    }

    public BackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void applyBackground(int mode, String imagePath) {
        backgroundMode = mode;
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
        }
        backgroundBitmap = null;
        backgroundImagePath = imagePath == null ? "" : imagePath;
        if (mode == 2 && backgroundImagePath.length() > 0) {
            try {
                backgroundBitmap = BitmapFactory.decodeFile(backgroundImagePath);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } catch (OutOfMemoryError e) {
                ErrorLogger.log(e);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas, bitmapPaint);
    }

    /** Draws the background into canvas, which has the size of this view. */
    public void drawBackground(Canvas canvas, Paint paint) {
        if (backgroundMode == 1) {
            if (getContext() instanceof FingerPaint) {
                canvas.drawColor(((FingerPaint) getContext()).bgColor);
            }
        } else if (backgroundMode == 2 && backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            int w = getWidth();
            int h = getHeight();
            int bw = backgroundBitmap.getWidth();
            int bh = backgroundBitmap.getHeight();
            if (w <= 0 || h <= 0 || bw <= 0 || bh <= 0) {
                return;
            }
            float scale = Math.min(w / (float) bw, h / (float) bh);
            int dw = (int) (bw * scale);
            int dh = (int) (bh * scale);
            int left = (w - dw) / 2;
            int top = (h - dh) / 2;
            canvas.drawBitmap(backgroundBitmap, null, new Rect(left, top, left + dw, top + dh), paint);
        }
    }
}
