/*
 * Deletes everything below a directory but keeps the directory itself. clean hands each child to
 * delete, which first empties a subdirectory through clean and then removes the entry, so the walk
 * goes depth first. A failure doesn't stop the walk: the other entries are still tried, and the
 * last exception is rethrown at the end.
 */
package org.test.flashtest.util.io;

import java.io.File;
import java.io.IOException;

/**
 * Empties a directory: everything in it is deleted, the directory itself stays.
 */
public class DirectoryCleaner {

    public static void clean(File directory) throws IOException {
        if (directory == null || !directory.exists()) {
            return;
        }
        if (!directory.isDirectory()) {
            throw new IOException(directory + " is not a directory");
        }
        File[] children = directory.listFiles();
        if (children == null) {
            throw new IOException("Failed to list contents of " + directory);
        }
        IOException failure = null;
        for (File child : children) {
            try {
                delete(child);
            } catch (IOException e) {
                failure = e;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private static void delete(File file) throws IOException {
        if (file.isDirectory()) {
            clean(file);
        }
        // A false from delete() still counts as done when the entry no longer exists.
        if (!file.delete() && file.exists()) {
            throw new IOException("Unable to delete " + file);
        }
    }
}
