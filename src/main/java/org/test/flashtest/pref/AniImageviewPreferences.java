/*
 * Shows the image viewer settings from R.xml.aniimage_setting and keeps each list's summary on its
 * chosen entry. In onCreate every key in LIST_KEYS gets its summary. The change listener is
 * registered in onCreate and removed in onDestroy, and it refreshes the summary of whichever key
 * changed.
 */
package org.test.flashtest.pref;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.FileIntentHelper;

/**
 * Settings of the image viewer: screen orientation, image rotation, image quality and the order of
 * the images. The viewer listens to the shared preferences and applies each change itself; this
 * screen only shows the chosen entry of each list as its summary.
 */
public class AniImageviewPreferences extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys of the list preferences whose summary shows their chosen entry.
     */
    private static final String[] LIST_KEYS = {
            "screen_orientation_key", "screen_rotate_key", "pref_image_quality_key", "pref_img_sorts_key"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppSettings.getInstance().clickCount == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.pref_image_viewer));
        addPreferencesFromResource(R.xml.aniimage_setting);
        for (String key : LIST_KEYS) {
            showEntry(key);
        }
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    private void showEntry(String key) {
        Preference preference = findPreference(key);
        // Every changed key reaches this method, and keys that are not a ListPreference on this
        // screen are skipped; that includes keys findPreference cannot find, since instanceof is
        // false for null.
        if (preference instanceof ListPreference) {
            CharSequence entry = ((ListPreference) preference).getEntry();
            // A value that matches no entry leaves the summary as it is; an entry X is shown as "
            // *X".
            if (entry != null) {
                preference.setSummary(" *" + entry);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        showEntry(key);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }
}
