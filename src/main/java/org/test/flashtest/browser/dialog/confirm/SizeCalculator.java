/*
 * Worker thread that walks a group of selected folders breadth-first, totalling file bytes, file
 * count and subfolder count for each one, and reports every result to its DeleteConfirmDialog
 * through updateEntry and onFolderRead. It stops when cancel is called, when the dialog has been
 * collected or when the dialog reports itself cancelled, by throwing out of calculateSize.
 */
package org.test.flashtest.browser.dialog.confirm;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.test.flashtest.util.ErrorLogger;

public class SizeCalculator extends Thread {
    WeakReference<DeleteConfirmDialog> ownerRef;
    private volatile boolean cancelled;
    private File currentFile;
    private ArrayList<File> roots;
    /**
     * Running totals for the current root, reset for each root and raised as calculateSize walks
     * it.
     */
    long totalSize;
    int fileCount, dirCount;

    public SizeCalculator(DeleteConfirmDialog owner, ArrayList<File> roots) {
        this.ownerRef = new WeakReference<DeleteConfirmDialog>(owner);
        this.roots = roots;
        this.cancelled = false;
        // 4 is one step below Thread.NORM_PRIORITY (5).
        setPriority(4);
    }

    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Also latches cancelled when the dialog is gone or cancelled, so later checks return at once.
     */
    private boolean shouldStop() {
        if(cancelled) {
            return true;
        } else {
            DeleteConfirmDialog owner = ownerRef != null ? ownerRef.get() : null;
            if(owner == null || owner.isCancelled2()) {
                cancelled = true;
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void run() {
        if(shouldStop())
            return;
        try {
            for(int i = 0; i < roots.size(); i++) {
                currentFile = roots.get(i);
                totalSize = 0;
                fileCount = 0;
                dirCount = 0;
                totalSize = calculateSize(currentFile);
                if(shouldStop())
                    return;
                // Final totals are posted before onFolderRead counts the folder as done; a root
                // whose walk was cancelled is never counted.
                ownerRef.get().updateEntry(currentFile, fileCount, dirCount, totalSize);
                ownerRef.get().onFolderRead(currentFile);
            }
        } catch(Exception e) {
            ErrorLogger.log(e);
        } catch(OutOfMemoryError e) {
            ErrorLogger.log(e);
        }
        try {
            roots = null;
            currentFile = null;
            if(ownerRef.get() != null) {
                ownerRef.clear();
            }
            ownerRef = null;
        } catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    public long calculateSize(File targetFile) throws Exception {
        if(shouldStop())
            throw new Exception("canceled by user");
        // Missing paths and plain files give 0. Example: a root holding a 10-byte file and a
        // subfolder with a 5-byte file ends at 15 bytes, 2 files and 1 folder; the root itself is
        // not in dirCount.
        if(targetFile.exists() && targetFile.isDirectory()) {
            long totalSize = 0;
            Queue<File> fileQueue = new LinkedList<File>();
            fileQueue.add(targetFile);

            while(!fileQueue.isEmpty()) {
                if(shouldStop())
                    throw new Exception("canceled by user");
                File currentFolder = fileQueue.poll();
                if(currentFolder != null) {
                    // listFiles returns null on an I/O error or when the folder cannot be read;
                    // such folders add nothing.
                    File[] files = currentFolder.listFiles();
                    if(files != null) {
                        for(File file : files) {
                            if(file.isDirectory()) {
                                fileQueue.add(file);
                                dirCount++;
                            } else if(file.isFile()) {
                                fileCount++;
                                totalSize += file.length();
                            }
                        }
                    }
                }
                if(shouldStop())
                    throw new Exception("canceled by user");
                ownerRef.get().updateEntry(currentFolder, fileCount, dirCount, totalSize);
            }
            return totalSize;

        }

        return 0;
    }

}
