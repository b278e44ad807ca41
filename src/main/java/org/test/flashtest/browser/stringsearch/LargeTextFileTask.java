/*
 * Loads a large text file for paged display. It first records the byte offset of every newline,
 * then decodes only a window of lines around the requested position. The background step, runLoad,
 * detects the encoding, scans the file in memory-mapped chunks into lineOffsets, and loads the
 * first window. onPostLoad then either shows an error toast or tells the viewer to display
 * results. Later positions go through requestPage to a LoaderThread, which fills pageTexts off the
 * UI thread while getLine reads from it. close stops the task, the loader thread and the shared
 * RandomAccessFile.
 */
package org.test.flashtest.browser.stringsearch;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.CharsetDetector;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

@Deprecated
public class LargeTextFileTask extends CommonTask {
    /**
     * The reference is weak so the task does not by itself keep the viewer reachable.
     */
    private WeakReference<LargeTextFileViewer> viewerRef;
    private LoaderThread loaderThread;
    private String errorMessage;
    private boolean showError;

    private HashMap<Integer, Long> lineOffsets;
    private int lineCount = 0;
    /**
     * Despite their names, currentPage and lastPage hold the first and last 1-based line numbers
     * of the window stored in pageTexts.
     */
    private int currentPage = 1;
    private int lastPage = 500;
    /**
     * Maps 1-based line numbers to decoded text, for the current window only. It is cleared and
     * refilled on each completed load.
     */
    private Hashtable<Integer, String> pageTexts;

    private File file;
    private String encoding = "UTF-8";
    private AtomicBoolean running;
    private AtomicBoolean loaded;
    private RandomAccessFile randomFile = null;
    private Hashtable<Integer, String> pageCache;

