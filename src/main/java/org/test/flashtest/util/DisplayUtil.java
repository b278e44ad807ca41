/*
 * Turns dp into pixels and reads the screen's width and the status bar's height. All the dp
 * conversions end in dpToPx(Context, float), which takes its metrics from metricsOf. The other
 * names only pass their argument along, with null where no context is given.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Converts dp to pixels and reads the screen's size. The forms without a context use the
 * system's display metrics.
 */
public class DisplayUtil {

    /**
     * A null context falls back to the system's metrics rather than failing, so the forms without
     * a context depend on this null case.
     */
    private static DisplayMetrics metricsOf(Context context) {
        if (context == null) {
            return Resources.getSystem().getDisplayMetrics();
        }
        return context.getResources().getDisplayMetrics();
    }

    public static float dpToPx(Context context, float dp) {
        // For dp units applyDimension multiplies by the metrics' density: 16 dp at density 2.0
        // gives 32.0 px. The result is a float, so callers round it as they need.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metricsOf(context));
    }

    public static float dpToPx(float dp) {
        return dpToPx(null, dp);
    }

    public static float dpToPxWithSystemMetrics(float dp) {
        return dpToPx(null, dp);
    }

    public static float dipToPixel(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float dipToPixel(float dp) {
        return dpToPx(null, dp);
    }

    public static float dpToPixel(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float dpToPixel(float dp) {
        return dpToPx(null, dp);
    }

    public static float dpToPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float dipToPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float dipToPx(float dp) {
        return dpToPx(null, dp);
    }

    public static float toPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float toPixels(float dp) {
        return dpToPx(null, dp);
    }

    public static float convertDpToPx(float dp) {
        return dpToPx(null, dp);
    }

    public static float convertDpToPixel(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * A null context reads the width from the system's metrics.
     */
    public static int getScreenWidth(Context context) {
        return metricsOf(context).widthPixels;
    }

    /**
     * The status bar's height from the framework's dimension, 0 where it has none.
     */
    public static int getStatusBarHeight(Context context) {
        // Unlike the other methods, this one needs a non-null context.
        Resources res = context.getResources();
        int resId = res.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, so only a positive id is read.
        if (resId > 0) {
            return res.getDimensionPixelSize(resId);
        }
        return 0;
    }
}
