/*
 * Orders File entries with non-directories ahead of directories, then by length, then by
 * getLowerName text when lengths tie.
 */
package org.test.flashtest.browser.sort.comparator.variant3;

import java.io.File;

import org.test.flashtest.browser.sort.comparator.BaseFileComparator;

/**
 * 파일을 항상 폴더보다 상위로 하고 크기 순서에 따라 정렬하고, 크기가 같으면 이름순으로 정렬을 하는 Comparator
 * 
 */
public class FileSizeComparator extends BaseFileComparator {
    public FileSizeComparator(boolean reverse) {
        super(reverse);
    }
    
    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
    }
    
    public int compareFiles(File fileA, File fileB) {
        int result;
        boolean isFileA = (!fileA.isDirectory());
        boolean isFileB = (!fileB.isDirectory());
        
        // A file fileA against a directory fileB gives 0 - 1 = -1, so files lead.
        result = (isFileB ? 1 : 0) - (isFileA ? 1 : 0);
        if (result != 0) {
            return result;
        }
        long lengthA, lengthB;
        // Directories count as 0, so two directories always tie and are ordered by name.
        lengthA = isFileA ? fileA.length() : 0;
        lengthB = isFileB ? fileB.length() : 0;
        
        if (lengthA != lengthB) {
            // With ascending set, A=300, B=100 returns -1 and the larger file leads. Otherwise it
            // returns 1.
            return ascending ? (lengthA > lengthB) ? -1 : 1 : (lengthA <= lengthB) ? -1 : 1;
        }
        
        result = getLowerName(fileA).compareTo(getLowerName(fileB));
        return result;
        
    }
}
