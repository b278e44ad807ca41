package org.nornevio.listing;

import java.util.Date;

/**
 * One entry of a remote directory listing. The public fields below are filled by the remote file
 * browser when it shows the entry.
 */
public class FileEntry {
    private String raw;
    private String name;
    private long size;
    private boolean directory;
    private boolean link;
    private Date modifiedDate;
    private String owner;
    private String group;
    private String protection;
    private String parentPath;

    /** Display state of the remote file browser */
    public boolean selected;
    public boolean highlighted;
    public boolean infoLoaded;
    public int entryType;
    public int typeCode;
    public int childCount;
    public String extension = "";
    public String displayName;
    public String dateText;
    public String sizeText;

    public FileEntry(String raw, String name, long size, boolean directory, Date modifiedDate) {
        this.raw = raw;
        this.name = name;
        this.size = size;
        this.directory = directory;
        this.modifiedDate = modifiedDate;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return directory;
    }

    /** A plain file: neither a directory nor a link */
    public boolean isFile() {
        return !directory && !link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setProtection(String protection) {
        this.protection = protection;
    }

    /** The remote directory that was listed to give this entry */
    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    /**
     * The entries below a directory. Listings are made one directory at a time, so an entry holds
     * no children: null.
     */
    public FileEntry[] listChildren() {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
