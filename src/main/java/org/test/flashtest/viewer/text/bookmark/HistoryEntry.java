/*
 * Plain holder for one history row: index mirrors the table's _ID, and name, path, date and etc
 * mirror the other columns; setValues replaces every field except index.
 */
package org.test.flashtest.viewer.text.bookmark;

public class HistoryEntry {
    public int index; //id
    public String name;
    public String path;
    public long date;
    public String etc;

    public HistoryEntry() {
    }

    public HistoryEntry(int index, String name, String path, long date, String etc) {
        super();
        this.index = index;
        this.name = name;
        this.path = path;
        this.date = date;
        this.etc = etc;
    }

    public void setValues(String name, String path, long date, String etc) {
        this.name = name;
        this.path = path;
        this.date = date;
        this.etc = etc;
    }
}
