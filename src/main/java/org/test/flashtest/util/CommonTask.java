package org.test.flashtest.util;

import android.os.AsyncTask;

/**
 * The program's background task: an AsyncTask that startTask runs on the shared thread pool, so
 * that a long task does not hold up the others.
 */
public abstract class CommonTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Starts the task on AsyncTask's thread pool with the given parameters. A task that extends
     * CommonTask without type arguments and is started with no values or with nulls gets a Void[],
     * as its steps (written for Void parameters) expect, rather than the Object[] of the call.
     */
    @SuppressWarnings("unchecked")
    public void startTask(Params... params) {
        if (params != null && params.getClass() == Object[].class) {
            boolean onlyNulls = true;
            for (Object param : params) {
                onlyNulls &= param == null;
            }
            if (onlyNulls) {
                params = (Params[]) new Void[params.length];
            }
        }
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
