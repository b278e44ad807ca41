/*
 * Mutable holder for one shortcut entry that ShortCutAdapter shows. sizeText starts null and is
 * filled later by the adapter's size thread for storage types.
 */
package org.test.flashtest.browser.copy;

import java.io.File;

public class ShortcutItem {
    public StorageType storageType;
    public String name;
    public String path;
    public int iconResId;
    public String sizeText;
    /**
     * Only the second constructor sets it; otherwise it stays null.
     */
    public File file;

    public ShortcutItem(StorageType storageType, String name, String path, int iconResId) {
        this.storageType = storageType;
        this.name = name;
        this.path = path;
        this.iconResId = iconResId;
    }

    public ShortcutItem(StorageType storageType, String name, String path, int iconResId, File file) {
        this.storageType = storageType;
        this.name = name;
        this.path = path;
        this.iconResId = iconResId;
        this.file = file;
    }

    /**
     * In ShortCutAdapter, only INNER_STORAGE, EXTERNAL_STORAGE and OTG_STORAGE get a size text.
     */
    public enum StorageType {
        INNER_STORAGE,
        EXTERNAL_STORAGE,
        OTG_STORAGE,
        SYSTEM_ROOT,
        START_FOLDER,
        NORMAL_FOLDER,
        SEARCH_FOLDER
    }

}
