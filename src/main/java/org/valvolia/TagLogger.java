package org.valvolia;

import android.util.Log;

/**
 * Writes the FTP server's messages to the Android log under a tag (the class name).
 */
public class TagLogger {
    private final String tag;

    public TagLogger(String tag) {
        this.tag = tag;
    }

    public void log(int level, String message) {
        Log.println(level, tag, message);
    }

    /**
     * sysOnly marks messages meant only for the system log, not for the server log that the
     * control screen shows; both kinds go to the system log here.
     */
    public void log(int level, String message, boolean sysOnly) {
        Log.println(level, tag, message);
        if (!sysOnly) {
            FTPServerService.log(message);
        }
    }

    public void info(String message) {
        log(Log.INFO, message);
    }
}
