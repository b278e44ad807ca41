package org.test.flashtest.task;

/**
 * Each Runnable runs on the queue thread, one at a time.
 */
public class RunnableTaskQueue extends BlockingTaskQueue<Runnable> {

	@Override
	protected void process(Runnable item) {
		item.run();
	}

}
