/*
 * Reads and writes the package manager's enabled state for activity components.
 * isDownloadActivityEnabled builds the component name of WebBrowserDownloadActivity and passes it
 * to isComponentEnabled. setComponentEnabled writes the new state with DONT_KILL_APP, so the
 * running app keeps going after the change.
 */
package org.test.flashtest.webbrowser;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.test.flashtest.util.ErrorLogger;

public class BrowserComponentHelper {
	public static boolean isDownloadActivityEnabled(Context context) {
		PackageManager packageManager = context.getPackageManager();
		ComponentName componentName = new ComponentName(context, WebBrowserDownloadActivity.class);
		boolean enabled = isComponentEnabled(packageManager, componentName);
		return enabled;
	}

	/**
	 * Returns true only if the component is explicitly enabled and its
	 * activity info can be found
	 */
	public static boolean isComponentEnabled(PackageManager pm, ComponentName componentName) {
		int enabledSetting = pm.getComponentEnabledSetting(componentName);

		// The default state, meaning whatever the manifest declares, is not treated as enabled
		// here.
		if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			// Double check from manifest
			try {
				// getActivityInfo throws NameNotFoundException when no activity with this name is
				// declared; that case is logged and leads to false.
				pm.getActivityInfo(componentName, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				ErrorLogger.logError(e);
			}
		}

		return false;
	}

	public static void setComponentEnabled(PackageManager packageManager, ComponentName componentName, boolean enabled) {
		componentName.getClassName();
		// Only ENABLED or DISABLED are ever written, so a component never goes back to its default
		// state through this method.
		if (enabled) {
			packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		} else {
			packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
	}

}
