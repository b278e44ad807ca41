/*
 * Pairs a name with an int index; toString returns the name alone.
 */
package org.test.flashtest.browser.dialog.entries;

public class NameIndexPair {
	public final String name;
	public final int index;

	/**
	 * A null index throws NullPointerException when it is unboxed.
	 */
	public NameIndexPair(String name, Integer index) {
		this.name = name;
		this.index = index;
	}

	@Override
	public String toString() {
		return name;
	}

}
