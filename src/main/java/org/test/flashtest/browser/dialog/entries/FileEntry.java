/*
 * Holds one row of a file or archive listing: its full path, its path relative to a base, its
 * directory and checked flags, and metadata such as size, dates, counts and archive offsets.
 * setPath normalizes separators to '/' and resets relativePath to the full path, and setBasePath
 * then trims the base prefix. Callers therefore need to set the path before the base.
 */
package org.test.flashtest.browser.dialog.entries;

import java.io.File;
import java.util.Date;

public class FileEntry {
    public String path = "";
    public String relativePath = "";
    public boolean directory;
    public boolean checked;
    private String basePath;

    public String summary = "";
    public String label = "";
    public Date date;
    public long size;
    public int rank = -1;
    public long lastModified;
    public long lastAccessed;
    public int fileCount;
    public boolean hidden = false;

    public long totalSize;
    public long usedSize;


    public long offset;
    public long compressedSize;
    public long crc;
    public boolean marked;


    public FileEntry() {

    }

    public FileEntry(boolean directory, String path, String basePath) {
        this.path = path;
        this.relativePath = path;
        this.directory = directory;
        this.basePath = basePath;
    }


    /**
     * basePath must be a prefix of path no longer than it, or substring throws. Example, with '/'
     * as separator: path a/b/ and base a/ give b/, trimmed to b, and directory becomes true.
     */
    public void setBasePath(String basePath) {
        this.basePath = basePath;
        relativePath = path.substring(basePath.length());
        if (relativePath.endsWith(File.separator)) {
            relativePath = relativePath.substring(0, relativePath.length() - File.separator.length());
        }

        if (path.endsWith("/")) {
            directory = true;
        } else {
            directory = false;
        }

    }

    public void setPath(String path) {
        // Backslashes become '/' so that the '/' suffix checks in setBasePath and isDirectory work
        // on Windows-style paths.
        this.path = path.replace('\\', '/');
        this.relativePath = this.path;
    }

    public String getPath() {
        return path;
    }

    public String getBasePath() {
        return basePath;
    }

    /**
     * Reads the trailing '/' of path, not the directory field, so the two can differ after the
     * constructor.
     */
    public boolean isDirectory() {
        return path.endsWith("/");
    }

    /**
     * Only non-directory entries other than "." and ".." can be selected.
     */
    public boolean isSelectable() {
        boolean selectable = directory;
        if (selectable) {
            return false;
        }
        selectable = ("..".equals(path) || ".".equals(path));
        if (selectable) {
            return false;
        }
        return true;
    }
}
