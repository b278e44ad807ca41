/*
 * Holds one installed app as a list group: its name, display label, package name and icon, set
 * once in the constructor and only read afterwards. getPackageName is what a group expansion uses
 * to look up activities.
 */
package org.test.flashtest.shortcutmake.model;

import android.graphics.Bitmap;

public class AppGroup {
    private String appName;
    private String label;
    private String packageName;
    private Bitmap icon;

    public AppGroup(String appName, String label, String packageName, Bitmap icon) {
        this.appName = appName;
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return appName;
    }
}
