/*
 * Describes one zip archive entry for a listing: name, path relative to a base, directory flag,
 * sizes, formatted date and checked flag. The first constructor builds an entry with no backing
 * ZipEntry, and the second copies its fields from a ZipEntry.
 */
package org.test.flashtest.browser.dialog.entries;

import java.io.File;
import java.util.Date;
import java.util.zip.ZipEntry;

import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;

public class ZipEntryInfo {
    public boolean directory;
    public String entryName;
    public String relativePath;
    public long size;
    public long compressedSize;
    public String basePath;
    public String date;

    public boolean checked;
    public ZipEntry zipEntry;

    /**
     * Without a ZipEntry, sizes stay 0, zipEntry stays null and relativePath is the full name.
     */
    public ZipEntryInfo(boolean directory, String entryName, String basePath) {
        this.date = "";
        this.entryName = entryName;
        this.relativePath = entryName;
        this.directory = directory;
        this.basePath = basePath;
    }

    public ZipEntryInfo(ZipEntry zipEntry, String basePath) {
        this.zipEntry = zipEntry;
        this.entryName = zipEntry.getName();
        // basePath must be a prefix of the entry name no longer than it. Example: entry docs/img/
        // with base docs/ gives img/, and the next step trims it to img where the separator is
        // '/'.
        this.relativePath = entryName.substring(basePath.length());

        if (relativePath.endsWith(File.separator)) {
            relativePath = relativePath.substring(0, relativePath.length() - File.separator.length());
        }

        this.directory = zipEntry.isDirectory();
        // ZipEntry reports -1 for sizes it doesn't know.
        this.size = zipEntry.getSize();
        this.compressedSize = zipEntry.getCompressedSize();
        this.basePath = basePath;

        // If formatting fails, the error is logged and date stays null, unlike the empty string
        // set by the other constructor.
        try {
            Date d = new Date();
            d.setTime(zipEntry.getTime());
            this.date = AppSettings.dateFormat.format(d);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }
}
