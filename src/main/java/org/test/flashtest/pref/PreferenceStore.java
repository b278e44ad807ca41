/*
 * Typed getters and setters over Android SharedPreferences, using two stores: a private named file
 * for the flash-dialog flag and the sort settings, and the default shared preferences for
 * everything else. Instance methods are reached through the eagerly built singleton and use fixed
 * keys. The static helpers take any key and always use the default store. Every write opens an
 * Editor, puts its value or values, and calls apply(), which updates the in-memory map at once and
 * writes to disk in the background. Every read takes a fallback that is returned when the key is
 * absent.
 */
package org.test.flashtest.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.List;

import org.test.flashtest.util.ErrorLogger;

public class PreferenceStore {

    /**
     * Built when the class is initialised, which the JVM does once and thread-safely, so
     * getInstance needs no locking or null check.
     */
    private static PreferenceStore instance = new PreferenceStore();

    public static PreferenceStore getInstance() {
        return instance;
    }

    /**
     * Name of the separate preference file. Only the no-flash-dialog, sort-type and sort-ascending
     * keys are kept here. All other keys live in the default store, so the static helpers below
     * cannot see these three.
     */
    private final String swfViewerPrefName = "SWF_VIEWER_PREF";
    private final String noFlashDialogKey = "NO_SEE_NOFLASH_DLG";
    private final String sortBaseTypeKey = "SORT_BASE_TYPE_KEY";
    private final String sortBaseAscKey = "SORT_BASE_ASC_KEY";
    private final String searchTypeKey = "SEARCH_TYPE_KEY";
    private final String searchTargetFolderKey = "SEARCH_TARGET_FOLDER_KEY";
    /**
     * The stored key string must stay exactly as written, because values already saved on a device
     * are found only by this exact text.
     */
    private final String searchIncludeSubfolderKey = "SEARCH_INCLUDE_SUBFORLDER_KEY";
    private final String searchUseChosongKey = "SEARCH_USE_CHOSONG_KEY";
    private final String searchContainKey = "SEARCH_CONTAIN_KEY";
    private final String searchBeginKey = "SEARCH_BEGIN_KEY";
    private final String searchEndKey = "SEARCH_END_KEY";
    private final String searchFileScopeKey = "SEARCH_FILE_SCOPE_KEY";
    private final String imgViewFullscreenKey = "IMGVIEW_FULLSCREEN";

    /**
     * Private, so the instance from getInstance is the only one.
     */
    private PreferenceStore() {
    }

    public void setNoFlashDialog(Context context, boolean nosee) {
        Editor editor = context.getSharedPreferences(swfViewerPrefName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(noFlashDialogKey, nosee);
        editor.apply();
    }

    public boolean isNoFlashDialog(Context context) {
        SharedPreferences flashPref = context.getSharedPreferences(swfViewerPrefName, Context.MODE_PRIVATE);
        // Defaults to true, so before any setNoFlashDialog call this reports true.
        return flashPref.getBoolean(noFlashDialogKey, true);
    }

    public boolean isShowLineNumber(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false. hasShowLineNumber is what tells "never set" apart from "set to
        // false".
        return prefs.getBoolean("pref_show_linenumber", false);
    }

    public boolean hasShowLineNumber(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // contains is true even when the stored value is false. Callers can use it to decide
        // whether to seed a default.
        return prefs.contains("pref_show_linenumber");
    }

    public boolean isSyntaxHighlight(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the line-number flag, this defaults to true when absent.
        return prefs.getBoolean("pref_syntax_highlight", true);
    }

    public boolean hasSyntaxHighlight(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.contains("pref_syntax_highlight");
    }

    public void setShowLineNumber(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean("pref_show_linenumber", value);
        editor.apply();
    }

    public void setSyntaxHighlight(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean("pref_syntax_highlight", value);
        editor.apply();
    }

    public boolean hasFontType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.contains("pref_font_type");
    }

    /**
     * Stored as a String (the setter's argument is a font path). If another type were saved under
     * this key, getString would throw ClassCastException.
     */
    public String getFontType(Context context, String defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("pref_font_type", defVal);
    }

