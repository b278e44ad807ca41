/*
 * Orders File entries with directories ahead of files, and within each kind by last-modified time.
 * When timestamps are equal it falls back to getLowerName text. Directories are ordered by time
 * here as well, not only files.
 */
package org.test.flashtest.browser.sort.comparator.variant1;

import java.io.File;

import org.test.flashtest.browser.sort.comparator.BaseFileComparator;

/**
 * 폴더를 항상 파일보다 상위로 하고 파일,디렉토리 기준으로 수정시간 순서에 따라 정렬을
 * 하는 Comparator (수정시간이 같으면 이름순)
 * 
 */
public class DirFirstTimeOrderComparator extends BaseFileComparator {
    
    public DirFirstTimeOrderComparator(boolean reverse) {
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
        
        // Is 0 only when both entries are directories or both are not. Any other value is returned
        // unchanged.
        result = (isDirB ? 1 : 0) - (isDirA ? 1 : 0);
        
        if (result == 0) {
            long lastModifiedA = fileA.lastModified();
            long lastModifiedB = fileB.lastModified();
            
            if (lastModifiedA != lastModifiedB) {
                // With ascending set, A=5000, B=3000 gives -1 so the newer entry leads. Otherwise
                // the same pair gives 1.
                result = ascending ? (lastModifiedA > lastModifiedB) ? -1 : 1 : (lastModifiedA > lastModifiedB) ? 1 : -1;
            } else {
                result = getLowerName(fileA).compareTo(getLowerName(fileB));
            }
        }
        
        return result;
    }
}
