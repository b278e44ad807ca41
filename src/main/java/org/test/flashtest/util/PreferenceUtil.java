package org.test.flashtest.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.test.flashtest.ImageViewerApp;

/**
 * Preference access utility for the application.
 */
public class PreferenceUtil {

    /**
     * Reads a boolean preference from the default shared preferences.
     *
     * @param key the preference key
     * @return the stored value, or {@code false} if not set
     */
    public static boolean getPrefBoolean(String key) {
        // A missing key and a stored false both read as false, so callers cannot tell them apart.
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(ImageViewerApp.getInstance());
        return aPrefs.getBoolean(key, false);
    }

    /**
     * Stores a boolean preference in the default shared preferences.
     *
     * @param key   the preference key
     * @param value the value to store
     */
    public static void setPrefBoolean(String key, boolean value) {
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(ImageViewerApp.getInstance());
        SharedPreferences.Editor ed = aPrefs.edit();
        ed.putBoolean(key, value);
        // apply() updates the in-memory values at once and writes to disk asynchronously, so no
        // write error reaches the caller.
        ed.apply();
    }
}
