// Stand-in for the mount point model of DiskUsage (com.diskusage), a separate disk-usage viewer
// that the app shipped inside; it can't be had. Written from the storage cleaner's calls: a named
// storage root.
package com.diskusage;

import android.content.Context;
import android.os.Environment;

public class MountPoint {
    public final String title;
    public final String root;
    /** True for a root that is read through the root shell; never here. */
    public final boolean rooted;

    public MountPoint(String title, String root) {
        this.title = title;
        this.root = root;
        this.rooted = false;
    }

    /** The primary storage. */
    public static MountPoint getDefault(Context context) {
        return new MountPoint("Storage", Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * The primary storage when it is emulated on the data partition, so that the apps' own data
     * is counted inside it; null when app storage is a place of its own.
     */
    public static MountPoint lookup(Context context) {
        if (Environment.isExternalStorageEmulated()) {
            return getDefault(context);
        }
        return null;
    }
}
