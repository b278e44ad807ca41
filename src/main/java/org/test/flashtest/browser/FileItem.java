/*
 * Holds one browser entry: its file, names, type codes, UI flags such as checked and highlighted,
 * and cached icon images. The first constructor derives path, name and display name from the File.
 * The second takes the type codes, hidden state and name directly and leaves path empty. release
 * drops the cached images and references so they can be collected.
 */
package org.test.flashtest.browser;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

import org.test.flashtest.util.otg.SafFile;

public class FileItem {
    public boolean checked = false;
    public String  title = "";
    public String  summary = "";
    public BitmapDrawable drawable;
    public long    size = 0;
    public String  path = "";
    public int     rank;
    public int     itemType = 0; // 1: file, 2: folder
    public int     sortKey = -1;
    public boolean hidden  = false;
    public boolean marked = false;
    public boolean expanded = false;
    public boolean highlighted = false;
    public boolean pending = false;
    public int     index = -1;
    public String  name = "";
    public String  displayName = "";
    public String  extension = "";
    public String  mimeType = "";
    public int 	   fileType = 0;
    public File file;
    public Bitmap thumbnail;
    public WeakReference<ImageView> iconRef;
    /**
     * The soft and weak references let the thumbnail and the bound icon view be reclaimed without
     * this item holding them.
     */
    public SoftReference<Bitmap> softThumbnail;

    /**
     * realfile must be non-null; the display name starts out equal to the file name.
     */
    public FileItem(File realfile) {
        this.file = realfile;
        this.path = realfile.getAbsolutePath();
        this.name = realfile.getName();
        this.displayName = name;
    }

    public FileItem(File file, int itemType, int fileType, boolean hidden, String name){
        this.file = file;
    	this.itemType = itemType;
    	this.fileType = fileType;
    	this.hidden = hidden;
        this.name = name;
        this.displayName = name;
    }

    /**
     * Clears the referents as well as the fields, and for SafFile entries also resets the parent
     * link.
     */
    public void release() {
        // force to clear reference
        if (this.file != null && this.file instanceof SafFile) {
            ((SafFile)this.file).resetParent();
        }

        this.thumbnail = null;
        if (this.softThumbnail != null)
            this.softThumbnail.clear();
        this.softThumbnail = null;

        if (this.iconRef != null)
            this.iconRef.clear();
        this.iconRef = null;

        this.drawable = null;
    }
}
