/*
 * Builds the settings entry screen in code rather than from XML. Each row is a Preference whose
 * intent starts the given activity, so tapping it opens that screen. The locale override is
 * applied again after each configuration change.
 */
package org.test.flashtest.pref;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.dalvero.zippertools.R;
import org.test.flashtest.appshortcut.DynamicShortcutEditActivity;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.viewer.comic.ComicViewerPreference;
import org.test.flashtest.viewer.text.LongText.ActTextPreference;

/**
 * The settings entry screen: one row per settings screen, each opening it, and one that opens the
 * editor of the app shortcuts that the launcher shows.
 */
public class AllPreferences extends CommonPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate creates the views; a clickCount of 1 selects
        // the black theme.
        if (AppSettings.getInstance().clickCount == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.pref_all_settings));

        // An empty screen made in code, filled by the addScreen calls below in the order the rows
        // appear.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);
        addScreen(screen, R.string.pref_fileopen, MainPreferences.class);
        addScreen(screen, R.string.file_browser, FileBrowserPreference.class);
        addScreen(screen, R.string.pref_theme, ThemePreferences.class);
        addScreen(screen, R.string.pref_language, LanguagePreferences.class);
        addScreen(screen, R.string.pref_tools, ToolsPreference.class);
        addScreen(screen, R.string.pref_zip, ZipPreference.class);
        addScreen(screen, R.string.pref_image_viewer, AniImageviewPreferences.class);
        addScreen(screen, R.string.pref_text_viewer, ActTextPreference.class);
        addScreen(screen, R.string.fun_comic_viewer, ComicViewerPreference.class);
        // the launcher's app shortcuts (long press on the app icon) exist from Android 7.1
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            addScreen(screen, R.string.pref_app_shortcuts, DynamicShortcutEditActivity.class);
        }
    }

    private void addScreen(PreferenceScreen screen, int titleRes, Class<?> activity) {
        Preference preference = new Preference(this);
        // The key is the activity's simple class name, so rows have distinct keys only while those
        // names differ.
        preference.setKey(activity.getSimpleName());
        preference.setTitle(titleRes);
        preference.setIntent(new Intent(this, activity));
        screen.addPreference(preference);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after super, so the locale override is applied again after each configuration
        // change.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }
}
