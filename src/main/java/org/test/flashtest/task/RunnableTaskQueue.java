package org.test.flashtest.task;

import java.util.concurrent.Executor;

/**
 * Each Runnable runs on the queue thread, one at a time.
 */
public class RunnableTaskQueue extends BlockingTaskQueue<Runnable> implements Executor {

	@Override
	protected void process(Runnable item) {
		item.run();
	}

	/**
	 * Queues the task; it runs after those queued before it.
	 */
	@Override
	public void execute(Runnable task) {
		enqueue(task);
	}

}
