/*
 * Orders File objects with directories before files, sorting directories by name and files by
 * extension and then by name. Directory names use NaturalOrderComparator when useCustomSorter is
 * set; otherwise lower-case names are compared forward, or backward with reverseOrder. The file
 * order depends on the inherited ascending flag.
 */
package org.test.flashtest.browser.sort2;

import java.io.File;

import org.test.flashtest.browser.sort.comparator.BaseFileComparator;
import org.test.flashtest.browser.sort.comparator.NaturalOrderComparator;

public class DirFirstExtComparator extends BaseFileComparator {
    
    private boolean reverseOrder;
    private boolean useCustomSorter;
    private NaturalOrderComparator customSorter;

    @Override
    public int compare(Object o, Object o1) {
        return compareFiles((File) o, (File) o1);
    }
    
    /**
     * reverse is handed to the base class; reverseOrder affects only directory names and is also
     * passed to the natural-order comparator.
     */
    public DirFirstExtComparator(boolean reverse, boolean reverseOrder, boolean useCustomSorter) {
        super(reverse);
        this.reverseOrder = reverseOrder;
        this.useCustomSorter = useCustomSorter;
        if (useCustomSorter)
            customSorter = new NaturalOrderComparator(reverseOrder);
    }

    public int compareFiles(File f1, File f2) {
        boolean f1IsDir = f1.isDirectory();
        boolean f2IsDir = f2.isDirectory();
        // Negative when only f1 is a directory: a directory against a file gives 0 - 1 = -1, so
        // directories come first.
        int result = (f2IsDir ? 1 : 0) - (f1IsDir ? 1 : 0);
        if (result == 0) {
            if (f1IsDir && f2IsDir) {
                if (useCustomSorter)
                    result = customSorter.compareFiles(f1, f2);
                else if (reverseOrder)
                    result = getLowerName(f2).compareTo(getLowerName(f1));
                else
                    result = getLowerName(f1).compareTo(getLowerName(f2));
            } else {
                // With ascending set, f2's extension is compared against f1's; the lower-case name
                // tie-break below always compares f1 against f2.
                if (ascending) {
                    result = getExtension(f2).compareTo(getExtension(f1));
                } else {
                    result = getExtension(f1).compareTo(getExtension(f2));
                }
                if (result == 0) {
                    result = getLowerName(f1).compareTo(getLowerName(f2));
                }
            }
        }
        return result;
    }
}
