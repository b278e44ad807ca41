/*
 * Orders File objects with non-directories first, then by extension, then by lower-case name; two
 * directories follow the same extension and name rule as two files.
 */
package org.test.flashtest.browser.sort2;

import java.io.File;

import org.test.flashtest.browser.sort.comparator.BaseFileComparator;

public class FileDirFirstComparator extends BaseFileComparator {

    @Override
    public int compare(Object o, Object o1) {
        return compareFiles((File) o, (File) o1);
    }

    public FileDirFirstComparator(boolean reverse){
        super(reverse);
    }

    public int compareFiles(File f1, File f2) {
        // True for non-directories: a file against a directory gives 0 - 1 = -1, which puts files
        // ahead.
        boolean f1IsDir = !f1.isDirectory();
        boolean f2IsDir = !f2.isDirectory();
        int result = (f2IsDir ? 1 : 0) - (f1IsDir ? 1 : 0);
        if (result == 0) {
            // With ascending set, extensions compare f2 against f1; name ties always compare f1
            // against f2.
            if (ascending) {
                result = getExtension(f2).compareTo(getExtension(f1));
            } else {
                result = getExtension(f1).compareTo(getExtension(f2));
            }
            if (result == 0) {
                result = getLowerName(f1).compareTo(getLowerName(f2));
            }
        }
        return result;
    }
}
