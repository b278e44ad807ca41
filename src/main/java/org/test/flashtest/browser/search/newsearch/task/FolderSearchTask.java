/*
 * Walks the tree under rootDir breadth-first and collects each directory whose lowercased name
 * contains query, ignoring plain files. Cancellation and the maxResults cap are shared with other
 * tasks through the ParallelFileSearcher passed in. Reaching the cap sets stopped and cancelFlag,
 * so all of those tasks halt.
 */
package org.test.flashtest.browser.search.newsearch.task;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.test.flashtest.browser.search.newsearch.ParallelFileSearcher;
import org.test.flashtest.browser.search.newsearch.StoragePaths;
import org.test.flashtest.util.ErrorLogger;

public class FolderSearchTask implements Runnable, ResultProvider<File> {
    private ParallelFileSearcher searchState;
    private String query;
    private File rootDir;

    private boolean skipHidden;
    private boolean skipMatchingPaths;
    private String rootKey;

    public ArrayList<File> results = new ArrayList<>();

    public FolderSearchTask(ParallelFileSearcher state, String query, File rootDir, boolean skipHidden, boolean skipMatchingPaths) {
        this.searchState = state;
        this.query = query;
        this.rootDir = rootDir;
        this.skipHidden = skipHidden;
        this.skipMatchingPaths = skipMatchingPaths;
    }

    @Override
    public void run() {
        try {
            rootKey = StoragePaths.getAppDataDir(rootDir);
            collectFolders(rootDir, query);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * keyword is compared against lowercased names as given, so it must be lowercase to match
     * names with capitals. An empty keyword matches every visited folder.
     */
    private void collectFolders(File root, String keyword) {
        if (searchState.cancelFlag.get()) {
            return;
        }

        Queue<File> queue = new LinkedList<>();
        queue.add(root);

        while (!queue.isEmpty() && !searchState.cancelFlag.get()) {
            File dir = queue.poll();
            if (dir == null) {
                continue;
            }

            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }

            for (File file : files) {
                if (file.isDirectory()) {
                    String name = file.getName().toLowerCase();
                    // skip dot files
                    if (skipHidden && name.startsWith(".")) {
                        continue;
                    }
                    if (skipMatchingPaths && file.getAbsolutePath().startsWith(rootKey)) {
                        continue;
                    }
                    // Queued before the name test, so folders below a non-matching one are still
                    // searched. Hidden or rootKey-prefixed folders are neither searched nor
                    // matched.
                    queue.add(file);

                    if (name.contains(keyword)) {
                        results.add(file);

                        // break ends this directory's listing, and the while condition then stops
                        // on cancelFlag.
                        if (results.size() >= searchState.maxResults) {
                            searchState.stopped = true;
                            searchState.cancelFlag.set(true);
                            break;
                        }
                    }
                }

                if (searchState.cancelFlag.get()) {
                    return;
                }
            }
        }
    }

    /**
     * Returns the live list that run() fills.
     */
    @Override
    public ArrayList<File> getResults() {
        return results;
    }
}
