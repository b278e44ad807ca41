/*
 * Orders File entries with directories ahead of files. Two directories are ordered by name only,
 * never by time, either through a NaturalOrderComparator or by getLowerName text. Two files are
 * ordered by last-modified time and then by getLowerName. The inherited ascending flag drives only
 * the time order, while nestedNameReverse drives the directory order.
 */
package org.test.flashtest.browser.sort.comparator.variant1;

import java.io.File;

import org.test.flashtest.browser.sort.comparator.BaseFileComparator;
import org.test.flashtest.browser.sort.comparator.NaturalOrderComparator;

/**
 * 폴더를 항상 파일보다 상위로 하고 파일기준으로 수정시간 순서에 따라 정렬을 하고 폴더는 자연순 정렬시 사용자가 선택한 순서에 따라
 * 정렬을 하는 Comparator
 * 
 */
public class DirFirstTimeNestedComparator extends BaseFileComparator {
    
    /**
     * When true, directory pairs go to nestedComparator, which the constructor creates only in
     * that case.
     */
    private boolean nested;
    /**
     * Holds nestedNameReverse, not the constructor's reverse argument. It flips directory name
     * order only when nested is false.
     */
    private boolean reverse;
    private NaturalOrderComparator nestedComparator;
    
    public DirFirstTimeNestedComparator(boolean reverse, boolean nestedNameReverse, boolean nested) {
        super(reverse);
        this.reverse = nestedNameReverse;
        this.nested = nested;
        if (nested) {
            nestedComparator = new NaturalOrderComparator(nestedNameReverse);
        }
    }
    
    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
    }
    
    public int compareFiles(File fileA, File fileB) {
        int result;
        boolean isDirA = fileA.isDirectory();
        boolean isDirB = fileB.isDirectory();
        
        // A directory fileA against a plain fileB gives 0 - 1 = -1, so the directory leads. A
        // result of 0 means both are the same kind.
        result = (isDirB ? 1 : 0) - (isDirA ? 1 : 0);
        if (result != 0) {
            return result;
        }
        if (isDirA && isDirB) { // 폴더
            if (nested) {
                result = nestedComparator.compareFiles(fileA, fileB);
            } else if (reverse) {
                result = getLowerName(fileB).compareTo(getLowerName(fileA));
            } else {
                result = getLowerName(fileA).compareTo(getLowerName(fileB));
            }
            return result;
        }
        
        long lastModifiedA = fileA.lastModified();
        long lastModifiedB = fileB.lastModified();
        
        if (lastModifiedA != lastModifiedB) {
            // With ascending set, A=2000, B=1000 returns -1, so the newer file leads. A tie on
            // time falls through to ascending name order whatever the flags are.
            return ascending ? (lastModifiedA > lastModifiedB) ? -1 : 1 : (lastModifiedA <= lastModifiedB) ? -1 : 1;
        }
        
        result = getLowerName(fileA).compareTo(getLowerName(fileB));
        return result;
    }
}
