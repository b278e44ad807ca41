/*
 * Shows the folder-compare tutorial layout without a title bar, using the black no-action-bar
 * theme when the settings clickCount equals 1, and reapplies the locale override after each
 * configuration change.
 */
package filecompare.app;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.FileIntentHelper;

public class FolderCompareTutorialAct extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so that the window is built with it.
		if (AppSettings.getInstance().clickCount == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		super.onCreate(savedInstanceState);
		// requestFeature has to run before setContentView, otherwise Android throws when the
		// feature is requested.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fc_tutorial1);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentHelper.applyLocaleOverride((ContextWrapper)this);
	}
}
