package org.test.flashtest.viewer.colorpicker;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.dalvero.zipperplus.photocalendar.fastloader.TouchImageView;

/**
 * Static helpers for hex text and for picking colors from a touched image. pickPixelColor needs a
 * TouchImageView showing a BitmapDrawable; anything else fails with ClassCastException.
 */
public class ColorUtils {

    /**
     * Pads one-digit hex to two characters, e.g. "f" becomes "0f"; longer strings are returned
     * unchanged.
     */
    public static String padHex(String tmp) {
        return tmp.length() < 2 ? "0".concat(tmp) : tmp;
    }

    // get the color of the bitmap pixel under the touched view coordinates
    public static int pickPixelColor(View v, int touchX, int touchY) {
        // get the bitmap on the image
        Bitmap bitmap = ((BitmapDrawable) ((TouchImageView) v).getDrawable()).getBitmap();
        // invert the image matrix to map view coordinates to bitmap coordinates
        Matrix m = new Matrix();
        ((ImageView) v).getImageMatrix().invert(m);

        float[] mappedPoints = new float[2];
        mappedPoints[0] = touchX;
        mappedPoints[1] = touchY;

        m.mapPoints(mappedPoints);

        // The cast truncates toward zero.
        Integer tx = Integer.valueOf((int) mappedPoints[0]);
        Integer ty = Integer.valueOf((int) mappedPoints[1]);
        // clamp to the bitmap bounds
        if (tx < 0) {
            tx = 0;
        } else if (tx > bitmap.getWidth() - 1) {
            tx = bitmap.getWidth() - 1;
        }
        if (ty < 0) {
            ty = 0;
        } else if (ty > bitmap.getHeight() - 1) {
            ty = bitmap.getHeight() - 1;
        }
        // Clamping makes a touch outside the image return the nearest edge pixel instead of making
        // getPixel throw. The result is an ARGB int.
        int pixel = bitmap.getPixel(tx, ty);
        return pixel;
    }
}
