/*
 * Holds an icon bitmap with its label, package name, and the name and path of a file, all set once
 * by the constructor and read through getters.
 */
package org.test.flashtest.shortcutmake.model;

import android.graphics.Bitmap;

public class IconEntry {

    private String path;
    private String label;
    private Bitmap icon;
    private String fileName;
    private String packageName;

    /**
     * The filePath argument is stored as path and returned by getPath; fileName is kept
     * separately.
     */
    public IconEntry(String fileName, String filePath, String label, String packageName, Bitmap icon) {
        this.packageName = packageName;
        this.path = filePath;
        this.fileName = fileName;
        this.label = label;
        this.icon = icon;
    }

    public String getPath() {
        return path;
    }

    public String getLabel() {
        return label;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPackageName() {
        return packageName;
    }
}
