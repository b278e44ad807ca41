package org.test.flashtest.serviceback;

/**
 * Told by UnZipServiceManager when its connection to UnZipService is made or lost.
 */
public interface ServiceBackListener {

	void onConnected();

	void onDisconnected();
}
