/*
 * Walks a folder tree breadth-first on a background thread, collecting files and folders whose
 * names match the options, and hands the list to a SearchListener at the end. searchInBackground
 * prepares the lowercased keyword, the thumbnail folder to skip and the root, then calls
 * searchDirectory. searchDirectory queues subfolders, filters by extension and then by name and
 * size through matchesFilter, and reports progress as it goes. The walk ends on the stopped flag,
 * on task cancellation, or once there are more than 1000 results. notifyResults delivers and
 * clears the list, then marks the task stopped and drops the context.
 */
package org.test.flashtest.browser.search.newsearch;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

@Deprecated
public class LocalFileSearchTask extends CommonTask {
    private SearchOptions options;
    private SearchListener listener;
    private Context context;
    /**
     * Absolute path of DCIM/.thumbnails on external storage when that folder exists, else null.
     */
    private String thumbnailDir;
    private File rootDir;
    private ArrayList<ImageItem> results;
    private boolean stopped;
    private boolean hasError;
    private String errorMessage;

    protected Void searchInBackground(Void... params) {
        if (isStopped() == false) {
            // Lowercased in place on the shared options object, so matchesFilter can compare it
            // with lowercased names; keyword must not be null.
            options.keyword = options.keyword.toLowerCase();
            File thumbDir = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails");
            if (thumbDir.exists()) {
                thumbnailDir = thumbDir.getAbsolutePath();
            } else {
                thumbnailDir = null;
            }

            rootDir = options.rootDir;
            // With no rootDir, the walk starts at the external storage directory.
            if (rootDir == null) {
                rootDir = Environment.getExternalStorageDirectory(); //set default directory
            }
            try {
                searchDirectory(rootDir, 1);
            } catch (Exception e) {
                ErrorLogger.log(e);
                hasError = true;
                if (StringUtils.isNotEmpty(e.getMessage())) {
                    errorMessage = e.getMessage();
                }
            }
            if (hasError && StringUtils.isNotEmpty(errorMessage)) {
                ToastUtil.showToastWithDuration(context, errorMessage, Toast.LENGTH_LONG);
            }
        }
        return null;
    }

