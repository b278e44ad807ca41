/*
 * Chains file comparators into one Comparator over ImageItem values, comparing their cacheFile
 * fields. Rules are consulted in the order added, first the constructor's and then addRule's, and
 * the first non-zero result decides; zero from every rule means the items are equal.
 */
package org.test.flashtest.browser.search;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.test.flashtest.browser.sort.comparator.FileComparator;
import org.test.flashtest.settings.ImageItem;

public class CompositeComparator implements Comparator{
    private List<FileComparator> comparators = new ArrayList<FileComparator>();
    @Override
    public int compare(Object object1, Object object2) {
        // Both arguments must be ImageItem instances, or the casts throw ClassCastException.
        return compareFiles((ImageItem)object1, (ImageItem)object2);
    }

    public CompositeComparator(FileComparator ... fileComparators) {
        int i = 0;
        for (i = 0; i < fileComparators.length; i++) {
            comparators.add(fileComparators[i]);
        }
    }

    public void addRule(FileComparator fc) {
        comparators.add(fc);
    }

    public int compareFiles(ImageItem file1, ImageItem file2) {
        for (FileComparator fc : comparators) {
            int result = fc.compare(file1.cacheFile, file2.cacheFile);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
