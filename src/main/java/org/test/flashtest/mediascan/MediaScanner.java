/*
 * Runs a worker thread that feeds queued file paths to a MediaScannerConnection one at a time.
 * Callers first call startScanning, then add paths with addItem or addItemList, and finish with
 * waitComplete or stopScanning. The run loop polls the queue for up to 10 seconds, scans regular
 * files with a MIME type taken from the name, and reconnects when the connection is down. Between
 * steps it waits on its own monitor until onMediaScannerConnected or onScanCompleted notifies it.
 * A second monitor, lock, wakes waitForComplete callers when the loop exits.
 */
package org.test.flashtest.mediascan;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;

public class MediaScanner extends Thread implements MediaScannerConnection.MediaScannerConnectionClient {
    private static final String TAG = MediaScanner.class.getSimpleName();
    /**
     * Set before the thread starts and cleared by stopScanning or when run exits. Paths added
     * while it is false are dropped.
     */
    private boolean running = false;
    /**
     * Once set, the loop exits as soon as the queue is empty.
     */
    private boolean waitingComplete = false;
    private MediaScannerConnection scanner = null;
    private ScanListener listener;

    private LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
    /**
     * A separate monitor, so waitForComplete callers are not woken by the scanner's notifications
     * on this.
     */
    private Object lock = new Object();

    public interface ScanListener {
        void onScanned(String path, Uri uri, int queueSize);
    }

    public void startScanning(ScanListener listener) {
        ErrorLogger.debug(TAG, "startThread");

        this.listener = listener;
        running = true;
        start();
    }

    public void stopScanning() {
        ErrorLogger.debug(TAG, "stopThread");

        // Clears the flag and the queue, then wakes both monitors and interrupts the thread, so
        // any poll or wait ends early.
        running = false;
        queue.clear();
        synchronized (this) {
            notifyAll();
        }
        synchronized (lock) {
            lock.notify();
        }
        interrupt();
    }

    public void addItem(String path) {
        ErrorLogger.debug(TAG, "addItem");
        if (running) {
            queue.add(path);
        }
    }

    public void addItemList(List<String> list) {
        ErrorLogger.debug(TAG, "addItemList");
        if (running) {
            queue.addAll(list);
        }
    }

    public void waitComplete() {
        waitForComplete(true);
    }

    /**
     * With wait false this only marks the end. With wait true it blocks until run clears running
     * and notifies lock, and it returns at once if running is already false.
     */
    public void waitForComplete(boolean wait) {
        ErrorLogger.debug(TAG, "waitComplete");

        waitingComplete = true;
        if (wait) {
            synchronized (lock) {
                try {
                    while (running) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    ErrorLogger.error(e);
                }
            }
        }
    }

    public boolean hasPendingItems() {
        return running && queue.size() > 0;
    }

    public void run() {
        ErrorLogger.debug(TAG, "run() enter");

        boolean reconnect = true;
        while (running && !isInterrupted()) {
            if (waitingComplete && queue.size() == 0) {
                break;
            }

            reconnect = true;
            if (isScannerConnected()) {
                try {
                    // After 10 seconds with no path, p is null and the loop checks its flags
                    // again. Directories and missing paths fail isFile and are skipped.
                    String p = queue.poll(10, TimeUnit.SECONDS);
                    if (p != null) {
                        File item = new File(p);
                        String mimetype = null;
                        if (item.isFile()) {
                            mimetype = FileUtils2.getMimeTypeFromName(item.getName());
                            scanner.scanFile(p, mimetype);
                        }
                    }
                    reconnect = false;
                } catch (InterruptedException ex) {
                    ErrorLogger.error(ex);
                    continue;
                } catch (IllegalStateException ex) {
                    ErrorLogger.error(ex);
                    reconnect = false;
                    String errMsg = ex.getMessage();
                    if (StringUtils.isNotEmpty(errMsg)) {
                        // Only a message containing both "not" and "connected", or a connection
                        // actually lost, forces a reconnect. Any other IllegalStateException keeps
                        // the current connection.
                        if (errMsg.contains("not") && errMsg.contains("connected")) {
                            reconnect = true;
                        }
                    }
                    if (!isScannerConnected()) {
                        reconnect = true;
                    }
                }
            } else {
                reconnect = true;
            }

            if (reconnect) {
                if (scanner != null) {
                    scanner.disconnect();
                }
                // connect() may return before the connection is ready; onMediaScannerConnected then
                // wakes the wait below. From Android 10 it connects at once, before that wait.
                scanner = new MediaScannerConnection(ImageViewerApp.getInstance(), this);
                scanner.connect();
            }

            synchronized (this) {
                try {
                    if (!running) {
                        continue;
                    }

                    // A scan just handed over (reconnect false) is waited for before the end.
                    if (waitingComplete && queue.size() == 0 && reconnect) {
                        break;
                    }
                    // Woken early by onMediaScannerConnected or onScanCompleted, so the next path
                    // is normally taken only after the previous scan finishes or 10 s pass. A
                    // connection already made needs no wait.
                    if (!(reconnect && isScannerConnected())) {
                        wait(10000);
                    }
                } catch (InterruptedException ex) {
                    ErrorLogger.error(ex);
                }
            }
        }
        // Cleared before lock is notified, so the while loop in waitForComplete sees false and
        // returns.
        running = false;

        ErrorLogger.debug(TAG, "run() exit");
        synchronized (lock) {
            lock.notify();
        }

        if (scanner != null) {
            scanner.disconnect();
        }
    }

    private boolean isScannerConnected() {
        return (scanner != null && scanner.isConnected());
    }

    public void onMediaScannerConnected() {
        ErrorLogger.debug(TAG, "onMediaScannerConnected");

        synchronized (this) {
            notify();
        }
    }

    public void onScanCompleted(String path, Uri uri) {
        ErrorLogger.debug(TAG, "onScanCompleted");

        if (listener != null)
            listener.onScanned(path, uri, queue.size());
        synchronized (this) {
            notify();
        }
    }
}
