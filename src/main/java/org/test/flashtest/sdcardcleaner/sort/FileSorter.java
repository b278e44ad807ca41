/*
 * Builds a sorter from a numeric sort option and an order flag, then sorts FileEntry lists in
 * place with the resulting CompositeComparator.
 */
package org.test.flashtest.sdcardcleaner.sort;

import java.util.Collections;
import java.util.List;

import org.test.flashtest.browser.sort.comparator.DateComparator;
import org.test.flashtest.browser.sort.comparator.NameComparator;
import org.test.flashtest.browser.sort.comparator.PathComparator;
import org.test.flashtest.browser.sort.comparator.SizeComparator;
import org.test.flashtest.sdcardcleaner.model.FileEntry;

public class FileSorter {
    private CompositeComparator comparator;

    private FileSorter(CompositeComparator comparator) {
        this.comparator = comparator;
    }

    public void sort(List<FileEntry> files) {
        if (comparator != null) {
            Collections.sort(files, comparator);
        }
    }

    public static FileSorter forOption(int sortOption, boolean ascending) {
        // The flag is inverted before it reaches the comparators: passing true gives them false,
        // and passing false gives them true.
        if (!ascending) {
            ascending = true;
        } else {
            ascending = false;
        }
        CompositeComparator comparator = new CompositeComparator();
        // 32 uses NameComparator, 33 DateComparator, 34 SizeComparator then NameComparator, and 35
        // PathComparator then NameComparator. Any other option leaves the chain empty, so every
        // pair compares equal and the stable Collections.sort keeps the list order.
        switch (sortOption) {
            case 32:
                comparator.addComparator(new NameComparator(ascending));
                break;
            case 33:
                comparator.addComparator(new DateComparator(ascending));
                break;
            case 34:
                comparator.addComparator(new SizeComparator(ascending));
                comparator.addComparator(new NameComparator(ascending));
                break;
            case 35:
                comparator.addComparator(new PathComparator());
                comparator.addComparator(new NameComparator(ascending));
                break;
        }
        FileSorter sorter = new FileSorter(comparator);
        return sorter;
    }
}
