/*
 * Renders a saturation/brightness field for one hue into an offscreen bitmap. A vertical
 * white-to-black gradient is multiplied with a horizontal white-to-hue gradient, so the top-left
 * is white, the top-right is the pure hue and the bottom edge is black. setHue() stores the hue
 * and redraws, and before the view has a size it only stores the value until onSizeChanged draws.
 */
package org.test.flashtest.fingerpainter.dialog.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import org.test.flashtest.util.ErrorLogger;

public class ColorPickerView extends View {
    Paint shaderPaint;
    Shader shader;
    /**
     * Hue, saturation and value; only the hue is ever changed, and saturation and value stay at 1
     * so the right edge shows the full colour.
     */
    final float[] hsv = {1, 1, 1};

    public ColorPickerView(Context context) {
        this(context, null);
        initPaint();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initPaint();
    }

    public ColorPickerView(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private Bitmap bitmap;
    private Canvas canvas;
    private Paint bitmapPaint;

    private void initPaint() {
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, bitmapPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped because a bitmap cannot be created for them.
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            drawGradient();
        }
    }

    private void drawGradient() {
        try {
            if (canvas != null) {
                Paint cp = new Paint();
                cp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawPaint(cp);
                // The vertical gradient is built once, from the measured height at the first draw,
                // and reused for later hues.
                if (shaderPaint == null) {
                    shaderPaint = new Paint();
                    shader = new LinearGradient(0, 0, 0, getMeasuredHeight(), 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
                }
                int rgb = Color.HSVToColor(hsv);
                Shader hShader = new LinearGradient(0, 0, getMeasuredWidth(), 0, 0xFFFFFFFF, rgb, Shader.TileMode.CLAMP);
                // MULTIPLY combines the two gradients per pixel: for example, the top-right point
                // is white × hue = hue, and the bottom row is black × anything = black.
                ComposeShader shader = new ComposeShader(this.shader, hShader, PorterDuff.Mode.MULTIPLY);
                shaderPaint.setShader(shader);
                canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), shaderPaint);
                invalidate();
            }
        } catch (OutOfMemoryError e) {
            ErrorLogger.log(e);
        }
    }

    public void setHue(float hue) {
        hsv[0] = hue;
        drawGradient();
    }

}
