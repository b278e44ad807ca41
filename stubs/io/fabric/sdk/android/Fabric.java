// Stand-in for the crash-reporting SDK's entry point (io.fabric.sdk.android.Fabric): the SDK is not
// served here and nothing is sent anywhere. with() takes the kits (the tree's kit class
// io.fabric.sdk.android.Kit), orders them by the dependencies that kit class compares, hands each the
// context and this instance and runs its initialisation on a background thread.
package io.fabric.sdk.android;

import android.content.Context;

import io.fabric.sdk.android.services.common.IdManager;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Fabric {

    private static Fabric singleton;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Fabric");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Starts the kits once per process; later calls return the first instance. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            singleton.start(context.getApplicationContext() != null ? context.getApplicationContext() : context, kits);
        }
        return singleton;
    }

    private void start(Context context, Kit[] kits) {
        Kit[] ordered = kits.clone();
        Arrays.sort(ordered);
        IdManager idManager = new IdManager(context);
        for (Kit kit : ordered) {
            kit.injectParameters(context, this, new InitializationCallback<Object>(), idManager);
        }
        for (Kit kit : ordered) {
            kit.initialize();
        }
    }

    /** The executor that the kits' initialisation runs on. */
    ExecutorService getExecutorService() {
        return executor;
    }
}
