package org.nornevio.model;

/**
 * A file or folder picked for a transfer or a deletion: its path (local or remote), its type
 * (2 a file, 4 a folder, as in the file browsers' filter masks) and its size.
 */
public class FtpFileInfo {
    public static final int TYPE_FILE = 2;
    public static final int TYPE_DIRECTORY = 4;

    private final String path;
    private final int type;
    private final long size;

    public FtpFileInfo(String path, int type) {
        this(path, type, 0);
    }

    public FtpFileInfo(String path, int type, long size) {
        this.path = path;
        this.type = type;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public boolean isFile() {
        return type == TYPE_FILE;
    }

    public boolean isDirectory() {
        return type == TYPE_DIRECTORY;
    }

    public long getSize() {
        return size;
    }
}
