package org.sellatec.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;

/**
 * Message dialogs and the settings of the app tools, kept in the default shared preferences.
 * The saveXxxExtra methods take a value from a settings screen's result intent and store it.
 */
public class DialogHelper {

    public static void showMessage(Context context, int messageId) {
        showMessage(context, context.getString(messageId));
    }

    public static void showMessage(Context context, String message) {
        new RoundCornerAlertDialogBuilder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** A stored switch; false when never set. */
    public static boolean getBooleanPref(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static int getIntPref(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static String getStringPref(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    /**
     * Stores the intent's string extra under key. Returns true when the intent holds the extra
     * and it differs from the stored value.
     */
    public static boolean saveStringExtra(Intent data, Context context, String key) {
        if (data == null || !data.hasExtra(key)) {
            return false;
        }
        String value = data.getStringExtra(key);
        String old = getStringPref(context, key, null);
        if (value == null ? old == null : value.equals(old)) {
            return false;
        }
        prefs(context).edit().putString(key, value).apply();
        return true;
    }

    /**
     * Stores the intent's boolean extra under key. Returns true when the intent holds the extra
     * and it differs from the stored value.
     */
    public static boolean saveBooleanExtra(Intent data, Context context, String key) {
        if (data == null || !data.hasExtra(key)) {
            return false;
        }
        boolean value = data.getBooleanExtra(key, false);
        if (prefs(context).contains(key) && getBooleanPref(context, key) == value) {
            return false;
        }
        prefs(context).edit().putBoolean(key, value).apply();
        return true;
    }

    /**
     * Stores the intent's int extra under key (defValue when absent from the intent). Returns true
     * when the stored value changed.
     */
    public static boolean saveIntExtra(Intent data, Context context, String key, int defValue) {
        if (data == null) {
            return false;
        }
        int value = data.getIntExtra(key, defValue);
        if (prefs(context).contains(key) && getIntPref(context, key, defValue) == value) {
            return false;
        }
        prefs(context).edit().putInt(key, value).apply();
        return true;
    }
}
