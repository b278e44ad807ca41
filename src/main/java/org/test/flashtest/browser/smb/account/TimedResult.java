/*
 * Lets one thread block until another posts an integer result, with a time limit. getResult waits
 * up to timeoutMillis; if nothing arrived by then, the result becomes -1 and later calls return it
 * at once.
 */
package org.test.flashtest.browser.smb.account;

public abstract class TimedResult {
    protected boolean ready = false;
    protected int result;
    protected int timeoutMillis = 5000;
    public boolean cancelled = false;

    public int getResult() throws InterruptedException {
        synchronized (this) {
            awaitResult(timeoutMillis);
            return result;
        }
    }

    private void awaitResult(int timeoutMills) throws InterruptedException {
        synchronized (this) {
            long deadline = System.currentTimeMillis() + timeoutMills;
            while (!ready) {
                long remaining = deadline - System.currentTimeMillis();
                // With a timeout of zero or less this never breaks out, and wait(0) blocks until
                // setResult notifies.
                if (timeoutMills > 0 && remaining <= 0) {
                    break;
                }
                wait(timeoutMills > 0 ? remaining : 0);
            }
            // No result arrived in time
            if (!ready) {
                setResult(-1);
            }
        }
    }

    public void setResult(int result) {
        synchronized (this) {
            this.result = result;
            ready = true;
            notifyAll();
        }
    }

}
