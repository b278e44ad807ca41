/*
 * Orders File entries with directories ahead of files. Two directories are ordered by name only,
 * either through a NaturalOrderComparator built from nestedNameReverse or by getLowerName text
 * reversed by that same value. Two files are ordered by length, in the direction set by the
 * inherited ascending flag, and then by name.
 */
package org.test.flashtest.browser.sort.comparator.variant3;

import java.io.File;

import org.test.flashtest.browser.sort.comparator.BaseFileComparator;
import org.test.flashtest.browser.sort.comparator.NaturalOrderComparator;

/**
 * 폴더를 항상 파일보다 상위로 하고 파일기준으로 크기 순서에 따라 정렬을 하고 폴더는 자연순 정렬시 항상 사용자가 선택한 순서에
 * 따라 정렬을 하는 Comparator
 * 
 */
public class DirFirstSizeNestedComparator extends BaseFileComparator {
    
    private boolean useNested;
    /**
     * Holds nestedNameReverse. It swaps the directory name operands only when useNested is false.
     */
    private boolean reverse;
    private NaturalOrderComparator nestedComparator;
    
    public DirFirstSizeNestedComparator(boolean reverse, boolean nestedNameReverse, boolean useNested) {
        super(reverse);
        this.reverse = nestedNameReverse;
        this.useNested = useNested;
        if (useNested) {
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
        
        // A directory fileA against a plain fileB gives -1, so directories lead. A result of 0
        // means both are the same kind.
        result = (isDirB ? 1 : 0) - (isDirA ? 1 : 0);
        if (result != 0) {
            return result;
        }
        
        if (isDirA && isDirB) { // 두개, 폴더일 경우
            if (useNested) {
                result = nestedComparator.compareFiles(fileA, fileB);
            } else if (reverse) {
                result = getLowerName(fileB).compareTo(getLowerName(fileA));
            } else {
                result = getLowerName(fileA).compareTo(getLowerName(fileB));
            }
        }
        
        else {
            long lengthA, lengthB;
            // Both entries are non-directories in this branch, so each length comes from
            // File.length().
            lengthA = isDirA ? 0 : fileA.length();
            lengthB = isDirB ? 0 : fileB.length();
            
            if (lengthA != lengthB) {
                // With ascending set, A=300, B=100 gives -1 and the larger file leads. Otherwise
                // that pair gives 1.
                return ascending ? (lengthA > lengthB) ? -1 : 1 : (lengthA > lengthB) ? 1 : -1;
            }
            
            result = getLowerName(fileA).compareTo(getLowerName(fileB));
        }
        return result;
    }
}
