/*
 * Finds files and folders on external storage whose names match a keyword, fills a Vector of
 * ImageItem results and reports progress along the way. search builds the list of root folders
 * from the search options and AppSettings.selectedFiles. It then walks each root breadth-first in
 * searchFolder, using parallel threads when there is more than one root. The name, type and size
 * filters come from the shared SearchWork options, and searchFolder polls their cancelled flag
 * throughout so it can stop early. Each progress change goes through notifyProgress, which calls
 * the service directly and also posts the same progress object to the event bus on the UI thread.
 */
package org.test.flashtest.mediafiles.fullsearch.searchmodule;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;

public class FileSearcher {
    private static final String TAG = FileSearcher.class.getSimpleName();

    private FullSearchService service;
    private FullSearchService.SearchWork options;
    /**
     * Time of the last progress notification. Both notifyProgress and the throttle in searchFolder
     * compare against it, so updates go out at most about every 1.5 seconds.
     */
    private long lastUpdateTime = 0;
    /**
     * Thumbnail folder to skip in single-folder mode. It is set only when the target folder is one
     * of the selected storage roots, and it is reset to null when search ends.
     */
    private String thumbnailPath;

    public FileSearcher(FullSearchService service, FullSearchService.SearchWork options) {
        this.service = service;
        this.options = options;
    }