    @Override
    protected Object doInBackground(Object[] params) {
        return runLoad((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostLoad((Void) result);
    }

    public LargeTextFileTask(LargeTextFileViewer viewer, String path) {
        viewerRef = new WeakReference<LargeTextFileViewer>(viewer);
        file = new File(path);
        lineOffsets = new HashMap<Integer, Long>();
        pageTexts = new Hashtable<Integer, String>();
        running = new AtomicBoolean(true);
        loaded = new AtomicBoolean(false);
        showError = false;
    }

    /**
     * Clearing running also ends the newline scan in loadLineIndex. The shared file is closed in
     * finally even if stopping throws.
     */
    public void close() {
        try {
            if (running.get()) {
                cancel(false);
            }

            if (loaderThread != null)
                loaderThread.stopLoading();

            running.set(false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            if (randomFile != null) {
                try {
                    randomFile.close();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (running.get()) {
            if (isCancelled()) {

            }
        } else {

        }
    }

    protected Void runLoad(Void... params) {
        if (running.get()) {
            if (!isCancelled()) {
                // The index must be built before loadPage runs, because loadPage chooses between
                // the indexed path and the whole-file path by whether any offsets were found.
                loadLineIndex();
                // load current page
                loadPage(new PageRequest(0));
            }
        }
        return null;
    }

    protected void onPostLoad(Void result) {
        super.onPostExecute(result);
        if (running.get()) {
            if (!isCancelled()) {
                try {
                    // The viewer may be gone or finishing by the time loading ends; in that case
                    // nothing is shown.
                    if (viewerRef.get() == null || viewerRef.get().isFinishing())
                        return;
                    // Only indexing errors set showError. Failures in loadPage are just logged, so
                    // they still lead to showResults.
                    if (showError && !TextUtils.isEmpty(errorMessage)) {
                        ToastUtil.showToastWithDuration((Context) viewerRef.get(), errorMessage, Toast.LENGTH_LONG);
                    } else {
                        viewerRef.get().showResults();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        } else {

        }
    }

    private void loadLineIndex() {
        // The loader thread is started once, here on the background thread. requestPage cannot
        // reach it before loaded is set in the finally below.
        if (loaderThread == null) {
            loaderThread = new LoaderThread();
            loaderThread.start();
        }

        running.set(true);
        loaded.set(false);
        showError = false;
        errorMessage = "";
        pageCache = new Hashtable<Integer, String>();
        // read offsets
        byte[] buf = new byte[4096];
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            // The detector reads from the stream, so a new stream is opened for the channel. The
            // detected name replaces the UTF-8 default only when it is non-empty.
            String detected = new CharsetDetector().detectStreamEncoding(is, true);
            is = new FileInputStream(file);

            if (StringUtils.isNotEmpty(detected)) {
                encoding = detected;
            }

            FileChannel fileChannel = is.getChannel();
            MappedByteBuffer mappedByteBuffer;
            long startPosition = 0;
            int readBytes;
            int nlIndex = 0;
            do {
                // Adds one line per mapped chunk of a non-empty file, plus one per newline. A
                // single-chunk file "ab\ncd" gives lineCount 2, while an empty file leaves it at
                // 0.
                if (fileChannel.size() > 0) {
                    lineCount++;
                }
                // A single mapping cannot exceed Integer.MAX_VALUE bytes, so larger files are
                // scanned in successive chunks starting at startPosition.
                readBytes = (int) Math.min(Integer.MAX_VALUE, fileChannel.size() - startPosition);
                mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, startPosition, readBytes);

                int internalPos = 0;
                while (mappedByteBuffer.hasRemaining()) {
                    int currentLen = Math.min(mappedByteBuffer.remaining(), buf.length);
                    mappedByteBuffer.get(buf, 0, currentLen);
                    for (int i = 0; i < currentLen; i++) {
                        // Once running is cleared, no further newlines are recorded, and the
                        // do-while loop ends after the current chunk.
                        if (!running.get())
                            break;
                        if (buf[i] == '\n') {
                            // Offsets are absolute: the chunk start, plus the bytes already copied
                            // from this chunk, plus the index in buf. For "ab\ncd", newline 1 is
                            // stored at offset 2.
                            lineOffsets.put(++nlIndex, startPosition + internalPos + i);
                            lineCount++;
                        }
                    }
                    internalPos += currentLen;
                }

                startPosition += readBytes;
                ((Buffer) mappedByteBuffer).clear();

            } while (startPosition < fileChannel.size() && running.get());

            fileChannel.close();

        } catch (Exception e) {
            showError = true;
            if (e.getMessage() != null) {
                errorMessage = e.getMessage();
            }
            ErrorLogger.log(e);
        } catch (OutOfMemoryError e) {
            showError = true;
            if (e.getMessage() != null) {
                errorMessage = e.getMessage();
            }
            ErrorLogger.log(e);
        } finally {
            try {
                // This is set even after a failed scan, so requestPage still accepts requests.
                loaded.set(true);
                if (is != null)
                    is.close();
            } catch (IOException e) {
                ErrorLogger.log(e);
            }
        }
        currentPage = 1;
        // Sets the initial window end, which the first loadPage then replaces.
        lastPage = Math.min(500, lineOffsets.size());

    }

    /**
     * A request for one list position. cancelQueued sets cancelled, and loadPage checks it between
     * lines so that superseded work stops early.
     */
    class PageRequest {
        int page;
        boolean cancelled;

        public PageRequest(int page) {
            this.page = page;
            this.cancelled = false;
        }
    }

    private void loadPage(final PageRequest request) {
        // No newline was recorded, either because the file has none or because indexing failed
        // before the first one. In that case the whole file is decoded as one string under key 1.
        if (lineOffsets.size() == 0) {
            // we don't have indices, so do it the slow-brute force way
            RandomAccessFile f = null;
            try {
                ByteArrayOutputStream total = new ByteArrayOutputStream();
                f = new RandomAccessFile(file, "r");
                byte[] buf = new byte[1024];
                int count;
                while ((count = f.read(buf, 0, buf.length)) != -1) {
                    total.write(buf, 0, count);
                    if (request.cancelled)
                        return;
                }
                if (request.cancelled)
                    return;
                pageTexts.put(1, new String(total.toByteArray(), encoding));
            } catch (Exception e) {
                ErrorLogger.log(e);
            } catch (OutOfMemoryError e) {
                ErrorLogger.log(e);
            } finally {
                if (f != null) {
                    try {
                        f.close();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
        } else {
            synchronized (this) {
                if (request.cancelled)
                    return;
                // calculate our start and stop from the requested page
                currentPage = request.page - 250;
                lastPage = request.page + 250;
                if (currentPage < 1)
                    currentPage = 1;
                if (lastPage > lineCount)
                    lastPage = lineCount;
            }
            // populate the Hashtable
            try {
                Hashtable<Integer, String> tmpPageTexts = new Hashtable<Integer, String>();
                // One RandomAccessFile is opened lazily and reused for every later window; close()
                // releases it.
                if (randomFile == null) {
                    randomFile = new RandomAccessFile(file, "r");
                }
                for (int i = currentPage; i <= lastPage; i++) {
                    long lineOffset;
                    if (i > 1) {
                        lineOffset = lineOffsets.get(i - 1) + 1;
                    } else {
                        lineOffset = 0;
                    }
                    randomFile.seek(lineOffset);
                    Long endOffsetInteger = lineOffsets.get(i);
                    int readLength;
                    if (endOffsetInteger == null) {
                        readLength = (int) (file.length() - lineOffset);
                    } else {
                        readLength = (int) (endOffsetInteger.longValue() - lineOffset);
                    }
                    byte[] lineBytes = new byte[readLength];
                    randomFile.read(lineBytes);
                    // Drops a trailing carriage return, so CRLF files yield the same text as LF
                    // files.
                    if (readLength > 0 && lineBytes[readLength - 1] == '\r')
                        readLength--;
                    String line;
                    if (readLength > 0) {
                        line = new String(lineBytes, 0, readLength, encoding);
                        tmpPageTexts.put(i, line);
                    } else {
                        tmpPageTexts.put(i, "");
                    }

                    if (request.cancelled)
                        return;
                }
                // The window is built in a temporary table, so a cancelled load leaves the
                // previous window in pageTexts untouched.
                if (!request.cancelled) {
                    synchronized (this) {
                        pageTexts.clear();
                        pageTexts.putAll(tmpPageTexts);
                        if (viewerRef.get() == null || viewerRef.get().adapter == null) {

                        } else {
                            // While the viewer is scrolling, the change is only flagged in
                            // dataChanged. Otherwise the adapter is notified on the UI thread,
                            // where scrolling and cancellation are checked again because either
                            // may change before the Runnable runs.
                            if (viewerRef.get().scrolling.get()) {
                                viewerRef.get().dataChanged.set(true);
                            } else {
                                viewerRef.get().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (!request.cancelled && viewerRef.get() != null) {
                                            if (viewerRef.get().scrolling.get()) {
                                                viewerRef.get().dataChanged.set(true);
                                            } else {
                                                viewerRef.get().adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } catch (OutOfMemoryError e) {
                ErrorLogger.log(e);
            }
        }
    }

    public int getLineCount() {
        return lineCount;
    }

    public String getLine(int index) {
        // Converts a 0-based list position to the 1-based line key; it returns null for lines
        // outside the current window.
        return pageTexts.get(index + 1);
    }

    public void requestPage(int position) {
        // Requests made before indexing finishes are dropped, not queued.
        if (loaded.get())
            loaderThread.enqueue(new PageRequest(position));
    }

    class LoaderThread extends Thread {

        /**
         * enqueue clears this list before adding, so it normally holds only the newest pending
         * request.
         */
        ArrayList<PageRequest> queue;
        /**
         * This is the thread's own stop flag, separate from the task's running field of the same
         * name, which it shadows.
         */
        boolean running;

        public LoaderThread() {
            queue = new ArrayList<PageRequest>();
            running = true;
        }

        @Override
        public void run() {
            PageRequest request;
            while (true) {
                synchronized (this) {
                    if (!running)
                        return;
                    try {
                        // Waits until enqueue or shutdown calls notify. An interrupt or spurious
                        // wake-up with an empty queue yields a null request, and the loop waits
                        // again.
                        if (queue.isEmpty())
                            wait();
                    } catch (InterruptedException e) {
                    }

                    if (!running)
                        return;
                    request = queue.isEmpty() ? null : queue.remove(0);
                }
                if (request != null)
                    process(request);
            }
        }

        public void process(PageRequest request) {
            if (!request.cancelled)
                loadPage(request);
        }

        /**
         * Marks queued requests cancelled before dropping them. A request that run() has already
         * taken is no longer in the queue, so it is not marked.
         */
        public void cancelQueued() {
            try {
                for (int i = 0; i < queue.size(); i++)
                    queue.get(i).cancelled = true;
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            synchronized (this) {
                queue.clear();
            }
        }

        public void enqueue(PageRequest request) {
            cancelQueued();
            synchronized (this) {
                queue.add(request);
                notify();
            }
        }

        public void stopLoading() {
            shutdown();
        }

        /**
         * Clearing the queue and notifying wakes a waiting run(), which sees running false and
         * returns. A loadPage call already in progress is not interrupted.
         */
        public void shutdown() {
            synchronized (this) {
                running = false;
                queue.clear();
                notify();
            }
        }
    }
}
