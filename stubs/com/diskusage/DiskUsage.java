// Stand-in for the disk-usage screen of DiskUsage (com.diskusage), which the app shipped inside
// and which can't be had: lists the files and folders under "root" with their total sizes.
package com.diskusage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DiskUsage extends UsageListActivity {

    @Override
    List<Entry> measure(String root) {
        List<Entry> entries = new ArrayList<Entry>();
        File[] files = root == null ? null : new File(root).listFiles();
        if (files != null) {
            for (File f : files) {
                entries.add(new Entry(f.getName() + (f.isDirectory() ? "/" : ""), sizeOf(f)));
            }
        }
        return entries;
    }

    static long sizeOf(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long total = 0;
        ArrayList<File> pending = new ArrayList<File>();
        pending.add(file);
        while (!pending.isEmpty()) {
            File[] children = pending.remove(pending.size() - 1).listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    pending.add(child);
                } else {
                    total += child.length();
                }
            }
        }
        return total;
    }
}
