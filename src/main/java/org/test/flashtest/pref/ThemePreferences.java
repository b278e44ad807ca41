/*
 * Settings screen for the app theme. onCreate applies the dark style when the current theme index
 * is 1, then corrects a missing or out-of-range stored APP_THEME. It then loads the theme XML and
 * shows the chosen entry in the summary. When APP_THEME changes, the listener copies the index
 * into the AppSettings singleton, sets and stores matching background and text colours, and shows
 * a toast. The listener is registered in onCreate and removed in onDestroy.
 */
package org.test.flashtest.pref;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.widget.Toast;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ToastUtil;

public class ThemePreferences extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppSettings settings = AppSettings.getInstance();
        // setTheme must run before super.onCreate for the dark style to reach this screen's views.
        if (settings.clickCount == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.pref_theme));

        // The empty fallback makes "absent" and "stored empty" the same case. Both are reset to
        // theme 0.
        String backColor = PreferenceStore.getString2(this, "APP_THEME", "");
        if (TextUtils.isEmpty(backColor)) {
            PreferenceStore.setString(this, "APP_THEME", "0");
        } else {
            // A non-numeric stored value is only logged and left as it is. The list then finds no
            // matching entry, so no summary is set.
            try {
                int sColor = Integer.parseInt(backColor);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && sColor >= 2) {
                    // Themes 2 and above are not offered before KitKat
                    PreferenceStore.setString(this, "APP_THEME", "0");
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        // Registered before the XML is loaded, so any preference write from here on reaches
        // onSharedPreferenceChanged.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        addPreferencesFromResource(R.xml.theme_setting);

        ListPreference lp = (ListPreference) findPreference("APP_THEME");
        if (lp != null) {
            // Older devices get the shorter list, which matches the reset above of themes 2 and
            // above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                lp.setEntries(R.array.theme_primary_back_color_pre_kitkat);
                lp.setEntryValues(R.array.theme_primary_back_color_pre_kitkat_values);
            }
            // getEntry is null when the stored value matches none of the list's values. In that
            // case the summary is left as defined in XML.
            CharSequence entry = lp.getEntry();
            if (entry != null) {
                lp.setSummary(" *" + entry);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("APP_THEME".equals(key)) {
            // Falls back to "0" if absent. A non-numeric value would make parseInt throw here.
            String backColor = PreferenceStore.getString2(this, "APP_THEME", "0");
            AppSettings settings = AppSettings.getInstance();
            // clickCount holds the theme index. A value of 1 is what makes the onCreate methods of
            // these screens pick the dark style.
            settings.clickCount = Integer.parseInt(backColor);
            ListPreference lp = (ListPreference) findPreference("APP_THEME");
            if (lp != null) {
                CharSequence entry = lp.getEntry();
                if (entry != null) {
                    lp.setSummary(" *" + entry);
                }
            }

            // Themes 0 and 1 give black background and white text, and themes 2 and 3 the reverse.
            // Any other index leaves colours unchanged. Each case updates both the in-memory
            // settings and the stored ints, so the two stay in step.
            switch (settings.clickCount) {
                case 0:
                case 1:
                    settings.backgroundColor = Color.BLACK;
                    PreferenceStore.setInt(this, "pref_back_textcolor", Color.BLACK);
                    settings.selection = Color.WHITE;
                    PreferenceStore.setInt(this, "pref_font_textcolor", Color.WHITE);
                    break;
                case 2:
                case 3:
                    settings.backgroundColor = Color.WHITE;
                    PreferenceStore.setInt(this, "pref_back_textcolor", Color.WHITE);
                    settings.selection = Color.BLACK;
                    PreferenceStore.setInt(this, "pref_font_textcolor", Color.BLACK);
                    break;
            }

            // The style itself is chosen only in onCreate, so the already open screens keep the
            // old theme. The toast tells the user about this.
            ToastUtil.showToastWithDuration(this, getString(R.string.pref_primary_back_available_after_restarting), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Restores the app's locale override, which a configuration change may otherwise replace.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops the preference store from calling back into a destroyed
        // activity.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
