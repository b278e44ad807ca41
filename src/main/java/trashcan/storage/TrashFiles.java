/*
 * Static storage helpers for the trash code: mapping paths between the legacy and current external
 * storage roots, summing sizes of file trees, checking free space, testing for media types by
 * extension, and removing directory trees that hold no files. The roots and emulation flag are
 * read once in the static initializer and shared by normalizePath and getStorageSafePath.
 */
package trashcan.storage;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;

import trashcan.exception.SimpleTrashException;
import trashcan.recyclebin.StorageUtils;

public class TrashFiles {
    private static final String TAG = TrashFiles.class.getSimpleName();

    /**
     * Both roots are set only on API levels above 16 and stay null otherwise; legacyExternalRoot
     * is also null when reflection finds no legacy directory.
     */
    public static String externalRoot;
    public static String legacyExternalRoot;
    public static boolean emulatedStorage = true;

    static {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            externalRoot = Environment.getExternalStorageDirectory().toString();
            Object legacyDir = Reflection.getLegacyExternalStorageDir();
            legacyExternalRoot = legacyDir != null ? legacyDir.toString() : null;
        }
        emulatedStorage = Environment.isExternalStorageEmulated();
    }

    /**
     * calculate a file/directory used size
     */
    public static long calculateSize(File file, boolean isExcludePhysicalSize) {
        long totalSize;
        // A plain file counts its own length, or 0 when physical size is excluded.
        if (file.isFile()) {
            totalSize = isExcludePhysicalSize ? 0 : file.length();
        } else {
            totalSize = 0;
            LinkedList<File> que = new LinkedList<>();
            que.add(file);
            while (que.size() > 0) {
                File f = que.removeFirst();
                // Each directory's own length is added even when physical size is excluded, so in
                // that mode the result sums only directory entries.
                totalSize += f.length();
                // An unlistable directory returns null and adds only its own length.
                File[] files = f.listFiles();
                if (files != null && files.length > 0) {
                    for (File child : files) {
                        if (child.isFile()) {
                            totalSize += isExcludePhysicalSize ? 0 : child.length();
                        } else if (child.isDirectory()) {
                            que.add(child);
                        }
                    }
                }
            }
        }
        return totalSize;
    }

    /**
     * Maps a path under the legacy external storage root onto
     * the current external storage root, if storage is emulated.
     */
    public static String normalizePath(String path) {
        // Applies only on emulated storage with a known legacy root. For example, with legacy root
        // /L and external root /E, /L/DCIM/a.jpg becomes /E/DCIM/a.jpg and /L itself becomes /E.
        if (emulatedStorage && legacyExternalRoot != null && path.startsWith(legacyExternalRoot)) {
            int pathLength = path.length();
            int rootLength = legacyExternalRoot.length();
            if (pathLength == rootLength) {
                path = externalRoot;
            } else {
                path = externalRoot + path.substring(rootLength);
            }
        }
        return path;
    }

    /**
     * normalize a file path
     * @return normalized file path
     * @throws IOException
     */
    public static String normalizeFile(File file) throws IOException {
        String path = file.getCanonicalPath();
        return normalizePath(path);
    }

    /**
     * return a storage absolute path
     * @param file the file instance that you want to resolve the
     * absolute path
     * @return a storage absolute path
     * <li> on API > 16 the canonical path is normalized </li>
     * <li> on API <= 16 the normal canonical path will be returned.</li>
     * @throws IOException if an I/O error occurs
     */
    public static String getStorageSafePath(final File file) throws IOException {
        String path;
        // API 16 and below skip normalization, matching the static initializer, which leaves the
        // roots null there.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            path = normalizeFile(file);
        } else {
            path = file.getCanonicalPath();
        }
        return path;
    }

    public static void checkUsableSpace(final Long usableSpace,
                                        final File target)
    {
        // get the first superior path
        File p = target.getParentFile();
        // Walks up from the target's parent to the nearest existing ancestor, because a path not
        // yet created has no usable space of its own.
        while (p != null && ! p.exists()) {
            p = p.getParentFile();
        }

        // Throws when no ancestor exists or when the need exceeds free space: needing 500 bytes
        // with 400 usable throws, while exactly 500 usable passes.
        if (p == null || usableSpace > p.getUsableSpace()) {
            throw new SimpleTrashException("Usable space: " + (p != null ? p.getUsableSpace() : 0) + ", but need: " + usableSpace);
        }
    }

    public static boolean isTrashDirectory(File file) throws IOException {
        return StorageUtils.isOnExternalStorage(getStorageSafePath(file));
    }

    public static boolean isMediaFile(File f) {
        boolean ret;
        String ext = FileUtils2.getFileExtension(f);
        if (StringUtils.isNotEmpty(ext) == true) {
            int typeCode = FileUtils2.getFileTypeCodeByExtension(ext, f.getName());
            // The high four bits of the type code pick a group first; for example, a code of 49
            // masks to 48 and counts as media. Codes outside the listed groups are then matched
            // exactly.
            switch (typeCode & 0xf0) {
                case 16:
                case 48:
                case 64:
                ret = true;
                break;
                default:
                    switch (typeCode) {
                        case 96:
                        case 97:
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                        ret = true;
                        break;
                        default:
                        ret = false;
                        break;
                    }
                break;
            }
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * delete empty directories
     */
    public static void deleteEmptyDirectory(File file) {
        try {
            // Null, missing or non-directory input does nothing.
            if (file == null || file.exists() == false || file.isDirectory() == false) {
                return;
            }

            boolean hasFile = false;

            // first, check empty directory
            // BFS search
            LinkedList<File> que = new LinkedList<File>();
            que.add(file);
            // First pass: a breadth-first scan that stops at the first non-directory entry
            // anywhere in the tree, so only a tree made of directories goes on to deletion.
            while (que.size() > 0 && hasFile == false) {
                File item = que.removeFirst();
                File[] files = item.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                            que.add(f);
                        } else {
                            hasFile = true;
                            break;
                        }
                    }
                }
            }

            // second, delete empty directory
            if (hasFile == false) {
                boolean dirOpFailed = false;
                que.clear();
                que.add(file);
                // BFS search
                List<File> leafDirs = new ArrayList<>();
                // Second pass: lists every directory in breadth-first order, so each parent comes
                // before all of its descendants.
                while (que.size() > 0) {
                    File item = que.removeFirst();
                    leafDirs.add(item);

                    File[] files = item.listFiles();
                    if (files != null && files.length > 0) {
                        for (File f : files) {
                            if (f.isDirectory()) {
                                que.add(f);
                            }
                        }
                    }
                }

                // Deleting in reverse order removes children before parents, so each directory is
                // empty when deleted; the first failed delete ends the loop and leaves the rest in
                // place.
                for (int i = leafDirs.size()-1; i >=0; i--) {
                    File item = leafDirs.get(i);
                    if (item.delete() == false) {
                        dirOpFailed = true;
                        break;
                    }
                }
                leafDirs.clear();

                if (dirOpFailed == true) {
                    ErrorLogger.logDebug(TAG, "Failed to delete empty folder");
                }
            }
        } catch (Exception e) {
            // Any exception is logged here and not rethrown to the caller.
            ErrorLogger.logError(e);
        }
    }
}
