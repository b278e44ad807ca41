package org.test.flashtest.sdcardcleaner.task;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;

import org.test.flashtest.sdcardcleaner.callback.ItemCallback;
import org.test.flashtest.sdcardcleaner.model.FileEntry;

/**
 * Finds files of zero bytes under the root folders, at most maxResults of them.
 */
public class SearchForZeroByteFileAsyncTask extends ScanTask<ArrayList<FileEntry>> {
    private final int maxResults;
    private final float percent;
    private final boolean protectHidden;
    private final boolean protectNomedia;
    private final ItemCallback<ArrayList<FileEntry>> callback;

    /**
     * @param percent        share of the found files that is returned (100: all)
     * @param protectHidden  leave hidden files and folders out
     * @param protectNomedia leave folders holding a .nomedia file out
     */
    public SearchForZeroByteFileAsyncTask(Activity activity, int maxResults, float percent, boolean protectHidden,
                                          boolean protectNomedia, ArrayList<File> rootDirs, ItemCallback<ArrayList<FileEntry>> callback) {
        super(activity, rootDirs);
        this.maxResults = maxResults;
        this.percent = percent;
        this.protectHidden = protectHidden;
        this.protectNomedia = protectNomedia;
        this.callback = callback;
    }

    @Override
    protected ArrayList<FileEntry> doInBackground(Void... params) {
        final ArrayList<File> found = new ArrayList<File>();
        walk(protectHidden, protectNomedia, new Visitor() {
            @Override
            public boolean visit(File file) {
                if (file.isFile() && file.length() == 0) {
                    found.add(file);
                }
                return found.size() < maxResults;
            }
        });
        return describeFirst(found, keepCount(found.size(), percent));
    }

    @Override
    protected void deliver(ArrayList<FileEntry> result) {
        if (callback != null) {
            callback.accept(result);
        }
    }
}
