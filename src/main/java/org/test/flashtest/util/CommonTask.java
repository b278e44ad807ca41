package org.test.flashtest.util;

import android.os.AsyncTask;

/**
 * The program's background task: an AsyncTask that startTask runs on the shared thread pool, so
 * that a long task does not hold up the others.
 */
public abstract class CommonTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Starts the task on AsyncTask's thread pool with the given parameters.
     */
    public void startTask(Params... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
