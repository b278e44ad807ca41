/*
 * Settings screen for archive options. onCreate loads the zip XML, shows the chosen encoding and
 * compression level as summaries, and seeds the media-scan checkbox from AppSettings. After that
 * it registers for changes. Each later change copies the new value into the AppSettings singleton
 * and refreshes the summary where there is one. A static helper returns the text between the first
 * '(' and the last ')' of a string.
 */
package org.test.flashtest.pref;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.FileIntentHelper;

public class ZipPreference extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppSettings settings = AppSettings.getInstance();
        if (settings.clickCount == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.pref_zip));
        addPreferencesFromResource(R.xml.zip_setting);

        // Shows the chosen encoding as " *<entry>". Nothing is shown when the stored value matches
        // no list value.
        ListPreference lp = (ListPreference) findPreference("pref_zip_encoding2");
        if (lp != null) {
            CharSequence entry = lp.getEntry();
            if (entry != null) {
                lp.setSummary(" *" + entry);
            }
        }

        // Same summary treatment for the compression level list.
        ListPreference compressLevelPref = (ListPreference) findPreference("pref_compress_level_key");
        if (compressLevelPref != null) {
            CharSequence entry = compressLevelPref.getEntry();
            if (entry != null) {
                compressLevelPref.setSummary(" *" + entry);
            }
        }

        // Written before the listener is registered, so this seeding does not reach
        // onSharedPreferenceChanged.
        PreferenceStore.setBoolean(this, "pref_start_media_scan_extracted", settings.showThumbnails);

        // From here on, user edits reach onSharedPreferenceChanged until onDestroy removes the
        // listener.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pref_zip_encoding2".equals(key)) {
            AppSettings settings = AppSettings.getInstance();
            // Reads through the store's getter for the same key, with "UTF-8" as the fallback when
            // absent.
            settings.charset = PreferenceStore.getInstance().getZipEncoding(this, String.valueOf("UTF-8"));
            ListPreference lp = (ListPreference) findPreference("pref_zip_encoding2");
            if (lp != null) {
                CharSequence entry = lp.getEntry();
                if (entry != null) {
                    lp.setSummary(" *" + entry);
                }
            }
        } else if ("pref_compress_level_key".equals(key)) {
            AppSettings settings = AppSettings.getInstance();
            // The level is stored as text and parsed, with -1 when absent. A non-numeric value
            // would throw NumberFormatException here. The result is kept in settings.lineHeight.
            settings.lineHeight = Integer.parseInt(PreferenceStore.getString2(this, "pref_compress_level_key", "-1"));
            ListPreference lp = (ListPreference) findPreference("pref_compress_level_key");
            if (lp != null) {
                CharSequence entry = lp.getEntry();
                if (entry != null) {
                    lp.setSummary(" *" + entry);
                }
            }
        } else if ("pref_start_media_scan_extracted".equals(key)) {
            AppSettings settings = AppSettings.getInstance();
            // The current in-memory value is the fallback, so a missing key leaves the setting
            // unchanged.
            settings.showThumbnails = PreferenceStore.getBoolean3(this, "pref_start_media_scan_extracted", settings.showThumbnails);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Restores the app's locale override after a configuration change.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    /**
     * Extract the content inside the outermost parentheses of a string.
     * Returns the string unchanged if it has no such parentheses, and an
     * empty string for null or empty input.
     */
    public static String extractInsideParentheses(String value) {
        // The result for null or empty input.
        String ret = "";
        if (value == null || value.length() == 0) {
            return ret;
        }
        ret = value;
        // Takes the first '(' and the last ')', so "x(y(z))" yields "y(z)".
        int startPos = value.indexOf('(');
        int endPos = value.lastIndexOf(')');
        // Both brackets must exist, with ')' after '('. For ")(" endPos 0 is not greater than
        // startPos 1, so the string comes back unchanged. "()" gives "".
        if (startPos >= 0 && endPos > startPos) {
            ret = value.substring(startPos + 1, endPos);
        }

        return ret;
    }
}
