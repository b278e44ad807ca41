/*
 * Wraps one SMB file, folder or share for a browser list, copying name, URL, size, rights and
 * parent path once at build time. It is built either from a live SmbFile or from a URL,
 * credentials and a path, and both forms end with path and rootPath holding the display segment.
 * Equality and hashing use only url, so items with the same trimmed URL collapse in sets and
 * lookups.
 */
package org.test.flashtest.browser.smb.account;

import jcifs.smb.SmbFile;
import jcifs.smb.NtlmPasswordAuthentication;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;

import org.test.flashtest.util.ErrorLogger;

public class SmbFileItem implements Cloneable {
    public String label = "";
    public String note = "";
    public String url = "";
    public String path = "";
    public long fileSize;
    public String rootPath = "";
    public String extra = "";
    public String extraInfo = "";
    public int flags = 0;
    public int kind = 0;
    public SmbFile smbFile;

    public boolean isRoot = false;
    public boolean selected = false;
    public boolean checked = false;
    public boolean expanded = false;
    public boolean loading = false;
    public boolean failed = false;
    public boolean readable = true;
    public boolean writable = true;
    public boolean hidden = false;
    public String server = "";
    public boolean isWorkgroup = false;
    public int dbId = -1;
    public String auth = "";

    public int index = -1;
    /** Entries in a folder; -1 until counted. */
    public int folderCount = -1;

    public BitmapDrawable iconDrawable;
    public WeakReference<ImageView> iconView;
    public Bitmap thumbnail;

    public String parentPath;
    public long lastModified;
    public int hash;

    public SmbFileItem(SmbFile f) {
        smbFile = f;
        url = f.getPath();
        path = f.getName();

        // A folder name from jcifs ends in '/', so "docs/" becomes "docs".
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        rootPath = path;

        kind = 1;
        boolean isDir = false;
        // If the directory check throws, the item stays a file (kind 1).
        try {
            if (f.isDirectory()) {
                isDir = true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // kind is 2 for a directory and 1 otherwise; directories also get isWorkgroup set.
        if (isDir) {
            kind = 2;
            isWorkgroup = true;
        } else {
            kind = 1;
        }

        parentPath = f.getParent();
        try {
            fileSize = f.length();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // One try covers all five reads, so the first failure leaves the rest at their defaults
        // (readable and writable true, hidden false, hash 0).
        try {
            readable = f.canRead();
            writable = f.canWrite();
            hidden = f.isHidden();

            server = f.getServer();

            hash = f.hashCode();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        if (url.length() > 1 && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        if (parentPath.length() > 1 && parentPath.endsWith("/")) {
            parentPath = parentPath.substring(0, parentPath.length() - 1);
        }
    }

    public SmbFileItem(NtlmPasswordAuthentication auth, String url, int kind, int flags, boolean isRoot, String path, String rootPath) throws MalformedURLException {
        // jcifs expects a trailing '/' on a URL that names a folder or share.
        if (!url.endsWith("/")) {
            url += "/";
        }
        smbFile = new SmbFile(url, auth);

        this.kind = kind;
        this.flags = flags;
        this.isRoot = isRoot;
        this.url = path;
        if (!isRoot) {
            try {
                if (path.length() > 0) {
                    // s ends the segment before any trailing '/'. For "a/b/c/", s is 5 and the
                    // scan finds '/' at index 3, so path is "c" and parentPath is "a/b". With no
                    // '/' at all, path stays empty and is filled below.
                    int s = path.length();

                    if (path.endsWith("/")) {
                        s = path.length() - 1;
                    }

                    // Split into the last path segment and its parent
                    for (int i = s - 1; i >= 0; i--) {
                        if (path.charAt(i) == '/') {
                            this.path = path.substring(i + 1, s);
                            parentPath = path.substring(0, i);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        // A non-empty rootPath argument overrides the computed segment; the six-argument
        // constructor passes "", so there it never does.
        if (!TextUtils.isEmpty(rootPath)) {
            this.path = rootPath;
        }

        if (TextUtils.isEmpty(this.path)) {
            this.path = path;
        }
        this.rootPath = this.path;
        isWorkgroup = true;
    }

    public SmbFileItem(NtlmPasswordAuthentication auth, String url, int kind, int flags, boolean isRoot, String path) throws MalformedURLException {
        this(auth, url, kind, flags, isRoot, path, "");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SmbFileItem)) {
            return false;
        }
        return this.url.equals(((SmbFileItem) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public Object clone() {
        Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException e) {
            ErrorLogger.log(e);
        }
        return obj;
    }

}
