/*
 * Sends exceptions and messages to the Android log. tagOf and messageOf normalise every argument:
 * an empty or null tag becomes TAG and a null message becomes the text "null". The many names
 * differ only in level. logException(tag, e) drops a null exception without logging anything. The
 * forms that take a message pass the throwable straight to Log.
 */
package org.test.flashtest.util;

import android.util.Log;

/**
 * The program's log: every exception and message goes to the Android log under the caller's tag
 * (or "Zipper"). The names differ only by the callers' habits; each one writes at its level.
 */
public class ErrorLogger {
    public static final String TAG = "Zipper";

    /**
     * For example, tagOf("") and tagOf(null) both give "Zipper".
     */
    private static String tagOf(String tag) {
        return tag == null || tag.length() == 0 ? TAG : tag;
    }

    /**
     * Keeps a null message from reaching Log, which writes the text "null" in its place.
     */
    private static String messageOf(String msg) {
        return msg == null ? "null" : msg;
    }

    // ----- exceptions -----

    public static void log(Throwable e) {
        logException(e);
    }

    public static void log(String tag, Throwable e) {
        logException(tag, e);
    }

    /**
     * Although it sits among the exception methods, this form writes at debug level.
     */
    public static void log(String tag, String msg) {
        Log.d(tagOf(tag), messageOf(msg));
    }

    public static void log(String tag, String msg, Throwable e) {
        logException(tag, msg, e);
    }

    public static void logException(Throwable e) {
        logException(TAG, e);
    }

    public static void logException(String tag, Throwable e) {
        if (e == null) {
            return;
        }
        // The exception's own message is the log text, so an exception without a message is logged
        // as "null" followed by its stack trace.
        Log.e(tagOf(tag), messageOf(e.getMessage()), e);
    }

    /**
     * Here the exception is not checked, so a null exception still logs the message at error
     * level.
     */
    public static void logException(String tag, String msg, Throwable e) {
        Log.e(tagOf(tag), messageOf(msg), e);
    }

    public static void logError(Throwable e) {
        logException(TAG, e);
    }

    public static void logError(String tag, String msg) {
        Log.e(tagOf(tag), messageOf(msg));
    }

    public static void logError(String tag, String msg, Throwable e) {
        Log.e(tagOf(tag), messageOf(msg), e);
    }

    public static void error(Throwable e) {
        logException(TAG, e);
    }

    public static void error(String tag, String msg) {
        logError(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        logError(tag, msg, e);
    }

    /**
     * Writes to standard error through printStackTrace, not through Log, and under no tag.
     */
    public static void printException(Throwable e) {
        if (e != null) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the exception in the log with its whole stack trace.
     */
    public static void saveLog(Throwable e) {
        if (e == null) {
            return;
        }
        // The whole trace becomes the message text, always under TAG, since no tag can be passed.
        Log.e(TAG, Log.getStackTraceString(e));
    }

    // ----- messages -----

    public static void debug(String tag, String msg) {
        Log.d(tagOf(tag), messageOf(msg));
    }

    public static void logDebug(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logMessage(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tagOf(tag), messageOf(msg));
    }

    public static void logInfo(String tag, String msg) {
        info(tag, msg);
    }

    /**
     * Both logTrace and logVerbose write at verbose level.
     */
    public static void logTrace(String tag, String msg) {
        Log.v(tagOf(tag), messageOf(msg));
    }

    public static void logVerbose(String tag, String msg) {
        Log.v(tagOf(tag), messageOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tagOf(tag), messageOf(msg));
    }

    public static void logWarning(String tag, String msg) {
        warn(tag, msg);
    }
}