    private void searchDirectory(File dir, int level) {
        if (isStopped() == false) {
            Queue<File> queue = new LinkedList<File>();
            queue.add(dir);
            // Starting at 0 makes the first match always report progress. After that, a report
            // needs more than 400 ms since the last one: matches at 1000, 1200 and 1500 ms report
            // at 1000 and 1500.
            long lastUpdated = 0;

            // Runs until the queue is empty or the task is stopped or cancelled.
            while (!queue.isEmpty() && !isStopped()) {
                dir = queue.poll();
                if (dir == null) {
                    continue;
                }

                // The root itself is never skipped, even inside the thumbnail folder. Any other
                // folder whose absolute path contains that path is skipped, and because its
                // children are never queued, its whole subtree is skipped too.
                if (dir != rootDir && StringUtils.isNotEmpty(thumbnailDir)) {
                    if (dir.getAbsolutePath().contains(thumbnailDir)) {
                        continue;
                    }
                }

                // The extension list is chosen again for each folder. Any fileType outside 0 to 3
                // leaves it null, and then every file passes. The suffix test ignores case,
                // so "a.JPG" matches ".jpg".
                String[] extension = null;
                switch (options.fileType) {
                case 0: // documents
                    ArrayList<String> extensionList = SearchUtil.getDocumentExtensions();
                    extension = extensionList.toArray(new String[extensionList.size()]);
                    break;
                case 1: // images
                    extension = new String[] { ".gif", ".png", ".jpg", ".jpeg", ".bmp" };
                    break;
                case 2: // audio
                    extension = new String[] { ".mp3", ".wav", ".wma", ".ogg", ".mid", ".flac", };
                    break;
                case 3: // video
                    extension = new String[] { ".mp4", ".3gp", ".wmv", ".avi", ".asf" };
                    break;
                }

                // listFiles gives null for a folder it cannot list. A SecurityException or
                // OutOfMemoryError is logged and also leaves files null, so the folder is skipped.
                File[] files = null;
                try {
                    files = dir.listFiles();
                } catch (SecurityException e) {
                    ErrorLogger.log(e);
                } catch (OutOfMemoryError e) {
                    ErrorLogger.log(e);
                }
                if (isStopped()) {
                    return;
                }
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            // Subfolders are queued whether or not their own names match.
                            if (options.recursive) {
                                queue.add(file);
                            }
                            // Folders count as results only when fileType is -1 and includeFolders
                            // is set, and size limits never apply to them.
                            if (options.fileType == -1 && options.includeFolders) {
                                if (matchesFilter(file, options)) {
                                    ImageItem fe = new ImageItem(null, file, file.getName(), file.getAbsolutePath(), true);
                                    fe.position = 2; // folder
                                    results.add(fe);
                                    long now = System.currentTimeMillis();
                                    if (now - lastUpdated > 400) {
                                        listener.onProgress(results.size());
                                        lastUpdated = now;
                                    }
                                }
                            }
                        } else if (file.isFile() && options.includeFiles) {
                            boolean isMatched = false;
                            if (extension != null) {
                                String fileExt = file.getName();
                                for (String ext : extension) {
                                    // A name shorter than the extension gives a negative offset,
                                    // and regionMatches returns false for it.
                                    if (fileExt.regionMatches(true, fileExt.length() - ext.length(), ext, 0, ext.length())) {
                                        isMatched = true;
                                        break;
                                    }
                                }
                            } else {
                                isMatched = true;
                            }
                            if (isMatched) {
                                if (matchesFilter(file, options)) {
                                    ImageItem fe = new ImageItem(null, file, file.getName(), file.getAbsolutePath(), true);

                                    // Files get a position code from fileType: 1 gives 18, 2 gives
                                    // 48, 3 gives 64, and any other value gives -1.
                                    switch (options.fileType) {
                                    case 1:
                                        fe.position = 18;
                                        break;
                                    case 2:
                                        fe.position = 48;
                                        break;
                                    case 3:
                                        fe.position = 64;
                                        break;
                                    default:
                                        fe.position = -1;
                                        break;
                                    }
                                    results.add(fe);
                                    long now = System.currentTimeMillis();
                                    if (now - lastUpdated > 400) {
                                        listener.onProgress(results.size());
                                        lastUpdated = now;
                                    }
                                }
                            }
                        }
                        // Checked after each entry, so a stop ends the walk partway through a
                        // folder.
                        if (isStopped()) {
                            return;
                        }
                        // This limit ends the whole walk, not just this folder. Results grow by at
                        // most one per entry, so at most 1001 items are kept.
                        if (results.size() > 1000) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Folders pass on the name test alone; files must also fit the size bounds. An empty keyword
     * matches every name, and a matchMode other than CONTAINS, BEGIN or END matches none.
     */
    private boolean matchesFilter(File file, SearchOptions options) {
        boolean ret = true;

        // The name is lowercased here and the keyword was lowercased in searchInBackground, so the
        // name test ignores case.
        String fileName = file.getName().toLowerCase();
        if (file.isDirectory()) {
            boolean isNameMatched = false;
            switch (options.matchMode) {
            case CONTAINS:
                isNameMatched = fileName.toLowerCase().contains(options.keyword);
                break;
            case BEGIN:
                isNameMatched = fileName.toLowerCase().startsWith(options.keyword);
                break;
            case END:
                isNameMatched = fileName.toLowerCase().endsWith(options.keyword);
                break;
            }
            ret = isNameMatched;

        } else {
            boolean isNameMatched = false;
            switch (options.matchMode) {
            case CONTAINS:
                isNameMatched = fileName.toLowerCase().contains(options.keyword);
                break;
            case BEGIN:
                isNameMatched = fileName.toLowerCase().startsWith(options.keyword);
                break;
            case END:
                isNameMatched = fileName.toLowerCase().endsWith(options.keyword);
                break;
            }

            ret = isNameMatched;
            if (ret) {
                long fileSize = file.length();
                // Bounds are inclusive, and a value of 0 or less disables that bound. If maxSize
                // is not above minSize, only minSize applies: with min 100 and max 50, a 200-byte
                // file passes and a 60-byte file fails.
                if (options.minSize > 0 && options.maxSize > options.minSize) {
                    ret = fileSize >= options.minSize && fileSize <= options.maxSize;
                } else if (options.minSize > 0) {
                    ret = fileSize >= options.minSize;
                } else if (options.maxSize > 0) {
                    ret = fileSize <= options.maxSize;
                }
            }
        }

        return ret;
    }


    /**
     * Delivers the live list and clears it once the listener returns.
     */
    protected void notifyResults(Void result) {
        super.onPostExecute(result);
        try {
            if (isStopped()) {
                return;
            } else {
                listener.onResults(results);
                results.clear();
            }
        } finally {
            stopped = true;
            // Cleared in every case, so the finished task holds no Context.
            context = null;
        }
    }

    private boolean isStopped() {
        return stopped || isCancelled();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return searchInBackground((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResults((Void) result);
    }

}
