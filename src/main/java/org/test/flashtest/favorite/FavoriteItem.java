/*
 * Holds one favorite's id, name and folder path, and whether its list toggle is on.
 */
package org.test.flashtest.favorite;

public class FavoriteItem {
	public String name;
	public String path;
	public int id;

	public boolean checked;

	public FavoriteItem(int id, String name, String path) {
		this.id = id;
		this.path = path;
		this.name = name;
	}
}
