package org.test.flashtest.viewer.comic.db;

/**
 * One row of the comic history table (HistoryTable). json holds the COL_ETC text, the reading
 * state that the comic viewers store as a JSON object.
 */
public class HistoryEntry {
    public int id;
    public int type;
    public String path;
    public long date;
    public long size;
    public String json;

    public HistoryEntry(int id, int type, String path, long date, long size, String json) {
        this.id = id;
        this.type = type;
        this.path = path;
        this.date = date;
        this.size = size;
        this.json = json;
    }
}