    public void setFontType(Context context, String fontPath) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString("pref_font_type", fontPath);
        editor.apply();
    }

    public boolean hasFontSize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.contains("pref_font_size");
    }

    /**
     * The size is kept as text, not as a number, so callers parse it themselves.
     */
    public String getFontSize(Context context, String defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("pref_font_size", defVal);
    }

    public void setFontSize(Context context, String fontSize) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString("pref_font_size", fontSize);
        editor.apply();
    }

    /**
     * An int under a field-named key in the default store, unlike the sort settings, which use the
     * named file.
     */
    public int getSearchType(Context context, int defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(searchTypeKey, defVal);
    }

    public void setSearchType(Context context, int searchType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putInt(searchTypeKey, searchType);
        editor.apply();
    }

    public String getSearchTargetFolder(Context context, String defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(searchTargetFolderKey, defVal);
    }

    public void setSearchTargetFolder(Context context, String targetFolder) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString(searchTargetFolderKey, targetFolder);
        editor.apply();
    }

    public boolean isSearchIncludeSubfolder(Context context, boolean defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(searchIncludeSubfolderKey, defVal);
    }

    public void setSearchIncludeSubfolder(Context context, boolean include) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean(searchIncludeSubfolderKey, include);
        editor.apply();
    }

    public int getSearchFileScope(Context context, int defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(searchFileScopeKey, defVal);
    }

    public void setSearchFileScope(Context context, int searchScope) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putInt(searchFileScopeKey, searchScope);
        editor.apply();
    }

    /**
     * Writes only. This class has no matching getter for the fullscreen key.
     */
    public void setImgViewFullscreen(Context context, boolean fullscreen) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean(imgViewFullscreenKey, fullscreen);
        editor.apply();
    }

    /**
     * These three open-with flags use literal keys rather than fields. The caller's defVal decides
     * the result until something writes the key.
     */
    public boolean isOpenWithText(Context context, boolean defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("PREF_OPEN_WITH_TEXT_KEY", defVal);
    }

    public boolean isOpenWithImage(Context context, boolean defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("PREF_OPEN_WITH_IMG_KEY", defVal);
    }

    public boolean isOpenWithZip(Context context, boolean defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("PREF_OPEN_WITH_ZIP_KEY", defVal);
    }

    public String getZipEncoding(Context context, String defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The same key is the one ZipPreference shows as a list and reacts to, so a value chosen
        // there is what this returns.
        return prefs.getString("pref_zip_encoding2", defVal);
    }

    public void setZipEncoding(Context context, String charset) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString("pref_zip_encoding2", charset);
        editor.apply();
    }

    public String getAnimationType(Context context, String defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("animationtype", defVal);
    }

    public String getScreenMode(Context context, String defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("screen_mode_key", defVal);
    }

    public int getScreenRotate(Context context, int defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // List-style settings store numbers as strings, so the default is turned into text and
        // parsed back. Example: defVal 90 with nothing stored gives "90", which parses to 90. A
        // stored empty string gives 0, not defVal. Non-numeric text throws NumberFormatException
        // to the caller, unlike getIntFromString.
        String types = prefs.getString("screen_rotate_key", String.valueOf(defVal));
        return types != null && types.length() > 0 ? Integer.parseInt(types) : 0;
    }

    public int getScreenOrientation(Context context, int defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Same string-to-int conversion and edge cases as getScreenRotate.
        String value = prefs.getString("screen_orientation_key", String.valueOf(defVal));
        return value != null && value.length() > 0 ? Integer.parseInt(value) : 0;
    }

    public int getImageQuality(Context context, int defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String rate = prefs.getString("pref_image_quality_key", String.valueOf(defVal));
        // Same conversion again. An empty stored rate yields 0 regardless of defVal.
        return rate != null && rate.length() > 0 ? Integer.parseInt(rate) : 0;
    }

    public int getSortBaseType(Context context, int defVal) {
        // Sort settings come from the named file, not the default store, so they must be read and
        // written only through these methods.
        SharedPreferences swfPref = context.getSharedPreferences(swfViewerPrefName, Context.MODE_PRIVATE);
        return swfPref.getInt(sortBaseTypeKey, defVal);
    }

    public void setSortBaseType(Context context, int sortType) {
        SharedPreferences swfPref = context.getSharedPreferences(swfViewerPrefName, Context.MODE_PRIVATE);
        Editor editor = swfPref.edit();
        editor.putInt(sortBaseTypeKey, sortType);
        editor.apply();
    }

    public boolean isSortBaseAsc(Context context, boolean defVal) {
        SharedPreferences swfPref = context.getSharedPreferences(swfViewerPrefName, Context.MODE_PRIVATE);
        return swfPref.getBoolean(sortBaseAscKey, defVal);
    }

    public void setSortBaseAsc(Context context, boolean asc) {
        SharedPreferences swfPref = context.getSharedPreferences(swfViewerPrefName, Context.MODE_PRIVATE);
        Editor editor = swfPref.edit();
        editor.putBoolean(sortBaseAscKey, asc);
        editor.apply();
    }

    /**
     * The static helpers below all work on the default store with a caller-chosen key.
     */
    public static void setString(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getStringOrNull(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A null fallback lets callers treat a null result as "not stored".
        return prefs.getString(key, null);
    }

    public static String getString2(Context context, String key, String defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, defVal);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setBooleans(Context context, List<String> keys, boolean value) {
        // A null or empty list returns before any editor is opened, so nothing is written.
        if (keys == null || keys.size() <= 0) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A single editor for all keys, so the whole batch lands in one apply() rather than one
        // write per key.
        Editor editor = prefs.edit();
        for (String key : keys) {
            editor.putBoolean(key, value);
        }
        editor.apply();
    }

    public static boolean getBoolean2(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing keys read as false.
        return prefs.getBoolean(key, false);
    }

    public static boolean getBoolean3(Context context, String key, boolean defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, defVal);
    }

    public static void setInt(Context context, String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Fixed fallback for the int helper. getInt3 lets the caller choose it instead.
     */
    public static int getInt2(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, 1); // default to one
    }

    public static int getInt3(Context context, String key, int defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, defVal);
    }

    public static int getIntFromString(Context context, String key, int defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int ret = defVal;
        try {
            // Parses a number kept as text. Example: stored "abc" throws NumberFormatException,
            // which is logged, and defVal is returned. A value stored as a real int makes
            // getString throw ClassCastException, which is caught the same way.
            ret = Integer.parseInt(prefs.getString(key, String.valueOf(defVal)));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return ret;
    }

    public static boolean contains2(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // True for a key of any type, including one holding false or an empty string.
        return prefs.contains(key);
    }
}
