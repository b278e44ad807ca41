/*
 * Walks a directory tree breadth-first from rootDir and collects entries whose lowercased name
 * matches opt.keyword at the start, at the end or anywhere, as opt.matchMode selects. Files must
 * also pass optional size bounds and a type-category filter chosen by searchType, while matching
 * folders are always kept. Every match is wrapped in an ImageItem. The ParallelFileSearcher passed
 * in is shared: its cancelFlag is polled throughout and its maxResults caps this list. Reaching
 * the cap sets stopped and cancelFlag, so every task polling that flag halts. run() fills results
 * and getResults() returns that same list, so read it after run() returns.
 */
package org.test.flashtest.browser.search.newsearch.task;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.test.flashtest.browser.search.newsearch.ParallelFileSearcher;
import org.test.flashtest.browser.search.newsearch.SearchOptions;
import org.test.flashtest.browser.search.newsearch.StoragePaths;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;

public class FileNameSearchTask implements Runnable, ResultProvider<ImageItem> {
    private ParallelFileSearcher searchState;
    private SearchOptions options;
    private File rootDir;
    /**
     * Minus one accepts any file; other values select type categories in collectMatches, and
     * unlisted values accept no files.
     */
    private int searchType;

    private boolean skipHidden;
    private boolean skipMatchingPaths;
    /**
     * Set in run() from StoragePaths.getAppDataDir(rootDir). With skipMatchingPaths, directories
     * whose absolute path starts with it are neither searched nor reported.
     */
    private String rootKey;

    public ArrayList<ImageItem> results = new ArrayList<>();

    public FileNameSearchTask(ParallelFileSearcher state, SearchOptions options, File rootDir, int searchType, boolean skipHidden, boolean skipMatchingPaths) {
        this.searchState = state;
        this.options = options;
        this.rootDir = rootDir;
        this.searchType = searchType;
        this.skipHidden = skipHidden;
        this.skipMatchingPaths = skipMatchingPaths;
    }

    @Override
    public void run() {
        try {
            rootKey = StoragePaths.getAppDataDir(rootDir);
            collectMatches(rootDir, options);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void collectMatches(File root, SearchOptions opt) {
        // Returns at once if a task sharing the state has already cancelled or filled the result
        // cap.
        if (searchState.cancelFlag.get()) {
            return;
        }

        // A FIFO queue gives a breadth-first walk without recursion, so tree depth does not grow
        // the call stack.
        Queue<File> queue = new LinkedList<>();
        queue.add(root);

        while (!queue.isEmpty() && !searchState.cancelFlag.get()) {
            File dir = queue.poll();
            if (dir == null) {
                continue;
            }

            File[] files = dir.listFiles();
            // listFiles() returns null when a directory cannot be read; that directory is skipped
            // rather than ending the walk.
            if (files == null) {
                continue;
            }

            for (File file : files) {
                String name;
                boolean match = false;

                if (file.isDirectory()) {
                    name = file.getName().toLowerCase();
                    // skip dot files
                    if (skipHidden && name.startsWith(".")) {
                        continue;
                    }
                    if (skipMatchingPaths && file.getAbsolutePath().startsWith(rootKey)) {
                        continue;
                    }
                    // Queued before the name test, so a folder's contents are searched whether or
                    // not the folder itself matches; only the hidden and rootKey checks above
                    // prune a subtree.
                    queue.add(file);

                    if (opt.includeFolders) {
                        switch (opt.matchMode) {
                            case BEGIN:
                                // Names are lowercased but opt.keyword is used as given, so a
                                // keyword containing uppercase letters cannot match.
                                match = name.startsWith(opt.keyword);
                                break;
                            case END:
                                match = name.endsWith(opt.keyword);
                                break;
                            default:
                                match = name.contains(opt.keyword);
                        }
                    }
                } else if (opt.includeFiles && file.isFile()) {
                    name = file.getName().toLowerCase();
                    switch (opt.matchMode) {
                        case BEGIN:
                            match = name.startsWith(opt.keyword);
                            break;
                        case END:
                            match = name.endsWith(opt.keyword);
                            break;
                        default:
                            match = name.contains(opt.keyword);
                    }

                    // Size bounds apply only when one of them is positive. minSize 100 with
                    // maxSize 500 keeps 100 to 500 bytes inclusive. minSize 100 with maxSize 50
                    // ignores the maximum, because it is not above the minimum. minSize 0 with
                    // maxSize 500 keeps files up to 500 bytes.
                    if (match && (opt.minSize > 0 || opt.maxSize > 0)) {
                        long len = file.length();
                        if (opt.minSize > 0 && opt.maxSize > opt.minSize) {
                            match = len >= opt.minSize && len <= opt.maxSize;
                        } else if (opt.minSize > 0) {
                            match = len >= opt.minSize;
                        } else if (opt.maxSize > 0) {
                            match = len <= opt.maxSize;
                        }
                    }
                }

                if (match) {
                    boolean addIt = false;
                    ImageItem item = new ImageItem(null, file, file.getName(), file.getAbsolutePath(), "");
                    // 폴더
                    if (file.isDirectory()) {
                        // Matching folders get position 2 and are added for every searchType.
                        item.position = 2;
                        addIt = true;
                    } else {
                        switch (searchType) {
                            case -1:
                                item.position = -1;
                                addIt = true;
                                break;
                            default:
                                item.position = FileUtils2.getFileTypeCodeOfFile(item.cacheFile);
                                // the high nibble of the type code is the file category
                                int category = item.position & 0xf0;
                                // Types 2 and 102 share one category, as do 3 and 103, and 100
                                // accepts any of 16, 48 and 64. Any other searchType leaves addIt
                                // false and the file is dropped.
                                switch (searchType) {
                                    case 0:
                                        addIt = category == 96;
                                        break;
                                    case 1:
                                        addIt = category == 16;
                                        break;
                                    case 2:
                                    case 102:
                                        addIt = category == 48;
                                        break;
                                    case 3:
                                    case 103:
                                        addIt = category == 64;
                                        break;
                                    case 100:
                                        switch (category) {
                                            case 16:
                                            case 48:
                                            case 64:
                                                addIt = true;
                                                break;
                                        }
                                        break;
                                }
                                break;
                        }
                    }
                    if (addIt) {
                        results.add(item);
                    }

                    // Checked after every match. break leaves the listing loop, and the while
                    // condition then sees cancelFlag and ends the walk.
                    if (results.size() >= searchState.maxResults) {
                        searchState.stopped = true;
                        searchState.cancelFlag.set(true);
                        break;
                    }
                }

                // Polled after each entry, so a cancel from another task stops this one partway
                // through a large directory.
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
    public ArrayList<ImageItem> getResults() {
        return results;
    }
}
