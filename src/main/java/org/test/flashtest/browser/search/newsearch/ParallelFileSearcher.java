/*
 * Runs one search task per root folder, each on its own thread, and merges their results into the
 * caller's list. The three entry points differ only in the task they create: FolderSearchTask for
 * a keyword, FileNameSearchTask for SearchOptions, and TextFileSearchTask with neither. Each
 * stores its limit and cancel flag in public fields, hands this searcher to every task, and waits
 * up to 600 seconds. It then copies each task's results in root order, unless the wait ran out or
 * the search was cancelled while stopped was false.
 */
package org.test.flashtest.browser.search.newsearch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.browser.search.newsearch.task.FileNameSearchTask;
import org.test.flashtest.browser.search.newsearch.task.FolderSearchTask;
import org.test.flashtest.browser.search.newsearch.task.ResultProvider;
import org.test.flashtest.browser.search.newsearch.task.TextFileSearchTask;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.ErrorLogger;

public class ParallelFileSearcher {
    /**
     * Overwritten by each call: searchFiles and searchRoots store their mode argument here, and
     * searchEntries stores sizeLimit.
     */
    public int maxResults = 20;
    /**
     * The caller's flag, replaced on each call, so one instance should run one search at a time.
     */
    public AtomicBoolean cancelFlag;
    public boolean stopped;

    /**
     * rootList must not be empty, because a pool size of zero makes newFixedThreadPool throw
     * IllegalArgumentException. The returned count is resultList's size after merging, so it
     * includes entries the list held before the call.
     */
    public int searchFiles(String keyword, List<File> rootList, ArrayList<File> resultList, int mode, boolean isDirectoryFirstSort, boolean distinctHiddenFile, AtomicBoolean cancelFlag) {
        this.maxResults = mode;
        this.cancelFlag = cancelFlag;

        ArrayList<FolderSearchTask> taskList = new ArrayList<FolderSearchTask>();
        // One thread per root, so all roots are searched at once.
        ExecutorService executor = Executors.newFixedThreadPool(rootList.size());
        boolean terminated = false;
        try {
            for (File rootDir : rootList) {
                FolderSearchTask task = new FolderSearchTask(this, keyword, rootDir, isDirectoryFirstSort, distinctHiddenFile);
                taskList.add(task);
                executor.execute(task);
            }
            // shutdown lets the submitted tasks finish but accepts no new ones; awaitTermination
            // then blocks this thread.
            executor.shutdown();
            // Returns after 600 s even if tasks are still running; results are then not
            // collected.
            terminated = executor.awaitTermination(600, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            ErrorLogger.log(e);
        } finally {
            // Results are dropped when the tasks have not all finished, or when cancelFlag is set
            // and stopped is false. With stopped true, they are collected even after a cancel.
            if (!terminated || (!stopped && cancelFlag.get())) {
                // stopped
            } else {
                for (ResultProvider p : taskList) {
                    // Results are merged in root order, not in the order the tasks finish.
                    resultList.addAll(p.getResults());
                }
            }
        }
        return resultList.size();
    }

    public int searchEntries(SearchOptions options, List<File> rootList, List<ImageItem> resultList, int sizeLimit, int mode, boolean isDirectoryFirstSort, boolean distinctHiddenFile, AtomicBoolean cancelFlag) {
        this.maxResults = sizeLimit;
        this.cancelFlag = cancelFlag;

        ArrayList<FileNameSearchTask> taskList = new ArrayList<FileNameSearchTask>();
        ExecutorService executor = Executors.newFixedThreadPool(rootList.size());
        boolean terminated = false;
        try {
            for (File rootDir : rootList) {
                // Each task gets mode, not sizeLimit; sizeLimit is held in the searcher's
                // maxResults.
                FileNameSearchTask task = new FileNameSearchTask(this, options, rootDir, mode, isDirectoryFirstSort, distinctHiddenFile);
                taskList.add(task);
                executor.execute(task);
            }
            executor.shutdown();
            terminated = executor.awaitTermination(600, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            ErrorLogger.log(e);
        } finally {
            // Same collection rule as searchFiles: after a timeout, an interrupt, or a set
            // cancelFlag with stopped false, resultList is left as it was.
            if (!terminated || (!stopped && cancelFlag.get())) {
                // stopped
            } else {
                for (ResultProvider p : taskList) {
                    resultList.addAll(p.getResults());
                }
            }
        }
        return resultList.size();
    }

    /**
     * Same flow as searchFiles, but with no keyword; each root runs a TextFileSearchTask.
     */
    public int searchRoots(List<File> rootList, ArrayList<File> resultList, int mode, boolean isDirectoryFirstSort, boolean distinctHiddenFile, AtomicBoolean cancelFlag) {
        this.maxResults = mode;
        this.cancelFlag = cancelFlag;

        ArrayList<TextFileSearchTask> taskList = new ArrayList<TextFileSearchTask>();
        ExecutorService executor = Executors.newFixedThreadPool(rootList.size());
        boolean terminated = false;
        try {
            for (File rootDir : rootList) {
                TextFileSearchTask task = new TextFileSearchTask(this, rootDir, isDirectoryFirstSort, distinctHiddenFile);
                taskList.add(task);
                executor.execute(task);
            }
            executor.shutdown();
            terminated = executor.awaitTermination(600, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            ErrorLogger.log(e);
        } finally {
            if (!terminated || (!stopped && cancelFlag.get())) {
                // stopped
            } else {
                for (ResultProvider p : taskList) {
                    resultList.addAll(p.getResults());
                    // Only this method also clears each task's own list after copying it.
                    p.getResults().clear();
                }
            }
        }
        return resultList.size();
    }
}
