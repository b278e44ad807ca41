/*
 * Compares whole lowercased names with String.compareTo, so digits count character by character
 * and "file10" sorts next to "file1", not after "file9".
 */
package org.test.flashtest.browser.sort.comparator;

import java.io.File;

/**
 * Sort files and directories by name.
 */
public class NameComparator extends BaseFileComparator {

    @Override
    public int compare( Object object1, Object object2 )
    {
        return compareFiles( (File)object1, (File)object2 );
    }

    public NameComparator()
    {
        super();
    }
    public NameComparator( boolean ascending )
    {
        super( ascending );
    }

    public int compareFiles( File filename1, File filename2 )
    {
        if (!this.ascending)
        {
        	File temporary = filename2;
        	filename2 = filename1;
        	filename1 = temporary;
        }
        // The second name is compared to the first. With ascending true, "a.txt" against "b.txt"
        // is positive, so "b.txt" is placed first.
        return filename2.getName().toLowerCase().compareTo(filename1.getName().toLowerCase() );
    }
}
