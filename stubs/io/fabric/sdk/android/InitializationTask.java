// Stand-in piece of the crash-reporting SDK (see Fabric): runs one kit's initialisation. On the
// executor it asks the kit whether to start (onPreExecute()), runs its work (doInBackground()), and
// hands the result to the kit (onPostExecute(result), or onCancelled(result) when it did not start)
// and to its callback on the main thread.
package io.fabric.sdk.android;

import android.os.Handler;
import android.os.Looper;

import io.fabric.sdk.android.services.concurrency.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;

class InitializationTask<Result> {

    private final Kit<Result> kit;
    private final Collection<Task> dependencies = new ArrayList<Task>();

    InitializationTask(Kit<Result> kit) {
        this.kit = kit;
    }

    void executeOnExecutor(Executor executor, Void... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean started = kit.onPreExecute();
                Result value = null;
                Exception failure = null;
                if (started) {
                    try {
                        value = kit.doInBackground();
                    } catch (Exception e) {
                        failure = e;
                    }
                }
                final Result result = value;
                final Exception error = failure;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started) {
                            kit.onCancelled(result);
                        } else if (error != null) {
                            kit.initializationCallback.failure(error);
                        } else {
                            kit.onPostExecute(result);
                            kit.initializationCallback.success(result);
                        }
                    }
                });
            }
        });
    }

    /** The tasks that this initialisation waits for: none in the stand-in. */
    Collection<Task> getDependencies() {
        return dependencies;
    }
}
