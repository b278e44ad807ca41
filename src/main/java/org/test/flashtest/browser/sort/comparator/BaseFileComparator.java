/*
 * Base for comparators that take an ascending flag, with static helpers that return a file's
 * lowercased name or extension. When given a CachedFile, the helpers reuse its cached lowercased
 * name.
 */
package org.test.flashtest.browser.sort.comparator;

import java.io.File;

import org.test.flashtest.browser.sort.CachedFile;

public abstract class BaseFileComparator implements FileComparator {

    protected boolean ascending;

    public BaseFileComparator()
    {
        // The direction defaults to ascending = false.
        this( false );
    }
    public BaseFileComparator( boolean ascending )
    {
        this.ascending = ascending;
    }

    public static String getLowerName( File filename )
    {
        return filename instanceof CachedFile
        ? ((CachedFile)filename).getLowerName()
        : filename.getName().toLowerCase();
    }
    public static String getExtension( File filename )
    {
        String extension = "";
        // Directories always get an empty extension.
        if ( filename.isDirectory() )
            extension = "";
        else {
            String lowerName = filename instanceof CachedFile
            ? ((CachedFile)filename).getLowerName()
            : filename.getName().toLowerCase();
            int dot = lowerName.lastIndexOf( '.' );
            // Examples: "photo.JPG" gives "jpg", "archive." and "README" give "", and ".profile"
            // gives "profile".
            extension = dot < 0 || dot >= lowerName.length() - 1 ? "" : lowerName.substring( dot + 1 );
        }
        return extension;
    }
}
