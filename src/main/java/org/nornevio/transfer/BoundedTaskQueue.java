/*
 * Keeps the queue at a fixed size: once full, adding a new item first drops the oldest.
 */
package org.nornevio.transfer;

import java.util.Iterator;
import java.util.Vector;

public class BoundedTaskQueue extends TaskQueue {
	int capacity;

    public BoundedTaskQueue(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public synchronized void enqueue(Object item) {
        // With capacity 3 and three items queued, enqueue removes the first item and appends the
        // new one, so the size stays 3.
        if (items.size() >= capacity) {
            super.dequeue();
            super.enqueue(item);
        } else {
            super.enqueue(item);
        }
    }

    /** 
     * 외부에서 순회할수 있도록 
     */
    public Iterator iterator2() {
    	// Iterating the copy means later enqueue or dequeue calls do not change what the caller
    	// walks through.
    	Vector v = new Vector(items);
    	return v.iterator();
    }
}
