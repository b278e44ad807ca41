/*
 * Walks the root folders depth first and collects each folder whose listing is empty. The walk
 * ends as soon as maxResults folders are found, and the kept share is then described as folder
 * entries for the callback.
 */
package org.test.flashtest.sdcardcleaner.task;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;

import org.test.flashtest.sdcardcleaner.callback.ItemCallback;
import org.test.flashtest.sdcardcleaner.model.FileEntry;

/**
 * Finds folders that hold nothing under the root folders, at most maxResults of them.
 */
public class SearchForEmptyFolderAsyncTask extends ScanTask<ArrayList<FileEntry>> {
    private final int maxResults;
    private final float percent;
    private final boolean protectHidden;
    private final ItemCallback<ArrayList<FileEntry>> callback;

    /**
     * @param percent       share of the found folders that is returned (100: all)
     * @param protectHidden leave hidden folders out
     */
    public SearchForEmptyFolderAsyncTask(Activity activity, int maxResults, float percent, boolean protectHidden,
                                         ArrayList<File> rootDirs, ItemCallback<ArrayList<FileEntry>> callback) {
        super(activity, rootDirs);
        this.maxResults = maxResults;
        this.percent = percent;
        this.protectHidden = protectHidden;
        this.callback = callback;
    }

    @Override
    protected ArrayList<FileEntry> doInBackground(Void... params) {
        final ArrayList<File> found = new ArrayList<File>();
        // Hidden folders, and all they hold, are skipped when protectHidden is set. The .nomedia
        // check is off for this search.
        walk(protectHidden, false, new Visitor() {
            @Override
            public boolean visit(File file) {
                if (file.isDirectory()) {
                    // list() counts hidden entries too, so a folder holding only hidden files is
                    // not empty. A null listing, as for an unreadable folder, is not counted.
                    String[] names = file.list();
                    if (names != null && names.length == 0) {
                        found.add(file);
                    }
                }
                // Returning false ends the whole walk once maxResults folders are found. With
                // maxResults 0 or less, the walk ends after the first visited entry.
                return found.size() < maxResults;
            }
        });
        // Example: 10 folders at percent 25 keep ceil(2.5) = 3, in the order they were met.
        return describeFirst(found, keepCount(found.size(), percent));
    }

    @Override
    protected void deliver(ArrayList<FileEntry> result) {
        if (callback != null) {
            callback.accept(result);
        }
    }
}
