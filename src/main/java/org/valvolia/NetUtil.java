package org.valvolia;

import org.test.flashtest.util.FileIntentHelper;

import java.net.InetAddress;

/**
 * Address helpers of the servers.
 */
public class NetUtil {
    /**
     * An IPv4 address as WifiManager gives it (an int with the first byte lowest) to an
     * InetAddress: 0x0100007F gives 127.0.0.1. Null if it cannot be made.
     */
    public static InetAddress intToInet(int value) {
        return FileIntentHelper.intToInetAddress(value);
    }
}
