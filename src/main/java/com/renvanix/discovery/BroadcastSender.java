/*
 * Discovers a server on the local network over UDP. run opens a broadcast-enabled socket on local
 * port 2673, starts a RequestSender and a ResponseReceiver that share it through sendPacket,
 * receivePacket and closeSocket, and then queues the request string for broadcast every 7 seconds.
 * Replies come back through handleServerReply, which passes the parsed server address and port to
 * the callback. The connected flag is shared with both helpers: either one clears it on failure,
 * which ends the loop here, and the cleanup after the loop then stops both helpers.
 */
package com.renvanix.discovery;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.renvanix.ui.transfer.ClientCallback;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.test.flashtest.util.ErrorLogger;

public class BroadcastSender extends Thread {
	private final String tag = "WifiSend";
	private final int port;
	private final String requestMessage;
	private boolean running;
	private boolean connected;
	private String lastMessage;
	private ClientCallback ui;
	private ResponseReceiver responseReceiver;
	private DatagramSocket socket;
	private RequestSender requestSender;

	public BroadcastSender( ClientCallback ui) {
		port = 10000;
		requestMessage = "req_ip_addr";
		running = false;
		connected = false;
		lastMessage = "";
		this.ui = ui;
	}

	public void startSending() {
		running = true;
		start();
	}

	/**
	 * Closing the socket makes a blocked receive in the receiver throw, and the interrupt cuts
	 * short the 7-second sleep; if run has not opened the socket yet, the resulting exception is
	 * only logged.
	 */
	public void stopSending() {
		running = false;
		synchronized (this) {
			try {
				socket.close();
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
			interrupt();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public void clearConnected() {
		connected = false;
	}

	public void handleServerReply(String serverAddress) {
		lastMessage = serverAddress;
		ui.showToast(serverAddress);
		String ipStartMark = "ip=";
		int ipStartPos = serverAddress.indexOf(ipStartMark);
		if (ipStartPos != -1) {
			String ipPortPart = serverAddress.substring(ipStartPos);
			String portMark = ",port=";
			int portStartPos = serverAddress.indexOf(portMark);
			if (portStartPos != -1) {
				String ipPart = ipPortPart.substring(ipStartPos + ipStartMark.length(), portStartPos).trim();
				String portPart = ipPortPart.substring(portStartPos + portMark.length()).trim();
				int port = Integer.parseInt(portPart);
				ui.showToast("Tcp Server Ip" + ipPart + ", Port" + port);
				ui.showErrorCode(ipPart, port);
			}
		}
	}

	public void closeSocket() {
		socket.close();
	}

	public void sendPacket(DatagramPacket packet) throws IOException {
		socket.send(packet);
	}

	public void receivePacket(DatagramPacket packet) throws IOException {
		socket.receive(packet);
	}

	public InetAddress getBroadcastAddress() throws UnknownHostException {
		WifiManager wifi = (WifiManager) ui.getContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();

		if (dhcp == null) {
			ErrorLogger.logError(tag, "Could not get dhcp info");
			return null;
		}

		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xff);
		return InetAddress.getByAddress(quads);
	}

	@Override
	public void run() {
		boolean isFailedReason = true;
		try {
			if (running) {
				ui.showToast("Udp Connecting..");
				socket = new DatagramSocket(2673);
				socket.setBroadcast(true);
				requestSender = new RequestSender(this);
				responseReceiver = new ResponseReceiver(ui, this);
				requestSender.startSending();
				responseReceiver.startReceiving();
				connected = true;
				while (running) {
					if (isInterrupted() == true) {
						break;
					}
					requestSender.enqueue(requestMessage);
					try {
						Thread.sleep(7000);
					} catch (Exception e) {
						ErrorLogger.logException(e);
						break;
					}
					if (!connected) {
						break;
					}
				}
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		ui.showToast("Udp Disconnected !!");
		// Failure is reported only when a helper cleared connected while stopSending had not
		// cleared running, and only then is the view closed.
		if (connected == false && running == true) {
			isFailedReason = true;
		} else {
			isFailedReason = false;
		}
		connected = false;
		if (requestSender != null) requestSender.stopSending();
		if (responseReceiver != null) responseReceiver.stopReceiving();

		if (isFailedReason) {
			ui.closeView();
		}

	}
}
