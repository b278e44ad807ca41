/*
 * Orders files by length(), using the base class direction flag. For a CachedFile, each length is
 * read once and clamped at 0.
 */
package org.test.flashtest.browser.sort.comparator;

import java.io.File;

/**
 * Sort files by size.
 */
public class SizeComparator extends BaseFileComparator {

    @Override
    public int compare( Object object1, Object object2 )
    {
        return compareFiles( (File)object1, (File)object2 );
    }

    public SizeComparator()
    {
        super();
    }
    public SizeComparator( boolean ascending )
    {
    	super( ascending );
    }

    public int compareFiles( File filename1, File filename2 )
    {
        // Swapping the arguments makes descending order the exact mirror of ascending order.
        if (!this.ascending)
        {
        	File temporary = filename2;
        	filename2 = filename1;
        	filename1 = temporary;
        }
        long size2 = filename2.length();
        long size1 = filename1.length();
        // With ascending true, a 500-byte filename1 against a 20-byte filename2 gives -1, so
        // larger files come first.
        return size2 < size1 ? -1 : size2 == size1 ? 0 : 1;
    }
}
