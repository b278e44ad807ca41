/*
 * Searches the contents of text files for a keyword or regular expression and collects each
 * matching line as a FileLineEntry. search compiles the pattern, then searchAll walks either the
 * target folder or every selected storage root breadth-first in searchDirectory. Each candidate
 * file is handed to a five-thread pool, where searchFile reads it line by line. Matches from all
 * threads go into one shared Vector under a lock on this searcher, together with matchCount, which
 * halts all work once it passes MAX_FOUND. When every walker and file task has finished, the
 * results are sorted and an End event is sent.
 */
package org.test.flashtest.mediafiles.fullsearch.searchmodule;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.stringsearch.FileLineEntry;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.CharsetDetector;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;

public class TextSearcher {
    private FullSearchService service;
    private FullSearchService.SearchWork options;
    private Vector<FileLineEntry> results;
    private Pattern pattern;
    /**
     * Number of matches counted so far across all file tasks. shouldStop reads it without the
     * lock, but it is only changed inside synchronized (this).
     */
    private int matchCount = 0;
    private long lastUpdateTime = 0;
    private String thumbnailPath;
    /**
     * File scans are submitted through this wrapper around executor, not to executor directly.
     */
    private ExecutorHelper.BoundedExecutor limitedExecutor;
    private ExecutorService executor;
    private final static int MAX_FOUND = 1000;

    public TextSearcher(FullSearchService service, FullSearchService.SearchWork options) {
        this.service = service;
        this.options = options;
        // The pool is shut down at the end of searchAll, so each instance can run only one search.
        this.executor = Executors.newFixedThreadPool(5);
        limitedExecutor = new ExecutorHelper.BoundedExecutor(5, this.executor);
    }

