package org.test.flashtest.browser.sort.comparator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Compare objects by chaining several comparators. The first result
 * different from 0 is returned.
 */

public class CompositeComparator implements FileComparator {

	/**
	 * List order is priority order: the first comparator decides unless it returns 0.
	 */
	private List<FileComparator> comparators = new ArrayList<FileComparator>();
	
	@Override
	public int compare(Object object1, Object object2) {
		return compareFiles((File) object1, (File) object2);
	}

	/**
	 * Specify comparators from highest to lowest priority.
	 * @param comparators	List of comparators.
	 */
	public CompositeComparator(FileComparator... comparators) {
		for( int i=0; i < comparators.length; ++i )
			this.comparators.add( comparators[i] );
	}
	
	/**
	 * The added comparator has the lowest priority so far.
	 */
	public void add( FileComparator comparator ){
		this.comparators.add(comparator);
	}

	/**
	 * With an empty list the result is 0, so every pair compares equal.
	 */
	public int compareFiles(File filename1, File filename2) {
		int result=0;
		for( FileComparator chained : this.comparators ) {
	        result = chained.compare( filename1, filename2 );
			if( result != 0 ) 
				return( result );
		}
		return result;
	}


}
