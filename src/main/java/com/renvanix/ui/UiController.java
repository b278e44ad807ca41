/*
 * Keeps a static, process-wide list of Handlers, adding each one at most once, and sends an empty
 * message carrying the given code to every registered Handler on broadcastMessage.
 */
package com.renvanix.ui;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class UiController {

	protected static List<Handler> handlers = new ArrayList<Handler>();
	
	public UiController() {
	}

	public static void register(Handler h) {
		if (!handlers.contains(h)) {
			handlers.add(h);
		}
	}
	
	public static void unregister(Handler h) {
		while (handlers.contains(h)) {
			handlers.remove(h);
		}
	}

	public static void broadcastMessage(int msg) {
		for (Handler h : handlers) {
			h.sendEmptyMessage(msg);
		}
	}
}