    /**
     * Runs one search into result. If external storage is not readable it returns at once and
     * sends no progress event. A Start event goes out before the walk and an End event in the
     * finally block, so End is sent even if the walk throws. In both events, finished carries the
     * cancelled flag at that moment.
     */
    public void search(Vector<ImageItem> result) {
        if (FileUtils2.isExternalStorageReadable() == false) {
            return;
        }
        final FileSearchProgress progress = new FileSearchProgress();
        progress.status = FileSearchStatus.Start;
        progress.path = options.keyword;
        progress.finished = options.cancelled;
        notifyProgress(progress);
        String keyword = options.keyword;
        // The keyword is lowercased once here so it compares like-for-like with the names that
        // searchFolder lowercases the same way.
        if (options.ignoreCase) {
            keyword = keyword.toLowerCase();
        }

        try {
            ArrayList<File> searchFolderList = new ArrayList<>();
            DeviceInfo.fillVolumeList();
            // search in all storage
            if (options.allStorage) {
                for (File f : AppSettings.selectedFiles) {
                    searchFolderList.add(f);
                }
            } else {
                // search in single folder
                for (File f : AppSettings.selectedFiles) {
                    // If the target folder is itself a selected storage root, that root's
                    // DCIM/.thumbnails folder is recorded for skipping. Any other target folder
                    // leaves thumbnailPath null.
                    if (FileUtils2.isSameFile(f, new File(options.targetFolder))) {
                        thumbnailPath = new File(f, "DCIM/.thumbnails").getAbsolutePath();
                        break;
                    }
                }
                File f = new File(options.targetFolder);
                // A missing target folder leaves the list empty, so neither search branch below
                // runs and only Start and End are sent.
                if (f.exists()) {
                    searchFolderList.add(f);
                }
            }

            // With several roots, each root gets its own thread and its own result list, so the
            // walkers never write to the shared Vector at the same time.
            if (searchFolderList.size() > 1) {
                try {
                    ExecutorService executor = Executors.newFixedThreadPool(searchFolderList.size());
                    final List<List<ImageItem>> results = new ArrayList<List<ImageItem>>();
                    for (final File folder : searchFolderList) {
                        final String keywordForFolder = keyword;
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Each list is registered under the results lock before its search
                                // starts. The merge below therefore follows the order in which the
                                // threads started, not the order of the roots.
                                List<ImageItem> results2 = new ArrayList<>();
                                synchronized (results) {
                                    results.add(results2);
                                }
                                searchFolder(folder, keywordForFolder, results2, progress);
                            }
                        });
                    }
                    executor.shutdown();
                    // Waits until every root is done before merging.
                    executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                    // A cancelled multi-root search discards all partial results. The single-root
                    // branch, by contrast, writes straight into result and keeps whatever it
                    // found.
                    if (options.cancelled == false) {
                        for (List<ImageItem> results2 : results) {
                            result.addAll(results2);
                            results2.clear();
                        }
                    }
                    results.clear();
                } catch (InterruptedException e) {
                    ErrorLogger.logError(e);
                }
            } else if (searchFolderList.size() == 1) {
                searchFolder(searchFolderList.get(0), keyword, result, progress);
            }
        } finally {
            thumbnailPath = null;
            progress.status = FileSearchStatus.End;
            progress.finished = options.cancelled;
            notifyProgress(progress);
        }

    }

    /**
     * Walks one root breadth-first using a queue, adds matching entries to result, and returns
     * true only when the whole tree was visited. It returns false when cancelled, when listing a
     * folder runs out of memory, or when result reaches 1000 entries. In the multi-root case
     * result is the per-root list, so that cap applies to each root separately.
     */
    private boolean searchFolder(File sourceLocation, String keyword, List<ImageItem> result, FileSearchProgress progress) {
        boolean finished = false;
        Queue<File> queue = new LinkedList<>();
        queue.add(sourceLocation);
        String skipPath = thumbnailPath;
        // In all-storage mode, each root skips its own DCIM/.thumbnails folder, replacing the
        // single-folder thumbnailPath.
        if (options.allStorage) {
            skipPath = new File(sourceLocation, "DCIM/.thumbnails").getAbsolutePath();
        }

        while (queue.isEmpty() == false) {
            if (options.cancelled) {
                return false;
            }
            File folder = queue.poll();
            if (folder == null) {
                continue;
            } else {
                ErrorLogger.debug(TAG, "folder: " + folder.getAbsolutePath());
            }
            // skip the thumbnail folder
            if (sourceLocation != folder && StringUtils.isNotEmpty(skipPath) && folder.getAbsolutePath().contains(skipPath)) {
                continue;
            }

            File[] sourceFiles = null;
            try {
                // A SecurityException leaves sourceFiles null, so the folder is simply skipped. An
                // OutOfMemoryError ends this root's search.
                sourceFiles = folder.listFiles();
            } catch (SecurityException e) {
                ErrorLogger.logError(e);
            } catch (OutOfMemoryError e) {
                ErrorLogger.logError(e);
                return false;
            }

            if (options.cancelled) {
                return false;
            }

            if (sourceFiles != null) {
                for (File sourceFile : sourceFiles) {
                    // Subfolders are queued before the type filter runs, so they are still
                    // searched even when folders themselves are excluded from the results.
                    if (options.includeSubfolder && sourceFile.isDirectory()) {
                        queue.add(sourceFile);
                    }
                    if (options.cancelled) {
                        return false;
                    }
                    // Type filter: with only includeFile set, a directory fails the second test
                    // and is skipped. With only includeFolder set, a regular file fails the first
                    // test.
                    if (options.includeFile && options.includeFolder) {
                        // files and folders
                    } else if ((!sourceFile.isFile() || options.includeFile) &&
                               (!sourceFile.isDirectory() || options.includeFolder)) {
                        // entry matches the selected type
                    } else {
                        continue;
                    }

                    boolean found = false;
                    String name;
                    if (options.ignoreCase) {
                        name = sourceFile.getName().toLowerCase();
                    } else {
                        name = sourceFile.getName();
                    }
                    switch (options.textPart) {
                        case BEGIN:
                            found = name.startsWith(keyword);
                            break;
                        case END:
                            found = name.endsWith(keyword);
                            break;
                        case CONTAINS:
                            found = name.contains(keyword);
                            break;
                    }
                    // Size limits apply only to files, never to folders. Both bounds are used only
                    // when maxSize is greater than minSize. For example, with minSize 100 and
                    // maxSize 50 only size >= 100 is checked, and with minSize 0 and maxSize 50
                    // only size <= 50 is checked.
                    if (found && sourceFile.isFile()) {
                        if (options.minSize > 0 || options.maxSize > 0) {
                            found = false;
                            long size = sourceFile.length();
                            if (options.minSize > 0 && options.maxSize > options.minSize) {
                                if (size >= options.minSize && size <= options.maxSize) {
                                    found = true;
                                }
                            } else if (options.minSize > 0) {
                                if (size >= options.minSize) {
                                    found = true;
                                }
                            } else if (options.maxSize > 0) {
                                if (size <= options.maxSize) {
                                    found = true;
                                }
                            }
                        }
                    }
                    if (found) {
                        ImageItem item = new ImageItem(null, sourceFile, sourceFile.getName(), sourceFile.getAbsolutePath(), true);
                        // Directories are marked with position 2 and files with -1.
                        if (sourceFile.isDirectory()) {
                            item.position = 2;
                        } else {
                            item.position = -1;
                        }
                        result.add(item);
                        // All walker threads share one progress object, so its updates and
                        // notifications are serialized on that object. count is the size of this
                        // walker's own list.
                        synchronized (progress) {
                        progress.status = FileSearchStatus.Update;
                        progress.count = result.size();
                        ErrorLogger.debug(TAG, "    found ->" + sourceFile.getAbsolutePath());

                        // Update events go out only when more than 1500 ms have passed since the
                        // last notification.
                        if (System.currentTimeMillis() - lastUpdateTime > 1500) {
                            notifyProgress(progress);
                            lastUpdateTime = System.currentTimeMillis();
                        }

                        // OverFound is always sent, without throttling, and it ends this walk.
                        if (result.size() >= 1000) {
                            progress.status = FileSearchStatus.OverFound;
                            progress.overflow = true;
                            notifyProgress(progress);
                            return false;
                        }
                        }
                    }
                }//for() end
            }//if() sourceFiles end
        }//while() end
        finished = true;
        return finished;
    }

    /**
     * Calls the service synchronously on the searching thread, then posts a bus event through the
     * UI handler. The posted event holds the same mutable progress object, so the UI sees the
     * object's fields as they are when the runnable runs, not a snapshot.
     */
    private void notifyProgress(final FileSearchProgress progress) {
        service.handleSearchEvent(EventBusHelper.EventType.FullLocalFileSearch, progress);
        // send result on ui thread event bus
        ImageViewerApp.getInstance().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBusHelper.postEvent(new EventBusHelper.BusEvent(EventBusHelper.EventType.FullLocalFileSearch, progress));
            }
        });
        lastUpdateTime = System.currentTimeMillis();
    }

    public static enum FileSearchStatus {
        Start, End, Update, OverFound;
    }

    /**
     * A single mutable record is reused and re-sent for every event of one search.
     */
    public static class FileSearchProgress {
        public FileSearchStatus status;
        public int count;
        public boolean overflow;
        /**
         * path carries the search keyword, not a file path.
         */
        public String path;
        /**
         * finished mirrors options.cancelled, so a value of true means the search had been
         * cancelled.
         */
        public boolean finished;
    }
}
