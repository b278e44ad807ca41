/*
 * Orders File entries with directories ahead of files, then within each kind by length, with
 * directories counted as 0. Two directories therefore always tie on length and are ordered by
 * getLowerName text. Files tied on length fall back to the same name order.
 */
package org.test.flashtest.browser.sort.comparator.variant3;

import java.io.File;

import org.test.flashtest.browser.sort.comparator.BaseFileComparator;

/**
 * 폴더를 항상 파일보다 상위로 하고 파일,디렉토리 기준으로 크기 순서에 따라 정렬을 하는 Comparator (크기가 같으면
 * 이름순)
 * 
 */
public class DirFirstSizeOrderComparator extends BaseFileComparator {
    public DirFirstSizeOrderComparator(boolean reverse) {
        super(reverse);
    }
    
    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
    }
    
    public int compareFiles(File fileA, File fileB) {
        int result;
        boolean isDirA = fileA.isDirectory();
        boolean isDirB = fileB.isDirectory();
        
        // Is 0 only when both entries are directories or both are not. Any nonzero value is
        // returned as it is.
        result = (isDirB ? 1 : 0) - (isDirA ? 1 : 0);
        if (result == 0) {// 같은 종류의 파일리스트 일경우
            long lengthA, lengthB;
            // Two directories both get 0 here, so their comparison always goes to the name step.
            lengthA = isDirA ? 0 : fileA.length();
            lengthB = isDirB ? 0 : fileB.length();
            
            if (lengthA != lengthB) {
                // With ascending set, A=300, B=100 returns -1, so the larger entry leads.
                // Otherwise it returns 1.
                return ascending ? (lengthA > lengthB) ? -1 : 1 : (lengthA > lengthB) ? 1 : -1;
            }
            
            result = getLowerName(fileA).compareTo(getLowerName(fileB));
        }
        return result;
    }
}
