// Stand-in piece of the crash-reporting SDK (see Fabric): runs one kit's initialisation. On the
// executor it asks the kit whether to start (a_()), runs its work (f()), and hands the result to
// the kit (a(result), or b(result) when it did not start) and to its callback on the main thread.
package io.fabric.sdk.android;

import android.os.Handler;
import android.os.Looper;

import io.fabric.sdk.android.services.b.m;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;

class h<Result> {

    private final i<Result> kit;
    private final Collection<m> dependencies = new ArrayList<m>();

    h(i<Result> kit) {
        this.kit = kit;
    }

    void a(Executor executor, Void... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean started = kit.a_();
                Result value = null;
                Exception failure = null;
                if (started) {
                    try {
                        value = kit.f();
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
                            kit.b(result);
                        } else if (error != null) {
                            kit.h.a(error);
                        } else {
                            kit.a(result);
                            kit.h.a(result);
                        }
                    }
                });
            }
        });
    }

    /** The tasks that this initialisation waits for: none in the stand-in. */
    Collection<m> c() {
        return dependencies;
    }
}
