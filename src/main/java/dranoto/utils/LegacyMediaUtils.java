package dranoto.utils;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Finds the file of an image of the media store by its row id.
 */
public class LegacyMediaUtils {

    /** The path of the image with this id, or "" where the media store has none. */
    public static String resolvePath(Context context, String imageId) {
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
        String path = ImageUtils.getFilePathFromUri(context, uri);
        return path == null ? "" : path;
    }
}
