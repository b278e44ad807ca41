/*
 * Shows the file-opening settings and mirrors three checkbox keys into AppSettings. The listener
 * is registered before the XML is loaded and removed in onDestroy. onSharedPreferenceChanged
 * copies "PREF_OPEN_WITH_TEXT_KEY", "PREF_OPEN_WITH_IMG_KEY" and "PREF_OPEN_WITH_ZIP_KEY" into
 * showPreview, showFolders and showFiles.
 */
package org.test.flashtest.pref;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.FileIntentHelper;

public class MainPreferences extends CommonPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private CheckBoxPreference openWithTextPref;
	private CheckBoxPreference openWithImgPref;
	private CheckBoxPreference openWithZipPref;
	
	@Override
	protected void onCreate(Bundle savedInstanceBundle) {
		// The dark theme is set before super.onCreate, where it has to be set to apply, and only
		// when clickCount is 1.
		if(AppSettings.getInstance().clickCount == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		super.onCreate(savedInstanceBundle);

        setTitle(this.getString(R.string.pref_fileopen));
		getPreferenceManager().getSharedPreferences()
		.registerOnSharedPreferenceChangeListener(this);
		addPreferencesFromResource(R.xml.main_setting);
		
		openWithTextPref = (CheckBoxPreference)findPreference("PREF_OPEN_WITH_TEXT_KEY");
		openWithImgPref = (CheckBoxPreference)findPreference("PREF_OPEN_WITH_IMG_KEY");
		openWithZipPref = (CheckBoxPreference)findPreference("PREF_OPEN_WITH_ZIP_KEY");

		return;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getPreferenceManager().getSharedPreferences()
		.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs FileIntentHelper.applyLocaleOverride again once the framework has handled the new
		// configuration.
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Each key is tested on its own, and other keys change nothing. The current AppSettings
		// value is the fallback, so a missing entry keeps it.
		if(key.equals("PREF_OPEN_WITH_TEXT_KEY")){
			AppSettings.getInstance().showPreview = PreferenceStore.getBoolean3(this, "PREF_OPEN_WITH_TEXT_KEY", AppSettings.getInstance().showPreview);
		}
		
		if(key.equals("PREF_OPEN_WITH_IMG_KEY")){
			AppSettings.getInstance().showFolders = PreferenceStore.getBoolean3(this, "PREF_OPEN_WITH_IMG_KEY", AppSettings.getInstance().showFolders);
		}
		
		if(key.equals("PREF_OPEN_WITH_ZIP_KEY")){
			AppSettings.getInstance().showFiles = PreferenceStore.getBoolean3(this, "PREF_OPEN_WITH_ZIP_KEY", AppSettings.getInstance().showFiles);
		}
	}


}
