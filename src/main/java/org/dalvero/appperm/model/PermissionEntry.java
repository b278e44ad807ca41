/*
 * Holds one permission menu entry: a display title, the permission name, a flags value, and a
 * counter that starts at zero and only increases through incrementCount.
 */
package org.dalvero.appperm.model;

public class PermissionEntry {
    private int count;
    private int flags;
    private String title;
    private String permission;

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void incrementCount() {
        count++;
    }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
