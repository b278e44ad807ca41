/*
 * Holds the reversed flag for subclasses; the no-argument constructor leaves it false.
 */
package org.test.flashtest.browser.root.sort;

/**
 * The abstract class for comparator .
 *
 */
public abstract class BaseComparator implements ItemComparator {
	protected boolean reversed;

	public BaseComparator() {
		this(false);
	}

	public BaseComparator(boolean reversed) {
		this.reversed = reversed;
	}

}
