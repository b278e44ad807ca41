/*
 * Mutable holder for one bookmark row: table id, folder path, title, plus a checked flag for
 * selection.
 */
package org.test.flashtest.bookmark;

public class BookmarkEntry {
    public String title;
    public String folder;
    public boolean checked;
    public int id;

    public BookmarkEntry(int id, String folder, String title) {
        super();
        this.id = id;
        this.folder = folder;
        this.title = title;
    }
}
