/*
 * A file paired with its size and a list of image items. Each entry is marked COMPLETED when it is
 * built, and entries sort by size in ascending order.
 */
package org.dalvero.astrotheme.model;

import java.io.File;
import java.util.List;

import org.dalvero.astrotheme.state.StatusHolder;
import org.test.flashtest.settings.ImageItem;

public class FileEntry extends StatusHolder implements Comparable {
    public File file;
    public long size;
    public List<ImageItem> files;

    public FileEntry(File file, long size,List<ImageItem> files){
        this.file = file;
        this.size = size;
        this.files = files;
        this.state = StatusHolder.TaskState.COMPLETED;
    }

    public int compareBySize(FileEntry fe){
        // Example: sizes 10 and 20 give -1. Comparing the values rather than subtracting them
        // keeps the sign right for any long values.
        return (this.size > fe.size)? 1:(this.size < fe.size)? - 1 : 0;
    }

    @Override
    public int compareTo(Object another) {
        // A non-FileEntry argument throws ClassCastException, and a null argument throws
        // NullPointerException in compareBySize.
        FileEntry fe = (FileEntry)another;

        return this.compareBySize(fe);
    }
}
