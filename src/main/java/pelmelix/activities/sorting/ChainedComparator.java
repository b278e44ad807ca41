/*
 * Orders trash items by running a list of file comparators over their underlying files, in the
 * order they were added. The first comparator that finds a difference decides, and later ones only
 * break ties.
 */
package pelmelix.activities.sorting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.test.flashtest.browser.sort.comparator.FileComparator;

import trashcan.model.TrashItem;

public class ChainedComparator implements Comparator<TrashItem>{
	protected List<FileComparator> comparators = new ArrayList<>();
    @Override
    public int compare(TrashItem o1, TrashItem o2) {
        return compareItems(o1, o2);
    }
    
    public ChainedComparator(FileComparator...fileComparators) {
        for(int i=0; i<fileComparators.length; i++) {
            comparators.add(fileComparators[i]);
        }
    }

    public void addComparator(FileComparator comparator) {
        comparators.add(comparator);
    }

    /**
     * Returns 0 when the list is empty or when every comparator ties, so such pairs count as
     * equal.
     */
    public int compareItems(TrashItem o1, TrashItem o2) {
        int result = 0;
        for(FileComparator comparator : comparators) {
            result = comparator.compare(o1.getFile(), o2.getFile());
            if(result != 0) {
                return result;
            }
        }
        return result;
    }
}
