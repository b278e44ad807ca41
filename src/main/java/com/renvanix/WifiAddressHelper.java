/*
 * Returns the device's Wi-Fi IPv4 address when Wi-Fi is enabled and connected, and null otherwise.
 */
package com.renvanix;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import org.valvolia.NetUtil;
import org.test.flashtest.util.NetworkState;

public class WifiAddressHelper {
 
    public static InetAddress getWifiAddress(Context ctx) {
    	InetAddress inetAddress = null;
        if (NetworkState.getInstance().isWifiEnabled(ctx)) {
            WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();

            int ipAddress = wifiInfo.getIpAddress();
            // WifiInfo reports 0 when no address is assigned, so null is returned instead of
            // converting it.
            if (ipAddress == 0)
            	inetAddress = null;
            else {
            	inetAddress =  NetUtil.intToInet(ipAddress);
            }
        }
        return inetAddress;
    }
}
