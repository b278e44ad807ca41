/*
 * Builds a sorter from sort settings by stacking comparators into a CompositeComparator, which
 * returns the first nonzero result, then sorts a list in place with it. An optional directory
 * grouping comparator comes first, then the sort key, then usually a lowercase name tie-break. An
 * unknown sortField leaves the composite empty, so every pair compares equal and the stable
 * Collections.sort keeps the list order.
 */
package org.test.flashtest.browser.root.sort;

import java.util.Collections;
import java.util.List;

/**
 * The ListSorter class for sort list of file item.
 *
 */
public class ListSorter {

	private ItemComparator comparator;

	private ListSorter(ItemComparator comparator) {
		this.comparator = comparator;
	}

	@SuppressWarnings("unchecked")
	public void sort(List list) {
		if (comparator != null) {
			Collections.sort(list, comparator);
		}
	}

	public static ListSorter create(int sortField, boolean groupByType, boolean dirComesFirst, boolean reversed) {
		return create(sortField, groupByType, dirComesFirst, reversed, false);
	}

	public static ListSorter create(int sortField, boolean groupByType, boolean dirComesFirst, boolean reversed, boolean natureOrder) {
		// The comparators take this as their reversed flag, and a true flag orders names, sizes
		// and times from high to low, so reversed false gives descending order.
		boolean inverse = !reversed;

		CompositeComparator composite = new CompositeComparator();

		switch (sortField) {
		case 32: // by name
			if (groupByType){
				// FileComparator puts directories first; DirectoryComparator in the else branch
				// puts them last.
				if (dirComesFirst) {
					composite.add(new FileComparator());
					if (natureOrder){
						composite.add(new NaturalNameComparator(inverse));
					} else {
						composite.add(new NameComparator(inverse));
					}
				} else {
					composite.add(new DirectoryComparator());
					if (natureOrder){
						composite.add(new NaturalNameComparator(inverse));
					} else {
						composite.add(new NameComparator(inverse));
					}
				}
			} else {
				if (natureOrder){
					composite.add(new NaturalNameComparator(inverse));
				} else {
					composite.add(new NameComparator(inverse));
				}
			}
			
			break;
		case 33: // by last modified time
			if (groupByType) {
				if (dirComesFirst) {
					composite.add(new FileComparator());
					composite.add(new TimeComparator(inverse));
				} else {
					composite.add(new DirectoryComparator());
					composite.add(new TimeComparator(inverse));
				}
			} else {
				composite.add(new TimeComparator(inverse));
			}
			break;
		case 34: // by size
			if (groupByType) {
				if (dirComesFirst) {
					composite.add(new FileComparator());
					composite.add(new SizeComparator(inverse));
					composite.add(new NameComparator(inverse));
				} else {
					composite.add(new DirectoryComparator());
					composite.add(new SizeComparator(inverse));
					composite.add(new NameComparator(inverse));
				}
			}
			// Without grouping, the list is ordered by size with ties broken by name.
			composite.add(new SizeComparator(inverse));
			composite.add(new NameComparator(inverse));
			break;
		case 35: // by type
			if (groupByType) {
				if (dirComesFirst) {
					composite.add(new FileComparator());
					// Extensions always ascend; only the name tie-break follows the reversed
					// setting.
					composite.add(new TypeComparator());
					composite.add(new NameComparator(inverse));
				} else {
					composite.add(new DirectoryComparator());
					composite.add(new TypeComparator());
					composite.add(new NameComparator(inverse));
				}
			} else {
				composite.add(new TypeComparator());
				composite.add(new NameComparator(inverse));
			}

		}

		return new ListSorter(composite);
	}
}
