/*
 * Orders FileEntry objects by their files, trying a list of FileComparator instances in order.
 * compareEntries returns the first nonzero result, so later comparators only break ties. With no
 * comparators, every pair compares equal.
 */
package org.test.flashtest.sdcardcleaner.sort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.test.flashtest.browser.sort.comparator.FileComparator;
import org.test.flashtest.sdcardcleaner.model.FileEntry;

public class CompositeComparator implements Comparator<FileEntry> {
    private List<FileComparator> comparators = new ArrayList<FileComparator>();

    /**
     * Keeps the argument order, which sets the tie-breaking priority.
     */
    public CompositeComparator(FileComparator... comparators) {
        for (int i = 0; i < comparators.length; i++) {
            this.comparators.add(comparators[i]);
        }
    }

    public void addComparator(FileComparator comparator) {
        comparators.add(comparator);
    }

    public int compareEntries(FileEntry o1, FileEntry o2) {
        int result = 0;
        // Only the wrapped File is compared; the other FileEntry fields are ignored.
        for (FileComparator comparator : comparators) {
            result = comparator.compare(o1.file, o2.file);
            if (result != 0)
                return result;
        }
        return result;
    }

    @Override
    public int compare(FileEntry lhs, FileEntry rhs) {
        return compareEntries(lhs, rhs);
    }
}
