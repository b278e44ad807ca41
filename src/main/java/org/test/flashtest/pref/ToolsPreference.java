/*
 * Settings screen for tool options. onCreate reads whether the browser download component is
 * really enabled and writes that into its checkbox key. It also sets the hidden-menu checkbox from
 * AppSettings. Only then does it register for changes, so these start-up writes do not loop back.
 * Later toggles by the user either enable or disable the component or copy the flag into
 * AppSettings.
 */
package org.test.flashtest.pref;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import org.dalvero.zippertools.R;
import org.test.flashtest.pref.tools.CustomHiddenMenuPreference;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.webbrowser.BrowserComponentHelper;
import org.test.flashtest.webbrowser.WebBrowserDownloadActivity;

public class ToolsPreference extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Kept so onCreate can set its checked state. The tools_setting XML must define this key as
     * this type, because the result is used without a null check.
     */
    private CustomHiddenMenuPreference hiddenMenuPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppSettings settings = AppSettings.getInstance();
        if (settings.clickCount == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.pref_tools));
        addPreferencesFromResource(R.xml.tools_setting);

        hiddenMenuPreference = (CustomHiddenMenuPreference) findPreference("pref_use_vibrate_hidden_menu_click");

        // The real component state is the source of truth. Writing it into the preference makes
        // the checkbox show it, and writing it before the listener is registered keeps this from
        // re-toggling the component.
        settings.locked = BrowserComponentHelper.isDownloadActivityEnabled(this);
        PreferenceStore.setBoolean(this, "pref_enable_all_filedownload", settings.locked);

        // The checkbox is seeded from AppSettings.useSystemFont, again before registration, so the
        // resulting write is not handled as a user change.
        hiddenMenuPreference.setChecked(settings.useSystemFont);

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unlike ThemePreferences, this unregisters after super.onDestroy. The listener is still
        // removed before the activity is gone.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pref_enable_all_filedownload".equals(key)) {
            // Reads the just-saved flag and enables or disables the download activity component
            // through the PackageManager to match it.
            BrowserComponentHelper.setComponentEnabled(getPackageManager(), new ComponentName(this, WebBrowserDownloadActivity.class), PreferenceStore.getBoolean2(this, "pref_enable_all_filedownload"));
        } else if ("pref_use_vibrate_hidden_menu_click".equals(key)) {
            AppSettings settings = AppSettings.getInstance();
            // The current in-memory value is the fallback, so a missing key leaves the setting
            // unchanged.
            settings.useSystemFont = PreferenceStore.getBoolean3(this, "pref_use_vibrate_hidden_menu_click", settings.useSystemFont);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }
}
