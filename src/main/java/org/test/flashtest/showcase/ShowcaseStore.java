package org.test.flashtest.showcase;

import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.util.ErrorLogger;

import java.io.File;

/**
 * Remembers that the image viewer's tutorial was stopped: the marker file .imageViewTutorial in
 * StoragePaths.checkDir, which the image viewer checks before it shows the tutorial again.
 */
public class ShowcaseStore {

    public static final String IMAGE_VIEW_MARKER = ".imageViewTutorial";

    public static void markShowcaseSeen() {
        try {
            File dir = new File(StoragePaths.checkDir);
            if (dir.isDirectory() || dir.mkdirs()) {
                new File(dir, IMAGE_VIEW_MARKER).createNewFile();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
}