    /**
     * Returns without sending any progress event when storage is unreadable, when the keyword is
     * empty, or when the second compile attempt fails with a message. Otherwise Start and End
     * events frame the search.
     */
    public void search(Vector<FileLineEntry> result) {
        if (FileUtils2.isExternalStorageReadable() == false) {
            return;
        }
        this.results = result;
        if (!StringUtils.isNotEmpty(options.keyword)) {
            return; // do nothing
        }
        String pattern = options.keyword;
        // Plain-text mode escapes every metacharacter so the keyword matches literally.
        if (options.useRegex == false) {
            pattern = escapeRegex(pattern); // escape regex pattern for simple search
        }
        if (options.ignoreCase) {
            try {
                // UNICODE_CASE makes case-insensitive matching apply to non-ASCII letters as well.
                this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE);
            } catch (PatternSyntaxException e) {
                ErrorLogger.logError(e);
                // On a syntax error, the pattern is retried with *, + and ? made literal. For
                // example, the regex keyword "*abc" becomes "[*]abc", which compiles.
                pattern = escapeQuantifiers(pattern);
                try {
                    this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE);
                } catch (PatternSyntaxException e2) {
                    ErrorLogger.logError(e2);
                    if (e2 != null && e2.getMessage() != null) {
                        return;
                    }
                }
            }
        } else {
            try {
                this.pattern = Pattern.compile(pattern);
            } catch (PatternSyntaxException e) {
                ErrorLogger.logError(e);
                pattern = escapeQuantifiers(pattern);
                try {
                    this.pattern = Pattern.compile(pattern);
                } catch (PatternSyntaxException e2) {
                    ErrorLogger.logError(e2);
                    if (e2 != null && e2.getMessage() != null) {
                        e2.getMessage();
                        return;
                    }
                }
            }
        }
        final TextSearchProgress progress = new TextSearchProgress();
        progress.status = TextSearchStatus.Start;
        progress.path = options.keyword;
        notifyProgress(progress);
        searchAll(progress);
        if (options.cancelled == false) {
            //sort with file path and line number
            Collections.sort(this.results, new FileLineEntry());
        }
        thumbnailPath = null;
        progress.status = TextSearchStatus.End;
        // finished mirrors the cancelled flag, so an End event with finished set to true means the
        // search was cancelled.
        progress.finished = options.cancelled;
        notifyProgress(progress);
    }

    /**
     * Returns true once the search is cancelled or once more than MAX_FOUND matches have been
     * counted. Walkers and file tasks poll it so they can stop early.
     */
    private boolean shouldStop() {
        return options.cancelled || matchCount > MAX_FOUND;
    }

    /**
     * Backslash-escapes . ^ $ [ ] { } * + ? | ( ) and \, so "1+1"
     * becomes "1\+1".
     */
    private String escapeRegex(String regex) {
        StringBuilder sb = new StringBuilder();
        int le = regex.length();
        char ch;
        for (int i = 0; i < le; i++) {
            ch = regex.charAt(i);
            if (".^$[]{}*+?|()\\".indexOf(ch) >= 0) {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Wraps each *, + and ? in a character class so it matches itself. All other characters,
     * brackets included, are copied unchanged.
     */
    private String escapeQuantifiers(String regex) {
        StringBuilder sb = new StringBuilder();
        int le = regex.length();
        char ch;
        for (int i = 0; i < le; i++) {
            ch = regex.charAt(i);
            if ("*+?".indexOf(ch) >= 0) {
                sb.append('[').append(ch).append(']');
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Walks either the target folder or every selected root, using parallel threads when there are
     * several roots. Walker threads only queue file tasks, so after they finish the file pool is
     * shut down and awaited. That wait makes search block until every queued file has been read.
     */
    private void searchAll(final TextSearchProgress progress) {
        DeviceInfo.fillVolumeList();
        //search in selected folder
        if (options.allStorage == false) {
            // The thumbnail folder is skipped only when the target folder is itself a selected
            // root. In all-storage mode thumbnailPath stays null and nothing is skipped.
            for (File f : AppSettings.selectedFiles) {
                if (FileUtils2.isSameFile(f, new File(options.targetFolder))) {
                    thumbnailPath = new File(f, "DCIM/.thumbnails").getAbsolutePath();
                    break;
                }
            }
            File folder = new File(options.targetFolder);
            if (folder.exists()) {
                TextSearcher.this.searchDirectory(progress, folder);
            }
        } else {
            ArrayList<File> searchFolderList = new ArrayList<>();
            for (File f : AppSettings.selectedFiles) {
                searchFolderList.add(f);
            }
            if (searchFolderList.size() > 1) {
                // One walker thread runs per root, and all of them add file tasks to the same
                // shared pool.
                ExecutorService executor = Executors.newFixedThreadPool(searchFolderList.size());
                for (final File dir : searchFolderList) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            searchDirectory(progress, dir);
                        }
                    });
                }
                executor.shutdown();
                try {
                    executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    ErrorLogger.logError(e);
                }
            } else if (searchFolderList.size() == 1) {
                TextSearcher.this.searchDirectory(progress, searchFolderList.get(0));
            }
        }

        // this will make the executor accept no new threads
        // and finish all existing threads in the queue
        this.executor.shutdown();
        try {
            this.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Breadth-first walk of one root that never reads files itself. Each regular file becomes a
     * task on limitedExecutor, and subfolders are queued when includeSubfolder is set.
     */
    private void searchDirectory(final TextSearchProgress progress, final File directory) {
        if (shouldStop() || (directory == null)) {
            return;
        }

        Queue<File> queue = new LinkedList<>();
        queue.add(directory);

        while (queue.isEmpty() == false && (shouldStop() == false)) {
            File folder = queue.poll();
            if (folder == null) {
                continue;
            }
            // skip the thumbnail folder
            if (directory != folder && StringUtils.isNotEmpty(thumbnailPath) && folder.getAbsolutePath().contains(thumbnailPath)) {
                continue;
            }
            File[] files;
            // Without an extension filter, every entry is listed. Otherwise directories always
            // pass so the walk can descend, and files pass or fail by their extension.
            if (options.allFileExt || options.fileExts.size() == 0) {
                files = folder.listFiles();
            } else {
                files = folder.listFiles(new FileFilter() {

                    @Override
                    public boolean accept(File candidate) {
                        boolean result = false;
                        if (candidate.isFile()) {
                            String filename = candidate.getName().toLowerCase();
                            // The extension is the text after the last dot. For example,
                            // "Notes.TXT" gives "txt", while "README" and "file." both give an
                            // empty extension.
                            int li = filename.lastIndexOf('.');
                            String ext = "";
                            if (li >= 0 && li < filename.length() - 1) {
                                ext = filename.substring(li + 1).toLowerCase();
                            }
                            for (String filter : options.fileExts) {
                                if (filter.length() == 0) {
                                    continue;
                                }
                                // The filter "*" accepts any file that has an extension, and "?"
                                // accepts any file without one. Any other filter must equal the
                                // lowercase extension exactly, so "txt" matches but ".txt" and
                                // "TXT" do not.
                                if (filter.equals("*")) {
                                    if (ext.length() > 0) {
                                        result = true;
                                        break;
                                    }
                                } else if (filter.equals("?")) {
                                    if (ext.length() == 0) {
                                        result = true;
                                        break;
                                    }
                                } else if (filter.equals(ext)) {
                                    result = true;
                                    break;
                                }
                            }
                        } else if (candidate.isDirectory()) {
                            // always accept folders
                            result = true;
                        }
                        return result;
                    }
                });
            }
            if (shouldStop()) {
                return;
            }
            if (files != null) {
                for (final File file : files) {
                    if (shouldStop() || matchCount > MAX_FOUND) {
                        return;
                    } else if (file.isDirectory()) {
                        if (options.includeSubfolder) {
                            queue.add(file);
                        }
                    } else if (file.isFile()) {
                        limitedExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Tasks queued before the cap was passed may still run afterwards,
                                // so the cap is checked again here.
                                if (matchCount > MAX_FOUND) {
                                    return;
                                }
                                try {
                                    searchFile(progress, file);
                                } catch (Exception e) {
                                    ErrorLogger.logError(e);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Reads one file line by line and records every line where the pattern finds a match, along
     * with its 1-based line number and the charset used. Files larger than 20 MiB (20,971,520
     * bytes) are skipped. It runs on pool threads, and the match count, the results list and the
     * progress count are updated inside synchronized (this).
     */
    void searchFile(final TextSearchProgress progress, File file) {
        if (shouldStop() || (file == null)) {
            return;
        }
        InputStream is = null;
        try {
            if (file.length() > 20 * 1024 * 1024) {
                return;
            }
            is = new BufferedInputStream(new FileInputStream(file), 65536);
            String charset;
            if (TextUtils.isEmpty(options.charset)) {
                // Marking with the buffer size lets the stream rewind after charset detection. The
                // reset works only if the detector reads no more than 65536 bytes. If it reads
                // more, the IOException is logged by the outer catch and the file is skipped.
                is.mark(65536);
                CharsetDetector detector = new CharsetDetector();
                charset = detector.detectStreamEncoding(is, false);
                is.reset();
            } else {
                charset = options.charset;
            }
            BufferedReader br1;
            try {
                // When there is no detected or configured charset, the platform default decoding
                // is used.
                if (charset != null) {
                    br1 = new BufferedReader(new InputStreamReader(is, charset), 8192);
                } else {
                    br1 = new BufferedReader(new InputStreamReader(is), 8192);
                }
                String line;
                Matcher m = null;
                int lineno = 0;
                progress.fileCount++;
                while ((line = br1.readLine()) != null) {
                    if (shouldStop()) {
                        break;
                    }
                    lineno++;
                    // One Matcher is reused for the whole file and reset for each line. Each line
                    // is therefore matched on its own, and a match cannot span lines.
                    if (m == null) {
                        m = pattern.matcher(line);
                    } else {
                        m.reset(line);
                    }
                    if (m.find()) {
                        synchronized (this) {
                            // Another thread may have passed the cap since shouldStop was checked,
                            // so the cap is checked again under the lock.
                            if (matchCount > MAX_FOUND) {
                                break;
                            }
                            // Counting goes one past the cap. At matchCount 1000, this step adds
                            // the 1001st entry and then sends OverFound, so at most 1001 lines are
                            // collected.
                            matchCount++;
                            progress.count = matchCount;
                            results.add(new FileLineEntry(file, lineno, line, charset));
                            if (System.currentTimeMillis() - lastUpdateTime > 1500) {
                                notifyProgress(progress);
                                lastUpdateTime = System.currentTimeMillis();
                            }
                            if (matchCount > MAX_FOUND) {
                                progress.status = TextSearchStatus.OverFound;
                                progress.overflow = true;
                                notifyProgress(progress);
                                break;
                            }
                        }
                        if (shouldStop()) {
                            break;
                        }
                    }
                }
                br1.close();
                is.close();
                // A final throttled update after each file lets the file count reach the UI even
                // when no line in the file matched.
                if (System.currentTimeMillis() - lastUpdateTime > 1500) {
                    notifyProgress(progress);
                    lastUpdateTime = System.currentTimeMillis();
                }
            } catch (IOException ex) {
                ErrorLogger.logError(ex);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        } catch (OutOfMemoryError ex) {
            ErrorLogger.logError(ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    ErrorLogger.logError(e);
                }
            }
        }
    }

    /**
     * Notifies the service synchronously on the calling thread, then posts the same mutable
     * progress object to the event bus on the UI thread. The UI therefore reads the object's
     * fields as they are when the post runs.
     */
    private void notifyProgress(final TextSearchProgress progress) {
        service.handleSearchEvent(EventBusHelper.EventType.TextSearch, progress);
        // send result on ui thread event bus
        ImageViewerApp.getInstance().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBusHelper.postEvent(new EventBusHelper.BusEvent(EventBusHelper.EventType.TextSearch, progress));
            }
        });
        lastUpdateTime = System.currentTimeMillis();
    }

    public static enum TextSearchStatus {
                                         Start, End, Update, OverFound;
    }

    /**
     * A single record is reused for the whole search. fileCount counts the files opened for
     * reading, count holds the number of matches, and path carries the keyword.
     */
    public static class TextSearchProgress {
        public TextSearchStatus status;
        public int count;
        public int fileCount;
        public boolean overflow;
        public String path;
        public boolean finished;
    }
}
