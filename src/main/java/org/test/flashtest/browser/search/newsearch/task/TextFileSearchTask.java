/*
 * Walks the tree under rootDir breadth-first and collects each file whose name ends with .txt,
 * .html or .xml; there is no keyword test. Hidden and rootKey-prefixed folders are pruned as in
 * the other search tasks. The shared ParallelFileSearcher supplies cancellation and the maxResults
 * cap.
 */
package org.test.flashtest.browser.search.newsearch.task;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.test.flashtest.browser.search.newsearch.ParallelFileSearcher;
import org.test.flashtest.browser.search.newsearch.StoragePaths;
import org.test.flashtest.util.ErrorLogger;

public class TextFileSearchTask implements Runnable, ResultProvider<File> {
    private ParallelFileSearcher searchState;
    private File rootDir;

    private boolean skipHidden;
    private boolean skipMatchingPaths;
    /**
     * Prefix from StoragePaths.getAppDataDir(rootDir), set in run(). With skipMatchingPaths,
     * directories under it are skipped.
     */
    private String rootKey;

    public ArrayList<File> results = new ArrayList<>();

    public TextFileSearchTask(ParallelFileSearcher state, File rootDir, boolean skipHidden, boolean skipMatchingPaths) {
        this.searchState = state;
        this.rootDir = rootDir;
        this.skipHidden = skipHidden;
        this.skipMatchingPaths = skipMatchingPaths;
    }

    @Override
    public void run() {
        try {
            rootKey = StoragePaths.getAppDataDir(rootDir);
            collectTextFiles(rootDir);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void collectTextFiles(File root) {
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
                    // skip dot files
                    if (skipHidden && file.getName().startsWith(".")) {
                        continue;
                    }
                    if (skipMatchingPaths && file.getAbsolutePath().startsWith(rootKey)) {
                        continue;
                    }

                    queue.add(file);
                } else if (file.isFile()) {
                    String name = file.getName().toLowerCase();
                    // Comparing the lowercased name makes the extension check case-insensitive, so
                    // NOTES.TXT and page.Html both match.
                    if (name.endsWith(".txt") || name.endsWith(".html") || name.endsWith(".xml")) {
                        results.add(file);

                        // Reaching the cap sets the shared flags, so every task polling cancelFlag
                        // stops; break plus the while condition then end this walk.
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
     * Returns the live list, not a copy.
     */
    @Override
    public ArrayList<File> getResults() {
        return results;
    }
}
