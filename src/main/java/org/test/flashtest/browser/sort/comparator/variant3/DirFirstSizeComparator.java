/*
 * Orders File entries with non-directories ahead of directories. Two files are ordered by length
 * and then by getLowerName text. Two directories are ordered by name only, through a
 * NaturalOrderComparator or getLowerName text. The inherited ascending flag drives the size order,
 * and nestedNameReverse drives the directory order.
 */
package org.test.flashtest.browser.sort.comparator.variant3;

import java.io.File;

import org.test.flashtest.browser.sort.comparator.BaseFileComparator;
import org.test.flashtest.browser.sort.comparator.NaturalOrderComparator;

/**
 * 파일을 항상 폴더보다 상위로 하고 파일은 크기 순서에 따라 정렬을 하고 폴더는 사용자가 선택한 순서에 따라
 * 정렬을 하는 Comparator
 * 
 */
public class DirFirstSizeComparator extends BaseFileComparator {
    
    private boolean useNested;
    /**
     * Holds nestedNameReverse. It reverses directory name order only when useNested is false.
     */
    private boolean reverse;
    private NaturalOrderComparator nestedComparator;
    
    public DirFirstSizeComparator(boolean reverse, boolean nestedNameReverse, boolean useNested) {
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
        boolean isFileA = !fileA.isDirectory();
        boolean isFileB = !fileB.isDirectory();
        
        // A file fileA against a directory fileB gives 0 - 1 = -1, so the file leads.
        result = (isFileB ? 1 : 0) - (isFileA ? 1 : 0);
        if (result != 0) {
            return result;
        }
        
        // Both entries are the same kind here, so this branch means both are files and both
        // lengths come from File.length().
        if (isFileA || isFileB) {// 둘 중 하나라도 폴더가 아닐 경우(즉, 두개가 다 폴더인 상황이 아닐 때)
            long lengthA, lengthB;
            lengthA = isFileA ? fileA.length() : 0;
            lengthB = isFileB ? fileB.length() : 0;
            
            if (lengthA != lengthB) {
                // With ascending set, A=300, B=100 returns -1, so the larger file leads. Otherwise
                // the same pair returns 1. Equal sizes fall through to ascending name order.
                return ascending ? (lengthA > lengthB) ? -1 : 1 : (lengthA <= lengthB) ? -1 : 1;
            }
            
            result = getLowerName(fileA).compareTo(getLowerName(fileB));
            return result;
        } else { // 두 파일 모두 폴더
            result = useNested ? nestedComparator.compareFiles(fileA, fileB) : reverse ? getLowerName(fileB).compareTo(getLowerName(fileA))
                    : getLowerName(fileA).compareTo(getLowerName(fileB));
        }
        return result;
    }
}
