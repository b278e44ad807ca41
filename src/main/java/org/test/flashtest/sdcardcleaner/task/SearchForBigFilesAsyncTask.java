package org.test.flashtest.sdcardcleaner.task;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.test.flashtest.sdcardcleaner.callback.ItemCallback;
import org.test.flashtest.sdcardcleaner.model.FileEntry;

/**
 * Finds the largest files under the root folders: at most maxResults files of at least minSize
 * bytes, largest first.
 */
public class SearchForBigFilesAsyncTask extends ScanTask<ArrayList<FileEntry>> {
    private final int maxResults;
    private final long minSize;
    private final float percent;
    private final boolean protectHidden;
    private final boolean protectNomedia;
    private final ItemCallback<ArrayList<FileEntry>> callback;

    /**
     * @param percent        share of the found files that is returned (100: all)
     * @param protectHidden  leave hidden files and folders out
     * @param protectNomedia leave folders holding a .nomedia file out
     */
    public SearchForBigFilesAsyncTask(Activity activity, int maxResults, long minSize, float percent, boolean protectHidden,
                                      boolean protectNomedia, ArrayList<File> rootDirs, ItemCallback<ArrayList<FileEntry>> callback) {
        super(activity, rootDirs);
        this.maxResults = maxResults;
        this.minSize = minSize;
        this.percent = percent;
        this.protectHidden = protectHidden;
        this.protectNomedia = protectNomedia;
        this.callback = callback;
    }

    @Override
    protected ArrayList<FileEntry> doInBackground(Void... params) {
        final ArrayList<File> found = new ArrayList<File>();
        final Comparator<File> largestFirst = new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long la = a.length(), lb = b.length();
                return la < lb ? 1 : (la == lb ? 0 : -1);
            }
        };
        walk(protectHidden, protectNomedia, new Visitor() {
            @Override
            public boolean visit(File file) {
                if (file.isFile() && file.length() >= minSize) {
                    found.add(file);
                    // Keeps the list short: only the largest maxResults stay.
                    if (found.size() > maxResults * 2) {
                        Collections.sort(found, largestFirst);
                        found.subList(maxResults, found.size()).clear();
                    }
                }
                return true;
            }
        });
        Collections.sort(found, largestFirst);
        return describeFirst(found, keepCount(Math.min(found.size(), maxResults), percent));
    }

    @Override
    protected void deliver(ArrayList<FileEntry> result) {
        if (callback != null) {
            callback.accept(result);
        }
    }
}
