/*
 * Holds one activity of a package as a list child: its class name, package, label, the owning
 * app's name and an icon, all set at construction and read through getters.
 */
package org.test.flashtest.shortcutmake.model;

import android.graphics.Bitmap;

public class ActivityEntry {
    private String className;
    private String packageName;
    private String appName;
    private String label;
    private Bitmap icon;

    /**
     * The arguments come in a different order than the fields. activityLabel is returned by
     * getLabel and appName by getName.
     */
    public ActivityEntry(String appName, String className, String activityLabel, String packageName, Bitmap activityIcon) {
        this.appName = appName;
        this.className = className;
        this.label = activityLabel;
        this.packageName = packageName;
        this.icon = activityIcon;
    }

    public String getClassName() {
        return className;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getName() {
        return appName;
    }
}
