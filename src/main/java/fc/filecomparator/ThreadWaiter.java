/*
 * stopAndWait sets stopRequested and blocks on monitor until another thread notifies it; an
 * interrupt is logged and ends the wait.
 */
package fc.filecomparator;

import org.test.flashtest.util.ErrorLogger;

public class ThreadWaiter {
    protected volatile boolean stopRequested = false;
    protected Object monitor = new Object();

    public void stopAndWait() {
        try {
            synchronized (this.monitor) {
                this.stopRequested = true;
                this.monitor.wait();
            }
        } catch (InterruptedException e) {
            ErrorLogger.log(e);
        }
    }
}
