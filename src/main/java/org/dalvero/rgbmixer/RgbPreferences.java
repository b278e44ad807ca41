/*
 * Saves and reads single int color channels in the app's default shared preferences. saveInt
 * writes asynchronously through apply, and loadInt returns 0 for any key never saved.
 */
package org.dalvero.rgbmixer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class RgbPreferences {
    static void saveInt(String key, int value, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    static int loadInt(String key, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getInt(key, 0);
    }
}
