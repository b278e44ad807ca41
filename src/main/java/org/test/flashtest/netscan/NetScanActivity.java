/*
 * Hosts the network scan screen. It adds IPListFragment to the container and passes the menu's
 * scan command on to it. setIPListFragment is the only way the activity gets that fragment, and
 * until it is called the scan item does nothing. showHostInfo turns a HostInfo into a dialog.
 */
package org.test.flashtest.netscan;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.netscan.fragment.IPListFragment;
import org.test.flashtest.netscan.model.HostInfo;

/**
 * Network scan: lists the devices of the Wi-Fi network this device is on (IPListFragment). The
 * scan starts from the menu or by pulling the list down; tapping a device shows its details.
 */
public class NetScanActivity extends GalaxyMenuAppCompatActivity {
	private static final int MENU_SCAN = 1;

	private IPListFragment ipListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ipscan_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.ipscan_ip_scan);
		initGalaxyMenu();

		// Only on first creation; after a recreate the fragment manager restores the fragment, and
		// adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.layout_container, new IPListFragment()).commit();
		}
	}

	public void setIPListFragment(IPListFragment fragment) {
		this.ipListFragment = fragment;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SCAN, 0, R.string.ipscan_scan).setIcon(android.R.drawable.ic_menu_search)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SCAN) {
			if (ipListFragment != null) {
				ipListFragment.startScan();
			}
			// The item counts as handled even when no fragment has been set yet.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the details of a found device.
	 */
	public void showHostInfo(HostInfo host) {
		StringBuilder sb = new StringBuilder();
		// One "label: value" line per field, the vendor last with no line break after it; the
		// dialog's title repeats the IP.
		sb.append(getString(R.string.ip_addr)).append(": ").append(host.getIp()).append('\n');
		sb.append(getString(R.string.mac_addr)).append(": ").append(host.getMac()).append('\n');
		sb.append(getString(R.string.ipscan_host_name)).append(": ").append(host.getHostname()).append('\n');
		sb.append(getString(R.string.ipscan_vendor)).append(": ").append(host.getVendor());
		new AlertDialog.Builder(this).setTitle(host.getIp()).setMessage(sb.toString())
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
