/*
 * Orders files by the strings that FileUtils2.getFileExtension returns, compared with
 * String.compareTo. It has no direction flag.
 */
package org.test.flashtest.browser.sort.comparator;

import java.io.File;

import org.test.flashtest.util.FileUtils2;

public class PathComparator implements FileComparator {

	@Override
	public int compare( Object object1, Object object2 )
    {
        return compareFiles( (File)object1, (File)object2 );
    }
	
    public int compareFiles( File filename1, File filename2 )
    {
        return FileUtils2.getFileExtension(filename1).compareTo( FileUtils2.getFileExtension(filename2) );
    }
}
