/*
 * Hosts two tabs, each showing an embedded activity: DefaultAppManager under tag "tag0" and
 * DefaultSetAppList under tag "tag1", titled from string resources. A floating action button opens
 * the options menu, whose setting item starts MainPreferences.
 */
package org.sellatec.appmgr;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import com.github.clans.fab.FloatingActionButton;

import org.dalvero.zippertools.R;
import org.test.flashtest.pref.MainPreferences;
import org.test.flashtest.util.ErrorLogger;

public class DefaultAppTabActivity extends TabActivity implements OnClickListener {

	private TabHost tabHost;
	private FloatingActionButton fab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.defaultapp_tab);
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(this);

		tabHost = getTabHost();
		// Prepares the host's tab widget and content area; tabs are added only after this call.
		tabHost.setup();

		String[] titles = new String[]{getString(R.string.defapp_category), getString(R.string.defapp_setted_list)};

		// setup tabs
		TabSpec spec1 = tabHost.newTabSpec("tag0");
		spec1.setContent(new Intent(DefaultAppTabActivity.this, org.sellatec.appmgr.DefaultAppManager.class));
		spec1.setIndicator(titles[0]);
		tabHost.addTab(spec1);

		TabSpec spec2 = tabHost.newTabSpec("tag1");
		spec2.setContent(new Intent(DefaultAppTabActivity.this, org.sellatec.appmgr.DefaultSetAppList.class));
		spec2.setIndicator(titles[1]);
		tabHost.addTab(spec2);

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// These ids must match the tags passed to newTabSpec above; each id selects the
				// tab index it was added at.
				if (tabId.equals("tag0")) {
					tabHost.setCurrentTab(0);
				} else if (tabId.equals("tag1")) {
					tabHost.setCurrentTab(1);

					tabHost.getCurrentView();
				}
			}
		});

		// The category tab is shown first.
		tabHost.setCurrentTab(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.defaulttapp_tab_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_setting) {
			startActivity(new Intent(this, MainPreferences.class));
		}
		// Returns true for every item, so any selection counts as handled, including ones other
		// than the setting item.
		return true;
	}

	@Override
	public void onClick(View v) {
		if (fab == v) {
			try {
				// Any exception from opening the menu is logged and not rethrown.
				openOptionsMenu();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}
}
