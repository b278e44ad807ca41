/*
 * Runs queued items one at a time on its own thread: enqueue appends under the object's lock and
 * wakes run, which removes items in FIFO order and calls process outside the lock.
 */
package org.test.flashtest.task;

import java.util.ArrayList;

import org.test.flashtest.util.Logger;

public abstract class BlockingTaskQueue<E> extends Thread {
	protected ArrayList<E> items = new ArrayList<E>();
	protected boolean running = true;

	@Override
	public void run() {
		while (true) {
			try {
				E item = null;
				synchronized (this) {
					if (!running) {
						break;
					}
					try {
						if (items.isEmpty()) {
							wait();
						}
					} catch (InterruptedException e) {
					}
					if (!running) {
						break;
					}
					item = items.remove(0);
				}
				process(item);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	public void enqueue(E item) {
		synchronized (this) {
			if (running) {
				items.add(item);
				notify();
			}
		}
	}

	public void shutdown() {
		synchronized (this) {
			running = false;
			notify();
		}
		try {
			// Waits at most 5 seconds for the thread to end.
			join(5000);
		} catch (InterruptedException e) {
		}
	}

	protected abstract void process(E item);
}
