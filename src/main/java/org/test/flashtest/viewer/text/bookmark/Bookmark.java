/*
 * A mutable record for one stored bookmark: row id, file path, comment, line number, distance from
 * top and extra text. BookmarkDb builds these from table rows, and the dialog passes lineNum and
 * distanceFromTop to its callback.
 */
package org.test.flashtest.viewer.text.bookmark;

public class Bookmark {
    public int id;
    public String filePath;
    public String comment;
    public int lineNum;
    public int distanceFromTop;
    public String extra;

    public Bookmark() {}

    public Bookmark(int id, String filePath, String comment, int lineNum, int distanceFromTop, String extra) {
        this.id = id;
        this.filePath = filePath;
        this.comment = comment;
        this.lineNum = lineNum;
        this.distanceFromTop = distanceFromTop;
        this.extra = extra;
    }

    /**
     * Overwrites every field except id, so the object still points at the same table row.
     */
    public void update(String filePath, String comment, int lineNum, int distanceFromTop, String extra) {
        this.filePath = filePath;
        this.comment = comment;
        this.lineNum = lineNum;
        this.distanceFromTop = distanceFromTop;
        this.extra = extra;
    }
}
