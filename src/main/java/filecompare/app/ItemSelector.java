/*
 * Tracks which of two FileListView panes has focus, moving the focus mark from the old pane to the
 * new one, and holds a pending flag that every selection clears.
 */
package filecompare.app;

public class ItemSelector {
	private FileListView current;
	private FileListView leftItem;
	private FileListView rightItem;
	private boolean pending;

	public void setItems(FileListView left, FileListView right) {
		leftItem = left;
		rightItem = right;
	}
	
	private void unmark(FileListView item) {
		item.setFocused(false);
	}

	private void mark(FileListView item) {
		item.setFocused(true);
	}

	public void setPending(boolean value) {
		pending = value;
	}

	public boolean isPending() {
		return pending;
	}

	/**
	 * Re-selecting the current pane changes no marks but still clears pending.
	 */
	public void select(FileListView item) {
		if (item != current) {
			if(current != null) {
				unmark(current);
			}
			mark(item);
			current = item;
		}
		
		pending = false;
	}

	// side 1 = left, 2 = right
	public void selectSide(int side) {
		// Side values other than 1 and 2 are ignored.
		if (side == 1) {
			select(leftItem);
		} else if (side == 2) {
			select(rightItem);
		}
	}

	public FileListView getCurrent() {
		return current;
	}

	public FileListView getLeft() {
		return leftItem;
	}

	public FileListView getRight() {
		return rightItem;
	}
}
