package org.valvolia;

import android.content.Context;

/**
 * Where the FTP server's settings are kept (a preferences file, written by FTPConfigureActivity)
 * and their defaults.
 */
public class ServerSettings {
    /** The default port lies above 1023, which a program may open without being root */
    public static final int DEFAULT_PORT = 2121;

    public static String getSettingsName() {
        return "FtpServerSettings";
    }

    public static int getSettingsMode() {
        return Context.MODE_PRIVATE;
    }

    /** No user name or password is preset: the user sets them before the first start */
    public static String getUsername() {
        return "";
    }

    public static String getPassword() {
        return "";
    }

    public static int getPortNumber() {
        return DEFAULT_PORT;
    }

    /** Lines of the connected-session list and of the server log that are kept */
    public static int getSessionMonitorScrollBack() {
        return 10;
    }

    public static int getServerLogScrollBack() {
        return 10;
    }
}
