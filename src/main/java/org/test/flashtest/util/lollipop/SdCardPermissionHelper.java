/*
 * Routes file operations on the removable SD card through a stored document tree grant and starts
 * LollipopFileActivity when no grant is known. Each operation first runs checkLollipopPermission,
 * which takes the tree URI from LollipopFileUtils.docTreeUri or else from the doc_tree_uri
 * preference, then hands the work to LollipopFileUtils. It also finds the SD card root, removable
 * volume UUID and label for the activity. The root path and the label are cached in public static
 * fields, set on first successful lookup and kept for the life of the process.
 */
package org.test.flashtest.util.lollipop;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;

public class SdCardPermissionHelper {
    /**
     * Cached SD card root path; empty until a lookup finds a root, so a failed search is repeated
     * on the next call.
     */
    public static String storageRoot = "";

    /**
     * Cached removable volume label; an empty value makes getRemovableVolumeLabel query the
     * volumes again.
     */
    public static String removableVolumeLabel = "";
    public static String cachedVolumeName = "";

    /**
     * A grant counts as present when a non-empty tree URI is in memory or in preferences; a stored
     * value is copied into LollipopFileUtils.docTreeUri so later calls skip the preference read.
     */
    private static boolean checkLollipopPermission(Context context) {
        String uri = LollipopFileUtils.docTreeUri;
        if (TextUtils.isEmpty(uri)) {
            uri = PreferenceStore.getString2(context, "doc_tree_uri", "");
            LollipopFileUtils.docTreeUri = uri;
        }
        return StringUtils.isNotEmpty(uri);
    }

    /**
     * Creates the directory file/relativePath through the tree and returns whether that worked.
     * Without a stored grant it starts the permission request and returns false; a failed creation
     * with a grant does not start the request.
     */
    public static boolean checkAccess(Context context, File file, String relativePath) {
        boolean permissionError = false;

        boolean result;
        if (SdCardPermissionHelper.checkLollipopPermission(context)) {
            result = LollipopFileUtils.createDirectory(context, new File(file, relativePath));
        } else {
            result = false;
            permissionError = true;
        }
        if (permissionError) {
            launchPermissionRequest(context, file);
        }

        return result;
    }

