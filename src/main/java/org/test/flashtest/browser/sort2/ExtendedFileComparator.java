/*
 * Orders File objects with non-directories before directories. Directories sort by name, using
 * NaturalOrderComparator when useCustomSorter is set and otherwise lower-case names, reversed when
 * reverseOrder is set. Files sort by extension according to the inherited ascending flag, with
 * ties broken by lower-case name.
 */
package org.test.flashtest.browser.sort2;

import java.io.File;

import org.test.flashtest.browser.sort.comparator.BaseFileComparator;
import org.test.flashtest.browser.sort.comparator.NaturalOrderComparator;

public class ExtendedFileComparator extends BaseFileComparator {
    
    private boolean reverseOrder;
    private boolean useCustomSorter;
    private NaturalOrderComparator customSorter;

    @Override
    public int compare(Object o, Object o1) {
        return compareFiles((File) o, (File) o1);
    }
    
    public ExtendedFileComparator(boolean reverse, boolean reverseOrder, boolean useCustomSorter) {
        super(reverse);
        this.reverseOrder = reverseOrder;
        this.useCustomSorter = useCustomSorter;
        if (useCustomSorter)
            customSorter = new NaturalOrderComparator(reverseOrder);
    }

    public int compareFiles(File f1, File f2) {
        // These flags are true for entries that are not directories, so a file against a directory
        // gives 0 - 1 = -1 and files sort ahead.
        boolean f1IsDir = !f1.isDirectory();
        boolean f2IsDir = !f2.isDirectory();
        int result = (f2IsDir ? 1 : 0) - (f1IsDir ? 1 : 0);
        if (result == 0) {
            // Both flags false means both entries are directories, which take the name branch; two
            // non-directories go to the extension branch.
            if (!f1IsDir && !f2IsDir) {
                if (useCustomSorter)
                    result = customSorter.compareFiles(f1, f2);
                else if (reverseOrder)
                    result = getLowerName(f2).compareTo(getLowerName(f1));
                else
                    result = getLowerName(f1).compareTo(getLowerName(f2));
            } else {
                // With ascending set, f2's extension is compared against f1's; ties fall back to
                // f1's lower-case name against f2's whatever the direction.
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
