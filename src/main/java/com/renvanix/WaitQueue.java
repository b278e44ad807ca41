/*
 * Blocking FIFO queue guarded by a private lock object: push appends and wakes one waiter, pop
 * waits while the queue is empty, and wakeWaiters or dispose release threads blocked in pop. After
 * dispose sets the list and lock to null, clear, wakeWaiters and pop return at once.
 */
package com.renvanix;

import java.util.LinkedList;

import org.test.flashtest.util.ErrorLogger;

public class WaitQueue<T> {
    private LinkedList<T> items;
    private Object lock;

    public WaitQueue() {
        items = new LinkedList<T>();
        lock = new Object();
    }

    public void clear() {
        if (lock == null)
            return;

        synchronized(lock) {
            items.clear();
        }
    }
    
    public void wakeWaiters() {
    	if (lock == null)
            return;
    	
    	synchronized(lock) {
    		lock.notify();
        }
    }

    public void push(T a) {
        synchronized(lock) {
            items.addLast(a);
            lock.notify();
        }
    }

    public T pop() {
    	if (lock == null)
            return null;

        T result = null;

        synchronized(lock) {
            // Waits only once, so a pop woken by wakeWaiters, dispose or an interrupt with nothing
            // queued returns null.
            if (true == items.isEmpty())
                try { lock.wait(); } catch (InterruptedException e) {ErrorLogger.logError(e); }

            if (items != null && false == items.isEmpty())
                result = items.removeFirst();
        }

        return result;
    }
    
    public void dispose() {
    	Object l = lock;
    	if (l == null)
            return;

    	synchronized(l) {
    		items.clear();
    		items = null;
    		lock = null;
    		l.notifyAll();
    	}
    }
}
