/*
 * Orders plain files before directories and returns 0 for two items of the same kind, so it only
 * decides between kinds.
 */
package org.test.flashtest.browser.sort.comparator;

import java.io.File;

public class DirectoriesFirstComparator implements FileComparator
{
	@Override
	public int compare( Object object1, Object object2 )
    {
        return compareFiles( (File)object1, (File)object2 );
    }


    public int compareFiles( File file1, File file2 )
    {
        int directory1 = file1.isDirectory() ? 0 : 1;
        int directory2 = file2.isDirectory() ? 0 : 1;
        // Example: a directory as file1 and a plain file as file2 give 1 - 0 = 1, so the directory
        // sorts after the file.
        return directory2 - directory1;
    }
}
