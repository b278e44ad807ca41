package org.test.flashtest.sdcardcleaner.util;

import java.io.File;
import java.io.IOException;

public class PathUtils {

    /**
     * Returns whether {@code parentPath} is a prefix of {@code path}.
     *
     * @param parentPath The expected prefix. Must not end in a separator.
     * @param path The path to test.
     *
     * @return Whether {@code parentPath} is a prefix of {@code path}
     */
    public static boolean isPathPrefix(String parentPath, String path) {
        // parentPath must be shorter, must match the path up to the parent path's length, and if it's
        // not an exact match, the next char in path must be a separator.
        return (parentPath.length() <= path.length() &&
                path.substring(0, parentPath.length()).equals(parentPath) &&
                (path.length() == parentPath.length()
                        || path.charAt(parentPath.length()) == File.separatorChar));
    }

    /**
     * Returns whether {@code file} itself is a symbolic link; links in its parent directories are resolved first.
     */
    public static boolean isSymlink(File file) throws IOException {
        if (file == null) {
            throw new NullPointerException("File must not be null");
        }
        // Only the parent is canonicalized, so links higher up the path are resolved and any
        // remaining difference comes from the last name. A path with no parent is compared as
        // given. getCanonicalFile can throw IOException.
        File fileInCanonicalDir = null;
        if (file.getParent() == null) {
            fileInCanonicalDir = file;
        } else {
            File canonicalDir = file.getParentFile().getCanonicalFile();
            fileInCanonicalDir = new File(canonicalDir, file.getName());
        }
        return !fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile());
    }

}
