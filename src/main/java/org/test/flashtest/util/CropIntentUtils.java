package org.test.flashtest.util;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Intents for the device's camera and crop apps, which write their picture to the given file.
 */
public class CropIntentUtils {
    public static final String ACTION_CROP = "com.android.camera.action.CROP";

    /**
     * Takes a photo into the given file.
     */
    public static Intent createCaptureIntent(File output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriUtil.getUriForFile(output, intent));
        return intent;
    }

    public static Intent createCropIntent(File source, File output) {
        Intent intent = new Intent(ACTION_CROP);
        return fillCropIntent(intent, FileUriUtil.getUriForFile(source, intent), output);
    }

    public static Intent createCropIntent(Uri source, File output) {
        Intent intent = new Intent(ACTION_CROP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return fillCropIntent(intent, source, output);
    }

    /**
     * A free crop of the source image, written as JPEG to the output file (not handed back as
     * data).
     */
    private static Intent fillCropIntent(Intent intent, Uri source, File output) {
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriUtil.getUriForFile(output, intent));
        intent.putExtra("outputFormat", "JPEG");
        return intent;
    }
}
