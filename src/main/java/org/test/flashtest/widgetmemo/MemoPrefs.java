/*
 * Stores per-widget memo settings in one private SharedPreferences file, keying each value by a
 * setting name with the widget id appended, so "memo_text" for widget 7 becomes "memo_text7". The
 * getters return the caller's default when that key is absent. saveValues writes a batch from
 * parallel name and value lists, and clearWidget removes a fixed set of names for one widget.
 * Every public method first calls initPrefs, which caches the preferences in a static field shared
 * by all callers.
 */
package org.test.flashtest.widgetmemo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class MemoPrefs {

    /**
     * Set once by the first initPrefs call and reused afterwards, so the Context passed to later
     * calls is only used if this is still null.
     */
    private static SharedPreferences prefs = null;

    public static String getString(Context context, int widgetId, String name, String defaultValue) {
        initPrefs(context);
        String ret = defaultValue;
        // The contains check means a missing key yields defaultValue untouched, without asking the
        // store.
        if (prefs.contains(name + widgetId)) {
            ret = prefs.getString(name + widgetId, defaultValue);
        }
        // Callers never get null: a null default for a missing key comes back as "".
        return ret == null ? "" : ret;
    }

    public static long getLong(Context context, int widgetId, String name, long defaultValue) {
        initPrefs(context);
        long ret = defaultValue;
        if (prefs.contains(name + widgetId)) {
            ret = prefs.getLong(name + widgetId, defaultValue);
        }
        return ret;
    }

    public static boolean getBoolean(Context context, int widgetId, String name, boolean defaultValue) {
        initPrefs(context);
        boolean ret = defaultValue;
        if (prefs.contains(name + widgetId)) {
            ret = prefs.getBoolean(name + widgetId, defaultValue);
        }
        return ret;
    }

    public static int getInt(Context context, int widgetId, String name, int defaultValue) {
        initPrefs(context);
        int ret = defaultValue;
        if (prefs.contains(name + widgetId)) {
            ret = prefs.getInt(name + widgetId, defaultValue);
        }
        return ret;
    }

    /**
     * names and values are parallel: entry i of values is stored under names.get(i) plus the
     * widget id, so values needs at least names.size() entries. Values of any type other than
     * Boolean, Integer, Long, Float or String are skipped without error.
     */
    public static void saveValues(Context context, int widgetId, ArrayList<String> names, ArrayList values) {
        initPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            Object obj = values.get(i);
            if (obj instanceof Boolean) {
                editor.putBoolean(name + widgetId, (Boolean) obj);
            } else if (obj instanceof Integer) {
                editor.putInt(name + widgetId, (Integer) obj);
            } else if (obj instanceof Long) {
                editor.putLong(name + widgetId, (Long) obj);
            } else if (obj instanceof Float) {
                editor.putFloat(name + widgetId, (Float) obj);
            } else if (obj instanceof String) {
                String value = (String) obj;
                if (value == null) {
                    value = "";
                }
                editor.putString(name + widgetId, value);
            }
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after sees the new values.
        editor.apply();
    }

    public static void clearWidget(Context context, int widgetId) {
        initPrefs(context);
        // Only these names are removed; keys saved through saveValues under any other name remain
        // for this widget id.
        ArrayList<String> allKeys = new ArrayList<>();
        allKeys.add("memo_bgcolor");
        allKeys.add("memo_textcolor");
        allKeys.add("memo_border_color");
        allKeys.add("memo_gravity");
        allKeys.add("memo_is_italic");
        allKeys.add("memo_is_bold");
        allKeys.add("memo_is_underline");
        allKeys.add("memo_is_border");
        allKeys.add("memo_is_bgcolor");
        allKeys.add("memo_is_customfont");
        allKeys.add("memo_is_deleted");
        allKeys.add("memo_custom_font_path");
        allKeys.add("memo_custom_font_name");
        allKeys.add("memo_custom_font_imgpath");
        allKeys.add("memo_font_preview_text");
        allKeys.add("memo_title");
        allKeys.add("memo_text");
        allKeys.add("memo_textsize");
        allKeys.add("memo_is_shadow");
        allKeys.add("memo_shadow_color");
        allKeys.add("memo_date");
        allKeys.add("memo_dday_date");
        allKeys.add("memo_widget_type");
        allKeys.add("memo_size_type");
        allKeys.add("memo_halign");
        allKeys.add("memo_valigh");
        allKeys.add("memo_display_type");

        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < allKeys.size(); i++) {
            editor.remove(allKeys.get(i) + widgetId);
        }
        editor.apply();
    }

    /**
     * Uses the first Context it sees and the same "WidgetMemo" file in private mode for every
     * later call.
     */
    private static void initPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("WidgetMemo", Context.MODE_PRIVATE);
        }
    }
}
