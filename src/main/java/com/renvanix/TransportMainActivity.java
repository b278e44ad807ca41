/*
 * Entry screen where the user chooses server or client mode. onCreate picks the theme, inflates
 * the layout and wires both buttons, then setupStartup applies the saved download root, creates
 * that directory with a no-media marker, and either shows the tutorial once or goes straight to
 * whichever mode's service is already running. Clicking a button opens the matching activity and
 * finishes this one.
 */
package com.renvanix;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renvanix.core.DownloadPath;
import com.renvanix.tutorial.TutorialActivity;

import java.io.File;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;

public class TransportMainActivity extends Activity implements View.OnClickListener {

	private TextView serverButton;
	private TextView clientButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before setContentView so the inflated views use it.
		if (AppSettings.getInstance().clickCount == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_main);
		
		initViews();
		setupStartup();
	}
	
	private void initViews() {
		serverButton = (TextView)findViewById(R.id.serverBtn);
		clientButton = (TextView)findViewById(R.id.clientBtn);
		
		serverButton.setOnClickListener(this);
		clientButton.setOnClickListener(this);
	}
	
	private void setupStartup() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// A missing or empty preference keeps the default DownloadPath.storagePath.
		String workdirPathOverride = sp.getString("pref_download_root_dir", "");
		if (!TextUtils.isEmpty(workdirPathOverride))
			DownloadPath.storagePath = workdirPathOverride;

		// A failure to create the directory or the marker is only logged, so startup goes on.
		try {
			File workdirTarget = new File(DownloadPath.storagePath);
			workdirTarget.mkdirs();
			FileIntentHelper.createNoMediaFile(workdirTarget);
		}
		catch (Exception e) {
			ErrorLogger.logError(e);
		}

		// The first launch shows the tutorial and records that it was shown; only later launches
		// go straight to a running service, checking the server before the client.
		boolean displayed = sp.getBoolean("pref_launched_tutorial_act", false);
		if (displayed == false) {
			Intent mainAct = new Intent(this, TutorialActivity.class);
			this.startActivity(mainAct);

			SharedPreferences.Editor spe = sp.edit();
			spe.putBoolean("pref_launched_tutorial_act", true);
			// apply() writes the flag in the background without blocking the UI thread.
			spe.apply();
		}
		else {
			if (ServerService.isRunning()) {
				Intent mainAct = new Intent(this, ServerActivity3.class);
				this.startActivity(mainAct);
				this.finish();
			}
			else if (ClientService.isRunning()) {
				Intent mainAct = new Intent(this, ClientActivity3.class);
				this.startActivity(mainAct);
				this.finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			// Frees the image loader's in-memory bitmaps when this screen closes; any failure is
			// only logged.
			ImageLoader.getInstance().clearMemoryCache();
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (serverButton == v) {
			Intent in = new Intent(this, ServerActivity3.class);
			this.startActivity(in);
			this.finish();
		}
		else if (clientButton == v) {
			Intent in = new Intent(this, ClientActivity3.class);
			this.startActivity(in);
			this.finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's locale override, since a configuration change can reset the locale.
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}
}
