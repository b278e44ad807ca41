// Stand-in for the app-storage screen of DiskUsage (com.diskusage), which the app shipped inside
// and which can't be had: lists the installed apps with the size of their package and data.
package com.diskusage;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppUsage extends UsageListActivity {

    @Override
    List<Entry> measure(String root) {
        List<Entry> entries = new ArrayList<Entry>();
        PackageManager pm = getPackageManager();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            long size = 0;
            if (info.sourceDir != null) {
                size += new File(info.sourceDir).length();
            }
            if (info.dataDir != null) {
                size += DiskUsage.sizeOf(new File(info.dataDir));
            }
            CharSequence label = info.loadLabel(pm);
            entries.add(new Entry(label != null ? label.toString() : info.packageName, size));
        }
        return entries;
    }
}
