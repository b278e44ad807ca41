/*
 * Keeps process-wide static state: an application Context, a current path, a token string and an
 * enabled flag, each read and written through static accessors without synchronisation. setContext
 * ignores null, so an earlier context stays in place.
 */
package com.renvanix.core;

import android.content.Context;

import java.io.File;

public class AppContextHolder {
    private static Context context;
    private static File cacheDir = null;
    private static String currentPath = null;
    private static String token = "";
    private static boolean enabled = false;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        if (context != null) {
            AppContextHolder.context = context;
        }
    }

    public static String getCurrentPath() {
        return currentPath;
    }

    public static void setCurrentPath(String path) {
        currentPath = path;
    }

    public static void setToken(String token)
    {
        AppContextHolder.token = token;
    }

    public static String getToken()
    {
        return  token;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        AppContextHolder.enabled = enabled;
    }
}
