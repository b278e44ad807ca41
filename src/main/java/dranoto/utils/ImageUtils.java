/*
 * Turns a uri into a file path by scheme: file uris give their path, and content uris are resolved
 * through queryData, which reads the _data column of the first row a query returns. Document uris
 * of three providers are first mapped to the row that holds the file. The primary external storage
 * volume is mapped by path, downloads by numeric id or a raw: path, and media documents by type
 * and id in the matching media store table. queryFileInfo runs a separate query for all columns of
 * a uri.
 */
package dranoto.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the file behind a content or file uri (media store rows, the documents of the external
 * storage, downloads and media providers), and reads a uri's columns.
 */
public class ImageUtils {

    /**
     * The path of the file behind uri, or null where no file can be found.
     *
     * @throws IllegalArgumentException where the provider of a content uri has no file column (_data)
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        // DocumentsContract exists from KITKAT on; on older systems content uris go straight to
        // queryData.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Limit 2 keeps any colons in the path part; e.g. "primary:DCIM/a.gif" becomes the
                // external storage directory plus "/DCIM/a.gif".
                String[] split = docId.split(":", 2);
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + (split.length > 1 ? "/" + split[1] : "");
                }
                // Volumes other than primary give null.
                return null;
            }
            if ("com.android.providers.downloads.documents".equals(authority)) {
                // A raw: id already carries the file's path after the prefix.
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                try {
                    // Other ids are numeric rows of the public downloads table; a non-numeric id
                    // gives null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return queryData(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if ("com.android.providers.media.documents".equals(authority)) {
                String[] split = docId.split(":", 2);
                Uri contentUri;
                // The type before the colon picks the media store table and the part after it is
                // the row's _id; e.g. "image:42" queries the images table for _id 42.
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Files.getContentUri("external");
                }
                return queryData(context, contentUri, "_id=?", new String[]{split.length > 1 ? split[1] : ""});
            }
        }
        // Any other content uri, document or not, is asked for its _data column directly.
        return queryData(context, uri, null, null);
    }

    /** Same as getFilePathFromUri. */
    public static String getFilePath(Context context, Uri uri) {
        return getFilePathFromUri(context, uri);
    }

    private static String queryData(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Only the _data column is asked for; a null cursor or an empty result gives null
            // below.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                // An empty path counts as none.
                return TextUtils.isEmpty(path) ? null : path;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The columns of the first row that uri gives (display name, size ...), by column name: Long
     * for integers, Double, String or byte[]. Empty when the query finds nothing.
     */
    public static Map<String, Object> queryFileInfo(Context context, Uri uri, String selection, String[] selectionArgs) {
        Map<String, Object> map = new HashMap<String, Object>();
        Cursor cursor = null;
        try {
            // A null projection asks for every column the provider offers.
            cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i);
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            map.put(name, cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            map.put(name, cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            map.put(name, cursor.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            map.put(name, cursor.getBlob(i));
                            break;
                        default:
                            // A NULL column keeps its name, with a null value.
                            map.put(name, null);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // nothing found
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // After an exception the map holds only the columns read before it, and it is empty if the
        // query itself failed.
        return map;
    }
}
