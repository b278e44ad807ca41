/*
 * Orders File entries with non-directories ahead of directories, then orders each group by name
 * with its own settings. Files follow the constructor's reverse value, through nestedComparator or
 * by getLowerName text. Directories follow reverseDirs, through dirComparator or by getLowerName
 * text. Each NaturalOrderComparator is built only when its flag is true, and compareFiles reads it
 * only under that same flag.
 */
package org.test.flashtest.browser.sort.comparator.variant2;

import java.io.File;

import org.test.flashtest.browser.sort.comparator.BaseFileComparator;
import org.test.flashtest.browser.sort.comparator.NaturalOrderComparator;

/**
 * 파일을 항상 폴더보다 상위로 하고 파일과 폴더를 각각 사용자가 선택한 순서에 따라 정렬을 하는 클래스
 * 
 */
public class NestedDirComparator extends BaseFileComparator {
    
    /**
     * When true, file pairs go to nestedComparator, which is built from the first constructor
     * argument.
     */
    private boolean useNested = false;
    /**
     * Swaps the getLowerName operands for directory pairs, and is read only when useDirNested is
     * false.
     */
    private boolean reverseDirs;
    private boolean useDirNested;
    private NaturalOrderComparator nestedComparator;
    private NaturalOrderComparator dirComparator;
    
    public NestedDirComparator(boolean reverse, boolean useNested, boolean reverseDirs, boolean useDirNested) {
        super(reverse);
        this.useNested = useNested;
        if (useNested) {
            this.nestedComparator = new org.test.flashtest.browser.sort.comparator.NaturalOrderComparator(reverse);
        }
        
        this.reverseDirs = reverseDirs;
        this.useDirNested = useDirNested;
        if (useDirNested) {
            this.dirComparator = new org.test.flashtest.browser.sort.comparator.NaturalOrderComparator(reverseDirs);
        }
    }
    
    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
    }
    
    public int compareFiles(File fileA, File fileB) {
        int result;
        boolean isFileA = (!fileA.isDirectory());
        boolean isFileB = (!fileB.isDirectory());
        
        // A file fileA against a directory fileB gives 0 - 1 = -1, so the file leads.
        result = (isFileB ? 1 : 0) - (isFileA ? 1 : 0);
        if (result != 0) {
            return result;
        }
        
        // Reaching here means both entries are the same kind, so this branch runs only when both
        // are files.
        if (isFileA || isFileB) { // 파일 중 하나라도 있을 때
            // Without nestedComparator, a set ascending flag compares fileB's name to fileA's, so
            // the string that compares higher sorts first.
            result = useNested ? nestedComparator.compareFiles(fileA, fileB) : ascending ? getLowerName(fileB).compareTo(getLowerName(fileA))
                    : getLowerName(fileA).compareTo(getLowerName(fileB));
        } else {
            // 두 파일 모두 폴더
            result = useDirNested ? dirComparator.compareFiles(fileA, fileB) : reverseDirs ? getLowerName(fileB).compareTo(getLowerName(fileA))
                    : getLowerName(fileA).compareTo(getLowerName(fileB));
        }
        
        return result;
    }
}
