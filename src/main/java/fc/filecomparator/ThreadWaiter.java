package fc.filecomparator;

import org.test.flashtest.util.ErrorLogger;

public class ThreadWaiter {
    private boolean stopRequested = false;
    private Object monitor = new Object();

    /**
     * Blocks the caller until the monitor is notified. An interrupt is logged and the method
     * returns.
     */
    public void stopAndWait() {
        this.stopRequested = true;
        try {
            synchronized (this.monitor) {
                this.monitor.wait();
            }
        } catch (InterruptedException e) {
            ErrorLogger.log(e);
        }
    }
}
