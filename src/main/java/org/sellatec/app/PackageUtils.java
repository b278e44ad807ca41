package org.sellatec.app;

import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Package manager helpers of the app tools.
 */
public class PackageUtils {

    /**
     * An intent that starts the activity of the given full class name, or null when no installed
     * package holds it. The owning package is looked for among the class name's package prefixes,
     * longest first (com.android.settings.fuelgauge, com.android.settings, ...).
     */
    public static Intent getActivityIntent(PackageManager pm, String className) {
        if (pm == null || className == null) {
            return null;
        }
        String pkg = className;
        int dot;
        while ((dot = pkg.lastIndexOf('.')) > 0) {
            pkg = pkg.substring(0, dot);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName(pkg, className);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                if (pm.resolveActivity(intent, 0) != null) {
                    return intent;
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
