package dranoto.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes of the screen.
 */
public class ScreenUtil {

    /** Width of the screen in pixels. */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }
}
