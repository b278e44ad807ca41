/*
 * A preference screen for the search-count limits and the hidden-file and nomedia protection
 * checkboxes. It listens to the default shared preferences from onCreate until onDestroy. On load
 * and on each change to a count or to hidden-file protection, validatePrefs clamps the counts into
 * range and updates the checkbox dependency. updateSummaries then shows the values, and because it
 * runs after validatePrefs, the summaries show the clamped numbers.
 */
package org.test.flashtest.sdcardcleaner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Window;

import org.dalvero.zippertools.R;
import org.test.flashtest.pref.CommonPreferenceActivity;

public class SDCardOptimizerPref extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this precedes
        // super.onCreate and the preference inflation.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.sdopt_optimizer_preferences);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onDestroy, so changes reach this screen only while
        // it exists.
        pref.registerOnSharedPreferenceChangeListener(this);

        validatePrefs();
        updateSummaries(pref);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Shows the current search limits in the summaries of their preferences.
     *
     * @param pref the preferences to read the limits from
     */
    private void updateSummaries(SharedPreferences pref) {
        Preference current;
        int defaultInt;

        // Each fallback matches the default that validatePrefs writes for non-numeric input.
        defaultInt = 100;
        current = findPreference("sdopt_large_file_count_for_search");
        // For example, a stored "150" is formatted into the large-file summary string.
        current.setSummary(String.format(getString(R.string.sdopt_pref_large_file_find_max_summary), pref.getString("sdopt_large_file_count_for_search", String.valueOf(defaultInt))));

        defaultInt = 1000;
        current = findPreference("sdopt_zero_byte_file_count_for_search");
        current.setSummary(String.format(getString(R.string.sdopt_pref_zero_byte_file_find_max_summary), pref.getString("sdopt_zero_byte_file_count_for_search", String.valueOf(defaultInt))));

        defaultInt = 1000;
        current = findPreference("sdopt_empty_folder_count_for_search");
        current.setSummary(String.format(getString(R.string.sdopt_pref_empty_folder_find_max_summary), pref.getString("sdopt_empty_folder_count_for_search", String.valueOf(defaultInt))));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // A count that validatePrefs changes is saved, which calls this listener again. The second
        // pass finds the value in range and stops.
        if ("sdopt_large_file_count_for_search".equals(key) || "sdopt_zero_byte_file_count_for_search".equals(key) || "sdopt_empty_folder_count_for_search".equals(key)) {
            validatePrefs();
            updateSummaries(pref);
        } else if ("sdopt_protect_hidden_file".equals(key)) {
            validatePrefs();
            boolean enable = pref.getBoolean("sdopt_protect_hidden_file", true);
            if (enable) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("sdopt_protect_hidden_file", true);
                editor.apply();
            }
        }
    }

    private void validatePrefs() {
        EditTextPreference edit;
        edit = (EditTextPreference) findPreference("sdopt_large_file_count_for_search");
        try {
            // A null or non-numeric value throws NumberFormatException and resets to 100. Values
            // below 50 become 50 and values above 300 become 300, so "5000" is stored as "300".
            int n = Integer.parseInt(edit.getText());
            if (n < 50) {
                edit.setText(String.valueOf(50));
            } else if (n > 300) {
                edit.setText(String.valueOf(300));
            }
        } catch (NumberFormatException e) {
            edit.setText(String.valueOf(100));
        }


        edit = (EditTextPreference) findPreference("sdopt_zero_byte_file_count_for_search");
        try {
            // Same clamping with a range of 100 to 2000 and a default of 1000. For example, "20"
            // becomes "100".
            int n = Integer.parseInt(edit.getText());
            if (n < 100) {
                edit.setText(String.valueOf(100));
            } else if (n > 2000) {
                edit.setText(String.valueOf(2000));
            }
        } catch (NumberFormatException e) {
            edit.setText(String.valueOf(1000));
        }

        edit = (EditTextPreference) findPreference("sdopt_empty_folder_count_for_search");
        try {
            int n = Integer.parseInt(edit.getText());
            if (n < 100) {
                edit.setText(String.valueOf(100));
            } else if (n > 2000) {
                edit.setText(String.valueOf(2000));
            }
        } catch (NumberFormatException e) {
            edit.setText(String.valueOf(1000));
        }

        CheckBoxPreference chkbox = (CheckBoxPreference) findPreference("sdopt_protect_hidden_file");
        CheckBoxPreference chkbox2 = (CheckBoxPreference) findPreference("sdopt_protect_nomedia_file");
        // While hidden files are protected, nomedia protection is forced on and locked. Otherwise
        // it can be toggled, and its last value is kept.
        if (chkbox.isChecked()) {
            chkbox2.setEnabled(false);
            chkbox2.setChecked(true);
        } else {
            chkbox2.setEnabled(true);
        }
    }

}
