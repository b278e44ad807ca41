/*
 * Keeps a list of lifecycle listeners and tells each of them when the activity is created,
 * started, stopped or destroyed. Each of the four overridden callbacks first runs the framework's
 * own step and then calls the matching method on every listener registered at that moment.
 * Listeners join through addLifeCycleListener and leave through removeLifeCycleListener. Each
 * notification loops over a copy of the list, so a listener may remove itself, or add another,
 * while it is being called.
 */
package org.test.flashtest.cropimage;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * An activity that tells its listeners when it is created, started, stopped and destroyed, so
 * work it started (a progress dialog) can follow it.
 */
public class MonitoredActivity extends Activity {

    /**
     * Listeners are called in the order they were added; addLifeCycleListener keeps out
     * duplicates.
     */
    private final ArrayList<LifeCycleListener> listeners = new ArrayList<LifeCycleListener>();

    public interface LifeCycleListener {
        void onActivityCreated(MonitoredActivity activity);

        void onActivityDestroyed(MonitoredActivity activity);

        void onActivityStarted(MonitoredActivity activity);

        void onActivityStopped(MonitoredActivity activity);
    }

    /** A LifeCycleListener that hears nothing until it overrides a method. */
    public static class ActivityListener implements LifeCycleListener {
        @Override
        public void onActivityCreated(MonitoredActivity activity) {
        }

        @Override
        public void onActivityDestroyed(MonitoredActivity activity) {
        }

        @Override
        public void onActivityStarted(MonitoredActivity activity) {
        }

        @Override
        public void onActivityStopped(MonitoredActivity activity) {
        }
    }

    public void addLifeCycleListener(LifeCycleListener listener) {
        // contains compares with equals, so a listener already present is ignored and never hears
        // one event twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeLifeCycleListener(LifeCycleListener listener) {
        // Removing a listener that is not in the list changes nothing.
        listeners.remove(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Iterating a copy avoids a ConcurrentModificationException when a listener changes the
        // list; a listener added during this loop is first called at the next event.
        for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(listeners)) {
            listener.onActivityCreated(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(listeners)) {
            listener.onActivityDestroyed(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(listeners)) {
            listener.onActivityStarted(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(listeners)) {
            listener.onActivityStopped(this);
        }
    }
}
