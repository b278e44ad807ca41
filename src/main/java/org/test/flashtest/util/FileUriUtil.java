package org.test.flashtest.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

import org.test.flashtest.ImageViewerApp;

/**
 * utility for {@link FileProvider#getUriForFile} in support libraries
 */
public class FileUriUtil {
    /**
     * Must match the authority declared for the FileProvider in the manifest.
     */
    public static String authority = "org.dalvero.zippertools.provider";

    /**
     * util method for FileProvider.getUriForFile().
     * set {@link ImageViewerApp#deathOnFileUriDisabled} to true to disable the use of FileProvider
     */
    public static Uri getUriForFile(File file, Intent intent) {
        if (file==null) {
            throw new NullPointerException("file");
        }
        Uri uri;
        // A content Uri gets read and write grants on the intent. A file Uri gets only a read
        // grant.
        if (useFileProvider()) {
            if (intent!=null) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            uri = FileProvider.getUriForFile(ImageViewerApp.getInstance(), authority, file);
        } else {
            if (intent!=null) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * check it possible to use FileProvider
     */
    public static boolean useFileProvider() {
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.N && !ImageViewerApp.getInstance().deathOnFileUriDisabled;
    }
}
