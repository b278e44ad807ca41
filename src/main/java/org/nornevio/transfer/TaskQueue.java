/*
 * A synchronized first-in, first-out queue stored in a Vector that subclasses can reach.
 */
package org.nornevio.transfer;

import java.util.Vector;

public class TaskQueue {
	Vector items = new Vector();

    public synchronized void enqueue(Object item) {
        items.add(item);
    }

    public synchronized Object dequeue() {
        // Throws NoSuchElementException when the queue is empty.
        Object item = items.firstElement();
        items.remove(item);
        return item;
    }
    
    public synchronized void clear() {
    	items.clear();
    }

}
