/*
 * Orders File entries with directories ahead of files, then by name within the same kind. The name
 * order comes from a NaturalOrderComparator or from comparing getLowerName strings. Files and
 * directories share this one name ordering.
 */
package org.test.flashtest.browser.sort.comparator.variant2;

import java.io.File;

import org.test.flashtest.browser.sort.comparator.BaseFileComparator;
import org.test.flashtest.browser.sort.comparator.NaturalOrderComparator;

/**
 * 폴더를 항상 파일보다 상위로 하고 사용자가 선택한 순서에 따라 정렬을 하는 클래스
 * 
 */
public class NestedFileComparator extends BaseFileComparator {
    
    /**
     * When true, nestedComparator is built from the reverse argument and decides every same-kind
     * pair.
     */
    boolean useNested = false;
    private NaturalOrderComparator nestedComparator;
    
    public NestedFileComparator(boolean reverse, boolean useNested) {
        super(reverse);
        this.useNested = useNested;
        if (useNested) {
            this.nestedComparator = new NaturalOrderComparator(reverse);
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
        
        // A directory fileA against a plain fileB gives -1, a plain fileA against a directory
        // fileB gives 1, and 0 otherwise.
        result = (isDirB ? 1 : 0) - (isDirA ? 1 : 0);
        if (result != 0) {
            return result;
        }
        
        if (useNested) {
            result = nestedComparator.compareFiles(fileA, fileB);
        } else if (ascending) {
            // A set ascending flag swaps the operands, so the name string that compares higher
            // comes first.
            result = getLowerName(fileB).compareTo(getLowerName(fileA));
        } else {
            result = getLowerName(fileA).compareTo(getLowerName(fileB));
        }
        return result;
    }
}
