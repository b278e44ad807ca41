/*
 * Reports connectivity through one eagerly created instance. getNetworkType reduces the active
 * NetworkInfo to a small code. The two Wi-Fi checks build on that code and return false at once
 * for 0 and -1 before asking WifiManager. Failures inside the queries are logged and turned into
 * -1 or false, while a null context is rejected up front with a NullPointerException.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkState {

    public static boolean enabled = false;

    public static int lastNetworkType = 0;

    private NetworkState() {
    }

    private static NetworkState instance = new NetworkState();

    public static NetworkState getInstance() {
        return instance;
    }

    /**
     * Returns 0 when not connected, 1 (wifi) or 2 (other) when available,
     * 3 (wifi) or 4 (other) when not available, and -1 otherwise.
     */
    public int getNetworkType(Context context) {
        // A null or disconnected active network returns 0 first, so the later branches see only
        // connected networks. -1 results when isConnectedOrConnecting is false or a call throws.
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            if (netInfo == null || !netInfo.isConnected()) {
                return 0;
            }
            if (netInfo.isConnectedOrConnecting()) {
                if (netInfo.isAvailable()) {
                    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        return 1;
                    }
                    return 2;
                }
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return 3;
                }
                return 4;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return -1;
    }

    public boolean isWifiEnabled(Context context) {
        if (context == null) {
            throw new NullPointerException("Global context is null");
        }
        // Codes 1 to 4 all pass this test. The method therefore returns true whenever some network
        // is connected and the Wi-Fi radio is enabled, even when the active network is mobile.
        int networkType = getNetworkType(context);
        if (networkType == 0 || networkType == -1) {
            return false;
        }
        WifiManager wi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            return true;
        }
        return false;
    }

    /**
     * True only when Wi-Fi is enabled and the connection info shows a non-zero IP, a non-null SSID
     * and a COMPLETED supplicant state. Every other path, including a thrown exception, ends in
     * false.
     */
    public boolean isWifiConnected(Context context) {
        if (context == null) {
            throw new NullPointerException("Global context is null");
        }
        try {
            int networkType = getNetworkType(context);
            if (networkType == 0 || networkType == -1) {
                return false;
            }
            WifiManager wi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo aNet = cm.getActiveNetworkInfo();
                cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                WifiInfo wInfo = wi.getConnectionInfo();
                SupplicantState sState = wInfo.getSupplicantState();
                if ((wInfo.getIpAddress() != 0)
                    && (wInfo.getSSID() != null)
                    && (sState.equals(SupplicantState.COMPLETED))) {
                    return true;
                }
                if ((wInfo.getIpAddress() == 0) && (wInfo.getSSID() == null)) {
                    if (!sState.equals(SupplicantState.UNINITIALIZED) || sState.equals(SupplicantState.INACTIVE)) {
                        return false;
                    }
                    if (sState.equals(SupplicantState.SCANNING)) {
                        return false;
                    }
                }
                if ((aNet != null)
                    && aNet.getTypeName().equals("mobile")
                    && !(sState.equals(SupplicantState.UNINITIALIZED))
                    && !(sState.equals(SupplicantState.SCANNING))) {
                    sState.equals(SupplicantState.INACTIVE);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return false;
    }
}
