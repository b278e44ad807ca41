/*
 * Runs intents one at a time on a dedicated background thread. Each start command is queued as a
 * message for a HandlerThread's looper, passed to the subclass's onHandleIntent, and then followed
 * by stopSelf with that start id. onCreate must run before onStart, because onCreate builds the
 * looper and the handler.
 */
package org.test.flashtest.mediafiles.fullsearch.searchmodule;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

public abstract class MyIntentService extends Service {

    private volatile Looper serviceLooper;
    private volatile ServiceHandler serviceHandler;
    private String workerName;
    private boolean mRedelivery;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
            // stopSelf(startId) stops the service only if no later start has arrived, so the
            // service stays alive until the last queued intent is handled.
            stopSelf(msg.arg1);
        }
    }

    public MyIntentService(String name) {
        super();
        workerName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntentService[" + workerName + "]");
        thread.start();

        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // Returns START_REDELIVER_INTENT only when mRedelivery is true. Otherwise a killed service
        // is not restarted for its pending intents.
        return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops any intents still waiting in the queue.
        serviceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Invoked on the worker thread for each queued intent, one at a time.
     *
     * @param intent the intent passed to start the service
     */
    protected abstract void onHandleIntent(Intent intent);

}
