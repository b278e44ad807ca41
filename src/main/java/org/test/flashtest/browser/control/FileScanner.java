/*
 * Counts the directories and files under a set of starting paths on a background thread and
 * reports running totals to an Android Handler. startScan fills the pending list and starts a
 * ScanThread, which walks each directory breadth-first and sends message what=1 with arg1 =
 * directory count and arg2 = file count at most once per 300 ms. When the run ends without
 * cancellation it sends a final what=1 and then what=2. cancel sets a volatile flag that the scan
 * thread polls; a cancelled scan sends no completion message.
 */
package org.test.flashtest.browser.control;

import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.test.flashtest.util.ErrorLogger;

public class FileScanner {
    private ArrayList<File> pendingFiles = new ArrayList<File>();
    private Handler handler;
    /**
     * Volatile because cancel runs on the caller's thread while the scan thread polls the flag.
     */
    private volatile boolean cancelled;
    private int fileCount;
    private int dirCount;
    private long lastReportTime = 0;

    /**
     * objList must hold Strings when ofclz is String.class, or Files when it is File.class; any
     * other class adds nothing to the pending list, but the thread is still started.
     */
    public void startScan(Handler handler, ArrayList objList, Class ofclz) {
        this.handler = handler;
        if (ofclz == String.class) {
            for (int i = 0; i < objList.size(); i++) {
                File f = new File((String) objList.get(i));
                pendingFiles.add(f);
            }
        } else if (ofclz == File.class) {
            pendingFiles.addAll(objList);
        }
        launchScanThread();
    }

    public void cancel(){
        cancelled = true;
    }

    private boolean isCancelled(){
        return cancelled;
    }

    private void launchScanThread() {
        ScanThread thread = new ScanThread();
        thread.start();
    }

    class ScanThread extends Thread {

        /**
         * Uses a queue instead of recursion, so deep trees do not grow the call stack. Each
         * subdirectory found adds one to dirCount and each regular file adds one to fileCount;
         * entries that are neither are skipped. Cancellation surfaces as an exception that run
         * catches and logs. Example: a directory holding two files and one subdirectory with one
         * file adds 1 to dirCount and 3 to fileCount here.
         */
        public void scanDirectory(File directory) throws Exception {
            if (isCancelled())
                throw new Exception("canceled by user");
            if (directory.exists() && directory.isDirectory()) {
                Queue<File> scanQueue = new LinkedList<File>();
                scanQueue.add(directory);
                while (!scanQueue.isEmpty()) {
                    if (isCancelled()) {
                        throw new Exception("canceled by user");
                    }
                    File file = scanQueue.poll();
                    if (file != null) {
                        // listFiles gives null for unreadable directories, which then add nothing.
                        File[] files = file.listFiles();
                        if (files != null) {
                            File f;
                            for (int i = 0; i < files.length; i++) {
                                f = files[i];
                                if (f.isDirectory()) {
                                    scanQueue.add(f);
                                    dirCount++;
                                } else if (f.isFile()) {
                                    fileCount++;
                                }
                            }
                        }
                    }
                    // lastReportTime starts at 0, so the first check normally passes; after that a
                    // report needs more than 300 ms of uptime since the previous one.
                    if (handler != null && !isCancelled()) {
                        long now = SystemClock.uptimeMillis();
                        // 300msec 마다 정보를 보낸다.
                        if (now - lastReportTime > 300) {
                            handler.sendMessage(handler.obtainMessage(1, dirCount, fileCount));
                            lastReportTime = now;
                        }
                    }
                }
            }
        }

        @Override
        public void run() {
            if (isCancelled())
                return;
            // The counters are reset on each run, so the reported totals cover only this scan.
            fileCount = 0;
            dirCount = 0;
            try {
                File f;
                for (File f2 : pendingFiles) {
                    if (isCancelled())
                        return;
                    f = f2;
                    // A top-level directory counts itself before its contents; any other top-level
                    // entry counts as a file without an existence check. Example: ["/a" as above,
                    // "/b.txt"] ends with dirCount 2 and fileCount 4.
                    if (f.isDirectory()) {
                        dirCount++;
                        scanDirectory(f);
                    } else {
                        fileCount++;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    if (handler != null && !isCancelled()) {
                        long now = SystemClock.uptimeMillis();
                        // 300msec 마다 정보를 보낸다.
                        if (now - lastReportTime > 300) {
                            handler.sendMessage(handler.obtainMessage(1, dirCount, fileCount));
                            lastReportTime = now;
                        }
                    }
                }
                // A cancel during the last entry skips both the final totals and the done message.
                if (isCancelled())
                    return;
                if (handler != null) {
                    // The final totals bypass the 300 ms throttle, so the receiver sees the exact
                    // counts just before what=2.
                    handler.sendMessage(handler.obtainMessage(1, dirCount, fileCount));
                    // scan done.
                    handler.sendEmptyMessage(2);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } catch (OutOfMemoryError e) {
                ErrorLogger.log(e);
            } finally {
                // Runs whether the scan finished, was cancelled or failed, so no message is sent
                // through this handler after run ends.
                handler = null;
            }
        }
    }
    
}
