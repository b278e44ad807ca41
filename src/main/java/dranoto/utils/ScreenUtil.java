package dranoto.utils;

import android.content.Context;

import org.test.flashtest.util.DisplayUtil;

/**
 * Sizes of the screen.
 */
public class ScreenUtil {

    /** Width of the screen in pixels. */
    public static int getScreenWidth(Context context) {
        return DisplayUtil.getScreenWidth(context);
    }
}
