package org.test.flashtest.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A CommonTask that can be stopped: stopTask only raises the flag that the task's own steps read
 * through isStopped, so onPostExecute still runs and can tidy up (a dialog, a progress bar).
 * finished is raised by the task itself when it is over.
 */
public abstract class CommonTask2<Params, Progress, Result> extends CommonTask<Params, Progress, Result> {
    protected volatile boolean stopped = false;
    protected final AtomicBoolean finished = new AtomicBoolean(false);

    public void stopTask() {
        stopped = true;
    }

    protected boolean isStopped() {
        return stopped;
    }
}
