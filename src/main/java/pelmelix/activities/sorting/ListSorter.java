/*
 * Builds a sorter for a numeric sort code and direction by filling a ChainedComparator, then sorts
 * lists of trash items in place with it.
 */
package pelmelix.activities.sorting;

import java.util.Collections;
import java.util.List;

import org.test.flashtest.browser.sort.comparator.DateComparator;
import org.test.flashtest.browser.sort.comparator.NameComparator;
import org.test.flashtest.browser.sort.comparator.PathComparator;
import org.test.flashtest.browser.sort.comparator.SizeComparator;

import trashcan.model.TrashItem;

public class ListSorter {
    private ChainedComparator comparator;
    private ListSorter(ChainedComparator comparator) {
        this.comparator = comparator;
    }

    public void sort(List<TrashItem> list) {
        if(comparator != null) {
            Collections.sort(list, comparator);
        }
    }

    /**
     * An unrecognised code adds no comparator, so the chain ties every pair; because
     * Collections.sort is stable, sort then leaves the list order unchanged.
     */
    public static ListSorter create(int sortValue, boolean desc) {
        boolean asc = !desc;
        ChainedComparator comparator = new ChainedComparator();
        // sort codes: 32 name, 33 date, 34 size, 35 path
        switch (sortValue) {
            // The path comparator takes no direction, so desc only affects the name tiebreak here;
            // the size code likewise falls back to name for equal sizes.
            case 35 :
                comparator.addComparator(new PathComparator());
                comparator.addComparator(new NameComparator(asc));
                break;
            case 33 :
                comparator.addComparator(new DateComparator(asc));
                break;
            case 32 :
                comparator.addComparator(new NameComparator(asc));
                break;
            case 34 :
                comparator.addComparator(new SizeComparator(asc));
                comparator.addComparator(new NameComparator(asc));
                break;
        }
        return new ListSorter(comparator);
    }
}
