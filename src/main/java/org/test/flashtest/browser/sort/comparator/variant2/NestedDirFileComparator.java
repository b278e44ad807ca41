/*
 * Orders File entries with directories ahead of files, then orders each group by name with
 * separate settings. Directory pairs use dirComparator or getLowerName text, reversed by
 * reverseDirs. File pairs use nestedComparator, built from the reverse argument, or getLowerName
 * text in the order set by the inherited ascending flag. Each comparator object exists only when
 * its flag is true.
 */
package org.test.flashtest.browser.sort.comparator.variant2;

import java.io.File;

import org.test.flashtest.browser.sort.comparator.BaseFileComparator;
import org.test.flashtest.browser.sort.comparator.NaturalOrderComparator;

/**
 * 폴더를 항상 파일보다 상위로 하고 폴더, 파일 둘다 사용자가 선택한 순서에 따라 정렬을 하는 클래스
 * 
 */
public class NestedDirFileComparator extends BaseFileComparator {
    
    /**
     * When true, nestedComparator exists and handles every pair of non-directories.
     */
    private boolean useNested = false;
    private boolean reverseDirs;
    /**
     * When true, dirComparator exists and handles every pair of directories, and reverseDirs is
     * then ignored.
     */
    private boolean useDirNested;
    private NaturalOrderComparator nestedComparator;
    private NaturalOrderComparator dirComparator;
    
    public NestedDirFileComparator(boolean reverse, boolean useNested, boolean reverseDirs, boolean useDirNested) {
        super(reverse);
        this.useNested = useNested;
        if (useNested) {
            this.nestedComparator = new NaturalOrderComparator(reverse);
        }
        
        this.reverseDirs = reverseDirs;
        this.useDirNested = useDirNested;
        if (useDirNested) {
            this.dirComparator = new NaturalOrderComparator(reverseDirs);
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
        
        if (isDirA && isDirB) { // 두 파일 모두 폴더
            result = useDirNested ? dirComparator.compareFiles(fileA, fileB) : reverseDirs ? getLowerName(fileB).compareTo(getLowerName(fileA))
                    : getLowerName(fileA).compareTo(getLowerName(fileB));
        } else {
            // Both entries are non-directories here. With ascending set and no nestedComparator,
            // fileB's name is compared to fileA's, so the higher string sorts first.
            result = useNested ? nestedComparator.compareFiles(fileA, fileB) : ascending ? getLowerName(fileB).compareTo(getLowerName(fileA))
                    : getLowerName(fileA).compareTo(getLowerName(fileB));
        }
        
        return result;
    }
}
