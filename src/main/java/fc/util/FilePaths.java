package fc.util;

import org.test.flashtest.util.FileUtils2;

import java.io.File;

/**
 * Path strings of local files, as the folder trees and browsers key their nodes by them.
 */
public class FilePaths {

    /**
     * @return the canonical path (links and ".." resolved), or the absolute path when the
     * canonical one cannot be read
     */
    public static String normalize(File file) {
        return FileUtils2.getCanonicalPathOrAbsolute(file);
    }

    public static String toPath(File file) {
        return normalize(file);
    }

    public static String getPath(File file) {
        return normalize(file);
    }

    public static String pathOf(File file) {
        return normalize(file);
    }

    /**
     * @return the absolute path, without resolving links
     */
    public static String getAbsolutePathString(File file) {
        return file.getAbsolutePath();
    }
}
