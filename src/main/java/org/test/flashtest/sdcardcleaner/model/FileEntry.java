/*
 * Mutable record for one scanned file, holding selection, kind, state, match count and display
 * strings beside the File.
 */
package org.test.flashtest.sdcardcleaner.model;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.util.Date;

import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;

public class FileEntry {

    public FileEntry(File file) {
        this.file = file;
        this.matchCount = 0;
        try {
            // File.lastModified returns 0 for a missing file, which formats as the epoch date; if
            // formatting throws, the error is logged and dateText stays null.
            dateText = AppSettings.dateFormat.format(new Date(file.lastModified()));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        extra = "";
        label = "";
    }

    public File file;
    public boolean selected;
    public int kind;
    public ApplicationInfo appInfo;
    public int matchCount;
    public String dateText;
    public int state;
    public String extra;
    public String label;
}
