/*
 * Declares two notifications, refresh and reset, for the implementer to handle.
 */
package org.dalvero.toolbox.c;

public interface ActionCallback {
	void onRefresh();

	void onReset();

}
