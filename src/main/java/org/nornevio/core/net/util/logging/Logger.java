package org.nornevio.core.net.util.logging;

import android.util.Log;

/**
 * Named logger of the FTP listing code; messages go to the Android log under the logger's name.
 */
public class Logger {
    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void debug(String message) {
        Log.d(name, message);
    }

    public void warn(String message) {
        Log.w(name, message);
    }
}
