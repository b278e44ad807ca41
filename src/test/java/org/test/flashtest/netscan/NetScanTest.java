/*
 * Sets up a connected Wi-Fi network in Robolectric's shadows, with this device at the loopback
 * address. It then builds the network scan activity from the intent the start screens give and
 * starts a scan from its menu. Results arrive from other threads, so the test polls the
 * found-count view while draining the main looper. It then checks the shown network name, the
 * single listed host row, and the details dialog that a tap on that row opens.
 */
package org.test.flashtest.netscan;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.test.flashtest.Device;

import java.net.InetAddress;

import trashcan.StartScreens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The network scan, from the start page's tools, over this machine's loopback network. */
@RunWith(RobolectricTestRunner.class)
public class NetScanTest {

    @Test
    public void findsTheHostsOfTheWifiNetwork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as a connected Wi-Fi one; with Wi-Fi enabled and the
        // connection info below, this is the network the scan reads.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = Shadow.extract(info);
        shadowInfo.setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowInfo.setMacAddress("00:0c:29:12:34:56");
        // The SSID is set in quotes, and the screen is expected to show it without them, as
        // HomeNet.
        shadowInfo.setSSID("\"HomeNet\"");
        shadowInfo.setBSSID("00:0c:29:00:00:01");
        shadowInfo.setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);

        StartScreens screens = new StartScreens();
        screens.showTool(37);
        Intent intent = screens.openTool(37);
        NetScanActivity scan = Robolectric.buildActivity(NetScanActivity.class, intent).setup().visible().get();
        Device.settle();
        scan.onOptionsItemSelected(new RoboMenuItem(1)); // Scan
        TextView found = (TextView) scan.findViewById(R.id.foundDeviceCntTv);
        // the probes run on their own threads; each address that answers is also looked up by name
        for (int i = 0; i < 1200 && found.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Device.settle();
        assertEquals("HomeNet", ((TextView) scan.findViewById(R.id.mySsidTv)).getText().toString());
        // every loopback address answers, but only hosts with a hardware address (this device's, as
        // Wi-Fi reports it; the others would come from the ARP table) are listed
        assertEquals("1", found.getText().toString());
        ListView list = (ListView) scan.findViewById(R.id.ipListview);
        // The row is built fresh from the adapter for position 0, so this checks the adapter's
        // view and not a laid-out child.
        assertEquals("127.0.0.1 | 00:0c:29:12:34:56 | My device | VMware | ", Device.texts(list.getAdapter().getView(0, null, list)));

        list.performItemClick(null, 0, 0);
        // The details dialog is the support library AlertDialog, and its message lists the row's
        // four fields, one per line.
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("IP address: 127.0.0.1\nMAC address: 00:0c:29:12:34:56\nHost name: My device\nVendor: VMware",
                ((TextView) details.findViewById(android.R.id.message)).getText().toString());
    }
}
