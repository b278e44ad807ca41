/*
 * Reads a context's theme resource id through reflection and tests it against a fixed list of
 * light styles. The platform method handle is cached in a static field. If calling it fails, the
 * support-library wrapper's method is tried, and 0 comes back when both fail.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.view.ContextThemeWrapper;

import java.lang.reflect.Method;

import org.dalvero.zippertools.R;

public class ThemeUtils {
	private static Method themeResIdMethod = null;

	public static int getThemeResId(Context context) {
		int ret = 0;
		try {
			Method method = themeResIdMethod;
			// The cached handle is reused only when it belongs to the platform class; otherwise
			// the platform method is looked up and cached again.
			if (method == null || method.getDeclaringClass() != ContextThemeWrapper.class) {
				method = ContextThemeWrapper.class.getMethod("getThemeResId");
				method.setAccessible(true);
				themeResIdMethod = method;
			}
			// A context that is not a platform ContextThemeWrapper makes invoke throw, which sends
			// control to the support-library attempt.
			ret = (Integer) method.invoke(context);
		} catch (Exception e) {
			ErrorLogger.logError(e);
			// try to use android-support library
			try {
				Method method = android.support.v7.view.ContextThemeWrapper.class.getMethod("getThemeResId");
				method.setAccessible(true);
				// On this path the cache is replaced with the support-library method; later calls
				// still resolve the platform method first.
				themeResIdMethod = method;
				ret = (Integer) method.invoke(context);
			} catch (Exception e2) {
				ErrorLogger.logError(e2);
			}
		}
		return ret;
	}

	public static boolean isLightTheme(Context ctx) {
		if (ctx != null) {
			int themeRes = ThemeUtils.getThemeResId(ctx);
			// Any id not listed, including 0 from a failed lookup, counts as not light; a null
			// context is also not light.
			if (themeRes == R.style.Theme_AppCompat_Light || themeRes == R.style.Theme_AppCompat_Light_Dialog || themeRes == R.style.Theme_AppCompat_Light_Dialog_Alert
					|| themeRes == R.style.Theme_AppCompat_Light_NoActionBar || themeRes == R.style.Theme_AppCompat_Light_CustomOptionMenu
					|| themeRes == R.style.Theme_AppCompat_Light_Dark 
					|| themeRes == R.style.AppCompat_NoActionBar_White 
					|| themeRes == R.style.Theme_AppCompat_Light_NoActionBar_Dark || themeRes == R.style.MainActivityTheme
					|| themeRes == R.style.MainActivity_ActionBar_Theme || themeRes == R.style.ToolboxActivityTheme) {
				return true;
			}
		}
		return false;
	}
}
