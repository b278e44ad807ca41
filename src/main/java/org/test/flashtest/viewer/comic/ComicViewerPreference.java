/*
 * Preference screen for the comic viewer, built from an XML resource. Before the screen is loaded,
 * the last-position option is stored as true if it has no value yet, so it starts enabled. The
 * activity registers itself for preference changes on creation and unregisters in onDestroy; its
 * change handler does nothing.
 */
package org.test.flashtest.viewer.comic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;

import org.dalvero.zippertools.R;
import org.test.flashtest.pref.CommonPreferenceActivity;
import org.test.flashtest.pref.PreferenceStore;

public class ComicViewerPreference extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(org.dalvero.zippertools.R.string.fun_comic_viewer));

        // contains2 is checked first so a value the user already saved is not overwritten on every
        // launch.
        if (!PreferenceStore.contains2(this, "pref_cv_move_lastpos"))
            PreferenceStore.setBoolean(this, "pref_cv_move_lastpos", true);

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        addPreferencesFromResource(R.xml.comic_viewer_setting);

        ListPreference pref = (ListPreference) findPreference("pref_cv_img_sorts_key");
        if (pref != null) {
            // The current sort choice is appended to the summary, for example "<summary> (*Name)".
            // This happens once, at creation.
            CharSequence entry = pref.getEntry();
            if (entry != null) {
                String summary = getString(R.string.pref_img_sort_summary) + " (*" + entry + ")";
                pref.setSummary(summary);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Empty, so the sort summary set in onCreate is not refreshed while the screen stays open.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
