/*
 * Logs under the caller's tag, or under "Zipper" for the exception forms and error(msg). Unlike
 * ErrorLogger, a tag is passed through unchanged. Messages go through String.valueOf, so null
 * becomes "null". logException ignores a null exception.
 */
package org.test.flashtest.util;

import android.util.Log;

/**
 * A short log front for the tools: messages under the caller's tag, exceptions with their stack
 * trace, all into the Android log.
 */
public class Logger {
    private static final String TAG = "Zipper";

    public static void log(Throwable e) {
        logException(e);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(Throwable e) {
        logException(e);
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void exception(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }

    public static void logError(Throwable e) {
        logException(e);
    }

    public static void logException(Throwable e) {
        if (e != null) {
            Log.e(TAG, String.valueOf(e.getMessage()), e);
        }
    }

    public static void printStackTrace(Throwable e) {
        if (e != null) {
            e.printStackTrace();
        }
    }
}
