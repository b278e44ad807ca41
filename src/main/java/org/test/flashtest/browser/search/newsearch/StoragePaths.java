/*
 * Static helpers that build storage paths and check a device property.
 */
package org.test.flashtest.browser.search.newsearch;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Method;

import org.test.flashtest.util.ErrorLogger;

public class StoragePaths {
    private static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * From Jelly Bean (API 16) on, returns the parent of the external storage folder, for example
     * /storage/emulated for /storage/emulated/0; before that, it returns the folder itself.
     */
    public static String getStorageRoot() {
        return StoragePaths.isJellyBeanOrLater() ? Environment.getExternalStorageDirectory().getParent() : Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getAndroidDataDir() {
        return getStorageRoot() + "/Android/data";
    }

    /**
     * Picks the Android/data folder on the secondary volume when DeviceInfo reports the file
     * there, otherwise the one on primary external storage.
     */
    public static String getAppDataDir(File file) {
        return org.test.flashtest.systeminfo.DeviceInfo.isOnSecondaryStorage(file)? org.test.flashtest.systeminfo.DeviceInfo.getSecondaryStoragePath() + "/Android/data" : Environment.getExternalStorageDirectory() + "/Android/data";
    }

    /**
     * Reads ro.build.target_operator through reflection on android.os.SystemProperties. Returns
     * true only for exactly "RGS"; any reflection failure is logged and gives false.
     */
    public static boolean isRgsOperator() {
        try {
            Class<?> spClass = Class.forName("android.os.SystemProperties");
            Method getMethod = spClass.getMethod("get", new Class<?>[] { String.class });
            String operator = (String) getMethod.invoke(spClass, new Object[] { new String("ro.build.target_operator") });
            if ("RGS".equals(operator)) {
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return false;
    }
}
