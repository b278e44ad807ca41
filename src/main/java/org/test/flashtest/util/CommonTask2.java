package org.test.flashtest.util;

/**
 * A CommonTask that can be stopped: stopTask only raises the flag that the task's own steps read
 * through isStopped, so onPostExecute still runs and can tidy up (a dialog, a progress bar).
 */
public abstract class CommonTask2<Params, Progress, Result> extends CommonTask<Params, Progress, Result> {
    protected volatile boolean stopped = false;

    public void stopTask() {
        stopped = true;
    }

    protected boolean isStopped() {
        return stopped;
    }
}
