/*
 * Describes one storage volume by type, name, path and label, all of which the only constructor
 * sets.
 */
package org.test.flashtest.settings;

public class StorageLocation {
    public String name;

    public String path;
    public String label;

    public StorageType type;

    public enum StorageType {
        INNER_STORAGE,
        EXTERNAL_STORAGE,
        OTG_STORAGE,
        OTG_STORAGE_POPUP,
    }

    public StorageLocation(StorageType type, String name, String path, String label) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.label = label;
    }
}
