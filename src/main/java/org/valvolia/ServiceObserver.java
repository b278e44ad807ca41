package org.valvolia;

import android.os.Handler;

import java.util.ArrayList;

/**
 * The screens that follow the FTP server register a handler here; each change of the server (start,
 * stop, a session, a log line) sends message 0 to every handler, which refreshes the screen.
 */
public class ServiceObserver {
    private static final ArrayList<Handler> handlers = new ArrayList<Handler>();

    public static synchronized void registerHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public static synchronized void unregisterHandler(Handler handler) {
        handlers.remove(handler);
    }

    public static synchronized void notifyHandlers() {
        for (Handler handler : handlers) {
            handler.sendEmptyMessage(0);
        }
    }
}
