package org.test.flashtest.viewer.text.worker;

public abstract class WaitingThread extends Thread {
    // Calls tick() until the thread has ended or the caller is interrupted, warning periodically while it is still running.
    public void waitUntilDone(TaggedLogger logger, String taskName) {
        // The first warning comes after 2 s and later ones every 5 s. join(100) limits each wait,
        // so tick() runs roughly every 100 ms.
        long wait = System.currentTimeMillis() + 2000;
        while (true) {
            tick();
            try {
                join(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (!isAlive()) break;
            long now = System.currentTimeMillis();
            if (now >= wait) {
                wait = now + 5000;
                logger.logWarning("waiting end of %s", taskName);
            }
        }
        try {
            join(100);
        } catch (Throwable e) {
            // continue
        }
    }

    public synchronized void wake() {
        notify();
    }

    /**
     * Runs on the waiting thread before each join poll.
     */
    public abstract void tick();
}
