/*
 * Sends queued request strings as UDP broadcasts through the owner's socket from its own thread.
 * Each message is popped from the queue and sent as a 256-byte zero-padded datagram to the subnet
 * broadcast address on port 2673. An exception while popping or sending ends the loop, and if the
 * owner is still connected its socket is closed and its connected flag cleared, so the owner's
 * loop stops too.
 */
package com.renvanix.discovery;

import com.renvanix.WaitQueue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Arrays;

import org.test.flashtest.util.ErrorLogger;

public class RequestSender extends Thread {

	private boolean running;
	BroadcastSender owner;
	public boolean sending;
	private WaitQueue<String> queue = new WaitQueue<String>();

	public RequestSender(BroadcastSender owner) {
		this.owner = owner;
		running = false;
		sending = false;
	}

	public void startSending() {
		if (running == false) {
			running = true;
			start();
		}
	}

	public void stopSending() {
		sending = false;
		if (running == true && queue != null) {
			queue.clear();
			queue.wakeWaiters();
		}
		running = false;
		sending = false;
	}

	public void enqueue(String message) {
		queue.push(message);
	}

	@Override
	public void run() {
		boolean isFailedReason = true;
		sending = true;

		while (true) {
			if (Thread.currentThread().isInterrupted() || !sending) {
				isFailedReason = false;
				break;
			}
			try {
				String message = queue.pop();
				if (message != null)
					sendMessage(message);
			} catch (Exception e) {
				ErrorLogger.logException(e);
				break;
			}
		}
		sending = false;
		clearQueue();
		if (isFailedReason == true && owner.isConnected()) {
			try {
				owner.closeSocket();
			}
			catch (Exception e) {
				ErrorLogger.logException(e);
			}
			owner.clearConnected();
		}
	}

	public void sendMessage(Object pop) throws IOException {
		String me = (String) pop;
		byte[] bytes = me.getBytes("UTF-8");
		// The UTF-8 form must fit in 256 bytes; a longer message makes arraycopy throw, which ends
		// run.
		byte[] sendByte = new byte[256];
		Arrays.fill(sendByte, (byte) 0);
		System.arraycopy(bytes, 0, sendByte, 0, bytes.length);
		DatagramPacket packet = new DatagramPacket(sendByte, sendByte.length, owner.getBroadcastAddress(), 2673);
		owner.sendPacket(packet);

	}

	public void clearQueue() {
		if (queue != null)
			queue.dispose();
	}

}
