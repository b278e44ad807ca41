package org.valvolia;

import android.content.Context;

/**
 * State of the FTP server shared between its service and its screens: the application context and
 * the last error, which the control screen shows once.
 */
public class ServerState {
    private static Context context;
    private static String lastError;

    public static void setContext(Context context) {
        ServerState.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized String getLastError() {
        return lastError;
    }

    public static synchronized void setLastError(String lastError) {
        ServerState.lastError = lastError;
    }
}
