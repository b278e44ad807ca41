/*
 * Orders all File entries together by length, with no grouping into files and directories. When
 * lengths tie it falls back to getLowerName text.
 */
package org.test.flashtest.browser.sort.comparator.variant3;

import java.io.File;

import org.test.flashtest.browser.sort.comparator.BaseFileComparator;

/**
 * 폴더와 파일을 구분하지 않고 크기 순서에 따라 정렬을 하는 Comparator (폴더의 크기는 0으로 취급하고, 크기가
 * 같으면 이름순)
 * 
 */
public class FileSizeOnlyComparator extends BaseFileComparator {
    public FileSizeOnlyComparator(boolean reverse) {
        super(reverse);
    }
    
    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
    }
    
    public int compareFiles(File fileA, File fileB) {
        int result = -1;
        // isFile is false for directories and for paths that do not exist. All of these count as
        // length 0.
        boolean isFileA = fileA.isFile();
        boolean isFileB = fileB.isFile();
        
        long lengthA, lengthB;
        lengthA = isFileA ? fileA.length() : 0;
        lengthB = isFileB ? fileB.length() : 0;
        
        if (lengthA != lengthB) {
            return ascending ? (lengthA > lengthB) ? -1 : 1 : (lengthA > lengthB) ? 1 : -1;
        }
        
        // An empty file and a directory both measure 0, so they tie and are ordered by name.
        result = getLowerName(fileA).compareTo(getLowerName(fileB));
        return result;
    }
}
