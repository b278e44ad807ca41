/*
 * Shows the file browser settings screen and keeps the AppSettings singleton in step with it.
 * onCreate loads the preference XML, fills each list summary with its current entry, wires the
 * home folder picker and schedules a root check for the system folder checkbox. Only after that
 * does it register the activity as a shared preference listener, so its own setup writes never
 * reach onSharedPreferenceChanged. Each later change arrives in onSharedPreferenceChanged, which
 * rereads the stored value for that key, copies it into an AppSettings field and refreshes the
 * matching summary. onDestroy removes the listener again.
 */
package org.test.flashtest.pref;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.root.permission.FileModeSetter;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;

public class FileBrowserPreference extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Checkbox for "fb_enable_modify_systemfolder". onCreate leaves it disabled, and only
     * rootStateUpdater can enable it.
     */
    private CheckBoxPreference modifySystemFolderPref;
    /**
     * Created while the activity is being built, so it is bound to that thread's Looper and
     * rootStateUpdater runs there, where it may touch preference views.
     */
    private Handler handler = new Handler();
    /**
     * Posted once from onCreate. It enables the checkbox only when root is available, then sets
     * the tick from FileModeSetter.isSystemFolderModifiable(). Without root the checkbox stays
     * disabled. Any exception from the root checks is logged instead of crashing the screen.
     */
    private Runnable rootStateUpdater = new Runnable() {
        
        @Override
        public void run() {
            // The activity may already be closing when the posted task runs, so nothing is touched
            // in that case.
            if (isFinishing() == false) {
                try {
                    if (FileModeSetter.isRootAvailable()) {
                        modifySystemFolderPref.setEnabled(true);
                        if (FileModeSetter.isSystemFolderModifiable()) {
                            // setChecked also persists the value. If it differs from what is
                            // stored, onSharedPreferenceChanged runs for this key and forwards it
                            // to FileModeSetter.setSystemFolderModifiable.
                            modifySystemFolderPref.setChecked(true);
                        } else {
                            modifySystemFolderPref.setChecked(false);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to come before super.onCreate to apply to the views built there. The dark
        // theme is chosen only when clickCount is exactly 1.
        if(AppSettings.getInstance().clickCount == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);
        
        setTitle(getString(R.string.file_browser));
        
        // Seeds this list preference from AppSettings.uiTheme before the XML is loaded, so the
        // list opens on the in-memory value. This runs before the listener is registered, so it
        // does not reach onSharedPreferenceChanged.
        PreferenceStore.setString(this, "overwrite_when_copy_file",
                String.valueOf(AppSettings.getInstance().uiTheme));

        // 설정 화면 로딩
        addPreferencesFromResource(R.xml.filebrowser_setting);

        // try to modify system folder
        modifySystemFolderPref = (CheckBoxPreference) findPreference("fb_enable_modify_systemfolder");
        // disable default
        modifySystemFolderPref.setEnabled(false);
        // The root check is scheduled only when AppSettings.lastPath equals this exact string. In
        // every other case the checkbox stays disabled and its title and summary are blanked.
        if ("org.dalvero.zipperplus".equals(AppSettings.lastPath)) {
            // check root state
            handler.postAtTime(rootStateUpdater, 1000);
        } else {
            modifySystemFolderPref.setTitle("");
            modifySystemFolderPref.setSummary("");
        }
        
        // List summaries all follow one pattern: the base text plus the chosen entry inside "
        // (*...)", so an entry "Grid" gives "<summary> (*Grid)". getEntry() is null when the
        // stored value matches no entry, and then the summary from the XML is kept.
        ListPreference viewTypePf = (ListPreference) findPreference("fb_viewtype");
        if (viewTypePf != null) {
            CharSequence entry = viewTypePf.getEntry();
            if (entry != null) {
                viewTypePf.setSummary(getString(R.string.pref_fb_viewtype_summary) + " (*" + entry
                        + ")");
            }
        }
        
        ListPreference startScreenPf = (ListPreference) findPreference("fb_start_screen");
        if (startScreenPf != null) {
            CharSequence entry = startScreenPf.getEntry();
            if (entry != null) {
                startScreenPf.setSummary(getString(R.string.pref_fb_start_screen_summary) + " (*"
                        + entry + ")");
            }
        }
        
        final Preference homeDirPref = findPreference("fb_home_dir");
        if (homeDirPref != null) {
            // The summary shows the home folder path held in AppSettings.theme, not the stored
            // preference string.
            homeDirPref.setSummary(AppSettings.getInstance().theme);
            homeDirPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Chooses where the picker opens. It uses the saved home folder if it exists,
                    // else external storage if that exists, else "/". For example, a deleted saved
                    // folder with no external storage ends as "/".
                    String path = AppSettings.getInstance().theme;
                    if (new File(path).exists() == false) {
                        path = "";
                        if (Environment.getExternalStorageDirectory() != null
                                && Environment.getExternalStorageDirectory().exists()) {
                            path = Environment.getExternalStorageDirectory().getAbsolutePath();
                        }
                        if (TextUtils.isEmpty(path) == true) {
                            path = "/";
                        }
                    }
                    // The picker starts at the computed path with "/" as its root. Its result
                    // arrives in run() as a String[].
                    CmdBrowserDialog.show(FileBrowserPreference.this,
                            getString(R.string.fb_start_screen_homedir),
                            path, 4, "",
                            new File("/"), false, new TaskWithExtras<String[]>() {
                                @Override
                                public void run(String[] result) {
                                    onResult(result);
                                }

                                // Only the first returned path is used; a null or empty array
                                // leaves everything as it was. The chosen path goes to
                                // AppSettings.theme, the summary and the default shared
                                // preferences, where apply() writes to disk in the background.
                                public void onResult(String[] paths) {
                                    if (paths != null && paths.length >= 1) {
                                        AppSettings.getInstance().theme= paths[0];
                                        homeDirPref.setSummary(AppSettings.getInstance().theme);
                                        
                                        SharedPreferences pref = PreferenceManager
                                                .getDefaultSharedPreferences(FileBrowserPreference.this);
                                        SharedPreferences.Editor editPref = pref.edit();
                                        editPref.putString("fb_home_dir", AppSettings.getInstance().theme);
                                        editPref.apply();
                                    }
                                }
                            });
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
        
        ListPreference how_to_copy_display = (ListPreference) findPreference("fb_how_copy_display_key");
        if (how_to_copy_display != null) {
            CharSequence entry = how_to_copy_display.getEntry();
            if (entry != null) {
                how_to_copy_display.setSummary(getString(R.string.pref_fb_how_copy_summary) + " (*"
                        + entry + ")");
            }
        }
        
        ListPreference overwrite_copy_display = (ListPreference) findPreference("overwrite_when_copy_file");
        if (overwrite_copy_display != null) {
            CharSequence entry = overwrite_copy_display.getEntry();
            if (entry != null) {
                overwrite_copy_display.setSummary(getString(R.string.exist_copy_type) + " (*"
                    + entry + ")");
            }
        }
        
        ListPreference fileNameDisplayType = (ListPreference) findPreference("fb_file_name_display_type_key");
        if (fileNameDisplayType != null) {
            CharSequence entry = fileNameDisplayType.getEntry();
            if (entry != null) {
                fileNameDisplayType.setSummary(getString(R.string.pref_fb_file_name_display_summary)
                        + "\n(*"
                        + entry
                        + ")");
            }
        }
        
        // The max length field applies only to display type 1, so it is enabled only for that
        // value. onSharedPreferenceChanged applies the same rule when the display type changes.
        EditTextPreference fileNameMaxLenPref = (EditTextPreference) findPreference("fb_file_name_display_maxlen_key");
        if (fileNameMaxLenPref != null) {
            String fileNameMaxLen = fileNameMaxLenPref.getText();
            if (AppSettings.getInstance().fileNameDisplayType == 1) {
                fileNameMaxLenPref.setEnabled(true);
            } else {
                fileNameMaxLenPref.setEnabled(false);
            }

            // A null or empty stored text keeps the summary from the XML.
            if (TextUtils.isEmpty(fileNameMaxLen) == false) {
                fileNameMaxLenPref.setSummary(getString(R.string.pref_fb_file_name_display_maxlen_summary)
                        + " (*" + fileNameMaxLen + ")");
            }
        }

        // Registered last so the writes made during setup above are not delivered here.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration from onCreate so the shared preferences stop calling a destroyed
        // activity.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Preference Change Listener
     * 
     */

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every branch rereads its value through PreferenceStore with a fallback default, then
        // copies it into AppSettings. Keys parsed with Integer.parseInt need their stored strings
        // to be whole numbers.
        if("fb_viewtype".equals(key)) {
            String filebrowser_view_type = PreferenceStore.getString2(this, "fb_viewtype", String.valueOf(0));
            // The stored list value becomes AppSettings.iconSize. With nothing stored, the default
            // "0" gives 0.
            AppSettings.getInstance().iconSize = Integer.parseInt(filebrowser_view_type);
            ListPreference viewTypePf = (ListPreference) findPreference("fb_viewtype");
            if (viewTypePf != null) {
                CharSequence entry = viewTypePf.getEntry();
                if (entry != null) {
                    viewTypePf.setSummary(getString(R.string.pref_fb_viewtype_summary) + " (*"
                            + entry + ")");
                }
            }
        } else if ("fb_start_screen".equals(key)) {
            String filebrowser_start_screen = PreferenceStore.getString2(this, "fb_start_screen", String.valueOf(0));
            AppSettings.getInstance().maxItems = Integer.parseInt(filebrowser_start_screen);
            ListPreference startScreenPf = (ListPreference) findPreference("fb_start_screen");
            if (startScreenPf != null) {
                CharSequence entry = startScreenPf.getEntry();
                if (entry != null) {
                    startScreenPf.setSummary(getString(R.string.pref_fb_start_screen_summary) + " (*"
                            + entry + ")");
                }
            }
        } else if ("fb_home_dir".equals(key)) {
            // Same fallback as the picker uses: the external storage path if present, else "/". It
            // is used only when no home folder is stored.
            String defaultHomeDir = "";
            if (Environment.getExternalStorageDirectory() != null
                    && Environment.getExternalStorageDirectory().exists()) {
                defaultHomeDir = Environment.getExternalStorageDirectory()
                        .getAbsolutePath();
            }
            if (TextUtils.isEmpty(defaultHomeDir) == true) {
                defaultHomeDir = "/";
            }
            String homedir = PreferenceStore.getString2(this, "fb_home_dir",
                    defaultHomeDir);
            AppSettings.getInstance().theme= homedir;
        } else if ("fb_enable_dnd".equals(key)) {
            AppSettings.getInstance().hasPermission = PreferenceStore.getBoolean3(this, "fb_enable_dnd",
                    AppSettings.getInstance().hasPermission);
        } else if ("fb_show_hidden".equals(key)) {
            AppSettings.getInstance().allowMove = PreferenceStore.getBoolean3(this, "fb_show_hidden",
                    AppSettings.getInstance().allowMove);
        } else if ("fb_enable_modify_systemfolder".equals(key)) {
            // The checkbox state is kept in AppSettings.wrapText and passed on to FileModeSetter,
            // so unticking turns the modifiable state off again.
            AppSettings.getInstance().wrapText = PreferenceStore.getBoolean3(this,"fb_enable_modify_systemfolder",
                    AppSettings.getInstance().wrapText);
            if (AppSettings.getInstance().wrapText) {
                FileModeSetter.setSystemFolderModifiable(true);
            } else {
                FileModeSetter.setSystemFolderModifiable(false);
            }
        } else if ("fb_how_copy_display_key".equals(key)) {
            String copy_efs_mode = PreferenceStore.getString2(this, "fb_how_copy_display_key",
                    String.valueOf(0));
            AppSettings.getInstance().orientation = Integer.parseInt(copy_efs_mode);
            ListPreference how_to_copy_display = (ListPreference) findPreference("fb_how_copy_display_key");
            if (how_to_copy_display != null) {
                CharSequence entry = how_to_copy_display.getEntry();
                if (entry != null) {
                    how_to_copy_display.setSummary(getString(R.string.pref_fb_how_copy_summary)
                            + " (*" + entry + ")");
                }
            }
        } else if ("overwrite_when_copy_file".equals(key)) {
            // The fallback is the current uiTheme, so a missing value leaves it unchanged. The
            // parsed value is also copied as an int under "sel_file_browser_copytype_key".
            String overwrite_copy_type = PreferenceStore.getString2(this,
                    "overwrite_when_copy_file", String.valueOf(AppSettings.getInstance().uiTheme));
            AppSettings.getInstance().uiTheme = Integer.parseInt(overwrite_copy_type);
            PreferenceStore.setInt(this, "sel_file_browser_copytype_key", AppSettings.getInstance().uiTheme);
            ListPreference overwrite_copy_display = (ListPreference) findPreference("overwrite_when_copy_file");
            if (overwrite_copy_display != null) {
                CharSequence entry = overwrite_copy_display.getEntry();
                if (entry != null) {
                    overwrite_copy_display.setSummary(getString(R.string.exist_copy_type) + " (*"
                            + entry + ")");
                }
            }
        } else if ("fb_enable_update_gallery_db_move_key".equals(key)) {
            AppSettings.getInstance().tipsEnabled = PreferenceStore.getBoolean3(this, "fb_enable_update_gallery_db_move_key",
                    AppSettings.getInstance().tipsEnabled);
        } else if ("fb_file_name_display_type_key".equals(key)) {
            String fileNameDisplayType = PreferenceStore.getString2(this,
                    "fb_file_name_display_type_key",
                    String.valueOf(0));
            AppSettings.getInstance().fileNameDisplayType = Integer.parseInt(fileNameDisplayType);
            ListPreference fileNameDisplayTypePref = (ListPreference) findPreference("fb_file_name_display_type_key");
            if (fileNameDisplayTypePref != null) {
                CharSequence entry = fileNameDisplayTypePref.getEntry();
                if (entry != null) {
                    fileNameDisplayTypePref.setSummary(getString(R.string.pref_fb_file_name_display_summary) + "\n(*" + entry + ")");
                }
            }


            EditTextPreference fileNameMaxLenPref = (EditTextPreference) findPreference("fb_file_name_display_maxlen_key");
            if (fileNameMaxLenPref != null) {
                // Keeps the max length field enabled only while display type 1 is chosen, the same
                // rule used in onCreate.
                if (AppSettings.getInstance().fileNameDisplayType == 1) {
                    fileNameMaxLenPref.setEnabled(true);
                } else {
                    fileNameMaxLenPref.setEnabled(false);
                }
            }
        } else if("fb_file_name_display_maxlen_key".equals(key)) {
            // Accepted lengths run from 26 to 256. 100 is used when nothing usable is stored.
            final int MINLEN = 26;
            final int MAXLEN = 256;
            final int DEFLEN = 100;
            String maxLen = PreferenceStore.getString2(this,
                    "fb_file_name_display_maxlen_key",
                    String.valueOf(DEFLEN)).trim();
            try {
                // An empty entry is replaced by AppSettings.spacing when that is positive,
                // otherwise by 100. The replacement is written back as the stored text.
                if (TextUtils.isEmpty(maxLen)) {
                    if (AppSettings.getInstance().spacing > 0) {
                        maxLen = String.valueOf(AppSettings.getInstance().spacing);
                    } else {
                        maxLen = String.valueOf(DEFLEN);
                    }
                    PreferenceStore.setString(this,
                            "fb_file_name_display_maxlen_key",
                            maxLen);
                }

                int maxLenValue = DEFLEN;
                // Text that is not a number is logged and treated as 100; for example, "abc" gives
                // 100.
                try {
                    maxLenValue = Integer.parseInt(maxLen);
                } catch (NumberFormatException e) {
                    ErrorLogger.logError(e);
                }

                // Nothing happens when the parsed value already equals AppSettings.spacing, so the
                // summary is refreshed only on a real change.
                if(AppSettings.getInstance().spacing != maxLenValue) {
                    // An in-range value is taken as it is: "80" sets spacing to 80 and the summary
                    // ends in "(*80)".
                    if (maxLenValue >= MINLEN && maxLenValue <= MAXLEN) {
                        AppSettings.getInstance().spacing = maxLenValue;


                        EditTextPreference fileNameMaxLenPref = (EditTextPreference) findPreference("fb_file_name_display_maxlen_key");
                        fileNameMaxLenPref.setSummary(getString(R.string.pref_fb_file_name_display_maxlen_summary)
                                + "(*" + maxLenValue + ")");
                    } else {
                        // An out-of-range value is clamped: "10" becomes 26 and "500" becomes 256.
                        // The clamped number is written back so the stored text agrees with
                        // spacing.
                        if (maxLenValue < MINLEN) {
                            maxLenValue = MINLEN;
                        }
                        if (maxLenValue > MAXLEN) {
                            maxLenValue = MAXLEN;
                        }
                        AppSettings.getInstance().spacing = maxLenValue;

                        EditTextPreference fileNameMaxLenPref = (EditTextPreference) findPreference("fb_file_name_display_maxlen_key");
                        fileNameMaxLenPref.setSummary(getString(R.string.pref_fb_file_name_display_maxlen_summary)
                                + "(*" + maxLenValue + ")");
                        PreferenceStore.setString(this,
                                "fb_file_name_display_maxlen_key",
                                String.valueOf(maxLenValue));
                    }
                }
            } catch (Exception e) {
                // Any other failure in this branch is logged instead of being thrown out of the
                // listener.
                ErrorLogger.logError(e);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs FileIntentHelper.applyLocaleOverride on this activity again after the framework has
        // applied the new configuration.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }
}
