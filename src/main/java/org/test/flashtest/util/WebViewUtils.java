/*
 * Provides WebView helpers that choose the platform API from Build.VERSION.SDK_INT. They tear down
 * a view, persist cookies, and run JavaScript, logging any returned result under TAG.
 */
package org.test.flashtest.util;

import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class WebViewUtils {

    private static final String TAG = WebViewUtils.class.getSimpleName();

    public static void destroyWebView(WebView webView) {
        try {
            // The view is detached from its parent before destroy(); any exception along the way,
            // including one from a null webView, is swallowed, so teardown never throws to the
            // caller.
            ViewParent vp = webView.getParent();
            if (vp instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) vp;
                if (vg != null) {
                    vg.removeView(webView);
                }
            }
            webView.setFocusable(true);
            webView.removeAllViews();
            webView.destroy();
        } catch (Exception ignore) {
        }
    }

    public static void flushCookies() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync();
            } else {
                CookieManager.getInstance().flush();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    public static void evaluateScript(WebView webview, String js) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // From KitKat on, the script's result arrives asynchronously in onReceiveValue and is
            // only logged; evaluateScript returns before it.
            class ResultSubscriber implements ValueCallback<String> {
                @Override
                public void onReceiveValue(String value) {
                    logResult(value);
                }

                public void logResult(String value) {
                    ErrorLogger.logMessage(TAG, value);
                }
            }
            webview.evaluateJavascript(js, new ResultSubscriber());
        } else {
            // Older levels have no result callback, so the script runs as a "javascript:" URL,
            // e.g. "alert(1)" becomes "javascript:alert(1)"; the prefix check is case-insensitive,
            // so "JavaScript:f()" is not prefixed twice.
            webview.loadUrl(js.toLowerCase().startsWith("javascript:") ? js : "javascript:" + js);
        }
    }
}
