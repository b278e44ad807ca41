package org.valvolia;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Address helpers of the servers.
 */
public class NetUtil {
    /**
     * An IPv4 address as WifiManager gives it (an int with the first byte lowest) to an
     * InetAddress: 0x0100007F gives 127.0.0.1. Null if it cannot be made.
     */
    public static InetAddress intToInet(int value) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) ((value >> (i * 8)) & 0xff);
        }
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
