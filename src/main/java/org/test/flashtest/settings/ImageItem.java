/*
 * Plain data holder for one image entry: bitmap references, names and file locations, plus list
 * and UI state flags. The no-argument constructor sets the text fields to empty strings; the
 * others set the bitmap, cache file, name and path, and mark the item ready. update moves an item
 * to another file and position.
 */
package org.test.flashtest.settings;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.lang.ref.SoftReference;

public class ImageItem {
    /**
     * The garbage collector may clear a soft reference under memory pressure, so get() can return
     * null.
     */
    public SoftReference<Bitmap> softBitmap;
    public Bitmap bitmap;
    public BitmapDrawable drawable;
    public String label;
    public int position = 0;
    public int itemIndex;
    public String name;
    public String path;
    public File file;
    public File cacheFile;
    public String key;
    public boolean selected = false;

    public String title;
    public String summary;
    public boolean loaded = false;
    public int index = -1;
    public boolean hidden = false;
    public int order = -1;
    public int count = 0;

    public boolean ready;

    public String type;

    /**
     * ready stays false, and title, summary and file stay null.
     */
    public ImageItem() {
        label = "";
        name = "";
        path = "";
        cacheFile = null;
        type = "";
        bitmap = null;
        drawable = null;
        key = "";
    }

    /**
     * The only constructor that sets itemIndex; the others leave it at 0.
     */
    public ImageItem (Bitmap bitmap, File cacheFile, String name, String path, int itemIndex, String key) {
        this.cacheFile = cacheFile;
        this.bitmap = bitmap;
        this.name = name;
        this.path = path;
        this.itemIndex = itemIndex;
        this.key = key;
        this.ready = true;
        this.label = "";
    }

    public ImageItem (Bitmap bitmap, File cacheFile, String name, String path, String key) {
        this.cacheFile = cacheFile;
        this.bitmap = bitmap;
        this.name = name;
        this.path = path;
        this.key = key;
        this.ready = true;
        this.label = "";
    }

    /**
     * key stays null here, unlike the no-argument constructor, which sets it to "".
     */
    public ImageItem (Bitmap bitmap, File cacheFile, String name, String path, boolean ready) {
        this.cacheFile = cacheFile;
        this.bitmap = bitmap;
        this.name = name;
        this.path = path;
        this.ready = ready;
        this.label = "";
    }
    /**
     * The bitmap, drawable, key and ready flag are left unchanged, so a reused item shows its old
     * bitmap until a new one is assigned.
     */
    public void update(File cacheFile, String name, String path, int position) {
        this.cacheFile = cacheFile;
        this.name = name;
        this.path = path;
        this.position = position;
    }
}
