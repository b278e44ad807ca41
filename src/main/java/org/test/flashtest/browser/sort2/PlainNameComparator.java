/*
 * Orders File objects by extension and then by lower-case name, with no directory grouping.
 */
package org.test.flashtest.browser.sort2;

import java.io.File;

import org.test.flashtest.browser.sort.comparator.BaseFileComparator;

public class PlainNameComparator extends BaseFileComparator {

    @Override
    public int compare(Object o, Object o1) {
        return compareFiles((File) o, (File) o1);
    }
    
    public PlainNameComparator(boolean reverse){
        super(reverse);
    }

    public int compareFiles(File f1, File f2) {
        int result = 0;
        
        // With ascending set, extensions are compared f2 against f1; the name tie-break always
        // runs f1 against f2.
        if (ascending)
            result = getExtension(f2).compareTo(getExtension(f1));
        else
            result = getExtension(f1).compareTo(getExtension(f2));
        
        if (result == 0)
            return getLowerName(f1).compareTo(getLowerName(f2));
        else
            return result;

    }

}
