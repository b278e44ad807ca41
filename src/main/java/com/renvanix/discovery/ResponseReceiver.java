/*
 * Reads replies on the owner's socket from its own thread and passes each one that did not come
 * from this device's Wi-Fi address to the owner's handleServerReply; the filter drops the device's
 * own broadcasts, which arrive on the same port. The loop also stops when no Wi-Fi address is
 * found, when receive fails, or when handling a reply throws, and every exit except an interrupt
 * or a cleared receiving flag clears the owner's connected flag.
 */
package com.renvanix.discovery;

import com.renvanix.WifiAddressHelper;
import com.renvanix.ui.transfer.ClientCallback;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.test.flashtest.util.ErrorLogger;

public class ResponseReceiver extends Thread {

	private ClientCallback ui;
	private boolean running;
	public boolean receiving;
	private BroadcastSender sender;

	public ResponseReceiver( ClientCallback ui, BroadcastSender sender) {
		this.ui = ui;
		this.sender = sender;
		running = false;
		receiving = false;
	}

	public void startReceiving() {
		if (running == false) {
			running = true;
			start();
		}
	}

	public void stopReceiving() {
		if (running == true) {
			this.interrupt();
		}
		running = false;
		receiving = false;
	}

	@Override
	public void run() {
		boolean loop = true;
		byte[] buffer = new byte[256];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		receiving = true;

		try {
			while (true) {
				if (Thread.currentThread().isInterrupted() || !receiving) {
					loop = false;
					break;
				}
				InetAddress wifiAddr = WifiAddressHelper.getWifiAddress(ui.getContext());
				if (wifiAddr == null) {
					break;
				}
				sender.receivePacket(packet);
				// Only the bytes of this datagram are decoded, with the platform default charset.
				String receiving = new String(buffer, 0, packet.getLength());
				try {
					String received_address = ((InetSocketAddress) packet.getSocketAddress()).getAddress().getHostAddress();
					if (!wifiAddr.getHostAddress().equals(received_address)) {
						sender.handleServerReply(receiving);
						ui.showToast("R: Receiving... : " + receiving);
						ui.showToast("R: Received address ... : " + ((InetSocketAddress) packet.getSocketAddress()).getAddress());
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
					break;
				}
			}
			// loop is still true here only after a break on a missing address or a failed reply,
			// not after a stop request.
			if (loop && sender.isConnected()) {
				try {
					sender.closeSocket();
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
				sender.clearConnected();
			}				
		} catch (Exception e) {
			ErrorLogger.logException(e);
			sender.clearConnected();
		}
	}
}
