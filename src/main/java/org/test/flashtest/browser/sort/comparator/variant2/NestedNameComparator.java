/*
 * Orders File entries with non-directories ahead of directories, then by name within the same
 * kind. The nestedReverse argument, not reverse, decides whether a NaturalOrderComparator is used
 * at all.
 */
package org.test.flashtest.browser.sort.comparator.variant2;

import java.io.File;

import org.test.flashtest.browser.sort.comparator.BaseFileComparator;
import org.test.flashtest.browser.sort.comparator.NaturalOrderComparator;

/**
 * 파일을 항상 폴더보다 상위로 하고 파일명과 사용자가 선택한 순서에 따라 정렬을 하는 클래스
 * 
 */
public class NestedNameComparator extends BaseFileComparator {
    /**
     * Holds nestedReverse. When true, nestedComparator exists and is used for every same-kind
     * pair.
     */
    boolean reverse = false;
    private NaturalOrderComparator nestedComparator;
    
    public NestedNameComparator(boolean reverse, boolean nestedReverse) {
        super(reverse);
        this.reverse = nestedReverse;
        if (nestedReverse) {
            // Inside the constructor, reverse names the parameter, which shadows the field. The
            // comparator therefore gets the first constructor argument, not nestedReverse.
            nestedComparator = new org.test.flashtest.browser.sort.comparator.NaturalOrderComparator(reverse);
        }
    }
    
    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
    }
    
    public int compareFiles(File fileA, File fileB) {
        int result;
        boolean isFileA = (!fileA.isDirectory());
        boolean isFileB = (!fileB.isDirectory());
        
        result = (isFileB ? 1 : 0) - (isFileA ? 1 : 0);
        if (result != 0) {
            return result;
        }
        
        if (reverse) {
            result = nestedComparator.compareFiles(fileA, fileB);
        } else if (ascending) {
            // A set ascending flag compares fileB's name to fileA's, so the higher string sorts
            // first.
            result = getLowerName(fileB).compareTo(getLowerName(fileA));
        } else {
            result = getLowerName(fileA).compareTo(getLowerName(fileB));
        }
        return result;
    }
}
