/*
 * Holds one row of a transfer list, either a file entry with sizes, progress and flags, or a
 * titled header entry. The path constructor sets type 1, sets index to -1 and seeds paths with its
 * own path. The index/title constructor sets type 0 and leaves path, file and the sizes unset,
 * with an empty paths set. Every field is public and is read or updated directly by other code.
 * For example, the receive list reads timestamp, file, finished, progress and paths.
 */
package com.renvanix.serverfrag;

import com.renvanix.message.OutgoingPacket;

import java.io.File;
import java.util.HashSet;

public class TransferFile {
    /** file path */
    public String path;
    /** file paths offered when opening */
    public HashSet<String> paths;
    /** file size */
    public long totalBytes;
    /** transferred size */
    public long transferredBytes;
    /** timestamp, also used to detect duplicates */
    public long timestamp;
    /** progress */
    public int progress;
    /** file */
    public File file;
    public int attempts;
    /** retry count */
    public int retryCount;
    public boolean checked;
    /** file state */
    public int state;
    /** ui type: 0 for a titled entry, 1 for a file */
    public int type;
    public int index;
    public String title;
    public boolean finished;
    public boolean cancelled;
    public OutgoingPacket task;

    public TransferFile(String path, long totalBytes, long transferredBytes, int progress, long timestamp) {
        this.path = path;
        this.totalBytes = totalBytes;
        this.transferredBytes = transferredBytes;
        this.progress = progress;
        this.timestamp = timestamp;
        // file is built from path only here, so assigning path later does not update it.
        this.file = new File(path);
        this.type = 1;
        this.index = -1;
        this.finished = false;
        this.checked = false;
        this.cancelled = false;
        this.task = null;
        this.retryCount = 0;
        this.attempts = 0;
        this.state = 0;
        // paths begins holding this entry's own path, so a file entry's open dialog lists at least
        // that path unless it is removed.
        this.paths = new HashSet<>();
        this.paths.add(path);
    }


    public TransferFile(int index, String title) {
        this.index = index;
        this.title = title;
        this.type = 0;
        this.finished = false;
        this.checked = false;
        this.cancelled = false;
        this.task = null;
        this.paths = new HashSet<>();
    }
}
