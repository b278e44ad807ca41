/*
 * Carries a named item's id, size, count and millisecond timestamp, with a Date built from that
 * timestamp in the full constructor, and orders items for sorting. compareTo hands off to
 * compareByTimeThenName, so sorted lists run newest first.
 */
package org.test.flashtest.widgetmemo.data;

import java.util.Date;

import org.test.flashtest.util.ErrorLogger;

public class DatedItem implements Comparable<DatedItem> {

    public int id;
    public int size;
    public int count;
    public String name;
    public String label;
    public long timestamp;
    public Date date;

    public int compareTo(DatedItem other) {
        return compareByTimeThenName(other);
    }

    // Newer timestamps sort first; equal timestamps fall back to name order.
    public int compareByTimeThenName(DatedItem other) {
        int ret;
        if (this.timestamp > other.timestamp) {
            ret = -1;
        } else if (this.timestamp < other.timestamp) {
            ret = 1;
        } else {
            // Name order needs a non-null name on both items. The result is then reduced to -1, 0
            // or 1, so items with timestamps 200 and 100 give -1, and 200 sorts first.
            ret = this.name.compareTo(other.name);
            if (ret < 0) {
                ret = -1;
            } else if (ret > 0) {
                ret = 1;
            } else {
                ret = 0;
            }
        }
        return ret;
    }

    public DatedItem() {
    }

    public DatedItem(int id, int size, int count, String name, long timestamp) {
        super();
        this.id = id;
        this.size = size;
        this.count = count;
        this.name = name;
        this.timestamp = timestamp;
        try {
            this.date = new Date(timestamp);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            this.date = null;
        }

    }

}
