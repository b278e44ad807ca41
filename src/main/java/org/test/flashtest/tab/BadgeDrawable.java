/*
 * Draws a text label under a mask bitmap, coloring both through vertical linear gradients. The
 * constructor decodes the mask from a raw resource, keeps only its alpha channel, and then calls
 * applyStyle, which must run before draw because draw uses the shaders it builds. draw centers the
 * mask horizontally within the static sWidth and writes the label centered just below it. sWidth
 * is shared by every instance, so it has to be set before any badge is drawn.
 */
package org.test.flashtest.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class BadgeDrawable extends Drawable {
    Context context;
    private Bitmap mask;
    private String label;
    private Shader fillShader;
    private Shader textShader;
    private boolean lightTheme = false;
    /**
     * Static width used both to center the mask and to place the label's x. It is shared across
     * all badges and is never set inside this class.
     */
    public static int sWidth;

    public BadgeDrawable(Context context, int maskResid, String label, boolean lightTheme, int style) {
        this.lightTheme = lightTheme;
        this.context = context;
        this.label = label;
        // The stream is closed in the finally block even if decoding throws. A failure while
        // closing is ignored, so the decoded bitmap is still used.
        InputStream maskStream = context.getResources().openRawResource(maskResid);
        Bitmap tempMask;
        try {
            tempMask = BitmapFactory.decodeStream(maskStream);
        } finally {
            try {
                maskStream.close();
            } catch (IOException e) {
            }
        }
        // Only the alpha channel is kept, so when the mask is drawn with a shader paint, the
        // shader supplies the color and the mask supplies the shape.
        this.mask = tempMask.extractAlpha();

        this.applyStyle(style);
    }

    /**
     * Each style from 0 to 6 picks a top and a bottom gradient color. Any other value leaves the
     * two-element array at its default of 0, which is fully transparent.
     */
    public void applyStyle(int style) {
        int[] colors = new int[2];
        switch (style) {
            case 0:
                colors = new int[] { Color.LTGRAY, Color.DKGRAY };//Gray Style
                break;
            case 1:
                colors = new int[] { Color.CYAN, Color.BLUE };
                break;
            case 2:
                colors = new int[] { Color.MAGENTA, Color.rgb(292, 52, 100) };
                break;
            case 3:
                colors = new int[] { Color.YELLOW, Color.rgb(255, 126, 0) };//orange style
                break;
            case 4:
                colors = new int[] { Color.GREEN, Color.rgb(0, 79, 4) };
                break;
            case 5:
                colors = new int[] { Color.MAGENTA, Color.RED };
                break;
            case 6:
                colors = new int[] { Color.rgb(255, 126, 0), Color.rgb(255, 90, 0) };//orange style
                break;
        }

        // The fill gradient spans the mask's height and mirrors beyond it. The text gradient is 10
        // units tall, which matches the text size set in draw.
        this.fillShader = new LinearGradient(0.0F, 0.0F, 0.0F, this.mask.getHeight(), colors, null, Shader.TileMode.MIRROR);
        if (lightTheme)
            this.textShader = new LinearGradient(0.0F, 0.0F, 0.0F, 10.0F, new int[] { Color.WHITE, Color.LTGRAY }, null, Shader.TileMode.MIRROR);
        else
            this.textShader = new LinearGradient(0.0F, 0.0F, 0.0F, 10.0F, new int[] { Color.LTGRAY, Color.DKGRAY }, null, Shader.TileMode.MIRROR);
    }

    @Override
    public void draw(Canvas canvas) {
        int maskWidth = this.mask.getWidth();
        int maskHeight = this.mask.getHeight();

        // The mask is centered in sWidth: with sWidth 60 and a 40-pixel mask, offsetX is (60 - 40)
        // / 2 = 10.
        int offsetX = (sWidth - maskWidth) / 2;
        int offsetY = 2;

        canvas.drawColor(Color.TRANSPARENT);
        Paint tPaint = new Paint();
        tPaint.setColor(Color.WHITE);
        tPaint.setStyle(Paint.Style.FILL);
        tPaint.setTextSize(10.0F);
        tPaint.setTypeface(Typeface.DEFAULT_BOLD);
        tPaint.setFakeBoldText(true);
        tPaint.setTextAlign(Paint.Align.CENTER);
        tPaint.setShader(this.textShader);
        tPaint.setAntiAlias(true);
        // The label's baseline sits 8 units below the mask's bottom edge: with a 32-pixel mask, y
        // = 2 + 32 + 8 = 42.
        canvas.drawText(this.label, sWidth / 2, offsetY + maskHeight + 8, tPaint);
        // The same Paint is reused for the bitmap, so the shader is swapped only after the text
        // has been drawn.
        tPaint.setShader(this.fillShader);
        canvas.drawBitmap(this.mask, offsetX, offsetY, tPaint);
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
}
