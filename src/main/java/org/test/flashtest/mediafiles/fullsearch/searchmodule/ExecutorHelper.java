package org.test.flashtest.mediafiles.fullsearch.searchmodule;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

/**
 * Executors for the text search.
 */
public class ExecutorHelper {

    /**
     * Hands tasks to an executor but lets at most "bound" of them wait or run at a time: execute
     * blocks the caller (the folder walk) until a slot is free, so the queue stays short.
     */
    public static class BoundedExecutor {
        private final Executor executor;
        private final Semaphore semaphore;

        public BoundedExecutor(int bound, Executor executor) {
            this.executor = executor;
            this.semaphore = new Semaphore(bound);
        }

        /**
         * Runs the task once a slot is free; an interrupted wait gives the task up and keeps the
         * interrupt for the caller.
         */
        public void execute(final Runnable command) {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            command.run();
                        } finally {
                            semaphore.release();
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                semaphore.release();
                throw e;
            }
        }
    }
}
