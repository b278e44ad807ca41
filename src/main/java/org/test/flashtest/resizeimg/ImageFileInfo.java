/*
 * Holds an image file together with its EXIF orientation, turned into a rotation in degrees, and a
 * file-type code used to choose a MIME type. load runs from the constructor and from reload. It
 * sets the file and the type code first, so both are filled in even for a missing file, while
 * orientation and rotation then keep their previous values.
 */
package org.test.flashtest.resizeimg;

import android.media.ExifInterface;

import java.io.File;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;

public class ImageFileInfo {
    public File file = null;
    /**
     * Stays UNDEFINED, and rotation stays 0, when the file is missing or the EXIF read throws on
     * the first load.
     */
    public int orientation = ExifInterface.ORIENTATION_UNDEFINED;
    public int rotation = 0;
    private int fileType = 0;

    public ImageFileInfo(File image) {
        load(image);
    }

    public void reload() {
        if(file != null) {
            load(file);
        }
    }

    private void load(File img) {
        file = img;
        fileType = FileUtils2.getFileTypeCodeOfFile(img);

        if(!file.exists() || !file.isFile()) {
            return;
        }

        try {
            ExifInterface exif = new ExifInterface(img.getAbsolutePath());
            // When the tag is absent this is -1, and that value is stored as is.
            int orien = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            orientation = orien;
            // Any other orientation value, including normal, the flip variants and -1, leaves the
            // rotation at 0.
            rotation = 0;
            switch (orien) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }

        } catch(Exception e) {
            ErrorLogger.logError(e);
        }
    }

    public String getMimeType() {
        // A type code not listed below keeps this JPEG default.
        String mime = "image/jpeg";	// mime type to use by default
        if (fileType == 17) {
            mime = "image/jpeg";
        } else if (fileType == 18) {
            mime = "image/png";
        } else if (fileType == 19) {
            mime = "image/bmp";
        } else if (fileType == 16) {
            mime = "image/gif";
        } else if (fileType == 20) {
            mime = "image/tiff";
        } else if (fileType == 21) {
            mime = "image/svg+xml";
        }

        return mime;
    }

    public int getFileType() {
        return fileType;
    }
}
