/*
 * Checks the settings screens from outside. The start page's menu opens the list of all screens;
 * each entry must open a resolvable activity, and the in-package screens must show at least one
 * preference. The other tests change one preference through its screen with pick, then check where
 * that value lands: the preference store, the next start page, the package manager's component
 * state, the locale, or the shared AppSettings instance. pick finds the row by key and taps it.
 * For a list preference it also taps the entry of the wanted value in the dialog that opens.
 */
package org.test.flashtest.pref;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.Device;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.webbrowser.WebBrowserDownloadActivity;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens that the start page opens; a changed setting is saved and used. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void startPageOpensEverySettingsScreen() throws Exception {
        StartPageActivity start = startPage();
        shadowOf(start).clickMenuItem(R.id.preference);
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(AllPreferences.class.getName(), intent.getComponent().getClassName());
        AllPreferences all = Robolectric.buildActivity(AllPreferences.class, intent).setup().get();

        // Order matters: the i-th row must open the i-th name, and the count must match exactly,
        // so adding or moving a screen means changing this array.
        String[] screens = {"MainPreferences", "FileBrowserPreference", "ThemePreferences", "LanguagePreferences",
                "ToolsPreference", "ZipPreference", "AniImageviewPreferences", "ActTextPreference", "ComicViewerPreference",
                "DynamicShortcutEditActivity"};
        ListView list = all.getListView();
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(null, i, 0);
            Intent screen = shadowOf(all).getNextStartedActivity();
            // Only the simple class name after a dot is compared, so screens from other packages
            // pass this check too.
            assertTrue(screen.getComponent().getClassName().endsWith("." + screens[i]));
            // The intent must resolve through the package manager, so every target has to be
            // declared.
            assertNotNull(all.getPackageManager().resolveActivity(screen, 0));
            // Screens outside this test's package are only checked for name and resolution; they
            // are not built.
            if (!screen.getComponent().getClassName().startsWith(getClass().getPackage().getName())) {
                continue; // the viewers' own screens belong to the viewers' tests
            }
            // Built by reflection from the class name in the intent; the cast expects every
            // in-package screen to be a PreferenceActivity.
            PreferenceActivity opened = (PreferenceActivity) Robolectric
                    .buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen)
                    .setup().get();
            assertTrue(screens[i], opened.getListView().getAdapter().getCount() > 0);
        }
    }

    @Test
    public void startScreenSettingOpensTheBrowserAtTheHomeFolder() throws Exception {
        FileBrowserPreference screen = Robolectric.buildActivity(FileBrowserPreference.class).setup().get();
        // After value 1 is stored, the next start page is expected to start the browser at once,
        // with the external storage root as its startpath.
        pick(screen, "fb_start_screen", "1");
        assertEquals("1", PreferenceStore.getString2(screen, "fb_start_screen", "0"));

        StartPageActivity start = startPage();
        Intent browser = shadowOf(start).getNextStartedActivity();
        assertEquals(ScrollMain.class.getName(), browser.getComponent().getClassName());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), browser.getStringExtra("startpath"));
    }

    @Test
    public void themeSettingGivesTheLightStartPage() throws Exception {
        // A fresh start page is built before and after the change; only the one created after
        // theme 2 is stored has the toolbar shadow view, so the theme is read when a page is
        // created.
        assertNull(startPage().findViewById(R.id.toolBarShadow));
        ThemePreferences screen = Robolectric.buildActivity(ThemePreferences.class).setup().get();
        pick(screen, "APP_THEME", "2");
        assertEquals("2", PreferenceStore.getString2(screen, "APP_THEME", "0"));
        assertNotNull(startPage().findViewById(R.id.toolBarShadow));
    }

    @Test
    public void downloadSettingTurnsTheBrowserDownloadScreenOff() throws Exception {
        ToolsPreference screen = Robolectric.buildActivity(ToolsPreference.class).setup().get();
        ComponentName download = new ComponentName(screen, WebBrowserDownloadActivity.class);
        PackageManager pm = screen.getPackageManager();
        assertTrue(PreferenceStore.getBoolean2(screen, "pref_enable_all_filedownload"));
        // With a null value, pick only taps the row; for this boolean setting the tap turns it
        // from true to false, and the download activity is disabled with it.
        pick(screen, "pref_enable_all_filedownload", null);
        assertFalse(PreferenceStore.getBoolean2(screen, "pref_enable_all_filedownload"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(download));
    }

    @Test
    public void chosenLanguageIsAppliedToTheStartPage() throws Exception {
        LanguagePreferences screen = Robolectric.buildActivity(LanguagePreferences.class).setup().get();
        // pick gets null, so it only taps the row; the dialog that opens is driven here, and row 3
        // gives the stored value 3.
        pick(screen, "pref_language_setting", null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 3, 3); // German
        Device.settle();
        assertEquals("3", PreferenceStore.getString2(screen, "pref_language_setting", "0"));
        assertEquals(Locale.GERMAN.getLanguage(),
                startPage().getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void zipAndOpenWithSettingsReachTheSettingsThatTheToolsRead() throws Exception {
        ZipPreference zip = Robolectric.buildActivity(ZipPreference.class).setup().get();
        pick(zip, "pref_zip_encoding2", "EUC-KR");
        // Each pick is read back from AppSettings at once, so the screen must push the change into
        // that instance; the compression level is read from the field named lineHeight.
        assertEquals("EUC-KR", AppSettings.getInstance().charset);
        pick(zip, "pref_compress_level_key", "9");
        assertEquals(9, AppSettings.getInstance().lineHeight);

        MainPreferences open = Robolectric.buildActivity(MainPreferences.class).setup().get();
        // The open-with setting is a toggle: its value is read before the tap, and both
        // AppSettings and the store must hold the opposite afterwards.
        boolean before = AppSettings.getInstance().showPreview;
        pick(open, "PREF_OPEN_WITH_TEXT_KEY", null);
        assertEquals(!before, AppSettings.getInstance().showPreview);
        assertEquals(!before, PreferenceStore.getInstance().isOpenWithText(open, before));
    }

    /**
     * Each call prepares the device and builds a new start page, so the page sees whatever
     * settings were saved before it.
     */
    private static StartPageActivity startPage() throws Exception {
        Device.prepare();
        StartPageActivity activity = Robolectric.buildActivity(StartPageActivity.class).setup().visible().get();
        Device.settle();
        return activity;
    }

    /**
     * Taps the preference of the key in the screen's list; for a list preference, then taps the
     * entry of the value in its dialog.
     */
    private static void pick(PreferenceActivity screen, String key, String value) throws Exception {
        ListAdapter adapter = screen.getListView().getAdapter();
        int position = 0;
        // The key must be on the screen, since the loop has no other stop; each row must be a
        // Preference for the cast to hold.
        while (!key.equals(((Preference) adapter.getItem(position)).getKey())) {
            position++;
        }
        screen.getListView().performItemClick(null, position, position);
        Device.settle();
        // Fetched again after the tap; the list preference's dialog exists only because the tap
        // opened it.
        Preference preference = (Preference) adapter.getItem(position);
        if (preference instanceof ListPreference) {
            // The value is mapped to a dialog row through the preference's own entry values; for
            // example, picking 9 taps the row whose value is 9.
            int entry = ((ListPreference) preference).findIndexOfValue(value);
            AlertDialog dialog = (AlertDialog) ((ListPreference) preference).getDialog();
            dialog.getListView().performItemClick(null, entry, entry);
            Device.settle();
        }
    }
}
