package org.test.flashtest.browser.root.sort;

import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.browser.root.model.FileItem;

/**
 * A comparator composite class. 
 * When compare two items, the comparators in the composite are called one by one until one of them 
 * return a non-zero result.
 *
 */
public class CompositeComparator implements ItemComparator {

	private List<ItemComparator> comparators = new ArrayList<ItemComparator>();

	public CompositeComparator(ItemComparator ... comparators) {
		for(int i=0;i<comparators.length;i++) {
			this.comparators.add(comparators[i]);
		}
	}

	/**
	 * Appended comparators only break ties left by earlier ones.
	 */
	public void add(ItemComparator itemComparator) {
		comparators.add(itemComparator);
	}

	/**
	 * The first non-zero result wins; with no comparators every pair is equal and a stable sort
	 * keeps the input order.
	 */
	public int compare(FileItem item1, FileItem item2) {
		for (ItemComparator ic : comparators) {
			int diff = ic.compare(item1, item2);
			if (diff != 0)
				return diff;
		}
		return 0;
	}

}
