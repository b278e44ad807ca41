/*
 * Orders File entries with every non-directory ahead of every directory, then by last-modified
 * time, then by getLowerName text. compare casts both arguments to File and hands them to
 * compareFiles, so a non-File argument throws ClassCastException.
 */
package org.test.flashtest.browser.sort.comparator.variant1;

import java.io.File;

import org.test.flashtest.browser.sort.comparator.BaseFileComparator;

/**
 * 파일을 항상 폴더보다 상위로 하고 수정시간 순서에 따라 정렬하고, 수정시간이 같으면 이름순으로 정렬을 하는 Comparator
 * 
 */
public class DirFirstTimeComparator extends BaseFileComparator {
    public DirFirstTimeComparator(boolean reverse) {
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
        
        // Gives -1 when only fileA is a file, 1 when only fileB is a file, and 0 when both are the
        // same kind.
        result = (isFileB ? 1 : 0) - (isFileA ? 1 : 0);
        if (result != 0) {
            return result;
        }
        
        long lastModifiedA = fileA.lastModified();
        long lastModifiedB = fileB.lastModified();
        
        if (lastModifiedA != lastModifiedB) {
            // With ascending set, the larger timestamp sorts first: A=2000, B=1000 gives -1.
            // Otherwise the same pair gives 1.
            return ascending ? (lastModifiedA > lastModifiedB) ? -1 : 1 : (lastModifiedA <= lastModifiedB) ? -1 : 1;
        }
        
        result = getLowerName(fileA).compareTo(getLowerName(fileB));
        return result;
        
    }
}
