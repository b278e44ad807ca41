/*
 * Searches local storage by file name on one or more roots in parallel through
 * ParallelFileSearcher, then hands the results to a SearchListener. The AtomicBoolean stopFlag is
 * given to the searcher as its cancel flag, so cancelSearch reaches the worker threads.
 * notifyResults sets the flag after delivery, so the task is spent after one run.
 */
package org.test.flashtest.browser.search.newsearch;

import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class FastLocalFileSearchTask extends CommonTask {
    private final String tag = FastLocalFileSearchTask.class.getSimpleName();
    private String errorMessage;

    private int maxResults;
    private SearchOptions options;
    private SearchListener listener;

    /**
     * Passed to searchEntries as cancelFlag. Once it is set, the searcher drops the results unless
     * its stopped field is true.
     */
    private AtomicBoolean stopFlag = new AtomicBoolean(false);
    private ArrayList<ImageItem> results = new ArrayList<ImageItem>();

    public FastLocalFileSearchTask(int resultsSize, SearchOptions searchOption, SearchListener searchListener) {
        this.maxResults = resultsSize;
        this.options = searchOption;
        this.listener = searchListener;
    }

    protected Void searchInBackground(Void... params) {
        if (isStopped() == false) {
            List<File> rootList = new ArrayList<File>();
            try {
                if (options.useDefaultRoot) {
                    // With useDefaultRoot, every path from getStorageVolumes(false) becomes a
                    // root, and the searcher gives each root its own thread. Otherwise only
                    // options.rootDir is searched.
                    for (String path : org.test.flashtest.systeminfo.DeviceInfo.getStorageVolumes(false)) {
                        rootList.add(new File(path));
                    }
                } else {
                    rootList.add(options.rootDir);
                }

                ParallelFileSearcher fileSearcher = new ParallelFileSearcher();
                // 1000 becomes the searcher's maxResults. This task's maxResults goes in as the
                // mode handed to each FileNameSearchTask, and both sort flags are true.
                fileSearcher.searchEntries(options, rootList, results, 1000, maxResults, true, true, stopFlag);
                if (isStopped()) {
                    return null;
                }
                if (isStopped()) {
                    return null;
                }
            } finally {
                rootList.clear();
            }
        }
        return null;
    }

    protected void notifyResults(Void result) {
        super.onPostExecute(result);
        try {
            if (isStopped()) {
                return;
            } else {
                // The listener gets the live list, which is cleared as soon as it returns.
                listener.onResults(results);
                results.clear();

                if (StringUtils.isNotEmpty(errorMessage)) {
                    ToastUtil.showToastWithDuration(ImageViewerApp.instance, errorMessage, Toast.LENGTH_LONG);
                }
            }
        } finally {
            // Set in every case, so a later cancelSearch does nothing.
            stopFlag.set(true);
        }
    }

    private boolean isStopped() {
        return stopFlag.get() || isCancelled();
    }

    public void cancelSearch() {
        if (!stopFlag.get()) {
            stopFlag.set(true);
            cancel(false);
        }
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
