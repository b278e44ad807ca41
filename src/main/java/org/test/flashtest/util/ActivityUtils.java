package org.test.flashtest.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Tells whether an activity can still take UI work (not finishing, not destroyed), and whether it
 * may read the media store.
 */
public class ActivityUtils {

    /**
     * True where the context is an activity that is finishing or destroyed, or is missing.
     */
    public static boolean isFinishing(Context context) {
        if (context == null) {
            return true;
        }
        if (context instanceof Activity) {
            return isFinishingOrDestroyed((Activity) context);
        }
        return false;
    }

    public static boolean isFinishingOrDestroyed(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }

    /**
     * Despite its name, true where the activity is finishing or destroyed: every caller goes on
     * with its UI work only when this is false (for example StartPageActivity starts its InitTask).
     */
    public static boolean isActivityAlive(Activity activity) {
        return isFinishingOrDestroyed(activity);
    }

    public static boolean isAlive(Activity activity) {
        return !isFinishingOrDestroyed(activity);
    }

    public static boolean isInvalid(Activity activity) {
        return isFinishingOrDestroyed(activity);
    }

    public static boolean isActivityFinishing(Activity activity) {
        return isFinishingOrDestroyed(activity);
    }

    public static boolean isActivityFinished(Activity activity) {
        return isFinishingOrDestroyed(activity);
    }

    public static boolean isActivityDestroyed(Activity activity) {
        if (activity == null) {
            return true;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }

    /**
     * Whether the app may read the media store (external storage permission, granted at install
     * time before Marshmallow).
     */
    public static boolean hasMediaPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
