/*
 * Runs a media search in the background and hands the results to a SearchListener when it
 * finishes. searchInBackground calls MediaSearcher with the options to fill the shared results
 * list, then tags each item with a position code chosen by mode. notifyResults delivers that list
 * and clears it, unless the task was stopped. Both the stopped flag and task cancellation end the
 * work, and notifyResults sets stopped, so the task is spent after one delivery.
 */
package org.test.flashtest.browser.search.newsearch;

import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class DBFileSearchTask extends CommonTask {
    private final String tag = "DBFileSearchTask";
    private int mode;//-1(all),1(image),2(audio),3(video)
    private SearchOptions options;
    private SearchListener listener;
    private boolean stopped = false;
    private String errorMessage;
    /**
     * Filled on the background thread and read at delivery. This same list object goes to the
     * listener and is then cleared.
     */
    private ArrayList<ImageItem> results = new ArrayList<ImageItem>();

    public DBFileSearchTask(int mode, SearchOptions options, SearchListener listener) {
        this.mode = mode;
        this.options = options;
        this.listener = listener;
    }

    protected Void searchInBackground(Void... params) {
        if(isStopped() == false) {
            if (mode == -1) {
                try {
                    // With useDefaultRoot set, null is passed as the root instead of
                    // options.rootDir.
                    File rootDir = options.useDefaultRoot ? null : options.rootDir;
                    new MediaSearcher().loadFiles(ImageViewerApp.instance, results, options.keyword, rootDir, options.recursive, options.extraFilter, options.includeFiles, options.includeFolders, options.matchMode, options.minSize, options.maxSize);
                    if (isStopped()) {
                        return null;
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    errorMessage = e.getMessage();
                }
            } else {
                File rootDir = options.useDefaultRoot ? null : options.rootDir;
                // Other modes pass mode on to loadFilesByType as the type filter.
                new MediaSearcher().loadFilesByType(ImageViewerApp.instance, results, options.keyword, rootDir, options.recursive, options.extraFilter, mode, options.matchMode, options.minSize, options.maxSize);
                if (isStopped()) {
                    return null;
                }
            }

            if (isStopped() == false) {
                for (ImageItem fe : results) {
                    // Folders always get code 2. A file's code depends on mode alone: 1 gives 18,
                    // 2 gives 48, 3 gives 64, and any other value, -1 included, gives -1.
                    if(fe.cacheFile.isDirectory()) {
                        fe.position = 2; // folder
                    } else {
                        switch(mode) {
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
                        }
                    }
                }
            }
        }
        return null;
    }

    protected void notifyResults(Void result) {
        // super.onPostExecute runs first, before the stop check.
        super.onPostExecute(result);
        try {
            if (isStopped()) {
                return;
            } else {
                // The listener receives the live list, which is cleared right after it returns, so
                // it must copy any items it wants to keep.
                listener.onResults(results);
                results.clear();

                if (StringUtils.isNotEmpty(errorMessage)) {
                    ToastUtil.showToastWithDuration(ImageViewerApp.instance, errorMessage, Toast.LENGTH_LONG);
                }
            }
        } finally {
            // Set in every case, so later cancelSearch calls do nothing and isStopped stays true.
            stopped = true;
        }
    }

    private boolean isStopped() {
        return stopped || isCancelled();
    }

    /**
     * stopped is set before cancel(false) so the background checks see the stop, and the guard
     * makes cancel run at most once.
     */
    public void cancelSearch() {
        if (!stopped) {
            stopped = true;
            cancel(false);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Bridges the generic task callback to searchInBackground; params are not read.
        return searchInBackground((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResults((Void) result);
    }
}
