package org.nornevio.util;

import java.util.Iterator;

import org.nornevio.transfer.BoundedTaskQueue;

/**
 * A list that keeps only its last capacity items (the FTP log): adding to a full list drops the
 * oldest item.
 */
public class BoundedList extends BoundedTaskQueue {
    public BoundedList(int capacity) {
        super(capacity);
    }

    public void add(Object item) {
        enqueue(item);
    }

    public Iterator iterator() {
        return iterator2();
    }
}