    /**
     * Tries to create the directory itself, without checking for a stored grant or starting a
     * request; any exception is logged and read as no access.
     */
    public static boolean hasAccess(Context context, File file) {
        boolean exists = false;
        try {
            exists = LollipopFileUtils.createDirectory(context, file);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return exists;
    }

    /**
     * permissionError starts true and is cleared only when the directory is writable or the
     * writability check throws. Without a grant, or with a grant for a directory that is not
     * writable, the request is started and false returned; otherwise the rename result is
     * returned.
     */
    public static boolean renameIfPermitted(Context context, File file, String oldFileName, String newFileName) {
        boolean permissionError = true;

        boolean result = false;
        if (SdCardPermissionHelper.checkLollipopPermission(context)) {
            try {
                if (LollipopFileUtils.isDirWritable(context, file)) {
                    permissionError = false;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
                permissionError = false;
            }
            if (!permissionError) {
                result = LollipopFileUtils.renameFile(context, file, oldFileName, newFileName);
            }
        }
        if (permissionError) {
            launchPermissionRequest(context, file);
        }

        return result;
    }

    /**
     * Deletes file/relativePath through the tree and returns the delete result. Without a stored
     * grant it starts the permission request and throws an IOException with the localized write
     * permission message.
     */
    public static boolean checkWritable(Context context, File file, String relativePath) throws IOException {
        boolean permissionError = false;

        boolean result;
        if (SdCardPermissionHelper.checkLollipopPermission(context)) {
            result = LollipopFileUtils.deleteFile(context, new File(file, relativePath));
        } else {
            result = false;
            permissionError = true;
        }
        if (permissionError) {
            launchPermissionRequest(context, file);
            throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
        }

        return result;
    }

    /**
     * Opens the stream in overwrite mode.
     */
    public static OutputStream openOutputStream(Context context, File file, String relativePath) throws IOException {
        return createOutputStream(context, file, relativePath, false);
    }

    /**
     * Opens file/relativePath for writing through the tree, appending when asked; without a grant
     * it starts the permission request and throws an IOException instead of returning null.
     */
    public static OutputStream createOutputStream(Context context, File file, String relativePath, boolean append) throws IOException {
        if (SdCardPermissionHelper.checkLollipopPermission(context)) {
            OutputStream outputStream = LollipopFileUtils.openOutputStreamMode(context, new File(file, relativePath), append);
            return outputStream;
        } else {
            launchPermissionRequest(context, file);
            throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
        }
    }


    /**
     * Lazy lookup of the SD card root; an empty result is not cached, so each call retries until a
     * root is found.
     */
    public static String getSdCardRoot(Context context) {
        if (TextUtils.isEmpty(storageRoot)) {
            storageRoot = findExternalRoot(context);
        }
        return storageRoot;
    }

    /**
     * A path is inside the SD card only when a root is known and isPathWithin accepts it; with no
     * root the answer is always false.
     */
    public static boolean hasAccessToPath(Context context, String path) {
        storageRoot = SdCardPermissionHelper.getSdCardRoot(context);
        boolean authorized = TextUtils.isEmpty(storageRoot)
                ? false
                : isPathWithin(storageRoot, path);
        return authorized;
    }

    /**
     * On Nougat and later returns the UUID of the first removable volume listed; returns null
     * below Nougat, when no removable volume is present or on error, and the platform may itself
     * return null for a volume.
     */
    public static String getRemovableUuid(Context context) {
        try {
            StorageManager storageman = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                List<StorageVolume> volumes = storageman.getStorageVolumes();
                for (StorageVolume volume : volumes) {
                    if (volume.isRemovable()) {
                        String uuid = volume.getUuid();
                        return uuid;
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return null;
    }


    /**
     * Derives the SD root from the app-specific external directories, for example
     * "/storage/ABCD-1234/Android/data/<package>/files" gives "/storage/ABCD-1234". The first such
     * prefix that differs from the primary external storage path wins; entries that are null,
     * empty or lack the anchor are skipped, and no match or an error yields "".
     */
    private static String findExternalRoot(Context context) {
        String appPackage = context.getPackageName();
        String internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        try {
            File[] externalFilesDirs = (File[]) Context.class.getMethod("getExternalFilesDirs", String.class).invoke(context, (String) null);
            if (externalFilesDirs != null && externalFilesDirs.length > 0) {
                // search a directory on non-emulated external storage
                String anchor = "/Android/data/" + appPackage;
                for (int i = 0; i < externalFilesDirs.length; i++) {
                    if (externalFilesDirs[i] == null) {
                        continue;
                    }

                    String path = externalFilesDirs[i].getAbsolutePath();
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }

                    int pos = path.indexOf(anchor);
                    // pos > 0 requires some root text before the anchor, and the primary storage
                    // root is excluded so only a secondary volume can be returned.
                    if (pos > 0) {
                        String nonEmulatedroot = path.substring(0, pos);
                        if (!nonEmulatedroot.equals(internalPath)) {
                            return nonEmulatedroot;
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        return "";
    }

    /**
     * Checks containment by string prefix, first on the raw paths and then on canonical paths,
     * which resolves symbolic links; if canonicalization throws, absolute paths are compared
     * instead. For root "/storage/ABCD-1234", "/storage/ABCD-1234/Music" passes on the raw prefix.
     */
    private static boolean isPathWithin(String pathAncestor, String pathToCheck) {
        File ancestor = new File(pathAncestor);
        File pathToCheckFile = new File(pathToCheck);
        try {
            if (pathToCheck.startsWith(pathAncestor)) {
                return true;
            }

            String canonicalPathAncestor = ancestor.getCanonicalPath();
            String canonicalPathDescendant = pathToCheckFile.getCanonicalPath();
            if (canonicalPathDescendant.startsWith(canonicalPathAncestor)) {
                return true;
            }

        } catch (Exception e) {
            ErrorLogger.logException(e);
            try {
                String absPathAncestor = ancestor.getAbsolutePath();
                String absPathDescendant = pathToCheckFile.getAbsolutePath();
                if (absPathDescendant.startsWith(absPathAncestor)) {
                    return true;
                }
            } catch (Exception e1) {
                ErrorLogger.logException(e1);
            }
        }

        return false;
    }


    /**
     * Opens LollipopFileActivity with the file as its "file" extra when one is given. Starting an
     * activity from a non-activity context raises AndroidRuntimeException, so the start is
     * repeated with FLAG_ACTIVITY_NEW_TASK.
     */
    public static void launchPermissionRequest(Context context, File file) {
        Intent intent = new Intent(context, LollipopFileActivity.class);
        try {
            if (file != null)
                intent.putExtra("file", file);
            context.startActivity(intent);
        } catch (AndroidRuntimeException e) {
            ErrorLogger.logException(e);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Returns the cached label if set. Otherwise, on Honeycomb and later, it reads the volume list
     * by reflection and keeps the label of a mounted or read-only non-primary removable volume
     * whose path does not contain "usb" in any case. The loop does not stop, so the last match
     * wins; with no match the cached empty label is returned, and on error or below Honeycomb the
     * result is null.
     */
    public static String getRemovableVolumeLabel(Context context) {
        String result = null;
        if (!TextUtils.isEmpty(removableVolumeLabel)) {
            result = removableVolumeLabel;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                Object[] storageVolumes = (Object[]) sm.getClass().getMethod("getVolumeList").invoke(sm);
                for (Object volume : storageVolumes) {
                    boolean isRemovable = (Boolean) volume.getClass().getMethod("isRemovable").invoke(volume);
                    String volumeName = (String) volume.getClass().getMethod("getUserLabel").invoke(volume);
                    String volumeState = (String) volume.getClass().getMethod("getState").invoke(volume);

                    // an unknown state is accepted as well
                    boolean accept = TextUtils.isEmpty(volumeState)
                            || Environment.MEDIA_MOUNTED.equals(volumeState)
                            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(volumeState);
                    if (accept && !(Boolean) volume.getClass().getMethod("isPrimary").invoke(volume) && isRemovable) {
                        String volumePath = (String) volume.getClass().getMethod("getPath").invoke(volume);
                        if (!TextUtils.isEmpty(volumePath) && !volumePath.toLowerCase().contains("usb")) {
                            removableVolumeLabel = volumeName;
                        }
                    }
                }
                result = removableVolumeLabel;
            } catch (NoSuchMethodException e) {
                ErrorLogger.logException(e);
            } catch (IllegalAccessException e) {
                ErrorLogger.logException(e);
            } catch (InvocationTargetException e) {
                ErrorLogger.logException(e);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
        return result;
    }


}
